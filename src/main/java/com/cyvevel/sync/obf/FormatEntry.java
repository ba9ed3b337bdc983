/*
 * Holds a FormatInfo and a ConfigInfo together in two final fields, neither null-checked.
 */
package com.cyvevel.sync.obf;

public final class FormatEntry {

    public final FormatInfo format;
    public final ConfigInfo config;

    public FormatEntry(FormatInfo format, ConfigInfo config) {
        this.format = format;
        this.config = config;
    }
}
