/*
 * Draws the game's mouse cursors as signed-distance shapes and installs them through libGDX as
 * animated cursors on desktop. The first set call starts a daemon thread that runs buildAll, which
 * renders every frame of the four kinds into RGBA int arrays through render, Canvas and the Sdf
 * combinators. Later set calls poll ready until that volatile raster appears, then turn it into
 * Cursor objects on the calling thread. From then on set picks a frame from elapsed time via
 * frameIndex and calls setCursor only when kind or frame changes, while system restores the
 * platform arrow. Any failure sets failed, after which supported returns false and every public
 * call does nothing.
 */
package com.renrarel.client.effects;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Cursor;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Cursor do mouse do jogo, desenhado com SDFs e anti-aliasing 4×4 por pixel.
 * Os frames são rasterizados numa thread em segundo plano na primeira vez e
 * viram cursores do sistema. Só funciona no desktop.
 */
public final class GameCursor {

    /**
     * Kind ids index the cursors, raster and HOT arrays and the buildAll loop over 0 to 3, so they
     * must stay 0 to 3 in this order; render sends HAND to its default branch.
     */
    public static final int ARROW = 0, SWORD = 1, HAND = 2, TALK = 3;

    /**
     * Pop scales in playback order, each held POP_MS, so a pop lasts 3 × 35 = 105 ms; buildAll
     * renders one frame per entry into slots 2 to 4.
     */
    private static final float[] POP = {0.78f, 1.10f, 1.03f}; // escalas do pop ao trocar de cursor
    private static final int POP_MS = 35;
    private static final int POP_N = POP.length;

    /**
     * Each value becomes the index finger's downward offset in hand frames 5, 6 and 7, in that
     * order; frame 0 keeps dip 0.
     */
    private static final float[] TAP_DIP = {1.0f, 1.6f, 0.4f}; // quanto o indicador da mão abaixa
    /**
     * Offsets added to IDLE0, so the tap plays hand frames 5, 6, 5, 7, each for TAP_MS, taking 280
     * ms of every TAP_CYCLE.
     */
    private static final int[] TAP = {0, 1, 0, 2}; // sequência de frames do toque da mão
    private static final int TAP_MS = 70;

    /**
     * Looping levels for sword frames 13 to 16, stepped every EMBER_MS by wall-clock time rather
     * than by kind age.
     */
    private static final float[] EMBER = {0.5f, 0.72f, 0.58f, 0.8f}; // níveis da brasa em loop
    /** Nível fixo da brasa nos frames apertado, pop e brilho. */
    private static final float EMBER_FIXED = 0.65f;
    private static final int EMBER_MS = 120;

    /**
     * Frames da espada: 0 parada · 1 apertada · 2-4 pop · 5-12 brilho ·
     * 13-16 brasa · 17 apertada com brasa · 18-20 pop com brasa · 21-28 brilho
     * com brasa. A mão usa 5-7 pro toque e o balão 5-6 pras bolinhas.
     */
    private static final int POP0 = 2, EMB0 = 13, EMB_POP0 = 18, GLEAM_N = 8, EMB_GLEAM0 = 21, EMB_PRESSED = 17;
    /**
     * First slot after the three pop frames; the kind-specific animation frames of every kind
     * start here.
     */
    private static final int IDLE0 = 5;
    private static final int PRESSED = 1;

    private static final int DOT_MS = 150;
    private static final int TAP_CYCLE = 1600;
    private static final int GLEAM_MS = 50;
    /**
     * Example: at age 1000 the cycle position is 1000, past the 400 ms of gleam, so the sword
     * rests.
     */
    private static final int GLEAM_CYCLE = 400 + 1000; // 8 frames × 50 ms de brilho + 1 s parada

    /**
     * Colors are packed RGBA8888 with red in the top byte and alpha in the low byte, the layout
     * that fill and mix unpack and Pixmap.drawPixel takes.
     */
    private static final int EDGE = 0x06080dff;
    private static final int SEAM = 0x06080db3;
    private static final int SHADOW = 0x00000061;
    private static final int SILVER_HI = 0xf4f6fbff;
    private static final int SILVER_LO = 0xc3cad8ff;
    private static final int SILVER_DARK = 0x8d97abff;
    private static final int STEEL = 0xeef1f7ff;
    private static final int STEEL_D = 0x9aa3b8ff;
    private static final int STEEL_SHADE = 0xa9b2c4ff;
    private static final int EMBER_HI = 0xffd9c8ff;
    private static final int EMBER_D = 0xe0573aff;
    private static final int GLEAM = 0xfffffff2;
    private static final int GOLD = 0xf2b53aff;
    private static final int GOLD_L = 0xffe3a3ff;
    private static final int GOLD_D = 0x9a6a14ff;
    private static final int GRIP = 0x3a4560ff;
    private static final int NAVY = 0x141c2cff;

