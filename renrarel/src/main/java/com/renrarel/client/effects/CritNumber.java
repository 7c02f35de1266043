/*
 * Draws critical-hit damage numbers and runs a small particle pool that is tied to the number's
 * element. The caller calls draw once per frame for each live number. It passes that number's age
 * and its flags int, and stores the returned flags so that one-shot bursts fire only once. The
 * caller also calls drawParticles once per frame to advance and render everything draw spawned.
 * Textures and the gradient shader are built lazily by ensure on first use. After dispose, ensure
 * rebuilds them.
 */
package com.renrarel.client.effects;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Align;

/**
 * Número de dano CRÍTICO:
 * - texto com DEGRADÊ VERTICAL por shader (topo/base/borda por elemento);
 * - pop-out elástico, tremor/amassado/onda conforme o elemento, halo de cor atrás do número;
 * - pool próprio de partículas por elemento.
 *
 * Tudo é BUFFER FIXO inicializado uma vez só.
 */
public final class CritNumber {

    /**
     * Element ids double as row indices into TOP, BOTTOM and BORDER, so any elem passed to draw
     * must be 0..8.
     */
    public static final int PHYS = 0, FIRE = 1, ICE = 2, ENERGY = 3, EARTH = 4, POISON = 5, HOLY = 6, DEATH = 7, WATER = 8;

    public static final float LIFE = 1.25f;

    /**
     * Capacity of the particle ring buffer; the 97th spawn overwrites slot 0.
     */
    private static final int   MAXP = 96;
    /** Bit de {@code flags}: o efeito de disparo único do elemento já rodou. */
    public static final int DONE_ONCE = 1;

    // Degradês por elemento: topo (brilhante) e base (escuro), em RGB 0..1.
    private static final float[][] TOP = {
        rgb(0xFFFFFF), rgb(0xFFE45A), rgb(0xFFFFFF), rgb(0xE2B8FF), rgb(0xEFD592),
        rgb(0xD6FF4A), rgb(0xFFFFFF), rgb(0xFF5050), rgb(0xBFE8FF)
    };
    private static final float[][] BOTTOM = {
        rgb(0x9AA6B4), rgb(0xFF4A1A), rgb(0x7CC8FF), rgb(0x8A2CFF), rgb(0x8A5A2B),
        rgb(0x2FAE2F), rgb(0xFFC93A), rgb(0x3A0505), rgb(0x2F6DFF)
    };
    private static final float[][] BORDER = {
        rgb(0x1D2229), rgb(0x3A1204), rgb(0x0D2A40), rgb(0x24083D), rgb(0x2B1A0B),
        rgb(0x0E2A0A), rgb(0x3A2A05), rgb(0x120000), rgb(0x071A40)
    };

    /**
     * Substituted for both gradient ends while ENERGY strobes, giving a flat white fill that keeps
     * the element's border colour.
     */
    private static final float[] ONE = {1f, 1f, 1f};

    private static float[] rgb(int v) {
        // Splits packed 0xRRGGBB into 0..1 channels, e.g. 0xFF8000 gives (1, 0.502, 0).
        return new float[] {((v >> 16) & 0xFF) / 255f, ((v >> 8) & 0xFF) / 255f, (v & 0xFF) / 255f};
    }

    // v_y passa a altura do vértice pro degradê vertical do fragment shader
    private static final String VERT =
        "attribute vec4 a_position;\n" +
        "attribute vec4 a_color;\n" +
        "attribute vec2 a_texCoord0;\n" +
        "uniform mat4 u_projTrans;\n" +
        "varying vec4 v_color;\n" +
        "varying vec2 v_texCoord;\n" +
        "varying float v_y;\n" +
        "void main() {\n" +
        "  v_color = a_color;\n" +
        "  v_texCoord = a_texCoord0;\n" +
        "  v_y = a_position.y;\n" +
        "  gl_Position = u_projTrans * a_position;\n" +
        "}";

