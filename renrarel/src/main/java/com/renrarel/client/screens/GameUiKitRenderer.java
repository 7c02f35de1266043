/*
 * Draws the HUD and settings-menu widgets of MainGameScreen (kit buttons, tabs, panels, toggles,
 * slots, count badges, wrapped text) through the screen's shared SpriteBatch, and runs the
 * frame-timed juice effects tied to them. Per-frame tick methods (menuAnimTick, menuClosingFrame,
 * updateMenuFrame, trackNewItems) advance timers and rebuild transforms, and the draw helpers read
 * that state. Mouse hit tests depend on uiSpace, which menuSpace sets together with the batch
 * transform, so a caller selects a space before drawing and testing in it. Several helpers change
 * the batch transform, colour, blend function or font scale and restore them afterwards, so
 * pressBegin/pressEnd and winBegin/winEnd must be called in pairs.
 */
package com.renrarel.client.screens;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.LongMap;
import com.badlogic.gdx.utils.TimeUtils;
import com.renrarel.client.effects.BarTrail;
import com.renrarel.client.effects.Juice;
import com.renrarel.client.i18n.T;
import com.renrarel.client.ui.RavionDigits;
import com.renrarel.client.ui.RavionHudArt;
import com.renrarel.client.ui.RavionKitArt;
import com.renrarel.client.ui.Regions;
import com.renrarel.client.ui.UIGradientShader;
import com.renrarel.client.ui.UISkin;
import com.renrarel.client.ui.UiTokens;
import com.renrarel.shared.NetworkHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Kit visual do HUD: helpers de desenho de UI (botões, abas, painéis, texto,
 * slots) e os efeitos de juice ligados a eles.
 */
final class GameUiKitRenderer {
    /**
     * Keeps the owning screen; every draw goes through screen.game.batch, and the kit art is
     * loaded lazily by ensureKit rather than here.
     */
    GameUiKitRenderer(MainGameScreen s) { this.screen = s; }
    private final MainGameScreen screen;

    /**
     * True while the close animation runs: menuCloseAge sits at MENU_CLOSE_T when idle and
     * menuClosingFrame resets it to 0 when the menu closes.
     */
    boolean isMenuClosing() { return menuCloseAge < MENU_CLOSE_T; }
    /**
     * Sets only the space tag used by uiMouse and uiFill; unlike menuSpace it does not touch the
     * batch transform, so the caller keeps the two consistent.
     */
    void setUiSpace(int s) { uiSpace = s; }
    int uiSpace() { return uiSpace; }
    /**
     * Darkening factor of the press in progress: 1 when nothing is pressed or on hover, down to
     * 0.78 at full press (see pressBegin).
     */
    float pressDark() { return pressDark; }

    /**
     * Aliases of the UiTokens palette, used by the helpers below and by other code in the package.
     */
    static final Color UI_GOLD = UiTokens.GOLD;
    static final Color UI_MUTED = UiTokens.MUTED;
    static final Color UI_KIT_GOLD = UiTokens.KIT_GOLD;      // faixa da aba ativa
    static final Color UI_ACTIVE = UiTokens.ACTIVE;
    static final Color UI_GREEN = UiTokens.GREEN;
    static final Color UI_GREEN_D = UiTokens.GREEN_D;
    static final Color UI_RED = UiTokens.RED;
    static final Color UI_RED_D = UiTokens.RED_D;

    /**
     * Filled once by ensureKit; all stay null until the first button, tab, toggle or panel is
     * drawn.
     */
    private NinePatch kitPanel;          // painel do kit
    private NinePatch kitBtn;            // botão normal
    private NinePatch kitBtnOver;        // botão com hover
    private NinePatch kitBtnActive;      // aba ativa
    private NinePatch kitBtnGreen;
    private NinePatch kitBtnGreenOver;
    private NinePatch kitBtnRed;
    private NinePatch kitBtnRedOver;
    /**
     * Label colours for kit buttons: KIT_TEXT at rest, KIT_TEXT_ON for an active or hovered tab.
     */
    private static final Color KIT_TEXT = new Color(0xf1e2c0ff);    // texto padrão
    private static final Color KIT_TEXT_ON = new Color(0xffe3a3ff); // hover/ativo
    private Texture kitCheckOn, kitCheckOff;

    /**
     * Count badge colours chosen in drawSlotText: COUNT_LOW for counts 1 to 5, COUNT_OUT for 0.
     */
    static final Color COUNT_LOW = new Color(1f, 0.78f, 0.3f, 1f);
    static final Color COUNT_OUT = new Color(1f, 0.42f, 0.37f, 1f);
    private static final float COUNT_POP_T = 0.25f;

    // Juice: temporizadores do XP. Guardamos o último progresso para detectar
    // ganho (centelha) e o nível para disparar o flash de nível.
    private double xpShownV = -1, xpLastTarget = -1;
    /**
     * Durations in seconds; xpGlow and xpLevelFlash are set to them and count down to 0 in
     * xpBarFx.
     */
    private static final float XP_GLOW_T = 0.5f, LEVEL_FLASH_T = 0.5f;
    private float xpGlow, xpLevelFlash;
    /**
     * Level from the previous xpBarShown call; -1 until the first call so no level-up fires on the
     * first frame.
     */
    private int fxLevel = -1;
    /**
     * Per-slot arrays cover slot indices 0 to 99; every public accessor checks the index against
     * the array length.
     */
    private final float[] slotPulse = new float[100];     // flash de slot pronto
    private static final float SLOT_PULSE_T = 0.2f;
    /**
     * Cooldown state from the previous readyPulse call, used to detect when a cooldown starts and
     * ends.
     */
    private final boolean[] slotWasCd = new boolean[100];
    /**
     * Wall-clock start of the current cooldown; 0 means none recorded, which also suppresses the
     * ready sound.
     */
    private final long[] slotCdStartMs = new long[100];    // quando a recarga começou
    private static final long SLOT_READY_SOUND_MS = 5000;  // recarga mínima para tocar o som de pronto
    /**
     * Scratch region re-pointed at a HUD bar texture on each draw, so only a horizontal slice of
     * it is shown.
     */
    private final TextureRegion hudTrailReg = new TextureRegion();

    // Animação do menu de configurações: abertura/troca de aba e fechamento.
    private static final float MENU_OPEN_T = 0.16f;
    static final float MENU_CLOSE_T = 0.14f;
    /**
     * Starts completed, so a menu that was never opened reports menuAnimT of 1.
     */
    private float menuAnimAge = MENU_OPEN_T;
    private boolean menuWasOpen;
    /**
     * -1 makes the first open also differ from the last tab; the open branch still forces
     * menuSlideDir to 0.
     */
    private int menuLastTab = -1;
    /**
     * Equal to MENU_CLOSE_T means no close animation is running.
     */
    private float menuCloseAge = MENU_CLOSE_T;
    private int uiSpace;
    /** Espaços de coordenadas da UI: HUD, coluna de navegação do menu e conteúdo do menu. */
    static final int UI_SPACE_HUD = 0, UI_SPACE_NAV = 1, UI_SPACE_CONTENT = 2;
    /**
     * Batch transforms for the navigation column (translation only) and the content area (scale
     * plus slide about a pivot), both rebuilt by updateMenuFrame.
     */
    private final Matrix4 menuNavMat = new Matrix4();
    private final Matrix4 menuContentMat = new Matrix4();
    /**
     * Identity used by menuSpace for UI_SPACE_HUD and by uiFill for full-screen fills drawn inside
     * a menu space.
     */
    final Matrix4 menuIdentity = new Matrix4();
    private static final float MENU_NAV_LEFT = 114f, MENU_NAV_TOP = 700f, MENU_NAV_BOTTOM = 590f;
    private static final float MENU_CONTENT_TOP = 588f, MENU_CONTENT_BOTTOM = 8f;
    private static final float MENU_CLOSE_RIGHT = 1270f;
    private static final float MENU_MARGIN = 6f;
    /**
     * Largest slide in design pixels: horizontal on a tab change, downward on open; scaled by the
     * animation left and by the PANELS strength.
     */
    private static final float MENU_SLIDE_X = 28f, MENU_SLIDE_Y = 14f;
    private float menuNavDx, menuNavDy;
    /**
     * Content scale and vertical centre from the last updateMenuFrame; menuToContent needs these
     * to invert menuContentMat.
     */
    private float menuS = 1f, menuCy = 298f;
    /**
     * Reused layout calculator; its compute results feed updateMenuFrame.
     */
    private final MenuFrame menuFrame = new MenuFrame();
    /**
     * menuSlideDir is +1, -1 or 0, and 0 selects the vertical open slide instead of the horizontal
     * tab slide.
     */
    private float menuSlideX, menuSlideY, menuSlideDir;
    /**
     * menuOpenSeen records that an earlier menuClosingFrame saw the menu open; menuCloseSfxDone
     * stops menuAnimTick from playing the close sound a second time.
     */
    private boolean menuOpenSeen, menuCloseSfxDone;

    /**
     * Shared result of uiMouse, overwritten on every call.
     */
    private final Vector3 uiMousePos = new Vector3();

