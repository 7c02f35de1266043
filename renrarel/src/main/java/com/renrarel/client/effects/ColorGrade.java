package com.renrarel.client.effects;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.renrarel.client.world.Biome;

/**
 * Color grading da cena — a paleta depende do bioma e do clima e é interpolada durante a transição.
 *
 *   • PIPELINE: copia a framebuffer para uma textura e a redesenha com um shader de grade, com a
 *     paleta INTERPOLANDO do valor atual para o alvo.
 *   • 6 PALETAS: FIELD, FOREST, DESERT, SNOW, RUINS e UNDERGROUND.
 *   • Interpolação: blend de ~1,5s. Snap na 1ª cena.
 *   • WEATHER soma à paleta e pode adicionar uma névoa colorida (haze).
 *   • Também faz o passe de apresentação (grade + cinza) e o filtro de daltonismo.
 *
 * Degrada graciosamente: shader não compila → devolve a cena como está e não tenta de novo.
 */
public final class ColorGrade {
    // índices de cur/target
    private static final int TEMP = 0, SAT = 1, CON = 2, BRI = 3, SH = 4, HI = 7, HAZE = 10, HC = 11;
    /**
     * Slots 0–9 hold the biome palette (temp, sat, con, bri, shadow RGB at 4–6, highlight RGB at
     * 7–9). Slot 10 holds the haze amount and slots 11–13 the haze colour.
     */
    private static final int N = 14;

    /** Duração de referência da transição entre paletas, em segundos. */
    private static final float BLEND_TIME = 1.5f;
    /** Intensidade aplicada sobre a paleta do bioma. */
    private static final float POWER = 1.5f;

    /** Paleta base por bioma (índices R_*). */
    private static final float[][] NATURAL = {
            /* temp,  sat,   con,   bri,   shR,   shG,   shB,   hiR,   hiG,   hiB */
            {0.16f, 0.16f, 0.04f, 0.02f, -0.01f, 0.01f, 0.03f, 0.04f, 0.03f, -0.01f},   /* R_FIELD  */
            {-0.14f, 0.06f, 0.05f, -0.08f, -0.03f, 0.035f, 0.03f, -0.01f, 0.025f, 0.00f}, /* R_FOREST */
            {0.55f, 0.20f, 0.08f, 0.05f, 0.04f, 0.00f, -0.04f, 0.06f, 0.03f, -0.04f},    /* R_DESERT */
            {-0.55f, -0.28f, 0.02f, 0.03f, -0.02f, 0.01f, 0.07f, 0.00f, 0.01f, 0.03f},   /* R_SNOW   */
            {-0.10f, -0.42f, 0.12f, -0.06f, 0.02f, -0.01f, 0.04f, 0.00f, 0.00f, 0.00f},  /* R_RUINS  */
            {-0.10f, -0.38f, 0.08f, -0.16f, -0.02f, 0.06f, 0.02f, -0.02f, 0.04f, -0.02f} /* R_UNDER  */
    };

    /**
     * Row indices into NATURAL. They must follow that table's row order.
     */
    private static final int R_FIELD = 0, R_FOREST = 1, R_DESERT = 2, R_SNOW = 3, R_RUINS = 4, R_UNDER = 5;

    /** Modos de daltonismo (valor de {@code u_cb} no shader). */
    public static final int CB_OFF = 0, CB_PROTAN = 1, CB_DEUTAN = 2, CB_TRITAN = 3;

