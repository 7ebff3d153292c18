/*
 * Runs a doctor-search screen whose content follows the search field: while it is blank, recent
 * searches read from Preference and hot keywords fetched from the server are shown, and while it
 * has text, grouped autocomplete suggestions fill up to four list views. Every way of choosing a
 * keyword (Enter key, history row, hot word, suggestion row) ends in goSearching, which opens the
 * result screen, stores the keyword in the recent list and finishes this activity. The four group
 * lists are parallel: index i of mItemsList, mAdaptersList, mListViewList and mAutoWordListList
 * all belong to one group, wired together in initData. onCreate must run initViews before initData
 * and initActionBar, because both use the views it looks up.
 */
package com.alvitra.patient.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.config.Preference;
import com.alvitra.patient.dialog.KKHAlertDialogFragment;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.manager.ActionBarFactory;
import com.alvitra.patient.manager.KeyboardHideManager;
import com.alvitra.patient.model.SearchAutoWord;
import com.alvitra.patient.model.SearchHistory;
import com.alvitra.patient.model.SearchHotWord;
import com.alvitra.patient.utility.MyHandlerManager;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.widget.ComplexListItemCollection;
import com.alvitra.patient.widget.GenericListAdapter;
import com.alvitra.patient.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each row model below is a GenericListItem that binds its own layout in prepareView, and the
 * adapters only wrap the collections, so changing a collection and notifying its adapter is how
 * the screen updates.
 */
public class SearchDoctorInKeywordActivity extends BaseActivity implements View.OnClickListener {

	EditText mSearchEditText;
	ListView mHistoryListView;//lishijilu
	View mSearchClearView;
	View mAutocompleteLayout;
	ListView mAutoListView1;
	ListView mAutoListView2;
	ListView mAutoListView3;
	ListView mAutoListView4;

	View mHistoryAndHotLayout;
	GridView mHotWordGridView;
	/**
	 * 搜索参数
	 */
	String mKeyword;

	/**
	 * History rows: up to HISTORY_ITEM_NUM searches plus one trailing "clear" row, rebuilt by
	 * getLatestSearchWords.
	 */
	ComplexListItemCollection<GenericListItem> mHistoryItems = new ComplexListItemCollection();
	GenericListAdapter mHistoryAdapter = new GenericListAdapter(mHistoryItems);
	/**
	 * Hot keyword cells for the grid, rebuilt from each hot_keywords response.
	 */
	ComplexListItemCollection<GenericListItem> mHotItems = new ComplexListItemCollection();
	GenericListAdapter mHotAdapter = new GenericListAdapter(mHotItems);

	/**
	 * One collection and adapter per autocomplete group; a group holds a header, its visible words
	 * and possibly a footer.
	 */
	ComplexListItemCollection<GenericListItem> mGroupItems1 = new ComplexListItemCollection();
	GenericListAdapter mGroupAdapter1 = new GenericListAdapter(
			mGroupItems1);
	ComplexListItemCollection<GenericListItem> mGroupItems2 = new ComplexListItemCollection();
	GenericListAdapter mGroupAdapter2 = new GenericListAdapter(
			mGroupItems2);
	ComplexListItemCollection<GenericListItem> mGroupItems3 = new ComplexListItemCollection();
	GenericListAdapter mGroupAdapter3 = new GenericListAdapter(
			mGroupItems3);
	ComplexListItemCollection<GenericListItem> mGroupItems4 = new ComplexListItemCollection();
	GenericListAdapter mGroupAdapter4 = new GenericListAdapter(
			mGroupItems4);

	/**
	 * Group type names in the order the last autocomplete response listed them; cleared on every
	 * response.
	 */
	ArrayList<String> mOrderList = new ArrayList<>();
	ArrayList<ComplexListItemCollection<GenericListItem>> mItemsList = new ArrayList<ComplexListItemCollection<GenericListItem>>();
	ArrayList<GenericListAdapter> mAdaptersList = new ArrayList<GenericListAdapter>();
	ArrayList<ListView> mListViewList = new ArrayList<ListView>();

