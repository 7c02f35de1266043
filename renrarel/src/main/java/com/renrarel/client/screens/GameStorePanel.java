/*
 * Shows the in-game store window: a category menu, a search box, a home banner and a two-column
 * grid of offers, all bought with Ravion Coins. Store data comes from the server through onPacket
 * and is kept in one packet object, from which every lookup and list is rebuilt. Each frame render
 * draws the window from the current category, search text and scroll row. handleClick recomputes
 * the same geometry and rows to hit-test clicks, so both must change together. Clicks go to the
 * open overlay first, in the order offer detail, history, then coin packs. A purchase is sent by
 * clickDetail, and then waits for a result packet or a timeout.
 */
package com.renrarel.client.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.renrarel.client.assets.AssetIndex;
import com.renrarel.client.assets.AssetStore;
import com.renrarel.client.effects.Juice;
import com.renrarel.client.i18n.T;
import com.renrarel.client.ui.RavionKitArt;
import com.renrarel.shared.NetworkHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * In-game store panel. Lists offers by category and buys them with Ravion Coins;
 * coin packs are bought through the store panel.
 */
class GameStorePanel
{

    /**
     * Text colours for the panel; NAME and OK share one value but are used for offer names and
     * positive results respectively.
     */
    private static final Color TXT = Color.valueOf("e8e2d0ff"), DIM = Color.valueOf("9a958aff");
    private static final Color GOLD = Color.valueOf("f2c94cff"), NAME = Color.valueOf("8fe28aff"),
            RED = Color.valueOf("ff7a6aff"), OK = Color.valueOf("8fe28aff");

    // Android can't buy Ravion Coins.
    boolean coinsBuyOn()
    {
        // Gates both the "Get Ravion Coins" button in render and its hit box in handleClick, plus
        // the catalog pre-fetch in onOpen, so the three stay consistent.
        return !screen.onAndroid();
    }

    // geometry 
    private static final float WX = 160f, WY = 40f, WW = 960f, WH = 525f;
    /**
     * Row heights for the grid and menu: a section title row takes SEC_H, while a card row takes
     * CARD_H + CARD_GAP, which is 74.
     */
    private static final float HEAD_H = 24f, SEC_H = 24f, ROW_H = 28f, ROW_GAP = 4f;
    /**
     * The home banner rotates to the next image after BANNER_SECONDS of render time.
     */
    private static final float BANNER_H = 190f, BANNER_SECONDS = 8f;
    private static final float PAGER_X = 826f, PAGER_BTN = 40f, PAGER_W = 150f;
    /**
     * Seconds render waits for a buy result before giving up and asking the server for fresh store
     * data.
     */
    private static final float BUY_TIMEOUT = 15f;
    private static final float LX = 174f, LW = 200f;        // left menu
    private static final float RX = 386f, RW = 720f;        // right column
    /**
     * CONTENT_BOTTOM is the lowest y a grid row may reach; layout and maxScroll both stop there,
     * and the menu stops 34 units above it.
     */
    private static final float SEARCH_Y = 96f, SEARCH_H = 28f, CONTENT_BOTTOM = 96f;
    private static final float CARD_W = 356f, CARD_H = 66f, CARD_GAP = 8f;
    /**
     * Overlay rectangles are shared by the render and click methods of each overlay, so the hit
     * boxes follow any change here.
     */
    private static final float DX = 380f, DY = 210f, DW = 520f, DH = 300f;     // offer detail
    private static final float HX = 340f, HY = 130f, HW = 600f, HH = 460f;     // history
    private static final float CX = 380f, CY = 180f, CW = 520f, CH = 360f;     // coin packs

    /**
     * The host screen supplies drawing, networking, mouse position and the coin-pack store panel.
     */
    private final MainGameScreen screen;
    /**
     * Category 0 is the home view showing offers flagged as home; any other value is a category id
     * looked up by cat.
     */
    private int category = 0;                 // 0 = home, else category id
    /**
     * scroll is an index into gridRows, not a pixel offset. gridMax is the last valid scroll index
     * and is reset to 0 every render, so it is non-zero only when the current grid overflows.
     */
    private int scroll = 0, gridMax = 0;
    /**
     * banner may go negative or past the end after arrow clicks; render and handleClick wrap it
     * with floorMod before use.
     */
    private int banner = 0;
    private float bannerTime = 0;
    /**
     * search holds the typed filter, at most 24 characters, and newName the name for a NAMECHANGE
     * offer, at most 20 letters or spaces; keyTyped enforces both limits.
     */
    private String search = "", newName = "";
    private boolean searching = false;
    /**
     * When true, render draws only the bottom bar and handleClick only reacts to the back button.
     */
    private boolean wardrobe = false;             
    private NinePatchDrawable searchBg;

    /**
     * The latest full store snapshot; null until the first StoreDataPacket arrives, which every
     * draw and lookup checks first.
     */
    private NetworkHelper.StoreDataPacket data;
    private NetworkHelper.StoreHistoryPacket history;
    /**
     * The offer whose detail overlay is open, or null; it is re-resolved by id on each new data
     * packet.
     */
    private NetworkHelper.StoreOfferInfo detail;
    /**
     * buying blocks a second buy request until a result arrives or BUY_TIMEOUT elapses; buyingFor
     * counts the seconds waited.
     */
    private boolean historyOpen, coinsOpen, buying;
    private float buyingFor;

    // coin balance: count up/down toward the server value, flash when it rises.
    private double coinsShown = -1;
    /**
     * Long.MIN_VALUE is a sentinel meaning no balance has been seen yet, so the first balance
     * never triggers the gain flash.
     */
    private long coinsSeen = Long.MIN_VALUE;
    /**
     * Seconds left of the green flash, starting at 0.4 on a balance gain.
     */
    private float coinsFlash;
    /**
     * Reused by coinsColor to avoid a new Color per frame; the returned value is only valid until
     * the next call.
     */
    private final Color coinsTmp = new Color();

    /**
     * The status line text, its colour choice, and the seconds it stays visible; say sets all
     * three.
     */
    private String message;
    private boolean messageOk;
    private float messageTime;

    /**
     * Coin textures, loaded lazily by load on the first render.
     */
    private TextureRegion coin, coinBig;           
    /**
     * Cache of visible-pixel boxes per icon path; a null value is cached too, meaning fully
     * transparent or unreadable.
     */
    private final Map<String, int[]> iconCrop = new HashMap<>();

    /**
     * Holds a request made before store data arrived, so applyPendingOffer can run it when
     * onPacket receives the data.
     */
    private String pendingType;   // offer type to open on next data packet

    GameStorePanel(MainGameScreen screen)
    {
        this.screen = screen;
    }

