/*
 * Answers world queries for the game screen and runs the world effects that depend on where the
 * player stands, reading the owning MainGameScreen's maps, per-map pixel offsets and floors. Each
 * tile query (water, protected zone, blocking, line of sight, action objects) converts a world
 * tile or pixel into the local grid of every map on the player's floor. Results are memoized in
 * caches keyed by packed longs. worldMoveFx clears the water cache and step trails when the floor
 * changes or the player jumps far, and applyMapPatch clears the blocking cache. Reward reveals
 * drive a chest-cell animation and banner timers that only advance when the update and draw
 * methods are called with the frame delta.
 */
package com.renrarel.client.screens;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.maps.MapLayer;
import com.badlogic.gdx.maps.MapObject;
import com.badlogic.gdx.maps.objects.RectangleMapObject;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.maps.tiled.TiledMapTile;
import com.badlogic.gdx.maps.tiled.TiledMapTileLayer;
import com.badlogic.gdx.maps.tiled.TiledMapTileSet;
import com.badlogic.gdx.maps.tiled.objects.TiledMapTileMapObject;
import com.badlogic.gdx.maps.tiled.tiles.StaticTiledMapTile;
import com.renrarel.client.effects.Juice;
import com.renrarel.client.entities.MobManager;
import com.renrarel.client.i18n.T;
import com.renrarel.client.ui.UISkin;
import com.renrarel.client.world.MapScan;
import com.renrarel.client.world.TileKind;
import com.renrarel.shared.NetworkHelper;
import com.renrarel.shared.models.MobInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Mapas + colisão, chão/tiles, água, zona protegida, revelações de recompensa e desgaste de itens.
 */
final class WorldMapCollisionManager {
    /**
     * Owner of every piece of state read here: maps, offsets, floors, player positions, the sprite
     * batch and the network client.
     */
    private final MainGameScreen screen;

    WorldMapCollisionManager(MainGameScreen screen) {
        this.screen = screen;
    }

    /**
     * Death state seen on the previous worldMoveFx call, so a dead-to-alive edge can be detected
     * once.
     */
    private boolean moveWasDead;
    /**
     * Respawn time; stair and teleport sounds are suppressed for 1500 ms after it.
     */
    private long lastRespawnMs;
    /**
     * The sentinels (MIN_VALUE and NaN) mean no previous frame, so the very first call never
     * counts as a floor change or a far jump.
     */
    private int fadeLastFloor = Integer.MIN_VALUE;
    private float fadeLastX = Float.NaN, fadeLastY = Float.NaN, worldFadeT;
    /**
     * Picks the tint of the fade: purple for a same-floor jump, black for a floor change.
     */
    private boolean worldFadeTeleport;
    // id do baú fechado dentro do tileset "Oryx"
    private static final int ORYX_CHEST_CLOSED = 358;
    private Texture chestSheet;
    private boolean chestSheetMissing;
    /**
     * Five 24x24 frames cut left to right from the chest sheet; the animation sets frames 1 to 4
     * on the cell.
     */
    private final StaticTiledMapTile[] chestTiles = new StaticTiledMapTile[5];
    /**
     * Live cell inside a loaded map, so setTile on it changes the drawn map directly.
     */
    private TiledMapTileLayer.Cell chestCell;
    /**
     * chestAge of -1 means no chest animation is running; chestOpenUntil is the age at which the
     * final open frame is set.
     */
    private float chestAge = -1f, chestOpenUntil;
    private TextureRegion revealIcon;
    /**
     * -1 means no banner; revealCount 0 selects the single-icon banner and a positive value
     * selects the row of up to three icons.
     */
    private float revealAge = -1f;
    private int revealCount;
    private int revealMore;
    private final TextureRegion[] revealIcons = new TextureRegion[3];
    private final String[] revealLabels = new String[3];
    private static final Color XP_COLOR = new Color(1f, 0.88f, 0.55f, 1f);
    /**
     * Null means the zone state is unknown, so the first evaluation after load or a jump never
     * shows an enter or leave notice.
     */
    private Boolean lastInPz;
    private int stepTileX = Integer.MIN_VALUE, stepTileY = Integer.MIN_VALUE;
    /**
     * Mob entity id to its last tile, packed as x in the high 32 bits and y in the low 32 bits.
     */
    private final Map<Integer, Long> mobStepTile = new HashMap<>();
    /**
     * Keyed by tile only, without the floor, so it relies on worldMoveFx clearing it when the
     * floor changes.
     */
    private final Map<Long, Boolean> waterCache = new HashMap<>();
    private static final float REVEAL_T = 1.6f;
    private static final float WORLD_FADE_T = 0.2f;
    private static final Color PZ_GREEN = Color.valueOf("7ee39aff"), PZ_ORANGE = Color.valueOf("ffb26bff");
    private float pzNoticeT, pzFlashT;
    private boolean pzNoticeEnter;
    private long lastPzNoticeMs;
    private static final float PZ_NOTICE_T = 2.0f, PZ_FLASH_T = 0.6f;
    private TextureRegion whiteRegion;
    /**
     * Keyed by map identity, so each loaded TiledMap instance gets its own scan.
     */
    final java.util.IdentityHashMap<TiledMap, MapScan> mapScans = new java.util.IdentityHashMap<>();

    /**
     * Keyed by floor and tile (see isSafeZoneTile), so it survives floor changes without clearing.
     */
    final HashMap<Long, Boolean> safeZoneCache = new HashMap<>();

    /**
     * Holds results only for points at exact tile centers, keyed by floor and tile; cleared
     * whenever a map patch arrives.
     */
    final com.badlogic.gdx.utils.LongMap<Boolean> terrainBlockedCache = new com.badlogic.gdx.utils.LongMap<>();

    private final Map<TiledMap, java.util.List<TiledMapTileLayer>> tileLayersCache = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * ConcurrentHashMap rejects null values, so a missing layer is stored as Boolean.FALSE
     * instead; the layer lookup therefore runs once per map.
     */
    private final Map<TiledMap, Object> colisaoCache = new java.util.concurrent.ConcurrentHashMap<>();

    // camada "colisao" do mapa, ou null (a ausência fica cacheada como Boolean.FALSE)
    private TiledMapTileLayer colisao(TiledMap m) {
        Object v = colisaoCache.get(m);
        if (v == null) {
            v = m.getLayers().get("colisao");
            if (!(v instanceof TiledMapTileLayer)) v = Boolean.FALSE;
            colisaoCache.put(m, v);
        }
        return v instanceof TiledMapTileLayer ? (TiledMapTileLayer) v : null;
    }

