/*
 * Keeps the latest server snapshot of the player's gems and draws it in a fixed panel with two
 * tabs: a gem list and a grade-upgrade list. Each click is turned into an action packet whose
 * number selects the server operation, with the gem id or tier in the other fields. render and
 * handleClick each recompute the same rectangles from shared constants and from the shared scroll,
 * filter and tab state, so a moved button must be changed in both. Only one action can be armed at
 * a time; a second matching click within the window sends it.
 */
package com.renrarel.client.screens;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector3;
import com.renrarel.client.i18n.T;
import com.renrarel.client.i18n.WheelNames;
import com.renrarel.shared.NetworkHelper;
import com.renrarel.shared.models.GemData;

import java.util.ArrayList;
import java.util.List;

/**
 * The Gem Atelier: renders the last {@code GemDataPacket} received from the
 * server and sends the player's gem actions back as {@code GemActionPacket}s.
 * Destructive actions (domain switch, break) and grade improvements use an
 * arm-then-confirm click.
 */
class GemAtelierPanel {
    /**
     * Panel geometry in screen units; the inner column is inset 20 on each side, so IN_X is 700
     * and IN_W is 530.
     */
    private static final float PANEL_W = 570f, PANEL_H = 680f, PANEL_X = 680f, PANEL_Y = 20f;
    private static final float IN_X = PANEL_X + 20f, IN_W = PANEL_W - 40f;

    private static final float ROW_H = 70f;
    private static final int VISIBLE = 6;
    /** Button size for every gem-row action. */
    private static final float BTN_W = 78f, BTN_H = 26f;
    /**
     * Evaluates to 500; tabs sit at +100, reveal buttons at +56 and filter tabs at +14, while gem
     * rows hang below it, from 430 for row 0 down to 80 for row 5.
     */
    private static final float LIST_TOP = PANEL_Y + PANEL_H - 200f;

    /**
     * Indexed by vocation after gemIcon clamps it to 1..5, so the empty slot at index 0 is never
     * read.
     */
    private static final String[] SHAPE = {"", "sorcerer", "druid", "paladin", "knight", "monk"};
    /**
     * Indexed by gem domain 0..3, in the same order as the green, red, blue and purple filter
     * tabs.
     */
    private static final com.badlogic.gdx.graphics.Color[] DOMAIN_COLOR = {
            com.badlogic.gdx.graphics.Color.valueOf("4bbf55ff"),
            com.badlogic.gdx.graphics.Color.valueOf("d8483aff"),
            com.badlogic.gdx.graphics.Color.valueOf("4a86e0ff"),
            com.badlogic.gdx.graphics.Color.valueOf("a557d6ff")};

    private final MainGameScreen screen;
    /**
     * Null until the first snapshot; render, handleClick and the lookups all check for this first.
     */
    private NetworkHelper.GemDataPacket data;
    private boolean open, gradesTab;
    private Runnable onClose = () -> { };
    /**
     * A filter of -1 shows every domain; otherwise it is a domain index. scroll is shared by both
     * tabs and reset when switching tabs or filters.
     */
    private int filter = -1, scroll;
    private String message = "";
    private long messageUntil;
    /**
     * Expiry time and key of the single armed action; arming a different key replaces the previous
     * one.
     */
    private long armedUntil;
    private String armedKey;

    GemAtelierPanel(MainGameScreen screen) { this.screen = screen; }

    void setOnClose(Runnable r) { onClose = r; }

    boolean isOpen() { return open; }

    /**
     * Does not clear the old snapshot, so earlier data stays visible until the reply to the op 0
     * request arrives.
     */
    void open(int domainFilter) {
        open = true; gradesTab = false; filter = domainFilter; scroll = 0;
        request(0, 0, 0);
    }

    void close() { open = false; }

