package com.renrarel.client;

/**
 * Resolução interna do mundo (100% / 75% / 50% / pixel art). A feature está
 * desligada: {@link #ENABLED} é false e todos os métodos devolvem o modo
 * {@code FULL}.
 */
public final class WorldResolution {

    /**
     * Chave geral da feature. Desligada, {@link #mode()} sempre retorna
     * {@code FULL} e {@link #enabled()} sempre é false.
     */
    public static final boolean ENABLED = false;

    /** 100% da resolução. */
    public static final int FULL = 0;
    /** 75% da resolução. */
    public static final int R75 = 1;
    /** 50% da resolução. */
    public static final int R50 = 2;
    /** Pixel art (só no ciclo do celular). */
    public static final int PIXEL = 3;

    /** Modo atual. */
    private static int mode = FULL;

    private WorldResolution() { /* util */ }

    /** {@code true} se o app roda no Android. */
    private static boolean phone() {
        return com.badlogic.gdx.Gdx.app != null
                && com.badlogic.gdx.Gdx.app.getType() == com.badlogic.gdx.Application.ApplicationType.Android;
    }

    /**
     * Quantidade de itens no ciclo do botão: phone = 4 (100/75/50/pixel art);
     * desktop = 3 (100/75/50).
     */
    private static int count() {
        return phone() ? 4 : 3;
    }

    private static final String PREF = "configWorldRes";

    // escala por modo (índice = modo)
    private static final float[] SCALE = {
            1.0f, 0.75f, 0.5f, 1.0f
    };

    /** Com a feature desligada, o modo é sempre FULL. */
    public static void load(com.badlogic.gdx.Preferences prefs) {
        // The stored preference is ignored; mode stays FULL.
        mode = 0;
    }

    /** Com a feature desligada, o modo continua FULL. */
    public static void next(com.badlogic.gdx.Preferences prefs) {
        // Does not cycle; every call leaves FULL.
        mode = 0;
    }

    /** Chave do rótulo do modo atual. */
    public static String labelId() {
        // Always yields "cfg.world_res.0", the key for FULL.
        return "cfg.world_res." + 0;
    }

    public static boolean enabled() {
        return false;
    }

    public static int mode() {
        // Constant FULL whatever mode holds.
        return 0;
    }

    public static boolean pixel() {
        return false;
    }

    /** Escala atual do mundo (sempre 1.0 com a feature desligada). */
    public static float scale() {
        // Constant; callers never see 0.75 or 0.5.
        return 1.0f;
    }
}
