package com.symetec.bts.newsong.mp3;

/**
 * What ItemLoader read from a readable track; expandResult is null when the track has no tags.
 */
final class LoadResult {
    final ExpandResult expandResult;

    LoadResult(final ExpandResult expandResult) {
        this.expandResult = expandResult;
    }
}
