/*
 * Recolors player sprites on the GPU: a GLSL program swaps up to four palette colors of a class's
 * sprite texture for caller-supplied hex colors, then can shade the sprite with a dome-shaped
 * relief. A lazily built singleton owns the compiled ShaderProgram. begin picks the target palette
 * from the class name, parses the replacement hex strings, installs a shader on the SpriteBatch
 * and uploads uniforms. end puts the batch back to its default shader, and forgetForNewContext
 * drops the singleton so the next get() rebuilds the program.
 */
package com.renrarel.client.entities;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.renrarel.client.world.Relief;

public class PlayerColorShader {

    /**
     * Single shared instance created by get(); set back to null by forgetForNewContext.
     */
    private static PlayerColorShader instance;

    /** Discards the singleton so the next get() builds a new shader. */
    public static void forgetForNewContext() {
        instance = null;
    }

    /**
     * Palette colors searched for in each class's sprite texture, in shader slot order 1 to 4;
     * slot 2 of KINA and MONK also has a separate shadow shade, which the shader matches only for
     * those two.
     */
    public static final Color KINA_TARGET_1 = Color.valueOf("285cc4");
    public static final Color KINA_TARGET_2_BASE = Color.valueOf("796755");
    public static final Color KINA_TARGET_2_SHADOW = Color.valueOf("423934");
    public static final Color KINA_TARGET_3 = Color.valueOf("dae0ea");
    public static final Color KINA_TARGET_4 = Color.valueOf("849be4");

    public static final Color MAGE_TARGET_1 = Color.valueOf("a08662");
    public static final Color MAGE_TARGET_2 = Color.valueOf("8e5252");
    public static final Color MAGE_TARGET_3 = Color.valueOf("cec379");
    public static final Color MAGE_TARGET_4 = Color.valueOf("fffc40");

    public static final Color PALLY_TARGET_1 = Color.valueOf("5a4e44");
    public static final Color PALLY_TARGET_2 = Color.valueOf("24523b");
    public static final Color PALLY_TARGET_3 = Color.valueOf("ffffff");
    public static final Color PALLY_TARGET_4 = Color.valueOf("5daf8d");

    public static final Color DRUID_TARGET_1 = Color.valueOf("6b4a2b");
    public static final Color DRUID_TARGET_2 = Color.valueOf("3f7a3a");
    public static final Color DRUID_TARGET_3 = Color.valueOf("a3d65c");
    public static final Color DRUID_TARGET_4 = Color.valueOf("c6ff5a");

    public static final Color MONK_TARGET_1 = Color.valueOf("7a4a22");
    public static final Color MONK_TARGET_2_BASE = Color.valueOf("e08a2e");
    public static final Color MONK_TARGET_2_SHADOW = Color.valueOf("8f4f14");
    public static final Color MONK_TARGET_3 = Color.valueOf("f1d6a0");
    public static final Color MONK_TARGET_4 = Color.valueOf("c0661c");

    /**
     * Non-null once the constructor runs but possibly uncompiled, which begin checks before every
     * use.
     */
    private ShaderProgram shader;

