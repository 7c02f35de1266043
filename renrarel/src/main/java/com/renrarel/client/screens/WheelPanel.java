/*
 * Runs the client-side editor for a 36-slice points wheel. Clicks are routed through update into
 * change, which edits the working allocation in pending under the WheelData rules, and save
 * validates it and sends it to the server as one WheelSavePacket. render runs each frame while the
 * panel is open: it re-centres the wheel, pulls the latest character info through syncWithServer,
 * and rebuilds the wash texture only when dirty is set, then draws slice art, totals and side
 * panels computed from pending. slotAt turns a centre-relative point into a slice id, both for the
 * per-pixel hit maps behind the texture and for mouse clicks, and sliceCenter inverts the same
 * angle rules to place icons. The owned gem atelier receives packets, moves the wheel left and
 * replaces the side panels while it is open.
 */
package com.renrarel.client.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector3;
import com.renrarel.client.assets.AssetStore;
import com.renrarel.client.i18n.T;
import com.renrarel.client.i18n.WheelNames;
import com.renrarel.client.ui.Regions;
import com.renrarel.shared.NetworkHelper;
import com.renrarel.shared.models.Vocation;
import com.renrarel.shared.models.WheelData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Points editor over the 36-slice wheel: per-slice allocation, live
 * dedication and conviction perks and the four revelation perks, all derived
 * from {@link WheelData}. Points change only locally until Save sends one
 * {@code WheelSavePacket}.
 *
 * <p>Rendered as a 600-px composited texture: domain washes with transparent
 * slice borders, drawn from per-pixel hit maps.</p>
 */
class WheelPanel {

    /**
     * Edge length in pixels of the square wheel texture and of each hit map. The wheel centre sits
     * at TEX/2, so the outer ring radius of 290 fits inside the 300-pixel half width.
     */
    private static final int TEX = 600;
    /** Left edge of the gem atelier window while it is open. */
    private static final float PANEL_X = 680;
    /** Footer action buttons: save, undo, close. */
    private static final float[] ACT_X = {860f, 996f, 1132f};
    /** Ring boundary radii from the centre, innermost first. */
    private static final float[] RING = {46f, 92f, 140f, 190f, 240f, 290f};
    /** Domain washes: green, red, blue, purple (NW, NE, SW, SE). */
    private static final Color[] DOMAIN_COLOR = {
            Color.valueOf("4bbf55ff"), Color.valueOf("d8483aff"),
            Color.valueOf("4a86e0ff"), Color.valueOf("a557d6ff")};

    private final MainGameScreen screen;
    /**
     * The atelier is created in the constructor and shares this panel's screen. The constructor
     * registers this panel's close as the atelier's on-close callback.
     */
    final GemAtelierPanel atelier;

    /**
     * Set by open and cleared by close; render draws nothing while it is false.
     */
    private boolean open;
    /** Wheel centre on screen; moves left while the atelier is open. */
    private float CX = 640, CY = 360;
    /** Working points per slice (index = slice - 1). */
    private int[] pending = new int[36];
    /** Wheel as last reported by the server, for the dirty check. */
    private int[] saved = new int[36];
    /**
     * Character info object last seen. syncWithServer compares it by reference, so only a
     * different object from the screen triggers a resync.
     */
    private NetworkHelper.CharacterInfo lastInfo;
    /**
     * Slice id in 1..36 shown in the selection panel and highlighted in the wash; slice 15 is
     * selected at first.
     */
    private int selected = 15;
    /**
     * When true, the next render rebuilds the wash texture. It is set by point changes, selection
     * changes and new server data, and cleared only by rebuildTexture.
     */
    private boolean dirty = true;
    /**
     * Footer text set by flash; render shows it in red while the current time is before
     * messageUntil.
     */
    private String message = "";
    private long messageUntil;

    /**
     * wheelTex is replaced on every rebuild, and the previous one is disposed. iconTex is built
     * once and then cached by icon.
     */
    private Texture wheelTex, iconTex;
    // Per-pixel hit maps of the wheel texture: slice id, radial fill within
    // the slice's ring, and whether the pixel lies on a slice border.
    private int[] idMap;
    private float[] fillMap;
    private boolean[] border;
    // Baked art; each draw skips what is missing.
    private TextureRegion baseTex, slotBg, socketTex;
    /**
     * One gem texture per domain, indexed 0..3 in DOMAIN_COLOR order; any entry may be null when
     * the asset is missing.
     */
    private final TextureRegion[] gemTex = new TextureRegion[4];
    // Conviction/dedication icons by name.
    private final Map<String, TextureRegion> art = new HashMap<>();

    WheelPanel(MainGameScreen screen) {
        this.screen = screen;
        this.atelier = new GemAtelierPanel(screen);
        atelier.setOnClose(this::close);
    }

    /** Routes packets to the gem atelier. */
    boolean onPacket(Object packet) {
        // Returns the atelier's answer, so the caller sees true only when the atelier handled the
        // packet.
        return atelier.onPacket(packet);
    }

    boolean isOpen() {
        return open;
    }

    /**
     * Opening discards unsaved edits by reloading pending from the server copy. It asks for the
     * spell catalogue when that is incomplete, since spellIconByName reads it for conviction
     * icons. It then closes the atelier and sends the atelier a request with zero arguments.
     */
    void open() {
        open = true;
        reloadFromServer();
        if (!screen.game().spellBook.isCatalogComplete()) {
            screen.sendToServer(screen.game().spellBook.request());
        }
        // The atelier starts closed each time the wheel opens, so the wheel's side panels show
        // first.
        atelier.close();
        atelier.request(0, 0L, 0);
    }

    void close() {
        open = false;
    }

    /**
     * Copies the server's list into a fresh 36-entry array. A null info or list gives all zeros,
     * null entries become 0, a shorter list leaves the tail at 0, and entries past index 35 are
     * ignored.
     */
    private static int[] serverPoints(NetworkHelper.CharacterInfo info) {
        int[] read = new int[36];
        if (info != null && info.wheelSlots != null) {
            for (int i = 0; i < 36 && i < info.wheelSlots.size(); i++) {
                Integer v = info.wheelSlots.get(i);
                read[i] = v == null ? 0 : v;
            }
        }
        return read;
    }

    /**
     * Used by open and by the Undo button. Both pending and saved are set to the server copy, so
     * hasChanges becomes false and every unsaved edit is dropped.
     */
    void reloadFromServer() {
        lastInfo = screen.charInfoForPanels();
        pending = serverPoints(lastInfo);
        // saved gets its own clone so that later edits to pending do not alter the baseline.
        saved = pending.clone();
        dirty = true;
    }

