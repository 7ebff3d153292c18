/*
 * Shows a promotional announcement dialog in one of two layouts: a picture-only card, or a title
 * and message with an optional "show more" row. The setters must all be called before the dialog
 * is shown, because onCreateDialog reads the fields once to build the view. onClick is the single
 * listener for the picture, the "show more" row and the close view. When a link is set, tapping
 * the row or the picture opens it in BaseWebViewActivity, with the title as the action bar text.
 */
package com.alvitra.patient.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.activity.BaseWebViewActivity;
import com.alvitra.patient.utility.DisplayUtil;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.SystemServiceUtil;
import com.umeng.analytics.MobclickAgent;

public class AnnouncementsDialogFragment extends DialogFragment implements
        View.OnClickListener {
    private Dialog dialog;
    private String title;
    private String message;
    private String picUrl;
    private String linkUrl;
    /**
     * Used only in text mode: false hides the "show more" row and its divider. In image mode it
     * has no effect.
     */
    private boolean clickEnable;
    /**
     * Chooses which layout onCreateDialog inflates, so it must be set before the dialog is
     * created.
     */
    private boolean isImage;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Kept in a field so that onClick can close the dialog it built.
        dialog = new Dialog(getActivity(), R.style.Dialog);
        View v;
        if (isImage) {
            v = SystemServiceUtil.getLayoutInflater().inflate(R.layout.dialog_announcements_image, null);
        } else {
            v = SystemServiceUtil.getLayoutInflater().inflate(R.layout.dialog_announcements, null);
            TextView titleShow = (TextView) v.findViewById(R.id.title_show);
            titleShow.setText(title);
            TextView messageShow = (TextView) v.findViewById(R.id.message_show);
            messageShow.setText(message);
            // The row is only hidden, so the listener attached below is still set but cannot be
            // reached by a tap.
            if (!clickEnable) {
                v.findViewById(R.id.divider).setVisibility(View.GONE);
                v.findViewById(R.id.ll_show_more).setVisibility(View.GONE);
            }
            v.findViewById(R.id.ll_show_more).setOnClickListener(this);
        }

        // Both layouts are expected to contain pic_img and dismiss, because these lookups are
        // dereferenced without a null check.
        final ImageView picImageView = (ImageView) v.findViewById(R.id.pic_img);
        picImageView.setOnClickListener(this);
        if (isImage) {
            // The picture gets the screen width less 40dp of margin. Its size is changed only when
            // that width is under 325dp; otherwise the layout's own size stands.
            int width = SystemServiceUtil.getWidth() - DisplayUtil.dip2px(40.0F);
            int height;
            if (width < DisplayUtil.dip2px(325)) {
                ViewGroup.LayoutParams layoutParams = picImageView.getLayoutParams();
                // Keeps the 325:350 width-to-height ratio. Multiplying before dividing keeps
                // integer precision: a width of 650px gives 650*350/325 = 700px.
                height = width * 350;
                height = height / 325;
                layoutParams.width = width;
                layoutParams.height = height;
                picImageView.setLayoutParams(layoutParams);
            }
        }

        // A blank URL skips loading and uses the default drawable as the background.
        if (StringUtil.isNotBlank(picUrl)) {
            ImageManager.imageLoader(picUrl, picImageView, R.drawable.announcements_default);
        } else {
            picImageView.setBackgroundResource(R.drawable.announcements_default);
        }

        View dismissableView = v.findViewById(R.id.dismiss);
        dismissableView.setOnClickListener(this);

        // Taps outside do not close the dialog; only the close view or a link action does.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(v);
        return dialog;

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_show_more:
                // The event is logged on every tap, and the dialog closes even when no link is
                // set.
                MobclickAgent.onEvent(getActivity(),"promotion_detail_selected");
                if (StringUtil.isNotBlank(linkUrl)) {
                    Intent intent = new Intent(getActivity(), BaseWebViewActivity.class);
                    intent.putExtra("WEB_VIEW_URL", linkUrl);
                    intent.putExtra("WEB_VIEW_ACTION_BAR_TITLE", title);
                    startActivity(intent);
                }
                dialog.cancel();
                dialog.dismiss();
                break;
            case R.id.pic_img:
                // With a blank link, tapping the picture does nothing and the dialog stays open.
                if(StringUtil.isNotBlank(linkUrl)){
                    Intent intent = new Intent(getActivity(), BaseWebViewActivity.class);
                    intent.putExtra("WEB_VIEW_URL", linkUrl);
                    intent.putExtra("WEB_VIEW_ACTION_BAR_TITLE", title);
                    startActivity(intent);
                    dialog.cancel();
                    dialog.dismiss();
                }
                break;
            case R.id.dismiss:
                dialog.cancel();
                dialog.dismiss();
                break;
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setPicUrl(String url) {
        this.picUrl = url;
    }

    public boolean isClickEnable() {
        return clickEnable;
    }

    public void setClickEnable(boolean clickEnable) {
        this.clickEnable = clickEnable;
    }

    public void setIsImage(boolean isImage) {
        this.isImage = isImage;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }
}
