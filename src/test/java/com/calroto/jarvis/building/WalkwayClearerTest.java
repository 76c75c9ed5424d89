/*
 * Checks WalkwayClearer on maps from "x,y,z" keys to block specs. canReach tells whether a feet
 * position inside a build can be walked to from outside. clear removes blocks until such a way
 * exists, reporting each one as "spec at key". Each case builds a small hut, closing or sinking
 * its doorway to set what must be cleared.
 */
package com.calroto.jarvis.building;

import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WalkwayClearerTest {

    /** A 5x5 hut of planks, its floor flush with the ground: walls two high, a roof, and a 3x3 room inside. */
    private static Map<String, String> hut(String doorway) {
        // The floor is at y -1, the roof at y 2 and the walls at y 0 and 1 on the rim, which
        // leaves a 3x3 room at 1..3 on x and z.
        Map<String, String> blocks = new HashMap<>();
        for (int x = 0; x < 5; x++) {
            for (int z = 0; z < 5; z++) {
                blocks.put(x + ",-1," + z, "oak_planks");
                blocks.put(x + ",2," + z, "oak_planks");
                boolean wall = x == 0 || x == 4 || z == 0 || z == 4;
                for (int y = 0; y <= 1; y++) blocks.put(x + "," + y + "," + z, wall ? "oak_planks" : "air");
            }
        }
        // The doorway sits in the z=0 wall at foot level.
        blocks.put("2,0,0", doorway);
        // The doorway's head-level block is always air, so only the spec passed in can close it.
        blocks.put("2,1,0", "air");
        return blocks;
    }

    @Test
    void aSealedRoomGetsTheCheapestWayInCleared() {
        Map<String, String> blocks = hut("chest");
        // 2,0,2 is the centre of the room at foot level.
        assertFalse(WalkwayClearer.canReach(blocks, 2, 0, 2));
        List<String> removed = WalkwayClearer.clear(blocks);
        // Removing the chest alone opens the room; no wall block is touched.
        assertEquals(List.of("chest at 2,0,0"), removed);
        assertTrue(WalkwayClearer.canReach(blocks, 2, 0, 2));
    }

    @Test
    void aSunkenRoomGetsTheBlockOverItsDropCleared() {
        // The hut sunk one block: floor at -2, feet at -1; the way in drops from the ground at 2,0,-1
        // past a chest at head height.
        Map<String, String> blocks = new HashMap<>();
        // Lowers every key's y by one, moving the whole hut down.
        hut("air").forEach((key, spec) -> {
            String[] c = key.split(",");
            blocks.put(c[0] + "," + (Integer.parseInt(c[1]) - 1) + "," + c[2], spec);
        });
        blocks.put("2,0,0", "air");
        // The chest replaces the shifted roof at 2,1,0, head level over 2,0,0, which a walker from
        // 2,0,-1 passes before dropping to 2,-1,0.
        blocks.put("2,1,0", "chest");
        blocks.put("2,2,0", "oak_planks");
        assertFalse(WalkwayClearer.canReach(blocks, 2, -1, 2));
        // Only the chest blocking the drop is cleared.
        assertEquals(List.of("chest at 2,1,0"), WalkwayClearer.clear(blocks));
        assertTrue(WalkwayClearer.canReach(blocks, 2, -1, 2));
    }

    @Test
    void anOpenRoomIsLeftAsItIs() {
        Map<String, String> blocks = hut("air");
        // The air doorway already lets the walker in, so clear has nothing to do.
        assertTrue(WalkwayClearer.canReach(blocks, 2, 0, 2));
        assertEquals(List.of(), WalkwayClearer.clear(blocks));
        // An empty map clears nothing.
        assertEquals(List.of(), WalkwayClearer.clear(new HashMap<>()));
    }
}
