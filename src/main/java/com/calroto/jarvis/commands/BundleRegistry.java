/*
 * Keeps a table of reward bundles read from the config and runs one for a player as console
 * commands once it passes its checks. reload builds a fresh map and swaps it into a volatile
 * field, so readers see either the old map or the new one, never half of each. trigger checks, in
 * order: that the name is known, that the model may use it, the permission (model only), the
 * player name's shape, once-per-player and cooldown; then it fills and runs each command and
 * records the use. promptSection lists the model-enabled bundles for the system prompt. With no
 * database, use reports no past uses and record stores nothing.
 */
package com.calroto.jarvis.commands;

import com.calroto.jarvis.DatabaseManager;
import com.calroto.jarvis.building.BuildQuota;
import com.calroto.jarvis.core.platform.Config;
import com.calroto.jarvis.core.platform.Log;
import com.calroto.jarvis.core.platform.Owner;
import com.calroto.jarvis.core.platform.Platform;
import com.calroto.jarvis.core.world.Vec3;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.LongSupplier;
import java.util.regex.Pattern;

/**
 * Named admin rewards. A bundle is a list of commands from the config that
 * Jarvis runs as the console, with the player's details filled in. The admin
 * can trigger one directly, or the model can answer with trigger_bundle; the
 * model only ever picks a bundle by name and never writes commands itself.
 */
public final class BundleRegistry {

    /** One reward, as read from the config. */
    public record Bundle(String name, String description, boolean oncePerPlayer,
                         int cooldownMinutes, List<String> commands, boolean ai, String permission) {}

    /**
     * ran is false only when a check refused the bundle before any command ran; it is true even
     * when some commands failed.
     */
    public record Result(boolean ran, String message) {}

    /** Who is asking: the model's choice, or the admin. */
    public enum By { AI, ADMIN }

    // Player names reach the console only when they match this, or not at all.
    private static final Pattern SAFE_NAME = Pattern.compile("[A-Za-z0-9_]{1,16}");
    // Bundle names: lower-case letters, digits, - and _.
    private static final Pattern BUNDLE_NAME = Pattern.compile("[a-z0-9][a-z0-9_-]{0,47}");

    private final Platform platform;
    private final DatabaseManager db;
    private final Log log;
    private final LongSupplier clock;
    /**
     * Insertion order follows the config, which sets the order of the prompt list and which bundle
     * the prompt example uses.
     */
    private volatile Map<String, Bundle> bundles = new LinkedHashMap<>();

    public BundleRegistry(Platform platform, DatabaseManager db, LongSupplier clock) {
        this.platform = platform;
        this.db = db;
        this.log = platform.log();
        this.clock = clock;
        // Runs last, after every field it reads (log, config) is set, so the registry is usable as
        // soon as it is built.
        reload(platform.config());
    }

    /** Re-read the bundles from a freshly loaded config. Bad ones say why. */
    public void reload(Config cfg) {
        Map<String, Bundle> m = new LinkedHashMap<>();
        if (cfg.isSection("bundles")) {
            for (String key : cfg.keys("bundles")) {
                // Keys are lower-cased to match get and trigger, which lower-case too; two keys
                // that differ only in case end up as one entry, and the later key replaces the
                // earlier one.
                String name = key.toLowerCase(Locale.ROOT);
                String base = "bundles." + key + ".";
                List<String> commands = cfg.getStringList(base + "commands");
                // Checked after lower-casing, so a key "Daily" is accepted as "daily".
                if (!BUNDLE_NAME.matcher(name).matches()) {
                    log.warn("Bundle '" + key + "' skipped: names are lower-case letters, digits, - and _.");
                    continue;
                }
                if (commands == null || commands.isEmpty()) {
                    log.warn("Bundle '" + key + "' skipped: it has no commands.");
                    continue;
                }
                // Drop a leading slash and blank lines.
                List<String> clean = new ArrayList<>();
                for (String c : commands) {
                    String s = c.trim();
                    if (s.startsWith("/")) s = s.substring(1);
                    if (!s.isEmpty()) clean.add(s);
                }
                m.put(name, new Bundle(name,
                        cfg.getString(base + "description", ""),
                        cfg.getBoolean(base + "once-per-player", false),
                        Math.max(0, cfg.getInt(base + "cooldown-minutes", 0)),
                        List.copyOf(clean),
                        cfg.getBoolean(base + "ai", true),
                        cfg.getString(base + "permission", "")));
            }
        }
        // One assignment swaps in the whole map; bundles missing from the new config disappear.
        bundles = m;
    }

