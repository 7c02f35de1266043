/*
 * Collects the client's combat and progression feedback in one class and draws it all through the
 * screen's shared SpriteBatch. Event handlers such as onMobDamage, onPlayerDamage, lootDropped,
 * pickedUp and conditionsChanged only write state: timers, per-entity EntityFx entries, floating
 * texts, and fixed-size ring buffers held as parallel arrays whose cursor overwrites the oldest
 * slot. Per-frame methods such as drawWorldJuice, drawDamages, drawStepFx and updateGoldAndFlyers
 * advance those timers by dt and draw, so they expect an open batch; drawUiTapLayer and
 * drawDeathGrey open and close the batch themselves. Almost every effect first asks Juice whether
 * its Fx kind is on or at full level. Ring, glow, beam and vignette textures, plus the grey shader
 * and its copy texture, are built on first use and released by dispose.
 */
package com.renrarel.client.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.renrarel.client.effects.CritFx;
import com.renrarel.client.effects.CritNumber;
import com.renrarel.client.effects.EntityFx;
import com.renrarel.client.effects.FlashShader;
import com.renrarel.client.effects.Juice;
import com.renrarel.client.effects.OutcomeFx;
import com.renrarel.client.effects.ParticleEngine25D;
import com.renrarel.client.effects.RecipeFx;
import com.renrarel.client.entities.MobManager;
import com.renrarel.client.entities.MobRenderer;
import com.renrarel.client.i18n.T;
import com.renrarel.client.ui.RavionDigits;
import com.renrarel.client.ui.Regions;
import com.renrarel.client.ui.UISkin;
import com.renrarel.shared.GameConfig;
import com.renrarel.shared.NetworkHelper;
import com.renrarel.shared.models.MobInfo;
import com.renrarel.shared.packets.MobPackets;
import com.renrarel.shared.packets.PlayerDamagePacket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Todo o "game feel" do MainGameScreen junto num lugar: efeitos em entidade
 * (flash/recuo/freeze), juice de combate (hit stop / shake / crit burst),
 * números de combate, drops/ouro/voadores, popups de progresso, morte/respawn.
 */
public class CombatFxManager {

    /**
     * Per-entity flash, recoil and freeze state, keyed by entity id or SELF_FX_ID. Writers use get
     * and use the result without a null check; hitStopTime reads through peek and treats a null
     * result as no effect.
     */
    public final EntityFx.Registry entityFx = new EntityFx.Registry();

    /**
     * Elemental crit burst effect used when CRIT is at full level; onFloorChanged clears it.
     */
    public final CritFx critFx = new CritFx();

    /**
     * Draws crit numbers and their particles from drawDamages; onFloorChanged clears it.
     */
    public final CritNumber critNumber = new CritNumber();

    /**
     * Block, armor and immune effects spawned by outcomeText; onFloorChanged clears it.
     */
    public final OutcomeFx outcomeFx = new OutcomeFx();

    /**
     * Lifetime in seconds of one projectile impact flash.
     */
    private static final float IMPACT_T = 0.15f;
    private static final int IMPACT_MAX = 12;
    /**
     * Impact ring buffer: an age of 0 marks a free slot, so projectileImpact stores a tiny
     * positive age to mark a new hit as live.
     */
    private final float[] impX = new float[IMPACT_MAX];
    private final float[] impY = new float[IMPACT_MAX];
    private final float[] impAge = new float[IMPACT_MAX];
    private int impNext;

    /**
     * Length of the lock-on zoom-in animation drawn by lockOnBox.
     */
    public static final float LOCK_T = 0.22f;
    /**
     * Mob whose lock-on animation is running; -1 means none.
     */
    private int lockFxId = -1;
    /**
     * Starts at LOCK_T so nothing animates until lockOnFx sets it back to 0.
     */
    private float lockFxAge = LOCK_T;

    // Juice de combate
    public static final float SHAKE_T = 0.18f;
    /**
     * Freeze time that hitStop writes into a target's EntityFx.
     */
    public static final float HIT_STOP_T = 0.05f;
    /**
     * Remaining shake time; updateShake lowers it and shakeX/shakeY scale their amplitude by
     * shakeT / SHAKE_T.
     */
    public float shakeT;
    /**
     * Peak shake amplitude in pixels, set by hitShake and capped there at 2.
     */
    public float shakeAmp;

    // Flash de acerto
    public static final float FLASH_T = 0.07f;

    // Recuo do sprite
    public static final float RECOIL_PX = 2f;
    /**
     * Recoil length, shared by the hit push in hitFx and the dodge sidestep in outcomeText.
     */
    public static final float RECOIL_T = 0.1f;

    // Clique ao mundo
    public static final float CLICK_T = 0.35f;
    /**
     * World-click ring buffer; a slot whose clickX is 0 counts as empty, which is how never-used
     * zero-filled slots are skipped.
     */
    private static final int CLICK_MAX = 8;
    private final float[] clickX = new float[CLICK_MAX];
    private final float[] clickY = new float[CLICK_MAX];
    private final float[] clickAge = new float[CLICK_MAX];
    /**
     * true draws the collapsing gold confirmation ring, false the expanding red ring.
     */
    private final boolean[] clickOk = new boolean[CLICK_MAX];
    private int clickNext;

    /**
     * Lifetime of a HUD tap ring; a slot whose age has reached this value is idle.
     */
    public static final float UI_TAP_T = 0.25f;
    /** Tamanho de uiTapX/uiTapY/uiTapAge. */
    public static final int UI_TAP_MAX = 6;
    /**
     * Tap rings in HUD coordinates; the constructor fills uiTapAge with UI_TAP_T so every slot
     * starts idle.
     */
    private final float[] uiTapX = new float[UI_TAP_MAX];
    private final float[] uiTapY = new float[UI_TAP_MAX];
    private final float[] uiTapAge = new float[UI_TAP_MAX];
    private int uiTapNext;

    /** Duração do anel de respawn. */
    public static final float RESPAWN_RING_T = 0.5f;
    /**
     * Counts down from RESPAWN_RING_T inside drawRespawnRing; 0 means no ring.
     */
    public float respawnRingT;
    
    /**
     * Size of the shared spark pool used by potions, level-up, skill-up, chest, loot and crit
     * bursts.
     */
    public static final int SPARK_MAX = 64;
    /**
     * The KIND_* values select the colour and damping of each spark in drawWorldJuice.
     */
    private static final int KIND_POTION_RED = 0;
    private static final int KIND_POTION_BLUE = 1;
    private static final int KIND_LEVEL = 2;
    private static final int KIND_SKILL = 3;
    private static final int KIND_SKILL_GREEN = 4;
    /**
     * The only kind coloured per spark from sparkR/G/B; loot and crit bursts reuse it for rarity
     * and element colours.
     */
    private static final int KIND_CHEST_GOLD = 5;

    /**
     * A spark is free when sparkLife is 0 or below; sparkMax keeps its starting life so alpha can
     * fade as life / max.
     */
    private final float[] sparkX = new float[SPARK_MAX];
    private final float[] sparkY = new float[SPARK_MAX];
    private final float[] sparkVx = new float[SPARK_MAX];
    private final float[] sparkVy = new float[SPARK_MAX];
    private final float[] sparkLife = new float[SPARK_MAX];
    private final float[] sparkMax = new float[SPARK_MAX];
    private final int[] sparkKind = new int[SPARK_MAX];
    private final float[] sparkR = new float[SPARK_MAX];
    private final float[] sparkG = new float[SPARK_MAX];
    private final float[] sparkB = new float[SPARK_MAX];
    private int sparkNext;

    /**
     * Level-up ring timer, counted down in drawWorldJuice.
     */
    public static final float LEVEL_RING_T = 0.6f;
    public float levelRingT;

    /**
     * Skill-up ring timer, drawn in skillRingColor.
     */
    public static final float SKILL_RING_T = 0.5f;
    public float skillRingT;

    /**
     * Copied from the colour passed to skillUpFx so the ring keeps its colour while it plays.
     */
    public final Color skillRingColor = new Color();

    /**
     * Sinking sprites of killed mobs, aged and dropped in queueDeathGhosts.
     */
    public final List<DeathGhost> deathGhosts = new ArrayList<>();

    /**
     * Lifetime of a death ghost.
     */
    public static final float GHOST_T = 0.3f;
    /**
     * Ring buffer of recent kill positions and wall-clock times, read by nearRecentDeath.
     */
    private static final int DEATH_MAX = 8;

    /**
     * How long after noteDeath a drop still counts as coming from that kill.
     */
    private static final long LOOT_DEATH_WINDOW_MS = 1500;

    private final float[] deathX = new float[DEATH_MAX];
    private final float[] deathY = new float[DEATH_MAX];
    private final long[] deathMs = new long[DEATH_MAX];
    private int deathNext;

    /**
     * LOOT_POP_MS is the length of the drop bounce; LOOT_GLOW_FROM is the lowest rarity rank (2,
     * RARE) that gets a pulsing ground glow.
     */
    private static final long LOOT_POP_MS = 300;
    private static final float LOOT_BEAM_T = 0.6f;
    private static final int BEAM_MAX = 8;
    private static final int LOOT_GLOW_FROM = 2;

    /**
     * Indexed by rarityRank, 0 through 5.
     */
    public static final Color[] RARITY_COLORS = {
        new Color(0.67f, 0.67f, 0.67f, 1f),  // COMMON   #AAAAAA
        new Color(0.36f, 0.85f, 0.42f, 1f),  // UNCOMMON #5CD86B
        new Color(0.36f, 0.62f, 1.00f, 1f),  // RARE     #5C9EFF
        new Color(0.78f, 0.49f, 1.00f, 1f),  // EPIC     #C87DFF
        new Color(1.00f, 0.62f, 0.20f, 1f),  // LEGENDARY#FF9E33
        new Color(1.00f, 0.32f, 0.32f, 1f),  // MYTHIC   #FF5252
    };

    /**
     * Loot beam ring buffer; an age of 0 marks a free slot, and beamRank picks the colour from
     * RARITY_COLORS.
     */
    private final float[] beamX = new float[BEAM_MAX];
    private final float[] beamY = new float[BEAM_MAX];
    private final float[] beamAge = new float[BEAM_MAX];
    private final int[] beamRank = new int[BEAM_MAX];
    private int beamNext;

    /** Mostrado = o que a HUD desenha (sobe suave). {@code < 0} = ainda não
     *  sincronizou (primeiro frame mostra direto). */
    public double goldShown = -1;
    /** Último valor VISTO — {@code MIN_VALUE} = ainda não sincronizou (a 1ª
     *  amostra não conta como aumento: senão todo spawn "ganhava" ouro). */
    private long goldSeen = Long.MIN_VALUE;
    /**
     * Length of the green tint on the gold text after a gain; see goldTextColor.
     */
    private static final float GOLD_FLASH_T = 0.35f;
    private float goldFlashT;
    /**
     * Length of the gold counter's scale pop after any change or coin arrival.
     */
    public static final float GOLD_PULSE_T = 0.2f;
    /** Scale-pop do ouro na HUD. */
    public float goldPulseT;

    /**
     * Flight time of an item flying from the ground to the bag.
     */
    private static final float FLY_T = 0.38f;

    private static final float COIN_T = 0.5f;

    /**
     * A pickup confirmation more than this many ms after notePickupRequest plays the sound but
     * launches no flyer.
     */
    private static final long PICKUP_WINDOW_MS = 2000;

    /**
     * A gold change within this many ms of noteTradeRequest is treated as a buy or sell.
     */
    private static final long TRADE_WINDOW_MS = 3000;
    /**
     * Flyer ring buffer in HUD coordinates; a null flyTex marks a free slot, flyCoin picks linear
     * coin motion over eased item motion.
     */
    private static final int FLY_MAX = 16;
    private final float[] flyX0 = new float[FLY_MAX];
    private final float[] flyY0 = new float[FLY_MAX];
    private final float[] flyX1 = new float[FLY_MAX];
    private final float[] flyY1 = new float[FLY_MAX];
    private final float[] flyAge = new float[FLY_MAX];
    private final float[] flyLife = new float[FLY_MAX];
    private final TextureRegion[] flyTex = new TextureRegion[FLY_MAX];
    private final boolean[] flyCoin = new boolean[FLY_MAX];
    private int flyNext;
    /**
     * Bag glow timer, set when an item flyer lands.
     */
    private float bagPulseT;

