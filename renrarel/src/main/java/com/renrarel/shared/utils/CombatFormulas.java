/*
 * Collects stateless static formulas for the experience curve, skill advancement, attack and
 * defense values, damage mitigation, magic values and death loss, plus the SkillState result pair.
 * Randomized steps draw from ThreadLocalRandom, so results vary per call and no generator is
 * shared between threads. Skill progress is a level plus leftover points. getPointsForNextSkill
 * prices each level, and getTotalSkillPoints, skillFromTotal, addSkillPoints and applySkillLoss
 * convert between that pair and a cumulative total. Vocation-dependent values fall back to
 * Vocation.NONE when vocation is null.
 */
package com.renrarel.shared.utils;

import com.renrarel.shared.models.Vocation;

import java.util.concurrent.ThreadLocalRandom;

public class CombatFormulas {

    // ======================================================
    // CONSTANTES DE JOGO
    // ======================================================
    public static final int MAX_SKILL = 300;
    /**
     * Lowest level for non-magic skills. Their point curve counts levels from here.
     */
    public static final int SKILL_OFFSET = 10;
    public static final int MAGIC_OFFSET = 0;
    /**
     * At 0.00 the check in applyCritical can never pass, because nextDouble is never negative.
     * Damage is therefore always returned unchanged.
     */
    public static final double CRIT_CHANCE = 0.00;
    public static final double CRIT_MULTIPLIER = 1.5;
    public static final int FIST_ATTACK = 7;
    public static final int BLOCKS_PER_ROUND = 2;
    public static final long ROUND_MS = 2000L;

    // ======================================================
    // CURVA DE XP
    // ======================================================
    public static long getTotalXpForLevel(int level) {
        // Levels 1 and below need no experience.
        if (level <= 1) return 0L;
        long N = (long) (level - 1);
        // The numerator is always a multiple of 3, so the division is exact. For example, level 2
        // (N=1) gives (50-150+400)/3=100, and level 5 (N=4) gives (3200-2400+1600)/3=800.
        return ((50L * N * N * N) - (150L * N * N) + (400L * N)) / 3;
    }

    public static long getXpForNextLevel(int currentLevel) {
        // For levels 1 and up this equals getTotalXpForLevel(level+1) - getTotalXpForLevel(level).
        // For example, level 4 gives 800-600+200=400, which is 800 minus 400.
        double level = (double) currentLevel;
        return (long) (Math.pow(level, 2) * 50 - (level * 150) + 200);
    }

    /**
     * Experiência dada por kill, usando a taxa cadastrada por criatura.
     * Se o mob não tiver taxa (<=0), cai no cálculo por categoria.
     */
    public static long calculateKillExperience(int playerLevel, int monsterLevel, String category, int xpRate) {
        // A positive per-creature rate is returned as is. The two levels only matter through the
        // category fallback.
        if (xpRate <= 0) return calculateKillExperience(playerLevel, monsterLevel, category);
        return xpRate;
    }

    /**
     * Fórmula por categoria, usada como fallback quando não há taxa por criatura.
     */
    public static int calculateKillExperience(int playerLevel, int monsterLevel, String category) {
        // A null category counts as NORMAL, and any unlisted name falls to the default base of 10.
        String kind = category == null ? "NORMAL" : category.toUpperCase();
        float base = switch (kind) {
            case "BOSS" -> 25.0f;
            case "FRACO" -> 5.0f;
            case "TANK" -> 12.0f;
            case "BURST" -> 14.0f;
            default -> 10.0f;
        };
        // The modifier moves 5% per level of difference and is clamped to 0.5–2.0. For example,
        // monster 20 vs player 10 gives 1.5, so TANK yields round(20*12*1.5)=360. Monster 10 vs
        // player 30 gives 0.0, which clamps to 0.5.
        float levelModifier = Math.max(0.50f, Math.min(2.00f, 1.0f + ((monsterLevel - playerLevel) * 0.05f)));
        return Math.round(monsterLevel * base * levelModifier);
    }

    public static int getLevelForXp(long xp) {
        // Climbs from level 1 while the next level's cumulative XP is affordable, stopping at
        // 5000. For example, xp 150 passes level 2 (100) but not level 3 (200), so it returns 2.
        // Negative xp returns 1.
        int level = 1;
        while (getTotalXpForLevel(level + 1) <= xp) {
            level++;
            if (level >= 5000) break;
        }
        return level;
    }

