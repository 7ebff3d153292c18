/*
 * Opens one article. onCreate installs the back-arrow bar and finds its title view. It then copies
 * the intent's article and doctor id unchanged into the fragment's arguments and adds the fragment
 * to R.id.main.
 */
package com.alvitra.patient.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.widget.TextView;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.fragment.ArticleDetailFragment;
import com.alvitra.patient.manager.ActionBarFactory;

/**
 * Hosts ArticleDetailFragment for the article passed as ARTICLE, written by the doctor passed as
 * DOCTOR_ID. The fragment fills the action bar: title, back arrow and share button.
 */
public class ArticleDetailActivity extends BaseActivity {

    TextView mTitleTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_simple);
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        // The title view is found before the fragment is added, so every setTitle from the
        // fragment reaches the bar.
        mTitleTextView = (TextView) findViewById(R.id.title);

        Fragment fragment = new ArticleDetailFragment();
        Bundle bundle = new Bundle();
        // The article is passed on as the same Parcelable; if the intent has none, the fragment
        // receives null under ARTICLE.
        bundle.putParcelable("ARTICLE", getIntent().getParcelableExtra("ARTICLE"));
        // A missing DOCTOR_ID becomes 0.
        bundle.putLong("DOCTOR_ID", getIntent().getLongExtra("DOCTOR_ID", 0));
        fragment.setArguments(bundle);
        getFragmentManager().beginTransaction().replace(R.id.main, fragment).commit();
    }

    /**
     * The fragment renames the screen through setTitle; the custom action bar title mirrors it.
     */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if (mTitleTextView != null) {
            mTitleTextView.setText(title);
        }
    }

    @Override
    public void setTitle(int titleId) {
        // The int form resolves the string resource for both the window title and the bar.
        super.setTitle(titleId);
        if (mTitleTextView != null) {
            mTitleTextView.setText(titleId);
        }
    }
}
