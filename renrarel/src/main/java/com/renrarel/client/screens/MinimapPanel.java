package com.renrarel.client.screens;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.maps.MapGroupLayer;
import com.badlogic.gdx.maps.MapLayer;
import com.badlogic.gdx.maps.MapLayers;
import com.badlogic.gdx.maps.MapObject;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.maps.tiled.renderers.OrthogonalTiledMapRenderer;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.renrarel.client.i18n.T;
import com.renrarel.client.world.MapChunkCache;
import com.renrarel.client.world.MapOverview;
import com.renrarel.shared.NetworkHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The fullscreen minimap overlay (with hunt cards and party markers) and the
 * HUD corner radar, together with everything they drive: camera/zoom/pan
 * state, the {@link MapChunkCache} tile cache, the {@link MapOverview}
 * wayfinding data and the mouse/touch interactions over the map.
 *
 * <p>The overlay's state ({@code minimapFloor}, the hunt card) lives here and
 * is read/written by {@link MainGameScreen}; the map markers stay on the
 * screen and are reached through its {@code mapMarkers} field.</p>
 */
class MinimapPanel {

    /**
     * World units per tile. Tile centres are tile*24 + 12 throughout.
     */
    private static final float TILE_SIZE = 24f;

    private static final Color UI_GOLD = MainGameScreen.UI_GOLD;
    private static final Color UI_ACTIVE = MainGameScreen.UI_ACTIVE;
    private static final Color UI_MUTED = MainGameScreen.UI_MUTED;
    private static final Color UI_RED = MainGameScreen.UI_RED;
    private static final Color UI_RED_D = MainGameScreen.UI_RED_D;

    // ---- Minimap overlay state ----
    final OrthographicCamera minimapCam = new OrthographicCamera();
    float minimapZoom = 1.0f;
    boolean minimapFollowPlayer = true;
    private boolean isPanningMinimap = false;
    // Minimap floor currently displayed; reset to the player's floor on open,
    // changeable only while the map is open.
    private int minimapFloor = 0;
    // Minimap pan/click via mouse (click walks, drag pans).
    private float mmLastCamX, mmLastCamY, mmLastCamZoom;
    private float lastMapMouseX, lastMapMouseY;
    private float minimapPressX, minimapPressY;
    private long minimapOpenedAt;
    private boolean minimapDragging = false;
    /** Baked overview data (color image, hunts, stairs) of the map floors. */
    private final MapOverview mapOverview = new MapOverview(TILE_SIZE);
    /** Chunk tile cache shared by the fullscreen map and the HUD radar (created on first use). */
    private MapChunkCache mapChunks;
    /** Hunt ring / stair marker toggles (persisted). */
    private boolean mmShowHunts = true, mmShowStairs = true;
    private boolean mmTogglesLoaded;
    /* Frame the map was opened in; interactions skip that frame. */
    private long minimapOpenFrame = -1;
    /* Deferred single-click action (ms after the first click) so a double-click
       doesn't also walk/teleport/call a hunt. */
    private int[] mmPendingClick;
    private float mmPendingHudX, mmPendingHudY;
    private long mmPendingAt;
    private boolean mmPendingGm;
    /** Hunt whose info card is open (opened by clicking its ring). */
    private MapOverview.Hunt mmHuntCard;
    /** Party members drawn this frame — re-emitted in HUD space for the names
     *  (the world pass is already ended by then). */
    private final List<float[]> partyMarks = new ArrayList<>();
    /** Member names parallel to {@link #partyMarks}. */
    private final List<String> partyMarkNames = new ArrayList<>();
    /** Towns found in the maps: name -> {worldX, worldY, floor}. */
    private final Map<String, float[]> minimapTowns = new HashMap<>();
    /** Maps already scanned for towns (scan once per map lifetime). */
    private final Set<TiledMap> townScanned =
            Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Scratch objects reused by the corner radar every frame.
     */
    private final OrthographicCamera hudMmCam = new OrthographicCamera();
    private final int[] hudMmRect = new int[4];
    private final Vector3 hudMmA = new Vector3();
    private final Vector3 hudMmB = new Vector3();
    // Two-finger pinch zoom: centers on the pinch point, and fires no click
    // as fingers lift out of order. minimapPinchHold suppresses the
    // single-click until every touch ends.
    private boolean minimapPinching = false, minimapPinchHold = false;
    private float pinchStartDist, pinchStartZoom, pinchWorldX, pinchWorldY;
    private long minimapActiveAt;
    // Minimap layout — HUD space is 1280x720, y-up (= libGDX).
    private static final float MM_COORD_X = 910f, MM_COORD_Y = 16f, MM_COORD_W = 286f, MM_COORD_H = 30f;
    private static final float MM_BACK_X = 20f, MM_BACK_Y = 636f, MM_BACK_S = 64f;
    private static final float MM_FLOOR_Y = 643f, MM_FLOOR_H = 50f, MM_FLOOR_PREV_X = 100f,
            MM_FLOOR_LBL_X = 158f, MM_FLOOR_LBL_W = 170f, MM_FLOOR_NEXT_X = 336f, MM_FLOOR_ARROW_W = 50f;
    private static final float MM_LEG_X = 16f, MM_LEG_Y = 16f, MM_LEG_W = 328f, MM_LEG_H = 108f;
    private static final float MM_ZOOM_X = 1208f, MM_ZOOM_IN_Y = 82f, MM_ZOOM_OUT_Y = 20f, MM_ZOOM_S = 52f;
    private static final float MM_CENTER_Y = 146f;
    private static final float MM_CARD_X = 360f, MM_CARD_Y = 134f, MM_CARD_W = 560f, MM_CARD_H = 128f;
    /** Hunt-card buttons (route + finder). */
    private static final float MM_CARD_BTN_W = 150f, MM_CARD_BTN_H = 34f;
    /** Legend toggles (hunts / stairs) and the legend's icon column. */
    private static final float MM_LEG_HUNT_X = 24f, MM_LEG_STAIR_X = 172f, MM_LEG_TOG_Y = 96f, MM_LEG_TOG_W = 136f, MM_LEG_TOG_H = 22f;
    /** Minimap camera zoom bounds. */
    static final float MM_ZOOM_MIN = 0.1f, MM_ZOOM_MAX = 12f;
    /** At or below this many screen px per tile the floor's color image replaces the chunk tiles. */
    static final float MM_COLOR_ONLY_PX = 5f;
    private static final Color MM_SHOP = Color.valueOf("ffc23aff");
    private static final Color MM_SPELL = Color.valueOf("b07cffff");
    /** Party member marker (blue). */
    private static final Color MM_PARTY = Color.valueOf("4fc3ffff");
    /* Hunt ring colors — vivid, so overlapping rings stay distinct. */
    private static final Color MM_HUNT_OK = Color.valueOf("58d26bff");
    private static final Color MM_HUNT_HIGH = Color.valueOf("ff5252ff");
    private static final Color MM_HUNT_LOW = Color.valueOf("9aa0a6ff");
    private static final Color MM_STAIR = Color.valueOf("e9e4d4ff");
    private static final Color MM_PORTAL = Color.valueOf("c48bffff");
    /**
     * Both values are in HUD units (1280x720 space), not device pixels.
     */
    private static final float MM_DOUBLE_DIST = 40f, MM_DRAG_THRESHOLD = 14f; // HUD px
    private static final long MM_DOUBLE_MS = 280L;
    /** Per-frame chunk build budget of the corner radar, in ns. */
    private static final float HUD_MM_BUDGET_NS = 1_500_000f;
    private final MainGameScreen screen;

    MinimapPanel(MainGameScreen screen) {
        this.screen = screen;
        // Starting size only. Each window frame resets the viewport to 720 units high with a width
        // taken from the aspect ratio.
        minimapCam.setToOrtho(false, 1280f, 720f);
        minimapCam.zoom = minimapZoom;
    }

    // ---- MainGameScreen delegation ----
    boolean isOpen() { return screen.isMinimapOpen; }
    void close() { screen.isMinimapOpen = false; }
    void open() { openMinimap(); }
    void renderWindow() { renderMinimapWindow(); }
    void renderHudRadar() { renderHudMinimap(); }
    void centerOn(int cx, int cy) { minimapCenterOn(cx, cy); }
    void centerOnMe() { minimapFollowPlayer = true; minimapCam.position.set(screen.predictedX, screen.predictedY, 0); clampMinimapCam(); }
    void zoomAt(float sx, float sy, float f) { minimapZoomAt(sx, sy, f); }
    void zoomCenter(float f) { minimapZoomCenter(f); }
    void changeFloor(int dir) { minimapChangeFloor(dir); }
    int neighborFloor(int dir) { return minimapNeighborFloor(dir); }
    // ---- Accessors for the rest of the screen ----
    OrthographicCamera getCam() { return minimapCam; }
    int getFloor() { return minimapFloor; }
    void setFloor(int f) { minimapFloor = f; }
    boolean isFollowPlayer() { return minimapFollowPlayer; }
    void setFollowPlayer(boolean v) { minimapFollowPlayer = v; }
    long getOpenedAt() { return minimapOpenedAt; }
    MapOverview.Hunt getHuntCard() { return mmHuntCard; }
    // Helpers of the open map (also used by the screen)
    boolean centerVisible() { return minimapCenterVisible(); }
    void clampCam() { clampMinimapCam(); }
    MapOverview.Floor overview() { return minimapOverview(); }
    /** Overview of an explicit floor — owns the {@link MapOverview} cache,
     *  so the screen requests it rather than holding its own. */
    MapOverview.Floor overview(TiledMap map, int floor) { return mapOverview.get(map, floor); }
    /** Cache diagnostics for the frame report ({@code null} until the cache exists). */
    String chunkStats() { return mapChunks != null ? mapChunks.stats() : null; }
    /** Idle time handed to the chunk cache. */
    void idle(float delta) { if (mapChunks != null) mapChunks.idle(delta); }
    /** Releases the chunk cache and the overview data. */
    void dispose() { if (mapChunks != null) { mapChunks.close(); mapChunks = null; } mapOverview.dispose(); }
    /** Drops the resident chunk cache; the next drawn frame also evicts
        stale overview floors. */
    void mapChunksChanged() {
        // Only clears resident chunks here; evicting overview floors waits for the next window
        // frame, in renderMinimapWindow.
        if (mapChunks != null) mapChunks.clear();
        mapOverviewRetain = true; // next drawn frame evicts the stale floors
    }
    private boolean mapOverviewRetain;
    /** Whether the open map needs redrawing: dragging, marker capture, the
        first 1.6s after opening, a camera move/zoom since the last call, or
        chunks built last frame. */
    boolean isPacingMoved() {
        // The 1.6 s window covers the pulse of the player pin (1.5 s) plus a short margin.
        boolean moved = minimapDragging || screen.mapMarkers.capturing()
                || System.currentTimeMillis() - minimapOpenedAt < 1600
                || minimapCam.position.x != mmLastCamX
                || minimapCam.position.y != mmLastCamY
                || minimapCam.zoom != mmLastCamZoom
                || (mapChunks != null && mapChunks.lastBuilt() > 0);
        // Records the camera as seen by this call. A second call in the same frame reports no
        // camera move, so only one caller should poll this.
        mmLastCamX = minimapCam.position.x;
        mmLastCamY = minimapCam.position.y;
        mmLastCamZoom = minimapCam.zoom;
        return moved;
    }

