/*
 * Holds the fixed tables of a 36-slice wheel and the rules for spending points on it. Each slice's
 * domain, capacity, dedication, conviction type and position come from one table indexed by slice
 * minus one. Capacity alone decides ring, priority and the obtained-point gate. validate and
 * canAdd both rely on connected, a repeated pass that spreads reachability outward from the
 * 50-point slices through full neighbours. Points travel as 36-value comma strings through parse
 * and toCsv. The remaining lookups turn slice, domain and vocation id into spell, perk, augment
 * and revelation text and numbers.
 */
package com.renrarel.shared.models;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Wheel of Destiny data: slice geometry, costs, domains, conviction spells
 * and revelation effects.
 */
public final class WheelData {

    /**
     * Slice count; public methods number slots 1..36, while point arrays are indexed by slot minus
     * one.
     */
    public static final int SLOTS = 36;
    /**
     * First character level that earns a point; pointsForLevel subtracts POINTS_START_LEVEL, so
     * level 51 gives 1 point.
     */
    public static final int MIN_LEVEL = 51;
    public static final int POINTS_START_LEVEL = 50;

    /**
     * Domain ids are also indexes into DOMAIN_NAMES, REVELATION and REVELATION_SPELLS, and they
     * fill the first column of SLOT.
     */
    public static final int GREEN = 0, RED = 1, BLUE = 2, PURPLE = 3;

    /**
     * Dedication kinds stored in the third column of SLOT; the HP and mana amounts per point come
     * from hpRate and manaRate.
     */
    public static final int DED_HP = 0;
    public static final int DED_MANA = 1;
    public static final int DED_SPEED = 2;    // 20 speed points per +1 speed
    public static final int DED_MIT = 3;      // 0.03 mitigation per point
    public static final int DED_HP_MANA = 4;

    /** Conviction positions. */
    public static final int POS_TOP = 0, POS_MID = 1, POS_BOTTOM = 2;
    /** Position value for a conviction that fills the whole slice. */
    public static final int POS_FULL = -1;

    /**
     * Indexed by the domain constants above, so GREEN maps to the first name.
     */
    public static final String[] DOMAIN_NAMES = {"Green", "Red", "Blue", "Purple"};

    /** conviction types. */
    public static final int CONV_VESSEL = 0, CONV_SKILL = 1, CONV_LIFE_LEECH = 2,
            CONV_MANA_LEECH = 3, CONV_SPELL = 4, CONV_PERK = 5;

    /**
     * Fifteen seconds, the same duration the avatar revelation text quotes.
     */
    public static final long AVATAR_DURATION_MS = 15000L;
    public static final double LIFE_LEECH_PER_SLOT = 0.75;
    public static final double MANA_LEECH_PER_SLOT = 0.25;
    /**
     * Mitigation gained per dedication point, so 100 points give 3.0.
     */
    public static final double MIT_PER_POINT = 0.03;

