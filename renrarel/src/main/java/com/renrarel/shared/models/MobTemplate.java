/*
 * Static definition of a monster type: base stats, bestiary data, elemental resistances and
 * weaknesses and a drop table, held as public fields with defaults.
 */
package com.renrarel.shared.models;

import java.util.ArrayList;
import java.util.List;

/** Monster template. */
public class MobTemplate {
    public int id;
    public String name;
    public int hp;
    public int occurrence;
    public int exp;
    public String mobType;
    public int level;
    public String bestiaryClass = "";
    /**
     * Defaults to -1, while bestiaryClass defaults to an empty string, when left unset.
     */
    public int difficulty = -1;
    public boolean boss;
    public String combatStyle;
    public int defense;
    public int attack;
    public int armor;
    public float speed;
    public float fireResist = 0F;
    public float iceResist = 0F;
    public float earthResist = 0F;
    public float energyResist = 0F;
    public float holyResist = 0F;
    public float deathResist = 0F;
    public float fireWeakness = 0F;
    public float iceWeakness = 0F;
    public float earthWeakness = 0F;
    public float energyWeakness = 0F;
    public float holyWeakness = 0F;
    public float deathWeakness = 0F;
    public List<MobDrop> drops = new ArrayList<>();
    public String textureBase;
    /**
     * One drop-table entry: an item id, a count range and a chance value.
     */
    public static class MobDrop { public int itemId; public int minCount; public int maxCount; public float chance; }
}
