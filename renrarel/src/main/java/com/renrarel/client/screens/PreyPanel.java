/*
 * Draws a three-slot prey hunt window and turns clicks on it into PreyActionPacket messages sent
 * over the game client's TCP connection. Opening it sends action 0, and each PreyDataPacket given
 * to onPacket replaces the stored snapshot that render and handleClick both read, so drawing and
 * hit-testing use the same slot list and the same layout constants. Each slot is drawn by its
 * state: 0 as locked, 2 as an active hunt, and any other value as a mob-choice grid. Per-slot
 * picks and scroll offsets live only on the client until a confirm or reroll click sends them.
 */
package com.renrarel.client.screens;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector3;
import com.renrarel.client.entities.MobRenderer;
import com.renrarel.client.i18n.T;
import com.renrarel.shared.GameConfig;
import com.renrarel.shared.NetworkHelper;

import java.util.Locale;

/**
 * Prey hunts window: 3 slots in columns, each card showing
 * <ul>
 *   <li>a heading (mob name / locked / selection prompt);</li>
 *   <li>the mob portrait with the bonus banner and rarity stars on its right;</li>
 *   <li>a full-width duration bar;</li>
 *   <li>the list-reroll and bonus-reroll boxes with their price rows;</li>
 *   <li>the auto-reroll / lock options;</li>
 *   <li>info lines (monster, duration, value stars, bonus type and effect, weakness/strength).</li>
 * </ul>
 * Slots waiting for a choice show a scrollable 3-column mob grid with a confirm box.
 * Locked slots show an unknown card and, when unlockable, a diamond-priced unlock button.
 * The bottom bar shows the gold, card and diamond balances and the card pack button.
 * <p>
 * Receives PreyDataPacket, sends PreyActionPacket(slot, action, value).
 */
class PreyPanel {

    // 1200x555 window at (40,10)
    private static final float WX = 40, WY = 10, WW = 1200, WH = 555;
    /**
     * Columns start at CX0 and step by CW + CGAP, so all three fit inside the window.
     */
    private static final float CX0 = 72, CGAP = 34, CW = 356; // 3 columns inside the window
    /**
     * CTOP and CBOT bound each card vertically, and handleClick uses them to decide which column a
     * click belongs to.
     */
    private static final float CTOP = 525, CBOT = 62;
    /**
     * The portrait box spans y 363 to 499 (PORTRAIT_TOP - PORTRAIT_H = 363), which keeps it just
     * above the duration bar's top edge at 357.
     */
    private static final float HEAD_H = 22, PORTRAIT_TOP = 499, PORTRAIT_H = 136, PRICE_H = 22;
    /**
     * LEFT_W + BOX_GAP + RIGHT_W = 224 + 8 + 124 = 356, exactly CW, so the left and right boxes
     * fill a card edge to edge.
     */
    private static final float LEFT_W = 224, RIGHT_W = 124, BOX_GAP = 8;
    /**
     * The reroll row spans 269 to 333, ending below the duration bar at 339, and its price boxes
     * sit at priceY(269) = 243.
     */
    private static final float REROLL_Y = 269; // below the duration bar
    private static final float REROLL_H = 64, DESC_TOP = 195, DESC_LINE = 19, DESC_PX = 12;
    private static final float TIME_Y = 339, TIME_H = 18; // duration bar over the full card width
    // selection mode: mob grid instead of duration/bars
    private static final float GRID_TOP = PORTRAIT_TOP, GRID_H = 270;
    /**
     * The grid bottom is GRID_TOP - GRID_H = 229, and the selection reroll row ends at 159 + 64 =
     * 223, just under it.
     */
    private static final float SEL_REROLL_Y = 159; // below the grid
    /**
     * The option row spans 209 to 229, between the price boxes at 243 and the info lines starting
     * at DESC_TOP 195.
     */
    private static final float CHECK = 20, OPT_PX = 11, OPT_Y = 209; // under the price boxes

    private static final Color TXT = Color.valueOf("e8e2d0ff"), DIM = Color.valueOf("9a958aff"),
        GOLDC = Color.valueOf("f2c94cff");

