/*
 * Builds a ProgressiveMediaSource for each media item. All sources share one data source factory,
 * one load error policy wrapping the extractors factory, one allocator and a 1 MiB buffer size.
 * The DRM session manager is chosen per item: NONE when the item has no DRM configuration or
 * sdkInt is below 18, otherwise a handle cached in the ExtractorHolder and reused for as long as
 * the configuration stays equal.
 */
package com.cyvevel.sync.core;

public final class ExoMediaSourceFactory implements MediaSourceFactory {

    public final DataSourceFactory dataSourceFactory;
    public final SyncCallback loadErrorPolicy;
    public final ExtractorHolder drmSessionManager;
    public final SyncGuard allocator;
    public final int bufferSize;

    public ExoMediaSourceFactory(
            DataSourceFactory dataSourceFactory,
            ExtractorsFactory extractorsFactory) {
        SyncCallback loadErrorPolicy = new SyncCallback(13, extractorsFactory);
        ExtractorHolder drmSessionManager = new ExtractorHolder(6);
        SyncGuard allocator = new SyncGuard(24);
        this.dataSourceFactory = dataSourceFactory;
        this.loadErrorPolicy = loadErrorPolicy;
        this.drmSessionManager = drmSessionManager;
        this.allocator = allocator;
        // 1024 * 1024 = 1,048,576, passed unchanged to every source as its last argument.
        this.bufferSize = 1024 * 1024;
    }

    @Override
    public final MediaSourceBase createMediaSource(MediaFormat2 mediaItem) {
        DrmSessionManager drmSessionManager;
        // getClass() makes an item without localConfiguration fail early with a
        // NullPointerException.
        mediaItem.localConfiguration.getClass();
        DataSourceFactory dataSourceFactory = this.dataSourceFactory;
        SyncCallback loadErrorPolicy = this.loadErrorPolicy;
        ExtractorHolder drmSessionManagerSupplier = this.drmSessionManager;
        drmSessionManagerSupplier.getClass();
        mediaItem.localConfiguration.getClass();
        DrmConfiguration drmConfiguration = mediaItem.localConfiguration.drmConfiguration;
        // Below API 18, DRM is skipped even for items that carry a configuration.
        if (drmConfiguration == null || TrackConstants.sdkInt < 18) {
            drmSessionManager = DrmSessionManager.NONE;
        } else {
            Object lock = drmSessionManagerSupplier.lock;
            // Holding the holder's lock keeps the key and the handle in step for concurrent
            // callers. Example: two items with equal configurations get the same handle, and a
            // third item with a different configuration replaces it for later calls.
            synchronized (lock) {
                // The handle is rebuilt only when the DRM configuration changes.
                if (!drmConfiguration.equals((DrmConfiguration) drmSessionManagerSupplier.key)) {
                    drmSessionManagerSupplier.key = drmConfiguration;
                    drmSessionManagerSupplier.handle = ExtractorHolder.createHandle(drmConfiguration);
                }
                // getClass() rejects a null handle from createHandle before it reaches the source.
                drmSessionManager = (LoaderHandle) drmSessionManagerSupplier.handle;
                drmSessionManager.getClass();
            }
        }
        SyncGuard allocator = this.allocator;
        int bufferSize = this.bufferSize;

        return new ProgressiveMediaSource(
                mediaItem,
                dataSourceFactory,
                loadErrorPolicy,
                drmSessionManager,
                allocator,
                bufferSize);
    }
}
