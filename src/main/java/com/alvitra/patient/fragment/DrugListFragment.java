/*
 * Shows a doctor's commonly used drugs and lets the patient search all drugs by keyword, opening a
 * detail screen for a tapped drug. onActivityCreated wires the views and first loads the common
 * list through getCommonDrugs. After that, each edit of the search box stores the text in
 * mKeywords and calls getDrugsList. Both loaders refill the shared mItems collection from the JSON
 * reply and reattach mAdapter, so the list shows the last reply that was accepted. A click reads
 * the DrugList at that position of mItems and replaces R.id.main with a DrugDetailFragment.
 */
package com.alvitra.patient.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.alvitra.patient.R;
import com.alvitra.patient.http.KKHHttpClient;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.model.DrugList;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.ThemeUtil;
import com.alvitra.patient.widget.ComplexListItemCollection;
import com.alvitra.patient.widget.GenericListAdapter;
import com.alvitra.patient.widget.GenericListItem;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DrugListFragment extends BaseFragment {
	int doctorId;
	String doctorName;
    TextView leftView;
    TextView titleView;
    ListView mDrugListView;
    EditText mSearchDrug;
    ImageView mSearchClear;
    View mEmpty;
    TextView mDoctorCommonDrugs;    
    /**
     * Static, so the value is shared by every instance of this class. getDrugsList compares
     * replies against it to drop answers for outdated keywords.
     */
    static String mKeywords = "";

    /**
     * Backing store of mAdapter. Both loaders clear and refill it, and item clicks index into it
     * by list position.
     */
    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The caller must supply arguments. A missing DOCTOR_ID falls back to 0, which then goes
        // into the common_drugs URL.
        doctorId = getArguments().getInt("DOCTOR_ID", 0);
        doctorName = getArguments().getString("doctorName");
        // Starts each new screen with an empty query, so no keyword left from an earlier instance
        // is compared against fresh replies.
        mKeywords = "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_search_drugs, null);
        leftView = (TextView) view.findViewById(R.id.left);
        titleView = (TextView) view.findViewById(R.id.title);
        mDrugListView = (ListView) view.findViewById(R.id.drug_list_view);
        mSearchDrug = (EditText) view.findViewById(R.id.search_drug);
        mSearchClear = (ImageView) view.findViewById(R.id.search_clear);
        mEmpty = view.findViewById(R.id.empty);   
        mDoctorCommonDrugs = (TextView) view.findViewById(R.id.doctor_common_drugs);
        ThemeUtil.applyTheme(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        leftView.setVisibility(View.VISIBLE);
        leftView.setText(R.string.back);
        leftView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        titleView.setText("药品列表");
        mDoctorCommonDrugs.setText(String.format("%s医生的常用药", doctorName));
        mSearchClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSearchDrug.setText("");
            }
        });
        // mEmpty is shown while the adapter has no rows, for example before the first reply
        // arrives or when a search returns nothing.
        mDrugListView.setEmptyView(mEmpty);
        mDrugListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i lines up with mItems because the list's adapter is built over that
                // same collection.
                DrugList drug = (DrugList) mItems.getItem(i).getData();
            	Map<String, String> messegeParams = new HashMap<String, String>();
            	messegeParams.put("drug_name", drug.getName());
            	FlurryAgent.logEvent("Drug_Search_By_Keyword", messegeParams);
                Fragment fragment = new DrugDetailFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("pk", drug.getPk());
                bundle.putInt("DOCTOR_ID", doctorId);
                fragment.setArguments(bundle);
                // Added to the back stack so Back returns to this list with its current query and
                // results.
                getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.main, fragment)
                        .addToBackStack(null)
                        .commit();
            }
        });
        
        mSearchDrug.addTextChangedListener(new TextWatcher() {

            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on every keystroke, so typing "abc" issues three searches, for "a", "ab"
                // and "abc". Each one also logs an analytics event carrying the keyword.
                mKeywords = s.toString();
                Map<String, String> messegeParams = new HashMap<String, String>();
                messegeParams.put("keyword", mKeywords);
                FlurryAgent.logEvent("Drug_Search_By_Keyword", messegeParams);
                // The clear button is shown only while the box holds non-blank text. Tapping it
                // sets the text to empty, which runs this method again and searches with an empty
                // keyword.
                if (StringUtil.isNotBlank(mKeywords)) {
                    mSearchClear.setVisibility(View.VISIBLE);
                } else {
                    mSearchClear.setVisibility(View.GONE);
                }
                getDrugsList(mKeywords);
            }

            @Override public void afterTextChanged(Editable s) { }
        });

        getCommonDrugs();

    }
    
    /**
     * Row for one drug. isInteractive returns true, so taps reach the list's own item click
     * handler.
     */
    public class DrugListItem extends GenericListItem<DrugList> {
        static final int LAYOUT = R.layout.drug_list_item;

        public DrugListItem(DrugList data) {
            super(data, LAYOUT, true);
        }

        @Override
        public boolean isInteractive() {
            return true;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            ImageView itemPic = (ImageView) view.findViewById(R.id.item_pic);
            TextView itemName = (TextView) view.findViewById(R.id.item_name);
            // Loads the drug picture from its pic value into the row, showing the placeholder
            // drawable until it arrives.
            ImageManager.imageLoader(getData().getPic(), itemPic, R.drawable.drug_img_placeholder);
            itemName.setText(getData().getName());
        }
    }

	private void getCommonDrugs() {
        KKHHttpClient
		.newConnection(String.format("doctors/%d/common_drugs/", doctorId))
		.doGet(new KKHIOAgent() {

		    @Override
		    public void success(JSONObject json) {
		    	// The reply is parsed as a DrugList, and its getList entries become rows in the
		    	// order the server sent them.
		    	DrugList drug = new DrugList(json);
		    	mItems.clear();
		    	for (DrugList i : drug.getList()) {
		    		mItems.addItem(new DrugListItem(i));
		    	}
		        mDrugListView.setAdapter(mAdapter);
		    }

			// Errors are ignored, so the list keeps whatever it showed before.
			@Override
			public void failure(Exception ex) {
				
			}
		});
	}
    
	private void getDrugsList(String keyword) {

        KKHHttpClient
        .newConnection("drugs/search/")
        .addParameter("q", keyword)
        .doGet(new KKHIOAgent() {

            @Override
            public void success(JSONObject json) {
            	// Replies can arrive out of order. If the user typed "ab" and then "abc", a late
            	// reply for "ab" no longer equals mKeywords and is dropped, so it cannot overwrite
            	// the results for "abc".
            	if (!keyword.equals(mKeywords)) {
            		return;
            	}
            	DrugList drug = new DrugList(json);
		    	mItems.clear();
		    	for (DrugList i : drug.getList()) {
		    		mItems.addItem(new DrugListItem(i));
		    	}
		        mDrugListView.setAdapter(mAdapter);
            }

			@Override
			public void failure(Exception ex) {
				
			}
        });
	}
}
