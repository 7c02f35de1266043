/*
 * Draws and drives a modal imbuing window for one server packet. The left column lists imbuable
 * items. The right side shows the selected item's slots, the imbuements allowed in the selected
 * empty slot, three tiers, and the required materials and price. show() installs a packet,
 * reparses the definition JSON only when its text changes, and keeps the selection on the same
 * item instance. render() and handleClick() then read the same layout constants, so drawn
 * rectangles and hit tests line up. Clicks either change local selection state or send clear/apply
 * packets to the server. Slot strings are parsed lazily and cached per item for the current
 * packet.
 */
package com.renrarel.client.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector3;
import com.google.gson.JsonParser;
import com.renrarel.client.i18n.Names;
import com.renrarel.client.i18n.T;
import com.renrarel.shared.NetworkHelper;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Painel de imbuimento ({@link NetworkHelper.ImbuementWindowPacket}):
 * escolhe item, slot, imbuimento e um dos 3 n&iacute;veis com seus custos.
 * Os efeitos e pre&ccedil;os v&ecirc;m do JSON enviado pelo servidor ({@code defsJson}).
 */
class ImbuementPanel {

    /**
     * Owning screen; all drawing, hit tests, textures and packet sending go through it.
     */
    private final MainGameScreen s;
    /**
     * Current window packet; null means the panel is closed, and every public entry point checks
     * it first.
     */
    private NetworkHelper.ImbuementWindowPacket data;
    private int itemScroll;
    /**
     * Index into the selected item's slot array; renderItem resets it to 0 when it falls outside
     * the item's slot count.
     */
    private int slotSel;
    private int itemSel;      // item selecionado na lista
    /**
     * Index into the list built by options(), not into defs, so it goes stale whenever the
     * selected slot or the other slots change; -1 means nothing chosen.
     */
    private int imbSel = -1;  // imbuimento selecionado na lista de op&ccedil;&otilde;es
    private int tierSel = 1;  // 1..3
    private String message;
    private boolean messageOk;
    /**
     * Epoch millis until which the server message is drawn, set 6000 ms after the packet arrives.
     */
    private long messageUntil;

    /**
     * Panel rectangle in the 1280x720 UI space that render dims; every position below is derived
     * from these values.
     */
    private static final float W = 900, H = 580, X = 190, Y = 70;
    private static final int LIST_ROWS = 10;
    /** &Aacute;rea interna do painel. */
    private static final float IN_X = X + 20;
    private static final float IN_W = W - 40;

    ImbuementPanel(MainGameScreen s) { this.s = s; }

    boolean isOpen() { return data != null; }
    /**
     * Resets every selection to its default, so reopening starts on the first item with no
     * imbuement chosen and tier 1.
     */
    void close() { data = null; itemScroll = 0; slotSel = 0; itemSel = 0; imbSel = -1; tierSel = 1; }

    void show(NetworkHelper.ImbuementWindowPacket p) {
        // mantem o mesmo item (pelo instanceId) se ainda estiver na lista
        NetworkHelper.ImbuementWindowPacket previous = data;
        // The instance id must be read before data is replaced, because itemSel indexes the
        // previous packet's list; it is -1 when there was no previous packet.
        int prevIid = previous != null && itemSel < previous.items.size()
                ? previous.items.get(itemSel).instanceId : -1;
        boolean kept = false;
        data = p;
        // Parsing is skipped when the same JSON text arrives again or the packet sends null, so
        // defs and removeCost carry over across such packets.
        if (p.defsJson != null && !p.defsJson.equals(loadedJson)) parseDefs(p.defsJson);
        itemSel = 0;
        // Scans the whole new list; if the instance id appears more than once, the last match
        // wins.
        for (int i = 0; i < p.items.size(); i++) {
            if (p.items.get(i).instanceId == prevIid) { itemSel = i; kept = true; }
        }
        // Slot and imbuement choices only make sense for the same item, so they reset when it is
        // gone; itemSel is already 0 at this point.
        if (!kept) { slotSel = 0; imbSel = -1; }
        // Re-clamps itemScroll to the new list size: scrolled to 10 in a 20-item list, a new
        // 5-item list brings it back to 0.
        scroll(0);
        // An empty or null message leaves any earlier message and its deadline untouched.
        if (p.message != null && !p.message.isEmpty()) {
            message = p.message; messageOk = p.success; messageUntil = System.currentTimeMillis() + 6000;
        }
    }