    private GameCursor() {}

    /**
     * Also false once failed is set by the build thread or by ready, which disables the cursor for
     * the rest of the run.
     */
    public static boolean supported() {
        return !failed && Gdx.app != null && Gdx.app.getType() == Application.ApplicationType.Desktop;
    }

    /** Mostra o cursor {@code animId}; {@code down} = botão apertado. */
    public static void set(int animId, boolean down) {
        set(animId, down, false);
    }

    /**
     * Como {@link #set(int, boolean)}; {@code hell} liga a brasa da espada.
     * A animação conta desde a última troca de {@code animId}.
     */
    public static void set(int animId, boolean down, boolean hell) {
        // The first call starts the background build and returns here; later calls keep returning
        // until ready has converted the raster, so the cursor is left unchanged meanwhile.
        if (!supported() || (cursors == null && !ready())) return;
        long now = TimeUtils.millis();
        // Age counts only from the last kind change; toggling down or hell keeps the running
        // animation, and system clears logicalKind so the next set restarts at age zero.
        if (animId != logicalKind) {
            logicalKind = animId;
            kindAt = now;
        }
        // hell only counts for SWORD; the other kinds have no frames at the ember indices 13 to
        // 28.
        int frame = frameIndex(animId, down, hell && animId == SWORD, now - kindAt, now);
        // setCursor runs only when the shown kind or frame changes or after system handed control
        // back, so calling set every frame stays cheap.
        if (!usingCustom || animId != curKind || frame != curFrame) {
            Gdx.graphics.setCursor(cursors[animId][frame]);
            curKind = animId;
            curFrame = frame;
            usingCustom = true;
        }
    }

    /** Devolve a seta padrão do sistema. */
    public static void system() {
        // Cleared even when no custom cursor is shown, so the next set treats its kind as new and
        // replays the pop.
        logicalKind = -1;
        // The null check lets this run when no graphics backend exists.
        if (usingCustom && Gdx.graphics != null) {
            Gdx.graphics.setSystemCursor(Cursor.SystemCursor.Arrow);
            usingCustom = false;
            curFrame = curKind = -1;
        }
    }

    /**
     * Order matters: pressed wins, then the 105 ms pop, then the idle animations; the result must
     * exist in cursors[anim], whose frame counts are ARROW 5, SWORD 29, TALK 7 and HAND 8.
     */
    private static int frameIndex(int anim, boolean down, boolean hell, long age, long now) {
        if (down) return hell ? EMB_PRESSED : PRESSED;
        // Example: age 70 gives 70 / 35 = 2, so frame 4 (or 20 with hell), the 1.03 scale.
        if (age < POP_N * POP_MS) return (hell ? EMB_POP0 : POP0) + (int) (age / POP_MS);
        if (anim == SWORD) {
            // Example: age 1650 gives t = 250 and frame 5 + 5 = 10 (26 with hell); t from 400 to
            // 1399 rests on frame 0 or a looping ember frame 13 to 16.
            long t = age % GLEAM_CYCLE;
            if (t < GLEAM_N * GLEAM_MS) return (hell ? EMB_GLEAM0 : IDLE0) + (int) (t / GLEAM_MS);
            return hell ? EMB0 + (int) (now / EMBER_MS % EMBER.length) : 0;
        }
        if (anim == TALK) {
            // 0 = nenhuma bolinha levantada, 1 e 2 = frames 5 e 6
            int f = (int) (age / DOT_MS % 6) / 2;
            return f == 0 ? 0 : 4 + f;
        }
        if (anim == HAND) {
            // Example: t = 100 gives TAP[1] = 1, frame 6, the deepest dip of 1.6.
            long t = age % TAP_CYCLE;
            if (t < TAP.length * TAP_MS) return IDLE0 + TAP[(int) (t / TAP_MS)];
            return 0;
        }
        return 0;
    }

    private static final int WHITE_HI = 0xffffffbf;

    /**
     * Built once by ready on the thread that calls set; null until then, which set uses to decide
     * whether to poll ready.
     */
    private static Cursor[][] cursors;
    /**
     * Hand-off from the build thread: written once when buildAll finishes, read by ready, then
     * cleared after conversion to drop the pixel arrays.
     */
    private static volatile int[][][] raster;
    /**
     * Volatile because the build thread may set it; nothing resets it to false.
     */
    private static volatile boolean failed;
    /**
     * started makes ready spawn the thread only once; usingCustom records whether one of these
     * cursors is currently applied.
     */
    private static boolean started, usingCustom;
    private static int size, curKind = -1, curFrame = -1;
    private static long kindAt;
    private static int logicalKind = -1;

