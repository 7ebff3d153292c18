/*
 * Carries a disease id, name and picture list, filled only through setters after default
 * construction, so unset values read as zero or null.
 */
package com.alvitra.patient.domain.event;

import java.util.ArrayList;

/**
 * 更新ps和picture,发送疾病或者离开疾病时需要更新
 */
public class UpdateMedicalEvent {
    private int diseaseId;
    private String diseaseName;
    private ArrayList<String> diseasePics;

    public void setDiseaseId(int diseaseId) {
        this.diseaseId = diseaseId;
    }

    public void setDiseaseName(String diseaseName) {
        this.diseaseName = diseaseName;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show through getDiseasePics.
     */
    public void setDiseasePics(ArrayList<String> diseasePics) {
        this.diseasePics = diseasePics;
    }

    public ArrayList<String> getDiseasePics() {
        return diseasePics;
    }

    public int getDiseaseId() {
        return diseaseId;
    }

    public String getDiseaseName() {
        return diseaseName;
    }
}