    /** A fresh server snapshot arrived; true when the packet was consumed. */
    boolean onPacket(Object packet) {
        // Any other packet type returns false so the caller can route it elsewhere.
        if (!(packet instanceof NetworkHelper.GemDataPacket p)) return false;
        data = p;
        // A null or empty message leaves the current message and its timer untouched; a new one
        // shows for 4 s.
        if (p.message != null && !p.message.isEmpty()) {
            message = p.message;
            messageUntil = System.currentTimeMillis() + 4000;
        }
        return true;
    }

    /** The socketed gem for {@code domain}; null until the first snapshot
     *  or when that domain has no socketed gem. */
    NetworkHelper.GemInfo equipped(int domain) {
        if (data == null) return null;
        for (NetworkHelper.GemInfo g : data.gems)
            if (g.equipped && g.domain == domain) return g;
        return null;
    }

    boolean hasData() { return data != null; }

    void request(int op, long id, int value) {
        NetworkHelper.GemActionPacket ap = new NetworkHelper.GemActionPacket();
        ap.action = op; ap.gemId = id; ap.value = value;
        screen.sendToServer(ap);
    }

    /** The shaped gem art for a gem; may be null. */
    TextureRegion gemIcon(NetworkHelper.GemInfo g) {
        // Out-of-range vocations are clamped, e.g. 0 draws the sorcerer shape and 7 draws the monk
        // shape; the texture path also includes quality and domain.
        int v = Math.max(1, Math.min(5, g.vocation));
        return screen.game().getItemTexture("ui/gems/gem_" + SHAPE[v] + "_" + g.quality + "_" + g.domain + ".png");
    }

    private List<NetworkHelper.GemInfo> visible() {
        List<NetworkHelper.GemInfo> out = new ArrayList<>();
        if (data == null) return out;
        for (NetworkHelper.GemInfo g : data.gems)
            if (filter < 0 || g.domain == filter) out.add(g);
        return out;
    }

    /**
     * Amounts of a million or more use "kk", with one decimal unless exact: 1_500_000 gives
     * "1.5kk" and 2_000_000 gives "2kk". The thousands branch truncates, so 2_999 gives "2k".
     */
    private static String money(long gp) {
        if (gp >= 1_000_000) {
            String amount = gp % 1_000_000 == 0 ? String.valueOf(gp / 1_000_000)
                    : String.format(java.util.Locale.US, "%.1f", gp / 1_000_000.0);
            return amount + "kk";
        }
        if (gp >= 1_000) return (gp / 1_000) + "k";
        return String.valueOf(gp);
    }

    void render(int[] equippedVessels, int vocation) {
        screen.uiPanel(PANEL_X, PANEL_Y, PANEL_W, PANEL_H);
        float y = screen.uiPanelTitle(PANEL_X, IN_X, PANEL_W, T.t("title.gem_atelier"));
        // While loading, returns before drawing tabs; handleClick still reacts to tab areas during
        // this time.
        if (data == null) { screen.uiText(T.t("gem.loading"), IN_X, y - 10, 14, IN_W, MainGameScreen.UI_MUTED, 1); return; }
        screen.uiText(T.f("gem.header",
                money(data.gold), money(data.bank), data.lesserFragments, data.greaterFragments),
                IN_X, y - 4, 12, IN_W, MainGameScreen.UI_GOLD, 1);

        // 600, the same tab row that handleClick tests.
        float tabY = LIST_TOP + 100;
        screen.uiTabButton(IN_X, tabY, 120, 32, T.t("gem.tab.gems"), !gradesTab, 14);
        screen.uiTabButton(IN_X + 128, tabY, 120, 32, T.t("gem.tab.grades"), gradesTab, 14);
        // Wheel tab: clicking it closes the atelier.
        screen.uiTabButton(IN_X + 410, tabY, 120, 32, T.t("gem.wheel"), false, 14);
        if (gradesTab) renderGrades(vocation);
        else renderGems(equippedVessels);

        // Shows either a snapshot message or a confirm prompt from flash until its deadline
        // passes.
        if (System.currentTimeMillis() < messageUntil)
            screen.uiText(message, IN_X, PANEL_Y + 46, 12, 400, com.badlogic.gdx.graphics.Color.WHITE, 1);
        // Its hit box is tested in handleClick, which also runs the close callback.
        screen.uiTabButton(PANEL_X + PANEL_W - 20 - 120, PANEL_Y + 4, 120, 30, T.t("gem.close"), false, 14);
    }