    private static boolean ready() {
        // The back-buffer scale is read on the calling thread before the build starts; if that
        // call throws, scale 1 is used.
        if (!started) {
            started = true;
            float bbs;
            try {
                bbs = Gdx.graphics.getBackBufferScale();
            } catch (Throwable t) {
                bbs = 1f;
            }
            // A back-buffer scale of 1.5 or more renders 64 px cursors, otherwise 32 px; Canvas
            // receives this factor as its density.
            int scale = bbs >= 1.5f ? 2 : 1;
            size = 32 * scale;
            Thread t = new Thread(() -> {
                try {
                    raster = buildAll(scale);
                } catch (Throwable e) {
                    failed = true;
                }
            }, "game-cursor");
            // Daemon, so an unfinished build does not keep the JVM alive at exit.
            t.setDaemon(true);
            t.start();
            return false;
        }
        // The volatile is read once into a local so the whole conversion works on one reference.
        int[][][] all = raster;
        if (all == null) return false;
        try {
            Cursor[][] made = new Cursor[all.length][];
            for (int k = 0; k < all.length; k++) {
                made[k] = new Cursor[all[k].length];
                for (int i = 0; i < all[k].length; i++) {
                    Pixmap pm = new Pixmap(size, size, Pixmap.Format.RGBA8888);
                    // With blending off, drawPixel stores each RGBA value as given, zero-alpha
                    // pixels included, instead of compositing over what the pixmap held.
                    pm.setBlending(Pixmap.Blending.None);
                    int[] px = all[k][i];
                    for (int y = 0; y < size; y++)
                        for (int x = 0; x < size; x++)
                            pm.drawPixel(x, y, px[y * size + x]);
                    // Hotspots are in 32 px units; the hand's x of 10.5 becomes round(21) = 21 at
                    // 64 px.
                    int s = size / 32;
                    made[k][i] = Gdx.graphics.newCursor(pm, Math.round(HOT[k][0] * s), Math.round(HOT[k][1] * s));
                    pm.dispose();
                }
            }
            // Published only after every frame converted, so a failure partway leaves cursors null
            // and failed set.
            cursors = made;
            raster = null;
            return true;
        } catch (Throwable e) {
            // Any throw from pixmap or cursor creation disables the feature for good and is logged
            // through Gdx.app.
            failed = true;
            Gdx.app.error("Cursor", "Cursor do jogo indisponível: " + e.getMessage());
            return false;
        }
    }

    /**
     * Hotspots per kind in 32 px units; the hand's x of 10.5 lies inside its index finger shape,
     * which spans x 8.5 to 13.5, and y 2 is that finger's top in frame 0.
     */
    private static final float[][] HOT = {{2, 2}, {2, 2}, {10.5f, 2}, {2, 2}};

    /**
     * Runs on the build thread; the order of each list must match the indices frameIndex returns:
     * 0 rest, 1 pressed, 2 to 4 pop, then the kind's own frames from IDLE0.
     */
    private static int[][][] buildAll(int scale) {
        int[][][] out = new int[4][][];
        for (int k = 0; k < 4; k++) {
            List<CursorVariant> vs = new ArrayList<>();
            vs.add(base(k));
            vs.add(base(k).pressed());
            // base is called fresh for each variant because withScale and pressed change the
            // object they are called on and return it.
            for (float pop : POP) vs.add(base(k).withScale(pop));
            if (k == TALK) {
                for (int i = 1; i <= 2; i++) {
                    CursorVariant v = base(k);
                    v.dot = i;
                    vs.add(v);
                }
            } else if (k == HAND) {
                for (float dip : TAP_DIP) {
                    CursorVariant v = base(k);
                    v.dip = dip;
                    vs.add(v);
                }
            } else if (k == SWORD) {
                for (int i = 0; i < GLEAM_N; i++) { // brilho percorrendo a lâmina
                    CursorVariant v = base(k);
                    // Spreads gleam evenly from 0 to 1 over the eight frames; i = 3 gives 3/7,
                    // about 0.43.
                    v.gleam = i / (GLEAM_N - 1f);
                    vs.add(v);
                }
                for (float level : EMBER) { // parada com brasa
                    CursorVariant v = base(k);
                    v.ember = level;
                    vs.add(v);
                }
                CursorVariant pressed = base(k).pressed(); // apertada com brasa
                pressed.ember = EMBER_FIXED;
                vs.add(pressed);
                for (float pop : POP) { // pop com brasa
                    CursorVariant v = base(k).withScale(pop);
                    v.ember = EMBER_FIXED;
                    vs.add(v);
                }
                for (int i = 0; i < GLEAM_N; i++) { // brilho com brasa
                    CursorVariant v = base(k);
                    v.ember = EMBER_FIXED;
                    v.gleam = i / (GLEAM_N - 1f);
                    vs.add(v);
                }
            }
            out[k] = new int[vs.size()][];
            // 49 frames in all, each fill testing 16 samples per pixel, which is the work kept off
            // the thread that calls set.
            for (int i = 0; i < vs.size(); i++) out[k][i] = render(k, vs.get(i), scale);
        }
        return out;
    }

