/*
 * Spawns and draws short-lived critical-hit effects chosen by a damage-type string. spawn writes
 * particles and flash slots into fixed-size ring-buffer arrays. drawGround and draw advance each
 * slot's age by the frame delta while rendering it. Ground decals (puddle, ripple, dust) are aged
 * only in drawGround, the dark ring only in draw's first flash loop, and every other flash kind
 * only in the additive loop, so no flash slot is aged by two loops. Textures are built on the
 * first draw call and released by dispose.
 */
package com.renrarel.client.effects;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;

import java.util.Arrays;

/**
 * Critical-hit VFX: a themed burst of particles plus a themed flash per
 * damage type. Pooled arrays, textures generated in code, gated by Juice.
 * Flashes are drawn with additive blending.
 */
public final class CritFx {

  /**
   * Capacities of the particle and flash ring buffers; once full, the next spawn overwrites the
   * slot at pNext or fNext whether or not it is still alive.
   */
  private static final int MAXP = 160, MAXF = 24;
  // size/speed scale applied to the fx layout
  private static final float S = 0.55f;

  // particle arrays
  private final float[] px = new float[MAXP], py = new float[MAXP], vx = new float[MAXP], vy = new float[MAXP],
      grav = new float[MAXP], drag = new float[MAXP], age = new float[MAXP], life = new float[MAXP],
      size = new float[MAXP], rot = new float[MAXP], cr = new float[MAXP], cg = new float[MAXP],
      cb = new float[MAXP], tx = new float[MAXP], ty = new float[MAXP], bounceY = new float[MAXP];
  /**
   * Holds one of the particle shape codes SQ to IMPLODE; it picks the motion and sprite used in
   * draw.
   */
  private final byte[] shape = new byte[MAXP];
  /**
   * When set, alpha is modulated by a fast sine in draw.
   */
  private final boolean[] flicker = new boolean[MAXP];
  private int pNext;

  // element flash arrays
  private final int[] fKind = new int[MAXF];
  private final float[] fx = new float[MAXF], fy = new float[MAXF], fAge = new float[MAXF],
      fLife = new float[MAXF];
  /**
   * Three angles per flash slot, read as fSeed[slot * 3 + j]; only the lightning kind uses them.
   */
  private final float[] fSeed = new float[MAXF * 3];
  private int fNext;

  /**
   * A null white means no textures exist yet; ensureTextures tests only this field.
   */
  private Texture white, glow, ring, dot;
  private TextureRegion pix;

  /**
   * Particle shape codes. SQ is also the fallback sprite in draw.
   */
  private static final byte SQ = 0, SHARD = 1, BUBBLE = 2, DROP = 3, IMPLODE = 4;
  /**
   * Flash kind codes; kinds 1 to 5 are used as bare numbers, and kind 0 marks a free flash slot.
   */
  private static final int STAR = 6, DRING = 7, PUDDLE = 8, RIPPLE = 9, DUST = 10;

