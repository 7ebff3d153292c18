/*
 * Doctor search screen: one button opens name autocomplete, another opens hospital search, and a
 * list shows recommended doctors. The list is filled from the recommend endpoint into mItems,
 * which GenericListAdapter wraps, and each row is drawn by RecommendDocItem. Tapping a row reads
 * the Recommend at that position and opens RecommendDetailActivity with its pk under recommend_pk.
 */
package com.alvitra.patient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.salesuite.saf.inject.Injector;
import cn.salesuite.saf.inject.annotation.InjectView;

import com.flurry.android.FlurryAgent;
import com.alvitra.patient.R;
import com.alvitra.patient.MyApplication;
import com.alvitra.patient.dialog.LoadingDialogFragment;
import com.alvitra.patient.http.KKHHttpClient;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.model.Recommend;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.ThemeUtil;
import com.alvitra.patient.widget.ComplexListItemCollection;
import com.alvitra.patient.widget.GenericListAdapter;
import com.alvitra.patient.widget.GenericListItem;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchDoctorActivity extends com.alvitra.patient.app.BaseActivity {
    @InjectView (id = R.id.left)
    private TextView leftView;
    @InjectView (id = R.id.title)
    private TextView titleView;
    @InjectView (id = R.id.search_name)
    private Button searchName;
    @InjectView (id = R.id.search_hospital)
    private Button searchHospital;
    @InjectView (id = R.id.doctor_listview)
    private ListView doctorListview;
    @InjectView (id = R.id.recommend_doc_list)
    private ListView mRecommendDocListView;
    @InjectView (id = R.id.empty)
    private RelativeLayout emptyLayout;

    /**
     * mItems backs mAdapter; the adapter is attached to the recommended-doctor list only after the
     * first successful load.
     */
    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_search_doctor);
        // Must follow setContentView so the annotated fields find their views; initViews uses them
        // straight after.
        Injector.injectInto(this);
        initViews();
        initData();
    }

    private void initViews() {
        leftView.setVisibility(View.VISIBLE);
        leftView.setText(R.string.back);
        leftView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView.setText(R.string.find_doctor);
        searchName.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("Search_Doctor_By_Name_Button");
                Intent i = new Intent(SearchDoctorActivity.this,
                        AutoCompleteActivity.class);
                startActivity(i);
                // The autocomplete screen slides up while this one keeps its place.
                overridePendingTransition(R.anim.slider_in_up, R.anim.stay);
            }
        });
        searchHospital.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("Search_Doctor_By_Hospital_Button");
                // The doctor list and empty layout are hidden before the hospital search opens, so
                // they stay hidden on return.
                doctorListview.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.GONE);
                Intent i = new Intent(SearchDoctorActivity.this,
                        SearchHospitalActivity.class);
                startActivity(i);
            }
        });
        mRecommendDocListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // The click position indexes mItems directly, and each item there is a
                // RecommendDocItem, so getData gives a Recommend.
                Recommend recommend = (Recommend) mItems.getItem(position).getData();
                gotoRecommendDetail(recommend.getPk());
            }
        });
        // Theme is applied to the outer layout after all views are set up.
        ThemeUtil.applyTheme(findViewById(R.id.outerlayout));
    }

    private void initData() {
        getRecommendDoc();
    }

    private void getRecommendDoc() {
        KKHHttpClient.newConnection("recommend/")
                .doGet(new KKHIOAgent(getFragmentManager(), LoadingDialogFragment.class) {
                    @Override
                    public void success(final JSONObject data) {
                        JSONArray recommendDocArray = data.optJSONArray("recommend_list");
                        // Clearing first makes a reload replace the list rather than append to it.
                        mItems.clear();
                        for (int i = 0; i < recommendDocArray.length(); i++) {
                            Recommend recommend= new Recommend(recommendDocArray.optJSONObject(i));
                            mItems.addItem(new RecommendDocItem(recommend));
                        }
                        // Setting the adapter again after each load makes the list rebuild from
                        // the refreshed mItems.
                        mRecommendDocListView.setAdapter(mAdapter);
                    }

                    @Override
                    public void failure(final Exception exception) {

                    }
                });
    }

    private void gotoRecommendDetail(final int recommendPk) {
        Intent intent = new Intent();
        intent.setClass(SearchDoctorActivity.this, RecommendDetailActivity.class);
        intent.putExtra("recommend_pk", recommendPk);
        startActivity(intent);
    }


    @Override
    public void onBackPressed() {
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
        } else {
            getFragmentManager().popBackStack();
        }
    }

    /**
     * One row of the recommended-doctor list, drawn from a Recommend with the recommend_list_cell
     * layout.
     */
    class RecommendDocItem extends GenericListItem<Recommend> {
        static final int LAYOUT = R.layout.recommend_list_cell;

        public RecommendDocItem(Recommend recommend) {
            super(recommend, R.layout.recommend_list_cell, true);
        }

        @Override
        public boolean isInteractive() {
            return false;
        }
        @Override
        public void prepareView(View view){
            // The base class runs first, then this method fills the row's own views.
            super.prepareView(view);

            // Initialize avatar photo
            ImageView pic = (ImageView) view.findViewById(R.id.doctor_pic);
            ImageManager.imageLoader(getData().getPic(), pic);
            // Title, name and department are written only when non-blank; a blank value leaves
            // that text view as it was.
            if (StringUtil.isNotBlank(getData().getTitle())) {
                TextView titleText = (TextView) view.findViewById(R.id.recommend_title);
                titleText.setText(getData().getTitle());
            }
            if (StringUtil.isNotBlank(getData().getName())) {
                TextView nameText = (TextView) view.findViewById(R.id.doctor_name);
                nameText.setText(getData().getName());
            }
            if (StringUtil.isNotBlank(getData().getDepartment())) {
                TextView departmentText = (TextView) view.findViewById(R.id.department);
                departmentText.setText(getData().getDepartment());
            }
        }
    }
}