    /** Roda a lista lateral da janela. */
    void scroll(int clicks) {
        if (data == null) return;
        // Keeps itemScroll in 0..size-10. With 25 items and itemScroll 12, scroll(5) gives min(15,
        // 17) = 15; with 10 items or fewer it is always 0.
        itemScroll = Math.max(0, Math.min(Math.max(0, data.items.size() - LIST_ROWS),
                itemScroll + clicks));
    }

    // ---------------------------------------------------------------------
    // Defs (parse do JSON do servidor)
    // ---------------------------------------------------------------------

    private static final class Def {
        /**
         * One imbuement definition decoded from the server JSON; the per-tier arrays are indexed
         * by tier minus 1.
         */
        String key, name, category, effectType, element, skill;
        List<String> slots = new ArrayList<>();
        int[] values = new int[3];   // por n&iacute;vel
        int[] chance = new int[3];   // %, crit
        long[] price = new long[3];
        /**
         * Material ids, counts and names are parallel arrays per tier; a tier absent from the JSON
         * leaves them null and its price 0.
         */
        int[][] itemIds = new int[3][];
        int[][] itemCounts = new int[3][];
        String[][] itemNames = new String[3][];
    }

    private final List<Def> defs = new ArrayList<>();
    /**
     * Exact JSON text last handed to parseDefs, compared by show() to decide whether to reparse.
     */
    private String loadedJson;
    // custo em ouro para remover um imbuimento; o JSON pode sobrescrever
    private long removeCost = 15_000;

    private void parseDefs(String json) {
        defs.clear();
        // Recorded before parsing, so a text that fails to parse is not retried when later packets
        // carry the same text.
        loadedJson = json;
        try {
            var root = JsonParser.parseString(json).getAsJsonObject();
            // Overrides the removal cost only when the key exists; otherwise the current value
            // stays.
            if (root.has("removeCost")) removeCost = root.get("removeCost").getAsLong();
            for (var e : root.getAsJsonArray("imbuements")) {
                var o = e.getAsJsonObject();
                Def d = new Def();
                d.key = o.get("key").getAsString();
                d.name = Names.text(o.get("name").getAsString());
                d.category = o.get("category").getAsString();
                for (var sl : o.getAsJsonArray("slots")) d.slots.add(sl.getAsString());
                var eff = o.getAsJsonObject("effect");
                d.effectType = eff.get("type").getAsString();
                d.element = eff.has("element") ? eff.get("element").getAsString() : null;
                d.skill = eff.has("skill") ? eff.get("skill").getAsString() : null;
                // Per-tier numbers come from "values", or from "damage" when that key is absent.
                // Exactly the first three entries are read, so a shorter array throws and ends
                // parsing.
                var vals = eff.has("values") ? eff.getAsJsonArray("values") : eff.getAsJsonArray("damage");
                for (int i = 0; i < 3; i++) d.values[i] = vals.get(i).getAsInt();
                // Chance is optional; without it the array stays all 0, and only the crit text
                // reads it.
                if (eff.has("chance")) {
                    var ch = eff.getAsJsonArray("chance");
                    for (int i = 0; i < 3; i++) d.chance[i] = ch.get(i).getAsInt();
                }
                var tiers = o.getAsJsonArray("tiers");
                // Reads at most three tiers, even if the JSON lists more.
                for (int i = 0; i < 3 && i < tiers.size(); i++) {
                    var t = tiers.get(i).getAsJsonObject();
                    d.price[i] = t.get("price").getAsLong();
                    var items = t.getAsJsonArray("items");
                    d.itemIds[i] = new int[items.size()];
                    d.itemCounts[i] = new int[items.size()];
                    d.itemNames[i] = new String[items.size()];
                    for (int j = 0; j < items.size(); j++) {
                        var it = items.get(j).getAsJsonObject();
                        d.itemIds[i][j] = it.get("id").getAsInt();
                        d.itemCounts[i][j] = it.get("count").getAsInt();
                        d.itemNames[i][j] = Names.item(d.itemIds[i][j], it.get("name").getAsString());
                    }
                }
                defs.add(d);
            }
        } catch (Exception ex) {
            // Any malformed field lands here and is only logged; definitions added before the
            // failing entry remain in defs.
            Gdx.app.error("Imbuement", "defs inv\u00e1lidas: " + ex.getMessage());
        }
    }

    /**
     * Linear search by key; returns null when the key is unknown, and callers then fall back to
     * showing the raw key.
     */
    private Def def(String key) {
        for (Def d : defs) if (d.key.equals(key)) return d;
        return null;
    }

    // ---------------------------------------------------------------------
    // Efeito leg&iacute;vel (valores escalam por tier 1/2/3)
    // ---------------------------------------------------------------------

