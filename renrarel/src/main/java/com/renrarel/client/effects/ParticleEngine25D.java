/*
 * Keeps a fixed pool of particles in parallel arrays, advances them in update() and draws them
 * through the caller's Batch in two passes: drawGround() goes beneath the world and drawAir() goes
 * above it. Public emitters claim slots with spawn() and then set velocity, size, colour keyframes
 * and a behaviour kind. update() moves each particle either by plain physics or by orbiting a
 * centre, handles ground landings by kind, and removes expired particles by swap-removal so live
 * slots stay packed in 0..n-1. Water jets and the level-up effect run their own timers, and
 * update() keeps emitting droplets or spirals while those run, so it must be called every frame. A
 * single coloured light is raised by pulse() and fades in update(), and sprites come from a
 * seven-cell texture strip generated at construction.
 */
package com.renrarel.client.effects;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;

/**
 * CPU particle system for the 2.5D scene, drawn straight into the live
 * {@link Batch} - no extra framebuffer. Ground effects and air effects are
 * drawn in separate passes, alpha-blended ones before additive ones.
 *
 * <p>Particles support keyframe colour fades, a sine "turbulence" wiggle,
 * spirals that can follow the player, rings flat on the ground, and water
 * droplets that splash on impact.
 */
public final class ParticleEngine25D {

    /**
     * Length of every per-particle array; cap() may allow only half of it to be live.
     */
    public static final int MAX = 1600;

    // ---- particle kinds ----
    static final int T_BLOB = 0, T_TONGUE = 1, T_SMOKE = 2, T_RING = 3, T_STAR = 4, T_DROP = 5, T_PUDDLE = 6;
    /**
     * Behaviour codes stored in kind[]. Emitters also pass T_BLOB (0) as a kind, which equals
     * K_PLAIN and so takes the plain physics path. Both spiral kinds take the orbit path in
     * update(); K_JET, K_DROP and K_TORRENT have their own landing handling; K_PUDDLE, K_BEAM and
     * K_PILLAR only change how draw() sizes or places the sprite.
     */
    private static final int K_PLAIN = 0, K_SPIRAL = 1, K_FOLLOW_SPIRAL = 6, K_DROP = 2, K_TORRENT = 3, K_PUDDLE = 4, K_PILLAR = 5, K_BEAM = 8, K_JET = 7;

    /**
     * Owned by this engine and released in dispose().
     */
    private final Texture atlas;
    /**
     * 64x64 cells cut side by side from the atlas and indexed by texId, so index order must match
     * the cell order in buildAtlas().
     */
    private final TextureRegion[] tex = new TextureRegion[7];    // atlas pages: blob, tongue, smoke, ring, star, drop, puddle
    /**
     * Live particle count; slots 0..n-1 are live, and kill() keeps them contiguous by moving the
     * last slot into the freed one.
     */
    private int n;

    // Structure-of-arrays storage, one slot per particle.
    private final byte[] kind = new byte[MAX];
    /**
     * Atlas cell index (one of the T_ constants) used to pick the sprite in draw().
     */
    private final byte[] texId = new byte[MAX];
    /**
     * True selects the additive blending pass, false the alpha-blended pass.
     */
    private final boolean[] add = new boolean[MAX];
    /**
     * True draws the particle in drawGround() instead of drawAir().
     */
    private final boolean[] ground = new boolean[MAX];
    /**
     * When set, update() replaces the vrot spin with the flight heading.
     */
    private final boolean[] orient = new boolean[MAX];    // rotate to face velocity (water shards)
    /**
     * When false, draw() blends straight from c0 to c2 and ignores c1.
     */
    private final boolean[] mid = new boolean[MAX];       // three-stop colour (fire tongues)

    /**
     * x and y are ground-plane coordinates and z is height; draw() places the sprite at y + z, so
     * height lifts it up the screen.
     */
    private final float[] x = new float[MAX], y = new float[MAX], z = new float[MAX];
    /**
     * Units per second; gravity only ever changes vz.
     */
    private final float[] vx = new float[MAX], vy = new float[MAX], vz = new float[MAX];
    /**
     * grav is subtracted from vz each second; drag is a per-second damping factor on vx and vy;
     * bounce is the fraction of landing speed returned upward.
     */
    private final float[] grav = new float[MAX], drag = new float[MAX], bounce = new float[MAX];
    /**
     * life counts down to zero, and maxLife is kept so draw() can compute the normalised age.
     */
    private final float[] life = new float[MAX], maxLife = new float[MAX];
    /**
     * Start size (w0, h0) and end size (w1, h1) in pixels, interpolated over the particle's life.
     */
    private final float[] w0 = new float[MAX], h0 = new float[MAX], w1 = new float[MAX], h1 = new float[MAX];
    /**
     * Rotation in degrees and spin in degrees per second.
     */
    private final float[] rot = new float[MAX], vrot = new float[MAX];
    /**
     * Phase in radians, frequency in radians per second of age, and amplitude as extra x speed.
     */
    private final float[] tPh = new float[MAX], tFr = new float[MAX], tAmp = new float[MAX];   // turbulence
    // spiral centre, angle and radius, with their rates
    private final float[] cx = new float[MAX], cy = new float[MAX], ang = new float[MAX], angV = new float[MAX], rad = new float[MAX], radV = new float[MAX];
    // keyframe colours: c0 -> c1 (at 45% of life) -> c2
    private final float[] c0 = new float[MAX * 4], c1 = new float[MAX * 4], c2 = new float[MAX * 4];

    // ---- level-up spiral & light pulse ----
    private float levelT, levelR = 1f, levelG = .92f, levelB = .35f, followX, followY;
    /**
     * One shared light record: pulse() writes it and update() fades lightI.
     */
    public float lightX, lightY, lightR = 1f, lightG = 1f, lightB = 1f, lightRadius = 120f, lightI;

    // ---- water jets: droplets are emitted by update() in fixed steps while a jet lasts ----
    private static final int JETS = 6;
    /**
     * Used both as the droplets' gravity and in the launch-speed solve in jetStep(), so the arc
     * only lands on target if the two agree.
     */
    private static final float JET_G = 900f;              // must match K_JET gravity
    /**
     * A jet lasts 0.42 s and steps every 0.012 s, which is about 35 steps of three droplets each,
     * cap permitting.
     */
    private static final float JET_T = 0.42f, JET_STEP = 0.012f;
    private final float[] jsx = new float[JETS], jsy = new float[JETS], jsz = new float[JETS];     // muzzle
    private final float[] jtx = new float[JETS], jty = new float[JETS];                            // target
    /**
     * jt <= 0 marks a free slot for waterJet(); jacc holds leftover time smaller than one step
     * between frames.
     */
    private final float[] jt = new float[JETS], jacc = new float[JETS];                            // time left / sim accumulator
    private final boolean[] jice = new boolean[JETS];                                              // ice jet -> frost-coloured droplets

    /**
     * Builds the atlas, cuts it into seven 64 px cells, and publishes this engine through the
     * static current field.
     */
    public ParticleEngine25D() {
        atlas = buildAtlas();
        for (int i = 0; i < tex.length; i++) tex[i] = new TextureRegion(atlas, i * 64, 0, 64, 64);
        current = this;
    }

    public int count() { return n; }
    /**
     * All 1600 slots when Juice.lots() is true, otherwise 800.
     */
    private static int cap() { return Juice.lots() ? MAX : MAX / 2; }

    // =================================================================
    // UPDATE
    // =================================================================