    /**
     * The fragment shader maps the glyph's y between u_bottom and u_top to a bottom-to-top colour
     * mix. Texel luminance below 0.12 becomes border colour, above 0.45 becomes gradient, and
     * midtones are darkened to 62%. The font texture's own shading therefore decides outline
     * versus fill.
     */
    private static final String FRAG =
        "#ifdef GL_ES\n" +
        "precision mediump float;\n" +
        "#endif\n" +
        "varying vec4 v_color;\n" +
        "varying vec2 v_texCoord;\n" +
        "varying float v_y;\n" +
        "uniform sampler2D u_texture;\n" +
        "uniform vec3 u_c0;\n" +
        "uniform vec3 u_c1;\n" +
        "uniform vec3 u_border;\n" +
        "uniform float u_top;\n" +
        "uniform float u_bottom;\n" +
        "void main() {\n" +
        "  vec4 tex = texture2D(u_texture, v_texCoord);\n" +
        "  if (tex.a < 0.01) discard;\n" +
        "  float f = clamp((v_y - u_bottom) / max(u_top - u_bottom, 0.001), 0.0, 1.0);\n" +
        "  vec3 grad = mix(u_c1, u_c0, f);\n" +        
        "  float lum = dot(tex.rgb, vec3(0.299, 0.587, 0.114));\n" +        
        "  float sh = mix(0.62, 1.0, clamp((lum - 0.45) / 0.55, 0.0, 1.0));\n" +
        "  vec3 col = mix(u_border, grad * sh, smoothstep(0.12, 0.45, lum));\n" +
        "  gl_FragColor = vec4(col, smoothstep(0.01, 0.1, tex.a)) * v_color;\n" +
        "}";

    // Formas das partículas do pool próprio.
    private static final byte SQ = 0, CIRC = 1, DIA = 2;

    private ShaderProgram shader;
    /**
     * Set once ensure has attempted compilation, so a failing shader is tried and logged only once
     * instead of every frame.
     */
    private boolean shaderTried;
    private Texture white;           // pixel branco cheio (partículas quadradas)
    private TextureRegion pix;
    private Texture dot;             // disco suave (partículas redondas)
    private Texture glow;            // halo radial atrás do número

    /**
     * Structure-of-arrays particle pool; slot i is alive while life[i] > 0.
     */
    private final float[] px = new float[MAXP], py = new float[MAXP];
    private final float[] vx = new float[MAXP], vy = new float[MAXP], grav = new float[MAXP];
    private final float[] age = new float[MAXP], life = new float[MAXP];
    private final float[] size = new float[MAXP], grow = new float[MAXP], spin = new float[MAXP];
    private final float[] alpha = new float[MAXP];
    private final float[] cr = new float[MAXP], cg = new float[MAXP], cb = new float[MAXP];
    private final byte[] shape = new byte[MAXP];
    /**
     * Next slot to overwrite, cycling 0..MAXP-1 regardless of whether that slot is still alive.
     */
    private int pNext;

    private final GlyphLayout layout = new GlyphLayout();

    /** Elemento a partir do nome (qualquer coisa fora da lista = físico). */
    public static int elementOf(String name) {
        // Matching uses toUpperCase, so "fire" and "Fire" both give FIRE; null and unknown names
        // fall back to PHYS.
        if (name == null) return PHYS;
        switch (name.toUpperCase()) {
            case "FIRE":  return FIRE;
            case "ICE":   return ICE;
            case "ENERGY": return ENERGY;
            case "EARTH": return EARTH;
            case "POISON": return POISON;
            case "HOLY":  return HOLY;
            case "DEATH": case "LIFEDRAIN": return DEATH;
            case "WATER": case "DROWN": return WATER;
            default:      return PHYS;
        }
    }

