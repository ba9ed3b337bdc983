package com.cyvevel.sync.core;

import android.media.AudioManager;
import android.widget.ScrollView;

import com.cyvevel.sync.MainActivity;
import com.cyvevel.sync.TransferActivity;
import com.cyvevel.sync.cloud.CloudUiActivity;

/**
 * type selects the job, target is cast per case, and value means something different in each case.
 * The constructor takes (value, type, target), not the field order.
 */
public final class MainThreadTask implements Runnable {
    public final int type;
    public final Object target;
    public final int value;

    public MainThreadTask(int value, int type, Object target) {
        this.type = type;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (type) {
            case 0: {
                AudioFocusListener listener = (AudioFocusListener) target;
                int focusChange = value;
                AudioFocusManager afm = listener.owner;
                switch (focusChange) {
                    // On permanent loss the player is updated with -1 and focus is abandoned. The
                    // second argument is 2 if it was set to play, else 1.
                    case AudioManager.AUDIOFOCUS_LOSS:
                        RendererHolder renderer = afm.listener;
                        if (renderer != null) {
                            PlayerImpl player = renderer.player;
                            boolean playWhenReady = player.getPlayWhenReady();
                            player.updatePlayWhenReady(-1, playWhenReady ? 2 : 1, playWhenReady);
                        }
                        afm.abandonFocus();
                        break;
                    // Transient loss updates the player with 0 and keeps focus, in state 2.
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        RendererHolder renderer2 = afm.listener;
                        if (renderer2 != null) {
                            PlayerImpl player2 = renderer2.player;
                            boolean playWhenReady = player2.getPlayWhenReady();
                            player2.updatePlayWhenReady(0, playWhenReady ? 2 : 1, playWhenReady);
                        }
                        afm.setFocusState(2);
                        break;
                    // Ducking only changes the focus state; the player is not touched.
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        afm.setFocusState(3);
                        break;
                    case AudioManager.AUDIOFOCUS_GAIN:
                        // The state is set before the player is told to resume.
                        afm.setFocusState(1);
                        RendererHolder renderer3 = afm.listener;
                        if (renderer3 != null) {
                            PlayerImpl player3 = renderer3.player;
                            player3.updatePlayWhenReady(1, 1, player3.getPlayWhenReady());
                        }
                        break;
                    default:
                        // Unknown focus changes are only logged.
                        Warnings.warnUnknown(focusChange, "Unknown focus change type: ", "AudioFocusManager");
                        break;
                }
                break;
            }
            case 1: {
                ScrollView scrollView = (ScrollView) target;
                int y = value;
                int colorBackground = CloudUiActivity.colorBackground;
                scrollView.scrollTo(0, y);
                break;
            }
            case 2: {
                MainActivity activity = (MainActivity) target;
                int targetY = value;
                ScrollView scrollView = activity.contentScroll;
                if (scrollView != null) {
                    scrollView.scrollTo(0, targetY);
                }
                break;
            }
            case 3: {
                TimerHolder holder = (TimerHolder) target;
                int eventFlag = value;
                ListenerSet2 listeners = holder.listenerSet;
                // Acts only when the listener set is released and its flags equal eventFlag.
                if (!listeners.released || listeners.flags != eventFlag) {
                    break;
                }
                // During a run the refresh is only marked dirty. Otherwise the queued refresh is
                // removed so it does not run a second time after refresh().
                if (holder.running) {
                    holder.dirty = true;
                } else {
                    holder.handler.removeCallbacks(holder.refreshRunnable);
                    holder.refresh();
                }
                break;
            }
            default: {
                TransferActivity activity = (TransferActivity) target;
                int version = value;
                // Tasks from an older session are ignored. The current one refreshes with no
                // delay.
                if (TransferActivity.isCurrentSession(activity, version)) {
                    activity.scheduleRefresh(0L);
                }
            }
        }
    }
}
