/*
 * Holds one text field filled by JSON parsing; the description keeps its HTML markup as sent, so
 * showing its line breaks needs HTML rendering.
 */
package com.alvitra.patient.model.mall;

import java.io.Serializable;

/**
 * The category a coupon belongs to (category_data); its description is HTML with "<br />" line
 * breaks. Field names are the JSON keys.
 */
public class CouponCategoryBean implements Serializable{
	private String description;

	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
}
