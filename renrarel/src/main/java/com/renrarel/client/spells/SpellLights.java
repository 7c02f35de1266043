package com.renrarel.client.spells;

import box2dLight.PointLight;
import box2dLight.RayHandler;

import com.badlogic.gdx.graphics.Color;
import com.renrarel.client.entities.MobManager;
import com.renrarel.client.world.ShadowLights;
import com.renrarel.shared.models.MobInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Point lights for spell glows: the player's own glow follows the local
 * player, and other players' glows (seen via their mob light fields) follow
 * them by entity id, up to a budget.
 */
public final class SpellLights {

    /** Max simultaneous spell lights for OTHER players. */
    static final int MAX_OTHERS = 12;
    /** Light radius in pixels per light level. */
    static final float PX_PER_LEVEL = 38.4F;

    private final RayHandler ray;
    private PointLight self;
    private final Map<Integer, PointLight> others = new HashMap<>();
    private final Set<Integer> seen = new HashSet<>();
    private final Color tmpColor = new Color();

    public SpellLights(RayHandler ray) { this.ray = ray; }

    /** Classic 6x6x6 palette -> LibGDX color (levels 0..215). */
    public static Color classicColor(int level, float alpha) {
        // Levels outside 0..215 are clamped to the nearest palette entry.
        int lv = Math.max(0, Math.min(215, level));
        return classicColor(lv, alpha, new Color());
    }

    /** Garbage-free variant: fills {@code out} in place. */
    public static Color classicColor(int level, float alpha, Color out) {
        int lv = Math.max(0, Math.min(215, level));
        // Each channel is one base-6 digit scaled to 0..1. Example: level 100 gives r 0.4, g 0.8,
        // b 0.8, and level 215 gives white.
        return out.set((lv / 36) / 5f, ((lv / 6) % 6) / 5f, (lv % 6) / 5f, alpha);
    }

    /** True when the ambient light is dim enough for spell glows to show. */
    public static boolean isDark(Color ambient) {
        // The channel sum can reach 3. Below 2.2 counts as dark, and a null ambient never does.
        return ambient != null && ambient.r + ambient.g + ambient.b < 2.2f;
    }

    /** Publishes the self light and all other-player lights to {@link ShadowLights}. */
    public void addShadowLights() {
        ShadowLights.add(self, 34f);
        for (PointLight pl : others.values()) {
            ShadowLights.add(pl, 34f);
        }
    }

    /**
     * Updates the self light and other-player lights from the current ambient
     * light and light levels.
     */
    public void update(Color ambient, float playerX, float playerY,
                       int selfLevel, int selfColor) {
        if (ray == null) return;
        if (isDark(ambient) && selfLevel > 0) {
            // The self light is created once and reused. In bright light it is deactivated rather
            // than removed.
            if (self == null) {
                self = new PointLight(ray, 96,
                        classicColor(selfColor, 0.67f, tmpColor),
                        distanceFor(selfLevel), playerX, playerY);
                self.setSoftnessLength(2.5f);
                self.setXray(true);
            }
            self.setColor(classicColor(selfColor, 0.67f, tmpColor));
            self.setDistance(distanceFor(selfLevel));
            self.setPosition(playerX, playerY);
            self.setActive(true);
        } else if (self != null) {
            self.setActive(false);
        }

        // When it is not dark, seen stays empty, so the sweep below removes every other-player
        // light.
        seen.clear();
        // Other players' glow, only shown in the dark like the local player's.
        if (isDark(ambient)) {
        for (MobInfo info : MobManager.get().getMobs()) {
            if (info.lightLevel <= 0 || !"PLAYER".equalsIgnoreCase(info.mobType)) continue;
            PointLight pl = others.get(info.entityId);
            if (pl == null) {
                // Players already holding a light keep it. Only new ones beyond the budget go
                // without.
                if (others.size() >= MAX_OTHERS) continue; // over budget
                // The light is created at the origin and placed at the player's render position
                // below.
                pl = new PointLight(ray, 48,
                        classicColor(info.lightColor, 0.6f, tmpColor),
                        distanceFor(info.lightLevel), 0, 0);
                pl.setSoftnessLength(2.5f);
                pl.setXray(true);
                others.put(info.entityId, pl);
            }
            pl.setColor(classicColor(info.lightColor, 0.6f, tmpColor));
            pl.setDistance(distanceFor(info.lightLevel));
            pl.setPosition(MobManager.get().getRenderX(info.entityId), MobManager.get().getRenderY(info.entityId)); // track the animated position, not the snapped tile
            pl.setActive(true);
            seen.add(info.entityId);
        }
        }

        // drop lights for players that left / stopped glowing.
        Iterator<Map.Entry<Integer, PointLight>> it = others.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, PointLight> e = it.next();
            if (!seen.contains(e.getKey())) {
                // The light is removed from the ray handler before it leaves the map, and iterator
                // removal avoids concurrent-modification errors.
                e.getValue().remove();
                it.remove();
            }
        }
    }

    /** Light radius in pixels for a light level; 0 for non-positive levels. */
    public static float distanceFor(int level) {
        if (level <= 0) return 0f;
        // Example: level 5 gives a radius of 192 px.
        return level * PX_PER_LEVEL;
    }
}
