/*
 * Shows one doctor recommendation and lets the patient follow that doctor. The pk from the
 * launching intent drives a GET for the recommendation, which fills the shared recommend field and
 * the views, then starts a second GET for the doctor's follow state. The follow button and avatar
 * both depend on recommend being loaded: before that, postAddFollow only re-enables the button and
 * gotoDoctorDetail does nothing. A successful follow hides the button, posts GetFollowingsEvent on
 * the event bus and opens the doctor's detail screen through the pause-aware handler.
 */
package com.alvitra.patient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.MyApplication;
import com.alvitra.patient.dialog.LoadingDialogFragment;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.domain.event.GetFollowingsEvent;
import com.alvitra.patient.http.KKHHttpClient;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.model.Doctor;
import com.alvitra.patient.model.PauseData;
import com.alvitra.patient.model.Recommend;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.MyHandlerManager;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.SystemServiceUtil;
import com.alvitra.patient.utility.ThemeUtil;

import org.json.JSONObject;

public class RecommendDetailActivity extends com.alvitra.patient.app.BaseActivity {

    Button mBtnFollow;
    TextView mTxName;
    TextView mTxHospital;
    TextView mTxDepartment;

    ImageView mAvatar;
    ImageView mPic;
    TextView mDetail;
    TextView mTitle;
    TextView leftView;
    TextView titleView;
    int mPk;
    Recommend recommend;

    /**
     * Request code that onActivityResult checks; an OK result under it sends the follow request
     * again.
     */
    public static final int LoginRequestCode = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        Intent i = getIntent();
        // The launching intent must carry extras with the int recommend_pk, as
        // SearchDoctorActivity's gotoRecommendDetail puts there; if the extras hold no such key,
        // getInt yields 0 and the detail request asks for pk 0.
        mPk = i.getExtras().getInt("recommend_pk");
        LayoutInflater inflater = SystemServiceUtil.getLayoutInflater();
        // Inflated by hand with no parent so ThemeUtil can walk the whole tree before it becomes
        // the content view.
        View view = inflater.inflate(R.layout.activity_recommend_detail,
                null);
        mTxName = (TextView) view.findViewById(R.id.doctor_name);
        mTxHospital = (TextView) view.findViewById(R.id.hospital);
        mTxDepartment = (TextView) view.findViewById(R.id.department);
        mBtnFollow = (Button) view.findViewById(R.id.follow_now);
        mAvatar = (ImageView) view.findViewById(R.id.doctor_avatar);
        mTitle = (TextView) view.findViewById(R.id.recommend_title);
        mPic = (ImageView) view.findViewById(R.id.recommend_pic);
        mDetail = (TextView) view.findViewById(R.id.detail);

        leftView = (TextView) view.findViewById(R.id.left);
        titleView = (TextView) view.findViewById(R.id.title);

