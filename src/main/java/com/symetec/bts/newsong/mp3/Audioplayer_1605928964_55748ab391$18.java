package com.symetec.bts.newsong.mp3;

final class Audioplayer_1605928964_55748ab391$18 implements Runnable {
  final Audioplayer_1605928964_55748ab391 player;
  final AudioItem item;

  Audioplayer_1605928964_55748ab391$18(Audioplayer_1605928964_55748ab391 player, AudioItem item) {
    this.player = player;
    this.item = item;
  }
  
  @Override
  public final void run() {
    // Same result as a null ExpandResult: only the track title and location are kept, and the rest
    // are blanked.
    this.player.removeDialog(3);
    this.player.showOrDismissWaitDialog();
    this.player.handleForwardAndBackWidgetsForChapters();
    
    this.player.infoTrackTitle = this.item.title;
    this.player.infoTitle = "";
    this.player.infoSubtitle = "";
    this.player.infoDescription = "";
    this.player.infoNote = "";
    this.player.infoLocation = this.item.location;
    
    this.player.updateTrackInfo();
    
    // infoReady must be true before dialog 2 is shown.
    this.player.infoReady = true;
    this.player.showDialog(2);
  }
}
