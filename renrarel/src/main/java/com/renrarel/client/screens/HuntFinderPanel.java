/*
 * Builds a hunting-spot finder window inside the main game screen. It sends the chosen level,
 * vocation, team size and sort type to the server, filters the returned hunt summaries locally by
 * a typed search and lays them out six cards per page. Clicking a card requests a detail packet,
 * which switches the window to a detail view with mobs, a map snapshot, stats, charms, imbuements,
 * the equipment set, supplies and drops. Render and click handling recompute the same rectangles,
 * and tooltip rectangles collected while drawing are read afterwards by the tooltip pass and by
 * click handling, so clicks act on the layout of the last drawn frame.
 */
package com.renrarel.client.screens;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector3;
import com.renrarel.client.entities.MobRenderer;
import com.renrarel.client.i18n.Names;
import com.renrarel.client.i18n.T;
import com.renrarel.shared.GameConfig;
import com.renrarel.shared.NetworkHelper;
import com.renrarel.shared.models.CharmData;
import com.renrarel.shared.models.StaffRole;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds all filter, paging and detail state for the window; MainGameScreen supplies drawing,
 * networking, routing and character data, and is expected to forward packets to onPacket and,
 * while capturing() is true, key events to keyTyped and keyDown.
 */
class HuntFinderPanel {
    private final MainGameScreen screen;

    HuntFinderPanel(MainGameScreen screen) {
        this.screen = screen;
    }

    // ─── Janela ───────────────────────────────────────────────────────────────
    private static final float X = 40f, Y = 55f, W = 1200f, H = 480f, TOP = Y + H;

    // ─── Listing ──────────────────────────────────────────────────────────────
    private static final float FY = 437f, FH = 30f;
    /**
     * Filter boxes sit left to right with 20-unit gaps, so level starts at x 60, vocation at 230,
     * team at 400 and sort type at 550; handleClick hit-tests these same values.
     */
    private static final float F_LV_X = X + 20f, F_LV_W = 150f;
    private static final float F_VOC_X = F_LV_X + F_LV_W + 20f, F_VOC_W = 150f;
    private static final float F_TEAM_X = F_VOC_X + F_VOC_W + 20f, F_TEAM_W = 130f;
    private static final float F_TYPE_X = F_TEAM_X + F_TEAM_W + 20f, F_TYPE_W = 150f;
    private static final float F_SEARCH_X = 920f, F_SEARCH_W = 300f;
    private static final float SCROLL_W = 40f;
    /**
     * Six cards per page in three columns and two rows; render and click code both index the page
     * as page * PER_PAGE + i.
     */
    private static final int COLS = 3, ROWS = 2, PER_PAGE = COLS * ROWS;
    /**
     * Card area runs from y 425 down to y 89, leaving the bottom strip for the estimates caption.
     */
    private static final float GRID_TOP = FY - 12f, GRID_BOTTOM = Y + 34f;
    private static final float CARD_GAP = 14f;
    /**
     * Three 364-wide cards plus two 14-unit gaps span 1120 units, so from x 60 the grid ends at x
     * 1180, left of the scroll bar drawn at x 1198.
     */
    private static final float CARD_W = 364f;
    /**
     * Two rows share the grid height minus one gap: (425 - 89 - 14) / 2 = 161 units per card.
     */
    private static final float CARD_H = (GRID_TOP - GRID_BOTTOM - CARD_GAP * (ROWS - 1)) / ROWS;

    /**
     * Indexed directly by vocation id; index 0 is blank and every lookup clamps the id to 1..5
     * first.
     */
    private static final String[] VOC = {"", "Sorcerer", "Druid", "Paladin", "Knight", "Monk"};
    private static final Color GOLD = MainGameScreen.UI_GOLD;
    private static final Color MUTED = MainGameScreen.UI_MUTED;
    private static final Color GREEN = MainGameScreen.UI_GREEN;
    private static final Color RED = MainGameScreen.UI_RED;
    private static final Color ORANGE = new Color(1f, 0.62f, 0.2f, 1f);

    /**
     * Team sizes of 1 or less read as solo; larger sizes use the numbered text.
     */
    private static String teamName(int t) {
        return t <= 1 ? T.t("hunt.team_solo") : T.f("hunt.team_n", t);
    }

    // ─── Estado ───────────────────────────────────────────────────────────────
    private int level;
    private int vocation;
    /**
     * Team size always stays within 1..4: the click handler cycles it modulo 4.
     */
    private int team = 1;
    /**
     * Sort type sent to the server: 0 is labelled as experience, 1 as profit, and clicks toggle
     * between the two.
     */
    private int type;
    private final StringBuilder search = new StringBuilder();
    private boolean typing;
    private int page;
    /**
     * Id of the hunt whose detail was last requested; -1 until a card is clicked, and canUseSet
     * requires it to be non-negative.
     */
    private int detailId = -1;
    /**
     * Last list packet from the server; null means the list is still loading and renderList shows
     * only the loading text.
     */
    private NetworkHelper.HuntListPacket list;
    private NetworkHelper.HuntDetailPacket detail;
    /**
     * True from the detail request until a matching reply arrives; while set, the window draws the
     * detail view even though detail may still be null.
     */
    private boolean loadingDetail;
    private TextureRegion mapShot;
    /**
     * World-tile origin and size of the map snapshot, kept so the hunt bounds can be projected
     * onto the on-screen map box.
     */
    private float shotX0, shotY0, shotW, shotH;
    /**
     * Accumulated frame time, passed to MobRenderer so mob portraits animate.
     */
    private float time;
    /** rects com tooltip registrados no frame: {x,y,w,h,tooltip[,itemId]} */
    private final List<Object[]> tips = new ArrayList<>();

    // ─── Mapa do mundo ────────────────────────────────────────────────────────
    private static final float MAP_X = X + 20f, MAP_W = 360f, MAP_H = 100f;
    private static final float MAP_Y = Y + 50f;       // caixa do minimapa  y 105..205
    private static final float ROUTE_X = X + 20f, ROUTE_W = MAP_W, ROUTE_H = 30f;
    private static final float ROUTE_Y = Y + 12f;     // botão mostrar/parar rota (abaixo do mapa)
    private static final float USESET_W = 190f;
    /**
     * The back button shares its y and height with the Use Set button, which is placed to its
     * left.
     */
    private static final float BACK_X = 1114f, BACK_Y = 495f, BACK_W = 110f, BACK_H = 28f; // ao LADO do botão Use Set

