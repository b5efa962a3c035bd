/*
 * Robolectric tests of the span count ColumnGridLayoutManager picks under fixed screen qualifiers,
 * asked through GridExample.spanCountOnScreen or on a RecyclerView built here. On a 2000x1200
 * landscape mdpi screen a default of 3 is expected to become 5, and in portrait it stays 3.
 */
package com.symetec.bts.newsong.mp3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    @Test
    @Config(qualifiers = "w2000dp-h1200dp-land-mdpi")
    public void landscapeWidensSpanCountToKeepPortraitColumnWidth() {
        // Portrait width 1200 over 3 columns gives 400; across 2000, 5 columns come closest.
        assertEquals(5, GridExample.spanCountOnScreen(3));
    }

    @Test
    @Config(qualifiers = "w2000dp-h1200dp-land-mdpi")
    public void reattachingKeepsTheSameSpanCount() {
        // Attaches and detaches the same manager twice; the second pass checks that laying out
        // again does not change the count already chosen.
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final RecyclerView recyclerView = new RecyclerView(activity);
        final ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(manager);
        for (int i = 0; i < 2; i++) {
            activity.setContentView(recyclerView);
            // Idling the main looper runs the pending layout, which is when the manager sets its
            // span count.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(5, manager.getSpanCount());
            // Replacing the content view detaches the RecyclerView before the next pass.
            activity.setContentView(new View(activity));
        }
    }

    @Test
    @Config(qualifiers = "w1200dp-h2000dp-port-mdpi")
    public void portraitKeepsDefaultSpanCount() {
        assertEquals(3, GridExample.spanCountOnScreen(3));
    }
}
