/*
 * Draws and drives a two-sided achievements window: the left side shows either a server-paged
 * achievement list or a badge wall, and the right side shows a locally paged list of titles or
 * badges. Packets arrive through onPacket, which caches them and rebuilds the display strings so
 * that the render methods only read prepared text. handleClick hit-tests the same rectangles the
 * render methods draw, so a moved button must be moved in both places. onOpen sends the three
 * initial requests, and all cached text is rebuilt whenever the translation revision changes.
 */
package com.renrarel.client.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.renrarel.client.i18n.T;
import com.renrarel.shared.NetworkHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

// The Achievements window: the achievement list (name, description, stars,
// points, status/progress) or the badge wall on the left, the title/badge
// picker on the right. This panel requests data from the server and sends
// "equip this title" clicks.
// Both sides page -- 7 achievement rows per page -- with a scrollbar and
// < > stepper per page, and the mouse wheel scrolls whichever page the
// cursor is over.
class AchievementsPanel {
    /**
     * TOP is the top edge of both panels and H is their height, so Y below works out to 555 - 500
     * = 55, the bottom edge; the page steppers sit at Y + 14.
     */
    private static final float TOP = 555f;
    private static final float H = 500f;

    // Achievements side (left wrapper).
    private static final float L_X = 30f, L_W = 770f;
    /**
     * NAV_W is the width of each < and > stepper button, and PAD is the inner margin used on both
     * sides of every row.
     */
    private static final float NAV_W = 40f, PAD = 18f;
    private static final float T_LIST_TOP = 473f, T_ROW = 38f;   // title rows
    /**
     * Achievement row r spans A_LIST_TOP - (r + 1) * A_ROW upward, so row 0 covers 435..479 and
     * row 6 covers 171..215.
     */
    private static final float A_LIST_TOP = 479f, A_ROW = 44f;   // achievement rows
    private static final int A_ROWS = 7;                         // rows per achievement page
    private static final float BTN_H = 28f;
    /**
     * R_X = 820 places the right panel just past the left one, which ends at L_X + L_W = 800;
     * scroll() also uses R_X to tell which side the cursor is over.
     */
    private static final float Y = TOP - H, R_X = 820f, R_W = 430f;
    // Badge wall grid: 8 columns x 3 rows.
    private static final int B_COLS = 8, B_ROWS = 3;
    /**
     * The slot pitch is B_SLOT + B_GAP = 88, so eight columns span 8 * 76 + 7 * 12 = 692 px from
     * B_X.
     */
    private static final float B_SLOT = 76f, B_GAP = 12f;
    /**
     * Grid row 0 spans 409..485 and row 2 ends at 485 - 3 * 76 - 2 * 12 = 233, which leaves room
     * above the detail area that starts at B_INFO_TOP.
     */
    private static final float B_TOP = 485f, B_X = 69f;
    private static final float B_INFO_TOP = 217f;

    private static final Color GOLD = MainGameScreen.UI_GOLD;
    private static final Color MUTED = MainGameScreen.UI_MUTED;
    private static final Color GREEN = MainGameScreen.UI_GREEN;
    /**
     * Half-transparent white, used for entries whose trackable flag is false.
     */
    private static final Color DIM = new Color(1f, 1f, 1f, 0.45f);

    /**
     * Owner that supplies every drawing helper, the mouse position, network sending and textures
     * used here.
     */
    private final MainGameScreen screen;
    private boolean back;                  // Stats button clicked
    private boolean badgeGrid;             // true = badge wall, false = achievements
    private boolean showBadges;            // title card: false = titles, true = badges
    private String currentLine = "";
    private String tPageLabel = "";
    private int titlePage;                 // current page of titles OR badges (shared)
    private float badgeTime;               // drives the legendary slot glow
    /**
     * Compared with T.revision() on each render; a mismatch rebuilds every cached string, and this
     * start value makes the first render rebuild unless T.revision() itself returns
     * Integer.MIN_VALUE.
     */
    private int langRev = Integer.MIN_VALUE;   // re-translate when the language changes
    /**
     * Entries shown on the right side in display order, unlocked first; paging reads it in blocks
     * of 8 starting at titlePage * 8.
     */
    private final List<NetworkHelper.TitleEntry> tRows = new ArrayList<>();
    /**
     * The last packets received, each null until its first reply; the matching render method shows
     * a loading line while its packet is null.
     */
    private NetworkHelper.AchievementListPacket list;
    private NetworkHelper.TitleListPacket titles;
    private NetworkHelper.BadgeListPacket badges;
    // The achievement page last requested; the scrollbar shows it until
    // the server's reply arrives.
    private int wantPage;
    private boolean unlockedOnly;          // true = "Unlocked" tab
    private String summary = "";
    private String pageLabel = "";
    private String message;                // server's last notice
    private String badgeSummary = "";      // summary line above the grid
    private final List<String> badgeDates = new ArrayList<>();  // per-badge earned dates
    /**
     * An index into badges.badges. Clicking the Badges tab resets it to -1.
     */
    private int badgeSelected = -1;        // badge pinned in the detail area, or -1
    // Per achievement row, pre-built once per page so the draw loop stays dumb.
    private final List<String> aShort = new ArrayList<>();
    private final List<String> aStatus = new ArrayList<>();
    private final List<String> aPoints = new ArrayList<>();

