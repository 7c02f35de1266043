/*
 * Holds the current weather and wind in static volatile fields that any thread can read. set keeps
 * the server's values in private copies and then calls apply, which recomputes the public fields
 * and lets each EnvOverride value win when it is set. Calling apply again after an override
 * changes refreshes the fields without a new packet.
 */
package com.renrarel.client.world;

import com.renrarel.shared.NetworkHelper;
import com.renrarel.shared.Weather;

/**
 * Clima e vento atuais: os do servidor, salvo sobrescrita por {@link EnvOverride}.
 */
public final class WeatherState {

    public static volatile int state;

    public static volatile float windKmh = 12f;

    public static volatile float windDirX = 1f;

    public static volatile boolean real = false;

    private static volatile int serverState;
    private static volatile float serverWind = 12f;
    private static volatile float serverDirX = 1f;

    private WeatherState() {}

    public static void set(NetworkHelper.WeatherPacket pkt) {
        serverState = pkt.state;
        // Clamped to the range 0 to 120 km/h.
        serverWind = Math.max(0, Math.min(120, pkt.windKmh));
        // Only the sign of the horizontal component is kept. For example, windFromDeg 90 gives
        // sin(270°) = -1, which becomes -1. A sine between -0.2 and 1 becomes +1.
        serverDirX = Math.sin(Math.toRadians(pkt.windFromDeg + 180)) < -0.2 ? -1f : 1f;
        real = pkt.real;
        apply();
        System.out.println("[MUNDO] Tempo: " + Weather.name(pkt.state)
                + ", vento " + Math.round(pkt.windKmh) + " km/h"
                + (pkt.real ? " (real)" : " (sorteado)") + ".");
    }

    public static void apply() {
        // A negative override weather or speed, or a zero override direction, means "use the
        // server's value".
        state = EnvOverride.weather >= 0 ? EnvOverride.weather : serverState;
        windKmh = EnvOverride.windKmh >= 0f
                ? Math.min(120f, EnvOverride.windKmh)
                : serverWind;
        windDirX = EnvOverride.windDir != 0 ? (float) EnvOverride.windDir : serverDirX;
    }

    public static int serverState() { return serverState; }

    public static float serverWindKmh() { return serverWind; }
}
