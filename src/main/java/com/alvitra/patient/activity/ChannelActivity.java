/*
 * Runs the patient's side of an incoming video consultation. onCreate reads the chat and call ids
 * from the intent, fills the doctor header from the local repository or the server, plays a
 * ringtone and prepares the RTC engine. Accepting posts to the server and then joins the channel
 * with video, while rejecting posts a reject and finishes. While ringing, a server poll every 11
 * seconds checks that the call is still live. Engine callbacks add and remove remote user views
 * and start the call clock. Leaving the channel triggers onLeaveChannel, which posts the hangup
 * and finishes the activity.
 */
package com.alvitra.patient.activity;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.domain.event.VideoCancelRejectEvent;
import com.alvitra.patient.greenDao.Doctor;
import com.alvitra.patient.greenDao.repository.DoctorRepository;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.utility.BitmapUtil;
import com.alvitra.patient.utility.FileUtil;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.SystemServiceUtil;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.ToastUtil;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Registered with the application as the engine's event handler activity in setupRtcEngine, so the
 * engine callbacks overridden below are delivered to this instance.
 */
public class ChannelActivity extends BaseEngineEventHandlerActivity implements View.OnClickListener {

    public static final String EXTRA_CALLING_TYPE = "EXTRA_CALLING_TYPE";
    public static final int CALLING_TYPE_VIDEO = 0x100;
    public static final int CALLING_TYPE_VOICE = 0x101;

    /**
     * Message code for the consultation-time warning; onUserJoined sends it with a ten-minute
     * delay, and finish removes it so it cannot fire after the screen closes.
     */
    public static final int TOAST_DELAY = 100;

    /**
     * Obtained from the application in setupRtcEngine; every click handler and callback below
     * assumes onCreate has already set it.
     */
    RtcEngine rtcEngine;
    private String vendorKey = "";
    private String channelId;
    private int mCallingType;
    private TextView mDuration, mTipsShow, mCancelShow;
    /**
     * Elapsed call seconds; it is incremented only inside the UI-thread runnable of setupTime.
     */
    private int time = 0;
    private Timer mTimer;

