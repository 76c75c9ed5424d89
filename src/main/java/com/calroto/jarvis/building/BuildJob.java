/*
 * Turns a model-supplied plan of offsets and block ids into placed blocks. build checks the quota
 * and world, then mends or drops unknown ids. It passes the map through three clearers, turns
 * offsets into positions from the player's feet, and runs the policy and block quota. Only then
 * does it place blocks through an undo recorder, whose final size is what is stored as an
 * experience and charged to the quota.
 */
package com.calroto.jarvis.building;

import com.calroto.jarvis.core.platform.Owner;
import com.calroto.jarvis.core.platform.Platform;
import com.calroto.jarvis.core.platform.World;
import com.calroto.jarvis.core.world.BlockPos;
import com.calroto.jarvis.core.world.BlockState;
import com.calroto.jarvis.core.world.Ids;
import com.calroto.jarvis.memory.ExperienceMemory;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * The model's {@code build} action: a plan of blocks at "x,y,z" relative to the player's feet,
 * put through the quota, the id mending, the clearers and the policy, then placed so that it can
 * be undone.
 */
public final class BuildJob {
    /**
     * Accepts offsets such as "-3,0,12": three signed integers and nothing else, matched after
     * spaces are removed.
     */
    private static final String KEY = "-?\\d+,-?\\d+,-?\\d+";

    private final Platform platform;
    private final BuildQuota quota;
    private final UndoService undo;
    private final ExperienceMemory experiences;

    public BuildJob(Platform platform, BuildQuota quota, UndoService undo, ExperienceMemory experiences) {
        this.platform = platform;
        this.quota = quota;
        this.undo = undo;
        this.experiences = experiences;
    }

    /** Builds the plan in {@code params} ({@code label}, {@code blocks}) beside the player, telling them each step. */
    public void build(Owner p, JSONObject params) {
        // The quota check runs first, but all refusals share one message: the quota's own text
        // wins, otherwise a missing world or empty plan gets the generic line.
        String refusal = quota.checkStart(p);
        World world = platform.world(p.world()).orElse(null);
        JSONObject plan = params.optJSONObject("blocks");
        if (refusal != null || world == null || plan == null || plan.isEmpty()) {
            say(p, refusal != null ? refusal : "There was nothing I could build there, sir.");
            return;
        }
        String label = params.optString("label", "").isBlank() ? "a build" : params.optString("label").trim();

        // Unknown ids are mended where a close one exists, and left out where none does.
        Set<String> valid = platform.blockTypes().placeableIds().stream().map(Ids::key).collect(Collectors.toSet());
        BlockIdFixer fixer = new BlockIdFixer(valid);
        Map<String, String> blocks = new LinkedHashMap<>();
        Set<String> mended = new TreeSet<>();
        Set<String> unknown = new TreeSet<>();
        for (String key : plan.keySet()) {
            String spec = plan.optString(key, "").trim();
            String base = BuildPolicy.bareId(spec);
            // Non-offset keys are skipped silently; " 1, 0,-2" becomes "1,0,-2", and two keys
            // collapsing to one offset keep the first's place but the later spec.
            if (!key.replace(" ", "").matches(KEY)) continue;
            // Air is never checked against the id set; the TreeSets give sorted, de-duplicated
            // names for the two messages.
            if (!BuildPolicy.isAir(spec) && !valid.contains(base)) {
                String fixed = fixer.fixSpec(spec, base);
                if (fixed == null) {
                    unknown.add(base);
                    continue;
                }
                mended.add(base + " as " + BuildPolicy.bareId(fixed));
                spec = fixed;
            }
            blocks.put(key.replace(" ", ""), spec);
        }
        if (!mended.isEmpty()) say(p, "I took " + String.join(", ", mended) + ", sir.");
        if (!unknown.isEmpty()) say(p, "I don't know " + String.join(", ", unknown) + ", so I've left those out, sir.");

        // The three clearers get the same map in this order, and their returned descriptions are
        // joined into one message.
        List<String> cleared = new ArrayList<>(DoorwayClearer.clear(blocks));
        cleared.addAll(HangingTrimmer.trim(blocks));
        cleared.addAll(WalkwayClearer.clear(blocks));
        if (!cleared.isEmpty()) say(p, "I left out what would be in the way: " + String.join(", ", cleared) + ".");

        BlockPos feet = p.pos().block();
        List<BlockPos> positions = new ArrayList<>();
        List<String> specs = new ArrayList<>();
        for (Map.Entry<String, String> e : blocks.entrySet()) {
            String[] c = e.getKey().split(",");
            // Example: feet at (10,64,5) and key "1,-1,-2" give (11,63,3).
            positions.add(new BlockPos(feet.x() + Integer.parseInt(c[0]), feet.y() + Integer.parseInt(c[1]),
                    feet.z() + Integer.parseInt(c[2])));
            specs.add(e.getValue());
        }
        List<String> problems = BuildPolicy.check(BuildPolicy.from(platform.config()), positions, specs, feet,
                world.minY(), world.maxY());
        // The block quota is only asked when the policy passes, and it counts every position,
        // including air and blocks that may prove unchanged.
        refusal = problems.isEmpty() ? quota.checkBlocks(p, positions.size())
                : "I can't build that, sir: " + String.join("; ", problems) + ".";
        if (refusal != null) {
            say(p, refusal);
            return;
        }

        UndoService.Recorder recorder = undo.begin(p, world, label, true);
        for (int i = 0; i < positions.size(); i++) {
            BlockState state = platform.blockTypes().parse(specs.get(i)).orElse(null);
            BlockState before = world.block(positions.get(i));
            // Unparseable specs and blocks already in the wanted state are skipped, so the
            // recorder can hold fewer entries than there are positions.
            if (state == null || state.equals(before)) continue;
            recorder.record(positions.get(i), before, state.id());
            world.setBlock(positions.get(i), state, false);
        }
        // The experience, quota charge and final message all use blocks actually changed; record
        // gives null when saving fails.
        recorder.setExperience(experiences.record(p.id(), label, recorder.size()));
        undo.commit(recorder);
        quota.spend(p.id(), recorder.size());
        p.message("§aJarvis: " + label + " is up, sir: " + UndoService.blocks(recorder.size())
                + ". §7/jarvis undo takes it down again.");
    }

    private static void say(Owner p, String line) {
        p.message("§bJarvis: §f" + line);
    }
}
