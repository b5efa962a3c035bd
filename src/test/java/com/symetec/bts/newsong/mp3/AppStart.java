package com.symetec.bts.newsong.mp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** mvn -q test -Dtest=AppStart -Dtrack=/abs/file.mp3 [-Dtags="title=..;artist=..;album=.."] */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void run() throws Exception {
        final String track = System.getProperty("track");
        tag(track, System.getProperty("tags", ""));
        System.out.println("== 387cdd944e\n" + screen(open(Audioplayer_1605928964_387cdd944e.class, track)));
        System.out.println("== 55748ab391\n" + screen(open(Audioplayer_1605928964_55748ab391.class, track)));
    }

    // Plays the device's tag reader: name=value pairs, name as in MediaMetadataRetriever.METADATA_KEY_*.
    static void tag(final String path, final String tags) throws Exception {
        for (String tag : tags.split(";")) {
            final String[] kv = tag.split("=", 2);
            if (kv.length == 2) {
                ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.class
                        .getField("METADATA_KEY_" + kv[0].trim().toUpperCase()).getInt(null), kv[1]);
            }
        }
    }

    // Starts the activity as a file manager's ACTION_VIEW would and waits for its loader.
    static Activity open(final Class<? extends Activity> c, final String path) throws Exception {
        final Activity a = Robolectric.buildActivity(c,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(path)))).setup().get();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof ItemLoader) {
                t.join(5000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    // The views of the screen, its showing dialogs and the latest toast, one per line.
    static String screen(final Activity a) {
        final StringBuilder s = new StringBuilder();
        final ViewGroup g = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < g.getChildCount(); i++) {
            final View v = g.getChildAt(i);
            s.append(a.getResources().getResourceEntryName(v.getId())).append(": ").append(v instanceof TextView
                    ? ((TextView) v).getText() : v.getVisibility() == View.VISIBLE ? "shown" : "hidden").append('\n');
        }
        // Robolectric's removeDialog forgets a dialog without dismissing it, unlike the platform,
        // so only the dialogs the activity still holds count.
        for (int id = 2; id <= 3; id++) {
            final Dialog d = shadowOf(a).getDialogById(id);
            if (d != null && d.isShowing()) {
                s.append("dialog ").append(id).append(": ").append(shadowOf((AlertDialog) d).getTitle()).append(" | ")
                        .append(shadowOf((AlertDialog) d).getMessage().toString().replace('\n', '|')).append('\n');
            }
        }
        return s.append("toast: ").append(ShadowToast.getTextOfLatestToast()).toString();
    }
}
