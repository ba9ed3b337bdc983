/*
 * Checks that NativeProtection refuses everything when libsyncguard is absent: compareVersions
 * returns null with or without the main-thread guard, and unsealReleaseSeed throws.
 */
package com.cyvevel.sync.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.cyvevel.sync.core.ProtectionException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Without libsyncguard the protection refuses: no comparison, no unsealed seed. */
@RunWith(RobolectricTestRunner.class)
public class NativeProtectionTest {
    @Test
    public void refusesWithoutTheNativeLibrary() {
        int[] a = {1, 2, 3};
        int[] b = {1, 2, 4};
        // On the main thread the comparison is refused before the library is even tried.
        NativeProtection.mainThreadAllowed = false;
        assertNull(NativeProtection.compareVersions(a, b));
        // With the guard lifted, both a 33-element array and the original pair still come back
        // null.
        NativeProtection.mainThreadAllowed = true;
        try {
            assertNull(NativeProtection.compareVersions(new int[33], b));
            assertNull(NativeProtection.compareVersions(a, b));
        } finally {
            // mainThreadAllowed is static, so it is set back even when an assertion fails.
            NativeProtection.mainThreadAllowed = false;
        }
        try {
            // Reaching fail() would mean a seed was unsealed.
            NativeProtection.unsealReleaseSeed(new byte[32]);
            fail("unsealed without the native library");
        } catch (ProtectionException e) {
            assertEquals("native release seal unavailable", e.getMessage());
        }
    }
}
