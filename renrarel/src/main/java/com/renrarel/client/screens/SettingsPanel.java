package com.renrarel.client.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.math.Vector3;
import com.renrarel.client.BuildInfo;
import com.renrarel.client.Telemetry;
import com.renrarel.client.assets.AssetStore;
import com.renrarel.client.effects.ColorGrade;
import com.renrarel.client.effects.Juice;
import com.renrarel.client.i18n.T;
import com.renrarel.client.ui.UISkin;
import com.renrarel.shared.NetworkHelper;

import java.util.Locale;

/**
 * The config tab (audio / language / effects / toggles), the credits tab and the account tab of
 * MainGameScreen. Owns the language flag-texture cache (flagTextures / flagMissing, disposed here);
 * all config state and the UI draw primitives live on MainGameScreen.
 */
public final class SettingsPanel {

    /**
     * This drives the row height, the render loop and the hit-test loop. checkLabels and the chk
     * array must have this many entries.
     */
    private static final int CFG_CHK_ROWS = 12;
    private static final int ROW_MINI_CHAT = 8;
    private static final int ROW_TELEMETRY = 9;
    private static final int ROW_COLORBLIND = 10;
    private static final int ROW_MOB_NAMES = 11;

    private final MainGameScreen s;
    public SettingsPanel(MainGameScreen s) { this.s = s; }

    // ── Config: audio / display ──────────────────────────────────────────

    // Cached label/button strings for the settings panel, rebuilt only when the language changes.
    private static final String[] MOB_NAMES_IDS = {"cfg.mob_names.all", "cfg.mob_names.no_overlap", "cfg.mob_names.target"};
    private static final String[] MINI_CHAT_IDS = {"cfg.mini_chat_auto", "cfg.mini_chat_on", "cfg.mini_chat_off"};
    private final String[] sliderLabels = new String[3];
    /**
     * Must hold CFG_CHK_ROWS entries, in the same order as the chk array and the ROW_ constants.
     */
    private final String[] checkLabels = new String[12];
    private final String[] cfgBtns = new String[1];
    private int cachedLangRev = -1;

    private void updateLabelsCache() {
        if (cachedLangRev == T.revision()) return;
        cachedLangRev = T.revision();
        sliderLabels[0] = T.t("cfg.music");
        sliderLabels[1] = T.t("cfg.sfx");
        sliderLabels[2] = T.t("cfg.ambient");
        checkLabels[0] = T.t("cfg.pvp_warning");
        checkLabels[1] = T.t("cfg.blood");
        checkLabels[2] = T.t("cfg.local_chat");
        checkLabels[3] = T.t("cfg.server_chat");
        checkLabels[4] = T.t("cfg.party_chat");
        checkLabels[5] = T.t("cfg.guild_chat");
        checkLabels[6] = T.t("cfg.private_chats");
        checkLabels[7] = T.t("cfg.fps_ping");
        checkLabels[8] = T.t("cfg.mini_chat");
        checkLabels[9] = T.t("cfg.telemetry");
        checkLabels[10] = T.t("cfg.colorblind");
        checkLabels[11] = T.t("cfg.mob_names");
        cfgBtns[0] = T.t("cfg.credits");
    }

    /** Checkbox row height, shared by the renderer, hit-test and layout sizing. */
    private float chkRow() { return Math.min(35, (cfgPanelH() - 50f) / CFG_CHK_ROWS); }

    /** Panel height; shorter for GM/Admin so the GM-tools block fits above it. */
    public float cfgPanelH() {
        return s.isGmOrAdmin() ? 370f : 500f;
    }

    /** Volume row spacing, shrunk for GM/Admin so the shorter panel still fits. */
    public float volStep() {
        return s.isGmOrAdmin() ? 46f : 60f;
    }
    /** Y of the first volume row, just below the panel title. */
    public float volStartY() { return cfgPanelH() + 55 - (s.isGmOrAdmin() ? 86 : 94); }
    /** Language flag-row Y (3 volume rows below volStartY). */
    public float langRowY() { return volStartY() - volStep() * 3; }
    /** Effects/juice row Y (below the language row). */
    public float juiceRowY() { return langRowY() - (s.isGmOrAdmin() ? 72 : 78); }

