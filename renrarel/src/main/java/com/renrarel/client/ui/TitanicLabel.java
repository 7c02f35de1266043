package com.renrarel.client.ui;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;

public class TitanicLabel extends Label {
    /**
     * Fixed per instance; set only in the constructor.
     */
    private final String gradientType;
    /**
     * Reused on every draw, so no layout is allocated per frame.
     */
    private final GlyphLayout layout = new GlyphLayout();


    public TitanicLabel(CharSequence text, Skin skin, String styleName, String gradientType) {
        // The label style comes from the skin; the actor colour stays white, so the style font colour is not tinted.
        super(text, skin, styleName);
        this.gradientType = gradientType;
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        // Lays out first, so size and text are current before measuring.
        validate();
        BitmapFont font = getStyle().font;
        layout.setText(font, getText());

        super.draw(batch, parentAlpha);
    }

}
