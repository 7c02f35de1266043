package com.renrarel.client.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector3;
import com.renrarel.client.i18n.T;
import com.renrarel.client.trade.TradeModel;
import com.renrarel.shared.GameConfig;
import com.renrarel.shared.NetworkHelper;
import com.renrarel.shared.packets.TradePackets;

import java.util.ArrayList;
import java.util.List;

// The player-to-player trade window: draws the request prompts and the trade grid and turns clicks and
// keys into TradeModel calls. The model holds the trade state and sends the packets.
final class TradeWindow {

    // Trade state and packet handling; this class only draws it and forwards input.
    final TradeModel model;
    private final MainGameScreen screen;

    // ---- window state ----
    private boolean dragging;
    private float dragDX, dragDY;
    private int page; // Index of the page of your own bag currently being shown.
    private boolean goldFocus;
    private final StringBuilder goldInput = new StringBuilder(); // digits only; parsed as a long on commit

    // ---- layout ----
    private float wx = 136, wy = 90; // window origin (bottom-left) in UI space
    private static final float WINDOW_W = 1008, WINDOW_H = 540; // window size
    private static final float OFFER_WIDTH = 274, OFFER_SLOT = 64, OFFER_STEP = 70; // width of each offer panel; icon size; cell stride (slot + 6px gap)
    private static final float MINE_X = 396, THEIRS_X = 710; // x (relative to wx) of your own and the partner's offer panel within the window
    private static final Color YELLOW = Color.valueOf("f5f50aff");

    /**
     * The lambda reaches the client through the screen on every send, so a packet made while the
     * client is null is dropped, not queued.
     */
    TradeWindow(MainGameScreen screen) {
        this.screen = screen;
        // The model sends its packets to the server over TCP while connected.
        model = new TradeModel(
            p -> { if (this.screen.game().client != null) this.screen.game().client.sendTCP(p); }
            );
    }

    // Feed one trade packet from the server into the model. Returns true if the model applied it.
    boolean onPacket(Object packet) {
        // Read the open flag before apply() so a change from closed to open can be detected and
        // the window is reset only once per trade.
        boolean open = model.open();
        boolean handled = model.apply(packet, System.currentTimeMillis());
        if (handled && model.open() && !open) {
            // Fresh trade: reset the bag page and the gold field and centre the window.
            page = 0;
            goldFocus = false;
            centre();
        }
        // When the trade closes, the gold focus is dropped without committing, so the typed digits
        // are never sent.
        if (handled && !model.open()) goldFocus = false;
        return handled;
    }

    boolean isOpen() { return model.open(); }

    // Asks the named player to trade.
    void request(String name) { model.request(name); }

    // Centre the window. Called when a fresh trade opens.
    private void centre() {
        wx = 136; wy = 90;
    }

    // Turns a drop from the window top and a block height into the block's bottom y.
    private float flipY(float top, float h) {
        // Example: top 86 and h 60 give wy + 540 - 86 - 60 = wy + 394.
        return wy + WINDOW_H - top - h;
    }

    // Per frame: advance the model's timers, follow a title-bar drag, then draw whatever is open.
    void render() {
        long now = System.currentTimeMillis();
        model.update(now);
        // A drag lasts only while the button stays down. Releasing it ends the drag.
        if (dragging) {
            if (Gdx.input.isTouched()) {
                Vector3 m = screen.uiMouse();
                // Keeps x between -888 and 1160, so at least the right 120 px of the 1008 px
                // window stay right of 0. y stays between -480 and 180.
                wx = Math.max(-WINDOW_W + 120f, Math.min(1160f, m.x - dragDX));
                wy = Math.max(-WINDOW_H + 60f, Math.min(180f, m.y - dragDY));
            } else dragging = false;
        }
        // 1) the main trade window while a trade is open.
        if (model.open()) renderWindow(now);
        // 2) an incoming request prompt, only while no trade is open.
        if (model.incoming != null && !model.open()) renderIncoming(now);
        // 3) our own pending request, cancellable.
        else if (model.waitingFor != null && !model.open()) renderWaiting(now);
        // 4) the model's toast, drawn last so it sits above any window.
        if (model.toast != null) {
            screen.uiTextC(model.toast, 640, 150, 15, 1100, model.toastGood ? MainGameScreen.UI_GREEN : Color.WHITE, 2);
        }
    }