    public void update(float delta, float px, float py) {
        // Stored for draw(), which pins the pillar to the player while the level-up runs.
        followX = px;
        followY = py;
        // While the level-up timer runs, two or three follow spirals are spawned every frame. The
        // light is re-pulsed at no less than 1.6, or at the current intensity if that is higher,
        // so pulse()'s guard always accepts it.
        if (levelT > 0f) {
            levelT -= delta;
            int swirls = Juice.lots() ? 3 : 2;
            for (int i = 0; i < swirls; i++) levelSpiral(px, py, 0.4f);
            pulse(px, py + 20f, levelR, levelG, levelB, 110f, Math.max(lightI, 1.6f));
        }
        // Fades at 1.3 per second, so a 2.6 pulse reaches zero after 2 s.
        if (lightI > 0f) lightI = Math.max(0f, lightI - delta * 1.3f);
        for (int j = 0; j < JETS; j++) {
            if (jt[j] <= 0f) continue;
            jt[j] -= delta;
            // Example at 60 fps: delta is about 0.0167, so one step runs and about 0.0047 carries
            // over; at 30 fps two steps run per frame.
            jacc[j] += delta;
            while (jacc[j] >= JET_STEP) {           // fixed-step: arc look is frame-rate proof
                jacc[j] -= JET_STEP;
                jetStep(j);
            }
        }
        // Walks downward because kill() moves the last slot into i, and that slot has already been
        // updated this frame. Particles spawned during the loop sit above the start index, so they
        // wait until the next update.
        for (int i = n - 1; i >= 0; i--) {
            life[i] -= delta;
            // kill() shrinks n, and the slot now holds a particle that has already been processed.
            if (life[i] <= 0f) { kill(i); continue; }
            // Seconds since spawn; drives the turbulence phase.
            float age = maxLife[i] - life[i];
            // Orbit path: x and y are recomputed from centre, angle and radius rather than
            // integrated, so vx, vy, drag and grav are unused here; only z still moves by vz, with
            // no gravity.
            if (kind[i] == K_SPIRAL || kind[i] == K_FOLLOW_SPIRAL) {
                // Example of the flattened ellipse: with rad 30, angle 0 puts the particle at cx +
                // 30, cy, and angle pi/2 puts it at cx, cy + 18.
                if (kind[i] == K_FOLLOW_SPIRAL && levelT > 0f) { cx[i] = px; cy[i] = py; }   // stick with the player
                ang[i] += angV[i] * delta;
                rad[i] += radV[i] * delta;
                x[i] = cx[i] + MathUtils.cos(ang[i]) * rad[i];
                y[i] = cy[i] + MathUtils.sin(ang[i]) * rad[i] * 0.6f;   // flattened ellipse
                z[i] += vz[i] * delta;
            } else {
                // Linear damping clamped at zero so a large drag*delta stops the motion instead of
                // reversing it. Example: drag 4.5 at delta 0.016 gives k = 0.928.
                if (drag[i] > 0f) { float k = Math.max(0f, 1f - drag[i] * delta); vx[i] *= k; vy[i] *= k; }
                // turbulence: sine wobble shears side to side
                float wob = tAmp[i] > 0f ? tAmp[i] * MathUtils.sin(tPh[i] + age * tFr[i]) : 0f;
                // The wobble is added to the step only and never stored in vx, so it does not
                // build up over time.
                x[i] += (vx[i] + wob) * delta;
                y[i] += vy[i] * delta;
                z[i] += vz[i] * delta;
                // The position moves with the old vz before gravity is applied.
                vz[i] -= grav[i] * delta;
            }
            if (orient[i]) {                     // droplets/jet particles rotate along flight
                // Both y and z map upward on screen, so the screen heading uses vy + vz. Below 1
                // unit/s on both axes the last rotation is kept, so a nearly stopped droplet does
                // not spin wildly.
                float fx = vx[i], fy = vy[i] + vz[i];
                if (Math.abs(fx) > 1f || Math.abs(fy) > 1f) rot[i] = MathUtils.atan2(fy, fx) * MathUtils.radDeg;
            } else rot[i] += vrot[i] * delta;
            // Landing test: only particles with gravity or bounce, moving downward, and at or
            // below the ground are handled. z is clamped to 0 first.
            if ((grav[i] > 0f || bounce[i] > 0f) && z[i] <= 0f && vz[i] < 0f) {
                float impact = -vz[i];
                z[i] = 0f;
                // Jet droplets end in jetImpact(). Drops bounce once if they land faster than 45
                // units/s (e.g. vz -200 with bounce 0.35 returns 70 upward), otherwise they end.
                // Torrent drops are converted in torrentImpact(). Other bouncers lose 25% of their
                // horizontal speed, and everything else simply stops on the ground.
                if (kind[i] == K_JET) { jetImpact(i); }
                else if (kind[i] == K_DROP) {
                    // a hard landing bounces once, anything else ends the drop
                    if (bounce[i] > 0f && impact > 45f) { vz[i] = impact * bounce[i]; vx[i] *= 0.65f; vy[i] *= 0.65f; bounce[i] = 0f; }
                    else life[i] = 0f;
                } else if (kind[i] == K_TORRENT) { torrentImpact(i, impact); }
                else if (bounce[i] > 0f) { vz[i] = impact * bounce[i]; vx[i] *= 0.75f; vy[i] *= 0.75f; }
                else vz[i] = 0f;
            }
        }
    }

    /**
     * Swap-removal in constant time: the last slot is copied over i and n shrinks, so particle
     * order is not preserved and indices held across a kill can point at a different particle.
     */
    private void kill(int i) {
        int last = --n;
        // Removing the last slot only needs the count decrement.
        if (i == last) return;
        kind[i] = kind[last]; texId[i] = texId[last]; add[i] = add[last]; ground[i] = ground[last]; orient[i] = orient[last]; mid[i] = mid[last];
        x[i] = x[last]; y[i] = y[last]; z[i] = z[last];
        vx[i] = vx[last]; vy[i] = vy[last]; vz[i] = vz[last];
        grav[i] = grav[last]; drag[i] = drag[last]; bounce[i] = bounce[last];
        life[i] = life[last]; maxLife[i] = maxLife[last];
        w0[i] = w0[last]; h0[i] = h0[last]; w1[i] = w1[last]; h1[i] = h1[last];
        rot[i] = rot[last]; vrot[i] = vrot[last]; tPh[i] = tPh[last]; tFr[i] = tFr[last]; tAmp[i] = tAmp[last];
        cx[i] = cx[last]; cy[i] = cy[last]; ang[i] = ang[last]; angV[i] = angV[last]; rad[i] = rad[last]; radV[i] = radV[last];
        // Each colour keyframe occupies four consecutive floats (r, g, b, a) at index i*4.
        System.arraycopy(c0, last * 4, c0, i * 4, 4);
        System.arraycopy(c1, last * 4, c1, i * 4, 4);
        System.arraycopy(c2, last * 4, c2, i * 4, 4);
    }

    // =================================================================
    // SPAWNING - one record slot, everything else is defaults
    // =================================================================

    private int spawn(int kind, int tex, boolean add, float x, float y, float z, float life) {
        // Returns -1 once cap() is reached, and every caller checks for it. Slots are reused, so
        // every motion, size and flag field is reset below; the colour arrays are not, and callers
        // set them with colors().
        if (n >= cap()) return -1;
        // New particles always go at the end, which keeps live slots packed.
        int i = n++;
        this.kind[i] = (byte) kind;
        this.texId[i] = (byte) tex;
        this.add[i] = add;
        ground[i] = false;
        orient[i] = false;
        mid[i] = false;
        this.x[i] = x; this.y[i] = y; this.z[i] = z;
        vx[i] = vy[i] = vz[i] = 0f;
        bounce[i] = drag[i] = grav[i] = 0f;
        maxLife[i] = life; this.life[i] = life;
        w0[i] = h0[i] = 1f; w1[i] = h1[i] = 1f; rot[i] = vrot[i] = 0f;
        tAmp[i] = tFr[i] = tPh[i] = 0f;
        cx[i] = cy[i] = ang[i] = angV[i] = rad[i] = radV[i] = 0f;
        return i;
    }

    /**
     * Sizes are in pixels; draw() interpolates from (a, b) to (a1, b1) by age, except for puddles
     * and beams.
     */
    private void size(int i, float a, float b, float a1, float b1) {
        w0[i] = a; h0[i] = b; w1[i] = a1; h1[i] = b1;
    }

