package com.renrarel.client.world;

import com.renrarel.shared.WorldClock;

import java.util.TimeZone;

/**
 * The server-synced clock, kept as an offset from the local clock.
 */
public final class WorldTime {
    private WorldTime() { }

    /**
     * Volatile so that now() on any thread sees the latest sync and reads the long whole.
     */
    private static volatile long offsetMs;
    /** The last looked-up zone as {zoneId, TimeZone}, replaced as a whole. */
    private static volatile Object[] zoneCache = {null, null};

    /** Corrects the clock offset from the server's wall-clock timestamp. */
    public static void sync(long serverMillis) {
        offsetMs = serverMillis - System.currentTimeMillis();
    }

    /** The current shared wall-clock time in epoch milliseconds. */
    public static long now() {
        return System.currentTimeMillis() + offsetMs;
    }

    /** {@link #now} shifted so that its minute of day matches {@link EnvOverride#skyMinute}
     *  when that is set (non-negative); otherwise just {@link #now}. */
    public static long skyNow() {
        long now = now();
        int target = EnvOverride.skyMinute;
        if (target < 0) return now;
        int mine = minuteAt(now, WorldClock.zone());
        // Moves by at most half a day in either direction. For example, target 10 and mine 1430
        // give a delta of +20 minutes, not -1420.
        int delta = Math.floorMod(target - mine + 720, 1440) - 720; // shortest-way offset
        return now + (long) delta * 60_000L;
    }

    /** The minute of the day in {@code zoneId} at {@link #skyNow}. */
    public static int minuteOfDay(String zoneId) {
        return minuteAt(skyNow(), zoneId);
    }

    /** Minute of the day of {@code now} in {@code zoneId} (UTC if null), reusing the
     *  cached zone when the id matches the last one looked up. */
    private static int minuteAt(long now, String zoneId) {
        String id = zoneId == null ? "UTC" : zoneId;
        // Read once. The id and zone are swapped in as one array, so the pair can't mismatch
        // between threads.
        Object[] entry = zoneCache;
        TimeZone tz;
        if (id.equals(entry[0])) tz = (TimeZone) entry[1];
        else { tz = TimeZone.getTimeZone(id); zoneCache = new Object[] {id, tz}; }
        // getOffset includes daylight saving at that instant. floorMod keeps instants before the
        // epoch within 0..86,399,999 ms.
        long local = Math.floorMod(now + tz.getOffset(now), 86_400_000L);
        return (int) (local / 60_000L);
    }
}
