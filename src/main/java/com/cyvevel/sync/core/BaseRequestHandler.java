/*
 * Subclasses must implement process; handleEvent does nothing unless overridden, and DEFAULT holds
 * one shared NoOpRequestHandler.
 */
package com.cyvevel.sync.core;

public abstract class BaseRequestHandler {

    public abstract void process(Event event);

    public void handleEvent(HttpRequest request, ResponseContext response) { }

    public static final NoOpRequestHandler DEFAULT = new NoOpRequestHandler();
}
