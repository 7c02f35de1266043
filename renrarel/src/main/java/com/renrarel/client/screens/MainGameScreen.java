/*
 * Runs the in-world game screen. It holds the player's predicted, visual and target positions, the
 * loaded floor maps and the lists of live effects, and it creates many panel and controller
 * objects. Most work goes to those helpers through thin forwarding methods. Every helper gets this
 * screen in its constructor and reads or writes its package-private fields directly, so those
 * fields are shared state. show() installs the key and scroll handler behind the UI stage, builds
 * the cameras and viewports, creates the Box2D world for the ray handler, and starts world loading
 * and the network listeners. render() lets loading and the entry/exit sequence take whole frames,
 * then updates timers and positions and draws the maps, the Y-sorted sprites, the effects, the
 * lights and the HUD.
 */
package com.renrarel.client.screens;

import box2dLight.RayHandler;
import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Input.Buttons;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.maps.MapLayer;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.maps.tiled.objects.TiledMapTileMapObject;
import com.badlogic.gdx.maps.tiled.renderers.OrthogonalTiledMapRenderer;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.LongMap;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.esotericsoftware.kryonet.Listener;
import com.renrarel.client.BuildInfo;
import com.renrarel.client.DevLog;
import com.renrarel.client.RavionGame;
import com.renrarel.client.SceneMusic;
import com.renrarel.client.ScreenMode;
import com.renrarel.client.SoftKeyboard;
import com.renrarel.client.Telemetry;
import com.renrarel.client.Vistoria;
import com.renrarel.client.WorldResolution;
import com.renrarel.client.debug.FrameProfiler;
import com.renrarel.client.effects.BarTrail;
import com.renrarel.client.effects.EntityFx;
import com.renrarel.client.effects.GameCursor;
import com.renrarel.client.effects.Juice;
import com.renrarel.client.effects.MagicEffects;
import com.renrarel.client.effects.ParticleEngine25D;
import com.renrarel.client.effects.RecipeFx;
import com.renrarel.client.entities.MobManager;
import com.renrarel.client.entities.MobRenderer;
import com.renrarel.client.entities.MobSounds;
import com.renrarel.client.entities.PlayerColorShader;
import com.renrarel.client.entities.PlayerRenderer;
import com.renrarel.client.i18n.Names;
import com.renrarel.client.i18n.T;
import com.renrarel.client.ui.RavionDigits;
import com.renrarel.client.ui.TopCenterStack;
import com.renrarel.client.ui.UISkin;
import com.renrarel.client.ui.UiStage;
import com.renrarel.client.ui.UiTooltip;
import com.renrarel.client.world.Biome;
import com.renrarel.client.world.FootShadow;
import com.renrarel.client.world.FreeObjects;
import com.renrarel.client.world.MapScan;
import com.renrarel.client.world.Relief;
import com.renrarel.client.world.TilesetPixels;
import com.renrarel.client.world.VegetationRenderer;
import com.renrarel.shared.GameConfig;
import com.renrarel.shared.NetworkHelper;
import com.renrarel.shared.models.ControlsConfig;
import com.renrarel.shared.models.MobInfo;
import com.renrarel.shared.models.StaffRole;
import com.renrarel.shared.models.Vocation;
import com.renrarel.shared.packets.GMTeleportPacket;
import com.renrarel.shared.packets.MobPackets;
import com.renrarel.shared.packets.PlayerDeathPacket;
import com.renrarel.shared.packets.PositionCorrectionPacket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.IntConsumer;
import java.util.function.IntPredicate;

public class MainGameScreen implements Screen, Vistoria.Target, WorldQueryContext {

    // One-shot "teleport in" effect drawn at an entity's last position.
    static class TeleportEffect {
        /**
         * Position is a tile centre in world px. render advances stateTime each frame and drops
         * the effect once teleportAnim finishes, or at once when teleportAnim is null.
         */
        float x, y, stateTime;
        public TeleportEffect(float x, float y) {
            this.x = x; this.y = y; this.stateTime = 0f;
        }
    }

    /**
     * Position predicted for one movement sequence number. Instances are stored in pendingStates,
     * keyed by that number.
     */
    static class PredictedState {
        float x, y;
        public PredictedState(float x, float y) {
            this.x = x; this.y = y;
        }
    }

    /**
     * Coloured text message. life defaults to 4, yOffset to 0 and alpha to 1. Live instances are
     * kept in activeAnnouncements.
     */
    static class Announcement {
        public String text; public Color color; public float life = 4f; public float yOffset = 0; public float alpha = 1f;
    }

    /**
     * One animation playing at a world point, held in activeMagics until the animation finishes.
     * With nativeSize the frame is drawn anchored at its own size through
     * MagicEffects.drawAnchored; otherwise it is squeezed into a 24x24 tile centred on x, y.
     */
    static class ActiveMagic {
        float x, y; Animation<TextureRegion> anim; float stateTime;
        boolean nativeSize;
        public ActiveMagic(float x, float y, Animation<TextureRegion> anim) { this.x=x; this.y=y; this.anim=anim; this.stateTime=0; }
    }

    /**
     * Projétil em linha reta de (sx, sy) até (tx, ty), em velocidade constante. O rastro guarda as
     * últimas posições (índice 0 = a mais nova); ao chegar, encaixa no alvo, marca finished e roda
     * onHit uma única vez.
     */
    static class ActiveProjectile {
        /**
         * At 360 px per second one 24 px tile takes 1/15 s. At 60 fps each step is 6 px, so a
         * 5-tile (120 px) flight lasts 20 frames.
         */
        static final float SPEED = 360f; // px por segundo
        /**
         * Number of past positions kept. trailN counts how many of them are filled, up to this
         * limit.
         */
        static final int TRAIL = 4;
        float currX, currY, targetX, targetY;
        int tileId;
        int trailN;
        final float[] trailX = new float[TRAIL], trailY = new float[TRAIL];
        boolean finished;
        /**
         * Set to null just before it runs, so the callback fires at most once per projectile.
         */
        private Runnable onHit;

        public ActiveProjectile(float sx, float sy, float tx, float ty, int tileId) { this(sx, sy, tx, ty, tileId, null); }

        public ActiveProjectile(float sx, float sy, float tx, float ty, int tileId, Runnable onHit) {
            this.currX = sx; this.currY = sy; this.targetX = tx; this.targetY = ty;
            this.tileId = tileId; this.onHit = onHit;
        }

        /**
         * The trail is shifted before the move, so trail slot 0 holds the position from before
         * this frame's step.
         */
        void update(float delta) {
            if (finished) return;
            // A posição atual entra no rastro, empurrando as antigas uma casa para trás.
            System.arraycopy(trailX, 0, trailX, 1, TRAIL - 1);
            System.arraycopy(trailY, 0, trailY, 1, TRAIL - 1);
            trailX[0] = currX; trailY[0] = currY;
            trailN = Math.min(TRAIL, trailN + 1);
            float dx = targetX - currX, dy = targetY - currY;
            float dist = (float) Math.sqrt(dx * dx + dy * dy);
            float step = SPEED * delta;
            // Snaps to the target when this frame's step would reach or pass it, so the projectile
            // never overshoots. For example, 2 px left with a 6 px step lands exactly on the
            // target. This branch also covers dist 0, where dx / dist in the else branch would
            // divide by zero.
            if (step >= dist) {
                currX = targetX; currY = targetY;
                finished = true;
                // Copied to a local and cleared before run(). A nested update() then sees null,
                // and even if run() throws, onHit has already been cleared.
                Runnable hit = onHit;
                onHit = null;
                if (hit != null) hit.run();
            } else {
                // dx / dist and dy / dist form a unit vector, so the move is exactly step px long
                // toward the target.
                currX += dx / dist * step; currY += dy / dist * step;
            }
        }
    }

    /**
     * configMenuType tab numbers. openConfigTab, listScroller and the scroll handler in show()
     * test the same values as plain literals, so any change must be made in all of them.
     */
    static final int CFG_ANALYZER = 16;

    /**
     * Bestiary is tab 10 and prey is tab 9, matching the branches in openConfigTab.
     */
    static final int CFG_BESTIARY = 10, CFG_PREY = 9;

    static final int CFG_CONTROLS = 15;

    /**
     * Effects and display tabs. They have no branch in openConfigTab, so opening them only sets
     * and remembers the tab.
     */
    static final int CFG_EFFECTS = 17, CFG_DISPLAY = 18;

    static final int CFG_HELPER = 12, CFG_HUNT = 13, CFG_QUESTS = 14, CFG_REWARDS = 11, CFG_SPELLS = 8;

    static final float CHAT_PULSE_T = 0.8f;

    private static final float FAR_CHECK_SECONDS = 1f;

    private static final long FAR_QUIET_MS = 5000L;

    private static final float FAR_TILES = 36f;

    static final float GOLD_PULSE_T = 0.2f;

    /**
     * Quick-slot indices. Spell slots start at 0 (spellSlotPos clamps them to 0..3), the HP and
     * mana potions are 4 and 5, and the rune slot is 6.
     */
    static final int HS_SPELL0 = 0, HS_HP = 4, HS_MANA = 5;

    /**
     * Extra slots are numbered from 7 upward. quickSlotWithItem uses 7 + i for each extra slot
     * that the controls config allows.
     */
    static final int HS_EXTRA0 = 7;

    static final int HS_RUNE = 6, HS_LOCK = 99;

    private static final float MAX_VIEW = 32f;

    /**
     * Values of configMiniChat as miniChatShown reads them: 1 always shows the mini chat, 2 always
     * hides it, 0 decides by screen width.
     */
    static final int MINI_CHAT_AUTO = 0, MINI_CHAT_ON = 1, MINI_CHAT_OFF = 2;

    private static final float MINI_CHAT_MIN_WIDTH = 1000f;

    private static final float MIN_VIEW_H = 7.5f;

    private static final float MIN_VIEW_W = 13.333333f;

    /**
     * Values held by configMobNames.
     */
    static final int MOB_NAMES_ALL = 0, MOB_NAMES_NO_OVERLAP = 1, MOB_NAMES_TARGET = 2;

    static final int POP_DEPOSIT = 0, POP_WITHDRAW = 1, POP_BUY = 2, POP_SELL = 3;

    static final float RUNE_SLOT_X = 1184f;

    static final float RUNE_SLOT_Y = 288f;

    /**
     * Effect-registry id of the local player. render passes the same Integer.MIN_VALUE to
     * entityFx: it always counts as alive in entityFx.update and is the key peeked for the
     * player's hit look.
     */
    static final int SELF_FX_ID = Integer.MIN_VALUE;

    static final float SPELL_ICON_SIZE = 64f;

    static final float SPELL_ICON_INSET = 16f;

    public static final float SUP_GAP = 7.0f;

    public static final float SUP_SLOT = 83.0f;

    public static final float SUP_GRID_X = 193.5f;

    public static final int SUP_ROWS = 4;

    public static final int SUP_COLS = 10;

    /**
     * Total width of the supply grid: 10 columns of 83 px slots with 7 px gaps, minus the final
     * gap, gives 10 * 90 - 7 = 893 px.
     */
    public static final float SUP_GRID_W = SUP_COLS * (SUP_SLOT + SUP_GAP) - SUP_GAP;

    private static final float TILE_DP_MOBILE = 48f;

    private static final int TILE_PX_DESKTOP = 72;

    /**
     * World tile size in px. Most code here uses the literal 24f for the same value, and a tile
     * centre is tile * 24 + 12.
     */
    public static final float TILE_SIZE = 24f;

    /**
     * Space codes passed to menuSpace. popupCover draws the cover in space 0, the back button in
     * space 1, and then switches to space 2.
     */
    static final int UI_SPACE_HUD = 0;

    static final int UI_SPACE_NAV = 1;

    static final int UI_SPACE_CONTENT = 2;

    /**
     * Colours and night levels taken from the helper classes, so code that only holds this screen
     * can still read them.
     */
    static final Color LEVEL_GOLD = CombatFxManager.LEVEL_GOLD;

    static final Color SKILL_BLUE = CombatFxManager.SKILL_BLUE;

    static final Color SKILL_GREEN = CombatFxManager.SKILL_GREEN;

    public static final float[] NIGHT_LEVELS = WorldEnvironmentRenderer.NIGHT_LEVELS;

    // {condição, cor rgba, ícone, nome}
    private static final String[][] CONDITION_LOOK = {
            {"POISON", "00c000ff", "17", "Poisoned"}, {"FIRE", "ff9a00ff", "16", "Burning"},
            {"ENERGY", "b04cffff", "12", "Electrified"}, {"FREEZING", "70d0ffff", "44", "Freezing"},
            {"CURSED", "8b1a1aff", "39", "Cursed"}, {"DAZZLED", "ffff66ff", "40", "Dazzled"},
            {"BLEEDING", "d01818ff", "1", "Bleeding"}, {"DROWN", "3c78ffff", "26", "Drowning"},
            {"HASTE", "7cff7cff", "15", "Haste"}, {"PARALYZE", "ff5050ff", "32", "Paralyzed"},
            {"MANASHIELD", "3cbcfcff", "13", "Magic Shield"}, {"REGENERATION", "ff80c0ff", "36", "Regeneration"},
            {"FED", "8fd14fff", "36", "Well Fed"}, {"ATTRIBUTES", "ffd040ff", "49", "Strengthened"},
    };

    /**
     * Priority order for the player tint. conditionTint returns the colour of the first active
     * entry, so FIRE wins over POISON when both are active. Every name here needs a row in
     * CONDITION_LOOK, because the static block dereferences the lookup result.
     */
    private static final String[] TINT_ORDER = {
            "FIRE", "POISON", "ENERGY", "FREEZING", "CURSED", "DAZZLED", "BLEEDING", "DROWN"};

    /**
     * Parallel to TINT_ORDER. It is filled once in the static initialiser by parsing column 1 of
     * each matching CONDITION_LOOK row.
     */
    private static final Color[] TINT_COLORS = new Color[TINT_ORDER.length];

    /**
     * Blank finals like this one are assigned only in the static block, from the matching
     * GameUiKitRenderer colours.
     */
    static final Color UI_GOLD;

    static final Color UI_MUTED;

    static final Color UI_KIT_GOLD;

    static final Color UI_ACTIVE;

    static final Color UI_GREEN;

    static final Color UI_GREEN_D;

    static final Color UI_RED;

    static final Color UI_RED_D;

    Texture vignetteTex;

    Texture texBackUI;

    Texture clickTex, circleTex;

    Texture texHpNormal, texHpSuper, texHpGreater, texHpUltimate;

    Texture texHpNormalCd, texHpSuperCd, texHpGreaterCd, texHpUltimateCd;

    Texture texManaNormal, texManaSuper, texManaGreater, texManaUltimate;

    Texture texManaNormalCd, texManaSuperCd, texManaGreaterCd, texManaUltimateCd;

    Texture texAtkKina, texAtkMage, texAtkPally;

    Texture texAtkKinaCd, texAtkMageCd, texAtkPallyCd;

    Texture texIconArrow, texIconKina, texIconMage, texIconPally;

    NinePatch texGreenBtn, texRedBtn;

    Texture texGuild, texFriends, texConfigs, texPickupBtn;

    NinePatchDrawable targetNinePatch;

    Texture texNameGradient, texMessage, texNameGm, texNameVip;

    Texture texMinimapUI, texPvpDefense, texPvpKilled, texPvpInactive;

    Texture texGoldIcon;

    World physicsWorld; // Mundo BOX2D

    /**
     * show() reads playerX and playerY as the place for the entry teleport effect when the juice
     * entry effect is off.
     */
    float playerX;

    float playerY;

    float serverY;

    // The soft keyboard has been requested.
    private boolean kbShown, kbSeen, kbDismissed;

    // Current and target HUD lift while the soft keyboard is up.
    private float kbLift, kbLiftTarget;

    /**
     * HUD template ids for the rune, HP potion and mana potion slots. loadHudSlots copies them
     * from quickSlots, and saveHudSlots copies them back before saving, so a change made here
     * lasts only if saveHudSlots runs afterward.
     */
    int hudRuneTpl, hudHpPotionTpl, hudManaPotionTpl;

    float goldPulseT, chatPulseT;

    NinePatchDrawable painelNP;

    Texture mpTex;

    Texture hpTex;

    Texture expTex;

    Texture frameTex;

    Texture footShadowTex;

    Texture slotTex, slotMythicTex, slotLegendaryTex, slotEpicTex, slotRareTex;

    NinePatchDrawable slotActiveTex;

    BitmapFont menuFont;

    String statusMessage;

    /**
     * Deadline in epoch milliseconds. showStatus sets it 2000 ms ahead.
     */
    long statusMessageUntil;

    /**
     * Frame delta stored by queueFreeObjects. The cached free-object draw lambdas are built once,
     * and they read this field when they draw, so they always use the current frame's delta rather
     * than the one from when they were built.
     */
    private float freeDt;

    /**
     * Press pulse. It is set to 0.09 s on a touch and counts down each frame, so a quick tap still
     * shows the pressed cursor for a few frames.
     */
    private float cursorPressT;

    /**
     * Set by the first dispose(); later calls return at once.
     */
    private boolean disposed;

    UiStage uiStage;

    boolean tapNow;

    TopCenterStack.Slot tutorialSlot;

    long skullEndMs, skullPausedMs;

    TextureRegion skullWhite, skullRed, skullOrange, skullYellow, skullGreen, skullBlack;

    ParticleEngine25D particles;

    MagicEffects magicEffects;

    ShaderProgram nameShader;

    Sound sfxSwordHit, sfxBowHit, sfxWandHit;

    long lastHurtSfxMs;

    Animation<TextureRegion> animDeath;

    // Mage skill state
    Animation<TextureRegion> mageSkillAnim;

    Animation<TextureRegion> teleportAnim;

    Animation<TextureRegion> animDamage;

    Animation<TextureRegion> walkUp, walkDown, walkLeft, walkRight;

    Texture fxTex;

    TextureRegion heroDown, heroUp, heroLeft, heroRight;

    PressFx pressFx;

    private float sceneMusicTimer;

    RecipeFx recipeFx;

    Texture lootGlowTex;

    long goldIconFrame;

    OrthographicCamera camera;

    ExtendViewport hudViewport;

    ScreenViewport worldViewport;

    Listener networkListener;

    Texture whitePixel;

    AssetManager mapAssets;

    private FrameBuffer mapShotFbo;

    NinePatchDrawable texButtonStats;

    int rawHudW, rawHudH;

    // folha de sobreposição e as suas medidas
    Texture overSheet;

    int overW, overH, overFrameX, overFillX;

    UiTooltip.Hud hudTips;

    private NetworkHelper.ItemInfo inspectFake;

    long exerciseDummyAt;

    long lastPingSentMs, logoutSentAt, logoutRetryAt;

    long logoutBlockEndMs;

    String logoutDenyText;

    boolean helperEscConsumed;

