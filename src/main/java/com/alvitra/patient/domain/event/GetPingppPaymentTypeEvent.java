/*
 * Immutable pair of a package key and a payment channel string, both set in the constructor, with
 * no setters.
 */
package com.alvitra.patient.domain.event;

public class GetPingppPaymentTypeEvent {
    private int packagePk;
    private String channel;

    public GetPingppPaymentTypeEvent(int packagePk, String channel) {
        this.packagePk = packagePk;
        this.channel = channel;
    }

    public int getPackagePk() {
        return packagePk;
    }

    public String getChannel() {
        return channel;
    }
}
