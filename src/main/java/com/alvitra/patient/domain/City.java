/*
 * Pairs a city name with a color resource id in two public fields.
 */
package com.alvitra.patient.domain;

public class City {
    public String cityName;
    public int resColorId;

    public City(String cityName, int resColorId)
    {
        this.cityName = cityName;
        this.resColorId = resColorId;
    }
}
