/*
 * Callback for a tap on an item, passing the item's view and its position.
 */
package com.alvitra.patient.view.marqueelayout;

import android.view.View;

/**
 * 监听某个item点击
 */
public interface OnItemClickListener {
	public void onClick(View v,int position);
}
