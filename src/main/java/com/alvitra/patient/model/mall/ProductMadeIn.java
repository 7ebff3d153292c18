/*
 * Mutable pair of strings filled by JSON parsing and nested in ProductDetailBean as madein; either
 * is null when its key is missing.
 */
package com.alvitra.patient.model.mall;

import java.io.Serializable;

/**
 * Where a product comes from: the place name and its flag icon URL. Field names are the JSON keys.
 */
public class ProductMadeIn implements Serializable{
	private String name;
	private String icon;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getIcon() {
		return icon;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
}
