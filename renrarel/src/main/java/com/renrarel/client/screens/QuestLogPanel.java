package com.renrarel.client.screens;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.FloatArray;
import com.renrarel.client.i18n.T;
import com.renrarel.shared.NetworkHelper;

import java.util.ArrayList;
import java.util.List;

/** The quest log panel: the player's quests on the left, and the selected
 *  quest's mission chain with its descriptions on the right. A mission can be
 *  tracked or untracked from here; tracked missions are shown by
 *  renderTracker(). */
class QuestLogPanel {
    /**
     * Layout is in HUD units with y up: TOP = 535, the left list starts at x 60, and the right
     * pane starts at x 440 and is 780 wide.
     */
    private static final float X = 40, Y = 55, W = 1200, H = 480, TOP = Y + H;
    private static final float L_X = X + 20, L_W = 360, R_X = X + 400, R_W = W - 420;

    /**
     * Row r starts at LIST_TOP - (r + 1) * ROW_H. ROW_H divides the space from LIST_TOP down to
     * the top of the page stepper (Y + 14, 28 tall) into the ten rows, so row 9 ends above it.
     */
    private static final float LIST_TOP = TOP - 60f, ROW_H = (LIST_TOP - (Y + 14f + 28f)) / 10;
    private static final int ROWS = 10;
    private static final float TRACK_W = 110f, TRACK_H = 28f;

    // The tracked-missions overlay, drawn by renderTracker().
    private static final float T_W = 250f, T_X = 1280f - T_W - 8f, T_TOP = 600f;

    private static final Color GOLD = MainGameScreen.UI_GOLD;
    private static final Color MUTED = MainGameScreen.UI_MUTED;
    private static final Color GREEN = MainGameScreen.UI_GREEN;
    private final MainGameScreen s;

    private NetworkHelper.QuestLogPacket log;
    private NetworkHelper.QuestLinePacket line;
    private int selected = -1;
    private int page;

    // Clickable Track/Untrack hit boxes, rebuilt every render.
    private static final int MAX_TRACK_BTNS = 32;
    private final float[] btnX = new float[MAX_TRACK_BTNS], btnY = new float[MAX_TRACK_BTNS];
    private final int[] btnQuest = new int[MAX_TRACK_BTNS], btnMission = new int[MAX_TRACK_BTNS];
    private final boolean[] btnTrack = new boolean[MAX_TRACK_BTNS];
    private int btnCount;

    // Wrapped-description cache, keyed by packet identity so the text is
    // wrapped once per packet instead of every frame.
    private NetworkHelper.QuestLinePacket descFor;
    private final List<List<String>> descLines = new ArrayList<>();
    private String lineTitle;

    QuestLogPanel(MainGameScreen s) { this.s = s; }

    void onOpen() {
        s.sendToServer(new NetworkHelper.QuestLogRequestPacket());
        // This refreshes a selection kept from an earlier opening of the panel; on a first
        // opening, onPacket() makes the selection instead.
        if (selected > 0) requestLine(selected);
    }

    private void requestLine(int questId) {
        NetworkHelper.QuestLineRequestPacket r = new NetworkHelper.QuestLineRequestPacket();
        r.questId = questId;
        s.sendToServer(r);
    }

    boolean onPacket(Object object) {
        if (object instanceof NetworkHelper.QuestLogPacket) {
            log = (NetworkHelper.QuestLogPacket) object;
            // The first quest is auto-selected only while nothing is selected yet.
            if (selected < 0 && !log.quests.isEmpty()) { selected = log.quests.get(0).id; requestLine(selected); }
            return true;
        }
        if (object instanceof NetworkHelper.QuestLinePacket) {
            NetworkHelper.QuestLinePacket p = (NetworkHelper.QuestLinePacket) object;
            // A chain that arrives after the selection has moved on is dropped.
            if (p.questId == selected) line = p;
            return true;
        }
        if (object instanceof NetworkHelper.QuestTrackerPacket) {
            tracker = (NetworkHelper.QuestTrackerPacket) object;
            return true;
        }
        return false;
    }

