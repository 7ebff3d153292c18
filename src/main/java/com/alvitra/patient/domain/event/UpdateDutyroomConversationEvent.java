/*
 * Carries a conversation key and, from the five-argument constructor, a doctor's key, name,
 * picture and specialty.
 */
package com.alvitra.patient.domain.event;

public class UpdateDutyroomConversationEvent {

    private long conversationPk;
    private long doctorPk;
    private String doctorName;
    private String doctorHeaderPic;
    private String specialty;

    /**
     * Leaves the doctor fields at their defaults: zero for doctorPk and null for the three
     * strings.
     */
    public UpdateDutyroomConversationEvent(long conversationPk) {
        this.conversationPk = conversationPk;
    }

    public UpdateDutyroomConversationEvent(long conversationPk, long doctorPk, String doctorName,
            String doctorHeaderPic, String specialty) {
        this.conversationPk = conversationPk;
        this.doctorPk = doctorPk;
        this.doctorName = doctorName;
        this.doctorHeaderPic = doctorHeaderPic;
        this.specialty = specialty;
    }

    public long getConversationPk() {
        return conversationPk;
    }

    /**
     * The conversation key is the only value with a setter, so it alone can change after
     * construction.
     */
    public void setConversationPk(long conversationPk) {
        this.conversationPk = conversationPk;
    }
}
