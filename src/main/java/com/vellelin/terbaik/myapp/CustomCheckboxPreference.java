/*
 * Checkbox preference whose title may wrap onto several lines. After the standard binding it turns
 * off single-line mode on the title view, when the bound layout has one.
 */
package com.vellelin.terbaik.myapp;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // The title is found by the platform title ID, so a custom layout must use
        // android.R.id.title for it to wrap.
        TextView title = (TextView) holder.findViewById(android.R.id.title);

        if (title != null) {

            title.setSingleLine(false);
        }
    }
}
