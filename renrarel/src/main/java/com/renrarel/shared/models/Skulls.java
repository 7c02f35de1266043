package com.renrarel.shared.models;

/** Skull tiers and their curse mapping. */
public final class Skulls {
    public static final int NONE=0, WHITE=1, RED=2, BLACK=3, YELLOW=4, ORANGE=5, GREEN=6;
    private Skulls() {}
    /** Curse tier: 0 or less -> NONE, 1 -> YELLOW, 2 -> ORANGE, 3 -> RED, higher -> BLACK. */
    public static int curseSkull(int white) {
        if (white<=0) return NONE;
        if (white==WHITE) return YELLOW;
        if (white==RED) return ORANGE;
        if (white==BLACK) return RED;
        return BLACK;
    }
    /** true if the skull is one of the curse tiers. */
    public static boolean isCurse(int k) { return k==YELLOW||k==ORANGE||k==RED||k==BLACK; }
}