    /**
     * Passes texture coordinates through and ignores vertex colour, so the batch colour has no
     * effect on the grey pass.
     */
    private static final String GREY_VERT =
        "attribute vec4 a_position;\n"
            + "attribute vec4 a_color;\n"
            + "attribute vec2 a_texCoord0;\n"
            + "uniform mat4 u_projTrans;\n"
            + "varying vec2 v_texCoord;\n"
            + "void main() {\n"
            + "  v_texCoord = a_texCoord0;\n"
            + "  gl_Position = u_projTrans * a_position;\n"
            + "}";

    /**
     * Mixes each pixel toward its luminance (0.299, 0.587, 0.114 weights) by u_grey and darkens by
     * up to 25%; at u_grey = 1 a pixel becomes its luminance times 0.75, with alpha forced to 1.
     */
    private static final String GREY_FRAG =
        "#ifdef GL_ES\n"
            + "precision mediump float;\n"
            + "#endif\n"
            + "varying vec2 v_texCoord;\n"
            + "uniform sampler2D u_texture;\n"
            + "uniform float u_grey;\n"
            + "void main() {\n"
            + "  vec3 c = texture2D(u_texture, v_texCoord).rgb;\n"
            + "  float l = dot(c, vec3(0.299, 0.587, 0.114));\n"
            + "  gl_FragColor = vec4(mix(c, vec3(l), u_grey) * (1.0 - 0.25 * u_grey), 1.0);\n"
            + "}";

    /**
     * At the fade rates, deathFx climbs from 0 to 1 in 0.8 s while dead and falls back to 0 in 0.6
     * s after revival.
     */
    private static final float DEATH_FADE_IN = 0.8f;

    private static final float DEATH_FADE_OUT = 0.6f;

    /**
     * Death fade level in 0..1, eased by outCubic for both the dark overlay and the grey amount.
     */
    public float deathFx;
    /**
     * Dead flag from the previous drawDeathFx call, used to detect the death and revive edges.
     */
    private boolean deathFxWasDead;

    /**
     * Built on first use by the draw methods and released in dispose.
     */
    public Texture ringTex;
    public Texture vignetteTex;
    private float vignetteA;
    private float vignetteBeat;

    /**
     * Soft circle shared by the loot glow and shadow, the step dust and the bag pulse.
     */
    public Texture lootGlowTex;
    public Texture lootBeamTex;

    /**
     * Most recent XP float, kept so XP gained in quick succession merges into one label.
     */
    private FloatingDamage lastXpFd;
    /**
     * Most recent progress notice, kept so the next notice stacks above it.
     */
    private FloatingDamage lastNotice;

    public static final Color XP_COLOR = new Color(1f, 0.88f, 0.55f, 1f);

    public static final Color LEVEL_GOLD = Color.valueOf("f1c40f");
    public static final Color SKILL_BLUE = Color.valueOf("3cbcfc");
    public static final Color SKILL_GREEN = Color.valueOf("2ecc71");
    
    public static final Color MISS_GRAY = new Color(0.8f, 0.8f, 0.8f, 1f);
    public static final Color CRIT_PHYSICAL = new Color(1f, 0.92f, 0.6f, 1f);
    public static final Color DEALT_COLOR = Color.valueOf("ffb347ff");
    public static final Color TAKEN_COLOR = Color.valueOf("ff1f20ff");

    public static final Color OUT_BLOCK  = Color.valueOf("9cc4ffff");
    public static final Color OUT_ARMOR  = Color.valueOf("d8c39aff");
    public static final Color OUT_DODGE  = Color.valueOf("9ff0d0ff");
    public static final Color OUT_IMMUNE = Color.valueOf("c9a4ffff");

    /**
     * Key for the local player's own flash in entityFx.
     */
    public static final int SELF_FX_ID = Integer.MIN_VALUE;

    /**
     * Size of the footstep ring buffer.
     */
    private static final int STEP_MAX = 128;

    private static final float STEP_T = 0.32f;

    public final Map<Integer, Long> mobStepTile = new HashMap<>();

    /**
     * Step slots with stepLife 0 are free; ripple slots use no velocity or size, dust slots use
     * all fields.
     */
    private final float[] stepX = new float[STEP_MAX];
    private final float[] stepY = new float[STEP_MAX];
    private final float[] stepVx = new float[STEP_MAX];
    private final float[] stepVy = new float[STEP_MAX];
    private final float[] stepAge = new float[STEP_MAX];
    private final float[] stepLife = new float[STEP_MAX];
    private final float[] stepSize = new float[STEP_MAX];
    private final boolean[] stepRipple = new boolean[STEP_MAX];
    private int stepNext;

    /** {@code true} enquanto o morto desenha a cena inteira em grayscale. */
    public boolean greyActive;
    /** {@code true} se o shader não compilou — desiste e cai no fallback. */
    public boolean greyFailed;
    private ShaderProgram greyShader;
    private Texture greyTex;
    /**
     * Size greyTex was built for; a back buffer resize rebuilds the texture.
     */
    private int greyW, greyH;
    private final Matrix4 greyProj = new Matrix4();

    /**
     * Condition keys seen in the last snapshot; condSeenInit marks that the first snapshot has
     * been taken.
     */
    private final Set<String> condSeen = new HashSet<>();
    private boolean condSeenInit;

    /**
     * Length of the player flash when a new condition appears.
     */
    public static final float COND_FLASH_T = 0.12f;
    public static final float COND_PULSE_T = 0.35f;

    /** Pulso por condição (key → tempo restante) — o ícone do alerta bate. */
    public final Map<String, Float> condPulse = new HashMap<>();

    /**
     * Scratch matrices and colour for drawHit, reused so no objects are allocated per sprite.
     */
    private final Matrix4 hitSaved = new Matrix4();

    private final Matrix4 hitTmp = new Matrix4();

    public final Matrix4 condSaved = new Matrix4();
    public final Matrix4 condTmp = new Matrix4();

    private final Color hitColor = new Color();

    /**
     * Drop entity id to wall-clock ms of its lootDropped call; drawGroundLoot removes an entry
     * once its bounce ends.
     */
    public final Map<Integer, Long> lootBorn = new HashMap<>();

    /**
     * Length of the bag glow started when an item flyer lands.
     */
    private static final float BAG_PULSE_T = 0.25f;

    /**
     * Owning screen, source of the batch, camera, viewports, player position and character data.
     */
    final MainGameScreen screen;

    /**
     * Only the tap ages need filling; the other buffers use zero defaults as their empty marker.
     */
    public CombatFxManager(MainGameScreen screen) {
        this.screen = screen;
        Arrays.fill(uiTapAge, UI_TAP_T);
    }

    public void hitFx(int eid, float x, float y) {
        // Flash applies to any entity, recoil only to the selected mob. The push runs along the
        // line from the player's visual position to the target, so a mob at (110,100) hit by a
        // player at (100,100) gets recoilX = 2 × globalScale and recoilY = 0.
        if (!Juice.on(Juice.Fx.FLASH) && !Juice.on(Juice.Fx.RECOIL)) return;
        EntityFx fx = entityFx.get(eid);
        if (Juice.on(Juice.Fx.FLASH)) {
            fx.flashMax = FLASH_T;
            fx.flash = FLASH_T;
            fx.flashR = fx.flashG = fx.flashB = 1f;   // HIT = branco
        }
        if (eid == screen.selectedMobId && Juice.on(Juice.Fx.RECOIL)) {
            float dx = x - screen.visualX;
            float dy = y - screen.visualY;
            float len = (float) Math.sqrt(dx * dx + dy * dy);
            // Skipped when the two points coincide, which would divide by a zero length.
            if (len > 0.01f) {
                fx.recoilX = dx / len * RECOIL_PX * Juice.globalScale();
                fx.recoilY = dy / len * RECOIL_PX * Juice.globalScale();
                fx.recoil = RECOIL_T;
            }
        }
    }

    public void hitFxSelf() {
        // Same white flash as hitFx, on the player's own entry and with no recoil.
        if (!Juice.on(Juice.Fx.FLASH)) return;
        EntityFx fx = entityFx.get(SELF_FX_ID);
        fx.flashMax = FLASH_T;
        fx.flash = FLASH_T;
        fx.flashR = fx.flashG = fx.flashB = 1f;
    }

    public void drawHit(EntityFx fx, Runnable blit, Runnable glowBlit) {
        // Draws one sprite through blit, moved by any active recoil, then draws glowBlit with the
        // flash shader tinted by the flash colour. The batch transform, shader and colour are
        // saved and put back, so the caller's state is unchanged.
        boolean squashed = false;
        if (fx != null && Juice.on(Juice.Fx.RECOIL) && fx.recoil > 0f) {
            // t is the elapsed fraction of RECOIL_T, so ease starts at 1 and falls to 0 with an
            // outCubic curve; offsets are rounded to whole pixels.
            float t = 1f - fx.recoil / RECOIL_T;
            float ease = 1f - Juice.outCubic(t);
            float ox = Math.round(fx.recoilX * ease);
            float oy = Math.round(fx.recoilY * ease);
            // When both offsets round to 0 the transform stays untouched and is not restored.
            if (ox != 0 || oy != 0) {
                hitSaved.set(screen.game.batch.getTransformMatrix());
                screen.game.batch.setTransformMatrix(hitTmp.set(hitSaved).translate(ox, oy, 0));
                squashed = true;
            }
        }
        blit.run();
        if (fx != null && fx.flash > 0f) {
            ShaderProgram flash = FlashShader.get();
            // If FlashShader.get() returns null, no flash is drawn at all.
            if (flash != null) {
                ShaderProgram def = screen.game.batch.getShader();
                hitColor.set(screen.game.batch.getColor());
                screen.game.batch.setShader(flash);
                // Alpha is 0.85 × globalScale × remaining flash fraction, capped at 1.
                screen.game.batch.setColor(fx.flashR, fx.flashG, fx.flashB,
                    Math.min(1f, Juice.globalScale() * 0.85f * (fx.flash / fx.flashMax)));
                glowBlit.run();
                screen.game.batch.setShader(def);
                screen.game.batch.setColor(hitColor);
            }
        }
        if (squashed) screen.game.batch.setTransformMatrix(hitSaved);
    }
    
    public void hitShake(int damage) {
        // Shake scales with the hit's share of max HP and is skipped with no character data or a
        // non-positive maxHp, which would divide by zero.
        if (!Juice.on(Juice.Fx.SHAKE) || screen.charInfo == null || screen.charInfo.maxHp <= 0) {
            return;
        }
        float frac = (float) damage / screen.charInfo.maxHp;
        // Hits under 6% of max HP do not shake.
        if (frac < 0.06f) return;
        // Amplitude is frac × 8 + 0.8, capped at 2; with 100 max HP a 10 damage hit gives 1.6 and
        // a 20 damage hit gives 2.4, capped to 2. A weaker hit never cuts short a stronger shake
        // already running, because the current decayed amplitude is kept if larger.
        shakeAmp = Math.max(shakeAmp * (shakeT / SHAKE_T),
            Math.min(2f, frac * 8f + 0.8f));
        shakeT = SHAKE_T;
    }

    public int shakeX(float dt) {
        // Returns a random whole-pixel offset within ± the decayed amplitude; it does not change
        // state, updateShake does the decay.
        if (shakeT <= 0f) return 0;
        float a = shakeAmp * (shakeT / SHAKE_T);
        return Math.round(com.badlogic.gdx.math.MathUtils.random(-a, a));
    }
    
    public int shakeY(float dt) {
        // Same as shakeX for the vertical axis, drawing its own random value.
        if (shakeT <= 0f) return 0;
        float a = shakeAmp * (shakeT / SHAKE_T);
        return Math.round(com.badlogic.gdx.math.MathUtils.random(-a, a));
    }

    public void updateShake(float dt) {
        // Lowers shakeT by dt and stops at 0.
        if (shakeT > 0f) shakeT = Math.max(0f, shakeT - dt);
    }

    public void lockOnFx(int id) {
        // Restarts the lock-on zoom for the given mob.
        if (!Juice.on(Juice.Fx.LOCK_ON)) return;   // alvo OFF = sem lock-on algum
        lockFxId = id;
        lockFxAge = 0f;
    }

