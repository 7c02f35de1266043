package com.renrarel.client.screens;

import box2dLight.RayHandler;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.renrarel.client.BuildInfo;
import com.renrarel.client.RavionGame;
import com.renrarel.client.Vistoria;
import com.renrarel.client.WorldResolution;
import com.renrarel.client.effects.Juice;
import com.renrarel.client.i18n.T;
import com.renrarel.client.ui.TopCenterStack;
import com.renrarel.client.ui.UiStage;
import com.renrarel.client.ui.UiTooltip;
import com.renrarel.shared.NetworkHelper;
import com.renrarel.shared.packets.PositionCorrectionPacket;

import java.util.ArrayList;
import java.util.List;

/**
 * Game screen that owns every HUD panel and routes keyboard and scroll input to them. In each
 * handler the first branch that consumes an event ends it, so the order of the checks decides
 * which panel wins.
 */
public class MainGameScreen implements Screen, Vistoria.Target, WorldQueryContext {
    final RavionGame game;
    // Sons de efeito (sfx) e de UI desta tela.
    final SoundFeedbackService soundService = new SoundFeedbackService();

    // Render do mundo: iluminação, fauna e modos de depuração do mundo.
    final WorldEnvironmentRenderer worldEnv = new WorldEnvironmentRenderer(this);
    final UiModalManager modalManager = new UiModalManager();
    World physicsWorld;
    OrthographicCamera camera;
    ScreenViewport worldViewport;
    UiStage uiStage; // shell de UI
    ExtendViewport hudViewport; // layouts em coords lógicas 1280x720
    UiTooltip.Hud hudTips;  // tooltip única compartilhada pelo HUD
    TopCenterStack.Slot tutorialSlot; // hint do novato na pilha do topo
    PressFx pressFx; // efeito de pressionar nos botões do HUD

    float playerX;
    float playerY;
    float visualX;
    float visualY;
    boolean helperEscConsumed;

    boolean isMinimapOpen = false;
    final MinimapPanel minimapPanel = new MinimapPanel(this);

    private String shopNameInput = "";
    private boolean isEditingShopName = false;

    // Chat
    boolean isChatOpen = false;
    final ChatModal chatModal = new ChatModal(this);

    List<TeleportEffect> activeTeleports = new ArrayList<>();
    static class TeleportEffect {
        float x, y, stateTime;
        public TeleportEffect(float x, float y) { this.x = x; this.y = y; this.stateTime = 0f; }
    }

    // Menu de Configurações
    boolean isConfigOpen = false;
    /**
     * Panel shown while isConfigOpen is true. The handlers here use 4 for status, 7 for the store,
     * 8 for spells, 9 for prey, 10 for bestiary, 13 for hunt finder and 14 for the quest log.
     */
    int configMenuType = 0;
    final SpellsPanel spellsPanel = new SpellsPanel(this);
    final GmDashboardPanel dashboard = new GmDashboardPanel(this);
    final GuildPanel guildPanel = new GuildPanel(this);
    final ControlsPanel controlsPanel = new ControlsPanel(this);
    final HuntFinderPanel huntPanel = new HuntFinderPanel(this);
    final QuestLogPanel questPanel = new QuestLogPanel(this);
    final NpcChatPanel npcChat = new NpcChatPanel(this);
    final MapMarkers mapMarkers = new MapMarkers(this);
    /**
     * -1 means no ESC has cancelled a marker yet.
     */
    long markerEscFrame = -1L; // frame em que o ESC cancelou um marcador
    final PreyPanel preyPanel = new PreyPanel(this);
    final BestiaryPanel bestiaryPanel = new BestiaryPanel(this);
    final GameStorePanel gameStorePanel = new GameStorePanel(this);
    final StatusPanel statusPanel = new StatusPanel(this);
    final ImbuementPanel imbuementPanel = new ImbuementPanel(this);
    final ForgePanel forgePanel = new ForgePanel(this);
    final MarketPanel marketPanel = new MarketPanel(this);
    final RavionHelperPanel helperPanel = new RavionHelperPanel(this);
    final SocialUi socialUi = new SocialUi(this);
    final TradeWindow tradeWindow = new TradeWindow(this);
    final TrainingUi trainingUi = new TrainingUi(this);
    final WheelPanel wheelPanel = new WheelPanel(this);
    final TutorialHint tutorialHint = new TutorialHint();
    final WorldLoadingController loadingController = new WorldLoadingController(this);
    final PlayerMovementController movementController = new PlayerMovementController(this);

