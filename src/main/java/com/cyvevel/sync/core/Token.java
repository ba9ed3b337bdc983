package com.cyvevel.sync.core;

/** An identity only: TransferActivity's pending push-channel back-off, checked by TaskDispatcher 26. */
public final class Token {
}
