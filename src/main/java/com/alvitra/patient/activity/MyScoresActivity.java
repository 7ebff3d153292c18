/*
 * Shows the patient's score total and a list of packages that trade points for apples, and lets
 * the user exchange one package. Data comes from a JSON string in the launching intent under
 * "SCORES_JSON_STRING", or from a GET request when that string is blank or does not parse; both
 * paths end in bindData, which refills the shared item collection and attaches the adapter. A
 * row's exchange button posts a request; on success the shown total is replaced, the gift count is
 * raised and an UpdateTotalScoreEvent is posted on the event bus.
 */
package com.alvitra.patient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.dialog.KKHAlertDialogFragment;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.domain.event.UpdateTotalScoreEvent;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.manager.ActionBarFactory;
import com.alvitra.patient.model.Gift;
import com.alvitra.patient.utility.CommonUtils;
import com.alvitra.patient.utility.MyHandlerManager;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.ToastUtil;
import com.alvitra.patient.widget.ComplexListItemCollection;
import com.alvitra.patient.widget.GenericListAdapter;
import com.alvitra.patient.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyScoresActivity extends BaseActivity implements View.OnClickListener {
	String jsonString;
	private TextView mTotalScoresShow;
	private TextView mHowToEarnPoints;
	private ListView mListView;

	/**
	 * The adapter is built over this collection, so clearing or adding items in bindData changes
	 * what the list shows.
	 */
	ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<>();
	GenericListAdapter mAdapter = new GenericListAdapter(mItems);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_scores);
		initActionbar();
		initViews();
		// Must run after initViews, because bindData writes into mTotalScoresShow and mListView.
		initData();
	}

	private void initActionbar() {
		ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
		((TextView) findViewById(R.id.title)).setText("我的积分");
		findViewById(R.id.left).setOnClickListener(this);
		TextView mRightView=(TextView) findViewById(R.id.right);
		mRightView.setVisibility(View.VISIBLE);
		mRightView.setText("详情");
		mRightView.setOnClickListener(this);
	}

	private void initViews() {
		mTotalScoresShow = (TextView) findViewById(R.id.total_scores_show);
		mHowToEarnPoints = (TextView) findViewById(R.id.how_to_earn_points);
		mListView=(ListView) findViewById(R.id.list);
		mHowToEarnPoints.setOnClickListener(this);
	}

	private void initData() {
		jsonString = getIntent().getStringExtra("SCORES_JSON_STRING");
		// A blank extra and a JSONException both fall back to the network request, so a bad intent
		// payload still ends with fresh data.
		if (StringUtil.isBlank(jsonString)) {
			getScores();
		} else {
			try {
				JSONObject json = new JSONObject(jsonString);
				bindData(json);
			} catch (JSONException e) {
				getScores();
			}
		}
	}

	private void getScores() {
		KKHVolleyClient
				.newConnection(
						String.format("patients/%d/score/",
								Patient.getPK())).doGet(new KKHIOAgent() {
					@Override
					public void success(JSONObject json) {
						bindData(json);
					}
				});

	}

	/**
	 * optString yields an empty string when "total_score" is absent. The clear before the loop
	 * keeps a second bind from duplicating rows. The adapter is attached only when the packages
	 * array exists.
	 */
	private void bindData(JSONObject json) {
		mTotalScoresShow.setText(json.optString("total_score"));
		JSONArray array = json.optJSONArray("score_exchange_packages");
		mItems.clear();
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				Item item =new Item(array.optJSONObject(i));
				mItems.addItem(item);
			}
			mListView.setAdapter(mAdapter);
		}
	}

	/**
	 * Row for one exchange package, holding the package's JSON object as its data.
	 */
	public class Item extends GenericListItem<JSONObject> {
		static final int LAYOUT = R.layout.item_scores_exchange_apples;
		public Item(JSONObject jsonObject) {
			super(jsonObject, R.layout.item_scores_exchange_apples, false);
		}
		class ViewHolder{
			TextView applesShow,scoresShow,btnExchange;
			ViewHolder(View v){
				applesShow=(TextView)v.findViewById(R.id.apples_show);
				scoresShow=(TextView)v.findViewById(R.id.scores_show);
				btnExchange=(TextView) v.findViewById(R.id.btn_exchange);
				v.setTag(this);
			}
		}
		@Override
		public boolean isInteractive() {
			return false;
		}
		@Override
		public void prepareView(View view) {
			super.prepareView(view);
			final JSONObject jsonObject=getData();
			// optInt gives 0 for a missing or non-numeric field, so a row shows "0个苹果" rather than
			// failing.
			final int giftAmount=jsonObject.optInt("gift_amount");
			final int score=jsonObject.optInt("score");
			final ViewHolder holder;
			// A recycled row view carries its ViewHolder as its tag, so the findViewById lookups
			// run only once per view.
			if (view.getTag() != null && view.getTag() instanceof ViewHolder) {
				holder = (ViewHolder) view.getTag();
			} else {
				holder = new ViewHolder(view);
			}
			holder.applesShow.setText(String.
					format("%d个苹果",giftAmount));
			holder.scoresShow.setText(String.
					format("%d积分",score));
			// The listener is replaced on every bind, so a recycled view always exchanges the
			// values of the row it now shows; giftAmount and score are captured as finals for
			// this.
			holder.btnExchange.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					HashMap<String,String> params = new HashMap<>();
					params.put("num", String.valueOf(giftAmount));
					// Logs an analytics event whose "num" parameter is the package's apple count.
					MobclickAgent.onEvent(myHandler.getActivity(),"My_Points_Exchange",params);
					postScoresExchangeApples(giftAmount,score);
				}
			});
			
		}
		
	}

	/**
	 * POSTs score and gift_amount for the patient. On success, the server's new "total_score"
	 * replaces the shown total and is sent to other screens through UpdateTotalScoreEvent.
	 */
	private void postScoresExchangeApples(final int giftAmount,final int score) {
		KKHVolleyClient
				.newConnection(String.format(
						"patients/%d/score/exchange/", Patient.getPK()))
				.addParameter("score", score)
				.addParameter("gift_amount",giftAmount)
				.doPost(new KKHIOAgent() {
					@Override
					public void success(JSONObject json) {
						String	totalScore=json.optString("total_score");
						mTotalScoresShow.setText(totalScore);
						ToastUtil.showMidShort(getApplicationContext(), "兑换成功");
						Gift.addGiftAmount(giftAmount);
						eventBus.post(new UpdateTotalScoreEvent(totalScore));
					}

					@Override
					public void failure(boolean isTimeout, int errorCode,
							String errorMsgToUser, JSONObject jsonObject) {
						// The default failure handling runs first; after it, a 400 code gets a
						// dialog and any other failure with a non-blank message gets a toast.
						super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
						if(400==errorCode){
							KKHAlertDialogFragment dialogFragment=new KKHAlertDialogFragment();
							dialogFragment.setMessage("积分不够");
							MyHandlerManager.showDialog(myHandler, dialogFragment);
						}
						else if (StringUtil.isNotBlank(errorMsgToUser)) {
							ToastUtil.showShort(errorMsgToUser);
						}
					}
				});
	}

	@Override
	public void onClick(View v) {
		// Taps arriving too quickly after the previous one are dropped, so a double tap opens one
		// dialog or screen.
		if(!CommonUtils.isFastDoubleClick()){
			switch (v.getId()) {
			case R.id.left:
				finish();
				break;
			case R.id.how_to_earn_points:
				KKHAlertDialogFragment dialogFragment=new KKHAlertDialogFragment();
				dialogFragment.setMessage(ResUtil.getStringRes(R.string.how_to_earn_points_content));
				dialogFragment.setPositiveButtonText(ResUtil.getStringRes(R.string.i_know));
				MyHandlerManager.showDialog(myHandler, dialogFragment);
				break;
			case R.id.right:
				MobclickAgent.onEvent(this, "My_Points_Detail");
				final Intent intent =new Intent(this,ScoreDetailsActivity.class);
				startActivity(intent);
				break;
			default:
				break;
			}
		}
		
	}
}
