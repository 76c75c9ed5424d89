package com.calroto.jarvis.ui;

import com.calroto.jarvis.core.world.Item;

/** The bell that is Jarvis's controls, given to every new player. */
public final class ControllerBell {
    /** The name that tells the controller from any other bell. */
    static final String NAME = "§6Jarvis's Bell";
    private static final String ID = "minecraft:bell";

    private ControllerBell() {
    }

    public static Item create() {
        return new Item(ID, 1, NAME);
    }

    public static boolean isController(Item item) {
        return item != null && ID.equals(item.id()) && NAME.equals(item.name());
    }
}