  /**
   * A null type becomes PHYSICAL, and any type with no case of its own falls to the default slash.
   * LIFEDRAIN shares the DEATH effect. part takes position, velocity, gravity, drag, life in
   * seconds, RGB, size and shape, in that order.
   */
  public void spawn(String type, float x, float y) {
    if (!Juice.on(Juice.Fx.CRIT)) return;
    String t = type == null ? "PHYSICAL" : type.toUpperCase();
    if (t.equals("LIFEDRAIN")) t = "DEATH";
    boolean lots = Juice.lots();
    switch (t) {
      case "FIRE" -> {
        spawnFlash(2, x, y, .18f, 0);
        int n = lots ? 14 : 7;
        for (int i = 0; i < n; i++) {
          boolean red = MathUtils.randomBoolean();
          // Fire embers rise with drag 1 and no gravity, so their speed decays instead of falling
          // back.
          int p = part(x + rand(-8, 8), y + rand(-3, 5), rand(-11, 11), rand(22, 50), 0, 1, rand(.45f, .75f), 1,
              red ? .6f : .86f, red ? 0f : .31f, rand(1.6f, 2.8f), SQ);
          flicker[p] = true;
        }
      }
      case "ICE" -> {
        spawnFlash(3, x, y, .35f, 0);
        int n = lots ? 9 : 5;
        for (int i = 0; i < n; i++) {
          // Angles are spread evenly round the circle with jitter. Speed is scaled by S, for
          // example 140 becomes 77. The sine is negated and 22 is added before gravity of -286
          // pulls the shards down.
          float a = i * MathUtils.PI2 / n + rand(-.2f, .2f), s = rand(110, 170);
          boolean white = MathUtils.randomBoolean();
          int p = part(x, y, MathUtils.cos(a) * s * S, -MathUtils.sin(a) * s * S + 22, -286, 0, rand(.4f, .55f),
              white ? .78f : .44f, white ? .94f : .82f, 1f, 4f, SHARD);
          // The initial velocity points at angle -a (ignoring the +22), so this lines each shard
          // up with its flight before draw adds spin.
          rot[p] = -a;
        }
      }
      case "ENERGY" -> {
        int f = spawnFlash(4, x, y, .24f, 0);
        // Three random bolt directions, stored against the returned slot for the lightning kind.
        for (int i = 0; i < 3; i++) fSeed[f * 3 + i] = rand(0, MathUtils.PI2);
        spawnFlash(5, x, y, .15f, 0);
      }
      case "POISON" -> {
        spawnFlash(8, x, y, .6f, 0);
        int n = lots ? 7 : 4;
        for (int i = 0; i < n; i++)
          part(x + rand(-9, 9), y - rand(0, 5), rand(-4, 4), rand(22, 38), 0, 0, rand(.35f, .5f), .24f, .86f, .24f, rand(2.2f, 3.8f), BUBBLE);
      }
      case "HOLY" -> {
        spawnFlash(6, x, y, .3f, 0);
        int n = lots ? 10 : 5;
        for (int i = 0; i < n; i++) {
          int p = part(x + rand(-10, 10), y + rand(-6, 3), rand(-3, 3), rand(14, 27), 0, 0, rand(.5f, .8f), 1, .94f, .55f, 1.6f, SQ);
          flicker[p] = true;
        }
      }
      case "DEATH" -> {
        int r = lots ? 12 : 6;
        for (int i = 0; i < r; i++) {
          float a = i * MathUtils.PI2 / r, rad = rand(22, 30);
          // Motes start on a ring of radius 22 to 30 with no velocity. IMPLODE motion ignores
          // velocity and moves them toward tx, ty.
          int p = part(x + MathUtils.cos(a) * rad, y + MathUtils.sin(a) * rad, 0, 0, 0, 0, .22f, .16f, .04f, .08f, rand(2.8f, 4.4f), IMPLODE);
          tx[p] = x;
          ty[p] = y;
        }
        // A start of -0.2 delays the ring by 0.2 s, near the end of the motes' 0.22 s life. draw
        // skips it while its age is still negative.
        spawnFlash(7, x, y, .25f, -.2f);
      }
      case "EARTH" -> {
        spawnFlash(10, x, y, .4f, 0);
        int n = lots ? 8 : 4;
        for (int i = 0; i < n; i++) {
          boolean lit = MathUtils.randomBoolean();
          int p = part(x + rand(-5, 5), y - 6, rand(-50, 50), rand(82, 126), -385, 0, rand(.5f, .7f), lit ? .59f : .43f,
              lit ? .43f : .33f, lit ? .24f : .2f, rand(2.2f, 3.3f), SQ);
          // The floor sits 3 units under the spawn height of y - 6, so falling clods bounce just
          // below it.
          bounceY[p] = y - 9;
        }
      }
      case "DROWN" -> {
        spawnFlash(9, x, y, .45f, 0);
        int n = lots ? 10 : 5;
        for (int i = 0; i < n; i++)
          part(x + rand(-4, 4), y - 5, rand(-44, 44), rand(88, 143), -440, 0, rand(.45f, .6f), .47f, .67f, 1f, rand(1.6f, 2.8f), DROP);
      }
      default -> {
        spawnFlash(1, x, y, .16f, 0);
        int n = lots ? 8 : 4;
        for (int i = 0; i < n; i++) {
          // An angle between 0.5 and 2.6 radians gives an upward fan of chips.
          float a = rand(.5f, 2.6f), s = rand(120, 200) * S;
          part(x + rand(-5, 5), y + rand(-5, 5), MathUtils.cos(a) * s, MathUtils.sin(a) * s, -220, 0, rand(.25f, .4f), .92f, .92f, .88f, 2f, SQ);
        }
      }
    }
  }

