package com.symetec.bts.newsong.mp3;

/**
 * The lines the player screens show for a tagged track: the info dialog uses title, subtitle and
 * description, the play bar middleText, description and bottomText.
 */
final class ExpandResult {
    final String title;
    final String subtitle;
    final String description;
    final String middleText;
    final String bottomText;

    ExpandResult(final String title, final String artist, final String album) {
        this.title = title;
        this.subtitle = artist;
        this.description = album;
        this.middleText = title;
        this.bottomText = artist;
    }
}
