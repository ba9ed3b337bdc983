package com.cyvevel.sync.obf;

/** A float that a callback writes and another reads. */
public final class ub0 {
    public float value;
}
