/*
 * Checks how many columns ColumnGridLayoutManager settles on once its list has a width, on a
 * tablet and on a phone. Also checks that CustomCheckboxPreference lets its title run over several
 * lines once it is bound.
 */
package com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /** A list 1200 pixels wide, given two columns before it has been laid out. */
    private static ColumnGridLayoutManager twoColumnsOnAWideList() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView list = new RecyclerView(activity);
        // The list is 1200 by 600 pixels; on a tablet the column count is worked out from that
        // width.
        activity.setContentView(list, new ViewGroup.LayoutParams(1200, 600));
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(manager);
        // Before layout, the manager still has the two columns it was built with.
        assertEquals(2, manager.getSpanCount());
        // Running the main looper lets the pending layout happen, and that is when a tablet's
        // columns are worked out from the width.
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land-mdpi")
    public void onATabletTheColumnsAreWidenedOnceTheListHasAWidth() {
        // 600 preferred pixels over 2 columns: 300 each, which 4 columns of a 1200 pixel list are
        assertEquals(4, twoColumnsOnAWideList().getSpanCount());
    }

    @Test
    public void onAPhoneTheColumnsAreTheOnesGiven() {
        // Without the tablet qualifiers the smallest width stays under 600dp, so the two given
        // columns are kept on the same 1200 pixel list.
        assertEquals(2, twoColumnsOnAWideList().getSpanCount());
    }

    @Test
    public void theTitleOfACustomCheckboxPreferenceSpansLines() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("Download new songs only while connected to Wi-Fi");
        View view = LayoutInflater.from(activity).inflate(preference.getLayoutResource(), null);
        TextView title = view.findViewById(android.R.id.title);
        // The inflated layout limits the title to one line until the preference is bound.
        assertEquals(1, title.getMaxLines());
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        // Binding lifts the limit to Integer.MAX_VALUE lines, so a long title wraps instead of
        // being cut off, and the text itself is kept.
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
        assertEquals("Download new songs only while connected to Wi-Fi", title.getText().toString());
    }
}
