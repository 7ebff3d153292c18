/*
 * Maps a push type string to a new Push handler by comparing it with the names of the PushType
 * constants.
 */
package com.alvitra.patient.push;

public class PushFactory {

    public static enum PushType {
        m, dom, psa, dr, otc, vcn, vcr, rec, n, ask
    }

    /**
     * Returns a fresh handler on each call, matched case-sensitively by exact name: "dom" gives
     * PushDutyOfficeMessage, while "DOM" gives null. A null or unknown type also returns null,
     * because equals on a constant's name returns false, so callers must check the result.
     */
    public static Push getInstance(String type) {
        Push push = null;

        if (PushType.m.name().equals(type)) {
            push = new PushMessage();
        } else if (PushType.dom.name().equals(type)) {
            push = new PushDutyOfficeMessage();
        } else if (PushType.psa.name().equals(type)) {
            push = new PushPopularScienceArticle();
        } else if (PushType.dr.name().equals(type)) {
            push = new PushDoctorRate();
        } else if (PushType.otc.name().equals(type)) {
            push = new PushOrganizationTemplateComment();
        } else if (PushType.vcn.name().equals(type)) {
            push = new PushVideoCallNew();
        } else if (PushType.vcr.name().equals(type)) {
            push = new PushVideoCancelReject();
        }else if (PushType.rec.name().equals(type)) {
            push = new PushMessageRecommend();
        }else if (PushType.n.name().equals(type)) {
            push = new PushSystemNoticeMessage();
        }else if (PushType.ask.name().equals(type)) {
            push = new PushAskQuestion();
        }
        return push;
    }

}