    /** Bounds of language flag button {@code i}; the row is right-aligned to the panel's inner edge. */
    public float[] langFlagRect(int i) {
        float bw = 54f, gap = 10f;
        int n = T.CODES.length;
        float total = n * bw + (n - 1) * gap;
        // Flags are 54 wide with 10 gaps and end at x 605.5. With 5 codes, for example, the total
        // is 310 and the first flag starts at 295.5.
        return new float[] { 605.5f - total + i * (bw + gap), langRowY() + 5f, bw, 40 };
    }
    // Language flag textures, loaded lazily. Disposed in dispose().
    private final Texture[] flagTextures = new Texture[T.CODES.length];
    private final boolean[] flagMissing = new boolean[T.CODES.length];

    public Texture flagTexture(int i) {
        // A failed load sets flagMissing, so it is not retried every frame. The null return makes
        // the caller draw the code text instead.
        if (flagTextures[i] == null && !flagMissing[i]) {
            try {
                flagTextures[i] = new Texture(AssetStore.file("ui/flags/flag_" + T.CODES[i] + ".png"));
                flagTextures[i].setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            } catch (Exception e) {
                flagMissing[i] = true;
            }
        }
        return flagTextures[i];
    }

    /** Bottom-bar buttons: Credits opens its own tab. */
    private static int cfgBtnCount() { return 1; }
    public static float[] cfgBottomBtn(int i) {
        // Buttons centred under the left panel.
        float LEFT = 167.5f;
        // With one button: bx = 167.5 + (462 - 134) / 2 = 331.5.
        float bw = 134f, n = cfgBtnCount(), gap = 10f, bx = LEFT + (462f - (n * bw + (n - 1) * gap)) / 2;
        return new float[] { bx + i * (bw + gap), 75, bw, 50 };
    }