    /**
     * Writes the start keyframe into c0 and the end keyframe into c2; c1 is only set by middle().
     */
    private void colors(int i, float r0, float g0, float b0, float a0, float r1, float g1, float b1, float a1) {
        int o = i * 4;
        c0[o] = r0; c0[o + 1] = g0; c0[o + 2] = b0; c0[o + 3] = a0;
        c2[o] = r1; c2[o + 1] = g1; c2[o + 2] = b1; c2[o + 3] = a1;
    }

    /**
     * Turns on the three-stop fade, with this colour reached at 45% of life.
     */
    private void middle(int i, float r, float g, float b, float a) {
        int o = i * 4;
        mid[i] = true;
        c1[o] = r; c1[o + 1] = g; c1[o + 2] = b; c1[o + 3] = a;
    }

    /**
     * A random phase keeps particles spawned in the same frame from wobbling in step.
     */
    private void turb(int i, float amp, float freq) {
        tAmp[i] = amp;
        tFr[i] = freq;
        tPh[i] = MathUtils.random(MathUtils.PI2);
    }

    /** Pulse a coloured light at a world point (flame, lava, sparks, spells). */
    public void pulse(float x, float y, float r, float g, float b, float radius, float intensity) {
        // A weaker pulse is ignored while the current light is brighter and still above 0.2.
        // Example: at lightI 2.0 a 1.2 pulse is dropped, but once lightI decays to 0.2 any pulse
        // replaces it, and an equal intensity always replaces it.
        if (intensity < lightI && lightI > 0.2f) return;
        lightX = x; lightY = y; lightR = r; lightG = g; lightB = b; lightRadius = radius; lightI = intensity;
    }

    // =================================================================
    // RENDER - drawGround under the world, drawAir on top of it;
    // alpha-blended particles first, additive ones after.
    // =================================================================

    /** Ground items only - draw this under everything. */
    public void drawGround(Batch batch) {
        // Returns without touching the batch state when there are no particles.
        if (n == 0) return;
        // Read once per pass and applied to every particle's alpha in draw().
        float dim = Juice.globalScale();
        // Alpha-blended ground items go first so the additive glows land on top of them.
        batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        for (int i = 0; i < n; i++) if (ground[i] && !add[i]) draw(batch, i, dim);
        // Additive: source colour times alpha is added to what is already drawn.
        batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
        for (int i = 0; i < n; i++) if (ground[i] && add[i]) draw(batch, i, dim);
        // Restores normal blending and a white tint so later batch drawing is not affected.
        batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        batch.setColor(Color.WHITE);
    }

    /** Everything that stands up - draw this on top of the world. */
    public void drawAir(Batch batch) {
        // Same two-pass order as drawGround(), over the particles without the ground flag.
        if (n == 0) return;
        float dim = Juice.globalScale();
        batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        for (int i = 0; i < n; i++) if (!ground[i] && !add[i]) draw(batch, i, dim);
        batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
        // Additive pass for standing particles.
        for (int i = 0; i < n; i++) if (!ground[i] && add[i]) draw(batch, i, dim);
        // Leaves the batch in its default blend and tint state.
        batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        batch.setColor(Color.WHITE);
    }

    private void draw(Batch batch, int i, float dim) {
        // Normalised age from 0 at spawn to 1 at death.
        float t = 1f - life[i] / maxLife[i];
        int o = i * 4;
        // three-stop colour: c0 -> c1 up to 45% of life, then c1 -> c2
        float r, g, b, a;
        // Example three-stop fade: t = 0.2 gives u = 0.444 between c0 and c1; t = 0.725 gives u =
        // 0.5 between c1 and c2.
        if (mid[i]) {
            float peak = 0.45f;
            if (t < peak) {
                float u = t / peak;
                r = c0[o] + (c1[o] - c0[o]) * u; g = c0[o + 1] + (c1[o + 1] - c0[o + 1]) * u;
                b = c0[o + 2] + (c1[o + 2] - c0[o + 2]) * u; a = c0[o + 3] + (c1[o + 3] - c0[o + 3]) * u;
            } else {
                float u = (t - peak) / (1f - peak);
                r = c1[o] + (c2[o] - c1[o]) * u; g = c1[o + 1] + (c2[o + 1] - c1[o + 1]) * u;
                b = c1[o + 2] + (c2[o + 2] - c1[o + 2]) * u; a = c1[o + 3] + (c2[o + 3] - c1[o + 3]) * u;
            }
        } else {
            // Two-stop fade blends linearly from c0 to c2.
            r = c0[o] + (c2[o] - c0[o]) * t;
            g = c0[o + 1] + (c2[o + 1] - c0[o + 1]) * t;
            b = c0[o + 2] + (c2[o + 2] - c0[o + 2]) * t;
            a = c0[o + 3] + (c2[o + 3] - c0[o + 3]) * t;
        }
        float ww, hh;
        // Puddles ease out over the first 30% of life: t = 0.15 gives k = 1 - 0.5^2 = 0.75, so
        // three quarters of the growth is done, and from t = 0.3 on they stay at full size.
        if (kind[i] == K_PUDDLE) {       // stamps pop in fast, then sit
            float k = 1f - Math.min(1f, t / 0.30f);
            k = 1f - k * k;
            ww = w0[i] + (w1[i] - w0[i]) * k;
            hh = h0[i] + (h1[i] - h0[i]) * k;
        } else {
            // Default size follows the same linear age as the colour.
            ww = w0[i] + (w1[i] - w0[i]) * t;
            hh = h0[i] + (h1[i] - h0[i]) * t;
        }
        if (kind[i] == K_TORRENT && vz[i] < -20f) hh = Math.max(hh, Math.min(38f, -vz[i] * 0.14f));   // droplet stretch
        // Screen position: height is shown by shifting up along y.
        float bx = x[i], by = y[i] + z[i];
        // Beams ignore h0 and z: height grows to h1 with a cubic ease-out over the first 30% of
        // life, and the centre is raised by half the height so the bottom edge stays on y.
        if (kind[i] == K_BEAM) { float up = 1f - Math.min(1f, t / 0.3f); up = 1f - up * up * up; hh = h1[i] * up; by = y[i] + hh * 0.5f; }
        if (kind[i] == K_PILLAR && levelT > 0f) { bx = followX; by = followY + 0.42f * hh; }   // halo hugs the player
        // Juice.globalScale() scales the alpha of every particle in the pass.
        batch.setColor(r, g, b, Math.max(0f, a) * dim);
        // texId picks one of the seven atlas cells.
        TextureRegion tr = tex[texId[i]];
        // Drawn centred on (bx, by) with the origin at the sprite centre, so rotation turns it in
        // place.
        batch.draw(tr, bx - ww * .5f, by - hh * .5f, ww * .5f, hh * .5f, ww, hh, 1f, 1f, rot[i]);
    }

    // =================================================================
    // EMITTERS
    // =================================================================

