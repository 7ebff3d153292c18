/*
 * Shows the signed-in patient's shop addresses, reloaded from the shop server on every resume, and
 * lets the user add, edit or delete them and, when opened in selection mode, pick one to hand back
 * to the caller. Callers use the two static starters, which pass the selection flag and optionally
 * an already chosen address as extras. Each list load replaces mListAddress, and refreshViewData
 * turns the passed address into a row index in mCurrentPosition, which the adapter uses to draw
 * the check icon. Leaving the screen turns that index back into an AddressBean placed in the
 * result intent.
 */
package com.alvitra.patient.activity.mall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.activity.BaseActivity;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.http.HttpUrlType;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.manager.ActionBarFactory;
import com.alvitra.patient.model.mall.AddressBean;
import com.alvitra.patient.model.mall.OrderCreateModel;
import com.alvitra.patient.util.ViewHolder;
import com.alvitra.patient.utility.json.FastJsonUtils;
import com.alvitra.patient.utility.json.GsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopAddressListActivity extends BaseActivity implements OnClickListener{
	
	private ListView mListView;
	private LinearLayout mLinearNodata;
	private LinearLayout mLinAddress;
	
	private AddressAdapter mAdapter;
	/**
	 * Index into mListAddress of the chosen row, or -1 for none; recomputed on every list load and
	 * changed by row taps in selection mode.
	 */
	private int mCurrentPosition = -1;
	private List<AddressBean> mListAddress;
	/**
	 * Address handed in by the caller to preselect a row; onBackPressed overwrites it with the
	 * chosen row or null.
	 */
	private AddressBean mAddressBean = null;
	private boolean mIsDefaultPath = false; //是否要默认地址
	
	/**
	 * Uses plain startActivity, so no address is passed in, no row starts selected and no result
	 * reaches the caller.
	 */
	public static void startActivity(Context context, boolean isDefaultPath) {
        Intent intent = new Intent(context, ShopAddressListActivity.class);
        intent.putExtra("isdefaultpath", isDefaultPath);
        context.startActivity(intent);
    }
	
	/**
	 * Launches with request code 1000; operationData is matched by id_address to preselect a row,
	 * and the chosen address comes back in the "addressdefault" extra with result code 1001.
	 */
	public static void startActivityResult(Activity context, boolean isDefaultPath, AddressBean operationData) {
        Intent intent = new Intent(context, ShopAddressListActivity.class);
        intent.putExtra("addressbean", operationData);
        intent.putExtra("isdefaultpath", isDefaultPath);
        context.startActivityForResult(intent, 1000);
    }
	
	/**
	 * A missing "isdefaultpath" extra reads as false, which hides the selection icons and makes
	 * row taps do nothing.
	 */
	private void checkParams() {
		mAddressBean = (AddressBean) getIntent().getSerializableExtra("addressbean");
		mIsDefaultPath = getIntent().getBooleanExtra("isdefaultpath", false);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_4_mall_shopaddress);
		
		MyApplication.getInstance().addActivity(this);
		checkParams(); //检验参数
		initActionBar();
		initView();
	}
	
	@Override
    public void onResume() {
        super.onResume();
        // Loading here rather than in onCreate means a return from the add or edit screen shows
        // the updated list, and the selected row is recomputed from mAddressBean each time.
        postAddressList(); //获取地址列表
    }
	
	private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_main_mall_back_title_gray);
        TextView mTxtTitle = (TextView) findViewById(R.id.title_mall_center_text);
        TextView mTxtRight = (TextView) findViewById(R.id.title_mall_right_text);
        ImageView mImgBack = (ImageView) findViewById(R.id.title_mall_left_back);
        ImageView mImgCart = (ImageView) findViewById(R.id.title_mall_right_cart);
        mTxtRight.setVisibility(View.VISIBLE);
        mTxtRight.setTextColor(getResources().getColor(R.color.text_green));
        mTxtRight.setText("新增");
        mTxtTitle.setText("选择收货地址");
        mImgBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
        mTxtRight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the add screen; the new entry shows up because onResume reloads the list
				// on return.
				ShopAddressSelectActivity.startActivity(ShopAddressListActivity.this, 0);
			}
		});
    }
	
	private void initView() {
		mListView = (ListView) findViewById(R.id.pull_refresh_listview);
		mLinearNodata = (LinearLayout) findViewById(R.id.pull_refresh_nodata);
		mLinAddress = (LinearLayout) findViewById(R.id.exchange_btn_shopaddresslist);
		// Starting with an empty list lets getCount work before the first response arrives.
		mAdapter = new AddressAdapter(this, new ArrayList<AddressBean>(), -1);
		mListView.setAdapter(mAdapter);
		mLinAddress.setOnClickListener(this);
		
		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				//选择默认地址
				if (mIsDefaultPath) {
					// The tapped row is highlighted and the screen closes at once, so
					// onBackPressed returns that row.
					mCurrentPosition = position;
					mAdapter.refreshItem(mIsDefaultPath, mCurrentPosition);
					onBackPressed();
				}
			}
		});
	}
	
	/**
	 * Disabling the button while no addresses are loaded keeps onClick from ever reaching an empty
	 * list.
	 */
	private void closeAddress() {
		mLinAddress.setClickable(false);
		mLinAddress.setBackgroundResource(R.drawable.background_panel_gray_corners_13);
	}
	
	private void openAddress() {
		mLinAddress.setClickable(true);
		mLinAddress.setBackgroundResource(R.drawable.background_panel_green_corners_13);
	}
	
	@Override
	public void onBackPressed() {
		// No selection (-1) or an index beyond the current list returns null to the caller; for
		// example a stale index 3 against a two-item list gives null.
		if (mCurrentPosition == -1 || mCurrentPosition >= mListAddress.size()) {
			mAddressBean = null;
		} else {
			mAddressBean = mListAddress.get(mCurrentPosition);
		}
		Intent intent = new Intent();
		intent.putExtra("addressdefault", mAddressBean);
		// The result must be set before super.onBackPressed finishes the activity, or the caller
		// would not receive it.
		setResult(1001, intent);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.exchange_btn_shopaddresslist:
			// An order request is sent only when addresses are loaded and a row is chosen; with
			// mCurrentPosition at -1 the click does nothing.
			if (mListAddress != null && mListAddress.size() > 0 && mCurrentPosition >= 0) {
				postCreateOrder(mListAddress.get(mCurrentPosition));
			}
			break;

		default:
			break;
		}
	}
	
	/**
	 * Called with the parsed list on success and with an empty list on failure; a null list only
	 * toggles the empty view and leaves the adapter unchanged.
	 */
	public void refreshViewData(List<AddressBean> list) {
		showNodataView(list);
		if (list != null) {
			//判断参数是否传进来
			if (mAddressBean != null) {
                //循环遍历获取地址列表，如果地址id_address相等，表示已选择
                for (int i=0; i<list.size(); i++) {
                    // Rows are matched by id_address; if the passed address matches the third
                    // item, iterations 0 and 1 set -1, then iteration 2 sets 2 and breaks.
                    if (mAddressBean.getId_address() == list.get(i).getId_address()) {
                        mCurrentPosition = i;
                        break;
                    }
                    // Resetting after each miss makes a list without the passed address end at -1;
                    // an empty list skips the loop and keeps the earlier value.
                    mCurrentPosition = -1;
                }
            } else {
                //若没有传参数进来，则初始置为-1，表示没选择
                mCurrentPosition = -1;
            }
			// The adapter gets the same list object as mListAddress, so adapter positions and
			// onBackPressed indices refer to the same entries.
			mAdapter.refreshData(list, mIsDefaultPath, mCurrentPosition);
		}
	}
	
	/**
	 * A null or empty list shows the placeholder and disables the order button; otherwise the
	 * placeholder is hidden and the button enabled.
	 */
	private void showNodataView(List<AddressBean> list) {
        if (list != null && list.size() > 0) {
        	mLinearNodata.setVisibility(View.GONE);
        	openAddress();
        } else {
        	mLinearNodata.setVisibility(View.VISIBLE);
        	closeAddress();
        }
    }
	
	private void postAddressList() {
		// Posts action "list" with the patient's kkid and user_token; the response handlers below
		// run as the request completes.
		KKHVolleyClient.newConnection(HttpUrlType.URL_HOST_SHOP, "v2/order/listaddress/")
        .addParameter("os", "android")
        .addParameter("v", 1)
        .addParameter("action", "list")
        .addParameter("kkid", Patient.getKkid())
        .addParameter("user_token", Patient.getUserToken())
        .doPost(HttpUrlType.URL_HOST_SHOP, new KKHIOAgent(this, KKHIOAgent.CENTER_LOADING) {
            @Override
            public void success(JSONObject response) {
                int status = response.optInt("status");
                // Only status 200 updates the list; any other status leaves the screen as it was.
                if (status == 200) {
                    JSONArray array = response.optJSONArray("data");
                    GsonUtils.parseToArrayList(array.toString(), AddressBean.class);
                    // The parsed list is stored before refreshViewData so that onClick and
                    // onBackPressed index the same data the adapter shows.
                    mListAddress = FastJsonUtils.parseList(array.toString(), AddressBean.class);
                    refreshViewData(mListAddress);
                }
            }

            @Override
            public void failure(boolean timeout, int errType, String errMsg, JSONObject response) {
                super.failure(timeout, errType, errMsg, response);
                Toast.makeText(ShopAddressListActivity.this, "获取地址列表失败", Toast.LENGTH_SHORT).show();
                // An empty list shows the placeholder and disables the order button, while
                // mListAddress keeps its previous value.
                refreshViewData(new ArrayList<AddressBean>());
            }
        });
	}
	
	/**
	 * Deletes by id_address and, on status 200, reloads the whole list so positions and the
	 * preselected row are recomputed.
	 */
	private void postDeleteAddress(AddressBean address) {
		KKHVolleyClient.newConnection(HttpUrlType.URL_HOST_SHOP, "v2/order/deleteaddress/")
        .addParameter("os", "android")
        .addParameter("v", 1)
        .addParameter("action", "delete")
        .addParameter("id_address", address.getId_address())
        .addParameter("kkid", Patient.getKkid())
        .addParameter("user_token", Patient.getUserToken())
        .doPost(HttpUrlType.URL_HOST_SHOP, new KKHIOAgent(this, KKHIOAgent.CENTER_LOADING) {
            @Override
            public void success(JSONObject response) {
                int status = response.optInt("status");
                if (status == 200) {
                    JSONObject data = response.optJSONObject("data");
                    postAddressList();
                }
            }

            @Override
            public void failure(boolean timeout, int errType, String errMsg, JSONObject response) {
                super.failure(timeout, errType, errMsg, response);
                Toast.makeText(ShopAddressListActivity.this, "删除地址失败", Toast.LENGTH_SHORT).show();
            }
        });
	}
	
	/**
	 * Sends the chosen row's id_address with the patient credentials to the order create endpoint;
	 * a failure shows a toast.
	 */
	private void postCreateOrder(AddressBean address) {
		KKHVolleyClient.newConnection(HttpUrlType.URL_HOST_SHOP, "v2/order/create/")
        .addParameter("os", "android")
        .addParameter("v", 1)
        .addParameter("action", "create")
        .addParameter("id_address", address.getId_address())
        .addParameter("kkid", Patient.getKkid())
        .addParameter("user_token", Patient.getUserToken())
        .doPost(HttpUrlType.URL_HOST_SHOP, new KKHIOAgent(this, KKHIOAgent.CENTER_LOADING) {
            @Override
            public void success(JSONObject response) {
                int status = response.optInt("status");
                if (status == 200) {
                    JSONObject data = response.optJSONObject("data");
                    OrderCreateModel orderCreateModel = FastJsonUtils.parseObject(data.toString(), OrderCreateModel.class);
                    if (orderCreateModel.getOrder() == null) {
                    	
                    }
                }
            }

            @Override
            public void failure(boolean timeout, int errType, String errMsg, JSONObject response) {
                super.failure(timeout, errType, errMsg, response);
                Toast.makeText(ShopAddressListActivity.this, "创建订单失败", Toast.LENGTH_SHORT).show();
            }
        });
	}
	
	/**
	 * Draws one row per address with edit and delete actions on every row, plus a selection icon
	 * only in selection mode; mSelection mirrors the activity's mCurrentPosition.
	 */
	private class AddressAdapter extends BaseAdapter {
		
		private Context mContext;
		private LayoutInflater mInflater;
		private List<AddressBean> mList;
		private int mSelection = -1;
		private boolean isDefault = false;
		
		AddressAdapter(Context context, List<AddressBean> list, int selection) {
		    this.mContext = context;
		    this.mInflater = LayoutInflater.from(mContext);
		    this.mList = list;
		    this.mSelection = selection;
		}
		
		/**
		 * 更新数据
		 * **/
		public void refreshData(List<AddressBean> mList, boolean isDefault, int selection) {
		    this.mList = mList;
		    this.isDefault = isDefault;
		    this.mSelection = selection;
		    notifyDataSetChanged();
		}
		
		/**
		 * Changes only the mode and highlighted row, keeping the current list.
		 */
		public void refreshItem(boolean isDefault, int selection) {
			this.isDefault = isDefault;
		    this.mSelection = selection;
		    notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
		    return mList.size();
		}
		
		@Override
		public AddressBean getItem(int position) {
		    return mList.get(position);
		}
		
		@Override
		public long getItemId(int position) {
		    // The position doubles as the id, since rows carry no stable key here.
		    return position;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
		    // Recycled row views are reused; only a first-time row is inflated.
		    if (convertView == null) {
		        convertView = mInflater.inflate(R.layout.fragment_4_mall_shopaddress_item, null);
		    }
		    final AddressBean addressBean = getItem(position);
		    ((TextView) ViewHolder.get(convertView, R.id.shopaddress_item_name)).setText(addressBean.getFirstname());
		    ((TextView) ViewHolder.get(convertView, R.id.shopaddress_item_tracknum)).setText(String.valueOf(addressBean.getPhone()));
		    ((TextView) ViewHolder.get(convertView, R.id.shopaddress_item_address)).setText(addressBean.getAddress1() + addressBean.getAddress2());
		    
		    LinearLayout mLinearSelect = (LinearLayout) ViewHolder.get(convertView, R.id.shopaddress_select_linear);
		    TextView viewDefault = (TextView) ViewHolder.get(convertView, R.id.shopaddress_item_default);
		    ImageView selectIcon = (ImageView) ViewHolder.get(convertView, R.id.shopaddress_item_select_icon);
		    //编辑
		    ((TextView) ViewHolder.get(convertView, R.id.shopaddress_item_edit)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the edit screen for this row; onResume reloads the list on return.
					ShopAddressSelectActivity.startActivity(ShopAddressListActivity.this, addressBean, 1);
				}
			});
		    //删除
		    ((TextView) ViewHolder.get(convertView, R.id.shopaddress_item_delete)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The request runs as soon as delete is tapped, and a successful reply reloads
					// the list.
					postDeleteAddress(addressBean);
				}
			});
		    
		    //设置默认地址
		    if (isDefault) {
		    	mLinearSelect.setVisibility(View.VISIBLE);
		    	// Only the row equal to mSelection gets the checked icon; with -1 every row shows
		    	// the grey one.
		    	if (mSelection == position) {
		    		selectIcon.setImageDrawable(getResources().getDrawable(R.drawable.xuanze_h_icon));
		    	} else {
		    		selectIcon.setImageDrawable(getResources().getDrawable(R.drawable.address_select_icon_gray));
		    	}
		    } else {
		    	mLinearSelect.setVisibility(View.GONE);
		    }
		    
		    //是否为默认
		    if (addressBean.getIs_default() == 1) {
		    	viewDefault.setVisibility(View.VISIBLE);
		    } else {
		    	viewDefault.setVisibility(View.GONE);
		    }
		    return convertView;
		}
	}
}
