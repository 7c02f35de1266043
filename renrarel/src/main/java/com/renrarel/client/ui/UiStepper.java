/*
 * Shows one entry of a string array between previous and next arrow buttons, with an optional
 * label on the left. The index is always reduced with floorMod, so stepping past either end wraps
 * around. Arrow clicks go through step and notify onChange, while setIndex called from code only
 * updates the text. The array is kept as given, not copied.
 */
package com.renrarel.client.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;

import java.util.function.IntConsumer;

/**
 * Valor com setas anterior/próximo: "Controle: < Mouse >". Os índices dão a
 * volta nas pontas.
 */
public class UiStepper extends Table {

    private final String[] values;
    private final UiLabel label, value;
    private final UiButton prev, next;
    private int index;
    private IntConsumer onChange;

    public static final float ARROW = 32f;

    public static final float VALUE_W = 140f;

    public UiStepper(String labelText, String[] values, int start) {
        if (values == null || values.length == 0)
            throw new IllegalArgumentException("UiStepper sem valores");
        setName("seletor");
        this.values = values;
        // floorMod keeps the start in range: with three values, -1 becomes 2 and 5 becomes 2.
        index = Math.floorMod(start, values.length);

        label = labelText == null ? null
                : new UiLabel(labelText, 14f, UiTokens.TEXT).ellipsis().align(Align.left);
        if (label != null) add(label).growX().minWidth(0).left().padRight(12f);

        // The arrow side is 32, raised to 44 on mobile by the touch floor.
        float a = Math.max(ARROW, UiTokens.touchMinNow());
        prev = arrow("<", -1); prev.setName("seletor-anterior");
        next = arrow(">", +1); next.setName("seletor-próximo");
        value = new UiLabel(values[index], 14f, UiTokens.GOLD).ellipsis().align(Align.center);
        value.setName("seletor-valor");
        add(prev).size(a);
        // The fixed width keeps the row from resizing as values change, and minWidth 0 lets the
        // ellipsis shorten long values.
        add(value).width(VALUE_W).minWidth(0).padLeft(4f).padRight(4f);
        add(next).size(a);

    }

    private UiButton arrow(String text, int dir) {
        UiButton b = new UiButton(text, 16f, false);
        b.addListener(new ClickListener() {
            @Override public void clicked(InputEvent event, float x, float y) { step(dir); }
        });
        return b;
    }

    /** Passo pelo clique (dá a volta, dispara onChange); {@link #setIndex} não notifica. */
    public void step(int dir) { setIndex(index + dir, true); }

    public int index() { return index; }

    public UiStepper setIndex(int i) { return setIndex(i, false); }

    /**
     * Example with three values: index 2 stepped by +1 gives floorMod(3, 3) = 0.
     */
    private UiStepper setIndex(int i, boolean notify) {
        index = Math.floorMod(i, values.length);
        value.setText(values[index]);
        if (notify && onChange != null) onChange.accept(index);
        return this;
    }

    public UiStepper onChange(IntConsumer c) { onChange = c; return this; }

    /** O rótulo do valor atual. */
    public UiLabel valueLabel() { return value; }

}
