/*
 * Daily-reward panel drawn inside the main game screen. It asks the server for reward state when
 * opened and caches the latest DailyRewardDataPacket. Each frame it draws a seven-day strip and
 * the countdowns, then either a claim button or a grid for picking items. onPacket replaces the
 * cached data and resets the age counter that render subtracts from the server's second counts.
 * handleClick shares the picks map with render, and its claim button sends the picks while
 * remembering an icon and send time, so that onPacket can start a reveal animation when the next
 * packet shows the claim was taken.
 */
package com.renrarel.client.screens;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector3;
import com.renrarel.client.i18n.T;
import com.renrarel.shared.GameConfig;
import com.renrarel.shared.NetworkHelper;

import java.util.LinkedHashMap;
import java.util.Map;

class RewardsPanel {
    private static final float W = 980f;
    private static final float X0 = 150f;
    private static final float PAD = 20f;
    private static final float IN_X = X0 + PAD;
    private static final float IN_W = W - PAD * 2f;
    /**
     * Seven day columns with six 10-unit gaps fill the inner width: (940 - 60) / 7 ≈ 125.7 per
     * day.
     */
    private static final float DAY_W = (IN_W - 10f * 6f) / 7f;
    private static final float DAY_H = 148f;
    private static final float DAY_GAP = 10f;
    private static final float DAY_Y = 318f;
    private static final float BTN_Y = 96f;
    private static final float GRID_TOP = 276f;
    private static final float CELL = 48f;
    private static final float CELL_GAP = 8f;
    /**
     * Cells step by CELL + CELL_GAP = 56, so a full row of 16 spans 16 * 56 - 8 = 888, inside the
     * 940 inner width.
     */
    private static final int PER_ROW = 16;

    private final MainGameScreen s;
    NetworkHelper.DailyRewardDataPacket data;
    /**
     * Seconds since the last data packet; render subtracts it from the server's countdowns so they
     * keep ticking down between packets.
     */
    private float dataAge;
    /**
     * Maps item id to picked count; insertion order is kept, so the parallel id and count lists in
     * the claim packet follow the order of the picks.
     */
    private final Map<Integer, Integer> picks = new LinkedHashMap<>();
    private String message;
    private float messageTime;
    private com.badlogic.gdx.graphics.g2d.TextureRegion texGift, texCard, texXp;
    private com.badlogic.gdx.graphics.g2d.TextureRegion claimIcon;
    /**
     * Wall-clock time of the last claim; onPacket plays the reveal only if the state change
     * arrives within 5000 ms of it.
     */
    private long claimSentMs;

    RewardsPanel(MainGameScreen s) {
        this.s = s;
    }

    void onOpen() {
        NetworkHelper.DailyRewardActionPacket p = new NetworkHelper.DailyRewardActionPacket();
        // Action 0 asks for the current state, which comes back through onPacket.
        p.action = 0;
        if (s.game().client != null) s.game().client.sendTCP(p);
    }

    boolean onPacket(Object o) {
        if (!(o instanceof NetworkHelper.DailyRewardDataPacket)) return false;
        // Read before data is overwritten so a change from collectable to not collectable can be
        // detected.
        boolean wasReady = data != null && data.canCollect;
        data = (NetworkHelper.DailyRewardDataPacket) o;
        dataAge = 0f;
        // A recent claim was accepted by the server: play the reveal animation
        if (wasReady && !data.canCollect && claimIcon != null && System.currentTimeMillis() - claimSentMs < 5000) {
            s.startReveal(claimIcon);
        }
        // Dropped only after the reveal above has used it, so a later packet cannot replay an old
        // claim icon.
        if (!data.canCollect) claimIcon = null;
        if (data.message != null) {
            message = data.message;
            messageTime = 5f;
        }
        // With nothing to collect, picks from an earlier offer are discarded.
        if (!data.canCollect) picks.clear();
        return true;
    }

    boolean rewardReady() { return data != null && data.canCollect; }

