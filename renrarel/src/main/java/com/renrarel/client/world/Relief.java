/*
 * Adds fake 3D lighting to 2D drawing in two ways. Map tiles are shaded from normal-map sheets
 * found beside each texture's file. Creature sprites are shaded from a dome-shaped normal built
 * from their on-screen box. Both shaders are compiled lazily and cached, and both read the sun
 * direction from SunShadows and the point lights ShadowLights collected this frame. For the map,
 * beginMap installs the shader and uniforms, onSwitch records the texture being drawn, beforeFlush
 * binds its normal sheet on unit 1, and endMap restores the default shader. For creatures, frame
 * then target pick the dominant light and beginCreature uploads it.
 */
package com.renrarel.client.world;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.TextureData;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.FileTextureData;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.renrarel.client.effects.Juice;

import java.util.IdentityHashMap;

public final class Relief {

    /**
     * Upper bound on point lights per draw; it is spliced into the GLSL array sizes and loop
     * bound, so the Java copy loop must never send more than this.
     */
    private static final int MAX = 8;
    private Relief() {}

    public static int level() {
        return Juice.level(Juice.Fx.RELIEF);
    }


    /**
     * Maps a colour texture to its normal sheet by identity; a null value records that no sheet
     * exists, so the file system is not probed again for that texture.
     */
    private static final IdentityHashMap<Texture, Texture> normals = new IdentityHashMap<>();
    private static final Texture NONE = null;
    private static Texture current;
    private static Texture flat;

    public static Texture normalFor(Texture t) {
        if (t == null) return null;
        // Uses containsKey rather than a null check on get, because null is itself a cached answer
        // meaning no sheet.
        if (normals.containsKey(t)) return normals.get(t);
        Texture found = NONE;
        TextureData td = t.getTextureData();
        if (td instanceof FileTextureData) {
            FileHandle fh = ((FileTextureData) td).getFileHandle();
            if (fh != null) {
                String nome = fh.nameWithoutExtension();
                // A texture already named with the _n suffix is itself a normal sheet and gets
                // none; for grass.png the probe is grass_n.png in the same folder.
                if (!nome.endsWith("_n")) {
                    FileHandle n = fh.sibling(nome + "_n.png");
                    try {
                        if (n.exists()) {
                            found = new Texture(n);
                            // Nearest filtering keeps each normal texel from being blended with
                            // its neighbours.
                            found.setFilter(Texture.TextureFilter.Nearest,
                                    Texture.TextureFilter.Nearest);
                        }
                    } catch (RuntimeException e) {
                        Gdx.app.error("Relief", "folha de relevo " + n.path() + ": " + e);
                        // A sheet that fails to load is cached as absent, so the error is logged
                        // only once per texture.
                        found = NONE;
                    }
                }
            }
        }
        normals.put(t, found);
        return found;
    }

    /**
     * One-pixel normal (0.5, 0.5, 1), which the map shader decodes to (0, 0, 1). That normal gives
     * a lighting factor of exactly 1 and is bound when a texture has no sheet.
     */
    private static Texture flat() {
        if (flat == null) {
            Pixmap p = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
            p.setColor(0.5f, 0.5f, 1f, 1f);
            p.fill();
            flat = new Texture(p);
            p.dispose();
        }
        return flat;
    }


    private static ShaderProgram mapShader;
    private static boolean mapShaderFailed;

    private static final String HEAD =
            "#ifdef GL_ES\nprecision mediump float;\n#endif\n";
    private static final String VERT =
            "attribute vec4 a_position;\nattribute vec4 a_color;\n"
            + "attribute vec2 a_texCoord0;\n"
            + "uniform mat4 u_projTrans;\n"
            + "varying vec4 v_color;\nvarying vec2 v_tc;\nvarying vec2 v_pos;\n"
            + "void main() {\n"
            + " v_color = a_color;\n"
            + " v_color.a = v_color.a * (255.0/254.0);\n"
            + " v_tc = a_texCoord0;\n"
            + " v_pos = a_position.xy;\n"
            + " gl_Position = u_projTrans * a_position;\n}\n";

