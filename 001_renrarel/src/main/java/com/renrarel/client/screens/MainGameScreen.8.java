package com.renrarel.client.screens;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.esotericsoftware.kryonet.Listener;
import com.renrarel.client.RavionGame;
import com.renrarel.client.SoftKeyboard;
import com.renrarel.client.Vistoria;
import com.renrarel.client.effects.EntityFx;
import com.renrarel.client.effects.GameCursor;
import com.renrarel.client.entities.MobManager;
import com.renrarel.client.world.TilesetPixels;
import com.renrarel.client.world.VegetationRenderer;
import com.renrarel.shared.NetworkHelper;
import com.renrarel.shared.models.ControlsConfig;
import com.renrarel.shared.models.MobInfo;
import com.renrarel.shared.packets.MobPackets;
import com.renrarel.shared.packets.PositionCorrectionPacket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// This file is one section of the MainGameScreen class, which is split across several files.
// This section handles quick-slot and spell drawing, despawning and moving mobs, the on-screen
// keyboard lift, viewport sizing, floor and map collision queries, and combat triggers that
// forward to the controllers.
public class MainGameScreen implements Screen, Vistoria.Target, WorldQueryContext {
    final RavionGame game;
    
    OrthographicCamera camera;
    ExtendViewport hudViewport;
    ScreenViewport worldViewport;
    
    Texture texBackUI;
    Texture whitePixel;

    Listener networkListener;
    PressFx pressFx;

    final UiModalManager modalManager = new UiModalManager();
    final DeathModal deathModal = new DeathModal(this);

    boolean isMinimapOpen = false; 
    private boolean isEditingShopName = false;
    boolean isChatOpen = false;
    
    final ChatModal chatModal = new ChatModal(this);

    // One-shot "teleport in" effect drawn at an entity's last position.
    static class TeleportEffect {
        float x, y;         // world pixels (top-left of the tile drawn)
        float stateTime;
        public TeleportEffect(float x, float y) {
            this.x = x; this.y = y; this.stateTime = 0f;
        }
    }
    List<TeleportEffect> activeTeleports = new ArrayList<>();
    boolean isInitialWorldLoaded = false;

    // Active effects: a sprite animation played once at a world position.
    static class ActiveMagic {
        float x, y, stateTime;
        boolean nativeSize; // draw at sprite's native size instead of one tile
        Animation<TextureRegion> anim;
        public ActiveMagic(float x, float y, Animation<TextureRegion> anim) {
            this.x = x; this.y = y; this.anim = anim; this.stateTime = 0f;
        }
    }
    Animation<TextureRegion> animDeath;
    List<ActiveMagic> activeMagics = new ArrayList<>();

    // Mage skill state
    Animation<TextureRegion> mageSkillAnim;

    private float worldScale = 4f; 
    final WorldEnvironmentRenderer worldEnv = new WorldEnvironmentRenderer(this);
    final EntityOverheadRenderer overheadRenderer = new EntityOverheadRenderer(this);
    final PlayerCombatController combatController = new PlayerCombatController(this);
    final GameUiKitRenderer uiKitRenderer = new GameUiKitRenderer(this);
    final WorldMapCollisionManager mapCollisionManager = new WorldMapCollisionManager(this);
    final QuickSlotBarController quickSlots = new QuickSlotBarController(this);
    boolean isConfigOpen = false;     // Main settings window
    final EntityFx.Registry entityFx = new EntityFx.Registry();  // Per-entity visual effects
    int configMenuType = 0;           // Which page of the settings window is shown
    final GmDashboardPanel dashboard = new GmDashboardPanel(this);
    final GuildPanel guildPanel = new GuildPanel(this);

