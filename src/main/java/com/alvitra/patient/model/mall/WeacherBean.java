/*
 * Read-only holder filled by JSON parsing. Only aqi is a number, 0 when missing; low, high and
 * date stay as the text the server sends, so any units or symbols in them are shown unchanged.
 */
package com.alvitra.patient.model.mall;

import java.io.Serializable;

/**
 * Today's weather over the mall's recommendations (weather/list): air quality, notice, low and
 * high temperature, city, date and the weather icon URL.
 */
public class WeacherBean implements Serializable {
    private int aqi;
    private String notice;
    private String low;
    private String high;
    private String city;
    private String date;
    private String weathericon;

    public int getAqi() {
        return aqi;
    }

    public String getNotice() {
        return notice;
    }

    public String getLow() {
        return low;
    }

    public String getHigh() {
        return high;
    }

    public String getCity() {
        return city;
    }

    public String getDate() {
        return date;
    }

    public String getWeathericon() {
        return weathericon;
    }
}