    private static CursorVariant base(int k) {
        CursorVariant v = new CursorVariant();
        // TALK frames made from base, rest, pressed and pop included, carry dot 0, so render lifts
        // the first dot in them; other kinds keep -1, which matches no dot.
        if (k == TALK) v.dot = 0;
        return v;
    }

    /**
     * Mutable set of render parameters for one frame; the defaults describe a kind's resting
     * frame.
     */
    private static final class CursorVariant {
        float dip;
        float scale = 1f;
        /**
         * off moves the drawing 1 unit right and down, dark scales RGB by 1 − dark in finish, and
         * an ember above 0 switches the sword to ember colors and adds its halo.
         */
        float off, ember, dark; // deslocamento e escurecimento do apertado · intensidade da brasa
        float gleam = -1f; // posição 0..1 do brilho (-1 = sem brilho)
        int dot = -1;

        CursorVariant withScale(float s) {
            scale = s;
            return this;
        }

        CursorVariant pressed() {
            off = 1f;
            dark = 0.20f;
            return this;
        }
    }

    /**
     * Rasteriza SDFs em RGBA com 4×4 amostras por pixel. As formas ficam em
     * unidades de um cursor de 32 px e são escaladas em torno do hotspot.
     */
    private static final class Canvas {
        final int size, density;
        final float hotX, hotY, scale, off, dark;
        final float[] r, g, b, a;

        /**
         * The four arrays accumulate premultiplied color and alpha per pixel, starting fully
         * transparent.
         */
        Canvas(int size, int density, float hotX, float hotY, CursorVariant v) {
            this.size = size;
            this.density = density;
            this.hotX = hotX;
            this.hotY = hotY;
            this.scale = v.scale;
            this.off = v.off;
            this.dark = v.dark;
            int n = size * size;
            r = new float[n];
            g = new float[n];
            b = new float[n];
            a = new float[n];
        }

        /**
         * Maps a pixel position to 32 px shape units: divide by density, undo the pop scale around
         * the hotspot, then undo the press offset; density 2, hotX 2, scale 1.1 and px 22 give 11,
         * then 2 + 9 / 1.1, about 10.18.
         */
        float toSdfX(float px) { return hotX + (px / density - hotX) / scale - off; }

        float toSdfY(float py) { return hotY + (py / density - hotY) / scale - off; }

        /**
         * The shape moved 1.1 right and 1.6 down and grown 1.3 units, drawn first so later fills
         * cover it.
         */
        void shadow(Sdf s) { fill(shift(s, 1.1f, 1.6f), 1.3f, solid(SHADOW)); }

        /**
         * A sample counts as inside when its distance is at most margin, so margin 1.3 followed by
         * a margin-0 fill leaves a 1.3-unit ring around the body.
         */
        void fill(Sdf s, float margin, Paint p) {
            float[] bx = s.box();
            // Culling slack of margin plus about 1.5 pixels in shape units, so edge pixels whose
            // samples can still hit are not skipped.
            float reach = margin + 1.5f / (density * scale);
            for (int py = 0; py < size; py++) {
                float svy = toSdfY(py + 0.5f);
                if (svy < bx[1] - reach || svy > bx[3] + reach) continue; // linha fora da caixa da forma
                for (int px = 0; px < size; px++) {
                    float svx = toSdfX(px + 0.5f);
                    if (svx < bx[0] - reach || svx > bx[2] + reach) continue;
                    int hits = 0;
                    for (int sy = 0; sy < 4; sy++) {
                        float y = toSdfY(py + (sy + 0.5f) / 4f);
                        for (int sx = 0; sx < 4; sx++)
                            if (s.distance(toSdfX(px + (sx + 0.5f) / 4f), y) <= margin) hits++;
                    }
                    if (hits == 0) continue;
                    // Paint is sampled once at the pixel center, so gradients are not
                    // supersampled.
                    int c = p.colorAt(svx, svy);
                    // Paint alpha times the fraction of the 16 samples inside; opaque paint with 8
                    // hits gives 0.5.
                    float cov = (c & 0xff) / 255f * hits / 16f;
                    int i = px + py * size;
                    // Source-over in premultiplied form: new equals src × cov plus old × (1 −
                    // cov), alpha included.
                    float k = 1f - cov;
                    r[i] = ((c >>> 24) & 0xff) / 255f * cov + r[i] * k;
                    g[i] = ((c >>> 16) & 0xff) / 255f * cov + g[i] * k;
                    b[i] = ((c >>> 8) & 0xff) / 255f * cov + b[i] * k;
                    a[i] = cov + a[i] * k;
                }
            }
        }