    /**
     * Fills level and vocation only when they are still unset, so filters the player changed
     * survive closing and reopening the window; an unknown vocation falls back to 4, which VOC
     * names Knight. Each open sends a fresh list request.
     */
    void onOpen() {
        NetworkHelper.CharacterInfo ci = screen.charInfo();
        if (level <= 0 && ci != null) level = ci.level;
        if (vocation <= 0 && ci != null) vocation = ci.vocationId > 0 ? ci.vocationId : 4;
        if (vocation <= 0) vocation = 4;
        request();
    }

    /**
     * Sends the current filters; the reply arrives later through onPacket, which replaces the list
     * and resets paging.
     */
    private void request() {
        NetworkHelper.HuntFinderRequestPacket p = new NetworkHelper.HuntFinderRequestPacket();
        p.level = level; p.vocationId = vocation; p.teamSize = team; p.type = type;
        screen.sendToServer(p);
    }

    /**
     * Records the id and sets the loading flag before sending, so onPacket can match the reply and
     * the window switches to the detail view at once, showing the loading text.
     */
    private void requestDetail(int huntId) {
        NetworkHelper.HuntDetailRequestPacket p = new NetworkHelper.HuntDetailRequestPacket();
        p.huntId = huntId; p.level = level; p.vocationId = vocation; p.teamSize = team; p.type = type;
        this.detailId = huntId;
        loadingDetail = true;
        screen.sendToServer(p);
    }

    /**
     * Returns true when the packet belongs to this panel, including stale detail replies that are
     * consumed without effect, and false for anything else.
     */
    boolean onPacket(Object p) {
        if (p instanceof NetworkHelper.HuntListPacket) {
            list = (NetworkHelper.HuntListPacket) p;
            // A new list can be shorter than the old one, so paging restarts at the first page.
            page = 0;
            return true;
        }
        if (p instanceof NetworkHelper.HuntDetailPacket) {
            NetworkHelper.HuntDetailPacket dp = (NetworkHelper.HuntDetailPacket) p;
            // A reply that arrives after leaving the detail view, or for a hunt other than the
            // one last requested, is dropped.
            if (!loadingDetail || dp.summary == null || dp.summary.id != detailId) return true;
            detail = dp;
            loadingDetail = false;
            // The snapshot is taken only after detail is assigned, since takeMapShot reads the
            // bounds from it.
            takeMapShot();
            return true;
        }
        return false;
    }

    /** Foto do mapa cobrindo os limites da caça (com margem). */
    private void takeMapShot() {
        NetworkHelper.HuntDetailPacket d = detail;
        float w = Math.max(36f, d.maxX - d.minX + 14f);
        float h = Math.max(w * MAP_H / MAP_W, d.maxY - d.minY + 14f);
        h = Math.max(h, w * MAP_H / MAP_W);
        w = Math.max(w, h * MAP_W / MAP_H);
        w = Math.min(w, 160f); h = w * MAP_H / MAP_W;
        shotW = w; shotH = h;
        // Centers the snapshot on the middle of the center tile, hence the 0.5 offset.
        shotX0 = d.centerX + 0.5f - w / 2f; shotY0 = d.centerY + 0.5f - h / 2f;
        // The last two arguments are exactly twice the on-screen map box of 360 by 100.
        mapShot = screen.mapSnapshot(d.centerX, d.centerY, d.z, w, h, 720, 200);
    }

    /**
     * While true, the owner sends keystrokes here instead of game controls.
     */
    boolean capturing() { return typing; }

    void keyTyped(char c) {
        if (!typing) return;
        // Accepts only printable ASCII from 32 to 126, up to 24 characters; each change returns to
        // page 0 because the filtered list changes.
        if (c >= 32 && c < 127 && search.length() < 24) { search.append(c); page = 0; }
    }

    boolean keyDown(int keycode) {
        if (!typing) return false;
        // Returns true for every key while typing, so movement keys and the like are swallowed;
        // Enter and Escape only end typing and keep the text.
        if (keycode == Input.Keys.BACKSPACE && search.length() > 0) { search.setLength(search.length() - 1); page = 0; }
        if (keycode == Input.Keys.ENTER || keycode == Input.Keys.ESCAPE) typing = false;
        return true;
    }

    /**
     * Applies the same character and length limits as typing, then leaves any detail view so the
     * filtered list is visible; it sends no new list request.
     */
    void setSearch(String s) {
        search.setLength(0);
        if (s != null) for (char c : s.toCharArray()) if (c >= 32 && c < 127 && search.length() < 24) search.append(c);
        typing = false;
        detail = null;
        loadingDetail = false;
        page = 0;
    }

    /** ESC: fecha input ou volta do detalhe para a listagem. */
    boolean escape() {
        if (typing) { typing = false; return true; }
        if (detail != null || loadingDetail) { detail = null; loadingDetail = false; return true; }
        return false;
    }

    // ─── Formatadores ─────────────────────────────────────────────────────────
    static String money(long v) {
        long a = Math.abs(v);
        String s = a >= 1_000_000 ? String.format(Locale.US, "%.1fkk", a / 1e6)
            : a >= 10_000 ? Math.round(a / 1000.0) + "k"
            : a >= 1_000 ? String.format(Locale.US, "%.1fk", a / 1000.0) : String.valueOf(a);
        // The first replace also matches inside ".0kk", so "2.0kk" already becomes "2kk" at this
        // step.
        s = s.replace(".0k", "k").replace(".0kk", "kk");
        return (v < 0 ? "-" : "") + s;
    }

    /** Porcentagem de chance, legível em % (5%, 0.5%, 0.05%, <0.001%). */
    static String chance(float pct) {
        if (pct <= 0) return "0";
        if (pct >= 10) return pct == Math.round(pct) ? String.valueOf(Math.round(pct))
            : String.format(Locale.US, "%.1f", pct);
        if (pct >= 1) return trimZeros(String.format(Locale.US, "%.2f", pct));
        if (pct >= 0.001f) return trimZeros(String.format(Locale.US, "%.3f", pct));
        return "<0.001";
    }

    /**
     * Strips trailing zeros and then a dangling dot only when a dot is present, so "3.00" becomes
     * "3" while "100" is left unchanged.
     */
    private static String trimZeros(String s) {
        if (s.indexOf('.') < 0) return s;
        int e = s.length();
        while (e > 0 && s.charAt(e - 1) == '0') e--;
        if (e > 0 && s.charAt(e - 1) == '.') e--;
        return s.substring(0, e);
    }

