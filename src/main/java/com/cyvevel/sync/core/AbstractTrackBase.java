/*
 * Abstract base that adds no members to what it inherits from BaseSpec.
 */
package com.cyvevel.sync.core;

public abstract class AbstractTrackBase extends BaseSpec {
}
