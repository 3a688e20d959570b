/*
 * Passes every constructor's arguments unchanged to the support-library checkbox preference and
 * changes only binding, where single-line mode is turned off on the bound row's title view.
 */
package com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A custom Preference class that extends CheckboxPreference class and lets the title
 * span several lines.
 */
public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs,
                                    int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs,
                                    int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        // The superclass binds first, so the title found next already holds its text; a layout
        // with no view under the platform title id leaves the title as bound, since the null check
        // skips it.
        super.onBindViewHolder(holder);

        TextView tv = (TextView) holder.findViewById(android.R.id.title);
        if (tv != null)
            tv.setSingleLine(false);
    }
}
