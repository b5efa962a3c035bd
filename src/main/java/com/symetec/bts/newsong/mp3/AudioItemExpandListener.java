/*
 * Pushes the outcome of expanding one AudioItem into the owner's play bar. It clears dialog 3 and
 * the wait dialog, then sets the top line from the item's title and the middle, description and
 * bottom lines from the result, or blanks when there is none. It then redraws the bar, flags the
 * track as a chapter track and shows dialog 2.
 */
package com.symetec.bts.newsong.mp3;

final class AudioItemExpandListener implements ExpandListener
{
    final Audioplayer_1605928964_387cdd944e owner;
    final AudioItem item;

    AudioItemExpandListener(final Audioplayer_1605928964_387cdd944e owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onExpanded(final ExpandResult result)
    {
        owner.removeDialog(3);
        owner.showOrDismissWaitDialog();
        owner.playBarTextTop = item.title;
        // A null result blanks the three lines instead of leaving the previous item's text on the
        // bar.
        if (null != result)
        {
            owner.playBarTextMiddle = result.middleText;
            owner.playBarTextDescription = result.description;
            owner.playBarTextBottom = result.bottomText;
        }
        else
        {
            owner.playBarTextMiddle = "";
            owner.playBarTextDescription = "";
            owner.playBarTextBottom = "";
        }
        owner.playBarTextBottom2 = "";
        owner.playBarTextExtraNewLineChar = item.extraNewLineChar;
        owner.updatePlayBar();
        // The flag is set before the widget update runs; AudioItemUpdateRunnable does these two
        // steps in the reverse order and clears the flag.
        owner.isChapterTrack = true;
        owner.handleForwardAndBackWidgetsForChapters();
        owner.showDialog(2);
    }
}
