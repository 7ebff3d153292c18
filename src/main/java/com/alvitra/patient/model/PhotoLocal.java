/*
 * Pairs a picture path with a checked flag that the chooser toggles, and writes both to a Parcel
 * so the flag survives being passed between screens.
 */
package com.alvitra.patient.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A picture on the device and whether it is checked in the chooser. Parcelable so the list can be
 * handed to the preview screen.
 */
public class PhotoLocal implements Parcelable {

    private String path;
    private boolean checked;

    public PhotoLocal(String path, boolean checked) {
        this.path = path;
        this.checked = checked;
    }

    /**
     * Must read the fields in the order writeToParcel writes them: the path first, then the flag.
     */
    protected PhotoLocal(Parcel in) {
        path = in.readString();
        // The flag travels as a byte, and any nonzero byte means checked.
        checked = in.readByte() != 0;
    }

    /**
     * The platform finds this public static CREATOR to rebuild instances from a Parcel.
     */
    public static final Creator<PhotoLocal> CREATOR = new Creator<PhotoLocal>() {
        @Override
        public PhotoLocal createFromParcel(Parcel in) {
            return new PhotoLocal(in);
        }

        @Override
        public PhotoLocal[] newArray(int size) {
            return new PhotoLocal[size];
        }
    };

    public String getPath() {
        return path;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeByte((byte) (checked ? 1 : 0));
    }
}
