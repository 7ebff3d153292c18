/*
 * Holds one shop item, filled either from a server JSON object or from a Parcel. A type tag
 * separates real items from placeholder rows, which are built with the type-only constructor. The
 * JSON constructor fills every field except text. Only a few fields are written to and read back
 * from a Parcel, so an item passed between Android components carries less data than one parsed
 * from JSON. The write order and the read order in the Parcel constructor must stay in step.
 */
package com.alvitra.patient.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Commodity implements Parcelable {
    long pk;
    boolean isFavorite;
    boolean isEnable;
    String name;
    String title;
    String description;
    /**
     * Row kind for this instance. The JSON constructor always sets COMMODITY, the no-argument
     * constructor leaves it null, and the type-only constructor sets whatever the caller passes.
     */
    CommodityType type;
    String text;
    String usp;
    int inventory;
    int sequence;
    int amount;
    int originalAmount;
    int rewardAmount;
    long publishTs;
    boolean isFreeShipping;
    boolean isRecommend;
    ArrayList<String> carouselPicUrls;
    ArrayList<String> detailPicUrls;
    long favoriteTs;

    public Commodity() {
        super();
    }

    /**
     * Builds an instance whose only set field is its type. Numbers are 0, flags are false, and
     * strings and picture lists are null.
     */
    public Commodity(CommodityType type) {
        this.type = type;
    }

    /**
     * Reads each field with the opt* getters, so a missing key gives 0, false or an empty string
     * rather than an exception. Money and count fields are read as ints. The two picture lists are
     * always non-null afterwards, even when their arrays are absent.
     */
    public Commodity(JSONObject obj) {
        super();
        type = CommodityType.COMMODITY;
        pk = obj.optLong("pk");
        name = obj.optString("name");
        title = obj.optString("title");
        description = obj.optString("description");
        sequence = obj.optInt("sequence");
        amount = obj.optInt("amount");
        originalAmount = obj.optInt("original_amount");
        isEnable = obj.optBoolean("is_enable");
        publishTs = obj.optLong("publish_ts");
        inventory = obj.optInt("inventory");
        isFreeShipping = obj.optBoolean("is_free_shipping");
        isRecommend = obj.optBoolean("is_recommend");
        rewardAmount = obj.optInt("reward_amount");
        // isNull is true both for an absent key and for JSON null, so usp is null in either case.
        // Otherwise optString with a null fallback returns the value as text.
        if (obj.isNull("usp")) {
            usp = null;
        } else {
            usp = obj.optString("usp", null);
        }
        // Each array element is stored as text through optString. An absent or empty array leaves
        // an empty list rather than null.
        JSONArray carouselArray = obj.optJSONArray("carousel_pic_urls");
        carouselPicUrls = new ArrayList<String>();
        if (carouselArray != null && carouselArray.length() > 0) {
            for (int i = 0; i < carouselArray.length(); i++) {
                carouselPicUrls.add(carouselArray.optString(i));
            }
        }
        // Filled the same way as the carousel list, but read from the key detail_pics_urls.
        JSONArray detail = obj.optJSONArray("detail_pics_urls");
        detailPicUrls = new ArrayList<String>();
        if (detail != null && detail.length() > 0) {
            for (int i = 0; i < detail.length(); i++) {
                detailPicUrls.add(detail.optString(i));
            }
        }
        isFavorite = obj.optBoolean("is_favorite");
        favoriteTs = obj.optLong("favorite_ts");

    }

    public CommodityType getType() {
        return type;
    }

    public void setType(CommodityType type) {
        this.type = type;
    }

    public long getPk() {
        return pk;
    }

    public void setPk(long pk) {
        this.pk = pk;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getOriginalAmount() {
        return originalAmount;
    }

    public void setOriginalAmount(int orignialAmount) {
        this.originalAmount = orignialAmount;
    }

    public boolean isEnable() {
        return isEnable;
    }

    public void setEnable(boolean isEnable) {
        this.isEnable = isEnable;
    }

    public long getPublishTs() {
        return publishTs;
    }

    public void setPublishTs(long publishTs) {
        this.publishTs = publishTs;
    }

    public boolean isFreeShipping() {
        return isFreeShipping;
    }

    public void setFreeShipping(boolean isFreeShipping) {
        this.isFreeShipping = isFreeShipping;
    }

    public boolean isRecommend() {
        return isRecommend;
    }

    public void setRecommend(boolean isRecommend) {
        this.isRecommend = isRecommend;
    }

    public int getRewardAmount() {
        return rewardAmount;
    }

    public void setRewardAmount(int rewardAmount) {
        this.rewardAmount = rewardAmount;
    }

    public int getInventory() {
        return inventory;
    }

    public void setInventory(int inventory) {
        this.inventory = inventory;
    }

    public ArrayList<String> getCarouselPicUrls() {
        return carouselPicUrls;
    }

    public void setCarouselPicUrls(ArrayList<String> carouselPicUrls) {
        this.carouselPicUrls = carouselPicUrls;
    }

    public ArrayList<String> getDetailPicUrls() {
        return detailPicUrls;
    }

    public void setDetailPicUrls(ArrayList<String> detailPicUrls) {
        this.detailPicUrls = detailPicUrls;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    public long getFavoriteTs() {
        return favoriteTs;
    }

    public void setFavoriteTs(long favoriteTs) {
        this.favoriteTs = favoriteTs;
    }

    public String getUsp() {
        return usp;
    }

    public void setUsp(String usp) {
        this.usp = usp;
    }

    /**
     * Returns 0 because the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes pk, the favorite and enable flags as single bytes (1 or 0), then rewardAmount,
     * amount, inventory and usp. Reordering these writes without changing the Parcel constructor
     * to match would make every later field read back wrong.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.pk);
        dest.writeByte(isFavorite ? (byte) 1 : (byte) 0);
        dest.writeByte(isEnable ? (byte)1: (byte)0);
        dest.writeInt(this.rewardAmount);
        dest.writeInt(this.amount);
        dest.writeInt(this.inventory);
        dest.writeString(this.usp);
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them. A byte that is nonzero
     * becomes true. Every field not written to the parcel keeps its default: type, name, title,
     * the lists and the timestamps stay null, 0 or false.
     */
    protected Commodity(Parcel in) {
        this.pk = in.readLong();
        this.isFavorite = in.readByte() != 0;
        this.isEnable = in.readByte() != 0;
        this.rewardAmount = in.readInt();
        this.amount = in.readInt();
        this.inventory = in.readInt();
        this.usp = in.readString();
    }

    /**
     * Used by Android to rebuild instances from a Parcel through the protected constructor.
     */
    public static final Creator<Commodity> CREATOR = new Creator<Commodity>() {
        @Override
        public Commodity createFromParcel(Parcel source) {
            return new Commodity(source);
        }

        @Override
        public Commodity[] newArray(int size) {
            return new Commodity[size];
        }
    };

    /**
     * EMPTY and TITLE are set only through the type constructor or setType. COMMODITY is set by
     * the JSON constructor.
     */
    public enum CommodityType {
        EMPTY, TITLE, COMMODITY
    }

}