    /**
     * Hash of the last tile and floor that debugSafeZone looked at, so it works only when the
     * player changes tile.
     */
    private int debugSafeTile = Integer.MIN_VALUE;
    private Boolean debugLastSafe;

    // patches de tiles recebidos do servidor, por (andar, x, y)
    private final Map<Long, Integer> mapPatches = new HashMap<>();

    // rótulo de desgaste cacheado por item
    private static final class WearLabel {
        String text;
        int type;
        int left = Integer.MIN_VALUE;
    }

    // itemId -> dados de desgaste; [0] = restante, [2] = tipo (3 = cargas)
    final Map<Integer, int[]> itemWear = new HashMap<>();

    private final Map<Integer, WearLabel> wearLabels = new HashMap<>();
    /**
     * Reused for each badge so measuring the text does not allocate a new layout.
     */
    private final GlyphLayout wearLayout = new GlyphLayout();

    /**
     * Per-frame step: respawn sound, fade and sound on floor change or teleport, protected-zone
     * notices, and footstep trails for the player and visible mobs.
     */
    void worldMoveFx() {
        // som de renascer ao voltar de morto.
        if (moveWasDead && !screen.isDead) {
            lastRespawnMs = System.currentTimeMillis();
            screen.playUiSfx("renascer");
        }
        moveWasDead = screen.isDead;
        // Fade quando o andar muda ou há um salto grande de posição (teleporte).
        int floor = screen.playerFloor();
        boolean floorChanged = fadeLastFloor != Integer.MIN_VALUE && floor != fadeLastFloor;
        // A jump counts when either axis moves more than 72 px (three 24 px tiles) in one call;
        // for example x going from 100 to 180 moves 80 px and triggers the fade.
        boolean farJump = !Float.isNaN(fadeLastX)
                && (Math.abs(screen.visualX - fadeLastX) > 72 || Math.abs(screen.visualY - fadeLastY) > 72);
        if ((floorChanged || farJump) && Juice.on(Juice.Fx.FLOOR_FADE) && screen.isInitialWorldLoaded) {
            worldFadeT = WORLD_FADE_T;
            worldFadeTeleport = !floorChanged;
        }
        // som de escada/teleporte (não logo após renascer).
        if ((floorChanged || farJump) && screen.isInitialWorldLoaded && !screen.isDead
                && System.currentTimeMillis() - lastRespawnMs > 1500)
            screen.playUiSfx(floorChanged ? "escada" : "teleporte");
        // Tile-based state from the old place would be wrong in the new one, so it is reset
        // whatever effects are enabled.
        if (floorChanged || farJump) {
            lastInPz = null; // reavalia a PZ no lugar novo
            stepTileX = Integer.MIN_VALUE; // e reseta os rastros
            waterCache.clear();
        }
        fadeLastFloor = floor;
        fadeLastX = screen.visualX;
        fadeLastY = screen.visualY;
        // entrada/saída da zona protegida.
        int tx = (int) Math.floor(screen.predictedX / 24f);
        int ty = (int) Math.floor(screen.predictedY / 24f);
        if (screen.isInitialWorldLoaded) {
            boolean now = isSafeZoneTile(tx, ty);
            // Entering the zone drops the selected target.
            if (now && screen.selectedMobId != -1)
                screen.selectedMobId = -1; // PZ cancela o alvo
            // Notices are rate-limited to one per second, so stepping back and forth on the border
            // does not repeat the sound and message.
            if (lastInPz != null && now != lastInPz && System.currentTimeMillis() - lastPzNoticeMs >= 1000) {
                lastPzNoticeMs = System.currentTimeMillis();
                pzNoticeEnter = now;
                pzNoticeT = PZ_NOTICE_T;
                if (Juice.full(Juice.Fx.PZ)) pzFlashT = PZ_FLASH_T;
                screen.playUiSfx(now ? "pz_entrar" : "pz_sair");
                screen.systemMessage(T.t(now ? "game1.pz_enter" : "game1.pz_leave"));
            }
            lastInPz = now;
        }
        // Rastro de passos do player, só ao trocar de tile.
        if (stepTileX != Integer.MIN_VALUE && (tx != stepTileX || ty != stepTileY)
                && Juice.on(Juice.Fx.STEPS))
            screen.spawnStep(screen.visualX, screen.visualY, tx - stepTileX, isWaterTile(tx, ty));
        stepTileX = tx;
        stepTileY = ty;
        // rastro de passos dos mobs quando o tile deles muda.
        if (floorChanged || farJump) mobStepTile.clear(); // teleporte/pulo de andar
        MobManager mm = MobManager.get();
        for (MobInfo mi : mm.getMobs()) {
            if (mi.dead) continue;
            float mx = mm.getRenderX(mi.entityId), my = mm.getRenderY(mi.entityId);
            int mtx = (int) Math.floor(mx / 24f), mty = (int) Math.floor(my / 24f);
            long key = ((long) mtx << 32) ^ (mty & 0xFFFFFFFFL);
            // The new tile is stored on every frame even when step effects are off, so turning
            // them on does not produce a trail from a stale tile.
            Long prev = mobStepTile.put(mi.entityId, key);
            if (prev == null || prev == key || !Juice.full(Juice.Fx.STEPS)) continue;
            int ptx = (int) (prev >> 32), pty = (int) (prev & 0xFFFFFFFFL);
            int dirX = mtx - ptx;
            if (Math.abs(dirX) > 1 || Math.abs(mty - pty) > 1) continue; // teleporte: sem rastro
            // Mobs more than 720 px across or 480 px vertically from the player get no footstep.
            if (Math.abs(mx - screen.visualX) > 720 || Math.abs(my - screen.visualY) > 480) continue;
            screen.spawnStep(mx, my, dirX, isWaterTile(mtx, mty));
        }
        // Pruning only happens above 400 entries and only drops ids MobManager no longer knows.
        if (mobStepTile.size() > 400) mobStepTile.keySet().removeIf(k -> !mm.hasMob(k));
    }

    /**
     * Builds the MapScan for a map on first use and reuses it afterwards.
     */
    MapScan scanOf(int mapIdx) {
        TiledMap m = screen.maps.get(mapIdx);
        MapScan s = mapScans.get(m);
        if (s == null) mapScans.put(m, s = new MapScan(m));
        return s;
    }

