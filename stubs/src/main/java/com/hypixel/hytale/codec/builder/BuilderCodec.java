// Stand-in of the game server API, not the real game server (see README).
package com.hypixel.hytale.codec.builder;

import com.hypixel.hytale.codec.KeyedCodec;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** Decodes a key -> string map (a page event) into a new T, field by field. */
public class BuilderCodec<T> {
    private final Supplier<T> factory;
    private final Map<String, BiConsumer<T, String>> fields;

    private BuilderCodec(Supplier<T> factory, Map<String, BiConsumer<T, String>> fields) {
        this.factory = factory;
        this.fields = fields;
    }

    public static <T> Builder<T> builder(Class<T> type, Supplier<T> factory) { return new Builder<>(factory); }

    public T decode(Map<String, String> data) {
        T value = factory.get();
        fields.forEach((key, setter) -> { if (data.containsKey(key)) setter.accept(value, data.get(key)); });
        return value;
    }

    public static class Builder<T> {
        private final Supplier<T> factory;
        private final Map<String, BiConsumer<T, String>> fields = new LinkedHashMap<>();

        Builder(Supplier<T> factory) { this.factory = factory; }

        /**
         * The getter goes unused here because this stub only decodes; the library's codec also
         * encodes values, and that direction is what needs the getter.
         */
        public <F> Builder<T> append(KeyedCodec<F> codec, BiConsumer<T, F> setter, Function<T, F> getter) {
            fields.put(codec.key, (value, raw) -> setter.accept(value, codec.codec.decode(raw)));
            return this;
        }

        public Builder<T> add() { return this; }

        public BuilderCodec<T> build() { return new BuilderCodec<>(factory, fields); }
    }
}
