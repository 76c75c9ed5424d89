package com.calroto.jarvis.memory;

import com.calroto.jarvis.DatabaseManager;
import com.calroto.jarvis.core.platform.Config;
import com.calroto.jarvis.core.platform.Log;
import com.calroto.jarvis.core.platform.Platform;
import com.calroto.jarvis.core.platform.Site;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-player conversation memory kept in the database.
 *
 * Three kinds of memory are kept, one set per player:
 *
 * Recent turns.
 * The latest raw exchanges, shown verbatim in the prompt and the building
 * blocks for the Summary.
 *
 * A rolling text digest (the Summary).
 * Older turns are condensed by the summarizer into a short paragraph that is
 * re-injected into the prompt.
 *
 * Event notes (the Lately list).
 * Short past-tense lines recorded as things happen ("Died (...) at 84 70 -953
 * in world"), so they stay answerable after the raw turns are gone.
 *
 * Everything is best-effort: database and summarizer failures are logged and
 * swallowed.
 */
public final class ConversationMemory {

    /**
     * Condense a block of conversation into the rolling digest.
     *
     * Implementations throw on failure; the old notes are then kept.
     */
    public interface Summarizer {
        String summarize(String transcript) throws Exception;
    }

    /** What {@link #view} exposes. */
    public record View(String summary, List<String> events, List<String> recent) {
        public boolean isEmpty() {
            return summary.isEmpty() && events.isEmpty() && recent.isEmpty();
        }
    }

    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    /** Event notes surfaced per prompt. */
    private static final int EVENTS_IN_PROMPT = 3;
    /** Only events from the last week are surfaced per prompt. */
    private static final long EVENT_PROMPT_WINDOW_MS = 7L * DAY_MS;

    private final Platform platform;
    private final DatabaseManager db;
    private final Summarizer summarizer;
    private final Log log;

    /** Players whose summarization is in flight (a duplicate-call guard). */
    private final Set<UUID> summarizing = ConcurrentHashMap.newKeySet();

    // Written by reload(); volatile so other threads see the new values.
    private volatile boolean enabled;
    /** Recent raw turns kept verbatim; the rest ages into the summary. */
    private volatile int recentTurns;
    /** Summarize once more than this many un-summarized turns have piled up. */
    private volatile int summarizeAfter;
    /** Summarized turns and event notes older than this are pruned. 0 = keep forever. */
    private volatile int keepDays;
    private volatile boolean recordEvents;

    public ConversationMemory(Platform platform, DatabaseManager db, Summarizer summarizer) {
        this.platform = platform;
        this.db = db;
        this.summarizer = summarizer;
        this.log = platform.log();
        reload();
    }

    public void reload() {
        Config c = platform.config();
        this.enabled        = c.getBoolean("memory.conversation.enabled", true);
        this.recentTurns    = Math.max(0, c.getInt("memory.conversation.recent-turns", 8));
        // At least 1, so a configured 0 or a negative value cannot make every turn count trigger
        // condensing.
        this.summarizeAfter = Math.max(1, c.getInt("memory.conversation.summarize-after", 30));
        this.keepDays       = Math.max(0, c.getInt("memory.conversation.keep-days", 90));
        this.recordEvents   = c.getBoolean("memory.conversation.record-events", true);
    }

    /**
     * A null database disables every feature regardless of the configuration.
     */
    public boolean isEnabled() {
        return enabled && db != null;
    }

    /** Whether memory notes should be recorded at all. */
    public boolean recordsEvents() {
        return isEnabled() && recordEvents;
    }

    // ---- Prompt block ----------------------------------------------------

    /**
     * The memory block injected into the user's prompt, or "" when there is nothing
     * to remember. Ordered oldest to newest: the digest of the distant past, the
     * recent event notes, then the verbatim recent turns.
     *
     * @param limited when true, include at most 3 recent turns.
     */
    public String contextFor(UUID player, boolean limited) {
        if (!isEnabled()) return "";
        // The limited cap never raises the configured value; a recent-turns of 0 stays 0.
        int turnCap = limited ? Math.min(recentTurns, 3) : recentTurns;
        String summary = summary(player);
        // The prompt gets at most the three newest notes, and only those from the past seven days.
        List<String> events = events(player, EVENTS_IN_PROMPT, System.currentTimeMillis() - EVENT_PROMPT_WINDOW_MS);
        // The query is skipped entirely when no turns are wanted.
        List<String[]> turns = turnCap == 0 ? List.of()
                : db.getRecentInteractions(player.toString(), turnCap);

        StringBuilder sb = new StringBuilder();
        if (!summary.isEmpty()) {
            sb.append("\nEarlier with this player: ").append(summary).append("\n");
        }
        if (!events.isEmpty()) {
            sb.append("\nLately:\n");
            for (String e : events) sb.append("  - ").append(e).append("\n");
        }
        if (!turns.isEmpty()) {
            sb.append("\nRecent conversation (oldest first):\n");
            for (String[] t : turns) {
                // The player's message, what Jarvis did (unless it was plain chat) and what it said.
                sb.append("  Player: ").append(clip(t[0], 160)).append("\n");
                // An action is shown only when it is present and is not "chat"; plain chat shows
                // just the reply.
                boolean did = t[2] != null && !t[2].isEmpty() && !t[2].equals("chat");
                if (did) sb.append("  Jarvis did: ").append(t[2]);
                if (t[1] != null && !t[1].isEmpty()) {
                    // When both an action and a reply exist, they share one line, joined by an em
                    // dash.
                    sb.append(did ? " \u2014 said: " : "  Jarvis said: ").append(clip(t[1], 160));
                }
                sb.append("\n");
            }
        }
        return sb.toString();
    }

    // ---- Recording -------------------------------------------------------

    /** Record a timestamped past-tense note about something that happened. */
    public void recordEvent(UUID player, String text) {
        // Blank notes are dropped. Stored notes are trimmed and clipped to 300 characters, plus
        // "..." when cut.
        if (!recordsEvents() || text == null || text.isBlank()) return;
        try (Connection c = db.getConnection();
             PreparedStatement ps = c.prepareStatement(
                     "INSERT INTO conversation_events (player_id, text, timestamp) VALUES (?, ?, ?)")) {
            ps.setString(1, player.toString());
            ps.setString(2, clip(text.trim(), 300));
            ps.setLong(3, System.currentTimeMillis());
            ps.executeUpdate();
        } catch (SQLException e) {
            log.warn("Could not save a memory event: " + e.getMessage());
        }
    }

    /** "Died (fell from a high place) at 84 70 -953 in world" */
    public static String deathLine(String message, Site where) {
        String why = message == null ? "" : message.trim();
        return "Died" + (why.isEmpty() ? "" : " (" + why + ")") + at(where);
    }

    /** "Went through a portal from world to the_nether, coming out at 84 70 -953" */
    public static String portalLine(Site from, Site to) {
        // A missing site or world prints as "?" instead of failing.
        String a = from != null && from.world() != null ? from.world().name() : "?";
        String b = to != null && to.world() != null ? to.world().name() : "?";
        return "Went through a portal from " + a + " to " + b + (to != null && to.pos() != null
                ? ", coming out at " + coords(to) : "");
    }

    private static String at(Site s) {
        if (s == null || s.pos() == null) return "";
        return " at " + coords(s) + (s.world() == null ? "" : " in " + s.world().name());
    }

    private static String coords(Site s) {
        // Math.floor, not a plain cast, so negative coordinates round down: -952.3 gives -953,
        // where (int) would give -952.
        return (int) Math.floor(s.pos().x()) + " " + (int) Math.floor(s.pos().y()) + " " + (int) Math.floor(s.pos().z());
    }

    // ---- Summarization ---------------------------------------------------

    /**
     * If this player has accumulated enough un-summarized turns, condense the older
     * ones into the player digest. Returns true when a new digest was saved.
     */
    public boolean summarizeIfNeeded(UUID player) {
        // Set.add returns false when another thread is already condensing this player, so a
        // duplicate call backs out at once. Every return below still passes through the finally
        // block, which releases the guard.
        if (!isEnabled() || !summarizing.add(player)) return false;
        try {
            long covered = coveredUntil(player);
            List<Turn> fresh = turnsAfter(player, covered);
            // The threshold is strict: with summarize-after at 30, the 31st un-summarized turn is
            // the first to trigger condensing.
            if (fresh.size() <= summarizeAfter) return false;
            // Condense everything older than the verbatim window; leave the freshest
            // recentTurns raw.
            List<Turn> toCondense = fresh.subList(0, Math.max(0, fresh.size() - recentTurns));
            if (toCondense.isEmpty()) return false;

            String old = summary(player);
            StringBuilder t = new StringBuilder();
            // The previous digest goes into the transcript so the new digest replaces it without
            // losing what it held.
            if (!old.isEmpty()) t.append("Earlier notes: ").append(old).append("\n\n");
            t.append("Conversation (oldest first):\n");
            for (Turn turn : toCondense) {
                t.append("Player: ").append(clip(turn.said, 300)).append("\n");
                if (turn.reply != null && !turn.reply.isBlank()) {
                    t.append("Jarvis: ").append(clip(turn.reply, 300)).append("\n");
                }
            }

            String summary;
            try {
                summary = summarizer.summarize(t.toString());
            } catch (Exception e) {
                log.warn("Could not condense " + player + "'s conversation (keeping the old notes): " + e.getMessage());
                return false;
            }
            // Newlines and runs of whitespace collapse to single spaces, so the digest renders as
            // one line after "Earlier with this player:".
            summary = summary == null ? "" : summary.replaceAll("\\s+", " ").trim();
            if (summary.isEmpty()) return false;

            // covered_until becomes the timestamp of the last condensed turn. turnsAfter uses a
            // strict ">", so the next run starts just after it, and prune may now delete turns up
            // to it.
            return saveSummary(player, clip(summary, 1200), toCondense.get(toCondense.size() - 1).ts);
        } finally {
            summarizing.remove(player);
        }
    }

    /**
     * Delete raw turns older than keep-days that are already covered by a summary,
     * and event notes older than keep-days.
     */
    public void prune(long now) {
        if (!isEnabled() || keepDays == 0) return;
        // DAY_MS is a long, so the product cannot overflow int: 90 days gives 7,776,000,000 ms.
        long cutoff = now - keepDays * DAY_MS;
        try (Connection c = db.getConnection()) {
            // Only turns at or before the player's covered_until are deleted, so un-summarized
            // turns survive however old they get.
            try (PreparedStatement ps = c.prepareStatement(
                    "DELETE FROM chat_interactions WHERE timestamp < ? AND EXISTS "
                    + "(SELECT 1 FROM conversation_summaries s WHERE s.player_id = chat_interactions.player_id "
                    + "AND chat_interactions.timestamp <= s.covered_until)")) {
                ps.setLong(1, cutoff);
                ps.executeUpdate();
            }
            try (PreparedStatement ps = c.prepareStatement(
                    "DELETE FROM conversation_events WHERE timestamp < ?")) {
                ps.setLong(1, cutoff);
                ps.executeUpdate();
            }
        } catch (SQLException e) {
            log.warn("Could not prune conversation memory: " + e.getMessage());
        }
    }

    // ---- Player-facing inspection & control ------------------------------

    /** Drop EVERYTHING Jarvis remembers about this player (turns, digest, events). */
    public void forget(UUID player) {
        // This checks only db, not isEnabled(), so forgetting still works when memory is switched
        // off in the config.
        if (db == null) return;
        try (Connection c = db.getConnection()) {
            for (String table : List.of("chat_interactions", "conversation_summaries", "conversation_events")) {
                // The table name comes only from the fixed list above, never from input.
                try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + table + " WHERE player_id = ?")) {
                    ps.setString(1, player.toString());
                    ps.executeUpdate();
                }
            }
        } catch (SQLException e) {
            log.warn("Could not forget " + player + ": " + e.getMessage());
        }
    }

    /** A snapshot of what is remembered. */
    public View view(UUID player) {
        if (!isEnabled()) return new View("", List.of(), List.of());
        List<String> turns = new ArrayList<>();
        // At least one turn is shown even when recent-turns is 0.
        for (String[] t : db.getRecentInteractions(player.toString(), Math.max(recentTurns, 1))) {
            turns.add(clip(t[0], 120));
        }
        // A since of 0 means events of any age, up to the newest 5.
        return new View(summary(player), events(player, 5, 0L), turns);
    }

    // ---- Internals -------------------------------------------------------

    private record Turn(long ts, String said, String reply) {}

    /**
     * db is used here without a null check, so callers check isEnabled() first. A missing row or a
     * database error both yield "".
     */
    String summary(UUID player) {
        try (Connection c = db.getConnection();
             PreparedStatement ps = c.prepareStatement(
                     "SELECT summary FROM conversation_summaries WHERE player_id = ?")) {
            ps.setString(1, player.toString());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : "";
            }
        } catch (SQLException e) {
            log.warn("Could not read conversation notes: " + e.getMessage());
            return "";
        }
    }

    /**
     * Returns 0 when there is no digest yet, and also on a database error, without logging. In
     * both cases every stored turn counts as un-summarized.
     */
    long coveredUntil(UUID player) {
        try (Connection c = db.getConnection();
             PreparedStatement ps = c.prepareStatement(
                     "SELECT covered_until FROM conversation_summaries WHERE player_id = ?")) {
            ps.setString(1, player.toString());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : 0L;
            }
        } catch (SQLException e) {
            return 0L;
        }
    }

    /** Turns for the player newer than {@code after}, oldest first. */
    private List<Turn> turnsAfter(UUID player, long after) {
        List<Turn> out = new ArrayList<>();
        try (Connection c = db.getConnection();
             PreparedStatement ps = c.prepareStatement(
                     "SELECT timestamp, player_message, ai_response FROM chat_interactions "
                     + "WHERE player_id = ? AND timestamp > ? ORDER BY timestamp, id")) {
            ps.setString(1, player.toString());
            ps.setLong(2, after);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.add(new Turn(rs.getLong(1), rs.getString(2), rs.getString(3)));
            }
        } catch (SQLException e) {
            log.warn("Could not read the conversation: " + e.getMessage());
        }
        return out;
    }

    private boolean saveSummary(UUID player, String summary, long coveredUntil) {
        try (Connection c = db.getConnection()) {
            boolean auto = c.getAutoCommit();
            // The delete and insert run as one transaction, so a failure between them cannot leave
            // the player with no summary row.
            c.setAutoCommit(false);
            try {
                try (PreparedStatement ps = c.prepareStatement(
                        "DELETE FROM conversation_summaries WHERE player_id = ?")) {
                    ps.setString(1, player.toString());
                    ps.executeUpdate();
                }
                try (PreparedStatement ps = c.prepareStatement(
                        "INSERT INTO conversation_summaries (player_id, summary, covered_until, updated_at) "
                        + "VALUES (?, ?, ?, ?)")) {
                    ps.setString(1, player.toString());
                    ps.setString(2, summary);
                    ps.setLong(3, coveredUntil);
                    ps.setLong(4, System.currentTimeMillis());
                    ps.executeUpdate();
                }
                c.commit();
            } catch (SQLException e) {
                // Roll back, then rethrow so the outer catch logs the failure. The finally block
                // still restores the connection's earlier auto-commit mode.
                c.rollback();
                throw e;
            } finally {
                c.setAutoCommit(auto);
            }
            return true;
        } catch (SQLException e) {
            log.warn("Could not save conversation notes: " + e.getMessage());
            return false;
        }
    }

    /** The most recent event notes at or after {@code since}, oldest first. */
    private List<String> events(UUID player, int limit, long since) {
        List<String> out = new ArrayList<>();
        try (Connection c = db.getConnection();
             PreparedStatement ps = c.prepareStatement(
                     "SELECT text FROM conversation_events WHERE player_id = ? AND timestamp >= ? "
                     + "ORDER BY timestamp DESC, id DESC LIMIT ?")) {
            ps.setString(1, player.toString());
            ps.setLong(2, since);
            ps.setInt(3, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.add(rs.getString(1));
            }
        } catch (SQLException e) {
            log.warn("Could not read memory events: " + e.getMessage());
        }
        Collections.reverse(out); // fetched newest-first; render oldest first
        return out;
    }

    private static String clip(String text, int max) {
        if (text == null) return "";
        // The result can be up to max + 3 characters long because of the "..." suffix; null
        // becomes "".
        return text.length() <= max ? text : text.substring(0, max) + "...";
    }
}
