// Stand-in of the game server API, not the real game server (see README).
package com.hypixel.hytale.codec;

public interface Codec<T> {
    Codec<String> STRING = value -> value;

    T decode(String value);
}
