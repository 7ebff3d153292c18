package com.alvitra.patient;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.alvitra.patient";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "A_BDU_01";
  public static final int VERSION_CODE = 92;
  public static final String VERSION_NAME = "7.1";
  public static final boolean isPre = false;
  public static final boolean isTest = false;
  public static final String mDate = "1030";
}