    /** {domain, maxPoints, dedication, conviction, position}, indexed by slice-1. */
    private static final int[][] SLOT = {
            {GREEN, 200, DED_HP_MANA, CONV_PERK, POS_FULL},           // 1
            {GREEN, 150, DED_MIT, CONV_MANA_LEECH, POS_TOP},          // 2
            {GREEN, 100, DED_HP, CONV_VESSEL, POS_TOP},               // 3
            {RED, 100, DED_MANA, CONV_SKILL, POS_TOP},                // 4
            {RED, 150, DED_HP, CONV_VESSEL, POS_TOP},                 // 5
            {RED, 200, DED_HP_MANA, CONV_SPELL, POS_FULL},            // 6
            {GREEN, 150, DED_MIT, CONV_VESSEL, POS_BOTTOM},           // 7
            {GREEN, 100, DED_HP, CONV_SPELL, POS_MID},                // 8
            {GREEN, 75, DED_MANA, CONV_LIFE_LEECH, POS_TOP},          // 9
            {RED, 75, DED_SPEED, CONV_VESSEL, POS_TOP},               // 10
            {RED, 100, DED_MANA, CONV_SPELL, POS_MID},                // 11
            {RED, 150, DED_HP, CONV_MANA_LEECH, POS_BOTTOM},          // 12
            {GREEN, 100, DED_HP, CONV_SPELL, POS_BOTTOM},             // 13
            {GREEN, 75, DED_MANA, CONV_SKILL, POS_BOTTOM},            // 14
            {GREEN, 50, DED_SPEED, CONV_VESSEL, POS_FULL},            // 15
            {RED, 50, DED_MIT, CONV_SPELL, POS_FULL},                 // 16
            {RED, 75, DED_SPEED, CONV_LIFE_LEECH, POS_BOTTOM},        // 17
            {RED, 100, DED_MANA, CONV_VESSEL, POS_BOTTOM},            // 18
            {BLUE, 100, DED_MIT, CONV_VESSEL, POS_TOP},               // 19
            {BLUE, 75, DED_HP, CONV_MANA_LEECH, POS_TOP},             // 20
            {BLUE, 50, DED_MANA, CONV_SPELL, POS_FULL},               // 21
            {PURPLE, 50, DED_HP, CONV_VESSEL, POS_FULL},              // 22
            {PURPLE, 75, DED_MIT, CONV_SKILL, POS_TOP},               // 23
            {PURPLE, 100, DED_SPEED, CONV_SPELL, POS_TOP},            // 24
            {BLUE, 150, DED_SPEED, CONV_LIFE_LEECH, POS_TOP},         // 25
            {BLUE, 100, DED_MIT, CONV_SPELL, POS_MID},                // 26
            {BLUE, 75, DED_HP, CONV_VESSEL, POS_BOTTOM},              // 27
            {PURPLE, 75, DED_MIT, CONV_MANA_LEECH, POS_BOTTOM},       // 28
            {PURPLE, 100, DED_SPEED, CONV_SPELL, POS_MID},            // 29
            {PURPLE, 150, DED_MANA, CONV_VESSEL, POS_TOP},            // 30
            {BLUE, 200, DED_HP_MANA, CONV_SPELL, POS_FULL},           // 31
            {BLUE, 150, DED_SPEED, CONV_VESSEL, POS_BOTTOM},          // 32
            {BLUE, 100, DED_MIT, CONV_SKILL, POS_BOTTOM},             // 33
            {PURPLE, 100, DED_SPEED, CONV_VESSEL, POS_BOTTOM},        // 34
            {PURPLE, 150, DED_MANA, CONV_LIFE_LEECH, POS_BOTTOM},     // 35
            {PURPLE, 200, DED_HP_MANA, CONV_PERK, POS_FULL},          // 36
    };

    /** neighborsBySlice[n] = slices adjacent to slice n (1-based index 0 unused). */
    private static final int[][] NEIGHBORS = new int[SLOTS + 1][];

    static {
        // canAdd and connected read only the list of the slice being unlocked, so the lists need
        // not be symmetric: slice 2 is in slice 1's list, but slice 1 is not in slice 2's. Index 0
        // stays null because slots are 1-based.
        NEIGHBORS[1] = new int[]{2, 7};
        NEIGHBORS[2] = new int[]{3, 8, 7};
        NEIGHBORS[7] = new int[]{8, 13, 2};
        NEIGHBORS[3] = new int[]{4, 9, 8, 2};
        NEIGHBORS[8] = new int[]{3, 9, 14, 13};
        NEIGHBORS[13] = new int[]{8, 14, 19, 7};
        NEIGHBORS[9] = new int[]{15, 10, 14, 8, 3};
        NEIGHBORS[14] = new int[]{15, 20, 8, 13, 9};
        // The four 50-point slices (15, 16, 21, 22) get empty lists, since canAdd and connected
        // accept them on capacity alone.
        NEIGHBORS[15] = new int[]{};
        NEIGHBORS[6] = new int[]{5, 12};
        NEIGHBORS[5] = new int[]{4, 11, 12};
        NEIGHBORS[12] = new int[]{11, 18, 5};
        NEIGHBORS[4] = new int[]{10, 3, 11, 5};
        NEIGHBORS[11] = new int[]{10, 17, 18, 4};
        NEIGHBORS[18] = new int[]{17, 24, 11, 12};
        NEIGHBORS[10] = new int[]{16, 9, 4, 11, 17};
        NEIGHBORS[17] = new int[]{16, 23, 18, 11, 10};
        NEIGHBORS[16] = new int[]{};
        NEIGHBORS[36] = new int[]{30, 35};
        NEIGHBORS[30] = new int[]{29, 24, 35};
        NEIGHBORS[35] = new int[]{29, 34, 30};
        NEIGHBORS[24] = new int[]{23, 18, 29, 30};
        NEIGHBORS[29] = new int[]{23, 28, 34, 24};
        NEIGHBORS[34] = new int[]{28, 33, 29, 35};
        NEIGHBORS[23] = new int[]{22, 17, 28, 29, 24};
        NEIGHBORS[28] = new int[]{22, 27, 23, 29, 34};
        NEIGHBORS[22] = new int[]{};
        NEIGHBORS[31] = new int[]{25, 32};
        NEIGHBORS[25] = new int[]{26, 19, 32};
        NEIGHBORS[32] = new int[]{26, 33, 25};
        NEIGHBORS[19] = new int[]{20, 13, 26, 25};
        NEIGHBORS[26] = new int[]{20, 27, 33, 19};
        NEIGHBORS[33] = new int[]{27, 34, 26, 32};
        NEIGHBORS[20] = new int[]{21, 14, 27, 26, 19};
        NEIGHBORS[27] = new int[]{21, 28, 20, 26, 33};
        NEIGHBORS[21] = new int[]{};
    }