    /**
     * Desenha o número com o degradê do elemento e solta as partículas do elemento.
     * @param u     idade do número em segundos
     * @param dur   duração total do número (o fade acontece nos últimos 0.3s)
     * @param flags máscara por número; bit {@link #DONE_ONCE} = efeito de disparo único já rodou
     * @return as flags atualizadas
     */
    public int draw(SpriteBatch batch, BitmapFont font, String text, int elem, float u, float dur,
                    float sx, float sy, float dx, float scaleMul, float fontScaleBase,
                    ShaderProgram textShader, float elemScale, int flags) {
        ensure();
        // Fade stays at 1 until the last 0.3s, e.g. dur=1.25, u=1.10 gives 0.15/0.30 = 0.5; the
        // value can go below zero once u passes dur.
        float fade = Math.min(1f, (dur - u) / 0.30f);
        // Pop starts at about 1 + 0.40·globalScale and eases back to 1 over 0.12s, multiplied by
        // scaleMul.
        float sc = (Juice.globalScale() * 0.40f * (1f - Juice.outBack(Juice.progress(u, 0.12f))) + 1f) * scaleMul;
        float rise = Juice.outCubic(Juice.progress(u, 0.80f)) * 22f;
        float wob = Juice.globalScale();
        boolean lots = Juice.lots();
        // Particle spawn chances and burst counts are halved when Juice.lots() is false.
        float part = lots ? 1f : 0.5f;

        // Transformações por elemento
        float yOff = 0f, sqx = 1f, sqy = 1f, bump = 0f;
        boolean whiteCut = false;
        switch (elem) {
            case ICE:
                sc = scaleMul; // sem pop
                break;
            case ENERGY:
                // For the first 0.25s, ENERGY jitters position every frame. whiteCut is true on
                // one of every three 1/30s steps, e.g. u=0.10 gives 3%3=0 (white) and u=0.05 gives
                // 1 (gradient).
                if (u < 0.25f) {
                    dx += MathUtils.random(-2f, 2f) * wob;
                    yOff = MathUtils.random(-1.5f, 1.5f) * wob;
                    whiteCut = ((int) (u * 30f) % 3) == 0; // flash branco strobe
                }
                break;
            case EARTH:
                sc = scaleMul; // sem pop: queda + amassado
                // Falls from 16·wob above its rest point to 0 with a quadratic curve; u=0.08 gives
                // t=0.5 and yOff=12·wob. The squash in the next 0.16s widens x by up to 24% and
                // flattens y by up to 32%.
                if (u < 0.16f)      { float t = u / 0.16f; yOff = 16f * wob * (1f - t * t); }
                else if (u < 0.32f) { float t = Juice.pulse((u - 0.16f) / 0.16f) * wob; sqx = 1f + t * 0.24f; sqy = 1f - t * 0.32f; }
                break;
            case POISON:
                // Sideways sway whose amplitude shrinks linearly to zero as u reaches dur.
                dx += MathUtils.sin(u * 9f) * 2.6f * wob * (1f - u / dur);
                break;
            case DEATH:
                sc = scaleMul * (wob * 0.80f * (1f - Juice.outCubic(Juice.progress(u, 0.25f))) + 1f);
                break;
            case WATER:
                // Wave height shrinks with age; a nonzero bump switches text drawing to the
                // per-glyph path below.
                bump = 2.4f * wob * Math.max(0f, 1f - u / dur); // onda atravessando a linha
                break;
            default:
                break;
        }

        BitmapFont.BitmapFontData fd = font.getData();
        float fs = sc * fontScaleBase;
        // The unsquashed scale is set first so layout measures the true width and height; squash
        // is applied later with a separate x/y scale.
        fd.setScale(fs);
        layout.setText(font, text);
        float w = layout.width * sqx;
        float h = layout.height;
        // base is the bottom of the text box, because font.draw takes the top-left y; top and mid
        // are derived from it, and top includes the vertical squash.
        float base = sy + rise + yOff - h;
        float gx = sx + dx;
        float top = base + h * sqy;
        float mid = base + h * 0.5f;

        // ── halo/flash atrás do número ──
        if (elem == FIRE || elem == HOLY) {
            // FIRE and HOLY halos use additive blending. The blend function must be restored to
            // the standard alpha blend straight after, or the number and later batch draws would
            // also add.
            batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
            // FIRE's halo radius flickers fast around 1.3·h, with sx as a phase offset so
            // neighbouring numbers differ; HOLY breathes slowly around 1.35·h.
            float hr = elem == FIRE
                ? (MathUtils.sin(u * 38f + sx) * 0.25f + 1.30f) * h
                : 1.5f * h * (MathUtils.sin(u * 10f) * 0.12f + 0.9f);
            if (elem == FIRE) batch.setColor(1f, 0.47f, 0.08f, 0.55f * fade * wob);
            else batch.setColor(1f, 0.86f, 0.45f, fade * 0.50f * wob);
            batch.draw(glow, gx - hr, mid - hr, hr * 2f, hr * 2f);
            batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        } else if (elem == DEATH) {
            float hr = 1.2f * h;
            batch.setColor(0.47f, 0f, 0f, fade * 0.45f * wob);
            batch.draw(glow, gx - hr, mid - hr, hr * 2f, hr * 2f);
        }

        batch.setColor(Color.WHITE);
        // Squash is applied only at draw time, after layout measured the unsquashed text.
        fd.setScale(fs * sqx, fs * sqy);
        // If the shader failed to compile, the number falls back to a solid tint of the element's
        // top colour.
        boolean grad = shader != null;
        if (grad) {
            batch.setShader(shader);
            float[] t0 = whiteCut ? ONE : TOP[elem];
            float[] t1 = whiteCut ? ONE : BOTTOM[elem];
            float[] bd = BORDER[elem];
            // Uniforms are set after setShader; SpriteBatch binds the program then, so the values
            // land on the active shader.
            shader.setUniformf("u_c0", t0[0], t0[1], t0[2]);
            shader.setUniformf("u_c1", t1[0], t1[1], t1[2]);
            shader.setUniformf("u_border", bd[0], bd[1], bd[2]);
            // Widening the gradient band by bump on both sides keeps glyphs lifted by the wave
            // inside the colour range.
            shader.setUniformf("u_top", top + bump);   // a faixa do degradê acompanha a onda
            shader.setUniformf("u_bottom", base - bump);
            font.setColor(1f, 1f, 1f, fade);
        } else {
            float[] t0 = whiteCut ? ONE : TOP[elem];
            font.setColor(t0[0], t0[1], t0[2], fade);
        }
        float halfW = w / 2f;
        float x = gx - halfW;
        // Each glyph is drawn alone as substring i..i+1 at its own height, and x advances by the
        // glyph's xadvance times the current x scale.
        if (bump > 0f) {
            // onda: glifo a glifo, cada um deslocado na vertical por um seno defasado
            for (int i = 0; i < text.length(); i++) {
                BitmapFont.Glyph g = fd.getGlyph(text.charAt(i));
                float wy = top + MathUtils.sin(u * 13f - i * 1.1f) * bump;
                font.draw(batch, text, x, wy, i, i + 1, 0f, Align.left, false);
                x += g != null ? g.xadvance * fd.scaleX : 0f;
            }
        } else {
            font.draw(batch, text, x, top);
        }
        // Hands the batch back to the caller's text shader; the caller must pass the shader it
        // expects to be active afterwards.
        if (grad) batch.setShader(textShader);
        font.setColor(Color.WHITE);

        // ── risco branco diagonal no crítico físico ──
        if (elem == PHYS && u > 0.04f && u < 0.24f) {
            float t = (u - 0.04f) / 0.20f;
            float lh = h * 1.15f;
            float hw = w * 0.7f;
            float x1 = gx - hw, y1 = base - 0.15f * lh;
            float head = Math.min(1f, t * 1.6f);
            float tail = Math.max(0f, t * 1.6f - 0.6f);
            batch.setColor(1f, 1f, 1f, (1f - t) * fade);
            // The line vector runs from below-left to above-right of the number, covering 140% of
            // its width and 115% of its height.
            float ldx = gx + hw - x1, ldy = base + lh * 0.85f - y1;
            line(batch, x1 + ldx * tail, y1 + ldy * tail, x1 + ldx * head, y1 + ldy * head, 0.8f);
            batch.setColor(Color.WHITE);
        }

        // A zero global scale skips all particles; the font scale is still reset because the
        // caller's font is shared.
        if (wob <= 0f) {
            fd.setScale(fontScaleBase);
            return flags;
        }

        // ── partículas por elemento (as de disparo único usam DONE_ONCE) ──
        switch (elem) {
            case FIRE:
                // faíscas subindo
                if (u < 0.8f && MathUtils.random() < 28f * elemScale * part) {
                    boolean bright = MathUtils.randomBoolean();
                    part(gx + r(-halfW, halfW), base + r(2f, 7f), r(-4f, 4f), r(16f, 30f), 0f, r(0.30f, 0.55f),
                        1f, bright ? 0.81f : 0.42f, bright ? 0.29f : 0.10f, r(0.6f, 1f), 0f, SQ, 1f);
                }
                break;
            case ICE:
                // estilhaços girando, uma vez só
                if ((flags & DONE_ONCE) == 0) {
                    flags |= DONE_ONCE;
                    // Rounded count, e.g. part=0.5 gives 3 shards.
                    int n = Math.round(6 * part);
                    for (int i = 0; i < n; i++) {
                        boolean even = i % 2 == 0;
                        int idx = part(gx + r(-halfW, halfW), base + r(1f, 7f), r(-14f, 14f), r(4f, 14f), -55f,
                            r(0.45f, 0.7f), even ? 0.91f : 0.62f, even ? 0.97f : 0.85f, 1f,
                            r(0.9f, 1.3f), 0f, DIA, 1f);
                        // part returns the slot so spin can be set after spawning, because part
                        // always resets spin to 0.
                        spin[idx] = r(-6f, 6f);
                    }
                }
                break;
            case EARTH:
                // poeira dos dois lados quando o número bate no chão, uma vez só
                if ((flags & DONE_ONCE) == 0 && u >= 0.16f) {
                    flags |= DONE_ONCE;
                    int n = Math.round(6 * part);
                    for (int i = 0; i < n; i++) {
                        // Alternating sign splits the dust evenly to both sides of the impact
                        // point.
                        float side = (i % 2 == 0) ? -1f : 1f;
                        part(gx + r(-6f, 6f), base - 1f, side * r(10f, 26f), r(2f, 8f), -20f,
                            r(0.30f, 0.50f), 0.72f, 0.57f, 0.38f, r(0.8f, 1.3f), 1f, CIRC, 0.7f);
                    }
                }
                break;
            case POISON:
                // uma gota pingando, uma vez só
                if ((flags & DONE_ONCE) == 0 && u >= 0.32f) {
                    flags |= DONE_ONCE;
                    part(gx, base - 1f, 0f, -4f, -90f, 0.55f, 0.5f, 0.89f, 0.23f, 0.85f, 0f, CIRC, 1f);
                }
                break;
            case HOLY:
                // faíscas douradas subindo
                if (u < 0.7f && MathUtils.random() < elemScale * 14f * part) {
                    part(gx + r(-halfW, halfW), base + r(0f, 6f), 0f, r(9f, 18f), 0f, r(0.4f, 0.6f),
                        1f, 0.9f, 0.54f, 0.8f, 0f, SQ, 1f);
                }
                break;
            case DEATH:
                // fumaça vermelho-escura subindo e crescendo
                if (u < 0.9f && MathUtils.random() < 18f * elemScale * part) {
                    part(gx + r(-halfW, halfW), base + r(1f, 7f), r(-3f, 3f), r(5f, 12f), 0f,
                        r(0.5f, 0.8f), 0.10f, 0.05f, 0.05f, r(0.8f, 1.2f), 1.4f, CIRC, 0.6f);
                }
                break;
            default:
                break;
        }

        // Resets the font scale so the shared BitmapFont is not left at this number's pop or
        // squash scale.
        fd.setScale(fontScaleBase);
        return flags;
    }

