package com.cyvevel.sync.core;

import android.util.Base64;

/**
 * Supplies either a fresh random token (12 bytes, URL-safe Base64 without wrapping) or a new
 * {@link DefaultValue}, depending on {@link #variant}.
 */
public final class WebSocketKeySupplier implements ValueSupplier {
  /**
   * The constructor fixes variant at 0, so get() always takes the random token branch.
   */
  public final int variant;

  public WebSocketKeySupplier() {
    variant = 0;
  }

  @Override
  public Object get() {
    switch (variant) {
      case 0: {
        // 12 bytes encode to exactly 16 Base64 characters, so no padding is produced.
        byte[] nonce = new byte[12];
        MediaSessionTracker.random.nextBytes(nonce);
        return Base64.encodeToString(nonce, Base64.NO_WRAP | Base64.URL_SAFE);
      }
      default:
        return new DefaultValue();
    }
  }
}
