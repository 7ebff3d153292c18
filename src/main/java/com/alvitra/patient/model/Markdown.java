/*
 * Models a topic body as a sequence of typed pieces. The two constructors tell ready text or URL
 * pieces apart from local pictures still waiting for their upload, and setContent and setType
 * update a piece as uploads answer and pictures are placed.
 */
package com.alvitra.patient.model;

/**
 * One piece of a topic body: a text or a picture. A picture added from the phone keeps its local
 * file path and gets its uploaded URL as content; a picture read from a posted topic has only the
 * URL. The INSERT_* types mark, while pictures are being chosen, where they go.
 */
public class Markdown {

    public static enum MarkdownType {
        TEXT, PICTURE, EDIT, LAST_EDIT, INSERT_AFTER, INSERT_BEFORE_EDIT, INSERT_BEFORE_LAST_EDIT,
        INSERT_AFTER_EDIT, INSERT_AFTER_LAST_EDIT
    }

    private String content;

    private MarkdownType type;

    /**
     * Null for pieces from the two-argument constructor, which is how a picture from a posted
     * topic differs from one picked on the phone.
     */
    private String filePath;

    /**
     * Place of the picture among those chosen together.
     */
    private int index;

    public Markdown(String content, MarkdownType type) {
        this.content = content;
        this.type = type;
    }

    /**
     * A picture from the phone: content stays empty until its upload answers with the URL.
     */
    public Markdown(String filePath, MarkdownType type, int index) {
        this.content = "";
        this.filePath = filePath;
        this.type = type;
        this.index = index;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public MarkdownType getType() {
        return type;
    }

    public void setType(MarkdownType type) {
        this.type = type;
    }

    public String getFilePath() {
        return filePath;
    }
}
