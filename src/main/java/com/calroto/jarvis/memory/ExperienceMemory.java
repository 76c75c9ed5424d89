package com.calroto.jarvis.memory;

import com.calroto.jarvis.DatabaseManager;
import com.calroto.jarvis.core.platform.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

/**
 * What became of Jarvis's AI builds, in {@code build_experiences}: each build is remembered,
 * and so is an undo of it, which tells that the player didn't want it.
 */
public final class ExperienceMemory {
    private final DatabaseManager db;
    private final Log log;

    public ExperienceMemory(DatabaseManager db, Log log) {
        this.db = db;
        this.log = log;
    }

    /** Remembers a finished build; null when it couldn't be saved. */
    public BuildExperience record(UUID owner, String label, int blocks) {
        try (Connection c = db.getConnection();
             PreparedStatement ps = c.prepareStatement("INSERT INTO build_experiences"
                     + " (player_id, label, blocks, created_at) VALUES (?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, owner.toString());
            ps.setString(2, label);
            ps.setInt(3, blocks);
            ps.setLong(4, System.currentTimeMillis());
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                return keys.next() ? new BuildExperience(keys.getLong(1)) : null;
            }
        } catch (SQLException e) {
            log.warn("Could not remember a build: " + e.getMessage());
            return null;
        }
    }

    /** The build was undone by its owner. */
    public void markUndone(BuildExperience experience) {
        update("UPDATE build_experiences SET undone_at = ?, undone_by = player_id WHERE id = ?",
                experience.getId(), null);
    }

    /** The build with this id was undone by {@code by}. */
    public void markUndone(long id, UUID by) {
        update("UPDATE build_experiences SET undone_at = ?, undone_by = ? WHERE id = ?", id, by);
    }

    /** The owner's newest build that isn't undone yet was undone. */
    public void markRecentBuildUndone(UUID owner) {
        update("UPDATE build_experiences SET undone_at = ?, undone_by = ? WHERE id = (SELECT MAX(id)"
                + " FROM build_experiences WHERE player_id = ? AND undone_at IS NULL)", -1, owner);
    }

    /** Runs one of the updates above: the time, then who undid it (when given), then the id or owner. */
    private void update(String sql, long id, UUID by) {
        try (Connection c = db.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            int i = 1;
            ps.setLong(i++, System.currentTimeMillis());
            if (by != null) ps.setString(i++, by.toString());
            if (id >= 0) ps.setLong(i, id); else ps.setString(i, by.toString());
            ps.executeUpdate();
        } catch (SQLException e) {
            log.warn("Could not remember an undone build: " + e.getMessage());
        }
    }
}
