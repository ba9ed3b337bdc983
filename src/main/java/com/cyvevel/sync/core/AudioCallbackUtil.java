package com.cyvevel.sync.core;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioManager;
import android.os.Handler;

/**
 * Registering and unregistering must use the same callback instance. "audio" is the AUDIO_SERVICE
 * name.
 */
public abstract class AudioCallbackUtil {
    /**
     * Callbacks arrive on the handler's thread. A missing service fails with NullPointerException
     * here.
     */
    public static void registerCallback(Context context, AudioDeviceCallback x, Handler handler) {
        Object obj = context.getSystemService("audio");
        AudioManager audioManager = (AudioManager) obj;
        audioManager.getClass();
        audioManager.registerAudioDeviceCallback(x, handler);
    }

    public static void unregisterCallback(Context context, AudioDeviceCallback x) {
        Object obj = context.getSystemService("audio");
        AudioManager audioManager = (AudioManager) obj;
        audioManager.getClass();
        audioManager.unregisterAudioDeviceCallback(x);
    }
}