    /**
     * Compiled at most once; on failure the log is written, the flag stops any retry, and beginMap
     * gets null and reports false.
     */
    static ShaderProgram mapShader() {
        if (mapShaderFailed) return null;
        if (mapShader != null) return mapShader;
        // Disabling pedantic mode, a global ShaderProgram setting, lets setUniform name uniforms
        // the GLSL compiler dropped without throwing.
        ShaderProgram.pedantic = false;
        // The factor f starts at 1, and each light adds strength times (dot(n, L) - L.z), so a
        // texel facing straight out is unchanged and only slopes brighten or darken. Point lights
        // fade as t squared inside radius z: halfway out, t = 0.5 adds a quarter of the strength.
        // f is clamped to 0.45..1.6 before the vertex colour tints the result.
        ShaderProgram sp = new ShaderProgram(VERT, HEAD
                + "varying vec4 v_color;\nvarying vec2 v_tc;\nvarying vec2 v_pos;\n"
                + "uniform sampler2D u_texture;\n"
                + "uniform sampler2D u_normal;\n"
                + "uniform vec3 u_sun;\n"
                + "uniform float u_sunK;\n"
                + "uniform int u_n;\n"
                + "uniform vec4 u_pl[" + MAX + "];\n"
                + "uniform float u_plz[" + MAX + "];\n"
                + "void main() {\n"
                + " vec4 c = texture2D(u_texture, v_tc);\n"
                + " vec3 n = normalize(texture2D(u_normal, v_tc).rgb * 2.0 - 1.0);\n"
                + " float f = 1.0 + u_sunK * (dot(n, u_sun) - u_sun.z);\n"
                + " for (int i = 0; i < " + MAX + "; i++) {\n"
                + "  if (i >= u_n) break;\n"
                + "  vec2 d = u_pl[i].xy - v_pos;\n"
                + "  float dist = length(d);\n"
                + "  if (dist < u_pl[i].z) {\n"
                + "   vec3 L = normalize(vec3(d, u_plz[i]));\n"
                + "   float t = 1.0 - dist / u_pl[i].z;\n"
                + "   f += u_pl[i].w * t * t * (dot(n, L) - L.z);\n"
                + "  }\n"
                + " }\n"
                + " gl_FragColor = vec4(c.rgb * clamp(f, 0.45, 1.6), c.a) * v_color;\n"
                + "}\n");
        if (!sp.isCompiled()) {
            Gdx.app.error("Relief", "shader do relevo do mapa: " + sp.getLog());
            sp.dispose();
            mapShaderFailed = true;
            return null;
        }
        mapShader = sp;
        return mapShader;
    }

    private static final float[] pl = new float[MAX * 4];
    private static final float[] plz = new float[MAX];

    /**
     * Returns false when relief is off or the shader failed, leaving the batch shader untouched;
     * on true, the caller must later call endMap. ox and oy shift light positions into the
     * vertex-position space the shader compares them with.
     */
    static boolean beginMap(Batch batch, boolean withNormals, float ox, float oy) {
        int lv = level();
        if (lv <= 0) return false;
        ShaderProgram sp = mapShader();
        if (sp == null) return false;
        batch.setShader(sp);
        sp.bind();
        // Sampler unit 1 must match the bind(1) in beforeFlush.
        sp.setUniformi("u_normal", 1);

        float sunK = 0f, sx = 0f, sy = 0f, sz = 1f;
        if (withNormals) {
            SunShadows.updateSun();
            // Sun strength ramps with shadow alpha and saturates at 0.30; for example, alpha 0.15
            // gives 0.5 × 0.55 = 0.275.
            sunK = Math.min(1f, SunShadows.nowAlpha / 0.30f) * 0.55f;
            float gx = -SunShadows.nowSx, gy = SunShadows.nowSy, gz = 1f;
            // The shadow offset with x negated and a z of 1 is normalised, so the sun always keeps
            // a positive z component.
            float len = (float) Math.sqrt(gx * gx + gy * gy + 1f);
            sx = gx / len; sy = gy / len; sz = gz / len;
        }
        sp.setUniformf("u_sun", sx, sy, sz);
        sp.setUniformf("u_sunK", sunK);

        int n = 0;
        // Point lights are added only from level 2; the count stops at MAX, so extra lights are
        // dropped rather than overflowing the GLSL arrays.
        if (lv >= 2) {
            for (int i = 0, used = 0; i < ShadowLights.n && used < MAX; i++) {
                pl[used * 4] = ShadowLights.x[i] - ox;
                pl[used * 4 + 1] = ShadowLights.y[i] - oy;
                pl[used * 4 + 2] = ShadowLights.r[i];
                pl[used * 4 + 3] = ShadowLights.k[i] * 0.8f;
                plz[used] = ShadowLights.z[i];
                used++;
                n = used;
            }
        }
        sp.setUniformi("u_n", n);
        // With no lights the arrays are not uploaded; the shader loop breaks at u_n = 0 before
        // reading them.
        if (n > 0) {
            sp.setUniform4fv("u_pl[0]", pl, 0, n * 4);
            sp.setUniform1fv("u_plz[0]", plz, 0, n);
        }
        return true;
    }

