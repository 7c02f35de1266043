/*
 * Drives the staff dashboard: a modal panel with item-creation, teleport and view tabs, plus a
 * slim bar for following one player after the panel closes. Each action goes to the server as a
 * request packet naming an action and an optional player name, and every dashboard reply passes
 * through onPacket. onPacket replaces the player list and status message, and starts or ends the
 * view. While the panel is open, render asks for the player list every three seconds. The view
 * bar's character overlay polls every two seconds on the same refresh countdown. The scroll offset
 * is also shared, and is reset whenever the tab or search term changes.
 */
package com.renrarel.client.screens;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector3;
import com.renrarel.client.i18n.T;
import com.renrarel.shared.NetworkHelper;
import com.renrarel.shared.models.MobInfo;
import com.renrarel.shared.models.StaffRole;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** GM Dashboard panel: the "Create" tab (item search over the client's item
 *  templates + create by id), the "Teleport" tab (goto/bring/rollback) and the
 *  "View" tab (follow a player). Requests go out as GmDashboardRequestPacket,
 *  replies arrive as GmDashboardPacket. */
class GmDashboardPanel {

    /**
     * Panel rectangle in the 1280x720 UI space that render dims; with Y 60 and H 600, TOP is 660
     * and the tab row sits at 610.
     */
    private static final float X = 140, Y = 60, W = 1000, H = 600;
    private static final float TOP = Y + H;
    private static final float TAB_W = 160, TAB_H = 32, TAB_Y = Y + H - 50;
    private static final float CLOSE_S = 32f;
    private static final float ROW_H = 34f;
    private static final int ROWS = 12;
    /**
     * Bounds of the view bar, from 380 to 900 across and 672 to 712 up, so it hugs the top edge
     * above the panel.
     */
    private static final float VB_X = 380, VB_Y = 672, VB_W = 520, VB_H = 40;
    /**
     * Indices match the tab field; index 0 is skipped for staff without the ECONOMY permission.
     */
    private static final String[] TABS = {"gm.tab.create", "gm.tab.teleport",
                                          "gm.tab.view"};

    private static final Color GOLD = MainGameScreen.UI_GOLD;
    private static final Color MUTED = MainGameScreen.UI_MUTED;
    private static final Color GREEN = MainGameScreen.UI_GREEN;
    private static final Color RED = MainGameScreen.UI_RED;

    /**
     * Host screen that supplies drawing, hit tests, item templates and the server connection.
     */
    private final MainGameScreen s;
    private boolean open;
    private int tab;                                  // 0 create, 1 teleport, 2 view
    /**
     * Replaced wholesale by each dashboard reply, so it only holds the server's latest list.
     */
    private final List<NetworkHelper.GmPlayerEntry> players = new ArrayList<>();
    /**
     * Index of the first visible row in whichever list the current tab shows.
     */
    private int scroll;
    private String message;
    private boolean messageOk;
    /**
     * Countdown in seconds to the next poll; reset to 3 for the player list and 2 for the
     * character overlay.
     */
    private float refresh;
    private final StringBuilder search = new StringBuilder();
    private final StringBuilder amount = new StringBuilder("1");
    private int focus;                                // 0 search, 1 amount
    private final List<NetworkHelper.ItemTemplate> found = new ArrayList<>();
    /**
     * Last normalized search term; it starts null, so the first refreshFound call always builds
     * the list.
     */
    private String foundFor;
    /**
     * Template id of the chosen row; 0 means nothing is chosen and disables the create button.
     */
    private int selectedItem;

    // GM view mode: the player currently being followed.
    private int viewEntityId = -1;
    private String viewName;
    private int viewZ;
    /**
     * Seconds the followed entity has been absent; it is cleared whenever the entity is seen.
     */
    private float missing;

    // Full character overview of the viewed player (STATUS/INVENTORY).
    private boolean configOpen;
    private NetworkHelper.CharacterInfo viewInfo;

    GmDashboardPanel(MainGameScreen screen) { this.s = screen; }