    // Feedback de slot: recusa treme e pisca vermelho; uso confirmado contorna
    // em dourado e dá um pop.
    static final float SLOT_SHAKE_T = 0.2f, SLOT_RED_T = 0.25f, SLOT_GOLD_T = 0.45f;
    /**
     * Per-slot countdowns in seconds, set by slotDeny, slotConfirm and triggerSlotPop and drained
     * in slotFeedback.
     */
    private final float[] slotShake = new float[100], slotRed = new float[100];
    private final float[] slotGold = new float[100], slotPop = new float[100];
    static final float SLOT_POP_T = 0.3f;
    /**
     * Last slot passed to markSlot and the wall-clock time of that call, read back by recentSlot.
     */
    private int lastSlotUsed = -1;
    private long lastSlotUsedMs = 0;
    /**
     * Scratch colour for the gold confirm outline, reused every frame.
     */
    private final Color slotFbColor = new Color();
    /**
     * Scratch state for hover tests; hoverInv holds the inverse of the current batch transform.
     */
    private final Vector3 hoverV = new Vector3();
    private final Matrix4 hoverInv = new Matrix4();

    // Itens novos na mochila, comparados por id; o primeiro snapshot só semeia.
    // A marca some após 1,5s com a aba da mochila aberta.
    private final Set<Integer> invKnown = new HashSet<>();
    /**
     * Ids that get the new-item glow; cleared once the configMenuType 5 tab has been open for
     * NEW_ITEM_SEEN_T.
     */
    final Set<Integer> invNew = new HashSet<>();
    private static final float NEW_ITEM_SEEN_T = 1.5f;
    /**
     * False until the first snapshot has seeded invKnown, so the starting inventory is never
     * flagged as new.
     */
    private boolean invInit;
    private float invSeenT;

    // Janelas: abrir cresce do centro; cada índice guarda o estado de uma janela.
    private final boolean[] winWasOpen = new boolean[8];
    private final float[] winAge = new float[8];
    /**
     * winActive is true only while the grow animation runs; it tells winEnd to draw the veil and
     * restore winSaved.
     */
    private boolean winActive;
    private float winT = 1f;
    private final Matrix4 winSaved = new Matrix4(), winTmp = new Matrix4();

    /**
     * True between a pressBegin that returned true and its pressEnd; blocks nested presses so the
     * saved transform and colour stay those of the outer press.
     */
    private boolean pressActive;
    private final Matrix4 pressSaved = new Matrix4(), pressTmp = new Matrix4();
    private final Color pressColor = new Color();
    private float pressDark = 1f;

    // Último valor visto por posição de slot; mudança de contagem reinicia o
    // pop medido pelo relógio, não pelo dt.
    private final LongMap<int[]> slotCountSeen = new LongMap<>();

    /**
     * Restarts the pop for a valid slot; slotPopScale reads it and slotFeedback counts it down, so
     * it only decays while readyPulse runs for that slot.
     */
    void triggerSlotPop(int slot){
        if(slot>=0 && slot<slotPop.length) slotPop[slot]=SLOT_POP_T;
    }

    /**
     * Returns the XP fill fraction to draw for level progress f (0..1). It tracks level+f as one
     * continuous value, so progress that crosses a level-up still eases, and fires the level-up
     * effect when the level rises above the last seen one.
     */
    float xpBarShown(float f){
        float dt=Gdx.graphics.getDeltaTime();
        int lvl=screen.charInfo.level;
        if(fxLevel>=0 && lvl>fxLevel && Juice.on(Juice.Fx.LEVEL_UP)){
            screen.combatFx.triggerLevelUp(); xpLevelFlash=LEVEL_FLASH_T;
        }
        fxLevel=lvl;
        // Example: level 4 with progress 0.25 gives target 4.25.
        double target=lvl+f;
        // Any rise of the target beyond float noise restarts the gain glow.
        if(xpLastTarget>=0 && target>xpLastTarget+1e-7 && Juice.on(Juice.Fx.XP_BAR)) xpGlow=XP_GLOW_T;
        xpLastTarget=target;
        // Snaps with no easing on the first call, with XP_BAR off, on any drop of the target, or
        // on a jump of more than three levels.
        if(xpShownV<0 || !Juice.on(Juice.Fx.XP_BAR) || target<xpShownV-1e-6 || target-xpShownV>3){ xpShownV=target; return f; }
        // Eases upward: closes 7.5*dt of the gap (at most all of it) plus a small constant creep
        // so it cannot stall short. Example: shown 4.0, target 4.25, dt 0.016 gives 4.0 +
        // 0.25*0.12 + 0.00016 = 4.03016.
        if(target>xpShownV) xpShownV = Math.min(target, xpShownV + (target-xpShownV)*Math.min(1f, 7.5f*dt) + dt*0.01f);
        // Only the fractional part is drawn, so while the shown value lags behind a level-up the
        // bar still fills the old level.
        double fraction=xpShownV-Math.floor(xpShownV);
        if(Math.floor(xpShownV)>=lvl) return (float)fraction;
        return (float)Math.min(1f, fraction);
    }

    /**
     * Draws additive XP effects over the bar box (bx, by, w, h): a narrow glow at fill edge f
     * while xpGlow runs and a gold pulse over the whole bar while xpLevelFlash runs. Timers only
     * count down here, so they freeze if this is not called; with both idle it returns before
     * touching blend state.
     */
    void xpBarFx(float f, float bx, float by, float w, float h, float a){
        float dt=Gdx.graphics.getDeltaTime();
        if(xpGlow<=0 && xpLevelFlash<=0) return;
        screen.game.batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
        hudTrailReg.setTexture(screen.expTex);
        if(xpGlow>0){
            xpGlow=Math.max(0, xpGlow-dt);
            // Glow slice runs from 0.025 behind the fill edge to 0.004 past it, clamped to 0..1;
            // example f 0.5 gives 0.475..0.504.
            float f0=Math.max(0, f-0.025f), f1=Math.min(1, f+0.004f);
            if(f1>f0){
                // Source region takes the same fraction of the raw HUD texture width, at least 1
                // px, so the slice lines up with the drawn bar.
                hudTrailReg.setRegion((int)(screen.rawHudW*f0),0,Math.max(1,(int)(screen.rawHudW*(f1-f0))),screen.rawHudH);
                // Glow alpha fades linearly with the remaining xpGlow.
                screen.game.batch.setColor(1,1,1, Math.min(1f, a*0.8f*Juice.strength(Juice.Fx.XP_BAR)*(xpGlow/XP_GLOW_T)));
                screen.game.batch.draw(hudTrailReg, bx+w*f0, by, w*(f1-f0), h);
            }
        }
        if(xpLevelFlash>0){
            xpLevelFlash=Math.max(0, xpLevelFlash-dt);
            hudTrailReg.setRegion(0,0,screen.rawHudW,screen.rawHudH);
            screen.game.batch.setColor(1, 0.8f, 0.25f, 0.7f*a*Juice.strength(Juice.Fx.XP_BAR)*Juice.pulse(1f-xpLevelFlash/LEVEL_FLASH_T));
            screen.game.batch.draw(hudTrailReg, bx, by, w, h);
        }
        // Back to normal alpha blending and white so later draws are unaffected.
        screen.game.batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        screen.game.batch.setColor(Color.WHITE);
    }

    /** Desenha o trail de uma barra vital; devolve o fill sólido. */
    float hudBar(Texture tex, BarTrail bt, float frac, float bx, float by,
                 float w, float h, float a, float lr, float lg, float lb, float gr, float gg, float gb){
        // Clamped to 0..1 before BarTrail sees it.
        frac=Math.max(0, Math.min(1, frac));
        // BarTrail keeps the lagging value shown; it is advanced here each frame before losing and
        // gaining are queried.
        bt.update(frac, Gdx.graphics.getDeltaTime());
        boolean losing=bt.losing(frac), gaining=bt.gaining(frac);
        if(losing||gaining){
            // Trail segment lies between the actual value and the lagging one: on a loss from frac
            // up to shown, on a gain from shown up to frac. Example: health falls from 0.8 to 0.5
            // with shown still 0.8, so the segment is 0.5..0.8.
            float f0=losing?frac:bt.shown, f1=losing?bt.shown:frac;
            hudTrailReg.setTexture(tex);
            hudTrailReg.setRegion((int)(screen.rawHudW*f0),0,Math.max(1,(int)(screen.rawHudW*(f1-f0))),screen.rawHudH);
            if(losing) screen.game.batch.setColor(lr, lg, lb, 0.85f*a);      // trecho perdido
            else screen.game.batch.setColor(gr, gg, gb, 0.9f*a);             // trecho ganho
            screen.game.batch.draw(hudTrailReg, bx+w*f0, by, w*(f1-f0), h);
        }
        return bt.solid(frac);
    }