    private void loadTextures() {
        // texGift doubles as the loaded flag, so the three textures are fetched only on the first
        // render.
        if (texGift != null) return;
        texGift = s.game().getItemTexture("items/rewards/daily_reward.png");
        texCard = s.game().getItemTexture("items/rewards/prey_card.png");
        texXp = s.game().getItemTexture("items/rewards/xp_boost.png");
    }

    /**
     * Type 4 gives the training sword, 2 the card and 3 the XP boost; every other type, including
     * 1, falls back to the gift texture.
     */
    private com.badlogic.gdx.graphics.g2d.TextureRegion iconFor(int type) {
        if (type == 4) return s.game().getItemTexture("items/exercise/training_sword.png");
        if (type == 2) return texCard;
        if (type == 3) return texXp;
        return texGift;
    }

    private static String label(NetworkHelper.DailyRewardDay d) {
        switch (d.type) {
            case 4:
                // Amounts above 1 pick the plural key, so 0 and 1 both use the singular form.
                return T.f(d.amount > 1 ? "rewards.training_many" : "rewards.training_one", d.amount);
            case 2:
                return T.f(d.amount > 1 ? "rewards.prey_card_many" : "rewards.prey_card_one", d.amount);
            case 3:
                return "XP +50% " + d.amount + " min";
            default:
                return T.f("rewards.items", d.amount);
        }
    }

    /**
     * Total across all items, e.g. picks {5=2, 9=1} gives 3.
     */
    private int picked() {
        int n = 0;
        for (int c : picks.values()) n += c;
        return n;
    }