    private boolean inRect(Vector3 p, float x, float y, float w, float h) { return screen.inRect(p, x, y, w, h); }
    private void uiFill(float x, float y, float w, float h, float r, float g, float b, float a) { screen.uiFill(x, y, w, h, r, g, b, a); }
    private void drawOutlineBox(float x, float y, float w, float h, float t, Color c) { screen.drawOutlineBox(x, y, w, h, t, c); }
    private void uiText(String t, float x, float y, float s, float mw, Color c, float sh) { screen.uiText(t, x, y, s, mw, c, sh); }
    private void uiTextC(String t, float x, float y, float s, float mw, Color c, float sh) { screen.uiTextC(t, x, y, s, mw, c, sh); }
    private void uiTabButton(float x, float y, float w, float h, String l, boolean a, float fs) { screen.uiTabButton(x, y, w, h, l, a, fs); }
    private void uiRowHover(float x, float y, float w, float h) { screen.uiRowHover(x, y, w, h); }
    private int playerTileX() { return screen.playerTileX(); }
    private int playerTileY() { return screen.playerTileY(); }
    private int mapFloor(int mapIndex) { return screen.mapFloor(mapIndex); }
    private float uiTextW(String s, float fs) { return screen.uiTextW(s, fs); }
    private void uiPanel(float x, float y, float w, float h) { screen.uiPanel(x, y, w, h); }
    private int minimapNeighborFloor(int dir) {
        // Candidates are the floor-file keys plus 0, which is always offered; a duplicate 0
        // changes nothing. Integer.MIN_VALUE means there is no floor in that direction, and every
        // caller checks for it.
        List<Integer> cand = new ArrayList<>(screen.floorFiles.keySet());
        cand.add(0);
        int best = Integer.MIN_VALUE;
        for (int f : cand) {
            // dir > 0: nearest higher floor number; dir < 0: nearest lower one.
            if (!(dir > 0 ? f > minimapFloor : f < minimapFloor)) continue;
            // Example: with floors {-2, -1, 0, 3} and the view on 0, dir 1 gives 3 and dir -1
            // gives -1.
            if (best == Integer.MIN_VALUE || (dir > 0 ? f < best : f > best)) best = f;
        }
        return best;
    }

    // =====================================================================
    // === MINIMAP ========================================================
    // =====================================================================

    private void openMinimap() {
        screen.isMinimapOpen = true;
        minimapOpenedAt = System.currentTimeMillis();
        minimapActiveAt = minimapOpenedAt;
        // The frame id is stored so handleMinimapInteractions ignores the click or key that opened
        // the map.
        minimapOpenFrame = com.badlogic.gdx.Gdx.graphics.getFrameId();
        screen.mapMarkers.ensureLoaded(screen.charInfo != null ? screen.charInfo.name : null);
        screen.mapMarkers.onOpen();
        // The minimap opens on the floor the player is on, never the last viewed.
        minimapFloor = screen.playerFloor();
        minimapFollowPlayer = true;
        isPanningMinimap = false;
        minimapDragging = false;
        minimapPinchHold = false;
        minimapPinching = false;
        // A click still pending from an earlier session must not fire after reopening.
        mmPendingClick = null;
        mmHuntCard = null;
        // Request the overviews of floors -4..4 and the overworld up front, so
        // switching floors finds them ready.
        for (int f = -4; f <= 4; f++) {
            int idx = screen.minimapMapIndex(f);
            if (idx >= 0) mapOverview.get(screen.maps.get(idx), f);
        }
        int overIdx = screen.minimapMapIndex(10); // Overworld2
        if (overIdx >= 0) mapOverview.get(screen.maps.get(overIdx), 10);
        minimapCam.position.set(screen.predictedX, screen.predictedY, 0);
        clampMinimapCam();
    }

    private void clampMinimapCam() {
        int idx = screen.minimapMapIndex(minimapFloor);
        TiledMap m = (idx >= 0) ? screen.maps.get(idx)
                : (screen.maps.size > 0 ? screen.maps.get(0) : null);
        // If there is no map for the floor, the first loaded map bounds the camera; with no maps
        // at all a 12000-unit square is used.
        float w = m != null ? m.getProperties().get("width", Integer.class) * TILE_SIZE : 12000;
        float h = m != null ? m.getProperties().get("height", Integer.class) * TILE_SIZE : 12000;
        // Half the visible extent in world units; zoom scales the 1280x720 logical view.
        float hw = (minimapCam.viewportWidth * minimapCam.zoom) / 2, hh = (minimapCam.viewportHeight * minimapCam.zoom) / 2;
        // Small map + zoomed view: center the map instead of dragging the camera
        // to an edge and leaving a dead quadrant to the other side.
        minimapCam.position.x = hw * 2 >= w ? w / 2 : Math.max(hw, Math.min(w - hw, minimapCam.position.x));
        minimapCam.position.y = hh * 2 >= h ? h / 2 : Math.max(hh, Math.min(h - hh, minimapCam.position.y));
        minimapCam.update();
    }

    /** Zooms at the given screen pixel, keeping that world point under it. */
    private void minimapZoomAt(float hudX, float hudY, float f) {
        Vector3 before = minimapCam.unproject(new Vector3(hudX, hudY, 0));
        // f > 1 zooms in, since zoom is divided by f. Example: zoom 2 with f 1.25 becomes 1.6. The
        // result is held within MM_ZOOM_MIN..MM_ZOOM_MAX.
        minimapCam.zoom = Math.max(MM_ZOOM_MIN,
                Math.min(MM_ZOOM_MAX, minimapCam.zoom / f));
        minimapCam.update();
        Vector3 after = minimapCam.unproject(new Vector3(hudX, hudY, 0));
        // Shifts the camera by however far the anchor point drifted, so the point under the cursor
        // stays put.
        minimapCam.position.add(before.x - after.x, before.y - after.y, 0);
        // Any zoom leaves follow mode. Near map edges the clamp can still move the anchor off the
        // cursor.
        minimapFollowPlayer = false;
        clampMinimapCam();
    }

    private void minimapZoomCenter(float f) {
        minimapZoomAt(com.badlogic.gdx.Gdx.graphics.getWidth() / 2f,
                com.badlogic.gdx.Gdx.graphics.getHeight() / 2f, f);
    }

    private void minimapChangeFloor(int dir) {
        int nf = minimapNeighborFloor(dir);
        if (nf == Integer.MIN_VALUE) return;
        minimapFloor = nf;
        // Make sure the floor's map is loaded.
        screen.ensureFloor(minimapFloor);
        // Follow only when changing to the player's floor; on another it stops.
        minimapFollowPlayer = (minimapFloor == screen.playerFloor());
        if (minimapFollowPlayer) minimapCam.position.set(screen.predictedX, screen.predictedY, 0);
        clampMinimapCam();
    }

    /** Pinch zoom + two-finger pan. Returns whether the 2-finger gesture is
     *  active — the caller must then skip everything else (clicks AND the
     *  single-click drag-pan, which would otherwise hijack lifted fingers). */
    private boolean minimapPinch() {
        boolean two = com.badlogic.gdx.Gdx.input.isTouched(0)
                && com.badlogic.gdx.Gdx.input.isTouched(1);
        if (two) {
            float ax = com.badlogic.gdx.Gdx.input.getX(0), ay = com.badlogic.gdx.Gdx.input.getY(0);
            float bx = com.badlogic.gdx.Gdx.input.getX(1), by = com.badlogic.gdx.Gdx.input.getY(1);
            float midX = (ax + bx) / 2, midY = (ay + by) / 2;
            /* Distance clamped to >=1px so the zoom ratio never divides by zero
               when both touches report the same point. */
            float dist = Math.max(1f, Vector2.dst(ax, ay, bx, by));
            // Runs once per gesture. It cancels any pan, drag or pending click that the first
            // finger began.
            if (!minimapPinching) { // entering the gesture (only once)
                minimapPinchHold = true;
                minimapPinching = true;
                pinchStartDist = dist;
                pinchStartZoom = minimapCam.zoom;
                Vector3 anchor = minimapCam.unproject(new Vector3(midX, midY, 0));
                pinchWorldX = anchor.x;
                pinchWorldY = anchor.y;
                isPanningMinimap = false; // a finger may have pressed already
                minimapDragging = false;
                mmPendingClick = null;
                minimapFollowPlayer = false;
            }
            minimapCam.zoom = Math.max(MM_ZOOM_MIN,
                    Math.min(MM_ZOOM_MAX, pinchStartZoom * pinchStartDist / dist));
            minimapCam.update();
            // Anchor the point the gesture started from under the fingers.
            Vector3 cur = minimapCam.unproject(new Vector3(midX, midY, 0));
            // The world point under the starting midpoint is moved back under the current
            // midpoint, so moving both fingers together pans.
            minimapCam.position.add(pinchWorldX - cur.x, pinchWorldY - cur.y, 0);
            clampMinimapCam();
            return true;
        }
        // Once fingers lift, the hold persists until no touch remains. Even the frame that clears
        // it returns true, so the last lift is never read as a click release.
        minimapPinching = false;
        if (minimapPinchHold) {
            if (com.badlogic.gdx.Gdx.input.isTouched()) return true; // swallow remaining fingers
            minimapPinchHold = false; // release with no click
            return true;
        }
        return false;
    }

    /** Applies a pending single click once the double-click window passed. */
    private void minimapPendingClickTick() {
        if (mmPendingClick == null) return;
        // The click waits out the full double-click window before acting, so a double-click can
        // still cancel it.
        if (System.currentTimeMillis() - mmPendingAt < MM_DOUBLE_MS) return;
        int[] pc = mmPendingClick;
        // Cleared before acting so the click fires at most once, even if an early return follows.
        mmPendingClick = null;
        if (pc[2] != minimapFloor) return; // floor was switched meanwhile
        if (mmPendingGm && screen.isStaffClient()) {
            // Staff click-teleport to the tile.
            screen.gmTeleportTo(pc[0], pc[1], minimapFloor);
            minimapFollowPlayer = true;
        } else if (minimapFloor == screen.playerFloor()) {
            // Single click walks the player to a free tile.
            float wx = pc[0] * TILE_SIZE + TILE_SIZE / 2f;
            float wy = pc[1] * TILE_SIZE + TILE_SIZE / 2f;
            if (!screen.isBlocked(wx, wy)) { screen.walkTo(wx, wy); minimapFollowPlayer = true; }
        }
    }

    /** Baked overview of whatever floor is open, baking if necessary. */
    private MapOverview.Floor minimapOverview() {
        int idx = screen.minimapMapIndex(minimapFloor);
        return idx >= 0 ? mapOverview.get(screen.maps.get(idx), minimapFloor) : null;
    }

    /** The hunt ring under a HUD pixel, if any. */
    private MapOverview.Hunt minimapHuntAt(Vector3 hud) {
        if (!mmShowHunts) return null;
        MapOverview.Floor of = minimapOverview();
        if (of == null) return null;
        Vector3 tmp = new Vector3();
        MapOverview.Hunt best = null;
        float bd = 16f; // tap tolerance around the ring, HUD px
        for (MapOverview.Hunt h : of.hunts) {
            mmToHud(h.cx * TILE_SIZE + TILE_SIZE / 2f, h.cy * TILE_SIZE + TILE_SIZE / 2f, tmp);
            float d = Vector2.dst(tmp.x, tmp.y, hud.x, hud.y);
            if (d < bd) { bd = d; best = h; }
        }
        return best;
    }