    /**
     * Per-slot, per-frame hook: counts down the ready flash, detects cooldown edges from cd, runs
     * slotFeedback, then draws the additive flash over the 64x64 inner square at (x+16, y+16).
     */
    void readyPulse(int slot, boolean cd, float x, float y){
        if(slot<0 || slot>=slotPulse.length) return;
        if(slotPulse[slot]>0) slotPulse[slot]=Math.max(0, slotPulse[slot]-Gdx.graphics.getDeltaTime());
        // Rising edge: the cooldown starts now.
        if(!slotWasCd[slot] && cd) slotCdStartMs[slot]=System.currentTimeMillis();   // recarga começou
        // Falling edge: the cooldown just ended.
        if(slotWasCd[slot] && !cd){
            if(Juice.on(Juice.Fx.SLOT_READY)) slotPulse[slot]=0.2f;
            // som de pronto só após recarga longa
            if(slotCdStartMs[slot]>0 && System.currentTimeMillis()-slotCdStartMs[slot]>=SLOT_READY_SOUND_MS) screen.playUiSfx("slot_pronto");
            // Cleared so the next ready sound needs a freshly recorded start.
            slotCdStartMs[slot]=0;
        }
        slotWasCd[slot]=cd;
        // Feedback timers advance here even when there is no ready flash to draw.
        slotFeedback(slot, x, y);
        if(slotPulse[slot]<=0) return;
        // k goes from 0 to 1 as the flash ages, so alpha fades from 0.45 times strength down to 0.
        float k=1f-slotPulse[slot]/SLOT_PULSE_T;
        screen.game.batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
        screen.game.batch.setColor(1f, 0.95f, 0.75f, Juice.strength(Juice.Fx.SLOT_READY)*0.45f*(1f-k)*screen.hudSlotAlpha);
        screen.game.batch.draw(screen.whitePixel, x+16, y+16, 64, 64);
        screen.game.batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        screen.game.batch.setColor(1,1,1,1);
    }

    /**
     * Icon scale during the ready flash: 1 plus up to 10% of the SLOT_READY strength, shaped by
     * Juice.pulse over the flash progress; exactly 1 when idle or out of range.
     */
    float slotPulseScale(int slot){
        if(slot<0 || slot>=slotPulse.length || slotPulse[slot]<=0) return 1f;
        return 1f+Juice.strength(Juice.Fx.SLOT_READY)*0.10f*Juice.pulse(1f-slotPulse[slot]/SLOT_PULSE_T);
    }

    /**
     * Call once per frame with the frame delta; compares isConfigOpen and configMenuType with last
     * frame's values to play open and close sounds, pick the slide direction and restart the open
     * or tab animation.
     */
    void menuAnimTick(float dt){
        if(screen.isConfigOpen && !menuWasOpen) screen.playUiSfx("abrir");
        // The close sound plays here only if menuClosingFrame has not already played it for this
        // close.
        if(!screen.isConfigOpen && menuWasOpen && !menuCloseSfxDone) screen.playUiSfx("fechar");
        // Re-armed every frame the menu stays closed.
        if(!screen.isConfigOpen) menuCloseSfxDone=false;
        // Abrir não desliza; trocar de aba desliza na direção da aba nova.
        if(screen.isConfigOpen && !menuWasOpen) menuSlideDir=0;
        else if(screen.isConfigOpen && screen.configMenuType!=menuLastTab)
            menuSlideDir=screen.configMenuType>menuLastTab?1f:-1f;
        // Opening and tab changes both restart menuAnimAge from 0. Example: going from tab 2 to
        // tab 5 sets menuSlideDir to +1.
        if(screen.isConfigOpen && (!menuWasOpen || screen.configMenuType!=menuLastTab)) menuAnimAge=0;
        menuWasOpen=screen.isConfigOpen;
        menuLastTab=screen.configMenuType;
        // Clamped at MENU_OPEN_T, where menuAnimT reaches 1.
        menuAnimAge=Math.min(MENU_OPEN_T, menuAnimAge+dt);
    }
    /** Abertura e troca de aba usam o mesmo tempo; `Juice` só desliga. */
    float menuAnimT(){
        // With PANELS off the menu is always fully shown and no close animation is reported.
        if(!Juice.on(Juice.Fx.PANELS)) return 1f;
        // Fechando: anima de volta.
        if(menuCloseAge<MENU_CLOSE_T) return 1f-Juice.outCubic(menuCloseAge/MENU_CLOSE_T);
        // Progress is age over duration, eased by outCubic; a tab change reuses the same clock as
        // opening.
        return Juice.outCubic(menuAnimAge/MENU_OPEN_T);
    }

    /** Segura a janela na animação de saída. Retorna true enquanto ela deve ser desenhada. */
    boolean menuClosingFrame(){
        // While open, any running close animation is cancelled and the open animation restarts
        // from zero.
        if(screen.isConfigOpen){
            if(menuCloseAge<MENU_CLOSE_T){ menuCloseAge=MENU_CLOSE_T; menuAnimAge=0; menuSlideDir=0; }
            menuOpenSeen=true; return false;
        }
        // First frame after closing: start the close animation and sound unless PANELS is off or
        // the screen needsVocationChoice, in which case the menu disappears at once.
        if(menuOpenSeen){
            menuOpenSeen=false;
            if(Juice.on(Juice.Fx.PANELS) && !screen.needsVocationChoice()){ menuCloseAge=0; menuSlideDir=0; screen.playUiSfx("fechar"); menuCloseSfxDone=true; }
        }
        // Idle: nothing to hold on screen.
        if(menuCloseAge>=MENU_CLOSE_T) return false;
        // dt limitado a 0.05s por frame
        return (menuCloseAge+=Math.min(Gdx.graphics.getDeltaTime(), 0.05f))<MENU_CLOSE_T;
    }

    /**
     * Dims the screen behind the menu while it animates: alpha is 0.6 times PANELS strength times
     * 1-t, and nothing is drawn once t reaches 1. The quad reaches well past the 1280x720 design
     * area to cover extra borders.
     */
    void menuOpenVeil(){
        float t=menuAnimT();
        if(t>=1) return;
        screen.game.batch.setColor(0,0,0,0.60f*Juice.strength(Juice.Fx.PANELS)*(1f-t));
        screen.game.batch.draw(screen.whitePixel,-400f,-392f,2080f,980f);
        screen.game.batch.setColor(Color.WHITE);
    }

    /**
     * Rebuilds both menu transforms from the MenuFrame layout and the current animation value; it
     * must run before menuSpace, uiMouse and menuToContent in a frame so drawing and hit testing
     * share the same matrices.
     */
    void updateMenuFrame(){
        menuFrame.compute(screen.hudExtraX(), screen.hudExtraY(), screen.hudLayout.rect(HudLayout.E_BARS));
        menuNavDx=menuFrame.navDx; menuNavDy=menuFrame.navDy;
        menuNavMat.idt().translate(menuNavDx, menuNavDy, 0);
        // Abre de 95% para 100% do tamanho final.
        menuS=menuFrame.scale*(0.95f+0.05f*menuAnimT());
        // The content scale grows from 95% to 100% of menuFrame.scale as the animation completes.
        menuCy=menuFrame.cy;
        // Troca de aba desliza na horizontal; a abertura sobe na vertical.
        float ct=1f-menuAnimT();
        // Example: menuSlideDir 1, halfway through (ct 0.5), strength 1 gives a 14 px horizontal
        // shift.
        menuSlideX=menuSlideDir*MENU_SLIDE_X*ct*Juice.strength(Juice.Fx.PANELS);
        // Opening (direction 0) starts up to 14 px lower and rises into place; tab changes get no
        // vertical shift.
        menuSlideY=menuSlideDir==0? -MENU_SLIDE_Y*ct*Juice.strength(Juice.Fx.PANELS):0;
        // Scales about the design point (640, 298) and moves that point to (640+slideX,
        // menuCy+slideY).
        menuContentMat.idt().translate(640+menuSlideX, menuCy+menuSlideY, 0)
            .scale(menuS, menuS, 1).translate(-640, -298, 0);
    }
    /**
     * Inverse of menuNavMat: removes the column translation.
     */
    Vector3 menuToNav(Vector3 v){
        return v.set(v.x-menuNavDx, v.y-menuNavDy, 0);
    }
    /** Deslocamento da coluna de navegação (só translação, sem escala). */
    float menuNavDx(){ return menuNavDx; }
    float menuNavDy(){ return menuNavDy; }
    /** Inversa da transformação da área de conteúdo. */
    Vector3 menuToContent(Vector3 v){
        // Reverses menuContentMat step by step: undo the translation, divide by the scale, restore
        // the pivot. Example: menuS 0.5, no slide, x 740 maps back to (740-640)/0.5+640 = 840.
        return v.set((v.x-640-menuSlideX)/menuS+640, (v.y-menuCy-menuSlideY)/menuS+298, 0);
    }
    /**
     * Switches the space tag and the batch transform together; any value other than NAV or CONTENT
     * falls back to identity.
     */
    void menuSpace(int space){
        uiSpace=space;
        screen.game.batch.setTransformMatrix(space==UI_SPACE_NAV?menuNavMat:
            (space==UI_SPACE_CONTENT?menuContentMat:menuIdentity));
    }

    /**
     * Records the slot and the current wall-clock time for recentSlot.
     */
    void markSlot(int idx){ lastSlotUsed=idx; lastSlotUsedMs=System.currentTimeMillis(); }
    /** Slot usado há no máx. windowMs, ou -1. */
    int recentSlot(long windowMs){ return System.currentTimeMillis()-lastSlotUsedMs<=windowMs?lastSlotUsed:-1; }

