/*
 * Plays short hit-outcome effects over a target from two fixed ring buffers of parallel arrays.
 * spawn fills one event slot (kind, position, age, facing, accent color) and, for ARMOR, a burst
 * of sparks in a second ring. draw advances each live slot by dt, renders it by kind, and frees it
 * by setting its age to zero once its time runs out; sparks move under gravity and are drawn as
 * 2x2 squares. An age of zero or less marks a free slot. The white pixel and shield textures are
 * built lazily on the first draw, so draw must run where libGDX can create textures, and dispose()
 * releases them.
 */
package com.renrarel.client.effects;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;

/**
 * Efeitos de desfecho de golpe em cima do alvo: arco de erro (MISS), escudo (BLOCK),
 * faíscas (ARMOR) e anel girando (IMMUNE).
 */
public final class OutcomeFx {
    public static final int MISS = 1, BLOCK = 2, ARMOR = 3, DODGE = 4, IMMUNE = 5;

    private static final int MAX = 16;   // eventos simultâneos
    private static final int MAXP = 64;  // partículas (faíscas)

    private final int[] kind = new int[MAX];
    private final float[] x = new float[MAX], y = new float[MAX];
    private final float[] age = new float[MAX];
    private final float[] dir = new float[MAX];
    private final float[] cr = new float[MAX], cg = new float[MAX], cb = new float[MAX]; // cor de acento
    /**
     * Next slot to write; it wraps, so a 17th event while 16 are live overwrites the oldest one.
     */
    private int next;

    private final float[] px = new float[MAXP], py = new float[MAXP];
    private final float[] vx = new float[MAXP], vy = new float[MAXP];
    private final float[] pAge = new float[MAXP];
    private int pNext;

    private Texture white;
    private TextureRegion pix;
    private Texture shield; // escudo do BLOCK

    /** Dispara o efeito no alvo, virado para dir (+1 = olha à direita). */
    public void spawn(int what, float atX, float atY, float dir, Color accent) {
        // Any other value, DODGE included, returns before a slot is taken.
        if (what != MISS && what != BLOCK && what != ARMOR && what != IMMUNE) return;
        int i = next;
        next = (next + 1) % MAX;
        kind[i] = what;
        x[i] = atX;
        y[i] = atY;
        // Starts just above zero because draw skips any slot with age <= 0; a start of exactly 0
        // would never play.
        age[i] = 0.0001f;
        // Facing is reduced to -1 or +1 so the pixel offsets below are simply mirrored.
        this.dir[i] = dir < 0 ? -1 : 1;
        if (accent == null) accent = Color.ORANGE;
        cr[i] = accent.r;
        cg[i] = accent.g;
        cb[i] = accent.b;

        if (what == ARMOR) { // faíscas
            // ARMOR fires 7 or 4 sparks depending on Juice.lots().
            int n = Juice.lots() ? 7 : 4;
            for (int k = 0; k < n; k++) {
                int s = pNext;
                pNext = (pNext + 1) % MAXP;
                // An angle from 0.5 to 2.6 rad has a positive sine, so every spark starts moving
                // upward in a fan of about 29 to 149 degrees.
                float a = MathUtils.random(0.5f, 2.6f); // subindo, em leque
                float sp = MathUtils.random(30f, 60f); // char-px/s
                px[s] = atX;
                py[s] = atY;
                vx[s] = MathUtils.cos(a) * sp;
                vy[s] = MathUtils.sin(a) * sp;
                pAge[s] = 0.0001f;
            }
        }
    }

    /**
     * Frees every slot by zeroing ages; the ring indexes stay where they are.
     */
    public void clear() {
        for (int i = 0; i < MAX; i++) age[i] = 0;
        for (int i = 0; i < MAXP; i++) pAge[i] = 0;
    }

