/*
 * Lists the world's biome kinds, and turns any object's text (trimmed, upper-cased) into one of
 * them, or null when nothing matches.
 */
package com.renrarel.client.world;

import java.util.Locale;

public enum Biome {
    FIELD,
    FOREST,
    DESERT,
    SNOW,
    RUINS,
    UNDERGROUND,
    CITY;

    public static Biome parse(Object o) {
        if (o == null) return null;
        String s = o.toString().trim().toUpperCase(Locale.ROOT);
        if (s.isEmpty()) return null;
        // Only exact constant names match: " forest " becomes FOREST, while "woods" gives null.
        for (Biome b : values()) if (b.name().equals(s)) return b;
        return null;
    }
}
