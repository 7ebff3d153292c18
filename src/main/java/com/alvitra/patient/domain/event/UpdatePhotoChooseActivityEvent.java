/*
 * Carries a list of PhotoLocal items, a count and a preview-mode flag. The two-argument
 * constructor sets preview mode false, and the no-argument one leaves photos null and count zero.
 */
package com.alvitra.patient.domain.event;

import com.alvitra.patient.model.PhotoLocal;

import java.util.ArrayList;

public class UpdatePhotoChooseActivityEvent {
    ArrayList<PhotoLocal> photos;
    int count;
    boolean isPreviewMode;

    public UpdatePhotoChooseActivityEvent() {

    }

    /**
     * Takes a raw ArrayList, so its elements are not type-checked here; an element that is not a
     * PhotoLocal fails with ClassCastException only when it is read as one.
     */
    public UpdatePhotoChooseActivityEvent(ArrayList photos, int count) {
        this.photos = photos;
        this.count = count;
        isPreviewMode = false;
    }

    public UpdatePhotoChooseActivityEvent(ArrayList photos, int count, boolean isPreviewMode) {
        this.photos = photos;
        this.count = count;
        this.isPreviewMode = isPreviewMode;
    }

    public ArrayList<PhotoLocal> getPhotos() {
        return photos;
    }

    public void setPhotos(ArrayList<PhotoLocal> photos) {
        this.photos = photos;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isPreviewMode() {
        return isPreviewMode;
    }

    public void setPreviewMode(boolean previewMode) {
        isPreviewMode = previewMode;
    }
}
