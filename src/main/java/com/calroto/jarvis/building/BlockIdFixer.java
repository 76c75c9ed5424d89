package com.calroto.jarvis.building;

import java.util.Locale;
import java.util.Set;

/**
 * When the model names a block that does not exist, find the one it likely meant.
 *
 * The set of valid block ids is injected.
 */
public final class BlockIdFixer {

    /** Tried only once every other guess has missed, and only for an id without an underscore. */
    private static final String[] DEFAULT_PREFIXES = {"oak_", "iron_", "white_", "stone_", "red_"};

    private final Set<String> validBlocks;

    public BlockIdFixer(Set<String> validBlocks) {
        this.validBlocks = validBlocks;
    }

    /**
     * A valid identifier close to {@code base}, or {@code null} when no guess matches.
     */
    public String fix(String base) {
        if (validBlocks == null || base == null || base.isEmpty()) return null;

        // The input is lowercased first, so every result is lowercase.
        String b = base.toLowerCase(Locale.ROOT);

        // A singular for a plural id ({@code brick} -> {@code bricks}).
        if (validBlocks.contains(b + "s")) return b + "s";

        // The reverse: a plural for a singular id.
        if (b.endsWith("s") && validBlocks.contains(b.substring(0, b.length() - 1))) {
            return b.substring(0, b.length() - 1);
        }

        // The id with a {@code polished_} prefix.
        if (validBlocks.contains("polished_" + b)) return "polished_" + b;

        // A bare identifier that was only missing a common prefix.
        if (!b.contains("_")) {
            // Prefixes are tried in array order, so an id valid under both "oak_" and "stone_"
            // gets "oak_".
            for (String prefix : DEFAULT_PREFIXES) {
                if (validBlocks.contains(prefix + b)) return prefix + b;
            }
        }
        return null;
    }

    /**
     * Fix the identifier inside a full spec, keeping any {@code [...]} states.
     *
     * Returns {@code null} when {@link #fix} finds nothing.
     */
    public String fixSpec(String spec, String base) {
        String fixed = fix(base);
        if (fixed == null) return null;
        // spec must not be null. Its namespace and original id are dropped; only the "[...]" part
        // is kept. For example, "minecraft:stair[facing=north]" becomes "stairs[facing=north]".
        String s = spec.trim();
        int br = s.indexOf('[');
        String states = br >= 0 ? s.substring(br) : "";
        return fixed + states;
    }
}