    /** Detailed flame: dark smoke, a wavy orange tongue, a hot core, sparks.
     *  baseZ lifts the flame above its anchor. */
    public void flame(float baseX, float baseY, float baseZ, float scale, float windX, boolean lightFlame) {
        // Needs up to four slots, so it returns early unless at least eight are free.
        if (n > cap() - 8) return;
        // smoke first (drawn slightly under), curling up and thinning out
        if (lightFlame && MathUtils.randomBoolean(0.30f)) {
            // Smoke only appears with lightFlame set, on about 30% of calls; it is alpha-blended
            // and starts 35-60 units above the base.
            int s = spawn(T_BLOB, T_SMOKE, false,
                    baseX + MathUtils.random(-14f, 14f) * scale, baseY + MathUtils.random(-4f, 4f) * scale,
                    baseZ + MathUtils.random(35f, 60f) * scale, MathUtils.random(0.85f, 1.45f));
            if (s >= 0) {
                vx[s] = MathUtils.random(-18f, 25f) * scale + windX;
                vy[s] = MathUtils.random(-8f, 8f) * scale;
                vz[s] = MathUtils.random(65f, 115f) * scale;
                float sz = MathUtils.random(28f, 42f) * scale;
                size(s, sz, sz, sz * 2.1f, sz * 1.9f);
                rot[s] = MathUtils.random(360f);
                vrot[s] = MathUtils.random(-45f, 45f);
                turb(s, MathUtils.random(18f, 35f) * scale, MathUtils.random(4f, 7f));
                colors(s, .35f, .18f, .12f, .32f, .08f, .08f, .10f, 0f);
            }
        }
        // the tongue: long, wavy, with a hot-core keyframe mid-life
        float lean = MathUtils.random(-18f, 18f) * scale;
        // The tongue is additive and short-lived; lean offsets its start sideways.
        int f = spawn(T_BLOB, T_TONGUE, true,
                baseX + lean, baseY + MathUtils.random(-4f, 4f) * scale, baseZ + MathUtils.random(2f, 14f) * scale,
                MathUtils.random(0.38f, 0.72f));
        if (f >= 0) {
            // Horizontal speed opposes the lean: a tongue started 10 units right drifts left at
            // about 13 units/s, plus noise and 30% of the wind.
            vx[f] = -lean * 1.3f + MathUtils.random(-12f, 12f) * scale + windX * .3f;
            vy[f] = MathUtils.random(-6f, 6f) * scale;
            vz[f] = MathUtils.random(110f, 195f) * scale;
            // Starts wide and shrinks to a 6 by 18 sliver (times scale) as it fades.
            size(f, MathUtils.random(26f, 44f) * scale, MathUtils.random(42f, 68f) * scale, 6f * scale, 18f * scale);
            turb(f, MathUtils.random(35f, 75f) * scale, MathUtils.random(10f, 18f));
            rot[f] = MathUtils.random(-12f, 12f);
            vrot[f] = MathUtils.random(-35f, 35f);
            // yellow-hot -> orange (mid) -> deep red fading out
            colors(f, 1f, .90f, .35f, .85f, .75f, .05f, 0f, 0f);
            // Orange keyframe at 45% of life between the yellow start and the transparent red end.
            middle(f, 1f, .42f, .05f, .75f);
        }
        // hot bright core
        int c = spawn(T_BLOB, T_BLOB, true,
                baseX + MathUtils.random(-8f, 8f) * scale, baseY + MathUtils.random(-3f, 3f) * scale,
                baseZ + MathUtils.random(4f, 12f) * scale, MathUtils.random(0.18f, 0.32f));
        // The core lives only 0.18-0.32 s, so it keeps a bright spot close to the base.
        if (c >= 0) {
            vx[c] = MathUtils.random(-8f, 8f) * scale;
            vz[c] = MathUtils.random(45f, 85f) * scale;
            size(c, MathUtils.random(24f, 36f) * scale, MathUtils.random(24f, 38f) * scale, 8f * scale, 10f * scale);
            colors(c, 1f, .98f, .82f, .9f, 1f, .65f, .10f, 0f);
        }
        // sparks
        if (MathUtils.randomBoolean(0.15f)) {
            // About 15% of calls add a spark; it has no gravity, so it keeps rising and wobbling
            // until it fades.
            int p = spawn(K_PLAIN, T_STAR, true,
                    baseX + MathUtils.random(-16f, 16f) * scale, baseY + MathUtils.random(-6f, 6f) * scale,
                    baseZ + 10f * scale, MathUtils.random(0.55f, 1.10f));
            if (p >= 0) {
                vx[p] = MathUtils.random(-45f, 45f) * scale + windX * .5f;
                vy[p] = MathUtils.random(-25f, 25f) * scale;
                vz[p] = MathUtils.random(160f, 280f) * scale;
                turb(p, MathUtils.random(50f, 95f) * scale, MathUtils.random(12f, 22f));
                // Floor of 3 px so very small scales still show a visible spark.
                float s = Math.max(3f, MathUtils.random(6f, 11f) * scale * 1.6f);
                size(p, s, s, 1.5f, 1.5f);
                colors(p, 1f, .95f, .60f, 1f, 1f, .25f, 0f, 0f);
            }
        }
    }

    /** Level-up: spiral fountain, shockwave rings, sparks and, when grand, a pillar. */
    public void levelUp(float x, float y, float r, float g, float b, boolean grand) {
        // The theme colour is stored for levelSpiral() and for update()'s repeated pulses.
        levelR = r; levelG = g; levelB = b;
        // Timer that drives per-frame spirals, follow-spiral centring and pillar pinning in
        // update() and draw().
        levelT = grand ? 1.25f : 0.60f;
        // A grand level-up gives a bigger, brighter light.
        pulse(x, y + 20f, r, g, b, grand ? 140f : 90f, grand ? 2.6f : 1.6f);
        if (grand) {
            // the pillar, following the player while the level-up lasts
            int h = spawn(K_PILLAR, T_BLOB, true, x, y, 0f, 1.35f);
            // The pillar keeps a constant 136 px height while its width narrows from 38 to 4.8.
            if (h >= 0) {
                size(h, 38f, 136f, 4.8f, 136f);
                colors(h, Math.min(1f, r + 0.05f), Math.min(1f, g + 0.05f), Math.min(1f, b + 0.05f), 0.75f,
                        r, g * 0.85f, b * 0.50f, 0f);
            }
        }
        // shockwave rings on the ground
        for (int w = 0, waves = grand ? 3 : 1; w < waves; w++) {
            // Each extra ring lives 0.25 s longer, so the rings stagger outward. The loop stops at
            // the first failed spawn.
            int p = spawn(T_BLOB, T_RING, true, x, y, 0f, 0.55f + w * 0.25f);
            if (p < 0) break;
            ground[p] = true;
            // End widths: grand rings reach 88, 116 and 144 px, a normal ring 64 px, all from an
            // 11.2 by 6.4 start and squashed to 55% height.
            float sz = (grand ? 220f + w * 70f : 160f) * 0.4f;
            size(p, 28f * 0.4f, 16f * 0.4f, sz, sz * 0.55f);
            colors(p, r, g, b, 0.95f, r, g * 0.7f, b * 0.3f, 0f);
        }
        // Initial spiral burst; update() keeps adding more while levelT runs.
        int swirls = grand ? (Juice.lots() ? 28 : 14) : (Juice.lots() ? 12 : 6);
        for (int i = 0; i < swirls; i++) levelSpiral(x, y, 0.4f);
        // sparks
        for (int i = 0, sp = grand ? 10 : 4; i < sp; i++) {
            // Sparks start 18 units up, fan out flattened in y, fall with gravity 380, and bounce
            // at 45% with drag.
            int p = spawn(T_BLOB, T_STAR, true, x + MathUtils.random(-6f, 6f), y + MathUtils.random(-3f, 3f), 18f, MathUtils.random(0.8f, 1.2f));
            if (p < 0) break;
            float a = MathUtils.random(MathUtils.PI2), sv = MathUtils.random(25f, 60f);
            vx[p] = MathUtils.cos(a) * sv; vy[p] = MathUtils.sin(a) * sv * 0.6f;
            vz[p] = MathUtils.random(60f, 120f);
            grav[p] = 380f; bounce[p] = 0.45f; drag[p] = 1.2f;
            size(p, 7f, 7f, 2f, 2f);
            colors(p, 1f, .97f, .70f, 1f, r, g, b * .4f, 0f);
        }
    }

    /**
     * Spawns one orbiting star that update() re-centres on the player while levelT runs. With
     * scale 0.4 the radius is 9.6-17.6, and angV of 6.5-10.5 rad/s is about one to 1.7 turns per
     * second.
     */
    private void levelSpiral(float x, float y, float scale) {
        int i = spawn(K_FOLLOW_SPIRAL, T_STAR, true, x, y, MathUtils.random(0f, 20f) * scale, MathUtils.random(0.75f, 1.25f));
        if (i < 0) return;
        cx[i] = x; cy[i] = y;
        ang[i] = MathUtils.random(MathUtils.PI2);
        angV[i] = MathUtils.random(6.5f, 10.5f);
        rad[i] = MathUtils.random(24f, 44f) * scale;
        radV[i] = MathUtils.random(-8f, 12f) * scale;
        vz[i] = MathUtils.random(110f, 210f) * scale;
        float s = MathUtils.random(18f, 30f) * scale;
        size(i, s, s, 4f * scale, 4f * scale);
        // A fixed 120 degrees per second spin on top of the orbit.
        rot[i] = MathUtils.random(360f); vrot[i] = 120f;
        // tinted toward the theme colour
        colors(i, Math.min(1f, levelR + .05f), Math.min(1f, levelG + .1f), Math.min(1f, levelB + .2f), 1f,
                levelR, levelG * .75f, .30f * levelB, 0f);
    }