    final ControlsPanel controlsPanel = new ControlsPanel(this);
    final HuntFinderPanel huntPanel = new HuntFinderPanel(this);
    final NpcChatPanel npcChat = new NpcChatPanel(this);
    final MapMarkers mapMarkers = new MapMarkers(this);
    final GameStorePanel gameStorePanel = new GameStorePanel(this);
    final MarketPanel marketPanel = new MarketPanel(this);
    final RavionHelperPanel helperPanel = new RavionHelperPanel(this);
    final SocialUi socialUi = new SocialUi(this);
    final TradeWindow tradeWindow = new TradeWindow(this);

    final Map<Integer, String> mobEnglish = new ConcurrentHashMap<>();
    int selectedMobId = -1;
    
    NetworkHelper.CharacterInfo charInfo;
    final WorldLoadingController loadingController = new WorldLoadingController(this);
    final PlayerMovementController movementController = new PlayerMovementController(this);

    PositionCorrectionPacket pendingJump = null;
    float visualX, visualY;        // smoothed draw position in world pixels (24 px/tile)
    final GameAssetCatalog assetCatalog = new GameAssetCatalog(this);

    private float farCheckTimer = 0f;   // throttle for the interest-radius cleanup

    /**
     * Starts at the top of the 720-high HUD, so the lift is 0 until the first tap (464 - 720 < 0).
     */
    private float lastTapHudY = 720f;   // HUD-space Y of the most recent touch (drives keyboard lift)
    final WorldFloorManager floorManager = new WorldFloorManager(this);
    /**
     * -1 is never a clamped mode, so the first applyViewRange call always updates the viewport.
     */
    private int appliedViewRange = -1;   // view-range mode currently applied to the world viewport

    static long tpKey(int floor, int tx, int ty) { return PlayerMovementController.tpKey(floor, tx, ty); }
    
    void drawExtraSlot(int i) {
        quickSlots.drawExtraSlot(i);
    }

    boolean slotPicking() {
        return quickSlots.slotPicking();
    }

    void drawFixedContent(int contentId, float x, float y) {
        quickSlots.drawFixedContent(contentId, x, y);
    }

    boolean drawSlotContent(float x, float y, int contentId, int cat, boolean muted) {
        return quickSlots.drawSlotContent(x, y, contentId, cat, muted);
    }

    void uiDraw(Texture t, float x, float y, float w, float h) {
        uiKitRenderer.uiDraw(t, x, y, w, h);
    }

    void uiDraw(TextureRegion r, float x, float y, float w, float h) {
        uiKitRenderer.uiDraw(r, x, y, w, h);
    }

    Texture spellIcon(int contentId) {
        return quickSlots.spellIcon(contentId);
    }

    TextureRegion spellIconOct(int contentId) {
        return quickSlots.spellIconOct(contentId);
    }

    boolean drawSpellIconOct(float x, float y, int contentId, float pad) {
        return quickSlots.drawSpellIconOct(x, y, contentId, pad);
    }

    void drawSpellSlot(int i) {
        quickSlots.drawSpellSlot(i);
    }

    void drawSlotText(float cx, float y, String text) {
        uiKitRenderer.drawSlotText(cx, y, text);
    }

    void drawEmptySlot(float x, float y) {
        uiKitRenderer.drawEmptySlot(x, y);
    }
    
    TextureRegion getEquippedTexture(int slot, Texture bodyTexture) {
        return assetCatalog.getEquippedTexture(slot, bodyTexture);
    }

    void renderDeathUI() {
        deathModal.render();
    }

    void updateGridMovement(float delta) {
        movementController.updateGridMovement(delta);
    }

    List<Vector2> findPath(float wxPx, float wyPx, float txPx, float tyPx) {
        return movementController.findPath(wxPx, wyPx, txPx, tyPx);
    }

    void loadTeleportTiles() {
        movementController.loadTeleportTiles();
    }

    void addTeleportTilesOf(int floor) {
        movementController.addTeleportTilesOf(floor);
    }

    void drawPushHover() {
        movementController.drawPushHover();
    }