    public void renderConfigTab() {
        updateLabelsCache();
        BitmapFont f = UISkin.getSkin().getFont("menu-font");

        // Left panel: audio / language / effects. Right panel: game & social toggles.
        float cfgPh = cfgPanelH();
        float LEFT = 167.5f, RIGHT = 650.5f, panelY = 55;
        float titleY = panelY + cfgPh;          // title ribbon above the panel's top edge
        s.uiPanel(LEFT, panelY, 462, cfgPh);
        s.uiPanelTitle(LEFT, titleY, 462, T.t("cfg.audio_display"));

        int[] vols = {s.configMusicVol, s.configSfxVol, s.configAmbientVol};
        float volStart = volStartY();             // first volume row in the left panel
        float volStep = volStep();                // row spacing, compacted under GM
        for (int i = 0; i < 3; i++) {
            float ry = volStart - i * volStep;
            // Full-panel-width hover band behind label + controls (reads as a single row).
            s.uiRowHover(183.5f, ry, 430, 50);
            s.uiFit(f, sliderLabels[i], 17, 165);
            s.drawShadowText(f, sliderLabels[i], 191.5f, ry + 33.5f, Color.WHITE, 2);
            // "-" / "+" buttons with four volume pips between them.
            float by = ry + 5;
            s.uiTabButton(365.5f, by, 40, 40, "-", false, 20);
            s.uiTabButton(565.5f, by, 40, 40, "+", false, 20);
            for (int j = 0; j < 4; j++) {
                float px = 415.5f + j * 35;
                // Volumes run 0..4, and the first `volume` of the four pips are filled.
                if (j < vols[i]) {
                    s.uiFill(px, by + 5, 30, 30, MainGameScreen.UI_GREEN_D.r, MainGameScreen.UI_GREEN_D.g,
                        MainGameScreen.UI_GREEN_D.b, 1);
                    s.uiFill(px + 3, by + 8, 24, 24, MainGameScreen.UI_GREEN.r, MainGameScreen.UI_GREEN.g,
                        MainGameScreen.UI_GREEN.b, 1);
                } else {
                    s.uiFill(px, by + 5, 30, 30, 0.2f, 0.22f, 0.27f, 1);
                    s.uiFill(px + 3, by + 8, 24, 24, 0.08f, 0.09f, 0.12f, 1);
                }
            }
        }
        // Language - label, one flag button per language (code text if the flag is missing),
        // active language's full name below the row.
        float langY = langRowY();
        s.uiFill(191.5f, langY + 56, 414, 1, 1, 1, 1, 0.05f);
        s.uiFit(f, T.t("cfg.language"), 17, 165);
        s.drawShadowText(f, T.t("cfg.language"), 191.5f, langY + 33.5f, Color.WHITE, 2);
        int activeLang = T.language();
        for (int i = 0; i < T.CODES.length; i++) {
            float[] lr = langFlagRect(i);
            Texture fl = flagTexture(i);
            s.uiTabButton(lr[0], lr[1], lr[2], lr[3],
                fl == null ? T.CODES[i].toUpperCase(Locale.ROOT) : "", i == activeLang, 14);
            if (fl != null) s.uiDraw(fl, lr[0] + (lr[2] - 36) / 2f, lr[1] + (lr[3] - 25) / 2f, 36, 25);
        }
        // Active language full name centred UNDER the flag row so the row reads as one unit.
        float[] firstFlag = langFlagRect(0), lastFlag = langFlagRect(T.CODES.length - 1);
        // Midpoint between the first flag's left edge and the last flag's right edge.
        float flagCx = (firstFlag[0] + lastFlag[0] + lastFlag[2]) / 2f;
        s.uiTextC(T.NAMES[activeLang], flagCx, langY - 10, 12, 260, MainGameScreen.UI_GOLD, 1);

        // Effects / juice - "<" / ">" step through the juice profiles.
        float juiceY = juiceRowY();
        s.uiRowHover(183.5f, juiceY, 430, 50);                  // full-width, matches the audio rows
        s.uiFill(191.5f, juiceY + 56, 414, 1, 1, 1, 1, 0.05f);  // divider at the top edge
        s.uiFit(f, T.t("cfg.effects"), 17, 165);
        s.drawShadowText(f, T.t("cfg.effects"), 191.5f, juiceY + 33.5f, Color.WHITE, 2);
        float jby = juiceY + 5;
        s.uiTabButton(365.5f, jby, 40, 40, "<", false, 20);
        s.uiTabButton(565.5f, jby, 40, 40, ">", false, 20);
        // The index is clamped to 0..3 for the four profiles. Profile 2 is drawn muted.
        s.uiTextC(T.t(Juice.PROFILE_IDS[Math.max(0, Math.min(3, s.configJuice))]),
            485.5f, jby + 20, 14, 136, s.configJuice == 2 ? MainGameScreen.UI_MUTED : MainGameScreen.UI_GOLD, 1);
        for (int i = 0; i < cfgBtnCount(); i++) {
            float[] bb = cfgBottomBtn(i);
            s.uiTabButton(bb[0], bb[1], bb[2], bb[3], cfgBtns[i], false, 17);
        }

        // Right table panel: 12 checkbox rows that must all fit.
        s.uiPanel(RIGHT, panelY, 462, cfgPh);
        s.uiPanelTitle(RIGHT, titleY, 462, T.t("cfg.game_social"));
        // Cycle rows (8, 10, 11) draw value text instead of a toggle, so their slots here are only
        // placeholders.
        boolean[] chk = {s.configPvpWarning, s.configBloodEffects, s.configLocalChat, s.configServerChat,
            s.configPartyChat, s.configGuildChat, s.configPrivateChats, s.configShowFpsPing,
            false /* [8] mini-chat selector */, Telemetry.enabled(s.game.prefs),
            false /* [10] colorblind cycle */, false /* [11] mob-name selector */};

        // Table layout: 12 rows that must all fit, with left labels and right controls.
        float chkRow = chkRow();
        float chkY = titleY - 44 - chkRow;     // first toggle row, just below the title
        float tx = RIGHT + 16, tw = 430;
        float toggleW = 70, toggleH = 28, toggleX = 1018.5f;
        for (int i = 0; i < CFG_CHK_ROWS; i++) {
            float ry = chkY - i * chkRow;
            s.uiRowHover(tx, ry, tw, chkRow);
            // The first row gets no divider; later rows get a line along their top edge.
            if (i > 0) s.uiFill(tx + 8, ry + chkRow, tw - 16, 1, 1, 1, 1, 0.05f);
            boolean cycle = (i == ROW_MINI_CHAT || i == ROW_COLORBLIND || i == ROW_MOB_NAMES);
            // Cycle rows show long values; their labels get less room so they don't overlap the value.
            float maxLabelW = cycle ? 244f : 330f;
            s.uiFit(f, checkLabels[i], 15, maxLabelW);
            // The baseline is 8 above the row centre, shared with the cycle value text.
            float textY = ry + chkRow / 2f + 8;
            s.drawShadowText(f, checkLabels[i], tx + 8, textY, Color.WHITE, 2);
            if (cycle) {
                boolean offState = (i == ROW_MINI_CHAT ? s.configMiniChat == 2
                    : i == ROW_COLORBLIND ? s.configColorblind == 0 : false);
                // The value arrays are indexed directly by config values. MINI_CHAT_IDS and
                // MOB_NAMES_IDS have 3 entries, matching the % 3 cycles in handleClick, and CB_IDS
                // is reached with 0..3 from the % 4 cycle. Target mode on a mobile UI uses the
                // "_touch" variant key.
                String valTxt = i == ROW_MINI_CHAT ? T.t(MINI_CHAT_IDS[s.configMiniChat])
                    : i == ROW_COLORBLIND ? T.t(ColorGrade.CB_IDS[s.configColorblind])
                    : T.t(MOB_NAMES_IDS[s.configMobNames] + (s.configMobNames == 2 && s.game.mobileUi ? "_touch" : ""));
                float vcx = tx + tw - 8;
                s.uiTextR(">", vcx, textY, 14, 20, MainGameScreen.UI_GOLD, 1);
                s.uiTextR(valTxt, vcx - 22, textY, 14, 140,
                    offState ? MainGameScreen.UI_MUTED : MainGameScreen.UI_GOLD, 1);
            } else {
                // Toggle height is min(28, chkRow - 2), centred in the row. At a 26.7 row the
                // toggle is 24.7 tall.
                s.uiToggle(toggleX, ry + (chkRow - Math.min(toggleH, chkRow - 2)) / 2f, toggleW, Math.min(toggleH, chkRow - 2), chk[i]);
            }
        }

        // Optional GM Tools block — only staff see it.
        if (s.isGmOrAdmin()) {
            s.uiPanel(LEFT, 435, 945, 130);
            s.uiPanelTitle(LEFT, panelY + 510, 945, T.t("cfg.gm_tools"));
            float toolsY = 449;
            // Full-width click-to-teleport row.
            s.uiRowHover(183.5f, toolsY, 913, 60);
            s.uiFit(f, T.t("cfg.gm_teleport"), 17, 753);
            s.drawShadowText(f, T.t("cfg.gm_teleport"), 207.5f, toolsY + 50, Color.WHITE, 2);
            s.uiFit(f, T.t("cfg.gm_teleport_hint"), 12, 753);
            s.drawShadowText(f, T.t("cfg.gm_teleport_hint"), 207.5f, toolsY + 24, MainGameScreen.UI_MUTED, 1);
            s.uiToggle(992.5f, toolsY + 14, 80, 32, s.clickToTeleport);
        }

        // The skin font is shared, so colour and scale are restored to keep later draws from
        // inheriting the last size.
        f.setColor(Color.WHITE);
        f.getData().setScale(1f);
    }

