/*
 * Groups the photos of one device folder for the chooser. Its name, cover path and count are fixed
 * at construction, and its photo list can be filled or replaced.
 */
package com.alvitra.patient.model;

import java.util.ArrayList;

/**
 * A folder of local photos in the chooser: its name, cover image path, photo count and photos.
 */
public class PhotoAlbum {

    private String name;
    private String imagePath;
    /**
     * Given by the caller and not updated when the photos change, so it can differ from
     * photos.size().
     */
    private int size;
    private ArrayList<PhotoLocal> photos = new ArrayList<PhotoLocal>();

    public PhotoAlbum(String name, String imagePath, int size) {
        this.name = name;
        this.imagePath = imagePath;
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public String getImagePath() {
        return imagePath;
    }

    public int getSize() {
        return size;
    }

    public ArrayList<PhotoLocal> getPhotos() {
        return photos;
    }

    public void setPhotos(ArrayList<PhotoLocal> photos) {
        this.photos = photos;
    }
}
