/*
 * Draws the animated backdrop and logo for a loading screen with libGDX: a cover-fitted
 * background, optionally run through a fog, shadow and distortion shader, then lightning, smoke
 * puffs, two scrolling fog bands, torch glows with embers, a darkening overlay and rain, and
 * finally a logo with an intro ease, a light sweep and a pulsing gem glint. The constructor loads
 * three mask images, builds its procedural textures, compiles both shaders and pre-simulates the
 * particles. Each frame drawScene (usually through drawBackground) must run before drawLogo,
 * because drawScene sets the art-to-screen mapping and the current flash level that drawLogo
 * reads. Every texture is recorded in one list and released by dispose.
 */
package com.renrarel.client.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.renrarel.client.assets.AssetStore;

/**
 * Cena da tela de carregamento: fundo com shader atmosférico (névoa, sombra e distorções),
 * fumaça e brasas dos braseiros, faixas de névoa, chuva, relâmpago periódico e efeitos no logo.
 * Sem máscaras ou sem shader compilado, o fundo é desenhado sem o shader.
 */
final class LoadingScene implements Disposable {
  // Vertex shader comum aos dois programas.
  private static final String VERT = "attribute vec4 a_position;\nattribute vec4 a_color;\nattribute vec2 a_texCoord0;\n"
      + "uniform mat4 u_projTrans;\nvarying vec4 v_color;\nvarying vec2 v_tc;\n"
      + "void main() { v_color = a_color; v_color.a = v_color.a * (255.0/254.0); "
      + "v_tc = a_texCoord0; gl_Position = u_projTrans * a_position; }\n";
  /** Névoa/sombra atmosféricas por máscaras + distorções de calor/fumaça. */
  private static final String BG_FRAG = "#ifdef GL_ES\nprecision mediump float;\n#endif\n"
      + "varying vec4 v_color;\nvarying vec2 v_tc;\n"
      + "uniform sampler2D u_texture;\nuniform sampler2D u_fm;\nuniform sampler2D u_sm;\n"
      + "uniform sampler2D u_nz;\nuniform sampler2D u_mv;\nuniform float u_t;\n"
      + "void main() {\n"
      + "  float f = texture2D(u_fm, v_tc).r, s = texture2D(u_sm, v_tc).r;\n"
      + "  float n1 = texture2D(u_nz, v_tc * vec2(2.6, 1.5) + vec2(u_t * 0.013, 0.0)).a;\n"
      + "  float n2 = texture2D(u_nz, v_tc * vec2(4.2, 2.3) + vec2(-u_t * 0.021, u_t * 0.004)).a;\n"
      + "  float c1 = texture2D(u_nz, v_tc * vec2(1.6, 1.0) + vec2(u_t * 0.006, 0.0)).a;\n"
      + "  vec2 m = texture2D(u_mv, v_tc).rg;\n"
      + "  float gust = 0.65 + 0.35 * sin(u_t * 0.7) * sin(u_t * 0.23 + 1.3);\n"
      // Distorções: ondulação ampla onde m.r (fumaça) e tremor fino onde m.g (calor).
      + "  float w = m.r * 7.0;\n"
      + "  vec2 offC = vec2(sin(u_t * 1.7 - w) + 0.45 * sin(u_t * 3.1 - w * 1.7),"
      + " 0.5 * cos(u_t * 1.3 - w * 1.2)) * m.r * m.r * vec2(0.0034, 0.0022) * gust;\n"
      + "  float fz = texture2D(u_nz, v_tc * vec2(38.0, 21.0) + vec2(-u_t * 0.22, u_t * 0.05)).a;\n"
      + "  vec2 offF = vec2(fz - 0.5, (fz - 0.5) * 0.35) * m.g * 0.0016 * gust;\n"
      + "  vec3 col = texture2D(u_texture, v_tc + offC + offF).rgb;\n"
      + "  col *= 1.0 + m.g * 0.07 * (fz - 0.5) * gust;\n"
      + "  float d = clamp(n1 * 0.6 + n2 * 0.4, 0.0, 1.0);\n"
      + "  col = mix(col, vec3(0.56, 0.59, 0.64), clamp(f * (d - 0.35) * 0.9, -0.25, 0.45));\n"
      + "  col *= 1.0 + s * 0.22 * (c1 - 0.5);\n"
      + "  gl_FragColor = vec4(col, 1.0) * v_color;\n"
      + "}\n";
  /** Passe do logo em cor sólida; u_pos > -10 limita a uma faixa diagonal (varredura). */
  private static final String LOGO_FRAG = "#ifdef GL_ES\nprecision mediump float;\n#endif\n"
      + "varying vec4 v_color;\nvarying vec2 v_tc;\n"
      + "uniform sampler2D u_texture;\nuniform float u_pos;\nuniform vec3 u_col;\n"
      + "void main() {\n"
      + "  float a = texture2D(u_texture, v_tc).a;\n"
      + "  float band = 1.0;\n"
      + "  if (u_pos > -10.0) { float d = (v_tc.x + v_tc.y * 0.6) / 1.6 - u_pos; band = exp(-d * d / 0.008); }\n"
      + "  gl_FragColor = vec4(u_col, a * band * v_color.a);\n"
      + "}\n";

