/*
 * Builds two lookup tables when the class loads: spell effects keyed by effect id and missiles
 * keyed by missile id. Both maps are then handed to RavionSpellFx.register. Each Effect pairs a
 * duration with a Draw lambda that takes the target p, the elapsed time t and a centre point. The
 * lambda works out particle positions and alphas from t and from seeded p.rng draws. Shared
 * builders (mBurst, mHit, mZap, mSmoke, mSlash, mRings, mSound, magicM) and helpers (radialBlob,
 * directionalBlob, cres, thickZig, rockFall, mSpikes, mVines) keep the per-id lambdas short. A
 * Missile combines a Head with an optional Trail and Impact. Its draw follows a possibly arcing
 * path while airborne, then runs the impact on a clock that restarts at landing, so palettes,
 * trails and impacts must be assigned before the missiles that store them.
 */
package com.renrarel.client.effects.fx;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Procedural pixel-art spell effects and missiles, looked up by effect id and missile id.
 */
public final class RavionFx {
    /**
     * Dark outline colour (0x140e0c) used by the p.pass outline passes.
     */
    static final int OUT = 1314316;
    /**
     * Float constant for π. It scales launch angles as (…)·−PI so they point up the screen, and
     * cres uses sin(u·PI) to make its band thickest mid-arc.
     */
    static final float PI = 3.1415927F;

    // Four-step flat palettes (highlight -> shadow).
    static final int[] F_FIRE = {16774850, 16760906, 16739615, 11741455};
    /**
     * The F_ palettes have four entries each, brightest first. Trails and pop impacts index them
     * directly; for example T_DEATH reads F_DEATH[3], and T_FIRE's rampAt can reach index 3. A
     * shorter F_ array would throw when those draw.
     */
    static final int[] F_ICE = {16777215, 12907263, 7326450, 3112128};
    static final int[] F_ENERGY = {16777215, 14862079, 10909951, 5976016};
    static final int[] F_EARTH = {15982502, 13214555, 9069106, 5059608};
    static final int[] F_POISON = {15925171, 12120126, 6141226, 2909723};
    static final int[] F_HOLY = {16777215, 16774080, 16766298, 12816162};
    static final int[] F_DEATH = {16748416, 13837868, 6163481, 1443080};
    static final int[] F_GREEN = {16777215, 14221264, 6283387, 2001988};
    static final int[] F_PURPLE = {16049919, 13871359, 10112992, 5578895};
    static final int[] F_CYAN = {16777215, 13172726, 6285014, 2068360};

    // Blob ramps (highlight -> shadow).
    static final int[] B_FIRE = {16776160, 16765770, 16747039, 13910031, 8002570};
    /**
     * The end index 5 is exclusive. B_FIRE1 holds entries 1–4, B_FIRE2 entries 2–4, and B_FIRE3
     * only entries 3–4.
     */
    static final int[] B_FIRE1 = Arrays.copyOfRange(B_FIRE, 1, 5);
    /**
     * B_FIRE has five entries, unlike B_SMOKE, B_DEATH, B_POISON, B_MANA and B_RED with four. That
     * is why it can serve as an mBurst ramp and as the source of D_FIRE, while the four-entry blob
     * ramps are passed only where no dropHighlight or ramp[4] read happens.
     */
    static final int[] B_FIRE2 = Arrays.copyOfRange(B_FIRE, 2, 5);
    static final int[] B_FIRE3 = Arrays.copyOfRange(B_FIRE, 3, 5);
    /**
     * Smoke ramp used as mBurst's smoke argument, as the ramp of the mSmoke clouds 3 and 68, in
     * SMOKE_WIND, and directly as a blob ramp for the rising smoke in effects 7 and 16.
     */
    static final int[] B_SMOKE = {10790060, 7631998, 5131863, 2763313};
    static final int[] B_DEATH = {5124948, 2758448, 1313305, 328200};
    static final int[] B_POISON = {14221162, 9425198, 5216802, 1519625};
    static final int[] B_MANA = {16777215, 11130111, 5215231, 1982366};
    static final int[] B_RED = {16777215, 16757672, 16730685, 9048608};

    // Five-step ramps; index 4 is the outline colour.
    static final int[] R_ENERGY = {16777215, 15126783, 10909951, 5976016, 2363486};
    /**
     * Several effects pass entry 4 of an R_ ramp to p.pass inside the five-pass loops and draw
     * with entries 0–2 afterwards. An array used that way must keep all five entries.
     */
    static final int[] R_PURPLE = {16777215, 15255807, 11561704, 6957736, 2756168};
    static final int[] R_YELLOW = {16777215, 16775080, 16769084, 12884480, 4863488};
    static final int[] R_HOLY = {16777215, 16774856, 16766298, 12816162, 5914120};
    static final int[] R_ICE = {16777215, 12907263, 7326450, 3112128, 995422};
    static final int[] R_WATER = {16777215, 12577023, 5944560, 2780597, 994906};
    static final int[] R_MANA = {16777215, 11130111, 5215231, 1982366, 925264};
    static final int[] R_RED = {16777215, 16757672, 16730685, 9048608, 3802120};
    static final int[] R_GREEN = {16777215, 13172672, 5230698, 2001988, 670234};
    static final int[] R_GOLD = {16777215, 16773552, 16763196, 11566354, 4861952};
    static final int[] R_PINK = {16777215, 16765422, 16740296, 11676550, 4853302};
    static final int[] R_CYAN = {16777215, 13172726, 6285014, 2068360, 670264};
    static final int[] R_WHITE = {16777215, 16053503, 13158622, 9079464, 3355466};
    static final int[] R_BLOOD = {16765136, 16734810, 14032671, 9047309, 3801859};
    static final int[] R_EARTH = {16773312, 14730378, 11043146, 7031332, 3022348};
    static final int[] R_STONE = {15129803, 12103070, 8747628, 5919304, 2762272};
    static final int[] R_CANDY = {16777215, 16766696, 16748480, 13191814, 5904954};
    static final int[] R_CHOC = {15784373, 12880474, 9065776, 5911064, 2363914};
    static final int[] R_DARK = {9075350, 5917286, 3812420, 1971238, 525324};
    static final int[] R_POISON = {15925171, 14221162, 9425198, 5216802, 1519625};

    // Ramps shifted down one step (highlight dropped).
    static final int[] D_POISON = dropHighlight(R_POISON);
    /**
     * Each D_ ramp is built once at class load as a new four-entry array. Effects can share it
     * without calling dropHighlight on every frame, and its entries 0–3 line up with the
     * four-entry blob and spike ramps.
     */
    static final int[] D_ICE = dropHighlight(R_ICE);
    static final int[] D_EARTH = dropHighlight(R_EARTH);
    static final int[] D_STONE = dropHighlight(R_STONE);
    static final int[] D_ENERGY = dropHighlight(R_ENERGY);
    static final int[] D_HOLY = dropHighlight(R_HOLY);
    static final int[] D_CYAN = dropHighlight(R_CYAN);
    /**
     * D_FIRE is B_FIRE without its first entry: {16765770, 16747039,
     * 13910031, 8002570}.
     */
    static final int[] D_FIRE = dropHighlight(B_FIRE);
    static final int[] D_BLOOD = dropHighlight(R_BLOOD);
    static final int[] D_GREEN = dropHighlight(R_GREEN);
    /**
     * Four-entry dust ramp for the puffs in effects 10, 35 and 294 and for the landing dust in
     * rockFall.
     */
    static final int[] DUST = {13616296, 11049338, 8023122, 3813926};
    static final int[] SNOW = {16777215, 15135484, 12113648, 5929626};
    /**
     * Mist ramp for the shatter phase of the ice spike effects 42 and 53, drawn after the shards
     * at falling alpha.
     */
    static final int[] FROST = {16777215, 14677759, 11132146, 5935024};
    /**
     * Holds the same four values as F_DEATH under its own name. It is passed to shadedDiamond by
     * the death missiles 11 and 32.
     */
    static final int[] RED_DIA = {16748416, 13837868, 6163481, 1443080};
    /**
     * Six rows of seven characters; heartOn reads '1' as a filled cell. Its bounds checks assume
     * exactly this size, so each row must stay seven characters long and the array six rows.
     */
    private static final String[] HEART = {"0110110", "1111111", "1111111", "0111110", "0011100", "0001000"};
    /**
     * Effect table keyed by id. The static block below fills it with FX.put, and effect(id) reads
     * it. A put under an id already present would replace the earlier effect.
     */
    private static final Map<Integer, Effect> FX = new HashMap<>();
    /**
     * Public list of ids; each of its entries below 1000 has an FX.put in the static block of this
     * class.
     */
    public static final int[] BY_USE = {13, 14, 18, 7, 21, 12, 16, 38, 17, 9, 35, 39, 37, 15, 5, 3, 42, 44, 10, 50, 48,
            6, 46, 4, 1, 2, 40, 45, 47, 43, 26, 1043, 1044, 1045, 1061, 1062, 1001, 1005, 1015, 1018, 1081};
    /**
     * Created before the static block runs, so effect 1 can draw it first. chips is 0, so it draws
     * only the core blob and cross flash for 0.3 s, with spread 1 and seed 1.
     */
    private static final Effect HIT_BLOOD = mHit(R_BLOOD, 0, 0.3F, 1.0F, 1);
    /**
     * A 0.6 s burst at scale 0.7 with eight sparks, no shine ring and no smoke. Effect 184 draws
     * it under its twinkles.
     */
    private static final Effect PIXIE = mBurst(R_PINK, 0.6F, 0.7F, 8, false, null);
    /**
     * Non-burst smoke over 0.7 s: three puffs seeded 5, jittered across 12 px, drifting 10 px
     * right and rising 6 px over their life. minR is 2 and growth 2.5. Effect 39 draws it after
     * its gust strokes.
     */
    private static final Effect SMOKE_WIND = mSmoke(B_SMOKE, 0.7F, 3, 5, false, 12.0F, 10.0F, 6.0F, 2.0F, 2.5F);
    /**
     * Five hits that differ only in seed 0–4. Each has two chips, lasts 0.25 s and uses spread
     * 0.6.
     */
    private static final Effect[] FLURRY = {mHit(R_WHITE, 2, 0.25F, 0.6F, 0),
            mHit(R_WHITE, 2, 0.25F, 0.6F, 1), mHit(R_WHITE, 2, 0.25F, 0.6F, 2),
            mHit(R_WHITE, 2, 0.25F, 0.6F, 3), mHit(R_WHITE, 2, 0.25F, 0.6F, 4)};
    /**
     * Blank finals assigned once in the static block. Java rejects any read by simple name there
     * before the assignment, so the order of assignments below is checked at compile time.
     */
    static final Trail T_FIRE;
    static final Trail T_ICE;
    static final Trail T_ENERGY;
    static final Trail T_EARTH;
    static final Trail T_LEAF;
    static final Trail T_POISON;
    static final Trail T_HOLY;
    static final Trail T_DEATH;
    static final Trail T_GHOST;
    static final Trail T_SNOW;
    static final Trail T_PURPLE;
    static final Trail T_STREAK;
    static final Impact CHIP;
    static final Impact DUST_IMP;
    /**
     * Smaller fire and candy bursts: scale 0.6, six sparks, 0.45 s and 0.4 s. BOOM and missile
     * 62's impact draw them 2 px above the hit point.
     */
    static final Effect BURST_FIRE_S;
    static final Effect BURST_CANDY_S;
    /**
     * Impact that reuses BURST_FIRE_S; its lambda is assigned after BURST_FIRE_S so the captured
     * field is already set.
     */
    static final Impact BOOM;
    /**
     * Pop impacts built by pop() from each four-entry F_ palette, one per element.
     */
    static final Impact P_FIRE;
    static final Impact P_ENERGY;
    static final Impact P_POISON;
    static final Impact P_DEATH;
    static final Impact P_ICE;
    static final Impact P_HOLY;
    static final Impact P_GREEN;
    static final Impact P_PURPLE;
    static final Impact P_CYAN;
    /**
     * Missile table keyed by missile id. It is created in the static block just before the first
     * addMissile call rather than at its declaration.
     */
    private static final Map<Integer, Missile> MIS;

