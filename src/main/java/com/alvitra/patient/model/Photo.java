/*
 * Models the tiles of a photo grid with a type string fixed at construction, a local file path,
 * and the server pk set once the upload answers.
 */
package com.alvitra.patient.model;

/**
 * One tile of a photo grid that uploads as it goes. The empty form is the "ADD" tile that opens
 * the chooser; a photo built from a local path is a "PHOTO" tile whose pk stays 0 until its upload
 * returns one.
 */
public class Photo {

    private String type;
    private String localPath;
    private long pk;

    /**
     * The ADD tile keeps a null path and pk 0, and no setter changes its type.
     */
    public Photo() {
        this.type = "ADD";
    }

    public Photo(String localPath) {
        this.type = "PHOTO";
        this.localPath = localPath;
    }

    public String getType() {
        return type;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public long getPk() {
        return pk;
    }

    public void setPk(long pk) {
        this.pk = pk;
    }
}