    private void renderGems(int[] equipped) {
        // Reveal row: one button per quality tier with the owned count.
        for (int q = 0; q < 3; q++) {
            // gemItems may hold fewer than three tiers; missing tiers count as zero owned.
            int owned = q < data.gemItems.size() ? data.gemItems.get(q) : 0;
            String label = T.f("gem.reveal",
                    T.t("sh.gem.quality." + q), owned,
                    money(GemData.REVEAL_COST[q]));
            float bx = IN_X + q * 178;
            // Dims the button when none are owned; the color is reset after each button so the
            // dimming does not carry over.
            if (owned <= 0) screen.game().batch.setColor(1, 1, 1, 0.45f);
            screen.uiTabButton(bx, LIST_TOP + 56, 170, 34, label, false, 11);
            screen.game().batch.setColor(com.badlogic.gdx.graphics.Color.WHITE);
        }

        // Domain filter tabs.
        String[] fl = {T.t("gem.f.all"), T.t("gem.f.green"),
                T.t("gem.f.red"), T.t("gem.f.blue"),
                T.t("gem.f.purple")};
        // Tab f maps to filter f - 1, so tab 0 is "all" and tabs 1..4 are domains 0..3.
        for (int f = 0; f < 5; f++)
            screen.uiTabButton(IN_X + f * 106, LIST_TOP + 14, 100, 28, fl[f], filter == f - 1, 12);

        List<NetworkHelper.GemInfo> list = visible();
        // Clamps so the last page stays full: with 10 gems and 6 visible rows the maximum scroll
        // is 4. This also repairs scroll after the list shrinks.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, list.size() - VISIBLE)));
        if (list.isEmpty())
            screen.uiText(T.t("gem.empty"), IN_X, LIST_TOP - 10, 12, IN_W, MainGameScreen.UI_MUTED, 1);

        for (int row = 0; row < VISIBLE && scroll + row < list.size(); row++) {
            NetworkHelper.GemInfo g = list.get(scroll + row);
            float ry = LIST_TOP - (row + 1) * ROW_H;
            screen.uiFill(IN_X, ry + 2, IN_W - 40, ROW_H - 4, 0, 0, 0, 0.28f);
            if (g.equipped) screen.uiFill(IN_X, ry + 2, 3, ROW_H - 4, 1f, 0.84f, 0.30f, 1f);
            TextureRegion art = gemIcon(g);
            if (art != null) screen.uiDraw(art, IN_X + 6, ry + ROW_H / 2 - 20, 40, 40);
            // The number of filled vessels for this gem's domain, used below to decide which
            // bullets are lit.
            int filled = GemData.filledVessels(equipped, g.domain);
            com.badlogic.gdx.graphics.Color dc = DOMAIN_COLOR[g.domain];
            String lock = g.equipped ? "  [" + T.t("gem.tag.socketed") + "]" : "";
            lock += g.locked ? "  [" + T.t("gem.tag.locked") + "]" : "";
            String head = T.f("gem.head", T.t("sh.gem.quality." + g.quality),
                    T.t("sh.wheel.domain_name." + g.domain));
            screen.uiText(head + lock, IN_X + 54, ry + ROW_H - 6, 12, IN_W - 262, dc, 1);
            float ty = ry + ROW_H - 22;
            // Bullet positions 0 and 1 are basic mods and 2 is the supreme mod; a negative id
            // marks an empty slot. The position is passed to modActive.
            String[] bullets = {basicText(g.mod1, g.vocation, grade(false, g.mod1)),
                    g.mod2 >= 0 ? basicText(g.mod2, g.vocation, grade(false, g.mod2)) : null,
                    g.supreme >= 0 ? supremeText(g.supreme, grade(true, g.supreme)) : null};
            for (int b = 0; b < 3; b++) {
                if (bullets[b] == null) continue;
                // Only a socketed gem can show active (green) bullets.
                boolean active = g.equipped && GemData.modActive(g.quality, filled, b);
                screen.uiText((b == 2 ? "* " : "- ") + bullets[b], IN_X + 54, ty, 10, IN_W - 262,
                        active ? MainGameScreen.UI_GREEN : MainGameScreen.UI_MUTED, 1);
                ty -= 14;
            }
            // Two-by-two button grid starting at x 1024; these offsets must match the ones in
            // handleClick.
            float bxx = IN_X + IN_W - 206, by1 = ry + ROW_H - 32;
            screen.uiTabButton(bxx, by1, BTN_W, BTN_H, T.t(g.equipped ? "gem.remove" : "gem.socket"), false, 11);
            screen.uiTabButton(bxx + 82, by1, BTN_W, BTN_H, T.t(g.locked ? "gem.unlock" : "gem.lock"), false, 11);
            // While armed, the label changes to the confirm text for the 3 s window.
            screen.uiTabButton(bxx, by1 - 30, BTN_W, BTN_H, armed("switch" + g.id) ? T.t("gem.sure") : T.t("gem.domain"), false, 11);
            screen.uiTabButton(bxx + 82, by1 - 30, BTN_W, BTN_H, armed("break" + g.id) ? T.t("gem.sure") : T.t("gem.break"), false, 11);
        }
        // The scroll bar changes the list through the scroll(int) callback.
        screen.scrollBars.draw(IN_X + IN_W - 26, LIST_TOP - VISIBLE * ROW_H + 2, VISIBLE * ROW_H - 4,
                scroll, VISIBLE, list.size(), this::scroll);
        screen.uiText(T.t("gem.vessels_hint"), IN_X, LIST_TOP - VISIBLE * ROW_H + 2, 10, IN_W, MainGameScreen.UI_MUTED, 1);
    }

