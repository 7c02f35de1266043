/*
 * Holds static gem tables (item ids per gem and quality, gold and fragment costs, grade
 * multipliers), a catalog of basic properties and a catalog of supreme properties, and turns
 * catalog ids into display text. Each catalog is filled by a static initializer whose order of
 * calls sets the ids, so an entry's id is its list index and basicText and supremeText look
 * entries up by that index. Grades pass through clampGrade before indexing GRADE_MULT, so an
 * out-of-range grade uses the nearest valid grade. The helpers pct and fmt format numbers with
 * Locale.US, so the decimal separator is always a dot.
 */
package com.renrarel.shared.models;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Gem catalog tables and the text helpers that describe gem properties.
 */
public final class GemData {

    /**
     * The private constructor means the class is only used through its static members.
     */
    private GemData() {
    }

    // Gem qualities.
    public static final int LESSER = 0;
    public static final int REGULAR = 1;
    public static final int GREATER = 2;

    // Creature categories and their gem drop odds.
    public static final int CAT_INFLUENCED = 0;
    public static final int CAT_FIENDISH = 1;
    public static final int CAT_ARCHFOE = 2;
    public static final int INFLUENCED_ODDS = 40;
    public static final int FIENDISH_ODDS = 400;

    // Element keys used by basic properties.
    public static final String PHYSICAL = "PHYSICAL";
    public static final String HOLY = "HOLY";
    public static final String DEATH = "DEATH";
    public static final String FIRE = "FIRE";
    public static final String EARTH = "EARTH";
    public static final String ICE = "ICE";
    public static final String ENERGY = "ENERGY";
    public static final String MANADRAIN = "MANADRAIN";
    public static final String LIFEDRAIN = "LIFEDRAIN";

    /**
     * These two item ids are the first element of each DISMANTLE row.
     */
    public static final int LESSER_FRAGMENT = 46625;
    public static final int GREATER_FRAGMENT = 46626;

    // Gem item ids per gem id; index 0 = lesser, 1 = regular, 2 = greater.
    private static final int[][] GEM_ITEM = {
            {0, 0, 0},
            {44608, 44609, 44610},
            {44611, 44612, 44613},
            {44605, 44606, 44607},
            {44602, 44603, 44604},
            {49371, 49372, 49373}
    };

    /**
     * Out-of-range gem ids or qualities return 0 instead of throwing, so row 0 of GEM_ITEM is
     * never read; for example gemItem(2, 1) returns 44612.
     */
    public static int gemItem(int gemId, int quality) {
        if (gemId < 1 || gemId > 5 || quality < LESSER || quality > GREATER) {
            return 0;
        }
        return GEM_ITEM[gemId][quality];
    }

    /**
     * Linear scan of rows 1 to 5 that returns {gemId, quality} for the first match, or null when
     * nothing matches; row 0 is skipped, so item id 0 yields null. For example 44606 yields {3,
     * 1}.
     */
    public static int[] gemOfItem(int itemId) {
        for (int gemId = 1; gemId <= 5; gemId++) {
            for (int quality = 0; quality < 3; quality++) {
                if (GEM_ITEM[gemId][quality] == itemId) {
                    return new int[]{gemId, quality};
                }
            }
        }
        return null;
    }

    // Wheel vessel positions per domain.
    public static final int[][] VESSELS = {{3, 7, 15}, {5, 10, 18}, {19, 27, 32}, {22, 30, 34}};

    /**
     * Counts the vessels of one domain for which WheelData.isFull reports true, giving 0 to 3;
     * domain must be 0 to 3 or the array index throws.
     */
    public static int filledVessels(int[] gems, int domain) {
        int filled = 0;
        for (int vessel : VESSELS[domain]) {
            if (WheelData.isFull(gems, vessel)) {
                filled++;
            }
        }
        return filled;
    }

    /**
     * Top valid index of GRADE_MULT and GRADE_NAMES; clampGrade caps grades at this value.
     */
    public static final int MAX_GRADE = 3;

    public static final String[] QUALITY_NAMES = {"Lesser", "Regular", "Greater"};

    // Gold cost to reveal a gem, by quality.
    public static final long[] REVEAL_COST = {125_000L, 1_000_000L, 6_000_000L};

    // Gold cost to switch a gem, by quality.
    public static final long[] SWITCH_COST = {125_000L, 250_000L, 500_000L};

