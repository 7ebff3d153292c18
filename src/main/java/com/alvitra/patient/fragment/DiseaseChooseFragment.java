/*
 * Lets the patient choose or type a disease name for a consultation with the doctor given by the
 * DOCTOR_ID argument. It first fetches the doctor's followers' disease tags and lays them out as
 * wrapping rows of green chips. Typing switches the screen to a list of server search results with
 * the typed text highlighted. Picking a chip, a result, or the "not sure" button fills the field,
 * and isSelected marks that fill so the text watcher starts no search for it. The action bar's
 * right button is enabled only for non-blank text and opens MedicalUploadPicFragment with the
 * doctor id and the chosen name.
 */
package com.alvitra.patient.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.manager.VolleySingleton;
import com.alvitra.patient.model.Disease;
import com.alvitra.patient.utility.DisplayUtil;
import com.alvitra.patient.utility.MyHandlerManager;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.SystemServiceUtil;
import com.alvitra.patient.utility.ToastUtil;
import com.alvitra.patient.widget.ComplexListItemCollection;
import com.alvitra.patient.widget.GenericListAdapter;
import com.alvitra.patient.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiseaseChooseFragment extends BaseListFragment {

    View mView;
    EditText mDiseaseName;
    LinearLayout mDiseaseLayout;
    /**
     * The doctor's tag list. Only setDiseaseList appends to it, so a filled list means the tags
     * were already fetched for this instance.
     */
    List<Disease> mDiseaseList;
    TextView mPleaseChoose;
    /**
     * Defaults to 0 when the argument is absent. It is used in both the tag request path and the
     * next fragment's arguments.
     */
    long mDoctorId;
    Button mNotSure;
    View mScrollView;
    TextView noRelatedDiseasesView;
    /**
     * Set just before each programmatic setText and cleared by the watcher on the next non-blank
     * change. A single fill therefore skips exactly one search.
     */
    boolean isSelected;
    /**
     * Refers to the host activity's action bar button. It is only assigned in initActionBar, which
     * onActivityCreated runs before the watcher can fire.
     */
    TextView rightView;

    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);

    public DiseaseChooseFragment() {
        mDiseaseList = new ArrayList<Disease>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null here. Callers pass a bundle with DOCTOR_ID.
        mDoctorId = getArguments().getLong("DOCTOR_ID", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.frag_choose_disease, null);
        mScrollView = mView.findViewById(R.id.scroll_view);
        mDiseaseLayout = (LinearLayout) mView.findViewById(R.id.disease_layout);
        mDiseaseName = (EditText) mView.findViewById(R.id.disease_name);
        mNotSure = (Button) mView.findViewById(R.id.not_sure);
        mPleaseChoose = (TextView) mView.findViewById(R.id.please_choose);
        noRelatedDiseasesView = (TextView) mView.findViewById(R.id.no_related_disease_show);
        return mView;
    }

    private void getRelatedDisease(){
        // Cancels queued requests tagged with this fragment before each keystroke's search, and
        // drops a result whose keyword no longer matches the field. This keeps slower, older
        // results from landing after newer ones.
        VolleySingleton.getInstance().getRequestQueue().cancelAll(this);
    // The keyword is captured at request time so the response can be compared with the field's
    // text when it arrives.
    final String keyword = mDiseaseName.getText().toString();
    KKHVolleyClient.newConnection(String.format("diseases/search/")).addParameter("keyword", keyword).doGet(new KKHIOAgent() {
        @Override
        public void success(JSONObject json) {
           if (!keyword.equals(mDiseaseName.getText().toString())) {
               return;
           }
           // The search response carries its matches in the "objects" array, which is parsed as a
           // whole into a Disease list holder.
           Disease disease = new Disease(json.optJSONArray("objects"));
            bindRelatedDiseaseData(disease.getDiseaseList());
        }
    });
    }

    /**
     * @param l        The ListView where the click happened
     * @param v        The view that was clicked within the ListView
     * @param position The position of the view in the list
     * @param id       The row id of the item that was clicked
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        SystemServiceUtil.hideKeyBoard(mDiseaseName.getWindowToken());
        // Raising the flag before setText stops the fill from triggering a new search.
        isSelected=true;
        mDiseaseName.setText(((Disease)(mItems.getItem(position).getData())).getName());
        // Puts the cursor after the inserted name.
        mDiseaseName.setSelection(((Disease)(mItems.getItem(position).getData())).getName().length());
        // Hides the results and shows the tag chips again, as a blank field would.
        mScrollView.setVisibility(View.VISIBLE);
       this.getListView().setVisibility(View.GONE);
    }

    /**
     * Rebuilds the result rows from scratch. An empty result shows the "no related disease"
     * message instead, and the adapter is set again to redraw.
     */
    private void bindRelatedDiseaseData(List<Disease> diseaseList){
        mItems.clear();
        if (!diseaseList.isEmpty()){
            noRelatedDiseasesView.setVisibility(View.GONE);
            for (Disease disease:diseaseList){
                mItems.addItem(new DiseaseItem(disease));
            }
        }else{
            noRelatedDiseasesView.setVisibility(View.VISIBLE);
        }

        this.setListAdapter(mAdapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initView();
        // The tag request is skipped when tags are already held, and the chips are only laid out
        // again.
        if (mDiseaseList.isEmpty()) {
            getDoctorDiseaseList();
        } else {
            bindData();
        }
    }

    private void initView() {
        initActionBar();
        mDiseaseName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Blank or whitespace-only text disables "next" and grays it. Any other text
                // enables it and turns it green.
                if (StringUtil.isNotBlank(s.toString().trim())) {

                    rightView.setEnabled(true);
                    rightView.setTextColor(ResUtil.getResources().getColor(R.color.apple_green));

                    // A user edit hides the chips and searches. A programmatic fill only clears
                    // the flag, so the following keystroke searches again.
                    if (!isSelected) {
                        mScrollView.setVisibility(View.GONE);
                        DiseaseChooseFragment.this.getListView().setVisibility(View.VISIBLE);
                        getRelatedDisease();
                    }  else{
                        isSelected = false;
                    }

                } else {
                    rightView.setEnabled(false);
                    rightView.setTextColor(ResUtil.getResources().getColor(R.color.text_gray));
                    // An empty field restores the chip view and hides both the result list and the
                    // no-match message.
                    mScrollView.setVisibility(View.VISIBLE);
                    DiseaseChooseFragment.this.getListView().setVisibility(View.GONE);
                    noRelatedDiseasesView.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mNotSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "Chat_Fill_Consulation_Disease_Name_Click");
                SystemServiceUtil.hideKeyBoard(mDiseaseName.getWindowToken());
                // Filling with the "not acquired" string counts as a selection, so it searches
                // nothing.
                isSelected=true;
                mDiseaseName.setText(R.string.not_acquired);
                mDiseaseName.setSelection(ResUtil.getStringRes(R.string.not_acquired).length());
            }
        });
    }

    /**
     * Lays chips left to right and starts a new row when a chip no longer fits. lineWidth begins
     * at two 24dp margins and grows by each chip's width plus one margin. Example at 3x density
     * (margin 72px, screen 1080px) with 300px chips: 144, then 516, then 888; the third chip sees
     * 192 free and wraps, and the new row starts at 72*3+300 = 516.
     */
    private void bindData() {
        mDiseaseLayout.removeAllViews();
        LinearLayout linearLayout;
        if (!mDiseaseList.isEmpty()){
            mPleaseChoose.setVisibility(View.VISIBLE);
            linearLayout = newLayout();
            int horizontalMargin = DisplayUtil.dip2px(24);
            int lineWidth = horizontalMargin * 2;

            for (final Disease disease : mDiseaseList) {
                final TextView diseaseView = setDisease(disease);

                if (SystemServiceUtil.getWidth() - lineWidth < diseaseView.getMeasuredWidth()) {
                    mDiseaseLayout.addView(linearLayout);
                    addVerticalDivider();

                    // A new row starts with three margins plus the chip that opened it.
                    lineWidth = horizontalMargin * 3 + diseaseView.getMeasuredWidth();
                    linearLayout = newLayout();
                    linearLayout.addView(diseaseView);
                    addHorizonalDivider(linearLayout);
                } else {
                    lineWidth += diseaseView.getMeasuredWidth() + horizontalMargin;
                    linearLayout.addView(diseaseView);
                    addHorizonalDivider(linearLayout);
                }

                // After the last tag the open row is attached. Otherwise rows are only attached
                // when a later chip wraps.
                if (mDiseaseList.indexOf(disease) == mDiseaseList.size() - 1) {
                    mDiseaseLayout.addView(linearLayout);
                }
            }
        } else {
            // Without tags the "please choose" prompt is hidden and the layout stays empty.
            mPleaseChoose.setVisibility(View.GONE);
        }
    }

    private LinearLayout newLayout() {
        LinearLayout linearLayout = new LinearLayout(myHandler.activity);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        // 16dp side padding on each row.
        linearLayout.setPadding(DisplayUtil.dip2px(16), 0, DisplayUtil.dip2px(16), 0);
        return linearLayout;
    }

    private TextView setDisease(final Disease disease) {
        final TextView diseaseView = new TextView(myHandler.activity);
        // The width is capped at 8 ems with end ellipsis on one line. Long names therefore shrink
        // to a bounded chip width for the row-fitting check.
        diseaseView.setMaxEms(8);
        diseaseView.setEllipsize(TextUtils.TruncateAt.END);
        diseaseView.setText(disease.getName());
        diseaseView.setSingleLine(true);
        diseaseView.setTextSize(18);
        diseaseView.setTextColor(myHandler.activity.getResources().getColor(R.color.apple_green));
        diseaseView.setBackgroundResource(R.drawable.background_panel_green_border_with_corner_13);
        diseaseView.setPadding(DisplayUtil.dip2px(20), DisplayUtil.dip2px(5), DisplayUtil.dip2px(20), DisplayUtil.dip2px(5));
        // Measuring with unspecified specs gives the chip's natural size, so bindData can read
        // getMeasuredWidth before layout.
        diseaseView.measure(0, 0);
        diseaseView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A chip tap fills the field like a search result, but leaves the chip view
                // showing.
                SystemServiceUtil.hideKeyBoard(diseaseView.getWindowToken());
                isSelected=true;
                mDiseaseName.setText(disease.getName());
                mDiseaseName.setSelection(disease.getName().length());
            }

        });
        return diseaseView;
    }

    /**
     * Loads the doctor's followers' disease tags and lays them out as chips.
     */
    private void getDoctorDiseaseList() {
        KKHVolleyClient.newConnection(String.format("doctors/%d/followers/diseases_tags/", mDoctorId)).doGet(new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {
                setDiseaseList(json);
                bindData();
            }

            @Override
            public void failure(boolean timeout, int errorCode, String errorMsgToUser, JSONObject rawJsonObject) {
                super.failure(timeout, errorCode, errorMsgToUser, rawJsonObject);
                // On failure a toast asks the user to re-enter, and the host activity is finished.
                ToastUtil.showMidLong(getActivity(), "出错了，请重新进入！");
                MyHandlerManager.finishActivity(myHandler);
            }
        });

    }

    private void setDiseaseList(JSONObject json) {
        JSONArray objects = json.optJSONArray("objects");
        // Appends every parsed entry. The list is never cleared here, so repeated calls accumulate
        // tags.
        for (int i = 0; i < objects.length(); i++) {
            Disease disease = new Disease(objects.optJSONObject(i));
            mDiseaseList.add(disease);
        }
    }

    private void addHorizonalDivider(LinearLayout linearLayout) {
        TextView textView = new TextView(myHandler.activity);
        // A 20dp-wide empty view placed after each chip as horizontal spacing.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(DisplayUtil.dip2px(20), ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(layoutParams);
        linearLayout.addView(textView);
    }

    private void addVerticalDivider() {
        View view = new View(myHandler.activity);
        // A 15dp-tall full-width gap added between chip rows.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtil.dip2px(15));
        view.setLayoutParams(layoutParams);
        mDiseaseLayout.addView(view);
    }

    /**
     * Uses views that belong to the host activity's layout. "Next" starts disabled and gray until
     * the watcher sees text.
     */
    private void initActionBar() {
        ImageView leftButton = (ImageView) getActivity().findViewById(R.id.left);
        rightView = (TextView) getActivity().findViewById(R.id.right);
        leftButton.setVisibility(View.VISIBLE);
        rightView.setVisibility(View.VISIBLE);
        getActivity().setTitle(R.string.fill_the_materials);
        rightView.setText(ResUtil.getStringRes(R.string.next_step));
        rightView.setTextColor(ResUtil.getResources().getColor(R.color.text_gray));
        rightView.setEnabled(false);

        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SystemServiceUtil.hideKeyBoard(mDiseaseName.getWindowToken());
                // Back hides the keyboard and closes the whole activity, not just this fragment.
                getActivity().finish();
            }
        });
        rightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "Chat_Fill_Consulation_Disease_Name_Confirm");
                isSelected=true;
                SystemServiceUtil.hideKeyBoard(mDiseaseName.getWindowToken());
                Fragment fragment = new MedicalUploadPicFragment();
                Bundle bundle = new Bundle();
                bundle.putLong("DOCTOR_ID", mDoctorId);
                // The field's text is passed as shown, which may be a picked tag, a search result,
                // "not acquired", or free text.
                bundle.putString("DISEASE_NAME", mDiseaseName.getText().toString());
                fragment.setArguments(bundle);
                // Replacing into R.id.main with a back-stack entry lets back return to this
                // screen.
                getFragmentManager().beginTransaction().replace(R.id.main, fragment).addToBackStack(null).commit();
            }
        });
    }

    private class DiseaseItem extends GenericListItem<Disease> {
        final static int LAYOUT = R.layout.disease_item;

        public DiseaseItem(Disease data) {
            super(data, LAYOUT,true);
        }

        @Override
        public boolean isInteractive(){
            return false;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            TextView textView = (TextView) view.findViewById(R.id.disease_name_show);
            // The highlight uses the field's text at the time the row is bound.
            changeColor(textView, getData().getName());
        }

        /**
         * Only the first occurrence of the keyword is coloured green. For example, "bet" in
         * "diabetes" colours characters 2 to 5. Without a match, the name is shown uncoloured.
         */
        private void changeColor(TextView view,String diseaseName){
       view.setText(diseaseName);
       // Responses whose keyword differs from the field are dropped in getRelatedDisease, so this
       // text normally matches the request that produced the row.
       String keyword = mDiseaseName.getText().toString();
            int start = diseaseName.indexOf(keyword);
            if(start!=-1) {
                SpannableStringBuilder style = new SpannableStringBuilder(diseaseName);
                style.setSpan(new ForegroundColorSpan(ResUtil.getResources().getColor(R.color.apple_green)), start, start + keyword.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                view.setText(style);
            }
        }

    }


}