    /**
     * Row height for the grades tab, which shows nine rows.
     */
    private static final int ROW9 = 48;

    /**
     * A mod id missing from the snapshot's grade list counts as grade 0.
     */
    private int grade(boolean supreme, int id) {
        List<Integer> gs = supreme ? data.supremeGrades : data.basicGrades;
        return id >= 0 && id < gs.size() ? gs.get(id) : 0;
    }

    /**
     * Builds unique (kind, id) pairs across all gems in first-seen order. Kind 0 is basic and kind
     * 1 is supreme; the key kind*1000+id stays distinct while ids are below 1000. Two gems sharing
     * basic mod 5 produce one row.
     */
    private List<int[]> ownedMods() {
        java.util.LinkedHashSet<Long> seen = new java.util.LinkedHashSet<>();
        List<int[]> out = new ArrayList<>();
        for (NetworkHelper.GemInfo g : data.gems) {
            int[][] pairs = {{0, g.mod1}, {0, g.mod2}, {1, g.supreme}};
            for (int[] p : pairs) {
                if (p[1] < 0 || !seen.add(p[0] * 1000L + p[1])) continue;
                out.add(p);
            }
        }
        return out;
    }

    private void renderGrades(int vocation) {
        List<int[]> mods = ownedMods();
        screen.uiText(T.t("gem.grades_hint"), IN_X, LIST_TOP + 60, 11, IN_W, MainGameScreen.UI_MUTED, 1);
        final int visible = 9;
        scroll = Math.max(0, Math.min(scroll, Math.max(0, mods.size() - visible)));
        if (mods.isEmpty())
            screen.uiText(T.t("gem.grades_empty"), IN_X, LIST_TOP + 20, 12, IN_W, MainGameScreen.UI_MUTED, 1);
        for (int row = 0; row < visible && scroll + row < mods.size(); row++) {
            int[] m = mods.get(scroll + row);
            boolean sup = m[0] == 1; int g = grade(sup, m[1]);
            // Row 0 sits at 482 and each following row is 48 lower.
            float ry = LIST_TOP + 30f - (row + 1) * ROW9;
            screen.uiFill(IN_X, ry + 2, IN_W - 40, ROW9 - 4, 0, 0, 0, 0.28f);
            String name = sup ? supremeText(m[1], g) : modName(m[1]) + ": " + basicText(m[1], vocation, g);
            screen.uiText(name, IN_X + 8, ry + ROW9 - 6, 11, IN_W - 200, sup ? MainGameScreen.UI_GOLD : com.badlogic.gdx.graphics.Color.WHITE, 1);
            String info;
            // Grade 3 is the top grade. Below that, row g of the upgrade table gives the gold cost
            // (req[0]) and the fragment count (req[1]) for reaching g + 1.
            if (g >= 3) info = T.f("gem.grade_max", gradeName(g));
            else {
                long[] req = sup ? GemData.SUPREME_UPGRADE[g] : GemData.BASIC_UPGRADE[g];
                info = T.f(sup ? "gem.grade_next_greater" : "gem.grade_next_lesser",
                        gradeName(g), gradeName(g + 1), money(req[0]), req[1]);
            }
            screen.uiText(info, IN_X + 8, ry + ROW9 - 26, 10, IN_W - 200, MainGameScreen.UI_MUTED, 1);
            if (g < 3) {
                // The prefix keeps a basic and a supreme mod with the same id from sharing an arm
                // key, and keeps both apart from the switch/break keys.
                String key = (sup ? "sup" : "bas") + m[1];
                screen.uiTabButton(IN_X + IN_W - 150, ry + ROW9 - 38, 104, 28,
                        T.t(armed(key) ? "gem.sure" : "gem.improve"), false, 11);
            }
        }
        screen.scrollBars.draw(IN_X + IN_W - 26, LIST_TOP + 30 - 9 * ROW9 + 2, 9 * ROW9 - 4,
                scroll, visible, mods.size(), this::scroll);
    }

