// Stand-in for the SAF framework's DateHelper (no registry serves SAF). Own code written from the
// app's callers: formats a date with a pattern.
package cn.salesuite.saf.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateHelper {

    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }
}
