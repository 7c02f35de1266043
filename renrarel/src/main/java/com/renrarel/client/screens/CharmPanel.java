/*
 * Keeps the most recent CharmDataPacket from the server and redraws both panes from it on every
 * frame. Clicks are hit-tested against the same geometry the render pass used, including gridTop
 * and detailTop, which are stored during render, so handleClick depends on render having run
 * first. Each user action goes out as a CharmActionPacket with a numeric code: 0 on open, 1
 * unlock/upgrade, 2 assign, 3 remove, 4 reset, 5 expansion. Nothing changes locally until onPacket
 * replaces data. Reset, expansion and removal need a second click within 3 seconds, and flashed
 * messages last 4 seconds.
 */
package com.renrarel.client.screens;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector3;
import com.renrarel.client.i18n.T;
import com.renrarel.shared.NetworkHelper;
import com.renrarel.shared.models.CharmData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.IntFunction;

/**
 * The Charms dialog, custom-drawn: a charm grid with currencies, reset and slot expansion
 * on the left, the selected charm's detail and creature assignment on the right.
 * Reset, slot expansion and creature removal take a two-click confirm.
 */
class CharmPanel {

    private final MainGameScreen screen;
    /**
     * Looks up a creature id's bestiary entry, used only for display names; a null result falls
     * back to a numbered label in mobName.
     */
    private final IntFunction<NetworkHelper.BestiaryEntry> entry;

    /**
     * Null until the first packet arrives; until then render shows a loading line and handleClick
     * only swallows clicks inside the panels.
     */
    private NetworkHelper.CharmDataPacket data;
    /**
     * Grid index 0..24, also passed to CharmData.get as the charm id.
     */
    private int selected = 0;
    /**
     * Clamped from above only in renderDetail, to at most candidates minus VISIBLE; scroll()
     * clamps only at zero.
     */
    private int scroll;        // candidate-picker scroll
    /**
     * Zero means nothing picked, which keeps the Assign button disabled; cleared when the
     * selection changes and after an assign is sent.
     */
    private int pickMob;       // the eligible creature currently chosen for assignment
    private String message = "";
    private long messageUntil;

    // two-click confirm for the scary actions (reset, expansion, removal)
    private String armedKey;
    private long armedUntil;

    // detail-pane geometry captured during render, hit-tested on click
    private static final float DX = 640f, DY = 55f, DW = 490f, DH = 480f;
    /**
     * Starting value used only if a click arrives before renderDetail has stored the real title
     * baseline.
     */
    private float detailTop = DY + DH - 40f; // set during render

    // grid geometry (computed during render)
    private float gridTop;
    private static final float CELL_W = 84f, CELL_H = 70f;
    private static final int VISIBLE = 5;
    private static final float ROW = 30f, LX = 150f, LW = 470f;
    private static final float LY = 55f, LH = 480f;

    CharmPanel(MainGameScreen screen, IntFunction<NetworkHelper.BestiaryEntry> entry) {
        this.screen = screen;
        this.entry = entry;
    }

    void onOpen() {
        // Action 0 with zero ids asks the server for the current charm state.
        send(0, 0, 0);
    }

    boolean onPacket(Object p) {
        // Returns false for any other packet type so the caller can route it elsewhere.
        if (!(p instanceof NetworkHelper.CharmDataPacket)) return false;
        data = (NetworkHelper.CharmDataPacket) p;
        if (data.message != null && !data.message.isEmpty()) flash(data.message);
        return true;
    }

    private void send(int action, int charmId, int mobId) {
        NetworkHelper.CharmActionPacket a = new NetworkHelper.CharmActionPacket();
        a.action = action;
        a.charmId = charmId;
        a.mobId = mobId;
        screen.sendToServer(a);
    }

    private void flash(String m) {
        this.message = m;
        // A new flash replaces any message still showing and restarts the 4000 ms window.
        this.messageUntil = System.currentTimeMillis() + 4000;
    }

    /** Thousands-grouped gold amount (e.g. "5,000,000") for costs. */
    private static String money(long n) {
        // For example, 1234567 becomes "1,234,567" whatever the default locale.
        return String.format(Locale.US, "%,d", n);
    }

    private int tier(int id) {
        // Ids beyond the tiers list read as tier 0, the locked state, so a short or missing list
        // draws as all locked.
        return (data != null && id < data.tiers.size()) ? data.tiers.get(id) : 0;
    }