    /** Uso recusado: som + tremor e vermelho curto no próprio slot. */
    void slotDeny(int slot){
        // The deny sound plays even for an out-of-range slot or with feedback off; only the
        // visuals are skipped.
        screen.playUiSfx("negado");
        if(slot<0||slot>=slotShake.length||!Juice.on(Juice.Fx.SLOT_FEEDBACK)) return;
        slotShake[slot]=SLOT_SHAKE_T; slotRed[slot]=SLOT_RED_T;
    }
    /** Uso confirmado: mensagem no log e contorno dourado + pop no slot; sem o juice, status dourado. */
    void slotConfirm(int slot, String message){
        // Without SLOT_FEEDBACK the message becomes a gold status line and no slot effect runs.
        if(!Juice.on(Juice.Fx.SLOT_FEEDBACK)){ screen.showStatus(message, UI_GOLD); return; }
        screen.systemMessage(message);
        if(slot>=0&&slot<slotGold.length){ slotGold[slot]=SLOT_GOLD_T; slotPop[slot]=SLOT_POP_T; }
    }

    /** Deslocamento horizontal do tremor de recusa. */
    float slotShakeOffset(int slot){
        if(slot<0||slot>=slotShake.length||slotShake[slot]<=0) return 0f;
        float t=slotShake[slot]/SLOT_SHAKE_T;
        // Damped sine: three full swings over the shake, amplitude 3 px times strength, shrinking
        // linearly to 0 as t runs from 1 to 0.
        return MathUtils.sin((1f-t)*MathUtils.PI*6f)*3f*t*Juice.strength(Juice.Fx.SLOT_FEEDBACK);
    }

    /**
     * Pop scale: up to 12% of SLOT_FEEDBACK strength larger at the start, shaped by outBack over
     * the progress and settling to 1 when the pop expires.
     */
    float slotPopScale(int slot){
        if(slot<0||slot>=slotPop.length||slotPop[slot]<=0) return 1f;
        return 1f+Juice.strength(Juice.Fx.SLOT_FEEDBACK)*0.12f*(1f-Juice.outBack(1f-slotPop[slot]/SLOT_POP_T));
    }

    /** Avança os timers de feedback do slot e desenha o vermelho/dourado. */
    private void slotFeedback(int slot, float x, float y){
        // Called only from readyPulse, which has already range-checked slot; these timers run only
        // for slots drawn through it.
        float dt=Gdx.graphics.getDeltaTime();
        if(slotShake[slot]>0) slotShake[slot]=Math.max(0, slotShake[slot]-dt);
        if(slotPop[slot]>0) slotPop[slot]=Math.max(0, slotPop[slot]-dt);
        if(slotRed[slot]>0){
            slotRed[slot]=Math.max(0, slotRed[slot]-dt);
            // Red tint over the inner square fades linearly from 0.55 alpha over SLOT_RED_T.
            screen.game.batch.setColor(1f, 0.16f, 0.16f, slotRed[slot]/SLOT_RED_T*0.55f*screen.hudSlotAlpha);
            screen.game.batch.draw(screen.whitePixel, x+16, y+16, 64, 64);
            screen.game.batch.setColor(Color.WHITE);
        }
        if(slotGold[slot]>0){
            slotGold[slot]=Math.max(0, slotGold[slot]-dt);
            slotFbColor.set(1f, 0.84f, 0.35f, slotGold[slot]/SLOT_GOLD_T);
            // Gold outline 4 px thick around the 96 px slot, inset 1 px, fading with its timer.
            drawOutlineBox(x+1, y+1, 94, 94, 4, slotFbColor);
            screen.game.batch.setColor(Color.WHITE);
        }
    }

    /**
     * Scratch corners for hudTip.
     */
    private final Vector3 tipA=new Vector3(), tipB=new Vector3();
    /** Pede a dica do HUD quando o cursor (desktop) está sobre a caixa. */
    void hudTip(String fallback, float x, float y, float w, float h){
        // Desktop only, and only with a fallback text and a tip service.
        if(fallback==null || screen.hudTips==null || Gdx.app.getType()!=Application.ApplicationType.Desktop) return;
        // Mouse no plano do HUD, levado ao espaço da transformação atual.
        hoverV.set(Gdx.input.getX(), Gdx.input.getY(), 0);
        // Screen pixels to HUD coordinates, then into the local space of the current batch
        // transform, so the box is tested in the coordinates it was drawn in.
        screen.hudViewport.unproject(hoverV);
        hoverInv.set(screen.game.batch.getTransformMatrix()).inv(); hoverV.mul(hoverInv);
        if(hoverV.x<x || hoverV.x>x+w || hoverV.y<y || hoverV.y>y+h) return;
        // Os dois cantos voltam para o plano do HUD.
        tipA.set(x,y,0).mul(screen.game.batch.getTransformMatrix());
        tipB.set(x+w,y+h,0).mul(screen.game.batch.getTransformMatrix());
        // The request uses the axis-aligned bounds of the transformed corners, so a scaled or
        // mirrored transform still yields positive width and height.
        screen.hudTips.request(fallback, Math.min(tipA.x,tipB.x), Math.min(tipA.y,tipB.y),
            Math.abs(tipB.x-tipA.x), Math.abs(tipB.y-tipA.y));
    }

    /** Hover só no desktop e com o juice de hover ligado. */
    boolean hoverOver(float x, float y, float w, float h){
        // Same mouse-to-local mapping as hudTip; edges count as inside.
        if(!Juice.on(Juice.Fx.HOVER) || Gdx.app.getType()!=Application.ApplicationType.Desktop) return false;
        hoverV.set(Gdx.input.getX(), Gdx.input.getY(), 0);
        screen.hudViewport.unproject(hoverV);
        hoverInv.set(screen.game.batch.getTransformMatrix()).inv(); hoverV.mul(hoverInv);
        return hoverV.x>=x && hoverV.x<=x+w && hoverV.y>=y && hoverV.y<=y+h;
    }

    /** Aura rosa pulsante em volta do botão do chat enquanto chatPulseT corre. */
    static final float CHAT_PULSE_T = 0.8f;
    /**
     * Counts screen.chatPulseT down and draws reg additively in pink; the pulse repeats every 0.4
     * s, so the 0.8 s run gives two beats. Alpha follows the caller's batch alpha, which is
     * restored afterwards.
     */
    void drawChatPulse(TextureRegion reg, float x, float y, float s){
        if(screen.chatPulseT<=0) return;
        screen.chatPulseT=Math.max(0, screen.chatPulseT-Gdx.graphics.getDeltaTime());
        float k=Juice.pulse((CHAT_PULSE_T-screen.chatPulseT)%0.4f/0.4f);
        // Copied because the batch's colour object changes with the setColor below.
        Color mine=screen.game.batch.getColor().cpy();
        screen.game.batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
        screen.game.batch.setColor(1f, 0.6f, 0.84f, k*0.6f*Juice.globalScale()*mine.a);
        screen.game.batch.draw(reg, x, y, s, s);
        screen.game.batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        screen.game.batch.setColor(mine);
    }

    /** Detecta ids novos na mochila a cada snapshot (ver invKnown). */
    void trackNewItems(float dt){
        // Nothing to compare without a snapshot.
        if(screen.charInfo==null||screen.charInfo.inventory==null) return;
        // Set.add returns true only for an unseen id; those are flagged only after the seeding
        // pass and with NEW_ITEM on.
        for(NetworkHelper.ItemInfo it:screen.charInfo.inventory)
            if(invKnown.add(it.id)&&invInit&&Juice.on(Juice.Fx.NEW_ITEM)) invNew.add(it.id);
        invInit=true;
        // Caps the remembered id set at 5000 entries by clearing it and reseeding it with the
        // current inventory.
        if(invKnown.size()>5000){
            invKnown.clear();
            for(NetworkHelper.ItemInfo it:screen.charInfo.inventory) invKnown.add(it.id);
        }
        // Marks clear after 1.5 s accumulated while configMenuType 5 is open with marks present;
        // any other state resets the timer to 0.
        if(screen.isConfigOpen&&screen.configMenuType==5&&!invNew.isEmpty()){
            if((invSeenT+=dt)>=NEW_ITEM_SEEN_T){ invNew.clear(); invSeenT=0; }
        } else invSeenT=0;
    }

    /** Brilho pulsante e marcador de canto em item recém-chegado na mochila. */
    void drawNewItemGlow(float x, float y, float s){
        // Pulse cycles between 0 and 1 about 0.8 times per second from the screen clock.
        float pulse=0.5f+0.5f*MathUtils.sin(screen.stateTime*5f);
        screen.game.batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
        screen.game.batch.setColor(1f, 0.9f, 0.55f, pulse*0.3f*Juice.strength(Juice.Fx.NEW_ITEM));
        // Additive glow inset 3 px on each side of the cell.
        screen.game.batch.draw(screen.whitePixel, x+3, y+3, s-6, s-6);
        screen.game.batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        // marcador no canto superior direito
        screen.game.batch.setColor(1f, 0.84f, 0.35f, 1f);
        // 9 px marker, 5 px in from the top-right corner.
        screen.game.batch.draw(screen.whitePixel, x+s-14, y+s-14, 9, 9);
        screen.game.batch.setColor(Color.WHITE);
    }

