/*
 * Holds one tracking entry's text and time; nothing in the class sets the fields, so they are
 * filled only by a reflective reader.
 */
package com.alvitra.patient.model;

import java.io.Serializable;

/**
 * One tracking entry of a shipment: its text and its time in seconds.
 */
public class LogisticInfo implements Serializable {
    private String context;
    private long time;

    public String getContext() {
        return context;
    }

    public long getTime() {
        return time;
    }
}
