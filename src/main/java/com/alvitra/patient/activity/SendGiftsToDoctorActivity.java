/*
 * Lets the patient pick a gift for a doctor on a question and send it, spending from their gift
 * balance. onCreate reads the doctor name, picture URL and question pk from the intent.
 * initActionBar, initView and initData then build the title, the click handler and a grid with one
 * GiftItem per entry of Gift.getGiftArray(). A tap compares the chosen gift's amount with
 * Patient.getGiftAmount(): too much opens a dialog leading to BuyGiftsActivity, otherwise sendGift
 * posts it. On success the balance is reduced locally in the label, in Preference and on the
 * current Patient, and the screen closes.
 */
package com.alvitra.patient.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.config.Constant;
import com.alvitra.patient.config.Preference;
import com.alvitra.patient.dialog.KKHAlertDialogFragment;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.manager.ActionBarFactory;
import com.alvitra.patient.model.Gift;
import com.alvitra.patient.ui.RoundedImageView;
import com.alvitra.patient.utility.BitmapUtil;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.MyHandlerManager;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.SystemServiceUtil;
import com.alvitra.patient.utility.ThemeUtil;
import com.alvitra.patient.utility.ToastUtil;
import com.alvitra.patient.widget.ComplexListItemCollection;
import com.alvitra.patient.widget.GenericListAdapter;
import com.alvitra.patient.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SendGiftsToDoctorActivity extends BaseActivity {

    RoundedImageView mAvatarView;
    GridView mGiftGridView;
    TextView mTitleTextView;
    TextView mGiftBalanceShow;

    /**
     * Gift amounts indexed by grid position. Each GiftItem stores only its index into this array,
     * and the same index is used for Constant.GIFT_IMAGES and the gifts_desc_array resource.
     */
    int[] giftsArray;


    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);

    private String doctorName, doctorPicUrl;

    /**
     * Question the gift is attached to. It defaults to 0 when the QUESTION_PK extra is absent, and
     * that value then goes into the request path as questions/0/.
     */
    private long mQuestionPk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = SystemServiceUtil.getLayoutInflater();
        View rootView = inflater.inflate(R.layout.activity_send_gift_to_doctor, null);
        setContentView(rootView);
        ThemeUtil.applyTheme(rootView);

        doctorName = getIntent().getStringExtra("DOCTOR_NAME");
        doctorPicUrl = getIntent().getStringExtra("DOCTOR_PIC_URL");
        mQuestionPk = getIntent().getLongExtra("QUESTION_PK", 0L);
        // Must be loaded before initView and initData, which both index into it.
        giftsArray = Gift.getGiftArray();

        initActionBar();
        initView();
        initData();

    }

    private void initView() {
        mAvatarView = (RoundedImageView) findViewById(R.id.avatar_profile);
        mGiftGridView = (GridView) findViewById(R.id.gift_gv);
        mGiftBalanceShow = (TextView) findViewById(R.id.gift_balance_show);

        mGiftGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item's data is the gift index, not the amount; the amount is looked up from
                // giftsArray.
                final int giftIndex = (Integer) mItems.getItem(position).getData();
                int giftAmount = giftsArray[giftIndex];
                Map<String, String> properties = new HashMap<String, String>();
                properties.put("gift_amount", String.valueOf(giftAmount));
                MobclickAgent.onEvent(myHandler.activity, "Send_Gift_To_Doctor_Select", properties);
                int totalGiftAmount = Patient.getGiftAmount();
                // Only the locally cached balance is checked. Example: with a balance of 10, a
                // gift of 20 opens the dialog and a gift of 5 calls sendGift(5); a gift equal to
                // the balance is allowed.
                if (giftAmount > totalGiftAmount) { // not enough
                    showGiftNotEnoughDialog();
                } else {
                    sendGift(giftAmount);
                }
            }
        });
    }

    private void initData() {
        mGiftBalanceShow.setText(
                String.format(
                        ResUtil.getStringRes(R.string.gifts_balance),
                        Patient.getGiftAmount())
        );

        // A blank name is replaced before it is used to draw the circular name avatar, so that
        // image is built from the default name rather than a blank one.
        if (StringUtil.isBlank(doctorName)) {
            doctorName = ResUtil.getStringRes(R.string.default_doctor_name);
        }
        ImageManager.imageLoader(doctorPicUrl, mAvatarView, BitmapUtil.createCircularImageByName(doctorName, mAvatarView));

        // Clearing first keeps the items from doubling if initData runs again.
        mItems.clear();

        for (int i = 0; i < giftsArray.length; ++i) {
            mItems.addItem(new GiftItem(i));
        }

        mGiftGridView.setAdapter(mAdapter);
    }

    /**
     * Builds the insufficient-balance dialog. The negative button only logs an analytics event,
     * and the positive one opens BuyGiftsActivity.
     */
    private void showGiftNotEnoughDialog() {
        KKHAlertDialogFragment dialogFragment = new KKHAlertDialogFragment();
        dialogFragment.setSupportCancel(true);
        dialogFragment.setMessage(ResUtil.getStringRes(R.string.gift_not_enough));
        dialogFragment.setNegativeButtonText(
                ResUtil.getStringRes(R.string.said_after)
        );

        dialogFragment.setNegativeButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MobclickAgent.onEvent(myHandler.activity, "Send_Gift_To_Doctor_Gift_Dialog_Not_Enough_i_know");
            }
        });

        dialogFragment.setPositiveButtonText(
                ResUtil.getStringRes(R.string.buy_more)
        );

        dialogFragment.setPositiveButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(myHandler.getActivity(), BuyGiftsActivity.class);
                startActivity(intent);
            }
        });

        MyHandlerManager.showDialog(myHandler, dialogFragment);
    }

    /**
     * Posts the gift to the question's addgift endpoint as sent by a patient, with the chosen
     * amount. The KKHIOAgent built with CENTER_LOADING receives the result in success or failure.
     */
    private void sendGift(final int amount) {
        KKHVolleyClient.newConnection(String.format("duty_office/questions/%d/messages/addgift/", mQuestionPk))
                .addParameter("from_type", "PAT")
                .addParameter("gift_pk", 1)
                .addParameter("amount", amount)
                .doPost(new KKHIOAgent(SendGiftsToDoctorActivity.this, KKHIOAgent.CENTER_LOADING) {
                    @Override
                    public void success(JSONObject json) {
                        ToastUtil.showMidShortView(myHandler.getActivity(),
                                R.drawable.ovl_tick_success, R.string.present_success);


                        // The new balance is computed client-side from the cached amount, not read
                        // from the response. Example: cached 10 and amount 5 give 5, which is
                        // shown, stored under TAG_TOTAL_GIFT_AMOUNT and set on the current
                        // Patient.
                        int giftAmount = Patient.getGiftAmount();
                        int newGiftAmount = giftAmount - amount;
                        mGiftBalanceShow.setText(
                                String.format(
                                        ResUtil.getStringRes(R.string.gifts_balance),
                                        newGiftAmount)
                        );

                        Preference.putInt("TAG_TOTAL_GIFT_AMOUNT", newGiftAmount);

                        Patient.currentPatient().setGiftAmount(newGiftAmount);

                        // Closing only on success keeps the screen open after a failure, so
                        // another gift can be picked.
                        finish();
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject json) {
                        // The superclass handling runs first. The extra dialog appears only for
                        // error code 4001 with a non-blank message, and shows that message with a
                        // single acknowledge button; other failures get nothing beyond what
                        // super.failure does.
                        super.failure(isTimeout, errorCode, errorMsgToUser, json);
                        if (StringUtil.isNotBlank(errorMsgToUser)) {
                            if (errorCode == 4001) {
                                KKHAlertDialogFragment dialogFragment = new KKHAlertDialogFragment();
                                dialogFragment.setSupportCancel(true);
                                dialogFragment.setMessage(errorMsgToUser);

                                dialogFragment.setNegativeButtonText(
                                        ResUtil.getStringRes(R.string.i_know));

                                MyHandlerManager.showDialog(myHandler, dialogFragment);
                            }
                        }
                    }
                });
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);

        // 获取 title bar
        mTitleTextView = (TextView) findViewById(R.id.title);
        mTitleTextView.setText(
                String.format(
                        ResUtil.getStringRes(R.string.send_apple_to_doctor),
                        doctorName)
        );

        // 返回
        ImageView mLeftView = (ImageView) findViewById(R.id.left);
        mLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Grid cell for one gift, whose Integer data is the index into giftsArray. prepareView fills
     * the amount text, image and description from three parallel arrays at that index, so
     * Constant.GIFT_IMAGES and gifts_desc_array need at least as many entries as giftsArray.
     */
    private class GiftItem extends GenericListItem<Integer> {
        static final int LAYOUT = R.layout.cell_gift_to_doctor;

        public GiftItem(int index) {
            super(index, LAYOUT, true);
        }

        @Override
        public boolean isInteractive() {
            return false;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            TextView giftAmountView = (TextView) view.findViewById(R.id.gift_amount_show);
            ImageView giftImageView = (ImageView) view.findViewById(R.id.gift_img);
            TextView giftDescView = (TextView) view.findViewById(R.id.gift_desc_show);

            giftAmountView.setText(String.format(
                    ResUtil.getStringRes(R.string.apple_count_without_blank),
                    giftsArray[getData()])
            );
            giftImageView.setImageResource(Constant.GIFT_IMAGES[getData()]);
            giftDescView.setText(ResUtil.getResources().getStringArray(R.array.gifts_desc_array)[getData()]);
        }
    }
}
