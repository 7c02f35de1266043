/*
 * Compiles a libGDX shader program that recolors textured quads with a vertical gradient taken
 * from a second texture. The vertex stage passes each vertex's y through before projection. The
 * fragment stage maps that y between u_bottom and u_top to a 0..1 fraction and samples the
 * gradient at that height, using the texture only as a mask for shape and brightness. getInstance
 * creates the single instance lazily, forgetForNewContext drops it so the next call compiles
 * again, and setUniforms writes the range into the program.
 */
package com.renrarel.client.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

public class UIGradientShader {
    private static UIGradientShader instance;
    private ShaderProgram shader;

    /**
     * Only clears the reference and does not dispose the previous program; the next getInstance
     * builds and compiles a new one.
     */
    public static void forgetForNewContext() {
        instance = null;
    }

    private UIGradientShader() {
        String vertexShader = "attribute vec4 a_position;\n" +
                              "attribute vec4 a_color;\n" +
                              "attribute vec2 a_texCoord0;\n" +
                              "uniform mat4 u_projTrans;\n" +
                              "varying vec4 v_color;\n" +
                              "varying vec2 v_texCoord;\n" +
                              "varying float v_y;\n" +
                              "void main() {\n" +
                              "   v_color = a_color;\n" +
                              "   v_texCoord = a_texCoord0;\n" +
                              "   v_y = a_position.y;\n" +
                              "   gl_Position = u_projTrans * a_position;\n" +
                              "}";

        // Example: u_bottom 100, u_top 300 and v_y 250 give f 0.75, which samples the gradient at
        // v 0.25. Texels with alpha below 0.01 are discarded, bright texels take the gradient
        // color and dark ones blend toward the fixed border gray.
        String fragmentShader = "#ifdef GL_ES\n" +
                                "precision mediump float;\n" +
                                "#endif\n" +
                                "varying vec4 v_color;\n" +
                                "varying vec2 v_texCoord;\n" +
                                "varying float v_y;\n" +
                                "uniform sampler2D u_texture;\n" +
                                "uniform sampler2D u_gradient;\n" +
                                "uniform float u_top;\n" +
                                "uniform float u_bottom;\n" +
                                "void main() {\n" +
                                "  vec4 tex = texture2D(u_texture, v_texCoord);\n" +
                                "  if (tex.a < 0.01) discard;\n" +
                                "  float f = clamp((v_y - u_bottom) / (u_top - u_bottom), 0.0, 1.0);\n" +
                                "  vec3 gradColor = texture2D(u_gradient, vec2(0.5, 1.0 - f)).rgb;\n" +
                                "  float alpha = smoothstep(0.01, 0.1, tex.a);\n" +
                                "  float lum = dot(tex.rgb, vec3(0.299, 0.587, 0.114));\n" +
                                "  vec3 borderColor = vec3(0.149, 0.149, 0.149); // #262626\n" +
                                "  vec3 finalColor = mix(borderColor, gradColor, smoothstep(0.6, 0.95, lum));\n" +
                                "  gl_FragColor = vec4(finalColor, alpha) * v_color;\n" +
                                "}";

        shader = new ShaderProgram(vertexShader, fragmentShader);
        // A failed compile is only logged and the object still exists, so callers check isReady
        // before using it.
        if (!shader.isCompiled()) {
            Gdx.app.error("UIGradientShader", "Compilation failed: " + shader.getLog());
        }
    }

    public static UIGradientShader getInstance() {
        if (instance == null) {
            instance = new UIGradientShader();
        }
        return instance;
    }
    
    public boolean isReady() {
        return shader != null && shader.isCompiled();
    }

    public ShaderProgram getShader() {
        return shader;
    }

    /**
     * Values are in the same space as vertex y before projection. glUniform calls reach the
     * program currently bound, so call this while the shader is in use.
     */
    public void setUniforms(float top, float bottom) {
        shader.setUniformf("u_top", top);
        shader.setUniformf("u_bottom", bottom);
    }
}