  // Escurecimento sobre o fundo (animado / estático).
  static final float DIM_ANIMATED = 0.55f;
  /**
   * Overlay alpha that drawBackground passes when cinematic is false; with cinematic true it
   * passes DIM_ANIMATED instead.
   */
  static final float DIM_STATIC = 0.72f;
  // Posição da gema no logo, em UV (v medido a partir do topo).
  private static final float GEM_U = 0.4917f, GEM_V = 0.2488f;
  /**
   * Coordinates are in 1280x720 art pixels with y counted down from the top, because ay flips
   * them. The third value scales glow size and ember spawn rate.
   */
  private static final float[][] TORCHES = { // {x, y, intensidade} — âncoras em arte 1280x720
    {1128f, 198f, 1.0f}, {485f, 256f, 0.8f}, {126f, 272f, 0.8f},
    {346f, 521f, 1.1f}, {300f, 303f, 0.6f}, {330f, 300f, 0.6f}
  };
  // {x, y, taxa, tamanho inicial, direção do vento}
  private static final float[][] SMOKE_SRC = { {528f, 262f, 1.0f, 22f, 1.0f}, {1012f, 236f, 0.8f, 16f, -1f} };

  /**
   * Every texture passed through own lands here, and dispose frees exactly this list.
   */
  private final Array<Texture> owned = new Array<>();
  private final Texture white, fogMask, skyMask, motionMask, noise, band1, band2, puff;
  private final Texture glowFire, glowGem, skyRamp;
  private final TextureRegion whiteR;
  /**
   * Either shader stays null if compilation fails; bgShader being null only switches off the
   * shaded background, while a null logoShader skips the sweep and flash passes.
   */
  private ShaderProgram bgShader, logoShader;

  /**
   * Unordered arrays: removeIndex moves the last element into the hole, so the update loops walk
   * backwards and the moved element has already been processed.
   */
  private final Array<float[]> embers = new Array<>(false, 64); // x,y,vx,vy,age,life
  private final Array<float[]> smoke = new Array<>(false, 96);  // x,y,vx,vy,size0,grow,age,life,rot,spin,dir
  /**
   * Fractional puff counts carried between frames, one slot per smoke source.
   */
  private final float[] smokeAcc = new float[SMOKE_SRC.length];
  /**
   * flashT is the age of the running flash, or -1 while idle. The first strike comes after 3 s of
   * cinematic time, and flashNow is also read by drawLogo.
   */
  private float flashT = -1f, nextFlash = 3f, flashNow;
  /**
   * Bolt vertices stored as x,y pairs in art coordinates, with boltN floats in use.
   */
  private final float[] bolt = new float[64];
  private int boltN;
  private static final int RAIN = 420;
  /**
   * Rain positions are in screen coordinates, not art coordinates; rz is a depth factor that
   * scales speed, length, width and alpha.
   */
  private final float[] rx = new float[RAIN], ry = new float[RAIN], rz = new float[RAIN];
  private boolean rainInit;
  private float sparkT = 2f;

  /**
   * Rewritten on every drawScene call. ax, ay and all art-space drawing depend on these values.
   */
  private float sc, ox, oy, artH = 720f; // mapeamento arte → tela (preenchido por drawScene)

  /**
   * Builds a 1x1 white texture and region so solid rectangles and rotated segments can be drawn
   * through the batch.
   */
  LoadingScene() {
    Pixmap p = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
    p.setColor(Color.WHITE);
    p.fill();
    white = own(new Texture(p));
    p.dispose();
    whiteR = new TextureRegion(white);

    // mask returns null when a file is missing or fails to load, and any null mask disables the
    // shaded background path.
    fogMask = mask("ui/login/loading-fog.png");
    skyMask = mask("ui/login/loading-sky.png");
    motionMask = mask("ui/login/loading-motion.png");
    // The noise texture repeats in both axes because the shader samples it at scaled and
    // time-shifted coordinates well outside 0..1.
    noise = own(noiseTexture(256, 4, 7));
    noise.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
    band1 = own(bandTexture(4, 7));
    band2 = own(bandTexture(6, 91));
    puff = own(puffTexture(11));
    glowFire = own(radial(new Color(1f, 0.745f, 0.353f, 1f), new Color(1f, 0.51f, 0.157f, 0.45f)));
    glowGem = own(radial(new Color(0.55f, 0.78f, 1f, 1f), new Color(0.31f, 0.55f, 1f, 0.4f)));
    skyRamp = own(skyRampTexture());

    // The pre-roll loop below runs 80 steps of 0.1 s, simulating 8 s. Smoke lives 7 to 11 s, so
    // the plume is close to steady density on the first frame.
    bgShader = compile(VERT, BG_FRAG);
    logoShader = compile(VERT, LOGO_FRAG);

    // Pré-roll: fumaça e brasas já existem no primeiro quadro.
    for (int i = 0; i < 80; i++) { updateSmoke(0.1f); updateEmbers(i * 0.1f, 0.1f); }
  }

