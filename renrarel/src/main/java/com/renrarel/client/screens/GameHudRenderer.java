/*
 * Draws the per-frame HUD overlay for the owning MainGameScreen, plus the item-info card and
 * item-slot art that the menus reuse. renderHUD is the main pass. It applies the HUD viewport and
 * opens the sprite batch. It then paints layers back to front: bars and conditions, potion and
 * spell slots, the menu strip or the open menu tab, windows, modals, announcements and the loading
 * overlay. It ends the batch itself. Nearly all state lives on the screen object; this class keeps
 * only a lazily built logout-block texture and a cached nav label size. HudLayout sections must be
 * opened with begin and closed with end in matched pairs within this pass. The static label
 * helpers turn server enum keys into translated text for the item-info panel.
 */
package com.renrarel.client.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector3;
import com.renrarel.client.effects.Juice;
import com.renrarel.client.effects.MagicEffects;
import com.renrarel.client.i18n.T;
import com.renrarel.client.ui.Regions;
import com.renrarel.shared.GameConfig;
import com.renrarel.shared.NetworkHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Render passes and HUD/menu widget art for {@link MainGameScreen}: the main
 * HUD pass, the menu nav widgets, the item info panel and the item slot drawers.
 */
public class GameHudRenderer {
    private static final float II_HEAD_TOP = 690f;
    private static final float II_W = 780f;
    private static final float II_X = 250f;
    /**
     * Peak darkness of the menu backdrop; drawMenuBackdrop multiplies it by the menu open/close
     * animation progress.
     */
    static final float MENU_BACKDROP_A = 0.55f;
    /**
     * Subtitle (kind/rarity line) colour of the item-info header.
     */
    private static final Color II_SUB = Color.valueOf("cfd8dcff");
    /**
     * Colour of the gold value row in the item-info details column.
     */
    private static final Color II_GOLD = Color.valueOf("ffd700ff");
    /**
     * Colour of the wrapped item description at the bottom of the item-info card.
     */
    private static final Color II_DESC = Color.valueOf("b0bec5ff");
    /** Imbue-slot border tint per tier (1..3). */
    private static final Color[] IMB_TIER = {Color.valueOf("b8b8b8ff"), Color.valueOf("6ab0ffff"), Color.valueOf("e0a040ff")};

    /**
     * Owning screen; every draw goes through its batch, fonts and widget helpers, and every piece
     * of HUD state read or written here lives on it.
     */
    private final MainGameScreen screen;

    public GameHudRenderer(MainGameScreen screen) {
        this.screen = screen;
    }

    // =====================================================================
    // CONDITION ICONS + LOGOUT-BLOCK
    // =====================================================================

    /** Paints active condition buffs (icon + color border + seconds remaining)
     *  below the top HUD bars, then the logout-block and skull timers.
     *  UI-space; called inside the HUD pass. */
    void drawConditionIcons(float hx, float y) {
        // The condition list is read fresh every frame; its order decides left-to-right icon
        // placement.
        java.util.List<String> conds = screen.game.spellBook.activeConditionList();
        // Icon animations come from MagicEffects, so it is created the first time any condition is
        // active; with an empty list the loop below never touches it.
        if (!conds.isEmpty() && screen.magicEffects == null) screen.magicEffects = new com.renrarel.client.effects.MagicEffects();
        screen.conditionsChanged(conds);
        int i = 0;
        for (String s : conds) {
            // conditionLook gives a string array whose index 1 is a colour hex and index 2 an
            // effect id. Unknown conditions return null and are skipped without advancing i, so
            // they leave no gap in the row.
            String[] t = MainGameScreen.conditionLook(s); if (t == null) continue;
            // Icons are 30 px boxes on a 36 px pitch (6 px gap), hanging 30 px below the given y.
            float x = hx + i * 36f; float top = y - 30f;
            // Juice.CONDITION — a freshly-applied condition icon briefly pops in scale.
            Float pf = screen.combatFx.condPulse.get(s); boolean popped = false;
            // condPulse maps a condition to the seconds left in its pop. Each frame subtracts the
            // frame delta; the entry is dropped once it reaches zero.
            if (pf != null) {
                float rem = pf - Gdx.graphics.getDeltaTime();
                if (rem <= 0f) screen.combatFx.condPulse.remove(s);
                else {
                    screen.combatFx.condPulse.put(s, rem);
                    // The progress fraction assumes a 0.35 s pop: with rem 0.175 the pulse is
                    // sampled at 0.5, and the resulting extra scale is at most 0.4 times the
                    // CONDITION juice strength.
                    float p = Juice.strength(Juice.Fx.CONDITION) * 0.4f * Juice.pulse(1f - rem / 0.35f);
                    float sc = 1f + p, pcx = x + 15f, pcy = top + 15f;
                    // Saves the batch transform and replaces it with one that scales about the
                    // icon centre: translate to the centre, scale, translate back. The saved
                    // matrix is restored after the icon is drawn, so nothing later is scaled.
                    screen.combatFx.condSaved.set(screen.game.batch.getTransformMatrix()); screen.game.batch.setTransformMatrix(screen.combatFx.condTmp.set(screen.combatFx.condSaved).translate(pcx, pcy, 0f).scale(sc, sc, 1f).translate(-pcx, -pcy, 0f));
                    popped = true;
                } }
            Color c = Color.valueOf(t[1]);
            // Dark, nearly opaque backing square behind the icon and border.
            screen.uiFill(x, top, 30, 30, 0.04f, 0.04f, 0.06f, 0.85f);
            int eid = Integer.parseInt(t[2]);
            // When the effect id has no animation, only the backing box and the coloured border
            // are drawn.
            Animation<TextureRegion> anim = screen.magicEffects.hasEffect(eid) ? screen.magicEffects.effect(eid) : null;
            if (anim != null) MagicEffects.drawIcon(screen.game.batch, anim.getKeyFrame(screen.stateTime, true), x + 3, top + 3, 24f);
            screen.drawOutlineBox(x, top, 30, 30, 2f, c);
            long rem = screen.game.spellBook.conditionRemainingMs(s);
            // Milliseconds are rounded up to whole seconds: 1500 ms shows "2", 1 ms shows "1",
            // 1000 ms shows "1". Nothing is printed once rem is 0 or less.
            if (rem > 0) screen.uiText(String.valueOf((rem + 999) / 1000), x + 2, top + 12, 11f, 30f, Color.WHITE, 1f);
            // Restores the matrix saved at the pop; it is paired with the popped flag so that
            // unpopped icons leave the transform alone.
            if (popped) screen.game.batch.setTransformMatrix(screen.combatFx.condSaved);
            i++; }
        // Logout-block icon + timer, then the skull countdown.
        long now = System.currentTimeMillis();
        // The logout-block icon continues the same row right after the last drawn condition icon.
        float x = hx + i * 36f, top = y - 30f;
        long lbLeft = screen.logoutBlockEndMs - now;
        // An end time of 0 means no block; the second check hides the icon once the end time has
        // passed.
        if (screen.logoutBlockEndMs > 0 && lbLeft > 0) {
            if (texLogoutBlock == null) texLogoutBlock = makeLogoutBlockIcon();
            screen.game.batch.draw(texLogoutBlock, x, top, 30, 30);
            // Advances x past the icon, a 2 px gap, the timer text width and 6 px, so the skull
            // icon that follows never overlaps the timer.
            float w = drawTimer(lbLeft, x + 30 + 2, top); x += 30 + 2 + w + 6; }
        // A paused skull stores its remaining ms directly in skullPausedMs; otherwise remaining
        // time comes from the end timestamp.
        long skullLeft = screen.skullPausedMs > 0 ? screen.skullPausedMs : (screen.skullEndMs - now);
        TextureRegion skullTex = screen.charInfo != null ? screen.skullTexture(screen.charInfo.skull) : null;
        // The skull shows while paused even if its end time has passed, or while unpaused with
        // time left; with no charInfo or no skull texture it is skipped.
        if (skullTex != null && (screen.skullPausedMs > 0 || (screen.skullEndMs > 0 && skullLeft > 0))) {
            screen.game.batch.draw(skullTex, x, top, 30, 30);
            drawTimer(skullLeft, x + 30 + 2, top); }
    }

    /** Draws "H:MM:SS" / "M:SS" at (x, y) in menu font; returns its pixel width. */
    private float drawTimer(long ms, float x, float y) {
        // Negative input clamps to 0 and is rounded up to whole seconds. 3725000 ms becomes 3725
        // s, so h=1, m=2, s=5 and the text is "1:02:05"; 65000 ms gives "1:05"; 0 gives "0:00".
        long sec = (Math.max(0, ms) + 999) / 1000;
        long h = sec / 3600, m = sec / 60 % 60, s = sec % 60;
        String t = (h > 0 ? h + ":" + (m < 10 ? "0" : "") : "") + m + ":" + (s < 10 ? "0" : "") + s;
        screen.uiText(t, x, y + 23f, 16f, 90, Color.WHITE, 1f);
        // The returned width is measured with the skin's "menu-font" at its current scale;
        // drawConditionIcons uses it to place the next icon.
        return new com.badlogic.gdx.graphics.g2d.GlyphLayout(com.renrarel.client.ui.UISkin.getSkin().getFont("menu-font"), t).width;
    }

    /**
     * Built on first use by drawConditionIcons and freed in dispose; null until a logout block is
     * first shown.
     */
    private Texture texLogoutBlock;

    /** A red ring with a diagonal bar and a dark rim, on a transparent canvas. */
    private static Texture makeLogoutBlockIcon() {
        // The icon is a 30×30 RGBA canvas; each pixel is classed by its distance from the centre
        // (15, 15), sampled at the pixel's middle via the +0.5 offsets.
        final int N = 30; Pixmap pm = new Pixmap(N, N, Pixmap.Format.RGBA8888);
        final int red = 0xE0302AFF, outline = 0x2A0806FF;
        for (int py = 0; py < N; py++) for (int px = 0; px < N; px++) {
            // dist is the radius from the centre. diag is the perpendicular distance to the
            // diagonal line where dx equals dy, which gives the slash through the circle.
            double dx = px + 0.5 - N / 2.0, dy = py + 0.5 - N / 2.0, dist = Math.hypot(dx, dy), diag = Math.abs(dx - dy) / Math.sqrt(2);
            int col = 0;
            // Red fills the ring band between radius 8.5 and 12.5, plus the part of the inner disc
            // within 2.2 px of the diagonal.
            if ((dist <= 12.5 && dist > 8.5) || (dist <= 8.5 && diag < 2.2)) col = red;              // ring + bar
            else if ((dist <= 13.5 && dist > 12.5) || (dist <= 8.5 && diag < 3.2)) col = outline;    // dark rim
            // Pixels left at 0 are never written, so only the ring, bar and rim are painted.
            if (col != 0) pm.drawPixel(px, py, col); }
        // Nearest filtering keeps the hard pixel edges when the 30 px icon is scaled on screen.
        Texture t = new Texture(pm); t.setFilter(com.badlogic.gdx.graphics.Texture.TextureFilter.Nearest, com.badlogic.gdx.graphics.Texture.TextureFilter.Nearest);
        // The pixmap is only needed for the upload and is freed here. The texture is owned by this
        // class until dispose.
        pm.dispose(); return t; }

    /** Darkens the screen while the menu is open. */
    private void drawMenuBackdrop() {
        // Nothing is drawn while the menu is closed, or at the closed end of its animation (k of
        // 0).
        if (!screen.isConfigOpen) { return; }
        // For example, halfway through the open animation k is 0.5 × 0.55 = 0.275 black alpha.
        float k = screen.menuAnimT() * MENU_BACKDROP_A;
        if (k <= 0f) { return; }
        float ex = screen.hudExtraX(), ey = screen.hudExtraY();
        screen.game.batch.setColor(0f, 0f, 0f, k);
        // The white pixel is stretched over the 1280×720 HUD area plus the extra margins on every
        // side, so wider or taller screens are covered edge to edge.
        screen.game.batch.draw(screen.whitePixel, -ex, -ey,
            1280f + ex * 2f, 720f + ey * 2f);
        // The batch tint is reset so the following HUD draws are not darkened.
        screen.game.batch.setColor(Color.WHITE);
    }