    /** Modificador do WEATHER (sobre o bioma): [temp, sat, con, bri, haze, cor do haze r/g/b]. */
    private static final float[] W_CLEAR = {         0.00f,  0.00f, 0.00f, 0.00f, 0.00f, 0.00f, 0.00f, 0.00f};
    /**
     * Weather rows are [temp, sat, con, bri, haze, haze r, g, b]. Cloudy has zero haze, so it
     * keeps the current haze colour.
     */
    private static final float[] W_CLOUDY = {-0.05f, -0.08f, -0.02f, -0.04f,  0.00f,0,0,0};
    private static final float[] W_RAIN_LIGHT = {-0.08f, -0.12f, -0.01f, -0.05f,  0.03f, 0.55f, 0.60f, 0.68f};
    private static final float[] W_RAIN = {-0.12f, -0.18f, -0.02f, -0.08f,  0.04f, 0.55f, 0.60f, 0.68f};
    private static final float[] W_STORM = {-0.20f, -0.35f,  0.02f, -0.18f,  0.06f, 0.35f, 0.38f, 0.45f};
    private static final float[] W_FOG = {-0.04f, -0.20f, -0.12f,  0.02f,  0.22f, 0.78f, 0.80f, 0.84f};
    private static final float[] W_SNOW = {-0.08f, -0.10f, -0.04f,  0.02f,  0.08f, 0.88f, 0.92f, 0.98f};
    private static final float[] W_SAND = {+0.20f, -0.12f, -0.10f,  0.00f,  0.26f, 0.86f, 0.66f, 0.42f};

    /** Chaves dos rótulos de cada modo de daltonismo (mesma ordem dos CB_*). */
    public static final String[] CB_IDS = {
            "cfg.colorblind_off", "cfg.colorblind_protan",
            "cfg.colorblind_deutan", "cfg.colorblind_tritan"};

    private final float[] cur = new float[N];
    private final float[] target = new float[N];
    private boolean started;
    private ShaderProgram gradeShader;
    private ShaderProgram presentShader;
    private ShaderProgram cbShader;
    private boolean gradeFailed, presentFailed, cbFailed;
    private Texture tex;
    private int texW, texH;
    private final Matrix4 proj = new Matrix4();

    /** Atualiza a paleta-alvo e avança a interpolação. {@code underground} (ou o bioma UNDERGROUND)
     * usa a paleta subterrânea; com {@code underground} o clima é ignorado. */
    public void update(float delta, Biome biome, boolean underground, int weather) {
        // paleta-alvo: bioma
        int r = underground || biome == Biome.UNDERGROUND ? R_UNDER : biome == Biome.FOREST ? R_FOREST
                : biome == Biome.DESERT ? R_DESERT : biome == Biome.SNOW ? R_SNOW
                : biome == Biome.RUINS ? R_RUINS : R_FIELD;
        float[] p = NATURAL[r];

        // Temperature gets an extra ×1.1. For desert this is 0.55 × 1.1 × 1.5 ≈ 0.91, and a storm
        // then brings it to about 0.71.
        target[TEMP] = p[0] * 1.1f * POWER;
        target[SAT] = p[1] * POWER;
        // These offsets apply to every biome before scaling. For example, field contrast is (0.04
        // + 0.08) × 1.5 = 0.18.
        target[CON] = (p[2] + 0.08f) * POWER;       // contraste midtone
        target[BRI] = (p[3] - 0.01f) * POWER;       // brilho — desce levemente
        target[SH] = (p[4] - 0.015f) * POWER;
        target[5] = (p[5] + 0.005f) * POWER;        // tint de sombra
        target[6] = (p[6] + 0.03f) * POWER;
        target[HI] = (p[7] + 0.03f) * POWER;
        target[8] = (p[8] + 0.015f) * POWER;
        target[9] = (p[9] - 0.02f) * POWER;

        // weather modula por cima
        float[] w = underground ? W_CLEAR : weatherMod(weather);
        // Weather adds to temp, sat, con and bri but replaces the haze amount, since the biome
        // palette has no haze.
        target[TEMP] += w[0];
        target[SAT] += w[1];
        target[CON] += w[2];
        target[BRI] += w[3];
        target[HAZE] = w[4];
        if (target[HAZE] > 0) {
            target[HC] = w[5];  // cor do haze — só muda se há haze, senão mantém a atual
            target[12] = w[6];
            target[13] = w[7];
        } else {
            // With no haze the colour is held at its current value. W_CLEAR's colour is black, so
            // blending toward it while the haze fades out would darken the scene.
            target[HC] = cur[HC]; target[12] = cur[12]; target[13] = cur[13];
        }

        if (!started) {                                  // 1ª cena: snap, sem fade-in
            System.arraycopy(target, 0, cur, 0, N);
            started = true;
            return;
        }
        // This is an exponential approach at a rate of 2 per second, so after BLEND_TIME = 1.5 s
        // about e^-3 ≈ 5% of the gap remains. At 60 fps k ≈ 0.033. The cap at 1 turns a very long
        // frame into a snap.
        float k = Math.min(1f, delta * 3f / BLEND_TIME);
        for (int i = 0; i < N; i++) cur[i] += (target[i] - cur[i]) * k;
    }