        int[] finish() {
            int[] out = new int[size * size];
            float k = 1f - dark; // escurece o frame apertado
            for (int i = 0; i < out.length; i++) {
                // Near-empty pixels stay 0, fully transparent, which also avoids dividing by a
                // tiny alpha.
                if (a[i] <= 0.002f) continue;
                // Dividing by alpha turns the premultiplied sums back into straight color for the
                // pixmap.
                float inv = 1f / a[i];
                out[i] = clamp(r[i] * inv * k) << 24 | clamp(g[i] * inv * k) << 16 | clamp(b[i] * inv * k) << 8 | clamp(a[i]);
            }
            return out;
        }
    }

    /**
     * Maps 0 to 1 onto a byte with rounding and clamping; 1.02 gives 255.
     */
    private static int clamp(float u) { return Math.max(0, Math.min(255, Math.round(u * 255f))); }

    private interface Paint { int colorAt(float sx, float sy); }

    private static Paint solid(int c) { return (sx, sy) -> c; }

    /**
     * Projects the point onto the a-to-b direction and clamps t to 0 to 1, so colors hold past
     * both ends; the arrow fill from y 2 to 27 is an even mix at y 14.5.
     */
    private static Paint linear(float ax, float ay, float bx, float by, int c1, int c2) {
        float dx = bx - ax, dy = by - ay, len = dx * dx + dy * dy;
        return (sx, sy) -> mix(c1, c2, Math.max(0f, Math.min(1f, ((sx - ax) * dx + (sy - ay) * dy) / len)));
    }

    /**
     * Interpolates each of the four bytes, alpha included, rounding per channel.
     */
    private static int mix(int c1, int c2, float t) {
        int out = 0;
        for (int s = 24; s >= 0; s -= 8) {
            float f = (c1 >>> s) & 0xff;
            out |= Math.round(f + (((c2 >>> s) & 0xff) - f) * t) << s;
        }
        return out;
    }

    /**
     * distance is negative inside, zero on the edge, positive outside, in 32 px units; box is min
     * x, min y, max x, max y, which fill uses for culling.
     */
    private interface Sdf { float distance(float sx, float sy); float[] box(); }

    /**
     * Vertices come as flat x, y pairs in order; the box bounds the vertices.
     */
    private static Sdf poly(float... c) {
        int n = c.length / 2;
        float[] bx = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (int i = 0; i < n; i++) {
            bx[0] = Math.min(bx[0], c[2 * i]);
            bx[1] = Math.min(bx[1], c[2 * i + 1]);
            bx[2] = Math.max(bx[2], c[2 * i]);
            bx[3] = Math.max(bx[3], c[2 * i + 1]);
        }
        return new Sdf() {
            @Override
            public float distance(float sx, float sy) {
                float best = (sx - c[0]) * (sx - c[0]) + (sy - c[1]) * (sy - c[1]);
                float sign = 1f;
                // j trails i, so each pass takes the edge from vertex i to the one before it, the
                // first pass closing the loop from the last vertex.
                for (int i = 0, j = n - 1; i < n; j = i++) {
                    float ax = c[2 * i], ay = c[2 * i + 1], bx = c[2 * j], by = c[2 * j + 1];
                    float ex = bx - ax, ey = by - ay;
                    float wx = sx - ax, wy = sy - ay;
                    // Clamped projection finds the nearest point on the edge; best keeps the
                    // smallest squared distance over all edges.
                    float t = Math.max(0f, Math.min(1f, (wx * ex + wy * ey) / (ex * ex + ey * ey)));
                    float dx = wx - ex * t, dy = wy - ey * t;
                    best = Math.min(best, dx * dx + dy * dy);
                    // regra par-ímpar: inverte o sinal a cada aresta cruzada
                    boolean under = sy >= ay, above = sy < by, cross = ex * wy > ey * wx;
                    // The two cases cover edges running either way in y, with half-open ranges so
                    // a vertex lying on the point's row is not counted twice; an odd count leaves
                    // the sign negative.
                    if ((under && above && cross) || (!under && !above && !cross)) sign = -sign;
                }
                return sign * (float) Math.sqrt(best);
            }

            @Override
            public float[] box() { return bx; }
        };
    }

