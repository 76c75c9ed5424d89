// Stand-in for Minecraft's type of this name (Minecraft can't be had here): only what McCompat calls.
package net.minecraft.world;

/** What an interaction came to. */
public interface InteractionResult {
    /** Where the arm swing of a successful interaction is shown from. */
    enum SwingSource {
        NONE,
        SERVER_ONLY
    }

    /** A successful interaction and its swing source. */
    record Success(SwingSource swingSource) implements InteractionResult {
    }
}
