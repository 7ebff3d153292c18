/*
 * Builds the Retrofit QPGApi once and keeps it in a static field for every later caller; the first
 * call to getQPGApi does the building, with the Gson converter and the RxJava call adapter.
 */
package com.alvitra.patient.http;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The Retrofit form of the API at Api.BASE_QPG_API, made on first use: JSON bodies through Gson,
 * answers as rx Observables.
 */
public class Network {
    private static QPGApi sQPGApi;

    public static QPGApi getQPGApi() {
        if (sQPGApi == null) {
            sQPGApi = new Retrofit.Builder()
                    .baseUrl(Api.BASE_QPG_API)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .build()
                    .create(QPGApi.class);
        }
        return sQPGApi;
    }
}
