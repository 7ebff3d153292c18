/*
 * Lists a doctor's articles one page at a time in a load-more list and opens the detail screen
 * when a row is tapped. getDoctorArticles requests the page in mCurrentPage and appends the
 * results to mItems, which backs mAdapter. Scrolling past the end increments the page and fetches
 * again. The server's meta data then resets the page number and switches load-more off when no
 * page follows. A failed request steps the page number back, so the next load-more asks for the
 * same page again.
 */
package com.alvitra.patient.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.activity.ArticleDetailActivity;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.model.Article;
import com.alvitra.patient.ui.PullToRefreshListView;
import com.alvitra.patient.ui.XListViewFooter;
import com.alvitra.patient.ui.XListViewHeader;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.ThemeUtil;
import com.alvitra.patient.widget.ComplexListItemCollection;
import com.alvitra.patient.widget.GenericListAdapter;
import com.alvitra.patient.widget.GenericListItem;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArticleListFragment extends BaseFragment {

	/**
	 * Pull-to-refresh is switched off in onCreateView, and load-more drives all paging.
	 */
	PullToRefreshListView mListView;
	/**
	 * Pages are numbered from 1. The first successful page is the one that attaches the adapter.
	 */
	int mCurrentPage = 1;
	long mDoctorId;
	/**
	 * Grows across pages. Items are only ever appended, never cleared.
	 */
	ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
	GenericListAdapter mAdapter = new GenericListAdapter(mItems);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDoctorId = getArguments().getLong("DOCTOR_ID", 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_article_list, null);
		mListView = (PullToRefreshListView) view
				.findViewById(android.R.id.list);
		XListViewHeader headerView = new XListViewHeader(getActivity());
		XListViewFooter footView = new XListViewFooter(getActivity());
		mListView.setHeaderView(headerView);
		mListView.setFooterView(footView);
		mListView.setPullRefreshEnable(false);
		mListView.setPullLoadEnable(true);
		ThemeUtil.applyTheme(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initActionBar();
		initView();
		getDoctorArticles();
		mListView.setDivider(null);
	}

	private void initActionBar() {
		getActivity().setTitle(R.string.title_article_history);
		ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
		mLeftView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getActivity().finish();
			}
		});
	}

	private void initView() {
		mListView.setXListViewListener(new PullToRefreshListView.IXListViewListener() {
			
			@Override
			public void onRefresh() {
				
			}
			
			@Override
			public void onLoadMore() {
				mCurrentPage++;
				getDoctorArticles();
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Subtracts one from the position, so list position 1 maps to the first entry in
				// mItems.
				Article article = (Article) mItems.getItem(position - 1)
						.getData();
				Intent intent = new Intent(getActivity(),
						ArticleDetailActivity.class);
				intent.putExtra("ARTICLE", article);
				// The detail screen receives the doctor id so it can find the doctor's picture for
				// sharing.
				intent.putExtra("DOCTOR_ID", mDoctorId);
				startActivity(intent);

			}
		});
	}

	private void getDoctorArticles() {
		KKHVolleyClient req = KKHVolleyClient.newConnection(String.format(
				"doctors/%d/articles/", mDoctorId));
		// The page, user type and patient key go as query parameters on a GET to
		// doctors/{id}/articles/.
		req.addParameter("page", mCurrentPage);
		req.addParameter("utype", "PAT");
		req.addParameter("uid", Patient.getPK());
		req.doGet(new KKHIOAgent(getActivity(), KKHIOAgent.CENTER_LOADING) {
			
			@Override
			public void success(JSONObject responseJson) {
				mListView.stopLoadMore();
				JSONArray list = responseJson.optJSONArray("article_list");
				Article mArticle = new Article(list);
				for (Article article : mArticle.getList()) {
					mItems.addItem(new ListItem(article));
				}
				// On the first page the adapter is attached to the list. Later pages only notify
				// it, because the new rows are already in mItems.
				if (1 == mCurrentPage) {
					mListView.setAdapter(mAdapter);
				} else {
					mAdapter.notifyDataSetChanged();
				}
				
				JSONObject meta = responseJson.optJSONObject("meta");
				// The page number the server reports replaces the local counter. has_next_page
				// false stops further load-more calls. For example, a reply on page 3 with no next
				// page leaves mCurrentPage at 3 and disables loading.
				mCurrentPage = meta.optInt("current_page");
				boolean mHasNextPage = meta.optBoolean("has_next_page");
				if (!mHasNextPage) {
					mListView.setPullLoadEnable(false);
				}
				
			}
			
			@Override
			public void failure(boolean isTimeout, int errorCode,
					String errorMsgToUser, JSONObject responseJson) {
				super.failure(isTimeout, errorCode, errorMsgToUser, responseJson);
				mListView.stopLoadMore();
				// Undoes the increment from onLoadMore. If page 2 fails the counter goes back to
				// 1, and the next load-more asks for page 2 again.
				mCurrentPage--;
				
			}
		});
	}

	/**
	 * Non-interactive row that shows a date string in the date cell layout.
	 */
	public static class DateItem extends GenericListItem<String> {
		static final int LAYOUT = R.layout.conversation_msg_date_cell;

		public DateItem(String data) {
			super(data, LAYOUT, false);
		}

		@Override
		public boolean isInteractive() {
			return false;
		}

		@Override
		public void prepareView(View view) {
			super.prepareView(view);
			TextView dateText = (TextView) view.findViewById(R.id.text);
			dateText.setText(getData());
		}
	}

	/**
	 * Interactive row showing an article's image, title and browse count.
	 */
	class ListItem extends GenericListItem<Article> {
		static final int LAYOUT = R.layout.item_ta_article_history;

		public ListItem(Article data) {
			super(data, LAYOUT, true);
		}

		@Override
		public boolean isInteractive() {
			return true;
		}

		@Override
		public void prepareView(View view) {
			super.prepareView(view);
			Article article = getData();
			ImageView articleImg = (ImageView) view
					.findViewById(R.id.article_img);
			TextView articleTitle = (TextView) view
					.findViewById(R.id.title_item);
			TextView extraTextShow = (TextView) view
					.findViewById(R.id.extra_info_show);
			// Uses the first picture when there is one. Otherwise an empty URL is passed, so the
			// article_nopic placeholder is shown.
			if (!article.getPics().isEmpty()) {
				ImageManager.imageLoader(article.getPics().get(0), articleImg,
						R.drawable.article_nopic);
			} else {
				ImageManager.imageLoader("", articleImg,
						R.drawable.article_nopic);
			}
			articleTitle.setText(article.getTitle());
			extraTextShow.setText(String.format(ResUtil.getStringRes(R.string.browse_count), article.getBrowseCount()));
		}
	}

}
