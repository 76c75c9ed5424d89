package com.calroto.jarvis.building;

import com.calroto.jarvis.DatabaseManager;
import com.calroto.jarvis.core.platform.Config;
import com.calroto.jarvis.core.platform.Log;
import com.calroto.jarvis.core.platform.Owner;
import com.calroto.jarvis.core.platform.Platform;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.LongSupplier;

/**
 * Who may build, how much and how often.
 *
 * <p>Usage is kept in the database per player and day, and the daily counts reset at midnight
 * in the injected timezone. The clock is injected too.
 *
 * <p>Limits are grouped by permission: the first non-default group the player holds beats
 * {@code default}, and {@code jarvis.build.bypass} skips every check.
 */
public final class BuildQuota {

    public static final String BYPASS = "jarvis.build.bypass";

    /** One group's ration. Negative means unlimited. */
    public record Limit(String group, int cooldownSeconds, int dailyBuilds, int dailyBlocks) {}

    /** What {@link #usage} knows about one player for one day. */
    record Usage(int builds, int blocks, long lastBuildAt) {}

    private final DatabaseManager db;
    private final Log log;
    private final LongSupplier clock;
    private final ZoneId zone;
    /**
     * reload swaps in a whole new map, so a reader sees either the old set of groups or the new
     * one, never a mix.
     */
    private volatile Map<String, Limit> limits = new LinkedHashMap<>();

    public BuildQuota(Platform platform, DatabaseManager db, LongSupplier clock, ZoneId zone) {
        this.db = db;
        this.log = platform.log();
        this.clock = clock;
        this.zone = zone;
        reload(platform.config());
    }

    /** Re-read {@code build.limits.*}, adding a {@code default} group when none is configured. */
    public void reload(Config cfg) {
        Map<String, Limit> m = new LinkedHashMap<>();
        // The LinkedHashMap keeps groups in the order cfg.keys returns them, and that order
        // decides which group limitFor picks when a player holds several.
        for (String group : cfg.keys("build.limits")) {
            String base = "build.limits." + group + ".";
            m.put(group, new Limit(group,
                    cfg.getInt(base + "cooldown-seconds", 120),
                    cfg.getInt(base + "daily-builds", 5),
                    cfg.getInt(base + "daily-blocks", 6000)));
        }
        if (!m.containsKey("default")) {
            m.put("default", new Limit("default", 120, 5, 6000));
        }
        limits = m;
    }

    /** The limit that applies to this player: the first non-default group they hold, else {@code default}. */
    public Limit limitFor(Owner player) {
        for (Limit l : limits.values()) {
            if (l.group().equals("default")) continue;
            // "default" is never matched by permission; it is used only when no other group
            // applies.
            if (player.hasPermission("jarvis.build.limit." + l.group())) return l;
        }
        return limits.get("default");
    }

    /** Whether they may start a build now, and if not, the one sentence to say to them. */
    public String checkStart(Owner player) {
        if (player.hasPermission(BYPASS)) return null;

        Limit limit = limitFor(player);
        long now = clock.getAsLong();
        Usage today = usage(player.id(), today(now));

        // The cooldown uses the latest build over all days, so it carries across midnight. Zero
        // means no build on record or a failed read, and then the cooldown is skipped.
        long last = lastBuildAt(player.id());
        // A cooldown of 0 or less turns the wait off. A daily limit of 0 refuses every build, and
        // only a negative limit is unlimited.
        if (limit.cooldownSeconds() > 0 && last > 0) {
            long readyAt = last + limit.cooldownSeconds() * 1_000L;
            if (now < readyAt) {
                return "Another build in " + duration(readyAt - now) + ", sir (" + limit.group()
                        + " builders wait " + limit.cooldownSeconds() + "s between builds).";
            }
        }
        if (limit.dailyBuilds() >= 0 && today.builds() >= limit.dailyBuilds()) {
            return "That's your " + limit.dailyBuilds() + " builds for today, sir. "
                    + "The count resets at midnight, in " + duration(untilMidnight(now)) + ".";
        }
        if (limit.dailyBlocks() >= 0 && today.blocks() >= limit.dailyBlocks()) {
            return "You've used today's " + limit.dailyBlocks() + " blocks, sir. "
                    + "The count resets at midnight, in " + duration(untilMidnight(now)) + ".";
        }
        return null;
    }

