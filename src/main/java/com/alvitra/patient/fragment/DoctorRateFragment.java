/*
 * Shows a doctor's review list under a summary header, lets the patient page through older
 * reviews, and drives a button that either follows the doctor or opens the review editor.
 * onActivityCreated loads the first page. Pull-to-refresh reloads from the top, and pull-up loads
 * older reviews by timestamp. Both loads hand the parsed Rate to setData, which rebuilds or
 * extends the shared mItems collection behind mAdapter. The follow request and
 * UpdateRateStatusEvent change mIsFollowing and mIsRated, and each change is followed by
 * setRateBtnView so the button label matches them.
 */
package com.alvitra.patient.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.dialog.LoadingDialogFragment;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.domain.event.GetFollowingsEvent;
import com.alvitra.patient.domain.event.UpdateRateStatusEvent;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.model.Rate;
import com.alvitra.patient.ui.PullToRefreshListView;
import com.alvitra.patient.ui.XListViewFooter;
import com.alvitra.patient.ui.XListViewHeader;
import com.alvitra.patient.utility.DisplayUtil;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.ThemeUtil;
import com.alvitra.patient.utility.ToastUtil;
import com.alvitra.patient.widget.ComplexListItemCollection;
import com.alvitra.patient.widget.GenericListAdapter;
import com.alvitra.patient.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class DoctorRateFragment extends BaseListFragment implements View.OnClickListener
{
	/**
	 * Read from the fragment arguments in onCreate; the doctor id is 0 and both flags are false
	 * when an argument is absent. The two flags are later changed by postAddFollower and onEvent.
	 */
	long mDoctorId;
	boolean mIsFollowing;
	boolean mIsRated;

	/**
	 * Holds an optional HeaderItem first, followed by RateItems in the order the server returned
	 * them; onLoadMore casts the last entry's data to Rate to read its timestamp.
	 */
	ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
	GenericListAdapter mAdapter = new GenericListAdapter(mItems);

	PullToRefreshListView mPullToRefreshListView;
	XListViewHeader headerView;
	XListViewFooter footView;
	/**
	 * setData uses this to decide whether to attach the adapter or only notify it.
	 * onActivityCreated resets it to true, so a recreated view gets the adapter attached again.
	 */
	boolean isFirstTimeLoading = true;
	/**
	 * Page size for every request, and also the threshold below which a returned page turns
	 * pull-up loading off.
	 */
	static final int limit = 20;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mDoctorId = getArguments().getLong("DOCTOR_ID", 0);
		mIsFollowing = getArguments().getBoolean("IS_FOLLOWING", false);
		mIsRated = getArguments().getBoolean("IS_RATED", false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.frag_doctor_rate, null);

		mPullToRefreshListView = (PullToRefreshListView) view
				.findViewById(android.R.id.list);
		
		headerView = new XListViewHeader(this.getActivity());
		footView = new XListViewFooter(this.getActivity());
		mPullToRefreshListView.setHeaderView(headerView);
		mPullToRefreshListView.setFooterView(footView);
		
		mRateBtn = (Button) view.findViewById(R.id.rate_btn);
		mRateBtn.setOnClickListener(this);

		ThemeUtil.applyTheme(view);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		initActionBar();
		isFirstTimeLoading = true;

		mPullToRefreshListView.setPullRefreshEnable(true);
		mPullToRefreshListView.setPullLoadEnable(true);
		setRateBtnView();
		mPullToRefreshListView
				.setXListViewListener(new PullToRefreshListView.IXListViewListener()
				{
					@Override
					public void onRefresh()
					{
						// Refresh requests at least one full page, or as many as mItems currently
						// holds, so pages already loaded stay listed. For example, with 45 entries
						// shown it sends page_size 45.
						int count = limit;
						if (mItems.count() > limit) {
							count = mItems.count();
						}
						getRate(count, null);
					}

					@Override
					public void onLoadMore()
					{
						// The timestamp of the last listed review is the cursor for the older-page
						// request.
						Rate rate = (Rate) mItems.getItem(mItems.count() - 1)
								.getData();
						getRate(rate.getTs());
					}
				});
		// Only the initial load shows the loading dialog; refreshes pass null and rely on the pull
		// header instead.
		getRate(limit, LoadingDialogFragment.class);
	}

	private void initActionBar()
	{
		ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
		mLeftView.setVisibility(View.VISIBLE);
		mLeftView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				getActivity().finish();
			}
		});
		getActivity().setTitle(R.string.doctor_rate_title);
	}

	/**
	 * Not following shows the follow label; following and rated shows the update label; following
	 * but not rated shows the add label.
	 */
	private void setRateBtnView()
	{
		if (mIsFollowing)
		{
			if (mIsRated)
			{
				mRateBtn.setText(R.string.doctor_rate_update);
			} else
			{
				mRateBtn.setText(R.string.doctor_rate_add);
			}
		} else
		{
			mRateBtn.setText(R.string.doctor_follow);
		}
	}

	/**
	 * Loads the newest reviews with aggregate figures (need_agg true) and replaces the list. Both
	 * callbacks stop the pull header, so it does not keep spinning after a failed request.
	 */
	private void getRate(final int count,
			Class<LoadingDialogFragment> loadingDialogFragmentClass)
	{
		KKHVolleyClient
				.newConnection(
						String.format("doctors/%d/reviews/v2/", mDoctorId))
				.addParameter("for_user_type", "PAT")
				.addParameter("for_user_id", Patient.getPK())
				.addParameter("need_agg", true)
				.addParameter("page_size", count)
				.doGet(new KKHIOAgent(getFragmentManager(),
						loadingDialogFragmentClass)
				{
					@Override
					public void success(JSONObject json)
					{
						mPullToRefreshListView.stopRefresh();
						Rate rate = new Rate(json);
						setData(rate, false);
					}

					@Override
					public void failure(boolean isTimeOut, int error,
							String errorMsg, JSONObject json)
					{
						super.failure(isTimeOut, error, errorMsg, json);
						mPullToRefreshListView.stopRefresh();
					}
				});
	}

	/**
	 * Loads one page of reviews older than before_ts without aggregates and appends them. On
	 * failure it only stops the footer and leaves the list unchanged.
	 */
	private void getRate(long before_ts)
	{
		KKHVolleyClient
				.newConnection(
						String.format("doctors/%d/reviews/v2/", mDoctorId))
				.addParameter("for_user_type", "PAT")
				.addParameter("for_user_id", Patient.getPK())
				.addParameter("need_agg", false)
				.addParameter("page_size", limit)
				.addParameter("before_ts", before_ts)
				.doGet(new KKHIOAgent()
				{
					@Override
					public void success(JSONObject json)
					{
						mPullToRefreshListView.stopLoadMore();
						Rate rate = new Rate(json);
						setData(rate, true);

					}

					@Override
					public void failure(boolean isTimeOut, int error,
							String errorMsg, JSONObject json)
					{
						super.failure(isTimeOut, error, errorMsg, json);
						mPullToRefreshListView.stopLoadMore();
					}
				});
	}

	/**
	 * When isLoad is false the call is a reload: the list is cleared, and the summary HeaderItem
	 * goes first if any reviews came back. A page shorter than limit turns off further loading;
	 * for example, 12 reviews with limit 20 means there is no older page.
	 */
	private void setData(Rate rate, boolean isLoad)
	{
		int size = rate.getRateList().size();
		if (size < limit)
		{
			mPullToRefreshListView.setPullLoadEnable(false);
		}
		if (!isLoad)
		{
			mItems.clear();
			if (size != 0)
			{
				mItems.addItem(new HeaderItem(rate));
			}
		}
		for (int i = 0; i < size; i++)
		{
			mItems.addItem(new RateItem(rate.getRateList().get(i)));
		}
		// The first result attaches the adapter to the list view; later results only notify it
		// that the collection changed.
		if (!isFirstTimeLoading)
		{
			mAdapter.notifyDataSetChanged();
		} else
		{
			mPullToRefreshListView.setAdapter(mAdapter);
			isFirstTimeLoading = false;
		}
	}

	/**
	 * Label is set by setRateBtnView; a click follows the doctor when not following, and otherwise
	 * opens the review editor.
	 */
	Button mRateBtn;

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.rate_btn:
		{
			// Replaces R.id.main with DoctorRateEditFragment on the back stack, so Back returns to
			// this list.
			if (mIsFollowing)
			{
				MobclickAgent.onEvent(getActivity(), "Doctor_Rate_List_Rate_Button");
		        Fragment fragment = new DoctorRateEditFragment();
		        Bundle args = new Bundle();
		        args.putLong("DOCTOR_ID", mDoctorId);
		        fragment.setArguments(args);
				getFragmentManager().beginTransaction()
	                .replace(R.id.main, fragment)
	                .addToBackStack(null)
	                .commit();			
			} else
			{
				MobclickAgent.onEvent(getActivity(), "Doctor_Rate_List_Follow_Button");
				// The follow request is sent only when the current patient has a non-blank name;
				// otherwise the click only logs the analytics event.
				Patient patient = Patient.currentPatient();
				if (!StringUtil.isBlank(patient.getName()))
				{
					postAddFollower();
				}
			}
			break;
		}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A successful result with request code 100 also sends the follow request.
		if (resultCode == Activity.RESULT_OK)
		{
			switch (requestCode)
			{
			case 100:
			{
				//call addfollow
				postAddFollower();
				break;
			}
			}
		}
	}

	/**
	 * Posts this patient as a follower while a centered loading indicator shows. On success it
	 * sets mIsFollowing, switches the button to a rate label and posts GetFollowingsEvent. On
	 * failure the base handler runs before the extra toast.
	 */
	private void postAddFollower()
	{
		KKHVolleyClient
				.newConnection(
						String.format("doctors/%s/followers/add/", mDoctorId))
				.addParameter("patient_pk", Patient.getPK())
				.doPost(new KKHIOAgent(this.getActivity(),
						KKHIOAgent.CENTER_LOADING)
				{
					@Override
					public void success(JSONObject json)
					{
						ToastUtil.showMidShortView(getActivity(),
								R.drawable.ovl_tick_success,
								R.string.doctor_follow_success);
						mIsFollowing = true;
						setRateBtnView();
						// update following list
						eventBus.post(new GetFollowingsEvent());
					}

					@Override
					public void failure(boolean isTimeOut, int error,
							String errorMsg, JSONObject json)
					{
						super.failure(isTimeOut, error, errorMsg, json);
						ToastUtil.showShort(getActivity(),
								R.string.doctor_follow_failed);
					}
				});
	}
	
	/**
	 * Event-bus callback that marks the doctor as rated, so the button switches to the update
	 * label.
	 */
	public void onEvent(UpdateRateStatusEvent event) {
		mIsRated = true;
		setRateBtnView();
	}

	/**
	 * Non-clickable row for one review; tapping its outer layout expands a review that is shown
	 * collapsed.
	 */
	class RateItem extends GenericListItem<Rate>
	{

		static final int LAYOUT = R.layout.list_item_doctor_rate;

		public RateItem(Rate data)
		{
			super(data, R.layout.list_item_doctor_rate, false);
		}

		@Override
		public boolean isInteractive()
		{
			return false;
		}

		@Override
		public void prepareView(View view)
		{
			super.prepareView(view);

			final TextView nameTextView = (TextView) view
					.findViewById(R.id.name_show);
			RatingBar ratingBar = (RatingBar) view
					.findViewById(R.id.rating_bar);
			final TextView ratingContentTextView = (TextView) view
					.findViewById(R.id.rating_content_show);
			final ImageView expandImageView = (ImageView) view
					.findViewById(R.id.expand_img);

			nameTextView.setText(getData().getName());
			// The stored rating is halved for the bar; for example, 8 shows 4 stars.
			ratingBar.setRating((getData().getRating()) / 2);

			// A review estimated at more than 3 lines is cut to 3 lines with an end ellipsis and
			// shows the expand icon. The expandable flag is recomputed from the text on every
			// bind.
			int lines = DisplayUtil.getLines(19, getData().getReview(), 30);
			if (lines > 3)
			{
				getData().setExpandable(true);
				expandImageView.setVisibility(View.VISIBLE);
			} else
			{
				getData().setExpandable(false);
				expandImageView.setVisibility(View.GONE);
			}
			if (StringUtil.isNotBlank(getData().getReview()))
			{
				ratingContentTextView.setVisibility(View.VISIBLE);
				if (!getData().isExpandable())
				{
					ratingContentTextView.setMaxLines(Integer.MAX_VALUE);
				} else
				{
					ratingContentTextView
							.setMaxLines(3);
					ratingContentTextView.setEllipsize(TextUtils.TruncateAt.END);
				}
				ratingContentTextView.setText(getData().getReview());
			} else
			{
				ratingContentTextView.setVisibility(View.GONE);
			}

			// Expands the review in place: hides the icon, lifts the line limit and clears the
			// flag.
			view.findViewById(R.id.out_layout).setOnClickListener(
					new View.OnClickListener()
					{

						@Override
						public void onClick(View v)
						{
							expandImageView.setVisibility(View.GONE);
							ratingContentTextView.setMaxLines(Integer.MAX_VALUE);
							getData().setExpandable(false);
						}
					});
		}
	}

	/**
	 * Summary row built from the same Rate as the first page. It shows the halved average on the
	 * bar, the raw average as text, and the total count and three sub-averages formatted into
	 * string resources.
	 */
	class HeaderItem extends GenericListItem<Rate>
	{
		static final int LAYOUT = R.layout.doctor_rate_header;

		public HeaderItem(Rate data)
		{
			super(data, LAYOUT, false);
		}

		@Override
		public boolean isInteractive()
		{
			return false;
		}

		@Override
		public void prepareView(View view)
		{
			super.prepareView(view);
			RatingBar ratingBar = (RatingBar) view
					.findViewById(R.id.rating_bar);
			TextView ratingAvgTextView = (TextView) view
					.findViewById(R.id.rating_avg_show);
			TextView ratingAmountTextView = (TextView) view
					.findViewById(R.id.rating_amount_show);
			TextView ratingDetailTextView = (TextView) view
					.findViewById(R.id.rating_detail_show);

			ratingBar.setRating((getData().getAvgRating()) / 2);
			ratingAvgTextView
					.setText(String.valueOf(getData().getAvgRating()));
			ratingAmountTextView.setText(String.format(
					ResUtil.getStringRes(R.string.rating_amount), getData()
							.getTotalCount()));
			ratingDetailTextView.setText(String.format(
					ResUtil.getStringRes(R.string.rating_detail), getData()
							.getSpeedAvgRating(), getData()
							.getAttitudeAvgRating(), getData()
							.getValueAvgRating()));
		}
	}
}