    // Dismantle yield by quality, starting with the fragment item id.
    public static final int[][] DISMANTLE = {
            {LESSER_FRAGMENT, 1, 5},
            {LESSER_FRAGMENT, 2, 10},
            {GREATER_FRAGMENT, 1, 5}
    };

    // Basic upgrade: {gold, fragments} per target grade II/III/IV.
    public static final long[][] BASIC_UPGRADE = {
            {2_000_000L, 5},
            {5_000_000L, 15},
            {30_000_000L, 30}
    };

    // Supreme upgrade: {gold, fragments} per target grade II/III/IV.
    public static final long[][] SUPREME_UPGRADE = {
            {5_000_000L, 5},
            {12_000_000L, 15},
            {75_000_000L, 30}
    };

    // Multiplier applied to basic and supreme property values per grade (index 0..3).
    public static final double[] GRADE_MULT = {1.0, 1.1, 1.2, 1.5};

    public static final String[] GRADE_NAMES = {"I", "II", "III", "IV"};

    /**
     * Negative values (weaknesses) come back unchanged, so grade never enlarges a weakness;
     * positive values are multiplied and truncated toward zero, e.g. 300 at grade 3 gives 450.
     */
    public static int scaled(int baseHundredths, int grade) {
        if (baseHundredths < 0) {
            return baseHundredths;
        }
        return (int) (baseHundredths * GRADE_MULT[clampGrade(grade)]);
    }

    /**
     * Clamps to 0..MAX_GRADE, so -2 becomes 0 and 7 becomes 3.
     */
    public static int clampGrade(int grade) {
        return Math.max(0, Math.min(MAX_GRADE, grade));
    }

    /**
     * Basic id of "Mitigation Multiplier"; that entry has no element, so basicText needs this id
     * to show its value.
     */
    public static final int MITIGATION = 30;

    // Modifier 0 needs one filled vessel, modifier 1 two and a regular gem, modifier 2 three and a greater gem.
    public static boolean modActive(int quality, int count, int modifier) {
        // Modifier 0 ignores quality, and any modifier other than 0 or 1 falls to the greater-gem
        // rule; quality 1 with count 3 and modifier 2 gives false.
        if (modifier == 0) {
            return count >= 1;
        }
        if (modifier == 1) {
            return count >= 2 && quality >= 1;
        }
        return count >= 3 && quality == 2;
    }

    /**
     * Must stay declared above the static block that fills it, because static initializers run in
     * textual order and addBasic would otherwise hit a null list.
     */
    public static final List<Basic> BASIC = new ArrayList<>();

    private static void addBasic(String name, String r1, int v1, String r2, int v2,
                                 int vocKind) {
        // The id is the list size before adding, so it equals the index; inserting or removing a
        // call below shifts every later id, including MITIGATION and the ids listed in SLOT1 and
        // SLOT2.
        BASIC.add(new Basic(BASIC.size(), name, r1, v1, r2, v2, vocKind));
    }

