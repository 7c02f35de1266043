package com.renrarel.shared;

import com.renrarel.shared.models.Vocation;
import com.renrarel.shared.utils.CombatFormulas;

import java.time.LocalDate;
import java.time.ZoneId;

/**
 * Constants shared by client and server, plus the shared balance formulas
 * so both sides always agree.
 */
public class GameConfig {

    // ── Network ──────────────────────────────────────────────────────
    /** TCP port. */
    public static final int PORT_TCP = 54555;
    /** UDP port. */
    public static final int PORT_UDP = 54777;
    /** Port for server-list queries. */
    public static final int PORT_QUERY = 54556;
    /** Base URL of the asset server. */
    public static final String CDN_URL = "https://cdn.assets.example";
    /** How long a session is held while the client is in the background, ms. */
    public static final int BACKGROUND_HOLD_MS = 120000;

    public static boolean DEBUG_MODE = false;

    /** Regeneration tick, ms. */
    public static final int REGEN_TICK_MS = 1000;
    public static float REGEN_RATE = 1.0f;

    // ── Map / movement ───────────────────────────────────────────────
    public static final int TILE_SIZE     = 24;   // tile-based movement grid
    /** Floor (z) range. */
    public static final int MIN_FLOOR = -20;
    public static final int MAX_FLOOR = 20;
    /**
     * surfaceOf treats every z from this value up as belonging to the second surface.
     */
    public static final int OVERWORLD2_Z = 10; // z of the second surface
    /** Potion exhaust, ms. */
    public static final int POTION_EXHAUST_MS = 1000;
    /** Default movement speed. */
    public static final int BASE_SPEED  = 200;
    /** Attack cycle, ms. */
    public static final int ATTACK_INTERVAL_MS = 2000;
    /** Tolerance on the attack interval, ms. */
    public static final int ATTACK_INTERVAL_TOLERANCE_MS = 150;
    /** Step cost of a diagonal tile, in straight tiles. */
    public static final float DIAGONAL_STEP_COST = 2.0f;

    /** Full-world map file. */
    public static String mapFile() { return "Map.tmx"; }

    public static final int ITEM_GOLD_ID = 1;
    /**
     * Is this entry gold? The gold template id, or a template named 'Gold'.
     */
    public static boolean isGoldItem(int itemId,
                                     com.renrarel.shared.NetworkHelper.ItemTemplate t) {
        // A gold template id matches before the template is looked at, so a null template still
        // counts as gold for that id.
        if (itemId == ITEM_GOLD_ID) return true;
        if (t == null) return false;
        if ("CURRENCY".equalsIgnoreCase(t.type) && "Gold".equalsIgnoreCase(t.name))
            return true;
        // Any template named Gold, in any letter case, counts as gold whatever its type.
        return "Gold".equalsIgnoreCase(t.name);
    }

    /** Public title of a floor. */
    public static String floorName(int floor) {
        // Only floor 0 and OVERWORLD2_Z get names; any other floor reads like "Floor -3".
        if (floor == 0) return "Overworld";
        if (floor == OVERWORLD2_Z) return "Overworld 2";
        return "Floor " + floor;
    }
    /** Map file of floor z. */
    public static String floorFile(int z) { return "floor_" + z + ".tmx"; }

    /** Stage multiplier by level: [fromLevel, stageRate]. */
    public static double[][] EXP_STAGES = {
        {1, 1.0}, {4, 2.0}, {5, 3.5}, {6, 4.5}, {7, 6.5},
        {8, 8.0}, {9, 20.0}, {21, 35.0},
        {51, 30.0},  {101, 25.0}, {151, 20.0}, {201, 15.0},
        {301, 12.0}, {401, 10.0}, {501, 7.0},  {601, 6.0},
        {701, 5.0},  {801, 4.0},  {901, 3.0},  {1001, 2.0},
        {1201, 1.5}, {1401, 1.2}
    };
    /** Starter weapon template ids. */
    public static final int STARTER_SWORD_ID = 554;
    public static final int STARTER_BOW_ID   = 555;
    public static final int STARTER_WAND_ID  = 556;
    public static final int ARROW_TEMPLATE_ID = 12;

    public static String SERVER_LOCATION = "Brasil";