    private final MainGameScreen screen;
    private NetworkHelper.PreyDataPacket data;
    /**
     * Grows by dt every frame and is passed to the mob renderer when frames are fetched.
     */
    private float time; // animation clock for the mob sprite frames
    /**
     * Per-slot index of the first visible grid row. It is clamped to the list size only when the
     * slot is rendered.
     */
    private final int[] scroll = new int[3];
    /** per-slot pending mob-grid pick (-1 = none) */
    private final int[] picked = {-1, -1, -1};
    /**
     * Last server message, shown in the bottom bar while messageTime counts down from 5 seconds.
     */
    private String message;
    private float messageTime;

    PreyPanel(MainGameScreen screen) { this.screen = screen; }

    /**
     * Sends action 0 with slot 0 and value 0. Until a PreyDataPacket arrives, render shows only
     * the loading text.
     */
    void onOpen() { action(0, 0, 0); }

    /**
     * Returns false for any other packet type so the caller can route it elsewhere.
     */
    boolean onPacket(Object o) {
        if (!(o instanceof NetworkHelper.PreyDataPacket)) return false;
        data = (NetworkHelper.PreyDataPacket) o;
        if (data.message != null) { message = data.message; messageTime = 5f; }
        // Clears a stored pick when its slot is missing from the new snapshot or its index no
        // longer fits the slot's list. For example, a pick of 5 is cleared when the list shrinks
        // to 4 mobs.
        for (int i = 0; i < 3; i++) // drop picks that are no longer inside the slot's list
            if (i >= data.slots.size() || picked[i] >= data.slots.get(i).listIds.size()) picked[i] = -1;
        return true;
    }

    private void action(int slot, int action, int value) {
        NetworkHelper.PreyActionPacket p = new NetworkHelper.PreyActionPacket();
        p.slot = slot; p.action = action; p.value = value;
        // With no client connection the action is dropped silently.
        if (screen.game().client != null) screen.game().client.sendTCP(p);
    }

    // ==================== assets ====================
    private TextureRegion[] banners;
    private TextureRegion starOn, starOff, cardUnknown, icList, icBonus, icConfirm, icLock,
        icCard, icGold, icDiamond;

    private void load() {
        // Textures are loaded once. The banners array doubles as the loaded flag.
        if (banners != null) return;
        String[] r = {"damage", "defense", "xp", "loot", "none"};
        banners = new TextureRegion[5];
        // The banner order matches bonus types 0 to 3, with index 4 as the "none" banner used for
        // any other type.
        for (int i = 0; i < 5; i++) banners[i] = screen.game().getItemTexture("ui/prey/banner_" + r[i] + ".png");
        starOn = screen.game().getItemTexture("ui/prey/star_on.png");
        starOff = screen.game().getItemTexture("ui/prey/star_off.png");
        cardUnknown = screen.game().getItemTexture("ui/prey/card_unknown.png");
        icList = screen.game().getItemTexture("ui/prey/icon_list_reroll.png");
        icBonus = screen.game().getItemTexture("ui/prey/icon_bonus_reroll.png");
        icConfirm = screen.game().getItemTexture("ui/prey/icon_confirm.png");
        icLock = screen.game().getItemTexture("ui/prey/icon_lock.png");
        icCard = screen.game().getItemTexture("items/rewards/prey_card.png");
        icGold = screen.game().getItemTexture("items/gold.png");
        icDiamond = screen.game().getItemTexture("ui/ravioncoins_32.png");
    }

    /** option row x positions, measured from the localized labels so the boxes never overlap the text */
    private float[] optionLayout(float x) {
        // Each box starts 6 pixels after the measured text before it, so a longer translation
        // pushes the boxes right instead of overlapping them.
        float ax = x + 2 + screen.uiTextW(T.t("prey.auto_reroll"), OPT_PX) + 6; // auto-reroll box
        float lx = ax + CHECK + 18; // "Lock" text right of the auto box
        float tx = lx + screen.uiTextW(T.t("prey.lock"), OPT_PX) + 6; // lock box after the "Lock" text
        return new float[]{ax, lx, tx};
    }

