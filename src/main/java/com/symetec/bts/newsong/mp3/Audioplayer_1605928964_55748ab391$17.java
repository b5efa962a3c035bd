package com.symetec.bts.newsong.mp3;

final class Audioplayer_1605928964_55748ab391$17
  implements ExpandListener
{
  final Audioplayer_1605928964_55748ab391 player;
  final AudioItem item;
  
  Audioplayer_1605928964_55748ab391$17(Audioplayer_1605928964_55748ab391 player, AudioItem item) {
    this.player = player;
    this.item = item;
  }
  
  @Override
  public final void onExpanded(ExpandResult expandResult) {
    // Dialog 3 is removed before the info fields are filled.
    this.player.removeDialog(3);
    this.player.showOrDismissWaitDialog();
    
    this.player.infoTrackTitle = this.item.title;
    
    // A null result leaves the title, subtitle and description as empty strings, so these fields
    // are never null.
    if (expandResult != null) {
      this.player.infoTitle = expandResult.title;
      this.player.infoSubtitle = expandResult.subtitle;
      this.player.infoDescription = expandResult.description;
    } else {
      this.player.infoTitle = "";
      this.player.infoSubtitle = "";
      this.player.infoDescription = "";
    } 
    this.player.infoNote = "";
    
    this.player.infoLocation = this.item.location;
    
    this.player.updateTrackInfo();
    
    // infoReady is set before showDialog(2), which comes last.
    this.player.infoReady = true;
    this.player.handleForwardAndBackWidgetsForChapters();
    this.player.showDialog(2);
  }
}
