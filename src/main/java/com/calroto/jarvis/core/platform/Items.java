package com.calroto.jarvis.core.platform;

/** Item-type services of a platform. */
public interface Items {
    /** True when the item of this id can be eaten. */
    boolean isEdible(String id);
}