    /**
     * Indexed by vocation id 0..5, where id 0 gives 0 HP and 0 mana per point; an id outside that
     * range throws ArrayIndexOutOfBoundsException in hpRate and manaRate.
     */
    private static final int[] HP_RATE = {0, 1, 1, 2, 3, 2};          // per point by vocation
    private static final int[] MANA_RATE = {0, 6, 6, 3, 1, 2};
    public static final int SPEED_POINTS_PER_SPEED = 20;

    /** Conviction spells by slot, indexed by vocation id. */
    private static final String[][] SPELL_BY_SLOT = new String[SLOTS + 1][];
    static {
        // Each array is shared by two slots and indexed by vocation id, with a null at 0. The ten
        // slots filled here are exactly the CONV_SPELL slots in SLOT; every other slot stays null,
        // so convictionSpell returns null for it.
        String[] focus = {null, "Focus Spells", "Strong Ice Wave", "Sharpshooter", "Front Sweep", "Sweeping Takedown"};
        SPELL_BY_SLOT[6] = focus;
        SPELL_BY_SLOT[21] = focus;
        String[] shield = {null, "Magic Shield", "Mass Healing", "Strong Ethereal Spear", "Groundshaker", "Mass Spirit Mend"};
        SPELL_BY_SLOT[8] = shield;
        SPELL_BY_SLOT[24] = shield;
        String[] sap = {null, "Sap Strength", "Nature's Embrace", "Divine Dazzle", "Chivalrous Challenge", "Mystic Repulse"};
        SPELL_BY_SLOT[11] = sap;
        SPELL_BY_SLOT[26] = sap;
        String[] energy = {null, "Energy Wave", "Terra Wave", "Swift Foot", "Intense Wound Cleansing", "Chained Penance"};
        SPELL_BY_SLOT[13] = energy;
        SPELL_BY_SLOT[29] = energy;
        String[] fire = {null, "Great Fire Wave", "Heal Friend", "Divine Caldera", "Fierce Berserk", "Flurry of Blows"};
        SPELL_BY_SLOT[16] = fire;
        SPELL_BY_SLOT[31] = fire;
    }

    /** Sorcerer picks one of four sorceries on the focus slots. */
    public static final String[] SORCERER_FOCUS = {"Eternal Winter", "Hell's Core", "Rage of the Skies", "Wrath of Nature"};

    /** Perk conviction names by slot, indexed by vocation id. */
    private static final String[] PERK_SLOT1 = {null, "Runic Mastery", "Healing Link", "Positional Tactics", "Battle Instinct", "Guiding Presence"};
    /**
     * Only slots 1 and 36 carry CONV_PERK in SLOT, which is why convictionPerk tests just those
     * two.
     */
    private static final String[] PERK_SLOT36 = {null, "Focus Mastery", "Runic Mastery", "Ballistic Mastery", "Battle Healing", "Sanctuary"};

    /** Obtained-point thresholds of stages 1..3. */
    public static final int[] STAGE_POINTS = {250, 500, 1000};
    /**
     * Indexed by the value stage() returns, 0 through 3, so 600 obtained points (stage 2) give 9.
     */
    public static final int[] STAGE_FLAT_BONUS = {0, 4, 9, 20};

    /** Revelation name by domain, indexed by vocation id. */
    private static final String[][] REVELATION = {
            {null, "Gift of Life", "Gift of Life", "Gift of Life", "Gift of Life", "Gift of Life"},
            {null, "Beam Mastery", "Blessing of the Grove", "Divine Grenade", "Executioner's Throw", "Spiritual Outburst"},
            {null, "Drain Body", "Twin Burst", "Divine Empowerment", "Combat Mastery", "Ascetic"},
            {null, "Avatar of Storm", "Avatar of Nature", "Avatar of Light", "Avatar of Steel", "Avatar of Balance"},
    };