    // ======================================================
    // SKILL / TRAINING
    // points(sl,voc) = floor(K * VOC^(sl-OFFSET))
    //    K: Distance=30, Defense=100, Magic=1600, demais=50
    //    OFFSET: 10 (todas), Magic=0
    // ======================================================
    public static double skillConstant(String skillType) {
        // Matching ignores case. A null or unlisted type gets 50.
        if ("DISTANCE".equalsIgnoreCase(skillType)) return 30.0;
        if ("DEFENSE".equalsIgnoreCase(skillType)) return 100.0;
        if ("MAGIC".equalsIgnoreCase(skillType)) return 1600.0;
        return 50.0;
    }

    // VOC vem do multiplicador da vocação para cada tipo de skill.
    public static double vocationConstant(String skillType, Vocation vocation) {
        // A null vocation uses NONE, and any unlisted skill type uses the melee multiplier.
        Vocation resolved = vocation != null ? vocation : Vocation.NONE;
        if ("DISTANCE".equalsIgnoreCase(skillType)) return resolved.distanceMultiplier;
        if ("DEFENSE".equalsIgnoreCase(skillType)) return resolved.shieldMultiplier;
        if ("MAGIC".equalsIgnoreCase(skillType)) return resolved.magicMultiplier;
        return resolved.meleeMultiplier;
    }

    public static int skillOffset(String skillType) {
        if ("MAGIC".equalsIgnoreCase(skillType)) return MAGIC_OFFSET;
        return SKILL_OFFSET;
    }

    public static long getPointsForNextSkill(String skillType, int currentLevel, Vocation vocation) {
        int offset = skillOffset(skillType);
        // Levels below the offset are priced as the offset level itself.
        int effectiveLevel = Math.max(offset, currentLevel);
        // For example, a non-magic skill at level 12 with multiplier 1.1 costs floor(50*1.1^2)=60.
        // With a multiplier below 1 the cost shrinks as the level rises.
        double points = Math.floor(skillConstant(skillType) * Math.pow(vocationConstant(skillType, vocation), effectiveLevel - offset));
        // An infinite or huge pow result is cut to Long.MAX_VALUE / 4, so adding a few such costs
        // cannot overflow a long.
        return (long) Math.min(Long.MAX_VALUE / 4, points);
    }

    public static long getTotalSkillPoints(String skillType, int level, Vocation vocation) {
        long total = 0;
        // Sums the cost of every level from the offset up to level-1, giving 0 when level is at or
        // below the offset. For example, level 12 with multiplier 1.1 totals 50+55=105.
        for (int i = skillOffset(skillType); i < level; i++) {
            total += getPointsForNextSkill(skillType, i, vocation);
            // Stops once past the cap, so further additions cannot overflow.
            if (total > Long.MAX_VALUE / 4) return total;
        }
        return total;
    }

    public static SkillState skillFromTotal(String skillType, long totalPoints, Vocation vocation) {
        // Negative totals count as 0.
        long remaining = Math.max(0, totalPoints);
        int level = skillOffset(skillType);
        // Walks the inverse of getTotalSkillPoints until the remainder cannot pay the next level
        // or MAX_SKILL is reached. For example, 120 points with multiplier 1.1 spends 50 and 55,
        // giving level 12 with 15 left.
        while (level < MAX_SKILL) {
            long needed = getPointsForNextSkill(skillType, level, vocation);
            if (remaining < needed) break;
            remaining -= needed;
            level++;
        }
        return new SkillState(level, remaining);
    }

    public static SkillState addSkillPoints(String skillType, int currentLevel, long currentPoints, long gainedPoints, Vocation vocation) {
        // Negative inputs count as 0. The sum is progress within the current level, not a
        // cumulative total.
        long total = Math.max(0, currentPoints) + Math.max(0, gainedPoints);
        // A level below the offset restarts from the offset.
        int level = Math.max(skillOffset(skillType), currentLevel);
        // Carries over as many levels as the sum pays for. At MAX_SKILL the loop ends and surplus
        // points stay in the result.
        while (level < MAX_SKILL) {
            long needed = getPointsForNextSkill(skillType, level, vocation);
            if (total < needed) break;
            total -= needed;
            level++;
        }
        return new SkillState(level, total);
    }

    public static SkillState applySkillLoss(String skillType, int level, long points, double lossRate, Vocation vocation) {
        // Converts the level and progress to a cumulative total and removes the truncated lossRate
        // share. For example, level 12 with 15 points is 120, and at 0.10 it drops to 108, which
        // becomes level 12 with 3 left.
        long total = getTotalSkillPoints(skillType, level, vocation) + Math.max(0, points);
        return skillFromTotal(skillType, total - (long) (total * lossRate), vocation);
    }

