/*
 * Lets the user fill in a shipping address (recipient name, phone, a region picked from a wheel
 * and a detail line) and posts it to the shop server as a new address or as an edit of one passed
 * in. onCreate reads the intent extras first, so mAddressBean and mFromType are set before the
 * default switch and the edit fields are filled from them. The region wheel is loaded from a
 * bundled asset and reports each pick back through onAddressChange, which writes the region text.
 * On save, checkEditText gates the request, and isDefaultAddress, kept in step with the switch,
 * travels with it. A reply status of 200 closes the screen.
 */
package com.alvitra.patient.activity.mall;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvitra.patient.R;
import com.alvitra.patient.activity.BaseActivity;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.http.HttpUrlType;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.manager.ActionBarFactory;
import com.alvitra.patient.model.mall.AddressBean;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.json.GsonUtils;
import com.alvitra.patient.view.SwitchButtonView;
import com.alvitra.patient.view.wheelview.model.AddressDtailsEntity;
import com.alvitra.patient.view.wheelview.model.AddressModel;
import com.alvitra.patient.view.wheelview.utils.JsonUtil;
import com.alvitra.patient.view.wheelview.utils.Utils;
import com.alvitra.patient.view.wheelview.view.ChooseAddressWheel;
import com.alvitra.patient.view.wheelview.view.listener.OnAddressChangeListener;

import org.json.JSONObject;

/**
 * Acts as the wheel's address listener and as the click listener for the save button.
 */
public class ShopAddressSelectActivity extends BaseActivity implements OnAddressChangeListener,View.OnClickListener {
	/**
	 * Built in initWheel during onCreate, so it is null until initView has run.
	 */
	private ChooseAddressWheel chooseAddressWheel = null;

    /**
     * Holds "province city district" from the wheel, or address1 of the edited bean; this text is
     * sent as address1 and checkEditText only tests that it is not empty.
     */
    TextView chooseAddress;

    Button mButSelectSave;
    EditText mEdtName;
    EditText mEdtPhone;
    EditText mEdtAddressDetail;

    /**
     * Values for the "fromtype" extra; onClick saves only for these two, so any other value makes
     * the save button do nothing.
     */
    public static final int FROM_TYPE_ADDRESS_CREATE = 0;
    public static final int FROM_TYPE_ADDRESS_EDIT = 1;


    private TextView mTxtTitle;
    private AddressBean mAddressBean;
    /**
     * Stays at create when the intent carries no "fromtype" extra.
     */
    private int mFromType = 0;
    private SwitchButtonView mSwitchButtonView;
    /**
     * Mirrors the switch; starting true means a new address opens with the default switch on.
     */
    private boolean mIsAutoOpen = true;
    /**
     * Starts as the City named in the asset file and is replaced by each city picked on the wheel.
     */
    private String mCitySelect;
    // 1 marks the address as the default one, 0 otherwise
    private int isDefaultAddress = 1;


    /**
     * Opens the form without an address; used with FROM_TYPE_ADDRESS_EDIT, mAddressBean stays
     * null, so no fields are filled and saving sends nothing.
     */
    public static void startActivity(Context context, int fromtype) {
        Intent intent = new Intent(context, ShopAddressSelectActivity.class);
        intent.putExtra("fromtype", fromtype);
        context.startActivity(intent);
    }

