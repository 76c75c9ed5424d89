package com.calroto.jarvis.core.platform;

import java.io.IOException;
import java.util.List;
import java.util.Set;

/** The settings, read by dotted paths such as {@code ai.ollama.model}. */
public interface Config {
    String getString(String path, String def);
    int getInt(String path, int def);
    long getLong(String path, long def);
    double getDouble(String path, double def);
    boolean getBoolean(String path, boolean def);

    /** The list at {@code path}; empty when there is none. */
    List<String> getStringList(String path);

    boolean isSection(String path);

    /** The section at {@code path}; an empty one when there is none. */
    Config section(String path);

    /** The keys of this section, in file order. */
    Set<String> keys();

    /** The keys of the section at {@code path}, in file order; empty when there is none. */
    Set<String> keys(String path);

    boolean contains(String path);

    /** Changes a value in the live settings; {@link #save} writes them to their file. */
    void set(String path, Object value);

    /** Writes the live settings back to their file. */
    void save() throws IOException;

    /** Reads the settings file again into these live settings. */
    void reload() throws IOException;
}