    /**
     * Cached display string for the search box, rebuilt only when the text or caret state changes,
     * so steady frames reuse the same string.
     */
    private String searchShown = "";      private boolean searchShownCaret; private String searchShownFor = "";
    private String searchText(boolean caret) {
        if (caret != searchShownCaret || !searchShownFor.contentEquals(search)) {
            searchShownFor = search.toString(); searchShownCaret = caret;
            searchShown = caret ? searchShownFor + "|" : searchShownFor;
        }
        return searchShown;
    }

    /**
     * Cache key for filtered(): the list is compared by identity, so any new list packet
     * invalidates it, and the query is compared by content.
     */
    private Object filterList; private String filterQuery;
    /**
     * Reused result list: callers get the same instance each time, and it is refilled in place
     * whenever the cache key changes.
     */
    private final List<NetworkHelper.HuntSummary> filterOut = new ArrayList<>();

    /** Lista filtrada pela busca (nome da caça, local ou nome de algum mob), em cache. */
    private List<NetworkHelper.HuntSummary> filtered() {
        if (list == filterList && filterQuery != null && filterQuery.contentEquals(search)) return filterOut;
        filterList = list; filterQuery = search.toString(); filterOut.clear();
        List<NetworkHelper.HuntSummary> out = filterOut;
        if (list != null) {
            // Matching is case-insensitive on the trimmed query, so a search of only spaces lists
            // every hunt.
            String q = filterQuery.trim().toLowerCase(Locale.ROOT);
            for (NetworkHelper.HuntSummary h : list.hunts) {
                if (q.isEmpty()) { out.add(h); continue; }
                boolean ok = h.name != null && h.name.toLowerCase(Locale.ROOT).contains(q)
                    || h.location != null && h.location.toLowerCase(Locale.ROOT).contains(q);
                // Checks every mob name even after an earlier field matched; a match on any field
                // keeps the hunt.
                for (String m : h.mobNames) if (m.toLowerCase(Locale.ROOT).contains(q)) ok = true;
                if (ok) out.add(h);
            }
        }
        return out;
    }

    // ─── Helpers de desenho ───────────────────────────────────────────────────
    private void drawMob(String texture, float bx, float by, float box) {
        if (texture == null) return;
        TextureRegion f = MobRenderer.get().getFrame(texture, 0, false, time, false);
        if (f == null) return;
        float sc = box / Math.max(f.getRegionWidth(), f.getRegionHeight());
        screen.game().batch.draw(f, bx + (box - f.getRegionWidth() * sc) / 2f, by,
            f.getRegionWidth() * sc, f.getRegionHeight() * sc);
    }

    private NetworkHelper.ItemTemplate item(int id) {
        return screen.game().itemTemplates.get(id);
    }

    /**
     * Draws a dark square, then the icon inset by 4 on each side, and registers a tooltip that
     * carries the item id so handleClick can open the inspector.
     */
    private void itemIcon(int itemId, float bx, float by, float s, String tip) {
        NetworkHelper.ItemTemplate it = item(itemId);
        screen.uiFill(bx, by, s, s, 0, 0, 0, 0.35f);
        TextureRegion tex = (it != null && it.icon != null) ? screen.game().getItemTexture(it.icon) : null;
        if (tex != null) screen.uiDraw(tex, bx + 4, by + 4, s - 8, s - 8);
        // Unknown templates fall back to a numbered label; an optional note is appended after a
        // dash.
        tips.add(new Object[]{bx, by, s, s, T.f("hunt.click_inspect",
            (it != null ? it.name : T.f("hunt.item_n", itemId)) + (tip != null ? "  -  " + tip : "")),
            itemId});
    }

    // ─── Render ───────────────────────────────────────────────────────────────
    void render(float delta) {
        time += delta;
        tips.clear();
        screen.uiPanel(X, Y, W, H);
        // The detail view is chosen while a detail is shown or still loading; otherwise the list
        // is drawn.
        if (detail != null || loadingDetail) renderDetail(); else renderList();
        renderTip();
    }

    // ── Listagem
    private void filterBox(float x, float w, String label, String value) {
        screen.uiText(label, x, FY + FH + 16f, 9f, w, MUTED, 1f);
        screen.uiTabButton(x, FY, w, FH, value, false, 11f);
    }

