package com.renrarel.client.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.maps.MapObject;
import com.badlogic.gdx.maps.objects.RectangleMapObject;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.maps.tiled.TmxMapLoader;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.renrarel.client.assets.AssetIndex;
import com.renrarel.client.assets.AssetStore;
import com.renrarel.client.world.TilesetPixels;
import com.renrarel.client.world.VegetationRenderer;
import com.renrarel.shared.GameConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** Ciclo de vida dos mapas Tiled por andar (carga sob demanda via AssetManager, decodificação
 *  de tilesets em segundo plano, descarte dos andares sem uso) e o mundo físico estático por
 *  andar usado pela iluminação. */
public class WorldFloorManager {
    /** Andares disponíveis no filesystem, chave = número do andar, valor = caminho do TMX.
     *  Varrido 1× no arranque; cada andar só é carregado quando usado. */
    public final TreeMap<Integer, String> floorFiles = new TreeMap<>();

    /** Último andar já garantido por ensureFloor. */
    public int lastEnsuredFloor = Integer.MIN_VALUE;
    /** Último estado do painel do mapa visto por ensureFloor. Abrir/fechar o mapa pode mudar
     *  quais andares são necessários sem mudar o andar jogável. */
    public boolean lastEnsuredMinimap;
    /** Andares que já falharam ao carregar — não são tentados de novo. */
    public final Set<Integer> failedFloors = new HashSet<>();
    /** Andares cuja carga de fundo ainda não entrou no array de mapas (chave = andar, valor = caminho). */
    public final Map<Integer, String> pendingFloors = new HashMap<>();
    /** Andares com decodificação de tilesets em andamento (chave = andar, valor = token de validação). */
    public final Map<Integer, Object> floorDecoding = new HashMap<>();
    /** Mapa carregado pelo AssetManager → caminho a descarregar na remoção. */
    public final Map<TiledMap, String> managedFloorMaps = new IdentityHashMap<>();
    private boolean floorErrorListener;

    /** Duração, em segundos, do fade após a troca de andar. */
    public static final float FLOOR_FADE_T = 0.35f;
    /** Troca de andar com carga pendente: a tela fica coberta até o novo andar sair do pending. */
    public boolean floorSwitchHidden;
    public float floorHiddenT, floorFadeT;
    /** Mundo físico estático por andar (paredes de luz). */
    public final Map<Integer, World> floorWorlds = new HashMap<>();
    /** Geração da montagem de paredes por andar: só o resultado da montagem mais recente é publicado. */
    public final Map<Integer, Integer> floorWorldGen = new HashMap<>();
    private final MainGameScreen screen;

    public WorldFloorManager(MainGameScreen screen) { this.screen = screen; }

    /**
     * Only the bookkeeping is cleared. A decode still in flight then finds no token and frees its
     * own result.
     */
    public void dispose() {
        floorDecoding.clear();
        pendingFloors.clear();
        managedFloorMaps.clear();
    }

    /** Descobre os arquivos de andar no filesystem sem carregar nenhum deles. Chamar 1× no arranque. */
    public void loadFloorMaps() {
        floorFiles.clear();
        // Floors -20..20 are probed, and 0 is skipped as the ground floor.
        for (int andar = -20; andar <= 20; andar++) {
            if (andar == 0) continue;
            String path = "maps/" + GameConfig.floorFile(andar);
            if (AssetIndex.exists(path)) floorFiles.put(andar, path);
        }
        Gdx.app.log("Map", "Andares disponíveis: " + floorFiles.keySet()
                + " (carregados só quando usados)");
    }

    /** true se o andar existe em floorFiles, ainda não está carregado e não falhou antes. */
    public boolean floorNeedsLoad(int floor) {
        // A negative index means the floor is not mounted. Floor 0 never enters floorFiles.
        return floor != 0 && screen.minimapMapIndex(floor) < 0 && floorFiles.containsKey(floor)
                && !failedFloors.contains(floor);
    }