    /**
     * Spells each domain's revelation grants, indexed by domain and then by
     * vocation id; vocations without such spells have an empty array.
     */
    private static final String[][][] REVELATION_SPELLS = new String[4][][];
    static {
        // Every vocation row of domain 0 is empty, so revelationSpellDomain never returns 0. Rows
        // not assigned below stay zero-length arrays rather than null, so the for-each in
        // revelationSpellDomain runs without a null check.
        REVELATION_SPELLS[0] = new String[6][0];

        REVELATION_SPELLS[1] = new String[6][0];
        // Only the vocation ids listed get a spell; the other rows keep the empty arrays created
        // on the line above.
        REVELATION_SPELLS[1][1] = new String[]{"Great Death Beam"};
        REVELATION_SPELLS[1][3] = new String[]{"Divine Grenade"};
        REVELATION_SPELLS[1][4] = new String[]{"Executioner's Throw"};
        REVELATION_SPELLS[1][5] = new String[]{"Spiritual Outburst"};

        REVELATION_SPELLS[2] = new String[6][0];
        // A revelation may grant more than one spell, as this two-spell entry shows.
        REVELATION_SPELLS[2][2] = new String[]{"Ice Burst", "Terra Burst"};
        REVELATION_SPELLS[2][3] = new String[]{"Divine Empowerment"};

        REVELATION_SPELLS[3] = new String[6][0];
        REVELATION_SPELLS[3][1] = new String[]{"Avatar of Storm"};
        REVELATION_SPELLS[3][2] = new String[]{"Avatar of Nature"};
        REVELATION_SPELLS[3][3] = new String[]{"Avatar of Light"};
        REVELATION_SPELLS[3][4] = new String[]{"Avatar of Steel"};
        REVELATION_SPELLS[3][5] = new String[]{"Avatar of Balance"};
    }

    /**
     * The two augment effect texts of each wheel spell, as {effect 0, effect 1},
     * keyed by lower-case spell name.
     */
    private static final Map<String, String[]> AUGMENT_TEXT = new HashMap<>();

    /**
     * Keys are lower-cased with Locale.ROOT, so augmentText finds them whatever the caller's
     * casing or default locale; a repeated spell name replaces the earlier pair.
     */
    private static void augText(String spell, String e0, String e1) {
        AUGMENT_TEXT.put(spell.toLowerCase(Locale.ROOT), new String[]{e0, e1});
    }

    /**
     * Maps a perk name from PERK_SLOT1 or PERK_SLOT36 to its effect text; null gives "-" and any
     * unknown name is returned unchanged.
     */
    public static String perkText(String perk) {
        if (perk == null) return "-";
        switch (perk) {
            case "Runic Mastery": return "runes: 25% chance of +20% magic level (+10% if you can't conjure them)";
            case "Healing Link": return "Nature's Embrace and Heal Friend also heal you for 10%";
            case "Positional Tactics": return "no monster next to you: +3 distance; otherwise +3 holy/healing magic level";
            case "Battle Instinct": return "5+ monsters around you: +1 melee and +6 shielding per monster above 4";
            case "Guiding Presence": return "party members near you use your armor (mantra) if it is higher";
            case "Focus Mastery": return "after a focus spell, your next attack spell within 12s deals +35%";
            case "Ballistic Mastery": return "bow with arrows: +2% physical and holy damage";
            case "Battle Healing": return "when hit, heal shielding x0.2 (x2 below 60% HP, x3 below 30%)";
            case "Sanctuary": return "harmony spender: +2% damage and healing per harmony for 5s";
            default: return perk;
        }
    }

    /**
     * Case-insensitive lookup: "MAGIC SHIELD" yields {"+25% shield", "-6s cooldown"}, while null
     * or an unlisted spell gives null.
     */
    public static String[] augmentText(String spell) {
        return spell == null ? null : AUGMENT_TEXT.get(spell.toLowerCase(Locale.ROOT));
    }

