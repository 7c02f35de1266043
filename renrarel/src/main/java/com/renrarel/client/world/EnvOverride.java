package com.renrarel.client.world;

import com.renrarel.client.BuildInfo;

/**
 * Dev-only environment overrides. Each pinned value is "unset" by default
 * ({@code -1} / {@code null}) and the matching setter pins it;
 * {@link #clear()} resets them all. {@link WeatherState} applies the weather
 * and wind pins.
 *
 * <p>Dev-gated itself, not just by callers: every setter is a no-op outside
 * dev runs.
 */
public final class EnvOverride {
    private EnvOverride() {
    }

    /** Gate for every setter below. */
    private static final boolean ON = BuildInfo.isDev();

    /** Pinned weather, or -1. */
    public static volatile int weather = -1;
    /** Pinned wind speed in km/h, or -1. */
    public static volatile float windKmh = -1f;
    /** Pinned wind direction, or 0. */
    public static volatile int windDir = 0;
    /** Pinned clock minute of day [0,1440), or -1. */
    public static volatile int skyMinute = -1;
    /** Pinned biome, or null to follow the position. */
    public static volatile Biome biome;
    public static volatile Biome biomeAuto;
    /** Pinned indoor state, or -1 when unset. */
    public static volatile int indoor = -1;
    public static volatile float coverNear = 1f;
    public static volatile float shelter;
    public static volatile boolean indoorAuto;

    /** Pending on-demand lightning bolt; cleared as it is taken. */
    private static volatile boolean bolt;

    /** Request an on-demand lightning bolt. No-op outside dev runs. */
    public static void boltNow() {
        if (ON) bolt = true;
    }

    /** Consume the pending bolt (true once). */
    static boolean takeBolt() {
        // Returns true once per request, then false until boltNow runs again.
        if (!bolt) return false;
        bolt = false;
        return true;
    }

    /** Pin the weather and reapply it. No-op outside dev runs. */
    public static void setWeather(int beat) {
        if (!ON) return;
        weather = beat;
        WeatherState.apply();
    }

    /** Pin the wind speed and direction and reapply the weather. No-op outside dev runs. */
    public static void setWind(float kmh, int dirDeg) {
        if (!ON) return;
        windKmh = kmh;
        // Direction has no unset value; 0 serves as the default.
        windDir = dirDeg;
        WeatherState.apply();
    }

    /** Pin the clock's minute-of-day (negative clears the pin). */
    public static void setSkyMinute(int minute) {
        // Wraps into one day: 1500 becomes 60 and 1440 becomes 0. Any negative value clears the
        // pin.
        if (ON) skyMinute = minute < 0 ? -1 : Math.floorMod(minute, 1440);
    }

    /** Pin the biome (null = position-driven). */
    public static void setBiome(Biome b) {
        if (ON) biome = b;
    }

    /** Pin the indoor state (-1 = unset). */
    public static void setIndoor(int state) {
        if (ON) indoor = state;
    }

    /** Forget every override and reapply the weather. */
    public static void clear() {
        // Not gated by ON. biomeAuto, coverNear, shelter and indoorAuto are left as they are.
        weather = -1;
        windKmh = -1f;
        windDir = 0;
        skyMinute = -1;
        biome = null;
        indoor = -1;
        bolt = false;
        WeatherState.apply();
    }
}