    /** Ascension: a golden pillar of light, rising shafts, a spiral sweep and a ground ring. */
    public void ascend(float x, float y, float depth, float power) {
        // The light rises with power, but its intensity is fixed at 2.2.
        pulse(x, y + 20f * power, 1f, .93f, .72f, 120f * power, 2.2f);

        // Two beams with h0 = 0 and h1 = depth, so draw() raises each to depth pixels; the second
        // is narrower and brighter and lives shorter.
        int p = spawn(K_BEAM, T_BLOB, true, x, y, 0f, 0.9f);       // the pillar of light
        if (p >= 0) { size(p, power * 26f, 0f, power * 10f, depth); colors(p, 1f, .93f, 0.57600003f, .30f, 1f, .837f, .36f, 0f); }
        int q = spawn(K_BEAM, T_BLOB, true, x, y, 0f, 0.75f);
        if (q >= 0) { size(q, power * 8f, 0f, power * 3f, depth); colors(q, 1f, 1f, .95f, .85f, 1f, .93f, .72f, 0f); }

        // Shaft life is about the time to climb depth at the rise speed. Example: depth 600 at
        // rise 900 gives 0.767 s, then times 0.7-1.0, capped at 1.2 s. Shafts have no gravity and
        // stretch by 1.6x as they fade.
        for (int i = 0, sh = Juice.lots() ? 18 : 9; i < sh; i++) {   // rising shafts
            float rise = MathUtils.random(700f, 1150f) * Math.max(1f, power * .75f);
            int s = spawn(T_BLOB, T_TONGUE, true, x + MathUtils.random(-5f, 5f) * power, y, MathUtils.random(0f, 14f) * power,
                    Math.min(1.2f, depth / rise + 0.1f) * MathUtils.random(0.7f, 1.0f));
            if (s < 0) break;
            vz[s] = rise;
            float sw = MathUtils.random(2.5f, 4.5f) * power, sh2 = MathUtils.random(26f, 48f) * power;
            size(s, sw, sh2, sw * .4f, sh2 * 1.6f);
            colors(s, 1f, .98f, .85f, .9f, 1f, .93f, .36f, 0f);
        }
        // K_SPIRAL keeps its fixed centre at (x, y), unlike the level-up follow spirals.
        for (int i = 0, sp = Juice.lots() ? 16 : 8; i < sp; i++) {   // the sweep: a spiral up the column
            int s = spawn(K_SPIRAL, T_STAR, true, x, y, MathUtils.random(0f, 10f) * power, MathUtils.random(0.6f, 0.95f));
            if (s < 0) break;
            cx[s] = x; cy[s] = y;
            ang[s] = MathUtils.random(MathUtils.PI2);
            angV[s] = MathUtils.random(7f, 11f);
            rad[s] = MathUtils.random(8f, 14f) * power;
            radV[s] = MathUtils.random(-6f, 4f) * power;
            vz[s] = MathUtils.random(120f, 230f) * power;
            float sw = MathUtils.random(7f, 11f) * power;
            size(s, sw, sw, 2f * power, 2f * power);
            vrot[s] = 140f;
            colors(s, 1f, 1f, .9f, 1f, 1f, 0.79050004f, 0.28800002f, 0f);
        }
        // A flat ground ring that spreads from power*10 to power*70 wide.
        int r = spawn(T_BLOB, T_RING, true, x, y, 0f, 0.50f);       // ground ring
        if (r >= 0) { ground[r] = true; size(r, power * 10f, 6f * power, 70f * power, 38f * power);
            colors(r, 1f, .97f, .80f, .9f, 1f, .93f, 0.28800002f, 0f); }
    }

    /** Spell landings: sparkle chimes, warm puffs, drifting motes and a ground glow. */
    public void arrive(float x, float y, float scale) {
        // A softer light than ascend() at the same colour.
        pulse(x, y + 16f * scale, 1f, .93f, .72f, 90f * scale, 1.4f);
        // Chimes are thrown out and fall back under gravity 420*scale, bouncing at 40%.
        for (int i = 0, sp = Juice.lots() ? 16 : 8; i < sp; i++) {   // sparkle chimes - tight, fast, falling back
            int s = spawn(K_PLAIN, T_STAR, true, x + MathUtils.random(-4f, 4f) * scale,
                    y + MathUtils.random(-2f, 2f) * scale, MathUtils.random(6f, 14f) * scale, MathUtils.random(0.60f, 0.95f));
            if (s < 0) break;
            float a = MathUtils.random(MathUtils.PI2), sv = MathUtils.random(30f, 70f) * scale;
            vx[s] = MathUtils.cos(a) * sv; vy[s] = MathUtils.sin(a) * sv * 0.55f;
            vz[s] = MathUtils.random(70f, 140f) * scale;
            grav[s] = 420f * scale; bounce[s] = 0.4f; drag[s] = 1.4f;
            float sz = MathUtils.random(5f, 8f) * scale;
            size(s, sz, sz, 1.5f * scale, 1.5f * scale);
            colors(s, 1f, .98f, .82f, 1f, 1f, .744f, .252f, 0f);
        }
        // Puff angles are spaced evenly with small jitter: for sw = 6 and i = 2, a is about 120
        // degrees plus or minus 18. Drag 3 stops them quickly.
        for (int i = 0, sw = Juice.lots() ? 10 : 6; i < sw; i++) {   // a ring of warm puffs
            int p = spawn(T_BLOB, T_SMOKE, false, x, y, scale * 2f, MathUtils.random(0.45f, 0.7f));
            if (p < 0) break;
            float a = (i + MathUtils.random(-0.3f, 0.3f)) / sw * MathUtils.PI2, sv = MathUtils.random(35f, 55f) * scale;
            vx[p] = MathUtils.cos(a) * sv; vy[p] = MathUtils.sin(a) * sv * .5f; drag[p] = 3f;
            float sz = MathUtils.random(8f, 12f) * scale;
            size(p, sz, sz * .6f, sz * 2.2f, sz * 1.2f);
            colors(p, .95f, .92f, .85f, .45f, .8f, .78f, .72f, 0f);
        }
        // Motes rise slowly with a gentle wobble and no gravity.
        for (int i = 0, sw = Juice.lots() ? 12 : 6; i < sw; i++) {   // golden motes drifting up
            int p = spawn(K_PLAIN, T_BLOB, true, x + MathUtils.random(-14f, 14f) * scale,
                    y + MathUtils.random(-6f, 6f) * scale, MathUtils.random(0f, 18f) * scale, MathUtils.random(0.9f, 1.5f));
            if (p < 0) break;
            vz[p] = MathUtils.random(18f, 40f) * scale;
            turb(p, 10f * scale, MathUtils.random(3f, 6f));
            float sz = MathUtils.random(3f, 5f) * scale;
            size(p, sz, sz, sz * .5f, sz * .5f);
            colors(p, 1f, .97f, .80f, .9f, 1f, .93f, .36f, 0f);
        }
        // A short ground glow centred on the landing point.
        int r = spawn(T_BLOB, T_RING, true, x, y, 0f, 0.45f);       // a small golden ground glow
        if (r >= 0) { ground[r] = true; size(r, scale * 8f, scale * 5f, scale * 54f, scale * 30f);
            colors(r, 1f, .97f, .82f, .8f, 1f, .93f, 0.28800002f, 0f); }
    }