    // Request prompt size and position.
    private static final float ASK_W = 460, ASK_H = 150;
    private float askX() { return 410; } // left of the request prompt
    private float askY() { return 500; } // bottom of the request prompt

    // Incoming request: countdown text plus Decline and Accept buttons.
    private void renderIncoming(long now) {
        float x = askX(), y = askY();
        screen.uiPanel(x, y, ASK_W, ASK_H);
        screen.uiPanelTitle(x, y + ASK_H, ASK_W, T.t("trade.request_title"));
        // Rounds up, so the countdown shows 1 until the deadline passes. With 1200 ms left it
        // shows 2, and at 0 or below it shows 0.
        int secs = (int) Math.ceil(Math.max(0, model.incomingUntil - now) / 1000.0);
        screen.uiText(T.f("trade.request_text", model.incoming.from, model.incoming.fromLevel, secs),
            x + 24, y + ASK_H - 62, 13, ASK_W - 48, Color.WHITE, 1);
        screen.uiTabButton(x + 24, y + 18, 190, 40, T.t("trade.decline"), false, 14);
        screen.uiTabButton(x + ASK_W - 24 - 190, y + 18, 190, 40, T.t("trade.accept_request"), true, 14);
    }

    // Our own request while waiting for an answer: countdown text and a Cancel button.
    private void renderWaiting(long now) {
        float x = askX(), y = askY();
        screen.uiPanel(x, y, ASK_W, ASK_H);
        screen.uiPanelTitle(x, y + ASK_H, ASK_W, T.t("trade.request_title"));
        int secs = (int) Math.ceil(Math.max(0, model.waitingUntil - now) / 1000.0);
        screen.uiText(T.f("trade.request_wait", model.waitingFor, secs), x + 24, y + ASK_H - 62, 13, ASK_W - 48, Color.WHITE, 1);
        screen.uiTabButton(x + 24, y + 18, 190, 40, T.t("trade.cancel"), false, 14);
    }

    // What may go into an offer: every inventory item that isn't in the quiver, worn or already on offer,
    // sorted by slot. Bound items stay in the list and are drawn dimmed.
    private List<NetworkHelper.ItemInfo> bag() {
        List<NetworkHelper.ItemInfo> out = new ArrayList<>();
        // With no character data yet the bag is empty and is drawn as empty cells.
        if (screen.charInfo == null || screen.charInfo.inventory == null) return out;
        TradePackets.TradeState st = model.state;
        for (NetworkHelper.ItemInfo it : screen.charInfo.inventory) {
            if (it == null || it.slot < 0) continue;
            if (GameConfig.inQuiver(it.slot)) continue; // quiver slots are not offerable
            if (screen.isEquipped(it.id)) continue; // worn items are not offerable
            if (st != null) {
                boolean onOffer = false;
                // Offered items are matched by id, not by slot.
                for (TradePackets.TradeItem t : st.mine) if (t.id == it.id) onOffer = true;
                if (onOffer) continue; // already on offer
            }
            out.add(it);
        }
        // Sorting by slot keeps each item in the same cell from frame to frame. handleClick and
        // hoveredName index into this same list.
        out.sort((a, b) -> Integer.compare(a.slot, b.slot));
        return out;
    }

    private static final int BAG_COLS = 5, BAG_PAGE = 20; // bag grid columns and cells per page
    private static final float BAG_SLOT = 60, BAG_STEP = 66, BAG_X = 24; // bag cell size, stride and left margin

    // Pages of BAG_PAGE cells needed for the inventory size; at least one.
    private int bagPages() { return Math.max(1, (screen.getMaxInventorySlots() + BAG_PAGE - 1) / BAG_PAGE); }

