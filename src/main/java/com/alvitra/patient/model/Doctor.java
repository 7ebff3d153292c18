/*
 * Maps a doctor's profile between server JSON, a local SQLite "follower" table and Android
 * parcels. A JSON object fills every profile field through the object constructor, while the array
 * constructor builds a holder whose only useful state is the list of parsed doctors. save() writes
 * six identity columns for the current pk, and writeToParcel/CREATOR carry a ten-field subset
 * between components, so fields outside that subset come back as defaults after unparcelling.
 */
package com.alvitra.patient.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.db.DatabaseHelper;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A single type serves both as one doctor and, via doctorList, as a container of doctors.
 */
public class Doctor implements Parcelable{

	private boolean mIsFollowing;
	private int mRating;
	private String mTitle;
	private String mHospital;
	private int mPhone_fee_unit;
	private String mSpecialty;
	private String mDoctorName;
	private String mFeature;
	private String mDoctorPicUrl;
	private int mPhone_fee;
	private boolean mIsRated;
	private int mPk;
	private boolean mIsActive;
	private int mAppointFee;
	private String mAppointFeePromotion;
	public void setTotalReviewCount(int totalReviewCount) {
		this.totalReviewCount = totalReviewCount;
	}
	private int totalReviewCount;
	/**
	 * A null array is treated as empty, which gives an empty list rather than a null one; each
	 * element goes through the JSONObject constructor, and every other field of this holder keeps
	 * its default.
	 */
	public Doctor(JSONArray mDoctorsJSONs) {
		if (mDoctorsJSONs == null) {
			mDoctorsJSONs = new JSONArray();
		}
		List<Doctor> list = new ArrayList<Doctor>();
		for (int i = 0; i < mDoctorsJSONs.length(); i++) {
			list.add(new Doctor(mDoctorsJSONs.optJSONObject(i)));
		}
		this.doctorList = list;
	}
	private String mDepartment;
	/**
	 * The opt* getters never throw on absent keys: missing strings become "", numbers 0, booleans
	 * false, and missing arrays or objects (articles, service_dict) stay null.
	 */
	public Doctor(JSONObject json){
		this.mBio = json.optString("bio");
		this.mIsFollowing = json.optBoolean("isfollowing");
		this.mRating = json.optInt("rating");
		this.mTitle = json.optString("title");
		this.mHospital = json.optString("hospital");
		this.mPhone_fee_unit = json.optInt("phone_fee_unit");
		this.mSpecialty = json.optString("specialty");
		this.mDoctorName = json.optString("doctor_name");
		this.mFeature = json.optString("feature");
		this.mDoctorPicUrl = json.optString("doctor_pic_url");
		this.mPhone_fee = json.optInt("phone_fee");
		this.mIsRated = json.optBoolean("israted");
		this.mPk = json.optInt("pk");
		this.mIsActive = json.optBoolean("isactive");
		this.mDepartment = json.optString("department");
		this.browseCount = json.optInt("num_of_browse");
		this.articles = json.optJSONArray("articles");
		// Services is always a list, empty when the key is absent, so callers can iterate it
		// without a null check.
		JSONArray servicesArray = json.optJSONArray("services");
		List<String> services = new ArrayList<String>();
		if (servicesArray != null) {
			for (int i = 0; i < servicesArray.length(); i++) {
				services.add(servicesArray.optString(i));
			}
		}
		this.mServices = services;
		this.mGoodReviewCount = json.optInt("good_review_count");
		this.totalReviewCount = json.optInt("total_review_count");
		this.mTs = json.optLong("ts");
		this.mClinicTimeDesc = json.optString("clinic_time_desc");
		this.mServiceDict = json.optJSONObject("service_dict");
		this.mArticleCount = json.optInt("article_count");
		// Integer division truncates, so a phone_fee_in_fen of 1550 is stored as 15 and 99 is
		// stored as 0.
		this.mPhoneFeeInFen = json.optInt("phone_fee_in_fen") / 100;
		this.mPhone_fee_promotion = json.optString("phone_fee_promotion");
		this.mLastArticleTs= json.optLong("last_article_ts");
	}
	