    public void lockOnBox(int mobId, float bx, float by, float w, float h) {
        // Draws only for the mob most recently passed to lockOnFx, and only until the animation
        // ends.
        if (mobId != lockFxId || lockFxAge >= LOCK_T
            || !Juice.on(Juice.Fx.LOCK_ON)) return;
        // The age advances with the frame delta only inside the call for the matching mob, so one
        // call per frame is expected.
        lockFxAge += Gdx.graphics.getDeltaTime();
        float u = lockFxAge / LOCK_T;
        float p = Juice.outCubic(u);
        // The box starts 1 + 0.9 × strength times its size and eases to its real size; at strength
        // 1 it begins at 1.9×. Alpha rises from 0.3 to 1.
        float boost = 1f + 0.9f * (1f - p) * Juice.strength(Juice.Fx.LOCK_ON);
        float pw = w * boost;
        float ph = h * boost;
        screen.game.batch.setColor(1f, 1f, 1f, Math.min(1f, 0.3f + p * 0.7f));
        screen.targetNinePatch.draw(screen.game.batch,
            bx + w / 2f - pw / 2f, by + h / 2f - ph / 2f, pw, ph);
        screen.game.batch.setColor(Color.WHITE);
    }

    public boolean uiTapFxWanted() {
        // Delegates to the screen.
        return screen.uiTapFxWanted();
    }

    public boolean uiTapActive() {
        // true while any tap ring is younger than UI_TAP_T.
        for (float a : uiTapAge) if (a < UI_TAP_T) return true;
        return false;
    }

    public void uiTapFx(float cx, float cy) {
        // Overwrites the oldest tap slot.
        if (!Juice.on(Juice.Fx.SLOT_FEEDBACK)) return;
        int i = uiTapNext;
        uiTapNext = (uiTapNext + 1) % UI_TAP_MAX;
        uiTapX[i] = cx;
        uiTapY[i] = cy;
        uiTapAge[i] = 0f;
    }

    public void drawUiTapLayer() {
        // Sets the HUD projection, identity transform and default shader and wraps the tap rings
        // in its own begin/end, so call it while the batch is not open. Nothing in the batch
        // changes when no tap is live.
        boolean active = false;
        for (int i = 0; i < UI_TAP_MAX; i++) if (uiTapAge[i] < UI_TAP_T) { active = true; break; }
        if (!active) return;
        screen.hudViewport.apply();
        screen.game.batch.setProjectionMatrix(screen.hudViewport.getCamera().combined);
        screen.game.batch.setTransformMatrix(screen.menuIdentity);
        screen.game.batch.setShader(null);
        screen.game.batch.begin();
        drawUiTapFx(Gdx.graphics.getDeltaTime());
        screen.game.batch.end();
    }

    public void drawUiTapFx(float dt) {
        // Expects an open batch; the ring texture is built here on first use.
        boolean active = false;
        for (int i = 0; i < UI_TAP_MAX; i++) if (uiTapAge[i] < UI_TAP_T) { active = true; break; }
        if (!active) return;
        if (ringTex == null) ringTex = makeRingTexture();
        float str = Juice.strength(Juice.Fx.SLOT_FEEDBACK);
        for (int i = 0; i < UI_TAP_MAX; i++) {
            if (uiTapAge[i] >= UI_TAP_T) continue;
            // dt is capped at 0.05 so a long frame advances a tap by at most that much and the
            // ring still plays out.
            uiTapAge[i] += Math.min(dt, 0.05f);
            float p = Juice.clamp01(uiTapAge[i] / UI_TAP_T);
            // Radius grows from 6 to 24 while alpha falls from 0.7 × strength to 0.
            float r = 6f + 18f * Juice.outCubic(p);
            screen.game.batch.setColor(1f, 0.86f, 0.45f, 0.7f * (1f - p) * str);
            screen.game.batch.draw(ringTex, uiTapX[i] - r, uiTapY[i] - r, r * 2f, r * 2f);
        }
        screen.game.batch.setColor(Color.WHITE);
    }

    public void clickFx(float wx, float wy, boolean ok) {
        // Stores the click in the oldest slot; ok picks the confirmation or the rejection ring.
        if (!Juice.on(Juice.Fx.CLICK)) return;   // alvo OFF = sem marca alguma
        int i = clickNext;
        clickNext = (clickNext + 1) % CLICK_MAX;
        clickX[i] = wx;
        clickY[i] = wy;
        clickAge[i] = 0f;
        clickOk[i] = ok;
    }

    public boolean clickFxActive() {
        for (int i = 0; i < CLICK_MAX; i++) {
            // Slots whose x is 0 count as empty.
            if (clickAge[i] < CLICK_T && clickX[i] != 0) return true;
        }
        return false;
    }

    public void drawClickFx(float dt) {
        // Expects an open batch; drawWorldJuice calls it under additive blending.
        if (ringTex == null) ringTex = makeRingTexture();
        for (int i = 0; i < CLICK_MAX; i++) {
            if (clickAge[i] >= CLICK_T || clickX[i] == 0) continue;
            clickAge[i] += dt;
            float p = Juice.clamp01(clickAge[i] / CLICK_T);
            float str = Juice.strength(Juice.Fx.CLICK);
            // Accepted click: gold ring shrinking from radius 16 to 4 plus a centre dot shrinking
            // from 2 px to 0.
            if (clickOk[i]) {
                float rr = 4f + 12f * (1f - Juice.outCubic(p));
                screen.game.batch.setColor(1f, 0.85f, 0.4f, Math.min(1f, (1f - p) * str));
                screen.game.batch.draw(ringTex, clickX[i] - rr, clickY[i] - rr, rr * 2f, rr * 2f);
                float s = 2f * (1f - p);
                screen.game.batch.draw(screen.whitePixel, clickX[i] - s / 2f, clickY[i] - s / 2f, s, s);
            } else {
                // Rejected click: red ring growing from radius 5 to 13.
                float rr = 5f + 8f * Juice.outCubic(p);
                screen.game.batch.setColor(1f, 0.25f, 0.2f, Math.min(1f, (1f - p) * str));
                screen.game.batch.draw(ringTex, clickX[i] - rr, clickY[i] - rr, rr * 2f, rr * 2f);
            }
        }
        screen.game.batch.setColor(Color.WHITE);
    }

    public void triggerLevelUp() {
        // Three tiers, tried in order: the recipe effect if RecipeFx plays it, else the particle
        // engine, both only at full LEVEL_UP; otherwise the built-in ring plus sparks, where
        // spawnLevelSparks adds sparks only at full level.
        if (RecipeFx.current != null && Juice.full(Juice.Fx.LEVEL_UP)
            && RecipeFx.current.play("levelup_conceito", screen.visualX, screen.visualY - 10f, true)) return;
        if (ParticleEngine25D.current != null && Juice.full(Juice.Fx.LEVEL_UP)) {
            ParticleEngine25D.current.levelUp(screen.visualX, screen.visualY - 10f, 1f, 0.88f, 0.28f, true);
            return;
        }
        levelRingT = LEVEL_RING_T;
        spawnLevelSparks();
    }

    public void triggerRespawnRing() {
        // Restarts the respawn ring; drawRespawnRing counts it down.
        respawnRingT = RESPAWN_RING_T;
    }

    public void spawnPotionSparkle(boolean mana) {
        // 4 or 7 sparks near the player's feet, rising at 16 to 32 px/s for 0.3 to 0.45 s; mana
        // picks the blue kind.
        if (!Juice.on(Juice.Fx.POTION)) return;
        int n = Juice.lots() ? 7 : 4;
        for (int i = 0; i < n; i++) {
            int s = sparkNext;
            sparkNext = (sparkNext + 1) % SPARK_MAX;
            sparkX[s] = screen.visualX + com.badlogic.gdx.math.MathUtils.random(-7f, 7f);
            sparkY[s] = screen.visualY + com.badlogic.gdx.math.MathUtils.random(-8f, 2f);
            sparkVx[s] = com.badlogic.gdx.math.MathUtils.random(-5f, 5f);
            sparkVy[s] = com.badlogic.gdx.math.MathUtils.random(16f, 32f);
            sparkLife[s] = sparkMax[s] = com.badlogic.gdx.math.MathUtils.random(0.3f, 0.45f);
            sparkKind[s] = mana ? KIND_POTION_BLUE : KIND_POTION_RED;
        }
    }

    public void spawnLevelSparks() {
        // Sparks leave the player at evenly spaced angles with ±0.2 rad jitter; with 9 sparks that
        // is one every 40 degrees, plus a 10 px/s upward bias.
        if (!Juice.full(Juice.Fx.LEVEL_UP)) return;
        int n = Juice.lots() ? 18 : 9;
        for (int i = 0; i < n; i++) {
            int s = sparkNext;
            sparkNext = (sparkNext + 1) % SPARK_MAX;
            float ang = (float) (i * Math.PI * 2 / n)
                + com.badlogic.gdx.math.MathUtils.random(-0.2f, 0.2f);
            float speed = com.badlogic.gdx.math.MathUtils.random(40f, 70f);
            sparkX[s] = screen.visualX;
            sparkY[s] = screen.visualY;
            sparkVx[s] = MathUtils.cos(ang) * speed;
            sparkVy[s] = MathUtils.sin(ang) * speed + 10f;   // sobe um pouco
            sparkLife[s] = sparkMax[s] = com.badlogic.gdx.math.MathUtils.random(0.5f, 0.75f);
            sparkKind[s] = KIND_LEVEL;
        }
    }

    public void chestSparkle() {
        // Gold sparks just above the player, thrown upward and sideways; they use the per-spark
        // colour of KIND_CHEST_GOLD.
        int n = Juice.lots() ? 12 : 6;
        for (int i = 0; i < n; i++) {
            int s = sparkNext;
            sparkNext = (sparkNext + 1) % SPARK_MAX;
            sparkX[s] = screen.visualX + com.badlogic.gdx.math.MathUtils.random(-8f, 8f);
            sparkY[s] = screen.visualY + com.badlogic.gdx.math.MathUtils.random(4f, 12f);
            sparkVx[s] = com.badlogic.gdx.math.MathUtils.random(-18f, 18f);
            sparkVy[s] = com.badlogic.gdx.math.MathUtils.random(25f, 55f);
            sparkLife[s] = sparkMax[s] = com.badlogic.gdx.math.MathUtils.random(0.5f, 0.8f);
            sparkKind[s] = KIND_CHEST_GOLD;
            sparkR[s] = 1f; sparkG[s] = 0.85f; sparkB[s] = 0.4f;
        }
    }

    /** Um toque onde o projétil ACERTOU: clarão aditivo pequeno que cresce
     *  e some em 0,15s. */
    public void projectileImpact(float wx, float wy) {
        // The age is stored as 0.0001 because an age of 0 marks a free slot.
        if (!Juice.on(Juice.Fx.PROJECTILE)) return;
        int i = impNext;
        impNext = (impNext + 1) % IMPACT_MAX;
        impX[i] = wx;
        impY[i] = wy;
        impAge[i] = 0.0001f;
    }

    public boolean impactActive() {
        // true while any impact slot has a positive age below IMPACT_T.
        for (int i = 0; i < IMPACT_MAX; i++) {
            if (impAge[i] > 0f && impAge[i] < IMPACT_T) return true;
        }
        return false;
    }

    public void drawImpacts(float dt) {
        // Radius grows from 4 to 10 with alpha fading from 0.9 × strength.
        if (ringTex == null) ringTex = makeRingTexture();
        for (int i = 0; i < IMPACT_MAX; i++) {
            if (impAge[i] <= 0f || impAge[i] >= IMPACT_T) continue;
            impAge[i] += dt;
            float p = Juice.clamp01(impAge[i] / IMPACT_T);
            float r = 4f + 6f * Juice.outCubic(p);
            screen.game.batch.setColor(1f, 0.95f, 0.8f,
                Math.min(1f, (1f - p) * 0.9f * Juice.strength(Juice.Fx.PROJECTILE)));
            screen.game.batch.draw(ringTex, impX[i] - r, impY[i] - r, r * 2f, r * 2f);
        }
        screen.game.batch.setColor(Color.WHITE);
    }

