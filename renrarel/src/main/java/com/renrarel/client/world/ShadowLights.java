/*
 * Collects up to eight point lights per frame into parallel arrays that Relief reads. begin must
 * run first to set the darkness level; lights register only once the scene is dark enough, and
 * nearby duplicates are merged.
 */
package com.renrarel.client.world;

import box2dLight.Light;

public final class ShadowLights {
    public static final int MAX = 8;
    public static final float Z_HELD = 34f;
    public static final float Z_TORCH = 44f;
    private static final float DARK_FROM = 0.30f;
    private static final float DARK_FULL = 0.60f;
    private static final float MAX_REACH = 2.5f;
    private ShadowLights() {}

    private static float dark;
    static int n;
    static final float[] x = new float[MAX];
	static final float[] y = new float[MAX];
    static final float[] z = new float[MAX];
    static final float[] r = new float[MAX];
    static final float[] k = new float[MAX];
	static final float[] cr = new float[MAX], cg = new float[MAX], cb = new float[MAX];

    public static void begin(float ambient01) {
        n = 0;
        float t = (ambient01 - DARK_FROM) / (DARK_FULL - DARK_FROM);
        t = Math.max(0f, Math.min(1f, t));
        // Smoothstep of ambient01 between 0.30 and 0.60; for example, 0.45 gives t = 0.5 and dark
        // = 0.5.
        dark = t * t * (3f - 2f * t);
    }

    public static void add(Light light, float heightPx) {
        if (light == null || !light.isActive()) return;
        int was = n;
        add(light.getX(), light.getY(), heightPx,
                light.getDistance(), light.getColor().a);
        // Colour is copied only when a new entry was appended; a merge or rejection leaves stored
        // colours as they were.
        if (n > was) {
            cr[n - 1] = light.getColor().r;
            cg[n - 1] = light.getColor().g;
            cb[n - 1] = light.getColor().b;
        }
    }

    public static void add(float px, float py, float heightPx, float rayPx, float k0) {
        if (n >= MAX) return;
        if (rayPx <= 8f) return;
        if (dark <= 0.02f) return;
        // Strength is boosted 30%, capped at 1 and scaled by darkness. A light within 2 px of a
        // stored one widens and strengthens that entry instead of taking a slot.
        k0 = Math.min(1f, k0 * 1.30f) * dark;
        if (k0 <= 0.02f) return;
        for (int i = 0; i < n; i++) {
            if (Math.abs(x[i] - px) < 2f && Math.abs(y[i] - py) < 2f) {
                if (rayPx > r[i]) r[i] = rayPx;
                if (k0 > k[i]) k[i] = k0;
                return;
            }
		}
        x[n] = px; y[n] = py;  z[n] = heightPx;
        r[n] = rayPx; k[n] = k0;
		cr[n] = 1f; cg[n] = 0.85f; cb[n] = 0.60f;
        n++;
    }

    public static int count() { return n; }


    static float att(int i, float d) {
		float s = 1f - d / r[i];
        // Quadratic falloff reaching zero at the radius; half the radius gives a quarter of the
        // strength.
        return d >= r[i] ? 0f : (s * s) * k[i];
    }

    static float reach(int i, float d) {
        // Distance over remaining height, with the divisor floored at 15% of the height and the
        // result capped at 2.5; for example, z 44 and d 22 give 1.
        return Math.min(MAX_REACH, d / Math.max(z[i] - d, z[i] * 0.15f));
    }
}
