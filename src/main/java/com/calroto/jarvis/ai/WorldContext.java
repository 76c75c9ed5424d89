package com.calroto.jarvis.ai;

import com.calroto.jarvis.core.platform.Butler;
import com.calroto.jarvis.core.platform.Config;
import com.calroto.jarvis.core.platform.Entity;
import com.calroto.jarvis.core.platform.EntityKind;
import com.calroto.jarvis.core.platform.Owner;
import com.calroto.jarvis.core.platform.World;
import com.calroto.jarvis.core.world.BlockPos;
import com.calroto.jarvis.core.world.Ids;
import com.calroto.jarvis.core.world.Item;
import com.calroto.jarvis.core.world.Vec3;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

/**
 * A read-only snapshot of the owner's situation, rendered as a few lines of text.
 *
 * <p>The level is dialled with {@code ai.context.level} (0 none .. 3 full). Below 1 the whole thing
 * is skipped: {@link #capture} hands back an instance that renders to the empty string, so a caller
 * can build it unconditionally.
 *
 * <p>It only reports facts; nothing here changes the world.
 */
public final class WorldContext {

    /** At most this many player names may appear; the rest are summed into "and N more". */
    static final int MAX_PLAYERS = 5;
    /** At most this many mob kinds on one line; the rest are summed into "N others". */
    static final int MAX_MOB_TYPES = 5;

    /** How much, and how far, to read — from {@code ai.context.*}. */
    public record Settings(int level, double hostileRadius, double playerRadius, String knowledgeFile) {

        public static Settings from(Config config) {
            // The level is clamped to 0..3, so a configured 5 acts as 3 and -1 turns the context
            // off.
            int level = Math.max(0, Math.min(3, config.getInt("ai.context.level", 2)));
            return new Settings(level,
                    config.getDouble("ai.context.hostile-radius", 16.0),
                    config.getDouble("ai.context.player-radius", 32.0),
                    config.getString("ai.context.knowledge-file", "knowledge.yml"));
        }
    }

    private final Settings settings;

    /** The "You:" line about the owner. */
    private final List<String> playerLines = new ArrayList<>();
    private final List<String> worldLines = new ArrayList<>();
    private final List<String> nearbyLines = new ArrayList<>();
    private final List<String> warnings = new ArrayList<>();

    private boolean noWeapon;
    private boolean danger;

    private WorldContext(Settings settings) {
        this.settings = settings;
    }

    /**
     * Take the snapshot. Reads only what the configured {@code level} allows, and nothing at all
     * when the level is off or there is no player. {@code edible} decides which carried items count
     * as food.
     */
    public static WorldContext capture(Owner player, World world, Butler butler, String task,
                Settings settings, Collection<? extends Owner> online, Predicate<String> edible) {
        WorldContext c = new WorldContext(settings);
        // A level of 0 or a null player returns an instance with every list empty, so render()
        // gives "".
        if (settings.level() <= 0 || player == null) return c;
        c.readPlayer(player);
        // Levels add up: level 2 also reads the player, and level 3 reads all three parts.
        if (settings.level() >= 2) c.readWorld(player, world, butler, task, edible);
        if (settings.level() >= 3) c.readNearby(player, world, online);
        return c;
    }

    // ---- level 1: the owner --------------------------------------------------------

    private void readPlayer(Owner p) {
        // Health is rounded up before halving, so it never reads lower than it is: 7.3 becomes 8,
        // which is 4 hearts, and 7 becomes 3.5 hearts.
        double hearts = Math.ceil(p.health()) / 2.0;
        // Whole counts print without ".0", and only exactly 1 takes the singular.
        String heartText = (hearts == Math.floor(hearts) ? String.valueOf((int) hearts) : String.valueOf(hearts))
                + (hearts == 1.0 ? " heart" : " hearts");

        // At or under 3 hearts, or 30% of max health if that is more, counts as danger.
        if (p.health() <= Math.max(6.0, p.maxHealth() * 0.3)) {
            warnings.add("low health (" + heartText + ")");
            danger = true;
        }
        // The food bar runs to 20; 6 or less is reported as hungry but does not count as danger.
        if (p.foodLevel() <= 6) {
            warnings.add("hungry (food " + p.foodLevel() + "/20)");
        }

        // This only matters in render(), which adds "no weapon in hand" only when some warning has
        // set danger.
        noWeapon = !isWeapon(p.heldItem());
        playerLines.add("You: health " + (int) Math.ceil(p.health()) + "/" + (int) Math.round(p.maxHealth())
                + " (" + heartText + "), food " + p.foodLevel() + "/20"
                + ", holding " + itemName(p.heldItem())
                + ", " + p.gameMode().toLowerCase(Locale.ROOT) + " mode");
    }

    // ---- level 2: the world --------------------------------------------------------

