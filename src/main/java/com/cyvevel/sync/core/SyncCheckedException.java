/*
 * A checked exception with no fields, message or extra behaviour.
 */
package com.cyvevel.sync.core;

public final class SyncCheckedException extends Exception {
}
