/*
 * Holds settings for the healing, potion, friend-healing, haste and caster helpers as public
 * fields and fixed-length row arrays. Loaded data may carry arrays of the wrong length, null
 * entries or out-of-range indexes. fixShape pads or truncates each row array to its row constant
 * and repairs the preset list. It then calls preset(), which leaves at least one preset and a
 * valid activePreset. The static potionKind and potionUsesMana helpers classify a potion from its
 * name and decide whether it follows the mana bar.
 */
package com.renrarel.shared.models;

import java.util.ArrayList;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Persisted configuration for the caster and potion helper modules.
 *
 * Healing uses three rows and potions use three rows; the caster settings live in presets.
 */
public class HelperConfig {
    /**
     * Upper bound on the preset list; fixShape removes presets from the end until the list fits.
     */
    public static final int MAX_PRESETS = 10;
    public static final int MAX_CREATURES = 8;

    public static final int POTION_HP = 1;
    public static final int POTION_MANA = 2;
    public static final int POTION_BOTH = 3;

    public boolean enabled;
    public int keyTarget;
    public int keyHelper;
    public int keyShooter;
    public int keyPreset;
    public int keyTargetShooter;
    public boolean hasteEnabled;
    public boolean hastePz;
    /**
     * Index into presets; preset() resets it to 0 whenever it falls outside the list.
     */
    public int activePreset;

    public static final int RUNE_ROWS = 2;
    public static final int SPELL_ROWS = 5;
    /**
     * Short labels paired by index with TARGET_MODE_TEXT; a preset's targetMode indexes both, and
     * fixShape resets any out-of-range value to 0.
     */
    public static final String[] TARGET_MODES = {"A", "B", "C", "D", "E", "F", "G", "H", "I"};
    public static final String[] TARGET_MODE_TEXT = {
            "Prioritizes the closest target",
            "Prioritizes the farthest target",
            "Prioritizes target with the lowest health",
            "Prioritizes target with the highest health",
            "Prioritizes the best target to throw runes (diamond arrows for paladins)",
            "Prioritizes the closest target with the lowest health",
            "Prioritizes the closest target with the highest health",
            "Prioritizes the farthest target with the lowest health",
            "Prioritizes the farthest target with the highest health",
    };

    /** Healing. Three rows, each with a spell and an HP-percent threshold. */
    public static final int HEAL_ROWS = 3;
    public int[] healSpell = new int[HEAL_ROWS];
    public int[] healPct  = {80, 80, 80};

    /** Potions. Three rows, each with a potion and a percent threshold. */
    public static final int POTION_ROWS = 3;
    public int[] potion    = new int[POTION_ROWS];
    public int[] potionPct = {50, 50, 50};
    public boolean[] potionMana = new boolean[POTION_ROWS];
    public int manaTrainSpell;
    public int manaTrainPct = 100;
    public boolean manaTrainEnabled;
    public boolean exerciseEnabled;
    public int exerciseItem;

    /** Friend healing. SIO and Gran SIO each have two rows. */
    public static final int FRIEND_ROWS = 2;
    public String[] sioName        = new String[FRIEND_ROWS];
    public int[]    sioPct         = {80, 80};
    public boolean[] sioEnabled    = new boolean[FRIEND_ROWS];
    public String[] granSioName    = new String[FRIEND_ROWS];
    public int[]    granSioPct     = {80, 80};
    public boolean[] granSioEnabled= new boolean[FRIEND_ROWS];

    public int hasteSpell;

    /**
     * Caster settings for one preset: five spell rows and two rune rows, each row's values spread
     * across parallel arrays indexed by row number.
     */
    public static class CasterPreset {
        public String name = "Preset";
        public int[] spell = new int[SPELL_ROWS];
        public int[] spellMana = {5, 5, 5, 5, 5};
        public int[] spellCreatures = {1, 1, 1, 1, 1};
        public int[] spellPriority = {1, 2, 3, 4, 5};
        public boolean comboInOrder;
        public int[] rune = new int[RUNE_ROWS];
        public int[] runeCreatures = {1, 1};
        public int[] runePriority = {1, 1};
        public boolean shooter;
        public int stanceSpell;
        public boolean autoTarget;
        public int targetMode;
        public boolean hotkeyPriority = true;
    }
    public ArrayList<CasterPreset> presets = new ArrayList<>();

    /**
     * Returns the active preset, first adding a fresh one when the list is empty and snapping
     * activePreset back to 0 when it is out of range, so calling it can change this config.
     * presets must not be null, which the field initializer and fixShape provide.
     */
    public CasterPreset preset() {
        if (presets.isEmpty()) presets.add(new CasterPreset());
        if (activePreset < 0 || activePreset >= presets.size()) activePreset = 0;
        return presets.get(activePreset);
    }

