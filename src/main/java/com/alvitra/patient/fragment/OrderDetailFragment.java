/*
 * Shows one order's details: the order key comes in through the fragment arguments, and once the
 * activity exists the fragment wires its click handlers and fetches the order from the server.
 * When the request succeeds, the parsed OrderDetail is stored in a field and bindData fills the
 * views. The click handlers read that field, so tapping the drug panel before the data arrives
 * does nothing. Leaving, whether by the action bar's left button or by destruction, sets RESULT_OK
 * and finishes the host activity.
 */
package com.alvitra.patient.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.activity.DrugDetailActivity;
import com.alvitra.patient.activity.DrugFinalDetailActivity;
import com.alvitra.patient.dialog.KKHAlertDialogFragment;
import com.alvitra.patient.dialog.LoadingDialogFragment;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.model.OrderDetail;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.IntentUtil;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.ThemeUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class OrderDetailFragment extends BaseFragment {
	
	/**
	 * Server key of the order, read once in onCreate and inserted into the request path.
	 */
	long mOrderPk;
	
	TextView mStatusDesc;
	TextView mItemName;	
	TextView mRecipientMobile;
	TextView mItemQuantity;
	TextView mAddress;
	TextView mTotalAmount;
	TextView mRecipientName;
	Button mReDrug;
	TextView mAboutContact;
	ImageView mItemPic;
	View mDrugInfoView;

	/**
	 * Stays null until the request succeeds; every handler and bindData read the order through it.
	 */
	OrderDetail orderDetail;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The caller must put a long under "order_pk"; Bundle.getLong returns 0 when the key is
        // absent.
        mOrderPk = getArguments().getLong("order_pk");
        
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_order_detail, null);
        mStatusDesc = (TextView) view.findViewById(R.id.status_desc);
        mItemPic = (ImageView) view.findViewById(R.id.item_pic);
        mItemName = (TextView) view.findViewById(R.id.item_name);
        mItemQuantity = (TextView) view.findViewById(R.id.item_quantity);
        mRecipientName = (TextView) view.findViewById(R.id.recipient_name);
        mRecipientMobile = (TextView) view.findViewById(R.id.recipient_mobile);
        mAddress = (TextView) view.findViewById(R.id.address);
        mTotalAmount = (TextView) view.findViewById(R.id.total_amount);
        mReDrug = (Button) view.findViewById(R.id.re_drug);
        mAboutContact = (TextView) view.findViewById(R.id.about_contact);
        mDrugInfoView = view.findViewById(R.id.drug_info_layout);
        ThemeUtil.applyTheme(view);
        return view;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initActionBar();
        // Opens the final drug detail screen with the first order line's picture, name and
        // description.
        mDrugInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This guards against taps that arrive before getOrderDetail has returned.
                if (orderDetail == null) {
                    return;
                }
                Intent intent = new Intent(getActivity(), DrugFinalDetailActivity.class);
                // Only the first order line is forwarded, and an empty list starts the activity
                // with no drug extras.
                if (!orderDetail.getOrderLines().getList().isEmpty()) {
                    intent.putExtra("drug_pic", orderDetail.getOrderLines().getList().get(0).getItemPic());
                    intent.putExtra("drug_name", orderDetail.getOrderLines().getList().get(0).getItemName());
                    intent.putExtra("drug_desc", orderDetail.getOrderLines().getList().get(0).getItemDesc());
                }
                startActivity(intent);


            }
        });
        mAboutContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                MobclickAgent.onEvent(getActivity(), "About_Us_Contact_Support");
				// Asks for confirmation first, and the call intent is only built when the positive
				// button is pressed.
				KKHAlertDialogFragment dialogFragment = new KKHAlertDialogFragment();
				dialogFragment.setMessage(ResUtil.getStringRes(R.string.confirm_call_customer_service));
				dialogFragment.setPositiveButton(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
                        MobclickAgent.onEvent(getActivity(), "About_Us_Contact_Support_Make_Call");
						// The support number comes from the loaded order rather than from a
						// resource.
						startActivity(IntentUtil.createIntentPhoneCall(orderDetail.getSupportPhone()));
					}
				});
				dialogFragment.setSupportCancel(true);
				// The dialog is shown by adding it through a fragment transaction under the tag
				// "ALERT".
				getFragmentManager().beginTransaction()
						.add(dialogFragment, "ALERT")
						.commit();

			}
		});
        // The reorder button opens the drug detail screen for the first line's item and passes the
        // prescribing doctor.
        mReDrug.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), DrugDetailActivity.class);
                if (!orderDetail.getOrderLines().getList().isEmpty()) {
                    // The cast stores the extra as a long, matching the 0L fallback for an order
                    // with no lines.
                    intent.putExtra("PK", (long) orderDetail.getOrderLines().getList().get(0).getPk());
                } else {
                    intent.putExtra("PK", 0L);
                }
                intent.putExtra("DOCTOR_ID", orderDetail.getDoctorPk());
                startActivity(intent);
            }
        });
		// This runs last, so the views and listeners exist before the response can call bindData.
		getOrderDetail();
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any destruction of the fragment also reports RESULT_OK and finishes the host activity.
        activityResultOk();
    }

    private void initActionBar() {
		// The left button lives in the activity's layout, so this needs onActivityCreated to have
		// run.
		ImageView mLeftView = (ImageView) getActivity().findViewById(
				R.id.left);
		mLeftView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activityResultOk();
			}
		});
	}

    private void activityResultOk(){
        Intent backIntent = new Intent();
        // The result carries an empty intent, so the caller learns only that the screen closed.
        getActivity().setResult(Activity.RESULT_OK, backIntent);
        getActivity().finish();
    }

    private void getOrderDetail() {
		
		// The path is built from the order key; for example, key 42 requests "orders/42/". The
		// agent is given the fragment manager and the loading dialog class.
		KKHVolleyClient.newConnection(String.format("orders/%d/",mOrderPk)).doGet(
				new KKHIOAgent(getFragmentManager(),
						LoadingDialogFragment.class) {

					@Override
					public void success(JSONObject data) {
						orderDetail = new OrderDetail(data);
						bindData();
					}
				});
		
	}

	private void bindData() {
		// White text is the default; only the NEW and DLR branch overrides it with gray.
		mStatusDesc.setTextColor(ResUtil.getResources().getColor(R.color.text_white));
        // Status banner colour depends on the order status
        if(OrderDetail.OrderStatus.NEW == orderDetail.getStatus() || OrderDetail.OrderStatus.DLR == orderDetail.getStatus()){
            mStatusDesc.setBackgroundColor(ResUtil.getResources().getColor(R.color.light_green));
            mStatusDesc.setTextColor(ResUtil.getResources().getColor(R.color.text_gray));
        }else if(OrderDetail.OrderStatus.PSB == orderDetail.getStatus() || OrderDetail.OrderStatus.DLR == orderDetail.getStatus()){
            mStatusDesc.setBackgroundColor(ResUtil.getResources().getColor(R.color.apple_green));
        }else{
            mStatusDesc.setBackgroundColor(ResUtil.getResources().getColor(R.color.text_gray));
        }

        // A completed (CMP) order offers reordering and hides the support contact, and any other
        // status does the reverse.
        if (OrderDetail.OrderStatus.CMP == orderDetail.getStatus()) {
            mReDrug.setVisibility(View.VISIBLE);
            mAboutContact.setVisibility(View.GONE);
        } else {
            mReDrug.setVisibility(View.GONE);
            mAboutContact.setVisibility(View.VISIBLE);
        }
        mStatusDesc.setText(orderDetail.getStatusDesc());
        // These defaults apply when the order has no lines: an empty picture and name, and a
        // quantity of 1.
        String itemPic = "";
        String itemName = "";
        int itemQuantity = 1;
        if (!orderDetail.getOrderLines().getList().isEmpty()) {
            itemPic = orderDetail.getOrderLines().getList().get(0).getItemPic();
            itemName = orderDetail.getOrderLines().getList().get(0).getItemName();
            itemQuantity = orderDetail.getOrderLines().getList().get(0).getQuantity();
        }
        // The placeholder drawable is used for the image, which matters when itemPic is empty.
        ImageManager.imageLoader(itemPic, mItemPic, R.drawable.drug_img_placeholder_l);
        mItemName.setText(itemName);
        // The labels are built with format strings; a quantity of 3 is printed after the quantity
        // label as "3".
        mItemQuantity.setText(String.format("数        量:        %d", itemQuantity));
        mTotalAmount.setText(String.format("总        价:  %s元", orderDetail.getTotalAmount()));

        mRecipientName.setText(String.format("收货人:  %s", orderDetail.getRecipientName()));
        mRecipientMobile.setText(orderDetail.getRecipientMobile());
        mAddress.setText(orderDetail.getAddress());

        // The screen title shows the doctor's name and not an order label.
        myHandler.getActivity().setTitle(orderDetail.getDoctorName());
    }
	
}
