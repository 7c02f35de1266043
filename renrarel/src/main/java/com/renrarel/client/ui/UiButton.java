package com.renrarel.client.ui;

import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.utils.Align;

/** Botão com rótulo centralizado; {@code primary} usa a arte de botão ativo. */
public class UiButton extends Button {

    /** Altura preferida mínima. */
    public static final float H = 48f;

    private final UiLabel label;

    /** {@code primary} usa a arte ativa e o texto {@link UiTokens#TEXT_ON}. */
    public UiButton(String text, float px, boolean primary) {
        super(style(primary));
        label = new UiLabel(text, px, primary ? UiTokens.TEXT_ON : UiTokens.TEXT).ellipsis();
        label.setAlignment(Align.center);
        // prefHeight(0) keeps the label's height from driving the button, so getPrefHeight decides
        // it. minWidth(0) lets the text ellipsize instead of widening the button.
        add(label).expand().fill().minWidth(0).minHeight(0).prefHeight(0)
                .padLeft(16f).padRight(16f);
    }

    /** O rótulo do botão. */
    public UiLabel label() { return label; }

    private static ButtonStyle style(boolean primary) {
        ButtonStyle s = new ButtonStyle();
        // Primary buttons show art 2 for up and over. Every button shows 2 while pressed. All
        // three states use the same scale.
        s.up = RavionKitArt.buttonDrawable(primary ? 2 : 0, 0.45714286f);
        s.over = RavionKitArt.buttonDrawable(primary ? 2 : 1, 0.45714286f);
        s.down = RavionKitArt.buttonDrawable(2, 0.45714286f);
        return s;
    }

    @Override
    public float getPrefHeight() {
        // nunca abaixo do toque mínimo da plataforma (UiTokens.touchMinNow)
        return Math.max(Math.max(H, super.getPrefHeight()), UiTokens.touchMinNow());
    }

    @Override
    public float getMinHeight() {
        // touchMinNow is 0 on PC, so this only raises the height on mobile.
        return Math.max(super.getMinHeight(), UiTokens.touchMinNow());
    }
}
