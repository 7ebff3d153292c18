/*
 * Shows the members of a group, which come in as a parcelable list in the arguments, as rows with
 * an avatar and a nickname. The action-bar title shows the member count, the right action-bar view
 * is hidden, and the left one pops this fragment off the back stack. Rows reuse a view holder
 * stored in each cell's tag.
 */
package com.alvitra.patient.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.greenDao.GroupMember;
import com.alvitra.patient.ui.RoundedImageView;
import com.alvitra.patient.utility.BitmapUtil;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.ThemeUtil;
import com.alvitra.patient.widget.GenericListAdapter;
import com.alvitra.patient.widget.GenericListItem;
import com.alvitra.patient.widget.SimpleListItemCollection;

import java.util.List;

public class GroupMemberListFragment extends BaseFragment implements
        View.OnClickListener {

    List<GroupMember> mGroupMembers;
    ListView mListView;

    SimpleListItemCollection<MemberItem> mItems = new SimpleListItemCollection<MemberItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initActionBar calls size() on this list, so the argument must be present.
        mGroupMembers = getArguments().getParcelableArrayList("group_members");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_group_member_list, null);
        ThemeUtil.applyTheme(v);
        initActionBar();
        initViews(v);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindData();
    }

    private void initActionBar() {
        TextView titleView = (TextView) getActivity().findViewById(R.id.title);

        getActivity().findViewById(R.id.right).setVisibility(View.GONE);

        // Fills the count into the group_member_count format string. For example, three members
        // give the format with 3 in place.
        titleView.setText(String.format(getResources()
                .getString(R.string.group_member_count), mGroupMembers.size()));

        // The activity's left view is sent to this fragment's onClick, which pops the back stack.
        getActivity().findViewById(R.id.left).setOnClickListener(this);
    }

    private void initViews(View view) {
        mListView = (ListView) view.findViewById(R.id.list);
    }

    private void bindData() {
        // With a null or empty list the adapter is never set, so the list shows nothing.
        if (mGroupMembers != null && mGroupMembers.size() > 0) {
            mItems.clear();
            for (int i = 0; i < mGroupMembers.size(); i++) {
                mItems.addItem(new MemberItem(mGroupMembers.get(i)));
            }
            mListView.setAdapter(mAdapter);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.left:
            getFragmentManager().popBackStack();
            break;
        }
    }

    static class MemberItem extends GenericListItem<GroupMember> {
        static final int LAYOUT = R.layout.item_all_group_member;

        public MemberItem(GroupMember member) {
            super(member, LAYOUT, true);
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            GroupMember member = getData();
            
            ViewHolder holder;
            // The holder in the tag is reused only when the tag really is a ViewHolder, so a
            // recycled cell of another kind is looked up again.
            if (view.getTag() != null && (view.getTag() instanceof ViewHolder)) {
                holder = (ViewHolder) view.getTag();
            } else {
                holder = new ViewHolder();
                holder.avatar = (RoundedImageView) view
                        .findViewById(R.id.avatar);
                holder.name = (TextView) view.findViewById(R.id.name);
                view.setTag(holder);
            }

            // The avatar is loaded from the member's picture URL. A round image drawn from the
            // nickname is passed in as well, for when that picture is not shown.
            ImageManager
                    .imageLoader(
                            member.getHeaderPicUrl(),
                            holder.avatar,
                            BitmapUtil.createCircularImageByName(
                                    member.getNickname(), holder.avatar));
            holder.name.setText(member.getNickname());
        }

        @Override
        public boolean isInteractive() {
            return true;
        }

        /**
         * Caches the avatar and name views of one cell, so findViewById runs only when the cell is
         * first bound.
         */
        class ViewHolder {
            RoundedImageView avatar;
            TextView name;
        }
    }
}
