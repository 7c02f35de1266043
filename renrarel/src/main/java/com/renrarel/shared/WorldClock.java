/*
 * Holds one process-wide time zone and location and computes the sun's altitude from a UTC
 * timestamp with a low-precision solar position formula. configure stores the zone and coordinates
 * in static volatile fields. The accessors zone, latitude and longitude first call ensure, which
 * falls back to the system default zone, with coordinates looked up from that zone, when nothing
 * was configured. isNightNow and packet read the location through those accessors, so the first
 * use of either also triggers that default. coordsForZone maps a zone id to coordinates: exactly
 * for table entries, and from the UTC offset otherwise.
 */
package com.renrarel.shared;

import java.time.Instant;
import java.time.ZoneId;
import java.util.Locale;
import java.util.Map;

/** Die globale Weltuhr: Zeitzone und Standort kommen zentral vom Server.
 *  Daraus wird der Sonnenstand berechnet; "nachts" gilt unter -6 Grad Sonnenhoehe. */
public final class WorldClock {

    /**
     * Compared strictly in isNight, so an altitude of exactly -6.0 degrees still counts as not
     * night.
     */
    public static final double NIGHT_ALTITUDE = -6.0;
    public static final double DAY_ALTITUDE = 6.0;

    /**
     * Shared state written only by configure; zoneId stays null and the coordinates stay NaN until
     * the first configure call, which ensure triggers before any accessor returns them.
     */
    private static volatile String zoneId;
    private static volatile double latitude = Double.NaN;
    private static volatile double longitude = Double.NaN;
    /**
     * Written last in configure, so a thread that reads it as true through this volatile field
     * also sees the zone and coordinates written before it.
     */
    private static volatile boolean configured;

    /** Bekannte IANA-Zonen → {Breite, Laenge}. Fremde Zonen
     *  fallen auf einen laengengenauen Naeherungsstandort zurueck. */
    private static final Map<String, double[]> ZONES = Map.ofEntries(
        Map.entry("america/sao_paulo", new double[] {-23.55, -46.63}),
        Map.entry("america/rio_branco", new double[] {-9.97, -67.81}),
        Map.entry("america/manaus", new double[] {-3.12, -60.02}),
        Map.entry("america/porto_velho", new double[] {-8.76, -63.90}),
        Map.entry("america/cuiaba", new double[] {-15.60, -56.10}),
        Map.entry("america/campo_grande", new double[] {-20.47, -54.62}),
        Map.entry("america/belem", new double[] {-1.46, -48.50}),
        Map.entry("america/fortaleza", new double[] {-3.73, -38.53}),
        Map.entry("america/recife", new double[] {-8.05, -34.88}),
        Map.entry("america/bahia", new double[] {-12.97, -38.50}),
        Map.entry("america/argentina/buenos_aires", new double[] {-34.60, -58.38}),
        Map.entry("america/santiago", new double[] {-33.45, -70.67}),
        Map.entry("america/montevideo", new double[] {-34.90, -56.16}),
        Map.entry("america/bogota", new double[] {4.71, -74.07}),
        Map.entry("america/lima", new double[] {-12.05, -77.04}),
        Map.entry("america/mexico_city", new double[] {19.43, -99.13}),
        Map.entry("america/new_york", new double[] {40.71, -74.01}),
        Map.entry("america/toronto", new double[] {43.65, -79.38}),
        Map.entry("america/chicago", new double[] {41.88, -87.63}),
        Map.entry("america/denver", new double[] {39.74, -104.99}),
        Map.entry("america/los_angeles", new double[] {34.05, -118.24}),
        Map.entry("europe/berlin", new double[] {50.11, 8.68}),
        Map.entry("europe/london", new double[] {51.51, -0.13}),
        Map.entry("europe/paris", new double[] {48.86, 2.35}),
        Map.entry("europe/amsterdam", new double[] {52.37, 4.90}),
        Map.entry("europe/brussels", new double[] {50.85, 4.35}),
        Map.entry("europe/madrid", new double[] {40.42, -3.70}),
        Map.entry("europe/lisbon", new double[] {38.72, -9.14}),
        Map.entry("europe/rome", new double[] {41.90, 12.50}),
        Map.entry("europe/vienna", new double[] {48.21, 16.37}),
        Map.entry("europe/warsaw", new double[] {52.23, 21.01}),
        Map.entry("europe/stockholm", new double[] {59.33, 18.07}),
        Map.entry("europe/helsinki", new double[] {60.17, 24.94}),
        Map.entry("europe/moscow", new double[] {55.76, 37.62}),
        Map.entry("asia/tokyo", new double[] {35.68, 139.69}),
        Map.entry("asia/singapore", new double[] {1.35, 103.82}),
        Map.entry("australia/sydney", new double[] {-33.87, 151.21}),
        Map.entry("utc", new double[] {51.48, 0.0}),  // Greenwich
        Map.entry("etc/utc", new double[] {51.48, 0.0}));

    private WorldClock() { }

