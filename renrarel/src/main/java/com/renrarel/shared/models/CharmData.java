/*
 * Fixed catalog of 25 charms: each charm's category, type, damage element, percentage, chance per
 * tier and cost per tier live in a Charm object with final fields, stored in ALL at the index
 * equal to its id. A static initializer fills every index from 0 to 24 when the class loads, and
 * get hands out entries after a bounds check. The remaining static methods compute gold costs for
 * removing or resetting from the player's level, and the echoes for the next upgrade from the
 * current upgrade tier.
 */
package com.renrarel.shared.models;

/** Feste Charm-Tabelle: 25 Charms mit Kategorie, Typ, Chancen und Kosten je Stufe. */
public final class CharmData {

    /**
     * Sizes ALL and bounds get; every charm id must lie below it, so a new id of 25 or more needs
     * this raised first.
     */
    public static final int COUNT = 25;

    /** Kategorien. */
    public static final int MINOR = 2;
    /**
     * major() compares against this value, while the static initializer passes the category as a
     * literal 1 or 2, so both must stay in step.
     */
    public static final int MAJOR = 1;

    /** Typen. */
    public static final int OFFENSIVE = 1;
    /**
     * The static initializer passes type codes as literals (1, 2 or 3), matching these constants.
     */
    public static final int DEFENSIVE = 2;
    public static final int PASSIVE = 3;

    /** Charm-IDs. */
    public static final int WOUND = 0;
    public static final int ENFLAME = 1;
    public static final int POISON = 2;
    public static final int FREEZE = 3;
    public static final int ZAP = 4;
    public static final int CURSE = 5;
    public static final int CRIPPLE = 6;
    public static final int PARRY = 7;
    public static final int DODGE = 8;
    public static final int ADRENALINE = 9;
    public static final int NUMB = 10;
    public static final int CLEANSE = 11;
    public static final int BLESS = 12;
    public static final int SCAVENGE = 13;
    public static final int GUT = 14;
    public static final int LOW_BLOW = 15;
    public static final int DIVINE = 16;
    public static final int VAMP = 17;
    public static final int VOID = 18;
    public static final int SAVAGE = 19;
    public static final int FATAL = 20;
    public static final int VOID_INVERSION = 21;
    /**
     * Ids double as indices into ALL; the last two, 23 and 24, are declared further down with
     * OVERPOWER and OVERFLUX.
     */
    public static final int CARNAGE = 22;

    /** Diamantenpreis der Charm Expansion. */
    public static final int CHARM_EXPANSION_DIAMONDS = 450;

    /** Charm-Slots ohne bzw. mit VIP. */
    public static final int SLOTS_FREE = 2;
    public static final int SLOTS_VIP = 6;
    /** Overpower und Overflux. */
    public static final int OVERPOWER = 23;
    /**
     * With these two, ids 0 to 24 are all in use, matching COUNT.
     */
    public static final int OVERFLUX = 24;

    /** Purify loescht eine negative Bedingung und schuetzt gegen Neu-Applikation. */
    public static final long CLEANSE_IMMUNE_MS = 11_000L;
    /** Dauer, in der die Kreatur nach Iron Grip nicht fliehen kann. */
    public static final long FATAL_HOLD_MS = 30_000L;
    /** Dauer der Paralyse bzw. der Haste von Second Wind. */
    public static final long PARALYZE_MS = 10_000L;
    public static final long HASTE_MS = 10_000L;

    /**
     * Value object for one charm. The chance and cost arrays are stored as passed, so every charm
     * built from CHANCE_TIERS or MINOR_COST refers to the same array.
     */
    public static final class Charm {
        public final int id;
        public final String name;
        /** 1 = Major, 2 = Minor. */
        public final int category;
        /** 1 = Offensive, 2 = Defensive, 3 = Passive. */
        public final int type;
        /** Element fuer Schaden, sonst null. */
        public final String element;
        /** Schaden in % oder 0. */
        public final double percent;
        /** Chance je Stufe 1-3 in % (Index 0-2). */
        public final double[] chance;
        /** Kosten je Stufe. */
        public final int[] cost;
        public final String description;

        /**
         * Package-private, so charms are created only by this package; the chance and cost arrays
         * are not copied.
         */
        Charm(int id, String name, int category, int type, String element,
                double percent, double[] chance, int[] cost, String description) {
            this.id = id;
            this.name = name;
            this.category = category;
            this.type = type;
            this.element = element;
            this.percent = percent;
            this.chance = chance;
            this.cost = cost;
            this.description = description;
        }

        /**
         * True only for category 1; Minor charms carry 2.
         */
        public boolean major() {
            return category == MAJOR;
        }

