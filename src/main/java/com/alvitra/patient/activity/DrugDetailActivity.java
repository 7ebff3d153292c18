/*
 * Shows a drug fetched by the "PK" extra and lets the patient pick a quantity, then place an
 * order. Quantity is set by typing or by the minus and plus buttons; the total is always unit
 * price times quantity, formatted to two decimals. drugDetail stays null until the request
 * succeeds. Before then, taps on the order and info areas are ignored and quantity changes only
 * update the count. Placing an order opens AddressListActivity with item pk, type, quantity text
 * and doctor id; the info area opens DrugFinalDetailActivity with name, description and first
 * picture.
 */
package com.alvitra.patient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.dialog.LoadingDialogFragment;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.manager.ActionBarFactory;
import com.alvitra.patient.model.DrugDetail;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.StringUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class DrugDetailActivity extends BaseActivity implements View.OnClickListener {

    EditText mDrugCountEditText;
    ImageView mItemPic;
    TextView mItemName;
    TextView mTotalAmount;
    TextView mItemAmount;
    View mDrugInfoView;
    Button mCreateOrderBtn;
    View mImageSub;
    View mImageAdd;
    long mItemPk;
    long doctorId;
    DrugDetail drugDetail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frag_drug_detail);
        // initData comes first so mItemPk is set before getDrugDetail builds its path; views are
        // found before the request so bindData has them.
        initData();
        initActionBar();
        initViews();
        getDrugDetail();
    }

    private void initData() {
        mItemPk = getIntent().getLongExtra("PK", 0);
        doctorId = getIntent().getLongExtra("DOCTOR_ID", 0);
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        ((TextView) findViewById(R.id.title)).setText("药品详情");
        findViewById(R.id.left).setOnClickListener(this);
    }

    private void initViews() {
        mCreateOrderBtn = (Button) findViewById(R.id.create_order);
        mImageSub = findViewById(R.id.item_amt_sub);
        mImageAdd = findViewById(R.id.item_amt_add);
        mDrugCountEditText = (EditText) findViewById(R.id.drug_count);
        mItemPic = (ImageView) findViewById(R.id.item_pic);
        mItemName = (TextView) findViewById(R.id.item_name);
        mTotalAmount = (TextView) findViewById(R.id.total_amount);
        mItemAmount = (TextView) findViewById(R.id.item_amount);
        mDrugInfoView = findViewById(R.id.drug_info_layout);
        mImageAdd.setOnClickListener(this);
        mImageSub.setOnClickListener(this);
        mCreateOrderBtn.setOnClickListener(this);
        mDrugInfoView.setOnClickListener(this);
        mDrugCountEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // A typed 0, including "00", is reset to "1" with the cursor after it. That
                // setText re-enters this watcher with "1", which passes straight through. With a
                // unit price of 12.5, typing 3 shows "37.50元".
                if (StringUtil.isNotBlank(s)) {
                    int drugCount = Integer.valueOf(s.toString());
                    if (drugCount == 0){
                        mDrugCountEditText.setText("1");
                        mDrugCountEditText.setSelection(1);
                        drugCount = 1;
                    }
                    if (drugDetail != null) {
                        mTotalAmount.setText(String.format("%s元", String.format("%.2f", drugDetail.getUnitPrice() * drugCount)));
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void bindData() {
        String drugPic = "";
        // The first picture is used when there is one; otherwise an empty URL is passed along with
        // the placeholder drawable.
        if (drugDetail.getPics().size() != 0 ){
            drugPic = drugDetail.getPics().get(0);
        }
        ImageManager.imageLoader(drugPic, mItemPic, R.drawable.drug_img_placeholder_l);
        mItemAmount.setText(String.format("价格:    %s元", drugDetail.getUnitPrice() + ""));
        mItemName.setText(drugDetail.getName());
        // Reads the current field so a quantity typed before the data arrived is kept; a blank
        // field counts as 1.
        int count = 1;
        if (StringUtil.isNotBlank(mDrugCountEditText.getText().toString())) {
            count = Integer.valueOf(mDrugCountEditText.getText().toString());
        }
        mTotalAmount.setText(String.format("%s元", String.format("%.2f", drugDetail.getUnitPrice() * count)));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:
                finish();
                break;
            case R.id.create_order:
                // Both the order and info actions ignore taps until the drug detail has loaded.
                if (drugDetail == null) {
                    break;
                }
                MobclickAgent.onEvent(DrugDetailActivity.this, "Drug_Place_Order");
                Intent intent = new Intent(DrugDetailActivity.this, AddressListActivity.class);
                intent.putExtra("item_pk", mItemPk);
                intent.putExtra("item_type", drugDetail.getType());
                // The quantity is passed as the raw field text, not as a parsed number.
                intent.putExtra("quantity", mDrugCountEditText.getText().toString());
                intent.putExtra("DOCTOR_ID", doctorId);
                startActivity(intent);
                break;
            case R.id.drug_info_layout:
                if (drugDetail == null) {
                    break;
                }
                Intent intent1 = new Intent(DrugDetailActivity.this, DrugFinalDetailActivity.class);
                intent1.putExtra("drug_name", drugDetail.getName());
                intent1.putExtra("drug_desc", drugDetail.getDescription());
                // With no pictures, the drug_pic extra is left out and the next screen receives
                // null for it.
                if (!drugDetail.getPics().isEmpty()) {
                    intent1.putExtra("drug_pic", drugDetail.getPics().get(0));
                }
                startActivity(intent1);
                break;
            case R.id.item_amt_sub:
                MobclickAgent.onEvent(DrugDetailActivity.this, "Drug_Minus_Quantity");
                // A blank field counts as 1, and the count only goes down while above 1: "4"
                // becomes "3", "1" stays "1".
                int count = 1;
                if (StringUtil.isNotBlank(mDrugCountEditText.getText().toString())) {
                    count = Integer.valueOf(mDrugCountEditText.getText().toString());
                }
                if (count > 1){
                    count -= 1;
                }
                if (drugDetail != null) {
                    mTotalAmount.setText(String.format("%s元", String.format("%.2f", drugDetail.getUnitPrice() * count)));
                }
                // setText fires the text watcher, which recomputes the total again; the cursor is
                // then moved to the end.
                mDrugCountEditText.setText(String.valueOf(count));
                mDrugCountEditText.setSelection(String.valueOf(count).length());
                break;
            case R.id.item_amt_add:
                MobclickAgent.onEvent(DrugDetailActivity.this, "Drug_Add_Quantity");
                // A blank field becomes 1 without incrementing; otherwise the count goes up by one
                // until it reaches 999: blank becomes 1, 998 becomes 999, 999 stays 999.
                int countAdd = 1;
                if (StringUtil.isNotBlank(mDrugCountEditText.getText().toString())) {
                    countAdd = Integer.valueOf(mDrugCountEditText.getText().toString());
                    if (countAdd < 999){
                        countAdd += 1;
                    }
                }
                if (drugDetail != null) {
                    mTotalAmount.setText(String.format("%s元", String.format("%.2f", drugDetail.getUnitPrice() * countAdd)));
                }
                mDrugCountEditText.setText(String.valueOf(countAdd));
                mDrugCountEditText.setSelection(String.valueOf(countAdd).length());
                break;
        }
    }

    private void getDrugDetail() {
        // GET "drugs/<pk>/"; on success the JSON becomes drugDetail and the views are filled.
        KKHVolleyClient.newConnection(String.format("drugs/%d/", mItemPk))
                .doGet(new KKHIOAgent(getFragmentManager(), LoadingDialogFragment.class) {
                    @Override
                    public void success(JSONObject json) {
                        drugDetail = new DrugDetail(json);
                        bindData();
                    }
                });
    }
}
