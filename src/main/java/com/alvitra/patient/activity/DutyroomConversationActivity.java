/*
 * Runs the chat for one duty room question. onCreate reads the question, titles the bar with its
 * doctor, wires the rate button, send button and list, then calls getMessages. getMessages
 * replaces the whole list from the server and reports the messages as read. postText sends one
 * text and refetches on success, and the two bus events trigger the same refetch. The question
 * object is the shared state read by every request, the title and the row labels, and it is never
 * reloaded here.
 */
package com.alvitra.patient.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.domain.event.GetQuestionMessagesEvent;
import com.alvitra.patient.domain.event.UpdateDutyroomConversationEvent;
import com.alvitra.patient.fragment.DutyroomRateFragment;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.http.URLRepository;
import com.alvitra.patient.manager.ActionBarFactory;
import com.alvitra.patient.model.Question;
import com.alvitra.patient.model.QuestionMessage;
import com.alvitra.patient.utility.DateTimeUtil;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.widget.GenericListAdapter;
import com.alvitra.patient.widget.GenericListItem;
import com.alvitra.patient.widget.SimpleListItemCollection;

import org.json.JSONObject;

/**
 * The conversation of one duty room question (QUESTION_OBJECT): its messages from the server, a
 * text box to add one, and the rating of the answer (DutyroomRateFragment) from the right button.
 */
public class DutyroomConversationActivity extends BaseActivity implements View.OnClickListener {

    TextView mTitleTextView;
    View mConversationLayout;
    ListView mListView;
    EditText mPostEditText;
    Button mSendBtn;

    Question mQuestion;
    /**
     * Backs mAdapter; it is cleared and refilled on every fetch, never appended to.
     */
    SimpleListItemCollection<MessageItem> mItems = new SimpleListItemCollection<MessageItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_dutyroom_conversation);
        // The question comes in the intent as a Serializable. Everything below reads it, so the
        // screen needs the extra to be present.
        mQuestion = (Question) getIntent().getSerializableExtra("QUESTION_OBJECT");

        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        // The title view is found before setTitle below, so the first title reaches the bar.
        mTitleTextView = (TextView) findViewById(R.id.title);
        // Questions still waiting for a doctor have no doctor name yet.
        setTitle(StringUtil.isNotBlank(mQuestion.getDoctorName()) ? mQuestion.getDoctorName() : getString(R.string.dutyroom));
        // onClick handles the left arrow by finishing the screen.
        findViewById(R.id.left).setOnClickListener(this);
        TextView right = (TextView) findViewById(R.id.right);
        right.setText(R.string.rate);
        right.setVisibility(View.VISIBLE);
        right.setOnClickListener(this);

        mConversationLayout = findViewById(R.id.conversation_layout);
        mListView = (ListView) findViewById(R.id.list);
        mPostEditText = (EditText) findViewById(R.id.postText);
        mSendBtn = (Button) findViewById(R.id.send_btn);
        mSendBtn.setOnClickListener(this);
        mListView.setAdapter(mAdapter);

        getMessages();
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

    private void getMessages() {
        // The url takes the patient's pk and the question's pk, in that order.
        KKHVolleyClient.newConnection(String.format(URLRepository.GET_QUESTION_MESSAGES, Patient.getPK(), mQuestion.getPk()))
                .doGet(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        QuestionMessage messages = new QuestionMessage(json.optJSONArray("objects"));
                        // The list is rebuilt wholesale, so a refetch after a send shows the new
                        // message together with any others that arrived.
                        mItems.clear();
                        for (QuestionMessage message : messages.getList()) {
                            mItems.addItem(new MessageItem(message));
                        }
                        mAdapter.notifyDataSetChanged();
                        // Scrolls to the newest row, the last one; for example, with 5 messages
                        // the selection is index 4.
                        mListView.setSelection(mItems.count() - 1);
                        // The shown messages are reported as read, so the history list drops
                        // this question's new-message dot.
                        KKHVolleyClient.newConnection(String.format(URLRepository.QUESTION_MESSAGES_ACK_READ, mQuestion.getPk()))
                                .doPost(new KKHIOAgent() {
                                    @Override
                                    public void success(JSONObject json) {
                                    }
                                });
                    }
                });
    }

    private void postText() {
        final String text = mPostEditText.getText().toString();
        // Blank text sends nothing and leaves the button enabled.
        if (StringUtil.isBlank(text)) {
            return;
        }
        // The button stays disabled until the request answers, so repeated taps cannot send the
        // same text twice.
        mSendBtn.setEnabled(false);
        // The url carries only the question pk; the text goes as the "text" parameter.
        KKHVolleyClient.newConnection(String.format(URLRepository.QUESTION_MESSAGES_ADD_TEXT, mQuestion.getPk()))
                .addParameter("text", text)
                .doPost(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        mSendBtn.setEnabled(true);
                        // The box is cleared only on success; after a failure the text stays for
                        // another try.
                        mPostEditText.setText("");
                        getMessages();
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        mSendBtn.setEnabled(true);
                    }
                });
    }

    /**
     * The rating form takes the place of the conversation; it finishes this screen when done.
     */
    private void showRate() {
        // The conversation views are hidden, not destroyed, and the rating fragment goes into
        // R.id.main.
        mConversationLayout.setVisibility(View.GONE);
        Fragment fragment = new DutyroomRateFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("QUESTION_PK", mQuestion.getPk());
        // Passed as is, even when blank.
        bundle.putString("DOCTOR_NAME", mQuestion.getDoctorName());
        fragment.setArguments(bundle);
        getFragmentManager().beginTransaction().replace(R.id.main, fragment).commit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:
                finish();
                break;
            case R.id.right:
                showRate();
                break;
            case R.id.send_btn:
                postText();
                break;
        }
    }

    public void onEvent(UpdateDutyroomConversationEvent event) {
        // Only events for this question trigger a refetch; events about other conversations are
        // ignored.
        if (event.getConversationPk() == mQuestion.getPk()) {
            getMessages();
        }
    }

    public void onEvent(GetQuestionMessagesEvent event) {
        // Refetches whichever question the event concerns.
        getMessages();
    }

    /**
     * An inner, non-static class, so each row reads the screen's question for the doctor name and
     * the screen's resources for its labels.
     */
    class MessageItem extends GenericListItem<QuestionMessage> {
        static final int LAYOUT = R.layout.item_dutyroom_message;

        MessageItem(QuestionMessage message) {
            super(message, LAYOUT, false);
        }

        @Override
        public boolean isInteractive() {
            return false;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            QuestionMessage message = getData();
            TextView fromShow = (TextView) view.findViewById(R.id.name_show);
            TextView dateShow = (TextView) view.findViewById(R.id.date_show);
            TextView textShow = (TextView) view.findViewById(R.id.text_show);
            // Patient messages get a fixed label. Doctor messages get the question's doctor name,
            // or the generic doctor string when it is blank. Any other sender type gets the system
            // message label.
            if (QuestionMessage.PAT_TYPE.equals(message.getFromType())) {
                fromShow.setText("我");
            } else if (QuestionMessage.DOC_TYPE.equals(message.getFromType())) {
                fromShow.setText(StringUtil.isNotBlank(mQuestion.getDoctorName()) ? mQuestion.getDoctorName() : getString(R.string.doctor));
            } else {
                fromShow.setText(R.string.system_message);
            }
            // The shown time is derived from the message's ts in the conversation list format.
            dateShow.setText(DateTimeUtil.convertTimeForConversationList(message.getTs()));
            textShow.setText(message.getText());
        }
    }
}
