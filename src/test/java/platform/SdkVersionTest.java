/*
 * Checks that SdkVersion.isAtLeast is inclusive: it is true for level 18 and for the running
 * Build.VERSION.SDK_INT, and false for the next level up.
 */
package platform;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkVersionTest {

    @Test
    public void isAtLeastIncludesTheRunningRelease() {
        assertTrue(SdkVersion.isAtLeast(18));
        assertTrue(SdkVersion.isAtLeast(Build.VERSION.SDK_INT));
        assertFalse(SdkVersion.isAtLeast(Build.VERSION.SDK_INT + 1));
    }
}
