/*
 * Shows one doctor's profile card and lets the patient share it through the share sheet. The
 * doctor comes from the "doctor" parcelable extra; when that is absent, it is fetched from the
 * server by the "DOCTOR_ID" extra, saved through DoctorRepository and then bound to the views.
 * Tapping share first posts a batch request for two dynamic text ids and stores the reply in
 * dynamicObj; only then does showShare build the share content. The per-platform callback formats
 * its title from dynamicObj, so showShare must run after getDynamicText succeeds. The medal dialog
 * and the share content both read the same doctor field that bindData uses.
 */
package com.alvitra.patient.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.dialog.LoadingDialogFragment;
import com.alvitra.patient.dialog.MedalDialogFragment;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.greenDao.Doctor;
import com.alvitra.patient.greenDao.repository.DoctorRepository;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.manager.ActionBarFactory;
import com.alvitra.patient.manager.ShareSDKManager;
import com.alvitra.patient.model.Share;
import com.alvitra.patient.model.SharedLog;
import com.alvitra.patient.ui.RoundedImageView;
import com.alvitra.patient.utility.BitmapUtil;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.MyHandlerManager;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.ThemeUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONObject;

public class DoctorCardActivity extends BaseActivity {

	RoundedImageView mAvatarView;
	TextView mNameView;
	ImageView mMedalImage;
	TextView mTitleView;
	TextView mHospitalAndDepartmentView;
	TextView mPageView;
	TextView mApprovedView;
	TextView mClinicTimeView;
	TextView mFeatureView;
	TextView mWorkingExperienceView;
	TextView mShareView;
	/**
	 * Set either from the intent extra or from the detail response; binding, the medal dialog and
	 * sharing all read it.
	 */
	Doctor doctor;
	/**
	 * Text templates returned by the dynamic text request; set in getDynamicText and read inside
	 * the share callback.
	 */
	JSONObject dynamicObj;
	/**
	 * Doctor id from the "DOCTOR_ID" extra, 0 when missing; only used to build the detail request
	 * path when no doctor was passed in.
	 */
	long doctorPk;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_doctor_card);
		doctor = getIntent().getParcelableExtra("doctor");
		doctorPk = getIntent().getLongExtra("DOCTOR_ID", 0);
		// Views are looked up before initData because bindData can run right away when the doctor
		// came in the intent.
		initView();
		initData();
		ThemeUtil.applyTheme(findViewById(R.id.layout));
	}

	private void initData() {
		if (doctor != null) {
			bindData();
		} else {
			getDoctorDetail();
		}
	}

	private void bindData() {
		String name = doctor.getName();
		// A blank name falls back to a generic label only for drawing the circular placeholder;
		// the name view below still shows the raw name.
		if (StringUtil.isBlank(name)) {
			name = ResUtil.getStringRes(R.string.doctor);
		}
		ImageManager.imageLoader(doctor.getPicUrl(), mAvatarView, BitmapUtil.createCircularImageByName(name, mAvatarView));
		mNameView.setText(doctor.getName());
		// A level above 0 shows the medal icon; 0 or below hides it. The same image lookup is
		// called with true here and with false in the medal dialog.
		if (doctor.getMedalLevel() > 0) {
			mMedalImage.setVisibility(View.VISIBLE);
			mMedalImage.setImageResource(Doctor.getMedalLevelImageId(doctor.getMedalLevel(), true));
		} else {
			mMedalImage.setVisibility(View.GONE);
		}
		mTitleView.setText(doctor.getTitle());
		mHospitalAndDepartmentView.setText(doctor.getHospital() + "  " + doctor.getDepartment());
		mPageView.setText(doctor.getBrowseCount() + "");
		// The badge is only ever made visible here; otherwise it keeps the visibility the layout
		// gives it.
		if (doctor.isVerified()) {
			mApprovedView.setVisibility(View.VISIBLE);
		}
		// Each comma becomes a line break and every space is removed, so "Mon am, Wed pm" becomes
		// "Monam" and "Wedpm" on two lines. A blank value, like a blank feature or bio below,
		// shows the "nothing" string instead.
		if (StringUtil.isNotBlank(doctor.getClinicTimeDesc())) {
			mClinicTimeView.setText(doctor.getClinicTimeDesc().replaceAll(",", "\n").replaceAll(" ", ""));
		} else {
			mClinicTimeView.setText(ResUtil.getStringRes(R.string.nothing));
		}
		if (StringUtil.isNotBlank(doctor.getFeature())) {
			mFeatureView.setText(doctor.getFeature());
		} else {
			mFeatureView.setText(ResUtil.getStringRes(R.string.nothing));
		}
		if (StringUtil.isNotBlank(doctor.getBio())) {
			mWorkingExperienceView.setText(doctor.getBio());
		} else {
			mWorkingExperienceView.setText(ResUtil.getStringRes(R.string.nothing));
		}
	}

	private void initView(){
		initActionBar();

		mAvatarView = (RoundedImageView) findViewById(R.id.avatar);
		mNameView = (TextView) findViewById(R.id.name_show);
		mMedalImage = (ImageView) findViewById(R.id.medal_img);
		mHospitalAndDepartmentView = (TextView) findViewById(R.id.hospital_and_department_show);
		mTitleView = (TextView) findViewById(R.id.title_show);
		mPageView = (TextView) findViewById(R.id.page_view_show);
		mApprovedView = (TextView) findViewById(R.id.approved_show);
		mClinicTimeView = (TextView) findViewById(R.id.clinic_time_show);
		mFeatureView = (TextView) findViewById(R.id.feature_show);
		mWorkingExperienceView = (TextView) findViewById(R.id.bio_show);
		mShareView = (TextView) findViewById(R.id.share_card_btn);

		mMedalImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(myHandler.activity, "Doctor_Detail_Doctor_Info_Medal_Click");

				MedalDialogFragment alert = new MedalDialogFragment();
				// The dialog is built fresh on each tap from the doctor's current medal fields.
				alert.setMedalImageId(Doctor.getMedalLevelImageId(doctor.getMedalLevel(), false));
				alert.setMedalName(doctor.getMedalName());
				alert.setMedalDesc(doctor.getMedalDesc());
				MyHandlerManager.showDialog(myHandler, alert);
			}
		});

		mShareView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MobclickAgent.onEvent(myHandler.activity, "Doctor_Detail_Share_Button");

				// Sharing waits on a network round trip; showShare is called from that request's
				// success callback.
				getDynamicText();
			}
		});
	}

	private void initActionBar(){
		ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
		TextView mTitleTextView = (TextView) findViewById(R.id.title);
		ImageView mLeftView = (ImageView) findViewById(R.id.left);
		mTitleTextView.setText(R.string.doctor_name_card);
        mLeftView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // The back arrow goes through onBackPressed, so any fragment back stack is popped
                // before the activity closes.
                onBackPressed();
            }
        });
	}

	private void getDoctorDetail() {
		// The path is "doctorsforpatient/<pk>/", and the current patient's pk is sent as a
		// parameter.
		KKHVolleyClient client = KKHVolleyClient.newConnection(String.format("doctorsforpatient/%d/", doctorPk));
		client.addParameter("patient_pk", Patient.getPK());
		client.doGet(new KKHIOAgent(getFragmentManager(), LoadingDialogFragment.class) {
			@Override
			public void success(JSONObject json) {
				// The response's "doctor" object replaces the field and is stored locally before
				// the views are filled.
				doctor = new Doctor (json.optJSONObject("doctor"));
				DoctorRepository.insertOrUpdate(doctor);
				bindData();
			}
		});
	}

	private void getDynamicText() {
		// The two resource strings are sent together as a JSON array in "id_list". The reply's
		// "dynamic_text" object is kept whole for the share callback.
		JSONArray array = new JSONArray();
		array.put(ResUtil.getStringRes(R.string.patient_share_profile_sms_text));
		array.put(ResUtil.getStringRes(R.string.patient_share_profile_sns_title));
		KKHVolleyClient client = KKHVolleyClient.newConnection(String.format("dynamictext/%s/", "batch"));
		client.addParameter("id_list", array.toString());
		client.doPost(new KKHIOAgent(getFragmentManager(), LoadingDialogFragment.class) {
			@Override
			public void success(JSONObject json) {
                dynamicObj = json.optJSONObject("dynamic_text");
                showShare();
			}
		});
	}

	private void showShare() {
		Share share = new Share();
		ShareSDKManager shareSDKManager = new ShareSDKManager();
		// Sina Weibo is hidden from the platform choices.
		shareSDKManager.addHiddenPlatform(SinaWeibo.NAME);

        String hospital = doctor.getHospital();
        String feature = doctor.getFeature();

        // A blank hospital or feature is replaced with fixed placeholder text, so the share text
        // never formats a blank value.
        if (StringUtil.isBlank(hospital)) {
            hospital = "暂无医院";
        }
        if (StringUtil.isBlank(feature)) {
            feature = "暂无信息";
        }

        // This default title is the prefix plus name and department; each platform's title is
        // overwritten in the callback below.
        share.setTitle("推荐：" +  String.format("%s %s", doctor.getName(), doctor.getDepartment()));

		// The share_url format is filled with the app's base URL, port and doctor id. The same URL
		// is used for both the title link and the content link.
		share.setTitleUrl(String.format(
				ResUtil.getStringRes(R.string.share_url),
                MyApplication.getInstance().baseUrl,
                MyApplication.getInstance().urlPort,
                doctor.getId()
		));
        String text;
        String title = doctor.getTitle();
        // Only these three exact titles use share_text, which includes the title; any other title,
        // including null, uses share_text1 with just hospital and feature.
        if ("主任医师".equals(title) || "副主任医师".equals(title) || "主治医师".equals(title)) {
            text = String.format(ResUtil.getStringRes(R.string.share_text), hospital, title, feature);
        } else {
            text = String.format(ResUtil.getStringRes(R.string.share_text1), hospital, feature);
        }

        share.setText(text);

        // Without a picture URL, the bundled invite drawable is shared as a bitmap; otherwise the
        // image URL is shared.
        if (StringUtil.isBlank(doctor.getPicUrl())) {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.wechat_invite);
            share.setBitmap(bitmap);
        } else {
            share.setImageUrl(doctor.getPicUrl());
        }

        share.setUrl(String.format(
				ResUtil.getStringRes(R.string.share_url),
                MyApplication.getInstance().baseUrl,
                MyApplication.getInstance().urlPort,
                doctor.getId()
		));

		share.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
			@Override
			public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
				// Runs per chosen platform. It formats the server template with name and
				// department, then records a SharedLog of type name_card with the final title,
				// URL, platform name and doctor id.
				String shareText = dynamicObj.optString("patient_share_profile_sns_title");
				paramsToShare.setTitle(String.format(shareText, doctor.getName(), doctor.getDepartment()));
				SharedLog sharedLog = new SharedLog();
				sharedLog.setTitle(paramsToShare.getTitle());
				sharedLog.setUrl(paramsToShare.getUrl());
				sharedLog.setSharedType(SharedLog.SharedType.name_card.name());
				sharedLog.setSharedPlatform(platform.getName());
				sharedLog.setSharedTypeId(doctor.getId());
				sharedLog.sharedLog();
			}
		});

		shareSDKManager.show(share);
	}

    /**
     * Pops a fragment off the back stack if one exists; only with an empty stack does back close
     * the activity.
     */
    @Override
    public void onBackPressed() {
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
        } else {
            getFragmentManager().popBackStack();
        }
    }
}
