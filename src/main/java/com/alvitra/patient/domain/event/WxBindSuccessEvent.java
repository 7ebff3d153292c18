/*
 * Carries one code string in the public field mCode, set by the constructor.
 */
package com.alvitra.patient.domain.event;

/**
 * 微信绑定回调
 */
public class WxBindSuccessEvent {

    public String mCode;

    public WxBindSuccessEvent(String code) {
        mCode = code;
    }
}
