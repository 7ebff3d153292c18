/*
 * Groups a shipment's status, condition and tracking entries; it has no setters, and it is
 * Serializable along with its LogisticInfo entries so the tracking can be written out as one
 * object.
 */
package com.alvitra.patient.model;

import java.io.Serializable;
import java.util.List;

/**
 * A shipment's tracking (logistics/info): status code "0" to "6", the condition text and the
 * tracking entries.
 */
public class LogisticModel implements Serializable {
    private String status;
    private String condition;
    private List<LogisticInfo> data;

    public String getStatus() {
        return status;
    }

    public String getCondition() {
        return condition;
    }

    public List<LogisticInfo> getData() {
        return data;
    }
}
