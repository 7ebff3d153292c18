/*
 * Renders the patient's "me" page and runs an in-page balance top-up. onCreateView binds the views
 * and routes every tappable row to onClick. onActivityCreated builds the horizontal adapter of
 * recharge rules and loads the patient's details. Each onResume refreshes three areas: account
 * info, coupon count and recharge rules. The rules step picks a default amount into
 * mRechargeMoney. Tapping the recharge text opens a payment-method popup, and picking a channel
 * chains postRechargeCreate into postPayOrder and then into the Ping++ payment component; the
 * result comes back through onActivityResult.
 */
package com.alvitra.patient.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.activity.BuyGiftsActivity;
import com.alvitra.patient.activity.MyAccountActivity;
import com.alvitra.patient.activity.MyCardsActivity;
import com.alvitra.patient.activity.MyDoctorsActivity;
import com.alvitra.patient.activity.MySettingsActivity;
import com.alvitra.patient.activity.MyStepActivity;
import com.alvitra.patient.activity.PatientProfileActivity;
import com.alvitra.patient.activity.mall.order.UserCouponActivity;
import com.alvitra.patient.activity.mall.order.UserOrderTotalActivity;
import com.alvitra.patient.activity.recharge.RechargeMemberActivity;
import com.alvitra.patient.activity.recharge.RechargeMemberMineActivity;
import com.alvitra.patient.activity.recharge.RechargeRecordListActivity;
import com.alvitra.patient.activity.recharge.adapter.RecyclerHorizontalAdapter;
import com.alvitra.patient.activity.recharge.model.RechargeRecordBean;
import com.alvitra.patient.activity.recharge.model.RechargeRuleBean;
import com.alvitra.patient.activity.recharge.model.RechargeUserInfoBean;
import com.alvitra.patient.app.BaseFragment;
import com.alvitra.patient.config.Constant;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.domain.event.UpdateGiftAmountEvent;
import com.alvitra.patient.domain.event.UpdateSettingEvent;
import com.alvitra.patient.http.HttpUrlType;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.model.mall.CouponBean;
import com.alvitra.patient.ui.RoundedImageView;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.SystemServiceUtil;
import com.alvitra.patient.utility.ThemeUtil;
import com.alvitra.patient.utility.json.FastJsonUtils;
import com.pingplusplus.android.Pingpp;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyProfileFragment extends BaseFragment implements OnClickListener {

	static final int BUY_GIFTS = 101;

	View mTipLayout;
	TextView mTipShow;
	View mDividerView;
	RoundedImageView patientPicView;
	TextView nameView;
	ImageView nameViewImg;
	TextView sexView;
	TextView ageView;
	TextView applesView;
	TextView myApplesNumShow;

	RecyclerView mRecyclerView1;
	private RecyclerHorizontalAdapter mRecyclerAdapter;

	private PopupWindow popPay;

	TextView mTxtYue;
	TextView mTxtCoupon;
	TextView mTxtApple;
	TextView mTxtRecharge;


	/**
	 * Channel codes used by showPaymentMethod, selectAlipay/selectWechat and getPayMethodSelect;
	 * the switches there handle only these two values.
	 */
	private static final int TYPE_WECHAT = 0;
	private static final int TYPE_ALIPAY = 1;
	/**
	 * Static, so the last chosen channel outlives this fragment instance and preselects the popup
	 * the next time it opens.
	 */
	private static int payMethodSelect = TYPE_WECHAT;



	private ImageView imgWechatSelect;
	private ImageView imgAlipaySelect;
	private ImageView imgAppleSelect;


	TextView mTitleView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.frag_my_profile, null);
		patientPicView = (RoundedImageView) view
				.findViewById(R.id.patient_pic);

		nameView = (TextView) view.findViewById(R.id.name);
		nameViewImg = (ImageView) view.findViewById(R.id.name_img);

		sexView = (TextView) view.findViewById(R.id.sex);

		ageView = (TextView) view.findViewById(R.id.age);
		applesView = (TextView) view.findViewById(R.id.my_apples_num_show);

		mTipLayout = view.findViewById(R.id.tip_layout);
		mTipShow = (TextView) view.findViewById(R.id.tip_show);
		mDividerView = view.findViewById(R.id.divider);

		mTitleView = (TextView) view.findViewById(R.id.title);

		myApplesNumShow = (TextView) view
				.findViewById(R.id.my_apples_num_show_second);
		mTxtYue = (TextView) view.findViewById(R.id.prifile_mine_yue_txt);
		mTxtCoupon = (TextView) view.findViewById(R.id.prifile_mine_coupon_txt);
		mTxtApple = (TextView) view.findViewById(R.id.prifile_mine_apple_txt);
		mTxtRecharge = (TextView) view.findViewById(R.id.prifile_mine_chongzhi_txt);

		mRecyclerView1 = (RecyclerView) view.findViewById(R.id.recommend_linear1_recyclerview);

		view.findViewById(R.id.profile_rl).setOnClickListener(this);

		view.findViewById(R.id.my_account_layout).setOnClickListener(this);
		view.findViewById(R.id.my_account_apple).setOnClickListener(this);
		view.findViewById(R.id.buy_apples_now).setOnClickListener(this);
		view.findViewById(R.id.my_coupon_layout).setOnClickListener(this);

		view.findViewById(R.id.my_card_layout).setOnClickListener(this);
		view.findViewById(R.id.my_doctors_rl).setOnClickListener(this);

		view.findViewById(R.id.my_service_history_ll).setOnClickListener(this);

		view.findViewById(R.id.my_service_history0).setOnClickListener(this);
		view.findViewById(R.id.my_service_history1).setOnClickListener(this);
		view.findViewById(R.id.my_service_history2).setOnClickListener(this);
		view.findViewById(R.id.my_service_history3).setOnClickListener(this);
		view.findViewById(R.id.my_step_rl).setOnClickListener(this);

		view.findViewById(R.id.my_settings_rl).setOnClickListener(this);

		view.findViewById(R.id.prifile_mine_chongzhi_txt).setOnClickListener(this);
		view.findViewById(R.id.recharge_member_img).setOnClickListener(this);
		view.findViewById(R.id.prifile_mine_yue_linear).setOnClickListener(this);
		view.findViewById(R.id.prifile_mine_coupon_linear).setOnClickListener(this);
		view.findViewById(R.id.prifile_mine_apple_linear).setOnClickListener(this);

		ThemeUtil.applyTheme(view);
		
		return view;
	}

	/**
	 * Index of the highlighted recharge rule, -1 meaning none. A tap on an item sets it, and
	 * refreshArticleData may overwrite it with the first item whose is_hot is 1.
	 */
	private int selectCurrentPosition = -1;


	/**
	 * Must run before onResume, because postRechargeRules hands its result to mRecyclerAdapter.
	 * onActivityCreated calls it, which guarantees the adapter exists when that callback arrives.
	 * The adapter starts with an empty list and the current selection index.
	 */
	private void initRecyclerView1() {
		mRecyclerAdapter = new RecyclerHorizontalAdapter(getActivity(), new ArrayList<RechargeRuleBean>(), selectCurrentPosition);
		mRecyclerView1.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL));

		mRecyclerView1.setAdapter(mRecyclerAdapter);

		mRecyclerAdapter.setOnItemClickLitener(new RecyclerHorizontalAdapter.OnItemClickLitener() {
			@Override
			public void onItemClick(View view, int position, RechargeRuleBean ruleBean) {
				// Stores the tapped index, highlights it in the adapter, then copies that rule's
				// amount into mRechargeMoney. A tap is the only way, apart from the hot default,
				// to change what a later recharge charges.
				selectCurrentPosition = position;
				mRecyclerAdapter.refreshItem(selectCurrentPosition);

				refreshSelectDaozhang(ruleBean);
			}

			@Override
			public void onItemLongClick(View view, int position) {
			}
		});
	}


	/**
	 * Inflates a bottom popup with WeChat and Alipay rows. The method first binds imgAlipaySelect
	 * and imgWechatSelect, which selectAlipay and selectWechat write to, so those fields point at
	 * the newest popup's views. Choosing a row dismisses the popup, records the channel and starts
	 * the order chain with the current mRechargeMoney.
	 */
	private void showPaymentMethod( int PAY_METHOD_SELECT){
		View popView = SystemServiceUtil.getLayoutInflater().inflate(
				R.layout.pop_payment_method, null);
		ImageView imgBack = (ImageView) popView.findViewById(R.id.pop_payment_left_back);
		LinearLayout linearPayAlipay = (LinearLayout) popView.findViewById(R.id.zhifu_alipay_linear);
		LinearLayout linearPayWechat = (LinearLayout) popView.findViewById(R.id.zhifu_wechat_linear);
		TextView view = (TextView) popView.findViewById(R.id.zhifu_apple_num);
		imgAlipaySelect = (ImageView) popView.findViewById(R.id.zhifu_alipay_img_select);
		imgWechatSelect = (ImageView) popView.findViewById(R.id.zhifu_wechat_img_select);

		// Marks the method passed in, normally the static payMethodSelect. Any value other than
		// the two channel codes leaves both icons as inflated.
		switch (PAY_METHOD_SELECT) {
			case TYPE_WECHAT:
				selectWechat();
				break;
			case TYPE_ALIPAY:
				selectAlipay();
				break;
			default:
				break;
		}

		// The third argument makes the popup focusable. A non-null background drawable is set
		// along with it, which PopupWindow needs before it will dismiss on back or outside touch.
		popPay = new PopupWindow(popView,
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popPay.setBackgroundDrawable(new ColorDrawable());
		popPay.setOutsideTouchable(false);
		popPay.setAnimationStyle(R.style.pop_bottom);

		// mRecyclerView1 serves only as an anchor that supplies the window token. Placement comes
		// from Gravity.BOTTOM with a -30,-30 offset.
		popPay.showAtLocation(mRecyclerView1, Gravity.BOTTOM, -30, -30);
		//设置背景颜色变暗
		WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
		// Dims the host activity's whole window to 70% while the popup is open. The dismiss
		// listener below restores alpha to 1.0, so every close path, including the back arrow and
		// the channel rows, undoes the dimming.
		lp.alpha = 0.7f;
		getActivity().getWindow().setAttributes(lp);

		imgBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popPay.dismiss();
			}
		});

		popPay.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
				lp.alpha = 1.0f;
				getActivity().getWindow().setAttributes(lp);
			}
		});

		linearPayAlipay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dismiss happens before the channel is recorded and the request is sent, so
				// the window alpha is restored before the loading indicator of the create request
				// appears.
				dimissPaymentPop();
				selectAlipay();
				postRechargeCreate(mRechargeMoney, getPayMethodSelect());
			}
		});

		linearPayWechat.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dimissPaymentPop();
				selectWechat();
				postRechargeCreate(mRechargeMoney, getPayMethodSelect());
			}
		});
	}

	/**
	 * Maps the stored channel code to the channel string sent to the server. TYPE_ALIPAY gives
	 * "alipay", and TYPE_WECHAT or any other value gives "wx".
	 */
	private String getPayMethodSelect(){
		String channel = "wx";
		switch (payMethodSelect) {
			case TYPE_ALIPAY:
				channel = "alipay";
				break;
			case TYPE_WECHAT:
				channel = "wx";
				break;
			default:
				break;
		}
		return channel;
	}

	/**
	 * Null check covers calls made before the popup has ever been shown.
	 */
	private void  dimissPaymentPop(){
		if(popPay != null){
			popPay.dismiss();
		}
	}


	/**
	 * Swaps the highlighted and plain icons between the two rows and stores the choice statically.
	 * It needs showPaymentMethod to have bound the icon views first.
	 */
	private void selectAlipay() {
		imgAlipaySelect.setImageDrawable(getResources().getDrawable(R.drawable.xuanze_h_icon));
		imgWechatSelect.setImageDrawable(getResources().getDrawable(R.drawable.xuanze_icon));
		payMethodSelect = TYPE_ALIPAY;
	}

	private void selectWechat() {
		imgWechatSelect.setImageDrawable(getResources().getDrawable(R.drawable.xuanze_h_icon));
		imgAlipaySelect.setImageDrawable(getResources().getDrawable(R.drawable.xuanze_icon));
		payMethodSelect = TYPE_WECHAT;
	}




	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);


		mTitleView.setText(R.string.me);

		initRecyclerView1();

		getPatientDetail();
	}


	@Override
	public void onResume() {
		super.onResume();

		postUsercenter();
		postCouponList();
		postRechargeRules();
	}

	/**
	 * Amount sent as recharge_cash. It stays 0 until a rule is tapped or refreshArticleData picks
	 * a default, so a recharge started before then sends 0.
	 */
	private  int mRechargeMoney = 0;

	/**
	 * A null rule leaves the previous amount in place.
	 */
	private void refreshSelectDaozhang(RechargeRuleBean ruleBean){

		if(ruleBean != null){
			mRechargeMoney = ruleBean.getAmount_money();
		}
	}

	/**
	 * Chooses the default rule and pushes the list to the adapter. Example: for three rules where
	 * only index 2 has is_hot 1, the selection becomes 2 and mRechargeMoney becomes that rule's
	 * amount_money.
	 */
	private void refreshArticleData( List<RechargeRuleBean> list){
		if(list != null){
			// Only the first hot rule counts. With no hot rule, the selection keeps its earlier
			// value, whether the last tap or -1.
			for (int i = 0; i < list.size(); i++) {
				if(list.get(i).getIs_hot() == 1){
					selectCurrentPosition = i;
					break;
				}
			}
			// The bounds check below guards against a stale index. For example, a previous
			// selection of 3 against a new two-item list is passed to the adapter but does not
			// change the amount, and -1 leaves the amount alone.
			mRecyclerAdapter.refreshData(list, selectCurrentPosition);
			// 没有选中项时不更新充值金额
			if (selectCurrentPosition >= 0 && selectCurrentPosition < list.size()) {
				refreshSelectDaozhang(list.get(selectCurrentPosition));
			}
		}
	}

	/**
	 * Shows the balance with a yuan suffix and picks the yellow crown for is_vip 1, the plain
	 * crown otherwise. It also rewrites the gift counters from Patient's stored amount, not from
	 * this response.
	 */
	private void refreshUserInfo( RechargeUserInfoBean userInfoBean){
		if(userInfoBean != null){
			mTxtYue.setText(userInfoBean.getAmount()+"元");
			if(userInfoBean.getIs_vip() == 1){
				nameViewImg.setImageDrawable(getResources().getDrawable(R.drawable.recharge_huangguan_icon_yellow));

			}else{
				nameViewImg.setImageDrawable(getResources().getDrawable(R.drawable.recharge_huangguan_icon));
			}
			setApplesNum();


		}

	}
	/**
	 * Shows how many coupons came back, with a count suffix. A null list leaves the previous text.
	 */
	private void refreshCouponData( List<CouponBean> list){
		if(list != null){
			mTxtCoupon.setText(list.size()+"张");
		}
	}


	/**
	 * Fetches the account summary: balance and VIP flag. It runs on every resume and again after a
	 * successful payment. Any status other than 200 is ignored without a message.
	 */
	private void postUsercenter() {
		KKHVolleyClient.newConnection(HttpUrlType.URL_HOST_USRCENTER, "user/accountinfo")
				.addParameter("os", "android")
				.addParameter("v", 1)
				.addParameter("action", "get")
				.addParameter("kkid", Patient.getKkid())
				.addParameter("user_token", Patient.getUserToken())
				.doPost(HttpUrlType.URL_HOST_SHOP,
						new KKHIOAgent(getActivity(), KKHIOAgent.CENTER_LOADING) {
							@Override
							public void success(JSONObject jsonObject) {
								// Only status 200 in the body counts as success; "data" is parsed
								// into RechargeUserInfoBean with FastJson.
								if(jsonObject.optInt("status")==200){
									JSONObject object = jsonObject.optJSONObject("data");
									RechargeUserInfoBean userInfoBean = FastJsonUtils.parseObject(object.toString(), RechargeUserInfoBean.class);
									refreshUserInfo(userInfoBean);
								}
							}

							@Override
							public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject error) {
								super.failure(isTimeout, errorCode, errorMsgToUser, error);
								Toast.makeText(getActivity(), "获取地址失败", Toast.LENGTH_SHORT).show();
							}
						});
	}


	/**
	 * Fetches the user's coupons to show their number on the page. It runs on every resume.
	 */
	private void postCouponList() {
		KKHVolleyClient.newConnection(HttpUrlType.URL_HOST_COUPON, "v2/coupon/list/")
				.addParameter("os", "android")
				.addParameter("v", 1)
				.addParameter("action", "list")
				.addParameter("kkid", Patient.getKkid())
				.addParameter("user_token", Patient.getUserToken())
				.doPost(HttpUrlType.URL_HOST_COUPON,
						new KKHIOAgent(getActivity(), KKHIOAgent.CENTER_LOADING) {
							@Override
							public void success(JSONObject jsonObject) {
								if(jsonObject.optInt("status")==200){
									// The list sits under data.coupon_list, one level deeper than
									// the other responses in this class.
									JSONArray array =  jsonObject.optJSONObject("data").optJSONArray("coupon_list");
									List<CouponBean> list =  FastJsonUtils.parseList(array.toString(), CouponBean.class);
									refreshCouponData(list);
								}
							}

							@Override
							public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject error) {
								super.failure(isTimeout, errorCode, errorMsgToUser, error);
								Toast.makeText(getActivity(), "获取优惠券失败", Toast.LENGTH_SHORT).show();
							}
						});
	}


	/**
	 * Fetches the recharge amount options; here "data" is a top-level array of RechargeRuleBean.
	 * Because it runs on every resume, the hot default can replace a selection the user tapped
	 * earlier.
	 */
	private void postRechargeRules() {
		KKHVolleyClient.newConnection(HttpUrlType.URL_HOST_SHOP, "recharge/getrules")
				.addParameter("os", "android")
				.addParameter("v", 1)
				.addParameter("action", "get")
				.addParameter("kkid", Patient.getKkid())
				.addParameter("user_token", Patient.getUserToken())
				.doPost(HttpUrlType.URL_HOST_SHOP,
						new KKHIOAgent(getActivity(), KKHIOAgent.CENTER_LOADING) {
							@Override
							public void success(JSONObject jsonObject) {
								if(jsonObject.optInt("status")==200){
									JSONArray object = jsonObject.optJSONArray("data");
									List<RechargeRuleBean> list =  FastJsonUtils.parseList(object.toString(), RechargeRuleBean.class);
									refreshArticleData(list);
								}
							}

							@Override
							public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject error) {
								super.failure(isTimeout, errorCode, errorMsgToUser, error);
								Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT).show();
							}
						});
	}

	/**
	 * First step of the payment chain: asks the server to create a recharge record for the amount
	 * and channel. payType is final because the callback passes it on to postPayOrder, so both
	 * requests carry the same channel.
	 */
	private void postRechargeCreate(int cash, final String payType) {
		KKHVolleyClient.newConnection(HttpUrlType.URL_HOST_SHOP, "recharge/create")
				.addParameter("os", "android")
				.addParameter("v", 1)
				.addParameter("action", "create")
				.addParameter("recharge_cash", cash)
				.addParameter("channel", payType)
				.addParameter("kkid", Patient.getKkid())
				.addParameter("user_token", Patient.getUserToken())
				.doPost(HttpUrlType.URL_HOST_SHOP,
						new KKHIOAgent(getActivity(), KKHIOAgent.CENTER_LOADING) {
							@Override
							public void success(JSONObject jsonObject) {
								// Only status 200 leads to postPayOrder; otherwise the chain stops
								// and nothing is paid.
								if(jsonObject.optInt("status")==200){
									JSONObject object = jsonObject.optJSONObject("data");
									RechargeRecordBean createModel = FastJsonUtils.parseObject(object.toString(), RechargeRecordBean.class);
									postPayOrder(createModel, payType);
								}
							}

							@Override
							public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject error) {
								super.failure(isTimeout, errorCode, errorMsgToUser, error);
								Toast.makeText(getActivity(), "创建订单失败", Toast.LENGTH_SHORT).show();
							}
						});
	}

	/**
	 * Second step: asks for payment data for the created record, identified by its kkid sent as
	 * r_kkid. The request also sends the WeChat open id held by MyApplication and the channel.
	 */
	private void postPayOrder(final RechargeRecordBean recordBean, final String payType) {

		String wxOpenId = MyApplication.getInstance().wxOpenId;
		KKHVolleyClient.newConnection(HttpUrlType.URL_HOST_SHOP, "recharge/view")
				.addParameter("os", "android")
				.addParameter("v", 1)
				.addParameter("action", "pay")
				.addParameter("r_kkid", recordBean.getKkid())
				.addParameter("open_id", wxOpenId)
				.addParameter("payment_channel", payType)
				.addParameter("kkid", Patient.getKkid())
				.addParameter("user_token", Patient.getUserToken())
				.doPost(HttpUrlType.URL_HOST_SHOP,
						new KKHIOAgent(getActivity(), KKHIOAgent.CENTER_LOADING) {
							@Override
							public void success(JSONObject jsonObject) {
								if(jsonObject.optInt("status")==200){
									// The charge object sits at data.order.pay. Its JSON text is
									// handed to Ping++ with this fragment as the host, so the
									// outcome is delivered to this fragment's onActivityResult.
									JSONObject jsonWechat =  jsonObject.optJSONObject("data").optJSONObject("order").optJSONObject("pay");
									// 调用支付组件
									Pingpp.createPayment(MyProfileFragment.this, jsonWechat.toString());
								}
							}

							@Override
							public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject error) {
								super.failure(isTimeout, errorCode, errorMsgToUser, error);
								Toast.makeText(getActivity(), "支付订单失败", Toast.LENGTH_SHORT).show();
							}
						});
	}

	/**
	 * GETs patients/<pk>/ using the current patient's primary key. On success it merges the JSON
	 * into the shared Patient.currentPatient() instance and then redraws the header from it.
	 * onActivityCreated calls it, and so does onEvent for UpdateSettingEvent.
	 */
	private void getPatientDetail() {
		KKHVolleyClient.newConnection(String.format("patients/%d/", Patient.getPK())).doGet(
				new KKHIOAgent(getActivity(), KKHIOAgent.TITLE_LOADING) {
					@Override
					public void success(JSONObject json) {
						Patient patient = Patient.currentPatient();
						patient.set(json);
						initData();
					}
				});
	}

	/**
	 * Fills the header from the shared Patient: avatar with a default placeholder, then name, sex
	 * and age.
	 */
	private void initData() {
		final Patient patient = Patient.currentPatient();

		ImageManager
				.imageLoader(patient.getPicUrl(), patientPicView,
						R.drawable.ic_headpic_pat_default);
		nameView.setText(patient.getName());
		sexView.setText(patient.getSex());
		ageView.setText(patient.getAge());
		// Sex and age are still written but both views are hidden, so only name and avatar show in
		// the header.
		sexView.setVisibility(View.GONE);
		ageView.setVisibility(View.GONE);
		setApplesNum();

	}

	/**
	 * Writes the same gift count, read from Patient, into the header counter and the gift tile,
	 * each with a count suffix.
	 */
	private void setApplesNum() {
		myApplesNumShow.setText(String.format("%d个", Patient.getGiftAmount()));
		mTxtApple.setText(String.format("%d个", Patient.getGiftAmount()));
	}


	/**
	 * Handles only RESULT_OK with Constant.REQUEST_CODE_PAYMENT. It reads pay_result, error_msg
	 * and extra_msg from the extras and prints them to standard output.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == Constant.REQUEST_CODE_PAYMENT
					&& resultCode == Activity.RESULT_OK) {
				String result = data.getExtras().getString("pay_result");
				String errorMsg = data.getExtras().getString("error_msg"); // 错误信息
				String Msg = data.getExtras().getString("extra_msg");
				System.out.println(String.format("result:%s--errorMsg:%s--extraMsg:%s", result, errorMsg,Msg));
				// Only the result "success" acts. It opens the recharge record list on tab 0 and
				// re-fetches account info so the new balance shows. Other results are printed and
				// otherwise ignored.
				if("success".equals(result)){
					RechargeRecordListActivity.startActivity(getActivity(), 0);
					postUsercenter();

				}
			}
		}

	}

	/**
	 * Routes taps by view id. Several ids lead to the same screen: three open BuyGiftsActivity,
	 * and two open UserCouponActivity on tab 0. Most cases log an analytics event first, but
	 * my_account_apple, my_coupon_layout, the four history tabs and my_step_rl do not.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.profile_rl: {
				MobclickAgent.onEvent(getActivity(), "Profile_Patient_Info_Click");
				// 查看并编辑Patient信息
				Intent intent = new Intent(getActivity(), PatientProfileActivity.class);
				startActivity(intent);
			}
			break;
			case R.id.my_account_layout: {
				MobclickAgent.onEvent(getActivity(), "Profile_My_Account_Click");
				Intent intent = new Intent(getActivity(), MyAccountActivity.class);
				startActivity(intent);
			}
			break;
			case R.id.my_account_apple: {
				Intent intent = new Intent(getActivity(), BuyGiftsActivity.class);
				startActivity(intent);
			}
			break;
			case R.id.buy_apples_now: {
				MobclickAgent.onEvent(getActivity(), "Profile_My_Apples_Click");
				Intent intent = new Intent(getActivity(), BuyGiftsActivity.class);
				startActivity(intent);
			}
			break;
			case R.id.prifile_mine_apple_linear:{
				MobclickAgent.onEvent(getActivity(), "Profile_My_Apple_Click");
				Intent intent = new Intent(getActivity(), BuyGiftsActivity.class);
				startActivity(intent);
			}
			break;
			case R.id.my_coupon_layout: {
				// 优惠券
				UserCouponActivity.startActivity(getActivity(), 0);
			}
			break;
			case R.id.prifile_mine_coupon_linear:{
				MobclickAgent.onEvent(getActivity(), "Profile_Coupon_Click");
				UserCouponActivity.startActivity(getActivity(), 0);
			}
			break;
			case R.id.my_card_layout:{
				MobclickAgent.onEvent(getActivity(), "Profile_My_VipCard_Click");
				// 会员卡
				Intent intent = new Intent(getActivity(), MyCardsActivity.class);
				startActivity(intent);
			}
			break;
			case R.id.my_doctors_rl: {
				MobclickAgent.onEvent(getActivity(), "Profile_My_Doctors_Click");
				Intent intent = new Intent(getActivity(), MyDoctorsActivity.class);
				startActivity(intent);
			}
			break;
			case R.id.my_service_history_ll:{
				MobclickAgent.onEvent(getActivity(), "Profile_My_Service_Click");
				Intent intent = new Intent(getActivity(), UserOrderTotalActivity.class);
				startActivity(intent);
			}
				break;
			// Each of the four history shortcuts opens the order screen on its matching tab
			// constant. The whole history row opens it with no tab given.
			case R.id.my_service_history0:
				UserOrderTotalActivity.startActivity(getActivity(), UserOrderTotalActivity.Tab_0);
				break;
			case R.id.my_service_history1:
				UserOrderTotalActivity.startActivity(getActivity(), UserOrderTotalActivity.Tab_1);
				break;
			case R.id.my_service_history2:
				UserOrderTotalActivity.startActivity(getActivity(), UserOrderTotalActivity.Tab_2);
				break;
			case R.id.my_service_history3:
				UserOrderTotalActivity.startActivity(getActivity(), UserOrderTotalActivity.Tab_3);
				break;
			case R.id.my_step_rl: {
				Intent intent = new Intent(getActivity(), MyStepActivity.class);
				startActivity(intent);
			}
			break;
			case R.id.my_settings_rl: {
				MobclickAgent.onEvent(getActivity(), "Profile_Settings_Click");
				Intent intent = new Intent(getActivity(), MySettingsActivity.class);
				startActivity(intent);
			}
			break;
			case R.id.prifile_mine_chongzhi_txt:
				MobclickAgent.onEvent(getActivity(), "Profile_Payment_Click");
				// Passes the stored static channel so the popup preselects what was used last. The
				// amount used is whatever mRechargeMoney holds at this moment.
				showPaymentMethod(payMethodSelect);
				break;
			case R.id.recharge_member_img:
			{
				MobclickAgent.onEvent(getActivity(), "Profile_VIP_Click");
				RechargeMemberActivity.startActivity(getActivity());
			}
				break;
			case R.id.prifile_mine_yue_linear:{
				MobclickAgent.onEvent(getActivity(), "Profile_My_Balance_Click");
				RechargeMemberMineActivity.startActivity(getActivity(), 1);
				break;
			}


		}
	}


	/**
	 * Handler for settings changes: reloads the patient from the server, which redraws the header
	 * through initData.
	 */
	public void onEvent(UpdateSettingEvent event) {
		getPatientDetail();
	}

	/**
	 * Handler for gift-amount changes: only redraws the two counters from Patient's stored value,
	 * with no network request.
	 */
	public void onEvent(UpdateGiftAmountEvent event) {
		setApplesNum();
	}
}
