package com.calroto.jarvis.building;

import com.calroto.jarvis.DatabaseManager;
import com.calroto.jarvis.core.platform.Config;
import com.calroto.jarvis.core.platform.Log;
import com.calroto.jarvis.core.platform.Owner;
import com.calroto.jarvis.core.platform.Platform;
import com.calroto.jarvis.core.platform.Task;
import com.calroto.jarvis.core.platform.World;
import com.calroto.jarvis.core.world.BlockPos;
import com.calroto.jarvis.core.world.BlockState;
import com.calroto.jarvis.core.world.WorldId;
import com.calroto.jarvis.memory.BuildExperience;
import com.calroto.jarvis.memory.ExperienceMemory;
import com.calroto.jarvis.onboarding.Milestone;
import com.calroto.jarvis.onboarding.Milestones;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Undo for Jarvis' building — two ways in:
 *
 * <ul>
 *   <li><b>Recorded jobs</b> record every block they change. "Undo" puts the world back the way it
 *       found it.</li>
 *   <li><b>Volume edits</b> snapshot the region first and diff after, so the changed blocks are
 *       recorded the same way.</li>
 * </ul>
 *
 * Each finished job is its own <b>batch</b>. The last N are kept per player, and when a database is
 * available the history is saved and loaded again on the next start.
 *
 * <h3>The rule that makes it safe</h3>
 *
 * When Jarvis puts blocks <em>back</em> it checks what is there and only touches blocks still set to
 * what it placed. If something else has changed a block in the meantime, that block is left alone and
 * counted as skipped.
 *
 * Work is spread across ticks ({@code build.blocks-per-tick}) so a large restore cannot freeze the server.
 */
public class UndoService {

    /** Largest region, in blocks, that {@link #snapshot} will capture. */
    public static final long MAX_SNAPSHOT_VOLUME = 1_000_000L;

    // -------- Data ------------------------------------------------------------------------------

    public record BuildAction(BlockPos pos, BlockState original, String newId) {}

    /**
     * A change applied while putting a batch back, as {@code redo} needs to see it: where the block
     * was, what it is supposed to be now (to tell our own work from something built since), and
     * what puts it forward again.
     */
    private record Change(BlockPos pos, BlockState expected, BlockState restore) {}

    /**
     * One finished job, ready to undo.
     *
     * <p>Batches loaded from the database keep their actions gzipped ({@link #encoded}) and only
     * decode them when they are first needed.
     */
    public static final class Batch {
        /** Primary key in {@code undo_batches}. */
        final String key;
        final UUID owner;
        final WorldId world;
        /** What {@code list} shows for this entry. */
        final String label;
        /**
         * Milliseconds since the epoch. This orders the stored history and feeds age.
         */
        final long createdAt;
        final boolean aiGenerated;
        /** Block count, known without decoding the actions. */
        final int size;
        /** The experience this build is tied to, told when the build is undone. */
        final BuildExperience experience;
        /**
         * -1 when there is none; loaded from experience_id.
         */
        final long experienceId;

        /** Decoded lazily — see {@link #actions()}. */
        private List<BuildAction> actions;
        /** Encoded actions as loaded from the database; dropped once decoded. */
        private byte[] encoded;

        private Batch(String key, UUID owner, WorldId world, String label, long createdAt,
                      boolean aiGenerated, int size, BuildExperience experience, long experienceId,
                      List<BuildAction> actions, byte[] encoded) {
            this.key = key;
            this.owner = owner;
            this.world = world;
            this.label = label;
            this.createdAt = createdAt;
            this.aiGenerated = aiGenerated;
            this.size = size;
            this.experience = experience;
            this.experienceId = experienceId;
            this.actions = actions;
            this.encoded = encoded;
        }

        /** Decodes the action list on first use. */
        List<BuildAction> actions() {
            if (actions == null) {
                actions = UndoService.decode(encoded);
                // The bytes are dropped only after a successful decode. Corrupt data throws
                // IllegalStateException and leaves them in place.
                encoded = null;
            }
            return actions;
        }

        public String label() { return label; }
        public int size() { return size; }
        public long createdAt() { return createdAt; }
        public WorldId world() { return world; }
    }

