/*
 * Shows a forge window whose whole state comes from the server's ForgeWindowPacket and sends the
 * player's choices back as packets. show stores the packet, groups its items by template and tier
 * into the fusion list, and keeps the selection and catalyst toggles consistent with the new
 * counts. render and handleClick both branch on the active tab and compute the same screen
 * coordinates, so hit areas line up with what was drawn. Both do nothing until show has supplied
 * data, and close clears it again. A fusion sends two free items of one group, and a conversion
 * sends the column index as its action.
 */
package com.renrarel.client.screens;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector3;
import com.renrarel.client.i18n.T;
import com.renrarel.shared.NetworkHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Schmiede-Fenster: Fusion zweier gleicher Items und Umwandlung von Materialien.
 * Das Panel zeigt nur den Datenstand an und schickt Aktionen als Pakete an den Server.
 */
class ForgePanel {
    /**
     * The panel is centred in a 1280×720 UI space, so X = (1280 − 860) / 2 = 210 and Y = (720 −
     * 560) / 2 = 80, and the close button sits at (900, 100).
     */
    private static final float W = 860f, H = 560f, X = (1280f - W) / 2f, Y = (720f - H) / 2f, CLOSE_X = X + W - 170f, CLOSE_Y = Y + 20f, BTN_W = 150f, BTN_H = 40f, ROW_H = 44f;
    /**
     * Kept as a float and cast to int wherever a row count is needed.
     */
    private static final float ROWS = 8f;

    private final MainGameScreen screen;
    /**
     * A null value means the panel is closed. isOpen, render, scroll and handleClick all depend on
     * it.
     */
    private NetworkHelper.ForgeWindowPacket data;
    /**
     * sel and scroll are indices into this list, so they lose their meaning whenever show rebuilds
     * it.
     */
    private final List<Group> groups = new ArrayList<>();
    /**
     * -1 means no group is selected.
     */
    private int sel = -1;
    /**
     * Index of the group in the first visible row, kept between 0 and groups.size() − ROWS.
     */
    private int scroll;
    /**
     * 0 is the fusion tab and 1 is the conversion tab.
     */
    private int tab;
    /**
     * Each active toggle uses one core, so having both on needs at least two cores. show and
     * handleClick both keep to this rule.
     */
    private boolean successCore, lossCore;
    private String message;
    /**
     * Wall-clock time in milliseconds until which the last server message stays visible.
     */
    private long messageUntil;
    private boolean messageOk;

    /** Eine Zeile der Fusions-Liste: alle Items gleicher Vorlage und Stufe. */
    private static final class Group {
        /**
         * The first item seen for this key. Its name, tier, maxTier, classification and icon stand
         * for the whole row.
         */
        NetworkHelper.ForgeItem sample;
        /**
         * Instance ids of items that are neither equipped nor imbued, in packet order. A fusion
         * uses the first two.
         */
        final List<Integer> free = new ArrayList<>();
        int blocked;
    }

    ForgePanel(MainGameScreen screen) {
        this.screen = screen;
    }

    boolean isOpen() {
        return data != null;
    }

    /**
     * The message and the group list are left as they are. The message expires by time, and the
     * groups are rebuilt on the next show.
     */
    void close() {
        data = null;
        sel = -1;
        scroll = 0;
        tab = 0;
        successCore = false;
        lossCore = false;
    }

    /** Übernimmt den Datenstand vom Server und gruppiert die Items; die Auswahl bleibt nach Möglichkeit erhalten. */
    void show(NetworkHelper.ForgeWindowPacket p) {
        // The key of the selected row is captured before the list is rebuilt, so the selection can
        // be found again at its new index.
        String keepType = sel >= 0 && sel < groups.size() ? key(groups.get(sel).sample) : null;
        data = p;
        groups.clear();
        Map<String, Group> byType = new LinkedHashMap<>();
        for (NetworkHelper.ForgeItem it : p.items) {
            // LinkedHashMap keeps groups in the order their first item appears in the packet.
            Group g = byType.computeIfAbsent(key(it), k -> new Group());
            if (g.sample == null) g.sample = it;
            if (it.equipped || it.imbued) g.blocked++; else g.free.add(it.instanceId);
        }
        groups.addAll(byType.values());
        // List.sort is stable. Groups with at least two free items move to the top, and each half
        // keeps packet order.
        groups.sort((a, b) -> Integer.compare(b.free.size() >= 2 ? 1 : 0, a.free.size() >= 2 ? 1 : 0));
        sel = -1;
        // Keys are unique per group, so at most one index matches. A null keepType matches nothing
        // and leaves sel at -1.
        for (int i = 0; i < groups.size(); i++) {
            if (key(groups.get(i).sample).equals(keepType)) sel = i;
        }
        // successCore is checked first so that the lossCore check uses its updated value. For
        // example, with one core and both toggles on, successCore stays and lossCore is dropped
        // because it would need two.
        if (successCore && p.cores < 1) successCore = false;
        if (lossCore && p.cores < (successCore ? 2 : 1)) lossCore = false;
        // An empty or null message leaves the previous message and its deadline untouched.
        if (p.message != null && !p.message.isEmpty()) {
            message = p.message;
            messageOk = p.success;
            messageUntil = System.currentTimeMillis() + 7000;
        }
    }