    public Map<String, Bundle> all() { return bundles; }

    public Optional<Bundle> get(String name) {
        return Optional.ofNullable(name == null ? null : bundles.get(name.trim().toLowerCase(Locale.ROOT)));
    }

    /**
     * The list for the system prompt, empty while no bundle may be triggered
     * by the model.
     */
    public String promptSection() {
        StringBuilder sb = new StringBuilder();
        Bundle first = null;
        for (Bundle b : bundles.values()) {
            if (!b.ai()) continue;
            if (first == null) first = b;
            sb.append("  ").append(b.name());
            if (!b.description().isBlank()) sb.append(" - ").append(b.description().trim());
            sb.append('\n');
        }
        if (first == null) return "";
        // The example uses the first model-enabled bundle: its description, or its name with
        // dashes turned to spaces, so "first-join" gives "first join".
        String hint = first.description().isBlank() ? first.name().replace('-', ' ') : first.description().trim();
        return "REWARD BUNDLES (the admin's rewards). When what the player says or did matches one of these"
                + " descriptions, answer with trigger_bundle and that name, never give_item or chat. Use only"
                + " these names; you can't write commands yourself:\n"
                + sb
                + "  Example: the player's words fit \"" + hint + "\" ->"
                + " {\"action\":\"trigger_bundle\",\"parameters\":{\"name\":\"" + first.name()
                + "\"},\"response\":\"Well earned, sir.\"}\n";
    }

    /** Run a bundle for a player, after the checks for who asked, use limits and cooldown. */
    public Result trigger(Owner player, String name, By by) {
        String who = by == By.AI ? "ai" : "admin";
        // A null name becomes "", which is never a key, because reload only keeps names that match
        // BUNDLE_NAME.
        String asked = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
        Bundle b = bundles.get(asked);
        if (b == null) {
            log.info("[bundle] " + clip(asked) + " for " + player.name() + " by " + who + ": refused, no such bundle");
            return new Result(false, "I have no reward called '" + clip(asked) + "', sir. The admin sets those up.");
        }
        // This check and the permission check below apply only to the model; an admin trigger
        // skips both.
        if (by == By.AI && !b.ai()) {
            log.info("[bundle] " + b.name() + " for " + player.name() + " by ai: refused, admin-only");
            return new Result(false, "That one's for the admin to hand out, sir.");
        }
        if (by == By.AI && !b.permission().isBlank() && !player.hasPermission(b.permission())) {
            log.info("[bundle] " + b.name() + " for " + player.name() + " by ai: refused, no " + b.permission());
            return new Result(false, "That reward isn't one I can give you, sir.");
        }
        // Applies to both callers and runs before any command, so a name outside 1 to 16 letters,
        // digits and underscores never reaches a {player} substitution.
        if (!SAFE_NAME.matcher(player.name()).matches()) {
            log.warn("[bundle] " + b.name() + " for " + player.name() + " by " + who + ": refused, odd player name");
            return new Result(false, "I can't put your name in a command safely, sir.");
        }
        // Read once, so the cooldown check and the recorded use share the same time.
        long now = clock.getAsLong();
        Use use = use(player, b.name());
        if (b.oncePerPlayer() && use.count() > 0) {
            log.info("[bundle] " + b.name() + " for " + player.name() + " by " + who + ": refused, already given");
            return new Result(false, "We've already celebrated that one, sir.");
        }
        if (b.cooldownMinutes() > 0 && use.lastAt() > 0) {
            // The long literal keeps the multiplication out of int range. Example: cooldown 30 and
            // lastAt 1,000,000 give readyAt 2,800,000; at now 2,000,000 the bundle is refused with
            // 800,000 ms left.
            long readyAt = use.lastAt() + b.cooldownMinutes() * 60_000L;
            if (now < readyAt) {
                log.info("[bundle] " + b.name() + " for " + player.name() + " by " + who + ": refused, cooldown");
                return new Result(false, "Not again so soon, sir. That one's ready in "
                        + BuildQuota.duration(readyAt - now) + ".");
            }
        }
        // Each command runs on its own, so one failure does not stop the rest.
        int ran = 0;
        for (String template : b.commands()) {
            String command = fill(template, player);
            try {
                platform.runConsoleCommand(command);
                ran++;
            } catch (RuntimeException e) {
                // Keep going with the remaining commands.
                log.warn("[bundle] " + b.name() + ": '" + command + "' failed: " + e.getMessage());
            }
        }
        // The use is recorded even when every command failed, so it still counts for
        // once-per-player and cooldown.
        record(player, b.name(), now);
        log.info("[bundle] " + b.name() + " for " + player.name() + " by " + who
                + " (" + ran + "/" + b.commands().size() + " commands)");
        // A bundle with no commands reports 0 of 0 and replies "Done, sir."
        return new Result(true, ran == b.commands().size() ? "Done, sir."
                : "Done, sir, though " + (b.commands().size() - ran)
                        + " of its commands failed. The console log has the details.");
    }