    /** Modificador de clima pelo índice de weather; desconhecido = céu limpo. */
    private static float[] weatherMod(int idx) {
        // Any index outside 1–7 falls back to a clear sky.
        switch (idx) {
            case 1:
                return W_CLOUDY;
            case 2:
                return W_FOG;
            case 3:
                return W_RAIN_LIGHT;
            case 4:
                return W_RAIN;
            case 5:
                return W_STORM;
            case 6:
                return W_SNOW;
            case 7:
                return W_SAND;
            default:
                return W_CLEAR;
        }
    }

    /** Copia a tela atual e a redesenha 1:1 com o shader de grade e a paleta interpolada. */
    public void applyGrade(SpriteBatch batch) {
        // Until update has run once the palette is not set, so the pass is skipped.
        if (gradeFailed || !started) return;
        if (gradeShader == null) {
            // The shader is compiled on first use. A failure is latched so the compile and its
            // error log are not repeated every frame.
            gradeShader = compile(GRADE_FRAG, "ColorGrade");
            if (gradeShader == null) {
                gradeFailed = true;
                return;
            }
        }
        if (!copyScreen()) return;                       // back buffer sem tamanho — nada a copiar
        batch.setShader(gradeShader);
        batch.begin();
        gradeShader.setUniformf("u_temp", cur[TEMP]);
        gradeShader.setUniformf("u_sat", cur[SAT]);
        gradeShader.setUniformf("u_con", cur[CON]);
        gradeShader.setUniformf("u_bri", cur[BRI]);
        // The shadow tint comes from slots 4–6 and the highlight tint from slots 7–9.
        gradeShader.setUniformf("u_sh", cur[4], cur[5], cur[6]);
        gradeShader.setUniformf("u_hi", cur[HI], cur[8], cur[9]);
        gradeShader.setUniformf("u_haze", cur[HAZE]);
        gradeShader.setUniformf("u_hc", cur[HC], cur[12], cur[13]);
        drawCopy(batch);
        batch.end();
        // Restores the default shader so later draws with this batch are not graded.
        batch.setShader(null);
    }

