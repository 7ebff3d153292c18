/*
 * A form for creating a new family member or editing an existing one, filled from the Member
 * passed in the fragment arguments. The call name comes from a text field, sex from two toggle
 * labels, and age from a horizontal picker whose index encodes either months or years. The age and
 * sex controls write straight into mMember, and the call name is read from the field at submit
 * time. The action bar's confirm button posts everything to a create or an edit endpoint and then
 * unwinds the back stack. The confirm button is enabled only while the call name is non-blank.
 */
package com.alvitra.patient.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.model.Member;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.SystemServiceUtil;
import com.alvitra.patient.utility.ThemeUtil;
import com.wefika.horizontalpicker.HorizontalPicker;

import org.json.JSONObject;

public class DutyroomFamilyMembersAddFragment extends BaseFragment implements
        HorizontalPicker.OnItemSelected, HorizontalPicker.OnItemClicked, View.OnClickListener {

    EditText mCallNameEdit;
    HorizontalPicker picker;
    TextView mMaleShow;
    TextView mFemaleShow;
    TextView mAgeShow;

    TextView mRightView;

    /**
     * Holds the member's picked age, month and sex between user actions; a non-zero pk marks an
     * existing member to edit.
     */
    Member mMember;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no member in the arguments, a blank Member is used, so the form later posts to the
        // create endpoint.
        mMember = getArguments().getParcelable("MEMBER_OBJECT");
        if (mMember == null) {
            mMember = new Member();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vGroup = inflater.inflate(R.layout.frag_dutyroom_add_family_member, null);
        mCallNameEdit = (EditText) vGroup.findViewById(R.id.call_name_edit);
        picker = (HorizontalPicker) vGroup.findViewById(R.id.picker);
        mMaleShow = (TextView) vGroup.findViewById(R.id.male_show);
        mFemaleShow = (TextView) vGroup.findViewById(R.id.female_show);
        mAgeShow = (TextView) vGroup.findViewById(R.id.age_show);

        // The fragment itself answers picker and sex-label events, so those callbacks update
        // mMember as the user changes input.
        picker.setOnItemClickedListener(this);
        picker.setOnItemSelectedListener(this);

        mMaleShow.setOnClickListener(this);
        mFemaleShow.setOnClickListener(this);

        ThemeUtil.applyTheme(vGroup);

        return vGroup;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initActionBar must run first: it assigns mRightView, which the text watcher added in
        // initView uses.
        initActionBar();
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // isCreate is set only here, after initView has run in onActivityCreated, so the field and
        // picker values set during setup do not toggle the confirm button.
        isCreate = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the soft keyboard opened for the call-name field, using that field's window
        // token.
        SystemServiceUtil.hideKeyBoard(mCallNameEdit.getWindowToken());
    }

    private void initActionBar() {
        getActivity().setTitle("添加问诊人员");
        ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
        mLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SystemServiceUtil.hideKeyBoard(mCallNameEdit.getWindowToken());
                getFragmentManager().popBackStack();
            }
        });
        mRightView = (TextView) getActivity().findViewById(R.id.right);
        mRightView.setText(R.string.sure);
        // Starts disabled; the text watcher and the age and sex handlers enable it once the call
        // name is non-blank.
        mRightView.setEnabled(false);
        mRightView.setVisibility(View.VISIBLE);
        mRightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createOrEditFamilyMember();
            }
        });
    }

    private void initView() {
        if (StringUtil.isNotBlank(mMember.getCallName())) {
            mCallNameEdit.setText(mMember.getCallName());
            mCallNameEdit.setSelection(mMember.getCallName().length());
        }
        if (StringUtil.isNotBlank(mMember.getSex())) {
            setSexView(mMember.getSex());
        }
        // Reverses the picker encoding: month m selects index m - 1, and age a selects index a +
        // 10, so age 3 selects index 13.
        if (mMember.getMonth() != 0) {
            mAgeShow.setText(String.format("%d个月", mMember.getMonth()));
            picker.setSelectedItem(mMember.getMonth() - 1);
        } else {
            mAgeShow.setText(String.format("%d岁", mMember.getAge()));
            picker.setSelectedItem(mMember.getAge() + 10);
        }

        mCallNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same enable rule as in onItemSelected and setSexView: the confirm button is
                // enabled only while the trimmed-or-not name passes isNotBlank.
                if (isCreate) {
                    if (StringUtil.isNotBlank(s.toString())) {
                        mRightView.setEnabled(true);
                    } else {
                        mRightView.setEnabled(false);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void createOrEditFamilyMember() {
        String url;
        // A non-zero pk means the member already exists and is sent to its edit endpoint;
        // otherwise a new one is created.
        if (mMember.getPk() != 0) {
            url = String.format("patients/%d/family_members/%d/edit/", Patient.getPK(), mMember.getPk());
        } else {
            url = String.format("patients/%s/family_members/create/", Patient.getPK());
        }
        KKHVolleyClient connection = KKHVolleyClient.newConnection(url);
        // The is_selected flag is sent only when creating a member.
        if (mMember.getPk() == 0) {
            connection.addParameter("is_selected", 1);
        }
        // The call name is taken from the field, not from mMember, so unsaved typing is what gets
        // posted; age and month both go out, and after any picker choice one of them is 0.
        connection.addParameter("call_name", mCallNameEdit.getText().toString());
        connection.addParameter("age", mMember.getAge());
        connection.addParameter("month", mMember.getMonth());
        connection.addParameter("sex", mMember.getSex());
        connection.doPost(new KKHIOAgent(getActivity(), KKHIOAgent.TITLE_LOADING) {
            @Override
            public void success(JSONObject jsonObject) {
                // Popping with a null name and flag 1 (POP_BACK_STACK_INCLUSIVE) clears the whole
                // back stack, leaving both this form and any list screen that opened it.
                myHandler.getActivity().getFragmentManager().popBackStack(null, 1);
            }
        });
    }

    @Override
    public void onItemClicked(int index) {

    }

    @Override
    public void onItemSelected(int index) {
        // Picker items 0..10 are 1..11 months, items above 10 are years
        if (index > 10) {
            mMember.setAge(index - 10);
            mMember.setMonth(0);
            mAgeShow.setText(String.format("%d岁", mMember.getAge()));
        } else {
            mMember.setAge(0);
            mMember.setMonth(index + 1);
            mAgeShow.setText(String.format("%d个月", mMember.getMonth()));
        }
        // A new age alone never enables confirm; the call name must also be non-blank.
        if (isCreate) {
            if (StringUtil.isNotBlank(mCallNameEdit.getText().toString())) {
                mRightView.setEnabled(true);
            } else {
                mRightView.setEnabled(false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks on other views are ignored; only the two sex labels are registered.
        switch (v.getId()) {
            case R.id.male_show:
                setSexView("M");
                break;
            case R.id.female_show:
                setSexView("F");
                break;
        }
    }

    /**
     * Any value other than "M" is styled as female, and the choice is stored in mMember before the
     * views change.
     */
    private void setSexView(String sex) {
        mMember.setSex(sex);
        if ("M".equals(sex)) {
            mMaleShow.setBackgroundResource(R.drawable.background_panel_green_left_corners);
            mMaleShow.setTextColor(ResUtil.getResources().getColor(R.color.text_white));
            mFemaleShow.setBackgroundResource(0);
            mFemaleShow.setTextColor(ResUtil.getResources().getColor(R.color.apple_green));
        } else {
            mMaleShow.setBackgroundResource(0);
            mMaleShow.setTextColor(ResUtil.getResources().getColor(R.color.apple_green));
            mFemaleShow.setBackgroundResource(R.drawable.background_panel_green_right_corners);
            mFemaleShow.setTextColor(ResUtil.getResources().getColor(R.color.text_white));
        }
        if (isCreate) {
            if (StringUtil.isNotBlank(mCallNameEdit.getText().toString())) {
                mRightView.setEnabled(true);
            } else {
                mRightView.setEnabled(false);
            }
        }
    }

    /**
     * Applies the same index-to-age mapping as onItemSelected but leaves the confirm button's
     * state unchanged.
     */
    public void onScrollListener(int scroll) {
        if (scroll > 10) {
            mMember.setAge(scroll - 10);
            mMember.setMonth(0);
            mAgeShow.setText(String.format("%d岁", mMember.getAge()));
        } else {
            mMember.setAge(0);
            mMember.setMonth(scroll + 1);
            mAgeShow.setText(String.format("%d个月", mMember.getMonth()));
        }
    }

    public void onFinish() {
    }

}