    void render(float delta) {
        loadTextures();
        dataAge += delta;
        if (messageTime > 0) messageTime -= delta;
        s.uiPanel(X0, 55f, W, 480f);
        float y = s.uiPanelTitle(X0, 535f, W, T.t("title.daily_reward"));
        if (data == null) {
            s.uiTextC(T.t("rewards.loading"), 640f, 300f, 16, 400f, MainGameScreen.UI_MUTED, 2);
            return;
        }
        // Example: xpBoostSeconds 600 and dataAge 12.7 give 600 - 12 = 588, shown as 9 min 48 s;
        // it is clamped so it never goes negative.
        int boostLeft = Math.max(0, data.xpBoostSeconds - (int) dataAge);
        String header = T.f(data.streakLevel == 1 ? "rewards.streak_one" : "rewards.streak_many", data.streakLevel)
                + "    " + T.f("rewards.jokers", data.jokers)
                + (boostLeft > 0 ? "    " + T.f("rewards.xp_boost", boostLeft / 60, boostLeft % 60) : "")
                + "    " + T.t(data.premium ? "rewards.vip" : "rewards.free");
        s.uiText(header, IN_X, y - 2f, 11, IN_W, MainGameScreen.UI_GOLD, 1f);

        for (int d = 0; d < data.days.size(); d++) {
            NetworkHelper.DailyRewardDay day = data.days.get(d);
            float dx = IN_X + d * (DAY_W + DAY_GAP);
            // dayStreak is the index of the current day; every lower index counts as already
            // collected.
            boolean today = d == data.dayStreak;
            boolean collected = d < data.dayStreak;
            if (today) {
                s.uiFill(dx, DAY_Y, DAY_W, DAY_H, 0.96f, 0.82f, 0.26f, data.canCollect ? 0.22f : 0.08f);
            } else {
                s.uiFill(dx, DAY_Y, DAY_W, DAY_H, 1, 1, 1, collected ? 0.03f : 0.07f);
            }
            s.uiTextC(T.f("rewards.day", d + 1), dx + DAY_W / 2f, DAY_Y + 134f, 12, DAY_W - 10f,
                    today ? MainGameScreen.UI_GOLD : (collected ? MainGameScreen.UI_MUTED : Color.WHITE), 2);
            com.badlogic.gdx.graphics.g2d.TextureRegion tex = iconFor(day.type);
            if (tex != null) s.uiDraw(tex, dx + DAY_W / 2f - 22f, DAY_Y + 64f, 44f, 44f);
            if (collected) s.uiTextC("OK", dx + DAY_W / 2f, DAY_Y + 86f, 18, DAY_W, MainGameScreen.UI_GREEN, 2);
            s.uiTextC(label(day), dx + DAY_W / 2f, DAY_Y + 44f, 11, DAY_W - 10f, Color.WHITE, 1);
            // The bonus text turns green for day numbers up to streakLevel.
            s.uiTextC(bonusText(day.bonus), dx + DAY_W / 2f, DAY_Y + 18f, 9, DAY_W - 10f,
                    d + 1 <= data.streakLevel ? MainGameScreen.UI_GREEN : MainGameScreen.UI_MUTED, 1);
        }

        s.uiText(T.t("rewards.zone_hint"), IN_X, DAY_Y - 8f, 10, 500f, MainGameScreen.UI_MUTED, 1f);

        if (!data.canCollect) {
            // Example: 7380 seconds left shows 2 hours and (7380 % 3600) / 60 = 3 minutes.
            int secs = Math.max(0, data.secondsToNext - (int) dataAge);
            s.uiTextC(T.f("rewards.collected", secs / 3600, (secs % 3600) / 60), 640f, 230f, 13, W - 60f, MainGameScreen.UI_GREEN, 2);
        } else {
            // dayStreak is clamped into the list, so a streak past the last day reuses the last
            // entry.
            NetworkHelper.DailyRewardDay today = data.days.get(Math.max(0, Math.min(data.days.size() - 1, data.dayStreak)));
            // Types 1 and 4 make the player choose exactly today.amount items from the choices
            // grid.
            if (today.type == 1 || today.type == 4) {
                s.uiText(T.f(today.type == 4 ? "rewards.choose_training" : "rewards.choose_items",
                        today.amount, picked()), IN_X, GRID_TOP + 16f, 11, 620f, Color.WHITE, 1f);
                Vector3 m = s.uiMouse();
                String hoverName = null;
                for (int i = 0; i < data.choices.size(); i++) {
                    NetworkHelper.DailyRewardChoice c = data.choices.get(i);
                    float gx = IN_X + (i % PER_ROW) * (CELL + CELL_GAP);
                    // Rows grow downward from GRID_TOP; e.g. i = 17 is column 1, row 1: gx = IN_X
                    // + 56, gy = 228 - 56 = 172.
                    float gy = (GRID_TOP - CELL) - (i / PER_ROW) * (CELL + CELL_GAP);
                    int cnt = picks.getOrDefault(c.itemId, 0);
                    s.uiFill(gx, gy, CELL, CELL, 1, 1, 1, cnt > 0 ? 0.20f : 0.06f);
                    s.uiRowHover(gx, gy, CELL, CELL);
                    if (s.inRect(m, gx, gy, CELL, CELL)) hoverName = c.name;
                    com.badlogic.gdx.graphics.g2d.TextureRegion ic = c.icon != null ? s.game().getItemTexture(c.icon) : null;
                    if (ic != null) s.uiDraw(ic, gx + 8, gy + 8, CELL - 16, CELL - 16);
                    if (cnt > 0) {
                        s.uiText("" + cnt, gx + 3, gy + 16f, 12, CELL - 18f, MainGameScreen.UI_GOLD, 2);
                        // The red x sits in the cell's top-right corner, where handleClick's 16×16
                        // remove area is.
                        s.uiText("x", gx + CELL - 12f, gy + CELL - 2f, 11, 12f, MainGameScreen.UI_RED, 1);
                    }
                }
                if (hoverName != null)
                    s.uiText(hoverName, IN_X + 660f, GRID_TOP + 16f, 11, 280f, MainGameScreen.UI_GOLD, 1f);
                // The button is enabled only when the picks total exactly matches the day's
                // amount.
                boolean ok = picked() == today.amount;
                s.uiTabButton(IN_X + 360f, BTN_Y, 220f, 44f,
                        ok ? T.t("rewards.collect")
                                : T.f("rewards.pick_more", today.amount - picked()), ok, 15f);
            } else {
                s.uiTextC(T.f("rewards.today", label(today)), 640f, 220f, 14, W - 60f, Color.WHITE, 2);
                s.uiTabButton(IN_X + 360f, BTN_Y, 220f, 44f, T.t("rewards.collect"), true, 15f);
            }
            if (!data.inRestingArea)
                s.uiTextC(T.t("rewards.go_pz"), 640f, 150f, 11, W - 60f, MainGameScreen.UI_RED, 1);
        }

        if (messageTime > 0 && message != null)
            s.uiText(message, IN_X, 74f, 12, W - 600f, MainGameScreen.UI_GREEN, 1f);
        if (!data.history.isEmpty())
            s.uiText(T.f("rewards.last", data.history.get(0)), IN_X + 520f, 74f, 10, IN_W - 520f, MainGameScreen.UI_MUTED, 1f);
    }