    /**
     * Asks the server for the store snapshot; the answer is handled in onPacket.
     */
    void onOpen()
    {
        screen.sendToServer(new NetworkHelper.StoreOpenRequestPacket());
        // pre-fetch the coin pack catalog (not on Android)
        if (coinsBuyOn()) screen.storePanel().requestCatalog();
    }

    /** True while the store is showing the wardrobe browser. */
    boolean isWardrobe()
    {
        return wardrobe;
    }

    void closeWardrobe()
    {
        // Leaving the wardrobe returns to the parent of the wardrobe category. A top-level
        // category has parentId 0, so leaving it lands on home. If the category vanished, cat
        // returns null and the view also goes home.
        wardrobe = false;
        NetworkHelper.StoreCategoryInfo c = cat(category);
        category = c != null ? c.parentId : 0;   // back to the parent list
    }

    /** Opens the store on the first offer of the given type, right away if the
     *  store data is already here, else as soon as it arrives. */
    void openOfferType(String type)
    {
        // Stored before applying, so with no data yet the request survives until onPacket calls
        // applyPendingOffer again.
        pendingType = type;
        applyPendingOffer();
    }

    private void applyPendingOffer()
    {
        // Without data the pending type is kept; with data it is consumed below whether or not an
        // offer matched.
        if (pendingType == null || data == null) return;
        for (NetworkHelper.StoreOfferInfo o : data.offers)
        {
            if (pendingType.equals(o.type))
            {
                // select runs first because it resets scroll and search; setting detail after it
                // opens the overlay on top of that offer's category.
                select(o.categoryId);
                detail = o;
                newName = "";
                break;
            }
        }
        // Cleared even when no offer has the type, so a missing type is not retried on later
        // packets.
        pendingType = null;
    }

    /** Jump straight to a category by name. */
    void openCategory(String categoryName)
    {
        // Does nothing before the first data packet; names are compared case-insensitively and the
        // first match wins.
        if (data == null) return;
        for (NetworkHelper.StoreCategoryInfo c : data.categories)
        {
            if (c.name.equalsIgnoreCase(categoryName))
            {
                select(c.id);
                return;
            }
        }
    }

    private static String label(NetworkHelper.StoreCategoryInfo c)
    {
        // Prefers the display label and falls back to the internal name when the label is null or
        // empty.
        return (c.label != null && !c.label.isEmpty()) ? c.label : c.name;
    }

    // packets
    boolean onPacket(Object packet)
    {
        // Returns true when the packet belongs to the store, so the caller can stop dispatching
        // it.
        if (packet instanceof NetworkHelper.StoreDataPacket)
        {
            // The open category or detail can disappear from a new snapshot, so both are checked
            // against it before use.
            data = (NetworkHelper.StoreDataPacket) packet;
            // the open category may be gone from the new data
            if (category != 0 && cat(category) == null) category = 0;
            // Swaps the old detail for the same id's new copy, so price and state are current; if
            // the offer was removed, offer returns null and the overlay closes.
            if (detail != null) detail = offer(detail.id);
            applyPendingOffer();
            return true;
        }
        if (packet instanceof NetworkHelper.StoreBuyResultPacket)
        {
            NetworkHelper.StoreBuyResultPacket r = (NetworkHelper.StoreBuyResultPacket) packet;
            // Any result, success or failure, ends the waiting state and cancels the timeout.
            buying = false;
            buyingFor = 0;
            if (data != null) data.coins = r.coins;   // the server's balance is authoritative
            say(r.message, r.success);
            // The reveal uses the offer's icon, so it must run before detail is cleared on the
            // next line.
            if (r.success && detail != null) screen.startReveal(icon(detail));
            if (r.success) { detail = null; newName = ""; }
            return true;
        }
        if (packet instanceof NetworkHelper.StoreHistoryPacket)
        {
            history = (NetworkHelper.StoreHistoryPacket) packet;
            return true;
        }
        return false;
    }

    /** Coin counter value, eased toward the real balance; counters off = instant. */
    private long shownCoins()
    {
        // Each call advances the animation by the frame delta, so it should be called once per
        // frame; renderBottom is the only caller.
        long target = data != null ? data.coins : 0;
        float dt = Gdx.graphics.getDeltaTime();
        // A rise in the real balance since the last frame starts the 0.4 s flash; drops do not
        // flash.
        if (coinsSeen != Long.MIN_VALUE && target > coinsSeen) coinsFlash = 0.4f; // on gain
        coinsSeen = target;
        coinsFlash = Math.max(0, coinsFlash - dt);
        // The counter snaps when it has never been shown or when the COUNTERS effect is off.
        if (coinsShown < 0 || !Juice.on(Juice.Fx.COUNTERS))
            coinsShown = target;
        else if (Math.abs(target - coinsShown) > 0.5)
            coinsShown += Math.signum(target - coinsShown)
                * Math.min(Math.abs(target - coinsShown), dt * 40f)
                + (target - coinsShown) * Math.min(1f, dt * 8f);
        else coinsShown = target;
        // Within half a coin the value snaps to the target, so rounding never leaves the display
        // one off.
        return Math.round(coinsShown);
    }

    /** Gold, lerp to green while the counter flashes on a gain. */
    private Color coinsColor()
    {
        // t goes from 1 at the start of a flash to 0 as it ends, so the colour fades from the
        // green mix back to GOLD over 0.4 s.
        if (coinsFlash <= 0) return GOLD;
        float t = coinsFlash / 0.4f;
        return coinsTmp.set(GOLD).lerp(0.45f, 1f, 0.55f, 1f, t);
    }

    // lookups
    /** Current Ravion Coins from the store data, or -1 if not loaded yet. */
    long coins() { return data != null ? data.coins : -1; }

    /**
     * Messages stay on the bottom bar for 6 seconds; render counts messageTime down.
     */
    private void say(String txt, boolean ok) { message = txt; messageOk = ok; messageTime = 6f; }

    /**
     * Linear scans over the snapshot lists; both return null when data is missing or no id
     * matches.
     */
    private NetworkHelper.StoreCategoryInfo cat(int id)
    {
        if (data == null) return null;
        for (NetworkHelper.StoreCategoryInfo c : data.categories) if (c.id == id) return c;
        return null;
    }

    private NetworkHelper.StoreOfferInfo offer(int id)
    {
        if (data == null) return null;
        for (NetworkHelper.StoreOfferInfo o : data.offers) if (o.id == id) return o;
        return null;
    }