    /** Abre a janela crescendo do centro (95% → 100%); toca os sons de abrir/fechar.
    * Devolve se a janela fica visível neste frame. */
    private static final float WIN_OPEN_T = 0.12f;
    /**
     * Call once per frame per window slot with its open flag, paired with winEnd after drawing its
     * contents. On the open edge it resets the age and plays the open sound, on the close edge the
     * close sound. While the grow runs it saves the batch transform and scales about (640, 360)
     * from 95% to 100%.
     */
    boolean winBegin(int slot, boolean open){
        if(!open){ if(winWasOpen[slot]) screen.playUiSfx("fechar"); winWasOpen[slot]=false; return false; }
        if(!winWasOpen[slot]){ winWasOpen[slot]=true; winAge[slot]=0; screen.playUiSfx("abrir"); }
        winAge[slot]=Math.min(WIN_OPEN_T, winAge[slot]+Gdx.graphics.getDeltaTime());
        // With PANELS off winT is 1 at once, so no transform or veil is applied.
        winT=Juice.on(Juice.Fx.PANELS)? Juice.outCubic(winAge[slot]/WIN_OPEN_T) : 1f;
        winActive = winT<1f;
        if(winActive){
            float s=0.95f+0.05f*winT;
            winSaved.set(screen.game.batch.getTransformMatrix());
            // Example: winT 0.5 gives scale 0.975.
            screen.game.batch.setTransformMatrix(winTmp.set(winSaved).translate(640,360,0).scale(s,s,1).translate(-640,-360,0));
        }
        return true;
    }
    void winEnd(){
        // Nothing to undo once the animation has finished.
        if(!winActive) return;
        winActive=false;
        // Véu escuro sobre a tela inteira (com as bordas extras) enquanto a janela abre.
        float ex=screen.hudExtraX(), ey=screen.hudExtraY();
        screen.game.batch.setColor(0,0,0,0.6f*Juice.strength(Juice.Fx.PANELS)*(1f-winT));
        // Drawn after the window contents and before the transform is restored; hudExtraX/Y
        // stretch it past the design area.
        screen.game.batch.draw(screen.whitePixel,-ex,-ey,1280+ex*2,720+ey*2);
        screen.game.batch.setColor(Color.WHITE);
        screen.game.batch.setTransformMatrix(winSaved);
    }

    /** Texto com sombra preta deslocada por off. */
    void drawShadowText(BitmapFont font, String text, float x, float y, Color col, float off){
        // Shadow first at 85% of the text alpha, offset right and down by off, then the text in
        // col.
        font.setColor(0f,0f,0f,col.a*0.85f);
        font.draw(screen.game.batch, text, x+off, y-off);
        font.setColor(col);
        font.draw(screen.game.batch, text, x, y);
    }

    /** Milhar com vírgula: 37325 → "37,325". */
    String formatThousands(long v){ return String.format(Locale.US, "%,d", v); }

    /** Escala que faz o texto caber em maxW x maxH (medido na escala 1). */
    float fitScale(BitmapFont f, String t, float maxW, float maxH){
        // Measures at scale 1 and leaves the font at scale 1; empty text returns 1. Example: text
        // 200 wide and 40 high in a 100x40 box gives min(0.5, 1) = 0.5.
        f.getData().setScale(1); GlyphLayout g=new GlyphLayout(f,t);
        return Math.min(g.width>0? maxW/g.width : 1f, g.height>0? maxH/g.height : 1f);
    }

    /** Retângulo vazado com borda de espessura t. */
    void drawOutlineBox(float x, float y, float w, float h, float t, Color c){
        // Four bars of thickness t from the white pixel; corners are covered twice.
        screen.game.batch.setColor(c);
        screen.game.batch.draw(screen.whitePixel, x, y, w, t);
        screen.game.batch.draw(screen.whitePixel, x, y+h-t, w, t);
        screen.game.batch.draw(screen.whitePixel, x, y, t, h);
        screen.game.batch.draw(screen.whitePixel, x+w-t, y, t, h);
        screen.game.batch.setColor(Color.WHITE);
    }

    /** Botão do kit: a cor de fill escolhe a variante verde/vermelha/normal.
     * Sem o kit, caixa lisa com borda. */
    void drawFlatButton(float x, float y, float w, float h, Color fill, Color border,
                        String text, float maxScale){
        // The press transform starts before the kit is loaded; ensureKit runs on every call but
        // loads only once.
        boolean pr=pressBegin(x, y, w, h); ensureKit();
        if(kitBtn!=null){
            // Hover uses the current uiSpace, so the menu space must already be selected.
            boolean over=inRect(uiMouse(), x, y, w, h);
            // Variant comes from the fill colour alone: green when g beats both r and b by 30%,
            // red when r beats both by 60%. Example: (0.7, 0.3, 0.3) is red, (0.6, 0.4, 0.4) stays
            // normal since 0.6 < 0.64.
            boolean up = (fill.g>fill.r*1.3f && fill.g>fill.b*1.3f);   // predominância de verde
            boolean down = (fill.r>fill.g*1.6f && fill.r>fill.b*1.6f); // predominância de vermelho
            NinePatch p=up? (over?kitBtnGreenOver:kitBtnGreen) : down? (over?kitBtnRedOver:kitBtnRed)
                    : (over?kitBtnOver:kitBtn);
            // pressDark darkens the patch while pressed.
            screen.game.batch.setColor(pressDark,pressDark,pressDark,1f);
            // Patch scale is the smaller of h/105 and w/118, so the borders shrink on small
            // buttons.
            drawKit(p,x,y,w,h,Math.min(h/105f, w/118f));
            screen.game.batch.setColor(Color.WHITE);
        } else {
            screen.game.batch.setColor(border);
            screen.game.batch.draw(screen.whitePixel, x, y, w, h);
            screen.game.batch.setColor(fill);
            screen.game.batch.draw(screen.whitePixel, x+4, y+4, w-8, h-8);
            screen.game.batch.setColor(Color.WHITE);
        }
        BitmapFont f = UISkin.getSkin().getFont("menu-font");
        // Label fills at most 55% of the height and the width minus 24 px, and never exceeds
        // maxScale.
        float s=Math.min(maxScale, fitScale(f, text, w-24, h*0.55f));
        f.getData().setScale(s);
        GlyphLayout g=new GlyphLayout(f,text);
        // font.draw takes the top of the text, so the top goes half the text height above the box
        // centre.
        drawShadowText(f, text, x+(w-g.width)/2f, y+(h+g.height)/2f, KIT_TEXT, 3f);
        // Restores transform and colour only when pressBegin actually started a press.
        if(pr) pressEnd();
    }
    /** drawShadowText centrado em (cx, y). */
    void drawCenteredShadow(BitmapFont f, String t, float cx, float y, Color c, float off){
        // Measured with the font's current scale, which the caller sets.
        GlyphLayout g=new GlyphLayout(f,t);
        drawShadowText(f, t, cx-g.width/2f, y+g.height/2f, c, off);
    }

    /** Ponto em retângulo (uiSpace atual). */
    boolean inRect(Vector3 m, float x, float y, float w, float h){
        // Edges count as inside; m must already be in the same space as the box.
        return m.x>=x && m.x<=x+w && m.y>=y && m.y<=y+h;
    }
    /** Folga de toque no mobile; 0 no desktop. */
    float touchPad(){ return screen.game.mobileUi ? 12f : 0f; }
    /** Distância do ponto à caixa. */
    static float rectDist(Vector3 m, float x, float y, float w, float h){
        // 0 inside or on the box; outside, the Euclidean distance to the nearest edge or corner.
        // Example: 3 right and 4 above the top-right corner gives 5.
        float dx=Math.max(Math.max(x-m.x,0f), m.x-(x+w)),
                dy=Math.max(Math.max(y-m.y,0f), m.y-(y+h));
        return (float)Math.sqrt(dx*dx+dy*dy);
    }

    /** Fonte de título do kit na altura pedida (cap-height), limitada a maxW;
     * sem ela, cai na menu-font. */
    BitmapFont titleFont(String text, float height, float maxW){
        // Without the title font, falls back to menu-font at 15 design px fitted to maxW, ignoring
        // height.
        BitmapFont lead=UISkin.titleFont();
        if(lead==null){
            BitmapFont f=UISkin.getSkin().getFont("menu-font");
            uiFit(f, text, 15f, maxW); return f;
        }
        // Scale that makes the cap height equal height; cap is floored at 1 to avoid dividing by
        // zero.
        lead.getData().setScale(1); float cap=Math.max(1, lead.getCapHeight());
        float s=height/cap; lead.getData().setScale(s);
        if(maxW>0){ float w=new GlyphLayout(lead,text).width;
            // Shrinks proportionally when wider than maxW; maxW <= 0 skips the limit. Example: 300
            // wide with maxW 240 scales by 0.8.
            if(w>maxW) lead.getData().setScale(s*maxW/w); }
        // The shared font keeps this scale after return.
        return lead;
    }