    /**
     * x, y are the top-left corner and w, h the size; hx, hy are half-extents of the inner box the
     * radius wraps, so BUBBLE gets hx 5.25 and hy 2.75.
     */
    private static Sdf rr(float x, float y, float w, float h, float rad) {
        float cx = x + w / 2f, cy = y + h / 2f, hx = w / 2f - rad, hy = h / 2f - rad;
        float[] bx = {x, y, x + w, y + h};
        return new Sdf() {
            @Override
            public float distance(float sx, float sy) {
                // abs folds the point into one quadrant; outside the inner box the corner term
                // gives the Euclidean distance, inside the min term gives a negative one.
                float dx = Math.abs(sx - cx) - hx, dy = Math.abs(sy - cy) - hy;
                return (float) Math.sqrt(Math.max(dx, 0f) * Math.max(dx, 0f) + Math.max(dy, 0f) * Math.max(dy, 0f))
                        + Math.min(Math.max(dx, dy), 0f) - rad;
            }

            @Override
            public float[] box() { return bx; }
        };
    }

    private static Sdf circle(float cx, float cy, float r) {
        float[] bx = {cx - r, cy - r, cx + r, cy + r};
        return new Sdf() {
            @Override public float distance(float sx, float sy) { return (float) Math.hypot(sx - cx, sy - cy) - r; }
            @Override public float[] box() { return bx; }
        };
    }

    /**
     * Capsule: every point within rad of the segment a to b, with the box grown by rad.
     */
    private static Sdf seg(float ax, float ay, float bx, float by, float rad) {
        float[] bx2 = {Math.min(ax, bx) - rad, Math.min(ay, by) - rad, Math.max(ax, bx) + rad, Math.max(ay, by) + rad};
        float ex = bx - ax, ey = by - ay, len = ex * ex + ey * ey;
        return new Sdf() {
            @Override
            public float distance(float sx, float sy) {
                float t = Math.max(0f, Math.min(1f, ((sx - ax) * ex + (sy - ay) * ey) / len));
                return (float) Math.hypot(sx - ax - ex * t, sy - ay - ey * t) - rad;
            }

            @Override public float[] box() { return bx2; }
        };
    }

    /**
     * The minimum of the parts gives their union, with a box covering all part boxes.
     */
    private static Sdf union(Sdf... parts) {
        float[] bx = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (Sdf s : parts) {
            float[] b = s.box();
            bx[0] = Math.min(bx[0], b[0]);
            bx[1] = Math.min(bx[1], b[1]);
            bx[2] = Math.max(bx[2], b[2]);
            bx[3] = Math.max(bx[3], b[3]);
        }
        return new Sdf() {
            @Override public float distance(float sx, float sy) {
                float d = Float.MAX_VALUE;
                for (Sdf s : parts) d = Math.min(d, s.distance(sx, sy));
                return d;
            }
            @Override public float[] box() { return bx; }
        };
    }

    /**
     * The maximum gives the intersection, and the box is the overlap of both boxes; render uses it
     * to clip details such as the gleam to the blade.
     */
    private static Sdf inter(Sdf p, Sdf q) {
        float[] pb = p.box(), qb = q.box();
        float[] bx = {Math.max(pb[0], qb[0]), Math.max(pb[1], qb[1]), Math.min(pb[2], qb[2]), Math.min(pb[3], qb[3])};
        return new Sdf() {
            @Override public float distance(float sx, float sy) {
                return Math.max(p.distance(sx, sy), q.distance(sx, sy));
            }
            @Override public float[] box() { return bx; }
        };
    }

    /**
     * A ring 2w wide centred on s's edge; inter(main, band(main, 0.8)) keeps only the inner
     * 0.8-unit rim.
     */
    private static Sdf band(Sdf s, float w) { // contorno: |sdf| - w
        float[] bx = s.box();
        float[] bx2 = {bx[0] - w, bx[1] - w, bx[2] + w, bx[3] + w};
        return new Sdf() {
            @Override public float distance(float sx, float sy) { return Math.abs(s.distance(sx, sy)) - w; }
            @Override public float[] box() { return bx2; }
        };
    }