    /**
     * Private so instances come only from get().
     */
    private PlayerColorShader() {
        // Vertex stage: passes color and texture coordinate through and hands the untransformed
        // vertex position to the fragment stage as v_pos, so the relief rectangle u_rc has to be
        // in the same coordinates as the batch's vertices.
        String vertexShader = "attribute vec4 a_position;\n" +
            "attribute vec4 a_color;\n" +
            "attribute vec2 a_texCoord0;\n" +
            "uniform mat4 u_projTrans;\n" +
            "varying vec4 v_color;\n" +
            "varying vec2 v_texCoord;\n" +
            "varying vec2 v_pos;\n" +
            "void main() {\n" +
            "   v_color = a_color;\n" +
            "   v_texCoord = a_texCoord0;\n" +
            "   v_pos = a_position.xy;\n" +
            "   gl_Position = u_projTrans * a_position;\n" +
            "}";

        // Fragment stage: texels with alpha below 0.05 are discarded; otherwise the color is
        // compared per channel with each enabled target within 0.035 (about 9 of 255 levels), and
        // the else-if chain lets the first match win in the order 1, 2 base, 2 shadow, 3, 4.
        // Relief runs only when u_rk is above zero: at the rect center q is (0,0), N is (0,0,1)
        // and sh is exactly 1, while toward the edges N tilts, brightening sides facing u_rl and
        // adding a rim tint. The result is multiplied by the batch's vertex color.
        String fragmentShader = "#ifdef GL_ES\n" +
            "precision mediump float;\n" +
            "#endif\n" +
            "varying vec4 v_color;\n" +
            "varying vec2 v_texCoord;\n" +
            "varying vec2 v_pos;\n" +
            "uniform sampler2D u_texture;\n" +
            "uniform vec4 u_rc;\n" +
            "uniform vec3 u_rl;\n" +
            "uniform vec3 u_rcol;\n" +
            "uniform float u_rk;\n" +
            "\n" +
            "uniform vec3 u_target1;\n" +
            "uniform vec3 u_replace1;\n" +
            "uniform int u_has1;\n" +
            "\n" +
            "uniform vec3 u_target2_base;\n" +
            "uniform vec3 u_replace2_base;\n" +
            "uniform vec3 u_target2_shadow;\n" +
            "uniform vec3 u_replace2_shadow;\n" +
            "uniform int u_has2;\n" +
            "uniform int u_isKina;\n" +
            "\n" +
            "uniform vec3 u_target3;\n" +
            "uniform vec3 u_replace3;\n" +
            "uniform int u_has3;\n" +
            "\n" +
            "uniform vec3 u_target4;\n" +
            "uniform vec3 u_replace4;\n" +
            "uniform int u_has4;\n" +
            "\n" +
            "const float TOLERANCE = 0.035;\n" +
            "\n" +
            "bool colorMatches(vec3 c1, vec3 c2) {\n" +
            "   return (abs(c1.r - c2.r) < TOLERANCE &&\n" +
            "           abs(c1.g - c2.g) < TOLERANCE &&\n" +
            "           abs(c1.b - c2.b) < TOLERANCE);\n" +
            "}\n" +
            "\n" +
            "void main() {\n" +
            "   vec4 tex = texture2D(u_texture, v_texCoord);\n" +
            "   if (tex.a < 0.05) {\n" +
            "       discard;\n" +
            "   }\n" +
            "   vec3 rgb = tex.rgb;\n" +
            "   if (u_has1 == 1 && colorMatches(rgb, u_target1)) {\n" +
            "       rgb = u_replace1;\n" +
            "   } else if (u_has2 == 1 && colorMatches(rgb, u_target2_base)) {\n" +
            "       rgb = u_replace2_base;\n" +
            "   } else if (u_has2 == 1 && u_isKina == 1 && colorMatches(rgb, u_target2_shadow)) {\n" +
            "       rgb = u_replace2_shadow;\n" +
            "   } else if (u_has3 == 1 && colorMatches(rgb, u_target3)) {\n" +
            "       rgb = u_replace3;\n" +
            "   } else if (u_has4 == 1 && colorMatches(rgb, u_target4)) {\n" +
            "       rgb = u_replace4;\n" +
            "   }\n" +
        // Relief: dome normal from the fragment position inside the rect u_rc (center xy, half size zw).
        " if (u_rk > 0.0) {\n" +
        "  vec2 q = clamp((v_pos - u_rc.xy) / u_rc.zw, -1.0, 1.0);\n" +
        "  vec3 N = normalize(vec3(q.x, q.y * 0.85, sqrt(max(0.08, 1.0 - min(dot(q, q), 1.0)))));\n" +
        "  float ndl = dot(N, u_rl);\n" +
        "  float sh = 1.0 + u_rk * 0.6 * (ndl - u_rl.z);\n" +
        "  vec2 side = length(q) > 0.001 ? normalize(q) : vec2(0.0);\n" +
        "  float rim = pow(clamp(1.0 - N.z, 0.0, 1.0), 2.0) * max(0.0, dot(side, normalize(u_rl.xy + vec2(0.0001)))) * u_rk;\n" +
        "  rgb = rgb * sh + u_rcol * rim * 0.6;\n" +
        " }\n" +
            "   gl_FragColor = vec4(rgb, tex.a) * v_color;\n" +
            "}";

        // Compilation happens here, so the constructor needs a current GL context; a failed
        // compile is only logged, leaving a program that begin refuses to use.
        shader = new ShaderProgram(vertexShader, fragmentShader);
        if (!shader.isCompiled()) {
            Gdx.app.error("PlayerColorShader", "Falha ao compilar shader: " + shader.getLog());
        }
    }

