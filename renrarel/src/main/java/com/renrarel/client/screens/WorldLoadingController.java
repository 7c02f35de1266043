package com.renrarel.client.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.maps.tiled.TmxMapLoader;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.physics.box2d.World;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Listener;
import com.renrarel.client.CrashTrail;
import com.renrarel.client.DeviceMemory;
import com.renrarel.client.assets.AssetIndex;
import com.renrarel.client.assets.AssetStore;
import com.renrarel.client.effects.EntityFx;
import com.renrarel.client.effects.Juice;
import com.renrarel.client.world.TilesetPixels;
import com.renrarel.client.world.VegetationRenderer;
import com.renrarel.shared.GameConfig;
import com.renrarel.shared.NetworkHelper;
import com.renrarel.shared.packets.MobPackets;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The world-entry cinematic and the loading sequence: the staged load and its
 * background work (world prep, SFX decode), the scene-reveal effect, the HUD
 * fade shader, and the appear-fades for entities. It shares the screen's
 * state directly.
 */
final class WorldLoadingController {
    private final MainGameScreen screen;

    WorldLoadingController(MainGameScreen screen) {
        this.screen = screen;
    }


    void setupNetworkListeners() {
        gameListener = new Listener() {
            @Override
            public void received(Connection connection, Object obj) {
                screen.packetHandler.handlePacket(connection, obj);
            }
        };

        // Packets are held until the world is ready, then replayed in order.
        screen.networkListener = new Listener() {
            @Override
            public void received(Connection connection, Object obj) {
                if (!worldReady) {
                    synchronized (heldPackets) {
                        // Checked again under the lock because releaseHeldPackets sets worldReady
                        // inside the same lock. A packet that arrives during the replay waits
                        // here, then sees worldReady and goes straight through after the held
                        // ones, so nothing is added to a list that has already been replayed.
                        if (!worldReady) {
                            heldPackets.add(new Object[]{connection, obj});
                            return;
                        }
                    }
                }
                gameListener.received(connection, obj);
            }
        };
        // Listener is added before PlayerReady is sent, so the replies are held rather than
        // missed.
        screen.game.client.addListener(screen.networkListener);

        // Input is withheld for the whole load and restored when the loading screen closes.
        heldInput = Gdx.input.getInputProcessor();
        Gdx.input.setInputProcessor(null);

        System.out.println("[CLIENT] Sinalizando prontidão (PlayerReady) para sincronização de Mobs...");
        screen.game.client.sendTCP(new MobPackets.PlayerReady());
    }


    // ── Loading screens ─────────────────────────────────────────────────


    private static final String[] TRAIL = {
            "mundo.carga.ler-mapa", "mundo.carga.mapa", "mundo.carga.preparo",
            "mundo.carga.andares", "mundo.carga.assets", "mundo.carga.sprites",
            "mundo.carga.servidor", "mundo.carga.fim", "mundo.carga.revelar"};
    void startWorldLoading() {
        worldLoad = new WorldLoading(screen.charInfo);
        worldLoad.resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        loadStep = 0;
        loadProgress = 0f;
        loadStepT = 0f;
        loadT = 0f;
        loadStage = 0;
        // The black veil starts up when screen effects are on and fades out
        // as the load begins; with effects off there is no veil.
        loadBlack = Juice.on(Juice.Fx.SCREENS) ? 1f : 0f;
    }

