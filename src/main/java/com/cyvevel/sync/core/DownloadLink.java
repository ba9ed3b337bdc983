/*
 * An immutable pair of a URL and a raw header map; the constructor keeps the map reference as
 * given.
 */
package com.cyvevel.sync.core;

import java.util.Map;

/** Where a file's bytes are fetched, with the headers the drive asks for. */
public final class DownloadLink {
    public final String url;
    public final Map headers;

    public DownloadLink(String url, Map headers) {
        this.url = url;
        this.headers = headers;
    }
}
