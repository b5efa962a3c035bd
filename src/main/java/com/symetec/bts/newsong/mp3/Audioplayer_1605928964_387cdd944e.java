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
 * Player screen opened on an audio file (ACTION_VIEW): shows the track's tags in its play bar.
 */
public class Audioplayer_1605928964_387cdd944e extends Activity {
    String playBarTextTop;
    String playBarTextMiddle;
    String playBarTextDescription;
    String playBarTextBottom;
    String playBarTextBottom2;
    String playBarTextExtraNewLineChar;
    boolean isChapterTrack;
    String lastToast;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer_387cdd944e);
        final Uri track = getIntent().getData();
        // The launcher entry carries no track and leaves the play bar empty.
        if (track != null) {
            // getPath() is the file's path for a file:// Uri and for a bare path alike.
            final AudioItem item = new AudioItem(track.getLastPathSegment(), track.getPath());
            showDialog(3);
            new ItemLoader(item.location, new AudioItemLoadListener(this, item)).start();
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        if (id == 3) {
            return new AlertDialog.Builder(this).setMessage(R.string.loading_track_info).create();
        }
        return new AlertDialog.Builder(this).setTitle(R.string.track_info)
                .setMessage(TextUtils.join("\n", new String[] {playBarTextTop, playBarTextMiddle,
                        playBarTextDescription, playBarTextBottom, playBarTextBottom2}))
                .create();
    }

    void onLoadFinished(final AudioItem item, final LoadResult result) {
        // The loader calls from its own thread; views and dialogs belong to the main one.
        if (result == null) {
            runOnUiThread(new TrackInfoErrorRunnable(this));
        } else if (result.expandResult == null) {
            runOnUiThread(new AudioItemUpdateRunnable(this, item));
        } else {
            final ExpandListener listener = new AudioItemExpandListener(this, item);
            runOnUiThread(() -> listener.onExpanded(result.expandResult));
        }
    }

    void showOrDismissWaitDialog() {
        // The playlist manager may still be busy after this track's info arrived.
        if (Audioplayer_1605928964_387cdd944e_PlaylistManager.isLoadingOrExpanding(this)
                || Audioplayer_1605928964_387cdd944e_PlaylistManager.isSavingOrExpanding(this)) {
            showDialog(3);
        } else {
            removeDialog(3);
        }
    }

    void updatePlayBar() {
        setText(R.id.play_bar_top, playBarTextTop);
        setText(R.id.play_bar_middle, playBarTextMiddle);
        setText(R.id.play_bar_description, playBarTextDescription + playBarTextExtraNewLineChar);
        setText(R.id.play_bar_bottom, playBarTextBottom);
        setText(R.id.play_bar_bottom2, playBarTextBottom2);
    }

    void handleForwardAndBackWidgetsForChapters() {
        final int visibility = isChapterTrack ? View.VISIBLE : View.GONE;
        findViewById(R.id.back).setVisibility(visibility);
        findViewById(R.id.forward).setVisibility(visibility);
    }

    private void setText(final int id, final String text) {
        ((TextView) findViewById(id)).setText(text);
    }
}
