/*
 * Shows one page of up to four recommended doctors in a grid inside DoctorDetailActivity, and
 * opens a doctor detail screen when one is tapped. onCreate reads the page index and the full
 * doctor list from the arguments. onCreateView wires the grid's click handler, and
 * onActivityCreated copies that page's doctors into the item collection and attaches the adapter.
 * Each grid cell is drawn by DoctorItem, which reuses a ViewHolder stored in the view tag and
 * shows or hides the title and rating rows depending on the data.
 */
package com.alvitra.patient.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.activity.DoctorDetailActivity;
import com.alvitra.patient.model.RecommendDoctor;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.widget.GenericListAdapter;
import com.alvitra.patient.widget.GenericListItem;
import com.alvitra.patient.widget.IGenericListItem;
import com.alvitra.patient.widget.SimpleListItemCollection;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RecommendDoctorFragment extends com.alvitra.patient.app.BaseFragment {
    GridView mGridView;
    /**
     * The host activity is cast in onCreate, so the fragment must be attached to a
     * DoctorDetailActivity or the cast throws ClassCastException.
     */
    DoctorDetailActivity context;
    SimpleListItemCollection<DoctorItem> mItems = new SimpleListItemCollection<DoctorItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(this.mItems);
    /**
     * Zero-based page index; page p covers doctors at indexes 4p to 4p+3.
     */
    int mPosition;
    ArrayList<RecommendDoctor> mDoctors;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = (DoctorDetailActivity) getActivity();
        initData();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_4_doctor_service, null);
        initViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindData();
    }

    private void initData() {
        // Requires arguments holding an int "position" and a parcelable list "data" of
        // RecommendDoctor.
        mPosition = getArguments().getInt("position");
        mDoctors = getArguments().getParcelableArrayList("data");
    }

    private void bindData() {
        mItems.clear();
        // Page slicing: with 10 doctors, page 2 finds 12 > 10 and takes only indexes 8 and 9,
        // while page 1 takes all of 4 to 7. A page past the end, such as 3, starts its loop at 12
        // and leaves the grid empty.
        if (mPosition * 4 + 4 > mDoctors.size()) {
            for (int i = mPosition * 4; i < mDoctors.size(); i++) {
                mItems.addItem((new DoctorItem(mDoctors.get(i))));
            }
        } else {
            for (int i = mPosition * 4; i < mPosition * 4 + 4; i++) {
                mItems.addItem((new DoctorItem(mDoctors.get(i))));
            }
        }
        mGridView.setAdapter(mAdapter);
    }

    private void initViews(View view) {
        mGridView = (GridView) view.findViewById(R.id.grid_view);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The grid has no header, so the click position indexes mItems directly.
                RecommendDoctor doctor = mItems.getItem(position).getData();
                Map<String, String> params = new HashMap<>();
                // The doctor id is sent as a string parameter with the analytics event.
                params.put("id", "" + doctor.getDoctorPk());
                MobclickAgent.onEvent(getActivity(), "Doctor_Detail_Costum_Service_Request_Button", params);
                // Starts a new DoctorDetailActivity for the chosen doctor, keyed by DOCTOR_ID.
                Intent intent = new Intent(getActivity(), DoctorDetailActivity.class);
                intent.putExtra("DOCTOR_ID", doctor.getDoctorPk());
                startActivity(intent);
            }
        });
    }

    /**
     * Caches a cell's child views; the constructor stores itself in the view tag so prepareView
     * can reuse it on recycled views.
     */
    class ViewHolder {
        ImageView doctorPicImg;
        TextView nameView;
        TextView titleView;
        View rateLayout;
        TextView rateView;

        ViewHolder(View view) {
            doctorPicImg = (ImageView) view.findViewById(R.id.doctor_pic_img);
            nameView = (TextView) view.findViewById(R.id.doctor_name_tv);
            titleView = (TextView) view.findViewById(R.id.doctor_title_tv);
            rateLayout = view.findViewById(R.id.doctor_rate_layout);
            rateView = (TextView) view.findViewById(R.id.doctor_rate_tv);
            view.setTag(this);
        }
    }

    class DoctorItem extends GenericListItem<RecommendDoctor> implements IGenericListItem {
        /**
         * Every item uses the same grid cell layout.
         */
        static final int LAYOUT = R.layout.item_4_recommend_doctor_grid;

        public DoctorItem(RecommendDoctor data) {
            super(data, LAYOUT, true);
        }

        @Override
        public boolean isInteractive() {
            return true;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            RecommendDoctor doctor = getData();
            ViewHolder holder;
            // A recycled view already carries its ViewHolder; a fresh view gets one built and
            // tagged.
            if (view.getTag() != null && view.getTag() instanceof ViewHolder) {
                holder = (ViewHolder) view.getTag();
            } else {
                holder = new ViewHolder(view);
            }
            ImageManager.imageLoader(doctor.getDoctorPicUrl(), holder.doctorPicImg, R.drawable.ic_headpic_dor_default);
            holder.nameView.setText(doctor.getDoctorName());
            // A blank title uses GONE, so the row takes no space, unlike the rating row below.
            if (StringUtil.isNotBlank(doctor.getTitle())) {
                holder.titleView.setText(doctor.getTitle());
                holder.titleView.setVisibility(View.VISIBLE);
            } else {
                holder.titleView.setVisibility(View.GONE);
            }
            // A blank rating, or one that is "0" after trimming, keeps the rating row INVISIBLE,
            // which still reserves its space; any other value is shown.
            if (StringUtil.isNotBlank(doctor.getRate())) {
                holder.rateLayout.setVisibility(View.VISIBLE);
                holder.rateView.setText(doctor.getRate());
                if ("0".equals(doctor.getRate().trim())) {
                    holder.rateLayout.setVisibility(View.INVISIBLE);
                }
            } else {
                holder.rateLayout.setVisibility(View.INVISIBLE);
            }
        }
    }
}
