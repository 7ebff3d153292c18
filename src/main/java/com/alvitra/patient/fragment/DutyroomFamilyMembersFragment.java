/*
 * Lets the patient choose which family member a duty-room question is for, then posts that
 * question. onCreate reads the specialty and description from the arguments. onActivityCreated
 * adds an "add member" footer, sets up the action bar and loads the members from the server; if
 * the list is empty and no default was ever created, it creates a "self" member instead. Tapping a
 * row marks that member as the only selected one. MemberItem.prepareView copies the selected
 * member's pk into mCurrentMemberPk while the row is drawn, and createQuestion sends that pk when
 * submit is tapped.
 */
package com.alvitra.patient.fragment;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.activity.DutyroomConversationActivity;
import com.alvitra.patient.config.Preference;
import com.alvitra.patient.dialog.KKHAlertDialogFragment;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.domain.event.ClearQuestionMessageEvent;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.model.Member;
import com.alvitra.patient.model.Question;
import com.alvitra.patient.utility.DisplayUtil;
import com.alvitra.patient.utility.MyHandlerManager;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.SystemServiceUtil;
import com.alvitra.patient.utility.ThemeUtil;
import com.alvitra.patient.widget.ComplexListItemCollection;
import com.alvitra.patient.widget.GenericListAdapter;
import com.alvitra.patient.widget.GenericListItem;
import com.alvitra.patient.widget.IGenericListItem;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class DutyroomFamilyMembersFragment extends BaseListFragment implements View.OnClickListener{
    /**
     * Backs mAdapter directly, so clearing or filling this collection changes what the list shows
     * once the adapter is notified or re-set.
     */
    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);
    Button mSubmitBtn;
    /**
     * Holds the whole member list from the last load; it is replaced on every getMembers success
     * and handed as one object to the edit screen.
     */
    Member mMember = new Member();
    /**
     * mCurrentMemberPk is set during row rendering, not on click, and stays 0 until some selected
     * row has been drawn.
     */
    int mCurrentMemberPk, mSpecialtyPk;
    String mDescription;
    boolean mIsOpening;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null here; a missing SPECIALTY_PK reads as 0 and a missing
        // DESCRIPTION as null, and both are sent as they are in createQuestion.
        mSpecialtyPk = getArguments().getInt("SPECIALTY_PK");
        mDescription = getArguments().getString("DESCRIPTION");
        mIsOpening = getArguments().getBoolean("IS_OPENING");
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_family_members_list, null);
        mSubmitBtn = (Button)v.findViewById(R.id.submit_btn);
        // Stays disabled until a member is selected, either by a tap, by the server's is_selected
        // flag or by creating the default member.
        mSubmitBtn.setEnabled(false);
        mSubmitBtn.setOnClickListener(this);
        ThemeUtil.applyTheme(v);
        return v;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View addMembersFoot = SystemServiceUtil.getLayoutInflater().inflate(R.layout.add_members_foot, null);
        // The footer is added before getMembers sets the adapter, so it becomes the last row of
        // the list.
        getListView().addFooterView(addMembersFoot);
        initActionBar();
        getMembers();
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // the last row is the "add member" footer
        if (position != getListView().getCount() - 1) {
            MobclickAgent.onEvent(getActivity(), "DutyOffice_FamilyMember_Select");
            // Gives single selection: every member except the tapped one is cleared, so at most
            // one stays selected.
            for(int i = 0; i < mItems.count(); i++) {
                Member member = (Member) mItems.getItem(i).getData();
                if (i != position) {
                    member.setIsSelected(false);
                } else {
                    member.setIsSelected(true);
                }
                mItems.getItem(i).setData(member);
            }
            // The redraw runs prepareView, which is what moves mCurrentMemberPk to the newly
            // selected member before submit can use it.
            mAdapter.notifyDataSetChanged();
            mSubmitBtn.setEnabled(true);
        } else {
            MobclickAgent.onEvent(getActivity(), "DutyOffice_FamilyMember_Add");
            Fragment fragment = new DutyroomFamilyMembersAddFragment();
            Bundle bundle = new Bundle();
            // A new member starts as female, aged 25, and the add screen receives it under
            // MEMBER_OBJECT.
            Member newMember = new Member();
            newMember.setSex("F");
            newMember.setAge(25);
            bundle.putParcelable("MEMBER_OBJECT", newMember);
            fragment.setArguments(bundle);
            // Goes on the back stack, so Back returns here; when the view is rebuilt,
            // onActivityCreated runs again and the members are reloaded.
            getFragmentManager().beginTransaction().replace(R.id.main, fragment).addToBackStack(null).commit();
        }
    }
    
    private void getMembers() {
        KKHVolleyClient.newConnection(String.format("patients/%d/family_members/", Patient.getPK())).doGet(new KKHIOAgent(getActivity(), KKHIOAgent.TITLE_LOADING) {
            @Override
            public void success(JSONObject response) {
                // Parses the "objects" array of the GET response into the member list.
                mMember = new Member(response.optJSONArray("objects"));
                mItems.clear();
                // A default member is created only when the list is empty and the flag is unset;
                // once the flag is set, an empty result shows just the footer.
                if (mMember.getList().isEmpty() && !Preference.isFlag("PREFERENCE_CREATE_MEMBER")) {
                    createFamilyMember();
                } else {
                    for(Member member : mMember.getList()) {
                        // A member already marked selected on the server makes submit usable
                        // without any tap.
                        if(member.isSelected()) mSubmitBtn.setEnabled(true);
                        MemberItem item = new MemberItem(member);
                        mItems.addItem(item);
                    }
                    setListAdapter(mAdapter);
                    ViewGroup.LayoutParams params = getListView().getLayoutParams();
                    // The height is 50dp times the row count, footer included; for example, two
                    // members give 3 × 50dp = 150dp. Every row is laid out, so prepareView also
                    // runs for the selected one.
                    params.height = DisplayUtil.dip2px(50) * getListView().getCount();
                    getListView().setLayoutParams(params);
                }
            }
        });
    }
    
    private void initActionBar() {
        getActivity().setTitle("为谁提问");
        ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
        mLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        // The left and right views belong to the activity layout, so this needs an activity that
        // provides both ids.
        TextView mRightView = (TextView) getActivity().findViewById(R.id.right);
        mRightView.setText(R.string.edit);
        mRightView.setVisibility(View.VISIBLE);
        mRightView.setEnabled(true);
        mRightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "DutyOffice_FamilyMember_Edit");
                Fragment fragment = new DutyroomFamilyMembersEditFragment();
                Bundle bundle = new Bundle();
                bundle.putParcelable("MEMBER_OBJECT", mMember);
                fragment.setArguments(bundle);
                getFragmentManager().beginTransaction().replace(R.id.main, fragment).addToBackStack(null).commit();
            }
        });
    }
    
    private class MemberItem extends GenericListItem<Member> implements IGenericListItem {
        static final int LAYOUT = R.layout.cell_family_members_item;
        
        public MemberItem(Member data) {
            // Binds each member to the cell_family_members_item layout.
            super(data, LAYOUT, true);
        }
        
        @Override
        public boolean isInteractive() {
            return true;
        }
        
        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            Member member = this.getData();
            TextView mMemberShow = (TextView) view.findViewById(R.id.member_show);
            ImageView mImage = (ImageView)view.findViewById(R.id.image);
            // For example, call name 自己, sex "M", month 0 and age 30 give "自己(男，30岁)", while month
            // 6 shows "6个月" instead of the age. Any sex other than "M" is shown as female.
            mMemberShow.setText(String.format("%s(%s，%s)", member.getCallName(), 
                    "M".equals(member.getSex()) ? "男" : "女", 
                    member.getMonth() == 0 ? member.getAge() + "岁" : member.getMonth() + "个月"));
            if (member.isSelected()) {
                // This is a side effect of drawing: the last selected row rendered decides which
                // member the question is sent for.
                mCurrentMemberPk = member.getPk();
                mImage.setVisibility(View.VISIBLE);
            } else {
                mImage.setVisibility(View.INVISIBLE);
            }
        }
    }
    
    private void createFamilyMember() {
        Member member = new Member();
        member.setCallName("自己");
        if (StringUtil.isNotBlank(Patient.currentPatient().getAge())) {
            int age = 0;
            try {
                // age string carries a trailing unit character
                age = Integer.valueOf(Patient.currentPatient().getAge().substring(0, Patient.currentPatient().getAge().length() - 1));
            } catch (Exception e) {}
            // A value of 0 covers both an unparsable age and a literal 0, and both fall back to
            // 25; for example, "30岁" loses its last character and parses to 30.
            if (age == 0) {
                member.setAge(25);
            } else {
                member.setAge(age);
            }
        } else {
            member.setAge(25);
        }
        if (StringUtil.isNotBlank(Patient.currentPatient().getSex())) {
            // Maps the patient's Chinese sex label to the server's codes, and a blank or any other
            // value becomes "F".
            if ("男".equals(Patient.currentPatient().getSex())) {
                member.setSex("M");
            } else {
                member.setSex("F");
            }
        } else {
            member.setSex("F");
        }
        // The member is created already selected, and the request sends is_selected 1 to match.
        member.setIsSelected(true);
        KKHVolleyClient.newConnection(
                String.format("patients/%s/family_members/create/", Patient.getPK()))
                .addParameter("call_name", member.getCallName())
                .addParameter("age", member.getAge())
                .addParameter("month", member.getMonth())
                .addParameter("sex", member.getSex())
                .addParameter("is_selected", 1)
                .doPost(new KKHIOAgent(getActivity(), KKHIOAgent.TITLE_LOADING) {
                    @Override
                    public void success(JSONObject response) {
                        // The flag is set only after a successful create, so a failed request lets
                        // the next empty load try again.
                        Preference.setFlag("PREFERENCE_CREATE_MEMBER");
                        mSubmitBtn.setEnabled(true);
                        // The server's pk is the id that prepareView later copies into
                        // mCurrentMemberPk for the question.
                        member.setPk(response.optInt(("pk")));
                        mMember.addMember(member);
                        // The list shows only the new member, which is correct here because this
                        // path runs only when the loaded list was empty.
                        mItems.clear();
                        MemberItem item = new MemberItem(member);
                        mItems.addItem(item);
                        setListAdapter(mAdapter);
                        ViewGroup.LayoutParams params = getListView().getLayoutParams();
                        params.height = DisplayUtil.dip2px(50) * getListView().getCount();
                        getListView().setLayoutParams(params);
                    }
                });
    }
    
    @Override
    public void onClick(View v) {
        MobclickAgent.onEvent(getActivity(), "DutyOffice_Question_Create");
        createQuestion();
    }
    
    private void createQuestion() {
        // Sends the chosen specialty, the description and mCurrentMemberPk, which is 0 if no
        // selected row has been drawn yet.
        KKHVolleyClient.newConnection(
                String.format("patients/%s/duty_office/questions/create/", Patient.getPK()))
                .addParameter("specialty_pk", mSpecialtyPk)
                .addParameter("description", mDescription)
                .addParameter("member_pk", mCurrentMemberPk)
                .doPost(new KKHIOAgent(getActivity(), KKHIOAgent.TITLE_LOADING) {
                    @Override
                    public void success(JSONObject response) {
                        // Finishes the hosting activity, tells other listeners to clear the
                        // drafted question, then opens the conversation for a Question that
                        // carries only the new pk.
                        MyHandlerManager.finishActivity(myHandler);
                        eventBus.post(new ClearQuestionMessageEvent());
                        Intent i = new Intent(myHandler.activity, DutyroomConversationActivity.class);
                        Question question = new Question();
                        question.setPk(response.optInt("pk"));
                        i.putExtra("QUESTION_OBJECT", question);
                        startActivity(i);
                    }
                    @Override
                    public void failure(boolean isTimeOut, int code,
                            String errMsgToUser, JSONObject jsonData) {
                        super.failure(isTimeOut, code, errMsgToUser, jsonData);
                        // Only a 400 with a non-blank message shows a dialog; any other failure
                        // gets just the base handling.
                        if (400 == code && StringUtil.isNotBlank(errMsgToUser)) {
                            KKHAlertDialogFragment dialog = new KKHAlertDialogFragment();
                            dialog.setMessage(errMsgToUser);
                            dialog.setPositiveButtonText(ResUtil.getStringRes(R.string.i_know));
                            // The empty listener only closes the dialog; nothing is retried.
                            dialog.setPositiveButton(new DialogInterface.OnClickListener() {
                                
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            // Outside taps and Back do not close the dialog, so the user must
                            // press the button.
                            dialog.setSupportCancel(false);
                            MyHandlerManager.showDialog(myHandler, dialog);
                        }
                    }
                });
    }
}
