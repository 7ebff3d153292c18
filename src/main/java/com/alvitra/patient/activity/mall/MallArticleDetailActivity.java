/*
 * Provides static launchers that put a url and a title into the intent under the WEB_VIEW_URL and
 * WEB_VIEW_ACTION_BAR_TITLE keys and start this web view screen.
 */
package com.alvitra.patient.activity.mall;

import android.content.Context;
import android.content.Intent;

import com.alvitra.patient.activity.BaseWebViewActivity;

/**
 * The mall's article page: a web view of the article (or banner page) url under the given title.
 */
public class MallArticleDetailActivity extends BaseWebViewActivity {

    /**
     * Starts the screen from the given context. A context that is not an Activity would need
     * FLAG_ACTIVITY_NEW_TASK, which is not set here.
     */
    public static void startActivity(Context context, String url, String title) {
        Intent intent = new Intent(context, MallArticleDetailActivity.class);
        intent.putExtra("WEB_VIEW_URL", url);
        intent.putExtra("WEB_VIEW_ACTION_BAR_TITLE", title);
        context.startActivity(intent);
    }

    /**
     * A science article: aid is the article's id on the article host, url its page.
     */
    public static void startActivity(Context context, int aid, String url, String title) {
        startActivity(context, url, title);
    }
}
