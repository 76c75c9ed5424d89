/*
 * Checks that InstallId.load creates an id in the data folder, making the folder if needed, and
 * returns the same id on later loads. A file whose content is malformed is overwritten with a new
 * id, which logs one warning. A test Log collects warnings so each case can count them.
 */
package com.calroto.jarvis.ai;

import com.calroto.jarvis.core.platform.Log;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

class InstallIdTest {
    private final List<String> warnings = new ArrayList<>();
    /**
     * Info lines are dropped, and warn lines are collected for the assertions.
     */
    private final Log log = new Log() {
        @Override public void info(String line) { }
        @Override public void warn(String line) { warnings.add(line); }
    };

    @Test
    void theIdIsMadeOnceAndKeptAcrossRestarts(@TempDir Path dir) {
        // This folder does not exist yet, so the first load must create it.
        Path data = dir.resolve("new-folder");
        String id = InstallId.load(data, log);
        assertEquals(id, InstallId.load(data, log));
        // Neither the first creation nor the reload should log a warning.
        assertEquals(List.of(), warnings);
    }

    @Test
    void aMalformedFileIsReplaced(@TempDir Path dir) throws Exception {
        // This content is treated as malformed, so load replaces it.
        Files.writeString(dir.resolve(InstallId.FILE), "not ok!");
        String id = InstallId.load(dir, log);
        assertNotEquals("not ok!", id);
        // The file is overwritten with the new id, so it and the return value match.
        assertEquals(id, Files.readString(dir.resolve(InstallId.FILE)).trim());
        assertEquals(1, warnings.size());
    }
}
