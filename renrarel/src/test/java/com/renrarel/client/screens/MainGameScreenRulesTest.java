/*
 * Tests two parts of MainGameScreen without a running game. One is the mapping between a map's
 * list index and its floor number, read from the map's "z" property. The other is
 * ActiveProjectile's movement and its one-time hit callback.
 */
package com.renrarel.client.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.utils.Array;
import org.junit.Test;
import org.objenesis.ObjenesisStd;

public class MainGameScreenRulesTest {

    /** A screen without its constructor (which needs a running game): only the map list is set. */
    private static MainGameScreen screenWithMaps(Integer... floors) {
        // Objenesis allocates the object without running any constructor, so every field keeps its
        // default value and only maps is set here.
        MainGameScreen s = new ObjenesisStd().newInstance(MainGameScreen.class);
        s.maps = new Array<>();
        for (Integer z : floors) {
            TiledMap m = new TiledMap();
            // A null floor leaves the map without a "z" property.
            if (z != null) m.getProperties().put("z", z);
            s.maps.add(m);
        }
        return s;
    }

    @Test
    public void mountedFloorsRoundTripAndGroundMapIsFloorZero() {
        // Index 0 has no z, index 1 has z = 1 and index 2 has z = -1.
        MainGameScreen s = screenWithMaps(null, 1, -1);
        // Floor to index undoes index to floor for every mounted map.
        for (int i = 0; i < s.maps.size; i++) assertEquals(i, s.minimapMapIndex(s.mapFloor(i)));
        // The map without z still reads as floor 0.
        assertEquals(0, s.mapFloor(0));
        assertEquals(-1, s.mapFloor(2));
        // No mounted map is on floor 2, so its index is negative.
        assertTrue(s.minimapMapIndex(2) < 0);
    }

    @Test
    public void projectileReachesTargetAndHitsOnce() {
        int[] hits = {0};
        // Flies from (0, 0) to (120, 50), 130 units away; the callback counts hits.
        MainGameScreen.ActiveProjectile p = new MainGameScreen.ActiveProjectile(0f, 0f, 120f, 50f, 415, () -> hits[0]++);
        // Up to 200 steps of 1/60 s, stopping once finished; before finishing the count must be 0,
        // and on the finishing step it must be 1.
        for (int i = 0; i < 200 && !p.finished; i++) {
            p.update(1f / 60f);
            assertEquals(p.finished ? 1 : 0, hits[0]);
        }
        assertTrue(p.finished);
        // A delta of 0 requires the projectile to land exactly on the target, with no overshoot.
        assertEquals(120f, p.currX, 0f);
        assertEquals(50f, p.currY, 0f);
        // Another update after finishing must not fire the callback again.
        p.update(1f / 60f);
        assertEquals(1, hits[0]);
    }

    @Test
    public void projectileMovesStraightTowardTarget() {
        // The target lies on the x axis 240 units away, and no callback is given.
        MainGameScreen.ActiveProjectile p = new MainGameScreen.ActiveProjectile(0f, 0f, 240f, 0f, 415);
        p.update(0.1f);
        assertFalse(p.finished);
        assertTrue(p.currX > 0f && p.currX < 240f);
        assertEquals(0f, p.currY, 0f);
        assertEquals(0f, p.trailX[0], 0f);
    }
}
