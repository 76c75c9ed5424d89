// Stand-in for Minecraft's type of this name (Minecraft can't be had here): only what McCompat calls.
package net.minecraft.world;

/** The hand an entity uses. */
public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