    static {
        // This block runs after AUGMENT_TEXT is created because static initializers execute in
        // source order and the map is declared earlier.
        augText("Strong Ice Wave", "+3% mana leech", "+10% damage");
        augText("Mass Healing", "+4% healing", "larger area (circle 3x4)");
        augText("Nature's Embrace", "+11% healing", "-10s cooldown");
        augText("Terra Wave", "+7% damage", "+5% life leech");
        augText("Heal Friend", "-10 mana", "+6% healing");
        augText("Front Sweep", "+5% life leech", "+14% damage");
        augText("Groundshaker", "+13% damage", "-2s cooldown");
        augText("Chivalrous Challenge", "-20 mana", "+1 target");
        augText("Intense Wound Cleansing", "+125% healing", "-300s cooldown");
        augText("Fierce Berserk", "-30 mana", "+10% damage");
        augText("Sharpshooter", "-8s secondary group cooldown", "-6s cooldown");
        augText("Strong Ethereal Spear", "-2s cooldown", "+380% damage");
        augText("Divine Dazzle", "+1 target", "+4s duration, -4s cooldown");
        augText("Swift Foot", "-8s secondary group cooldown", "-6s cooldown");
        augText("Divine Caldera", "-20 mana", "+9% damage");
        augText("Magic Shield", "+25% shield", "-6s cooldown");
        augText("Sap Strength", "larger area (circle 5x5)", "monsters deal 20% less instead of 10%");
        augText("Energy Wave", "+5% damage", "larger area (wave 7)");
        augText("Great Fire Wave", "+15% crit damage, +10% crit chance", "+5% damage");
        augText("Focus Spells", "+5% damage", "-4s cooldown and secondary group");
        augText("Mass Spirit Mend", "+8% healing", "larger area (circle 5x5)");
        augText("Mystic Repulse", "-4s cooldown", "+40% damage");
        augText("Chained Penance", "+1 target", "+1 target");
        augText("Flurry of Blows", "+5% life leech", "+15% damage");
        augText("Sweeping Takedown", "+3% mana leech", "+25% crit damage");
    }

    /** Revelation effect magnitudes by revelation level 1..3. */
    public static final int[] AVATAR_REDUCTION = {0, 5, 10, 15};
    /**
     * Each array is indexed by revelation level with a neutral entry at 0; revelationText clamps
     * the level to 1..3, so it never reads that entry.
     */
    public static final int[] BEAM_MASTERY = {0, 10, 12, 14};
    public static final int[] TWIN_BURST = {0, 20, 40, 60};
    public static final int[] EXECUTIONER = {0, 100, 125, 150};
    public static final double[] GRENADE_MULT = {1.0, 1.3, 1.6, 2.0};
    public static final int[] EMPOWERMENT = {0, 8, 10, 12};
    public static final int[][] GROVE = {{0, 0}, {12, 6}, {18, 9}, {24, 12}}; // {at 30% HP, at 60% HP}
    public static final int[] COMBAT_MASTERY_DEF = {0, 10, 20, 30};
    public static final double[][] DRAIN_BODY = {{0, 0}, {3, 2}, {4, 3}, {5, 4}}; // {life%, mana%}
    public static final int[] ASCETIC = {0, 0, 1, 1};
    public static final int[] GIFT_HEAL_PERCENT = {0, 20, 25, 30};
    /**
     * Stored in seconds, giving 30, 20 and 10 hours; revelationText divides by 3600 to print
     * hours.
     */
    public static final long[] GIFT_COOLDOWN_SEC = {0, 30 * 3600L, 20 * 3600L, 10 * 3600L};

    /**
     * No instances; every member is static.
     */
    private WheelData() {
    }

    /**
     * SLOT accessors take a 1-based slot; 0 or anything above 36 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int domain(int slot) {
        return SLOT[slot - 1][0];
    }

    /**
     * Capacity drives ring, gate and priority, so changing a slice's max in SLOT also moves it to
     * another ring and gate.
     */
    public static int max(int slot) {
        return SLOT[slot - 1][1];
    }

    public static int dedication(int slot) {
        return SLOT[slot - 1][2];
    }

    public static int conviction(int slot) {
        return SLOT[slot - 1][3];
    }

    public static int position(int slot) {
        // POS_FULL (-1) marks a conviction covering the whole slice; the other values are 0..2.
        return SLOT[slot - 1][4];
    }

    /**
     * Returns the array held in NEIGHBORS itself; slot 0 gives null.
     */
    public static int[] neighbors(int slot) {
        return NEIGHBORS[slot];
    }

