/*
 * Holds a list of regions, each a Serializable pair of string pk and name, shaped like the Region
 * nested in HospitalsResponse but declared as a separate type.
 */
package com.alvitra.patient.domain;

import java.io.Serializable;
import java.util.List;

public class RegionResponse implements Serializable {
    private static final long serialVersionUID = 2192088223758295103L;

    public List<Region> regions;

    public static class Region implements Serializable {
        private static final long serialVersionUID = 2181733203108301459L;

        public String pk;
        public String name;
    }
}
