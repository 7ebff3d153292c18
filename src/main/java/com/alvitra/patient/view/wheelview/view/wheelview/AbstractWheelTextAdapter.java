/*
 * Supplies wheel rows as centred single-line TextViews. getItem asks the subclass for the text of
 * an index, and getEmptyItem gives the blank rows that pad past either end of the list. The data
 * set observers are only stored and removed here.
 */
package com.alvitra.patient.view.wheelview.view.wheelview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Wheel adapter whose items are centred lines of text; subclasses give the text of each index.
 */
public abstract class AbstractWheelTextAdapter implements MyWheelViewAdapter {

    protected Context context;
    private List<DataSetObserver> datasetObservers = new ArrayList<DataSetObserver>();

    protected AbstractWheelTextAdapter(Context context) {
        this.context = context;
    }

    protected abstract CharSequence getItemText(int index);

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        TextView textView = getTextView(convertView);
        CharSequence text = getItemText(index);
        // A null text shows as an empty row.
        textView.setText(text == null ? "" : text);
        return textView;
    }

    @Override
    public View getEmptyItem(View convertView, ViewGroup parent) {
        TextView textView = getTextView(convertView);
        textView.setText("");
        return textView;
    }

    private TextView getTextView(View convertView) {
        // A convertView is reused only if it is a TextView; MyWheelView always passes null, so
        // each row is new.
        if (convertView instanceof TextView) {
            return (TextView) convertView;
        }
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        // Given in sp, so the text follows the user's font size setting.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // One line keeps a long name from growing past the wheel's fixed row height.
        textView.setSingleLine();
        return textView;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        datasetObservers.add(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        datasetObservers.remove(observer);
    }
}
