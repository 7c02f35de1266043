package com.renrarel.shared.models;

/** Runtime snapshot of one outfit part and its equipped state. */
public class OutfitPartInfo {
    public int id;
    /**
     * These descriptive fields start null until filled.
     */
    public String name, rarity, appliesTo, partType, icon, spriteBase;
    public String spriteOverrides;
    public int atkFrames, zOrder, price;
    public boolean equipped, hasWalkAnim;
}