    /** Base loot rate multiplier (1.0 = normal). */
    public static float LOOT_RATE = 1;
    /** Upper bound of a loot chance roll. */
    public static final int MAX_LOOT_CHANCE = 100000;

    public static final String RARITY_COMMON = "COMMON";
    public static final String RARITY_UNCOMMON = "UNCOMMON";
    public static final String RARITY_RARE = "RARE";
    public static final String RARITY_EPIC = "EPIC";
    public static final String RARITY_LEGENDARY = "LEGENDARY";
    public static final String RARITY_MYTHIC = "MYTHIC";

    /** Server coordinates for the sun. NaN = not set. */
    public static double SUN_LATITUDE  = Double.NaN;
    /**
     * Both coordinates start as NaN; test them with Double.isNaN, since NaN never compares equal
     * to anything, itself included.
     */
    public static double SUN_LONGITUDE = Double.NaN;

    // ── Login ────────────────────────────────────────────────────────
    public static int MAX_CHARACTERS_PER_ACCOUNT = 10;
    public static String WEATHER_MODE = "REAL";
    public static WorldType WORLD_TYPE = WorldType.OPEN_PVP;
    /** Maximum length of a private message. */
    public static final int PRIVATE_MESSAGE_MAX = 255;

    // ── Infra: cluster of nodes ──────────────────────────────────────
    /** ID block size per node. */
    public static int NODE_ID_BLOCK_SIZE = 10000;
    /** Threshold (% of current block consumed) to prefetch the next one. */
    public static int ID_PREFETCH_PERCENT = 50;
    /** Node heartbeat interval. */
    public static int NODE_PING_SECONDS = 10;
    public static int NODE_CENTRAL_LOST_SECONDS = 45;
    public static int NODE_DEAD_SECONDS = 60;
    public static int NODE_PUSH_EVERY_SECONDS = 15;
    public static int NODE_ACCOUNT_SYNC_SECONDS = 30;

    // ── Beta ─────────────────────────────────────────────────────────
    /** Beta end date (YYYY-MM-DD). "aberto" or empty = no end. */
    public static String BETA_END = "aberto";

    /** Last millisecond of the beta end date (São Paulo time);
     *  Long.MAX_VALUE while the beta has no end. */
    public static long betaEndMs(String betaEnd) {
        // Null, blank or "aberto" in any case means the beta has no end.
        if (betaEnd == null || betaEnd.isBlank()
            || betaEnd.trim().equalsIgnoreCase("aberto"))
            return Long.MAX_VALUE;
        // The start of the next day in São Paulo minus 1 ms is the last millisecond of the given
        // day. A text that is not an ISO date makes LocalDate.parse throw DateTimeParseException.
        return LocalDate.parse(betaEnd.trim()).plusDays(1)
            .atStartOfDay(ZoneId.of("America/Sao_Paulo"))
            .toInstant().toEpochMilli() - 1;
    }

    /** Same as above, for BETA_END. */
    public static long betaEndMs() { return betaEndMs(BETA_END); }

    /** Is the beta open at this instant? */
    public static boolean betaOpen(long nowMs) {
        // Inclusive at the last millisecond. BETA_END is parsed again on every call, so a new
        // value applies at once.
        return nowMs <= betaEndMs();
    }

    // ── Leveling / stages ────────────────────────────────────────────
    /** Starting skill level. */
    public static final int START_SKILL = 10;
    /** Starter potions granted to a new character. */
    public static int STARTER_POTIONS = 30;
    /** Gold granted to a new character. */
    public static int STARTER_GOLD = 1000;
    /** Ammo stack size. */
    public static final int AMMO_STACK = 500;
    /** Base number of inventory slots. */
    public static final int BASE_INVENTORY_SLOTS = 20;

    /** Total exp needed to reach `level`. */
    public static long getExpForLevel(int level) {
        return CombatFormulas.getTotalXpForLevel(level);
    }

    /** Points to reach the NEXT level for a skill. Delegates to CombatFormulas. */
    public static long getExpForSkill(String skill, int level, int vocationId) {
        return CombatFormulas.getPointsForNextSkill(skill, level,
            Vocation.fromId(vocationId));
    }