    private static String effectText(Def d, int tier) {
        // tier must be 1..3, or the array index throws.
        int v = d.values[tier - 1];
        return switch (d.effectType) {
            case "capacity" -> T.f("imbu.eff.capacity", v);
            case "manaLeech" -> T.f("imbu.eff.mana_leech", v);
            case "lifeLeech" -> T.f("imbu.eff.life_leech", v);
            // Crit is the only effect that uses both numbers: chance first, then value.
            case "crit" -> T.f("imbu.eff.crit", d.chance[tier - 1], v);
            case "paralyze" -> T.f("imbu.eff.paralyze", v);
            case "speed" -> T.f("imbu.eff.speed", v);
            case "protect" -> T.f("imbu.eff.protect", v, elementName(d.element));
            case "convert" -> T.f("imbu.eff.convert", v, elementName(d.element));
            // A "magic" skill has its own text. Other skills look up a translated name under
            // sh.imbu.skill., falling back to the raw skill string, or to an empty name when skill
            // is null.
            case "skill" -> "magic".equals(d.skill)
                    ? T.f("imbu.eff.magic", v)
                    : T.f("imbu.eff.skill", v, d.skill != null
                            ? T.or("sh.imbu.skill." + d.skill.toLowerCase(Locale.ROOT),
                                    d.skill) : "");
            // Unknown effect types show no effect text.
            default -> "";
        };
    }

    /** Nome traduzido do elemento (fire/ice/...), via o namespace "market.el.". */
    private static String elementName(String element) {
        if (element == null) return "";
        // The lookup key is lowercased, and the fallback capitalises only the first char, so
        // "FIRE" falls back to "Fire".
        return T.or("market.el." + element.toLowerCase(Locale.ROOT), cap(element));
    }

    private static String cap(String s) {
        return s == null || s.isEmpty() ? "" : s.charAt(0) + s.substring(1).toLowerCase();
    }

    private static String money(long v) {
        // Groups thousands with dots: 1234567 formats as "1,234,567" under Locale.US and becomes
        // "1.234.567".
        return String.format(Locale.US, "%,d", v).replace(',', '.');
    }

    private static String time(long sec) {
        // Whole hours and leftover minutes, with seconds dropped: 3725 gives "1h 2min", 150 gives
        // "2min", and anything under 60 gives "0min".
        return sec >= 3600 ? (sec / 3600) + "h " + ((sec % 3600) / 60) + "min"
                : (sec / 60) + "min";
    }

    private int owned(int itemId) {
        // ownedIds and ownedCounts are parallel lists; the first matching id decides, and an
        // absent id counts as 0.
        for (int i = 0; i < data.ownedIds.size(); i++)
            if (data.ownedIds.get(i) == itemId) return data.ownedCounts.get(i);
        return 0;
    }

    /** Item selecionado na lista, ou {@code null}. */
    private NetworkHelper.ImbuableItem item() {
        // Null when the panel is closed or itemSel points past the list, as with an empty item
        // list.
        if (data != null && itemSel < data.items.size()) return data.items.get(itemSel);
        return null;
    }

    // ---------------------------------------------------------------------
    // Slots do item (texto: "imbId:tier(1..3):tempo" por posi&ccedil;&atilde;o)
    // ---------------------------------------------------------------------

    /** Um item e seu estado de slots, parseados uma vez por item. */
    private static final class ItemCache {
        /**
         * Length equals the item's slot count; null entries are empty slots, and the others hold
         * the split fields.
         */
        final String[][] slots; // [pos] = [imbId, tier, secs] ou null
        /**
         * Number of filled slots, shown as used/total in the item list.
         */
        final int used;
        ItemCache(String[][] slots, int used) { this.slots = slots; this.used = used; }
    }

    private final IdentityHashMap<NetworkHelper.ImbuableItem, ItemCache> itemCache = new IdentityHashMap<>();
    /**
     * Packet the cache was built for, compared by reference, so any new packet empties the cache
     * even when its content is equal.
     */
    private Object cacheFor;

    /** Cache por identidade do item; zerado quando chega uma nova janela ({@code data}). */
    private ItemCache cached(NetworkHelper.ImbuableItem it) {
        // Items from an earlier packet are different objects, so clearing here keeps stale slot
        // state from being shown and from filling the map.
        if (cacheFor != data) { cacheFor = data; itemCache.clear(); }
        ItemCache c = itemCache.get(it);
        if (c == null) {
            String[][] arr = parseSlots(it);
            int used = 0;
            for (String[] a : arr) if (a != null) used++;
            c = new ItemCache(arr, used);
            itemCache.put(it, c);
        }
        return c;
    }

