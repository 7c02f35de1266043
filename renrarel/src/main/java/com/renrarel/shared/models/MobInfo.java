/*
 * Plain mutable holder for one mob's position, health, guild data, illusion, outfit, combat stats
 * and elemental resistance and weakness values, held as public fields. It has no behaviour of its
 * own, so any consistency between fields such as hp, maxHp and dead is left to the code that fills
 * them.
 */
package com.renrarel.shared.models;

import java.util.ArrayList;

/** Runtime snapshot of a mob in the game world. */
public class MobInfo {
    public int entityId;
    public int mobId;
    public String mobName;
    public String owner;
    public float x;
    public float y;
    public int z = 0;    // floor level
    public int direction;
    public int hp;
    public int maxHp;
    public int level;
    public int lightColor;
    public int lightLevel;
    public int guildId;
    public String guildTag;
    public int guildSymbol;
    public int guildColor;
    public int illusionMs;
    public int illusionMobId;
    public int illusionItemId;
    public String illusionTexture;
    public boolean isMoving;
    public long moveSeq;
    public boolean dead;
    // mechanics
    public int skull;
    public String mobType;
    public String combatStyle;
    public int armor, equipArmor, equipShield, equipWeapon, equipHelmet;
    public float speed;
    public String className, title, role;
    /** Local time when the illusion ends; not serialized. */
    public transient long illusionLocalEnd;
    // outfit
    public String outfitColor1, outfitColor2, outfitColor3, outfitColor4;
    /**
     * Starts as an empty list, so outfit parts can be added to a freshly built instance without a
     * null check.
     */
    public ArrayList<OutfitPartInfo> equippedOutfits = new ArrayList<>();
    public String textureBase;
    // elemental resistances and weaknesses
    public float holyResist, holyWeakness, deathResist, deathWeakness,
                 energyResist, energyWeakness, earthResist, earthWeakness,
                 fireResist, fireWeakness, iceResist, iceWeakness;
    public boolean vip;
}
