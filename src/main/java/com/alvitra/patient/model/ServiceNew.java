/*
 * Holds the data of one service tile and carries it between Android components as a Parcelable. A
 * tile is created with its type alone; name, price and pk are filled afterwards through the
 * setters. writeToParcel and the Parcel constructor must keep the same order, type by its enum
 * name, then name, price and pk, because a Parcel is read back by position and holds no keys.
 */
package com.alvitra.patient.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One tile of the doctor's service grid: its type, its shown name and price, and for a custom
 * service (OTH) the pk of that service.
 */
public class ServiceNew implements Parcelable {

    public enum ServiceType {
        APT, UFH, PHN, VDO, DRG, MSG, OTH;
    }

    private ServiceType type;
    private String name;
    private String price;
    private int pk;

    /**
     * Name and price stay null and pk stays 0 until their setters are called.
     */
    public ServiceNew(ServiceType type) {
        this.type = type;
    }

    public ServiceType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public int getPk() {
        return pk;
    }

    public void setPk(int pk) {
        this.pk = pk;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.type.name());
        dest.writeString(this.name);
        dest.writeString(this.price);
        dest.writeInt(this.pk);
    }

    protected ServiceNew(Parcel in) {
        // valueOf maps the written constant name back to the enum and throws
        // IllegalArgumentException on a name that matches no constant.
        this.type = ServiceType.valueOf(in.readString());
        this.name = in.readString();
        this.price = in.readString();
        this.pk = in.readInt();
    }

    public static final Creator<ServiceNew> CREATOR = new Creator<ServiceNew>() {
        @Override
        public ServiceNew createFromParcel(Parcel source) {
            return new ServiceNew(source);
        }

        @Override
        public ServiceNew[] newArray(int size) {
            return new ServiceNew[size];
        }
    };
}