    public void renderCreditsTab() {
        BitmapFont f = UISkin.getSkin().getFont("menu-font");
        s.uiPanel(320, 110, 640, 430);
        s.uiPanelTitle(320, 110 + 430, 640, T.t("nav.credits"));

        s.uiFit(f, "Ravion Online", 38, 560);
        s.drawCenteredShadow(f, "Ravion Online", 640, 760 - 320, Color.WHITE, 3);
        f.getData().setScale(s.uiS(13));
        s.drawCenteredShadow(f, "Build " + BuildInfo.build(), 640, 760 - 360, MainGameScreen.UI_MUTED, 1);
        // Divider then one block per asset credit: heading, author, link.
        s.uiFill(400, 368, 480, 1, 1, 1, 1, 0.1f);
        f.getData().setScale(s.uiS(14));
        s.drawCenteredShadow(f, T.t("game2.graphics"), 640, 760 - 418, MainGameScreen.UI_GOLD, 1);
        f.getData().setScale(s.uiS(20));
        s.drawCenteredShadow(f, "Oryx Design Lab", 640, 760 - 448, Color.WHITE, 2);
        f.getData().setScale(s.uiS(13));
        s.drawCenteredShadow(f, "https://www.oryxdesignlab.com/", 640, 760 - 478, Color.valueOf("80cbc4ff"), 1);
        s.uiFit(f, T.t("game2.scene_music"), 14, 560);
        s.drawCenteredShadow(f, T.t("game2.scene_music"), 640, 760 - 518, MainGameScreen.UI_GOLD, 1);
        f.getData().setScale(s.uiS(20));
        s.drawCenteredShadow(f, "Sample Composer", 640, 760 - 548, Color.WHITE, 2);
        f.getData().setScale(s.uiS(13));
        s.drawCenteredShadow(f, "https://music.example/", 640, 760 - 578, Color.valueOf("80cbc4ff"), 1);
        f.setColor(Color.WHITE);
        f.getData().setScale(1f);
    }

