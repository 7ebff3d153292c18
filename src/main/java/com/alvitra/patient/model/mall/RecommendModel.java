/*
 * Serializable holder for three recommendation sections: choiceness, public_praise and
 * new_recommend. Each section pairs an image string with a list of RecommendBean entries. It has
 * no logic: each getter returns the stored reference and each setter replaces it, so a list is
 * shared with whoever set it, and any field never set reads as null.
 */
package com.alvitra.patient.model.mall;

import java.io.Serializable;
import java.util.List;

public class RecommendModel implements Serializable{
    /**
     * Each image field pairs with the list of the same section name below. Only the names link
     * them; no code checks that both are set.
     */
    private String qpg_new_recommend_img;
    private String qpg_public_praise_img;
    private String qpg_choiceness_img;
    /**
     * Java serialization of this object succeeds only if the list implementation and every
     * RecommendBean in it are serializable.
     */
    private List<RecommendBean> choiceness;
    private List<RecommendBean> public_praise;
    private List<RecommendBean> new_recommend;

    public String getQpg_new_recommend_img() {
        return qpg_new_recommend_img;
    }

    public void setQpg_new_recommend_img(String qpg_new_recommend_img) {
        this.qpg_new_recommend_img = qpg_new_recommend_img;
    }

    public String getQpg_public_praise_img() {
        return qpg_public_praise_img;
    }

    public void setQpg_public_praise_img(String qpg_public_praise_img) {
        this.qpg_public_praise_img = qpg_public_praise_img;
    }

    public String getQpg_choiceness_img() {
        return qpg_choiceness_img;
    }

    public void setQpg_choiceness_img(String qpg_choiceness_img) {
        this.qpg_choiceness_img = qpg_choiceness_img;
    }

    public List<RecommendBean> getChoiceness() {
        return choiceness;
    }

    public void setChoiceness(List<RecommendBean> choiceness) {
        this.choiceness = choiceness;
    }

    public List<RecommendBean> getPublic_praise() {
        return public_praise;
    }

    public void setPublic_praise(List<RecommendBean> public_praise) {
        this.public_praise = public_praise;
    }

    public List<RecommendBean> getNew_recommend() {
        return new_recommend;
    }

    public void setNew_recommend(List<RecommendBean> new_recommend) {
        this.new_recommend = new_recommend;
    }
}