    /**
     * Called every render frame. Example: saved holds server wheel A, the user edits pending to B,
     * and the server then reports C. Because pending differs from both A and C, B is kept while
     * saved becomes C, and hasChanges stays true. If the server instead reports B after a save,
     * pending already equals it and simply takes the same values.
     */
    private void syncWithServer() {
        NetworkHelper.CharacterInfo info = screen.charInfoForPanels();
        // Reference comparison: nothing happens until the screen hands out a different info
        // object.
        if (info == lastInfo) return;
        lastInfo = info;
        int[] server = serverPoints(info);
        // Adopt the server's wheel unless that would drop an unsaved edit.
        if (Arrays.equals(pending, saved) || Arrays.equals(pending, server)) {
            pending = server.clone();
            dirty = true;
        }
        // saved always follows the server, whether or not pending was adopted.
        saved = server;
        // The level or extra points may have changed, so the allowed/blocked washes are rebuilt.
        dirty = true;
    }

    /**
     * Drives the footer's unsaved notice and the highlighted Save button.
     */
    private boolean hasChanges() {
        return !Arrays.equals(pending, saved);
    }

    /**
     * Vocation.NONE when no character info exists. That value then reaches the WheelData lookups
     * and the default branch of skillLabel.
     */
    private Vocation voc() {
        NetworkHelper.CharacterInfo c = screen.charInfoForPanels();
        return c == null ? Vocation.NONE : Vocation.fromId(c.vocationId);
    }

    /**
     * Point budget: level-based points plus extra points. Without character info it is 0, so
     * change cannot raise any slice, because either canAdd or the free-points cap stops it.
     */
    private int total() {
        NetworkHelper.CharacterInfo c = screen.charInfoForPanels();
        return c == null ? 0 : WheelData.pointsForLevel(c.level) + c.wheelExtraPoints;
    }

    /** Domain stage from pending points plus the persistent revelation bonus. */
    private int stageOf(int domain) {
        NetworkHelper.CharacterInfo c = screen.charInfoForPanels();
        // The bonus list may be null or shorter than four entries; a missing entry counts as 0.
        int bonus = c != null && c.wheelRevelationBonus != null && domain < c.wheelRevelationBonus.size()
                ? c.wheelRevelationBonus.get(domain) : 0;
        return WheelData.stage(WheelData.domainPoints(pending, domain) + bonus);
    }

    /**
     * Replaces any earlier message and keeps it on screen for three seconds of wall-clock time.
     */
    private void flash(String text) {
        message = text;
        messageUntil = System.currentTimeMillis() + 3000;
    }

    // -----------------------------------------------------------------
    //  Hit geometry - polar from the panel centre
    // -----------------------------------------------------------------

    /** Slice under a centre-relative point, 0 for the centre circle and outside the wheel. */
    static int slotAt(float dx, float dy) {
        // Distance alone decides the ring: below RING[0] is the centre circle and at or beyond
        // RING[5] is outside the wheel, and both return 0.
        float d = (float) Math.sqrt(dx * dx + dy * dy);
        if (d < RING[0] || d >= RING[5]) return 0;
        // Ends with ring in 0..4. Example: d = 150 passes 92 and 140 but not 190, which gives ring
        // 2.
        int ring = 0;
        while (ring < 4 && d >= RING[ring + 1]) ring++;
        // 0 = towards east, counter-clockwise (y grows upwards).
        double deg = Math.toDegrees(Math.atan2(dy, dx));
        if (deg < 0) deg += 360.0;
        // f runs from 0 to 1 across the domain's quarter. The upper domains measure it from north,
        // SW from west and SE from east, both toward south. Example: 135 degrees is NW with f =
        // 0.5.
        int domain, quadrant;
        double f;
        if (deg >= 90 && deg < 180) { domain = 0; f = (deg - 90) / 90.0; }      // NW
        else if (deg < 90) { domain = 1; f = (90 - deg) / 90.0; }               // NE
        else if (deg >= 270) { domain = 3; f = (360 - deg) / 90.0; }            // SE
        else { domain = 2; f = (deg - 180) / 90.0; }                            // SW
        // Ring 2 is split into three positions, rings 1 and 3 into two (0 and 2), and rings 0 and
        // 4 are one slice each (position -1), which makes 9 slices per domain and 36 in all.
        // Example: NE at 80 degrees and distance 150 gives f = 10/90 ≈ 0.11, so position 0.
        if (ring == 2) quadrant = f < 1.0 / 3.0 ? 0 : (f < 2.0 / 3.0 ? 1 : 2);
        else if (ring == 1 || ring == 3) quadrant = f < 0.5 ? 0 : 2;
        else quadrant = -1;
        // Finds the id by testing each slice's domain, ring and position from WheelData; 0 if none
        // matches.
        for (int slot = 1; slot <= 36; slot++) {
            if (WheelData.domain(slot) == domain && WheelData.ring(slot) == ring
                    && WheelData.position(slot) == quadrant) return slot;
        }
        return 0;
    }

    /**
     * Runs once, lazily, from rebuildTexture. Pixel centres become centre-relative coordinates
     * with y flipped, because pixmap rows grow downward while slotAt expects y to grow upward.
     */
    private void buildMaps() {
        idMap = new int[TEX * TEX];
        fillMap = new float[TEX * TEX];
        border = new boolean[TEX * TEX];
        for (int py = 0; py < TEX; py++) {
            for (int px = 0; px < TEX; px++) {
                // Example: pixel (300, 0) maps to dx = 0.5 and dy = 299.5, near the top of the
                // wheel.
                float dx = px + 0.5f - TEX / 2f, dy = TEX / 2f - (py + 0.5f);
                int id = slotAt(dx, dy);
                idMap[py * TEX + px] = id;
                if (id > 0) {
                    int r = WheelData.ring(id);
                    float d = (float) Math.sqrt(dx * dx + dy * dy);
                    // Goes from 0 at the ring's inner radius up to just under 1 at its outer
                    // radius.
                    fillMap[py * TEX + px] = (d - RING[r]) / (RING[r + 1] - RING[r]);
                }
            }
        }
        // Marks a pixel when any 4-neighbour has a different id, including 0. Both sides of every
        // slice edge and the wheel's rims therefore turn transparent. The outermost rows and
        // columns are skipped so the neighbour indices stay in range.
        for (int py = 1; py < TEX - 1; py++) {
            for (int px = 1; px < TEX - 1; px++) {
                int i = py * TEX + px, id = idMap[i];
                if (id == 0) continue;
                if (idMap[i - 1] != id || idMap[i + 1] != id
                        || idMap[i - TEX] != id || idMap[i + TEX] != id) {
                    border[i] = true;
                }
            }
        }
    }

