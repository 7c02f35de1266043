/*
 * Gathers the market's offer sides and states, currency item ids, numeric limits and category
 * names. Static helpers derive a listing fee, a per-offer amount cap, tradeability and a display
 * category from an item template. Every name category() can return appears in CATEGORIES.
 */
package com.renrarel.shared.models;

import com.renrarel.shared.NetworkHelper;

/** Shared market constants and helpers for categories, fees, amounts and currency ids. */
public final class MarketRules {
    private MarketRules() {}
    public static final int SIDE_BUY = 0, SIDE_SELL = 1;
    public static final int STATE_ACCEPTED = 0, STATE_CANCELLED = 1, STATE_EXPIRED = 2;
    public static final int DIAMOND = 6200, FORGE_SLIVER = 6201, EXALTED_CORE = 6202;
    public static final int MAX_OFFERS = 100, MAX_UNIT_AMOUNT = 2000, MAX_STACK_AMOUNT = 64000;
    public static final long MIN_FEE = 20, MAX_FEE = 1_000_000, MAX_PRICE = 999_999_999_999L;
    /**
     * Thirty days in milliseconds: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000, which exceeds int
     * range, hence the long literal.
     */
    public static final long DURATION_MS = 30L * 24 * 60 * 60 * 1000;
    public static final long ACTION_DELAY_MS = 1_200;
    public static final String[] CATEGORIES = {
        "Armors","Helmets","Legs","Boots","Belts","Shields","Amulets","Rings","Weapons: Melee",
        "Weapons: Distance","Weapons: Wands","Ammunition","Quivers","Containers","Potions",
        "Runes","Exercise Weapons","Gems","Imbuement Materials","Premium","Others"
    };

    /**
     * The fee is 2% of price times amount, clamped to 20..1,000,000. For example, price 1,000 × 5
     * = 5,000 gives 100, while a total of 30 gives 0 and is raised to 20. A product that overflows
     * long returns the maximum fee directly.
     */
    public static long fee(long price, int amount) {
        long total;
        try { total = Math.multiplyExact(price, amount); }
        catch (ArithmeticException ex) { return MAX_FEE; }
        return Math.max(MIN_FEE, Math.min(MAX_FEE, total / 50));
    }

    public static boolean isCurrency(int itemId) {
        return itemId == DIAMOND || itemId == FORGE_SLIVER || itemId == EXALTED_CORE;
    }

    /**
     * A null template or type is not tradeable, and the type comparison ignores case.
     */
    public static boolean tradeable(NetworkHelper.ItemTemplate t) {
        if (t == null || t.type == null) return false;
        String u = t.type.toUpperCase();
        return !u.equals("CURRENCY") && !u.equals("QUEST") && !u.equals("FIELD");
    }

    /**
     * Only when fallback is at most 0 and the template is null, or has no charges and no slot,
     * does the 64,000 stack cap apply; any positive fallback gets 2,000.
     */
    public static int maxAmount(NetworkHelper.ItemTemplate t, int fallback) {
        if (fallback <= 0 && (t == null || t.charges <= 0 &&
            (t.slot == null || t.slot == NetworkHelper.SlotType.NONE))) return MAX_STACK_AMOUNT;
        return MAX_UNIT_AMOUNT;
    }

    /**
     * t is dereferenced without a null check, so callers must pass a template. The item type is
     * matched first, and only unmatched types fall through to the slot, where a null slot counts
     * as NONE and a bare WEAPON type still maps to melee.
     */
    public static String category(NetworkHelper.ItemTemplate t) {
        String type = t.type == null ? "" : t.type.toUpperCase();
        NetworkHelper.SlotType slot = t.slot == null ? NetworkHelper.SlotType.NONE : t.slot;
        return switch (type) {
            case "AMMUNITION" -> "Ammunition";
            case "RUNE" -> "Runes";
            case "QUIVER" -> "Quivers";
            case "POTION" -> "Potions";
            case "GEM", "GEM_FRAGMENT" -> "Gems";
            case "IMBUEMENT_MATERIAL" -> "Imbuement Materials";
            case "MARKET_CURRENCY" -> "Premium";
            case "EXERCISE" -> "Exercise Weapons";
            case "CONTAINER" -> "Containers";
            default -> switch (slot) {
                case WEAPON -> "Weapons: Melee";
                case BOW -> "Weapons: Distance";
                case WAND -> "Weapons: Wands";
                case SHIELD -> "Shields";
                case ARMOR -> "Armors";
                case HELMET -> "Helmets";
                case LEGS -> "Legs";
                case BOOTS -> "Boots";
                case BELT -> "Belts";
                case AMULET, NECKLACE -> "Amulets";
                case RING -> "Rings";
                case BACKPACK -> "Containers";
                case QUIVER -> "Quivers";
                default -> type.equals("WEAPON") ? "Weapons: Melee" : "Others";
            };
        };
    }
}