    boolean handleClick(Vector3 m) {
        // Without collectable data, clicks are consumed only when they fall inside the panel
        // rectangle.
        if (data == null || !data.canCollect) return s.inRect(m, X0, 55f, W, 480f);
        NetworkHelper.DailyRewardDay today = data.days.get(Math.max(0, Math.min(data.days.size() - 1, data.dayStreak)));
        // Grid positions must match render's formulas exactly, or clicks land on different cells
        // than drawn.
        if (today.type == 1 || today.type == 4) {
            for (int i = 0; i < data.choices.size(); i++) {
                NetworkHelper.DailyRewardChoice c = data.choices.get(i);
                float gx = IN_X + (i % PER_ROW) * (CELL + CELL_GAP);
                float gy = (GRID_TOP - CELL) - (i / PER_ROW) * (CELL + CELL_GAP);
                if (s.inRect(m, gx, gy, CELL, CELL)) {
                    int cnt = picks.getOrDefault(c.itemId, 0);
                    // A click in the top-right 16×16 corner of a picked cell removes that item
                    // entirely. Any other click adds one while the total is below amount. Once the
                    // selection is full, further clicks do nothing but are still consumed.
                    if (cnt > 0 && s.inRect(m, gx + CELL - 16f, gy + CELL - 16f, 16f, 16f)) picks.remove(c.itemId);
                    else if (picked() < today.amount) picks.put(c.itemId, cnt + 1);
                    return true;
                }
            }
        }
        if (s.inRect(m, IN_X + 360f, BTN_Y, 220f, 44f)) {
            // The claim is ignored until the exact number has been picked.
            if ((today.type == 1 || today.type == 4)
                    && picked() != today.amount) return true;
            NetworkHelper.DailyRewardActionPacket p = new NetworkHelper.DailyRewardActionPacket();
            p.action = 1;
            claimSentMs = System.currentTimeMillis();
            // The default reveal icon comes from the day type. It is replaced by the first choice,
            // in data.choices order, that was picked and has a texture that loads.
            claimIcon = iconFor(today.type);
            for (NetworkHelper.DailyRewardChoice c : data.choices) {
                if (picks.containsKey(c.itemId) && c.icon != null) {
                    com.badlogic.gdx.graphics.g2d.TextureRegion ci = s.game().getItemTexture(c.icon);
                    if (ci != null) {
                        claimIcon = ci;
                        break;
                    }
                }
            }
            // Ids and counts go into two lists whose positions correspond.
            for (Map.Entry<Integer, Integer> e : picks.entrySet()) {
                p.itemIds.add(e.getKey());
                p.counts.add(e.getValue());
            }
            // claimIcon and claimSentMs are already set even when no client exists to send the
            // packet.
            if (s.game().client != null) s.game().client.sendTCP(p);
            return true;
        }
        // Clicks outside the grid and the button are still consumed when they fall inside the
        // panel.
        return s.inRect(m, X0, 55f, W, 480f);
    }

    private static String bonusText(String bonus) {
        if (bonus == null || bonus.isEmpty()) return "";
        // Index 0 of the bonus table is skipped. A case-insensitive match at index i shows the
        // localized rewards.streak.i text, and an unmatched bonus is shown as sent.
        for (int i = 1; i < GameConfig.DAILY_STREAK_BONUS.length; i++) {
            if (GameConfig.DAILY_STREAK_BONUS[i].equalsIgnoreCase(bonus))
                return T.t("rewards.streak." + i);
        }
        return bonus;
    }
}