    public void drawRespawnRing(float dt) {
        // Counts respawnRingT down and draws a white ring around the player growing from radius 5
        // to 30; alpha is (1 − p) × 1.4 × globalScale, capped at 1.
        if (respawnRingT <= 0f) return;
        respawnRingT = Math.max(0f, respawnRingT - dt);
        if (ringTex == null) ringTex = makeRingTexture();
        float p = 1f - respawnRingT / RESPAWN_RING_T;
        float r = 5f + 25f * Juice.outCubic(p);
        screen.game.batch.setColor(1f, 1f, 1f,
            Math.min(1f, (1f - p) * Juice.globalScale() * 1.4f));
        screen.game.batch.draw(ringTex, screen.visualX - r, screen.visualY - r, r * 2f, r * 2f);
        screen.game.batch.setColor(Color.WHITE);
    }

    public void drawWorldJuice(float dt) {
        // Checks every world effect first so that idle frames leave the blend mode untouched.
        boolean active = levelRingT > 0f || skillRingT > 0f || respawnRingT > 0f || clickFxActive()
            || impactActive() || beamsActive() || screen.entryBeamActive();
        if (!active) {
            for (int i = 0; i < SPARK_MAX; i++) {
                if (sparkLife[i] > 0f) { active = true; break; }
            }
        }
        if (!active) return;
        // Everything below is drawn additively; the standard alpha blend is put back at the end.
        screen.game.batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
        drawClickFx(dt);
        drawImpacts(dt);
        drawLootBeams(dt);
        screen.drawEntryBeam();
        drawRespawnRing(dt);
        if (levelRingT > 0f) {
            levelRingT = Math.max(0f, levelRingT - dt);
            if (ringTex == null) ringTex = makeRingTexture();
            float p = 1f - levelRingT / LEVEL_RING_T;
            float lvK = Juice.globalScale();
            // Two level rings; the second starts 18% later, remapping its progress so that at p =
            // 0.5 it is at u = (0.5 − 0.18) / 0.82 ≈ 0.39, and it grows to 36 instead of 50.
            for (int k = 0; k < 2; k++) {
                float sp = 0.18f * k;
                float u = Juice.clamp01((p - sp) / (1f - sp));
                if (u <= 0f) continue;
                float r = 6f + (k == 0 ? 44f : 30f) * Juice.outCubic(u);
                screen.game.batch.setColor(1f, 0.82f, 0.3f,
                    Math.min(1f, 0.85f * (1f - u) * lvK));
                screen.game.batch.draw(ringTex, screen.visualX - r, screen.visualY - r, r * 2f, r * 2f);
            }
        }
        if (skillRingT > 0f) {
            skillRingT = Math.max(0f, skillRingT - dt);
            if (ringTex == null) ringTex = makeRingTexture();
            float p = 1f - skillRingT / SKILL_RING_T;
            float r = 6f + 34f * Juice.outCubic(p);
            screen.game.batch.setColor(skillRingColor.r, skillRingColor.g, skillRingColor.b,
                Math.min(1f, 0.85f * (1f - p) * Juice.globalScale()));
            screen.game.batch.draw(ringTex, screen.visualX - r, screen.visualY - r, r * 2f, r * 2f);
        }
        for (int i = 0; i < SPARK_MAX; i++) {
            if (sparkLife[i] <= 0f) continue;
            sparkLife[i] -= dt;
            sparkX[i] += sparkVx[i] * dt;
            sparkY[i] += sparkVy[i] * dt;
            // Chest-gold sparks slow on both axes by a factor of 1 − 4·dt; the level and skill
            // kinds lose only horizontal speed, so their upward drift lasts.
            if (sparkKind[i] == KIND_CHEST_GOLD) {
                float d = 1f - Math.min(1f, 4f * dt);
                sparkVx[i] *= d;
                sparkVy[i] *= d;
            } else if (sparkKind[i] >= KIND_LEVEL) {
                sparkVx[i] *= 1f - Math.min(1f, 3f * dt);
            }
            // Alpha follows the remaining life fraction, times 0.9 and globalScale.
            float a = Math.min(1f, Math.max(0f, sparkLife[i] / sparkMax[i]) * 0.9f * Juice.globalScale());
            if (sparkKind[i] == KIND_POTION_BLUE) screen.game.batch.setColor(0.5f, 0.8f, 1f, a);
            else if (sparkKind[i] == KIND_LEVEL) screen.game.batch.setColor(1f, 0.84f, 0.35f, a);
            else if (sparkKind[i] == KIND_SKILL)
                screen.game.batch.setColor(SKILL_BLUE.r, SKILL_BLUE.g, SKILL_BLUE.b, a);
            else if (sparkKind[i] == KIND_SKILL_GREEN)
                screen.game.batch.setColor(SKILL_GREEN.r, SKILL_GREEN.g, SKILL_GREEN.b, a);
            else if (sparkKind[i] == KIND_CHEST_GOLD) screen.game.batch.setColor(sparkR[i], sparkG[i], sparkB[i], a);
            else screen.game.batch.setColor(0.45f, 1f, 0.55f, a);   // potion red
            screen.game.batch.draw(screen.whitePixel, sparkX[i] - 1f, sparkY[i] - 1f, 2f, 2f);
        }
        screen.game.batch.setColor(Color.WHITE);
        screen.game.batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
    }
    
    public static Texture makeRingTexture() {
        // 64 px white ring of radius 28.5 with a 3 px soft edge and alpha squared; a pixel at
        // distance 30 gets 1 − 1.5 / 3 = 0.5, or 0.25 after squaring. The caller owns the texture.
        int s = 64;
        Pixmap pm = new Pixmap(s, s, Pixmap.Format.RGBA8888);
        float center = (s - 1) / 2f;
        float inner = 28.5f;
        float feather = 3f;
        for (int y = 0; y < s; y++) {
            for (int x = 0; x < s; x++) {
                float dx = x - center;
                float dy = y - center;
                float d = (float) Math.sqrt(dx * dx + dy * dy);
                float ring = Juice.clamp01(1f - Math.abs(d - inner) / feather);
                pm.setColor(1f, 1f, 1f, ring * ring);
                pm.drawPixel(x, y);
            }
        }
        Texture tex = new Texture(pm);
        tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        // The pixmap is freed once the texture has been uploaded from it.
        pm.dispose();
        return tex;
    }

    public void addDeathGhost(int eid, float px, float py) {
        // Looks up the mob by entity id and captures its current animation frame; player-shaped
        // mobs, unknown ids or a missing frame add no ghost.
        if (!Juice.on(Juice.Fx.DEATH_SINK)) return;
        for (MobInfo m : MobManager.get().getMobs()) {
            if (m.entityId != eid) continue;
            if (screen.isPlayerMob(m)) return;   // personagem não deixa fantasma
            TextureRegion frame = MobRenderer.get().getFrame(m.textureBase, m.direction,
                false, MobManager.get().getStateTime(eid), false);
            if (frame == null) return;
            DeathGhost g = new DeathGhost();
            g.frame = frame;
            g.x = px;
            g.y = py;
            g.w = frame.getRegionWidth();
            g.h = frame.getRegionHeight();
            deathGhosts.add(g);
            return;
        }
    }

    public void queueDeathGhosts(List<MainGameScreen.RenderEntity> out, float dt) {
        // Walks backwards so that remove(j) does not skip the next ghost.
        for (int j = deathGhosts.size() - 1; j >= 0; j--) {
            DeathGhost g = deathGhosts.get(j);
            g.age += dt;
            if (g.age >= GHOST_T) { deathGhosts.remove(j); continue; }
            // Each living ghost goes into the render list keyed by its y, fading out and sinking
            // up to 3 px below its base position over GHOST_T.
            float p = g.age / GHOST_T;
            final float frac = 1f - p;                  // some junto
            final float scaleV = Juice.globalScale();
            final float rise = Math.round(Juice.outCubic(p) * 3f);
            out.add(new MainGameScreen.RenderEntity(g.y, () -> {
                screen.game.batch.setColor(1f, 1f, 1f, scaleV * frac);
                screen.game.batch.draw(g.frame,
                    (int) g.x - (int) (g.w / 2f), (int) g.y - 12 - rise, g.w, g.h);
                screen.game.batch.setColor(Color.WHITE);
            }));
        }
    }

    public void drawDeathFx(float dt) {
        // Edge checks compare against the previous call's state, so the death recipe plays once on
        // dying and the respawn ring once on reviving.
        if (!deathFxWasDead && screen.isDead && Juice.on(Juice.Fx.DEATH)
            && RecipeFx.current != null)
            RecipeFx.current.play("morte_conceito", screen.visualX, screen.visualY - 10f, false);
        if (deathFxWasDead && !screen.isDead && Juice.on(Juice.Fx.DEATH))
            triggerRespawnRing();   // voltou à vida: ring de "reapareceu"
        deathFxWasDead = screen.isDead;
        // With DEATH off the fade is reset, so turning it back on does not resume a half-done
        // overlay.
        if (!Juice.on(Juice.Fx.DEATH)) {
            deathFx = 0f;
            return;
        }
        deathFx = screen.isDead
            ? Math.min(1f, deathFx + dt / DEATH_FADE_IN)
            : Math.max(0f, deathFx - dt / DEATH_FADE_OUT);
        // The flat overlay stands in for the grey pass when drawDeathGrey did not run this frame.
        if (deathFx <= 0f || greyActive) return;
        float ox = screen.hudExtraX();
        float oy = screen.hudExtraY();
        screen.game.batch.setColor(0.2f, 0.2f, 0.22f, 0.6f * Juice.outCubic(deathFx));
        // Covers the 1280×720 HUD area plus the extra margins on every side.
        screen.game.batch.draw(screen.whitePixel, -ox, -oy, 1280f + ox * 2f, 720f + oy * 2f);
        screen.game.batch.setColor(Color.WHITE);
    }

    public void drawDeathGrey() {
        // Copies what has been drawn so far from the back buffer and redraws it through the grey
        // shader. It runs only at full DEATH level, opens and closes the batch itself, and
        // replaces the batch projection and GL viewport, so later passes must set their own.
        greyActive = false;
        if (deathFx <= 0f || greyFailed) return;
        if (!Juice.full(Juice.Fx.DEATH)) return;   // grayscale só no Completo
        int w = Gdx.graphics.getBackBufferWidth();
        int h = Gdx.graphics.getBackBufferHeight();
        if (w <= 0 || h <= 0) return;
        if (greyShader == null) {
            greyShader = new ShaderProgram(GREY_VERT, GREY_FRAG);
            // A failed compile is logged once and greyFailed stops all further attempts.
            if (!greyShader.isCompiled()) {
                Gdx.app.error("DeathGrey", "Shader não compilou: " + greyShader.getLog());
                greyShader.dispose();
                greyShader = null;
                greyFailed = true;
                return;
            }
        }
        // Rebuilt when the back buffer size changes, so the copy always matches it pixel for
        // pixel.
        if (greyTex == null || greyW != w || greyH != h) {
            if (greyTex != null) greyTex.dispose();
            greyTex = new Texture(w, h, Pixmap.Format.RGB888);
            greyTex.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
            greyW = w;
            greyH = h;
        }
        greyTex.bind();
        // Copies the current back buffer into greyTex at level 0.
        Gdx.gl.glCopyTexSubImage2D(GL20.GL_TEXTURE_2D, 0, 0, 0, 0, 0, w, h);
        Gdx.gl.glViewport(0, 0, w, h);
        greyProj.setToOrtho2D(0f, 0f, w, h);
        screen.game.batch.setProjectionMatrix(greyProj);
        screen.game.batch.setShader(greyShader);
        screen.game.batch.begin();
        greyShader.setUniformf("u_grey", Juice.outCubic(deathFx));
        screen.game.batch.setColor(Color.WHITE);
        // Drawn with flipY so the copied frame comes out upright.
        screen.game.batch.draw(greyTex, 0f, 0f, w, h, 0, 0, w, h, false, true);
        screen.game.batch.end();
        screen.game.batch.setShader(null);
        // Tells drawDeathFx to skip its flat overlay this frame.
        greyActive = true;
    }

