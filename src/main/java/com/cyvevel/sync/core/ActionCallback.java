package com.cyvevel.sync.core;

/** A deferred action without an argument; its value is Unit.INSTANCE where it has none. */
public interface ActionCallback {
    Object invoke();
}