        /**
         * Tier 0 or below gives 0.0. Higher tiers are capped at 3 and shifted to a 0-based index:
         * Shackle at tier 2 reads chance[1] = 9.0, and tier 5 reads chance[2] = 12.0.
         */
        public double chanceAt(int untighness) {
            if (untighness <= 0) return 0.0;
            return chance[Math.min(3, untighness) - 1];
        }
    }

    /** Standard-Chancen je Stufe (%). */
    private static final double[] CHANCE_TIERS = {5.0, 10.0, 11.0};
    /** Kosten der Minor-Charms je Stufe. */
    private static final int[] MINOR_COST = {100, 150, 225};

    /** Alle Charms, nach ID. */
    public static final Charm[] ALL = new Charm[COUNT];
    static {
        // Argument order: id, display name, category (1 Major, 2 Minor), type (1 Offensive, 2
        // Defensive, 3 Passive), element or null, damage percent, chance per tier, cost per tier,
        // description.
        ALL[WOUND] = new Charm(WOUND, "Rend", 1, 1, "PHYSICAL", 5.0, CHANCE_TIERS, new int[]{240, 360, 1200},
            "Physical damage of 5% of the creature's max HP (max. 2x your level).");
        ALL[ENFLAME] = new Charm(ENFLAME, "Blaze", 1, 1, "FIRE", 5.0, CHANCE_TIERS, new int[]{400, 600, 2000},
            "Fire damage of 5% of the creature's max HP (max. 2x your level).");
        ALL[POISON] = new Charm(POISON, "Blight", 1, 1, "EARTH", 5.0, CHANCE_TIERS, new int[]{240, 360, 1200},
            "Earth damage of 5% of the creature's max HP (max. 2x your level).");
        ALL[FREEZE] = new Charm(FREEZE, "Rime", 1, 1, "ICE", 5.0, CHANCE_TIERS, new int[]{320, 480, 1600},
            "Ice damage of 5% of the creature's max HP (max. 2x your level).");
        ALL[ZAP] = new Charm(ZAP, "Jolt", 1, 1, "ENERGY", 5.0, CHANCE_TIERS, new int[]{320, 480, 1600},
            "Energy damage of 5% of the creature's max HP (max. 2x your level).");
        ALL[CURSE] = new Charm(CURSE, "Hex", 1, 1, "DEATH", 5.0, CHANCE_TIERS, new int[]{360, 540, 1800},
            "Death damage of 5% of the creature's max HP (max. 2x your level).");
        // Minor charms take their own 6/9/12 chances and the shared MINOR_COST of 100/150/225.
        ALL[CRIPPLE] = new Charm(CRIPPLE, "Shackle", 2, 1, null, 0.0, new double[]{6.0, 9.0, 12.0}, MINOR_COST,
            "Paralyses the creature for 10 seconds.");
        ALL[PARRY] = new Charm(PARRY, "Riposte", 1, 2, null, 0.0, CHANCE_TIERS, new int[]{400, 600, 2000},
            "Reflects the full damage of a hit back to the creature.");
        ALL[DODGE] = new Charm(DODGE, "Evade", 1, 2, null, 0.0, CHANCE_TIERS, new int[]{240, 360, 1200},
            "Dodges a hit of the creature completely.");
        ALL[ADRENALINE] = new Charm(ADRENALINE, "Second Wind", 2, 2, null, 0.0, new double[]{6.0, 9.0, 12.0}, MINOR_COST,
            "When hit, you get a strong haste for 10 seconds.");
        ALL[NUMB] = new Charm(NUMB, "Daze", 2, 2, null, 0.0, new double[]{6.0, 9.0, 12.0}, MINOR_COST,
            "When hit, the creature is paralysed for 10 seconds.");
        ALL[CLEANSE] = new Charm(CLEANSE, "Purify", 2, 2, null, 0.0, new double[]{6.0, 9.0, 12.0}, MINOR_COST,
            "Removes a negative condition and protects you from it for 11 seconds.");
        ALL[BLESS] = new Charm(BLESS, "Grace", 2, 3, null, 0.0, new double[]{6.0, 9.0, 12.0}, MINOR_COST,
            "Reduces the experience and skill loss when this creature kills you.");
        ALL[SCAVENGE] = new Charm(SCAVENGE, "Plunder", 2, 3, null, 0.0, new double[]{6.0, 9.0, 12.0}, MINOR_COST,
            "More gold from this creature.");
        ALL[GUT] = new Charm(GUT, "Harvest", 2, 3, null, 0.0, new double[]{6.0, 9.0, 12.0}, MINOR_COST,
            "Higher chance for this creature's loot.");
        // Passive Major charm with its own chance steps (4/8/9) and the highest cost row,
        // 800/1200/4000.
        ALL[LOW_BLOW] = new Charm(LOW_BLOW, "Weak Spot", 1, 3, null, 0.0, new double[]{4.0, 8.0, 9.0}, new int[]{800, 1200, 4000},
            "Extra critical hit chance against the creature.");
        ALL[DIVINE] = new Charm(DIVINE, "Sacred Fury", 1, 1, "HOLY", 5.0, CHANCE_TIERS, new int[]{600, 900, 3000},
            "Holy damage of 5% of the creature's max HP (max. 2x your level).");
        ALL[VAMP] = new Charm(VAMP, "Bloodbond", 2, 3, null, 0.0, new double[]{1.6, 2.4, 3.2}, MINOR_COST,
            "Extra life leech against the creature.");
        ALL[VOID] = new Charm(VOID, "Mana Siphon", 2, 3, null, 0.0, new double[]{0.8, 1.2, 1.6}, MINOR_COST,
            "Extra mana leech against the creature.");
        ALL[SAVAGE] = new Charm(SAVAGE, "Brutal Edge", 1, 3, null, 0.0, new double[]{20.0, 40.0, 44.0}, new int[]{800, 1200, 4000},
            "Extra critical damage against the creature.");
        ALL[FATAL] = new Charm(FATAL, "Iron Grip", 2, 3, null, 0.0, new double[]{30.0, 45.0, 60.0}, MINOR_COST,
            "The creature can't flee for 30 seconds after your hit.");
        ALL[VOID_INVERSION] = new Charm(VOID_INVERSION, "Mana Reversal", 2, 3, null, 0.0, new double[]{20.0, 30.0, 40.0}, MINOR_COST,
            "Mana lost to this creature's hits through Mana Ward turns into mana gain.");
        // Uses 15 percent and its own 10/20/22 chances, unlike the 5 percent element charms.
        ALL[CARNAGE] = new Charm(CARNAGE, "Death Burst", 1, 1, "PHYSICAL", 15.0, new double[]{10.0, 20.0, 22.0}, new int[]{600, 900, 3000},
            "On kill, deals 15% of its max HP to the creatures next to it (max. 6x your level).");
        ALL[OVERPOWER] = new Charm(OVERPOWER, "Crushing Might", 1, 1, "PHYSICAL", 5.0, CHANCE_TIERS, new int[]{600, 900, 3000},
            "Physical damage of 5% of your max HP (max. 8% of the creature's max HP).");
        // The last entry fills index 24, so every slot of ALL is non-null after the static block.
        ALL[OVERFLUX] = new Charm(OVERFLUX, "Mana Surge", 1, 1, "PHYSICAL", 2.5, CHANCE_TIERS, new int[]{600, 900, 3000},
            "Physical damage of 2.5% of your max mana (max. 8% of the creature's max HP).");
    }