    public void conditionsChanged(List<String> now) {
        // The first snapshot is only a baseline, so conditions already present when data first
        // arrives do not fire.
        if (!condSeenInit) {   // primeiro snapshot = baseline, não dispara
            condSeen.addAll(now);
            condSeenInit = true;
            return;
        }
        for (String key : now) {
            if (condSeen.contains(key)) continue;   // já estava, não é nova
            String[] look = MainGameScreen.conditionLook(key);
            // Keys that conditionLook does not know are skipped; look[1] is parsed as a hex
            // colour.
            if (look == null || !Juice.on(Juice.Fx.CONDITION)) continue;
            condPulse.put(key, COND_PULSE_T);   // ÍCONE bate (todo nível)
            if (!Juice.full(Juice.Fx.CONDITION)) continue;  // BORDA só no Completo
            Color c = Color.valueOf(look[1]);
            EntityFx fx = entityFx.get(SELF_FX_ID);
            fx.flashMax = COND_FLASH_T;
            fx.flash = COND_FLASH_T;
            fx.flashR = c.r;    // pisca na cor da condição
            fx.flashG = c.g;
            fx.flashB = c.b;
        }
        // The snapshot is replaced every call, so a condition that goes away and comes back fires
        // again.
        condSeen.clear();
        condSeen.addAll(now);
    }

    /** Peso da raridade pro feedback: COMMON=0, UNCOMMON=1, RARE=2, EPIC=3,
     *  LEGENDARY=4, MYTHIC=5, nulo=0. */
    public static int rarityRank(String r) {
        if (r == null) return 0;
        // Matches any letter case; unknown strings rank 0, like COMMON.
        switch (r.toUpperCase()) {
            case "UNCOMMON": return 1;
            case "RARE": return 2;
            case "EPIC": return 3;
            case "LEGENDARY": return 4;
            case "MYTHIC": return 5;
            default: return 0;
        }
    }

    public void noteDeath(float x, float y) {
        // Records a kill position in the oldest slot with wall-clock ms.
        int i = deathNext;
        deathNext = (deathNext + 1) % DEATH_MAX;
        deathX[i] = x;
        deathY[i] = y;
        deathMs[i] = System.currentTimeMillis();
    }

    public boolean nearRecentDeath(float x, float y, long now) {
        // Empty slots hold time 0 and fall outside the window; the distance test is a 60-unit box
        // on each axis, not a circle.
        for (int i = 0; i < DEATH_MAX; i++) {
            if (now - deathMs[i] > LOOT_DEATH_WINDOW_MS) continue;
            if (Math.abs(deathX[i] - x) <= 60f && Math.abs(deathY[i] - y) <= 60f) return true;
        }
        return false;
    }

    public void lootDropped(NetworkHelper.DroppedItemInfo d, long now) {
        // Som de spawn = raridade: item épico+ toca 'item_raro' em qualquer
        // nível. Só do seu andar.
        if (d.z == screen.playerFloor()) {
            // The rare-item sound plays for non-gold items of EPIC or higher on the player's
            // floor, before the LOOT check, so it plays at every effect level; the position is the
            // tile centre.
            NetworkHelper.ItemTemplate t = screen.game.itemTemplates.get(d.templateId);
            if (t != null && !GameConfig.isGoldItem(d.templateId, t)
                    && rarityRank(t.rarity) >= 3)
                screen.playSfxAt("item_raro", d.x + 0.5f, d.y + 0.5f);
        }
        if (!Juice.on(Juice.Fx.LOOT)) return;
        if (d.z != screen.playerFloor()) return;   // outro andar não é seu
        // Start of the bounce animation read by drawGroundLoot.
        lootBorn.put(d.entityId, now);
        NetworkHelper.ItemTemplate t = screen.game.itemTemplates.get(d.templateId);
        int rank = (t != null && !GameConfig.isGoldItem(d.templateId, t)) ? rarityRank(t.rarity) : 0;
        // Tile to world pixels: a 24 px tile with its centre at +12, so tile (3, 5) maps to (84,
        // 132).
        float wx = d.x * 24f + 12f;
        float wy = d.y * 24f + 12f;
        // EPIC and above get a beam at full LOOT level; the age starts just above 0 so the slot
        // counts as live.
        if (rank >= 3 && Juice.full(Juice.Fx.LOOT)) {
            int i = beamNext;
            beamNext = (beamNext + 1) % BEAM_MAX;
            beamX[i] = wx;
            beamY[i] = wy - 4f;
            beamAge[i] = 0.0001f;
            beamRank[i] = rank;
        }
        // LEGENDARY and MYTHIC also get 5 or 10 sparks in their rarity colour, rising from just
        // above the item.
        if (rank >= 4 && Juice.full(Juice.Fx.LOOT)) {
            Color c = RARITY_COLORS[rank];
            int n = Juice.lots() ? 10 : 5;
            for (int i = 0; i < n; i++) {
                int s = sparkNext;
                sparkNext = (sparkNext + 1) % SPARK_MAX;
                sparkX[s] = wx;
                sparkY[s] = wy + 5f;   // nasce acima do item
                sparkVx[s] = com.badlogic.gdx.math.MathUtils.random(-22f, 22f);
                sparkVy[s] = com.badlogic.gdx.math.MathUtils.random(22f, 50f);
                sparkLife[s] = sparkMax[s] = com.badlogic.gdx.math.MathUtils.random(0.5f, 0.8f);
                sparkKind[s] = KIND_CHEST_GOLD;   // cor da raridade
                sparkR[s] = c.r; sparkG[s] = c.g; sparkB[s] = c.b;
            }
        }
    }

    public void drawGroundLoot(NetworkHelper.DroppedItemInfo d, TextureRegion tex,
                               NetworkHelper.ItemTemplate t, float bx, float by) {
        float bob = 0f, fade = 0f;
        Long born = lootBorn.get(d.entityId);
        if (born != null) {
            // pop runs from 0 to 1 over LOOT_POP_MS from the drop time; the entry is removed once
            // it ends or LOOT is off.
            float pop = (System.currentTimeMillis() - born) / (float) LOOT_POP_MS;
            if (pop >= 1f || !Juice.on(Juice.Fx.LOOT)) {
                lootBorn.remove(d.entityId);   // fim — tira do mapa
            } else {
                // outBack(0) = 0 puts the item 10 px up at the start, and it overshoots while
                // settling to 0; the shadow grows to alpha 0.3.
                bob = (1f - Juice.outBack(pop)) * 10f;   // desce balançando
                fade = pop * 0.3f;                       // sombra aparece
            }
        }
        if (Juice.on(Juice.Fx.LOOT)) {
            int rank = GameConfig.isGoldItem(d.templateId, t) ? 0 : rarityRank(t.rarity);
            if (rank >= LOOT_GLOW_FROM) {
                if (lootGlowTex == null) lootGlowTex = makeSoftCircle(32);
                Color c = RARITY_COLORS[rank];
                // The pulse phase is offset by entityId so neighbouring items do not glow in step.
                float pulse = 0.55f + 0.45f * MathUtils.sin(screen.stateTime * 4f + d.entityId);
                screen.game.batch.setColor(c.r, c.g, c.b, 0.6f * pulse * Juice.strength(Juice.Fx.LOOT));
                screen.game.batch.draw(lootGlowTex, bx, by + 2f, 24f, 14f);
                screen.game.batch.setColor(Color.WHITE);
            }
            if (fade > 0f) {
                if (lootGlowTex == null) lootGlowTex = makeSoftCircle(32);
                screen.game.batch.setColor(0f, 0f, 0f, fade);
                screen.game.batch.draw(lootGlowTex, bx + 2f, by - 2f, 20f, 7f);
                screen.game.batch.setColor(Color.WHITE);
            }
        }
        int outRank = GameConfig.isGoldItem(d.templateId, t) ? 0 : rarityRank(t.rarity);
        // RARE and above get an outline: the item is drawn four times through the flash shader in
        // the rarity colour, shifted 1 px each way, then once more normally on top. This does not
        // depend on the LOOT setting.
        ShaderProgram outFx = outRank >= 2 ? FlashShader.get() : null;
        if (outFx != null) {
            Color c = RARITY_COLORS[Math.min(outRank, RARITY_COLORS.length - 1)];
            ShaderProgram saved = screen.game.batch.getShader();
            screen.game.batch.setShader(outFx);
            screen.game.batch.setColor(c.r, c.g, c.b, 1f);
            screen.drawItemTexture(tex, t, bx - 1f, by + bob, 24f, 24f);
            screen.drawItemTexture(tex, t, bx + 1f, by + bob, 24f, 24f);
            screen.drawItemTexture(tex, t, bx, by + bob - 1f, 24f, 24f);
            screen.drawItemTexture(tex, t, bx, by + bob + 1f, 24f, 24f);
            screen.game.batch.setShader(saved);
            screen.game.batch.setColor(Color.WHITE);
        }
        screen.drawItemTexture(tex, t, bx, by + bob, 24f, 24f);
    }

    public boolean beamsActive() {
        // true while any beam slot has a positive age below LOOT_BEAM_T.
        for (int i = 0; i < BEAM_MAX; i++) {
            if (beamAge[i] > 0f && beamAge[i] < LOOT_BEAM_T) return true;
        }
        return false;
    }

    public void drawLootBeams(float dt) {
        // The beam reaches its full 60 px height after 1 / 1.6 of its life, about 0.375 s, while
        // alpha fades from 0.55 × globalScale.
        if (lootBeamTex == null) lootBeamTex = makeBeamTexture();
        for (int i = 0; i < BEAM_MAX; i++) {
            if (beamAge[i] <= 0f || beamAge[i] >= LOOT_BEAM_T) continue;
            beamAge[i] += dt;
            float p = Juice.clamp01(beamAge[i] / LOOT_BEAM_T);
            float grow = Math.min(1f, p * 1.6f);
            float h = 60f * Juice.outCubic(grow);
            Color c = RARITY_COLORS[beamRank[i]];
            screen.game.batch.setColor(c.r, c.g, c.b,
                0.55f * (1f - p) * Juice.globalScale());
            screen.game.batch.draw(lootBeamTex, beamX[i] - 3.5f, beamY[i], 7f, h);
        }
        screen.game.batch.setColor(Color.WHITE);
    }

    public void notePickupRequest(int entityId) {
        // Remembers the requested pickup and looks up its template and world centre on the ground;
        // if the item is not found, pickupReqTpl stays -1 and pickedUp ignores the confirmation.
        pickupReqId = entityId;
        pickupReqMs = System.currentTimeMillis();
        pickupReqTpl = -1;
        for (NetworkHelper.DroppedItemInfo d : screen.groundItems) {
            if (d.entityId != entityId) continue;
            pickupReqTpl = d.templateId;
            pickupReqX = d.x * 24f + 12f;
            pickupReqY = d.y * 24f + 12f;
            return;
        }
    }

    public void addFlyer(float x0, float y0, float x1, float y1,
                         float life, TextureRegion tex, boolean coin) {
        // Overwrites the oldest flyer slot; a coin starts with a negative age so coins added
        // together leave one by one, for example slot 3 waits 0.15 s.
        int i = flyNext;
        flyNext = (flyNext + 1) % FLY_MAX;
        flyX0[i] = x0;
        flyY0[i] = y0;
        flyX1[i] = x1;
        flyY1[i] = y1;
        flyAge[i] = coin ? -0.05f * (i % 6) : 0f;
        flyLife[i] = life;
        flyTex[i] = tex;
        flyCoin[i] = coin;
    }

    /**
     * Pending pickup request from notePickupRequest; pickupReqX/Y are its world position.
     */
    private int pickupReqId = -1;
    private int pickupReqTpl = -1;
    private float pickupReqX, pickupReqY;
    private long pickupReqMs;
        
