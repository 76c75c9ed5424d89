/*
 * Checks that HangingTrimmer removes hanging blocks with too little room above the floor beneath
 * them, and checks which specs isHanging treats as hanging.
 */
package com.calroto.jarvis.building;

import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HangingTrimmerTest {

    @Test
    void aLanternHangingJustAboveTheFloorGoesAndOneWithRoomStays() {
        // Column 0 has a lantern with one air block above stone, column 1 a chain above a carpet,
        // and column 2 a lantern with two air blocks above stone.
        Map<String, String> blocks = new HashMap<>(Map.of(
                "0,0,0", "stone", "0,2,0", "lantern[hanging=true]",
                "1,0,0", "white_carpet", "1,2,0", "chain",
                "2,0,0", "stone", "2,3,0", "lantern[hanging=true]"));
        List<String> trimmed = HangingTrimmer.trim(blocks);
        // Only the first lantern goes; each report names the block and its key.
        assertEquals(List.of("lantern at 0,2,0"), trimmed);
        assertEquals("air", blocks.get("0,2,0"));
        // A carpet counts as the block beneath it, so a chain two above it has room enough.
        assertEquals("chain", blocks.get("1,2,0"));
        // Two air blocks under a lantern are room enough.
        assertEquals("lantern[hanging=true]", blocks.get("2,3,0"));
    }

    @Test
    void onlyVerticalChainsAndHangingLanternsHang() {
        // The namespace is ignored. Chains hang only along axis y and lanterns only with
        // hanging=true, while weeping vines hang with no state at all.
        assertTrue(HangingTrimmer.isHanging("minecraft:chain[axis=y]"));
        assertFalse(HangingTrimmer.isHanging("chain[axis=x]"));
        assertFalse(HangingTrimmer.isHanging("lantern[hanging=false]"));
        assertTrue(HangingTrimmer.isHanging("weeping_vines_plant"));
    }
}