    private void renderList() {
        screen.uiPanelTitle(X, TOP, W, T.t("title.hunt_finder"));
        // Linha de filtros
        screen.uiText(T.t("hunt.level"), F_LV_X, FY + FH + 16f, 9f, 100f, MUTED, 1f);
        screen.uiTabButton(F_LV_X, FY, 30, FH, "<", false, 12f);
        // Middle part of the level control: 150 - 68 = 82 units between the two 30-unit arrow
        // buttons plus 4-unit gaps; clicking it resets the level to the character's.
        screen.uiFill(F_LV_X + 34, FY, F_LV_W - 68, FH, 0, 0, 0, 0.4f);
        screen.uiTextC(String.valueOf(level), F_LV_X + F_LV_W / 2f, FY + 15f, 12f, F_LV_W - 70, Color.WHITE, 1f);
        screen.uiTabButton(F_LV_X + F_LV_W - 30, FY, 30, FH, ">", false, 12f);
        filterBox(F_VOC_X, F_VOC_W, T.t("hunt.vocation"), VOC[Math.max(1, Math.min(5, vocation))] + "  v");
        filterBox(F_TEAM_X, F_TEAM_W, T.t("hunt.team_size"), teamName(team) + "  v");
        filterBox(F_TYPE_X, F_TYPE_W, T.t("hunt.sort_by"), T.t(type == 1 ? "hunt.sort_profit" : "hunt.sort_exp") + "  v");
        screen.uiText(T.t("hunt.search"), F_SEARCH_X, FY + FH + 16f, 9f, 100f, MUTED, 1f);
        screen.uiFill(F_SEARCH_X, FY, F_SEARCH_W, FH, 0.02f, 0.025f, 0.035f, 1f);
        screen.drawOutlineBox(F_SEARCH_X, FY, F_SEARCH_W, FH, 2f, typing ? MainGameScreen.UI_ACTIVE : new Color(1, 1, 1, 0.35f));
        // The caret shows during the first half of every second, giving a 0.5 s blink while
        // typing.
        String txt = searchText(typing && System.currentTimeMillis() % 1000 < 500);
        if (txt.isEmpty()) screen.uiText(T.t("hunt.search_hint"), F_SEARCH_X + 10f, FY + 21f, 10f, F_SEARCH_W - 20f, MUTED, 1f);
        else screen.uiText(txt, F_SEARCH_X + 10f, FY + 21f, 11f, F_SEARCH_W - 20f, Color.WHITE, 1f);

        // Filters stay visible and clickable while the list loads; only the grid is replaced by
        // the loading text.
        if (list == null) {
            screen.uiTextC(T.t("hunt.loading_list"), X + W / 2f, (GRID_TOP + GRID_BOTTOM) / 2f, 14f, 400f, MUTED, 1f);
            return;
        }
        List<NetworkHelper.HuntSummary> hs = filtered();
        // Ceiling division with at least one page: 13 hunts give (13 + 5) / 6 = 3 pages, and an
        // empty result gives 1.
        int pages = Math.max(1, (hs.size() + PER_PAGE - 1) / PER_PAGE);
        // Clamped here because scroll only bounds the page from below and a narrower search can
        // shrink the page count.
        page = Math.max(0, Math.min(page, pages - 1));
        // The empty message tells apart a search that matched nothing from filters that returned
        // no hunts.
        if (hs.isEmpty())
            screen.uiTextC(T.t(search.length() > 0 ? "hunt.no_match" : "hunt.no_fit"), X + W / 2f, (GRID_TOP + GRID_BOTTOM) / 2f, 13f, 600f, MUTED, 1f);
        for (int i = 0; i < PER_PAGE && page * PER_PAGE + i < hs.size(); i++) {
            // Slot i fills rows left to right: for i = 4, column 1 and row 1 give x = 60 + 378 =
            // 438 and y = 425 - 175 - 161 = 89, which is GRID_BOTTOM.
            float cx = X + 20f + (i % COLS) * (CARD_W + CARD_GAP);
            float cy = GRID_TOP - (i / COLS) * (CARD_H + CARD_GAP) - CARD_H;
            // The rank shown is the position in the filtered list, counting from 1 across pages.
            card(hs.get(page * PER_PAGE + i), cx, cy, page * PER_PAGE + i + 1);
        }
        // The scroll bar reports page changes through scroll.
        screen.scrollBars.draw(1198f, GRID_BOTTOM + 22f, GRID_TOP - GRID_BOTTOM - 22f, page, 1, pages, this::scroll);
        if (pages > 1)
            screen.uiTextC((page + 1) + "/" + pages, 1203f, GRID_BOTTOM + 8f, 10f, SCROLL_W, MUTED, 1f);
        // The caption uses the level, vocation and team echoed in the list packet, so it describes
        // what the server computed even after the filters change and before the next reply
        // arrives.
        String vocName = VOC[Math.max(1, Math.min(5, list.vocationId))];
        screen.uiText(list.teamSize <= 1
                ? T.f("hunt.estimates_solo", list.level, vocName)
                : T.f("hunt.estimates_team", list.level, vocName, Math.min(4, list.teamSize)),
            X + 20f, Y + 22f, 9f, W - 40f, MUTED, 1f);
    }

    /**
     * Draws one hunt card: a title bar with rank, floor and passage tags and a hard badge, up to
     * four mob portraits, the mob names, then a 2x2 block of stats.
     */
    private void card(NetworkHelper.HuntSummary h, float cx, float cy, int rank) {
        Vector3 m = screen.uiMouse();
        boolean hover = screen.inRect(m, cx, cy, CARD_W, CARD_H);
        screen.uiFill(cx, cy, CARD_W, CARD_H, 0, 0, 0, hover ? 0.45f : 0.32f);
        if (hover) screen.drawOutlineBox(cx, cy, CARD_W, CARD_H, 2f, MainGameScreen.UI_ACTIVE);
        float th = 26f, ty = cy + CARD_H - th;
        screen.uiFill(cx, ty, CARD_W, th, 0.55f, 0.42f, 0.18f, 0.55f);
        screen.uiText("#" + rank, cx + 8f, ty + 18f, 9f, 30f, Color.WHITE, 1f);
        // Floor 0 gets no tag, and a passage marker is added after the floor tag.
        String zTag = (h.z != 0 ? "  [" + floorLabel(h.z) + "]" : "") + (h.passage ? "  [" + T.t("hunt.passage") + "]" : "");
        screen.uiTextC(h.name + zTag, cx + CARD_W / 2f, ty + 13f, 11f, CARD_W - 80f, Color.WHITE, 1f);
        if (h.danger > 0) {
            screen.uiFill(cx + CARD_W - 52f, ty + 5f, 46f, 16f, ORANGE.r, ORANGE.g, ORANGE.b, 0.9f);
            screen.uiTextC(T.t("hunt.hard"), cx + CARD_W - 29f, ty + 13f, 8f, 44f, Color.WHITE, 1f);
        }
        // Centers up to four 46-unit portraits with 10-unit gaps: three mobs span 3 * 46 + 2 * 10
        // = 158 units, starting 103 units in. With no textures the loop draws nothing.
        int nm = Math.min(4, h.mobTextures.size());
        float boxim = 46f, gap = 10f, tw = nm * boxim + (nm - 1) * gap, sx = cx + (CARD_W - tw) / 2f;
        float iy = ty - 6f - boxim;
        for (int i = 0; i < nm; i++) drawMob(h.mobTextures.get(i), sx + i * (boxim + gap), iy, boxim);
        screen.uiTextC(String.join(", ", h.mobNames), cx + CARD_W / 2f, iy - 9f, 9f, CARD_W - 16f, MUTED, 1f);
        // Two stat cells per row: (364 - 16 - 8) / 2 = 170 units each, with an 8-unit gap between
        // them.
        float pad = 8f, sw = (CARD_W - pad * 2 - 8f) / 2f, sh = 22f;
        float y1 = cy + pad + sh + 4f, y2 = cy + pad;
        stat(cx + pad, y1, sw, sh, T.t("hunt.level"),
            h.minLevel > 0 ? h.minLevel + " - " + h.maxLevel : "-", Color.WHITE);
        stat(cx + pad + sw + 8f, y1, sw, sh, T.t("hunt.xp_hour"), money(h.xpPerHour), GREEN);
        // Negative profit per hour is shown in red, zero or more in gold.
        stat(cx + pad, y2, sw, sh, T.t("hunt.profit_hour"), money(h.profitPerHour),
            h.profitPerHour >= 0 ? GOLD : RED);
        stat(cx + pad + sw + 8f, y2, sw, sh, T.t("hunt.location"), h.location, Color.WHITE);
    }

