/*
 * TitanicLabel, given a skin and the style name "title", must take that LabelStyle's font and
 * colour by identity. The skin holds no entry named "white".
 */
package com.renrarel.client.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.utils.Array;
import org.junit.Test;

import static org.junit.Assert.assertSame;

public class TitanicLabelTest {

    @Test
    public void takesTheNamedLabelStyleFromTheSkin() {
        // Built from empty font data and an empty region, so no font file or texture is read.
        BitmapFont font = new BitmapFont(new BitmapFont.BitmapFontData(), Array.with(new TextureRegion()), true);
        LabelStyle title = new LabelStyle(font, Color.GOLD);
        Skin skin = new Skin();
        skin.add("title", title, LabelStyle.class);

        TitanicLabel label = new TitanicLabel("OK", skin, "title", "white");

        assertSame(font, label.getStyle().font);
        assertSame(Color.GOLD, label.getStyle().fontColor);
    }
}
