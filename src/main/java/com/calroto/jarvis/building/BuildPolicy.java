package com.calroto.jarvis.building;

import com.calroto.jarvis.core.platform.Config;
import com.calroto.jarvis.core.world.BlockPos;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The simple guards that keep AI-generated builds sane: blocked block types, block count, size,
 * distance and world height.
 */
public final class BuildPolicy {

    /** The owner-tunable limits, from {@code build.guardrails}. */
    public record Limits(Set<String> blocked, int maxBlocks, int maxSize, int maxDistance) {}

    /**
     * Default blocked block ids (bare, lowercase), used when the config lists none.
     */
    public static final List<String> DEFAULT_BLOCKED = List.of(
            "tnt", "lava", "lava_bucket", "command_block", "chain_command_block",
            "repeating_command_block", "structure_block", "barrier", "bedrock", "end_portal_frame",
            "spawner", "fire");

    private BuildPolicy() {}

    /** Read the limits from the config, falling back to the defaults for an absent or empty list. */
    public static Limits from(Config cfg) {
        List<String> list = cfg.getStringList("build.guardrails.blocked-blocks");
        Set<String> blocked = new LinkedHashSet<>();
        // A configured list is used in place of the defaults, not added to them. A list holding
        // only "none" is not empty, so it blocks nothing.
        for (String id : (list == null || list.isEmpty()) ? DEFAULT_BLOCKED : list) {
            String bare = bareId(id);
            if (!bare.isEmpty() && !bare.equals("none")) blocked.add(bare);
        }
        return new Limits(
                blocked,
                cfg.getInt("build.guardrails.max-blocks", 8000),
                cfg.getInt("build.guardrails.max-size", 48),
                cfg.getInt("build.guardrails.max-distance", 64));
    }

    /** Whether a spec is one of the air blocks. */
    public static boolean isAir(String spec) {
        String id = bareId(spec);
        return id.equals("air") || id.equals("cave_air") || id.equals("void_air");
    }

    /** A block spec ({@code stone[half=top]} / {@code minecraft:oak_log}) reduced to its bare id. */
    static String bareId(String spec) {
        String s = spec == null ? "" : spec.trim().toLowerCase(Locale.ROOT);
        int bracket = s.indexOf('[');
        // States are removed before the namespace, so a colon inside "[...]" cannot be mistaken
        // for a namespace.
        if (bracket >= 0) s = s.substring(0, bracket);
        int colon = s.indexOf(':');
        if (colon >= 0) s = s.substring(colon + 1);
        return s;
    }

    /**
     * Validate the whole plan.
     *
     * @param positions  the blocks, parallel to {@code specs}
     * @param player     where the player is
     * @param minY       the world's lowest allowed y
     * @param maxY       the world's highest allowed y
     * @return human-readable problems — empty when the plan is within the limits
     */
    public static List<String> check(Limits limits, List<BlockPos> positions, List<String> specs,
                                     BlockPos player, int minY, int maxY) {
        List<String> out = new ArrayList<>();
        // Returning here keeps the MAX/MIN start values from reaching the size and distance
        // checks.
        if (positions.isEmpty()) return out;

        // Blocked materials, counted per id and reported in alphabetical order.
        Map<String, Integer> blockedUsed = new TreeMap<>();
        int minX = Integer.MAX_VALUE, minYb = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxYb = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;

        for (int i = 0; i < positions.size(); i++) {
            BlockPos p = positions.get(i);
            minX = Math.min(minX, p.x()); maxX = Math.max(maxX, p.x());
            minYb = Math.min(minYb, p.y()); maxYb = Math.max(maxYb, p.y());
            minZ = Math.min(minZ, p.z()); maxZ = Math.max(maxZ, p.z());

            // A position with no matching spec counts as "", and "" is never a blocked id.
            String id = bareId(i < specs.size() ? specs.get(i) : "");
            if (limits.blocked().contains(id)) blockedUsed.merge(id, 1, Integer::sum);
        }

        for (Map.Entry<String, Integer> e : blockedUsed.entrySet()) {
            String name = e.getKey().replace('_', ' ');
            out.add("the plan uses " + e.getValue() + " " + name + "; " + name + " is blocked");
        }

        if (positions.size() > limits.maxBlocks()) {
            out.add("the plan is " + positions.size() + " blocks; the limit is " + limits.maxBlocks());
        }

        // Bounds are inclusive, so x from 0 to 47 is 48 wide.
        int w = maxX - minX + 1, h = maxYb - minYb + 1, d = maxZ - minZ + 1;
        int longest = Math.max(w, Math.max(h, d));
        if (longest > limits.maxSize()) {
            out.add("the build is " + w + "x" + h + "x" + d + "; the longest edge may be " + limits.maxSize());
        }

        // Distance from the player to the nearest point of the bounding box.
        double dx = Math.max(0, Math.max(minX - player.x(), player.x() - maxX));
        double dy = Math.max(0, Math.max(minYb - player.y(), player.y() - maxYb));
        double dz = Math.max(0, Math.max(minZ - player.z(), player.z() - maxZ));
        int dist = (int) Math.round(Math.sqrt(dx * dx + dy * dy + dz * dz));
        if (dist > limits.maxDistance()) {
            out.add("the build is " + dist + " blocks away; the limit is " + limits.maxDistance());
        }

        // minY and maxY are both allowed, so a block exactly at maxY passes.
        if (minYb < minY || maxYb > maxY) {
            out.add("the build runs past the world's height limits (y " + minY + " to " + maxY + ")");
        }
        return out;
    }

    /** The inclusive bounding box of the positions, as its min and max corners. */
    public static BlockPos[] bounds(List<BlockPos> positions) {
        // An empty list returns corners at Integer.MAX_VALUE and Integer.MIN_VALUE.
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (BlockPos p : positions) {
            minX = Math.min(minX, p.x()); maxX = Math.max(maxX, p.x());
            minY = Math.min(minY, p.y()); maxY = Math.max(maxY, p.y());
            minZ = Math.min(minZ, p.z()); maxZ = Math.max(maxZ, p.z());
        }
        return new BlockPos[] {new BlockPos(minX, minY, minZ), new BlockPos(maxX, maxY, maxZ)};
    }
}