    // The full trade window. Positions are given as drops from the window top and turned into y values by flipY().
    private void renderWindow(long now) {
        TradePackets.TradeState st = model.state;
        //-- window + title bar --
        screen.uiPanel(wx, wy, WINDOW_W, WINDOW_H);
        screen.uiPanelTitle(wx, wy + WINDOW_H, WINDOW_W - 50, T.f("trade.title", st.partner));
        // X cancels the trade.
        screen.uiTabButton(wx + WINDOW_W - 44, flipY(10, 34), 34, 34, "X", false, 16);
        // -- left: own bag grid, 20 per page --
        List<NetworkHelper.ItemInfo> bag = bag();
        // Rounds up: 45 slots give (45 + 19) / 20 = 3 pages, and 0 slots still give 1.
        int pages = bagPages();
        // Clamped every frame because the page count can drop while a page is shown. pages is at
        // least 1, so page never goes below 0.
        page = Math.max(0, Math.min(pages - 1, page));
        screen.uiText(T.t("trade.bag"), wx + BAG_X, wy + WINDOW_H - 62, 13, 200, MainGameScreen.UI_GOLD, 1);
        // The left number counts offerable items only, so worn, quiver and already offered items
        // are not included.
        screen.uiTextR(bag.size() + "/" + screen.getMaxInventorySlots(), wx + 348, wy + WINDOW_H - 62, 12, 90, MainGameScreen.UI_MUTED, 1);
        for (int i = 0; i < BAG_PAGE; ++i) {
            int absIdx = page * BAG_PAGE + i;
            float cx = wx + BAG_X + ((i % BAG_COLS) * BAG_STEP);
            // Row i / 5 steps 66 px down from a drop of 86. Cell 7 is column 2, row 1, at drop
            // 152.
            float cy = flipY(86 + ((i / BAG_COLS) * BAG_STEP), BAG_SLOT);
            NetworkHelper.ItemInfo it = absIdx < bag.size() ? bag.get(absIdx) : null;
            if (it == null) {
                screen.game.batch.setColor(1, 1, 1, 0.55f);
                screen.game.batch.draw(screen.getSlotTextureForItem(null), cx, cy, BAG_SLOT, BAG_SLOT);
                screen.game.batch.setColor(Color.WHITE);
            } else {
                // Bound items are drawn at 0.45 alpha with a label across their top.
                drawItem(it.templateId, it.count, cx, cy, BAG_SLOT, it.bound ? 0.45f : 1);
                if (it.bound) screen.uiText(T.t("trade.bound"), cx + 5, cy + BAG_SLOT - 4, 9, BAG_SLOT - 8, MainGameScreen.UI_KIT_GOLD, 1);
            }
        }
        if (pages > 1) {
            // Page navigation below the bag grid.
            screen.uiTabButton(wx + BAG_X, flipY(354, 34), 44, 34, "<", false, 14);
            screen.uiTextC((page + 1) + " / " + pages, wx + BAG_X + 162, flipY(354, 34) + 17, 13, 200, Color.WHITE, 1);
            screen.uiTabButton(wx + 304, flipY(354, 34), 44, 34, ">", false, 14);
        }
        // Gold you have available, below the grid.
        screen.uiText(T.f("trade.gold_have", screen.formatThousands(st.goldAvailable)), wx + BAG_X, wy + WINDOW_H - 404, 14, 324, MainGameScreen.UI_GOLD, 1);

        //-- dividers, then both offer panels --
        screen.uiFill(wx + 372, flipY(62, 330), 2, 330, 1, 1, 1, 0.12f);
        screen.uiFill(wx + THEIRS_X - 20, flipY(62, 214), 2, 214, 1, 1, 1, 0.12f);
        renderSide(T.t("trade.your_offer"), st.mine, st.myGold, st.myAccepted, MINE_X, true, now);
        renderSide(T.f("trade.their_offer", st.partner), st.theirs, st.theirGold, st.theirAccepted, THEIRS_X, false, now);

        // Status box: the most pressing problem or the trade state, wrapped.
        screen.uiFill(wx + MINE_X, flipY(300, 92), 588, 92, 0, 0, 0, 0.35f);
        long leftMs = model.lockLeft(now);
        TradeModel.Problem prob = model.problem();
        String line1; Color line1Col;
        // Checked in priority order: missing gold, missing space, the change lock, then who has
        // accepted. freeSlotsAfter is negated, so -3 shows as 3.
        if (prob == TradeModel.Problem.NO_GOLD) { line1 = T.t("trade.no_gold"); line1Col = MainGameScreen.UI_RED; }
        else if (prob == TradeModel.Problem.NO_SPACE) { line1 = T.f("trade.no_space", -st.freeSlotsAfter); line1Col = MainGameScreen.UI_RED; }
        else if (leftMs > 0) { line1 = T.f("trade.changed_n", (int) Math.ceil(leftMs / 1000.0)); line1Col = YELLOW; }
        else if (st.theirAccepted && !st.myAccepted) { line1 = T.f("trade.they_ok", st.partner); line1Col = MainGameScreen.UI_GREEN; }
        else if (st.myAccepted && !st.theirAccepted) { line1 = T.f("trade.you_ok", st.partner); line1Col = Color.WHITE; }
        else { line1 = T.t("trade.hint"); line1Col = MainGameScreen.UI_MUTED; }
        // Two offer widths plus the 8 px gap: 274 * 2 + 8 = 556 px.
        wrap(line1, wx + MINE_X + 16, wy + WINDOW_H - 316, 13, OFFER_WIDTH * 2 + 8, line1Col);

        // Bottom: divider, hovered item name or offer summary, Cancel/Accept.
        screen.uiFill(wx + 18, flipY(434, 2), WINDOW_W - 36, 2, 1, 1, 1, 0.12f);
        String tip = hoveredName();
        if (tip != null) {
            screen.uiText(tip, wx + BAG_X, wy + 66, 13, 564, Color.WHITE, 1);
        } else {
            // Gold counts as one extra line on a side when it is above zero.
            int myLines = st.mine.size() + (st.myGold > 0 ? 1 : 0);
            int theirLines = st.theirs.size() + (st.theirGold > 0 ? 1 : 0);
            screen.uiText(T.f("trade.summary", myLines, theirLines), wx + BAG_X, wy + 66, 13, 564, MainGameScreen.UI_MUTED, 1);
        }
        // Button positions come from cancelX()/acceptX(), shared with handleClick().
        screen.uiTabButton(cancelX(), wy + 22, 180, 46, T.t("trade.cancel"), false, 15);
        // This is the same condition handleClick checks before calling model.accept(). The two
        // must stay in step.
        boolean canAccept = leftMs == 0 && prob == null && !st.myAccepted;
        String acceptLabel = leftMs > 0 ? T.f("trade.accept_n", (int) Math.ceil(leftMs / 1000.0)) : T.t(st.myAccepted ? "trade.accepted_btn" : "trade.accept");
        // The tint has to be reset after the button, or it carries into everything drawn later
        // with the batch.
        if (!canAccept) screen.game.batch.setColor(0.55f, 0.55f, 0.55f, 1);
        screen.uiTabButton(acceptX(), wy + 22, 180, 46, acceptLabel, canAccept, 15);
        screen.game.batch.setColor(Color.WHITE);
    }