    void updatePendingJump(float delta) { movementController.updatePendingJump(delta); }
    void applyPositionCorrection(PositionCorrectionPacket packet) { movementController.applyPositionCorrection(packet); }

    @Override
    public void show() {
        controlsPanel.request();
        // mobile: captura a tecla BACK do Android (não fecha o app)
        Gdx.input.setCatchKey(Input.Keys.BACK, true);
        // Retoma a música ao voltar para esta tela.
        if (game.music != null) game.music.resume();
        // This adapter is later wrapped in an InputMultiplexer behind the UI stage, so it has to
        // be installed before that step.
        Gdx.input.setInputProcessor(new InputAdapter() {

            @Override
            public boolean keyTyped(char c) {
                // An open modal takes every character before any panel sees it.
                if (modalManager.keyTyped(c)) return true;
                if (dashboard.capturing()) { dashboard.keyTyped(c); return true; }
                if (guildPanel.capturing()) { guildPanel.keyTyped(c); return true; }
                if (tradeWindow.capturing()) { tradeWindow.keyTyped(c); return true; }
                if (socialUi.capturing()) { socialUi.keyTyped(c); return true; }
                // Marcadores: digitação ao criar/renomear
                if (isMinimapOpen && mapMarkers.capturing()) { mapMarkers.keyTyped(c); return true; }
                if (marketPanel.capturing()) { marketPanel.keyTyped(c); return true; }
                // The store only takes typing while its own menu (7) is open, even if it reports
                // capturing.
                if (isConfigOpen && configMenuType == 7 && gameStorePanel.capturing()) { gameStorePanel.keyTyped(c); return true; }
                if (controlsPanel.keyTyped(c)) return true;
                if (helperPanel.keyTyped(c)) return true;
                // hunt-finder captura a digitação do nome da caça
                if (isConfigOpen && configMenuType == 13 && huntPanel.capturing()) { huntPanel.keyTyped(c); return true; }
                // conversa com o NPC: digitação
                if (!isConfigOpen && npcChat.capturing()) { npcChat.keyTyped(c); return true; }
                // Control characters return false here so keyDown can handle them. Only BACKSPACE
                // has a shop-name branch there.
                if (isEditingShopName) {
                    if (c == '\b' || c == '\n' || c == '\r' || c == '\t') {
                        return false; // Deixa o keyDown cuidar disso
                    }
                    // The shop name is capped at 20 characters. Once it is full, further
                    // characters are still consumed but dropped.
                    if (shopNameInput.length() < 20) {
                        shopNameInput += c;
                    }
                    return true;
                }
                if (isChatOpen || chatModal.isMiniTyping()) {
                    return chatModal.keyTyped(c);
                }
                return false;
            }


            @Override
            public boolean keyDown(int keycode) {
                if (modalManager.keyDown(keycode)) return true;
                // BACK do Android vira ESC quando não é tratado antes
                if (keycode == Input.Keys.BACK) { if (mobileBack()) return true; keycode = Input.Keys.ESCAPE; }
                if (dashboard.keyDown(keycode)) return true;
                if (guildPanel.keyDown(keycode)) return true;
                if (tradeWindow.capturing()) {
                    if (tradeWindow.keyDown(keycode)) {
                        // Set only when this panel consumed the key, so helperEscConsumed is true
                        // only if that key was ESC.
                        helperEscConsumed = keycode == Input.Keys.ESCAPE;
                        return true;
                    }
                }
                if (socialUi.capturing()) {
                    if (socialUi.keyDown(keycode)) {
                        helperEscConsumed = keycode == Input.Keys.ESCAPE;
                        return true;
                    }
                }
                if (marketPanel.capturing()) {
                    if (marketPanel.keyDown(keycode)) {
                        helperEscConsumed = keycode == Input.Keys.ESCAPE;
                        return true;
                    }
                }
                if (isMinimapOpen) {
                    // Esc com marcação em curso cancela o marcador sem fechar o mapa.
                    if (keycode == Input.Keys.ESCAPE && mapMarkers.escape()) {
                        // The key is consumed here, so ESC only cancels the marker and leaves the
                        // map open. The frame id is recorded in markerEscFrame.
                        markerEscFrame = Gdx.graphics.getFrameId();
                        return true;
                    }
                    if (mapMarkers.capturing() && mapMarkers.keyDown(keycode)) return true;
                }
                if (controlsPanel.capturing()) {
                    if (controlsPanel.keyDown(keycode)) {
                        helperEscConsumed = keycode == Input.Keys.ESCAPE;
                        return true;
                    }
                }
                if (helperPanel.capturing()) {
                    if (helperPanel.keyDown(keycode)) {
                        helperEscConsumed = keycode == Input.Keys.ESCAPE;
                        return true;
                    }
                }
                // Loja capturando: engole tudo menos o ESC
                if (isConfigOpen && configMenuType == 7 && gameStorePanel.capturing() && keycode != Input.Keys.ESCAPE) {
                    return true;
                }
                // The hunt finder gets keys whenever its menu is open, not only while it is
                // capturing.
                if (isConfigOpen && configMenuType == 13) {
                    if (huntPanel.keyDown(keycode)) {
                        helperEscConsumed = keycode == Input.Keys.ESCAPE;
                        return true;
                    }
                }
                // conversa com o NPC: teclas + ESC fecha.
                if (!isConfigOpen && npcChat.capturing()) {
                    if (npcChat.keyDown(keycode)) {
                        helperEscConsumed = keycode == Input.Keys.ESCAPE;
                        return true;
                    }
                }
                // Wheel aberta: o teclado é engolido aqui.
                if (wheelPanel.isOpen()) return true;
                // Quick box: ENTER on empty input closes it, otherwise it sends and closes. Full
                // chat: ENTER on empty input closes it, otherwise it sends and stays open. With no
                // chat open, ENTER opens it.
                if (keycode == Input.Keys.ENTER) {
                    if (chatModal.isMiniTyping()) {
                        if (chatModal.chatInput.length() == 0) chatModal.stopMiniTyping();
                        else {
                            chatModal.sendChatMessage(); // ENTER envia e fecha a caixa
                            chatModal.stopMiniTyping();
                        }
                    } else {
                        if (isChatOpen) {
                            if (chatModal.chatInput.length() == 0) isChatOpen = false;
                            else chatModal.sendChatMessage();
                        } else chatModal.open();
                    }
                    return true;
                }

                // On an empty name BACKSPACE is not consumed here and falls through to the checks
                // below.
                if (isEditingShopName && keycode == Input.Keys.BACKSPACE && shopNameInput.length() > 0) {
                    shopNameInput = shopNameInput.substring(0, shopNameInput.length() - 1);
                    return true;
                }

                // While chat is open or typing, the chat's answer is final, so the dev keys and F3
                // below are never reached.
                if (isChatOpen || chatModal.isMiniTyping()) return chatModal.keyDown(keycode);

                // Dev: F7 liga/desliga a camada visual de conferência dos tiles vivos.
                if (keycode == Input.Keys.F7 && BuildInfo.isDev()) {
                    worldEnv.worldDebug = !worldEnv.worldDebug;
                    showStatus("Mundo vivo: " + (worldEnv.worldDebug
                        ? "tipos de tile e região (" + worldEnv.biome + "), " + worldEnv.fauna.debug()
                        : "conferência desligada"), Color.WHITE);
                    return true;
                }
                // Dev: F8 alterna o caminho do mundo: textura vs. caminho antigo.
                if (keycode == Input.Keys.F8 && BuildInfo.isDev()) {
                    worldEnv.legacyWorld = !worldEnv.legacyWorld;
                    showStatus("Mundo: " + (worldEnv.legacyWorld
                        ? "caminho antigo (direto na tela + cópias)"
                        : "textura, " + T.t(WorldResolution.labelId())), Color.WHITE);
                    return true;
                }
                // F3: a tecla só manda o pedido de debug ao servidor.
                if (keycode == Input.Keys.F3) {
                    game.client.sendTCP(new NetworkHelper.DebugToggleRequestPacket());
                    return true;
                }

                return false;
            }

            @Override
            public boolean scrolled(float amountX, float amountY) {
                // rolar conta como atividade de overlay
                markOverlayActive();

                // Only the sign of amountY is used: 3.0 and 0.2 both scroll one step, and 0
                // scrolls nothing.
                if (dashboard.isOpen() && amountY != 0) {
                    dashboard.scroll(amountY > 0 ? 1 : -1);
                    return true;
                }
                if (wheelPanel.isOpen() && wheelPanel.atelier.isOpen() && amountY != 0) {
                    wheelPanel.atelier.scroll(amountY > 0 ? 1 : -1);
                    return true;
                }
                if (guildPanel.isOpen() && amountY != 0) {
                    guildPanel.scroll(amountY > 0 ? 1 : -1);
                    return true;
                }

                if (socialUi.friendsOpen && !isConfigOpen && amountY != 0) {
                    // Returns only if the friends list used the scroll; otherwise the event
                    // continues to chat and the other panels.
                    if (socialUi.scroll(amountY > 0 ? 1f : -1f, hudViewport.unproject(
                        new Vector3(Gdx.input.getX(), Gdx.input.getY(), 0)))) return true;
                }
                if (isChatOpen && amountY != 0) {
                    Vector3 huds = hudViewport.unproject(new Vector3(Gdx.input.getX(), Gdx.input.getY(), 0));
                    if (chatModal.scrolled(amountY, huds)) return true;
                }

                // Rolagem dos painéis do menu de configurações
                if (isConfigOpen && amountY != 0) {
                    // Scrollable menus. The store scrolls only outside the wardrobe, and status
                    // only when it reports itself scrollable. Type 10 reaches the bestiary through
                    // the final else.
                    if (configMenuType == 9 || configMenuType == 10 || configMenuType == 13 || configMenuType == 14 || configMenuType == 8 ||
                        (configMenuType == 7 && !gameStorePanel.isWardrobe()) ||
                        (configMenuType == 4 && statusPanel.scrollable())) {
                        int dir = amountY > 0 ? 1 : -1;

                        if (configMenuType == 7) {
                            gameStorePanel.scroll(dir);
                        } else if (configMenuType == 4) {
                            statusPanel.scroll(dir);
                        } else if (configMenuType == 9) {
                            preyPanel.scroll(dir);
                        } else if (configMenuType == 14) {
                            questPanel.scroll(dir);
                        } else if (configMenuType == 13) {
                            huntPanel.scroll(dir);
                        } else if (configMenuType == 8) {
                            spellsPanel.scroll(dir);
                        } else {
                            bestiaryPanel.scroll(dir);
                        }
                        return true;
                    }
                }

                if (imbuementPanel.isOpen() && amountY != 0) {
                    imbuementPanel.scroll(amountY > 0 ? 1 : -1);
                    return true;
                }
                if (forgePanel.isOpen() && amountY != 0) {
                    forgePanel.scroll(amountY > 0 ? 1 : -1);
                    return true;
                }
                if (marketPanel.isOpen() && amountY != 0) {
                    marketPanel.scroll(amountY > 0 ? 1 : -1);
                    return true;
                }

                // Zoom do mapa com a roda, ancorado no cursor.
                if (isMinimapOpen && amountY != 0) {
                    minimapPanel.zoomAt(Gdx.input.getX(), Gdx.input.getY(),
                        amountY < 0 ? 1.2f : 0.8333333f);
                    return true;
                }

                return false;
            }
        });

        // The arrival effect is queued at the player's position only when the ENTRY juice effect
        // is off.
        if (!Juice.on(Juice.Fx.ENTRY)) activeTeleports.add(new TeleportEffect(playerX, playerY));
        camera = new OrthographicCamera();
        worldViewport = new ScreenViewport(camera);
        updateWorldViewport(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());

        // Inicializa o Viewport Lógico da interface gráfica
        hudViewport = new ExtendViewport(1280f, 720f);
        pressFx = new PressFx(hudViewport);
        // Stage presa a um viewport antigo é descartada e recriada.
        if (uiStage != null && uiStage.stage().getViewport() != hudViewport) {
            uiStage.dispose();
            uiStage = null;
        }
        if (uiStage == null) {
            uiStage = new UiStage(hudViewport, game.batch);
            // pilha centralizada no topo: tutorial e barras de treino
            TopCenterStack stack = new TopCenterStack(HudLayout.BARS[3] + 8f);
            tutorialSlot = (TopCenterStack.Slot) stack.push(new TopCenterStack.Slot(
                "tutorial", 680f, () -> tutorialHint.slotHeight(this))).getActor();
            stack.push(trainingUi.hudActor());
            uiStage.screen().addActor(stack);
            hudTips = new UiTooltip.Hud(uiStage.stage());
        }
        // A stage da UI vem primeiro na cadeia de input; o InputAdapter acima segue depois.
        Gdx.input.setInputProcessor(new InputMultiplexer(uiStage.stage(), Gdx.input.getInputProcessor()));

        // --- Inicializa Física ---
        physicsWorld = new World(new Vector2(0, 0), true);
        // This global light setting is applied before the ray handler is created.
        RayHandler.useDiffuseLight(true);
        worldEnv.initRayHandler(physicsWorld);

        // Loading starts before the network listeners are registered.
        startWorldLoading();

        // --- NETWORK LISTENERS ---
        loadingController.setupNetworkListeners();
    }