    private static String key(NetworkHelper.ForgeItem it) {
        // Template 12 at tier 3 gives the key "12:3", so only items sharing both values are
        // grouped together.
        return it.templateId + ":" + it.tier;
    }

    void scroll(int d) {
        if (data == null || tab != 0) return;
        // With 11 groups and 8 rows, max is 3, so scroll stays between 0 and 3. With 8 or fewer
        // groups it is pinned at 0.
        int max = Math.max(0, groups.size() - (int) ROWS);
        scroll = Math.max(0, Math.min(max, scroll + d));
    }

    private static String money(long v) {
        // 1234567 is formatted as "1,234,567" and then becomes "1.234.567".
        return String.format(Locale.US, "%,d", v).replace(',', '.');
    }

    /** Goldkosten aus den parallelen Kostenlisten des Servers: cost(art, stufe), -1 wenn kein Eintrag. */
    private long cost(int classification, int tier) {
        // The three lists are read at the same index, and the first entry matching both
        // classification and tier wins.
        for (int i = 0; i < data.costClass.size(); i++) {
            if (data.costClass.get(i) != classification) continue;
            if (data.costTier.get(i) == tier) return data.costGold.get(i);
        }
        return -1;
    }

    private TextureRegion icon(int templateId) {
        NetworkHelper.ItemTemplate t = screen.game().itemTemplates.get(templateId);
        return t != null && t.icon != null ? screen.game().getItemTexture(t.icon) : null;
    }

    /** Liste beginnt unterhalb des Tab-Balkens. */
    private static float LIST_TOP() {
        // Gives 80 + 560 − 120 = 520.
        return Y + H - 120f;
    }

    private static float rowY(int visibleRow) {
        // Row 0 spans y 476–520 and row 7 spans 168–212, which is the list bottom at 520 − 352.
        return LIST_TOP() - (visibleRow + 1) * ROW_H;
    }

    void render() {
        if (data == null) return;
        // Dims the whole UI space behind the panel.
        screen.uiFill(0, 0, 1280, 720, 0f, 0f, 0f, 0.55f);
        screen.uiPanel(X, Y, W, H);
        float top = screen.uiPanelTitle(X, Y + H, W, T.t("title.forge"));
        screen.uiText(T.f("forge.header", data.dust, data.dustLevel, data.slivers, data.cores,
            money(data.gold), money(data.bank)), X + 20f, top - 4f, 12f, W - 40f, MainGameScreen.UI_GOLD, 1f);
        float tabY = tabY();
        screen.uiTabButton(tabX(0), tabY, 160f, 34f, T.t("forge.tab.fusion"), tab == 0, 13f);
        screen.uiTabButton(tabX(1), tabY, 160f, 34f, T.t("forge.tab.conversion"), tab == 1, 13f);
        Vector3 m = screen.uiMouse();
        if (tab == 0) {
            renderFusion(m);
        } else {
            renderConversion();
        }
        // The message is only drawn while its deadline from show has not passed.
        if (message != null && System.currentTimeMillis() < messageUntil) {
            screen.uiTextWrapped(message, X + 20f, Y + 56f, 12f, W - 364f,
                messageOk ? MainGameScreen.UI_GREEN : MainGameScreen.UI_RED, 15f, 2);
        }
        screen.uiTabButton(CLOSE_X, CLOSE_Y, BTN_W, BTN_H, T.t("forge.close"), false, 14f);
    }

