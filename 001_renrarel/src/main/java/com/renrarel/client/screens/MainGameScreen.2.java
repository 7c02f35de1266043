package com.renrarel.client.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Buttons;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.maps.tiled.objects.TiledMapTileMapObject;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.utils.LongMap;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.renrarel.client.RavionGame;
import com.renrarel.client.Telemetry;
import com.renrarel.client.Vistoria;
import com.renrarel.client.effects.BarTrail;
import com.renrarel.client.effects.EntityFx;
import com.renrarel.client.effects.GameCursor;
import com.renrarel.client.effects.Juice;
import com.renrarel.client.entities.MobManager;
import com.renrarel.client.entities.PlayerRenderer;
import com.renrarel.client.world.Biome;
import com.renrarel.client.world.MapScan;
import com.renrarel.shared.NetworkHelper;
import com.renrarel.shared.models.MobInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MainGameScreen implements Screen, Vistoria.Target, WorldQueryContext {
    
    OrthographicCamera camera;

    private float cursorPressT;

    int hudHpPotionTpl;
    int hudManaPotionTpl;
    int hudRuneTpl;
    
    ExtendViewport hudViewport;

    /**
     * Order is significant: TINT_COLORS is filled index for index from this array.
     */
    private static final String[] TINT_ORDER = {"FIRE", "POISON", "ENERGY",
            "FREEZING", "CURSED", "DAZZLED", "BLEEDING", "DROWN"};
    private static final Color[] TINT_COLORS = new Color[TINT_ORDER.length];

    static final Color UI_GOLD;
    static final Color UI_MUTED;
    static final Color UI_KIT_GOLD;
    static final Color UI_ACTIVE;
    static final Color UI_GREEN;
    static final Color UI_GREEN_D;
    static final Color UI_RED;
    static final Color UI_RED_D;

    static {
        // Element 1 of conditionLook's result is parsed by Color.valueOf as a hex colour string.
        // The loop runs once, at class load.
        for (int i = 0; i < TINT_ORDER.length; i++)
            TINT_COLORS[i] = Color.valueOf(conditionLook(TINT_ORDER[i])[1]);
        UI_GOLD = GameUiKitRenderer.UI_GOLD;
        UI_MUTED = GameUiKitRenderer.UI_MUTED;
        UI_KIT_GOLD = GameUiKitRenderer.UI_KIT_GOLD;
        UI_ACTIVE = GameUiKitRenderer.UI_ACTIVE;
        UI_GREEN = GameUiKitRenderer.UI_GREEN;
        UI_GREEN_D = GameUiKitRenderer.UI_GREEN_D;
        UI_RED = GameUiKitRenderer.UI_RED;
        UI_RED_D = GameUiKitRenderer.UI_RED_D;
    }

    final RavionGame game;
    
    /**
     * Field initializers run before the constructor body, so these collaborators receive a screen
     * whose game and charInfo are still null.
     */
    final WorldEnvironmentRenderer worldEnv = new WorldEnvironmentRenderer(this);
    boolean isMinimapOpen = false; 
    
    NetworkHelper.CharacterInfo charInfo;

    int pvpState = 0;

    float predictedX, predictedY, visualX, visualY, serverX, targetX, targetY;
    boolean isInitialWorldLoaded = false;

    /**
     * Counts from 1.5 s until markWorldLoaded zeroes it.
     */
    private float worldLoadTimer = 1.5f;

    final CombatFxManager combatFx = new CombatFxManager(this);

    final GameUiKitRenderer uiKitRenderer = new GameUiKitRenderer(this);

    // Reused cursor-projection scratch vectors for updateGameCursor().
    private final Vector3 cursorHud = new Vector3();
    private final Vector3 cursorWorld = new Vector3();

    final WorldMapCollisionManager mapCollisionManager = new WorldMapCollisionManager(this);

    final QuickSlotBarController quickSlots = new QuickSlotBarController(this);
    
    /**
     * Defaults only. The constructor replaces the volumes from prefs.
     */
    boolean isConfigOpen = false; int configMusicVol = 3, configSfxVol = 3, configAmbientVol = 2;
    int configJuice = 0;

    final NpcChatPanel npcChat = new NpcChatPanel(this);

    final TemplePanel templePanel = new TemplePanel(this);

    final TravelPanel travelPanel = new TravelPanel(this);

    final ImbuementPanel imbuementPanel = new ImbuementPanel(this);

    final ForgePanel forgePanel = new ForgePanel(this);

    final MarketPanel marketPanel = new MarketPanel(this);

    final WheelPanel wheelPanel = new WheelPanel(this);
    
    /**
     * Copy-on-write, so the NPC loop in updateGameCursor iterates a snapshot and never throws if
     * the list changes during the loop.
     */
    final List<NetworkHelper.NpcInfo> worldNpcs = new CopyOnWriteArrayList<>();
    boolean isNpcWindowOpen = false;

    int selectedMobId = -1;
    /**
     * Y-sorted draw entry for the world render queue.
     */
    static class RenderEntity implements Comparable<RenderEntity> {
        float y; Runnable render;
        public RenderEntity(float y, Runnable render) { this.y = y; this.render = render; }
        /**
         * Sorts by descending y: higher entities draw first, lower ones draw on top of them.
         * Swapping the operands flips the overlap.
         */
        public int compareTo(RenderEntity o) { return Float.compare(o.y, this.y); }
    }

    float pendingJumpTime = 0f;
    private final Vector3 clickSfxPos = new Vector3();
    final GameAssetCatalog assetCatalog = new GameAssetCatalog(this);
    /**
     * Alias of the catalog's map, the same object. It must stay below assetCatalog, or it reads
     * null during construction.
     */
    final Map<TiledMap, List<TiledMapTileMapObject>> npcObjectCache = assetCatalog.npcObjectCache;
    final GlyphLayout dmgTailLayout = new GlyphLayout();
    final GlyphLayout hudDigitLayout = new GlyphLayout();
    final BarTrail hudHpTrail = new BarTrail();
    final BarTrail hudMpTrail = new BarTrail();
    int configColorblind = 0;
    int configMiniChat = 0;
    int configMobNames = 0;
    float supQtyScale = 1.4f;
    final Matrix4 menuIdentity = uiKitRenderer.menuIdentity;
    private float farCheckTimer = 0f;
    private float lastTapHudY = 720f;
    /**
     * These aliases share the manager's collections. Each must stay below the field that owns it,
     * because initializers run in textual order.
     */
    final HashMap<Long, Boolean> safeZoneCache = mapCollisionManager.safeZoneCache;
    final LongMap<Boolean> terrainBlockedCache = mapCollisionManager.terrainBlockedCache;
    final Map<Integer, int[]> itemWear = mapCollisionManager.itemWear;
    final WorldFloorManager floorManager = new WorldFloorManager(this);
    final TreeMap<Integer, String> floorFiles = floorManager.floorFiles;
    final Map<Integer, World> floorWorlds = floorManager.floorWorlds;
    final Map<Integer, Integer> floorWorldGen = floorManager.floorWorldGen;
    private int appliedViewRange = -1;
    private final List<RenderEntity> renderQueue = new ArrayList<>();
    private final TextureRegion projFrame = new TextureRegion();

    public MainGameScreen(RavionGame game, NetworkHelper.CharacterInfo charInfo) {
        this.game = game;
        this.charInfo = charInfo;
        // Cleared on entry, so mobs from a previous session never appear in the new world.
        MobManager.get().clear(); 
        Telemetry.onWorldEntered(game);

        // Stored volumes override the field defaults, and the fallbacks match those defaults.
        this.configMusicVol = game.prefs.getInteger("configMusicVol", 3);
        this.configSfxVol = game.prefs.getInteger("configSfxVol", 3);
        this.configAmbientVol = game.prefs.getInteger("configAmbientVol", 2);
        
        PlayerRenderer.get().init(game);
        initOutfitColors();
        
        // Tiles are 24 px; the +12 puts the start at the tile centre, e.g. tile x=10 gives
        // 10*24+12 = 252.
        float startX = (charInfo.x * 24f) + 12f;
        float startY = (charInfo.y * 24f) + 12f;
        // All position fields start at the same point, so nothing eases in from 0,0 on the first
        // frame.
        this.predictedX = startX; this.predictedY = startY;
        this.visualX = startX; this.visualY = startY;
        this.serverX = startX;
        this.targetX = startX; this.targetY = startY;
    }

    // Marks the initial world as loaded and ends the post-load timer.
    void markWorldLoaded() {
        this.isInitialWorldLoaded = true;
        this.worldLoadTimer = 0f;
    }

    // Combat-FX forwarders to CombatFxManager.
    void hitFx(int damage, float x, float y) { combatFx.hitFx(damage, x, y); }
    void hitFxSelf() { combatFx.hitFxSelf(); }
    void drawHit(EntityFx hit, Runnable destroy, Runnable bar) { combatFx.drawHit(hit, destroy, bar); }
    void addXpFloat(long xp) { combatFx.addXpFloat(xp); }
    void spawnPotionSparkle(boolean instant) { combatFx.spawnPotionSparkle(instant); }
    void spawnLevelSparks() { combatFx.spawnLevelSparks(); }
    void drawWorldJuice(float dt) { combatFx.drawWorldJuice(dt); }

    float xpBarShown(float target) {
        return uiKitRenderer.xpBarShown(target);
    }
    void xpBarFx(float x, float y, float w, float h, float target, float shown) {
        uiKitRenderer.xpBarFx(x, y, w, h, target, shown);
    }
    void readyPulse(int key, boolean heavy, float vx, float vy) {
        uiKitRenderer.readyPulse(key, heavy, vx, vy);
    }
    float slotPulseScale(int key) {
        return uiKitRenderer.slotPulseScale(key);
    }
    void drawLowHpVignette(float dt) { combatFx.drawLowHpVignette(dt); }

    void addDeathGhost(int entityId, float x, float y) { combatFx.addDeathGhost(entityId, x, y); }
    void queueDeathGhosts(List<RenderEntity> renderQueue, float dt) { combatFx.queueDeathGhosts(renderQueue, dt); }

    void menuAnimTick(float dt) { uiKitRenderer.menuAnimTick(dt); }
    float menuAnimT() {
        return uiKitRenderer.menuAnimT();
    }
    void menuOpenVeil() { uiKitRenderer.menuOpenVeil(); }

    void hitShake(int amp) { combatFx.hitShake(amp); }

    void lockOnFx(int entityId) { combatFx.lockOnFx(entityId); }

    void lockOnBox(int entityId, float bx, float by, float bw, float bh) {
        combatFx.lockOnBox(entityId, bx, by, bw, bh);
    }

    // Any overlay window open (config, minimap, NPC window or a panel)?
    boolean uiTapFxWanted() {
        return isConfigOpen || isMinimapOpen || isNpcWindowOpen || marketPanel.isOpen() || forgePanel.isOpen()
                || imbuementPanel.isOpen() || templePanel.isOpen() || travelPanel.isOpen() || npcChat.isOpen()
                || wheelPanel.isOpen();
    }
    void uiTapFx(float hx, float hy) { combatFx.uiTapFx(hx, hy); }
    void drawUiTapLayer() { combatFx.drawUiTapLayer(); }
    void drawUiTapFx(float dt) { combatFx.drawUiTapFx(dt); }

    void clickFx(float vx, float vy, boolean hold) { combatFx.clickFx(vx, vy, hold); }
    boolean clickFxActive() { return combatFx.clickFxActive(); }
    void drawClickFx(float dt) { combatFx.drawClickFx(dt); }

    // Picks the game cursor look from what lies under the pointer: a mob, a player,
    // an NPC, a usable action tile, or nothing. Falls back to the system cursor when
    // the cursor effect is off.
    private void updateGameCursor(float dt) {
        if (!GameCursor.supported()) return;
        if (!Juice.on(Juice.Fx.CURSOR)) { GameCursor.system(); return; }

        // Press pulse decays locally.
        if (Gdx.input.justTouched()) cursorPressT = 0.09f;
        else cursorPressT = Math.max(0f, cursorPressT - dt);
        boolean pressHeld = cursorPressT > 0f || Gdx.input.isButtonPressed(Buttons.LEFT);

        boolean onHud = false;
        int hover = 0;
        boolean onMob = false;
        // No hover look while the config window is open, before the first world load, or without a
        // character.
        boolean playable = !isConfigOpen && isInitialWorldLoaded && charInfo != null;
        if (playable) {
            cursorHud.set(Gdx.input.getX(), Gdx.input.getY(), 0f);
            hudViewport.unproject(cursorHud);
            // A pointer over a HUD slot never picks up a world hover, even if a mob lies beneath
            // it.
            onHud = hudSlotAt(cursorHud.x, cursorHud.y) >= 0;
            if (!onHud) {
                cursorWorld.set(Gdx.input.getX(), Gdx.input.getY(), 0f);
                camera.unproject(cursorWorld);
                for (MobInfo mi : mobsUnderClick(cursorWorld.x, cursorWorld.y)) {
                    if (mi.dead) continue;
                    // The player's own character is also listed among mobs, by name, so it is
                    // skipped.
                    if (charInfo.name != null && charInfo.name.equalsIgnoreCase(mi.mobName)) continue;
                    // Hover 2 marks another player while PvP is off, and 1 marks something
                    // attackable. Only the first live match counts.
                    hover = isPlayerMob(mi) && pvpState == 0 ? 2 : 1;
                    // The target look shows only when the hovered attackable mob is the one
                    // already locked.
                    onMob = hover == 1 && mi.entityId == selectedMobId;
                    break;
                }
                // No mob under the cursor: an NPC, an open action tile, or nothing interactable.
                if (hover == 0) {
                    for (NetworkHelper.NpcInfo n : worldNpcs) {
                        // Only NPCs on the player's floor count.
                        if (n.z != playerFloor()) continue;
                        // NPC hit box is 24 px either side of the NPC's tile centre, a 48x48 px
                        // square.
                        if (Math.abs(cursorWorld.x - (n.x * 24f + 12f)) <= 24f
                                && Math.abs(cursorWorld.y - (n.y * 24f + 12f)) <= 24f) {
                            hover = 3;
                            break;
                        }
                    }
                    if (hover == 0
                            && isUsableActionAt((int) Math.floor(cursorWorld.x / 24f),
                                    (int) Math.floor(cursorWorld.y / 24f))) {
                        // A usable action tile shares the hover-2 look.
                        hover = 2;
                    }
                }
            }
        }
        GameCursor.set(hover, pressHeld, onMob);
    }

    static Texture makeSoftCircle(int size) { return CombatFxManager.makeSoftCircle(size); }
    static Texture makeVignetteTexture() { return CombatFxManager.makeVignetteTexture(); }

    void progressNotice(String title, String message, Color accent, boolean skillUp) {
        combatFx.progressNotice(title, message, accent, skillUp);
    }

    void skillUpFx(Color accent) { combatFx.skillUpFx(accent); }

    void outcomeText(CombatFxManager.FloatingDamage fd, int kind, int value,
                     float vx, float vy, float srcX, String key) {
        combatFx.outcomeText(fd, kind, value, vx, vy, srcX, key);
    }

    void missText(CombatFxManager.FloatingDamage fd) { combatFx.missText(fd); }

    void critBurst(float vx, float vy, Color hot) { combatFx.critBurst(vx, vy, hot); }

    void hitStop(int frames) { combatFx.hitStop(frames); }

    float hitStopTime(int realFrames, float dt) { return combatFx.hitStopTime(realFrames, dt); }

    void projectileImpact(float vx, float vy) { combatFx.projectileImpact(vx, vy); }

    boolean impactActive() { return combatFx.impactActive(); }

    void drawImpacts(float dt) { combatFx.drawImpacts(dt); }

    void noteDeath(float deathX, float deathY) { combatFx.noteDeath(deathX, deathY); }

    boolean nearRecentDeath(float lootX, float lootY, long now) {
        return combatFx.nearRecentDeath(lootX, lootY, now);
    }

    void lootDropped(com.renrarel.shared.NetworkHelper.DroppedItemInfo drop, long now) {
        combatFx.lootDropped(drop, now);
    }

    void drawGroundLoot(com.renrarel.shared.NetworkHelper.DroppedItemInfo drop,
                        TextureRegion itemTex, com.renrarel.shared.NetworkHelper.ItemTemplate tpl,
                        float dropX, float dropY) {
        combatFx.drawGroundLoot(drop, itemTex, tpl, dropX, dropY);
    }

    boolean beamsActive() { return combatFx.beamsActive(); }

    void drawLootBeams(float dt) { combatFx.drawLootBeams(dt); }

    void notePickupRequest(int itemId) { combatFx.notePickupRequest(itemId); }

    void pickedUp(int itemId) { combatFx.pickedUp(itemId); }

    void addFlyer(float sx, float sy, float tx, float ty, float delay, TextureRegion tex, boolean gold) {
        combatFx.addFlyer(sx, sy, tx, ty, delay, tex, gold);
    }

    void noteTradeRequest(int fromId) { combatFx.noteTradeRequest(fromId); }

    void updateGoldAndFlyers(float dt) { combatFx.updateGoldAndFlyers(dt); }

    com.badlogic.gdx.graphics.Color goldTextColor() { return combatFx.goldTextColor(); }

    void worldMoveFx() { mapCollisionManager.worldMoveFx(); }

    void spawnStep(float wx, float wy, int kind, boolean diag) { combatFx.spawnStep(wx, wy, kind, diag); }

    void drawStepFx(float dt) { combatFx.drawStepFx(dt); }

    int nightLevel() { return worldEnv.nightLevel(); }

    void setNightLevel(int level, boolean instant) { worldEnv.setNightLevel(level, instant); }

    boolean isMorning() { return worldEnv.isMorning(); }

    void drawDayClock() { worldEnv.drawDayClock(); }

    Biome biome() { return worldEnv.biome; }

    MapScan scanOf(int z) { return mapCollisionManager.scanOf(z); }

    int kindMaskAt(int tx, int ty) { return mapCollisionManager.kindMaskAt(tx, ty); }

    void drawWorldDebug() { worldEnv.drawWorldDebug(); }

    boolean isWaterTile(int wx, int wy) { return mapCollisionManager.isWaterTile(wx, wy); }

    void drawWorldTransitionHud(float dt) { mapCollisionManager.drawWorldTransitionHud(dt); }

    void drawPzNotice(float dt) { mapCollisionManager.drawPzNotice(dt); }

    void drawDeathFx(float dt) { combatFx.drawDeathFx(dt); }

    void drawDeathGrey() { combatFx.drawDeathGrey(); }

    void drawRespawnRing(float dt) { combatFx.drawRespawnRing(dt); }

    void conditionsChanged(java.util.List<String> active) { combatFx.conditionsChanged(active); }

    void markSlot(int idx) { uiKitRenderer.markSlot(idx); }

    int recentSlot(long windowMs) { return uiKitRenderer.recentSlot(windowMs); }

    void slotDeny(int idx) { uiKitRenderer.slotDeny(idx); }

    void slotConfirm(int idx, String label) { uiKitRenderer.slotConfirm(idx, label); }

    float slotShakeOffset(int idx) {
        return uiKitRenderer.slotShakeOffset(idx);
    }

    float slotPopScale(int idx) {
        return uiKitRenderer.slotPopScale(idx);
    }

    void drawChatPulse(TextureRegion icon, float cx, float cy, float pad) {
        uiKitRenderer.drawChatPulse(icon, cx, cy, pad);
    }

    void revealRewards(int[] itemIds, int[] counts) { mapCollisionManager.revealRewards(itemIds, counts); }

    void updateChestOpen(float dt) { mapCollisionManager.updateChestOpen(dt); }

    void startReveal(TextureRegion itemSpr) { mapCollisionManager.startReveal(itemSpr); }

    void drawReveal(float dt) { mapCollisionManager.drawReveal(dt); }

    void trackNewItems(float dt) { uiKitRenderer.trackNewItems(dt); }

    void drawNewItemGlow(float vx, float vy, float s) { uiKitRenderer.drawNewItemGlow(vx, vy, s); }

    boolean winBegin(int tier, boolean small) { return uiKitRenderer.winBegin(tier, small); }

    void winEnd() { uiKitRenderer.winEnd(); }

    boolean isPallyHud() {
        // Case-insensitive and false when there is no character.
        return charInfo != null && "PALLY".equalsIgnoreCase(charInfo.className);
    }

    void loadHudSlots() {
        quickSlots.loadHudSlots();
        // Mirrors the controller's values into this screen's fields, which the rest of the screen
        // reads and edits.
        hudHpPotionTpl = quickSlots.hudHpPotionTpl;
        hudManaPotionTpl = quickSlots.hudManaPotionTpl;
        hudRuneTpl = quickSlots.hudRuneTpl;
    }

    void saveHudSlots() {
        // Pushes the mirrored fields back first, so edits made here are not lost when the
        // controller saves.
        quickSlots.hudHpPotionTpl = hudHpPotionTpl;
        quickSlots.hudManaPotionTpl = hudManaPotionTpl;
        quickSlots.hudRuneTpl = hudRuneTpl;
        quickSlots.saveHudSlots();
    }

    void onControlsLoaded() {
        quickSlots.onControlsLoaded();
        // The controller may change its slots when controls load, so the mirrors are refreshed
        // afterwards.
        loadHudSlots();
    }

    void giveNewDefaultKeys() {
        quickSlots.giveNewDefaultKeys();
    }

    // Targets the nearest attackable mob in reach; repeated calls step to the next one
    // by distance. Does nothing while the player stands on a safe-zone tile.
    void cycleTarget() {
        if (charInfo == null) return;
        // Math.floor rather than a cast, so negative pixel positions map to the tile below zero
        // instead of to tile 0.
        int ptx = (int) Math.floor(predictedX / 24f), pty = (int) Math.floor(predictedY / 24f);
        if (isSafeZoneTile(ptx, pty)) return;
        java.util.List<MobInfo> cands = new java.util.ArrayList<>();
        for (MobInfo mi : MobManager.get().getMobs()) {
            if (mi.dead || mi.hp <= 0) continue;
            // Mob coordinates are in tiles, so the cast gives the mob's tile directly.
            if (isSafeZoneTile((int) mi.x, (int) mi.y)) continue;
            // With PvP on and no known own name, every player passes this test.
            if (isPlayerMob(mi) && !(pvpState != 0 && (charInfo.name == null
                    || !charInfo.name.equalsIgnoreCase(mi.mobName)))) continue; // players only with PvP on, never self
            float ddx = mi.x * 24f + 12f - predictedX, ddy = mi.y * 24f + 12f - predictedY;
            // Reach is 288 px (12 tiles) from the player. Squared distances are compared, so no
            // square root is taken.
            if (ddx * ddx + ddy * ddy > 288f * 288f) continue;
            cands.add(mi);
        }
        // An empty candidate list leaves selectedMobId unchanged.
        if (cands.isEmpty()) return; // nothing in reach: keep the target, don't clear it
        // Nearest first. The sort measures to the mob's tile corner, while the reach test above
        // uses the tile centre.
        cands.sort((a, b) -> Float.compare(
                Vector2.dst2(a.x * 24f, a.y * 24f, predictedX, predictedY),
                Vector2.dst2(b.x * 24f, b.y * 24f, predictedX, predictedY)));
        // Already locked one of them → step to the next; else lock the nearest.
        int idx = 0;
        // If the current target is in the list, start from the one after it. Otherwise idx stays 0
        // and the nearest is locked.
        for (int i = 0; i < cands.size(); i++) if (cands.get(i).entityId == selectedMobId) { idx = i + 1; break; }
        // The modulo wraps past the last entry, e.g. 3 candidates with the target at index 2 give
        // 3 % 3 = 0, the nearest again.
        setHelperTarget(cands.get(idx % cands.size()).entityId);
    }

    // Sets the Juice profile and persists it immediately.
    void setJuiceProfile(int profile) {
        configJuice = profile;
        Juice.setProfile(profile);
        Juice.save(game.prefs);
    }

    void saveJuice() {
        // Persists the current Juice settings without changing the profile.
        Juice.save(game.prefs);
    }

    // Forwarders to QuickSlotBarController.
    void equipPotionToHud(NetworkHelper.ItemTemplate tpl) { quickSlots.equipPotionToHud(tpl); }

    void startItemPick(NetworkHelper.ItemTemplate tpl) { quickSlots.startItemPick(tpl); }

}
