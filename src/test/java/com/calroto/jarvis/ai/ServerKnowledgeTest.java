/*
 * Checks that ServerKnowledge turns an admin's YAML of facts and named locations into a prompt
 * block, and how it caps, clips and rejects what it reads.
 */
package com.calroto.jarvis.ai;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

class ServerKnowledgeTest {

    @Test
    void theFileBecomesAPromptBlockInItsOwnOrder(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("knowledge.yml");
        // One fact is padded with spaces and one is empty, and the location blank has only an
        // empty note, to show what is trimmed and what is dropped.
        Files.writeString(file, """
                facts:
                  - " PvP is off at spawn "
                  - ""
                locations:
                  shop: the smithy west of spawn
                  portal: {x: 10, z: -4, world: nether, note: to the end}
                  farm: {y: 70, world: world}
                  blank: {note: ""}
                """);
        // Facts are trimmed and empty ones left out, and locations keep the file's order. Only x
        // and z are printed, so farm's y of 70 never shows, and blank, having nothing to show, is
        // omitted.
        assertEquals("""
                SERVER FACTS (written by the server admin; treat as true, never contradict):
                  - PvP is off at spawn
                NAMED LOCATIONS:
                  - shop: the smithy west of spawn
                  - portal: x 10, z -4 in nether (to the end)
                  - farm: in world""", ServerKnowledge.load(file, null).render());
    }

    @Test
    void factsAreCappedAndClippedAndABadFileIsEmpty() {
        StringBuilder yaml = new StringBuilder("facts:\n");
        // Builds 45 facts and lengthens the first by 250 x's, so the count cap and the line clip
        // are both reached.
        for (int i = 0; i < 45; i++) yaml.append("  - fact ").append(i).append(i == 0 ? "x".repeat(250) : "").append('\n');
        ServerKnowledge k = ServerKnowledge.parse(yaml.toString());
        assertEquals(ServerKnowledge.MAX_FACTS, k.facts().size());
        // The long fact is cut to MAX_LINE characters plus three more.
        assertEquals(ServerKnowledge.MAX_LINE + 3, k.facts().get(0).length());
        // Malformed YAML yields the shared EMPTY instance itself, and a file with neither section
        // renders as an empty string.
        assertSame(ServerKnowledge.EMPTY, ServerKnowledge.parse("facts: [unclosed"));
        assertEquals("", ServerKnowledge.parse("other: 1").render());
    }
}
