/*
 * Tests the three PlaylistManager service classes by calling their onHandleIntent directly and
 * turning the local broadcasts they send into a string of "action:STATUS:PLAYLIST_ID " entries.
 * Before each test a receiver and a preferences listener are registered per class, so every status
 * write is also traced with the loading, saving and expanding flags read back at that moment. Each
 * class holds its current playlist statically through setCurrentPlaylist and getCurrentPlaylist,
 * and AudioService.getPlaylist is checked to be that same object. The tests cover a save and load
 * round trip, expanding from array resources, load errors, the age limit, missing input and
 * cancelling.
 */
package com.symetec.bts.newsong.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The three managers differ only in names, so helpers reach their statics by reflection. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys use this one fixed prefix for all three classes, unlike action names, which use
     * each class's own prefix.
     */
    private static final String X = "com.symetec.bts.newsong.mp3.PlaylistManager.extra.";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;
    private static final List<Class<? extends Service>> ALL = Arrays.asList(
            Audioplayer_1605928963_c8952ea824_PlaylistManager.class,
            Audioplayer_1605928964_387cdd944e_PlaylistManager.class,
            Audioplayer_1605928964_55748ab391_PlaylistManager.class);
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by every registered receiver and cleared by run, so it holds only the broadcasts of
     * the last intent.
     */
    private final List<Intent> got = new ArrayList<>();
    /**
     * One entry per preference change, such as "SAVING/S ".
     */
    private final StringBuilder trace = new StringBuilder();
    // Preferences hold their listeners weakly.
    private final List<Object> keep = new ArrayList<>();

    /**
     * Invokes the first declared method whose name fully matches the regex, ignoring parameter
     * types and inherited methods; o is null for statics. Reflection failures become
     * RuntimeException, and an AssertionError naming the pattern means nothing matched.
     */
    static Object call(final Class<?> c, final Object o, final String name, final Object... args) {
        try {
            for (Method m : c.getDeclaredMethods()) {
                // String.matches needs the whole name to match, so "isLoading.*" accepts any name
                // starting with isLoading and "(read|get)Status" accepts either name.
                if (m.getName().matches(name)) {
                    // Lets it call methods that are not public.
                    m.setAccessible(true);
                    return m.invoke(o, args);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        throw new AssertionError(name);
    }

    /** Records each stored status with what isLoading*, isSaving* and isExpanding answer then. */
    @Before
    public void listen() {
        for (final Class<?> c : ALL) {
            // Broadcast actions are this prefix plus "broadcast." plus the event name.
            final String prefix = (String) call(c, null, "getActionPrefix");
            final IntentFilter filter = new IntentFilter();
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            for (String b : new String[] {"ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
                filter.addAction(prefix + "broadcast." + b);
            }
            // The receivers of all classes append to the same list.
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    got.add(intent);
                }
            }, filter);
            // Ignores which key changed and reads the status and three flags. For example
            // "LOADING/L" means status LOADING with only isLoading true, and "EXPANDED/" means no
            // flag was set.
            final SharedPreferences.OnSharedPreferenceChangeListener l = (p, k) -> trace
                    .append(call(c, null, "(read|get)Status", app)).append('/')
                    .append(call(c, null, "isLoading.*", app).equals(true) ? "L" : "")
                    .append(call(c, null, "isSaving.*", app).equals(true) ? "S" : "")
                    .append(call(c, null, "isExpanding", app).equals(true) ? "E" : "").append(' ');
            keep.add(l);
            // The preferences file name is the action prefix without its last character; 0 is
            // MODE_PRIVATE.
            app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).registerOnSharedPreferenceChangeListener(l);
        }
    }

    private static Intent action(final Class<?> c, final String action) {
        return new Intent(call(c, null, "getActionPrefix") + "action." + action);
    }

    /** Runs the intent on the given or a new service and returns the broadcasts it sent. */
    private String run(final Class<? extends Service> c, final Service s, final Intent i) {
        got.clear();
        // With no service given, one is built from the intent and created; onHandleIntent is
        // called directly, so the run is synchronous.
        call(c, s != null ? s : Robolectric.buildService(c, i).create().get(), "onHandleIntent", i);
        // Delivers the local broadcasts that were posted to the main looper before got is read.
        shadowOf(Looper.getMainLooper()).idle();
        String r = "";
        for (Intent b : got) {
            // Keeps the action after its last dot; missing extras print as "null", as in
            // "PLAYLIST_LOADED:null:p1 ".
            r += b.getAction().replaceAll(".*\\.", "") + ":" + b.getStringExtra(X + "STATUS") + ":" + b.getStringExtra(X + "PLAYLIST_ID") + " ";
        }
        return r;
    }

    /**
     * Sets id p1, name Mix, all twelve optional fields to the letters a to l and two tracks, so
     * dump shows which fields survive a copy.
     */
    private static Playlist mine() {
        final Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder("p1", "Mix");
        b.title = "a"; b.subtitle = "b"; b.description = "c"; b.artwork = "d";
        b.author = "e"; b.coverPath = "f"; b.album = "g"; b.genre = "h";
        b.info = "i"; b.options = "j"; b.settings = "k"; b.extras = "l";
        return b.addTracks(new String[] {"1.mp3", "2.mp3"}, new String[] {"One", "Two"},
                new String[] {"d1", "d2"}, new String[] {"intro", "chapter"}).build();
    }

    /**
     * Unset fields print as empty, for example
     * "p1,Mix,a,…,l|1.mp3,One,d1,intro|2.mp3,Two,d2,chapter".
     */
    private static String dump(final Playlist p) {
        String s = String.join(",", p.id, p.name, p.title, p.subtitle, p.description, p.artwork, p.author,
                p.coverPath, p.album, p.genre, p.info, p.options, p.settings, p.extras);
        for (Playlist.Track t : p.tracks) {
            s += "|" + t.file + "," + t.title + "," + t.description + "," + t.type;
        }
        return s.replace("null", "");
    }

    private String save(final Class<? extends Service> c, final Playlist p, final String name) {
        // SAVE writes the static current playlist, so it has to be set first.
        call(c, null, "setCurrentPlaylist", p);
        return run(c, null, action(c, "SAVE").putExtra(X + "FILENAME", name));
    }

    @Test
    public void saveThenLoadReadsBackTheSamePlaylist() {
        for (Class<? extends Service> c : ALL) {
            trace.setLength(0);
            assertEquals("PLAYLIST_SAVED:null:null ", save(c, mine(), "mix.json"));
            // Clearing the playlist makes the loaded one come only from the file.
            call(c, null, "setCurrentPlaylist", (Object) null);
            assertEquals("PLAYLIST_LOADED:null:p1 ", run(c, null, (Intent) call(c, null, "createLoadIntent", app, "mix.json")));
            final Playlist loaded = (Playlist) call(c, null, "getCurrentPlaylist");
            assertEquals(dump(mine()), dump(loaded));
            assertSame(loaded, AudioService.getPlaylist());
            // A save goes from SAVING with the saving flag to SAVED, and a load goes from LOADING
            // with the loading flag to FRESH.
            assertEquals("SAVING/S SAVED/ LOADING/L FRESH/ ", trace.toString());
        }
    }

    @Test
    public void expandMakesTracksFromArraysCopiesFieldsAndSaves() {
        // Each class keeps different fields when expanding. Class 0 puts title "a" in the name and
        // keeps author to genre (e to h); class 1 keeps the name and info to extras (i to l);
        // class 2 keeps the name and title to artwork (a to d).
        final String[] copied = {"p1,a,,,,,e,f,g,h,,,,", "p1,Mix,,,,,,,,,i,j,k,l", "p1,Mix,a,b,c,d,,,,,,,,"};
        for (int v = 0; v < 3; v++) {
            final Class<? extends Service> c = ALL.get(v);
            trace.setLength(0);
            call(c, null, "setCurrentPlaylist", mine());
            // SAVE_AFTER_EXPANDING makes the expand broadcast followed by a save to big.json,
            // which reports no id.
            assertEquals("PLAYLIST_EXPANDED:null:p1 PLAYLIST_SAVED:null:null ", run(c, null, action(c, "EXPAND")
                    .putExtra(X + "FILES_RES_ID", R.array.playlist_files).putExtra(X + "TITLES_RES_ID", R.array.playlist_titles)
                    .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                    .putExtra(X + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                    .putExtra(X + "SAVE_AFTER_EXPANDING", true).putExtra(X + "FILENAME", "big.json")));
            // The tracks from the arrays replace both of mine's tracks.
            assertEquals(copied[v] + "|intro.mp3,Introduction,Before the story,intro|chapter1.mp3,Chapter 1,The beginning,chapter"
                    + "|chapter2.mp3,Chapter 2,The ending,chapter", dump((Playlist) call(c, null, "getCurrentPlaylist")));
            // The managers hand AudioService the expanded playlist.
            assertSame(call(c, null, "getCurrentPlaylist"), AudioService.getPlaylist());
            // The assert shows the save wrote the file; deleting it lets the next class start
            // without it.
            assertTrue(app.getFileStreamPath("big.json").delete());
            // While expanding, all three flags read true.
            assertEquals("EXPANDING/LSE EXPANDED/ SAVING/S SAVED/ ", trace.toString());
        }
    }

    @Test
    public void loadReportsEmptyNameMissingAndCorruptFiles() throws Exception {
        final Class<? extends Service> c = ALL.get(0);
        // An empty name is reported as an ERROR broadcast, while a missing file is reported as
        // PLAYLIST_NOT_LOADED.
        assertEquals("ERROR:ERROR_LOADING:null ", run(c, null, (Intent) call(c, null, "createLoadIntent", app, "")));
        assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND:null ", run(c, null, (Intent) call(c, null, "createLoadIntent", app, "no.json")));
        final OutputStream out = app.openFileOutput("bad.json", 0);
        // Truncated JSON, so parsing fails with ERROR_LOADING.
        out.write("{\"id\":".getBytes());
        out.close();
        assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING:null ", run(c, null, (Intent) call(c, null, "createLoadIntent", app, "bad.json")));
    }

    @Test
    public void loadRejectsFilesOutsideTheAgeLimit() {
        final Class<? extends Service> c = ALL.get(1);
        save(c, mine(), "old.json");
        final long now = System.currentTimeMillis();
        // Without MAX_AGE_MILLISECS the limit is a day.
        assertTrue(app.getFileStreamPath("old.json").setLastModified(now - 2 * DAY));
        assertEquals("PLAYLIST_NOT_LOADED:STALE:null ", run(c, null, action(c, "LOAD").putExtra(X + "FILENAME", "old.json")));
        assertEquals("PLAYLIST_LOADED:null:p1 ", run(c, null, action(c, "LOAD").putExtra(X + "FILENAME", "old.json")
                .putExtra(X + "MAX_AGE_MILLISECS", 3 * DAY)));
        // A modification time one day ahead is also reported as STALE.
        assertTrue(app.getFileStreamPath("old.json").setLastModified(now + DAY));
        assertEquals("PLAYLIST_NOT_LOADED:STALE:null ", run(c, null, action(c, "LOAD").putExtra(X + "FILENAME", "old.json")));
    }

    @Test
    public void expandAndSaveFailWithoutPlaylistOrPairedArrays() {
        final Class<? extends Service> c = ALL.get(2);
        call(c, null, "setCurrentPlaylist", (Object) null);
        // With no current playlist, expand and save both fail and report no id.
        assertEquals("ERROR:ERROR_EXPANDING:null ", run(c, null, action(c, "EXPAND")));
        assertEquals("ERROR:ERROR_SAVING:null ", run(c, null, action(c, "SAVE").putExtra(X + "FILENAME", "x.json")));
        call(c, null, "setCurrentPlaylist", mine());
        // Titles come from an unrelated framework array, so they do not pair with the files and
        // expanding fails with id p1.
        assertEquals("ERROR:ERROR_EXPANDING:p1 ", run(c, null, action(c, "EXPAND")
                .putExtra(X + "FILES_RES_ID", R.array.playlist_files).putExtra(X + "TITLES_RES_ID", android.R.array.phoneTypes)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)));
    }

    @Test
    public void cancelEndsLaterLoadAndExpandOfTheSameService() {
        for (Class<? extends Service> c : ALL) {
            // The same service instance receives CANCEL and then the later intents.
            final Service s = Robolectric.buildService(c).create().get();
            s.onStartCommand(action(c, "CANCEL"), 0, 1);
            call(c, null, "setCurrentPlaylist", mine());
            // Cancellation is reported before the missing file could give NOT_FOUND.
            assertEquals("ERROR:CANCELLED_LOADING:null ", run(c, s, (Intent) call(c, null, "createLoadIntent", app, "no.json")));
            // The code goes on to report ERROR_EXPANDING too, as no expander was made.
            assertTrue(run(c, s, action(c, "EXPAND")).startsWith("ERROR:CANCELLED_EXPANDING:p1 "));
        }
    }
}