    /** Skill stage multipliers: [fromSkill, stageRate]. */
    public static double SKILL_STAGES[][] = {
        {0, 5.0}, {31, 4.0}, {56, 3.0}, {76, 2.0}, {91, 1.0}
    };
    public static double MAGIC_STAGES[][] = {
        {0, 5.0}, {31, 4.0}, {56, 3.0}, {76, 2.0}, {91, 1.0}
    };

    /** HP for level and vocation. */
    public static int getMaxHealthForLevel(int level, int vocationId) {
        return Vocation.fromId(vocationId).maxHpForLevel(level);
    }

    /** MP for level and vocation. */
    public static int getMaxManaForLevel(int level, int vocationId) {
        return Vocation.fromId(vocationId).maxManaForLevel(level);
    }

    /**
     * Stage multiplier for a character level.
     */
    public static double expStage(int level) {
        double rate = 1;
        // Every row is scanned and the last row with fromLevel <= level wins, so EXP_STAGES must
        // stay sorted ascending by fromLevel. For example, level 50 gives 35.0 and level 51 gives
        // 30.0. A level below 1 keeps the default of 1.
        for (double[] s : EXP_STAGES) if (level >= s[0]) rate = s[1];
        return rate;
    }

    /** Stage multiplier by the character's skill. */
    public static double skillStage(String skill, int level) {
        double rate = 1;
        // Only the exact, case-sensitive "MAGIC" uses MAGIC_STAGES; any other skill name uses
        // SKILL_STAGES. The same last-match rule applies, so skill 60 gives 3.0.
        for (double[] s : ("MAGIC".equals(skill) ? MAGIC_STAGES : SKILL_STAGES))
            if (level >= s[0]) rate = s[1];
        return rate;
    }

    /** Starting Quiver slots. */
    public static final int QUIVER_DEFAULT_SLOTS = 6;
    /** Slot ids from this value on belong to the Quiver. */
    public static final int QUIVER_SLOT_BASE = 10000;
    /** Is this equipment slot the Quiver? */
    public static boolean inQuiver(int equipSlot) { return equipSlot >= QUIVER_SLOT_BASE; }

    public static float  PVP_DAMAGE_MULTIPLIER     = 0.5f;    // 50%
    public static int    LOOT_PROTECTION_MS        = 60000;   // drop protected

    /** Ground-item lifetime, ms. */
    public static int GROUND_ITEM_LIFETIME_MS = 300000;
    /** Loot requires stamina >= this (8h). */
    public static int LOOT_MIN_STAMINA_SECONDS = 8 * 3600;
    /** How often ground items are cleaned up, ms. */
    public static int GROUND_ITEM_CLEANUP_MS  = 30000;
    /** Skull durations, ms. */
    public static int PVP_SKULL_WHITE_DURATION_MS = 60000;
    public static int PVP_COMBAT_LOCK_DURATION_MS = 10000;

    // ── Bestiary: stages per difficulty. ──
    public static final int[][] BESTIARY_STAGES = {
        {5, 10, 25, 1}, {10, 100, 250, 5}, {25, 250, 500, 15},
        {50, 500, 1000, 25}, {100, 1000, 2500, 50}, {200, 2000, 5000, 100}
    };
    public static int BESTIARY_KILL_MULTIPLIER = 1;
    public static final String[] BESTIARY_DIFFICULTY = {
        "Harmless","Trivial","Easy","Medium","Hard","Challenging"};
    public static final String[] BESTIARY_OCCURRENCE = {
        "Common","Uncommon","Rare","Very Rare"};

    /** Difficulty index: the given one (capped at 5), or derived from experience when negative. */
    public static int bestiaryDifficulty(int difficulty, int experience) {
        // A non-negative difficulty is used as given, with values above 5 clamped to the last row.
        // A negative one means it is derived from experience.
        if (difficulty >= 0) return Math.min(5, difficulty);
        return bestiaryStars(experience);
    }

    /** Stage values for a creature; very rare creatures need fewer kills and give double charm points. */
    public static int[] bestiaryStages(int difficulty, int occurrence, int experience) {
        // The row is copied, so the very-rare override cannot change the shared table.
        int[] stages = BESTIARY_STAGES[bestiaryDifficulty(difficulty, experience)].clone();
        // Occurrence 3 and above is "Very Rare" in BESTIARY_OCCURRENCE.
        if (occurrence >= 3) {
            // Kill counts are replaced outright and the last column is doubled. For example,
            // difficulty 2 gives {2, 3, 5, 30}.
            stages[0] = 2;
            stages[1] = 3;
            stages[2] = 5;
            stages[3] *= 2;
        }
        return stages;
    }

