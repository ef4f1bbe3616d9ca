// Stand-in of the game server API, not the real game server (see README).
package com.hypixel.hytale.codec;

public class KeyedCodec<T> {
    public final String key;
    public final Codec<T> codec;

    public KeyedCodec(String key, Codec<T> codec) {
        this.key = key;
        this.codec = codec;
    }
}
