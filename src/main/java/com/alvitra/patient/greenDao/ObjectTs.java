/*
 * A plain holder for one OBJECT_TS row: a row id, a pk, a type string and a timestamp, all
 * nullable boxed values that ObjectTsDao reads and writes.
 */
package com.alvitra.patient.greenDao;

/**
 * A stored timestamp, keyed by type (e.g. "GROUP_CHAT_ROOMS_TS") and, where the type is per
 * object, by the object's pk too.
 */
public class ObjectTs {

    /**
     * Row id in OBJECT_TS; it stays null until the row is inserted, when ObjectTsDao sets it.
     */
    private Long id;
    private Long pk;
    private String type;
    private Long ts;

    public ObjectTs() {
    }

    public ObjectTs(Long id, Long pk, String type, Long ts) {
        this.id = id;
        this.pk = pk;
        this.type = type;
        this.ts = ts;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getPk() {
        return pk;
    }

    public void setPk(Long pk) {
        this.pk = pk;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getTs() {
        return ts;
    }

    public void setTs(Long ts) {
        this.ts = ts;
    }

}
