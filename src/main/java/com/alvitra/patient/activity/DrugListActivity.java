/*
 * Shows a doctor's drug list, split into sections, and swaps it for keyword search results while
 * the user types. onCreate reads the doctor id and name from the intent, sets up the action bar
 * and views, then loads the doctor's drugs. The text watcher calls the search endpoint when the
 * box holds non-blank text and reloads the doctor's list when it is blank. Both loaders share
 * mItems: each success clears it, refills it and re-attaches mAdapter. Tapping a drug row opens
 * DrugDetailActivity with the drug's pk and the doctor id.
 */
package com.alvitra.patient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.manager.ActionBarFactory;
import com.alvitra.patient.manager.VolleySingleton;
import com.alvitra.patient.model.Drug;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.SystemServiceUtil;
import com.alvitra.patient.utility.ToastUtil;
import com.alvitra.patient.widget.ComplexListItemCollection;
import com.alvitra.patient.widget.GenericListAdapter;
import com.alvitra.patient.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DrugListActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Read from the DOCTOR_ID extra, 0 when absent; formatted into the display URL and passed on
     * to the detail screen.
     */
    long              mDoctorId;
    /**
     * Used only in the common-drugs section header; if the DOCTOR_NAME extra is missing it is null
     * and String.format prints "null" in the header.
     */
    String            mDoctorName;

    ListView          mListView;

    View              mEmpty;
    EditText          mSearchDrug;
    ImageView         mSearchClear;

    /**
     * Shared by both loaders; each success callback clears it before refilling, so the list only
     * shows rows from the latest accepted response.
     */
    ComplexListItemCollection<GenericListItem> mItems   = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter                         mAdapter = new GenericListAdapter(
                                                                mItems);

    /**
     * Latest text of the search box, set on every change; search callbacks compare their own
     * keyword against it to drop stale responses.
     */
    String            mKeywords                        = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.frag_search_drugs);
        // Must run before getDoctorDrugs so mDoctorId is set when the display URL is formatted.
        initData();
        initActionBar();
        initViews();

        getDoctorDrugs();
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(ResUtil.getResources().getString(R.string.drug_list));
        findViewById(R.id.left).setOnClickListener(this);
    }

    private void initViews() {

        mListView = (ListView) findViewById(R.id.drug_list_view);
        mSearchDrug = (EditText) findViewById(R.id.search_drug);
        mSearchClear = (ImageView) findViewById(R.id.search_clear);
        // Clearing the text fires the text watcher with empty text, which hides this button and
        // reloads the doctor's list.
        mSearchClear.setOnClickListener((v) -> mSearchDrug.setText(""));

        mSearchDrug
                .setOnEditorActionListener((v, actionId, event) -> {
                    String keywords = "";
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        SystemServiceUtil.hideKeyBoard(mSearchDrug
                                .getWindowToken());
                        keywords = mSearchDrug.getText().toString();
                        if (StringUtil.isBlank(keywords)) {
                            ToastUtil
                                    .showMidLong(
                                            DrugListActivity.this,
                                            ResUtil.getStringRes(R.string.please_entering_keyword));
                        }
                    }
                    return false;
                });

        mEmpty = findViewById(R.id.empty);
        // Shown whenever the adapter is empty or not yet set, e.g. before the first response or
        // when a search returns no drugs.
        mListView.setEmptyView(mEmpty);

        mListView.setOnItemClickListener((parent, view, pos, id) -> {
            // Header rows also carry a Drug but with a non-DRUG type, so taps on them are ignored
            // here.
            Drug item = (Drug) mItems.getItem(pos).getData();
            if (item.getType() != Drug.DrugItemType.DRUG) {
                return;
            }
            Map<String, String> params = new HashMap<String, String>();
            params.put("drug_name", item.getName());
            MobclickAgent.onEvent(DrugListActivity.this,
                    "Drug_Search_By_Keyword", params);
            Intent intent = new Intent(DrugListActivity.this,
                    DrugDetailActivity.class);
            intent.putExtra("PK", item.getPk());
            intent.putExtra("DOCTOR_ID", mDoctorId);
            startActivity(intent);
        });
        mSearchDrug.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // Runs on every keystroke, so typing "ab" logs two analytics events and starts two
                // searches; the first is cancelled or discarded by the keyword check in
                // getDrugsList.
                mKeywords = s.toString();
                Map<String, String> params = new HashMap<String, String>();
                params.put("keyword", mKeywords);
                MobclickAgent.onEvent(DrugListActivity.this,
                        "Drug_Search_By_Keyword", params);
                if (StringUtil.isNotBlank(mKeywords)) {
                    mSearchClear.setVisibility(View.VISIBLE);
                    getDrugsList(mKeywords);
                } else {
                    mSearchClear.setVisibility(View.GONE);
                    getDoctorDrugs();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void initData() {
        mDoctorId = getIntent().getLongExtra("DOCTOR_ID", 0);
        mDoctorName = getIntent().getStringExtra("DOCTOR_NAME");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.left:
            finish();
            break;
        }
    }

    private void getDoctorDrugs() {
        // With mDoctorId 12 the path is "doctors/12/drugs/display/"; this request shows the center
        // loading indicator.
        KKHVolleyClient
                .newConnection(
                        String.format("doctors/%d/drugs/display/", mDoctorId))
                .doGet(new KKHIOAgent(this, KKHIOAgent.CENTER_LOADING) {
                    @Override
                    public void success(JSONObject data) {
                        mItems.clear();

                        JSONArray commonDrug = data.optJSONArray("commons");
                        JSONArray otherDrug = data.optJSONArray("displays");

                        // Headers appear only when common drugs exist. With 2 commons and 3
                        // displays the list is: name header, 2 drugs, "other" header, 3 drugs (7
                        // rows). With no commons and 3 displays it is just the 3 drugs with no
                        // header.
                        if (commonDrug != null && commonDrug.length() > 0) {
                            mItems.addItem(new DrugItem(new Drug(String.format(
                                    "%s医生的常用药", mDoctorName))));
                            for (int i = 0; i < commonDrug.length(); i++) {
                                mItems.addItem(new DrugItem(new Drug(commonDrug
                                        .optJSONObject(i))));
                            }

                            if (otherDrug != null && otherDrug.length() > 0) {
                                mItems.addItem(new DrugItem(
                                        new Drug(ResUtil.getResources()
                                                .getString(R.string.other_drug))));
                            }
                        }

                        if (otherDrug != null && otherDrug.length() > 0) {
                            for (int i = 0; i < otherDrug.length(); i++) {
                                mItems.addItem(new DrugItem(new Drug(otherDrug
                                        .optJSONObject(i))));
                            }
                        }
                        // Re-attaching the adapter after refilling mItems makes the ListView
                        // redraw from the new contents.
                        mListView.setAdapter(mAdapter);
                    }
                });
    }

    private void getDrugsList(String keyword) {
        // Cancels requests in the shared queue tagged with this activity object before the new
        // search; any response that still arrives is filtered by the keyword check below.
        VolleySingleton.getInstance().getRequestQueue().cancelAll(this);
        KKHVolleyClient.newConnection("drugs/search/")
                .addParameter("q", keyword)
                .doGet(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject data) {
                        // Ignore a response whose keyword no longer matches the search box.
                        if (!keyword.equals(mKeywords)) {
                            return;
                        }
                        // A missing or empty drug_list leaves mItems empty, so the empty view is
                        // shown.
                        mItems.clear();

                        JSONArray drugList = data.optJSONArray("drug_list");

                        if (drugList != null && drugList.length() > 0) {
                            for (int i = 0; i < drugList.length(); i++) {
                                mItems.addItem(new DrugItem(new Drug(drugList
                                        .optJSONObject(i))));
                            }
                        }
                        mListView.setAdapter(mAdapter);
                    }
                });
    }

    /**
     * Renders both drug rows and section-header rows from one layout, choosing by the Drug's type.
     */
    public class DrugItem extends GenericListItem<Drug> {
        final static int LAYOUT = R.layout.drug_list_item;

        public DrugItem(Drug drug) {
            super(drug, R.layout.drug_list_item, true);
        }

        public boolean isInteractive() {
            return true;
        }

        public void prepareView(View view) {
            super.prepareView(view);

            Drug drug = getData();
            ViewHolder viewHolder;
            // Reuses a holder stored in the view's tag when present; otherwise looks the child
            // views up again.
            if (view.getTag() != null && view.getTag() instanceof ViewHolder) {
                viewHolder = (ViewHolder) view.getTag();
            } else {
                viewHolder = new ViewHolder(view);
            }

            // Non-drug entries are section titles shown in the same layout
            if (drug.getType() == Drug.DrugItemType.DRUG) {
                viewHolder.drugLayout.setVisibility(View.VISIBLE);
                viewHolder.titleLayout.setVisibility(View.GONE);
                viewHolder.nameView.setText(drug.getName());
                // The picture is loaded asynchronously from the drug's URL, with a placeholder
                // drawable until it arrives.
                ImageManager.imageLoader(drug.getPicUrl(),
                        viewHolder.picImg, R.drawable.drug_img_placeholder);
            } else {
                viewHolder.drugLayout.setVisibility(View.GONE);
                viewHolder.titleLayout.setVisibility(View.VISIBLE);
                viewHolder.titleView.setText(drug.getName());
            }
        }

        class ViewHolder {
            public View      drugLayout;
            public View      titleLayout;
            public ImageView picImg;
            public TextView  nameView;
            public TextView  titleView;

            public ViewHolder(View view) {
                this.drugLayout = view.findViewById(R.id.drug_layout);
                this.titleLayout = view.findViewById(R.id.title_layout);
                this.picImg = (ImageView) view.findViewById(R.id.pic_img);
                this.nameView = (TextView) view.findViewById(R.id.name_tv);
                this.titleView = (TextView) view.findViewById(R.id.title_tv);
            }
        }

    }
}