    /**
     * Latest session statistics, copied on the UI thread by onUpdateSessionStats.
     */
    private int mLastRxBytes = 0;
    private int mLastTxBytes = 0;
    private int mLastDuration = 0;
    private SurfaceView mLocalView;
    private LinearLayout mRemoteUserContainer;
    private View mCameraSwitcher;
    private long mDoctorPk;
    private Doctor mDoctor;
    View headerLayout;
    ImageView doctorAvatarImg;
    TextView doctorNameShow;
    TextView doctorMedShow;
    TextView hospitalAndDepartmentShow;
    private SoundPool mSoundPool;
    /**
     * Runs on the main thread; the only message it handles is TOAST_DELAY, which shows a long
     * toast telling the patient that little consultation time remains.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case TOAST_DELAY:
                    ToastUtil.showMidLong(ChannelActivity.this, "您本次问诊时间还剩5分钟，请抓紧咨询");
                    break;
            }
        }
    };
    /**
     * Server-side call id from the CALL_ID extra, or 0 when the extra is absent;
     * postVideoCallHangup skips its request when it is 0.
     */
    private int mCallPk;
    /**
     * Online check that postVideoCallOnline re-posts every 11 seconds as long as the server still
     * reports the call.
     */
    Runnable pingVideoOnlineRunnable = new Runnable() {

        @Override
        public void run() {
            postVideoCallOnline();

        }
    };

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_room);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mCallingType = CALLING_TYPE_VIDEO;
        channelId = getIntent().getStringExtra("CHAT_ID");
        // The channel id is the chat user name, so the doctor's primary key is derived from it;
        // the local lookup may return null, which initViews handles by fetching the doctor.
        mDoctorPk = com.alvitra.patient.greenDao.Message.getPkByUserName(channelId);
        mDoctor = DoctorRepository.getDoctorForId(mDoctorPk);
        mCallPk = getIntent().getIntExtra("CALL_ID", 0);

        // Must run after mDoctor is set, because initViews chooses between filling the header and
        // fetching the doctor based on it.
        initViews();
        this.playVoice();
        setupRtcEngine();
        // The first online check runs 11 seconds after the screen opens.
        myHandler.postDelayed(pingVideoOnlineRunnable, 11 * 1000);

        // A missing network is reported through onError with code 104, the only code onError
        // reacts to, so the tips view shows the network error text.
        if (!SystemServiceUtil.checkNetworkStatus(getApplicationContext())) {
            onError(104);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the ringtone if it is still playing and frees the pool.
        mSoundPool.release();
        // Cancelling the timer ends its background thread so the clock stops updating a destroyed
        // view.
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    /**
     * Does nothing until a patient primary key is known (greater than 0).
     */
    private void postVideoCallOnline() {
        if (Patient.getPK() > 0) {
            KKHVolleyClient.newConnection(String.format("patients/%d/video_call/online/", Patient.getPK())).doGet(new KKHIOAgent() {
                @Override
                public void success(JSONObject json) {
                    int callPk = json.optInt("call_pk");
                    long doctorPk = json.optLong("doctor_pk");
                    // Both ids non-zero means the call is still live; optInt and optLong return 0
                    // for missing keys, so a response without them counts as cancelled.
                    if (callPk != 0 && 0 != doctorPk) {
                        // Removing before re-posting keeps at most one pending check.
                        myHandler.removeCallbacks(pingVideoOnlineRunnable);
                        myHandler.postDelayed(pingVideoOnlineRunnable, 11 * 1000);
                    } else {
                        // Shows the cancellation tip and leaves the channel 3 seconds later, so
                        // the text stays readable before onLeaveChannel posts the hangup and
                        // finishes.
                        mTipsShow.setVisibility(View.VISIBLE);
                        mTipsShow.setText("该聊天已被取消");
                        myHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                rtcEngine.leaveChannel();
                            }
                        }, 3000);
                    }
                }
            });
        }
    }

    /**
     * SoundPool.Builder and AudioAttributes exist only from Lollipop (API 21), so older devices
     * use the legacy constructor.
     */
    private void playVoice() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.createNewSoundPool();
        } else {
            this.createOldSoundPool();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void createNewSoundPool(){
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        mSoundPool = new SoundPool.Builder()
                .setAudioAttributes(attributes)
                .build();
        // Loading is asynchronous; playback starts in the completion listener at full left and
        // right volume, priority 0, no loop (plays once) and normal rate.
        mSoundPool.load(this, R.raw.video_chat_rington, 1);
        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                soundPool.play(sampleId,1,1,0,0,1);
            }
        });
    }

    protected void createOldSoundPool(){
        // Up to 5 simultaneous streams on the music stream, with source quality 0.
        mSoundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        mSoundPool.load(this, R.raw.video_chat_rington, 1);
        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                soundPool.play(sampleId,1,1,0,0,1);
            }
        });
    }

    /**
     * Called from onLeaveChannel; the response is not waited for, because the activity finishes
     * right away.
     */
    private void postVideoCallHangup() {
        if (mCallPk != 0) {
            KKHVolleyClient.newConnection(String.format("patients/%d/video_call/%d/hangup/", Patient.getPK(), mCallPk)).doPost(new KKHIOAgent() {
                @Override
                public void success(JSONObject json) {
                    json.optInt("call_seconds");
                }
            });
        }
        // Stops the online check so it cannot fire on a finished activity.
        myHandler.removeCallbacks(pingVideoOnlineRunnable);
        finish();
    }

    /**
     * The activity finishes only when the server confirms the reject; on failure the ringing
     * screen stays up.
     */
    private void postVideoCallReject() {
        KKHVolleyClient.newConnection(String.format("patients/%d/video_call/%d/reject/", Patient.getPK(), mCallPk)).doPost(new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {
                ChannelActivity.this.finish();
            }
        });
    }

    private void postVideoCallAccept() {
        // Stops the ringtone and switches the controls to in-call mode before the server answers.
        mSoundPool.release();
        findViewById(R.id.headerLayout).setVisibility(View.GONE);
        findViewById(R.id.rejectLayout).setVisibility(View.GONE);
        findViewById(R.id.acceptLayout).setVisibility(View.GONE);
        findViewById(R.id.cancelLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.cameraSwitcherLayout).setVisibility(View.VISIBLE);

        KKHVolleyClient.newConnection(String.format("patients/%d/video_call/%d/accept/", Patient.getPK(), mCallPk)).doPost(new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {
                // The channel is joined only after the server accepts the call.
                ChannelActivity.this.setupVideo();
            }

            @Override
            public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);

                // 400: the call has already been hung up
                if (400 == errorCode) {
                    mTipsShow.setVisibility(View.VISIBLE);
                    // Falls back to the built-in hung-up text when the server gives no message.
                    String s = StringUtil.isBlank(errorMsgToUser) ? "该聊天已被挂断" : errorMsgToUser;
                    mTipsShow.setText(s);
                    // After 3 seconds the channel is left, which leads to the hangup request and
                    // finish through onLeaveChannel.
                    myHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            rtcEngine.leaveChannel();
                        }
                    }, 3000);
                }
            }
        });
    }

    /**
     * Creates the local preview, unmutes local audio and video and remote video, and joins the
     * channel only when no remote user view exists yet.
     */
    private void setupVideo() {
        mCallingType = CALLING_TYPE_VIDEO;
        mCameraSwitcher.setVisibility(View.VISIBLE);
        ensureLocalViewIsCreated();
        rtcEngine.enableVideo();
        rtcEngine.muteLocalVideoStream(false);
        rtcEngine.muteLocalAudioStream(false);
        rtcEngine.muteAllRemoteVideoStreams(false);

        if (mRemoteUserContainer.getChildCount() == 0) {
            setupChannel();
        }
        // Half a second later, re-binds the surfaces of any remote views already in the container
        // to their saved uids.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateRemoteUserViews(CALLING_TYPE_VIDEO);
            }
        }, 500);
    }

    /**
     * Joins with an empty third argument and a random local uid in [0, |(int) currentTimeMillis|);
     * for example, if the cast gives -5, the uid is one of 0 to 4.
     */
    void setupChannel() {
        channelId = getIntent().getStringExtra("CHAT_ID");
        rtcEngine.joinChannel(vendorKey, channelId, "", new Random().nextInt(Math.abs((int) System.currentTimeMillis())));
    }

    /**
     * The application creates and holds the engine for this key; this activity then registers
     * itself to receive its events, writes the SDK log into the app directory and routes audio to
     * the speaker.
     */
    void setupRtcEngine() {
        vendorKey = "YOUR_AGORA_VENDOR_KEY";
        ((MyApplication) getApplication()).setRtcEngine(vendorKey);
        rtcEngine = ((MyApplication) getApplication()).getRtcEngine();
        rtcEngine.setLogFile(FileUtil.getDirPath() +
                "/agorasdk.log");
        rtcEngine.setEnableSpeakerphone(true);
        ((MyApplication) getApplication()).setEngineEventHandlerActivity(this);
        rtcEngine.enableVideo();
    }

    /**
     * The null check on mLocalView makes repeated calls create and bind the local preview only
     * once.
     */
    void ensureLocalViewIsCreated() {
        if (mLocalView == null) {
            FrameLayout localViewContainer = (FrameLayout) findViewById(R.id.userLocalView);
            RtcEngine rtcEngine = this.rtcEngine;
            SurfaceView localView = RtcEngine.CreateRendererView(getApplicationContext());
            // Keeps the local preview drawn above the remote video surface.
            localView.setZOrderOnTop(true);
            localView.setZOrderMediaOverlay(true);
            mLocalView = localView;
            localViewContainer.addView(localView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            /// Set the local video view.
            this.rtcEngine.enableVideo();
            this.rtcEngine.setupLocalVideo(new VideoCanvas(mLocalView));
        }
    }

    /**
     * All four call buttons share this activity as listener, and onClick dispatches on the view
     * id.
     */
    void initViews() {
        findViewById(R.id.cameraReject).setOnClickListener(this);
        findViewById(R.id.cameraSwitcher).setOnClickListener(this);
        findViewById(R.id.cameraCancel).setOnClickListener(this);
        findViewById(R.id.cameraAccept).setOnClickListener(this);

        headerLayout = findViewById(R.id.headerLayout);
        doctorAvatarImg = (ImageView) findViewById(R.id.doctorAvatar);
        doctorNameShow = (TextView) findViewById(R.id.doctorName);
        doctorMedShow = (TextView) findViewById(R.id.doctorMed);
        hospitalAndDepartmentShow = (TextView) findViewById(R.id.hospitalAndDepartment);

        // A cached doctor fills the header at once; otherwise the header stays hidden until the
        // fetch succeeds.
        if (mDoctor != null) {
            setHeaderLayout();
        } else {
            getDoctorDetail();
        }

        mDuration = (TextView) findViewById(R.id.statTime);
        mTipsShow = (TextView) findViewById(R.id.tipsShow);
        mCancelShow = (TextView) findViewById(R.id.cancelShow);

        mCameraSwitcher = findViewById(R.id.cameraSwitcherLayout);
        mRemoteUserContainer = (LinearLayout) findViewById(R.id.userRemoteView);


        setRemoteUserViewVisibility(false);

    }

    /**
     * Requires mDoctor to be set; the avatar loads from its URL with a round placeholder built
     * from the doctor's name.
     */
    private void setHeaderLayout() {
        ImageManager.imageLoader(mDoctor.getPicUrl(), doctorAvatarImg, BitmapUtil.createCircularImageByName(mDoctor.getName(), doctorAvatarImg));
        doctorNameShow.setText(mDoctor.getName());
        doctorMedShow.setText(mDoctor.getTitle());
        hospitalAndDepartmentShow.setText(String.format("%s %s", mDoctor.getHospital(), mDoctor.getDepartment()));
    }

    /**
     * On success, the doctor is saved locally, so a later call for the same chat finds it without
     * a request.
     */
    private void getDoctorDetail() {
        headerLayout.setVisibility(View.GONE);
        KKHVolleyClient.newConnection(String.format("doctorsforpatient/%d/", mDoctorPk)).addParameter("patient_pk", Patient.getPK()).doGet(new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {
                headerLayout.setVisibility(View.VISIBLE);
                mDoctor = new Doctor(json.optJSONObject("doctor"));
                DoctorRepository.insertOrUpdate(mDoctor);
                setHeaderLayout();
            }
        });
    }

    void setRemoteUserViewVisibility(boolean isVisible) {
    }

    /**
     * The TimerTask runs on the timer's own thread and posts each tick to the UI thread, so time
     * and the label change only there.
     */
    void setupTime() {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        time++;
                        // For example, 3725 seconds shows as 1:02:05, while 125 seconds shows as
                        // 02:05 without an hour field.
                        if (time >= 3600) {
                            mDuration.setText(String.format("%d:%02d:%02d", time / 3600, time % 3600 / 60, time % 60));
                        } else {
                            mDuration.setText(String.format("%02d:%02d", time % 3600 / 60, time % 60));
                        }
                    }
                });
            }
        };
        // Cancelling any previous timer keeps a second call from running two clocks that would
        // each add a second per tick.
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = new Timer();
        // First tick after one second, then once per second.
        mTimer.schedule(task, 1000, 1000);
    }


    /**
     * Re-binds each remote surface to the uid stored in its tag by onFirstRemoteVideoDecoded;
     * views created in onUserJoined have no surface yet and are skipped by the child-count check.
     */
    void updateRemoteUserViews(int callingType) {
        int size = mRemoteUserContainer.getChildCount();
        for (int i = 0; i < size; i++) {
            View singleRemoteView = mRemoteUserContainer.getChildAt(i);
            if (CALLING_TYPE_VIDEO == callingType) {
                FrameLayout remoteVideoUser = (FrameLayout) singleRemoteView.findViewById(R.id.viewlet_remote_video_user);
                if (remoteVideoUser.getChildCount() > 0) {
                    SurfaceView remoteView = (SurfaceView) remoteVideoUser.getChildAt(0);
                    if (remoteView != null) {
                        int savedUid = (Integer) remoteVideoUser.getTag();
                        rtcEngine.setupRemoteVideo(new VideoCanvas(remoteView, 3, savedUid));
                    }
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Super is not called, so back does not close the screen directly; it leaves the channel, and
     * onLeaveChannel then posts the hangup and finishes.
     */
    @Override
    public void onBackPressed() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                rtcEngine.leaveChannel();
            }
        }).run();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onUpdateSessionStats(final IRtcEngineEventHandler.RtcStats stats) {
        // Engine callbacks are not guaranteed to come on the main thread, so the copy is done on
        // the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLastRxBytes = stats.rxBytes;
                mLastTxBytes = stats.txBytes;
                mLastDuration = stats.totalDuration;
            }
        });
    }

    /**
     * Each remote user has one view, whose id is the absolute uid; it is created here if
     * onUserJoined has not made it yet.
     */
    @Override
    public synchronized void onFirstRemoteVideoDecoded(final int uid, int width, int height, int elapsed) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View remoteUserView = mRemoteUserContainer.findViewById(Math.abs(uid));
                if (remoteUserView == null) {
                    View singleRemoteUser = getLayoutInflater().inflate(R.layout.viewlet_remote_user, null);
                    singleRemoteUser.setId(Math.abs(uid));
                    TextView username = (TextView) singleRemoteUser.findViewById(R.id.remote_user_name);
                    username.setText(String.valueOf(uid));
                    mRemoteUserContainer.addView(singleRemoteUser, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    remoteUserView = singleRemoteUser;
                }
                FrameLayout remoteVideoUser = (FrameLayout) remoteUserView.findViewById(R.id.viewlet_remote_video_user);
                // Any previous surface is replaced, and the uid is saved as the tag that
                // updateRemoteUserViews reads back.
                remoteVideoUser.removeAllViews();
                remoteVideoUser.setTag(uid);
                final SurfaceView remoteView = RtcEngine.CreateRendererView(getApplicationContext());
                remoteVideoUser.addView(remoteView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                rtcEngine.enableVideo();
                int successCode = rtcEngine.setupRemoteVideo(new VideoCanvas(remoteView, 3, uid));
                // A negative return means the binding failed, so it is retried once after 500 ms.
                if (successCode < 0) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            rtcEngine.setupRemoteVideo(new VideoCanvas(remoteView, 3, uid));
                            remoteView.invalidate(); // Refresh the SurfaceView to get the first frame from the remote video stream.
                        }
                    }, 500);
                }
                setRemoteUserViewVisibility(true);
                // Remote video has arrived, so the ringtone and the online check are no longer
                // needed.
                mSoundPool.release();
                myHandler.removeCallbacks(pingVideoOnlineRunnable);
            }
        });
    }

    @Override
    public synchronized void onUserJoined(final int uid, int elapsed) {
        // The check is repeated on the UI thread before inflating, because
        // onFirstRemoteVideoDecoded may add the same view in between.
        View existedUser = mRemoteUserContainer.findViewById(Math.abs(uid));
        if (existedUser == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The time warning is scheduled ten minutes after the remote user joins.
                    handler.sendEmptyMessageDelayed(TOAST_DELAY, 10 * 60 * 1000);
                    View singleRemoteUser = mRemoteUserContainer.findViewById(Math.abs(uid));
                    if (singleRemoteUser == null) {
                        singleRemoteUser = getLayoutInflater().inflate(R.layout.viewlet_remote_user, null);
                        singleRemoteUser.setId(Math.abs(uid));
                        TextView username = (TextView) singleRemoteUser.findViewById(R.id.remote_user_name);
                        username.setText(String.valueOf(uid));
                        mRemoteUserContainer.addView(singleRemoteUser, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        setRemoteUserViewVisibility(true);
                        findViewById(R.id.headerLayout).setVisibility(View.GONE);
                        mSoundPool.release();
                        // The call clock starts only when the view is created here.
                        setupTime();
                    }
                }
            });
        }
    }

    @Override
    public void onUserOffline(final int uid) {
        // Skipped once finishing has begun, because the views are being torn down.
        if (isFinishing() || mRemoteUserContainer == null)
            return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View userViewToRemove = mRemoteUserContainer.findViewById(Math.abs(uid));
                mRemoteUserContainer.removeView(userViewToRemove);
                // When the last remote user has left, the hung-up tip is shown and the channel is
                // left 3 seconds later, which leads to the hangup and finish.
                if (mRemoteUserContainer.getChildCount() == 0) {
                    setRemoteUserViewVisibility(false);
                    mTipsShow.setVisibility(View.VISIBLE);
                    mTipsShow.setText("该聊天已被挂断");
                    myHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            rtcEngine.leaveChannel();
                        }
                    }, 3000);
                }
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        // Dropping the pending warning keeps the toast from showing after the call ends.
        handler.removeMessages(TOAST_DELAY);
    }

    @Override
    public void onLeaveChannel(IRtcEngineEventHandler.RtcStats stats) {
        // Any exception from the base handling or the hangup is caught and printed, so it does not
        // reach the caller of this callback.
        try {
            super.onLeaveChannel(stats);
            postVideoCallHangup();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUserMuteVideo(final int uid, boolean muted) {
        // The muted flag is ignored; the user's view is only redrawn.
        if (isFinishing() || mRemoteUserContainer == null)
            return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View remoteView = mRemoteUserContainer.findViewById(Math.abs(uid));
                remoteView.invalidate();
            }
        });
    }

    @Override
    public synchronized void onError(int err) {
        // Errors are ignored while finishing; only 104 is handled, and onCreate also uses it when
        // the network check fails.
        if (isFinishing())
            return;

        if (104 == err) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((TextView) findViewById(R.id.tipsShow)).setText(R.string.network_error_message);
                }
            });
        }
    }

    /**
     * Picks the largest unit not exceeding the value; for example, 1536 bytes with binary units
     * gives exponent 1, prefix Ki and 1.5 KiB, while 1500 with SI units gives 1.5 kB and 999 gives
     * 999 B.
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        String s;
        if (bytes < unit) {
            s = bytes + " B";
        } else {
            int exp = (int) (Math.log(bytes) / Math.log(unit));
            String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
            s = String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
        }
        return s;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cameraReject:
                postVideoCallReject();
                break;

            case R.id.cameraCancel:
                // Cancel only leaves the channel; the hangup and finish follow from
                // onLeaveChannel.
                rtcEngine.leaveChannel();
                break;

            case R.id.cameraSwitcher:
                rtcEngine.switchCamera();
                break;

            case R.id.cameraAccept:
                postVideoCallAccept();
                break;

            default:
                break;
        }
    }

    /**
     * A cancel or reject event leaves the channel, which ends the call through onLeaveChannel.
     */
    public void onEvent(VideoCancelRejectEvent event) {
        rtcEngine.leaveChannel();
    }
}
