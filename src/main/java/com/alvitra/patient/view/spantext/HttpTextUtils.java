/*
 * Finds web links in free text with one shared regular expression. recognUrlMore stops at the
 * first match, and recognUrl collects every match in order.
 */
package com.alvitra.patient.view.spantext;

import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the http and https links in a text. For example "见 http://a.cn/x 和 https://b.cn" gives
 * "http://a.cn/x" and "https://b.cn".
 */
public class HttpTextUtils {

    private static final Pattern URL_PATTERN = Pattern.compile(
            "https?://[-A-Za-z0-9+&@#/%?=~_|!:,.;]*[-A-Za-z0-9+&@#/%=~_|]");

    /**
     * Whether the text holds one or more links. A null text holds none.
     */
    public static boolean recognUrlMore(String text) {
        return text != null && URL_PATTERN.matcher(text).find();
    }

    /**
     * The links in the order they appear; empty when there is none.
     */
    public static LinkedList<String> recognUrl(String text) {
        LinkedList<String> urls = new LinkedList<String>();
        if (text == null) {
            return urls;
        }
        Matcher matcher = URL_PATTERN.matcher(text);
        // find resumes after the previous match, so matches never overlap.
        while (matcher.find()) {
            urls.add(matcher.group());
        }
        return urls;
    }
}