    /** Sonnenhoehe in Grad fuer eine Weltzeit (ms) am Ort lat/lon. */
    public static double sunAltitude(long epochMs, double lat, double lon) {
        // Fractional, and negative for times before the epoch; every term below is linear in it.
        double n = epochMs / 86_400_000.0 - 10957.5;     // Tage seit J2000
        // Mean anomaly of the sun in degrees, then radians; values beyond 360 do no harm because
        // only its sine is used.
        double g = Math.toRadians(0.98560028 * n + 357.529);
        // Ecliptic longitude: the mean longitude plus the two-term equation of centre built from
        // the mean anomaly g.
        double eclipticLon = Math.toRadians(0.98564736 * n + 280.459 + Math.sin(g) * 1.915
            + Math.sin(g * 2.0) * 0.020);
        double obliquity = Math.toRadians(23.439 - 0.00000036 * n);
        // Right ascension and declination from ecliptic longitude and obliquity; atan2 keeps ra in
        // the correct quadrant, within -pi to pi.
        double ra = Math.atan2(Math.cos(obliquity) * Math.sin(eclipticLon), Math.cos(eclipticLon));
        double dec = Math.asin(Math.sin(obliquity) * Math.sin(eclipticLon));
        // Greenwich mean sidereal time in hours. The % operator keeps the sign of n, so before the
        // epoch the value is negative, which the cosine below tolerates; at n = 0 it is about
        // 18.70 h.
        double gmst = (n * 24.06570982441908 + 18.697374558) % 24.0;
        // Local hour angle: sidereal hours plus the east-positive longitude in hours, scaled back
        // to degrees, converted to radians, minus ra. For Sao Paulo, lon -46.63 shifts the
        // sidereal time by about -3.11 h.
        double hourAngle = Math.toRadians((gmst + lon / 15.0) * 15.0) - ra;
        double latRad = Math.toRadians(lat);
        // Standard relation sin(alt) = sin(lat) sin(dec) + cos(lat) cos(dec) cos(H); asin then
        // yields -90 to 90 degrees.
        double sinAlt = Math.sin(latRad) * Math.sin(dec)
            + Math.cos(latRad) * Math.cos(dec) * Math.cos(hourAngle);
        return Math.toDegrees(Math.asin(sinAlt));
    }

    /** Nacht, sobald die Sonne unter -6 Grad steht. */
    public static boolean isNight(long epochMs, double lat, double lon) {
        return sunAltitude(epochMs, lat, lon) < NIGHT_ALTITUDE;
    }

    /** {Breite, Laenge} fuer eine Zone — bekannte Zonen exakt, alles andere
     *  ueber den UTC-Offset der Zone (Naehe des Zonenmeridians, Breite unbekannt). */
    public static double[] coordsForZone(String zone) {
        // Lookup is case-insensitive through Locale.ROOT lower-casing, so Europe/Berlin matches
        // europe/berlin; a null zone skips the table.
        double[] coords = zone != null ? ZONES.get(zone.toLowerCase(Locale.ROOT)) : null;
        if (coords != null) {
            // Returned as a copy, so a caller that changes the result does not alter the ZONES
            // entry.
            return coords.clone();
        }
        try {
            // The offset is taken at the current instant, so for zones with daylight saving the
            // estimated longitude moves with the season. Example: Asia/Kolkata is not in the
            // table; offset +5.5 h gives {20.0, 82.5}.
            double offsetHours = ZoneId.of(zone).getRules()
                .getOffset(Instant.now()).getTotalSeconds() / 3600.0;
            return new double[] {20.0, offsetHours * 15.0};
        } catch (RuntimeException e) {
            return new double[] {20.0, 0.0};
        }
    }

    /** Zeitzone/Standort setzen. Ungueltiger Standort → aus der Zonentabelle abgeleitet;
     *  fremde Zonen → UTC-Offset-Naeherung. */
    public static void configure(String zone, double lat, double lon) {
        // A null or blank zone falls back to the JVM default zone id.
        if (zone == null || zone.isBlank()) {
            zone = ZoneId.systemDefault().getId();
        }
        // Caller coordinates are kept only when both are finite and within ±90 and ±180. NaN, as
        // ensure passes, or for example lat 95, sends the zone through coordsForZone instead.
        double[] coords = (Double.isFinite(lat) && Double.isFinite(lon)
            && Math.abs(lat) <= 90.0 && Math.abs(lon) <= 180.0)
            ? new double[] {lat, lon}
            : coordsForZone(zone);
        zoneId = zone;
        latitude = coords[0];
        longitude = coords[1];
        configured = true;
    }

    /** Systemzone als Default, falls noch nicht konfiguriert. */
    private static void ensure() {
        if (!configured) {
            // NaN coordinates force the location to be derived from the zone.
            configure(null, Double.NaN, Double.NaN);
        }
    }

    public static String zone() {
        ensure();
        return zoneId;
    }

    public static double latitude() {
        ensure();
        return latitude;
    }

    public static double longitude() {
        ensure();
        return longitude;
    }

    public static boolean isNightNow() {
        // Evaluated at the current system time for the configured or default location.
        return isNight(System.currentTimeMillis(), latitude(), longitude());
    }

    /** Zeit-Snapshot fuer die Clients. */
    public static NetworkHelper.WorldClockPacket packet() {
        NetworkHelper.WorldClockPacket w = new NetworkHelper.WorldClockPacket();
        // Server wall-clock time at packet creation; zone and coordinates come through the
        // accessors, so an unconfigured clock receives its defaults here.
        w.serverNowMs = System.currentTimeMillis();
        w.zoneId = zone();
        w.latitude = latitude();
        w.longitude = longitude();
        return w;
    }
}