    /**
     * Collects {@link BuildAction}s for one job, in the order they happened.
     */
    public static final class Recorder {
        private final UUID owner;
        private final WorldId world;
        private final String label;
        private final boolean aiGenerated;
        private final List<BuildAction> actions = new ArrayList<>();
        private BuildExperience experience;

        private Recorder(UUID owner, WorldId world, String label, boolean aiGenerated) {
            this.owner = owner;
            this.world = world;
            this.label = label;
            this.aiGenerated = aiGenerated;
        }

        /** Appends one placement: what was there before and the id that was put there. */
        public void record(BlockPos pos, BlockState original, String newId) {
            actions.add(new BuildAction(pos, original, newId));
        }

        public void setExperience(BuildExperience experience) { this.experience = experience; }

        public boolean isEmpty() { return actions.isEmpty(); }
        public int size() { return actions.size(); }
    }

    /**
     * Before/after capture for volume edits.
     *
     * <p>Unlike {@link Recorder} this holds the <em>whole region</em> before the edit and compares after,
     * so only the blocks that actually changed end up in the history.
     */
    public static final class Snapshot {
        private final World world;
        private final BlockPos min, max;
        private final BlockState[] before;

        private Snapshot(World world, BlockPos min, BlockPos max) {
            this.world = world;
            this.min = min;
            this.max = max;
            int dx = max.x() - min.x() + 1;
            int dy = max.y() - min.y() + 1;
            int dz = max.z() - min.z() + 1;
            // This fits in an int because snapshot only builds regions of at most
            // MAX_SNAPSHOT_VOLUME blocks, e.g. 100 × 100 × 100 = 1,000,000.
            this.before = new BlockState[dx * dy * dz];
            int i = 0;
            // The before array is filled in y, then z, then x order, and diffInto walks the same
            // order with the same running index. Change one loop order without the other and every
            // block is compared against the wrong position.
            for (int y = min.y(); y <= max.y(); y++)
                for (int z = min.z(); z <= max.z(); z++)
                    for (int x = min.x(); x <= max.x(); x++)
                        before[i++] = world.block(new BlockPos(x, y, z));
        }

        /** Records every block that changed since the snapshot. Returns the count. */
        public int diffInto(Recorder recorder) {
            int changed = 0;
            int i = 0;
            for (int y = min.y(); y <= max.y(); y++)
                for (int z = min.z(); z <= max.z(); z++)
                    for (int x = min.x(); x <= max.x(); x++) {
                        BlockState was = before[i++];
                        BlockPos pos = new BlockPos(x, y, z);
                        BlockState now = world.block(pos);
                        if (!now.equals(was)) {
                            recorder.record(pos, was, now.id());
                            changed++;
                        }
                    }
            return changed;
        }
    }

    // -------- State -----------------------------------------------------------------------------

    private final Platform platform;
    private final Log log;
    private final DatabaseManager database;
    private final ExperienceMemory memory;

    /** Per owner, newest first. */
    private final Map<UUID, Deque<Batch>> history = new ConcurrentHashMap<>();
    /** What {@code undo N} pushed aside, so {@code redo} can put it forward again. */
    private final Map<UUID, List<Batch>> redoable = new ConcurrentHashMap<>();
    /** The blocks each restored batch put back — without them {@code redo} cannot tell our work from others'. */
    private final Map<UUID, List<List<Change>>> redoChanges = new ConcurrentHashMap<>();
    /** An owner restoring blocks cannot start another restore into the same blocks. */
    private final Map<UUID, Task> running = new ConcurrentHashMap<>();
    private final Queue<Runnable> writes = new ConcurrentLinkedQueue<>();
    private final AtomicBoolean draining = new AtomicBoolean();

    /** True once the history has been loaded from the database; writes are skipped while false. */
    private volatile boolean persist;

    private boolean enabled = true;
    private int limit = 10;
    private int blocksPerTick = 50;

    /** Told when an owner undoes something. Inert by default. */
    private Milestones milestones = Milestones.NONE;

    public void setMilestones(Milestones milestones) {
        // null falls back to NONE, so milestones is never null.
        this.milestones = milestones == null ? Milestones.NONE : milestones;
    }

    public UndoService(Platform platform, DatabaseManager database, ExperienceMemory memory) {
        this.platform = platform;
        this.log = platform.log();
        this.database = database;
        this.memory = memory;
        // Config is read first because load trims the stored history to the limit.
        loadConfig();
        load();
    }

