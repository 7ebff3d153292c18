/*
 * Lists the patient's services, newest first, and opens a payment web view for the tapped one. The
 * list is fetched once in onCreate. The success handler turns the "objects" array into Service
 * models, sorts them by timestamp, wraps each in a ServiceItem and adds it to the collection
 * behind the adapter. A tap reads the Service back from that collection and passes its URL and
 * name as intent extras.
 */
package com.alvitra.patient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.manager.ActionBarFactory;
import com.alvitra.patient.model.Service;
import com.alvitra.patient.utility.DateTimeUtil;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.widget.ComplexListItemCollection;
import com.alvitra.patient.widget.GenericListAdapter;
import com.alvitra.patient.widget.GenericListItem;

import java.util.Arrays;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyServicesActivity extends BaseActivity implements
		View.OnClickListener {

	ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<>();
	GenericListAdapter mAdapter = new GenericListAdapter(mItems);
	ListView mListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_4_my_service);

		initActionBar();
		initViews();
		getPatientService();
	}

	private void initActionBar() {
		ActionBarFactory.setActionBar(this, R.layout.actionbar_back);

		((TextView) findViewById(R.id.title)).setText("我的服务");
		findViewById(R.id.left).setOnClickListener(this);
	}

	private void initViews() {
		mListView = (ListView) findViewById(R.id.list);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes mItems directly because the adapter is built over that
				// collection and the list has no header rows.
				Service service = (Service) mItems.getItem(position).getData();
				Intent intent = new Intent(MyServicesActivity.this, BaseWebViewForPayActivity.class);
				intent.putExtra("WEB_VIEW_URL", service.getUrl());
				intent.putExtra("WEB_VIEW_ACTION_BAR_TITLE",service.getServiceName());
				MyServicesActivity.this.startActivity(intent);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			finish();
			break;
		default:
			break;
		}
	}

	private void getPatientService() {
		KKHVolleyClient.newConnection(
				String.format("patients/%d/services/",
						Patient.getPK())).doGet(new KKHIOAgent() {

			@Override
			public void success(JSONObject json) {

				JSONArray array = json.optJSONArray("objects");

				// When the array is missing or empty, no adapter is attached and the list stays
				// blank.
				if (array != null && array.length() > 0) {
					Service[] services = new Service[array.length()];

					for (int i = 0; i < array.length(); i++) {
						services[i] = new Service(array.optJSONObject(i));
					}

					// newest first
					Arrays.sort(services, new Comparator<Service>() {
						@Override
						public int compare(Service lhs, Service rhs) {
							// Orders by descending timestamp: for timestamps 200 and 100 this
							// returns -1, so 200 comes first; equal timestamps return 0.
							return lhs.getTs() > rhs.getTs() ? -1 : lhs.getTs() == rhs
									.getTs() ? 0 : 1;
						}
					});

					for (int i = 0; i < services.length; i++) {
						mItems.addItem(new ServiceItem(services[i]));
					}

					mListView.setAdapter(mAdapter);
				}
			}
		});
	}

	/**
	 * Static row type, so it holds no reference to the activity; its only state is the Service
	 * passed in.
	 */
	static class ServiceItem extends GenericListItem<Service> {

		static final int LAYOUT = R.layout.item_4_my_service;

		public ServiceItem(Service service) {
			super(service, R.layout.item_4_my_service, false);
		}

		@Override
		public boolean isInteractive() {
			return false;
		}

		@Override
		public void prepareView(View view) {
			super.prepareView(view);

			Service service = getData();
			ViewHolder viewHolder;
			if (view.getTag() != null && view.getTag() instanceof ViewHolder) {
				viewHolder = (ViewHolder) view.getTag();
			} else {
				viewHolder = new ViewHolder(view);
			}
			viewHolder.serviceTypeView.setText(service.getServiceName());
			// Status "NEW" or "WPF" shows in green; any other status, null included, shows in
			// gray.
			if ("NEW".equals(service.getStatus())
					|| "WPF".equals(service.getStatus())) {
				viewHolder.statusView.setTextColor(ResUtil.getResources()
						.getColor(R.color.apple_green));
			} else {
				viewHolder.statusView.setTextColor(ResUtil.getResources()
						.getColor(R.color.text_gray));
			}
			viewHolder.statusView.setText(Service.getStatusStr(service
					.getStatus()));
			// The doctor's name and department are joined with a single space for one text view.
			String doctor = service.getDoctorName() + " "
					+ service.getDoctorDepartment();
			viewHolder.doctorNameAndDepartmentView.setText(doctor);
			viewHolder.dateView.setText(DateTimeUtil.convertTs2Date(service
					.getTs()));
		}

		class ViewHolder {
			TextView serviceTypeView;
			TextView statusView;
			TextView doctorNameAndDepartmentView;
			TextView dateView;

			public ViewHolder(View view) {
				serviceTypeView = (TextView) view
						.findViewById(R.id.service_type_tv);
				statusView = (TextView) view.findViewById(R.id.status_tv);
				doctorNameAndDepartmentView = (TextView) view
						.findViewById(R.id.name_and_department_tv);
				dateView = (TextView) view.findViewById(R.id.date_tv);
				view.setTag(this);
			}
		}
	}

}