    /** Colour washes per slice with transparent slice borders, via raw pixel writes. */
    private void rebuildTexture() {
        // The hit maps are built on first use and kept; each rebuild recomputes only the pixel
        // colours.
        if (idMap == null) buildMaps();
        int total = total();
        Pixmap pm = new Pixmap(TEX, TEX, Pixmap.Format.RGBA8888);
        // With blending off, drawPixel stores the given RGBA as is, including transparent and
        // partly transparent values, instead of mixing it with what is already there.
        pm.setBlending(Pixmap.Blending.None);
        for (int py = 0; py < TEX; py++) {
            for (int px = 0; px < TEX; px++) {
                int id = idMap[py * TEX + px];
                if (id == 0 || border[py * TEX + px]) {
                    pm.drawPixel(px, py, 0x00000000);
                    continue;
                }
                Color c = DOMAIN_COLOR[WheelData.domain(id)];
                // allowed means the slice already holds points, or WheelData would accept a first
                // point within the budget. Only unallotted slices that are not allowed are
                // darkened.
                boolean allowed = pending[id - 1] > 0 || WheelData.canAdd(pending, id, total);
                int rgba;
                if (pending[id - 1] > 0) {
                    // Allotted slices get a domain tint, stronger once full.
                    float ia = WheelData.isFull(pending, id) ? 0.30f : 0.16f;
                    rgba = Color.rgba8888(c.r, c.g, c.b, ia);
                } else {
                    rgba = allowed ? 0x00000000 : Color.rgba8888(0, 0, 0, 0.38f);
                }
                // The selected slice's highlight overrides every other wash.
                if (id == selected) rgba = Color.rgba8888(1f, 0.92f, 0.6f, 0.22f);
                pm.drawPixel(px, py, rgba);
            }
        }
        // The old GPU texture is freed before it is replaced, and the Pixmap is freed once it is
        // uploaded.
        if (wheelTex != null) wheelTex.dispose();
        wheelTex = new Texture(pm);
        pm.dispose();
        // Clearing dirty here means render rebuilds again only after the next change.
        dirty = false;
    }

    // -----------------------------------------------------------------
    //  Art
    // -----------------------------------------------------------------

    /** Wheel button icon: ui/wheel-button.png when present, otherwise a
     *  procedural disc in the four domain colours with a dark rim and a
     *  gold core. */
    Texture icon() {
        // Cached after the first call, whether the icon came from the file or was drawn here.
        if (iconTex != null) return iconTex;
        FileHandle png = AssetStore.file("ui/wheel-button.png");
        if (png.exists()) return iconTex = new Texture(png);
        // Procedural fallback on a 70-pixel canvas. Rings at radius 6..9 and 30..33 are dark, the
        // band from 9 to 30 carries the domain colours, and everything beyond 33 is transparent.
        int n = 70;
        Pixmap pm = new Pixmap(n, n, Pixmap.Format.RGBA8888);
        pm.setBlending(Pixmap.Blending.None);
        for (int py = 0; py < n; py++) {
            for (int px = 0; px < n; px++) {
                float dx = px + 0.5f - n / 2f, dy = n / 2f - (py + 0.5f);
                float d = (float) Math.sqrt(dx * dx + dy * dy);
                int rgba;
                if (d <= 33 && d >= 30) rgba = Color.rgba8888(0.08f, 0.08f, 0.1f, 1);     // rim
                else if (d < 30 && d >= 9) {
                    double deg = Math.toDegrees(Math.atan2(dy, dx));
                    if (deg < 0) deg += 360.0;
                    int domain = deg >= 90 && deg < 180 ? 0
                            : deg < 90 ? 1 : deg >= 270 ? 3 : 2;
                    Color c = DOMAIN_COLOR[domain];
                    // Dark gaps run 1.2 pixels either side of both axes and around radius
                    // 19..20.5. They split each quadrant's band into an inner arc and an outer
                    // arc.
                    boolean gap = Math.abs(dx) < 1.2f || Math.abs(dy) < 1.2f
                            || d > 19 && d < 20.5f;
                    rgba = gap ? Color.rgba8888(0.08f, 0.08f, 0.1f, 1)
                            : Color.rgba8888(c.r, c.g, c.b, 1);
                } else if (d < 9 && d >= 6) rgba = Color.rgba8888(0.08f, 0.08f, 0.1f, 1); // pupil
                else if (d < 6) rgba = Color.rgba8888(1f, 0.84f, 0.3f, 1);                // core
                else rgba = 0x00000000;
                pm.drawPixel(px, py, rgba);
            }
        }
        iconTex = new Texture(pm);
        pm.dispose();
        return iconTex;
    }

    /**
     * With the atelier open, the centre moves to x = 360, so the wheel's right edge at 660 stays
     * left of the atelier at PANEL_X = 680. Both render and update call this first, so drawing and
     * hit-testing use the same centre.
     */
    private void placeWheel() {
        CX = atelier.isOpen() ? 360f : 640f;
        CY = 360f;
    }

    // -----------------------------------------------------------------
    //  Render
    // -----------------------------------------------------------------

