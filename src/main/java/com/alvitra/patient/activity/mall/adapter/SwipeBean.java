/*
 * Holds a single public name string set through the constructor.
 */
package com.alvitra.patient.activity.mall.adapter;

public class SwipeBean {
    public String name;

    public SwipeBean(String name) {
        this.name = name;
    }
}