    static {
        FX.put(1, newEffect(0.75F, (p, t, cx, cy) -> {
            HIT_BLOOD.draw(p, t, cx, cy);
            int[] ramp = D_BLOOD;
            float groundY = cy + 9.0F;
            for (int i = 0; i < 7; i++) {
                // Seed i·17 + 2 gives each droplet its own draws. The order of next() calls fixes
                // which value becomes the angle, the speed and, after landing, the puddle size.
                Rng rng = p.rng(i * 17 + 2);
                // (next·0.7 + 0.15)·−PI gives a negative angle, so sin(angle) is negative and the
                // droplet starts upward on screen. For example next 0.5 gives −0.5π, straight up.
                float angle = (rng.next() * 0.7F + 0.15F) * -PI;
                float speed = rng.next() * 25.0F + 30.0F;
                // vy is the initial vertical speed. With 85·t² of fall, solving cy + vy·t + 85t² =
                // groundY gives the positive root below (340 = 4·85, 170 = 2·85). For vy = −20 and
                // a 9 px drop, landT = (20 + √(400 + 3060))/170 ≈ 0.46 s.
                float vy = sin(angle) * speed;
                // Time at which the drop reaches the ground line.
                float landT = (float) ((-vy + Math.sqrt(vy * vy + (groundY - cy) * 340.0F)) / 170.0);
                if (t >= landT) {
                    // A landed drop fades from full at 0.35 s to nothing at 0.75 s.
                    p.setAlpha(clamp(1.0F - (t - 0.35F) / 0.4F, 0.0F, 1.0F));
                    // landX is taken at landT, so the puddle stays where the drop hit.
                    float landX = cx + cos(angle) * speed * landT;
                    // This third next() runs only once the droplet has landed, so it never shifts
                    // the angle and speed draws that come first.
                    float size = 1.8F + rng.next();
                    directionalBlob(p, landX, groundY, size, ramp, 0.45F, i, 0.0F, 0.13F, -1, -1);
                } else {
                    p.setAlpha(1.0F);
                    // In flight the droplet follows the same vy·t + 85t² path used for landT, so
                    // it meets its puddle's position exactly when the branch switches.
                    p.shadedDiamond(cos(angle) * speed * t + cx, vy * t + cy + 85.0F * t * t, 1.0F, ramp);
                }
            }
        }));
        // Mana gather: ten motes close on the centre, a core blob grows for 0.4 s, then four
        // diamonds burst outward between 0.4 and 0.65 s.
        FX.put(2, newEffect(0.65F, (p, t, cx, cy) -> {
            int[] ramp = R_MANA;
            int[] dither = dropHighlight(ramp);
            for (int i = 0; i < 10; i++) {
                Rng rng = p.rng(i * 5 + 1);
                float angle = i / 10.0F * Px.TAU + rng.next();
                // Each mote waits next·0.15 s before starting, then travels for 0.35 s. k is its
                // clamped progress, and rng.next() is called twice before it (angle, then delay).
                float k = clamp((t - rng.next() * 0.15F) / 0.35F, 0.0F, 1.0F);
                // Skips motes that have not started (k 0) or have already arrived (k 1).
                if (k <= 0.0F || k >= 1.0F) {
                    continue;
                }
                // Each mote is pulled inward from 16 px to the centre as k eases to 1.
                float radius = (1.0F - easeOut(k)) * 16.0F;
                p.setAlpha(k * 0.5F + 0.5F);
                // Motes sit on an ellipse 80% as tall as wide and switch from size 1 to size 2
                // once past halfway.
                p.shadedDiamond(cx + cos(angle) * radius, cy + sin(angle) * radius * 0.8F, k > 0.5F ? 2.0F : 1.0F, dither);
            }
            // build goes 0→1 over 0.4 s while the core radius grows from 1.5 to 5.5 px. At build 1
            // the core stops drawing, just as burstT becomes positive.
            float build = clamp(t / 0.4F, 0.0F, 1.0F);
            if (build < 1.0F) {
                p.setAlpha(1.0F);
                radialBlob(p, cx, cy, build * 4.0F + 1.5F, ramp, 1.0F, 0.0F, t * 10.0F, 0.2F);
            }
            // burstT opens a 0.25 s window from 0.4 s. The four diamonds move from 2 to 11 px out
            // at quarter steps offset 0.78 rad, sink by u²·5 and fade with 1 − u.
            float burstT = t - 0.4F;
            if (burstT > 0.0F && burstT < 0.25F) {
                float u = burstT / 0.25F;
                for (int i = 0; i < 4; i++) {
                    float angle = i / 4.0F * Px.TAU + 0.78F;
                    p.setAlpha(1.0F - u);
                    float radius = 9.0F * u + 2.0F;
                    p.shadedDiamond(cx + cos(angle) * radius, cy + sin(angle) * radius + u * u * 5.0F, 2.0F, dither);
                }
            }
        }));
        // Burst-mode smoke over 0.55 s: four puffs seeded 2 spread round a ring, rising 6 px, with
        // minR 3 and growth 3. drift is 0, and spread is not read in burst mode.
        FX.put(3, mSmoke(B_SMOKE, 0.55F, 4, 2, true, 12.0F, 0.0F, 6.0F, 3.0F, 3.0F));
        // White impact: a double-outlined diamond flash 2 px left of centre for 0.22 s, plus five
        // flecks thrown upward from 3 px right of centre.
        FX.put(4, newEffect(0.45F, (p, t, cx, cy) -> {
            int[] ramp = R_WHITE;
            int[] dither = dropHighlight(ramp);
            if (t < 0.22F) {
                float u = t / 0.22F;
                // Alpha 1 − u² keeps the flash near full early and drops it quickly near 0.22 s;
                // at u = 0.5 it is 0.75.
                p.setAlpha(1.0F - u * u);
                for (int pass = 0; pass < 5; pass++) {
                    p.pass(pass, ramp[4]);
                    float gx = cx - 2.0F;
                    p.diamondOutline(gx, cy, 6.0F, ramp[2]);
                    p.diamondOutline(gx, cy, 5.0F, ramp[2]);
                }
                float gx = cx - 2.0F;
                p.diamond(gx, cy, 4.0F, ramp[3]);
                p.diamond(gx, cy, 3.0F, ramp[2]);
                p.line(gx, cy - 3.0F, gx, cy + 3.0F, ramp[0]);
                p.pixel(cx - 4.0F, cy - 1.0F, ramp[0]);
            }
            // Angles are −π/2 plus (next − 0.5)·2.2, so next 0.5 sends a fleck straight up. The
            // flecks then fall back under 150·t².
            for (int i = 0; i < 5; i++) {
                Rng rng = p.rng(i * 11 + 3);
                float angle = (rng.next() - 0.5F) * 2.2F + -1.5707964F;
                float speed = rng.next() * 20.0F + 40.0F;
                // Alpha 1 − t/0.45 reaches zero exactly at the effect's 0.45 s duration.
                p.setAlpha(1.0F - t / 0.45F);
                p.shadedDiamond(cx + 3.0F + cos(angle) * speed * t, cy + sin(angle) * speed * t + 150.0F * t * t, 1.0F, dither);
            }
        }));
        // Large fire burst: 0.8 s, scale 1.2, 14 sparks, shine rings on, with B_SMOKE puffs.
        FX.put(5, mBurst(B_FIRE, 0.8F, 1.2F, 14, true, B_SMOKE));
        // Smaller fire burst: 0.6 s, scale 0.8, eight sparks, no shine ring, with the same smoke
        // ramp.
        FX.put(6, mBurst(B_FIRE, 0.6F, 0.8F, 8, false, B_SMOKE));
        // Campfire: a ground shadow and glow, three stacked flame blobs with flickering tongues,
        // smoke rising in the second half, and looping sparks.
        FX.put(7, newEffect(1.1F, (p, t, cx, cy) -> {
            float k = t / 1.1F;
            // env rises over the first 12% of the 1.1 s and falls after 62%. It scales the blob
            // radii, tongue lengths and spark alpha, so the fire grows in and dies down.
            float env = env(k, 0.12F, 0.62F);
            float groundY = cy + 11.0F;
            int[] ramp = B_FIRE;
            float flicker = t * 12.0F;
            // frame steps 12 times per second. It is passed as halo's last argument, and flicker
            // also phases the tongue lengths.
            int frame = floor(flicker);
            p.setAlpha(env * 0.45F);
            p.disc(cx, groundY - 1.0F, 12.0F, 2757128, 0.35F);
            p.setAlpha(0.28F * env);
            p.halo(cx, cy, 14.0F, 16739615, 1.0F, frame);
            // The flame body draws until 82% of the effect, smoke rises after 55%, and sparks stop
            // after 80%.
            if (k < 0.82F) {
                p.setAlpha(1.0F);
                float phase = t * 7.0F;
                // The three blobs stack 6, 12 and 19 px above groundY with radii 9.5, 7 and 4.5
                // times env. Seeds 1, 2 and 3 keep their shapes distinct, and the upper two sway
                // on sines of their own phases.
                radialBlob(p, cx, groundY - 6.0F, 9.5F * env, ramp, 0.72F, 1.0F, phase, 0.13F);
                float midX = sin(phase) * 1.2F + (cx - 2.0F);
                float phase2 = t * 9.0F;
                radialBlob(p, midX, groundY - 12.0F, env * 7.0F, ramp, 1.0F, 2.0F, phase2, 0.13F);
                radialBlob(p, sin(phase2) * 1.5F + (cx + 1.5F), groundY - 19.0F, env * 4.5F, ramp, 1.0F, 3.0F, t * 11.0F, 0.2F);
                // Each tongue row holds an x offset, a y, a base length and a fourth value passed
                // straight to p.tongue. The length swings ±3 px on sin(i·2 + flicker) and is
                // skipped when it drops to 1 px or less.
                float[][] tongues = {{-6.0F, groundY - 9.0F, 7.0F, 4.0F}, {6.0F, groundY - 8.0F, 6.0F, 4.0F},
                        {1.0F, groundY - 22.0F, 8.0F, 3.0F}};
                for (int i = 0; i < 3; i++) {
                    float len = env * (tongues[i][2] + sin(i * 2 + flicker) * 3.0F);
                    if (len > 1.0F) {
                        float[] tongue = tongues[i];
                        p.tongue(cx + tongue[0], tongue[1], len, tongue[3], F_FIRE, t, 1.3F * i);
                    }
                }
            }
            if (k > 0.55F) {
                float u = (k - 0.55F) / 0.45F;
                for (int i = 0; i < 4; i++) {
                    Rng rng = p.rng(i * 9 + 2);
                    p.setAlpha((1.0F - u) * 0.85F);
                    float sx = cx + (rng.next() - 0.5F) * 12.0F;
                    // Puffs climb 16 px across u and start 3 px higher per index, so the four
                    // stack instead of overlapping. The radius starts at 3–5.5 px, shrinks by 30%
                    // and gains 2·u.
                    directionalBlob(p, sx + sin(t * 3.0F + i) * 2.0F, groundY - 14.0F - u * 16.0F - i * 3,
                            (rng.next() * 2.5F + 3.0F) * (1.0F - 0.3F * u) + u * 2.0F, B_SMOKE, i, t * 2.0F);
                }
            }
            for (int i = 0; i < 10; i++) {
                Rng rng = p.rng(i * 41 + 8);
                // Each spark loops every 0.6 s from its own offset. The next() calls run before the k
                // check, so the seed order stays fixed.
                float phase = (t + rng.next() * 0.6F) % 0.6F;
                float u = phase / 0.6F;
                if (k > 0.8F) {
                    continue;
                }
                p.setAlpha((1.0F - u) * env);
                float sx = cx + (rng.next() - 0.5F) * 24.0F + sin(10.0F * phase + i) * 1.5F;
                float sy = groundY - 16.0F - phase * 28.0F;
                // Only sparks 0, 3, 6 and 9 get size 1, and only during the first quarter of their
                // loop. They switch from F_FIRE[0] to F_FIRE[1] after 35% of it.
                int size = u < 0.25F && i % 3 == 0 ? 1 : 0;
                p.sparkle(sx, sy, size, u < 0.35F ? F_FIRE[0] : F_FIRE[1], 16777215);
            }
        }));
        // Gold and green variants of the ring effect. Both ramps have five entries, as mRings'
        // dropHighlight and p.pass(ramp[4]) need.
        FX.put(8, mRings(R_GOLD));
        FX.put(9, mRings(R_GREEN));
        // Stone impact: a doubled ground ring spreading from 3 to 15 px, four crack rays for 0.16
        // s, and five dust puffs.
        FX.put(10, newEffect(0.5F, (p, t, cx, cy) -> {
            int[] ramp = R_STONE;
            float k = t / 0.5F;
            float fade = 1.0F - k;
            p.setAlpha(fade);
            for (int pass = 0; pass < 5; pass++) {
                p.pass(pass, OUT);
                // Two circles 1 px apart vertically give the ground ring a two-pixel thickness.
                // 0.4 is the same last argument used for other ground-level circles.
                p.circle(cx, cy + 6.0F, easeOut(k) * 12.0F + 3.0F, ramp[2], 0.4F);
                p.circle(cx, cy + 7.0F, easeOut(k) * 12.0F + 3.0F, ramp[2], 0.4F);
            }
            if (t < 0.16F) {
                float u = t / 0.16F;
                p.setAlpha(1.0F - u);
                for (int i = 0; i < 4; i++) {
                    // Rays sit at quarter steps offset 0.4 rad. Their inner end moves from 3 to 6
                    // px and their outer end from 7 to 12 px as u goes 0→1.
                    float angle = i / 4.0F * Px.TAU + 0.4F;
                    for (int pass = 0; pass < 5; pass++) {
                        p.pass(pass, OUT);
                        float inner = u * 3.0F + 3.0F;
                        float outer = 5.0F * u + 7.0F;
                        p.line(cx + cos(angle) * inner, cy + sin(angle) * inner, cx + cos(angle) * outer,
                                cy + sin(angle) * outer, 16777215);
                    }
                }
            }
            for (int i = 0; i < 5; i++) {
                // One next() per seed picks each puff's direction. Puffs move out from 4 to 13 px,
                // rise 4 px and grow from 1.8 to 4.3 px over the effect.
                float angle = p.rng(i * 13 + 5).next() * Px.TAU;
                p.setAlpha(0.85F * fade);
                directionalBlob(p, cx + cos(angle) * (9.0F * k + 4.0F), cy + 6.0F + sin(angle) * 2.0F - k * 4.0F, 2.5F * k + 1.8F,
                        DUST, i, 2.0F * t);
            }
        }));
        // Purple rise: a flat ground blob, nine motes climbing 28 px, and a vertical beam from
        // 0.42 s to 0.72 s.
        FX.put(11, newEffect(0.95F, (p, t, cx, cy) -> {
            int[] ramp = R_PURPLE;
            int[] dither = dropHighlight(ramp);
            float groundY = cy + 9.0F;
            float env = env(t / 0.95F);
            p.setAlpha(0.8F * env);
            radialBlob(p, cx, groundY, 10.0F, ramp, 0.38F, 0.0F, t * 4.0F, 0.05F);
            for (int i = 0; i < 9; i++) {
                Rng rng = p.rng(i * 7);
                float bx = cx + (rng.next() - 0.5F) * 16.0F;
                // phase loops 1.6 times per second from each mote's own offset, so a mote jumps
                // back to groundY when it wraps.
                float phase = (1.6F * t + rng.next()) % 1.0F;
                p.setAlpha((1.0F - phase) * env);
                // (i % 3 == 0 ? 1 : 0) + 1 gives size 2 to motes 0, 3 and 6 and size 1 to the
                // rest.
                p.shadedDiamond(bx, groundY - phase * 28.0F, (i % 3 == 0 ? 1 : 0) + 1, dither);
            }
            float beamT = t - 0.42F;
            if (beamT > 0.0F && beamT < 0.3F) {
                float u = beamT / 0.3F;
                float fade = 1.0F - u;
                p.setAlpha(fade);
                for (int pass = 0; pass < 5; pass++) {
                    p.pass(pass, ramp[4]);
                    // As u grows, the beam's top drops 5 px and its bottom, at top + height, rises
                    // 3 px, so it shortens from both ends while fading.
                    p.rect(cx - 2.0F, cy - 22.0F + 5.0F * u, 4.0F, 30.0F - 8.0F * u, ramp[1]);
                }
                // A 2 px ramp[0] core drawn inside the outlined 4 px body.
                p.rect(cx - 1.0F, cy - 22.0F + u * 5.0F, 2.0F, 30.0F - u * 8.0F, ramp[0]);
                radialBlob(p, cx, cy - 6.0F, fade * 5.0F + 1.0F, ramp, 1.0F, 0.0F, 0.0F, 0.2F);
            }
        }));
        // Energy zap with the defaults: 0.5 s, four bolts reaching 17 px, core size 1, seven
        // sparks.
        FX.put(12, mZap(R_ENERGY));
        // Magic-circle variants. magicM only indexes entries 0–3, so the four-entry B_MANA and
        // B_RED work alongside the five-entry R_GREEN.
        FX.put(13, magicM(B_MANA));
        FX.put(14, magicM(B_RED));
        FX.put(15, magicM(R_GREEN));
        // Small flame: two fire blobs with three tongues while env is above 0.05, a smoke puff
        // after 45%, and six embers.
        FX.put(16, newEffect(0.65F, (p, t, cx, cy) -> {
            int[] ramp = B_FIRE;
            int[] dither = D_FIRE;
            float k = t / 0.65F;
            float env = env(k, 0.1F, 0.55F);
            // Skipping env ≤ 0.05 leaves out the flame at both ends of the envelope, where the
            // blobs would be tiny.
            if (env > 0.05F) {
                p.setAlpha(1.0F);
                radialBlob(p, cx, cy + 4.0F, 5.5F * env, ramp, 0.8F, 1.0F, t * 10.0F, 0.13F);
                float topX = cx + sin(9.0F * t);
                float topY = cy - 1.0F;
                radialBlob(p, topX, topY, env * 3.5F, ramp, 1.0F, 2.0F, t * 12.0F, 0.22F);
                float[][] tongues = {{-3.0F, 7.0F, 3.0F}, {3.0F, 6.0F, 3.0F}, {0.0F, 9.0F, 3.0F}};
                for (int i = 0; i < 3; i++) {
                    float len = env * (tongues[i][1] + sin(14.0F * t + i * 2) * 2.0F);
                    if (len > 1.0F) {
                        float[] tongue = tongues[i];
                        // All tongues start at topY. Each row holds an x offset, a base length and
                        // a third value passed to p.tongue, and the tongue's phase argument is its
                        // index i.
                        p.tongue(cx + tongue[0], topY, len, tongue[2], F_FIRE, t, i);
                    }
                }
            }
            if (k > 0.45F) {
                float u = (k - 0.45F) / 0.55F;
                p.setAlpha((1.0F - u) * 0.8F);
                directionalBlob(p, cx, cy - 6.0F - 10.0F * u, u * 2.0F + 2.5F, B_SMOKE, 0.0F, t * 2.0F);
            }
            for (int i = 0; i < 6; i++) {
                Rng rng = p.rng(i * 3 + 7);
                // Embers start next·0.15 s late, rise 30 px per second and last 0.45 s, fading
                // linearly.
                float lt = t - rng.next() * 0.15F;
                if (lt < 0.0F || lt > 0.45F) {
                    continue;
                }
                p.setAlpha(1.0F - lt / 0.45F);
                p.shadedDiamond(cx + (rng.next() - 0.5F) * 12.0F, cy - 4.0F - lt * 30.0F, 1.0F, dither);
            }
        }));
        // Poison bubble: a shrinking drop for 0.4 s, four bubbles that rise and pop, and four
        // drips falling below.
        FX.put(17, newEffect(0.8F, (p, t, cx, cy) -> {
            int[] dither = D_POISON;
            if (t < 0.4F) {
                float u = t / 0.4F;
                p.setAlpha(1.0F);
                // The radius eases from 1 to 5.5 px in 0.12 s, then the whole value is scaled
                // toward half by u = 1 while the drop sinks 3 px. Rim −1 and the glint colour go
                // to p.blob.
                directionalBlob(p, cx, cy + u * 3.0F, (easeOut(clamp(t / 0.12F, 0.0F, 1.0F)) * 4.5F + 1.0F) * (1.0F - u * 0.5F), dither,
                        1.0F, 2.0F, t * 8.0F, 0.13F, -1, 15925171);
            }
            for (int i = 0; i < 4; i++) {
                // Bubbles start 0.07 s apart from 0.12 s, last 0.5 s, and sit 4 px apart around
                // cx.
                float lt = t - 0.12F - 0.07F * i;
                if (lt < 0.0F || lt > 0.5F) {
                    continue;
                }
                float u = lt / 0.5F;
                float bx = cx + (i - 1.5F) * 4.0F + sin(14.0F * lt + i) * 1.2F;
                float by = cy - 3.0F - lt * 24.0F;
                if (u < 0.8F) {
                    p.setAlpha(1.0F);
                    // Past 30% of its life a bubble grows from radius 1.5 to 2.3.
                    directionalBlob(p, bx, by, (u > 0.3F ? 0.8F : 0.0F) + 1.5F, dither, 1.0F, i, 0.0F, 0.13F, -1, 16777215);
                } else {
                    // pop runs 0→1 over the last 20% of u, and four diamonds spread from 2 to 6 px
                    // out while fading.
                    float pop = (u - 0.8F) / 0.2F;
                    for (int j = 0; j < 4; j++) {
                        float angle = j / 4.0F * Px.TAU + 0.78F;
                        p.setAlpha(1.0F - pop);
                        float dist = pop * 4.0F + 2.0F;
                        p.shadedDiamond(bx + cos(angle) * dist, sin(angle) * dist + by, 1.0F, dither);
                    }
                }
            }
            for (int i = 0; i < 4; i++) {
                // Drips start 0.08 s apart from 0.1 s, sit 3 px apart from cx − 4, fall with
                // 90·lt² and last 0.4 s.
                float lt = t - 0.1F - i * 0.08F;
                if (lt < 0.0F) {
                    continue;
                }
                float u = lt / 0.4F;
                if (u > 1.0F) {
                    continue;
                }
                p.setAlpha(1.0F - u);
                directionalBlob(p, cx - 4.0F + i * 3, cy + 4.0F + lt * lt * 90.0F, 1.2F, dither, 1.4F, 0.0F, 0.0F, 0.13F, -1, -1);
            }
        }));
        // Death orb over 1.15 s with a dark ground shadow; the existing phase comment below
        // describes its three stages.
        FX.put(18, newEffect(1.15F, (p, t, cx, cy) -> {
            int[] ramp = B_DEATH;
            // The shadow's alpha follows its own envelope (in over 10%, out after 75%) at half
            // strength, independent of the orb phases.
            p.setAlpha(env(t / 1.15F, 0.1F, 0.75F) * 0.5F);
            p.disc(cx, cy + 11.0F, 11.0F, 0, 0.35F);
            // Three phases: a swirling orb until 0.66 s, a collapse from 0.66 to 0.74 s, then a
            // burst to the end.
            if (t < 0.66F) {
                // The radius eases to 12 px by 0.3 s and wobbles ±0.6 px at 14 rad/s.
                float radius = easeOut(clamp(t / 0.3F, 0.0F, 1.0F)) * 9.0F + 3.0F + sin(14.0F * t) * 0.6F;
                p.setAlpha(0.55F);
                p.halo(cx, cy, 4.0F + radius, 1706516, 1.0F, floor(16.0F * t));
                p.setAlpha(1.0F);
                directionalBlob(p, cx, cy, radius, ramp, 1.0F, 2.0F, 5.0F * t, 0.08F, 13837868, 8018560);
                // Two spiral arms half a turn apart. Each has 12 pixels winding 3 rad while the
                // distance shrinks from 75% of the radius toward the centre, and the first four
                // pixels use the brighter colour.
                for (int arm = 0; arm < 2; arm++) {
                    for (int s = 0; s < 12; s++) {
                        float u = s / 12.0F;
                        float angle = arm * PI + t * 6.0F + u * 3.0F;
                        float dist = radius * 0.75F * (1.0F - u * 0.85F);
                        p.setAlpha((1.0F - u) * 0.85F);
                        p.pixel(cos(angle) * dist + cx, sin(angle) * dist + cy, s < 4 ? 16734794 : 10491946);
                    }
                }
                // The centre pulse's alpha swings between 0.4 and 1.0 at 30 rad/s.
                p.setAlpha(sin(30.0F * t) * 0.3F + 0.7F);
                p.diamond(cx, cy, 1.0F, 16734794);
                p.pixel(cx, cy, 16765128);
                return;
            }
            if (t < 0.74F) {
                p.setAlpha(1.0F);
                // The collapse shrinks the blob radius from 12 px at 0.66 s to 3 px at 0.74 s,
                // matching the orb's size at the end of the first phase.
                directionalBlob(p, cx, cy, 12.0F - (t - 0.66F) / 0.08F * 9.0F, ramp, 1.0F, 0.0F, 0.0F, 0.05F, 16734794, -1);
                p.diamond(cx, cy, 2.0F, 16748416);
                return;
            }
            // 0.40999997 is 1.15 − 0.74 in float, the rest of the effect after the collapse.
            float u = (t - 0.74F) / 0.40999997F;
            float fade = 1.0F - u;
            p.setAlpha(fade);
            // The burst ring eases from 3 to 18 px over the remaining time.
            p.circle(cx, cy, easeOut(u) * 15.0F + 3.0F, 13837868, 0.85F);
            // Local four-entry smoke ramp, built anew on each call in this phase.
            int[] smoke = {5917278, 3812414, 2365992, 919824};
            for (int i = 0; i < 4; i++) {
                float angle = i / 4.0F * Px.TAU + 0.6F;
                p.setAlpha(0.8F * fade);
                directionalBlob(p, cx + cos(angle) * easeOut(u) * 9.0F, cy + sin(angle) * easeOut(u) * 6.0F - u * 6.0F, u * 3.0F + 3.0F, smoke,
                        i, t * 3.0F);
            }
            int[] shards = {8018560, 3809600, 1707038, 13837868};
            for (int i = 0; i < 12; i++) {
                Rng rng = p.rng(i * 31 + 6);
                // Twelve shards spaced evenly with up to 0.4 rad of jitter. Their distance eases
                // out to 6 px plus 16·(0.7 + next·0.5), and they sink by u²·8 as alpha falls with
                // u².
                float angle = i / 12.0F * Px.TAU + rng.next() * 0.4F;
                float dist = easeOut(u) * 16.0F * (rng.next() * 0.5F + 0.7F) + 6.0F;
                float uu = u * u;
                p.setAlpha(1.0F - uu);
                p.shadedDiamond(cx + cos(angle) * dist, cy + sin(angle) * dist * 0.85F + uu * 8.0F, i % 3 == 0 ? 2.0F : 1.0F,
                        shards);
            }
        }));
        // Sound-wave effects in four colours. Each mSound call builds its own dither once from a
        // five-entry R_ ramp.
        FX.put(20, mSound(R_RED));
        FX.put(23, mSound(R_PURPLE));
        FX.put(24, mSound(R_MANA));
        FX.put(25, mSound(R_WHITE));
        // Poison cloud: six orbiting bubble blobs sorted by y, small bubbles that swell and pop,
        // and three looping drips.
        FX.put(21, newEffect(1.25F, (p, t, cx, cy) -> {
            int[] ramp = B_POISON;
            float k = t / 1.25F;
            float env = env(k, 0.14F, 0.62F);
            float groundY = cy + 9.0F;
            p.setAlpha(env * 0.5F);
            p.ditheredDisc(cx, groundY + 1.0F, 12.0F, 1519625, 0.4F, 1);
            float[][] bubbles = new float[6][];
            for (int i = 0; i < 6; i++) {
                Rng rng = p.rng(i * 23 + 5);
                // Each bubble starts from an even sixth of the orbit and turns at (next·0.5 + 0.9)
                // rad/s; next 0.5 gives 1.15 rad/s.
                float angle = i / 6.0F * Px.TAU + (rng.next() * 0.5F + 0.9F) * t;
                float dist = rng.next() * 4.0F + 3.0F;
                float bx = cx + cos(angle) * dist * 1.3F;
                // The orbit is an ellipse 1.3 wide and 0.6 tall around a point 2 px below cy, and
                // the whole cloud rises 6 px over the effect.
                float by = cy + 2.0F + sin(angle) * dist * 0.6F - 6.0F * k;
                float lift = i > 3 ? 5 : 0;
                // Slot 3 keeps the original index through the sort below, so the blob seed follows
                // the bubble rather than its draw position. Bubbles 4 and 5 are lifted 5 px.
                bubbles[i] = new float[]{bx, by - lift, (rng.next() * 2.5F + 4.5F) * env, i};
            }
            // Draw back to front.
            Arrays.sort(bubbles, (a, b) -> Float.compare(a[1], b[1]));
            // After the sort, bubbles higher on screen (smaller y) come first, so lower ones are
            // drawn over them.
            p.setAlpha(1.0F);
            for (int i = 0; i < 6; i++) {
                float[] bubble = bubbles[i];
                directionalBlob(p, bubble[0], bubble[1], bubble[2], ramp, 1.0F, bubble[3] * 1.3F, t * 4.0F, 0.13F, -1, 15925171);
            }
            for (int i = 0; i < 6; i++) {
                Rng rng = p.rng(i * 29 + 11);
                // Small bubbles each start next·0.7 s late and all stop drawing once k passes 0.8.
                float lt = t - rng.next() * 0.7F;
                if (lt < 0.0F || k > 0.8F) {
                    continue;
                }
                float bx = cx + (rng.next() - 0.5F) * 18.0F;
                float by = cy - 2.0F + (rng.next() - 0.5F) * 10.0F - k * 6.0F;
                float popT = lt - 0.2F;
                if (popT < 0.0F) {
                    // For the first 0.2 s the radius eases toward 1 + (next·1.5 + 1) and is
                    // rounded to whole pixels. The bubble then pops into four pixels over 0.15 s.
                    int radius = Math.round(easeOut(lt / 0.2F) * (rng.next() * 1.5F + 1.0F) + 1.0F);
                    p.setAlpha(1.0F);
                    p.circle(bx, by, radius, 15925171);
                    p.pixel(bx - 1.0F, by - 1.0F, 16777215);
                } else if (popT < 0.15F) {
                    float u = popT / 0.15F;
                    p.setAlpha(1.0F - u);
                    for (int j = 0; j < 4; j++) {
                        float angle = j / 4.0F * Px.TAU + 0.78F;
                        float dist = u * 4.0F + 2.0F;
                        p.pixel(cos(angle) * dist + bx, sin(angle) * dist + by, 14221162);
                    }
                }
            }
            for (int i = 0; i < 3; i++) {
                // Drips at −6, 0 and 6 px loop every 0.8 s, offset 0.27 s each, falling 20·phase²
                // below groundY.
                float phase = (t + i * 0.27F) % 0.8F;
                p.setAlpha((1.0F - phase / 0.8F) * env);
                p.pixel(cx - 6.0F + i * 6, phase * phase * 20.0F + groundY, 9425198);
            }
        }));
        // Water bubbles: seven rings rising 36 px per second, each popping into four diamonds at
        // the end of its life.
        FX.put(26, newEffect(1.0F, (p, t, cx, cy) -> {
            int[] ramp = R_WATER;
            int[] dither = dropHighlight(ramp);
            for (int i = 0; i < 7; i++) {
                Rng rng = p.rng(i * 9 + 1);
                float lt = t - rng.next() * 0.4F;
                // life is next·0.15 + 0.45 s, e.g. 0.525 s for next 0.5. The pop adds 0.12 s after
                // that.
                float life = rng.next() * 0.15F + 0.45F;
                // Each bubble rises for its life, then pops over 0.12 s.
                if (lt < 0.0F || lt > life + 0.12F) {
                    continue;
                }
                float bx = cx + (rng.next() - 0.5F) * 14.0F + sin(9.0F * lt + i) * 1.5F;
                float by = cy + 8.0F - 36.0F * lt;
                // This fourth next() comes after the position draws, so a bubble's size and path
                // stay tied to the same seed.
                int size = rng.next() < 0.4F ? 3 : 2;
                if (lt < life) {
                    p.setAlpha(1.0F);
                    // A ramp[4] ring outside a ramp[2] ring, a faint ramp[1] fill at 40% alpha,
                    // and a two-pixel ramp[0] glint up and left.
                    p.circle(bx, by, size + 1, ramp[4]);
                    p.circle(bx, by, size, ramp[2]);
                    p.setAlpha(0.4F);
                    p.disc(bx, by, size - 0.5F, ramp[1]);
                    p.setAlpha(1.0F);
                    float glintX = bx - 1.0F;
                    p.pixel(glintX, by - 1.0F, ramp[0]);
                    p.pixel(glintX, by - 2.0F, ramp[0]);
                } else {
                    float u = (lt - life) / 0.12F;
                    for (int j = 0; j < 4; j++) {
                        float angle = j / 4.0F * Px.TAU + 0.78F;
                        p.setAlpha(1.0F - u);
                        float dist = 3.0F * u + 2.0F;
                        p.shadedDiamond(cos(angle) * dist + bx, sin(angle) * dist + by, 1.0F, dither);
                    }
                }
            }
        }));
        // Dizzy stars: three stars circle a point 14 px above centre on an 8×3 ellipse at 7 rad/s,
        // over a faint ring.
        FX.put(32, newEffect(1.1F, (p, t, cx, cy) -> {
            int[] ramp = R_YELLOW;
            int[] dither = dropHighlight(ramp);
            float env = env(t / 1.1F, 0.1F, 0.75F);
            float ringY = cy - 14.0F;
            float[][] stars = new float[3][];
            for (int i = 0; i < 3; i++) {
                float angle = 7.0F * t + i / 3.0F * Px.TAU;
                // Slot 2 is sin(angle). It serves as depth for the sort and dims and shrinks the
                // far half of the orbit.
                stars[i] = new float[]{cx + cos(angle) * 8.0F, sin(angle) * 3.0F + ringY, sin(angle)};
            }
            // Draw back to front.
            Arrays.sort(stars, (a, b) -> Float.compare(a[2], b[2]));
            // The ring is drawn before the stars, so every star covers it.
            p.setAlpha(0.6F * env);
            for (int pass = 0; pass < 5; pass++) {
                p.pass(pass, ramp[4]);
                p.circle(cx, ringY, 8.0F, ramp[3], 0.38F);
            }
            for (int i = 0; i < 3; i++) {
                float[] star = stars[i];
                p.setAlpha((star[2] > 0.0F ? 1.0F : 0.55F) * env);
                p.shadedDiamond(star[0], star[1], star[2] > 0.0F ? 3.0F : 2.0F, dither);
            }
        }));
        // Mana crescents: three, 0.3 s apart, each rising 14 px and drifting 4 px right over 0.8 s
        // while swaying ±3 px.
        FX.put(33, newEffect(1.4F, (p, t, cx, cy) -> {
            int[] ramp = R_MANA;
            for (int i = 0; i < 3; i++) {
                float lt = t - 0.3F * i;
                if (lt < 0.0F || lt > 0.8F) {
                    continue;
                }
                float u = lt / 0.8F;
                float mx = cx + 4.0F + sin(lt * 4.0F + i) * 3.0F + 4.0F * u;
                float my = cy - 10.0F - 14.0F * u;
                int size = Math.round(2.0F * u) + 2;
                // Each crescent has its own envelope over u (in over 15%, out after 60%), and its
                // size grows from 2 to 4.
                p.setAlpha(env(u, 0.15F, 0.6F));
                for (int pass = 0; pass < 5; pass++) {
                    p.pass(pass, ramp[4]);
                    p.crescent(mx, my, size, ramp[2]);
                }
                p.crescent(mx, my, size, ramp[1]);
                p.pixel(mx - size + 1.0F, my, ramp[0]);
            }
        }));
        // Earthquake: six cracks branch from a ground point 7 px below centre, rocks drop on them,
        // and dust rises.
        FX.put(35, newEffect(0.85F, (p, t, cx, cy) -> {
            int[] ramp = R_EARTH;
            float groundY = cy + 7.0F;
            float k = t / 0.85F;
            float grow = easeOutCubic(clamp(t / 0.2F, 0.0F, 1.0F));
            for (int i = 0; i < 6; i++) {
                Rng rng = p.rng(i * 47 + 3);
                float angle = i / 6.0F * Px.TAU + rng.next() * 0.5F;
                // The crack angle is an even sixth of Px.TAU plus next·0.5, and its length is
                // next·6 + 9 px.
                float len = rng.next() * 6.0F + 9.0F;
                p.setAlpha(env(k, 0.05F, 0.6F));
                // Fresh arrays for each crack on each frame. Entry s − 1 holds the end of step s,
                // and the polyline starts from (cx, groundY).
                float[] xs = new float[4];
                float[] ys = new float[4];
                for (int s = 1; s <= 4; s++) {
                    // Each crack reaches out in four jittered steps, all scaled by grow.
                    float reach = s / 4.0F * grow;
                    float jitter = (rng.next() - 0.5F) * 2.5F;
                    float baseX = cx + cos(angle) * len * reach;
                    float side = angle + 1.57F;
                    xs[s - 1] = baseX + cos(side) * jitter;
                    ys[s - 1] = groundY + sin(angle) * len * reach * 0.45F + sin(side) * jitter * 0.45F;
                }
                // Each pass redraws the whole four-segment polyline from the crack's origin.
                for (int pass = 0; pass < 5; pass++) {
                    p.pass(pass, ramp[3]);
                    float lx = cx;
                    float ly = groundY;
                    for (int s = 0; s < 4; s++) {
                        p.line(lx, ly, xs[s], ys[s], ramp[4]);
                        lx = xs[s];
                        ly = ys[s];
                    }
                }
            }
            // Passing 0.22 + max(0, t − 0.05) starts the first rock already landed. The rocks
            // delayed 0.05 s and 0.1 s begin 0.17 s and 0.12 s into their fall.
            rockFall(p, 0.22F + Math.max(0.0F, t - 0.05F), cx, cy - 6.0F,
                    new float[][]{{-6.0F, 0.0F, 2.5F}, {5.0F, 0.05F, 2.0F}, {0.0F, 0.1F, 3.0F}}, R_STONE);
            // Dust puffs spread over (next − 0.5)·20 px, grow from 1.5 to 4.5 px and rise 6 px as
            // k goes to 1.
            for (int i = 0; i < 4; i++) {
                Rng rng = p.rng(i * 3 + 30);
                p.setAlpha((1.0F - k) * 0.7F);
                directionalBlob(p, cx + (rng.next() - 0.5F) * 20.0F, groundY - k * 6.0F, 1.5F + 3.0F * k, DUST, i, 2.0F * t);
            }
        }));
        // Heart: a 14×12 px heart rising 6 px plus six diamonds spiralling up around it. heart2
        // reads entries 0–3 of the local ramp.
        FX.put(36, newEffect(1.0F, (p, t, cx, cy) -> {
            int[] ramp = {16765422, 16740296, 11676550, 4853302};
            // env receives raw t; with a 1.0 s duration that equals the normalised time.
            p.setAlpha(env(t, 0.15F, 0.6F));
            heart2(p, cx, cy - 10.0F - t * 6.0F, ramp);
            for (int i = 0; i < 6; i++) {
                // One next() per seed sets only a start delay of next·0.3 s. Each diamond then
                // rises 14 px and widens its orbit from 8 to 14 px over 0.6 s.
                float lt = t - p.rng(i * 5 + 5).next() * 0.3F;
                if (lt < 0.0F || lt > 0.6F) {
                    continue;
                }
                float u = lt / 0.6F;
                float angle = i / 6.0F * Px.TAU + 3.0F * u;
                p.setAlpha(1.0F - u);
                p.shadedDiamond(cos(angle) * (u * 6.0F + 8.0F) + cx, cy - 6.0F - u * 14.0F + sin(angle) * 2.0F, 1.0F, ramp);
            }
        }));
        // Fire slash: one arc from −2.6 to 0.5 rad, radius 11, vertical scale 0.8, thickness 5,
        // with six sparks drawn from D_FIRE.
        FX.put(37,
                mSlash(D_FIRE, 0.38F, new Arc[]{new Arc(11.0F, -2.6F, 0.5F, 0.0F, 0.0F, 0.0F, 0.8F, 5.0F)}, 6, D_FIRE));
        // Energy field: four corners joined by flickering bolts; see mZapField.
        FX.put(38, mZapField(R_ENERGY));
        // Wind: three hook strokes 0.08 s apart, stacked 5 px apart, each sweeping 18 px right
        // over 0.5 s, drawn before SMOKE_WIND.
        FX.put(39, newEffect(0.75F, (p, t, cx, cy) -> {
            int[] ramp = R_WHITE;
            for (int i = 0; i < 3; i++) {
                float lt = t - i * 0.08F;
                if (lt < 0.0F || lt > 0.5F) {
                    continue;
                }
                float u = lt / 0.5F;
                float ly = cy - 6.0F + i * 5;
                float lx = cx - 12.0F + 18.0F * u;
                p.setAlpha(1.0F - u);
                for (int pass = 0; pass < 5; pass++) {
                    p.pass(pass, ramp[4]);
                    // The outlined arc spans 1.2–4.4 rad and the highlight arc only 1.6–4.0, so
                    // the darker arc shows past the highlight at both ends.
                    p.arc(lx, ly - 3.0F, 3.0F, 1.2F, 4.4F, ramp[2], 1.0F);
                    p.line(lx, ly, lx + 8.0F, ly, ramp[2]);
                }
                p.arc(lx, ly - 3.0F, 3.0F, 1.6F, 4.0F, ramp[1], 1.0F);
                p.line(lx, ly, lx + 6.0F, ly, ramp[0]);
            }
            SMOKE_WIND.draw(p, t, cx, cy);
        }));
        // Holy pillar: a 32 px column for 0.25 s, a ground ring from 0.06 s to 0.41 s, and six
        // flecks drifting down.
        FX.put(40, newEffect(0.65F, (p, t, cx, cy) -> {
            int[] ramp = R_HOLY;
            int[] dither = dropHighlight(ramp);
            if (t < 0.25F) {
                // The pillar's alpha falls only to 0.6 by 0.25 s; after that it stops drawing.
                p.setAlpha(1.0F - t / 0.25F * 0.4F);
                for (int pass = 0; pass < 5; pass++) {
                    p.pass(pass, ramp[4]);
                    p.rect(cx - 2.0F, cy - 30.0F, 5.0F, 32.0F, ramp[4]);
                }
                float top = cy - 30.0F;
                // Three nested rects 5, 3 and 1 px wide shade the pillar from its edges to its
                // centre column.
                p.rect(cx - 2.0F, top, 5.0F, 32.0F, ramp[2]);
                p.rect(cx - 1.0F, top, 3.0F, 32.0F, ramp[1]);
                p.rect(cx, top, 1.0F, 32.0F, ramp[0]);
            }
            float ringT = t - 0.06F;
            if (ringT > 0.0F && ringT < 0.35F) {
                float u = ringT / 0.35F;
                p.setAlpha(1.0F);
                float fade = 1.0F - u;
                radialBlob(p, cx, cy + 4.0F, fade * 6.0F + 1.0F, ramp, 0.6F, 0.0F, t * 6.0F, 0.2F);
                p.setAlpha(fade);
                for (int pass = 0; pass < 5; pass++) {
                    p.pass(pass, ramp[4]);
                    p.circle(cx, cy + 6.0F, 9.0F * u + 4.0F, ramp[2], 0.4F);
                }
            }
            for (int i = 0; i < 6; i++) {
                Rng rng = p.rng(i * 17 + 4);
                float lt = t - 0.1F - rng.next() * 0.15F;
                if (lt < 0.0F || lt > 0.45F) {
                    continue;
                }
                float u = lt / 0.45F;
                p.setAlpha(1.0F - u);
                // i % 2 + 1 alternates diamond sizes 1 and 2.
                p.shadedDiamond(cx + (rng.next() - 0.5F) * 16.0F, cy - 8.0F + u * 12.0F, i % 2 + 1, dither);
            }
        }));
        // Storm: a dark cloud of five blobs 16 px above centre, eight rain streaks looping below
        // it, and a lightning bolt.
        FX.put(41, newEffect(1.25F, (p, t, cx, cy) -> {
            float env = env(t / 1.25F, 0.15F, 0.75F);
            float cloudY = cy - 16.0F;
            int[] cloud = {8026760, 5131868, 3026490, 1052694};
            for (int i = 0; i < 5; i++) {
                p.setAlpha(env);
                // (i & 1)·2 lowers odd blobs 2 px, and i % 3 + 4 gives radii 4, 5, 6, 4 and 5.
                directionalBlob(p, cx - 9.0F + 4.5F * i, (i & 1) * 2 + cloudY, i % 3 + 4, cloud, i, 2.0F * t);
            }
            for (int i = 0; i < 8; i++) {
                Rng rng = p.rng(i * 11);
                // Each streak loops 1.5 times per second from its own offset, falling 20 px from 6
                // px below the cloud line.
                float phase = (1.5F * t + rng.next()) % 1.0F;
                p.setAlpha(env);
                float rx = rng.next() * 20.0F + (cx - 10.0F);
                float ry = phase * 20.0F + (6.0F + cloudY);
                for (int pass = 0; pass < 5; pass++) {
                    p.pass(pass, 1977930);
                    p.line(rx, ry, rx - 1.0F, 3.0F + ry, 9417958);
                }
            }
            // The bolt shows only from 0.45 to 0.62 s, and its zig changes every 0.05 s.
            if (t > 0.45F && t < 0.62F) {
                p.setAlpha(1.0F);
                // The bolt runs from 5 px below the cloud line to 9 px below centre in four zig
                // steps of amplitude 3.
                thickZig(p, cx + 2.0F, 5.0F + cloudY, cx - 1.0F, cy + 9.0F, floor(t / 0.05F), R_YELLOW, 4, 3.0F);
            }
        }));
        // Ice spikes: a ground blob under five spikes that rise, stand, then shatter into shards
        // with frost.
        FX.put(42, newEffect(1.0F, (p, t, cx, cy) -> {
            int[] dither = D_ICE;
            float groundY = cy + 11.0F;
            p.setAlpha(env(t) * 0.5F);
            // The ground blob uses a local four-entry ramp with scale 0.3 and edge 0.05, and
            // passes −1 for rim and glint.
            directionalBlob(p, cx, groundY - 1.0F, 11.0F, new int[]{12907263, 7326450, 3112128, 995422}, 0.3F, 0.0F, 0.0F, 0.05F,
                    -1, -1);
            // Each row is {x offset, height, base width}, the order mSpikes reads.
            float[][] spikes = {{-7.0F, 15.0F, 6.0F}, {0.0F, 22.0F, 7.0F}, {7.0F, 14.0F, 6.0F}, {-3.5F, 10.0F, 5.0F},
                    {4.0F, 9.0F, 5.0F}};
            // Spikes stand until 0.58 s. After that each spike breaks into four shards from half
            // its height over the remaining 0.42 s.
            if (t < 0.58F) {
                p.setAlpha(1.0F);
                // grow uses a cubic ease, so the spikes reach full height by 0.2 s.
                mSpikes(p, groundY, cx, spikes, dither, easeOutCubic(clamp(t / 0.2F, 0.0F, 1.0F)));
                return;
            }
            float u = (t - 0.58F) / 0.42F;
            for (int i = 0; i < 5; i++) {
                for (int j = 0; j < 4; j++) {
                    // Seed i·50 + j keeps the draws distinct across 5 spikes × 4 shards.
                    Rng rng = p.rng(i * 50 + j);
                    float angle = (rng.next() * 0.7F + 0.15F) * -PI;
                    float speed = rng.next() * 25.0F + 25.0F;
                    p.setAlpha(1.0F - u);
                    // Shards start at half the spike height, travel at 35% of their speed per unit
                    // of u and drop by 14·u².
                    p.shadedDiamond(cx + spikes[i][0] + cos(angle) * speed * u * 0.35F,
                            groundY - spikes[i][1] * 0.5F + sin(angle) * speed * u * 0.35F + u * u * 14.0F,
                            j < 2 ? 2.0F : 1.0F, dither);
                }
            }
            p.setAlpha((1.0F - u) * 0.6F);
            directionalBlob(p, cx, groundY - 6.0F - 6.0F * u, 4.0F + u * 4.0F, FROST, 0.0F, t * 2.0F);
        }));
        // Blizzard: 24 flakes spiral up 28 px around a ground ring, sorted by depth. Every third
        // flake is a snowball blob.
        FX.put(43, newEffect(1.0F, (p, t, cx, cy) -> {
            int[] dither = D_ICE;
            float env = env(t, 0.15F, 0.7F);
            float groundY = cy + 8.0F;
            p.setAlpha(env * 0.6F);
            for (int pass = 0; pass < 5; pass++) {
                p.pass(pass, dither[3]);
                p.circle(cx, groundY, 9.0F, dither[1], 0.4F);
            }
            float[][] flakes = new float[24][];
            for (int i = 0; i < 24; i++) {
                Rng rng = p.rng(i * 7 + 3);
                // phase loops 0.9 times per second from each flake's offset. The radius grows from
                // 2 to 13 px as the flake climbs.
                float phase = (rng.next() + 0.9F * t) % 1.0F;
                // Angles spin at next·4 + 10 rad/s, so each flake circles at its own speed.
                float angle = rng.next() * Px.TAU + (rng.next() * 4.0F + 10.0F) * t;
                float dist = 11.0F * phase + 2.0F;
                // Slot 2 is the depth used by the sort. Slot 4 keeps the original index through
                // the sort; it picks snowball or diamond and seeds the snowball blob.
                flakes[i] = new float[]{cx + cos(angle) * dist, groundY - 28.0F * phase + sin(angle) * dist * 0.3F,
                        sin(angle), phase, i};
            }
            // Draw back to front.
            Arrays.sort(flakes, (a, b) -> Float.compare(a[2], b[2]));
            int[] snowball = {16777215, 12907263, 7326450, 3104655};
            for (int i = 0; i < 24; i++) {
                float[] flake = flakes[i];
                // Alpha falls to 60% as a flake rises, and flakes on the far side are drawn at a
                // further 60%.
                p.setAlpha((1.0F - flake[3] * 0.4F) * env * (flake[2] > 0.0F ? 1.0F : 0.6F));
                float index = flake[4];
                if ((int) index % 3 == 0) {
                    directionalBlob(p, flake[0], flake[1], 2.0F, snowball, index, 0.0F);
                } else {
                    p.shadedDiamond(flake[0], flake[1], 1.0F, dither);
                }
            }
        }));
        // Icicle volley: three icicles fly in and shatter; the comment inside the loop gives the
        // timing.
        FX.put(44, newEffect(0.55F, (p, t, cx, cy) -> {
            int[] dither = D_ICE;
            for (int i = 0; i < 3; i++) {
                float lt = t - 0.05F * i;
                if (lt < 0.0F) {
                    continue;
                }
                float sx = cx - 15.0F + i * 3;
                float sy = cy - 15.0F - i * 2;
                float tx = cx - 1.0F + i;
                float ty = cy + (i - 1) * 2;
                // Three icicles 0.05 s apart fly for 0.12 s from the upper left to their target,
                // then shatter for 0.32 s.
                if (lt < 0.12F) {
                    float e = easeOut(lt / 0.12F);
                    float bx = sx + (tx - sx) * e;
                    float by = sy + (ty - sy) * e;
                    p.setAlpha(1.0F);
                    for (int pass = 0; pass < 5; pass++) {
                        p.pass(pass, dither[3]);
                        float tailY = by - 6.0F;
                        p.line(bx - 6.0F, tailY, bx, by, dither[1]);
                        p.line(bx - 5.0F, tailY, bx, by - 1.0F, dither[1]);
                    }
                    p.line(bx - 5.0F, by - 5.0F, bx, by, dither[0]);
                    p.shadedDiamond(bx, by, 1.0F, dither);
                } else {
                    float u = (lt - 0.12F) / 0.32F;
                    if (u > 1.0F) {
                        continue;
                    }
                    float fade = 1.0F - u;
                    p.setAlpha(fade);
                    // The shatter blob shrinks from radius 3.8 to 0.8 as fade goes to 0.
                    radialBlob(p, tx, ty, fade * 3.0F + 0.8F, R_ICE, 1.0F, 0.0F, 0.0F, 0.2F);
                    for (int j = 0; j < 4; j++) {
                        // Shard angles are offset by the icicle index i, so the three shatters do
                        // not line up.
                        float angle = j / 4.0F * Px.TAU + i;
                        float dist = 8.0F * u + 2.0F;
                        p.shadedDiamond(cos(angle) * dist + tx, sin(angle) * dist + ty + u * u * 6.0F, 1.0F, dither);
                    }
                }
            }
        }));
        // Rock fall with four rocks delayed 0, 0.12, 0.24 and 0.3 s. Each lands 0.22 s after its
        // delay, so the last lands at 0.52 s.
        FX.put(45,
                newEffect(0.85F,
                (p, t, cx, cy) -> rockFall(p, t, cx, cy,
                new float[][]{{-6.0F, 0.0F, 3.0F}, {4.0F, 0.12F, 2.5F}, {8.0F, 0.24F, 2.0F}, {-1.0F, 0.3F, 3.5F}},
                R_STONE)));
        // Sparse and dense vine effects. Both last 1.15 s, the value mVines divides t by.
        FX.put(46, newEffect(1.15F, (p, t, cx, cy) -> mVines(p, t, cx, cy, false)));
        FX.put(51, newEffect(1.15F, (p, t, cx, cy) -> mVines(p, t, cx, cy, true)));
        // Bite: two jaws close horizontally over 0.25 s, a blood flash follows, then four flecks
        // drip down.
        FX.put(47, newEffect(0.85F, (p, t, cx, cy) -> {
            int[] dither = D_GREEN;
            float close = clamp(t / 0.25F, 0.0F, 1.0F);
            float eased = easeOutCubic(close);
            p.setAlpha(t > 0.55F ? 1.0F - (t - 0.55F) / 0.3F : 1.0F);
            for (int side = -1; side <= 1; side += 2) {
                // The jaws start 9 px either side of cx and close to 3 px as eased reaches 1.
                float jawX = cx + (9.0F - eased * 6.0F) * side;
                // Each jaw's arc centre sits 4 px nearer the middle than jawX, so the crescent
                // bulges outward behind the teeth.
                float arcX = jawX + side * -4;
                float arcY = cy - 2.0F;
                // The left jaw sweeps from 1.73 to 4.56 rad and the right jaw from −1.73 to 1.73
                // rad, mirror images about the vertical.
                float start = side < 0 ? 1.7278761F : -1.7278761F;
                float end = side < 0 ? 4.55531F : 1.7278761F;
                cres(p, arcX, arcY, 8.0F, start, end, dither, 1.0F, 4.0F);
                for (int j = 0; j < 4; j++) {
                    for (int pass = 0; pass < 5; pass++) {
                        p.pass(pass, dither[3]);
                        float off = j * 3;
                        // Four teeth per jaw, 3 px apart, each slanting 3 px toward the middle
                        // from 1 px inside jawX.
                        p.line(jawX - side, cy - 7.0F + off, jawX - side * 4, cy - 6.0F + off, 16777215);
                    }
                }
            }
            // close reaches 1 at 0.25 s, so the bite flash fades from 0.25 to 0.5 s.
            if (close >= 1.0F && t < 0.5F) {
                float u = 1.0F - (t - 0.25F) / 0.25F;
                p.setAlpha(u);
                // The flash radius falls from 4 to 1 px as u goes from 1 to 0.
                radialBlob(p, cx, cy - 2.0F, u * 3.0F + 1.0F, R_BLOOD);
            }
            for (int i = 0; i < 4; i++) {
                Rng rng = p.rng(i * 3 + 1);
                float lt = t - 0.3F - rng.next() * 0.1F;
                if (lt < 0.0F || lt > 0.45F) {
                    continue;
                }
                float u = lt / 0.45F;
                p.setAlpha(1.0F - u);
                p.shadedDiamond((rng.next() - 0.5F) * 14.0F + cx + sin(lt * 8.0F) * 2.0F, cy - 4.0F + u * 12.0F, 1.0F, dither);
            }
        }));
        // Purple and yellow zaps with the default mZap settings.
        FX.put(48, mZap(R_PURPLE));
        FX.put(49, mZap(R_YELLOW));
        // Holy rain: a ground glow and halo, eight light shafts falling in a loop, and five motes
        // rising.
        FX.put(50, newEffect(1.0F, (p, t, cx, cy) -> {
            int[] ramp = R_HOLY;
            int[] dither = D_HOLY;
            float env = env(t, 0.12F, 0.65F);
            float groundY = cy + 10.0F;
            p.setAlpha(env * 0.85F);
            radialBlob(p, cx, groundY, 11.0F, ramp, 0.34F, 0.0F, t * 3.0F, 0.05F);
            p.setAlpha(0.2F * env);
            p.halo(cx, cy - 6.0F, 12.0F, ramp[1], 1.4F, floor(14.0F * t));
            for (int i = 0; i < 8; i++) {
                Rng rng = p.rng(i * 13 + 1);
                float phase = (1.4F * t + rng.next()) % 1.0F;
                // Each shaft's foot falls 37 px per loop, from 28 px above cy to 9 px below it, 1
                // px above groundY.
                float by = cy - 28.0F + 37.0F * phase;
                float bx = cx + (rng.next() - 0.5F) * 20.0F;
                if (t > 0.8F) {
                    continue;
                }
                p.setAlpha(env);
                for (int pass = 0; pass < 5; pass++) {
                    p.pass(pass, ramp[4]);
                    p.rect(bx, by - 8.0F, 2.0F, 8.0F, ramp[4]);
                }
                p.rect(bx, by - 8.0F, 2.0F, 8.0F, ramp[2]);
                p.rect(bx, by - 5.0F, 1.0F, 5.0F, ramp[1]);
                p.pixel(bx, by, ramp[0]);
                // In the last 15% of its loop a shaft also lights a diamond on the ground line.
                if (phase > 0.85F) {
                    p.shadedDiamond(bx, groundY - 1.0F, 1.0F, dither);
                }
            }
            for (int i = 0; i < 5; i++) {
                Rng rng = p.rng(i * 77);
                // Each mote loops every 0.5 s from its own offset.
                float u = (rng.next() * 0.5F + t) % 0.5F / 0.5F;
                p.setAlpha((1.0F - u) * env);
                p.shadedDiamond(cx + (rng.next() - 0.5F) * 18.0F, groundY - 3.0F - u * 10.0F, u < 0.4F ? 2.0F : 1.0F, dither);
            }
        }));
        // Confetti: fourteen pieces in six colours thrown upward, pulled down by 70·t² and swaying
        // ±1.5 px.
        FX.put(52, newEffect(0.95F, (p, t, cx, cy) -> {
            int[] colors = {16740250, 16765770, 6279423, 9366122, 13143039, 16777215};
            if (t < 0.15F) {
                p.setAlpha(1.0F);
                radialBlob(p, cx, cy, (1.0F - t / 0.15F) * 4.0F + 1.0F, R_CANDY);
            }
            for (int i = 0; i < 14; i++) {
                Rng rng = p.rng(i * 3 + 2);
                float angle = (rng.next() * 0.8F + 0.1F) * -PI;
                float speed = rng.next() * 30.0F + 35.0F;
                float baseX = cx + cos(angle) * speed * t * 0.8F;
                float x = baseX + sin(10.0F * t + i) * 1.5F;
                float y = 70.0F * t * t + (cy + sin(angle) * speed * t);
                p.setAlpha(1.0F - t / 0.95F);
                // Width and height swap every 1/14 s, offset per piece.
                int flip = floor(14.0F * t + i) & 1;
                for (int pass = 0; pass < 5; pass++) {
                    p.pass(pass, 2759210);
                    // colors[i % 6] cycles the six-colour list. Each piece is 3×2 or 2×3 according
                    // to flip.
                    p.rect(x, y, flip != 0 ? 3.0F : 2.0F, flip == 0 ? 3.0F : 2.0F, colors[i % 6]);
                }
            }
        }));
        // Ice spire: three spikes with a glint line, then sixteen shards and frost.
        FX.put(53, newEffect(1.25F, (p, t, cx, cy) -> {
            int[] dither = D_ICE;
            float groundY = cy + 11.0F;
            float grow = easeOutCubic(clamp(t / 0.3F, 0.0F, 1.0F));
            // The spire stands until 0.78 s, then shatters over the remaining 0.47 s of the 1.25
            // s.
            if (t < 0.78F) {
                p.setAlpha(1.0F);
                mSpikes(p, groundY, cx, new float[][]{{0.0F, 24.0F, 11.0F}, {-6.0F, 12.0F, 6.0F}, {6.0F, 14.0F, 6.0F}},
                        dither, grow);
                p.setAlpha(0.7F);
                float glintX = cx - 2.0F;
                // The glint line rises with grow, up to 20 px above groundY − 3 at 70% alpha.
                p.line(glintX, groundY - 3.0F, glintX, groundY - 20.0F * grow, 16777215);
                return;
            }
            float u = (t - 0.78F) / 0.47F;
            for (int i = 0; i < 16; i++) {
                Rng rng = p.rng(i * 7 + 1);
                float angle = (rng.next() * 0.9F + 0.05F) * -PI;
                float speed = rng.next() * 30.0F + 30.0F;
                p.setAlpha(1.0F - u);
                // Shards burst from 10 px above ground at 40% speed per unit of u. The first six
                // are size 2 and the rest size 1.
                p.shadedDiamond(cx + cos(angle) * speed * u * 0.4F,
                        groundY - 10.0F + sin(angle) * speed * u * 0.4F + u * u * 16.0F, i < 6 ? 2.0F : 1.0F, dither);
            }
            p.setAlpha((1.0F - u) * 0.7F);
            directionalBlob(p, cx, groundY - 6.0F, u * 7.0F + 3.0F, FROST, 0.0F, t * 2.0F);
        }));
        // Splash: two expanding ground rings and nine drops thrown up that vanish back through the
        // ground line.
        FX.put(54, newEffect(0.65F, (p, t, cx, cy) -> {
            int[] ramp = R_WATER;
            int[] dither = dropHighlight(ramp);
            float groundY = cy + 8.0F;
            float k = t / 0.65F;
            float fade = 1.0F - k;
            p.setAlpha(fade);
            for (int pass = 0; pass < 5; pass++) {
                p.pass(pass, ramp[4]);
                // The outlined outer ring spreads from 2 to 13 px and the inner ring from 1 to 8
                // px.
                p.circle(cx, groundY, 2.0F + easeOut(k) * 11.0F, ramp[2], 0.38F);
            }
            p.circle(cx, groundY, easeOut(k) * 7.0F + 1.0F, ramp[1], 0.38F);
            for (int i = 0; i < 9; i++) {
                Rng rng = p.rng(i * 13 + 3);
                // Drops leave at −π/2 plus (next − 0.5)·1.8, fall with 100·t², and spread at 70%
                // of their speed horizontally.
                float angle = (rng.next() - 0.5F) * 1.8F + -1.5707964F;
                float speed = rng.next() * 25.0F + 30.0F;
                float dropY = sin(angle) * speed * t + groundY + 100.0F * t * t;
                // A drop disappears once it falls more than 1 px past the ground line.
                if (dropY > groundY + 1.0F) {
                    continue;
                }
                p.setAlpha(fade);
                float dropX = cos(angle) * speed * t * 0.7F + cx;
                directionalBlob(p, dropX, dropY, (i % 3 != 0 ? 0.0F : 0.7F) + 1.3F, dither, i, 0.0F);
            }
        }));
        // Bats: five bats fly up and outward with flapping wings and two eye pixels.
        FX.put(67, newEffect(1.0F, (p, t, cx, cy) -> {
            for (int i = 0; i < 5; i++) {
                Rng rng = p.rng(i * 7 + 2);
                // The angle is (next·0.7 + 0.15)·−PI plus next − 0.5, and the speed is next·14 +
                // 20 px/s. A third next() sets the start delay.
                float angle = (rng.next() * 0.7F + 0.15F) * -PI + (rng.next() - 0.5F);
                float speed = rng.next() * 14.0F + 20.0F;
                float lt = t - rng.next() * 0.15F;
                if (lt < 0.0F) {
                    continue;
                }
                // Each bat lasts 0.85 s after its delay and fades as 1 − u².
                float u = lt / 0.85F;
                if (u > 1.0F) {
                    continue;
                }
                float baseX = cx + cos(angle) * speed * lt;
                float bx = baseX + sin(14.0F * lt + i) * 2.0F;
                float by = cy + sin(angle) * speed * lt;
                // Wings flip every 1/16 s, offset per bat.
                boolean wingsUp = (floor(lt * 16.0F + i) & 1) == 0;
                p.setAlpha(1.0F - u * u);
                for (int pass = 0; pass < 5; pass++) {
                    p.pass(pass, 656908);
                    float left = bx - 1.0F;
                    p.rect(left, by - 1.0F, 3.0F, 3.0F, 2760752);
                    float wingY = wingsUp ? by - 3.0F : by + 2.0F;
                    p.line(bx - 5.0F, wingY, left, by, 2760752);
                    p.line(bx + 5.0F, wingY, bx + 1.0F, by, 2760752);
                }
                float eyeY = by - 1.0F;
                p.pixel(bx - 1.0F, eyeY, 16726586);
                p.pixel(bx + 1.0F, eyeY, 16726586);
            }
        }));
        // Four-argument smoke clouds: 1 s, non-burst, 12 px spread, no drift, radius 2.5 plus up
        // to 1.5, growth 4. They differ in ramp, puff count, seed and rise.
        FX.put(68, mSmoke(B_SMOKE, 6, 4, 22.0F));
        FX.put(158, mSmoke(new int[]{5921382, 3816004, 2236970, 657934}, 6, 6, 20.0F));
        FX.put(169, mSmoke(D_POISON, 5, 7, 16.0F));
        // dropHighlight(R_PURPLE) runs once here, when the effect is registered.
        FX.put(170, mSmoke(dropHighlight(R_PURPLE), 5, 8, 18.0F));
        // Flies: eight specks buzz on independent sine paths around a point 6 px above centre,
        // each with a glint that hops sides.
        FX.put(69, newEffect(1.2F, (p, t, cx, cy) -> {
            float env = env(t / 1.2F, 0.1F, 0.8F);
            for (int i = 0; i < 8; i++) {
                Rng rng = p.rng(i * 3 + 1);
                // x swings at next·4 + 5 rad/s and y at its own rate, so each fly traces a
                // Lissajous-like loop.
                float phase = (rng.next() * 4.0F + 5.0F) * t;
                float x = sin(phase + i) * (rng.next() * 5.0F + 6.0F) + cx;
                float y = cy - 6.0F + sin((rng.next() * 5.0F + 7.0F) * t + i * 2) * (rng.next() * 3.0F + 3.0F);
                p.setAlpha(env);
                for (int pass = 0; pass < 5; pass++) {
                    p.pass(pass, 920582);
                    p.rect(x, y, 2.0F, 2.0F, 3814432);
                }
                p.pixel(x, y, 8022586);
                p.setAlpha(env * 0.8F);
                // The glint jumps between +2 and −1 px every 1/30 s.
                p.rect(x + ((floor(30.0F * t + i) & 1) != 0 ? 2 : -1), y - 2.0F, 1.0F, 2.0F, 15134975);
            }
        }));
        // Quick zaps: 0.38 s, two bolts reaching 10 px, core size 0.7 and four sparks, in four
        // colours.
        FX.put(176, mZap(R_MANA, 0.38F, 2, 10.0F, 0.7F, 4));
        FX.put(179, mZap(R_PINK, 0.38F, 2, 10.0F, 0.7F, 4));
        FX.put(180, mZap(R_WHITE, 0.38F, 2, 10.0F, 0.7F, 4));
        FX.put(181, mZap(R_YELLOW, 0.38F, 2, 10.0F, 0.7F, 4));
        // Pixie dust: PIXIE's burst under ten blinking cyan diamonds that drift up 6 px.
        FX.put(184, newEffect(0.8F, (p, t, cx, cy) -> {
            PIXIE.draw(p, t, cx, cy);
            for (int i = 0; i < 10; i++) {
                Rng rng = p.rng(i * 9 + 3);
                float lt = t - rng.next() * 0.3F;
                if (lt < 0.0F || lt > 0.45F) {
                    continue;
                }
                float u = lt / 0.45F;
                // blink flips 20 times a second, offset per diamond. The dim state is 35% alpha.
                int blink = floor(20.0F * t + i) & 1;
                p.setAlpha((blink != 0 ? 1.0F : 0.35F) * (1.0F - u));
                float sx = (rng.next() - 0.5F) * 22.0F + cx;
                float sy = (rng.next() - 0.5F) * 18.0F + cy - u * 6.0F;
                float size = rng.next() < 0.3F ? 2.0F : 1.0F;
                p.shadedDiamond(sx, sy, size, D_CYAN);
            }
        }));
        // Boulder shower: a group of three rocks, a second pair 0.3 s later, and ten earth motes
        // orbiting.
        FX.put(189, newEffect(1.15F, (p, t, cx, cy) -> {
            float[][] rocks = {{-6.0F, 0.0F, 3.0F}, {5.0F, 0.1F, 2.5F}, {0.0F, 0.2F, 3.5F}};
            int[] ramp = R_STONE;
            rockFall(p, t, cx, cy, rocks, ramp);
            // The second pair of rocks starts 0.3 s after the first group.
            rockFall(p, t - 0.3F, cx, cy, new float[][]{{-2.0F, 0.0F, 2.5F}, {7.0F, 0.08F, 2.0F}}, ramp);
            for (int i = 0; i < 10; i++) {
                Rng rng = p.rng(i * 5);
                float angle = 6.0F * t + rng.next() * Px.TAU;
                float dist = rng.next() * 7.0F + 7.0F;
                // All ten motes share one alpha from env over the 1.15 s, at 70%.
                p.setAlpha(env(t / 1.15F) * 0.7F);
                // Motes orbit at 6 rad/s on an ellipse 40% as tall as wide. A third next() lifts
                // each by up to 8 px.
                p.shadedDiamond(cos(angle) * dist + cx, 3.0F + cy + sin(angle) * dist * 0.4F - rng.next() * 8.0F, 1.0F, D_EARTH);
            }
        }));
        // Pink strike: three converging lines from 17 px up-left for 0.3 s, then a pop blob with
        // four diamonds from 0.08 s to 0.43 s.
        FX.put(195, newEffect(0.65F, (p, t, cx, cy) -> {
            int[] ramp = R_PINK;
            int[] dither = dropHighlight(ramp);
            if (t < 0.3F) {
                // Alpha falls from 1 to 0.5 over the 0.3 s the lines show.
                p.setAlpha(1.0F - t / 0.3F * 0.5F);
                for (int pass = 0; pass < 5; pass++) {
                    p.pass(pass, ramp[4]);
                    float sx = cx - 17.0F;
                    float sy = cy - 19.0F;
                    p.line(sx, sy, cx, cy, ramp[2]);
                    p.line(cx - 16.0F, sy, cx + 1.0F, cy, ramp[2]);
                    p.line(sx, cy - 18.0F, cx, cy + 1.0F, ramp[2]);
                }
                p.line(cx - 16.0F, cy - 18.0F, cx, cy, ramp[0]);
            }
            float popT = t - 0.08F;
            if (popT > 0.0F && popT < 0.35F) {
                float u = popT / 0.35F;
                p.setAlpha(1.0F);
                float fade = 1.0F - u;
                radialBlob(p, cx, cy, 5.0F * fade + 1.0F, ramp, 1.0F, 0.0F, t * 8.0F, 0.2F);
                for (int i = 0; i < 4; i++) {
                    float angle = i / 4.0F * Px.TAU + 0.78F;
                    p.setAlpha(fade);
                    float dist = 9.0F * u + 3.0F;
                    p.shadedDiamond(cx + cos(angle) * dist, cy + sin(angle) * dist, 1.0F, dither);
                }
            }
        }));
        // Vertical bite: upper and lower jaws close over 0.2 s at 95% alpha, fading after 0.3 s,
        // then a cyan flash.
        FX.put(214, newEffect(0.55F, (p, t, cx, cy) -> {
            int[] dither = D_CYAN;
            float close = clamp(t / 0.2F, 0.0F, 1.0F);
            float eased = easeOutCubic(close);
            p.setAlpha((t > 0.3F ? 1.0F - (t - 0.3F) / 0.25F : 1.0F) * 0.95F);
            for (int side = -1; side <= 1; side += 2) {
                // The jaws start 8 px above and below cy and close to 2 px.
                float jawY = cy + side * (8.0F - 6.0F * eased);
                // The upper jaw's arc (side −1) spans 3.54–5.88 rad and the lower's 0.4–2.74 rad.
                // Each sits 5 px further out than its teeth, with vertical scale 0.6.
                cres(p, cx, jawY + side * 5, 8.0F, side < 0 ? 3.5415928F : 0.4F, side < 0 ? 5.8831854F : 2.7415926F,
                        dither, 0.6F, 3.0F);
                for (int j = -2; j <= 2; j++) {
                    for (int pass = 0; pass < 5; pass++) {
                        p.pass(pass, dither[3]);
                        float toothX = j * 3 + cx;
                        // Five teeth per jaw, 3 px apart, each 3 px long and pointing toward the
                        // gap.
                        p.line(toothX, jawY, toothX, jawY - side * 3, 16777215);
                    }
                }
            }
            // close reaches 1 at 0.2 s, so the flash fades from 0.2 to 0.38 s.
            if (close >= 1.0F && t < 0.38F) {
                p.setAlpha(1.0F - (t - 0.2F) / 0.18F);
                radialBlob(p, cx, cy, 3.0F, R_CYAN);
            }
        }));
        // Claw arcs for effect 215, built once at class load.
        Arc[] clawArcs = new Arc[3];
        for (int i = 0; i < 3; i++) {
            int offset = i - 1;
            // Three claw cuts 5 px apart, stepping 2 px up to the right, each 0.03 s after the
            // previous.
            clawArcs[i] = new Arc(12.0F, -2.2F, -0.5F, offset * 5, offset * -2 + 12, i * 0.03F, 1.4F, 3.0F);
        }
        // Red claw slash. sparks is 0, so its null sparkRamp is never read.
        FX.put(215, mSlash(dropHighlight(R_RED), 0.38F, clawArcs, 0, null));
        // Single white slash from −2.5 to 0.4 rad, radius 12, scale 0.8, thickness 5.
        FX.put(216,
                mSlash(dropHighlight(R_WHITE), 0.38F, new Arc[]{new Arc(12.0F, -2.5F, 0.4F, 0.0F, 0.0F, 0.0F, 0.8F, 5.0F)}, 0,
                null));
        // Lightning bridge: a six-step bolt between points 10 px left and right of centre,
        // regenerated every 0.04 s, with pulsing end blobs, fading after 0.45 s.
        FX.put(221, newEffect(0.6F, (p, t, cx, cy) -> {
            int frame = floor(t / 0.04F);
            int[] ramp = R_YELLOW;
            p.setAlpha(!(t < 0.45F) ? 1.0F - (t - 0.45F) / 0.15F : 1.0F);
            float leftX = cx - 10.0F;
            float y = cy - 2.0F;
            float rightX = cx + 10.0F;
            thickZig(p, leftX, y, rightX, y, frame, ramp, 6, 3.0F);
            float pulse = t * 50.0F;
            // The end blobs pulse in opposite phase (sin versus cos) at 50 rad/s between radii 2
            // and 3.
            radialBlob(p, leftX, y, sin(pulse) * 0.5F + 2.5F, ramp);
            radialBlob(p, rightX, y, cos(pulse) * 0.5F + 2.5F, ramp);
        }));
        // Candy drip: four drips of different speeds under a candy mass, all under one envelope.
        FX.put(263, newEffect(1.1F, (p, t, cx, cy) -> {
            int[] dither = dropHighlight(R_CANDY);
            p.setAlpha(env(t / 1.1F, 0.1F, 0.75F));
            for (int i = 0; i < 4; i++) {
                float dripX = cx - 6.0F + i * 4;
                // Each drip extends at its own rate until it is 11 px long.
                float len = Math.min(11.0F, (i * 5 + 14) * t);
                for (int pass = 0; pass < 5; pass++) {
                    p.pass(pass, dither[3]);
                    p.rect(dripX, cy - 4.0F, 2.0F, len, dither[3]);
                }
                float top = cy - 4.0F;
                p.rect(dripX, top, 2.0F, len, dither[0]);
                directionalBlob(p, dripX + 1.0F, top + len, 1.6F, dither, 0.0F, 0.0F);
            }
            // The candy mass is drawn last, so it covers the tops of the drips.
            directionalBlob(p, cx, cy - 7.0F, 7.0F, dither, 0.6F, 0.0F, 0.0F, 0.13F, -1, 16777215);
        }));
        // Dark scythe sweep: a crescent trails a blade that swings over 0.25 s, with six dark
        // wisps.
        FX.put(264, newEffect(0.72F, (p, t, cx, cy) -> {
            int[] dither = dropHighlight(R_DARK);
            // swing eases the blade from −3.6 to 1.0 rad in 0.25 s. sweep runs from 0.15 s to 0.55
            // s and pulls the arc's start after the blade.
            float swing = easeOutCubic(clamp(t / 0.25F, 0.0F, 1.0F));
            float sweep = clamp((t - 0.15F) / 0.4F, 0.0F, 1.0F);
            float bladeAngle = swing * 4.6F + -3.6F;
            p.setAlpha(1.0F - sweep);
            // cres draws from the sweep angle to the blade angle, so the trail shortens as sweep
            // catches up while alpha 1 − sweep fades it.
            cres(p, cx, cy, 13.0F, sweep * 4.6F + -3.6F, bladeAngle, new int[]{13150440, 8014512, 3807834, 656398}, 0.8F,
                    5.0F);
            float tipX = cx + cos(bladeAngle) * 13.0F;
            float tipY = cy + sin(bladeAngle) * 13.0F * 0.8F;
            // The blade line and its tip diamond show only for the first 0.4 s.
            if (t < 0.4F) {
                for (int pass = 0; pass < 5; pass++) {
                    p.pass(pass, OUT);
                    p.line(cx, cy, tipX, tipY, 7031339);
                }
                p.shadedDiamond(tipX, tipY, 2.0F, new int[]{16777215, 13158622, 9079464, 3355466});
            }
            for (int i = 0; i < 6; i++) {
                Rng rng = p.rng(i * 7);
                float lt = t - 0.1F - rng.next() * 0.2F;
                if (lt < 0.0F || lt > 0.35F) {
                    continue;
                }
                float u = lt / 0.35F;
                float angle = rng.next() * 4.6F + -3.6F;
                p.setAlpha((1.0F - u) * 0.8F);
                directionalBlob(p, cx + cos(angle) * (4.0F * u + 13.0F), cy + sin(angle) * (u * 3.0F + 10.0F) - 6.0F * u,
                        u * 2.0F + 1.5F, dither, 0.0F, t * 3.0F);
            }
        }));
        // Gold burst: eight rays rotating at 2 rad/s around a core blob, fading over 0.75 s.
        FX.put(268, newEffect(0.75F, (p, t, cx, cy) -> {
            int[] ramp = R_GOLD;
            float k = t / 0.75F;
            for (int i = 0; i < 8; i++) {
                // Rays rotate with the effect; even and odd rays alternate lengths as the comment
                // below gives.
                float angle = i / 8.0F * Px.TAU + 2.0F * t;
                // Even rays are 13 px and odd rays 8 px, reaching full length in 0.2 s.
                int rayLen = (i & 1) == 0 ? 13 : 8;
                float len = rayLen * easeOut(clamp(t / 0.2F, 0.0F, 1.0F));
                p.setAlpha(1.0F - k);
                for (int pass = 0; pass < 5; pass++) {
                    p.pass(pass, ramp[4]);
                    // The outline runs from 4 px out to full length, and the bright line covers
                    // only 70% of it.
                    p.line(cos(angle) * 4.0F + cx, cy + sin(angle) * 4.0F, cos(angle) * len + cx, cy + sin(angle) * len,
                            ramp[2]);
                }
                p.line(cx + cos(angle) * 4.0F, cy + sin(angle) * 4.0F, cos(angle) * len * 0.7F + cx,
                        cy + sin(angle) * len * 0.7F, ramp[0]);
            }
            p.setAlpha(1.0F - k);
            radialBlob(p, cx, cy, 4.0F, ramp, 1.0F, 0.0F, t * 6.0F, 0.2F);
        }));
        // Candy spiral: 46 squares in a rotating spiral, under one envelope.
        FX.put(269, newEffect(1.0F, (p, t, cx, cy) -> {
            int[] dither = dropHighlight(R_CANDY);
            p.setAlpha(env(t, 0.1F, 0.7F));
            for (int pass = 0; pass < 5; pass++) {
                // The 46 squares sit inside the pass loop, so every pass redraws the whole spiral.
                p.pass(pass, dither[3]);
                for (int i = 0; i < 46; i++) {
                    float u = i / 46.0F;
                    // 46 squares make 2.2 turns of spiral, spinning at 8 rad/s. The colour
                    // alternates every four squares.
                    float angle = Px.TAU * u * 2.2F + 8.0F * t;
                    float dist = u * 10.0F;
                    p.rect(cos(angle) * dist + cx, sin(angle) * dist * 0.8F + (cy - 4.0F), 2.0F, 2.0F,
                            i % 8 < 4 ? dither[1] : dither[0]);
                }
            }
        }));
        FX.put(270, newEffect(0.85F, (p, t, cx, cy) -> {
            int[] dither = dropHighlight(R_CHOC);
            float groundY = cy + 8.0F;
            for (int i = 0; i < 7; i++) {
                Rng rng = p.rng(i * 5 + 9);
                float angle = (rng.next() * 0.7F + 0.15F) * -PI;
                float speed = rng.next() * 20.0F + 25.0F;
                float x = cx + cos(angle) * speed * t;
                float y = cy + sin(angle) * speed * t + 85.0F * t * t;
                // Chunks stop at the ground line instead of falling through.
                if (y > groundY) {
                    y = groundY;
                }
                // Alpha holds at 1 until 0.3 s and reaches 0 at 0.8 s, inside the 0.85 s duration.
                p.setAlpha(clamp(1.6F - 2.0F * t, 0.0F, 1.0F));
                directionalBlob(p, x, y, 2.2F, dither, 0.7F, i, 0.0F, 0.13F, -1, dither[0]);
            }
        }));
        // Flurry of hits: five FLURRY hits at scattered offsets, starting 0.07 s apart.
        FX.put(276, newEffect(0.65F, (p, t, cx, cy) -> {
            for (int i = 0; i < 5; i++) {
                Rng rng = p.rng(i * 11 + 3);
                // The offsets are (next − 0.5)·14 horizontally and (next − 0.5)·12 vertically from
                // seed i·11 + 3.
                float ox = (rng.next() - 0.5F) * 14.0F;
                float oy = (rng.next() - 0.5F) * 12.0F;
                // Each FLURRY entry was built with its own seed 0–4, so the five hits scatter
                // different chips. They start 0.07 s apart: the last starts at 0.28 s and ends at
                // 0.53 s, inside this effect's 0.65 s.
                Effect hit = FLURRY[i];
                float lt = t - i * 0.07F;
                // Before its start, push the hit past its end so it draws nothing.
                if (lt < 0.0F) {
                    // 9.0 is beyond FLURRY's 0.25 s duration and every time window and chip life
                    // inside mHit, so no branch draws.
                    lt = 9.0F;
                }
                hit.draw(p, lt, ox + cx, oy + cy);
            }
        }));
        // Shockwave: a growing ring over 0.7 s with four sparks crawling along its edge and a
        // short opening flash.
        FX.put(279, newEffect(0.7F, (p, t, cx, cy) -> {
            int[] ramp = R_WHITE;
            float k = t / 0.7F;
            float radius = 2.0F + easeOut(k) * 14.0F;
            int frame = floor(t / 0.05F);
            p.setAlpha(1.0F - k);
            for (int pass = 0; pass < 5; pass++) {
                p.pass(pass, ramp[4]);
                p.circle(cx, cy, radius, ramp[2], 0.8F);
                p.circle(cx, cy, radius + 1.0F, ramp[2], 0.8F);
            }
            p.circle(cx, cy, radius, ramp[0], 0.8F);
            for (int i = 0; i < 4; i++) {
                // The sparks' start angles are redrawn every 0.05 s frame from seed frame·9 + i.
                float angle = p.rng(frame * 9 + i).next() * Px.TAU;
                float sx = cos(angle) * radius + cx;
                float sy = sin(angle) * radius * 0.8F + cy;
                float endAngle = angle + 1.3F;
                float endDist = 4.0F + radius;
                // Each spark runs 1.3 rad further round and ends 4 px outside the ring, with seed
                // frame + i.
                thickZig(p, sx, sy, cos(endAngle) * endDist + cx, cy + sin(endAngle) * endDist * 0.8F, frame + i,
                        R_MANA, 2, 1.5F);
            }
            if (t < 0.15F) {
                p.setAlpha(1.0F);
                radialBlob(p, cx, cy, (1.0F - t / 0.15F) * 4.0F + 1.0F, ramp);
            }
        }));
        Arc[] crossArcs = new Arc[3];
        for (int i = 0; i < 3; i++) {
            // Three parallel cuts 5 px apart, shifted 3 px left and 24 px down, each 0.035 s after
            // the previous.
            crossArcs[i] = new Arc(12.0F, -1.95F, -0.95F, (i - 1) * 5 - 3, 24.0F, i * 0.035F, 2.2F, 3.0F);
        }
        // Triple fire claw over 0.42 s using crossArcs, with no sparks.
        FX.put(282, mSlash(D_FIRE, 0.42F, crossArcs, 0, null));
        // Heavy white hit: seven chips, 0.45 s, spread 1, seed 1.
        FX.put(285, mHit(R_WHITE, 7, 0.45F, 1.0F, 1));
        // Stone spikes: five spikes rise, hold and sink, with dust spreading at their base.
        FX.put(294, newEffect(0.85F, (p, t, cx, cy) -> {
            float k = t / 0.85F;
            // Rises over the first 20%, holds, then sinks over the last 35%.
            float rise = k < 0.2F ? easeOutCubic(k / 0.2F) : k > 0.65F ? 1.0F - (k - 0.65F) / 0.35F : 1.0F;
            p.setAlpha(1.0F);
            float groundY = 10.0F + cy;
            mSpikes(p, groundY, cx,
                    new float[][]{{-8.0F, 8.0F, 4.0F}, {-3.0F, 13.0F, 5.0F}, {2.0F, 9.0F, 4.0F}, {6.0F, 14.0F, 5.0F},
                    {10.0F, 7.0F, 3.0F}}, D_STONE, rise);
            p.setAlpha((1.0F - k) * 0.7F);
            // The dust blob spreads from 5 to 10 px as it fades.
            directionalBlob(p, cx, groundY, k * 5.0F + 5.0F, DUST, 0.35F, 0.0F, 0.0F, 0.13F, -1, -1);
        }));
        // Blood rain: ten drops falling in a loop, each drawn as a streak or a splat on the ground
        // line, under one envelope.
        FX.put(295, newEffect(1.0F, (p, t, cx, cy) -> {
            int[] dither = D_BLOOD;
            float groundY = cy + 9.0F;
            float env = env(t, 0.1F, 0.75F);
            for (int i = 0; i < 10; i++) {
                Rng rng = p.rng(i * 7 + 1);
                // phase loops 1.4 times per second from each drop's own offset. The drops stop
                // drawing after 0.85 s.
                float phase = (1.4F * t + rng.next()) % 1.0F;
                float dropX = cx + (rng.next() - 0.5F) * 20.0F;
                float dropY = cy - 24.0F + phase * 33.0F;
                if (t > 0.85F) {
                    continue;
                }
                p.setAlpha(env);
                // Drops above the ground draw as streaks; at or below it they draw as a splat on
                // the line.
                if (dropY < groundY) {
                    for (int pass = 0; pass < 5; pass++) {
                        p.pass(pass, dither[3]);
                        p.rect(dropX, dropY, 2.0F, 3.0F, dither[3]);
                    }
                    p.rect(dropX, dropY, 2.0F, 3.0F, dither[1]);
                    p.pixel(dropX, dropY, dither[0]);
                } else {
                    directionalBlob(p, dropX, groundY, 2.0F, dither, 0.4F, i, 0.0F, 0.13F, -1, -1);
                }
            }
        }));
        // Emits every 0.005 s, and each puff lasts 0.24 s, so up to 48 puffs show at once. The
        // colour walks down F_FIRE with age.
        T_FIRE = new Trail(0.005F, 0.24F, (p, x, y, age, rng) -> {
            p.setAlpha(1.0F - age);
            float sx = x + (rng.next() - 0.5F) * 5.0F;
            float sy = y - 7.0F * age + (rng.next() - 0.5F) * 5.0F;
            int size = age < 0.25F ? 1 : 0;
            int[] ramp = F_FIRE;
            // rampAt(F_FIRE, age·0.9 + 0.1) walks the palette with age: age 0 gives index 0, age
            // 0.2 gives floor(1.12) = 1, and age 1 gives index 3.
            p.sparkle(sx, sy, size, rampAt(ramp, age * 0.9F + 0.1F), ramp[0]);
        });
        // Ice trail: a puff every 0.012 s lasting 0.35 s, drifting 6 px down over its life.
        T_ICE = new Trail(0.012F, 0.35F, (p, x, y, age, rng) -> {
            p.setAlpha(1.0F - age);
            // && short-circuits, so the third next() runs only while age < 0.2. Young and old
            // puffs therefore take a different number of draws.
            p.sparkle(x + (rng.next() - 0.5F) * 6.0F, y + 6.0F * age + (rng.next() - 0.5F) * 4.0F,
                    age < 0.2F && rng.next() < 0.5F ? 1 : 0, age < 0.4F ? F_ICE[0] : F_ICE[2], F_ICE[0]);
        });
        // Energy trail: short line sparks up to ±2 px long, emitted every 0.008 s and lasting 0.16
        // s.
        T_ENERGY = new Trail(0.008F, 0.16F, (p, x, y, age, rng) -> {
            // Half the sparks, chosen by the first next(), are drawn at 40% alpha.
            p.setAlpha((1.0F - age) * (!(rng.next() < 0.5F) ? 0.4F : 1.0F));
            float sx = x + (rng.next() - 0.5F) * 8.0F;
            float sy = y + (rng.next() - 0.5F) * 8.0F;
            // The colour index is 1 or 2, never the first palette entry.
            p.line(sx, sy, sx + (rng.next() - 0.5F) * 4.0F, sy + (rng.next() - 0.5F) * 4.0F,
                    F_ENERGY[(rng.next() < 0.5F ? 0 : 1) + 1]);
        });
        // Earth trail: specks every 0.014 s that fall as they age, with a 30% chance of size 1.
        T_EARTH = new Trail(0.014F, 0.35F, (p, x, y, age, rng) -> {
            p.setAlpha(1.0F - age);
            float sx = x + (rng.next() - 0.5F) * 4.0F;
            int size = rng.next() < 0.3F ? 1 : 0;
            int[] ramp = F_EARTH;
            // Falls with age² · 16, so a puff is 16 px down when it expires.
            p.sparkle(sx, y + age * age * 16.0F, size, ramp[(rng.next() < 0.5F ? 1 : 0) + 1], ramp[0]);
        });
        // Leaf trail: ignores rng. Each leaf sways ±3 px on sin(8·age) while falling 10 px.
        T_LEAF = new Trail(0.025F, 0.45F, (p, x, y, age, rng) -> {
            p.setAlpha(1.0F - age);
            float sway = 8.0F * age;
            float leafX = sin(sway) * 3.0F + x;
            float leafY = y + age * 10.0F;
            int[] ramp = F_GREEN;
            p.diamond(leafX, leafY, 1.0F, ramp[2]);
            // The pixel shares the diamond's x and y and marks its centre in ramp[1].
            p.pixel(x + sin(sway) * 3.0F, leafY, ramp[1]);
        });
        // Poison trail: drops fall 18·age² px below a jittered start, with a side pixel while age
        // < 0.3.
        T_POISON = new Trail(0.012F, 0.3F, (p, x, y, age, rng) -> {
            p.setAlpha(1.0F - age);
            float dropY = y + (rng.next() - 0.5F) * 4.0F + age * age * 18.0F;
            int[] ramp = F_POISON;
            p.pixel(x, dropY, ramp[2]);
            p.pixel(x, dropY - 1.0F, ramp[1]);
            if (age < 0.3F) {
                p.pixel(x + 1.0F, dropY, ramp[2]);
            }
        });
        // Holy trail: the diamond is size 1 while age < 0.35, then 0. The ramp[0] centre pixel
        // lasts until age 0.5.
        T_HOLY = new Trail(0.018F, 0.4F, (p, x, y, age, rng) -> {
            p.setAlpha(1.0F - age);
            float sy = y + (rng.next() - 0.5F) * 6.0F;
            float size = !(age < 0.35F) ? 0.0F : 1.0F;
            int[] ramp = F_HOLY;
            p.diamond(x, sy, size, ramp[2]);
            if (age < 0.5F) {
                p.pixel(x, sy, ramp[0]);
            }
        });
        // Death trail: alpha falls only to 0.3. Each puff swirls outward up to 6 px on an angle
        // turning at 14 per unit of age.
        T_DEATH = new Trail(0.006F, 0.32F, (p, x, y, age, rng) -> {
            p.setAlpha(1.0F - 0.7F * age);
            float angle = 14.0F * age + rng.next() * 6.0F;
            float sx = x + cos(angle) * age * 6.0F;
            float sy = y + sin(angle) * age * 6.0F;
            p.pixel(sx, sy, age < 0.3F ? F_DEATH[1] : F_DEATH[2]);
            p.pixel(sx + 1.0F, sy, F_DEATH[3]);
        });
        // Ghost trail: dithered discs that grow from radius 1 to 3 and rise 4 px at half alpha.
        T_GHOST = new Trail(0.012F, 0.3F, (p, x, y, age, rng) -> {
            p.setAlpha((1.0F - age) * 0.5F);
            p.ditheredDisc(x, y - 4.0F * age, age * 2.0F + 1.0F, F_CYAN[1], 1.0F, 0);
        });
        // Snow trail: dithered discs growing from 1.5 to 3.5 px with a small sideways jitter.
        T_SNOW = new Trail(0.015F, 0.32F, (p, x, y, age, rng) -> {
            p.setAlpha((1.0F - age) * 0.75F);
            p.ditheredDisc(x + (rng.next() - 0.5F) * 3.0F, y, age * 2.0F + 1.5F, 15267071, 1.0F, 0);
        });
        // Purple trail: like T_ENERGY, the first next() picks full or 30% alpha before the
        // position draws.
        T_PURPLE = new Trail(0.012F, 0.28F, (p, x, y, age, rng) -> {
            p.setAlpha((1.0F - age) * (!(rng.next() < 0.5F) ? 0.3F : 1.0F));
            float sx = x + (rng.next() - 0.5F) * 4.0F;
            float sy = y + (rng.next() - 0.5F) * 4.0F;
            int size = age < 0.3F ? 1 : 0;
            int[] ramp = F_PURPLE;
            p.sparkle(sx, sy, size, ramp[2], ramp[0]);
        });
        // Streak trail: the fastest emitter, two pixels per puff, lasting 0.14 s.
        T_STREAK = new Trail(0.003F, 0.14F, (p, x, y, age, rng) -> {
            p.setAlpha((1.0F - age) * 0.7F);
            p.pixel(x, y, 16777215);
            p.pixel(x, y - 1.0F, 13158622);
        });
        CHIP = (p, t, x, y, groundY) -> {
            // Lasts 0.22 s. Four pixels fan out over an upward-left angle range and drop with u².
            float u = t / 0.22F;
            if (u > 1.0F) {
                return;
            }
            p.setAlpha(1.0F - u);
            for (int i = 0; i < 4; i++) {
                // The angles are −2.6, −2.1, −1.6 and −1.1 rad, alternating between two colours.
                float angle = i * 0.5F + -2.6F;
                p.pixel(cos(angle) * (u * 8.0F + 1.0F) + x, sin(angle) * (7.0F * u + 1.0F) + y + u * u * 8.0F,
                        (i & 1) != 0 ? 10921645 : 15132390);
            }
            if (u < 0.35F) {
                // A star flash marks the hit point for the first 35% of the chip impact.
                p.star(x, y, 1.0F, 15132390, 16777215);
            }
        };
        DUST_IMP = (p, t, x, y, groundY) -> {
            // Lasts 0.3 s. Dust spreads along groundY − 1 while four specks hop in a sin(πu) arc
            // up to 6 px.
            float u = t / 0.3F;
            if (u > 1.0F) {
                return;
            }
            float fade = 1.0F - u;
            p.setAlpha(0.65F * fade);
            float dustY = groundY - 1.0F;
            p.ditheredDisc(x, dustY, 2.5F + 5.0F * u, 10193516, 0.6F, 0);
            for (int i = 0; i < 4; i++) {
                p.setAlpha(fade);
                // Specks sit at −1.5, −0.5, 0.5 and 1.5 times a gap that widens from 2 to 9 px.
                // Speck 1 gets size 1.
                float sx = (i - 1.5F) * (7.0F * u + 2.0F) + x;
                float sy = dustY - sin(3.14F * u) * 6.0F;
                p.sparkle(sx, sy, i == 1 ? 1 : 0, 13214555, 15982502);
            }
        };
        // BURST_FIRE_S needs a five-entry ramp for mBurst's dropHighlight. BURST_CANDY_S has no
        // smoke.
        BURST_FIRE_S = mBurst(B_FIRE, 0.45F, 0.6F, 6, false, B_SMOKE);
        BURST_CANDY_S = mBurst(R_CANDY, 0.4F, 0.6F, 6, false, null);
        // Ignores groundY and centres the burst 2 px above the hit point.
        BOOM = (p, t, x, y, groundY) -> BURST_FIRE_S.draw(p, t, x, y - 2.0F);
        // Each pop reads entries 0–2 of its palette.
        P_FIRE = pop(F_FIRE);
        P_ENERGY = pop(F_ENERGY);
        P_POISON = pop(F_POISON);
        P_DEATH = pop(F_DEATH);
        P_ICE = pop(F_ICE);
        P_HOLY = pop(F_HOLY);
        P_GREEN = pop(F_GREEN);
        P_PURPLE = pop(F_PURPLE);
        P_CYAN = pop(F_CYAN);
        // MIS must be created before the first addMissile(...) call, because addMissile puts into it. The trails and
        // impacts above are assigned first because each missile stores the field's value at the
        // moment it is set. A field still null at that point would leave that missile with no
        // trail (draw skips it) or no impact.
        MIS = new HashMap<>();
        // Missile 1: a spear head redrawn on each outline pass, with no trail and the CHIP impact.
        Missile missile = addMissile(1);
        missile.head = (p, x, y, dx, dy, t, ghost) -> {
            for (int pass = 0; pass < 5; pass++) {
                p.pass(pass, OUT);
                spear(p, x, y, dx, dy, 9067051, 14211296);
            }
        };
        missile.impact = CHIP;
        // Missile 2: a two-line shaft from 9 to 2 px behind the point, a diamond and a tip pixel,
        // all inside the pass loop.
        missile = addMissile(2);
        missile.head = (p, x, y, dx, dy, t, ghost) -> {
            // (nx, dx) = (−dy, dx) is the side normal used to offset the second shaft line by 1
            // px.
            float nx = -dy;
            for (int pass = 0; pass < 5; pass++) {
                p.pass(pass, OUT);
                float frontX = x - dx * 2.0F;
                float frontY = y - dy * 2.0F;
                float backY = y - 9.0F * dy;
                float backX = x - dx * 9.0F;
                p.line(backX, backY, frontX, frontY, 6044960);
                p.line(backX + nx, backY + dx, frontX + nx, frontY + dx, 8017200);
                p.diamond(x - dx, y - dy, 2.0F, 10921645);
                p.pixel(x, y, 16777215);
            }
        };
        missile.impact = CHIP;
        // Missile 3: a 12 px arrow with no trail.
        missile = addMissile(3);
        missile.head = (p, x, y, dx, dy, t, ghost) -> {
            for (int pass = 0; pass < 5; pass++) {
                p.pass(pass, OUT);
                arrow(p, x, y, dx, dy, 9067051, 14737640, 16053492, 12.0F);
            }
        };
        missile.impact = CHIP;
        // Missile 4: a fireball with the fire trail, a wobbling three-blob tail and its own
        // impact.
        missile = addMissile(4);
        missile.trail = T_FIRE;
        missile.head = (p, x, y, dx, dy, t, ghost) -> {
            float nx = -dy;
            // Each row gives a distance back and a blob radius. The radius shrinks from 3.2 at 8
            // px back to 1.6 at 16 px back.
            float[][] tail = {{16.0F, 1.6F, 3.0F}, {12.0F, 2.3F, 2.0F}, {8.0F, 3.2F, 1.0F}};
            // Back to front, the tail blobs use B_FIRE3, B_FIRE2 and B_FIRE1, so the furthest blob
            // gets only the two darkest steps.
            int[][] ramps = {B_FIRE3, B_FIRE2, B_FIRE1};
            for (int i = 0; i < 3; i++) {
                float back = tail[i][0];
                // Each tail blob wobbles sideways along the normal (−dy, dx), phase-shifted by its
                // distance back.
                float wobble = sin(50.0F * t + back) * 1.2F;
                p.setAlpha(0.9F);
                // The distance back also serves as the blob seed, so each tail blob keeps its own
                // shape.
                radialBlob(p, x - dx * back + nx * wobble, y - dy * back + wobble * dx, tail[i][1], ramps[i], 1.0F, back,
                        t * 30.0F, 0.2F);
            }
            // A halo behind the head whose last argument steps 40 times a second.
            p.setAlpha(0.35F);
            float phase = t * 40.0F;
            p.halo(x, y, 8.0F, 16739615, 1.0F, floor(phase));
            p.setAlpha(1.0F);
            radialBlob(p, x, y, 5.5F, B_FIRE, 1.0F, 1.0F, phase, 0.15F);
        };
        // Fireball impact over 0.25 s: a blob growing from 5 to 9 px and a ring from 4 to 13 px,
        // both fading.
        missile.impact = (p, t, x, y, groundY) -> {
            float u = t / 0.25F;
            if (u > 1.0F) {
                return;
            }
            float fade = 1.0F - u;
            p.setAlpha(fade);
            radialBlob(p, x, y, u * 4.0F + 5.0F, B_FIRE1, 1.0F, 0.0F, t * 30.0F, 0.25F);
            p.setAlpha(fade);
            p.circle(x, y, u * 9.0F + 4.0F, F_FIRE[1], 0.8F);
        };
        // Missile 5: an energy bolt behind an orb, with the energy trail and pop.
        missile = addMissile(5);
        missile.trail = T_ENERGY;
        missile.head = (p, x, y, dx, dy, t, ghost) -> {
            // The bolt behind the orb is regenerated every 0.03 s and spans 14 px back along the
            // flight direction.
            int frame = floor(t / 0.03F);
            int[] ramp = R_ENERGY;
            thickZig(p, x - dx * 14.0F, y - 14.0F * dy, x, y, frame, ramp, 4, 3.0F);
            bOrb(p, ramp, D_ENERGY, 4.0F, 0.15F, 0, x, y, t);
        };
        missile.impact = P_ENERGY;
        // Missile 6: a poison arrow with the poison trail and pop.
        missile = addMissile(6);
        missile.trail = T_POISON;
        missile.head = (p, x, y, dx, dy, t, ghost) -> {
            for (int pass = 0; pass < 5; pass++) {
                p.pass(pass, OUT);
                arrow(p, x, y, dx, dy, 5925419, F_POISON[1], 14217376, 12.0F);
            }
        };
        missile.impact = P_POISON;
        // Missile 7: a fire arrow with a small fire orb on its point and the BOOM impact.
        missile = addMissile(7);
        missile.trail = T_FIRE;
        missile.head = (p, x, y, dx, dy, t, ghost) -> {
            for (int pass = 0; pass < 5; pass++) {
                p.pass(pass, OUT);
                arrow(p, x, y, dx, dy, 9067051, F_FIRE[1], 16053492, 12.0F);
            }
            // The orb is drawn after the outlined arrow, so it covers the arrow's point.
            bOrb(p, B_FIRE, D_FIRE, 2.5F, 0.15F, 0, x, y, t);
        };
        missile.impact = BOOM;
        // Missiles 8 and 9: spinning weapons of kinds 0 and 1 with the CHIP impact.
        missile = addMissile(8);
        missile.head = (p, x, y, dx, dy, t, ghost) -> {
            for (int pass = 0; pass < 5; pass++) {
                p.pass(pass, OUT);
                spin(p, 0, x, y, t);
            }
        };
        missile.impact = CHIP;
        missile = addMissile(9);
        missile.head = (p, x, y, dx, dy, t, ghost) -> {
            for (int pass = 0; pass < 5; pass++) {
                p.pass(pass, OUT);
                spin(p, 1, x, y, t);
            }
        };
        missile.impact = CHIP;
        missile = addMissile(10);
        // Slower than the 700 px/s default, with a 12 px arc, so this missile gets a ground shadow
        // sized from size.
        missile.speed = 420.0F;
        missile.arc = 12.0F;
        missile.size = 2.0F;
        // Rock head: radius 3, scale 1, seed 2, edge 0.12, no rim, R_STONE[0] as glint.
        missile.head = (p, x, y, dx, dy, t, ghost) -> directionalBlob(p, x, y, 3.0F, D_STONE, 1.0F, 2.0F, 0.0F, 0.12F, -1,
                R_STONE[0]);
        missile.impact = DUST_IMP;
        // Missile 11: a death orb with a halo and three circling diamonds, the death trail and
        // pop.
        missile = addMissile(11);
        missile.trail = T_DEATH;
        missile.head = (p, x, y, dx, dy, t, ghost) -> {
            p.setAlpha(0.5F);
            p.halo(x, y, 8.0F, 1706516, 1.0F, floor(40.0F * t));
            p.setAlpha(1.0F);
            directionalBlob(p, x, y, 5.5F, B_DEATH, 1.0F, 0.0F, t * 20.0F, 0.08F, 13837868, 8018560);
            p.diamond(x, y, 1.0F, 16734794);
            for (int i = 0; i < 3; i++) {
                // The diamonds sit about a third of a turn apart and orbit at 35 rad/s on a 7×6
                // ellipse.
                float angle = 35.0F * t + i * 2.094F;
                p.shadedDiamond(cos(angle) * 7.0F + x, sin(angle) * 6.0F + y, 1.0F, RED_DIA);
            }
        };
        missile.impact = P_DEATH;
        // Missile 12: a large boulder, slower at 340 px/s, with a 20 px arc and a size-6 shadow.
        missile = addMissile(12);
        missile.speed = 340.0F;
        missile.arc = 20.0F;
        missile.size = 6.0F;
        missile.head = (p, x, y, dx, dy, t, ghost) -> directionalBlob(p, x, y, 8.0F, D_STONE, 1.0F, 2.0F, 0.0F, 0.12F, -1,
                R_STONE[0]);
        missile.impact = DUST_IMP;
        // Missile 13: a snowball at 480 px/s with a 10 px arc, the snow trail and its own impact.
        missile = addMissile(13);
        missile.speed = 480.0F;
        missile.arc = 10.0F;
        missile.size = 3.0F;
        missile.trail = T_SNOW;
        missile.head = (p, x, y, dx, dy, t, ghost) -> directionalBlob(p, x, y, 4.0F, SNOW, 1.0F, 4.0F, 0.0F, 0.08F, -1, -1);
        // Snow impact over 0.28 s: eight diamonds spread on an ellipse from 2 px to 10×8 px and
        // fall by 6·u².
        missile.impact = (p, t, x, y, groundY) -> {
            float u = t / 0.28F;
            if (u > 1.0F) {
                return;
            }
            for (int i = 0; i < 8; i++) {
                float angle = i / 8.0F * Px.TAU;
                p.setAlpha(1.0F - u);
                p.shadedDiamond(cos(angle) * (8.0F * u + 2.0F) + x, sin(angle) * (u * 6.0F + 2.0F) + y + u * u * 6.0F, 1.0F,
                        SNOW);
            }
        };
        // Missile 14: a short outlined shaft behind a small energy orb.
        missile = addMissile(14);
        missile.trail = T_ENERGY;
        missile.head = (p, x, y, dx, dy, t, ghost) -> {
            for (int pass = 0; pass < 5; pass++) {
                p.pass(pass, OUT);
                p.line(x - dx * 9.0F, y - 9.0F * dy, x - dx * 2.0F, y - 2.0F * dy, 6044960);
            }
            bOrb(p, R_ENERGY, D_ENERGY, 2.5F, 0.15F, 0, x, y, t);
        };
        missile.impact = P_ENERGY;
        // Missile 15: a wobbling poison blob with a drip below it.
        missile = addMissile(15);
        missile.trail = T_POISON;
        missile.head = (p, x, y, dx, dy, t, ghost) -> {
            p.setAlpha(1.0F);
            int[] dither = D_POISON;
            // Scale wobbles between 0.6 and 1.0 at 50 rad/s.
            float wobble = sin(50.0F * t) * 0.2F + 0.8F;
            float phase = t * 30.0F;
            directionalBlob(p, x, y, 4.5F, dither, wobble, 1.0F, phase, 0.13F, -1, 16777215);
            // The drip sits 5 px below the blob and jumps 1 px every 1/30 s.
            directionalBlob(p, x + 1.0F, y + 5.0F + (floor(phase) & 1), 1.2F, dither, 1.4F, 0.0F, 0.0F, 0.13F, -1, -1);
        };
        missile.impact = P_POISON;
        // Missiles 17 and 21: spears with their own shaft and head colours, and CHIP.
        missile = addMissile(17);
        missile.head = (p, x, y, dx, dy, t, ghost) -> {
            for (int pass = 0; pass < 5; pass++) {
                p.pass(pass, OUT);
                spear(p, x, y, dx, dy, 5200427, 13158612);
            }
        };
        missile.impact = CHIP;
        missile = addMissile(21);
        missile.head = (p, x, y, dx, dy, t, ghost) -> {
            for (int pass = 0; pass < 5; pass++) {
                p.pass(pass, OUT);
                spear(p, x, y, dx, dy, 8014368, 16763196);
            }
        };
        missile.impact = CHIP;
        // Missile 22: a 13 px arrow with the streak trail.
        missile = addMissile(22);
        missile.trail = T_STREAK;
        missile.head = (p, x, y, dx, dy, t, ghost) -> {
            for (int pass = 0; pass < 5; pass++) {
                p.pass(pass, OUT);
                arrow(p, x, y, dx, dy, 7031339, 16777215, 16777215, 13.0F);
            }
        };
        missile.impact = CHIP;
        // Missile 23: a purple arrow with the purple trail and pop.
        missile = addMissile(23);
        missile.trail = T_PURPLE;
        missile.head = (p, x, y, dx, dy, t, ghost) -> {
            for (int pass = 0; pass < 5; pass++) {
                p.pass(pass, OUT);
                arrow(p, x, y, dx, dy, 3811914, F_PURPLE[1], 10112992, 12.0F);
            }
        };
        missile.impact = P_PURPLE;
        // Pairs of missile id and spinning weapon kind.
        int[] spinners = {25, 3, 26, 2, 27, 4};
        // Steps by two over id/kind pairs, so the array must keep an even length.
        for (int i = 0; i < 6; i += 2) {
            int kind = spinners[i + 1];
            missile = addMissile(spinners[i]);
            missile.ghosts = true;
            // kind is a fresh local in each iteration, so each lambda keeps its own weapon kind
            // rather than the last one.
            missile.head = (p, x, y, dx, dy, t, ghost) -> {
                for (int pass = 0; pass < 5; pass++) {
                    p.pass(pass, OUT);
                    spin(p, kind, x, y, t);
                }
            };
            missile.impact = CHIP;
        }
        // Missile 28: a ghosted spear in F_CYAN colours with the cyan pop.
        missile = addMissile(28);
        missile.ghosts = true;
        missile.head = (p, x, y, dx, dy, t, ghost) -> {
            for (int pass = 0; pass < 5; pass++) {
                p.pass(pass, OUT);
                int[] ramp = F_CYAN;
                spear(p, x, y, dx, dy, ramp[2], ramp[1]);
            }
        };
        missile.impact = P_CYAN;
        // Missile 29: a spinning ice shard with the ice trail and pop.
        missile = addMissile(29);
        missile.trail = T_ICE;
        missile.head = (p, x, y, dx, dy, t, ghost) -> {
            // The shard's axis turns at 22 rad/s on its own; the flight direction dx, dy is not
            // read.
            float angle = t * 22.0F;
            float ax = cos(angle);
            float ay = sin(angle);
            p.setAlpha(1.0F);
            for (int pass = 0; pass < 5; pass++) {
                p.pass(pass, 995422);
                for (int j = -6; j <= 6; j++) {
                    // Disc radii are round((1 − |j| / 6.5)·2.5): 3 at the centre and 0 at both
                    // ends.
                    p.diamond(ax * j + x, j * ay + y, Math.round((1.0F - Math.abs(j) / 6.5F) * 2.5F), 3112128);
                }
            }
            // Inner highlight radii round((1 − |j|/6)·1.6): 2 at the centre, 0 at both ends. The
            // light colour is on the j < 0 half.
            for (int j = -5; j <= 5; j++) {
                p.diamond(ax * j + x, j * ay + y, Math.round((1.0F - Math.abs(j) / 6.0F) * 1.6F),
                        j < 0 ? 12907263 : 7326450);
            }
            p.pixel(x, y, 16777215);
            p.pixel(x + ax * 5.0F, y + ay * 5.0F, 16777215);
        };
        missile.impact = P_ICE;
        // Missile 30: an earth clump with a sprout stem, a low 7 px arc, the earth trail and dust.
        missile = addMissile(30);
        missile.arc = 7.0F;
        missile.size = 3.0F;
        missile.trail = T_EARTH;
        missile.head = (p, x, y, dx, dy, t, ghost) -> {
            directionalBlob(p, x, y, 4.5F, D_EARTH, 1.0F, 3.0F, 0.0F, 0.13F, -1, R_EARTH[0]);
            for (int pass = 0; pass < 5; pass++) {
                p.pass(pass, OUT);
                float stemTop = y - 8.0F;
                // The stem runs from 5 to 8 px above the clump's centre, with one pixel to the
                // right at its top.
                p.line(x, y - 5.0F, x, stemTop, 3836458);
                p.pixel(1.0F + x, stemTop, 6283387);
            }
        };
        missile.impact = DUST_IMP;
        // Missile 31: a holy lance of two lines behind an orb, with the holy trail and pop.
        missile = addMissile(31);
        missile.trail = T_HOLY;
        missile.head = (p, x, y, dx, dy, t, ghost) -> {
            float nx = -dy;
            for (int pass = 0; pass < 5; pass++) {
                p.pass(pass, OUT);
                int[] ramp = F_HOLY;
                p.line(x - dx * 16.0F, y - 16.0F * dy, x, y, ramp[2]);
                p.line(x - dx * 12.0F + nx, y - 12.0F * dy + dx, x + nx, y + dx, ramp[2]);
            }
            bOrb(p, R_HOLY, D_HOLY, 3.5F, 0.15F, 0, x, y, t);
        };
        missile.impact = P_HOLY;
        // Missile 32: a spinning scythe crescent with the death trail and pop.
        missile = addMissile(32);
        missile.trail = T_DEATH;
        // Local four-entry ramp captured by the head lambda; built once here.
        int[] scythe = {9071254, 3807812, 1444380, 0};
        missile.head = (p, x, y, dx, dy, t, ghost) -> {
            float start = t * 30.0F;
            p.setAlpha(1.0F);
            float end = start + 3.6F;
            // The crescent spins at 30 rad/s over a 3.6 rad span, with a thin arc over its last
            // 1.0 rad.
            cres(p, x, y, 7.0F, start, end, scythe, 1.0F, 4.0F);
            p.arc(x, y, 8.0F, start + 2.6F, end, 13837868, 1.0F);
            p.shadedDiamond(x, y, 1.0F, RED_DIA);
        };
        missile.impact = P_DEATH;
        // Elemental arrows: missile id, trail, colours, impact.
        Object[][] arrows = {{33, T_ENERGY, F_ENERGY, P_ENERGY}, {34, T_FIRE, F_FIRE, P_FIRE},
                {35, T_ICE, F_ICE, P_ICE}, {40, T_LEAF, F_GREEN, P_GREEN}};
        // spec and colors are per-iteration locals, so each missile captures its own row. The
        // casts fix each row's layout: Integer id, Trail, int[] with at least three entries,
        // Impact. A row of another shape throws ClassCastException while the class initializes.
        for (int i = 0; i < 4; i++) {
            Object[] spec = arrows[i];
            int[] colors = (int[]) spec[2];
            missile = addMissile((Integer) spec[0]);
            missile.trail = (Trail) spec[1];
            missile.head = (p, x, y, dx, dy, t, ghost) -> {
                for (int pass = 0; pass < 5; pass++) {
                    p.pass(pass, OUT);
                    arrow(p, x, y, dx, dy, 7031339, colors[1], colors[2], 12.0F);
                }
            };
            missile.impact = (Impact) spec[3];
        }
        // Missile 36: an energy orb with three orbiting diamonds. It is the only bOrb call in this
        // class with orbits above 0.
        missile = addMissile(36);
        missile.trail = T_ENERGY;
        missile.head = (p, x, y, dx, dy, t, ghost) -> bOrb(p, R_ENERGY, D_ENERGY, 5.0F, 0.15F, 3, x, y, t);
        missile.impact = P_ENERGY;
        // Missile 37: a large ice diamond with a highlight pixel, the ice trail and pop.
        missile = addMissile(37);
        missile.trail = T_ICE;
        missile.head = (p, x, y, dx, dy, t, ghost) -> {
            p.shadedDiamond(x, y, 4.0F, D_ICE);
            p.pixel(x - 1.0F, y - 1.0F, 16777215);
        };
        missile.impact = P_ICE;
        // Missile 38: a short holy lance with a small orb.
        missile = addMissile(38);
        missile.trail = T_HOLY;
        missile.head = (p, x, y, dx, dy, t, ghost) -> {
            for (int pass = 0; pass < 5; pass++) {
                p.pass(pass, OUT);
                p.line(x - dx * 10.0F, y - 10.0F * dy, x, y, F_HOLY[2]);
            }
            bOrb(p, R_HOLY, D_HOLY, 2.5F, 0.15F, 0, x, y, t);
        };
        missile.impact = P_HOLY;
        // Missile 39: a small earth clump with a 5 px arc, seed 5.
        missile = addMissile(39);
        missile.arc = 5.0F;
        missile.size = 2.0F;
        missile.trail = T_EARTH;
        missile.head = (p, x, y, dx, dy, t, ghost) -> directionalBlob(p, x, y, 3.0F, D_EARTH, 1.0F, 5.0F, 0.0F, 0.13F, -1,
                R_EARTH[0]);
        missile.impact = DUST_IMP;
        // Missile 41: a bomb at 380 px/s with a 14 px arc, a fuse line and a blinking spark,
        // ending in BOOM.
        missile = addMissile(41);
        missile.speed = 380.0F;
        missile.arc = 14.0F;
        missile.size = 3.0F;
        int[] bomb = {6974072, 3816004, 1973798, 394762};
        missile.head = (p, x, y, dx, dy, t, ghost) -> {
            // Body blob with edge 0.04, no rim and a glint.
            directionalBlob(p, x, y, 5.0F, bomb, 1.0F, 0.0F, 0.0F, 0.04F, -1, 13158612);
            for (int pass = 0; pass < 5; pass++) {
                p.pass(pass, OUT);
                p.line(3.0F + x, y - 4.0F, 4.0F + x, y - 7.0F, 9069106);
            }
            // The fuse spark switches between full and 40% alpha every 1/40 s.
            p.setAlpha((floor(40.0F * t) & 1) != 0 ? 1.0F : 0.4F);
            // The spark is a small fire blob at the fuse tip, 9 px above the body.
            radialBlob(p, x + 4.0F, y - 9.0F, 2.0F, B_FIRE);
        };
        missile.impact = BOOM;
        // Missile 51: a poison arrow with its own shaft and fletch colours.
        missile = addMissile(51);
        missile.trail = T_POISON;
        missile.head = (p, x, y, dx, dy, t, ghost) -> {
            for (int pass = 0; pass < 5; pass++) {
                p.pass(pass, OUT);
                int[] ramp = F_POISON;
                arrow(p, x, y, dx, dy, 4016669, ramp[0], ramp[2], 12.0F);
            }
        };
        missile.impact = P_POISON;
        // Missile 56: kind 5 reaches spin's final else branch, the three-leaf shape, with the leaf
        // trail.
        missile = addMissile(56);
        missile.trail = T_LEAF;
        missile.head = (p, x, y, dx, dy, t, ghost) -> {
            for (int pass = 0; pass < 5; pass++) {
                p.pass(pass, OUT);
                spin(p, 5, x, y, t);
            }
        };
        missile.impact = P_GREEN;
        // Missile 58: a ghosted shaft and orb with the ghost trail and cyan pop.
        missile = addMissile(58);
        missile.ghosts = true;
        missile.trail = T_GHOST;
        missile.head = (p, x, y, dx, dy, t, ghost) -> {
            for (int pass = 0; pass < 5; pass++) {
                p.pass(pass, OUT);
                int[] ramp = F_CYAN;
                // The ghost flag picks ramp[2] for the trailing copies and ramp[1] for the live
                // head.
                p.line(x - dx * 10.0F, y - 10.0F * dy, x, y, ghost ? ramp[2] : ramp[1]);
            }
            bOrb(p, R_CYAN, D_CYAN, 2.5F, 0.15F, 0, x, y, t);
        };
        missile.impact = P_CYAN;
        // Missile 62: a candy bomb at 420 px/s with a 12 px arc and a blinking wick.
        missile = addMissile(62);
        missile.speed = 420.0F;
        missile.arc = 12.0F;
        missile.size = 3.0F;
        int[] candy = {16748416, 13837868, 9048608, 3802120};
        missile.head = (p, x, y, dx, dy, t, ghost) -> {
            directionalBlob(p, x, y, 4.0F, candy, 1.0F, 0.0F, 0.0F, 0.05F, -1, 16777215);
            for (int pass = 0; pass < 5; pass++) {
                p.pass(pass, OUT);
                p.line(x, y - 4.0F, x + 2.0F, y - 8.0F, 3832362);
            }
            // Same 1/40 s blink as the bomb fuse.
            p.setAlpha((floor(40.0F * t) & 1) != 0 ? 1.0F : 0.4F);
            p.pixel(x + 2.0F, y - 9.0F, 16774850);
        };
        // The impact shifts the candy burst 2 px up, as BOOM does for fire.
        missile.impact = (p, t, x, y, groundY) -> BURST_CANDY_S.draw(p, t, x, y - 2.0F);
        // Called last, after every entry above is in place. It receives the same FX and MIS map
        // objects that effect() and missile() read.
        RavionSpellFx.register(FX, MIS);
    }