    private List<NetworkHelper.StoreOfferInfo> visibleOffers()
    {
        List<NetworkHelper.StoreOfferInfo> result = new ArrayList<>();
        if (data == null) return result;
        // A non-empty search overrides the category entirely: offers are matched by
        // case-insensitive name across the whole store.
        String query = search.trim().toLowerCase(Locale.ROOT);
        for (NetworkHelper.StoreOfferInfo o : data.offers)
        {
            if (!query.isEmpty())
            {
                if (o.name.toLowerCase(Locale.ROOT).contains(query)) result.add(o);
                continue;
            }
            // On home only offers flagged home are listed.
            if (category == 0)
            {
                if (o.home) result.add(o);            // Home = newly arrived items
                continue;
            }
            NetworkHelper.StoreCategoryInfo c = cat(o.categoryId);
            // A category lists its own offers plus those of its direct children; deeper levels are
            // not collected.
            if (o.categoryId == category || (c != null && c.parentId == category)) result.add(o);
        }
        return result;
    }

    /** Left menu rows: [categoryId, indent]. Home is the first row. */
    private List<int[]> menuRows()
    {
        // Home is always the first row, even before data arrives.
        List<int[]> rows = new ArrayList<>();
        rows.add(new int[]{0, 0});
        if (data == null) return rows;
        NetworkHelper.StoreCategoryInfo current = cat(category);
        // top is the top-level category to expand: the parent of the current category, or the
        // current one if it is top-level. On home top is 0, so no category is expanded.
        int top = current == null ? 0 : (current.parentId != 0 ? current.parentId : current.id);
        for (NetworkHelper.StoreCategoryInfo c : data.categories)
        {
            // Only top-level categories get their own row here; children appear indented under the
            // expanded parent only.
            if (c.parentId != 0) continue;
            rows.add(new int[]{c.id, 0});
            if (c.id != top) continue;
            for (NetworkHelper.StoreCategoryInfo k : data.categories)
                if (k.parentId == c.id) rows.add(new int[]{k.id, 1});
        }
        return rows;
    }

    /**
     * Changing category always clears the search and returns the grid to its first row.
     */
    private void select(int newCategory)
    {
        NetworkHelper.StoreCategoryInfo c = cat(newCategory);
        category = newCategory;
        scroll = 0;
        search = "";
        searching = false;
        // a wardrobe category opens the wardrobe browser instead of a grid
        wardrobe = c != null && "WARDROBE".equals(c.kind);
    }

    // icons
    private void load()
    {
        // Each texture is fetched until it is non-null, so a missing file is retried on every
        // render.
        if (coin == null) coin = screen.game().getItemTexture("ui/ravioncoins_32.png");
        if (coinBig == null) coinBig = screen.game().getItemTexture("ui/ravioncoins_64.png");
    }

    private TextureRegion icon(NetworkHelper.StoreOfferInfo o)
    {
        // Offers without an icon, or whose icon fails to load, fall back to the small coin
        // texture, which may itself still be null.
        TextureRegion t = o.icon != null && !o.icon.isEmpty() ? screen.game().getItemTexture(o.icon) : null;
        return t != null ? t : coin;
    }

    /** Visible-pixel bbox of a file path (null when fully transparent), cached. */
    private int[] crop(String file)
    {
        // containsKey is used rather than a null check, so cached null results are not recomputed.
        if (iconCrop.containsKey(file)) return iconCrop.get(file);
        int[] result = null;
        Pixmap pm = null;
        try
        {
            if (AssetIndex.exists(file))
            {
                pm = new Pixmap(AssetStore.file(file));
                // The bounds start inverted, so maxX stays -1 when no pixel passes the test.
                int minX = pm.getWidth(), minY = pm.getHeight(), maxX = -1, maxY = -1;
                for (int y = 0; y < pm.getHeight(); y++)
                    for (int x = 0; x < pm.getWidth(); x++)
                        if ((pm.getPixel(x, y) & 0xff) > 8)
                        {
                            if (x < minX) minX = x;
                            if (y < minY) minY = y;
                            if (x > maxX) maxX = x;
                            if (y > maxY) maxY = y;
                        }
                // Stored as x, y, width, height. Example: visible columns 10 to 21 give x 10 and
                // width 12.
                if (maxX >= 0) result = new int[]{minX, minY, maxX - minX + 1, maxY - minY + 1};
            }
        } catch (Exception ignored) { }
        finally { if (pm != null) pm.dispose(); }
        iconCrop.put(file, result);
        return result;
    }

    /** Draws an icon centered in the square. Outfit icons get their transparent
     *  margin cropped and scale by whole numbers only; anything else fills the
     *  square with a 3px margin. */
    private void drawIcon(NetworkHelper.StoreOfferInfo o, float x, float y, float size)
    {
        TextureRegion src = icon(o);
        if (src == null) return;
        // Cropping applies only to OUTFIT offers with their own icon path, since the crop box is
        // computed from that file.
        int[] c = "OUTFIT".equals(o.type) && o.icon != null && !o.icon.isEmpty()
            ? crop(o.icon) : null;
        if (c == null)
        {
            screen.uiDraw(src, x + 3, y + 3, size - 6, size - 6);
            return;
        }
        // Integer scale keeps pixel art sharp, with at least 1x. Example: size 50 and a 12x20 crop
        // give floor(46 / 20) = 2, so a 24x40 image, pad 5, drawn at x + 13, y + 5.
        float scale = (float) Math.floor((size - 4f) / Math.max(c[2], c[3]));
        scale = Math.max(1f, scale);
        float w = c[2] * scale, h = c[3] * scale;
        TextureRegion r = new TextureRegion(src, c[0], c[1], c[2], c[3]);
        float pad = (size - Math.max(w, h)) / 2f;
        screen.uiDraw(r, x + pad + (Math.max(w, h) - w) / 2f,
            y + pad + (Math.max(w, h) - h) / 2f, w, h);
    }

    static String fmt(long value)
    {
        // US locale grouping, e.g. 1234567 becomes "1,234,567".
        return String.format(Locale.US, "%,d", value);
    }

