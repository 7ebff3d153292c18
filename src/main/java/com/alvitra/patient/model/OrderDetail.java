/*
 * Parses a detailed order response, whose fields sit under an order object, into status, contact,
 * recipient, doctor, patient and amount fields plus the line items. The status code is mapped onto
 * OrderStatus, and OrderLines parses the line items the same way it does for Order.
 */
package com.alvitra.patient.model;

import org.json.JSONObject;

public class OrderDetail {

    private OrderStatus mStatus;
    private String mSupportPhone;
    private String mStatusDesc;
    private String mDoctorName;
    private String mRecipientName;
    private String mAddress;
    private String mRecipientMobile;
    private double mTotalAmount;
    private long mDoctorPk;
    private String mPatientName;
    private int mPatientPk;
    private int mPk;
    private OrderLines orderLines;

    public OrderDetail(JSONObject jsonOrderDetail) {
        JSONObject order = jsonOrderDetail.optJSONObject("order");
        try {
            // Enum.valueOf throws for any string that is not exactly a constant name, including
            // the empty string optString gives for a missing key, so an unknown or absent status
            // becomes NEW.
            mStatus = Enum.valueOf(OrderStatus.class, order.optString("status"));
        }catch (Exception e){
            mStatus = OrderStatus.NEW;
        }
        mSupportPhone = order.optString("support_phone");
        mStatusDesc = order.optString("status_desc");
        mDoctorName = order.optString("doctor_name");
        mRecipientName = order.optString("recipient_name");
        mAddress = order.optString("address");
        mRecipientMobile = order.optString("recipient_mobile");
        // total_amount is divided by 100, so 1250 becomes 12.5; a missing key gives NaN from
        // optDouble, and NaN stays NaN after the division.
        mTotalAmount = order.optDouble("total_amount") / 100.0;
        mDoctorPk = order.optLong("doctor_pk");
        mPatientName = order.optString("patient_name");
        mPatientPk = order.optInt("patient_pk");
        mPk = order.optInt("pk");
        // A missing or empty orderlines array leaves getList of this OrderLines null.
        orderLines = new OrderLines(order.optJSONArray("orderlines"));
    }

    public OrderStatus getStatus() {
        return mStatus;
    }

    public String getSupportPhone() {
        return mSupportPhone;
    }

    public String getStatusDesc() {
        return mStatusDesc;
    }

    public String getDoctorName() {
        return mDoctorName;
    }

    public String getRecipientName() {
        return mRecipientName;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getRecipientMobile() {
        return mRecipientMobile;
    }

    public double getTotalAmount() {
        return mTotalAmount;
    }

    public long getDoctorPk() {
        return mDoctorPk;
    }

    public String getPatientName() {
        return mPatientName;
    }

    public int getPatientPk() {
        return mPatientPk;
    }

    public int getPk() {
        return mPk;
    }

    public OrderLines getOrderLines() {
        return orderLines;
    }

    public enum OrderStatus {
        NEW, DCL, PSB, DLR, CMP, CAN
    }
}
