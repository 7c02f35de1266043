package com.renrarel.client.screens;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.maps.tiled.renderers.OrthogonalTiledMapRenderer;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Array;
import com.renrarel.client.DevLog;
import com.renrarel.client.RavionGame;
import com.renrarel.client.Vistoria;
import com.renrarel.client.debug.FrameProfiler;
import com.renrarel.client.effects.EntityFx;
import com.renrarel.client.effects.Juice;
import com.renrarel.client.effects.MagicEffects;
import com.renrarel.client.effects.ParticleEngine25D;
import com.renrarel.client.effects.RecipeFx;
import com.renrarel.client.entities.MobManager;
import com.renrarel.client.entities.MobRenderer;
import com.renrarel.client.entities.PlayerColorShader;
import com.renrarel.client.entities.PlayerRenderer;
import com.renrarel.client.ui.RavionDigits;
import com.renrarel.client.ui.UISkin;
import com.renrarel.client.ui.UiStage;
import com.renrarel.client.ui.UiTooltip;
import com.renrarel.client.world.FootShadow;
import com.renrarel.client.world.Relief;
import com.renrarel.client.world.VegetationRenderer;
import com.renrarel.shared.GameConfig;
import com.renrarel.shared.NetworkHelper;
import com.renrarel.shared.models.MobInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class MainGameScreen implements Screen, Vistoria.Target, WorldQueryContext {
    OrthographicCamera camera;
    Texture circleTex, clickTex;
    Texture footShadowTex, fxTex;
    TextureRegion heroRight, heroLeft, heroUp, heroDown;
    UiTooltip.Hud hudTips;
    MagicEffects magicEffects;
    ParticleEngine25D particles; // FX sutis 2.5D (mancha/sombra/brilho)
    PressFx pressFx;
    RecipeFx recipeFx;
    NinePatchDrawable targetNinePatch;
    Animation<TextureRegion> teleportAnim;
    UiStage uiStage;
    Animation<TextureRegion> walkRight, walkLeft, walkUp, walkDown;
    private float worldScale = 4.0f;
    Array<TiledMap> maps = new Array<>();
    Array<OrthogonalTiledMapRenderer> mapRenderers = new Array<>();
    Array<Float> mapOffsetX = new Array<>();
    Array<Float> mapOffsetY = new Array<>();

    final SoundFeedbackService soundService = new SoundFeedbackService();
    final WorldEnvironmentRenderer worldEnv = new WorldEnvironmentRenderer(this);
    final EntityOverheadRenderer overheadRenderer = new EntityOverheadRenderer(this);
    final RouteNavigatorRenderer routeNavigator = new RouteNavigatorRenderer(this);

    /**
     * This is overwritten every frame from the character's speed.
     */
    float MOVE_SPEED = 72f; // velocidade base * 0.36f
    float buttonCooldownAtk = 0f;
    float buttonCooldownSpell = 0f;
    List<Vector2> currentPath = new ArrayList<>();
    String currentDir = "down";
    float stateTime = 0f;
    boolean isMoving = false;

    float cooldownSpin = 0f;

    boolean isMinimapOpen = false;
    final MinimapPanel minimapPanel = new MinimapPanel(this);

    int pvpState = 0;

    boolean isChatOpen = false;
    final ChatModal chatModal = new ChatModal(this);

    List<TeleportEffect> activeTeleports = new ArrayList<>();

    boolean isInitialWorldLoaded = false;
    private float worldLoadTimer = 1.5f; // Waits 1.5 seconds before the world counts as loaded

    List<ActiveMagic> activeMagics = new ArrayList<>();
    List<ActiveProjectile> activeProjectiles = new ArrayList<>();

    final CombatFxManager combatFx = new CombatFxManager(this);
    final GameUiKitRenderer uiKitRenderer = new GameUiKitRenderer(this);

    float cooldownAtk = 0f;
    float cooldownAtkKina = 0f;
    float cooldownAtkMage = 0f;
    float cooldownAtkPally = 0f;
    float cooldownSpinKina = 0f;
    String attackingClass = null;

    float cooldownMana = 0f;
    float cooldownHp = 0f;
    boolean isConfigOpen = false;
    int configSfxVol = 3;

    final EntityFx.Registry entityFx = new EntityFx.Registry();

    final GmDashboardPanel dashboard = new GmDashboardPanel(this);
    final GuildPanel guildPanel = new GuildPanel(this);
    final ControlsPanel controlsPanel = new ControlsPanel(this);
    private final GameVistoriaController vistoriaController = new GameVistoriaController(this);
    final TrainingUi trainingUi = new TrainingUi(this);
    // Items no chão da instância.
    final CopyOnWriteArrayList<NetworkHelper.DroppedItemInfo> groundItems = new CopyOnWriteArrayList<>();
    // Ouro é coletado AUTOMÁTICO ao pisar no tile. Este set guarda os entityIds já
    // "reclamados" para não enviar o ItemPickupPacket repetido todo tick.
    final Set<Integer> pendingAutoPickups = Collections.synchronizedSet(new HashSet<Integer>());

    // Drop (não-ouro) mais perto ao alcance de 1 tile, -1 se nenhum.
    int nearestGroundItemId = -1;

    boolean isDead = false;
    float deathTimer = 0f;

    int selectedMobId = -1; // Entidade atualmente mirada

    final WorldLoadingController loadingController = new WorldLoadingController(this);
    private final Vector3 clickSfxPos = new Vector3();
    final GameAssetCatalog assetCatalog = new GameAssetCatalog(this);
    int configColorblind = 0;
    final WorldFloorManager floorManager = new WorldFloorManager(this);
    private final List<RenderEntity> renderQueue = new ArrayList<>();
    private final TextureRegion projFrame = new TextureRegion();

    final RavionGame game;
    NetworkHelper.CharacterInfo charInfo;
    float predictedX, predictedY;
    float visualX, visualY;
    float targetX, targetY;

    static class TeleportEffect {
        float x, y, stateTime;

        public TeleportEffect(float x, float y) {
            this.x = x;
            this.y = y;
            this.stateTime = 0;
        }
    }

    /**
     * A draw call deferred until all entities are queued, keyed by its Y for depth ordering.
     */
    static class RenderEntity implements Comparable<RenderEntity> {
        float y;
        Runnable render;

        public RenderEntity(float y, Runnable render) {
            this.y = y;
            this.render = render;
        }

        @Override
        public int compareTo(RenderEntity o) {
            // Sorts by descending Y, so entities higher on screen draw first and end up behind.
            // Collections.sort is stable, so entries with equal Y keep their queue order, which
            // puts the player (queued first) beneath a mob on the same row.
            return Float.compare(o.y, this.y);
        }
    }

    /**
     * A one-shot animation at a world point; when nativeSize is false it is drawn at 24x24,
     * centred.
     */
    static class ActiveMagic {
        boolean nativeSize;
        float x, y;
        Animation<TextureRegion> anim;
        float stateTime;

        public ActiveMagic(float x, float y, Animation<TextureRegion> anim) {
            this.x = x;
            this.y = y;
            this.anim = anim;
            this.stateTime = 0;
        }
    }

    // Volume dos efeitos: 0 quando o jogo está mudo.
    int sfxLevel() {
        return game.prefs.getBoolean("muted", false) ? 0 : configSfxVol;
    }

    @Override
    public float getVisualX() {
        return visualX;
    }

    @Override
    public float getVisualY() {
        return visualY;
    }

    @Override
    public int getPlayerTileX() {
        return playerTileX();
    }

    @Override
    public int getPlayerTileY() {
        return playerTileY();
    }

    @Override
    public int getPlayerFloor() {
        return playerFloor();
    }

    @Override
    public String getPlayerName() {
        return charInfo != null ? charInfo.name : null;
    }

    @Override
    public int getPlayerMaxHp() {
        return charInfo != null ? charInfo.maxHp : 0;
    }

    @Override
    public int getSelectedMobId() {
        return selectedMobId;
    }

    @Override
    public int getSfxLevel() {
        return sfxLevel();
    }

    @Override
    public SoundFeedbackService getSoundService() {
        return soundService;
    }

    @Override
    public SpriteBatch getBatch() {
        return game.batch;
    }

    @Override
    public ShaderProgram getHudShader() {
        return hudShader();
    }

    @Override
    public float getDigitWorldScale() {
        return digitWorldScale();
    }

    @Override
    public float getWorldScale() {
        return worldScale;
    }

    @Override
    public boolean isInSafeZone() {
        return isSafeZoneTile(playerTileX(), playerTileY());
    }

    @Override
    public int getPvpState() {
        return pvpState;
    }

    @Override
    public String getPlayerClass() {
        // With no character data, this falls back to class "KINA", level 1, max HP 0 and a null
        // name.
        return charInfo != null ? charInfo.className : "KINA";
    }

    @Override
    public int getPlayerLevel() {
        return charInfo != null ? charInfo.level : 1;
    }

    void loadAssets() {
        assetCatalog.loadAssets();
    }

    // Wrapper de textura cacheada para classes extraídas (mesmo cache dos loadAssets).
    Texture getCachedTexture(String filename) {
        return assetCatalog.getCachedTexture(filename);
    }

    void applyClassSprites(String cls) {
        assetCatalog.applyClassSprites(cls);
    }

    void changeClass(int cls) {
        assetCatalog.changeClass(cls);
    }

    @Override
    public void render(float delta) {
        FrameProfiler prof = FrameProfiler.get();
        prof.beginFrame();
        prof.beginSection(0);

        // Every early exit closes the profiler frame first.
        if (renderLoading(delta)) {
            prof.endFrame();
            return;
        }

        if (updateEntryExit(delta)) {
            prof.endFrame();
            return;
        }
        vistoriaController.overlayPacing();
        if (pressFx != null) pressFx.update();
        // Som de clique só quando o toque não caiu num slot do HUD.
        if (pressFx != null && pressFx.consumeClick(clickSfxPos) && hudSlotAt(clickSfxPos.x, clickSfxPos.y) < 0)
            playUiSfx("clique");
        // Entries pass the predicate only for the player's key (Integer.MIN_VALUE) or for ids
        // MobManager still holds. The player's body effects are fetched with that same key further
        // down.
        entityFx.update(delta, id -> id == Integer.MIN_VALUE || MobManager.get().hasMob(id));

        updateMobileKeyboard(delta);

        // The world counts as loaded once 1.5 s of frames have passed; the timer does not run
        // again after that.
        if (!isInitialWorldLoaded) {
            worldLoadTimer -= delta;
            if (worldLoadTimer <= 0)
                isInitialWorldLoaded = true;
        }
        updateSceneMusic(delta);

        // These four are clamped at zero. The counters below can end slightly negative, and their
        // tests use <= 0.
        if (cooldownAtkKina > 0) cooldownAtkKina = Math.max(0, cooldownAtkKina - delta);
        if (cooldownAtkMage > 0) cooldownAtkMage = Math.max(0, cooldownAtkMage - delta);
        if (cooldownAtkPally > 0) cooldownAtkPally = Math.max(0, cooldownAtkPally - delta);
        if (cooldownSpinKina > 0) cooldownSpinKina = Math.max(0, cooldownSpinKina - delta);

        if (cooldownAtk > 0)
            cooldownAtk -= delta;
        if (cooldownMana > 0)
            cooldownMana -= delta;
        if (cooldownHp > 0)
            cooldownHp -= delta;

        if (buttonCooldownAtk > 0)
            buttonCooldownAtk -= delta;
        if (buttonCooldownSpell > 0)
            buttonCooldownSpell -= delta;
        if (cooldownSpin > 0)
            cooldownSpin -= delta;

        // The attacking class is cleared only once both the attack and the spin cooldown have run
        // out.
        if (cooldownAtk <= 0 && cooldownSpin <= 0) {
            attackingClass = null;
        }

        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        if (isDead && deathTimer > 0) {
            deathTimer -= delta;
        }

        updateGridMovement(delta);
        MobManager.get().interpolate(delta);
        removeFarEntities(delta);

        // When charInfo is missing or its speed is not positive, 200 is used, giving 72 px/s. For
        // example, speed 250 gives 90 px/s, which is 1.5 px per frame at 60 fps.
        float currentSpeed = (charInfo != null && charInfo.speed > 0) ? charInfo.speed : 200f;
        MOVE_SPEED = currentSpeed * 0.36f;
        float moveDist = MOVE_SPEED * delta;

        // Each axis steps toward the predicted position by at most moveDist and snaps when closer
        // than one step, so the visual position never overshoots. The axes move independently, so
        // a diagonal covers moveDist on each of them.
        if (Math.abs(visualX - predictedX) < moveDist)
            visualX = predictedX;
        else
            visualX += Math.signum(predictedX - visualX) * moveDist;
        if (Math.abs(visualY - predictedY) < moveDist)
            visualY = predictedY;
        else
            visualY += Math.signum(predictedY - visualY) * moveDist;

        updatePendingJump(delta);

        if (DevLog.ON) {
            debugSafeZone();
        }

        // The camera base is truncated to whole pixels. A followed entity replaces it only when it
        // is found in MobManager; otherwise the camera stays on the player.
        int baseCamX = (int) visualX;
        int baseCamY = (int) visualY;

        // Dashboard em modo "ver": a câmera segue a entidade observada.
        if (dashboard.viewing()) {
            MobInfo tm = null;
            for (MobInfo m : MobManager.get().getAllMobs())
                if (m.entityId == dashboard.viewEntityId()) {
                    tm = m;
                    break;
                }
            dashboard.followView(delta, tm);
            if (tm != null) {
                baseCamX = (int) MobManager.get().getRenderX(tm.entityId);
                baseCamY = (int) MobManager.get().getRenderY(tm.entityId);
            }
        }

        worldMoveFx();
        worldEnv.updateBiome(delta);

        worldEnv.updateDayLight();
        if (particles == null) particles = new ParticleEngine25D();
        particles.update(delta, visualX, visualY - 10f);
        if (recipeFx == null) recipeFx = new RecipeFx();
        recipeFx.update(delta, visualX, visualY - 10f);
        worldEnv.updateWorldLife(delta);
        applyViewRange();
        // Shake offsets are read before updateShake advances the shake, so this frame uses the
        // current offsets.
        int shX = baseCamX + combatFx.shakeX(delta);
        int shY = baseCamY + combatFx.shakeY(delta);
        combatFx.updateShake(delta);

        if (worldEnv.pixelCamOn) worldEnv.endPixelCamera();

        // Fecha um alvo de mundo que tenha ficado aberto antes de desenhar o frame.
        if (worldEnv.worldTarget != null) worldEnv.worldTarget.end();

        float camX = shX, camY = shY;

        setCameraSnapped(camX, camY);

        updateGameCursor(delta);
        camera.zoom = entryZoom();
        camera.update();
        // With the minimap open, nothing else this frame is drawn: not the world, the HUD or the
        // panels.
        if (isMinimapOpen) {
            renderMinimapWindow();
            return;
        } else {
            minimapPanel.idle(delta);
        }

        if (worldEnv.playerLight != null && worldEnv.playerLight.isActive()) {
            worldEnv.playerLight.setPosition(camX, camY);
        }

        // Filtra os mapas conforme o andar atual do jogador
        MobManager.get().setCurrentFloor(playerFloor());
        floorManager.updateFloor(delta);
        VegetationRenderer.clearTouches();
        // Jogador usa um id fixo negativo na vegetação.
        if (charInfo != null && entryPlayerScale() > 0f)
            VegetationRenderer.touch(-2147483647, visualX, visualY, "left".equals(currentDir) ? -1 : 1);
        for (MobInfo m : MobManager.get().getMobs()) {
            if (charInfo != null && charInfo.name != null && charInfo.name.equalsIgnoreCase(m.mobName))
                continue; // o próprio jogador, já registrado acima
            VegetationRenderer.touch(m.entityId, MobManager.get().getRenderX(m.entityId),
                    MobManager.get().getRenderY(m.entityId), (m.direction == 2) ? -1 : 1);
        }

        worldEnv.beginWorldTarget();
        prof.beginSection(1);
        for (int i = 0; i < maps.size; i++) {
            if (mapFloor(i) != playerFloor())
                continue; // só o andar do jogador
            float mx = mapOffsetX.get(i), my = mapOffsetY.get(i);
            if (mapRenderers.get(i) instanceof VegetationRenderer)
                ((VegetationRenderer) mapRenderers.get(i))
                        .react(Gdx.graphics.getDeltaTime(), mx, my);
            // Each map has its own world offset. The camera is shifted by minus that offset for
            // the map render, then shifted back so later passes see the unshifted camera.
            camera.position.sub(mx, my, 0);
            camera.update();
            mapRenderers.get(i).setView(camera);
            mapRenderers.get(i).render();
            camera.position.add(mx, my, 0);
            camera.update();
        }

        prof.beginSection(2);
        // The world pass uses one batch session with the HUD shader, and it stays open until the
        // end after the world numbers.
        game.batch.setProjectionMatrix(camera.combined);
        game.batch.setShader(hudShader());
        game.batch.begin();
        FootShadow.frame(playerFloor() == 0);
        Relief.frame(playerFloor() == 0);
        assetCatalog.renderNpcObjects();
        routeNavigator.renderWorld(game.batch, circleTex, playerFloor());
        worldEnv.drawFaunaGround(game.batch);

        // Andando: movimento, caminho pendente ou direção do controle na tela.
        boolean padWalking = controlsPanel.walkDirection(isChatOpen || chatModal.isMiniTyping()) != null;
        // A pending path or an active on-screen pad direction keeps the walk cycle running, so it
        // does not flicker between grid steps.
        final boolean walking = isMoving || !currentPath.isEmpty() || padWalking;
        final TextureRegion frameRegion;
        if (walking) {
            stateTime += delta;
            frameRegion = "up".equals(currentDir) ? walkUp.getKeyFrame(stateTime, true)
                    : "left".equals(currentDir) ? walkLeft.getKeyFrame(stateTime, true)
                    : "right".equals(currentDir) ? walkRight.getKeyFrame(stateTime, true)
                    : walkDown.getKeyFrame(stateTime, true);
        } else {
            // Resetting the clock while idle makes the next walk start from the first frame.
            stateTime = 0f;
            frameRegion = "up".equals(currentDir) ? heroUp
                    : "left".equals(currentDir) ? heroLeft : "right".equals(currentDir) ? heroRight : heroDown;
        }

        // Marcador do destino do clique.
        if (Vector2.dst(predictedX, predictedY, targetX, targetY) >= 1f) {
            game.batch.draw(clickTex, targetX - 12, targetY - 12, 24, 24);
        }

        // Moldura do alvo selecionado.
        if (selectedMobId != -1) {
            for (MobInfo m : MobManager.get().getMobs()) {
                if (charInfo != null && charInfo.name != null && charInfo.name.equalsIgnoreCase(m.mobName)
                        || m.entityId != selectedMobId)
                    continue;
                float rx = MobManager.get().getRenderX(m.entityId);
                float ry = MobManager.get().getRenderY(m.entityId);
                if (isPlayerMob(m)) {
                    // Player mobs always use a fixed 28x28 box centred on their truncated render
                    // position.
                    float bx = (int) rx - 14;
                    float by = (int) ry - 14;
                    targetNinePatch.draw(game.batch, bx, by, 28f, 28f);
                    lockOnBox(m.entityId, bx, by, 28f, 28f);
                    break;
                }
                float mobStateTime = MobManager.get().getStateTime(m.entityId);
                boolean attacking = MobManager.get().getAttackCooldown(m.entityId) > 0;
                TextureRegion frame = MobRenderer.get()
                        .getFrame(m.textureBase, m.direction, m.isMoving, mobStateTime, attacking);
                if (frame != null) {
                    float fw = frame.getRegionWidth();
                    float fh = frame.getRegionHeight();
                    float bw = fw + 4f;
                    float bh = fh + 4f;
                    // The mob box is the frame plus 2 px on each side, anchored 14 px below the
                    // render Y. For example, a 32x32 frame at rx 100 gives a 36x36 box starting at
                    // x 82.
                    float bx = (int) rx - (int) (fw / 2f) - 2;
                    float by = (int) ry - 14;
                    targetNinePatch.draw(game.batch, bx, by, bw, bh);
                    lockOnBox(m.entityId, bx, by, bw, bh);
                }
                break;
            }
        }

        renderQueue.clear();

        nearestGroundItemId = -1;
        final float GRID = 24f; // tamanho do tile em pixels
        float curTX = predictedX / GRID, curTY = predictedY / GRID; // tile do jogador (posição predita)
        trainingUi.renderWorld(game.batch, playerFloor());
        float floorItemDistSq = Float.MAX_VALUE;
        for (NetworkHelper.DroppedItemInfo gItem : groundItems) {
            // Item positions are in tiles; multiplying by 24 gives pixels.
            float g_tile_x = gItem.x * 24f;
            float g_tile_y = gItem.y * 24f;
            NetworkHelper.ItemTemplate g_temp = game.itemTemplates.get(gItem.templateId);
            boolean _floorAutoMat = GameConfig.isGoldItem(gItem.templateId, g_temp);
            boolean _foot = gItem.z == playerFloor();
            {
                // Tile deltas come from floored coordinates on both sides. The Chebyshev distance
                // gates reach, and the squared distance picks the closest candidate: an orthogonal
                // neighbour (1) beats a diagonal one (2). On ties the earlier list entry wins,
                // because the test is strict.
                int _ddx = (int) Math.floor(curTX) - (int) Math.floor(gItem.x);
                int _ddy = (int) Math.floor(curTY) - (int) Math.floor(gItem.y);
                // Distância de Chebyshev em tiles
                int tileDistance = Math.max(Math.abs(_ddx), Math.abs(_ddy));
                float _dist2 = _ddx * (float) _ddx + _ddy * (float) _ddy;
                if (_foot && !_floorAutoMat && tileDistance <= 1 && _dist2 < floorItemDistSq)
                { // alcance de 1 tile; ouro excluído (coletado só ao pisar)
                    floorItemDistSq = _dist2;
                    nearestGroundItemId = gItem.entityId;
                }
                // Ouro: pisou no tile → coleta sem clique; o pending evita reenvio a cada tick.
                if (_foot && _floorAutoMat && tileDistance == 0 && !pendingAutoPickups.contains(gItem.entityId)) {
                    pendingAutoPickups.add(gItem.entityId);
                    NetworkHelper.ItemPickupPacket apk = new NetworkHelper.ItemPickupPacket();
                    apk.entityId = gItem.entityId;
                    game.client.sendTCP(apk);
                    Gdx.app.log("AutoPickup", "Coleta automática de Gold disparada (ID: " + gItem.entityId + ")");
                }
            }

            if (g_temp != null) {
                TextureRegion itemIcon = game.getItemTexture(g_temp.icon);
                if (itemIcon != null) {
                    drawGroundLoot(gItem, itemIcon, g_temp, g_tile_x, g_tile_y);
                    if (gItem.count > 1) {
                        String _cs = groundCount(gItem.count);
                        // Usa a fonte de dígitos quando o texto cabe nela; senão a fonte do HUD.
                        BitmapFont _fnumDig = RavionDigits.fits(_cs) ? RavionDigits.font() : null;
                        BitmapFont _fnumHud = _fnumDig != null ? null
                                : UISkin.getSkin().getFont("hp-font");
                        if (_fnumDig != null) {
                            _fnumDig.getData().setScale(RavionDigits.scale(worldScale, 0.34f));
                            _fnumDig.setColor(1f, 0.86f, 0.4f, 1f);
                            _fnumDig.draw(game.batch, _cs, g_tile_x + 1, g_tile_y + 23);
                            // The digit font is shared, so colour and scale go back to their
                            // defaults after drawing.
                            _fnumDig.setColor(Color.WHITE); // _fnumDig é compartilhada
                            _fnumDig.getData().setScale(1f);
                        } else {
                            _fnumHud.getData().setScale(0.15f);
                            _fnumHud.draw(game.batch, _cs, g_tile_x + 1, g_tile_y + 23);
                            _fnumHud.getData().setScale(1f);
                        }
                    }
                }
            }
        }
        renderQueue.add(new RenderEntity(visualY, () -> {
            int px = (int) visualX;
            int py = (int) visualY;
            // Efeito de entrada/saída: escala e eleva o sprite a partir da base.
            float entryS = entryPlayerScale();
            float entryLift = exitLift();
            // This returns before the transform is touched, so a hidden player needs no restore.
            // Past this point the finally below always puts back the saved matrix, including on
            // the early illusion return.
            if (entryS <= 0f)
                return;
            boolean effect = entryS != 1f || entryLift != 0f;
            if (effect) {
                // The transform scales the sprite about the point (px, py - 12), its bottom edge,
                // and then lifts it by entryLift. For example, with entryS 0.5 at (100, 200), the
                // sprite shrinks toward (100, 188).
                loadingController.entrySaved.set(game.batch.getTransformMatrix());
                game.batch.setTransformMatrix(loadingController.entryTmp.set(loadingController.entrySaved)
                        .translate(px, py - 12 + entryLift, 0f)
                        .scale(entryS, entryS, 1f)
                        .translate(-px, -(py - 12), 0f));
            }
            try {
            if (charInfo != null && game.spellBook.hasCondition("OUTFIT")
                    && drawIllusion(charInfo.illusionTexture, charInfo.illusionItemId,
                            px, py, illusionDir(currentDir), walking, stateTime))
                return; // ilusão desenhada no lugar do personagem
            String pClass = (charInfo != null) ? charInfo.className : "KINA";
            String[] cColors = getColorsForClass(pClass);
            final Color playerTint = conditionTint();
            Runnable drawBody = () -> {
                ensureClassSprites(charInfo.className);
            if ("MAGE".equalsIgnoreCase(charInfo.className)) {
                drawLayeredMage(px - 12, py - 12, walking);
            } else if ("KINA".equalsIgnoreCase(charInfo.className)) {
                drawLayeredKina(px - 12, py - 12, walking);
            } else if ("PALLY".equalsIgnoreCase(charInfo.className)) {
                drawLayeredPally(px - 12, py - 12, walking);
            } else {
                game.batch.draw(frameRegion, px - 12, py - 12, 24, 24);
            }
            };
            Relief.target(px, py, 24f, 24f);
            EntityFx fxPl = entityFx.peek(Integer.MIN_VALUE);
            // Desenho normal: tinta de condição + shader de cores da classe.
            Runnable drawNormalPl = () -> { if (playerTint != null) game.batch.setColor(playerTint);
                PlayerColorShader.get().begin(game.batch, shaderClass(pClass),
                        cColors[0], cColors[1], cColors[2], cColors[3]);
                try { drawBody.run(); } finally { PlayerColorShader.get().end(game.batch); game.batch.setColor(Color.WHITE); } };
            // drawHit receives the tinted, class-shaded draw and the bare body draw; the bare one
            // skips the condition tint and the colour shader.
            drawHit(fxPl, drawNormalPl, drawBody);
            } finally {
            if (effect) game.batch.setTransformMatrix(loadingController.entrySaved);
            }
        }));

        queueDeathGhosts(renderQueue, Gdx.graphics.getDeltaTime());

        combatFx.critFx.drawGround(game.batch, Gdx.graphics.getDeltaTime());
        if (particles != null) particles.drawGround(game.batch);
        if (recipeFx != null) recipeFx.drawGround(game.batch);
        drawStepFx(Gdx.graphics.getDeltaTime());
        worldEnv.drawWorldGround(game.batch);

        boolean _footOn = footShadowTex != null;
        queueFreeObjects(renderQueue, _footOn, Gdx.graphics.getDeltaTime());
        if (_footOn) {
            // The shadow shrinks with the entry scale and fades with the lift. A lift of 12 gives
            // alpha 0.5, and any lift of 24 or more hides it.
            float _se = entryPlayerScale(), _sl = exitLift();
            if (_se > 0f) FootShadow.creature(game.batch, footShadowTex,
                    visualX, visualY - 11f, 24f * _se, 24f * _se, 1f - Math.min(1f, Math.abs(_sl) / 24f));
        }
        for (MobInfo mob : MobManager.get().getMobs()) {
            // o próprio personagem nunca é desenhado como mob
            if (charInfo != null && charInfo.name != null && charInfo.name.equalsIgnoreCase(mob.mobName)) {
                // This drops the own character's entry from MobManager every frame, matching the
                // name case-insensitively.
                MobManager.get().removeMob(mob.entityId);
                continue;
            }

            float rx = MobManager.get().getRenderX(mob.entityId);
            float ry = MobManager.get().getRenderY(mob.entityId);
            float interpStateTimeRenderM = hitStopTime(mob.entityId, MobManager.get().getStateTime(mob.entityId));
            if (isPlayerMob(mob)) {
                // Foot shadows are drawn straight into the batch before the sorted queue runs, so
                // they always sit under every sprite.
                if (_footOn) FootShadow.creature(game.batch, footShadowTex, rx, ry - 11f, 24f, 24f, 1f);
                renderQueue.add(new RenderEntity(ry, () -> {
                    if (remoteIllusionActive(mob) && drawIllusion(mob.illusionTexture,
                            mob.illusionItemId, (int) rx, (int) ry, mob.direction, mob.isMoving, interpStateTimeRenderM))
                        return; // ilusão desenhada no lugar do player
                    Relief.target(rx, ry, 24f, 24f);
                    withAppear(mob.entityId, () -> drawHit(entityFx.peek(mob.entityId),
                            () -> PlayerRenderer.get().render(game.batch, mob, interpStateTimeRenderM),
                            () -> PlayerRenderer.get().renderLayersOnly(game.batch, mob, interpStateTimeRenderM)));
                }));
            } else {
                boolean isAttacking = MobManager.get().getAttackCooldown(mob.entityId) > 0;
                TextureRegion frame = MobRenderer.get().getFrame(mob.textureBase,
                        mob.direction, mob.isMoving, interpStateTimeRenderM, isAttacking);

                // A mob whose frame is null gets neither a shadow nor a queue entry this frame.
                if (frame != null) {
                    float mw = frame.getRegionWidth();
                    float mh = frame.getRegionHeight();
                    if (_footOn) FootShadow.creature(game.batch, footShadowTex, rx, ry - 11f, mw, mh, 1f);
                    EntityFx fxMob = entityFx.peek(mob.entityId);
                    Runnable drawMobBody = () -> game.batch.draw(frame, (int) rx - (int) (mw / 2f), (int) ry - 12, mw, mh);
                    Runnable drawMobNormal = () -> {
                        Relief.target(rx, ry, mw, mh);
                        drawMobBody.run();
                    };
                    RenderEntity mobEnt = new RenderEntity(ry, () ->
                            withAppear(mob.entityId, () -> drawHit(fxMob, drawMobNormal, drawMobBody)));
                    renderQueue.add(mobEnt);
                }
            }
        }

        // Ordem por Y decrescente: quem está atrás desenha primeiro.
        Collections.sort(renderQueue);
        for (RenderEntity re : renderQueue) {
            re.render.run();
        }
        Relief.clearTarget();

        // The upper vegetation layer and petals are drawn after the sorted entities, so foliage
        // overlaps them.
        for (int mi = 0; mi < maps.size; mi++)
            if (mapFloor(mi) == playerFloor() && mapRenderers.get(mi) instanceof VegetationRenderer) {
                VegetationRenderer vr = (VegetationRenderer) mapRenderers.get(mi);
                vr.drawAbove(game.batch, mapOffsetX.get(mi), mapOffsetY.get(mi), visualX, visualY);
                vr.drawPetals(game.batch, mapOffsetX.get(mi), mapOffsetY.get(mi));
            }

        worldEnv.drawFaunaAir(game.batch);

        overheadRenderer.renderHpQueue(entryPlayerScale());

        // Iterating in reverse lets remove(i) drop finished entries without skipping the next one.
        for (int i = activeMagics.size() - 1; i >= 0; i--) {
            ActiveMagic mag = activeMagics.get(i);
            mag.stateTime += Gdx.graphics.getDeltaTime();
            TextureRegion frame = mag.anim.getKeyFrame(mag.stateTime);
            if (mag.nativeSize) {
                MagicEffects.drawAnchored(game.batch, frame, mag.x, mag.y);
            } else {
                game.batch.draw(frame, mag.x - 12, mag.y - 12, 24, 24);
            }
            if (mag.anim.isAnimationFinished(mag.stateTime))
                activeMagics.remove(i);
        }

        if (magicEffects != null)
            magicEffects.renderMissiles(game.batch, delta);

        if (fxTex != null) {
            // tileId is a row-major index into a sheet of 24 px cells. For example, a sheet 240 px
            // wide has 10 columns, so tileId 23 maps to row 2, column 3, which is the region at
            // (72, 48).
            int fxCols = fxTex.getWidth() / 24; // colunas de tiles 24px na folha de FX
            for (int i = activeProjectiles.size() - 1; i >= 0; i--) {
                ActiveProjectile proj = activeProjectiles.get(i);
                proj.update(delta);
                int fr = proj.tileId / fxCols;
                int fc = proj.tileId % fxCols;
                // The first call binds the texture; the second sets the pixel rectangle within it.
                projFrame.setRegion(fxTex);
                projFrame.setRegion(fc * 24, fr * 24, 24, 24);

                // Rastro em decaimento
                if (Juice.on(Juice.Fx.PROJECTILE) && !proj.finished) {
                    // Index 0 gets alpha 0.40, index 1 gets 0.25, and every older entry gets 0.12.
                    // Drawing from the highest index down leaves index 0 on top. The alpha is
                    // scaled by Juice.k().
                    for (int ti = proj.trailN - 1; ti >= 0; ti--) {
                        float alpha = ti == 0 ? 0.40f : (ti == 1 ? 0.25f : 0.12f);
                        game.batch.setColor(1f, 1f, 1f, alpha * Juice.k());
                        game.batch.draw(projFrame, proj.trailX[ti] - 12, proj.trailY[ti] - 12, 24, 24);
                    }
                    game.batch.setColor(Color.WHITE);
                }

                game.batch.draw(projFrame, proj.currX - 12, proj.currY - 12, 24, 24);

                // A finished projectile is still drawn once at its last position before its impact
                // fires and it is removed.
                if (proj.finished) {
                    projectileImpact(proj.targetX, proj.targetY);
                    activeProjectiles.remove(i);
                }
            }
        }

        for (int i = activeTeleports.size() - 1; i >= 0; i--) {
            TeleportEffect effect = activeTeleports.get(i);
            effect.stateTime += delta;
            if (teleportAnim != null) {
                TextureRegion frame = teleportAnim.getKeyFrame(effect.stateTime);
                if (frame != null)
                    game.batch.draw(frame, effect.x - 12, effect.y - 12, 24, 24);
            }
            // Without a teleport animation, the effect is removed on its first frame.
            if (teleportAnim == null || teleportAnim.isAnimationFinished(effect.stateTime))
                activeTeleports.remove(i);
        }

        worldEnv.drawParticles(game.batch, delta);
        worldEnv.drawWorldDebug();
        worldEnv.drawAir(game.batch);
        if (particles != null) particles.drawAir(game.batch);
        if (recipeFx != null) recipeFx.drawAir(game.batch);

        drawWorldJuice(delta);
        drawPushHover();
        combatFx.critFx.draw(game.batch, delta);
        combatFx.outcomeFx.draw(game.batch, delta);
        if (!worldEnv.worldTargetActive) drawWorldNumbers(delta);
        game.batch.end();

        prof.beginSection(3);
        worldEnv.renderLights();
        worldEnv.drawAfterLight(game.batch);
        // Brilho do RecipeFx numa passada separada, sem shader.
        if (recipeFx != null && recipeFx.hasGlow()) {
            game.batch.setProjectionMatrix(camera.combined);
            game.batch.setShader(null);
            game.batch.begin();
            recipeFx.drawGlow(game.batch);
            game.batch.end();
        }
        worldEnv.endWorldTarget(delta);

        drawFloorFade(delta);

        // No frame em que o menu fecha, o HUD ainda é desenhado como se estivesse aberto.
        boolean menuClosingFrame = uiKitRenderer.menuClosingFrame();
        if (menuClosingFrame) isConfigOpen = true;
        try {
        prof.beginSection(5);
        renderHUD();
        } finally {
            if (menuClosingFrame) isConfigOpen = false;
        }
        if (hudTips != null) hudTips.update(delta);
        if (uiStage != null) uiStage.actAndDraw(delta);
        drawUiTapLayer();
        chatModal.renderMiniChat(game.batch);
        // The chat modal, guild panel and dashboard share a single batch session after the UI
        // stage has drawn.
        game.batch.begin();
        chatModal.renderChatModal();
        if (guildPanel.isOpen()) guildPanel.render();
        if (dashboard.isOpen() || dashboard.viewing()) dashboard.render(Gdx.graphics.getDeltaTime());
        game.batch.end();
        loadingController.endHudFade();
        drawEntryOverlay();

        // The colourblind setting is copied every frame before it is applied, so changes take
        // effect on the next frame.
        worldEnv.configColorblind = configColorblind; worldEnv.applyColorblind(game.batch);

        prof.endFrame();
    }
}
