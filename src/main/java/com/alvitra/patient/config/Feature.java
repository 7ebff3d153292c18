package com.alvitra.patient.config;

/**
 * 控制app功能开关。
 */
public class Feature {
    /**
     * 分享功能支持是否采用universalShareSdkUI
     * 采用universalShareSdkUI，或传统多个大图标shareSdkUI。
     */
    public static final boolean UNIVERSAL_SHARESDK_UI = true;
}
