/*
 * All the work happens in the constructor: it keeps the last segment of the given path as the file
 * name and loads the whole file into memory through read, so the body exists before any request is
 * built. name and mime are fixed defaults with no setters; only the file name can be changed
 * later.
 */
package com.alvitra.patient.model;

import com.alvitra.patient.utility.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;

/**
 * One file part of a multipart upload: form field "file", the file name, an image type and the
 * bytes read from the local path when it is built (a plain name is one of FileUtil's files, as
 * BitmapUtil.saveAndCompressFile names them). An unreadable path gives an empty body.
 */
public class UploadFile {

    private String name = "file";
    private String fileName;
    private String mime = "image/*";
    private byte[] value;

    public UploadFile(String path) {
        // Takes the name from the path as given, not from the resolved local path: for
        // "photos/a.jpg" the file name is "a.jpg".
        this.fileName = new File(path).getName();
        this.value = read(FileUtil.getLocalFilePath(path));
    }

    private static byte[] read(String path) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at the end of the file, which ends the loop.
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // in is still null when opening failed, so only an opened stream is closed.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return out.toByteArray();
    }

    public String getName() {
        return name;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getMime() {
        return mime;
    }

    public byte[] getValue() {
        return value;
    }
}
