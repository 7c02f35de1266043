/*
 * Paints UI surfaces on the CPU into a float canvas and uploads each one as a linearly filtered
 * Texture, built lazily and kept in a static map keyed by a string per surface and variant. Each
 * public getter combines shapes (rectangles, cut-corner octagons, diamonds, thick segments, and
 * their union, intersection and complement) with a paint evaluated per point, filling them layer
 * over layer onto one Canvas before calling texture(). NinePatch and Drawable helpers wrap the
 * cached textures with split widths that keep the decorations inside fixed corner or edge cells.
 * Clearing the map makes the next getter call repaint from scratch.
 */
package com.renrarel.client.ui;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.scenes.scene2d.utils.BaseDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;

import java.util.HashMap;
import java.util.Map;

/**
 * Superficies procedurales del cliente: paneles, botones, campos de texto, casillas, bordes de
 * item y el pie, pintados en codigo y cacheados por clave.
 *
 * <p>Render: supermuestreo 4x4 con cobertura fraccional y mezcla premultiplicada, que se pasa a
 * alfa recto al crear la textura.
 */
public final class RavionKitArt {
    private RavionKitArt() {}

    /**
     * Shared by every getter, so repeated calls with the same key return the same Texture
     * instance.
     */
    private static final Map<String, Texture> CACHE = new HashMap<>();

    /** Vacia la cache de texturas sin liberarlas. */
    public static void forgetForNewContext() {
        // Only references are dropped, so each getter's next call paints and uploads a fresh
        // texture under its key.
        CACHE.clear();
    }

    /** Estados de boton. */
    public static final int NORMAL = 0;
    public static final int HOVER = 1;
    public static final int ACTIVE = 2;
    public static final int GREEN = 3;
    public static final int GREEN_HOVER = 4;
    public static final int RED = 5;
    public static final int RED_HOVER = 6;

    /**
     * Colours are packed as RRGGBBAA, the layout that mix, withAlpha and Canvas.fill unpack.
     */
    private static final int NAVY = 0x141c2cff;
    private static final int NAVY2 = 0x1d2940ff;
    private static final int NAVY3 = 0x27365aff;
    private static final int GOLD = 0xf2b53aff;
    private static final int GOLD_L = 0xffe3a3ff;
    private static final int WHITE = 0xffffffff;
    public static final int TEXT = 0xf1e2c0ff;
    public static final int TEXT_ON = 0xffe3a3ff;
    private static final int INK = 0x0b1019ff;
    private static final int STEEL = 0x3a4560ff;
    private static final int EDGE = 0x06080dff;
    private static final int TONE_GREEN = 0x3fbf5fff;
    private static final int TONE_RED = 0xe0503aff;
    /**
     * Indexed by the clamped tier in slot(), so the five entries cover the whole 0..4 range.
     */
    private static final int[] RARITY = {
            0x8a93a8ff, 0x3d9be9ff, 0xa45ee5ff, 0xf2b53aff, 0xff6a3dff
    };

    /**
     * RRGGBBAA with zero colour bytes and full alpha, so withAlpha(BLACK, 0.5f) gives black with
     * alpha round(127.5) = 128.
     */
    private static final int BLACK = 0xff;
    /**
     * The braces painted by panel() span 6..42 and 54..90. A 44px split keeps each bracket wholly
     * inside a corner cell, so only the plain 8px middle strip stretches.
     */
    public static final int PANEL_SPLIT = 44;
    public static final int INPUT_SPLIT = 12;

    /** Caja de panel: octogono con esquinas de 12px, ribete dorado de 2px y escuadras doradas
     *  en las cuatro esquinas. */
    public static Texture panel() {
        return CACHE.computeIfAbsent("panel", k -> {
            Canvas cv = new Canvas(96, 96);
            cv.fill(oct(0, 0, 96, 96, 12), solid(0x0e1421db));
            // The outer octagon minus one inset by 2px leaves a 2px band, painted at 18% of gold's
            // alpha (255 * 0.18 ≈ 46).
            cv.fill(and(oct(0, 0, 96, 96, 12), not(oct(2, 2, 92, 92, 11))),
                    solid(withAlpha(GOLD, 0.18f)));
            var brace = or(rect(6, 6, 36, 4), rect(6, 6, 4, 36),
                    rect(54, 6, 36, 4), rect(86, 6, 4, 36),
                    rect(6, 86, 36, 4), rect(6, 54, 4, 36),
                    rect(54, 86, 36, 4), rect(86, 54, 4, 36));
            cv.fill(brace, solid(GOLD));
            return cv.texture();
        });
    }

