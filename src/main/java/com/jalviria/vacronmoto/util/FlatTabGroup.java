package com.jalviria.vacronmoto.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;

/**
 * A segmented row of tabs: the RadioButtons it holds in its layout.
 */
public class FlatTabGroup extends RadioGroup {

    public FlatTabGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Its RadioButtons, in order. */
    public ArrayList<RadioButton> getRadioButtons() {
        ArrayList<RadioButton> buttons = new ArrayList<RadioButton>();
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof RadioButton) {
                buttons.add((RadioButton) getChildAt(i));
            }
        }
        return buttons;
    }
}