    /**
     * Combines with OR the tile-kind bits from every map on the player's floor at that tile.
     */
    int kindMaskAt(int tx, int ty) {
        int floor = screen.playerFloor();
        int mask = 0;
        for (int i = 0; i < screen.maps.size; i++) {
            if (screen.mapFloor(i) != floor) continue;
            // The tile center is used, so maps whose offset is not a multiple of 24 pick the local
            // tile that holds the center; for example tx = 5 with offset 48 gives (120 + 12 - 48)
            // / 24 = 3.5, so local tile 3.
            int gx = (int) Math.floor((tx * 24f + 12 - screen.mapOffsetX.get(i)) / 24f);
            int gy = (int) Math.floor((ty * 24f + 12 - screen.mapOffsetY.get(i)) / 24f);
            mask |= scanOf(i).mask(gx, gy);
        }
        return mask;
    }

    /**
     * True when any same-floor map has the tile in a water-named tile layer or its scan marks it
     * WATER; the loop stops at the first hit.
     */
    boolean isWaterTile(int tx, int ty) {
        long key = ((long) tx << 32) ^ (ty & 0xFFFFFFFFL);
        Boolean cached = waterCache.get(key);
        if (cached != null) return cached; // já processado
        boolean water = false;
        for (int i = 0; i < screen.maps.size && !water; i++) {
            if (screen.mapFloor(i) != screen.playerFloor()) continue;
            int gx = (int) Math.floor((tx * 24f + 12 - screen.mapOffsetX.get(i)) / 24f);
            int gy = (int) Math.floor((ty * 24f + 12 - screen.mapOffsetY.get(i)) / 24f);
            water = waterIn(screen.maps.get(i).getLayers(), gx, gy) || scanOf(i).is(gx, gy, TileKind.WATER);
        }
        // When the cache passes 20000 entries it is emptied completely rather than trimmed.
        if (waterCache.size() > 20000) waterCache.clear();
        waterCache.put(key, water);
        return water;
    }

    /**
     * Recurses into group layers; any non-empty cell in a tile layer whose lowercased name
     * contains "water", "agua" or "água" counts as water.
     */
    private boolean waterIn(com.badlogic.gdx.maps.MapLayers layers, int gx, int gy) {
        for (com.badlogic.gdx.maps.MapLayer l : layers) {
            if (l instanceof com.badlogic.gdx.maps.MapGroupLayer) {
                if (waterIn(((com.badlogic.gdx.maps.MapGroupLayer) l).getLayers(), gx, gy)) return true;
                continue;
            }
            String ln = l.getName();
            if (ln == null || !(l instanceof TiledMapTileLayer)) continue;
            String ll = ln.toLowerCase(java.util.Locale.ROOT);
            if ((ll.contains("water") || ll.contains("agua") || ll.contains("água"))
                    && ((TiledMapTileLayer) l).getCell(gx, gy) != null) return true;
        }
        return false;
    }

    /**
     * Draws full-screen overlays over the 1280x720 view plus the extra HUD margin on each side,
     * then resets the batch color to white.
     */
    void drawWorldTransitionHud(float dt) {
        float hx = screen.hudExtraX(), hy = screen.hudExtraY();
        if (worldFadeT > 0) {
            worldFadeT = Math.max(0, worldFadeT - dt);
            // Alpha falls off with the square of the remaining time. With Juice.globalScale() at 1, it
            // starts at 0.7 and is 0.175 when half the 0.2 s has passed.
            float a = 0.7f * Math.max(0.5f, Juice.globalScale()) * (worldFadeT / WORLD_FADE_T) * (worldFadeT / WORLD_FADE_T);
            if (worldFadeTeleport) screen.game.batch.setColor(0.08f, 0.04f, 0.16f, a);
            else screen.game.batch.setColor(0, 0, 0, a);
            screen.game.batch.draw(screen.whitePixel, -hx, -hy, 1280 + 2 * hx, 720 + 2 * hy);
        }
        if (pzFlashT > 0) {
            pzFlashT = Math.max(0, pzFlashT - dt);
            // vinheta: verde ao entrar, laranja ao sair.
            if (screen.vignetteTex == null) screen.vignetteTex = MainGameScreen.makeVignetteTexture();
            // Juice.pulse is given progress from 0 at the start of the flash to 1 at its end.
            float a = 0.35f * Juice.globalScale() * Juice.pulse(1f - pzFlashT / PZ_FLASH_T);
            if (pzNoticeEnter) screen.game.batch.setColor(0.35f, 0.86f, 0.47f, a); else screen.game.batch.setColor(1f, 0.59f, 0.24f, a);
            screen.game.batch.draw(screen.vignetteTex, -hx, -hy, 1280 + 2 * hx, 720 + 2 * hy);
        }
        screen.game.batch.setColor(Color.WHITE);
    }

    /**
     * Moves the text in over the first 0.15 s and fades it over the last 0.4 s; alpha is the
     * smaller of the two, so with 0.2 s left it is 0.5.
     */
    void drawPzNotice(float dt) {
        if (pzNoticeT <= 0) return;
        pzNoticeT = Math.max(0, pzNoticeT - dt);
        float age = PZ_NOTICE_T - pzNoticeT;
        // With the zone effect off the slide is fixed at 1, so the text sits still at y = 610.
        float slide = Juice.on(Juice.Fx.PZ) ? Juice.outCubic(age / 0.15f) : 1f;
        float a = Math.min(1f, Math.min(slide, pzNoticeT / 0.4f));
        screen.statusTmpColor.set(pzNoticeEnter ? PZ_GREEN : PZ_ORANGE);
        screen.statusTmpColor.a = a;
        screen.uiTextC(T.t(pzNoticeEnter ? "game1.pz_enter" : "game1.pz_leave"),
                640, 604 + slide * 6f, 13, 600, screen.statusTmpColor, 2f);
    }

