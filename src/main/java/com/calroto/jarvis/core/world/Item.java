package com.calroto.jarvis.core.world;

/** A stack of items: its id, its count, and the name it was given (null for none). */
public record Item(String id, int count, String name) {
    /** Nothing at all, such as an empty hand. */
    public static final Item EMPTY = new Item("minecraft:air", 0, null);

    public boolean isEmpty() {
        return count <= 0 || Ids.key(id).equals("air");
    }
}