    void render() {
        if (!open) return;
        placeWheel();
        // Syncing can set dirty, so it must run before the texture check below.
        syncWithServer();
        if (dirty || wheelTex == null) rebuildTexture();
        NetworkHelper.CharacterInfo info = screen.charInfoForPanels();
        Vocation voc = voc();
        int total = total(), used = WheelData.used(pending);

        // Dims the whole 1280x720 UI space behind the wheel.
        screen.uiFill(0, 0, 1280, 720, 0.02f, 0.02f, 0.04f, 0.92f);
        loadArt();
        // wx, wy is the lower-left corner of the texture square. Base art, washes and slice art
        // are drawn in that order, so the washes lie over the base.
        float wx = CX - TEX / 2f, wy = CY - TEX / 2f;
        if (baseTex != null) screen.uiDraw(baseTex, wx, wy, TEX, TEX);
        screen.uiDraw(wheelTex, wx, wy, TEX, TEX);
        for (int s = 1; s <= 36; s++) drawSlice(s, voc);

        // free goes negative whenever used exceeds total. The centre then shows 0, while the
        // Available points section prints the raw value.
        int free = total - used;
        screen.uiTextC(String.valueOf(Math.max(0, free)), CX, CY + 8, 20, 70, MainGameScreen.UI_GOLD, 2);
        screen.uiTextC(T.t("wheel.free"), CX, CY - 14, 10, 70, MainGameScreen.UI_MUTED, 1);
        // Total dedication flats in the four compass plaques - read at a glance.
        int[] tot = dedicationTotals(voc);
        // The order matches pc2: HP at the top, mana on the right, mitigation at the bottom and
        // speed on the left. Mitigation is stored in hundredths, so 150 prints as 1.5%.
        String[] plaques = {
                "+" + tot[0] + " HP", "+" + tot[1] + " MP",
                "+" + String.format(Locale.US, "%.1f", tot[3] / 100f) + "%",
                T.f("wheel.plaque_spd", tot[2])};
        float[][] pc2 = {{CX, wy + TEX - 34}, {wx + TEX - 34, CY},
                         {CX, wy + 34}, {wx + 34, CY}};
        for (int pi = 0; pi < 4; pi++) {
            screen.uiTextC(plaques[pi], pc2[pi][0], pc2[pi][1] - 14, 9, 52, Color.WHITE, 2);
        }

        // Gems in the corners, each one brighter with its domain stage; empty
        // sockets carry a "+".
        float[][] gc = gemCorners();
        float[][] sockets = gemSockets();
        for (int d : new int[]{0, 1, 2, 3}) {
            int st = stageOf(d);
            if (gemTex[d] != null) {
                // Alpha rises with the stage: 0.18 at stage 0, otherwise 0.35 plus 0.20 per stage,
                // so stage 2 gives 0.75. The batch colour is reset to white afterwards so that
                // later draws are not tinted.
                screen.game().batch.setColor(1, 1, 1, st == 0 ? 0.18f : 0.35f + st * 0.20f);
                screen.uiDraw(gemTex[d], gc[d][0] - 17, gc[d][1] - 17, 34, 34);
                screen.game().batch.setColor(Color.WHITE);
            }
            // The stage label sits 44 px above the top gems and 44 px below the bottom ones.
            screen.uiTextC(T.f("wheel.stage", st), gc[d][0],
                    gc[d][1] + (d < 2 ? 44 : -44), 9, 70,
                    st > 0 ? DOMAIN_COLOR[d] : MainGameScreen.UI_MUTED, 1);
            // Socket frame plus the gem equipped there, or a "+" when empty.
            if (socketTex != null) {
                screen.uiDraw(socketTex, sockets[d][0] - 18, sockets[d][1] - 18, 36, 36);
            }
            NetworkHelper.GemInfo gem = atelier.equipped(d);
            TextureRegion gi = gem != null ? atelier.gemIcon(gem) : null;
            if (gi != null) {
                screen.uiDraw(gi, sockets[d][0] - 14, sockets[d][1] - 14, 28, 28);
            } else {
                screen.uiTextC("+", sockets[d][0], sockets[d][1], 14, 20,
                        new Color(1, 1, 1, 0.6f), 2);
            }
        }

        // Gem atelier window beside the wheel replaces the side panels.
        if (atelier.isOpen()) {
            // The atelier receives the saved wheel rather than pending, and vocation 0 when no
            // info exists. Returning here skips the tabs, the side panels and the footer.
            atelier.render(saved, info != null ? info.vocationId : 0);
            return;
        }

        // Of these two tabs, only the gem atelier rectangle (646, 672, 220, 36) is hit-tested in
        // update.
        screen.uiTabButton(414, 672, 220, 36, T.t("wheel.tab_wheel"), true, 13);
        screen.uiTabButton(646, 672, 220, 36, T.t("title.gem_atelier"), false, 13);

        // Left column x and width. update repeats px + 16 = 30 as a literal in its button
        // rectangles, so moving this column means changing both places.
        float px = 14, pw = 300;
        // -- Selection --------------------------------------------------
        int sel = selected, dom = WheelData.domain(sel);
        float y = section(px, 660, pw, 306, T.t("wheel.selection"));
        screen.uiText(T.t("wheel.domain." + dom) + "  -  " + sliceName(sel),
                px + 16, y, 11, pw - 32, DOMAIN_COLOR[dom], 2);
        y -= 26;
        // Fill ratio of the selected slice; for example, 25 of 50 points gives half a bar.
        float bar = pending[sel - 1] / (float) WheelData.max(sel);
        Color dc = DOMAIN_COLOR[dom];
        screen.uiFill(px + 16, y - 10, pw - 32, 12, 0, 0, 0, 0.6f);
        screen.uiFill(px + 16, y - 10, (pw - 32) * bar, 12, dc.r, dc.g, dc.b, 1f);
        screen.uiTextC(pending[sel - 1] + " / " + WheelData.max(sel), px + pw / 2f, y - 4, 8, 90, Color.WHITE, 1);
        y -= 26;
        screen.uiText(T.t("wheel.dedication_title"), px + 16, y, 9.5f, pw - 32, MainGameScreen.UI_GOLD, 1);
        y -= 16;
        screen.uiText(dedicationText(sel, voc), px + 16, y, 9.5f, pw - 32, Color.WHITE, 1);
        y -= 24;
        boolean full = WheelData.isFull(pending, sel);
        screen.uiText(T.t("wheel.conviction_title"), px + 16, y, 9.5f, pw - 32, MainGameScreen.UI_GOLD, 1);
        y -= 16;
        Color cc = full ? MainGameScreen.UI_GREEN : MainGameScreen.UI_MUTED;
        // Spell and perk convictions take one line; the other effects wrap.
        int ck = WheelData.conviction(sel);
        if (ck == 4 || ck == 5) {
            screen.uiText(convictionText(sel, voc), px + 16, y, 9.5f, pw - 32, cc, 1);
        } else {
            screen.uiTextWrapped(convictionText(sel, voc), px + 16, y, 9.5f,
                    pw - 32, cc, 13, 3);
        }
        y -= 18;
        // A spell conviction lists its branch's upgrades always, earned or not.
        if (WheelData.conviction(sel) == 4) {
            String spell = WheelData.convictionSpell(sel, voc);
            String[] au = WheelData.augmentText(spell);
            if (au != null) {
                screen.uiText("I: " + augText(spell, 0, au[0]), px + 16, y, 8.5f, pw - 32, MainGameScreen.UI_MUTED, 1);
                screen.uiText("II: " + augText(spell, 1, au[1]), px + 16, y - 14, 8.5f, pw - 32, MainGameScreen.UI_MUTED, 1);
            }
        } else if (WheelData.conviction(sel) == 5) {
            // Perk mechanics wrap over up to two lines.
            screen.uiTextWrapped(perkText(WheelData.convictionPerk(sel, voc)),
                    px + 16, y, 8.5f, pw - 32, MainGameScreen.UI_MUTED, 12, 2);
        }
        // For slices whose maximum exceeds 50, WheelData's gate value is shown at a fixed height
        // until the slice is full.
        if (WheelData.max(sel) > 50 && !full) {
            screen.uiText(T.f("wheel.needs_neighbour", WheelData.gate(sel)), px + 16, 454, 8, pw - 32, MainGameScreen.UI_MUTED, 1);
        }

        // Allocation buttons + max/clear.
        int[] deltas = {-10, -1, 1, 10};
        for (int i = 0; i < 4; i++) {
            screen.uiTabButton(px + 16 + i * 68, 406, 62, 28, (deltas[i] > 0 ? "+" : "") + deltas[i], false, 11);
        }
        screen.uiTabButton(px + 16, 368, 130, 28, T.t("wheel.max"), false, 11);
        screen.uiTabButton(px + 16 + 138, 368, 130, 28, T.t("wheel.clear"), false, 11);

        // -- Available points ---------------------------------------------
        y = section(px, 344, pw, 76, T.t("wheel.available_points"));
        screen.uiText(free + " / " + total, px + 16, y + 2, 13, 150, MainGameScreen.UI_GOLD, 2);
        screen.uiTextR(T.f("wheel.level", info != null ? info.level : 0), px + pw - 16, y, 9.5f, 120, MainGameScreen.UI_MUTED, 1);

        // -- Info + help ---------------------------------------------------
        y = section(px, 260, pw, 202, T.t("wheel.information"));
        // The unlock notice shows below level 51 or when there is no info. uiTextWrapped returns
        // the y under the wrapped text, so the lines that follow stack below it.
        if (info == null || info.level < 51) {
            y = screen.uiTextWrapped(T.f("wheel.unlocks", 51),
                    px + 16, y, 9, pw - 32, MainGameScreen.UI_RED, 13, 3) - 4;
        }
        // Touch devices get their own help lines.
        String[] help = screen.game().mobileUi
                ? new String[]{T.t("wheel.help_m1"),
                               T.t("wheel.help3"),
                               T.t("wheel.help_m4")}
                : new String[]{T.t("wheel.help1"),
                               T.t("wheel.help2"),
                               T.t("wheel.help3"),
                               T.t("wheel.help4")};
        for (String line : help) {
            y = screen.uiTextWrapped(line, px + 16, y, 9, pw - 32, Color.WHITE, 13, 3) - 3;
        }
        screen.uiTextWrapped(T.t("wheel.nothing_saved"), px + 16, y - 2, 8.5f, pw - 32, MainGameScreen.UI_MUTED, 12, 2);

        // -- Dedication perks ----------------------------------------------
        float rx = 966, rw = 300;
        y = section(rx, 660, rw, 128, T.t("wheel.dedication_perks"));
        row(rx + 16, y, rw - 32, T.t("wheel.hit_points"), "+" + tot[0], MainGameScreen.UI_GREEN); y -= 18;
        row(rx + 16, y, rw - 32, T.t("wheel.mana"), "+" + tot[1], MainGameScreen.UI_GREEN); y -= 18;
        row(rx + 16, y, rw - 32, T.t("wheel.speed"), "+" + tot[2], MainGameScreen.UI_GREEN); y -= 18;
        // Mitigation is kept in hundredths of a percent, so 300 prints as 3.00%.
        row(rx + 16, y, rw - 32, T.t("wheel.mitigation"), String.format(Locale.US, "%.2f%%", tot[3] / 100f), MainGameScreen.UI_GREEN);
        // -- Conviction perks ----------------------------------------------
        // Skill convictions stack into one row, spell upgrades show their
        // level, leeches their summed percent; at most five rows.
        List<String[]> convRows = convictionRows(voc);
        y = section(rx, 526, rw, 148, T.t("wheel.conviction_perks"));
        if (convRows.isEmpty()) {
            screen.uiText(T.t("wheel.fill_to_unlock"), rx + 16, y, 9, rw - 32, MainGameScreen.UI_MUTED, 1);
        }
        // Rows beyond the fifth are not drawn.
        for (int i = 0; i < convRows.size() && i < 5; i++) {
            row(rx + 16, y - i * 18, rw - 32, convRows.get(i)[0], convRows.get(i)[1], MainGameScreen.UI_GREEN);
        }

        // -- Vessels per domain ---------------------------------------------
        y = section(rx, 372, rw, 112, T.t("wheel.vessels_title"));
        for (int d = 0; d < 4; d++) {
            int[] v = vessels(d);
            row(rx + 16, y - d * 16, rw - 32, T.t("wheel.vessels." + d),
                    v[0] + " / " + v[1], v[0] > 0 ? DOMAIN_COLOR[d] : MainGameScreen.UI_MUTED);
        }

        // -- Revelation perks (live stage coloring + locked rows) ----------
        y = section(rx, 254, rw, 196, T.t("wheel.revelation_perks"));
        // Adds each domain's STAGE_FLAT_BONUS at its current stage into the damage and healing row
        // shown after the loop.
        int dmg = 0;
        for (int d = 0; d < 4; d++) {
            int st = stageOf(d);
            dmg += WheelData.STAGE_FLAT_BONUS[st];
            String perk = WheelData.revelation(d, voc);
            Color c = st > 0 ? DOMAIN_COLOR[d] : MainGameScreen.UI_MUTED;
            screen.uiFill(rx + 16, y - 10, 8, 8, DOMAIN_COLOR[d].r, DOMAIN_COLOR[d].g, DOMAIN_COLOR[d].b, 1);
            String badge = st > 0 ? T.f("wheel.stage", st) : T.t("wheel.locked");
            // Stage badge pinned right; the name fills the width left of it.
            float bw = Math.min(screen.uiTextW(badge, 9.5f), (rw - 32) * 0.4f);
            screen.uiText(perk == null ? "-" : WheelNames.of(perk),
                    rx + 30, y, 9.5f, rw - 46 - bw - 8, st > 0 ? Color.WHITE : MainGameScreen.UI_MUTED, 1);
            screen.uiTextR(badge, rx + rw - 16, y, 9.5f, (rw - 32) * 0.4f, c, 1);
            y -= 20;
        }
        row(rx + 16, y - 4, rw - 32, T.t("wheel.damage_healing"), "+" + dmg, MainGameScreen.UI_GREEN);
        screen.uiText(T.t("wheel.stages_at"), rx + 16, y - 26, 8.5f, rw - 32, MainGameScreen.UI_MUTED, 1);

        // -- Footer ---------------------------------------------------------
        screen.uiPanel(14, 8, 1252, 46);
        // A flashed message takes priority over the unsaved notice until it expires.
        if (System.currentTimeMillis() < messageUntil) {
            screen.uiText(message, 34, 38, 11, 760, MainGameScreen.UI_RED, 2);
        } else if (hasChanges()) {
            screen.uiText(T.t("wheel.not_saved"), 34, 38, 10, 760, MainGameScreen.UI_MUTED, 1);
        }
        String[] foot = {T.t("wheel.save"), T.t("wheel.undo"),
                T.t("wheel.close")};
        for (int i = 0; i < 3; i++) {
            // Save is highlighted only while pending differs from saved.
            screen.uiTabButton(ACT_X[i], 14, 120, 34, foot[i], i == 0 && hasChanges(), 13);
        }
    }

