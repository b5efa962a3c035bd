/*
 * Receives a track's ExpandResult on the player screen's main thread.
 */
package com.symetec.bts.newsong.mp3;

interface ExpandListener {
    void onExpanded(ExpandResult result);
}