    /**
     * Private constructor: the class holds only static members and nested types.
     */
    private RavionFx() {}

    /**
     * Cubic ease-out, sharper than easeOut: easeOutCubic(0.5) = 0.875.
     */
    static float easeOutCubic(float t) {
        // Past t = 1, (1 − t)³ turns negative and the result exceeds 1, e.g. 1.125 at t = 1.5. The
        // callers in this class pass clamped or sub-1 inputs.
        return 1.0F - (float) Math.pow(1.0F - t, 3.0);
    }

    /**
     * Default envelope: fades in over 15% and out over the last 30%.
     */
    static float env(float t) {
        // Example: env(0.075) = 0.5 on the way in, and env(0.85) = 0.15/0.3 = 0.5 on the way out.
        return env(t, 0.15F, 0.7F);
    }

    static float sin(float v) {
        return (float) Math.sin(v);
    }

    static float cos(float v) {
        return (float) Math.cos(v);
    }

    /**
     * Math.floor before the cast rounds negatives down: floor(−0.5) is −1 where a plain cast would
     * give 0. Blink and frame parity tests rely on it.
     */
    static int floor(float v) {
        return (int) Math.floor(v);
    }

    /** Picks the ramp entry at fraction {@code t} of its length, clamped to the ends. */
    static int rampAt(int[] ramp, float t) {
        // Example: a four-entry ramp at t = 0.55 gives floor(2.2) = 2. A t below 0 clamps to the
        // first entry and a t at or above 1 clamps to the last. So T_FIRE's age·0.9 + 0.1 reaching
        // 1.0 still lands on index 3.
        int index = floor(t * ramp.length);
        if (index < 0) {
            index = 0;
        } else if (index >= ramp.length) {
            index = ramp.length - 1;
        }
        return ramp[index];
    }