    /** Returns the first body row's baseline; {@code top} is the panel top. */
    private float section(float x, float top, float width, float height, String title) {
        screen.uiPanel(x, top - height, width, height);
        screen.uiText(title, x + 14, top - 10, 11, width - 28, MainGameScreen.UI_GOLD, 2);
        screen.uiFill(x + 12, top - 32, width - 24, 1.5f, 1, 1, 1, 0.15f);
        // The body starts 42 px below the top, 10 px under the divider line drawn at top - 32.
        return top - 42;
    }

    /**
     * The label gets 68% of the width on the left, and the value is right-aligned within the last
     * 30%.
     */
    private void row(float x, float y, float width, String label, String value, Color color) {
        screen.uiText(label, x, y, 9.5f, width * 0.68f, Color.WHITE, 1);
        screen.uiTextR(value, x + width, y, 9.5f, width * 0.30f, color, 1);
    }

    /**
     * Ring 0 and ring 4 get the inner and outer names, and the other rings a number (ring + 1).
     * Position -1 adds no suffix, and only ring 2 has a middle position.
     */
    private static String sliceName(int slot) {
        int ring = WheelData.ring(slot), pos = WheelData.position(slot);
        String r = ring == 0 ? T.t("wheel.slice_inner")
                : ring == 4 ? T.t("wheel.slice_outer")
                : T.f("wheel.slice_ring", ring + 1);
        String p = pos == 0 ? T.t("wheel.pos_top")
                : pos == 1 ? T.t("wheel.pos_middle")
                : pos == 2 ? T.t("wheel.pos_bottom") : null;
        return p == null ? r : r + " (" + p + ")";
    }

