package com.renrarel.client.ui;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Una TextureRegion por Texture: cachea la region que envuelve cada textura para no crear una
 * nueva en cada dibujo.
 */
public final class Regions {
    private Regions() {
    }

    /**
     * Keys are compared by reference, not equals. An entry stays until forget() is called.
     */
    private static final Map<Texture, TextureRegion> cache = new IdentityHashMap<>();

    /** La region que envuelve la textura entera ({@code null} si no hay textura). */
    public static TextureRegion of(Texture texture) {
        if (texture == null) {
            return null;
        }
        TextureRegion cached = cache.get(texture);
        // Also rebuilds if the cached region was pointed at another texture.
        if (cached == null || cached.getTexture() != texture) {
            cached = new TextureRegion(texture);
            cache.put(texture, cached);
        }
        return cached;
    }

    /** Descarta la region cacheada de una textura. */
    public static void forget(Texture texture) {
        if (texture != null) {
            cache.remove(texture);
        }
    }
}
