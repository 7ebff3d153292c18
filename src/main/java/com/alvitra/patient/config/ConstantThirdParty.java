/*
 * Holds the single lowercase string that names the getui push method.
 */
package com.alvitra.patient.config;

/**
 * 第三方平台信息。用于与第三方交流的标识。
 */
public class ConstantThirdParty {
    public static final String PUSH_METHOD_GETUI = "getui";
}