    /** Fire spells: heat bursts rising off the ground. */
    public void fireBurst(float x, float y, boolean big) {
        // The loop's n is a local flame count that shadows the particle count field. A big burst
        // makes seven flames at scale 0.4 plus a pulse; a small one makes two at 0.3.
        float scale = big ? 0.4f : 0.3f;
        for (int i = 0, n = big ? 7 : 2; i < n; i++) flame(x + MathUtils.random(-6f, 6f), y + MathUtils.random(-4f, 4f), 0f, scale, 0f, true);
        if (big) pulse(x, y + 14f, 1f, .52f, .12f, 120f, 2.1f);
    }

    /** Water/ice splash: a puddle, spray puffs and shards. */
    public void splash(float x, float y, boolean ice, boolean big) {
        // r and g tint only the shards below; ice selects the lighter, frostier values.
        float scale = big ? 0.4f : 0.28f;
        float r = ice ? .55f : .18f, g = ice ? .90f : .68f;
        // Spawned before the spray, so within the ground pass it is drawn earlier and sits
        // underneath.
        int p = spawn(K_PUDDLE, T_PUDDLE, false, x, y, 0f, big ? 2.2f : 1.4f);   // drawn first = underneath
        if (p >= 0) { ground[p] = true;
            size(p, 22f * scale, 12f * scale, 120f * scale, 64f * scale);
            colors(p, ice ? .6f : .14f, ice ? .88f : .62f, .95f, .75f, ice ? .5f : .08f, ice ? .8f : .45f, .85f, 0f); }
        // Spray puffs have light gravity and heavy drag (4.5) so they settle quickly.
        for (int d = 0, n = big ? 6 : 2; d < n; d++) {                         // spray puffs settling with gravity
            int q = spawn(K_PLAIN, T_SMOKE, false, x + MathUtils.random(-10f, 10f) * scale,
                    y + MathUtils.random(-6f, 6f) * scale, 2f, MathUtils.random(0.22f, 0.45f));
            if (q < 0) break;
            vx[q] = MathUtils.random(-65f, 85f) * scale;
            vy[q] = MathUtils.random(-40f, 40f) * scale;
            vz[q] = MathUtils.random(15f, 55f) * scale;
            grav[q] = 380f * scale; drag[q] = 4.5f;
            float sz = MathUtils.random(14f, 24f) * scale;
            size(q, sz, sz * 0.65f, sz * 1.4f, sz * 0.65f * 1.2f);
            colors(q, .92f, .98f, 1f, .9f, .45f, .85f, 1f, 0f);
        }
        // Shards start at scale*4 height and take the K_DROP landing rule in update(): one hard
        // bounce, otherwise they end.
        for (int s = 0, n = big ? (Juice.lots() ? 18 : 9) : 4; s < n; s++) {   // angular shards
            int q = spawn(K_DROP, T_DROP, false, x, y, scale * 4f, MathUtils.random(0.35f, 0.68f));
            if (q < 0) break;
            orient[q] = true;
            float a = MathUtils.random(MathUtils.PI2);
            float spd = MathUtils.random(45f, 165f) * scale;
            vx[q] = MathUtils.cos(a) * spd; vy[q] = MathUtils.sin(a) * spd * 0.65f;
            vz[q] = MathUtils.random(110f, 250f) * scale;
            grav[q] = 980f * scale; bounce[q] = 0.35f;
            size(q, MathUtils.random(9f, 15f) * scale, MathUtils.random(5f, 8.5f) * scale, 5f * scale, 3f * scale);
            // Shards end at 20% alpha rather than zero, so they remain faintly visible until they
            // expire.
            colors(q, .27f + r, Math.min(1f, .20f + g), 1f, .95f, r, g, .96f, .20f);
        }
        // Only big splashes light the scene.
        if (big) pulse(x, y + 14f, 0.25f, 0.75f, 0.95f, 100f, 1.2f);
    }

    /** Starts a water jet from the muzzle to the target; its droplets are
     *  emitted by update() in fixed steps while the jet lasts. */
    public void waterJet(float fromX, float fromY, float fromZ, float toX, float toY, boolean ice) {
        // Takes the first free jet slot; with all six busy the whole call does nothing, including
        // the puddle and the pulse.
        int slot = -1;
        for (int j = 0; j < JETS; j++) if (jt[j] <= 0f) { slot = j; break; }
        if (slot < 0) return;
        jsx[slot] = fromX; jsy[slot] = fromY; jsz[slot] = fromZ;
        // Zeroing the accumulator makes the first droplets come out after one full step.
        jtx[slot] = toX; jty[slot] = toY; jt[slot] = JET_T; jacc[slot] = 0f; jice[slot] = ice;
        // puddle at the target
        int m = spawn(K_PUDDLE, T_PUDDLE, false, toX, toY, 0f, 2.6f);
        if (m >= 0) { ground[m] = true; size(m, 22f * 0.4f, 12f * 0.4f, 58f, 31.2f);
            colors(m, ice ? .6f : .14f, ice ? .88f : .62f, .95f, .8f, ice ? .5f : .08f, ice ? .8f : .45f, .82f, 0f); }
        pulse(toX, toY + 14f, 0.25f, 0.75f, 0.95f, 100f, 1.2f);
    }

    /** One fixed step of jet j: three droplets launched from the muzzle toward the target. */
    private void jetStep(int j) {
        // Skips the step unless at least six slots remain, leaving room for its three droplets.
        if (n > cap() - JETS) return;
        // Distance in the ground plane only; the muzzle height is handled by the vz solve.
        float d = (float) Math.sqrt((jtx[j] - jsx[j]) * (jtx[j] - jsx[j]) + (jty[j] - jsy[j]) * (jty[j] - jsy[j]));
        // Example flight times: d = 40 gives 0.40 s, d = 100 gives 0.55 s, d of 20 or less is held
        // at 0.35 s, and d of 140 or more at 0.65 s.
        float time = MathUtils.clamp(d / 400f + 0.3f, 0.35f, 0.65f);   // flight time grows with distance
        for (int c = 0; c < 3; c++) {
            float st = time * MathUtils.random(0.9f, 1.1f);             // natural per-stream scatter
            float ox = jsx[j] + MathUtils.random(-2f, 2f), oy = jsy[j] + MathUtils.random(-2f, 2f),
                  oz = jsz[j] + MathUtils.random(-2f, 2f);
            // aim points scatter in x/y only
            float tx = jtx[j] + MathUtils.random(-5f, 5f), ty = jty[j] + MathUtils.random(-3f, 3f);
            // Life outlasts the flight by 0.25 s so the droplet reaches the landing test in
            // update() before it expires.
            int p = spawn(K_JET, T_DROP, false, ox, oy, oz, st + .25f);
            if (p < 0) return;
            orient[p] = true;
            grav[p] = JET_G;
            // Constant horizontal speed that covers the distance to the scattered aim point in st
            // seconds.
            vx[p] = (tx - ox) / st;
            vy[p] = (ty - oy) / st;
            // From oz + vz*t - 0.5*g*t^2 = 0. Example: oz = 20 and st = 0.5 give (112.5 - 20) /
            // 0.5 = 185 units/s upward.
            vz[p] = (0.5f * JET_G * st * st - oz) / st;   // lands at ground level in exactly st seconds
            size(p, MathUtils.random(28f, 42f) * 0.4f, MathUtils.random(13f, 20f) * 0.4f,
                    MathUtils.random(28f, 42f) * 0.4f * 1.25f, MathUtils.random(13f, 20f) * 0.4f * .85f);
            // The first of each three droplets is the white-blue core; the other two take the ice
            // or water tint.
            if (c == 0) colors(p, .85f, .97f, 1f, .92f, .55f, .88f, 1f, .70f);           // pressurised white-blue core
            else if (jice[j]) colors(p, .6f, .9f, 1f, .88f, .5f, .82f, .98f, .75f);
            else colors(p, .18f, .68f, .96f, .88f, .12f, .55f, .88f, .75f);
        }
    }

