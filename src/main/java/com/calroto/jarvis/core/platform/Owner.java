package com.calroto.jarvis.core.platform;

import com.calroto.jarvis.core.world.Item;
import com.calroto.jarvis.core.world.Vec3;
import com.calroto.jarvis.core.world.WorldId;

import java.util.UUID;

/** A player: someone Jarvis serves. */
public interface Owner extends Audience {
    UUID id();
    String name();
    boolean isOnline();
    boolean isOp();
    boolean hasPermission(String node);

    /** The line above the hotbar; "" clears it. */
    void actionBar(String text);

    /** Puts the item in the player's inventory. */
    void give(Item item);

    Item heldItem();
    Iterable<Item> inventory();
    Vec3 pos();
    Vec3 eyePos();
    WorldId world();
    double health();
    double maxHealth();
    int foodLevel();
    String gameMode();
}