    private String[][] slotsOf(NetworkHelper.ImbuableItem it) { return cached(it).slots; }

    private String[][] parseSlots(NetworkHelper.ImbuableItem it) {
        // A negative slot count yields an empty array.
        String[][] arr = new String[Math.max(0, it.slots)][];
        // split with limit -1 keeps trailing empty fields, so "a:1:60;" still yields two parts and
        // positions stay aligned with slots.
        String[] parts = it.imbuements != null && !it.imbuements.isEmpty()
                ? it.imbuements.split(";", -1) : new String[0];
        // Parts beyond the slot count are ignored, and missing ones leave null: with 2 slots and
        // "x:2:600;-", position 0 is [x, 2, 600] and position 1 is empty.
        for (int i = 0; i < arr.length && i < parts.length; i++) {
            if (parts[i].isEmpty() || "-".equals(parts[i])) continue;
            String[] sp = parts[i].split(":");
            // Entries with fewer than three fields count as empty; extra fields are kept but never
            // read.
            if (sp.length >= 3) arr[i] = sp;
        }
        return arr;
    }

    /** Defs elegíveis p/ o slot (categoria certa, e categoria ainda não usada em outro slot). */
    private List<Def> options(NetworkHelper.ImbuableItem item, String[][] slots) {
        // Result order follows defs. slotSel is read from the field, so this list, and the imbSel
        // index into it, change when another slot is selected.
        List<Def> out = new ArrayList<>();
        for (Def d : defs) {
            if (!d.slots.contains(item.category)) continue;
            boolean conflict = false;
            for (int i = 0; i < slots.length; i++) {
                // The selected slot itself never conflicts, and a filled slot whose key has no def
                // is ignored.
                if (i == slotSel || slots[i] == null) continue;
                Def other = def(slots[i][0]);
                if (other != null && other.category.equals(d.category)) conflict = true;
            }
            if (!conflict) out.add(d);
        }
        return out;
    }

    /** Quantos slots de imbuimento um equipamento tem, pelo tipo de slot e n&iacute;vel exigido. */
    static int slotsOf(NetworkHelper.ItemTemplate t) {
        // A reqLevel below 0 is treated as 0.
        if (t == null || t.slot == null) return 0;
        int lvl = Math.max(0, t.reqLevel);
        return switch (t.slot.name()) {
            case "HELMET" -> lvl >= 200 ? 2 : 1;
            case "ARMOR" -> lvl >= 200 ? 2 : 1;
            // Bows and wands get 1, 2 or 3 slots at level thresholds 75 and 200, so reqLevel 120
            // gives 2.
            case "BOW", "WAND" -> lvl >= 200 ? 3 : lvl >= 75 ? 2 : 1;
            // Items in the WEAPON slot count only when their type is also WEAPON, in any case;
            // other types get 0.
            case "WEAPON" -> "WEAPON".equalsIgnoreCase(t.type)
                    ? (lvl >= 200 ? 3 : lvl >= 75 ? 2 : 1) : 0;
            case "SHIELD", "BOOTS", "BACKPACK" -> 1;
            default -> 0;
        };
    }

    // ---------------------------------------------------------------------
    // Icones
    // ---------------------------------------------------------------------

    /**
     * Icone de um imbuimento pelo {@code key} e tier 1..3; {@code null} se o key
     * n&atilde;o for v&aacute;lido.
     */
    static TextureRegion imbueIcon(MainGameScreen s, String key, int tier) {
        // Only keys matching KEY become part of the path, so the path only ever takes lowercase
        // letters and underscores from the key. Tier is clamped, so 0 loads the _1 image and 5
        // loads the _3 image.
        if (key == null || !KEY.matcher(key).matches()) return null;
        return s.game().getItemTexture(
                "items/imbuements/" + key + "_" + Math.max(1, Math.min(3, tier)) + ".png");
    }

    /** S&oacute; keys neste formato viram caminho de textura. */
    private static final Pattern KEY = Pattern.compile("[a-z_]{1,32}");

    private TextureRegion icon(int itemId) {
        // Null when the template or its icon is unknown; callers then skip drawing.
        var t = s.game().itemTemplates.get(itemId);
        return t != null && t.icon != null ? s.game().getItemTexture(t.icon) : null;
    }

    // ---------------------------------------------------------------------
    // Desenho
    // ---------------------------------------------------------------------