    /**
     * Builds the reward banner from at most three rewards that have an icon: type 1 is gold and
     * any other type is looked up as an item template. Rewards without an icon are left out of the
     * banner and added to the "+N" count.
     */
    void revealRewards(int[] types, int[] amounts) {
        if (types == null || types.length == 0) return;
        screen.playUiSfx("revelar");
        if (!Juice.on(Juice.Fx.REVEAL)) {
            openNearbyChest(); // sem animação: o baú abre de imediato.
            return;
        }
        int n = 0;
        for (int i = 0; i < types.length && n < revealIcons.length; i++) {
            // A missing or short amounts array counts as 1, and amounts below 1 are raised to 1.
            int amt = (amounts != null && i < amounts.length) ? Math.max(1, amounts[i]) : 1;
            TextureRegion icon; String label;
            if (types[i] == 1) {
                icon = com.renrarel.client.ui.Regions.of(screen.texGoldIcon);
                label = T.f("reveal.gold", amt);
            } else {
                NetworkHelper.ItemTemplate tpl = screen.game.itemTemplates.get(types[i]);
                icon = (tpl != null && tpl.icon != null) ? screen.game.getItemTexture(tpl.icon) : null;
                String name = (tpl != null && tpl.name != null) ? tpl.name : "#" + types[i];
                label = amt > 1 ? amt + "x " + name : name; // ex.: "3x Rocha"
            }
            if (icon != null) {
                revealIcons[n] = icon;
                revealLabels[n] = label;
                n++;
            }
        }
        // With no usable icon no banner is shown and no chest opens.
        if (n == 0) return;
        revealCount = n;
        // Example: five rewards of which the first three have icons gives revealCount 3 and
        // revealMore 2, drawn as "+2".
        revealMore = Math.max(0, types.length - n); // sobra o que não coube no banner: mostra "+N"
        revealIcon = revealIcons[0];
        revealAge = 0f;
        // revealCount must already be set here, because openNearbyChest uses it to work out how
        // long the chest stays half open.
        openNearbyChest(); // abre o baú mais próximo
        screen.combatFx.chestSparkle(); // faíscas no baú
    }

    /**
     * Looks at the player's tile and its eight neighbours on every same-floor map that has the
     * Oryx tileset and opens the closed chest with the smallest squared distance (0 center, 1
     * side, 2 corner); on a tie the first one found wins.
     */
    private void openNearbyChest() {
        if (!loadChestTiles()) return;
        int ptx = (int) Math.floor(screen.visualX / 24f), pty = (int) Math.floor(screen.visualY / 24f);
        TiledMapTileLayer.Cell best = null; int bestD = Integer.MAX_VALUE;
        for (int i = 0; i < screen.maps.size; i++) {
            if (screen.mapFloor(i) != screen.playerFloor()) continue;
            TiledMap m = screen.maps.get(i);
            int closed = tilesetGid(m, "Oryx", ORYX_CHEST_CLOSED);
            if (closed < 0) continue; // mapa sem o tileset Oryx.
            // procura o baú fechado mais perto num raio de 1 tile
            for (int dy = -1; dy <= 1; dy++) for (int dx = -1; dx <= 1; dx++) {
                int gx = (int) Math.floor(((ptx + dx) * 24f + 12 - screen.mapOffsetX.get(i)) / 24f);
                int gy = (int) Math.floor(((pty + dy) * 24f + 12 - screen.mapOffsetY.get(i)) / 24f);
                TiledMapTileLayer.Cell c = findTileCell(m.getLayers(), gx, gy, closed);
                int d = dx * dx + dy * dy;
                if (c != null && d < bestD) { best = c; bestD = d; }
            }
        }
        if (best == null) return;
        chestCell = best;
        if (Juice.on(Juice.Fx.REVEAL)) {
            chestAge = 0f;
            // Example: three rewards give 1.6 + 2 × 0.25 + 0.4 = 2.5 s; a count of 0 or 1 gives
            // 2.0 s.
            chestOpenUntil = REVEAL_T + Math.max(0, revealCount - 1) * 0.25f + 0.4f;
            chestCell.setTile(chestTiles[1]);
        } else {
            chestAge = -1f;            // sem fase de animação:
            chestCell.setTile(chestTiles[4]); // já aparece aberto.
        }
    }

    /**
     * Advances the chest frames: frame 1 before 0.08 s, frame 2 before 0.16 s, frame 3 until
     * chestOpenUntil, then frame 4, after which the animation stops and the cell stays open.
     */
    void updateChestOpen(float dt) {
        if (chestAge < 0f || chestCell == null) return;
        chestAge += dt;
        int frame;
        if (chestAge < 0.08f) frame = 1;
        else if (chestAge < 0.16f) frame = 2;
        else if (chestAge < chestOpenUntil) frame = 3;
        else frame = 4;
        chestCell.setTile(chestTiles[frame]);
        if (frame == 4) chestAge = -1f;
    }

    /**
     * Loads the sheet once; after a failed load the missing flag keeps every later call returning
     * false without trying again.
     */
    private boolean loadChestTiles() {
        if (chestSheet != null) return true;
        if (chestSheetMissing) return false;
        try {
            chestSheet = new Texture(com.renrarel.client.assets.AssetStore.file("textures/chest_gold_open.png"));
        } catch (Exception e) {
            chestSheetMissing = true; // não tenta de novo se faltou o asset
            return false;
        }
        for (int i = 0; i < chestTiles.length; i++)
            chestTiles[i] = new StaticTiledMapTile(new TextureRegion(chestSheet, i * 24, 0, 24, 24));
        return true;
    }

    /**
     * Turns a tileset-local id into a map gid using the tileset's "firstgid" property; returns -1
     * when no tileset has that name or it lacks the property. For example firstgid 1 gives 1 + 358
     * = 359.
     */
    private static int tilesetGid(TiledMap map, String tilesetName, int tileId) {
        for (TiledMapTileSet ts : map.getTileSets()) {
            if (!tilesetName.equals(ts.getName())) continue;
            Integer firstgid = ts.getProperties().get("firstgid", Integer.class);
            return firstgid == null ? -1 : firstgid + tileId;
        }
        return -1;
    }

    /**
     * Depth-first search in layer order, entering groups, for the first cell at (x, y) whose tile
     * id equals the gid.
     */
    private static TiledMapTileLayer.Cell findTileCell(com.badlogic.gdx.maps.MapLayers layers, int x, int y, int gid) {
        for (com.badlogic.gdx.maps.MapLayer l : layers) {
            if (l instanceof com.badlogic.gdx.maps.MapGroupLayer) {
                TiledMapTileLayer.Cell c = findTileCell(((com.badlogic.gdx.maps.MapGroupLayer) l).getLayers(), x, y, gid);
                if (c != null) return c;
                continue;
            }
            if (!(l instanceof TiledMapTileLayer)) continue;
            TiledMapTileLayer.Cell c = ((TiledMapTileLayer) l).getCell(x, y);
            if (c != null && c.getTile() != null && c.getTile().getId() == gid) return c;
        }
        return null;
    }

    /**
     * The sound always plays, but the banner only starts with a texture and the reveal effect on;
     * this path never touches the chest.
     */
    void startReveal(TextureRegion revealTex) {
        screen.playUiSfx("revelar");
        if (revealTex == null || !Juice.on(Juice.Fx.REVEAL)) return;
        revealIcon = revealTex;
        revealCount = 0; // banner de ícone único
        revealAge = 0f;
    }

