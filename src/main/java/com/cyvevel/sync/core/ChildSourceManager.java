/*
 * Manages child media sources keyed by Integer and forwards this source's lifecycle calls to them.
 * prepareChildSource stores a holder with the child, a Listener and a SessionClient, subscribes
 * the SessionClient to the child's media and DRM events on this.handler, then prepares the child
 * with this source's event listener and session. onStart, onStop and onRelease pass enable,
 * disable and release to every stored child. onReset undoes each registration and empties the map.
 * Subclasses supply period creation and the handling of child timeline updates.
 */
package com.cyvevel.sync.core;

import android.os.Handler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ChildSourceManager extends MediaSourceBase {
    public Handler handler;
    public EventDispatcher eventListener;
    /**
     * Maps each child key to a ServiceBundle holding the child source, its Listener and its
     * SessionClient.
     */
    public final HashMap childHolders = new HashMap();

    @Override
    public final void onStart() {
        Iterator<ServiceBundle> it = this.childHolders.values().iterator();
        while (it.hasNext()) {
            ServiceBundle holder = it.next();
            MediaSourceBase source = holder.player;
            Listener listener = holder.listener;
            source.enable(listener);
        }
    }

    @Override
    public final void onStop() {
        Iterator<ServiceBundle> it = this.childHolders.values().iterator();
        while (it.hasNext()) {
            ServiceBundle holder = it.next();
            MediaSourceBase source = holder.player;
            Listener listener = holder.listener;
            source.disable(listener);
        }
    }

    @Override
    public void onRelease() {
        Iterator<ServiceBundle> it = this.childHolders.values().iterator();
        while (it.hasNext()) {
            it.next().player.onRelease();
        }
    }

    @Override
    public void onReset() {
        HashMap map = this.childHolders;
        Iterator<ServiceBundle> it = map.values().iterator();
        while (it.hasNext()) {
            ServiceBundle holder = it.next();
            MediaSourceBase mediaSource = holder.player;
            SessionClient sessionClient = holder.membership;
            Listener listener = holder.listener;
            // Each child is released and unsubscribed before the map is cleared, so no stale
            // SessionClient keeps receiving events.
            mediaSource.releaseSource(listener);
            mediaSource.removeEventListener(sessionClient);
            mediaSource.removeDrmEventListener(sessionClient);
        }
        map.clear();
    }

    /**
     * Identity defaults that a subclass may override to remap a seek position or window index for
     * the given child key.
     */
    public long getAdjustedSeekPositionUs(long positionUs, Object obj) {
        return positionUs;
    }

    public int getWindowIndex(int windowIndex, Object obj) {
        return windowIndex;
    }

    public abstract PeriodId createMediaPeriod(Object obj, PeriodId mediaPeriodId);

    public abstract void onChildSourceInfo(Object obj, MediaSourceBase mediaSource, BaseTimeline baseTimeline);

    public final void prepareChildSource(final Integer num, MediaSourceBase mediaSource) {
        HashMap holders = this.childHolders;
        // Each key may be prepared only once; a repeated key fails the argument check.
        Assertions.checkArgument(!holders.containsKey(num));
        final Listener listener = new Listener(this, num);
        SessionClient sessionClient = new SessionClient();
        sessionClient.state = this;
        // The SessionClient gets its own dispatchers built over this source's listener lists, with
        // the child key stored in api.
        sessionClient.store = new MediaEventDispatcher((CopyOnWriteArrayList) this.eventDispatcher.listeners, 0, null);
        sessionClient.dispatcher = new DrmEventDispatcher(this.drmEventDispatcher.listeners, 0, null);
        sessionClient.api = num;
        holders.put(num, new ServiceBundle(mediaSource, listener, sessionClient));
        Handler handler = this.handler;
        // The getClass calls throw NullPointerException early if handler or a dispatcher is
        // missing, so handler must be set before any child is prepared.
        handler.getClass();
        mediaSource.getClass();
        MediaEventDispatcher eventDispatcher = mediaSource.eventDispatcher;
        eventDispatcher.getClass();
        CopyOnWriteArrayList listeners = (CopyOnWriteArrayList) eventDispatcher.listeners;
        MediaListenerEntry entry = new MediaListenerEntry();
        entry.handler = handler;
        entry.listener = sessionClient;
        listeners.add(entry);
        Handler drmHandler = this.handler;
        drmHandler.getClass();
        DrmEventDispatcher dispatcher = mediaSource.drmEventDispatcher;
        dispatcher.getClass();
        CopyOnWriteArrayList drmListeners = dispatcher.listeners;
        DrmListenerEntry drmEntry = new DrmListenerEntry();
        drmEntry.handler = drmHandler;
        drmEntry.listener = sessionClient;
        drmListeners.add(drmEntry);
        EventDispatcher eventListener = this.eventListener;
        SessionHolder session = this.session;
        // session must already be set; otherwise the check fails before the child is prepared.
        Assertions.checkNotNull(session);
        mediaSource.prepareSource(listener, eventListener, session);
        // While no caller has this source enabled, the new child is kept disabled too.
        if (enabledListeners.isEmpty()) {
            mediaSource.disable(listener);
        }
    }
}
