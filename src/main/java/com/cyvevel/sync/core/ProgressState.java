/*
 * Mutable holder with public ratio, count and index fields.
 */
package com.cyvevel.sync.core;

public final class ProgressState
{
    public float ratio;
    public int count;
    public int index;
}
