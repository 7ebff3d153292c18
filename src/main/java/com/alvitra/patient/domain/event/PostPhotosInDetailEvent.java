package com.alvitra.patient.domain.event;

/**
 * Posted when Send is pressed in the photo detail screen; the chooser then sends the chosen
 * photos.
 */
public class PostPhotosInDetailEvent {
}