    /** Drops the highlight of a five-step ramp. */
    static int[] dropHighlight(int[] ramp) {
        // Needs at least five entries. A four-entry ramp such as B_SMOKE or any F_ palette throws
        // ArrayIndexOutOfBoundsException. It returns a new array each call. Example: dropHighlight(R_ICE) =
        // {12907263, 7326450, 3112128, 995422}.
        return new int[]{ramp[1], ramp[2], ramp[3], ramp[4]};
    }

    /**
     * Factory that wraps a duration and a Draw lambda; the shared builders below all return
     * through it.
     */
    static Effect newEffect(float dur, Draw draw) {
        return new Effect(dur, draw);
    }

    /**
     * Radial variant: passes true as blob's eighth argument and −1 for rim and glint.
     */
    static void radialBlob(Px p, float x, float y, float r, int[] ramp, float scale, float seed, float phase, float edge) {
        p.blob(x, y, r, ramp, scale, seed, phase, true, edge, -1, -1);
    }

    static void radialBlob(Px p, float x, float y, float r, int[] ramp) {
        p.blob(x, y, r, ramp, 1.0F, 0.0F, 0.0F, true, 0.13F, -1, -1);
    }

    /**
     * Directional variant: passes false and lets the caller set the rim and glint colours.
     */
    static void directionalBlob(Px p, float x, float y, float r, int[] ramp, float scale, float seed, float phase, float edge,
            int rimColor, int glintColor) {
        p.blob(x, y, r, ramp, scale, seed, phase, false, edge, rimColor, glintColor);
    }

