package com.cyvevel.sync.core;

import android.app.Activity;

import androidx.core.app.ComponentActivity;

/**
 * Helper for moving an activity's lifecycle registry to the state that follows a lifecycle event
 */
public abstract class LifecycleHelper {
    /**
     * Drive the State to the one targeted by the Event
     * @param activity Activity's lifecycle need to handle
     * @param event Event within the activity's lifecycle
     */
    public static void dispatchLifecycleEvent(Activity activity, Event event) {
        // Activities that are not a ComponentActivity, or whose registry is null, are left
        // unchanged.
        if (activity instanceof ComponentActivity) {
            LifecycleRegistry registry = ((ComponentActivity) activity).mLifecycleRegistry;
            if (registry != null) {
                registry.enforceMainThreadIfNeeded("handleLifecycleEvent");
                State state;
                // Events that move down land in the state below the one being left: ON_STOP gives
                // CREATED and ON_PAUSE gives STARTED. Any other event throws after the thread
                // check has already run.
                switch (event) {
                    case ON_CREATE:
                    case ON_STOP:
                        state = State.CREATED;
                        break;
                    case ON_START:
                    case ON_PAUSE:
                        state = State.STARTED;
                        break;
                    case ON_RESUME:
                        state = State.RESUMED;
                        break;
                    case ON_DESTROY:
                        state = State.DESTROYED;
                        break;
                    default:
                        throw new IllegalArgumentException(event + " has no target state");
                }
                registry.moveToState(state);
            }
        }
    }
}