    // Texto medido em px de design (cap-height da menu-font).
    private boolean noMinText;
    /** Piso de texto no mobile, em px de design. */
    private static final float MOBILE_MIN_TEXT=12f;
    /**
     * Raises px to 12 on mobile unless noMinText is set; desktop and larger sizes pass through.
     * Example: 10 on mobile becomes 12.
     */
    private float minText(float px){
        return (screen.game.mobileUi&&!noMinText&&px<MOBILE_MIN_TEXT)?MOBILE_MIN_TEXT:px;
    }
    /** design px → escala a aplicar na menu-font. */
    float uiS(float px){
        // Converts a design-pixel cap height into a menu-font scale: measures the cap at scale 1,
        // restores the previous scale, then returns px/cap. Example: cap 20 and px 15 give 0.75.
        BitmapFont f=UISkin.getSkin().getFont("menu-font");
        float sx=UISkin.scaleX(f), sy=UISkin.scaleY(f);
        f.getData().setScale(1);
        float cap=Math.max(1f, f.getCapHeight());
        f.getData().setScale(sx, sy);
        return px/cap;
    }
    /** Ajusta a fonte (escala em design px) pra caber em maxW; devolve a escala
     * aplicada. maxW<=0 = sem limite. */
    float uiFit(BitmapFont f, String text, float px, float maxW){
        // The mobile floor is applied before the width fit, so a long string can still end up
        // below the floor.
        float s=uiS(minText(px)); f.getData().setScale(s);
        float w=new GlyphLayout(f,text).width;
        if(maxW>0 && w>maxW){ s*=maxW/w; f.getData().setScale(s); }
        return s;
    }
    /** Texto com sombra, tamanho em design px. */
    void uiText(String s, float x, float y, float px, float maxW, Color col, float off){
        BitmapFont f=UISkin.getSkin().getFont("menu-font");
        // Leaves the menu-font at the fitted scale.
        uiFit(f, s, px, maxW);
        drawShadowText(f, s, x, y, col, off);
    }
    /** Largura do texto no tamanho dado, restaurando a escala da fonte. */
    float uiTextW(String s, float px){
        BitmapFont f=UISkin.getSkin().getFont("menu-font");
        // Saves and restores the font scale, unlike uiFit, so measuring does not disturb a font
        // the caller has set up.
        float sx=UISkin.scaleX(f), sy=UISkin.scaleY(f);
        f.getData().setScale(uiS(minText(px)));
        float w=new GlyphLayout(f,s).width;
        f.getData().setScale(sx, sy);
        return w;
    }

    /** uiText alinhado pela direita. */
    void uiTextR(String s, float rx, float y, float px, float maxW, Color col, float off){
        BitmapFont f=UISkin.getSkin().getFont("menu-font");
        uiFit(f, s, px, maxW);
        // Measured after uiFit so the right edge lands on rx at the scale actually used.
        drawShadowText(f, s, rx-new GlyphLayout(f,s).width, y, col, off);
    }
    /** uiText centrado em cx. */
    void uiTextC(String s, float cx, float y, float px, float maxW, Color col, float off){
        BitmapFont f=UISkin.getSkin().getFont("menu-font");
        uiFit(f, s, px, maxW);
        drawCenteredShadow(f, s, cx, y, col, off);
    }

    /** Mouse em px de design, corrigido pelo espaço de UI atual. Vetor
     * reutilizado — o caller não guarda a referência. */
    Vector3 uiMouse(){
        // Screen to HUD design coordinates, then through the inverse of the current menu
        // transform; returns the shared uiMousePos.
        uiMousePos.set(Gdx.input.getX(), Gdx.input.getY(), 0);
        screen.hudViewport.unproject(uiMousePos);
        if(uiSpace==UI_SPACE_NAV) menuToNav(uiMousePos);
        else if(uiSpace==UI_SPACE_CONTENT) menuToContent(uiMousePos);
        return uiMousePos;
    }

    /** Fill em px de design dentro do espaço atual. */
    void uiFill(float x, float y, float w, float h, float r, float g, float b, float a){
        // Any fill covering the whole 1280x720 design area counts as full-screen and is widened to
        // the extra borders.
        boolean full=x<=0 && y<=0 && x+w>=1280 && y+h>=720;
        if(full){ // fill de tela cheia se estende às bordas extras
            float ex=screen.hudExtraX(), ey=screen.hudExtraY();
            x=-ex; y=-ey; w=1280+ex*2; h=720+ey*2;
        }
        // Full-screen fills inside a menu space are drawn untransformed so the scaled content
        // matrix does not shrink the backdrop.
        boolean force=full && uiSpace!=UI_SPACE_HUD;
        if(force) screen.game.batch.setTransformMatrix(menuIdentity);
        // Full-screen fills are also passed to pressFx.block with their rectangle and transform.
        if(full&&screen.pressFx!=null) screen.pressFx.block(x,y,w,h,screen.game.batch.getTransformMatrix());
        screen.game.batch.setColor(r,g,b,a);
        screen.game.batch.draw(screen.whitePixel, x, y, w, h);
        screen.game.batch.setColor(Color.WHITE);
        // The matrix is restored from uiSpace, which relies on menuSpace having set both together.
        if(force) screen.game.batch.setTransformMatrix(uiSpace==UI_SPACE_NAV?menuNavMat:menuContentMat);
    }

    /** Carrega as peças do kit uma vez. */
    private void ensureKit(){
        // kitPanel doubles as the loaded flag.
        if(kitPanel!=null) return;
        // 44 px fixed edges on each side of the panel art.
        kitPanel=new NinePatch(RavionKitArt.panel(), 44,44,44,44);
        kitBtn = RavionKitArt.buttonPatch(0);
        kitBtnOver = RavionKitArt.buttonPatch(1);
        kitBtnActive = RavionKitArt.buttonPatch(2);
        kitBtnGreen = RavionKitArt.buttonPatch(3);
        kitBtnGreenOver = RavionKitArt.buttonPatch(4);
        kitBtnRed = RavionKitArt.buttonPatch(5);
        kitBtnRedOver = RavionKitArt.buttonPatch(6);
        kitCheckOn = RavionKitArt.checkbox(true); kitCheckOff = RavionKitArt.checkbox(false);
    }
    /** Desenha a nine-patch na caixa com a escala s. */
    private void drawKit(NinePatch p, float x, float y, float w, float h, float s){
        // Draws at w/s by h/s and scales by s about the box origin, so the patch edges scale by s
        // while still covering w by h. Example: w 236 with s 0.5 lays out a 472-wide patch at half
        // size.
        p.draw(screen.game.batch, x, y, 0, 0, w/s, h/s, s, s, 0);
    }

    /** Painel do kit; sem ele, fundo escuro com borda. */
    void uiPanel(float x, float y, float w, float h){
        // Panels are registered with pressFx before drawing.
        if(screen.pressFx!=null) screen.pressFx.block(x,y,w,h,screen.game.batch.getTransformMatrix());
        ensureKit();
        if(kitPanel==null){
            uiFill(x,y,w,h,0,0,0,0.45f);
            drawOutlineBox(x,y,w,h,3,new Color(1,1,1,0.85f));
            return;
        }
        // Panel edges always draw at half scale.
        drawKit(kitPanel,x,y,w,h,0.5f);
    }
    /** Título do painel + régua decorativa fraca. Devolve a altura Y onde o
     * conteúdo deve começar. */
    float uiPanelTitle(float x, float y, float w, String t){
        // Title at 15 design px, fitted to the width minus 44, placed 22 px in and 16 px below y;
        // the font is reset to scale 1 afterwards.
        BitmapFont f=UISkin.getSkin().getFont("menu-font");
        uiFit(f, t, 15f, w-44);
        drawShadowText(f, t, x+22, y-16, UI_GOLD, 2f);
        f.getData().setScale(1);
        // The rule sits 46 px below y, inset 18 px each side, and its y is returned as the top of
        // the content. Example: y 600 returns 554.
        float by=y-46;
        uiFill(x+18,by,w-36,2, 1,1,1,0.12f);
        return by;
    }

    /** Press: escala + escurece quando a caixa está pressionada; hover (desktop)
     * só cresce. Devolve true quando é preciso chamar pressEnd(). */
    boolean pressBegin(float x,float y,float w,float h){
        // Reads the press amount for this box from pressFx in the current transform; above 0.001
        // counts as pressed, otherwise desktop hover is checked.
        PressFx fx=screen.pressFx;
        // Nested calls are ignored so the outer press keeps ownership of the saved state.
        if(pressActive || fx==null) return false;
        float a=fx.amount(x,y,w,h,screen.game.batch.getTransformMatrix());
        boolean hover=a<=0.001f && hoverOver(x,y,w,h);
        if(a<=0.001f && !hover) return false;
        pressActive=true; pressSaved.set(screen.game.batch.getTransformMatrix());
        // Pressed: shrink by amount times the smaller of 8% and 10 px over the longer side. Hover:
        // a fixed 3% growth. Example: a 200 px box at full press shrinks by min(0.08, 0.05), to
        // 0.95.
        float s=!hover?1f-Math.min(0.08f,10f/Math.max(1f,Math.max(w,h)))*a:1.03f;
        float cx=x+w/2f,cy=y+h/2f;
        // Scales about the box centre so it stays in place.
        screen.game.batch.setTransformMatrix(pressTmp.set(pressSaved)
            .translate(cx,cy,0).scale(s,s,1).translate(-cx,-cy,0));
        // Up to 22% darker at full press; stays 1 on hover, which drawPressable uses to tell hover
        // from press.
        pressDark=1f-a*0.22f;
        // Saves the batch colour for pressEnd before tinting.
        pressColor.set(screen.game.batch.getColor());
        screen.game.batch.setColor(pressColor.r*pressDark,pressColor.g*pressDark,pressColor.b*pressDark,pressColor.a);
        return true;
    }
    void pressEnd(){
        // A call without an active press does nothing.
        if(!pressActive) return;
        pressActive=false; pressDark=1f;
        screen.game.batch.setTransformMatrix(pressSaved);
        screen.game.batch.setColor(pressColor);
    }
    // Textura solta com press; no hover (sem escurecer) ganha um brilho leve por cima.
    void drawPressable(Texture t, float x,float y,float w,float h){ drawPressable(Regions.of(t),x,y,w,h); }
    /**
     * Draws r with the press or hover transform; on hover (pressDark still 1) adds a second
     * additive pass at 10% of the batch alpha.
     */
    void drawPressable(TextureRegion r, float x,float y,float w,float h){
        boolean p=pressBegin(x,y,w,h);
        screen.game.batch.draw(r,x,y,w,h);
        if(p && pressDark>=1f){
            Color mine=screen.game.batch.getColor().cpy();
            screen.game.batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
            screen.game.batch.setColor(1f,1f,1f,mine.a*0.10f);
            screen.game.batch.draw(r,x,y,w,h);
            screen.game.batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
            screen.game.batch.setColor(mine);
        }
        if(p) pressEnd();
    }

