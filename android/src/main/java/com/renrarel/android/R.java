package com.renrarel.android;

/**
 * Só o ícone do app.
 */
public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher = 0x7f010000;
    }
}
