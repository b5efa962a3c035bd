/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, driven by action
 * intents, and reports each outcome through local broadcasts. onHandleIntent sends LOAD to
 * loadPlaylist and SAVE to savePlaylist. EXPAND builds a new playlist from string-array resources
 * on top of the static currentPlaylist, and can then save it. Every status change goes through
 * setStatus, which keeps it in a field and in private SharedPreferences, so the static readStatus,
 * isLoading, isSaving and isExpanding helpers can query it from any context. CANCEL is acted on in
 * onStartCommand on the main thread, which sets the cancelled flag and forces the active loader or
 * expander to stop.
 */
package com.symetec.bts.newsong.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1605928964_55748ab391_PlaylistManager extends IntentService {
    // Actions the service fulfills.
    public static final String ACTION_LOAD = "com.symetec.bts.newsong.mp3.Audioplayer_1605928964_55748ab391.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.symetec.bts.newsong.mp3.Audioplayer_1605928964_55748ab391.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.symetec.bts.newsong.mp3.Audioplayer_1605928964_55748ab391.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.symetec.bts.newsong.mp3.Audioplayer_1605928964_55748ab391.PlaylistManager.action.CANCEL";

    // Extras for the intents listened for by this service.
    public static final String EXTRA_FILENAME = "com.symetec.bts.newsong.mp3.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.symetec.bts.newsong.mp3.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.symetec.bts.newsong.mp3.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.symetec.bts.newsong.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.symetec.bts.newsong.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only by EXPAND; when set, the expanded playlist is saved to EXTRA_FILENAME right after
     * the expanded broadcast.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.symetec.bts.newsong.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.symetec.bts.newsong.mp3.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.symetec.bts.newsong.mp3.PlaylistManager.extra.STATUS";
    /**
     * A value of 0 or less turns off the age check in loadPlaylist. If the extra is absent,
     * onHandleIntent defaults to one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.symetec.bts.newsong.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Conditions broadcast by the service.
    public static final String BROADCAST_ERROR = "com.symetec.bts.newsong.mp3.Audioplayer_1605928964_55748ab391.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.symetec.bts.newsong.mp3.Audioplayer_1605928964_55748ab391.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.symetec.bts.newsong.mp3.Audioplayer_1605928964_55748ab391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.symetec.bts.newsong.mp3.Audioplayer_1605928964_55748ab391.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.symetec.bts.newsong.mp3.Audioplayer_1605928964_55748ab391.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Static so the playlist outlives each service instance; EXPAND builds on it and SAVE writes
     * it. It is replaced after a successful load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy read and change loader and expander on the
     * main thread while onHandleIntent uses them on the worker thread. savePlaylist reuses this
     * field for its saving loader.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistBuilder expander = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled = false;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1605928964_55748ab391_PlaylistManager() {
        super("Audioplayer_1605928964_55748ab391_PlaylistManager");
    }

    /**
     * Max age 0 makes the load accept the file whatever its age; without the extra, onHandleIntent
     * would use one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1605928964_55748ab391_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return result;
    }

    /**
     * Returns the playlist only when it was read as FRESH; otherwise it returns null and leaves
     * the reason in status. Example: maxAge 86,400,000 and a file stamped 3,600,000 ms before
     * currentTime gives lifetime 3,600,000, which is within range, so the file is read. A
     * timestamp later than currentTime gives a negative lifetime, which counts as STALE unless
     * maxAge is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;

        long fileTime = -1;
        long currentTime = -1;

        loader = new Playlist.PlaylistLoader();
        try {
            // Taken before load so the file's age is measured from when loading began.
            currentTime = System.currentTimeMillis();
            loader.load(this, filename);
            // If the loader was cancelled, the status is left unchanged, and if it failed
            // without throwing, the status is ERROR_LOADING. Either way null is returned.
            if (!loader.isCancelled() && !loader.hasFailed()) {
                fileTime = loader.timestamp;
                long fileLifetime = currentTime - fileTime;
                if ((maxAgeMillisecs <= 0) || ((fileLifetime >= 0) && (fileLifetime <= maxAgeMillisecs))) {
                    result = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent sends the loaded broadcast.
                    AudioService.onPlaylistLoaded(result);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    /**
     * Returns UNKNOWN when no status was ever stored. Enum valueOf throws IllegalArgumentException
     * if the stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = context.getSharedPreferences("com.symetec.bts.newsong.mp3.Audioplayer_1605928964_55748ab391.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ constant, but not the EXTRA_ keys, which
     * use a shorter prefix.
     */
    public static String getActionPrefix() {
        return "com.symetec.bts.newsong.mp3.Audioplayer_1605928964_55748ab391.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, for example SAVE before any load, or a null or empty filename is reported
     * as ERROR_SAVING with no file write. The error intent omits the filename key when it is null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The saving loader replaces the loader field. The SAVING status set just before stops
        // onDestroy from forcing it into ERROR.
        loader = new Playlist.PlaylistLoader(playlist);
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set before persisting because broadcastError and the not-loaded broadcast read
     * status.name() straight after.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);  // Allow the status to persist beyond service destruction.
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent result = new Intent();
        result.setAction(BROADCAST_PLAYLIST_SAVED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(result);
    }

    /**
     * commit() writes synchronously, so the stored status is current before the next broadcast
     * goes out. Every caller reaches it through the worker-thread paths of onHandleIntent.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.symetec.bts.newsong.mp3.Audioplayer_1605928964_55748ab391.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Receivers tell the cause apart by EXTRA_STATUS, for example CANCELLED_LOADING or
     * ERROR_EXPANDING. Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent result = new Intent();
        result.setAction(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            result.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(result);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here, and also as saving in isSaving, because an expand may end
     * in a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before any broadcast; the service lifecycle runs onCreate before
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader is left to finish writing the file. A pending or running load
        // is stopped by setting its state to ERROR directly. The expander is cancelled whatever
        // the status.
        if (status != PlaylistStatus.SAVING)  {  // Don't kill a save.
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.ERROR;  // Force cancel.
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();  // Force cancel.
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the intent carries no max age.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ((filename != null) && (!("".equals(filename)))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after loadPlaylist returns, because a CANCEL handled on the main
                    // thread can arrive mid-load. CANCELLED_LOADING then replaces whatever status
                    // loadPlaylist set.
                    if (cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            final Intent result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_LOADED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            result.putExtra(EXTRA_FILENAME, filename);
                            result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(result);
                            return;
                        } else {
                            final Intent result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // This carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
                            result.putExtra(EXTRA_STATUS, status.name());
                            result.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(result);
                        }
                    }
                } else {
                    // A null or empty filename is reported as ERROR_LOADING without touching the
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so the build uses one consistent source playlist.
                Playlist current = currentPlaylist;
                if (current != null) {
                    String playlistId = current.id;
                    // All four resource ids must be supplied; getStringArray with id 0 throws
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the flag set,
                    // savePlaylist is still called and reports ERROR_SAVING.
                    boolean saveOnComplete = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist playlist = null;
                    // A CANCEL already received skips the build; playlist stays null.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // The new playlist keeps the current id and name and copies the title,
                            // subtitle, description and artwork, with tracks added from the four
                            // arrays.
                            expander = new Playlist.PlaylistBuilder(current.id, current.name);
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.title = current.title;
                            expander.subtitle = current.subtitle;
                            expander.description = current.description;
                            expander.artwork = current.artwork;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    // Checked after the build because onStartCommand or onDestroy may cancel the
                    // expander while it runs. A cancel discards any playlist that was built.
                    if ((expander != null) && (expander.isCancelled())) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // Order matters: AudioService is told, currentPlaylist is replaced, the
                        // broadcast is sent, then the optional save runs. Status thus moves
                        // EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        Intent result = new Intent();
                        result.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(result);
                        if (saveOnComplete) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist has been loaded or set, so there is nothing to expand; the error
                    // carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; with a null currentPlaylist it ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Runs on the main thread as each intent is delivered, so cancellation takes effect
            // while onHandleIntent may still be busy with earlier work.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.ERROR;  // Force cancel of loader requests.
                }
                if (expander != null) {
                    expander.cancel();  // Force cancel of expander requests.
                }
                // The cancelled flag set above is per instance; a later service instance starts
                // with it false.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, but onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