  /** Fundo em cover (com leve zoom/deslocamento no modo cinemático) + escurecimento. */
  void drawBackground(Batch b, Texture bg, float w, float h, float t, float dt, boolean cinematic) {
    // Without a background the mapping falls back to 1280x720 so the effects still have a frame to
    // use; nothing is drawn for the image itself.
    float iw = bg != null ? bg.getWidth() : 1280, ih = bg != null ? bg.getHeight() : 720;
    // The larger ratio makes the image cover the screen. For example, a 1920x1080 screen with
    // 1280x720 art gives 1.5; cinematic mode multiplies this by a breathing 1.03 to 1.06.
    float base = Math.max(w / iw, h / ih) * (cinematic ? 1.045f + MathUtils.sin(t * 0.09f) * 0.015f : 1f);
    float dw = iw * base, dh = ih * base;
    // The image is centred, and in cinematic mode it sways up to 10 px sideways; the vertical
    // position stays centred.
    float x = (w - dw) / 2f + (cinematic ? MathUtils.sin(t * 0.11f) * 10f : 0f);
    drawScene(b, bg, x, (h - dh) / 2f, dw, dh, 0, 0, w, h, t, dt, cinematic, cinematic ? DIM_ANIMATED : DIM_STATIC);
  }

  /** Fundo (com shader opcional) + efeitos animados acima; vx..vh é a área visível. */
  void drawScene(Batch b, Texture bg, float bx, float by, float bw, float bh, float vx, float vy, float vw, float vh,
                 float t, float dt, boolean cinematic, float dimAlpha) {
    // Clamping dt keeps a long stall from teleporting particles. A 0.5 s hitch advances them only
    // 0.05 s.
    dt = Math.min(dt, 0.05f);
    // The art is assumed 1280 wide, so sc converts art pixels to screen pixels; bh is not used for
    // the scale.
    ox = bx; oy = by; sc = bw / 1280f; artH = 720f; // mapeamento arte→viewport
    b.setColor(Color.WHITE);
    if (bg != null) {
      // The shader needs all three masks and cinematic mode; otherwise the background is drawn
      // plainly.
      boolean shaded = cinematic && bgShader != null && fogMask != null && skyMask != null && motionMask != null;
      if (shaded) {
        b.setShader(bgShader);
        // The masks and noise go to units 1 to 4 for the shader samplers. Binding leaves unit 1
        // active, so unit 0 is reactivated for the batch's own bind of bg.
        motionMask.bind(4); noise.bind(3); skyMask.bind(2); fogMask.bind(1);
        Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
        bgShader.setUniformi("u_fm", 1); bgShader.setUniformi("u_sm", 2);
        bgShader.setUniformi("u_nz", 3); bgShader.setUniformi("u_mv", 4);
        bgShader.setUniformf("u_t", t);
      }
      b.draw(bg, bx, by, bw, bh);
      // The flush must come before clearing the shader so the pending background quad is drawn
      // with bgShader.
      if (shaded) { b.flush(); b.setShader(null); }
    }
    // Draw order matters: flash, smoke, fog and torches sit under the dim overlay, while rain is
    // drawn after it so it stays bright.
    if (cinematic) {
      updateFlash(dt); drawFlash(b, vx, vy, vw, vh);
      updateSmoke(dt); drawSmoke(b);
      drawFogBands(b, vx, vw, t);
      updateEmbers(t, dt); drawTorches(b, t);
    } else {
      // Cleared so drawLogo does not add a flash pass from an earlier cinematic frame.
      flashNow = 0;
    }
    if (dimAlpha > 0) {
      b.setColor(0.02f, 0.025f, 0.035f, dimAlpha);
      b.draw(white, vx, vy, vw, vh);
    }
    if (cinematic) drawRain(b, vx, vy, vw, vh, dt);
    b.setColor(Color.WHITE);
  }

  // --- transformação arte → viewport -----------------------------------------------------
  private float ax(float ux) { return ox + ux * sc; }
  /**
   * Flips art y, measured from the top, to batch y, measured from the bottom. ay(0) is the top
   * edge at oy + 720*sc.
   */
  private float ay(float uy) { return oy + (artH - uy) * sc; }