    AchievementsPanel(MainGameScreen screen) {
        this.screen = screen;
    }

    /**
     * Sends the first achievement page with the current filter, the badge list request (action 0)
     * and the title list request (action 1 on the achievement packet), and replies come back
     * through onPacket. back is cleared so that a Stats click from an earlier visit is not
     * reported.
     */
    void onOpen() {
        back = false;
        request(0);
        NetworkHelper.BadgeRequestPacket b = new NetworkHelper.BadgeRequestPacket();
        b.action = 0;
        screen.sendToServer(b);
        NetworkHelper.AchievementRequestPacket t = new NetworkHelper.AchievementRequestPacket();
        t.action = 1;
        screen.sendToServer(t);
    }

    /** The player clicked Stats in this panel this frame; cleared on read. */
    boolean consumeBack() {
        boolean b = back;
        back = false;
        return b;
    }

    /**
     * Negative pages are clamped to 0, and wantPage is set before sending so the scrollbar jumps
     * at once. Action 0 is the list request; the same packet type carries action 1 for titles and
     * action 2 for equipping.
     */
    private void request(int page) {
        NetworkHelper.AchievementRequestPacket p = new NetworkHelper.AchievementRequestPacket();
        p.action = 0;
        p.page = Math.max(0, page);
        wantPage = p.page;
        p.unlockedOnly = unlockedOnly;
        screen.sendToServer(p);
    }

    /** Routes achievement/title/badge packets in; true if consumed. */
    boolean onPacket(Object p) {
        // Each branch stores the packet and then rebuilds its derived strings. A null message
        // keeps the previous notice on screen.
        if (p instanceof NetworkHelper.BadgeListPacket bl) {
            badges = bl;
            buildBadgeTexts();
            return true;
        }
        if (p instanceof NetworkHelper.AchievementListPacket a) {
            list = a;
            wantPage = a.page;      // syncs the displayed page with the server's
            buildListTexts();
            if (a.message != null) message = a.message;
            return true;
        }
        if (p instanceof NetworkHelper.TitleListPacket t) {
            titles = t;
            buildTitleRows();
            if (t.message != null) message = t.message;
            return true;
        }
        return false;
    }

    /** Scrollbar step on the achievement side: clamped page request. */
    private void achievPageBy(int delta) {
        // Steps from wantPage rather than list.page, so repeated steps before a reply add up: with
        // wantPage 2 and 5 pages, two +1 steps request 3 and then 4. When the clamp leaves the
        // page unchanged, as on the last page, nothing is sent.
        if (list == null || badgeGrid) return;
        int page = Math.max(0, Math.min(list.pages - 1, wantPage + delta));
        if (page != wantPage) request(page);
    }

    /** Scrollbar step on the title/badge side: shared-page stepper, clamped. */
    private void titlePageBy(int delta) {
        // Stays local with no server request, because every title or badge row is already held in
        // tRows.
        titlePage = Math.max(0, Math.min(titlePages() - 1, titlePage + delta));
        buildTitlePageLabel();
    }

    /** Wheel page step: right side = title/badge page,
     *  left side = achievement page. */
    void scroll(int amount) {
        // Returns early when no list has arrived or the badge wall is shown, and that return
        // covers the right side too. The left branch steps from the confirmed list.page: on page 0
        // of 3, an amount of 1 requests page 1.
        if (list == null || badgeGrid) return;
        if (screen.uiMouse().x >= R_X) {
            titlePage = Math.max(0, Math.min(titlePages() - 1, titlePage + amount));
            buildTitlePageLabel();
        } else {
            int page = Math.max(0, Math.min(list.pages - 1, list.page + amount));
            if (page != list.page) request(page);
        }
    }

