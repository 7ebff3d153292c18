/*
 * Lists the paid flash-gift options for the current patient and sends a chosen one to a doctor.
 * onCreate sets up the action bar and views, reads the doctor pk from the intent and fetches the
 * options into mItems. onResume rebinds the apple balance and the highlighted tip each time the
 * screen returns, such as after a purchase. Each row's button calls sendFlashGifts, which disables
 * the button and posts the request. On success it deducts amount plus fee from the local balance,
 * posts a SendFlashGiftEvent and finishes; on failure it re-enables the button and picks a dialog
 * or toast by error code.
 */
package com.alvitra.patient.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.dialog.KKHAlertDialogFragment;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.domain.event.SendFlashGiftEvent;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.manager.ActionBarFactory;
import com.alvitra.patient.model.FastApple;
import com.alvitra.patient.utility.MyHandlerManager;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.ToastUtil;
import com.alvitra.patient.widget.GenericListAdapter;
import com.alvitra.patient.widget.GenericListItem;
import com.alvitra.patient.widget.SimpleListItemCollection;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FastAppleActivity extends BaseActivity implements View.OnClickListener {

    TextView       mTips4FastAppleTv;
    TextView       mAppleCountTv;
    ListView       mListView;

    SimpleListItemCollection<FastAppleItem> mItems    = new SimpleListItemCollection<FastAppleItem>();
    GenericListAdapter                      mAdapter  = new GenericListAdapter(
                                                              mItems);

    /**
     * Read from the "patient_pk" intent extra, 0 when absent, and sent as doctor_pk in the send
     * request.
     */
    long           mDoctorPk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fast_apple);

        initActionBar();
        initViews();
        initData();
        getFastGifts();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinding here, not in onCreate, lets the count reflect purchases made in
        // BuyGiftsActivity, which the not-enough dialog can open.
        bindData();
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(ResUtil.getStringRes(R.string.quicken_reply));
        findViewById(R.id.left).setOnClickListener(this);
    }

    private void initViews() {
        mTips4FastAppleTv = (TextView) findViewById(R.id.tips_4_fast_apple_txt);
        mAppleCountTv = (TextView) findViewById(R.id.my_apple_count);

        mListView = (ListView) findViewById(R.id.list);
    }

    private void initData() {
        mDoctorPk = getIntent().getLongExtra("patient_pk", 0l);
    }

    private void bindData() {
        // Shows the locally held balance, which sendFlashGifts lowers on success without
        // refetching.
        mAppleCountTv.setText(String.valueOf(Patient.getGiftAmount()));
        StringUtil.highLight(
                mTips4FastAppleTv,
                ResUtil.getResources().getString(R.string.tips_4_fast_apple),
                ResUtil.getResources().getString(R.string.fifteen_minutes));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.left:
            finish();
            break;
        }
    }

    private void popAppleNotEnough() {
        // The positive button opens BuyGiftsActivity and the negative button only dismisses. With
        // cancel disabled the user must pick one of the two.
        final KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
        alert.setMessage(ResUtil.getStringRes(R.string.apple_not_enough_title));
        alert.setPositiveButtonText(ResUtil.getStringRes(R.string.go_to_buy));
        alert.setPositiveButton((dialog, which) -> {
            Intent intent = new Intent(FastAppleActivity.this,
                    BuyGiftsActivity.class);
            startActivity(intent);
        });
        alert.setNegativeButtonText(ResUtil.getStringRes(R.string.buy_later));
        alert.setNegativeButton((dialog, which) -> {
        });
        alert.setSupportCancel(false);
        MyHandlerManager.showDialog(myHandler, alert);
    }

    private void popErrorDialog(String errorMsgToUser) {
        KKHAlertDialogFragment dialog = new KKHAlertDialogFragment();
        dialog.setMessage(errorMsgToUser);
        dialog.setNegativeButtonText(ResUtil.getResources().getString(
                R.string.i_know));
        dialog.setNegativeButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.setSupportCancel(true);
        // commitAllowingStateLoss lets the dialog be added even if the failure callback arrives
        // after the activity saved its state; the dialog may then be lost on restore.
        getFragmentManager().beginTransaction().add(dialog, "ALERT").commitAllowingStateLoss();
    }

    private void getFastGifts() {
        KKHVolleyClient
                .newConnection(
                        String.format("patients/%d/gifts/flash_gifts/",
                                Patient.getPK()))
                .doGet(new KKHIOAgent(this, KKHIOAgent.CENTER_LOADING) {
                    @Override
                    public void success(JSONObject data) {
                        // The whole response is parsed into one FastApple whose list holds the
                        // options, one row each.
                        FastApple apple = new FastApple(data);
                        ArrayList<FastApple> apples = apple.getList();
                        mItems.clear();
                        for (int i = 0; i < apples.size(); i++) {
                            mItems.addItem(new FastAppleItem(apples.get(i)));
                        }
                        mListView.setAdapter(mAdapter);
                    }
                });
    }

    private void sendFlashGifts(FastApple fastApple, TextView presentBtn) {
        // Disabling the button stops a second tap from sending a duplicate gift while this request
        // is pending. Failure re-enables it, and success finishes the activity.
        presentBtn.setEnabled(false);
        KKHVolleyClient
                .newConnection(
                        String.format("patients/%d/gifts/send_flash_gift/",
                                Patient.getPK()))
                .addParameter("flash_gift_pk", fastApple.getPk())
                .addParameter("doctor_pk", mDoctorPk)
                .doPost(new KKHIOAgent(this, KKHIOAgent.CENTER_LOADING) {
                    @Override
                    public void success(JSONObject data) {
                        // The local balance drops by amount plus fee, e.g. amount 10 and fee 2
                        // lower it by 12. The event carries only the amount (10) and the response.
                        Patient.decreaseGiftAmount(fastApple.getAmount()
                                + fastApple.getFee());
                        eventBus.post(new SendFlashGiftEvent(fastApple
                                .getAmount(), data));
                        FastAppleActivity.this.finish();
                    }

                    @Override
                    public void failure(boolean timeout, int errorCode,
                            String errorMsgToUser, JSONObject jsonObject) {
                        // Default failure handling runs first. Then 4001 opens the buy dialog, 400
                        // shows the server message in a dialog, and 400503 shows it as a short
                        // toast; any other code gets only the default handling.
                        super.failure(timeout, errorCode, errorMsgToUser,
                                jsonObject);
                        presentBtn.setEnabled(true);
                        if (errorCode == 4001) {
                            popAppleNotEnough();
                        } else if (errorCode == 400) {
                            popErrorDialog(errorMsgToUser);
                        } else if (errorCode == 400503) {
                            ToastUtil.showMidShort(FastAppleActivity.this,
                                    errorMsgToUser);
                        }
                    }
                });
    }

    /**
     * One row per flash-gift option, with its amount, fee and a send button.
     */
    class FastAppleItem extends GenericListItem<FastApple> {
        final static int LAYOUT = R.layout.fast_apple_item;

        public FastAppleItem(FastApple fastApple) {
            super(fastApple, R.layout.fast_apple_item, true);
        }

        public boolean isInteractive() {
            return true;
        }

        public void prepareView(View view) {
            super.prepareView(view);
            final FastApple fastApple = getData();
            ViewHolder viewHolder;
            if (view.getTag() != null && view.getTag() instanceof ViewHolder) {
                viewHolder = (ViewHolder) view.getTag();
            } else {
                viewHolder = new ViewHolder(view);
                // Caching the holder in the tag lets a recycled view skip the findViewById
                // lookups.
                view.setTag(viewHolder);
            }

            // The amount is followed by a counter suffix, e.g. 5 becomes "5个".
            viewHolder.amountTv.setText(fastApple.getAmount() + "个");
            viewHolder.feeTv.setText(String.format(
                    ResUtil.getStringRes(R.string.emergency_fee),
                    fastApple.getFee()));

            // The listener is replaced on every bind, so a recycled row's button always sends the
            // option it currently shows.
            viewHolder.presentBtn
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Map<String, String> params = new HashMap<String, String>();
                            // Analytics parameters are strings, so the amount is concatenated onto
                            // an empty string.
                            params.put("amount", "" + fastApple.getAmount());
                            MobclickAgent.onEvent(FastAppleActivity.this,
                                    "Flash_Gift_Send", params);
                            sendFlashGifts(fastApple, viewHolder.presentBtn);
                        }
                    });
        }

        class ViewHolder {
            public TextView amountTv;
            public TextView feeTv;
            public TextView presentBtn;

            public ViewHolder(View view) {
                this.amountTv = (TextView) view
                        .findViewById(R.id.fast_apple_amount);
                this.feeTv = (TextView) view.findViewById(R.id.fast_apple_fee);
                this.presentBtn = (TextView) view
                        .findViewById(R.id.present_btn);
            }
        }
    }

}