    public void pickedUp(int entityId) {
        // Acts only on the confirmation for the pending request and clears it, so a repeated
        // confirmation does nothing.
        if (entityId != pickupReqId || pickupReqTpl < 0) return;
        pickupReqId = -1;
        // The pickup sound plays even when the flyer is skipped below.
        screen.playUiSfx("pegar_item");
        if (!Juice.on(Juice.Fx.FLYERS)) return;   // alvo FLYERS OFF = pega sem voo
        if (System.currentTimeMillis() - pickupReqMs > PICKUP_WINDOW_MS) return;
        NetworkHelper.ItemTemplate tpl = screen.game.itemTemplates.get(pickupReqTpl);
        // Gold items launch no item flyer; gold flyers come from updateGoldAndFlyers.
        if (tpl == null || tpl.icon == null || GameConfig.isGoldItem(pickupReqTpl, tpl)) return;
        TextureRegion tex = screen.game.getItemTexture(tpl.icon);
        if (tex == null) return;
        // World to screen through the camera, then screen to HUD; project gives a bottom-left
        // origin while unproject expects top-left, hence the height flip.
        Vector3 s = screen.camera.project(new Vector3(pickupReqX, pickupReqY, 0f));
        Vector3 h = screen.hudViewport.unproject(
            new Vector3(s.x, Gdx.graphics.getHeight() - s.y, 0f));
        // The flyer lands at a fixed fraction inside the E_MENU rectangle, the same point used for
        // the bag glow.
        float[] rb = screen.hudLayout.rect(HudLayout.E_MENU);
        float bx = rb[0] + rb[2] * 0.9186047f;
        float by = rb[1] + rb[3] * 0.5f;
        addFlyer(h.x, h.y, bx, by, FLY_T, tex, false);
    }
        
    /**
     * Time and mode of the last buy or sell request; -1 means none is pending.
     */
    private long tradeReqMs;
    private int tradeReqMode = -1;

    /** Marca um BUY/SELL recém-mandado — o som do ouro confere esta marca
     *  (e a validade dela). */
    public void noteTradeRequest(int mode) {
        // Checked by updateGoldAndFlyers within TRADE_WINDOW_MS.
        tradeReqMode = mode;
        tradeReqMs = System.currentTimeMillis();
    }

    public void updateGoldAndFlyers(float dt) {
        // Detects gold changes, plays the matching sound and launches coin flyers, eases the
        // displayed counter, then moves and draws all flyers and the bag glow. It draws, so it
        // expects an open batch in HUD coordinates.
        long goldActual = screen.charInfo != null ? screen.charInfo.gold : 0;
        // The first sample after goldSeen is reset only sets the baseline, so spawning or
        // reconnecting does not count as a gain.
        if (goldSeen != Long.MIN_VALUE && goldActual != goldSeen) {
            if (goldActual > goldSeen) goldFlashT = GOLD_FLASH_T;   // flash dourado
            goldPulseT = GOLD_PULSE_T;
            // A change within the trade window plays the sell sound on a gain and the buy sound on
            // a loss; a gain with no request plays the gold sound, and a loss with no request
            // stays silent.
            boolean fromTrade = tradeReqMode >= 0
                && System.currentTimeMillis() - tradeReqMs <= TRADE_WINDOW_MS;
            if (fromTrade) {
                screen.playUiSfx(goldActual > goldSeen ? "vender" : "comprar");
            } else if (goldActual > goldSeen) {
                screen.playUiSfx("ouro");   // ganho sem pedido seu
            }
            // Together with the clear after the flyers, the pending trade mark is used up by the
            // first gold change of any kind.
            if (!fromTrade) tradeReqMode = -1;
            if (!Juice.on(Juice.Fx.FLYERS)) { /* o som segue, o voo não */
            } else if (fromTrade && screen.goldIconHudX >= 0 && screen.texGoldIcon != null) {
                boolean gain = goldActual > goldSeen;
                int streams = gain ? 3 : 3;
                if (Juice.lots()) streams = gain ? 6 : 6;
                TextureRegion gTex = com.renrarel.client.ui.Regions.of(screen.texGoldIcon);
                for (int k = 0; k < streams; k++) {
                    float jx = MathUtils.random(-10f, 10f);
                    float jy = MathUtils.random(-10f, 10f);
                    float hdx = 640f + jx, hdy = 577f + jy;
                    if (gain) {
                        addFlyer(hdx, hdy, screen.goldIconHudX, screen.goldIconHudY,
                            0.5f, gTex, true);
                    } else {
                        addFlyer(screen.goldIconHudX, screen.goldIconHudY, hdx, hdy,
                            0.5f, gTex, true);
                    }
                }
            } else if (fromTrade) {
                // trade sem ícone do ouro na HUD: sem voo
            } else if (goldActual > goldSeen && screen.texGoldIcon != null
                && screen.goldIconHudX >= 0 && screen.goldIconFrame >= Gdx.graphics.getFrameId() - 2) {
                int n = Juice.lots() ? 6 : 3;
                TextureRegion icon = com.renrarel.client.ui.Regions.of(screen.texGoldIcon);
                for (int k = 0; k < n; k++) {
                    addFlyer(640f + com.badlogic.gdx.math.MathUtils.random(-30f, 30f),
                        360f + com.badlogic.gdx.math.MathUtils.random(-20f, 20f),
                        screen.goldIconHudX, screen.goldIconHudY, 0.5f, icon, true);
                }
            }
            if (fromTrade) tradeReqMode = -1;
        }
        // Going back to the sentinel when character data is missing makes its return a fresh
        // baseline.
        goldSeen = screen.charInfo != null ? goldActual : Long.MIN_VALUE;
        if (goldShown < 0 || !Juice.on(Juice.Fx.COUNTERS)) {
            goldShown = goldActual;   // snap: primeiro frame / nível baixo / Off
        } else {
            // Each frame closes gap × min(1, 8·dt) plus a fixed 40/s step; for a 100 gold gap at
            // dt 0.016 that is 12.8 + 0.64 = 13.44. Within 0.5 it snaps to the exact value.
            double gap = goldActual - goldShown;
            if (Math.abs(gap) <= 0.5) goldShown = goldActual;
            else goldShown += gap * Math.min(1f, dt * 8f)
                + Math.signum(gap) * Math.min(Math.abs(gap), dt * 40f);
        }
        goldFlashT = Math.max(0f, goldFlashT - dt);
        goldPulseT = Math.max(0f, goldPulseT - dt);
        bagPulseT = Math.max(0f, bagPulseT - dt);
        for (int i = 0; i < FLY_MAX; i++) {
            if (flyTex[i] == null) continue;
            flyAge[i] += dt;
            // A negative age is a staggered coin that has not left yet.
            if (flyAge[i] < 0f) continue;   // ainda no escalonamento
            float p = flyAge[i] / flyLife[i];
            if (p >= 1f) {
                // On arrival an item flyer starts the bag glow and a coin flyer starts the gold
                // pulse, then the slot is freed.
                if (!flyCoin[i]) bagPulseT = 0.25f;   // item cai na bolsa: ela pula
                else goldPulseT = 0.2f;               // moeda cai no ouro: refluxo
                flyTex[i] = null;
                continue;
            }
            // Items ease with smoothstep, coins move linearly.
            float e = flyCoin[i] ? p : p * p * (3f - 2f * p);   // moeda: LINEAR
            float hoverX = (flyX0[i] + flyX1[i]) / 2f;
            float landY = Math.max(flyY0[i], flyY1[i]);
            float hoverY = landY + (flyCoin[i] ? 40f : 70f);
            float u = 1f - e;
            // Quadratic Bezier whose control point sits midway in x and 40 px for coins or 70 px
            // for items above the higher endpoint, so each flyer arcs over.
            float cx = u * u * flyX0[i] + 2f * u * e * hoverX + e * e * flyX1[i];
            float cy = u * u * flyY0[i] + 2f * u * e * hoverY + e * e * flyY1[i];
            float size = flyCoin[i] ? 22f - 8f * p : 40f * (1f - 0.4f * p);
            // Fades out over the last 20% of the flight.
            float a = p > 0.8f ? (1f - p) / 0.2f : 1f;
            screen.game.batch.setColor(1f, 1f, 1f, a);
            screen.game.batch.draw(flyTex[i], cx - size / 2f, cy - size / 2f, size, size);
        }
        screen.game.batch.setColor(Color.WHITE);
        if (bagPulseT > 0f) {
            if (lootGlowTex == null) lootGlowTex = makeSoftCircle(32);
            float[] rb = screen.hudLayout.rect(HudLayout.E_MENU);
            float bx = rb[0] + rb[2] * 0.9186047f;
            float by = rb[1] + rb[3] * 0.5f;
            // Additive glow at the bag that swells by up to 10 px over BAG_PULSE_T; standard
            // blending is restored right after.
            float p = Juice.pulse(1f - bagPulseT / BAG_PULSE_T);
            float r = 34f + p * 10f;
            screen.game.batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
            screen.game.batch.setColor(1f, 0.9f, 0.6f, 0.6f * p * Juice.globalScale());
            screen.game.batch.draw(lootGlowTex, bx - r, by - r, r * 2f, r * 2f);
            screen.game.batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
            screen.game.batch.setColor(Color.WHITE);
        }
        // Hands the displayed value and pulse to the screen for the HUD to draw.
        screen.goldShown = goldShown;
        screen.goldPulseT = goldPulseT;
    }

    private final Color goldTmpColor = new Color();

    public Color goldTextColor() {
        // Green tint that fades with goldFlashT; at the start it is (0.36, 1, 0.42). The shared
        // goldTmpColor is returned and changes on the next call, so callers must not keep it.
        if (goldFlashT <= 0f || !Juice.on(Juice.Fx.COUNTERS)) return Color.WHITE;
        float prog = goldFlashT / GOLD_FLASH_T;
        goldTmpColor.set(1f - 0.64f * prog, 1f, 1f - 0.58f * prog, 1f);
        return goldTmpColor;
    }

    public static Texture makeSoftCircle(int s) {
        // Radial falloff (1 − d / radius) squared: opaque at the centre, transparent at the edge.
        Pixmap pm = new Pixmap(s, s, Pixmap.Format.RGBA8888);
        float c = (s - 1) / 2f;
        for (int y = 0; y < s; y++) {
            for (int x = 0; x < s; x++) {
                float d = (float) Math.sqrt((x - c) * (x - c) + (y - c) * (y - c));
                float f = Juice.clamp01(1f - d / (s / 2f));
                pm.setColor(1f, 1f, 1f, f * f);
                pm.drawPixel(x, y);
            }
        }
        Texture t = new Texture(pm);
        t.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        pm.dispose();
        return t;
    }