    public static NinePatch panelPatch(float zoom) {
        // Each call builds a new NinePatch over the one cached texture, so scaling it does not
        // affect patches returned by other calls.
        NinePatch patch = new NinePatch(panel(), PANEL_SPLIT, PANEL_SPLIT, PANEL_SPLIT, PANEL_SPLIT);
        patch.scale(zoom, zoom);
        return patch;
    }

    public static NinePatchDrawable panelDrawable(float zoom) {
        return new NinePatchDrawable(panelPatch(zoom));
    }

    /** Geometria de la superficie del boton, en px de textura. */
    public static final int BTN_W = 294;
    public static final int BTN_H = 105;
    /** Ancho de cada corte del 9-slice (izquierda / derecha / cabecera / pie), en textura px. */
    public static final int BTN_L = 60;
    public static final int BTN_R = 56;
    public static final int BTN_T = 30;
    public static final int BTN_B = 30;

    public static Texture button(int state) {
        // The key includes the state, so each state value gets its own 294x105 texture with a
        // corner cut of 18, a border inset of 3.4 and a face inset of 8.
        return CACHE.computeIfAbsent("btn" + state, k -> buttonTex(BTN_W, BTN_H, 18f, 3.4f, 8f, state));
    }

    public static NinePatch buttonPatch(int state) {
        return new NinePatch(button(state), BTN_L, BTN_R, BTN_T, BTN_B);
    }

    public static NinePatchDrawable buttonDrawable(int state, float zoom) {
        NinePatch patch = buttonPatch(state);
        patch.scale(zoom, zoom);
        return new NinePatchDrawable(patch);
    }

    /** Boton chico: misma superficie, cortes de 12px a los lados y 10px arriba y abajo. */
    public static Texture small(int state) {
        // Uses the same painter at 32x32 with smaller insets. Splits of 12+12 and 10+10 leave a
        // middle 8px wide and 12px tall that stretches.
        return CACHE.computeIfAbsent("small" + state, k -> buttonTex(32, 32, 6f, 1.5f, 3.5f, state));
    }

    public static NinePatch smallPatch(int state) {
        return new NinePatch(small(state), 12, 12, 10, 10);
    }

    /** Casilla de verificacion: vacia o con la marca dorada. */
    public static Texture checkbox(boolean on) {
        return CACHE.computeIfAbsent("check" + on, k -> {
            Canvas cv = new Canvas(64, 64);
            cv.fill(oct(0, 0, 64, 64, 8), solid(EDGE));
            // The middle ring is full gold when checked and a 60% blend from the edge colour
            // toward gold when unchecked.
            cv.fill(oct(3.2f, 3.2f, 57.6f, 57.6f, 6.4f), solid(on ? GOLD : mix(EDGE, GOLD, 0.6f)));
            cv.fill(oct(6.4f, 6.4f, 51.2f, 51.2f, 4.8f), solid(NAVY));
            if (on) {
                float[] lineas = {16.64f, 33.28f, 28.16f, 44.8f, 48.64f, 19.2f};
                // The tick is drawn twice: a dark 4.8-wide stroke first, then a light 2.8-wide
                // stroke on top, which leaves a dark outline about 2px wide around the mark.
                cv.fill(or(seg(lineas[0], lineas[1], lineas[2], lineas[3], 4.8f),
                        seg(lineas[2], lineas[3], lineas[4], lineas[5], 4.8f)), solid(EDGE));
                cv.fill(or(seg(lineas[0], lineas[1], lineas[2], lineas[3], 2.8f),
                        seg(lineas[2], lineas[3], lineas[4], lineas[5], 2.8f)), solid(GOLD_L));
            }
            return cv.texture();
        });
    }

    // ================================================== campo de texto

