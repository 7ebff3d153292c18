/*
 * Event-name strings for click and input statistics; the values, not the field names, identify
 * events.
 */
package com.alvitra.patient.config;

public interface ConstantMobKey {

    /**
     * 选择订购药品的地址中的"省"
     */
    String DRUG_ADDRESS_INPUT_PROVINCE = "Drug_Address_Input_Province";

    /**
     * "医生详情页"中"关注按钮"点击统计
     */
    String DOCTOR_DETAIL_FOLLOW_BOTTON = "Doctor_Detail_Follow_Button";
}