    /**
     * page is clamped only at 0 here; render() clamps the upper end once the page count is known.
     */
    void scroll(int deltaY) { page = Math.max(0, page + deltaY); }

    /** Greedy word-wrap to {@code maxW} px at glyph size {@code px}. */
    private List<String> wrap(String text, float px, float maxW) {
        List<String> out = new ArrayList<>();
        if (text == null || text.isEmpty()) return out;
        StringBuilder cur = new StringBuilder();
        // The text is split on single spaces, so a run of spaces produces empty words.
        for (String word : text.split(" ")) {
            String next = cur.length() == 0 ? word : cur + " " + word;
            // The cur check puts a word wider than maxW on its own line, instead of emitting an
            // empty line before it.
            if (s.uiTextW(next, px) > maxW && cur.length() > 0) {
                out.add(cur.toString());
                cur = new StringBuilder(word);
            } else {
                cur = new StringBuilder(next);
            }
        }
        if (cur.length() > 0) out.add(cur.toString());
        return out;
    }

    /** Build the pre-wrapped right-pane descriptions once per received packet. */
    private void ensureDesc() {
        // The comparison is by identity: any new packet object, or line being set to null,
        // rebuilds the cache.
        if (descFor == line) return;
        descFor = line;
        descLines.clear();
        // A null title makes render() fall back to the generic missions label.
        lineTitle = (line != null && line.name != null) ? line.name.toUpperCase() : null;
        if (line == null) return;
        for (NetworkHelper.QuestMissionInfo m : line.missions)
            descLines.add(wrap(m.description, 10, R_W - 30));
    }

    /** "page/pages" label string cached by the page numbers — the footer shows
     *  it every frame, but it only changes on scroll. */
    private int pageLabelPage = -1, pageLabelPages = -1;
    private String pageLabel = "";

    private String pageLabel(int page, int pages) {
        // For example, page 0 of 3 gives "1/3".
        if (page != pageLabelPage || pages != pageLabelPages) { pageLabelPage = page; pageLabelPages = pages; pageLabel = (page + 1) + "/" + pages; }
        return pageLabel;
    }