    /**
     * Short directional form with scale 1, edge 0.13 and no rim or glint.
     */
    static void directionalBlob(Px p, float x, float y, float r, int[] ramp, float seed, float phase) {
        p.blob(x, y, r, ramp, 1.0F, seed, phase, false, 0.13F, -1, -1);
    }


    /**
     * Magic circle over 1.05 s: a ground ring that bursts open in 0.22 s, four orbiting diamonds,
     * a dithered light column, seven rising diamonds, twelve sparkle stars, and a cross flash from
     * 0.42 s to 0.77 s.
     */
    static Effect magicM(int[] ramp) {
        return newEffect(1.05F, (p, t, cx, cy) -> {
            float groundY = cy + 9.0F;
            float burst = easeOut(clamp(t / 0.22F, 0.0F, 1.0F));
            float env = env(t / 1.05F, 0.08F, 0.6F);
            p.setAlpha(env * 0.5F);
            // The outer ring reaches 13 px at burst 1. Ground ellipses here pass 0.42 as the last
            // circle argument.
            float radius = burst * 13.0F;
            p.halo(cx, groundY, radius, ramp[2], 0.42F, 0);
            p.setAlpha(0.85F * env);
            p.circle(cx, groundY, radius, ramp[1], 0.42F);
            p.circle(cx, groundY, radius - 1.0F, ramp[3], 0.42F);
            p.circle(cx, groundY, burst * 8.0F, ramp[0], 0.42F);
            for (int i = 0; i < 4; i++) {
                float angle = i / 4.0F * Px.TAU + 3.0F * t;
                p.setAlpha(env);
                p.shadedDiamond(cx + cos(angle) * 13.0F * burst, groundY + sin(angle) * 13.0F * burst * 0.42F, 2.0F, ramp);
            }
            // Dithered light column rising from the circle.
            for (int row = 0; row < 26; row++) {
                float k = 1.0F - row / 26.0F;
                // Half-width narrows from 9·burst px at the bottom row toward 0 at row 26.
                // Example: row 13 at burst 1 gives k 0.5 and half round(4.5) = 5.
                int half = Math.round(k * 9.0F * burst);
                if (half < 1) {
                    continue;
                }
                // Alpha also fades with k, so the column thins toward its top.
                p.setAlpha(k * (0.32F * env));
                float rowY = groundY - 1.0F - row;
                for (int dx = -half; dx <= half; dx++) {
                    // + binds tighter than &, so this tests the parity of row + column + frame.
                    // The result is a checkerboard that flips every 0.05 s as floor(20t) steps.
                    if (((int) rowY + dx + floor(20.0F * t) & 1) == 0) {
                        p.pixel(cx + dx, rowY, ramp[1]);
                    }
                }
            }
            for (int i = 0; i < 7; i++) {
                float lt = t - 0.06F * i;
                if (lt < 0.0F || lt > 0.62F) {
                    continue;
                }
                float u = lt / 0.62F;
                // Seven diamonds 0.06 s apart spiral up 28 px over 0.62 s while their radius
                // closes from 10 to 4 px.
                float angle = i / 7.0F * Px.TAU + 5.0F * u;
                float dist = (1.0F - u * 0.6F) * 10.0F;
                float sx = cx + cos(angle) * dist;
                float sy = groundY - 3.0F - 28.0F * u + sin(angle) * dist * 0.3F;
                p.setAlpha(1.0F - u * u * 0.8F);
                p.shadedDiamond(sx, sy, i % 3 == 0 ? 3.0F : 2.0F, ramp);
            }
            for (int i = 0; i < 12; i++) {
                Rng rng = p.rng(i * 7 + 11);
                float lt = t - rng.next() * 0.4F;
                if (lt < 0.0F || lt > 0.5F) {
                    continue;
                }
                float u = lt / 0.5F;
                p.setAlpha(1.0F - u);
                p.star(cx + (rng.next() - 0.5F) * 22.0F, groundY - 4.0F - u * 26.0F, rng.next() < 0.4F ? 1.0F : 0.0F,
                        ramp[1], ramp[0]);
            }
            float crossT = t - 0.42F;
            if (crossT > 0.0F && crossT < 0.35F) {
                float u = crossT / 0.35F;
                float crossY = cy - 17.0F;
                // Cross arms shrink from 7 px toward round(4.2) = 4 px as u approaches 1.
                int arm = Math.round((1.0F - 0.4F * u) * 7.0F);
                p.setAlpha(1.0F - u);
                // span = 2·arm + 1 makes each bar odd-length, so it centres on the cross point.
                float span = arm * 2 + 1;
                p.rect(cx - 1.0F, crossY - arm, 2.0F, span, ramp[1]);
                p.rect(cx - arm, crossY, span, 2.0F, ramp[1]);
                p.shadedDiamond(cx, crossY, 3.0F, ramp);
                p.circle(cx, crossY, u * 9.0F + 3.0F, ramp[1]);
            }
        });
    }

