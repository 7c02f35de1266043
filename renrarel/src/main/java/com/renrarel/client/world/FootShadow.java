package com.renrarel.client.world;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.renrarel.client.effects.Juice;

/**
 * Soft shadows under standing creatures: a shared radial blob drawn dark and
 * translucent, flattened into the ground plane, plus blobs cast away from the
 * sun and from nearby shadow lights.
 */
public final class FootShadow {
    /** Blob canvas — wide and flat, reading as an ellipse lying on the ground. */
    private static final int TW = 64;
    private static final int TH = 32;
    public static final float FLAT = 0.42f;
    public static final float ALPHA = 0.34f;

    private static TextureRegion reg;

    // Live lights — refreshed per frame by frame(boolean).
    private static boolean contactOn;
    private static boolean sunOn;
    private static boolean pointOn;
    private static float sx, sy, sunA;
    private static final float CAST = 0.90f;
    private static final float POINT_K = 0.75f;

    private FootShadow() {
    }

    /** Builds the shared shadow texture. */
    public static Texture create() {
        Pixmap pm = new Pixmap(TW, TH, Pixmap.Format.RGBA8888);
        pm.setBlending(Pixmap.Blending.None);
        for (int y = 0; y < TH; y++) {
            for (int x = 0; x < TW; x++) {
                // Pixel centres are mapped to -1..1 on each axis, so the blob fills the canvas as
                // an ellipse.
                float nx = (x + 0.5f - TW / 2f) / (TW / 2f);
                float ny = (y + 0.5f - TH / 2f) / (TH / 2f);
                float d2 = nx * nx + ny * ny;
                // (1 - d2)^2 peaks at the centre and fades to zero at the rim with no hard edge.
                float a = d2 >= 1f ? 0f : (1f - d2) * (1f - d2);
                // RGBA8888 packs as 0xRRGGBBAA: the pixel is white, with the blob in the alpha
                // byte. The batch tints it black when drawing.
                pm.drawPixel(x, y, (Math.round(a * 255f) & 0xFF) | 0xFFFFFF00);
            }
        }
        Texture t = new Texture(pm);
        pm.dispose();
        t.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        return t;
    }

    /**
     * Refreshes the live lights, once per rendered frame.
     *
     * @param sunReachable whether the sun shadow may be cast this frame
     */
    public static void frame(boolean sunReachable) {
        contactOn = Juice.on(Juice.Fx.CONTACT);
        sunOn = false;
        // Point shadows need at least one registered light.
        pointOn = Juice.on(Juice.Fx.SHADOWS) && ShadowLights.n > 0;
        if (sunReachable && Juice.on(Juice.Fx.SHADOWS)) {
            SunShadows.updateSun();
            sx = SunShadows.nowSx;
            sy = SunShadows.nowSy;
            sunA = SunShadows.nowAlpha;
            sunOn = sunA > 0.003f;
        }
    }

    /**
     * One creature's shadow under feet at world (x, y) — the contact blob
     * (scaled by {@code wpx}), plus the sun-projected shadow and one blob per
     * {@link ShadowLights} light (see {@link #frame}); {@code facing} scales
     * the cast length.
     *
     * <p>Batch color is saved and restored; no begin/end.
     */
    public static void creature(Batch batch, Texture tex, float x, float y,
                                float wpx, float facing, float alpha) {
        if (tex == null || wpx <= 0f || alpha <= 0f || (!contactOn && !sunOn && !pointOn)) return;
        float a = Math.min(1f, alpha);
        float packed = batch.getPackedColor();
        // Cast shadows are drawn first so the contact blob lies on top of them.
        if (sunOn) cast(batch, tex, x, y, wpx * 0.32f, facing * CAST, a);
        if (pointOn) {
            for (int k = 0; k < ShadowLights.n; k++) {
                castFrom(batch, tex, k, x, y, wpx * 0.32f, facing * CAST, a);
            }
        }
        if (contactOn) {
            // Example: wpx 40 gives a blob 27.2 px wide and 11.4 px high. Below wpx 14.7 the 10 px
            // floor applies.
            float w = MathUtils.clamp(wpx * 0.68f, 10f, 72f);
            float h = w * FLAT;
            batch.setColor(0f, 0f, 0f, a * ALPHA);
            batch.draw(tex, x - w / 2f, y - h / 2f, w, h);
        }
        batch.setPackedColor(packed);
    }

