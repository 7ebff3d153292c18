/*
 * Wraps a list of chosen image strings; the constructor replaces the empty default with whatever
 * list the caller passed.
 */
package com.alvitra.patient.domain.event;

import java.util.ArrayList;
import java.util.List;

public class ServicePhoneAndVideoUploadPicEvent {
    private List<String> choiceImages = new ArrayList<String>();

    public ServicePhoneAndVideoUploadPicEvent(List<String> choiceImages) {
        this.choiceImages = choiceImages;
    }

    public List<String> getChoiceImages() {
        return choiceImages;
    }
}