    /**
     * Conviction perk rows from the full slices: skill convictions stacked
     * into one row, spell upgrades with their earned level, the leech totals,
     * then the perks that are on.
     */
    private List<String[]> convictionRows(Vocation voc) {
        // Counts only full slices. Conviction codes are 1 skill, 2 life leech, 3 mana leech, 4
        // spell upgrade and 5 perk; any other code adds nothing here.
        int skill = 0, life = 0, mana = 0;
        // Rows in slice order.
        Map<String, Integer> spells = new LinkedHashMap<>();
        Set<String> flags = new LinkedHashSet<>();
        for (int s = 1; s <= 36; s++) {
            if (!WheelData.isFull(pending, s)) continue;
            switch (WheelData.conviction(s)) {
                case 1: skill++; break;
                case 2: life++; break;
                case 3: mana++; break;
                case 4: {
                    String spell = WheelData.convictionSpell(s, voc);
                    // Two full slices upgrading the same spell give level II, and one gives I.
                    if (spell != null) spells.merge(spell, 1, Integer::sum);
                    break;
                }
                case 5: {
                    String perk = WheelData.convictionPerk(s, voc);
                    if (perk != null) flags.add(perk);
                    break;
                }
                default: break; // vessels
            }
        }
        List<String[]> out = new ArrayList<>();
        if (skill > 0) {
            out.add(new String[]{skillLabel(voc), "+" + skill});
        }
        for (Map.Entry<String, Integer> e : spells.entrySet()) {
            out.add(new String[]{T.f("wheel.aug", WheelNames.of(e.getKey())),
                    e.getValue() >= 2 ? "II" : "I"});
        }
        // Each full life-leech slice adds 0.75% and each mana-leech slice 0.25%, so three life
        // slices print +2.25%.
        if (life > 0) out.add(new String[]{T.t("wheel.life_leech"),
                String.format(Locale.US, "+%.2f%%", life * 0.75)});
        if (mana > 0) out.add(new String[]{T.t("wheel.mana_leech"),
                String.format(Locale.US, "+%.2f%%", mana * 0.25)});
        // A perk appears once even when several full slices grant it, because flags is a set.
        for (String flag : flags) out.add(new String[]{WheelNames.of(flag),
                T.t("wheel.on")});
        return out;
    }

    /** [active, total] vessel slices of a domain. */
    private int[] vessels(int domain) {
        // Vessel slices are those with conviction code 0; only the full ones count as active.
        int active = 0, total = 0;
        for (int s = 1; s <= 36; s++) {
            if (WheelData.domain(s) == domain && WheelData.conviction(s) == 0) {
                total++;
                if (WheelData.isFull(pending, s)) active++;
            }
        }
        return new int[]{active, total};
    }

    private static String dedicationText(int slot, Vocation voc) {
        // Dedication codes are 0 for HP, 1 for mana, 2 for speed (the text always shows 20) and 3
        // for mitigation; any other code grants both HP and mana.
        switch (WheelData.dedication(slot)) {
            case 0: return "+" + WheelData.hpRate(voc) + " HP";
            case 1: return T.f("wheel.ded_mana", WheelData.manaRate(voc));
            case 2: return T.f("wheel.ded_speed", 20);
            case 3: return T.t("wheel.ded_mit");
            default: return T.f("wheel.ded_hp_mana", WheelData.hpRate(voc), WheelData.manaRate(voc));
        }
    }

    private static String convictionText(int slot, Vocation voc) {
        // Conviction codes match convictionRows. A null spell or perk shows "-", and any code
        // outside 1..5 is treated as a vessel.
        switch (WheelData.conviction(slot)) {
            case 1: return T.f("wheel.conv_skill", skillLabel(voc));
            case 2: return T.t("wheel.conv_life_leech");
            case 3: return T.t("wheel.conv_mana_leech");
            case 4: {
                String spell = WheelData.convictionSpell(slot, voc);
                return T.f("wheel.conv_upgrade", spell == null ? "-" : WheelNames.of(spell));
            }
            case 5: {
                String perk = WheelData.convictionPerk(slot, voc);
                return perk == null ? "-" : WheelNames.of(perk);
            }
            default: return T.t("wheel.conv_vessel");
        }
    }

    /** Label of the skill the vocation's skill conviction raises. */
    private static String skillLabel(Vocation voc) {
        switch (voc) {
            case PALADIN: return T.t("wheel.skill_distance");
            case KNIGHT: return T.t("wheel.skill_melee");
            case MONK: return T.t("wheel.skill_fist");
            case DRUID: case SORCERER: return T.t("wheel.skill_magic");
            default: return T.t("wheel.skill_any");
        }
    }

    /** Localized mechanics text of one conviction perk. */
    private static String perkText(String perk) {
        if (perk == null) return "-";
        switch (perk) {
            case "Battle Instinct": return T.t("wheel.perk.battle_instinct");
            case "Runic Mastery": return T.t("wheel.perk.runic_mastery");
            case "Sanctuary": return T.t("wheel.perk.sanctuary");
            case "Focus Mastery": return T.t("wheel.perk.focus_mastery");
            case "Battle Healing": return T.t("wheel.perk.battle_healing");
            case "Guiding Presence": return T.t("wheel.perk.guiding_presence");
            case "Positional Tactics": return T.t("wheel.perk.positional_tactics");
            case "Healing Link": return T.t("wheel.perk.healing_link");
            case "Ballistic Mastery": return T.t("wheel.perk.ballistic_mastery");
            // Perks without a dedicated translation key fall back to WheelData's own text.
            default: return WheelData.perkText(perk);
        }
    }

    // -----------------------------------------------------------------
    //  Baked art - draw calls skip any texture that is missing.
    // -----------------------------------------------------------------

    private void loadArt() {
        // baseTex doubles as the loaded flag; the other textures may each be null on their own.
        if (baseTex != null) return;
        baseTex = screen.game().getItemTexture("ui/wheel/wheel_base.png");
        slotBg = screen.game().getItemTexture("ui/wheel/slot_bg.png");
        socketTex = screen.game().getItemTexture("ui/gems/socket.png");
        String[] names = {"green", "red", "blue", "purple"};
        for (int d = 0; d < 4; d++) {
            gemTex[d] = screen.game().getItemTexture("ui/wheel/gem_" + names[d] + ".png");
        }
        // Conviction and dedication icons load lazily in art().
    }

    /**
     * Cached per key. HashMap.computeIfAbsent stores nothing when the loader returns null, so a
     * missing file is looked up again on the next call.
     */
    private TextureRegion art(String key) {
        return art.computeIfAbsent(key,
                k -> screen.game().getItemTexture("ui/wheel/" + k + ".png"));
    }

    /** Gem centre points at the four wheel corners, TL TR BL BR. */
    private float[][] gemCorners() {
        // Gem centres sit 52 px in from each corner of the texture square and follow CX and CY.
        float wx = CX - TEX / 2f, wy = CY - TEX / 2f, in = 52;
        return new float[][]{
                {wx + in, wy + TEX - in}, {wx + TEX - in, wy + TEX - in},
                {wx + in, wy + in}, {wx + TEX - in, wy + in}
        };
    }