        ThemeUtil.applyTheme(view);
        setContentView(view);
        // initView must run before initData, so that the button listeners exist by the time the
        // loaded data can make the button visible.
        initView();
        initData();
    }

    private void initView() {
        leftView.setVisibility(View.VISIBLE);
        leftView.setText(R.string.back);
        leftView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView.setText(R.string.recomment_doctor_title);

        mBtnFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled before the request so repeated taps can't send duplicate
                // follow posts; postAddFollow re-enables it on failure or when there is no
                // recommendation yet, and success hides it instead.
                mBtnFollow.setEnabled(false);
                postAddFollow();
            }
        });
        mAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoDoctorDetail();
            }
        });
    }

    private void initData() {
        getRecommendDetail();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both codes must match, so results meant for other request codes, and cancelled results,
        // are ignored.
        if (resultCode == RESULT_OK && requestCode == LoginRequestCode) {
            postAddFollow();
        }
    }

    /**
     * Runs only after recommend is set, from getRecommendDetail's success. It overrides the button
     * visibility that bindData set from the friend flag, using the doctor's isFollowing state from
     * this response instead.
     */
    private void getDoctorDetail() {
        KKHHttpClient.newConnection(
                String.format("doctorsforpatient/%d/", recommend.getDocPk()))
                .addParameter("patient_pk", Patient.getPK())
                .doGet(new KKHIOAgent() {
                    @Override
                    public void success(final JSONObject data) {
                        JSONObject doctorDetailJson = data.optJSONObject("doctor");
                        Doctor doctorDetail = new Doctor(doctorDetailJson);
                        if (doctorDetail.isFollowing()) {
                            mBtnFollow.setVisibility(View.GONE);
                        } else {
                            mBtnFollow.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void failure(final Exception exception) {

                    }
                });
    }

    /**
     * Shows LoadingDialogFragment while the request runs; on failure nothing is bound and
     * recommend stays null.
     */
    private void getRecommendDetail() {
        KKHHttpClient.newConnection(
                String.format("recommend/%d/", mPk))
                .doGet(new KKHIOAgent(getFragmentManager(), LoadingDialogFragment.class) {
                    @Override
                    public void success(final JSONObject data) {
                        JSONObject recommendJson = data.optJSONObject("recommend_detail");
                        recommend = new Recommend(recommendJson);
                        // recommend is assigned first because both getDoctorDetail and bindData
                        // read it.
                        getDoctorDetail();
                        bindData();
                    }

                    @Override
                    public void failure(final Exception exception) {

                    }
                });
    }

    private void bindData() {
        mTxName.setText(recommend.getName());
        mTxHospital.setText(recommend.getHospital());
        // A blank department leaves the department view's text unchanged.
        if (StringUtil.isNotBlank(recommend.getDepartment())) {
            mTxDepartment.setText(recommend.getDepartment());
        }
        if (recommend.getIsFriend()) {
            mBtnFollow.setVisibility(View.GONE);
        } else {
            mBtnFollow.setVisibility(View.VISIBLE);
        }
        ImageManager.imageLoader(recommend.getPic(), mAvatar);
        mTitle.setText(recommend.getTitle());
        // The large picture is loaded only when its URL is non-blank; otherwise mPic keeps
        // whatever the layout gives it.
        if (StringUtil.isNotBlank(recommend.getPicBig())) {
            ImageManager.imageLoader(recommend.getPicBig(), mPic);
        }
        mDetail.setText(recommend.getDetail());
    }

    /**
     * Called from the follow button and again after a successful login result; it needs recommend
     * loaded to know the doctor pk.
     */
    private void postAddFollow() {
        if (recommend == null) {
            mBtnFollow.setEnabled(true);
            return;
        }
        KKHHttpClient.newConnection(
                String.format("doctors/%s/followers/add/", recommend.getDocPk()))
                .addParameter("patient_pk", Patient.getPK())
                .doPost(new KKHIOAgent(getFragmentManager(), LoadingDialogFragment.class) {
                    @Override
                    public void success(JSONObject data) {
                        mBtnFollow.setVisibility(View.GONE);
                        // Other screens listening on the event bus get GetFollowingsEvent so they
                        // can refresh their followings.
                        eventBus.post(new GetFollowingsEvent());
                        gotoDoctorDetail();
                    }

                    @Override
                    public void failure(final Exception exception) {
                        mBtnFollow.setEnabled(true);
                    }
                });
    }

    private void gotoDoctorDetail() {
        if (recommend == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putLong("DOCTOR_ID", recommend.getDocPk());
        // Navigation goes through the handler, so it waits while the screen is paused. It carries
        // the doctor pk under "DOCTOR_ID".
        PauseData pauseData = new PauseData();
        pauseData.setBundle(bundle);
        pauseData.setClassName(DoctorDetailActivity.class);
        MyHandlerManager.gotoActivity(myHandler, pauseData);
    }

    @Override
    public void onBackPressed() {
        // Back first pops this activity's fragment back stack; only when it is empty does the
        // default back action run.
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
        } else {
            getFragmentManager().popBackStack();
        }
    }

}