    // Cancel/accept button x positions; accept sits at the right edge. Shared by renderWindow() and handleClick().
    private float cancelX() { return wx + WINDOW_W - 24 - 180 - 12 - 180; }
    /**
     * With wx 136, accept starts at 940 and cancel at 748, which ends 12 px before accept.
     */
    private float acceptX() { return wx + WINDOW_W - 24 - 180; }

    // One offer panel: title, accepted state, 4x2 item grid and the gold field.
    private void renderSide(String title, List<TradePackets.TradeItem> items, long gold, boolean accepted, float px, boolean mine, long now) {
        screen.uiText(title, wx + px, wy + WINDOW_H - 62, 13, OFFER_WIDTH - 110, MainGameScreen.UI_GOLD, 1);
        screen.uiTextR(T.t(accepted ? "trade.accepted" : "trade.building"), wx + px + OFFER_WIDTH, wy + WINDOW_H - 63, 11, 104, accepted ? MainGameScreen.UI_GREEN : MainGameScreen.UI_MUTED, 1);
        // Blink phase toggles every 250 ms.
        boolean blinkOn = ((now / 250) % 2) == 0;
        // Four columns by two rows, so only the first eight items on a side get a cell. The blink
        // phase toggles every 250 ms.
        for (int i = 0; i < 8; ++i) {
            float cx = wx + px + ((i % 4) * OFFER_STEP);
            float cy = flipY(86 + ((i / 4) * OFFER_STEP), OFFER_SLOT);
            TradePackets.TradeItem t = i < items.size() ? items.get(i) : null;
            if (t == null) {
                screen.game.batch.setColor(1, 1, 1, 0.55f);
                screen.game.batch.draw(screen.getSlotTextureForItem(null), cx, cy, OFFER_SLOT, OFFER_SLOT);
                screen.game.batch.setColor(Color.WHITE);
            } else {
                drawItem(t.templateId, t.count, cx, cy, OFFER_SLOT, 1);
                // Items the model reports as blinking get a yellow frame on alternate phases.
                if (model.blinking(t.id, now) && blinkOn) frame(cx, cy, OFFER_SLOT, OFFER_SLOT, 3, YELLOW);
            }
        }
        // The frame runs from drop 81 for 144 px and sits 5 px outside the 86 to 220 grid on every
        // side.
        if (accepted) frame(wx + px - 5, flipY(81, 144), OFFER_WIDTH + 10, 144, 3, MainGameScreen.UI_GREEN);
        // Gold field: editable only on your own side; the partner's blinks when it changed.
        float gy = flipY(236, 40);
        screen.uiFill(wx + px, gy, OFFER_WIDTH, 40, 0.04f, 0.06f, 0.1f, 1);
        frame(wx + px, gy, OFFER_WIDTH, 40, 2, (mine && goldFocus) ? MainGameScreen.UI_GOLD : Color.valueOf("3a4560ff"));
        // The cursor blinks every 500 ms while the field has focus.
        String shown = (mine && goldFocus) ? (goldInput + (((now / 500) % 2 == 0) ? "|" : ""))
            : screen.formatThousands(gold);
        // Only the partner's gold blinks, and only until goldBlinkUntil.
        Color gc = (!mine && now < model.goldBlinkUntil && blinkOn) ? YELLOW : MainGameScreen.UI_GOLD;
        screen.uiText(T.t("trade.gold") + "  " + shown, wx + px + 10, gy + 28, 14, OFFER_WIDTH - 20, gc, 1);
    }

