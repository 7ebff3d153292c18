/*
 * Inflates frag_only_text, keeps its only_text view in textView for subclasses and applies the app
 * theme to the whole tree before returning it.
 */
package com.alvitra.patient.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.utility.ThemeUtil;

/**
 * A page of scrolling text; subclasses put their text into textView.
 */
public class OnlyTextBaseFragment extends BaseFragment {

    protected TextView textView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_only_text, null);
        // textView is null until this runs, so subclasses can fill it only from onCreateView
        // onward.
        textView = (TextView) view.findViewById(R.id.only_text);
        ThemeUtil.applyTheme(view);
        return view;
    }
}