    /** Draws a shaded crescent arc from {@code start} to {@code end}, thickest in the middle. */
    static void cres(Px p, float cx, float cy, float radius, float start, float end, int[] ramp, float yScale,
            float thick) {
        float span = end - start;
        // Takes about 1.6 samples per pixel of arc length, never fewer than 6. span may be
        // negative. Example: radius 12 and span 2.5 give ceil(48) = 48 steps, 49 samples.
        int steps = Math.max(6, (int) Math.ceil(Math.abs(span) * radius * 1.6F));
        for (int i = 0; i <= steps; i++) {
            float u = (float) i / steps;
            float angle = start + span * u;
            // sin(πu) makes the band thickest mid-arc, and the ends stay one pixel wide.
            int width = Math.max(1, Math.round(sin(u * PI) * thick));
            // Each sample draws one radial column: a ramp[3] cap at radius + 1, width pixels
            // inward, then a ramp[3] cap at radius − width.
            float c = cos(angle);
            float s = sin(angle);
            float outer = radius + 1.0F;
            p.pixel(c * outer + cx, outer * s * yScale + cy, ramp[3]);
            for (int j = 0; j < width; j++) {
                float r = radius - j;
                // From the outer edge inward the band runs ramp[0], then ramp[1], with ramp[2]
                // innermost. ramp[3] caps both sides, so ramp needs four entries. With width 1
                // only ramp[0] is drawn.
                p.pixel(c * r + cx, r * s * yScale + cy, j == 0 ? ramp[0] : j < width - 1 ? ramp[1] : ramp[2]);
            }
            float inner = radius - width;
            p.pixel(c * inner + cx, s * inner * yScale + cy, ramp[3]);
        }
    }

