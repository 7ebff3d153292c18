/*
 * Adds no behaviour: both constructors pass straight to XListViewFooter2, and
 * PullToRefreshListView drives it through the show, hide, setState and bottom margin calls it
 * inherits.
 */
package com.alvitra.patient.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The footer of a PullToRefreshListView: XListViewFooter2 with its default layout.
 */
public class XListViewFooter extends XListViewFooter2 {

	public XListViewFooter(Context context) {
		super(context);
	}

	public XListViewFooter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
