/*
 * Resets the owner's play bar for an item that is not a chapter track. It shows only the title,
 * blanks the other lines, clears the chapter flag and shows dialog 2.
 */
package com.symetec.bts.newsong.mp3;

final class AudioItemUpdateRunnable implements Runnable
{
    final Audioplayer_1605928964_387cdd944e owner;
    final AudioItem item;

    AudioItemUpdateRunnable(final Audioplayer_1605928964_387cdd944e owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.showOrDismissWaitDialog();
        // This runs while isChapterTrack still holds its previous value, because the flag is
        // cleared only further down.
        owner.handleForwardAndBackWidgetsForChapters();
        owner.playBarTextTop = item.title;
        owner.playBarTextMiddle = "";
        owner.playBarTextDescription = "";
        owner.playBarTextBottom = "";
        owner.playBarTextBottom2 = "";
        owner.playBarTextExtraNewLineChar = item.extraNewLineChar;
        owner.updatePlayBar();
        owner.isChapterTrack = false;
        owner.showDialog(2);
    }
}
