package com.symetec.bts.newsong.mp3;

final class Audioplayer_1605928964_55748ab391$16
  implements ItemLoader.LoadListener
{
  final Audioplayer_1605928964_55748ab391 player;
  final AudioItem item;
  
  Audioplayer_1605928964_55748ab391$16(Audioplayer_1605928964_55748ab391 player, AudioItem item) {
    this.player = player;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(LoadResult loadResult) {
    this.player.onLoadFinished(this.item, loadResult);
  }

  @Override
  public final void onMessage(String message, int messageCode) {
    // Only codes -3 and -1 are kept as the last error message. All other codes are dropped.
    if (messageCode == -3 || messageCode == -1) {
      this.player.lastErrorMessage = message;
    }
  }
}
