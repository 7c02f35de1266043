package com.renrarel.client.screens;

import com.badlogic.gdx.Screen;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.maps.tiled.renderers.OrthogonalTiledMapRenderer;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.esotericsoftware.kryonet.Listener;
import com.renrarel.client.ScreenMode;
import com.renrarel.client.Vistoria;
import com.renrarel.client.effects.EntityFx;
import com.renrarel.client.effects.MagicEffects;
import com.renrarel.client.effects.ParticleEngine25D;
import com.renrarel.client.effects.RecipeFx;
import com.renrarel.client.entities.MobSounds;
import com.renrarel.client.ui.TopCenterStack;
import com.renrarel.client.ui.UiStage;
import com.renrarel.client.ui.UiTooltip;
import com.renrarel.client.world.MapScan;
import com.renrarel.shared.NetworkHelper;
import com.renrarel.shared.packets.PlayerDeathPacket;
import com.renrarel.shared.packets.PositionCorrectionPacket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The main in-game screen. It owns every panel, modal and renderer below and passes itself to each
 * one, so they all share this object's fields.
 */
public class MainGameScreen implements Screen, Vistoria.Target, WorldQueryContext {

    static class TeleportEffect {
        float x, y, stateTime;
        public TeleportEffect(float x, float y) {
            this.x = x; this.y = y; this.stateTime = 0f;
        }
    }

    static class PredictedState {
        float x, y;
        public PredictedState(float x, float y) {
            this.x = x; this.y = y;
        }
    }

    static class Announcement {
        /**
         * A new announcement starts fully opaque with 4 units of life and no vertical offset.
         */
        public String text; public Color color; public float life = 4f; public float yOffset = 0; public float alpha = 1f;
    }

    static class ActiveMagic {
        float x, y; Animation<TextureRegion> anim; float stateTime;
        boolean nativeSize;
        /**
         * nativeSize is not set here, so it stays false unless changed after construction.
         */
        public ActiveMagic(float x, float y, Animation<TextureRegion> anim) { this.x=x; this.y=y; this.anim=anim; this.stateTime=0; }
    }

    /**
     * These ids must stay distinct from one another; two sections with the same number could not
     * be told apart.
     */
    static final int CFG_ANALYZER = 16;
    static final int CFG_BESTIARY = 10, CFG_PREY = 9;
    static final int CFG_CONTROLS = 15;
    static final int CFG_EFFECTS = 17, CFG_DISPLAY = 18;
    static final int CFG_HELPER = 12, CFG_HUNT = 13, CFG_QUESTS = 14, CFG_REWARDS = 11, CFG_SPELLS = 8;
    static final float CHAT_PULSE_T = 0.8f;
    /**
     * This value is in float seconds, while FAR_QUIET_MS below is in long milliseconds. Convert
     * before comparing the two.
     */
    private static final float FAR_CHECK_SECONDS = 1f;
    private static final long FAR_QUIET_MS = 5000L;
    private static final float FAR_TILES = 36f;
    static final float GOLD_PULSE_T = 0.2f;

    /**
     * Only the first spell slot is named, at 0; indices 1 to 3 fall between it and HS_HP.
     */
    static final int HS_SPELL0 = 0, HS_HP = 4, HS_MANA = 5;
    static final int HS_EXTRA0 = 7;
    /**
     * HS_LOCK sits at 99, well clear of the small slot indices 0 to 7 named above.
     */
    static final int HS_RUNE = 6, HS_LOCK = 99;

    private static final float MAX_VIEW = 32f;
    static final int MINI_CHAT_AUTO = 0, MINI_CHAT_ON = 1, MINI_CHAT_OFF = 2;
    private static final float MINI_CHAT_MIN_WIDTH = 1000f;
    private static final float MIN_VIEW_H = 7.5f;
    /**
     * With MIN_VIEW_H this gives a 16:9 minimum view, since 13.333333 / 7.5 ≈ 1.778.
     */
    private static final float MIN_VIEW_W = 13.333333f;
    static final int MOB_NAMES_ALL = 0, MOB_NAMES_NO_OVERLAP = 1, MOB_NAMES_TARGET = 2;
    static final int POP_DEPOSIT = 0, POP_WITHDRAW = 1, POP_BUY = 2, POP_SELL = 3;
    static final float RUNE_SLOT_X = 1184f;
    static final float RUNE_SLOT_Y = 288f;
    /**
     * The lowest int, which keeps it apart from the -1 "none" markers this class uses for ids.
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
     * Ten slots with a gap between each pair but none after the last: 10 * (83 + 7) - 7 = 893.
     */
    public static final float SUP_GRID_W = SUP_COLS * (SUP_SLOT + SUP_GAP) - SUP_GAP;

