/*
 * Checks that DeviceUtil.compareVersions is true only when its first dotted version is strictly
 * newer than its second. Parts are compared as integers, one by one, and a missing or non-numeric
 * part counts as 0.
 */
package com.pridato.home.util;

import com.pridato.home.AppTestCase;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DeviceUtilTest extends AppTestCase {

    @Test
    public void compareVersionsIsTrueOnlyForANewerRemote() {
        assertTrue(DeviceUtil.compareVersions("2.6.11", "2.6.10"));
        assertTrue(DeviceUtil.compareVersions("2.6.10", "2.6.9"));   // numbers, not text
        assertTrue(DeviceUtil.compareVersions("2.6.10.1", "2.6.10")); // a missing part is 0
        assertFalse(DeviceUtil.compareVersions("2.6.9", "2.6.10"));
        assertFalse(DeviceUtil.compareVersions("2.6.10", "2.6.10"));
        assertFalse(DeviceUtil.compareVersions("2.6", "2.6.0"));
        assertFalse(DeviceUtil.compareVersions("2.x.1", "2.0.1"));   // a non-number is 0
    }
}
