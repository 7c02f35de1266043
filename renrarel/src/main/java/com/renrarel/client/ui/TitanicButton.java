/*
 * Builds a TextButton from the skin, then swaps its label cell's actor for a centred TitanicLabel
 * with the given label style and gradient type. The shorter constructors default the gradient to
 * "white" and the styles to "login-button" and "default".
 */
package com.renrarel.client.ui;

import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.utils.Align;

/**
 * TextButton cuya etiqueta es una TitanicLabel centrada.
 */
public class TitanicButton extends TextButton {

    public TitanicButton(String text, Skin skin, String buttonStyle, String labelStyle, String gradientType) {
        super(text, skin, buttonStyle);
        TitanicLabel label = new TitanicLabel(text, skin, labelStyle, gradientType);
        label.setAlignment(Align.center);
        // Puts the TitanicLabel in the cell that held the label built by the super constructor.
        this.getLabelCell().setActor(label);
    }
    public TitanicButton(String text, Skin skin, String buttonStyle, String labelStyle) {
        this(text, skin, buttonStyle, labelStyle, "white");
    }
    public TitanicButton(String text, Skin skin, String gradientType) {
        this(text, skin, "login-button","default", gradientType);
    }
}