    boolean isOpen() { return open; }
    boolean viewing() { return viewEntityId >= 0; }
    int viewEntityId() { return viewEntityId; }
    int viewZ() { return viewZ; }

    /**
     * Staff without ECONOMY start on the teleport tab, so the create tab is neither drawn nor
     * clickable for them.
     */
    private int firstTab() { return s.staffCan(StaffRole.Perm.ECONOMY) ? 0 : 1; }

    void open() {
        open = true;
        // Moves a remembered tab that the current role may not use onto the first allowed one.
        if (tab < firstTab()) tab = firstTab();
        scroll = 0;
        request("PLAYERS", null);
    }
    void close() { open = false; }
    /** True while open on the create (item search) tab: keyboard input goes
     *  to the panel. */
    boolean capturing() { return open && tab == 0; }

    private void request(String action, String target) {
        NetworkHelper.GmDashboardRequestPacket p = new NetworkHelper.GmDashboardRequestPacket();
        p.action = action;
        p.target = target;
        s.sendToServer(p);
    }

    boolean onPacket(Object o) {
        // Returning false lets the caller pass any other packet type on to other handlers.
        if (!(o instanceof NetworkHelper.GmDashboardPacket)) return false;
        NetworkHelper.GmDashboardPacket p = (NetworkHelper.GmDashboardPacket) o;
        // A reply without a list empties the table rather than keeping the old rows.
        players.clear();
        if (p.players != null) players.addAll(p.players);
        // A reply without a message keeps the previous message and its colour on screen.
        if (p.message != null) {
            message = p.message;
            messageOk = p.ok;
        }
        if ("VIEW".equals(p.action) && p.ok) {
            viewEntityId = p.viewEntityId;
            viewName = p.viewName;
            viewZ = p.viewZ;
            missing = 0f;
            // A successful VIEW closes the panel so only the view bar stays up.
            close();
        } else if ("VIEW_STOP".equals(p.action)) {
            // VIEW_STOP ends the view whether or not the server marks it ok.
            viewEntityId = -1;
            configOpen = false;
            viewInfo = null;
            if (p.message != null) s.notifyStatus(p.message, GOLD);
        } else if ("VIEW_CONFIG".equals(p.action) && p.viewInfo != null) {
            viewInfo = p.viewInfo;
        }
        return true;
    }

    /** Called with the viewed entity's presence (null = missing): keeps the
     *  view level in sync and stops the view once the entity has been gone
     *  for more than 3 seconds. */
    void followView(float delta, MobInfo info) {
        if (!viewing()) return;
        if (info != null) {
            viewZ = info.z;
            missing = 0f;
        } else if ((missing += delta) > 3f) {
            request("VIEW_STOP", null);
            viewEntityId = -1;
            configOpen = false;
        }
    }

    void render(float delta) {
        if (viewing()) renderViewBar(delta);
        if (!open) return;
        // The first render after construction polls at once, because the countdown starts at zero.
        if ((refresh -= delta) <= 0f) { refresh = 3f; request("PLAYERS", null); }

        s.uiFill(0, 0, 1280, 720, 0, 0, 0, 0.55f);
        s.uiPanel(X, Y, W, H);
        s.uiText(T.t("gm.title"), X + 24, TOP - 18, 16f, 200, GOLD, 1f);
        int firstTab = firstTab();
        // Tabs sit 168 px apart from X+200, shifted so the first allowed tab takes the first slot;
        // handleClick uses the same formula.
        for (int i = firstTab; i < TABS.length; i++)
            s.uiTabButton(X + 200 + (i - firstTab) * (TAB_W + 8), TAB_Y, TAB_W, TAB_H,
                    T.t(TABS[i]), i == tab, 13f);
        s.uiTabButton(X + W - 48, TAB_Y, CLOSE_S, CLOSE_S, "X", false, 13f);

        if (tab == 0) renderCreate();
        else renderPlayers();

        if (message != null)
            s.uiText(message, X + 24, Y + 30, 13f, W - 48, messageOk ? GREEN : RED, 1f);
    }

