package com.renrarel.shared;

/**
 * Outcome codes of a single hit.
 */
public final class HitOutcome {

    /**
     * Holds constants only; the private constructor prevents instances.
     */
    private HitOutcome() {}

    public static final byte HIT   = 0; // damage dealt
    public static final byte MISS  = 1; // no damage
    public static final byte BLOCK = 2; // blocked
    public static final byte ARMOR = 3; // absorbed by armor
    public static final byte DODGE   = 4; // dodged
    public static final byte IMMUNE  = 5; // target immune
}
