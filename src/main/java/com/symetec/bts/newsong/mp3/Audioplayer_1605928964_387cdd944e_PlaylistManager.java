/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome as a local broadcast. Each status change is also written to a private
 * preferences file, so the static helpers can report progress from any context without a reference
 * to the service. LOAD reads a saved playlist and keeps it only if it is recent enough, EXPAND
 * rebuilds the current playlist with tracks from four string-array resources and may then save it,
 * and SAVE writes the current playlist. A loaded or expanded playlist is kept in a static field
 * shared with the rest of the package. CANCEL is intercepted in onStartCommand before queued work
 * runs, and onDestroy likewise flags any loader or builder still in flight.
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

public class Audioplayer_1605928964_387cdd944e_PlaylistManager
  extends IntentService
{
  /**
   * Mirrors the value last written to preferences. It is volatile because the worker thread writes
   * it while onDestroy reads it on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Static so the playlist outlives this instance, which stops itself once its queue is empty, and
   * stays reachable through the static accessors.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Loader and builder hold the operation in flight so that onStartCommand and onDestroy, running
   * on the main thread, can flag them as cancelled.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder builder;
  /**
   * Set only by a CANCEL intent and never reset. From then on, every LOAD with a usable filename
   * ends as CANCELLED_LOADING, and every EXPAND with a current playlist ends as
   * CANCELLED_EXPANDING.
   */
  private volatile boolean cancelled;
  
  public Audioplayer_1605928964_387cdd944e_PlaylistManager() {
    // IntentService uses this name for its worker thread.
    super("Audioplayer_1605928964_387cdd944e_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    
    // Obtained here, before any intent is handled, because every outcome path ends in a broadcast
    // through it.
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader used for saving is left alone so a save under way is not marked cancelled.
    if (this.status != PlaylistStatus.SAVING && this.loader != null && 
          (this.loader.isPending() || this.loader.isRunning())) {
      this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    
    if (this.builder != null && 
          (this.builder.isRunning() || this.builder.isPending())) {
      this.builder.cancel();
    }
    
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      
      if ("com.symetec.bts.newsong.mp3.Audioplayer_1605928964_387cdd944e.PlaylistManager.action.LOAD".equals(action)) {
        
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.symetec.bts.newsong.mp3.PlaylistManager.extra.FILENAME");
        // Without the extra, a cached playlist older than a day counts as stale.
        long maxAgeMillis = intent.getLongExtra("com.symetec.bts.newsong.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        
        Playlist playlist = null;
        
        // A null or empty filename fails at once, before any loader is created.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else {
          
          playlist = loadPlaylist(filename, maxAgeMillis);
        
          // The result is discarded if the service, the loader or the builder reports
          // cancellation. The builder checked here may be one left over from an earlier EXPAND.
          if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.builder == null || !this.builder.isCancelled())) {
            
            if (playlist != null) {
              Intent localBroadcastIntent = new Intent();
              localBroadcastIntent.setAction("com.symetec.bts.newsong.mp3.Audioplayer_1605928964_387cdd944e.PlaylistManager.broadcast.PLAYLIST_LOADED");
              
              localBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              
              // Stored before the broadcast so receivers that call getCurrentPlaylist see the new
              // playlist.
              setCurrentPlaylist(playlist);
              
              localBroadcastIntent.putExtra("com.symetec.bts.newsong.mp3.PlaylistManager.extra.FILENAME", filename);
              localBroadcastIntent.putExtra("com.symetec.bts.newsong.mp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              
              this.localBroadcastManager.sendBroadcast(localBroadcastIntent);
            } else {
              
              Intent localBroadcastIntent = new Intent();
              localBroadcastIntent.setAction("com.symetec.bts.newsong.mp3.Audioplayer_1605928964_387cdd944e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              localBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The STATUS extra carries whatever loadPlaylist left, such as STALE or NOT_FOUND,
              // so receivers can tell why nothing was loaded.
              localBroadcastIntent.putExtra("com.symetec.bts.newsong.mp3.PlaylistManager.extra.STATUS", this.status.name());
              localBroadcastIntent.putExtra("com.symetec.bts.newsong.mp3.PlaylistManager.extra.FILENAME", filename);
              this.localBroadcastManager.sendBroadcast(localBroadcastIntent);
            } 
          } else {
            
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } 
        }
      
      } else if ("com.symetec.bts.newsong.mp3.Audioplayer_1605928964_387cdd944e.PlaylistManager.action.EXPAND".equals(action)) {
      
        setStatus(PlaylistStatus.EXPANDING);
        
        // Snapshot of the shared field, so later steps use one consistent playlist even if it is
        // replaced meanwhile.
        Playlist existingPlaylist = currentPlaylist;
        
        if (existingPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } else {
          String existingPlaylistID = existingPlaylist.id;
          
          // Each resource ID falls back to 0 when its extra is missing.
          int filesResourceID = intent.getIntExtra("com.symetec.bts.newsong.mp3.PlaylistManager.extra.FILES_RES_ID", 0);
          
          int titlesResourceID = intent.getIntExtra("com.symetec.bts.newsong.mp3.PlaylistManager.extra.TITLES_RES_ID", 0);
          
          int descriptionsResourceID = intent.getIntExtra("com.symetec.bts.newsong.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          
          int trackTypesResourceID = intent.getIntExtra("com.symetec.bts.newsong.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          
          String filename = intent.getStringExtra("com.symetec.bts.newsong.mp3.PlaylistManager.extra.FILENAME");
          
          // A null filename passes this test, because only the empty string is rejected.
          // savePlaylist then reports ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.symetec.bts.newsong.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          
          Playlist playlist = null;
          
          // A CANCEL that arrived before this intent was dequeued skips the build entirely.
          if (this.cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, existingPlaylist.id);
          }
          else {
            
            Resources res = getResources();
            
            if (res != null) {
              // The builder is stored in the field before the track loading starts, so a cancel
              // can reach it.
              this.builder = new Playlist.PlaylistBuilder(existingPlaylist.id, existingPlaylist.name);
              
              String[] files = res.getStringArray(filesResourceID);
              String[] titles = res.getStringArray(titlesResourceID);
              String[] descriptions = res.getStringArray(descriptionsResourceID);
              String[] trackTypes = res.getStringArray(trackTypesResourceID);
              
              // Copies the existing metadata, so the result keeps the same id, name, info,
              // options, settings and extras and differs only by the added tracks.
              this.builder.info = existingPlaylist.info;
              this.builder.options = existingPlaylist.options;
              this.builder.settings = existingPlaylist.settings;
              this.builder.extras = existingPlaylist.extras;
              
              playlist = this.builder.addTracks(files, titles, descriptions, trackTypes).build();
            } 
          }
          
          // Cancellation is checked before success, so a playlist finished after a cancel is
          // thrown away.
          if (this.builder != null && this.builder.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, existingPlaylistID);
          } else if (playlist != null) {
            
            setStatus(PlaylistStatus.EXPANDED);
            
            // AudioService is told first, then the shared field is updated, then listeners are
            // notified.
            AudioService.onPlaylistExpanded(playlist);
            
            Intent localBroadcastIntent = new Intent();
            localBroadcastIntent.setAction("com.symetec.bts.newsong.mp3.Audioplayer_1605928964_387cdd944e.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            
            localBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            
            setCurrentPlaylist(playlist);
            
            localBroadcastIntent.putExtra("com.symetec.bts.newsong.mp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.localBroadcastManager.sendBroadcast(localBroadcastIntent);
            
            if (saveAfterExpanding) {
              
              // Runs on the same worker thread, so the final persisted status becomes SAVED or
              // ERROR_SAVING rather than EXPANDED.
              savePlaylist(playlist, filename);
            }
          
          } else {
            
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, existingPlaylistID);
          } 
        }
      } else if ("com.symetec.bts.newsong.mp3.Audioplayer_1605928964_387cdd944e.PlaylistManager.action.SAVE".equals(action)) {
      
        setStatus(PlaylistStatus.SAVING);
        
        // If no playlist has been loaded or expanded, this is null and savePlaylist reports
        // ERROR_SAVING.
        Playlist playlistToSave = currentPlaylist;
        String filename = intent.getStringExtra("com.symetec.bts.newsong.mp3.PlaylistManager.extra.FILENAME");
        savePlaylist(playlistToSave, filename);
      
      } else if ("com.symetec.bts.newsong.mp3.Audioplayer_1605928964_387cdd944e.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancelling is handled in onStartCommand.
      } 
    } 
  }
  
  /**
   * This prefix covers action and broadcast names only. Extras use the shorter
   * "com.symetec.bts.newsong.mp3.PlaylistManager.extra." prefix.
   */
  public static String getActionPrefix() {
    return "com.symetec.bts.newsong.mp3.Audioplayer_1605928964_387cdd944e.PlaylistManager.";
  }
  
  static Intent createLoadIntent(Context context, String filename) {
    // An explicit intent aimed at this class, with the LOAD action and no data URI.
    Intent result = new Intent("com.symetec.bts.newsong.mp3.Audioplayer_1605928964_387cdd944e.PlaylistManager.action.LOAD", null, context, Audioplayer_1605928964_387cdd944e_PlaylistManager.class);
    
    result.putExtra("com.symetec.bts.newsong.mp3.PlaylistManager.extra.FILENAME", filename);
    
    // A maximum age of 0 turns off the freshness test, so loads started here accept a playlist of
    // any age. A LOAD intent without this extra uses one day instead.
    result.putExtra("com.symetec.bts.newsong.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    
    return result;
  }
  
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist result = null;
    
    this.loader = new Playlist.PlaylistLoader();
    
    try {
      // Taken before loading, so the age is measured from when the request started.
      long now = System.currentTimeMillis();
      
      this.loader.load(this, filename);
      
      // A cancelled loader that has not failed changes no status here and returns null. The caller
      // then sees isCancelled and reports CANCELLED_LOADING.
      if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
        long loadAgeMillis = now - this.loader.timestamp;
        
        // A non-positive maximum age accepts a playlist of any age.
        boolean playlistIsFresh = maxAgeMillis <= 0L || (loadAgeMillis >= 0L && loadAgeMillis <= maxAgeMillis);
        
        if (playlistIsFresh) {
          result = this.loader.readPlaylist(this);
          
          setStatus(PlaylistStatus.FRESH);
          
          AudioService.onPlaylistLoaded(result);
        } else {
          
          setStatus(PlaylistStatus.STALE);
        } 
      } else if (this.loader.hasFailed()) {
        setStatus(PlaylistStatus.ERROR_LOADING);
      } 
    } catch (FileNotFoundException e) {
      
      // This catch must come before the IOException catch, because FileNotFoundException is a
      // subclass and Java rejects an unreachable catch.
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException e) {
      e.printStackTrace();
      
      setStatus(PlaylistStatus.ERROR_LOADING);
    } 
    
    return result;
  }
  
  private void savePlaylist(Playlist playlistToSave, String filename) {
    if (playlistToSave == null || filename == null || "".equals(filename)) {
      
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      
      setStatus(PlaylistStatus.SAVING);
      
      // Replaces this.loader. Because the status is SAVING, onDestroy will not mark this loader
      // cancelled, although a CANCEL in onStartCommand still does.
      this.loader = new Playlist.PlaylistLoader(playlistToSave);
      
      try {
        this.loader.save(this, filename);
        
        // SAVED is recorded only once save returns without an IOException.
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
      }
      catch (IOException e) {
        
        e.printStackTrace();
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      } 
    } 
  }
  
  /**
   * Every status change is persisted at once, before the matching broadcast is sent.
   */
  private void setStatus(PlaylistStatus newStatus) {
    this.status = newStatus;
    
    putStatus("STATUS", this.status);
  }
  
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    
    // This file name must match the one putStatus writes.
    SharedPreferences sharedPrefs = context.getSharedPreferences("com.symetec.bts.newsong.mp3.Audioplayer_1605928964_387cdd944e.PlaylistManager", Context.MODE_PRIVATE);
    
    if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
      // The stored enum name is turned back into the constant. UNKNOWN is returned when no status
      // has ever been stored.
      result = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    
    return result;
  }
  
  private void putStatus(String key, PlaylistStatus status) {
    // Same preferences file and key that getStatus reads.
    SharedPreferences sharedPrefs = getSharedPreferences("com.symetec.bts.newsong.mp3.Audioplayer_1605928964_387cdd944e.PlaylistManager", Context.MODE_PRIVATE);
    
    if (sharedPrefs != null) {
      
      SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
      
      if (prefsEditor != null) {
        prefsEditor.putString(key, status.name());
        // commit writes synchronously, so a receiver calling getStatus on a broadcast sent
        // afterwards reads the new value.
        prefsEditor.commit();
      } 
    } 
  }
  
  private void broadcastSaved(String filename) {
    Intent localBroadcastIntent = new Intent();
    localBroadcastIntent.setAction("com.symetec.bts.newsong.mp3.Audioplayer_1605928964_387cdd944e.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localBroadcastIntent.putExtra("com.symetec.bts.newsong.mp3.PlaylistManager.extra.FILENAME", filename);
    this.localBroadcastManager.sendBroadcast(localBroadcastIntent);
  }
  
  private void broadcastError(String filename, String playlistId) {
    Intent localBroadcastIntent = new Intent();
    localBroadcastIntent.setAction("com.symetec.bts.newsong.mp3.Audioplayer_1605928964_387cdd944e.PlaylistManager.broadcast.ERROR");
    
    localBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Always carries the current status name, while the filename and playlist id are added only
    // when non-null.
    localBroadcastIntent.putExtra("com.symetec.bts.newsong.mp3.PlaylistManager.extra.STATUS", this.status.name());
    
    if (filename != null) {
      localBroadcastIntent.putExtra("com.symetec.bts.newsong.mp3.PlaylistManager.extra.FILENAME", filename);
    }
    
    if (playlistId != null) {
      localBroadcastIntent.putExtra("com.symetec.bts.newsong.mp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    
    this.localBroadcastManager.sendBroadcast(localBroadcastIntent);
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  /**
   * Package-visible so other components can replace the shared playlist directly.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  /**
   * These helpers read the persisted status rather than an instance field, so they work from any
   * context that shares this app's preferences.
   */
  static boolean isExpanding(ContextWrapper context) {
    return (getStatus(context) == PlaylistStatus.EXPANDING);
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      
      String action = intent.getAction();
      
      // Handled here on the main thread because onHandleIntent would only see CANCEL after every
      // intent queued before it had finished.
      if ("com.symetec.bts.newsong.mp3.Audioplayer_1605928964_387cdd944e.PlaylistManager.action.CANCEL".equals(action)) {
        this.cancelled = true;
        
        if (this.loader != null) {
          this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        
        if (this.builder != null)
        {
          this.builder.cancel();
        }
        
        // Stopping leads to onDestroy, which cancels again whatever is still pending or running.
        stopSelf();
      } 
    } 
    
    // The superclass still queues every intent, including CANCEL, which onHandleIntent then
    // ignores.
    return super.onStartCommand(intent, flags, startId);
  }
}
