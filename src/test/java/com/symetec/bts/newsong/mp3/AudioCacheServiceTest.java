/*
 * Runs AudioCacheService under Robolectric against a local HTTP server and checks what it
 * broadcasts, stores and tracks. setUp starts the server, registers one receiver for the cache's
 * and the downloader's local broadcasts, then starts the service; tearDown undoes these steps. The
 * work is done by other services the code asks to start, so run() starts each requested service by
 * hand. await() idles the main looper until the wanted broadcast arrives and takes it off the
 * shared list. A latch lets a test hold a slow response half sent.
 */
package com.symetec.bts.newsong.mp3;

import static android.os.Looper.getMainLooper;
import static com.symetec.bts.newsong.mp3.CacheItem.ItemStatus.CANCELLED;
import static com.symetec.bts.newsong.mp3.CacheItem.ItemStatus.DOWNLOADED;
import static com.symetec.bts.newsong.mp3.CacheItem.ItemStatus.ERROR;
import static com.symetec.bts.newsong.mp3.CacheItem.ItemStatus.QUEUED;
import static com.symetec.bts.newsong.mp3.CacheItem.ItemStatus.READY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * X, the prefix of extra keys, is P followed by "extra.".
     */
    private static final String P = "com.symetec.bts.newsong.mp3.";
    private static final String X = P + "extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write lets await remove a match while iterating and lets the receiver add to the
     * list on the main looper.
     */
    private final List<Intent> got = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            got.add(intent);
        }
    };
    // Holds the second half of /slow until the test has cancelled it.
    private final CountDownLatch gate = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> ctl;
    private AudioCacheService svc;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each request its own thread, so a /slow handler waiting on the gate
        // doesn't hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            final String path = ex.getRequestURI().getPath();
            final boolean slow = path.equals("/slow");
            // Each body is its own path, so /one.mp3 sends 8 bytes; /slow sends 20000 zero bytes
            // instead.
            final byte[] body = slow ? new byte[20000] : path.getBytes();
            ex.getResponseHeaders().add("Content-Type",
                    path.equals("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length is the full body, so for /slow the client expects 20000 bytes;
            // /gone answers 404 with the body /gone.
            ex.sendResponseHeaders(path.equals("/gone") ? 404 : 200, body.length);
            final OutputStream out = ex.getResponseBody();
            try {
                // For /slow only the first 10000 bytes are written, and flush pushes them out
                // before the handler waits for the gate.
                out.write(body, 0, slow ? 10000 : body.length);
                if (slow) {
                    out.flush();
                    gate.await(10, TimeUnit.SECONDS);
                    out.write(body, 10000, 10000);
                }
            } catch (Exception e) {
                // the client may have hung up
            }
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        final IntentFilter filter = new IntentFilter();
        // With the default category in the filter, broadcasts that carry it still match;
        // broadcasts with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String a : "DOWNLOADED ALREADY_IN_CACHE ERROR DELETED SAVED LOADED STATUS_CHANGE"
                .split(" ")) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        for (String a : "DOWNLOADING PROGRESS CANCELLED".split(" ")) {
            filter.addAction(P + "FileDownloader.broadcast." + a);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        start();
    }

    @After
    public void tearDown() {
        // Opening the gate first lets a /slow handler that is still waiting finish, before stop(0)
        // closes the server without delay.
        gate.countDown();
        ctl.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    private void start() {
        // create, then startCommand with startId 1, as the system would do; cmd later uses startId
        // 2.
        ctl = Robolectric.buildService(AudioCacheService.class,
                new Intent(P + "AudioCache.action.START")).create().startCommand(0, 1);
        svc = ctl.get();
    }

    private void cmd(final String action, final Intent extras) {
        // Calls onStartCommand on the running instance, as the system does for a later start
        // request, with the extras copied from the given intent.
        svc.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtras(extras), 0, 2);
    }

    // Plays the system: starts the next service the code under test asked for.
    @SuppressWarnings("unchecked")
    private Service run() throws Exception {
        Intent i;
        // Polls up to 2000 times, idling the main looper and sleeping 5 ms on each try, so it
        // fails after about 10 seconds.
        for (int n = 0; (i = shadowOf(app).getNextStartedService()) == null; n++) {
            assertTrue("no service started", n < 2000);
            shadowOf(getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Builds a new instance of the service class the intent names and hands it that intent.
        return Robolectric.buildService((Class<Service>) Class.forName(
                i.getComponent().getClassName()), i).create().startCommand(0, 1).get();
    }

    // Waits for the next broadcast whose action ends in the given name, and takes it.
    private Intent await(final String action) throws Exception {
        // Same limit of 2000 tries of 5 ms; idling the main looper is what delivers
        // LocalBroadcastManager's queued broadcasts into got.
        for (int n = 0; n < 2000; n++) {
            shadowOf(getMainLooper()).idle();
            for (Intent i : got) {
                // The dot makes the name match whole rather than the tail of a longer last word;
                // the earliest match is taken and removed, so awaiting the same name again returns
                // the next one.
                if (i.getAction().endsWith("." + action)) {
                    got.remove(i);
                    return i;
                }
            }
            Thread.sleep(5);
        }
        throw new AssertionError("no " + action);
    }

    /**
     * Downloads a track completely: queues it, runs the downloader the service asked for, waits
     * for DOWNLOADED and returns the path the service reports.
     */
    private File fetch(final String name) throws Exception {
        svc.downloadFile(base + name);
        run();
        await("DOWNLOADED");
        return new File(svc.getFilePath(base + name));
    }

    private static Intent extra(final String name, final String value) {
        return new Intent().putExtra(X + name, value);
    }

    @Test
    public void downloadStoresTrackAndSendsAutoplayIntent() throws Exception {
        final String uri = base + "one.mp3";
        final PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"),
                PendingIntent.FLAG_IMMUTABLE);
        cmd("DOWNLOAD", extra("FROM_URI", uri).putExtra(X + "AUTOPLAY", true)
                .putExtra(X + "AUTOPLAY_INTENT", play));
        // Still QUEUED, since no downloader runs until run() starts one.
        assertEquals(QUEUED, svc.getItem(uri).status);
        run();
        assertEquals(uri, await("DOWNLOADING").getStringExtra(X + "FROM_URI"));
        final Intent progress = await("PROGRESS");
        // The body of /one.mp3 is its 8-byte path, so the first progress report already shows 8 of
        // 8 bytes.
        assertEquals(8, progress.getLongExtra(X + "PROGRESS_BYTES", 0));
        assertEquals(8, progress.getLongExtra(X + "TOTAL_BYTES", 0));
        final File file = new File(await("DOWNLOADED").getStringExtra(X + "TO_PATH"));
        assertEquals("/one.mp3", new String(Files.readAllBytes(file.toPath())));
        assertEquals(file.getPath(), svc.getFilePath(uri));
        // The track is stored directly in the cache directory.
        assertEquals(svc.getCacheDirectory(), svc.getItemDirectory(uri));
        assertTrue(svc.isStored(uri));
        assertEquals(DOWNLOADED, svc.getItem(uri).status);
        // The first broadcast the app sent is the one from the autoplay PendingIntent.
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());

        assertTrue(shadowOf(svc).isForegroundStopped());
        // A second request for the stored track is answered from the cache with ALREADY_IN_CACHE
        // and the same path, and no downloader is started.
        cmd("DOWNLOAD", extra("FROM_URI", uri));
        assertEquals(file.getPath(), await("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        // Nothing was downloaded, so nothing is left in the foreground.
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void downloadRefusesHtmlAndHttpErrors() throws Exception {
        for (String name : new String[] {"page", "gone"}) {
            svc.downloadFile(base + name);
            run();
            final Intent error = await("ERROR");
            final String message = error.getStringExtra(X + "ERROR_MESSAGE");
            // /page fails on its text/html type and /gone on its 404 status; in both cases nothing
            // is kept under the track's path.
            assertTrue(message, message.contains(name.equals("page") ? "text/html" : "HTTP 404"));
            assertEquals(base + name, error.getStringExtra(X + "FILE"));
            assertEquals(ERROR, svc.getItem(base + name).status);
            assertFalse(svc.isStored(base + name));
            assertFalse(new File(svc.getFilePath(base + name)).exists());
        }
    }

    @Test
    public void cancelStopsDownloadAndRemovesPartialFile() throws Exception {
        final String uri = base + "slow";
        svc.downloadFile(uri);
        // The downloader instance is kept so the cancel can be handed to it below.
        final Service downloader = run();
        // The gate is still closed, so at most the first 10000 bytes can have arrived and the file
        // is only partly written.
        await("PROGRESS");
        final File file = new File(svc.getFilePath(uri));
        assertTrue(file.exists());
        svc.cancelDownload(uri);
        // The system hands the cancel to the running downloader.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Opening the gate lets the response end instead of waiting out its 10-second limit.
        gate.countDown();
        await("CANCELLED");
        assertEquals(CANCELLED, svc.getItem(uri).status);
        assertFalse(file.exists());
    }

    @Test
    public void deleteRemovesOnlyThatTracksFile() throws Exception {
        final File one = fetch("one.mp3");
        final File two = fetch("two.mp3");
        cmd("DELETE", extra("FROM_URI", base + "one.mp3"));
        assertEquals(one.getPath(), await("DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(one.exists());
        assertFalse(svc.isStored(base + "one.mp3"));
        assertTrue(two.exists());
        assertTrue(svc.isStored(base + "two.mp3"));
        // A delete that ends after the service is destroyed is still reported.
        cmd("DELETE", extra("FROM_URI", base + "two.mp3"));
        ctl.destroy();
        assertEquals(two.getPath(), await("DELETED").getStringExtra(X + "TO_PATH"));
        // Restarting gives tearDown a live service to destroy.
        start();
    }

    @Test
    public void saveLoadAndSelectCaches() throws Exception {
        final String t1 = base + "t1";
        final String t2 = base + "t2";
        // t0 goes into the cache in use before any name has been selected.
        svc.setItem(base + "t0", 1, READY);
        svc.selectCache("a");
        run();
        await("ERROR"); // no file "a" yet
        assertTrue(svc.isTracked(base + "t0")); // the unnamed cache is merged into "a"
        svc.setItem(t1, 10, QUEUED);
        svc.setItemFlag(t2, true);
        // The test expects this save to write the file despite ONLY_IF_CHANGED, because t1 and t2
        // changed after "a" was selected.
        cmd("SAVE_CACHE", extra("FILENAME", "a").putExtra(X + "ONLY_IF_CHANGED", true));
        run();
        assertEquals("a", await("SAVED").getStringExtra(X + "FILENAME"));
        assertTrue(app.getFileStreamPath("a").exists());

        svc.selectCache("b"); // saves "a", loads "b"
        // Two services start, one saving "a" and one loading "b"; "b" has no file, hence SAVED and
        // then ERROR.
        run();
        run();
        await("SAVED");
        await("ERROR");
        assertFalse(svc.isTracked(t1));

        // As after a restart, "a" is only in its file.
        AudioCacheService.registerCache("a", null);
        // Selecting "a" again saves "b" and loads "a" from the file written above.
        svc.selectCache("a");
        run();
        run();
        assertEquals("a", await("LOADED").getStringExtra(X + "FILENAME"));
        // Size, status and the stored flag all come back through the file.
        assertEquals(10, svc.getItem(t1).size);
        assertEquals(QUEUED, svc.getItem(t1).status);
        assertTrue(svc.isStored(t2));

        // With no FILENAME extra, the cache in use, "a", is loaded again.
        cmd("LOAD_CACHE", new Intent());
        run();
        assertEquals("a", await("LOADED").getStringExtra(X + "FILENAME"));
        assertTrue(svc.isStored(t2));
        // A name with no file behind it reports ERROR.
        cmd("LOAD_CACHE", extra("FILENAME", "none"));
        run();
        await("ERROR");
    }

    @Test
    public void changeMadeWhileSavingIsSavedNextTime() throws Exception {
        final String t1 = base + "t1";
        svc.setItem(t1, 1, QUEUED);
        cmd("SAVE_CACHE", extra("FILENAME", "c"));
        run();
        final File file = app.getFileStreamPath("c");
        // Because of n == 0, the loop always sleeps 5 ms once before its first check; it then
        // polls until the saver's file holds QUEUED, for up to 2000 tries.
        for (int n = 0; n == 0 || !(file.exists() && new String(Files.readAllBytes(file.toPath())).contains("QUEUED")); n++) {
            assertTrue("not saved", n < 2000);
            Thread.sleep(5);
        }
        svc.setItemStatus(t1, ERROR); // after the saver read the cache, before its SAVED arrives
        await("SAVED");
        // The test expects this save to write despite ONLY_IF_CHANGED, because the ERROR status
        // was set after the first saver had read the cache.
        cmd("SAVE_CACHE", extra("FILENAME", "c").putExtra(X + "ONLY_IF_CHANGED", true));
        run();
        await("SAVED");
        assertTrue(new String(Files.readAllBytes(file.toPath())).contains("ERROR"));
    }

    @Test
    public void mergeCacheTakesItemsOfFileAndDeletesIt() throws Exception {
        svc.setItemFlag(base + "t1", true);
        // After the save, the service is recreated before t2 is added and "m" is merged in.
        cmd("SAVE_CACHE", extra("FILENAME", "m"));
        run();
        await("SAVED");
        ctl.destroy();
        start();
        svc.setItem(base + "t2", 5, READY);
        svc.mergeCache("m");
        run();
        assertEquals("m", await("LOADED").getStringExtra(X + "FILENAME"));
        assertTrue(svc.isStored(base + "t1"));
        // An item already held keeps its values, so t2 still has size 5 after the merge.
        assertEquals(5, svc.getItem(base + "t2").size);
        final File file = app.getFileStreamPath("m");
        // Waits up to 2000 tries of 5 ms for the merge to delete the file.
        for (int n = 0; file.exists() && n < 2000; n++) {
            Thread.sleep(5);
        }
        assertFalse(file.exists());
        svc.mergeCache("m"); // flagged as gone: nothing starts
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheIsRecordedInItsFile() throws Exception {
        final String uri = base + "other.mp3";
        svc.selectCache("p");
        run();
        await("ERROR");
        svc.downloadFile(uri);
        // The downloader's start request is taken without running it, so the download runs only
        // after "q" has been selected.
        final Intent download = shadowOf(app).getNextStartedService();
        svc.selectCache("q"); // saves "p", loads "q"
        run();
        run();
        await("SAVED");
        await("ERROR");
        // Runs the downloader for "p" while "q" is the cache in use.
        Robolectric.buildService(FileDownloader.class, download).create().startCommand(0, 1);
        run(); // AudioCacheUpdater
        final Intent done = await("DOWNLOADED");
        assertEquals(uri, done.getStringExtra(X + "FROM_URI"));
        // The finished download isn't added to "q"; reloading "p" below shows it was written into
        // "p"'s file.
        assertFalse(svc.isTracked(uri));

        AudioCacheService.registerCache("p", null);
        svc.selectCache("p");
        run();
        run();
        await("LOADED");
        assertTrue(svc.isStored(uri));
        assertEquals(DOWNLOADED, svc.getItem(uri).status);
        assertEquals(done.getStringExtra(X + "TO_PATH"), svc.getFilePath(uri));
        assertTrue(new File(svc.getFilePath(uri)).exists());
    }

    @Test
    public void itemSettersBroadcastEachStatusChange() throws Exception {
        final String t1 = base + "t1";
        final String t2 = base + "t2";
        // Only two status broadcasts are expected from these five calls: QUEUED, then ERROR for
        // t1. The repeated ERROR, the size change and the flag send none, which got.isEmpty checks
        // once both awaits have drained the looper.
        svc.setItem(t1, 7, QUEUED);
        svc.setItemStatus(t1, ERROR);
        svc.setItemStatus(t1, ERROR);
        svc.setItemSize(t2, 3);
        svc.setItemFlag(t2, true);
        assertEquals("QUEUED", await("STATUS_CHANGE").getStringExtra(X + "STATUS"));
        final Intent change = await("STATUS_CHANGE");
        assertEquals(t1, change.getStringExtra(X + "FILE"));
        assertEquals("ERROR", change.getStringExtra(X + "STATUS"));
        assertTrue(got.isEmpty());
        assertEquals(7, svc.getItem(t1).size);
        assertFalse(svc.isStored(t1));
        assertTrue(svc.isTracked(t2));
        assertTrue(svc.isStored(t2));
        assertEquals(3, svc.getItem(t2).size);
        // t2 was never downloaded, so although it is flagged as stored, it has no file path and no
        // directory.
        assertEquals("", svc.getFilePath(t2));
        assertEquals("", svc.getItemDirectory(t2));
        assertTrue(svc.getCacheDirectory().endsWith("Music"));
    }

    @Test
    public void leastRecentlyUsedItemsAreEvictedWithTheirFiles() throws Exception {
        final File one = fetch("one.mp3");
        final File two = fetch("two.mp3");
        assertTrue(two.delete()); // so its eviction can't delete it
        // Adds 1024 new items on top of the two fetched tracks; the test expects the fetched ones,
        // used least recently, to be evicted while the first and last new items remain.
        for (int i = 0; i < 1024; i++) {
            svc.setItem(base + i, 1, READY);
        }
        assertEquals(one.getPath(), await("DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(one.exists());
        // The file of two.mp3 is already gone, so its eviction reports an ERROR naming that path
        // instead of DELETED.
        final Intent error = await("ERROR");
        assertEquals(base + "two.mp3", error.getStringExtra(X + "FILE"));
        assertTrue(error.getStringExtra(X + "ERROR_MESSAGE").contains(two.getPath()));
        assertFalse(svc.isTracked(base + "one.mp3"));
        assertFalse(svc.isTracked(base + "two.mp3"));
        assertTrue(svc.isTracked(base + 0));
        assertTrue(svc.isTracked(base + 1023));
    }
}