    // esquerda: lista de items; direita: slots -> imbuements
    private static final float LIST_W = 250, LIST_TOP = Y + H - 70;
    private static final float ITEM_H = 44;
    /**
     * The right column starts at x 476 and is 594 wide, ending at 1070.
     */
    private static final float R_X = X + 286, R_W = W - 306;
    /**
     * LIST_TOP and SLOT_TOP are both 580, so the first list row and the first slot share a top
     * edge.
     */
    private static final float SLOT_TOP = Y + H - 70;
    private static final float SLOT_H = 50, SLOT_GAP = 8;
    /**
     * Works out to 380, the base of the options grid.
     */
    private static final float IMB_TOP = Y + H - 270; // abaixo dos slots
    /**
     * The grid is 3 columns by 4 rows, so at most 12 options are drawn or clickable.
     */
    private static final float IMB_COLS = 3, IMB_ROWS = 4, IMB_H = 26;

    /** Topo da linha {@code row} da lista (0 = 1&ordf;). */
    private float itemRowY(int row) { return LIST_TOP - (row + 1) * ITEM_H; }

    /**
     * Row is opt / 3: opt 0 gives 380 - 26 = 354, and opt 11 (row 3) gives 276.
     */
    private float imbY(int opt) { return IMB_TOP - (opt / (int) IMB_COLS + 1) * IMB_H; }

    /** Topo do slot {@code pos}. */
    private float slotY(int pos) { return SLOT_TOP - (pos + 1) * SLOT_H - pos * SLOT_GAP; }
    /**
     * Columns are 198 apart; option 4 sits in column 1 at x 674, on row 1.
     */
    private float imbX(int opt) { return R_X + (opt % (int) IMB_COLS) * 198; }
    private static final float BTN_W = 150, BTN_H = 40, BTN_Y = Y + 20;
    /**
     * Close at x 920 and imbue at x 758, both 150 wide on the bottom line at y 90.
     */
    private static final float CLOSE_X = 920, IMBUE_X = 758;
    private static final float TIER_W = 120, TIER_H = 30;
    /**
     * Tier buttons are 120 wide with 8-pixel gaps, so tier 3 starts at 476 + 256 = 732. tierY
     * always uses the last grid row, imbY(11) = 276, giving 236 however many options exist.
     */
    private float tierX(int tier) { return R_X + (tier - 1) * (TIER_W + 8); }
    /** Linha dos tiers, abaixo da &uacute;ltima linha de op&ccedil;&otilde;es. */
    private float tierY() { return imbY(11) - TIER_H - 10; }

    /**
     * Draw order sets the layering: dimming, panel, title and balance, the list, the right side,
     * then the message and the close button.
     */
    void render() {
        if (data == null) return;
        // Covers the whole 1280x720 UI, not just the panel.
        s.uiFill(0, 0, 1280, 720, 0, 0, 0, 0.55f); // escurece o mundo atr&aacute;s
        s.uiPanel(X, Y, W, H);
        float ty = s.uiPanelTitle(X, Y + H, W, T.t("title.imbuing"));
        float x = IN_X;

        // saldo
        s.uiText(T.f("imbu.gold", money(data.gold), money(data.bank)), x, ty - 4, 12, IN_W, MainGameScreen.UI_GOLD, 1f);
        final Vector3 mouse = s.uiMouse();

        // --- esquerda: lista de items ---
        s.uiFill(x, LIST_TOP - LIST_ROWS * ITEM_H, LIST_W, LIST_ROWS * ITEM_H, 0, 0, 0, 0.3f);
        if (data.items.isEmpty()) s.uiTextWrapped(T.t("imbu.no_items"),
                x + 8, LIST_TOP - 10, 11, LIST_W - 16, MainGameScreen.UI_MUTED, 15, 3);
        // Only the 10 visible rows from itemScroll are drawn; r sets the position, and i picks the
        // item.
        for (int r = 0; r < LIST_ROWS; r++) {
            int i = itemScroll + r;
            if (i >= data.items.size()) break;
            var it = data.items.get(i);
            float ry = itemRowY(r);
            // The selection highlight takes precedence over the hover highlight.
            if (i == itemSel) s.uiFill(x, ry + 2, LIST_W, ITEM_H - 4, 1f, 0.84f, 0.3f, 0.18f);
            else if (s.inRect(mouse, x, ry, LIST_W, ITEM_H)) s.uiFill(x, ry + 2, LIST_W, ITEM_H - 4, 1f, 1f, 1f, 0.06f);
            var ic = icon(it.templateId);
            if (ic != null) s.uiDraw(ic, x + 6, ry + 6, 32, 32);
            s.uiText(Names.item(it.templateId, it.name), x + 44, ry + ITEM_H - 8, 12, LIST_W - 50, Color.WHITE, 1f);
            // Slot usage comes from the cached parse, so redrawing the list each frame doesn't
            // resplit strings.
            s.uiText(T.f(it.equipped ? "imbu.slots_used_eq" : "imbu.slots_used",
                            cached(it).used, it.slots),
                    x + 44, ry + ITEM_H - 26, 10, LIST_W - 50,
                    it.equipped ? MainGameScreen.UI_GREEN : MainGameScreen.UI_MUTED, 1f);
        }

        // barra de rolagem da lista
        s.scrollBars.draw(x + LIST_W + 3, LIST_TOP - LIST_ROWS * ITEM_H, LIST_ROWS * ITEM_H,
                itemScroll, LIST_ROWS, data.items.size(), this::scroll);
        // The range is 1-based: with 25 items and itemScroll 15, it reads 16 to 25 of 25.
        if (data.items.size() > LIST_ROWS) // abaixo da lista
            s.uiText(T.f("imbu.range", itemScroll + 1,
                            Math.min(data.items.size(), itemScroll + LIST_ROWS), data.items.size()),
                    x, LIST_TOP - LIST_ROWS * ITEM_H - 6, 10, LIST_W, MainGameScreen.UI_MUTED, 1f);

        // --- direita: slots + imbuement ---
        NetworkHelper.ImbuableItem it = item();
        // Drawn only when a valid item is selected, so an empty list leaves the right side blank.
        if (it != null) renderItem(it, mouse);

        // mensagem do servidor (resultado da &uacute;ltima a&ccedil;&atilde;o), vis&iacute;vel por alguns segundos
        if (message != null && System.currentTimeMillis() < messageUntil) {
            // The message expires by time only; closing the panel does not clear it.
            s.uiText(message, x, 122, 12, 536, messageOk ? MainGameScreen.UI_GREEN : MainGameScreen.UI_RED, 1f);
        }
        // Only drawn here; handleClick tests the same CLOSE_X rectangle.
        s.uiTabButton(CLOSE_X, BTN_Y, BTN_W, BTN_H, T.t("imbu.close"), false, 14);
    }