    /** One resting contact shadow only; batch color is saved and restored. */
    public static void contact(Batch batch, Texture tex, float x, float y, float wpx) {
        if (tex == null || !contactOn || wpx <= 0f) return;
        float w = MathUtils.clamp(wpx, 10f, 96f);
        float h = w * FLAT;
        float packed = batch.getPackedColor();
        batch.setColor(0f, 0f, 0f, 0.289f);
        batch.draw(tex, x - w / 2f, y - h / 2f, w, h);
        batch.setPackedColor(packed);
    }

    /** One flat blob cast away from a shadow light. */
    private static void castFrom(Batch b, Texture tex, int k,
                                 float wx, float wy, float wpx, float facing, float alpha) {
        float px = ShadowLights.x[k], py = ShadowLights.y[k];
        float ddx = wx - px, ddy = wy - py;
        float d = (float) Math.sqrt(ddx * ddx + ddy * ddy);
        if (d <= 6f) return; // standing at the light: the contact blob is the shadow
        float a = alpha * (ShadowLights.att(k, d) * POINT_K);
        if (a <= 0.004f) return;
        // Takes the shorter of the light's remaining radius and the reach factor times the
        // distance, so the shadow never extends past the radius.
        float len = Math.min(ShadowLights.r[k] - d, ShadowLights.reach(k, facing) * d);
        if (len <= 0.5f) return;
        // The direction points from the light through the feet, so the shadow falls away from the
        // light.
        draw(b, tex, wx, wy, wpx, (ddx / d) * len, (ddy / d) * len, a);
    }

    private static void cast(Batch b, Texture tex, float wx, float wy,
                             float wpx, float facing, float alpha) {
        // Probed 2 px above the feet; indoors there is no sun shadow.
        if (SunShadows.indoorWorld(wx, wy + 2f)) return;
        // weaken by how much of the sun is blocked at the feet
        WorldLife life = WorldLife.current;
        // A sun block of 1 removes the shadow entirely. With no current world nothing blocks.
        float a = sunA * CAST * alpha
                * (1f - (life != null ? life.sunBlockAt(wx, wy) : 0f));
        if (a <= 0.003f) return;
        draw(b, tex, wx, wy, wpx, sx * facing, -sy * facing, a);
    }

    /**
     * The shared draw: an ellipse stretched over (dx, dy) from anchor
     * (wx, wy), {@code wpx} wide and flattened by {@link #FLAT}: half-length
     * {@code sqrt(ux² + FLAT²uy²)} and half-height {@code sqrt(uy² + FLAT²ux²)}.
     */
    private static void draw(Batch b, Texture tex, float wx, float wy,
                             float wpx, float dx, float dy, float alpha) {
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        float ux = len > 0.001f ? dx / len : 1f;
        float uy = len > 0.001f ? dy / len : 0f;
        // A horizontal cast (ux 1) gives hw = wpx and hh = 0.42 wpx; a vertical cast swaps them.
        float hw = wpx * (float) Math.sqrt(ux * ux + uy * (FLAT * FLAT) * uy);
        float hh = wpx * (float) Math.sqrt(uy * uy + (FLAT * FLAT) * ux * ux);
        // The blob overhangs both the anchor and the tip by hw, so a zero-length cast is a blob of
        // half-width hw around the anchor.
        float L = len / 2f + hw;
        float cx = wx + dx / 2f, cy = wy + dy / 2f;
        // One cached region, rebuilt only when a different texture is passed.
        if (reg == null || reg.getTexture() != tex) reg = new TextureRegion(tex);
        b.setColor(0f, 0f, 0f, alpha);
        // The origin sits at the quad's centre, so it rotates about the cast's midpoint.
        b.draw(reg, cx - L, cy - hh, L, hh, 2f * L, 2f * hh, 1f, 1f,
                MathUtils.atan2(uy, ux) * MathUtils.radiansToDegrees);
    }
}