    // ── Account view ─────────────────────────────────────────────────────────

    public void renderAccountTab() {
        BitmapFont f = UISkin.getSkin().getFont("menu-font");
        float LEFT = 360, panelW = 560, cx = LEFT + panelW / 2;

        s.uiPanel(LEFT, 120, panelW, 380);
        s.uiPanelTitle(LEFT, 120 + 380, panelW, T.t("nav.account"));

        // Player portrait.
        String cls = (s.charInfo != null && s.charInfo.className != null) ? s.charInfo.className : "KINA";
        s.drawPreviewAvatar(s.game.batch, 410, 330, 88, s.normClass(cls), 0);

        String name = (s.charInfo != null && s.charInfo.name != null) ? s.charInfo.name : "-";
        s.uiFit(f, name, 24, 330);
        s.drawShadowText(f, name, 518, 410, MainGameScreen.UI_GOLD, 2);
        // Assumes className is non-empty; an empty string would throw on substring(0, 1).
        String sub = cls.substring(0, 1).toUpperCase() + cls.substring(1).toLowerCase()
            + "  ·  " + T.f("game2.lv", s.charInfo != null ? s.charInfo.level : 1);
        s.uiFit(f, sub, 15, 330);
        s.drawShadowText(f, sub, 518, 370, Color.WHITE, 2);
        if (s.charInfo != null && s.charInfo.role != null && !s.charInfo.role.equalsIgnoreCase("PLAYER")) {
            s.uiFit(f, s.charInfo.role.toUpperCase(), 12, 330);
            s.drawShadowText(f, s.charInfo.role.toUpperCase(), 518, 340, MainGameScreen.UI_ACTIVE, 1);
        }

        // Account actions: switch character (back to character select) and logout.
        float bw = 380, bh = 58, bx = cx - bw / 2;
        s.drawFlatButton(bx, 232, bw, bh, MainGameScreen.UI_GREEN, MainGameScreen.UI_GREEN_D, T.t("game2.select_character"), s.uiS(20));
        s.drawFlatButton(bx, 154, bw, bh, MainGameScreen.UI_RED, MainGameScreen.UI_RED_D,   T.t("game2.logout"),            s.uiS(20));

        f.setColor(Color.WHITE);
        f.getData().setScale(1f);
    }

