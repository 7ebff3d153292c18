/*
 * Reads the article object out of a response into a detail record with key, title, content,
 * summary, timestamp, browse count, URL and picture list. The no-argument constructor leaves every
 * field null or 0.
 */
package com.alvitra.patient.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArticleDetail {
	private long mPK;
	private String mTitle;
	private String summary;
	private String mContent;
	private String articleUrl;
	private int mBrowseCount;
	private long mTs;
	private List<String> mPics;

	public ArticleDetail(JSONObject json) {
		JSONObject ArticleObj = json.optJSONObject("article");
		// The key comes from bc_pk only; there is no fallback to pk here.
		mPK = ArticleObj.optLong("bc_pk");
		mTitle = ArticleObj.optString("title");
		mContent = ArticleObj.optString("content");
		summary = ArticleObj.optString("summary");
		mTs = ArticleObj.optLong("ts");
		mBrowseCount = ArticleObj.optInt("browse_count");
		articleUrl = ArticleObj.optString("article_url");
		List<String> pics = new ArrayList<String>();
		JSONArray array = ArticleObj.optJSONArray("pics");
		// For objects built from JSON, a missing pics array yields an empty list, never null.
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				pics.add(array.optString(i));
			}
		}
		mPics = pics;
	}

	public ArticleDetail() {

	}

	public long getPK() {
		return mPK;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getContent() {
		return mContent;
	}

	public long getTs() {
		return mTs;
	}

	public int getBrowseCount() {
		return mBrowseCount;
	}

	public String getArticleUrl() {
		return articleUrl;
	}

	public List<String> getPics() {
		return mPics;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

}