    public static Charm get(int id) {
        // Returns null for ids below 0 or from 25 up; within range the result is never null,
        // because the static block assigns every index.
        return id < 0 || id >= COUNT ? null : ALL[id];
    }

    /** Entfernen-Kosten (Gold): 100 je Level; 75 % davon bei Rabatt. */
    public static long removeCost(int playerLevel, boolean cheapTarget) {
        // Widening to long before multiplying keeps high levels from overflowing int. Level 200
        // costs 20,000; with the discount, 20,000 * 75 / 100 = 15,000, and integer division drops
        // any remainder.
        long base = (long) playerLevel * 100L;
        return cheapTarget ? base * 75 / 100 : base;
    }

    /** Reset-Kosten: 100.000 Gold, ab Level 101 zusaetzlich 11.000 je Level; 75 % davon bei Rabatt. */
    public static long resetCost(int playerLevel, boolean beryliumPayment) {
        // The surcharge covers the whole level, not only the levels above 100: level 100 costs
        // 100,000, while level 101 costs 101 * 11,000 + 100,000 = 1,211,000, or 908,250 at 75
        // percent.
        long gold = (playerLevel > 100 ? playerLevel * 11_000L : 0L) + 100_000L;
        return beryliumPayment ? gold * 75 / 100 : gold;
    }

    /** Echoes fuer das naechste Upgrade ab der aktuellen Stufe. */
    public static int echoesForUpgrade(int currentUpgrade) {
        int perLevel = currentUpgrade * 25;
        // Equals 25u² + 25u + 50 for current upgrade u: u = 1 gives 25 + 25 + 50 = 100, u = 3
        // gives 225 + 75 + 50 = 350, and u = 0 gives 50.
        return currentUpgrade * perLevel + perLevel + 50;   // 100 / 200 / 350
    }

    private CharmData() { }
}