    /**
     * TILE_PX_DESKTOP is three times TILE_SIZE (72 / 24).
     */
    private static final float TILE_DP_MOBILE = 48f;
    private static final int TILE_PX_DESKTOP = 72;
    public static final float TILE_SIZE = 24f;

    static final int UI_SPACE_HUD = 0;
    static final int UI_SPACE_NAV = 1;
    static final int UI_SPACE_CONTENT = 2;

    /**
     * Holds the same Color object as CombatFxManager. Color is mutable, so calling set on it here
     * also changes the colour CombatFxManager uses.
     */
    static final Color LEVEL_GOLD = CombatFxManager.LEVEL_GOLD;
    static final Color SKILL_BLUE = CombatFxManager.SKILL_BLUE;
    static final Color SKILL_GREEN = CombatFxManager.SKILL_GREEN;
    /**
     * Points at the same array as WorldEnvironmentRenderer, so writing to an element changes it in
     * both places.
     */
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
     * Each name here also appears as a key in the first column of CONDITION_LOOK; a name missing
     * from that table has no icon or label there.
     */
    private static final String[] TINT_ORDER = {
            "FIRE", "POISON", "ENERGY", "FREEZING", "CURSED", "DAZZLED", "BLEEDING", "DROWN"};
    /**
     * Entries line up by index with TINT_ORDER, so the two arrays must be reordered or extended
     * together. The array starts out full of nulls until something fills it.
     */
    private static final Color[] TINT_COLORS = new Color[TINT_ORDER.length];

    /**
     * These finals have no initializer, so Java requires each to be assigned exactly once in a
     * static initializer before the class can be used.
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

    float playerX;
    float playerY;
    float serverY;

    private boolean kbShown, kbSeen, kbDismissed;
    private float kbLift, kbLiftTarget;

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
    long statusMessageUntil;
    private float freeDt;
    private float cursorPressT;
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

    private float worldScale = 4.0f;

    /**
     * maps, mapRenderers, mapOffsetX and mapOffsetY are parallel arrays sharing one index, so they
     * must grow and shrink together. The offsets are boxed Floats.
     */
    Array<TiledMap> maps = new Array<>();
    Array<OrthogonalTiledMapRenderer> mapRenderers = new Array<>();
    Array<Float> mapOffsetX = new Array<>();
    Array<Float> mapOffsetY = new Array<>();

    final SoundFeedbackService soundService = new SoundFeedbackService();
    /**
     * Helpers built here get `this` before the constructor finishes. Any field declared further
     * down still holds null or its default while their constructors run.
     */
    final WorldEnvironmentRenderer worldEnv = new WorldEnvironmentRenderer(this);
    final EntityOverheadRenderer overheadRenderer = new EntityOverheadRenderer(this);
    final UiModalManager modalManager = new UiModalManager();
    final DeathModal deathModal = new DeathModal(this);
    final InboxModal inboxModal = new InboxModal(this);
    final VocationChooserModal vocationChooserModal = new VocationChooserModal(this);
    final NpcWindowManager npcWindowManager = new NpcWindowManager(this);
    final SettingsPanel settingsPanel = new SettingsPanel(this);
    final RouteNavigatorRenderer routeNavigator = new RouteNavigatorRenderer(this);

    /**
     * -1 on both axes means no next step is set.
     */
    float nextStepX = -1, nextStepY = -1;
    /**
     * Keys for pendingStates are longs, and LinkedHashMap iterates in insertion order. If keys are
     * inserted in increasing sequence, iteration goes oldest first.
     */
    long sequenceCounter = 0;
    // posições previstas, indexadas pelo número de sequência
    final LinkedHashMap<Long,PredictedState> pendingStates = new LinkedHashMap<>();

