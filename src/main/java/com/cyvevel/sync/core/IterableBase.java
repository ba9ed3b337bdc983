/*
 * Abstract subclass of CollectionCopies that declares no members of its own.
 */
package com.cyvevel.sync.core;

public abstract class IterableBase extends CollectionCopies
{
}
