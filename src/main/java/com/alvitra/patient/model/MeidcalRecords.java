/*
 * Groups a disease name, a date string and a list of picture strings; the list reference is stored
 * as passed, not copied.
 */
package com.alvitra.patient.model;

import java.util.List;

public class MeidcalRecords {
  public String mDiseaseName;
  public String mDiseaseDate;
  public List<String> mDiseasePics;
  
  public MeidcalRecords(String diseaseName, String diseaseDate, List<String> diseasePics){
    mDiseaseName = diseaseName;
    mDiseaseDate = diseaseDate;
    mDiseasePics = diseasePics;
  }
  
}