	/**
	 * Repeats the constructor's parsing onto an existing instance, except that totalReviewCount
	 * and mLastArticleTs keep their previous values.
	 */
	private void setDoctor(JSONObject json) {
		this.mBio = json.optString("bio");
		this.mIsFollowing = json.optBoolean("isfollowing");
		this.mRating = json.optInt("rating");
		this.mTitle = json.optString("title");
		this.mHospital = json.optString("hospital");
		this.mPhone_fee_unit = json.optInt("phone_fee_unit");
		this.mSpecialty = json.optString("specialty");
		this.mDoctorName = json.optString("doctor_name");
		this.mFeature = json.optString("feature");
		this.mDoctorPicUrl = json.optString("doctor_pic_url");
		this.mPhone_fee = json.optInt("phone_fee");
		this.mIsRated = json.optBoolean("israted");
		this.mPk = json.optInt("pk");
		this.mIsActive = json.optBoolean("isactive");
		this.mDepartment = json.optString("department");
		this.browseCount = json.optInt("num_of_browse");
		this.articles = json.optJSONArray("articles");
		JSONArray servicesArray = json.optJSONArray("services");
		List<String> services = new ArrayList<String>();
		if (servicesArray != null) {
			for (int i = 0; i < servicesArray.length(); i++) {
				services.add(servicesArray.optString(i));
			}
		}
		this.mServices = services;
		this.mGoodReviewCount = json.optInt("good_review_count");
		this.mTs = json.optLong("ts");
		this.mClinicTimeDesc = json.optString("clinic_time_desc");
		this.mServiceDict = json.optJSONObject("service_dict");
		this.mArticleCount = json.optInt("article_count");
		this.mPhoneFeeInFen = json.optInt("phone_fee_in_fen") / 100;
		this.mPhone_fee_promotion = json.optString("phone_fee_promotion");
	}
	public Doctor() {
	}
	/**
	 * Opens a fresh helper and writable database on each call and closes it before returning. The
	 * result is the row id from insertOrThrow or the affected-row count from update, and mId is
	 * not changed by it.
	 */
	public long save(){
		ContentValues cv = new ContentValues();
		cv.put("pk", mPk);
		cv.put("name", mDoctorName);
		cv.put("hospital", mHospital);
		cv.put("department", mDepartment);
		cv.put("ts", mTs);
		cv.put("pic_url", mDoctorPicUrl);
		DatabaseHelper db_helper = new DatabaseHelper(MyApplication.getInstance());
		SQLiteDatabase db = db_helper.getWritableDatabase();
		long id;
		// A pk of 0 is the default when the JSON had no pk, so it is never used to look up an
		// existing row.
		if(mPk!=0){
			// Update the existing row for this pk, or insert one if none exists
			String sql = "select pk from follower where pk = "+mPk+";";
			Cursor c = SQLiteInstrumentation.rawQuery(db, sql, null);
			long position = c.getPosition();
			// An empty cursor means no row holds this pk yet. Otherwise the row is overwritten in
			// place, which keeps a single row per nonzero pk when every row is written here.
			if(c.getCount()==0){
				id = SQLiteInstrumentation.insertOrThrow(db,"follower", "pk", cv);
			}else{
				id = SQLiteInstrumentation.update(db, "follower", cv, "pk=?", new String[]{String.valueOf(mPk)});
			}
			c.close();
		}else{
			// With pk 0 every call inserts a new row, so repeated saves of pk-less doctors
			// accumulate rows; insertOrThrow raises an SQLException instead of returning -1 on
			// failure.
			id = SQLiteInstrumentation.insertOrThrow(db,"follower", "pk", cv);
		}
		db.close();
		return id;
	}
	public String getBio() {
		return mBio;
	}

	public boolean isFollowing() {
		return mIsFollowing;
	}

