/*
 * Checks that binding a CustomCheckboxPreference lifts the one-line limit that its inflated layout
 * puts on the title.
 */
package com.melrilia.nattinatashaaps.apv;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    /** The preference layout's single-line title may wrap once the row is bound. */
    @Test
    public void bindLetsTitleWrap() {
        Context context = RuntimeEnvironment.getApplication();
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A long title");
        View row = LayoutInflater.from(context).inflate(preference.getLayoutResource(), null);
        TextView title = (TextView) row.findViewById(android.R.id.title);
        // The layout as inflated caps the title at one line.
        assertEquals(1, title.getMaxLines());

        // createInstanceForTests wraps the bare row, so onBindViewHolder finds the title by
        // android.R.id.title as it would in a real list.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));

        assertEquals("A long title", title.getText().toString());
        // Integer.MAX_VALUE means the title may now take as many lines as it needs.
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }
}