    public static Texture input() {
        return CACHE.computeIfAbsent("input", k -> {
            Canvas cv = new Canvas(48, 48);
            cv.fill(oct(0, 0, 48, 48, 10), solid(EDGE));
            cv.fill(oct(3, 3, 42, 42, 8), solid(STEEL));
            cv.fill(oct(6, 6, 36, 36, 6), solid(INK));
            // The half-alpha black bar covers columns 12..36 and rows 6..10. It sits inside the
            // stretched middle column of the 12px split, so it widens with the field, and inside
            // the fixed top row, so it stays 4px tall.
            cv.fill(rect(12, 6, 24, 4), solid(withAlpha(BLACK, 0.5f)));
            return cv.texture();
        });
    }

    public static NinePatchDrawable inputDrawable(float zoom) {
        NinePatch patch = new NinePatch(input(), 12, 12, 12, 12);
        patch.scale(zoom, zoom);
        return new NinePatchDrawable(patch);
    }

    // ================================================== borde de plantilla de item

    /** Casilla de item con el color de rareza del tier (acotado a 0..4); los tiers por encima
     *  de 0 llevan un halo radial del mismo color. */
    public static Texture slot(int tierIndex) {
        // Clamping happens before the key is built, so out-of-range tiers share a texture: -2 uses
        // "slot0" and 7 uses "slot4".
        int i = Math.max(0, Math.min(4, tierIndex));
        return CACHE.computeIfAbsent("slot" + i, k -> {
            int accent = RARITY[i];
            Canvas cv = new Canvas(96, 96);
            cv.fill(rect(0, 0, 96, 96), solid(EDGE));
            // Tier 0 gets a steel frame instead of its rarity colour.
            cv.fill(rect(2.313253f, 2.313253f, 91.3735f, 91.3735f),
                    solid(i == 0 ? STEEL : accent));
            Shape inset = rect(4.626506f, 4.626506f, 86.74699f, 86.74699f);
            cv.fill(inset, solid(NAVY));
            if (i > 0) { // los tiers 3 y 4 llevan un halo mas intenso
                float alpha = i >= 3 ? 0.55f : 0.38f;
                // Halo alpha grows linearly with distance from the centre: it is 0 up to 14.4px
                // and full at 14.4 + 45.12 = 59.52px. At 36.96px it is halfway, giving 0.275 for
                // tiers 3 and 4 and 0.19 for tiers 1 and 2.
                cv.fill(inset, (x, y) -> withAlpha(accent, alpha * Math.max(0f, Math.min(1f,
                        ((float) Math.hypot(x - 48f, y - 48f) - 14.400001f) / 45.12f))));
            }
            // The gold corner ticks are drawn last so they sit over both the frame and the halo.
            cv.fill(or(rect(0, 0, 11.566265f, 3.4698794f), rect(0, 0, 3.4698794f, 11.566265f),
                    rect(84.43373f, 0, 11.566265f, 3.4698794f), rect(92.53012f, 0, 3.4698794f, 11.566265f),
                    rect(0, 92.53012f, 11.566265f, 3.4698794f), rect(0, 84.43373f, 3.4698794f, 11.566265f),
                    rect(84.43373f, 92.53012f, 11.566265f, 3.4698794f), rect(92.53012f, 84.43373f, 3.4698794f, 11.566265f)),
                    solid(GOLD));
            return cv.texture();
        });
    }

    // ================================================== pie

    public static final int FOOTER_H = 44;
    /**
     * This width spans the nine diamonds, whose centres lie at 567 ± 4 * 140 (7 to 1127), plus
     * their 3px half-width.
     */
    private static final int FOOTER_ORN_W = 1134;
    private static final int FOOTER_ORN_H = 9;

