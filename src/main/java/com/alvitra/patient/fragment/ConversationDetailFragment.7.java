package com.alvitra.patient.fragment;

import android.content.Intent;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.activity.AppointDetailActivity;
import com.alvitra.patient.activity.BaseWebViewForCopyActivity;
import com.alvitra.patient.activity.BaseWebViewForPayActivity;
import com.alvitra.patient.activity.ChargeActivity;
import com.alvitra.patient.activity.DoctorProfileActivity;
import com.alvitra.patient.activity.RecvAndSendMessageActivity;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.greenDao.Doctor;
import com.alvitra.patient.greenDao.Message;
import com.alvitra.patient.greenDao.Message.CouponType;
import com.alvitra.patient.greenDao.Message.MessageType;
import com.alvitra.patient.greenDao.Message.UserType;
import com.alvitra.patient.log.LogWrapper;
import com.alvitra.patient.model.Appoint;
import com.alvitra.patient.model.CustomService;
import com.alvitra.patient.model.Gift;
import com.alvitra.patient.receiver.NetworkStateReceiver;
import com.alvitra.patient.utility.BitmapUtil;
import com.alvitra.patient.utility.DateTimeUtil;
import com.alvitra.patient.utility.DisplayUtil;
import com.alvitra.patient.utility.FileUtil;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.ImageUtil;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.widget.GenericListItem;
import com.alvitra.patient.widget.MyDialog;
import com.umeng.analytics.MobclickAgent;
import java.net.URL;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationDetailFragment extends BaseFragment implements View.OnClickListener,MenuItem.OnMenuItemClickListener, NetworkStateReceiver.Listener {

    /**
     * Number of gifts credited back to the patient when a failed appointment is cancelled from the
     * error dialog.
     */
    int giftAmount;
    Doctor doctor;
    long mDoctorId;

    /**
     * Set true whenever a voice row is tapped; together with mLastVoicePath it decides whether a
     * bind resets a voice row's icon.
     */
    private boolean canPlaying = true;

    /**
     * Path of the voice most recently started from this list; kept non-null from the first voice
     * bind onward.
     */
    private String mLastVoicePath;

    /**
     * One chat row. Each bind resets the recycled views, fills the one matching the message type,
     * then picks a side, avatar and background.
     */
    class MessageItem extends GenericListItem<Message> {

        @Override
        public void prepareView(View view) {
            super.prepareView(view);

            final ViewHolder holder;
            // Reuses the holder stored in the view's tag; any other tag or no tag gets a fresh
            // holder.
            if (view.getTag() != null && view.getTag() instanceof ViewHolder) {
                holder = (ViewHolder) view.getTag();
            } else {
                holder = new ViewHolder(view);
            }

            // Rows are recycled, so every content view is hidden first and each branch below shows
            // only its own; any new content view must be added to this list too, or it keeps the
            // visibility it had from the row it was last used for.
            holder.orderView.setVisibility(View.GONE);
            holder.bcArtView.setVisibility(View.GONE);
            holder.contactView.setVisibility(View.GONE);
            holder.textLayout.setVisibility(View.GONE);
            holder.imageView.setVisibility(View.GONE);
            holder.appointView.setVisibility(View.GONE);
            holder.voiceView.setVisibility(View.GONE);
            holder.giftView.setVisibility(View.GONE);
            holder.customServiceView.setVisibility(View.GONE);
            holder.giftAmountLayout.setVisibility(View.GONE);
            holder.ufhLayout.setVisibility(View.GONE);
            holder.otherServiceView.setVisibility(View.GONE);
            holder.consultationView.setVisibility(View.GONE);
            holder.visitTemplateView.setVisibility(View.GONE);
            holder.mdtView.setVisibility(View.GONE);
            holder.remView.setVisibility(View.GONE);
            holder.servicePhoneView.setVisibility(View.GONE);
            holder.serviceVideoView.setVisibility(View.GONE);

            boolean showLeft;
            final Message message = getData();

            // Phone and video service cards always render on the showLeft side; every other type
            // is on that side only when the sender's user type is pat. When showLeft is true, the
            // patient's avatar on the right, right-aligned content and the green right-hand
            // backgrounds are used.
            if(message.getMessageType() == MessageType.PHN || message.getMessageType() == MessageType.VDO){
                showLeft = true;
            }else {
                showLeft = UserType.pat.name().equals(Message.getTypeByUserName(message.getFromUser()));
            }

            // Text rows clear any bitmap left on the shared image view from an earlier picture
            // row.
            if (message.getMessageType() == Message.MessageType.TXT) {
                holder.textLayout.setVisibility(View.VISIBLE);
                holder.imageView.setVisibility(View.GONE);
                holder.textView.setText(message.getText());
                holder.imageView.setImageBitmap(null);

                // Charged text shows its amount as "x" followed by the count, for example 3
                // becomes "x3". The status line is a not-sent tip when the message failed, and an
                // automatic deduction tip otherwise.
                if ((message.getChargeAmount()>0)){
                    holder.giftAmountLayout.setVisibility(View.VISIBLE);
                    holder.giftAmountShow.setText("x"+message.getChargeAmount());
                    if("fed_0".equals(message.getMpk())){
                        holder.giftSendStatusShow.setText(R.string.tip_message_not_send);
                    }else {
                        holder.giftSendStatusShow.setText(R.string.tip_automatic_deduction_system);
                    }
                }
            } else if (message.getMessageType() == Message.MessageType.PIC) {
                holder.imageView.setVisibility(View.VISIBLE);
                int originWidth = 0, originHeight = 0;
                // A malformed data string is logged and the size stays 0 by 0. That size is still
                // passed to getImageSize below.
                try {
                    JSONObject object = new JSONObject(message.getData());
                    if (object != null) {
                        originWidth = object.optInt("width");
                        originHeight = object.optInt("height");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                holder.textView.setText("");
                String imgUrl = "";
                // Remote pictures go through selectPic, other paths are loaded as they are
                if (message.getPic().getPicUrl().startsWith("http")) {
                    try {
                        String fileName = FileUtil.getImageFileName(new URL(message.getPic().getPicUrl()));
                        imgUrl = selectPic(fileName, message.getPic().getPicThumbnailUrl(), message.getPic().getPicUrl());
                    } catch (Exception e) {
                        LogWrapper.getInstance().e("", e);
                    }
                } else {
                    imgUrl = message.getPic().getPicUrl();
                }
                // The width and height from getImageSize, given the original size and 160 and 90,
                // replace the holder's layout params each bind, so a recycled row never keeps the
                // previous picture's size.
                Map<String, Integer> sizeMap = getImageSize(originWidth, originHeight, 160, 90);
                holder.imageViewLayoutParams.width = sizeMap.get("width");
                holder.imageViewLayoutParams.height = sizeMap.get("height");
                holder.imageView.setLayoutParams(holder.imageViewLayoutParams);
                ImageManager.imageLoader(imgUrl, holder.imageView);
            } else if (message.getMessageType() == Message.MessageType.GFT) {
                holder.giftView.setVisibility(View.VISIBLE);
                if (getData().getGift() != null) {
                    // Regular gifts pick their image by gift amount, while FGT always uses the
                    // fast-gift icon. Both only update when a gift object is present, so a missing
                    // gift leaves the previous row's image and text.
                    holder.giftImage.setImageResource(Gift.getGiftImageId(getData().getGift().getGiftAmount()));
                    holder.giftAmount.setText(String.format(ResUtil.getStringRes(R.string.gift_amount_2), getData().getGift().getGiftAmount()));
                }
            } else if (message.getMessageType() == Message.MessageType.FGT) {
                holder.giftView.setVisibility(View.VISIBLE);
                if (getData().getGift() != null) {
                    holder.giftImage.setImageResource(R.drawable.gifts_fast_icon);
                    holder.giftAmount.setText(String.format(ResUtil.getStringRes(R.string.gift_amount_2), getData().getGift().getGiftAmount()));
                }
            }  else if (message.getMessageType() == Message.MessageType.ORD) {
                holder.orderView.setVisibility(View.VISIBLE);
                if (message.getOrder() != null) {
                    holder.statusDescTextView.setText(message.getOrder().getStatusDesc());
                    // Same colour rule as appointments: DCL is red, anything else green.
                    if ("DCL".equals(message.getOrder().getStatus())) {
                        holder.statusDescTextView.setTextColor(ResUtil.getResources().getColor(R.color.red_secondary));
                    } else {
                        holder.statusDescTextView.setTextColor(ResUtil.getResources().getColor(R.color.apple_green));
                    }
                    ImageManager.imageLoader(message.getOrder().getPicUrl(), holder.orderImage, R.drawable.broken_image);

                    // Only the first order line is shown, with its quantity prefixed by " x".
                    if(message.getOrder().getOrderLines().getList() != null){
                        holder.orderNameTextView.setText(message.getOrder().getOrderLines().getList().get(0).getItemName());
                        holder.quantityTextView.setText(" x" + message.getOrder().getOrderLines().getList().get(0).getQuantity());
                    }
                }
            } else if (message.getMessageType() == Message.MessageType.CNT) {
                holder.contactView.setVisibility(View.VISIBLE);
                if (message.getContact() != null) {
                    holder.doctorNameTextView.setText(message.getContact().getDoctorName());
                    holder.doctorTitleTextView.setText(message.getContact().getTitle());
                    holder.departmentTextView.setText(message.getContact().getDepartment());
                    holder.hospitalTextView.setText(message.getContact().getHospital());
                    ImageManager.imageLoader(message.getContact().getHeaderPicUrl(), holder.avatarImage, R.drawable.ic_headpic_dor_default);
                }
            } else if (message.getMessageType() == Message.MessageType.APT) {
                long workTs = 0;
                String serviceType = "NML";
                String data = message.getData();
                String patientName = "";
                if (StringUtil.isNotBlank(data)) {
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        workTs = jsonObject.optLong("work_ts");
                        // optString returns an empty string for a missing key, so the "NML"
                        // default only survives when data is blank or fails to parse. A parsed
                        // object without service_type still ends up in the non-UFH branch, and
                        // work_ts falls back to 0.
                        serviceType = jsonObject.optString("service_type");
                        patientName = jsonObject.optString("patient_name");
                    } catch (Exception e) {
                    }
                }
                if ("UFH".equals(serviceType)) {
                    holder.ufhLayout.setVisibility(View.VISIBLE);
                    holder.ufhTitleView.setText("和睦家预约加号");
                    holder.ufhTimeAndNameView.setText(DateTimeUtil.convertTs2DateWeekAndHour(workTs) + "\n" + patientName);
                } else {
                    holder.appointView.setVisibility(View.VISIBLE);
                    if (message.getAppoint() != null) {
                        Appoint appt = message.getAppoint();
                        holder.mAppointStatusDescTextView.setText(appt.getStatusDesc());
                        holder.mAppointDayOfWeekTextView.setText(appt.getWeekdayDesc());
                        holder.mAppointAmOrPmTextView.setText(appt.getTimesLotDesc());
                        // DCL appointments are red, the rest green. The detail line prefers the
                        // doctor's message, then the APV card tip, then a date, time slot and
                        // patient summary.
                        if ("DCL".equals(appt.getStatus())) {
                            holder.mAppointStatusDescTextView.setTextColor(ResUtil.getResources().getColor(R.color.red_secondary));
                        } else {
                            holder.mAppointStatusDescTextView.setTextColor(ResUtil.getResources().getColor(R.color.apple_green));
                        }
                        if (StringUtil.isNotBlank(appt.getDoctorMessage())) {
                            holder.mAppointDetailStausTextView.setText(appt.getDoctorMessage());
                        } else if ("APV".equals(appt.getStatus())) {
                            holder.mAppointDetailStausTextView.setText(ResUtil.getStringRes(R.string.appoint_card_tips));
                        } else {
                            holder.mAppointDetailStausTextView.setText(String.format(ResUtil.getStringRes(R.string.appointment_time_and_patient),
                                    appt.getYear() + "-" + appt.getMonth() + "-" + appt.getDay(), appt.getTimesLotDesc(), appt.getPatientRealName()));
                        }
                    }
                }
            } else if (message.getMessageType() == Message.MessageType.ART) {
                holder.bcArtView.setVisibility(View.VISIBLE);
                holder.artTitle.setText(message.getArticle().getTitle());
                holder.artMsg.setText(message.getArticle().getSummary());
                String url = "";
                // An article with no pictures passes an empty URL, so the broadcast_post
                // placeholder is shown.
                if (message.getArticle().getPics().size() > 0) {
                    url = message.getArticle().getPics().get(0);
                }
                ImageManager.imageLoader(url, holder.artPic, R.drawable.broadcast_post);
            }else if (message.getMessageType() == MessageType.OTH) {
                CustomService service = message.getCustomServiceMessage();

                holder.customServiceView.setVisibility(View.VISIBLE);
                // Name and status description are joined with no separator. DCL status is drawn in
                // red, any other status in green.
                holder.customServiceStatusTextView.setText(service.getServiceName() + service.getStatusDesc());

                if ("DCL".equals(service.getStatus())) {
                    holder.customServiceStatusTextView.setTextColor(ResUtil.getResources().getColor(R.color.red_secondary));
                } else {
                    holder.customServiceStatusTextView.setTextColor(ResUtil.getResources().getColor(R.color.apple_green));
                }

                if(StringUtil.isNotBlank(service.getPatientMessage())){
                    holder.customServicePatientMessageTextView.setText(service.getPatientMessage());
                }else {
                    holder.customServicePatientMessageTextView.setText(R.string.no_note);
                }

            }else if(message.getMessageType() == MessageType.VOE){
                holder.voiceView.setVisibility(View.VISIBLE);

                // A missing or non-numeric voice length is ignored and treated as 0 seconds.
                int voiceTime = 0;
                try{
                    voiceTime = Integer.parseInt(getData().getVoice().getVoiceLength());
                }catch (Exception e){}

                ViewGroup.LayoutParams layoutParams = holder.voiceLengthView.getLayoutParams();
                // Bubble width grows 7dp per second up to 10 seconds, then 2dp per second. For
                // example, 1s gives 70dp, 10s gives 133dp (70 + 63, so both formulas meet), and
                // 20s gives 153dp. A length that fails to parse stays 0 and gives 63dp.
                if (voiceTime <= 10)
                    layoutParams.width = DisplayUtil.dip2px(70 + (voiceTime - 1) * 7);
                else
                    layoutParams.width = DisplayUtil.dip2px(70 + 63 + (voiceTime - 10) * 2);

                RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) holder.iv_voice_listening.getLayoutParams();
                if (mLastVoicePath == null)
                    mLastVoicePath = "";
                // The icon goes back to the static recorded_s or recorded_r image when playback is
                // allowed or this row holds a different voice than the one last started. Only the
                // row whose path equals mLastVoicePath, while canPlaying is false, keeps whatever
                // image the player has put on it.
                if (canPlaying || !mLastVoicePath.equals(getData().getVoice().getVoicePath())) {
                    if (showLeft) {
                        holder.iv_voice_listening.setImageResource(R.drawable.recorded_s);
                    } else {
                        holder.iv_voice_listening.setImageResource(R.drawable.recorded_r);
                    }
                }
                if (showLeft) {
                    holder.voiceTimesLeftView.setVisibility(View.VISIBLE);
                    holder.voiceTimesRightView.setVisibility(View.GONE);
                    holder.tv_times_left.setText(voiceTime + "″ ");
                    holder.iv_read_left.setVisibility(View.GONE);
                    holder.voiceLengthView.setBackgroundResource(R.drawable.background_msg_text_right_green_d);
                    linearParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    holder.iv_voice_listening.setLayoutParams(linearParams);
                } else {
                    holder.voiceTimesLeftView.setVisibility(View.GONE);
                    holder.voiceTimesRightView.setVisibility(View.VISIBLE);
                    holder.tv_times_right.setText(voiceTime + "″");
                    // The unread dot exists only on the right-hand (non-showLeft) side and is
                    // hidden once the voice has been read.
                    if (getData().getIsVoiceRead())
                        holder.iv_read_right.setVisibility(View.GONE);
                    else
                        holder.iv_read_right.setVisibility(View.VISIBLE);
                    holder.voiceLengthView.setBackgroundResource(R.drawable.background_msg_text_left_dark_d);
                    linearParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    holder.iv_voice_listening.setLayoutParams(linearParams);
                }

            } else if (message.getMessageType() == MessageType.DOT) {
                holder.otherServiceView.setVisibility(View.VISIBLE);
                holder.otherServiceTitleView.setText(message.getServiceName());
                String timeStr = "";
                // The time line is left empty when serviceTs is 0 or less. The fee shows the price
                // divided by 100 with 元 when paid by price, and otherwise the gift count followed
                // by 个苹果.
                if(message.getServiceTs() > 0){
                    timeStr = DateTimeUtil.convertTsToDateAndTime(message.getServiceTs());
                }
                holder.otherServiceInfoView.setText(timeStr +
                        "\n" + message.getDoctorHospital() +
                        "\n" + "费用:  "  + (message.isPaidByPrice() ? (message.getPrice()/100 + "元"): (message.getGiftAmount() + "个苹果")));
            }else if(message.getMessageType() == MessageType.EXF){
                holder.consultationView.setVisibility(View.VISIBLE);
                // The balance due is likewise getPrice() divided by 100 before 元 is appended.
                holder.consultationInfoView.setText(message.getPatientName() + "\n" + message.getDoctorDepartment() + "\n" + "尾款:  " + message.getPrice()/100 + "元");
            }else if(message.getMessageType() == Message.MessageType.IPL){
                holder.visitTemplateView.setVisibility(View.VISIBLE);
                holder.visitTemplateNameView.setText(message.getTemplateTitle());
            }else if(message.getMessageType() == MessageType.MDT){
                holder.mdtView.setVisibility(View.VISIBLE);
                holder.mdtContentView.setText(message.getDoctorName() + " " + message.getDoctorTitle());
            }else if(message.getMessageType() == MessageType.REM){
                holder.remView.setVisibility(View.VISIBLE);
                ImageManager.imageLoader(message.getRecommendImgUrl(), holder.remPicImg, R.drawable.broken_image);
                holder.remTitleView.setText(message.getRecommendTitle());
                holder.remDescView.setText(message.getRecommendDesc());
                // A DOC coupon shows the doctor benefit badge. Otherwise the badge is hidden
                // explicitly, because the view is recycled.
                if(message.getCouponType() == CouponType.DOC){
                    holder.couponView.setVisibility(View.VISIBLE);
                    holder.couponView.setImageResource(R.drawable.doctor_benefit_icon_left);
                }else {
                    holder.couponView.setVisibility(View.GONE);
                }
            }else if(message.getMessageType() == MessageType.RPM){
                holder.remView.setVisibility(View.VISIBLE);
                ImageManager.imageLoader(message.getRecommendImgUrl(), holder.remPicImg, R.drawable.broken_image);
                holder.remTitleView.setText(message.getRecommendTitle());
                holder.remDescView.setText(message.getRecommendDesc());
                if(message.getCouponType() == CouponType.DOC){
                    holder.couponView.setVisibility(View.VISIBLE);
                    holder.couponView.setImageResource(R.drawable.doctor_benefit_icon_left);
                }else {
                    holder.couponView.setVisibility(View.GONE);
                }
            }else if(message.getMessageType() == MessageType.PHN){
                holder.servicePhoneView.setVisibility(View.VISIBLE);
                holder.servicePhoneDescView.setText(message.getServiceDesc());
            }else if(message.getMessageType() == MessageType.VDO){
                holder.serviceVideoView.setVisibility(View.VISIBLE);
                holder.serviceVideoDescView.setText(message.getServiceDesc());
            } else {
                // Unknown types fall back to plain text rendering.
                holder.textLayout.setVisibility(View.VISIBLE);
                holder.imageView.setVisibility(View.GONE);
                holder.textView.setText(message.getText());
                holder.imageView.setImageBitmap(null);
            }

            if (showLeft) {
                // The placeholder avatar is drawn from the patient's name, or from "我" when that
                // name is blank.
                String name = "我";
                if (StringUtil.isNotBlank(Patient.currentPatient().getName())) {
                    name = Patient.currentPatient().getName();
                }
                ImageManager.imageLoader(Patient.currentPatient().getPicUrl(), holder.avatarRightImg, BitmapUtil.createCircularImageByName(name, holder.avatarRightImg));

                if (message.getMessageType() == MessageType.ORD) {
                    holder.orderView.setBackgroundResource(R.drawable.background_msg_ord_right_green_white);
                } else if (message.getMessageType() == MessageType.APT) {
                    holder.ufhLayout.setBackgroundResource(R.drawable.background_msg_ord_right_green_white);
                    holder.appointView.setBackgroundResource(R.drawable.background_msg_ord_right_green_white);
                } else if(message.getMessageType() == MessageType.GFT || message.getMessageType() == MessageType.FGT){
                    holder.giftView.setBackgroundResource(R.drawable.background_msg_ord_right_green_white);
                }  else if (message.getMessageType() == MessageType.OTH) {
                    holder.customServiceView.setBackgroundResource(R.drawable.background_msg_ord_right_green_white);
                }else if (message.getMessageType() == MessageType.DOT) {
                    holder.otherServiceView.setBackgroundResource(R.drawable.background_msg_ord_right_green_white);
                }else if (message.getMessageType() == MessageType.EXF) {
                    holder.consultationView.setBackgroundResource(R.drawable.background_msg_ord_right_green_white);
                }else if (message.getMessageType() == MessageType.PHN) {
                    holder.servicePhoneView.setBackgroundResource(R.drawable.background_msg_ord_right_green_white);
                }else if (message.getMessageType() == MessageType.VDO) {
                    holder.serviceVideoView.setBackgroundResource(R.drawable.background_msg_ord_right_green_white);
                }else {
                    // Every type not matched above, including PIC, CNT, ART, IPL and MDT, falls
                    // through to text styling. A charged text gets its own bubble background.
                    if(message.getMessageType() == MessageType.REM){
                        holder.remView.setBackgroundResource(R.drawable.background_msg_ord_right_green_white);
                    }else if(message.getMessageType() == MessageType.RPM){
                        holder.remView.setBackgroundResource(R.drawable.background_msg_ord_right_green_white);
                    }else {
                        holder.textView.setTextColor(ResUtil.getResources().getColor(R.color.text_white));
                        if ((message.getMessageType() == MessageType.TXT)&&(message.getChargeAmount()>0)){
                            holder.textLayout.setBackgroundResource(R.drawable.background_msg_text_with_charge_right_green);
                        }else {
                            holder.textLayout.setBackgroundResource(R.drawable.background_msg_text_right_green);
                        }
                    }
                }

            } else {
                // The service account gets a fixed avatar. For other doctors a missing doctor
                // record falls back to an empty URL and an empty name for the generated
                // placeholder.
                if (MyApplication.getInstance().getKKHServicePK() == mDoctorId) {
                    holder.avatarLeftImg.setImageResource(R.drawable.apple_mm);
                } else {
                    ImageManager.imageLoader(doctor != null ? doctor.getPicUrl() : "", holder.avatarLeftImg, BitmapUtil.createCircularImageByName(doctor != null ? doctor.getName() : "", holder.avatarLeftImg));
                }

                if (message.getMessageType() == MessageType.ORD) {
                    holder.orderView.setBackgroundResource(R.drawable.background_msg_ord_left_green_white);
                } else if (message.getMessageType() == MessageType.CNT) {
                    holder.contactView.setBackgroundResource(R.drawable.background_msg_ord_left_green_white);
                } else if (message.getMessageType() == MessageType.APT) {
                    holder.ufhLayout.setBackgroundResource(R.drawable.background_msg_ord_left_green_white);
                    holder.appointView.setBackgroundResource(R.drawable.background_msg_ord_left_green_white);
                } else if (message.getMessageType() == MessageType.OTH) {
                    holder.customServiceView.setBackgroundResource(R.drawable.background_msg_ord_left_green_white);
                }else if (message.getMessageType() == MessageType.ART){
                    holder.bcArtView.setBackgroundResource(R.drawable.background_msg_text_left_dark);
                } else if(message.getMessageType() == MessageType.GFT){
                    // Received gifts keep their default background.
                } else if (message.getMessageType() == MessageType.DOT) {
                    holder.otherServiceView.setBackgroundResource(R.drawable.background_msg_ord_left_green_white);
                }else if (message.getMessageType() == MessageType.EXF) {
                    holder.consultationView.setBackgroundResource(R.drawable.background_msg_ord_left_green_white);
                }else if (message.getMessageType() == MessageType.IPL) {
                    holder.visitTemplateView.setBackgroundResource(R.drawable.background_msg_ord_left_green_white);
                }else if (message.getMessageType() == MessageType.MDT) {
                    holder.mdtView.setBackgroundResource(R.drawable.background_msg_ord_left_green_white);
                }else {
                    if(message.getMessageType() == MessageType.REM){
                        holder.remView.setBackgroundResource(R.drawable.background_msg_text_left_dark_4_rem);
                    }else if(message.getMessageType() == MessageType.RPM){
                        holder.remView.setBackgroundResource(R.drawable.background_msg_text_left_dark_4_rem);
                    }else {
                        holder.textView.setTextColor(ResUtil.getResources().getColor(R.color.text_black));
                        holder.textLayout.setBackgroundResource(R.drawable.background_msg_text_left_dark);
                    }
                }
            }

            // Exactly one of left and right, and one of the two avatars, is shown for each row.
            holder.left.setVisibility(showLeft ? View.VISIBLE : View.GONE);
            holder.right.setVisibility(showLeft ? View.GONE : View.VISIBLE);

            holder.avatarRightImg.setVisibility(showLeft ? View.VISIBLE : View.GONE);
            holder.avatarLeftImg.setVisibility(showLeft ? View.GONE : View.VISIBLE);

            // An mpk of "fed_0" marks a message that was not sent. The resend and error views
            // appear only on the showLeft side; all other messages hide both.
            if ("fed_0".equals(message.getMpk())) {
                holder.reSendView.setVisibility(showLeft ? View.VISIBLE : View.GONE);
                holder.sendErrorLeft.setVisibility(showLeft ? View.VISIBLE : View.GONE);
            } else {
                holder.reSendView.setVisibility(View.GONE);
                holder.sendErrorLeft.setVisibility(View.GONE);
            }

            // Listeners are set again on every bind, so each one replaces the handler left by the
            // row's previous message. Handlers that read getData() see the item bound at click
            // time; those that use message keep the one captured here.
            holder.avatarLeftImg.setOnClickListener(v -> {
                // The service account has no doctor profile, so a tap on its avatar does nothing.
                if (MyApplication.getInstance().getKKHServicePK() != mDoctorId) {
                    startActivity(DoctorProfileActivity.newIntent(getActivity(), mDoctorId, ""));
                }
            });

            // Content lines up with the shown side: right for showLeft, left otherwise.
            holder.content.setGravity(showLeft ? Gravity.RIGHT : Gravity.LEFT);

            // Consume the long click.
            holder.voiceLengthView.setOnLongClickListener(v -> {
                return true;
            });

            // The path is recorded and canPlaying set before playback starts, so that rebinding
            // during playback leaves this row's animating icon alone. The message is marked read
            // at the same moment, and the unread dot is hidden at once rather than waiting for a
            // rebind.
            holder.voiceLengthView.setOnClickListener(v -> {
                mLastVoicePath = getData().getVoice().getVoicePath();
                canPlaying = true;
                RecvAndSendMessageActivity activity = (RecvAndSendMessageActivity) getActivity();
                activity.startPlayVoice(ConversationDetailFragment.this,
                        getData().getVoice().getVoicePath(),
                        holder.iv_voice_listening,
                        showLeft);
                    activity.markAsRead(getData());
                    if (!showLeft) {
                        holder.iv_read_right.setVisibility(View.GONE);
                    }
            });

            holder.orderView.setOnClickListener(v -> launchOrderDetail(getActivity(), getData()));
            holder.appointView.setOnClickListener(v -> launchAppointDetail(getActivity(), getData()));

            holder.ufhLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), AppointDetailActivity.class);
                    // This uses the appointment of the message captured at bind time, not
                    // getData() at click time.
                    intent.putExtra("pk", message.getAppoint().getPk());
                    startActivity(intent);
                }
            });

            holder.contactView.setOnClickListener(v -> launchContact(getActivity(), getData()));

            holder.imageView.setOnClickListener(v -> {
                    try {
                        // The bigger-image viewer needs the message data as JSON; if it does not
                        // parse, the error is logged and nothing opens.
                        ImageUtil.showBiggerImage(getActivity(), showLeft, new JSONObject(message.getData()), message.getPic());
                    } catch (JSONException e) {
                        LogWrapper.getInstance().e("", e);
                    }
            });
            holder.giftView.setOnClickListener(v -> launchGift(getActivity(), getData()));
            holder.customServiceView.setOnClickListener(v -> launchCustomService(getActivity(), getData()));
            holder.visitTemplateView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //模板预约
                    Intent intent = new Intent(getActivity(), BaseWebViewForPayActivity.class);
                    intent.putExtra("WEB_VIEW_URL", message.getTemplateUrl());
                    startActivity(intent);
                }
            });
            // A failed appointment send opens a three-way dialog. Cancelling removes the row, adds
            // the fragment's giftAmount back to the stored patient, saves it and refreshes the
            // shown balance before cancelling the appointment. Charging opens ChargeActivity and
            // leaves the message in place.
            holder.sendErrorLeft.setOnClickListener(v -> {
                if (getData().getMessageType() == MessageType.APT) {
                    MyDialog myDialog = new MyDialog(getActivity(), ResUtil.getStringRes(R.string.times_are_full));
                    myDialog.setPositiveButton(ResUtil.getStringRes(R.string.cancel_appointment), v1 -> {
                        ((RecvAndSendMessageActivity) getActivity()).deleteItem(getAdapter().getGenericItem(holder.ref));
                        Patient me = MyApplication.getInstance().getPatient();
                        me.setGiftAmount(me.getGiftAmount() + giftAmount);
                        MyApplication.getInstance().savePatient(me);
                        ((RecvAndSendMessageActivity) getActivity()).setGiftAmountTxt(me.getGiftAmount());
                        ((RecvAndSendMessageActivity) getActivity()).cancelAppointBGT(getActivity(), getData().getAppoint());
                        myDialog.dismiss();
                    });
                    myDialog.setNegativeButton(ResUtil.getStringRes(R.string.message_dialog_no), v1 -> myDialog.dismiss());
                    myDialog.setNeutralButton(ResUtil.getStringRes(R.string.appointment_after_charge), v1 -> {
                        startActivity(ChargeActivity.newIntent(getActivity()));
                        myDialog.dismiss();
                    });
                    myDialog.show();
                    return;
                }
                // Apart from appointments, only text and picture messages can be resent; tapping
                // the error mark on any other type does nothing.
                if (getData().getMessageType() == MessageType.TXT)
                    ((RecvAndSendMessageActivity) getActivity()).sendMsgResend(getAdapter().getGenericItem(holder.ref));
                else if (getData().getMessageType() == MessageType.PIC)
                    ((RecvAndSendMessageActivity) getActivity()).sendPicResend(getAdapter().getGenericItem(holder.ref));
            });

            holder.textView.setOnClickListener(v -> {
                if (message.getChargeAmount()>0){
                    // Tapping text does something only for charged messages; plain text ignores
                    // the tap.
                    showChargeContent(message);
                }
            });
            holder.textView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning true consumes the long press, so the click handler does not also
                    // fire after the menu opens.
                    showMenu(holder.textView);
                    return true;
                }
            });

            holder.bcArtView.setOnClickListener(v ->{
                    Intent intent = new Intent(getActivity(), BaseWebViewForCopyActivity.class);
                    intent.putExtra("WEB_VIEW_ACTION_BAR_TITLE", ResUtil.getStringRes(R.string.strBroadcast));
                    intent.putExtra("WEB_VIEW_URL", message.getArticle().getBcaUrl());
                    startActivity(intent);
                });

            holder.otherServiceView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), BaseWebViewForPayActivity.class);
                    intent.putExtra("WEB_VIEW_ACTION_BAR_TITLE", message.getServiceName());
                    intent.putExtra("WEB_VIEW_URL", message.getUrl());
                    startActivity(intent);
                }
            });

            holder.consultationView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), BaseWebViewForPayActivity.class);
                    intent.putExtra("WEB_VIEW_ACTION_BAR_TITLE", "名医会诊 "+"尾款支付");
                    intent.putExtra("WEB_VIEW_URL", message.getUrl());
                    startActivity(intent);
                }
            });

            holder.mdtView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), BaseWebViewForPayActivity.class);
                    intent.putExtra("WEB_VIEW_ACTION_BAR_TITLE", "名医会诊");
                    intent.putExtra("WEB_VIEW_URL", message.getUrl());
                    startActivity(intent);
                }
            });

            holder.remView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(getActivity(), "Chat_Recommend_Commodity_Select");

                    Intent intent = new Intent(getActivity(), BaseWebViewForPayActivity.class);
                    // REM and RPM share the card and differ only in title and the sina_is_show
                    // flag. Other types never show remView, so they never reach this handler.
                    if(message.getMessageType() == MessageType.REM){
                        intent.putExtra("WEB_VIEW_ACTION_BAR_TITLE", "商品详情");
                        intent.putExtra("sina_is_show", false);
                    }else if(message.getMessageType() == MessageType.RPM){
                        intent.putExtra("WEB_VIEW_ACTION_BAR_TITLE", "套餐详情");
                        intent.putExtra("sina_is_show", true);
                    }
                    intent.putExtra("WEB_VIEW_URL", message.getUrl());
                    startActivity(intent);
                }
            });

            holder.servicePhoneView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), BaseWebViewForPayActivity.class);
                    intent.putExtra("WEB_VIEW_ACTION_BAR_TITLE", "电话咨询");
                    intent.putExtra("WEB_VIEW_URL", message.getUrl());
                    startActivity(intent);
                }
            });

            holder.serviceVideoView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), BaseWebViewForPayActivity.class);
                    intent.putExtra("WEB_VIEW_ACTION_BAR_TITLE", "视频问诊");
                    intent.putExtra("WEB_VIEW_URL", message.getUrl());
                    startActivity(intent);
                }
            });

        }
    }

}