    /** The socket frames sit on their gem's horizontal middle line, flanking. */
    private float[][] gemSockets() {
        // Each socket sits 58 px from its gem toward the vertical centre line: to the right of the
        // left gems and to the left of the right gems.
        float[][] gc = gemCorners();
        return new float[][]{
                {gc[0][0] + 58, gc[0][1]}, {gc[1][0] - 58, gc[1][1]},
                {gc[2][0] + 58, gc[2][1]}, {gc[3][0] - 58, gc[3][1]}
        };
    }

    /**
     * Inverse of slotAt: f is the middle of the position's band, mapped to an angle by the same
     * per-domain rules, at the ring's mid radius. Example: NE ring 2 position 0 uses f = 1/6,
     * which gives an angle of 75 degrees at radius (140 + 190) / 2 = 165. It reads CX and CY, so
     * placeWheel must run first.
     */
    private float[] sliceCenter(int slot) {
        int ring = WheelData.ring(slot), pos = WheelData.position(slot), dom = WheelData.domain(slot);
        double f = pos == -1 ? 0.5
                : ring == 2 ? (pos == 0 ? 1.0 / 6 : (pos == 1 ? 0.5 : 5.0 / 6))
                : (pos == 0 ? 0.25 : 0.75);
        double deg = dom == 0 ? 90 + f * 90 : dom == 1 ? 90 - f * 90 : dom == 3 ? 360 - f * 90 : 180 + f * 90;
        float r = (RING[ring] + RING[ring + 1]) / 2f;
        double rad = Math.toRadians(deg);
        return new float[]{CX + (float) Math.cos(rad) * r, CY + (float) Math.sin(rad) * r};
    }

    /** Conviction icon for a slice: the real branch spell for upgrades, a
     *  skill glyph for skills, art for the rest. */
    private TextureRegion convictionIcon(int slot, Vocation voc) {
        // The leech icons live in the same map as the art keys, under their own names and paths.
        switch (WheelData.conviction(slot)) {
            case 2: return art.computeIfAbsent("lifedrain",
                    k -> screen.game().getItemTexture("ui/elements/lifedrain.png"));
            case 3: return art.computeIfAbsent("manadrain",
                    k -> screen.game().getItemTexture("ui/elements/manadrain.png"));
            case 4: {
                String spell = WheelData.convictionSpell(slot, voc);
                // "Focus Spells" shows the first sorcerer focus spell's icon.
                if ("Focus Spells".equals(spell)) spell = WheelData.SORCERER_FOCUS[0];
                Texture ico = spellIconByName(spell, voc);
                // Falls back to the generic spell art when the spell is unknown or has no icon.
                if (ico != null) return Regions.of(ico);
                return art("conv_spell");
            }
            case 5: return art("conv_perk");
            // Skill glyph: distance for paladins, magic for sorcerers and druids, melee for every
            // other vocation. skillLabel, by contrast, has separate monk and default labels.
            case 1:
                return art(voc == Vocation.PALADIN ? "conv_skill_dist"
                        : (voc == Vocation.SORCERER || voc == Vocation.DRUID) ? "conv_skill_magic"
                        : "conv_skill_melee");
            default: return art("conv_vessel");
        }
    }

    /** Icon of the vocation's spell whose key (or name) matches, or null. */
    private Texture spellIconByName(String name, Vocation voc) {
        // Matches case-insensitively against each spell's key, or its name when the key is null,
        // and the first match wins. Returns null while the catalogue lacks the spell.
        if (name == null) return null;
        for (NetworkHelper.SpellInfo s : screen.game().spellBook.forVocation(voc.name())) {
            if (name.equalsIgnoreCase(s.key != null ? s.key : s.name)) {
                return screen.spellIcon(s.id);
            }
        }
        return null;
    }

    /** Dedication badge art for a slice. */
    private TextureRegion dedicationBadge(int slot) {
        switch (WheelData.dedication(slot)) {
            case 0: return art("ded_hp");
            case 1: return art("ded_mana");
            case 2: return art("ded_speed");
            case 3: return art("ded_mit");
            default: return art("ded_hpmana");
        }
    }

    /** Per-slice art: slot frame (32/36 px), conviction icon, progress dots
     *  and dedication badge. */
    private void drawSlice(int slot, Vocation voc) {
        float[] c = sliceCenter(slot);
        // Inner-ring frames are 32 px and all others 36; the icon takes 64% of the frame.
        float frame = WheelData.ring(slot) == 0 ? 32 : 36;
        if (slotBg != null) screen.uiDraw(slotBg, c[0] - frame / 2, c[1] - frame / 2, frame, frame);
        TextureRegion tx = convictionIcon(slot, voc);
        boolean allotted = pending[slot - 1] > 0;
        if (tx != null) {
            // Icons of unallotted slices are drawn faded.
            if (!allotted) screen.game().batch.setColor(1, 1, 1, 0.55f);
            float is = frame * 0.64f;
            screen.uiDraw(tx, c[0] - is / 2, c[1] - is / 2, is, is);
            screen.game().batch.setColor(Color.WHITE);
        }
        // Progress arc: a ring of dots filling around the slot, gold when full.
        float frac = pending[slot - 1] / (float) WheelData.max(slot);
        Color fc = WheelData.isFull(pending, slot) ? MainGameScreen.UI_GOLD : DOMAIN_COLOR[WheelData.domain(slot)];
        // The dot ring lies 1.5 px inside the frame edge, and each dot is a 3x3 square centred on
        // that arc.
        float ar = frame / 2 - 1.5f;
        int dots = 48;
        for (int d = 0; d < dots; d++) {
            if (d / (float) dots >= frac) break;
            double a = Math.PI / 2 - (d / (double) dots) * Math.PI * 2;
            screen.uiFill(c[0] + (float) Math.cos(a) * ar - 1.5f,
                    c[1] + (float) Math.sin(a) * ar - 1.5f, 3, 3, fc.r, fc.g, fc.b, 1f);
        }
        // Dedication badge at the frame's lower-left corner.
        TextureRegion db = dedicationBadge(slot);
        if (db != null) {
            screen.uiDraw(db, c[0] - frame / 2 - 2, c[1] - frame / 2 - 2, 14, 14);
        }
    }

    /** Summed dedication flats from the working allocation: {hp, mana,
     *  speed, mitigation-hundredths}. */
    private int[] dedicationTotals(Vocation voc) {
        // Each point counts once in its category; codes beyond 3 add to both HP and mana.
        int hp = 0, mana = 0, speed = 0, body = 0;
        for (int s = 1; s <= 36; s++) {
            int pts = pending[s - 1];
            switch (WheelData.dedication(s)) {
                case 0: hp += pts; break;
                case 1: mana += pts; break;
                case 2: speed += pts; break;
                case 3: body += pts; break;
                default: hp += pts; mana += pts; break;
            }
        }
        // HP and mana scale by the vocation's rate, and speed goes through WheelData.speedFor.
        // Mitigation is 0.03% per point, kept in hundredths: 10 points give round(10 × 0.03 × 100)
        // = 30, printed as 0.30%.
        return new int[]{hp * WheelData.hpRate(voc), mana * WheelData.manaRate(voc),
                WheelData.speedFor(speed),
                (int) Math.round(body * 0.03 * 100)};
    }

