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
    Audioplayer_1605928964_55748ab391.access$5300(this.player);
    Audioplayer_1605928964_55748ab391.access$5500(this.player);
    
    this.player.infoTrackTitle = this.item.title;
    this.player.infoTitle = "";
    this.player.infoSubtitle = "";
    this.player.infoDescription = "";
    this.player.infoNote = "";
    this.player.infoLocation = this.item.location;
    
    Audioplayer_1605928964_55748ab391.access$5100(this.player);
    
    // infoReady must be true before dialog 2 is shown.
    this.player.infoReady = true;
    this.player.showDialog(2);
  }
}
