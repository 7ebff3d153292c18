/*
 * Builds an about screen that shows the app version and offers three entries. onCreateView
 * inflates and themes the layout, then wires the host activity's back arrow and the three rows.
 * Feedback and website each swap a new fragment into the fragment_layout container and add the
 * change to the back stack. The legal row instead starts BaseWebViewActivity with a URL and a
 * title passed as intent extras.
 */
package com.alvitra.patient.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.activity.BaseWebViewActivity;
import com.alvitra.patient.utility.ThemeUtil;
import com.umeng.analytics.MobclickAgent;

/**
 * About us.
 */
public class AboutsFragment extends com.alvitra.patient.app.BaseFragment {
    private LinearLayout feedbackLayout;
    private LinearLayout legalLayout;
    private TextView version;
    private View mWebsiteView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A null parent means the layout is inflated without a container, so it is not attached to
        // one here.
        View v = inflater.inflate(R.layout.fragment_abouts, null);
        ThemeUtil.applyTheme(v);
        // initActionBar runs inside onCreateView and looks up R.id.left in the activity's views,
        // so the host activity must already contain that view or setOnClickListener throws.
        initActionBar();
        initViews(v);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void initActionBar() {
        getActivity().setTitle(R.string.about_us);

        ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
        mLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This back arrow closes the whole activity through myHandler rather than popping
                // the back stack.
                myHandler.getActivity().finish();
            }
        });
    }

    private void initViews(View v) {
        version = (TextView) v.findViewById(R.id.version);
        feedbackLayout = (LinearLayout) v.findViewById(R.id.feedback);
        legalLayout = (LinearLayout) v.findViewById(R.id.legal);
        mWebsiteView = v.findViewById(R.id.website);

        // Prefixes the version with "V", so an app.version of 2.3 displays as "V2.3".
        version.setText("V" + app.version);

        feedbackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The replace is added to the back stack, so the system back key returns to this
                // about screen.
                getFragmentManager().beginTransaction()
                        .replace(R.id.fragment_layout, new FeedBackFragment()).addToBackStack(null).commit();


            }
        });

        legalLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), BaseWebViewActivity.class);
                // The URL and the action bar title travel as the extras WEB_VIEW_URL and
                // WEB_VIEW_ACTION_BAR_TITLE.
                intent.putExtra("WEB_VIEW_URL", "http://testenv.example/wap/disclaimer/for_patient/");
                intent.putExtra("WEB_VIEW_ACTION_BAR_TITLE", "用户协议");
                startActivity(intent);
            }
        });

        mWebsiteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The analytics event is logged before navigating, so it records every tap on the
                // website row.
                MobclickAgent.onEvent(getActivity(), "About_Us_Website");
                Fragment fragment = new WebSiteFragmentV4();
                Bundle args = new Bundle();
                args.putString("url", "http://www.website.example/");
                // titleId is a string resource id rather than text, and it is passed with the url
                // in the fragment's arguments.
                args.putInt("titleId", R.string.about_website);
                fragment.setArguments(args);
                getFragmentManager().beginTransaction().replace(R.id.fragment_layout, fragment).addToBackStack(null).commit();
            }
        });
    }
}