    public void draw(SpriteBatch batch, float dt) {
        ensure();
        float gl = Juice.globalScale();

        // Eventos
        for (int i = 0; i < MAX; i++) {
            if (age[i] <= 0) continue;
            age[i] += dt;
            switch (kind[i]) {
                case MISS: // arco de luz recuando
                    // Freed after 0.30 s, before anything is drawn that frame.
                    if (age[i] > 0.30f) { age[i] = 0; break; }
                    float ft = age[i] / 0.30f;
                    float fx = x[i] - dir[i] * 4, fy = y[i] + 2;
                    batch.setColor(1, 1, 1, 0.7f * (1 - ft) * gl); // branco puro, traço fino
                    float c = 0.9f * ft;                        // o arco recua com o tempo
                    // ft runs from 0 to 1, so the arc moves from 1.9..0.6 rad at the start to
                    // 1.0..-0.3 rad at the end, sweeping downward as it fades.
                    float a0 = 1.9f - c, a1 = 0.6f - c;        // fio alto, varrendo para baixo
                    // Six straight segments approximate the arc at radius 12; cos is multiplied by
                    // -dir so the arc mirrors with facing.
                    for (int s = 0; s < 6; s++) {
                        float t0 = MathUtils.lerp(a0, a1, s / 6f);
                        float t1 = MathUtils.lerp(a0, a1, (s + 1) / 6f);
                        line(batch, fx + MathUtils.cos(t0) * 12 * -dir[i], fy + MathUtils.sin(t0) * 12,
                                fx + MathUtils.cos(t1) * 12 * -dir[i], fy + MathUtils.sin(t1) * 12, 1);
                    }
                    break;

                case BLOCK: { // escudo nascendo em cima do alvo, ~0,45s
                    if (age[i] > 0.45f) { age[i] = 0; break; }
                    float bp = Juice.progress(age[i], 0.12f);
                    // Scale is 1 + 0.3 * (1 - outBack(bp)), so the shield is at its natural size
                    // whenever outBack reaches 1.
                    float scale = 1f + (1 - Juice.outBack(bp)) * 0.3f; // nasce maior e assenta
                    // Sideways jitter of up to 0.7 px at 120 rad/s, only during the first 0.15 s.
                    float shake = age[i] < 0.15f ? MathUtils.sin(age[i] * 120f) * 0.7f : 0; // treme 0,15s
                    // Alpha holds at 1 until 60% of the 0.45 s (0.27 s), then falls linearly; at
                    // 0.36 s it is 1 - (0.8 - 0.6) / 0.4 = 0.5.
                    float ba = 1 - Math.max(0, (age[i] / 0.45f - 0.6f) / 0.4f);
                    // 10 x 12.5 is half the 20x25 shield texture at scale 1.
                    float bw = 10 * scale, bh = 12.5f * scale;
                    float cx = x[i] - dir[i] * 10 + shake;
                    if (age[i] < 0.10f) { // lampejo azul-gelo nos primeiros 0,1s
                        batch.setColor(0.78f, 0.88f, 1, 0.5f * (1 - age[i] / 0.10f) * gl);
                        batch.draw(white, cx - 9, y[i] - 9, 18, 18);
                    }
                    batch.setColor(1, 1, 1, ba);
                    batch.draw(shield, cx - bw / 2, y[i] - bh / 2, bw, bh);
                    break;
                }

                case IMMUNE: // anel de energia girando, ~0,6s
                    if (age[i] > 0.60f) { age[i] = 0; break; }
                    float it = age[i] / 0.60f;
                    // The ring widens from radii 13/15 to 16/18; rin scales x and rout scales y,
                    // so it is slightly taller than wide.
                    float rin = 13 + it * 3, rout = 15 + it * 3;
                    float spin = age[i] * 3;
                    batch.setColor(cr[i], cg[i], cb[i], (1 - it) * gl);
                    for (int k = 0; k < 12; k++) {
                        float ang = spin + k * MathUtils.PI2 / 12;
                        // 0.2617994 rad is PI/12, half the 2*PI/12 spacing, so the 12 dashes and
                        // the gaps between them are the same length.
                        float ang2 = ang + 0.2617994f;
                        line(batch, x[i] + MathUtils.cos(ang) * rin, y[i] + MathUtils.sin(ang) * rout,
                                x[i] + MathUtils.cos(ang2) * rin, y[i] + MathUtils.sin(ang2) * rout, 1);
                    }
                    break;

                // ARMOR draws nothing here; its sparks live in the particle arrays with their own
                // 0.4 s life.
                default: // ARMOR: só as faíscas desenham; o evento expira em 0,6s
                    if (age[i] > 0.60f) age[i] = 0;
                    break;
            }
        }

        // Faíscas
        for (int i = 0; i < MAXP; i++) {
            if (pAge[i] <= 0) continue;
            pAge[i] += dt;
            if (pAge[i] > 0.4f) { pAge[i] = 0; continue; }
            // Velocity is updated before position, so each step moves with the gravity already
            // applied.
            vy[i] -= 160f * dt; // gravidade leve
            px[i] += vx[i] * dt;
            py[i] += vy[i] * dt;
            batch.setColor(1, 0.89f, 0.59f, (1 - pAge[i] / 0.4f) * gl);
            batch.draw(white, px[i] - 1, py[i] - 1, 2, 2);
        }
        // Resets the tint so later batch draws are not colored by the last effect.
        batch.setColor(Color.WHITE);
    }