    // Item cell: rarity slot background, icon inset by 5 px, and the stack count.
    private void drawItem(int templateId, int count, float x, float y, float size, float alpha) {
        NetworkHelper.ItemTemplate tpl = screen.game.itemTemplates.get(templateId);
        screen.game.batch.setColor(1, 1, 1, alpha);
        // An unknown template still draws a slot background, but no icon.
        screen.game.batch.draw(screen.getSlotTextureForRarity(tpl != null ? tpl.rarity : null), x, y, size, size);
        TextureRegion icon = tpl != null ? screen.game.getItemTexture(tpl.icon) : null;
        if (icon != null) {
            float inner = size - 10;
            screen.drawItemTexture(icon, tpl, x + 5, y + 5, inner, inner);
        }
        screen.game.batch.setColor(Color.WHITE);
        // The stack count is drawn only for stacks above one.
        if (count > 1) screen.inventoryPanel.drawInvSlotNumber(screen.inventoryPanel.invShortCount(count), x, y);
    }

    // Rectangle outline of thickness t.
    private void frame(float x, float y, float w, float h, float t, Color c) {
        // The four strips lie inside the rectangle. Corners are drawn twice, which shows with
        // translucent colours.
        screen.uiFill(x, y, w, t, c.r, c.g, c.b, c.a);
        screen.uiFill(x, y + h - t, w, t, c.r, c.g, c.b, c.a);
        screen.uiFill(x, y, t, h, c.r, c.g, c.b, c.a);
        screen.uiFill(x + w - t, y, t, h, c.r, c.g, c.b, c.a);
    }

    // Word wrap to maxW; stops wrapping after the second line break.
    private void wrap(String text, float x, float topY, float size, float maxW, Color color) {
        String[] words = text.split(" ");
        StringBuilder line = new StringBuilder();
        int lines = 0;
        for (String w : words) {
            String next = line.length() == 0 ? w : line + " " + w;
            // A word wider than maxW still gets a line of its own, since a break needs a non-empty
            // line.
            if (screen.uiTextW(next, size) > maxW && line.length() > 0) {
                // Lines are 1.7 × size apart, which is 22.1 px at size 13.
                screen.uiText(line.toString(), x, topY - lines * size * 1.7f, size, maxW, color, 1);
                line.setLength(0);
                line.append(w);
                // After the second break the loop stops. The word that forced the break is printed
                // below as a third line, and later words are dropped.
                if (++lines == 2) break;
            } else {
                line.setLength(0);
                line.append(next);
            }
        }
        if (line.length() > 0) screen.uiText(line.toString(), x, topY - lines * size * 1.7f, size, maxW, color, 1);
    }

