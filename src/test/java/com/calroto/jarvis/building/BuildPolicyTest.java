/*
 * Checks BuildPolicy. from reads guardrail limits from config and falls back to defaults when the
 * config is empty. check returns one message per broken limit for a plan given as positions, block
 * specs, the player's feet and the world's lowest and highest y.
 */
package com.calroto.jarvis.building;

import com.calroto.jarvis.core.config.YamlConfig;
import com.calroto.jarvis.core.world.BlockPos;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BuildPolicyTest {

    @Test
    void aPlanWithinTheLimitsPassesAndEachBrokenLimitIsNamed() {
        BuildPolicy.Limits limits = BuildPolicy.from(YamlConfig.parse(""));
        BlockPos feet = new BlockPos(0, 64, 0);
        // One plank beside the feet breaks nothing, so the list is empty.
        assertEquals(List.of(), BuildPolicy.check(limits, List.of(new BlockPos(1, 64, 1)), List.of("oak_planks"), feet, -64, 319));

        // The two tnt specs are counted despite a namespace, upper case and a state. x spans 100
        // to 101, y spans 64 to 400 and z spans one block, which gives 2x337x1, and y 400 passes
        // 319.
        List<String> problems = BuildPolicy.check(limits,
                List.of(new BlockPos(100, 64, 0), new BlockPos(100, 400, 0), new BlockPos(101, 64, 0)),
                List.of("minecraft:TNT", "stone", "tnt[unstable=true]"), feet, -64, 319);
        // Messages come in this order: blocked blocks, size, distance, height. The defaults shown
        // are tnt blocked, a longest edge of 48 and a reach of 64.
        assertEquals(List.of(
                "the plan uses 2 tnt; tnt is blocked",
                "the build is 2x337x1; the longest edge may be 48",
                "the build is 100 blocks away; the limit is 64",
                "the build runs past the world's height limits (y -64 to 319)"), problems);
    }

    @Test
    void aConfiguredListReplacesTheDefaultsAndNoneBlocksNothing() {
        // A configured list replaces the defaults, so tnt is no longer blocked, and ids lose their
        // namespace and case.
        assertEquals(Set.of("gold_block"), BuildPolicy.from(YamlConfig.parse(
                "build: {guardrails: {blocked-blocks: ['minecraft:Gold_Block'], max-blocks: 1}}")).blocked());
        // The single entry none empties the list, so two tnt pass and only max-blocks of 1 is
        // broken.
        BuildPolicy.Limits none = BuildPolicy.from(YamlConfig.parse("build: {guardrails: {blocked-blocks: [none], max-blocks: 1}}"));
        assertTrue(none.blocked().isEmpty());
        assertEquals(List.of("the plan is 2 blocks; the limit is 1"), BuildPolicy.check(none,
                List.of(new BlockPos(0, 0, 0), new BlockPos(0, 1, 0)), List.of("tnt", "tnt"), new BlockPos(0, 0, 0), -64, 319));
    }
}
