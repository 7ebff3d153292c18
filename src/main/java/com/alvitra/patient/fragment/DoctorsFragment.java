/*
 * Shows the patient's followed doctors as a tappable list, with an add button that opens doctor
 * search and a row tap that opens the doctor's detail screen. After the views are injected,
 * onActivityCreated wires the title bar and list, binds whatever doctorList already holds, and
 * then fetches the followings from the server behind a loading dialog. Each successful fetch
 * replaces doctorList and calls bindData, which rebuilds mItems so the adapter redraws. A
 * GetFollowingsEvent on the event bus binds the current list again and then refetches without a
 * dialog. FollowerItem fills each row from one Doctor.
 */
package com.alvitra.patient.fragment;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.salesuite.saf.eventbus.Subscribe;
import cn.salesuite.saf.inject.Injector;
import cn.salesuite.saf.inject.annotation.InjectView;

import com.flurry.android.FlurryAgent;
import com.alvitra.patient.R;
import com.alvitra.patient.activity.DoctorDetailActivity;
import com.alvitra.patient.activity.SearchDoctorActivity;
import com.alvitra.patient.dialog.LoadingDialogFragment;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.domain.event.GetFollowingsEvent;
import com.alvitra.patient.http.KKHHttpClient;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.model.Doctor;
import com.alvitra.patient.utility.FileUtil;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.ThemeUtil;
import com.alvitra.patient.widget.ComplexListItemCollection;
import com.alvitra.patient.widget.GenericListAdapter;
import com.alvitra.patient.widget.GenericListItem;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DoctorsFragment extends com.alvitra.patient.app.BaseFragment {
	/**
	 * Key for the doctor pk extra sent to DoctorDetailActivity; DrugDetailFragment reads an
	 * argument under the same literal.
	 */
	public static final String DOCTOR_ID = "DOCTOR_ID";
    @InjectView(id = R.id.right)
    private TextView rightView;
    @InjectView(id = R.id.title)
    private TextView titleView;
    @InjectView(id = R.id.doctor_listview)
    private ListView doctorListview;
    @InjectView(id = R.id.empty)
    private RelativeLayout emptyLayout;
    /**
     * Stays null until the first successful fetch; while it is null, bindData changes nothing, so
     * the empty layout keeps its layout-defined visibility.
     */
    List<Doctor> doctorList;
    /**
     * Static, so every instance shares it; putDoctorPicUrl replaces it with a new map instead of
     * updating entries.
     */
    static HashMap<Integer, String> doctorPicUrlMap = new HashMap<Integer, String>();
    /**
     * mItems is the adapter's backing data; the ListView only sees changes after
     * notifyDataSetChanged in bindData.
     */
    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_doctors, container, false);
        ThemeUtil.applyTheme(v);
        // Fills the @InjectView fields from the inflated view; initViews dereferences them later
        // in onActivityCreated, so this must run first.
        Injector.injectInto(this, v);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        initData();
    }

    private void initViews() {
        titleView.setText(R.string.doctors);
        rightView.setVisibility(View.VISIBLE);
        rightView.setText(R.string.add);
        rightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	FlurryAgent.logEvent("My_Doctors_Add_Doctor");
                Intent intent = new Intent(mContext,SearchDoctorActivity.class);
                startActivity(intent);
            }
        });
        doctorListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes mItems, which bindData builds in doctorList order, so the row
                // maps back to the same Doctor.
                Doctor doctor = (Doctor) mItems.getItem(i).getData();
                gotoDoctorDetail(doctor.getPk());
            }
        });
        doctorListview.setAdapter(mAdapter);
    }

    private void initData() {
    	bindData();
        loginEvent();
    }

    private void bindData() {

        // Rebuilds the whole collection each time: three doctors give three FollowerItems and hide
        // the empty layout, while an empty list shows it.
        if (doctorList != null) {
            mItems.clear();
            for (Doctor doctor : doctorList) {
                mItems.addItem(new FollowerItem(doctor));
            }
            if (doctorList.isEmpty()) {
                emptyLayout.setVisibility(View.VISIBLE);
            }else {
				emptyLayout.setVisibility(View.GONE);
			}
            mAdapter.notifyDataSetChanged();
            }
    }
    private void putDoctorPicUrl(){
    	
        if (doctorList != null) {
        	// A fresh map drops the pks of doctors left over from an earlier list.
        	doctorPicUrlMap = new HashMap<Integer,String>();
        	for (Doctor doctor : doctorList) {
        		doctorPicUrlMap.put(doctor.getPk(), doctor.getDoctorPicUrl());
            }
            }
    }

    @Subscribe
    public void onGetFollowingsEvent(GetFollowingsEvent event) {
        // Redraws from the current list at once, then refetches; null means no loading dialog is
        // shown for this refresh.
        bindData();
        getFollowingsOnlyPk(null);
    }


    private void loginEvent() {
    	// The first load passes LoadingDialogFragment so the request runs behind a loading dialog.
    	getFollowingsOnlyPk(LoadingDialogFragment.class);
    }

    private void gotoDoctorDetail(long doctorId) {
    	Intent intent = new Intent();
        intent.setClass(getActivity(), DoctorDetailActivity.class);
        intent.putExtra(DOCTOR_ID, doctorId);
        startActivity(intent);
    }
    
  private void getFollowingsOnlyPk(Class<? extends DialogFragment> clazz) {
		KKHHttpClient
				.newConnection(
						String.format("patients/%d/followings/",
								Patient.getPK()))
				.doGet(new KKHIOAgent(getActivity().getFragmentManager(), clazz) {

					@Override
					public void success(JSONObject result) {
						JSONArray followList = result
								.optJSONArray("following_list");
						// The following_list array becomes a Doctor whose getDoctorList supplies
						// the new list, replacing the old one outright.
						Doctor doctor = new Doctor(followList);
						doctorList = doctor.getDoctorList();
						bindData();
					}

					// Failures are ignored, so the list shown before the request stays on screen.
					@Override
					public void failure(Exception exception) {
					}
				});
	}
    
  /**
   * Fetches one doctor by pk, saves it, puts it in place of the entry at position, and then
   * redraws the list and refreshes the picture-URL map.
   */
  private void getDoctorDetail(int position,int pk) {
		KKHHttpClient
				.newConnection(String.format("doctors/%d/", pk))
				.doGet(new KKHIOAgent() {

					@Override
					public void success(JSONObject result) {
						Doctor doctor = new Doctor(result.optJSONObject("doctor"));
						doctor.save();
						doctorList.set(position, doctor);
						bindData();
						putDoctorPicUrl();
					}

					@Override
					public void failure(Exception exception) {
					}
				});
	}

    private static class FollowerItem extends GenericListItem<Doctor> {

        static final int LAYOUT = R.layout.cell_doctor_item;

        public FollowerItem(Doctor mDoctor) {
            super(mDoctor, LAYOUT, true);
        }

        @Override
        public boolean isInteractive() {
            return true;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            ImageView doctorPic = (ImageView) view.findViewById(R.id.doctor_pic);
            TextView doctorName = (TextView) view.findViewById(R.id.name);
            TextView hospital = (TextView) view.findViewById(R.id.hospital);
            TextView department = (TextView) view.findViewById(R.id.department);
            
            // Asks the image loader which URI it is currently loading into this view, which may be
            // a recycled row; null means none has been assigned, so the picture is loaded here and
            // "" stands in for the later comparison.
            String cacheUrl = ImageLoader.getInstance().getLoadingUriForView(doctorPic);
            if(cacheUrl == null){
            	ImageManager.imageLoader(getData().getDoctorPicUrl(), doctorPic);
            	cacheUrl = "";
            }
            
            // Compares by image file name only and starts a new load only when the row's doctor
            // picture differs from the one the view already holds.
            if(!FileUtil.getImageFileName(getData().getDoctorPicUrl()).equals(FileUtil.getImageFileName(cacheUrl)))
            	ImageManager.imageLoader(getData().getDoctorPicUrl(), doctorPic);
            doctorName.setText(getData().getDoctorName());
            hospital.setText(getData().getHospital());
            department.setText(getData().getDepartment());
        }
    }

}