    // render
    void render(float dt)
    {
        // Drawing and timers are updated together here, so timers only advance while the store is
        // rendered.
        load();
        if (messageTime > 0) messageTime -= dt;
        // buyingFor only grows while a buy is pending; after BUY_TIMEOUT the panel stops waiting
        // and re-requests the store data so the shown balance catches up with whatever the server
        // did.
        if (buying && (buyingFor += dt) > BUY_TIMEOUT)
        {
            buying = false; buyingFor = 0;
            say(T.t("store.no_answer"), false);
            screen.sendToServer(new NetworkHelper.StoreOpenRequestPacket()); // refresh balance
        }
        bannerTime += dt;
        // Reset before drawing so that views without a grid (wardrobe, loading) leave the pager
        // hidden and disabled.
        gridMax = 0;

        // In wardrobe mode the store window itself is not drawn, only the bottom bar with the
        // balance and back button.
        if (wardrobe) { renderBottom(); return; }   // wardrobe: only the bottom bar here

        // window
        screen.uiPanel(WX, WY, WW, WH);
        float top = screen.uiPanelTitle(WX, WY + WH, WW, T.t("nav.store"));

        if (data == null)
        {
            screen.uiTextC(T.t("store.loading"),
                WX + WW / 2f, WY + WH / 2f, 13f, 300f, DIM, 1f);
            renderBottom();
            return;
        }

        // handleClick rebuilds this top as the window top minus 46 and this 6, so a change here or
        // in uiPanelTitle's result must be repeated there.
        top -= 6;
        renderMenu(top);
        renderSearch();

        // The banner and "recent" header appear only on home with an empty search; typing a search
        // switches to the search title even on home.
        if (category == 0 && search.trim().isEmpty())
        {
            renderBanner(top);
            top -= BANNER_H + 8;
            header(top, T.t("store.recent"));
            renderGrid(top - HEAD_H - 6);
        }
        else
        {
            // The title shows "parent - child" for sub-categories, the plain label for top-level
            // ones, and is empty if the category is unknown.
            NetworkHelper.StoreCategoryInfo c = cat(category);
            String title;
            if (!search.trim().isEmpty())
                title = T.f("store.search_title", search.trim());
            else if (c == null) title = "";
            else if (c.parentId != 0 && cat(c.parentId) != null)
                title = label(cat(c.parentId)) + " - " + label(c);
            else title = label(c);
            header(top, title);
            renderGrid(top - HEAD_H - 6);
        }

        renderBottom();
        // Overlays are drawn last and in this order, so a later one would draw over an earlier
        // one; handleClick gives the same priority to detail, then history, then coins.
        if (detail != null) renderDetail();
        if (historyOpen) renderHistory();
        if (coinsOpen) renderCoins();
    }

    private void box(float x, float y, float w, float h)
    {
        // A dark translucent fill with a darker top line and a faint light bottom line, used for
        // every inset box.
        screen.uiFill(x, y, w, h, 0, 0, 0, 0.38f);
        screen.uiFill(x, y + h - 1, w, 1, 0, 0, 0, 0.6f);
        screen.uiFill(x, y, w, 1, 1, 1, 1, 0.08f);
    }

    private void header(float top, String text)
    {
        screen.uiFill(RX, top - HEAD_H, RW, HEAD_H, 0, 0, 0, 0.5f);
        screen.uiTextC(text, RX + RW / 2f, top - HEAD_H / 2f, 12f, RW - 16, TXT, 1f);
    }

    private void renderMenu(float top)
    {
        float startY = top - ROW_H;
        for (int[] r : menuRows())
        {
            // Rows that would fall below the search box are skipped; handleClick uses the same
            // cutoff so hidden rows are not clickable.
            if (startY < CONTENT_BOTTOM + 34) break;
            NetworkHelper.StoreCategoryInfo c = cat(r[0]);
            String name = r[0] == 0
                    ? T.t("store.home")
                    : (c != null ? label(c) : "?");
            float indent = r[1] * 14f;                // sub-categories are indented
            // No menu row is highlighted while browsing the wardrobe or while a search is active.
            boolean active = !wardrobe && search.trim().isEmpty() && category == r[0];
            screen.uiTabButton(LX + indent, startY, LW - indent, ROW_H, name, active,
                r[1] == 0 ? 13f : 12f);
            startY -= ROW_H + ROW_GAP;
        }
    }

    private void renderSearch()
    {
        if (searchBg == null)
            searchBg = RavionKitArt.inputDrawable(0.5f);
        searchBg.draw(screen.game().batch, LX, SEARCH_Y, LW, SEARCH_H);
        if (searching) screen.drawOutlineBox(LX, SEARCH_Y, LW, SEARCH_H, 1, MainGameScreen.UI_GOLD);
        // The placeholder is shown only when the box is empty and not focused; while focused a
        // caret blinks on and off each half second of wall-clock time.
        String shown = search.isEmpty() && !searching
            ? T.t("store.type_search")
            : search + (searching && (System.currentTimeMillis() % 1000) < 500 ? "|" : "");
        screen.uiText(shown, LX + 8, SEARCH_Y + 20, 12f, LW - 16,
            search.isEmpty() && !searching ? DIM : TXT, 1f);
    }

    private void renderBanner(float top)
    {
        float y = top - BANNER_H;
        box(RX, y, RW, BANNER_H);
        if (data.banners.isEmpty())
        {
            screen.uiTextC(T.t("store.banner"),
                RX + RW / 2f, y + BANNER_H / 2f, 22f, RW - 40, GOLD, 1f);
            return;
        }
        // Advances one banner per BANNER_SECONDS and restarts the timer, wrapping with modulo.
        if (bannerTime >= BANNER_SECONDS) { bannerTime = 0; banner = (banner + 1) % data.banners.size(); }
        // Wraps indices set by the arrow clicks, which change banner without wrapping; floorMod
        // maps -1 to the last banner.
        banner = Math.floorMod(banner, data.banners.size());
        TextureRegion bg = screen.game().getItemTexture(data.banners.get(banner).image);
        if (bg != null)
        {
            // Scales to fit inside the banner area keeping aspect ratio, then centres, so
            // letterbox space is left on one axis.
            float scale = Math.min(RW / bg.getRegionWidth(), BANNER_H / bg.getRegionHeight());
            float w = bg.getRegionWidth() * scale, h = bg.getRegionHeight() * scale;
            screen.uiDraw(bg, RX + (RW - w) / 2f, y + (BANNER_H - h) / 2f, w, h);
        }
        if (data.banners.size() > 1)        // arrows + dots only with 2+ banners
        {
            screen.uiTabButton(RX + 6, y + BANNER_H / 2f - 18, 26, 36, "<", false, 14f);
            screen.uiTabButton(RX + RW - 32, y + BANNER_H / 2f - 18, 26, 36, ">", false, 14f);
            // Dots are 14 units apart and centred under the banner; the active one uses a
            // highlight colour.
            float dotStart = RX + (RW - data.banners.size() * 14f) / 2f;
            for (int i = 0; i < data.banners.size(); i++)
            {
                boolean active = i == banner;
                screen.uiFill(dotStart + i * 14f + 3, y + 8, 8, 8, active ? 0.95f : 0.4f,
                    active ? 0.79f : 0.4f, active ? 0.3f : 0.4f, 1f);
            }
        }
    }

