/*
 * Lists the patient's joined organizations followed by paged recommended ones in a single list,
 * each section preceded by a title row built as an Organization of type TITLE. onCreate loads the
 * joined section; its success handler rebuilds the list from scratch, resets mPageNum and then
 * requests the first recommended page, and its failure handler still requests recommended
 * organizations. Recommended pages are appended to mItems, and load-more fetches the page after
 * mPageNum. Tapping a non-title row opens the organization's detail screen; the add button on a
 * recommended row joins it and reloads the whole list, which also happens when an
 * UpdateOrganizationsEvent arrives.
 */
package com.alvitra.patient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.domain.event.UpdateMutualHelpFragmentEvent;
import com.alvitra.patient.domain.event.UpdateOrganizationsEvent;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.manager.ActionBarFactory;
import com.alvitra.patient.model.Organization;
import com.alvitra.patient.ui.PullToRefreshListView;
import com.alvitra.patient.ui.XListViewFooter;
import com.alvitra.patient.ui.XListViewHeader;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.widget.ComplexListItemCollection;
import com.alvitra.patient.widget.GenericListAdapter;
import com.alvitra.patient.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrganizationsActivity extends BaseActivity implements View.OnClickListener {
    private static final int PAGE_SIZE = 10;
    /**
     * Last recommended page received, as reported by the server's meta.page_num; 0 means none yet,
     * and the next request asks for mPageNum + 1.
     */
    int mPageNum = 0;

    PullToRefreshListView mListView;

    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_4_organizations);

        initActionBar();
        initViews();

        // Only the joined list is requested here; the recommended list is chained from its
        // callback so its rows come after the joined section.
        getPatientJoinedOrganizations(2);
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        ((TextView) findViewById(R.id.title)).setText(R.string.more_groups);
        findViewById(R.id.left).setOnClickListener(this);
    }

    private void initViews() {
        mListView = (PullToRefreshListView) findViewById(R.id.list);

        XListViewFooter xListViewFooter = new XListViewFooter(this);
        XListViewHeader xListViewHeader = new XListViewHeader(this);
        mListView.setHeaderView(xListViewHeader);
        mListView.setFooterView(xListViewFooter);
        // Pull-to-load starts off and is turned on by getPatientRecommendOrganizations only while
        // more recommended pages exist; pull-to-refresh is never enabled in this class.
        mListView.setPullLoadEnable(false);
        mListView.setPullRefreshEnable(false);

        mListView.setXListViewListener(new PullToRefreshListView.IXListViewListener() {
            @Override
            public void onRefresh() {

            }

            @Override
            public void onLoadMore() {
                // Load-more only pages the recommended section; the joined section comes from a
                // single request.
                getPatientRecommendOrganizations();
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position - 1 skips the list header row. Title rows carry Organization objects
                // too, so they are filtered out by type and do nothing when tapped.
                Organization organization = (Organization) mItems.getItem(position - 1).getData();
                if (organization.getType() != Organization.OrganizationType.TITLE) {

                    // The analytics event differs for joined and recommended rows.
                    if (organization.isJoined()) {
                        MobclickAgent.onEvent(myHandler.getActivity(), "Forum_More_Circle_My_Circle_Click");
                    } else {
                        MobclickAgent.onEvent(myHandler.getActivity(), "Forum_More_Circle_Recommend_Circle_Select");
                    }

                    Intent intent = new Intent(OrganizationsActivity.this, OrganizationDetailActivity.class);
                    intent.putExtra("arg_organization_pk", organization.getPk());
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left:
                finish();
                break;
        }
    }

    private void getPatientJoinedOrganizations(final int level) {
        KKHVolleyClient.newConnection(String.format("patients/%d/organizations/joined/", Patient.getPK()))
                .doGet(new KKHIOAgent(this, level) {
                    @Override
                    public void success(JSONObject json) {
                        JSONArray array = json.optJSONArray("objects");
                        // The list is cleared before joined rows are added, so each call rebuilds
                        // it; the title row is added only when the patient has joined at least one
                        // organization.
                        mItems.clear();
                        if (array != null && array.length() > 0) {
                            mItems.addItem(new OrganizationItem(new Organization(
                                    ResUtil.getStringRes(R.string.i_joined_organization), Organization.OrganizationType.TITLE)));
                            for (int i = 0; i < array.length(); ++i) {
                                mItems.addItem(new OrganizationItem(new Organization(array.optJSONObject(i), true, Organization.OrganizationType.JOINED)));
                            }
                        }
                        // Attaching the adapter here shows the joined rows before the recommended
                        // request returns.
                        mListView.setAdapter(mAdapter);

                        // Resetting the page counter makes the follow-up request ask for page 1
                        // and add the recommended title row.
                        mPageNum = 0;
                        getPatientRecommendOrganizations();
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);

                        // The recommended list is still requested when the joined request fails.
                        getPatientRecommendOrganizations();
                    }
                });
    }

    /**
     * Requests page mPageNum + 1 of PAGE_SIZE recommended organizations and appends them to mItems
     * after whatever rows are already there.
     */
    private void getPatientRecommendOrganizations() {
        KKHVolleyClient.newConnection(String.format("patients/%d/organizations/recommended/", Patient.getPK()))
                .addParameter("page_num", mPageNum + 1)
                .addParameter("page_size", PAGE_SIZE)
                .doGet(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        JSONObject meta = json.optJSONObject("meta");
                        boolean hasNextPage = meta.optBoolean("has_next_page");
                        if (hasNextPage) {
                            mListView.setPullLoadEnable(true);
                        } else {
                            mListView.setPullLoadEnable(false);
                        }

                        JSONArray array = json.optJSONArray("objects");
                        if (array != null && array.length() > 0) {
                            // The recommended title row is added only with the first page and only
                            // if that page has entries. Example: with mPageNum 0 the request asks
                            // for page 1, adds the title and items, and stores the returned
                            // page_num, say 1, so the next load-more asks for page 2.
                            if (mPageNum == 0) {
                                mItems.addItem(new OrganizationItem(new Organization(
                                        ResUtil.getStringRes(R.string.recommend_organization), Organization.OrganizationType.TITLE)));
                            }
                            for (int i = 0; i < array.length(); ++i) {
                                mItems.addItem(new OrganizationItem(new Organization(array.optJSONObject(i), false, Organization.OrganizationType.RECOMMEND)));
                            }
                        }
                        mAdapter.notifyDataSetChanged();

                        // optInt yields 0 when page_num is absent, which makes the next request
                        // ask for page 1 again and add another title row.
                        mPageNum = meta.optInt("page_num");
                    }
                });
    }

    /**
     * Joins the patient to an organization; on success it reloads the joined and recommended
     * sections from scratch and posts UpdateMutualHelpFragmentEvent(true) on the event bus.
     */
    private void postJoinOrganization(long organizationPk) {
        KKHVolleyClient.newConnection(String.format("organizations/%d/join/", organizationPk))
                .addParameter("patient_pk", Patient.getPK())
                .doPost(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        getPatientJoinedOrganizations(2);

                        eventBus.post(new UpdateMutualHelpFragmentEvent(true));
                    }
                });
    }

    /**
     * Event-bus handler: an UpdateOrganizationsEvent reloads the whole list the same way onCreate
     * does, with level 1 instead of 2.
     */
    public void onEvent(UpdateOrganizationsEvent event) {
        getPatientJoinedOrganizations(1);
    }

    /**
     * Inner (non-static) row class so the add button's listener can call the activity's
     * postJoinOrganization; one layout serves both title rows and organization rows.
     */
    class OrganizationItem extends GenericListItem<Organization> {

        static final int LAYOUT = R.layout.item_4_organizations;

        class ViewHolder {
            View titleLayout;
            View itemLayout;

            TextView titleTv;

            ImageView organizationPicImg;
            TextView nameTv;
            TextView memberNumTv;
            TextView topicNumTv;
            TextView addBtn;

            public ViewHolder(View view) {
                titleLayout = view.findViewById(R.id.title_layout);
                itemLayout = view.findViewById(R.id.item_layout);

                titleTv = (TextView) view.findViewById(R.id.title_tv);

                organizationPicImg = (ImageView) view.findViewById(R.id.organization_pic_img);
                nameTv = (TextView) view.findViewById(R.id.name_tv);
                memberNumTv = (TextView) view.findViewById(R.id.member_num_tv);
                topicNumTv = (TextView) view.findViewById(R.id.topic_num_tv);
                addBtn = (TextView) view.findViewById(R.id.add_btn);

                view.setTag(this);
            }
        }

        public OrganizationItem(Organization organization) {
            super(organization, LAYOUT, false);
        }

        @Override
        public boolean isInteractive() {
            return false;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);

            final Organization organization = getData();
            ViewHolder viewHolder;
            if (view.getTag() == null || !(view.getTag() instanceof ViewHolder)) {
                viewHolder = new ViewHolder(view);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            // Both sections are hidden first and one is shown again, because a recycled view may
            // come from a row of the other kind.
            viewHolder.titleLayout.setVisibility(View.GONE);
            viewHolder.itemLayout.setVisibility(View.GONE);

            if (organization.getType() == Organization.OrganizationType.TITLE) {
                viewHolder.titleLayout.setVisibility(View.VISIBLE);

                viewHolder.titleTv.setText(organization.getName());
            } else {
                viewHolder.itemLayout.setVisibility(View.VISIBLE);

                ImageManager.imageLoader(organization.getPicUrl(), viewHolder.organizationPicImg, R.drawable.apple_head_with_green_back);
                viewHolder.nameTv.setText(organization.getName());
                viewHolder.memberNumTv.setText(String.format(ResUtil.getStringRes(R.string.member_num), organization.getMemberNum()));
                viewHolder.topicNumTv.setText(String.format(ResUtil.getStringRes(R.string.post_num), organization.getPostNum()));
                // Joined rows have no add button. For other rows the listener is set on every
                // bind, so a recycled view joins the organization it now shows, not the one it
                // showed before.
                if (organization.getType() == Organization.OrganizationType.JOINED) {
                    viewHolder.addBtn.setVisibility(View.GONE);
                } else {
                    viewHolder.addBtn.setVisibility(View.VISIBLE);
                    viewHolder.addBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            MobclickAgent.onEvent(myHandler.getActivity(), "Forum_More_Circle_Recommend_Circle_Add");
                            postJoinOrganization(organization.getPk());
                        }
                    });
                }
            }
        }
    }
}