    static {
        // The order defines the basic ids.
        addBasic("Physical Resistance", "PHYSICAL", 100, null, 0, 0);
        addBasic("Holy Resistance", "HOLY", 100, null, 0, 0);
        addBasic("Death Resistance", "DEATH", 100, null, 0, 0);
        addBasic("Fire Resistance", "FIRE", 200, null, 0, 0);
        addBasic("Earth Resistance", "EARTH", 200, null, 0, 0);
        addBasic("Ice Resistance", "ICE", 200, null, 0, 0);
        addBasic("Energy Resistance", "ENERGY", 200, null, 0, 0);
        addBasic("Holy Resistance, Death Weakness", "HOLY", 150, "DEATH", -100, 0);
        addBasic("Death Resistance, Holy Weakness", "DEATH", 150, "HOLY", -100, 0);
        addBasic("Fire and Earth Resistance", "FIRE", 100, "EARTH", 100, 0);
        addBasic("Fire and Ice Resistance", "FIRE", 100, "ICE", 100, 0);
        addBasic("Fire and Energy Resistance", "FIRE", 100, "ENERGY", 100, 0);
        addBasic("Earth and Ice Resistance", "EARTH", 100, "ICE", 100, 0);
        addBasic("Earth and Energy Resistance", "EARTH", 100, "ENERGY", 100, 0);
        addBasic("Ice and Energy Resistance", "ICE", 100, "ENERGY", 100, 0);
        addBasic("Fire Resistance, Earth Weakness", "FIRE", 300, "EARTH", -200, 0);
        addBasic("Fire Resistance, Ice Weakness", "FIRE", 300, "ICE", -200, 0);
        addBasic("Fire Resistance, Energy Weakness", "FIRE", 300, "ENERGY", -200, 0);
        addBasic("Earth Resistance, Fire Weakness", "EARTH", 300, "FIRE", -200, 0);
        addBasic("Earth Resistance, Ice Weakness", "EARTH", 300, "ICE", -200, 0);
        addBasic("Earth Resistance, Energy Weakness", "EARTH", 300, "ENERGY", -200, 0);
        addBasic("Ice Resistance, Earth Weakness", "ICE", 300, "EARTH", -200, 0);
        addBasic("Ice Resistance, Fire Weakness", "ICE", 300, "FIRE", -200, 0);
        addBasic("Ice Resistance, Energy Weakness", "ICE", 300, "ENERGY", -200, 0);
        addBasic("Energy Resistance, Earth Weakness", "ENERGY", 300, "EARTH", -200, 0);
        addBasic("Energy Resistance, Ice Weakness", "ENERGY", 300, "ICE", -200, 0);
        addBasic("Energy Resistance, Fire Weakness", "ENERGY", 300, "FIRE", -200, 0);
        addBasic("Mana Drain Resistance", "MANADRAIN", 300, null, 0, 0);
        addBasic("Life Drain Resistance", "LIFEDRAIN", 300, null, 0, 0);
        addBasic("Mana and Life Drain Resistance", "MANADRAIN", 150, "LIFEDRAIN", 150, 0);
        // Its 500 has no element, so it only appears through the MITIGATION branch of basicText.
        addBasic("Mitigation Multiplier", null, 500, null, 0, 0);
        // These entries carry no element and no value, so their text comes only from vocationStats
        // and is empty for vocation 0.
        addBasic("Vocation Hit Points", null, 0, null, 0, 1);
        addBasic("Vocation Mana", null, 0, null, 0, 3);
        addBasic("Vocation Speed", null, 0, null, 0, 5);
        addBasic("Mana, Fire Resistance", "FIRE", 100, null, 0, 4);
        addBasic("Mana, Energy Resistance", "ENERGY", 100, null, 0, 4);
        addBasic("Mana, Earth Resistance", "EARTH", 100, null, 0, 4);
        addBasic("Mana, Ice Resistance", "ICE", 100, null, 0, 4);
        addBasic("Hit Points, Fire Resistance", "FIRE", 100, null, 0, 2);
        addBasic("Hit Points, Energy Resistance", "ENERGY", 100, null, 0, 2);
        addBasic("Hit Points, Earth Resistance", "EARTH", 100, null, 0, 2);
        addBasic("Hit Points, Ice Resistance", "ICE", 100, null, 0, 2);
        addBasic("Hit Points, Mana and Speed", null, 0, null, 0, 7);
        addBasic("Speed, Fire Resistance", "FIRE", 100, null, 0, 6);
        addBasic("Speed, Energy Resistance", "ENERGY", 100, null, 0, 6);
        addBasic("Speed, Earth Resistance", "EARTH", 100, null, 0, 6);
        addBasic("Speed, Ice Resistance", "ICE", 100, null, 0, 6);
    }

    // Basic ids available per basic slot.
    public static final int[] SLOT1 = {3, 5, 6, 4, 30, 31, 32, 33, 38, 41, 39, 40, 34, 35, 36, 37, 43, 44, 45, 46};
    /**
     * Entries are indexes into BASIC listed in choice order rather than id order.
     */
    public static final int[] SLOT2 = {3, 5, 6, 4, 0, 1, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21,
            22, 23, 24, 25, 26, 27, 28, 29, 30};

    // Vocation scaling kinds (how basic stats scale by vocation).
    public static final int V_NONE = 0;
    public static final int V_HP = 1;
    public static final int V_HP_RES = 2;
    public static final int V_MANA = 3;
    public static final int V_MANA_RES = 4;
    public static final int V_SPEED = 5;
    public static final int V_SPEED_RES = 6;
    public static final int V_MIXED = 7;