    void render() {
        // handleClick() tests against the buttons recorded by the latest render, so the list
        // starts empty each frame.
        btnCount = 0;
        s.uiPanel(X, Y, W, H);
        s.uiPanelTitle(X, TOP, W, T.t("title.quest_log"));

        // Left column: quest list.
        s.uiText(T.t("nav.quests"), L_X, TOP - 42, 10, L_W, GOLD, 1f);
        if (log == null) {
            s.uiText(T.t("misc.loading"), L_X, TOP - 70, 12, L_W, MUTED, 1f);
        } else if (log.quests.isEmpty()) {
            // No quests yet: show the explanatory text instead.
            s.uiTextWrapped(T.t("quest.none"), L_X, TOP - 70, 12, L_W, Color.WHITE, 16, 3);
        } else {
            // This is ceiling division: 23 quests give (23 + 9) / 10 = 3 pages.
            int pages = Math.max(1, (log.quests.size() + ROWS - 1) / ROWS);
            // This pulls page back if the list shrank or scroll() ran past the end.
            page = Math.min(page, pages - 1);
            for (int row = 0; row < ROWS; row++) {
                int idx = page * ROWS + row;
                if (idx >= log.quests.size()) break;
                NetworkHelper.QuestEntry q = log.quests.get(idx);
                float ry = LIST_TOP - (row + 1) * ROW_H;
                // Hover tint + a faint box so the quest rows read as clickable.
                s.uiRowHover(L_X, ry + 2, L_W, ROW_H - 4);
                s.uiFill(L_X, ry + 2, L_W, ROW_H - 4, 0, 0, 0, q.id == selected ? 0.5f : 0.25f);
                if (q.id == selected) s.drawOutlineBox(L_X, ry + 2, L_W, ROW_H - 4, 2, MainGameScreen.UI_ACTIVE);
                s.uiText(q.name, L_X + 10, ry + ROW_H - 12, 12, L_W - 110, q.completed ? GREEN : Color.WHITE, 1f);
                if (q.completed) s.uiTextR(T.t("quest.completed"), L_X + L_W - 10, ry + ROW_H - 14, 9, 90, GREEN, 1f);
            }
            // The quest-list scroller, one page per step.
            s.scrollBars.draw(R_X - 15, Y + 22, H - 84, page, 1, pages, d -> scroll(d));
            // Page stepper (long lists only).
            if (pages > 1) {
                s.uiTabButton(L_X, Y + 14, 40, 28, "<", false, 12);
                s.uiTextC(pageLabel(page, pages), L_X + 180, Y + 28, 10, 80, MUTED, 1f);
                s.uiTabButton(L_X + L_W - 40, Y + 14, 40, 28, ">", false, 12);
            }
        }

        // Divider, then the selected quest's mission chain.
        s.uiFill(R_X - 12, Y + 14, 2, H - 50, 1, 1, 1, 0.15f);
        // This must run before the mission loop, which indexes descLines in step with
        // line.missions.
        ensureDesc();
        s.uiText(lineTitle != null ? lineTitle : T.t("quest.missions"), R_X, TOP - 42, 10, R_W, GOLD, 1f);
        if (log != null && log.quests.isEmpty()) {
            // No quests yet: explain how to get one.
            s.uiText(T.t("quest.how_title"), R_X, TOP - 70, 14, R_W, GOLD, 1f);
            float y = TOP - 100;
            for (String step : T.t("quest.how_steps").split("\n"))
                y = s.uiTextWrapped(step, R_X, y, 12, R_W - 20, Color.WHITE, 18, 3) - 4;
        } else if (line != null && line.questId == selected) {
            float y = TOP - 66;
            for (int m = 0; m < line.missions.size(); m++) {
                NetworkHelper.QuestMissionInfo mi = line.missions.get(m);
                List<String> dl = descLines.get(m);
                // Measure first: the boxed block needs the free height below.
                float boxH = 30 + dl.size() * 16 + 10, boxY = y - boxH;
                // Missions that don't fit are never drawn, because the pane has no scrolling.
                if (boxY < Y + 10) break;   // no room left in the panel
                s.uiFill(R_X, boxY, R_W, boxH, 0, 0, 0, 0.28f);
                s.uiText(mi.name, R_X + 10, y - 8, 12, R_W - 150, mi.completed ? GREEN : Color.WHITE, 1f);
                // Track/Untrack — far right. Completed missions can't be tracked.
                float btnY2 = y - 28 - 5;
                if (!mi.completed) {
                    s.uiTabButton(R_X + R_W - TRACK_W - 8, btnY2, TRACK_W, TRACK_H,
                            T.t(mi.tracked ? "quest.untrack" : "quest.track"), mi.tracked, 10);
                    // Beyond 32 buttons, the extra buttons are drawn but can't be clicked.
                    if (btnCount < MAX_TRACK_BTNS) {
                        btnX[btnCount] = R_X + R_W - TRACK_W - 8; btnY[btnCount] = btnY2;
                        // btnTrack holds the state to request, which is the opposite of the
                        // current one.
                        btnQuest[btnCount] = mi.questId; btnMission[btnCount] = mi.missionId; btnTrack[btnCount] = !mi.tracked;
                        btnCount++;
                    }
                }
                float dy = y - 34;
                for (int i = 0; i < dl.size(); i++) {
                    s.uiText(dl.get(i), R_X + 14, dy, 10, R_W - 30, MUTED, 1f);
                    dy -= 16;
                }
                y -= boxH + 8;
            }
        }
    }