    /** Jet droplet lands: maybe a splash puff, then 1-3 shards; no light pulse. */
    private void jetImpact(int i) {
        // The position is read before anything else; zeroing life makes the next update remove the
        // droplet.
        float px = x[i], py = y[i];
        life[i] = 0f;
        // The droplet is removed even when there is no room for the debris.
        if (n > cap() - 6) return;
        // About 65% of landings add a spray puff with the same motion as a scale-0.4 splash().
        if (MathUtils.randomBoolean(0.65f)) {
            int p = spawn(K_PLAIN, T_SMOKE, false, px + MathUtils.random(-10f, 10f) * .4f, py + MathUtils.random(-6f, 6f) * .4f,
                    2f, MathUtils.random(0.22f, 0.45f));
            if (p >= 0) {
                vx[p] = MathUtils.random(-65f, 85f) * .4f; vy[p] = MathUtils.random(-40f, 40f) * .4f; vz[p] = MathUtils.random(15f, 55f) * .4f;
                grav[p] = 380f * .4f; drag[p] = 4.5f;
                float sz = MathUtils.random(14f, 24f) * .4f;
                size(p, sz, sz * .65f, sz * 1.4f, sz * .78f);
                colors(p, .92f, .98f, 1f, .9f, .45f, .85f, 1f, 0f);
            }
        }
        // MathUtils.random(1, 3) is inclusive, so each landing adds one to three shards. Gravity
        // 392 equals 980*0.4, matching splash() shards at scale 0.4.
        for (int s = 0, n = MathUtils.random(1, 3); s < n; s++) {    // shards fan out from the point of impact
            int p = spawn(K_DROP, T_DROP, false, px, py, 1.6f, MathUtils.random(0.35f, 0.68f));
            if (p < 0) break;
            orient[p] = true;
            float a = MathUtils.random(MathUtils.PI2), spd = MathUtils.random(45f, 165f) * 0.4f;
            vx[p] = MathUtils.cos(a) * spd; vy[p] = MathUtils.sin(a) * spd * 0.65f;
            vz[p] = MathUtils.random(110f, 250f) * .4f;
            grav[p] = 392f; bounce[p] = 0.35f;
            size(p, MathUtils.random(9f, 15f) * .4f, MathUtils.random(5f, 8.5f) * .4f, 2f, 1.2f);
            colors(p, .45f, .88f, 1f, .95f, .2f, .68f, .96f, .20f);
        }
    }

    /** Arcane nova: purple rings + radial sparks. */
    public void arcaneNova(float x, float y, boolean big) {
        // Big novas use scale 0.4 and two rings; small ones use scale 0.25 and one ring.
        float scale = big ? 0.4f : 0.25f;
        for (int i = 0, w = big ? 2 : 1; i < w; i++) {
            // The second ring starts raised by 18*scale, which draw() shows as shifted up the
            // screen.
            int p = spawn(T_BLOB, T_RING, true, x, y, i * 18f * scale, 0.55f + i * 0.2f);
            if (p < 0) break;
            ground[p] = true;
            // End widths: big rings reach 136 and 168 px, and a small ring 51 px.
            float sz = (340f + i * 80f) * scale * (big ? 1f : 0.6f);
            size(p, 24f * scale, 14f * scale, sz, sz * 0.55f);
            colors(p, .85f, .40f, 1f, .95f, .25f, .85f, 1f, 0f);
        }
        for (int i = 0, sp = big ? (Juice.lots() ? 40 : 20) : 6; i < sp; i++) {   // the burst: a full ring of magic
            int p = spawn(T_BLOB, T_BLOB, true, x, y, MathUtils.random(12f, 42f) * scale, MathUtils.random(0.65f, 1.15f));
            if (p < 0) break;
            // Angles are evenly spaced round the circle with plus or minus 0.08 rad jitter, so the
            // burst forms a full ring.
            float a = (i / (float) sp) * MathUtils.PI2 + MathUtils.random(-0.08f, 0.08f);
            float sv = MathUtils.random(130f, 290f) * scale;
            vx[p] = MathUtils.cos(a) * sv; vy[p] = MathUtils.sin(a) * sv * .7f;
            // Vertical speed can be negative and these particles have no gravity, so some drift
            // down while others rise.
            vz[p] = MathUtils.random(-25f, 95f) * scale;
            float sz = MathUtils.random(22f, 34f) * scale;
            size(p, sz, sz, 4f * scale, 4f * scale);
            colors(p, .95f, .55f, 1f, 1f, .2f, .9f, 1f, 0f);
        }
        if (big) pulse(x, y + 14f, 0.78f, 0.30f, 1f, 130f, 2.4f);
    }

    /** Wind swirl: a rising vortex with green streaks. */
    public void windSwirl(float x, float y, boolean big) {
        float scale = big ? 0.4f : 0.25f;
        // Big swirls use 28 or 55 particles depending on Juice.lots(), small ones 8.
        for (int i = 0, sp = big ? (Juice.lots() ? 55 : 28) : 8; i < sp; i++) {   // the vortex: spiralling up and stretching out
            // Every fourth particle is a green streak drawn in the alpha pass; the rest are
            // additive.
            boolean streak = i % 4 == 0;
            int p = spawn(K_SPIRAL, T_BLOB, !streak, x, y,
                    MathUtils.random(0f, 25f) * scale, MathUtils.random(0.7f, 1.35f));
            if (p < 0) break;
            cx[p] = x; cy[p] = y;
            ang[p] = MathUtils.random(MathUtils.PI2);
            angV[p] = MathUtils.random(7f, 13f);
            rad[p] = MathUtils.random(18f, 45f) * scale;
            // A positive radius rate makes the vortex widen as it climbs.
            radV[p] = MathUtils.random(35f, 75f) * scale;
            vz[p] = MathUtils.random(95f, 210f) * scale;
            if (streak) {
                float sz = MathUtils.random(10f, 15f) * scale;
                size(p, sz, sz * 0.6f, 6f * scale, 4f * scale);
                // Streaks tumble at up to 240 degrees per second; the blades keep a near-level
                // tilt.
                rot[p] = MathUtils.random(360f); vrot[p] = MathUtils.random(-240f, 240f);
                colors(p, .45f, .95f, .35f, .95f, .25f, .75f, .25f, 0f);
            } else {
                size(p, MathUtils.random(28f, 48f) * scale, 8f * scale, 14f * scale, 4f * scale);
                rot[p] = MathUtils.random(-10f, 10f);
                colors(p, .85f, 1f, .92f, .65f, .55f, .95f, .80f, 0f);
            }
        }
        if (big) pulse(x, y + 14f, 0.65f, 1f, 0.8f, 100f, 1.6f);
    }

    /** Torrent: drops in the given colour rain down from above. */
    public void torrent(float x, float y, boolean big, float r, float g, float b) {
        float scale = big ? 0.4f : 0.25f;
        // Big torrents drop 45 or 90 drops, small ones 10.
        for (int i = 0, rain = big ? (Juice.lots() ? 90 : 45) : 10; i < rain; i++) {
            // Taking the square root of a uniform random value spreads the start points evenly
            // over the disc instead of bunching them at the centre.
            float a = MathUtils.random(MathUtils.PI2), ring = MathUtils.random(0f, 28f) * scale * (float) Math.sqrt(MathUtils.random());
            int p = spawn(K_TORRENT, T_BLOB, true, x + MathUtils.cos(a) * ring, y + MathUtils.sin(a) * ring * .65f,
                    220f * scale + MathUtils.random(-35f, 45f) * scale, MathUtils.random(1.1f, 1.8f));
            if (p < 0) break;
            vx[p] = MathUtils.cos(a) * ring * .8f + MathUtils.random(-15f, 15f) * scale;
            vy[p] = MathUtils.sin(a) * ring * .5f + MathUtils.random(-10f, 10f) * scale;
            // A downward launch combined with strong gravity gives a fast fall, which draw()
            // stretches.
            vz[p] = MathUtils.random(-280f, -150f) * scale;      // downward launch, hard gravity
            grav[p] = 1350f * scale;
            size(p, MathUtils.random(22f, 36f) * scale, MathUtils.random(45f, 75f) * scale,
                    MathUtils.random(22f, 36f) * scale * 1.4f, 16f * scale);
            // Lightened start colour, the given colour at 45% of life via middle(), and a darker
            // end colour.
            colors(p, Math.min(1f, r + .3f), Math.min(1f, g + .2f), Math.min(1f, b + .1f), .85f, r * .6f, g * .3f, b, 0f);
            middle(p, r, g, b, .75f);
        }
        if (big) pulse(x, y + 20f, r, g, b, 140f, 2.4f);
    }