    /** Desenha {@code internal} na tela real em (x, y, w, h), sem blending. Com {@code graded} (e a
     * paleta já iniciada) aplica a grade; {@code grey} > 0 dessatura e escurece. Sem nenhum dos dois,
     * ou se o shader não compilar, desenha sem shader.
     * @return {@code true} se o shader de apresentação foi usado. */
    public boolean present(SpriteBatch batch, TextureRegion internal,
                           float x, float y, float w, float h, boolean graded, float grey) {
        // Viewport and projection cover the full back buffer, so x, y, w and h are in back-buffer
        // pixels.
        int sw = Gdx.graphics.getBackBufferWidth(), sh = Gdx.graphics.getBackBufferHeight();
        Gdx.gl.glViewport(0, 0, sw, sh);
        proj.setToOrtho2D(0, 0, sw, sh);
        batch.setProjectionMatrix(proj);
        // só compila/usa o shader quando há grade ou cinza a aplicar
        boolean needPost = (graded && started) || grey > 0f;
        // The shader is compiled only when a post effect is requested. A failure is remembered and
        // not retried.
        if (needPost && presentShader == null && !presentFailed) {
            presentShader = compile(PRESENT_FRAG, "ColorGrade.present");
            if (presentShader == null) presentFailed = true;
        }
        // Without the shader the frame is still drawn plainly, and false is returned.
        boolean postFx = presentShader != null && needPost;
        batch.setShader(postFx ? presentShader : null);
        batch.disableBlending();   // passe REPLACE: cobre a tela inteira com o frame novo, sem alfa
        batch.begin();
        if (postFx) {
            // u_grade turns the grade block off, so an ungraded frame can still get the grey pass.
            presentShader.setUniformf("u_grade", (graded && started) ? 1f : 0f);
            presentShader.setUniformf("u_temp", (graded && started) ? cur[TEMP] : 0f);
            presentShader.setUniformf("u_sat", (graded && started) ? cur[SAT] : 0f);
            presentShader.setUniformf("u_con", (graded && started) ? cur[CON] : 0f);
            presentShader.setUniformf("u_bri", (graded && started) ? cur[BRI] : 0f);
            // Tint and haze colour are sent ungated, because the shader reads them only when
            // u_grade is 1.
            presentShader.setUniformf("u_sh", cur[4], cur[5], cur[6]);
            presentShader.setUniformf("u_hi", cur[HI], cur[8], cur[9]);
            presentShader.setUniformf("u_haze", (graded && started) ? cur[HAZE] : 0f);
            presentShader.setUniformf("u_hc", cur[HC], cur[12], cur[13]);
            // At grey = 1 the image becomes pure luminance times 0.75.
            presentShader.setUniformf("u_grey", grey);
        }
        batch.setColor(Color.WHITE);
        batch.draw(internal, x, y, w, h);
        batch.end();
        batch.enableBlending();   // volta ao padrão de composição alfa
        batch.setShader(null);
        return postFx;
    }

    /** Correção de cores para cada modo de daltonismo (CB_*). Mode 0 = no-op. */
    public void applyColorblind(SpriteBatch batch, int mode) {
        // A mode of 0 or below leaves the frame unchanged.
        if (mode <= 0 || cbFailed) return;
        if (cbShader == null) {
            cbShader = compile(CB_FRAG, "Colorblind");
            if (cbShader == null) {
                cbFailed = true;
                return;
            }
        }
        if (!copyScreen()) return;
        batch.setShader(cbShader);
        batch.begin();
        // The mode is sent as a float. The shader picks protan below 1.5, deutan below 2.5 and
        // tritan for anything else, so modes above 3 also get tritan.
        cbShader.setUniformf("u_cb", mode);
        drawCopy(batch);
        batch.end();
        batch.setShader(null);
    }

    /** Contexto GL vai ser recriado: solta as referências aos objetos GL do contexto morto SEM
     * dispose; os shaders são recompilados no contexto novo na próxima passada. */
    public void forgetForNewContext() {
        // These handles belong to the dead context, so disposing them would issue GL calls on
        // invalid names. The failure flags stay set, so a shader that failed before is not
        // retried.
        tex = null;
        gradeShader = null;
        presentShader = null;
        cbShader = null;
    }

    public void dispose() {
        if (tex != null) tex.dispose();
        if (gradeShader != null) gradeShader.dispose();
        if (cbShader != null) cbShader.dispose();
        if (presentShader != null) presentShader.dispose();
        // Nulling after dispose lets a later pass recreate the objects instead of reusing freed
        // ones.
        gradeShader = null;
        presentShader = null;
        cbShader = null;
        tex = null;
    }