    /** Handles a click on config tab {@code tab} (0 = settings, 2 = account); returns true if consumed. */
    public boolean handleClick(int tab, Vector3 t) {
        // Every click on the settings tab ends in persisting prefs and returns true.
        if (tab == 0) {
            // Bottom "Credits" button - opens the credits tab
            float[] sb = cfgBottomBtn(0); if (s.inRect(t, sb[0], sb[1], sb[2], sb[3])) { s.openConfigTab(1); return true; }
            // Language flag swatches - apply immediately.
            for (int i = 0; i < T.CODES.length; i++) {
                float[] lr = langFlagRect(i);
                if (s.inRect(t, lr[0], lr[1], lr[2], lr[3])) {
                    // The language switch runs in this order: apply locally, tell the server,
                    // retranslate items and mobs, then request the spell book again. Returning
                    // here skips the prefs writes below.
                    T.setLanguage(i);
                    s.game.sendLanguage();
                    s.game.retranslateItems();
                    s.retranslateMobs();
                    s.game.client.sendTCP(s.game.spellBook.request());
                    return true;
                }
            }
            // Volume sliders (+ step up, - step down)
            float volY0 = cfgPanelH() + 55;
            float vStart = volStartY();
            float vStep = volStep();
            for (int i = 0; i < 3; i++) {
                float ry = vStart - i * vStep + 5;
                if (t.x >= 565.5f && t.x <= 605.5f && t.y >= ry && t.y <= ry + 40) {
                    if (i == 0 && s.configMusicVol < 4) s.configMusicVol++;
                    // Any "+" press clears the persisted "muted" flag, even when that volume is
                    // already at 4.
                    if (s.game.prefs.getBoolean("muted", false)) s.game.prefs.putBoolean("muted", false);
                    if (i == 1 && s.configSfxVol < 4) s.configSfxVol++;
                    if (i == 2 && s.configAmbientVol < 4) s.configAmbientVol++;
                }
                if (t.x >= 365.5f && t.x <= 405.5f && t.y >= ry && t.y <= ry + 40) {
                    if (i == 0 && s.configMusicVol > 0) s.configMusicVol--;
                    if (i == 1 && s.configSfxVol > 0) s.configSfxVol--;
                    if (i == 2 && s.configAmbientVol > 0) s.configAmbientVol--;
                }
            }
            // Juice selector - "<" / ">" step through the four profiles; applied right away.
            {
                float juiceY = juiceRowY();
                float jby = juiceY + 5;
                int before = s.configJuice;
                // Adding 3 mod 4 steps back one profile without going negative. For example, 0
                // becomes 3 and 3 becomes 2.
                if (s.inRect(t, 365.5f, jby, 40, 40)) s.configJuice = (s.configJuice + 3) % 4;
                if (s.inRect(t, 565.5f, jby, 40, 40)) s.configJuice = (s.configJuice + 1) % 4;
                if (s.configJuice != before) s.setJuiceProfile(s.configJuice);
            }
            // Persist volumes and re-apply audio.
            s.game.prefs.putInteger("configMusicVol",   s.configMusicVol);
            s.game.prefs.putInteger("configSfxVol",     s.configSfxVol);
            s.game.prefs.putInteger("configAmbientVol", s.configAmbientVol);
            if (s.game.music != null) s.game.music.apply();
            // Checkbox rows in the right panel; coordinates mirror the renderConfigTab layout.
            float chkRow = chkRow();
            // volY0 equals the renderer's titleY (panelY 55 + cfgPanelH()), so this first-row Y
            // matches renderConfigTab. Change both together or clicks land on the wrong row.
            float chkY = volY0 - 44 - chkRow;
            float rightX = 666.5f;
            for (int i = 0; i < CFG_CHK_ROWS; i++) {
                float cy = chkY - i * chkRow;
                // The whole 430-wide row is the hit area, not only the toggle. rightX 666.5 equals
                // the renderer's RIGHT + 16.
                if (t.x >= rightX && t.x <= rightX + 430 && t.y >= cy && t.y <= cy + chkRow) {
                    if (i == 0) s.configPvpWarning ^= true;
                    if (i == 1) s.configBloodEffects ^= true;
                    if (i == 2) s.configLocalChat ^= true;
                    if (i == 3) s.configServerChat ^= true;
                    if (i == 4) s.configPartyChat ^= true;
                    if (i == 5) s.configGuildChat ^= true;
                    if (i == 6) s.configPrivateChats ^= true;
                    if (i == 7) s.configShowFpsPing ^= true;
                    if (i == ROW_MINI_CHAT) s.configMiniChat = (s.configMiniChat + 1) % 3;    // Auto -> On -> Off
                    if (i == ROW_TELEMETRY) Telemetry.setEnabled(s.game.prefs, !Telemetry.enabled(s.game.prefs));
                    if (i == ROW_COLORBLIND) s.configColorblind = (s.configColorblind + 1) % 4; // 0..3 modes
                    if (i == ROW_MOB_NAMES) s.configMobNames = (s.configMobNames + 1) % 3; // 0 all -> 1 no-overlap -> 2 target
                }
            }
            // Persist checkbox states in one pass.
            s.game.prefs.putBoolean("configPvpWarning",    s.configPvpWarning);
            s.game.prefs.putBoolean("configBloodEffects",  s.configBloodEffects);
            s.game.prefs.putBoolean("configLocalChat",     s.configLocalChat);
            s.game.prefs.putBoolean("configServerChat",    s.configServerChat);
            s.game.prefs.putBoolean("configPartyChat",     s.configPartyChat);
            s.game.prefs.putBoolean("configGuildChat",     s.configGuildChat);
            s.game.prefs.putBoolean("configPrivateChats",  s.configPrivateChats);
            s.game.prefs.putBoolean("configShowFpsPing",   s.configShowFpsPing);
            s.game.prefs.putInteger("configColorblind",    s.configColorblind);
            s.game.prefs.putInteger("configMiniChat",      s.configMiniChat);
            s.game.prefs.putInteger("configMobNames",      s.configMobNames);
            s.game.prefs.flush();
            // Staff only - click anywhere on the "click-to-teleport" row toggles mode.
            {
                // These coordinates match the GM tools row drawn in renderConfigTab.
                if (s.isStaffClient()) {
                    float rx = 183.5f, ry = 449, rw = 913, rh = 60; // matches the row draw
                    if (t.x >= rx && t.x <= rx + rw && t.y >= ry && t.y <= ry + rh) { s.clickToTeleport = !s.clickToTeleport; }
                }
            }
            return true;  // any click in config is consumed
        }
        if (tab == 2) { // Account tab buttons: Switch Character / Logout
            float LEFT = 360, panelW = 560, cx = LEFT + panelW / 2;
            float bw = 380, bh = 58, bx = cx - bw / 2;
            if (t.x >= bx && t.x <= bx + bw) {
                if (t.y >= 232 && t.y <= 232 + bh) { // Switch Character
                    Gdx.app.log("Menu", "Switch character clicked (from Account tab)...");
                    // Re-entrancy guard; a pending request expires after 4 seconds.
                    long now = System.currentTimeMillis();
                    // A pending request older than 4000 ms is treated as lost, so a click 4001 ms
                    // after sending tries again.
                    if (s.logoutPending && now - s.logoutSentAt > 4000) s.logoutPending = false;
                    if (s.logoutPending) return true;
                    // While the retry time set elsewhere has not passed, the click is swallowed
                    // and the stored deny text, if any, is shown.
                    if (now < s.logoutRetryAt) { if (s.logoutDenyText != null) s.showStatus(s.logoutDenyText, MainGameScreen.UI_RED); return true; }
                    if (s.charInfo == null) return true;
                    // Character name and auth token identify the player to the server.
                    NetworkHelper.LogoutToSelectPacket lPkt = new NetworkHelper.LogoutToSelectPacket();
                    lPkt.characterName = s.charInfo.name; lPkt.token = s.game.authToken;
                    // The flag is set before sending, so repeat clicks within the 4 s window do
                    // nothing.
                    s.logoutPending = true;
                    s.logoutSentAt = now;
                    s.game.client.sendTCP(lPkt);
                    return true;
                }
                if (t.y >= 154 && t.y <= 154 + bh) { // Logout
                    Gdx.app.log("Menu", "Logout clicked (from Account tab)...");
                    // Re-entrancy guard - without this, a double-press fires startExit() twice.
                    // A switch request pending for more than 4 s is treated as lost.
                    long now = System.currentTimeMillis();
                    if (s.logoutPending && now - s.logoutSentAt > 4000) s.logoutPending = false;
                    if (s.logoutPending) return true;
                    s.logoutPending = true;
                    s.logoutSentAt = now;
                    s.isConfigOpen = false;
                    // The disconnect runs in the exit callback. The screen change is posted so it
                    // runs on the next frame of the render thread.
                    s.startExit(() -> {
                    s.game.disconnectQuietly();
                    Gdx.app.postRunnable(() -> s.game.setScreen(new LoginScreen(s.game)));
                    });
                    return true;
                }
            }
            // A miss on both buttons is still consumed.
            return true; // Consume any click in the account tab
        }
        // Other tabs, such as credits (1), are not handled here.
        return false;
    }

    /** Dispose the language flag textures (owned here). */
    public void dispose() {
        // Nulling the slots lets a later flagTexture call load the texture again; flagMissing is
        // left as is.
        for (int i = 0; i < flagTextures.length; i++) {
            if (flagTextures[i] != null) { flagTextures[i].dispose(); flagTextures[i] = null; }
        }
    }
}
