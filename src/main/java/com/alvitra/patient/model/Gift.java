/*
 * Holds one gift transaction parsed from JSON and offers static helpers for gift images and the
 * current patient's gift balance. The image helpers read the gifts_array integer resource through
 * ResUtil on every call and map an amount onto drawables gift_1_l to gift_6_l, one by tier and one
 * by exact match. The balance helpers read Patient.getGiftAmount, adjust it and write the result
 * to Patient.currentPatient. GiftType maps status codes to display text.
 */
package com.alvitra.patient.model;

import com.alvitra.patient.R;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.utility.ResUtil;

import org.json.JSONObject;

public class Gift {
    private String giftName;
    private int giftPK;
    private int giftAmount;
    private long giftExpiredTs;
    private String status;
    private String systemMessageContent;
    private boolean isHuntingGift;

    public Gift(JSONObject json) {
        giftName = json.optString("gift_name");
        giftPK = json.optInt("gift_id");
        giftAmount = json.optInt("gift_amount");
        giftExpiredTs = json.optLong("gift_expired_ts");
        status = json.optString("gift_transaction_status");
        systemMessageContent = json.optString("system_message_content");
        isHuntingGift = json.optBoolean("is_hunting_gift");
    }

    public String getSystemMessageContent() {
        return systemMessageContent;
    }

    /**
     * Chooses an image by tier. Elements 1 to 5 of the resource array are the upper limits, and
     * element 0 is not read. The array must have at least six entries.
     */
    public static int getImage(int amount) {
        int recId;
        int[] giftArray = getGiftArray();

        // Each check is a strict less-than, so an amount equal to element 1 falls to the next
        // branch. For example, an amount below element 1 gives gift_1_l, and one equal to element
        // 1 but below element 2 gives gift_2_l. An amount at or above element 5 gives gift_6_l.
        if (amount < giftArray[1]) {
            recId = R.drawable.gift_1_l;
        }
        else if (amount < giftArray[2]) {
            recId = R.drawable.gift_2_l;
        }
        else if (amount < giftArray[3]) {
            recId = R.drawable.gift_3_l;
        }
        else if (amount < giftArray[4]) {
            recId = R.drawable.gift_4_l;
        }
        else if (amount < giftArray[5]) {
            recId = R.drawable.gift_5_l;
        }
        else {
            recId = R.drawable.gift_6_l;
        }

        return recId;
    }

    /**
     * Chooses an image only on an exact match with one of elements 0 to 5. Any other amount keeps
     * the initial gift_1_l. If two elements are equal, the earlier branch wins.
     */
    public static int getGiftImageId(int amount) {
        int recId = R.drawable.gift_1_l;

        int[] giftArray = getGiftArray();

        if (amount == giftArray[0]) {
            recId = R.drawable.gift_1_l;
        } else if (amount == giftArray[1]) {
            recId = R.drawable.gift_2_l;
        } else if (amount == giftArray[2]) {
            recId = R.drawable.gift_3_l;
        } else if (amount == giftArray[3]) {
            recId = R.drawable.gift_4_l;
        } else if (amount == giftArray[4]) {
            recId = R.drawable.gift_5_l;
        } else if (amount == giftArray[5]) {
            recId = R.drawable.gift_6_l;
        }

        return recId;
    }

    /**
     * Reads the balance first and then writes the sum, so two calls running at the same time can
     * both read the same starting value. The int addition wraps on overflow.
     */
    public static void addGiftAmount(int extraAmount) {
        int amount = Patient.getGiftAmount() + extraAmount;
        Patient.currentPatient().setGiftAmount(amount);
    }

    /**
     * Synchronized on the Gift class, so it excludes other subGiftAmount calls but not
     * addGiftAmount. No lower bound is checked, so the balance can go negative.
     */
    public synchronized static void subGiftAmount(int extraAmount) {
        int amount = Patient.getGiftAmount() - extraAmount;
        Patient.currentPatient().setGiftAmount(amount);
    }

    /**
     * Each call fetches a fresh array from resources, and nothing is cached between calls.
     */
    public static int[] getGiftArray() {
        return ResUtil.getResources().getIntArray(R.array.gifts_array);
    }

    public String getGiftName() {
        return giftName;
    }

    public void setGiftName(String giftName) {
        this.giftName = giftName;
    }

    public int getGiftPK() {
        return giftPK;
    }

    public void setGiftPK(int giftPK) {
        this.giftPK = giftPK;
    }

    public int getGiftAmount() {
        return giftAmount;
    }

    public void setGiftAmount(int giftAmount) {
        this.giftAmount = giftAmount;
    }

    public long getGiftExpiredTs() {
        return giftExpiredTs;
    }

    public void setGiftExpiredTs(long giftExpiredTs) {
        this.giftExpiredTs = giftExpiredTs;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isHuntingGift() {
        return isHuntingGift;
    }

    /**
     * Each constant pairs a status code with the text to display for that status.
     */
    public enum GiftType {
        SENT("SNT", "礼物已发送"), PENDING("PEG", "礼物等待接收中"), RECEIVED("RCV", "礼物已接收"), RETURNED("RET", "礼物已退回");

        private String mStatus;
        private String mStatusDesc;

        private GiftType(String status, String statusDesc) {
            mStatus = status;
            mStatusDesc = statusDesc;
        }

        public String getStatus() {
            return mStatus;
        }

        /**
         * Scans the constants in order and returns the text of the first one whose code equals
         * status. A null or unknown status matches nothing.
         */
        public static String getName(String status) {
            for (GiftType giftType : GiftType.values()) {
                if (giftType.mStatus.equals(status)) {
                    return giftType.mStatusDesc;
                }
            }
            // Returns an empty string rather than null, so callers can display the result
            // directly.
            return "";
        }
    }
}