    /**
     * Not final, so the speed can change at run time. At this value it covers three TILE_SIZE
     * units per unit of time.
     */
    float MOVE_SPEED = 72f;
    float buttonCooldownAtk = 0;
    float buttonCooldownSpell = 0;

    // === MOVIMENTAÇÃO ===
    List<Vector2> currentPath = new ArrayList<>();
    String currentDir = "down";
    String atkDir = "down";

    float stateTime = 0f;
    boolean isMoving = false;

    float cooldownSpin = 0f;
    String spinStartDir = "down";

    boolean isMinimapOpen = false;
    final MinimapPanel minimapPanel = new MinimapPanel(this);

    int pvpState = 0;
    Map<String, Texture> invIcons = new HashMap<>();
    boolean isSpellSelected = false;
    private String shopNameInput = "";
    private boolean isEditingShopName = false;

    boolean isChatOpen = false;
    final ChatModal chatModal = new ChatModal(this);
    final MobSounds mobSounds = new MobSounds();
    final Map<String, Sound> sfxByName = new HashMap<>();

    List<TeleportEffect> activeTeleports = new ArrayList<>();
    boolean isInitialWorldLoaded = false;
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

    private final Vector3 cursorHud = new Vector3();
    private final Vector3 cursorWorld = new Vector3();

    /**
     * -1 means no gold amount has been shown yet; goldIconHudX and goldIconHudY use -1 the same
     * way for an unknown position.
     */
    double goldShown = -1;
    float goldIconHudX=-1, goldIconHudY=-1;

    final WorldMapCollisionManager mapCollisionManager = new WorldMapCollisionManager(this);
    /**
     * Java runs field initializers in declaration order, so this alias must stay below
     * mapCollisionManager; moving it above would throw a NullPointerException while the screen is
     * being built.
     */
    final IdentityHashMap<TiledMap, MapScan> mapScans = mapCollisionManager.mapScans;
    /**
     * Shares the set owned by uiKitRenderer, which has to be declared above this line for the same
     * initialization-order reason.
     */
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

    float cooldownAtk = 0f, cooldownAtkKina = 0f, cooldownAtkMage = 0f, cooldownAtkPally = 0f;
    float cooldownSpinKina = 0f;
    String attackingClass = null;
    float cooldownMana = 0f, cooldownHp = 0f;
    float lastAutoHitTime = 0f;

    boolean isConfigOpen = false, configLoaded = false;
    int configMusicVol = 3, configSfxVol = 3, configAmbientVol = 2;
    boolean configPvpWarning = true, configBloodEffects = true, configLocalChat = true, configServerChat = true;
    boolean configPartyChat = true, configGuildChat = true, configPrivateChats = true;
    boolean configShowFpsPing = false;

    final MenuSections menuSectionsNav = new MenuSections(ScreenMode.available());
    int configJuice = 0;
    final EntityFx.Registry entityFx = new EntityFx.Registry();
    int configMenuType = 0;

    final SpellsPanel spellsPanel = new SpellsPanel(this);
    final EffectsPanel effectsPanel = new EffectsPanel(this);
    final DisplayPanel displayPanel = new DisplayPanel(this);
    final AnalyzerPanel analyzerPanel = new AnalyzerPanel(this);
    final GmDashboardPanel dashboard = new GmDashboardPanel(this);
    final GuildPanel guildPanel = new GuildPanel(this);

    final DragScroll dragScroll = new DragScroll();
    final ScrollBars scrollBars = new ScrollBars(this);

    final ControlsPanel controlsPanel = new ControlsPanel(this);
    /**
     * Reads controlsPanel during construction, so controlsPanel must be declared and built first.
     */
    final HudLayout hudLayout = new HudLayout(this, controlsPanel);

    final HuntFinderPanel huntPanel = new HuntFinderPanel(this);
    final QuestLogPanel questPanel = new QuestLogPanel(this);
    final NpcChatPanel npcChat = new NpcChatPanel(this);

    final MapMarkers mapMarkers = new MapMarkers(this);
    long markerEscFrame = -1;
    int inspectTemplateId = 0;

