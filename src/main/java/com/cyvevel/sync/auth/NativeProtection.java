/*
 * Guards use of the native library "syncguard" with a one-time readiness check: it loads the
 * library and self-tests its version comparison. readyCheck holds that result. Both
 * compareVersions and unsealReleaseSeed consult it before calling native code, and they turn
 * failures into null or ProtectionException.
 */
package com.cyvevel.sync.auth;

import android.os.Looper;
import android.util.Log;

import com.cyvevel.sync.core.Checks;
import com.cyvevel.sync.core.Failure;
import com.cyvevel.sync.core.FlagSupplier;
import com.cyvevel.sync.core.LazyHolder;
import com.cyvevel.sync.core.ProtectionException;

public final class NativeProtection {
  // Allows native version comparison on the main thread
  public static volatile boolean mainThreadAllowed;
  // Lazily loads the native library once and caches whether its self-test passed
  public static final LazyHolder readyCheck = new LazyHolder(new FlagSupplier(3));

  /**
   * The self-test needs [1,2,3] vs [1,2,4] to give -1 and [2] vs [1] to give 1; a load failure or
   * any throw is wrapped in Failure and counts as not ready, and the outcome is logged either way.
   */
  public static boolean checkNativeReady() {
    Object value;
    try {
      System.loadLibrary("syncguard");
      value = Boolean.valueOf(nativeCompareVersions(new int[]{1, 2, 3}, new int[]{1, 2, 4}) == -1
          && nativeCompareVersions(new int[]{2}, new int[]{1}) == 1);
    } catch (Throwable e) {
      value = new Failure(e);
    }
    boolean ready = !(value instanceof Failure) && ((Boolean) value).booleanValue();
    Log.w("SyncProtection", ready ? "native protection ready" : "native protection unavailable");
    return ready;
  }

  public static Integer compareVersions(int[] left, int[] right) {
    // Returns null instead of a result for arrays longer than 32, for main-thread calls while
    // mainThreadAllowed is false, when not ready, or when the native call throws, so callers must
    // treat null as unknown.
    if (left.length > 32 || right.length > 32) return null;
    if (!mainThreadAllowed && Checks.areEqual(Looper.myLooper(), Looper.getMainLooper())) return null;
    if (!((Boolean) readyCheck.get())) return null;
    Object value;
    try {
      value = Integer.valueOf(nativeCompareVersions(left, right));
    } catch (Throwable e) {
      value = new Failure(e);
    }
    return (Integer) (value instanceof Failure ? null : value);
  }

  public static byte[] unsealReleaseSeed(byte[] sealedSeed) throws ProtectionException {
    // Input must be exactly 32 bytes and the library ready; both cases use the same message and no
    // cause.
    if (!((Boolean) readyCheck.get()) || sealedSeed.length != 32) {
        throw new ProtectionException("native release seal unavailable", null);
    }
      try {
          byte[] seed = nativeUnmaskSealSeed(sealedSeed);
          if (seed.length != 32) {
              throw new ProtectionException("invalid native release seal", null);
          }
          return seed;
      } catch (Exception e) {
          throw new ProtectionException("native release seal verification failed", e);
      } catch (LinkageError e) {
          throw new ProtectionException("native release seal unavailable", e);
      }
  }

  private static native int nativeCompareVersions(int[] left, int[] right);
  private static native byte[] nativeUnmaskSealSeed(byte[] sealedSeed);
}
