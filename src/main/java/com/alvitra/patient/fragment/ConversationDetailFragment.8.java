package com.alvitra.patient.fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.activity.AppointDetailActivity;
import com.alvitra.patient.activity.DoctorDetailActivity;
import com.alvitra.patient.activity.OrderDetailActivity;
import com.alvitra.patient.activity.PayServiceCustomDetailActivity;
import com.alvitra.patient.activity.PictureAlbumZoomActivity;
import com.alvitra.patient.config.Preference;
import com.alvitra.patient.dialog.KKHAlertDialogFragment;
import com.alvitra.patient.greenDao.Message;
import com.alvitra.patient.greenDao.repository.MessageRepository;
import com.alvitra.patient.model.Gift;
import com.alvitra.patient.receiver.NetworkStateReceiver;
import com.alvitra.patient.ui.RoundedImageView;
import com.alvitra.patient.utility.IntentUtil;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.SystemServiceUtil;
import com.alvitra.patient.utility.ToastUtil;
import com.alvitra.patient.widget.GenericListAdapter;
import com.alvitra.patient.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;
import java.util.Locale;

public class ConversationDetailFragment extends BaseFragment implements View.OnClickListener,
        MenuItem.OnMenuItemClickListener, NetworkStateReceiver.Listener {
    /**
     * Possible states of the bottom input panel under the message list.
     */
    enum BottomPanelType {
        DEFAULT,
        VOICE,
        FACE_MODE,
        TYPE_MODE,
        MORE,
        GIFT,
    }

    long mDoctorId;

    GenericListAdapter mAdapter = new GenericListAdapter(mItems);

    class MessageItem extends GenericListItem<Message> {

        // Opens the doctor's detail page, except for the customer service account
        final void onDoctorAvatarClick(View v) {
            if (MyApplication.getInstance().getKKHServicePK() != mDoctorId) {
                MobclickAgent.onEvent(getActivity(), "Chat_Doctor_Header_Select");
                Intent intent = new Intent(getActivity(), DoctorDetailActivity.class);
                intent.putExtra("DOCTOR_ID", mDoctorId);
                startActivity(intent);
            }
        }

        /**
         * Returns false, so the long press is not reported as consumed.
         */
        boolean onViewLongClick(View v) {
            return false;
        }

        /**
         * On Android M and later, storage read permission is requested before playback; the
         * granted path and the pre-M path run the same steps in the same order.
         */
        final void onVoiceClick(final ViewHolder holder, final Message message, final boolean isMine, View v) {
            if (SystemServiceUtil.isGreaterThanTLevelM()) {
                PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(getActivity(), new String[]{"android.permission.READ_EXTERNAL_STORAGE",},
                        new PermissionsResultAction() {
                            @Override
                            public void onGranted() {
                                // 更新item
                                mAdapter.notifyDataSetChanged();
                                // 隐藏未读
                                holder.iv_read_left.setVisibility(View.GONE);
                                holder.iv_read_right.setVisibility(View.GONE);
                                // 听筒模式提示
                                if (Preference.isFlag("MEDIA_MODE_IN_CALL")) {
                                    Toast.makeText(getActivity(), "当前为听筒播放模式", Toast.LENGTH_SHORT).show();
                                }
                                // Only the first play of an unread voice message writes the read
                                // flag to the repository by mpk and to the message; later plays go
                                // straight to playback.
                                if (!message.getIsVoiceRead()) {
                                    MessageRepository.setRead(message.getMpk());
                                    message.setIsVoiceRead(true);
                                    setData(message);
                                    mAdapter.notifyDataSetChanged();
                                }
                                // getData() is read after setData(message), so playback uses the
                                // message object just marked as read.
                                initVoice(holder.iv_voice_listening, getData().getVoice()
                                        .getVoicePath(), isMine);
                            }

                            @Override
                            public void onDenied(String permission) {
                                // The denied permission name is put into message_denied using the
                                // device locale.
                                String str = String.format(Locale.getDefault(), getString(R.string.message_denied), permission);
                                ToastUtil.showShort(getActivity(), str);
                            }
                        });
            } else {
                // 更新item
                mAdapter.notifyDataSetChanged();
                // 隐藏未读
                holder.iv_read_left.setVisibility(View.GONE);
                holder.iv_read_right.setVisibility(View.GONE);
                // 听筒模式提示
                if (Preference.isFlag("MEDIA_MODE_IN_CALL")) {
                    Toast.makeText(getActivity(), "当前为听筒播放模式", Toast.LENGTH_SHORT).show();
                }
                if (!message.getIsVoiceRead()) {
                    MessageRepository.setRead(message.getMpk());
                    message.setIsVoiceRead(true);
                    setData(message);
                    mAdapter.notifyDataSetChanged();
                }
                initVoice(holder.iv_voice_listening, getData().getVoice()
                        .getVoicePath(), isMine);
            }
        }

        /**
         * The order detail screen gets only the order pk taken from the message.
         */
        final void onDrugMessageClick(Message message, View view) {
            MobclickAgent.onEvent(getActivity(), "Chat_Drug_Message_Select");
            Intent intent = new Intent(getActivity(), OrderDetailActivity.class);
            intent.putExtra("order_pk", message.getOrder().getOrderPk());
            startActivity(intent);
        }

        /**
         * The appointment detail screen gets only the appointment pk taken from the message.
         */
        final void onAppointMessageClick(Message message, View v) {
            MobclickAgent.onEvent(getActivity(), "Chat_Appointment_Message_Select");
            Intent intent = new Intent(getActivity(), AppointDetailActivity.class);
            intent.putExtra("pk", message.getAppoint().getPk());
            startActivity(intent);
        }

        /**
         * This opens the doctor from the contact card, not the conversation's doctor in mDoctorId.
         */
        final void onContactMessageClick(Message message, View v) {
            MobclickAgent.onEvent(getActivity(), "Chat_Contact_Message_Select");
            Intent intent = new Intent();
            intent.setClass(getActivity(), DoctorDetailActivity.class);
            intent.putExtra("DOCTOR_ID", message.getContact()
                    .getDoctorPk());
            getActivity().startActivity(intent);
        }

        /**
         * The chat id and timestamp go along with the picture URL, and the source screen is passed
         * as the enum name string.
         */
        final void onPicMessageClick(Message message, View v) {
            MobclickAgent.onEvent(getActivity(), "Chat_Pic_Message_Select");
            Intent intent = new Intent();
            intent.setClass(getActivity(), PictureAlbumZoomActivity.class);
            intent.putExtra("TAG_PIC", message.getPic().getPicUrl());
            intent.putExtra("CHAT_ID", message.getChatId());
            intent.putExtra("TAG_TS", message.getTs());
            intent.putExtra("where_do_you_come_from",
                    PictureAlbumZoomActivity.FromWhere.CONVERSATION_DETAIL.name());
            startActivity(intent);
        }

        /**
         * GFT and FGT share the dialog layout and non-cancelable setup but use different text keys
         * and images; any other type does nothing here.
         */
        final void onGiftMessageClick(Message message, View v) {
            if (message.getMessageType() == Message.MessageType.GFT) {
                MobclickAgent.onEvent(getActivity(), "Chat_Message_Gift_Click");
                String msg = "";
                // Expiry picks only the dialog message; the title always shows the gift amount.
                if (ConversationDetailFragment.giftIsExpired(message.getGift().getGiftExpiredTs())) {
                    msg = ResUtil.getStringRes(R.string.apple_expired);
                }else {
                    msg = ResUtil.getStringRes(R.string.apple_not_expired);
                }
                KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
                alert.setTitle(String.format(ResUtil.getStringRes(R.string.apple_amount), message.getGift().getGiftAmount()));
                alert.setMessage(msg);
                // The GFT image depends on the gift amount, while FGT always uses the same image.
                alert.setImageId(Gift.getGiftImageId(message.getGift().getGiftAmount()));
                alert.setPositiveButtonText(ResUtil.getStringRes(R.string.i_know));
                alert.setPositiveButton(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                alert.setLayoutId(R.layout.frag_alert_custom_image);
                // With cancel turned off, the "i_know" button is the only way to close the dialog.
                alert.setSupportCancel(false);
                getFragmentManager().beginTransaction().add(alert, "ALERT").commit();
            }else if(message.getMessageType() == Message.MessageType.FGT){
                String msg = "";
                if (ConversationDetailFragment.giftIsExpired(message.getGift().getGiftExpiredTs())) {
                    msg = ResUtil.getStringRes(R.string.tips_4_fast_apple_dialog_expired);
                }else {
                    msg = ResUtil.getStringRes(R.string.tips_4_fast_apple_dialog_1);
                }
                KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
                alert.setTitle(String.format(ResUtil.getStringRes(R.string.fast_apple_count), message.getGift().getGiftAmount()));
                alert.setMessage(msg);
                alert.setImageId(R.drawable.popup_apples_fast);
                alert.setPositiveButtonText(ResUtil.getStringRes(R.string.i_know));
                alert.setPositiveButton(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                alert.setLayoutId(R.layout.frag_alert_custom_image);
                alert.setSupportCancel(false);
                getFragmentManager().beginTransaction().add(alert, "ALERT").commit();
            }
        }

        /**
         * The custom service screen is keyed by the record pk of the service message.
         */
        final void onCustomServiceClick(Message message, View v) {
            Intent intent = new Intent(getActivity(), PayServiceCustomDetailActivity.class);
            intent.putExtra("CUSTOM_SERVICE_PK", message.getCustomServiceMessage().getRecordPk());
            startActivity(intent);
        }

        /**
         * Online, the resend waits for the user to confirm in a dialog; offline, nothing is sent
         * and only a toast is shown.
         */
        final void onResendClick(final ViewHolder holder, View v) {
            MobclickAgent.onEvent(getActivity(), "Chat_Resend_Message_Select");
            if (SystemServiceUtil.checkNetworkStatus(getActivity())) {
                KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
                alert.setMessage(ResUtil.getStringRes(R.string.confirm_send_msg_service));
                alert.setNegativeButtonText("取消");
                alert.setPositiveButtonText("确定");
                alert.setPositiveButton(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The type is read from getData() when the user confirms. Only TXT goes
                        // through checkMessageCharge; PIC and GFT are posted again directly with 0
                        // and true, and other types are not resent.
                        if (getData().getMessageType() == Message.MessageType.TXT) {
                            checkMessageCharge(getData());
                        } else if (getData().getMessageType() == Message.MessageType.PIC) {
                            postSendMessage(getData(), 0, true);
                        }else if(getData().getMessageType() == Message.MessageType.GFT) {
                            postSendMessage(getData(), 0, true);
                        }
                    }
                });
                alert.setSupportCancel(true);
                getActivity().getFragmentManager().beginTransaction().add(alert, "ALERT").commit();
            }else {
                // The error icon is enabled again so the user can retry once the network is back.
                holder.sendErrorLeft.setEnabled(true);
                Toast.makeText(getActivity(), "请检查网络", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * The dialog shows only when the message type equals none of the Message.MessageType
         * constants; for any known type this click does nothing.
         */
        final void onUnsupportedClick(Message message, View v) {
            boolean isPop = true;
            for (Message.MessageType messageType : Message.MessageType.values()) {
                if (message.getMessageType() == messageType) {
                    isPop = false;
                }
            }
            if (isPop) {
                KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
                alert.setMessage(ResUtil.getStringRes(R.string.type_not_supported));
                alert.setPositiveButtonText("返回");
                alert.setPositiveButton(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(IntentUtil.createIntentPhoneCall("400-000-0000"));
                    }
                });
                // Back press and outside taps do not close this dialog, so its single button is
                // the way out.
                alert.setSupportCancel(false);
                getFragmentManager().beginTransaction().add(alert, "ALERT").commit();
            }
        }

        /**
         * A message that already carries a URL opens it directly; without one, the article is
         * first fetched by its PK.
         */
        final void onArticleClick(Message message, View v) {
            if (StringUtil.isNotBlank(message.getArticle().getArticleUrl())) {
                goToArticleDetailActivity(message.getArticle());
            } else {
                getArticleDetail(message.getArticle().getPK());
            }
        }

        class ViewHolder {
            View left;
            View right;
            ImageView avatarRightImg;
            ImageView avatarLeftImg;
            ImageView sendErrorLeft;
            View reSendView;
            LinearLayout content;
            ImageView imageView;
            ViewGroup.LayoutParams imageViewLayoutParams;
            View textLayout;
            TextView textView;
            View giftAmountLayout;
            TextView giftAmountShow;
            TextView giftSendStatusShow;
            View orderView;
            ImageView orderImage;
            TextView orderNameTextView;
            TextView quantityTextView;
            TextView statusDescTextView;
            View bcArtView;
            TextView artTitle;
            TextView artMsg;
            RoundedImageView artPic;
            View contactView;
            ImageView avatarImage;
            TextView doctorNameTextView;
            TextView doctorTitleTextView;
            TextView departmentTextView;
            TextView hospitalTextView;
            View appointView;
            TextView mAppointStatusDescTextView;
            TextView mAppointDayOfWeekTextView;
            TextView mAppointAmOrPmTextView;
            TextView mAppointDetailStausTextView;
            View voiceView;
            RelativeLayout voiceLengthView;
            View voiceTimesLeftView;
            View voiceTimesRightView;
            ImageView iv_read_left;
            TextView tv_times_left;
            ImageView iv_read_right;
            TextView tv_times_right;
            ImageView iv_voice_listening;
            View giftView;
            ImageView giftImage;
            TextView giftAmount;
            View customServiceView;
            TextView customServiceStatusTextView;
            TextView customServicePatientMessageTextView;
            View ufhLayout;
            TextView ufhTitleView;
            TextView ufhTimeAndNameView;
            View otherServiceView;
            TextView otherServiceTitleView;
            TextView otherServiceInfoView;
            View consultationView;
            TextView consultationTitleView;
            TextView consultationInfoView;
            View visitTemplateView;
            TextView visitTemplateNameView;
            View mdtView;
            TextView mdtContentView;
            View remView;
            ImageView remPicImg;
            TextView remTitleView;
            TextView remDescView;
            ImageView couponView;
            View servicePhoneView;
            TextView servicePhoneDescView;
            View serviceVideoView;
            TextView serviceVideoDescView;

            /**
             * Every row view is looked up once here. The layout must contain R.id.image, because
             * its layout params are read straight away; other ids missing from a layout leave
             * their field null.
             */
            ViewHolder(View view) {
                left = view.findViewById(R.id.leftpadding);
                right = view.findViewById(R.id.rightpadding);
                avatarRightImg = (ImageView) view.findViewById(R.id.avatar_right_img);
                avatarLeftImg = (ImageView) view.findViewById(R.id.avatar_left_img);
                sendErrorLeft = (ImageView) view.findViewById(R.id.send_error_left);
                reSendView = view.findViewById(R.id.re_send_view);
                content = (LinearLayout) view.findViewById(R.id.content);
                imageView = (ImageView) view.findViewById(R.id.image);
                // The image's layout params are kept so its size can be changed later without
                // fetching them again.
                imageViewLayoutParams = imageView.getLayoutParams();
                textLayout = view.findViewById(R.id.text_layout);
                textView = (TextView) view.findViewById(R.id.text);
                giftAmountLayout = view.findViewById(R.id.gift_amount_layout);
                giftAmountShow = (TextView) view.findViewById(R.id.gift_amount_show);
                giftSendStatusShow = (TextView) view.findViewById(R.id.gift_send_status_show);
                orderView = view.findViewById(R.id.order_view);
                orderImage = (ImageView) view.findViewById(R.id.order_img);
                orderNameTextView = (TextView) view.findViewById(R.id.order_name_show);
                quantityTextView = (TextView) view.findViewById(R.id.quantity_show);
                statusDescTextView = (TextView) view.findViewById(R.id.status_desc_show);
                bcArtView = view.findViewById(R.id.article_layout);
                artTitle = (TextView) view.findViewById(R.id.article_title);
                artMsg = (TextView) view.findViewById(R.id.article_msg);
                artPic = (RoundedImageView) view.findViewById(R.id.article_pic);
                contactView = view.findViewById(R.id.contact_view);
                avatarImage = (ImageView) view.findViewById(R.id.avatar);
                doctorNameTextView = (TextView) view.findViewById(R.id.doctor_name);
                doctorTitleTextView = (TextView) view.findViewById(R.id.doctor_title);
                departmentTextView = (TextView) view.findViewById(R.id.department);
                hospitalTextView = (TextView) view.findViewById(R.id.hospital);
                appointView = view.findViewById(R.id.appoint_view);
                mAppointStatusDescTextView = (TextView) view.findViewById(R.id.appoint_status_desc_show);
                mAppointDayOfWeekTextView = (TextView) view.findViewById(R.id.day_of_week_show);
                mAppointAmOrPmTextView = (TextView) view.findViewById(R.id.am_or_pm_show);
                mAppointDetailStausTextView = (TextView) view.findViewById(R.id.appoint_detail_status_show);
                voiceView = view.findViewById(R.id.voice_view);
                voiceLengthView = (RelativeLayout) view.findViewById(R.id.voice_length);
                voiceTimesLeftView = view.findViewById(R.id.voice_times_left);
                voiceTimesRightView = view.findViewById(R.id.voice_times_right);
                iv_read_left = (ImageView) view.findViewById(R.id.iv_read_left);
                tv_times_left = (TextView) view.findViewById(R.id.tv_times_left);
                iv_read_right = (ImageView) view.findViewById(R.id.iv_read_right);
                tv_times_right = (TextView) view.findViewById(R.id.tv_times_right);
                iv_voice_listening = (ImageView) view.findViewById(R.id.iv_voice_listening);
                giftView = view.findViewById(R.id.gift_view);
                giftImage = (ImageView) view.findViewById(R.id.gift_image);
                giftAmount = (TextView) view.findViewById(R.id.gift_amount);
                customServiceView = view.findViewById(R.id.custom_service_view);
                customServiceStatusTextView = (TextView) view.findViewById(R.id.custom_service_status_desc_show);
                customServicePatientMessageTextView = (TextView) view.findViewById(R.id.custom_service_patient_message_show);
                ufhLayout = view.findViewById(R.id.ufh_appointment_layout);
                ufhTitleView = (TextView) view.findViewById(R.id.ufh_title_tv);
                ufhTimeAndNameView = (TextView) view.findViewById(R.id.ufh_time_and_name_tv);
                otherServiceView = view.findViewById(R.id.other_service_layout);
                otherServiceTitleView = (TextView) view.findViewById(R.id.other_service_title_tv);
                otherServiceInfoView = (TextView) view.findViewById(R.id.other_service_time_hospital_fee_tv);
                consultationView = view.findViewById(R.id.consultation_layout);
                consultationTitleView = (TextView) view.findViewById(R.id.consultation_title_tv);
                consultationInfoView = (TextView) view.findViewById(R.id.consultation_name_department_fee_tv);
                visitTemplateView = view.findViewById(R.id.visit_template_view);
                visitTemplateNameView = (TextView) view.findViewById(R.id.visit_template_name_tv);
                mdtView = view.findViewById(R.id.mdt_view);
                mdtContentView = (TextView) view.findViewById(R.id.mdt_content_tv);
                remView = view.findViewById(R.id.recommend_goods_view);
                remPicImg = (ImageView) view.findViewById(R.id.rem_pic_img);
                remTitleView = (TextView) view.findViewById(R.id.rem_title_tv);
                remDescView = (TextView) view.findViewById(R.id.rem_desc_tv);
                couponView = (ImageView) view.findViewById(R.id.coupon_icon);
                servicePhoneView = view.findViewById(R.id.service_phone_view);
                servicePhoneDescView = (TextView) view.findViewById(R.id.service_phone_desc_tv);
                serviceVideoView = view.findViewById(R.id.service_video_view);
                serviceVideoDescView = (TextView) view.findViewById(R.id.service_video_desc_tv);
                // The holder is stored as the view tag so a reused row view can get it back
                // without new lookups.
                view.setTag(this);
            }
        }
    }
}
