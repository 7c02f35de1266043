/*
 * Normalizes role strings to one of four constants and grants permissions: ADMIN and DEV hold
 * every Perm, GM holds only MODERATE, and PLAYER holds none.
 */
package com.renrarel.shared.models;

import java.util.Locale;

public final class StaffRole {
    public static final String PLAYER="PLAYER", GM="GM", ADMIN="ADMIN", DEV="DEV";
    private StaffRole() {}
    public enum Perm { MODERATE, PUNISH_FULL, ECONOMY, PROGRESS, TEST_CONTENT, BOTS, DEBUG }

    public static String normalize(String r) {
        if (r == null) return PLAYER;
        // The role is trimmed and upper-cased with Locale.ROOT, so " gm " becomes GM, while null
        // or any unknown text becomes PLAYER.
        String c = r.trim().toUpperCase(Locale.ROOT);
        return c.equals(GM) || c.equals(ADMIN) || c.equals(DEV) ? c : PLAYER;
    }
    public static boolean isStaff(String r) { return !PLAYER.equals(normalize(r)); }
    public static boolean can(String r, Perm p) {
        String n = normalize(r);
        if (ADMIN.equals(n) || DEV.equals(n)) return true;
        if (GM.equals(n)) return p == Perm.MODERATE;
        return false;
    }
}