    /** Avança e desenha o pool de partículas. */
    public void drawParticles(SpriteBatch batch, float dt) {
        boolean any = false;
        int n = Math.min(life.length, MAXP);
        // A quick scan for any live slot skips ensure and all updates when the pool is empty.
        for (int i = 0; i < n && !any; i++) any = life[i] > 0f;
        if (!any) return;
        ensure();
        for (int i = 0; i < n; i++) {
            if (life[i] <= 0f) continue;
            age[i] += dt;
            // An expired slot is marked dead by zeroing life and is not drawn on that frame.
            if (age[i] >= life[i]) { life[i] = 0f; continue; }
            // Gravity changes velocity before position is integrated (semi-implicit Euler).
            vy[i] += grav[i] * dt;
            px[i] += vx[i] * dt;
            py[i] += vy[i] * dt;
            float t = age[i] / life[i];
            // Size grows linearly with normalised age, e.g. grow=1.4 ends at 2.4× size; alpha
            // fades linearly to zero.
            float s = size[i] * (1f + t * grow[i]);
            batch.setColor(cr[i], cg[i], cb[i], alpha[i] * (1f - t));
            switch (shape[i]) {
                case CIRC:  batch.draw(dot, px[i] - s, py[i] - s, s * 2f, s * 2f); break;
                // Diamonds are the white pixel rotated about its centre, starting at 45° and
                // turning at spin rad/s converted to degrees.
                case DIA:   batch.draw(pix, px[i] - s / 2f, py[i] - s / 2f, s / 2f, s / 2f, s, s, 1f, 1f, 45f + age[i] * spin[i] * MathUtils.radiansToDegrees); break;
                case SQ:
                default:    batch.draw(white, px[i] - s / 2f, py[i] - s / 2f, s, s); break;
            }
        }
        batch.setColor(Color.WHITE);
    }