    /**
     * Shows a banner for 1.6 s, plus 0.25 s for each icon after the first; three icons give 2.1 s.
     * When time runs out it clears its state and draws nothing.
     */
    void drawReveal(float dt) {
        if (revealAge < 0f || revealIcon == null) return;
        revealAge += dt;
        float total = REVEAL_T + (revealCount > 1 ? (revealCount - 1) * 0.25f : 0f);
        if (revealAge >= total) { revealAge = -1f; revealIcon = null; revealCount = 0; return; }
        if (revealCount > 0) { drawRevealMany(total); return; }
        if (whiteRegion == null) whiteRegion = new TextureRegion(screen.whitePixel);
        if (screen.lootGlowTex == null) screen.lootGlowTex = MainGameScreen.makeSoftCircle(32);
        // fade drops linearly to 0 over the last 0.4 s; intro rises over the first 0.4 s and is
        // also held down by fade.
        float fade = Math.min(1f, (total - revealAge) / 0.4f);
        float intro = Juice.clamp01(revealAge / 0.4f) * fade;
        // raios girando atrás do ícone e brilho dourado sob ele
        screen.game.batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
        screen.game.batch.setColor(1f, 0.86f, 0.47f, 0.22f * intro * Juice.globalScale());
        for (int i = 0; i < 8; i++) {
            float ang = revealAge * 34f + i * 45f;
            // Eight 18x130 rays 45° apart turn at 34° per second around their bottom-center origin
            // (631 + 9 = 640, 380), which is the icon center.
            screen.game.batch.draw(whiteRegion, 631f, 380f, 9f, 0f, 18f, 130f, 1f, 1f, ang);
        }
        screen.game.batch.setColor(1f, 0.9f, 0.6f, 0.5f * fade * Juice.globalScale());
        screen.game.batch.draw(screen.lootGlowTex, 640f - 70f, 380f - 70f, 140f, 140f);
        screen.game.batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

        // ícone saltando: surge crescendo, «estica» um pouco, então assenta em 72 px
        float t = revealAge / 0.45f;
        // t reaches 1 after 0.45 s; the size is 72 px times outBack(t).
        float s = 72f * Juice.outBack(t);
        screen.game.batch.setColor(1f, 1f, 1f, fade);
        screen.game.batch.draw(revealIcon, 640f - s / 2f, 380f - s / 2f, s, s);
        screen.game.batch.setColor(Color.WHITE);
    }

    // várias recompensas: surgem uma por uma saltando, com "+N" para as que não couberam.
    private void drawRevealMany(float total) {
        if (whiteRegion == null) whiteRegion = new TextureRegion(screen.whitePixel);
        if (screen.lootGlowTex == null) screen.lootGlowTex = MainGameScreen.makeSoftCircle(32);
        float fade = Math.min(1f, (total - revealAge) / 0.4f);
        float intro = Juice.clamp01(revealAge / 0.4f) * fade;
        float hx = screen.hudExtraX(), hy = screen.hudExtraY();
        screen.game.batch.setColor(0, 0, 0, 0.35f * fade * Juice.clamp01(revealAge / 0.2f));
        screen.game.batch.draw(screen.whitePixel, -hx, -hy, 1280 + 2 * hx, 720 + 2 * hy);
        screen.game.batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
        screen.game.batch.setColor(1f, 0.86f, 0.47f, 0.22f * intro * Juice.globalScale());
        for (int i = 0; i < 8; i++)
            screen.game.batch.draw(whiteRegion, 631f, 380f, 9f, 0f, 18f, 170f, 1f, 1f, revealAge * 34f + i * 45f);
        screen.game.batch.setColor(1f, 0.9f, 0.6f, 0.5f * fade * Juice.globalScale());
        screen.game.batch.draw(screen.lootGlowTex, 640f - 110f, 380f - 110f, 220f, 220f);
        screen.game.batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

        // The header uses the plural key whenever more than one reward exists in total, including
        // those counted only in "+N".
        if (revealAge > 0.1f)
            screen.uiTextC(T.t((revealCount + revealMore) > 1 ? "reveal.items_many" : "reveal.items_one"),
                    640, 472, 18, 400, MainGameScreen.UI_GOLD, fade * Juice.clamp01((revealAge - 0.1f) / 0.2f));
        float spacing = 110f, size = 64f, y = 380f;
        // Example: three icons give startX = 640 - 110 = 530, so the centers are 530, 640 and 750.
        float startX = 640f - (revealCount - 1) * spacing / 2f;
        for (int i = 0; i < revealCount; i++) {
            float age = revealAge - i * 0.25f;     // cada recompensa estoura 0,25 s depois
            if (age < 0f) continue;
            float cx = startX + i * spacing;
            float s = size * Juice.outBack(age / 0.3f); // estouro com leve overshoot
            screen.game.batch.setColor(0.08f, 0.09f, 0.12f, 0.85f * fade);
            screen.game.batch.draw(screen.whitePixel, cx - 44, y - 44, 88, 88);
            screen.game.batch.setColor(MainGameScreen.UI_GOLD.r, MainGameScreen.UI_GOLD.g, MainGameScreen.UI_GOLD.b, 0.8f * fade);
            screen.game.batch.draw(screen.whitePixel, cx - 44, y - 44, 88, 2);                  // borda dourada fina
            screen.game.batch.draw(screen.whitePixel, cx - 44, y + 42, 88, 2);
            screen.game.batch.draw(screen.whitePixel, cx - 44, y - 44, 2, 88);
            screen.game.batch.draw(screen.whitePixel, cx + 42, y - 44, 2, 88);
            screen.game.batch.setColor(1f, 1f, 1f, fade);
            screen.game.batch.draw(revealIcons[i], cx - s / 2f, y - s / 2f, s, s);
            if (age > 0.2f) // nome aparece depois que o ícone estoura
                screen.uiTextC(revealLabels[i], cx, y - 62, 13, 104, XP_COLOR, fade * Juice.clamp01((age - 0.2f) / 0.2f));
        }
        // The "+N" appears once the last icon has started (revealCount × 0.25 s) and sits 40 px
        // left of where a next slot would be; with three icons that is x = 820.
        if (revealMore > 0 && revealAge > revealCount * 0.25f)
            screen.uiTextC("+" + revealMore, startX + revealCount * spacing - 40, y, 18, 60,
                    MainGameScreen.UI_GOLD, fade);
        screen.game.batch.setColor(Color.WHITE);
    }