    /** Atualização por frame da troca de andar e das cargas pendentes. */
    public void updateFloor(float delta) {
        boolean changedFloor = screen.playerFloor() != lastEnsuredFloor;

        // Troca de andar que exige carga: cobre a tela em vez de garantir o andar neste frame.
        // Abrir/fechar o mapa também refaz a garantia, mesmo sem mudar o andar do jogador.
        if (changedFloor && lastEnsuredFloor != Integer.MIN_VALUE
                && !floorSwitchHidden && floorNeedsLoad(screen.playerFloor())) {
            floorSwitchHidden = true; floorHiddenT = 0f;
        } else if (changedFloor || screen.isMinimapOpen != lastEnsuredMinimap) {
            // Opening or closing the map alone must not fire the floor-change effects.
            if (screen.playerFloor() != lastEnsuredFloor) screen.combatFx.onFloorChanged();
            lastEnsuredFloor = screen.playerFloor();
            lastEnsuredMinimap = screen.isMinimapOpen;
            ensureFloor(lastEnsuredFloor);
            syncLightBlockers();
        }
        // Coleta as cargas assíncronas a cada frame.
        pollPendingFloors();

        // Revela a tela quando o andar do jogador saiu do pending (ou após o teto de espera).
        if (floorSwitchHidden && lastEnsuredFloor == screen.playerFloor()) {
            // Clamped so a single long hitch cannot use up the 15 s ceiling at once.
            floorHiddenT += Math.min(delta, 0.1f);
            boolean centralPronto = !pendingFloors.containsKey(screen.playerFloor());
            if (centralPronto || floorHiddenT > 15f) {        // teto de segurança
                floorSwitchHidden = false; floorFadeT = FLOOR_FADE_T;
            }
        }
    }

    /** Desenha o scrim preto da troca de andar sobre o HUD. */
    public void drawFloorFade(float delta) {
        float alpha;
        if (floorSwitchHidden) {
            alpha = 1f;
        } else if (floorFadeT > 0f) {
            float t = floorFadeT;
            // alpha uses the value before the step. The per-frame step is capped at 1/30 s, so the
            // fade spans at least about 11 frames.
            floorFadeT = Math.max(0f, t - Math.min(delta, 1f / 30f));
            alpha = t / FLOOR_FADE_T;
        } else return;
        if (screen.whitePixel == null) return;

        screen.hudViewport.apply();
        screen.game.batch.setProjectionMatrix(screen.hudViewport.getCamera().combined);
        screen.game.batch.setShader(null);
        screen.game.batch.begin();
        float exX = screen.hudExtraX(), exY = screen.hudExtraY();
        // ease in/out, 0..1
        screen.game.batch.setColor(0f, 0f, 0f, alpha * alpha * (3f - 2f * alpha));
        // Covers the 1280×720 HUD base plus the extra margin on every side.
        screen.game.batch.draw(screen.whitePixel, -exX, -exY, 1280f + 2f * exX, 720f + 2f * exY);
        screen.game.batch.setColor(Color.WHITE);
        screen.game.batch.end();
    }

    /** AssetManager dos mapas de andar, criado sob demanda. Retorna null se não puder ser criado,
     *  caso em que o andar é lido direto por {@link #loadFloor}. */
    private AssetManager floorManager() {
        try {
            if (screen.mapAssets == null) {
                FileHandleResolver resolver = MainGameScreen.mapResolver();
                screen.mapAssets = new AssetManager(resolver);
                screen.mapAssets.setLoader(TiledMap.class, new TmxMapLoader(resolver));
            }
            // The error listener is installed only once per instance of this class.
            if (!floorErrorListener) {
                // Falhas de carga viram linha no log.
                screen.mapAssets.setErrorListener((asset, err) -> Gdx.app.error("Map",
                        "Falha ao carregar " + asset.fileName + ": " + err));
                floorErrorListener = true;
            }
            return screen.mapAssets;
        } catch (Exception e) {
            Gdx.app.error("Map", "Carregador de andares indisponível, lendo direto: " + e);
            return null;
        }
    }

    /** O andar ainda importa (é o do jogador ou o mapa aberto está nele)? */
    public boolean floorWanted(int floor) {
        return floor == screen.playerFloor()
                || (screen.isMinimapOpen && floor == screen.minimapPanel.getFloor());
    }

