package com.renrarel.shared.models;

import java.util.ArrayList;
import java.util.List;

/** Die acht Segnungen Ravions.
 *
 *  Jede Segnung 2-8 bedeutet 8 % weniger Erfahrungs- und Skill-Verlust beim Tod.
 *  Ab Level 21 wird beim Tod je eine von jeder besessenen Segnung verbraucht.
 *  Fate's Reprieve (1) ist ein PvP-Schutz: toetet dich ein anderer Spieler, wird nur
 *  es verbraucht und alle anderen Segnungen bleiben erhalten. Unter Level 21 gilt
 *  pauschal eine Reduktion von 56 % und nichts wird verbraucht. */
public final class BlessingData {

    /**
     * Per-blessing lists hold COUNT + 1 slots. Index 0 is unused so that a blessing number indexes
     * directly.
     */
    public static final int COUNT = 8;
    public static final int ADVENTURER_LEVEL = 21;
    public static final double ALL_AT_ONCE_FACTOR = 1.1;
    public static final int DIAMONDS_ALL = 130;
    /**
     * toCsv and parse clamp with the literal 5, not with this constant, so both must change
     * together.
     */
    public static final int MAX_STACK = 5;
    public static final double REDUCTION_PER_BLESSING = 8.0;
    public static final int TWIST_OF_FATE = 1;
    public static final String RULES = "Blessings 2 to 8 each reduce the experience and skill loss on death by 8% "
        + "(all 7: -56%). When you die, one of each is used up. Below level 21 you have the adventurer's "
        + "blessing: you already lose 56% less and nothing is used up. Blessings never protect items.";
    /** 1 Fate's Reprieve (PvP-Schutz), 2 The Hermit's Insight, 3 The Ember of Rebirth,
     *  4 The Twin Suns' Grace, 5 The Spirit Aegis, 6 The Embrace of Ravion,
     *  7 Stoneheart (verstaerkt), 8 Ironblood (verstaerkt). */
    public static final String[] NAMES = {
        "", "Fate's Reprieve", "The Hermit's Insight", "The Ember of Rebirth",
        "The Twin Suns' Grace", "The Spirit Aegis", "The Embrace of Ravion",
        "Stoneheart", "Ironblood"};
    /**
     * Index 0 is a placeholder, as in NAMES and DIAMONDS, so the blessing number is the index.
     */
    public static final String[] DESCRIPTIONS = {
        "",
        "The PvP blessing. It does not reduce your loss by itself, but when another "
            + "player kills you only Fate's Reprieve is used up and all your other "
            + "blessings are kept. You need at least one other blessing to receive it.",
        "The insight of those who walk alone. Reduces the experience and skill loss on "
            + "death by 8%. VIP accounts only.",
        "An ember that rekindles from its own ashes. Reduces the experience and skill "
            + "loss on death by 8%.",
        "The grace of the twin suns guards your spirit. Reduces the experience and "
            + "skill loss on death by 8%.",
        "An aegis of spirit around your soul. Reduces the experience and skill loss on "
            + "death by 8%.",
        "The world itself holds you close. Reduces the experience and skill loss on "
            + "death by 8%.",
        "A heart of living stone that will not break. Enhanced blessing (higher price). "
            + "Reduces the experience and skill loss on death by 8%. VIP accounts only.",
        "Iron running through your veins. Enhanced blessing (higher price). Reduces the "
            + "experience and skill loss on death by 8%. VIP accounts only."};

    /** Segnungen, die nur VIP-Accounts erwerben duerfen. */
    public static final int[] VIP_ONLY = {2, 7, 8};
    /** Diamantenpreis je Segnung (Index = Segnung). */
    public static final int[] DIAMONDS = {0, 8, 15, 20, 15, 15, 15, 25, 25};

    public static boolean vipOnly(int b) {
        for (int v : VIP_ONLY) {
            if (v == b) return true;
        }
        return false;
    }

    /** Goldpreis einer Segnung je nach Level; verstaerkte Segnungen (7, 8) sind teurer. */
    public static long goldCost(int blessing, int level) {
        long base;
        // Fate's Reprieve ignores the enhanced rate and the level-120 break. Level 31 costs 2,200,
        // and the 50,000 cap is reached at level 270.
        if (blessing == 1) {
            // Fate's Reprieve: gedeckelt bei 50.000 Gold.
            base = level <= 30 ? 2000L : Math.min(50000L, 200L * (level - 20));
            return base;
        }
        boolean enhanced = enhanced(blessing);
        // Any other number, including out-of-range ones, is priced like a normal blessing. Level
        // 119 costs 19,800 and level 120 costs 20,000, so the tiers join almost seamlessly. Level
        // 150 costs 22,250, or 29,000 when enhanced.
        if (level <= 30) {
            base = 2000L;
        } else if (level < 120) {
            base = (enhanced ? 260L : 200L) * (level - 20);
        } else {
            base = (enhanced ? 26000L : 20000L) + (enhanced ? 100L : 75L) * (level - 120);
        }
        return base;
    }

