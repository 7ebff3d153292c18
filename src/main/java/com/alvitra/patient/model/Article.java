/*
 * Models an article both as a single item and as a wrapper list, and is Parcelable so it can pass
 * between Android components. The JSONArray constructor builds a wrapper whose getList holds one
 * Article per element; the JSONObject constructor fills a single article. Picture URLs are copied
 * from the pics array into a list of Strings. That list is empty rather than null when the array
 * is missing.
 */
package com.alvitra.patient.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Article implements Parcelable {
	private long mPK;
	private String mTitle;
	private String mSummary;
	private String articleUrl;
	private boolean mIsComplete;
	private long mTs;
	private List<String> mPics;
	private List<Article> mList;
	private int browseCount;

	/**
	 * CREATOR is the factory Android uses to rebuild an Article from a Parcel, through the
	 * protected Parcel constructor.
	 */
	public static final Creator<Article> CREATOR = new Creator<Article>() {
		@Override
		public Article createFromParcel(Parcel source) {
			return new Article(source);
		}

		@Override
		public Article[] newArray(int size) {
			return new Article[size];
		}
	};

	public Article() {

	}

	public Article(JSONArray array) {
		List<Article> list = new ArrayList<Article>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.optJSONObject(i);
			// The primary key prefers bc_pk and falls back to pk when bc_pk is 0 or absent:
			// {bc_pk:7, pk:42} gives 7, and {bc_pk:0, pk:42} gives 42.
			Article article = new Article(
					object.optLong("bc_pk") == 0 ? object.optLong("pk")
							: object.optLong("bc_pk"),
					object.optString("title"), object.optString("summary"),
					object.optBoolean("is_complete"), object.optLong("ts"),
					object.optJSONArray("pics"), object.optInt("browse_count"),
					object.optString("article_url"));
			list.add(article);
		}
		mList = list;
	}

	private Article(long pk, String title, String summary,
			boolean isComplete, long ts, JSONArray arrayPic, int browseCount,
			String articleUrl) {
		mPK = pk;
		mTitle = title;
		mSummary = summary;
		mIsComplete = isComplete;
		mTs = ts;
		this.articleUrl = articleUrl;
		List<String> pics = new ArrayList<String>();
		if (arrayPic != null) {
			for (int i = 0; i < arrayPic.length(); i++) {
				pics.add(arrayPic.optString(i));
			}
		}
		mPics = pics;
		this.browseCount = browseCount;
	}

	/**
	 * Unlike the array path, this reads the key from pk only and ignores bc_pk.
	 */
	public Article(JSONObject json) {
		mPK = json.optLong("pk");
		mTitle = json.optString("title");
		mSummary = json.optString("summary");
		mTs = json.optLong("ts");
		articleUrl = json.optString("article_url");
		mIsComplete = json.optBoolean("is_complete");
		JSONArray arrayPic = json.optJSONArray("pics");
		List<String> pics = new ArrayList<String>();
		if (arrayPic != null) {
			for (int i = 0; i < arrayPic.length(); i++) {
				pics.add(arrayPic.optString(i));
			}
		}
		mPics = pics;
		browseCount = json.optInt("browse_count");
	}

	public long getPK() {
		return mPK;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setmTitle(String title) {
		mTitle = title;
	}

	public String getSummary() {
		return mSummary;
	}

	public boolean isComplete() {
		return mIsComplete;
	}

	public long getTs() {
		return mTs;
	}

	public List<String> getPics() {
		return mPics;
	}

	public List<Article> getList() {
		return mList;
	}

	public void setPK(long pK) {
		mPK = pK;
	}

	public void setTs(long ts) {
		mTs = ts;
	}

	public String getArticleUrl() {
		return articleUrl;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Parcel data carries no field names, so the write order here must match the read order in the
	 * Parcel constructor exactly.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.mPK);
		dest.writeString(this.mTitle);
		dest.writeString(this.mSummary);
		dest.writeString(this.articleUrl);
		dest.writeByte(this.mIsComplete ? (byte) 1 : (byte) 0);
		dest.writeLong(this.mTs);
		dest.writeStringList(this.mPics);
		// writeList writes the nested wrapper list, and each Article element in it is written
		// through this same method.
		dest.writeList(this.mList);
	}

	protected Article(Parcel in) {
		this.mPK = in.readLong();
		this.mTitle = in.readString();
		this.mSummary = in.readString();
		this.articleUrl = in.readString();
		this.mIsComplete = in.readByte() != 0;
		this.mTs = in.readLong();
		this.mPics = in.createStringArrayList();
		// readList appends into an existing list, so the list must be created before the call.
		this.mList = new ArrayList<Article>();
		in.readList(this.mList, Article.class.getClassLoader());
	}

	public int getBrowseCount() {
		return browseCount;
	}
}
