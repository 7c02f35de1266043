/*
 * MainGameScreen drives this panel by forwarding open, packets, scroll, render and clicks to it.
 * The view index decides which of the three views draws and receives input, so scroll and click go
 * only to the active one. In the bestiary view, each BestiaryDataPacket replaces the data whole.
 * The list draws a window of eight rows starting at scroll, and the dock shows the entry whose
 * mobId is selected, revealing more as its stage rises. CharmPanel receives entry() to look
 * creatures up in the same data.
 */
package com.renrarel.client.screens;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector3;
import com.renrarel.client.entities.MobRenderer;
import com.renrarel.client.i18n.T;
import com.renrarel.shared.NetworkHelper;
import com.renrarel.shared.NetworkHelper.BestiaryEntry;

import java.util.Map;

/**
 * Bestiary tab (menu 10): the creature list with kill progress and a detail dock, plus the
 * Charms and Bosstiary sub-panels, picked from a column of buttons on the left.
 *
 * <p>Receives BestiaryDataPacket and hands CharmDataPacket / BosstiaryDataPacket on to the
 * sub-panels; sends BestiaryRequestPacket on open.
 */
class BestiaryPanel {

    /**
     * These values double as positions in VIEWS and in the tab column, so their order must match.
     */
    static final int VIEW_BESTIARY = 0, VIEW_CHARMS = 1, VIEW_BOSSTIARY = 2;
    private static final String[] VIEWS = {"bestiary.tab.bestiary", "bestiary.tab.charms", "bestiary.tab.bosstiary"};

    /**
     * This is the number of rows drawn at once; render clamps scroll so that the last page fills
     * these rows.
     */
    private static final int VISIBLE = 8;
    // Same geometry as the sub-panels: list on the left, dock on the right, view buttons beside them.
    private static final float LX = 150, LY = 55, LW = 470, LH = 480, ROW_X = 162, ROW_W = 406, ROW = 44;
    /**
     * D_IN and D_W are the dock's inner left edge and text width, inset 20 px from DX.
     */
    private static final float DX = 640, DY = 55, DW = 490, DH = 480, D_IN = 660, D_W = 450;
    private static final float TAB_X = 40, TAB_W = 100, TAB_H = 36;
    private static final Color MUTED = MainGameScreen.UI_MUTED, GOLD = MainGameScreen.UI_GOLD,
            GREEN = MainGameScreen.UI_GREEN;
    /** Loot rarity classes 0..4: common, uncommon, semi-rare, rare, very rare. */
    private static final Color[] RARITY = {
        Color.valueOf("c8c8c8ff"), Color.valueOf("8fd18bff"), Color.valueOf("5aa9ffff"),
        Color.valueOf("c77dffff"), Color.valueOf("f2c94cff")
    };

    private final MainGameScreen screen;
    final CharmPanel charms;
    final BosstiaryPanel bosstiary;

    /**
     * Null until the first BestiaryDataPacket arrives; render, entry and handleClick all check for
     * this.
     */
    private NetworkHelper.BestiaryDataPacket data;
    private int view = VIEW_BESTIARY;
    /**
     * The index of the first visible entry. scroll(int) only bounds it below, and render applies
     * the upper bound.
     */
    private int scroll;
    /**
     * Storing the mobId rather than a row keeps the selection through scrolling and data
     * refreshes; -1 matches no entry.
     */
    private int selected = -1;   // mobId
    /**
     * listTop starts at a fixed estimate and is replaced by each render's title result;
     * handleClick uses the last rendered value. time feeds sprite animation.
     */
    private float listTop = LY + LH - 46, time;

    BestiaryPanel(MainGameScreen screen) {
        this.screen = screen;
        // The charm panel gets a lookup into this panel's data rather than a copy of it.
        this.charms = new CharmPanel(screen, this::entry);
        this.bosstiary = new BosstiaryPanel(screen);
    }

    /** Pede os dados do bestiário e abre os sub-painéis (cada um pede os seus). */
    void onOpen() {
        screen.sendToServer(new NetworkHelper.BestiaryRequestPacket());
        charms.onOpen();
        bosstiary.onOpen();
    }

