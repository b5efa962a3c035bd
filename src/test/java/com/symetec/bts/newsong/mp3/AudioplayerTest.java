/*
 * Robolectric tests that open the two Audioplayer activity classes on a track path and compare the
 * text snapshot from AppStart.screen with expected play-bar, info-field, dialog and toast lines.
 * Each test makes a.mp3 in a temporary folder, tags it with semicolon-separated key=value pairs
 * and passes its path to AppStart.open. The tests cover tagged, untagged, missing and unreadable
 * tracks, a launcher start with no track, and a playlist manager status stored as SAVING in shared
 * preferences.
 */
package com.symetec.bts.newsong.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * TemporaryFolder.newFile throws if a.mp3 already exists in this folder, so each test calls
     * this at most once.
     */
    private String track(final String tags) throws Exception {
        final String p = dir.newFile("a.mp3").getPath();
        AppStart.tag(p, tags);
        return p;
    }

    @Test
    public void taggedTrackFillsPlayBarAndShowsInfo() throws Exception {
        // The play bar shows the file name on top, the title in the middle, the album as
        // description and the artist at the bottom; dialog 2 lists the same values separated by
        // "|".
        assertEquals("play_bar_top: a.mp3\nplay_bar_middle: Song\nplay_bar_description: Disc\n"
                + "play_bar_bottom: Band\nplay_bar_bottom2: \nback: shown\nforward: shown\n"
                + "dialog 2: Track info | a.mp3|Song|Disc|Band|\ntoast: null",
                AppStart.screen(AppStart.open(Audioplayer_1605928964_387cdd944e.class,
                        track("title=Song;artist=Band;album=Disc"))));
    }

    @Test
    public void taggedTrackFillsInfoFields() throws Exception {
        final String p = track("title=Song;artist=Band;album=Disc");
        // The info activity puts the artist before the album, unlike the play-bar dialog, and ends
        // with the full path as the location.
        assertEquals("info_track_title: a.mp3\ninfo_title: Song\ninfo_subtitle: Band\n"
                + "info_description: Disc\ninfo_note: \ninfo_location: " + p + "\nback: shown\nforward: shown\n"
                + "dialog 2: Track info | a.mp3|Song|Band|Disc||" + p + "\ntoast: null",
                AppStart.screen(AppStart.open(Audioplayer_1605928964_55748ab391.class, p)));
    }

    @Test
    public void untaggedTrackShowsTitleOnly() throws Exception {
        final String p = track("");
        final Audioplayer_1605928964_387cdd944e a = (Audioplayer_1605928964_387cdd944e)
                AppStart.open(Audioplayer_1605928964_387cdd944e.class, p);
        // With no tags every tag line is empty and back and forward are hidden, while the file
        // name still fills the top line.
        assertEquals("play_bar_top: a.mp3\nplay_bar_middle: \nplay_bar_description: \nplay_bar_bottom: \n"
                + "play_bar_bottom2: \nback: hidden\nforward: hidden\ndialog 2: Track info | a.mp3||||\ntoast: null",
                AppStart.screen(a));
        assertFalse(a.isChapterTrack);
        assertEquals("info_track_title: a.mp3\ninfo_title: \ninfo_subtitle: \ninfo_description: \ninfo_note: \n"
                + "info_location: " + p + "\nback: hidden\nforward: hidden\n"
                + "dialog 2: Track info | a.mp3|||||" + p + "\ntoast: null",
                AppStart.screen(AppStart.open(Audioplayer_1605928964_55748ab391.class, p)));
    }

    @Test
    public void busyPlaylistManagerKeepsWaitDialog() throws Exception {
        // The preferences file is named after the activity class plus ".PlaylistManager"; a stored
        // SAVING status should leave the activity on the loading dialog 3.
        RuntimeEnvironment.getApplication().getSharedPreferences(
                "com.symetec.bts.newsong.mp3.Audioplayer_1605928964_387cdd944e.PlaylistManager",
                Context.MODE_PRIVATE).edit().putString("STATUS", "SAVING").commit();
        assertTrue(AppStart.screen(AppStart.open(Audioplayer_1605928964_387cdd944e.class, track("title=Song")))
                .contains("\ndialog 3:  | Loading track info…"));
    }

    @Test
    public void launcherOpensWithEmptyPlayBar() {
        // A MAIN/LAUNCHER start carries no track, so the snapshot has no dialog line and the toast
        // is null.
        assertEquals("play_bar_top: \nplay_bar_middle: \nplay_bar_description: \nplay_bar_bottom: \n"
                + "play_bar_bottom2: \nback: hidden\nforward: hidden\ntoast: null",
                AppStart.screen(Robolectric.buildActivity(Audioplayer_1605928964_387cdd944e.class,
                        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()));
    }

    @Test
    public void unreadableTrackToastsAndKeepsMessage() throws Exception {
        // This path is never created, while the bad one exists but the shadow retriever throws
        // IllegalArgumentException("bad") for it.
        final String missing = dir.getRoot() + "/none.mp3";
        final String bad = track("");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad), new IllegalArgumentException("bad"));
        // Both classes are tried with both paths, which gives the four toasts counted below.
        for (Class<? extends Activity> c : new Class[] {Audioplayer_1605928964_387cdd944e.class,
                Audioplayer_1605928964_55748ab391.class}) {
            fails(c, missing, "Cannot read " + missing);
            fails(c, bad, "Not audio: " + bad + " (bad)");
        }
        assertEquals(4, ShadowToast.shownToastCount());
    }

    /**
     * The snapshot only shows the generic toast; the detailed message lives in a field whose name
     * differs by class, lastToast or lastErrorMessage.
     */
    private static void fails(final Class<? extends Activity> c, final String p, final String message) throws Exception {
        final Activity a = AppStart.open(c, p);
        assertTrue(AppStart.screen(a).endsWith("hidden\ntoast: Unable to get track info"));
        assertEquals(message, a instanceof Audioplayer_1605928964_387cdd944e
                ? ((Audioplayer_1605928964_387cdd944e) a).lastToast
                : ((Audioplayer_1605928964_55748ab391) a).lastErrorMessage);
    }
}
