/*
 * Abstract base that only ties subclasses to the marker interface.
 */
package com.cyvevel.sync.core;

public abstract class AbstractTrackSource implements MarkerInterface {
    public AbstractTrackSource() {
    }
}
