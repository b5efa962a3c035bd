package com.symetec.bts.newsong.mp3;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.IOException;

/**
 * Reads a track's tags on its own thread, since the retriever parses the file, and reports to the
 * listener from that thread. A failed read ends with onLoaded(null) after its message.
 */
final class ItemLoader extends Thread {
    interface LoadListener {
        void onLoaded(LoadResult result);

        void onMessage(String text, int code);
    }

    private final String location;
    private final LoadListener listener;

    ItemLoader(final String location, final LoadListener listener) {
        this.location = location;
        this.listener = listener;
    }

    @Override
    public void run() {
        LoadResult result = null;
        if (!new File(location).canRead()) {
            listener.onMessage("Cannot read " + location, -1);
        } else {
            final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(location);
                final String title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
                final String artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
                final String album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
                retriever.release();
                result = new LoadResult((title + artist + album).isEmpty()
                        ? null : new ExpandResult(title, artist, album));
            } catch (final RuntimeException | IOException e) {
                // setDataSource throws for a file the platform can't read as audio; release()
                // only declares IOException since API 29 made the retriever AutoCloseable.
                listener.onMessage("Not audio: " + location + " (" + e.getMessage() + ")", -3);
            }
        }
        listener.onLoaded(result);
    }

    private static String tag(final MediaMetadataRetriever retriever, final int key) {
        final String value = retriever.extractMetadata(key);
        // The screens show these lines as they are, so a missing tag is a blank line, not "null".
        return value == null ? "" : value;
    }
}
