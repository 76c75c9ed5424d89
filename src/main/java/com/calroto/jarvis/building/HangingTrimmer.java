package com.calroto.jarvis.building;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Removes hanging blocks that sit at most one block above the nearest
 * solid surface below them.
 */
public final class HangingTrimmer {

    /** How far down to look for a surface below a hanging block. */
    private static final int MAX_SCAN = 24;

    private HangingTrimmer() {}

    /**
     * Airs hanging blocks too close to the surface below. {@code blocks} is
     * modified in place; the return is one line per removed block.
     */
    public static List<String> trim(Map<String, String> blocks) {
        List<String> trimmed = new ArrayList<>();
        // Positions are gathered first so the map isn't written while its entries are being
        // iterated.
        List<int[]> hanging = new ArrayList<>();
        for (Map.Entry<String, String> e : blocks.entrySet()) {
            if (!isHanging(e.getValue())) continue;
            String[] p = e.getKey().split(",");
            hanging.add(new int[]{Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2])});
        }
        for (int[] h : hanging) {
            int surface = surfaceBelow(blocks, h[0], h[1], h[2]);
            if (surface == Integer.MIN_VALUE) continue;  // no surface found
            // A block hanging at y 66 over a surface at 64 leaves a gap of 1 and is removed; over
            // a surface at 63 the gap is 2 and it stays.
            int pillar = h[1] - surface - 1;             // blocks between surface and the hanging block
            if (pillar > 1) continue;                    // enough room below; keep it
            String key = h[0] + "," + h[1] + "," + h[2];
            // The name is read before the block is overwritten with air.
            trimmed.add(DoorwayClearer.base(blocks.get(key)) + " at " + key);
            blocks.put(key, "air");
        }
        return trimmed;
    }

    /** Anything that hangs from a roof rather than standing on the floor. */
    static boolean isHanging(String spec) {
        String s = spec.toLowerCase(Locale.ROOT);
        String b = DoorwayClearer.base(s);
        if (b.equals("hanging_roots") || b.equals("pale_hanging_moss")
                || b.startsWith("weeping_vines") || b.startsWith("cave_vines")) {
            return true;
        }
        // Chains count only when vertical.
        if (b.equals("chain") || b.endsWith("_chain")) {
            // A chain with no axis property counts as vertical.
            return !s.contains("axis=x") && !s.contains("axis=z");
        }
        return b.endsWith("lantern") && s.contains("hanging=true");
    }

    /** Y of the first solid floor surface under the space, or MIN_VALUE. */
    private static int surfaceBelow(Map<String, String> blocks, int x, int y, int z) {
        // Looks at most MAX_SCAN positions down; finding nothing keeps the block.
        for (int yy = y - 1; yy >= y - MAX_SCAN; yy--) {
            String spec = blocks.get(x + "," + yy + "," + z);
            if (spec == null) {
                // An unrecorded position below y 0 counts as the surface.
                if (yy < 0) return yy;
                continue;
            }
            String b = DoorwayClearer.base(spec);
            // Other hanging blocks are skipped, so stacked hanging blocks are measured to the real
            // floor.
            if (b.equals("air") || b.equals("cave_air") || isHanging(spec)) continue;
            // Carpets and pressure plates count as the block beneath them.
            if (b.endsWith("_carpet") || b.endsWith("pressure_plate")) return yy - 1;
            return yy;
        }
        return Integer.MIN_VALUE;
    }
}