    // Name (+ stack count) of the bag or offer cell under the mouse; null if none.
    private String hoveredName() {
        Vector3 m = screen.uiMouse();
        List<NetworkHelper.ItemInfo> bag = bag();
        // Template id 0 means nothing is hovered, so the offer panels are searched only when no
        // bag cell matched.
        int tpl = 0, count = 0;
        for (int i = 0; i < BAG_PAGE && page * BAG_PAGE + i < bag.size(); ++i) {
            if (screen.inRect(m, wx + BAG_X + (i % BAG_COLS) * BAG_STEP, flipY(86 + (i / BAG_COLS) * BAG_STEP, BAG_SLOT), BAG_SLOT, BAG_SLOT)) {
                tpl = bag.get(page * BAG_PAGE + i).templateId; count = bag.get(page * BAG_PAGE + i).count;
            }
        }
        TradePackets.TradeState st = model.state;
        for (int side = 0; side < 2 && tpl == 0; ++side) {
            List<TradePackets.TradeItem> items = side == 0 ? st.mine : st.theirs;
            float px = side == 0 ? MINE_X : THEIRS_X;
            for (int i = 0; i < items.size(); ++i) {
                if (screen.inRect(m, wx + px + (i % 4) * OFFER_STEP, flipY(86 + (i / 4) * OFFER_STEP, OFFER_SLOT), OFFER_SLOT, OFFER_SLOT)) {
                    tpl = items.get(i).templateId; count = items.get(i).count;
                }
            }
        }
        if (tpl == 0) return null;
        NetworkHelper.ItemTemplate t = screen.game.itemTemplates.get(tpl);
        String name = t != null && t.name != null ? t.name : "?";
        return count > 1 ? name + " x" + count : name;
    }

    // Left click. Returns true if the window consumed the click; clicks outside the open window commit
    // the gold field and pass through.
    boolean handleClick(Vector3 u) {
        if (!model.open()) {
            // Request prompts: Decline/Accept, or Cancel while waiting.
            if (model.incoming != null && screen.inRect(u, askX(), askY(), ASK_W, ASK_H)) {
                // Any click on the prompt is consumed, even between the buttons.
                if (screen.inRect(u, askX() + 24, askY() + 18, 190, 40)) model.answer(false);
                else if (screen.inRect(u, askX() + ASK_W - 24 - 190, askY() + 18, 190, 40)) model.answer(true);
                return true;
            }
            if (model.waitingFor != null && screen.inRect(u, askX(), askY(), ASK_W, ASK_H)) {
                // The local waiting state is cleared at once as well.
                if (screen.inRect(u, askX() + 24, askY() + 18, 190, 40)) { model.cancel(); model.waitingFor = null; }
                return true;
            }
            return false;
        }
        // A click outside the window is not consumed.
        if (!screen.inRect(u, wx, wy, WINDOW_W, WINDOW_H)) { commitGold(); return false; }
        // The checks below run in order. The X button is tested before the title-bar drag because
        // it lies inside the top 46 px strip.
        TradePackets.TradeState st = model.state;
        // top-right X button.
        if (screen.inRect(u, wx + WINDOW_W - 44, flipY(10, 34), 34, 34)) { model.cancel(); return true; }
        // gold field: focus it, prefilled with the current offer.
        if (screen.inRect(u, wx + MINE_X, flipY(236, 40), OFFER_WIDTH, 40)) {
            // Prefilled only when focus is gained, so further clicks on the field keep what was
            // typed.
            if (!goldFocus) { goldFocus = true; goldInput.setLength(0); if (st.myGold > 0) goldInput.append(st.myGold); }
            return true;
        }
        // Runs after the gold field test, so clicking the field itself does not commit.
        commitGold(); // clicking elsewhere blurs the field
        // Title bar drag.
        if (u.y >= wy + WINDOW_H - 46) { dragging = true; dragDX = u.x - wx; dragDY = u.y - wy; return true; }
        // Own bag grid (20 slots from the current page) → add to offer.
        List<NetworkHelper.ItemInfo> bag = bag();
        for (int i = 0; i < BAG_PAGE && page * BAG_PAGE + i < bag.size(); ++i) {
            if (screen.inRect(u, wx + BAG_X + (i % BAG_COLS) * BAG_STEP, flipY(86 + (i / BAG_COLS) * BAG_STEP, BAG_SLOT), BAG_SLOT, BAG_SLOT)) {
                model.offer(bag.get(page * BAG_PAGE + i).id); return true;
            }
        }
        // Page navigation buttons (below the bag grid).
        if (bagPages() > 1) {
            if (screen.inRect(u, wx + BAG_X, flipY(354, 34), 44, 34)) { page = Math.max(0, page - 1); return true; }
            if (screen.inRect(u, wx + 304, flipY(354, 34), 44, 34)) { page = Math.min(bagPages() - 1, page + 1); return true; }
        }
        // Your own offer → take back.
        for (int i = 0; i < st.mine.size(); ++i) {
            if (screen.inRect(u, wx + MINE_X + (i % 4) * OFFER_STEP, flipY(86 + (i / 4) * OFFER_STEP, OFFER_SLOT), OFFER_SLOT, OFFER_SLOT)) {
                model.remove(st.mine.get(i).id); return true;
            }
        }
        // Cancel / Accept.
        if (screen.inRect(u, cancelX(), wy + 22, 180, 46)) { model.cancel(); return true; }
        if (screen.inRect(u, acceptX(), wy + 22, 180, 46)) {
            if (model.lockLeft(System.currentTimeMillis()) == 0 && model.problem() == null && !st.myAccepted) model.accept();
            return true;
        }
        return true; // Any click inside the window is consumed, including empty space.
    }

