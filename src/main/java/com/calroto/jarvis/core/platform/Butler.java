/*
 * Exposes the summoned helper's body: whether it exists, where it looks and swings, its world,
 * entity and items.
 */
package com.calroto.jarvis.core.platform;

import com.calroto.jarvis.core.world.Item;
import com.calroto.jarvis.core.world.Vec3;

import java.util.List;
import java.util.Optional;

/** Jarvis's body in the world, once summoned. */
public interface Butler {
    boolean isSpawned();
    void lookAt(Vec3 target);
    void swing();
    Optional<World> world();
    Optional<Entity> entity();
    Item heldItem();
    List<Item> inventory();
}