  public boolean active() {
    // Any particle with positive life or any flash with a nonzero kind counts as active.
    for (int i = 0; i < MAXP; i++) if (life[i] > 0) return true;
    for (int i = 0; i < MAXF; i++) if (fKind[i] != 0) return true;
    return false;
  }

  public void clear() {
    // Zeroing life and fKind frees every slot; the other arrays are rewritten when a slot is
    // reused.
    Arrays.fill(life, 0);
    Arrays.fill(fKind, 0);
  }

  /** Ground decals (puddle, ripple, dust). */
  public void drawGround(SpriteBatch b, float dt) {
    // Skips the draw and texture setup when no ground decal is live.
    if (!hasGround()) return;
    ensureTextures();
    float fk = Juice.globalScale();
    for (int i = 0; i < MAXF; i++) {
      int k = fKind[i];
      if (k != PUDDLE && k != RIPPLE && k != DUST) continue;
      // Ages the decal and frees it once its life is spent, so nothing is drawn on its final
      // frame.
      if (!ageFx(i, dt)) continue;
      float t = fAge[i] / fLife[i];
      if (k == PUDDLE) {
        // The puddle reaches full size within the first third of its life, because t * 3 is
        // clamped to 1.
        float g = Juice.outCubic(Math.min(1f, t * 3f));
        b.setColor(.16f, .67f, .16f, (1 - t) * .45f * fk);
        // Decals are drawn 10 to 11 units below the hit point and squashed vertically so they read
        // as ellipses on the ground.
        b.draw(dot, fx[i] - 16.5f * g, fy[i] - 11 - 4.4f * g, 33 * g, 8.8f * g);
      } else if (k == RIPPLE) {
        float g = Juice.outCubic(t), r = S * (10 + g * 40);
        b.setColor(.59f, .75f, 1f, (1 - t) * .8f * fk);
        b.draw(ring, fx[i] - r, fy[i] - 11 - S * (3 + g * 11), r * 2, S * (6 + g * 22));
      } else {
        float g = Juice.outCubic(t), r = S * (20 + g * 30);
        b.setColor(.67f, .55f, .39f, (1 - t) * .35f * fk);
        b.draw(dot, fx[i] - r, fy[i] - 10 - S * (6 + g * 5), r * 2, S * (12 + g * 10));
      }
    }
    // Resets the batch tint so later draws are not colored by the last decal.
    b.setColor(Color.WHITE);
  }