    /**
     * Runs once per frame after the world pass. It owns the batch's begin and end for the whole
     * HUD, so every helper it calls draws inside that open batch. Draw order is the stacking
     * order: later calls cover earlier ones.
     */
    void renderHUD() {
        // World not presented yet: grade and grey it.
        if (!screen.worldEnv.worldPresented) {
            // The colour grade only applies once the initial world has loaded, a world life exists
            // and the COLOR juice effect is on; drawDeathGrey runs regardless.
            if (screen.isInitialWorldLoaded && screen.worldEnv.worldLife != null && Juice.on(Juice.Fx.COLOR)) screen.worldEnv.applyGrade(screen.game.batch);
            screen.drawDeathGrey();
        }
        // Viewport, projection and shader are set before begin so the whole HUD pass uses the HUD
        // camera and shader.
        screen.hudViewport.apply();
        screen.game.batch.setProjectionMatrix(screen.hudViewport.getCamera().combined);
        screen.beginHudFade();
        screen.game.batch.setShader(screen.hudShader());
        screen.game.batch.begin();
        // One delta is sampled for the vignette, clock, transition and death effects so they
        // advance in step this frame.
        float _hudDelta = Gdx.graphics.getDeltaTime();
        // Pulsing red edge vignette when badly wounded.
        screen.drawLowHpVignette(_hudDelta);
        screen.drawDayClock();
        screen.drawWorldTransitionHud(_hudDelta);
        screen.drawDeathFx(_hudDelta);
        screen.menuAnimTick(_hudDelta);  // one tick/frame: drives menu open/close
        // Leaving the menu or clearing the selected item drops the inventory's view-only mode.
        if (!screen.isConfigOpen || !screen.inventoryPanel.hasSelectedItem()) screen.inventoryPanel.invViewOnly = false;
        screen.overheadRenderer.renderOverheadQueue();
        // The backdrop follows the overhead queue so it darkens the overhead texts along with the
        // world.
        drawMenuBackdrop();

        // Load saved settings once.
        if (!screen.configLoaded) {
            // Each setting falls back to its default when missing from prefs: music and SFX volume
            // 3, ambient 2.
            screen.configMusicVol = screen.game.prefs.getInteger("configMusicVol", 3);
            screen.configSfxVol = screen.game.prefs.getInteger("configSfxVol", 3);
            screen.configAmbientVol = screen.game.prefs.getInteger("configAmbientVol", 2);
            screen.configPvpWarning = screen.game.prefs.getBoolean("configPvpWarning", true);
            screen.configBloodEffects = screen.game.prefs.getBoolean("configBloodEffects", true);
            // Chat tab visibility (all shown by default).
            screen.configLocalChat = screen.game.prefs.getBoolean("configLocalChat", true);
            screen.configServerChat = screen.game.prefs.getBoolean("configServerChat", true);
            screen.configPartyChat = screen.game.prefs.getBoolean("configPartyChat", true);
            screen.configGuildChat = screen.game.prefs.getBoolean("configGuildChat", true);
            screen.configPrivateChats = screen.game.prefs.getBoolean("configPrivateChats", true);
            screen.configShowFpsPing = screen.game.prefs.getBoolean("configShowFpsPing", false);
            // Stored values are clamped into range: a saved 7 becomes 3, a saved −1 becomes 0. The
            // next two settings clamp to 0..2.
            screen.configColorblind = Math.max(0, Math.min(3, screen.game.prefs.getInteger("configColorblind", 0)));
            screen.configMiniChat = Math.max(0, Math.min(2, screen.game.prefs.getInteger("configMiniChat", 0)));
            screen.configMobNames = Math.max(0, Math.min(2, screen.game.prefs.getInteger("configMobNames", 0)));
            // Restore the saved juice settings.
            Juice.load(screen.game.prefs);
            // The screen's juice setting mirrors the profile that Juice.load just restored.
            screen.configJuice = Juice.profile();
            // Set last, so the block runs once and only after every setting has been read.
            screen.configLoaded = true;
        }

        // ── HP / MP / XP bars ────────────────────────────────
        double hpPct = (double) screen.charInfo.hp / screen.charInfo.maxHp;
        // Like HP above, the mana ratio is the plain quotient of current over max.
        double mpPct = (double) screen.charInfo.mp / screen.charInfo.maxMp;
        // XP progress is measured within the current level. With base 1000, next 1500 and
        // experience 1200, expNext is 500, expCur is 200 and the bar is 40 % full.
        double expNext = screen.charInfo.experienceNext - screen.charInfo.experienceBase, expCur = screen.charInfo.experience - screen.charInfo.experienceBase;
        // A zero or negative level span shows an empty XP bar instead of dividing by it.
        double expPct = expNext > 0 ? expCur / expNext : 0;
        // Bar geometry is in 1280×720 HUD units: the 427×70 strip sits at y 650, so its top edge
        // touches 720.
        float barW = 427f, topH = 70f, yTop = 650f;
        // The whole bar row is one HudLayout section (art + fills + frame move as a unit).
        float ba = screen.hudLayout.alpha(HudLayout.E_BARS);
        screen.hudLayout.begin(HudLayout.E_BARS);
        // All three textures are first drawn with a dark navy tint as the empty track behind the
        // coloured fills.
        screen.game.batch.setColor(0.1f, 0.125f, 0.19f, ba);
        screen.game.batch.draw(screen.hpTex, 0, yTop, barW, topH);
        screen.game.batch.draw(screen.mpTex, 0, yTop, barW, topH);
        screen.game.batch.draw(screen.expTex, 0, yTop, barW, topH);
        // hudBar draws the trailing segment and returns how much of the fill art to show.
        float hpF = (float) hpPct, mpF = (float) mpPct;
        float hpFill = screen.hudBar(screen.hpTex, screen.hudHpTrail, com.renrarel.client.ui.RavionHudArt.hpTex(hpF),
            0, yTop, barW, topH, ba, 1f, 0.82f, 0.82f, 0.45f, 1f, 0.55f);
        float mpFill = screen.hudBar(screen.mpTex, screen.hudMpTrail, com.renrarel.client.ui.RavionHudArt.mpTex(mpF),
            0, yTop, barW, topH, ba, 0.8f, 0.92f, 1.0f, 0.55f, 0.9f, 1.0f);
        // The fill is tinted red and cropped to the same fraction of the raw texture width. With a
        // fill of 0.5, the left half of the source art goes into the left half of the bar, so the
        // art is cut, not squashed.
        screen.game.batch.setColor(0.81f, 0.196f, 0.196f, ba);
        // A zero fill skips the draw instead of building a zero-width region.
        if (hpFill > 0f) {
            TextureRegion hpR = new TextureRegion(screen.hpTex, 0, 0, (int)(screen.rawHudW * hpFill), screen.rawHudH);
            screen.game.batch.draw(hpR, 0, yTop, barW * hpFill, topH);
        }
        screen.game.batch.setColor(0.235f, 0.737f, 0.988f, ba);
        if (mpFill > 0f) {
            TextureRegion mpR = new TextureRegion(screen.mpTex, 0, 0, (int)(screen.rawHudW * mpFill), screen.rawHudH);
            screen.game.batch.draw(mpR, 0, yTop, barW * mpFill, topH);
        }
        // XP fill + level-up effects.
        float xpFill = com.renrarel.client.ui.RavionHudArt.xpTex(screen.xpBarShown((float) Math.max(0, Math.min(1, expPct))));
        screen.game.batch.setColor(0.95f, 0.71f, 0.23f, ba);
        if (xpFill > 0f) {
            TextureRegion expR = new TextureRegion(screen.expTex, 0, 0, (int)(screen.rawHudW * xpFill), screen.rawHudH);
            screen.game.batch.draw(expR, 0, yTop, xpFill * barW, topH);
        }
        // Level-up effects go after the XP fill but before the frame, so the frame stays on top.
        screen.xpBarFx(xpFill, 0, yTop, barW, topH, ba);
        // The frame art is drawn last over all three fills, then the tint is reset.
        screen.game.batch.setColor(1, 1, 1, ba); screen.game.batch.draw(screen.frameTex, 0, yTop, barW, topH); screen.game.batch.setColor(Color.WHITE);
        com.badlogic.gdx.graphics.g2d.BitmapFont f = com.renrarel.client.ui.UISkin.getSkin().getFont("hp-font");
        // The HP font follows the section alpha so the fallback text fades with the bars.
        f.setColor(1, 1, 1, ba);
        String hpT = screen.charInfo.hp + "/" + screen.charInfo.maxHp;
        // Digit font for the bar numbers when available; plain HP text otherwise.
        BitmapFont digit = com.renrarel.client.ui.RavionDigits.font();
        if (digit != null) {
            // All digit scales derive from the HUD screen scale, so the numbers keep their size
            // relative to the bar art.
            float hudScale = MainGameScreen.hudScreenScale();
            String mpT = screen.charInfo.mp + "/" + screen.charInfo.maxMp, levT = String.valueOf(screen.charInfo.level);
            com.badlogic.gdx.graphics.g2d.GlyphLayout gl = screen.hudDigitLayout;
            // Level fits a fixed badge: shrink to 34 px wide at most.
            float levelScale = com.renrarel.client.ui.RavionDigits.scale(hudScale, 1.00f);
            // If the level label is wider than 34 px it is re-laid out at a reduced scale. For
            // example, 51 px at scale 1 becomes scale 34/51 ≈ 0.667, so it fits exactly.
            digit.getData().setScale(levelScale); gl.setText(digit, levT);
            if (gl.width > 34f) { digit.getData().setScale(levelScale * 34f / gl.width); gl.setText(digit, levT); }
            // The level is centred on x 29 and y 682 (90 + 592); the y adds half the glyph height
            // because the font draws downward from y.
            digit.setColor(1f, 0.89f, 0.64f, ba); digit.draw(screen.game.batch, levT, 29f - gl.width / 2f, 90f + 592f + gl.height / 2f);
            // HP larger; MP a touch smaller.
            digit.setColor(1, 1, 1, ba); digit.getData().setScale(com.renrarel.client.ui.RavionDigits.scale(hudScale, 1.25f));
            // HP text starts at x 64 and is vertically centred in a 28 px band that hangs from y
            // 711.
            gl.setText(digit, hpT); digit.draw(screen.game.batch, hpT, 64f, 711f - (28f - gl.height) / 2f);
            // The MP scale is capped at 0.8125 so large screens don't overflow the thinner mana
            // band, centred in 15 px below y 676.
            digit.setColor(1, 1, 1, ba); digit.getData().setScale(Math.min(com.renrarel.client.ui.RavionDigits.scale(hudScale, 0.75f), 0.8125f));
            gl.setText(digit, mpT); digit.draw(screen.game.batch, mpT, 60f, 676f - (15f - gl.height) / 2f);
            // The digit font is shared, so its colour and scale are reset before anything else
            // uses it.
            digit.setColor(Color.WHITE); digit.getData().setScale(1f);
        } else { float hpW = new com.badlogic.gdx.graphics.g2d.GlyphLayout(f, hpT).width; f.draw(screen.game.batch, hpT, 213.5f - hpW / 2f, 710f); }
        // Restores the shared HP font's colour after the section alpha was applied.
        f.setColor(Color.WHITE);
        // Drawn inside section E_BARS, so the condition row moves and fades with the bars.
        drawConditionIcons(10f, 644f); // active conditions + logout-block / skull timers
        // Closes the E_BARS section opened before the bar art; the condition row drawn just above
        // belongs to it.
        screen.hudLayout.end();

        // Round-trip-time ping, at most every 2 seconds.
        long now = System.currentTimeMillis();
        // A ping is sent at most every 2000 ms and only when the secure connection is ready.
        // lastPingSentMs only advances when a ping goes out, so a not-ready client retries on the
        // next frame.
        if (now - screen.lastPingSentMs >= 2000 && com.renrarel.shared.net.SecureNet.isReady(screen.game.client)) {
            screen.lastPingSentMs = now;
            screen.game.client.updateReturnTripTime();
        }

        // ── POTION SLOTS + SHORTCUT STRIP ────────────────────
        if (!screen.isConfigOpen && !screen.isChatOpen) {
            // Default potion art, used when no best or pinned potion supplies an icon.
            TextureRegion finalHpTex = Regions.of(screen.texHpNormal);
            TextureRegion finalHpCd = Regions.of(screen.texHpNormalCd);
            TextureRegion finalManaTex = Regions.of(screen.texManaNormal);
            TextureRegion finalManaCd = Regions.of(screen.texManaNormalCd);
            int hpCount = 0, mpCount = 0;
            // Reset each frame; they stay −1 when the inventory is null.
            screen.bestHpTplShown = -1; screen.bestMpTplShown = -1;

            // These hold inventory instance ids (what gets drunk), while the *Tpl variables hold
            // template ids (what is shown).
            int bestHpId = -1, bestManaId = -1;
            if (screen.charInfo.inventory != null) {
                int maxHPPower = -1, maxManaPower = -1;
                int bestHPTpl = -1, bestManaTpl = -1;
                Map<Integer, Integer> potTotals = new HashMap<>();
                // Only potions the character can drink count. Strength comes from potionMax over
                // the English description. Ties keep the first stack found because the comparisons
                // are strict.
                for (NetworkHelper.ItemInfo inv : screen.charInfo.inventory) {
                    NetworkHelper.ItemTemplate t = screen.game.itemTemplates.get(inv.templateId);
                    if (t != null && "POTION".equalsIgnoreCase(t.type)) {
                        if (!screen.canDrinkPotion(t)) continue;
                        // Counts of stacks with the same template are summed, so stacks of 5 and 3
                        // show as 8.
                        potTotals.merge(t.id, inv.count, Integer::sum);
                        String desc = screen.game.englishDescription(t.id);
                        int maxHP = MainGameScreen.potionMax(desc, "hp");
                        int maxManaP = MainGameScreen.potionMax(desc, "mana");
                        if (maxHP > maxHPPower) { maxHPPower = maxHP; bestHPTpl = t.id; bestHpId = inv.id; }
                        if (maxManaP > maxManaPower) { maxManaPower = maxManaP; bestManaTpl = t.id; bestManaId = inv.id; }
                    }
                }
                // A best potion that restores nothing of that kind is not used.
                if (maxHPPower <= 0) bestHpId = -1;
                if (maxManaPower <= 0) bestManaId = -1;
                screen.bestHpTplShown = bestHpId != -1 ? bestHPTpl : -1;
                screen.bestMpTplShown = bestManaId != -1 ? bestManaTpl : -1;

                if (bestHpId != -1) {
                    NetworkHelper.ItemTemplate ht = screen.game.itemTemplates.get(bestHPTpl);
                    TextureRegion tex = ht != null ? screen.game.getItemTexture(ht.icon) : null;
                    if (tex != null) finalHpTex = tex;
                    // The cooldown art is derived from the best potion's icon; a null icon is
                    // passed on when the template is missing.
                    finalHpCd = screen.potionCdTexture(ht != null ? ht.icon : null);
                    hpCount = potTotals.getOrDefault(bestHPTpl, 0); // total HP potions of that template
                }
                if (bestManaId != -1) {
                    NetworkHelper.ItemTemplate mt = screen.game.itemTemplates.get(bestManaTpl);
                    TextureRegion tex = mt != null ? screen.game.getItemTexture(mt.icon) : null;
                    if (tex != null) finalManaTex = tex;
                    finalManaCd = screen.potionCdTexture(mt != null ? mt.icon : null);
                    mpCount = potTotals.getOrDefault(bestManaTpl, 0); // total MP potions of that template
                }
            }
            // A potion template pinned to a slot overrides the auto-picked best potion.
            screen.loadHudSlots();
            float hpAlpha = 1f;
            if (screen.hudHpPotionTpl > 0) {
                NetworkHelper.ItemTemplate ht = screen.game.itemTemplates.get(screen.hudHpPotionTpl);
                NetworkHelper.ItemInfo first = screen.firstOfTemplate(screen.hudHpPotionTpl);
                TextureRegion tex = ht != null && ht.icon != null ? screen.game.getItemTexture(ht.icon) : null;
                if (tex != null) { finalHpCd = screen.potionCdTexture(ht.icon); finalHpTex = tex; }
                // A pinned slot drinks the first instance of its template, and only if the
                // template exists and is drinkable; otherwise the id is −1 and the slot dims to
                // 0.35.
                bestHpId = first != null && ht != null && screen.canDrinkPotion(ht) ? first.id : -1;
                hpCount = screen.countOfTemplate(screen.hudHpPotionTpl);
                if (bestHpId == -1) hpAlpha = 0.35f;
            }
            float mpAlpha = 1f;
            if (screen.hudManaPotionTpl > 0) {
                NetworkHelper.ItemTemplate mt = screen.game.itemTemplates.get(screen.hudManaPotionTpl);
                NetworkHelper.ItemInfo first = screen.firstOfTemplate(screen.hudManaPotionTpl);
                TextureRegion tex = mt != null && mt.icon != null ? screen.game.getItemTexture(mt.icon) : null;
                if (tex != null) { finalManaCd = screen.potionCdTexture(mt.icon); finalManaTex = tex; }
                bestManaId = first != null && mt != null && screen.canDrinkPotion(mt) ? first.id : -1;
                mpCount = screen.countOfTemplate(screen.hudManaPotionTpl);
                if (bestManaId == -1) mpAlpha = 0.35f;
            }
            // Dimmed when nothing can be drunk from the slot.
            float hpSlotAlpha = screen.hudHpPotionTpl == 0 && bestHpId == -1 ? 0.35f : hpAlpha;
            float mpSlotAlpha = screen.hudManaPotionTpl == 0 && bestManaId == -1 ? 0.35f : mpAlpha;
            // While a potion cooldown runs, the cooldown variant of the art is shown instead.
            TextureRegion manaShown = screen.cooldownMana > 0f ? finalManaCd : finalManaTex;
            TextureRegion hpShown = screen.cooldownHp > 0f ? finalHpCd : finalHpTex;

            // hudElem selects the layout element for the next slot. The indices used here are 0–3
            // for spells, 4 HP, 5 mana, 6 rune, 7 and up for extras, and 99 for the lock button.
            screen.hudElem(0);
            screen.drawSpellSlot(0);

            // Mana potion slot.
            screen.hudElem(5);
            // A fixed override on the element replaces its potion content entirely; the key label
            // below is still drawn in every branch.
            if (screen.fixedOverride(5)) screen.drawFixedContent(5, 0f, 96f);
            else if (screen.hudManaPotionTpl < 0) screen.drawEmptySlot(0f, 96f);
            else {
                screen.drawSlot(0f, 96f, manaShown, mpSlotAlpha, screen.slotPicking());
                // readyPulse is told whether mana is still cooling down.
                screen.readyPulse(5, screen.cooldownMana > 0f, 0f, 96f);
                screen.drawSlotText(0f, 96f, String.valueOf(mpCount));
            }
            // The key label is drawn after the slot in every branch, so it stays on top.
            screen.drawKeyLabel(0f, 96f, 5);

            // HP potion slot.
            screen.hudElem(4);
            if (screen.fixedOverride(4)) screen.drawFixedContent(4, 0f, 0f);
            else if (screen.hudHpPotionTpl < 0) screen.drawEmptySlot(0f, 0f);
            else {
                // HP mirrors the mana slot at the bottom position (0, 0).
                screen.drawSlot(0f, 0f, hpShown, hpSlotAlpha, screen.slotPicking());
                screen.readyPulse(4, screen.cooldownHp > 0f, 0f, 0f);
                screen.drawSlotText(0f, 0f, String.valueOf(hpCount));
            }
            screen.drawKeyLabel(0f, 0f, 4);

            // Lock button, lit while held.
            if (screen.controlsPanel.cfg().lockButton) {
                // The lock button only exists when the controls config enables it.
                screen.hudElem(99);
                float[] lb = screen.hudSlotBase(99);
                // Lit while a pointer holds it or while control 19 is held; the label turns gold
                // to match.
                boolean lockHeld = screen.lockHoldPointer(-1) >= 0 || screen.controlsPanel.held(19);
                screen.drawSlot(lb[0], lb[1], null, 1f, lockHeld);
                // The label is centred at 48 px into the slot from its layout base.
                screen.uiTextC(T.t("game1.slot_lock"), lb[0] + 48f, lb[1] + 48f, 16f, 80f,
                    lockHeld ? MainGameScreen.UI_GOLD : Color.WHITE, 2f);
                screen.drawKeyLabel(lb[0], lb[1], 19);
            }
            // The "shown best" templates are only published in auto mode, and only when a potion
            // was actually found.
            screen.shownBestHpTpl = screen.hudHpPotionTpl == 0 && bestHpId != -1 ? screen.bestHpTplShown : -1;
            screen.shownBestManaTpl = screen.hudManaPotionTpl == 0 && bestManaId != -1 ? screen.bestMpTplShown : -1;
            // The chosen instance ids are stored on the screen for this frame; −1 means nothing
            // can be drunk from that slot.
            screen.currentBestHpId = bestHpId;
            screen.currentBestManaId = bestManaId;

            // Remaining spell slots.
            for (int sl = 1; sl < 4; sl++) {
                // Slot 0 was drawn before the potions; this loop covers the remaining spell slots
                // 1–3.
                screen.hudElem(sl); screen.drawSpellSlot(sl);
            }

            // Rune slot.
            screen.hudElem(6);
            screen.drawRuneSlot();
            // The rune key label uses fixed coordinates, unlike the potion labels, which use their
            // slot bases.
            screen.drawKeyLabel(1184f, 288f, 6);

            // Extra slots, as many as the controls config asks for.
            for (int xs = 0; xs < screen.controlsPanel.cfg().extraSlots; xs++) {
                // Extra slot n uses layout element n + 7, right after the rune's 6.
                screen.hudElem(xs + 7); screen.drawExtraSlot(xs);
            }
            // Called once after the last slot element.
            screen.hudGroupReset();

            screen.hudLayout.drawJoystick();
            screen.drawSlotMenu();
            screen.drawSlotDrag();   // a dragged slot follows the cursor top-most

            // Paladin ammo counter next to the arrow icon, in its own HudLayout section.
            if (screen.isPallyHud()) {
                // Section E_AMMO holds the ammo counter. Its base gives x, y, width and height.
                screen.hudLayout.begin(HudLayout.E_AMMO);
                // The section base is an array of x, y, width and height.
                float a2 = screen.hudLayout.alpha(HudLayout.E_AMMO);
                float[] pb = screen.hudLayout.base(HudLayout.E_AMMO);
                float ax = pb[0], ay = pb[1], aw = pb[2], ah = pb[3];
                // The arrow count is recomputed every frame.
                int amt = screen.usableArrowCount();
                // Digit font when available, else the HP font with a dark outline.
                BitmapFont df = com.renrarel.client.ui.RavionDigits.font();
                BitmapFont f0 = df != null ? df : com.renrarel.client.ui.UISkin.getSkin().getFont("hp-font");
                // Digit font at twice its HUD scale, or the HP font at a fixed 1.2.
                f0.getData().setScale(df != null ? com.renrarel.client.ui.RavionDigits.scale(MainGameScreen.hudScreenScale(), 2.0f) : 1.2f);
                String as = String.valueOf(amt);
                com.badlogic.gdx.graphics.g2d.GlyphLayout g = new com.badlogic.gdx.graphics.g2d.GlyphLayout(f0, as);
                // A 48 px arrow icon sits 4 px in from the section's right edge and is centred
                // vertically. The count ends 8 px to its left: with ax 1000 and aw 200, the icon
                // starts at 1148 and the text ends at 1140.
                float ix = ax + aw - 48 - 4, iy = ay + (ah - 48) / 2f;
                float tx = ix - g.width - 8, ty = iy + 24 + g.height / 2f;
                // The fallback font gets a black outline from four copies offset diagonally by 1
                // px.
                if (df == null) { f0.setColor(0, 0, 0, a2); f0.draw(screen.game.batch, as, tx+1, ty-1); f0.draw(screen.game.batch, as, tx-1, ty+1); f0.draw(screen.game.batch, as, tx+1, ty+1); f0.draw(screen.game.batch, as, tx-1, ty-1); }
                // The shared font's scale and colour go back to 1 and white so other HUD text is
                // unaffected.
                f0.setColor(1f, 1f, 1f, a2); f0.draw(screen.game.batch, as, tx, ty); f0.setColor(Color.WHITE); f0.getData().setScale(1f);
                if (screen.texIconArrow != null) { screen.game.batch.setColor(1,1,1,a2); screen.game.batch.draw(screen.texIconArrow, ix, iy, 48, 48); screen.game.batch.setColor(Color.WHITE); }
                // Closes E_AMMO, opened only inside this branch.
                screen.hudLayout.end();
            }
        }

        screen.game.batch.setColor(Color.WHITE);

        // Slot-choice overlay while assigning a spell to a slot.
        if (screen.slotPickSpellId > 0 && !screen.isConfigOpen) {
            // Falls back to a generic prompt when the spell id is not in the spell book.
            NetworkHelper.SpellInfo sp = screen.game.spellBook.get(screen.slotPickSpellId);
            String msg = sp != null ? T.f("game1.choose_slot_for", sp.name) : T.t("game1.choose_slot_spell");
            // All three pick overlays use the same 800×60 box at (240, 300) with text centred at
            // (640, 330), so if more than one pick state is set they draw over each other.
            screen.uiFill(240, 300, 800, 60, 0,0,0,0.7f);
            screen.drawOutlineBox(240, 300, 800, 60, 3f, MainGameScreen.UI_ACTIVE);
            screen.uiTextC(msg, 640, 330, 18, 760, Color.WHITE, 2f);
            screen.outlineAllSlots();
        }
        // Slot-choice overlay — rune variant.
        if (screen.slotPickRuneTpl > 0 && !screen.isConfigOpen) {
            NetworkHelper.ItemTemplate rt = screen.game.itemTemplates.get(screen.slotPickRuneTpl);
            // The rune prompt names the rune template when it is known.
            String msg = rt != null ? T.f("game1.choose_slot_for", rt.name) : T.t("game1.choose_slot_rune");
            screen.uiFill(240, 300, 800, 60, 0,0,0,0.7f);
            screen.drawOutlineBox(240, 300, 800, 60, 3f, MainGameScreen.UI_ACTIVE);
            screen.uiTextC(msg, 640, 330, 18, 760, Color.WHITE, 2f);
            screen.outlineAllSlots();
        }
        // Slot-choice overlay — preset variant.
        if (screen.slotPickPreset > 0 && !screen.isConfigOpen) {
            screen.uiFill(240, 300, 800, 60, 0,0,0,0.7f);
            screen.drawOutlineBox(240, 300, 800, 60, 3f, MainGameScreen.UI_ACTIVE);
            // The preset number is put into the prompt text.
            screen.uiTextC(T.f("game2.choose_slot_preset", screen.slotPickPreset), 640, 330, 18, 760, Color.WHITE, 2f);
            screen.outlineAllSlots();
        }

        // Rune target mode prompt.
        if (screen.runeTargetInstanceId != -1 && !screen.isConfigOpen) {
            // Only a gold prompt at the same centre as the pick box, with no backing box.
            screen.uiTextC(T.t("game1.click_target_rune"), 640, 330, 16, 760, MainGameScreen.UI_GOLD, 2f);
        }

        // STATUS MESSAGE (bottom center): eases in over 150 ms, fades out over the last 400 ms.
        if (screen.statusMessage != null) {
            // The message stays up until statusMessageUntil; after that it is no longer drawn but
            // the fields are not cleared here.
            long sNow = System.currentTimeMillis();
            if (sNow < screen.statusMessageUntil) {
                long ttl = screen.statusMessageUntil - sNow;
                // The ease-in assumes a 2000 ms message. With ttl 1925, 75 ms have passed, the
                // input is 0.5 and outCubic gives 0.875; with NOTICES juice off the scale is
                // simply 1.
                float scale = Juice.on(Juice.Fx.NOTICES) ? Juice.outCubic((2000 - ttl) / 150f) : 1f;
                screen.statusTmpColor.set(screen.statusMessageColor);
                // Alpha is the smaller of the ease-in and the last-400 ms fade, capped at 1. At
                // ttl 200 the alpha is halved.
                screen.statusTmpColor.a *= Math.min(1f, Math.min(scale, ttl / 400f));
                // The text also rises 6 px as the ease-in completes.
                screen.uiTextC(screen.statusMessage, 640, 134 + scale * 6, 13f, 900, screen.statusTmpColor, 2f);
            }
        }

        // Center alert banner.
        screen.alertBanner.draw(screen);

        // Tutorial hint overlay; hidden while the menu is open (drawn inside the menu instead).
        if (!screen.isConfigOpen) screen.tutorialHint.draw(screen);

        // The vocation chooser draws over the HUD layers above whenever a choice is pending.
        if (screen.needsVocationChoice()) screen.renderVocationChooser();

        // Background cover while the menu is open (fades with the closing animation).
        if (screen.isConfigOpen) {
            // While closing, the cover fades with the menu animation; otherwise it is a steady 0.6
            // black.
            float anim = screen.uiKitRenderer.isMenuClosing() ? screen.menuAnimT() : 1f;
            screen.game.batch.setColor(0, 0, 0, 0.6f * anim);
            screen.drawScreenCover();
            screen.game.batch.setColor(Color.WHITE);
        }

        // Back button while the menu is open, else the menu strip.
        if (screen.isConfigOpen) {
            // menuSpace(1) draws the back button in the fixed menu space, and menuSpace(0) returns
            // to plain HUD space.
            screen.updateMenuFrame();
            screen.menuSpace(1);

            screen.drawPressable(screen.texBackUI, 1200, 650, 70, 70);
            
            screen.menuSpace(0);
        } else {
            // Section E_MENU opens only when the menu is closed and is closed by the matching check
            // further down. Both conditions must stay the same.
            screen.hudLayout.begin(HudLayout.E_MENU);
            // The strip and buttons take the E_MENU section alpha; the section is ended further
            // down under the same !isConfigOpen check.
            screen.game.batch.setColor(1, 1, 1, screen.hudLayout.alpha(HudLayout.E_MENU));
            // Passes 1 while chat is open, else 8.
            screen.drawMenuStrip(1200f, 650f, 70f, 2f, screen.isChatOpen ? 1 : 8);
            screen.drawPressable(screen.texConfigs, 1200, 650, 70, 70);
            screen.hudTip(T.t("tip.hud.menu"), 1200, 650, 70, 70);
        }

        // Quick buttons step 72 px leftward from 1128 to 696, at the same y and size as the menu
        // button.
        if ((!screen.isConfigOpen && !screen.isChatOpen)) {
            // Quick-access menu buttons
            screen.drawPressable(screen.texFriends, 1128, 650, 70, 70);
            screen.hudTip(T.t("tip.hud.friends"), 1128, 650, 70, 70);
            // The badge may change the batch tint, so the section alpha is reapplied after it.
            if (screen.socialUi.badgeCount() > 0) {
                screen.socialUi.drawFriendsBadge(1128, 650, 70);
                screen.game.batch.setColor(1, 1, 1, screen.hudLayout.alpha(HudLayout.E_MENU));
            }
            // The chat button uses a manual pressBegin and pressEnd pair so that the pulse and
            // unread badge are drawn inside the same pressed state.
            boolean msgDown = screen.pressBegin(1056, 650, 70, 70);
            screen.game.batch.draw(screen.texMessage, 1056, 650, 70, 70);
            screen.drawChatPulse(Regions.of(screen.texMessage), 1056, 650, 70);
            // Unread chat badge on the message button (mobile only).
            if (screen.game.mobileUi) {
                int chatUnread = screen.chatModal.totalUnread();
                if (chatUnread > 0) {
                    // Counts above 99 are shown as "99+".
                    String bs = chatUnread > 99 ? "99+" : String.valueOf(chatUnread);
                    // The badge is at least 30 px wide, otherwise the text width plus 14 px. It is
                    // anchored to the button's top-right corner and overhangs it by 8 px.
                    float bw = Math.max(30f, screen.uiTextW(bs, 18f) + 14f), bx = 1056 + 70 - bw + 8, by = 650 + 70 - 22;
                    screen.uiFill(bx, by, bw, 30f, 0.85f, 0.2f, 0.2f, 1f);
                    screen.uiTextC(bs, bx + bw / 2f, by + 15f, 18f, bw - 6f, Color.WHITE, 1f);
                    screen.game.batch.setColor(1, 1, 1, screen.hudLayout.alpha(HudLayout.E_MENU)); }
            }
            if (msgDown) screen.pressEnd();
            screen.hudTip(T.t("tip.hud.chat"), 1056, 650, 70, 70);
            screen.drawPressable(screen.texMinimapUI, 984, 650, 70, 70);
            screen.hudTip(T.t("tip.hud.map"), 984, 650, 70, 70);
            // PVP mode button by pvpState; on non-PVP worlds it is greyed and inert.
            Texture pvpTex = screen.pvpState == 0 ? screen.texPvpInactive : screen.pvpState == 1 ? screen.texPvpKilled : screen.texPvpDefense;
            // On a non-PVP world the inactive art is drawn at 35 % of the current alpha, without
            // press handling, and the alpha is then restored.
            if (MainGameScreen.nonPvpWorld()) { Color cc = screen.game.batch.getColor(); float ca = cc.a; screen.game.batch.setColor(cc.r,cc.g,cc.b, ca * 0.35f); screen.game.batch.draw(screen.texPvpInactive, 912, 650, 70, 70); screen.game.batch.setColor(cc.r,cc.g,cc.b, ca); }
            else screen.drawPressable(pvpTex, 912, 650, 70, 70);
            screen.hudTip(T.t(MainGameScreen.nonPvpWorld() ? "tip.hud.pvp_off" : "tip.hud.pvp"), 912, 650, 70, 70);
            screen.drawPressable(com.renrarel.client.ui.RavionHudArt.menuIcon("wheel"), 840, 650, 70, 70);
            screen.hudTip(T.t("tip.hud.wheel"), 840, 650, 70, 70);
            // Inventory.
            screen.drawPressable(com.renrarel.client.ui.RavionHudArt.menuIcon("bag"), 768, 650, 70, 70);
            screen.hudTip(T.t("tip.hud.bag"), 768, 650, 70, 70);
            // Uses the guild texture when one is set and is not the white placeholder, else the
            // guild panel's emblem.
            screen.drawPressable((screen.texGuild != null && screen.texGuild != screen.whitePixel) ? screen.texGuild : screen.guildPanel.emblem(4, 2), 696, 650, 70, 70);
            screen.hudTip(T.t("tip.hud.guild"), 696, 650, 70, 70);
        }

        // Must match the else branch that opened E_MENU; a mismatched condition would leave a
        // section open or end one never begun.
        if (!screen.isConfigOpen) {
            // Close the menu strip section opened above.
            screen.game.batch.setColor(Color.WHITE);
            screen.hudLayout.end();
        }

        // Radial options wheel (when open).
        if (screen.wheelPanel.isOpen()) screen.wheelPanel.render();

        // The training HUD is told every frame whether it may show (only with the menu closed).
        screen.trainingUi.syncHud(!screen.isConfigOpen);

        // Developer debug overlay.
        com.renrarel.client.debug.DebugOverlay dbgOv = com.renrarel.client.debug.DebugOverlay.get();
        // Input is polled every frame, so the overlay's toggle works while it is hidden;
        // DEBUG_MODE forces rendering.
        dbgOv.updateInput();
        if (dbgOv.isVisible() || com.renrarel.shared.GameConfig.DEBUG_MODE) {
            dbgOv.render(screen.game.batch, screen.whitePixel, screen.visualX, screen.visualY, screen.playerFloor(),
                com.renrarel.client.entities.MobManager.get().getMobs().size(),
                com.renrarel.client.entities.MobManager.get().getAllMobs().size());
        }

        if (screen.isMinimapOpen) screen.renderMinimapWindow();

        if (screen.isConfigOpen) {
            // The menu font is refetched each frame and reset to white before any tab draws.
            screen.menuFont = com.renrarel.client.ui.UISkin.getSkin().getFont("menu-font");
            screen.menuFont.setColor(Color.WHITE);
            // Leaving the inventory tab (type 5) resets its sub-views.
            if (screen.configMenuType != 5) screen.inventoryPanel.resetSubviews();
            // The nav is hidden while the inventory shows an item popup or the presets.
            if (screen.configMenuType != 5 || !(screen.inventoryPanel.hasSelectedItem()
                    || screen.inventoryPanel.isPresetsOpen())) {
                screen.menuSpace(1); // the nav strip stays fixed while panels scroll
                renderMenuNav(650f, 50f, 10f);
            }
            screen.menuSpace(2); // the content region scrolls

            // Dispatch by tab number. Types 4 and 5 are handled separately after this chain. Type
            // 7 draws the outfit tab under the store when in wardrobe mode, with the store panel
            // over both if open.
            if (screen.configMenuType == 0) screen.settingsPanel.renderConfigTab();
            else if (screen.configMenuType == 1) screen.settingsPanel.renderCreditsTab();
            else if (screen.configMenuType == 2) screen.settingsPanel.renderAccountTab();
            else if (screen.configMenuType == 6) screen.renderCfgOutfitTab(); else if (screen.configMenuType == 7) { if (screen.gameStorePanel.isWardrobe()) screen.renderCfgOutfitTab(); screen.gameStorePanel.render(Gdx.graphics.getDeltaTime()); if (screen.storePanel.isOpen()) screen.storePanel.render();
            } else if (screen.configMenuType == 8) screen.spellsPanel.render();
            else if (screen.configMenuType == 9) screen.preyPanel.render(Gdx.graphics.getDeltaTime());
            else if (screen.configMenuType == 10) screen.bestiaryPanel.render(Gdx.graphics.getDeltaTime());
            else if (screen.configMenuType == 11) screen.rewardsPanel.render(Gdx.graphics.getDeltaTime());
            else if (screen.configMenuType == 12) screen.helperPanel.render();
            else if (screen.configMenuType == 15) screen.controlsPanel.render();
            else if (screen.configMenuType == 17) screen.effectsPanel.render();
            else if (screen.configMenuType == 18) screen.displayPanel.render();
            else if (screen.configMenuType == 13) screen.huntPanel.render(Gdx.graphics.getDeltaTime());
            else if (screen.configMenuType == 14) screen.questPanel.render();
            else if (screen.configMenuType == 16) screen.analyzerPanel.render(Gdx.graphics.getDeltaTime());
            // The status tab (4) is a separate check rather than part of the chain above.
            if (screen.configMenuType == 4) screen.statusPanel.render(Gdx.graphics.getDeltaTime());

            // Template inspect window over the menu body.
            if (screen.inspectTemplateId > 0) {
                // The inspect window draws over the tab body, but before the inventory tab content
                // below.
                screen.renderTemplateInspect();
            }

            // The inventory grid is skipped while an item is selected, since the popup is drawn
            // later over everything.
            if (screen.configMenuType == 5 && !screen.inventoryPanel.hasSelectedItem()) { screen.inventoryPanel.render(); }

            // The veil and the return to plain HUD space close the scrolling content region opened
            // for the tabs.
            screen.menuOpenVeil();
            screen.menuSpace(0);

            // Tutorial hint drawn inside the menu.
            screen.tutorialHint.draw(screen);
        }

        // Pickup button, shown when a ground item is near (or while editing the layout).
        if (!screen.isConfigOpen && (screen.nearestGroundItemId != -1 || screen.hudLayout.editing()) && screen.texPickupBtn != null) {
            // The pickup button is also shown while editing the layout, so it can be positioned
            // without an item nearby.
            screen.hudLayout.begin(HudLayout.E_PICKUP);
            screen.game.batch.setColor(1, 1, 1, screen.hudLayout.alpha(HudLayout.E_PICKUP));
            screen.drawPressable(screen.texPickupBtn, 1200, 578, 70, 70);
            screen.game.batch.setColor(Color.WHITE);
            // Its key label sits slightly left of and below the button's own origin.
            screen.drawKeyLabel(1198, 556, 28);
            screen.hudLayout.end();
        }

        // HUD minimap.
        if (!screen.isConfigOpen && screen.hudMinimapOn()) screen.renderHudMinimap();

        // The layout editor is drawn after all HUD sections so its handles sit on top.
        screen.hudLayout.renderEditor();

        // Inventory item popup, drawn over the menu.
        if (screen.configMenuType == 5 && screen.inventoryPanel.hasSelectedItem()) {
            // The popup uses the scrolling content space only while the menu is open, then returns
            // to plain space.
            if (screen.isConfigOpen) screen.menuSpace(2);
            screen.inventoryPanel.renderItemPopup();
            screen.menuSpace(0);
        }

        // Trade window.
        if (!screen.isConfigOpen) {
            screen.tradeWindow.render();
        }

        // Social popups, hidden under the menu.
        if (!screen.isConfigOpen) {
            screen.socialUi.renderPopups(Gdx.graphics.getDeltaTime());
        }

        // Route navigation: always updated, its HUD hidden under the menu.
        screen.routeNavigator.update();
        // The route navigator is updated every frame even with the menu open; only its HUD is
        // hidden.
        if (!screen.isConfigOpen) {
            screen.routeNavigator.renderHud();
        }

        // Active-quest tracker, hidden under the menu.
        if (!screen.isConfigOpen) {
            screen.questPanel.renderTracker();
        }

        // Inbox surfacing + modal host, drawn after the panels so modals sit on top.
        screen.inboxModal.maybeOpen(Gdx.graphics.getDeltaTime());
        // The modal manager is updated and drawn after every panel so modals sit above them.
        screen.modalManager.update(Gdx.graphics.getDeltaTime());
        screen.modalManager.render(screen.game.batch);
        screen.renderDeathUI();

        // Windows, each in its own winBegin/winEnd slot.
        if (screen.winBegin(0, screen.isNpcWindowOpen && screen.currentNpcData != null)) {
            screen.renderNpcWindow();
            screen.winEnd();
        }
        // winBegin takes a slot index and an open flag and returns whether to draw. winEnd is only
        // called when winBegin returned true, keeping the pairs matched.
        if (screen.winBegin(1, screen.templePanel.isOpen()))    { screen.templePanel.render();    screen.winEnd(); }
        if (screen.winBegin(2, screen.travelPanel.isOpen()))    { screen.travelPanel.render();    screen.winEnd(); }
        if (screen.winBegin(3, screen.imbuementPanel.isOpen())) { screen.imbuementPanel.render(); screen.winEnd(); }
        if (screen.winBegin(4, screen.forgePanel.isOpen()))     { screen.forgePanel.render();     screen.winEnd(); }
        if (screen.winBegin(5, screen.marketPanel.isOpen()))    { screen.marketPanel.render();    screen.winEnd(); }
        // NPC chat is hidden while the menu is open.
        if (screen.winBegin(6, !screen.isConfigOpen && screen.npcChat.isOpen())) {
            screen.npcChat.render();
            screen.winEnd();
        }

        // New-item tracking, reveal, chest, gold flyers and the PZ notice (update + draw).
        screen.trackNewItems(Gdx.graphics.getDeltaTime());
        // These effects update and draw in one call each, all with the current frame delta.
        screen.drawReveal(Gdx.graphics.getDeltaTime());
        screen.updateChestOpen(Gdx.graphics.getDeltaTime());
        screen.updateGoldAndFlyers(Gdx.graphics.getDeltaTime());
        screen.drawPzNotice(Gdx.graphics.getDeltaTime());

        // ── ANNOUNCEMENTS ──
        for (int i = screen.activeAnnouncements.size() - 1; i >= 0; i--) {
            // The list is walked backwards so removing an expired entry does not skip the next
            // one.
            MainGameScreen.Announcement ann = screen.activeAnnouncements.get(i);
            ann.life -= Gdx.graphics.getDeltaTime();
            // Alpha follows the remaining life during the final second: life 0.4 gives alpha 0.4.
            ann.alpha = ann.life < 1.0f ? ann.life : 1.0f;
            if (ann.life <= 0) screen.activeAnnouncements.remove(i);
            else {
                // Title font when available, else the HP font scaled down.
                BitmapFont annBase = com.renrarel.client.ui.UISkin.titleFont() != null ? com.renrarel.client.ui.UISkin.titleFont() : com.renrarel.client.ui.UISkin.getSkin().getFont("hp-font");
                // The font's scale is saved so it can be restored after this entry; the fonts are
                // shared with other text.
                float inScX = com.renrarel.client.ui.UISkin.scaleX(annBase), inScY = com.renrarel.client.ui.UISkin.scaleY(annBase);
                // screen.titleFont sizes the title font for this text; the fallback font is set to
                // 0.42 scale.
                if (com.renrarel.client.ui.UISkin.titleFont() != null) screen.titleFont(ann.text, 13f, 1180f);
                else annBase.getData().setScale(0.42f);
                annBase.setColor(ann.color.r, ann.color.g, ann.color.b, ann.alpha);
                float annW = new com.badlogic.gdx.graphics.g2d.GlyphLayout(annBase, ann.text).width;
                // Centred horizontally; each higher index sits 18 px further up, from y 250.
                float annX = 1280/2f - annW/2f, annY = 250 + i * 18;
                annBase.draw(screen.game.batch, ann.text, annX, annY);
                annBase.getData().setScale(inScX, inScY);
            }
        }

        // Loading overlay until the first world has loaded.
        if (!screen.isInitialWorldLoaded) {
            // A 75 % black cover hides the HUD until the first world has loaded.
            screen.game.batch.setColor(0, 0, 0, 0.75f);
            screen.drawScreenCover();
            screen.game.batch.setColor(Color.WHITE);
            BitmapFont loading = com.renrarel.client.ui.UISkin.getSkin().getFont("menu-font");
            if (loading != null) {
                // The menu font's scale is saved and restored around the enlarged 1.2 loading
                // text.
                float lsx = com.renrarel.client.ui.UISkin.scaleX(loading), lsy = com.renrarel.client.ui.UISkin.scaleY(loading);
                loading.getData().setScale(1.2f); loading.setColor(Color.GOLD);
                String loadingText = T.t("game1.syncing_world");
                com.badlogic.gdx.graphics.g2d.GlyphLayout gl = new com.badlogic.gdx.graphics.g2d.GlyphLayout(loading, loadingText);
                // Centres the text on the 1280×720 HUD; y adds half the height because the font
                // draws downward from y.
                float lx = (1280f - gl.width) / 2f, ly = (720f + gl.height) / 2f;
                loading.draw(screen.game.batch, loadingText, lx, ly);
                loading.getData().setScale(lsx, lsy); loading.setColor(Color.WHITE);
            }
        }

        // Ends the batch begun at the top of this pass; every draw in between depends on it being
        // open.
        screen.game.batch.end();
    }

