/*
 * A checkbox row: the table itself is touchable while the label and box are not, so a click
 * anywhere on the row reaches the single ClickListener, which flips the state and notifies
 * onChange. The public setChecked changes the state and swaps the box image without notifying. The
 * row height stays at 30 or more and at least the platform touch floor.
 */
package com.renrarel.client.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;

import java.util.function.Consumer;

/**
 * Caixa de marcar: linha inteira clicável, rótulo à esquerda e caixa à
 * direita.
 */
public class UiToggle extends Table {

    public static final float BOX = 22f;

    /**
     * Both drawables are built once and swapped on the same Image, so no new drawable is created
     * on each change.
     */
    private final TextureRegionDrawable on, off;
    private final Image box;
    private final UiLabel label;
    private boolean checked;
    private Consumer<Boolean> onChange;

    public UiToggle(String text, boolean start) {
        setName("marcar");
        setTouchable(Touchable.enabled);
        on = new TextureRegionDrawable(RavionKitArt.checkbox(true));
        off = new TextureRegionDrawable(RavionKitArt.checkbox(false));

        label = new UiLabel(text, 14f, UiTokens.TEXT)
                .ellipsis().align(Align.left);
        // a linha recebe o clique, não o rótulo
        label.setTouchable(Touchable.disabled);
        box = new Image(start ? on : off);
        box.setTouchable(Touchable.disabled);
        add(label).growX().minWidth(0).left();
        add(box).size(BOX).padLeft(12f).right();

        // This is set after the box already shows the matching drawable, so the first click flips
        // from the start state.
        checked = start;
        addListener(new ClickListener() {
            @Override public void clicked(InputEvent e, float x, float y) {
                setChecked(!checked, true);
            }
        });
    }

    public boolean isChecked() { return checked; }

    public UiToggle setChecked(boolean state) { return setChecked(state, false); }

    private UiToggle setChecked(boolean state, boolean notify) {
        checked = state;
        box.setDrawable(checked ? on : off);
        if (notify && onChange != null) onChange.accept(checked);
        return this;
    }

    public UiToggle onChange(Consumer<Boolean> c) { onChange = c; return this; }

    /** O rótulo da linha. */
    public UiLabel label() { return label; }

    /**
     * Example: a preferred height of 26 gives 30 on PC and 44 on mobile, where touchMinNow returns
     * 44.
     */
    @Override
    public float getPrefHeight() {
        // linha de pelo menos 30, crescida até o toque mínimo
        return Math.max(Math.max(super.getPrefHeight(), 30f), UiTokens.touchMinNow());
    }

    @Override
    public float getMinHeight() {
        return Math.max(super.getMinHeight(), UiTokens.touchMinNow());
    }
}