    final PreyPanel preyPanel = new PreyPanel(this);
    final RewardsPanel rewardsPanel = new RewardsPanel(this);
    final BestiaryPanel bestiaryPanel = new BestiaryPanel(this);
    final GameStorePanel gameStorePanel = new GameStorePanel(this);
    final OutfitPanel outfitPanel = new OutfitPanel(this);
    final VaultPanel vaultPanel = new VaultPanel(this);
    final InventoryPanel inventoryPanel = new InventoryPanel(this);
    final StorePaymentPanel storePanel = new StorePaymentPanel(this);
    final TemplePanel templePanel = new TemplePanel(this);

    final StatusPanel statusPanel = new StatusPanel(this);
    final TravelPanel travelPanel = new TravelPanel(this);
    final ImbuementPanel imbuementPanel = new ImbuementPanel(this);
    final ForgePanel forgePanel = new ForgePanel(this);
    final MarketPanel marketPanel = new MarketPanel(this);
    final RavionHelperPanel helperPanel = new RavionHelperPanel(this);
    private final GameVistoriaController vistoriaController = new GameVistoriaController(this);
    final SocialUi socialUi = new SocialUi(this);
    final TradeWindow tradeWindow = new TradeWindow(this);
    final TrainingUi trainingUi = new TrainingUi(this);

    int followEntityId = -1;
    final WheelPanel wheelPanel = new WheelPanel(this);
    int slotPickSpellId = 0;
    int runeTargetInstanceId = -1;

    Color statusMessageColor = Color.WHITE;
    final Color statusTmpColor = new Color();
    boolean logoutPending = false;
    /**
     * 256 is only the starting capacity; IntArray grows past it when more entries are added.
     */
    private final IntArray freeVisible = new IntArray(256);
    private final Color tintOut = new Color();

    final GameHudRenderer hudRenderer = new GameHudRenderer(this);
    final CombatAlertBanner alertBanner = new CombatAlertBanner();
    final TutorialHint tutorialHint = new TutorialHint();
    boolean clickToTeleport = false;

    /**
     * Same snapshot-iteration behaviour as groundItems: readers never see a partly applied change.
     */
    final List<NetworkHelper.NpcInfo> worldNpcs = new CopyOnWriteArrayList<>();
    final Map<String, Texture> npcTextures = new HashMap<>();
    boolean isNpcWindowOpen = false;
    int pendingNpcInteractId = -1; // Rastreador de requisição do NPC
    /**
     * ConcurrentHashMap rejects null keys and null values, so a missing name must be left out
     * rather than stored as null.
     */
    final Map<Integer, String> mobEnglish = new ConcurrentHashMap<>();
    int pendingDummyId = -1;
    int exerciseDummyId = -1;
    int pendingActionX = -1, pendingActionY = -1;
    NetworkHelper.NpcShopDataPacket currentNpcData = null; // Dados da loja atual
    int npcSelectedTab = 0;
    int npcItemPage = 0;    // Paginação dos itens
    Object npcSelectedItem = null;

    /**
     * CopyOnWriteArrayList iterates over a snapshot, so an add or remove made during a loop does
     * not throw but is not seen by that loop. Every write copies the whole list.
     */
    final CopyOnWriteArrayList<NetworkHelper.DroppedItemInfo> groundItems = new CopyOnWriteArrayList<>();
    /**
     * Single calls are synchronized, but iterating this set needs a manual synchronized block on
     * the set itself.
     */
    final Set<Integer> pendingAutoPickups = Collections.synchronizedSet(new HashSet<>());
    int nearestGroundItemId = -1;

    boolean isDead = false;
    float deathTimer = 0f;
    PlayerDeathPacket lastDeathPacket = null;

    int selectedMobId = -1;
    int lastMobTileX = -1, lastMobTileY = -1;

    final GamePacketHandler packetHandler = new GamePacketHandler(this);
    final WorldLoadingController loadingController = new WorldLoadingController(this);
    final PlayerMovementController movementController = new PlayerMovementController(this);
    /**
     * Shares movementController's set, so this line must stay below movementController's
     * declaration.
     */
    final Set<Long> teleportTiles = movementController.teleportTiles;
    PositionCorrectionPacket pendingJump = null;
}