    // ======================================================
    // BASE DAMAGE E ATAQUES
    // ======================================================
    public static int baseDamageStep(int level) {
        // Gives 5 for levels 1–499, 6 from 500 and 7 from 1100. Levels below 1 count as 1.
        return (int) Math.floor(((Math.sqrt((2.0 * Math.max(1, level)) + 2025.0)) + 5.0) / 10.0);
    }

    public static int baseDamage(int level) {
        int effectiveLevel = Math.max(1, level);
        int dmgconst = baseDamageStep(effectiveLevel);
        // Level 1 gives 200+250-450=0, and level 100 gives 220-200=20. Level 500 steps to 6 and
        // gives 250+300-450=100, right after level 499 gives 99.
        int base = (int) Math.floor((effectiveLevel + 1000.0) / dmgconst) + (dmgconst * 50) - 450;
        return base;
    }

    public static int meleeAttackValue(int level, int blade, int weaponAtk) {
        // Blade 24 yields the full weapon attack, since (24+4)/28=1. For example, level 100, blade
        // 24 and attack 30 give 20+30=50.
        return baseDamage(level) + (int) Math.floor(Math.max(0, weaponAtk) * (blade + 4) / 28.0);
    }

    public static int distanceAttackValue(int level, int distance, int weaponAtk) {
        // The same scaling with a 1.2 weapon factor. Distance 24 and attack 30 at level 100 give
        // 36+20=56.
        return (int) Math.floor(Math.max(0, weaponAtk) * 1.2 * (distance + 4) / 28.0) + baseDamage(level);
    }

    public static int rollPhysicalDamage(int attackValue) {
        // Centers on attackValue, the midpoint of 0..2*attackValue. An attack of zero or below
        // always gives 0.
        return normalRandom(0, Math.max(0, attackValue * 2));
    }

    public static int applyCritical(int damage) {
        if (ThreadLocalRandom.current().nextDouble() < CRIT_CHANCE) {
            return (int) Math.round(damage * CRIT_MULTIPLIER);
        }
        return damage;
    }

    // ======================================================
    // CHANCE DE ACERTO POR DISTÂNCIA
    // Retorna percentual até 75% (normal) ou até 90% (combat rule)
    // ======================================================
    public static int distanceHitChance(int distanceSkill, int distance, boolean combatRuleOnly) {
        // Distance is clamped to 1–7. In combat-rule mode, 6 and 7 share the default branch, while
        // normal mode gives 7 its own default. For example, in normal mode skill 20 at distance 2
        // gives 56. In combat-rule mode skill 30 at distance 2 gives 96, which caps at 90.
        int d = Math.max(1, Math.min(7, distance));
        double hit;
        if (combatRuleOnly) {
            hit = switch (d) {
                case 1 -> 1.0 + distanceSkill * 1.20;
                case 2 -> distanceSkill * 3.20;
                case 3 -> distanceSkill * 2.00;
                case 4 -> distanceSkill * 1.55;
                case 5 -> 1.0 + distanceSkill * 1.20;
                default -> distanceSkill * 1.00;
            };
            return (int) Math.min(90.0, hit);
        } else {
            // normal
            hit = switch (d) {
                case 1, 5 -> distanceSkill + 1;
                case 2 -> distanceSkill * 2.40 + 8;
                case 3 -> distanceSkill * 1.55 + 6;
                case 4 -> distanceSkill * 1.25 + 3;
                case 6 -> distanceSkill * 0.80 + 3;
                default -> distanceSkill * 0.70 + 2;
            };
            return (int) Math.min(75.0, hit);
        }
    }

    // ======================================================
    // DEFESA E BLOCKS
    // ======================================================
    public static int defenseValue(int defenseBase, int shielding) {
        // Shielding 30 yields the full base. For example, base 20 gives 20 at shielding 30 and 10
        // at shielding 10.
        return (int) Math.floor(Math.max(0, defenseBase) * (shielding + 10) / 40.0);
    }

    public static int applyBlock(int damage, int defenseValue) {
        if (damage <= 0 || defenseValue <= 0) return Math.max(0, damage);
        // The upper bound of nextInt is exclusive, so the reduction is uniform in [defense/2,
        // defense]. For example, defense 10 removes 5 to 10.
        int reduced = ThreadLocalRandom.current().nextInt(defenseValue / 2, defenseValue + 1);
        return Math.max(0, damage - reduced);
    }