    /**
     * Each table has six entries indexed by the clamped vocation; index 0 is zero in all of them,
     * so vocation 0 gains no stats.
     */
    private static final int[] VOC_HP = {0, 100, 100, 200, 300, 200};
    private static final int[] VOC_HP_RES = {0, 50, 50, 100, 150, 100};
    private static final int[] VOC_MANA = {0, 600, 600, 300, 100, 200};
    private static final int[] VOC_MANA_RES = {0, 300, 300, 150, 50, 100};
    private static final int[] VOC_SPEED = {0, 4, 4, 8, 10, 10};
    private static final int[] VOC_SPEED_RES = {0, 2, 2, 4, 5, 5};
    private static final int[] MIXED_HP = {0, 50, 50, 100, 150, 100};
    private static final int[] MIXED_MANA = {0, 150, 150, 100, 50, 50};
    private static final int[] MIXED_SPEED = {0, 0, 0, 0, 3, 0};

    /**
     * Picks the hp, mana and speed bases from vocKind, multiplies all three by the grade
     * multiplier and truncates; a vocKind matching no case leaves all three at 0. For V_MIXED,
     * vocation 4 and grade 3 the result is {225, 75, 4}, the speed 4.5 being cut to 4.
     */
    public static int[] vocationStats(Basic basic, int vocation, int grade) {
        int v = Math.max(0, Math.min(5, vocation));
        int hp = 0;
        int mana = 0;
        int speed = 0;
        switch (basic.vocKind) {
            case V_HP -> hp = VOC_HP[v];
            case V_HP_RES -> hp = VOC_HP_RES[v];
            case V_MANA -> mana = VOC_MANA[v];
            case V_MANA_RES -> mana = VOC_MANA_RES[v];
            case V_SPEED -> speed = VOC_SPEED[v];
            case V_SPEED_RES -> speed = VOC_SPEED_RES[v];
            case V_MIXED -> {
                hp = MIXED_HP[v];
                mana = MIXED_MANA[v];
                speed = MIXED_SPEED[v];
            }
            case V_NONE -> {}
        }
        double m = GRADE_MULT[clampGrade(grade)];
        return new int[]{(int) (hp * m), (int) (mana * m), (int) (speed * m)};
    }

    /**
     * Ids outside BASIC give "-"; otherwise it joins non-zero vocation stats and then either
     * mitigation or element parts with ", ". For id 38, vocation 4 and grade 0 the result is "+150
     * HP, +1% fire"; an entry with only vocation stats gives an empty string for vocation 0.
     */
    public static String basicText(int basicId, int vocation, int grade) {
        if (basicId < 0 || basicId >= BASIC.size()) {
            return "-";
        }
        Basic basic = BASIC.get(basicId);
        List<String> parts = new ArrayList<>();
        int[] stats = vocationStats(basic, vocation, grade);
        // Only positive stats are listed, so a zero stat adds nothing.
        if (stats[0] > 0) {
            parts.add("+" + stats[0] + " HP");
        }
        if (stats[1] > 0) {
            parts.add("+" + stats[1] + " mana");
        }
        if (stats[2] > 0) {
            parts.add("+" + stats[2] + " speed");
        }
        if (basicId == MITIGATION) {
            parts.add("+" + pct(scaled(basic.val1, grade)) + " mitigation");
        } else {
            if (basic.res1 != null) {
                parts.add(signed(scaled(basic.val1, grade)) + " " + elementLabel(basic.res1));
            }
            if (basic.res2 != null) {
                parts.add(signed(scaled(basic.val2, grade)) + " " + elementLabel(basic.res2));
            }
        }
        return String.join(", ", parts);
    }

    /**
     * Adds "+" for zero and positive values; negative values already get their "-" from pct, e.g.
     * -200 gives "-2%".
     */
    private static String signed(int hundredths) {
        return (hundredths >= 0 ? "+" : "") + pct(hundredths);
    }

    /**
     * Whole percentages print without decimals and others with one decimal, e.g. 300 gives "3%"
     * and 450 gives "4.5%".
     */
    private static String pct(int hundredths) {
        double v = hundredths / 100.0;
        String num = (v == Math.floor(v))
                ? String.valueOf((int) v)
                : String.format(Locale.US, "%.1f", v);
        return num + "%";
    }

    /**
     * The two drain keys get spaced words and every other key is lower-cased; a null element
     * throws, since a String switch cannot take null.
     */
    public static String elementLabel(String element) {
        return switch (element) {
            case LIFEDRAIN -> "life drain";
            case MANADRAIN -> "mana drain";
            default -> element.toLowerCase();
        };
    }

