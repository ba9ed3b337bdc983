/*
 * Abstract TrackBase subclass that adds no members of its own.
 */
package com.cyvevel.sync.core;

public abstract class AbstractAggregate extends TrackBase {}
