/*
 * Carries one address string, fixed at construction because no setter exists.
 */
package com.alvitra.patient.domain.event;

/**
 * 地址管理修改后renew界面
 */
public class UpdateAddressEvent {
    private String address;

    public UpdateAddressEvent(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }
}