    // kind 0..7 are the "supreme slot" values; 8 is the Revelation Mastery special (value = points
    // granted to its domain, domain = the domain it belongs to).
    public static final int S_DODGE = 0;
    public static final int S_CRIT_DMG = 1;
    public static final int S_LIFE_LEECH = 2;
    public static final int S_MANA_LEECH = 3;
    public static final int S_SPELL_DMG = 4;
    public static final int S_SPELL_CRIT = 5;
    public static final int S_SPELL_HEAL = 6;
    public static final int S_SPELL_CD = 7;
    public static final int S_REVELATION = 8;

    /**
     * One immutable supreme entry whose id is its index in SUPREME; domain is -1 for every entry
     * except those added by addRevelation.
     */
    public static final class Supreme {
        public final int id;
        public final int vocation; // 0 all, -1 both casters, else a single vocation
        public final int kind;
        public final String spell; // null for non-spell kinds
        public final double value; // percent for damage/heal, milliseconds for cooldown; points for kind 8
        public final int domain;   // for kind 8 only

        Supreme(int id, int vocation, int kind, String spell, double value, int domain) {
            this.id = id;
            this.vocation = vocation;
            this.kind = kind;
            this.spell = spell;
            this.value = value;
            this.domain = domain;
        }

        /**
         * Vocation 0 matches any id, -1 matches only ids 1 and 2, and any other value must match
         * exactly, so an entry with -1 rejects vocation 3.
         */
        public boolean forVocation(int vocationId) {
            if (vocation == 0) return true;
            if (vocation == -1) return vocationId == 1 || vocationId == 2;
            return vocation == vocationId;
        }
    }

    private static void addSupreme(int vocation, int kind, String spell, double value) {
        // Uses the list size as id, so the id equals the index.
        SUPREME.add(new Supreme(SUPREME.size(), vocation, kind, spell, value, -1));
    }

    private static void addRevelation(int vocation, int domain) {
        // Every Revelation Mastery entry gets 150 points before grade scaling.
        SUPREME.add(new Supreme(SUPREME.size(), vocation, S_REVELATION, null, 1.5 * 100, domain));
    }

    private static void addSpellPair(int vocation, String spell,
                                     double dmgPercent, double critPercent) {
        // Adds damage first and then critical, so each pair takes two adjacent ids.
        addSupreme(vocation, S_SPELL_DMG, spell, dmgPercent);
        addSupreme(vocation, S_SPELL_CRIT, spell, critPercent);
    }

    // The order defines the supreme ids.
    public static final List<Supreme> SUPREME = new ArrayList<>();