    /**
     * Memoized result of computeSafeZoneTile; the cache is emptied whole once it passes 200000
     * entries.
     */
    boolean isSafeZoneTile(int tx, int ty) {
        // cache por (andar, tile)
        long key = ((long) screen.playerFloor() << 42) ^ ((long) tx << 21) ^ (ty & 0x1FFFFFL);
        Boolean hit = safeZoneCache.get(key);
        if (hit != null) return hit;
        boolean v = computeSafeZoneTile(tx, ty);
        if (safeZoneCache.size() > 200_000) safeZoneCache.clear(); // teto do cache
        safeZoneCache.put(key, v);
        return v;
    }

    // log de depuração ao entrar/sair da zona protegida (no estado inicial, só se já estiver dentro).
    void debugSafeZone() {
        if (screen.charInfo == null || screen.maps.isEmpty()) return;
        int tx = screen.playerTileX(), ty = screen.playerTileY(), fz = screen.playerFloor();
        int key = (tx * 31 + ty) * 31 + fz;
        if (key == debugSafeTile) return;
        debugSafeTile = key;
        boolean in = isSafeZoneTile(tx, ty);
        // Moving within the same zone state updates the tile key but logs nothing.
        if (debugLastSafe != null && debugLastSafe == in) return;
        boolean first = debugLastSafe == null;
        debugLastSafe = in;
        if (first && !in) return;
        String msg = (in ? "Entrou na zona protegida" : "Saiu da zona protegida") + " em (" + tx + "," + ty + "," + fz + ")";
        com.renrarel.client.DevLog.log("[PZ] " + msg);
        screen.showStatus("[DEV] " + msg, in ? Color.GREEN : Color.ORANGE);
    }

    /**
     * True if any map on the player's floor marks the tile's center as protected.
     */
    private boolean computeSafeZoneTile(int tx, int ty) {
        for (int i = 0; i < screen.maps.size; i++) {
            if (screen.mapFloor(i) != screen.playerFloor()) continue;
            int gx = (int) Math.floor((tx * 24f + 12 - screen.mapOffsetX.get(i)) / 24f);
            int gy = (int) Math.floor((ty * 24f + 12 - screen.mapOffsetY.get(i)) / 24f);
            if (safeZoneIn(screen.maps.get(i).getLayers(), gx, gy)) return true;
        }
        return false;
    }

    /**
     * In layers whose name contains "SAFE" in any case, rectangle objects are rounded to whole
     * tiles and tested as half-open ranges. For example x=48, y=24, w=72, h=48 gives tiles 2 to 4
     * on x and 1 to 2 on y.
     */
    private boolean safeZoneIn(com.badlogic.gdx.maps.MapLayers layers, int gx, int gy) {
        for (com.badlogic.gdx.maps.MapLayer l : layers) {
            if (l instanceof com.badlogic.gdx.maps.MapGroupLayer) {
                if (safeZoneIn(((com.badlogic.gdx.maps.MapGroupLayer) l).getLayers(), gx, gy)) return true;
                continue;
            }
            String ln = l.getName();
            // camadas com "SAFE" no nome: retângulos da zona protegida
            if (ln != null && ln.toUpperCase(java.util.Locale.ROOT).contains("SAFE")) {
                for (MapObject o : l.getObjects()) {
                    if (!(o instanceof RectangleMapObject)) continue;
                    com.badlogic.gdx.math.Rectangle r = ((RectangleMapObject) o).getRectangle();
                    int tx0 = Math.round(r.x / 24f), ty0 = Math.round(r.y / 24f);
                    int tw = Math.round(r.width / 24f), th = Math.round(r.height / 24f);
                    if (gx >= tx0 && gx < tx0 + tw && gy >= ty0 && gy < ty0 + th) return true;
                }
            }
        }
        return false;
    }

    /**
     * Uses the tile center, which lets isBlocked use the per-tile cache.
     */
    boolean isBlockedGrid(int tx, int ty) {
        return isBlocked(tx * 24 + 12, ty * 24 + 12);
    }

    /**
     * NPCs on the same floor block first; terrain results are cached only for exact tile centers,
     * and any other point is tested again on each call.
     */
    boolean isBlocked(float px, float py) {
        int floor = screen.playerFloor();
        int gtx = (int) Math.floor(px / 24f), gty = (int) Math.floor(py / 24f);
        // NPC ocupa o tile
        int nNpc = screen.worldNpcs.size();
        for (int i = 0; i < nNpc; i++) {
            NetworkHelper.NpcInfo n = screen.worldNpcs.get(i);
            // NPC positions are read in tile units and floored before being compared with the
            // tile.
            if (n.z == floor && (int) Math.floor(n.x) == gtx && (int) Math.floor(n.y) == gty) return true;
        }
        // ponto exatamente no centro do tile: usa o cache por tile
        if (px == gtx * 24f + 12 && py == gty * 24f + 12) {
            long tk = MainGameScreen.tpKey(floor, gtx, gty);
            Boolean c = terrainBlockedCache.get(tk);
            if (c != null) return c;
            boolean blocked = terrainBlocked(floor, px, py);
            if (terrainBlockedCache.size > 400_000) terrainBlockedCache.clear(); // teto do cache
            terrainBlockedCache.put(tk, blocked);
            return blocked;
        }
        return terrainBlocked(floor, px, py);
    }

    // testa os 4 cantos (±8 px) em volta do ponto.
    private boolean terrainBlocked(int floor, float px, float py) {
        for (int s = 0; s < 4; s++) {
            float cx = (s & 1) == 0 ? px - 8 : px + 8, cy = s < 2 ? py - 8 : py + 8;
            int i = mapAtPoint(floor, cx, cy);
            if (i < 0) return true;                    // fora de qualquer mapa
            TiledMap map = screen.maps.get(i);
            float lx = cx - screen.mapOffsetX.get(i), ly = cy - screen.mapOffsetY.get(i);
            TiledMapTileLayer col = colisao(map);
            if (col != null) {
                // When the map declares width and height, the local coordinates here are
                // non-negative, so the int cast behaves like floor.
                TiledMapTileLayer.Cell cell = col.getCell((int) (lx / 24f), (int) (ly / 24f));
                if (cell != null && cell.getTile() != null) return true;
            } else {
                // sem camada "colisao": propriedade "blocked" nos tiles e retângulos da camada "block".
                int lcx = (int) (lx / 24f), lcy = (int) (ly / 24f);
                boolean bloqueia = false, visto = false;
                for (TiledMapTileLayer layer : tileLayers(map)) {
                    TiledMapTileLayer.Cell cell = layer.getCell(lcx, lcy);
                    if (cell == null || cell.getTile() == null) continue;
                    visto = true;
                    if (cell.getTile().getProperties().containsKey("blocked")) { bloqueia = true; break; }
                }
                // A spot with no tile in any tile layer counts as outside the walkable area.
                if (!visto) return true;               // sem tile = fora
                if (bloqueia) return true;
                MapLayer block = map.getLayers().get("block");
                if (block != null)
                    for (MapObject o : block.getObjects())
                        if (o instanceof RectangleMapObject && ((RectangleMapObject) o).getRectangle().contains(lx, ly)) return true;
            }
        }
        return false;
    }

