/*
 * Gives BaseTask a concrete type without adding any members.
 */
package com.cyvevel.sync.core;

public final class DefaultTask extends BaseTask {}