    void despawnEntity(int entityId, byte death) {
        mobEnglish.remove(entityId);
        // Use the smoothed draw position: that is where the player last saw the entity.
        float sx = MobManager.get().getRenderX(entityId);
        float sy = MobManager.get().getRenderY(entityId);
        // A render position of exactly (0, 0) counts as unknown, so no effect is drawn there.
        if (sx != 0 || sy != 0) {
            // Only death code 0 plays the death effects and code 2 the teleport effect. Other
            // codes just remove the entity.
            if (death == 0) {
                addDeathGhost(entityId, sx, sy);
                noteDeath(sx, sy);
                activeMagics.add(new ActiveMagic(sx, sy, animDeath));
            } else if (death == 2) {
                // The render position is the tile centre, while TeleportEffect wants the top-left
                // corner, so half a 24 px tile is subtracted.
                activeTeleports.add(new TeleportEffect(sx - 12, sy - 12));
            }
        }
        // The effects above read the render position from MobManager, so removal has to come after
        // them.
        MobManager.get().removeMob(entityId);
        overheadRenderer.removeMobSpeech(entityId);
        entityFx.remove(entityId);   // free the effect target
    }

    // Remove entities left outside the server's interest radius, once per second.
    // Skipped until the world is loaded and while a position jump is pending.
    private void removeFarEntities(float delta) {
        // The timer keeps growing while the gates below block. Once they open, the check runs on
        // that frame and only then is the timer reset.
        if ((farCheckTimer += delta) < 1f) return;
        if (!isInitialWorldLoaded || pendingJump != null) return;
        farCheckTimer = 0f;
        // visualX and visualY are world pixels at 24 px per tile, so the position is passed in
        // tiles.
        MobManager.get().removeFarFrom(visualX / 24f, visualY / 24f, 36f, 5000L);
    }

    void handleMobMove(MobPackets.MobMove packet) {
        // The KINA chase re-aims only when updateMobPosition returns true. Calling
        // equalsIgnoreCase on the literal keeps a null className from throwing.
        if (MobManager.get().updateMobPosition(packet.entityId, packet.x, packet.y, packet.z, packet.isMoving, packet.direction, packet.speed, packet.seq)) {
            // A KINA player chasing the selected mob re-aims when that mob moves.
            if (selectedMobId == packet.entityId && charInfo != null && "KINA".equalsIgnoreCase(charInfo.className))
                kinaChaseMovedMob(packet);
        }
    }

    void kinaChaseMovedMob(MobPackets.MobMove m) {
        movementController.kinaChaseMovedMob(m);
    }
    
    float uiTextWrapped(String text, float x, float y, float width, float height, Color color, float scale, int alignment) {
        return uiKitRenderer.uiTextWrapped(text, x, y, width, height, color, scale, alignment);
    }
    
    // Is the player in any text field (chat, shop/guild/market name, an editor)?
    // Gates the soft keyboard.
    private boolean textCapture() {
        // Some fields count only while their page is shown: markers with the minimap open, store
        // on settings page 7, hunt finder on page 13, and NPC chat only with settings closed.
        return chatModal.isTyping() || dashboard.capturing() || guildPanel.capturing() || socialUi.capturing() || tradeWindow.capturing()
                || (isMinimapOpen && mapMarkers.capturing())
                || marketPanel.capturing()
                || (isConfigOpen && configMenuType == 7 && gameStorePanel.capturing())
                || controlsPanel.typingText() || helperPanel.typingText()
                || (isConfigOpen && configMenuType == 13 && huntPanel.capturing())
                || (!isConfigOpen && npcChat.typing())
                || isEditingShopName;
    }