    /** Pie completo de 1280x44: degradado vertical, filetes oscuro y dorado arriba y nueve
     *  diamantes cada 140px. */
    public static Texture footer() {
        return CACHE.computeIfAbsent("footer", k -> {
            Canvas cv = new Canvas(1280, 44);
            // Degradado vertical de NAVY2 (arriba) a INK (abajo).
            cv.fill(rect(0, 0, 1280, 44), (x, y) -> mix(NAVY2, INK, y / 44f));
            // Canvas row 0 is the top row of the texture, so these dark and gold rules sit along
            // the footer's upper edge.
            cv.fill(rect(0, 0, 1280, 2), solid(EDGE));
            cv.fill(rect(0, 2, 1280, 1), solid(withAlpha(GOLD, 0.8f)));
            for (int i = 0; i < 9; i++) {
                float wd = i == 4 ? 6f : 3f;
                // Centres step 140px out from the middle: i = 4 sits at 640, i = 0 at 80 and i = 8
                // at 1200. The middle diamond has twice the half-width.
                Shape dm = diamond((i - 4) * 140f + 1280f / 2f, 2.5f, wd);
                cv.fill(dm, solid(i == 4 ? GOLD : withAlpha(GOLD, 0.8f)));
            }
            return cv.texture();
        });
    }

    /** Columna del fondo del pie (4x44), pensada para estirarse a cualquier ancho. */
    public static Texture footerBase() {
        return CACHE.computeIfAbsent("footerBase", k -> {
            // Every column is identical, so stretching this 4px strip sideways reproduces the
            // footer background without the diamonds.
            Canvas cv = new Canvas(4, 44);
            cv.fill(rect(0, 0, 4, 44), (x, y) -> mix(NAVY2, INK, y / 44f));
            cv.fill(rect(0, 0, 4, 2), solid(EDGE));
            cv.fill(rect(0, 2, 4, 1), solid(withAlpha(GOLD, 0.8f)));
            return cv.texture();
        });
    }

    /** Fila de diamantes sola (1134x9). */
    public static Texture footerOrnament() {
        return CACHE.computeIfAbsent("footerOrn", k -> {
            Canvas cv = new Canvas(FOOTER_ORN_W, FOOTER_ORN_H);
            for (int i = 0; i < 9; i++) {
                float wd = i == 4 ? 6f : 3f;
                // Uses the same spacing as footer(), centred on 567. With its centre at y = 2.5,
                // the 6px diamond reaches past the 9px height and is cut off by the canvas.
                Shape dm = diamond((i - 4) * 140f + FOOTER_ORN_W / 2f, 2.5f, wd);
                cv.fill(dm, solid(i == 4 ? GOLD : withAlpha(GOLD, 0.8f)));
            }
            return cv.texture();
        });
    }

    /** Pie como drawable: fondo estirado y diamantes centrados arriba, escalados con el alto. */
    public static Drawable footerDrawable() {
        return new BaseDrawable() {
            {
                // Minimum height equals the texture height, where the zoom below is 1.
                setMinHeight(44f);
            }

            @Override
            public void draw(Batch batch, float x, float y, float w, float h) {
                batch.draw(footerBase(), x, y, w, h);
                // Zoom follows the height only. At h = 88 the ornament is drawn 2268x18,
                // top-aligned and centred horizontally, and it overhangs both sides whenever w is
                // narrower than that.
                float zoom = h / 44f;
                float ow = FOOTER_ORN_W * zoom;
                float oh = FOOTER_ORN_H * zoom;
                batch.draw(footerOrnament(), x + (w - ow) / 2f, y + h - oh, ow, oh);
            }
        };
    }

    // ================================================== superficie de boton