    static {
        // Must follow the SUPREME declaration, because static initializers run in textual order.
        // The first four kinds are entered scaled up and supremeText divides them by 100, so dodge
        // 28.0 shows as "+0.28% dodge" at grade 0.
        addSupreme(0, S_DODGE, null, 20 * 1.4);
        addSupreme(0, S_CRIT_DMG, null, 2.0 * 100);
        addSupreme(0, S_LIFE_LEECH, null, 2.0 * 100);
        addSupreme(0, S_MANA_LEECH, null, 0.8 * 100);

        // Vocation 0 makes this domain 0 entry match any vocation through forVocation.
        addRevelation(0, 0);

        addSupreme(-1, S_SPELL_HEAL, "Ultimate Healing", 5.0);

        // Vocation 4: knight.
        addSupreme(4, S_SPELL_CD, "Avatar of Steel", 900_000);
        addSupreme(4, S_SPELL_CD, "Executioner's Throw", 20 * 100);
        addSpellPair(4, "Executioner's Throw", 0.06 * 100, 0.12 * 100);
        addSpellPair(4, "Fierce Berserk", 0.05 * 100, 0.08 * 100);
        addSpellPair(4, "Berserk", 0.05 * 100, 0.12 * 100);
        addSpellPair(4, "Front Sweep", 0.08 * 100, 0.12 * 100);
        addSpellPair(4, "Groundshaker", 0.065 * 100, 0.12 * 100);
        addSpellPair(4, "Annihilation", 0.12 * 100, 0.15 * 100);
        addSupreme(4, S_SPELL_HEAL, "Fair Wound Cleansing", 10.0);

        // Each vocation block adds its own revelation entries for domains 3, 1 and 2, in that
        // order.
        addRevelation(4, 3);
        addRevelation(4, 1);
        addRevelation(4, 2);

        // Vocation 3: paladin.
        addSupreme(3, S_SPELL_CD, "Avatar of Light", 15 * 60 * 1_000);
        addSupreme(3, S_SPELL_CD, "Divine Dazzle", 40 * 100);
        addSpellPair(3, "Divine Grenade", 0.06 * 100, 0.12 * 100);
        addSpellPair(3, "Divine Caldera", 0.05 * 100, 0.12 * 100);
        addSpellPair(3, "Divine Missile", 0.08 * 100, 0.12 * 100);
        addSpellPair(3, "Ethereal Spear", 0.10 * 100, 0.15 * 100);
        addSpellPair(3, "Strong Ethereal Spear", 0.08 * 100, 0.12 * 100);
        // 100 * 60 is 6_000 milliseconds, shown as "6s".
        addSupreme(3, S_SPELL_CD, "Divine Empowerment", 100 * 60);
        addSupreme(3, S_SPELL_CD, "Divine Grenade", 20 * 100);
        addSupreme(3, S_SPELL_HEAL, "Salvation", 6.0);

        addRevelation(3, 3);
        addRevelation(3, 1);
        addRevelation(3, 2);

        // Vocation 1: sorcerer.
        addSupreme(1, S_SPELL_CD, "Avatar of Storm", 15 * 60 * 1_000);
        addSupreme(1, S_SPELL_CD, "Energy Wave", 10.0 * 100);
        addSpellPair(1, "Great Death Beam", 0.10 * 100, 0.15 * 100);
        addSpellPair(1, "Hell's Core", 0.08 * 100, 0.12 * 100);
        addSpellPair(1, "Energy Wave", 0.05 * 100, 0.12 * 100);
        addSpellPair(1, "Great Fire Wave", 0.05 * 100, 0.08 * 100);
        addSpellPair(1, "Rage of the Skies", 0.08 * 100, 0.12 * 100);
        addSpellPair(1, "Great Energy Beam", 0.10 * 100, 0.15 * 100);

        addRevelation(1, 3);
        addRevelation(1, 1);
        addRevelation(1, 2);

        // Vocation 2: druid.
        addSupreme(2, S_SPELL_CD, "Avatar of Nature", 15 * 60 * 1_000);
        addSupreme(2, S_SPELL_CD, "Nature's Embrace", 50 * 100);
        addSpellPair(2, "Terra Burst", 7.0, 0.12 * 100);
        addSpellPair(2, "Ice Burst", 7.0, 0.12 * 100);
        addSpellPair(2, "Eternal Winter", 0.08 * 100, 0.12 * 100);
        addSpellPair(2, "Terra Wave", 0.05 * 100, 0.12 * 100);
        addSpellPair(2, "Strong Ice Wave", 0.08 * 100, 0.15 * 100);
        addSupreme(2, S_SPELL_HEAL, "Heal Friend", 5.0);
        addSupreme(2, S_SPELL_HEAL, "Mass Healing", 5.0);

        addRevelation(2, 3);
        addRevelation(2, 1);
        addRevelation(2, 2);

        // Vocation 5: monk.
        addSupreme(5, S_SPELL_CD, "Avatar of Balance", 15 * 60 * 1_000);
        addSupreme(5, S_SPELL_HEAL, "Spirit Mend", 6.0);
        addSpellPair(5, "Spiritual Outburst", 0.05 * 100, 0.08 * 100);
        addSpellPair(5, "Forceful Uppercut", 0.10 * 100, 0.08 * 100);
        addSpellPair(5, "Flurry of Blows", 0.08 * 100, 0.065 * 100);
        addSpellPair(5, "Greater Flurry of Blows", 0.05 * 100, 0.08 * 100);
        addSpellPair(5, "Sweeping Takedown", 0.08 * 100, 0.08 * 100);
        // 150_000 milliseconds shows as "2 min", because cooldownText truncates whole minutes.
        addSupreme(5, S_SPELL_CD, "Focus Serenity", 150_000);
        addSupreme(5, S_SPELL_CD, "Focus Harmony", 30_000);
        addSupreme(5, S_SPELL_HEAL, "Mass Spirit Mend", 5.0);

        addRevelation(5, 3);
        addRevelation(5, 1);
        addRevelation(5, 2);
    }

    public static final int[][] DROP_CHANCE = {{9000, 0, 0}, {3000, 3000, 9000}, {0, 9000, 3000}};
    public static final int[] DROP_MAX = {2, 2, 1};