    public void dispose() {
        if (white != null) white.dispose();
        if (shield != null) shield.dispose();
        // Nulling white lets ensure() rebuild both textures if draw is called again.
        white = shield = null;
    }

    /**
     * Stretches the 1x1 pixel to len x w and rotates it about its left-middle origin (0, w/2), so
     * the line starts exactly at (x0, y0).
     */
    private void line(SpriteBatch batch, float x0, float y0, float x1, float y1, float w) {
        float dx = x1 - x0, dy = y1 - y0, len = (float) Math.sqrt(dx * dx + dy * dy);
        // Near-zero segments are skipped because their angle is meaningless.
        if (len < 0.01f) return;
        batch.draw(pix, x0, y0 - w / 2, 0, w / 2, len, w, 1, 1, MathUtils.atan2(dy, dx) * MathUtils.radiansToDegrees);
    }

    private void ensure() {
        if (white != null) return;
        Pixmap pm = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pm.setColor(Color.WHITE);
        pm.fill();
        white = new Texture(pm);
        pm.dispose();
        pix = new TextureRegion(white);

        // Escudo 20x25 desenhado em código: borda escura, corpo azul e faixa clara no meio.
        Pixmap sp = new Pixmap(20, 25, Pixmap.Format.RGBA8888);
        Color edge = Color.valueOf("1c2a40ff"), body = Color.valueOf("9cc4ffff"), lite = Color.valueOf("e8f2ffff");
        for (int sy = 0; sy < 25; sy++)
            for (int sx = 0; sx < 20; sx++) {
                // Maps columns 0..19 to -0.95..0.95 around the center.
                float dx = (sx - 9.5f) / 10f; // [-1,1]
                // Half-width is 1 for the top 12 rows (Pixmap rows grow downward), then narrows
                // toward the tip; row 24 gives 1 - (12/13)^1.6, about 0.12.
                float hv = sy < 12 ? 1f : 1f - (float) Math.pow((sy - 12) / 13f, 1.6f); // ombros e ponta
                float df = Math.abs(dx) - hv;
                if (df > 0) continue; // fora da forma
                // Pixels within 0.16 of the outline, plus rows 0-1 and 23-24, take the dark edge;
                // a central band of |dx| < 0.16 in rows 4..20 takes the light stripe; the rest is
                // body.
                sp.setColor(df > -0.16f || sy < 2 || sy > 22 ? edge : (Math.abs(dx) < 0.16f && sy > 3 && sy < 21 ? lite : body));
                sp.drawPixel(sx, sy);
            }
        shield = new Texture(sp);
        sp.dispose();
    }
}