    // camadas de tile (inclusive dentro de grupos), cacheadas por TiledMap.
    private java.util.List<TiledMapTileLayer> tileLayers(TiledMap map) {
        return tileLayersCache.computeIfAbsent(map, m -> {
            java.util.ArrayList<TiledMapTileLayer> out = new java.util.ArrayList<>();
            collectTileLayers(m.getLayers(), out);
            return out;
        });
    }

    private static void collectTileLayers(com.badlogic.gdx.maps.MapLayers layers, java.util.List<TiledMapTileLayer> out) {
        for (com.badlogic.gdx.maps.MapLayer l : layers) {
            if (l instanceof com.badlogic.gdx.maps.MapGroupLayer)
                collectTileLayers(((com.badlogic.gdx.maps.MapGroupLayer) l).getLayers(), out);
            else if (l instanceof TiledMapTileLayer) out.add((TiledMapTileLayer) l);
        }
    }

    /**
     * Returns the index of the first same-floor map whose bounds hold the point, so where maps
     * overlap the lower index wins; -1 when none does.
     */
    private int mapAtPoint(int floor, float wx, float wy) {
        for (int i = 0; i < screen.maps.size; i++)
            if (screen.mapFloor(i) == floor
                    && insideMap(screen.maps.get(i), wx - screen.mapOffsetX.get(i), wy - screen.mapOffsetY.get(i))) return i;
        return -1;
    }

    /**
     * Width and height are in tiles, so a 50-tile-wide map covers local x from 0 up to but not
     * including 1200.
     */
    private boolean insideMap(TiledMap map, float lx, float ly) {
        Integer w = map.getProperties().get("width", Integer.class), h = map.getProperties().get("height", Integer.class);
        if (w == null || h == null) return true; // sem dimensão: considera dentro
        return lx >= 0 && ly >= 0 && lx < w * 24f && ly < h * 24f;
    }

    /**
     * True when an object of type chest, lever, use or market (read from "type", else "class",
     * ignoring case) covers the tile center, either as a rectangle or as a 24x24 tile object
     * placed at its x and y.
     */
    boolean isUsableActionAt(int tx, int ty) {
        for (int i = 0; i < screen.maps.size; i++) {
            if (screen.mapFloor(i) != screen.playerFloor()) continue;
            MapLayer actions = screen.maps.get(i).getLayers().get("actions");
            if (actions == null) continue;
            float lx = tx * 24f + 12 - screen.mapOffsetX.get(i), ly = ty * 24f + 12 - screen.mapOffsetY.get(i);
            for (MapObject o : actions.getObjects()) {
                String type = o.getProperties().get("type", "", String.class);
                if (type.isEmpty()) type = o.getProperties().get("class", "", String.class); // fallback: propriedade "class"
                if (!"chest".equalsIgnoreCase(type) && !"lever".equalsIgnoreCase(type) && !"use".equalsIgnoreCase(type)
                        && !"market".equalsIgnoreCase(type)) continue;
                if (o instanceof RectangleMapObject && ((RectangleMapObject) o).getRectangle().contains(lx, ly)) return true;
                if (o instanceof TiledMapTileMapObject) {
                    TiledMapTileMapObject tm = (TiledMapTileMapObject) o;
                    if (lx >= tm.getX() && lx < tm.getX() + 24f && ly >= tm.getY() && ly < tm.getY() + 24f) return true;
                }
            }
        }
        return false;
    }

    // bancada "market": devolve o tile vizinho marcado "spot", ou null.
    int[] marketSpotFor(int tx, int ty) {
        if (!"market".equalsIgnoreCase(actionTypeAt(tx, ty))) return null;
        int[][] vizinhos = {{0, -1}, {0, 1}, {1, 0}, {-1, 0}};
        for (int[] d : vizinhos)
            if ("spot".equalsIgnoreCase(actionTypeAt(tx + d[0], ty + d[1])))
                return new int[]{tx + d[0], ty + d[1]};
        return null;
    }

    // tipo do objeto de ação no tile ("" se não há objeto ali).
    String actionTypeAt(int tx, int ty) {
        for (int i = 0; i < screen.maps.size; i++) {
            if (screen.mapFloor(i) != screen.playerFloor()) continue;
            MapLayer actions = screen.maps.get(i).getLayers().get("actions");
            if (actions == null) continue;
            float lx = tx * 24f + 12 - screen.mapOffsetX.get(i), ly = ty * 24f + 12 - screen.mapOffsetY.get(i);
            for (MapObject o : actions.getObjects()) {
                if (o instanceof RectangleMapObject && ((RectangleMapObject) o).getRectangle().contains(lx, ly)) {
                    String type = o.getProperties().get("type", "", String.class);
                    return type.isEmpty() ? o.getProperties().get("class", "", String.class) : type;
                }
            }
        }
        return "";
    }

    /**
     * The packet carries the tile plus the player's current floor as z.
     */
    void sendActionUse(int x, int y) {
        NetworkHelper.ActionUsePacket pkt = new NetworkHelper.ActionUsePacket();
        pkt.x = x; pkt.y = y; pkt.z = screen.playerFloor();
        screen.game.client.sendTCP(pkt);
    }

    // blocos de 4 ints por item: id e três valores de desgaste.
    void applyItemWear(int[] data) {
        itemWear.clear();
        wearLabels.clear(); // rótulos recalculados sob demanda
        if (data == null) return;
        for (int i = 0; i + 3 < data.length; i += 4)
            itemWear.put(data[i], new int[]{data[i + 1], data[i + 2], data[i + 3]});
    }

    /**
     * Type 3 shows the raw remaining count; every other type shows remaining seconds as a time.
     */
    private String itemWearLabel(int itemId) {
        int[] w = itemWear.get(itemId);
        if (w == null) return null;
        return w[2] == 3 ? String.valueOf(w[0]) : formatWearTime(w[0]);
    }