    private int mob(int id) {
        // Zero means no creature is bound to that charm.
        return (data != null && id < data.creatures.size()) ? data.creatures.get(id) : 0;
    }

    private String mobName(int id) {
        NetworkHelper.BestiaryEntry e = entry.apply(id);
        return e != null && e.name != null ? e.name : T.f("charm.creature_n", id);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Render
    // ─────────────────────────────────────────────────────────────────────────

    void render() {
        screen.uiPanel(LX, LY, LW, LH);
        float y = screen.uiPanelTitle(LX, LY + LH, LW, T.t("title.charms"));
        if (data == null) {
            screen.uiText(T.t("bestiary.loading"), LX + 20, y - 20, 15, LX + LW - LX - 40,
                    MainGameScreen.UI_MUTED, 2);
            return;
        }

        // ── top strip: capacity + currencies ──
        TextureRegion charmIcon = screen.game().getItemTexture("ui/charms/charm_points.png");
        TextureRegion echoIcon = screen.game().getItemTexture("ui/charms/echoes.png");
        float iy = y - 18;
        if (charmIcon != null) screen.uiDraw(charmIcon, LX + 16, iy, 16, 16);
        screen.uiText(String.valueOf(data.charmPoints), LX + 36, iy + 14, 12, 70, MainGameScreen.UI_GOLD, 1f);
        if (echoIcon != null) screen.uiDraw(echoIcon, LX + 112, iy, 16, 16);
        screen.uiText(String.valueOf(data.echoes), LX + 132, iy + 14, 12, 70, Color.WHITE, 1f);
        // A negative slotsMax is shown as the "all" text rather than a number.
        String cap = T.f("charm.slots", data.slotsUsed,
                data.slotsMax < 0 ? T.t("charm.all") : String.valueOf(data.slotsMax));
        screen.uiText(cap, LX + 190, iy + 14, 12, 140, MainGameScreen.UI_MUTED, 1f);

        // ── charm grid ──
        gridTop = iy - 8; // top of the grid's first cell row
        for (int i = 0; i < 25; i++) {
            int col = i % 5, row = i / 5;
            // For example, cell 7 is column 2, row 1: cx = LX + 25 + 168 = 343 and cy = gridTop -
            // 140.
            float cx = LX + 25 + col * CELL_W, cy = gridTop - (row + 1) * CELL_H;
            int t = tier(i);
            if (i == selected) screen.uiFill(cx, cy, CELL_W - 4, CELL_H - 4, 1f, 0.9f, 0.5f, 0.16f);
            else screen.uiRowHover(cx, cy, CELL_W - 4, CELL_H - 4);
            TextureRegion icon = screen.game().getItemTexture("ui/charms/" + i + ".png");
            if (icon != null) {
                // Locked charms draw tinted grey; the batch colour is reset to white right after
                // so later draws are not tinted.
                if (t == 0) screen.game().batch.setColor(0.5f, 0.5f, 0.5f, 0.75f); // greyed
                screen.uiDraw(icon, cx + (CELL_W - 4) / 2f - 22, cy + 18, 44, 44);
                screen.game().batch.setColor(Color.WHITE);
            }
            // level pips: 3 dashes at the bottom
            for (int p = 0; p < 3; p++) {
                // Tier 2 fills the first two pips and leaves the third dim.
                boolean filled = p < t;
                screen.uiFill(cx + (CELL_W - 4) / 2f - 16 + p * 12, cy + 6, 8, 8,
                        filled ? 1f : 0.25f, filled ? 0.84f : 0.25f, filled ? 0.3f : 0.28f, 1f);
            }
            // halo dot when a creature is assigned
            if (mob(i) != 0) screen.uiFill(cx + CELL_W - 16, cy + CELL_H - 18, 9, 9, 0.3f, 0.85f, 0.4f, 1f);
        }

        // ── bottom strip: reset + slot expansion ──
        float bx = LX + 16, by = LY + 14, bw = (LW - 22) / 2f;
        screen.uiTabButton(bx, by, bw - 14, 34, armed("reset")
                ? T.t("charm.reset_sure") : T.f("charm.reset_all",
                money(data.resetCost)), false, 11f);
        // Once expansion is active no button is drawn, and handleClick skips that rectangle under
        // the same condition.
        if (data.expansion) {
            screen.uiText(T.t("charm.expansion_active"), bx + bw, by + 24, 12, bw - 14, MainGameScreen.UI_GREEN, 1f);
        } else {
            screen.uiTabButton(bx + bw, by, bw - 10, 34, armed("exp") ? T.f("charm.exp_sure", 450)
                    : T.f("charm.exp_buy", 450), false, 11f);
        }

        renderDetail();
    }

    // ── right detail pane ──
    private String valueText(CharmData.Charm c, double v) {
        // Whole values drop the fraction, so 5.0 prints "5" while 2.5 stays "2.5".
        String n = v == Math.floor(v) ? String.valueOf((int) v) : String.valueOf(v);
        // Charm ids 12–15 and 17–19 get their own value wording; every other id uses the
        // proc-chance wording.
        switch (c.id) {
            case 12: return T.f("charm.val.death_loss", n);                        // death loss
            case 13: return T.f("charm.val.gold", n);                   // gold
            case 14: return T.f("charm.val.loot", n);     // bonus loot
            case 15: return T.f("charm.val.crit_chance", n);                   // crit%
            case 17: return T.f("charm.val.life_leech", n);                      // life leech
            case 18: return T.f("charm.val.mana_leech", n);                      // mana leech
            case 19: return T.f("charm.val.crit_damage", n);              // crit dmg
            default: return T.f("charm.val.chance", n); // proc chance
        }
    }

    private void renderDetail() {
        screen.uiPanel(DX, DY, DW, DH);
        CharmData.Charm c = CharmData.get(selected);
        // T.or falls back to the charm's own name when no translation exists.
        float y = screen.uiPanelTitle(DX, DY + DH, DW, T.or("charm.name." + c.id, c.name).toUpperCase(Locale.ROOT));
        detailTop = y;                         // click hit-testing anchors to this
        TextureRegion icon = screen.game().getItemTexture("ui/charms/" + c.id + ".png");
        if (icon != null) screen.uiDraw(icon, DX + 20, y - 70, 64, 64);
        // type chip + description
        String type = T.t(c.type == 1 ? "charm.type.offensive" : c.type == 2 ? "charm.type.defensive" : "charm.type.passive");
        screen.uiText(T.f(c.major() ? "charm.kind_major" : "charm.kind_minor",
                type), DX + 100, y - 4, 13, DW - 120,
                c.major() ? MainGameScreen.UI_GOLD : Color.WHITE, 1f);
        float dy = y - 24;
        for (String line : wrap(T.t("charm.desc." + c.id), 11, DW - 120)) {
            screen.uiText(line, DX + 100, dy, 11, DW - 120, MainGameScreen.UI_MUTED, 1f);
            dy -= 15;
        }

        int t = tier(c.id);
        // current level value
        String curV = t == 0 ? T.t("charm.locked") : T.f("charm.level",
                "I II III".split(" ")[t - 1], valueText(c, c.chanceAt(t)));
        screen.uiText(curV, DX + 20, y - 96, 13, DW - 40, t > 0 ? MainGameScreen.UI_GREEN : MainGameScreen.UI_MUTED, 1f);
        // next-level value and cost
        String nextV = t >= 3 ? T.t("charm.max_level") : T.f(c.major() ? "charm.next_points" : "charm.next_echoes",
                valueText(c, c.chance[t]),
                c.cost[t]);
        screen.uiText(nextV, DX + 20, y - 116, 11, DW - 190, MainGameScreen.UI_MUTED, 1f);
        // Hidden at max tier; handleClick tests the same tier < 3 condition before sending action
        // 1.
        if (t < 3) screen.uiTabButton(DX + DW - 160, y - 128, 140, 32, T.t(t == 0 ? "charm.unlock" : "charm.upgrade"), false, 13f);
        if (c.major()) {
            // echoes granted for the upgrade
            screen.uiText(T.f("charm.echoes_info",
                    CharmData.echoesForUpgrade(t)), DX + 20, y - 134, 10, DW - 190, MainGameScreen.UI_MUTED, 1f);
        }

        // ── assignment section ──
        float ay = y - 160;
        int assigned = mob(c.id);
        if (assigned != 0) {
            screen.uiText(T.f("charm.creature", mobName(assigned)), DX + 20, ay, 14, DW - 200, Color.WHITE, 1f);
            screen.uiTabButton(DX + DW - 180, ay - 30, 160, 32, armed("rm") ? T.t("charm.sure")
                    : T.f("charm.remove", shortMoney(data.removeCost)), false, 12f);
        } else {
            screen.uiText(T.t(c.major() ? "charm.choose_major" : "charm.choose_minor"), DX + 20, ay, 12, DW - 40, Color.WHITE, 1f);
            List<Integer> cand = candidates(c);
            // With 8 candidates and VISIBLE = 5, scroll is clamped to 0..3, so a stored 10 becomes
            // 3; an empty list forces 0.
            scroll = Math.max(0, Math.min(scroll, Math.max(0, cand.size() - VISIBLE)));
            if (cand.isEmpty()) {
                screen.uiText(T.t("charm.no_creature"), DX + 20, ay - 24, 12, DW - 40, MainGameScreen.UI_MUTED, 1f);
            }
            for (int i = 0; i < VISIBLE && scroll + i < cand.size(); i++) {
                int mobId = cand.get(scroll + i);
                float ry = ay - 24 - (i + 1) * ROW;
                if (mobId == pickMob) screen.uiFill(DX + 20, ry, DW - 230, ROW - 3, 1f, 1f, 1f, 0.14f);
                else screen.uiRowHover(DX + 20, ry, DW - 230, ROW - 3);
                screen.uiText(mobName(mobId), DX + 28, ry + ROW - 8, 12, DW - 250, Color.WHITE, 1f);
            }
            // Wheel or drag input from the scrollbar goes through scroll(), and the clamp above
            // applies on the next frame.
            screen.scrollBars.draw(DX + DW - 190, ay - 24 - VISIBLE * ROW, VISIBLE * ROW - 3, scroll, VISIBLE,
                    cand.size(), n -> scroll(n));
            screen.uiTabButton(DX + DW - 160, ay - 64, 140, 32, T.t("charm.assign"),
                    pickMob != 0, 13f);
        }
        // The message sits near the bottom of the detail pane until messageUntil passes.
        if (System.currentTimeMillis() < messageUntil) {
            // wrap to the panel width and cap at two lines
            float msgY = LY + 40;
            int shown = 0;
            for (String line : wrap(message, 11, DW - 40)) {
                if (shown++ >= 2) break;
                screen.uiText(line, DX + 20, msgY - (shown - 1) * 15, 11, DW - 40, MainGameScreen.UI_GOLD, 1f);
            }
        }
    }

    private static String shortMoney(long n) {
        // 2,500,000 gives "2.5kk", and 15,400 gives "15k" because integer division truncates.
        if (n >= 1_000_000) return String.format(Locale.US, "%.1fkk", n / 1_000_000.0);
        if (n >= 1000) return (n / 1000) + "k";
        return String.valueOf(n);
    }

    /** Eligible creatures for the charm's category, minus those already bound elsewhere. */
    private List<Integer> candidates(CharmData.Charm c) {
        List<Integer> out = new ArrayList<>();
        if (data == null) return out;
        // A creature is dropped only if some charm of the same category, major or minor, already
        // holds it; the same creature can still appear for the other category.
        for (int id : (c.major() ? data.majorEligible : data.minorEligible)) {
            boolean taken = false;
            for (int i = 0; i < 25; i++)
                if (mob(i) == id && CharmData.ALL[i].major() == c.major()) { taken = true; break; }
            if (!taken) out.add(id);
        }
        // Names are compared case-insensitively and looked up again on every comparison;
        // handleClick relies on getting this same order back.
        out.sort((a, b) -> mobName(a).compareToIgnoreCase(mobName(b)));
        return out;
    }

    /**
     * Greedy word wrap on single spaces using measured width; a single word wider than the limit
     * still gets its own line, unbroken.
     */
    private List<String> wrap(String text, float size, float width) {
        List<String> out = new ArrayList<>();
        if (text == null) return out;
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            String trial = line.length() == 0 ? word : line + " " + word;
            // The non-empty guard ensures the first word of each line is always placed, so the
            // loop cannot emit empty lines.
            if (screen.uiTextW(trial, size) > width && line.length() > 0) {
                out.add(line.toString());
                line = new StringBuilder(word);
            } else line = new StringBuilder(trial);
        }
        if (line.length() > 0) out.add(line.toString());
        return out;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Input
    // ─────────────────────────────────────────────────────────────────────────

    private boolean armed(String key) {
        return key.equals(armedKey) && System.currentTimeMillis() < armedUntil;
    }

    /** true when the action should proceed (second click within the window). */
    private boolean confirm(String key) {
        // A second click on the same key within the window consumes the arm and lets the action
        // run.
        if (armed(key)) { armedKey = null; return true; }
        // A first click, or a click on a different key, arms this key for 3000 ms; arming
        // expansion therefore cancels a pending reset.
        armedKey = key;
        armedUntil = System.currentTimeMillis() + 3000;
        return false;
    }

    boolean handleClick(Vector3 p) {
        // With no data yet, clicks inside either panel are consumed so they don't fall through to
        // the game.
        if (data == null) return screen.inRect(p, LX, LY, LW, LH)
                || screen.inRect(p, DX, DY, DW, DH);

        for (int i = 0; i < 25; i++) {
            int col = i % 5, row = i / 5;
            float cx = LX + 25 + col * CELL_W, cy = gridTop - (row + 1) * CELL_H;
            if (screen.inRect(p, cx, cy, CELL_W - 4, CELL_H - 4)) {
                // Clicking a different cell clears the pick and scroll; clicking the selected cell
                // again keeps them.
                if (selected != i) { selected = i; pickMob = 0; scroll = 0; }
                return true;
            }
        }

        // bottom: reset / expansion (two-click) — same row geometry as render()
        float bx = LX + 16, by = LY + 14, bw = (LW - 22) / 2f;
        if (screen.inRect(p, bx, by, bw - 14, 34)) {
            if (confirm("reset")) send(4, 0, 0);
            else flash(T.f("charm.reset_confirm", money(data.resetCost)));
            return true;
        }
        if (!data.expansion && screen.inRect(p, bx + bw, by, bw - 10, 34)) {
            if (confirm("exp")) send(5, 0, 0);
            else flash(T.f("charm.exp_confirm", 450));
            return true;
        }

        // right pane — same geometry as renderDetail(), anchored at detailTop
        CharmData.Charm c = CharmData.get(selected);
        // Uses the title baseline stored by the last renderDetail call.
        float y = detailTop;
        // Unlock and upgrade are sent straight away with no confirm step.
        if (tier(c.id) < 3 && screen.inRect(p, DX + DW - 160, y - 128, 140, 32)) {
            send(1, c.id, 0);
            return true;
        }
        float ay = y - 160;
        int assigned = mob(c.id);
        if (assigned != 0) {
            if (screen.inRect(p, DX + DW - 180, ay - 30, 160, 32)) {
                if (confirm("rm")) send(3, c.id, 0);
                else flash(T.f("charm.remove_confirm", money(data.removeCost)));
                return true;
            }
            // With a creature bound there is no candidate list, so the rest of the pane only
            // absorbs the click.
            return screen.inRect(p, LX, LY, LW, LH) || screen.inRect(p, DX, DY, DW, DH);
        }
        List<Integer> cand = candidates(c);
        // Rebuilds the candidates in the same sorted order and uses the same scroll offset as the
        // render, so row i maps to cand[scroll + i].
        for (int i = 0; i < VISIBLE && scroll + i < cand.size(); i++) {
            if (screen.inRect(p, DX + 20, ay - 24 - (i + 1) * ROW, DW - 230, ROW - 3)) {
                pickMob = cand.get(scroll + i);
                return true;
            }
        }
        // The button only reacts once a creature is picked, matching its disabled look when
        // pickMob is zero.
        if (pickMob != 0 && screen.inRect(p, DX + DW - 160, ay - 64, 140, 32)) {
            send(2, c.id, pickMob);
            pickMob = 0;
            return true;
        }
        // Any other click inside either panel is consumed; returns false only for clicks outside
        // both.
        return screen.inRect(p, LX, LY, LW, LH) || screen.inRect(p, DX, DY, DW, DH);
    }

    void scroll(int wheel) {
        // Adds the wheel delta and clamps only at zero; the upper bound depends on the candidate
        // count and is applied in renderDetail.
        scroll = Math.max(0, scroll + wheel);
    }
}
