/*
 * Checks UndoService's byte encoding of build actions, each a position, the original block state
 * and the placed spec. Also checks its spec parsing and printing, and how it handles bad input.
 */
package com.calroto.jarvis.building;

import com.calroto.jarvis.core.world.BlockPos;
import com.calroto.jarvis.core.world.BlockState;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class UndoServiceCodecTest {

    @Test
    void aBatchSurvivesEncodingWithItsStates() {
        // Negative coordinates, namespaced ids and a state with two properties are all covered.
        List<UndoService.BuildAction> actions = List.of(
                new UndoService.BuildAction(new BlockPos(10, 64, -3), BlockState.of("minecraft:stone"), "minecraft:air"),
                new UndoService.BuildAction(new BlockPos(-1, -64, 0), new BlockState("minecraft:oak_stairs",
                        Map.of("half", "bottom", "facing", "east")), "minecraft:glass"));
        byte[] bytes = UndoService.encode(actions);
        // decode gives back actions equal to the originals, states included.
        assertEquals(actions, UndoService.decode(bytes));
        // The same batch always gives the same bytes, since states are written sorted.
        assertArrayEquals(bytes, UndoService.encode(List.copyOf(actions)));
        // spec writes the id, then the properties in brackets, comma-joined.
        assertEquals("minecraft:oak_stairs[facing=east,half=bottom]", UndoService.spec(actions.get(1).original()));
    }

    @Test
    void oddSpecsAndCorruptDataAreHandled() {
        // Entries with an empty name or no equals sign are dropped, and the rest are kept.
        assertEquals(new BlockState("minecraft:chest", Map.of("facing", "north")),
                UndoService.parseSpec("minecraft:chest[facing=north,=x,bad"));
        // null decodes to an empty list, while bytes that aren't a valid batch throw
        // IllegalStateException.
        assertEquals(List.of(), UndoService.decode(null));
        assertThrows(IllegalStateException.class, () -> UndoService.decode(new byte[] {1, 2, 3}));
    }
}
