// Stand-in for Minecraft's type of this name (Minecraft can't be had here): only what McCompat calls.
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.component.SwingAnimation;

/** An entity with a body that can swing its arms. */
public class LivingEntity extends Entity {
    /** The hand of the last swing, or null before any. */
    public InteractionHand swingingHand;

    /** Starts a swing of {@code hand}; {@code sendToSwingingEntity} shows it to the entity itself too. */
    public void swing(InteractionHand hand, SwingAnimation animation, boolean sendToSwingingEntity) {
        this.swingingHand = hand;
    }
}