    public static final String GRAN_SIO = "Nature's Embrace";
    public static final String SIO = "Heal Friend";
    public static final String[] HASTE_SPELLS = {"Haste", "Strong Haste", "Charge"};
    /**
     * Matches ranges such as "100-200 hp" or "50 - 80 MANA" in any case; group 3 holds the unit.
     */
    private static final Pattern POTION_RANGE = Pattern.compile(
            "(\\d+)\\s*-\\s*(\\d+)\\s*(hp|mana)", Pattern.CASE_INSENSITIVE);

    /** Reads the potion kind from ranges in its name, falling back to the given HP and mana values. */
    public static int potionKind(String name, int hpValue, int manaValue) {
        // Every range in the name counts, so "120-200 hp and 80-100 mana" sets both flags and
        // yields POTION_BOTH. The hpValue and manaValue fallback applies only when the name has no
        // range at all; if both values are 0, neither flag is set and the result is POTION_HP.
        boolean hp = false;
        boolean mana = false;
        if (name != null) {
            Matcher m = POTION_RANGE.matcher(name);
            while (m.find()) {
                if ("hp".equalsIgnoreCase(m.group(3))) hp = true;
                else mana = true;
            }
        }
        if (!hp && !mana) {
            hp = hpValue > 0;
            mana = manaValue > 0;
        }
        if (hp && mana) return POTION_BOTH;
        return mana ? POTION_MANA : POTION_HP;
    }

    /**
     * A mana potion always counts as mana, and a combined potion counts as mana only when manaBar
     * is true; POTION_HP and any unrecognised kind return false.
     */
    public static boolean potionUsesMana(int kind, boolean manaBar) {
        return kind == POTION_MANA
                || (kind == POTION_BOTH && manaBar);
    }

    /**
     * Returns the same array untouched when its length already matches. Otherwise it builds a new
     * array, copying the leading values and filling the rest with def, so {70} with length 3 and
     * def 80 becomes {70, 80, 80}. A longer array is truncated, and a null array yields all
     * defaults.
     */
    private static int[] fit(int[] values, int length, int def) {
        if (values != null && values.length == length) return values;
        int[] out = new int[length];
        for (int i = 0; i < length; i++) out[i] = values == null || i >= values.length ? def : values[i];
        return out;
    }
    private static boolean[] fit(boolean[] values, int length) {
        if (values != null && values.length == length) return values;
        boolean[] out = new boolean[length];
        for (int i = 0; i < length && values != null && i < values.length; i++) out[i] = values[i];
        return out;
    }
    private static String[] fit(String[] values, int length) {
        if (values != null && values.length == length) return values;
        String[] out = new String[length];
        for (int i = 0; i < length && values != null && i < values.length; i++) out[i] = values[i];
        return out;
    }
    /** Brings arrays and presets back to their fixed shapes so code indexing them stays in bounds. */
    public HelperConfig fixShape() {
        healSpell = fit(healSpell, HEAL_ROWS, 0);
        healPct = fit(healPct, HEAL_ROWS, 80);
        potion = fit(potion, POTION_ROWS, 0);
        potionPct = fit(potionPct, POTION_ROWS, 50);
        potionMana = fit(potionMana, POTION_ROWS);
        sioName = fit(sioName, FRIEND_ROWS);
        sioPct = fit(sioPct, FRIEND_ROWS, 80);
        sioEnabled = fit(sioEnabled, FRIEND_ROWS);
        granSioName = fit(granSioName, FRIEND_ROWS);
        granSioPct = fit(granSioPct, FRIEND_ROWS, 80);
        granSioEnabled = fit(granSioEnabled, FRIEND_ROWS);
        if (presets == null) presets = new ArrayList<>();
        // Nulls are dropped before trimming, so the cap counts only real presets and the loop
        // below can dereference each one.
        presets.removeIf(Objects::isNull);
        while (presets.size() > MAX_PRESETS) presets.remove(presets.size() - 1);
        for (CasterPreset p : presets) {
            if (p.name == null) p.name = "Preset";
            p.spell = fit(p.spell, SPELL_ROWS, 0);
            p.spellMana = fit(p.spellMana, SPELL_ROWS, 5);
            p.spellCreatures = fit(p.spellCreatures, SPELL_ROWS, 1);
            p.spellPriority = fit(p.spellPriority, SPELL_ROWS, 1);
            p.rune = fit(p.rune, RUNE_ROWS, 0);
            p.runeCreatures = fit(p.runeCreatures, RUNE_ROWS, 1);
            p.runePriority = fit(p.runePriority, RUNE_ROWS, 1);
            // Keeps targetMode a valid index into TARGET_MODES and TARGET_MODE_TEXT.
            if (p.targetMode < 0 || p.targetMode >= TARGET_MODES.length) p.targetMode = 0;
        }
        // Called for its side effect: it guarantees a non-empty list and an in-range activePreset
        // after nulls and surplus presets were removed.
        preset();
        return this;
    }

    /**
     * A fresh config starts with an empty preset list; adding one named "Default" here stops
     * preset() from later creating one named "Preset".
     */
    public static HelperConfig defaults() {
        HelperConfig c = new HelperConfig();
        c.presets.add(new CasterPreset());
        c.presets.get(0).name = "Default";
        return c;
    }
}
