package com.renrarel.client.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane.ScrollPaneStyle;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.TextField.TextFieldStyle;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.renrarel.client.assets.AssetStore;

/**
 * Skin compartilhada do cliente, montada em código na primeira chamada: as fontes "menu-font"
 * (textos da UI) e "hp-font" (números), geradas por FreeType da fonte do jogo, e os estilos que a
 * UI pede ("ui-label", TextField e ScrollPane "default", drawable "selection").
 */
public final class UISkin {
    private UISkin() {}

    /** Largura e altura de desenho da UI, em unidades lógicas. */
    private static final float LAYOUT_W = 1280f, LAYOUT_H = 720f;

    private static Skin skin;
    private static BitmapFont titleFont;

    public static Skin getSkin() {
        if (skin == null) {
            Skin s = new Skin();
            BitmapFont menu = generate(16f);
            BitmapFont hp = generate(24f);
            s.add("menu-font", menu, BitmapFont.class);
            s.add("hp-font", hp, BitmapFont.class);
            s.add("selection", UiDrawables.solid(1f, 0.84f, 0.31f, 0.35f), Drawable.class);
            s.add("ui-label", new LabelStyle(menu, Color.WHITE), LabelStyle.class);
            TextFieldStyle tf = new TextFieldStyle();
            tf.font = menu;
            tf.fontColor = Color.WHITE;
            tf.messageFontColor = UiTokens.MUTED;
            tf.cursor = UiDrawables.solid(UiTokens.GOLD);
            tf.cursor.setMinWidth(2f);
            tf.selection = s.getDrawable("selection");
            s.add("default", tf, TextFieldStyle.class);
            ScrollPaneStyle sp = new ScrollPaneStyle();
            sp.vScrollKnob = UiDrawables.solid(1f, 1f, 1f, 0.3f);
            sp.vScrollKnob.setMinWidth(6f);
            sp.hScrollKnob = UiDrawables.solid(1f, 1f, 1f, 0.3f);
            sp.hScrollKnob.setMinHeight(6f);
            s.add("default", sp, ScrollPaneStyle.class);
            skin = s;
        }
        return skin;
    }

    /** Fonte de títulos: a fonte do jogo em tamanho grande, reduzida por quem desenha. */
    public static BitmapFont titleFont() {
        if (titleFont == null) titleFont = generate(40f);
        return titleFont;
    }

    private static BitmapFont generate(float px) {
        FreeTypeFontGenerator g = new FreeTypeFontGenerator(gameFontFile());
        try {
            FreeTypeFontGenerator.FreeTypeFontParameter p = new FreeTypeFontGenerator.FreeTypeFontParameter();
            p.size = gameFontPx(px);
            p.color = Color.WHITE;
            crispFilters(p);
            return g.generateFont(p);
        } finally {
            g.dispose();
        }
    }

    /** A fonte do jogo (arquivo do boot, fora do store). */
    public static FileHandle gameFontFile() {
        return AssetStore.file("fonts/Exo2-SemiBold.ttf");
    }

    /** Tamanho em pixels para gerar a fonte do jogo, inteiro e nunca abaixo de 1. */
    public static int gameFontPx(float px) {
        return Math.max(1, Math.round(px));
    }

    /**
     * Pixels físicos por unidade lógica da UI (1280x720 encaixado na tela), nunca abaixo de 1:
     * as fontes são geradas nesse tamanho e desenhadas na escala 1/fator.
     */
    public static float layoutFontScale() {
        float w = Gdx.graphics.getBackBufferWidth(), h = Gdx.graphics.getBackBufferHeight();
        return Math.max(1f, Math.min(w / LAYOUT_W, h / LAYOUT_H));
    }

    /**
     * Filtro linear: a fonte fica nítida também quando desenhada fora da escala 1. Passa por aqui
     * toda fonte gerada, que ganha também os glifos da UI fora do Latin-1 (máscara de senha, "≥").
     */
    public static void crispFilters(FreeTypeFontGenerator.FreeTypeFontParameter p) {
        p.minFilter = Texture.TextureFilter.Linear;
        p.magFilter = Texture.TextureFilter.Linear;
        p.characters = FreeTypeFontGenerator.DEFAULT_CHARS + "\u2022\u2265";
    }

    public static float scaleX(BitmapFont font) {
        return font.getData().scaleX;
    }

    public static float scaleY(BitmapFont font) {
        return font.getData().scaleY;
    }

    /** Esquece a skin e as fontes sem liberá-las; a próxima chamada gera tudo no contexto novo. */
    public static void forgetForNewContext() {
        skin = null;
        titleFont = null;
    }
}
