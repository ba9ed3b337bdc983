/*
 * Declares an empty final class with no fields or methods.
 */
package com.cyvevel.sync.core;

public final class Placeholder {}
