/*
 * Carries either a disease record (name, date, pictures) or a list of chosen images. isDisease
 * tells which: it is true for the no-argument and disease constructors and false for the
 * image-list one.
 */
package com.alvitra.patient.domain.event;

import java.util.ArrayList;
import java.util.List;

public class SendMessagesEvent {

    /**
     * Starts empty, but the disease constructor replaces it with the caller's list, which may be
     * null.
     */
    private ArrayList<String> diseasePics = new ArrayList<String>();

    private String diseaseName;
    private String diseaseDate;

    private List<String> choiceImages = new ArrayList<String>();// 选择的图片

    private boolean isDisease;

    public SendMessagesEvent() {
        isDisease = true;
    }

    public SendMessagesEvent(String diseaseName, String diseaseDate, ArrayList<String> diseasePics) {
        this.diseaseName = diseaseName;
        this.diseaseDate = diseaseDate;
        this.diseasePics = diseasePics;
        isDisease = true;
    }

    public SendMessagesEvent(List<String> choiceImages) {
        this.choiceImages = choiceImages;
    }

    public String getDiseaseName() {
        return diseaseName;
    }

    public String getDiseaseDate() {
        return diseaseDate;
    }

    public ArrayList<String> getDiseasePics() {
        return diseasePics;
    }

    public boolean isDisease() {
        return isDisease;
    }

    /**
     * Returns the stored list itself, so callers share it with the sender.
     */
    public List<String> getChoiceImages() {
        return choiceImages;
    }
}
