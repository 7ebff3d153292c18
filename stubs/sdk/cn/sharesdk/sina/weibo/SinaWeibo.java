// Stand-in for ShareSDK's Sina Weibo platform (no registry serves ShareSDK). Own code: its name.
package cn.sharesdk.sina.weibo;

public class SinaWeibo {
    public static final String NAME = "SinaWeibo";
}
