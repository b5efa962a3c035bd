package com.symetec.bts.newsong.mp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Example of ColumnGridLayoutManager on a RecyclerView that fills a screen, run under Robolectric:
 * mvn -q test -Dtest=GridExample
 */
@RunWith(RobolectricTestRunner.class)
public class GridExample {

    // Returns the span count the manager picks once the RecyclerView has been laid out.
    static int spanCountOnScreen(final int defaultSpanCount) {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final RecyclerView recyclerView = new RecyclerView(activity);
        final ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, defaultSpanCount);
        recyclerView.setLayoutManager(manager);
        activity.setContentView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w2000dp-h1200dp-land-mdpi")
    public void landscape() {
        System.out.println("landscape 2000x1200 px, default 3 columns: span count "
                + spanCountOnScreen(3));
    }

    @Test
    @Config(qualifiers = "w1200dp-h2000dp-port-mdpi")
    public void portrait() {
        System.out.println("portrait 1200x2000 px, default 3 columns: span count "
                + spanCountOnScreen(3));
    }
}
