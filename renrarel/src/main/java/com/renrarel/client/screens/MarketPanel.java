/*
 * Client-side window for the player market at an NPC, built from server packets and answering
 * clicks and keys with request packets. A MarketWindowPacket passed to show opens or refreshes it
 * with the player's money, offer count and depot, and rebuild turns the item templates of the
 * current category plus the depot into the left-hand list. Selecting a row or the "my offers"
 * button sends a MarketRequestPacket, and onData keeps only the MarketDataPacket that answers the
 * current view. render draws the list, offers or history and the form, and handleClick hit-tests
 * the same rectangles, so the two must change together. handleClick picks offers by the row
 * positions stored by the last render. Create, accept and cancel go out as packets only when paced
 * allows.
 */
package com.renrarel.client.screens;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector3;
import com.renrarel.client.i18n.T;
import com.renrarel.shared.NetworkHelper;
import com.renrarel.shared.models.MarketRules;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Mercado dos jogadores (janela de NPC, {@link NetworkHelper.MarketWindowPacket}):
 * itens por categoria à esquerda, ofertas de compra/venda, histórico e médias do item à direita,
 * e o formulário para criar, aceitar ou cancelar ofertas.
 * O painel só mostra o estado do servidor; as ações vão como pacotes, espaçadas por
 * {@link MarketRules#ACTION_DELAY_MS}.
 */
class MarketPanel {
    /** MarketRequestPacket.action: the offers and history of one item, or the player's own offers. */
    static final int REQ_ITEM = 0, REQ_OWN = 1;
    /**
     * Which text box takes typed characters; FIELD_NONE lets keys reach the rest of the game.
     */
    static final int FIELD_NONE = 0, FIELD_AMOUNT = 1, FIELD_PRICE = 2;

    /**
     * Panel geometry in 1280x720 UI units, centred: X = (1280 - 1000) / 2 = 140 and Y = (720 -
     * 600) / 2 = 60.
     */
    private static final float W = 1000f, H = 600f, X = (1280f - W) / 2f, Y = (720f - H) / 2f;
    /**
     * The item list starts at 160 and is 250 wide, and the right-hand area starts at RX = 430 with
     * RW = 690.
     */
    private static final float LIST_X = X + 20f, LIST_W = 250f, ROW_H = 38f, RX = X + 290f, RW = W - 310f;
    /**
     * The close button sits at (970, 76); render and handleClick both use these values.
     */
    private static final float CLOSE_X = X + W - 170f, CLOSE_Y = Y + 16f, BTN_W = 150f, BTN_H = 36f;
    /**
     * Visible rows of the item list, of each offer list and of the history.
     */
    private static final int ROWS = 11, OFFER_ROWS = 5, HIST_ROWS = 11;
    private static final float OFFER_H = 24f;

    private final MainGameScreen screen;
    /**
     * Null while closed; every method that sends packets reads npcId from it.
     */
    private NetworkHelper.MarketWindowPacket win;
    /**
     * Null until the answer to the latest request arrives; the right side then shows a loading
     * text and no form.
     */
    private NetworkHelper.MarketDataPacket data;

    /** Uma linha da lista: item e stage de forja, com a quantidade no depot. */
    static final class Row {
        /**
         * count is the sum of the depot entries for this item and tier, 0 for items that can only
         * be bought.
         */
        int itemId, tier, count;
        NetworkHelper.ItemTemplate t;
    }
    /**
     * Rebuilt for the current category on each window packet and category change, sorted by name.
     */
    private final List<Row> rows = new ArrayList<>();
    /**
     * Index into MarketRules.CATEGORIES, wrapped by the arrow buttons.
     */
    private int category;
    private int scroll;
    /**
     * Points at an object in rows; rebuild re-points it to the new row with the same item and
     * tier.
     */
    private Row sel;
    private boolean own;        // "my offers" view instead of one item
    private boolean history;    // history instead of the offer lists
    /**
     * Id of the highlighted offer, -1 for none.
     */
    private long selOffer = -1;
    private int side = MarketRules.SIDE_SELL;
    private final StringBuilder amountText = new StringBuilder(), priceText = new StringBuilder();
    private int field = FIELD_NONE;
    /**
     * Half of Long.MIN_VALUE so that now - lastAction stays a large positive number; with
     * Long.MIN_VALUE itself the subtraction would overflow to a negative value and the first
     * action would be refused.
     */
    private long lastAction = Long.MIN_VALUE / 2;
    private String message;
    /**
     * Wall-clock time in ms until which the flashed message is drawn.
     */
    private long messageUntil;
    private boolean messageOk;

    MarketPanel(MainGameScreen screen) {
        this.screen = screen;
    }

    boolean isOpen() {
        return win != null;
    }

    /**
     * Keeps category, side, the typed amount and price and any flashed message for the next
     * opening.
     */
    void close() {
        win = null;
        data = null;
        sel = null;
        own = false;
        history = false;
        selOffer = -1;
        field = FIELD_NONE;
        scroll = 0;
    }

    /** Abre ou atualiza a janela; uma recusa do servidor só mostra a mensagem. */
    void show(NetworkHelper.MarketWindowPacket p) {
        // A refusal while closed goes to the system messages and does not open the panel; when
        // already open, a failed packet still replaces the window data and is flashed in red.
        if (!p.success && win == null) {
            if (p.message != null && !p.message.isEmpty()) screen.systemMessage(p.message);
            return;
        }
        // Taken before win is replaced, so only packets arriving while open trigger a refresh.
        boolean reopen = win != null;
        win = p;
        // The new depot may change counts or add and remove rows.
        rebuild();
        if (p.message != null && !p.message.isEmpty()) flash(p.message, p.success);
        // After an action the server resends the window; the shown item is asked for again.
        if (reopen) refresh();
    }

    /** Keeps the answer to the current request only. */
    void onData(NetworkHelper.MarketDataPacket p) {
        if (win == null) return;
        // Drops stale answers: in the own view only REQ_OWN data counts, otherwise only REQ_ITEM
        // data for the selected item and tier, so a late reply for a previously clicked item is
        // ignored.
        if (own ? p.action != REQ_OWN : p.action != REQ_ITEM || sel == null || p.itemId != sel.itemId || p.tier != sel.tier) return;
        data = p;
        // After an accept or cancel the highlighted offer may be gone, so the selection is
        // cleared.
        if (find(selOffer) == null) selOffer = -1;
    }

    private void refresh() {
        if (own) request(REQ_OWN, 0, 0);
        else if (sel != null) request(REQ_ITEM, sel.itemId, sel.tier);
    }

    /**
     * Needs win to be set, since the packet is addressed to the NPC of the open window.
     */
    private void request(int action, int itemId, int tier) {
        NetworkHelper.MarketRequestPacket r = new NetworkHelper.MarketRequestPacket();
        r.action = action;
        r.npcId = win.npcId;
        r.itemId = itemId;
        r.tier = tier;
        screen.sendToServer(r);
    }

    /** Itens negociáveis da categoria: todos os modelos (para comprar) e o que está no depot. */
    private void rebuild() {
        String cat = MarketRules.CATEGORIES[category];
        // Keyed by itemId shifted left 8 bits or'ed with the tier, so the tier takes the low 8
        // bits: item 5 at tier 2 gives 1280 | 2 = 1282.
        Map<Long, Row> byKey = new LinkedHashMap<>();
        // Every tradeable template of the category gets a tier 0 row, so items the player does not
        // own can still be bought.
        for (NetworkHelper.ItemTemplate t : screen.allItemTemplates()) {
            if (!MarketRules.tradeable(t) || !cat.equals(MarketRules.category(t))) continue;
            row(byKey, t, t.id, 0);
        }
        // Depot entries add their counts; an entry with a tier above 0 creates its own row, and
        // repeated entries for the same item and tier are summed.
        for (NetworkHelper.MarketDepotItem d : win.depot) {
            NetworkHelper.ItemTemplate t = screen.game().itemTemplates.get(d.itemId);
            if (t == null || !MarketRules.tradeable(t) || !cat.equals(MarketRules.category(t))) continue;
            row(byKey, t, d.itemId, d.tier).count += d.count;
        }
        rows.clear();
        rows.addAll(byKey.values());
        // Case-insensitive by name with a null name sorting as an empty string; List.sort is
        // stable, so equal names keep template order before depot order.
        rows.sort(Comparator.comparing((Row r) -> r.t.name == null ? "" : r.t.name, String.CASE_INSENSITIVE_ORDER));
        // The selection survives a rebuild when its item is still listed.
        Row keep = sel;
        // Rows are new objects after a rebuild, so the selection is matched by item and tier
        // rather than by reference.
        sel = null;
        if (keep != null) for (Row r : rows) if (r.itemId == keep.itemId && r.tier == keep.tier) sel = r;
        // The selected item left the category, so its offers are dropped; the own view keeps its
        // data since it does not depend on sel.
        if (sel == null && keep != null && !own) data = null;
        // Clamps to the last full page: with 15 rows and 11 visible, scroll stays within 0..4.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, rows.size() - ROWS)));
    }

    private static Row row(Map<Long, Row> byKey, NetworkHelper.ItemTemplate t, int itemId, int tier) {
        // computeIfAbsent keeps the first template and row for a key, so depot entries add to the
        // row made by the template loop.
        return byKey.computeIfAbsent(((long) itemId << 8) | tier, k -> {
            Row r = new Row();
            r.itemId = itemId;
            r.tier = tier;
            r.t = t;
            return r;
        });
    }

    /**
     * Leaves the own view and clears data so loading is shown until onData accepts the reply; the
     * typed amount is cleared but the price is kept.
     */
    void select(Row r) {
        sel = r;
        own = false;
        data = null;
        selOffer = -1;
        amountText.setLength(0);
        request(REQ_ITEM, r.itemId, r.tier);
    }

    void scroll(int d) {
        if (win == null) return;
        // Same clamp as in rebuild; also handed to the scroll bar as its callback.
        scroll = Math.max(0, Math.min(Math.max(0, rows.size() - ROWS), scroll + d));
    }

    // ── offer form ───────────────────────────────────────────

    /** Largest amount one offer of the selected item may hold. */
    int maxAmount() {
        // With nothing selected the rules get a null template and tier 0.
        return MarketRules.maxAmount(sel != null ? sel.t : null, sel != null ? sel.tier : 0);
    }

    /** The typed amount within 1..max; nothing typed counts as 1. */
    int amount(int max) {
        // parse gives 0 for an empty box and Long.MAX_VALUE for text that is not a number, so
        // empty becomes 1 and unparsable text becomes max; with max 100, "250" gives 100.
        long v = parse(amountText);
        return (int) Math.max(1, Math.min(max, v));
    }

    /** The typed unit price within 0..MAX_PRICE. */
    long price() {
        // An empty box gives 0, which create refuses.
        return Math.min(MarketRules.MAX_PRICE, parse(priceText));
    }

    private static long parse(StringBuilder sb) {
        // A value that cannot be parsed counts as the largest long, so callers clamp it to their
        // upper bound.
        try { return sb.length() == 0 ? 0 : Long.parseLong(sb.toString()); }
        catch (NumberFormatException e) { return Long.MAX_VALUE; }
    }

    /** Ações ao servidor ficam espaçadas; dentro do intervalo a ação é recusada com aviso. */
    private boolean paced() {
        // lastAction moves only when the action is allowed, so clicks during the wait do not
        // extend it.
        long now = System.currentTimeMillis();
        if (now - lastAction < MarketRules.ACTION_DELAY_MS) {
            flash(T.t("market.wait"), false);
            return false;
        }
        lastAction = now;
        return true;
    }

    void create() {
        if (sel == null) return;
        // The price is checked before pacing, so a missing price does not use up the action slot.
        long price = price();
        if (price <= 0) { flash(T.t("market.need_price"), false); return; }
        if (!paced()) return;
        NetworkHelper.MarketCreatePacket p = new NetworkHelper.MarketCreatePacket();
        p.npcId = win.npcId;
        p.itemId = sel.itemId;
        p.tier = sel.tier;
        // Clamped to the item's maximum, the same value the form previews as total and fee.
        p.amount = amount(maxAmount());
        p.price = price;
        p.side = side;
        screen.sendToServer(p);
    }

    void accept() {
        NetworkHelper.MarketOffer o = find(selOffer);
        // Only offers of other players can be accepted; the amount sent is capped at what the
        // offer still holds.
        if (o == null || o.mine || !paced()) return;
        NetworkHelper.MarketAcceptPacket p = new NetworkHelper.MarketAcceptPacket();
        p.npcId = win.npcId;
        p.offerId = o.id;
        p.amount = amount(o.amount);
        screen.sendToServer(p);
    }

    void cancelOffer() {
        NetworkHelper.MarketOffer o = find(selOffer);
        // Only the player's own offers can be cancelled.
        if (o == null || !o.mine || !paced()) return;
        NetworkHelper.MarketCancelPacket p = new NetworkHelper.MarketCancelPacket();
        p.npcId = win.npcId;
        p.offerId = o.id;
        screen.sendToServer(p);
    }

    /**
     * Searches the sell list first, then the buy list; null when no data is loaded.
     */
    private NetworkHelper.MarketOffer find(long id) {
        if (data == null) return null;
        for (NetworkHelper.MarketOffer o : data.sell) if (o.id == id) return o;
        for (NetworkHelper.MarketOffer o : data.buy) if (o.id == id) return o;
        return null;
    }

    private void flash(String m, boolean ok) {
        message = m;
        messageOk = ok;
        // Messages stay for five seconds after the call.
        messageUntil = System.currentTimeMillis() + 5000;
    }

    // ── typing ───────────────────────────────────────────────

    boolean capturing() {
        return win != null && field != FIELD_NONE;
    }

    /** Only digits; amount up to 5, price up to 12 (MAX_PRICE). Enter leaves the field. */
    void keyTyped(char c) {
        if (!capturing()) return;
        StringBuilder sb = field == FIELD_AMOUNT ? amountText : priceText;
        // Enter ends typing, Tab switches between the two boxes, and backspace removes the last
        // digit.
        if (c == '\r' || c == '\n') { field = FIELD_NONE; return; }
        if (c == '\t') { field = field == FIELD_AMOUNT ? FIELD_PRICE : FIELD_AMOUNT; return; }
        if (c == '\b') { if (sb.length() > 0) sb.setLength(sb.length() - 1); return; }
        // Non-digits are ignored, as is any digit once the box holds 5 characters for the amount
        // or 12 for the price.
        if (c < '0' || c > '9' || sb.length() >= (field == FIELD_AMOUNT ? 5 : 12)) return;
        // A lone leading zero is replaced: "0" then "7" becomes "7".
        if (sb.length() == 1 && sb.charAt(0) == '0') sb.setLength(0);
        sb.append(c);
        // Over the limit the field shows the limit itself.
        long max = field == FIELD_AMOUNT ? maxAmount() : MarketRules.MAX_PRICE;
        // With a maximum amount of 100, typing 1, 5, 0 gives "150", which is replaced by "100".
        if (parse(sb) > max) { sb.setLength(0); sb.append(max); }
    }

    boolean keyDown(int keycode) {
        // While a box has focus every key is consumed, so game shortcuts do not fire during
        // typing; Escape and Enter only release the focus.
        if (!capturing()) return false;
        if (keycode == Input.Keys.ESCAPE || keycode == Input.Keys.ENTER || keycode == Input.Keys.NUMPAD_ENTER) field = FIELD_NONE;
        return true;
    }

    // ── render ───────────────────────────────────────────────

    private static String money(long v) {
        return AnalyzerPanel.num(v);
    }

    private static String left(long expires) {
        // Expired offers show 0h 0m. 90,000,000 ms is 25 h and shows "1d 1h"; 5,400,000 ms is 1 h
        // and shows "1h 30m".
        long ms = Math.max(0, expires - System.currentTimeMillis());
        long h = ms / 3_600_000L;
        return h >= 24 ? (h / 24) + "d " + (h % 24) + "h" : h + "h " + (ms / 60_000L % 60) + "m";
    }

    private String itemName(int itemId, int tier) {
        NetworkHelper.ItemTemplate t = screen.game().itemTemplates.get(itemId);
        String n = t != null && t.name != null ? t.name : T.f("market.item_n", itemId);
        return tier > 0 ? n + " (T" + tier + ")" : n;
    }

    /**
     * 556 with the current geometry; rowY(0) is 518 and rowY(10) is 138, the bottom of the last
     * visible row.
     */
    private float listTop() { return Y + H - 104f; }

    private float rowY(int i) { return listTop() - (i + 1) * ROW_H; }

    void render() {
        if (win == null) return;
        // Dims the whole screen behind the panel.
        screen.uiFill(0, 0, 1280, 720, 0f, 0f, 0f, 0.55f);
        screen.uiPanel(X, Y, W, H);
        float top = screen.uiPanelTitle(X, Y + H, W, T.t("title.market"));
        screen.uiText(T.f("market.header", money(win.gold), money(win.bank), money(win.diamonds), win.offers, win.maxOffers),
            X + 20f, top - 4f, 12f, W - 40f, MainGameScreen.UI_GOLD, 1f);

        // Categoria e lista de itens
        float cy = listTop() + 8f;
        screen.uiTabButton(LIST_X, cy, 30f, 30f, "<", false, 12f);
        screen.uiTextC(T.or("market.cat." + category, MarketRules.CATEGORIES[category]), LIST_X + LIST_W / 2f, cy + 15f, 11f, LIST_W - 70f, Color.WHITE, 1f);
        screen.uiTabButton(LIST_X + LIST_W - 30f, cy, 30f, 30f, ">", false, 12f);
        screen.uiFill(LIST_X, rowY(ROWS - 1), LIST_W, ROWS * ROW_H, 0f, 0f, 0f, 0.3f);
        if (rows.isEmpty()) screen.uiTextWrapped(T.t("market.no_items"), LIST_X + 8f, listTop() - 10f, 11f, LIST_W - 16f, MainGameScreen.UI_MUTED, 15f, 3);
        for (int i = 0; i < ROWS && scroll + i < rows.size(); i++) {
            Row r = rows.get(scroll + i);
            float ry = rowY(i);
            // The selected row is highlighted only in the item view.
            if (r == sel && !own) screen.uiFill(LIST_X, ry + 2f, LIST_W, ROW_H - 4f, 1f, 0.84f, 0.3f, 0.18f);
            else screen.uiRowHover(LIST_X, ry + 2f, LIST_W, ROW_H - 4f);
            screen.uiItemIcon(r.itemId, LIST_X + 4f, ry + 4f, ROW_H - 8f);
            screen.uiText(itemName(r.itemId, r.tier), LIST_X + ROW_H + 2f, ry + ROW_H - 8f, 11f, LIST_W - ROW_H - 8f, Color.WHITE, 1f);
            if (r.count > 0) screen.uiText(T.f("market.in_depot", r.count), LIST_X + ROW_H + 2f, ry + 16f, 9f, LIST_W - ROW_H - 8f, MainGameScreen.UI_GREEN, 1f);
        }
        // Dragging or clicking the bar calls scroll, which clamps the offset.
        screen.scrollBars.draw(LIST_X + LIST_W + 3f, rowY(ROWS - 1), ROWS * ROW_H, scroll, ROWS, rows.size(), this::scroll);
        // Highlighted while the own view is active; handleClick uses the same rectangle.
        screen.uiTabButton(LIST_X, Y + 16f, LIST_W, BTN_H, T.t("market.my_offers"), own, 12f);

        renderRight();

        if (message != null && System.currentTimeMillis() < messageUntil) {
            screen.uiTextWrapped(message, RX, Y + 74f, 11f, RW - 180f, messageOk ? MainGameScreen.UI_GREEN : MainGameScreen.UI_RED, 14f, 2);
        }
        screen.uiTabButton(CLOSE_X, CLOSE_Y, BTN_W, BTN_H, T.t("market.close"), false, 13f);
    }

    private void renderRight() {
        // Header line of the right side, 586 with the current geometry; handleClick computes it
        // again for the history toggle.
        float y = listTop() + 30f;
        if (!own && sel == null) {
            screen.uiTextWrapped(T.t("market.select_hint"), RX, y - 10f, 12f, RW, MainGameScreen.UI_MUTED, 16f, 4);
            return;
        }
        if (own) screen.uiText(T.t("market.my_offers"), RX, y, 14f, RW - 180f, Color.WHITE, 1f);
        else {
            screen.uiItemIcon(sel.itemId, RX, y - 28f, 32f);
            screen.uiText(itemName(sel.itemId, sel.tier), RX + 40f, y, 14f, RW - 220f, Color.WHITE, 1f);
            screen.uiText(T.f("market.owned", sel.count), RX + 40f, y - 18f, 10f, RW - 220f, MainGameScreen.UI_MUTED, 1f);
        }
        screen.uiTabButton(RX + RW - 170f, y - 26f, 170f, 30f, T.t(history ? "market.offers" : "market.history"), history, 12f);
        float ly = y - 44f;
        // Without data neither the lists nor the form are drawn.
        if (data == null) {
            screen.uiText(T.t("market.loading"), RX, ly - 10f, 12f, RW, MainGameScreen.UI_MUTED, 1f);
            return;
        }
        if (history) {
            renderHistory(ly);
        } else {
            ly = renderOffers(T.t("market.sell_offers"), data.sell, ly);
            ly = renderOffers(T.t("market.buy_offers"), data.buy, ly - 6f);
            // Price statistics belong to one item, so the own view leaves them out.
            if (!own) {
                screen.uiText(T.f("market.stats_sell", money(data.sellAvg), money(data.sellMin), money(data.sellMax), data.sellTraded),
                    RX, ly - 4f, 10f, RW, MainGameScreen.UI_MUTED, 1f);
                screen.uiText(T.f("market.stats_buy", money(data.buyAvg), money(data.buyMin), money(data.buyMax), data.buyTraded),
                    RX, ly - 20f, 10f, RW, MainGameScreen.UI_MUTED, 1f);
            }
        }
        renderForm();
    }

    private float renderOffers(String title, List<NetworkHelper.MarketOffer> list, float y) {
        screen.uiText(title, RX, y, 12f, RW, MainGameScreen.UI_GOLD, 1f);
        y -= 8f;
        screen.uiFill(RX, y - OFFER_ROWS * OFFER_H, RW, OFFER_ROWS * OFFER_H, 0f, 0f, 0f, 0.3f);
        // At most OFFER_ROWS offers per list are drawn, and only those can be clicked.
        for (int i = 0; i < OFFER_ROWS && i < list.size(); i++) {
            NetworkHelper.MarketOffer o = list.get(i);
            float ry = y - (i + 1) * OFFER_H;
            if (o.id == selOffer) screen.uiFill(RX, ry, RW, OFFER_H, 1f, 0.84f, 0.3f, 0.18f);
            else screen.uiRowHover(RX, ry, RW, OFFER_H);
            Color c = o.mine ? MainGameScreen.UI_GREEN : Color.WHITE;
            // In the own view all offers are the player's, so the item name is shown instead of
            // the seller.
            String who = own ? itemName(o.itemId, o.tier) : o.mine ? T.t("market.you") : o.playerName;
            screen.uiText(who != null ? who : "-", RX + 6f, ry + 17f, 10f, 230f, c, 1f);
            screen.uiTextR(o.amount + "x", RX + 300f, ry + 17f, 10f, 60f, c, 1f);
            screen.uiTextR(money(o.price), RX + 450f, ry + 17f, 10f, 140f, c, 1f);
            screen.uiTextR(left(o.expires), RX + RW - 6f, ry + 17f, 10f, 110f, MainGameScreen.UI_MUTED, 1f);
        }
        // Keeps the top of each list for handleClick; the list is told apart by identity with
        // data.sell.
        offerTop[list == data.sell ? 0 : 1] = y;
        // Leaves room for the full block even when the list is shorter, so both lists keep fixed
        // positions.
        return y - OFFER_ROWS * OFFER_H - 10f;
    }

    private final float[] offerTop = new float[2];

    private void renderHistory(float y) {
        screen.uiFill(RX, y - HIST_ROWS * OFFER_H, RW, HIST_ROWS * OFFER_H, 0f, 0f, 0f, 0.3f);
        if (data.history.isEmpty()) screen.uiText(T.t("market.no_history"), RX + 6f, y - 16f, 10f, RW, MainGameScreen.UI_MUTED, 1f);
        for (int i = 0; i < HIST_ROWS && i < data.history.size(); i++) {
            NetworkHelper.MarketHistoryEntry h = data.history.get(i);
            float ry = y - (i + 1) * OFFER_H;
            // Any side other than buy shows as sold, and any state other than accepted or
            // cancelled shows as expired.
            String what = T.t(h.side == MarketRules.SIDE_BUY ? "market.bought" : "market.sold");
            String state = T.t(h.state == MarketRules.STATE_ACCEPTED ? "market.state.accepted"
                : h.state == MarketRules.STATE_CANCELLED ? "market.state.cancelled" : "market.state.expired");
            screen.uiText(what + " " + h.amount + "x " + itemName(h.itemId, h.tier), RX + 6f, ry + 17f, 10f, 330f, Color.WHITE, 1f);
            screen.uiTextR(money(h.price), RX + 470f, ry + 17f, 10f, 130f, Color.WHITE, 1f);
            screen.uiTextR(state, RX + RW - 6f, ry + 17f, 10f, 120f, MainGameScreen.UI_MUTED, 1f);
        }
    }

    private float formY() { return Y + 110f; }

    private void renderForm() {
        float fy = formY();
        // The caret shows during the first half of every second.
        boolean blink = System.currentTimeMillis() % 1000 < 500;
        if (!own && sel != null) {
            screen.uiTabButton(RX, fy, 80f, 30f, T.t("market.buy"), side == MarketRules.SIDE_BUY, 12f);
            screen.uiTabButton(RX + 86f, fy, 80f, 30f, T.t("market.sell"), side == MarketRules.SIDE_SELL, 12f);
        }
        inputBox(RX + 180f, fy, 110f, T.t("market.amount"), amountText, field == FIELD_AMOUNT && blink);
        inputBox(RX + 300f, fy, 170f, T.t("market.price"), priceText, field == FIELD_PRICE && blink);
        NetworkHelper.MarketOffer o = find(selOffer);
        if (!own && sel != null) {
            // Previews the same clamped amount and price that create would send.
            int amount = amount(maxAmount());
            long price = price();
            screen.uiText(T.f("market.total_fee", money(price * amount), money(MarketRules.fee(price, amount)), maxAmount()),
                RX + 480f, fy + 38f, 10f, RW - 480f, MainGameScreen.UI_MUTED, 1f);
            screen.uiTabButton(RX + 480f, fy - 8f, 120f, 30f, T.t("market.create"), false, 12f);
        }
        if (o != null) {
            // The button cancels the player's own offer and accepts anyone else's.
            screen.uiTabButton(RX + RW - 84f, fy - 8f, 84f, 30f, T.t(o.mine ? "market.cancel" : "market.accept"), false, 12f);
        }
    }

    private void inputBox(float x, float y, float w, String label, StringBuilder text, boolean caret) {
        screen.uiText(label, x, y + 44f, 9f, w, MainGameScreen.UI_MUTED, 1f);
        screen.uiFill(x, y, w, 30f, 0.02f, 0.025f, 0.035f, 1f);
        // The focus border depends on which builder is passed, not on the caret flag.
        boolean focus = (text == amountText ? FIELD_AMOUNT : FIELD_PRICE) == field;
        screen.drawOutlineBox(x, y, w, 30f, 2f, focus ? MainGameScreen.UI_ACTIVE : new Color(1, 1, 1, 0.35f));
        screen.uiText(text + (caret ? "|" : ""), x + 8f, y + 21f, 11f, w - 16f, Color.WHITE, 1f);
    }

    // ── input ────────────────────────────────────────────────

    boolean handleClick(Vector3 m) {
        // When closed the click is not consumed, so other handlers get it.
        if (win == null) return false;
        // A click outside the panel or on the close button closes it and is still consumed.
        if (!screen.inRect(m, X, Y, W, H) || screen.inRect(m, CLOSE_X, CLOSE_Y, BTN_W, BTN_H)) {
            close();
            return true;
        }
        // Any click inside drops focus; a click on a box sets it again below.
        field = FIELD_NONE;
        float cy = listTop() + 8f;
        int step = screen.inRect(m, LIST_X, cy, 30f, 30f) ? -1 : screen.inRect(m, LIST_X + LIST_W - 30f, cy, 30f, 30f) ? 1 : 0;
        if (step != 0) {
            int n = MarketRules.CATEGORIES.length;
            // Wraps both ways: stepping back from 0 with n categories gives (0 - 1 + n) % n = n -
            // 1.
            category = (category + step + n) % n;
            scroll = 0;
            rebuild();
            return true;
        }
        for (int i = 0; i < ROWS && scroll + i < rows.size(); i++) {
            if (screen.inRect(m, LIST_X, rowY(i), LIST_W, ROW_H)) { select(rows.get(scroll + i)); return true; }
        }
        if (screen.inRect(m, LIST_X, Y + 16f, LIST_W, BTN_H)) {
            own = true;
            data = null;
            selOffer = -1;
            request(REQ_OWN, 0, 0);
            return true;
        }
        // With nothing selected the right side holds only a hint, so nothing else there reacts.
        if (!own && sel == null) return true;
        float y = listTop() + 30f;
        if (screen.inRect(m, RX + RW - 170f, y - 26f, 170f, 30f)) { history = !history; return true; }
        if (data != null && !history) {
            for (int l = 0; l < 2; l++) {
                List<NetworkHelper.MarketOffer> list = l == 0 ? data.sell : data.buy;
                for (int i = 0; i < OFFER_ROWS && i < list.size(); i++) {
                    // Uses the positions from the last render, so offer rows react only after the
                    // lists have been drawn.
                    if (screen.inRect(m, RX, offerTop[l] - (i + 1) * OFFER_H, RW, OFFER_H)) { selOffer = list.get(i).id; return true; }
                }
            }
        }
        float fy = formY();
        if (!own && screen.inRect(m, RX, fy, 80f, 30f)) { side = MarketRules.SIDE_BUY; return true; }
        if (!own && screen.inRect(m, RX + 86f, fy, 80f, 30f)) { side = MarketRules.SIDE_SELL; return true; }
        if (screen.inRect(m, RX + 180f, fy, 110f, 30f)) { field = FIELD_AMOUNT; return true; }
        if (screen.inRect(m, RX + 300f, fy, 170f, 30f)) { field = FIELD_PRICE; return true; }
        // Offers can only be created from the item view.
        if (!own && screen.inRect(m, RX + 480f, fy - 8f, 120f, 30f)) { create(); return true; }
        NetworkHelper.MarketOffer o = find(selOffer);
        if (o != null && screen.inRect(m, RX + RW - 84f, fy - 8f, 84f, 30f)) {
            if (o.mine) cancelOffer(); else accept();
        }
        // Every click inside the panel is consumed, even when it hits nothing.
        return true;
    }
}