    private void renderFusion(Vector3 m) {
        float listW = 330f;
        float listH = ROW_H * ROWS;
        float listTop = LIST_TOP();
        float lx = X + 20f;
        screen.uiFill(lx, listTop - listH, listW, listH, 0f, 0f, 0f, 0.3f);
        if (groups.isEmpty()) {
            screen.uiTextWrapped(T.t("forge.no_items"), lx + 8f, listTop - 10f, 11f,
                listW - 16f, MainGameScreen.UI_MUTED, 15f, 3);
        }
        // Draws up to ROWS groups starting at scroll and stops early at the end of the list.
        for (int row = 0; row < ROWS && scroll + row < groups.size(); row++) {
            int gi = scroll + row;
            Group g = groups.get(gi);
            float ry = rowY(row);
            if (gi == sel) screen.uiFill(lx, ry + 2f, listW, ROW_H - 4f, 1f, 0.84f, 0.3f, 0.18f);
            else if (screen.inRect(m, lx, ry, listW, ROW_H)) screen.uiFill(lx, ry + 2f, listW, ROW_H - 4f, 1f, 1f, 1f, 0.06f);
            TextureRegion ic = icon(g.sample.templateId);
            if (ic != null) screen.uiDraw(ic, lx + 6f, ry + 6f, ROW_H - 12f, ROW_H - 12f);
            screen.uiText(g.sample.name, lx + 38f, ry + ROW_H - 8f, 12f, listW - 50f, Color.WHITE, 1f);
            // A row is shown green only if two free items exist and the tier can still rise.
            boolean fusable = g.free.size() >= 2 && g.sample.tier < g.sample.maxTier;
            String status = g.blocked > 0
                ? T.f("forge.row_blocked", g.sample.tier, g.sample.maxTier, g.free.size(), g.blocked)
                : T.f("forge.row", g.sample.tier, g.sample.maxTier, g.free.size());
            screen.uiText(status, lx + 38f, ry + ROW_H - 8f - 18f, 10f, listW - 50f,
                fusable ? MainGameScreen.UI_GREEN : MainGameScreen.UI_MUTED, 1f);
        }
        // The scroll bar reports drags through this::scroll, so the same clamping applies as for
        // wheel input.
        screen.scrollBars.draw(lx + listW + 3f, listTop - listH, listH, scroll, (int) ROWS, groups.size(), this::scroll);
        if (groups.size() > ROWS) {
            screen.uiText(T.f("forge.range", scroll + 1, Math.min(groups.size(), scroll + (int) ROWS), groups.size()),
                lx, listTop - listH - 6f, 10f, listW, MainGameScreen.UI_MUTED, 1f);
        }
        // Rechte Seite: Auswahl und Optionen
        float rx = X + 20f + listW + 16f;
        float rw = W - (rx - X) - 20f;
        screen.uiFill(rx, listTop - listH, rw, listH, 0f, 0f, 0f, 0.3f);
        // Without a valid selection the right side shows only the general hint and returns before
        // any cost lookup.
        if (sel < 0 || sel >= groups.size()) {
            screen.uiTextWrapped(T.f("forge.select_hint", data.fusionDust, data.successRate, data.coreBonus),
                rx + 12f, listTop - 12f, 12f, rw - 24f, MainGameScreen.UI_MUTED, 16f, 5);
            return;
        }
        Group g = groups.get(sel);
        NetworkHelper.ForgeItem it = g.sample;
        TextureRegion ic = icon(it.templateId);
        // The icon is drawn twice to show the two items that will be fused.
        if (ic != null) {
            screen.uiDraw(ic, rx + 12f, listTop - 60f, 48f, 48f);
            screen.uiDraw(ic, rx + 70f, listTop - 60f, 48f, 48f);
        }
        screen.uiText(it.name, rx + 132f, listTop - 14f, 14f, rw - 144f, Color.WHITE, 1f);
        boolean maxed = it.tier >= it.maxTier;
        screen.uiText(maxed ? T.f("forge.tier_max", it.tier, it.classification)
                : T.f("forge.tier_next", it.tier, it.tier + 1),
            rx + 132f, listTop - 36f, 12f, rw - 144f, maxed ? MainGameScreen.UI_MUTED : MainGameScreen.UI_GOLD, 1f);
        float y = listTop - 84f;
        // At maximum tier there is nothing to fuse, so no costs or toggles are drawn. handleClick
        // makes the same check before testing these areas.
        if (maxed) return;
        // The cost is looked up for the tier the fusion would reach, not the current one. A result
        // of -1 is displayed as "-".
        long goldCost = cost(it.classification, it.tier + 1);
        // For example, a successRate of 40 with a coreBonus of 15 and the success core on shows
        // 55.
        int chance = data.successRate + (successCore ? data.coreBonus : 0);
        // Gold in hand and in the bank count together. A missing cost entry (-1) makes funding
        // impossible.
        boolean canFundGold = goldCost >= 0 && data.gold + data.bank >= goldCost;
        boolean canFundDust = data.dust >= data.fusionDust;
        screen.uiText(T.f("forge.cost_gold", goldCost >= 0 ? money(goldCost) : "-"),
            rx + 12f, y, 12f, rw - 24f, canFundGold ? Color.WHITE : MainGameScreen.UI_RED, 1f);
        screen.uiText(T.f("forge.cost_dust", data.fusionDust, data.dust),
            rx + 12f, y - 22f, 12f, rw - 24f, canFundDust ? Color.WHITE : MainGameScreen.UI_RED, 1f);
        screen.uiText(T.f("forge.chance", chance),
            rx + 12f, y - 44f, 12f, rw - 24f, MainGameScreen.UI_GREEN, 1f);
        // Katalysatoren
        screen.uiToggle(rx + 12f, y - 86f, 26f, 26f, successCore);
        screen.uiText(T.f("forge.core_success", data.coreBonus), rx + 48f, y - 66f, 12f, rw - 60f, Color.WHITE, 1f);
        screen.uiToggle(rx + 12f, y - 122f, 26f, 26f, lossCore);
        screen.uiText(T.f("forge.core_keep", data.tierLossReduction), rx + 48f, y - 102f, 12f, rw - 60f, Color.WHITE, 1f);
        screen.uiTextWrapped(T.t("forge.fail_hint"), rx + 12f, y - 142f, 10f, rw - 24f, MainGameScreen.UI_MUTED, 14f, 2);
        // Schmieden-Button: abgeblendet bei Mangel
        boolean enabled = g.free.size() >= 2 && canFundGold && canFundDust;
        // Tinting the batch dims the button when it is unusable. The colour is reset right
        // afterwards so later drawing is unaffected.
        if (!enabled) screen.game().batch.setColor(1, 1, 1, 0.45f);
        screen.uiTabButton(rx + 162f, Y + 20f, BTN_W, BTN_H, T.t("forge.fuse"), false, 14f);
        screen.game().batch.setColor(Color.WHITE);
    }