    /** Keeps the bestiary data; charm and bosstiary packets go to their sub-panel. */
    boolean onPacket(Object p) {
        // Returns true when this panel or a sub-panel consumed the packet; charms are tried before
        // bosstiary.
        if (p instanceof NetworkHelper.BestiaryDataPacket) {
            data = (NetworkHelper.BestiaryDataPacket) p;
            return true;
        }
        return charms.onPacket(p) || bosstiary.onPacket(p);
    }

    int view() { return view; }

    /** The entry of a creature, or null before the data arrives or for an unknown id. */
    BestiaryEntry entry(int mobId) {
        if (data == null) return null;
        // A linear scan where the first matching mobId wins.
        for (BestiaryEntry e : data.entries) if (e.mobId == mobId) return e;
        return null;
    }

    void scroll(int notches) {
        if (view == VIEW_CHARMS) charms.scroll(notches);
        else if (view == VIEW_BOSSTIARY) bosstiary.scroll(notches);
        // The upper bound needs the entry count and is applied in render.
        else scroll = Math.max(0, scroll + notches);
    }

    // ── render ───────────────────────────────────────────────

    void render(float dt) {
        time += dt;
        // The tabs are drawn before the view dispatch, so they show in every view.
        for (int i = 0; i < VIEWS.length; i++) {
            screen.uiTabButton(TAB_X, tabY(i), TAB_W, TAB_H, T.t(VIEWS[i]), view == i, 12f);
        }
        // The sub-panels draw their own list and dock; the bestiary panels are skipped.
        if (view == VIEW_CHARMS) { charms.render(); return; }
        if (view == VIEW_BOSSTIARY) { bosstiary.render(dt); return; }

        screen.uiPanel(LX, LY, LW, LH);
        // The title call returns the y below the title, which rowY and click hit-tests both rely
        // on.
        listTop = screen.uiPanelTitle(LX, LY + LH, LW, T.t("title.bestiary"));
        if (data == null) {
            screen.uiText(T.t("bestiary.loading"), LX + 20, listTop - 20, 14, LW - 40, MUTED, 1);
            renderDetail(null);
            return;
        }
        screen.uiText(T.f("bestiary.header", data.charmPoints, data.totalKills, data.completed, data.entries.size()),
                ROW_X, listTop - 4, 11, ROW_W, GOLD, 1);
        int n = data.entries.size();
        // For example, n = 20 caps scroll at 12, showing entries 12 to 19; with n = 5 it is always
        // 0.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, n - VISIBLE)));
        // Fewer than VISIBLE rows are drawn when the window reaches the end of the list.
        for (int r = 0; r < VISIBLE && scroll + r < n; r++) row(data.entries.get(scroll + r), rowY(r));
        // The bar spans from the bottom row up VISIBLE * ROW - 4 and reports movement through
        // scroll(int).
        screen.scrollBars.draw(ROW_X + ROW_W + 6, rowY(VISIBLE - 1), VISIBLE * ROW - 4, scroll, VISIBLE, n, this::scroll);
        // The dock gets null, and so shows the hint, when nothing is selected or the selected mob
        // is absent from newer data.
        renderDetail(entry(selected));
    }

    /**
     * For example, tab 0 sits at y = 55 + 480 - 36 = 499, tab 1 at 455 and tab 2 at 411.
     */
    private float tabY(int i) { return LY + LH - TAB_H - i * (TAB_H + 8); }

    /**
     * With the initial listTop of 489, row 0 is at 489 - 24 - 44 = 421 and row 7 at 113.
     */
    private float rowY(int row) { return listTop - 24 - (row + 1) * ROW; }

