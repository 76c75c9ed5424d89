package com.calroto.jarvis.building;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * Clears the cheapest set of obstacles that connects the unreached, covered rooms of a build
 * to the walkable ground outside its footprint.
 */
public final class WalkwayClearer {

    /** Minimum number of structural floor tiles for an unreached region to count as a room. */
    static final int MIN_REGION = 4;

    /** Maximum weighted obstacle cost of a single path. */
    static final int MAX_PATH_COST = 8;

    /** Maximum number of blocks removed per call. */
    static final int MAX_TOTAL = 12;

    /** How far above a tile to look for a roof. */
    private static final int COVER_SCAN = 10;

    /** Maximum fall height when stepping off an edge. */
    private static final int MAX_DROP = 3;

    /** Horizontal neighbour offsets as {dx, dz}. */
    private static final int[][] DIRS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    private final Map<String, String> blocks;
    private final int minX, maxX, minY, maxY, minZ, maxZ;
    private final int fMinX, fMaxX, fMinZ, fMaxZ;

    private WalkwayClearer(Map<String, String> blocks) {
        this.blocks = blocks;
        int[] lo = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE};
        int[] hi = {Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        int[] flo = {Integer.MAX_VALUE, Integer.MAX_VALUE}, fhi = {Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (Map.Entry<String, String> e : blocks.entrySet()) {
            int[] c = parse(e.getKey());
            for (int i = 0; i < 3; i++) {
                lo[i] = Math.min(lo[i], c[i]);
                hi[i] = Math.max(hi[i], c[i]);
            }
            if (c[1] >= 0 && !isAir(e.getValue())) {   // footprint: non-air blocks at or above y=0
                flo[0] = Math.min(flo[0], c[0]);
                fhi[0] = Math.max(fhi[0], c[0]);
                flo[1] = Math.min(flo[1], c[2]);
                fhi[1] = Math.max(fhi[1], c[2]);
            }
        }
        // The two-block margin in x and z leaves columns outside the footprint for starts(), even
        // when the footprint spans the whole extent of the blocks.
        minX = lo[0] - 2;
        maxX = hi[0] + 2;
        // With blocks starting at y=0, minY is -1. inBox excludes minY, so feet rows start at 0
        // and the row at -1 is only read as support, which at() supplies as dirt.
        minY = Math.min(lo[1], 0) - 1;   // the box always reaches below y=0
        maxY = hi[1] + 2;
        minZ = lo[2] - 2;
        maxZ = hi[2] + 2;
        fMinX = flo[0];
        fMaxX = fhi[0];
        fMinZ = flo[1];
        fMaxZ = fhi[1];
    }

    /**
     * Opens paths to unreached rooms, re-flooding after each removal so a channel opened in
     * one pass counts in the next. Stops when no room is left, no path is cheap enough, or
     * the removal cap would be exceeded. Returns a description of each removed block.
     */
    public static List<String> clear(Map<String, String> blocks) {
        List<String> removed = new ArrayList<>();
        if (blocks.isEmpty()) return removed;
        WalkwayClearer w = new WalkwayClearer(blocks);
        if (w.fMinX == Integer.MAX_VALUE) return removed;   // no non-air block at or above ground

        Set<Long> skipped = new HashSet<>();
        while (removed.size() < MAX_TOTAL) {
            Set<Long> reached = w.reachable();
            // Empty when no standable spot lies outside the footprint, since there is then nowhere
            // to path from.
            if (reached.isEmpty()) break;
            List<Set<Long>> regions = w.unreachedRooms(reached);
            regions.removeIf(r -> r.stream().anyMatch(skipped::contains));
            if (regions.isEmpty()) break;

            List<int[]> path = w.cheapestPath(reached, regions);
            // A path is cleared whole or not at all; one that would pass MAX_TOTAL ends the call.
            if (path == null || removed.size() + path.size() > MAX_TOTAL) {
                break;   // no affordable path
            }
            int before = removed.size();
            Map<String, String> kept = new HashMap<>(blocks);
            for (int[] c : path) w.remove(c, removed);
            // The other halves of beds and two-high blocks count as well: a path that passes
            // MAX_TOTAL with them is put back, and the call ends.
            if (removed.size() > MAX_TOTAL) {
                blocks.putAll(kept);
                removed.subList(before, removed.size()).clear();
                break;
            }
        }
        return removed;
    }

    /**
     * True when the flood from the ground outside the footprint reaches the standing spot
     * (x, y, z), without removing anything.
     */
    static boolean canReach(Map<String, String> blocks, int x, int y, int z) {
        if (blocks.isEmpty()) return false;
        WalkwayClearer w = new WalkwayClearer(blocks);
        if (w.fMinX == Integer.MAX_VALUE) return false;   // no non-air block at or above ground
        // Any spot outside the box gives false, since the flood never leaves it.
        return w.reachable().contains(pack(x, y, z));
    }

    /**
     * Flood-fills the walkable spots reachable from every standable spot in the columns
     * outside the footprint.
     */
    private Set<Long> reachable() {
        Set<Long> seen = new HashSet<>();
        Deque<int[]> queue = new ArrayDeque<>();
        for (int[] s : starts()) {
            if (seen.add(pack(s[0], s[1], s[2]))) queue.add(s);
        }
        while (!queue.isEmpty()) {
            int[] p = queue.poll();
            for (int[] n : moves(p, false)) {
                if (seen.add(pack(n[0], n[1], n[2]))) queue.add(n);
            }
        }
        return seen;
    }

    private List<int[]> starts() {
        List<int[]> out = new ArrayList<>();
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                // Columns inside the footprint never seed the flood, so rooms are reached only by
                // walking in from outside.
                if (x >= fMinX && x <= fMaxX && z >= fMinZ && z <= fMaxZ) continue;
                for (int y = minY + 1; y <= maxY; y++) {
                    if (standable(x, y, z, false)) out.add(new int[]{x, y, z});
                }
            }
        }
        return out;
    }

    /**
     * Where to step from {@code p} = {x, feetY, z}. {@code paying} lets a clearable block
     * count as open, for the cost search only — the flood never pretends a solid block is air.
     */
    private List<int[]> moves(int[] p, boolean paying) {
        int x = p[0], y = p[1], z = p[2];
        List<int[]> out = new ArrayList<>(6);

        boolean onLadder = isLadder(at(x, y, z));
        if (onLadder) {   // on a ladder, climbing up or down comes in addition to sideways moves
            if (inBox(x, y + 1, z) && (isLadder(at(x, y + 1, z)) || standable(x, y + 1, z, paying))
                    && open(at(x, y + 2, z), false)) {
                out.add(new int[]{x, y + 1, z});
            }
            if (inBox(x, y - 1, z) && (isLadder(at(x, y - 1, z)) || standable(x, y - 1, z, paying))) {
                out.add(new int[]{x, y - 1, z});
            }
        }

        for (int[] d : DIRS) {
            int nx = x + d[0], nz = z + d[1];
            if (!inBox(nx, y, nz)) continue;

            if (standable(nx, y, nz, paying)) {
                out.add(new int[]{nx, y, nz});
            } else if (inBox(nx, y + 1, nz) && standable(nx, y + 1, nz, paying)
                    && open(at(x, y + 2, z), false) && (onLadder || isStep(at(nx, y, nz)))) {
                out.add(new int[]{nx, y + 1, nz});   // up a stair or slab, or off a ladder; never up a plain wall
            } else if (open(at(nx, y, nz), paying) && open(at(nx, y + 1, nz), paying)) {
                // For example, from feet y=5 a landing is tried at 4, 3 and 2, and the first
                // standable one wins.
                for (int dy = 1; dy <= MAX_DROP; dy++) {   // drop off the edge
                    int ly = y - dy;
                    if (!inBox(nx, ly, nz)) break;
                    if (standable(nx, ly, nz, paying)) {
                        out.add(new int[]{nx, ly, nz});
                        break;
                    }
                    // Intermediate blocks must be open without paying, so a drop never passes
                    // through a clearable block.
                    if (!open(at(nx, ly, nz), false)) break;   // a wall, not a ledge
                }
            }
        }
        return out;
    }

    private boolean standable(int x, int y, int z, boolean paying) {
        String feet = at(x, y, z);
        String head = at(x, y + 1, z);
        // A rung is standable without support below, so the flood can rest on a ladder mid-climb.
        if (isLadder(feet)) {   // can stop on a rung with head room or more rungs
            return open(head, paying) || isLadder(head);
        }
        if (!open(feet, paying) || !open(head, paying)) return false;
        return isSupport(at(x, y - 1, z));
    }

    private boolean open(String spec, boolean paying) {
        // Below y=0 at() never returns null, so only a missing block at or above ground counts as
        // open here.
        if (spec == null) return true;   // a missing block counts as open
        String b = DoorwayClearer.base(spec);
        if (walkThrough(b)) return true;
        return paying && removable(spec);
    }

    private static boolean walkThrough(String b) {
        return DoorwayClearer.passable(b)
                || b.equals("ladder")
                || b.endsWith("_trapdoor")
                || b.endsWith("_fence_gate")
                || b.equals("hanging_roots") || b.equals("pale_hanging_moss")
                || b.startsWith("weeping_vines") || b.startsWith("cave_vines")
                || b.equals("water") || b.equals("light") || b.equals("structure_void")
                || b.equals("tall_grass");
    }

    private static boolean isSupport(String spec) {
        if (spec == null) return false;
        String b = DoorwayClearer.base(spec);
        if (walkThrough(b)) return false;           // you cannot stand on thin air
        return !b.endsWith("_fence") && !b.endsWith("_wall");  // you cannot stand ON a wall
    }

    private static boolean isStep(String spec) {
        if (spec == null) return false;
        String s = spec.toLowerCase(Locale.ROOT);
        String b = DoorwayClearer.base(s);
        if (b.endsWith("_stairs")) return true;
        // Top and double slabs are full height, so only a bottom slab is a step. The state is
        // matched after lower-casing.
        if (b.endsWith("_slab")) return !s.contains("type=top") && !s.contains("type=double");
        return false;   // any other block is not a step
    }

    /**
     * Whether the cost search may pay to clear this block: never a door or a ladder,
     * otherwise whatever {@link DoorwayClearer#obstructs} reports.
     */
    private static boolean removable(String spec) {
        String b = DoorwayClearer.base(spec);
        // Doors and ladders are never paid for, so the search never clears them.
        if (b.endsWith("_door") || isLadder(spec)) return false;
        return DoorwayClearer.obstructs(spec, 1);
    }

    private static boolean isLadder(String spec) {
        return spec != null && DoorwayClearer.base(spec).equals("ladder");
    }

    /**
     * Covered, standable tiles inside the footprint that the flood missed, grouped into
     * connected rooms. Rooms with fewer than {@link #MIN_REGION} structural floor tiles
     * are dropped.
     */
    private List<Set<Long>> unreachedRooms(Set<Long> reached) {
        Set<Long> unreached = new HashSet<>();
        for (int x = fMinX; x <= fMaxX; x++) {
            for (int z = fMinZ; z <= fMaxZ; z++) {
                for (int y = minY + 1; y <= maxY; y++) {
                    long k = pack(x, y, z);
                    if (!reached.contains(k) && standable(x, y, z, false) && covered(x, y, z)) {
                        unreached.add(k);
                    }
                }
            }
        }

        List<Set<Long>> rooms = new ArrayList<>();
        Set<Long> done = new HashSet<>();
        for (long start : unreached) {
            if (done.contains(start)) continue;
            Set<Long> room = new HashSet<>();
            Deque<int[]> q = new ArrayDeque<>();
            q.add(unpack(start));
            done.add(start);
            while (!q.isEmpty()) {
                int[] p = q.poll();
                room.add(pack(p[0], p[1], p[2]));
                for (int[] n : moves(p, false)) {
                    long k = pack(n[0], n[1], n[2]);
                    // Rooms grow only through free moves between unreached tiles, so two pockets
                    // joined only by a clearable block stay separate rooms.
                    if (unreached.contains(k) && done.add(k)) q.add(n);
                }
            }
            int floor = 0;
            for (long k : room) {
                int[] p = unpack(k);
                String below = at(p[0], p[1] - 1, p[2]);
                if (below != null && DoorwayClearer.structural(DoorwayClearer.base(below))) floor++;
            }
            // For example, a room of six tiles with only three on structural floor is dropped and
            // never gets a path.
            if (floor >= MIN_REGION) rooms.add(room);
        }
        return rooms;
    }

    private boolean covered(int x, int y, int z) {
        // Reads the map directly, so the dirt assumed below y=0 never counts as a roof. Standing
        // at y=0 scans 2 through 10, starting above the head block.
        for (int yy = y + 2; yy <= y + COVER_SCAN; yy++) {
            String s = blocks.get(x + "," + yy + "," + z);
            if (s != null && !isAir(s)) return true;
        }
        return false;
    }

    /**
     * The cheapest walk from the reached ground to any unreached tile, paying for obstacles —
     * which is precisely the set to clear, since once they are gone the path is free. Null
     * when no goal lies within {@link #MAX_PATH_COST}, or a goal is reached at no cost.
     */
    private List<int[]> cheapestPath(Set<Long> reached, List<Set<Long>> rooms) {
        Set<Long> goal = new HashSet<>();
        for (Set<Long> r : rooms) goal.addAll(r);

        Map<Long, Integer> dist = new HashMap<>();
        Map<Long, Long> prev = new HashMap<>();
        PriorityQueue<long[]> pq = new PriorityQueue<>((a, b) -> Long.compare(a[1], b[1]));
        for (long k : reached) {
            dist.put(k, 0);
            pq.add(new long[]{k, 0});
        }

        while (!pq.isEmpty()) {
            long[] top = pq.poll();
            long k = top[0];
            int d = (int) top[1];
            // A queued entry made stale by a cheaper later entry for the same key is skipped here.
            if (d > dist.getOrDefault(k, Integer.MAX_VALUE)) continue;
            // Every reached tile is seeded at cost 0, so this is a multi-source search. A goal
            // popped at cost 0 yields null, which ends clear() for this call.
            if (goal.contains(k)) return d == 0 ? null : obstaclesOn(k, prev);

            int[] p = unpack(k);
            for (int[] n : moves(p, true)) {
                // The cost is charged on the tile entered, so the reached tiles the search starts
                // from are never paid for.
                int nd = d + cost(n, p);
                // Nothing is recorded beyond MAX_PATH_COST, which bounds the search; a goal any
                // further away ends in null.
                if (nd > MAX_PATH_COST) continue;
                long nk = pack(n[0], n[1], n[2]);
                if (nd < dist.getOrDefault(nk, Integer.MAX_VALUE)) {
                    dist.put(nk, nd);
                    prev.put(nk, k);
                    pq.add(new long[]{nk, nd});
                }
            }
        }
        return null;
    }

    /**
     * Weighted cost of the blocks at the feet and head of this point and, after a drop from
     * {@code from}, of those passed in its column above the head.
     */
    private int cost(int[] p, int[] from) {
        int c = 0;
        String feet = at(p[0], p[1], p[2]);
        String head = at(p[0], p[1] + 1, p[2]);
        // a ladder at the feet costs nothing
        if (!isLadder(feet) && !open(feet, false)) c += weight(feet);
        if (!open(head, false)) c += weight(head);
        if (p[0] != from[0] || p[2] != from[2]) {
            for (int y = p[1] + 2; y <= from[1] + 1; y++) {
                if (!open(at(p[0], y, p[2]), false)) c += weight(at(p[0], y, p[2]));
            }
        }
        return c;
    }

    /** Removal weight: 4 for a bed, 3 for storage and workstation blocks, 1 for anything else. */
    static int weight(String spec) {
        String b = DoorwayClearer.base(spec);
        if (b.endsWith("_bed")) return 4;
        // The "_table" suffix already takes in crafting_table and enchanting_table, so their
        // explicit checks change nothing.
        if (b.equals("chest") || b.equals("trapped_chest") || b.endsWith("shulker_box")
                || b.equals("crafting_table") || b.equals("furnace") || b.equals("smoker")
                || b.equals("blast_furnace") || b.endsWith("anvil") || b.equals("enchanting_table")
                || b.equals("brewing_stand") || b.equals("lectern") || b.endsWith("_table")
                || b.equals("loom") || b.equals("stonecutter") || b.equals("grindstone")
                || b.equals("cauldron") || b.equals("composter") || b.equals("bell")) return 3;
        return 1;
    }

    private List<int[]> obstaclesOn(long end, Map<Long, Long> prev) {
        List<int[]> out = new ArrayList<>();
        // Walks back until it meets a seeded reached tile, which has no prev entry. After a climb
        // the head of one tile is the feet of the next, so a block may be listed twice; remove()
        // skips it the second time because it is then air.
        for (Long k = end; k != null; k = prev.get(k)) {
            int[] p = unpack(k);
            // After a drop, the blocks passed above the landing's head are listed too.
            int top = prev.get(k) == null ? 1 : Math.max(1, unpack(prev.get(k))[1] + 1 - p[1]);
            for (int dy = 0; dy <= top; dy++) {   // feet and head; a ladder at the feet stays
                String s = at(p[0], p[1] + dy, p[2]);
                if (s != null && !open(s, false) && !(dy == 0 && isLadder(s))) {
                    out.add(new int[]{p[0], p[1] + dy, p[2]});
                }
            }
        }
        return out;
    }

    private void remove(int[] c, List<String> removed) {
        String key = c[0] + "," + c[1] + "," + c[2];
        String spec = blocks.get(key);
        if (spec == null || isAir(spec)) return;   // nothing to remove
        // The caller's map is changed in place, so the next flood in clear() sees the opened
        // channel.
        blocks.put(key, "air");
        removed.add(DoorwayClearer.base(spec) + " at " + key);
        // a bed is two blocks: remove the matching horizontal neighbour as well
        String b = DoorwayClearer.base(spec);
        if (b.endsWith("_bed")) {
            for (int[] d : DIRS) {
                String nk = (c[0] + d[0]) + "," + c[1] + "," + (c[2] + d[1]);
                String ns = blocks.get(nk);
                if (ns != null && DoorwayClearer.base(ns).equals(b)) {
                    blocks.put(nk, "air");
                    removed.add(b + " at " + nk);
                }
            }
        }
        // two-high blocks carry a half= state: remove the matching half above or below
        for (int dy : new int[]{1, -1}) {
            String vk = c[0] + "," + (c[1] + dy) + "," + c[2];
            String vs = blocks.get(vk);
            // Only a same-named block that carries a half= state is taken as the other half.
            if (vs != null && DoorwayClearer.base(vs).equals(b) && vs.toLowerCase(Locale.ROOT).contains("half=")) {
                blocks.put(vk, "air");
                removed.add(b + " at " + vk);
            }
        }
    }

    /** Missing blocks below y=0 are treated as dirt. */
    private String at(int x, int y, int z) {
        String s = blocks.get(x + "," + y + "," + z);
        if (s == null && y < 0) return "dirt";
        return s;
    }

    private boolean inBox(int x, int y, int z) {
        return x >= minX && x <= maxX && y > minY && y <= maxY && z >= minZ && z <= maxZ;
    }

    private static boolean isAir(String spec) {
        String b = DoorwayClearer.base(spec);
        return b.equals("air") || b.equals("cave_air");
    }

    private static int[] parse(String key) {
        String[] p = key.split(",");
        return new int[]{Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2])};
    }

    // packs each coordinate into a 20-bit field; unpack restores the sign
    private static long pack(int x, int y, int z) {
        // Each coordinate keeps only its low 20 bits, so keys are distinct only for values from
        // -524288 to 524287. z is masked to a non-negative int before widening, so it cannot
        // sign-extend into the x and y fields.
        return ((long) (x & 0xFFFFF) << 40) | ((long) (y & 0xFFFFF) << 20) | (z & 0xFFFFF);
    }

    private static int[] unpack(long k) {
        return new int[]{signed((int) (k >>> 40) & 0xFFFFF), signed((int) (k >>> 20) & 0xFFFFF),
                signed((int) k & 0xFFFFF)};
    }

    private static int signed(int v) {
        // Bit 19 is the sign of a 20-bit field. For -1 the field is 0xFFFFF, and filling the top
        // 12 bits gives back -1.
        return (v & 0x80000) != 0 ? v | 0xFFF00000 : v;
    }
}