    /**
     * Lazily creates the instance on first call; after forgetForNewContext the next call compiles
     * a fresh program.
     */
    public static PlayerColorShader get() {
        if (instance == null) {
            instance = new PlayerColorShader();
        }
        return instance;
    }

    /**
     * Returns null for null or blank input, for lengths other than 6 or 8 after the hash, and for
     * anything Color.valueOf rejects, since the exception is swallowed; for example "#285cc4"
     * loses its hash and parses as 6 digits with alpha 1. Null is what begin reads as "slot not
     * replaced".
     */
    public static Color parseColor(String hex) {
        if (hex == null || hex.trim().isEmpty()) return null;
        try {
            if (hex.startsWith("#")) hex = hex.substring(1);
            if (hex.length() == 6) return Color.valueOf(hex);
            if (hex.length() == 8) return Color.valueOf(hex);
        } catch (Exception e) {}
        return null;
    }

    /**
     * Slot 0 to 3 corresponds to shader slots 1 to 4, and each string equals the matching target
     * constant of the same class. Any slot with no explicit return, including PALLY slot 2 and
     * out-of-range slots, yields "#ffffff".
     */
    public static String getDefaultHex(String className, int slot) {
        // Checks are substring tests on the upper-cased name in this order, so a name containing
        // both DRUID and MAGE gets the DRUID colors; a null name ends in the last branch.
        String cls = className != null ? className.toUpperCase() : "KINA";
        if (cls.contains("DRUID")) {
            if (slot == 0) return "#6b4a2b";
            if (slot == 1) return "#3f7a3a";
            if (slot == 2) return "#a3d65c";
            if (slot == 3) return "#c6ff5a";
        } else if (cls.contains("MONK")) {
            if (slot == 0) return "#7a4a22";
            if (slot == 1) return "#e08a2e";
            if (slot == 2) return "#f1d6a0";
            if (slot == 3) return "#c0661c";
        } else if (cls.contains("MAGE") || cls.contains("SORCERER")) {
            if (slot == 0) return "#a08662";
            if (slot == 1) return "#8e5252";
            if (slot == 2) return "#cec379";
            if (slot == 3) return "#fffc40";
        } else if (cls.contains("PALLY") || cls.contains("PALADIN")) {
            if (slot == 0) return "#5a4e44";
            if (slot == 1) return "#24523b";
            if (slot == 3) return "#5daf8d";
        } else {
            if (slot == 0) return "#285cc4";
            if (slot == 1) return "#796755";
            if (slot == 2) return "#dae0ea";
            if (slot == 3) return "#849be4";
        }
        return "#ffffff";
    }

