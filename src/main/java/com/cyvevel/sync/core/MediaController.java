/*
 * Declares operations to read the current item and state, set a listener, stop and flush.
 */
package com.cyvevel.sync.core;

public interface MediaController {
    Object getCurrentItem();

    Object getState();

    void setListener(DecoderInputBuffer decoderInputBuffer);

    void stop();

    void flush();
}
