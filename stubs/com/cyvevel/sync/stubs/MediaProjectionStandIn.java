package com.cyvevel.sync.stubs;

import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;

import java.lang.reflect.Proxy;

/**
 * Stands in for the system's screen capture grant: the token that the consent dialog
 * (MediaProjectionManager.createScreenCaptureIntent) returns in its result and that
 * getMediaProjection turns into a MediaProjection. Robolectric has no media projection service.
 * The grant starts, lets virtual displays be made, and can be stopped or revoked as the system
 * does.
 */
public final class MediaProjectionStandIn {
    private IMediaProjectionCallback callback;
    public boolean started;
    public boolean stopped;

    /** The consent dialog's result data, carrying a new grant. */
    public Intent consent() {
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[] {IMediaProjection.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "start":
                            started = true;
                            callback = (IMediaProjectionCallback) args[0];
                            return null;
                        case "stop":
                            stopped = true;
                            return null;
                        case "isValid":
                        case "canProjectVideo":
                            return true;
                        case "applyVirtualDisplayFlags":
                            return args[0];
                        case "asBinder":
                            return null;
                        default:
                            Class<?> type = method.getReturnType();
                            return type == boolean.class ? Boolean.FALSE : type == int.class ? Integer.valueOf(0) : null;
                    }
                });
        Binder token = new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return projection;
            }
        };
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return new Intent().putExtras(extras);
    }

    /** The system ends the grant (another app began capturing, or the user revoked it). */
    public void revoke() throws Exception {
        callback.onStop();
    }
}
