/*
 * Holds a list of regions and a separate list of hospitals. Each region has a pk and a name, and
 * each hospital has its own pk and name plus a region string.
 */
package com.alvitra.patient.domain;

import java.io.Serializable;
import java.util.List;

public class HospitalsResponse implements Serializable {
    private static final long serialVersionUID = 2192088223758295103L;

    public List<Region> regions;
    public List<Hospital> hospitals;

    public static class Region implements Serializable {
        private static final long serialVersionUID = 2181733203108301459L;

        public String pk;
        public String name;
    }

    public static class Hospital implements Serializable {
        private static final long serialVersionUID = -7864428595218126247L;

        public String pk;
        public String name;
        public String region;
    }
}