    /** Copia a framebuffer inteira para {@link #tex} (recriando-a se o tamanho mudou) e deixa a
     * viewport em tela cheia. */
    private boolean copyScreen() {
        int sw = Gdx.graphics.getBackBufferWidth(), sh = Gdx.graphics.getBackBufferHeight();
        // A zero-size back buffer has nothing to copy.
        if (sw <= 0 || sh <= 0) return false;
        if (tex == null || texW != sw || texH != sh) {
            if (tex != null) tex.dispose();
            // RGB888 is enough because every pass writes alpha 1. The texture is rebuilt only when
            // the back-buffer size changes.
            tex = new Texture(sw, sh, Pixmap.Format.RGB888);
            // The copy is drawn 1:1, so no texel blending is wanted.
            tex.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
            texW = sw;
            texH = sh;
        }
        // glCopyTexSubImage2D writes into the bound texture, so the texture must be bound first.
        tex.bind();
        Gdx.gl.glCopyTexSubImage2D(GL20.GL_TEXTURE_2D, 0, 0, 0, 0, 0, sw, sh);   // captura a tela
        // The viewport is reset here so drawCopy covers the whole screen.
        Gdx.gl.glViewport(0, 0, sw, sh);
        return true;
    }

    /** Redesenha a cópia em tela cheia, invertida em Y (a cópia vem de baixo para cima). */
    private void drawCopy(SpriteBatch batch) {
        // Projecting in copy pixels makes each texel land on exactly one pixel.
        proj.setToOrtho2D(0, 0, texW, texH);
        batch.setProjectionMatrix(proj);
        batch.setColor(Color.WHITE);
        batch.draw(tex, 0, 0, texW, texH, 0, 0, texW, texH, false, true);
    }

    private static ShaderProgram compile(String frag, String who) {
        ShaderProgram s = new ShaderProgram(VERT, frag);
        if (!s.isCompiled()) {
            Gdx.app.error(who, "Shader não compilou: " + s.getLog());
            // The failed program is disposed to free its GL objects before returning null.
            s.dispose();
            return null;
        }
        return s;
    }

    /**
     * Vertex colour is declared but not passed to the fragment stage, so batch.setColor has no
     * effect on these passes.
     */
    private static final String VERT =
            "attribute vec4 a_position;\n"
                    + "attribute vec4 a_color;\n"
                    + "attribute vec2 a_texCoord0;\n"
                    + "uniform mat4 u_projTrans;\n"
                    + "varying vec2 v_texCoord;\n"
                    + "void main() {\n"
                    + "  v_texCoord = a_texCoord0;\n"
                    + "  gl_Position = u_projTrans * a_position;\n"
                    + "}";

    /** Grade: temp + sat + contraste midtone + split-tone + brilho + haze. */
    private static final String GRADE_FRAG =
            "#ifdef GL_ES\nprecision mediump float;\n#endif\n"
                    + "varying vec2 v_texCoord;\n"
                    + "uniform sampler2D u_texture;\n"
                    + "uniform float u_temp, u_sat, u_con, u_bri, u_haze;\n"
                    + "uniform vec3 u_sh, u_hi, u_hc;\n"
                    + "const vec3 LUMA = vec3(0.299, 0.587, 0.114);\n"
                    + "void main() {\n"
                    + "  vec3 c = texture2D(u_texture, v_texCoord).rgb;\n"
                    + "  c *= vec3(1.0 + 0.18 * u_temp, 1.0 + 0.03 * u_temp, 1.0 - 0.18 * u_temp);\n"      // temperatura
                    + "  float l = dot(c, LUMA);\n"
                    + "  c = mix(vec3(l), c, 1.0 + u_sat);\n"                                              // saturação
                    + "  c = (c - 0.5) * (1.0 + u_con) + 0.5;\n"                                           // contraste midtone
                    + "  float l2 = clamp(dot(c, LUMA), 0.0, 1.0);\n"
                    + "  c += u_sh * (1.0 - smoothstep(0.0, 0.55, l2)) + u_hi * smoothstep(0.45, 1.0, l2);\n" // split-tone
                    + "  c *= 1.0 + u_bri;\n"                                                              // brilho global
                    + "  c = mix(c, u_hc, u_haze);\n"                                                      // haze
                    + "  gl_FragColor = vec4(clamp(c, 0.0, 1.0), 1.0);\n"
                    + "}";

