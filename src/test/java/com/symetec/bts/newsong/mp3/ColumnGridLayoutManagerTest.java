package com.symetec.bts.newsong.mp3;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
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
    @Config(qualifiers = "w1200dp-h2000dp-port-mdpi")
    public void portraitKeepsDefaultSpanCount() {
        assertEquals(3, GridExample.spanCountOnScreen(3));
    }
}