    /** The portal/stair marker under a HUD pixel, if any. */
    private MapOverview.Stair minimapStairAt(Vector3 hud) {
        if (!mmShowStairs) return null;
        MapOverview.Floor of = minimapOverview();
        if (of == null) return null;
        Vector3 tmp = new Vector3();
        MapOverview.Stair best = null;
        float bd = 13f; // smaller than a hunt ring: portals sit inside rings
        for (MapOverview.Stair s : of.stairs) {
            mmToHud(s.x * TILE_SIZE + TILE_SIZE / 2f, s.y * TILE_SIZE + TILE_SIZE / 2f, tmp);
            float d = Vector2.dst(tmp.x, tmp.y, hud.x, hud.y);
            if (d < bd) { bd = d; best = s; }
        }
        return best;
    }

    /** World point (y-up) -> HUD pixel position (y-up) for the current cam. */
    private Vector3 mmToHud(float wx, float wy, Vector3 out) {
        out.set(wx, wy, 0);
        minimapCam.project(out);
        // project() returns y-up pixels, while the viewport's unproject expects y-down screen
        // pixels, so y is flipped in between.
        out.y = com.badlogic.gdx.Gdx.graphics.getHeight() - out.y;
        screen.hudViewport.unproject(out);
        return out;
    }

    /** Jumps to where the stair leads and centers it: stairs go one floor
     *  up/down, portals are paired with the stair named by their destination. */
    private void minimapFollowStair(MapOverview.Stair s) {
        // Stairs (dir ±1) lead one floor up or down at the same tile. For portals (dir 0) both the
        // floor and the tile come from the matched stair below.
        int targetZ = s.z + s.dir; // cross-floor fallback
        int tx = s.x, ty = s.y;
        if (s.dir == 0) {
            // Portal: look for the stair named by its destination on any
            // overview floor.
            MapOverview.Stair best = null;
            for (MapOverview.Floor f : mapOverview.floors()) {
                for (MapOverview.Stair c : f.allStairs()) {
                    // Skips the portal itself, portals with no destination, and stairs whose name
                    // doesn't match the destination (matching ignores case).
                    if (c == s || s.dest == null || !s.dest.equalsIgnoreCase(c.name)) continue;
                    // A match on the same floor within one tile is treated as this same marker and
                    // is never chosen.
                    boolean nearby = c.z == s.z
                            && Math.abs(c.x - s.x) <= 1 && Math.abs(c.y - s.y) <= 1;
                    if (nearby) continue; // the portal shown right here; skip it
                    /* Prefer a match on another floor, then an arrival marker. */
                    boolean better = best == null;
                    // The first match is kept unless a later one is on another floor while the
                    // current best shares the portal's floor, or is an arrival marker while the
                    // best is not.
                    if (!better && best.z == s.z && c.z != s.z) better = true;
                    else if (!better && c.arrival && !best.arrival) better = true;
                    if (better) best = c;
                }
            }
            if (best == null) {
                screen.showRouteMessage(T.t("map.stair_unknown"), 2500);
                return;
            }
            targetZ = best.z;
            tx = best.x;
            ty = best.y;
        }
        if (targetZ != minimapFloor) {
            // Only jump to floors the client knows about; others stay
            // reachable via the </> buttons.
            if (screen.floorFiles.containsKey(targetZ) || targetZ == 0
                    || screen.minimapMapIndex(targetZ) >= 0) {
                minimapFloor = targetZ;
                screen.ensureFloor(targetZ);
                // The open card belongs to the floor being left, so it is closed.
                mmHuntCard = null;
            } else {
                screen.showRouteMessage(T.f("map.stair_no_floor", targetZ), 2500);
                return;
            }
        }
        minimapCenterOn(tx, ty);
    }

    private void loadMinimapToggles() {
        // Without prefs the toggles stay unloaded and keep their defaults (both on). Loading is
        // retried on the next interaction frame.
        if (mmTogglesLoaded || screen.game.prefs == null) return;
        mmTogglesLoaded = true;
        mmShowHunts = screen.game.prefs.getBoolean("mapShowHunts", true);
        mmShowStairs = screen.game.prefs.getBoolean("mapShowStairs", true);
    }

    private void saveMinimapToggles() {
        if (screen.game.prefs == null) return;
        screen.game.prefs.putBoolean("mapShowHunts", mmShowHunts);
        screen.game.prefs.putBoolean("mapShowStairs", mmShowStairs);
        // Flushed right away so the toggles survive a restart.
        screen.game.prefs.flush();
    }

    /** Clicks on the hunt card: route, hunt finder and close buttons.
     *  Returns true if the click was consumed by the card. */
    private boolean minimapCardClick(Vector3 hudMouse) {
        if (mmHuntCard == null) return false;
        if (!inRect(hudMouse, MM_CARD_X, MM_CARD_Y, MM_CARD_W, MM_CARD_H)) return false;
        MapOverview.Hunt h = mmHuntCard;
        float rowY = MM_CARD_Y + 12, btnH = 30;
        // The close button is the 30x30 square at (882, 224), near the card's top-right corner;
        // the route and finder buttons sit at the card's bottom row.
        if (inRect(hudMouse, mmCardBtnX(2), MM_CARD_Y + 90, btnH, btnH)) {
            mmHuntCard = null;
            return true;
        }
        // The route button toggles: it stops the route if one already runs to this hunt, otherwise
        // it starts one.
        if (inRect(hudMouse, mmCardBtnX(0), rowY, MM_CARD_BTN_W, MM_CARD_BTN_H)) {
            if (screen.routeActiveTo(h.goX, h.goY, h.z)) screen.stopRoute(T.t("hunt.route_stopped"));
            else screen.markerGo(h.goX, h.goY, h.z);
            return true;
        }
        if (inRect(hudMouse, mmCardBtnX(1), rowY, MM_CARD_BTN_W, MM_CARD_BTN_H)) {
            // Open the hunts tab with the hunt's name in the search.
            screen.isMinimapOpen = false;
            screen.isConfigOpen = true;
            screen.openConfigTab(13);
            screen.huntPanel.setSearch(h.name);
            return true;
        }
        return true; // inside the card: swallow, don't fall through to map
    }