    static void endMap(Batch batch) {
        batch.setShader(null);
    }

    public static void onSwitch(Texture t) {
        current = t;
    }

    /**
     * When the map shader is active, puts the normal sheet (or the flat fallback) for the texture
     * recorded by onSwitch on unit 1. It then makes unit 0 active again so the batch's own texture
     * binds still reach the colour sampler.
     */
    public static void beforeFlush(Batch batch) {
        if (mapShader == null || batch.getShader() != mapShader) return;
        Texture n = normalFor(current);
        (n != null ? n : flat()).bind(1);
        Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
    }


    /**
     * Creature relief state shared by target, apply and beginCreature: box centre and half-size,
     * light direction and colour, and strength rk, where 0 means off.
     */
    private static float rcx, rcy, rhw = 12f, rhh = 12f;
    private static float rlx, rly, rlz = 1f, rcr = 1f, rcg = 1f, rcb = 1f, rk;
    private static boolean sky;

    public static void frame(boolean outdoor) {
        sky = outdoor;
        if (sky) SunShadows.updateSun();
    }

    /**
     * Picks the single strongest light for one creature box. Half sizes are floored at 4, and rk
     * is cleared first so an early return leaves the effect off.
     */
    public static void target(float cx, float cy, float w, float h) {
        rcx = cx;
        rcy = cy;
        rhw = Math.max(4f, w * 0.5f);
        rhh = Math.max(4f, h * 0.5f);
        rk = 0f;
        int lv = level();
        if (lv <= 0) return;

        float best = 0f;

        // The sun counts only when visible and when the point just above the box's bottom edge is
        // outdoors; it uses a fixed warm colour.
        if (sky && SunShadows.nowAlpha > 0.003f
                && !SunShadows.indoorWorld(cx, cy - rhh + 2f)) {
            best = Math.min(1f, SunShadows.nowAlpha / 0.30f) * 0.80f;
            float gx = -SunShadows.nowSx, gy = SunShadows.nowSy, gz = 1f;
            float len = (float) Math.sqrt(gx * gx + gy * gy + 1f);
            rlx = gx / len;
            rly = gy / len;
            rlz = gz / len;
            rcr = 1.0f;
            rcg = 0.95f;
            rcb = 0.82f;
        }

        if (lv >= 2) {
            for (int i = 0; i < ShadowLights.n; i++) {
                float dx = ShadowLights.x[i] - cx;
                float dy = ShadowLights.y[i] - (cy - rhh);
                float d2 = dx * dx + dy * dy;
                float d = (float) Math.sqrt(d2);
                // Distance is measured from the box's bottom edge. For example, radius 100,
                // strength 0.5 at 50 px gives att 0.125, then 0.1625 after the 1.3 boost.
                if (d < 6f) continue;
                float s = ShadowLights.att(i, d) * 1.3f;
                if (s > best) {
                    best = s;
                    float dz = ShadowLights.z[i] - rhh;
                    float len = (float) Math.sqrt(d2 + dz * dz);
                    rlx = dx / len;
                    rly = dy / len;
                    // Height is taken relative to the half-height, and z is floored at 0.15, so a
                    // low light still shades from slightly above.
                    rlz = Math.max(0.15f, dz / len);
                    rcr = ShadowLights.cr[i];
                    rcg = ShadowLights.cg[i];
                    rcb = ShadowLights.cb[i];
                }
            }
        }
        rk = Math.min(1f, best);
    }