  // --- relâmpago espaçado (7-14 s) com bolt aleatório por disparo -------------------------
  private void updateFlash(float dt) {
    // The next strike is scheduled 7 to 14 s later, and a new bolt path is built for each strike.
    if ((nextFlash -= dt) <= 0) { flashT = 0; nextFlash = 7 + MathUtils.random(7f); makeBolt(); }
    flashNow = 0;
    if (flashT >= 0) {
      flashT += dt;
      // Envelope: a ramp to 1 by 0.08 s, a drop to 0.3 by 0.18 s, a second peak of 0.9 at 0.26 s,
      // then a linear fade. At 0.13 s this gives 0.65, and at 0.5 s it gives 0.42.
      float level = flashT < 0.08f ? flashT / 0.08f
          : flashT < 0.18f ? 1 - (flashT - 0.08f) / 0.10f * 0.7f
          : flashT < 0.26f ? 0.3f + (flashT - 0.18f) / 0.08f * 0.6f
          : Math.max(0, 0.9f - (flashT - 0.26f) / 0.5f);
      // After 0.8 s the linear term would already be negative, so the flash ends and flashNow
      // stays 0.
      if (flashT > 0.8f) flashT = -1; else flashNow = level;
    }
  }
  /**
   * The bolt starts at art y 40 and x 560 to 980, then steps down 14 to 32 px with ±23 px jitter
   * until y reaches 230. The bound on boltN keeps each added pair inside the 64-float array.
   */
  private void makeBolt() {
    float x = 560 + MathUtils.random(420f), y = 40;
    bolt[0] = x; boltN = 1; bolt[boltN++] = y;
    while (y < 230 && boltN < bolt.length - 2) { y += 14 + MathUtils.random(18f); x += MathUtils.random(-23f, 23f); bolt[boltN++] = x; bolt[boltN++] = y; }
  }

  /**
   * Additive blending, so the sky ramp over the top three quarters of the view and the bolt only
   * brighten the scene.
   */
  private void drawFlash(Batch b, float vx, float vy, float vw, float vh) {
    if (flashNow <= 0) return;
    b.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
    b.setColor(0.78f, 0.84f, 1f, flashNow * 0.55f);
    b.draw(skyRamp, vx, vy + vh * 0.25f, vw, vh * 0.75f);
    float pulse = Math.min(1f, flashNow * 1.2f);
    // Each segment joins consecutive pairs and is drawn twice: a wide, faint halo and then a thin
    // core with alpha min(1, 1.2*flashNow).
    for (int i = 2; i < boltN; i += 2) {
      float x1 = ax(bolt[i - 2]), y1 = ay(bolt[i - 1]), x2 = ax(bolt[i]), y2 = ay(bolt[i + 1]);
      b.setColor(0.63f, 0.7f, 1f, flashNow * 0.35f);
      segment(b, x1, y1, x2, y2, 7f);
      b.setColor(0.92f, 0.94f, 1f, pulse);
      segment(b, x1, y1, x2, y2, 2.2f);
    }
    // Restores normal alpha blending, which the later layers expect.
    b.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
  }
  /**
   * The rotation origin is the start point on the stroke's centre line, so the quad spans from
   * (x1,y1) toward (x2,y2) with thickness w.
   */
  private void segment(Batch b, float x1, float y1, float x2, float y2, float w) {
    float dx = x2 - x1, dy = y2 - y1, len = (float) Math.hypot(dx, dy);
    b.draw(whiteR, x1, y1 - w / 2f, 0, w / 2f, len, w, 1, 1, MathUtils.atan2(dy, dx) * MathUtils.radiansToDegrees);
  }

  // --- fumaça dos braseiros (globos lentos em BLEND normal, girando devagar) --------------
  private void updateSmoke(float dt) {
    for (int i = 0; i < SMOKE_SRC.length; i++) {
      float[] s = SMOKE_SRC[i];
      // Emission rate is 3*rate puffs per second, which is 3/s for the first source and 2.4/s for
      // the second; the accumulator keeps the fractional part.
      smokeAcc[i] += dt * 3f * s[2];
      while (smokeAcc[i] > 1) {
        smokeAcc[i] -= 1;
        // Puff layout: the position is jittered ±5 px, horizontal speed follows the source's wind
        // direction, vy is negative (upward in art space), life is 7 to 11 s, and the puff starts
        // at a random angle and spin.
        smoke.add(new float[] { s[0] + MathUtils.random(-5f, 5f), s[1], s[4] * (8 + MathUtils.random(10f)),
            -(14 + MathUtils.random(10f)), s[3], 16 + MathUtils.random(10f), 0,
            7 + MathUtils.random(4f), MathUtils.random(360f), MathUtils.random(-11f, 11f), s[4] });
      }
    }
    for (int i = smoke.size - 1; i >= 0; i--) {
      float[] p = smoke.get(i);
      // Puffs die once their age passes their life.
      if ((p[6] += dt) > p[7]) { smoke.removeIndex(i); continue; }
      float a = p[6] / p[7];
      // A wind push grows with age fraction a, so puffs bend sideways as they rise, and their rise
      // slows to half speed by the end of life.
      p[0] += (p[2] + p[10] * 12f * a) * dt;
      p[1] += p[3] * (1 - a * 0.5f) * dt;
      p[8] += p[9] * dt;
    }
  }
  private void drawSmoke(Batch b) {
    for (int i = 0; i < smoke.size; i++) {
      float[] p = smoke.get(i);
      // Size grows linearly with age and is scaled to the screen.
      float a = p[6] / p[7], size = (p[4] + p[5] * p[6]) * sc;
      // For example, a=0.06 gives 0.5*0.94*0.55≈0.26, and the peak at a=0.12 is about 0.48.
      float alpha = Math.min(1f, a / 0.12f) * (1 - a) * 0.55f; // fade-in curto + fade-out longo
      b.setColor(0.24313726f, 0.24313726f, 0.27450982f, alpha);
      // The rotation origin is the puff centre, and the full puff texture is used.
      b.draw(puff, ax(p[0]) - size / 2f, ay(p[1]) - size / 2f, size / 2f, size / 2f, size, size, 1, 1, p[8], 0, 0, puff.getWidth(), puff.getHeight(), false, false);
    }
  }