    // Gold field blur: parse the digits and send the amount if it changed.
    private void commitGold() {
        if (!goldFocus) return;
        goldFocus = false;
        long v = 0;
        // An empty field commits 0.
        try { if (goldInput.length() > 0) v = Long.parseLong(goldInput.toString()); } catch (NumberFormatException ignored) {}
        // An unchanged amount sends nothing.
        if (model.state == null || v == model.state.myGold) return;
        model.setGold(v);
    }

    // True while the gold field has keyboard focus.
    boolean capturing() { return model.open() && goldFocus; }

    // Typed characters go to the gold field: up to 10 digits, backspace, Enter commits.
    void keyTyped(char c) {
        if (!capturing()) return;
        // Enter can also arrive through keyDown. The second commit returns early because focus is
        // already gone, so at most one amount is sent.
        if (c == '\r' || c == '\n') { commitGold(); return; }
        if (c == '\b') { if (goldInput.length() > 0) goldInput.setLength(goldInput.length() - 1); return; }
        if (c >= '0' && c <= '9' && goldInput.length() < 10) {
            // A lone 0 is replaced, so typing 0 then 5 gives "5", not "05".
            if (goldInput.length() == 1 && goldInput.charAt(0) == '0') goldInput.setLength(0); // leading zero
            goldInput.append(c);
        }
    }

    // While the gold field has focus every key is swallowed; Escape drops the focus without committing.
    boolean keyDown(int keycode) {
        if (!capturing()) return false;
        // Escape keeps the previous offer, and the typed digits are not sent.
        if (keycode == Input.Keys.ESCAPE) { goldFocus = false; return true; }
        if (keycode == Input.Keys.ENTER || keycode == Input.Keys.NUMPAD_ENTER) commitGold();
        return true;
    }

    // Esc. True if something closed: gold field focus, trade window (cancel), incoming request (decline), or the
    // waiting prompt (cancel).
    boolean handleEscape() {
        // Checked in order, so one press closes only the topmost thing.
        if (goldFocus) { goldFocus = false; return true; }
        if (model.open()) { model.cancel(); return true; }
        if (model.incoming != null) { model.answer(false); return true; }
        if (model.waitingFor != null) { model.cancel(); model.waitingFor = null; return true; }
        return false;
    }
}