    private static Texture buttonTex(int w, int h, float r, float border, float amarillo, int state) {
        boolean green = state == GREEN || state == GREEN_HOVER;
        boolean red = state == RED || state == RED_HOVER;
        boolean hover = state == HOVER || state == GREEN_HOVER || state == RED_HOVER;
        // Every state except NORMAL gets the full-strength border, including HOVER and ACTIVE. Any
        // other int also lands here with no tone colour and the normal highlight.
        boolean hasAccent = state != NORMAL;
        // 0 means no tone. Both tone colours are non-zero, so the check below can tell them apart.
        final int accent = green ? TONE_GREEN : red ? TONE_RED : 0;
        int surf1 = NAVY2;
        int border0 = GOLD;
        float hl = hover ? 0.12f : 0.06f;
        float sh = 0.25f;
        if (accent != 0) {
            // Tone states tint the face 35% toward the tone and the border 70% toward it.
            surf1 = mix(NAVY2, accent, 0.35f);
            border0 = mix(GOLD, accent, 0.7f);
        } else if (state == ACTIVE) {
            surf1 = mix(NAVY3, GOLD, 0.12f);
        }
        // The face shades from a lighter top colour (6%, or 12% on hover, toward white) to a
        // bottom colour 25% toward black.
        int hiI = mix(surf1, WHITE, hl);
        int shI = mix(surf1, BLACK, sh);
        float by = amarillo;
        // The gradient spans the face's own height. For the 105px button, t = (cy - 8) / 89, which
        // is 0 at the face's top, 1 at its bottom and 0.5 at cy = 52.5.
        float bx = h - by;
        Canvas cv = new Canvas(w, h);
        cv.fill(oct(0, 0, w, h, r), solid(EDGE));
        // The border ring uses a slightly smaller corner cut. The muted NORMAL border sits 55% of
        // the way from the edge colour toward gold.
        cv.fill(oct(border, border, w - 2 * border, h - 2 * border, r - border / 3f),
                solid(hasAccent ? border0 : mix(EDGE, border0, 0.55f)));
        // The inner corner cut shrinks with the inset and never drops below 1: 18 - 8/2.2 ≈ 14.36
        // for the large button and 6 - 3.5/2.2 ≈ 4.41 for the small one.
        cv.fill(oct(amarillo, amarillo, w - 2 * amarillo, h - 2 * amarillo, Math.max(1f, r - amarillo / 2.2f)),
                (cx, cy) -> mix(hiI, shI, Math.max(0f, Math.min(1f, (cy - by) / (bx - by)))));
        return cv.texture();
    }

    // ================================================== motor de rasterizado

    private interface Paint { int at(float x, float y); }
    private interface Shape { boolean in(float x, float y); }

    private static final class Canvas {
        final int w, h;
        /**
         * One float per pixel and channel, row-major at index py * w + px, stored premultiplied by
         * alpha. Every pixel starts at 0, fully transparent.
         */
        final float[] r, g, b, a;

        Canvas(int w, int h) {
            this.w = w;
            this.h = h;
            int n = w * h;
            r = new float[n];
            g = new float[n];
            b = new float[n];
            a = new float[n];
        }

        /** Pinta la forma con cobertura fraccional (supermuestreo 4x4) y la mezcla por encima. */
        void fill(Shape shape, Paint paint) {
            // Each pixel gets sixteen sample points at offsets 0.125, 0.375, 0.625 and 0.875 on
            // each axis, while the paint is read only once at the pixel centre.
            final int s = 4;
            for (int py = 0; py < h; py++) {
                for (int px = 0; px < w; px++) {
                    int hits = 0;
                    for (int sy = 0; sy < s; sy++) {
                        for (int sx = 0; sx < s; sx++) {
                            if (shape.in(px + (sx + 0.5f) / s, py + (sy + 0.5f) / s)) {
                                hits++;
                            }
                        }
                    }
                    if (hits == 0) {
                        continue;
                    }
                    int col = paint.at(px + 0.5f, py + 0.5f);
                    // Coverage scales the colour's own alpha: 8 of 16 hits gives 0.5 for an opaque
                    // colour and about 0.25 for a colour whose alpha is 128.
                    float alpha = (col & 0xff) / 255f * hits / (float) (s * s);
                    int i = py * w + px;
                    // Source-over in premultiplied form, new = src * alpha + old * (1 - alpha),
                    // applied to the colour channels and alpha alike.
                    r[i] = (col >>> 24 & 0xff) / 255f * alpha + r[i] * (1 - alpha);
                    g[i] = (col >>> 16 & 0xff) / 255f * alpha + g[i] * (1 - alpha);
                    b[i] = (col >>> 8 & 0xff) / 255f * alpha + b[i] * (1 - alpha);
                    a[i] = alpha + a[i] * (1 - alpha);
                }
            }
        }

