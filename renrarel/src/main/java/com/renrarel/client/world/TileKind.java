/*
 * Names the tile categories, parsed from any object's text and packable into bit masks.
 */
package com.renrarel.client.world;

import java.util.Locale;

public enum TileKind {
    WATER,
    ICE,
    FIRE,
    LAMP,
    TREE,
    BUSH,
    FLOWER,
    GRASS,
    SNOW,
    SAND,
	DIRT,
    ROCK;

    private static final TileKind[] ALL = values();

    /**
     * Gives each constant a distinct bit, so twelve kinds fit in an int mask.
     */
    public final int bit = 1 << ordinal();

    public static TileKind parse(Object o) {
        if (o == null) return null;
        String s = o.toString().trim().toUpperCase(Locale.ROOT);
        if (s.isEmpty()) return null;
        for (TileKind k : ALL) if (k.name().equals(s)) return k;
        return null;
    }

    public static TileKind of(int i) {
        return ALL[i];
    }

    public static int count() {
        return ALL.length;
    }

}