  /** Particles plus flashes; the flashes are drawn additively. */
  public void draw(SpriteBatch b, float dt) {
    if (!active()) return;
    ensureTextures();
    float fk = Juice.globalScale();
    // Particles and the dark ring use normal alpha blending; additive blending comes later.
    b.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

    for (int i = 0; i < MAXP; i++) {
      if (life[i] <= 0) continue;
      // Adds dt to the age. A particle whose age reaches its life has life set to 0, which frees
      // the slot.
      if ((age[i] += dt) >= life[i]) { life[i] = 0; continue; }
      float t = age[i] / life[i];
      if (shape[i] == IMPLODE) {
        float g = Juice.outCubic(t);
        // Interpolates from the spawn point to the target. At g = 1 the size has shrunk to 40
        // percent.
        float cx = px[i] + (tx[i] - px[i]) * g, cy = py[i] + (ty[i] - py[i]) * g;
        float s = size[i] * (1f - g * .6f);
        b.setColor(cr[i], cg[i], cb[i], (1f - t * .5f) * .85f * fk);
        b.draw(dot, cx - s, cy - s, s * 2, s * 2);
        continue;
      }
      // Drag acts as a fraction lost per second. For example, drag 1 at dt 0.016 keeps 0.984 of
      // the velocity, and the clamp stops the factor going below 0 on long frames.
      float keep = 1f - Math.min(1f, drag[i] * dt);
      vx[i] *= keep;
      vy[i] *= keep;
      vy[i] += grav[i] * dt;
      px[i] += vx[i] * dt;
      py[i] += vy[i] * dt;
      // NaN from part means no floor. On contact the particle rebounds with 35 percent of its
      // vertical speed and loses 40 percent of its horizontal speed.
      if (!Float.isNaN(bounceY[i]) && py[i] < bounceY[i]) {
        py[i] = bounceY[i];
        vy[i] *= -.35f;
        vx[i] *= .6f;
      }
      float alpha = (1f - t) * fk;
      // The factor ranges from 0.2 to 1. Adding px makes neighbouring particles flicker out of
      // step.
      if (flicker[i]) alpha *= .6f + .4f * MathUtils.sin(age[i] * 40 + px[i]);
      b.setColor(cr[i], cg[i], cb[i], Math.min(1f, alpha));
      float s = size[i];
      switch (shape[i]) {
        case BUBBLE -> {
          // The bubble swells from 0.6 to 1.08 times its size by t = 0.8, then pops into four
          // specks at 1.4 times its size.
          if (t < .8f) {
            float r = s * (.6f + t * .6f);
            b.draw(ring, px[i] - r, py[i] - r, r * 2, r * 2);
          } else {
            for (int j = 0; j < 4; j++) {
              float a = j * 1.5708f;
              b.draw(white, px[i] + MathUtils.cos(a) * s * 1.4f - .75f, py[i] + MathUtils.sin(a) * s * 1.4f - .75f, 1.5f, 1.5f);
            }
          }
        }
        // A thin strip two sizes long, rotated about its center and spinning at 6 radians per
        // second.
        case SHARD -> b.draw(pix, px[i] - s, py[i] - 1.2f, s, 1.2f, s * 2, 2.4f, 1, 1, (rot[i] + age[i] * 6) * MathUtils.radiansToDegrees);
        // Each drop is stretched along its current velocity.
        case DROP -> b.draw(pix, px[i] - s, py[i] - s * .6f, s, s * .6f, s * 2, s * 1.2f, 1, 1, MathUtils.atan2(vy[i], vx[i]) * MathUtils.radiansToDegrees);
        default -> b.draw(white, px[i] - s / 2, py[i] - s / 2, s, s);
      }
    }
    // ring flashes (dark red)
    for (int i = 0; i < MAXF; i++) {
      // Only the delayed DRING kind is handled here, and only after its negative start age has
      // passed 0.
      if (fKind[i] != DRING || !ageFx(i, dt) || fAge[i] < 0) continue;
      float t = fAge[i] / fLife[i], r = S * (6 + Juice.outCubic(t) * 22);
      b.setColor(.63f, .12f, .16f, (1 - t) * .9f * fk);
      b.draw(ring, fx[i] - r, fy[i] - r, r * 2, r * 2);
    }
    // Additive blending: the source is added at its alpha, so overlapping flashes brighten.
    b.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
    // additive inline flashes
    for (int i = 0; i < MAXF; i++) {
      int k = fKind[i];
      // Skips free slots and kinds aged elsewhere, so each slot is aged only once per frame.
      if (k == 0 || k == DRING || k == PUDDLE || k == RIPPLE || k == DUST) continue;
      if (!ageFx(i, dt)) continue;
      float t = fAge[i] / fLife[i], x = fx[i], y = fy[i];
      switch (k) {
        case 1 -> { // slash
          // The slash runs down-right from the top-left corner. Its length reaches 33 by half its
          // life, while its thickness falls from 3.6 to 0.6.
          float L = Juice.outCubic(Math.min(1f, t * 2f)) * 33, al = 1 - t;
          b.setColor(1, 1, 1, al * fk);
          line(b, x - 16, y + 16, x - 16 + L, y + 16 - L, 3 * al + .6f);
        }
        case 2 -> { // fire bloom
          float g = Juice.outCubic(t), r = S * (10 + g * 26);
          b.setColor(1, .78f, .35f, (1 - t) * .9f * fk);
          b.draw(glow, x - r, y - r, r * 2, r * 2);
        }
        case 3 -> { // ice hexagon, corners spread apart late in its life
          float g = Juice.outCubic(t), r = S * (14 + g * 16);
          b.setColor(.78f, .94f, 1f, (1 - t) * 1f * fk);
          for (int j = 0; j < 6; j++) {
            // The corners sit at 30 degrees plus multiples of 60. After t = 0.6 the odd corners
            // are pushed out by 15 percent, so the outline cracks apart.
            float aj = j * 1.0472f + .5236f, rj = r * (t > .6f ? (1 + (j % 2) * .15f) : 1);
            float aj2 = (j + 1) * 1.0472f + .5236f, rj2 = r * (t > .6f ? (1 + ((j + 1) % 2) * .15f) : 1);
            line(b, x + MathUtils.cos(aj) * rj, y + MathUtils.sin(aj) * rj, x + MathUtils.cos(aj2) * rj2, y + MathUtils.sin(aj2) * rj2, 1.6f);
          }
        }
        case 4 -> { // lightning bolts (3 bolts, 60ms flicker)
          // Bolts show only in even 60 ms windows. For example, age 0.07 gives window 1, which is
          // hidden; the slot has still been aged above.
          if ((int) (fAge[i] / .06f) % 2 != 0) break;
          for (int j = 0; j < 3; j++) {
            float ang = fSeed[i * 3 + j];
            b.setColor(.86f, .67f, 1f, (1 - t * .5f) * fk);
            zig(b, x, y, ang, 1.6f);
            b.setColor(1, 1, 1, fk * .8f);
            zig(b, x, y, ang, .6f);
          }
        }
        case 5 -> { // shock glow
          b.setColor(.69f, .3f, 1f, (1 - t) * .9f * fk);
          b.draw(glow, x - 19, y - 19, 38, 38);
        }
        case 6 -> { // holy star + glow
          float g = Juice.outCubic(t), r = S * (10 + g * 34);
          b.setColor(1f, .98f, .7f, (1 - t) * fk);
          for (int j = 0; j < 4; j++) {
            float aj = j * 1.5708f;
            line(b, x, y + 2, x + MathUtils.cos(aj) * r, y + 2 + MathUtils.sin(aj) * r, 2.2f * (1 - t * .5f));
          }
          // The core glow shrinks from a radius of 6.6 at t = 0 toward 1.65 at the end of its
          // life.
          float gr = ((1 - t) * 6 + 2) * S * 1.5f;
          b.setColor(1, 1, 1, (1 - t) * fk);
          b.draw(glow, x - gr, y + 2 - gr, gr * 2, gr * 2);
        }
      }
    }
    // Restores normal blending so the caller's later draws are not additive.
    b.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
    b.setColor(Color.WHITE);
  }