    /**
     * Whether a plan of {@code blocks} blocks fits in what is left of today's block quota.
     *
     * Returns null if it fits, otherwise the one sentence to tell them.
     */
    public String checkBlocks(Owner player, int blocks) {
        if (player.hasPermission(BYPASS)) return null;
        Limit limit = limitFor(player);
        if (limit.dailyBlocks() < 0) return null;  // unlimited tier

        Usage today = usage(player.id(), today(clock.getAsLong()));
        int remaining = limit.dailyBlocks() - today.blocks();
        // A plan that uses exactly what is left passes. When earlier use went over the limit,
        // remaining is negative and is shown as 0.
        if (blocks <= remaining) return null;
        return "That plan is " + blocks + " blocks and you have "
                + Math.max(0, remaining) + " left today, sir. Try something smaller, "
                + "or wait for midnight (" + duration(untilMidnight(clock.getAsLong())) + ").";
    }

    /** Record a build against today's quota. */
    public void spend(UUID player, int blocks) {
        long now = clock.getAsLong();
        String day = today(now).toString();
        try (Connection c = db.getConnection()) {
            int updated;
            // The UPDATE runs first. The INSERT runs only when no row exists for this player and
            // day, which is the day's first build.
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE build_quota SET builds = builds + 1, blocks = blocks + ?, "
                            + "last_build_at = ? WHERE player_id = ? AND day = ?")) {
                ps.setInt(1, blocks);
                ps.setLong(2, now);
                ps.setString(3, player.toString());
                ps.setString(4, day);
                updated = ps.executeUpdate();
            }
            if (updated == 0) {
                try (PreparedStatement ps = c.prepareStatement(
                        "INSERT INTO build_quota (player_id, day, builds, blocks, last_build_at) "
                                + "VALUES (?, ?, 1, ?, ?)")) {
                    ps.setString(1, player.toString());
                    ps.setString(2, day);
                    ps.setInt(3, blocks);
                    ps.setLong(4, now);
                    ps.executeUpdate();
                }
            }
        } catch (SQLException e) {
            // Logged rather than thrown; the build is not undone.
            log.warn("Could not record a build against the quota: " + e.getMessage());
        }
    }

    Usage usage(UUID player, LocalDate day) {
        try (Connection c = db.getConnection();
             PreparedStatement ps = c.prepareStatement(
                     "SELECT builds, blocks, last_build_at FROM build_quota WHERE player_id = ? AND day = ?")) {
            ps.setString(1, player.toString());
            ps.setString(2, day.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return new Usage(rs.getInt(1), rs.getInt(2), rs.getLong(3));
            }
        } catch (SQLException e) {
            log.warn("Could not read the build quota: " + e.getMessage());
        }
        // Both a missing row and a failed read count as no use, so the build is allowed.
        return new Usage(0, 0, 0);
    }

    private long lastBuildAt(UUID player) {
        String query = "SELECT MAX(last_build_at) FROM build_quota WHERE player_id = ?";
        try (Connection c = db.getConnection(); PreparedStatement ps = c.prepareStatement(query)) {
            ps.setString(1, player.toString());
            try (ResultSet rs = ps.executeQuery()) {
                // MAX over no rows gives SQL NULL, which getLong reads as 0.
                return rs.next() ? rs.getLong(1) : 0;
            }
        } catch (SQLException e) {
            return 0;
        }
    }

    private LocalDate today(long now) {
        // The day is the calendar date in the injected zone, and its ISO text is the database key.
        return Instant.ofEpochMilli(now).atZone(zone).toLocalDate();
    }

    private long untilMidnight(long now) {
        // atStartOfDay handles days that are not 24 hours long, so the wait is correct across
        // clock changes.
        ZonedDateTime midnight = today(now).plusDays(1).atStartOfDay(zone);
        return midnight.toInstant().toEpochMilli() - now;
    }

    /** "42s", "7m 4s", "3h 12m" — rounded up to whole seconds, at least 1s. */
    public static String duration(long ms) {
        // Values are rounded up to whole seconds, with a minimum of 1: 1001 ms gives "2s", 0 gives
        // "1s", 61000 gives "1m 1s", and 11520000 gives "3h 12m".
        long s = Math.max(1, (ms + 999) / 1000);
        if (s < 60) return s + "s";
        long m = s / 60;
        if (m < 60) return m + "m " + (s % 60) + "s";
        return (m / 60) + "h " + (m % 60) + "m";
    }
}
