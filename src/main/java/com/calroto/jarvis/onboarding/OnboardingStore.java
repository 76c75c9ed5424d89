package com.calroto.jarvis.onboarding;

import com.calroto.jarvis.DatabaseManager;
import com.calroto.jarvis.core.platform.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;
import java.util.UUID;

/**
 * The persistent half of onboarding: where each player stands, in the {@code onboarding_state}
 * table keyed by player id. A row with {@code welcomed_at = 0} means the player was reset and
 * the next join should welcome them afresh.
 *
 * <p>Without a {@code DatabaseManager} nothing is remembered, and SQL failures are logged and
 * treated as data that is not there.
 */
public final class OnboardingStore {
    /** One player's standing. */
    public record State(long welcomedAt, int step, boolean active, long doneAt) {
        /** The tutorial has been finished. */
        public boolean done() {
            // Zero means not finished, and any positive timestamp counts as done.
            return doneAt > 0L;
        }

        /** A copy positioned at {@code step}, active or paused. */
        public State withStep(int newStep, boolean active) {
            return new State(welcomedAt, newStep, active, doneAt);
        }

        /** A copy marked finished at {@code at}. */
        public State finished(long at) {
            return new State(welcomedAt, step, false, at);
        }
    }

    private final DatabaseManager db;
    private final Log log;

    public OnboardingStore(DatabaseManager db, Log log) {
        this.db = db;
        this.log = log;
    }

    /** The player's standing, or empty if there is no row or no database at all.
     *  Blocking JDBC: callers run it through {@code Platform.scheduler().async}. */
    public Optional<State> load(UUID player) {
        if (db == null) {
            return Optional.empty();
        }
        // Try-with-resources closes the statement and connection even when the row is returned
        // from inside.
        try (Connection c = db.getConnection();
            PreparedStatement ps = c.prepareStatement(
                "SELECT welcomed_at, tutorial_step, tutorial_active, tutorial_done_at"
                    + " FROM onboarding_state WHERE player_id = ?")) {
            ps.setString(1, player.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    // tutorial_active is stored as an integer, and any nonzero value reads as
                    // true.
                    return Optional.of(new State(rs.getLong(1), rs.getInt(2), rs.getInt(3) != 0,
                        rs.getLong(4)));
                }
            }
        } catch (SQLException e) {
            // A failed read returns empty just like a missing row, so callers treat the player as
            // having no stored state.
            log.warn("Could not read onboarding state: " + e.getMessage());
        }
        return Optional.empty();
    }

    /**
     * Writes the whole row: UPDATE, then INSERT when nothing matched.
     */
    public void save(UUID player, State s) {
        if (db == null) {
            return;
        }
        try (Connection c = db.getConnection()) {
            int updated;
            try (PreparedStatement ps = c.prepareStatement("UPDATE onboarding_state SET welcomed_at = ?,"
                + " tutorial_step = ?, tutorial_active = ?, tutorial_done_at = ? WHERE player_id = ?")) {
                bind(ps, s);
                ps.setString(5, player.toString());
                // The number of rows matched. Zero means this player has no row yet.
                updated = ps.executeUpdate();
            }
            if (updated == 0) {
                try (PreparedStatement ps = c.prepareStatement("INSERT INTO onboarding_state"
                    + " (welcomed_at, tutorial_step, tutorial_active, tutorial_done_at, player_id)"
                    + " VALUES (?, ?, ?, ?, ?)")) {
                    // bind fills indexes 1 to 4 for both statements. That is why player_id is
                    // listed last in the INSERT, at index 5.
                    bind(ps, s);
                    ps.setString(5, player.toString());
                    ps.executeUpdate();
                }
            }
        } catch (SQLException e) {
            log.warn("Could not save onboarding state: " + e.getMessage());
        }
    }

    /** Removes the player's row entirely. */
    public void delete(UUID player) {
        if (db == null) {
            return;
        }
        try (Connection c = db.getConnection();
            PreparedStatement ps = c.prepareStatement("DELETE FROM onboarding_state WHERE player_id = ?")) {
            ps.setString(1, player.toString());
            // Deleting a row that does not exist affects nothing and is not an error.
            ps.executeUpdate();
        } catch (SQLException e) {
            log.warn("Could not reset onboarding state: " + e.getMessage());
        }
    }

    /**
     * The index order must match both the UPDATE and the INSERT column lists: welcomed_at,
     * tutorial_step, tutorial_active, tutorial_done_at.
     */
    private static void bind(PreparedStatement ps, State s) throws SQLException {
        ps.setLong(1, s.welcomedAt());
        ps.setInt(2, s.step());
        ps.setInt(3, s.active() ? 1 : 0);
        ps.setLong(4, s.doneAt());
    }
}
