package com.renrarel.shared.models;

/** Feste Bosstiary-Tabellen: Kategorien Rival/Tyrant/Calamity, Stufen-Schwellen,
 *  Punkte je Stufe und die Loot-Bonus-Kurve. */
public final class BosstiaryData {

    public static final int SLOTS = 2;
    public static final int SLOT2_POINTS = 1500;
    /** +25 % auf den Loot-Bonus ab der Gold-Stufe. */
    public static final int MASTERY_SLOT_BONUS = 25;
    public static final int BOOSTED_LOOT_BONUS = 250;
    public static final int BOOSTED_KILL_MULTIPLIER = 3;

    public static final String[] CATEGORY = {"Rival", "Tyrant", "Calamity"};
    /** Stufen-Schwellen: kills >= [bronze, silber, gold]. */
    public static final int[][] KILLS = {
        {25, 100, 300}, {5, 20, 60}, {1, 3, 5}};
    /** Punkte je erreichter Stufe pro Kategorie. */
    public static final int[][] POINTS = {
        {5, 15, 30}, {10, 30, 60}, {10, 30, 60}};
    /**
     * Indexed by the value stage() returns, where 0 means none.
     */
    public static final String[] STAGE = {"None", "Bronze", "Silver", "Gold"};

    /** Kategorien-Indizes. */
    public static final int BANE = 0;
    /**
     * These indices follow the order of CATEGORY, KILLS and POINTS.
     */
    public static final int ARCHFOE = 1;
    public static final int NEMESIS = 2;

    private BosstiaryData() { }

    public static int category(int typeId) {
        // Out-of-range ids clamp to the nearest category instead of failing.
        return Math.max(0, Math.min(2, typeId));
    }

    /** Erreichte Stufe (0 none, 1 Bronze, 2 Silver, 3 Gold) bei dieser Killzahl. */
    public static int stage(int typeId, int kills) {
        int[] t = KILLS[category(typeId)];
        // Checked from gold downwards. Example: a Tyrant with 25 kills reaches Silver.
        if (kills >= t[2]) return 3;
        if (kills >= t[1]) return 2;
        if (kills >= t[0]) return 1;
        return 0;
    }

    /** Summierte Punkte der Kategorie bis zur erreichten Stufe (0-3). */
    public static int pointsAt(int typeId, int stageTier) {
        int[] p = POINTS[category(typeId)];
        int sum = 0;
        // Cumulative, so a Rival at Gold gets 5 + 15 + 30 = 50. Tiers above 3 are capped, and zero
        // or negative tiers give 0.
        for (int s = 0; s < Math.min(3, stageTier); s++) {
            sum += p[s];
        }
        return sum;
    }

    /** Loot-Bonus in Prozent je Punktestand: linear bis 1250 Punkte, danach wurzelfoermig. */
    public static int lootBonus(long points) {
        if (points <= 250L) {
            return (int) (points / 10L + 25L);              // +25 .. +50
        }
        if (points < 1250L) {
            return (int) (points / 20.0 + 37.5);            // +50 .. +100
        }
        // The three branches meet: 250 points give 50 and 1250 points give 100. Example: 3250
        // points give 124.
        return (int) ((Math.sqrt((points - 1250L) / 5.0 * 8.0 + 81.0) - 9.0) * 0.5 + 100.0);
    }

    /** Inverse der Loot-Kurve: Punkte, die mindestens diesen Bonus liefern. */
    public static long pointsForBonus(int bonus) {
        if (bonus <= 25) return 0L;
        if (bonus <= 50) return 10L * bonus - 250L;            // lootBonus = 25 + pts/10
        if (bonus <= 100) return 20L * bonus - 750L;           // lootBonus = 37.5 + pts/20
        // Solves the square-root branch for points. Example: bonus 101 needs 1275 points.
        double a = bonus;
        // Umkehrung des wurzelfoermigen Astes.
        return (long) Math.ceil(2.5 * a * a - a * 477.5 + 24000.0);
    }

    /** Anzeige-Bonus in Prozent; ab der Gold-Stufe mit Mastery-Bonus. */
    public static int slotBonus(long points, int stage) {
        return lootBonus(points) + (stage >= 3 ? MASTERY_SLOT_BONUS : 0);
    }

    /** Standard-Kategorie aus dem Okkurrenz-Level: >=1000 Calamity,
     *  >=400 Tyrant, darunter Rival. */
    public static int defaultCategory(int occurrence) {
        if (occurrence >= 1000) return 2;
        if (occurrence >= 400) return 1;
        return 0;
    }

    /** Kosten, um ein Bosstiary-Ziel zu entfernen. */
    public static long removeCost(int slotsFreed) {
        // Two freed slots cost 100,000 and three cost 400,000.
        if (slotsFreed < 2) return 0L;
        return slotsFreed * 300_000L - 500_000L;
    }
}