  // --- névoa de chão em duas camadas com parallax horizontal ------------------------------
  private void drawFogBands(Batch b, float vx, float vw, float t) {
    // The two bands scroll in opposite directions at different speeds and tile sizes, giving the
    // parallax.
    band(b, band1, 0.45f, 290, 650, t * 14, 1.9f, vx, vw);
    band(b, band2, 0.32f, 380, 720, -t * 22, 2.6f, vx, vw);
  }
  private void band(Batch b, Texture tex, float alpha, float top, float bot, float du, float tiles, float vx, float vw) {
    // scale is the number of screen pixels covered by one horizontal texture repeat.
    float scale = 256f * tiles * sc;
    float yTop = ay(top), yBot = ay(bot);
    // The u offset anchors the tiling to the art origin shifted by du art pixels, so bands move
    // with the background rather than with the viewport.
    float uLeft = (vx - ox - sc * du) / scale;
    b.setColor(0.84313726f, 0.84313726f, 0.84313726f, alpha);
    // v runs from 1 at the bottom edge to 0 at the top, so texture row 0 is at the art top of the
    // band and bandTexture's vertical fade lines up with it.
    b.draw(tex, vx, yBot, vw, yTop - yBot, uLeft, 1f, uLeft + vw / scale, 0f);
  }