    private void buildListTexts() {
        aShort.clear();
        aStatus.clear();
        aPoints.clear();
        // A new formatter is made per rebuild. Date(long) reads unlockedAt as epoch milliseconds,
        // and the text uses the JVM default time zone.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        for (NetworkHelper.AchievementEntry a : list.entries) {
            // Keep descriptions on ONE line (clipped with "...")
            // so rows never overlap.
            aShort.add(fit(a.description, 9f, 544f));
            // Only a count of exactly 1 takes the singular key, so 0 points uses the plural key.
            aPoints.add(T.f(a.points == 1 ? "achiev.point_one" : "achiev.point_many", a.points));
            // Status precedence runs from unlock date, to not tracked, to a "3 / 10" style
            // progress when target > 1, and finally to plain locked. A target of 1 or less
            // therefore shows locked instead of "0 / 1".
            if (a.unlocked) {
                aStatus.add(T.f("achiev.unlocked_on", fmt.format(new Date(a.unlockedAt))));
            } else if (!a.trackable) {
                aStatus.add(T.t("achiev.not_tracked_yet"));
            } else if (a.target > 1) {
                aStatus.add(a.progress + " / " + a.target);         // progress toward the target
            } else {
                aStatus.add(T.t("achiev.locked"));
            }
        }
        // The total passed in counts public and secret achievements together.
        summary = T.f("achiev.summary", list.points, list.unlocked,
                list.publicTotal + list.secretTotal, list.secretUnlocked, list.secretTotal);
        // Shown one-based, so server page 0 of 4 reads "1/4".
        pageLabel = (list.page + 1) + "/" + list.pages;
    }

    /** Clips text that is too wide to stay on one line with "...". */
    private String fit(String s, float px, float maxWidth) {
        // Null becomes an empty string. Each pass cuts at the last space when that space lies
        // within 20 characters of the end, and otherwise drops 4 characters. With 60 characters
        // and the last space at 50, it keeps 50; with the last space at 30, it keeps 56. The loop
        // stops at 4 characters even if the text is still too wide.
        if (s == null) return "";
        if (screen.uiTextW(s, px) <= maxWidth) return s;
        String base = s;
        while (base.length() > 4 && screen.uiTextW(base + "...", px) > maxWidth) {
            int cut = base.lastIndexOf(' ');
            base = base.substring(0, cut > 0 && base.length() - cut < 20 ? cut : base.length() - 4);
        }
        return base + "...";
    }

    private void buildTitleRows() {
        tRows.clear();
        // Unlocked above locked within the chosen set (titles or badges),
        // so achieved items lead and the locked remainder follows.
        java.util.List<NetworkHelper.TitleEntry> source = showBadges ? titles.badges : titles.titles;
        for (NetworkHelper.TitleEntry e : source) if (e.unlocked) tRows.add(e);
        for (NetworkHelper.TitleEntry e : source) if (!e.unlocked) tRows.add(e);
        String current = T.t("achiev.none_title");
        // The name is searched in titles.titles even while badges are shown, so this line names
        // the equipped title; an id that matches no entry keeps the "none" text.
        for (NetworkHelper.TitleEntry e : titles.titles) if (e.id == titles.currentTitle) current = e.name;
        currentLine = T.f("achiev.current_title", current);
        // titlePages() is at least 1, so the clamp never goes negative. For example, page 3
        // followed by a list of 10 rows (2 pages) lands on page 1.
        titlePage = Math.min(titlePage, titlePages() - 1);   // the list may have shrunk
        buildTitlePageLabel();
    }

    /** Pages of 8 rows on the title/badge side; keep >= 1. */
    private int titlePages() {
        // Ceiling division by 8 with a floor of 1: 0 rows gives 1 page, 8 rows gives 1, and 9 rows
        // gives 2.
        return Math.max(1, (tRows.size() + 7) / 8);
    }

    private void buildTitlePageLabel() {
        tPageLabel = (titlePage + 1) + "/" + titlePages();
    }

    void render() {
        // Every cached string was built with T when its packet arrived, so a language switch needs
        // these rebuilds to take effect.
        if (langRev != T.revision()) {
            langRev = T.revision();
            if (list != null) buildListTexts();
            if (titles != null) buildTitleRows();
            if (badges != null) buildBadgeTexts();
        }
        if (badgeGrid) renderBadges(); else renderAchievements();
        renderTitles();
    }

    private void renderAchievements() {
        // Achievement list left of the title picker.
        screen.uiPanel(L_X, Y, L_W, H);
        screen.uiPanelTitle(L_X, TOP, L_W, T.t("title.achievements"));
        // Filter tabs + the Badges side tab.
        screen.uiTabButton(L_X + 546f, TOP - 40f, 100f, BTN_H, T.t("achiev.all"), !unlockedOnly, 11f);
        screen.uiTabButton(L_X + 652f, TOP - 40f, 100f, BTN_H, T.t("achiev.unlocked"), unlockedOnly, 11f);
        screen.uiTabButton(L_X + 430f, TOP - 40f, 110f, BTN_H, T.t("badge.tab"), false, 11f);

        if (list == null) {
            screen.uiText(T.t("achiev.loading"), L_X + PAD, T_LIST_TOP + 6f, 12f, L_W, MUTED, 1f);
        } else {
            screen.uiText(summary, L_X + PAD, TOP - 52f, 11f, L_W - PAD * 2, GOLD, 1f);
            Vector3 m = screen.uiMouse();
            int row = 0;
            int hovered = -1;
            // row rises on every pass, so it always equals i and the loop draws at most the first
            // A_ROWS entries; aShort, aPoints and aStatus are read with the same i.
            for (int i = 0; row < A_ROWS && i < list.entries.size(); i++) {
                NetworkHelper.AchievementEntry a = list.entries.get(i);
                // Each achievement is its own panel so long descriptions
                // can't run into neighbours.
                float ry = A_LIST_TOP - (row + 1) * A_ROW;
                // Unlocked rows get a darker backdrop (alpha 0.42 against 0.25).
                screen.uiFill(L_X + PAD, ry + 2f, L_W - PAD * 2, A_ROW - 4f,
                        0f, 0f, 0f, a.unlocked ? 0.42f : 0.25f);
                // hovered keeps the entry index, which is used below for the full, unclipped
                // description.
                if (screen.inRect(m, L_X + PAD, ry + 2f, L_W - PAD * 2, A_ROW - 4f)) {
                    screen.uiFill(L_X + PAD, ry + 2f, L_W - PAD * 2, A_ROW - 4f, 1f, 1f, 1f, 0.06f);
                    hovered = i;
                }
                if (a.unlocked) screen.uiFill(L_X + PAD, ry + 2f, 3f, A_ROW - 4f, GREEN.r, GREEN.g, GREEN.b, 1f);
                screen.uiText(a.name, L_X + PAD + 12f, ry + A_ROW - 9f, 12f, 434f,
                        a.unlocked ? GREEN : Color.WHITE, 1f);
                screen.uiText(aShort.get(i), L_X + PAD + 12f, ry + A_ROW - 26f, 9f, 544f, MUTED, 1f);
                // The stars start at x offset 564, past the 544 px clip width of the description
                // that starts at offset 12.
                stars(L_X + PAD + 564f, ry + A_ROW - 20f, a.grade);
                screen.uiTextR(aPoints.get(i), L_X + L_W - PAD - 10f, ry + A_ROW - 9f, 11f, 90f, GOLD, 1f);
                screen.uiTextR(aStatus.get(i), L_X + L_W - PAD - 10f, ry + A_ROW - 26f, 9f, 160f,
                        a.unlocked ? GREEN : a.trackable ? Color.WHITE : DIM, 1f);
                row++;
            }
            if (list.entries.isEmpty()) {
                screen.uiText(T.t(unlockedOnly ? "achiev.none_earned" : "achiev.no_achievements"),
                        L_X + PAD, A_LIST_TOP - 10f, 11f, L_W - PAD * 2, MUTED, 1f);
            }
            if (hovered >= 0) {
                // Full description of the hovered achievement under the list.
                screen.uiTextWrapped(list.entries.get(hovered).description,
                        L_X + PAD, A_LIST_TOP - 7 * A_ROW - 6f, 10f, L_W - PAD * 2, Color.WHITE, 14f, 3);
            } else if (message != null) {
                // This y is 479 - 308 - 6 = 165, just under the last row's bottom at 171.
                screen.uiText(message, L_X + PAD, A_LIST_TOP - 7 * A_ROW - 6f, 10f, L_W - PAD * 2, GOLD, 1f);
            } else {
                screen.uiText(T.t("achiev.secret_hint"), L_X + PAD,
                        A_LIST_TOP - 7 * A_ROW - 6f, 10f, L_W - PAD * 2, MUTED, 1f);
            }
            // Scrollbar + bottom stepper.
            screen.scrollBars.draw(L_X + L_W - 14f, A_LIST_TOP - A_ROWS * A_ROW + 2f, A_ROW * A_ROWS - 4f,
                    wantPage, 1, list.pages, this::achievPageBy);
            // The steppers are drawn only with more than one page, and handleClick tests them
            // under the same condition.
            if (list.pages > 1) {
                screen.uiTabButton(L_X + PAD, Y + 14f, NAV_W, BTN_H, "<", false, 12f);
                screen.uiTextC(pageLabel, L_X + L_W * 0.5f, Y + 28f, 10f, 100f, MUTED, 1f);
                screen.uiTabButton(L_X + L_W - PAD - NAV_W, Y + 14f, NAV_W, BTN_H, ">", false, 12f);
            }
        }
    }

    /** Star row: at least three stars, the first {@code grade} filled. */
    private void stars(float x, float y, int grade) {
        // Grade 0 draws three grey squares, grade 2 draws three squares with two gold, and grade 5
        // draws five gold squares.
        int size = Math.max(3, grade);
        for (int i = 0; i < size; i++) {
            boolean on = i < grade;
            screen.uiFill(x + i * 14f, y, 10f, 10f,
                    on ? 0.96f : 0.25f, on ? 0.82f : 0.25f, on ? 0.26f : 0.25f, 1f);
        }
    }

    private void renderTitles() {
        screen.uiPanel(R_X, Y, R_W, H);   // beside the achievements window
        screen.uiPanelTitle(R_X, TOP, R_W, T.t(showBadges ? "title.badges" : "title.titles"));
        // The swap button's label names the view it switches to, not the one shown.
        screen.uiTabButton(R_X + 214f, TOP - 40f, 96f, BTN_H, T.t(showBadges ? "achiev.titles" : "achiev.badges"), false, 11f);
        screen.uiTabButton(R_X + 316f, TOP - 40f, 96f, BTN_H, T.t("nav.stats"), false, 11f);

        if (titles == null) {
            screen.uiText(T.t("achiev.loading"), R_X + PAD, T_LIST_TOP, 12f, R_W, MUTED, 1f);
            return;
        }
        if (showBadges) {
            screen.uiText(T.t("achiev.badges_hint"), R_X + PAD, TOP - 54f, 10f, R_W - PAD * 2, MUTED, 1f);
        } else {
            // The width is cut by 90 px to leave room for the None button drawn at the right.
            screen.uiText(currentLine, R_X + PAD, TOP - 54f, 11f, R_W - PAD * 2 - 90f, GOLD, 1f);
            // The button shows only while a title is equipped; its click sends titleId 0, the id
            // this panel treats as no title.
            if (titles.currentTitle != 0) {
                screen.uiTabButton(R_X + R_W - PAD - 76f, TOP - 76f, 76f, 24f, T.t("achiev.none_btn"), false, 10f);
            }
        }

        Vector3 m = screen.uiMouse();
        int hovered = -1;
        // Shows the indices titlePage * 8 through titlePage * 8 + 7 that exist, so page 1 of 11
        // rows shows 8, 9 and 10.
        for (int row = 0; row < 8 && titlePage * 8 + row < tRows.size(); row++) {
            NetworkHelper.TitleEntry e = tRows.get(titlePage * 8 + row);
            float ry = T_LIST_TOP - (row + 1) * T_ROW;
            // Only titles can be current, so badges never get the active outline.
            boolean current = !showBadges && e.id == titles.currentTitle;
            screen.uiFill(R_X + PAD, ry + 2f, R_W - PAD * 2, 34f, 0f, 0f, 0f, e.unlocked ? 0.42f : 0.22f);
            if (screen.inRect(m, R_X + PAD, ry + 2f, R_W - PAD * 2, 34f)) {
                hovered = titlePage * 8 + row;
                // The hover highlight appears only on rows a click can equip, which are unlocked
                // titles.
                if (e.unlocked && !showBadges) screen.uiFill(R_X + PAD, ry + 2f, R_W - PAD * 2, 34f, 1f, 1f, 1f, 0.08f);
            }
            if (current) screen.drawOutlineBox(R_X + PAD, ry + 2f, R_W - PAD * 2, 34f, 2f, MainGameScreen.UI_ACTIVE);
            screen.uiText(e.name, R_X + PAD + 10f, ry + T_ROW - 10f, 11f, R_W - PAD * 2 - 100f,
                    e.unlocked ? GREEN : e.trackable ? Color.WHITE : DIM, 1f);
            // Tag precedence runs from current, to unlocked (earned for badges, use for titles),
            // to locked or not tracked depending on trackable.
            String tag = T.t(current ? "achiev.tag_current"
                    : e.unlocked ? (showBadges ? "achiev.tag_earned" : "achiev.tag_use")
                    : (e.trackable ? "achiev.tag_locked" : "achiev.tag_not_tracked"));
            screen.uiTextR(tag, R_X + R_W - PAD - 10f, ry + T_ROW - 12f, 9f, 90f, e.unlocked ? GREEN : MUTED, 1f);
        }
        if (hovered >= 0) {
            NetworkHelper.TitleEntry e = tRows.get(hovered);
            // Falls back to the name when the description is null or empty.
            String desc = (e.description != null && !e.description.isEmpty()) ? e.description : e.name;
            if (!e.permanent && !showBadges) desc = T.f("achiev.lost_hint", desc);   // titles that can be lost
            // The text sits at 555 - 66 - 304 - 22 = 163, below the eighth row.
            screen.uiTextWrapped(desc, R_X + PAD, TOP - 66f - 8 * T_ROW - 22f, 10f,
                    R_W - PAD * 2, Color.WHITE, 14f, 3);
        } else if (!showBadges) {
            screen.uiTextWrapped(T.t("achiev.title_hint"),
                    R_X + PAD, TOP - 66f - 8 * T_ROW - 22f, 10f, R_W - PAD * 2, MUTED, 14f, 2);
        }
        // Scrollbar + bottom stepper for the title/badge side too.
        screen.scrollBars.draw(R_X + R_W - 14f, T_LIST_TOP - 8 * T_ROW + 2f, T_ROW * 8 - 4f,
                titlePage, 1, titlePages(), this::titlePageBy);
        if (titlePages() > 1) {
            screen.uiTabButton(R_X + PAD, Y + 14f, NAV_W, BTN_H, "<", false, 12f);
            screen.uiTextC(tPageLabel, R_X + R_W * 0.5f, Y + 28f, 10f, 100f, MUTED, 1f);
            screen.uiTabButton(R_X + R_W - PAD - NAV_W, Y + 14f, NAV_W, BTN_H, ">", false, 12f);
        }
    }

    private void buildBadgeTexts() {
        badgeDates.clear();
        // Uses a day-first pattern, unlike the year-first dates in the achievement list.
        SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        int claimed = 0;
        for (NetworkHelper.BadgeEntry b : badges.badges) {
            // Locked badges get an empty string so badgeDates stays index-aligned with
            // badges.badges for the detail lookup.
            badgeDates.add(b.unlocked ? T.f("badge.earned_on", fmt.format(new Date(b.unlockedAt))) : "");
            if (b.unlocked) claimed++;
        }
        String beta;
        // A betaEndMs of Long.MAX_VALUE is shown with the open-ended label instead of a date.
        if (!badges.betaOpen) beta = T.t("badge.beta_closed");
        else if (badges.betaEndMs == Long.MAX_VALUE) beta = T.t("badge.beta_open");
        else beta = T.f("badge.beta_until", fmt.format(new Date(badges.betaEndMs)));
        badgeSummary = T.f("badge.summary", claimed, badges.badges.size()) + "   |   " + beta;
    }

    /** Badge slot under the cursor, or -1. */
    private int badgeAt(Vector3 m) {
        if (badges == null) return -1;
        // Only real badges within the 24-slot grid are hit-tested, so empty padding slots cannot
        // be hovered or pinned.
        for (int i = 0; i < badges.badges.size() && i < B_COLS * B_ROWS; i++) {
            if (screen.inRect(m, slotX(i), slotY(i), B_SLOT, B_SLOT)) return i;
        }
        return -1;
    }

    // Badge grid slot positions, left to right and top to bottom.
    private static float slotX(int i) {
        // For i = 10 (column 2, row 1), x = 69 + 2 * 88 = 245 and y = 485 - 2 * 76 - 12 = 321, the
        // slot's bottom edge.
        return B_X + (i % B_COLS) * (B_SLOT + B_GAP);
    }

    private static float slotY(int i) {
        return B_TOP - (i / B_COLS + 1) * B_SLOT - (i / B_COLS) * B_GAP;
    }

    private void renderBadges() {
        // The clock advances only while the wall is drawn and drives the sine glow below.
        badgeTime += Gdx.graphics.getDeltaTime();
        screen.uiPanel(L_X, Y, L_W, H);
        screen.uiPanelTitle(L_X, TOP, L_W, T.t("badge.title"));
        screen.uiTabButton(L_X + 546f, TOP - 40f, 100f, BTN_H, T.t("achiev.all"), false, 11f);
        screen.uiTabButton(L_X + 652f, TOP - 40f, 100f, BTN_H, T.t("achiev.unlocked"), false, 11f);
        screen.uiTabButton(L_X + 430f, TOP - 40f, 110f, BTN_H, T.t("badge.tab"), true, 11f);

        if (badges == null) {
            screen.uiText(T.t("achiev.loading"), L_X + PAD, T_LIST_TOP + 6f, 12f, L_W, MUTED, 1f);
            return;
        }
        screen.uiText(badgeSummary, L_X + PAD, TOP - 52f, 11f, L_W - PAD * 2, GOLD, 1f);

        SpriteBatch w = screen.game().batch;
        // Draws the larger of the server's slot count and the badge count, capped at 24; for
        // example, slots 20 with 5 badges draws 15 empty frames.
        int slots = Math.min(B_COLS * B_ROWS, Math.max(badges.slots, badges.badges.size()));
        int hovered = badgeAt(screen.uiMouse());
        for (int i = 0; i < slots; i++) {
            float sx = slotX(i);
            float sy = slotY(i);
            NetworkHelper.BadgeEntry b = i < badges.badges.size() ? badges.badges.get(i) : null;
            if (b == null) {   // empty slot without a badge
                // The tint is set on the shared batch, so it must be reset to white before the
                // next draw or every later sprite would fade.
                w.setColor(1f, 1f, 1f, 0.35f);
                screen.uiDraw(screen.game().getItemTexture("ui/Slot.png"), sx, sy, B_SLOT, B_SLOT);
                w.setColor(Color.WHITE);
                continue;
            }
            // Rarity backdrop: rarity 0 common, 1 rare, 2+ legendary;
            // anything unearned uses the neutral slot frame.
            String back = b.unlocked ? (b.rarity >= 2 ? "ui/Slot_legendary.png"
                    : b.rarity == 1 ? "ui/Slot_rare.png" : "ui/Slot.png") : "ui/Slot.png";
            if (b.unlocked && b.rarity >= 2) {   // legendary sparkle: a gentle gold pulse behind the frame
                // The alpha swings between 0.06 and 0.26, with a period of 2π / 2.6, about 2.4 s.
                float glow = 0.16f + 0.10f * MathUtils.sin(badgeTime * 2.6f);
                screen.uiFill(sx - 5f, sy - 5f, B_SLOT + 10f, B_SLOT + 10f, 1f, 0.8f, 0.25f, glow);
            }
            screen.uiDraw(screen.game().getItemTexture(back), sx, sy, B_SLOT, B_SLOT);
            // The icon texture path is built from the badge id.
            TextureRegion icon = screen.game().getItemTexture("ui/badges/" + b.id + ".png");
            if (!b.unlocked) w.setColor(0.18f, 0.18f, 0.20f, 0.9f);   // dark tint for locked badges
            screen.uiDraw(icon, sx + 8f, sy + 8f, B_SLOT - 16f, B_SLOT - 16f);
            w.setColor(Color.WHITE);
            if (!b.unlocked) lock(sx + B_SLOT - 22f, sy + 6f);
            if (b.beta) {
                screen.uiText("BETA", sx + 5f, sy + B_SLOT - 4f, 8f, 40f, b.unlocked ? GOLD : MUTED, 1f);
            }
            if (i == hovered || i == badgeSelected) {
                // Earned badges are outlined in gold and unearned ones in the active colour.
                screen.drawOutlineBox(sx, sy, B_SLOT, B_SLOT, 2f, b.unlocked ? GOLD : MainGameScreen.UI_ACTIVE);
            }
        }

        // Detail area: the hovered badge wins, else the pinned one;
        // hint text otherwise.
        int info = hovered >= 0 ? hovered : badgeSelected;
        // The backdrop height is 217 - 55 - 6 = 156 px, filling the space under the grid.
        screen.uiFill(L_X + PAD, Y + 14f, L_W - PAD * 2, B_INFO_TOP - Y - 6f, 0f, 0f, 0f, 0.30f);
        // The upper bound guards a pinned index left from an earlier, longer badge list.
        if (info >= 0 && info < badges.badges.size()) {
            NetworkHelper.BadgeEntry b = badges.badges.get(info);
            Color nameColor = b.unlocked ? (b.rarity >= 2 ? GOLD : GREEN) : Color.WHITE;
            screen.uiText(b.name, L_X + PAD + 12f, B_INFO_TOP - 10f, 15f, L_W - PAD * 2 - 220f, nameColor, 1f);
            screen.uiTextR(b.unlocked ? badgeDates.get(info) : T.t("badge.locked"),
                    L_X + L_W - PAD - 12f, B_INFO_TOP - 12f, 10f, 200f, b.unlocked ? GREEN : MUTED, 1f);
            screen.uiTextWrapped(b.description, L_X + PAD + 12f, B_INFO_TOP - 36f, 11f, L_W - PAD * 2 - 24f, Color.WHITE, 15f, 2);
            // Unlocked badges show their reward and locked ones show how to earn them.
            String how = (b.unlocked ? T.t("badge.reward") : T.t("badge.how")) + " " + (b.unlocked ? b.reward : b.howTo);
            screen.uiTextWrapped(how, L_X + PAD + 12f, B_INFO_TOP - 72f, 11f, L_W - PAD * 2 - 24f,
                    b.unlocked ? GOLD : MUTED, 15f, 2);
            if (b.beta) {
                screen.uiTextWrapped(T.t(badges.betaOpen ? "badge.beta_note" : "badge.beta_gone"),
                        L_X + PAD + 12f, B_INFO_TOP - 108f, 10f, L_W - PAD * 2 - 24f, DIM, 14f, 2);
            }
        } else {
            screen.uiTextWrapped(T.t("badge.hint"),
                    L_X + PAD + 12f, B_INFO_TOP - 10f, 11f, L_W - PAD * 2 - 24f, MUTED, 16f, 4);
        }
    }

    /** Draws a small padlock icon over a locked badge slot. */
    private void lock(float x, float y) {
        screen.uiFill(x + 3f, y + 7f, 2f, 6f, 0.75f, 0.75f, 0.80f, 1f);      // shackle left
        screen.uiFill(x + 11f, y + 7f, 2f, 6f, 0.75f, 0.75f, 0.80f, 1f);     // shackle right
        screen.uiFill(x + 3f, y + 12f, 10f, 2f, 0.75f, 0.75f, 0.80f, 1f);    // shackle top
        screen.uiFill(x, y, 16f, 9f, 0.75f, 0.75f, 0.80f, 1f);               // body
        screen.uiFill(x + 7f, y + 3f, 2f, 3f, 0.15f, 0.15f, 0.18f, 1f);      // keyhole
    }

    void handleClick(Vector3 m) {
        // Checks run in order and return on the first hit: the left tabs, then the left view's own
        // controls, then the right panel.
        if (screen.inRect(m, L_X + 430f, TOP - 40f, 110f, BTN_H)) {   // Badges tab
            badgeGrid = true;
            badgeSelected = -1;
            return;
        }
        if (screen.inRect(m, L_X + 546f, TOP - 40f, 100f, BTN_H)) {
            badgeGrid = false;
            // badgeGrid is cleared even when the filter is unchanged, so clicking All on the wall
            // returns to the list without a new request.
            setFilter(false);
            return;
        }
        if (screen.inRect(m, L_X + 652f, TOP - 40f, 100f, BTN_H)) {
            badgeGrid = false;
            setFilter(true);
            return;
        }
        if (badgeGrid) {   // click-to-select, click again to unselect
            int hovered = badgeAt(m);
            if (hovered >= 0) badgeSelected = hovered == badgeSelected ? -1 : hovered;
        } else if (list != null && list.pages > 1) {
            // The arrows step from the confirmed list.page, while the scrollbar steps from
            // wantPage.
            if (screen.inRect(m, L_X + PAD, Y + 14f, NAV_W, BTN_H)) {
                if (list.page > 0) request(list.page - 1);
                return;
            }
            if (screen.inRect(m, L_X + L_W - PAD - NAV_W, Y + 14f, NAV_W, BTN_H)) {
                if (list.page < list.pages - 1) request(list.page + 1);
                return;
            }
        }
        if (screen.inRect(m, R_X + 214f, TOP - 40f, 96f, BTN_H)) {   // Titles/Badges swap
            showBadges = !showBadges;
            // Returns to page 0 because titles and badges have different row counts; the rebuild
            // also reorders tRows for the new set.
            titlePage = 0;
            if (titles != null) buildTitleRows();
            return;
        }
        if (screen.inRect(m, R_X + 316f, TOP - 40f, 96f, BTN_H)) {
            back = true;
            return;
        }
        if (titles == null) return;
        if (!showBadges && titles.currentTitle != 0 && screen.inRect(m, R_X + R_W - PAD - 76f, TOP - 76f, 76f, 24f)) {
            select(0);
            return;
        }
        if (titlePages() > 1) {   // title/badge page arrows
            if (screen.inRect(m, R_X + PAD, Y + 14f, NAV_W, BTN_H)) {
                titlePage = Math.max(0, titlePage - 1);
                buildTitlePageLabel();
                return;
            }
            if (screen.inRect(m, R_X + R_W - PAD - NAV_W, Y + 14f, NAV_W, BTN_H)) {
                titlePage = Math.min(titlePages() - 1, titlePage + 1);
                buildTitlePageLabel();
                return;
            }
        }
        if (showBadges) return;   // badges are display-only
        // A hit on a locked or already-equipped title consumes the click without sending anything.
        for (int r = 0; r < 8 && titlePage * 8 + r < tRows.size(); r++) {
            float ry = T_LIST_TOP - (r + 1) * T_ROW;
            if (screen.inRect(m, R_X + PAD, ry + 2f, R_W - PAD * 2, 34f)) {
                NetworkHelper.TitleEntry e = tRows.get(titlePage * 8 + r);
                if (e.unlocked && e.id != titles.currentTitle) select(e.id);
                return;
            }
        }
    }

    private void setFilter(boolean unlockedOnly) {
        // Does nothing when the filter is unchanged; otherwise it clears the old server notice and
        // restarts at page 0 for the new filter.
        if (this.unlockedOnly == unlockedOnly) return;
        this.unlockedOnly = unlockedOnly;
        message = null;
        request(0);
    }

    /**
     * Sends action 2 with the chosen id. The panel's current title changes only when a later title
     * list packet replaces titles.
     */
    private void select(int titleId) {
        NetworkHelper.AchievementRequestPacket p = new NetworkHelper.AchievementRequestPacket();
        p.action = 2;
        p.titleId = titleId;
        screen.sendToServer(p);
    }

}