    /**
     * Samples the source at the point moved back, which moves the shape by px, py.
     */
    private static Sdf shift(Sdf s, float px, float py) {
        float[] bx = s.box();
        float[] bx2 = {bx[0] + px, bx[1] + py, bx[2] + px, bx[3] + py};
        return new Sdf() {
            @Override public float distance(float sx, float sy) { return s.distance(sx - px, sy - py); }
            @Override public float[] box() { return bx2; }
        };
    }

    /**
     * Rotates the shape about its own origin, then places that origin at px, py; distance applies
     * the inverse rotation, and the box bounds the four rotated box corners.
     */
    private static Sdf rotated(Sdf s, float px, float py, float degrees) {
        double rad = Math.toRadians(degrees);
        float cos = (float) Math.cos(rad), sin = (float) Math.sin(rad);
        float[] bx = s.box();
        float[][] corners = {{bx[0], bx[1]}, {bx[2], bx[1]}, {bx[0], bx[3]}, {bx[2], bx[3]}};
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (float[] pt : corners) {
            float wx = px + pt[0] * cos - pt[1] * sin;
            float wy = py + pt[0] * sin + pt[1] * cos;
            minX = Math.min(minX, wx);
            maxX = Math.max(maxX, wx);
            minY = Math.min(minY, wy);
            maxY = Math.max(maxY, wy);
        }
        float[] bx2 = {minX, minY, maxX, maxY};
        return new Sdf() {
            @Override
            public float distance(float sx, float sy) {
                float dx = sx - px, dy = sy - py;
                return s.distance(dx * cos + dy * sin, -dx * sin + dy * cos);
            }

            @Override public float[] box() { return bx2; }
        };
    }

    /**
     * Shapes in 32 px units; the arrow, sword and bubble tail all reach (2, 2), their HOT entry,
     * so the click point is the tip.
     */
    private static final Sdf ARROW_S = poly(2, 2, 2, 24, 7.2f, 19.2f, 10.8f, 27.2f, 14.6f, 25.5f, 11.2f, 17.6f, 18.2f, 17.6f);
    private static final Sdf ARROW_DARK = poly(2, 2, 18.2f, 17.6f, 9.2f, 17.6f);
    private static final Sdf ARROW_STEM = poly(11.2f, 17.6f, 14.6f, 25.5f, 12.8f, 26.3f, 9.4f, 18.4f);
    private static final Sdf BLADE = poly(2, 2, 6.6f, 3.3f, 19.4f, 16.1f, 16.1f, 19.4f, 3.3f, 6.6f);
    private static final Sdf BLADE_DARK = poly(2, 2, 6.6f, 3.3f, 19.4f, 16.1f, 17.75f, 17.75f);
    private static final Sdf GUARD = poly(13.4f, 21.6f, 21.6f, 13.4f, 23.6f, 15.4f, 15.4f, 23.6f);
    private static final Sdf HILT = poly(19.6f, 21.6f, 21.6f, 19.6f, 25.4f, 23.4f, 23.4f, 25.4f);
    private static final Sdf POMMEL = poly(25.6f, 23.5f, 27.7f, 25.6f, 25.6f, 27.7f, 23.5f, 25.6f);
    private static final Sdf BUBBLE = rr(7f, 6f, 20.5f, 15.5f, 5f);
    private static final Sdf TAIL = poly(2, 2, 12.5f, 7.5f, 8.2f, 11.6f);

    private static final Sdf BUBBLE_TRIM = band(rr(8.4f, 7.4f, 17.7f, 12.7f, 3.8f), 0.50f); // friso dourado dentro do balão

