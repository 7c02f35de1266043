/*
 * Biome.parse trims and ignores case, and returns null for null, blank or unknown names.
 */
package com.renrarel.client.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class BiomeTest {
    @Test
    public void parsesLayerPropertyCaseInsensitively() {
        assertEquals(Biome.FOREST, Biome.parse(" forest "));
        assertEquals(Biome.UNDERGROUND, Biome.parse("Underground"));
    }

    @Test
    public void blankOrUnknownIsNoBiome() {
        assertNull(Biome.parse(null));
        assertNull(Biome.parse("  "));
        assertNull(Biome.parse("swamp"));
    }
}