    public static Texture makeBeamTexture() {
        // Alpha falls off across the width in a tent shape and rises linearly along the rows.
        int w = 8, h = 32;
        Pixmap pm = new Pixmap(w, h, Pixmap.Format.RGBA8888);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float across = 1f - Math.abs(x - (w - 1) / 2f) / (w / 2f);
                float along = y / (float) (h - 1);   // mais forte na base
                pm.setColor(1f, 1f, 1f, across * along);
                pm.drawPixel(x, y);
            }
        }
        Texture t = new Texture(pm);
        t.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        pm.dispose();
        return t;
    }

    public void spawnStep(float x, float y, int side, boolean run) {
        // Spawns at the feet, 10 px below the given body centre. Running leaves one flat ripple of
        // 0.45 s; walking leaves 2 or 3 dust puffs.
        y -= 10f;   // centro do corpo -> pés
        if (run) {
            int i = stepNext;
            stepNext = (stepNext + 1) % STEP_MAX;
            stepX[i] = x;
            stepY[i] = y;
            stepAge[i] = 0f;
            stepLife[i] = 0.45f;
            stepRipple[i] = true;
            return;
        }
        int n = Juice.lots() ? 3 : 2;
        for (int k = 0; k < n; k++) {
            int i = stepNext;
            stepNext = (stepNext + 1) % STEP_MAX;
            stepX[i] = x + com.badlogic.gdx.math.MathUtils.random(-3f, 3f);
            stepY[i] = y + com.badlogic.gdx.math.MathUtils.random(-1f, 1f);
            // Dust drifts against the walk side: with side 1, vx falls in [-12, 2].
            stepVx[i] = com.badlogic.gdx.math.MathUtils.random(-7f, 7f)
                - Math.signum(side) * 5f;      // deriva contra o andar
            stepVy[i] = com.badlogic.gdx.math.MathUtils.random(2f, 6f);
            stepAge[i] = 0f;
            stepLife[i] = com.badlogic.gdx.math.MathUtils.random(0.25f, 0.35f);
            stepSize[i] = com.badlogic.gdx.math.MathUtils.random(1.6f, 2.6f);
            stepRipple[i] = false;
        }
    }

    public void drawStepFx(float dt) {
        // Frees each slot when its age reaches its life; expects an open batch.
        for (int i = 0; i < STEP_MAX; i++) {
            if (stepLife[i] <= 0f) continue;
            stepAge[i] += dt;
            if (stepAge[i] >= stepLife[i]) { stepLife[i] = 0f; continue; }
            float p = stepAge[i] / stepLife[i];
            // Ripple: the ring texture squashed into a shallow ellipse, growing from 3×1 to 10×3.5
            // radius.
            if (stepRipple[i]) {
                if (ringTex == null) ringTex = makeRingTexture();
                float e = Juice.outCubic(p);
                float r = 3f + e * 7f;   // elipse rasa: círculo achatado no chão
                float ry = 1f + e * 2.5f;
                screen.game.batch.setColor(0.78f, 0.9f, 1f,
                    Math.min(1f, (1f - p) * 0.7f * Juice.globalScale()));
                screen.game.batch.draw(ringTex, stepX[i] - r, stepY[i] - ry, r * 2f, ry * 2f);
            } else {
                // Dust: a brown soft circle that moves with its velocity and grows from 0.7 to 1.3
                // times its size while fading.
                if (lootGlowTex == null) lootGlowTex = makeSoftCircle(32);
                stepX[i] += stepVx[i] * dt;
                stepY[i] += stepVy[i] * dt;
                float sz = stepSize[i] * (0.7f + p * 0.6f);
                screen.game.batch.setColor(0.69f, 0.59f, 0.43f, 0.55f * (1f - p));
                screen.game.batch.draw(lootGlowTex, stepX[i] - sz, stepY[i] - sz, sz * 2f, sz * 2f);
            }
        }
        screen.game.batch.setColor(Color.WHITE);
    }

    public void drawLowHpVignette(float dt) {
        // HP ratio; with no data or a non-positive maxHp it is 1, which keeps the vignette off.
        float ratio = (screen.charInfo != null && screen.charInfo.maxHp > 0)
            ? (float) screen.charInfo.hp / screen.charInfo.maxHp : 1f;
        // Shows between 0% and 25% HP while alive; fades in at 4/s and out at 3/s, and the beat
        // phase resets once it is fully gone.
        boolean on = Juice.on(Juice.Fx.VIGNETTE) && !screen.isDead
            && ratio < 0.25f && ratio > 0f;
        vignetteA = on ? Math.min(1f, vignetteA + dt * 4f) : Math.max(0f, vignetteA - dt * 3f);
        if (vignetteA <= 0f) {
            vignetteBeat = 0f;
            return;
        }
        // One beat per second, 1.8 per second below 10% HP.
        vignetteBeat += dt * (ratio < 0.10f ? 1.8f : 1.0f);   // abaixo de 10%: bate forte
        if (vignetteTex == null) vignetteTex = makeVignetteTexture();
        // Brightness swings from 0.6 to 1.0, capped at 0.18 alpha at full fade-in.
        float peak = 0.6f + 0.4f * (0.5f + 0.5f * MathUtils.sin(vignetteBeat * MathUtils.PI2));
        float ex = screen.hudExtraX();
        float ey = screen.hudExtraY();
        screen.game.batch.setColor(0.85f, 0.05f, 0.05f, peak * 0.18f * vignetteA);
        screen.game.batch.draw(vignetteTex, -ex, -ey, 1280f + ex * 2f, 720f + ey * 2f);
        screen.game.batch.setColor(Color.WHITE);
    }

    public static Texture makeVignetteTexture() {
        // Clear inside 0.55 of the half-size, then a squared ramp that reaches full alpha at 1.15,
        // so only the corners are fully covered.
        int s = 64;
        Pixmap pm = new Pixmap(s, s, Pixmap.Format.RGBA8888);
        float c = (s - 1) / 2f;
        for (int y = 0; y < s; y++) {
            for (int x = 0; x < s; x++) {
                float dx = (x - c) / (s / 2f);
                float dy = (y - c) / (s / 2f);
                float d = (float) Math.sqrt(dx * dx + dy * dy);
                float a = Juice.clamp01((d - 0.55f) / 0.6f);
                pm.setColor(1f, 1f, 1f, a * a);
                pm.drawPixel(x, y);
            }
        }
        Texture t = new Texture(pm);
        t.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        pm.dispose();
        return t;
    }
    
    public static float damageJitter() {
        // Uniform horizontal offset within ±6 px, scaled by NUMBERS strength.
        return (MathUtils.random() * 2f - 1f) * 6f * Juice.strength(Juice.Fx.NUMBERS);
    }

    public void addXpFloat(long gained) {
        // Amounts of 0 or less are ignored. A gain within 0.3 s of the last XP float that is still
        // on screen is added to it, so a burst of kills shows one growing total.
        if (gained <= 0) return;
        if (lastXpFd != null && lastXpFd.age < 0.3f && activeDamages.contains(lastXpFd)) {
            lastXpFd.xp += gained;
            lastXpFd.text = "+" + lastXpFd.xp + " XP";
            return;
        }
        FloatingDamage fd = new FloatingDamage();
        fd.x = screen.visualX;
        fd.y = screen.visualY + 28f;
        fd.xp = gained;
        fd.text = "+" + gained + " XP";
        fd.color = XP_COLOR;
        fd.calm = true;
        fd.alphaMul = 0.7f;
        fd.sizeMul = 0.8f;
        activeDamages.add(fd);
        lastXpFd = fd;
    }
    
    public void progressNotice(String systemMsg, String floater, Color color, boolean skill) {
        screen.systemMessage(systemMsg);
        screen.playUiSfx(skill ? "skill_up" : "level_up");
        FloatingDamage fd = new FloatingDamage();
        fd.x = screen.visualX;
        fd.y = screen.visualY + 36f;
        // A notice within 0.6 s of the previous one that is still on screen sits 9 px above it
        // instead of overlapping.
        if (lastNotice != null && lastNotice.age < 0.6f && activeDamages.contains(lastNotice))
            fd.y = lastNotice.y + 9f;   // empilha em vez de sobrepor
        fd.text = floater;
        fd.color = color;
        fd.calm = true;
        fd.sizeMul = 0.85f;
        fd.life = 2.2f;
        activeDamages.add(fd);
        lastNotice = fd;
        if (skill) skillUpFx(color);
    }

    /** Efeito da skill que SUBIU, na cor dada; verde gera faíscas verdes,
     *  as demais cores faíscas azuis. */
    public void skillUpFx(Color color) {
        // Same three tiers as triggerLevelUp. The fallback ring is drawn in the given colour, with
        // no sparks unless LEVEL_UP is at full level. Green sparks need the SKILL_GREEN object
        // itself, since the test compares references.
        if (!Juice.on(Juice.Fx.LEVEL_UP)) return;   // alvo OFF = nem ring nem sparks
        if (RecipeFx.current != null && Juice.full(Juice.Fx.LEVEL_UP)
            && RecipeFx.current.play("skillup_conceito", screen.visualX, screen.visualY - 10f, true)) return;
        if (ParticleEngine25D.current != null && Juice.full(Juice.Fx.LEVEL_UP)) {
            ParticleEngine25D.current.levelUp(screen.visualX, screen.visualY - 10f,
                color.r, color.g, color.b, false);
            return;
        }
        skillRingT = SKILL_RING_T;
        skillRingColor.set(color);
        int n = Juice.full(Juice.Fx.LEVEL_UP) ? (Juice.lots() ? 8 : 4) : 0;
        for (int i = 0; i < n; i++) {
            int s = sparkNext;
            sparkNext = (sparkNext + 1) % SPARK_MAX;
            float ang = (float) (i * Math.PI * 2 / n)
                + com.badlogic.gdx.math.MathUtils.random(-0.25f, 0.25f);
            float speed = com.badlogic.gdx.math.MathUtils.random(30f, 50f);
            sparkX[s] = screen.visualX;
            sparkY[s] = screen.visualY;
            sparkVx[s] = MathUtils.cos(ang) * speed;
            sparkVy[s] = MathUtils.sin(ang) * speed + 8f;
            sparkLife[s] = sparkMax[s] = com.badlogic.gdx.math.MathUtils.random(0.4f, 0.55f);
            sparkKind[s] = color == SKILL_GREEN ? KIND_SKILL_GREEN : KIND_SKILL;
        }
    }
    
    public void outcomeText(FloatingDamage fd, int type, int targetId,
                             float targetX, float targetY, float fromSide, String elem) {
        // Starts from the miss style; result types 2 to 5 replace its text and colour, and any
        // other type stays a plain miss.
        missText(fd);
        switch (type) {
            case 2: fd.text = T.t("game1.block");  fd.color = OUT_BLOCK;  break;
            case 3: fd.text = T.t("game1.armor");  fd.color = OUT_ARMOR;  break;
            case 4: fd.text = T.t("game1.dodge");  fd.color = OUT_DODGE;  break;
            case 5: fd.text = T.t("game1.immune"); fd.color = OUT_IMMUNE; break;
        }
        // No visual for types 0 and below or with HIT_OUTCOME off.
        if (type <= 0 || !Juice.on(Juice.Fx.HIT_OUTCOME)) return;
        float labelY = targetY + 10f;   // altura do texto flutuante (fd.y do acerto é targetY+15)
        // A dodge is shown as a 4 px sidestep away from the attacker's side, reusing the recoil
        // fields; it spawns no outcome effect.
        if (type == 4) {   // esquiva: o alvo desvia pro lado
            EntityFx fx = entityFx.get(targetId);
            fx.recoilX = -fromSide * 4f * Juice.globalScale();
            fx.recoilY = 0f;
            fx.recoil = RECOIL_T;
            return;
        }
        outcomeFx.spawn(type, targetX, labelY, -fromSide, screen.elementColor(elem));
    }

    public void missText(FloatingDamage fd) {
        // Miss style: grey, smaller, no pop and no shake.
        fd.text = T.t("game1.miss");
        fd.color = MISS_GRAY;
        fd.calm = true;
        fd.crit = false;            // acerto-errado não treme (o tremor é "isso acertou")
        fd.sizeMul = 0.8f;
    }

    public void critBurst(float x, float y, Color elemColor) {
        // 5 or 10 sparks spread evenly around the target with ±0.3 rad jitter at 50 to 90 px/s for
        // 0.2 to 0.3 s, in the element colour or CRIT_PHYSICAL.
        if (!Juice.on(Juice.Fx.CRIT)) return;   // alvo OFF = sem faíscas
        Color c = elemColor != null ? elemColor : CRIT_PHYSICAL;
        int n = Juice.lots() ? 10 : 5;
        for (int i = 0; i < n; i++) {
            int s = sparkNext;
            sparkNext = (sparkNext + 1) % SPARK_MAX;
            float ang = (float) (i * Math.PI * 2 / n)
                + com.badlogic.gdx.math.MathUtils.random(-0.3f, 0.3f);
            float speed = com.badlogic.gdx.math.MathUtils.random(50f, 90f);
            sparkX[s] = x;
            sparkY[s] = y + 4f;   // centro do alvo, não o pé
            sparkVx[s] = MathUtils.cos(ang) * speed;
            sparkVy[s] = MathUtils.sin(ang) * speed;
            sparkLife[s] = sparkMax[s] = com.badlogic.gdx.math.MathUtils.random(0.2f, 0.3f);
            sparkKind[s] = KIND_CHEST_GOLD;
            sparkR[s] = c.r; sparkG[s] = c.g; sparkB[s] = c.b;
        }
    }

    public void hitStop(int eid) {
        // Freezes the entity's animation time for HIT_STOP_T through hitStopTime.
        if (!Juice.on(Juice.Fx.HIT_STOP)) return;   // alvo OFF = sem micro-congelo
        entityFx.get(eid).freeze = HIT_STOP_T;
    }

    public float hitStopTime(int eid, float realTime) {
        // While freeze is positive, returns the time captured on the first frozen call so the
        // animation holds still; afterwards frozenTime is reset to -1 so the next freeze captures
        // a fresh time.
        EntityFx fx = entityFx.peek(eid);
        if (fx == null) return realTime;
        if (fx.freeze > 0f) {
            if (fx.frozenTime < 0f) fx.frozenTime = realTime;
            return fx.frozenTime;
        }
        fx.frozenTime = -1f;
        return realTime;
    }

    public void onMobDamage(MobPackets.MobDamagePacket damage, float x, float y) {
        // Every packet adds one floating number above the target. Type 1 is yellow at 1.1×, type 2
        // is a cyan crit at 1.25×, others use the element colour or DEALT_COLOR.
        FloatingDamage fd = new FloatingDamage();
        fd.x = x;
        fd.y = y+15;
        fd.text = String.valueOf(damage.damage);
        fd.offsetX = damageJitter();
        fd.crit = damage.type == 2;
        fd.sizeMul = damage.type == 2 ? 1.25f
            : damage.type == 1 ? 1.1f : 1f;
        // Only hits that did damage flash or push the target.
        if (damage.damage > 0) hitFx(damage.entityId, x, y);

        Color elemColor = screen.elementColor(damage.element);

        if (damage.type == 1) {
            fd.color = Color.YELLOW;
        } else if (damage.type == 2) {
            fd.color = Color.CYAN;
        } else if (elemColor != null) {
            fd.color = elemColor;
        } else {
            fd.color = DEALT_COLOR;
        }

        // Zero damage becomes an outcome label; the side depends on whether the target is right of
        // the player.
        if (damage.damage == 0) {
            outcomeText(fd, ServerExtras.hitResult(damage), damage.entityId,
                x, y, x >= screen.visualX ? 1f : -1f, damage.element);
        } else if (damage.type == 2) {
            // At full CRIT level a crit gets the animated crit number and burst; otherwise it gets
            // the plain spark burst. Either way it gets the hit stop.
            if (Juice.full(Juice.Fx.CRIT)) {
                fd.critEl = CritNumber.elementOf(damage.element);
                fd.life = 1.25f;
            }
            if (Juice.full(Juice.Fx.CRIT)) critFx.spawn(damage.element, x, y);
            else critBurst(x, y, screen.elementColor(damage.element));
            hitStop(damage.entityId);
        }

        activeDamages.add(fd);
    }

    public void onPlayerDamage(PlayerDamagePacket damage) {
        // Only packets naming the local character are handled.
        if (damage.targetName == null || !damage.targetName.equals(screen.charInfo.name)) return;
        // Type 4 is XP; with XP_FLOAT off it falls through and shows as a plain white number.
        if (damage.type == 4
            && Juice.on(Juice.Fx.XP_FLOAT)) {   // alvo OFF = XP ganho não aparece
            addXpFloat(damage.damage);
            return;
        }

        // Types 2 and 3 with a positive amount add potion sparkles, blue for type 3, with green
        // and blue numbers below.
        if (damage.damage > 0 && (damage.type == 2
            || damage.type == 3)) {
            spawnPotionSparkle(damage.type == 3);
        }
        FloatingDamage fd = new FloatingDamage();
        fd.x = screen.visualX;
        fd.y = screen.visualY + 20;
        fd.text = String.valueOf(damage.damage);
        fd.offsetX = damageJitter();
        fd.sizeMul = damage.type == 2 ? 0.9f
            : damage.type == 3 ? 0.9f
            : damage.type == 1 ? 1.1f : 1f;
        // Only types 0 and 1 that deal damage flash the player and shake the screen.
        boolean avatarHit = damage.damage > 0
            && (damage.type == 0
            || damage.type == 1);
        if (avatarHit) {
            hitFxSelf();
            hitShake(damage.damage);
        }

        if (damage.type == 1) fd.color = Color.YELLOW;
        else if (damage.type == 2)
            fd.color = Color.valueOf("00ff00ff");
        else if (damage.type == 3)
            fd.color = Color.valueOf("3cbcfcff");
        else if (damage.type == 4)
            fd.color = Color.WHITE;
        else if (screen.elementColor(damage.element) != null) fd.color = screen.elementColor(damage.element);
        else fd.color = TAKEN_COLOR;

        if (damage.damage == 0
            && (damage.type == 0
            || damage.type == 1)) {
            outcomeText(fd, ServerExtras.hitResult(damage), SELF_FX_ID,
                screen.visualX, screen.visualY, 1f, damage.element);
        }

        activeDamages.add(fd);

        // The hurt sound is limited to one every 300 ms and placed at the player's tile.
        if ((damage.type == 0
            || damage.type == 1)
            && damage.damage > 0
            && System.currentTimeMillis() - screen.lastHurtSfxMs > 300) {
            screen.lastHurtSfxMs = System.currentTimeMillis();
            screen.playSfxAt("dano_recebido", screen.visualX / 24f, screen.visualY / 24f);
        }
    }
    
    /**
     * One floating label. life counts down and the label is removed at 0 or below; age counts up
     * and drives the curves.
     */
    public static class FloatingDamage {
        public String text;
        public float x, y;
        public Color color;
        public float life = 1f;
        public float offsetX;
        public float age;                 // tempo vivo (dirige as curvas)
        public float sizeMul = 1f;        // escala do texto
        public float alphaMul = 1f;       // abaixo só no XP
        public boolean calm;              // sem pop nem tremor (XP, aviso)
        public boolean crit;              // só CRIT treme (×Juice.strength)
        public int critEl = -1;   // elemento do crítico; -1 = não-crítico
        /**
         * Progress value returned by critNumber.draw and handed back on the next frame.
         */
        public int critDone;
        /**
         * Running XP total while addXpFloat merges gains into this label.
         */
        public long xp;
    }

    /**
     * Drawn and aged by drawDamages; addXpFloat and progressNotice check their last entries
     * against this list.
     */
    public final List<FloatingDamage> activeDamages = new ArrayList<>();

    /**
     * Measures the " XP" suffix separately from the number.
     */
    private final GlyphLayout dmgTailLayout = new GlyphLayout();
    
    public void drawDamages(float dt) {
        // Shared fonts are rescaled and recoloured per label and put back at the end.
        BitmapFont font = UISkin.getSkin().getFont("menu-font");
        font.getData().setScale(0.4f);
        
        critNumber.drawParticles(screen.game.batch, dt);
        // Walks backwards so labels can be removed during the loop.
        for (int i = activeDamages.size() - 1; i >= 0; i--) {
            FloatingDamage dmg = activeDamages.get(i);
            dmg.life -= dt;
            dmg.age += dt;

            // Crit labels at full CRIT level are drawn entirely by critNumber and skip the rest of
            // the loop.
            if (dmg.critEl >= 0 && Juice.full(Juice.Fx.CRIT)) {
                // dígitos Ravion quando o texto cabe; senão a fonte do menu em 0,4
                BitmapFont digits = null;
                if (RavionDigits.fits(dmg.text)) digits = RavionDigits.font();
                dmg.critDone = critNumber.draw(screen.game.batch,
                    digits != null ? digits : font, dmg.text, dmg.critEl,
                    dmg.age, dmg.age + Math.max(0f, dmg.life), dmg.x, dmg.y, dmg.offsetX,
                    dmg.sizeMul, digits != null ? screen.digitWorldScale() : 0.4f,
                    screen.hudShader(), dt, dmg.critDone);
                if (dmg.life <= 0f) activeDamages.remove(i);
                continue;
            }
            
            float pop = 1f, rise = 0f, alpha = 1f, wobX = 0f;
            // With NUMBERS off, labels rise linearly at 15 px/s and fade over their last 0.5 s.
            if (!Juice.on(Juice.Fx.NUMBERS)) {
                rise = 15f * dmg.age;
                alpha = Math.min(1f, dmg.life * 2f);
            } else {
                if (!dmg.calm) {
                    // pop que bate e assenta
                    float u = Juice.progress(dmg.age, 0.12f);
                    pop += Juice.strength(Juice.Fx.NUMBERS) * 0.4f
                        * (1f - Juice.outBack(u));
                }
                pop *= dmg.sizeMul;                      // jerarquia crit > hit > xp
                // Rises 22 px over 0.8 s, then holds; alpha = min(1, life / 0.3), so at life 0.15
                // it is 0.5.
                rise = Juice.outCubic(Juice.progress(dmg.age, 0.8f)) * 22f;
                alpha = Math.min(1f, dmg.life / 0.3f) * dmg.alphaMul;  // sai só no fim
                // Crits wobble sideways only for their first 0.1 s.
                if (dmg.crit && dmg.age < 0.1f)
                    wobX = MathUtils.sin(dmg.age * 90f) * Juice.strength(Juice.Fx.NUMBERS);
            }
            
            // XP labels are split so the number can use RavionDigits while " XP" uses the menu
            // font at 0.3 scale; if the digits cannot render the number, the whole text falls back
            // to the menu font.
            boolean isXp = dmg.text != null && dmg.text.endsWith(" XP");
            String numPart = isXp ? dmg.text.substring(0, dmg.text.length() - 3) : dmg.text;
            String sufPart = isXp ? " XP" : null;
            BitmapFont digits = RavionDigits.fits(numPart) ? RavionDigits.font() : null;
            if (digits == null) { numPart = dmg.text; sufPart = null; }
            BitmapFont f = digits != null ? digits : font;
            if (digits != null) digits.getData().setScale(screen.digitWorldScale() * pop);
            else font.getData().setScale(pop * 0.4f);
            f.setColor(dmg.color.r, dmg.color.g, dmg.color.b, alpha);
            screen.nameLayout.setText(f, numPart);
            float sufW = 0f;
            if (sufPart != null) {          // sufixo na fonte do menu
                font.getData().setScale(pop * 0.3f);
                dmgTailLayout.setText(font, sufPart);
                sufW = dmgTailLayout.width;
            }
            
            float centerX = dmg.x + (Juice.on(Juice.Fx.NUMBERS) ? wobX + dmg.offsetX : 0f);
            float drawX = centerX - (screen.nameLayout.width + sufW) / 2f;
            float drawY = dmg.y + rise;
            // Cyan, the crit colour, gets the name gradient when drawn in the menu font, and the
            // HUD shader is set again afterwards.
            boolean gradText = dmg.color.equals(Color.CYAN);
            if (gradText && digits == null && screen.beginGradient(screen.texNameGradient,
                drawY, drawY - screen.nameLayout.height))
                f.setColor(1, 1, 1, alpha);
            f.draw(screen.game.batch, numPart, drawX, drawY);
            if (sufPart != null) {
                font.setColor(dmg.color.r, dmg.color.g, dmg.color.b, alpha);
                // The suffix is bottom-aligned with the number.
                font.draw(screen.game.batch, sufPart, drawX + screen.nameLayout.width,
                    drawY - screen.nameLayout.height + dmgTailLayout.height);
            }
            if (gradText) screen.game.batch.setShader(screen.hudShader());
            
            if (dmg.life <= 0f) activeDamages.remove(i);
        }
        font.setColor(com.badlogic.gdx.graphics.Color.WHITE);
        font.getData().setScale(1f);
        if (RavionDigits.font() != null) {
            RavionDigits.font().setColor(com.badlogic.gdx.graphics.Color.WHITE);
            RavionDigits.font().getData().setScale(1f);
        }
    }

    public void onFloorChanged() {
        // Drops per-entity and list-based effects tied to the old floor; the particle, flyer and
        // ring buffers are kept.
        entityFx.clear();   // pools de mobs do andar velho
        deathGhosts.clear();
        critFx.clear();
        critNumber.clear();
        outcomeFx.clear();
    }
        
    public void dispose() {
        // Releases every lazily built texture and the grey shader; each field is nulled so a later
        // draw rebuilds it.
        if (ringTex != null) { ringTex.dispose(); ringTex = null; }
        if (vignetteTex != null) { vignetteTex.dispose(); vignetteTex = null; }
        if (lootGlowTex != null) { lootGlowTex.dispose(); lootGlowTex = null; }  // compartilhado c/ a poeira
        if (lootBeamTex != null) { lootBeamTex.dispose(); lootBeamTex = null; }
        if (greyShader != null) { greyShader.dispose(); greyShader = null; }
        if (greyTex != null) { greyTex.dispose(); greyTex = null; }
    }

    /**
     * Snapshot of a dying mob's last frame in world coordinates, aged by queueDeathGhosts.
     */
    public static final class DeathGhost {
        public TextureRegion frame;
        public float x, y;        // coords de mundo
        public float w, h;
        public float age;
    }
}