    // --- LOADING DO MUNDO (delegado ao WorldLoadingController) ---

    static FileHandleResolver mapResolver() {
        return WorldLoadingController.mapResolver();
    }

    void startWorldLoading() {
        loadingController.startWorldLoading();
    }

    boolean renderLoading(float delta) {
        return loadingController.renderLoading(delta);
    }

    boolean updateEntryExit(float delta) { return loadingController.updateEntryExit(delta); }
    void startExit(Runnable cmd) { loadingController.startExit(cmd); }
    float entryZoom() { return loadingController.entryZoom(); }
    float entryPlayerScale() { return loadingController.entryPlayerScale(); }
    float exitLift() { return loadingController.exitLift(); }

    void noteAppear(int id) { loadingController.noteAppear(id); }
    void withAppear(int id, Runnable action) { loadingController.withAppear(id, action); }

    boolean entryBeamActive() { return loadingController.entryBeamActive(); }
    void drawEntryBeam() { loadingController.drawEntryBeam(); }
    void drawEntryOverlay() { loadingController.drawEntryOverlay(); }
    ShaderProgram hudShader() { return loadingController.hudShader(); }
    void beginHudFade() { loadingController.beginHudFade(); }

    // --- SFX COM POSICIONAMENTO ---
    void playSfx(Sound sound) {
        soundService.playSfx(sound, sfxLevel());
    }