    /** Difficulty stars (0..5) derived from experience. */
    public static int bestiaryStars(int experience) {
        // Bands: below 10 gives 0, 10..50 gives 1, 51..150 gives 2, 151..350 gives 3, 351..550
        // gives 4, and above that gives 5. Each result indexes BESTIARY_STAGES and
        // BESTIARY_DIFFICULTY.
        if (experience < 10) return 0;
        if (experience <= 50) return 1;
        if (experience <= 150) return 2;
        if (experience <= 350) return 3;
        if (experience <= 550) return 4;
        return 5;
    }

    /** VIP list limits, free and premium. */
    public static int VIP_MAX_FREE = 20;
    public static int VIP_MAX_PREMIUM = 100;

    public static double[] PARTY_VOCATION_BONUS = {1.00, 1.20, 1.35, 1.70, 2.00};
    public static int PARTY_MAX_SIZE = 30;
    public static long PARTY_INVITE_EXPIRE_MS = 120_000;

    /** Melee attack range, tiles. */
    public static final int MELEE_ATTACK_RANGE  = 1;

    // ── Training ──
    /** Exhaust before exercise training starts, ms. */
    public static final int EXERCISE_START_EXHAUST_MS = 10000;
    /** Interval between exercise hits, ms. */
    public static final int EXERCISE_HIT_MS = 2000;
    /** Skill tries per exercise hit. */
    public static int EXERCISE_SKILL_TRIES = 7;
    /** Mana spent counted per exercise hit. */
    public static int EXERCISE_MANA_SPENT = 500;

    // ── Stamina (seconds) ────────────────────────────────────────────
    public static final int STAMINA_MAX_SECONDS = 42 * 3600;     // 42h
    /**
     * 140400 s. At or above this value the stamina is green.
     */
    public static int STAMINA_GREEN_SECONDS = (42 - 3) * 3600; // 42h-3h
    /**
     * 50400 s. Below this value the XP factor drops to 0.5.
     */
    public static int STAMINA_ORANGE_SECONDS = (42 - 28) * 3600; // 42h-28h
    /** Regeneration rates: seconds needed per stamina minute. */
    public static int STAMINA_REGEN_OFFLINE_ORANGE = 180;
    /**
     * These values are seconds per stamina minute, so a larger value regenerates more slowly.
     */
    public static int STAMINA_REGEN_OFFLINE_GREEN = 360;
    public static int STAMINA_REGEN_TRAINER = 360;
    public static int STAMINA_REGEN_PZ_ORANGE = 180;
    public static int STAMINA_REGEN_PZ_GREEN = 300;

    /** XP multiplier for the given stamina: bonus in green, halved below orange. */
    public static double staminaXpFactor(int stamina) {
        // Green gives 1.5 from 140400 s up. Below 50400 s gives 0.5. Anything in between gives
        // 1.0.
        if (stamina >= STAMINA_GREEN_SECONDS) return 1.5;
        if (stamina < STAMINA_ORANGE_SECONDS) return 0.5;
        return 1.0;
    }

    /** Stamina after the given offline time; the green band regenerates at its own (slower) rate. */
    public static int staminaAfterOffline(int stamina, long offlineSeconds) {
        // Negative stamina or a negative offline time is treated as 0.
        long current = Math.max(0, stamina);
        long remaining = Math.max(0L, offlineSeconds);
        // At most two passes: the orange band up to green, then green up to max. Stamina already
        // at or above max skips the loop.
        while (remaining > 0 && current < STAMINA_MAX_SECONDS) {
            boolean green = current >= STAMINA_GREEN_SECONDS;
            long rate = green ? STAMINA_REGEN_OFFLINE_GREEN : STAMINA_REGEN_OFFLINE_ORANGE;
            long cap = green ? STAMINA_MAX_SECONDS : STAMINA_GREEN_SECONDS;
            // Offline seconds times 60 divided by rate gives stamina seconds, capped at the band
            // edge. For example, 3600 s offline in orange gives 1200 s of stamina.
            long gain = Math.min(cap - current, remaining * 60 / rate);
            // When less time is left than one stamina second costs, the gain is 0. Stopping here
            // keeps the loop from running forever.
            if (gain <= 0) break;
            current += gain;
            // offline time used, rounded up
            remaining -= (gain * rate + 59) / 60;
        }
        // This also clamps a starting value that was already above max.
        return (int) Math.min(STAMINA_MAX_SECONDS, current);
    }