    /**
     * Returns a new list of the matching entries in id order, so callers can change it without
     * touching SUPREME.
     */
    public static List<Supreme> supremeFor(int vocationId) {
        List<Supreme> out = new ArrayList<>();
        for (Supreme supreme : SUPREME) {
            if (supreme.forVocation(vocationId)) {
                out.add(supreme);
            }
        }
        return out;
    }

    public static double supremeValue(Supreme supreme, int grade) {
        // Cooldowns ignore grade; Groundshaker damage is rounded half up to a whole number, so 6.5
        // gives 7 at grade 0 and 7.15 also gives 7 at grade 1; every other kind is multiplied
        // without rounding.
        if (supreme.kind == S_SPELL_CD) {
            return supreme.value;
        }
        if (supreme.kind == S_SPELL_DMG && "Groundshaker".equals(supreme.spell)) {
            return Math.round(supreme.value * GRADE_MULT[clampGrade(grade)]);
        }
        return supreme.value * GRADE_MULT[clampGrade(grade)];
    }

    /**
     * Ids outside SUPREME give "-". Grade scaling applies before formatting, so critical extra
     * damage at grade 3 gives 300, shown as "+3% critical extra damage", and a revelation gives
     * 225 points.
     */
    public static String supremeText(int id, int grade) {
        if (id < 0 || id >= SUPREME.size()) {
            return "-";
        }
        Supreme supreme = SUPREME.get(id);
        double value = supremeValue(supreme, grade);
        String num = fmt(value);
        return switch (supreme.kind) {
            case S_DODGE -> "+" + fmt(value / 100.0) + "% dodge";
            case S_CRIT_DMG -> "+" + fmt(value / 100.0) + "% critical extra damage";
            case S_LIFE_LEECH -> "+" + fmt(value / 100.0) + "% life leech";
            case S_MANA_LEECH -> "+" + fmt(value / 100.0) + "% mana leech";
            case S_SPELL_DMG -> supreme.spell + ": +" + num + "% damage";
            case S_SPELL_CRIT -> supreme.spell + ": +" + num + "% critical extra damage";
            case S_SPELL_HEAL -> supreme.spell + ": +" + num + "% healing";
            // The cooldown is cast to whole milliseconds before cooldownText turns it into minutes
            // or seconds.
            case S_SPELL_CD -> supreme.spell + ": -" + cooldownText((long) value) + " cooldown";
            // supreme.domain indexes WheelData.DOMAIN_NAMES and is set only for revelation
            // entries.
            case S_REVELATION -> "Revelation Mastery (" + WheelData.DOMAIN_NAMES[supreme.domain]
                    + "): +" + (int) value + " points";
            default -> "-";
        };
    }

    /**
     * Whole values print without a decimal point; others print with two decimals, then trailing
     * zeros and a bare dot are stripped, so 5.5 gives "5.5" and 9.999 rounds to "10.00" and ends
     * as "10".
     */
    private static String fmt(double value) {
        if (value == Math.floor(value)) {
            return String.valueOf((long) value);
        }
        return String.format(Locale.US, "%.2f", value).replaceAll("\\.?0+$", "");
    }

    /**
     * At 60_000 or more it prints whole minutes, otherwise whole seconds, both truncated, so 1_500
     * gives "1s".
     */
    private static String cooldownText(long millis) {
        if (millis >= 60_000) {
            return (millis / 60_000) + " min";
        }
        return (millis / 1000) + "s";
    }

    // Domain cycle: 0 -> 1 -> 3 -> 2 -> 0.
    public static int nextDomain(int domain) {
        // Any value other than 0, 1 or 3, including 2 and out-of-range values, leads back to 0.
        return switch (domain) {
            case 0 -> 1;
            case 1 -> 3;
            case 3 -> 2;
            default -> 0;
        };
    }

    /**
     * One immutable basic entry whose id is its BASIC index; res1 and res2 are null when there is
     * no element, the values are hundredths of a percent, and vocKind holds one of the V_
     * constants.
     */
    public static final class Basic {
        public final int id;
        public final String name;
        public final String res1;
        public final int val1;
        public final String res2;
        public final int val2;
        public final int vocKind;

        Basic(int id, String name, String res1, int val1, String res2,
              int val2, int vocKind) {
            this.id = id;
            this.name = name;
            this.res1 = res1;
            this.val1 = val1;
            this.res2 = res2;
            this.val2 = val2;
            this.vocKind = vocKind;
        }
    }
}