    private void renderCreate() {
        // fy is 558, the same origin that clickCreate uses for hit tests.
        float fx = X + 24, fy = TOP - 102;
        field(T.t("gm.search"), search.toString(),
                fx, fy, 420, focus == 0);
        field(T.t("gm.amount"), amount.toString(),
                fx + 440, fy, 140, focus == 1);
        s.uiTabButton(X + W - 184, fy, 160, ROW_H, T.t("gm.tab.create"),
                selectedItem > 0, 13f);

        // Called every frame, but it only rebuilds when the search text changes.
        refreshFound();
        float listY = fy - 20;
        // With 30 matches and scroll 25, this gives min(12, 5) = 5 rows.
        int visible = Math.min(ROWS, Math.max(0, found.size() - scroll));
        for (int i = 0; i < visible; i++) {
            NetworkHelper.ItemTemplate t = found.get(scroll + i);
            float ry = listY - (i + 1) * ROW_H;
            boolean selected = t.id == selectedItem;
            s.uiFill(fx, ry, W - 48, ROW_H - 4, selected ? 0.35f : 0f,
                    selected ? 0.30f : 0f, selected ? 0.10f : 0f, selected ? 0.6f : 0.25f);
            s.uiItemIcon(t.id, fx + 6, ry + 3, 24);
            s.uiText(t.name, fx + 40, ry + ROW_H - 10, 13f, W - 480, Color.WHITE, 1f);
            s.uiText("id " + t.id + (t.type != null ? "  " + t.type : ""),
                    fx + 600, ry + ROW_H - 10, 12f, 300, MUTED, 1f);
        }
        s.scrollBars.draw(X + W - 18, listY - ROWS * ROW_H, ROWS * ROW_H - 4,
                scroll, ROWS, found.size(), this::scrollRows);
        if (found.isEmpty())
            s.uiText(T.t("gm.no_items"), fx, listY - 30, 13f, 400, MUTED, 1f);
        else
            s.uiTextR(T.f("gm.range", scroll + 1,
                    scroll + visible, found.size()),
                    X + W - 24, Y + 56, 11f, 400, MUTED, 1f);
    }

    private void field(String label, String value, float x, float y, float w,
            boolean active) {
        s.uiText(label, x, y + 50, 11f, w, MUTED, 1f);
        s.uiFill(x, y, w, 34, 0.03f, 0.035f, 0.05f, 0.95f);
        s.drawOutlineBox(x, y, w, 34, 1f, active ? GOLD : MUTED);
        // The cursor is drawn during the first half of each wall-clock second, so it blinks once
        // per second.
        boolean blink = active && System.currentTimeMillis() % 1000 < 500;
        s.uiText(value + (blink ? "|" : ""), x + 8, y + 24, 13f, w - 16, Color.WHITE, 1f);
    }

    /** Substring name (or exact id) search over the client's item templates;
     *  empty term = everything. Sorted by name. */
    private void refreshFound() {
        // Trimming and lowercasing make " Sword" and "sword" the same term, so the cache check
        // below skips needless rebuilds.
        String term = search.toString().trim().toLowerCase(Locale.ROOT);
        if (term.equals(foundFor)) return;
        foundFor = term;
        found.clear();
        // Scroll goes back to the top because the old offset may exceed the new match count.
        scroll = 0;
        for (NetworkHelper.ItemTemplate t : s.allItemTemplates()) {
            if (t == null || t.name == null) continue;
            // The term "42" matches id 42 exactly, and also every name containing "42".
            if (term.isEmpty() || t.name.toLowerCase(Locale.ROOT).contains(term)
                    || String.valueOf(t.id).equals(term))
                found.add(t);
        }
        found.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
    }

