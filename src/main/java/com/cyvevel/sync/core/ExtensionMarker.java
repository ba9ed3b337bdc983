/*
 * An empty interface with no methods, so implementing it only adds a type.
 */
package com.cyvevel.sync.core;

public interface ExtensionMarker {
}