    /**
     * Returns true only when the color-swap program is installed with its uniforms set; on false
     * the batch holds the relief creature shader, its default, or is left untouched. A null or
     * unparsable hex argument disables its slot.
     */
    public boolean begin(SpriteBatch batch, String className, String h1, String h2, String h3, String h4) {
        if (shader == null || !shader.isCompiled()) return false;

        Color rep1 = parseColor(h1);
        Color rep2 = parseColor(h2);
        Color rep3 = parseColor(h3);
        Color rep4 = parseColor(h4);

        boolean has1 = rep1 != null;
        boolean has2 = rep2 != null;
        boolean has3 = rep3 != null;
        boolean has4 = rep4 != null;

        // With nothing to replace the recoloring program is skipped, and false is returned even
        // when the relief shader is installed.
        if (!has1 && !has2 && !has3 && !has4) {
            // No color replacement, but still apply the relief to the creature.
            ShaderProgram s = Relief.creatureOn() ? Relief.creatureShader() : null;
            batch.setShader(s);
            if (s != null) Relief.apply(s);
            return false;
        }

        batch.setShader(shader);
        // Relief.apply receives this program too because the fragment source declares the relief
        // uniforms beside the color ones.
        Relief.apply(shader);

        // A null class name becomes "KINA", giving it the KINA targets and the multi-shade slot 2;
        // names with KNIGHT also count as KINA.
        String cls = className != null ? className.toUpperCase() : "KINA";
        boolean isDruid = cls.contains("DRUID");
        boolean isMonk = cls.contains("MONK");
        boolean isKina = cls.contains("KINA") || cls.contains("KNIGHT");
        boolean isMage = cls.contains("MAGE") || cls.contains("SORCERER");

        boolean kinaMultiShade = isKina || isMonk;

        Color target1;
        Color target2Base;
        Color target2Shadow;
        Color target3;
        Color target4;

        // Order decides overlaps: DRUID, then MONK, MAGE, KINA; any name matching none of these
        // uses the PALLY targets. Where a class has no shadow shade, target2Shadow just mirrors
        // the base so the variable is assigned.
        if (isDruid) {
            target1 = DRUID_TARGET_1;
            target2Base = DRUID_TARGET_2;
            target3 = DRUID_TARGET_3;
            target4 = DRUID_TARGET_4;
            target2Shadow = target2Base;
        } else if (isMonk) {
            target1 = MONK_TARGET_1;
            target2Base = MONK_TARGET_2_BASE;
            target2Shadow = MONK_TARGET_2_SHADOW;
            target3 = MONK_TARGET_3;
            target4 = MONK_TARGET_4;
        } else if (isMage) {
            target1 = MAGE_TARGET_1;
            target2Base = MAGE_TARGET_2;
            target3 = MAGE_TARGET_3;
            target4 = MAGE_TARGET_4;
            target2Shadow = target2Base;
        } else if (isKina) {
            target1 = KINA_TARGET_1;
            target2Base = KINA_TARGET_2_BASE;
            target2Shadow = KINA_TARGET_2_SHADOW;
            target3 = KINA_TARGET_3;
            target4 = KINA_TARGET_4;
        } else {
            target1 = PALLY_TARGET_1;
            target2Base = PALLY_TARGET_2;
            target3 = PALLY_TARGET_3;
            target4 = PALLY_TARGET_4;
            target2Shadow = target2Base;
        }

        // Target and replacement values are uploaded only for enabled slots; a disabled slot keeps
        // values from an earlier call, which the shader does not read while its flag is 0.
        shader.setUniformi("u_has1", has1 ? 1 : 0);
        if (has1) {
            shader.setUniformf("u_target1", target1.r, target1.g, target1.b);
            shader.setUniformf("u_replace1", rep1.r, rep1.g, rep1.b);
        }

        shader.setUniformi("u_has2", has2 ? 1 : 0);
        shader.setUniformi("u_isKina", kinaMultiShade ? 1 : 0);
        if (has2) {
            shader.setUniformf("u_target2_base", target2Base.r, target2Base.g, target2Base.b);
            shader.setUniformf("u_replace2_base", rep2.r, rep2.g, rep2.b);

            if (kinaMultiShade) {
                shader.setUniformf("u_target2_shadow", target2Shadow.r, target2Shadow.g, target2Shadow.b);
                // The shadow shade takes the chosen slot 2 color at 55 percent, e.g. a replacement
                // of (1.0, 0.4, 0.2) becomes (0.55, 0.22, 0.11).
                shader.setUniformf("u_replace2_shadow", rep2.r * 0.55f, rep2.g * 0.55f, rep2.b * 0.55f);
            }
        }

        shader.setUniformi("u_has3", has3 ? 1 : 0);
        if (has3) {
            shader.setUniformf("u_target3", target3.r, target3.g, target3.b);
            shader.setUniformf("u_replace3", rep3.r, rep3.g, rep3.b);
        }

        shader.setUniformi("u_has4", has4 ? 1 : 0);
        if (has4) {
            shader.setUniformf("u_target4", target4.r, target4.g, target4.b);
            shader.setUniformf("u_replace4", rep4.r, rep4.g, rep4.b);
        }

        return true;
    }

    /**
     * Restores the SpriteBatch default shader, whichever shader begin installed.
     */
    public void end(SpriteBatch batch) {
        batch.setShader(null);
    }
}