    /**
     * The menu tab strip: a row of five sections, and below it the tabs of the
     * current section (or of the last section when none matches).
     */
    void renderMenuNav(float navX, float navY, float navGap) {
        // sectionOf returns a negative value when the current tab belongs to no section.
        MenuSections secs = screen.menuSectionsNav;
        int secNow = secs.sectionOf(screen.configMenuType);
        // One uniform label size for the whole navigation.
        float navTabPx = navTextPx(navY); // cached, language-aware
        for (int s = 0; s < 5; s++) {
            // Section 3 gets a trailing "!" while a reward is ready.
            String lbl = T.t(MenuSections.LABELS[s]) + (s == 3 && screen.rewardsPanel.rewardReady() ? "!" : "");
            // Each section button is 200.8 px wide at the x given by MenuSections.sectionX.
            screen.uiTabButtonIcon(MenuSections.sectionX(s), navX, 200.8f, navY, lbl,
                com.renrarel.client.ui.RavionHudArt.menuIcon(MenuSections.ICONS[s]), s == secNow, navTabPx);
        }
        // With no matching section, the tab row of section 4 is shown.
        int rowSec = secNow < 0 ? 4 : secNow;
        int[] tabRow = secs.tabs(rowSec);
        // With the call in renderHUD (650, 50, 10), the sub-row starts at x 590 and y 42.
        float subX = navX - (navY + navGap), subY = navY - 8;
        for (int t = 0; t < tabRow.length; t++) {
            // Tab 11 carries the same ready-reward "!" as its section.
            String tl = T.t(MenuSections.tabLabel(tabRow[t])) + (tabRow[t] == 11 && screen.rewardsPanel.rewardReady() ? "!" : "");
            // Sub-tabs are 140 px wide and their labels are drawn at 90 % of the section label
            // size.
            screen.uiTabButton(MenuSections.tabX(t, tabRow.length), subX + 8, 140f, subY, tl, tabRow[t] == screen.configMenuType, navTabPx * 0.9f);
        }
    }