    /**
     * Only life is reset; every other field is overwritten when part reuses the slot.
     */
    public void clear() {
        // zerar a VIDA basta pra parar de desenhar (os outros campos são sobrescritos no spawn)
        for (int i = 0; i < life.length && i < MAXP; i++) life[i] = 0f;
    }

    public void dispose() {
        // Every resource is nulled and shaderTried is reset, so a later draw or drawParticles
        // recreates all of them through ensure.
        if (shader != null) shader.dispose();
        if (white != null) white.dispose();
        if (dot != null) dot.dispose();
        if (glow != null) glow.dispose();
        shader = null;
        shaderTried = false;
        white = null;
        dot = null;
        glow = null;
    }

    private int part(float x, float y, float ivx, float ivy, float g, float life,
                     float r, float gr, float b, float sz, float grow, byte shape, float alpha) {
        // Takes the next ring slot without checking whether it is alive, so a full pool recycles
        // the oldest spawn.
        int i = pNext;
        pNext = (pNext + 1) % MAXP;
        px[i] = x; py[i] = y;
        vx[i] = ivx; vy[i] = ivy; grav[i] = g;
        age[i] = 0f; this.life[i] = life;
        cr[i] = r; cg[i] = gr; cb[i] = b;
        size[i] = sz; this.grow[i] = grow; this.shape[i] = shape;
        this.alpha[i] = alpha; spin[i] = 0f;
        return i; // índice da partícula, pra quem quiser ajustar depois (ex.: spin)
    }