    /**
     * One grid line: either a section title when title is set, or up to two offer cards.
     */
    private static final class Row
    {
        final String title;
        final NetworkHelper.StoreOfferInfo first, second;
        Row(String title, NetworkHelper.StoreOfferInfo a, NetworkHelper.StoreOfferInfo b)
        { this.title = title; first = a; second = b; }
        /**
         * Title rows are SEC_H high; card rows also include the gap below the card.
         */
        float height() { return title != null ? SEC_H : CARD_H + CARD_GAP; }
    }

    private static void pairs(List<Row> rows, List<NetworkHelper.StoreOfferInfo> offers)
    {
        // Offers are paired left and right; an odd count leaves the last row with second null.
        for (int i = 0; i < offers.size(); i += 2)
            rows.add(new Row(null, offers.get(i), i + 1 < offers.size() ? offers.get(i + 1) : null));
    }

    /** Rows shared by render and click. A top-level category is grouped into
     *  one titled section per sub-category. */
    private List<Row> gridRows()
    {
        List<NetworkHelper.StoreOfferInfo> visible = visibleOffers();
        List<Row> all = new ArrayList<>();
        NetworkHelper.StoreCategoryInfo open = cat(category);
        // Grouping applies only to a top-level category with no search; search, home and
        // sub-categories get a flat grid.
        if (!search.trim().isEmpty() || open == null || open.parentId != 0)
        {
            pairs(all, visible);
            return all;
        }
        // the parent's own items first, then one titled section per child with items
        List<NetworkHelper.StoreOfferInfo> own = new ArrayList<>();
        for (NetworkHelper.StoreOfferInfo o : visible)
            if (o.categoryId == category) own.add(o);
        pairs(all, own);
        // the player's own class category comes first
        String mine = screen.storeClassCategory();
        List<NetworkHelper.StoreCategoryInfo> kids = new ArrayList<>();
        for (NetworkHelper.StoreCategoryInfo k : data.categories)
            if (k.parentId == category) kids.add(k);
        // List.sort is stable and false sorts before true, so the player's class category moves to
        // the front and the others keep their data order.
        kids.sort((a, b) -> Boolean.compare(!a.name.equalsIgnoreCase(mine),
            !b.name.equalsIgnoreCase(mine)));
        for (NetworkHelper.StoreCategoryInfo k : kids)
        {
            List<NetworkHelper.StoreOfferInfo> items = new ArrayList<>();
            for (NetworkHelper.StoreOfferInfo o : visible)
                if (o.categoryId == k.id) items.add(o);
            // Children with no visible offers get no section title.
            if (items.isEmpty()) continue;
            String format;
            // Four translation keys choose singular or plural wording and mark the player's own
            // class section.
            if (k.name.equalsIgnoreCase(mine))
                format = items.size() == 1 ? "store.section_mine_one" : "store.section_mine_many";
            else
                format = items.size() == 1 ? "store.section_one" : "store.section_many";
            String title = T.f(format,
                label(k).toUpperCase(Locale.ROOT), items.size());
            all.add(new Row(title, null, null));
            pairs(all, items);
        }
        return all;
    }

    /** {row, y} pairs for the rows that fit below {@code top}, starting at scroll. */
    private List<Object[]> layout(List<Row> all, float top)
    {
        List<Object[]> placed = new ArrayList<>();
        float y = top;
        // Rows are placed top-down from the scroll index; each stored y is the row's bottom edge.
        for (int i = scroll; i < all.size(); i++)
        {
            Row r = all.get(i);
            // A row that would cross CONTENT_BOTTOM ends the page; the 0.5 tolerance absorbs float
            // rounding.
            if (y - r.height() < CONTENT_BOTTOM - 0.5f) break;
            y -= r.height();
            placed.add(new Object[]{r, y});
        }
        return placed;
    }

    /** Last scroll offset that still fills the page. */
    private int maxScroll(List<Row> all, float top)
    {
        // Counts back from the last row how many whole rows fit in the page height. Example: 300
        // units of space and six 74-unit card rows fit four (296), so the result is 2 and there
        // are three pages.
        float fits = top - CONTENT_BOTTOM;
        float span = 0;
        int last = all.size();
        while (last > 0 && span + all.get(last - 1).height() <= fits + 0.5f)
        { span += all.get(last - 1).height(); last--; }
        return last;
    }

    private void renderGrid(float top)
    {
        List<Row> all = gridRows();
        if (all.isEmpty())
        {
            screen.uiTextC(
                T.t(category == 0 ? "store.no_new" : "store.no_offers"),
                RX + RW / 2f, top - 40, 12f, RW - 40, DIM, 1f);
            return;
        }
        // Clamping here also bounds the scroll method, which only clamps at zero.
        gridMax = maxScroll(all, top);
        scroll = Math.max(0, Math.min(scroll, gridMax));

        for (Object[] placed : layout(all, top))
        {
            Row r = (Row) placed[0];
            // Cards sit CARD_GAP above the row's bottom, leaving the gap below each card.
            float y = (Float) placed[1];
            if (r.title != null) { section(r.title, y); continue; }
            renderCard(r.first, RX, y + CARD_GAP);
            if (r.second != null) renderCard(r.second, RX + CARD_W + CARD_GAP, y + CARD_GAP);
        }

        // scroll bar on the content's right edge
        screen.scrollBars.draw(RX + RW + 2, SEARCH_Y, top - SEARCH_Y,
            scroll, all.size() - gridMax, all.size(), this::scroll);
    }

    private void section(String title, float y)
    {
        float lineY = y + SEC_H / 2f;
        // The two rules leave a 300-unit gap in the middle for the title, which is limited to 280
        // wide.
        float half = (RW - 300) / 2f;
        screen.uiFill(RX, lineY, half, 1, 0.35f, 0.3f, 0.2f, 1f);
        screen.uiFill(RX + RW - half, lineY, half, 1, 0.35f, 0.3f, 0.2f, 1f);
        screen.uiTextC(title, RX + RW / 2f, lineY, 12f, 280, GOLD, 1f);
    }