    /**
     * The bean travels as the "editaddress" extra and checkParam reads it back with
     * getSerializableExtra.
     */
    public static void startActivity(Context context, AddressBean bean, int fromtype) {
        Intent intent = new Intent(context, ShopAddressSelectActivity.class);
        intent.putExtra("editaddress", bean);
        intent.putExtra("fromtype", fromtype);
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_4_mall_shopaddress_selectpage);
        // Must run first, because initSwitchButton and showViewWithType read the fields it sets.
        checkParam();
        initActionBar();
        // Views are looked up here, so this has to come before initSwitchButton and
        // showViewWithType, which write to them.
        initView();
        initSwitchButton(mAddressBean);
        // Runs after initActionBar because edit mode overwrites the title that initActionBar set.
        showViewWithType(mFromType);
    }

    private void checkParam() {
        mAddressBean = (AddressBean) getIntent().getSerializableExtra("editaddress");
        mFromType = getIntent().getIntExtra("fromtype", FROM_TYPE_ADDRESS_CREATE);
    }

    private void showViewWithType(int type) {
        // Create needs no work here: the title was already set in initActionBar and the fields
        // start empty.
        switch (type) {
            case FROM_TYPE_ADDRESS_CREATE:
                break;
            case FROM_TYPE_ADDRESS_EDIT:
                initEditAddress(mAddressBean);
                break;
        }

    }

    /**
     * The phone is stored as a number, so it is turned into text before going into the field.
     */
    private void initEditAddress(AddressBean bean) {
        if (bean != null) {
            mTxtTitle.setText("编辑收货地址");
            mEdtName.setText(bean.getFirstname());
            mEdtPhone.setText(String.valueOf(bean.getPhone()));
            mEdtAddressDetail.setText(bean.getAddress2());
            chooseAddress.setText(bean.getAddress1());
        }
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_main_mall_back_title_gray);
        mTxtTitle = (TextView) this.findViewById(R.id.title_mall_center_text);
        TextView txtRight = (TextView) this.findViewById(R.id.title_mall_right_text);
        ImageView mImgBack = (ImageView) this.findViewById(R.id.title_mall_left_back);
        ImageView imgCart = (ImageView) this.findViewById(R.id.title_mall_right_cart);

        mTxtTitle.setText("新增收货地址");
        // The back arrow closes the screen without saving anything.
        mImgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });
    }

    private void initView() {
        chooseAddress = (TextView) findViewById(R.id.choose_address);
        mButSelectSave = (Button) findViewById(R.id.address_select_save_btn);
        mEdtName = (EditText) findViewById(R.id.recipient_name);
        mEdtPhone = (EditText) findViewById(R.id.recipient_mobile);
        mEdtAddressDetail = (EditText) findViewById(R.id.address_select_detail);
        mSwitchButtonView = (SwitchButtonView) findViewById(R.id.page_mine_wiperSwitch1);
        // Only the save button is wired here; onClick tells it apart by view id.
        mButSelectSave.setOnClickListener(this);
        initWheel();
    }

    private void initSwitchButton(AddressBean bean) {
        // With no bean, as in create mode, the flags keep their start values of true and 1; an
        // is_default other than 0 or 1 also leaves them unchanged.
        if (bean != null) {
            if (bean.getIs_default() == 0) {
                mIsAutoOpen = false;
                isDefaultAddress = 0;
            } else if (bean.getIs_default() == 1) {
                mIsAutoOpen = true;
                isDefaultAddress = 1;
            }
        }
        mSwitchButtonView.setVisibility(View.VISIBLE);
        mSwitchButtonView.setChecked(mIsAutoOpen);
        // Each toggle rewrites both flags, so the value sent on save is the switch state at the
        // moment of the tap: on gives 1, off gives 0.
        mSwitchButtonView
                .setOnChangeListener(new SwitchButtonView.OnChangeListener() {
                    @Override
                    public void onChange(SwitchButtonView sb,
                            boolean state) {
                        mIsAutoOpen = state;
                        if (mIsAutoOpen) {
                            isDefaultAddress = 1;
                        } else {
                            isDefaultAddress = 0;
                        }
                    }
                });
    }

    private void initWheel() {
        chooseAddressWheel = new ChooseAddressWheel(this);
        // The listener is set before any pick can happen, so every choice reaches onAddressChange.
        chooseAddressWheel.setOnAddressChangeListener(this);
        initWheelData();
    }

    // Loads the region data for the wheel from the bundled asset file
    private void initWheelData() {
        // Each level of the parsed model is null-checked, so an unreadable or partial file leaves
        // the wheel without provinces instead of throwing; defaultValue is applied only when a
        // province list exists.
        String json = Utils.readAsset(this, "address.txt");
        AddressModel result = JsonUtil.parseJson(json, AddressModel.class);
        if (result != null) {
            AddressDtailsEntity detailsResult = result.Result;
            if (detailsResult != null) {
                mCitySelect = detailsResult.City;
                if (detailsResult.ProvinceItems != null
                        && detailsResult.ProvinceItems.Province != null) {
                    chooseAddressWheel
                            .setProvince(detailsResult.ProvinceItems.Province);
                    chooseAddressWheel.defaultValue(detailsResult.Province,
                            detailsResult.City, detailsResult.Area);
                }
            }
        }
    }

    public void addressClick(View v) {
        // Closes the soft keyboard before the wheel is shown anchored to the tapped view.
        Utils.hideKeyBoard(this);
        chooseAddressWheel.show(v);
    }

    @Override
    public void onAddressChange(String province, String city, String district) {
        mCitySelect = city;
        // Joins the three parts with single spaces, e.g. "A", "B", "C" becomes "A B C", and this
        // joined text is what gets saved as address1.
        chooseAddress.setText(province + " " + city + " " + district);
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure with a single toast: with
     * an empty name and a bad phone, only the name message appears. The phone must pass
     * StringUtil.isPhoneNum as well as being non-empty.
     */
    private boolean checkEditText() {
        boolean isCheck = true;
        if (mEdtName.getText().toString() == null || mEdtName.getText().toString().length() == 0) {
            Toast.makeText(this,"请输入收件人",Toast.LENGTH_SHORT).show();
            isCheck = false;
        } else if (mEdtPhone.getText().toString() == null || mEdtPhone.getText().toString().length() == 0) {
            Toast.makeText(this,"请输入联系电话",Toast.LENGTH_SHORT).show();
            isCheck = false;
        } else if (!StringUtil.isPhoneNum(mEdtPhone.getText().toString())) {
            Toast.makeText(this,"请输入正确的手机号",Toast.LENGTH_SHORT).show();
            isCheck = false;
        } else if (chooseAddress.getText().toString() == null || chooseAddress.getText().toString().length() == 0) {
            Toast.makeText(this,"请选择地区",Toast.LENGTH_SHORT).show();
            isCheck = false;
        } else if (mEdtAddressDetail.getText().toString() == null || mEdtAddressDetail.getText().toString().length() == 0) {
            Toast.makeText(this,"请输入详细收货地址",Toast.LENGTH_SHORT).show();
            isCheck = false;
        } else {
            isCheck = true;
        }
        return isCheck;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.address_select_save_btn:
                //地址保存
                if (checkEditText()) {
                    // Create builds a fresh bean; lastname and phone_mobile go as empty strings
                    // and the phone is parsed into a long.
                    if (mFromType == FROM_TYPE_ADDRESS_CREATE) {
                        AddressBean addressBean = new AddressBean();
                        addressBean.setAddress1(chooseAddress.getText().toString());
                        addressBean.setAddress2(mEdtAddressDetail.getText().toString());
                        addressBean.setFirstname(mEdtName.getText().toString());
                        addressBean.setLastname("");
                        addressBean.setPhone(Long.valueOf(mEdtPhone.getText().toString()));
                        addressBean.setPhone_mobile("");
                        postCreateAddress(addressBean);
                    }else if (mFromType == FROM_TYPE_ADDRESS_EDIT && mAddressBean != null) {
                        mAddressBean.setAddress1(chooseAddress.getText().toString());
                        mAddressBean.setAddress2(mEdtAddressDetail.getText().toString());
                        mAddressBean.setFirstname(mEdtName.getText().toString());
                        mAddressBean.setLastname("");
                        mAddressBean.setPhone(Long.valueOf(mEdtPhone.getText().toString()));
                        mAddressBean.setPhone_mobile("");
                        postEditAddress(mAddressBean);
                    }
                }
                break;
            default:
        }
    }

    private void postCreateAddress(AddressBean addressBeanParam) {
        // isDefaultAddress is read when the request is built, so it reflects the switch at the
        // tap; kkid and user_token from Patient identify the user.
        KKHVolleyClient.newConnection(HttpUrlType.URL_HOST_SHOP, "v2/order/createaddress/")
                .addParameter("os", "android")
                .addParameter("v", 1)
                .addParameter("action", "create")
                .addParameter("address1", addressBeanParam.getAddress1())
                .addParameter("address2", addressBeanParam.getAddress2())
                .addParameter("firstname", addressBeanParam.getFirstname())
                .addParameter("lastname", addressBeanParam.getLastname())
                .addParameter("phone", addressBeanParam.getPhone())
                .addParameter("is_default", isDefaultAddress)
                .addParameter("kkid", Patient.getKkid())
                .addParameter("user_token", Patient.getUserToken())
                .doPost(HttpUrlType.URL_HOST_SHOP, new KKHIOAgent(this, KKHIOAgent.CENTER_LOADING) {
                    @Override
                    public void success(JSONObject json) {
                        // Only status 200 closes the screen; any other status leaves the form open
                        // and shows nothing.
                        int number = json.optInt("status");
                        if (number == 200) {
                            JSONObject data = json.optJSONObject("data");
                            AddressBean addressBean = GsonUtils.parseObject(data.toString(), AddressBean.class);
                            ShopAddressSelectActivity.this.finish();
                        }

                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject failedJson) {
                        // The agent's own failure handling runs first, then this screen's toast.
                        super.failure(isTimeout, errorCode, errorMsgToUser, failedJson);
                        Toast.makeText(ShopAddressSelectActivity.this,"添加地址失败",Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void postEditAddress(AddressBean addressBeanParam) {
        // The edit request names the record by id_address and sends no lastname, unlike the create
        // request.
        KKHVolleyClient.newConnection(HttpUrlType.URL_HOST_SHOP, "v2/order/addressedit/")
                .addParameter("os", "android")
                .addParameter("v", 1)
                .addParameter("action", "create")
                .addParameter("id_address", addressBeanParam.getId_address())
                .addParameter("address1", addressBeanParam.getAddress1())
                .addParameter("address2", addressBeanParam.getAddress2())
                .addParameter("firstname", addressBeanParam.getFirstname())
                .addParameter("phone", addressBeanParam.getPhone())
                .addParameter("is_default", isDefaultAddress)
                .addParameter("kkid", Patient.getKkid())
                .addParameter("user_token", Patient.getUserToken())
                .doPost(HttpUrlType.URL_HOST_SHOP, new KKHIOAgent(this, KKHIOAgent.CENTER_LOADING) {
                    @Override
                    public void success(JSONObject json) {
                        int number = json.optInt("status");
                        // As with create, only status 200 closes the form.
                        if (number == 200) {
                            JSONObject data = json.optJSONObject("data");
                            ShopAddressSelectActivity.this.finish();
                        }

                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject failedJson) {
                        // Base failure handling runs first, then the same toast text as a failed
                        // create.
                        super.failure(isTimeout, errorCode, errorMsgToUser, failedJson);
                        Toast.makeText(ShopAddressSelectActivity.this,"添加地址失败",Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void postDefaultAddress(AddressBean addressBeanParam) {
        // Sends only id_address and the user's credentials, so the server changes nothing but the
        // default flag on that address.
        KKHVolleyClient.newConnection(HttpUrlType.URL_HOST_SHOP, "v2/order/setdefaultaddress")
                .addParameter("os", "android")
                .addParameter("v", 1)
                .addParameter("action", "create")
                .addParameter("id_address", addressBeanParam.getId_address())
                .addParameter("kkid", Patient.getKkid())
                .addParameter("user_token", Patient.getUserToken())
                .doPost(HttpUrlType.URL_HOST_SHOP, new KKHIOAgent(this, KKHIOAgent.CENTER_LOADING) {
                    @Override
                    public void success(JSONObject json) {
                        int number = json.optInt("status");
                        // Status 200 closes the screen; other statuses leave it open silently.
                        if (number == 200) {
                            JSONObject data = json.optJSONObject("data");
                            ShopAddressSelectActivity.this.finish();
                        }

                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject failedJson) {
                        // After the base handling, shows its own message for a failed default
                        // change.
                        super.failure(isTimeout, errorCode, errorMsgToUser, failedJson);
                        Toast.makeText(ShopAddressSelectActivity.this,"设置地址失败",Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