    private void renderConversion() {
        float panelW = W - 40f;
        int n = 3;
        // (820 − 24) / 3 ≈ 265.3 units per column, with 12-unit gaps between columns.
        float colW = (panelW - 24f) / n;
        float colY = LIST_TOP() - 200f;
        String[] titles = {
            T.t("forge.conv.dust_slivers"),
            T.t("forge.conv.slivers_core"),
            T.t("forge.conv.dust_limit")};
        String[] bodies = {
            T.f("forge.conv.dust_slivers_txt", data.sliverDustCost, data.sliverAmount),
            T.f("forge.conv.slivers_core_txt", data.coreSliverCost),
            data.dustLevel >= data.maxDust
                ? T.f("forge.conv.limit_max", data.maxDust)
                : T.f("forge.conv.limit_txt", data.dustLevel, data.dustLevel + 1, data.dustLevel - 75)};
        // Each flag only dims its button. handleClick sends the conversion whether or not it is
        // set.
        boolean[] enabled = {
            data.dust >= data.sliverDustCost,
            data.slivers >= data.coreSliverCost,
            data.dustLevel < data.maxDust && data.dust >= data.dustLevel - 75};
        for (int i = 0; i < n; i++) {
            float cx = convX(i);
            screen.uiFill(cx, colY, colW, 200f, 0f, 0f, 0f, 0.3f);
            screen.uiText(titles[i], cx + 12f, colY + 200f - 12f, 13f, colW - 24f, MainGameScreen.UI_GOLD, 1f);
            screen.uiTextWrapped(bodies[i], cx + 12f, colY + 200f - 40f, 12f, colW - 24f, Color.WHITE, 16f, 4);
            if (!enabled[i]) screen.game().batch.setColor(1, 1, 1, 0.45f);
            screen.uiTabButton(cx + 12f, colY + 12f, colW - 24f, BTN_H, T.t("forge.convert"), false, 13f);
            screen.game().batch.setColor(Color.WHITE);
        }
        screen.uiTextWrapped(T.t("forge.conv_hint"), X + 20f, colY - 14f, 11f, W - 40f,
            MainGameScreen.UI_MUTED, 15f, 2);
    }