    // Mobile: raise the soft keyboard only while the player is typing, and lift
    // the HUD so the field being typed into stays above the keyboard.
    private void updateMobileKeyboard(float delta) {
        if (!game.mobileUi) return;
        // This must run before textCapture() below, which reads chat typing state.
        if (!isChatOpen) chatModal.chatTyping = false;   // chat keyboard mode only in the open chat
        boolean justTouched = Gdx.input.justTouched();
        // Taps record the HUD Y that drives the panel lift.
        if (justTouched)
            lastTapHudY = hudViewport.unproject(new Vector3(Gdx.input.getX(), Gdx.input.getY(), 0f)).y;
        Boolean kb = SoftKeyboard.visible();      // null = visibility unknown
        // A null reading skips dismissal detection entirely. kbSeen stops the "not visible"
        // reading that comes right after a request from being taken as a user dismissal.
        if (kbShown && kb != null) {
            if (kb) kbSeen = true;
            else if (kbSeen) {                    // keyboard dismissed by the user
                kbSeen = false;
                kbDismissed = true;               // don't bring it back until a tap or the field goes away
                chatModal.chatTyping = false;
                npcChat.stopTyping();
            }
        }
        // Any tap, or leaving every text field, clears the dismissal. Tapping a field therefore
        // brings the keyboard back.
        if (justTouched || !textCapture()) kbDismissed = false;
        boolean want = textCapture() && !kbDismissed;

        // While typing is wanted, every tap requests the keyboard again, even though kbShown is
        // unchanged.
        if (want != kbShown || (want && justTouched)) {
            Gdx.input.setOnscreenKeyboardVisible(want);
            // Lift = 464 - tap Y: a tap at HUD y = 200 lifts by 264, and a tap at 464 or above
            // lifts by 0. Chat never lifts. Tapping another field while the keyboard is up keeps
            // the old lift.
            if (want != kbShown)   // lift once per flip
                kbLiftTarget = (want && !isChatOpen) ? Math.max(0f, 464f - lastTapHudY) : 0f;
            kbShown = want;
            if (!want) kbSeen = false;
        }
        // Exponential ease toward the target lift + pin the camera Y.
        kbLift += (kbLiftTarget - kbLift) * Math.min(1f, delta * 14f);
        // Each frame closes min(1, delta * 14) of the gap, about 23% at 60 fps. Within half a
        // pixel it snaps to the target, so the camera check below stops firing.
        if (Math.abs(kbLift - kbLiftTarget) < 0.5f) kbLift = kbLiftTarget;
        Camera cam = hudViewport.getCamera();
        // Lowering the HUD camera moves the drawn HUD up by kbLift. cam.update() runs only when
        // the value actually changes.
        if (cam.position.y != 360f - kbLift) {
            cam.position.y = 360f - kbLift;
            cam.update();
        }
    }

    // Current and target HUD lift while the soft keyboard is up.
    private float kbLift, kbLiftTarget;
    // The soft keyboard has been reported visible since it was requested.
    private boolean kbSeen;
    // The user dismissed the keyboard while a field was still active.
    private boolean kbDismissed;
    // The soft keyboard has been requested.
    private boolean kbShown;

    // Mobile back button: undoes one thing (modal, chat, NPC typing, social typing).
    private boolean mobileBack() {
        // Checked in priority order and only one thing is undone per press. Returns false when
        // nothing was undone.
        if (modalManager.hasActiveModal() && modalManager.handleBack()) return true;
        if (chatModal.mobileBack()) return true;
        if (!isConfigOpen && npcChat.typing()) { npcChat.stopTyping(); return true; }
        return socialUi.stopTyping();
    }

    /** Play the mage skill effect at grid (ax, ay) only when it falls on a non-blocked tile. */
    boolean addMagicIfSafe(int ax, int ay) {
        // Grid to tile centre: ax = 3 gives px = 3 * 24 + 12 = 84.
        float px = (ax * 24) + 12, py = (ay * 24) + 12;
        if (!isBlocked(px, py)) {
            activeMagics.add(new ActiveMagic(px, py, mageSkillAnim));
            return true;
        }
        return false;
    }

    List<MobInfo> mobsUnderClick(float x, float y) {
        return movementController.mobsUnderClick(x, y);
    }

    boolean isSafeZoneTile(int gx, int gy) {
        return mapCollisionManager.isSafeZoneTile(gx, gy);
    }

