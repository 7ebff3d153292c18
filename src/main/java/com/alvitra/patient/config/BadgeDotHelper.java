/*
 * Badge dots live only in Preference. Every write stores a whole dot, and every read rebuilds it
 * by parsing that string, so parents and children come back as dots holding only a key.
 * clearBadgeDots builds the stored form from RELATIONSHIP and getBadgeDot reads it back.
 * updateBadgeDot writes one dot and then walks up through its parents, recomputing each from the
 * stored state of its children.
 */
package com.alvitra.patient.config;

import com.alvitra.patient.model.BadgeDot;
import com.alvitra.patient.utility.StringUtil;

/**
 * Keeps each badge dot in Preference under its key, in BadgeDot.toString() form. A dot is shown on
 * a parent while any of its children shows one: message button, then the action bar of the mutual
 * help screen, then its tab.
 */
public class BadgeDotHelper {

    /**
     * Pairs of child key and parent key.
     */
    private static final String[][] RELATIONSHIP = {
            {Constant.BADGE_DOT_4_MUTUAL_HELP_MESSAGE_BTN, Constant.BADGE_DOT_4_MUTUAL_HELP_ACTIONBAR_RIGHT},
            {Constant.BADGE_DOT_4_MUTUAL_HELP_ACTIONBAR_RIGHT, Constant.BADGE_DOT_4_MUTUAL_HELP_TAB}};

    /**
     * Only these keys are written by clearBadgeDots; a key used in RELATIONSHIP must also be
     * listed here to be stored.
     */
    private static final String[] KEYS = {Constant.BADGE_DOT_4_MUTUAL_HELP_MESSAGE_BTN,
            Constant.BADGE_DOT_4_MUTUAL_HELP_ACTIONBAR_RIGHT, Constant.BADGE_DOT_4_MUTUAL_HELP_TAB,
            Constant.BADGE_DOT_4_SHOPPING_TAB};

    /**
     * Stores the dots once; later starts keep the stored state.
     */
    public static void initBadgeDotRelationship() {
        // The flag is set after clearing, so a start that stops between the two steps clears again
        // next time.
        if (!Preference.isFlag(Constant.TAG_4_INIT_BADGE_DOT_ONLY_ONCE)) {
            clearBadgeDots();
            Preference.setFlag(Constant.TAG_4_INIT_BADGE_DOT_ONLY_ONCE);
        }
    }

    /**
     * Stores every dot hidden with no number, keeping the relationship.
     */
    public static void clearBadgeDots() {
        for (String key : KEYS) {
            BadgeDot badgeDot = new BadgeDot(key, false);
            // The message button gets parent ACTIONBAR_RIGHT, ACTIONBAR_RIGHT gets child message
            // button and parent TAB, TAB gets child ACTIONBAR_RIGHT, and the shopping tab gets
            // neither.
            for (String[] pair : RELATIONSHIP) {
                if (pair[0].equals(key)) {
                    badgeDot.addParent(new BadgeDot(pair[1], false));
                } else if (pair[1].equals(key)) {
                    badgeDot.addChild(new BadgeDot(pair[0], false));
                }
            }
            Preference.putString(key, badgeDot.toString());
        }
    }

    /**
     * Never null: an unknown key gives a hidden dot with that key.
     */
    public static BadgeDot getBadgeDot(String key) {
        BadgeDot badgeDot = new BadgeDot(key, false);
        String stored = Preference.getString(key, "");
        if (StringUtil.isBlank(stored)) {
            return badgeDot;
        }
        // Expects key#show#number followed by parent&key or child&key parts; fewer than three
        // parts, or a non-number in the third, throws.
        String[] parts = stored.split("#");
        badgeDot.setShowDot("1".equals(parts[1]));
        badgeDot.setBadgeNum(Integer.parseInt(parts[2]));
        for (int i = 3; i < parts.length; i++) {
            if (parts[i].startsWith("parent&")) {
                badgeDot.addParent(new BadgeDot(parts[i].substring("parent&".length()), false));
            } else if (parts[i].startsWith("child&")) {
                badgeDot.addChild(new BadgeDot(parts[i].substring("child&".length()), false));
            }
        }
        return badgeDot;
    }

    /**
     * Stores the dot, then shows each parent's dot while any of that parent's children shows one.
     */
    public static void updateBadgeDot(BadgeDot badgeDot) {
        Preference.putString(badgeDot.getKey(), badgeDot.toString());
        for (BadgeDot parentKey : badgeDot.getParents()) {
            // The parent is read again from storage so its own parents and children are present,
            // and the child just stored counts in the OR.
            BadgeDot parent = getBadgeDot(parentKey.getKey());
            boolean showDot = false;
            for (BadgeDot child : parent.getChildren()) {
                showDot |= getBadgeDot(child.getKey()).isShowDot();
            }
            parent.setShowDot(showDot);
            // Recurses upward, so RELATIONSHIP must have no cycles or this never ends. Only a dot
            // passed in with its parents set spreads its state, so start from getBadgeDot.
            updateBadgeDot(parent);
        }
    }
}