    /**
     * The label takes the left 42% of the cell and the value is right-aligned in the remaining
     * space.
     */
    private void stat(float x, float y, float w, float h, String label, String value, Color vc) {
        screen.uiFill(x, y, w, h, 0, 0, 0, 0.35f);
        screen.uiText(label, x + 6f, y + h - 6f, 8f, w * 0.42f, MUTED, 1f);
        screen.uiTextR(value, x + w - 6f, y + h - 5f, 10f, w * 0.58f - 6f, vc, 1f);
    }

    // ── Detalhe
    private void renderDetail() {
        NetworkHelper.HuntDetailPacket d = detail;
        // The value returned by uiPanelTitle is used below as the top y for all three columns.
        float rightEdge = screen.uiPanelTitle(X, TOP, W, d != null
            ? T.t("title.hunt_finder") + "  -  " + d.summary.name.toUpperCase(Locale.ROOT)
            : T.t("title.hunt_finder"));
        screen.uiTabButton(BACK_X, BACK_Y, BACK_W, BACK_H, T.t("common.back"), false, 11f);
        if (d == null) {
            screen.uiTextC(T.t("hunt.loading"), X + W / 2f, Y + H / 2f, 14f, 300f, MUTED, 1f);
            return;
        }
        float col1 = X + 20f, colW = 360f, col2 = X + 400f, col3 = X + 800f, cw2 = 380f, row = 58f;
        float y = rightEdge - 6f;

        // ── Mobs
        screen.uiText(T.t("hunt.creatures"), col1, y, 10f, colW, GOLD, 1f);
        float my = y - 18f;
        // Shows at most four mobs in 58-unit rows, each row placed below the previous one.
        for (int i = 0; i < d.mobs.size() && i < 4; i++) {
            NetworkHelper.HuntMobInfo mi = d.mobs.get(i);
            float ry = my - row;
            screen.uiFill(col1, ry, colW, row - 4f, 0, 0, 0, 0.3f);
            drawMob(mi.texture, col1 + 4f, ry + 8f, 38f);
            String killT = T.f("hunt.per_kill", String.format(Locale.US, "%.0f", mi.killSeconds));
            float killW = screen.uiTextW(killT, 9f);
            // The name width leaves room for the right-aligned kill time plus 12 units, so the two
            // texts do not overlap.
            screen.uiText(mi.name + "  x" + mi.count, col1 + 48f, ry + row - 9f, 11f, colW - 56f - killW - 12f, Color.WHITE, 1f);
            // Kill times above 30 seconds are highlighted in orange.
            screen.uiTextR(killT, col1 + colW - 8f, ry + row - 10f, 9f, killW + 4f, mi.killSeconds > 30 ? ORANGE : MUTED, 1f);
            screen.uiText(T.f("hunt.mob_stats", mi.level, money(mi.hp), money(mi.exp)),
                col1 + 48f, ry + row - 25f, 9f, colW - 56f, MUTED, 1f);
            // Fraquezas/resistencias como icones de elemento com %
            List<Map.Entry<String, Integer>> el = new ArrayList<>(mi.elements.entrySet());
            // Sorted from highest to lowest value, so positive entries in green come before
            // negative ones in red.
            el.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));
            float ex = col1 + 48f;
            for (int k = 0; k < el.size(); k++) {
                Map.Entry<String, Integer> e = el.get(k);
                String s = (e.getValue() > 0 ? "+" : "") + e.getValue() + "%";
                float sw = screen.uiTextW(s, 8f);
                // Stops at the first entry whose icon, 17 units with its gap, plus the text would
                // pass the row's right margin; later entries are dropped.
                if (ex + 17f + sw > col1 + colW - 8f) break;
                TextureRegion t = StatusPanel.elementIcon(screen, e.getKey());
                screen.uiDraw(t, ex, ry + 5f, 14f, 14f);
                screen.uiText(s, ex + 17f, ry + 16f, 8f, sw + 4f, e.getValue() > 0 ? GREEN : RED, 1f);
                ex += sw + 17f + 12f;
            }
            if (el.isEmpty()) screen.uiText(T.t("hunt.no_weakness"), col1 + 48f, ry + 16f, 8f, colW - 56f, MUTED, 1f);
            my = ry;
        }

        // ── Mapa do mundo com o local da caça
        screen.uiText(T.f("hunt.location_title", d.summary.location), col1, MAP_Y + MAP_H + 18f, 10f, colW, GOLD, 1f);
        screen.uiFill(MAP_X, MAP_Y, MAP_W, MAP_H, 0, 0, 0, 0.6f);
        if (mapShot != null) {
            screen.game().batch.draw(mapShot, MAP_X, MAP_Y, MAP_W, MAP_H);
            // Projects the hunt bounds from tile coordinates onto the map box using the snapshot
            // origin and size; the +1 makes the max tile inclusive.
            float kx = MAP_X + (d.minX - shotX0) / shotW * MAP_W;
            float kyy = MAP_Y + (d.minY - shotY0) / shotH * MAP_H;
            float kw = (d.maxX - d.minX + 1) / shotW * MAP_W, kh = (d.maxY - d.minY + 1) / shotH * MAP_H;
            // The left and bottom edges are clamped to the box, and the width and height are
            // trimmed to its right and top edges, so bounds larger than the snapshot stay inside
            // the map.
            float kx1 = Math.max(MAP_X, kx), ky1 = Math.max(MAP_Y, kyy);
            screen.drawOutlineBox(kx1, ky1, Math.min(MAP_X + MAP_W - kx1, kw), Math.min(MAP_Y + MAP_H - ky1, kh), 2f,
                new Color(1f, 0.85f, 0.2f, 0.9f));
        } else {
            screen.uiTextC(T.t("hunt.no_map"), MAP_X + MAP_W / 2f, MAP_Y + MAP_H / 2f, 11f, MAP_W, MUTED, 1f);
        }
        screen.drawOutlineBox(MAP_X, MAP_Y, MAP_W, MAP_H, 2f, new Color(1, 1, 1, 0.25f));
        screen.uiText("x " + d.centerX + "  y " + d.centerY + "  " + floorLabel(d.z), MAP_X + 6f, MAP_Y + 14f, 8f, MAP_W, Color.WHITE, 1f);
        // Rota até a caça
        boolean routed = screen.routeActiveTo(d.centerX, d.centerY, d.z);
        screen.uiTabButton(ROUTE_X, ROUTE_Y, ROUTE_W, ROUTE_H, T.t(routed ? "hunt.stop_route" : "hunt.show_route"), routed, 12f);

        // ── Botão de aplicar o set
        if (canUseSet(d))
            screen.uiTabButton(BACK_X - USESET_W - 10f, BACK_Y, USESET_W, BACK_H, T.t("hunt.use_set"), false, 11f);

        // ── Estatísticas
        String cap = d.summary.minLevel > 0 ? d.summary.minLevel + " - " + d.summary.maxLevel : "-";
        // Four stat boxes in a 2x2 grid, 185 units wide with a 10-unit gap; the XP box also shows
        // the raw rate.
        box(col2, y - 46f, 185f, 46f, T.t("hunt.level_caps"), cap, Color.WHITE);
        box(col2 + 195f, y - 46f, 185f, 46f, T.t("hunt.xp_hour_caps"), T.f("hunt.xp_raw", money(d.summary.xpPerHour), money(d.rawXpPerHour)), GREEN);
        box(col2, y - 92f - 8f, 185f, 46f, T.t("hunt.profit_hour_caps"), money(d.summary.profitPerHour),
            d.summary.profitPerHour >= 0 ? GOLD : RED);
        box(col2 + 195f, y - 92f - 8f, 185f, 46f, T.t("hunt.kills_hour_caps"), String.valueOf(d.summary.killsPerHour), Color.WHITE);
        float ey = y - 92f - 26f;
        screen.uiText(T.f("hunt.economy",
            money(d.lootPerHour), money(d.goldPerHour), money(d.supplyCostPerHour), d.dps, money(d.damageTakenPerMin)),
            col2, ey, 9f, cw2, MUTED, 1f);

        // ── Charms recomendadas
        float chY = ey - 22f;
        screen.uiText(T.t("hunt.charms_title"), col2, chY, 10f, cw2, GOLD, 1f);
        chY -= 16f;
        // Up to four charms; reasons are matched by index, and a charm without one gets a blank
        // second line.
        for (int i = 0; i < d.charms.size() && i < 4; i++) {
            int charmId = d.charms.get(i);
            CharmData.Charm c = CharmData.get(charmId);
            float cy = chY - 34f;
            screen.uiFill(col2, cy, cw2, 32f, 0, 0, 0, 0.3f);
            screen.uiDraw(screen.game().getItemTexture("ui/charms/" + charmId + ".png"), col2 + 3f, cy + 2f, 28f, 28f);
            // Known charms use a translated name with the data name as fallback; unknown ids get a
            // numbered label.
            screen.uiText(c != null ? T.or("charm.name." + c.id, c.name) : T.f("hunt.charm_n", charmId), col2 + 38f, cy + 26f, 10f, cw2 - 44f, Color.WHITE, 1f);
            screen.uiText(i < d.charmReasons.size() ? d.charmReasons.get(i) : "", col2 + 38f, cy + 12f, 8f, cw2 - 44f, MUTED, 1f);
            chY = cy - 4f;
        }
        // Notas
        float ny = chY - 6f;
        // Each note wraps to at most two lines, and notes stop once the next one would start below
        // y 85.
        for (String n : d.notes) {
            if (ny < Y + 30f) break;
            ny = screen.uiTextWrapped("- " + n, col2, ny, 9f, cw2, MUTED, 13f, 2) - 2f;
        }

        // ── Imbuements recomendados
        float imY = renderImbues(d, col3, y, 50f, 54f, 158f);

        // ── Grid do melhor set
        screen.uiText(T.t("hunt.set_title"), col3, imY, 10f, 170f, GOLD, 1f);
        renderSetGrid(d, col3, imY - 16f, 50f, 54f);
        // Supplies (ícones com tooltip)
        screen.uiText(T.t("hunt.supplies_title"), col3 + 174f, y, 10f, 206f, GOLD, 1f);
        float spY = y - 16f;
        // Up to four supply rows in a narrower column starting 174 units right of col3.
        for (int i = 0; i < d.supplies.size() && i < 4; i++) {
            NetworkHelper.HuntItemEntry s = d.supplies.get(i);
            float sy = spY - 48f;
            screen.uiFill(col3 + 174f, sy, 206f, 46f, 0, 0, 0, 0.3f);
            itemIcon(s.itemId, col3 + 178f, sy + 6f, 34f, s.note);
            NetworkHelper.ItemTemplate it = item(s.itemId);
            screen.uiText(it != null ? it.name : T.t("hunt.item"), col3 + 218f, sy + 42f, 9f, 158f, Color.WHITE, 1f);
            // Entries with a positive amount show count and cost in red; others are labelled as
            // alternatives.
            if (s.amount > 0)
                screen.uiText("x" + Math.round(s.amount) + "   " + money(s.value) + " gp",
                    col3 + 218f, sy + 28f, 9f, 158f, RED, 1f);
            else
                screen.uiText(T.t("hunt.alternative"), col3 + 218f, sy + 28f, 9f, 158f, GOLD, 1f);
            screen.uiText(s.note != null ? s.note : "", col3 + 218f, sy + 14f, 8f, 158f, MUTED, 1f);
            spY = sy - 4f;
        }
        if (d.supplies.isEmpty()) screen.uiText(T.t("hunt.few_supplies"), col3 + 174f, spY - 4f, 9f, 206f, MUTED, 1f);

        // ── Drops (até 7)
        float drY = imY - 16f - 216f - 14f;
        screen.uiText(T.t("hunt.drops_title"), col3, drY, 10f, cw2, GOLD, 1f);
        float dx = col3, dw = 56.666664f;
        for (int i = 0; i < d.drops.size() && i < 7; i++) {
            NetworkHelper.HuntItemEntry dr = d.drops.get(i);
            float s = 40f;
            // Stops adding drop icons once one would reach below y 77.
            if (drY - 16f - s < 77f) break;
            // For drops, the amount field is shown as a chance percentage.
            itemIcon(dr.itemId, dx + i * dw, drY - 16f - s, s, T.f("hunt.drop_tip", money(dr.value), chance(dr.amount)));
            screen.uiTextC(chance(dr.amount) + "%", dx + i * dw + s / 2f, drY - 16f - s - 8f, 8f, dw, MUTED, 1f);
        }
    }

    /** Desenha os imbuements recomendados (até 3) lado a lado, com bordas por tier.
     *  @return o Y abaixo das linhas (pra folga do proximo titulo). */
    private float renderImbues(NetworkHelper.HuntDetailPacket d, float imX, float yTop, float box, float pitch, float colW) {
        // Returns early without drawing a title when there are no imbuements.
        if (d.imbues == null || d.imbues.isEmpty()) return yTop;
        screen.uiText(T.t("hunt.imbues_title"), imX, yTop, 10f, colW + 12f, GOLD, 1f);
        float ly = yTop - 16f - box;
        for (int i = 0; i < d.imbues.size() && i < 3; i++) {
            NetworkHelper.HuntImbueEntry e = d.imbues.get(i);
            float ex = imX + i * pitch, ey = ly;
            // The tier is clamped to 1..3 before indexing the tier name and color arrays.
            int tier = Math.max(1, Math.min(3, e.tier));
            screen.uiFill(ex, ey, box, box, 0, 0, 0, 0.35f);
            screen.drawOutlineBox(ex, ey, box, box, 2f, TIER_COLORS[tier - 1]);
            // Tries the imbuement icon first, then the element icon, then the icon of a linked
            // item; with none, the first letter of the short name or "?" is drawn.
            TextureRegion t = ImbuementPanel.imbueIcon(screen, e.key, tier);
            if (t == null && e.element != null) t = StatusPanel.elementIcon(screen, e.element);
            if (t == null && e.iconItemId > 0) { // sem ícone próprio: usa o ícone do item
                NetworkHelper.ItemTemplate t2 = item(e.iconItemId);
                t = t2 != null && t2.icon != null ? screen.game().getItemTexture(t2.icon) : null;
            }
            if (t != null) screen.uiDraw(t, ex + 3, ey + 3, box - 6, box - 6);
            else screen.uiTextC(e.shortName != null && !e.shortName.isEmpty() ? e.shortName.substring(0, 1) : "?",
                ex + box / 2f, ey + box / 2f, 16f, box, Color.WHITE, 1f);
            // inicial do tier no canto (B/I/P) e a sigla curta abaixo
            screen.uiTextC(TIER_NAMES[tier - 1].substring(0, 1), ex + box - 8f, ey + 10f, 8f, 14f, TIER_COLORS[tier - 1], 1f);
            screen.uiTextC(e.shortName != null ? Names.text(e.shortName) : e.key, ex + box / 2f, ey - 8f, 8f, pitch, Color.WHITE, 1f);
            // These tooltips carry no item id, so clicking an imbuement opens no inspector.
            tips.add(new Object[]{ex, ey, box, box, Names.text(e.name) + " (" + e.slot + "): " + e.reason});
        }
        // Leaves 24 units below the boxes for the short-name labels drawn 8 units under each box.
        return ly - 24f;
    }

    /** Grid 3x4 do equipamento recomendado. */
    private void renderSetGrid(NetworkHelper.HuntDetailPacket d, float sx, float sy, float sq, float step) {
        // Grade fixa: coluna 0 = colar, arma, anel; coluna 1 = elmo, armadura, calças, botas;
        // coluna 2 = mochila, escudo, cinto, aljava.
        String wkey = vocation == 3 ? "bow" : (vocation == 1 || vocation == 2) ? "wand" : "sword";
        // Default keys pick the empty-slot art passed to drawEquipSlotFor; the weapon key follows
        // vocation, with 3, Paladin in VOC, using bow, 1 and 2 wand, and others sword. No slot
        // maps to column 0, row 3, so that cell, with no default, is never drawn.
        String[][] defaults = {{"necklance", wkey, "ring", null}, {"helmet", "armor", "lags", "boots"}, {"bp", "shild", "belt", "quiver-no-equiped"}};
        NetworkHelper.ItemTemplate[][] cell = new NetworkHelper.ItemTemplate[3][4];
        for (NetworkHelper.HuntItemEntry c : d.bestSet) {
            NetworkHelper.ItemTemplate it = item(c.itemId);
            // Items without a template or slot, and slots not in the switch, are skipped.
            if (it == null || it.slot == null) continue;
            int col, row;
            switch (it.slot) {
                case HELMET: col = 1; row = 0; break;
                case ARMOR:  col = 1; row = 1; break;
                case NECKLACE: case AMULET: col = 0; row = 0; break;
                case LEGS:   col = 1; row = 2; break;
                case BELT:   col = 2; row = 2; break;
                case BOOTS:  col = 1; row = 3; break;
                case BACKPACK: col = 2; row = 0; break;
                case SHIELD: col = 2; row = 1; break;
                case RING:   col = 0; row = 2; break;
                case WEAPON: case BOW: case WAND: col = 0; row = 1; break;
                case QUIVER: col = 2; row = 3; break;
                default: continue;
            }
            // When several set items map to the same cell, the first one in bestSet is kept.
            if (cell[col][row] == null) cell[col][row] = it;
        }
        for (int col = 0; col < 3; col++)
            for (int row = 0; row < 4; row++) {
                NetworkHelper.ItemTemplate it = cell[col][row];
                String def = defaults[col][row];
                if (def == null && it == null) continue; // celula inexistente na grade
                // Rows go downward from sy and columns go right, both by step.
                float cx = sx + col * step, cy = sy - sq - row * step;
                screen.drawEquipSlotFor(cx, cy, sq, def, it);
                if (it != null)
                    tips.add(new Object[]{cx, cy, sq, sq, T.f("hunt.click_inspect",
                        it.name + "  -  " + T.t("hunt.slot." + it.slot.name().toLowerCase(Locale.ROOT))
                            + (it.reqLevel > 1 ? T.f("hunt.req_level", it.reqLevel) : "")), it.id});
            }
    }

    /**
     * Labelled value box for the detail stats: a small caption on top and a 13-size value below.
     */
    private void box(float bx, float by, float bw, float bh, String label, String value, Color vc) {
        screen.uiFill(bx, by, bw, bh, 0, 0, 0, 0.35f);
        screen.uiText(label, bx + 8f, by + bh - 6f, 8f, bw - 16f, MUTED, 1f);
        screen.uiText(value, bx + 8f, by + bh - 22f, 13f, bw - 16f, vc, 1f);
    }

    private static final String[] TIER_NAMES = {"Basic", "Intricate", "Powerful"};
    private static final Color[] TIER_COLORS = {Color.valueOf("b8b8b8ff"), Color.valueOf("6ab0ffff"), Color.valueOf("e0a040ff")};

    /**
     * Shows only the first registered rectangle under the mouse, at most 420 wide and kept inside
     * a 1280-unit width and above y 4.
     */
    private void renderTip() {
        Vector3 m = screen.uiMouse();
        for (Object[] r : tips) {
            float tx = (float) r[0], ty = (float) r[1], tw = (float) r[2], th = (float) r[3];
            if (!screen.inRect(m, tx, ty, tw, th)) continue;
            String txt = (String) r[4];
            float tipW = Math.min(420f, screen.uiTextW(txt, 10f) + 16f);
            float px = Math.min(1280f - tipW - 4f, m.x + 12f), py = Math.max(4f, m.y - 30f);
            screen.uiFill(px, py, tipW, 24f, 0, 0, 0, 0.9f);
            screen.drawOutlineBox(px, py, tipW, 24f, 1f, GOLD);
            screen.uiText(txt, px + 8f, py + 17f, 10f, tipW - 16f, Color.WHITE, 1f);
            return;
        }
    }

    // ── Input
    /** O set só pode ser aplicado se a vocação filtrada for a do personagem e houver permissão ECONOMY. */
    private boolean canUseSet(NetworkHelper.HuntDetailPacket d) {
        NetworkHelper.CharacterInfo ci = screen.charInfo();
        return d != null && !d.bestSet.isEmpty() && detailId >= 0
            && ci != null && ci.vocationId == vocation
            && screen.staffCan(StaffRole.Perm.ECONOMY);
    }

    /** @return true se o clique foi tratado ou caiu dentro da janela. */
    boolean handleClick(Vector3 m, boolean alt) {
        // Detalhe
        if (detail != null || loadingDetail) {
            // Clearing both fields returns to the list; a pending reply is then dropped by
            // onPacket because loadingDetail is false.
            if (screen.inRect(m, BACK_X, BACK_Y, BACK_W, BACK_H)) { detail = null; loadingDetail = false; return true; }
            NetworkHelper.HuntDetailPacket d = detail;
            if (canUseSet(d) && screen.inRect(m, BACK_X - USESET_W - 10f, BACK_Y, USESET_W, BACK_H)) {
                NetworkHelper.HuntUseSetPacket p = new NetworkHelper.HuntUseSetPacket();
                p.huntId = detailId; p.level = level; p.teamSize = team; p.type = type;
                screen.sendToServer(p);
                return true;
            }
            // Mostrar/parar rota ate a caça
            if (d != null && screen.inRect(m, ROUTE_X, ROUTE_Y, ROUTE_W, ROUTE_H)) {
                // Toggles the route; starting one also closes the menu.
                if (screen.routeActiveTo(d.centerX, d.centerY, d.z))
                    screen.stopRoute(T.t("hunt.route_stopped"));
                else { screen.startRoute(d.centerX, d.centerY, d.z); screen.closeMenu(); }
                return true;
            }
            // Only six-element tooltip entries from item icons and the set grid open the item
            // inspector.
            for (Object[] r : tips)
                if (r.length > 5 && screen.inRect(m, (float) r[0], (float) r[1], (float) r[2], (float) r[3])) {
                    screen.inspectItem((int) r[5]);
                    return true;
                }
            // Clicks inside the window are consumed even when nothing was hit.
            return screen.inRect(m, X, Y, W, H);
        }
        // Listagem
        typing = screen.inRect(m, F_SEARCH_X, FY, F_SEARCH_W, FH);
        if (typing) return true;
        NetworkHelper.CharacterInfo ci = screen.charInfo();
        // The level goes down by 10, or by 1 with alt, never below 1; the up arrow caps it at
        // 3000. Each change sends a new request.
        if (screen.inRect(m, F_LV_X, FY, 30, FH)) { level = Math.max(1, level - (alt ? 1 : 10)); request(); return true; }
        if (screen.inRect(m, F_LV_X + F_LV_W - 30, FY, 30, FH)) { level = Math.min(3000, level + (alt ? 1 : 10)); request(); return true; }
        if (screen.inRect(m, F_LV_X + 34, FY, F_LV_W - 68, FH)) { if (ci != null) level = ci.level; request(); return true; }
        // Cycles 1→2→…→5→1; with alt, (v + 3) % 5 + 1 steps backward, so 2 goes to 1 and 1 goes to
        // 5.
        if (screen.inRect(m, F_VOC_X, FY, F_VOC_W, FH)) { vocation = (alt ? vocation + 3 : vocation) % 5 + 1; request(); return true; }
        // Cycles 1→2→3→4→1; with alt, (t + 2) % 4 + 1 steps backward, so 1 goes to 4 and 2 goes to
        // 1.
        if (screen.inRect(m, F_TEAM_X, FY, F_TEAM_W, FH)) { team = (alt ? team + 2 : team) % 4 + 1; request(); return true; }
        if (screen.inRect(m, F_TYPE_X, FY, F_TYPE_W, FH)) { type = 1 - type; request(); return true; }
        // Cards
        List<NetworkHelper.HuntSummary> listed = filtered();
        for (int i = 0; i < PER_PAGE && page * PER_PAGE + i < listed.size(); i++) {
            float cx = X + 20f + (i % COLS) * (CARD_W + CARD_GAP);
            float cy = GRID_TOP - (i / COLS) * (CARD_H + CARD_GAP) - CARD_H;
            if (screen.inRect(m, cx, cy, CARD_W, CARD_H)) {
                requestDetail(listed.get(page * PER_PAGE + i).id);
                return true;
            }
        }
        return screen.inRect(m, X, Y, W, H);
    }

    /**
     * Ignored while a detail is shown; only the lower bound is applied here, and renderList clamps
     * the upper one.
     */
    void scroll(int delta) {
        if (detail != null) return;
        page = Math.max(0, page + delta);
    }

    /**
     * Floors 0 and 10 use the names from GameConfig; any other floor shows a numbered label.
     */
    private static String floorLabel(int z) {
        if (z == 0 || z == 10) return GameConfig.floorName(z);
        return T.f("map.floor", z);
    }
}
