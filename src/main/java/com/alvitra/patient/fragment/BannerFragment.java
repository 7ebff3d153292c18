/*
 * Builds one banner page from its arguments: the picture at picUrl goes into banner_img, and a tap
 * opens url in BaseWebViewForPayActivity with title as its action bar title. The arguments are
 * read again inside the click listener, so they must stay on the fragment for its whole life.
 */
package com.alvitra.patient.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alvitra.patient.R;
import com.alvitra.patient.activity.BaseWebViewForPayActivity;
import com.alvitra.patient.app.BaseFragment;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.StringUtil;

/**
 * One page of a banner pager: the banner's picture, which opens its url under its title.
 * The arguments carry "picUrl", "url" and "title".
 */
public class BannerFragment extends BaseFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself, and adding it here as well would leave it with a parent when the manager adds
        // it.
        View view = inflater.inflate(R.layout.fragment_4_banner_commodity, container, false);
        ImageView bannerImg = (ImageView) view.findViewById(R.id.banner_img);
        ImageManager.imageLoader(getArguments().getString("picUrl"), bannerImg, R.drawable.shopping_item_default_icon);
        bannerImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A banner without a link only shows its picture.
                String url = getArguments().getString("url");
                if (StringUtil.isNotBlank(url)) {
                    Intent intent = new Intent(getActivity(), BaseWebViewForPayActivity.class);
                    intent.putExtra("WEB_VIEW_URL", url);
                    // A missing title argument comes through as null and is passed on unchanged.
                    intent.putExtra("WEB_VIEW_ACTION_BAR_TITLE", getArguments().getString("title"));
                    startActivity(intent);
                }
            }
        });
        return view;
    }
}
