/*
 * Exposes one shared integer array of attribute identifiers; the abstract class holds nothing
 * else.
 */
package com.cyvevel.sync.obf;

public abstract class LayoutStyleable {
    public static final int[] ATTR_IDS = {16842948, 16842987, 16842993, 2130837516, 2130837517, 2130837518, 2130837519, 2130837520, 2130837537, 2130837546, 2130837563, 2130837564};
}