    /** Connected-players list with goto/bring/rollback buttons on the
     *  teleport tab or a view button on the view tab. */
    private void renderPlayers() {
        // top is 572; clickPlayers repeats these offsets, so both must change together.
        float lx = X + 24, rx = X + 324, top = TOP - 88;
        s.uiText(T.t("gm.col.player"), lx, top + 14, 12f, 300, GOLD, 1f);
        s.uiText(T.t("gm.col.position"), rx, top + 14, 12f, 200, GOLD, 1f);
        int visible = Math.min(ROWS, Math.max(0, players.size() - scroll));
        s.scrollBars.draw(X + W - 18, top - ROWS * ROW_H, ROWS * ROW_H - 4,
                scroll, ROWS, players.size(), this::scrollRows);
        for (int i = 0; i < visible; i++) {
            NetworkHelper.GmPlayerEntry e = players.get(scroll + i);
            float ry = top - (i + 1) * ROW_H;
            s.uiFill(lx, ry, W - 48, ROW_H - 4, 0f, 0f, 0f, 0.25f);
            s.uiText(T.f("gm.name_lv", e.name, e.level),
                    lx + 8, ry + ROW_H - 10, 13f, 280, Color.WHITE, 1f);
            s.uiText(e.x + ", " + e.y + ", " + e.z, rx, ry + ROW_H - 10, 12f, 200, MUTED, 1f);
            if (tab == 1) {
                s.uiTabButton(X + W - 400, ry + 1, 110, ROW_H - 6,
                        T.t("gm.goto"), false, 11f);
                s.uiTabButton(X + W - 284, ry + 1, 110, ROW_H - 6,
                        T.t("gm.bring"), false, 11f);
                // The rollback button is drawn highlighted when the entry's rollback flag is set.
                s.uiTabButton(X + W - 28 - 140, ry + 1, 140, ROW_H - 6,
                        T.t("gm.rollback"), e.rollback, 11f);
            } else {
                s.uiTabButton(X + W - 28 - 140, ry + 1, 140, ROW_H - 6,
                        T.t("gm.tab.view"), false, 11f);
            }
        }
        if (players.isEmpty())
            s.uiText(T.t("gm.nobody"), lx, top - 26, 13f, 400, MUTED, 1f);
        if (tab == 1)
            s.uiText(T.t("gm.rollback_hint"),
                    lx, Y + 56, 11f, W - 48, MUTED, 1f);
    }

    /** Slim command bar at the top while viewing, so the staff member can
     *  stop the view at any time. */
    private void renderViewBar(float delta) {
        float w = VB_W, bx = VB_X, by = VB_Y;
        s.uiFill(bx, by, w, VB_H, 0.02f, 0.03f, 0.05f, 0.85f);
        s.drawOutlineBox(bx, by, w, VB_H, 1f, GOLD);
        s.uiText(T.f("gm.viewing", viewName != null ? viewName : "?"),
                bx + 12, by + 27, 13f, 240, GOLD, 1f);
        s.uiTabButton(bx + w - 236, by + 5, 110, 30,
                T.t("gm.config"), configOpen, 12f);
        s.uiTabButton(bx + w - 118, by + 5, 106, 30,
                T.t("gm.stop"), false, 12f);

        if (configOpen) {
            // Asks for the viewed player by name; clicking config zeroes the countdown, so the
            // first poll goes out on the next frame.
            if ((refresh -= delta) <= 0f) { refresh = 2f; request("VIEW_CONFIG", viewName); }
            renderViewConfig();
        }
    }

