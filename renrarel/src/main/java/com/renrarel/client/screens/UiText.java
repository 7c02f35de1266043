package com.renrarel.client.screens;

import java.util.HashMap;
import java.util.Locale;

/**
 * Apoio compartilhado da interface: icones, textos cacheados e gate de revalidacao.
 *
 * <p>Todas as funcoes existem para evitar concatenacao e alocacao no frame em estado estavel.
 */
final class UiText {

    private UiText() {}

    /** Chave estavel de um float a partir do seu bit pattern. */
    static long key(float f) {
        // Floats with the same bit pattern give the same key. 0.0f and -0.0f give different keys.
        return Float.floatToIntBits(f);
    }

    // -- Icones: caminho montado uma vez por id, nunca por frame -------------------------------
    private static final String[] BLESS_ICON = new String[16];
    static {
        // Paths for ids 0..15 are built once. Other ids build a new String on every call.
        for (int i = 0; i < BLESS_ICON.length; i++) BLESS_ICON[i] = "ui/blessings/" + i + ".png";
    }

    static String blessIcon(int idx) {
        return (idx >= 0 && idx < BLESS_ICON.length) ? BLESS_ICON[idx] : ("ui/blessings/" + idx + ".png");
    }

    // Icone de elemento por chave; o cache guarda no maximo 64 entradas.
    private static final HashMap<String, String> ELEMENT_ICON = new HashMap<>();

    /**
     * A key that is not cached is still answered, but its path is rebuilt on every call.
     */
    static String elementIcon(String key) {
        String cached = ELEMENT_ICON.get(key);
        if (cached != null) return cached;
        String path = "ui/elements/" + key.toLowerCase(Locale.ROOT) + ".png";
        // Once 64 keys are cached, new keys are not stored.
        if (ELEMENT_ICON.size() < 64) ELEMENT_ICON.put(key, path);
        return path;
    }

    // -- Textos de vezes (x0..x32) pre-formatados pra evitar concat por frame -------------------
    private static final String[] TIMES = new String[33];
    static {
        for (int i = 0; i < TIMES.length; i++) TIMES[i] = "x" + i;
    }

    static String times(int v) {
        return (v >= 0 && v < TIMES.length) ? TIMES[v] : ("x" + v);
    }

    // -- Gate de revalidacao: guarda as fontes do texto; so reconstroi quando mudam ------------
    static final class Slot {
        /**
         * Unused sources stay 0 or null. So stale(a) and stale(a, 0) compare the same way.
         */
        private long ka, kb, kc, kd; // fontes primitivas
        private Object oa, ob;       // fontes por referencia
        private boolean init;

        String text = "";

        boolean stale(long a) { return stale(null, null, a, 0, 0, 0); }
        boolean stale(long a, long b) { return stale(null, null, a, b, 0, 0); }
        boolean stale(long a, long b, long c) { return stale(null, null, a, b, c, 0); }
        boolean stale(long a, long b, long c, long d) { return stale(null, null, a, b, c, d); }
        boolean stale(Object x, Object y) { return stale(x, y, 0, 0, 0, 0); }

        private boolean stale(Object x, Object y, long a, long b, long c, long d) {
            // Objects are compared by reference, so an equal but different instance counts as a
            // change. The first call is always stale.
            if (init && x == oa && y == ob
                    && a == ka && b == kb && c == kc && d == kd) return false;
            init = true;
            // Stores the new sources, so the next identical call returns false. The caller must
            // then rebuild text.
            oa = x; ob = y; ka = a; kb = b; kc = c; kd = d;
            return true;
        }
    }
}
