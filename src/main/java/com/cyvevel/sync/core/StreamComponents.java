/*
 * Groups a media source, a data source and an extractor output into one holder whose final fields
 * are set once by the constructor.
 */
package com.cyvevel.sync.core;

public final class StreamComponents {
    public final MediaSourceBase mediaSource;
    public final DataSource dataSource;
    public final AccountRepo extractorOutput;

    public StreamComponents(
            MediaSourceBase mediaSource,
            DataSource dataSource,
            AccountRepo extractorOutput) {
        this.mediaSource = mediaSource;
        this.dataSource = dataSource;
        this.extractorOutput = extractorOutput;
    }
}
