package com.calroto.jarvis.building;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Clears blocks standing directly in front of or behind each door, at floor
 * and head height, when they would obstruct walking through it. Structural
 * blocks, stairs, passable blocks and floor-level bottom slabs are kept.
 */
public final class DoorwayClearer {

    private static final Pattern FACING = Pattern.compile("facing=([a-z]+)");

    private DoorwayClearer() {}

    /**
     * Airs anything obstructing a door on either side. {@code blocks}
     * is modified in place; the return is one line per cleared block.
     */
    public static List<String> clear(Map<String, String> blocks) {
        List<String> cleared = new ArrayList<>();
        // Lower halves of doors with a horizontal facing: x, y, z, dx, dz.
        List<int[]> doors = new ArrayList<>();
        for (Map.Entry<String, String> e : blocks.entrySet()) {
            String spec = e.getValue().toLowerCase(Locale.ROOT);
            // The lower half stands for the whole door, so each door is handled once; upper halves
            // are skipped.
            if (!base(spec).endsWith("_door") || spec.contains("half=upper")) continue;
            int[] dir = horizontalFacing(spec);
            if (dir == null) continue;
            String[] p = e.getKey().split(",");
            // Keys are "x,y,z"; a key that isn't three integers throws here.
            doors.add(new int[]{Integer.parseInt(p[0]), Integer.parseInt(p[1]),
                    Integer.parseInt(p[2]), dir[0], dir[1]});
        }
        // Doors are gathered before any write, so the map is never changed while its entries are
        // being iterated.
        for (int[] d : doors) {
            // Stepping both ways covers front and back, so the sign of the facing step never
            // matters.
            for (int side : new int[]{1, -1}) {
                int x = d[0] + d[3] * side;
                int z = d[2] + d[4] * side;
                // dy 0 is floor height, dy 1 is head height.
                for (int dy = 0; dy <= 1; dy++) {
                    String key = x + "," + (d[1] + dy) + "," + z;
                    String spec = blocks.get(key);
                    // Unrecorded positions are left as they are.
                    if (spec == null || !obstructs(spec, dy)) continue;
                    blocks.put(key, "air");
                    cleared.add(base(spec) + " at " + key);
                }
            }
        }
        return cleared;
    }

    /**
     * Does this block obstruct passage through a door beside it?
     * {@code heightAboveFloor}: 0 = level with the door's lower half, 1 = the block above.
     */
    static boolean obstructs(String spec, int heightAboveFloor) {
        String s = spec.toLowerCase(Locale.ROOT);
        String b = base(s);
        // Doors count as passable, so a door beside a door is kept.
        if (passable(b)) return false;
        // Structural blocks are never removed.
        if (structural(b)) return false;
        if (b.endsWith("_stairs")) return false;
        // A bottom slab at floor level can be stepped onto.
        if (b.endsWith("_slab") && heightAboveFloor == 0
                && !s.contains("type=top") && !s.contains("type=double")) return false;
        return true;
    }

    static boolean passable(String b) {
        return b.equals("air") || b.equals("cave_air") || b.endsWith("_carpet")
                || b.endsWith("pressure_plate") || b.equals("torch") || b.endsWith("_torch")
                || b.endsWith("_sign") || b.endsWith("_button") || b.equals("lever")
                || b.equals("vine") || b.equals("hanging_roots") || b.equals("glow_lichen")
                || b.endsWith("rail") || b.equals("short_grass") || b.equals("snow")
                || b.endsWith("_door");
    }

    static boolean structural(String b) {
        return b.endsWith("_planks") || b.endsWith("bricks") || b.endsWith("_log")
                || b.endsWith("_wood") || b.endsWith("stone") || b.endsWith("cobblestone")
                || b.startsWith("deepslate") || b.endsWith("_concrete") || b.endsWith("terracotta")
                || b.endsWith("glass") || b.endsWith("glass_pane") || b.endsWith("_wall")
                || b.endsWith("_wool") || b.equals("dirt") || b.equals("sand") || b.equals("gravel")
                || b.endsWith("quartz_block") || b.equals("mud")
                || b.endsWith("_tiles") || b.endsWith("_pillar");
    }

    /** The {@code [dx, dz]} step to a door's front and back, or null if the facing is not horizontal. */
    private static int[] horizontalFacing(String spec) {
        Matcher m = FACING.matcher(spec);
        if (!m.find()) return null;
        return switch (m.group(1)) {
            // A door at 5,64,5 facing north or south checks z 6 and z 4 at y 64 and 65.
            case "north", "south" -> new int[]{0, 1};
            case "east", "west" -> new int[]{1, 0};
            default -> null;
        };
    }

    static String base(String spec) {
        String b = spec.trim().toLowerCase(Locale.ROOT);
        int br = b.indexOf('[');
        if (br >= 0) b = b.substring(0, br);
        // Strips any "[...]" block state and the "minecraft:" prefix, which is 10 characters:
        // "minecraft:oak_door[half=lower]" gives "oak_door".
        return b.startsWith("minecraft:") ? b.substring(10) : b;
    }
}