    /**
     * Expiry is purely time-based: render rechecks the clock every frame, so no timer is needed.
     */
    private boolean armed(String key) { return key.equals(armedKey) && System.currentTimeMillis() < armedUntil; }

    /** Arms an action; true on the confirming click within 3 s. */
    private boolean confirm(String key) {
        // The second click within the window disarms and confirms; any other click arms or re-arms
        // for 3 s.
        if (armed(key)) { armedKey = null; return true; }
        armedKey = key; armedUntil = System.currentTimeMillis() + 3000;
        return false;
    }

    /**
     * Tab and close areas are checked before the loading guard so the panel can be left while
     * waiting. Every path returns true, so all clicks that reach here are consumed.
     */
    boolean handleClick(Vector3 mouse) {
        float tabY = LIST_TOP + 100;
        // Wheel tab: leaves the atelier without the close callback.
        if (screen.inRect(mouse, IN_X + 410, tabY, 120, 32)) { close(); return true; }
        // Unlike the wheel tab, this path also runs the close callback.
        if (screen.inRect(mouse, PANEL_X + PANEL_W - 20 - 120, PANEL_Y + 4, 120, 30)) { close(); onClose.run(); return true; }
        if (screen.inRect(mouse, IN_X, tabY, 120, 32)) { gradesTab = false; scroll = 0; return true; }
        if (screen.inRect(mouse, IN_X + 128, tabY, 120, 32)) { gradesTab = true; scroll = 0; return true; }
        // Click-through hygiene: while the snapshot loads, swallow everything.
        if (data == null) return true;
        if (gradesTab) return clickGrades(mouse);

        for (int q = 0; q < 3; q++)
            if (screen.inRect(mouse, IN_X + q * 178, LIST_TOP + 56, 170, 34)) {
                // Op 1 carries the quality tier in value and no gem id; it is sent even when none
                // are owned.
                request(1, 0, q); return true;
            }
        for (int f = 0; f < 5; f++)
            if (screen.inRect(mouse, IN_X + f * 106, LIST_TOP + 14, 100, 28)) {
                filter = f - 1; scroll = 0; return true;
            }
        List<NetworkHelper.GemInfo> list = visible();
        for (int row = 0; row < VISIBLE && scroll + row < list.size(); row++) {
            NetworkHelper.GemInfo g = list.get(scroll + row);
            float ry = LIST_TOP - (row + 1) * ROW_H;
            float bxx = IN_X + IN_W - 206, by1 = ry + ROW_H - 32;
            if (screen.inRect(mouse, bxx, by1, BTN_W, BTN_H)) {
                // The current snapshot decides the action: a socketed gem sends op 6 and any other
                // sends op 5.
                request(g.equipped ? 6 : 5, g.id, 0);
                return true;
            }
            if (screen.inRect(mouse, bxx + 82, by1, BTN_W, BTN_H)) {
                request(2, g.id, 0);
                return true;
            }
            if (screen.inRect(mouse, bxx, by1 - 30, BTN_W, BTN_H)) {
                // The first click shows the switch cost for the gem's quality; only a second click
                // on the same gem within 3 s sends op 4.
                if (confirm("switch" + g.id)) request(4, g.id, 0);
                else flash(T.f("gem.confirm_domain", money(GemData.SWITCH_COST[g.quality])));
                return true;
            }
            if (screen.inRect(mouse, bxx + 82, by1 - 30, BTN_W, BTN_H)) {
                if (confirm("break" + g.id)) request(3, g.id, 0);
                else flash(T.t("gem.confirm_break"));
                return true;
            }
        }
        // Clicks on empty space inside the panel are still consumed.
        return true;
    }