    private void readWorld(Owner p, World world, Butler butler, String task, Predicate<String> edible) {
        BlockPos feet = p.pos().block();

        if (world != null) {
            // Under a ceiling this column: roof-height above the feet suggests cave or interior.
            boolean underground = world.highestY(feet.x(), feet.z()) > feet.y() + 2;
            worldLines.add("Where: world " + world.name() + " (" + world.environment().name().toLowerCase(Locale.ROOT)
                    + "), biome " + Ids.pretty(world.biome(feet)).toLowerCase(Locale.ROOT)
                    + ", y=" + feet.y() + (underground ? ", underground" : ", surface"));

            String weather = world.isThundering() ? "thunderstorm" : world.isRaining() ? "rain" : "clear";
            String time = timeOfDay(world.time());
            int light = lightAt(world, feet, time);
            worldLines.add("Time: " + time + ", weather " + weather + ", light at your feet " + light + "/15");

            // Monsters spawn at night and in the dark.
            if (time.equals("night")) {
                warnings.add("it is night: monsters spawn");
                danger = true;
            } else if (light <= 7) {
                warnings.add("dark here (light " + light + "): monsters can spawn");
                danger = true;
            }
        }

        worldLines.add(jarvisLine(butler, task, edible));
    }

    // ---- level 3: around the player ------------------------------------------------

    private void readNearby(Owner p, World world, Collection<? extends Owner> online) {
        Vec3 at = p.pos();

        if (world != null) {
            // The TreeMap keeps mob names in alphabetical order, and the stable sort in mobList
            // keeps that order among equal counts.
            Map<String, Integer> counts = new TreeMap<>();
            // The start value is never printed, because nearest is shown only when at least one
            // mob was counted.
            double nearest = Double.MAX_VALUE;
            for (Entity e : world.nearby(at, settings.hostileRadius(), EntityKind.HOSTILE)) {
                if (!e.isAlive()) continue;
                counts.merge(mobName(e.typeId()), 1, Integer::sum);
                nearest = Math.min(nearest, e.pos().distance(at));
            }

            if (!counts.isEmpty()) {
                // Any living hostile in range is also a warning.
                warnings.add(mobList(counts) + " nearby, nearest " + Math.round(nearest) + "m");
                danger = true;
            }
            nearbyLines.add("Hostiles within " + (int) settings.hostileRadius() + "m: "
                    + (counts.isEmpty() ? "none" : mobList(counts) + ", nearest " + Math.round(nearest) + "m"));
        }

        // Other players in the same world within range, by name.
        List<String> names = new ArrayList<>();
        if (online != null) {
            for (Owner other : online) {
                // The owner is skipped by id, and players in other worlds are skipped before any
                // distance is measured.
                if (other.id().equals(p.id())) continue;
                if (!other.world().equals(p.world())) continue;
                if (other.pos().distance(at) <= settings.playerRadius()) names.add(other.name());
            }
        }
        // Names are sorted case-insensitively before the cap, so the shown five are always the
        // first alphabetically. With 7 players, 5 are named and then "and 2 more".
        names.sort(String.CASE_INSENSITIVE_ORDER);
        String shown = names.isEmpty() ? "none"
                : String.join(", ", names.subList(0, Math.min(MAX_PLAYERS, names.size())))
                        + (names.size() > MAX_PLAYERS ? " and " + (names.size() - MAX_PLAYERS) + " more" : "");
        nearbyLines.add("Players within " + (int) settings.playerRadius() + "m: " + shown);
    }

    /** What the butler is doing, his health, and what he is carrying — only once summoned. */
    private static String jarvisLine(Butler b, String task, Predicate<String> edible) {
        // A butler that is not spawned gets only this line; its entity, inventory and held item
        // are never read.
        if (b == null || !b.isSpawned()) return "Jarvis: not summoned";

        StringBuilder sb = new StringBuilder("Jarvis: at your side, ").append(task == null || task.isBlank() ? "idle" : task);
        // Health is added only when the butler has an entity.
        b.entity().ifPresent(e -> sb.append(", health ").append((int) Math.ceil(e.health())));
        sb.append(", holding ").append(itemName(b.heldItem()));

        String cargo = cargo(b.inventory(), edible);
        if (!cargo.isEmpty()) sb.append(", carrying ").append(cargo);
        return sb.toString();
    }

    /** Only the things worth naming aloud: ores, ingots, gems, torches, coal and food. Not a full inventory dump. */
    private static String cargo(List<Item> inventory, Predicate<String> edible) {
        Map<String, Integer> counts = new TreeMap<>();
        for (Item it : inventory) {
            if (it == null || it.isEmpty()) continue;
            String key = Ids.key(it.id());
            boolean useful = key.equals("torch") || key.endsWith("_ore") || key.startsWith("raw_")
                    || key.endsWith("_ingot") || key.equals("diamond") || key.equals("emerald")
                    || key.equals("coal") || (edible != null && edible.test(it.id()));
            // Stacks with the same key are summed across slots, so two stacks of 64 torches read
            // "128 torch".
            if (useful) counts.merge(key.replace('_', ' '), it.count(), Integer::sum);
        }
        List<String> parts = new ArrayList<>();
        counts.forEach((name, n) -> parts.add(n + " " + name));
        // After 6 kinds the rest are counted by kind, not by item. With 8 kinds the first 6 in
        // alphabetical order are kept, followed by "2 more kinds".
        if (parts.size() > 6) {
            int more = parts.size() - 6;
            parts.subList(6, parts.size()).clear();
            parts.add(more + " more kinds");
        }
        return String.join(", ", parts);
    }