    /** Torrent drop lands: it becomes a plain particle that either bounces
     *  back up or spreads out flat. */
    private void torrentImpact(int i, float impact) {
        // Spread speed scales with landing speed: impact 150 keeps 32-100 units/s, while impact
        // 300 doubles it.
        float a = MathUtils.random(MathUtils.PI2), sp = MathUtils.random(80f, 250f) * 0.4f * (impact / 150f);
        vx[i] = MathUtils.cos(a) * sp; vy[i] = MathUtils.sin(a) * sp * .65f;
        // Now plain, so any later landing uses update()'s generic bounce or stop branch.
        kind[i] = K_PLAIN;                                   // becomes a thrown-up bead
        // About 45% of drops become round beads that bounce at 30%; the rest lie flat with drag
        // 2.6 and zero vz, so the generic branch keeps them on the ground.
        if (MathUtils.randomBoolean(0.45f)) {
            vz[i] = MathUtils.random(95f, 250f) * 0.4f; bounce[i] = .3f;
            float d = MathUtils.random(14f, 24f) * 0.4f;
            // Equal start and end sizes hold the size fixed for the rest of the drop's life.
            w1[i] = w0[i] = d; h1[i] = h0[i] = d;
        } else {
            vz[i] = 0f; bounce[i] = 0f; drag[i] = 2.6f;
            float d = MathUtils.random(28f, 46f) * 0.4f;
            w1[i] = w0[i] = d; h1[i] = h0[i] = d * 0.55f;
        }
    }

    /**
     * Drops every particle and stops all jets, the level-up and the light; array contents stay and
     * spawn() overwrites them.
     */
    public void clear() {
        n = 0;
        for (int j = 0; j < JETS; j++) jt[j] = 0f;
        levelT = 0f;
        lightI = 0f;
    }

    /**
     * Frees the GPU texture and clears the static current field only if it still points at this
     * engine.
     */
    public void dispose() {
        atlas.dispose();
        if (current == this) current = null;
    }

    // =================================================================
    // PROCEDURAL ATLAS - one 448x64 strip, seven soft sprites
    // =================================================================

    private static Texture buildAtlas() {
        // Seven 64 px cells in one row, matching the regions cut in the constructor.
        Pixmap p = new Pixmap(64 * 7, 64, Pixmap.Format.RGBA8888);
        // With blending off, drawPixel stores alpha as given instead of compositing it over
        // existing pixels.
        p.setBlending(Pixmap.Blending.None);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                // Coordinates normalised to -1..1 from the cell centre at 31.5, so d = 1 is the
                // inscribed circle.
                float dx = (x - 31.5f) / 31.5f, dy = (y - 31.5f) / 31.5f;
                float d2 = dx * dx + dy * dy, d = (float) Math.sqrt(d2);
                // 0: soft round blob
                float a0 = d2 >= 1f ? 0f : (float) Math.pow(1f - d2, 2.2);
                p.drawPixel(x, y, rgba(1f, 1f, 1f, a0));
                // 1: fire tongue - width follows a sine profile down the page
                float tx = (x - 31.5f) / (((float) Math.sin(y / 63f * Math.PI * .85) * 0.78f + 0.2f) * 31.5f);
                float ty = (y - 36f) / 30f;
                // Vertical distance weighted 0.75, so the tongue shape is longer than it is wide.
                float e = tx * tx + ty * ty * .75f;
                float a1 = e >= 1f ? 0f : (float) Math.pow(1f - e, 1.8);
                p.drawPixel(x + 64, y, rgba(1f, 1f, 1f, a1));
                // 2: smoke - wispy, breaking up for texture
                float wisp = MathUtils.sin(x * 0.35f) * .18f * MathUtils.cos(y * 0.35f) + .82f;
                float a2 = d >= 1f ? 0f : (float) Math.pow(1f - d, 1.5) * wisp;
                p.drawPixel(x + 128, y, rgba(1f, 1f, 1f, a2));
                // 3: ring - bright annulus, faint fill for thickness
                float ring = Math.max(0f, 1f - Math.abs(d - 0.72f) / 0.24f);
                float a3 = Math.min(1f, ring * ring + (d < 0.72f ? (1f - d) * .28f : 0f));
                p.drawPixel(x + 192, y, rgba(1f, 1f, 1f, a3));
                // 4: sparkle - 4-point star
                float sx = Math.abs(dx), sy = Math.abs(dy);
                // Two crossed bars, each 3.5 times narrower across than along, plus a round glow,
                // clamped to 1.
                float a4 = Math.min(1f, Math.max(0f, 1f - sx * 3.5f) * Math.max(0f, 1f - sy) +
                        Math.max(0f, 1f - sy * 3.5f) * Math.max(0f, 1f - sx) +
                        (d >= 1f ? 0f : (float) Math.pow(1f - d, 2.6)));
                p.drawPixel(x + 256, y, rgba(1f, 1f, 1f, a4));
                // 5: water drop - teardrop lying along x, bluish tint
                float along = x / 63f;
                float halfW = Math.max(0.05f, (float) (Math.pow(along, .55) * Math.pow(1f - along, .32) * 1.55));
                float px = (y - 31.5f) / (halfW * 26f), fade = Math.abs(px);
                // Columns within 4% of either end are cleared so the tips do not smear.
                if (along > .04f && along < .96f && fade <= 1f) {
                    // Opacity 0.92 inside, fading linearly across the outer 15% of the width.
                    float a5 = fade > .85f ? (1f - fade) / .15f : .92f;
                    // white highlight stripe off-centre, the rest shades toward blue at the edges
                    float spine = along > .45f && along < .85f && px > -.65f && px < -.2f ? 1f : (1f - fade) * .25f + .75f;
                    p.drawPixel(x + 320, y, rgba(spine, spine, 1f, a5));
                } else {
                    // Pixels outside the drop are written as fully transparent.
                    p.drawPixel(x + 320, y, 0);
                }
                // 6: puddle - a bright rim plus a highlight patch, bluish fill
                float rx = (x - 31.5f) / 30f, ry = (y - 31.5f) / 30f;
                float rr = (float) Math.sqrt(rx * rx + ry * ry);
                if (rr <= 1f) {
                    boolean rim = rr > 0.84f && rr < 0.96f;
                    boolean core = rx > -0.45f && rx < 0.25f && ry > -0.55f && ry < -0.25f;
                    float tone = rim || core ? 1f : 0.72f;
                    // The outer 6% fades to zero; the rim band uses 0.88 alpha and the fill 0.68,
                    // with the rim and the upper highlight patch drawn white and the fill
                    // blue-tinted.
                    p.drawPixel(x + 384, y, rgba(tone, tone, 1f, rr > 0.94f ? (1f - rr) / 0.06f : rim ? 0.88f : 0.68f));
                } else {
                    p.drawPixel(x + 384, y, 0);
                }
            }
        }
        // The pixels are uploaded to the GPU here, which is why the Pixmap can be disposed right
        // after.
        Texture t = new Texture(p);
        // Linear filtering keeps the sprites smooth when they are scaled far from 64 px.
        t.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        p.dispose();
        return t;
    }

    /**
     * Packs a colour as RGBA8888 with red in the top byte, each channel truncated and clamped to
     * 0..255; for example an alpha of 0.5 becomes 127.
     */
    private static int rgba(float r, float g, float b, float a) {
        return (MathUtils.clamp((int) (r * 255f), 0, 255) << 24)
                | (MathUtils.clamp((int) (g * 255f), 0, 255) << 16)
                | (MathUtils.clamp((int) (b * 255f), 0, 255) << 8)
                | MathUtils.clamp((int) (a * 255f), 0, 255);
    }

    /** Most recently created engine, cleared again when it is disposed. */
    public static ParticleEngine25D current;
}
