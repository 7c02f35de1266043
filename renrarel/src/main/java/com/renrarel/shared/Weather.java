/*
 * Maps WMO weather codes onto seven game weather constants and gives each one a display name;
 * fromWmo produces a constant, and name turns it back into a label.
 */
package com.renrarel.shared;

/**
 * Vocabulario do clima: codigos e nomes.
 */
public final class Weather {

    public static final int CLEAR      = 0;
    public static final int CLOUDY     = 1;
    public static final int FOG        = 2;
    public static final int RAIN_LIGHT = 3;
    public static final int RAIN_HEAVY = 4;
    public static final int STORM      = 5;
    public static final int SNOW       = 6;

    /**
     * Indexed by the constants above, so the order must stay CLEAR through SNOW.
     */
    private static final String[] NAMES = {
        "limpo", "nublado", "névoa", "chuva fraca", "chuva forte", "tempestade", "neve"
    };

    private Weather() {}

    public static String name(int w) {
        return (w >= 0 && w < NAMES.length) ? NAMES[w] : "?";
    }

    /** Traduz um codigo de tempo WMO. */
    public static int fromWmo(int code) {
        // Negative codes also land here and count as clear.
        if (code <= 1) return CLEAR;
        if (code <= 3) return CLOUDY;
        if (code == 45 || code == 48) return FOG;
        if ((code >= 51 && code <= 57) || code == 61 || code == 66 || code == 80)
            return RAIN_LIGHT;
        if (code == 63 || code == 65 || code == 67 || code == 81 || code == 82)
            return RAIN_HEAVY;
        if ((code >= 71 && code <= 77) || code == 85 || code == 86) return SNOW;
        if (code >= 95) return STORM;
        // Any code not matched above, such as 10, falls back to cloudy.
        return CLOUDY;
    }
}
