/*
 * Books an appointment with a doctor. It loads the doctor's clinic time slots into a list, lets
 * the user tick one, asks for a real name in a dialog, and posts the booking. mCurrentPosition is
 * shared by the fragment and its ListItem rows: a tap sets it and enables submit, and each row
 * shows its tick by comparing it with its own position. enterRealName saves the chosen slot's key
 * and date into fields, and addAppointment reads them. After a successful booking, the fragment
 * asks to follow the doctor, then either opens the payment detail screen, shows a success dialog,
 * or shows a toast.
 */
package com.alvitra.patient.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.activity.AppointDetailActivity;
import com.alvitra.patient.activity.ConversationDetailActivity;
import com.alvitra.patient.dialog.ApplyServiceSuccessDialogFragment;
import com.alvitra.patient.dialog.KKHDialogEditTextFragment;
import com.alvitra.patient.dialog.LoadingDialogFragment;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.domain.event.ApplyServiceSuccessEvent;
import com.alvitra.patient.domain.event.GetFollowingsEvent;
import com.alvitra.patient.greenDao.Doctor;
import com.alvitra.patient.greenDao.Message;
import com.alvitra.patient.greenDao.repository.DoctorRepository;
import com.alvitra.patient.greenDao.repository.MessageRepository;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.model.AppointTime;
import com.alvitra.patient.model.PauseData;
import com.alvitra.patient.model.PayService;
import com.alvitra.patient.utility.MLog;
import com.alvitra.patient.utility.MyHandlerManager;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.ThemeUtil;
import com.alvitra.patient.utility.ToastUtil;
import com.alvitra.patient.widget.ComplexListItemCollection;
import com.alvitra.patient.widget.GenericListAdapter;
import com.alvitra.patient.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class AppointTimeFragment extends BaseListFragment {

	public static final String APPOINT_SUCCESS_PARAMS = "APPOINT_SUCCESS_PARAMS";

	ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
	/**
	 * The adapter wraps mItems, so clearing and refilling mItems changes what the list shows.
	 */
	GenericListAdapter mAdapter = new GenericListAdapter(mItems);

	Button mSubmitBtn;
	/**
	 * -1 means no slot is chosen. Submit stays disabled until a row is tapped.
	 */
	int mCurrentPosition = -1;

	String mRealName;

	long mDoctorId;

	// param for add appoint
	int clinicTimePk;
	/**
	 * JSON text holding the chosen slot's year, month and day. enterRealName sets it together with
	 * clinicTimePk, and addAppointment sends both.
	 */
	String date;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDoctorId = getArguments().getLong("DOCTOR_ID", 0);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.frag_appoint_time, null);
		mSubmitBtn = (Button) view.findViewById(R.id.submit);
		ThemeUtil.applyTheme(view);
		return view;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initActionBar();

		// The fragment instance keeps mCurrentPosition when its view is rebuilt, so a selection
		// made earlier re-enables submit here.
		if (-1 == mCurrentPosition) {
			mSubmitBtn.setEnabled(false);
		} else {
			mSubmitBtn.setEnabled(true);
		}
		mSubmitBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "Appointment_Submit");
                enterRealName();
            }
        });
		getAppointTime();
	}
	
	@Override
	public void onListItemClick(final ListView l, final View v,
			final int position, final long id) {
		super.onListItemClick(l, v, position, id);

		mSubmitBtn.setEnabled(true);
		// A row is selectable whatever its availNum. The list position equals the index stored by
		// setPosition in getAppointTime, which the tick check relies on.
		mCurrentPosition = position;
		// The list redraws, so prepareView moves the tick to the new row.
		mAdapter.notifyDataSetChanged();
	}

	private void initActionBar() {
		getActivity().setTitle(R.string.appointment_date);
		final ImageView mLeftView = (ImageView) getActivity().findViewById(
				R.id.left);
		mLeftView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The back arrow pops this fragment off the back stack rather than finishing the
				// activity.
				getFragmentManager().popBackStack();
			}
		});
	}

	private void getAppointTime() {
		KKHVolleyClient client = KKHVolleyClient.newConnection(String.format(
				"doctors/%d/appointmentsforpatients/", mDoctorId));
		client.doGet(new KKHIOAgent(getFragmentManager(), LoadingDialogFragment.class) {

			@SuppressWarnings("unchecked")
			@Override
			public void success(final JSONObject json) {
				AppointTime mAppointment = new AppointTime(json);

				// The list is cleared first so that a repeated load does not duplicate slots.
				mItems.clear();
				int size = mAppointment.getList().size();
				for (int i = 0; i < size; i++) {
					final AppointTime appointment = mAppointment.getList().get(i);
					// Each slot stores its own index, so ListItem can compare it with
					// mCurrentPosition.
					appointment.setPosition(i);
					mItems.addItem(new ListItem(appointment));
				}
				setListAdapter(mAdapter);
			}
		});
	}
	
	/**
     * Call real name
     */
    private void enterRealName() {
        KKHDialogEditTextFragment alert;
        // Submit is enabled only after a row tap, so mCurrentPosition is a valid index here.
        AppointTime appointment = (AppointTime) mItems.getItem(mCurrentPosition).getData();
        
        JSONObject dateObj = new JSONObject();
        try {
            dateObj.put("year", appointment.getYear());
            dateObj.put("month", appointment.getMonth());
            dateObj.put("day", appointment.getDay());
        } catch (JSONException e) {
            MLog.e(e);
        }

        clinicTimePk = appointment.getClinicTimePK();

        date = dateObj.toString();

        alert = new KKHDialogEditTextFragment();
        alert.setTitle(R.string.real_name_title);
        // The name saved in the session on an earlier OK is filled into the dialog.
        if (StringUtil.isNotBlank((String) MyApplication.getInstance().session
                .get("APPOINTMENT_REAL_NAME"))) {
            alert.setTextEdit((String) MyApplication.getInstance().session
                    .get("APPOINTMENT_REAL_NAME"));
        }
        alert.setHintText(R.string.real_name_hint);
        alert.setPositiveBtnListener(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            	MobclickAgent.onEvent(getActivity(), "Appointment_Real_Name_OK");
                mRealName = alert.getTextEdit();
                // A blank name is not saved to the session, but the booking is still submitted
                // with it.
                if (StringUtil.isNotBlank(mRealName)) {
                    MyApplication.getInstance().session.put("APPOINTMENT_REAL_NAME",
                            mRealName);
                }
                addAppointment();
            }
        });
        getFragmentManager().beginTransaction().add(alert, "ALERT")
                .commit();
    }
	
	private void addAppointment() {
		KKHVolleyClient client = KKHVolleyClient.newConnection(String.format(
				"appointments/%d/add/", Patient.getPK()));
		client.addParameter("pk", clinicTimePk);
		client.addParameter("date", date);
        client.addParameter("patient_name", mRealName);
		client.doPost(new KKHIOAgent(getFragmentManager(), LoadingDialogFragment.class) {
			@Override
			public void success(final JSONObject json) {
				// add follower
				postAddFollower();
				
				Message message = null;
				JSONObject msgObj = json.optJSONObject("message");
				if (msgObj != null) {
					message = new Message(msgObj, false);
					MessageRepository.saveMessage(message);
				}
				
				JSONObject obj = json.optJSONObject("appointment");
				final String appointmentFee = obj.optString("appointment_fee");
				// A non-blank fee means payment is needed: AppointDetailActivity opens with
				// need_pay and the appointment pk, and this activity finishes. Otherwise a
				// returned message shows the success dialog, and with neither, a toast is shown.
				if (StringUtil.isNotBlank(appointmentFee)) {
					final Intent intent = new Intent(getActivity(),
							AppointDetailActivity.class);
					intent.putExtra("need_pay", true);
					final long appointPK = obj.optLong("pk");
					intent.putExtra("pk", appointPK);
					startActivity(intent);
					getActivity().finish();
				} else if (message != null) {
					final ApplyServiceSuccessDialogFragment alert = new ApplyServiceSuccessDialogFragment();
					alert.setServiceType(PayService.PayServiceType.APT.name());
					MyHandlerManager.showDialog(myHandler, alert);
				} else {
					ToastUtil.showShort(
							getActivity(),
							R.string.subscribe_success_back_2_check_please);
				}
			}

			@Override
			public void failure(boolean isTimeout, int errorCode,
					String errorMsgToUser, JSONObject jsonObject) {
				super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
				// The server's message is shown when present. A blank one falls back to the
				// submit_fail string.
				String s = StringUtil.isBlank(errorMsgToUser) ? ResUtil.getStringRes(R.string.submit_fail) : errorMsgToUser;
				ToastUtil.showShort(myHandler.activity, s);
			}

		});
	}

	private void postAddFollower() {
		final Doctor doctor = DoctorRepository.getDoctorForId(mDoctorId);
		// The follow is posted only when the doctor is not stored locally or is not marked as
		// followed.
		if (doctor == null || !doctor.isFollowing()) {
			KKHVolleyClient client = KKHVolleyClient.newConnection(String.format(
					"doctors/%s/followers/add/", mDoctorId));
			client.addParameter("patient_pk", Patient.getPK());
			client.doPost(new KKHIOAgent() {

				@Override
				public void success(final JSONObject json) {
					// GetFollowingsEvent is posted only after the follow succeeds.
					eventBus.post(new GetFollowingsEvent());
				}
			});
		}
	}
	
	/**
	 * Opens the conversation with the doctor when an ApplyServiceSuccessEvent is delivered, the
	 * same way AppointSuccessFragment's Done button does.
	 */
	public void onEvent(ApplyServiceSuccessEvent event) {
		final PauseData pd = new PauseData();
		final Bundle bundle = ConversationListFragment.setConversationBundle(Message
				.combinationDoctorType(mDoctorId));
		pd.setBundle(bundle);
		pd.setClassName(ConversationDetailActivity.class);
		MyHandlerManager.gotoActivity(myHandler, pd);
	}

	/**
	 * This is a non-static inner class so each row can read the fragment's mCurrentPosition.
	 */
	public class ListItem extends GenericListItem<AppointTime> {
		static final int LAYOUT = R.layout.appoint_time_item;

		public ListItem(final AppointTime data) {
			super(data, LAYOUT, true);
		}

		@Override
		public boolean isInteractive() {
			return true;
		}

		@Override
		public void prepareView(final View view) {
			super.prepareView(view);
			final TextView text = (TextView) view.findViewById(R.id.text);
			final TextView fullImage = (TextView) view.findViewById(R.id.full);
			final ImageView tickImage = (ImageView) view
					.findViewById(R.id.tick);
			final TextView hospitalView = (TextView) view.findViewById(R.id.hospital_tv);
			
			// Example: month 3, day 15 gives "3月15日 " followed by the weekday, time slot and the
			// category in parentheses.
			text.setText(getData().getMonth() + "月" + getData().getDay() + "日 " + getData().getWeekdayDesc()
					+ " " + getData().getTimesLotDesc() + " (" + getData().getCategoryDesc() + ")");
			
			hospitalView.setText(getData().getHospitalName());
			
			// The "full" label appears only when no slots are left, that is, when availNum is 0.
			if (0 == getData().getAvailNum()) {
				fullImage.setVisibility(View.VISIBLE);
			} else {
				fullImage.setVisibility(View.GONE);
			}

			// configure tick icon visibility
			if (mCurrentPosition == getData().getPosition()) {
				tickImage.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE keeps the tick's space, so rows line up whether they are ticked or
				// not.
				tickImage.setVisibility(View.INVISIBLE);
			}
		}

	}
}
