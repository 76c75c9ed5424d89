// Stand-in for Minecraft's type of this name (Minecraft can't be had here): only what McCompat calls.
package net.minecraft.world.item.component;

/** How an arm swing is animated. */
public record SwingAnimation(String type) {
    public static final SwingAnimation DEFAULT = new SwingAnimation("whack");
}
