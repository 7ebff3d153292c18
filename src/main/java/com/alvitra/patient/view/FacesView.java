/*
 * Builds its content in code: a seven-column grid of the People emoji set above a right-aligned
 * delete button. Taps are not applied to any input here; they go out as events on the default
 * EventBus. A subscriber uses the static input and backspace helpers, which forward to
 * EmojiconsFragment, so with no subscriber registered a tap changes nothing.
 */
package com.alvitra.patient.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvitra.patient.domain.event.FaceViewEvent;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.rockerhieu.emojicon.emoji.People;

import de.greenrobot.event.EventBus;

/**
 * Emoji panel: tapping an emoji or the delete button posts a FaceViewEvent, which the chat screen
 * applies to its input with input and backspace.
 */
public class FacesView extends LinearLayout {

    public FacesView(Context context) {
        super(context);
        initView(context);
    }

    public FacesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        setOrientation(VERTICAL);
        GridView gridView = new GridView(context);
        gridView.setNumColumns(7);
        // The resource id 0 is never inflated, because getView builds its own TextView.
        gridView.setAdapter(new ArrayAdapter<Emojicon>(context, 0, People.DATA) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView = (TextView) convertView;
                // A recycled cell keeps its gravity and size, so only new cells are styled; the
                // text is set every time.
                if (textView == null) {
                    textView = new TextView(getContext());
                    textView.setGravity(Gravity.CENTER);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                }
                textView.setText(getItem(position).getEmoji());
                return textView;
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes People.DATA directly, which is the array the adapter shows.
                EventBus.getDefault().post(new FaceViewEvent(FaceViewEvent.FACE_TYPE, People.DATA[position]));
            }
        });
        // Height 0 with weight 1 lets the grid take the height left over after the button.
        addView(gridView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        Button deleteButton = new Button(context);
        deleteButton.setText("删除");
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new FaceViewEvent(FaceViewEvent.DELETE_TYPE));
            }
        });
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // In the vertical layout, RIGHT puts the button at the right edge.
        lp.gravity = Gravity.RIGHT;
        addView(deleteButton, lp);
    }

    public static void input(EditText editText, Emojicon emojicon) {
        EmojiconsFragment.input(editText, emojicon);
    }

    public static void backspace(EditText editText) {
        EmojiconsFragment.backspace(editText);
    }
}