    /** Overlay with the viewed player's character sheet. */
    private void renderViewConfig() {
        s.uiPanel(X + 60, Y + 10, W - 120, H - 40);
        NetworkHelper.CharacterInfo c = viewInfo;
        if (c == null) {
            // Shown until the first VIEW_CONFIG reply fills viewInfo.
            s.uiTextC(T.t("gm.loading"), X + W / 2,
                    Y + 290, 14f, 300, MUTED, 1f);
            return;
        }
        float sx = X + 84, sy = TOP - 60;
        s.uiText(T.t("gm.status"), sx, sy, 14f, 300, GOLD, 1f);
        float rowY = sy;
        // Each pair is a label and a value, drawn 28 px apart down the left column.
        String[][] rows = {
            {T.t("gm.st.name"),
             c.name + (c.role != null && !"PLAYER".equalsIgnoreCase(c.role)
                     ? " (" + c.role + ")" : "")},
            {T.t("gm.st.level"), T.f("gm.st.level_val",
                    c.level, AnalyzerPanel.num(c.experience))},
            {T.t("gm.st.vocation"), c.className != null ? c.className : "-"},
            {"HP", c.hp + " / " + c.maxHp},
            {T.t("gm.st.mana"), c.mp + " / " + c.maxMp},
            {T.t("gm.st.magic"), String.valueOf(c.skillMagic)},
            {T.t("gm.st.melee_dist"),
             c.skillMelee + " / " + c.skillDistance},
            {T.t("gm.st.defense"), String.valueOf(c.skillDefense)},
            {T.t("gm.st.speed"), String.valueOf(c.speed)},
            {T.t("gm.st.capacity"), Math.round(c.cap) + " / "
                    + Math.round(c.maxCap)},
            {T.t("gm.st.gold"), AnalyzerPanel.num(c.gold)},
            {T.t("gm.st.position"), Math.round(c.x) + ", "
                    + Math.round(c.y) + ", " + c.z},
            {T.t("gm.st.stamina"), (c.staminaSeconds / 3600)
                    + "h" + String.format("%02d", (c.staminaSeconds / 60) % 60)},
        };
        for (String[] row : rows) {
            rowY -= 28;
            s.uiText(row[0], sx, rowY, 12f, 160, MUTED, 1f);
            s.uiText(row[1], sx + 170, rowY, 12f, 230, Color.WHITE, 1f);
        }
        float ix = X + 500, iy = TOP - 60, slot = 42, pad = 4;
        s.uiText(T.f("gm.inventory", c.inventory != null
                ? c.inventory.size() : 0), ix, iy, 14f, 400, GOLD, 1f);
        int i = 0;
        if (c.inventory != null) for (NetworkHelper.ItemInfo it : c.inventory) {
            // Caps the grid at 90 slots, ten rows of nine, while the heading still shows the full
            // count.
            if (i >= 90) break;
            // Slot 10 lands in column 1 of the second row, each cell stepping 46 px.
            float cx = ix + (i % 9) * (slot + pad);
            float cy = iy - 24 - (i / 9 + 1) * (slot + pad);
            s.uiFill(cx, cy, slot, slot, 0f, 0f, 0f, 0.35f);
            s.uiItemIcon(it.templateId, cx + 5, cy + 5, slot - 10);
            if (it.count > 1)
                s.uiTextR(String.valueOf(it.count), cx + slot + pad - 6, cy + 14, 10f, slot + pad,
                        Color.WHITE, 1f);
            i++;
        }
    }

    /**
     * Returns true when the click is consumed, so the game world does not act on it.
     */
    boolean handleClick(Vector3 u) {
        if (viewing()) {
            float w = VB_W, bx = VB_X, by = VB_Y;
            if (s.inRect(u, bx, by, w, VB_H)) {
                if (s.inRect(u, bx + w - 236, by + 5, 110, 30)) {
                    configOpen = !configOpen;
                    refresh = 0f;     // fetch right away
                    // Dropping the data on close makes the next open show loading until fresh data
                    // arrives.
                    if (!configOpen) viewInfo = null;
                } else if (s.inRect(u, bx + w - 118, by + 5, 106, 30))
                    request("VIEW_STOP", null);
                return true;
            }
            // While the config overlay is up it captures all clicks.
            if (configOpen) return true;
        }
        // With the panel closed, clicks are swallowed only while a view is active.
        if (!open) return viewing();
        if (!s.inRect(u, X, Y, W, H)) return true;     // modal: swallow
        // Hit boxes use the same layout as the tab loop in render, so the two stay aligned.
        for (int i = firstTab(); i < TABS.length; i++)
            if (s.inRect(u, X + 200 + (i - firstTab()) * (TAB_W + 8), TAB_Y, TAB_W, TAB_H)) {
                tab = i;
                // Switching tabs resets scroll, since the two lists differ in length.
                scroll = 0;
                message = null;
                return true;
            }
        if (s.inRect(u, X + W - 48, TAB_Y, CLOSE_S, CLOSE_S)) { close(); return true; }

        if (tab == 0) clickCreate(u);
        else clickPlayers(u);
        return true;
    }

