/*
 * Player screen that reads the opened track's tags on a loader thread and shows them in six info
 * fields and an info dialog. onCreate shows wait dialog 3 and starts an ItemLoader with
 * InfoLoadListener. The loader calls onLoadFinished from its own thread, which posts one of three
 * handlers to the main thread: InfoErrorRunnable for a failed read, InfoUpdateRunnable for an
 * untagged track, or InfoExpandListener for a tagged one. Each success handler fills the info
 * fields, calls updateTrackInfo, sets infoReady and only then calls showDialog(2), since
 * onCreateDialog builds that dialog from those fields.
 */
package com.symetec.bts.newsong.mp3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Player screen opened on an audio file (ACTION_VIEW): shows the track's tags as info fields.
 */
public class Audioplayer_1605928964_55748ab391 extends Activity {
    /**
     * These fields stay null until a success handler fills them, and onCreateDialog joins them,
     * one per line, for dialog 2.
     */
    String infoTrackTitle;
    String infoTitle;
    String infoSubtitle;
    String infoDescription;
    String infoNote;
    String infoLocation;
    /**
     * Set only on the main thread, after the fields are filled; it gates dialog 2 and the back and
     * forward widgets.
     */
    boolean infoReady;
    /**
     * Written on the loader thread by InfoLoadListener, holding the latest message for code -1 or
     * -3.
     */
    String lastErrorMessage;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer_55748ab391);
        final Uri track = getIntent().getData();
        if (track != null) {
            // getPath() is the file's path for a file:// Uri and for a bare path alike.
            final AudioItem item = new AudioItem(track.getLastPathSegment(), track.getPath());
            // Shown before the loader starts, so each outcome handler finds a dialog 3 to remove.
            showDialog(3);
            // ItemLoader calls onLoaded at the end of every run, after any failure message, so
            // onLoadFinished runs once per load.
            new ItemLoader(item.location, new InfoLoadListener(this, item)).start();
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Id 3 is the wait dialog; any other id, here 2, is the track info dialog.
        if (id == 3) {
            return new AlertDialog.Builder(this).setMessage(R.string.loading_track_info).create();
        }
        // Until the loader has filled the fields there is nothing to show.
        return infoReady ? new AlertDialog.Builder(this).setTitle(R.string.track_info)
                .setMessage(TextUtils.join("\n", new String[] {infoTrackTitle, infoTitle,
                        infoSubtitle, infoDescription, infoNote, infoLocation}))
                .create() : null;
    }

    /**
     * A null result means the file was unreadable or not audio; a LoadResult with a null
     * expandResult means a readable file with no tags.
     */
    void onLoadFinished(final AudioItem item, final LoadResult result) {
        // The loader calls from its own thread; views and dialogs belong to the main one.
        if (result == null) {
            runOnUiThread(new InfoErrorRunnable(this));
        } else if (result.expandResult == null) {
            runOnUiThread(new InfoUpdateRunnable(this, item));
        } else {
            final ExpandListener listener = new InfoExpandListener(this, item);
            runOnUiThread(() -> listener.onExpanded(result.expandResult));
        }
    }

    void showOrDismissWaitDialog() {
        // The playlist manager may still be busy after this track's info arrived.
        if (Audioplayer_1605928964_55748ab391_PlaylistManager.isLoading(this)
                || Audioplayer_1605928964_55748ab391_PlaylistManager.isSaving(this)) {
            showDialog(3);
        } else {
            removeDialog(3);
        }
    }

    void updateTrackInfo() {
        setText(R.id.info_track_title, infoTrackTitle);
        setText(R.id.info_title, infoTitle);
        setText(R.id.info_subtitle, infoSubtitle);
        setText(R.id.info_description, infoDescription);
        setText(R.id.info_note, infoNote);
        setText(R.id.info_location, infoLocation);
    }

    void handleForwardAndBackWidgetsForChapters() {
        // This screen keeps no chapter flag: the widgets follow the info being ready.
        final int visibility = infoReady ? View.VISIBLE : View.GONE;
        findViewById(R.id.back).setVisibility(visibility);
        findViewById(R.id.forward).setVisibility(visibility);
    }

    private void setText(final int id, final String text) {
        ((TextView) findViewById(id)).setText(text);
    }

    static final class InfoLoadListener implements ItemLoader.LoadListener {
        final Audioplayer_1605928964_55748ab391 player;
        final AudioItem item;

        InfoLoadListener(Audioplayer_1605928964_55748ab391 player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void onLoaded(LoadResult loadResult) {
            this.player.onLoadFinished(this.item, loadResult);
        }

        @Override
        public final void onMessage(String message, int messageCode) {
            // -1 comes from a file that can't be read, -3 from a file the retriever rejects as
            // audio; any other code is ignored.
            if (messageCode == -3 || messageCode == -1) {
                this.player.lastErrorMessage = message;
            }
        }
    }

    static final class InfoExpandListener implements ExpandListener {
        final Audioplayer_1605928964_55748ab391 player;
        final AudioItem item;

        InfoExpandListener(Audioplayer_1605928964_55748ab391 player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void onExpanded(ExpandResult expandResult) {
            // Removing dialog 3 first lets showOrDismissWaitDialog show it again while the
            // playlist manager is still loading or saving.
            this.player.removeDialog(3);
            this.player.showOrDismissWaitDialog();

            this.player.infoTrackTitle = this.item.title;

            if (expandResult != null) {
                this.player.infoTitle = expandResult.title;
                this.player.infoSubtitle = expandResult.subtitle;
                this.player.infoDescription = expandResult.description;
            } else {
                // Empty strings rather than null, so the joined dialog message shows blank lines
                // instead of the word null.
                this.player.infoTitle = "";
                this.player.infoSubtitle = "";
                this.player.infoDescription = "";
            }
            this.player.infoNote = "";

            this.player.infoLocation = this.item.location;

            this.player.updateTrackInfo();

            // Set after updateTrackInfo but before the widget update and showDialog(2), because
            // both of those read it.
            this.player.infoReady = true;
            this.player.handleForwardAndBackWidgetsForChapters();
            this.player.showDialog(2);
        }
    }

    static final class InfoUpdateRunnable implements Runnable {
        final Audioplayer_1605928964_55748ab391 player;
        final AudioItem item;

        InfoUpdateRunnable(Audioplayer_1605928964_55748ab391 player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void run() {
            this.player.removeDialog(3);
            this.player.showOrDismissWaitDialog();
            this.player.handleForwardAndBackWidgetsForChapters();

            this.player.infoTrackTitle = this.item.title;
            // An untagged track gets blank tag lines; only its title and location carry text.
            this.player.infoTitle = "";
            this.player.infoSubtitle = "";
            this.player.infoDescription = "";
            this.player.infoNote = "";
            this.player.infoLocation = this.item.location;

            this.player.updateTrackInfo();

            this.player.infoReady = true;
            this.player.showDialog(2);
        }
    }

    static final class InfoErrorRunnable implements Runnable {
        final Audioplayer_1605928964_55748ab391 player;

        InfoErrorRunnable(Audioplayer_1605928964_55748ab391 player) {
            this.player = player;
        }

        @Override
        public final void run() {
            // Dialog 3 is dismissed before the toast.
            this.player.removeDialog(3);
            Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