	/**
	 * Full word list per group, including the words hidden behind the footer, so the footer click
	 * can add them without another request.
	 */
	ArrayList<SearchAutoWord> mAutoWordList1 = new ArrayList<SearchAutoWord>();
	ArrayList<SearchAutoWord> mAutoWordList2 = new ArrayList<SearchAutoWord>();
	ArrayList<SearchAutoWord> mAutoWordList3 = new ArrayList<SearchAutoWord>();
	ArrayList<SearchAutoWord> mAutoWordList4 = new ArrayList<SearchAutoWord>();
	ArrayList<ArrayList<SearchAutoWord>> mAutoWordListList = new ArrayList<ArrayList<SearchAutoWord>>();

	ArrayList<String> mLatestSearchList;

	/**
	 * Cap on the number of history rows shown, whatever the stored list holds.
	 */
	private static final int HISTORY_ITEM_NUM = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_search_doctor_in_keyword);
		// initViews comes first because initData attaches listeners to the list views it finds,
		// and initActionBar reads mKeyword set by initData.
		initViews();
		initData();
		initActionBar();
		getLatestSearchWords();//lishi 5 gejilu
		getSearchHot();

	}

	@Override
	public void onResume() {
		super.onResume();
		KeyboardHideManager.registerKeyboardHideEvent(this,
				32);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Hides the soft keyboard as the screen is destroyed so it does not stay open over the
		// next screen.
		KeyboardHideManager.hideSoftInput(this);
	}

	private void initActionBar() {

		ActionBarFactory.setActionBar(this, R.layout.actionbar_4_search_doctor);

		mSearchEditText = (EditText) findViewById(R.id.search_edit);
		mSearchClearView = findViewById(R.id.search_clear);

		// setText here runs before the TextWatcher below is attached, so the watcher does not fire
		// and the layout switch and suggestion request are done by hand.
		if (StringUtil.isNotBlank(mKeyword)) {
			mSearchEditText.setText(mKeyword);
			mSearchEditText.setSelection(mKeyword.length());
			// Focus and keyboard are requested 200 ms later instead of at once during onCreate.
			myHandler.postDelayed(new Runnable() {
				public void run() {
					mSearchEditText.requestFocus();
					KeyboardHideManager.showKeyboard(mSearchEditText);
				}
			}, 200);

			mAutocompleteLayout.setVisibility(View.VISIBLE);
			mSearchClearView.setVisibility(View.VISIBLE);
			mHistoryAndHotLayout.setVisibility(View.GONE);
			getAutocompleteGroup(mKeyword);
		} else {
			mAutocompleteLayout.setVisibility(View.GONE);
			mSearchClearView.setVisibility(View.GONE);
			mHistoryAndHotLayout.setVisibility(View.VISIBLE);
		}

		mSearchEditText.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// A blank field is ignored. Returning false
				// leaves the key to the default handling.
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN
						&& StringUtil.isNotBlank(mSearchEditText.getText()
								.toString())) {
					Map<String, String> params = new HashMap<String, String>();
					// The typed text is logged with the analytics event before searching; a typed
					// search passes an empty keyword type.
					params.put("keyword", mSearchEditText.getText().toString());
					MobclickAgent.onEvent(myHandler.activity, "Search_Doctor_By_Keyword", params);
					
					goSearching(mSearchEditText.getText().toString(), "");
				}
				return false;
			}

		});

		mSearchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Each non-blank change sends a new autocomplete request; each response clears and
				// rebuilds all four groups.
				if (StringUtil.isNotBlank(s)) {
					mSearchClearView.setVisibility(View.VISIBLE);

					mHistoryAndHotLayout.setVisibility(View.GONE);
					mAutocompleteLayout.setVisibility(View.VISIBLE);
					getAutocompleteGroup(s.toString());
				} else {
					mSearchClearView.setVisibility(View.GONE);

					mHistoryAndHotLayout.setVisibility(View.VISIBLE);
					mAutocompleteLayout.setVisibility(View.GONE);
				}
			}

		});

		// The clear button only empties the field; the TextWatcher then hides the suggestions and
		// shows history and hot words again.
		mSearchClearView.setOnClickListener(this);
		findViewById(R.id.left).setOnClickListener(this);
	}

	private void initViews() {
		mHistoryListView = (ListView) findViewById(R.id.search_history_list);
		mHotWordGridView = (GridView) findViewById(R.id.search_hot_grid_view);
		mHistoryAndHotLayout = findViewById(R.id.history_and_hot_layout);
		mAutocompleteLayout = findViewById(R.id.autocomplete_layout);
		mAutoListView1 = (ListView) findViewById(R.id.listView_1);
		mAutoListView2 = (ListView) findViewById(R.id.listView_2);
		mAutoListView3 = (ListView) findViewById(R.id.listView_3);
		mAutoListView4 = (ListView) findViewById(R.id.listView_4);

		mHistoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Rows of type "item" search for their stored name; the only other row, the
				// trailing "clear" row, asks to confirm clearing history.
				if (((SearchHistory) mHistoryItems.getItem(position).getData()).getType().equals("item")) {
					Map<String, String> params = new HashMap<String, String>();
					params.put("keyword", ((SearchHistory) mHistoryItems.getItem(position).getData()).getName());
					MobclickAgent.onEvent(myHandler.activity, "Search_Doctor_History_Select", params);
					
					goSearching(((SearchHistory) mHistoryItems.getItem(position).getData()).getName(),
							"");
				} else {
					showClearConfirmDialog();
				}

			}
		});

		mHotWordGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				SearchHotWord word = (SearchHotWord) mHotItems.getItem(position).getData();
				
				Map<String, String> params = new HashMap<String, String>();
				params.put("keyword", word.getKeyword());
				MobclickAgent.onEvent(myHandler.activity, "Search_Doctor_Hot_Words_Select", params);
				
				// Unlike a typed search, a hot word passes its own type as the keyword type.
				goSearching(word.getKeyword(), word.getType());
			}
		});

	}

	private void initData() {
		// mKeyword is null when the intent has no "keyword" extra; initActionBar then shows
		// history and hot words.
		mKeyword = this.getIntent().getStringExtra("keyword");

		mItemsList.add(mGroupItems1);
		mItemsList.add(mGroupItems2);
		mItemsList.add(mGroupItems3);
		mItemsList.add(mGroupItems4);

		mAdaptersList.add(mGroupAdapter1);
		mAdaptersList.add(mGroupAdapter2);
		mAdaptersList.add(mGroupAdapter3);
		mAdaptersList.add(mGroupAdapter4);

		mListViewList.add(mAutoListView1);
		mListViewList.add(mAutoListView2);
		mListViewList.add(mAutoListView3);
		mListViewList.add(mAutoListView4);

		mAutoListView1.setVerticalScrollBarEnabled(false);
		mAutoListView2.setVerticalScrollBarEnabled(false);
		mAutoListView3.setVerticalScrollBarEnabled(false);
		mAutoListView4.setVerticalScrollBarEnabled(false);

		mAutoWordListList.add(mAutoWordList1);
		mAutoWordListList.add(mAutoWordList2);
		mAutoWordListList.add(mAutoWordList3);
		mAutoWordListList.add(mAutoWordList4);

		// The loop index is copied to the final j so each listener knows which of the four
		// parallel groups it serves.
		for (int i = 0; i < 4; i++) {
			final int j = i;
			mListViewList.get(i).setOnItemClickListener(
					new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// position indexes the same collection the group's adapter shows, so
							// the row clicked is the row returned.
							SearchAutoWordItem item = (SearchAutoWordItem) mItemsList
									.get(j).getItem(position);
							SearchAutoWord word = item.getData();

							// Header rows do nothing when clicked.
							if ("HEADER".equals(word.getItemType())) {

							} else if ("FOOTER".equals(word.getItemType())) {
								// expand the group: replace the footer with the remaining words
								mItemsList.get(j).removeItem(item);

								ArrayList<SearchAutoWord> list = mAutoWordListList
										.get(j);
								// A footer exists only when the group had more than three words,
								// and words 0 to 2 are already shown, so copying from index 3 adds
								// just the hidden ones; with 5 words the footer is removed and
								// words 3 and 4 are appended.
								if (list != null && list.size() > 0) {
									for (int k = 3; k < list.size(); k++) {
										mItemsList.get(j).addItem(
												new SearchAutoWordItem(list
														.get(k)));
									}
								}
								// The adapter must be notified, or the list would still show the
								// old rows.
								mAdaptersList.get(j).notifyDataSetChanged();
							} else if ("ITEM".equals(word.getItemType())) {
								goSearching(word.getKeyword(), word.getType());
							}
						}

					});
		}

	}

	private void getLatestSearchWords() {
		// The stored list may be null or empty, in which case the history list is hidden.
		mLatestSearchList = Preference.getList("tag_latest_search_list");
		if (mLatestSearchList != null && mLatestSearchList.size() > 0) {
			mHistoryItems.clear();
			// Shows at most HISTORY_ITEM_NUM entries from the front of the stored list; with 7
			// stored, entries 0 to 4 are shown.
			if (mLatestSearchList.size() > HISTORY_ITEM_NUM) {
				for (int i = 0; i < HISTORY_ITEM_NUM; i++) {
					mHistoryItems
							.addItem(new SearchHistoryItem(new SearchHistory(
									mLatestSearchList.get(i), "item")));

				}
			} else {
				for (int i = 0; i < mLatestSearchList.size(); i++) {
					mHistoryItems
							.addItem(new SearchHistoryItem(new SearchHistory(
									mLatestSearchList.get(i), "item")));
				}
			}
			// The "clear" row is appended after the entries, so it is always the last history row.
			mHistoryItems.addItem(new SearchHistoryItem(
					new SearchHistory("", "clear")));
			mHistoryListView.setVisibility(View.VISIBLE);
			mHistoryListView.setAdapter(mHistoryAdapter);
		} else {
			mHistoryListView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// left is the action bar's back button; it closes the screen without searching.
		case R.id.left:
			MobclickAgent.onEvent(myHandler.getActivity(), "Search_Doctor_Cancel_Click");
			
			this.finish();
			break;
		case R.id.search_clear:
			mSearchEditText.setText("");
			break;
		// Clearing history through this button, like the "clear" row, goes through the
		// confirmation dialog.
		case R.id.clear_history_btn:
			MobclickAgent.onEvent(myHandler.getActivity(), "Search_Doctor_History_Empty");
			
			showClearConfirmDialog();
			break;
		}
	}

	private void showClearConfirmDialog() {
		KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
		alert.setMessage(ResUtil.getStringRes(R.string.sure_2_clear_search_history));
		alert.setNegativeButtonText(ResUtil.getStringRes(R.string.cancel));
		// Cancel does nothing, leaving the history as it is.
		alert.setNegativeButton(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alert.setPositiveButtonText(ResUtil.getStringRes(R.string.empty));
		alert.setPositiveButton(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// After clearing the stored list, the history is reloaded so the screen reflects
				// it.
				Preference.clearList("tag_latest_search_list");
				getLatestSearchWords();
			}
		});
		alert.setSupportCancel(false);

		MyHandlerManager.showDialog(myHandler, alert);
	}

	private void goSearching(String keyword, String type) {
		KeyboardHideManager.hideSoftInput(SearchDoctorInKeywordActivity.this);

		Intent intent = new Intent(SearchDoctorInKeywordActivity.this,
				SearchDoctorResultActivity.class);
		intent.putExtra("keyword", keyword);
		intent.putExtra("keyword_type", type);
		// The search carries the city currently selected in Preference as its location.
		intent.putExtra("location",
				Preference.getString("tag_current_select_city"));
		startActivity(intent);

		// The keyword is added to the stored recent list with a limit of 5, the same list read by
		// getLatestSearchWords.
		Preference.putToList("tag_latest_search_list", keyword,
				5);

		// Finishing here means going back from the results skips this search screen.
		finish();
	}

	/**
	 * Maps a group type code to its Chinese title (hospital, doctor, department, disease); an
	 * unknown code falls back to the hospital title set at the start.
	 */
	private String getGroupTitle(String type) {
		String s = "医院";
		switch (type) {
		case "HOP":
			s = "医院";
			break;
		case "DOC":
			s = "医生";
			break;
		case "DEP":
			s = "科室";
			break;
		case "DIS":
			s = "疾病";
			break;
		}
		return s;
	}

	private void getSearchHot() {
		KKHVolleyClient.newConnection("keyword_history/hot_keywords/").doGet(
				new KKHIOAgent() {

					@Override
					public void success(JSONObject response) {
						// An absent or empty "objects" array hides the grid and leaves any earlier
						// cells as they were.
						JSONArray array = response.optJSONArray("objects");
						if (array != null && array.length() > 0) {
							mHotItems.clear();
							// At most nine hot words are shown; with 12 returned, only the first 9
							// are added.
							if (array.length() > 9) {
								for (int i = 0; i < 9; i++) {
									mHotItems
											.addItem(new SearchHotItem(
													new SearchHotWord(array
															.optJSONObject(i))));
								}
							} else {
								for (int i = 0; i < array.length(); i++) {
									mHotItems
											.addItem(new SearchHotItem(
													new SearchHotWord(array
															.optJSONObject(i))));
								}
							}
							// The adapter is set again after the rebuild so the grid redraws from
							// the new cells.
							mHotWordGridView.setAdapter(mHotAdapter);
							mHotWordGridView.setVisibility(View.VISIBLE);
						} else {
							mHotWordGridView.setVisibility(View.GONE);
						}
					}

				});
	}

	private void getAutocompleteGroup(String keyword) {
		KKHVolleyClient.newConnection("autocomplete/group/")
				.addParameter("province", StringUtil.getLocationCity())
				.addParameter("keyword", keyword).doGet(new KKHIOAgent() {

					@Override
					public void success(JSONObject response) {
						// Every response first empties all four groups and hides all four lists;
						// only groups present in this response are shown again.
						mOrderList.clear();

						for (ArrayList<SearchAutoWord> list : mAutoWordListList) {
							list.clear();
						}

						for (ComplexListItemCollection<GenericListItem> collection : mItemsList) {
							collection.clear();
						}

						for (ListView view : mListViewList) {
							view.setVisibility(View.GONE);
						}

						JSONArray array = response.optJSONArray("objects");
						if (array != null && array.length() > 0) {
							for (int i = 0; i < array.length(); i++) {
								JSONObject o = array.optJSONObject(i);
								// keyword_name gives the group's type code, used for the header
								// title and stored on each word.
								String type = o.optString("keyword_name");
								mOrderList.add(type);
								JSONArray data = o.optJSONArray("data");
								if (data != null && data.length() > 0) {
									// The i-th group in the response fills the i-th of the four
									// lists, always starting with a header row.
									mItemsList.get(i).addItem(
											new SearchAutoWordItem(
													new SearchAutoWord(
															getGroupTitle(type),
															"HEAD")));
									// show only the first three words, the rest behind a footer
									if (data.length() > 3) {
										// All words are kept in the group's word list so a later
										// footer click can add the rest; with 6 words the list
										// shows header, words 0 to 2, then the footer.
										for (int j = 0; j < data.length(); j++) {
											mAutoWordListList.get(i).add(
													new SearchAutoWord(data
															.optJSONObject(j),
															type, "ITEM"));
										}

										for (int j = 0; j < 3; j++) {
											mItemsList
													.get(i)
													.addItem(new SearchAutoWordItem(
															mAutoWordListList
																	.get(i)
																	.get(j)));
										}

										mItemsList
												.get(i)
												.addItem(new SearchAutoWordItem(
														new SearchAutoWord(
																ResUtil.getStringRes(R.string.watch_more),
																"FOOTER")));
									} else {
										// With three words or fewer, every word is kept and shown
										// at once, and no footer is added.
										for (int j = 0; j < data.length(); j++) {
											mAutoWordListList.get(i).add(
													new SearchAutoWord(data
															.optJSONObject(j),
															type, "ITEM"));
											mItemsList
													.get(i)
													.addItem(new SearchAutoWordItem(
															mAutoWordListList
																	.get(i)
																	.get(j)));
										}
									}
								}
								// A group whose data is empty still gets its list shown, holding
								// no rows since it was cleared above.
								mListViewList.get(i).setAdapter(
										mAdaptersList.get(i));
								mListViewList.get(i).setVisibility(
										View.VISIBLE);
							}
							mAutocompleteLayout.setVisibility(View.VISIBLE);
							mHistoryAndHotLayout.setVisibility(View.GONE);
						} else {
							// An empty result hides the autocomplete layout; the history layout is
							// not shown again here.
							mAutocompleteLayout.setVisibility(View.GONE);
						}
					}

				});
	}

	/**
	 * Grid cell showing one hot keyword.
	 */
	static class SearchHotItem extends GenericListItem<SearchHotWord> {

		private static final int LAYOUT = R.layout.item_4_search_doctor_hot;

		class ViewHolder {
			TextView searchHotView;

			public ViewHolder(View convertView) {
				this.searchHotView = (TextView) convertView
						.findViewById(R.id.search_doctor_hot_tv);

				convertView.setTag(this);
			}
		}

		public SearchHotItem(SearchHotWord searchHotWord) {
			super(searchHotWord, LAYOUT, false);

		}

		@Override
		public boolean isInteractive() {
			return false;
		}

		@Override
		public void prepareView(View view) {
			super.prepareView(view);

			SearchHotWord searchHotWord = getData();

			ViewHolder viewHolder = null;
			// A recycled view carries its ViewHolder as a tag, so lookups are only done the first
			// time a view is bound.
			if (view.getTag() == null || !(view.getTag() instanceof ViewHolder)) {
				viewHolder = new ViewHolder(view);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}

			// A blank keyword shows as empty text; otherwise the trimmed keyword is passed to
			// maxLengthWithEllipsis with a limit of 5.
			String hotWord = StringUtil.maxLengthWithEllipsis(StringUtil
					.isNotBlank(searchHotWord.getKeyword()) ? searchHotWord
					.getKeyword().trim() : "", 5);
			viewHolder.searchHotView.setText(hotWord);
		}
	}

	/**
	 * History row using one layout for both kinds: a search entry or the "clear" row.
	 */
	static class SearchHistoryItem extends GenericListItem<SearchHistory> {

		private static final int LAYOUT = R.layout.item_4_search_doctor_history;

		class ViewHolder {
			TextView searchWordView;
			View historyItem;
			View clearHistory;

			public ViewHolder(View convertView) {
				this.searchWordView = (TextView) convertView
						.findViewById(R.id.search_word_tv);
				this.historyItem = convertView
						.findViewById(R.id.history_item_layout);
				this.clearHistory = convertView
						.findViewById(R.id.clear_history_btn);
				convertView.setTag(this);
			}
		}

		public SearchHistoryItem(SearchHistory searchHistory) {
			super(searchHistory, LAYOUT, false);
		}

		@Override
		public boolean isInteractive() {
			return false;
		}

		@Override
		public void prepareView(View view) {
			super.prepareView(view);

			SearchHistory searchHistory = getData();

			ViewHolder viewHolder = null;
			if (view.getTag() == null || !(view.getTag() instanceof ViewHolder)) {
				viewHolder = new ViewHolder(view);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}

			// Only one of the two sections is shown per row, which matters because a recycled view
			// may have been the other kind before.
			if ("item".equals(searchHistory.getType())) {
				viewHolder.historyItem.setVisibility(View.VISIBLE);
				viewHolder.clearHistory.setVisibility(View.GONE);
				String name = StringUtil.isNotBlank(searchHistory.getName()) ? searchHistory
						.getName().trim() : "";

				viewHolder.searchWordView.setText(name);
			} else {
				viewHolder.historyItem.setVisibility(View.GONE);
				viewHolder.clearHistory.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Suggestion row using one layout for header, word and footer rows.
	 */
	static class SearchAutoWordItem extends GenericListItem<SearchAutoWord> {

		private static final int LAYOUT = R.layout.item_4_search_doctor_tips;

		class ViewHolder {
			TextView tipView;
			View itemView;
			View headerView;
			TextView groupTitleView;
			View footerView;

			public ViewHolder(View convertView) {
				this.tipView = (TextView) convertView
						.findViewById(R.id.search_tips_word_tv);
				this.itemView = convertView.findViewById(R.id.item_layout);
				this.headerView = convertView.findViewById(R.id.item_header);
				this.footerView = convertView.findViewById(R.id.item_footer);
				this.groupTitleView = (TextView) convertView
						.findViewById(R.id.group_title_tv);
				convertView.setTag(this);
			}
		}

		public SearchAutoWordItem(SearchAutoWord searchAutoWord) {
			super(searchAutoWord, LAYOUT, false);
		}

		@Override
		public boolean isInteractive() {
			return false;
		}

		@Override
		public void prepareView(View view) {
			super.prepareView(view);

			SearchAutoWord searchAutoWord = getData();

			ViewHolder viewHolder = null;
			if (view.getTag() == null || !(view.getTag() instanceof ViewHolder)) {
				viewHolder = new ViewHolder(view);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}

			// All three sections are hidden first so a recycled view keeps nothing from its
			// previous kind; the switch then shows the single matching section.
			viewHolder.itemView.setVisibility(View.GONE);
			viewHolder.headerView.setVisibility(View.GONE);
			viewHolder.footerView.setVisibility(View.GONE);
			switch (searchAutoWord.getItemType()) {
			case "HEAD":
				viewHolder.headerView.setVisibility(View.VISIBLE);
				viewHolder.groupTitleView.setText(searchAutoWord.getKeyword());
				break;
			case "FOOTER":
				viewHolder.footerView.setVisibility(View.VISIBLE);
				break;
			case "ITEM":
				// collect the <em>-marked fragments to highlight
				Pattern pattern = Pattern.compile("<em>([^</]+)</em>");
				Matcher matcher = pattern.matcher(searchAutoWord
						.getHighLightKeyword());
				ArrayList<String> strs = new ArrayList<String>();
				while (matcher.find()) {
					strs.add(matcher.group(1));
				}
				if (strs.size() > 0) {
					// The highlight is applied to the plain keyword, using the fragments as the
					// parts to mark; with no fragments the keyword is shown as plain text.
					StringUtil.highLight(viewHolder.tipView,
							searchAutoWord.getKeyword(), strs);
				} else {
					viewHolder.tipView.setText(searchAutoWord.getKeyword());
				}

				viewHolder.itemView.setVisibility(View.VISIBLE);
				break;
			}

		}
	}
}