    /** Aba do menu: patch normal/hover/ativo, faixa dourada na ativa e texto
     * claro em ativo/hover. `size` = cap-height alvo em design px. */
    void uiTabButton(float x,float y,float w,float h,String txt,boolean on,float size){
        // Hover comes from uiMouse directly, without the HOVER and desktop checks of hoverOver.
        Vector3 m=uiMouse();
        boolean hv=m.x>=x&&m.x<=x+w&&m.y>=y&&m.y<=y+h;
        boolean pr=pressBegin(x,y,w,h); ensureKit();
        if(kitBtn!=null){
            // Same patch scale rule as drawFlatButton.
            float s=Math.min(h/105f, w/118f);
            drawKit(on? kitBtnActive : hv? kitBtnOver : kitBtn, x,y,w,h,s);
            // Active tab gets a 2 px gold bar across the middle 40% of its width, 4 px above the
            // bottom.
            if(on) uiFill(x+w*0.3f, y+4, w*0.4f, 2, UI_KIT_GOLD.r,UI_KIT_GOLD.g,UI_KIT_GOLD.b,1f);
        } else {
            uiFill(x,y,w,h, 0,0,0, on? 0.55f:(hv?0.45f:0.35f));
            drawOutlineBox(x,y,w,h,3, on?UI_ACTIVE:new Color(1,1,1,hv?1f:0.85f));
        }
        // Cap height is limited to 40% of the tab height and the width leaves 11 px each side.
        if(txt!=null && !txt.isEmpty()) uiTextC(txt, x+w/2f, y+h/2f, Math.min(size, h*0.40f), w-22, on||hv?KIT_TEXT_ON:KIT_TEXT, 2f);
        if(pr) pressEnd();
    }
    /** Aba com ícone à esquerda do texto, o conjunto centrado na aba. */
    void uiTabButtonIcon(float x,float y,float w,float h,String txt,Texture glyph,boolean on,float size){
        // Draws the background and hover with empty text, then lays out icon, gap and label as one
        // centred group.
        uiTabButton(x,y,w,h,"",on,size);   // só fundo e hover, sem texto
        Vector3 m=uiMouse();
        boolean hv=m.x>=x&&m.x<=x+w&&m.y>=y&&m.y<=y+h;
        float s=Math.min(size, h*0.40f);
        // Icon is square at 62% of the tab height.
        float iw=h*0.62f;
        float gap=8f;
        float w0=uiTextW(txt, s);
        // Example: w 300, h 60 gives icon 37.2 and caps the label at 300-37.2-8-26 = 228.8.
        float maxW=w-iw-gap-26;
        float tw=Math.min(w0, maxW);
        float startX=x+(w-(iw+gap+tw))/2f;
        if(glyph!=null){
            screen.game.batch.setColor(1,1,1, on||hv? 1f : 0.85f);
            // Icon is nudged left by 12% of its size.
            screen.game.batch.draw(glyph, startX-iw*0.12f, y+(h-iw)/2f, iw, iw);
            screen.game.batch.setColor(Color.WHITE);
        }
        // Label centre sits at the middle of the space after icon and gap.
        uiTextC(txt, startX+iw+gap+tw/2f, y+h/2f, s, maxW, on||hv? KIT_TEXT_ON : KIT_TEXT, 2f);
    }
    /** Checkbox do kit alinhado à direita da caixa; sem o kit, toggle
     *  verde/cinza com texto on/off. */
    void uiToggle(float x,float y,float w,float h,boolean on){
        // With kit art the checkbox is a square of side min(w, h) flush right and vertically
        // centred; otherwise a filled box with an on/off label at 14 design px.
        ensureKit();
        if(kitCheckOn!=null){
            float s=Math.min(w,h);
            uiDraw(on?kitCheckOn:kitCheckOff, x+w-s, y+(h-s)/2f, s,s);
            return;
        }
        if(on){
            uiFill(x,y,w,h,UI_GREEN_D.r,UI_GREEN_D.g,UI_GREEN_D.b,1f);
            uiFill(x+3,y+3,w-6,h-6,UI_GREEN.r,UI_GREEN.g,UI_GREEN.b,1f);
        }else{
            uiFill(x,y,w,h,0.25f,0.27f,0.32f,1f);
            uiFill(x+3,y+3,w-6,h-6,0.13f,0.14f,0.18f,1f);
        }
        BitmapFont f=UISkin.getSkin().getFont("menu-font");
        f.getData().setScale(uiS(14));
        drawCenteredShadow(f, T.t(on?"game2.on":"game2.off"), x+w/2f, y+h/2f, on?Color.WHITE:UI_MUTED, 2f);
    }
    /** Hover-claro de linha clicável. */
    void uiRowHover(float x,float y,float w,float h){
        Vector3 m=uiMouse();
        // Faint highlight when the mouse, in the current uiSpace, is over the row.
        if(m.x>=x&&m.x<=x+w&&m.y>=y&&m.y<=y+h) uiFill(x,y,w,h,1,1,1,0.06f);
    }

    /** `pick` = alguma skill pede um alvo agora: o slot acende. */
    void drawSlot(float x, float y, TextureRegion icon, float alpha, boolean pick){
        // Frame and icon are multiplied by hudSlotAlpha; the icon also by alpha and is inset 12 px
        // to 72x72 inside the 96 px frame.
        float a=screen.hudSlotAlpha;
        screen.game.batch.setColor(1,1,1,a);
        screen.game.batch.draw(RavionHudArt.slot(96, pick),x,y,96,96);
        if(icon!=null){ screen.game.batch.setColor(1,1,1,alpha*a); screen.game.batch.draw(icon,x+12,y+12,72,72); }
        screen.game.batch.setColor(1,1,1,1);
    }
    /** Tecla atribuída no canto superior do slot; vazio = sem atribuição. */
    void drawKeyLabel(float x, float y, int key){
        // An empty shortKey result means no binding, so nothing is drawn.
        String t=screen.controlsPanel.shortKey(key);
        if(t.isEmpty()) return;
        BitmapFont f=UISkin.getSkin().getFont("menu-font");
        // 11 design px, at most 80 wide, near the slot's top-left; the font is reset to scale 1
        // after.
        uiFit(f, t, 11f, 80);
        drawShadowText(f, t, x+8, y+90, UI_GOLD, 1f);
        f.getData().setScale(1);
    }

    /** Desenha só se a textura existir. */
    void uiDraw(Texture t, float x, float y, float w, float h){
        // Null textures are skipped without drawing.
        if(t!=null) screen.game.batch.draw(t,x,y,w,h);
    }
    void uiDraw(TextureRegion r, float x, float y, float w, float h){
        if(r!=null) screen.game.batch.draw(r,x,y,w,h);
    }