    /** Fills the player's name, id, block position and world into a command template. */
    String fill(String template, Owner player) {
        Vec3 p = player.pos();
        // floor rounds toward minus infinity, so x = -0.5 becomes -1; a plain int cast would give
        // 0.
        String s = template
                .replace("{player}", player.name())
                .replace("{uuid}", player.id().toString())
                .replace("{x}", Integer.toString((int) Math.floor(p.x())))
                .replace("{y}", Integer.toString((int) Math.floor(p.y())))
                .replace("{z}", Integer.toString((int) Math.floor(p.z())))
                .replace("{world}", player.world().id());
        // Platform placeholders, where the platform supports them.
        return platform.expandPlaceholders(player.id(), s);
    }

    // Keep an unknown name short and readable for logs and replies.
    private static String clip(String s) {
        // Keeps only letters, digits, underscore, space and hyphen, then cuts the result to 32
        // characters.
        String t = s.replaceAll("[^A-Za-z0-9_ -]", "");
        return t.length() > 32 ? t.substring(0, 32) : t;
    }

    /**
     * The number of past uses and the clock time of the last one; (0, 0) means no use is known.
     */
    record Use(int count, long lastAt) {}

    Use use(Owner player, String bundle) {
        // Returns (0, 0) when there is no database, no row, or a read error. In each case the
        // bundle is treated as never given.
        if (db == null) return new Use(0, 0L);
        try (Connection c = db.getConnection();
             PreparedStatement ps = c.prepareStatement(
                     "SELECT uses, last_at FROM bundle_uses WHERE player_id = ? AND bundle = ?")) {
            ps.setString(1, player.id().toString());
            ps.setString(2, bundle);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return new Use(rs.getInt(1), rs.getLong(2));
            }
        } catch (SQLException e) {
            log.warn("Could not read bundle uses: " + e.getMessage());
        }
        return new Use(0, 0L);
    }

    private void record(Owner player, String bundle, long now) {
        if (db == null) return;
        try (Connection c = db.getConnection()) {
            // The update goes first and raises an existing count. When no row matched, an insert
            // with uses = 1 follows.
            int updated;
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE bundle_uses SET uses = uses + 1, last_at = ? WHERE player_id = ? AND bundle = ?")) {
                ps.setLong(1, now);
                ps.setString(2, player.id().toString());
                ps.setString(3, bundle);
                updated = ps.executeUpdate();
            }
            if (updated == 0) {
                try (PreparedStatement ps = c.prepareStatement(
                        "INSERT INTO bundle_uses (player_id, bundle, uses, last_at) VALUES (?, ?, 1, ?)")) {
                    ps.setString(1, player.id().toString());
                    ps.setString(2, bundle);
                    ps.setLong(3, now);
                    ps.executeUpdate();
                }
            }
        } catch (SQLException e) {
            log.warn("Could not record a bundle use: " + e.getMessage());
        }
    }
}