  // --- brasas: faíscas quentes sobem dos braseiros ----------------------------------------
  private void updateEmbers(float t, float dt) {
    // Spawn chance per frame is 5*dt*intensity, about 5 embers per second for intensity 1 at 60
    // fps.
    for (float[] tq : TORCHES)
      if (MathUtils.random() < 5f * dt * tq[2])
        embers.add(new float[] { tq[0] + MathUtils.random(-3f, 3f), tq[1] - 4,
            MathUtils.random(-4.2f, 9.8f), -(30 + MathUtils.random(30f)), 0, 1 + MathUtils.random(1.4f) });
    for (int i = embers.size - 1; i >= 0; i--) {
      float[] e = embers.get(i);
      if ((e[4] += dt) > e[5]) { embers.removeIndex(i); continue; }
      // The sway phase depends on the list index, so it can jump when removal moves an element.
      e[0] += (e[2] + MathUtils.sin(t * 3 + i) * 10) * dt;
      e[1] += e[3] * dt;
    }
  }
  private void drawTorches(Batch b, float t) {
    b.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE); // aditivo
    for (int i = 0; i < TORCHES.length; i++) {
      float[] tq = TORCHES[i];
      // Flicker ranges roughly 0.47 to 1.03. It drives both the glow alpha, capped at 1, and a
      // size change of about ±3%.
      float flick = 0.75f + MathUtils.sin(t * 13 + i * 2.1f) * 0.18f + MathUtils.sin(t * 29 + i) * 0.1f;
      float size = 34f * tq[2] * (0.9f + flick * 0.12f) * sc;
      b.setColor(1, 1, 1, Math.min(1f, flick * 0.55f));
      // The glow is centred on the torch anchor, and size is its radius.
      b.draw(glowFire, ax(tq[0]) - size, ay(tq[1]) - size, size * 2, size * 2);
    }
    for (int i = 0; i < embers.size; i++) {
      float[] e = embers.get(i);
      // Embers fade and cool from orange-yellow toward orange as their remaining life drops.
      float a = 1 - e[4] / e[5];
      b.setColor(1, (150 + 60 * a) / 255f, 60 / 255f, a);
      // Embers are fixed 2x2 screen-pixel dots, not scaled by sc.
      b.draw(white, ax(e[0]), ay(e[1]), 2, 2);
    }
    b.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
  }

  // --- chuva: riscos diagonais reutilizados (sem alocação por frame) ----------------------
  private void drawRain(Batch b, float vx, float vy, float vw, float vh, float dt) {
    if (!rainInit) {
      // Positions are seeded once, using the viewport from the first call. The extra span on the
      // right feeds drops that drift left.
      for (int i = 0; i < RAIN; i++) { rx[i] = MathUtils.random(vx - 100, vx + vw + 220); ry[i] = MathUtils.random(vy - 20, vy + vh + 40); rz[i] = 0.45f + MathUtils.random(0.55f); }
      rainInit = true;
    }
    // Drops move along (-0.26,-1), and the streak is drawn along the reverse direction at about
    // 75°, so it trails behind the drop.
    float wind = 0.26f, rot = MathUtils.atan2(1f, wind) * MathUtils.radiansToDegrees;
    for (int i = 0; i < RAIN; i++) {
      float z = rz[i], speed = 900f * z;
      ry[i] -= speed * dt; rx[i] -= speed * wind * dt;
      // A drop below the view is moved up by vh+60 and given a new x, so the fixed arrays are
      // reused.
      if (ry[i] < vy - 20) { ry[i] += vh + 60; rx[i] = MathUtils.random(vx - 100, vx + vw + 220); }
      float len = 16f * z, w = z > 0.8f ? 1.4f : 1f;
      b.setColor(0.74509805f, 0.8039216f, 0.9019608f, 0.1f + z * 0.22f);
      // Nearer drops (z>0.8) draw wider, and every drop is longer, faster and more opaque with
      // depth.
      b.draw(whiteR, rx[i], ry[i] - w / 2f, 0, w / 2f, len * 1.03f, w, 1, 1, rot);
    }
  }

  // --- logo: entrada suave (intro), varredura de luxo e brilho da gema --------------------
  void drawLogo(Batch b, Texture crest, float cx, float bottomY, float width, float t, float dt,
                boolean cinematic, boolean intro, float alpha) {
    dt = Math.min(dt, 0.05f);
    // naturalH is the crest height when drawn at the given width with its aspect ratio kept.
    float naturalH = crest.getHeight() * width / crest.getWidth();
    float introScale = 1f, idleScale = 1f, yOffset = 0f;
    if (cinematic) {
      if (intro) {
        // Entrada: escala de 0.9 a 1 com leve overshoot, junto de um fade-in.
        float p = Math.min(1f, t / 1.1f), u = p - 1f;
        // Ease from u=-1 to 0: p=0 gives 0, so the scale is 0.9. p=0.8 gives about 1.03
        // (overshoot), and p=1 gives exactly 1.
        float ease = 1f + 2.2f * u * u * u + 1.2f * u * u;
        introScale = 0.9f + ease * 0.1f;
        // Alpha reaches full at p=0.625, about 0.69 s.
        alpha *= Math.min(1f, p * 1.6f);
      }
      yOffset = MathUtils.sin(t * 1.05f) * 3.5f;
      idleScale = 1f + MathUtils.sin(t * 0.8f) * 0.006f;
    }
    float scale = introScale * idleScale, dw = width * scale, dh = naturalH * scale;
    // The unscaled box spans naturalH below bottomY, the scaled logo stays centred in it, and it
    // bobs by up to 3.5 px.
    float x = cx - dw / 2f, y = bottomY - naturalH + (naturalH - dh) / 2f - yOffset;
    b.setColor(1, 1, 1, alpha);
    b.draw(crest, x, y, dw, dh);
    // Outside cinematic mode only the plain logo is drawn, with no sweep, flash or gem.
    if (!cinematic) { b.setColor(Color.WHITE); return; }

    if (logoShader != null) {
      // cyc is below 1 only during the first 1.1 s of each 5 s period. The sweep position then
      // moves from -0.4 to 1.4, crossing the texture's diagonal range of 0 to 1.
      float cyc = (t % 5f) / 1.1f; // varredura ~1.1 s por ~5 s
      if (cyc < 1f) logoPass(b, crest, x, y, dw, dh, -0.4f + cyc * 1.8f, 1f, 0.957f, 0.84f, alpha * 0.5f);
      // -99 falls under the shader's -10 threshold, so the band is off and the whole logo gets a
      // flat flash tint.
      if (flashNow > 0) logoPass(b, crest, x, y, dw, dh, -99f, 0.78f, 0.84f, 1f, flashNow * 0.32f * alpha);
    }

    // GEM_V is measured from the texture top, so it is flipped for the bottom-up batch y.
    float gx = x + dw * GEM_U, gy = y + dh * (1f - GEM_V);
    float pulse = 0.5f + 0.5f * MathUtils.sin(t * 2.2f), size = dw * (0.05f + 0.015f * pulse);
    b.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
    b.setColor(1, 1, 1, alpha * (0.35f + pulse * 0.3f));
    b.draw(glowGem, gx - size, gy - size, size * 2, size * 2);
    // sparkT counts down. Once it falls below -0.6 it restarts at 2.5 to 5.5 s, so a glint appears
    // during the last 0.6 s of each countdown.
    if ((sparkT -= dt) < -0.6f) sparkT = 2.5f + MathUtils.random(3f);
    if (sparkT < 0) {
      // s rises from 0 at sparkT=0 to 1 at -0.3, then back to 0 at -0.6; it sets both arm length
      // and alpha of the cross.
      float s = 1f - Math.abs(sparkT + 0.3f) / 0.3f, arm = dw * 0.06f * s;
      b.setColor(0.9f, 0.96f, 1f, s * alpha);
      b.draw(white, gx - arm, gy - 0.75f, arm * 2, 1.5f);
      b.draw(white, gx - 0.75f, gy - arm, 1.5f, arm * 2);
    }
    b.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
    b.setColor(Color.WHITE);
  }

  /**
   * Uniforms are set after setShader so they go to the program the batch now uses. The flush
   * before clearing the shader makes the pass actually draw with logoShader.
   */
  private void logoPass(Batch b, Texture crest, float x, float y, float w, float h, float pos,
                        float r, float g, float bl, float alpha) {
    b.setShader(logoShader);
    logoShader.setUniformf("u_pos", pos);
    logoShader.setUniformf("u_col", r, g, bl);
    b.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
    b.setColor(1, 1, 1, alpha);
    b.draw(crest, x, y, w, h);
    b.flush();
    b.setShader(null);
    b.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
  }

  // --- recursos: texturas carregadas e geradas, liberadas em dispose() -------------------
  private Texture own(Texture t) { owned.add(t); return t; }
  /**
   * Returns null instead of throwing for a missing or unreadable file, and logs only read errors.
   * Clamping stops the edge rows from bleeding across the screen.
   */
  private Texture mask(String asset) {
    try {
      if (!AssetStore.file(asset).exists()) return null;
      Texture t = new Texture(AssetStore.file(asset), false);
      t.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
      t.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
      return own(t);
    } catch (Exception e) { Gdx.app.error("LoadingScene", "máscara " + asset + ": " + e.getMessage()); return null; }
  }

  // --- texturas procedurais (ruído de valor sobre grade LCG semeada; valor no alfa) -------
  private static float smooth(float t) { return t * t * (3 - 2 * t); }
  /**
   * Builds fractal value noise: a seeded LCG fills a cells×cells grid with values in [0,1), and
   * three octaves at doubling frequency and halving weight are interpolated with smoothstep.
   */
  private static float[] noiseField(int size, int cells, int seed) {
    float[] grid = new float[cells * cells];
    long s = seed & 0xffffffffL;
    // Masking to 32 bits and dividing by 2^32 maps each LCG state into [0,1).
    for (int i = 0; i < grid.length; i++) { s = (s * 1664525L + 1013904223L) & 0xffffffffL; grid[i] = s / 4294967296f; }
    float[] out = new float[size * size];
    for (int y = 0; y < size; y++)
      for (int x = 0; x < size; x++) {
        float amp = 0.6f, sum = 0, norm = 0, freq = 1;
        for (int o = 0; o < 3; o++) {
          float gx = x / (float) size * cells * freq, gy = y / (float) size * cells * freq;
          int x0 = (int) Math.floor(gx), y0 = (int) Math.floor(gy);
          float tx = smooth(gx - x0), ty = smooth(gy - y0);
          float a = gridAt(grid, cells, x0, y0), bb = gridAt(grid, cells, x0 + 1, y0);
          float cc = gridAt(grid, cells, x0, y0 + 1), d = gridAt(grid, cells, x0 + 1, y0 + 1);
          sum += amp * (a + (bb - a) * tx + (cc + (d - cc) * tx - (a + (bb - a) * tx)) * ty);
          norm += amp; amp *= 0.5f; freq *= 2f;
        }
        // Contrast stretch: an averaged 0.35 maps to 0, about 0.876 or more clamps to 1, and 0.6
        // maps to 0.475.
        out[y * size + x] = Math.max(0f, Math.min(1f, (sum / norm - 0.35f) * 1.9f));
      }
    return out;
  }
  /**
   * Double modulo wraps negative and overflowing indices, so with 4 cells -1 maps to 3 and 4 maps
   * to 0, making the noise tile seamlessly.
   */
  private static float gridAt(float[] g, int cells, int xx, int yy) { return g[((yy % cells + cells) % cells) * cells + ((xx % cells + cells) % cells)]; }

  private static Texture noiseTexture(int size, int cells, int seed) {
    float[] f = noiseField(size, cells, seed);
    Pixmap p = new Pixmap(size, size, Pixmap.Format.RGBA8888);
    // Without blending, drawPixel writes the exact value, including low alpha, instead of mixing
    // it with the empty pixmap.
    p.setBlending(Pixmap.Blending.None);
    for (int y = 0; y < size; y++)
      for (int x = 0; x < size; x++)
        p.drawPixel(x, y, Math.round(f[y * size + x] * 255) | 0xd7d7d700);
    Texture t = new Texture(p); t.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear); p.dispose(); return t;
  }
  private static Texture bandTexture(int cells, int seed) {
    int size = 256;
    float[] f = noiseField(size, cells, seed);
    Pixmap p = new Pixmap(size, size, Pixmap.Format.RGBA8888);
    p.setBlending(Pixmap.Blending.None);
    for (int y = 0; y < size; y++) {
      float t = y / (size - 1f);
      // The band fades in over the top 35% of rows and out over the last 20%. For example, a row
      // at t=0.9 keeps half its noise.
      float fade = t < 0.35f ? t / 0.35f : t > 0.8f ? (1f - t) / 0.2f : 1f;
      for (int x = 0; x < size; x++)
        p.drawPixel(x, y, Math.round(f[y * size + x] * fade * 255) | 0xffffff00);
    }
    Texture tex = new Texture(p); tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
    // The band repeats horizontally for scrolling but is clamped vertically, so its faded edges do
    // not wrap.
    tex.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.ClampToEdge); p.dispose(); return tex;
  }
  /**
   * Builds a soft cloud by stacking 14 discs, each with a centre within ±20 px of the middle and a
   * radius of 14 to 36 px, from a seeded LCG.
   */
  private static Texture puffTexture(int seed) {
    int size = 96; float[] d = new float[size * size];
    long s = seed;
    for (int i = 0; i < 14; i++) {
      s = (s * 1664525L + 1013904223L) & 0xffffffffL; float cx = (s / 4294967296f - 0.5f) * 40 + 48;
      s = (s * 1664525L + 1013904223L) & 0xffffffffL; float cy = (s / 4294967296f - 0.5f) * 40 + 48;
      s = (s * 1664525L + 1013904223L) & 0xffffffffL; float r = 14 + s / 4294967296f * 22;
      for (int y = 0; y < size; y++)
        for (int x = 0; x < size; x++) {
          float dist = (float) Math.hypot(x + 0.5f - cx, y + 0.5f - cy) / r;
          // Adding a fraction of what is left, (1-d), lets overlaps thicken the cloud while
          // density approaches 1 without passing it.
          if (dist < 1f) { int idx = y * size + x; d[idx] += (1f - dist) * 0.32f * (1f - d[idx]); }
        }
    }
    Pixmap p = new Pixmap(size, size, Pixmap.Format.RGBA8888);
    p.setBlending(Pixmap.Blending.None);
    for (int y = 0; y < size; y++)
      for (int x = 0; x < size; x++)
        p.drawPixel(x, y, Math.round(Math.min(1f, d[y * size + x]) * 255) | 0xffffff00);
    Texture tex = new Texture(p); tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear); p.dispose(); return tex;
  }
  private static Texture radial(Color inner, Color outer) {
    int size = 64; float mid = size / 2f;
    Pixmap p = new Pixmap(size, size, Pixmap.Format.RGBA8888);
    p.setBlending(Pixmap.Blending.None);
    Color tmp = new Color();
    for (int y = 0; y < size; y++)
      for (int x = 0; x < size; x++) {
        // Inside 35% of the radius the colour blends inner to outer. Beyond that, the outer
        // colour's alpha falls linearly to 0 at the edge, so dist 0.675 gives half of outer alpha.
        float dist = Math.min(1f, (float) Math.hypot(x + 0.5f - mid, y + 0.5f - mid) / mid);
        if (dist < 0.35f) tmp.set(inner).lerp(outer, dist / 0.35f);
        else tmp.set(outer.r, outer.g, outer.b, outer.a * (1f - (dist - 0.35f) / 0.65f));
        p.setColor(tmp); p.drawPixel(x, y);
      }
    Texture t = new Texture(p); t.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear); p.dispose(); return t;
  }
  /**
   * A 1x64 white strip whose alpha falls from 1 at the top to 0 at the bottom; drawFlash stretches
   * it over the upper view.
   */
  private static Texture skyRampTexture() {
    Pixmap p = new Pixmap(1, 64, Pixmap.Format.RGBA8888);
    p.setBlending(Pixmap.Blending.None);
    for (int y = 0; y < 64; y++) {
      float t = 1f - y / 63f; // 1 no topo, 0 na base
      p.drawPixel(0, y, Math.round(t * 255) | 0xffffff00);
    }
    Texture t = new Texture(p); t.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear); p.dispose(); return t;
  }
  private static ShaderProgram compile(String vert, String frag) {
    // This static flag is global. With it off, setting a uniform the compiler removed does not
    // throw.
    ShaderProgram.pedantic = false;
    ShaderProgram sp = new ShaderProgram(vert, frag);
    // A failed program is logged, disposed and returned as null, so callers must check for null.
    if (!sp.isCompiled()) { Gdx.app.error("LoadingScene", "shader: " + sp.getLog()); sp.dispose(); return null; }
    return sp;
  }

  /**
   * Frees every owned texture, including the white one, and nulls the shaders so a second call
   * does not dispose them again.
   */
  @Override public void dispose() {
    for (Texture t : owned) t.dispose();
    owned.clear();
    if (bgShader != null) bgShader.dispose();
    if (logoShader != null) logoShader.dispose();
    bgShader = logoShader = null;
  }
}