    public static void apply(ShaderProgram sp) {
        sp.setUniformf("u_rc", rcx, rcy, rhw, rhh);
        sp.setUniformf("u_rl", rlx, rly, rlz);
        sp.setUniformf("u_rcol", rcr, rcg, rcb);
        sp.setUniformf("u_rk", rk);
    }


    /**
     * Both strings can be spliced into a fragment shader that declares varying v_pos and a local
     * vec3 rgb before CREATURE_APPLY.
     */
    public static final String CREATURE_UNIFORMS =
            "uniform vec4 u_rc;\n"
            + "uniform vec3 u_rl;\n"
            + "uniform vec3 u_rcol;\n"
            + "uniform float u_rk;\n";
    /**
     * q is the pixel's offset inside the box scaled to -1..1 and lifted into a dome normal.
     * Subtracting u_rl.z keeps the box centre at factor 1. A rim of light colour is added on the
     * edge facing the light.
     */
    public static final String CREATURE_APPLY =
            " if (u_rk > 0.0) {\n"
            + "  vec2 q = clamp((v_pos - u_rc.xy) / u_rc.zw, -1.0, 1.0);\n"
            + "  vec3 N = normalize(vec3(q.x, q.y * 0.85, sqrt(max(0.08, 1.0 - min(dot(q, q), 1.0)))));\n"
            + "  float ndl = dot(N, u_rl);\n"
            + "  float sh = 1.0 + u_rk * 0.6 * (ndl - u_rl.z);\n"
            + "  vec2 side = length(q) > 0.001 ? normalize(q) : vec2(0.0);\n"
            + "  float rim = pow(clamp(1.0 - N.z, 0.0, 1.0), 2.0) * max(0.0, dot(side, normalize(u_rl.xy + vec2(0.0001)))) * u_rk;\n"
            + "  rgb = rgb * sh + u_rcol * rim * 0.6;\n"
            + " }\n";

    private static ShaderProgram creatureShader;
    private static boolean creatureFailed;

    public static ShaderProgram creatureShader() {
        if (creatureFailed) return null;
        if (creatureShader != null) return creatureShader;
        ShaderProgram.pedantic = false;
        ShaderProgram sp = new ShaderProgram(VERT, HEAD
                + "varying vec4 v_color;\nvarying vec2 v_tc;\nvarying vec2 v_pos;\n"
                + "uniform sampler2D u_texture;\n"
                + CREATURE_UNIFORMS
                + "void main() {\n"
                + " vec4 c = texture2D(u_texture, v_tc) * v_color;\n"
                + " vec3 rgb = c.rgb;\n"
                + CREATURE_APPLY
                + " gl_FragColor = vec4(rgb, c.a);\n"
                + "}\n");
        if (!sp.isCompiled()) {
            Gdx.app.error("Relief", "shader do relevo falso: " + sp.getLog());
            sp.dispose();
            creatureFailed = true;
            return null;
        }
        creatureShader = sp;
        return creatureShader;
    }

    public static boolean beginCreature(Batch batch) {
        // With no usable light, returns false and leaves the batch shader unchanged.
        if (rk <= 0.001f) return false;
        ShaderProgram sp = creatureShader();
        if (sp == null) return false;
        batch.setShader(sp);
        apply(sp);
        return true;
    }

    public static void endCreature(Batch batch) {
        batch.setShader(null);
    }

    public static void clearTarget() {
        rk = 0f;
    }

    public static boolean creatureOn() {
        return rk > 0.001f;
    }

    /**
     * Frees cached normal sheets, the flat fallback and both shaders; null cache entries stand for
     * missing sheets and are skipped.
     */
    public static void dispose() {
        for (Texture t : normals.values()) {
            if (t != null) t.dispose();
        }
        normals.clear();
        if (flat != null) {
            flat.dispose();
            flat = null;
        }
        if (mapShader != null) {
            mapShader.dispose();
            mapShader = null;
        }
        if (creatureShader != null) {
            creatureShader.dispose();
            creatureShader = null;
        }
    }

}