    private static float tabX(int i) {
        return X + 20f + 168f * i;
    }

    private static float tabY() {
        return Y + H - 110f;
    }

    private float convX(int i) {
        // Each step is one column width plus a 12-unit gap, matching colW in renderConversion. For
        // example, convX(1) ≈ 230 + 277.3 = 507.3.
        return X + 20f + i * ((W - 64f) / 3f + 12f);
    }

    boolean handleClick(Vector3 m) {
        if (data == null) return false;
        // A click outside the panel or on the close button closes it and is consumed.
        if (!screen.inRect(m, X, Y, W, H) || screen.inRect(m, CLOSE_X, CLOSE_Y, BTN_W, BTN_H)) {
            close();
            return true;
        }
        // Tab buttons are tested before the tab-specific content, so switching works from either
        // tab.
        for (int i = 0; i < 2; i++) {
            if (screen.inRect(m, tabX(i), tabY(), 160f, 34f)) {
                tab = i;
                return true;
            }
        }
        float listTop = LIST_TOP();
        // The column index 0–2 is sent as the conversion action. Any other click inside the panel
        // on this tab is consumed without effect.
        if (tab == 1) {
            float colY = listTop - 200f;
            for (int i = 0; i < 3; i++) {
                if (screen.inRect(m, convX(i) + 12f, colY + 12f, (W - 64f) / 3f - 24f, BTN_H)) {
                    NetworkHelper.ForgeConvertPacket p = new NetworkHelper.ForgeConvertPacket();
                    p.npcId = data.npcId;
                    p.action = i;
                    screen.sendToServer(p);
                    return true;
                }
            }
            return true;
        }
        // Only visible rows are tested, and a hit selects the group at scroll + row.
        for (int row = 0; row < ROWS; row++) {
            int gi = scroll + row;
            if (gi >= groups.size()) break;
            if (screen.inRect(m, X + 20f, rowY(row), 330f, ROW_H)) {
                sel = gi;
                return true;
            }
        }
        // Mirrors renderFusion: controls on the right only exist for a valid selection below
        // maximum tier.
        if (sel < 0 || sel >= groups.size()) return true;
        if (groups.get(sel).sample.tier >= groups.get(sel).sample.maxTier) return true;
        float listW = 330f;
        float rx = X + 20f + listW + 16f;
        float rw = W - (rx - X) - 20f;
        // These coordinates repeat those in renderFusion and must change together with them, or
        // clicks will miss what is drawn.
        float y = listTop - 84f;
        // Katalysator-Schalter
        if (screen.inRect(m, rx + 12f, y - 86f, rw - 24f, 26f)) {
            // Switching a toggle off always succeeds. Switching it on needs one core, or two if
            // the other toggle is already on, and otherwise it stays off.
            successCore = !successCore && data.cores >= (lossCore ? 2 : 1);
            return true;
        }
        if (screen.inRect(m, rx + 12f, y - 122f, rw - 24f, 26f)) {
            lossCore = !lossCore && data.cores >= (successCore ? 2 : 1);
            return true;
        }
        // Schmieden-Button
        Group g = groups.get(sel);
        // The server receives the first two free instance ids and the current toggle states. The
        // toggles are not reset after sending.
        if (screen.inRect(m, rx + 162f, Y + 20f, BTN_W, BTN_H) && g.free.size() >= 2) {
            NetworkHelper.ForgeFusionPacket p = new NetworkHelper.ForgeFusionPacket();
            p.npcId = data.npcId;
            p.firstInstanceId = g.free.get(0);
            p.secondInstanceId = g.free.get(1);
            p.useSuccessCore = successCore;
            p.useTierLossCore = lossCore;
            screen.sendToServer(p);
        }
        // Every click inside the panel is reported as handled, even when nothing was hit.
        return true;
    }
}