  public void dispose() {
    // The null check makes repeat calls harmless. Clearing white lets a later draw rebuild every
    // texture.
    if (white == null) return;
    white.dispose();
    glow.dispose();
    ring.dispose();
    dot.dispose();
    white = null;
  }

  private boolean hasGround() {
    for (int i = 0; i < MAXF; i++)
      if (fKind[i] == PUDDLE || fKind[i] == RIPPLE || fKind[i] == DUST) return true;
    return false;
  }

  private boolean ageFx(int i, float dt) {
    // Marks the slot free once its age passes its life.
    if ((fAge[i] += dt) >= fLife[i]) { fKind[i] = 0; return false; }
    return true;
  }

  // ---------- helpers ----------

  private int spawnFlash(int kind, float x, float y, float lifeS, float start) {
    // Takes the next slot in turn even if it is still live, so the oldest flash is replaced.
    int i = fNext;
    fNext = (fNext + 1) % MAXF;
    fKind[i] = kind;
    fx[i] = x;
    fy[i] = y;
    fLife[i] = lifeS;
    fAge[i] = start;
    return i;
  }

  private int part(float x, float y, float vvx, float vvy, float g, float d, float l,
                   float r, float gg, float b, float s, byte sh) {
    int i = pNext;
    pNext = (pNext + 1) % MAXP;
    px[i] = x; py[i] = y; vx[i] = vvx; vy[i] = vvy; grav[i] = g; drag[i] = d;
    age[i] = 0; life[i] = l; cr[i] = r; cg[i] = gg; cb[i] = b;
    // Clears rotation, flicker and floor so a reused slot does not inherit the old particle's
    // extras.
    size[i] = s; shape[i] = sh; rot[i] = 0; flicker[i] = false; bounceY[i] = Float.NaN;
    return i;
  }