    boolean vistoriaHudMm, vistoriaPickHunt, vistoriaPickStair;

    /**
     * Screen pixels per world px. updateWorldViewport sets it to the chosen tile size divided by
     * 24; for example, 72 px tiles give 3.
     */
    private float worldScale = 4.0f;

    /**
     * maps, mapRenderers, mapOffsetX and mapOffsetY are parallel lists. render, mapSnapshot and
     * queueFreeObjects read all four with the same index, so they must keep the same length and
     * order.
     */
    Array<TiledMap> maps = new Array<>();

    Array<OrthogonalTiledMapRenderer> mapRenderers = new Array<>();

    Array<Float> mapOffsetX = new Array<>();

    Array<Float> mapOffsetY = new Array<>();

    // Sons de efeito (sfx) e de UI desta tela.
    final SoundFeedbackService soundService = new SoundFeedbackService();

    final WorldEnvironmentRenderer worldEnv = new WorldEnvironmentRenderer(this);

    /** Entity rendering + overhead chat. */
    final EntityOverheadRenderer overheadRenderer = new EntityOverheadRenderer(this);

    /**
     * Modal stack. It gets the first chance at typed keys, key presses and the Android back
     * button.
     */
    final UiModalManager modalManager = new UiModalManager();

    final DeathModal deathModal = new DeathModal(this);

    final InboxModal inboxModal = new InboxModal(this);

    final VocationChooserModal vocationChooserModal = new VocationChooserModal(this);

    final NpcWindowManager npcWindowManager = new NpcWindowManager(this);

    final SettingsPanel settingsPanel = new SettingsPanel(this);

    final RouteNavigatorRenderer routeNavigator = new RouteNavigatorRenderer(this);

    /**
     * -1 means no step in progress. walkTo then starts the path from the predicted position
     * instead of the end of the current step.
     */
    float nextStepX = -1, nextStepY = -1;

    long sequenceCounter = 0;

    // posições previstas, indexadas pelo número de sequência
    final LinkedHashMap<Long,PredictedState> pendingStates = new LinkedHashMap<>();

    /**
     * Recomputed every frame in render as charInfo.speed * 0.36. The fallback speed of 200 gives
     * 72 px/s, which equals this starting value.
     */
    float MOVE_SPEED = 72f;

    float buttonCooldownAtk = 0;

    float buttonCooldownSpell = 0;

    // === MOVIMENTAÇÃO ===
    List<Vector2> currentPath = new ArrayList<>();

    /**
     * One of "down", "up", "left" or "right". turnTo writes it, and render picks the walk
     * animation and the idle frame from it.
     */
    String currentDir = "down";

    /**
     * Attack facing. cancelAttackAnimation sets it back to currentDir.
     */
    String atkDir = "down";

    float stateTime = 0f;

    boolean isMoving = false;

    float cooldownSpin = 0f;

    String spinStartDir = "down";

    boolean isMinimapOpen = false;

    final MinimapPanel minimapPanel = new MinimapPanel(this);

    /**
     * 0 means PvP is off. Then the cursor shows players as non-attackable and cycleTarget leaves
     * them out. pvpStateOf converts the server's level into this value.
     */
    int pvpState = 0;

    Map<String, Texture> invIcons = new HashMap<>();

    boolean isSpellSelected = false;

    private String shopNameInput = "";

    private boolean isEditingShopName = false;

    // ── Chat modal ────────────────────────────────────────────────────────────
    boolean isChatOpen = false;

    final ChatModal chatModal = new ChatModal(this);

    final MobSounds mobSounds = new MobSounds();

    final Map<String, Sound> sfxByName = new HashMap<>();

    List<TeleportEffect> activeTeleports = new ArrayList<>();

    /**
     * render reads it to gate cursor hit-testing and far-entity removal. It becomes true through
     * markWorldLoaded or the fallback countdown.
     */
    boolean isInitialWorldLoaded = false;

    /**
     * Fallback countdown. render decrements it and sets the world as loaded when it reaches 0,
     * even if markWorldLoaded was never called. markWorldLoaded sets it straight to 0.
     */
    private float worldLoadTimer = 1.5f;

    List<ActiveMagic> activeMagics = new ArrayList<>();

    List<ActiveProjectile> activeProjectiles = new ArrayList<>();

    GlyphLayout nameLayout = new GlyphLayout();

    final CombatFxManager combatFx = new CombatFxManager(this);

    final PlayerCombatController combatController = new PlayerCombatController(this);

    final PlayerAvatarRenderer avatarRenderer = new PlayerAvatarRenderer(this);

    final List<Announcement> activeAnnouncements = new ArrayList<>();

    int lastLevel = -1, lastMelee = -1, lastDist = -1, lastMagic = -1, lastDef = -1;

    final GameUiKitRenderer uiKitRenderer = new GameUiKitRenderer(this);

    // Reused cursor-projection scratch vectors for updateGameCursor().
    private final Vector3 cursorHud = new Vector3();

    private final Vector3 cursorWorld = new Vector3();

    double goldShown = -1;

    float goldIconHudX=-1, goldIconHudY=-1;

    final WorldMapCollisionManager mapCollisionManager = new WorldMapCollisionManager(this);

    /**
     * Same map object as the helper's field, so writing through either name changes the same data.
     */
    final IdentityHashMap<TiledMap, MapScan> mapScans = mapCollisionManager.mapScans;

    final Set<Integer> invNew = uiKitRenderer.invNew;

    int currentBestHpId = -1, currentBestManaId = -1;

    int moveSource = -1;

    int slotMenuSlot = -1;

    int justTouchedPointer = -1;

    final QuickSlotBarController quickSlots = new QuickSlotBarController(this);

    int slotPickPreset = 0;

    int slotPickRuneTpl = 0;

    int shownBestHpTpl = -1;

    int shownBestManaTpl = -1;

    int bestHpTplShown = -1;

    int bestMpTplShown = -1;

    float hudSlotAlpha = 1f;

    /**
     * The per-class timers are clamped at 0 in render. cooldownAtk is only decremented while it is
     * positive, so it can end slightly below zero.
     */
    float cooldownAtk = 0f, cooldownAtkKina = 0f, cooldownAtkMage = 0f, cooldownAtkPally = 0f;

    float cooldownSpinKina = 0f;

    /**
     * render clears it once both cooldownAtk and cooldownSpin have run out.
     */
    String attackingClass = null;

    float cooldownMana = 0f, cooldownHp = 0f;

    float lastAutoHitTime = 0f;

    boolean isConfigOpen = false, configLoaded = false;

    /**
     * Loaded from prefs in the constructor, with defaults 3, 3 and 2.
     */
    int configMusicVol = 3, configSfxVol = 3, configAmbientVol = 2;

    boolean configPvpWarning = true, configBloodEffects = true, configLocalChat = true, configServerChat = true;

    boolean configPartyChat = true, configGuildChat = true, configPrivateChats = true;

    boolean configShowFpsPing = false;

    // Tab numbers: 4 status, 7 store, 8 spells, 9 prey, 10 bestiary, 11 rewards,
    // 12 helper, 13 hunt, 14 quests, 16 analyzer.
    final MenuSections menuSectionsNav = new MenuSections(ScreenMode.available());

    /**
     * Profile index last set through setJuiceProfile, which also applies and saves it.
     */
    int configJuice = 0;

    final EntityFx.Registry entityFx = new EntityFx.Registry();

    int configMenuType = 0;

    final SpellsPanel spellsPanel = new SpellsPanel(this);

    final EffectsPanel effectsPanel = new EffectsPanel(this);

    final DisplayPanel displayPanel = new DisplayPanel(this);

    final AnalyzerPanel analyzerPanel = new AnalyzerPanel(this);

    final GmDashboardPanel dashboard = new GmDashboardPanel(this);

    /** Guild panel. */
    final GuildPanel guildPanel = new GuildPanel(this);

    final DragScroll dragScroll = new DragScroll();

    final ScrollBars scrollBars = new ScrollBars(this);

    final ControlsPanel controlsPanel = new ControlsPanel(this);

    final HudLayout hudLayout = new HudLayout(this, controlsPanel);

    /** Hunt Finder panel. */
    final HuntFinderPanel huntPanel = new HuntFinderPanel(this);

    /** Quest log panel. */
    final QuestLogPanel questPanel = new QuestLogPanel(this);

    final NpcChatPanel npcChat = new NpcChatPanel(this);

    final MapMarkers mapMarkers = new MapMarkers(this);

    /**
     * Frame id of the Escape that cancelled a map marker. -1 until that happens.
     */
    long markerEscFrame = -1;

    /**
     * Template shown by renderTemplateInspect. The method draws nothing when no template has this
     * id.
     */
    int inspectTemplateId = 0;

    /** Prey panel. */
    final PreyPanel preyPanel = new PreyPanel(this);

    /** Rewards panel. */
    final RewardsPanel rewardsPanel = new RewardsPanel(this);

    /** Bestiary panel. */
    final BestiaryPanel bestiaryPanel = new BestiaryPanel(this);

    /** Store panel. */
    final GameStorePanel gameStorePanel = new GameStorePanel(this);

    final OutfitPanel outfitPanel = new OutfitPanel(this);

    final VaultPanel vaultPanel = new VaultPanel(this);

    final InventoryPanel inventoryPanel = new InventoryPanel(this);

    /** Payment panel. */
    final StorePaymentPanel storePanel = new StorePaymentPanel(this);

    final TemplePanel templePanel = new TemplePanel(this);

    /** Status panel. */
    final StatusPanel statusPanel = new StatusPanel(this);

    final TravelPanel travelPanel = new TravelPanel(this);

    /** Imbuement panel. */
    final ImbuementPanel imbuementPanel = new ImbuementPanel(this);

    /** Forge panel. */
    final ForgePanel forgePanel = new ForgePanel(this);

    /** Player market. */
    final MarketPanel marketPanel = new MarketPanel(this);

    /** Ravion Helper panel. */
    final RavionHelperPanel helperPanel = new RavionHelperPanel(this);

    private final GameVistoriaController vistoriaController = new GameVistoriaController(this);

    final SocialUi socialUi = new SocialUi(this);

    final TradeWindow tradeWindow = new TradeWindow(this);

    final TrainingUi trainingUi = new TrainingUi(this);

    /**
     * -1 means not following anyone. setFollowEntity clears the path when stopping and clears the
     * target when starting.
     */
    int followEntityId = -1;

    final WheelPanel wheelPanel = new WheelPanel(this);

    int slotPickSpellId = 0;

    int runeTargetInstanceId = -1;

    Color statusMessageColor = Color.WHITE;

    final Color statusTmpColor = new Color();

    boolean logoutPending = false;

    /**
     * Scratch list, preallocated for 256 entries. FreeObjects.query fills it with visible object
     * indices, once for each map.
     */
    private final IntArray freeVisible = new IntArray(256);

    /**
     * Reused result of conditionTint. The colour it returns is overwritten on the next call.
     */
    private final Color tintOut = new Color();

    final GameHudRenderer hudRenderer = new GameHudRenderer(this);

    final CombatAlertBanner alertBanner = new CombatAlertBanner();

    final TutorialHint tutorialHint = new TutorialHint();

    boolean clickToTeleport = false;

    /**
     * Copy-on-write list: every iteration sees a snapshot, so adding or removing NPCs during a
     * loop in render or the cursor code does not throw.
     */
    final List<NetworkHelper.NpcInfo> worldNpcs = new CopyOnWriteArrayList<>();

    final Map<String, Texture> npcTextures = new HashMap<>();

    boolean isNpcWindowOpen = false;

    int pendingNpcInteractId = -1; // Rastreador de requisição do NPC

    /**
     * Mob names as first received, keyed by entity id. retranslateMobs rebuilds display names from
     * them, and despawnEntity removes the entry.
     */
    final Map<Integer, String> mobEnglish = new ConcurrentHashMap<>();

    int pendingDummyId = -1;

    int exerciseDummyId = -1;

    int pendingActionX = -1, pendingActionY = -1;

    NetworkHelper.NpcShopDataPacket currentNpcData = null; // Dados da loja atual

    int npcSelectedTab = 0;

    int npcItemPage = 0; // Paginação dos itens

    Object npcSelectedItem = null;

    /**
     * Copy-on-write, like worldNpcs. render iterates it every frame to draw loot and find the
     * nearest pickup.
     */
    final CopyOnWriteArrayList<NetworkHelper.DroppedItemInfo> groundItems = new CopyOnWriteArrayList<>();

    /**
     * Ids of gold items already requested by stepping on them. render checks this set before
     * sending, so each item is requested only once. The synchronised wrapper locks each single
     * call.
     */
    final Set<Integer> pendingAutoPickups = Collections.synchronizedSet(new HashSet<>());

    // id do item no chão mais próximo (alvo do botão Pickup)
    int nearestGroundItemId = -1;

    boolean isDead = false;

    float deathTimer = 0f;

    PlayerDeathPacket lastDeathPacket = null;

    /**
     * -1 means no target. setHelperTarget changes it only for positive ids, and clears it while
     * standing in a safe zone.
     */
    int selectedMobId = -1;

    int lastMobTileX = -1, lastMobTileY = -1;

    final GamePacketHandler packetHandler = new GamePacketHandler(this);

    final WorldLoadingController loadingController = new WorldLoadingController(this);

    final PlayerMovementController movementController = new PlayerMovementController(this);

    /**
     * Same set as the movement controller's, so both names see the same teleport tiles.
     */
    final Set<Long> teleportTiles = movementController.teleportTiles;

    /**
     * While this is non-null, removeFarEntities skips its check.
     */
    PositionCorrectionPacket pendingJump = null;

