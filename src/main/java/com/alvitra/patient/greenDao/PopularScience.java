/*
 * Holds one listed item with title, summary, cover and link URLs, timestamp, view count and read,
 * liked, recommend and top flags. savePopularSciences turns a JSON array into these items, keeps
 * the read flag of any record already stored under the same pk, and writes the whole batch back
 * through PopularScienceRepository.insertOrReplaceInTx. Parcelable support carries only id, title,
 * summary, cover URL, link URL and the liked flag.
 */
package com.alvitra.patient.greenDao;

import android.os.Parcel;
import android.os.Parcelable;

import com.alvitra.patient.greenDao.repository.PopularScienceRepository;
import com.alvitra.patient.utility.DateTimeUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PopularScience implements Parcelable{

	private Long id;
	private String title;
	private String summary;
	private String coverPicUrl;
	private String linkUrl;
	private Long ts;
	private boolean isRead;
	private boolean isRecommend;
	private boolean hasLiked;
	private Integer browses;
	private Boolean isTop;

	public PopularScience() {
		super();
	}

	/**
	 * Defaults hasLiked to false.
	 */
	public static List<PopularScience> savePopularSciences(JSONArray array) {
		return savePopularSciences(array, false);
	}
	
	/**
	 * Defaults isTop to false.
	 */
	public static List<PopularScience> savePopularSciences(
			JSONArray array, boolean hasLiked) {
		return savePopularSciences(array, hasLiked, false);
	}
	
	/**
	 * Returns null, not an empty list, for a null array. Passing hasLiked true marks every item
	 * liked; false defers to each object's "has_liked".
	 */
	public static List<PopularScience> savePopularSciences(
			JSONArray array, boolean hasLiked, Boolean isTop) {
		List<PopularScience> popularSciences = null;
		if (array != null) {
			popularSciences = new ArrayList<PopularScience>();
			for (int i = 0, len = array.length(); i < len; i++) {
				JSONObject o = array.optJSONObject(i);
				// A missing "pk" reads as 0, so every such item maps to id 0.
				PopularScience popularScience = PopularScienceRepository.getPopularScienceForId(o.optLong("pk"));
				boolean isRead = false;
				// An already stored item keeps its read flag; a new one counts as read unless its
				// ts falls today, so only today's new items come in unread.
				if (popularScience != null) {
					isRead = popularScience.getIsRead();
				} else {
					if (!DateTimeUtil.getIsToday(o.optLong("ts"))) {
						isRead = true;
					}
				}
				// The constructor takes coverPicUrl before title; "views" fills browses.
				popularSciences.add(new PopularScience(o
						.optLong("pk"), o.optString("cover_pic_url"), o
						.optString("title"), o.optString("summary"), o
						.optString("link_url"), o.optLong("ts"), isRead, hasLiked ? hasLiked : o.optBoolean("has_liked"), o.optInt("views"), o.optBoolean("is_recommend"), isTop));
			}
			// Skips the repository call when the array held no items.
			if (!popularSciences.isEmpty()) {
				PopularScienceRepository.insertOrReplaceInTx(popularSciences);
			}
		}
		return popularSciences;
	}
	
	public PopularScience(Long id, String coverPicUrl, String title,
			String summary, String linkUrl, Long ts, boolean isRead, boolean hasLiked, Integer browses, boolean isRecommend, Boolean isTop) {
		super();
		this.id = id;
		this.coverPicUrl = coverPicUrl;
		this.title = title;
		this.summary = summary;
		this.linkUrl = linkUrl;
		this.ts = ts;
		this.isRead = isRead;
		this.hasLiked = hasLiked;
		this.browses = browses;
		this.isRecommend = isRecommend;
		this.isTop = isTop;
	}

	public PopularScience(Long id) {
		this.id = id;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getCoverPicUrl() {
		return coverPicUrl;
	}

	public void setCoverPicUrl(String coverPicUrl) {
		this.coverPicUrl = coverPicUrl;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getLinkUrl() {
		return linkUrl;
	}

	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}

	public Long getTs() {
		return ts;
	}

	public void setTs(Long ts) {
		this.ts = ts;
	}

	public boolean getIsRead() {
		return isRead;
	}
	public void setIsRead(boolean isRead) {
		this.isRead = isRead;
	}

	public boolean getHasLiked() {
		return hasLiked;
	}

	public void setHasLiked(boolean hasLiked) {
		this.hasLiked = hasLiked;
	}

	public Integer getBrowses() {
		return browses;
	}

	public void setBrowses(Integer browses) {
		this.browses = browses;
	}

	public boolean getIsRecommend() {
		return isRecommend;
	}

	public void setIsRecommend(boolean isRecommend) {
		this.isRecommend = isRecommend;
	}

	public Boolean getIsTop() {
		return isTop;
	}

	public void setIsTop(Boolean isTop) {
		this.isTop = isTop;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match the reads in PopularScience(Parcel). id is unboxed, so a null id
		// throws NullPointerException here; ts, isRead, browses, isRecommend and isTop are not
		// written.
		dest.writeLong(this.id);
		dest.writeString(this.title);
		dest.writeString(this.summary);
		dest.writeString(this.coverPicUrl);
		dest.writeString(this.linkUrl);
		dest.writeByte(hasLiked ? (byte) 1 : (byte) 0);
	}

	public static final Parcelable.Creator<PopularScience> CREATOR = new Parcelable.Creator<PopularScience>() {
		@Override
		public PopularScience createFromParcel(Parcel source) {
			return new PopularScience(source);
		}

		@Override
		public PopularScience[] newArray(int size) {
			return new PopularScience[size];
		}
	};

	/**
	 * Fields not in the parcel come back as null or false.
	 */
	protected PopularScience(Parcel in) {
		this.id = in.readLong();
		this.title = in.readString();
		this.summary = in.readString();
		this.coverPicUrl = in.readString();
		this.linkUrl = in.readString();
		this.hasLiked = in.readByte() != 0;
	}
}
