/*
 * Checks that BlockIdFixer mends a wrong block id into one from its known set, and returns null
 * when nothing fits.
 */
package com.calroto.jarvis.building;

import org.junit.jupiter.api.Test;

import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class BlockIdFixerTest {
    private final BlockIdFixer fixer = new BlockIdFixer(Set.of("bricks", "stone", "polished_andesite",
            "oak_planks", "stone_planks", "oak_stairs"));

    @Test
    void aMisspeltIdIsMendedToTheOneMeant() {
        // Case and a missing plural s are both mended.
        assertEquals("bricks", fixer.fix("Brick"));
        assertEquals("stone", fixer.fix("stones"));
        // A missing prefix is found by trying known prefixes on the bare id.
        assertEquals("polished_andesite", fixer.fix("andesite"));
        // Prefixes are tried in order: oak_ before stone_.
        assertEquals("oak_planks", fixer.fix("planks"));
        // fixSpec replaces the named bad id within a full spec, dropping the minecraft: namespace
        // and keeping the state in brackets.
        assertEquals("oak_stairs[facing=north]", fixer.fixSpec("minecraft:oak_stair[facing=north]", "oak_stair"));
    }

    @Test
    void anIdWithNoCloseMatchIsLeftUnmended() {
        assertNull(fixer.fix("unobtainium"));
        // A missing prefix is only guessed for an id without an underscore.
        assertNull(fixer.fix("dark_planks"));
        assertNull(fixer.fixSpec("unobtainium[x=1]", "unobtainium"));
        // A null set of known ids mends nothing.
        assertNull(new BlockIdFixer(null).fix("stone"));
    }
}
