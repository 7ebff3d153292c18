/*
 * Holds three separate lists of ProductAttribute, a, b and c, each null until set; every getter
 * returns the stored list itself, so one list can be shared by reference.
 */
package com.alvitra.patient.model.mall;

import java.io.Serializable;
import java.util.List;

public class ProductAttributeModel implements Serializable{
	private List<ProductAttribute> a;
	private List<ProductAttribute> b;
	private List<ProductAttribute> c;
	
	public List<ProductAttribute> getA() {
		return a;
	}
	public void setA(List<ProductAttribute> a) {
		this.a = a;
	}
	public List<ProductAttribute> getB() {
		return b;
	}
	public void setB(List<ProductAttribute> b) {
		this.b = b;
	}
	public List<ProductAttribute> getC() {
		return c;
	}
	public void setC(List<ProductAttribute> c) {
		this.c = c;
	}
}
