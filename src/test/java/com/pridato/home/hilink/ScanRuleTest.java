/*
 * Tests each match type of the rules in the bundled device_filter.json against synthetic
 * advertisements, and tests parseBleAdv across every AD type it reads. Each record is built from
 * ints and fed both to the platform ScanRecord parser and to parseBleAdv, since isContainBle takes
 * both. isContainBle answers with ScanRule.TRUE, ScanRule.FALSE, MESH_NOT_CONFIGURE or a value
 * taken from the match.
 */
package com.pridato.home.hilink;

import android.bluetooth.le.ScanRecord;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pridato.home.AppTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ScanRuleTest extends AppTestCase {

    /**
     * Takes ints and casts each one to byte, so values above 127 such as 0xff can be written
     * unsigned in the test data.
     */
    private static byte[] bytes(int... b) {
        byte[] out = new byte[b.length];
        for (int i = 0; i < b.length; i++) out[i] = (byte) b[i];
        return out;
    }

    /** What the rule of the given type in assets/device_filter.json says of an advertisement. */
    private static String match(Map<Integer, ScanRule> rules, int type, String name, int... record) {
        byte[] b = bytes(record);
        // The same bytes go through both parsers, so a rule can use either the platform ScanRecord
        // or the AdData.
        return rules.get(type).isContainBle(name, ScanRecord.parseFromBytes(b), ScanRule.parseBleAdv(b));
    }

    @Test
    public void isContainBleForEachMatchTypeOfTheBundledRules() throws Exception {
        List<ScanRule> list = new Gson().fromJson(new InputStreamReader(RuntimeEnvironment.getApplication().getAssets()
                .open("device_filter.json"), StandardCharsets.UTF_8), new TypeToken<List<ScanRule>>() {}.getType());
        Map<Integer, ScanRule> r = new HashMap<>();
        // Rules are keyed by type, so if two rules share a type the later one in the file replaces
        // the earlier.
        for (ScanRule rule : list) r.put(rule.getType(), rule);
        String t = ScanRule.TRUE, f = ScanRule.FALSE;

        assertEquals(t, match(r, 2, "PRD-PLUG01"));          // name prefix
        assertEquals(f, match(r, 2, "X-PRD-PLUG"));
        assertEquals(t, match(r, 3, "LED_BULB"));            // name suffix
        assertEquals(f, match(r, 3, "LED_BULB2"));
        assertEquals(t, match(r, 4, "LED-Strip-01"));        // name contains
        assertEquals(f, match(r, 4, "LED-strip"));
        // A regex rule answers with its second capture group, not with TRUE: "HLK-1A2B-01" gives
        // "1A2B".
        assertEquals("1A2B", match(r, 1, "HLK-1A2B-01"));    // regex: second group
        assertEquals(f, match(r, 1, "HLK-xyz"));
        // The record is length 3, type 0x03 (16-bit UUID list), then 0xff 0xff, which is UUID
        // 0xFFFF.
        assertEquals(t, match(r, 5, "", 3, 0x03, 0xff, 0xff)); // advertised service UUID 0xFFFF
        assertEquals(f, match(r, 5, "", 3, 0x03, 0x0f, 0x18));
        // A manufacturer-data rule answers with a name string when the bytes match. A change in
        // the last byte alone gives FALSE.
        assertEquals("dayu_socket", match(r, 6, "", 5, 0xff, 0x01, 0x00, 0xd4, 0xa1)); // manufacturer data
        assertEquals(f, match(r, 6, "", 5, 0xff, 0x01, 0x00, 0xd4, 0xa2));
        assertEquals(t, match(r, 7, "", 4, 0xff, 0xfe, 0x02, 0x33)); // mesh key FE01|FE02
        // A mesh key FE0A is recognised but answers MESH_NOT_CONFIGURE, while AB01 answers FALSE.
        assertEquals(ScanRule.MESH_NOT_CONFIGURE, match(r, 7, "", 4, 0xff, 0xfe, 0x0a, 0x33));
        assertEquals(f, match(r, 7, "", 4, 0xff, 0xab, 0x01, 0x33));
        // This changes only the rule object held in this map, which was loaded for this test.
        r.get(2).setMatchKey("");
        assertEquals(f, match(r, 2, "PRD-PLUG01"));          // an empty key never matches
    }

    @Test
    public void parseBleAdvReadsEachAdType() {
        ScanRule.AdData ad = ScanRule.parseBleAdv(bytes(
                2, 0x01, 0x06,                                  // flags: skipped
                5, 0x03, 0x0f, 0x18, 0xff, 0xff,                // 16-bit UUIDs
                5, 0x05, 0x78, 0x56, 0x34, 0x12,                // 32-bit UUID
                17, 0x07, 0xfb, 0x34, 0x9b, 0x5f, 0x80, 0, 0, 0x80, 0, 0x10, 0, 0, 0xe7, 0xfe, 0, 0, // 128-bit UUID
                5, 0x09, 'L', 'a', 'm', 'p',                    // complete local name
                2, 0x0a, 0x04,                                  // tx power: skipped
                4, 0xff, 0x01, 0x02, 0xab,                      // manufacturer data
                0, 0, 5, 0x09, 'X'));                           // padding ends the record
        // UUIDs come out in record order. The 16-bit pair is 180F and then FFFF, the 32-bit bytes
        // 78 56 34 12 reverse to 12345678, and the 16 bytes of the 128-bit UUID read in reverse to
        // 0000fee7-….
        assertEquals(List.of(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"),
                UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb"),
                UUID.fromString("12345678-0000-1000-8000-00805f9b34fb"),
                UUID.fromString("0000fee7-0000-1000-8000-00805f9b34fb")), ad.getUUIDs());
        // The map holds only types 3, 5 and ff. For type 3 it keeps "FFFF", the later of the two
        // UUIDs in that structure. The 128-bit, name, flags and tx-power structures add no entry.
        assertEquals(Map.of("3", "FFFF", "5", "12345678", "ff", "0102AB"), ad.getMapData());
        assertEquals("Lamp", ad.getName());
        assertArrayEquals(bytes(0x01, 0x02, 0xab), ad.getManufacturerByte());

        // The length byte 5 asks for four bytes after the type, but only two follow, so the
        // structure is dropped and no name is set.
        assertNull(ScanRule.parseBleAdv(bytes(5, 0x09, 'L', 'a')).getName()); // truncated structure
    }
}