    void debugSafeZone() {
        mapCollisionManager.debugSafeZone();
    }

    boolean isBlockedGrid(int gx, int gy) {
        return mapCollisionManager.isBlockedGrid(gx, gy);
    }

    boolean isBlocked(float x, float y) {
        return mapCollisionManager.isBlocked(x, y);
    }

    void loadFloorMaps() {
        floorManager.loadFloorMaps();
    }

    boolean floorNeedsLoad(int floor) {
        return floorManager.floorNeedsLoad(floor);
    }

    void drawFloorFade(float delta) {
        floorManager.drawFloorFade(delta);
    }

    void ensureFloor(int floor) {
        floorManager.ensureFloor(floor);
    }

    void ensureFloor(int floor, boolean flag) {
        floorManager.ensureFloor(floor, flag);
    }

    void pollPendingFloors() {
        floorManager.pollPendingFloors();
    }

    void unloadUnusedFloors(int... keepFloors) {
        floorManager.unloadUnusedFloors(keepFloors);
    }

    boolean isUsableActionAt(int gx, int gy) {
        return mapCollisionManager.isUsableActionAt(gx, gy);
    }

    int[] marketSpotFor(int gx, int gy) {
        return mapCollisionManager.marketSpotFor(gx, gy);
    }

    String actionTypeAt(int gx, int gy) {
        return mapCollisionManager.actionTypeAt(gx, gy);
    }

    void sendActionUse(int gx, int gy) {
        mapCollisionManager.sendActionUse(gx, gy);
    }

    void applyItemWear(int[] data) {
        mapCollisionManager.applyItemWear(data);
    }

    static String formatWearTime(int time) {
        return WorldMapCollisionManager.formatWearTime(time);
    }

    void drawInvSlotWear(int slot, float x, float y, float size) {
        mapCollisionManager.drawInvSlotWear(slot, x, y, size);
    }

    void applyMapPatch(int[] patch) {
        mapCollisionManager.applyMapPatch(patch);
    }

    void buildGroundBlockers(TiledMap map) {
        floorManager.buildGroundBlockers(map);
    }

    static int buildLightBlockers(TiledMap map, World world) {
        return WorldFloorManager.buildLightBlockers(map, world);
    }

    void syncLightBlockers() {
        floorManager.syncLightBlockers();
    }

    void destroyLightBlockers(int floor) {
        floorManager.destroyLightBlockers(floor);
    }

    void disposeLightWorld(World world) {
        floorManager.disposeLightWorld(world);
    }

    boolean loadFloor(int floor, String name) {
        return floorManager.loadFloor(floor, name);
    }

    boolean addFloorMap(int floor, String name, TiledMap map, TilesetPixels pixels, VegetationRenderer renderer) {
        return floorManager.addFloorMap(floor, name, map, pixels, renderer);
    }

    boolean hasLineOfSight(float x1, float y1, float x2, float y2) {
        return mapCollisionManager.hasLineOfSight(x1, y1, x2, y2);
    }