        Texture texture() {
            Pixmap pm = new Pixmap(w, h, Pixmap.Format.RGBA8888);
            // Without this, drawPixel would blend onto the existing pixmap content instead of
            // writing the converted value exactly.
            pm.setBlending(Pixmap.Blending.None);
            for (int py = 0; py < h; py++) {
                for (int px = 0; px < w; px++) {
                    int i = py * w + px;
                    float alpha = a[i];
                    // Near-zero coverage is written as fully transparent, which also avoids
                    // dividing by a tiny alpha.
                    if (alpha <= 0.002f) {
                        pm.drawPixel(px, py, 0);
                    } else {
                        float inv = 1f / alpha; // premultiplicado -> recto para la GPU
                        // For example, a premultiplied red of 0.25 at alpha 0.5 becomes 0.5 and is
                        // written as round(127.5) = 128.
                        pm.drawPixel(px, py, to255(r[i] * inv) << 24 | to255(g[i] * inv) << 16
                                | to255(b[i] * inv) << 8 | to255(a[i]));
                    }
                }
            }
            Texture texture = new Texture(pm);
            texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            // The Texture constructor has already uploaded the pixels, so the pixmap is no longer
            // needed.
            pm.dispose();
            return texture;
        }
    }

    private static int to255(float value) {
        // Clamps after rounding, so slightly out-of-range floats such as 1.02 still map to 255.
        return Math.max(0, Math.min(255, Math.round(value * 255f)));
    }

    // ================================================== primitivas geometricas

    private static Paint solid(int color) {
        return (x, y) -> color;
    }

    /** Canal alfa de un color rrggbbaa, escalado. */
    private static int withAlpha(int rgba, float scale) {
        int a = to255((rgba & 0xff) / 255f * scale);
        // Keeps the three colour bytes and replaces only the low alpha byte.
        return rgba & 0xffffff00 | a;
    }

    private static int mix(int from, int to, float t) {
        int out = 0;
        // Each of the four bytes is interpolated on its own, alpha included. t = 0 returns from, t
        // = 1 returns to, and halfway between 0x00 and 0xff gives 128.
        for (int shift = 24; shift >= 0; shift -= 8) {
            int fb = from >>> shift & 0xff;
            int tb = to >>> shift & 0xff;
            out |= Math.round(fb + (tb - fb) * t) << shift;
        }
        return out;
    }

    /** Octogono recortado: las cuatro esquinas cortadas a r px. */
    private static Shape oct(float x, float y, float w, float h, float r) {
        return (px, py) -> {
            if (px < x || py < y || px > x + w || py > y + h) {
                return false;
            }
            // Each corner is cut by a 45-degree line: a point stays in when its distances to the
            // two edges meeting at every corner add up to at least r. With r = 12, a point 5px in
            // from a corner along both axes is cut, since 10 < 12.
            return (px - x) + (py - y) >= r && (x + w - px) + (py - y) >= r
                    && (px - x) + (y + h - py) >= r && (x + w - px) + (y + h - py) >= r;
        };
    }

    private static Shape rect(float x, float y, float w, float h) {
        return (px, py) -> px >= x && py >= y && px <= x + w && py <= y + h;
    }

    private static Shape diamond(float cx, float cy, float wd) {
        // Uses taxicab distance, so wd is the half-diagonal both across and up.
        return (px, py) -> Math.abs(px - cx) + Math.abs(py - cy) <= wd;
    }

    /** Trazo grueso: todo punto a distancia weight o menos del segmento. */
    private static Shape seg(float x1, float y1, float x2, float y2, float weight) {
        float dx = x2 - x1, dy = y2 - y1;
        float len2 = dx * dx + dy * dy;
        return (px, py) -> {
            float ax = px - x1, ay = py - y1;
            // Projects the point onto the segment and clamps the parameter to 0..1, which gives
            // the stroke round caps.
            float ti = Math.max(0, Math.min(1, (ax * dx + ay * dy) / len2));
            float rxH = ax - dx * ti, ry = ay - dy * ti;
            // Compares squared distances, so no square root is needed.
            return rxH * rxH + ry * ry <= weight * weight;
        };
    }

    private static Shape or(Shape... parts) {
        return (px, py) -> {
            for (Shape part : parts) {
                if (part.in(px, py)) {
                    return true;
                }
            }
            return false;
        };
    }

    private static Shape and(Shape x, Shape y) {
        return (px, py) -> x.in(px, py) && y.in(px, py);
    }

    private static Shape not(Shape x) {
        return (px, py) -> !x.in(px, py);
    }
}