    private void renderCard(NetworkHelper.StoreOfferInfo o, float x, float y)
    {
        box(x, y, CARD_W, CARD_H);
        Vector3 mc = screen.uiMouse();
        // Hover is drawn only when no overlay is open, since overlays take all clicks.
        if (screen.inRect(mc, x, y, CARD_W, CARD_H) && detail == null && !historyOpen && !coinsOpen)
            screen.uiRowHover(x, y, CARD_W, CARD_H);

        float ico = 50f, ix = x + 8, iy = y + (CARD_H - ico) / 2f;
        box(ix, iy, ico, ico);
        drawIcon(o, ix, iy, ico);

        boolean disabled = o.disabledReason != null;
        float textX = x + 8 + ico + 10;
        // The name loses 44 units of width when a state is set, making room for the NEW or SALE
        // badge.
        screen.uiText(o.name, textX, y + CARD_H - 10, 13f, 280f - (o.state != null && !o.state.isEmpty() ? 44 : 0),
            disabled ? DIM : NAME, 1f);

        // Only NEW and SALE states get a badge; any other value only narrows the name.
        if ("NEW".equals(o.state) || "SALE".equals(o.state))
        {
            float bx = x + CARD_W - 38 - 6, by = y + CARD_H - 22;
            if ("NEW".equals(o.state)) screen.uiFill(bx, by, 38, 16, 0.2f, 0.55f, 0.25f, 0.95f);
            else screen.uiFill(bx, by, 38, 16, 0.7f, 0.18f, 0.16f, 0.95f);
            screen.uiTextC(
                T.t("NEW".equals(o.state) ? "store.state_new" : "store.state_sale"),
                bx + 19, by + 8, 9f, 34, Color.WHITE, 1f);
        }
        if (disabled)
            screen.uiText(o.disabledReason, textX, y + CARD_H - 30, 10f, 184f, RED, 1f);

        float boxW = 92, boxH = 22, bx = x + CARD_W - boxW - 6, by = y + 6;
        box(bx, by, boxW, boxH);
        screen.uiTextR(fmt(o.price), bx + boxW - 26, by + 16, 12f, boxW - 30,
            data.coins >= o.price ? TXT : RED, 1f);
        if (coin != null) screen.uiDraw(coin, bx + boxW - 22, by + 3, 16, 16);
        // The old price is shown only for a sale that actually lowered it.
        if ("SALE".equals(o.state) && o.basePrice > o.price)
            screen.uiTextR(T.f("store.was", fmt(o.basePrice)), bx - 6, by + 15,
                10f, 100, DIM, 1f);
    }

    private void renderBottom()
    {
        float y = WY + 12, h = 34, x = WX + 14;
        box(x, y, 200, h);
        if (coin != null) screen.uiDraw(coin, x + 8, y + (h - 20) / 2f, 20, 20);
        // Before data arrives the label shows without a number, and the counter animation does not
        // run.
        screen.uiText(data != null ? fmt(shownCoins()) + " Ravion Coins" : "Ravion Coins",
            x + 34, y + 23, 13f, 160, coinsColor(), 1f);

        if (coinsBuyOn())
            screen.uiTabButton(x + 210, y, 130, h,
                T.t("store.get_coins"),
                coinsOpen, 13f);
        screen.uiTabButton(WX + WW - 134, y, 120, h,
            T.t("store.history"),
            historyOpen, 13f);
        // The back button replaces the message slot while in the wardrobe; otherwise the message
        // is narrowed to 280 when the pager is shown, so it ends before the pager.
        if (wardrobe)
            screen.uiTabButton(WX + WW - 314, y, 170, h,
                T.t("store.back_to_store"),
                false, 13f);
        else if (messageTime > 0 && message != null)
            screen.uiText(message, x + 352, y + 23, 12f, gridMax > 0 ? 280 : 440,
                messageOk ? OK : RED, 1f);
        if (gridMax > 0)
        {
            screen.uiTabButton(PAGER_X, y, PAGER_BTN, h, "<", false, 14f);
            // Pages are shown 1-based: scroll 0 of gridMax 2 reads "1 / 3".
            screen.uiTextC((scroll + 1) + " / " + (gridMax + 1), PAGER_X + PAGER_W / 2f, y + h / 2f,
                12f, PAGER_W - 2 * PAGER_BTN, DIM, 1f);
            screen.uiTabButton(PAGER_X + PAGER_W - PAGER_BTN, y, PAGER_BTN, h, ">", false, 14f);
        }
    }

    /**
     * Darkens the whole 1280x720 UI space behind an overlay.
     */
    private void dim()
    { screen.uiFill(0, 0, 1280f, 720f, 0, 0, 0, 0.55f); }

    private void renderDetail()
    {
        NetworkHelper.StoreOfferInfo o = detail;
        float dx = DX, dy = DY, dw = DW, dh = DH;
        dim();
        screen.uiPanel(dx, dy, dw, dh);
        float top = screen.uiPanelTitle(dx, dy + dh, dw, o.name);

        box(dx + 20, top - 92, 80, 80);
        TextureRegion t = icon(o);
        if (t != null) screen.uiDraw(t, dx + 28, top - 84, 64, 64);

        // The offer name stands in for a missing description.
        String description = o.description != null && !o.description.isEmpty() ? o.description : o.name;
        screen.uiTextWrapped(description, dx + 116, top - 14, 12f, dw - 136, TXT, 17f, 5);

        if (coin != null) screen.uiDraw(coin, dx + 116, top - 120 - 18, 20, 20);
        screen.uiText(fmt(o.price) + " Ravion Coins", dx + 142, top - 120 - 3, 14f, 260,
            data.coins >= o.price ? GOLD : RED, 1f);

        // A name change offer shows a text field for the new name, with a placeholder or a
        // blinking caret.
        if ("NAMECHANGE".equals(o.type))
        {
            box(dx + 20, dy + 84, 480, 34);
            String shown = newName.isEmpty()
                ? T.t("store.type_name")
                : newName + (System.currentTimeMillis() % 1000 < 500 ? "|" : "");
            screen.uiText(shown, dx + 30, dy + 108, 14f, 460,
                newName.isEmpty() ? DIM : TXT, 1f);
        }

        // A disabled reason takes priority over the balance check; either one greys the buy button
        // and is shown in red.
        String blocked = o.disabledReason != null ? o.disabledReason
            : data.coins < o.price
            ? T.t("store.not_enough") : null;
        if (blocked != null) screen.uiTextC(blocked, dx + dw / 2f, dy + 70, 12f, dw - 40, RED, 1f);

        screen.uiTabButton(dx + 30, dy + 20, 200, 40,
            T.t(buying ? "store.buying" : "store.buy"),
            blocked == null && !buying, 15f);
        screen.uiTabButton(dx + dw - 190, dy + 20, 160, 40,
            T.t("common.cancel"), false, 15f);
    }

