/*
 * TransferSocketCallback implements it, ignoring its argument and answering Unit.INSTANCE.
 */
package com.cyvevel.sync.core;

/** A callback that takes one value and answers one; its value is Unit.INSTANCE where it has none. */
public interface ValueFunction {
    Object invoke(Object value);
}
