/*
 * Describes one order or service entry with an icon resource id, a name, a boolean status and a
 * type code string. Each enum constructor turns the enum value into its code by indexing a
 * parallel array with the constant's ordinal, so each array and its enum must keep the same order
 * and length.
 */
package com.alvitra.patient.model;

public class OrderOrService {
    /**
     * Index 0 is an empty code that matches ORDER_DEF; for example, ORDER_MDL has ordinal 3 and
     * maps to MDL.
     */
    String[] orderTypes = new String[]{"","REP","REW","MDL","TIL"};
    String[] serviceTypes = new String[]{"","APT","DRG","PHN","MSG","OTH"};
    int iconId;
    String name;
    boolean status;
    String type;

    public OrderOrService() {
    }

    public OrderOrService(int iconId, String name, boolean status, OrderType type) {
        this.iconId = iconId;
        this.name = name;
        this.status = status;
        this.type = orderTypes[type.ordinal()];
    }

    public OrderOrService(int iconId, String name, boolean status, ServiceType type) {
        this.iconId = iconId;
        this.name = name;
        this.status = status;
        this.type = serviceTypes[type.ordinal()];
    }

    public int getIconId() {
        return iconId;
    }

    public void setIconId(int iconId) {
        this.iconId = iconId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public enum OrderType {
        ORDER_DEF,ORDER_REP,ORDER_REN,ORDER_MDL,ORDER_TIL;
    }

    public enum ServiceType {
        SERVICE_ALL,SERVICE_APT,SERVICE_DRG,SERVICE_PHN,SERVICE_MSG,SERVICE_OTH;
    }
}