    /** Som de UI desta tela. */
    void playUiSfx(String name) {
        soundService.playUiSfx(name, sfxLevel());
    }

    /**
     * Toca um som na posição do evento no mapa (em tiles), relativo à
     * posição visual do jogador.
     */
    void playSfxAt(String key, float tileX, float tileY) {
        // Dividing the visual position by 24 puts it in tile units, for example 480 becomes tile
        // 20, to match tileX and tileY.
        soundService.playSfxAt(key, tileX, tileY, visualX / 24f, visualY / 24f, sfxLevel());
    }

    /** Id da spell → som da magia; null = sem som. */
    private static String spellSound(int spellId) {
        // Each listed id maps to one element sound. Any other id returns null, meaning no sound.
        switch (spellId) {
            case 7:
            case 16:
            case 37:
            case 1078:
            case 1031: case 1032:
                return "magia_fogo";
            case 12:
            case 38:
            case 48:
            case 1069:
            case 1033: case 1034: case 1039:
                return "magia_energia";
            case 21: case 51:
            case 55:
            case 17:
            case 1070:
            case 45: case 46: case 47:
            case 1037: case 1038:
                return "magia_terra";
            case 53:
            case 1079:
            case 42: case 43: case 44:
            case 1035: case 1036:
                return "magia_gelo";
            default:
                return null;
        }
    }

}
