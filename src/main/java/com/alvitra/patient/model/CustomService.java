/*
 * Holds a custom service entry parsed from JSON, in two shapes. The single-argument constructor
 * reads the service offer together with doctor data. The two-argument constructor and
 * setCustomService read a smaller record view with the patient's name and message. Fields a path
 * does not read stay at their defaults, or keep their earlier values when setCustomService is
 * used. The class has getters but no setters.
 */
package com.alvitra.patient.model;

import org.json.JSONObject;

public class CustomService {
    private int pk;
    private String name;
    private String serviceName;
    private boolean enable;
    private String condition;
    private int giftAmount;
    private long doctorPk;
    private String doctorPicUrl;
    private String doctorName;
    private String doctorDepartment;
    private long recordPk;
    private String status;
    private String statusDesc;
    private String patientName;
    private String patientMessage;

    /**
     * Reads the full set of offer fields. Here name comes from the name key and serviceName from
     * service_name, while patientName is never set on this path.
     */
    public CustomService(JSONObject object) {
        pk = object.optInt("pk");
        name = object.optString("name");
        serviceName = object.optString("service_name");
        enable = object.optBoolean("enable");
        condition = object.optString("condition");
        giftAmount = object.optInt("gift_amount");
        // Read as a long on this path, while the other two paths read the same key with optInt.
        recordPk = object.optLong("custom_service_record_pk");
        patientMessage = object.optString("patient_message");
        status = object.optString("status");
        statusDesc = object.optString("status_desc");

        doctorPk = object.optLong("doctor_pk");
        doctorPicUrl = object.optString("doctor_header_pic");
        doctorName = object.optString("doctor_name");
        doctorDepartment = object.optString("department_name");
    }

    public CustomService() {
    }

    /**
     * Fills only the record fields. The name field takes the service_name value, so getName
     * returns what getServiceName returns on the other path, and getServiceName itself stays null
     * here.
     */
    public CustomService(JSONObject object, boolean isMessage) {
        recordPk = object.optInt("custom_service_record_pk");
        name = object.optString("service_name");
        status = object.optString("status");
        statusDesc = object.optString("status_desc");

        patientName = object.optString("patient_name");
        patientMessage = object.optString("patient_message");
    }

    /**
     * Overwrites the same six fields the two-argument constructor sets, on an existing instance.
     * Fields set earlier by the full constructor, such as pk, doctor data and serviceName, keep
     * their values.
     */
    public void setCustomService(JSONObject object) {
        recordPk = object.optInt("custom_service_record_pk");
        name = object.optString("service_name");
        status = object.optString("status");
        statusDesc = object.optString("status_desc");

        patientName = object.optString("patient_name");
        patientMessage = object.optString("patient_message");
    }

    public int getPk() {
        return pk;
    }

    public String getName() {
        return name;
    }

    public String getServiceName() {
        return serviceName;
    }

    public boolean isEnable() {
        return enable;
    }

    public String getCondition() {
        return condition;
    }

    public int getGiftAmount() {
        return giftAmount;
    }

    public long getDoctorPk() {
        return doctorPk;
    }

    public String getDoctorPicUrl() {
        return doctorPicUrl;
    }

    public String getDoctorName() {
        return doctorName;
    }

    public String getDoctorDepartment() {
        return doctorDepartment;
    }

    public long getRecordPk() {
        return recordPk;
    }

    public String getStatus() {
        return status;
    }

    public String getStatusDesc() {
        return statusDesc;
    }

    public String getPatientName() {
        return patientName;
    }

    public String getPatientMessage() {
        return patientMessage;
    }

}
