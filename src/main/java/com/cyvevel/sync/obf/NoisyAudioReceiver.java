/*
 * Listens for the system broadcast that audio is becoming noisy. Rather than acting inside
 * onReceive, it posts itself to the given Handler, so the change runs on that handler's thread.
 * When run, it changes the player's playback state only if the manager's isPlaying flag is still
 * set at that moment.
 */
package com.cyvevel.sync.obf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

public final class NoisyAudioReceiver extends BroadcastReceiver implements Runnable {

    public final NoisyAudioManager owner;

    public final Handler handler;

    public final PlayerListener renderer;

    public NoisyAudioReceiver(NoisyAudioManager owner, Handler handler, PlayerListener renderer) {
        this.owner = owner;
        this.handler = handler;
        this.renderer = renderer;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if ("android.media.AUDIO_BECOMING_NOISY".equals(intent.getAction())) {
            this.handler.post(this);
        }
    }

    @Override
    public final void run() {
        NoisyAudioManager manager = this.owner;
        // Checked at run time, not at receipt, so a pause between the broadcast and the posted run
        // is respected.
        if (manager.isPlaying) {
            this.renderer.player.setPlaybackState(-1, 3, false);
        }
    }
}