    // ── Boosted creature ──
    public static boolean BOOSTED_CREATURE_ENABLED = true;

    /** Ranged attack range, tiles. */
    public static final int RANGED_ATTACK_RANGE = 7;

    public static final int PARTY_INVITE_RANGE = 10;
    public static final int PARTY_MAX_PENDING_INVITES = 10;

    public static final boolean PARTY_AUTO_SHARE_EXPERIENCE = true;
    public static final int PARTY_LIST_MAX_DISTANCE = 30;

    public static double PARTY_SHARE_RANGE_MULTIPLIER = 1.5;
    public static int PARTY_SHARE_MAX_FLOOR_DIFF = 1;
    public static int PARTY_SHARE_MAX_DISTANCE = 30;
    public static long PARTY_SHARE_ACTIVITY_MS = 120000L;
    public static final boolean PARTY_LEAVE_ON_DEATH = false;

    // ── Prey ──
    public static boolean PREY_ENABLED = true;
    public static final int PREY_SLOTS = 3;
    public static final int PREY_LIST_SIZE = 9;
    public static boolean PREY_FREE_THIRD_SLOT = false;
    public static int PREY_REROLL_PRICE_PER_LEVEL = 200;
    public static int PREY_BONUS_REROLL_PRICE = 1;
    public static int PREY_BONUS_TIME_SECONDS = 7200;
    public static int PREY_FREE_REROLL_SECONDS = 72000;
    public static int PREY_SLOT_UNLOCK_DIAMONDS = 900;
    public static int PREY_CARDS_PACK_DIAMONDS = 50;
    public static int PREY_SELECT_LIST_PRICE = 5;
    public static int PREY_CARDS_PACK = 5;

    // ── Daily reward ──
    public static boolean DAILY_REWARD_ENABLED = true;
    public static final int[][] DAILY_REWARDS = {
        {1, 5, 10}, {1, 5, 10}, {2, 1, 2}, {1, 10, 20}, {2, 1, 2}, {4, 1, 2}, {3, 10, 30}
    };
    public static int DAILY_MAX_JOKERS = 3;

    /** Daily reward XP boost, percent. */
    public static int DAILY_XP_BOOST_PERCENT = 50;
    /** Day-streak bonus descriptions. */
    public static final String[] DAILY_STREAK_BONUS = {
        "", "No bonus for first day", "Allow Hit Point Regeneration",
        "Allow Mana Regeneration", "Stamina Regeneration", "Double Hit Point Regeneration",
        "Double Mana Regeneration", "Soul Points Regeneration"};

    /** Surface of floor z: 0 for the overworld, OVERWORLD2_Z from that z up. */
    public static int surfaceOf(int z) { return z >= OVERWORLD2_Z ? OVERWORLD2_Z : 0; }

    /** View range while following, tiles. */
    public static final int FOLLOW_VIEW_RANGE = 11;

    public static boolean NET_TICK_BATCH = true; // tick batching toggle

    // Kill switches for forge and trade.
    public static boolean FORGE_ENABLED = true;
    public static boolean TRADE_ENABLED = true;

    public static final int EXERCISE_FAR_RANGE = 7;

    /** Display label of a game-phase key; null when unknown. */
    public static String metaLabel(String meta) {
        if (meta == null) return null;
        // Keys match in any letter case. An unknown key gives null, the same as a null key.
        switch (meta.toUpperCase()) {
            case "EARLY":     return "Early Game";
            case "EARLY_MID": return "Early-Mid Game";
            case "MID":       return "Mid Game";
            case "LATE":      return "Late Game";
            case "END":       return "End Game";
            default:          return null;
        }
    }

    public enum WorldType {
        OPEN_PVP,
        NON_PVP
    }
}
