package com.renrarel.client.ui;

import com.badlogic.gdx.graphics.Color;

/**
 * Os tokens da UI do cliente: paleta, escala de espaçamento e tamanhos de
 * texto, tudo em tamanho lógico.
 */
public final class UiTokens {

    public static final float XS = 4f;

    public static final float S = 8f;

    public static final float M = 12f;

    public static final float L = 16f;

    public static final float XL = 24f;

    public static final float XXL = 32f;

    public static final float EDGE = 24f;

    public static final float WINDOW_PAD = 16f;

    public static final float WINDOW_GAP = 12f;

    /**
     * touchMinNow uses its own literal 44, so changing this value does not change control heights.
     */
    public static final float TOUCH_MIN = 44f;

    // --- tamanhos de texto (lógicos) ------------------------------------------

    public static final float TEXT_TITLE = 22f;

    public static final float TEXT_HEADING = 16f;

    public static final float TEXT_BODY = 14f;

    public static final float TEXT_SMALL = 12f;

    public static final float TEXT_CAPTION = 11f;

    // --- paleta ---------------------------------------------------------------

    public static final Color TEXT = new Color(0xf1e2c0ff);

    public static final Color TEXT_ON = new Color(0xffe3a3ff);

    public static final Color GOLD = Color.valueOf("ffd54fff");

    public static final Color MUTED = Color.valueOf("9aa3b5ff");

    // --- piso de leitura ------------------------------------------------------

    // pisos de tamanho de texto por plataforma (ver minTextNow)
    public static final float MOBILE_MIN_TEXT = 12f;

    /**
     * The floor only raises sizes. On PC, 8 becomes 10 and 11 stays 11. On mobile, 11 becomes 12.
     */
    public static final float PC_MIN_TEXT = 10f;

    public static final float GOTHIC_MIN_TEXT = 20f;

    /** Se a plataforma atual é móvel; define os pisos de texto e de toque. */
    private static volatile boolean mobile;

    /**
     * Volatile so a value set from another thread is seen where widgets are measured. Labels and
     * fixed cell sizes read the floors when built or when setPx runs, so changing this later
     * affects them only once they are rebuilt.
     */
    public static void setMobile(boolean isMobile) { UiTokens.mobile = isMobile; }

    public static boolean mobile() { return mobile; }

    /** Piso de tamanho de texto na plataforma atual. */
    public static float minTextNow() { return mobile ? MOBILE_MIN_TEXT : PC_MIN_TEXT; }

    /** O tamanho pedido, nunca abaixo do piso da plataforma. */
    public static float minText(float px) { return Math.max(px, minTextNow()); }

    /** Altura mínima de toque dos controles: 44 no celular, 0 no PC. */
    public static float touchMinNow() { return mobile ? 44f : 0f; }

    public static final Color KIT_GOLD = Color.valueOf("f2b53aff");

    public static final Color ACTIVE = Color.valueOf("f5f50aff");

    public static final Color GREEN = Color.valueOf("1fc23aff");

    public static final Color GREEN_D = Color.valueOf("16a02eff");

    public static final Color RED = Color.valueOf("e8503aff");

    public static final Color RED_D = Color.valueOf("c43e2bff");

    /**
     * Black at 45% alpha.
     */
    public static final Color SHADE = new Color(0, 0, 0, 0.45f);

    private UiTokens() {
    }
}
