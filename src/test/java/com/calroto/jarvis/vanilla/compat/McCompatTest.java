/*
 * Checks that McCompat's helpers take effect on an entity. The entity here records the swing hand,
 * the velocity-sync flag and the invulnerable flag in fields the test reads back, and serverSwings
 * is tried on both swing sources.
 */
package com.calroto.jarvis.vanilla.compat;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class McCompatTest {

    @Test
    void theHelpersReachTheEntity() {
        LivingEntity entity = new LivingEntity();
        // swing here only stores the hand, so this shows the hand given to McCompat is the one
        // passed on.
        McCompat.swing(entity, InteractionHand.OFF_HAND);
        assertEquals(InteractionHand.OFF_HAND, entity.swingingHand);
        McCompat.syncVelocity(entity);
        assertTrue(entity.syncVelocity);
        // Both true and false are tried, so the flag is passed through rather than always set.
        McCompat.setInvulnerable(entity, true);
        assertTrue(entity.isPermanentlyInvulnerable());
        McCompat.setInvulnerable(entity, false);
        assertFalse(entity.isPermanentlyInvulnerable());
    }

    @Test
    void onlyAServerOnlySwingCountsAsTheServers() {
        // serverSwings is true for a Success with SERVER_ONLY and false for one with NONE.
        assertTrue(McCompat.serverSwings(new InteractionResult.Success(InteractionResult.SwingSource.SERVER_ONLY)));
        assertFalse(McCompat.serverSwings(new InteractionResult.Success(InteractionResult.SwingSource.NONE)));
    }
}