    // "m:ss" abaixo de 1h, "h:mmh" a partir de 1h.
    static String formatWearTime(int secs) {
        int s = Math.max(0, secs);
        if (s < 3600) return (s / 60) + ":" + String.format("%02d", s % 60);
        return (s / 3600) + ":" + String.format("%02d", (s % 3600) / 60) + "h";
    }

    /**
     * Draws the wear badge in the top-right corner of an inventory slot, inset 4 px, with a
     * one-pixel black outline made of eight offset copies.
     */
    void drawInvSlotWear(int itemId, float sx, float sy, float slot) {
        int[] w = itemWear.get(itemId);
        if (w == null) return;
        // só refaz o texto quando o restante ou o tipo mudam
        WearLabel label = wearLabels.computeIfAbsent(itemId, id -> new WearLabel());
        if (label.left != w[0] || label.type != w[2]) {
            label.left = w[0];
            label.type = w[2];
            label.text = itemWearLabel(itemId);
        }
        String txt = label.text;

        BitmapFont f = UISkin.getSkin().getFont("hp-font");
        // The skin font is shared, so its scale and color are put back to 1 and white after
        // drawing.
        f.getData().setScale(0.5f);
        wearLayout.setText(f, txt);
        float tx = sx + slot - wearLayout.width - 4, ty = sy + slot - 4; // canto sup. direito

        // contorno preto + texto
        f.setColor(Color.BLACK);
        for (int ox = -1; ox <= 1; ox++) for (int oy = -1; oy <= 1; oy++) {
            if (ox == 0 && oy == 0) continue;
            f.draw(screen.game.batch, txt, tx + ox, ty + oy);
        }
        f.setColor(w[2] == 3 ? WEAR_CHARGES : MainGameScreen.UI_GOLD);
        f.draw(screen.game.batch, txt, tx, ty);
        f.setColor(Color.WHITE);
        f.getData().setScale(1f);
    }

    private static final com.badlogic.gdx.graphics.Color WEAR_CHARGES = com.badlogic.gdx.graphics.Color.valueOf("8fd3ffff");

    /**
     * Each block of four ints is floor, x, y, gid in world tiles; it is stored and applied to the
     * "object" layer of every map on that floor.
     */
    void applyMapPatch(int[] data) {
        if (data == null) return;
        for (int i = 0; i + 3 < data.length; i += 4) {
            mapPatches.put(mapPatchKey(data[i], data[i + 1], data[i + 2]), data[i + 3]);
            for (int t = 0; t < screen.maps.size; t++)
                patchObjectCell(t, data[i], data[i + 1], data[i + 2], data[i + 3]);
        }
        // terreno mudou: invalida o cache de bloqueio.
        terrainBlockedCache.clear();
        screen.mapChunksChanged();
    }

    /**
     * World tile to local tile uses the offset rounded to whole tiles; for example offset 240 px
     * and x = 15 gives local x 5. Points outside the layer are ignored.
     */
    private void patchObjectCell(int t, int z, int x, int y, int gid) {
        if (screen.mapFloor(t) != z) return;
        TiledMap m = screen.maps.get(t);
        MapLayer l = m.getLayers().get("object");
        if (!(l instanceof TiledMapTileLayer)) return;
        TiledMapTileLayer obj = (TiledMapTileLayer) l;
        int lx = x - Math.round(screen.mapOffsetX.get(t) / 24f), ly = y - Math.round(screen.mapOffsetY.get(t) / 24f);
        if (lx < 0 || ly < 0 || lx >= obj.getWidth() || ly >= obj.getHeight()) return;
        // A gid of 0 or less removes the object tile; a gid unknown to the map's tilesets leaves
        // the cell unchanged.
        if (gid <= 0) { obj.setCell(lx, ly, null); return; } // o tile ficou sem object
        TiledMapTile tile = m.getTileSets().getTile(gid);
        if (tile == null) return;
        TiledMapTileLayer.Cell cell = obj.getCell(lx, ly);
        if (cell == null) { cell = new TiledMapTileLayer.Cell(); obj.setCell(lx, ly, cell); }
        cell.setTile(tile);
    }

    // bloqueio num ponto exato (usado pela linha de visão), sem cache.
    private boolean isPixelBlocked(float wx, float wy) {
        for (int i = 0; i < screen.maps.size; i++) {
            if (screen.mapFloor(i) != screen.playerFloor()) continue;
            float ox = screen.mapOffsetX.get(i), oy = screen.mapOffsetY.get(i);
            float lx = wx - ox, ly = wy - oy;
            TiledMap map = screen.maps.get(i);
            if (!insideMap(map, lx, ly)) continue;
            int tx = (int) (lx / 24f), ty = (int) (ly / 24f);
            TiledMapTileLayer col = colisao(map);
            if (col != null) {
                TiledMapTileLayer.Cell cell = col.getCell(tx, ty);
                if (cell != null && cell.getTile() != null) return true;
                continue;
            }
            // sem camada "colisao": "blocked" nos tiles e retângulos da camada "block".
            for (TiledMapTileLayer l : tileLayers(map)) {
                TiledMapTileLayer.Cell c = l.getCell(tx, ty);
                if (c != null && c.getTile() != null && c.getTile().getProperties().containsKey("blocked")) return true;
            }
            MapLayer block = map.getLayers().get("block");
            if (block != null)
                for (MapObject o : block.getObjects())
                    if (o instanceof RectangleMapObject && ((RectangleMapObject) o).getRectangle().contains(lx, ly)) return true;
        }
        return false;
    }

    // amostra a linha a cada 4 px (sem a origem).
    boolean hasLineOfSight(float x1, float y1, float x2, float y2) {
        float dx = x2 - x1, dy = y2 - y1;
        float dist = (float) Math.sqrt(dx * dx + dy * dy);
        if (dist < 1f) return true;
        final float STEP = 4f;
        int steps = (int) (dist / STEP);
        for (int s = 1; s <= steps; s++) {
            float f = s / (float) steps;
            if (isPixelBlocked(x1 + dx * f, y1 + dy * f)) return false;
        }
        return true;
    }

    /**
     * Frees only the chest sheet this class loaded; after this a later chest opening would load it
     * again.
     */
    void dispose() {
        if (chestSheet != null) {
            chestSheet.dispose();
            chestSheet = null;
        }
    }

    private static long mapPatchKey(int floor, int x, int y) {
        // The floor is shifted up by 64 so small negative floors stay positive; x and y keep 21
        // bits each. Example: floor 0, x 5, y 7 gives (64 << 42) | (5 << 21) | 7.
        return ((long) (floor + 64) << 42) | ((long) (x & 0x1FFFFF) << 21) | (y & 0x1FFFFF);
    }

}