    /** Cancela cargas pendentes de andares que não são mais desejados nem o andar pedido. */
    private void dropUnwantedPendingFloors(int teleportedTo) {
        if (pendingFloors.isEmpty()) return;
        Iterator<Map.Entry<Integer, String>> it = pendingFloors.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, String> e = it.next();
            int f = e.getKey();
            if (f == teleportedTo || floorWanted(f)) continue;
            it.remove();
            floorDecoding.remove(f);
            unloadFloorAsset(e.getValue());
            Gdx.app.log("Map", "Carregamento do andar " + f + " cancelado");
        }
    }

    /** Descarrega um andar do AssetManager, se ele estiver lá. */
    public void unloadFloorAsset(String path) {
        try {
            if (screen.mapAssets != null && screen.mapAssets.contains(path)) screen.mapAssets.unload(path);
        } catch (Exception ex) { Gdx.app.error("Map", "Falha ao liberar " + path + ": " + ex); }
    }

    /** Libera um mapa removido: mapa do AssetManager sai pelo unload; os demais pelo próprio dispose. */
    public void disposeFloorMap(TiledMap map) {
        // Only maps registered as AssetManager-owned have a path here. Any other map is disposed
        // directly.
        String path = managedFloorMaps.remove(map);
        if (path != null) unloadFloorAsset(path);
        else map.dispose();
    }

    public void ensureFloor(int floor) { ensureFloor(floor, false); }

    /** Garante que o andar esteja carregado (ou na fila de carga) e descarrega os andares sem uso.
     *  Com {@code wait}, bloqueia até o AssetManager terminar e monta o andar na hora. */
    public void ensureFloor(int floor, boolean wait) {
        // Runs first, so a pending load for a floor that is no longer needed is cancelled even on
        // the early-return path.
        dropUnwantedPendingFloors(floor);
        // Covers floor 0, a floor already mounted, an unknown floor and a floor that failed
        // before.
        if (floor == 0 || screen.minimapMapIndex(floor) >= 0
                || !floorFiles.containsKey(floor) || failedFloors.contains(floor)) {
            unloadUnusedFloors();               // sem mapa novo: só libera os sem uso
            return;
        }
        // Libera os outros andares ANTES de carregar o novo.
        unloadUnusedFloors(floor);
        String path = floorFiles.get(floor);

        AssetManager am = floorManager();
        if (am == null) {
            // addFloorMap appends, so the new map is the last index.
            if (loadFloor(floor, path)) screen.addTeleportTilesOf(screen.maps.size - 1);
            else failedFloors.add(floor);
            return;
        }
        // A floor already queued is not queued again. A repeat call only proceeds to the optional
        // wait.
        if (!pendingFloors.containsKey(floor)) {
            try {
                am.load(path, TiledMap.class);
                pendingFloors.put(floor, path);
            } catch (Exception e) {
                Gdx.app.error("Map", "Falha ao carregar " + path + ": " + e);
                failedFloors.add(floor);
                return;
            }
        }
        if (!wait) return;
        // Carga síncrona: descarta qualquer decodificação em segundo plano deste andar.
        floorDecoding.remove(floor);
        try {
            // Ends once the map is loaded, or once update() reports the whole queue finished
            // without it, so a failed asset cannot spin here forever. finishPendingFloor then
            // records the failure.
            while (!am.isLoaded(path, TiledMap.class)
                    && (!am.update() || am.isLoaded(path, TiledMap.class))) {
                Thread.yield();
            }
        } catch (Exception e) {
            Gdx.app.error("Map", "Falha ao carregar " + path + ": " + e);
        }
        finishPendingFloor(floor, null, true, null);
    }

    /** Avança o AssetManager e, para cada andar pendente já carregado, decodifica os tilesets numa
     *  thread à parte; a montagem volta para a thread principal via postRunnable. */
    public void pollPendingFloors() {
        if (pendingFloors.isEmpty() || screen.mapAssets == null) return;
        try {
            // Gives the AssetManager a budget of about 8 ms per frame.
            screen.mapAssets.update(8);
        } catch (Exception e) {
            Gdx.app.error("Map", "Falha no carregamento de andar: " + e);
        }
        // Iterates over a copy because entries are removed inside the loop.
        for (Map.Entry<Integer, String> entry : new ArrayList<>(pendingFloors.entrySet())) {
            final int floor = entry.getKey();
            final String path = entry.getValue();
            // Decode already running for this floor; its postRunnable will finish it.
            if (floorDecoding.containsKey(floor)) continue;
            if (screen.mapAssets.isLoaded(path, TiledMap.class)) {
                final TiledMap map = screen.mapAssets.get(path, TiledMap.class);
                // The floor tag is set before decoding starts in the background.
                map.getProperties().put("z", floor);
                MainGameScreen.hideDummyLayers(map);
                final Object token = new Object();
                floorDecoding.put(floor, token);
                Thread thread = new Thread(() -> {
                    TilesetPixels px = new TilesetPixels();
                    VegetationRenderer renderer = null;
                    try {
                        px.predecode(map);
                        renderer = new VegetationRenderer(map, screen.game.batch, px);
                    } catch (Throwable error) {
                        renderer = null;
                        Gdx.app.error("Map", "Tilesets do andar " + floor
                                + " não decodificados antes: " + error);
                    }
                    final VegetationRenderer finalRenderer = renderer;
                    Gdx.app.postRunnable(() -> {
                        // Token trocado ou removido: a carga foi cancelada ou refeita.
                        if (floorDecoding.get(floor) != token) {
                            px.dispose();
                            if (finalRenderer != null) finalRenderer.dispose();
                            return;
                        }
                        floorDecoding.remove(floor);
                        finishPendingFloor(floor, px, false, finalRenderer);
                    });
                }, "floor-tilesets-" + floor);
                // Daemon, so a decode still running does not keep the JVM alive on exit.
                thread.setDaemon(true);
                thread.start();
            } else if (!screen.mapAssets.contains(path)) {
                // Saiu do AssetManager sem carregar: marca como falho.
                pendingFloors.remove(floor);
                failedFloors.add(floor);
            }
        }
    }

    public void finishPendingFloor(int floor, TilesetPixels px, boolean wait,
                                   VegetationRenderer renderer) {
        // A null path means this floor was already finished or cancelled, so only px is released.
        String path = pendingFloors.remove(floor);
        if (path == null) {
            if (px != null) px.dispose();
            return;
        }
        try {
            if (screen.mapAssets == null || !screen.mapAssets.isLoaded(path, TiledMap.class)) {
                failedFloors.add(floor);
                return;
            }
            TiledMap map = screen.mapAssets.get(path, TiledMap.class);
            // A sync load (wait) mounts even a floor no longer wanted. A floor that is already
            // mounted is never added twice.
            if (!(wait || floorWanted(floor)) || screen.minimapMapIndex(floor) >= 0) {
                // Andar não é mais desejado ou já está montado: descarta o resultado.
                if (renderer != null) renderer.dispose();
                unloadFloorAsset(path);
                return;
            }
            // Registered before mounting, so any later removal unloads through the AssetManager
            // rather than disposing a map it owns.
            managedFloorMaps.put(map, path);            // gerido pelo manager: sai liberando por ela
            if (addFloorMap(floor, path, map, px, renderer)) {
                screen.addTeleportTilesOf(screen.maps.size - 1);
                if (floor == screen.playerFloor()) syncLightBlockers();
            } else {
                managedFloorMaps.remove(map);
                unloadFloorAsset(path);
                failedFloors.add(floor);
            }
        } finally {
            // px is only needed while mounting and is released on every path, including the early
            // returns.
            if (px != null) px.dispose();
        }
    }

    /** Descarrega os andares carregados que NÃO estão em uso: o térreo, o andar do jogador, o andar
     *  aberto no mapa (se houver) e os andares passados em {@code keepFloors} são mantidos. */
    public void unloadUnusedFloors(int... keepFloors) {
        java.util.Set<Integer> keep = new java.util.HashSet<>();
        // Floor 0 and the player's floor are always kept, even when keepFloors is empty.
        keep.add(0);
        keep.add(screen.playerFloor());
        if (screen.isMinimapOpen) keep.add(screen.minimapPanel.getFloor());
        for (int kf : keepFloors) keep.add(kf);
        // Walks backwards so removeIndex never shifts an index not yet visited.
        for (int i = screen.maps.size - 1; i >= 0; i--) {
            int fl = screen.mapFloor(i);
            if (keep.contains(fl)) continue;
            // The floor is read from bits 42 and up of each teleport key.
            screen.teleportTiles.removeIf(t -> (int) (t >> 42) == fl);
            destroyLightBlockers(fl);
            screen.mapRenderers.get(i).dispose();
            // Índices deslocam: limpa tudo cacheado por mapa.
            screen.terrainBlockedCache.clear();
            screen.mapChunksChanged();
            // Runs before the removeIndex calls, while index i still names this map.
            disposeFloorMap(screen.maps.get(i));
            screen.maps.removeIndex(i);
            screen.mapRenderers.removeIndex(i);
            screen.mapOffsetX.removeIndex(i);
            screen.mapOffsetY.removeIndex(i);
            screen.npcObjectCache.clear();
            Gdx.app.log("Map", "Andar " + fl + " descarregado (memória)");
        }
    }

    /** Paredes de luz do térreo, no mundo físico principal. Usa o resultado da montagem feita
     *  durante a carga, se houver; senão monta agora. */
    public void buildGroundBlockers(TiledMap map) {
        long lightWorldStartedAt = System.currentTimeMillis();
        // A count of zero or more means the loading phase already built the ground walls into
        // physicsWorld. Resetting it to -1 makes that result usable once only.
        if (screen.loadingController.groundBlockerCount >= 0) {
            floorWorlds.put(0, screen.physicsWorld);
            syncLightBlockers();
            Gdx.app.log("Map", "Térreo: " + screen.loadingController.groundBlockerCount
                    + " paredes de luz (" + screen.loadingController.groundBlockerMs + " ms, em segundo plano)");
            screen.loadingController.groundBlockerCount = -1;
        } else {
            int n = buildLightBlockers(map, screen.physicsWorld);
            floorWorlds.put(0, screen.physicsWorld);
            syncLightBlockers();
            long elapsed = System.currentTimeMillis() - lightWorldStartedAt;
            Gdx.app.log("Map", "Térreo: " + n + " paredes de luz (" + elapsed + " ms)");
        }
    }

    /** Monta, em segundo plano, o mundo estático de luz do andar e o publica na thread principal,
     *  desde que nenhuma montagem mais nova do mesmo andar tenha começado. */
    public void buildFloorBlockersAsync(final int floor, final TiledMap map) {
        // Each call bumps the floor's generation, with the first build getting 1. Only a result
        // whose number still matches is published.
        final int generationNumber = floorWorldGen.merge(floor, 1, Integer::sum);
        Thread thread = new Thread(() -> {
            long startedAt = System.currentTimeMillis();
            World world = new World(new Vector2(0, 0), true);
            int blockerCount;
            try {
                blockerCount = buildLightBlockers(map, world);
            } catch (RuntimeException error) {
                world.dispose();
                Gdx.app.error("Map", "Andar " + floor + ": paredes de luz falharam: " + error);
                return;
            }
            final int finalBlockerCount = blockerCount;
            final long elapsedMs = System.currentTimeMillis() - startedAt;
            Gdx.app.postRunnable(() -> {
                Integer generation = floorWorldGen.get(floor);
                // Results from an older build, or arriving when there is no main physics world,
                // are dropped and their world freed.
                if (screen.physicsWorld == null || generation == null
                        || generation.intValue() != generationNumber) {
                    world.dispose();
                    return;
                }
                World replaced = floorWorlds.put(floor, world);
                // Floor 0 maps to the main physics world, which must never be disposed here.
                if (replaced != null && replaced != world && replaced != screen.physicsWorld) {
                    disposeLightWorld(replaced);
                }
                syncLightBlockers();
                Gdx.app.log("Map", "Andar " + floor + ": " + finalBlockerCount
                        + " paredes de luz (" + elapsedMs + " ms, em segundo plano)");
            });
        }, "light-blockers-" + floor);
        thread.setDaemon(true);
        thread.start();
    }

    /** Cria no {@code blockerWorld} os corpos estáticos que bloqueiam a luz: uma caixa por retângulo
     *  da camada {@code collisions} e caixas para os tiles com propriedade {@code blocked} ou
     *  {@code solid}. Pontos dentro de retângulos da camada {@code excecao} ficam livres.
     *  Os tiles bloqueados são agrupados em corridas por linha, e corridas iguais em linhas
     *  consecutivas viram uma só caixa. Retorna o nº de caixas criadas. */
    public static int buildLightBlockers(TiledMap map, World blockerWorld) {
        // Only rectangle objects count as exceptions, and each exception is tested against one
        // centre point per wall or tile.
        com.badlogic.gdx.utils.Array<Rectangle> exc = new com.badlogic.gdx.utils.Array<>();
        var excLayer = map.getLayers().get("excecao");
        if (excLayer != null) for (MapObject o : excLayer.getObjects())
            if (o instanceof RectangleMapObject r) exc.add(r.getRectangle());

        int n = 0;
        var colLayer = map.getLayers().get("collisions");
        if (colLayer != null) {
            for (MapObject o : colLayer.getObjects()) {
                if (!(o instanceof RectangleMapObject))
                    continue;
                Rectangle r = ((RectangleMapObject) o).getRectangle();
                float hw = r.width / 2f, hh = r.height / 2f;
                // The rectangle origin is its corner; the box is built from its centre.
                float cx = r.x + hw, cy = r.y + hh;
                if (excepted(exc, cx, cy)) continue;   // passagem: livre pra luz
                lightBox(blockerWorld, cx, cy, hw, hh);
                n++;
            }
        }
        // Grade dos tiles: maior largura/altura entre as camadas, tamanho do tile da última camada.
        float tilePx = 24f, tilePy = 24f;
        int gw = 0, gh = 0;
        for (var layer : map.getLayers()) {
            if (layer instanceof com.badlogic.gdx.maps.tiled.TiledMapTileLayer t) {
                if (t.getWidth() > gw)  gw = t.getWidth();
                if (t.getHeight() > gh) gh = t.getHeight();
                // The tile size is taken from the last tile layer.
                tilePx = t.getTileWidth();
                tilePy = t.getTileHeight();
            }
        }
        if (gw > 0 && gh > 0) {
            java.util.BitSet tileBits = new java.util.BitSet(gw * gh);
            for (var layer : map.getLayers()) {
                if (layer instanceof com.badlogic.gdx.maps.tiled.TiledMapTileLayer t) {
                    int tw = t.getWidth(), th = t.getHeight();
                    for (int y = 0; y < th; y++) for (int x = 0; x < tw; x++) {
                        // Rows use the widest layer's width as stride, so a narrower layer's cell
                        // maps to the same bit as the same cell in any other layer.
                        int idx = y * gw + x;    // stride do andar, não da camada (larguras variam)
                        // Already blocked by an earlier layer; skips the property lookup.
                        if (tileBits.get(idx)) continue;
                        var c = t.getCell(x, y);
                        if (c == null || c.getTile() == null) continue;
                        var tp = c.getTile().getProperties();
                        if (!tp.containsKey("blocked") && !tp.containsKey("solid")) continue;
                        if (excepted(exc, x * tilePx + tilePx / 2f, y * tilePy + tilePy / 2f))
                            continue;
                        tileBits.set(idx);
                    }
                }
            }
            java.util.Map<Long, int[]> open = new java.util.HashMap<>();  // chave run → {x0,y0,len,height}
            java.util.Map<Long, int[]> spare = new java.util.HashMap<>();
            // The extra pass at y == gh reads no row, so every run still open is closed and
            // emitted there.
            for (int y = 0; y <= gh; y++) {
                spare.clear();
                if (y < gh) {
                    int rowEnd = (y + 1) * gw;
                    // Reads from the search start i = end: bit end is clear or belongs to the next
                    // row.
                    for (int i = tileBits.nextSetBit(y * gw); i >= 0 && i < rowEnd;
                            i = tileBits.nextSetBit(i)) {
                        int x0 = i - y * gw;
                        int end = tileBits.nextClearBit(i);
                        // Clamped so a run never wraps past the row's last column into the next
                        // row.
                        if (end > rowEnd) end = rowEnd;
                        int len = end - i;
                        // A run's key packs its start column in the high 32 bits and its length in
                        // the low ones. A run with the same start and length on the next row
                        // extends the same box instead of opening a new one. Example: x0=5, len=4
                        // on rows 3 and 4 gives one box {5,3,4,2}.
                        long k = ((long) x0 << 32) | len;
                        int[] run = open.remove(k);
                        if (run != null) run[3]++;
                        else run = new int[] { x0, y, len, 1 };
                        spare.put(k, run);
                        i = end;
                    }
                }
                for (int[] r : open.values()) {     // corridas que NÃO continuaram fecham aqui
                    // Centre and half sizes in pixels. Example: {5,3,4,2} with 24 px tiles gives
                    // centre (168, 96) and half sizes 48×24.
                    lightBox(blockerWorld, (r[0] + r[2] / 2f) * tilePx,
                            (r[1] + r[3] / 2f) * tilePy, r[2] * tilePx / 2f, r[3] * tilePy / 2f);
                    n++;
                }
                java.util.Map<Long, int[]> tmp = open;   // swap dos dois maps
                open = spare;
                spare = tmp;
            }
        }
        return n;
    }

    /** Ponto (x,y) dentro de algum retângulo da camada {@code excecao}. */
    private static boolean excepted(com.badlogic.gdx.utils.Array<Rectangle> exc, float x, float y) {
        for (Rectangle e : exc) if (e.contains(x, y)) return true;
        return false;
    }

    /** Corpo estático retangular com meias-medidas {@code hw×hh}, centrado em {@code (cx, cy)}. */
    private static void lightBox(World world, float cx, float cy, float hw, float hh) {
        BodyDef bd = new BodyDef(); bd.type = BodyDef.BodyType.StaticBody; bd.position.set(cx, cy);
        Body b = world.createBody(bd);
        PolygonShape box = new PolygonShape(); box.setAsBox(hw, hh);
        b.createFixture(box, 0f); box.dispose();
    }

    public void syncLightBlockers() {
        screen.worldEnv.syncLightBlockers();
    }

    public void destroyLightBlockers(int floor) {
        screen.worldEnv.destroyLightBlockers(floor);
    }

    public void disposeLightWorld(World world) { screen.worldEnv.disposeLightWorld(world); }

    /** Carga síncrona de um andar direto pelo {@link AssetStore#file}, usada quando o AssetManager
     *  não está disponível. */
    public boolean loadFloor(int floor, String tmxFile) {
        com.badlogic.gdx.assets.loaders.FileHandleResolver resolver = path -> {
            String p = path.replace('\\', '/');
            // Resolves "." and ".." segments from relative tileset paths. If normalising fails,
            // the slash-only form is kept.
            try { p = java.nio.file.Paths.get(p).normalize().toString().replace('\\', '/'); }
            catch (Exception ignored) { }
            return AssetStore.file(p);
        };
        try {
            TiledMap m = new TmxMapLoader(resolver).load(tmxFile);
            // The map is released here only when mounting fails. On success it belongs to the
            // screen's lists.
            if (addFloorMap(floor, tmxFile, m, null, null)) {
                return true;
            }
            m.dispose();
            return false;
        } catch (Exception e) {
            Gdx.app.error("Map", "Falha ao carregar " + tmxFile + ": " + e.getMessage());
            return false;
        }
    }

    /** Montagem comum dos caminhos de carga (direto e via AssetManager). */
    public boolean addFloorMap(int floor, String tmxFile, TiledMap m, TilesetPixels px,
                               VegetationRenderer vegetationRenderer) {
        try {
            m.getProperties().put("z", floor);
            MainGameScreen.hideDummyLayers(m);
            // Reuses the renderer built in the background. Otherwise one is built here from px,
            // which may be null.
            VegetationRenderer renderer = vegetationRenderer != null
                    ? vegetationRenderer
                    : new VegetationRenderer(m, screen.game.batch, px);
            screen.maps.add(m);
            screen.safeZoneCache.clear();
            screen.terrainBlockedCache.clear();
            screen.mapChunksChanged();
            screen.mapRenderers.add(renderer);
            screen.mapOffsetX.add(0f);
            screen.mapOffsetY.add(0f);
            // The old light world for this floor is dropped before the async rebuild, so the floor
            // has no walls until the new world is published.
            destroyLightBlockers(floor);   // descarta o mundo de luz antigo antes de montar o novo
            buildFloorBlockersAsync(floor, m);
            Gdx.app.log("Map", "Andar " + floor + " carregado: " + tmxFile);
            return true;
        } catch (Exception e) {
            Gdx.app.error("Map", "Falha ao montar " + tmxFile + ": " + e.getMessage());
            return false;
        }
    }
}