    // ======================================================
    // ARMOR — usa apenas o valor (armour stat) do item
    // ======================================================
    public static int applyArmor(int damage, int armorValue) {
        if (damage <= 0 || armorValue <= 0) return Math.max(0, damage);
        // Armor 1–3 always absorbs exactly 1.
        int reduced = 1;
        if (armorValue > 3) {
            int minAbsorb = armorValue / 2;
            int maxAbsorb = Math.max(minAbsorb, (armorValue * 2) - 1);
            // The absorb range is [armor/2, 2*armor-1]. For example, armor 10 absorbs 5 to 19.
            reduced = ThreadLocalRandom.current().nextInt(minAbsorb, maxAbsorb + 1);
        }
        return Math.max(0, damage - reduced);
    }

    // ======================================================
    // RESISTÊNCIA (%) — usada para elementos
    // ======================================================
    public static int applyPercentReduction(int damage, int resistancePercent) {
        // Zero or negative resistance leaves damage untouched. Values above 100 count as 100 and
        // yield 0. For example, 30% on 57 gives floor(0.7*57)=39.
        if (resistancePercent <= 0) return damage;
        int pct = Math.min(100, resistancePercent);
        return (int) Math.floor((100 - pct) / 100.0 * damage);
    }

    // ======================================================
    // MOB FORMULA
    // ======================================================
    public static int rollMobHit(int mobAttack, int mobOrLevel) {
        double levelSq = (double) mobOrLevel * mobOrLevel;
        // For example, level 10 and attack 40 give a base of 10+10=20, which scales to about 5.56.
        // The 0.5–1.0 factor then yields 3 to 6 after rounding.
        double baseDmg = (levelSq / 10.0) + (mobAttack / 4.0);
        double final3d = (baseDmg / 3.6);
        double rand = ThreadLocalRandom.current().nextDouble() * 0.5 + 0.5;
        return (int) Math.round(final3d * rand);
    }

    // ======================================================
    // MAGIC
    // ======================================================
    public static double magicPower(int level, int magic) {
        // Never below 1.0. For example, level 100 and magic 50 give (100+200)/100=3.0.
        return Math.max(1.0, (level + magic * 4.0) / 100.0);
    }

    public static int magicShieldCapacity(int level, int magicLevel, int maxAllowed) {
        // For example, level 100 and magic 50 give 300+760+350, which rounds up to 1410 and is
        // then capped by maxAllowed.
        double cap = 300.0 + (level * 7.6) + (magicLevel * 7);
        return (int) Math.min(maxAllowed, Math.ceil(cap));
    }

    // ======================================================
    // RANDOM (distribuição normal aproximada)
    // ======================================================
    public static int normalRandom(int min, int max) {
        // When max is not above min, the result is min.
        if (max <= min) return min;
        double mean = 0.5, stdDev = 0.25;
        double gaussian;
        // Rejection sampling redraws until the value lands in [0,1], which happens on about 95% of
        // draws. The result is then scaled onto min..max with rounding, so both ends can occur.
        do {
            gaussian = ThreadLocalRandom.current().nextGaussian() * stdDev + mean;
        } while (gaussian < 0.0 || gaussian > 1.0);
        return min + (int) Math.round(gaussian * (max - min));
    }

    // ======================================================
    // DERIVADOS
    // ======================================================

    // Vida/mana calculadas a partir da vocação (Vocation.maxHpForLevel/maxManaForLevel).
    public static int maxHpForLevel(int level, Vocation vocation) {
        // A null vocation uses NONE, the same as the mana variant below.
        Vocation resolved = vocation != null ? vocation : Vocation.NONE;
        return resolved.maxHpForLevel(level);
    }

    public static int maxManaForLevel(int level, Vocation vocation) {
        Vocation resolved = vocation != null ? vocation : Vocation.NONE;
        return resolved.maxManaForLevel(level);
    }

    public static long calculateDeathXpLoss(long currentXp) {
        // Truncates toward zero. For example, 1005 XP loses 100. The constant below is a
        // compile-time value, so declaring it after this method is fine.
        return (long) (currentXp * DEATH_SKILL_LOSS);
    }
    
    // Taxa de perda na morte (10%)
    public static final double DEATH_SKILL_LOSS = 0.10; 

    /**
     * An immutable pair returned by the skill methods: a level, plus leftover points toward the
     * next level or beyond MAX_SKILL.
     */
    public static final class SkillState {
        public final int level;
        public final long points;

        public SkillState(int level, long points) {
            this.level = level;
            this.points = points;
        }
    }
}
