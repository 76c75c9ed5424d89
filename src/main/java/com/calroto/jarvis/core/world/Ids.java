package com.calroto.jarvis.core.world;

import java.util.Locale;

/** Reading namespaced ids such as {@code minecraft:oak_planks}. */
public final class Ids {
    private Ids() {
    }

    /** The bare id, without its namespace: {@code oak_planks}. */
    public static String key(String id) {
        return id.substring(id.indexOf(':') + 1);
    }

    /** A readable name: {@code Oak Planks}. */
    public static String pretty(String id) {
        StringBuilder sb = new StringBuilder();
        for (String word : key(id).split("_")) {
            if (word.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
        }
        return sb.toString();
    }
}