    /**
     * Draw order is shadow, dark outline grown 1.3, body, then details, each fill compositing over
     * the earlier ones; the result is size × size packed RGBA ints, one row after another from the
     * top.
     */
    private static int[] render(int kind, CursorVariant v, int scale) {
        int size = 32 * scale;
        float[] hot = HOT[kind];
        // Density equals the scale factor, so one shape unit covers scale pixels.
        Canvas c = new Canvas(size, scale, hot[0], hot[1], v);
        switch (kind) {
            case ARROW -> { // seta
                Sdf main = ARROW_S;
                c.shadow(main);
                c.fill(main, 1.3f, solid(EDGE));
                c.fill(main, 0f, linear(0, 2, 0, 27, SILVER_HI, SILVER_LO));
                c.fill(inter(union(ARROW_DARK, ARROW_STEM), main), 0f, solid(SILVER_DARK));
                c.fill(inter(seg(3.2f, 5, 3.2f, 21, 0.5f), main), 0f, solid(WHITE_HI));
                // Intersecting the shape with its own 0.8 band keeps only the half of the ring
                // inside the outline.
                c.fill(inter(main, band(main, 0.80f)), 0f, solid(GOLD));
            }
            case SWORD -> { // espada
                Sdf pommel = POMMEL,
                        all = union(BLADE, GUARD, HILT, pommel);
                c.shadow(all);
                if (v.ember > 0f) // halo da brasa em volta da lâmina
                    c.fill(BLADE, 2.7f,
                            solid(0xff502800 | Math.round(v.ember * 255f)));
                c.fill(all, 1.3f, solid(EDGE));
                c.fill(BLADE, 0f, solid(v.ember > 0f ? EMBER_HI : STEEL));
                c.fill(inter(BLADE_DARK, BLADE), 0f, solid(v.ember > 0f ? EMBER_D : STEEL_D));
                if (v.gleam >= 0f) { // faixa de brilho diagonal percorrendo a lâmina
                    // at runs from 2 at i = 0 to 19 at i = 7 along the blade's diagonal; the short
                    // segment is perpendicular to it and clipped to BLADE.
                    float at = 2f + v.gleam * 17f;
                    c.fill(inter(seg(at - 5, at + 5, at + 5, at - 5, 1.10f), BLADE), 0f, solid(GLEAM));
                }
                c.fill(GUARD, 0f, linear(13, 14, 24, 24, GOLD_L, GOLD_D));
                c.fill(HILT, 0f, solid(GRIP));
                c.fill(pommel, 0f, solid(GOLD));
            }
            case TALK -> { // balão de fala com três bolinhas
                Sdf bubble = union(BUBBLE, TAIL);
                c.shadow(bubble);
                c.fill(bubble, 1.3f, solid(EDGE));
                c.fill(bubble, 0f, solid(STEEL));

                c.fill(BUBBLE_TRIM, 0f, solid(GOLD));
                // Dots sit at x 12.3, 17.3 and 22.3; the one matching v.dot is lifted 1.7 units,
                // so frames 0, 5 and 6 lift the first, second and third dot in turn.
                for (int i = 0; i < 3; i++)
                    c.fill(circle(12.3f + 5 * i, 13.8f - (v.dot == i ? 1.7f : 0f), 1.75f), 0f, solid(NAVY)); // a bolinha {@code dot} sobe
            }
            default -> { // mão apontando
                // dip moves only this shape down; palm, cuff and the other fingers stay put.
                Sdf wrist = rr(8.5f, 2f + v.dip, 5f, 13f, 2.5f), // indicador, abaixa no toque
                        f1 = rr(13.2f, 9f, 4.6f, 9.5f, 2.3f), f2 = rr(17.6f, 10f, 4.5f, 9f, 2.25f),
                        f3 = rr(21.9f, 11.3f, 4.3f, 8f, 2.15f),
                        palm = rr(8.5f, 13f, 17.7f, 11f, 4f),
                        cuff = rr(9.4f, 22.6f, 15.8f, 4.4f, 1.4f), mao = rotated(rr(0f, 0f, 5f, 9.5f, 2.5f), 3.2f, 15.2f, -38f), rect = union(mao, f3, f2, f1, wrist, palm), all = union(rect, cuff);
                c.shadow(all);
                c.fill(all, 1.3f, solid(EDGE));
                // k = (sx − 8) / 19; up to 0.55 plain steel, then mixed toward the shade; sx 22.45
                // gives k about 0.76 and a mix of about 0.47.
                c.fill(rect, 0f, (sx, sy) -> { // sombreia para a direita
                    float k = (sx - 8f) / 19f;
                    if (k <= 0.55f) return STEEL;
                    return mix(STEEL, STEEL_SHADE, Math.min(1f, (k - 0.55f) / 0.45f));
                });
                c.fill(union(seg(13.35f, 10f, 13.35f, 15.5f, 0.5f), seg(17.75f, 11f, 17.75f, 16.5f, 0.5f), seg(22.05f, 12.3f, 22.05f, 17.8f, 0.5f)), 0f, solid(SEAM)); // vãos entre os dedos
                c.fill(cuff, 0f, linear(0, 22.6f, 0, 27, GOLD_L, GOLD_D)); // punho da manga
            }
        }
        // finish turns the premultiplied sums into packed straight-alpha pixels and applies the
        // press darkening.
        return c.finish();
    }
}