    // ---- rendering -----------------------------------------------------------------

    /** The whole snapshot as lines of text, warnings first. Empty when nothing was read. */
    public String render() {
        List<String> all = new ArrayList<>();

        // The copy keeps render() repeatable; the weapon warning is added fresh on each call and
        // never stored.
        List<String> w = new ArrayList<>(warnings);
        if (noWeapon && danger) w.add("no weapon in hand");
        if (!w.isEmpty()) all.add("WARNINGS: " + String.join("; ", w));

        all.addAll(playerLines);
        all.addAll(worldLines);
        all.addAll(nearbyLines);
        return String.join("\n", all);
    }

    /** The configured level. */
    public int level() {
        return settings.level();
    }

    // ---- pure, testable pieces -------------------------------------------------------

    /**
     * Minecraft's clock, in words. Ticks (mod 24000): below 1000 or from 23000 dawn, below 11500 day,
     * below 13000 dusk, otherwise night.
     */
    static String timeOfDay(long ticks) {
        // floorMod keeps negative ticks in range: -1000 becomes 23000, which is dawn.
        long t = Math.floorMod(ticks, 24000L);
        if (t < 1000 || t >= 23000) return "dawn";
        if (t < 11500) return "day";
        if (t < 13000) return "dusk";
        return "night";
    }

    /**
     * An estimate of the light at the feet: skylight dimmed by the time of day and by weather,
     * or block light, whichever is brighter.
     */
    private static int lightAt(World world, BlockPos feet, String time) {
        int sky = world.skyLight(feet);
        int dim = switch (time) {
            case "night" -> 11;
            case "dusk", "dawn" -> 5;
            default -> 0;
        };
        if (world.isThundering()) dim = Math.max(dim, 10);
        else if (world.isRaining()) dim = Math.max(dim, 3);
        // Rain and thunder only deepen dimming and never lessen it. Example: skylight 15 at night
        // gives 15-11=4, but a torch's block light of 14 wins. The result never goes below 0.
        return Math.max(world.blockLight(feet), Math.max(0, sky - dim));
    }

    /** Whether the held item is a weapon, judged by its id. */
    private static boolean isWeapon(Item item) {
        if (item == null || item.isEmpty()) return false;
        String k = Ids.key(item.id());
        return k.endsWith("_sword") || k.endsWith("_axe") || k.equals("trident")
                || k.equals("bow") || k.equals("crossbow") || k.equals("mace") || k.endsWith("_spear");
    }

    private static String itemName(Item item) {
        return item == null || item.isEmpty() ? "nothing" : Ids.pretty(item.id());
    }

    private static String mobName(String typeId) {
        return Ids.key(typeId == null ? "unknown" : typeId).replace('_', ' ');
    }

    /** "8 zombies, 2 endermen, 1 creeper, 3 others" — most numerous first, capped at {@link #MAX_MOB_TYPES} kinds. */
    private static String mobList(Map<String, Integer> counts) {
        List<Map.Entry<String, Integer>> byCount = new ArrayList<>(counts.entrySet());
        byCount.sort((a, b) -> b.getValue() - a.getValue());

        List<String> parts = new ArrayList<>();
        int more = 0;
        for (int i = 0; i < byCount.size(); i++) {
            Map.Entry<String, Integer> e = byCount.get(i);
            if (i < MAX_MOB_TYPES) {
                // Mob counts of 1 keep the singular. Kinds past MAX_MOB_TYPES are added up as
                // mobs, not kinds.
                parts.add(e.getValue() + " " + (e.getValue() == 1 ? e.getKey() : plural(e.getKey())));
            } else {
                more += e.getValue();
            }
        }
        if (more > 0) parts.add(more + " others");
        return String.join(", ", parts);
    }

    static String plural(String noun) {
        if (noun.endsWith("fish") || noun.endsWith("sheep")) return noun;
        // This check runs before the "s" rules, so "enderman" becomes "endermen"; "witch" becomes
        // "witches", and "silverfish" stays unchanged.
        if (noun.endsWith("man")) return noun.substring(0, noun.length() - 3) + "men";
        if (noun.endsWith("s") || noun.endsWith("sh") || noun.endsWith("ch") || noun.endsWith("x")) return noun + "es";
        return noun + "s";
    }
}
