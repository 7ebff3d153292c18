/*
 * Hosts one ConversationDetailFragment for a chat id taken from the launching intent, and rebuilds
 * it when a new intent arrives. checkParam reads the chat id and the "fromType" flag and must run
 * before initData puts the id into the fragment's arguments. Title changes go to the custom action
 * bar view. Back pops a fragment, finishes, or goes back to MainActivity.
 */
package com.alvitra.patient.activity;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.fragment.ConversationDetailFragment;
import com.alvitra.patient.greenDao.Message;
import com.alvitra.patient.manager.ActionBarFactory;

public class ConversationDetailActivity extends BaseActivity {
    private boolean mIsFromWebView;
    TextView mTitleTextView;

    String mChatId;

    public static void startActivity(Context context) {
        startActivity(context, null, false);
    }

    /**
     * chatId must be a decimal long, or Long.valueOf throws NumberFormatException; the value is
     * combined through Message.combinationDoctorType before being stored under "CHAT_ID".
     */
    public static void startActivity(Context context, String chatId, boolean isFromWebView) {
        Intent intent = new Intent(context, ConversationDetailActivity.class);
        intent.putExtra("CHAT_ID", Message.combinationDoctorType(Long.valueOf(chatId)));
        intent.putExtra("fromType", isFromWebView);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation_message_list);
        checkParam();
        initActionBar();
        initData();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes checkParam read the new extras instead of the first launch intent.
        setIntent(intent);
        checkParam();
        initActionBar();
        initData();
    }

    private void checkParam() {
        mChatId = getIntent().getStringExtra("CHAT_ID");
        mIsFromWebView = getIntent().getBooleanExtra("fromType", false);
    }

    private void initData() {
        Fragment f = new ConversationDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putString("CHAT_ID", mChatId);
        f.setArguments(bundle);
        // replace swaps out any earlier fragment in R.id.main, so repeated intents leave only the
        // latest chat shown.
        getFragmentManager().beginTransaction().replace(R.id.main, f).commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_avatar);
        // mTitleTextView stays null until this runs, which is why both setTitle overrides check
        // for null.
        mTitleTextView = (TextView) findViewById(R.id.title);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if (mTitleTextView != null) {
            mTitleTextView.setText(title);
        }
    }

    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        if (mTitleTextView != null) {
            mTitleTextView.setText(titleId);
        }
    }

    @Override
    public void onBackPressed() {
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            // When launched from a web view, back just finishes; otherwise it opens MainActivity
            // with "TAG_CURRENT_TAB_ID" set to 3 and does not finish this activity.
            if (mIsFromWebView) {
                finish();
                mIsFromWebView = false;
            } else {
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("TAG_CURRENT_TAB_ID", 3);
                startActivity(intent);
            }
        } else {
            // While fragments are on the back stack, back pops one instead of leaving.
            getFragmentManager().popBackStack();
        }
    }
}