    /** Frees the lazily-built logout-block icon texture. */
    void dispose() {
        // Nulling the field lets a later call rebuild the texture instead of drawing a disposed
        // one.
        if (texLogoutBlock != null) { texLogoutBlock.dispose(); texLogoutBlock = null; }
    }

    /** Cached nav label size, valid for the translation revision it was computed for. */
    private float navTextPxCache = -1f; private int navTextPxLang = -1;
    /** The uniform nav label size: at most 18 px, shrunk so the widest label
     *  (every tab plus the rewards label with "!") fits 118 px. */
    private float navTextPx(float navY) {
        float again = navTextPxCache;
        // The cache is valid only while the translation revision is unchanged; a language switch
        // triggers a new measurement.
        if (again > 0f && navTextPxLang == T.revision()) return again;
        navTextPxLang = T.revision();
        // The start size is 18 px or 40 % of the nav height, whichever is smaller; at navY 50 that
        // is min(18, 20) = 18.
        float maxW = 118f, px = Math.min(18f, navY * 0.4f);
        List<String> labels = new ArrayList<>();
        for (int tab : screen.menuSectionsNav.allTabs()) labels.add(T.t(MenuSections.tabLabel(tab)));
        labels.add(T.t("nav.rewards") + "!");
        // Each label wider than 118 px shrinks px in proportion, and later labels are measured at
        // the reduced size. A 150 px label at 18 px gives 18 × 118 / 150 = 14.16.
        for (String lb : labels) { float w = screen.uiTextW(lb, px); if (w > maxW) px *= maxW / w; }
        // Round down to a tenth so the widest label stays within budget.
        return navTextPxCache = (float) Math.floor(px * 10f) / 10f;
    }

