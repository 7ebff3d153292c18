/*
 * Carries one flag, set by the constructor, that tells the topic list whether to refresh fully.
 */
package com.alvitra.patient.domain.event;

/**
 * Reloads the topic list; needRefresh also drops the stored update timestamp.
 */
public class UpdateMutualHelpFragmentEvent {

    private boolean needRefresh;

    public UpdateMutualHelpFragmentEvent(boolean needRefresh) {
        this.needRefresh = needRefresh;
    }

    public boolean isNeedRefresh() {
        return needRefresh;
    }
}
