/*
 * Streams a progressive media resource from a URI into an extractor, reopening the upstream source
 * at the last recorded byte position until the extractor stops returning 0 or the load is
 * cancelled. When ICY headers give a metadata interval, the input is wrapped and a metadata track
 * is added to the host before extraction starts. Reads wait on the shared openingLock gate and
 * post progress to the host's handler.
 */
package com.cyvevel.sync.core;

import android.net.Uri;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Map;

public final class ProgressiveMediaLoader implements Loadable {
    public boolean pendingReset;
    public volatile boolean loadCanceled;
    public final Uri uri;
    public final DataSource dataSource;
    public final ExtractorHolder extractorHolder;
    public final PlaybackController host;
    public final PositionHolder positionHolder;
    public final ResourceReleaser openingLock;
    public final PlaybackController listener;
    public DataSpec dataSpec;
    public boolean firstLoad;
    public long pendingSeekPosition;
    public TrackOutput trackOutput;

    public ProgressiveMediaLoader(PlaybackController host, Uri uri,
                                  DataSourceBase upstream, ExtractorHolder extractorHolder,
                                  PlaybackController listener, ResourceReleaser openingLock) {
        this.host = host;
        this.uri = uri;
        this.dataSource = new DataSource(upstream);
        this.extractorHolder = extractorHolder;
        this.listener = listener;
        this.openingLock = openingLock;
        this.positionHolder = new PositionHolder();
        this.firstLoad = true;
        LoaderStats.COUNT.getAndIncrement();
        // An initial spec at byte 0; load() rebuilds it from positionHolder before every open.
        this.dataSpec = buildDataSpec(0L);
    }

    @Override
    public final void load() throws IOException {
        int readResult = 0;
        while (readResult == 0 && !loadCanceled) {
            try {
                long startPosition = positionHolder.position;
                dataSpec = buildDataSpec(startPosition);
                long totalBytes = dataSource.open(dataSpec);
                // -1 means the length is unknown; otherwise the opened length is offset by the
                // start, e.g. 5000 bytes opened at 1000 gives 6000.
                if (totalBytes != -1L) {
                    totalBytes += startPosition;
                    host.handler.post(new ControllerTask(host, 2));
                }
                host.icyHeaders = IcyHeaders.parse(dataSource.response.headers());
                DataSourceBase inputSource = dataSource;
                IcyHeaders icy = host.icyHeaders;
                if (icy != null && icy.metadataInterval != -1) {
                    inputSource = new IcyMetadataSource(
                        inputSource, icy.metadataInterval, this);
                    trackOutput = host.addTrack(
                        new IntBoolPair(0, true));
                    trackOutput.setFormat(PlaybackController.ICY_FORMAT);
                }
                extractorHolder.init(inputSource, uri, dataSource.response.headers(),
                    startPosition, totalBytes, listener);
                // With ICY headers present, a ConfigurableExtractor is told to ignore seeks.
                if (this.host.icyHeaders != null) {
                    Extractor e = (Extractor) extractorHolder.extractor;
                    if (e instanceof ConfigurableExtractor) {
                        ((ConfigurableExtractor) e).ignoreSeek = true;
                    }
                }
                // The initial seek uses pendingSeekPosition and happens only on the first open;
                // later reopens resume from positionHolder instead.
                if (firstLoad) {
                    Extractor e = (Extractor) extractorHolder.extractor;
                    e.getClass();
                    e.seek(startPosition, pendingSeekPosition);
                    firstLoad = false;
                }
                while (readResult == 0 && !loadCanceled) {
                    try {
                        // Block until loading is allowed to continue.
                        ResourceReleaser lock = openingLock;
                        // wait() releases the monitor until notified, and the loop rechecks isOpen
                        // after each wakeup; an interrupt is rethrown as InterruptedIOException so
                        // load() still throws only IOException.
                        synchronized (lock) {
                            while (!lock.isOpen) {
                                lock.wait();
                            }
                        }
                    } catch (InterruptedException ie) {
                        throw new InterruptedIOException();
                    }
                    Extractor extractor = (Extractor) extractorHolder.extractor;
                    extractor.getClass();
                    ExtractorInput input = (ExtractorInput) extractorHolder.input;
                    input.getClass();
                    readResult = extractor.read(input, positionHolder);
                    ExtractorInput currentInput = (ExtractorInput) extractorHolder.input;
                    long seekThreshold = currentInput != null
                        ? currentInput.position
                        : -1L;
                    // Once the input is more than bufferAhead bytes past startPosition, the gate
                    // is reset, the host's update runnable is posted and the base moves up, e.g.
                    // start 0, bufferAhead 1000, input at 1200 gives startPosition 1200 and the
                    // next trigger past 2200.
                    if (seekThreshold > host.bufferAhead + startPosition) {
                        openingLock.reset();
                        host.handler.post(host.updateRunnable);
                        startPosition = seekThreshold;
                    }
                }
            } finally {
                // A result of 1 becomes 0 so the outer loop reopens at positionHolder's position,
                // left untouched here; any other exit stores the input's current position so a
                // retry resumes there.
                if (readResult == 1) {
                    readResult = 0;
                } else {
                    ExtractorInput currentInput = (ExtractorInput) extractorHolder.input;
                    long currentPos = (currentInput != null
                        ? currentInput.position
                        : -1L);
                    if (currentPos != -1L) {
                        positionHolder.position = currentPos;
                    }
                }
                if (dataSource != null) {
                    try {
                        // Close failures are swallowed so they cannot replace an exception leaving
                        // the try block.
                        dataSource.close();
                    } catch (IOException ioEx) {
                    }
                }
            }
        }
    }

    @Override
    public final void cancelLoad() {
        // Only sets the flag, which is checked between reads; a read in progress or a wait on the
        // gate is not interrupted by this call.
        loadCanceled = true;
    }

    public final DataSpec buildDataSpec(long position) {
        String key = host.cacheKey;
        Map headers = PlaybackController.HEADERS;
        Googlex.checkNotNull(uri, "The uri must be set.");
        return new DataSpec(uri, 1, null, headers, position, -1L, key, 6);
    }
}
