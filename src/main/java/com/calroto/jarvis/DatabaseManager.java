package com.calroto.jarvis;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Jarvis's SQLite file in the data folder. It creates the tables on start; every caller takes
 * its own connection and closes it.
 */
public final class DatabaseManager {

    private static final String[] TABLES = {
        "CREATE TABLE IF NOT EXISTS onboarding_state (player_id TEXT PRIMARY KEY, welcomed_at INTEGER NOT NULL,"
            + " tutorial_step INTEGER NOT NULL, tutorial_active INTEGER NOT NULL, tutorial_done_at INTEGER NOT NULL)",
        "CREATE TABLE IF NOT EXISTS build_quota (player_id TEXT NOT NULL, day TEXT NOT NULL, builds INTEGER NOT NULL,"
            + " blocks INTEGER NOT NULL, last_build_at INTEGER NOT NULL, PRIMARY KEY (player_id, day))",
        "CREATE TABLE IF NOT EXISTS bundle_uses (player_id TEXT NOT NULL, bundle TEXT NOT NULL, uses INTEGER NOT NULL,"
            + " last_at INTEGER NOT NULL, PRIMARY KEY (player_id, bundle))",
        "CREATE TABLE IF NOT EXISTS undo_batches (batch_key TEXT PRIMARY KEY, player_id TEXT NOT NULL, world TEXT NOT NULL,"
            + " label TEXT, created_at INTEGER NOT NULL, ai_generated INTEGER NOT NULL, experience_id INTEGER,"
            + " block_count INTEGER NOT NULL, actions BLOB)",
        "CREATE TABLE IF NOT EXISTS chat_interactions (id INTEGER PRIMARY KEY AUTOINCREMENT, player_id TEXT NOT NULL,"
            + " player_message TEXT, ai_response TEXT, action TEXT, timestamp INTEGER NOT NULL)",
        "CREATE TABLE IF NOT EXISTS conversation_summaries (player_id TEXT PRIMARY KEY, summary TEXT NOT NULL,"
            + " covered_until INTEGER NOT NULL, updated_at INTEGER NOT NULL)",
        "CREATE TABLE IF NOT EXISTS conversation_events (id INTEGER PRIMARY KEY AUTOINCREMENT, player_id TEXT NOT NULL,"
            + " text TEXT NOT NULL, timestamp INTEGER NOT NULL)",
        "CREATE TABLE IF NOT EXISTS build_experiences (id INTEGER PRIMARY KEY AUTOINCREMENT, player_id TEXT NOT NULL,"
            + " label TEXT, blocks INTEGER NOT NULL, created_at INTEGER NOT NULL, undone_at INTEGER, undone_by TEXT)",
    };

    private final String url;

    /** Opens (or creates) the database file and its tables. */
    public DatabaseManager(Path file) throws SQLException {
        this.url = "jdbc:sqlite:" + file.toAbsolutePath();
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
        } catch (java.io.IOException e) {
            throw new SQLException("Could not make the data folder: " + e.getMessage(), e);
        }
        try (Connection c = getConnection(); Statement s = c.createStatement()) {
            // Write-ahead logging lets the server thread read while a worker writes.
            s.execute("PRAGMA journal_mode=WAL");
            for (String table : TABLES) s.execute(table);
        }
    }

    /** A new connection; the caller closes it. */
    public Connection getConnection() throws SQLException {
        Properties p = new Properties();
        // Writers from several threads wait for each other rather than fail at once.
        p.setProperty("busy_timeout", "5000");
        return DriverManager.getConnection(url, p);
    }

    /**
     * The newest {@code limit} chat turns of a player, oldest first, each
     * {@code {player_message, ai_response, action}}. Empty when they can't be read.
     */
    public List<String[]> getRecentInteractions(String playerId, int limit) {
        List<String[]> out = new ArrayList<>();
        try (Connection c = getConnection();
             PreparedStatement ps = c.prepareStatement("SELECT player_message, ai_response, action FROM chat_interactions"
                     + " WHERE player_id = ? ORDER BY timestamp DESC, id DESC LIMIT ?")) {
            ps.setString(1, playerId);
            ps.setInt(2, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.add(new String[] {rs.getString(1), rs.getString(2), rs.getString(3)});
            }
        } catch (SQLException e) {
            return List.of();
        }
        Collections.reverse(out);
        return out;
    }

    /** Writes one chat turn: what the player said, what Jarvis answered and the action it took. */
    public void recordInteraction(String playerId, String message, String response, String action) throws SQLException {
        try (Connection c = getConnection();
             PreparedStatement ps = c.prepareStatement("INSERT INTO chat_interactions"
                     + " (player_id, player_message, ai_response, action, timestamp) VALUES (?, ?, ?, ?, ?)")) {
            ps.setString(1, playerId);
            ps.setString(2, message);
            ps.setString(3, response);
            ps.setString(4, action);
            ps.setLong(5, System.currentTimeMillis());
            ps.executeUpdate();
        }
    }
}
