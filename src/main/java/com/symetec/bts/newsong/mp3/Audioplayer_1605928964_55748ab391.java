package com.symetec.bts.newsong.mp3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

/**
 * Player screen opened on an audio file (ACTION_VIEW): shows the track's tags as info fields.
 * No anonymous classes here: the top-level Audioplayer_1605928964_55748ab391$16..$19 own those
 * class names.
 */
public class Audioplayer_1605928964_55748ab391 extends Activity {
    String infoTrackTitle;
    String infoTitle;
    String infoSubtitle;
    String infoDescription;
    String infoNote;
    String infoLocation;
    boolean infoReady;
    String lastErrorMessage;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer_55748ab391);
        final Uri track = getIntent().getData();
        if (track != null) {
            // getPath() is the file's path for a file:// Uri and for a bare path alike.
            final AudioItem item = new AudioItem(track.getLastPathSegment(), track.getPath());
            showDialog(3);
            new ItemLoader(item.location, new Audioplayer_1605928964_55748ab391$16(this, item)).start();
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        if (id == 3) {
            return new AlertDialog.Builder(this).setMessage(R.string.loading_track_info).create();
        }
        // Until the loader has filled the fields there is nothing to show.
        return infoReady ? new AlertDialog.Builder(this).setTitle(R.string.track_info)
                .setMessage(TextUtils.join("\n", new String[] {infoTrackTitle, infoTitle,
                        infoSubtitle, infoDescription, infoNote, infoLocation}))
                .create() : null;
    }

    void onLoadFinished(final AudioItem item, final LoadResult result) {
        // The loader calls from its own thread; views and dialogs belong to the main one.
        if (result == null) {
            runOnUiThread(new Audioplayer_1605928964_55748ab391$19(this));
        } else if (result.expandResult == null) {
            runOnUiThread(new Audioplayer_1605928964_55748ab391$18(this, item));
        } else {
            final ExpandListener listener = new Audioplayer_1605928964_55748ab391$17(this, item);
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
}