    // ==================== rendering ====================
    void render(float dt) {
        // Must run before any icon is drawn. The icon fields stay null until load() has run, and
        // each draw checks for null.
        load();
        time += dt;
        if (messageTime > 0) messageTime -= dt;
        screen.uiPanel(WX, WY, WW, WH);
        screen.uiTextC(title(), WX + WW / 2f, WY + WH - 18, 14, 200, GOLDC, 1f);
        if (data == null) {
            screen.uiTextC(T.t("prey.loading"), WX + WW / 2f, WY + WH / 2f, 13, 300, DIM, 1f);
            return;
        }
        // At most three slots are drawn, even if the packet carries more.
        for (int s = 0; s < data.slots.size() && s < 3; s++) renderSlot(s, data.slots.get(s));
        renderBottom();
    }

    /**
     * A translucent dark fill with a darker top edge and a faint light bottom edge.
     */
    private void box(float x, float y, float w, float h) {
        screen.uiFill(x, y, w, h, 0, 0, 0, 0.38f);
        screen.uiFill(x, y + h - 1, w, 1, 0, 0, 0, 0.6f);
        screen.uiFill(x, y, w, 1, 1, 1, 1, 0.08f);
    }

    /** slot heading */
    private void header(float x, String text) {
        screen.uiFill(x, CTOP - HEAD_H, CW, HEAD_H, 0, 0, 0, 0.5f);
        screen.uiTextC(text, x + CW / 2f, CTOP - HEAD_H / 2f, 12, CW - 16, TXT, 1f);
    }

    private void renderSlot(int s, NetworkHelper.PreySlotInfo sl) {
        float x = cx(s);
        // State 0 means locked and state 2 means an active hunt.
        if (sl.state == 0) { renderLocked(x, sl); return; }
        if (sl.state == 2) { renderActive(x, sl); return; }
        renderSelection(s, x, sl); // every other state waits for a mob choice
    }

    // ---------- active hunt ----------
    private void renderActive(float x, NetworkHelper.PreySlotInfo sl) {
        header(x, sl.mobName != null ? sl.mobName : "?");
        box(x, PORTRAIT_TOP - PORTRAIT_H, LEFT_W, PORTRAIT_H);
        drawMob(sl.mobTexture, x + LEFT_W / 2f - 48, PORTRAIT_TOP - PORTRAIT_H + 22, 96);
        renderBanner(x + LEFT_W + BOX_GAP, sl.bonusType, sl.rarity);

        // Clamped to 0..1, so a timeLeft above PREY_BONUS_TIME_SECONDS shows a full bar and a
        // negative one shows an empty bar.
        float frac = Math.max(0, Math.min(1, (float) sl.timeLeft / GameConfig.PREY_BONUS_TIME_SECONDS));
        bar(x, TIME_Y, CW, TIME_H, frac, hm(sl.timeLeft));

        rerollBoxes(x, REROLL_Y, sl, true);

        float[] o = optionLayout(x);
        screen.uiText(T.t("prey.auto_reroll"), x + 2, OPT_Y + CHECK - 4, OPT_PX, CW, TXT, 1f);
        // sl.option 1 checks the auto-reroll box and 2 checks the lock box, so at most one box
        // shows as checked.
        screen.uiToggle(o[0], OPT_Y, CHECK, CHECK, sl.option == 1); // left box = auto-reroll
        screen.uiText(T.t("prey.lock"), o[1], OPT_Y + CHECK - 4, OPT_PX, CW, TXT, 1f);
        screen.uiToggle(o[2], OPT_Y, CHECK, CHECK, sl.option == 2); // right box = lock
        if (icLock != null) screen.uiDraw(icLock, o[2] + CHECK + 6, OPT_Y + 2, 16, 19);

        float ty = DESC_TOP;
        // Each line() call returns the y of the next row, DESC_LINE lower, so rows stack downward
        // from DESC_TOP.
        ty = line(sl.mobLevel > 0
                ? T.f("prey.monster_lv", sl.mobName, sl.mobLevel)
                : T.f("prey.monster", sl.mobName), x, ty, TXT);
        ty = line(T.f("prey.duration", hm(sl.timeLeft)), x, ty, TXT);
        String valueLabel = T.t("prey.value");
        screen.uiText(valueLabel, x + 2, ty, DESC_PX, CW, TXT, 1);
        // The stars start 8 pixels after the measured "value" label and are lowered by one text
        // size to line up with it.
        stars(x + 2 + screen.uiTextW(valueLabel, DESC_PX) + 8, ty - DESC_PX, sl.rarity, DESC_PX);
        ty -= DESC_LINE;
        ty = line(T.f("prey.type", bonusName(sl.bonusType)), x, ty, TXT);
        // effect() returns an empty string for the "none" type, and line() then skips that row
        // without moving ty down.
        ty = line(effect(sl.bonusType, sl.bonusValue), x, ty, GOLDC);
        if (sl.weakTo != null) ty = line(T.f("prey.weak", sl.weakTo), x, ty, Color.valueOf("8fe28aff"));
        if (sl.strongTo != null) line(T.f("prey.strong", sl.strongTo), x, ty, Color.valueOf("f08a7aff"));
    }

