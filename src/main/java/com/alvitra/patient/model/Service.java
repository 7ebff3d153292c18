/*
 * Holds one service order read from JSON: its status code, URL, service name, time, and the
 * doctor's name, hospital and department. The static getStatusStr maps status codes to display
 * text. The status field keeps the raw code, and the label is computed from it on demand.
 */
package com.alvitra.patient.model;

import org.json.JSONObject;

public class Service  {

    long pk;
    String url;
    String serviceName;
    String status;
    String doctorName;
    String doctorHospital;
    String doctorDepartment;
    long ts;


    public Service(){

    }

    /**
     * pk isn't read here and stays 0 unless setPk is called; missing string keys become empty
     * strings.
     */
    public Service(JSONObject o){
        status = o.optString("status");
        url = o.optString("url");
        serviceName = o.optString("service_name");
        ts = o.optLong("ts");
        doctorName = o.optString("doctor_name");
        doctorHospital = o.optString("hospital_name");
        doctorDepartment = o.optString("department_name");

    }

    /**
     * status must not be null, because switching on a null String throws NullPointerException.
     * Unknown codes return an empty string. Some codes share a label: NEW and SUB give the same
     * text, as do COM and CMP.
     */
    public static String getStatusStr(String status){
        String statusStr = "";
        switch (status) {

            case "NEW":
                statusStr = "待支付";
                break;
            case "SUB":
                statusStr = "待支付";
                break;
            case "PDP":
                statusStr = "等待医助联系";
                break;
            case "WPF":
                statusStr = "待支付尾款";
                break;
            case "WOP":
                statusStr = "等待手术";
                break;
            case "COM":
            case "CMP":
                statusStr = "已完成";
                break;
            case "CAN":
                statusStr = "已取消";
                break;
            case "BRK":
                statusStr = "违约";
                break;
            case "REF":
                statusStr = "已退款";
                break;
            case "PAD":
                statusStr = "已支付";
                break;
            case "TBT":
                statusStr = "讨论中";
                break;
        }

        return statusStr;
    }


    public long getPk() {
        return pk;
    }

    public void setPk(long pk) {
        this.pk = pk;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDoctorName() {
        return doctorName;
    }

    public void setDoctorName(String doctorName) {
        this.doctorName = doctorName;
    }

    public String getDoctorHospital() {
        return doctorHospital;
    }

    public void setDoctorHospital(String doctorHospital) {
        this.doctorHospital = doctorHospital;
    }

    public String getDoctorDepartment() {
        return doctorDepartment;
    }

    public void setDoctorDepartment(String doctorDepartment) {
        this.doctorDepartment = doctorDepartment;
    }

    public long getTs() {
        return ts;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