    /**
     * Which nav button a touch hits. Mirrors {@link #renderMenuNav}.
     */
    int navButtonAt(Vector3 gp, float navX, float navY, float navGap) {
        // Hit-testing is delegated to MenuSections with the same geometry parameters and current
        // tab that renderMenuNav draws with.
        return screen.menuSectionsNav.tabAt(gp.x, gp.y, navX, navY, navGap, screen.configMenuType);
    }

    /**
     * The template currently equipped in the given slot — or null when the
     * slot is empty, holds the item itself, or has no equip field.
     */
    private NetworkHelper.ItemTemplate equippedTemplateFor(NetworkHelper.SlotType slot, int movingId) {
        // Returns null without charInfo or a slot, so the caller then shows no comparison.
        if (screen.charInfo == null || slot == null) return null;
        int eid;
        switch (slot) {
            case HELMET: eid = screen.charInfo.equipHelmet; break;
            case ARMOR: eid = screen.charInfo.equipArmor; break;
            case LEGS: eid = screen.charInfo.equipLegs; break;
            case BOOTS: eid = screen.charInfo.equipBoots; break;
            case WEAPON: eid = screen.charInfo.equipWeapon; break;
            case SHIELD: eid = screen.charInfo.equipShield; break;
            // Amulet and necklace share the single necklace equip field.
            case AMULET: case NECKLACE: eid = screen.charInfo.equipNecklace; break;
            case RING: eid = screen.charInfo.equipRing; break;
            case BACKPACK: eid = screen.charInfo.equipBackpack; break;
            case BELT: eid = screen.charInfo.equipBelt; break;
            // Gloves are compared against the left glove field.
            case GLOVES: eid = screen.charInfo.equipGlovesL; break;
            case WAND: eid = screen.charInfo.equipWand; break;
            case BOW: eid = screen.charInfo.equipBow; break;
            case QUIVER: eid = screen.charInfo.equipQuiver; break;
            // Slots not listed here, for example NONE, have no equip field.
            default: return null;
        }
        // An empty slot (0 or below) or the very item being inspected yields null, so an item is
        // never compared with itself.
        if (eid <= 0 || eid == movingId) return null;
        NetworkHelper.ItemInfo ii = screen.invFindById(eid);
        // The equip field holds an inventory instance id; the template is found through that
        // instance.
        return ii != null ? screen.game.itemTemplates.get(ii.templateId) : null;
    }

