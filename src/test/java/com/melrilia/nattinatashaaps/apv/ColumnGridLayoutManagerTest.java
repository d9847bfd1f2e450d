/*
 * Checks that ColumnGridLayoutManager keeps its base span count until the RecyclerView has been
 * laid out with a real width, then fits the count to that width and keeps it across a detach and
 * reattach.
 */
package com.melrilia.nattinatashaaps.apv;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * Attached before it has a width, the manager waits for the first layout; then a 1000 px wide
     * list with the 600 px preferred grid width over 2 base columns gets 3 columns, and keeps them
     * when it is attached again.
     */
    @Test
    public void fitsColumnCountToWidthAfterFirstLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        float density = activity.getResources().getDisplayMetrics().density;
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(layoutManager);
        // The width is 1000 times the display density in pixels, i.e. 1000 dp, so the expected
        // count does not depend on the test device's density.
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(
                Math.round(1000 * density), ViewGroup.LayoutParams.MATCH_PARENT));
        // No layout pass has run yet, so the count is still the base of 2.
        assertEquals(2, layoutManager.getSpanCount());

        // Runs the pending layout, which gives the list its width.
        ShadowLooper.idleMainLooper();

        assertEquals(3, layoutManager.getSpanCount());

        ViewGroup parent = (ViewGroup) recyclerView.getParent();
        // Removing and adding the view detaches and reattaches it; the count must not drop back to
        // the base.
        parent.removeView(recyclerView);
        parent.addView(recyclerView);
        ShadowLooper.idleMainLooper();
        assertEquals(3, layoutManager.getSpanCount());
    }
}