    /** Parte direita: slots do item + aplicar. */
    private void renderItem(NetworkHelper.ImbuableItem it, Vector3 mouse) {
        String[][] slots = slotsOf(it);
        // Keeps slotSel valid after switching to an item with fewer slots.
        if (slotSel >= slots.length) slotSel = 0;
        // Three rows are always drawn, so the layout stays fixed; rows past the item's slot count
        // show as unavailable, and handleClick never hit-tests them.
        for (int i = 0; i < 3; i++) {
            float sy = slotY(i);
            boolean has = i < slots.length;
            s.uiFill(R_X, sy, R_W, SLOT_H, 0, 0, 0, has ? 0.3f : 0.15f);
            if (!has) {
                s.uiText(T.f("imbu.slot_na", i + 1), R_X + 10, sy + SLOT_H - 16, 11, R_W - 20, MainGameScreen.UI_MUTED, 1f);
                continue;
            }
            if (i == slotSel) s.uiFill(R_X, sy, 3, SLOT_H, 1f, 0.84f, 0.3f, 1f);
            String[] sl = slots[i];
            if (sl == null) {
                s.uiText(T.f("imbu.slot_empty", i + 1), R_X + 12, sy + SLOT_H - 10, 13, R_W - 24, Color.WHITE, 1f);
                s.uiText(T.t(i == slotSel ? "imbu.choose_below" : "imbu.click_select"),
                        R_X + 12, sy + SLOT_H - 30, 11, R_W - 24, MainGameScreen.UI_MUTED, 1f);
            } else {
                Def d = def(sl[0]);
                // Field 1 is the tier and field 2 the remaining seconds; both are reparsed every
                // frame.
                int tier = Integer.parseInt(sl[1]);
                // "Slot n: Nome" + efeito leg&iacute;vel do tier
                String pName = d != null ? d.name : sl[0];
                // The tier prefix is added only for tiers 1..3; any other value shows the bare
                // name.
                if (tier >= 1 && tier <= 3) {
                    pName = T.f("imbu.tier_name", T.t(TIER_NAMES[tier - 1]), pName); }
                TextureRegion ic = imbueIcon(s, sl[0], tier);
                // gema à esquerda, texto à direita: nome em amarelo na linha de cima e o efeito abaixo
                if (ic != null) s.uiDraw(ic, R_X + 8, sy + 5, 40, 40);
                float txX = R_X + 54; // a esquerda de "Remover" (R_X+424)
                s.uiText(T.f("imbu.slot_name", i + 1, pName),
                        txX, sy + SLOT_H - 10, 13, R_X + 416 - txX, MainGameScreen.UI_GOLD, 1f);
                s.uiText(d != null ? T.f("imbu.effect_left", effectText(d, tier), time(Long.parseLong(sl[2])))
                                : T.f("imbu.time_left", time(Long.parseLong(sl[2]))),
                        txX, sy + SLOT_H - 30, 11, R_X + 416 - txX, Color.WHITE, 1f);
                // Same rectangle that handleClick tests first, so it wins over selecting the slot
                // underneath.
                s.uiTabButton(R_X + R_W - 170, sy + 8, 160, 34,
                        T.f("imbu.clear", money(removeCost)), false, 11);
            }
        }

        // imbuements deste slot (s&oacute; se vazio)
        boolean slotFree = slotSel < slots.length && slots[slotSel] == null;
        // Options are built even for a filled slot so imbSel can be clamped here, but the list is
        // only drawn when the slot is free.
        List<Def> opts = options(it, slots);
        // Drops a choice that no longer exists because the option list shrank.
        if (imbSel >= opts.size()) imbSel = -1;
        s.uiText(slotFree ? T.f("imbu.for_slot", slotSel + 1)
                        : T.t("imbu.clear_first"),
                R_X, IMB_TOP + 20, 12, R_W, slotFree ? MainGameScreen.UI_GOLD : MainGameScreen.UI_MUTED, 1f);
        if (!slotFree) return;

        // Caps the grid at twelve entries; options beyond that are neither drawn nor clickable.
        for (int i = 0; i < opts.size() && i < IMB_COLS * IMB_ROWS; i++) {
            float bx = imbX(i), by = imbY(i);
            boolean hov = s.inRect(mouse, bx, by, 192, 24);
            s.uiFill(bx, by, 192, 24, i == imbSel ? 1f : 0, i == imbSel ? 0.84f : 0, i == imbSel ? 0.3f : 0,
                    i == imbSel ? 0.25f : hov ? 0.4f : 0.3f);
            // Icons follow the currently chosen tier, so switching tier changes all of them.
            TextureRegion ic = imbueIcon(s, opts.get(i).key, tierSel); // icone j&aacute; do tier
            if (ic != null) s.uiDraw(ic, bx + 2, by + 1, IMB_H - 4, IMB_H - 4);
            s.uiText(opts.get(i).name, bx + IMB_H + 2, by + IMB_H - 7, 12, 158, Color.WHITE, 1f);
        }
        if (imbSel < 0) {
            s.uiText(T.t("imbu.select"), R_X, tierY() + TIER_H - 6, 12, R_W, MainGameScreen.UI_MUTED, 1f);
            return;
        }
        Def d = opts.get(imbSel);
        // tiers + detalhe/aplicar do imbuement selecionado
        for (int tt = 1; tt <= 3; tt++) {
            // The selected tier is drawn as the active tab.
            s.uiTabButton(tierX(tt), tierY(), TIER_W, TIER_H, T.t(TIER_NAMES[tt - 1]), tt == tierSel, 12);
        }
        float py = tierY() - 10;
        s.uiText(T.f("imbu.detail",
                        T.f("imbu.tier_name", T.t(TIER_NAMES[tierSel - 1]), d.name), effectText(d, tierSel)),
                R_X, py, 12, R_W, MainGameScreen.UI_GOLD, 1f);
        // requisitos
        int[] ids = d.itemIds[tierSel - 1];
        int[] cnt = d.itemCounts[tierSel - 1];
        // Material boxes sit 58 below the detail line, one per material, 198 apart like the
        // options grid.
        float ry = py - 58;
        boolean hasAll = true;
        // ids is null when the tier had no entry in the JSON; no materials are then drawn and
        // hasAll stays true.
        for (int j = 0; ids != null && j < ids.length; j++) {
            int own = owned(ids[j]);
            boolean ok = own >= cnt[j];
            hasAll &= ok;
            float cx = R_X + j * 198;
            s.uiFill(cx, ry, 192, 40, 0, 0, 0, 0.3f);
            var ic = icon(ids[j]);
            if (ic != null) s.uiDraw(ic, cx + 4, ry + 4, 32, 32);
            s.uiText(d.itemNames[tierSel - 1][j], cx + 40, ry + 34, 11, 148, Color.WHITE, 1f);
            s.uiText(own + " / " + cnt[j], cx + 40, ry + 16, 11, 148,
                    ok ? MainGameScreen.UI_GREEN : MainGameScreen.UI_RED, 1f);
        }
        // custo + botao
        long price = d.price[tierSel - 1];
        // Gold and bank together must cover the price: 10000 gold plus 5000 bank covers 15000.
        boolean affordable = data.gold + data.bank >= price;
        s.uiText(T.f("imbu.cost", money(price)), R_X, 150, 12, 282,
                affordable ? MainGameScreen.UI_GOLD : MainGameScreen.UI_RED, 1f);
        // Dimming only tints the batch around the button, and the colour is restored right after
        // so later drawing isn't faded; a dimmed button still sends the apply packet when clicked.
        if (!hasAll || !affordable) s.game().batch.setColor(1f, 1f, 1f, 0.45f);
        s.uiTabButton(IMBUE_X, BTN_Y, BTN_W, BTN_H, T.t("imbu.imbue"), false, 14);
        s.game().batch.setColor(Color.WHITE);
    }