    static String g2Rarity(String r) {
        // A null rarity is treated as COMMON, and matching ignores case.
        switch (r == null ? "COMMON" : r.toUpperCase()) {
            case "COMMON": return T.t("game2.rarity.common");
            case "UNCOMMON": return T.t("game2.rarity.uncommon");
            case "RARE": return T.t("game2.rarity.rare");
            case "EPIC": return T.t("game2.rarity.epic");
            case "LEGENDARY": return T.t("game2.rarity.legendary");
            case "MYTHIC": return T.t("game2.rarity.mythic");
            // Unknown rarities are title-cased: "ancient_relic" becomes "Ancient Relic".
            default: return iiTitle(r);
        }
    }

    /**
     * A translated label for an item type/slot key: known keys have their own
     * entry; others use the "sh.item.type." translation, falling back to the
     * title-cased key.
     */
    static String g2Kind(String k) {
        // A null key gives an empty label.
        if (k == null) return "";
        switch (k.toUpperCase()) {
            case "ITEM": return T.t("game2.kind.item");
            case "POTION": return T.t("game2.kind.potion");
            case "FOOD": return T.t("game2.kind.food");
            case "EXERCISE": return T.t("game2.kind.exercise");
            case "QUEST": return T.t("game2.kind.quest");
            case "TOOL": return T.t("game2.kind.tool");
            case "CREATURE_PRODUCT": return T.t("game2.kind.creature_product");
            case "WEAPON": return T.t("game2.kind.weapon");
            case "SHIELD": return T.t("game2.kind.shield");
            case "BOW": return T.t("game2.kind.bow");
            case "WAND": return T.t("game2.kind.wand");
            case "QUIVER": return T.t("game2.kind.quiver");
            case "AMMUNITION": return T.t("game2.kind.ammunition");
            case "HELMET": return T.t("game2.kind.helmet");
            case "ARMOR": return T.t("game2.kind.armor");
            case "LEGS": return T.t("game2.kind.legs");
            case "BOOTS": return T.t("game2.kind.boots");
            case "AMULET": return T.t("game2.kind.amulet");
            case "NECKLACE": return T.t("game2.kind.necklace");
            case "RING": return T.t("game2.kind.ring");
            case "BELT": return T.t("game2.kind.belt");
            case "GLOVES": return T.t("game2.kind.gloves");
            case "RUNE": return T.t("game2.kind.rune");
            case "GEM": return T.t("game2.kind.gem");
            case "GEM_FRAGMENT": return T.t("game2.kind.gem_fragment");
            case "BACKPACK": return T.t("game2.kind.backpack");
            case "IMBUEMENT_MATERIAL": return T.t("game2.kind.imbuement_material");
            // Other keys try the translation "sh.item.type." plus the lower-cased key, with
            // Locale.ROOT keeping the key stable across locales. "SIGIL" tries
            // "sh.item.type.sigil" and falls back to "Sigil".
            default: return T.or("sh.item.type." + k.toLowerCase(Locale.ROOT), iiTitle(k));
        }
    }