    private boolean clickGrades(Vector3 mouse) {
        List<int[]> mods = ownedMods();
        final int visible = 9;
        for (int row = 0; row < visible && scroll + row < mods.size(); row++) {
            int[] m = mods.get(scroll + row);
            float ry = LIST_TOP + 30f - (row + 1) * ROW9;
            if (screen.inRect(mouse, IN_X + IN_W - 150, ry + ROW9 - 38, 104, 28)) {
                boolean sup = m[0] == 1;
                // Basic upgrades send op 7 and supreme upgrades op 8, with the mod id in value and
                // gem id 0.
                if (confirm((sup ? "sup" : "bas") + m[1]))
                    request(sup ? 8 : 7, 0, m[1]);
                else flash(T.t("gem.confirm_improve"));
                return true;
            }
        }
        return true;
    }

    /**
     * Clamps only at zero; the upper bound is applied on the next render.
     */
    void scroll(int dir) { scroll = Math.max(0, scroll + dir); }

    /**
     * Confirm prompts last 3 s, matching the arm window, compared with 4 s for server messages.
     */
    private void flash(String m) { message = m; messageUntil = System.currentTimeMillis() + 3000; }

    // ===== Grade-aware text builders

    private static String gradeName(int g) { return T.t("sh.gem.grade." + GemData.clampGrade(g)); }

    /**
     * Invalid ids give "-"; otherwise the model's own name is passed to T.or as the fallback.
     */
    private static String modName(int id) {
        return id >= 0 && id < GemData.BASIC.size()
                ? T.or("sh.gem.mod." + id, GemData.BASIC.get(id).name) : "-";
    }