    private void renderHistory()
    {
        float dw = HW, dh = HH, dx = HX, dy = HY;
        dim();
        screen.uiPanel(dx, dy, dw, dh);
        float top = screen.uiPanelTitle(dx, dy + dh, dw,
            T.t("title.store_history"));

        if (history == null)
        {
            screen.uiTextC(
                T.t("store.loading_short"),
                dx + dw / 2f, dy + dh / 2f, 13f, 200f, DIM, 1f);
        }
        else if (history.entries.isEmpty())
        {
            screen.uiTextC(
                T.t("store.nothing"),
                dx + dw / 2f, dy + dh / 2f, 13f, 200f, DIM, 1f);
        }
        else
        {
            // Times are formatted in the JVM's default time zone; e.time is used as epoch
            // milliseconds.
            SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            float y = top - 8;
            for (NetworkHelper.StoreHistoryEntry e : history.entries)
            {
                box(dx + 20, y - 26, dw - 40, 26);
                screen.uiText(fmt.format(new Date(e.time)), dx + 28, y - 8,
                    11f, 120, DIM, 1f);
                screen.uiText(e.description, dx + 150, y - 8, 12f, 300, TXT, 1f);
                // Gains get an explicit plus sign; zero and gains are green, spending red.
                screen.uiTextR((e.coins > 0 ? "+" : "") + fmt(e.coins), dx + dw - 52, y - 8,
                    12f, 110, e.coins >= 0 ? OK : RED, 1f);
                if (coin != null) screen.uiDraw(coin, dx + dw - 46, y - 21, 16, 16);
                y -= 30;
            }
            // history.page is 0-based and shown 1-based; the arrows only send requests, and the
            // page changes when the reply arrives.
            screen.uiTextC((history.page + 1) + " / " + history.pages, dx + dw / 2f, dy + 38,
                12f, 120, DIM, 1f);
            screen.uiTabButton(dx + dw / 2f - 110, dy + 24, 40, 30, "<", false, 14f);
            screen.uiTabButton(dx + dw / 2f + 70, dy + 24, 40, 30, ">", false, 14f);
        }
        screen.uiTabButton(dx + dw - 140, dy + 20, 120, 36,
            T.t("store.close"), false, 14f);
    }

    private void renderCoins()
    {
        // Lets the coin store panel advance its own state each frame while this overlay is open.
        screen.storePanel().tick();
        float dw = CW, dh = CH, dx = CX, dy = CY;
        dim();
        screen.uiPanel(dx, dy, dw, dh);
        float top = screen.uiPanelTitle(dx, dy + dh, dw,
            T.t("title.get_coins"));

        List<SiteStoreApi.Pack> packs = screen.storePanel().packs();
        // With no packs the panel's status text fills the body; when the panel also reports
        // cpfRequired a button to the site purchase appears.
        if (packs.isEmpty())
            screen.uiTextC(screen.storePanel().catalogStatus(), dx + dw / 2f, dy + dh / 2f, 13f, dw - 60, DIM, 1f);
        if (packs.isEmpty() && screen.storePanel().cpfRequired())
            screen.uiTabButton(dx + dw / 2f - 130, dy + 106, 260, 36,
                T.t("payment.open_site_purchase"),
                false, 14f);

        // Pack rows are 52 units high with 6 between them; clickCoins repeats these numbers.
        float y = top - 10, rowH = 52;
        for (SiteStoreApi.Pack p : packs)
        {
            box(dx + 20, y - rowH, dw - 40, rowH);
            if (screen.inRect(screen.uiMouse(), dx + 20, y - rowH, dw - 40, rowH))
                screen.uiRowHover(dx + 20, y - rowH, dw - 40, rowH);
            if (coinBig != null) screen.uiDraw(coinBig, dx + 28, y - rowH + 8, 36, 36);
            screen.uiText(fmt(p.coins) + " Ravion Coins", dx + 74, y - 14, 14f, 240, GOLD, 1f);
            if (p.bonus > 0)
                screen.uiText(T.f("store.bonus", fmt(p.bonus)),
                    dx + 74, y - 34, 11f, 200, OK, 1f);
            screen.uiTextR(screen.storePanel().price(p.priceCents), dx + dw - 32, y - 20, 15f, 140, TXT, 1f);
            y -= rowH + 6;
        }

        screen.uiTextC(T.t("store.pay_hint"),
            dx + dw / 2f, dy + 68, 11f, dw - 40, DIM, 1f);
        screen.uiTabButton(dx + dw - 140, dy + 18, 120, 36,
            T.t("store.close"), false, 14f);
    }

    // input
    boolean handleClick(Vector3 mc)
    {
        // While the coin store panel is open the click is left unhandled here.
        if (screen.storePanel().isOpen()) return false;     // the coin store panel is on top

        if (detail != null) return clickDetail(mc);
        if (historyOpen) return clickHistory(mc);
        if (coinsOpen) return clickCoins(mc);

        // no "Get Ravion Coins" button on Android
        if (coinsBuyOn() && screen.inRect(mc, LX + 210, WY + 12, 130, 34))
        {
            coinsOpen = true;
            screen.storePanel().requestCatalog();
            return true;
        }
        if (screen.inRect(mc, WX + WW - 134, WY + 12, 120, 34))
        { historyOpen = true; history = null; screen.sendToServer(new NetworkHelper.StoreHistoryRequestPacket());
            return true; }

        if (!wardrobe && gridMax > 0)
        {
            float pagerY = WY + 12;
            // Pager arrows step one row, clamped to 0..gridMax.
            if (screen.inRect(mc, PAGER_X, pagerY, PAGER_BTN, 34)) { scroll = Math.max(0, scroll - 1); return true; }
            if (screen.inRect(mc, PAGER_X + PAGER_W - PAGER_BTN, pagerY, PAGER_BTN, 34))
            { scroll = Math.min(gridMax, scroll + 1); return true; }
        }

        if (wardrobe)   // only the back button while browsing
        {
            if (screen.inRect(mc, WX + WW - 314, WY + 12, 170, 34)) { closeWardrobe(); return true; }
            // Returning false lets the click reach the wardrobe browser beneath.
            return false;   // other clicks pass through
        }

        // Before data arrives, clicks inside the panel are swallowed without effect.
        if (data == null) return true;

        // Any click outside the search box ends search focus; a click inside starts it and is
        // consumed.
        searching = screen.inRect(mc, LX, SEARCH_Y, LW, SEARCH_H);
        if (searching) return true;

        // Mirrors renderMenu's starting row and cutoff, so only drawn rows react.
        float startY = WY + WH - 46 - 6 - ROW_H;
        for (int[] r : menuRows())
        {
            if (startY < CONTENT_BOTTOM + 34) break;
            float indent = r[1] * 14f;
            if (screen.inRect(mc, LX + indent, startY, LW - indent, ROW_H))
            { select(r[0]); return true; }
            startY -= ROW_H + ROW_GAP;
        }

        float top = WY + WH - 46 - 6;
        float gridTop;
        if (category == 0 && search.trim().isEmpty())
        {
            float bannerY = top - BANNER_H;
            // Clicks on the banner area are handled only when banners exist; with none it falls
            // through to the grid.
            if (screen.inRect(mc, RX, bannerY, RW, BANNER_H) && !data.banners.isEmpty())
            {
                float arrowY = bannerY + BANNER_H / 2f - 18;
                if (data.banners.size() > 1 && screen.inRect(mc, RX + 6, arrowY, 26, 36))
                { banner--; bannerTime = 0; return true; }
                if (data.banners.size() > 1 && screen.inRect(mc, RX + RW - 32, arrowY, 26, 36))
                { banner++; bannerTime = 0; return true; }
                // A click elsewhere on the banner opens its linked category if it still exists;
                // the click is consumed either way.
                int target = data.banners.get(Math.floorMod(banner, data.banners.size())).categoryId;
                if (target != 0 && cat(target) != null) select(target);
                return true;
            }
            gridTop = top - BANNER_H - 8 - HEAD_H - 6;
        }
        else
        {
            gridTop = top - HEAD_H - 6;
        }

        // The rows and layout are rebuilt from the current state, so the boxes match the last
        // frame unless state changed since.
        for (Object[] placed : layout(gridRows(), gridTop))
        {
            Row r = (Row) placed[0];
            float y2 = (Float) placed[1] + CARD_GAP;
            if (r.title != null) continue;
            // Opening an offer clears any name typed for a previous one.
            if (screen.inRect(mc, RX, y2, CARD_W, CARD_H)) { detail = r.first; newName = ""; return true; }
            if (r.second != null && screen.inRect(mc, RX + CARD_W + CARD_GAP, y2, CARD_W, CARD_H))
            { detail = r.second; newName = ""; return true; }
        }
        // Clicks anywhere inside the window are consumed even when they hit nothing.
        return screen.inRect(mc, WX, WY, WW, WH);
    }