    /** Forward a click to the panel: Track/Untrack toggles, the page stepper, or
     *  a quest-row selection. */
    void handleClick(Vector3 mouse) {
        // Track buttons are tested first, using the positions from the last render.
        for (int i = 0; i < btnCount; i++) {
            if (s.inRect(mouse, btnX[i], btnY[i], TRACK_W, TRACK_H)) {
                NetworkHelper.QuestTrackPacket p = new NetworkHelper.QuestTrackPacket();
                p.questId = btnQuest[i]; p.missionId = btnMission[i]; p.track = btnTrack[i];
                s.sendToServer(p);
                return;
            }
        }
        if (log == null) return;
        int pages = Math.max(1, (log.quests.size() + ROWS - 1) / ROWS);
        // These rects match the stepper buttons drawn in render().
        if (pages > 1 && s.inRect(mouse, L_X, Y + 14, 40, 28)) { page = Math.max(0, page - 1); return; }
        if (pages > 1 && s.inRect(mouse, L_X + L_W - 40, Y + 14, 40, 28)) { page = Math.min(pages - 1, page + 1); return; }
        for (int row = 0; row < ROWS; row++) {
            int idx = page * ROWS + row;
            if (idx >= log.quests.size()) break;
            float ry = LIST_TOP - (row + 1) * ROW_H;
            if (s.inRect(mouse, L_X, ry + 2, L_W, ROW_H - 4)) {
                selected = log.quests.get(idx).id;
                line = null; // wait for the fresh descriptions
                requestLine(selected);
                return;
            }
        }
    }

    // ── Tracked-missions overlay ────────────────────────
    private NetworkHelper.QuestTrackerPacket tracker;
    private NetworkHelper.QuestTrackerPacket rowsFor;
    private float rowsHeight;
    private final List<String> rowText = new ArrayList<>();
    private final List<Color> rowColor = new ArrayList<>();
    private final FloatArray rowPx = new FloatArray();

    /** Rebuild the wrapped text rows once per tracker packet (not per frame). */
    private void ensureRows() {
        if (rowsFor == tracker) return;
        rowsFor = tracker;
        // The starting 26 units cover the header text and its gold rule.
        rowText.clear(); rowColor.clear(); rowPx.clear(); rowsHeight = 26f;
        if (tracker == null) return;
        for (NetworkHelper.QuestMissionInfo m : tracker.missions) {
            addRow(m.name, m.completed ? GREEN : Color.WHITE, 11);
            for (String w : wrap(m.description, 9, T_W - 20)) addRow(w, MUTED, 9);
        }
    }

    private void addRow(String text, Color color, float px) {
        rowText.add(text);
        rowColor.add(color);
        rowPx.add(px);
        // This must agree with renderTracker(): a title row (px 11) advances 2 + 16 = 18, and a
        // description row (px 9) advances 14.
        rowsHeight += px > 10 ? 18 : 14;
    }

    /** Overlay: a translucent gold-ruled panel listing each tracked mission's
     *  name and description. Drawn only with a non-empty tracker. */
    void renderTracker() {
        // This returns before ensureRows(), so the row cache is rebuilt only while the overlay is
        // shown.
        if (tracker == null || tracker.missions.isEmpty()) return;
        ensureRows();
        float height = rowsHeight;
        // The panel hangs down from T_TOP by the measured row height, and right holds its lower y.
        // For example, one mission with two description lines gives 26 + 18 + 28 = 72, so right =
        // 528.
        float left = T_X, right = T_TOP - height;
        // Panel fill, gold ruled header, then each wrapped row at its own size.
        s.uiFill(left, right, T_W, height, 0, 0, 0, 0.55f);
        s.uiFill(left, T_TOP - 2, T_W, 2, 0.96f, 0.82f, 0.26f, 0.9f);
        s.uiText(T.t("quest.tracker"), left + 10, T_TOP - 8, 11, T_W - 20, GOLD, 1f);
        float y = T_TOP - 28;
        for (int r = 0; r < rowText.size(); r++) {
            float px = rowPx.get(r);
            // This uses the same px > 10 threshold as addRow(), so the row spacing matches the
            // height measured there.
            boolean title = px > 10;
            if (title) y -= 2;
            s.uiText(rowText.get(r), left + (title ? 10 : 16), y, px, T_W - 24, rowColor.get(r), 1f);
            y -= title ? 16 : 14;
        }
    }
}
