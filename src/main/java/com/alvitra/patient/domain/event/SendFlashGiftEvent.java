/*
 * Carries the amount sent and the server's JSON reply, both set once; the JSONObject is kept as
 * given.
 */
package com.alvitra.patient.domain.event;

import org.json.JSONObject;

/**
 * Posted after a flash gift was sent: the amount and the server's reply for the local record.
 */
public class SendFlashGiftEvent {

    private int amount;
    private JSONObject json;

    public SendFlashGiftEvent(int amount, JSONObject json) {
        this.amount = amount;
        this.json = json;
    }

    public int getAmount() {
        return amount;
    }

    public JSONObject getJson() {
        return json;
    }
}
