/*
 * Holds a folder name and a mutable list of image paths, and writes both to a Parcel and reads
 * them back in the same order.
 */
package com.alvitra.patient.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * One local image folder: its name and the paths of the images in it. Parcelable so the folder
 * list can travel in a Bundle.
 */
public class FileTraversal implements Parcelable {

    private String filename;
    /**
     * Starts empty so a fresh folder can collect paths at once; the Parcel constructor replaces it
     * with a newly created list.
     */
    private List<String> fileContent = new ArrayList<String>();

    public FileTraversal() {
    }

    /**
     * Reads in the order writeToParcel writes, name first and then paths; changing one order
     * without the other misreads the data.
     */
    protected FileTraversal(Parcel in) {
        filename = in.readString();
        fileContent = in.createStringArrayList();
    }

    /**
     * The platform looks up this public static field named CREATOR to rebuild folders from a
     * Parcel.
     */
    public static final Creator<FileTraversal> CREATOR = new Creator<FileTraversal>() {
        @Override
        public FileTraversal createFromParcel(Parcel in) {
            return new FileTraversal(in);
        }

        @Override
        public FileTraversal[] newArray(int size) {
            return new FileTraversal[size];
        }
    };

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    /**
     * The list itself, so paths added to it belong to this folder.
     */
    public List<String> getFileContent() {
        return fileContent;
    }

    public void setFileContent(List<String> fileContent) {
        this.fileContent = fileContent;
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(filename);
        dest.writeStringList(fileContent);
    }
}
