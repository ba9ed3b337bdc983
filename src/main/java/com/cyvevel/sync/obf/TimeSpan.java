/*
 * Mutable start and end times plus a cancelled flag, all zero or false at first.
 */
package com.cyvevel.sync.obf;

public final class TimeSpan {
    public long startTime;
    public long endTime;
    public boolean cancelled;
}
