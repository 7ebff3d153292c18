/*
 * Records a share action on the server. Callers set the title, URL, shared type, optional type id
 * and platform, then call sharedLog. That method posts these fields with the current patient's id,
 * the PAT user type, the name and the current time. setSharedPlatform converts the share SDK's
 * platform name to the server code as it stores it, so the field always holds the converted value.
 */
package com.alvitra.patient.model;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.utility.DateTimeUtil;
import com.alvitra.patient.utility.StringUtil;

import org.json.JSONObject;

public class SharedLog {

    private String title;
    private String url;
    private String sharedPlatform;
    private String sharedType;
    private long sharedTypeId;

    /**
     * sharedType must be set before this call, because it forms both the path and the id key: for
     * "article" with id 42, the post goes to shared_log/article/create/ with article_id=42. An id
     * of 0 sends no id parameter.
     */
    public void sharedLog() {
        KKHVolleyClient client = KKHVolleyClient.newConnection(String.format("shared_log/%s/create/",
                this.sharedType));
        if (0 != this.sharedTypeId)
            client.addParameter(String.format("%s_id", this.sharedType),
                    this.sharedTypeId);
        client.addParameter("title", this.title);
        client.addParameter("url", this.url);
        client.addParameter("shared_user_id", Patient.getPK());
        client.addParameter("shared_user_type", "PAT");
        // The name is sent only when it isn't blank.
        if (StringUtil.isNotBlank(Patient.currentPatient().getName()))
            client.addParameter("shared_user_name", Patient.currentPatient().getName());
        client.addParameter("shared_platform", this.sharedPlatform);
        // The time is taken when sharedLog runs, not when the fields were set.
        client.addParameter("shared_time", DateTimeUtil.getNowTSFull());

        // The success callback is empty, so the response isn't used.
        client.doPost(new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {

            }
        });
    }

    /**
     * Maps the Weibo name and the two WeChat names to server codes. Any other name, including
     * null, gives an empty string, even where SharedPlatform has a matching constant such as qq or
     * sms.
     */
    private String convertSharedPlatform(String sharedPlatform) {
        String sharedPlatformStr = "";
        if (SinaWeibo.NAME.equals(sharedPlatform)) {
            sharedPlatformStr = SharedPlatform.sina_weibo.name();
        } else if (Wechat.NAME.equals(sharedPlatform)) {
            sharedPlatformStr = SharedPlatform.weixi_session.name();
        } else if (WechatMoments.NAME.equals(sharedPlatform)) {
            sharedPlatformStr = SharedPlatform.weixi_timeline.name();
        }
        return sharedPlatformStr;
    }


    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setSharedType(String sharedType) {
        this.sharedType = sharedType;
    }

    public void setSharedTypeId(long sharedTypeId) {
        this.sharedTypeId = sharedTypeId;
    }

    public void setSharedPlatform(String sharedPlatform) {
        this.sharedPlatform = convertSharedPlatform(sharedPlatform);
    }

    public static enum SharedType {
        article,
        name_card,
        leaderboard,
        recommend_doctor,
        swear,

        popular_article,

        // 邀请入群
        group_chat_invite,
        vip_card,

        // 话题
        forum_topic

    }

    /**
     * convertSharedPlatform produces only sina_weibo, weixi_session and weixi_timeline, and it
     * sends their names, not their ordinals.
     */
    private enum SharedPlatform {
        weixi_session,
        weixi_timeline,
        sms,
        mail,
        qq,
        qq_space,
        sina_weibo
    }

}
