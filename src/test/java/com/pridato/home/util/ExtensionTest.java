/*
 * Checks the hex helpers: hexToByteArray accepts either letter case and turns each digit pair into
 * one byte, toHexString writes upper case, and a non-hex digit gives an empty array.
 */
package com.pridato.home.util;

import com.pridato.home.AppTestCase;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class ExtensionTest extends AppTestCase {

    @Test
    public void hexConversionsRoundTripAndRejectNonHex() {
        byte[] bytes = ExtensionKt.hexToByteArray("00ff7A80");
        assertArrayEquals(new byte[]{0x00, (byte) 0xFF, 0x7A, (byte) 0x80}, bytes);
        assertEquals("00FF7A80", ExtensionKt.toHexString(bytes));
        assertArrayEquals(new byte[0], ExtensionKt.hexToByteArray("0g"));
    }
}