    /**
     * Draws a count badge at the slot's bottom-right, the number coloured by level, popping when
     * the count changes.
     */
    void drawSlotText(float slotX, float slotY, String text){
        if(text==null||text.isEmpty()) return;
        int n;
        // Non-numeric text gets n -1 and is drawn white at level 0.
        try { n=Integer.parseInt(text); } catch(NumberFormatException e){ n=-1; }
        // Example: "1500" is shown as "999+".
        String shown=n>999?"999+":text;          // contador limitado a 999
        int level; Color col;
        if(n>=0){
            if(n==0) { level=2; col=COUNT_OUT; }
            else if(n<=5) { level=1; col=COUNT_LOW; }
            else { level=0; col=Color.WHITE; }
        } else { level=0; col=Color.WHITE; }
        // Packs rounded x into the high 32 bits and rounded y into the low 32; y is masked so a
        // negative y does not spill into the x half.
        long gk=((long)java.lang.Math.round(slotX)<<32)^(java.lang.Math.round(slotY)&0xffffffffL);
        int[] gs=slotCountSeen.get(gk); long now=TimeUtils.millis();
        // First sight stores change time 0, which the pulse test treats as no change, so a newly
        // drawn slot does not pop.
        if(gs==null){ slotCountSeen.put(gk,new int[]{n,0}); gs=slotCountSeen.get(gk); }
        else if(gs[0]!=n){ gs[0]=n; gs[1]=(int)(now & 0x7fffffff); }  // relógio truncado a 31 bits
        // Age in seconds since the last change; both times are truncated to 31 bits to fit an int,
        // and the age >= 0 test skips the pulse when the clock wraps between them.
        float age=((int)(now & 0x7fffffff)-gs[1])/1000f;
        // Pop: 30% larger right after a change, falling linearly to none at 0.25 s. Example: age
        // 0.1 gives 1 + 0.3*0.6 = 1.18.
        float pulse=1f+(Juice.on(Juice.Fx.SLOT_FEEDBACK)&&gs[1]!=0&&age>=0&&age<0.25f ? 0.30f*(1f-age/0.25f) : 0f);
        float a=screen.hudSlotAlpha;
        // Badge art depends on the shown text length and the colour level.
        Texture badge=RavionHudArt.countBadge(shown.length(), level);
        float bw=badge.getWidth(), bh=badge.getHeight();
        // Badge centre: right edge 5 px inside the slot's right, bottom 5 px above the slot's
        // bottom.
        float cx=slotX+96-bw-5+bw/2f, cy=slotY+5+bh/2f;
        screen.game.batch.setColor(1,1,1,a);
        screen.game.batch.draw(badge, cx-bw*pulse/2f, cy-bh*pulse/2f, bw*pulse, bh*pulse);   // pop quando a contagem muda
        screen.game.batch.setColor(Color.WHITE);
        BitmapFont bf=RavionDigits.font();
        // The digit font is used only when it can render the text; otherwise the plain hp-font
        // path draws it.
        if(bf!=null && RavionDigits.fits(shown)){
            // Scale depends on hudScreenScale and the pulse times 1.1.
            bf.getData().setScale(RavionDigits.scale(hudScreenScale(), pulse*1.1f));
            GlyphLayout la=new GlyphLayout(bf, shown);
            bf.setColor(col.r, col.g, col.b, a);
            bf.draw(screen.game.batch, shown, cx-la.width/2f, cy+la.height/2f);
            bf.setColor(Color.WHITE);
            bf.getData().setScale(1);
        } else drawSlotTextPlain(slotX, slotY, shown);   // sem a fonte de dígitos
    }
    /** Slot vazio: moldura + "+" discreto. */
    void drawEmptySlot(float x, float y){
        // Highlighted like other slots while a skill is picking a target.
        drawSlot(x, y, null, 1f, screen.slotPicking());
        BitmapFont f=UISkin.getSkin().getFont("menu-font");
        uiFit(f, "+", 22f, 40f);
        drawCenteredShadow(f, "+", x+48, y+48, UI_MUTED, 1f);
        f.getData().setScale(1);
    }
    /** Texto no canto direito do slot, com contorno preto. */
    private void drawSlotTextPlain(float slotX, float slotY, String text){
        // hp-font at 0.85, drawn four times in black at diagonal 1 px offsets as an outline, then
        // white on top; anchored 4 px from the slot's right and 32 px above its bottom.
        BitmapFont f=UISkin.getSkin().getFont("hp-font"); f.getData().setScale(0.85f);
        GlyphLayout lo=new GlyphLayout(f,text); float tx=slotX+96-lo.width-4; float ty=slotY+32;
        f.setColor(Color.BLACK); f.draw(screen.game.batch,text,tx+1,ty-1); f.draw(screen.game.batch,text,tx-1,ty+1);
        f.draw(screen.game.batch,text,tx+1,ty+1); f.draw(screen.game.batch,text,tx-1,ty-1);
        f.setColor(Color.WHITE); f.draw(screen.game.batch,text,tx,ty); f.getData().setScale(1);
    }

    /** Escala da tela em relação ao design 1280x720 (o eixo menor manda). */
    static float hudScreenScale(){
        // Example: a 1920x1200 window gives min(1.5, 1.667) = 1.5.
        return Math.min(Gdx.graphics.getWidth()/1280f, Gdx.graphics.getHeight()/720f);
    }

    /** Faixa de menu: painel cobrindo `cap` células (crescendo para a esquerda
     * a partir de bx) com divisores entre elas. */
    void drawMenuStrip(float bx, float by, float cw, float gap, int cap){
        // Cells are laid out leftward from bx with step cw+gap; the panel starts 4 px left of the
        // leftmost cell and spans all cells and gaps plus 8. Example: cap 3, cw 80, gap 10 gives a
        // panel from bx-184, 268 wide.
        float n=cap-1, step=cw+gap;
        // Saves the colour components, since the batch's colour object changes with setColor.
        Color m=screen.game.batch.getColor(); float sr=m.r, sg=m.g, sb=m.b, sa=m.a;
        // The panel takes the current batch tint.
        RavionHudArt.panel().setColor(screen.game.batch.getColor());
        float py=by+4, ph=cw-6;
        RavionHudArt.panel().draw(screen.game.batch, bx-n*step-4, py, cap*cw+n*gap+8, ph);
        Texture dv=RavionHudArt.divider();
        for(int i=1;i<cap;i++){
            // Divider centred in the gap between cell i and its right neighbour (cells counted
            // leftward from bx), 8x40 and vertically centred in the panel.
            float dx=bx-i*step+cw+gap/2f-4;
            screen.game.batch.draw(dv,dx,py+(ph-40)/2f,8,40);
        }
        // Restores the caller's batch colour.
        screen.game.batch.setColor(sr,sg,sb,sa);
    }
    /** Liga o shader de gradiente com a textura na unidade 1 (u_gradient). */
    boolean beginGradient(Texture d, float off, float ratio){
        // Returns false and leaves the batch shader unchanged when the texture is null or the
        // shader is not ready; on true the batch keeps this shader until the caller resets it.
        UIGradientShader uig = UIGradientShader.getInstance();
        if(d==null || !uig.isReady()) return false;
        ShaderProgram sh = uig.getShader();
        screen.game.batch.setShader(sh);
        // Gradient texture goes to unit 1, then unit 0 is made active again for the batch's own
        // texture binds.
        d.bind(1); sh.setUniformi("u_gradient",1);
        Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
        uig.setUniforms(off, ratio);
        return true;
    }

    /** Texto com quebra de linha na mesma medida do uiFit. No mobile, se o
     * texto no piso de leitura couber em maxLines, usa o piso; senão quebra
     * sem o piso. */
    float uiTextWrapped(String s, float x, float y, float px, float maxW, Color col, float leading, int maxLines){
        float minPx=minText(px);
        if(minPx>px){ List<String> probe=wrapLines(s, px, maxW);
            return probe.size()<=maxLines
                ? drawWrapped(probe, x, y, px, maxW, col, leading*minPx/px, maxLines, false)
                : drawWrapped(wrapLinesRaw(s, px, maxW), x, y, px, maxW, col, leading, maxLines, true);
        }
        // Desktop, or px already at or above the floor: one plain wrap.
        return drawWrapped(wrapLines(s, px, maxW), x, y, px, maxW, col, leading, maxLines, false);
    }

    /** Quebra por palavra em linhas que cabem em maxW; palavra isolada maior
     * que a linha fica sozinha (sem quebra por caractere). */
    private List<String> wrapLines(String s, float px, float maxW){
        // Greedy word wrap measured with uiTextW, so the mobile floor applies unless noMinText is
        // set. Splits on single spaces; a word wider than maxW on an empty line is kept as its own
        // line.
        List<String> lines=new ArrayList<>();
        StringBuilder cur=new StringBuilder();
        for(String word:s.split(" ")){
            String cand=cur.length()==0?word:cur+" "+word;
            if(uiTextW(cand, px)<=maxW || cur.length()==0){ cur.setLength(0); cur.append(cand); }
            else { lines.add(cur.toString()); cur.setLength(0); cur.append(word); }
        }
        // Adds the last line; an empty string yields no lines at all.
        if(cur.length()>0) lines.add(cur.toString());
        return lines;
    }
    /** wrapLines sem o piso de texto do mobile. */
    private List<String> wrapLinesRaw(String s, float px, float maxW){
        // Disables the floor only for this wrap and restores the previous flag even if wrapping
        // throws.
        boolean p=noMinText; noMinText=true;
        try { return wrapLines(s, px, maxW); } finally { noMinText=p; }
    }
    private float drawWrapped(List<String> lines, float x, float y, float px, float maxW, Color col, float leading, int maxLines, boolean forceRaw){
        // forceRaw sets noMinText for every uiText call, so lines wrapped without the floor are
        // drawn without it; the previous flag comes back in finally.
        boolean p=noMinText; noMinText=forceRaw;
        try {
            // Stops at maxLines; extra lines are dropped.
            for(int r=0;r<lines.size() && r<maxLines;r++){
                // Each line goes through uiFit with maxW, so a single overlong word is shrunk to
                // fit.
                uiText(lines.get(r), x, y, px, maxW, col, 1f);
                y-=leading;
            }
        } finally { noMinText=p; }
        // Already advanced past the last drawn line by one leading step.
        return y;
    }
}
