/*
 * A checkbox preference whose constructors only pass their arguments to the base class; its one
 * change is that binding turns off single-line mode on the title view, so long titles wrap instead
 * of being cut to one line.
 */
package com.melrilia.nattinatashaaps.apv;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A Checkbox preference whose title may span multiple lines.
 */
public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context, AttributeSet attrs,
                                    int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        // The base binding runs first, and the title change is made afterwards on the views it has
        // set up.
        super.onBindViewHolder(holder);
        TextView textView = (TextView) holder.findViewById(android.R.id.title);
        // A layout with no view under android.R.id.title gives null here, and the title is then
        // left unchanged.
        if (textView != null) {
            textView.setSingleLine(false);
        }
    }
}