    /** Linha de (x1,y1) a (x2,y2) com a espessura dada, via pix girado. */
    private void line(SpriteBatch batch, float x1, float y1, float x2, float y2, float thickness) {
        float dx = x2 - x1, dy = y2 - y1;
        float l0 = (float) Math.sqrt(dx * dx + dy * dy);
        // Near-zero lengths are skipped, e.g. the first slash frame where head and tail nearly
        // coincide.
        if (l0 < 0.01f) return;
        float ang = MathUtils.atan2(dy, dx);
        // The origin is at the rect's left-middle, so rotation pivots on (x1,y1) and the strip is
        // centred on the line.
        batch.draw(pix, x1, y1 - thickness / 2f, 0f, thickness / 2f, l0, thickness, 1f, 1f, ang * MathUtils.radiansToDegrees);
    }

    private static float r(float a, float b) { return MathUtils.random(a, b); }

    private void ensure() {
        // The white pixel, pix, dot and glow are created together, so checking white alone covers
        // all four.
        if (white == null) {
            Pixmap pm = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
            pm.setColor(Color.WHITE);
            pm.fill();
            white = new Texture(pm);
            pm.dispose();
            pix = new TextureRegion(white);
            dot = radial(16, 0.6f, 1f);     // miolo cheio até 60% do raio
            glow = radial(32, 0.0f, 2f);    // halo que cai desde o centro
        }
        if (!shaderTried) {
            shaderTried = true;
            ShaderProgram s = new ShaderProgram(VERT, FRAG);
            // On failure the program is disposed and shader stays null, which draw treats as the
            // no-gradient path.
            if (s.isCompiled()) shader = s;
            else {
                Gdx.app.error("CritNumber", "Shader do degradê não compilou: " + s.getLog());
                s.dispose();
            }
        }
    }

    /** Gradiente radial branco-com-alfa; dá pra tingir via cor do batch. */
    private static Texture radial(int size, float core, float falloff) {
        Pixmap pm = new Pixmap(size, size, Pixmap.Format.RGBA8888);
        // Distance is measured from the pixel-grid centre and normalised by half the size, so d is
        // about 1 at the edge.
        float c = (size - 1) / 2f;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                float d = (float) Math.sqrt((x - c) * (x - c) + (y - c) * (y - c)) / (size / 2f);
                // Alpha is 1 inside core and then falls linearly to 0 at the edge before the power
                // curve. For dot (16px, core 0.6), d=0.8 gives 0.5. For glow (core 0, falloff 2),
                // d=0.5 gives 0.5²=0.25.
                float a = d <= core ? 1f : Juice.clamp01(1f - (d - core) / (1f - core + 0.0001f));
                pm.setColor(1f, 1f, 1f, (float) Math.pow(a, falloff));
                pm.drawPixel(x, y);
            }
        }
        Texture t = new Texture(pm);
        // Linear filtering keeps the small gradients smooth when stretched to large halos.
        t.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        pm.dispose();
        return t;
    }
}
