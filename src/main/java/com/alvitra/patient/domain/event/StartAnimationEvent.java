/*
 * Holds a screen position and an image id, all set once by the constructor and never changed.
 */
package com.alvitra.patient.domain.event;

/**
 * Asks the main screen to play the gift animation with the given image, from the screen position
 * where the gift was shown.
 */
public class StartAnimationEvent {

    private int x;
    private int y;
    private int image;

    public StartAnimationEvent(int x, int y, int image) {
        this.x = x;
        this.y = y;
        this.image = image;
    }

    /**
     * A drawable resource id.
     */
    public int getImage() {
        return image;
    }
}
