package com.renrarel.client.effects;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

/**
 * Shader do clarão de dano: pinta a textura com a cor do vértice, mantendo o alfa da textura.
 * Compilado sob demanda, uma só vez; se a compilação falhar, loga e fica nulo.
 */
public final class FlashShader {

    /**
     * Standard position, color and texture-coordinate pass-through.
     */
    private static final String VERT =
            "attribute vec4 a_position;\n"
            + "attribute vec4 a_color;\n"
            + "attribute vec2 a_texCoord0;\n"
            + "uniform mat4 u_projTrans;\n"
            + "varying vec4 v_color;\n"
            + "varying vec2 v_texCoord;\n"
            + "void main() {\n"
            + "   v_color = a_color;\n"
            + "   v_texCoord = a_texCoord0;\n"
            + "   gl_Position = u_projTrans * a_position;\n"
            + "}";

    /**
     * RGB comes only from the vertex color. Alpha is texture alpha times vertex alpha, so the
     * sprite's silhouette is drawn in one flat color.
     */
    private static final String FRAG =
            "#ifdef GL_ES\n"
            + "precision mediump float;\n"
            + "#endif\n"
            + "varying vec4 v_color;\n"
            + "varying vec2 v_texCoord;\n"
            + "uniform sampler2D u_texture;\n"
            + "void main() {\n"
            + "   float a = texture2D(u_texture, v_texCoord).a * v_color.a;\n"
            + "   gl_FragColor = vec4(v_color.rgb, a);\n"
            + "}";

    private static ShaderProgram shader;
    private static boolean tried;

    private FlashShader() {
    }

    /** Contexto novo de GL: o shader antigo morreu junto; a próxima pedida recompila. */
    public static void forgetForNewContext() {
        shader = null;
        tried = false;
    }

    /** O shader (compilado na primeira pedida) ou nulo se a compilação falhou. */
    public static ShaderProgram get() {
        if (!tried) {
            // Set before compiling so a failed compile is not retried on every call. Until
            // forgetForNewContext runs, this keeps returning null.
            tried = true;
            // This is a global libGDX flag, so it also affects every ShaderProgram created later.
            ShaderProgram.pedantic = false;
            ShaderProgram s = new ShaderProgram(VERT, FRAG);
            if (s.isCompiled()) shader = s;
            else {
                if (com.badlogic.gdx.Gdx.app != null)
                    com.badlogic.gdx.Gdx.app.error("FlashShader", "n\u00e3o compilou: " + s.getLog());
                s.dispose();
            }
        }
        return shader;
    }
}