    private void clickCreate(Vector3 u) {
        float fx = X + 24, fy = TOP - 102;
        if (s.inRect(u, fx, fy, 420, 34)) { focus = 0; return; }
        if (s.inRect(u, fx + 440, fy, 140, 34)) { focus = 1; return; }
        // Create only fires when a template is selected, matching the highlight in renderCreate.
        if (s.inRect(u, X + W - 184, fy, 160, ROW_H) && selectedItem > 0) {
            NetworkHelper.GmDashboardRequestPacket p = new NetworkHelper.GmDashboardRequestPacket();
            p.action = "CREATE";
            p.templateId = selectedItem;
            // An empty amount field fails to parse and falls back to 1.
            try { p.amount = Integer.parseInt(amount.toString().trim()); }
            catch (NumberFormatException ignored) { p.amount = 1; }
            s.sendToServer(p);
            return;
        }
        float listY = fy - 20;
        int visible = Math.min(ROWS, Math.max(0, found.size() - scroll));
        // Walks only the visible rows, computed as in renderCreate, so the hit boxes match what
        // was drawn.
        for (int i = 0; i < visible; i++) {
            float ry = listY - (i + 1) * ROW_H;
            if (s.inRect(u, fx, ry, W - 48, ROW_H - 4)) {
                selectedItem = found.get(scroll + i).id;
                return;
            }
        }
    }

    private void clickPlayers(Vector3 u) {
        float top = TOP - 88;
        int visible = Math.min(ROWS, Math.max(0, players.size() - scroll));
        // Each request names its target player, not the entity id.
        for (int i = 0; i < visible; i++) {
            NetworkHelper.GmPlayerEntry e = players.get(scroll + i);
            float ry = top - (i + 1) * ROW_H;
            if (tab == 1) {
                if (s.inRect(u, X + W - 400, ry + 1, 110, ROW_H - 6)) request("GOTO", e.name);
                else if (s.inRect(u, X + W - 284, ry + 1, 110, ROW_H - 6)) request("BRING", e.name);
                else if (s.inRect(u, X + W - 28 - 140, ry + 1, 140, ROW_H - 6)) request("ROLLBACK", e.name);
            } else if (s.inRect(u, X + W - 28 - 140, ry + 1, 140, ROW_H - 6))
                request("VIEW", e.name);
        }
    }

    void scroll(int amount) {
        // One wheel step moves three rows.
        scrollRows(amount * 3);
    }

    private void scrollRows(int delta) {
        int total = tab == 0 ? found.size() : players.size();
        // Clamps to [0, total - 12]: 30 entries allow scroll up to 18, and 5 entries pin it at 0.
        scroll = Math.max(0, Math.min(Math.max(0, total - ROWS), scroll + delta));
    }

    void keyTyped(char character) {
        // Backspace, tab and other control keys are handled in keyDown instead of being appended.
        if (character == '\b' || character == '\n' || character == '\r'
                || character == '\t' || Character.isISOControl(character)) return;
        // Search is capped at 40 characters; amount takes up to 7 digits and nothing else.
        if (focus == 0 && search.length() < 40) search.append(character);
        else if (focus == 1 && amount.length() < 7 && Character.isDigit(character))
            amount.append(character);
    }

    boolean keyDown(int keycode) {
        // Once open, every key is consumed, even ones the panel ignores.
        if (!open) return false;
        if (keycode == Input.Keys.ESCAPE) { close(); return true; }
        if (tab == 0) {
            // Flips focus between 0 (search) and 1 (amount).
            if (keycode == Input.Keys.TAB) focus = 1 - focus;
            else if (keycode == Input.Keys.BACKSPACE) {
                // Backspace edits whichever field has focus and does nothing on an empty one.
                StringBuilder target = focus == 0 ? search : amount;
                if (target.length() > 0) target.setLength(target.length() - 1);
            }
        }
        return true;
    }
}
