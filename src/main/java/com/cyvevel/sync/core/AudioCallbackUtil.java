/*
 * Registers an audio device callback with the system AudioManager, and later removes it. Each call
 * looks the manager up again from the given context.
 */
package com.cyvevel.sync.core;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioManager;
import android.os.Handler;

/**
 * Registering and unregistering must use the same callback instance.
 */
public abstract class AudioCallbackUtil {
    public static void registerCallback(Context context, AudioDeviceCallback callback, Handler handler) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // getClass() throws NullPointerException here if the audio service lookup returned null,
        // before anything is registered.
        audioManager.getClass();
        audioManager.registerAudioDeviceCallback(callback, handler);
    }

    public static void unregisterCallback(Context context, AudioDeviceCallback callback) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.getClass();
        audioManager.unregisterAudioDeviceCallback(callback);
    }
}