    // ---------- select mode: mob grid + confirm ----------
    private void renderSelection(int slot, float x, NetworkHelper.PreySlotInfo sl) {
        // State 5 is the "any mob" mode. It shrinks the grid cells and hides the choose-any
        // button.
        boolean any = sl.state == 5;
        int pick = picked[slot];
        String title = pick >= 0 && pick < sl.listNames.size()
            ? T.f("prey.selected", sl.listNames.get(pick))
            : T.t(any ? "prey.choose_any" : "prey.choose");
        header(x, title);
        float gridX = x, gridY = PORTRAIT_TOP - GRID_H, boxW = CW, boxH = GRID_H;
        box(gridX, gridY, boxW, boxH);
        int total = sl.listIds.size();
        // Rounds up to whole rows of three. For example, 7 mobs give 3 rows and 10 mobs give 4
        // rows.
        int rows = (total + 2) / 3;
        // Keeps the scroll between 0 and rows - 3. With 10 mobs the limit is 1, and with 7 or
        // fewer it is 0. This also caps offsets raised by scroll() or the scrollbar.
        scroll[slot] = Math.max(0, Math.min(scroll[slot], Math.max(0, rows - 3)));
        float cellW = boxW / 3f;
        // In normal mode each cell is 270 / 3 = 90 high. In any mode it is 244 / 3, about 81.3,
        // leaving room for the hover level text.
        float cellH = (boxH - (any ? 26 : 0)) / 3f; // any mode leaves a strip free under the grid
        Vector3 m = screen.uiMouse();
        String hoverLevel = null;
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                // The list index comes from the scrolled row. For example, scroll 1, row 0, column
                // 2 gives (1 + 0) * 3 + 2 = 5.
                int idx = (scroll[slot] + r) * 3 + c;
                if (idx >= total) continue;
                float cx = gridX + c * cellW, cy = gridY + boxH - (r + 1) * cellH;
                if (idx == pick) screen.uiFill(cx + 3, cy + 3, cellW - 6, cellH - 6, 1, 0.85f, 0.4f, 0.22f);
                else screen.uiRowHover(cx + 3, cy + 3, cellW - 6, cellH - 6);
                drawMob(sl.listTextures.get(idx), cx + cellW / 2f - 30, cy + 10, 60);
                if (m.x >= cx && m.x <= cx + cellW && m.y >= cy && m.y <= cy + cellH)
                    hoverLevel = T.f("prey.mob_lv", sl.listNames.get(idx), sl.listLevels.get(idx));
            }
        }
        float gridH = 3 * cellH;
        // The scrollbar callback only clamps at zero. The upper bound is applied by the clamp
        // above on the next frame.
        screen.scrollBars.draw(gridX + boxW - 10 - 3, gridY + boxH - gridH + 3, gridH - 6, scroll[slot], 3, rows,
            d -> scroll[slot] = Math.max(0, scroll[slot] + d));
        if (hoverLevel != null) screen.uiTextC(hoverLevel, gridX + boxW / 2f, gridY + 14, 10, 256, GOLDC, 1f);

        rerollBoxes(x, SEL_REROLL_Y, sl, false);
        // confirm box right of the reroll row, with just the confirm tick inside
        float px = x + LEFT_W + BOX_GAP;
        // With SEL_REROLL_Y 159 the box runs from priceY = 133 up to 223, giving a height of 90,
        // which covers both the reroll row and its price row.
        float py = priceY(SEL_REROLL_Y), ph = SEL_REROLL_Y + REROLL_H - py;
        box(px, py, RIGHT_W, ph);
        if (icConfirm != null) {
            if (pick < 0) screen.game().batch.setColor(1, 1, 1, 0.35f); // dimmed while nothing is picked
            screen.uiDraw(icConfirm, px + (RIGHT_W - 56) / 2f, py + (ph - 56) / 2f, 56, 56);
            // Resets the batch tint so the dimmed alpha does not carry over to later draws.
            screen.game().batch.setColor(Color.WHITE);
        }
        float ly = py - 8;
        if (!any) {
            // handleClick tests this button at cpy - 8 - 26, which matches ly - 26 because ly = py
            // - 8.
            screen.uiTabButton(x, ly - 26, CW, 26, T.f("prey.choose_any_btn", GameConfig.PREY_SELECT_LIST_PRICE), false, 11);
            ly -= 26 + 8;
        }
        // In state 4 with a real bonus (type other than 4), the hint is replaced by the bonus the
        // slot keeps.
        if (sl.state == 4 && sl.bonusType != 4)
            line(T.f("prey.keeps", bonusName(sl.bonusType), sl.bonusValue), x, ly, GOLDC);
        else
            line(T.t("prey.pick_hint"), x, ly, DIM);
    }

    // ---------- locked slot ----------
    private void renderLocked(float x, NetworkHelper.PreySlotInfo sl) {
        header(x, T.t("prey.locked_head"));
        float py = PORTRAIT_TOP - PORTRAIT_H;
        box(x, py, LEFT_W, PORTRAIT_H);
        if (cardUnknown != null) screen.uiDraw(cardUnknown, x + LEFT_W / 2f - 45, py + 16, 90, 114);
        // Type 4 selects the "none" banner, and rarity 0 leaves all ten stars off.
        renderBanner(x + LEFT_W + BOX_GAP, 4, 0); // "none" banner
        bar(x, TIME_Y, CW, TIME_H, 0, "");
        if (sl.unlockable && data != null) { // diamond-priced unlock button
            // handleClick tests the same 279/44 rectangle, so the button and its hit area must
            // change together.
            screen.uiTabButton(x, 279, CW, 44, "", false, 13);
            screen.uiTextC(T.f("prey.unlock", data.unlockPrice), x + 156 + 6, 301,
                12, 286, Color.WHITE, 2);
            if (icDiamond != null) screen.uiDraw(icDiamond, x + CW - 40, 290, 22, 22);
        }
        line(sl.lockReason != null ? sl.lockReason : T.t("prey.locked"), x, 261, DIM);
    }

    /** bonus banner + 10 rarity stars */
    private void renderBanner(float bx, int bonusType, int rarity) {
        box(bx, PORTRAIT_TOP - PORTRAIT_H, RIGHT_W, PORTRAIT_H);
        // Out-of-range bonus types are clamped into 0..4, so unknown values show the "none"
        // banner.
        TextureRegion b = banners[Math.min(4, Math.max(0, bonusType))];
        if (b != null) screen.uiDraw(b, bx + RIGHT_W / 2f - 22, PORTRAIT_TOP - PORTRAIT_H + 44, 44, 84);
        // Stars form two rows of five with a 16-pixel step. For example, star 7 sits in column 2
        // of the second row, 16 pixels lower.
        float sx = bx + RIGHT_W / 2f - 5 * 16 / 2f, sy = PORTRAIT_TOP - PORTRAIT_H + 26;
        for (int i = 0; i < 10; i++) {
            TextureRegion star = i < rarity ? starOn : starOff;
            if (star != null) screen.uiDraw(star, sx + (i % 5) * 16, sy - (i / 5) * 16, 14, 14);
        }
    }

    private void rerollBoxes(float x, float y, NetworkHelper.PreySlotInfo sl, boolean active) {
        // big list-reroll box with icon + timer bar
        box(x, y, LEFT_W, REROLL_H);
        if (icList != null) screen.uiDraw(icList, x + LEFT_W / 2f - 26, y + 20, 52, 44);
        // A freeRerollIn of zero or below means the reroll is free. The bar then shows full, and
        // the price shows 0.
        boolean free = sl.freeRerollIn <= 0;
        bar(x + 6, y + 4, LEFT_W - 12, 14,
            free ? 1f : 1f - (float) sl.freeRerollIn / GameConfig.PREY_FREE_REROLL_SECONDS,
            free ? T.t("prey.free") : hm(sl.freeRerollIn));
        // price box directly under the row
        float py = priceY(y);
        box(x, py, LEFT_W, PRICE_H);
        // Reads data directly. Callers reach this only through render after its null check.
        screen.uiText(free ? "0" : fmt(data.rerollPrice), x + 8, py + PRICE_H - 6, 11, LEFT_W - 44, TXT, 1);
        if (icGold != null) screen.uiDraw(icGold, x + LEFT_W - 28, py + 3, 16, 16);
        if (active) { // the bonus-reroll box only exists for active hunts
            // bonus-reroll box with icon + 1 card
            float bxx = x + LEFT_W + BOX_GAP;
            box(bxx, y, RIGHT_W, REROLL_H);
            if (icBonus != null) screen.uiDraw(icBonus, bxx + RIGHT_W / 2f - 20, y + (REROLL_H - 48) / 2f, 40, 48);
            py = priceY(y);
            box(bxx, py, RIGHT_W, PRICE_H);
            screen.uiText("1", bxx + RIGHT_W / 2f - 16, py + PRICE_H - 6, 11, 20, TXT, 1);
            if (icCard != null) screen.uiDraw(icCard, bxx + RIGHT_W / 2f, py + 2, 18, 18);
        }
    }

    // ---------- bottom resource bar ----------
    private void renderBottom() {
        // gold: field, text left, icon right
        box(WX + 16, WY + 12, 150, 28);
        // The left column of the bottom bar shows gold, cards and the card-pack button.
        // handleClick tests the same pack rectangle at WX + 272.
        screen.uiText(fmt(data.gold), WX + 24, WY + 32, 11, 110, TXT, 1);
        if (icGold != null) screen.uiDraw(icGold, WX + 140, WY + 17, 18, 18);
        // cards: field, text then icon
        box(WX + 176, WY + 12, 90, 28);
        screen.uiText(String.valueOf(data.cards), WX + 184, WY + 32, 11, 50, TXT, 1);
        if (icCard != null) screen.uiDraw(icCard, WX + 240, WY + 16, 20, 20);
        // card pack purchase button
        screen.uiTabButton(WX + 272, WY + 12, 120, 28,
            T.f("prey.buy_cards", data.cardsPackAmount, data.cardsPackPrice), false, 11);
        // diamonds: field, text then icon
        box(WX + 400, WY + 12, 120, 28);
        screen.uiText(fmt(data.diamonds), WX + 408, WY + 32, 11, 80, TXT, 1);
        if (icDiamond != null) screen.uiDraw(icDiamond, WX + 494, WY + 16, 20, 20);
        // balance tooltips
        screen.hudTip(T.t("prey.tip.gold"), WX + 16, WY + 12, 150, 28);
        screen.hudTip(T.t("prey.tip.cards"), WX + 176, WY + 12, 90, 28);
        screen.hudTip(T.t("prey.tip.diamonds"), WX + 400, WY + 12, 120, 28);
        // The message stays visible for 5 seconds after the packet that carried it.
        if (messageTime > 0 && message != null)
            screen.uiText(message, WX + 532, WY + 32, 11, 652, Color.valueOf("8fe28aff"), 1);
    }

    // ==================== widgets ====================
    private void bar(float x, float y, float w, float h, float frac, String text) {
        screen.uiFill(x, y, w, h, 0.08f, 0.07f, 0.06f, 1f);
        // The fill width is clamped, so a fraction outside 0..1 never draws past the frame.
        screen.uiFill(x + 1, y + 1, (w - 2) * Math.max(0, Math.min(1, frac)), h - 2, 0.78f, 0.60f, 0.18f, 1f);
        if (text != null && !text.isEmpty())
            screen.uiTextC(text, x + w / 2f, y + h / 2f, Math.min(10, h * 0.6f), w - 8, Color.WHITE, 1);
    }

    private float line(String text, float x, float y, Color c) {
        // Null or empty text takes no row, so the returned y stays the same.
        if (text == null || text.isEmpty()) return y;
        screen.uiText(text, x + 2, y, 12, CW - 6, c, 1);
        return y - DESC_LINE;
    }

    private void stars(float x, float y, int count, float px) {
        for (int i = 0; i < 10; i++) {
            TextureRegion star = i < count ? starOn : starOff;
            // Ten stars step by px + 2. At DESC_PX 12 that is 14 pixels per star.
            if (star != null) screen.uiDraw(star, x + i * (px + 2), y, px, px);
        }
    }

    private void drawMob(String tex, float x, float y, float size) {
        if (tex == null) return;
        TextureRegion r = MobRenderer.get().getFrame(tex, 0, false, time, false);
        if (r == null) return;
        float w = r.getRegionWidth(), h = r.getRegionHeight();
        // Scales the longer side to size while keeping the aspect ratio. For example, a 32x64
        // frame in a 96 box becomes 48x96, centred with an x offset of 24.
        float scale = size / Math.max(w, h);
        // Draws straight on the game batch rather than through the screen's ui helpers.
        screen.game().batch.draw(r, x + (size - w * scale) / 2f, y, w * scale, h * scale);
    }

    private static String hm(int s) {
        // Negative seconds are treated as zero. For example, 3725 seconds gives 1 hour and 2
        // minutes, shown as "01:02". Hours of 100 or more show three digits.
        int h = Math.max(0, s) / 3600, m = (Math.max(0, s) % 3600) / 60;
        return (h < 10 ? "0" : "") + h + ":" + (m < 10 ? "0" : "") + m;
    }

    /**
     * Uses the default locale's grouping, so 1234567 becomes "1,234,567" in English locales.
     */
    private static String fmt(long v) { return String.format("%,d", v); }

    /**
     * Types 0 to 3 have names, and every other value falls back to the "none" name.
     */
    static String bonusName(int type) {
        switch (type) {
            case 0: return T.t("prey.bonus_damage");
            case 1: return T.t("prey.bonus_defense");
            case 2: return T.t("prey.bonus_xp");
            case 3: return T.t("prey.bonus_loot");
            default: return T.t("prey.bonus_none");
        }
    }

    private static String effect(int type, int v) {
        switch (type) {
            case 0: return T.f("prey.eff_damage", v);
            case 1: return T.f("prey.eff_defense", v);
            case 2: return T.f("prey.eff_xp", v);
            case 3: return T.f("prey.eff_loot", v);
            default: return "";
        }
    }

    /**
     * For example, slot 1 starts at 72 + 390 = 462 and slot 2 at 852, so the last card ends at
     * 1208.
     */
    private static float cx(int slot) { return CX0 + slot * (CW + CGAP); }
    /**
     * For example, priceY(269) = 243 and priceY(159) = 133.
     */
    private static float priceY(float boxY) { return boxY - 4 - PRICE_H; } // price box just under a reroll row

    // ==================== input ====================
    boolean handleClick(Vector3 m) {
        // Before any data arrives, clicks inside the window are only consumed and no action is
        // sent.
        if (data == null) return screen.inRect(m, WX, WY, WW, WH);
        if (screen.inRect(m, WX + 272, WY + 12, 120, 28)) { action(0, 8, 0); return true; } // buy card pack
        for (int s = 0; s < data.slots.size() && s < 3; s++) {
            NetworkHelper.PreySlotInfo sl = data.slots.get(s);
            float x = cx(s);
            // Clicks outside every card's column fall through to the window test at the end.
            if (!screen.inRect(m, x, CBOT, CW, CTOP - CBOT)) continue;
            if (sl.state == 0) {
                if (sl.unlockable && screen.inRect(m, x, 279, CW, 44))
                    action(s, 7, 0);
                // A click anywhere on a locked card is consumed, even when it misses the unlock
                // button.
                return true;
            }
            if (sl.state == 2) {
                if (screen.inRect(m, x, REROLL_Y, LEFT_W, REROLL_H)) { action(s, 1, 0); return true; }
                if (screen.inRect(m, x + LEFT_W + BOX_GAP, REROLL_Y, RIGHT_W, REROLL_H)) { action(s, 2, 0); return true; }
                float[] o = optionLayout(x);
                // Clicking a checked box sends 0 to clear it, and clicking an unchecked box sends
                // its own option value, so turning on one option replaces the other.
                if (screen.inRect(m, o[0], OPT_Y, CHECK, CHECK)) { action(s, 6, sl.option == 1 ? 0 : 1); return true; }
                if (screen.inRect(m, o[2], OPT_Y, CHECK, CHECK)) { action(s, 6, sl.option == 2 ? 0 : 2); return true; }
                return true; // the card consumes the click
            }
            // selection mode
            boolean any = sl.state == 5;
            // mob grid
            int total = sl.listIds.size();
            float cellW = CW / 3f;
            float cellH = (GRID_H - (any ? 26 : 0)) / 3f;
            for (int r = 0; r < 3; r++) for (int c = 0; c < 3; c++) {
                int idx = (scroll[s] + r) * 3 + c;
                if (idx >= total) continue;
                // GRID_TOP equals gridY + boxH in renderSelection, so these cells match the drawn
                // ones row for row, including the shorter any-mode cells.
                if (screen.inRect(m, x + c * cellW, GRID_TOP - (r + 1) * cellH, cellW, cellH)) {
                    picked[s] = idx;
                    return true;
                }
            }
            if (screen.inRect(m, x, SEL_REROLL_Y, LEFT_W, REROLL_H)) { // reroll list
                // The pick is cleared first because a rerolled list makes the old index
                // meaningless.
                picked[s] = -1;
                action(s, 1, 0);
                return true;
            }
            // confirm box
            float cpy = priceY(SEL_REROLL_Y);
            // The confirm box only reacts once a mob is picked. Otherwise the click falls through
            // to the choose-any test.
            if (picked[s] >= 0
                && screen.inRect(m, x + LEFT_W + BOX_GAP, cpy, RIGHT_W, SEL_REROLL_Y + REROLL_H - cpy)) {
                int chosen = picked[s];
                if (any) {
                    // Any mode sends the mob id from listIds, while normal mode sends the list
                    // index.
                    action(s, 5, sl.listIds.get(chosen)); // by mob id
                } else {
                    action(s, 4, chosen); // by list index
                }
                picked[s] = -1;
            } else if (!any && screen.inRect(m, x, cpy - 8 - 26, CW, 26)) {
                picked[s] = -1;
                action(s, 3, 0); // "choose any" button
            }
            // Any other click inside a selection card is consumed without an action.
            return true;
        }
        return screen.inRect(m, WX, WY, WW, WH);
    }

    void scroll(int delta) {
        // Moves all three grids at once. Only the lower bound is enforced here, and
        // renderSelection caps the rest.
        for (int s = 0; s < 3; s++) scroll[s] = Math.max(0, scroll[s] + delta);
    }

    private static String title() {
        String base = T.t("nav.prey");
        if (base.isEmpty()) return base;
        // Keeps the first character as given and lowercases the rest, so "PREY" becomes "Prey". An
        // empty string is returned unchanged.
        return base.charAt(0) + base.substring(1).toLowerCase(Locale.ROOT);
    }
}
