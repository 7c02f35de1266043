package com.renrarel.client.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.renrarel.client.assets.AssetStore;

/**
 * Fonte BITMAP de dígitos do Ravion, carregada de {@code fonts/ravion-digits.fnt}. Texturas
 * PONTO-A-PONTO: filtro Nearest, sem suavização. Só cobre os caracteres de {@link #CHARS};
 * {@link #fits} diz se um texto pode usá-la.
 */
public final class RavionDigits {

    /** Conjunto suportado pela face — {@link #fits} confere contra ele. */
    public static final String CHARS = "0123456789+-/kmx!%.,: ";

    /** Altura desenhada do dígito, em px. */
    public static final float DIGIT_PX = 12f;

    private static BitmapFont font;
    /**
     * A load is attempted once. Only forgetForNewContext allows another attempt.
     */
    private static boolean tried;

    private RavionDigits() {
    }

    public static void forgetForNewContext() {
        // After this, the next font() call loads the file again.
        font = null;
        tried = false;
    }

    /** A face, ou null se o arquivo não existe ou falhou ao carregar (tentado uma vez). */
    public static BitmapFont font() {
        if (!tried) {
            tried = true;
            try {
                FileHandle fnt = AssetStore.file("fonts/ravion-digits.fnt");
                // With the file missing, font stays null and no retry happens.
                if (fnt.exists()) {
                    font = new BitmapFont(fnt);
                    font.getRegion().getTexture()
                            .setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
                    font.setUseIntegerPositions(false); // escala fracionária sem snap grosso
                }
            } catch (Exception e) {
                // Falhou: depois disto {@link #tried} fica true e a carga não é repetida.
                if (Gdx.app != null) {
                    Gdx.app.error("RavionDigits", "fonts/ravion-digits.fnt: " + e.getMessage());
                }
                font = null;
            }
        }
        return font;
    }

    /** Tudo do texto está no conjunto da face? Texto vazio ou null não passa. */
    public static boolean fits(String text) {
        if (text == null || text.isEmpty()) return false;
        for (int i = 0; i < text.length(); i++) {
            // A single character outside CHARS rejects the whole text.
            if (CHARS.indexOf(text.charAt(i)) < 0) return false;
        }
        return true;
    }

    /**
     * Escala que faz o dígito desenhar ~{@code targetPx} dentro de um frame de escala
     * {@code boxScale}, quantizada em passos INTEIROS de px real (no mínimo 1). Sem escala
     * válida ({@code boxScale <= 0}) devolve o alvo bruto.
     */
    public static float scale(float boxScale, float targetPx) {
        // Example: target 12, boxScale 1.5 gives 18/1.5 = 12. boxScale 1.3 gives round(15.6) = 16,
        // so 12.31. Tiny targets still draw at least 1 real px.
        return boxScale <= 0 ? targetPx : Math.max(1f, Math.round(targetPx * boxScale)) / boxScale;
    }
}