    static Effect mBurst(int[] ramp, float dur, float scale, int sparks, boolean shine, int[] smoke) {
        // dropHighlight needs five entries, so every mBurst ramp must have five. The shine rings also read
        // ramp[4].
        int[] dither = dropHighlight(ramp);
        // The returned lambda captures dur, scale, sparks, shine and smoke. dither is built once,
        // when the effect is made.
        return newEffect(dur, (p, t, cx, cy) -> {
            float k = t / dur;
            float groundY = cy + 10.0F * scale;
            if (t < 0.07F) {
                p.setAlpha(1.0F);
                // Flash for the first 0.07 s, shrinking from round(7·scale) + 2 to 2.
                p.diamond(cx, cy, Math.round(scale * 7.0F * (1.0F - t / 0.07F)) + 2, ramp[0]);
            }
            // build eases 0→1 in 0.18 s. release runs 0→1 from 0.25 s to 0.55 s and lifts the
            // blobs 4–5 px as they shrink.
            float build = easeOut(clamp(t / 0.18F, 0.0F, 1.0F));
            float release = clamp((t - 0.25F) / 0.3F, 0.0F, 1.0F);
            if (t > 0.2F && smoke != null) {
                // Smoke begins at 0.2 s, and its u runs 0..1 over the rest of dur, so dur must
                // exceed 0.2.
                float u = clamp((t - 0.2F) / (dur - 0.2F), 0.0F, 1.0F);
                for (int i = 0; i < 5; i++) {
                    Rng rng = p.rng(i * 13 + 2);
                    // Five smoke puffs at even fifths of Px.TAU plus next, drifting outward 5 to
                    // 13 px and up 14 px, scaled by scale.
                    float angle = i / 5.0F * Px.TAU + rng.next();
                    p.setAlpha((1.0F - u) * 0.9F);
                    directionalBlob(p, cos(angle) * (u * 8.0F + 5.0F) * scale + cx,
                            cy - 3.0F - 14.0F * u * scale + sin(angle) * 3.0F,
                            (rng.next() * 2.0F + 2.5F + 3.0F * u) * scale, smoke, i, t * 2.0F);
                }
            }
            if (release < 1.0F) {
                // The core grows with build until 0.18 s. From 0.25 s it shrinks to 35% while
                // rising, over 0.3 s, and at release 1 it is no longer drawn.
                float core = (7.0F * build * scale + 4.0F) * (1.0F - 0.65F * release);
                p.setAlpha(1.0F);
                for (int i = 0; i < 5; i++) {
                    float angle = i / 5.0F * Px.TAU + 0.4F;
                    float dist = 6.0F * build * scale;
                    // Five satellite blobs at 0.62 of the core radius ring the core 6·build·scale
                    // px out, on an ellipse 75% as tall.
                    radialBlob(p, cos(angle) * dist + cx, sin(angle) * dist * 0.75F + cy - release * 4.0F, 0.62F * core, ramp,
                            1.0F, i, t * 8.0F, 0.18F);
                }
                radialBlob(p, cx, cy - release * 5.0F, core, ramp, 1.0F, 9.0F, t * 8.0F, 0.15F);
            }
            if (shine && k < 0.45F) {
                float u = k / 0.45F;
                p.setAlpha(1.0F - u);
                // The shine radius eases from 5 px to 5 + 16·scale over the first 45% of dur; for
                // scale 1.2 that is 24.2 px. Three circles at r + 1, r and r − 1 form the ring.
                float r = easeOut(u) * 16.0F * scale + 5.0F;
                p.circle(cx, cy, r + 1.0F, ramp[4], 0.72F);
                p.circle(cx, cy, r, ramp[2], 0.72F);
                p.circle(cx, cy, r - 1.0F, ramp[1], 0.72F);
            }
            for (int i = 0; i < sparks; i++) {
                Rng rng = p.rng(i * 131 + 17);
                float angle = rng.next() * Px.TAU;
                // speed = (next + 0.5)·44·scale: next 0.5 gives 44 px/s at scale 1 and 52.8 px/s
                // at scale 1.2.
                float speed = (rng.next() + 0.5F) * 44.0F * scale;
                // Each spark lives 50–90% of dur and is skipped once t passes that.
                float life = (rng.next() * 0.4F + 0.5F) * dur;
                if (t > life) {
                    continue;
                }
                float u = t / life;
                float sx = cx + cos(angle) * speed * t;
                // sy adds a 20 px/s lift and 80·t² of fall to a path flattened to 70% vertically.
                float sy = cy + sin(angle) * speed * t * 0.7F - 20.0F * t + 80.0F * t * t;
                // Bounce off the ground line.
                if (sy > groundY) {
                    // Reflects back above the line with 35% of the overshoot: sy = groundY + 4
                    // becomes groundY − 1.4.
                    sy = groundY - (sy - groundY) * 0.35F;
                }
                p.setAlpha((1.0F - u) * 0.3F);
                // Each spark also gets a faint ground pixel at 30% of its fading alpha.
                p.pixel(sx, groundY + 1.0F, 0);
                p.setAlpha(1.0F - u * u);
                p.shadedDiamond(sx, sy, rng.next() < 0.4F ? 2.0F : 1.0F, dither);
            }
        });
    }

    /**
     * Hit effect: a core blob, a cross flash for 0.18 s and chips flying out. chips may be 0, as
     * in HIT_BLOOD, leaving only the first two.
     */
    static Effect mHit(int[] ramp, int chips, float dur, float spread, int seed) {
        // Built once per mHit call; the ramp needs five entries, and the cross outline also reads
        // ramp[4].
        int[] dither = dropHighlight(ramp);
        return newEffect(dur, (p, t, cx, cy) -> {
            // Core blob for 0.28 s, growing in the first 0.06 s and then shrinking to 20%.
            float k = clamp(t / 0.28F, 0.0F, 1.0F);
            if (k < 1.0F) {
                p.setAlpha(1.0F);
                radialBlob(p, cx, cy, (easeOut(clamp(t / 0.06F, 0.0F, 1.0F)) * 4.5F * spread + 2.0F) * (1.0F - k * 0.8F), ramp,
                        1.0F, 3.0F, t * 10.0F, 0.2F);
            }
            if (t < 0.18F) {
                float u = t / 0.18F;
                // Cross arms grow from 5·spread to 9·spread px over 0.18 s.
                int arm = Math.round((4.0F * u + 5.0F) * spread);
                p.setAlpha(1.0F - u);
                for (int pass = 0; pass < 5; pass++) {
                    p.pass(pass, ramp[4]);
                    p.line(cx - arm, cy, cx + arm, cy, ramp[1]);
                    p.line(cx, cy - arm, cx, cy + arm, ramp[1]);
                }
                p.pixel(cx, cy, ramp[0]);
            }
            for (int i = 0; i < chips; i++) {
                // seed is added to i·29, so the same arguments with a different seed give a
                // different chip pattern.
                Rng rng = p.rng(i * 29 + seed);
                float angle = rng.next() * Px.TAU;
                float speed = (rng.next() * 25.0F + 30.0F) * spread;
                // Chips live 60–100% of dur. seed gives different patterns for otherwise equal
                // arguments.
                float life = (rng.next() * 0.4F + 0.6F) * dur;
                if (t > life) {
                    continue;
                }
                float u = t / life;
                p.setAlpha(1.0F - u * u);
                // Chips fly on a path flattened to 80% vertically, drop with 70·t², and are size 2
                // when the last next() is below 0.35.
                p.shadedDiamond(cos(angle) * speed * t + cx, sin(angle) * speed * t * 0.8F + cy + 70.0F * t * t,
                        rng.next() < 0.35F ? 2.0F : 1.0F, dither);
            }
        });
    }

    /** A jagged bolt with a two-pixel outline between two points. */
    static void thickZig(Px p, float x1, float y1, float x2, float y2, int seed, int[] ramp, int steps, float amp) {
        // Each pass draws the zig twice in ramp[2], 1 px apart vertically, with the same seed and
        // step count.
        for (int pass = 0; pass < 5; pass++) {
            p.pass(pass, ramp[4]);
            p.zig(x1, y1, x2, y2, seed, ramp[2], steps, amp, -1);
            p.zig(x1, y1 + 1.0F, x2, y2 + 1.0F, seed, ramp[2], steps, amp, -1);
        }
        // After the passes, ramp[1] and then ramp[0] redraw the zig along the top line, over the
        // doubled body.
        p.zig(x1, y1, x2, y2, seed, ramp[1], steps, amp, -1);
        p.zig(x1, y1, x2, y2, seed, ramp[0], steps, amp, -1);
    }

    /**
     * Zap effect: a halo and bolts for 0.3 s, a jittering core blob for 0.32 s, and sparks from
     * 0.05 s.
     */
    static Effect mZap(int[] ramp, float dur, int bolts, float reach, float size, int sparks) {
        int[] dither = dropHighlight(ramp);
        return newEffect(dur, (p, t, cx, cy) -> {
            // Bolts are regenerated every 0.05 s frame, so they flicker. Each bolt's zig seed is
            // next() scaled up to an int.
            int frame = floor(t / 0.05F);
            if (t < 0.3F) {
                float fade = 1.0F - t / 0.3F;
                p.setAlpha(0.35F * fade);
                // The halo radius is 9·size: 9 px for the defaults, 6.3 px for the 0.7 quick zaps.
                p.halo(cx, cy, size * 9.0F, ramp[3], 1.0F, frame);
                p.setAlpha(fade);
                for (int b = 0; b < bolts; b++) {
                    Rng rng = p.rng(frame * 7 + b * 101);
                    // Bolts are spread evenly round the circle with up to 0.8 rad of jitter. Each
                    // starts reach px out (vertically squashed to 80%, raised 3 px) and ends at
                    // the centre.
                    float angle = (float) b / bolts * Px.TAU + rng.next() * 0.8F;
                    thickZig(p, cx + cos(angle) * reach, cy + sin(angle) * reach * 0.8F - 3.0F, cx, cy,
                            (int) (rng.next() * 1E06F), ramp, 5, 3.0F);
                }
            }
            float k = clamp(t / 0.32F, 0.0F, 1.0F);
            if (k < 1.0F) {
                p.setAlpha(1.0F);
                // The core radius (sin(60t) + 4)·size shrinks to 30% by 0.32 s. frame is passed as
                // the blob seed, so the shape changes every 0.05 s.
                radialBlob(p, cx, cy, (sin(t * 60.0F) + 4.0F) * size * (1.0F - k * 0.7F), ramp, 1.0F, frame, 0.0F, 0.25F);
            }
            for (int i = 0; i < sparks; i++) {
                // Spark seeds do not depend on frame, so a spark's path stays fixed while only its
                // alpha flickers.
                Rng rng = p.rng(i * 37 + 9);
                float angle = rng.next() * Px.TAU;
                float speed = rng.next() * 26.0F + 34.0F;
                float life = rng.next() * 0.2F + 0.25F;
                // All sparks start 0.05 s in and last 0.25–0.45 s.
                float lt = t - 0.05F;
                if (lt < 0.0F || lt > life) {
                    continue;
                }
                // Parses as (frame + i) & 1. Every other spark is drawn at half alpha, swapping
                // each 0.05 s frame.
                p.setAlpha((1.0F - lt / life) * ((frame + i & 1) != 0 ? 1.0F : 0.5F));
                p.shadedDiamond(cx + cos(angle) * speed * lt, cy + sin(angle) * speed * lt * 0.7F + lt * 60.0F * lt,
                        i % 3 == 0 ? 2.0F : 1.0F, dither);
            }
        });
    }

    /**
     * Defaults: 0.5 s, four bolts reaching 17 px, core size 1, seven sparks.
     */
    static Effect mZap(int[] ramp) {
        return mZap(ramp, 0.5F, 4, 17.0F, 1.0F, 7);
    }

    /**
     * Zap field over 0.85 s: four random corners joined by bolts in a closed loop, re-picked every
     * 0.06 s, with a blob at each corner.
     */
    static Effect mZapField(int[] ramp) {
        return newEffect(0.85F, (p, t, cx, cy) -> {
            float env = env(t / 0.85F, 0.1F, 0.7F);
            int frame = floor(t / 0.06F);
            p.setAlpha(0.35F * env);
            p.halo(cx, cy + 2.0F, 12.0F, ramp[3], 0.9F, frame);
            float[] xs = new float[4];
            float[] ys = new float[4];
            for (int i = 0; i < 4; i++) {
                // The four corners are picked fresh every 0.06 s frame.
                Rng rng = p.rng(frame * 13 + i * 7);
                xs[i] = cx + (rng.next() - 0.5F) * 22.0F;
                ys[i] = cy + (rng.next() - 0.5F) * 20.0F;
            }
            p.setAlpha(env);
            for (int i = 0; i < 4; i++) {
                // (i + 1) % 4 closes the loop, joining the last corner back to the first.
                int next = (i + 1) % 4;
                thickZig(p, xs[i], ys[i], xs[next], ys[next], i + frame * 5, ramp, 4, 3.0F);
            }
            for (int i = 0; i < 4; i++) {
                // Corner blob radius pulses between 1.5 and 3.5 px at 40 rad/s, offset by corner
                // index.
                radialBlob(p, xs[i], ys[i], 2.5F + sin(40.0F * t + i), ramp, 1.0F, i, 0.0F, 0.25F);
            }
        });
    }

    /**
     * Smoke effect: each puff, seeded i·29 + seed, rises rise px and grows by growth px over its
     * life, fading as 1 − u².
     */
    static Effect mSmoke(int[] ramp, float dur, int puffs, int seed, boolean burst, float spread, float drift,
            float rise, float minR, float growth) {
        return newEffect(dur, (p, t, cx, cy) -> {
            for (int i = 0; i < puffs; i++) {
                Rng rng = p.rng(i * 29 + seed);
                // Each puff starts up to 0.2 s late, but its life is cut by the same delay, so
                // every puff ends exactly at dur.
                float delay = rng.next() * 0.2F;
                float lt = t - delay;
                float life = dur - delay;
                if (lt < 0.0F || lt > life) {
                    continue;
                }
                float u = lt / life;
                // Burst mode spreads puffs evenly round a ring easing out to 9 px (70%
                // vertically). Otherwise they stay centred, swaying and jittering sideways within
                // spread.
                float angle = burst ? (float) i / puffs * Px.TAU + 0.78F : 0.0F;
                float dist = burst ? easeOut(u) * 9.0F : 0.0F;
                float ox;
                if (burst) {
                    ox = cos(angle) * dist;
                } else {
                    // This extra next() in non-burst mode comes before the radius draw, so burst
                    // and non-burst puffs take their radius from different draws.
                    float jitter = (rng.next() - 0.5F) * spread;
                    ox = sin(lt * 4.0F + i) * 2.0F + jitter;
                }
                // drift shifts puffs linearly to the right as u grows; 0 keeps them over cx.
                float sx = cx + ox + drift * u;
                float oy = burst ? sin(angle) * dist * 0.7F : 0.0F;
                float sy = cy + 4.0F + oy - u * rise;
                p.setAlpha(1.0F - u * u);
                directionalBlob(p, sx, sy, minR + rng.next() * 1.5F + u * growth, ramp, i * 1.7F, t * 2.0F);
            }
        });
    }

    /**
     * Defaults: 1 s, non-burst, 12 px spread, no drift, minR 2.5, growth 4.
     */
    static Effect mSmoke(int[] ramp, int puffs, int seed, float rise) {
        return mSmoke(ramp, 1.0F, puffs, seed, false, 12.0F, 0.0F, rise, 2.5F, 4.0F);
    }

    /**
     * Slash effect: each Arc sweeps with its own delay, offset and shape. Optional sparks rise
     * from points on an 11×8 ellipse.
     */
    static Effect mSlash(int[] ramp, float dur, Arc[] arcs, int sparks, int[] sparkRamp) {
        return newEffect(dur, (p, t, cx, cy) -> {
            for (Arc arc : arcs) {
                float lt = t - arc.dl;
                if (lt < 0.0F) {
                    continue;
                }
                // The head eases to a1 in 0.11 s. The tail starts 0.08 s later and takes 0.24 s,
                // so each arc shows from dl to dl + 0.32 s, shrinking from its a0 end. Example at
                // lt = 0.2: head 1 and tail 0.5, so only the second half of the sweep remains.
                float head = easeOutCubic(clamp(lt / 0.11F, 0.0F, 1.0F));
                float tail = clamp((lt - 0.08F) / 0.24F, 0.0F, 1.0F);
                if (tail >= 1.0F) {
                    continue;
                }
                float from = arc.a0 + (arc.a1 - arc.a0) * tail;
                float to = arc.a0 + (arc.a1 - arc.a0) * head;
                p.setAlpha(1.0F - tail * tail);
                cres(p, cx + arc.ox, cy + arc.oy, arc.r, from, to, ramp, arc.k, arc.th);
            }
            for (int i = 0; i < sparks; i++) {
                Rng rng = p.rng(i * 61 + 3);
                float lt = t - 0.05F - rng.next() * 0.1F;
                if (lt < 0.0F || lt > 0.38F) {
                    continue;
                }
                // Spark angles are next·3 − 2.4, e.g. −0.9 rad for next 0.5, mostly the upper half
                // round the centre.
                float angle = rng.next() * 3.0F + -2.4F;
                p.setAlpha(1.0F - lt / 0.38F);
                // A null sparkRamp falls back to the slash ramp.
                p.shadedDiamond(cx + cos(angle) * 11.0F, cy + sin(angle) * 8.0F - lt * 24.0F, 1.0F,
                        sparkRamp != null ? sparkRamp : ramp);
            }
        });
    }

    /**
     * Rings effect over 0.85 s: three diamond rings 0.12 s apart rise 8 px while growing from 3 to
     * 14 px, plus six floating diamonds.
     */
    static Effect mRings(int[] ramp) {
        int[] dither = dropHighlight(ramp);
        return newEffect(0.85F, (p, t, cx, cy) -> {
            for (int i = 0; i < 3; i++) {
                float lt = t - i * 0.12F;
                if (lt < 0.0F || lt > 0.55F) {
                    continue;
                }
                float u = lt / 0.55F;
                float ringY = cy - 8.0F * u;
                int size = Math.round(easeOut(u) * 11.0F + 3.0F);
                p.setAlpha(1.0F - u * u);
                for (int pass = 0; pass < 5; pass++) {
                    p.pass(pass, ramp[4]);
                    p.diamondOutline(cx, ringY, size, ramp[2]);
                    p.diamondOutline(cx, ringY, size - 1, ramp[1]);
                }
                p.diamondOutline(cx, ringY, size - 1, ramp[0]);
                for (int j = 0; j < 4; j++) {
                    float angle = j / 4.0F * Px.TAU;
                    // Four diamonds sit at quarter steps of Px.TAU, at distance size from the ring
                    // centre.
                    p.shadedDiamond(cos(angle) * size + cx, sin(angle) * size + ringY, 1.0F, dither);
                }
            }
            for (int i = 0; i < 6; i++) {
                Rng rng = p.rng(i * 19 + 4);
                float lt = t - 0.1F - rng.next() * 0.3F;
                if (lt < 0.0F || lt > 0.4F) {
                    continue;
                }
                float u = lt / 0.4F;
                p.setAlpha(1.0F - u);
                p.shadedDiamond((rng.next() - 0.5F) * 20.0F + cx, cy + 4.0F - u * 18.0F, 1.0F, dither);
            }
        });
    }

    /**
     * Sound effect: three pairs of outlined arcs 0.15 s apart expand from 3 to 13 px on both sides
     * of centre, and two notes float up.
     */
    static Effect mSound(int[] ramp) {
        int[] dither = dropHighlight(ramp);
        return newEffect(0.95F, (p, t, cx, cy) -> {
            for (int i = 0; i < 3; i++) {
                float lt = t - i * 0.15F;
                if (lt < 0.0F || lt > 0.55F) {
                    continue;
                }
                float u = lt / 0.55F;
                float r = 10.0F * u + 3.0F;
                p.setAlpha(1.0F - u);
                float waveY = cy - 6.0F;
                for (int pass = 0; pass < 5; pass++) {
                    p.pass(pass, ramp[4]);
                    float rightX = cx + 2.0F;
                    p.arc(rightX, waveY, r, -0.7F, 0.7F, ramp[2], 1.0F);
                    float outer = r + 1.0F;
                    p.arc(rightX, waveY, outer, -0.6F, 0.6F, ramp[2], 1.0F);
                    float leftX = cx - 2.0F;
                    // The left arcs span π ± 0.7 and π ± 0.6 rad, mirroring the right arcs' ±0.7
                    // and ±0.6.
                    p.arc(leftX, waveY, r, 2.4415927F, 3.8415928F, ramp[2], 1.0F);
                    p.arc(leftX, waveY, outer, 2.5415926F, 3.741593F, ramp[2], 1.0F);
                }
                p.arc(cx + 2.0F, waveY, r, -0.5F, 0.5F, ramp[1], 1.0F);
                p.arc(cx - 2.0F, waveY, r, 2.6415927F, 3.6415927F, ramp[1], 1.0F);
            }
            for (int i = 0; i < 2; i++) {
                float lt = t - 0.1F - i * 0.3F;
                if (lt < 0.0F || lt > 0.55F) {
                    continue;
                }
                float u = lt / 0.55F;
                p.setAlpha(1.0F - u);
                // Notes sit 6 px left and right, start 0.3 s apart, rise 12 px and sway ±2 px.
                float noteX = cx + (i != 0 ? 6 : -6) + sin(lt * 10.0F) * 2.0F;
                float noteY = cy - 11.0F - u * 12.0F;
                for (int pass = 0; pass < 5; pass++) {
                    p.pass(pass, ramp[4]);
                    float stemX = noteX + 2.0F;
                    float stemTop = noteY - 6.0F;
                    p.line(stemX, noteY, stemX, stemTop, ramp[2]);
                    p.line(noteX + 3.0F, stemTop, noteX + 4.0F, noteY - 5.0F, ramp[2]);
                }
                p.shadedDiamond(noteX, noteY, 2.0F, dither);
            }
        });
    }

    /** Rocks given as {x offset, delay, size} drop from above, land and kick up dust. */
    static void rockFall(Px p, float t, float cx, float cy, float[][] rocks, int[] ramp) {
        // Callers pass R_STONE, a five-entry ramp, as dropHighlight requires.
        int[] dither = dropHighlight(ramp);
        float groundY = cy + 9.0F;
        for (int i = 0; i < rocks.length; i++) {
            float[] rock = rocks[i];
            float ox = rock[0];
            float delay = rock[1];
            float size = rock[2];
            float lt = t - delay;
            if (lt < 0.0F) {
                continue;
            }
            // Each rock falls for 0.22 s from 30 px up, speeding up as u², while its shadow fades
            // in. It then settles and throws dust for 0.4 s, and is gone at delay + 0.62 s.
            if (lt < 0.22F) {
                float u = lt / 0.22F;
                p.setAlpha(0.4F * u);
                float rockX = cx + ox;
                p.disc(rockX, groundY + 1.0F, u * size + 1.0F, 0, 0.4F);
                p.setAlpha(1.0F);
                // The height above the rest point is 30·(1 − u²): at u = 0.5 the rock is 22.5 px
                // up.
                directionalBlob(p, rockX, groundY - 2.0F - (1.0F - u * u) * 30.0F, size, dither, i, 0.0F);
            } else {
                float u = (lt - 0.22F) / 0.4F;
                if (u > 1.0F) {
                    continue;
                }
                p.setAlpha(1.0F - u * u);
                float rockX = cx + ox;
                directionalBlob(p, rockX, groundY - size * 0.5F, (1.0F - 0.3F * u) * size, dither, 0.8F, i, 0.0F, 0.13F, -1, -1);
                float fade = 1.0F - u;
                p.setAlpha(0.8F * fade);
                float dustY = groundY - 2.0F;
                // Odd rocks push their dust right and even ones left by 3·u px, and the dust rises
                // 6 px.
                directionalBlob(p, ((i & 1) != 0 ? 3 : -3) * u + rockX, dustY - u * 6.0F, 3.0F * u + 2.0F, DUST, i + 3, t * 2.0F);
                for (int j = 0; j < 3; j++) {
                    p.setAlpha(fade);
                    p.shadedDiamond((j - 1) * (7.0F * u + 2.0F) + rockX, dustY - sin(3.14F * u) * 6.0F, 1.0F, dither);
                }
            }
        }
    }

    /** Spikes given as {x offset, height, base width} rising from {@code groundY}, scaled by {@code grow}. */
    static void mSpikes(Px p, float groundY, float cx, float[][] spikes, int[] ramp, float grow) {
        // Example: height 22 at grow 0.5 gives round(11) = 11 rows, so the tip pixel sits at
        // groundY − 11.
        for (float[] spike : spikes) {
            float dx = spike[0];
            float height = spike[1];
            float width = spike[2];
            // rows = round(height·grow). A spike under half a row is skipped entirely, so grow 0
            // draws nothing.
            int rows = Math.round(height * grow);
            if (rows < 1) {
                continue;
            }
            for (int row = 0; row < rows; row++) {
                // Width tapers linearly to 1 px. The left edge is rounded so each row stays
                // centred on cx + dx.
                int w = Math.max(1, Math.round((1.0F - (float) row / rows) * width));
                // Example: centre 10 with w 4 gives left round(8) = 8, filling 8–11 with caps at 7
                // and 12.
                int left = Math.round(cx + dx - w / 2.0F);
                float y = groundY - row;
                p.pixel(left - 1, y, ramp[3]);
                p.pixel(left + w, y, ramp[3]);
                for (int j = 0; j < w; j++) {
                    // The left 35% of a row uses ramp[0], up to 70% uses ramp[1], and the rest
                    // ramp[2]. ramp[3] brackets each row and marks the tip, so ramp needs four
                    // entries.
                    p.pixel(left + j, y, j < 0.35F * w ? ramp[0] : j < 0.7F * w ? ramp[1] : ramp[2]);
                }
            }
            float tipX = cx + dx;
            float tipY = groundY - rows;
            p.pixel(tipX, tipY, ramp[3]);
            p.pixel(tipX, tipY + 1.0F, ramp[0]);
        }
    }