    private void row(BestiaryEntry e, float y) {
        // A selected row gets a light fill and a 3 px gold stripe; other rows get a dark fill plus
        // a hover highlight.
        if (e.mobId == selected) {
            screen.uiFill(ROW_X, y, ROW_W, ROW - 4, 1, 1, 1, 0.12f);
            screen.uiFill(ROW_X, y, 3, ROW - 4, GOLD.r, GOLD.g, GOLD.b, 1);
        } else {
            screen.uiFill(ROW_X, y, ROW_W, ROW - 4, 0, 0, 0, 0.22f);
            screen.uiRowHover(ROW_X, y, ROW_W, ROW - 4);
        }
        // Criaturas nunca mortas aparecem como silhueta e sem nome.
        boolean known = e.kills > 0;
        drawMob(e.texture, ROW_X + 6, y + 2, ROW - 10, !known);
        // The name width ROW_W - 186 leaves room for the stars and the kill bar on the right.
        screen.uiText(known ? e.name : T.t("bestiary.unknown"), ROW_X + 48, y + ROW - 10, 12, ROW_W - 186,
                known ? Color.WHITE : MUTED, 1);
        if (e.className != null) screen.uiText(e.className, ROW_X + 48, y + 16, 9, 150, MUTED, 1);
        stars(e.stars, ROW_X + ROW_W - 128, y + ROW - 18);
        // Progress toward the full kill count; gold once complete.
        boolean done = e.toKill > 0 && e.kills >= e.toKill;
        float barX = ROW_X + ROW_W - 128, barW = 118;
        screen.uiTextR(e.kills + " / " + e.toKill, barX + barW, y + 24, 10, 118, done ? GOLD : MUTED, 1);
        screen.uiFill(barX, y + 8, barW, 8, 0, 0, 0, 0.6f);
        // For example, 30 of 100 kills fills 0.3 of 118 px, about 35 px. A toKill of 0 leaves the
        // bar empty instead of dividing by zero.
        float fill = e.toKill > 0 ? Math.min(1f, e.kills / (float) e.toKill) : 0;
        Color c = done ? GOLD : GREEN;
        screen.uiFill(barX, y + 8, barW * fill, 8, c.r, c.g, c.b, 1);
    }

    /**
     * Always five squares 11 px apart; n of 5 or more lights all of them, and n of 0 or less
     * lights none.
     */
    private void stars(int n, float x, float y) {
        for (int i = 0; i < 5; i++) {
            boolean on = i < n;
            screen.uiFill(x + i * 11, y, 8, 8, on ? GOLD.r : 0.25f, on ? GOLD.g : 0.25f, on ? GOLD.b : 0.28f, 1);
        }
    }

