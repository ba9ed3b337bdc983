/*
 * Groups a media source, a listener and a session client in one holder whose references are fixed
 * at construction.
 */
package com.cyvevel.sync.core;

public final class ServiceBundle {

    public final MediaSourceBase player;
    public final Listener listener;
    public final SessionClient membership;

    public ServiceBundle(MediaSourceBase player, Listener listener, SessionClient membership) {
        this.player = player;
        this.listener = listener;
        this.membership = membership;
    }
}
