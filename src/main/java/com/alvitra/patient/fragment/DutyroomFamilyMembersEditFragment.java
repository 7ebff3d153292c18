/*
 * Shows the family members held in the list of the passed-in Member, one row each with a text
 * label and a delete icon. Tapping a row opens DutyroomFamilyMembersAddFragment for that member on
 * the back stack. The delete icon asks for confirmation and then posts a delete request. On
 * success, it drops the member from both the adapter's collection and the source list.
 */
package com.alvitra.patient.fragment;

import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.dialog.KKHAlertDialogFragment;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.model.Member;
import com.alvitra.patient.utility.MyHandlerManager;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.ThemeUtil;
import com.alvitra.patient.utility.ToastUtil;
import com.alvitra.patient.widget.ComplexListItemCollection;
import com.alvitra.patient.widget.GenericListAdapter;
import com.alvitra.patient.widget.GenericListItem;
import com.alvitra.patient.widget.IGenericListItem;

import org.json.JSONObject;

public class DutyroomFamilyMembersEditFragment extends BaseListFragment {

    /**
     * Backing collection for mAdapter; rows are looked up by list position, so it must stay in
     * step with what the adapter shows.
     */
    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);

    Member mMember;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A container Member whose getList supplies the rows shown here.
        mMember = getArguments().getParcelable("MEMBER_OBJECT");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vGroup = inflater.inflate(R.layout.frag_list, null);

        ThemeUtil.applyTheme(vGroup);

        return vGroup;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initActionBar();
        initData();
    }

    private void initData() {
        // Cleared before refilling, so running onActivityCreated again does not duplicate rows.
        mItems.clear();
        for (Member m: mMember.getList()) {
            mItems.addItem(new MemberItem(m));
        }
        setListAdapter(mAdapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The list position indexes mItems directly, and the row's data is the Member handed to
        // the form.
        Member member = (Member) mItems.getItem(position).getData();
        Fragment fragment = new DutyroomFamilyMembersAddFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("MEMBER_OBJECT", member);
        fragment.setArguments(bundle);
        // Added to the back stack, so the form's back arrow returns here.
        getFragmentManager().beginTransaction().replace(R.id.main, fragment)
                .addToBackStack(null)
                .commit();
    }

    private void initActionBar() {
        getActivity().setTitle("为谁提问");
        ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
        mLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        TextView mRightView = (TextView) getActivity().findViewById(R.id.right);
        // Hidden rather than gone, so the action bar keeps its layout without a confirm action.
        mRightView.setVisibility(View.INVISIBLE);
    }

    private void deleteFamilyMember(final Member member) {
        KKHVolleyClient connection = KKHVolleyClient.newConnection(String.format(
                "patients/%d/family_members/%d/delete/",
                Patient.getPK(), member.getPk()));
        connection.doPost(new KKHIOAgent(getActivity(), KKHIOAgent.TITLE_LOADING) {
            @Override
            public void success(JSONObject jsonObject) {
                // The row is removed through indexOf on the member, and the same member is also
                // removed from mMember's list, so a later initData does not bring it back.
                mItems.removeItem(mItems.getItem(mItems.indexOf(member)));
                mMember.getList().remove(member);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void failure(boolean networkBroken, int errorCode,
                                String errorMsgToUser, JSONObject json) {
                super.failure(networkBroken, errorCode, errorMsgToUser, json);
                // The default failure handling runs first; the toast then reports that deletion
                // failed.
                ToastUtil.showShort(DutyroomFamilyMembersEditFragment.this.getActivity(), "删除失败！");
            }
        });
    }

    /**
     * List row for one Member; interactive, so taps reach onListItemClick.
     */
    private class MemberItem extends GenericListItem<Member> implements IGenericListItem {
        public MemberItem(Member member) {
            super(member, LAYOUT, true);
        }

        static final int LAYOUT = R.layout.cell_family_members_edit;

        @Override
        public boolean isInteractive() {
            return true;
        }

        @Override
        public void prepareView(View vGroup) {
            super.prepareView(vGroup);

            final Member member = getData();
            ImageView mDeleteImage = (ImageView) vGroup.findViewById(R.id.delete_image);
            TextView mMemberShow = (TextView) vGroup.findViewById(R.id.member_show);
            // Shows the call name, then a male label for "M" and a female one for any other value,
            // then the age in years when month is 0, else in months.
            mMemberShow.setText(String.format("%s(%s，%s)", member.getCallName(),
                    "M".equals(member.getSex()) ? "男" : "女",
                    member.getMonth() == 0 ? member.getAge() + "岁" : member.getMonth() + "个月"));
            // Deletion asks for confirmation first; only the positive button calls
            // deleteFamilyMember for this row's member.
            mDeleteImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    KKHAlertDialogFragment alertDialog = new KKHAlertDialogFragment();
                    alertDialog.setSupportCancel(true);
                    alertDialog.setMessage("确定删除？");
                    alertDialog.setPositiveButtonText(ResUtil.getStringRes(R.string.sure));
                    alertDialog.setPositiveButton(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteFamilyMember(member);
                        }
                    });
                    MyHandlerManager.showDialog(myHandler, alertDialog);
                }
            });
        }
    }
}
