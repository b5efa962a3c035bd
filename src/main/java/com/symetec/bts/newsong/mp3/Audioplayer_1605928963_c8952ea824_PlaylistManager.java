/*
 * An IntentService that loads, expands and saves playlists on its worker thread, driven by LOAD,
 * EXPAND, SAVE and CANCEL actions built on getActionPrefix. Each step records a PlaylistStatus
 * both in a volatile field and in private SharedPreferences, so other components can poll it
 * through the static readStatus helpers even when no instance is running. Outcomes go out as
 * LocalBroadcastManager broadcasts. The loaded or expanded playlist is kept in the static
 * currentPlaylist, which EXPAND and SAVE work on, so they need a prior successful LOAD or
 * setCurrentPlaylist call. CANCEL is acted on in onStartCommand by flagging the loader and builder
 * that are in progress.
 */
package com.symetec.bts.newsong.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1605928963_c8952ea824_PlaylistManager extends IntentService
{
    /**
     * 86,400,000 ms is the default maximum file age, used only when a LOAD intent has no
     * MAX_AGE_MILLISECS extra.
     */
    private static final int MILLIS_IN_A_DAY = 24 * 60 * 60 * 1000;

    /**
     * Every extra key starts with this prefix, so senders and receivers must build keys from the
     * same string.
     */
    private static final String EXTRA_PREFIX = "com.symetec.bts.newsong.mp3.PlaylistManager.extra.";

    /**
     * This preferences file holds only the STATUS key.
     */
    private static final String PREFS_NAME = "com.symetec.bts.newsong.mp3.Audioplayer_1605928963_c8952ea824.PlaylistManager";

    /**
     * The playlist is static, so it outlives the service instance and stays visible to
     * getCurrentPlaylist after the queue drains and the service stops.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcaster;

    public Audioplayer_1605928963_c8952ea824_PlaylistManager()
    {
        super("Audioplayer_1605928963_c8952ea824_PlaylistManager");
    }

    /**
     * The max age is 0, so loadPlaylist skips the staleness test for intents built here and
     * accepts a file of any age.
     */
    static Intent createLoadIntent(final Context context, final String path)
    {
        final Intent intent = new Intent(getActionPrefix() + "action.LOAD",
                null, context, Audioplayer_1605928963_c8952ea824_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", path);
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the file
     * passes the age test; every other path returns null and leaves the reason in status. For
     * example, with maxAgeMillis 86,400,000, now 100,000,000 and a timestamp of 10,000,000, the
     * age is 90,000,000, so the status becomes STALE and the result is null. A cancelled load sets
     * no status here; the caller reports it.
     */
    private Playlist loadPlaylist(final String path, final long maxAgeMillis)
    {
        Playlist playlist = null;

        // The loader is stored in the field before loading starts so that a CANCEL or onDestroy
        // can flag it while it runs.
        this.loader = new Playlist.PlaylistLoader();
        try
        {
            // The clock is read before the load, so the age is measured from the moment loading
            // began.
            long now = System.currentTimeMillis();
            this.loader.load(this, path);
            if (!this.loader.isCancelled() && !this.loader.hasFailed())
            {
                final long fileLastModified = this.loader.timestamp;
                final long ageMillis = now - fileLastModified;
                // A negative age means the timestamp lies in the future, and such a file is
                // treated as stale as well.
                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
                {
                    setStatus(PlaylistStatus.STALE);
                }
                else
                {
                    playlist = this.loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            else if (this.loader.hasFailed())
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch (FileNotFoundException e)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when the key is missing. Because writeStatus stores value.name(), valueOf
     * turns the stored string back into the same constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != prefs && prefs.contains("STATUS"))
        {
            result = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    public static String getActionPrefix()
    {
        return "com.symetec.bts.newsong.mp3.Audioplayer_1605928963_c8952ea824.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
     * loader field is replaced by one that wraps the playlist, so a CANCEL arriving during the
     * save flags that loader.
     */
    private void savePlaylist(final Playlist playlist, final String playlistFilename)
    {
        if (null == playlist || null == playlistFilename || "".equals(playlistFilename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }
        else try
        {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            this.loader.save(this, playlistFilename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(playlistFilename);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }
    }

    /**
     * The field is written first so that broadcastError, which reads this.status, reports the new
     * value. The prefs copy is what the static helpers read.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(final String path)
    {
        final Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_PREFIX + "FILENAME", path);
        this.broadcaster.sendBroadcast(intent);
    }

    private void writeStatus(final String key, final PlaylistStatus value)
    {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != prefs)
        {
            final SharedPreferences.Editor editPrefs = prefs.edit();
            if (null != editPrefs)
            {
                editPrefs.putString(key, value.name());
                // commit() writes synchronously, so the status is stored before any broadcast that
                // follows it.
                editPrefs.commit();
            }
        }
    }

    /**
     * The current status name is always sent, so receivers can tell which step failed; the
     * filename and id extras are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_PREFIX + "STATUS", this.status.name());
        if (null != filename)
        {
            intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        }
        if (null != playlistId)
        {
            intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        }

        this.broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSaving, so both return true during
        // an expand.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader is not cancelled while a save is in progress, so a save that is under way is not
     * marked cancelled when the service is destroyed.
     */
    @Override
    public void onDestroy()
    {
        if (this.status != PlaylistStatus.SAVING &&
                null != this.loader &&
                (this.loader.isPending() || this.loader.isRunning()))
        {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (null != this.expander &&
                (this.expander.isPending() || this.expander.isRunning()))
        {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService calls this on one worker thread, one queued intent at a time, so a LOAD,
     * EXPAND and SAVE never overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (null != intent)
        {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action))
            {
                // LOADING is set before the path is checked, so a missing path moves the status
                // from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String path = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                final long maxFileAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", MILLIS_IN_A_DAY);
                if (null == path || "".equals(path))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(path, null);
                }
                else
                {
                    final Playlist playlist = loadPlaylist(path, maxFileAgeMillis);
                    // Any one of three signals counts as a cancel: the service flag, the loader's
                    // state, or the builder left from an EXPAND handled earlier by this instance.
                    if (this.cancelled ||
                        (null != this.loader && this.loader.isCancelled()) ||
                        (null != this.expander && this.expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(path, null);
                    }
                    else if (null != playlist)
                    {
                        final Intent bcastIntent = new Intent();
                        bcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // currentPlaylist is set before the broadcast is sent, so a receiver that
                        // calls getCurrentPlaylist sees the new playlist.
                        currentPlaylist = playlist;

                        bcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", path);
                        bcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);

                        this.broadcaster.sendBroadcast(bcastIntent);
                    }
                    else
                    {
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status extra carries the reason for the null result, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        notLoadedIntent.putExtra(EXTRA_PREFIX + "STATUS", this.status.name());
                        notLoadedIntent.putExtra(EXTRA_PREFIX + "FILENAME", path);

                        this.broadcaster.sendBroadcast(notLoadedIntent);
                    }
                }
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandable = currentPlaylist;
                Playlist expanded = null;
                if (null == expandable)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    final String playlistId = expandable.id;
                    // Resource ids default to 0 when the extra is absent.
                    final int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                    final int typesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                    final String playlistFilename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                    // An empty filename turns saving off. A null filename still passes this test,
                    // because "".equals(null) is false, so savePlaylist later rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpand = !"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);

                    // The cancel flag is checked only here, before building; a cancel that arrives
                    // during the build is caught by the builder check further down.
                    if (this.cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandable.id);
                    }
                    else
                    {
                        final Resources resources = getResources();
                        if (null != resources)
                        {
                            // The builder is stored in the field before building so that CANCEL or
                            // onDestroy can cancel it while addTracks runs; it takes the four
                            // arrays as parallel lists.
                            this.expander = new Playlist.PlaylistBuilder(expandable.id, expandable.title);
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(typesResId);

                            this.expander.author = expandable.author;
                            this.expander.coverPath = expandable.coverPath;
                            this.expander.album = expandable.album;
                            this.expander.genre = expandable.genre;
                            expanded = this.expander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }

                    // After a cancel the built playlist is dropped, even if the build finished.
                    if (null != this.expander && this.expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        if (null != expanded)
                        {
                            // This order sets EXPANDED, notifies AudioService, replaces
                            // currentPlaylist and then broadcasts; the optional save afterwards
                            // moves the status on to SAVING and then SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expanded);
                            final Intent bcastIntent = new Intent();
                            bcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expanded;

                            bcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", expanded.id);

                            this.broadcaster.sendBroadcast(bcastIntent);

                            if (saveAfterExpand)
                            {
                                savePlaylist(expanded, playlistFilename);
                            }
                        }
                        else
                        {
                            // This branch is reached when getResources returned null or the build
                            // produced no playlist.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            }
            else if ((getActionPrefix() + "action.SAVE").equals(action))
            {
                // SAVING is set here and again inside savePlaylist; a null currentPlaylist makes
                // the save fail with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String playlistFilename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                savePlaylist(currentPlaylist, playlistFilename);
            }
            else if ((getActionPrefix() + "action.CANCEL").equals(action))
            {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * This runs on the main thread when the intent arrives, before the intent is queued, so a
     * CANCEL reaches the loader or builder while they are working instead of waiting behind them.
     * The cancel intent is still passed to super, and its onHandleIntent branch does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (null != intent &&
                (getActionPrefix() + "action.CANCEL").equals(intent.getAction()))
        {
            this.cancelled = true;
            if (null != this.loader)
            {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (null != this.expander)
            {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