    private void handleMinimapInteractions(Vector3 hudMouse) {
        // No interactions on the frame the map was opened in, so the opening
        // input doesn't act on the map.
        if (com.badlogic.gdx.Gdx.graphics.getFrameId() != minimapOpenFrame) {
        loadMinimapToggles();
        minimapPendingClickTick();
        if (!minimapPinch()) { // a two-finger gesture owns the frame
        // Right-click over the marker UI or any overlay button opens no marker menu.
        if (com.badlogic.gdx.Gdx.input.isButtonJustPressed(Input.Buttons.RIGHT)
                && !screen.mapMarkers.overUi(hudMouse) && !isMinimapButtonAt(hudMouse)) {
            // Right-click: open the map-marker menu at the exact world tile.
            Vector3 w0 = minimapCam.unproject(new Vector3(com.badlogic.gdx.Gdx.input.getX(),
                    com.badlogic.gdx.Gdx.input.getY(), 0));
            // Math.floor instead of a cast, so negative world coordinates land on tile -1, not
            // tile 0.
            screen.mapMarkers.onRightClick((int) Math.floor(w0.x / TILE_SIZE),
                    (int) Math.floor(w0.y / TILE_SIZE), minimapFloor,
                    w0.x, w0.y, minimapCam.zoom);
        }

        if (com.badlogic.gdx.Gdx.input.isButtonJustPressed(Input.Buttons.LEFT)) {
            // The marker UI gets the press first. If it consumes the press, no pan starts.
            if (screen.mapMarkers.handlePress(hudMouse, minimapFloor)) return;
            // 1. Other buttons
            if (inRect(hudMouse, MM_BACK_X, MM_BACK_Y, MM_BACK_S, MM_BACK_S)) { screen.isMinimapOpen = false; return; }
            if (minimapCardClick(hudMouse)) return;
            // The find button is hit-tested only while minimapCenterVisible draws it.
            if (minimapCenterVisible() && inRect(hudMouse, MM_ZOOM_X, MM_CENTER_Y, MM_ZOOM_S, MM_ZOOM_S)) {
                minimapFloor = screen.playerFloor();
                minimapFollowPlayer = true;
                minimapCam.position.set(screen.predictedX, screen.predictedY, 0);
                clampMinimapCam();
                return;
            }
            if (inRect(hudMouse, MM_LEG_HUNT_X, MM_LEG_TOG_Y, MM_LEG_TOG_W, MM_LEG_TOG_H)) {
                mmShowHunts = !mmShowHunts;
                if (!mmShowHunts) mmHuntCard = null; // hidden rings show no card
                saveMinimapToggles();
                return;
            }
            if (inRect(hudMouse, MM_LEG_STAIR_X, MM_LEG_TOG_Y, MM_LEG_TOG_W, MM_LEG_TOG_H)) {
                mmShowStairs = !mmShowStairs;
                saveMinimapToggles();
                return;
            }
            // 2. Floor change / follow / zoom
            if (inRect(hudMouse, MM_FLOOR_PREV_X, MM_FLOOR_Y, MM_FLOOR_ARROW_W, MM_FLOOR_H)) { minimapChangeFloor(-1); return; }
            if (inRect(hudMouse, MM_FLOOR_NEXT_X, MM_FLOOR_Y, MM_FLOOR_ARROW_W, MM_FLOOR_H)) { minimapChangeFloor(1); return; }
            if (inRect(hudMouse, MM_FLOOR_LBL_X, MM_FLOOR_Y, MM_FLOOR_LBL_W, MM_FLOOR_H)) {
                // Only switches floor and follow mode. The render pass re-centres the camera on
                // the player next frame.
                minimapFloor = screen.playerFloor(); minimapFollowPlayer = true; return;
            }
            if (inRect(hudMouse, MM_ZOOM_X, MM_ZOOM_IN_Y, MM_ZOOM_S, MM_ZOOM_S)) { minimapZoomCenter(1.25f); return; }
            if (inRect(hudMouse, MM_ZOOM_X, MM_ZOOM_OUT_Y, MM_ZOOM_S, MM_ZOOM_S)) { minimapZoomCenter(0.8f); return; }

            if (isMinimapButtonAt(hudMouse)) return; // don't start a pan under any button
            isPanningMinimap = true;
            minimapDragging = false;
            minimapPressX = hudMouse.x;
            minimapPressY = hudMouse.y;
            // Pan deltas use raw y-down screen coordinates because unproject takes screen pixels.
            lastMapMouseX = com.badlogic.gdx.Gdx.input.getX();
            lastMapMouseY = com.badlogic.gdx.Gdx.input.getY();
        } else if (com.badlogic.gdx.Gdx.input.isButtonPressed(Input.Buttons.LEFT)) {
            if (isPanningMinimap) {
                // Movement up to MM_DRAG_THRESHOLD (14 HUD px) from the press still counts as a
                // click; beyond that it becomes a drag and follow mode ends.
                if (!minimapDragging && Vector2.dst(minimapPressX, minimapPressY, hudMouse.x, hudMouse.y) > MM_DRAG_THRESHOLD) {
                    minimapDragging = true;
                    minimapFollowPlayer = false;
                }
                if (minimapDragging) {
                    Vector3 p1 = minimapCam.unproject(new Vector3(lastMapMouseX, lastMapMouseY, 0));
                    Vector3 p2 = minimapCam.unproject(new Vector3(com.badlogic.gdx.Gdx.input.getX(), com.badlogic.gdx.Gdx.input.getY(), 0));
                    // Moves the camera by the world distance the cursor travelled, so the map
                    // moves along with the cursor.
                    minimapCam.position.add(p1.x - p2.x, p1.y - p2.y, 0);
                    clampMinimapCam();
                    lastMapMouseX = com.badlogic.gdx.Gdx.input.getX();
                    lastMapMouseY = com.badlogic.gdx.Gdx.input.getY();
                }
            }
        } else if (isPanningMinimap) {
            isPanningMinimap = false;
            if (!minimapDragging) {
                // A click decides what it lands on: marker beats hunt ring
                // beats stair; empty space walks (same-floor only). The
                // decision is ONE click late — it must dissipate into a
                // double-click zoom when one follows.
                Vector3 w = minimapCam.unproject(new Vector3(com.badlogic.gdx.Gdx.input.getX(),
                        com.badlogic.gdx.Gdx.input.getY(), 0));
                int tx = (int) Math.floor(w.x / TILE_SIZE), ty = (int) Math.floor(w.y / TILE_SIZE);
                long now = System.currentTimeMillis();
                // The marker or drawing tool sees the click first. If it takes the click, no
                // double-click, ring or walk is considered.
                if (screen.mapMarkers.onMapClick(tx, ty, minimapFloor, w.x, w.y, minimapCam.zoom)) {
                    mmPendingClick = null; // marker/drawing tool owns it
                } else if (mmPendingClick != null && now - mmPendingAt < MM_DOUBLE_MS
                        && Vector2.dst(mmPendingHudX, mmPendingHudY, hudMouse.x, hudMouse.y) < MM_DOUBLE_DIST) {
                    mmPendingClick = null; // double-click = zoom
                    // Factor 2 halves the zoom at the cursor. Raw input coordinates are passed
                    // because minimapZoomAt unprojects screen pixels.
                    minimapZoomAt(com.badlogic.gdx.Gdx.input.getX(), com.badlogic.gdx.Gdx.input.getY(), 2f);
                } else {
                    // GM click-teleport wins over rings and stairs so no map
                    // point is blocked.
                    MapOverview.Hunt hunt;
                    MapOverview.Stair st;
                    // Clicking the ring of the already-open hunt closes its card; clicking any
                    // other ring switches the card to that hunt.
                    if (!screen.isGmTeleportClick() && (hunt = minimapHuntAt(hudMouse)) != null) {
                        mmHuntCard = hunt == mmHuntCard ? null : hunt;
                        mmPendingClick = null; // the card IS the action
                    } else if (!screen.isGmTeleportClick() && (st = minimapStairAt(hudMouse)) != null) {
                        minimapFollowStair(st);
                        mmPendingClick = null; // the stair IS the action
                    } else {
                        // The floor is stored with the tile, so minimapPendingClickTick can
                        // discard the click if the floor changes during the 280 ms wait.
                        mmPendingClick = new int[]{tx, ty, minimapFloor};
                        mmPendingHudX = hudMouse.x;
                        mmPendingHudY = hudMouse.y;
                        mmPendingAt = now;
                        // The GM flag is captured at click time, not when the deferred click
                        // fires.
                        mmPendingGm = screen.isGmTeleportClick();
                        if (mmHuntCard != null) mmHuntCard = null; // popup dismisses
                    }
                }
            }
            minimapDragging = false;
        }

        // Keyboard zoom / floor change / close, unless a marker edit captures input.
        if (!screen.mapMarkers.capturing()) {
            // PLUS, EQUALS and NUMPAD_ADD all zoom in, which covers layouts where plus needs a
            // modifier.
            if (com.badlogic.gdx.Gdx.input.isKeyJustPressed(Input.Keys.PLUS) || com.badlogic.gdx.Gdx.input.isKeyJustPressed(Input.Keys.EQUALS) || com.badlogic.gdx.Gdx.input.isKeyJustPressed(Input.Keys.NUMPAD_ADD)) minimapZoomCenter(1.25f);
            if (com.badlogic.gdx.Gdx.input.isKeyJustPressed(Input.Keys.MINUS) || com.badlogic.gdx.Gdx.input.isKeyJustPressed(Input.Keys.NUMPAD_SUBTRACT)) minimapZoomCenter(0.8f);
            if (com.badlogic.gdx.Gdx.input.isKeyJustPressed(Input.Keys.PAGE_UP)) minimapChangeFloor(1);
            if (com.badlogic.gdx.Gdx.input.isKeyJustPressed(Input.Keys.PAGE_DOWN)) minimapChangeFloor(-1);
            // An Escape in the frame right after a marker used one (markerEscFrame + 1) is
            // ignored, so one press can't close both the marker edit and the map.
            if (com.badlogic.gdx.Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE) && com.badlogic.gdx.Gdx.graphics.getFrameId() > screen.markerEscFrame + 1) screen.isMinimapOpen = false;
        }
        }
        }
    }

    private boolean isMinimapButtonAt(Vector3 hudMouse) {
        // Must cover every rect the press handler tests, or a press there would start a pan. The
        // floor row spans x 100..386. The zoom column, 114 high, spans y 20..134 and covers both
        // zoom buttons and the 10 px gap between them.
        return inRect(hudMouse, MM_BACK_X, MM_BACK_Y, MM_BACK_S, MM_BACK_S)
                || inRect(hudMouse, MM_FLOOR_PREV_X, MM_FLOOR_Y, MM_FLOOR_NEXT_X + MM_FLOOR_ARROW_W - MM_FLOOR_PREV_X, MM_FLOOR_H)
                 || inRect(hudMouse, MM_ZOOM_X, MM_ZOOM_OUT_Y, MM_ZOOM_S, 114)
                 || (minimapCenterVisible() && inRect(hudMouse, MM_ZOOM_X, MM_CENTER_Y, MM_ZOOM_S, MM_ZOOM_S))
                 || inRect(hudMouse, MM_LEG_X, MM_LEG_Y, MM_LEG_W, MM_LEG_H)
                 || (mmHuntCard != null && inRect(hudMouse, MM_CARD_X, MM_CARD_Y, MM_CARD_W, MM_CARD_H));
    }

    /** Whether the camera is far enough from the player for the find button. */
    private boolean minimapCenterVisible() {
        if (minimapFloor != screen.playerFloor()) return true; // another floor: show the button
        if (minimapFollowPlayer) return false; // centered and following
        // Beyond 4 tiles (96 units) on either axis from the player, the find button appears even
        // with follow mode off.
        return Math.max(Math.abs(minimapCam.position.x - screen.predictedX),
                Math.abs(minimapCam.position.y - screen.predictedY)) > 4.0f * TILE_SIZE;
    }

    /** Centers the map on a tile: leaves follow mode and clamps to the map
        bounds. */
    void minimapCenterOn(int tx, int ty) {
        minimapFollowPlayer = false;
        minimapCam.position.set(tx * TILE_SIZE + TILE_SIZE / 2f, ty * TILE_SIZE + TILE_SIZE / 2f, 0);
        clampMinimapCam();
    }

    private void drawMinimapButton(float x, float y, float w, float h, String label, boolean active, float fontSize) {
        // Disabled buttons are only dimmed. The click handlers check the same conditions
        // themselves.
        if (!active) screen.game.batch.setColor(1f, 1f, 1f, 0.45f);
        uiTabButton(x, y, w, h, label, false, fontSize);
        screen.game.batch.setColor(Color.WHITE);
    }

    /** NPC kind on the map: 0 = none, 1 = shop, 2 = spells. */
    private static int minimapNpcKind(NetworkHelper.NpcInfo n) {
        // Type matching ignores case. A null NPC or a null type draws nothing.
        if (n == null || n.type == null) return 0;
        String t = n.type.toUpperCase();
        if (t.equals("SPELLS")) return 2;
        if (t.equals("SUPPLIES") || t.equals("GEAR")) return 1;
        return 0;
    }

    /** Marks only the shops/spell-sellers on this floor. */
    private void renderMinimapNpcMarks(int floor) {
        // The radius scales with zoom, so the dot stays 7 HUD units in radius at any zoom; in the
        // 720-unit space, world units per HUD unit equal the zoom. The halo adds one more unit.
        float B = TILE_SIZE, r = minimapCam.zoom * 7;
        for (NetworkHelper.NpcInfo n : screen.worldNpcs) {
            int kind = n.z == floor ? minimapNpcKind(n) : 0;
            if (kind == 0) continue;
            float wx = n.x * B + B / 2, wy = n.y * B + B / 2;
            screen.game.batch.setColor(0f, 0f, 0f, 0.85f);
            screen.game.batch.draw(screen.circleTexture(), wx - r - minimapCam.zoom, wy - r - minimapCam.zoom,
                    (r + minimapCam.zoom) * 2, (r + minimapCam.zoom) * 2);
            screen.game.batch.setColor(kind == 1 ? MM_SHOP : MM_SPELL);
            screen.game.batch.draw(screen.circleTexture(), wx - r, wy - r, r * 2, r * 2);
        }
        screen.game.batch.setColor(Color.WHITE);
    }

    /** Party members on this floor — blue dots, clamped to the view edge when out
        of sight so you always see where they are. The names are drawn later in
        HUD space by {@link #renderMinimapPartyNames}. */
    private void renderMinimapParty(int floor) {
        partyMarks.clear();
        partyMarkNames.clear();
        NetworkHelper.PartyStatePacket p = screen.socialUi.party;
        // Both lists are cleared before this check, so names are never drawn from an earlier
        // frame.
        if (p == null || p.leader == null || screen.charInfo == null) return;
        float hw = minimapCam.viewportWidth * minimapCam.zoom / 2f;
        float hh = minimapCam.viewportHeight * minimapCam.zoom / 2f;
        float r = 7 * minimapCam.zoom;          // marker radius in world units
        float edge = 18 * minimapCam.zoom;      // inset from the view edge
        for (NetworkHelper.PartyMemberInfo m : p.members) {
            // Skipped are members with negative x, members on other floors, nameless members and
            // the player.
            if (m.x < 0 || m.z != floor || m.name == null
                    || m.name.equalsIgnoreCase(screen.charInfo.name)) continue; // skip self
            float wx = m.x * TILE_SIZE + TILE_SIZE / 2f;
            float wy = m.y * TILE_SIZE + TILE_SIZE / 2f;
            // Clamp to keep the dot fully inside the view.
            float cx = Math.max(minimapCam.position.x - hw + edge, Math.min(minimapCam.position.x + hw - edge, wx));
            float cy = Math.max(minimapCam.position.y - hh + edge, Math.min(minimapCam.position.y + hh - edge, wy));
            screen.game.batch.setColor(0f, 0f, 0f, 0.85f);
            screen.game.batch.draw(screen.circleTexture(), cx - r - minimapCam.zoom,
                    cy - r - minimapCam.zoom, (r + minimapCam.zoom) * 2, (r + minimapCam.zoom) * 2);
            screen.game.batch.setColor(MM_PARTY);
            screen.game.batch.draw(screen.circleTexture(), cx - r, cy - r, r * 2, r * 2);
            // The clamped world position is stored; renderMinimapPartyNames projects it in the HUD
            // pass.
            partyMarks.add(new float[]{cx, cy});
            partyMarkNames.add(m.name);
        }
        screen.game.batch.setColor(Color.WHITE);
    }

    /** Draws each party member's name above its dot, in HUD space. */
    private void renderMinimapPartyNames() {
        Vector3 tmp = new Vector3();
        for (int i = 0; i < partyMarks.size(); i++) {
            tmp.set(partyMarks.get(i)[0], partyMarks.get(i)[1], 0);
            minimapCam.project(tmp);
            tmp.y = com.badlogic.gdx.Gdx.graphics.getHeight() - tmp.y;
            screen.hudViewport.unproject(tmp);
            // Each name sits 18 HUD units above its dot.
            uiTextC(partyMarkNames.get(i), tmp.x, tmp.y + 18, 12f, 160f, MM_PARTY, 1f);
        }
    }

    /** Finds town temples in the loaded maps (each map scanned once). */
    private void scanTowns() {
        for (int i = 0; i < screen.maps.size; i++) {
            TiledMap m = screen.maps.get(i);
            // Keyed by map identity; add() returns false for a map that was already scanned.
            if (!townScanned.add(m)) continue;
            MapLayers layers = m.getLayers();
            // Offsets default to 0 when the offset arrays are shorter than the map list.
            float ox = i < screen.mapOffsetX.size ? screen.mapOffsetX.get(i) : 0;
            float oy = i < screen.mapOffsetY.size ? screen.mapOffsetY.get(i) : 0;
            scanTownLayers(layers, ox, oy, mapFloor(i));
        }
        // Past 512 entries, the set is trimmed to maps still present in screen.maps.
        if (townScanned.size() > 512) townScanned.retainAll(Arrays.asList(screen.maps.toArray()));
    }

    private void scanTownLayers(MapLayers layers, float ox, float oy, int floor) {
        for (MapLayer layer : layers) {
            if (layer instanceof MapGroupLayer) {
                // Group layers are searched recursively with the same offsets and floor.
                scanTownLayers(((MapGroupLayer) layer).getLayers(), ox, oy, floor);
                continue;
            }
            String ln = layer.getName();
            if (ln == null || !ln.endsWith(" Town")) continue;
            for (MapObject o : layer.getObjects()) {
                // Only the temple object marks the town's position.
                if (!"temple".equalsIgnoreCase(o.getName())) continue;
                Float ox2 = o.getProperties().get("x", Float.class);
                Float oy2 = o.getProperties().get("y", Float.class);
                if (ox2 == null || oy2 == null) continue;
                // Town name without the " Town" suffix, label 60px above the temple.
                minimapTowns.put(ln.substring(0, ln.length() - 5),
                        new float[]{ox2 + ox, oy2 + oy + 60, floor});
            }
        }
    }

    /** Town labels on the minimap + NPC and stair tooltips + legend (HUD pass). */
    private void renderMinimapTownsAndLegend(int floor, Vector3 mouse) {
        scanTowns();
        Vector3 tmp = new Vector3();
        // Town labels on this floor, skipped when well off screen.
        for (Map.Entry<String, float[]> e : minimapTowns.entrySet()) {
            float[] t = e.getValue();
            if ((int) t[2] != floor) continue;
            tmp.set(t[0], t[1], 0);
            minimapCam.project(tmp);
            tmp.y = com.badlogic.gdx.Gdx.graphics.getHeight() - tmp.y;
            screen.hudViewport.unproject(tmp);
            // Labels more than 100 HUD units left or right, or 40 above or below, the 1280x720
            // area are skipped.
            if (tmp.x < -100 || tmp.x > 1380 || tmp.y < -40 || tmp.y > 760) continue;
            uiTextC(e.getKey(), tmp.x, tmp.y, 18, 320, UI_GOLD, 2f);
        }
        // Tooltip with the NPC name (near the cursor).
        for (NetworkHelper.NpcInfo n : screen.worldNpcs) {
            int kind = n.z == floor ? minimapNpcKind(n) : 0;
            if (kind == 0) continue;
            tmp.set(n.x * TILE_SIZE + TILE_SIZE / 2, n.y * TILE_SIZE + TILE_SIZE / 2, 0);
            minimapCam.project(tmp);
            tmp.y = com.badlogic.gdx.Gdx.graphics.getHeight() - tmp.y;
            screen.hudViewport.unproject(tmp);
            // The first NPC within 10 HUD units of the cursor on both axes gets the tooltip; the
            // rest are ignored.
            if (Math.abs(tmp.x - mouse.x) <= 10 && Math.abs(tmp.y - mouse.y) <= 10) {
                String tlt = T.f(
                        kind == 2 ? "game3.mm_npc_spells" : "game3.mm_npc_shop", n.name);
                float tw = 16 + uiTextW(tlt, 13);
                uiFill(tmp.x - tw / 2, tmp.y + 12, tw, 24, 0, 0, 0, 0.8f);
                uiTextC(tlt, tmp.x, tmp.y + 24, 13, tw, kind == 1 ? MM_SHOP : MM_SPELL, 1f);
                break;
            }
        }
        // Tooltip for a stair/portal under the cursor.
        MapOverview.Stair ts = minimapStairAt(mouse);
        if (ts != null) {
            Vector3 sp = mmToHud(ts.x * TILE_SIZE + TILE_SIZE / 2f,
                    ts.y * TILE_SIZE + TILE_SIZE / 2f, new Vector3());
            String tlt = ts.name != null && !ts.name.isBlank() ? ts.name.replace('_', ' ')
                    : T.t(ts.dir > 0 ? "map.stair_up" : "map.stair_down");
            float tw = Math.min(320f, uiTextW(tlt, 12) + 20);
            // Keeps the tooltip at least 6 units inside both screen edges.
            float tx = Math.max(6, Math.min(1280f - tw - 6, sp.x - tw / 2f));
            uiFill(tx, sp.y + 12, tw, 24, 0, 0, 0, 0.8f);
            uiTextC(tlt, tx + tw / 2f, sp.y + 24, 12, tw - 10,
                    ts.dir == 0 ? MM_PORTAL : MM_STAIR, 1f);
        }
        // Legend (bottom-left, over map + town labels).
        uiFill(MM_LEG_X, MM_LEG_Y, MM_LEG_W, MM_LEG_H, 0, 0, 0, 0.75f);
        drawOutlineBox(MM_LEG_X, MM_LEG_Y, MM_LEG_W, MM_LEG_H, 1, new Color(1, 1, 1, 0.2f));
        // Hunt toggle — click hides all rings.
        String htag = T.t("map.legend_hunts");
        mmLegendToggle(MM_LEG_HUNT_X, htag, mmShowHunts, MM_HUNT_OK);
        // Stair/portal toggle.
        mmLegendToggle(MM_LEG_STAIR_X, T.t("map.legend_stairs"), mmShowStairs, MM_STAIR);
        // Ring colors: in level (green) / too high (red) / too low (grey),
        // as decided by huntColor.
        String htTitle = T.t("map.legend_hunts") + ":";
        uiText(htTitle, MM_LEG_HUNT_X, MM_LEG_Y + 63, 11, 44, UI_MUTED, 1f);
        drawLegendHuntIcon(MM_LEG_HUNT_X + 52, MM_LEG_Y + 59, MM_HUNT_OK);
        uiText(T.t("map.legend_hunt_ok"), MM_LEG_HUNT_X + 61, MM_LEG_Y + 63, 11, 48, MM_HUNT_OK, 1f);
        drawLegendHuntIcon(MM_LEG_HUNT_X + 114, MM_LEG_Y + 59, MM_HUNT_HIGH);
        uiText(T.t("map.legend_hunt_high"), MM_LEG_HUNT_X + 123, MM_LEG_Y + 63, 11, 52, MM_HUNT_HIGH, 1f);
        drawLegendHuntIcon(MM_LEG_HUNT_X + 181, MM_LEG_Y + 59, MM_HUNT_LOW);
        uiText(T.t("map.legend_hunt_low"), MM_LEG_HUNT_X + 190, MM_LEG_Y + 63, 11, 48, MM_HUNT_LOW, 1f);
        // NPCs: shop / spells.
        uiText("NPCs:", MM_LEG_HUNT_X, MM_LEG_Y + 40, 11, 44, UI_MUTED, 1f);
        drawLegendNpcIcon(MM_LEG_HUNT_X + 52, MM_LEG_Y + 36, MM_SHOP);
        uiText(T.t("game3.mm_shop"), MM_LEG_HUNT_X + 61, MM_LEG_Y + 40, 11, 56, Color.WHITE, 1f);
        drawLegendNpcIcon(MM_LEG_HUNT_X + 122, MM_LEG_Y + 36, MM_SPELL);
        uiText(T.t("game3.mm_spells"), MM_LEG_HUNT_X + 131, MM_LEG_Y + 40, 11, 75, Color.WHITE, 1f);
        // Stairs/portals row (same icons as the map markers).
        uiText("Mapa:", MM_LEG_HUNT_X, MM_LEG_Y + 17, 11, 44, UI_MUTED, 1f);
        drawLegendStairIcon(MM_LEG_HUNT_X + 52, MM_LEG_Y + 13);
        uiText(T.t("map.legend_stairs"), MM_LEG_HUNT_X + 61, MM_LEG_Y + 17, 11, 58, Color.WHITE, 1f);
        drawLegendPortalIcon(MM_LEG_HUNT_X + 122, MM_LEG_Y + 13);
        uiText(T.t("map.legend_passages"), MM_LEG_HUNT_X + 131, MM_LEG_Y + 17, 11, 75, Color.WHITE, 1f);
    }

    private void drawLegendHuntIcon(float cx, float cy, Color c) {
        screen.game.batch.setColor(0, 0, 0, 0.85f);
        screen.game.batch.draw(screen.circleTexture(), cx - 6, cy - 6, 12, 12);
        screen.game.batch.setColor(c);
        screen.game.batch.draw(screen.circleTexture(), cx - 5, cy - 5, 10, 10);
        screen.game.batch.setColor(0, 0, 0, 0.85f);
        screen.game.batch.draw(screen.circleTexture(), cx - 2.5f, cy - 2.5f, 5, 5);
        screen.game.batch.setColor(c);
        screen.game.batch.draw(screen.circleTexture(), cx - 1, cy - 1, 2, 2);
        screen.game.batch.setColor(Color.WHITE);
    }

    private void drawLegendNpcIcon(float cx, float cy, Color c) {
        screen.game.batch.setColor(0, 0, 0, 0.85f);
        screen.game.batch.draw(screen.circleTexture(), cx - 5.5f, cy - 5.5f, 11, 11);
        screen.game.batch.setColor(c);
        screen.game.batch.draw(screen.circleTexture(), cx - 4.5f, cy - 4.5f, 9, 9);
        screen.game.batch.setColor(Color.WHITE);
    }

    /** Miniature staircase — matches the map's stair markers. */
    private void drawLegendStairIcon(float cx, float cy) {
        uiFill(cx - 5, cy - 5, 10, 10, 0, 0, 0, 0.8f);
        for (int k = 0; k < 3; k++) {
            float wd = 7 - 2 * k;
            uiFill(cx - wd / 2f, cy - 3 + 2.5f * k, wd, 1.5f,
                    MM_STAIR.r, MM_STAIR.g, MM_STAIR.b, 1f);
        }
    }

    /** Miniature portal ring — matches the map's passage marker. */
    private void drawLegendPortalIcon(float cx, float cy) {
        screen.game.batch.setColor(0, 0, 0, 0.85f);
        screen.game.batch.draw(screen.circleTexture(), cx - 6, cy - 6, 12, 12);
        screen.game.batch.setColor(MM_PORTAL);
        screen.game.batch.draw(screen.circleTexture(), cx - 5, cy - 5, 10, 10);
        screen.game.batch.setColor(0, 0, 0, 0.85f);
        screen.game.batch.draw(screen.circleTexture(), cx - 2, cy - 2, 4, 4);
        screen.game.batch.setColor(Color.WHITE);
    }

    /** Checkbox toggle in the legend (y-up). */
    private void mmLegendToggle(float x, String label, boolean on, Color c) {
        // Drawn at fixed y values. The clickable area is MM_LEG_TOG_Y..+MM_LEG_TOG_H (96..118), so
        // moving one means moving the other.
        uiRowHover(x - 4, 94, 136, 26);
        drawOutlineBox(x, 100, 14, 14, 2, on ? c : UI_MUTED);
        if (on) uiFill(x + 4, 104, 6, 6, c.r, c.g, c.b, 1);
        uiText(label, x + 20, 113, 12, 112, on ? Color.WHITE : UI_MUTED, 1f);
    }

    /** Ring color of a hunt for the player's level (shared with the card). */
    private Color huntColor(MapOverview.Hunt h) {
        // Example at level 20: a hunt with minLevel 30 is red, since 25 < 30. At level 50, a hunt
        // with maxLevel 30 is grey, since 50 > 45. A hunt with no level bounds is always green.
        int lvl = screen.charInfo != null ? screen.charInfo.level : 1;
        if (h.minLevel <= 0 && h.maxLevel <= 0) return MM_HUNT_OK;
        if (lvl + 5 < h.minLevel) return MM_HUNT_HIGH;
        if (h.maxLevel > 0 && lvl > h.maxLevel + 15) return MM_HUNT_LOW;
        return MM_HUNT_OK;
    }

    /** Hunt rings ON the map: dark halo, colored disc, dark recess and a
        colored pin — words stay in the card/legend, where they're legible.
        Each ring is fully opaque so overlapping rings don't mix colors. */
    private void renderMinimapHunts(MapOverview.Floor of) {
        if (!mmShowHunts || of == null || of.hunts.isEmpty()) return;
        float B = TILE_SIZE, z = minimapCam.zoom;
        // Ring radius of 9 HUD units; the dark halo adds 2 more.
        float R = 9 * z;
        for (MapOverview.Hunt h : of.hunts) {
            float wx = h.cx * B + B / 2, wy = h.cy * B + B / 2;
            Color c = huntColor(h);
            // Dark halo, legible over any tile.
            screen.game.batch.setColor(0, 0, 0, 0.85f);
            screen.game.batch.draw(screen.circleTexture(), wx - R - z * 2, wy - R - z * 2, (R + z * 2) * 2, (R + z * 2) * 2);
            // Disc in the ring's color.
            screen.game.batch.setColor(c);
            screen.game.batch.draw(screen.circleTexture(), wx - R, wy - R, R * 2, R * 2);
            // Dark inner recess, then the colored pin on top.
            screen.game.batch.setColor(0f, 0f, 0f, 0.75f);
            float r3 = 3.5f * z;
            screen.game.batch.draw(screen.circleTexture(), wx - r3, wy - r3, r3 * 2, r3 * 2);
            screen.game.batch.setColor(c);
            float r2 = 1.5f * z;
            screen.game.batch.draw(screen.circleTexture(), wx - r2, wy - r2, r2 * 2, r2 * 2);
            // The disc is redrawn over the white circle, so the highlight shows only as a 5-unit
            // ring outside it.
            if (h == mmHuntCard) {
                // Selection halo: a bright ring around the opened hunt.
                screen.game.batch.setColor(1f, 1f, 1f, 0.9f);
                float R2 = R + 5 * z;
                screen.game.batch.draw(screen.circleTexture(), wx - R2, wy - R2, R2 * 2, R2 * 2);
                screen.game.batch.setColor(c);
                screen.game.batch.draw(screen.circleTexture(), wx - R, wy - R, R * 2, R * 2);
                screen.game.batch.setColor(0f, 0f, 0f, 0.75f);
                screen.game.batch.draw(screen.circleTexture(), wx - r3, wy - r3, r3 * 2, r3 * 2);
                screen.game.batch.setColor(c);
                screen.game.batch.draw(screen.circleTexture(), wx - r2, wy - r2, r2 * 2, r2 * 2);
            }
        }
        screen.game.batch.setColor(Color.WHITE);
    }

    /** Stair / portal markers as HUD shapes (sharp at every zoom): stairs as
        three treads pointing their direction, portals as a ring with a dark
        center. Hidden when zoomed out past 4. */
    private void renderMinimapStairs(MapOverview.Floor of) {
        // Stairs are hidden when zoom is above 4.
        if (!mmShowStairs || of == null || of.stairs.isEmpty()
                || minimapCam.zoom > 4.0f) return;
        Vector3 tmp = new Vector3();
        for (MapOverview.Stair s : of.stairs) {
            mmToHud(s.x * TILE_SIZE + TILE_SIZE / 2f, s.y * TILE_SIZE + TILE_SIZE / 2f, tmp);
            // Markers more than 20 HUD units off the 1280x720 area are skipped.
            if (tmp.x < -20 || tmp.x > 1300
                    || tmp.y < -20 || tmp.y > 740) continue;
            if (s.dir == 0) {
                // Portal: ring in the portal color.
                screen.game.batch.setColor(0, 0, 0, 0.85f);
                screen.game.batch.draw(screen.circleTexture(), tmp.x - 9, tmp.y - 9, 18, 18);
                screen.game.batch.setColor(MM_PORTAL);
                screen.game.batch.draw(screen.circleTexture(), tmp.x - 7, tmp.y - 7, 14, 14);
                screen.game.batch.setColor(0, 0, 0, 0.85f);
                screen.game.batch.draw(screen.circleTexture(), tmp.x - 3, tmp.y - 3, 6, 6);
                screen.game.batch.setColor(Color.WHITE);
                continue;
            }
            // Stair: dark square + three step treads in the direction
            // (up: smallest tread on top; down: smallest on the bottom).
            uiFill(tmp.x - 8, tmp.y - 8, 16, 16, 0, 0, 0, 0.8f);
            for (int k = 0; k < 3; k++) {
                float wd = 10 - 4 * k;
                // Treads are 10, 6 and 2 wide. Going up, they stack upward from y-4, so the
                // smallest is on top; going down, they stack downward from y+2.
                float y = s.dir > 0 ? tmp.y - 4 + 3 * k : tmp.y + 2 - 3 * k;
                uiFill(tmp.x - wd / 2f, y, wd, 2, MM_STAIR.r, MM_STAIR.g, MM_STAIR.b, 1f);
            }
        }
        screen.game.batch.setColor(Color.WHITE);
    }

    /** Picks the hunt nearest the camera and/or the stair nearest the player
        when the screen requests it. */
    private void vistoriaPickNearest(MapOverview.Floor of) {
        // Hunt distance is measured to the camera center.
        float cxMc = minimapCam.position.x / TILE_SIZE, cyMc = minimapCam.position.y / TILE_SIZE;
        if (screen.vistoriaPickHunt) {
            screen.vistoriaPickHunt = false;
            MapOverview.Hunt best = null;
            float bd = Float.MAX_VALUE;
            for (MapOverview.Hunt h : of.hunts) {
                float d = Math.abs(h.cx - cxMc) + Math.abs(h.cy - cyMc);
                if (d < bd) {
                    bd = d;
                    best = h;
                }
            }
            if (best != null) {
                // Open the hunt card, exactly like clicking its ring.
                mmHuntCard = best;
                // Centring leaves follow mode, so the card's hunt stays in view.
                minimapCenterOn(best.cx, best.cy);
            }
        }
        if (screen.vistoriaPickStair) {
            screen.vistoriaPickStair = false;
            MapOverview.Stair best = null;
            float bd = Float.MAX_VALUE;
            // Stairs are measured from the player's tile.
            for (MapOverview.Stair s : of.stairs) {
                float d = Math.abs(s.x - playerTileX()) + Math.abs(s.y - playerTileY());
                if (d < bd) {
                    bd = d;
                    best = s;
                }
            }
            if (best != null) minimapCenterOn(best.x, best.y);
        }
    }

    /** Hunt ring tooltip + the ring-click info card. */
    private void renderMinimapHuntUi(MapOverview.Floor of, Vector3 mouse) {
        // Pick requests are consumed only when an overview exists; otherwise they wait for a later
        // frame.
        if (of != null && (screen.vistoriaPickHunt || screen.vistoriaPickStair)) {
            vistoriaPickNearest(of);
        }
        // Hidden rings or a missing overview close any open card.
        if (of == null || !mmShowHunts) {
            mmHuntCard = null;
            return;
        }
        // Hover tooltip (only without an open card under the cursor).
        boolean cardUnder = mmHuntCard != null && inRect(mouse, MM_CARD_X, MM_CARD_Y, MM_CARD_W, MM_CARD_H);
        // There is no hover tooltip while the cursor is over the open card, nor for the hunt the
        // card shows.
        MapOverview.Hunt hover = cardUnder ? null : minimapHuntAt(mouse);
        if (hover != null && hover != mmHuntCard) {
            Vector3 hp = mmToHud(hover.cx * TILE_SIZE + TILE_SIZE / 2f,
                    hover.cy * TILE_SIZE + TILE_SIZE / 2f, new Vector3());
            String lvl = hover.minLevel > 0
                    ? "  \u00b7  " + T.f("map.hunt_lv", hover.minLevel, hover.maxLevel)
                    : "";
            String tlt = hover.name + lvl;
            float tw = Math.min(420f, uiTextW(tlt, 12) + 20);
            float tx = Math.max(6, Math.min(1280f - tw - 6, hp.x - tw / 2f));
            uiFill(tx, hp.y + 14, tw, 24, 0, 0, 0, 0.8f);
            uiTextC(tlt, tx + tw / 2f, hp.y + 26, 12, tw - 10, huntColor(hover), 1f);
        }
        if (mmHuntCard == null) return;
        // The card closes as soon as the displayed floor differs from the hunt's floor.
        if (mmHuntCard.z != minimapFloor) {
            mmHuntCard = null;
            return;
        }
        MapOverview.Hunt h = mmHuntCard;
        uiPanel(MM_CARD_X, MM_CARD_Y, MM_CARD_W, MM_CARD_H);
        // Level + band in the band's color; monsters listed below.
        Color bandC = huntColor(h);
        uiText(h.name, MM_CARD_X + 18, MM_CARD_Y + MM_CARD_H - 14, 16, 480, UI_GOLD, 2f);
        String lvl = h.minLevel > 0 ? T.f("map.hunt_lv", h.minLevel, h.maxLevel) : "";
        // Compares by identity with the constants huntColor returns, so the band text always
        // matches the colour.
        String band = T.t(bandC == MM_HUNT_HIGH
                ? "map.hunt_high" : bandC == MM_HUNT_LOW ? "map.hunt_low" : "map.hunt_ok");
        uiText(lvl + (lvl.isEmpty() ? "" : "  \u00b7  ") + band, MM_CARD_X + 18,
                MM_CARD_Y + MM_CARD_H - 42, 12, 520, bandC, 1f);
        uiText(String.join(", ", h.mobs), MM_CARD_X + 18,
                MM_CARD_Y + MM_CARD_H - 64, 11, 520, UI_MUTED, 1f);
        // Route button toggles the route to the hunt.
        boolean routed = screen.routeActiveTo(h.goX, h.goY, h.z);
        uiTabButton(mmCardBtnX(0), MM_CARD_Y + 12, MM_CARD_BTN_W, MM_CARD_BTN_H,
                T.t(routed ? "map.hunt_stop" : "map.hunt_route"),
                routed, 13f);
        uiTabButton(mmCardBtnX(1), MM_CARD_Y + 12, MM_CARD_BTN_W, MM_CARD_BTN_H,
                T.t("map.hunt_finder"), false, 13f);
        uiTabButton(mmCardBtnX(2), MM_CARD_Y + 90, 30, 30, "X", false, 12f);
    }

    /** The tile under the cursor (or the camera center on handhelds without a
        touch) with the floor and the hunt or town around it.

        @param of overview of the displayed floor, whose hunt zones the label
                  shows */
    private void renderMinimapCoords(MapOverview.Floor of, Vector3 mouse) {
        // No cursor on handhelds: show the camera center unless a finger is down.
        Vector3 w = (com.badlogic.gdx.Gdx.app.getType() == Application.ApplicationType.Android
                || com.badlogic.gdx.Gdx.app.getType() == Application.ApplicationType.iOS)
                && !com.badlogic.gdx.Gdx.input.isTouched()
                ? new Vector3(minimapCam.position)
                : minimapCam.unproject(new Vector3(com.badlogic.gdx.Gdx.input.getX(),
                        com.badlogic.gdx.Gdx.input.getY(), 0));
        int t0 = (int) Math.floor(w.x / TILE_SIZE), t1 = (int) Math.floor(w.y / TILE_SIZE);
        String area = null;
        if (of != null) for (MapOverview.Hunt h : of.hunts) {
            // 4-tile tolerance around the hunt's bounds.
            if (t0 >= h.minX - 4 && t0 <= h.maxX + 4 && t1 >= h.minY - 4 && t1 <= h.maxY + 4) {
                area = h.name;
                break;
            }
        }
        if (area == null) {
            // Otherwise the nearest town on this floor within 60 tiles.
            float bestD = 60 * TILE_SIZE;
            for (Map.Entry<String, float[]> e : minimapTowns.entrySet()) {
                float[] tv = e.getValue();
                if ((int) tv[2] != minimapFloor) continue;
                float d = Math.max(Math.abs(tv[0] - w.x), Math.abs(tv[1] - w.y));
                if (d < bestD) {
                    bestD = d;
                    area = e.getKey();
                }
            }
        }
        // Floor label; floor 10 is the overworld.
        String floorLbl = minimapFloor == 10 ? T.t("game3.mm_overworld2")
                : T.f("game3.mm_floor", minimapFloor);
        String txt = T.f("map.coord", t0, t1) + "  \u00b7  " + floorLbl
                + (area != null ? "  \u00b7  " + area : "");
        uiFill(MM_COORD_X, MM_COORD_Y, MM_COORD_W, MM_COORD_H, 0, 0, 0, 0.6f);
        uiTextC(txt, MM_COORD_X + MM_COORD_W / 2, MM_COORD_Y + MM_COORD_H / 2, 11, MM_COORD_W - 12, Color.WHITE, 1f);
    }

    /** Full-screen overlay: floor image + tiles + overlay buttons. */
    private void renderMinimapWindow() {
        Vector3 mouse = new Vector3(com.badlogic.gdx.Gdx.input.getX(), com.badlogic.gdx.Gdx.input.getY(), 0);
        screen.hudViewport.getCamera().unproject(mouse);
        handleMinimapInteractions(mouse);
        // Input above may have closed the map (back button, Escape, finder). Drawing stops before
        // any GL state is touched.
        if (!screen.isMinimapOpen) return; // closed by this frame's input

        // Flush the batch with its current projection before switching cameras
        if (screen.game.batch.isDrawing()) screen.game.batch.end();
        // Clear the screen so the above layers don't accumulate
        Gdx.gl.glClearColor(0, 0, 0, 1); Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        boolean onMyFloor = (minimapFloor == screen.playerFloor());
        // Re-centres on the player only in follow mode, never mid-drag, and only on the player's
        // floor.
        if (minimapFollowPlayer && !minimapDragging && onMyFloor) {
            minimapCam.position.set(screen.predictedX, screen.predictedY, 0);
            clampMinimapCam();
        }

        // The minimap camera is in LOGICAL space (720 units fixed height) with
        // its zoom snapped so a tile covers a whole number of backbuffer pixels,
        // and its position snapped to whole pixels, so tiles never get
        // fractional seams. The unsnapped values are restored after the pass.
        int bw = Math.max(1, Gdx.graphics.getBackBufferWidth());
        int bh = Math.max(1, Gdx.graphics.getBackBufferHeight());
        // The logical space is always 720 units high, and its width follows the backbuffer aspect.
        // For example, 1920x1080 gives 1280 units and 2560x1080 gives about 1707.
        minimapCam.viewportHeight = 720f;
        minimapCam.viewportWidth = bw * 720f / bh;
        // These are the requested values, saved so they can be restored after the world pass.
        // Input handling, clamping and the HUD pass all work with them, never with the snapped
        // ones.
        final float zoom = minimapCam.zoom, cx = minimapCam.position.x, cy = minimapCam.position.y;
        // Whole backbuffer pixels per tile at the requested zoom, never below 1. Example: bh 1080
        // and zoom 1.1 give 1080*24/(1.1*720) = 32.7, which rounds to 33. The next line then sets
        // zoom to 1080*24/(33*720) ≈ 1.0909, so every tile spans exactly 33 px.
        float snapS = Math.max(1f, Math.round((bh * TILE_SIZE) / (zoom * 720f))); // whole px/tile
        minimapCam.zoom = (bh * TILE_SIZE) / (snapS * 720f);
        // Backbuffer pixels per world unit after the snap. At 33 px per 24-unit tile this is
        // 1.375, so the position is rounded to multiples of 1/1.375 units and tile edges land on
        // pixel boundaries.
        float pu = bh / (minimapCam.zoom * 720f); // px/world unit
        minimapCam.position.x = Math.round(cx * pu) / pu;
        minimapCam.position.y = Math.round(cy * pu) / pu;
        minimapCam.update();

        // Evict stale overview floors before this frame's lookups.
        if (mapOverviewRetain) {
            mapOverviewRetain = false;
            mapOverview.retain(screen.maps);
        }
        int mapIdx = screen.minimapMapIndex(minimapFloor);
        MapOverview.Floor of = mapIdx >= 0 ? mapOverview.get(screen.maps.get(mapIdx), minimapFloor) : null;

        if (mapIdx >= 0) {
            TiledMap m = screen.maps.get(mapIdx);
            float fmW = m.getProperties().get("width", Integer.class) * TILE_SIZE;
            float fmH = m.getProperties().get("height", Integer.class) * TILE_SIZE;
            // Flat color image of the whole floor, drawn opaque under the tiles;
            // zoomed out far enough it is drawn alone.
            TextureRegion colors = of != null ? of.colors() : null;
            // Colour-only mode applies at 5 px per tile or less. Example: with bh 720, a zoom of
            // 4.8 gives 24*720/(4.8*720) = 5 px, so the chunk tiles are not drawn.
            boolean colorOnly = colors != null && snapS <= MM_COLOR_ONLY_PX;
            if (colors != null) {
                screen.game.batch.setProjectionMatrix(minimapCam.combined);
                // Blending is disabled so the colour image replaces whatever is in the backbuffer.
                // It is the opaque base the tiles draw over, and blending is switched back on
                // right after.
                screen.game.batch.disableBlending();
                screen.game.batch.begin();
                screen.game.batch.draw(colors, 0, 0, fmW, fmH);
                screen.game.batch.end();
                screen.game.batch.enableBlending();
            }
            if (colorOnly) {
                if (mapChunks != null) mapChunks.skipFrame();
            } else if (MapChunkCache.ENABLED) {
                // Created on first use. The corner radar creates the same cache lazily too, so
                // whichever draws first owns it until dispose.
                if (mapChunks == null) mapChunks = new MapChunkCache(screen.game.batch, TILE_SIZE);
                mapChunks.draw(minimapCam, screen.mapRenderers.get(mapIdx),
                        minimapFloor, snapS, fmW, fmH);
            } else {
                OrthogonalTiledMapRenderer renderer = screen.mapRenderers.get(mapIdx);
                renderer.setView(minimapCam);
                renderer.render();
            }
        }
        screen.game.batch.setProjectionMatrix(minimapCam.combined);
        screen.game.batch.begin();

        // Red route line
        screen.renderRouteMinimap(minimapFloor);
        // Map markers (drawing tool).
        Vector3 mmWorld = minimapCam.unproject(new Vector3(com.badlogic.gdx.Gdx.input.getX(), com.badlogic.gdx.Gdx.input.getY(), 0));
        screen.mapMarkers.renderWorld(screen.game.batch, minimapFloor, minimapCam.zoom, mmWorld.x, mmWorld.y);
        // Shop/spell dots first, so hunt rings and party dots draw over them.
        renderMinimapNpcMarks(minimapFloor);
        renderMinimapHunts(of);
        renderMinimapParty(minimapFloor);

        if (onMyFloor) {
            // Dark pin with a yellow center at the player, pulsing right after opening.
            long now = System.currentTimeMillis();
            long elapsed = now - minimapOpenedAt;
            // The pulse is ±6 world units at sin(t*0.008), a period of about 785 ms, during the
            // first 1.5 s after opening. After that the disc stays 20 units wide.
            float pulse = elapsed < 1500 ? (float)Math.sin(elapsed * 0.008f) * 6f : 0f;
            float ch = screen.predictedX, cv = screen.predictedY;
            screen.game.batch.setColor(0, 0, 0, 0.5f); // black circle, half-transparent
            screen.game.batch.draw(screen.circleTexture(), ch - 12, cv - 12, 24, 24);
            screen.game.batch.setColor(Color.YELLOW);  // yellow center
            screen.game.batch.draw(screen.circleTexture(), ch - 10 - pulse / 2f, cv - 10 - pulse / 2f, 20 + pulse, 20 + pulse);
            // The red target dot shows only while a target is set (targetX ≠ -1) and the player is
            // more than 1 unit from it on either axis.
            if (screen.targetX != -1 && (Math.abs(screen.targetX - screen.predictedX) > 1f || Math.abs(screen.targetY - screen.predictedY) > 1f)) {
                screen.game.batch.setColor(Color.RED);
                screen.game.batch.draw(screen.circleTexture(), screen.targetX - 5, screen.targetY - 5, 10, 10);
            }
        }
        screen.game.batch.setColor(Color.WHITE);
        screen.game.batch.end();

        // Restore the unsnapped camera for input and the HUD pass
        minimapCam.zoom = zoom; minimapCam.position.x = cx; minimapCam.position.y = cy; minimapCam.update();

        screen.game.batch.setProjectionMatrix(screen.hudViewport.getCamera().combined);
        screen.game.batch.begin();
        if (mapIdx < 0) uiTextC(T.t("game3.mm_no_map"), 640f, 360f, 24, 900, Color.LIGHT_GRAY, 2f);
        screen.game.batch.draw(screen.texBackUI, MM_BACK_X, MM_BACK_Y, MM_BACK_S, MM_BACK_S);
        drawMinimapButton(MM_FLOOR_PREV_X, MM_FLOOR_Y, MM_FLOOR_ARROW_W, MM_FLOOR_H, "<",
               minimapNeighborFloor(-1) != Integer.MIN_VALUE, 26);
        // Highlighted while the displayed floor is the player's; label = the floor.
        uiTabButton(MM_FLOOR_LBL_X, MM_FLOOR_Y, MM_FLOOR_LBL_W, MM_FLOOR_H,
                minimapFloor == 10 ? T.t("game3.mm_overworld2")
                        : T.f("game3.mm_floor", minimapFloor),
                onMyFloor, 22);
        drawMinimapButton(MM_FLOOR_NEXT_X, MM_FLOOR_Y, MM_FLOOR_ARROW_W, MM_FLOOR_H, ">",
                minimapNeighborFloor(1) != Integer.MIN_VALUE, 26);
        // '+' divides zoom by 1.25, so it is active while zoom is above the minimum; '-' is the
        // reverse.
        drawMinimapButton(MM_ZOOM_X, MM_ZOOM_IN_Y, MM_ZOOM_S, MM_ZOOM_S, "+", minimapCam.zoom > MM_ZOOM_MIN, 30);
        drawMinimapButton(MM_ZOOM_X, MM_ZOOM_OUT_Y, MM_ZOOM_S, MM_ZOOM_S, "-", minimapCam.zoom < MM_ZOOM_MAX, 30);

        // Find-me button: crosshair icon (ring + pin + arms).
        if (minimapCenterVisible()) {
            uiTabButton(MM_ZOOM_X, MM_CENTER_Y, MM_ZOOM_S, MM_ZOOM_S, "", false, 12);
            screen.game.batch.setColor(Color.WHITE);
            // Fixed coordinates centred on the find button, at 1208+26 = 1234 and 146+26 = 172.
            // Moving the button means moving these.
            screen.game.batch.draw(screen.circleTexture(), 1225, 163, 18, 18);
            screen.game.batch.setColor(0.08f, 0.07f, 0.06f, 1f);
            screen.game.batch.draw(screen.circleTexture(), 1228, 166, 12, 12);
            screen.game.batch.setColor(Color.YELLOW);
            screen.game.batch.draw(screen.circleTexture(), 1230, 168, 8, 8);
            screen.game.batch.setColor(Color.WHITE);
            uiFill(1219, 171, 5, 2, 1, 1, 1, 1); // arms
            uiFill(1244, 171, 5, 2, 1, 1, 1, 1);
            uiFill(1233, 157, 2, 5, 1, 1, 1, 1);
            uiFill(1233, 182, 2, 5, 1, 1, 1, 1);
        }

        renderMinimapStairs(of);
        screen.mapMarkers.renderUi(minimapFloor, mouse);
        renderMinimapTownsAndLegend(minimapFloor, mouse);
        // Runs after the world pass has filled partyMarks this frame.
        renderMinimapPartyNames();
        renderMinimapHuntUi(of, mouse);
        renderMinimapCoords(of, mouse);
        if (screen.isGmTeleportClick())
            uiText(T.t("game3.mm_gm_teleport"), 406, 677, 18, 300, UI_ACTIVE, 2f);
        screen.game.batch.end();
    }

    // =====================================================================
    // === HUD MINIMAP ====================================================
    // =====================================================================
    // A live corner radar fed by the same chunk cache as the fullscreen map,
    // drawn into a GL viewport + scissor over its HUD panel rect, with a
    // whole-pixel tile scale and a pixel-snapped camera.

    private Boolean hudMinimap;

    boolean hudMinimapOn() {
        // While the screen forces the radar on, the stored preference is neither read nor changed.
        if (screen.vistoriaHudMm) return true; // forced on by the screen
        if (hudMinimap == null) {
            // Read once, lazily. Without prefs the radar defaults to off.
            hudMinimap = screen.game.prefs != null
                    && screen.game.prefs.getBoolean("hudMinimap", false);
        }
        return hudMinimap;
    }

    void toggleHudMinimap() {
        // Flips the effective state. While the screen forces the radar on, that state is true, so
        // this stores false.
        hudMinimap = !hudMinimapOn();
        if (screen.game.prefs != null) {
            screen.game.prefs.putBoolean("hudMinimap", hudMinimap);
            screen.game.prefs.flush();
        }
    }

    /** The radar: map tiles clipped to the panel rect, centered on the player. */
    private void renderHudMinimap() {
        int floor = screen.playerFloor();
        int mapIdx = screen.minimapMapIndex(floor);
        // Layout slot E_MINIMAP supplies the radar rect and alpha.
        float[] r = screen.hudLayout.rect(HudLayout.E_MINIMAP); // HUD layout slot of the minimap
        float x = r[0], y = r[1], w = r[2], h = r[3];
        float a = screen.hudLayout.alpha(HudLayout.E_MINIMAP);

        // Fallback panel: a dim box with an outline when the player's floor has no map, no circle
        // texture exists, or the chunk cache is disabled.
        if (mapIdx < 0 || screen.circleTexture() == null || !MapChunkCache.ENABLED) {
            uiFill(x, y, w, h, 0, 0, 0, a * 0.6f);
            drawOutlineBox(x, y, w, h, 2f, UI_GOLD);
            return;
        }

        // Panel rect (HUD units, y-up) -> backbuffer pixels (GL y-up) for the
        // nested viewport + scissor, measured through the viewport camera.
        Camera cam = screen.hudViewport.getCamera();
        cam.project(hudMmA.set(x, y, 0), screen.hudViewport.getScreenX(), screen.hudViewport.getScreenY(),
                screen.hudViewport.getScreenWidth(), screen.hudViewport.getScreenHeight());
        cam.project(hudMmB.set(x + w, y + h, 0), screen.hudViewport.getScreenX(), screen.hudViewport.getScreenY(),
                screen.hudViewport.getScreenWidth(), screen.hudViewport.getScreenHeight());
        // Ratio of backbuffer pixels to window pixels: 1 where they match, 2 on a 2x display. The
        // max(1, …) keeps a zero-sized window from dividing by zero.
        float fx = (float) Gdx.graphics.getBackBufferWidth() / Math.max(1, Gdx.graphics.getWidth());
        float fy = (float) Gdx.graphics.getBackBufferHeight() / Math.max(1, Gdx.graphics.getHeight());
        // glViewport and glScissor take backbuffer pixels, so the projected panel corners are
        // scaled by the ratio before use.
        int px = Math.round(hudMmA.x * fx), py = Math.round(hudMmA.y * fy);
        // Width and height never go below 8 px, even for a collapsed layout slot.
        int pw = Math.max(8, Math.round((hudMmB.x - hudMmA.x) * fx));
        int ph = Math.max(8, Math.round((hudMmB.y - hudMmA.y) * fy));
        hudMmRect[0] = px;
        hudMmRect[1] = py;
        hudMmRect[2] = pw;
        hudMmRect[3] = ph;

        // Whole screen px per tile, about one tile per 34 px of panel height
        // (at least 2).
        float pxPerTile = Math.max(2f, Math.round(ph / 34f));
        hudMmCam.viewportWidth = pw;
        hudMmCam.viewportHeight = ph;
        // The viewport is measured in pixels, so zoom is world units per pixel. At 6 px per tile
        // this is 24/6 = 4 units per pixel, and a tile covers exactly 6 px.
        hudMmCam.zoom = TILE_SIZE / pxPerTile;
        // Snap the camera to whole screen px so the tiles don't shimmer.
        float src = pxPerTile / TILE_SIZE;
        hudMmCam.position.set(Math.round(screen.predictedX * src) / src,
                Math.round(screen.predictedY * src) / src, 0);
        hudMmCam.update();

        // The batch is ended first so nothing still queued gets flushed into the radar's viewport
        // and scissor.
        if (screen.game.batch.isDrawing()) screen.game.batch.end();
        Gdx.gl.glViewport(px, py, pw, ph);
        Gdx.gl.glEnable(GL20.GL_SCISSOR_TEST);
        Gdx.gl.glScissor(px, py, pw, ph);
        Gdx.gl.glClearColor(0, 0, 0, 1); // rect = backdrop; scissor keeps it inside
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        TiledMap tm = screen.maps.get(mapIdx);
        float mapW = tm.getProperties().get("width", Integer.class) * TILE_SIZE;
        float mapH = tm.getProperties().get("height", Integer.class) * TILE_SIZE;
        MapOverview.Floor of = mapOverview.get(tm, floor);
        TextureRegion colors = of != null ? of.colors() : null;
        screen.game.batch.setProjectionMatrix(hudMmCam.combined);
        // Flat color image under the tiles, drawn opaque.
        if (colors != null) {
            screen.game.batch.disableBlending();
            screen.game.batch.begin();
            screen.game.batch.draw(colors, 0, 0, mapW, mapH);
            screen.game.batch.end();
            screen.game.batch.enableBlending();
        }
        if (mapChunks == null) mapChunks = new MapChunkCache(screen.game.batch, TILE_SIZE);
        // Passes the pixel rect and a per-frame build budget of HUD_MM_BUDGET_NS (1.5 ms) along
        // with the whole-pixel tile scale.
        mapChunks.draw(hudMmCam, screen.mapRenderers.get(mapIdx), floor,
                pxPerTile, mapW, mapH, hudMmRect, HUD_MM_BUDGET_NS);

        // Reapplied for the route and dot pass rather than relying on what the cache draw left
        // behind.
        screen.game.batch.setProjectionMatrix(hudMmCam.combined);
        screen.game.batch.begin();
        screen.renderRouteMinimap(floor, hudMmCam.zoom * 0.5f);
        // Player dot with a dark outline.
        float dot = hudMmCam.zoom * 5f;
        screen.game.batch.setColor(0f, 0f, 0f, 0.8f);
        screen.game.batch.draw(screen.circleTexture(), screen.predictedX - dot - hudMmCam.zoom,
                screen.predictedY - dot - hudMmCam.zoom, (hudMmCam.zoom + dot) * 2, (hudMmCam.zoom + dot) * 2);
        screen.game.batch.setColor(Color.YELLOW);
        screen.game.batch.draw(screen.circleTexture(), screen.predictedX - dot, screen.predictedY - dot, dot * 2, dot * 2);
        screen.game.batch.setColor(Color.WHITE);
        screen.game.batch.end();
        // The scissor is switched off and the HUD viewport reapplied before drawing in HUD space
        // again. Otherwise the rest of the HUD would stay clipped and squeezed into the radar
        // rect.
        Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
        screen.hudViewport.apply();
        screen.game.batch.setProjectionMatrix(screen.hudViewport.getCamera().combined);
        screen.game.batch.begin();
        // The layout alpha fades only the gold outline; the map inside the rect is always drawn
        // opaque.
        screen.game.batch.setColor(1f, 1f, 1f, a);
        drawOutlineBox(x, y, w, h, 2f, UI_GOLD);
        screen.game.batch.setColor(Color.WHITE);
    }

    /** X of a hunt-card button: 0 = route, 1 = finder, 2 = close. */
    private float mmCardBtnX(int index) {
        if (index == 2) return 882f;
        return 904f - (2 - index) * 150f - (index == 0 ? 10f : 0f);
    }
}
