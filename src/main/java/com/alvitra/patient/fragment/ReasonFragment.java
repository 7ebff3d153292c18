/*
 * Lets the user edit the reason for a call and save it to the server. onCreate reads the call id
 * and any existing symptom text from the arguments. onActivityCreated wires the host activity's
 * action bar, focuses the text field, opens the soft keyboard after a short delay and prefills the
 * symptom. The Save button stays disabled while the field is empty; when tapped, it runs
 * ReasonTask, which posts the text and pops this fragment off the back stack on success. onDestroy
 * hides the Save button and the keyboard again, because the action bar views belong to the
 * activity.
 */
package com.alvitra.patient.fragment;

import android.app.Activity;
import android.app.Service;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.salesuite.saf.http.rest.HttpResponseHandler;
import cn.salesuite.saf.http.rest.RestClient;
import cn.salesuite.saf.http.rest.UrlBuilder;
import cn.salesuite.saf.utils.AsyncTaskExecutor;

import com.alvitra.patient.R;
import com.alvitra.patient.app.BaseAsyncTask;
import com.alvitra.patient.http.URLRepository;
import com.alvitra.patient.util.AppUtil;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.SystemServiceUtil;
import com.alvitra.patient.utility.ThemeUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ReasonFragment extends BaseFragment {

    /**
     * Used once, to show the keyboard 300 ms after the field takes focus.
     */
    private Timer timer = new Timer();
    private EditText reasonEditText;
    private TextView mRightView;
    /**
     * Server identifier of the call, placed into the update path used by ReasonTask.
     */
    private long callId;
    private String symptom;

    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        // Arguments must be set; a missing "call_id" reads as 0, and a missing "symptom" as null,
        // which skips the prefill.
        callId = getArguments().getLong("call_id");
        symptom = getArguments().getString("symptom");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reason, null);
        reasonEditText = (EditText) view.findViewById(R.id.reason_text);
        ThemeUtil.applyTheme(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initActionBar();
        reasonEditText.requestFocus();
        // Runs 300 ms later on the timer's own thread; the null check covers the fragment having
        // been detached in the meantime.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Service.INPUT_METHOD_SERVICE);
                imm.showSoftInput(reasonEditText, InputMethodManager.SHOW_FORCED);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        }, 300);
        reasonEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any non-empty text enables Save, even whitespace alone; clearing the field
                // disables it again.
                if (s.toString().length() > 0) {
                    mRightView.setEnabled(true);
                } else {
                    mRightView.setEnabled(false);
                }
            }
        });
        // Prefilling after the watcher is attached fires afterTextChanged, so Save starts enabled
        // when a symptom is given; the cursor is then moved to the end of the text.
        if (StringUtil.isNotBlank(symptom)) {
            reasonEditText.setText(symptom);
            reasonEditText.setSelection(symptom.length());
        }
    }

    /**
     * Reuses the host activity's views, so the activity layout must contain the ids left and
     * right.
     */
    private void initActionBar() {
        final ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
        mLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        getActivity().setTitle(R.string.consulting_reason);
        mRightView = (TextView) getActivity().findViewById(R.id.right);
        mRightView.setVisibility(View.VISIBLE);
        mRightView.setText(R.string.save);
        // Starts disabled; the text watcher and the prefill decide when it turns on.
        mRightView.setEnabled(false);
        mRightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AsyncTaskExecutor.executeAsyncTask(new ReasonTask(), new String[0]);
            }
        });
    }

    /**
     * Posts the edited reason; leaving the screen happens in the success handler, not through the
     * value onExecute returns.
     */
    class ReasonTask extends BaseAsyncTask<String, String[], Integer> {
        @Override
        protected Integer onExecute(String... params) {
            // Example: callId 15 gives "calls/15/updatereason/", which AppUtil.getEncryptMap uses
            // when building the map and which is also appended to URL_HOST.
            String path = String.format("calls/%s/updatereason/", callId);
            Map<String, String> map = new HashMap<String, String>();
            map.put("reason", reasonEditText.getText().toString());
            map = AppUtil.getEncryptMap(map, path);
            UrlBuilder builder = new UrlBuilder(URLRepository.URL_HOST + path);
            String path2 = builder.buildUrl();
            RestClient.post(path2, map, new HttpResponseHandler() {
                @Override
                public void onSuccess(String content) {
                    // getFragmentManager returns null once the fragment is detached, so navigation
                    // is skipped if the user left before the response arrived.
                    if (getFragmentManager() != null) {
                        SystemServiceUtil.hideKeyBoard(reasonEditText.getWindowToken());
                        getFragmentManager().popBackStack();
                    }
                }
            });
            return 1;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The Save button belongs to the activity, so it is hidden here to keep it off whatever
        // screen follows.
        mRightView.setVisibility(View.INVISIBLE);
        reasonEditText.setFocusable(false);
        SystemServiceUtil.hideKeyBoard(reasonEditText.getWindowToken());
    }
}
