package com.priderex.bupeng.voicechat;

import android.widget.Toast;

final class Audio487891ErrorTask implements Runnable {
    final /* synthetic */ Audio487891 this$0;
    
    Audio487891ErrorTask(final Audio487891 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