    /**
     * Draws the loading screen while a world load is in progress and advances
     * the staged load. Returns true while loading still shows.
     */
    boolean renderLoading(float dt) {
        if (worldLoad == null) return false;
        // Clamped to 0.1 s, so one long frame cannot skip the veil fades or the step timeouts.
        float delta = Math.min(dt, 0.1f); // hitches stay one frame
        loadT += delta;
        loadStepT += delta;
        boolean veilsUp = Juice.on(Juice.Fx.SCREENS);

        // Fade the veil out while the load runs.
        if (loadStep < 8) loadBlack = Math.max(0f, loadBlack - delta / 0.26f);

        Gdx.gl.glClearColor(0f, 0f, 0f, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        worldLoad.render(screen.game.batch, delta, loadProgress, loadStage, loadBlack);
        // Crash marker: the current loading phase.
        CrashTrail.mark(TRAIL[Math.min(loadStep, TRAIL.length - 1)]);

        switch (loadStep) {
            case 0: // start the main map load in the background
                worldMapPath = "maps/" + GameConfig.mapFile();
                try {
                    FileHandleResolver resolver = mapResolver();
                    screen.mapAssets = new AssetManager(resolver);
                    screen.mapAssets.setLoader(TiledMap.class, new TmxMapLoader(resolver));
                    screen.mapAssets.load(worldMapPath, TiledMap.class);
                } catch (Exception e) {
                    // Falls back to a direct load in step 2.
                    System.err.println("[LOADING] Mapa em segundo plano indisponível, carregando direto: " + e);
                    // A null manager makes step 1 count as done at once.
                    screen.mapAssets = null;
                }
                nextLoadStep(0.04f);
                break;

            case 1: { // let the asset manager read the map
                if (loadT > 0.35f) loadStage = 1;
                boolean done = true;
                if (screen.mapAssets != null) {
                    try {
                        done = screen.mapAssets.update(12);
                        // Map reading fills 0.05 to 0.65 of the bar; half read gives 0.35. max
                        // keeps the bar from going back.
                        loadProgress = Math.max(loadProgress,
                                0.05f + screen.mapAssets.getProgress() * 0.6f);
                        if (done) preloadedWorldMap =
                                screen.mapAssets.get(worldMapPath, TiledMap.class);
                    } catch (Exception e) {
                        // Degrade to a direct blocking load in step 2.
                        System.err.println("[LOADING] Falha no mapa em segundo plano, carregando direto: " + e);
                        preloadedWorldMap = null;
                        done = true;
                    }
                }
                // With veils on, the step also waits until the veil has fully faded.
                if (done && (!veilsUp || loadBlack <= 0f)) nextLoadStep(0.65f);
                break;
            }

            case 2: { // prepare the world map on a background thread
                loadStage = 1;
                // On low-memory devices the SFX decode waits until the world
                // prep has finished instead of running alongside it.
                boolean weak = DeviceMemory.low();
                // Started once; later frames only poll worldPrepDone.
                if (!worldPrepStarted) {
                    worldPrepStarted = true;
                    startWorldPrep();
                    if (!weak) startSfxLoad();
                }
                if (worldPrepDone) {
                    // startSfxLoad ignores repeat calls, so calling it both here and in the start
                    // branch decodes only once.
                    if (weak) startSfxLoad();
                    loadWorldMaps();
                    nextLoadStep(0.72f);
                } else {
                    // Creeps from 0.65 to 0.71 over 3 s while the thread works; 1.5 s gives 0.68.
                    loadProgress = Math.max(loadProgress, Math.min(0.71f,
                            0.65f + 0.06f * Math.min(1f, loadStepT / 3f)));
                }
                break;
            }

            case 3: // register floor maps + teleport tiles
                screen.loadFloorMaps();
                screen.loadTeleportTiles();
                loadStage = 2;
                nextLoadStep(0.78f);
                break;

            case 4: // wait for the SFX decode
                if (sfxLoadDone) {
                    screen.loadAssets();
                    nextLoadStep(0.9f);
                }
                break;

            case 5: // GL-thread class visuals, then let held packets through
                screen.applyClassSprites(screen.charInfo.className);
                // Held packets are replayed here on the render thread, in arrival order, only
                // after the class sprites are applied. Packets that arrive later go to
                // gameListener directly on the thread that received them.
                releaseHeldPackets();
                nextLoadStep(0.94f);
                break;

            case 6: // wait for the initial world data, or give up after a short time
                // Moves on after 1.5 s even if the initial world data has not arrived.
                if (screen.isInitialWorldLoaded || loadStepT > 1.5f) {
                    loadStage = 3;
                    nextLoadStep(1f);
                }
                break;

            case 7: // settle frames behind the veil before the world appears
                // With veils on, the world renders for 0.25 s behind the veil before the reveal.
                if (!veilsUp || loadStepT > 0.25f) nextLoadStep(1f);
                break;

            default: {
                // Everything is loaded: fade the veil to black, then reveal
                // the world.
                loadBlack = veilsUp ? Math.min(1f, loadBlack + delta / 0.28f) : 1f;
                if (loadBlack >= 1f) {
                    // Input detached in setupNetworkListeners is handed back only here, once
                    // loading is gone.
                    worldLoad.dispose();
                    worldLoad = null;
                    if (heldInput != null) Gdx.input.setInputProcessor(heldInput);
                    heldInput = null;
                    startEntryReveal();
                    CrashTrail.mark("mundo");
                    return false;
                }
                break;
            }
        }
        return true;
    }

    /**
     * Reads the main map and builds its renderer and light blockers on a
     * daemon thread; {@link #worldPrepDone} is set when it has finished,
     * whether it succeeded or not.
     */
    private void startWorldPrep() {
        // The map itself is read on the calling thread; only the renderer and light blockers are
        // built off-thread. If the read fails, preparingWorldMap stays null and loadWorldMaps
        // reads the map again.
        TiledMap worldMap;
        try {
            worldMap = preloadedWorldMap != null ? preloadedWorldMap
                    : new TmxMapLoader(mapResolver()).load("maps/" + GameConfig.mapFile());
            // Cleared so loadWorldMaps does not pick up the same map a second time.
            preloadedWorldMap = null;
            MainGameScreen.hideDummyLayers(worldMap);
            preparingWorldMap = worldMap;
        } catch (Exception e) {
            Gdx.app.error("Map", "Falha ao ler o mapa principal: " + e);
            worldPrepDone = true;
            return;
        }
        World physicsWorld = screen.physicsWorld;
        TiledMap map = worldMap;
        Thread thread = new Thread(() -> {
            try {
                TilesetPixels pixels = new TilesetPixels();
                try {
                    pixels.predecode(map);
                    preparedWorldRenderer = new VegetationRenderer(map, screen.game.batch, pixels);
                } finally {
                    // Released even when predecode or the renderer build throws.
                    pixels.dispose();
                }
                // physicsWorld was read on the calling thread before the thread starts. Without
                // it, groundBlockerCount stays -1.
                if (physicsWorld != null) {
                    long start = System.currentTimeMillis();
                    groundBlockerCount = MainGameScreen.buildLightBlockers(map, physicsWorld);
                    groundBlockerMs = System.currentTimeMillis() - start;
                }
            } catch (Throwable t) {
                Gdx.app.error("Map", "Preparo do mapa em segundo plano falhou, faz direto: " + t);
            } finally {
                // Set in finally so loading step 2 never waits forever, even if the renderer or
                // blocker build throws.
                worldPrepDone = true;
            }
        }, "world-prep");
        worldPrepThread = thread;
        // Daemon, so this thread does not keep the process alive at exit.
        thread.setDaemon(true);
        thread.start();
    }

    /** Decodes the SFX on a daemon thread, once; sets {@link #sfxLoadDone} when finished. */
    private void startSfxLoad() {
        if (sfxLoadStarted) return;
        sfxLoadStarted = true;
        Thread thread = new Thread(() -> {
            try {
                for (String name : SFX_NAMES) {
                    String path = "sonds/sfx/" + name + ".mp3";
                    // .mp3 is preferred and .wav is the fallback.
                    if (!AssetIndex.exists(path)) path = "sonds/sfx/" + name + ".wav";
                    Sound sound = loadSfx(path);
                    // Missing or failed sounds are simply absent; the map is read from other
                    // threads.
                    if (sound != null) loadedSfx.put(name, sound);
                }
                loadedWandHit = loadSfx("sonds/wand hit.mp3");
            } catch (Throwable t) {
                Gdx.app.error("SFX", "Sons em segundo plano falharam: " + t);
            } finally {
                // Always set, so loading step 4, which waits on this flag, can move on even when
                // decoding failed part way.
                sfxLoadDone = true;
            }
        }, "sfx-load");
        thread.setDaemon(true);
        thread.start();
    }

    /** Replays the packets held during loading and lets new ones through directly. */
    private void releaseHeldPackets() {
        synchronized (heldPackets) {
            for (Object[] held : heldPackets) {
                gameListener.received((Connection) held[0], held[1]);
            }
            heldPackets.clear();
            // Set while still holding the lock, so the hold check in the network listener cannot
            // slip a packet in after the loop above.
            worldReady = true;
            AssetStore.prepareAudioInBackground();
        }
    }

    // ── Entry / transition cinematic ───────────────────────────────────

    /** Rise of the player into place during the entry appear, in world pixels. */
    private static final float ENTRY_RISE = 10f;
    private static final float APPEAR_FADE_MS = 250f;

    // ── Cinematic timeline ─────────────────────────────────────────────
    private static final float BEAM_AT = 0.3f;         // entry beam starts
    private static final float APPEAR_AT = 0.5f;       // player appears
    private static final float APPEAR_T = 0.38f;       // ...over this long
    private static final float REVEAL_FADE = 0.52f;    // black curtain lifts over this long
    private static final float REVEAL_ZOOM = 1.06f;    // start zoom of the reveal
    private static final float ZOOM_T = 1.0f;          // ...settles over this long
    private static final float HUD_AT = 1.00f;         // HUD fade-in begins
    private static final float HUD_T = 0.45f;          // ...over this long
    private static final float EXIT_VANISH = 0.38f;    // level-change vanish end
    private static final float EXIT_END = 0.78f;       // exit handoff complete

    private boolean entryParticles;
    private boolean entryAppeared; // the appear burst fired (player pops in)
    private volatile long entryDoneAt; // when WorldEntryDonePacket was sent, 0 until then
    private long entryMobsFrom;    // earliest time entities start fading in
    private Runnable exitDone;
    volatile long groundBlockerMs; // light-blocker build time in ms
    /**
     * Stays -1 until a background blocker build finishes.
     */
    volatile int groundBlockerCount = -1; // blockers registered for lighting
    boolean hudFadeOn;
    private com.badlogic.gdx.graphics.glutils.ShaderProgram hudFadeShader;
    private final java.util.HashMap<Integer, Long> appearMs = new java.util.HashMap<>();
    final Matrix4 entrySaved = new Matrix4();
    final Matrix4 entryTmp = new Matrix4();

    // Loading state.
    WorldLoading worldLoad;
    private Listener gameListener;
    private InputProcessor heldInput;
    /** Packets parked until the world is ready. */
    private final ArrayList<Object[]> heldPackets = new ArrayList<>();
    private volatile boolean worldReady;
    private String worldMapPath;
    private TiledMap preloadedWorldMap;
    private TiledMap preparingWorldMap;
    private volatile VegetationRenderer preparedWorldRenderer;
    private boolean worldPrepStarted;
    private volatile boolean worldPrepDone;
    Thread worldPrepThread;
    private boolean sfxLoadStarted;
    private volatile boolean sfxLoadDone;
    static final String[] SFX_NAMES = {
            "golpe_espada", "golpe_errou", "flecha", "magia_fogo", "magia_gelo",
            "magia_energia", "magia_terra", "cura", "cura1", "beber_pocao", "comer",
            "dano_recebido", "exori_gran",
            "utito_tempo", "level_up", "skill_up", "revelar", "item_raro",
            "pegar_item", "ouro", "comprar", "vender",
            "equipar", "desequipar", "negado", "slot_pronto",
            "clique", "abrir", "fechar", "mensagem",
            "escada", "teleporte", "pz_entrar", "pz_sair",
            "morte", "renascer"
    };
    /** SFX decoded off-thread, by name. */
    final Map<String, com.badlogic.gdx.audio.Sound> loadedSfx = new ConcurrentHashMap<>();
    volatile Sound loadedWandHit;

    // Entry/exit progress timers (seconds), negative while inactive.
    private float entryT = -1f;
    private float exitT = -1f;

    // Loading progress + animation.
    private int loadStep;
    private int loadStage;
    private float loadProgress;
    private float loadBlack;
    private float loadT;
    /** Seconds spent on the current step. */
    private float loadStepT;

    // ── entry sequence ─────────────────────────────────────────────────

    private void startEntryReveal() {
        entryT = Juice.on(Juice.Fx.ENTRY) ? 0f : -1f;
        entryAppeared = false;
        entryParticles = false;
        if (entryT < 0f) entryDone();
    }

    /** Sends WorldEntryDonePacket once, when the reveal has finished or is skipped. */
    private void entryDone() {
        // Only the first call sends; this class never clears entryDoneAt.
        if (entryDoneAt != 0L) return;
        entryDoneAt = System.currentTimeMillis();
        try {
            // Skipped when not connected. A send failure is logged, not rethrown.
            if (screen.game.client != null && screen.game.client.isConnected()) {
                screen.game.client.sendTCP(new NetworkHelper.WorldEntryDonePacket());
            }
        } catch (RuntimeException e) {
            Gdx.app.error("Mundo", "WorldEntryDonePacket não enviado: " + e.getMessage());
        }
    }

    long entryDoneAt() {
        return entryDoneAt;
    }

    /**
     * Advances the entry and exit timelines. Returns true on the frame the
     * exit sequence completes.
     */
    boolean updateEntryExit(float dt) {
        if (entryT >= 0f) {
            entryT += dt;
            // The column rises from 12 px below the player to the top of the camera view, and is
            // at least 120 px tall.
            if (!entryParticles && entryT >= BEAM_AT && screen.particles != null) {
                entryParticles = true;
                float base = screen.visualY - 12f;
                float top = screen.camera.position.y + screen.camera.viewportHeight * screen.camera.zoom / 2f;
                screen.particles.ascend(screen.visualX, base, Math.max(120f, top - base), 1f);
            }
            if (!entryAppeared && entryT >= APPEAR_AT) {
                entryAppeared = true;
                // Entities begin fading in 150 ms after the player appears.
                entryMobsFrom = System.currentTimeMillis() + 150L;
                screen.combatFx.triggerRespawnRing();
                if (screen.particles != null) {
                    screen.particles.arrive(screen.visualX, screen.visualY - 12f, 1f);
                }
                EntityFx fx = screen.entityFx.get(Integer.MIN_VALUE);
                fx.flashR = 1f;
                fx.flashG = 0.96f;
                fx.flashB = 0.85f;
                fx.flashMax = 0.45f;
                fx.flash = 0.45f;
                screen.spawnStep(screen.visualX, screen.visualY, 1, false);
                screen.spawnStep(screen.visualX, screen.visualY, -1, false);
            }
            // 1.45 s is HUD_AT + HUD_T, so the entry ends once the HUD fade-in is complete.
            if (entryT > 1.45f) {
                entryT = -1f;
                entryDone();
            }
        }
        if (exitT >= 0f) {
            exitT += dt;
            if (exitT >= EXIT_END) {
                // Cleared before running, so the callback may start another exit without that exit
                // being wiped out.
                Runnable done = exitDone;
                exitDone = null;
                exitT = -1f;
                if (done != null) done.run();
                return true;
            }
        }
        return false;
    }

    // ── exit sequence (level change) ───────────────────────────────────

    /**
     * Plays the level-change departure and runs {@code exitDone} once it has
     * finished. With effects off it runs {@code exitDone} right away; while an
     * exit is already playing the call is ignored.
     */
    void startExit(Runnable exitDone) {
        if (Juice.on(Juice.Fx.ENTRY) && exitT < 0f) {
            exitT = 0f;
            entryT = -1f;
            this.exitDone = exitDone;
            // Input stays detached after the exit; nothing in this class restores it.
            Gdx.input.setInputProcessor(null);
            EntityFx fx = screen.entityFx.get(Integer.MIN_VALUE);
            fx.flashR = 1f;
            fx.flashG = 0.96f;
            fx.flashB = 0.85f;
            fx.flashMax = 0.38f;
            fx.flash = 0.38f;
            return;
        }
        // With effects off this runs at once. If an exit is already playing, the new callback is
        // dropped.
        if (exitT < 0f) exitDone.run();
    }

    // ── query helpers used by the renderer ─────────────────────────────

    /** World camera zoom factor for the entry reveal; 1 when not entering. */
    float entryZoom() {
        if (entryT < 0f) return 1f;
        // Eases from 1.06 to 1 over ZOOM_T and returns the reciprocal, so it starts at about
        // 0.943.
        return 1f / Juice.lerp(REVEAL_ZOOM, 1f, Juice.outCubic(entryT / ZOOM_T));
    }

    /** Entity scale multiplier; the exit vanish shrinks the player to zero. */
    float entryPlayerScale() {
        if (exitT >= 0f) return exitT < EXIT_VANISH ? 1f : 0f;
        if (entryT < 0f) return 1f;
        if (entryT < APPEAR_AT) return 0f;
        float t = (entryT - APPEAR_AT) / APPEAR_T;
        if (t >= 1f) return 1f;
        // Starts at 0.9 when t is 0 and eases to 1, overshooting as outBack does.
        return Juice.outBack(t) * 0.1f + 0.9f;
    }

    /** Vertical offset of the player: a rise on exit, a settle into place on entry. */
    float exitLift() {
        // The player rises 14 px over the vanish.
        if (exitT >= 0f) return Juice.outCubic(exitT / EXIT_VANISH) * 14f;
        // 0.88 s is APPEAR_AT + APPEAR_T. The player starts ENTRY_RISE (10 px) below and settles
        // to 0.
        if (entryT >= APPEAR_AT && entryT < 0.88f) {
            return (1f - Juice.outCubic((entryT - APPEAR_AT) / APPEAR_T)) * -ENTRY_RISE;
        }
        return 0f;
    }

    /** HUD alpha for the entry fade-in and exit fade-out; 1 when neither runs. */
    private float entryHudAlpha() {
        // The HUD fades out over the first 0.3 s of the exit.
        if (exitT >= 0f) return 1f - Juice.clamp01(exitT / 0.3f);
        if (entryT < 0f) return 1f;
        return Juice.outCubic((entryT - HUD_AT) / HUD_T);
    }

    /** Records when {@code netId} appeared so it fades in; only with entry effects on. */
    void noteAppear(int netId) {
        if (Juice.on(Juice.Fx.ENTRY)) appearMs.put(netId, System.currentTimeMillis());
    }

    /**
     * Alpha for the appear fade: 0 until the player has appeared during the
     * entry reveal, then a short fade, staggered by id.
     */
    private float appearAlpha(int netId) {
        // During the entry, every entity stays hidden until the player's appear burst has fired.
        if (entryT >= 0 && !entryAppeared) return 0f;
        Long at = appearMs.get(netId);
        if (at == null) return 1f;
        // Entities are staggered in 60 ms slots by the low three bits of the id. For example, id
        // 13 gives slot 5, so it starts 300 ms after entryMobsFrom and is fully shown 250 ms
        // later. An entity noted later than that fades from its own time.
        long a = Math.max(at, entryMobsFrom + (netId & 7) * 60L);
        float t = (System.currentTimeMillis() - a) / APPEAR_FADE_MS;
        // Finished entries are removed, so the map only holds entities still fading.
        if (t >= 1f) { appearMs.remove(netId); return 1f; }
        return Juice.clamp01(t);
    }

    /**
     * Runs {@code draw} with the batch tint set to the appear fade. Nothing is
     * drawn while fully hidden.
     */
    void withAppear(int netId, Runnable draw) {
        float a = appearAlpha(netId);
        if (a <= 0f) return;
        if (a >= 1f) { draw.run(); return; }
        screen.game.batch.setColor(1f, 1f, 1f, a);
        draw.run();
        // The tint is reset to white, so code run after this does not inherit the fade.
        screen.game.batch.setColor(Color.WHITE);
    }

    /** True while the entry or exit beam is shown. */
    boolean entryBeamActive() {
        return (entryT >= BEAM_AT && entryT < 0.9f) || (exitT >= 0f && exitT < 0.58f);
    }

    // Entry/exit beam: a translucent shaft of light over the player.
    void drawEntryBeam() {
        // During the entry the shaft is drawn only when particles did not start the ascend. The
        // exit always draws it.
        if (!entryBeamActive() || (exitT < 0 && entryParticles)) return;
        float base = screen.visualY - 12f;
        float topY, a;
        if (exitT >= 0) {                          // exit: full-height shaft fading out
            topY = 260f + base;
            a = 1f - Juice.clamp01(exitT / 0.58f);
        } else {
            // p runs from 0 to 1 between BEAM_AT and 0.9 s. The shaft grows to its full 260 px
            // over the first 40 % and fades over the rest. For example, entryT 0.54 gives p = 0.4,
            // which is full height at alpha 1.
            float p = (entryT - BEAM_AT) / (0.9f - BEAM_AT);
            topY = base + Juice.outCubic(Juice.clamp01(p / 0.4f)) * 260f;
            a = p < 0.4f ? 1f : 1f - Juice.clamp01((p - 0.4f) / 0.6f);
        }
        float intense = Juice.globalScale();
        // Wide faint shaft plus a brighter core.
        screen.game.batch.setColor(1f, 0.88f, 0.60f, 0.22f * a * intense);
        screen.game.batch.draw(screen.whitePixel, screen.visualX - 7f, base, 14f, topY - base);
        screen.game.batch.setColor(1f, 0.96f, 0.84f, a * 0.55f * intense);
        screen.game.batch.draw(screen.whitePixel, screen.visualX - 2f, base, 4f, topY - base);
        screen.game.batch.setColor(Color.WHITE);
    }

    /** Screen-space veils: black curtain for the reveal, grey scrim and black for the exit. */
    void drawEntryOverlay() {
        float black = 0f, veil = 0f;
        if (entryT >= 0 && entryT < REVEAL_FADE)   // reveal curtain lifting
            black = 1f - Juice.inOutSine(entryT / REVEAL_FADE);
        if (exitT >= 0) {                        // exit: grey scrim and a fade to black
            // Grey scrim rises from 0.30 s to 0.62 s. Black reaches 0.92 at 0.75 s, just before
            // EXIT_END hands off.
            veil = Juice.clamp01((exitT - 0.30f) / 0.32f);
            black = Juice.clamp01((exitT - 0.30f) / 0.45f) * 0.92f;
        }
        if (black <= 0f && veil <= 0f) return;
        // Begins and ends its own batch in HUD space, so it must be called while no batch is open.
        screen.hudViewport.apply();
        screen.game.batch.setProjectionMatrix(screen.hudViewport.getCamera().combined);
        screen.game.batch.setShader(null);
        screen.game.batch.begin();
        if (veil > 0f) {
            screen.game.batch.setColor(0.27f, 0.27f, 0.29f, veil * 0.55f);
            // Oversized quad, so the whole HUD viewport is covered at any size.
            screen.game.batch.draw(screen.whitePixel, -2000, -2000, 6000, 6000);
        }
        if (black > 0f) {
            screen.game.batch.setColor(0f, 0f, 0f, black);
            screen.game.batch.draw(screen.whitePixel, -2000, -2000, 6000, 6000);
        }
        screen.game.batch.setColor(Color.WHITE);
        screen.game.batch.end();
    }

    /** Shader for HUD sprite batches while the entry fade-in runs. */
    ShaderProgram hudShader() {
        return hudFadeOn ? hudFadeShader : null;
    }

    /**
     * Switches on the HUD alpha shader for this frame while the HUD fades,
     * so the hotbar/panels fade in after the world is already on screen.
     */
    void beginHudFade() {
        float a = entryHudAlpha();
        hudFadeOn = a < 1f;
        if (!hudFadeOn) return;
        if (hudFadeShader == null) {
            // The vertex stage has the same layout as the libGDX SpriteBatch default, including
            // its alpha correction for packed colours. The fragment stage adds u_alphaMul to scale
            // every HUD pixel.
            hudFadeShader = new com.badlogic.gdx.graphics.glutils.ShaderProgram(
                    "attribute vec4 a_position;\n"
                    + "attribute vec4 a_color;\n"
                    + "attribute vec2 a_texCoord0;\n"
                    + "uniform mat4 u_projTrans;\n"
                    + "varying vec4 v_color;\n"
                    + "varying vec2 v_texCoords;\n"
                    + "void main() {\n"
                    + " v_color = a_color;\n"
                    + " v_color.a = v_color.a * (255.0/254.0);\n"
                    + " v_texCoords = a_texCoord0;\n"
                    + " gl_Position = u_projTrans * a_position;\n"
                    + "}\n",
                    "#ifdef GL_ES\nprecision mediump float;\n#endif\n"
                    + "varying vec4 v_color;\n"
                    + "varying vec2 v_texCoords;\n"
                    + "uniform sampler2D u_texture;\n"
                    + "uniform float u_alphaMul;\n"
                    + "void main() {\n"
                    + " gl_FragColor = v_color * texture2D(u_texture, v_texCoords);\n"
                    + " gl_FragColor.a *= u_alphaMul;\n"
                    + "}\n");
            if (!hudFadeShader.isCompiled()) {
                Gdx.app.error("Shader", "HUD fade: " + hudFadeShader.getLog());
                hudFadeShader.dispose();
                hudFadeShader = null;
                // Moves the entry timeline to its end, so the HUD is not left waiting on a fade
                // that cannot be drawn.
                entryT = Math.max(entryT, 1.45f); // skip the HUD fade if no shader
                hudFadeOn = false;
                return;
            }
        }
        // Bind before setting the uniform so it lands on this program.
        hudFadeShader.bind();
        hudFadeShader.setUniformf("u_alphaMul", a);
    }

    /** Restores the plain shader for the rest of the frame's HUD passes. */
    void endHudFade() {
        if (!hudFadeOn) return;
        hudFadeOn = false;
        screen.game.batch.setShader(null);
    }

    private void nextLoadStep(float progress) {
        // Progress never goes back, whatever value a step passes.
        loadProgress = Math.max(loadProgress, progress);
        loadStep++;
        loadStepT = 0f;
    }

    private void loadWorldMaps() {
        try {
            FileHandleResolver resolver = mapResolver();
            // Reuse what the load pipeline prepared: the map and renderer from
            // the background thread, or else the preloaded map (or a fresh
            // read) plus a renderer built on this thread.
            TiledMap map = preparingWorldMap;
            preparingWorldMap = null;
            if (map == null) {
                map = preloadedWorldMap != null ? preloadedWorldMap
                        : new TmxMapLoader(resolver).load("maps/" + GameConfig.mapFile());
                preloadedWorldMap = null;
                MainGameScreen.hideDummyLayers(map);
            }
            VegetationRenderer renderer = preparedWorldRenderer != null ? preparedWorldRenderer
                    : new VegetationRenderer(map, screen.game.batch);
            preparedWorldRenderer = null;

            // Map, renderer and offsets are appended together, so one index refers to the same map
            // in each list.
            screen.maps.add(map);
            // Cached lookups are dropped once the new map is in the list.
            screen.safeZoneCache.clear();
            screen.terrainBlockedCache.clear();
            screen.mapChunksChanged();
            screen.mapRenderers.add(renderer);
            screen.mapOffsetX.add(0f);
            screen.mapOffsetY.add(0f);

            screen.worldEnv.loadMapLighting(map);
            screen.buildGroundBlockers(map);
        } catch (Exception e) {
            Gdx.app.error("MainGameScreen", "Falha ao ler " + GameConfig.mapFile(), e);
        }
    }

    // Resolves map files through the asset store; a path under maps/ that is
    // missing there is tried again without the maps/ prefix.
    static FileHandleResolver mapResolver() {
        return fileName -> {
            String name = fileName.replace('\\', '/');
            // Collapses "." and ".." segments, so "maps/tiles/../a.tsx" becomes "maps/a.tsx". If
            // that throws, the slash-converted name is used as is.
            try { name = Paths.get(name).normalize().toString().replace('\\', '/'); }
            catch (Exception ignored) {}
            FileHandle handle = AssetStore.file(name);
            // For example, a missing "maps/a.tmx" is retried as "a.tmx". If both are missing, the
            // original handle is returned.
            if (!handle.exists() && name.startsWith("maps/")) {
                FileHandle stripped = AssetStore.file(name.substring("maps/".length()));
                if (stripped.exists()) return stripped;
            }
            return handle;
        };
    }

    /** Decode a sound effect; null when missing or failing. */
    com.badlogic.gdx.audio.Sound loadSfx(String path) {
        try {
            // Also returns null when no audio backend exists.
            if (Gdx.audio != null && AssetIndex.exists(path)) {
                return Gdx.audio.newSound(AssetStore.audioFile(path));
            }
            Gdx.app.error("SFX", "Som nao encontrado: " + path);
        } catch (Exception e) {
            Gdx.app.error("SFX", "Falha ao carregar " + path + ": " + e.getMessage());
        }
        return null;
    }

    void resize(int width, int height) {
        if (worldLoad != null) worldLoad.resize(width, height);
    }

    void dispose() {
        if (worldLoad != null) {
            worldLoad.dispose();
            worldLoad = null;
        }
        if (hudFadeShader != null) {
            hudFadeShader.dispose();
            hudFadeShader = null;
        }
    }
}