    private void loadConfig() {
        Config cfg = platform.config();
        enabled = cfg.getBoolean("build.enable-undo", true);
        // Both are floored at 1. A history limit of 0 would drop every batch as soon as it was
        // committed, and a budget of 0 would never finish a restore.
        limit = Math.max(1, cfg.getInt("build.undo-history", 10));
        blocksPerTick = Math.max(1, cfg.getInt("build.blocks-per-tick", 50));
    }

    public boolean isEnabled() { return enabled; }

    // -------- Capturing -------------------------------------------------------------------------

    /** Opens a new job. Fill it, then hand it to {@link #commit}. */
    public Recorder begin(Owner owner, World world, String label, boolean aiGenerated) {
        return new Recorder(owner.id(), world.id(), label, aiGenerated);
    }

    /** Snapshots a region for {@link Snapshot#diffInto}, or {@code null} if it is empty or too big. */
    public Snapshot snapshot(World world, BlockPos min, BlockPos max) {
        // The cast on the first factor makes the whole product a long, so a wide region is
        // measured before anything is allocated. Only volumes from 1 to MAX_SNAPSHOT_VOLUME get a
        // Snapshot.
        long volume = (long) (max.x() - min.x() + 1) * (max.y() - min.y() + 1) * (max.z() - min.z() + 1);
        return volume > 0 && volume <= MAX_SNAPSHOT_VOLUME ? new Snapshot(world, min, max) : null;
    }

    /** Finishes a job into the history. Empty jobs are dropped; nothing happens when undo is off. */
    public void commit(Recorder r) {
        if (!enabled || r == null || r.isEmpty()) return;
        Batch b = new Batch(UUID.randomUUID().toString(), r.owner, r.world, r.label, System.currentTimeMillis(),
                r.aiGenerated, r.actions.size(), r.experience, -1L, List.copyOf(r.actions), null);
        push(b);
    }

    /** Adds a batch as the newest and trims the history to the limit. */
    private void push(Batch b) {
        Deque<Batch> h = history(b.owner);
        h.addFirst(b);
        // Committing something new forks the timeline: whatever was undone can no longer be redone.
        redoable.remove(b.owner);
        redoChanges.remove(b.owner);
        while (h.size() > limit) {
            Batch dropped = h.removeLast();
            // The delete is queued before the insert below, and drain runs writes in queue order.
            write(() -> deleteRow(dropped.key));
        }
        write(() -> insertRow(b));
    }

    private Deque<Batch> history(UUID owner) {
        return history.computeIfAbsent(owner, k -> new ArrayDeque<>());
    }

    // -------- Query -----------------------------------------------------------------------------

    public int historySize(Owner owner) {
        Deque<Batch> h = history.get(owner.id());
        return h == null ? 0 : h.size();
    }

    public List<Batch> historyOf(Owner owner) {
        Deque<Batch> h = history.get(owner.id());
        return h == null ? List.of() : List.copyOf(h);
    }

    // -------- Undo ------------------------------------------------------------------------------

    /**
     * Undoes up to {@code count} of the most recent jobs, newest first, in one restore — the last build
     * is undone before we touch what was underneath it.
     *
     * <p>Stops short if a batch's world is not loaded; that batch and the ones beneath it stay in the
     * history, in order, rather than leaving a hole in the middle of it.
     */
    public void undo(Owner owner, int count) {
        if (!enabled) { owner.message("§cUndo is disabled in config."); return; }
        if (running.containsKey(owner.id())) {
            owner.message("§eJarvis: One moment, sir — I'm still putting the last lot back.");
            return;
        }
        Deque<Batch> h = history.get(owner.id());
        if (h == null || h.isEmpty()) { owner.message("§7No builds to undo."); return; }

        // Always at least one batch and never more than the history holds: a count of 0 undoes
        // one, and 20 with 3 in the history undoes 3.
        int n = Math.max(1, Math.min(count, h.size()));
        List<Batch> batches = new ArrayList<>(n);
        List<World> worlds = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // The batch is peeked first, so one whose world is not loaded stays at the front of
            // the history. Only batches with a loaded world are removed.
            Batch b = h.peekFirst();
            World w = platform.world(b.world).orElse(null);
            if (w == null) {
                owner.message("§cJarvis: " + b.label + " is in " + b.world + ", which isn't loaded; "
                        + "I've left it in the history.");
                break;
            }
            batches.add(h.removeFirst());
            worlds.add(w);
        }
        // This is empty only when the newest batch's own world is not loaded.
        if (batches.isEmpty()) return;

