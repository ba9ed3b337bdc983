/*
 * Creates the primary Resource on first request through createPrimary and then returns the cached
 * one; the synchronized getter keeps two threads from both creating it.
 */
package com.cyvevel.sync.core;

public abstract class LazyProvider {

    public Resource resourceValue;
    public Secondary secondaryValue;

    public final synchronized Resource getOrCreatePrimary() {
        if (resourceValue == null) {
            resourceValue = createPrimary();
        }
        return resourceValue;
    }

    public abstract Resource createPrimary();

    public abstract Secondary createSecondary();
}
