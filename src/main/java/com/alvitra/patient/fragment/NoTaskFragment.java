package com.alvitra.patient.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.model.Task;
import com.alvitra.patient.utility.DateTimeUtil;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.ThemeUtil;
import com.alvitra.patient.widget.GenericListItem;

import java.sql.Date;
import java.util.Calendar;

public class NoTaskFragment extends com.alvitra.patient.app.BaseFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_no_task, null);
		ThemeUtil.applyTheme(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	public static class TodoItem extends GenericListItem<Task> {
		static final int LAYOUT = R.layout.frag_todo_item;
		/**
		 * Each item keeps its own Calendar, which prepareView sets from the task timestamp and
		 * then reads month, day, weekday and time from.
		 */
		Calendar ca = Calendar.getInstance();

		public TodoItem(Task tag) {
			super(tag, LAYOUT, true);
		}

		@Override
		public boolean isInteractive() {
			return true;
		}

		@Override
		public void prepareView(View view) {
			super.prepareView(view);
			TextView dateTextView = (TextView) view.findViewById(R.id.date);
			TextView timeTextView = (TextView) view.findViewById(R.id.time);
			TextView statusTextView = (TextView) view
					.findViewById(R.id.status_desc);
			TextView infoTextView = (TextView) view.findViewById(R.id.info);
			TextView verify = (TextView) view.findViewById(R.id.verify);
			View ufhLogoIcon = view.findViewById(R.id.ufh_logo_icon);
			// The time line starts hidden; only the PHN and APT branches show it again.
			timeTextView.setVisibility(View.GONE);
			int m = 0;
			int d = 0;
			if (0 != getData().getTs()) {
				// The timestamp is multiplied by 1000 because java.util.Date takes milliseconds,
				// so getTs() is treated as seconds.
				java.util.Date date = new java.util.Date(getData().getTs() * 1000L);
				ca.setTime(date);
				// Calendar.MONTH is zero-based, so January reads as 0 and is shown as 1.
				m = ca.get(Calendar.MONTH) + 1;
				d = ca.get(Calendar.DATE);
			} else {
				// A timestamp of 0 means no exact time, so the task's own month and day fields are
				// used instead.
				m = getData().getMonth();
				d = getData().getDay();
			}
			dateTextView.setVisibility(View.VISIBLE);
			dateTextView.setText(String.format("%d月%d日", m, d));
			statusTextView.setText(getData().getStatusDesc());

			if (MyTaskFragment.TODO_TYPE_PHN.equals(getData().getTodoType())) {
				timeTextView.setVisibility(View.VISIBLE);
				// The verify badge appears only for status "NEW".
				if ("NEW".equals(getData().getStatus())) {
					verify.setVisibility(View.VISIBLE);
				} else {
					verify.setVisibility(View.GONE);
				}
				// Only an "APV" phone task shows a weekday and time; both sub-branches take the
				// weekday from the Calendar set above, and the time comes from convertTs2Hour(ts)
				// for UFH tasks or from the Calendar's hour and minute otherwise.
				if ("APV".equals(getData().getStatus())) {
					if (getData().isUfhAppointment()) {
						timeTextView.setText(String.format("星期%s %s",
								DateTimeUtil.dayOfWeek(ca
										.get(Calendar.DAY_OF_WEEK)),
										DateTimeUtil.convertTs2Hour(getData().getTs())));
					} else {

						timeTextView.setText(String.format("星期%s %s", DateTimeUtil
								.dayOfWeek(ca.get(Calendar.DAY_OF_WEEK)),
								DateTimeUtil.dayOfTime(
										ca.get(Calendar.HOUR_OF_DAY),
										ca.get(Calendar.MINUTE))));
					}
				} else {
					// Any other phone status hides the date and shows the "time undecided"
					// placeholder text.
					dateTextView.setVisibility(View.GONE);
					timeTextView.setText("-时间未定-");
				}
				infoTextView.setText(String.format("%s %s", getData()
						.getDoctorName(), getData().getDepartmentName()));
			} else if (MyTaskFragment.TODO_TYPE_ORD.equals(getData().getTodoType())) {
				String name = "";
				int quantity = 0;
				// Only the first order line is shown; with no lines, name stays empty.
				if (!getData().getOrderLines().getList().isEmpty()) {
					name = getData().getOrderLines().getList().get(0)
							.getItemName();
					quantity = getData().getOrderLines().getList().get(0)
							.getQuantity();
				}

				// With a blank name the info text is not set, so it keeps whatever the layout
				// already holds. Otherwise an item named "A" with quantity 3 shows "Ax3".
				if (StringUtil.isNotBlank(name)) {
					infoTextView.setText(name + "x" + quantity);
				}
			} else if (MyTaskFragment.TODO_TYPE_APT.equals(getData().getTodoType())) {

				timeTextView.setVisibility(View.VISIBLE);
				// UFH appointments format the hour from getWorkTs(), while other appointments use
				// the time-slot description.
				if (getData().isUfhAppointment()) {
					timeTextView.setText(getData().getWeekdayDesc() + " "
							+ DateTimeUtil.convertTs2Hour(getData().getWorkTs()));
				} else {
					timeTextView.setText(getData().getWeekdayDesc() + " "
							+ getData().getTimesLotDesc());
				}
				infoTextView.setText(String.format("%s %s",
						getData().getDoctorName(), getData()
						.getDepartmentName()));
				// The UFH logo is shown or hidden on every bind, so it follows only this task's
				// flag.
				if (getData().isUfhAppointment()) {
					ufhLogoIcon.setVisibility(View.VISIBLE);
				} else {
					ufhLogoIcon.setVisibility(View.GONE);
				}
			} else if (MyTaskFragment.TODO_TYPE_OTHER.equals(getData().getTodoType())) {
				timeTextView.setVisibility(View.GONE);
				infoTextView.setText(String.format("%s %s %s", getData()
						.getDoctorName(), getData().getDepartmentName(),
						getData().getServiceName()));
			}
		}
	}

	/**
	 * Row for a completed task: a month-day-year date plus doctor and department text, or the
	 * first order line for ORD tasks.
	 */
	public static class CompletedItem extends GenericListItem<Task> {
		static final int LAYOUT = R.layout.frag_completed_item;
		Calendar ca = Calendar.getInstance();

		public CompletedItem(Task tag) {
			super(tag, LAYOUT, true);
		}

		@Override
		public boolean isInteractive() {
			return true;
		}

		@Override
		public void prepareView(View view) {
			super.prepareView(view);
			TextView dateTextView = (TextView) view.findViewById(R.id.date);
			TextView contentTextView = (TextView) view
					.findViewById(R.id.content);
			String date = "";
			if (0L != getData().getTs()) {
				// java.sql.Date is a subclass of java.util.Date, so Calendar.setTime accepts it;
				// the timestamp is again treated as seconds.
				Date d = new Date(getData().getTs() * 1000L);
				ca.setTime(d);
				// Evaluation runs left to right, so MONTH + 1 is added as numbers before the
				// string concatenation starts: MONTH 0 with DATE 5 gives "1-5-" followed by the
				// year.
				date = ca.get(Calendar.MONTH) + 1 + "-" + ca.get(Calendar.DATE)
						+ "-" + ca.get(Calendar.YEAR);
			} else {
				// With no timestamp the date is built directly from the stored month, day and
				// year, in the same month-day-year order.
				date = getData().getMonth() + "-" + getData().getDay() + "-"
						+ getData().getYear();
			}
			dateTextView.setText(date);
			if (MyTaskFragment.TODO_TYPE_PHN.equals(getData().getTodoType())) {
				contentTextView.setText(getData().getDoctorName() + " "
						+ getData().getDepartmentName());
			} else if (MyTaskFragment.TODO_TYPE_ORD.equals(getData().getTodoType())) {
				String content = "";
				if (!getData().getOrderLines().getList().isEmpty()) {
					content = getData().getOrderLines().getList().get(0)
							.getItemName()
							+ "x"
							+ getData().getOrderLines().getList().get(0)
							.getQuantity();
				}
				// For an ORD task with no order lines the content text is set to an empty string.
				contentTextView.setText(content);
			} else if (MyTaskFragment.TODO_TYPE_APT.equals(getData().getTodoType())) {
				contentTextView.setText(getData().getDoctorName() + " "
						+ getData().getDepartmentName());
			} else if (MyTaskFragment.TODO_TYPE_OTHER.equals(getData().getTodoType())) {
				contentTextView.setText(getData().getDoctorName() + " "
						+ getData().getDepartmentName());
			}

		}
	}

	/**
	 * Labelled separator row; it is built as interactive and reports isInteractive() as true, like
	 * the task rows.
	 */
	public static class DiviterItem extends GenericListItem<String> {
		static final int LAYOUT = R.layout.frag_diviter_item;

		public DiviterItem(String tag) {
			super(tag, LAYOUT, true);
		}

		@Override
		public boolean isInteractive() {
			return true;
		}

		@Override
		public void prepareView(View view) {
			super.prepareView(view);
			TextView diviterTextView = (TextView) view
					.findViewById(R.id.diviter);
			diviterTextView.setText(getData());
		}
	}
}
