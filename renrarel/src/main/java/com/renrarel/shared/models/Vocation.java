/*
 * Defines each vocation's per-level HP and mana gains, combat multipliers and regeneration
 * amounts. It computes level-based maxima and resolves vocations by id or name, with unknown
 * values falling back to NONE.
 */
package com.renrarel.shared.models;

/** Vocation/class progression constants. */
public enum Vocation {
    /**
     * Constructor argument order: id, display name, legacy class, HP and mana per level, the
     * melee, distance, shield and magic multipliers, then the HP and mana regen amounts.
     */
    NONE(0,"None","KINA",5,5,2.0,2.0,1.5,4.0,5,5),
    SORCERER(1,"Sorcerer","MAGE",5,30,2.0,2.0,1.5,1.1,5,20),
    DRUID(2,"Druid","MAGE",5,30,1.8,1.8,1.5,1.1,5,20),
    PALADIN(3,"Paladin","PALLY",10,15,1.2,1.1,1.1,1.4,10,10),
    KNIGHT(4,"Knight","KINA",15,5,1.1,1.4,1.1,3.0,20,5),
    MONK(5,"Monk","KINA",10,10,1.1,1.5,1.1,1.3,8,10);
    public static final int ROOKIE_LEVEL=8, REGEN_TICK_MS=4000, PROMOTED_REGEN_TICK_MS=3000;
    public final int id; public final String displayName, legacyClass;
    public final int hpPerLevel, manaPerLevel, hpRegenAmount,manaRegenAmount;
    public final int hpRegenTicksMs=REGEN_TICK_MS,manaRegenTicksMs=REGEN_TICK_MS;
    public final double meleeMultiplier, distanceMultiplier, shieldMultiplier, magicMultiplier;
    Vocation(int id,String n,String l,int hp,int mp,double m,double d,double s,double mg,int hpr,int mpr){this.id=id;displayName=n;legacyClass=l;hpPerLevel=hp;manaPerLevel=mp;meleeMultiplier=m;distanceMultiplier=d;shieldMultiplier=s;magicMultiplier=mg;hpRegenAmount=hpr;manaRegenAmount=mpr;}
    /**
     * Levels below 1 count as 1. Up to level 8, HP is (L+29)×5, reaching 185 at level 8, where the
     * per-level gain takes over; a level-10 knight gets 185 + 2×15 = 215.
     */
    public int maxHpForLevel(int level){int L=Math.max(1,level);return L<=ROOKIE_LEVEL?(L+29)*5:185+(L-ROOKIE_LEVEL)*hpPerLevel;}
    /**
     * Mana has the same shape: (L+10)×5 reaches 90 at level 8, so a level-20 sorcerer gets 90 +
     * 12×30 = 450.
     */
    public int maxManaForLevel(int level){int L=Math.max(1,level);return L<=ROOKIE_LEVEL?(L+10)*5:90+(L-ROOKIE_LEVEL)*manaPerLevel;}
    public boolean isMage(){return this==SORCERER||this==DRUID;}
    public boolean usesWand(){return isMage();}
    public boolean usesBow(){return this==PALADIN;}
    public static Vocation[] playable(){return new Vocation[]{KNIGHT,PALADIN,SORCERER,DRUID,MONK};}
    public static Vocation fromId(int id){for(Vocation v:values())if(v.id==id)return v;return NONE;}
    /**
     * Trims and upper-cases the name and accepts legacy and promoted names, so "elder druid" gives
     * DRUID.
     */
    public static Vocation fromName(String n){if(n==null)return NONE;return switch(n.trim().toUpperCase()){case "KINA","KNIGHT","ELITE KNIGHT"->KNIGHT;case "PALLY","PALADIN","ROYAL PALADIN"->PALADIN;case "MAGE","SORCERER","MASTER SORCERER"->SORCERER;case "DRUID","ELDER DRUID"->DRUID;case "MONK","EXALTED MONK"->MONK;default->NONE;};}
}
