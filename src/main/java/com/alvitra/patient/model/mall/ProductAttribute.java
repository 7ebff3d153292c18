/*
 * Describes one attribute entry with mutable fields and pass-through getters and setters: its
 * group ids and name, the attribute's id, name and color text, and the product attribute id it
 * belongs to.
 */
package com.alvitra.patient.model.mall;

import java.io.Serializable;

public class ProductAttribute implements Serializable{
	private int id_attribute_group;
	/**
	 * is_color_group is an int rather than a boolean, so callers decide which values count as set;
	 * when it is never set it reads 0.
	 */
	private int is_color_group;
	private String group_name;
	private int id_attribute;
	private String attribute_name;
	/**
	 * attribute_color is plain text stored as given, with no format check.
	 */
	private String attribute_color;
	private int id_product_attribute;
	/**
	 * group_type is a String kept apart from is_color_group; changing one does not update the
	 * other.
	 */
	private String group_type;
	
	public int getId_attribute_group() {
		return id_attribute_group;
	}
	public void setId_attribute_group(int id_attribute_group) {
		this.id_attribute_group = id_attribute_group;
	}
	public int getIs_color_group() {
		return is_color_group;
	}
	public void setIs_color_group(int is_color_group) {
		this.is_color_group = is_color_group;
	}
	public String getGroup_name() {
		return group_name;
	}
	public void setGroup_name(String group_name) {
		this.group_name = group_name;
	}
	public int getId_attribute() {
		return id_attribute;
	}
	public void setId_attribute(int id_attribute) {
		this.id_attribute = id_attribute;
	}
	public String getAttribute_name() {
		return attribute_name;
	}
	public void setAttribute_name(String attribute_name) {
		this.attribute_name = attribute_name;
	}
	public String getAttribute_color() {
		return attribute_color;
	}
	public void setAttribute_color(String attribute_color) {
		this.attribute_color = attribute_color;
	}
	public int getId_product_attribute() {
		return id_product_attribute;
	}
	public void setId_product_attribute(int id_product_attribute) {
		this.id_product_attribute = id_product_attribute;
	}
	public String getGroup_type() {
		return group_type;
	}
	public void setGroup_type(String group_type) {
		this.group_type = group_type;
	}
}