  private void zig(SpriteBatch b, float x, float y, float ang, float thick) {
    float cosA = MathUtils.cos(ang), sinA = MathUtils.sin(ang);
    float len = 25, amp = 8, px2 = x, py2 = y;
    for (int s = 1; s <= 5; s++) {
      // Five segments of 5 units each reach 25 units. The perpendicular offset, up to plus or
      // minus 4, depends only on the angle and step, so a bolt keeps its shape from frame to
      // frame.
      float along = len * s / 5, off = MathUtils.sin(ang * 13 + s * 7) * amp * .5f;
      float nx = x + cosA * along - sinA * off, ny = y + sinA * along + cosA * off;
      line(b, px2, py2, nx, ny, thick);
      px2 = nx;
      py2 = ny;
    }
  }

  private void line(SpriteBatch b, float x1, float y1, float x2, float y2, float thick) {
    float dx = x2 - x1, dy = y2 - y1, len = (float) Math.sqrt(dx * dx + dy * dy);
    // Skips zero-length segments, which have no defined angle.
    if (len < .01f) return;
    // Stretches the 1-pixel white region into a bar. Its origin is at the left midpoint, so the
    // bar rotates about its start point.
    b.draw(pix, x1, y1 - thick / 2, 0, thick / 2, len, thick, 1, 1, MathUtils.atan2(dy, dx) * MathUtils.radiansToDegrees);
  }

  private static float rand(float lo, float hi) {
    return MathUtils.random(lo, hi);
  }

  private void ensureTextures() {
    if (white != null) return;
    Pixmap px1 = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
    px1.setColor(Color.WHITE);
    px1.fill();
    white = new Texture(px1);
    px1.dispose();
    pix = new TextureRegion(white);
    // The glow fades from its center with a squared falloff. The dot is solid out to 70 percent of
    // its radius.
    glow = radial(32, 0f, 2f);
    dot = radial(16, .7f, 1f);
    // ring: soft band around radius 28.5, transparent elsewhere
    Pixmap rp = new Pixmap(64, 64, Pixmap.Format.RGBA8888);
    for (int y = 0; y < 64; y++)
      for (int x = 0; x < 64; x++) {
        float d = (float) Math.sqrt((x - 31.5f) * (x - 31.5f) + (y - 31.5f) * (y - 31.5f));
        // Alpha is 1 on radius 28.5 and reaches 0 three pixels either side; squaring it softens
        // the edge.
        float a = Juice.clamp01(1f - Math.abs(d - 28.5f) / 3f);
        rp.setColor(1, 1, 1, a * a);
        rp.drawPixel(x, y);
      }
    ring = new Texture(rp);
    ring.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
    rp.dispose();
  }

  private static Texture radial(int size, float innerStop, float power) {
    Pixmap p = new Pixmap(size, size, Pixmap.Format.RGBA8888);
    float c = (size - 1) / 2f;
    for (int y = 0; y < size; y++)
      for (int x = 0; x < size; x++) {
        // Distance is normalized so that 1 is the midpoint of an edge and the corners exceed it.
        float dist = (float) Math.sqrt((x - c) * (x - c) + (y - c) * (y - c)) / (size / 2f);
        // The small epsilon avoids division by zero when innerStop is 1. For example, a 16-pixel
        // dot with stop 0.7 at distance 0.85 gets alpha 1 - 0.15 / 0.3 = 0.5.
        float a = dist <= innerStop ? 1 : Juice.clamp01(1f - (dist - innerStop) / (1f - innerStop + .0001f));
        p.setColor(1, 1, 1, (float) Math.pow(a, power));
        p.drawPixel(x, y);
      }
    Texture t = new Texture(p);
    t.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
    p.dispose();
    return t;
  }
}