	public int getRating() {
		return mRating;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getHospital() {
		return mHospital;
	}

	public int getPhoneFeeUnit() {
		return mPhone_fee_unit;
	}

	public String getSpecialty() {
		return mSpecialty;
	}

	public String getDoctorName() {
		return mDoctorName;
	}

	public String getFeature() {
		return mFeature;
	}
	
	public int getPhoneFee(){
		return mPhone_fee;
	}
	
	public String getPhoneFeePromotion(){
		return mPhone_fee_promotion;
	}
	
	public int getPhoneFeeInFen(){
		return mPhoneFeeInFen;
	}

	public boolean isRated() {
		return mIsRated;
	}

	public String getDoctorPicUrl() {
		return mDoctorPicUrl;
	}

	public int getPk() {
		return mPk;
	}

	public boolean isActive() {
		return mIsActive;
	}

	public String getDepartment() {
		return mDepartment;
	}

	public List<String> getServices() {
		return mServices;
	}

	public JSONObject getServiceDict() {
		return mServiceDict;
	}

	public int getGoodReviewCount() {
		return mGoodReviewCount;
	}

	public long getTs() {
		return mTs;
	}

	/**
	 * mId is only assigned through setId; neither parsing nor save() sets it.
	 */
	public long getId() {
		return mId;
	}

	public String getClinicTimeDesc() {
		return mClinicTimeDesc;
	}
	
	public int getArticleCount() {
		return mArticleCount;
	}
	
	public long getLastArticleTs() {
		return mLastArticleTs;
	}
	
	public int getAppointFee() {
		return mAppointFee;
	}
	
	public String getAppointFeePromotion() {
		return mAppointFeePromotion;
	}

	private String mClinicTimeDesc;
	private JSONObject mServiceDict;
	private List<String> mServices;
	private int mGoodReviewCount;
	private long mTs;
	private long mId;
	private int mPhoneFeeInFen;
	private String mPhone_fee_promotion;
	private String mBio;
	private int mArticleCount;
	private long mLastArticleTs;

	public void setIsFollowing(boolean mIsFollowing) {
		this.mIsFollowing = mIsFollowing;
	}

	public void setIsActive(boolean mIsActive) {
		this.mIsActive = mIsActive;
	}

	public void setGoodReviewCount(int mGoodReviewCount) {
		this.mGoodReviewCount = mGoodReviewCount;
	}

	public void setIsRated(boolean mIsRated) {
		this.mIsRated = mIsRated;
	}
	
	public void setAppointFee(int fee) {
		mAppointFee = fee;
	}
	
	public void setAppointFeePromotion(String str) {
		mAppointFeePromotion = str;
	}

	public void setHospital(String mHospital) {
		this.mHospital = mHospital;
	}

	public void setDoctorName(String mDoctorName) {
		this.mDoctorName = mDoctorName;
	}

	public void setPk(int mPk) {
		this.mPk = mPk;
	}

	public void setDepartment(String mDepartment) {
		this.mDepartment = mDepartment;
	}

	public void setTs(long mTs) {
		this.mTs = mTs;
	}

	public void setId(long id) {
		this.mId = id;
	}

	public void setDoctorPicUrl(String mDoctorPicUrl) {
		this.mDoctorPicUrl = mDoctorPicUrl;
	}

	

	/**
	 * Non-null only on instances built from a JSON array or given a list through the setter.
	 */
	public List<Doctor> getDoctorList() {
		return doctorList;
	}

	public void setDoctorList(List<Doctor> doctorList) {
		this.doctorList = doctorList;
	}

	private int browseCount;
	private JSONArray articles;
	private List<Doctor> doctorList;
	
	public int getBrowseCount() {
		return browseCount;
	}

	public JSONArray getArticles() {
		return articles;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one side without the
	 * other shifts every later value into the wrong field.
	 */
	public static final Parcelable.Creator<Doctor> CREATOR = new Parcelable.Creator<Doctor>() {

		@Override
		public Doctor createFromParcel(Parcel source) {
			Doctor doctor = new Doctor();
			doctor.mPk = source.readInt();
			doctor.mDoctorPicUrl = source.readString();
			doctor.mDoctorName = source.readString();
			doctor.mHospital = source.readString();
			doctor.mDepartment = source.readString();
			doctor.mTitle = source.readString();
			doctor.browseCount = source.readInt();
			doctor.mClinicTimeDesc = source.readString();
			doctor.mFeature = source.readString();
			doctor.mBio = source.readString();
			return doctor;
		}

		@Override
		public Doctor[] newArray(int size) {
			return new Doctor[size];
		}
	};
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flag) {
		dest.writeInt(mPk);
		dest.writeString(mDoctorPicUrl);
		dest.writeString(mDoctorName);
		dest.writeString(mHospital);
		dest.writeString(mDepartment);
		dest.writeString(mTitle);
		dest.writeInt(browseCount);
		dest.writeString(mClinicTimeDesc);
		dest.writeString(mFeature);
		dest.writeString(mBio);
	}
	/**
	 * Filled by the JSON constructor or the setter, but not by setDoctor or parcelling.
	 */
	public int getTotalReviewCount() {
		return totalReviewCount;
	}
}
