/*
 * Shows a list of appointment time slots fetched from the server for one doctor, marks the slot
 * whose timestamp matches the one passed in, and reports the tapped slot on the event bus before
 * closing. onCreate reads the intent extras, sets up the action bar and the list, then starts the
 * GET request. Its success callback fills the shared item collection and only then attaches the
 * adapter to the list. Each row is bound by TimeItem, which reuses a ViewHolder kept in the row
 * view's tag.
 */
package com.alvitra.patient.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.domain.event.UFHAppointmentTimeSelectedEvent;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.manager.ActionBarFactory;
import com.alvitra.patient.model.UFHAppointmentTime;
import com.alvitra.patient.utility.DateTimeUtil;
import com.alvitra.patient.widget.GenericListAdapter;
import com.alvitra.patient.widget.GenericListItem;
import com.alvitra.patient.widget.IGenericListItem;
import com.alvitra.patient.widget.SimpleListItemCollection;

import org.json.JSONArray;
import org.json.JSONObject;

public class UFHAppointmentTimeActivity extends BaseActivity implements
		View.OnClickListener {

	ListView mListView;
	SimpleListItemCollection<TimeItem> mItems;
	GenericListAdapter mAdapter;

	long mDoctorPk;
	/**
	 * Timestamp of the slot already chosen; it is 0 when the extra is absent, so no row is marked
	 * unless a slot's own timestamp is also 0.
	 */
	long mSelectedTimeTs;
	public static final String ARG_SELECTED_TIME_TS = "arg_selected_time_ts";

	/**
	 * The collection and adapter are built here, so the adapter wraps the same collection that the
	 * request callback fills later.
	 */
	public UFHAppointmentTimeActivity() {
		mItems = new SimpleListItemCollection<TimeItem>();
		mAdapter = new GenericListAdapter(mItems);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_4_ufh_appointment_time);

		initData();
		initActionBar();
		initViews();

		getDoctorUFHAppointmentTime4Patient();
	}

	private void initData() {
		// Both extras default to 0 when the intent lacks them; this key is later formatted into
		// the request path.
		mDoctorPk = getIntent().getLongExtra("patient_pk", 0);
		mSelectedTimeTs = getIntent().getLongExtra(ARG_SELECTED_TIME_TS, 0);
	}

	private void initActionBar() {
		ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
		((TextView) findViewById(R.id.title)).setText("预约时间");
		findViewById(R.id.left).setOnClickListener(this);
	}

	private void initViews() {
		mListView = (ListView) findViewById(R.id.list);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes straight into mItems because the adapter is built over that
				// collection. The caller learns the choice only through the posted event, since
				// the screen closes right after.
				UFHAppointmentTime time = mItems.getItem(position).getData();
				eventBus.post(new UFHAppointmentTimeSelectedEvent(time));
				finish();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			finish();
			break;
		}
	}

	/**
	 * The path is built with %d from mDoctorPk; for example, 42 gives
	 * doctors/42/services/UFH/clinictime/forpatient/.
	 */
	private void getDoctorUFHAppointmentTime4Patient() {
		KKHVolleyClient.newConnection(
				String.format("doctors/%d/services/UFH/clinictime/forpatient/",
						mDoctorPk)).doGet(new KKHIOAgent() {

			@Override
			public void success(JSONObject json) {
				JSONArray array = json.optJSONArray("objects");
				// A null or empty objects array adds nothing and leaves the list with no adapter.
				if (array != null && array.length() > 0) {
					for (int i = 0; i < array.length(); i++) {
						// Items are appended without clearing the collection, so each call of this
						// method adds to any rows already present.
						mItems.addItem(new TimeItem(new UFHAppointmentTime(
								array.optJSONObject(i))));
					}
					mListView.setAdapter(mAdapter);
				}
			}
		});
	}

	class TimeItem extends GenericListItem<UFHAppointmentTime> implements
			IGenericListItem {

		static final int LAYOUT = R.layout.item_4_ufh_appointment_time;

		public TimeItem(UFHAppointmentTime data) {
			super(data, LAYOUT, true);
		}

		@Override
		public boolean isInteractive() {
			return true;
		}

		@Override
		public void prepareView(View v) {
			super.prepareView(v);

			UFHAppointmentTime time = getData();

			ViewHolder holder = null;
			// A recycled row carries its holder in the tag. A fresh row gets a new holder, whose
			// constructor stores itself in the tag for the next bind.
			if (v.getTag() != null && v.getTag() instanceof ViewHolder) {
				holder = (ViewHolder) v.getTag();
			} else {
				holder = new ViewHolder(v);
			}

			holder.timeView.setText(DateTimeUtil.convertTs2DateWeekAndHour(time
					.getTs()));
			// Mark the currently selected time slot
			if (time.getTs() == mSelectedTimeTs) {
				holder.statusView.setVisibility(View.VISIBLE);
			} else {
				holder.statusView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Caches a row's two child views, so a rebind skips findViewById once the holder is tagged.
	 */
	class ViewHolder {

		TextView timeView;
		View statusView;

		ViewHolder(View v) {
			timeView = (TextView) v.findViewById(R.id.time_tv);
			statusView = v.findViewById(R.id.status_icon);
			v.setTag(ViewHolder.this);
		}
	}
}