        milestones.reached(owner, Milestone.UNDO);

        int total = batches.stream().mapToInt(Batch::size).sum();
        owner.message("§eJarvis: Putting back "
                + (batches.size() == 1 ? batches.get(0).label : batches.size() + " jobs")
                + "§7 (" + blocks(total) + ")...");

        List<List<Change>> redo = new ArrayList<>();
        int[] restored = {0};
        int[] skipped = {0};
        int[] batchIndex = {0};
        int[] actionIndex = {-1};
        // What the batch in progress has put back so far, kept for redo.
        List<Change> current = new ArrayList<>();

        // Runs every tick until done. With 50 blocks per tick, a 1,000-block undo takes 20 ticks.
        Task task = platform.scheduler().every(1, 1, self -> {
            int done = 0;
            while (done < blocksPerTick && batchIndex[0] < batches.size()) {
                Batch b = batches.get(batchIndex[0]);
                List<BuildAction> actions = b.actions();
                // -1 marks a batch not yet started. Its actions are walked from last to first, so
                // a block changed twice in one job ends up as it was before the first change.
                if (actionIndex[0] < 0) actionIndex[0] = actions.size() - 1;
                // A batch with no actions is closed at once, without using any of this tick's
                // budget.
                if (actionIndex[0] < 0) { finishBatch(owner, b, current, redo); batchIndex[0]++;
                    actionIndex[0] = -1; current.clear(); continue; }

                World w = worlds.get(batchIndex[0]);
                BuildAction a = actions.get(actionIndex[0]--);
                BlockState now = w.block(a.pos());
                // Only the id is compared, since an action keeps only the placed id. A block of
                // the same id with different properties still counts as Jarvis' own work and is
                // put back.
                if (now.id().equals(a.newId())) {
                    // Expected is the original, so redo can tell whether the block still holds
                    // what undo put there. Restore keeps the full state undo found, properties
                    // included.
                    current.add(new Change(a.pos(), a.original(), now));
                    w.setBlock(a.pos(), a.original(), false);
                    restored[0]++;
                } else {
                    // Not what Jarvis left here: the block has been changed since.
                    skipped[0]++;
                }
                done++;
                if (actionIndex[0] < 0) {
                    finishBatch(owner, b, current, redo);
                    batchIndex[0]++;
                    actionIndex[0] = -1;
                    current.clear();
                }
            }
            // Redo state is stored only once every batch is finished, and the running entry is
            // dropped only here, so no other undo or redo for this owner can start before then.
            if (batchIndex[0] >= batches.size()) {
                self.cancel();
                running.remove(owner.id());
                redoable.put(owner.id(), List.copyOf(batches));
                redoChanges.put(owner.id(), redo);
                owner.message("§aRestored " + blocks(restored[0]) + "."
                        + (skipped[0] > 0 ? "§7 Skipped " + fmt(skipped[0]) + " changed since." : ""));
            }
        });
        running.put(owner.id(), task);
    }

    /** Closes one restored batch: keeps its changes for redo, drops its row and tells the memory. */
    private void finishBatch(Owner owner, Batch b, List<Change> changes, List<List<Change>> redo) {
        // This is a copy because the caller clears its list after each batch. One entry is added
        // per batch, in the same order as the batches, so redo can look up a batch's changes by
        // that batch's index.
        redo.add(List.copyOf(changes));
        write(() -> deleteRow(b.key));
        if (b.aiGenerated && !changes.isEmpty() && memory != null) {
            // Only teach it when the undo actually put something back, and remember who undid it.
            if (b.experience != null) memory.markUndone(b.experience);
            else if (b.experienceId > 0) memory.markUndone(b.experienceId, owner.id());
            else memory.markRecentBuildUndone(owner.id());
        }
    }

    /** Puts back what the last {@code undo} took out. */
    public void redo(Owner owner) {
        if (!enabled) { owner.message("§cUndo is disabled in config."); return; }
        if (running.containsKey(owner.id())) {
            owner.message("§eJarvis: One moment, sir — I'm still at the last one.");
            return;
        }
        // Both are removed up front, so each undo can be redone once.
        List<Batch> batches = redoable.remove(owner.id());
        List<List<Change>> changes = redoChanges.remove(owner.id());
        if (batches == null || changes == null) { owner.message("§7Nothing to redo."); return; }

        // Undo ran newest first; put them back oldest first, so the newest ends up on top again.
        List<Integer> order = new ArrayList<>();
        for (int i = batches.size() - 1; i >= 0; i--) order.add(i);
        List<Recorder> recorders = new ArrayList<>();
        List<World> worlds = new ArrayList<>();
        for (int i : order) {
            Batch b = batches.get(i);
            World w = platform.world(b.world).orElse(null);
            worlds.add(w);
            Recorder r = new Recorder(b.owner, b.world, b.label, b.aiGenerated);
            r.setExperience(b.experience);
            recorders.add(r);
        }

        owner.message("§eJarvis: Putting it up again, sir...");
        int[] placed = {0};
        int[] skipped = {0};
        int[] batchIndex = {0}, changeIndex = {-1};
        Task task = platform.scheduler().every(1, 1, self -> {
            int done = 0;
            while (done < blocksPerTick && batchIndex[0] < order.size()) {
                // changes is indexed by batch position, while worlds and recorders follow the
                // reversed order. That is why changes goes through order.get(batchIndex) and the
                // others use batchIndex directly.
                List<Change> list = changes.get(order.get(batchIndex[0]));
                World w = worlds.get(batchIndex[0]);
                // Changes are replayed from last to first, the reverse of the order in which undo
                // applied them.
                if (changeIndex[0] < 0) changeIndex[0] = list.size() - 1;
                // A batch whose world is not loaded is passed over whole. Its blocks are not
                // counted as skipped, and its recorder stays empty, so it does not come back into
                // the history.
                if (changeIndex[0] < 0 || w == null) { batchIndex[0]++; changeIndex[0] = -1; continue; }

                Change c = list.get(changeIndex[0]--);
                BlockState now = w.block(c.pos());
                if (now.id().equals(c.expected().id())) {
                    // This is recorded as a fresh placement, with the current block as the
                    // original, so a later undo of the redone job checks against the restored id.
                    recorders.get(batchIndex[0]).record(c.pos(), now, c.restore().id());
                    w.setBlock(c.pos(), c.restore(), false);
                    placed[0]++;
                } else {
                    skipped[0]++;
                }
                done++;
                if (changeIndex[0] < 0) { batchIndex[0]++; changeIndex[0] = -1; }
            }
            if (batchIndex[0] >= order.size()) {
                self.cancel();
                running.remove(owner.id());
                // Each redone job goes back into the history as a new batch.
                for (Recorder r : recorders) {
                    if (r.isEmpty()) continue;
                    // push also clears any redo state and trims the history. Recorders are in
                    // oldest-first order, so the newest job ends up at the front.
                    push(new Batch(UUID.randomUUID().toString(), r.owner, r.world, r.label,
                            System.currentTimeMillis(), r.aiGenerated, r.actions.size(),
                            r.experience, -1L, List.copyOf(r.actions), null));
                }
                owner.message("§aReplaced " + blocks(placed[0]) + "."
                        + (skipped[0] > 0 ? "§7 Skipped " + fmt(skipped[0]) + " changed since." : ""));
            }
        });
        running.put(owner.id(), task);
    }

    /** Tells the owner what can be undone, newest first. */
    public void list(Owner owner) {
        List<Batch> h = historyOf(owner);
        if (h.isEmpty()) { owner.message("§7No builds to undo."); return; }
        long now = System.currentTimeMillis();
        owner.message("§6Jarvis can undo, newest first:");
        int i = 1;
        for (Batch b : h) {
            owner.message("§e  " + i++ + ". §f" + b.label
                    + "§7 — " + blocks(b.size) + ", " + age(now - b.createdAt));
        }
        if (redoable.containsKey(owner.id())) {
            owner.message("§7  /jarvis redo puts back what was last undone.");
        }
        owner.message("§7  /jarvis undo [n] to undo the last n.");
    }

    /** True while Jarvis is putting blocks back for this owner. */
    public boolean isRunning(Owner owner) {
        return running.containsKey(owner.id());
    }

    static String blocks(int n) {
        return fmt(n) + (n == 1 ? " block" : " blocks");
    }

    static String fmt(int n) {
        // Locale.ROOT keeps the same comma grouping on every server: 12345 becomes "12,345".
        return String.format(Locale.ROOT, "%,d", n);
    }

    /**
     * Whole units, rounded down: 59 seconds is "just now", 90 minutes is "1 h ago", 47 hours is
     * "47 h ago" and 50 hours is "2 days ago".
     */
    static String age(long ms) {
        long min = ms / 60_000;
        if (min < 1) return "just now";
        if (min < 60) return min + " min ago";
        long h = min / 60;
        if (h < 48) return h + " h ago";
        return (h / 24) + " days ago";
    }

    // -------- Persistence -----------------------------------------------------------------------

    /**
     * Queues a database operation and schedules a {@link #drain}. Does nothing when the history is not
     * being persisted.
     */
    private void write(Runnable op) {
        // Nothing is queued unless load succeeded, so history in an in-memory session is never
        // written.
        if (!persist) return;
        writes.add(op);
        platform.scheduler().async(this::drain);
    }

    /**
     * Runs the queued writes one at a time, in the order they were queued. Only one drain runs at once.
     */
    private void drain() {
        // Only one caller drains at a time, which keeps writes in the order they were queued.
        if (!draining.compareAndSet(false, true)) return;
        try {
            Runnable op;
            while ((op = writes.poll()) != null) {
                try { op.run(); }
                catch (RuntimeException e) { log.warn("Undo history write failed: " + e.getMessage()); }
            }
        } finally {
            draining.set(false);
        }
        // Something may have been queued while draining was being cleared.
        if (!writes.isEmpty()) drain();
    }

    /** Stops restores and lands any pending writes. */
    public void flush() {
        // A restore cut off here never reaches its finishing step, so no redo state is stored for
        // it.
        for (Task t : running.values()) t.cancel();
        running.clear();
        // A drain already running elsewhere makes this one return at once, so wait for it to land
        // the queue.
        while (!writes.isEmpty() || draining.get()) {
            drain();
            Thread.onSpinWait();
        }
    }

    private void load() {
        if (database == null) return;
        Map<UUID, List<Batch>> byOwner = new HashMap<>();
        try (Connection c = database.getConnection();
             PreparedStatement ps = c.prepareStatement(
                     "SELECT batch_key, player_id, world, label, created_at, ai_generated, "
                     + "experience_id, block_count, actions FROM undo_batches ORDER BY created_at DESC");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                // A row with an unreadable player id throws here, which abandons the whole load
                // and leaves the history in memory only.
                UUID owner = UUID.fromString(rs.getString(2));
                long expId = rs.getLong(7);
                // getLong gives 0 for SQL NULL, so wasNull is what marks a missing experience,
                // stored as -1.
                if (rs.wasNull()) expId = -1;
                Batch b = new Batch(rs.getString(1), owner, new WorldId(rs.getString(3)),
                        rs.getString(4), rs.getLong(5), rs.getInt(6) != 0, rs.getInt(8),
                        null, expId, null, rs.getBytes(9));
                byOwner.computeIfAbsent(owner, k -> new ArrayList<>()).add(b);   // arrives newest first
            }
            // This is set before the trimming loop below so that its deletes are queued. If
            // reading fails it stays false, and nothing is written to the database all session.
            persist = true;
        } catch (SQLException | RuntimeException e) {
            // Undo still works, but the history will not survive a restart.
            log.warn("Undo history is in memory only this session: " + e.getMessage());
            return;
        }

        int loaded = 0;
        for (Map.Entry<UUID, List<Batch>> e : byOwner.entrySet()) {
            Deque<Batch> h = history(e.getKey());
            for (Batch b : e.getValue()) {
                // Rows arrive newest first, so adding at the end keeps each deque newest first,
                // and the rows past the limit are the oldest ones.
                if (h.size() < limit) { h.addLast(b); loaded++; }
                else write(() -> deleteRow(b.key));   // configured smaller than what was stored
            }
        }
        if (loaded > 0) log.info("Undo history: " + loaded + " job(s) carried over from last session.");
    }

    private void insertRow(Batch b) {
        try (Connection c = database.getConnection();
             PreparedStatement ps = c.prepareStatement(
                     "INSERT OR REPLACE INTO undo_batches "
                     + "(batch_key, player_id, world, label, created_at, ai_generated, "
                     + "experience_id, block_count, actions) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            // A linked experience's id wins over one loaded from the row. An id of 0 or below is
            // stored as NULL.
            long expId = b.experience != null ? b.experience.getId() : b.experienceId;
            ps.setString(1, b.key);
            ps.setString(2, b.owner.toString());
            ps.setString(3, b.world.id());
            ps.setString(4, b.label);
            ps.setLong(5, b.createdAt);
            ps.setInt(6, b.aiGenerated ? 1 : 0);
            if (expId > 0) ps.setLong(7, expId); else ps.setNull(7, java.sql.Types.BIGINT);
            ps.setInt(8, b.size);
            // Every batch that reaches push was built with its actions in memory, so this encodes
            // without a decode first.
            ps.setBytes(9, encode(b.actions()));
            ps.executeUpdate();
        } catch (SQLException e) {
            log.warn("Could not save undo history: " + e.getMessage());
        }
    }

    private void deleteRow(String key) {
        try (Connection c = database.getConnection();
             PreparedStatement ps = c.prepareStatement("DELETE FROM undo_batches WHERE batch_key = ?")) {
            ps.setString(1, key);
            ps.executeUpdate();
        } catch (SQLException e) {
            log.warn("Could not trim undo history: " + e.getMessage());
        }
    }

    // -------- (De)serialization -----------------------------------------------------------------

    /**
     * One line per block: {@code x y z <TAB> original-spec <TAB> placed-id}, gzipped whole. State
     * properties are sorted so a batch encodes to the same bytes every time.
     */
    static byte[] encode(List<BuildAction> actions) {
        // A state without properties is written as its bare id, e.g. "10 64
        // -3\tminecraft:stone\tminecraft:air".
        StringBuilder sb = new StringBuilder(actions.size() * 40);
        for (BuildAction a : actions) {
            sb.append(a.pos().x()).append(' ').append(a.pos().y()).append(' ').append(a.pos().z())
                    .append('\t').append(spec(a.original())).append('\t').append(a.newId()).append('\n');
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // This is read after the try, so closing the gzip stream has already written its trailer.
        return out.toByteArray();
    }

    static List<BuildAction> decode(byte[] data) {
        if (data == null) return List.of();
        String text;
        try (GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(data))) {
            text = new String(gz.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Corrupt undo history: " + e.getMessage(), e);
        }
        List<BuildAction> out = new ArrayList<>();
        for (String line : text.split("\n")) {
            // Skips blank lines, such as one left by a trailing newline.
            if (line.isEmpty()) continue;
            String[] cols = line.split("\t");
            String[] xyz = cols[0].split(" ");
            out.add(new BuildAction(
                    new BlockPos(Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2])),
                    parseSpec(cols[1]), cols[2]));
        }
        return out;
    }

    /** {@code minecraft:oak_stairs[facing=east,half=bottom,shape=straight,waterlogged=false]} */
    static String spec(BlockState s) {
        if (s.props().isEmpty()) return s.id();
        StringBuilder sb = new StringBuilder(s.id()).append('[');
        // Sorted so the same state always gives the same text: props half=bottom and facing=east
        // become "[facing=east,half=bottom]".
        var sorted = new TreeMap<>(s.props());
        Iterator<Map.Entry<String, String>> it = sorted.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            sb.append(e.getKey()).append('=').append(e.getValue());
            if (it.hasNext()) sb.append(',');
        }
        return sb.append(']').toString();
    }

    static BlockState parseSpec(String spec) {
        int open = spec.indexOf('[');
        if (open < 0) return BlockState.of(spec);
        Map<String, String> props = new HashMap<>();
        // A missing closing bracket is tolerated. "minecraft:oak_stairs[facing=east,half=bottom]"
        // gives id "minecraft:oak_stairs" with facing=east and half=bottom.
        String body = spec.substring(open + 1, spec.endsWith("]") ? spec.length() - 1 : spec.length());
        for (String kv : body.split(",")) {
            int eq = kv.indexOf('=');
            // Pairs without '=' or with an empty name are dropped.
            if (eq > 0) props.put(kv.substring(0, eq), kv.substring(eq + 1));
        }
        return new BlockState(spec.substring(0, open), props);
    }
}
