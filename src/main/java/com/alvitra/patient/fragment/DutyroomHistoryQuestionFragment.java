/*
 * Lists the patient's past duty-office questions and opens a chosen one in the conversation
 * screen. getHistoryQuestions fetches the list, rebuilds mItems and, on the first load, attaches
 * mAdapter; later loads only notify it. It reloads after the conversation screen returns and when
 * an UpdateQuestionsEvent arrives. Each row shows the doctor and specialty, message, time, status
 * and a badge for new replies.
 */
package com.alvitra.patient.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.activity.DutyroomConversationActivity;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.domain.event.UpdateQuestionsEvent;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.model.Question;
import com.alvitra.patient.utility.DateTimeUtil;
import com.alvitra.patient.utility.ThemeUtil;
import com.alvitra.patient.widget.GenericListAdapter;
import com.alvitra.patient.widget.GenericListItem;
import com.alvitra.patient.widget.IGenericListItem;
import com.alvitra.patient.widget.SimpleListItemCollection;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DutyroomHistoryQuestionFragment extends BaseListFragment {
    /**
     * Extra keys read by the conversation screen; the second tells it that it was opened from this
     * list.
     */
    public static final String QUESTION_OBJECT = "QUESTION_OBJECT";
    public static final String IS_FROM_HISTORY_QUESTION = "is_from_history_question";

    /**
     * The adapter wraps this collection, so clearing and refilling mItems changes what the adapter
     * shows.
     */
    SimpleListItemCollection<QuestionItem> mItems = new SimpleListItemCollection<QuestionItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_history_question, null);

        ThemeUtil.applyTheme(rootView);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initActionBar();
        // The first load passes false, so the callback attaches the adapter to the list.
        getHistoryQuestions(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reloads whenever the conversation screen finishes, whatever the request and result codes
        // are.
        getHistoryQuestions(true);
    }

    private void initActionBar() {
        getActivity().setTitle(R.string.history_question);
        ImageView back = (ImageView) getActivity().findViewById(R.id.left);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

    }

    private void getHistoryQuestions(final boolean isNotifyDataSetChanged) {
        KKHVolleyClient.newConnection(String.format("patients/%d/duty_office/questions/history/", Patient.getPK()))
                .doGet(new KKHIOAgent(getActivity(), KKHIOAgent.TITLE_LOADING) {
                    public void success(JSONObject response) {
                        Question questions = new Question(response.optJSONArray("objects"));

                        // The list is cleared before it is refilled, so a repeated fetch never
                        // duplicates rows.
                        mItems.clear();
                        for (Question question : questions.getList()) {
                            mItems.addItem(new QuestionItem(question));
                        }

                        // Later loads only notify the adapter, which is already attached.
                        if (isNotifyDataSetChanged) {
                            mAdapter.notifyDataSetChanged();
                        } else {
                            setListAdapter(mAdapter);
                        }
                    }
                });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        Question question = mItems.getItem(position).getData();
        Map<String, String> params = new HashMap<String, String>();
        // Sends the question's status string with the analytics event.
        params.put("status", question.getStatus());
        MobclickAgent.onEvent(getActivity(), "Chat_DutyOffice_History_Question_Select", params);

        Intent intent = new Intent(getActivity(), DutyroomConversationActivity.class);
        intent.putExtra(QUESTION_OBJECT, question);
        intent.putExtra(IS_FROM_HISTORY_QUESTION, true);
        // Opened for a result so that onActivityResult reloads the list when the conversation
        // closes.
        startActivityForResult(intent, 1000);

        // If hasNew set false
        if (question.isHasNew()) {
            // Clears the new-reply flag locally and redraws the row so its badge hides at once;
            // the reload after the conversation closes gets the server's copy.
            question.setHasNew(false);
            mItems.getItem(position).setData(question);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Handler for UpdateQuestionsEvent; refreshes in place through the existing adapter.
     */
    public void onEvent(UpdateQuestionsEvent event) {
        getHistoryQuestions(true);
    }

    /**
     * Binds one Question to a history_question_item row; every row is clickable.
     */
    private class QuestionItem extends GenericListItem<Question> implements
            IGenericListItem {

        final static int LAYOUT = R.layout.history_question_item;

        public QuestionItem(Question question) {
            super(question, LAYOUT, true);
        }

        @Override
        public boolean isInteractive() {
            return true;
        }

        @Override
        public void prepareView(View rootView) {
            super.prepareView(rootView);

            TextView nameDepartmentShow = (TextView) rootView.findViewById(R.id.name_and_department_show);
            ImageView badgeDotImg = (ImageView) rootView.findViewById(R.id.badge_dot);
            TextView statusShow = (TextView) rootView.findViewById(R.id.status_show);
            TextView messageShow = (TextView) rootView.findViewById(R.id.message_show);
            TextView dateShow = (TextView) rootView.findViewById(R.id.date_show);

            nameDepartmentShow.setText(String.format("%s | %s",
                    getData().getDoctorName(), getData().getSpecialty()));
            messageShow.setText(getData().getDescription());
            dateShow.setText(DateTimeUtil.convertTimeForAlbumZoom(getData().getTs()));

            if (getData().isHasNew()) {
                badgeDotImg.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the badge's space, so row layouts stay aligned.
                badgeDotImg.setVisibility(View.INVISIBLE);
            }

            // A question in the WAT state replaces the doctor/specialty text with "looking for a
            // suitable doctor" in gray.
            if (Question.QuestionType.WAT.name().equals(getData().getStatus())) {
                nameDepartmentShow.setText("在找合适医生");
                nameDepartmentShow.setTextColor(DutyroomHistoryQuestionFragment.this.getResources().getColor(R.color.text_gray));
            }

            statusShow.setText(getData().getStatusDesc());
        }

    }

}
