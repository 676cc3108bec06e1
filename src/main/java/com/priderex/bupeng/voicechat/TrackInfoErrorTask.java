/*
 * Runs on the activity to remove dialog 3 and show a long toast that track info could not be
 * fetched.
 */
package com.priderex.bupeng.voicechat;

import android.widget.Toast;

final class TrackInfoErrorTask
  implements Runnable
{
  TrackInfoErrorTask(Audio487880 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  final Audio487880 audio;
}
