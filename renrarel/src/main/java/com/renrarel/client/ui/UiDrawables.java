package com.renrarel.client.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

/**
 * Fundos e traços lisos da UI: uma textura branca 1x1, criada na primeira chamada, esticada e
 * tingida com a cor pedida.
 */
public final class UiDrawables {
    private UiDrawables() {}

    private static Texture white;

    /** Drawable branco 1x1 (tinge-se pela cor do ator). */
    public static Drawable white() {
        if (white == null) {
            Pixmap pm = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
            pm.setColor(Color.WHITE);
            pm.fill();
            white = new Texture(pm);
            pm.dispose();
        }
        return new TextureRegionDrawable(white);
    }

    /** Drawable liso na cor (r, g, b, a). */
    public static Drawable solid(float r, float g, float b, float a) {
        return solid(new Color(r, g, b, a));
    }

    public static Drawable solid(Color color) {
        return ((TextureRegionDrawable) white()).tint(color);
    }

    /** Esquece a textura sem liberá-la; a próxima chamada cria outra no contexto novo. */
    public static void forgetForNewContext() {
        white = null;
    }
}
