/*
 * Hands the loader's callbacks for one AudioItem to the owner: a finished load goes to
 * onLoadFinished together with the item, and some messages are kept as the owner's lastToast.
 */
package com.symetec.bts.newsong.mp3;

final class AudioItemLoadListener implements ItemLoader.LoadListener
{
    final Audioplayer_1605928964_387cdd944e owner;
    final AudioItem item;

    AudioItemLoadListener(final Audioplayer_1605928964_387cdd944e owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(final LoadResult result)
    {
        owner.onLoadFinished(this.item, result);
    }

    @Override
    public final void onMessage(final String text, final int code)
    {
        // Messages with any other code are dropped, and each qualifying message overwrites the
        // last one.
        if (code == -3 || code == -1)
        {
            owner.lastToast = text;
        }
    }
}