    static boolean heartOn(int x, int y) {
        // The range checks let the outline pass probe one cell outside the 7×6 grid without an
        // index error.
        return x >= 0 && y >= 0 && x < 7 && y < 6 && HEART[y].charAt(x) == '1';
    }

    /**
     * Draws the HEART grid at 2 px per cell in three shades, with a one-cell ramp[3] border; ramp
     * needs four entries.
     */
    static void heart2(Px p, float x, float y, int[] ramp) {
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 7; col++) {
                // Cells in the top-left 3×2 block get ramp[0], the rest of rows 0–3 up to column 4
                // get ramp[1], and all others ramp[2].
                if (heartOn(col, row)) {
                    // Each grid cell is a 2×2 block, so the heart spans 14×12 px from (x − 7, y −
                    // 6).
                    p.rect(x - 7.0F + col * 2, y - 6.0F + row * 2, 2.0F, 2.0F,
                            col < 3 && row < 2 ? ramp[0] : row <= 3 && col <= 4 ? ramp[1] : ramp[2]);
                }
            }
        }
        // Outline cells bordering the heart.
        for (int row = -1; row < 7; row++) {
            // The scan covers rows −1 to 6 and columns −1 to 7, one cell beyond the grid on each
            // side, so border cells outside it are found.
            for (int col = -1; col < 8; col++) {
                if (!heartOn(col, row) && (heartOn(col + 1, row) || heartOn(col - 1, row) || heartOn(col, row + 1)
                        || heartOn(col, row - 1))) {
                    p.rect(x - 7.0F + col * 2, y - 6.0F + row * 2, 2.0F, 2.0F, ramp[3]);
                }
            }
        }
    }

    /**
     * Draws 3 vines, or 5 when dense, each up to 16 or 22 one-pixel segments tall, with leaves and
     * a tip diamond.
     */
    static void mVines(Px p, float t, float cx, float cy, boolean dense) {
        int count = dense ? 5 : 3;
        int segments = dense ? 22 : 16;
        int[] dither = D_GREEN;
        // k assumes the 1.15 s duration that both vine effects use.
        float k = t / 1.15F;
        float groundY = cy + 9.0F;
        // Grows over the first 35% of the effect, holds, then shrinks over the last 25%.
        float grow = k < 0.35F ? easeOut(k / 0.35F) : k > 0.75F ? 1.0F - (k - 0.75F) / 0.25F : 1.0F;
        for (int v = 0; v < count; v++) {
            // The seed offsets 7 and 3 keep dense and sparse vines from sharing draws.
            Rng rng = p.rng(v * 29 + (dense ? 7 : 3));
            // Vines are spaced evenly about cx: 6 px apart, or 4.5 px when dense.
            float baseX = cx + (v - (count - 1) / 2.0F) * (dense ? 4.5F : 6.0F);
            int dir = rng.next() < 0.5F ? -1 : 1;
            float segmentsF = segments;
            // top is at least 1, so every vine keeps a stub and both arrays hold at least two
            // points.
            int top = Math.max(1, Math.round(segmentsF * grow));
            float[] xs = new float[top + 1];
            float[] ys = new float[top + 1];
            xs[0] = baseX;
            ys[0] = groundY;
            for (int s = 1; s <= top; s++) {
                float u = s / segmentsF;
                // Sway grows with height u, so the base stays at baseX while the top bends up to 3
                // px toward dir.
                xs[s] = baseX + sin(5.0F * u + v) * 3.0F * dir * u;
                ys[s] = groundY - s;
            }
            p.setAlpha(1.0F);
            for (int pass = 0; pass < 5; pass++) {
                p.pass(pass, dither[3]);
                for (int s = 1; s <= top; s++) {
                    p.line(xs[s - 1], ys[s - 1], xs[s], ys[s], dither[2]);
                    p.line(xs[s - 1] + 1.0F, ys[s - 1], xs[s] + 1.0F, ys[s], dither[2]);
                }
            }
            for (int s = 1; s <= top; s++) {
                p.line(xs[s - 1], ys[s - 1], xs[s], ys[s], dither[1]);
            }
            // A leaf sits every four segments, pushed 3 px toward the vine's sway side.
            for (int s = 4; s <= top; s += 4) {
                p.shadedDiamond(xs[s] + dir * 3, ys[s], 2.0F, dither);
            }
            // The tip diamond needs top > 2, so a short stub shows none.
            if (top > 2) {
                p.shadedDiamond(xs[top], ys[top], 2.0F, dither);
            }
        }
    }

    /**
     * Returns null for an id not registered here or by RavionSpellFx.register.
     */
    public static Effect effect(int id) {
        return FX.get(id);
    }

    /**
     * Pop impact: rings in ramp[1] and ramp[2] growing from 2 to 9 px and from 1 to 6 px, a centre
     * diamond for the first 40%, and five sparks spreading from 3 to 12 px.
     */
    static Impact pop(int[] ramp) {
        // Lasts 0.24 s and draws nothing afterwards.
        return (p, t, x, y, groundY) -> {
            float u = t / 0.24F;
            if (u > 1.0F) {
                return;
            }
            p.setAlpha(1.0F - u);
            p.circle(x, y, 7.0F * u + 2.0F, ramp[1], 0.8F);
            p.circle(x, y, u * 5.0F + 1.0F, ramp[2], 0.8F);
            if (u < 0.4F) {
                p.diamond(x, y, 2.0F, ramp[1]);
                p.pixel(x, y, ramp[0]);
            }
            for (int i = 0; i < 5; i++) {
                float angle = i / 5.0F * Px.TAU + 0.3F;
                p.pixel(cos(angle) * (9.0F * u + 3.0F) + x, sin(angle) * (8.0F * u + 3.0F) + y, ramp[0]);
            }
        };
    }

    /**
     * dx, dy must be a unit direction. The side normal is (−dy, dx).
     */
    static void arrow(Px p, float x, float y, float dx, float dy, int shaft, int head, int fletch, float len) {
        float nx = -dy;
        float tailX = x - dx * len;
        float tailY = y - dy * len;
        // 2·dx does double duty: it is the x part of the 2 px step back to the neck, and the y
        // part of the 2 px normal (2·nx, 2·dx) used for the barbs and fletching.
        float barbY = dx * 2.0F;
        float neckX = x - barbY;
        float neckY = y - dy * 2.0F;
        p.line(tailX, tailY, neckX, neckY, shaft);
        float offX = nx * 0.6F;
        float offY = 0.6F * dx;
        // A second shaft line, 0.6 px to the side, ends at 3 px behind the tip, 1 px short of the
        // neck, and thickens the shaft.
        p.line(tailX + offX, tailY + offY, offX + (x - dx * 3.0F), y - 3.0F * dy + offY, shaft);
        // The head diamond sits 1 px behind the tip, with a tip pixel drawn over the point.
        p.diamond(x - dx, y - dy, 1.0F, head);
        p.pixel(x, y, 16777215);
        float barbX = 2.0F * nx;
        p.pixel(neckX + barbX, neckY + barbY, head);
        p.pixel(neckX - barbX, neckY - barbY, head);
        // Fletching pairs sit on the first three pixels from the tail, with one extra pixel on one
        // side.
        for (int i = 0; i < 3; i++) {
            float fx = dx * i + tailX;
            float fy = i * dy + tailY;
            p.pixel(fx + barbX, fy + barbY, fletch);
            p.pixel(fx - barbX, fy - barbY, fletch);
            p.pixel(fx + nx, fy + dx, fletch);
        }
    }

    /**
     * Spear 18 px long: a doubled shaft to 3 px behind the tip, a diamond head over the first five
     * pixels, and two highlight pixels.
     */
    static void spear(Px p, float x, float y, float dx, float dy, int shaft, int head) {
        float nx = -dy;
        float tailX = x - dx * 18.0F;
        float tailY = y - 18.0F * dy;
        float neckX = x - dx * 3.0F;
        float neckY = y - 3.0F * dy;
        p.line(tailX, tailY, neckX, neckY, shaft);
        p.line(tailX + nx, tailY + dx, neckX + nx, neckY + dx, shaft);
        for (int i = 0; i < 5; i++) {
            float bx = x - dx * i;
            // Head widths along the first five pixels are 0, 1, 2, 1, 0, a diamond.
            float w = i < 2 ? i : 4 - i;
            float wx = nx * w * 0.8F;
            float by = y - i * dy;
            float wy = w * dx * 0.8F;
            p.line(bx + wx, by + wy, bx - wx, by - wy, head);
        }
        p.pixel(x + dx, y + dy, 16777215);
        p.pixel(x - dx * 2.0F, y - 2.0F * dy, 16777215);
    }

    /** Draws a spinning thrown weapon; {@code kind} selects the shape. */
    static void spin(Px p, int kind, float x, float y, float t) {
        float angle = t * 30.0F;
        float c = cos(angle);
        float s = sin(angle);
        // (n, c) = (−s, c) is the normal to the (c, s) axis and is passed to ln as its offset
        // direction. The weapon turns at 30 rad/s.
        float n = -s;
        if (kind == 0) {
            for (int i = 0; i < 4; i++) {
                float a = angle + i * 1.5708F;
                p.line(x, y, x + cos(a) * 5.0F, y + sin(a) * 5.0F, 13158612);
                float a2 = 0.3F + a;
                float fx = cos(a2) + x;
                float fy = y + sin(a2);
                float a3 = a + 0.15F;
                p.line(fx, fy, x + cos(a3) * 4.0F, y + sin(a3) * 4.0F, 9079446);
            }
            p.diamond(x, y, 1.0F, 15132398);
            p.pixel(x, y, 16777215);
        } else if (kind == 1) {
            // Kind 1: a grip from −5 to −1 along the axis, doubled by an offset line, and a blade
            // from −1 to 6 with a highlight from 0 to 5.
            ln(p, x, y, c, s, n, c, -5.0F, -1.0F, 0.0F, 7031339);
            ln(p, x, y, c, s, n, c, -5.0F, -1.0F, 1.0F, 4862496);
            ln(p, x, y, c, s, n, c, -1.0F, 6.0F, 0.0F, 15132398);
            ln(p, x, y, c, s, n, c, 0.0F, 5.0F, 1.0F, 10921645);
            p.pixel(x + c * 6.0F, y + s * 6.0F, 16777215);
        } else if (kind == 2) {
            ln(p, x, y, c, s, n, c, -6.0F, 5.0F, 0.0F, 8017200);
            ln(p, x, y, c, s, n, c, -6.0F, 5.0F, 1.0F, 5913890);
            float c4 = c * 4.0F;
            float c2 = c * 2.0F;
            p.diamond(x + c4 + n * 2.0F, y + s * 4.0F + c2, 2.0F, 10921645);
            float n4 = n * 4.0F;
            p.line(x + c2 + n4, y + s * 2.0F + c4, x + c * 6.0F + n4, y + s * 6.0F + c4, 16777215);
        } else if (kind == 3) {
            // Kind 3: a blade from −1 to 9, a crossguard 3 px either side of the centre along the
            // normal, and a grip from −4 to −1.
            ln(p, x, y, c, s, n, c, -1.0F, 9.0F, 0.0F, 14474470);
            ln(p, x, y, c, s, n, c, 0.0F, 8.0F, 1.0F, 10921645);
            float n3 = n * 3.0F;
            float c3 = c * 3.0F;
            p.line(x - n3, y - c3, x + n3, y + c3, 16763196);
            ln(p, x, y, c, s, n, c, -4.0F, -1.0F, 0.0F, 7031339);
            p.pixel(x + c * 9.0F, y + s * 9.0F, 16777215);
        } else if (kind == 4) {
            // Kind 4: a doubled handle from −6 to 2 and a disc head of radius 3 centred 4 px along
            // the axis.
            ln(p, x, y, c, s, n, c, -6.0F, 2.0F, 0.0F, 8017200);
            ln(p, x, y, c, s, n, c, -6.0F, 2.0F, 1.0F, 5913890);
            float headX = x + c * 4.0F;
            float headY = y + s * 4.0F;
            p.disc(headX, headY, 3.0F, 5913890);
            p.pixel(headX - 1.0F, headY - 1.0F, 11039306);
            p.pixel(x + c * 5.0F + n * 2.0F, y + s * 5.0F + c * 2.0F, 13158612);
        } else {
            // Any other kind, including 5, draws three leaves a third of a turn apart around a
            // centre diamond.
            for (int i = 0; i < 3; i++) {
                float a = i * 2.094F + angle;
                float leafX = x + cos(a) * 3.5F;
                float leafY = y + sin(a) * 3.5F;
                int[] ramp = F_GREEN;
                p.diamond(leafX, leafY, 2.0F, ramp[2]);
                p.line(x, y, x + cos(a) * 5.0F, y + sin(a) * 5.0F, ramp[1]);
            }
            p.diamond(x, y, 1.0F, 15269848);
        }
    }

    /** Line along the axis (ax, ay) from {@code from} to {@code to}, shifted by {@code offset} along (nx, ny). */
    private static void ln(Px p, float x, float y, float ax, float ay, float nx, float ny, float from, float to,
            float offset, int color) {
        float ox = nx * offset;
        float oy = ny * offset;
        p.line(ax * from + x + ox, ay * from + y + oy, ax * to + x + ox, ay * to + y + oy, color);
    }

    /**
     * Orb head: a halo 3 px larger than size in ramp[3], a radial blob, and the given number of
     * orbiting diamonds at size + 4 px.
     */
    static void bOrb(Px p, int[] ramp, int[] dither, float size, float edge, int orbits, float x, float y, float t) {
        p.setAlpha(0.35F);
        int haloColor = ramp[3];
        // phase = 40t drives the halo's last argument, the blob phase and the orbit angle
        // together.
        float phase = t * 40.0F;
        p.halo(x, y, size + 3.0F, haloColor, 1.0F, floor(phase));
        p.setAlpha(1.0F);
        radialBlob(p, x, y, size, ramp, 1.0F, 1.0F, phase, edge);
        // orbits 0 draws none, and the division by orbits happens only inside the loop.
        for (int i = 0; i < orbits; i++) {
            float angle = i * Px.TAU / orbits + phase;
            float dist = 4.0F + size;
            p.shadedDiamond(x + cos(angle) * dist, y + sin(angle) * dist * 0.8F, 1.0F, dither);
        }
    }

    /**
     * Returns null for an unregistered id.
     */
    public static Missile missile(int id) {
        return MIS.get(id);
    }

    /**
     * Registers a new missile with the default speed 700, arc 0, size 2 and impactDuration 0.22. Reusing an id
     * replaces the earlier entry.
     */
    private static Missile addMissile(int id) {
        Missile missile = new Missile();
        MIS.put(id, missile);
        return missile;
    }

    static float clamp(float v, float lo, float hi) {
        // NaN fails both comparisons and is returned unchanged.
        if (v < lo) {
            return lo;
        }
        if (v > hi) {
            return hi;
        }
        return v;
    }

    /** Fade-in until {@code fadeIn}, hold, fade-out after {@code fadeOut}. */
    static float env(float t, float fadeIn, float fadeOut) {
        if (t < fadeIn) {
            return t / fadeIn;
        }
        if (t > fadeOut) {
            // (1 − t)/(1 − fadeOut) reaches 0 at t = 1. The result at t = 0.85 with fadeOut 0.7 is
            // 0.5.
            return (1.0F - t) / (1.0F - fadeOut);
        }
        return 1.0F;
    }

    /**
     * Quadratic ease-out, fast at first and flat at 1: easeOut(0.5) = 0.75. Past 1 the curve turns back
     * down (easeOut(1.5) = 0.75), so callers clamp their input first.
     */
    static float easeOut(float t) {
        float inv = 1.0F - t;
        return 1.0F - inv * inv;
    }

    /**
     * dur is in seconds. draw passes t through unchanged, so each effect decides what happens past
     * dur.
     */
    public static final class Effect {
        /**
         * Duration in seconds, public so callers can tell when to stop drawing the effect.
         */
        public final float dur;
        private final Draw drawer;

        Effect(float dur, Draw drawer) {
            this.dur = dur;
            this.drawer = drawer;
        }

        public void draw(Px p, float t, float x, float y) {
            drawer.draw(p, t, x, y);
        }
    }

    /**
     * Signature each effect lambda implements: the target, the elapsed seconds and the centre
     * point.
     */
    public interface Draw {
        void draw(Px p, float t, float x, float y);
    }

    /**
     * Read by mSlash: radius r, sweep from a0 to a1 in radians, offset (ox, oy), start delay dl,
     * vertical scale k and thickness th, as passed to cres.
     */
    static final class Arc {
        final float r;
        final float a0;
        final float a1;
        final float ox;
        final float oy;
        final float dl;
        final float k;
        final float th;

        Arc(float r, float a0, float a1, float ox, float oy, float dl, float k, float th) {
            this.r = r;
            this.a0 = a0;
            this.a1 = a1;
            this.ox = ox;
            this.oy = oy;
            this.dl = dl;
            this.k = k;
            this.th = th;
        }
    }

    /**
     * t starts at 0 at landing. groundY lets ground-level impacts such as DUST_IMP draw below the
     * hit point.
     */
    interface Impact {
        void draw(Px p, float t, float x, float y, float groundY);
    }

    /**
     * trail and impact may be left null and are then skipped. head is called unchecked in draw, so
     * every registered missile must set it.
     */
    public static final class Missile {
        /**
         * flightTime and the start and end points are written on each draw call and read by pos().
         */
        private float flightTime;
        private float startX;
        private float startY;
        private float endX;
        private float endY;
        boolean ghosts;
        Head head;
        Impact impact;
        /**
         * pos() writes its result here, and each call overwrites the previous one. draw copies the
         * look-ahead sample into locals before sampling again.
         */
        private float posX;
        private float posY;
        Trail trail;
        /**
         * speed in px/s sets flightTime. arc is the peak lift in px, and above 0 it also turns on
         * the shadow. size is the shadow base radius, and total() adds impactDuration.
         */
        float speed = 700.0F;
        float arc = 0.0F;
        float size = 2.0F;
        float impactDuration = 0.22F;

        public float flight(float dist) {
            // The 0.001 s floor keeps pos() from dividing by zero when start and end coincide.
            // Example at the default 700 px/s: 140 px takes 0.2 s.
            return Math.max(0.001F, dist / speed);
        }

        /**
         * Example: 140 px at 700 px/s gives 0.2 + 0.22 = 0.42 s.
         */
        public float total(float dist) {
            return flight(dist) + impactDuration;
        }

        /**
         * Moves linearly from start to end with a sin(πu)·arc lift. Subtracting the lift moves the
         * point up on screen, highest at mid-flight. t is clamped, so times past the flight stay
         * at the end point.
         */
        private void pos(float t) {
            float u = clamp(t / flightTime, 0.0F, 1.0F);
            posX = startX + (endX - startX) * u;
            // At u = 0.25 the lift is sin(π/4)·arc ≈ 0.71·arc, and at u = 0 and 1 it is zero, so
            // the path starts and ends on the given points.
            posY = startY + (endY - startY) * u - (float) Math.sin(u * Math.PI) * arc;
        }

        public void draw(Px p, float t, float ax, float ay, float bx, float by) {
            // pos() reads these fields, so they are written on every call before any pos call. The
            // Missile is the single instance stored under its id in MIS.
            this.startX = ax;
            this.startY = ay;
            this.endX = bx;
            this.endY = by;
            float rise = by - ay;
            // The flight time comes from the straight-line distance between the two points, not
            // the length of the arc.
            flightTime = flight((float) Math.hypot(bx - ax, rise));
            if (trail != null) {
                // Trail puffs are emitted every rate seconds only while the missile is airborne.
                // Puffs already emitted keep ageing with t, so the trail fades out during the
                // impact instead of vanishing at landing. Each puff's position is recomputed from
                // its emission time, and its Rng seed comes from its index, so it keeps the same
                // values every frame. The loop always starts at index 0, so its count grows with t
                // / rate: T_STREAK at 0.003 s over a 0.5 s flight walks 167 indices.
                float limit = Math.min(t, flightTime);
                for (int i = 0; trail.rate * i < limit; i++) {
                    float emitT = i * trail.rate;
                    float age = t - emitT;
                    if (age > trail.life) {
                        continue;
                    }
                    pos(emitT);
                    trail.drawer.draw(p, posX, posY, age / trail.life, p.rng(i * 31 + 7));
                }
            }
            if (ghosts && t < flightTime) {
                // Three trailing copies 0.012 s apart, drawn oldest first so the live head
                // overdraws them. Alpha (4 − i)·0.18 gives 0.18, 0.36 and 0.54.
                for (int i = 3; i >= 1; i--) {
                    float ghostT = t - i * 0.012F;
                    if (ghostT < 0.0F) {
                        continue;
                    }
                    // The direction comes from a 0.002 s look-ahead. Near the end of the flight
                    // pos clamps both samples to the same point. The zero length is then replaced
                    // by 1 to avoid dividing by zero, and the head gets a (0, 0) direction.
                    pos(ghostT + 0.002F);
                    float aheadX = posX;
                    float aheadY = posY;
                    pos(ghostT);
                    float len = (float) Math.hypot(aheadX - posX, aheadY - posY);
                    if (len == 0.0F) {
                        len = 1.0F;
                    }
                    p.setAlpha((4 - i) * 0.18F);
                    head.draw(p, posX, posY, (aheadX - posX) / len, (aheadY - posY) / len, ghostT, true);
                }
            }
            if (t < flightTime) {
                // Same look-ahead as for the ghosts. Head helpers such as arrow and spear expect
                // this normalised (dx, dy).
                pos(t + 0.002F);
                float aheadX = posX;
                float aheadY = posY;
                pos(t);
                float len = (float) Math.hypot(aheadX - posX, aheadY - posY);
                if (len == 0.0F) {
                    len = 1.0F;
                }
                if (arc > 0.0F) {
                    // Ground shadow shrinking with height.
                    float u = clamp(t / flightTime, 0.0F, 1.0F);
                    float height = (float) Math.sin(u * Math.PI) * arc;
                    p.setAlpha(0.35F);
                    // The shadow follows the straight path 8 px below it, without the lift. Its
                    // radius size + 1 shrinks 0.08 px per px of height, never below 1: size 6 with
                    // arc 20 gives 5.4 at mid-flight.
                    p.disc(posX, ay + rise * u + 8.0F, Math.max(1.0F, size + 1.0F - height * 0.08F), 0, 0.4F);
                }
                p.setAlpha(1.0F);
                head.draw(p, posX, posY, (aheadX - posX) / len, (aheadY - posY) / len, t, false);
                // While in flight only the head is drawn. The impact starts at t == flightTime
                // with its own clock at zero.
                return;
            }
            if (impact != null) {
                // groundY is by + 8, matching the shadow offset above.
                impact.draw(p, t - flightTime, bx, by, by + 8.0F);
            }
        }
    }

    /**
     * rate is the seconds between emissions and life the seconds each puff lasts. The draw
     * receives age scaled to 0..1.
     */
    static final class Trail {
        /**
         * rate and life are in seconds. draw walks emission indices while rate·i is below the
         * flight time.
         */
        final float rate;
        final float life;
        final TrailDraw drawer;

        Trail(float rate, float life, TrailDraw drawer) {
            this.rate = rate;
            this.life = life;
            this.drawer = drawer;
        }
    }

    /**
     * x and y are the missile's position at the puff's emission time. rng comes from p.rng(i·31 +
     * 7) for puff index i.
     */
    interface TrailDraw {
        void draw(Px p, float x, float y, float age, Rng rng);
    }

    /**
     * dx, dy is the unit flight direction, or (0, 0) at the very end. ghost is true for the
     * trailing copies.
     */
    interface Head {
        void draw(Px p, float x, float y, float dx, float dy, float t, boolean ghost);
    }
}
