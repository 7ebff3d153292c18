/*
 * Lets the user search for doctors by keyword, using two lists that share one screen. Typing
 * requests suggestions from "autocomplete/" into mItems, which mListView shows through mAdapter.
 * Choosing a suggestion, tapping the search button or pressing Enter requests "doctors/search/"
 * and fills mDoctorListView through a DoctorAdapter. A "keywords" extra prefills the box and
 * fetches suggestions at start. Tapping a doctor sends that doctor's pk, inside a PauseData, to
 * MyHandlerManager to open DoctorDetailActivity. Request failures are ignored.
 */
package com.alvitra.patient.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.salesuite.saf.http.rest.RestUtil;
import cn.salesuite.saf.utils.SAFUtil;

import com.flurry.android.FlurryAgent;
import com.alvitra.patient.R;
import com.alvitra.patient.adapter.DoctorAdapter;
import com.alvitra.patient.MyApplication;
import com.alvitra.patient.domain.SearchDoctorResponse;
import com.alvitra.patient.http.KKHHttpClient;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.model.PauseData;
import com.alvitra.patient.utility.MyHandlerManager;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.widget.ComplexListItemCollection;
import com.alvitra.patient.widget.GenericListAdapter;
import com.alvitra.patient.widget.GenericListItem;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AutoCompleteActivity extends BaseActivity {
    EditText mSearchEdit;
    ImageView mSearchClear;
    ListView mListView;
    /**
     * mItems is the single collection behind mAdapter. getAutoComplete refills it in place, and
     * suggestion clicks read from it by position, so the list and the data stay aligned.
     */
    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);
    ListView mDoctorListView;
    Button mSearchBtn;
    /**
     * Assigned only when parsing succeeds, so a failed parse leaves the value from the previous
     * search in place.
     */
    SearchDoctorResponse searchDoctorResponse;
    String keywords;

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_auto_complete);
        mSearchEdit = (EditText) findViewById(R.id.search_edit);
        mListView = (ListView) findViewById(R.id.listView);
        mSearchClear = (ImageView) findViewById(R.id.search_clear);
        mDoctorListView = (ListView) findViewById(R.id.doctor_listview);
        mSearchBtn = (Button) findViewById(R.id.searchBtn);
        keywords = getIntent().getStringExtra("keywords");
        // Looked up before initView, because both the text watcher and the search results toggle
        // it.
        emptyView = findViewById(R.id.empty_layout);
        initView();
    }
    
    View emptyView;

    private void initView() {
        // The TextWatcher is only added further down, so this setText does not fire onTextChanged;
        // that is why getAutoComplete is called explicitly here. setSelection puts the cursor
        // after the prefilled text.
        if (StringUtil.isNotBlank(keywords)) {
            mSearchEdit.setText(keywords);
            mSearchEdit.setSelection(keywords.length());
            getAutoComplete(keywords);
        }
        mSearchClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSearchEdit.setText("");
            }
        });
        mSearchEdit.requestFocus();
        // Tapping the box switches from the doctor results back to the suggestion list.
        mSearchEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDoctorListView.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
                mListView.setAdapter(mAdapter);
            }
        });
        mSearchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit hides the empty-results view. Non-blank text shows the clear button,
                // logs a Flurry event and sends a suggestion request on every change. Blank text
                // only hides the clear button and leaves the last suggestions in mItems.
                emptyView.setVisibility(View.GONE);
                String keywords = s.toString();
                if (StringUtil.isNotBlank(keywords)) { 
                    mSearchClear.setVisibility(View.VISIBLE);
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("auto_complete", keywords);
                    FlurryAgent.logEvent("Search_Doctor_By_Keyword_Auto_Complete",
                            map);
                    getAutoComplete(keywords);
                    
                } else {
                    mSearchClear.setVisibility(View.GONE);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mListView.setVisibility(View.GONE);
                // Rows are AutoCompleteItem instances holding their text as data, which is why the
                // cast to String holds.
                String result = (String)mItems.getItem(position).getData();
                Map<String, String> map = new HashMap<String, String>();
                map.put("keyword", result);
                FlurryAgent.logEvent("Search_Doctor_Select_Keyword_Search_Result",
                        map);
                getDoctorsByKeywords(result);
            }
        });
        
        mSearchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank input triggers no request; a short toast asks for a keyword instead.
                if (StringUtil.isNotBlank(mSearchEdit.getText())) {
                    mListView.setVisibility(View.GONE);
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("keyword", mSearchEdit.getText().toString());
                    FlurryAgent.logEvent("Search_Doctor_By_Keyword",
                            map);
                    getDoctorsByKeywords(mSearchEdit.getText().toString());
                    
                } else {
                    Toast.makeText(AutoCompleteActivity.this, "请输入搜索关键词", Toast.LENGTH_SHORT).show();
                }
            }
        });
    
        // Enter runs the same search as the button, except that it logs no event. Back finishes
        // the activity directly. Both return true to consume the key, and every other key returns
        // false so typing works normally.
        mSearchEdit.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                if (keyCode == KeyEvent.KEYCODE_ENTER)
                {
                    if (StringUtil.isNotBlank(mSearchEdit.getText())) {
                        mListView.setVisibility(View.GONE);
                        getDoctorsByKeywords(mSearchEdit.getText().toString());
                        
                    } else {
                        Toast.makeText(AutoCompleteActivity.this, "请输入搜索关键词", Toast.LENGTH_SHORT).show();
                    }
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                	finish();
                	return true;
                }
                return false;
            }
        });
    }
    
    /**
     * Clears mItems and refills it with each string of the "autocompletes" array. Re-setting the
     * adapter then redraws the list from the refilled collection.
     */
    private void getAutoComplete(String keywords) {
        KKHHttpClient.newConnection("autocomplete/").addParameter("q", keywords).doGet(new KKHIOAgent() {
            @Override
            public void success(JSONObject obj) {
                JSONArray array = obj.optJSONArray("autocompletes");
                mItems.clear();
                for (int i=0; i < array.length(); i++) {
                    mItems.addItem(new AutoCompleteItem(array.optString(i)));
                }
                mListView.setAdapter(mAdapter);
            }
            @Override
            public void failure(Exception e) {
                
            }
        });
    }
    
    private void getDoctorsByKeywords(String keywords) {
        KKHHttpClient.newConnection("doctors/search/").addParameter("q", keywords).doGet(new KKHIOAgent() {
            @Override
            public void success(JSONObject obj) {
                // Hides the keyboard as soon as search results arrive.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mSearchEdit.getWindowToken(), 0);
                try {
                    searchDoctorResponse = RestUtil.parseAs(SearchDoctorResponse.class, obj.toString());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mDoctorListView.setVisibility(View.VISIBLE);
                // A missing response, a null doctor_list or an empty one all show emptyView. An
                // adapter built over null replaces the previous results.
                if (searchDoctorResponse == null || searchDoctorResponse.doctor_list == null || searchDoctorResponse.doctor_list.size() <= 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    DoctorAdapter adapter = new DoctorAdapter(AutoCompleteActivity.this, null);
                    mDoctorListView.setAdapter(adapter);
                } else {
                    emptyView.setVisibility(View.GONE);
                    DoctorAdapter adapter = new DoctorAdapter(AutoCompleteActivity.this, searchDoctorResponse.doctor_list);
                    mDoctorListView.setAdapter(adapter);
                    mDoctorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> arg0, View arg1,
                                int arg2, long arg3) {
                            // getItemAtPosition returns the DoctorAdapter item for the row,
                            // expected to be a SearchDoctorResponse.Doctor; a null item is
                            // skipped.
                            SearchDoctorResponse.Doctor doctor = (SearchDoctorResponse.Doctor) mDoctorListView.getItemAtPosition(arg2);
                            if (doctor != null) {
                                Map<String, String> map = new HashMap<String, String>();
                                map.put("doctor", doctor.doctor_name);
                                FlurryAgent.logEvent("Search_Doctor_Select_Doctor",
                                        map);
                                SAFUtil.hideSoftInputFromWindow(AutoCompleteActivity.this, mSearchEdit);
                                gotoDoctorDetail(doctor.pk);
                            }
                        }
                    });
                }
                    }
            @Override
            public void failure(Exception e) {
                
            }
        });
    }
    
    /**
     * Puts the int pk into the bundle as a long under "DOCTOR_ID". Navigation goes through
     * MyHandlerManager with a PauseData holding the bundle and target class, not through
     * startActivity.
     */
    private void gotoDoctorDetail(int pk) {
        Bundle bundle = new Bundle();
        bundle.putLong("DOCTOR_ID", pk);
        PauseData pauseData = new PauseData();
        pauseData.setBundle(bundle);
        pauseData.setClassName(DoctorDetailActivity.class);
        MyHandlerManager.gotoActivity(myHandler, pauseData);
    }
    
    /**
     * Suggestion row built from the auto_complete_item layout. prepareView writes the suggestion
     * string into R.id.text after the base class has prepared the view.
     */
    public class AutoCompleteItem extends GenericListItem<String> {
        static final int LAYOUT = R.layout.auto_complete_item;

        public AutoCompleteItem(String name) {
            super(name, LAYOUT, true);
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            TextView itemName = (TextView) view.findViewById(R.id.text);
            itemName.setText(getData());
        }

        @Override
        public boolean isInteractive() {
            return true;
        }
    }
    
    /**
     * Pops one fragment back-stack entry if there is one; otherwise Back behaves normally.
     */
    @Override
    public void onBackPressed() {
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
        } else {
            getFragmentManager().popBackStack();

        }
    }
}
