/*
 * Carries one code string in the public field mCode, assigned at construction.
 */
package com.alvitra.patient.domain.event;

public class WxLoginSuccessEvent {

    public String mCode;

    public WxLoginSuccessEvent(String code) {
        mCode = code;
    }
}
