// Stand-in of the game server API, not the real game server (see README).
package com.hypixel.hytale.component;

/** Marks an entity that is not saved with its world. */
public class NonSerialized {
    private static final NonSerialized INSTANCE = new NonSerialized();

    public static NonSerialized get() { return INSTANCE; }
}
