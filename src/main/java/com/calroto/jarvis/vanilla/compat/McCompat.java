package com.calroto.jarvis.vanilla.compat;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.component.SwingAnimation;

/**
 * Keeps direct use of a few Minecraft entity APIs in one place: arm swing, velocity sync,
 * permanent invulnerability, and the server-side swing check. If an entity method moves or
 * changes, only this class needs to change.
 */
public final class McCompat {
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private McCompat() {
    }

    /**
     * Swings {@code hand} of a living entity with the default swing animation. Wraps
     * {@link LivingEntity#swing}.
     */
    public static void swing(LivingEntity entity, InteractionHand hand) {
        entity.swing(hand, SwingAnimation.DEFAULT, true);
    }

    /**
     * Sets {@code entity.syncVelocity = true} so the entity's velocity is synced to clients.
     */
    public static void syncVelocity(Entity entity) {
        // Only ever sets the flag to true. Nothing here clears it, so callers cannot use this to
        // turn syncing off.
        entity.syncVelocity = true;
    }

    /**
     * Permanent invulnerability. Wraps {@link Entity#setPermanentlyInvulnerable(boolean)}.
     */
    public static void setInvulnerable(Entity entity, boolean invulnerable) {
        // The same call both grants and lifts it; passing false removes permanent invulnerability.
        entity.setPermanentlyInvulnerable(invulnerable);
    }

    /**
     * {@code true} when a {@code success()} result's swing source is {@code SERVER_ONLY}. Wraps the
     * {@link InteractionResult.Success#swingSource()} / {@link InteractionResult.SwingSource} read.
     */
    public static boolean serverSwings(InteractionResult.Success success) {
        // Enum identity comparison: any other swing source returns false.
        return success.swingSource() == InteractionResult.SwingSource.SERVER_ONLY;
    }
}
