/*
 * Checks DoorwayClearer on a map from "x,y,z" keys to block specs. Blocks standing in a door's way
 * are set to air and reported, while low, passable or structural ones stay.
 */
package com.calroto.jarvis.building;

import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DoorwayClearerTest {

    @Test
    void whatStandsInFrontOfOrBehindADoorIsClearedAndTheStructureKept() {
        // The door at 5,*,5 faces north, so its way runs through 5,*,4 and 5,*,6, at foot level y
        // 0 and head level y 1.
        Map<String, String> blocks = new HashMap<>(Map.of(
                "5,0,5", "minecraft:oak_door[facing=north,half=lower]",
                "5,1,5", "oak_door[facing=north,half=upper]",
                "5,0,6", "crafting_table",
                "5,1,4", "chest",
                "5,0,4", "oak_slab[type=bottom]",
                "5,1,6", "stone_bricks",
                "6,0,5", "chest"));
        List<String> cleared = DoorwayClearer.clear(blocks);
        // Only the crafting table and the head-level chest go. A bottom slab at foot level stays,
        // and so do stone bricks.
        assertEquals(2, cleared.size());
        assertEquals("air", blocks.get("5,0,6"));
        assertEquals("air", blocks.get("5,1,4"));
        assertEquals("oak_slab[type=bottom]", blocks.get("5,0,4"));
        assertEquals("stone_bricks", blocks.get("5,1,6"));
        // Beside the door, not in its way.
        assertEquals("chest", blocks.get("6,0,5"));
    }

    @Test
    void aTopSlabOrOneAtHeadHeightObstructsButStairsAndCarpetDoNot() {
        // obstructs takes a spec and a height, 0 for feet and 1 for head: a top slab blocks at
        // feet and a plain slab at head.
        assertEquals(true, DoorwayClearer.obstructs("oak_slab[type=top]", 0));
        assertEquals(true, DoorwayClearer.obstructs("oak_slab", 1));
        assertEquals(false, DoorwayClearer.obstructs("oak_stairs[facing=east]", 0));
        assertEquals(false, DoorwayClearer.obstructs("white_carpet", 0));
        // A lower door half without a facing state clears nothing here, though a chest sits right
        // next to it at 0,0,1.
        assertEquals(List.of(), DoorwayClearer.clear(new HashMap<>(Map.of("0,0,0", "oak_door[half=lower]", "0,0,1", "chest"))));
    }
}
