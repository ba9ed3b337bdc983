package com.cyvevel.sync.core;

import java.util.List;
import java.util.Map;

/** One stored scan: its files, and their FileInfo by path. */
public final class ScanJob {
    public final List files;
    public final Map infos;

    public ScanJob(List files, Map infos) {
        this.files = files;
        this.infos = infos;
    }
}
