package com.calroto.jarvis.ai;

import com.calroto.jarvis.core.platform.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * This server's stable identity for Jarvis Cloud activation (the {@code server_id}
 * sent when activating). A random UUID written once to {@code install-id} and
 * reused across restarts.
 */
public final class InstallId {

    /**
     * 8 to 64 letters, digits or hyphens. A UUID string (36 characters) fits.
     */
    private static final Pattern VALID = Pattern.compile("[A-Za-z0-9-]{8,64}");
    static final String FILE = "install-id";

    private InstallId() {
    }

    /** The persisted id under {@code dataDir}, created on first use. Never returns blank. */
    public static String load(Path dataDir, Log log) {
        Path file = dataDir.resolve(FILE);
        try {
            if (Files.exists(file)) {
                // Trimming drops the trailing newline written below, which would otherwise fail
                // the match.
                String id = Files.readString(file, StandardCharsets.UTF_8).trim();
                if (VALID.matcher(id).matches()) {
                    return id;
                }
                log.warn("Ignoring a malformed " + FILE + " file; making a new one.");
            }
        } catch (IOException e) {
            // After a read failure a new id is made and written over the file, if the write
            // succeeds.
            log.warn("Could not read " + FILE + ": " + e.getMessage());
        }
        String id = UUID.randomUUID().toString();
        try {
            // Creates the data directory if it does not exist yet.
            Files.createDirectories(dataDir);
            Files.writeString(file, id + "\n", StandardCharsets.UTF_8);
        } catch (IOException e) {
            // The unsaved id still works for this run; the next start makes a fresh one,
            // so the worst case is re-pairing a cloud key.
            log.warn("Could not save " + FILE + " (" + e.getMessage()
                    + "); Jarvis Cloud keys will need re-pairing after a restart.");
        }
        return id;
    }
}