    static {
        // Static fields initialise in source order, so TINT_ORDER and CONDITION_LOOK already exist
        // here. A TINT_ORDER name missing from CONDITION_LOOK would make conditionLook return null
        // and throw during class initialisation.
        for (int i = 0; i < TINT_ORDER.length; i++)
            TINT_COLORS[i] = Color.valueOf(conditionLook(TINT_ORDER[i])[1]);
        // These blank finals can only be assigned in a static initialiser, so they are copied from
        // GameUiKitRenderer here.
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

    // ── Movement streaming ────────────────────────────────────────────────────
    NetworkHelper.CharacterInfo charInfo;

    /**
     * predictedX/Y feeds tile lookups, targeting and distances. visualX/Y is where the player is
     * drawn, and render moves it toward the predicted position at MOVE_SPEED. targetX/Y is the
     * click destination, whose marker render draws while it is at least 1 px away.
     */
    float predictedX, predictedY, visualX, visualY, serverX, targetX, targetY;

    /**
     * Deferred draw call with its sort Y. compareTo reverses the natural order, so
     * Collections.sort puts larger Y first: a sprite at y 300 is drawn before one at y 120 and
     * ends up underneath it.
     */
    static class RenderEntity implements Comparable<RenderEntity> {
        float y;
        Runnable render;
        public RenderEntity(float y, Runnable render) { this.y = y; this.render = render; }
        @Override
        public int compareTo(RenderEntity o) {
            return Float.compare(o.y, this.y); // Inverted so larger Y renders first (background)
        }
    }

    float pendingJumpTime = 0f;

    /**
     * pressFx.consumeClick fills this with the click's HUD position. render uses it to skip the
     * click sound over HUD slots.
     */
    private final Vector3 clickSfxPos = new Vector3();

    final GameAssetCatalog assetCatalog = new GameAssetCatalog(this);

    final Map<TiledMap, List<TiledMapTileMapObject>> npcObjectCache = assetCatalog.npcObjectCache;

    final GlyphLayout dmgTailLayout = new GlyphLayout();

    final GlyphLayout hudDigitLayout = new GlyphLayout();

    final BarTrail hudHpTrail = new BarTrail();

    final BarTrail hudMpTrail = new BarTrail();

    /**
     * render copies it into worldEnv every frame before applying the colourblind filter.
     */
    int configColorblind = 0;

	/** Mini chat mode: 1 = always shown, 2 = hidden, 0 = auto by screen width. */
    int configMiniChat = 0;

    /**
     * Holds one of the MOB_NAMES_* values.
     */
    int configMobNames = 0;

    float supQtyScale = 1.4f;

    final Matrix4 menuIdentity = uiKitRenderer.menuIdentity;

    /**
     * Collects frame time for removeFarEntities' once-per-second check.
     */
    private float farCheckTimer = 0f;

    /**
     * HUD Y of the last tap, 720 before any tap. updateMobileKeyboard lifts the HUD by max(0, 464
     * - this), so the default gives no lift.
     */
    private float lastTapHudY = 720f;

    /**
     * Same caches as the collision manager's, so clearing them through either name clears both.
     */
    final HashMap<Long, Boolean> safeZoneCache = mapCollisionManager.safeZoneCache;

    final LongMap<Boolean> terrainBlockedCache = mapCollisionManager.terrainBlockedCache;

    final Map<Integer, int[]> itemWear = mapCollisionManager.itemWear;

    final WorldFloorManager floorManager = new WorldFloorManager(this);

    final TreeMap<Integer, String> floorFiles = floorManager.floorFiles;

    final Map<Integer, World> floorWorlds = floorManager.floorWorlds;

    final Map<Integer, Integer> floorWorldGen = floorManager.floorWorldGen;

    /**
     * -1 matches no real mode, so the first applyViewRange call always rebuilds the viewport.
     */
    private int appliedViewRange = -1;

    /**
     * Reused every frame: render clears it, fills it, sorts it and runs each entry.
     */
    private final List<RenderEntity> renderQueue = new ArrayList<>();

    /**
     * Scratch region. render points it at each projectile's cell in fxTex before drawing.
     */
    private final TextureRegion projFrame = new TextureRegion();

    /**
     * Runs before show(). It sets up player-level state only; cameras, input and loading are
     * created later in show().
     */
    public MainGameScreen(RavionGame game, NetworkHelper.CharacterInfo charInfo) {
        this.game = game;
        this.charInfo = charInfo;
        // MobManager is a shared singleton, so this clears any mobs still held from an earlier
        // session before new ones are added.
        MobManager.get().clear(); 
        Telemetry.onWorldEntered(game);

        this.configMusicVol = game.prefs.getInteger("configMusicVol", 3);
        this.configSfxVol = game.prefs.getInteger("configSfxVol", 3);
        this.configAmbientVol = game.prefs.getInteger("configAmbientVol", 2);
        
        PlayerRenderer.get().init(game);
        initOutfitColors();
        
        // Tile to world px: tile * 24 + 12 is the tile centre. For example, tile (10, 5) gives
        // (252, 132).
        float startX = (charInfo.x * 24f) + 12f;
        float startY = (charInfo.y * 24f) + 12f;
        // All positions start equal, so nothing eases on the first frame and no destination marker
        // is drawn.
        this.predictedX = startX; this.predictedY = startY;
        this.visualX = startX; this.visualY = startY;
        this.serverX = startX;
        this.targetX = startX; this.targetY = startY;
    }

    // Marks the initial world as loaded and ends the post-load timer.
    void markWorldLoaded() {
        // Setting worldLoadTimer to 0 as well keeps render's fallback countdown from running any
        // further.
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
        // Platforms without custom cursor support skip all of this. With the cursor effect off,
        // the system arrow is restored every frame.
        if (!GameCursor.supported()) return;
        if (!Juice.on(Juice.Fx.CURSOR)) { GameCursor.system(); return; }

        // Press pulse decays locally.
        if (Gdx.input.justTouched()) cursorPressT = 0.09f;
        else cursorPressT = Math.max(0f, cursorPressT - dt);
        // The pressed look holds while the short pulse lasts or while the left mouse button is
        // down.
        boolean pressHeld = cursorPressT > 0f || Gdx.input.isButtonPressed(Buttons.LEFT);

        // hover codes as passed to GameCursor.set: 0 nothing, 1 attackable creature, 2 a player
        // while PvP is off or a usable action tile, 3 an NPC.
        boolean onHud = false;
        int hover = 0;
        boolean onMob = false;
        // No hit-testing until the world is loaded and a character exists, and none while the
        // config menu is open.
        boolean playable = !isConfigOpen && isInitialWorldLoaded && charInfo != null;
        if (playable) {
            cursorHud.set(Gdx.input.getX(), Gdx.input.getY(), 0f);
            hudViewport.unproject(cursorHud);
            // The pointer counts as on the HUD when hudSlotAt finds a slot (a non-negative index).
            // The world under the HUD is not tested then.
            onHud = hudSlotAt(cursorHud.x, cursorHud.y) >= 0;
            if (!onHud) {
                cursorWorld.set(Gdx.input.getX(), Gdx.input.getY(), 0f);
                camera.unproject(cursorWorld);
                for (MobInfo mi : mobsUnderClick(cursorWorld.x, cursorWorld.y)) {
                    if (mi.dead) continue;
                    // The player's own entry is skipped, matched by name without regard to case.
                    if (charInfo.name != null && charInfo.name.equalsIgnoreCase(mi.mobName)) continue;
                    // Only the first living entity that is not the player counts. onMob is true
                    // only when it is an attackable creature that is also the current target.
                    hover = isPlayerMob(mi) && pvpState == 0 ? 2 : 1;
                    onMob = hover == 1 && mi.entityId == selectedMobId;
                    break;
                }
                // No mob under the cursor: an NPC, an open action tile, or nothing interactable.
                if (hover == 0) {
                    for (NetworkHelper.NpcInfo n : worldNpcs) {
                        if (n.z != playerFloor()) continue;
                        // An NPC matches within ±24 px of its tile centre, a 48 px square that
                        // reaches halfway into each neighbouring tile. Only NPCs on the player's
                        // floor are tested.
                        if (Math.abs(cursorWorld.x - (n.x * 24f + 12f)) <= 24f
                                && Math.abs(cursorWorld.y - (n.y * 24f + 12f)) <= 24f) {
                            hover = 3;
                            break;
                        }
                    }
                    // Math.floor maps negative coordinates to the tile below zero. A plain (int)
                    // cast would round -5 toward 0 and give the wrong tile.
                    if (hover == 0
                            && isUsableActionAt((int) Math.floor(cursorWorld.x / 24f),
                                    (int) Math.floor(cursorWorld.y / 24f))) {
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
        return charInfo != null && "PALLY".equalsIgnoreCase(charInfo.className);
    }

    /**
     * Takes the template ids the controller just loaded and copies them into this screen's fields.
     */
    void loadHudSlots() {
        quickSlots.loadHudSlots();
        hudHpPotionTpl = quickSlots.hudHpPotionTpl;
        hudManaPotionTpl = quickSlots.hudManaPotionTpl;
        hudRuneTpl = quickSlots.hudRuneTpl;
    }

    /**
     * Writes this screen's fields into the controller first, so edits made here are the ones that
     * get saved.
     */
    void saveHudSlots() {
        quickSlots.hudHpPotionTpl = hudHpPotionTpl;
        quickSlots.hudManaPotionTpl = hudManaPotionTpl;
        quickSlots.hudRuneTpl = hudRuneTpl;
        quickSlots.saveHudSlots();
    }

    /**
     * Order matters: the controller applies the new controls first, and then the HUD template ids
     * are read back from it.
     */
    void onControlsLoaded() {
        quickSlots.onControlsLoaded();
        loadHudSlots();
    }

    void giveNewDefaultKeys() {
        quickSlots.giveNewDefaultKeys();
    }

    // Targets the nearest attackable mob in reach; repeated calls step to the next one
    // by distance. Does nothing while the player stands on a safe-zone tile.
    void cycleTarget() {
        if (charInfo == null) return;
        // Uses the predicted position, so targeting follows where the client believes the player
        // is.
        int ptx = (int) Math.floor(predictedX / 24f), pty = (int) Math.floor(predictedY / 24f);
        if (isSafeZoneTile(ptx, pty)) return;
        java.util.List<MobInfo> cands = new java.util.ArrayList<>();
        for (MobInfo mi : MobManager.get().getMobs()) {
            // Dead mobs and mobs with no HP are never candidates.
            if (mi.dead || mi.hp <= 0) continue;
            if (isSafeZoneTile((int) mi.x, (int) mi.y)) continue;
            if (isPlayerMob(mi) && !(pvpState != 0 && (charInfo.name == null
                    || !charInfo.name.equalsIgnoreCase(mi.mobName)))) continue; // players only with PvP on, never self
            float ddx = mi.x * 24f + 12f - predictedX, ddy = mi.y * 24f + 12f - predictedY;
            // Reach is 288 px, which is 12 tiles. The squares are compared, so no square root is
            // needed.
            if (ddx * ddx + ddy * ddy > 288f * 288f) continue;
            cands.add(mi);
        }
        // Without candidates the current target is kept, even if it is out of reach.
        if (cands.isEmpty()) return; // nothing in reach: keep the target, don't clear it
        // Sorted nearest first by squared distance from the predicted position.
        cands.sort((a, b) -> Float.compare(
                Vector2.dst2(a.x * 24f, a.y * 24f, predictedX, predictedY),
                Vector2.dst2(b.x * 24f, b.y * 24f, predictedX, predictedY)));
        // Already locked one of them → step to the next; else lock the nearest.
        int idx = 0;
        // idx is one past the current target's position. With 3 candidates and the target at index
        // 2, idx 3 % 3 wraps back to the nearest. If the current target is not a candidate, idx
        // stays 0 and the nearest is chosen.
        for (int i = 0; i < cands.size(); i++) if (cands.get(i).entityId == selectedMobId) { idx = i + 1; break; }
        // setHelperTarget also plays the lock-on effect whenever the target id changes.
        setHelperTarget(cands.get(idx % cands.size()).entityId);
    }

    // Sets the Juice profile and persists it immediately.
    void setJuiceProfile(int profile) {
        configJuice = profile;
        Juice.setProfile(profile);
        Juice.save(game.prefs);
    }

    void saveJuice() {
        Juice.save(game.prefs);
    }

    // Forwarders to QuickSlotBarController.
    void equipPotionToHud(NetworkHelper.ItemTemplate tpl) { quickSlots.equipPotionToHud(tpl); }

    void startItemPick(NetworkHelper.ItemTemplate tpl) { quickSlots.startItemPick(tpl); }

    /**
     * Case-insensitive match on the template type. A null template is never a potion.
     */
    static boolean isPotion(NetworkHelper.ItemTemplate template) {
        return template != null && "POTION".equalsIgnoreCase(template.type);
    }

    // ── Quick slots (delegated to the quick-slot bar controller) ─────────────
    boolean slotHasContent(int slot) { return quickSlots.slotHasContent(slot); }

    int[] slotContent(int slot) { return quickSlots.slotContent(slot); }

    void clearSlotContent(int slot) { quickSlots.clearSlotContent(slot); }

    boolean setPickContent(int[] content) { return quickSlots.setPickContent(content); }

    void startSlotMove(int slot, boolean fromPicker) { quickSlots.startSlotMove(slot, fromPicker); }

    void finishSlotMove(int from, int to, int mode) { quickSlots.finishSlotMove(from, to, mode); }

    void beginSlotPress(int slot, int pointer, float x, float y) { quickSlots.beginSlotPress(slot, pointer, x, y); }

    void useHudSlot(int slot) { quickSlots.useHudSlot(slot); }

    void pollSlotPress(float delta) { quickSlots.pollSlotPress(delta); }

    void dropSlotDrag(int slot, int pointer, float x, float y) { quickSlots.dropSlotDrag(slot, pointer, x, y); }

    boolean slotTapTakenThisFrame() { return quickSlots.slotTapTakenThisFrame(); }

    void drawSlotDrag() { quickSlots.drawSlotDrag(); }

    void openSlotMenu(int slot) { quickSlots.openSlotMenu(slot); }

    float[] slotMenuBtn(int index) { return quickSlots.slotMenuBtn(index); }

    void drawSlotMenu() { quickSlots.drawSlotMenu(); }

    boolean pickTap(int index) { return quickSlots.pickTap(index); }

    void handleSlotMenuTap(Vector3 touch) { quickSlots.handleSlotMenuTap(touch); }

    void equipRuneToHud(NetworkHelper.ItemTemplate template) { quickSlots.equipRuneToHud(template); }

    void outlineAllSlots() { quickSlots.outlineAllSlots(); }

    static int slotElem(int slot) { return QuickSlotBarController.slotElem(slot); }

    float[] hudSlotBase(int slot) { return quickSlots.hudSlotBase(slot); }

    float[] hudSlotRect(int slot) { return quickSlots.hudSlotRect(slot); }

    void hudElem(int elem) { quickSlots.hudElem(elem); }

    /**
     * Returns a slot index, or a negative value when the point is over no slot: callers here test
     * >= 0 or < 0.
     */
    int hudSlotAt(float x, float y) { return quickSlots.hudSlotAt(x, y); }

    void hudGroupReset() { quickSlots.hudGroupReset(); }

    void useExtraSlot(int slot) { quickSlots.useExtraSlot(slot); }

    boolean fixedOverride(int slot) { return quickSlots.fixedOverride(slot); }

    void setFixedContent(int slot, int type, int id) { quickSlots.setFixedContent(slot, type, id); }

    void useFixedContent(int slot) { quickSlots.useFixedContent(slot); }

    void useSlotContent(int type, int id) { quickSlots.useSlotContent(type, id); }

    void usePresetSlot(int preset) { quickSlots.usePresetSlot(preset); }

    TextureRegion presetIcon(int preset) { return quickSlots.presetIcon(preset); }

    TextureRegion slotContentIcon(int type, int id) { return quickSlots.slotContentIcon(type, id); }

    String slotContentName(int type, int id) { return quickSlots.slotContentName(type, id); }

    void usePotionSlot(boolean mana) { quickSlots.usePotionSlot(mana); }

    void pollTouches() { quickSlots.pollTouches(); }

    int lockHoldPointer(int pointer) { return quickSlots.lockHoldPointer(pointer); }

    boolean lockActive() { return quickSlots.lockActive(); }

    void clearSpellSlot(int slot) { quickSlots.clearSpellSlot(slot); }

    /** Face direction 0 down, 1 up, 2 left, 3 right and tell the server. */
    void turnTo(int direction) {
        // Values outside 0..3 are ignored: the facing stays the same and no packet is sent.
        if (direction >= 0 && direction <= 3) {
            currentDir = direction == 0 ? "down" : direction == 1 ? "up" : direction == 2 ? "left" : "right";
            NetworkHelper.TurnPacket packet = new NetworkHelper.TurnPacket();
            packet.direction = direction;
            game.client.sendTCP(packet);
        }
    }

    /** Turn along the dominant axis toward a world point. */
    void turnToward(float targetX, float targetY) {
        float dx = targetX - predictedX, dy = targetY - predictedY;
        // Within 1 px on both axes there is no clear direction, so the facing is kept.
        if (Math.abs(dx) < 1f && Math.abs(dy) < 1f) return;
        // A tie favours the horizontal axis: dx 5 and dy -5 turn right (3), while dx 2 and dy -5
        // turn down (0).
        turnTo(Math.abs(dx) >= Math.abs(dy) ? (dx > 0f ? 3 : 2) : (dy > 0f ? 1 : 0));
    }

    /** The selected mob, or null when none is selected or it is dead. */
    MobInfo selectedTarget() {
        if (selectedMobId == -1) return null;
        for (MobInfo mob : MobManager.get().getMobs()) {
            // Stops at the first matching id; a dead match returns null instead of searching
            // further.
            if (mob.entityId == selectedMobId) return mob.dead ? null : mob;
        }
        return null;
    }

    static boolean hudUsable(NetworkHelper.ItemInfo item, int slot) { return QuickSlotBarController.hudUsable(item, slot); }

    NetworkHelper.ItemInfo firstOfTemplate(int templateId) { return quickSlots.firstOfTemplate(templateId); }

    int countOfTemplate(int templateId) { return quickSlots.countOfTemplate(templateId); }

    void drawRuneSlot() { quickSlots.drawRuneSlot(); }

    void useRuneSlot() { quickSlots.useRuneSlot(); }

    void useRuneOnTargetOrPick(NetworkHelper.ItemInfo rune) { quickSlots.useRuneOnTargetOrPick(rune); }

    boolean drawRuneCooldown(float x, float y, NetworkHelper.ItemTemplate template) {
        return quickSlots.drawRuneCooldown(x, y, template);
    }

    /**
     * Sets every attack and spin timer to 0, clears the attacking class, and points the attack
     * facing back along the movement facing.
     */
    void cancelAttackAnimation() {
        cooldownAtk = 0f;
        cooldownAtkKina = 0f;
        cooldownAtkMage = 0f;
        cooldownAtkPally = 0f;
        cooldownSpin = 0f;
        cooldownSpinKina = 0f;
        attackingClass = null;
        atkDir = currentDir;
    }

    /** The scroll handler of the open scrollable panel, or null. */
    IntConsumer listScroller() {
        // The first open owner wins, in this order: dashboard, guild, then the config tabs by
        // configMenuType, then imbuement, forge and market. Tab 7 gives no scroller while the
        // payment panel or the wardrobe is showing, and tab 4 only when the status panel can
        // scroll.
        if (dashboard.isOpen()) return dashboard::scroll;
        if (guildPanel.isOpen()) return guildPanel::scroll;
        if (isConfigOpen) {
            if (configMenuType == 7) return !storePanel.isOpen() && !gameStorePanel.isWardrobe() ? gameStorePanel::scroll : null;
            if (configMenuType == 4) return statusPanel.scrollable() ? statusPanel::scroll : null;
            if (configMenuType == 9) return preyPanel::scroll;
            if (configMenuType == 10) return bestiaryPanel::scroll;
            if (configMenuType == 13) return huntPanel::scroll;
            if (configMenuType == 14) return questPanel::scroll;
            if (configMenuType == 8) return spellsPanel::scroll;
        }
        if (imbuementPanel.isOpen()) return imbuementPanel::scroll;
        if (forgePanel.isOpen()) return forgePanel::scroll;
        return marketPanel.isOpen() ? marketPanel::scroll : null;
    }

    Collection<NetworkHelper.ItemTemplate> allItemTemplates() {
        return game.itemTemplates.values();
    }

    void uiItemIcon(int templateId, float x, float y, float size) {
        NetworkHelper.ItemTemplate template = game.itemTemplates.get(templateId);
        // Draws nothing for an unknown template, a template without an icon, or an icon the game
        // cannot resolve. The batch must already be inside begin().
        TextureRegion region = template != null && template.icon != null ? game.getItemTexture(template.icon) : null;
        if (region != null) game.batch.draw(region, x, y, size, size);
    }

    boolean isStaffClient() {
        // False without a character; the role check itself is done by StaffRole.
        return charInfo != null && StaffRole.isStaff(charInfo.role);
    }

    boolean staffCan(StaffRole.Perm perm) {
        return charInfo != null && StaffRole.can(charInfo.role, perm);
    }

    Vector3 hudUnproject(Vector3 vector) { return hudViewport.unproject(vector); }

    boolean onAndroid() { return game.onAndroid(); }

    String storeClassCategory() {
        // Anything normClass does not map to MAGE or PALLY, including a null class, falls into the
        // Knight category.
        String cls = normClass(charInfo != null ? charInfo.className : null);
        if ("MAGE".equals(cls)) return "Mage";
        if ("PALLY".equals(cls)) return "Paladin";
        return "Knight";
    }

    void openHudEditor() {
        // Closes the config menu and the chat before the HUD editor opens.
        isConfigOpen = false;
        isChatOpen = false;
        hudLayout.openEditor();
    }

    StorePaymentPanel storePanel() { return storePanel; }

    String siteUrl() { return game.siteUrl(); }

    void openStoreOffer(String offerType) {
        // Switches straight to tab 7 without going through openConfigTab, so this tab is not
        // remembered in menuSectionsNav. onOpen runs before the offer type is chosen.
        configMenuType = 7;
        gameStorePanel.onOpen();
        gameStorePanel.openOfferType(offerType);
    }

    static void hideDummyLayers(TiledMap map) {
        for (MapLayer layer : map.getLayers()) {
            // The name match trims and ignores case. An unnamed layer is compared as "" and stays
            // visible.
            if ("dummies".equalsIgnoreCase(layer.getName() != null ? layer.getName().trim() : "")) layer.setVisible(false);
        }
    }

    /** Select a mob as target; no target inside a safe zone. */
    void setHelperTarget(int selectedMobId) {
        // Standing on a safe-zone tile clears any target, whatever id is passed.
        if (isSafeZoneTile((int) Math.floor(predictedX / 24f), (int) Math.floor(predictedY / 24f))) {
            this.selectedMobId = -1;
            return;
        }
        // The lock-on effect plays only when the id is positive and new. An id of 0 or below
        // leaves the current target unchanged.
        if (selectedMobId > 0 && selectedMobId != this.selectedMobId) lockOnFx(selectedMobId);
        if (selectedMobId > 0) this.selectedMobId = selectedMobId;
    }

    /**
     * Only clears the flag; closeMenu is another name for the same thing.
     */
    void closeConfigMenu() { isConfigOpen = false; }

    void closeMenu() { closeConfigMenu(); }

    void markOverlayActive() { vistoriaController.markOverlayActive(); }

    Texture circleTexture() { return circleTex; }

    TextureRegion skullTexture(int mark) { return overheadRenderer.skullTexture(mark); }

    // ---- Minimapa (MinimapPanel) ----
    void openMinimap() { minimapPanel.open(); }

    void renderMinimapWindow() { minimapPanel.renderWindow(); }

    void renderHudMinimap() { minimapPanel.renderHudRadar(); }

    void minimapCenterOn(int cx, int cy) { minimapPanel.centerOn(cx, cy); }

    boolean hudMinimapOn() { return minimapPanel.hudMinimapOn(); }

    void toggleHudMinimap() { minimapPanel.toggleHudMinimap(); }

    void mapChunksChanged() { minimapPanel.mapChunksChanged(); }

    // ---- Rota / GPS (RouteNavigatorRenderer) ----
    boolean routeActiveTo(int x, int y, int z) { return routeNavigator.isActiveTo(x, y, z); }

    void startRoute(int x, int y, int z) { routeNavigator.startRoute(x, y, z); }

    void stopRoute(String message) { routeNavigator.stopRoute(message); }

    void showRouteMessage(String message, int durationMs) { routeNavigator.showMessage(message, durationMs); }

    String gpsTravelTarget() { return routeNavigator.getTravelTarget(); }

    void renderRouteMinimap(int pz) { renderRouteMinimap(pz, 1f); }

    /**
     * The one-argument form draws at size 1.
     */
    void renderRouteMinimap(int pz, float size) { routeNavigator.renderMinimap(game.batch, circleTex, pz, size); }

    /** Ir até um ponto do mapa (marcador ou caça): inicia a rota até ele. */
    void markerGo(int x, int y, int z) { startRoute(x, y, z); }

    // ---- Avatar (PlayerAvatarRenderer) ----
    void initOutfitColors() { avatarRenderer.initOutfitColors(); }

    void syncOutfitColorsWithCharInfo() { avatarRenderer.syncOutfitColorsWithCharInfo(); }

    void ensureClassSprites(String cls) { avatarRenderer.ensureClassSprites(cls); }

    void drawLayeredMage(float x, float y, boolean moving) { avatarRenderer.drawLayeredMage(x, y, moving); }

    void drawLayeredKina(float x, float y, boolean moving) { avatarRenderer.drawLayeredKina(x, y, moving); }

    void drawLayeredPally(float x, float y, boolean moving) { avatarRenderer.drawLayeredPally(x, y, moving); }

    void drawPreviewAvatar(SpriteBatch b, float x, float y, float size, String cls, int index) {
        avatarRenderer.drawPreviewAvatar(b, x, y, size, cls, index);
    }

    // ---- GM: teleporte por clique ----
    /** Staff com a opção "clique para teleportar" ligada nas configurações. */
    boolean isGmTeleportClick() { return clickToTeleport && isStaffClient(); }

    /** Pede ao servidor o teleporte do próprio personagem para o tile (x, y) do andar z. */
    void gmTeleportTo(int x, int y, int z) {
        GMTeleportPacket p = new GMTeleportPacket();
        p.playerName = charInfo != null ? charInfo.name : null;
        p.targetX = x; p.targetY = y; p.targetZ = z;
        sendToServer(p);
    }

    /** Anda até o ponto (wx, wy) do mundo em px, pelo caminho do pathfinder (como o clique no chão). */
    void walkTo(float wx, float wy) {
        // Clears any pending NPC or dummy interaction, so the walk is a plain move.
        currentPath.clear();
        pendingNpcInteractId = -1;
        pendingDummyId = -1;
        targetX = wx; targetY = wy;
        // When a step is in progress, the path starts where that step ends, so the new route
        // continues from where the player is about to be rather than from mid-step.
        float startX = nextStepX != -1 ? nextStepX : predictedX;
        float startY = nextStepY != -1 ? nextStepY : predictedY;
        currentPath = findPath(startX, startY, wx, wy);
    }

    // ---- Inspeção de item por template (caçada, etc.) ----
    void inspectItem(int templateId) { inspectTemplateId = templateId; }

    /** Janela de informação do template em inspectTemplateId, como a visualização do inventário. */
    void renderTemplateInspect() {
        NetworkHelper.ItemTemplate t = game.itemTemplates.get(inspectTemplateId);
        if (t == null) return;
        // A placeholder ItemInfo (id -1, count 1) is built once for each template and reused on
        // every frame while that template stays under inspection.
        if (inspectFake == null || inspectFake.templateId != t.id)
            inspectFake = new NetworkHelper.ItemInfo(-1, t.id, t.name, 1, -1);
        // Darkens the screen to 72% and draws the back button before the info window at x 147.
        popupCover(0.72f, true);
        renderItemInfo(t, inspectFake, 147f);
    }

    /**
     * Foto do andar z: w x h tiles centrados no tile (x, y), desenhados num FBO de pw x ph px.
     * O FBO é reaproveitado, então a região vale até a próxima foto.
     */
    TextureRegion mapSnapshot(int x, int y, int z, float w, float h, int pw, int ph) {
        // The buffer is recreated only when the requested pixel size changes; the old one is
        // disposed first. The region returned points into this shared buffer.
        if (mapShotFbo == null || mapShotFbo.getWidth() != pw || mapShotFbo.getHeight() != ph) {
            if (mapShotFbo != null) mapShotFbo.dispose();
            mapShotFbo = new FrameBuffer(Pixmap.Format.RGBA8888, pw, ph, false);
            mapShotFbo.getColorBufferTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        }
        // Viewport size in world px is tiles times 24; for example, 20 x 15 tiles gives 480 x 360.
        OrthographicCamera cam = new OrthographicCamera(w * TILE_SIZE, h * TILE_SIZE);
        // The offscreen pass draws with the default shader and white colour. The previous shader
        // is restored afterward; the colour stays white.
        ShaderProgram prevShader = game.batch.getShader();
        game.batch.setShader(null);
        game.batch.setColor(Color.WHITE);
        mapShotFbo.begin();
        Gdx.gl.glClearColor(0f, 0f, 0f, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        for (int i = 0; i < maps.size; i++) {
            // Only maps on floor z are drawn, each with its own camera position.
            if (mapFloor(i) != z) continue;
            // Mesmo deslocamento por mapa do passe do mundo.
            cam.position.set((x + 0.5f) * TILE_SIZE - mapOffsetX.get(i), (y + 0.5f) * TILE_SIZE - mapOffsetY.get(i), 0);
            cam.update();
            OrthogonalTiledMapRenderer r = mapRenderers.get(i);
            VegetationRenderer veg = r instanceof VegetationRenderer v ? v : null;
            // Vegetation renderers switch to map mode just for the snapshot and back afterward, so
            // the live world draw is not affected.
            if (veg != null) veg.setMapMode(true);
            r.setView(cam);
            r.render();
            if (veg != null) veg.setMapMode(false);
        }
        mapShotFbo.end();
        game.batch.setShader(prevShader);
        // OpenGL framebuffer textures are stored bottom-up, so the region is flipped vertically to
        // read upright.
        TextureRegion shot = new TextureRegion(mapShotFbo.getColorBufferTexture());
        shot.flip(false, true);
        return shot;
    }

    // Música da cena: uma vez por segundo escolhe a trilha do tile do jogador (null mantém a atual).
    private void updateSceneMusic(float delta) {
        // The timer counts down by the frame delta and resets to 1 s after each lookup, so the
        // tile-to-track lookup runs at most once a second.
        sceneMusicTimer -= delta;
        if (sceneMusicTimer > 0f || charInfo == null || game.music == null) return;
        sceneMusicTimer = 1f;
        game.music.playScene(SceneMusic.get().trackAt(playerTileX(), playerTileY(), playerFloor()));
    }

    void openConfigTab(int configMenuType) {
        // Every call records the tab in menuSectionsNav. Tabs without a branch below only set and
        // remember the number.
        this.configMenuType = configMenuType;
        menuSectionsNav.remember(configMenuType);
        if (configMenuType == 8) spellsPanel.onOpen();
        if (configMenuType == 9) preyPanel.onOpen();
        if (configMenuType == 10) bestiaryPanel.onOpen();
        if (configMenuType == 4) statusPanel.onOpen();
        if (configMenuType == 13) huntPanel.onOpen();
        if (configMenuType == 14) questPanel.onOpen();
        if (configMenuType == 16) analyzerPanel.onOpen();
        if (configMenuType == 11) rewardsPanel.onOpen();
        if (configMenuType == 7) gameStorePanel.onOpen();
        if (configMenuType == 12) helperPanel.onOpen();
    }

    // ── Vistoria (delegated) ──────────────────────────────────────────────────
    @Override public List<String> vistoriaSteps() { return vistoriaController.vistoriaSteps(); }

    /**
     * The Vistoria.Target methods all pass straight through to the vistoria controller.
     */
    @Override public String vistoriaInfo(String step) { return vistoriaController.vistoriaInfo(step); }

    @Override public float vistoriaExtraWait(String step) { return vistoriaController.vistoriaExtraWait(step); }

    @Override public float[] vistoriaClickPoint(String step) { return vistoriaController.vistoriaClickPoint(step); }

    @Override public String vistoriaCheck(String step) { return vistoriaController.vistoriaCheck(step); }

    @Override public void vistoriaApply(String step) { vistoriaController.vistoriaApply(step); }

    void systemMessage(String text) { chatModal.systemMessage(text); }

    /** Follow an entity (-1 stops following and clears the path). */
    void setFollowEntity(int followEntityId) {
        // Following and targeting are kept apart: starting a follow clears the selected mob, and
        // stopping clears the walk path.
        this.followEntityId = followEntityId;
        if (followEntityId == -1) {
            currentPath.clear();
            return;
        }
        selectedMobId = -1;
    }

    void openPrivateChat(String name) { chatModal.openPrivateChat(name); }

    void addOverheadChat(String name, String message, Color color) {
        overheadRenderer.addOverheadChat(name, message, color, name);
    }

    void addSystemLine(NetworkHelper.ChatMessagePacket packet) { chatModal.addSystemLine(packet); }

    NetworkHelper.CharacterInfo charInfoForPanels() { return charInfo; }

    Texture goldIcon() { return texGoldIcon; }

    void sendToServer(Object packet) { game.client.sendTCP(packet); }

    RavionGame game() { return game; }

    NetworkHelper.CharacterInfo charInfo() { return charInfo; }

    public String heldCharacterName() {
        return charInfo != null ? charInfo.name : null;
    }

    // ── Spell system ──────────────────────────────────────────────────────────

    /** Arm the quick-slot picker to bind spell {@code spellId}. */
    void startSpellSlotPick(int spellId) {
        // Arms only the spell mode of the picker.
        slotPickSpellId  = spellId;
        slotPickPreset = slotPickRuneTpl = 0;
        isConfigOpen = false;
    }

    /** Screen position of spell slot {@code i} (clamped to 0–3). */
    float[] spellSlotPos(int i) {
        // The index is clamped to 0..3, so -1 reads slot 0's position and 7 reads slot 3's.
        return HudLayout.SPELL_SLOT_POS[Math.max(0, Math.min(3, i))];
    }

    /** Use quick slot {@code slot}: its fixed content when overridden, else its bound spell. */
    void castSpellSlot(int slot) {
        // markSlot records which slot fired, so castSpell's deny feedback can find it through
        // recentSlot.
        markSlot(slot);
        if (fixedOverride(slot)) { useFixedContent(slot); return; }
        castSpell(game.spellBook.slot(slot));
    }

    /** Cast a spell, aimed at the selected mob when it is found. */
    void castSpell(int spellId) {
        // Ids of 0 or below send nothing.
        if (spellId <= 0) return;
        NetworkHelper.SpellInfo known = game.spellBook.get(spellId);
        int tx = (int) Math.floor(predictedX / 24f), ty = (int) Math.floor(predictedY / 24f);
        // Attack spells are refused locally in a safe zone, but only when the spell book knows the
        // id. Unknown ids still go to the server.
        if (isSafeZoneTile(tx, ty) && known != null && known.groups != null
                && known.groups.contains("attack")) {
            showStatus(com.renrarel.client.i18n.T.t("combat.attack_pz"), Color.ORANGE);
            // recentSlot(100) returns the slot marked within the last 100 ms, so the deny shake
            // lands on the slot that was just pressed.
            slotDeny(recentSlot(100L));
            return;
        }
        // A local cooldown already covers the spell: flash the slot that sent it.
        if (game.spellBook.cooldownFraction(spellId) > 0f) {
            slotDeny(recentSlot(100L));
        }
        // The cast packet is sent even while a local cooldown is showing; only the slot feedback
        // differs.
        NetworkHelper.SpellCastPacket p = new NetworkHelper.SpellCastPacket();
        p.spellId = spellId;
        // Target fields are filled only when the selected mob is currently in MobManager. Its
        // coordinates are truncated to whole tiles.
        if (selectedMobId != -1) {
            for (MobInfo m : MobManager.get().getMobs()) {
                if (m.entityId == selectedMobId) { p.targetEntityId = m.entityId; p.targetX = (int) m.x; p.targetY = (int) m.y; break; }
            }
        }
        game.client.sendTCP(p);
    }

    /** Play a spell's sound, burst and, when it travels, its missile. */
    void playSpellEffect(NetworkHelper.SpellEffectPacket se) {
        // MagicEffects is created on first use, here or in spawnElementEffect.
        if (magicEffects == null) magicEffects = new MagicEffects();
        String spellSound = spellSound(se.effectId);
        // The sound plays at the centre of the target tile (toX + 0.5), given in tiles as
        // playSfxAt expects.
        if (spellSound != null) playSfxAt(spellSound, se.toX + 0.5f, se.toY + 0.5f);
        final Animation<TextureRegion> loadedAnim = magicEffects.hasEffect(se.effectId)
                ? magicEffects.effect(se.effectId) : null;
        final boolean nativeSizeFlag = loadedAnim != null;   // real spell-effect sprite → native cells
        // Without a loaded effect the generic mage skill animation is used.
        final Animation<TextureRegion> effectAnim = nativeSizeFlag ? loadedAnim : mageSkillAnim;
        // Source and target on the same tile count as a self-cast. A self-cast gets no missile and
        // no water jet.
        final boolean himself = (int) se.fromX == (int) se.toX && (int) se.fromY == (int) se.toY;
        // The jet is decided before the burst runs. When a jet plays, spellParticles skips the
        // centre burst at the target tile.
        final boolean waterJet = waterJet(se, himself);
        // The burst spawns particles, plus one animation per affected tile centred at tile * 24 +
        // 12. It runs either now or when the missile arrives.
        final Runnable burst = () -> {
            spellParticles(se, waterJet);
            if (effectAnim != null) {
                for (int i = 0; i < se.tilesX.size(); i++) {
                    ActiveMagic m = new ActiveMagic(se.tilesX.get(i) * 24 + 12, se.tilesY.get(i) * 24 + 12, effectAnim);
                    m.nativeSize = nativeSizeFlag;
                    activeMagics.add(m);
                }
            }
        };
        // Self-cast: no travel — fire the burst now.
        if (se.missileId > 0 && !himself) {
            // The missile runs from the caster's tile centre to the target's tile centre and runs
            // the burst on arrival. Without a MagicEffects missile sprite, a plain
            // ActiveProjectile using fx-sheet cell 415 carries it instead.
            float sx = se.fromX * 24f + 12f, sy = se.fromY * 24f + 12f;
            float tx = se.toX * 24f + 12f, ty = se.toY * 24f + 12f;
            if (magicEffects != null && magicEffects.hasMissile(se.missileId))
                magicEffects.spawnMissile(se.missileId, sx, sy, tx, ty, burst);
            else
                activeProjectiles.add(new ActiveProjectile(sx, sy, tx, ty, 415, burst));
        } else {
            burst.run();
        }
    }

    // Free objects dos mapas do andar do jogador, no mesmo Y-sort das criaturas;
    // as RenderEntity ficam cacheadas em free.user.
    private void queueFreeObjects(List<RenderEntity> out, boolean withShadow, float freeDt) {
        this.freeDt = freeDt;
        int floor = playerFloor();
        // The visible world rectangle is the viewport size times the zoom, with its bottom-left
        // corner worked out from the camera centre.
        float viewW = camera.viewportWidth * camera.zoom, viewH = camera.viewportHeight * camera.zoom;
        float camX = camera.position.x - viewW / 2f, camY = camera.position.y - viewH / 2f;
        for (int m = 0; m < maps.size; m++) {
            if (mapFloor(m) != floor) continue;
            FreeObjects free = FreeObjects.of(maps.get(m));
            if (free.isEmpty()) continue;
            float ox = mapOffsetX.get(m), oy = mapOffsetY.get(m);
            // The query works in map-local coordinates, so the map offset is subtracted from the
            // camera corner.
            free.query(camX - ox, camY - oy, viewW, viewH, freeVisible);
            for (int p = 0; p < freeVisible.size; p++) {
                int i = freeVisible.items[p];
                RenderEntity re = (RenderEntity) free.user[i];
                // A RenderEntity is built once per object and cached in free.user. Its sort Y and
                // the map offset are fixed when it is built, while freeDt and the player's
                // position are read at draw time.
                if (re == null) {
                    // The sort Y is the object's base plus 11, the same gap by which creature foot
                    // shadows sit below their sort Y, so objects and creatures standing on the
                    // same line sort together.
                    re = new RenderEntity(free.base(i) + oy + 11f, () ->
                            free.draw(game.batch, i, ox, oy, visualX, visualY - 11f, this.freeDt));
                    free.user[i] = re;
                }
                out.add(re);
                // Contact shadows are drawn immediately, before the sorted queue runs, so they end
                // up under every sprite. The shadow width is 70% of the object's width, capped at
                // 72 px.
                if (withShadow && free.casts(i)) {
                    FootShadow.contact(game.batch, footShadowTex, free.x[i] + ox + free.w[i] / 2f,
                            free.base(i) + oy + 1f, Math.min(free.w[i] * 0.7f, 72f));
                }
            }
        }
    }

    // Elemento de partícula por effectId do SpellEffectPacket; null = sem partículas.
    private static String spellElement(int effectId) {
        // Maps packet effect ids to particle elements. Ids not listed return null and get no
        // particles, though they may still get a sound or an animation.
        switch (effectId) {
            case 40: return "HOLY";
            case 7: case 16: case 37: case 1078: case 1031: case 1032: return "FIRE";
            case 21: case 51: case 55: case 17: case 1070: case 45: case 46: case 47: case 1037: case 1038: return "EARTH";
            case 12: case 38: case 1069: case 48: case 1033: case 1034: case 1039: return "ENERGY";
            case 53: case 1079: case 42: case 43: case 44: case 1035: case 1036: return "ICE";
            case 26: return "DROWN";
            default: return null;
        }
    }

    // Jato de água do lançador até o alvo para spells de ICE/DROWN.
    private boolean waterJet(NetworkHelper.SpellEffectPacket packet, boolean skip) {
        // Only for casts that are not self-casts, with the particle engine ready and the spell-fx
        // juice on. The return value tells spellParticles whether to skip its centre burst.
        if (!skip && particles != null && Juice.on(Juice.Fx.SPELL_FX)) {
            String element = spellElement(packet.effectId);
            if (!"ICE".equals(element) && !"DROWN".equals(element)) {
                return false;
            }
            // The jet runs from 4 px above the bottom of the source tile to 4 px above the bottom
            // of the target tile. The last argument chooses the ice style over the drown style.
            particles.waterJet(packet.fromX * 24f + 12f, packet.fromY * 24f + 4f, 16f,
                    (int) packet.toX * 24 + 12f, (int) packet.toY * 24 + 4f, "ICE".equals(element));
            return true;
        }
        return false;
    }

    // Burst no tile alvo (se não pulado) e em até 10/4 tiles atingidos da área.
    private void spellParticles(NetworkHelper.SpellEffectPacket packet, boolean skipCenter) {
        if (particles != null && Juice.on(Juice.Fx.SPELL_FX)) {
            String element = spellElement(packet.effectId);
            if (element != null) {
                int tx = (int) packet.toX;
                int ty = (int) packet.toY;
                if (!skipCenter) {
                    spellBurst(element, tx * 24 + 12f, ty * 24 + 4f, true);
                }
                // The budget counts only the tiles other than the centre: 10 with the high juice
                // level, 4 otherwise. A 20-tile area therefore gets the centre burst plus 4
                // smaller ones.
                int budget = Juice.lots() ? 10 : 4;
                for (int k = 0; k < packet.tilesX.size() && budget > 0; k++) {
                    int x = packet.tilesX.get(k).intValue();
                    int y = packet.tilesY.get(k).intValue();
                    // The target tile is skipped here, because the centre burst above already
                    // covers it.
                    if (x != tx || y != ty) {
                        spellBurst(element, x * 24 + 12f, y * 24 + 4f, false);
                        budget--;
                    }
                }
            }
        }
    }

    private void spellBurst(String element, float x, float y, boolean you) {
        // Elements without a case draw nothing. The particles field must be non-null, which
        // spellParticles checks before calling.
        switch (element) {
            case "FIRE":   particles.fireBurst(x, y, you); break;
            case "ICE":    particles.splash(x, y, true, you); break;
            case "ENERGY": particles.arcaneNova(x, y, you); break;
            case "HOLY":
                particles.torrent(x, y, you, 1.0f, 0.88f, 0.45f); break;
            case "EARTH":  particles.windSwirl(x, y, you); break;
            case "DROWN":  particles.splash(x, y, false, you); break;
        }
    }

    /** Cor por elemento de dano; null = sem elemento conhecido. */
    @Override
    public Color elementColor(String element) {
        if (element == null) return null;
        // Matches without regard to case. EARTH and POISON share the same green.
        switch (element.toUpperCase()) {
            case "ICE":    return Color.valueOf("70d0ffff");
            case "FIRE":   return Color.valueOf("ff9a00ff");
            case "ENERGY": return Color.valueOf("b04cffff");
            case "HOLY":   return Color.valueOf("ffff66ff");
            case "DEATH":  return Color.valueOf("8b1a1aff");
            case "EARTH":
            case "POISON": return Color.valueOf("00c000ff");
            case "DROWN":  return Color.valueOf("3c78ffff");
            default:       return null;
        }
    }

    /** Id do efeito de hit por elemento de dano; 0 = elemento desconhecido. */
    private static int elementHitEffect(String element) {
        if (element == null) return 0;
        // Returns the effect id that spawnElementEffect plays. Unknown or null elements give 0.
        switch (element.toUpperCase()) {
            case "PHYSICAL": return 1;
            case "FIRE":     return 16;
            case "ICE":      return 44;
            case "EARTH":    return 17;
            case "DROWN":    return 26;
            case "HOLY":     return 40;
            case "DEATH":    return 39;
            case "ENERGY":   return 12;
            default:         return 0;
        }
    }

    /** Spawna a animação de hit do elemento sobre a posição (world px). */
    boolean spawnElementEffect(float worldX, float worldY, String element) {
        // Returns false when the element has no effect id or the animation is not loaded. On
        // success the animation plays at its native size.
        int code = elementHitEffect(element);
        if (code <= 0) return false;
        if (magicEffects == null) magicEffects = new MagicEffects();
        if (!magicEffects.hasEffect(code)) return false;
        Animation<TextureRegion> a = magicEffects.effect(code);
        if (a == null) return false;
        ActiveMagic am = new ActiveMagic(worldX, worldY, a);
        am.nativeSize = true;
        activeMagics.add(am);
        return true;
    }

    static String[] conditionLook(String condition) {
        // Linear search with an exact, case-sensitive match on the first column. Returns the whole
        // row, or null when nothing matches.
        for (String[] look : CONDITION_LOOK) {
            if (look[0].equals(condition)) {
                return look;
            }
        }
        return null;
    }

    // Tintura pulsante da primeira condição ativa em TINT_ORDER; null = nenhuma.
    private Color conditionTint() {
        for (int i = 0; i < TINT_ORDER.length; i++) {
            if (game.spellBook.hasCondition(TINT_ORDER[i])) {
                // amount = 0.35 + 0.25 * sin(6t) swings between 0.10 and 0.60, one full cycle
                // about every 1.05 s (2π / 6). The colour blends from white toward the condition
                // colour by that fraction.
                float amount = (float) Math.sin(stateTime * 6f) * 0.25f + 0.35f;
                return tintOut.set(1f, 1f, 1f, 1f).lerp(TINT_COLORS[i], amount);
            }
        }
        return null;
    }

    void drawConditionIcons(float x, float y) {
        hudRenderer.drawConditionIcons(x, y);
    }

    boolean needsVocationChoice() {
        // True only while a character exists and has not yet chosen a vocation.
        return charInfo != null && !charInfo.vocationChosen;
    }

    void renderVocationChooser() {
        vocationChooserModal.render();
    }

    boolean handleVocationChooserClick(Vector3 touch) {
        return vocationChooserModal.handleClick(touch);
    }

    void notifyStatus(String message, Color color) {
        showStatus(message, color);
    }

    static boolean nonPvpWorld() {
        return GameConfig.WORLD_TYPE == GameConfig.WorldType.NON_PVP;
    }

    float[] inventoryMenuButton() {
        // Returns x, y, w, h from the HUD layout for the menu element, or null while the chat or
        // the config menu is open.
        if (!isChatOpen && !isConfigOpen) {
            return hudLayout.toScreen(HudLayout.E_MENU, 768f, 650f, 70f, 70f);
        }
        return null;
    }

    float[] pickupButton() {
        // Offered only when render found a non-gold item within one tile on this frame.
        if (!isChatOpen && !isConfigOpen && nearestGroundItemId != -1) {
            return hudLayout.toScreen(HudLayout.E_PICKUP, 1200f, 578f, 70f, 70f);
        }
        return null;
    }

    // Primeiro quickslot com item (tipo 3) aceito pelo predicado: fixos primeiro, depois os extras.
    int quickSlotWithItem(IntPredicate accepts) {
        // Search order: potions 4 and 5, the rune slot 6, then spell slots 0 to 3. Content type 3
        // marks an item, and content[1] is the id given to the predicate. Returns -1 when nothing
        // matches.
        int[] order = {4, 5, 6, 0, 1, 2, 3};
        for (int i = 0; i < order.length; i++) {
            int slot = order[i];
            int[] content = quickSlots.slotContent(slot);
            if (content != null && content[0] == 3 && accepts.test(content[1])) {
                return slot;
            }
        }
        // Extra slots follow from 7 upward, as many as the controls config enables.
        for (int i = 0; i < controlsPanel.cfg().extraSlots; i++) {
            int slot = i + 7;
            int[] content = quickSlots.slotContent(slot);
            if (content != null && content[0] == 3 && accepts.test(content[1])) {
                return slot;
            }
        }
        return -1;
    }

    float[] menuCloseButton() {
        // Fixed at 1200, 650 in HUD space, moved by the menu's current navigation offset.
        return new float[]{1200f + uiKitRenderer.menuNavDx(), 650f + uiKitRenderer.menuNavDy(), 70f, 70f};
    }

    float[] menuToggleButton() {
        return hudLayout.toScreen(HudLayout.E_MENU, 1200f, 650f, 70f, 70f);
    }

    float[] joystickRect() {
        if (hudLayout.joystickOn()) {
            return hudLayout.rect(HudLayout.E_JOYSTICK);
        }
        return null;
    }

    void showAlert(String title, String text) {
        alertBanner.show(this, title, text);
    }

    void showStatus(String statusMessage, Color statusMessageColor) {
        this.statusMessage = statusMessage;
        this.statusMessageColor = statusMessageColor;
        // Replaces any message already showing; the new one stays for 2000 ms.
        statusMessageUntil = System.currentTimeMillis() + 2000L;
    }

    public String[] getColorsForClass(String cls) {
        return outfitPanel.getColorsForClass(cls);
    }

    public int[] getSelectedRForClass(String cls) {
        return outfitPanel.getSelectedRForClass(cls);
    }

    public int[] getSelectedCForClass(String cls) {
        return outfitPanel.getSelectedCForClass(cls);
    }

    // Reduz o nome da classe a MAGE, PALLY ou KINA (padrão).
    String normClass(String cls) {
        if (cls == null) return "KINA";
        String upper = cls.toUpperCase();
        // Substring match on the upper-cased name, so "Elder Druid" maps to MAGE and "Royal
        // Paladin" to PALLY.
        if (upper.contains("MAGE") || upper.contains("SORCERER") || upper.contains("DRUID")) return "MAGE";
        if (upper.contains("PALLY") || upper.contains("PALADIN")) return "PALLY";
        return "KINA";
    }

    boolean druidVisual() {
        return charInfo != null && charInfo.vocationId == Vocation.DRUID.id;
    }

    boolean monkVisual() {
        return charInfo != null && charInfo.vocationId == Vocation.MONK.id;
    }

    String shaderClass(String cls) {
        // Refines normClass by vocation: a MAGE who is a druid gets DRUID colours, and a KINA who
        // is a monk gets MONK colours.
        String norm = normClass(cls);
        if ("MAGE".equals(norm) && druidVisual()) return "DRUID";
        return "KINA".equals(norm) && monkVisual() ? "MONK" : norm;
    }

    void retranslateMobs() {
        // Mobs with no stored English name, or an empty one, keep their current display name.
        for (MobInfo mob : MobManager.get().getAllMobs()) {
            String original = mobEnglish.get(mob.entityId);
            if (original != null && !original.isEmpty()) {
                mob.mobName = Names.mob(mob.mobId, original);
            }
        }
    }

    void openExercisePicker(int dummyId) {
        // Remembers the dummy and when the picker opened, clears the inventory selection, and
        // opens tab 5 directly without openConfigTab.
        exerciseDummyId = dummyId;
        exerciseDummyAt = System.currentTimeMillis();
        inventoryPanel.clearSelectedItem();
        isConfigOpen = true;
        configMenuType = 5;
        showStatus(T.t("misc.pick_exercise"), UI_GOLD);
    }

    public int[] bankDigits() { return vaultPanel.bankDigits; }

    /** Contagem curta de itens no chão: 999, 1.5k, 12k, 3kk. */
    static String groundCount(long n) {
        if (n < 1000) return String.valueOf(n);
        // Below one million the unit is k (÷1000); from one million up it is kk (÷1,000,000).
        String suf = n < 1_000_000 ? "k" : "kk";
        long div = n < 1_000_000 ? 1000 : 1_000_000;
        long w = n / div;
        // Two or more whole digits drop the decimal: 12,345 shows as "12k".
        if (w >= 10) return w + suf;
        // One truncated decimal: 1,550 gives w = 1 and f = 550 * 10 / 1000 = 5, so "1.5k". For
        // 1,050, f is 0 and the result is "1k".
        long f = (n % div) * 10 / div; // 1 casa decimal (1.5k)
        return f == 0 ? w + suf : w + "." + f + suf;
    }

    public int getMaxInventorySlots() {
        // Starts from the backpack's slot count. The server's maxCap is accepted only if it lies
        // between that count and 32 above it. The result then grows to cover any item stored past
        // the end. For example, backpack 20, maxCap 24 and an item in slot 29 give 30.
        int backpack = backpackSlots();
        if (charInfo == null) return backpack;
        int serverTable = Math.round(charInfo.maxCap);
        if (serverTable >= backpack && serverTable <= backpack + 32) {
            backpack = serverTable;
        }
        if (charInfo.inventory != null) {
            for (NetworkHelper.ItemInfo item : charInfo.inventory) {
                // Quiver slots and negative slots do not extend the count.
                if (item.slot >= 0 && !GameConfig.inQuiver(item.slot)) {
                    backpack = Math.max(backpack, item.slot + 1);
                }
            }
        }
        return backpack;
    }

    private int backpackSlots() {
        // First looks for the equipped backpack among inventory items by instance id and uses its
        // template's slot count. Failing that, it treats equipBackpack as a template id. Returns
        // 20 when neither gives a positive count.
        if (charInfo == null) return 20;
        if (charInfo.equipBackpack > 0) {
            if (charInfo.inventory != null) {
                for (NetworkHelper.ItemInfo inv : charInfo.inventory) {
                    if (inv.id == charInfo.equipBackpack) {
                        NetworkHelper.ItemTemplate tpl = game.itemTemplates.get(inv.templateId);
                        if (tpl != null && tpl.slots > 0) return tpl.slots;
                        // Stops at the matching item even when its template has no slots, and
                        // moves on to the template-id lookup.
                        break;
                    }
                }
            }
            NetworkHelper.ItemTemplate tpl = game.itemTemplates.get(charInfo.equipBackpack);
            if (tpl != null && tpl.slots > 0) return tpl.slots;
        }
        return 20;
    }

    void updatePendingJump(float delta) { movementController.updatePendingJump(delta); }

    void applyPositionCorrection(PositionCorrectionPacket packet) { movementController.applyPositionCorrection(packet); }

    @Override
    public void show() {
        controlsPanel.request();
        // mobile: captura a tecla BACK do Android (não fecha o app)
        Gdx.input.setCatchKey(Input.Keys.BACK, true);
        // Retoma a música ao voltar para esta tela.
        if (game.music != null) game.music.resume();
        // This adapter is wrapped further down in an InputMultiplexer behind the UI stage, which
        // reads it back through getInputProcessor. The stage therefore sees every event first.
        Gdx.input.setInputProcessor(new InputAdapter() {

            @Override
            public boolean keyTyped(char c) {
                // Typed characters go to the first owner that is capturing text, in this order.
                // The modal manager outranks every panel, and the chat comes last.
                if (modalManager.keyTyped(c)) return true;
                if (dashboard.capturing()) { dashboard.keyTyped(c); return true; }
                if (guildPanel.capturing()) { guildPanel.keyTyped(c); return true; }
                if (tradeWindow.capturing()) { tradeWindow.keyTyped(c); return true; }
                if (socialUi.capturing()) { socialUi.keyTyped(c); return true; }
                // Marcadores: digitação ao criar/renomear
                if (isMinimapOpen && mapMarkers.capturing()) { mapMarkers.keyTyped(c); return true; }
                if (marketPanel.capturing()) { marketPanel.keyTyped(c); return true; }
                if (isConfigOpen && configMenuType == 7 && gameStorePanel.capturing()) { gameStorePanel.keyTyped(c); return true; }
                if (controlsPanel.keyTyped(c)) return true;
                if (helperPanel.keyTyped(c)) return true;
                // hunt-finder captura a digitação do nome da caça
                if (isConfigOpen && configMenuType == 13 && huntPanel.capturing()) { huntPanel.keyTyped(c); return true; }
                // conversa com o NPC: digitação
                if (!isConfigOpen && npcChat.capturing()) { npcChat.keyTyped(c); return true; }
                // While the shop name is being edited, control characters fall through to keyDown,
                // and other characters are appended up to 20 in all.
                if (isEditingShopName) {
                    if (c == '\b' || c == '\n' || c == '\r' || c == '\t') {
                        return false; // Deixa o keyDown cuidar disso
                    }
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
                // Keys go to owners in priority order. An owner that consumes Escape sets
                // helperEscConsumed, so later code can tell the press was already used.
                if (modalManager.keyDown(keycode)) return true;
                // BACK do Android vira ESC quando não é tratado antes
                if (keycode == Input.Keys.BACK) { if (mobileBack()) return true; keycode = Input.Keys.ESCAPE; }
                if (dashboard.keyDown(keycode)) return true;
                if (guildPanel.keyDown(keycode)) return true;
                if (tradeWindow.capturing()) {
                    if (tradeWindow.keyDown(keycode)) {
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
                // Enter in the mini box: empty closes it, text is sent and the box closes. In the
                // full chat: empty closes it, text is sent and the chat stays open. Otherwise it
                // opens the chat.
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

                // Backspace removes the last character of the shop name. With an empty name the
                // key falls through.
                if (isEditingShopName && keycode == Input.Keys.BACKSPACE && shopNameInput.length() > 0) {
                    shopNameInput = shopNameInput.substring(0, shopNameInput.length() - 1);
                    return true;
                }

                // While typing, the chat gets every remaining key, so the dev keys and F3 below
                // are not reached.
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

                // Each owner gets only the sign of amountY, as one step (positive is 1). The first
                // open owner takes the event.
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
                    // The friends list receives the cursor's HUD-space position and reports
                    // whether it used the scroll. If it did not, the event moves on.
                    if (socialUi.scroll(amountY > 0 ? 1f : -1f, hudViewport.unproject(
                        new Vector3(Gdx.input.getX(), Gdx.input.getY(), 0)))) return true;
                }
                if (isChatOpen && amountY != 0) {
                    Vector3 huds = hudViewport.unproject(new Vector3(Gdx.input.getX(), Gdx.input.getY(), 0));
                    if (chatModal.scrolled(amountY, huds)) return true;
                }

                // Rolagem dos painéis do menu de configurações
                if (isConfigOpen && amountY != 0) {
                    // Only these config tabs scroll: 7 except in the wardrobe, and 4 only when the
                    // status panel can scroll. The final else covers tab 10.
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
                    // Wheel up zooms in by 1.2 and wheel down by about 0.833 (1 / 1.2), so one up
                    // followed by one down returns to about the same zoom, anchored at the cursor.
                    minimapPanel.zoomAt(Gdx.input.getX(), Gdx.input.getY(),
                        amountY < 0 ? 1.2f : 0.8333333f);
                    return true;
                }

                return false;
            }
        });

        // The plain teleport effect is added only when the juice entry effect is off.
        if (!Juice.on(Juice.Fx.ENTRY)) activeTeleports.add(new TeleportEffect(playerX, playerY));
        camera = new OrthographicCamera();
        worldViewport = new ScreenViewport(camera);
        // appliedViewRange is still -1 at this point, so updateWorldViewport clamps it to mode 0.
        // applyViewRange picks the configured mode on the first render.
        updateWorldViewport(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());

        // Inicializa o Viewport Lógico da interface gráfica
        hudViewport = new ExtendViewport(1280f, 720f);
        // A new HUD viewport is created on every show, so PressFx and the stage below are rebuilt
        // around it.
        pressFx = new PressFx(hudViewport);
        // Stage presa a um viewport antigo é descartada e recriada.
        if (uiStage != null && uiStage.stage().getViewport() != hudViewport) {
            // A stage bound to an earlier viewport is disposed before a new one is built.
            uiStage.dispose();
            uiStage = null;
        }
        // Built only when no stage exists. It holds the top-centre stack with the tutorial slot
        // and the training bars, plus the HUD tooltip layer.
        if (uiStage == null) {
            uiStage = new UiStage(hudViewport, game.batch);
            // pilha centralizada no topo: tutorial e barras de treino
            TopCenterStack stack = new TopCenterStack(HudLayout.BARS[3] + 8f);
            tutorialSlot = stack.push(new TopCenterStack.Slot(
                "tutorial", 680f, () -> tutorialHint.slotHeight(this))).getActor();
            stack.push(trainingUi.hudActor());
            uiStage.screen().addActor(stack);
            hudTips = new UiTooltip.Hud(uiStage.stage());
        }
        // A stage da UI vem primeiro na cadeia de input; o InputAdapter acima segue depois.
        Gdx.input.setInputProcessor(new InputMultiplexer(uiStage.stage(), Gdx.input.getInputProcessor()));

        // --- Inicializa Física ---
        physicsWorld = new World(new Vector2(0, 0), true);
        // The Box2D world has zero gravity and allows sleeping bodies. It is handed to the
        // environment's ray handler.
        RayHandler.useDiffuseLight(true);
        worldEnv.initRayHandler(physicsWorld);

        // World loading starts before the network listeners are set up.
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

    /**
     * Returns true while loading owns the frame; render then returns early.
     */
    boolean renderLoading(float delta) {
        return loadingController.renderLoading(delta);
    }

    /**
     * Same pattern as renderLoading, but for the entry and exit sequence.
     */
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
        // Plays at the current effects level, which is 0 when the game is muted.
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
        // Positions are in tiles: the player's visual position is converted from px by dividing by
        // 24.
        soundService.playSfxAt(key, tileX, tileY, visualX / 24f, visualY / 24f, sfxLevel());
    }

    /** Id da spell → som da magia; null = sem som. */
    private static String spellSound(int spellId) {
        // Uses the same id sets as spellElement's fire, energy, earth and ice groups and maps them
        // to sound keys. HOLY and DROWN ids get no sound.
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

    // Volume dos efeitos: 0 quando o jogo está mudo.
    int sfxLevel() {
        return game.prefs.getBoolean("muted", false) ? 0 : configSfxVol;
    }

    /**
     * The WorldQueryContext getters read live screen state on every call, so helpers always see
     * the player's current values.
     */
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
        // KINA without a character, the same fallback normClass uses.
        return charInfo != null ? charInfo.className : "KINA";
    }

    @Override
    public int getPlayerLevel() {
        return charInfo != null ? charInfo.level : 1;
    }

    /** Andar do jogador (charInfo.z); 0 sem personagem. */
    int playerFloor() { return charInfo != null ? charInfo.z : 0; }

    /**
     * Math.floor keeps negative px on the right tile: -1 px gives tile -1, not 0.
     */
    int playerTileX() { return (int) Math.floor(predictedX / 24f); }

    int playerTileY() { return (int) Math.floor(predictedY / 24f); }

    /** Modo PvP do servidor (pvpLevel) para o estado do botão: o inverso da troca 1 ↔ 2 do envio. */
    static int pvpStateOf(int pvpLevel) { return pvpLevel == 2 ? 1 : (pvpLevel == 1 ? 2 : 0); }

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
        // Profiler sections are opened in order through the frame: 0 for updates, then maps, world
        // sprites, lights and the HUD.
        FrameProfiler prof = FrameProfiler.get();
        prof.beginFrame();
        prof.beginSection(0);

        // While the world is loading or the entry/exit sequence owns the frame, nothing below
        // runs, including cooldowns and movement.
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
        // Effects whose owner is gone are dropped. The player's Integer.MIN_VALUE id always stays;
        // other ids stay only while MobManager has them.
        entityFx.update(delta, id -> id == Integer.MIN_VALUE || MobManager.get().hasMob(id));

        updateMobileKeyboard(delta);

        // Fallback: the world counts as loaded 1.5 s in, if markWorldLoaded has not done it
        // already.
        if (!isInitialWorldLoaded) {
            worldLoadTimer -= delta;
            if (worldLoadTimer <= 0)
                isInitialWorldLoaded = true;
        }
        updateSceneMusic(delta);

        // Per-class timers are clamped at 0. The general timers below are only decremented while
        // positive.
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

        // Both the attack timer and the spin timer must finish before the attacking pose is
        // released.
        if (cooldownAtk <= 0 && cooldownSpin <= 0) {
            attackingClass = null;
        }

        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        if (isDead && deathTimer > 0) {
            deathTimer -= delta;
        }

        // Movement updates first, so the predicted position is current before the visual catch-up
        // and the camera use it.
        updateGridMovement(delta);
        MobManager.get().interpolate(delta);
        removeFarEntities(delta);

        // Uses speed 200 when it is unset. Speed 250 gives 90 px/s, so at 60 fps the visual
        // position moves 1.5 px per frame.
        float currentSpeed = (charInfo != null && charInfo.speed > 0) ? charInfo.speed : 200f;
        MOVE_SPEED = currentSpeed * 0.36f;
        float moveDist = MOVE_SPEED * delta;

        // Each axis steps toward the predicted position and snaps once it is within one step, so
        // it never overshoots. Both axes move at full speed on their own, so a diagonal catch-up
        // is faster than a straight one.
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

        // The camera centre starts on the player's drawn position, truncated to whole world px.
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
            // The camera follows the watched entity only while it is found; otherwise it stays on
            // the player.
            if (tm != null) {
                baseCamX = (int) MobManager.get().getRenderX(tm.entityId);
                baseCamY = (int) MobManager.get().getRenderY(tm.entityId);
            }
        }

        worldMoveFx();
        worldEnv.updateBiome(delta);

        worldEnv.updateDayLight();
        // Both particle systems are created on the first render and updated around the player's
        // visual position, 10 px lower.
        if (particles == null) particles = new ParticleEngine25D();
        particles.update(delta, visualX, visualY - 10f);
        if (recipeFx == null) recipeFx = new RecipeFx();
        recipeFx.update(delta, visualX, visualY - 10f);
        worldEnv.updateWorldLife(delta);
        // Rebuilds the viewport only when the configured view mode changed.
        applyViewRange();
        // The shake offsets are whole numbers added after truncation, so shaking moves the camera
        // in whole world px.
        int shX = baseCamX + combatFx.shakeX(delta);
        int shY = baseCamY + combatFx.shakeY(delta);
        combatFx.updateShake(delta);

        if (worldEnv.pixelCamOn) worldEnv.endPixelCamera();

        // Fecha um alvo de mundo que tenha ficado aberto antes de desenhar o frame.
        if (worldEnv.worldTarget != null) worldEnv.worldTarget.end();

        float camX = shX, camY = shY;

        // Rounds the camera to whole screen pixels at the current scale, so tiles do not shimmer
        // as the player moves.
        setCameraSnapped(camX, camY);

        updateGameCursor(delta);
        camera.zoom = entryZoom();
        camera.update();
        // While the minimap is open, only the minimap window is drawn this frame; the world and
        // the HUD are skipped.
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
        // Vegetation touch points are rebuilt every frame: cleared, then the player and every mob
        // register with facing -1 for left and 1 for any other direction.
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
        // Each map is drawn with the camera shifted by minus its offset and then restored, so
        // map-local tiles land at their world position.
        for (int i = 0; i < maps.size; i++) {
            if (mapFloor(i) != playerFloor())
                continue; // só o andar do jogador
            float mx = mapOffsetX.get(i), my = mapOffsetY.get(i);
            // Vegetation reacts with the raw frame delta before it is drawn.
            if (mapRenderers.get(i) instanceof VegetationRenderer)
                ((VegetationRenderer) mapRenderers.get(i))
                        .react(Gdx.graphics.getDeltaTime(), mx, my);
            camera.position.sub(mx, my, 0);
            camera.update();
            mapRenderers.get(i).setView(camera);
            mapRenderers.get(i).render();
            camera.position.add(mx, my, 0);
            camera.update();
        }

        prof.beginSection(2);
        // World sprites draw with the camera matrix and the loading controller's HUD shader in a
        // single begin/end pass.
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
        // walking is final so the player's draw lambda below can capture it.
        final boolean walking = isMoving || !currentPath.isEmpty() || padWalking;
        final TextureRegion frameRegion;
        if (walking) {
            // Walk animation time runs only while walking and resets to 0 when standing, so each
            // walk starts on its first frame.
            stateTime += delta;
            frameRegion = "up".equals(currentDir) ? walkUp.getKeyFrame(stateTime, true)
                    : "left".equals(currentDir) ? walkLeft.getKeyFrame(stateTime, true)
                    : "right".equals(currentDir) ? walkRight.getKeyFrame(stateTime, true)
                    : walkDown.getKeyFrame(stateTime, true);
        } else {
            stateTime = 0f;
            frameRegion = "up".equals(currentDir) ? heroUp
                    : "left".equals(currentDir) ? heroLeft : "right".equals(currentDir) ? heroRight : heroDown;
        }

        // Marcador do destino do clique.
        if (Vector2.dst(predictedX, predictedY, targetX, targetY) >= 1f) {
            // Marker drawn centred on the destination while the player is at least 1 px from it.
            game.batch.draw(clickTex, targetX - 12, targetY - 12, 24, 24);
        }

        // Moldura do alvo selecionado.
        if (selectedMobId != -1) {
            // The player is skipped by name. Another player gets a fixed 28 x 28 box; a mob gets
            // its current frame size plus 2 px on each side.
            for (MobInfo m : MobManager.get().getMobs()) {
                if (charInfo != null && charInfo.name != null && charInfo.name.equalsIgnoreCase(m.mobName)
                        || m.entityId != selectedMobId)
                    continue;
                float rx = MobManager.get().getRenderX(m.entityId);
                float ry = MobManager.get().getRenderY(m.entityId);
                if (isPlayerMob(m)) {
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
                    // Left edge is the centre minus half the frame width minus 2. A 32 px frame at
                    // rx 100 gives 100 - 16 - 2 = 82, with width 36.
                    float bx = (int) rx - (int) (fw / 2f) - 2;
                    float by = (int) ry - 14;
                    targetNinePatch.draw(game.batch, bx, by, bw, bh);
                    lockOnBox(m.entityId, bx, by, bw, bh);
                }
                break;
            }
        }

        renderQueue.clear();

        // The nearest pickable item is worked out again from scratch every frame.
        nearestGroundItemId = -1;
        final float GRID = 24f; // tamanho do tile em pixels
        float curTX = predictedX / GRID, curTY = predictedY / GRID; // tile do jogador (posição predita)
        trainingUi.renderWorld(game.batch, playerFloor());
        float floorItemDistSq = Float.MAX_VALUE;
        for (NetworkHelper.DroppedItemInfo gItem : groundItems) {
            float g_tile_x = gItem.x * 24f;
            float g_tile_y = gItem.y * 24f;
            NetworkHelper.ItemTemplate g_temp = game.itemTemplates.get(gItem.templateId);
            // Gold is never a target for the pickup button; it is picked up by standing on its
            // tile.
            boolean _floorAutoMat = GameConfig.isGoldItem(gItem.templateId, g_temp);
            boolean _foot = gItem.z == playerFloor();
            {
                int _ddx = (int) Math.floor(curTX) - (int) Math.floor(gItem.x);
                int _ddy = (int) Math.floor(curTY) - (int) Math.floor(gItem.y);
                // Distância de Chebyshev em tiles
                int tileDistance = Math.max(Math.abs(_ddx), Math.abs(_ddy));
                // Chebyshev distance decides reach (the 8 neighbours), and squared Euclidean
                // distance picks the nearest. A diagonal neighbour has tile distance 1 and squared
                // distance 2, so an item straight beside the player, at squared distance 1, wins
                // over it.
                float _dist2 = _ddx * (float) _ddx + _ddy * (float) _ddy;
                if (_foot && !_floorAutoMat && tileDistance <= 1 && _dist2 < floorItemDistSq)
                { // alcance de 1 tile; ouro excluído (coletado só ao pisar)
                    floorItemDistSq = _dist2;
                    nearestGroundItemId = gItem.entityId;
                }
                // Ouro: pisou no tile → coleta sem clique; o pending evita reenvio a cada tick.
                if (_foot && _floorAutoMat && tileDistance == 0 && !pendingAutoPickups.contains(gItem.entityId)) {
                    // The id is added before the packet is sent, so later frames skip it while the
                    // request is pending.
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
                    // Counts above 1 are drawn near the tile's top-left corner; for example, 1,500
                    // coins read "1.5k".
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
        // The player is sorted by visualY, just as mobs are sorted by their render Y.
        renderQueue.add(new RenderEntity(visualY, () -> {
            int px = (int) visualX;
            int py = (int) visualY;
            // Efeito de entrada/saída: escala e eleva o sprite a partir da base.
            float entryS = entryPlayerScale();
            float entryLift = exitLift();
            if (entryS <= 0f)
                return;
            // The transform is swapped only while scaling or lifting. It scales around the
            // sprite's base line (py - 12) and lifts it, and the finally block restores it even
            // when the illusion path returns early.
            boolean effect = entryS != 1f || entryLift != 0f;
            if (effect) {
                loadingController.entrySaved.set(game.batch.getTransformMatrix());
                game.batch.setTransformMatrix(loadingController.entryTmp.set(loadingController.entrySaved)
                        .translate(px, py - 12 + entryLift, 0f)
                        .scale(entryS, entryS, 1f)
                        .translate(-px, -(py - 12), 0f));
            }
            try {
            // With an active OUTFIT condition the illusion is drawn instead. If nothing can be
            // drawn for it, the normal body is used.
            if (charInfo != null && game.spellBook.hasCondition("OUTFIT")
                    && drawIllusion(charInfo.illusionTexture, charInfo.illusionItemId,
                            px, py, illusionDir(currentDir), walking, stateTime))
                return; // ilusão desenhada no lugar do personagem
            String pClass = (charInfo != null) ? charInfo.className : "KINA";
            String[] cColors = getColorsForClass(pClass);
            final Color playerTint = conditionTint();
            // The body draw is kept as a Runnable so drawHit can get both the tinted,
            // colour-shaded version and the bare body.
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
                // The colour shader and batch colour are reset in finally, so a throwing draw does
                // not leave later sprites tinted.
                try { drawBody.run(); } finally { PlayerColorShader.get().end(game.batch); game.batch.setColor(Color.WHITE); } };
            drawHit(fxPl, drawNormalPl, drawBody);
            } finally {
            if (effect) game.batch.setTransformMatrix(loadingController.entrySaved);
            }
        }));

        queueDeathGhosts(renderQueue, Gdx.graphics.getDeltaTime());

        // Ground-level effects draw now, before the sorted queue, so they sit under every sprite.
        combatFx.critFx.drawGround(game.batch, Gdx.graphics.getDeltaTime());
        if (particles != null) particles.drawGround(game.batch);
        if (recipeFx != null) recipeFx.drawGround(game.batch);
        drawStepFx(Gdx.graphics.getDeltaTime());
        worldEnv.drawWorldGround(game.batch);

        // Shadows need the texture. Player and creature shadows are drawn immediately, before the
        // sorted sprites.
        boolean _footOn = footShadowTex != null;
        queueFreeObjects(renderQueue, _footOn, Gdx.graphics.getDeltaTime());
        if (_footOn) {
            float _se = entryPlayerScale(), _sl = exitLift();
            // The player's shadow scales with the entry scale and fades as the exit lift rises,
            // vanishing at 24 px. A lift of 12 gives alpha 0.5.
            if (_se > 0f) FootShadow.creature(game.batch, footShadowTex,
                    visualX, visualY - 11f, 24f * _se, 24f * _se, 1f - Math.min(1f, Math.abs(_sl) / 24f));
        }
        for (MobInfo mob : MobManager.get().getMobs()) {
            // o próprio personagem nunca é desenhado como mob
            if (charInfo != null && charInfo.name != null && charInfo.name.equalsIgnoreCase(mob.mobName)) {
                // An entry matching the player's name is removed from MobManager each time it
                // appears.
                MobManager.get().removeMob(mob.entityId);
                continue;
            }

            float rx = MobManager.get().getRenderX(mob.entityId);
            float ry = MobManager.get().getRenderY(mob.entityId);
            float interpStateTimeRenderM = hitStopTime(mob.entityId, MobManager.get().getStateTime(mob.entityId));
            if (isPlayerMob(mob)) {
                if (_footOn) FootShadow.creature(game.batch, footShadowTex, rx, ry - 11f, 24f, 24f, 1f);
                // Remote players draw through PlayerRenderer, with an illusion override while it
                // lasts, wrapped in withAppear.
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

                // Mobs with no current frame are not queued; their shadow is skipped too.
                if (frame != null) {
                    float mw = frame.getRegionWidth();
                    float mh = frame.getRegionHeight();
                    if (_footOn) FootShadow.creature(game.batch, footShadowTex, rx, ry - 11f, mw, mh, 1f);
                    EntityFx fxMob = entityFx.peek(mob.entityId);
                    // x is truncated and centred on the frame width; the sprite's bottom sits 12
                    // px below the render point.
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
        // The queue is now sorted from larger Y to smaller, so sprites lower on the screen are
        // drawn on top.
        for (RenderEntity re : renderQueue) {
            re.render.run();
        }
        // Clears the relief target so later draws are not tied to the last entity.
        Relief.clearTarget();

        // Vegetation top layers and petals are drawn after every entity so they overlap them.
        for (int mi = 0; mi < maps.size; mi++)
            if (mapFloor(mi) == playerFloor() && mapRenderers.get(mi) instanceof VegetationRenderer) {
                VegetationRenderer vr = (VegetationRenderer) mapRenderers.get(mi);
                vr.drawAbove(game.batch, mapOffsetX.get(mi), mapOffsetY.get(mi), visualX, visualY);
                vr.drawPetals(game.batch, mapOffsetX.get(mi), mapOffsetY.get(mi));
            }

        worldEnv.drawFaunaAir(game.batch);

        overheadRenderer.renderHpQueue(entryPlayerScale());

        // Iterates backwards so remove(i) does not skip the following element.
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
            // Cell index to sheet position: row = id / cols and column = id % cols. A 480 px wide
            // sheet has 20 columns, so cell 45 is row 2, column 5.
            int fxCols = fxTex.getWidth() / 24; // colunas de tiles 24px na folha de FX
            for (int i = activeProjectiles.size() - 1; i >= 0; i--) {
                ActiveProjectile proj = activeProjectiles.get(i);
                // update() moves the projectile before it is drawn, and may run onHit during this
                // frame.
                proj.update(delta);
                int fr = proj.tileId / fxCols;
                int fc = proj.tileId % fxCols;
                // Binds the texture first, then sets the pixel rectangle within it.
                projFrame.setRegion(fxTex);
                projFrame.setRegion(fc * 24, fr * 24, 24, 24);

                // Rastro em decaimento
                if (Juice.on(Juice.Fx.PROJECTILE) && !proj.finished) {
                    // Index 0 gets alpha 0.40, index 1 gets 0.25, and every older entry gets 0.12.
                    // Drawing from the highest index down leaves index 0 on top. The alpha is
                    // scaled by Juice.globalScale().
                    for (int ti = proj.trailN - 1; ti >= 0; ti--) {
                        float alpha = ti == 0 ? 0.40f : (ti == 1 ? 0.25f : 0.12f);
                        game.batch.setColor(1f, 1f, 1f, alpha * Juice.globalScale());
                        game.batch.draw(projFrame, proj.trailX[ti] - 12, proj.trailY[ti] - 12, 24, 24);
                    }
                    game.batch.setColor(Color.WHITE);
                }

                game.batch.draw(projFrame, proj.currX - 12, proj.currY - 12, 24, 24);

                // A finished projectile is drawn once at the target, triggers the impact effect,
                // and is removed.
                if (proj.finished) {
                    projectileImpact(proj.targetX, proj.targetY);
                    activeProjectiles.remove(i);
                }
            }
        }

        // Removed when the animation ends, or at once if teleportAnim is missing.
        for (int i = activeTeleports.size() - 1; i >= 0; i--) {
            TeleportEffect effect = activeTeleports.get(i);
            effect.stateTime += delta;
            if (teleportAnim != null) {
                TextureRegion frame = teleportAnim.getKeyFrame(effect.stateTime);
                if (frame != null)
                    game.batch.draw(frame, effect.x - 12, effect.y - 12, 24, 24);
            }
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
        // Damage numbers are drawn here only while the world render target is not active.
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
        // isConfigOpen is forced true only around renderHUD and restored in finally, even if
        // renderHUD throws.
        if (menuClosingFrame) isConfigOpen = true;
        try {
        prof.beginSection(5);
        renderHUD();
        } finally {
            if (menuClosingFrame) isConfigOpen = false;
        }
        if (hudTips != null) hudTips.update(delta);
        // Draw order on top of the HUD: the UI stage, tap effects, the mini chat, then the chat
        // modal, guild panel and dashboard.
        if (uiStage != null) uiStage.actAndDraw(delta);
        drawUiTapLayer();
        chatModal.renderMiniChat(game.batch);
        game.batch.begin();
        chatModal.renderChatModal();
        if (guildPanel.isOpen()) guildPanel.render();
        if (dashboard.isOpen() || dashboard.viewing()) dashboard.render(Gdx.graphics.getDeltaTime());
        game.batch.end();
        loadingController.endHudFade();
        drawEntryOverlay();

        // The colourblind setting is copied into the environment every frame before its filter is
        // applied.
        worldEnv.configColorblind = configColorblind; worldEnv.applyColorblind(game.batch);

        prof.endFrame();
    }

	private void drawRegionCentered(TextureRegion tr, float x, float w, float baseY, float h) {
		// Alinhamento de pixel para evitar tearing
		game.batch.draw(tr, (int)x - (int)(w / 2), (int)baseY - 12, w, h);
	}

	private void drawInCreature(float x, float baseY, float h, float w, Runnable draw) {
		Relief.target(x, baseY - 12 + h / 2f, w, h);
		boolean hot = Relief.beginCreature(game.batch);
		try { draw.run(); } finally { if (hot) Relief.endCreature(game.batch); }
	}

	float digitWorldScale() { return RavionDigits.scale(worldScale, 0.40f); }

	static float hudScreenScale() { return GameUiKitRenderer.hudScreenScale(); }

	void hudTip(String t, float mx, float my, float sw, float sh) {
		uiKitRenderer.hudTip(t, mx, my, sw, sh);
	}

	void uiTabButtonIcon(float x, float y, float w, float h, String label,
			Texture icon, boolean active, float scale) {
		uiKitRenderer.uiTabButtonIcon(x, y, w, h, label, icon, active, scale);
	}

	void drawMenuStrip(float x, float y, float w, float h, int accent) {
		uiKitRenderer.drawMenuStrip(x, y, w, h, accent);
	}

	void renderOverheadChat(Batch batch, float delta) {
		overheadRenderer.renderOverheadChat(batch, delta);
	}

	float hudPerWorld() { return overheadRenderer.hudPerWorld(); }

	float nameK() { return overheadRenderer.nameK(); }

	float nameHeightWorld() { return overheadRenderer.nameHeightWorld(); }

	float overheadAboveName(float scale) { return overheadRenderer.overheadAboveName(scale); }

	float mobBarOffset(MobInfo m) { return overheadRenderer.mobBarOffset(m); }

	boolean isPlayerMob(MobInfo m) {
		// An entity counts as a player when its type is PLAYER or its texture base contains
		// "player", in any case.
		return "PLAYER".equalsIgnoreCase(m.mobType)
				|| (m.textureBase != null && m.textureBase.toLowerCase().contains("player"));
	}

	MobInfo getSelectedMob() {
		// Unlike selectedTarget, this also returns the mob when it is dead.
		if (selectedMobId == -1) return null;
		for (MobInfo m : MobManager.get().getMobs()) if (m.entityId == selectedMobId) return m;
		return null;
	}

	float hudBar(Texture tex, BarTrail trail, float cx, float by, float w, float h, float stat, float max, float trailMult, float centeredHalf, float maxHalf, float lateralScX, float lateralScY, float rotationDeg) {
		return uiKitRenderer.hudBar(tex, trail, cx, by, w, h, stat, max, trailMult, centeredHalf, maxHalf, lateralScX, lateralScY, rotationDeg);
	}

	void renderEntityHP(float ex, float cy, float maxHalf, float lateralScX, float curr, BarTrail bar) {
		overheadRenderer.renderEntityHP(ex, cy, maxHalf, lateralScX, curr, bar);
	}

	/** True if the item id sits in any of the character's equip slots. */
	boolean isEquipped(int id) {
		// Ids of 0 or below return false before any comparison. charInfo must be set.
		if (id <= 0) return false;
		return charInfo.equipHelmet == id || charInfo.equipArmor == id || charInfo.equipLegs == id
			|| charInfo.equipBoots == id || charInfo.equipWeapon == id || charInfo.equipShield == id
			|| charInfo.equipAmulet == id || charInfo.equipRing == id || charInfo.equipNecklace == id
			|| charInfo.equipBackpack == id || charInfo.equipBelt == id
			|| charInfo.equipGlovesL == id || charInfo.equipGlovesR == id
			|| charInfo.equipWand == id || charInfo.equipBow == id
			|| charInfo.equipQuiver == id;
	}

	/** Inventory item on a specific grid slot; equipped items are not returned. */
	NetworkHelper.ItemInfo getItemAtSlot(int slot) {
		// The first item claiming the slot decides: if it is equipped, the slot reads as empty
		// even when another item has the same slot number.
		if (charInfo.inventory == null) return null;
		for (NetworkHelper.ItemInfo ii : charInfo.inventory) {
			if (ii.slot == slot) {
				if (isEquipped(ii.id)) return null; // equipped → shows only in its equip slot
				return ii;
			}
		}
		return null;
	}

	boolean beginGradient(Texture vistoria, float vistoriaOffset, float alpha) {
		return uiKitRenderer.beginGradient(vistoria, vistoriaOffset, alpha);
	}

	void renderEntityName(String nome, String cargo, float ex, float cy, float k) {
		overheadRenderer.renderEntityName(nome, cargo, ex, cy, k);
	}

	void renderEntityName(String nome, String cargo, boolean shadow, float ex, float cy, float k) {
		overheadRenderer.renderEntityName(nome, cargo, shadow, ex, cy, k);
	}

	void renderEntityTitle(String cargo, float ex, float nameY, float k) {
		overheadRenderer.renderEntityTitle(cargo, ex, nameY, k);
	}

	public Texture getSlotTextureForRarity(String rarity) {
		return assetCatalog.getSlotTextureForRarity(rarity);
	}

	/** Slot background texture for a network ItemInfo. */
	public Texture getSlotTextureForItem(NetworkHelper.ItemInfo ii) {
		return assetCatalog.getSlotTextureForItem(ii);
	}

	public Color getItemRarityColor(String rarity) {
		return assetCatalog.getItemRarityColor(rarity);
	}

	void drawItemNameWithRarity(BitmapFont font, String fullText, String rarity, float x, float y, float scale) {
		assetCatalog.drawItemNameWithRarity(font, fullText, rarity, x, y, scale);
	}

	/** Floating damage numbers above combatants. */
	void drawWorldNumbers(float delta) {
		combatFx.drawDamages(delta);
	}

	/** 1 forces the mini chat, 2 hides it, 0 = auto (shown when the logical
	 *  screen width, density-adjusted on Android, is at least 1000). */
	boolean miniChatShown() {
		if (configMiniChat == 1) return true;
		if (configMiniChat == 2) return false;
		// On Android the pixel width is divided by the density, which is floored at 0.5. For
		// example, 2400 px at density 2.0 is 1200 logical px, enough for the mini chat.
		float w = Gdx.graphics.getWidth();
		float logicalW = Gdx.app.getType() == Application.ApplicationType.Android
				? w / Math.max(0.5f, Gdx.graphics.getDensity())
				: w;
		return logicalW >= 1000f;
	}

	void renderHUD() {
		hudRenderer.renderHUD();
	}

	public TextureRegion getNpcTileRegion(String resource, float wX, float wY) {
		return assetCatalog.getNpcTileRegion(resource, wX, wY);
	}

	void renderNpcWindow() {
		npcWindowManager.render();
	}

	void updateSupplyLayout(List<?> lines) {
		npcWindowManager.updateSupplyLayout(null);
	}

	void renderPlayerInventoryGrid(float cx, float top, float gridR, float cy) {
		npcWindowManager.renderPlayerInventoryGrid(cx, top, gridR, cy);
	}

	/** Inventory grid click -> record selection. */
	void handleInventoryGridClick(Vector3 u, float cx, float top, float gridR) {
		npcWindowManager.handleInventoryGridClick(u, cx, top, gridR);
	}

	void drawShadowText(BitmapFont fonte, String txt, float px, float py, Color cor, float sc) {
		uiKitRenderer.drawShadowText(fonte, txt, px, py, cor, sc);
	}

	String formatThousands(long v) { return uiKitRenderer.formatThousands(v); }

	void drawNpcRucoyHeader(NetworkHelper.NpcInfo npc, String paginacao) {
		npcWindowManager.drawNpcRucoyHeader(npc, paginacao);
	}

	void updateVaultFontScales() {
		vaultPanel.updateVaultFontScales();
	}

	float fitScale(BitmapFont fonte, String txt, float maxW, float max) {
		return uiKitRenderer.fitScale(fonte, txt, maxW, max);
	}

	void drawOutlineBox(float x, float y, float w, float h, float t, Color cor) {
		uiKitRenderer.drawOutlineBox(x, y, w, h, t, cor);
	}

	void drawFlatButton(float x, float y, float w, float h, Color fundo, Color borda, String label, float escala) {
		uiKitRenderer.drawFlatButton(x, y, w, h, fundo, borda, label, escala);
	}

	void drawCenteredShadow(BitmapFont fonte, String txt, float cx, float top, Color cor, float sc) {
		uiKitRenderer.drawCenteredShadow(fonte, txt, cx, top, cor, sc);
	}

	boolean inRect(Vector3 u, float rx, float ry, float rw, float rh) {
		return uiKitRenderer.inRect(u, rx, ry, rw, rh);
	}

	float touchPad() { return uiKitRenderer.touchPad(); }

	/** Minimum distance between the point and a rect — 0 when it is inside. */
	static float rectDist(Vector3 u, float x, float y, float w, float h) {
		return GameUiKitRenderer.rectDist(u, x, y, w, h);
	}

	void openVaultPopup(boolean storing, int itemId, int templateId, int count, boolean slider) {
		vaultPanel.openVaultPopup(storing, itemId, templateId, count, slider);
	}

	void openTransferPopup(int fromSlot, int toSlot, int fromTab, int count, long amount) {
		vaultPanel.openTransferPopup(fromSlot, toSlot, fromTab, count, amount);
	}

	void closeVaultPopup() { vaultPanel.closePopup(); }

	void renderVaultPopup() { vaultPanel.renderPopup(); }

	boolean handleVaultPopupClick(Vector3 u) {
		return vaultPanel.handlePopupClick(u);
	}

	float vtSlotX(int idx) { return vaultPanel.vtSlotX(idx); }

	float vtSlotY(int idx) { return vaultPanel.vtSlotY(idx); }

	BitmapFont titleFont(String txt, float areaW, float areaH) {
		return uiKitRenderer.titleFont(txt, areaW, areaH);
	}

	float uiS(float v) { return uiKitRenderer.uiS(v); }

	float uiFit(BitmapFont fonte, String txt, float maxW, float max) {
		return uiKitRenderer.uiFit(fonte, txt, maxW, max);
	}

	void uiText(String txt, float x, float y, float w, float h, Color cor, float sc) {
		uiKitRenderer.uiText(txt, x, y, w, h, cor, sc);
	}

	float uiTextW(String txt, float sc) { return uiKitRenderer.uiTextW(txt, sc); }

	void uiTextR(String txt, float x, float y, float w, float h, Color cor, float sc) {
		uiKitRenderer.uiTextR(txt, x, y, w, h, cor, sc);
	}

	void uiTextC(String txt, float x, float y, float w, float h, Color cor, float sc) {
		uiKitRenderer.uiTextC(txt, x, y, w, h, cor, sc);
	}

	Vector3 uiMouse() { return uiKitRenderer.uiMouse(); }

	void uiFill(float x, float y, float w, float h, float r, float g, float b, float a) {
		uiKitRenderer.uiFill(x, y, w, h, r, g, b, a);
	}

	void updateMenuFrame() { uiKitRenderer.updateMenuFrame(); }

	Vector3 menuToNav(Vector3 u) { return uiKitRenderer.menuToNav(u); }

	float menuNavDx() { return uiKitRenderer.menuNavDx(); }

	float menuNavDy() { return uiKitRenderer.menuNavDy(); }

	/** Converts screen coordinates to the content coordinates the menus draw in. */
	Vector3 menuToContent(Vector3 u) { return uiKitRenderer.menuToContent(u); }

	void menuSpace(int orient) { uiKitRenderer.menuSpace(orient); }

	void uiPanel(float x, float y, float w, float h) {
		uiKitRenderer.uiPanel(x, y, w, h);
	}

	/** Panel title; returns the height consumed. */
	float uiPanelTitle(float x, float y, float w, String titulo) {
		return uiKitRenderer.uiPanelTitle(x, y, w, titulo);
	}

	boolean pressBegin(float x, float y, float w, float h) {
		return uiKitRenderer.pressBegin(x, y, w, h);
	}

	void pressEnd() { uiKitRenderer.pressEnd(); }

	void drawPressable(Texture t, float x, float y, float w, float h) {
		uiKitRenderer.drawPressable(t, x, y, w, h);
	}

	void drawPressable(TextureRegion tr, float x, float y, float w, float h) {
		uiKitRenderer.drawPressable(tr, x, y, w, h);
	}

	void uiTabButton(float x, float y, float w, float h, String label, boolean active, float hover) {
		uiKitRenderer.uiTabButton(x, y, w, h, label, active, hover);
	}

	void uiToggle(float x, float y, float side, float hover, boolean ligado) {
		uiKitRenderer.uiToggle(x, y, side, hover, ligado);
	}

	void uiRowHover(float x, float y, float w, float h) {
		uiKitRenderer.uiRowHover(x, y, w, h);
	}

	boolean canDrinkPotion(NetworkHelper.ItemTemplate t) {
		return assetCatalog.canDrinkPotion(t);
	}

	static int potionMax(String icon, String nome) {
		return GameAssetCatalog.potionMax(icon, nome);
	}

	TextureRegion potionCdTexture(String icon) {
		return assetCatalog.potionCdTexture(icon);
	}

	int navButtonAt(Vector3 u, float sx, float top, float sw) {
		return hudRenderer.navButtonAt(u, sx, top, sw);
	}

	boolean isGmOrAdmin() {
		return isStaffClient();
	}

	void renderCfgOutfitTab() {
		outfitPanel.render();
	}

	boolean handleOutfitClick(Vector3 u) {
		return outfitPanel.handleClick(u);
	}

	static String g2Rarity(String name) { return GameHudRenderer.g2Rarity(name); }

	static String g2Kind(String name) { return GameHudRenderer.g2Kind(name); }

	static String iiTitle(String name) { return GameHudRenderer.iiTitle(name); }

	void renderItemInfo(NetworkHelper.ItemTemplate t, NetworkHelper.ItemInfo ii, float x) {
		hudRenderer.renderItemInfo(t, ii, x);
	}

	void drawRucoyItemSlotSized(float x, float y, float side, int itemId, int count, boolean equipado) {
		hudRenderer.drawRucoyItemSlotSized(x, y, side, itemId, count, equipado);
	}

	void renderVaultRucoyWindow() { vaultPanel.renderRucoy(); }

	void drawRucoyItemSlot(float x, float y, int itemId, int count, boolean equipado) {
		hudRenderer.drawRucoyItemSlot(x, y, itemId, count, equipado);
	}

	/** Inventory items by slot; items without a free slot of their own spill into the first empty ones. */
	NetworkHelper.ItemInfo[] getInventoryBySlot(int capacidadeMax) {
		NetworkHelper.ItemInfo[] porSlot = new NetworkHelper.ItemInfo[capacidadeMax];
		List<NetworkHelper.ItemInfo> semSlot = new ArrayList<>();
		if (charInfo != null && charInfo.inventory != null) {
			for (NetworkHelper.ItemInfo ii : charInfo.inventory) {
				if (isEquipped(ii.id)) continue;
				// An item takes its own slot when the slot is in range and free. Negative,
				// out-of-range and duplicate slots go to the spill list.
				if (ii.slot >= 0 && ii.slot < capacidadeMax && porSlot[ii.slot] == null) {
					porSlot[ii.slot] = ii;
				} else {
					semSlot.add(ii);
				}
			}
		}
		// Spilled items fill empty slots from 0 in inventory order. Any that still do not fit are
		// left out. For example, with capacity 4 and items in slots 0, 0 and 7, the second and
		// third land in slots 1 and 2.
		for (NetworkHelper.ItemInfo ii : semSlot) {
			for (int i = 0; i < capacidadeMax; i++) {
				if (porSlot[i] == null) { porSlot[i] = ii; break; }
			}
		}
		return porSlot;
	}

	void renderSelectedItemDetails(Object selected, float screenW, float top,
			float areaX, float areaW, float scale, String actionLabel) {
		npcWindowManager.renderSelectedItemDetails(selected, screenW, top, areaX, areaW, scale, actionLabel);
	}

	void renderNpcPagination(float cX, float y, float w, float size, int page, int total) {
		npcWindowManager.renderNpcPagination(cX, y, w, size, page, total);
	}

	boolean handleNpcWindowClick(Vector3 u) {
		return npcWindowManager.handleNpcWindowClick(u);
	}

	void handleNpcPaginationClick(Vector3 u, float cX, float y, float w, int total) {
		npcWindowManager.handleNpcPaginationClick(u, cX, y, w, total);
	}

	public long getBankDigitsAmount() {
		return vaultPanel.getBankDigitsAmount();
	}

	int countInventoryItemByName(String partialName) {
		// Sums the counts of items whose English template name contains the text, ignoring case in
		// the root locale. partialName must not be null.
		int count = 0;
		if (charInfo != null && charInfo.inventory != null) {
			for (NetworkHelper.ItemInfo ii : charInfo.inventory) {
				NetworkHelper.ItemTemplate t = game.itemTemplates.get(ii.templateId);
				String name = (t != null) ? game.englishName(t.id) : null;
				if (name != null && name.toLowerCase(Locale.ROOT).contains(partialName.toLowerCase(Locale.ROOT))) {
					count += ii.count;
				}
			}
		}
		return count;
	}

	int countInventoryItemByTemplateId(int templateId) {
		int count = 0;
		if (charInfo != null && charInfo.inventory != null) {
			for (NetworkHelper.ItemInfo ii : charInfo.inventory) {
				if (ii.templateId == templateId) count += ii.count;
			}
		}
		return count;
	}

	/** Gold total from the inventory; gold items are recognised via GameConfig. */
	long getPlayerTotalGold() {
		// Summed in a long, so large gold stacks do not overflow an int.
		long gold = 0;
		if (charInfo != null && charInfo.inventory != null) {
			for (NetworkHelper.ItemInfo ii : charInfo.inventory) {
				NetworkHelper.ItemTemplate t = game.itemTemplates.get(ii.templateId);
				if (t != null && GameConfig.isGoldItem(ii.templateId, t)) gold += ii.count;
			}
		}
		return gold;
	}

	NetworkHelper.ItemInfo invFindById(int id) {
		return inventoryPanel.invFindById(id);
	}

	void drawEquipSlotFor(float rx, float ry, float s, String slotId, NetworkHelper.ItemTemplate t) {
		inventoryPanel.drawEquipSlotFor(rx, ry, s, slotId, t);
	}

	/** Illusion draw: the given skin, or else the item's icon.
	 *  Returns true if anything was drawn. */
	private boolean drawIllusion(String textureBase, int itemId, int sx, int baseY, int dirFrame, boolean hiDef, float refS) {
		// A skin takes priority. If its frame is missing, the method returns false without trying
		// the item icon.
		if (textureBase != null && !textureBase.isBlank()) {
			TextureRegion tr = MobRenderer.get().getFrame(textureBase, dirFrame, hiDef, refS, false);
			if (tr == null) return false;
			float w = tr.getRegionWidth(), h = tr.getRegionHeight();
			// The skin frame is centred on sx with its bottom 12 px below baseY. An item icon
			// instead fills the 24 x 24 tile.
			game.batch.draw(tr, sx - (int)(w / 2), baseY - 12, w, h);
			return true;
		}
		if (itemId > 0) {
			NetworkHelper.ItemTemplate t = game.itemTemplates.get(itemId);
			if (t != null && t.icon != null) { drawItemTexture(null, t, sx - 12, baseY - 12, 24, 24); return true; }
		}
		return false;
	}

	/** True while a remote mob's illusion is active. The local deadline is
	 *  armed the first time the illusion is seen. */
	private static boolean remoteIllusionActive(MobInfo m) {
		if (m.illusionMs <= 0) return false;
		if (m.illusionTexture == null && m.illusionItemId <= 0) return false;
		// The deadline uses local wall-clock time and starts when the illusion is first seen here.
		// For example, a 10,000 ms illusion first seen at time t lasts until t + 10 s.
		long now = System.currentTimeMillis();
		if (m.illusionLocalEnd == 0L) m.illusionLocalEnd = now + m.illusionMs; // arms the countdown
		return now < m.illusionLocalEnd;
	}

	/** Direção 0..3 a partir da facing. */
	private static int illusionDir(String facing) {
		// Same numbering as turnTo: 0 down, 1 up, 2 left, 3 right. Unknown strings give 0.
		return "up".equals(facing) ? 1 : "left".equals(facing) ? 2
			: "right".equals(facing) ? 3 : 0;
	}

	void drawItemTexture(TextureRegion fundo, NetworkHelper.ItemTemplate t, float x, float y, float w, float h) {
		assetCatalog.drawItemTexture(fundo, t, x, y, w, h);
	}

	void drawSlot(float x, float y, TextureRegion tex) { drawSlot(x, y, tex, 1f, false); }

	void drawSlot(float x, float y, TextureRegion tex, float scale) {
		drawSlot(x, y, tex, scale, false);
	}

	void drawSlot(float x, float y, TextureRegion tex, float scale, boolean selected) {
		uiKitRenderer.drawSlot(x, y, tex, scale, selected);
	}

	void requestPickup() {
		// Nothing is sent when no item was in reach on the last rendered frame.
		if (nearestGroundItemId == -1)
			return;
		// The request is recorded with the effect manager before the packet goes out.
		notePickupRequest(nearestGroundItemId);
		NetworkHelper.ItemPickupPacket p = new NetworkHelper.ItemPickupPacket();
		p.entityId = nearestGroundItemId;
		game.client.sendTCP(p);
		Gdx.app.log("Pickup", "Pedido de coleta para GroundID: " + nearestGroundItemId);
	}

	void drawKeyLabel(float sx, float hudLocalH, int key) {
		uiKitRenderer.drawKeyLabel(sx, hudLocalH, key);
	}

	void outlineHudSlot(int i) {
		quickSlots.outlineHudSlot(i);
	}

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
        // death 0 leaves a ghost and the death animation; death 2 leaves a teleport effect; any
        // other value leaves nothing. A render position of (0, 0) skips the effects.
        mobEnglish.remove(entityId);
        // Use the smoothed draw position: that is where the player last saw the entity.
        float sx = MobManager.get().getRenderX(entityId);
        float sy = MobManager.get().getRenderY(entityId);
        if (sx != 0 || sy != 0) {
            if (death == 0) {
                addDeathGhost(entityId, sx, sy);
                noteDeath(sx, sy);
                activeMagics.add(new ActiveMagic(sx, sy, animDeath));
            } else if (death == 2) {
                // The render position is the tile centre, which is what TeleportEffect expects;
                // the draw call applies the half-tile offset itself.
                activeTeleports.add(new TeleportEffect(sx, sy));
            }
        }
        // Removal comes after the render position has been read, because that position is gone
        // once the mob is removed.
        MobManager.get().removeMob(entityId);
        overheadRenderer.removeMobSpeech(entityId);
        entityFx.remove(entityId);   // free the effect target
    }

    // Remove entities left outside the server's interest radius, once per second.
    // Skipped until the world is loaded and while a position jump is pending.
    private void removeFarEntities(float delta) {
        // The timer keeps growing while the check is skipped, so the check runs on the first frame
        // it is allowed.
        if ((farCheckTimer += delta) < 1f) return;
        if (!isInitialWorldLoaded || pendingJump != null) return;
        farCheckTimer = 0f;
        // Distance is measured in tiles (px / 24) from the player's visual position, with a
        // 36-tile radius.
        MobManager.get().removeFarFrom(visualX / 24f, visualY / 24f, 36f, 5000L);
    }

    void handleMobMove(MobPackets.MobMove packet) {
        // The return value of updateMobPosition gates the re-aim: an update it does not accept
        // triggers nothing.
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
        // Outside the open chat, the chat's keyboard-typing mode is always switched off.
        if (!isChatOpen) chatModal.chatTyping = false;   // chat keyboard mode only in the open chat
        boolean justTouched = Gdx.input.justTouched();
        // Taps record the HUD Y that drives the panel lift.
        if (justTouched)
            lastTapHudY = hudViewport.unproject(new Vector3(Gdx.input.getX(), Gdx.input.getY(), 0f)).y;
        Boolean kb = SoftKeyboard.visible();      // null = visibility unknown
        if (kbShown && kb != null) {
            if (kb) kbSeen = true;
            else if (kbSeen) {                    // keyboard dismissed by the user
                kbSeen = false;
                kbDismissed = true;               // don't bring it back until a tap or the field goes away
                chatModal.chatTyping = false;
                npcChat.stopTyping();
            }
        }
        // A new tap, or leaving every text field, allows the keyboard to come back after the user
        // dismissed it.
        if (justTouched || !textCapture()) kbDismissed = false;
        boolean want = textCapture() && !kbDismissed;

        // The platform is called only on a change, or on a tap while the keyboard is wanted, which
        // brings it back up.
        if (want != kbShown || (want && justTouched)) {
            Gdx.input.setOnscreenKeyboardVisible(want);
            // The lift is 464 minus the tapped HUD Y: a tap at y 200 lifts the HUD 264 px. Taps at
            // or above 464, and the full chat, give no lift.
            if (want != kbShown)   // lift once per flip
                kbLiftTarget = (want && !isChatOpen) ? Math.max(0f, 464f - lastTapHudY) : 0f;
            kbShown = want;
            if (!want) kbSeen = false;
        }
        // Exponential ease toward the target lift + pin the camera Y.
        kbLift += (kbLiftTarget - kbLift) * Math.min(1f, delta * 14f);
        // Snaps once within 0.5 px so the camera stops being updated.
        if (Math.abs(kbLift - kbLiftTarget) < 0.5f) kbLift = kbLiftTarget;
        Camera cam = hudViewport.getCamera();
        // The camera Y is 360, the centre of the design area, minus the lift. It is updated only
        // when it changes.
        if (cam.position.y != 360f - kbLift) {
            cam.position.y = 360f - kbLift;
            cam.update();
        }
    }

    // Mobile back button: undoes one thing (modal, chat, NPC typing, social typing).
    private boolean mobileBack() {
        // Each handler is tried in turn, and the first that acts uses up BACK. Otherwise keyDown
        // turns it into Escape.
        if (modalManager.hasActiveModal() && modalManager.handleBack()) return true;
        if (chatModal.mobileBack()) return true;
        if (!isConfigOpen && npcChat.typing()) { npcChat.stopTyping(); return true; }
        return socialUi.stopTyping();
    }

    /** Play the mage skill effect at grid (ax, ay) only when it falls on a non-blocked tile. */
    boolean addMagicIfSafe(int ax, int ay) {
        // Grid to world px at the tile centre: (ax * 24) + 12.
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

    /** Andar do mapa montado no índice dado: a propriedade "z" dos mapas de andar; o mapa térreo não a tem e é o andar 0. */
    int mapFloor(int mapIndex) {
        Object z = maps.get(mapIndex).getProperties().get("z");
        // A missing or non-numeric "z" property counts as floor 0.
        return z instanceof Number ? ((Number) z).intValue() : 0;
    }

    /** Índice do mapa montado para o andar, ou -1 se o andar não está montado. */
    int minimapMapIndex(int floor) {
        for (int i = 0; i < maps.size; i++) if (mapFloor(i) == floor) return i;
        return -1;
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
        // Falls back to mode 0 without a config, and clamps to the VIEW_ZOOM table.
        int mode = controlsPanel.cfg() != null ? controlsPanel.cfg().viewRange : 0;
        mode = Math.max(0, Math.min(ControlsConfig.VIEW_ZOOM.length - 1, mode));
        if (mode == appliedViewRange) return;
        appliedViewRange = mode;
        updateWorldViewport(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
    }

    /** On-screen pixel size of one tile for each view-range mode at the given screen size. */
    private int[] viewTiles(int cw, int ch) {
        int n = ControlsConfig.VIEW_ZOOM.length;
        int[] t = new int[n];
        // Before the screen has a size, every mode gets 72 px.
        if (cw <= 0 || ch <= 0) { Arrays.fill(t, 72); return t; }
        // Preferred tile size: 48 density-scaled px on Android, 72 px elsewhere.
        float maxPx = Gdx.app.getType() == Application.ApplicationType.Android
                ? 48f * Gdx.graphics.getDensity() : 72f;
        // minLong keeps the long side to at most 32 tiles. minPx is the largest tile size that
        // still shows 13.33 x 7.5 tiles. The preferred size is capped by minPx, then raised to at
        // least minLong and 8. On a 1920x1080 desktop: minLong 60, minPx 144, so 72 px.
        int minLong = (int) Math.ceil(Math.max(cw, ch) / 32f);
        int minPx  = (int) Math.floor(Math.min(cw / 13.333333f, ch / 7.5f));
        int px = Math.max(8, Math.max(minLong, Math.min(Math.round(maxPx), minPx)));
        t[0] = px;
        // Other modes divide the base size by their zoom factor, with the same lower bounds, so
        // two modes can end up with the same size.
        for (int i = 1; i < n; i++) t[i] = Math.max(8, Math.max(minLong, Math.round(px / ControlsConfig.VIEW_ZOOM[i])));
        return t;
    }

    /** Is this view-slider mode smaller-tiled than the previous one? A mode that
     *  yields the same tile size as its predecessor is not available. */
    boolean viewModeAvailable(int mode) {
        int[] vt = viewTiles(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        // Mode 0 is always available; a mode past the table is not.
        return mode <= 0 || (mode < vt.length && vt[mode] < vt[mode - 1]);
    }

    /** Clamp a view-slider mode to the nearest available one at or below it. */
    int effectiveViewRange(int mode) {
        // Steps down until an available mode is found; mode 0 always ends the loop.
        mode = Math.max(0, Math.min(ControlsConfig.VIEW_ZOOM.length - 1, mode));
        while (mode > 0 && !viewModeAvailable(mode)) mode--;
        return mode;
    }

    private void updateWorldViewport(int widthPx, int heightPx) {
        // Ignored until the viewport exists and the size is positive.
        if (worldViewport == null || widthPx <= 0 || heightPx <= 0) return;
        int[] vt = viewTiles(widthPx, heightPx);
        int mode = Math.max(0, Math.min(vt.length - 1, appliedViewRange));
        // A non-shrinking mode collapses onto its predecessor.
        while (mode > 0 && vt[mode] >= vt[mode - 1]) mode--;
        // For example, 72 px tiles give worldScale 3, so each screen pixel covers 1/3 world px.
        worldScale = vt[mode] / 24f;
        worldViewport.setUnitsPerPixel(1f / worldScale);
        // false leaves the camera where it is; setCameraSnapped positions it each frame.
        worldViewport.update(widthPx, heightPx, false);
    }

    /** Snap the camera center to the screen-pixel grid for the current zoom,
     *  so tiles land on whole pixels. */
    private void setCameraSnapped(float cx, float cy) {
        // Rounds the camera's left and bottom edges to whole screen px, then converts back. Scale
        // 3, width 1281, cx 100.2: 300.6 - 640.5 = -339.9, rounded to -340, plus 640.5 is 300.5,
        // divided by 3 is about 100.167.
        float hw = Gdx.graphics.getWidth() / 2f, hh = Gdx.graphics.getHeight() / 2f;
        camera.position.set(
                ((float) Math.round(cx * worldScale - hw) + hw) / worldScale,
                ((float) Math.round(cy * worldScale - hh) + hh) / worldScale, 0);
    }

    public void resize(int width, int height) {
        loadingController.resize(width, height);

        updateWorldViewport(width, height);
        
        // The HUD camera is re-centred on the 1280x720 design area. updateMobileKeyboard applies
        // any keyboard lift again on the next frame.
        hudViewport.update(width, height, false);
        hudViewport.getCamera().position.set(640f, 360f, 0f);
        hudViewport.getCamera().update();
    }

    // Extra HUD width/height beyond the 1280x720 design area, per side.
    float hudExtraX() {
        // ExtendViewport widens the world beyond 1280; half of the extra goes to each side. A HUD
        // world 1600 wide gives 160.
        return Math.max(0f, (hudViewport.getWorldWidth() - 1280f) / 2f);
    }

    float hudExtraY() {
        return Math.max(0f, (hudViewport.getWorldHeight() - 720f) / 2f);
    }

    // Darkens the whole visible HUD behind a popup and draws the back button.
    void popupCover(float alpha, boolean drawBtn) {
        // While the config menu is open, the cover is drawn in menu space 0 and the back button in
        // space 1, then space 2 is set. Otherwise the button is drawn in plain HUD space only when
        // requested.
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
        // Registers the covered area with pressFx, then draws the white pixel stretched over the
        // whole visible HUD in the current batch colour.
        if (pressFx != null) pressFx.block(-exL, -exT, 1280f + 2 * exL, 720f + 2 * exT, null);
        game.batch.draw(whitePixel, -exL, -exT, 1280f + 2 * exL, 720f + 2 * exT);
    }

    @Override
    public void pause() {
    	// Only on Android is the ambient sound paused; other platforms keep playing it.
    	if (Gdx.app != null && Gdx.app.getType() == Application.ApplicationType.Android) {
            if (worldEnv != null && worldEnv.ambientSound != null) {
                worldEnv.ambientSound.pause();
            }
        }
    }

    public void resume() {
        // Only tells the minimap that its map chunks changed.
        mapChunksChanged();    }

    public void hide() {
        // Reset the cursor to arrow when leaving the game screen
        GameCursor.system();
        // Clean up all assets created in this screen to prevent native memory leaks
        dispose();
        // Remove the network listener registered for this screen
        if (networkListener != null) {
            // The listener is removed from the client after dispose and cleared, so a second hide
            // does nothing more.
            game.client.removeListener(networkListener);
            networkListener = null;
            Gdx.app.log("MainGameScreen", "Network listener removed correctly.");
        }
    }

    @Override
    public void dispose() {
        // hide() chama dispose; o flag faz a liberação acontecer uma única vez.
        if (disposed) return;
        disposed = true;
        // Helpers are disposed first, then this screen's own snapshot buffer, UI stage and loot
        // glow texture, each set to null after release.
        combatFx.dispose();
        overheadRenderer.dispose();
        assetCatalog.dispose();
        hudRenderer.dispose();
        guildPanel.dispose();
        mapMarkers.dispose();
        minimapPanel.dispose();
        outfitPanel.dispose();
        settingsPanel.dispose();
        soundService.dispose();
        worldEnv.dispose();
        floorManager.dispose();
        loadingController.dispose();
        mapCollisionManager.dispose();
        if (mapShotFbo != null) { mapShotFbo.dispose(); mapShotFbo = null; }
        if (uiStage != null) { uiStage.dispose(); uiStage = null; }
        if (lootGlowTex != null) { lootGlowTex.dispose(); lootGlowTex = null; }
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
