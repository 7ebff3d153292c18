/*
 * Holds a payable service for a doctor: source identifiers and type, the doctor's name, picture
 * and department, a condition text, a gift amount, an optional fee unit, and a status with its
 * description. It implements Parcelable so instances can be passed between Android components.
 * writeToParcel and the Parcel constructor handle all thirteen fields in the same order, and that
 * order is the whole format.
 */
package com.alvitra.patient.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PayService implements Parcelable {
    private long doctorPk;
    private long sourcePk;
    private int  sourceId;
    private String sourceType;
    private String sourceName;
    private String condition;
    private String doctorPic;
    private String doctorName;
    private String doctorDepartment;
    private int giftAmount;
    /**
     * Boxed so it can be null; it is parcelled with writeValue, which records the null, where
     * writeInt could not.
     */
    private Integer feeUnit;
    private String status;
    private String statusDesc;

    public enum PayServiceType {CSR,APT,PHN,ORD}

    public long getDoctorPk() {
        return doctorPk;
    }

    public void setDoctorPk(long doctorPk) {
        this.doctorPk = doctorPk;
    }

    /**
     * Returns the int field widened to long, while the setter takes an int.
     */
    public long getSourceId() {
        return sourceId;
    }

    public void setSourceId(int sourceId) {
        this.sourceId = sourceId;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getDoctorPic() {
        return doctorPic;
    }

    public void setDoctorPic(String doctorPic) {
        this.doctorPic = doctorPic;
    }

    public String getDoctorName() {
        return doctorName;
    }

    public void setDoctorName(String doctorName) {
        this.doctorName = doctorName;
    }

    public String getDoctorDepartment() {
        return doctorDepartment;
    }

    public void setDoctorDepartment(String doctorDepartment) {
        this.doctorDepartment = doctorDepartment;
    }

    public int getGiftAmount() {
        return giftAmount;
    }

    public void setGiftAmount(int giftAmount) {
        this.giftAmount = giftAmount;
    }

    public Integer getFeeUnit() {
        return feeUnit;
    }

    public void setFeeUnit(Integer feeUnit) {
        this.feeUnit = feeUnit;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public long getSourcePk() {
        return sourcePk;
    }

    public void setSourcePk(long sourcePk) {
        this.sourcePk = sourcePk;
    }

    public String getStatusDesc() {
        return statusDesc;
    }

    public void setStatusDesc(String statusDesc) {
        this.statusDesc = statusDesc;
    }

    /**
     * Leaves every field at its default: the numbers 0 and the strings and feeUnit null.
     */
    public PayService() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any field added to the class must be written here and read at the same position in the
        // Parcel constructor; because a Parcel stores no field names, one read out of step shifts
        // every later field.
        dest.writeLong(this.doctorPk);
        dest.writeLong(this.sourcePk);
        dest.writeInt(this.sourceId);
        dest.writeString(this.sourceType);
        dest.writeString(this.sourceName);
        dest.writeString(this.condition);
        dest.writeString(this.doctorPic);
        dest.writeString(this.doctorName);
        dest.writeString(this.doctorDepartment);
        dest.writeInt(this.giftAmount);
        dest.writeValue(this.feeUnit);
        dest.writeString(this.status);
        dest.writeString(this.statusDesc);
    }

    /**
     * The framework uses CREATOR to rebuild instances and arrays on the receiving side, which is
     * why it must be a public static final field named exactly CREATOR.
     */
    public static final Creator<PayService> CREATOR = new Creator<PayService>() {
        public PayService createFromParcel(Parcel source) {
            return new PayService(source);
        }

        public PayService[] newArray(int size) {
            return new PayService[size];
        }
    };

    protected PayService(Parcel in) {
        this.doctorPk = in.readLong();
        this.sourcePk = in.readLong();
        this.sourceId = in.readInt();
        this.sourceType = in.readString();
        this.sourceName = in.readString();
        this.condition = in.readString();
        this.doctorPic = in.readString();
        this.doctorName = in.readString();
        this.doctorDepartment = in.readString();
        this.giftAmount = in.readInt();
        // readValue returns null when null was written, and the class loader lets it resolve the
        // stored Integer.
        this.feeUnit = (Integer) in.readValue(Integer.class.getClassLoader());
        this.status = in.readString();
        this.statusDesc = in.readString();
    }
}