    // ---------------------------------------------------------------------
    // Clique
    // ---------------------------------------------------------------------

    private static final String[] TIER_NAMES = {"imbu.tier.basic", "imbu.tier.intricate", "imbu.tier.powerful"};

    /**
     * Clique no painel. Retorna {@code true} se consumiu o clique.
     */
    boolean handleClick(Vector3 mouse) {
        // Returns false only while closed, letting the click pass through to the game.
        if (data == null) return false;
        // Any click outside the panel closes it, just as the close button does; both consume the
        // click.
        if (!s.inRect(mouse, X, Y, W, H) || s.inRect(mouse, CLOSE_X, BTN_Y, BTN_W, BTN_H)) {
            close();
            return true;
        }
        // lista &agrave; esquerda: escolhe o item
        for (int r = 0; r < LIST_ROWS; r++) {
            int i = itemScroll + r;
            if (i >= data.items.size()) break;
            // X + 20 equals IN_X, the same x that render uses for the rows.
            if (s.inRect(mouse, X + 20, itemRowY(r), LIST_W, ITEM_H)) {
                // Clicking the item that is already selected keeps the slot and imbuement choices.
                if (i != itemSel) { itemSel = i; slotSel = 0; imbSel = -1; }
                return true;
            }
        }
        NetworkHelper.ImbuableItem it = item();
        // Clicks inside the panel are consumed even when no item is selected.
        if (it == null) return true;
        String[][] slots = slotsOf(it);

        for (int i = 0; i < slots.length; i++) {
            float sy = slotY(i);
            // "Remover": pede ao servidor para limpar o slot; o bot&atilde;o fica sobre o slot e tem prioridade
            if (slots[i] != null && s.inRect(mouse, R_X + R_W - 170, sy + 8, 160, 34)) {
                var p = new NetworkHelper.ImbuementClearPacket();
                // The slot sent is the position in the item's slot string, the same index
                // parseSlots used.
                p.npcId = data.npcId; p.itemInstanceId = it.instanceId; p.slot = i;
                s.sendToServer(p);
                return true;
            }
            // Only real slots are hit-tested, so the placeholder rows render draws can't be
            // selected.
            if (s.inRect(mouse, R_X, sy, R_W, SLOT_H)) {
                // Changing slot clears the imbuement choice, because the option list depends on
                // slotSel.
                if (i != slotSel) { slotSel = i; imbSel = -1; }
                return true;
            }
        }
        // Past this point only the options grid, tiers and imbue button react, and render shows
        // them only for a free selected slot.
        if (slotSel >= slots.length || slots[slotSel] != null) return true;

        // Rebuilt from the same inputs render used, so index i matches the drawn box.
        List<Def> opts = options(it, slots);
        for (int i = 0; i < opts.size() && i < IMB_COLS * IMB_ROWS; i++) {
            if (s.inRect(mouse, imbX(i), imbY(i), 192, 24)) {
                imbSel = i;
                return true;
            }
        }
        // The tier and imbue buttons only respond once an option is chosen, matching when render
        // draws them.
        if (imbSel < 0 || imbSel >= opts.size()) return true;
        for (int tt = 1; tt <= 3; tt++)
            if (s.inRect(mouse, tierX(tt), tierY(), TIER_W, TIER_H)) { tierSel = tt; return true; }
        // Materials and price are not checked here; the packet carries the chosen slot, tier and
        // key, and no reply is awaited.
        if (s.inRect(mouse, IMBUE_X, BTN_Y, BTN_W, BTN_H)) {
            var p = new NetworkHelper.ImbuementApplyPacket();
            p.npcId = data.npcId; p.itemInstanceId = it.instanceId;
            p.slot = slotSel; p.tier = tierSel; p.key = opts.get(imbSel).key;
            s.sendToServer(p);
        }
        // Every click inside the open panel is consumed, even on empty space.
        return true;
    }
}
