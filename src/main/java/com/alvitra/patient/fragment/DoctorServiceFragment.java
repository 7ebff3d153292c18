/*
 * Shows one page of a doctor's services as a grid of up to four tiles and sends a tile tap to the
 * matching service screen on the hosting DoctorDetailActivity. onCreate reads the page index and
 * the full service list from the arguments, and onCreateView finds the grid. onActivityCreated
 * then fills mItems with that page's slice and attaches the adapter. Each ServiceItem picks an
 * icon by service type and reuses cached child views through a ViewHolder kept in the view tag.
 */
package com.alvitra.patient.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.activity.DoctorDetailActivity;
import com.alvitra.patient.dialog.KKHAlertDialogFragment;
import com.alvitra.patient.model.ServiceNew;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.widget.GenericListAdapter;
import com.alvitra.patient.widget.GenericListItem;
import com.alvitra.patient.widget.IGenericListItem;
import com.alvitra.patient.widget.SimpleListItemCollection;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DoctorServiceFragment extends com.alvitra.patient.app.BaseFragment {
    GridView mGridView;
    /**
     * Set by a cast in onCreate, so the fragment must be attached to a DoctorDetailActivity or the
     * cast throws ClassCastException.
     */
    DoctorDetailActivity context;
    /**
     * Zero-based page index; page n covers services 4n through 4n+3.
     */
    int mPosition;

	SimpleListItemCollection<ServiceItem> mItems = new SimpleListItemCollection<ServiceItem>();
	GenericListAdapter mAdapter = new GenericListAdapter(mItems);
	
	ArrayList<ServiceNew> mService;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		context = (DoctorDetailActivity) getActivity();
		initData();
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.frag_4_doctor_service, null);
		initViews(view);
		return view;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		bindData();
	}

	private void initData()
	{
		mPosition = getArguments().getInt("position");
		// Full service list from the arguments; bindData picks this page's slice from it.
		mService = getArguments().getParcelableArrayList("data");	
	}
	
	private void bindData()
	{
		// Clearing first keeps a repeated bind from adding duplicate tiles.
		mItems.clear();
		
		// The last page may be partial. With 10 services, page 2 would need indices up to 11,
		// which is past the end, so it shows only 8 and 9; page 1 shows 4 to 7.
		if (mPosition * 4 + 4 > mService.size()){
			for (int i = mPosition * 4; i < mService.size(); i++) {
				mItems.addItem(new ServiceItem(mService.get(i)));
			}			
		} else {
			for (int i = mPosition * 4; i < mPosition * 4 + 4; i++) {
				mItems.addItem(new ServiceItem(mService.get(i)));
			}			
		}
		
		mGridView.setAdapter(mAdapter);
	}
	
	private void initViews(View view)
	{
		mGridView = (GridView) view.findViewById(R.id.grid_view);
	}

	/**
	 * Caches a tile's child views and stores itself as the view's tag, so prepareView can reuse
	 * them when a view is recycled.
	 */
	class ViewHolder {
		ImageView itemIcon;
		TextView nameView;
		TextView priceView;
		View wholeLayout;

		ViewHolder(View view) {
			itemIcon = (ImageView) view.findViewById(R.id.item_icon);
			nameView = (TextView) view.findViewById(R.id.item_name_tv);
			priceView = (TextView) view.findViewById(R.id.item_price_tv);
			wholeLayout = view.findViewById(R.id.whole_layout);
			view.setTag(this);
		}

	}
	
	class ServiceItem extends GenericListItem<ServiceNew> implements IGenericListItem {
		static final int LAYOUT = R.layout.item_4_doctor_service_grid;

		public ServiceItem(ServiceNew service)
		{
			super(service, R.layout.item_4_doctor_service_grid, true);
		}

		@Override
		public boolean isInteractive()
		{
			return true;
		}

		@Override
		public void prepareView(View view)
		{
			super.prepareView(view);
			
			final ServiceNew service = this.getData();	
			ViewHolder holder;
			
			// Reuses the holder only when the tag is a ViewHolder; otherwise builds a new one,
			// whose constructor sets the tag.
			if (view.getTag() != null && view.getTag() instanceof ViewHolder) {
				holder = (ViewHolder) view.getTag();
			} else {
				holder = new ViewHolder(view);
			}			
			
			int imgId = 0;
            switch (service.getType()) {
            case UFH:
                imgId = R.drawable.service_ufh_icon_2;
                break;
            case PHN:
                imgId = R.drawable.service_phone_icon;
                break;
            case VDO:
                imgId = R.drawable.service_video_icon;
                break;
            case MSG:
                imgId = R.drawable.service_msg;
                break;
            case APT:
                imgId = R.drawable.service_appt_icon;
                break;
            case DRG:
                imgId = R.drawable.service_medicine_icon;
                break;
            case OTH:
            	imgId = R.drawable.service_custom_icon;
            	break;
            default:
                // Any type not listed above falls back to the phone icon.
                imgId = R.drawable.service_phone_icon;
                break;
        }			
			
			holder.itemIcon.setImageResource(imgId);
			// StringUtil shortens the name to a maximum length of 4 with an ellipsis so it fits
			// the tile.
			holder.nameView.setText(StringUtil.maxLengthWithEllipsis(service.getName(), 4));
			holder.priceView.setText(service.getPrice());
			
			holder.wholeLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v)
				{
					new KKHAlertDialogFragment();
					
		            // Phone and video go through gotoVideoOrCallServiceActivity and the other
		            // listed types through gotoServiceActivity. Only OTH passes the service itself
		            // and logs its name with the analytics event. A type not listed here does
		            // nothing on tap.
		            switch (service.getType()) {
		                case PHN:
		                	MobclickAgent.onEvent(getActivity(),
		                             "Doctor_Detail_Call_Request_Button");
		                    context.gotoVideoOrCallServiceActivity("SERVICE_TYPE_CALL", null);
		                    break;
		                case VDO:
		                	MobclickAgent.onEvent(getActivity(),
		                            "Doctor_Detail_Vedio_Request_Button");
		                    context.gotoVideoOrCallServiceActivity("service_type_video", null);
		                    break;
		                case APT:
		                    context.gotoServiceActivity("SERVICE_TYPE_APPOINT",null);
		                    break;
		                case DRG:
		                    context.gotoServiceActivity("SERVICE_TYPE_PRESCRIBE", null);

		                    break;
		                case UFH: context.gotoServiceActivity("service_type_ufh", null);
		                break;
		                case OTH: 
		                	Map<String, String> map = new HashMap<String, String>();
		                	map.put("name", service.getName());
		                	MobclickAgent.onEvent(getActivity(),
		                            "Doctor_Detail_Costum_Service_Request_Button", map);
		                	context.gotoServiceActivity("SERVICE_TYPE_CUSTOM", service);
		                break;
		            }					
				}
			});
		}
		
	}
}
