package com.symetec.bts.newsong.mp3;

import android.widget.Toast;

final class Audioplayer_1605928964_55748ab391$19 implements Runnable {
  final Audioplayer_1605928964_55748ab391 player;

  Audioplayer_1605928964_55748ab391$19(Audioplayer_1605928964_55748ab391 player) {
    this.player = player;
  }
  
  @Override
  public final void run() {
    // Dialog 3 is dismissed before the toast. Duration 1 is Toast.LENGTH_LONG.
    this.player.removeDialog(3);
    Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
  }
}