    /**
     * Ring follows from capacity alone: 50 is 0, 75 is 1, 100 is 2, 150 is 3, and 200 falls to the
     * default 4.
     */
    public static int ring(int slot) {
        switch (max(slot)) {
            case 50:
                return 0;
            case 75:
                return 1;
            case 100:
                return 2;
            case 150:
                return 3;
            default:
                return 4;
        }
    }

    /**
     * Obtained-point threshold a slice needs before it can take points; a 150-point slice needs
     * 225 obtained, and 50-point slices reach the default 0.
     */
    public static int gate(int slot) {
        switch (max(slot)) {
            case 75:
                return 50;
            case 100:
                return 125;
            case 150:
                return 225;
            case 200:
                return 375;
            default:
                return 0;
        }
    }

    /** Priority of a slot, equal to its ring. */
    public static int priority(int slot) {
        return ring(slot);
    }

    public static int hpRate(Vocation v) {
        return HP_RATE[v.id];
    }

    public static int manaRate(Vocation v) {
        return MANA_RATE[v.id];
    }

    public static int speedFor(int points) {
        // Integer division by 20, so 59 points give 2 speed and 19 give 0.
        return points / SPEED_POINTS_PER_SPEED;
    }

    /** Spell granted by a slot's conviction for a vocation, or null. */
    public static String convictionSpell(int slot, Vocation v) {
        // A slot without a conviction spell has no array and gives null; a vocation id outside
        // 0..5 throws.
        String[] bySlot = SPELL_BY_SLOT[slot];
        return bySlot == null ? null : bySlot[v.id];
    }

    /**
     * Vocation id 0 gets the null placeholder, as does any slot other than 1 or 36.
     */
    public static String convictionPerk(int slot, Vocation v) {
        if (slot == 1) {
            return PERK_SLOT1[v.id];
        }
        if (slot == 36) {
            return PERK_SLOT36[v.id];
        }
        return null;
    }

    /**
     * Sorcerer and druid share the magic level label, and any other enum constant falls to
     * "skill".
     */
    public static String skillName(Vocation v) {
        switch (v) {
            case KNIGHT:
                return "melee";
            case PALADIN:
                return "distance";
            case MONK:
                return "fist";
            case SORCERER:
            case DRUID:
                return "magic level";
            default:
                return "skill";
        }
    }

    /**
     * Domain 0..3 with vocation id 1..5 gives a name; vocation id 0 gives null, which
     * revelationText turns into "-".
     */
    public static String revelation(int domain, Vocation v) {
        return REVELATION[domain][v.id];
    }

    /** Spells a domain's revelation grants this vocation. */
    public static String[] revelationSpells(int domain, Vocation v) {
        // Never null for ids 0..5, because unfilled entries are empty arrays.
        return REVELATION_SPELLS[domain][v.id];
    }

    /**
     * The domain whose revelation grants {@code spellName} for the vocation,
     * or -1 when the spell isn't a revelation spell of that vocation.
     */
    public static int revelationSpellDomain(String spellName, Vocation v) {
        // Scans domains 0..3 in order and returns the first case-insensitive match; "terra burst"
        // with vocation id 2 returns 2.
        if (spellName == null || v == null) {
            return -1;
        }
        for (int domain = 0; domain < 4; domain++) {
            for (String spell : REVELATION_SPELLS[domain][v.id]) {
                if (spell.equalsIgnoreCase(spellName)) {
                    return domain;
                }
            }
        }
        return -1;
    }

