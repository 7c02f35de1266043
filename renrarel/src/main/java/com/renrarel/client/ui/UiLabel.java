package com.renrarel.client.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

/**
 * Rótulo em tamanho lógico: {@code setPx} guarda o tamanho e ajusta a escala
 * da fonte para que a cap-height corresponda a ele, respeitando o piso de
 * legibilidade da plataforma ({@link UiTokens#minText}).
 */
public class UiLabel extends Label {

    private float px;

    public UiLabel(CharSequence text, float px, Color color) {
        super(text, UISkin.getSkin().get("ui-label", LabelStyle.class));
        setColor(color);
        setPx(px);
    }

    public UiLabel(CharSequence text, float px) {
        this(text, px, UiTokens.TEXT);
    }

    /** Tamanho lógico (escala 1x); sobe ao piso de legibilidade da plataforma. */
    public UiLabel setPx(float px) {
        this.px = px;
        float eff = UiTokens.minText(px);
        // The font is scaled so its cap height equals the floored size. A cap height of 8 at scale
        // 1 with px 10 gives 1.25 on PC. On mobile, px 10 rises to 12, giving 1.5.
        setFontScale(eff / capAtScale1(getStyle().font));
        return this;
    }

    /** O tamanho lógico pedido (não o erguido pelo piso). */
    public float px() {
        return px;
    }

    /** O tamanho em pixels na escala atual da fonte. */
    public float effectivePx() {
        // This is the inverse of setPx. It reports the floored size, so it may exceed px().
        return getFontScaleY() * capAtScale1(getStyle().font);
    }

    // --- mutadores encadeáveis (retornam o próprio rótulo) --------------------

    public UiLabel wrapped() { setWrap(true); return this; }

    public UiLabel ellipsis() { setEllipsis(true); return this; }

    public UiLabel align(int alignment) { setAlignment(alignment); return this; }

    /** Cap-height da fonte na escala 1x, nunca abaixo de 1. */
    static float capAtScale1(BitmapFont font) {
        // The current cap height is divided by the current Y scale to recover the scale-1 value. A
        // zero scale counts as 1, and the result is at least 1, so setPx never divides by zero.
        float sy = UISkin.scaleY(font);
        return Math.max(1f, font.getData().capHeight / (sy == 0 ? 1f : sy));
    }

    @Override
    public void layout() {
        // Label mede alterando a escala da fonte compartilhada; restaura a
        // escala que a fonte tinha antes da medição
        BitmapFont font = getStyle().font;
        float sx = UISkin.scaleX(font), sy = UISkin.scaleY(font);
        super.layout();
        font.getData().setScale(sx, sy);
    }

    @Override
    public float getPrefWidth() {
        BitmapFont font = getStyle().font;
        // Same restore as layout: measuring rescales the font shared by every label of this style.
        float sx = UISkin.scaleX(font), sy = UISkin.scaleY(font);
        float pref = super.getPrefWidth();
        font.getData().setScale(sx, sy);
        return pref;
    }

    @Override
    public float getPrefHeight() {
        BitmapFont font = getStyle().font;
        // Same restore as layout, for the height measurement.
        float sx = UISkin.scaleX(font), sy = UISkin.scaleY(font);
        float pref = super.getPrefHeight();
        font.getData().setScale(sx, sy);
        return pref;
    }

}
