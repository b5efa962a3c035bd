package com.symetec.bts.newsong.mp3;

/**
 * The track a player screen shows: its display title and the file it was read from.
 */
final class AudioItem {
    final String title;
    final String location;
    // Appended to the play bar's description line; empty keeps the bar to one line per text.
    final String extraNewLineChar = "";

    AudioItem(final String title, final String location) {
        this.title = title;
        this.location = location;
    }
}
