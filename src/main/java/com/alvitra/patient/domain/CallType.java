/*
 * Maps short status codes to color resource ids used as backgrounds. Each constant pairs a code
 * string with a color, and getBackground compares an incoming code against the constants and
 * returns the matching color, or transparent when nothing matches.
 */
package com.alvitra.patient.domain;

import com.alvitra.patient.R;

public enum CallType {
    NEW("NEW", R.color.dark_orange),
    PNG("PNG", R.color.dark_orange),
    /**
     * The code for PAID is "PAD", not the constant's name, so lookups have to go through getStatus
     * rather than name().
     */
    PAID("PAD", R.color.white),
    APPROVED("APV", R.color.apple_green),
    NOSHOW("NSH", android.R.color.transparent),
    VERIFIED("VRF", android.R.color.transparent),
    PTC("PTC", android.R.color.transparent);

    private final String status;
    private final int resId;

    private CallType(String status, int resId)
    {
        this.status = status;
        this.resId = resId;
    }

    public String getStatus()
    {
        return status;
    }

    public int getResId()
    {
        return resId;
    }

    /**
     * Checks NEW, PAID, APPROVED, NOSHOW, VERIFIED, PNG and PTC in turn. For example "APV" returns
     * apple_green. A null or unknown code such as "XYZ" falls through to transparent without
     * throwing, because equals is called on each constant's code and not on the argument.
     */
    public static int getBackground(String status)
    {
        return NEW.getStatus().equals(status) ? NEW.getResId()
                                              : PAID.getStatus().equals(status) ? PAID.getResId()
                                                                                : APPROVED.getStatus().equals(status) ? APPROVED.getResId()
                                                                                                                      : NOSHOW.getStatus().equals(status) ? NOSHOW.getResId()
                                                                                                                                                          : VERIFIED.getStatus().equals(status) ? VERIFIED.getResId()
                                                                                                                                                                                                : PNG.getStatus().equals(status) ? PNG.getResId()
                                                                                                                                                                                                                                 : PTC.getStatus().equals(status) ? PTC.getResId() : android.R.color.transparent;
    }
}