    /** Anzahl der besessenen Verlust-Segnungen (2-8). */
    public static int lossCount(List<Integer> blessings) {
        int n = 0;
        // Counts distinct blessings owned, not stack sizes, and leaves out Fate's Reprieve, so the
        // maximum is 7.
        for (int b = 2; b <= COUNT; b++) {
            if (has(blessings, b)) n++;
        }
        return n;
    }

    /** Aktuelle Reduktion in Prozent (8 je besessener 2-8; unter Level 21 immer 7). */
    public static double reductionPercent(List<Integer> blessings, int level) {
        // Uses the literals 21 and 8.0 rather than ADVENTURER_LEVEL and REDUCTION_PER_BLESSING.
        // Example: three blessings at level 50 give 24 %, and any list below level 21 gives 56 %.
        int counted = level < 21 ? 7 : lossCount(blessings);
        return counted * 8.0;
    }

    // Helfer fuer die als List<Integer> modellierte Persistenz-Spalte.

    public static boolean has(List<Integer> blessings, int blessing) {
        // A null list, a short list or a null entry all count as not owned. The blessing number
        // must be non-negative.
        return blessings != null && blessing < blessings.size()
            && blessings.get(blessing) != null && blessings.get(blessing) > 0;
    }

    public static int count(List<Integer> blessings, int blessing) {
        // Returns the stored value unclamped; only toCsv and parse limit it to 0-5.
        return blessings == null || blessing >= blessings.size()
            || blessings.get(blessing) == null ? 0 : blessings.get(blessing);
    }

    /** Leere Segnungsliste (alle Plaetze 0). */
    public static ArrayList<Integer> empty() {
        ArrayList<Integer> list = new ArrayList<>();
        for (int i = 0; i <= COUNT; i++) list.add(0);
        return list;
    }

    /** Konsum-Regel beim Tod ab Level 21: je eine von jeder besessenen Segnung 2-8
     *  verblasst — ausser bei einem PvP-Tod, wo nur Fate's Reprieve (1) verblasst. */
    public static boolean consumeOnDeath(List<Integer> blessings, int level,
            boolean pvpKill) {
        // Mutates the list in place, so the list must support set(). Nothing is used up below
        // level 21.
        if (blessings == null || level < 21) return false;
        // A PvP death without Fate's Reprieve falls through to the normal rule below.
        if (pvpKill && has(blessings, 1)) {
            blessings.set(1, count(blessings, 1) - 1);
            return true;
        }
        // Stays false when no blessing 2-8 is owned, so a death with nothing to use up reports
        // false.
        boolean worn = false;
        for (int b = 2; b <= COUNT; b++) {
            if (has(blessings, b)) {
                blessings.set(b, count(blessings, b) - 1);
                worn = true;
            }
        }
        return worn;
    }

    /** Kompakter Spaltenwert: "count1,count2,...,count8". */
    public static String toCsv(List<Integer> blessings) {
        StringBuilder sb = new StringBuilder();
        for (int b = 1; b <= COUNT; b++) {
            // Slot 0 is never written, and a null list yields eight zeros.
            if (b > 1) sb.append(',');
            sb.append(Math.max(0, Math.min(5, count(blessings, b))));
        }
        return sb.toString();
    }

    public static ArrayList<Integer> parse(String csv) {
        ArrayList<Integer> list = empty();
        if (csv == null || csv.isBlank()) return list;
        String[] parts = csv.split(",");
        // Field i maps to blessing i + 1. Extra fields are ignored, and missing, empty or
        // non-numeric fields stay 0: "1,,7" gives counts 1, 0, 5.
        for (int i = 0; i < parts.length && i < COUNT; i++) {
            try {
                list.set(i + 1, Math.max(0, Math.min(5, Integer.parseInt(parts[i].trim()))));
            } catch (NumberFormatException ignored) {
                // defekter Wert -> bleibt 0
            }
        }
        return list;
    }

    public static boolean enhanced(int b) {
        return b == 7 || b == 8;
    }

    private BlessingData() { }
}