    private static String elementLabel(String elementId) {
        return T.or("sh.gem.el." + elementId.toLowerCase(java.util.Locale.ROOT),
                GemData.elementLabel(elementId));
    }

    /**
     * vocationStats gives hp, mana and speed for this vocation and grade, and only positive values
     * are listed. Mod 30 shows a mitigation percentage in place of element resistances.
     */
    private static String basicText(int id, int vocation, int g) {
        if (id < 0 || id >= GemData.BASIC.size()) return "-";
        GemData.Basic m = GemData.BASIC.get(id);
        List<String> parts = new ArrayList<>();
        int[] v = GemData.vocationStats(m, vocation, g);
        if (v[0] > 0) parts.add(T.f("sh.gem.part.hp", v[0]));
        if (v[1] > 0) parts.add(T.f("sh.gem.part.mana", v[1]));
        if (v[2] > 0) parts.add(T.f("sh.gem.part.speed", v[2]));
        if (id == 30) parts.add(T.f("sh.gem.part.mitigation", pct(GemData.scaled(m.val1, g))));
        else {
            if (m.res1 != null) parts.add(T.f("sh.gem.part.res", signed(GemData.scaled(m.val1, g)), elementLabel(m.res1)));
            if (m.res2 != null) parts.add(T.f("sh.gem.part.res", signed(GemData.scaled(m.val2, g)), elementLabel(m.res2)));
        }
        return String.join(", ", parts);
    }

    /**
     * Kinds 0-3 store hundredths of a percent, so a value of 250 prints as "2.5". Kind 7 is
     * milliseconds passed to cooldownText, and kind 8 prints as a whole number.
     */
    private static String supremeText(int id, int g) {
        if (id < 0 || id >= GemData.SUPREME.size()) return "-";
        GemData.Supreme s = GemData.SUPREME.get(id);
        double val = GemData.supremeValue(s, g); String v = fmt(val);
        switch (s.kind) {
            case 0: return T.f("sh.gem.sup.dodge", fmt(val / 100.0));
            case 1: return T.f("sh.gem.sup.crit_damage", fmt(val / 100.0));
            case 2: return T.f("sh.gem.sup.life_leech", fmt(val / 100.0));
            case 3: return T.f("sh.gem.sup.mana_leech", fmt(val / 100.0));
            case 4: return T.f("sh.gem.sup.spell_damage", WheelNames.of(s.spell), v);
            case 5: return T.f("sh.gem.sup.spell_crit", WheelNames.of(s.spell), v);
            case 6: return T.f("sh.gem.sup.spell_heal", WheelNames.of(s.spell), v);
            case 7: return T.f("sh.gem.sup.spell_cooldown", WheelNames.of(s.spell), cooldownText((long) val));
            case 8: return T.f("sh.gem.sup.revelation", T.t("sh.wheel.domain_name." + s.domain), (int) val);
            default: return "-";
        }
    }

    /**
     * Negative values already carry their minus sign from pct.
     */
    private static String signed(int v) { return (v >= 0 ? "+" : "") + pct(v); }

    /**
     * Hundredths to percent: 300 gives "3%", 250 gives "2.5%" and 1234 gives "12.3%".
     */
    private static String pct(int v) {
        double p = v / 100.0;
        return (p == Math.floor(p) ? String.valueOf((int) p) : String.format(java.util.Locale.US, "%.1f", p)) + "%";
    }

    /**
     * Whole numbers print without a decimal; others use two places with trailing zeros and any
     * bare point removed, so 2.5 gives "2.5".
     */
    private static String fmt(double d) {
        if (d == Math.floor(d)) return String.valueOf((long) d);
        String s = String.format(java.util.Locale.US, "%.2f", d);
        return s.replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    /**
     * Both branches truncate: 90000 gives "1 min" and 45000 gives "45s".
     */
    private static String cooldownText(long ms) {
        return ms >= 60000 ? (ms / 60000) + " min" : (ms / 1000) + "s";
    }
}
