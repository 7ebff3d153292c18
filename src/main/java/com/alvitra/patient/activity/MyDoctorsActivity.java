/*
 * Lists the doctors the patient follows and opens a doctor's detail screen when a row is tapped.
 * onCreate registers the activity with MyApplication, inflates and themes the layout, and then
 * wires the list before starting a fetch. getFollowingsOnlyPk fetches the followings, turns them
 * into doctorList and calls bindData, which rebuilds mItems, the collection behind mAdapter. A
 * GetFollowingsEvent triggers the same fetch without the loading dialog.
 */
package com.alvitra.patient.activity;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.dialog.LoadingDialogFragment;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.domain.event.GetFollowingsEvent;
import com.alvitra.patient.greenDao.Doctor;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.manager.ActionBarFactory;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.SystemServiceUtil;
import com.alvitra.patient.utility.ThemeUtil;
import com.alvitra.patient.widget.ComplexListItemCollection;
import com.alvitra.patient.widget.GenericListAdapter;
import com.alvitra.patient.widget.GenericListItem;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyDoctorsActivity extends BaseActivity {
    ListView doctorListView;
    RelativeLayout emptyLayout;
    /**
     * Null until the first successful fetch, and bindData does nothing while it is null.
     */
    List<Doctor> doctorList;
    /**
     * Backs mAdapter, so a ListView position is also an index into this collection.
     */
    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        // The view is inflated by hand so ThemeUtil can apply the theme before it is set as the
        // content.
        View view = SystemServiceUtil.getLayoutInflater().inflate(R.layout.activity_doctors, null);
        ThemeUtil.applyTheme(view);
        setContentView(view);
        initView();
        initData();
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        TextView mTitleTextView = (TextView) findViewById(R.id.title);
        ImageView mLeftView = (ImageView) findViewById(R.id.left);
        mTitleTextView.setText(R.string.doctors);
        mLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void initView() {
        initActionBar();
        doctorListView = (ListView) findViewById(R.id.doctor_listview);
        emptyLayout = (RelativeLayout) findViewById(R.id.empty);
        // The position is looked up in mItems, which excludes the service account, so it matches
        // the row that was shown.
        doctorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int i, long l) {
                Doctor doctor = (Doctor) mItems.getItem(i).getData();
                gotoDoctorDetail(doctor.getId());
            }
        });
        doctorListView.setAdapter(mAdapter);
    }

    private void gotoDoctorDetail(long doctorId) {
        Intent intent = new Intent();
        intent.setClass(this, DoctorDetailActivity.class);
        intent.putExtra("DOCTOR_ID", doctorId);
        startActivity(intent);
    }

    private void initData() {
        bindData();
        loginEvent();
    }

    /**
     * Rebuilds the rows from scratch, skipping the doctor whose id equals MyApplication's
     * KKHServicePK. The empty view's visibility is based on doctorList itself, not on the filtered
     * rows.
     */
    private void bindData() {
        if (doctorList != null) {
            mItems.clear();
            for (Doctor entry : doctorList) {
                if (entry.getId() == MyApplication.getInstance().getKKHServicePK()) {
                    continue;
                }
                mItems.addItem(new FollowerItem(entry));
            }
            if (doctorList.isEmpty()) {
                emptyLayout.setVisibility(View.VISIBLE);
            } else {
                emptyLayout.setVisibility(View.GONE);
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    private void loginEvent() {
        getFollowingsOnlyPk(LoadingDialogFragment.class);
    }

    /**
     * GETs patients/{pk}/followings/ and builds the doctor list from its following_list array. The
     * dialog class controls which loading dialog KKHIOAgent shows; a null class is passed when the
     * fetch is triggered by an event.
     */
    private void getFollowingsOnlyPk(Class<? extends DialogFragment> dialogFragmentClass) {
        KKHVolleyClient.newConnection(String.format("patients/%d/followings/", Patient.getPK())).doGet(new KKHIOAgent(getFragmentManager(), dialogFragmentClass) {

            @Override
            public void success(JSONObject json) {
                JSONArray jsonArray = json.optJSONArray("following_list");
                Doctor doctor = new Doctor(jsonArray);
                doctorList = doctor.getDoctorList();
                bindData();
            }
        });
    }

    /**
     * Reloads the list in the background whenever the followings change, without showing the
     * loading dialog.
     */
    public void onEvent(GetFollowingsEvent event) {
        getFollowingsOnlyPk(null);
    }

    /**
     * One row of the list, bound to a Doctor and drawn with cell_doctor_item.
     */
    private static class FollowerItem extends GenericListItem<Doctor> {
        static final int LAYOUT = R.layout.cell_doctor_item;

        public FollowerItem(Doctor doctor) {
            super(doctor, LAYOUT, true);
        }

        @Override
        public boolean isInteractive() {
            return true;
        }

        /**
         * Shows the photo with a default head image as the placeholder, plus name, hospital and
         * department. A medal level above 0 puts its icon to the right of the name; otherwise the
         * compound drawables are cleared, so a row that earlier showed a medal does not keep it.
         */
        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            ImageView masterImageView = (ImageView) view.findViewById(R.id.doctor_pic);
            TextView name = (TextView) view.findViewById(R.id.name);
            TextView hospital = (TextView) view.findViewById(R.id.hospital);
            TextView department = (TextView) view.findViewById(R.id.department);
            ImageManager.imageLoader(getData().getPicUrl(), masterImageView, R.drawable.ic_headpic_dor_default);
            name.setText(getData().getName());
            if (getData().getMedalLevel() > 0) {
                name.setCompoundDrawablesWithIntrinsicBounds(0, 0, Doctor.getMedalLevelImageId(getData().getMedalLevel(), true), 0);
            } else {
                name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            hospital.setText(getData().getHospital());
            department.setText(getData().getDepartment());
        }
    }
}
