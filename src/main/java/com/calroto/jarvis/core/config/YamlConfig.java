/*
 * Holds yaml settings as nested maps read by dotted path: get walks one map per segment, and each
 * typed getter converts what it finds or falls back to the default. set builds missing maps along
 * the path, save writes the whole tree back in block style, and reload swaps in a freshly read
 * tree. Sections share their parent's map but have no file, so their save and reload do nothing.
 */
package com.calroto.jarvis.core.config;

import com.calroto.jarvis.core.platform.Config;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Settings from a yaml file, read by dotted paths. A section shares its parent's map, so a
 * change through either is seen by both.
 */
public final class YamlConfig implements Config {

    /** The file the settings came from; null for parsed text. */
    private final Path file;
    /**
     * Not final because reload replaces it; sections taken earlier keep the old map and stop
     * seeing the file's new values.
     */
    private Map<String, Object> root;

    private YamlConfig(Path file, Map<String, Object> root) {
        this.file = file;
        this.root = root;
    }

    /** Reads a yaml file; a missing file gives empty settings that save to it. */
    public static YamlConfig load(Path file) throws IOException {
        // The path is kept even when the file is missing, so a later save creates it.
        return new YamlConfig(file, Files.exists(file) ? read(Files.readString(file, StandardCharsets.UTF_8))
                : new LinkedHashMap<>());
    }

    /** Reads yaml text. */
    public static YamlConfig parse(String yaml) {
        return new YamlConfig(null, read(yaml));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> read(String yaml) {
        Object top = new Yaml().load(yaml);
        // SnakeYAML gives null for empty text; a top-level list or scalar is rejected.
        if (top == null) return new LinkedHashMap<>();
        if (!(top instanceof Map)) throw new IllegalArgumentException("the top of the file is not a section");
        return (Map<String, Object>) top;
    }

    /** The value at a dotted path, or null. */
    private Object get(String path) {
        Object at = root;
        for (String part : path.split("\\.")) {
            // Any segment that lands on a non-map ends the walk: with ai: "x", the path "ai.model"
            // gives null.
            if (!(at instanceof Map<?, ?> m)) return null;
            at = m.get(part);
        }
        return at;
    }

    @Override
    public String getString(String path, String def) {
        Object v = get(path);
        return v == null || v instanceof Map ? def : String.valueOf(v);
    }

    @Override
    public int getInt(String path, int def) {
        // Narrowed from long, so 4294967297 comes out as 1.
        return (int) getLong(path, def);
    }

    @Override
    public long getLong(String path, long def) {
        Object v = get(path);
        // Numbers are cut, not rounded: 2.9 gives 2; text is trimmed and parsed, so "42 " gives 42
        // and "4.5" the default.
        if (v instanceof Number n) return n.longValue();
        try {
            return v == null ? def : Long.parseLong(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    @Override
    public double getDouble(String path, double def) {
        Object v = get(path);
        if (v instanceof Number n) return n.doubleValue();
        try {
            return v == null ? def : Double.parseDouble(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        Object v = get(path);
        if (v instanceof Boolean b) return b;
        // Any other text gives false rather than the default unless it reads "true" in any case.
        return v == null ? def : Boolean.parseBoolean(String.valueOf(v).trim());
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            // Null items stay null; a path that isn't a list gives an empty list.
            for (Object o : list) out.add(o == null ? null : String.valueOf(o));
        }
        return out;
    }

    @Override
    public boolean isSection(String path) {
        return get(path) instanceof Map;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Config section(String path) {
        // A missing or non-map path gives a fresh detached map, so sets through that section are
        // never seen by the parent.
        return new YamlConfig(null, get(path) instanceof Map<?, ?> m ? (Map<String, Object>) m : new LinkedHashMap<>());
    }

    @Override
    public Set<String> keys() {
        return new LinkedHashSet<>(root.keySet());
    }

    @Override
    public Set<String> keys(String path) {
        Set<String> out = new LinkedHashSet<>();
        if (get(path) instanceof Map<?, ?> m) {
            for (Object k : m.keySet()) out.add(String.valueOf(k));
        }
        return out;
    }

    @Override
    public boolean contains(String path) {
        // A key present with a null value counts as absent.
        return get(path) != null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized void set(String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> at = root;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = at.get(parts[i]);
            // Any non-map value in the way is replaced: set("a.b", 1) over a: "x" leaves a as {b:
            // 1}.
            if (!(next instanceof Map)) {
                next = new LinkedHashMap<String, Object>();
                at.put(parts[i], next);
            }
            at = (Map<String, Object>) next;
        }
        at.put(parts[parts.length - 1], value);
    }

    @Override
    public synchronized void save() throws IOException {
        if (file == null) return;
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Files.writeString(file, new Yaml(options).dump(root), StandardCharsets.UTF_8);
    }

    @Override
    public synchronized void reload() throws IOException {
        if (file != null) root = load(file).root;
    }
}