    // -----------------------------------------------------------------
    //  Input
    // -----------------------------------------------------------------

    void update() {
        // The centre depends on the atelier's open state, so it is re-placed before any
        // hit-testing.
        placeWheel();
        // Escape closes the atelier if it is open, otherwise the wheel.
        if (Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE)) {
            if (atelier.isOpen()) atelier.close(); else close();
            return;
        }
        // Only presses that began this frame are handled, so holding a button does nothing more.
        if (!Gdx.input.isButtonJustPressed(Input.Buttons.LEFT)
                && !Gdx.input.isButtonJustPressed(Input.Buttons.RIGHT)) return;
        boolean right = Gdx.input.isButtonJustPressed(Input.Buttons.RIGHT);
        Vector3 m = screen.uiMouse();
        // Gems and sockets open the atelier (left-click) at that domain; a
        // right-click on one is ignored.
        float[][] gcs = gemCorners();
        float[][] scs = gemSockets();
        for (int d = 0; d < 4; d++) {
            // Hit radius is 30 px around a gem and 20 px around a socket.
            if (Math.hypot(m.x - gcs[d][0], m.y - gcs[d][1]) <= 30
                    || Math.hypot(m.x - scs[d][0], m.y - scs[d][1]) <= 20) {
                if (!right) atelier.open(d);
                return;
            }
        }
        // While the atelier is open, every click at x 680 or more belongs to it, and right clicks
        // there are dropped.
        if (atelier.isOpen() && m.x >= PANEL_X) {
            if (!right) atelier.handleClick(m);
            return;
        }
        int slot = slotAt(m.x - CX, m.y - CY);
        if (slot > 0) {
            // The first click only selects a slice. Another click on the already selected slice
            // adds one point, or removes one with the right button.
            if (slot == selected) change(slot, right ? -1 : 1);  // re-click tunes the slice
            selected = slot;
            dirty = true;
            return;
        }
        // The controls below respond only to left clicks and only while the atelier is closed.
        if (right || atelier.isOpen()) return;
        if (screen.inRect(m, 646, 672, 220, 36)) {
            atelier.open(-1);
            return;
        }
        float y = 406;
        int[] deltas = {-10, -1, 1, 10};
        for (int i = 0; i < 4; i++) {
            if (screen.inRect(m, 30 + i * 68, y, 62, 28)) { change(selected, deltas[i]); return; }
        }
        // Max asks for plus the slice maximum and Clear for minus it; change clamps the result to
        // 0..max and to the free points.
        if (screen.inRect(m, 30, 368, 130, 28)) { change(selected, WheelData.max(selected)); return; }
        if (screen.inRect(m, 30 + 138, 368, 130, 28)) { change(selected, -WheelData.max(selected)); return; }
        if (screen.inRect(m, ACT_X[0], 14, 120, 34)) { save(); return; }
        // Undo reloads from the server, which drops all unsaved edits.
        if (screen.inRect(m, ACT_X[1], 14, 120, 34)) { reloadFromServer(); return; }
        if (screen.inRect(m, ACT_X[2], 14, 120, 34)) close();
    }

    /**
     * Clamps to 0..max first. Growing from zero needs WheelData.canAdd, and any growth is capped
     * by the free points plus what the slice already holds. Example: total 20, used 15, the slice
     * holds 5 and +10 is asked; free = 5 + 5 = 10, so the slice goes to 10.
     */
    private void change(int slot, int delta) {
        int total = total(), before = pending[slot - 1];
        int target = Math.max(0, Math.min(WheelData.max(slot), before + delta));
        if (target == before) return;
        if (target > before) {
            if (before == 0 && !WheelData.canAdd(pending, slot, total)) {
                // A slice with a maximum above 50 and a budget below its gate gets the gate
                // message; any other refusal asks for a filled neighbour.
                flash(WheelData.max(slot) > 50 && total < WheelData.gate(slot)
                        ? T.f("wheel.slice_needs", WheelData.gate(slot))
                        : T.t("wheel.fill_neighbour"));
                return;
            }
            int free = Math.max(0, total - WheelData.used(pending)) + before;
            target = Math.min(target, free);
            if (target == before) {
                flash(T.t("wheel.no_free_points"));
                return;
            }
        }
        pending[slot - 1] = target;
        // Shrinking can disconnect a neighbour - revert rather than orphan points.
        if (target < before
                && WheelData.validate(pending, Math.max(total, WheelData.used(pending))) != null) {
            pending[slot - 1] = before;
            flash(T.t("wheel.others_depend"));
            return;
        }
        // Only a change that succeeds marks the texture for rebuilding.
        dirty = true;
    }

    private void save() {
        // Validates locally first. On success it sends all 36 values in slice order and flashes a
        // saving message. pending and saved are left untouched here; saved changes only when
        // syncWithServer sees new character info.
        String error = WheelData.validate(pending, total());
        if (error != null) {
            flash(errText(error));
            return;
        }
        NetworkHelper.WheelSavePacket p = new NetworkHelper.WheelSavePacket();
        for (int v : pending) p.points.add(v);
        screen.sendToServer(p);
        flash(T.t("wheel.saving"));
    }

    /**
     * Translated augment text, keyed by the literal spell name; falls back to
     * the given text when no translation exists.
     */
    private static String augText(String spell, int which, String fallback) {
        // The key is the lower-cased spell name with runs of non-alphanumerics turned into '_' and
        // leading or trailing '_' removed, plus the 1-based upgrade number. For example, "Ice
        // Wave" with which 0 gives sh.wheel.aug.ice_wave.1.
        String key = "sh.wheel.aug." + spell.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", "_").replaceAll("^_+|_+$", "")
                + "." + (which + 1);
        return T.or(key, fallback);
    }

    /** Map a validation error onto the localized reason text. */
    private static String errText(String error) {
        // Matches the exact English strings that save receives from WheelData.validate; any
        // unrecognised error is shown untranslated.
        switch (error) {
            case "Invalid points on a slice.": return T.t("wheel.err_points");
            case "You do not have enough promotion points.": return T.t("wheel.err_not_enough");
            case "Invalid wheel data.": return T.t("wheel.err_data");
            default:
                Matcher m = SLICE_ERR.matcher(error);
                // A connectivity error keeps its slice number: "Slice 16 is not connected ..."
                // passes 16 to the translation.
                if (m.matches()) return T.f("wheel.err_slice", m.group(1));
                return error;
        }
    }

    /** English validation message for a disconnected slice, "Slice 16 is ...". */
    private static final Pattern SLICE_ERR =
            Pattern.compile("Slice (\\d+) is not connected to the center by full slices\\.");
}
