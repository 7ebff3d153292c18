/*
 * Shows a drug's picture, name and description taken from the "drug_pic", "drug_name" and
 * "drug_desc" intent extras, with no network request. The back arrow finishes the activity.
 */
package com.alvitra.patient.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.manager.ActionBarFactory;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.ResUtil;

public class DrugFinalDetailActivity extends BaseActivity implements View.OnClickListener{

    ImageView mDrugPic;
    TextView mDrugName;
    TextView mDrugDesc;
    String drugPic;
    String drugName;
    String drugDesc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frag_drug_detail_simple);
        // Extras are read and views found before bindData, which uses both.
        initData();
        initActionBar();
        initViews();
        bindData();
    }

    private void initData(){
        drugPic = getIntent().getStringExtra("drug_pic");
        drugName = getIntent().getStringExtra("drug_name");
        drugDesc = getIntent().getStringExtra("drug_desc");
    }

    private void initActionBar(){
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText(ResUtil.getResources().getString(R.string.drug_detail));
        findViewById(R.id.left).setOnClickListener(this);
    }

    private void initViews(){
        mDrugPic = (ImageView) findViewById(R.id.drug_pic);
        mDrugName = (TextView) findViewById(R.id.drug_name);
        mDrugDesc = (TextView) findViewById(R.id.drug_desc);
    }

    private void bindData(){
        // drugPic is null when the sender had no pictures; the placeholder drawable is passed
        // alongside it.
        ImageManager.imageLoader(drugPic, mDrugPic, R.drawable.drug_img_placeholder_l);
        mDrugName.setText(drugName);
        mDrugDesc.setText(drugDesc);
    }

    @Override
    public void onClick(View v) {
        // Only the back arrow is registered with this listener, so it is the one case handled.
        switch (v.getId()){
            case R.id.left:
                finish();
                break;
        }
    }
}