    private void renderDetail(BestiaryEntry e) {
        screen.uiPanel(DX, DY, DW, DH);
        // As in the list, the name appears only once the creature has been killed.
        float y = screen.uiPanelTitle(DX, DY + DH, DW, e != null && e.kills > 0 ? e.name : T.t("title.bestiary_detail"));
        if (e == null) {
            screen.uiTextWrapped(T.t("bestiary.select_hint"), D_IN, y - 8, 11, D_W, MUTED, 16, 4);
            return;
        }
        drawMob(e.texture, D_IN, y - 76, 64, e.kills <= 0);
        screen.uiText(T.f("bestiary.stage", e.stage, e.kills, e.toKill), D_IN + 80, y - 6, 12, D_W - 80, Color.WHITE, 1);
        screen.uiText(T.f("bestiary.unlocks", e.firstUnlock, e.secondUnlock, e.toKill), D_IN + 80, y - 26, 10, D_W - 80, MUTED, 1);
        screen.uiText(T.f("bestiary.charm_reward", e.charmPoints), D_IN + 80, y - 44, 10, D_W - 80, GOLD, 1);
        stars(e.stars, D_IN + 80, y - 64);
        float ly = y - 96;
        // Stage 0: nothing but the kill progress is revealed.
        if (e.stage < 1) {
            screen.uiTextWrapped(T.f("bestiary.locked_hint", e.firstUnlock), D_IN, ly, 11, D_W, MUTED, 16, 3);
            return;
        }
        screen.uiText(T.f("bestiary.stats", e.level, e.hp, e.exp, e.armor, Math.round(e.speed)), D_IN, ly, 11, D_W, Color.WHITE, 1);
        ly -= 18;
        if (e.combatStyle != null) { screen.uiText(T.f("bestiary.style", e.combatStyle), D_IN, ly, 11, D_W, MUTED, 1); ly -= 18; }
        if (e.occurrence > 0) { screen.uiText(T.f("bestiary.occurrence", e.occurrence), D_IN, ly, 11, D_W, MUTED, 1); ly -= 18; }
        // Stage 1 reveals stats, style and occurrence; elements, attacks and loot wait for stage
        // 2.
        if (e.stage < 2) {
            screen.uiTextWrapped(T.f("bestiary.locked_hint2", e.secondUnlock), D_IN, ly - 6, 11, D_W, MUTED, 16, 2);
            return;
        }
        // Elementos: percentual de dano recebido por elemento (acima de 100 = fraqueza).
        if (e.elements != null && !e.elements.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, Integer> el : e.elements.entrySet()) {
                if (sb.length() > 0) sb.append("  ");
                // Each label comes from element.<key> or falls back to the raw key, followed by
                // the value and %, joined by two spaces.
                sb.append(T.or("element." + el.getKey().toLowerCase(java.util.Locale.ROOT), el.getKey())).append(' ').append(el.getValue()).append('%');
            }
            // The wrapped-text call returns the y below its last line; 6 px are then taken as a
            // gap.
            ly = screen.uiTextWrapped(sb.toString(), D_IN, ly, 10, D_W, Color.WHITE, 14, 3) - 6;
        }
        if (e.attacks != null && !e.attacks.isEmpty()) {
            ly = screen.uiTextWrapped(T.f("bestiary.attacks", String.join(", ", e.attacks)), D_IN, ly, 10, D_W, MUTED, 14, 2) - 6;
        }
        screen.uiText(T.f("bestiary.loot", e.loot.size(), e.lootSlots), D_IN, ly, 12, D_W, GOLD, 1);
        ly -= 42;
        for (int i = 0; i < e.loot.size(); i++) {
            NetworkHelper.BestiaryLootInfo l = e.loot.get(i);
            // Nine cells per row, 50 px apart: for example, loot 10 lands in column 1 of row 1, at
            // cx = D_IN + 50 and cy = ly - 50.
            float cx = D_IN + (i % 9) * 50, cy = ly - (i / 9) * 50;
            // Loot cells that would fall below the dock's bottom edge are not drawn.
            if (cy < DY + 8) break;
            // rarityClass is clamped to 0..4, so 7 uses 4 and -1 uses 0.
            Color rc = RARITY[Math.max(0, Math.min(RARITY.length - 1, l.rarityClass))];
            screen.uiFill(cx, cy, 44, 44, rc.r, rc.g, rc.b, 0.25f);
            // The icon path goes through the game's shared texture lookup; without one, the icon
            // is drawn by itemId.
            TextureRegion ic = l.icon != null ? screen.game().getItemTexture(l.icon) : null;
            if (ic != null) screen.uiDraw(ic, cx + 4, cy + 4, 36, 36);
            else screen.uiItemIcon(l.itemId, cx + 4, cy + 4, 36);
        }
    }

    /** First frame of the creature sprite; a black silhouette while unknown (like the bosstiary). */
    private void drawMob(String texture, float x, float y, float size, boolean shadow) {
        if (texture == null) return;
        TextureRegion frame = MobRenderer.get().getFrame(texture, 0, false, time, false);
        if (frame == null) return;
        // The longer side is fitted to size. A 32×48 frame in a 34 px box scales by about 0.71, is
        // centred horizontally and sits on the bottom edge.
        float w = frame.getRegionWidth(), h = frame.getRegionHeight(), scale = size / Math.max(w, h);
        if (shadow) {
            screen.uiFill(x, y, size, size, 1, 1, 1, 0.14f);
            // A black tint turns the frame into a silhouette; the tint is reset to white
            // afterwards so that later batch draws are not darkened.
            screen.game().batch.setColor(0, 0, 0, 1);
        }
        screen.game().batch.draw(frame, x + (size - w * scale) / 2, y, w * scale, h * scale);
        if (shadow) screen.game().batch.setColor(Color.WHITE);
    }

    // ── input ────────────────────────────────────────────────

    boolean handleClick(Vector3 p) {
        // Tabs are hit-tested first in every view, so switching works from the sub-panels too.
        for (int i = 0; i < VIEWS.length; i++) {
            if (screen.inRect(p, TAB_X, tabY(i), TAB_W, TAB_H)) { view = i; return true; }
        }
        if (view == VIEW_CHARMS) return charms.handleClick(p);
        if (view == VIEW_BOSSTIARY) return bosstiary.handleClick(p);
        if (data != null) {
            // Rows are hit-tested with the same scroll and rowY as the last render, so a click
            // matches what was drawn.
            for (int r = 0; r < VISIBLE && scroll + r < data.entries.size(); r++) {
                if (screen.inRect(p, ROW_X, rowY(r), ROW_W, ROW - 4)) {
                    selected = data.entries.get(scroll + r).mobId;
                    return true;
                }
            }
        }
        // Clicks anywhere inside either panel are consumed even when nothing was hit.
        return screen.inRect(p, LX, LY, LW, LH) || screen.inRect(p, DX, DY, DW, DH);
    }
}