    /** Daltonismo: simula a deficiência e redistribui o erro para os canais que continuam visíveis. */
    private static final String CB_FRAG =
            "#ifdef GL_ES\nprecision mediump float;\n#endif\n"
                    + "varying vec2 v_texCoord;\n"
                    + "uniform sampler2D u_texture;\n"
                    + "uniform float u_cb;\n"
                    + "mat3 simM(float k) {\n"
                    + "  if (k < 1.5) return mat3(0.152286, 0.114503, -0.003882, 1.052583, 0.786281, -0.048116, -0.204868, 0.099216, 1.051998);\n"
                    + "  if (k < 2.5) return mat3(0.367322, 0.280085, -0.011820, 0.860646, 0.672501, 0.042940, -0.227968, 0.047413, 0.968881);\n"
                    + "  return mat3(1.255528, -0.078411, 0.004733, -0.076749, 0.930809, 0.691367, -0.178779, 0.177271, 0.303900);\n"
                    + "}\n"
                    + "void main() {\n"
                    + "  vec3 c = texture2D(u_texture, v_texCoord).rgb;\n"
                    + "  vec3 e = c - simM(u_cb) * c;\n"
                    + "  vec3 fix = u_cb < 2.5 ? vec3(0.0, e.r * 0.7 + e.g, e.r * 0.7 + e.b) : vec3(e.r + e.b * 0.7, e.g + e.b * 0.7, 0.0);\n"
                    + "  gl_FragColor = vec4(clamp(c + fix, 0.0, 1.0), 1.0);\n"
                    + "}";

    /** Apresentação: a mesma grade de {@link #GRADE_FRAG}, ligada por {@code u_grade} (0/1), seguida
     * da dessaturação por {@code u_grey}. */
    private static final String PRESENT_FRAG =
            "#ifdef GL_ES\nprecision mediump float;\n#endif\n"
                    + "varying vec2 v_texCoord;\n"
                    + "uniform sampler2D u_texture;\n"
                    + "uniform float u_grade, u_temp, u_sat, u_con, u_bri, u_haze, u_grey;\n"
                    + "uniform vec3 u_sh, u_hi, u_hc;\n"
                    + "const vec3 LUMA = vec3(0.299, 0.587, 0.114);\n"
                    + "void main() {\n"
                    + "  vec3 c = texture2D(u_texture, v_texCoord).rgb;\n"
                    + "  if (u_grade > 0.5) {\n"
                    + "    c *= vec3(1.0 + 0.18 * u_temp, 1.0 + 0.03 * u_temp, 1.0 - 0.18 * u_temp);\n"
                    + "    float l = dot(c, LUMA);\n"
                    + "    c = mix(vec3(l), c, 1.0 + u_sat);\n"
                    + "    c = (c - 0.5) * (1.0 + u_con) + 0.5;\n"
                    + "    float l2 = clamp(dot(c, LUMA), 0.0, 1.0);\n"
                    + "    c += u_sh * (1.0 - smoothstep(0.0, 0.55, l2)) + u_hi * smoothstep(0.45, 1.0, l2);\n"
                    + "    c *= 1.0 + u_bri;\n"
                    + "    c = mix(c, u_hc, u_haze);\n"
                    + "    c = clamp(c, 0.0, 1.0);\n"
                    + "  }\n"
                    + "  float g = dot(c, LUMA);\n"
                    + "  c = mix(c, vec3(g), u_grey) * (1.0 - 0.25 * u_grey);\n"   // dessatura = abafado
                    + "  gl_FragColor = vec4(c, 1.0);\n"
                    + "}";
}
