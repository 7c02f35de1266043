package com.renrarel.client;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;

/**
 * Mantem um WifiLock de baixa latencia no Android, via reflexao.
 * Fora do Android nao faz nada.
 */
public final class AndroidWifi {

    /** WifiManager.WIFI_MODE_* */
    private static final int MODE_HIGH_PERF = 3;
    private static final int MODE_LOW_LATENCY = 4; // API 29+

    private static Object lock;

    private AndroidWifi() {}

    /** Liga o Wi-Fi de baixa latencia e o mantem ativo. Idempotente. */
    public static synchronized void acquire() {
        Application app = Gdx.app;
        // Off Android, before Gdx.app exists, or with a lock already held, this returns at once,
        // which makes repeat calls no-ops.
        if (app == null || app.getType() != Application.ApplicationType.Android || lock != null) return;
        try {
            // O WifiManager vem do contexto da aplicacao.
            Object context = app.getClass().getMethod("getApplicationContext").invoke(app);
            // "wifi" is the Context.WIFI_SERVICE name; a null result means the device has no Wi-Fi
            // service.
            Object wifi = context.getClass().getMethod("getSystemService", String.class).invoke(context, "wifi");
            if (wifi == null) return;

            int sdkInt = Class.forName("android.os.Build$VERSION").getField("SDK_INT").getInt(null);
            int mode = sdkInt >= 29 ? MODE_LOW_LATENCY : MODE_HIGH_PERF;

            Object wifiLock = Class.forName("android.net.wifi.WifiManager")
                    .getMethod("createWifiLock", int.class, String.class)
                    .invoke(wifi, mode, "ravion:jogo");
            Class<?> lockClass = Class.forName("android.net.wifi.WifiManager$WifiLock");
            // Not reference counted, so one release() frees the lock however many times acquire
            // was called on it.
            lockClass.getMethod("setReferenceCounted", boolean.class).invoke(wifiLock, false);
            lockClass.getMethod("acquire").invoke(wifiLock);
            // Stored only after acquire succeeds, so a failure leaves lock null and a later call
            // tries again.
            lock = wifiLock;

            app.log("RavionNet", "Wi-Fi de baixa lat\u00eancia ligado (" + (mode == MODE_LOW_LATENCY ? "LOW_LATENCY" : "HIGH_PERF") + ").");
        } catch (Throwable ex) {
            // Sem os metodos ou sem permissao: o jogo roda igual, so sem o lock.
            app.error("RavionNet", "Wi-Fi de baixa lat\u00eancia indispon\u00edvel: " + ex);
        }
    }

    /** Solta o lock. Idempotente. */
    public static synchronized void release() {
        // The field is cleared before releasing, so even a failed release leaves the class ready
        // for a new acquire.
        Object wifiLock = lock;
        lock = null;
        if (wifiLock == null) return;
        try {
            Class.forName("android.net.wifi.WifiManager$WifiLock").getMethod("release").invoke(wifiLock);
        } catch (Throwable ex) {
            if (Gdx.app != null) Gdx.app.error("RavionNet", "Falha ao soltar o Wi-Fi de baixa lat\u00eancia: " + ex);
        }
    }
}