    private void applyViewRange() {
        // A null config falls back to mode 0. Out-of-range modes are clamped to the VIEW_ZOOM
        // table.
        int mode = controlsPanel.cfg() != null ? controlsPanel.cfg().viewRange : 0;
        mode = Math.max(0, Math.min(ControlsConfig.VIEW_ZOOM.length - 1, mode));
        // The requested mode is stored, not the collapsed one, so a resize can re-collapse it for
        // the new screen size.
        if (mode == appliedViewRange) return;
        appliedViewRange = mode;
        updateWorldViewport(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
    }

    /** On-screen pixel size of one tile for each view-range mode at the given screen size. */
    private int[] viewTiles(int cw, int ch) {
        int n = ControlsConfig.VIEW_ZOOM.length;
        int[] t = new int[n];
        // A zero or negative size, such as a minimized window, yields 72 px for every mode.
        if (cw <= 0 || ch <= 0) { Arrays.fill(t, 72); return t; }
        // Preferred tile size: 48 density-scaled px on Android, 72 px elsewhere.
        float maxPx = Gdx.app.getType() == Application.ApplicationType.Android
                ? 48f * Gdx.graphics.getDensity() : 72f;
        // At most 32 tiles fit along the long side, so tiles never get smaller than ceil(longSide
        // / 32) px. At 1920x1080 that floor is 60 px.
        int minLong = (int) Math.ceil(Math.max(cw, ch) / 32f);
        // This caps the tile size so at least 13.33 tiles fit across and 7.5 tiles fit down. At
        // 1280x720 both limits give 96 px, so the preferred 72 px is used.
        int minPx  = (int) Math.floor(Math.min(cw / 13.333333f, ch / 7.5f));
        // The preferred size wins only when it lies between the long-side floor and the fit cap,
        // and the result is never below 8 px. At 1280x720 that gives max(8, max(40, min(72, 96)))
        // = 72.
        int px = Math.max(8, Math.max(minLong, Math.min(Math.round(maxPx), minPx)));
        t[0] = px;
        // Wider modes divide the base size by their zoom but clamp to the same floor. Two
        // successive modes can therefore end up at the same size, and viewModeAvailable rejects
        // the second of them.
        for (int i = 1; i < n; i++) t[i] = Math.max(8, Math.max(minLong, Math.round(px / ControlsConfig.VIEW_ZOOM[i])));
        return t;
    }

    /** Is this view-slider mode smaller-tiled than the previous one? A mode that
     *  yields the same tile size as its predecessor is not available. */
    boolean viewModeAvailable(int mode) {
        int[] vt = viewTiles(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        // Mode 0 is always available. Modes past the table end never are.
        return mode <= 0 || (mode < vt.length && vt[mode] < vt[mode - 1]);
    }

    /** Clamp a view-slider mode to the nearest available one at or below it. */
    int effectiveViewRange(int mode) {
        mode = Math.max(0, Math.min(ControlsConfig.VIEW_ZOOM.length - 1, mode));
        while (mode > 0 && !viewModeAvailable(mode)) mode--;
        return mode;
    }

    private void updateWorldViewport(int widthPx, int heightPx) {
        // Does nothing before the world viewport exists or while the window has no area.
        if (worldViewport == null || widthPx <= 0 || heightPx <= 0) return;
        int[] vt = viewTiles(widthPx, heightPx);
        // The -1 initial value clamps to mode 0.
        int mode = Math.max(0, Math.min(vt.length - 1, appliedViewRange));
        // A non-shrinking mode collapses onto its predecessor.
        while (mode > 0 && vt[mode] >= vt[mode - 1]) mode--;
        // World tiles are 24 units, so a 72 px tile gives scale 3 and 1/3 world unit per screen
        // pixel.
        worldScale = vt[mode] / 24f;
        worldViewport.setUnitsPerPixel(1f / worldScale);
        // Passing false leaves the camera alone; setCameraSnapped positions it.
        worldViewport.update(widthPx, heightPx, false);
    }

    /** Snap the camera center to the screen-pixel grid for the current zoom,
     *  so tiles land on whole pixels. */
    private void setCameraSnapped(float cx, float cy) {
        float hw = Gdx.graphics.getWidth() / 2f, hh = Gdx.graphics.getHeight() / 2f;
        // The position of the left and bottom screen edges in screen pixels is rounded, not the
        // centre. At scale 3 and width 1280, cx = 100.2 becomes 300.6 - 640 = -339.4, which rounds
        // to -339, giving cx = 100.333.
        camera.position.set(
                ((float) Math.round(cx * worldScale - hw) + hw) / worldScale,
                ((float) Math.round(cy * worldScale - hh) + hh) / worldScale, 0);
    }

    public void resize(int width, int height) {
        loadingController.resize(width, height);

        updateWorldViewport(width, height);
        
        hudViewport.update(width, height, false);
        // Recentres on the 1280x720 design area, which drops any keyboard lift until it is pinned
        // again.
        hudViewport.getCamera().position.set(640f, 360f, 0f);
        hudViewport.getCamera().update();
    }

    // Extra HUD width/height beyond the 1280x720 design area, per side.
    float hudExtraX() {
        // A 1400-wide HUD world gives 60 extra units on each side. It is 0 when the HUD is no
        // wider than the design area.
        return Math.max(0f, (hudViewport.getWorldWidth() - 1280f) / 2f);
    }

    float hudExtraY() {
        return Math.max(0f, (hudViewport.getWorldHeight() - 720f) / 2f);
    }

    // Darkens the whole visible HUD behind a popup and draws the back button.
    void popupCover(float alpha, boolean drawBtn) {
        game.batch.setColor(0f, 0f, 0f, alpha);
        if (isConfigOpen) menuSpace(0);
        drawScreenCover();
        game.batch.setColor(Color.WHITE);
        if (isConfigOpen) {
            menuSpace(1);
            if (texBackUI != null) game.batch.draw(texBackUI, 1200, 650, 70, 70);
            menuSpace(2);
        } else if (drawBtn) {
            if (texBackUI != null) game.batch.draw(texBackUI, 1200, 650, 70, 70);
        }
    }

    /** Fill the whole visible screen (HUD space), including the extra width/height. */
    void drawScreenCover() {
        float exL = hudExtraX(), exT = hudExtraY();
        // The press area is blocked over the same rectangle the cover fills.
        if (pressFx != null) pressFx.block(-exL, -exT, 1280f + 2 * exL, 720f + 2 * exT, null);
        game.batch.draw(whitePixel, -exL, -exT, 1280f + 2 * exL, 720f + 2 * exT);
    }
    
    @Override
    public void pause() {
    	// Only Android pauses the ambient sound here.
    	if (Gdx.app != null && Gdx.app.getType() == Application.ApplicationType.Android) {
            if (worldEnv != null && worldEnv.ambientSound != null) {
                worldEnv.ambientSound.pause();
            }
        }
    }
    public void resume() {
        mapChunksChanged();    }
    public void hide() {
        // Reset the cursor to arrow when leaving the game screen
        GameCursor.system();
        // Clean up all assets created in this screen to prevent native memory leaks
        dispose();
        // Remove the network listener registered for this screen
        if (networkListener != null) {
            game.client.removeListener(networkListener);
            // Cleared so a later hide does not remove the listener again.
            networkListener = null;
            Gdx.app.log("MainGameScreen", "Network listener removed correctly.");
        }
    }

    void triggerMageSkill(int tx, int ty) {
        combatController.triggerMageSkill(tx, ty);
    }

    void playTrainingHit(String name, int tx, int ty) {
        combatController.playTrainingHit(name, tx, ty);
    }

    void triggerMageAttack(int tx, int ty) {
        combatController.triggerMageAttack(tx, ty);
    }

    void triggerKinaAttack(int tx, int ty) {
        combatController.triggerKinaAttack(tx, ty);
    }

    boolean hasArrows() {
        return combatController.hasArrows();
    }

    NetworkHelper.ItemInfo activeArrow() {
        return combatController.activeArrow();
    }

    boolean isBowArrow(NetworkHelper.ItemTemplate def) {
        return combatController.isBowArrow(def);
    }

    int usableArrowCount() {
        return combatController.usableArrowCount();
    }

    TextureRegion activeArrowIcon() {
        return combatController.activeArrowIcon();
    }

    int activeArrowCount() {
        return combatController.activeArrowCount();
    }

    void triggerPallyAttack(int tx, int ty) {
        combatController.triggerPallyAttack(tx, ty);
    }

    void triggerPallySkill(int tx, int ty) {
        combatController.triggerPallySkill(tx, ty);
    }

    void triggerPallyMultiShot() {
        combatController.triggerPallyMultiShot();
    }

    void triggerKinaSpin() {
        combatController.triggerKinaSpin();
    }

}
