// Stand-in for ShareSDK's WeChat friends platform (no registry serves ShareSDK). Own code: its name.
package cn.sharesdk.wechat.friends;

public class Wechat {
    public static final String NAME = "Wechat";
}