    public static boolean isRevelationSpell(String spellName) {
        for (Vocation v : Vocation.values()) {
            // The id range check keeps revelationSpellDomain inside the six-wide vocation rows and
            // past the empty id 0 row; a spell counts if any vocation's revelation grants it.
            if (v.id > 0 && v.id <= 5 && revelationSpellDomain(spellName, v) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Cooldown of a revelation spell at the given rank, growing with each rank
     * above 1. 0 when there is no cooldown.
     */
    public static long revelationCooldownMs(String spellName, int rank) {
        // Rank 1 and below never cool down; from rank 2 upward a per-spell step is multiplied by
        // rank minus one.
        if (spellName == null || rank < 2) {
            return 0L;
        }
        long step;
        switch (spellName.toLowerCase(Locale.ROOT)) {
            case "great death beam":
                step = 2000L;
                break;
            case "divine grenade":
                // Divine Grenade skips the step formula: 6s at rank 2 and 10s at rank 3 or higher.
                return rank == 2 ? 6000L : 10000L;
            case "executioner's throw":
            case "spiritual outburst":
            case "divine empowerment":
            case "ice burst":
            case "terra burst":
                step = 4000L;
                break;
            case "avatar of storm":
            case "avatar of nature":
            case "avatar of light":
            case "avatar of steel":
            case "avatar of balance":
                // Thirty minutes per rank, so rank 3 gives 3,600,000 ms.
                step = 1_800_000L;
                break;
            default:
                return 0L;
        }
        // Great Death Beam at rank 3 gives 2000 * 2 = 4000 ms; unlisted names have already
        // returned 0 in the default branch.
        return step * (rank - 1L);
    }

    public static String revelationText(int domain, Vocation v, int level) {
        String name = revelation(domain, v);
        // Clamps the level so the tables are read only at 1..3: 0 reads as 1 and 7 reads as 3.
        int lvl = Math.max(1, Math.min(3, level));
        if (name == null) return "-";
        switch (name) {
            case "Beam Mastery": return "Great Death Beam; beams +" + BEAM_MASTERY[lvl] + "% damage";
            // GRENADE_MULT holds doubles, so the text reads like "x1.3".
            case "Divine Grenade": return "Divine Grenade x" + GRENADE_MULT[lvl] + " damage";
            case "Executioner's Throw": return "Executioner's Throw +" + EXECUTIONER[lvl] + "% on targets below 30% HP";
            case "Twin Burst": return "Ice Burst and Terra Burst; +" + TWIN_BURST[lvl] + "% on targets above 60% HP";
            case "Divine Empowerment": return "Divine Empowerment: +" + EMPOWERMENT[lvl] + "% damage on the field";
            // GROVE pairs are {30% HP, 60% HP}, and they are printed here in reverse order.
            case "Blessing of the Grove": return "healing +" + GROVE[lvl][1] + "% (60% HP) / +" + GROVE[lvl][0] + "% (30% HP)";
            case "Combat Mastery": return "+" + COMBAT_MASTERY_DEF[lvl] + " shield defense";
            // The casts drop the ".0" the double table would print, giving "+3% life / +2% mana"
            // at level 1.
            case "Drain Body": return "+" + (int) DRAIN_BODY[lvl][0] + "% life / +" + (int) DRAIN_BODY[lvl][1] + "% mana leech on debuffed targets";
            case "Ascetic": return "+" + ASCETIC[lvl] + " damage per point of mantra (armor) on every hit";
            // At level 1 this reads healed 20% with a cooldown of 30 * 3600 / 3600 = 30h.
            case "Gift of Life": return "survive a deadly hit healed " + GIFT_HEAL_PERCENT[lvl] + "% (cooldown " + (GIFT_COOLDOWN_SEC[lvl] / 3600) + "h)";
            case "Spiritual Outburst": return "Spiritual Outburst";
            case "Avatar of Storm":
            case "Avatar of Nature":
            case "Avatar of Light":
            case "Avatar of Steel":
            case "Avatar of Balance":
            default:
                // The five avatar names and any name not matched above share this text; level 2
                // gives "-10% damage taken".
                return name + ": -" + AVATAR_REDUCTION[lvl] + "% damage taken, 100% crit (15s)";
        }
    }

    /**
     * Sums the points of every slot whose SLOT domain matches; points must hold at least 36
     * entries.
     */
    public static int domainPoints(int[] points, int domain) {
        int total = 0;
        for (int i = 1; i <= SLOTS; i++) {
            if (domain(i) == domain) {
                total += points[i - 1];
            }
        }
        return total;
    }

    /**
     * Totals the whole array whatever its length, unlike domainPoints, which reads exactly 36
     * entries.
     */
    public static int used(int[] points) {
        int total = 0;
        for (int p : points) {
            total += p;
        }
        return total;
    }

    public static boolean isFull(int[] points, int slot) {
        // Values above max also count as full; validate rejects those anyway.
        return points[slot - 1] >= max(slot);
    }

    /** Innermost slices always accept points; others need their gate reached
     *  and an adjacent connected slice that is already full. */
    public static boolean canAdd(int[] points, int slot, int obtained) {
        // Checks placement only: the slot's own fill and the unspent points are not looked at
        // here. A 50-point slice passes at once.
        if (max(slot) == 50) {
            return true;
        }
        if (obtained < gate(slot)) {
            return false;
        }
        // Recomputes reachability for the whole wheel, then needs one neighbour that is both
        // reachable and full. Slice 9 (gate 50) opens once 50 points are obtained and slice 15
        // holds its 50.
        boolean[] connected = connected(points, obtained);
        for (int n : neighbors(slot)) {
            if (connected[n - 1] && isFull(points, n)) {
                return true;
            }
        }
        return false;
    }

    /** Spend validation; returns an error message or null when valid. */
    public static String validate(int[] points, int obtained) {
        // Checks run in order and the first failure wins: array shape, per-slice range, total
        // spend, then reachability.
        if (points == null || points.length != SLOTS) {
            return "Invalid wheel data.";
        }
        for (int i = 1; i <= SLOTS; i++) {
            if (points[i - 1] < 0 || points[i - 1] > max(i)) {
                return "Invalid points on a slice.";
            }
        }
        // Spending 300 points with 250 obtained fails here, before connectivity is tried.
        if (used(points) > obtained) {
            return "You do not have enough promotion points.";
        }
        // Any slice holding points must be reachable; empty slices are never marked and never
        // checked.
        boolean[] connected = connected(points, obtained);
        for (int i = 1; i <= SLOTS; i++) {
            if (points[i - 1] > 0 && !connected[i - 1]) {
                return "Slice " + i + " is not connected to the center by full slices.";
            }
        }
        return null;
    }

    /** Slices with points that reach the center: innermost slices directly,
     *  others through a connected full neighbour once their gate is reached. */
    public static boolean[] connected(int[] points, int obtained) {
        // Repeats full passes until one adds nothing, so a slice whose full neighbour is marked
        // later in the same pass is caught on the next pass. Each productive pass marks at least
        // one slice, so there are at most 37 passes.
        boolean[] visited = new boolean[SLOTS];
        boolean changed = true;
        while (changed) {
            changed = false;
            for (int i = 1; i <= SLOTS; i++) {
                // Slices without points never become reachable, so they can't carry reachability
                // on to their neighbours.
                if (visited[i - 1] || points[i - 1] <= 0) {
                    continue;
                }
                // The 50-point slices seed the search. Any other slice needs its gate met and a
                // marked neighbour that is full, so a partly filled slice doesn't pass
                // reachability on.
                boolean reach = max(i) == 50;
                if (!reach && obtained >= gate(i)) {
                    for (int n : neighbors(i)) {
                        if (visited[n - 1] && isFull(points, n)) {
                            reach = true;
                            break;
                        }
                    }
                }
                if (reach) {
                    visited[i - 1] = true;
                    changed = true;
                }
            }
        }
        return visited;
    }

    /**
     * Reads a 36-value comma string as toCsv writes it; null or blank input gives all zeros.
     */
    public static int[] parse(String csv) {
        int[] points = new int[SLOTS];
        if (csv == null || csv.isBlank()) {
            return points;
        }
        // String.split drops trailing empty fields, so a string ending in empty values has too few
        // parts and counts as the wrong length.
        String[] parts = csv.split(",");
        // A wrong number of values yields an empty wheel.
        if (parts.length != SLOTS) {
            return points;
        }
        for (int i = 0; i < SLOTS; i++) {
            try {
                // Each value is trimmed and clamped into 0..max of its slice: "999" on slice 1
                // becomes 200, and "-5" becomes 0.
                points[i] = Math.max(0, Math.min(max(i + 1), Integer.parseInt(parts[i].trim())));
            } catch (NumberFormatException ignored) {
                // A value that isn't an integer leaves only that slice at 0; the rest still parse.
                points[i] = 0;
            }
        }
        return points;
    }

    /**
     * Always writes exactly 36 values: a null or short array is padded with 0 and extra entries
     * are dropped, so the count matches what parse expects.
     */
    public static String toCsv(int[] points) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < SLOTS; i++) {
            if (i > 0) {
                builder.append(',');
            }
            builder.append(points == null || i >= points.length ? 0 : points[i]);
        }
        return builder.toString();
    }

    public static int pointsForLevel(int level) {
        // Level 51 gives 1 point, level 100 gives 50, and anything below 51 gives 0.
        return level >= MIN_LEVEL ? level - POINTS_START_LEVEL : 0;
    }

    /** Stage bonus tier earned by total obtained points. */
    public static int stage(int points) {
        // Mirrors STAGE_POINTS from the top down, so exactly 250 is stage 1 and 999 is stage 2.
        if (points >= 1000) {
            return 3;
        }
        if (points >= 500) {
            return 2;
        }
        if (points >= 250) {
            return 1;
        }
        return 0;
    }
}
