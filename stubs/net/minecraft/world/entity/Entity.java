// Stand-in for Minecraft's type of this name (Minecraft can't be had here): only what McCompat calls.
package net.minecraft.world.entity;

/** An entity of the world. */
public class Entity {
    /** When set, the entity's velocity goes to the clients on the next tick. */
    public boolean syncVelocity;
    boolean permanentlyInvulnerable;

    public void setPermanentlyInvulnerable(boolean invulnerable) {
        this.permanentlyInvulnerable = invulnerable;
    }

    public boolean isPermanentlyInvulnerable() {
        return permanentlyInvulnerable;
    }
}