    /**
     * Title-case a server enum key, turning underscores into spaces.
     */
    static String iiTitle(String s) {
        if (s == null || s.isEmpty()) return "";
        // "LIFE_LEECH" becomes "life leech" and then "Life Leech".
        String lower = s.toLowerCase().replace('_', ' ');
        StringBuilder out = new StringBuilder();
        for (String part : lower.split(" ")) {
            // Repeated separators make empty parts, which are skipped, so "A__B" gives "A B" with
            // one space.
            if (part.isEmpty()) continue;
            out.append(out.length() > 0 ? " " : "")
               .append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return out.toString();
    }

    private static Color iiRarity(String r) {
        // Null, COMMON and any unlisted rarity fall through to white.
        switch (r == null ? "COMMON" : r.toUpperCase()) {
            case "UNCOMMON": return Color.valueOf("5fe07aff");
            case "RARE": return Color.valueOf("5aa9ffff");
            case "EPIC": return Color.valueOf("c77dffff");
            case "LEGENDARY": return Color.valueOf("ffb74dff");
            case "MYTHIC": return Color.valueOf("ff5c7aff");
            default: return Color.WHITE;
        }
    }

    private static String leechText(float v) {
        // Whole values print without decimals (5.0 gives "5"); others keep one decimal in US
        // format, so 1.75 gives "1.8" with a dot whatever the locale.
        return v == Math.floor(v) ? String.valueOf((int) v) : String.format(Locale.US, "%.1f", v);
    }

    /** An imbuing slot row: the label, then one framed box per slot, right-aligned,
     *  bordered by tier and showing the imbuement icon (or its initial). */
    private float iiImbueSlots(float px, float panelW, float y, int slots, String imbuements) {
        final float w = panelW;
        screen.uiText(T.t("game2.imbue_slots"), px, y, 11f, w * 0.5f, MainGameScreen.UI_MUTED, 1f);
        // The -1 limit keeps trailing empty entries so slot positions line up. Each token is
        // "name:tier:..." and needs three parts and a non-empty name to count as imbued.
        String[] tok = (imbuements != null && !imbuements.isEmpty()) ? imbuements.split(";", -1) : new String[0];
        // Slots are right-aligned in the panel: 3 slots span 3 × 26 + 2 × 6 = 90 px, ending at the
        // panel's right edge, on a 32 px pitch.
        float bx = px + w - (slots * 26f + (slots - 1) * 6f);
        float topY = y - 26f, slotY = topY + 4f;
        for (int s = 0; s < slots; s++) {
            float sx = bx + s * 32f;
            String[] m = s < tok.length ? tok[s].split(":") : null;
            boolean imbued = m != null && m.length >= 3 && !m[0].isEmpty();
            int tier = 1;
            if (imbued) {
                // The tier is clamped to 1..3, so "9" gives 3 and "0" gives 1; an unparsable tier
                // also falls back to 1. The tier picks both border colour and icon.
                try { tier = Math.max(1, Math.min(3, Integer.parseInt(m[1]))); }
                catch (NumberFormatException e) { tier = 1; }
            }
            screen.uiFill(sx, slotY, 26, 26, 0f, 0f, 0f, 0.35f);
            // Empty slots get a thin muted border, imbued ones a 2 px border in their tier colour.
            screen.drawOutlineBox(sx, slotY, 26, 26, imbued ? 2f : 1f, imbued ? IMB_TIER[tier - 1] : MainGameScreen.UI_MUTED);
            if (imbued) {
                TextureRegion ic = ImbuementPanel.imbueIcon(screen, m[0], tier);
                if (ic != null) screen.uiDraw(ic, sx + 3, slotY + 3, 20, 20);
                else screen.uiTextC(m[0].substring(0, 1).toUpperCase(), sx + 13, slotY + 13, 12f, 26, Color.WHITE, 1f);
            }
        }
        // The returned y is 34 px below the label row.
        return topY - 8f; // just below the slots
    }

    /** Icon + label on the left, the value right-aligned with an optional
     *  compare delta beside it. Returns the next row's y. */
    private float iiRow(float px, float panelW, float y, TextureRegion ic, String label, String value,
                        Color valCol, int diff) {
        final float w = panelW;
        // The hover strip spans the whole row plus 4 px either side.
        screen.uiRowHover(px - 4f, y - 18f, w + 8f, 22f);
        float lx = px;
        // An icon pushes the label 22 px to the right.
        if (ic != null) { screen.uiDraw(ic, px, y - 17f, 16f, 16f); lx += 22f; }
        screen.uiText(label, lx, y, 11f, w * 0.55f, MainGameScreen.UI_MUTED, 1f);
        // The delta sits flush right; the value is right-aligned just left of it.
        String delta = diff == 0 ? "" : (diff > 0 ? "  +" : "  ") + diff;
        float dW = delta.isEmpty() ? 0f : screen.uiTextW(delta, 11f);
        if (!delta.isEmpty()) screen.uiTextR(delta, px + w, y, 11f, 60f,
            diff > 0 ? MainGameScreen.UI_GREEN : MainGameScreen.UI_RED, 1f);
        // The value is right-aligned against the left edge of the delta, so both line up at the
        // panel's right edge.
        screen.uiTextR(value, px + w - dW, y, 12f, w * 0.5f, valCol, 1f);
        // Rows are 22 px apart; callers chain the returned y into the next row.
        return y - 22f;
    }

    /**
     * The item-info panel: the item slot and header (name, kind/rarity/tier/meta,
     * requirements), then an attributes column and a details column, with the
     * description below both when there is room.
     */
    void renderItemInfo(NetworkHelper.ItemTemplate t, NetworkHelper.ItemInfo ii, float descY) {
        // Draws the instance in an 84 px slot at the top-left of the card with its stack count;
        // the item is never shown as selected.
        drawRucoyItemSlotSized(254f, 606f, 84f, ii.templateId, ii.count, false);

        // Header: title, kind line, then the requirement line.
        screen.uiText(t.name != null ? t.name : "Item #" + t.id, 356f, 684f, 24f, 666f,
            iiRarity(t.rarity), 2f);
        // The kind line reads like "Weapon  -  Rare  -  Tier 2  -  <meta>"; the tier only appears
        // above 0 and the meta tag only when GameConfig gives a label.
        StringBuilder kl = new StringBuilder(g2Kind(t.type != null ? t.type : "ITEM"))
            .append("  -  ").append(g2Rarity(t.rarity));
        if (ii.tier > 0) kl.append("  -  ").append(T.f("game2.tier", ii.tier));
        // Tradeability tag.
        String iiMetaLabel = GameConfig.metaLabel(t.meta);
        // The meta translation key is "market.meta." plus the lower-cased meta value.
        String iiMetaText = iiMetaLabel == null ? null : T.t("market.meta." + t.meta.toLowerCase(Locale.ROOT));
        if (iiMetaText != null) kl.append("  -  ").append(iiMetaText);
        screen.uiText(kl.toString(), 356f, 650f, 13f, 666f, II_SUB, 1f);
        // Requirement line — always drawn (green = met, red = not).
        boolean lvlOk = t.reqLevel <= 1 || (screen.charInfo != null && screen.charInfo.level >= t.reqLevel);
        // Vocation met when the item has no vocation list or lists the player's class.
        String vocRaw = t.vocations == null ? "" : t.vocations.trim();
        // Both sides are wrapped in commas so only whole names match: "knight,paladin" becomes
        // ",KNIGHT,PALADIN,", which contains ",PALADIN," for a Paladin but not a partial name.
        boolean vocOk = vocRaw.isEmpty() || (screen.charInfo != null && screen.charInfo.className != null
            && ("," + vocRaw.toUpperCase() + ",").contains("," + screen.charInfo.className.toUpperCase().trim() + ","));
        String reqTxt = (t.reqLevel > 1 ? T.f("common.level", t.reqLevel) : T.t("game2.any_level"))
            + "   -   " + (vocRaw.isEmpty() ? T.t("game2.all_vocations") : iiTitle(vocRaw.replace(",", ", ")));
        screen.uiText(T.f("game2.requires", reqTxt), 356f, 628f, 12f, 666f, (lvlOk && vocOk) ? MainGameScreen.UI_GREEN : MainGameScreen.UI_RED, 1f);

        // Height available below the header down to descY. Under 60 px (for example descY 540
        // gives 54) only the header is drawn.
        float availH = 594f - descY;
        if (availH < 60f) return;
        screen.uiPanel(250, descY, 780, availH); // the card border

        screen.uiText(T.t("game2.attributes"), 270f, 580f, 12f, 360f, MainGameScreen.UI_GOLD, 1f);
        screen.uiText(T.t("game2.details"), 650f, 580f, 12f, 360f, MainGameScreen.UI_GOLD, 1f);

        // Rows keep being added while their y is above this floor, 14 px over the card bottom;
        // both columns check it before every row.
        final float floorY = descY + 14f;
        float ay = 556f, dy = 556f;
        // Compare against the item equipped in the target slot (none when this item is equipped).
        NetworkHelper.ItemTemplate slotEq = screen.isEquipped(ii.id) ? null : equippedTemplateFor(t.slot, ii.id);
        // Weapon-like items show their element as damage; other items show it as protection.
        boolean isWpn = "WEAPON".equalsIgnoreCase(t.type) || "AMMUNITION".equalsIgnoreCase(t.type)
            || t.slot == NetworkHelper.SlotType.WEAPON || t.slot == NetworkHelper.SlotType.BOW || t.slot == NetworkHelper.SlotType.WAND;

        // ── ATTRIBUTES (left) ──
        int attrs = 0;
        TextureRegion swordIc = StatusPanel.elementIcon(screen, "PHYSICAL");
        // For a wand with an element, the attack row is relabelled as that element's damage with
        // its icon.
        boolean wandEl = t.slot == NetworkHelper.SlotType.WAND && t.element != null && !t.element.isEmpty();
        if (t.attack > 0 && ay > floorY) {
            // A wand's attack row is its element damage.
            String dKey = wandEl ? t.element.toUpperCase() : "PHYSICAL";
            TextureRegion ic = wandEl ? StatusPanel.elementIcon(screen, dKey) : swordIc;
            String lab = wandEl ? T.f("game2.element_damage", StatusPanel.elementName(dKey)) : T.t("game2.attack");
            ay = iiRow(270f, 360f, ay, ic, lab, String.valueOf(t.attack), Color.WHITE, slotEq != null ? t.attack - slotEq.attack : 0);
            attrs++;
        }
        if (t.weaponMana > 0 && ay > floorY) {
            ay = iiRow(270f, 360f, ay, null, T.t("game2.mana_per_attack"), String.valueOf(t.weaponMana), Color.WHITE, 0);
            attrs++;
        }
        // A wand's element is its damage row above — don't repeat it below.
        if (isWpn && !wandEl && t.element != null && t.elementPower > 0 && ay > floorY) {
            // Element power is rounded for display; a delta is only shown when the equipped item
            // has the same element.
            String ek = t.element.toUpperCase(); int ep = Math.round(t.elementPower);
            int d = (slotEq != null && ek.equalsIgnoreCase(slotEq.element))
                ? ep - Math.round(slotEq.elementPower) : 0;
            ay = iiRow(270f, 360f, ay, StatusPanel.elementIcon(screen, ek),
                T.f("game2.element_damage", StatusPanel.elementName(ek)), "+" + ep, Color.WHITE, d);
            attrs++;
        }
        // Per-element protections ("ELEMENT:value,..."); the single element is the
        // protection row for non-weapons without that list.
        if (t.protections != null && !t.protections.isEmpty()) {
            // Only the key before each ':' is used; the percentage comes from protectionFor. A
            // segment without ':' has an empty key and is skipped, as is any element with 0 %.
            for (String seg : t.protections.split(",")) {
                if (ay <= floorY) break;
                int col = seg.indexOf(':');
                String ek = seg.substring(0, Math.max(0, col)).trim().toUpperCase();
                int pct = ek.isEmpty() ? 0 : t.protectionFor(ek);
                if (pct == 0) continue;
                int d = slotEq != null ? (pct - slotEq.protectionFor(ek)) : 0;
                // Negative protections are shown in red without a plus sign, for example "-10%".
                ay = iiRow(270f, 360f, ay, StatusPanel.elementIcon(screen, ek),
                    T.f("game2.element_protection", StatusPanel.elementName(ek)), (pct > 0 ? "+" : "") + pct + "%",
                    pct > 0 ? MainGameScreen.UI_GREEN : MainGameScreen.UI_RED, d);
                attrs++;
            }
        } else if (!isWpn && t.element != null && t.elementPower > 0 && ay > floorY) {
            String ek = t.element.toUpperCase(); int ep = Math.round(t.elementPower);
            int d = (slotEq != null && ek.equalsIgnoreCase(slotEq.element))
                ? ep - Math.round(slotEq.elementPower) : 0;
            ay = iiRow(270f, 360f, ay, StatusPanel.elementIcon(screen, ek),
                T.f("game2.element_protection", StatusPanel.elementName(ek)), "+" + ep + "%", MainGameScreen.UI_GREEN, d);
            attrs++;
        }
        if (t.defense > 0 && ay > floorY) {
            ay = iiRow(270f, 360f, ay, null, T.t("game2.defense"), String.valueOf(t.defense), Color.WHITE, slotEq != null ? t.defense - slotEq.defense : 0);
            attrs++;
        }
        if (t.armor > 0 && ay > floorY) {
            ay = iiRow(270f, 360f, ay, null, T.t("game2.armor"), String.valueOf(t.armor), Color.WHITE, slotEq != null ? t.armor - slotEq.armor : 0);
            attrs++;
        }
        if (t.armorPercent > 0 && ay > floorY) {
            // Physical protection reuses the sword icon from the attack row.
            ay = iiRow(270f, 360f, ay, swordIc, T.t("game2.physical_protection"), "+" + t.armorPercent + "%", MainGameScreen.UI_GREEN, slotEq != null ? t.armorPercent - slotEq.armorPercent : 0);
            attrs++;
        }
        if (t.speed != 0 && ay > floorY) {
            // Speed can be negative, so it shows a sign and turns red below 0.
            ay = iiRow(270f, 360f, ay, null, T.t("game2.speed"), (t.speed > 0 ? "+" : "") + t.speed, t.speed > 0 ? MainGameScreen.UI_GREEN : MainGameScreen.UI_RED, slotEq != null ? t.speed - slotEq.speed : 0);
            attrs++;
        }
        if (t.critChance > 0 && ay > floorY) {
            ay = iiRow(270f, 360f, ay, null, T.t("game2.crit_chance"), t.critChance + "%", MainGameScreen.UI_GREEN, slotEq != null ? t.critChance - slotEq.critChance : 0);
            attrs++;
        }
        if (t.critDamage > 0 && ay > floorY) {
            ay = iiRow(270f, 360f, ay, null, T.t("game2.crit_damage"), "+" + t.critDamage + "%", MainGameScreen.UI_GREEN, slotEq != null ? t.critDamage - slotEq.critDamage : 0);
            attrs++;
        }
        if (t.lifeLeech > 0 && ay > floorY) {
            // Leech deltas are rounded: 2.5 against an equipped 1.0 shows +2 (Math.round of 1.5).
            ay = iiRow(270f, 360f, ay, null, T.t("game2.life_leech"), "+" + leechText(t.lifeLeech) + "%", MainGameScreen.UI_GREEN, slotEq != null ? Math.round(t.lifeLeech - slotEq.lifeLeech) : 0);
            attrs++;
        }
        if (t.manaLeech > 0 && ay > floorY) {
            ay = iiRow(270f, 360f, ay, null, T.t("game2.mana_leech"), "+" + leechText(t.manaLeech) + "%", MainGameScreen.UI_GREEN, slotEq != null ? Math.round(t.manaLeech - slotEq.manaLeech) : 0);
            attrs++;
        }
        // Skill bonuses.
        if (t.bonusMelee > 0 && ay > floorY) {
            ay = iiRow(270f, 360f, ay, null, T.t("game2.melee_skill"), "+" + t.bonusMelee, MainGameScreen.UI_GREEN, slotEq != null ? t.bonusMelee - slotEq.bonusMelee : 0); attrs++;
        }
        if (t.bonusDistance > 0 && ay > floorY) {
            ay = iiRow(270f, 360f, ay, null, T.t("game2.distance_skill"), "+" + t.bonusDistance, MainGameScreen.UI_GREEN, slotEq != null ? t.bonusDistance - slotEq.bonusDistance : 0); attrs++;
        }
        if (t.bonusDefense > 0 && ay > floorY) {
            ay = iiRow(270f, 360f, ay, null, T.t("game2.shielding"), "+" + t.bonusDefense, MainGameScreen.UI_GREEN, slotEq != null ? t.bonusDefense - slotEq.bonusDefense : 0); attrs++;
        }
        if (t.bonusMagic > 0 && ay > floorY) {
            ay = iiRow(270f, 360f, ay, null, T.t("game2.magic_level"), "+" + t.bonusMagic, MainGameScreen.UI_GREEN, slotEq != null ? t.bonusMagic - slotEq.bonusMagic : 0); attrs++;
        }
        // Hit chance
        if (t.hitChance > 0 && ay > floorY) {
            // Hit chance and the ammo effect never show a comparison.
            ay = iiRow(270f, 360f, ay, null, T.t("game2.hit_chance"), t.hitChance + "%", Color.WHITE, 0); attrs++;
        }
        // Ammunition special effect
        if (t.ammoEffect != null && ay > floorY) {
            ay = iiRow(270f, 360f, ay, null, T.t("game2.special"), iiTitle(t.ammoEffect), MainGameScreen.UI_GOLD, 0); attrs++;
        }
        // Capacity is only shown for containers and quivers with slots.
        if (("CONTAINER".equalsIgnoreCase(t.type) || "QUIVER".equalsIgnoreCase(t.type)) && t.slots > 0 && ay > floorY) {
            ay = iiRow(270f, 360f, ay, null, T.t("game2.capacity"), T.f("game2.n_slots", t.slots), Color.WHITE, slotEq != null ? t.slots - slotEq.slots : 0); attrs++;
        }
        // Imbuing slots.
        {
            int imbSlots = ImbuementPanel.slotsOf(t);
            // The slot row needs 8 px more than a normal row before it is drawn.
            if (imbSlots > 0 && ay - 8f > floorY) { ay = iiImbueSlots(270f, 360f, ay, imbSlots, ii.imbuements); attrs++; }
        }
        // With no attribute rows, a muted note takes the first row instead.
        if (attrs == 0) { screen.uiText(T.t("game2.no_combat_attrs"), 270f, ay, 11f, 360f, MainGameScreen.UI_MUTED, 1f); ay -= 22f; }
        // The "compared to" note is only added when there were rows whose deltas it explains.
        if (slotEq != null && attrs > 0 && ay > floorY) {
            screen.uiText(T.f("game2.compared_to", slotEq.name != null ? slotEq.name : T.t("game2.equipped_item")), 270f, ay - 2f, 10f, 360f, MainGameScreen.UI_MUTED, 1f);
            ay -= 20f;
        }

        // ── DETAILS (right): slot, value, forge class, charges/amount, status, wear, imbuements.
        if (t.slot != null && t.slot != NetworkHelper.SlotType.NONE && dy > floorY) {
            // The slot name goes through the same kind labels as the item type.
            dy = iiRow(650f, 360f, dy, null, T.t("game2.slot"), g2Kind(t.slot.name()), Color.WHITE, 0);
        }
        if (t.price > 0 && dy > floorY) {
            // The value is the NPC sell price times the stack size (at least 1): 150 gold each for
            // 4 items shows 600 with thousands separators.
            dy = iiRow(650f, 360f, dy, Regions.of(screen.texGoldIcon), T.t("game2.value"), T.f("game2.n_gold", screen.formatThousands(screen.npcWindowManager.gearSellPrice(t.id) * Math.max(1, ii.count))), II_GOLD, 0);
        }
        if (t.classification > 0 && dy > floorY) {
            // The forge class row shows the template's classification together with this
            // instance's tier.
            dy = iiRow(650f, 360f, dy, null, T.t("game2.forge_class"), T.f("game2.forge_class_value", t.classification, ii.tier), Color.WHITE, 0);
        }
        if (t.charges > 0 && dy > floorY) {
            // For charge items the instance count is shown as the remaining charges out of the
            // template's charges.
            dy = iiRow(650f, 360f, dy, null, T.t("game2.charges"), ii.count + " / " + t.charges, Color.WHITE, 0);
        }
        // The plain amount row is only for stacks of non-charge items.
        if (ii.count > 1 && t.charges <= 0 && dy > floorY) {
            dy = iiRow(650f, 360f, dy, null, T.t("game2.amount"), String.valueOf(ii.count), Color.WHITE, 0);
        }
        if (screen.isEquipped(ii.id) && dy > floorY) {
            dy = iiRow(650f, 360f, dy, null, T.t("game2.status"), T.t("game2.equipped"), MainGameScreen.UI_GREEN, 0);
        }
        // Wear table entry: {remaining, total, mode}; mode 3 = charges, else time
        // (mode 1 is shown as paused while unequipped).
        int[] wear = screen.itemWear.get(ii.id);
        if (wear != null && dy > floorY) {
            // Mode 3 tracks charges. Any other mode tracks time, shown as remaining over total.
            if (wear[2] == 3) {
                dy = iiRow(650f, 360f, dy, null, T.t("game2.charges_left"), wear[0] + " / " + wear[1], MainGameScreen.UI_GOLD, 0);
            } else {
                // Mode 1 time is shown as paused while the item is not equipped.
                boolean paused = wear[2] == 1 && !screen.isEquipped(ii.id);
                dy = iiRow(650f, 360f, dy, null, T.t("game2.time_left"),
                    MainGameScreen.formatWearTime(wear[0]) + " / " + MainGameScreen.formatWearTime(wear[1]) + (paused ? "  " + T.t("game2.paused") : ""),
                    MainGameScreen.UI_GOLD, 0);
            }
        }
        // Imbuements on this instance ("name:tier:seconds" per slot) — tier, name, time left.
        if (ii.imbuements != null && !ii.imbuements.isEmpty()) {
            String[] toks = ii.imbuements.split(";", -1);
            // Tokens with fewer than three parts, including empty slots, add no row.
            for (int s = 0; s < toks.length && dy > floorY; s++) {
                String[] pp = toks[s].split(":");
                if (pp.length >= 3) {
                    int tier = Integer.parseInt(pp[1]);
                    long dur = Long.parseLong(pp[2]);
                    // "fire_strike:2:5400" shows as "Intricate Fire Strike  1h 30m"; a tier
                    // outside 1..3 gets no prefix. Seconds are split into whole hours and leftover
                    // minutes.
                    String nm = (tier >= 1 && tier <= 3 ? new String[]{"Basic ", "Intricate ", "Powerful "}[tier - 1] : "") + iiTitle(pp[0].replace('_', ' '));
                    dy = iiRow(650f, 360f, dy, null, T.f("game2.imbuement_n", s + 1), nm + "  " + (dur / 3600) + "h " + ((dur % 3600) / 60) + "m", MainGameScreen.UI_GOLD, 0);
                }
            }
        }

        // ── DESCRIPTION — below both columns, up to 4 lines when there's room.
        float descStart = Math.min(ay, dy) - 6f;
        // The description needs at least 14 px above the floor to start, and must be non-blank.
        if (t.description != null && !t.description.trim().isEmpty() && descStart - 14f > floorY) {
            // A faint 1 px divider separates the columns from the description.
            screen.uiFill(270, descStart + 4f, 740, 1, 1, 1, 1, 0.10f);
            // Lines are 15 px apart and capped at 4: with descStart 200 and floorY 150, 50 / 15
            // gives 3 lines.
            int divis = (int) ((descStart - floorY) / 15f);
            if (divis > 0) {
                screen.uiTextWrapped(t.description.trim(), 270f, descStart - 4f, 11f, 740f, II_DESC, 15f, Math.min(4, divis));
            }
        }
    }

    void drawRucoyItemSlotSized(float x, float y, float size, int templateId, int count, boolean isSelected) {
        // A templateId of 0 or below draws only the frame chosen for a null rarity.
        NetworkHelper.ItemTemplate t = templateId > 0 ? screen.game.itemTemplates.get(templateId) : null;
        // Rarity frame behind the item.
        Texture frame = screen.getSlotTextureForRarity(t != null ? t.rarity : null);
        if (frame != null) screen.game.batch.draw(frame, x, y, size, size);
        if (t != null) {
            TextureRegion tex = screen.game.getItemTexture(t.icon);
            // When the game has no texture for the icon, the inventory icon cache is tried next.
            if (tex == null && screen.invIcons.containsKey(t.icon)) tex = Regions.of(screen.invIcons.get(t.icon));
            if (tex != null) {
                // Item inset 6 px inside the frame.
                screen.drawItemTexture(tex, t, x + 6, y + 6, size - 12, size - 12);
            }
            // Stack counts are only drawn for counts above 1.
            if (count > 1) {
                BitmapFont f = com.renrarel.client.ui.UISkin.getSkin().getFont("menu-font");
                f.getData().setScale(screen.supQtyScale);
                // Stack count centered horizontally near the bottom of the frame.
                com.badlogic.gdx.graphics.g2d.GlyphLayout gly = new com.badlogic.gdx.graphics.g2d.GlyphLayout(f, String.valueOf(count));
                // The count is centred horizontally in the frame, resting just above the 6 px
                // inset.
                screen.drawShadowText(f, String.valueOf(count), x + (size - gly.width) / 2f, y + 6 + f.getCapHeight(), Color.WHITE, 2f);
            }
        }
    }

    /** Draws an item in an 83 px slot: rarity frame, item art, stack count. */
    void drawRucoyItemSlot(float x, float y, int templateId, int count, boolean isSelected) {
        // Same pipeline as drawRucoyItemSlotSized but fixed at 83 px, with the count at the
        // bottom-left instead of centred.
        NetworkHelper.ItemTemplate t = templateId > 0 ? screen.game.itemTemplates.get(templateId) : null;

        // 1. Rarity frame.
        Texture rTex = screen.getSlotTextureForRarity(t != null ? t.rarity : null);
        if (rTex != null) screen.game.batch.draw(rTex, x, y, 83, 83);

        // 2. Item art (if any), 71 px inset 6 px.
        if (t != null) {
            TextureRegion tex = screen.game.getItemTexture(t.icon);
            // Falls back to the inventory icon cache when the game lacks the texture.
            if (tex == null && screen.invIcons.containsKey(t.icon)) tex = Regions.of(screen.invIcons.get(t.icon));
            if (tex != null) {
                screen.drawItemTexture(tex, t, x + 6, y + 6, 71, 71);
            }
            if (count > 1) {
                BitmapFont f = com.renrarel.client.ui.UISkin.getSkin().getFont("menu-font");
                // The stack count uses the screen's quantity scale on the shared menu font.
                f.getData().setScale(screen.supQtyScale);
                // Stack count at the bottom-left inside the frame.
                screen.drawShadowText(f, String.valueOf(count), x + 6, y + 6 + f.getCapHeight(), Color.WHITE, 2f);
            }
        }
    }

}