    private boolean clickDetail(Vector3 mc)
    {
        NetworkHelper.StoreOfferInfo o = detail;
        float dx = DX, dy = DY;
        // The cancel button is checked first and stays usable while a buy is pending.
        if (screen.inRect(mc, dx + 330, dy + 20, 160, 40)) { detail = null; return true; }

        // The "x" is only a non-null marker; the shown text comes from renderDetail.
        String blocked = o.disabledReason != null ? o.disabledReason
            : data.coins < o.price ? "x" : null;
        if (blocked == null && !buying && screen.inRect(mc, dx + 30, dy + 20, 200, 40))
        {
            // Name changes need at least three non-space-trimmed characters before a request is
            // sent.
            if ("NAMECHANGE".equals(o.type) && newName.trim().length() < 3)
            { say(T.t("store.type_name_first"),
                false); return true; }
            NetworkHelper.StoreBuyRequestPacket p = new NetworkHelper.StoreBuyRequestPacket();
            p.offerId = o.id;
            // The name is sent only for NAMECHANGE offers; all others send null.
            p.newName = "NAMECHANGE".equals(o.type) ? newName.trim() : null;
            screen.sendToServer(p);
            buying = true;
            buyingFor = 0;
        }
        // Every click is consumed while the detail overlay is open, even outside it.
        return true;
    }

    private boolean clickHistory(Vector3 mc)
    {
        float dw = HW, dh = HH, dx = HX, dy = HY;
        if (screen.inRect(mc, dx + dw - 140, dy + 20, 120, 36)) { historyOpen = false; return true; }
        if (history != null)
        {
            int page = history.page;
            if (screen.inRect(mc, dx + dw / 2f - 110, dy + 24, 40, 30)) page--;
            else if (screen.inRect(mc, dx + dw / 2f + 70, dy + 24, 40, 30)) page++;
            // A request is sent only for a real change within 0..pages-1; history is not cleared,
            // so the old page stays visible until the reply.
            if (page != history.page && page >= 0 && page < history.pages)
            {
                NetworkHelper.StoreHistoryRequestPacket p = new NetworkHelper.StoreHistoryRequestPacket();
                p.page = page;
                screen.sendToServer(p);
            }
        }
        return true;
    }

    private boolean clickCoins(Vector3 mc)
    {
        float dw = CW, dh = CH, dx = CX, dy = CY;
        if (screen.inRect(mc, dx + dw - 140, dy + 18, 120, 36)) { coinsOpen = false; return true; }
        // no packs listed and a CPF is required: the button opens the site purchase
        if (screen.storePanel().packs().isEmpty() && screen.storePanel().cpfRequired()
            && screen.inRect(mc, dx + dw / 2f - 130, dy + 106, 260, 36))
        { screen.storePanel().openSitePurchase(); coinsOpen = false; return true; }

        // Recomputes renderCoins' first row from the overlay top, minus the 46 title space and the
        // 10 offset.
        float y = dy + dh - 46 - 10, rowH = 52;   // matches renderCoins
        for (SiteStoreApi.Pack p : screen.storePanel().packs())
        {
            if (screen.inRect(mc, dx + 20, y - rowH, dw - 40, rowH))
            { coinsOpen = false; screen.storePanel().openFor(p.id); return true; }
            y -= rowH + 6;
        }
        return true;
    }

    void scroll(int amount)
    {
        // Scrolling is ignored while any overlay or the wardrobe is open.
        if (detail != null || historyOpen || coinsOpen || wardrobe) return;
        // Only the lower bound is enforced here; renderGrid clamps to gridMax on the next frame.
        scroll = Math.max(0, scroll + amount);
    }

    /** Consumes back: closes the topmost sub-view. */
    boolean back()
    {
        // Each call closes one layer, in the same priority order as the click handlers.
        if (detail != null) { detail = null; return true; }
        if (historyOpen) { historyOpen = false; return true; }
        if (coinsOpen) { coinsOpen = false; return true; }
        if (searching) { searching = false; return true; }
        if (wardrobe) { closeWardrobe(); return true; }
        return false;   // the panel itself closes
    }

    /**
     * True when typed keys should go to this panel: the search box or a name change detail
     * overlay.
     */
    boolean capturing() { return searching || (detail != null && "NAMECHANGE".equals(detail.type)); }

    void keyTyped(char c)
    {
        // Backspace edits the name while a detail is open, otherwise the search, which also resets
        // scroll so results start at the top.
        if (c == '\b')
        {
            if (detail != null) { if (!newName.isEmpty()) newName = newName.substring(0, newName.length() - 1); }
            else if (!search.isEmpty()) { search = search.substring(0, search.length() - 1); scroll = 0; }
        }
        else if (c == '\r' || c == '\n') { if (detail == null) searching = false; }
        else if (!Character.isISOControl(c))
        {
            // Names accept only letters and spaces, up to 20; search accepts any printable
            // character, up to 24.
            if (detail != null) { if (newName.length() < 20 && (Character.isLetter(c) || c == ' ')) newName += c; }
            else if (search.length() < 24) { search += c; scroll = 0; }
        }
    }
}
