/*
 * Checks that ScanRule.parseBleAdv reads a hand-built advertisement into service UUIDs, local
 * name, manufacturer bytes and a hex map keyed by AD type, skipping the flags structure and
 * stopping at the zero padding.
 */
package com.pridato.home.hilink;

import com.pridato.home.AppTestCase;

import org.junit.Test;

import java.util.Collections;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class ScanRuleAdvTest extends AppTestCase {

    @Test
    public void parsesAHandMadeAdvertisement() {
        byte[] adv = {
                0x02, 0x01, 0x06,                         // flags, skipped
                0x03, 0x03, 0x0F, 0x18,                   // 16-bit service UUID 0x180F, little-endian
                0x05, 0x09, 'P', 'D', '-', '1',           // complete local name
                0x05, (byte) 0xFF, 0x0A, 0x01, (byte) 0xFE, 0x02, // manufacturer data
                0x00, 0x00};                              // padding

        ScanRule.AdData ad = ScanRule.parseBleAdv(adv);

        // The two UUID bytes arrive little-endian, 0x0F then 0x18, so they read as 0x180F and are
        // widened into the Bluetooth base UUID.
        assertEquals(Collections.singletonList(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb")), ad.getUUIDs());
        assertEquals("PD-1", ad.getName());
        assertArrayEquals(new byte[]{0x0A, 0x01, (byte) 0xFE, 0x02}, ad.getManufacturerByte());
        // Map keys are the AD type in lowercase hex without a leading zero, so type 0xFF gives
        // "ff" and type 0x03 gives "3". Values are uppercase hex of the data bytes.
        assertEquals("0A01FE02", ad.getMapData().get("ff"));
        assertEquals("180F", ad.getMapData().get("3"));
    }
}
