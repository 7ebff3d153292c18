/*
 * Holds one image entry: ids, an int detail flag, the String id_product_kkh_url and int width and
 * height, all passed through unchanged.
 */
package com.alvitra.patient.model.mall;

import java.io.Serializable;

public class ProductImageInfo implements Serializable{
	private int id_image;
	private int is_detail_pic;
	private int id_diploma;
	private String id_product_kkh_url;
	/**
	 * Width and height are ints, so a ratio needs a float cast: 600 / 800 gives 0, while 600f /
	 * 800 gives 0.75; an unset width reads 0, which makes int division throw ArithmeticException
	 * and float division give Infinity or NaN.
	 */
	private int width;
	private int height;
	
	public int getId_image() {
		return id_image;
	}
	public void setId_image(int id_image) {
		this.id_image = id_image;
	}
	public int getIs_detail_pic() {
		return is_detail_pic;
	}
	public void setIs_detail_pic(int is_detail_pic) {
		this.is_detail_pic = is_detail_pic;
	}
	public int getId_diploma() {
		return id_diploma;
	}
	public void setId_diploma(int id_diploma) {
		this.id_diploma = id_diploma;
	}
	public String getId_product_kkh_url() {
		return id_product_kkh_url;
	}
	public void setId_product_kkh_url(String id_product_kkh_url) {
		this.id_product_kkh_url = id_product_kkh_url;
	}
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
}
