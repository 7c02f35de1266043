package com.renrarel.client;

/**
 * Configuração de gráficos: a chave dos efeitos e os parâmetros de atmosfera.
 *
 *   - AMBIENT_LIGHT: fator de luz ambiente.
 *   - BRIGHTNESS / CONTRAST / SATURATION: multiplicadores (1.0 = sem efeito).
 */
public class GraphicsConfig {
    /** Chave dos efeitos de gráficos. */
    public static int ENABLED;

    /**
     * These are public mutable defaults. With 1.0 meaning no effect, these values raise
     * brightness, contrast and saturation.
     */
    public static float AMBIENT_LIGHT = 0.6f;
    public static float BRIGHTNESS    = 1.05f;
    public static float CONTRAST      = 1.1f;
    public static float SATURATION    = 2.0f;
}
