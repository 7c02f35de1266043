package com.renrarel.client.screens;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector3;
import com.renrarel.client.FrameRate;
import com.renrarel.client.WorldResolution;
import com.renrarel.client.effects.Juice;
import com.renrarel.client.i18n.T;

/**
 * The Effects panel: the effect profiles, the per-effect levels, the night level and a few display
 * settings. Drawn from {@link MainGameScreen} via {@link #render()}; the hit rects registered while
 * drawing are consulted by {@link #handleClick}. The custom profile is where the player mixes levels
 * effect by effect.
 */
class EffectsPanel {

    /** Rect registry: own ids, dispatched from {@link #handleClick} (the plate covers the panel). */
    private static final int B_PROFILE = 2, B_FX = 3, B_NIGHT = 4, B_FPS = 5, B_RES = 6, B_VSYNC = 7,
            B_HUD_MM = 8;
    private static final int MAX_RECTS = 64;
    private static final int COLS = 3;
    private static final float PW = 1200f, PX = 40f, PY = 22f, PH = 540f, COL_GAP = 16f, ROW_H = 34f;
    private static final Color TXT = Color.valueOf("e8e2d0ff"), DIM = Color.valueOf("8a857aff"),
            GOLD = MainGameScreen.UI_GOLD;
    private static final String[] VSYNC_IDS = { "cfg.vsync.on", "cfg.vsync.off60", "cfg.vsync.offmax",
            "cfg.vsync.off30" };
    private static final String[] DESC = { "fx.desc_full", "fx.desc_reduced", "fx.desc_minimal",
            "fx.desc_custom" };

    private final MainGameScreen screen;
    private final Juice.Fx[] list;

    private int count;
    private final float[] rx = new float[MAX_RECTS], ry = new float[MAX_RECTS];
    private final float[] rw = new float[MAX_RECTS], rh = new float[MAX_RECTS];
    private final int[] rid = new int[MAX_RECTS], rarg = new int[MAX_RECTS];

    EffectsPanel(MainGameScreen screen) {
        this.screen = screen;
        int n = 0;
        // Counts first, then fills, so list holds exactly the non-fixed effects in enum order.
        // B_FX args index this list, not the enum ordinal.
        for (Juice.Fx f : Juice.Fx.values()) if (!f.fixed()) n++;
        list = new Juice.Fx[n];
        int i = 0;
        for (Juice.Fx f : Juice.Fx.values()) if (!f.fixed()) list[i++] = f;
    }

    void render() {
        // Rects are rebuilt on every render, so clicks test against the layout of the last frame
        // drawn.
        count = 0;
        screen.uiPanel(PX, PY, PW, PH);

        float py = screen.uiPanelTitle(PX, PY + PH, PW, T.t("fx.title"));
        int prof = Juice.profile();
        float bw = 180f, gap = 10f;
        float bx = PX + 20f;
        for (int i = 0; i < 4; i++) {
            screen.uiTabButton(bx + i * (bw + gap), py - 40f, bw, 32f,
                    T.t(Juice.PROFILE_IDS[i]), prof == i, 13f);
            add(bx + i * (bw + gap), py - 40f, bw, 32f, B_PROFILE, i);
        }

        // Night level chooser: arrows step through MainGameScreen.NIGHT_LEVELS.
        screen.uiText(T.t("cfg.night"), 840f, (py - 14f), 13f, 190f, TXT, 1f);
        screen.uiTabButton(1030f, py - 40f, 32f, 32f, "<", false, 14f);
        // The arg is the step direction: -1 here, +1 on the right arrow.
        add(1030f, py - 40f, 32f, 32f, B_NIGHT, -1);
        screen.uiTextC(T.t("cfg.night." + screen.nightLevel()), 1122f, (py - 24f), 13f, 116f,
                GOLD, 1f);
        screen.uiTabButton(1182f, py - 40f, 32f, 32f, ">", false, 14f);
        add(1182f, py - 40f, 32f, 32f, B_NIGHT, 1);

        // Display settings: FPS cap and vsync, each only where available.
        float cy = py - 76f;
        if (FrameRate.available()) {
            int cap = FrameRate.cap();
            choiceRow(840f, cy, T.t("cfg.fps_cap"), cap > 0
                    ? T.f("cfg.fps_cap.n", cap) : T.t("cfg.fps_cap.max"), B_FPS);
            cy -= 34f;
        }
        if (FrameRate.vsyncAvailable()) {
            choiceRow(840f, cy, T.t("cfg.vsync"),
                    T.t(VSYNC_IDS[FrameRate.vsyncMode()]), B_VSYNC);
            cy -= 34f;
        }
        {
            // The world resolution is grayed out when not enabled, with a "test" badge on its label.
            boolean devMode = WorldResolution.enabled();
            choiceRow(840f, cy, T.t("cfg.world_res")
                    + (devMode ? "" : " " + T.t("cfg.in_test")),
                    T.t(WorldResolution.labelId()), B_RES, devMode);
            cy -= 34f;
        }
        // Show or hide the HUD minimap.
        choiceRow(840f, cy, T.t("cfg.hud_minimap"),
                T.t(screen.hudMinimapOn() ? "cfg.hud_minimap.on" : "cfg.hud_minimap.off"),
                B_HUD_MM);
        cy -= 8f;

        // Profile index 3 is the custom one. DESC and PROFILE_IDS are both indexed by prof, so
        // they must stay aligned over all 4 profiles.
        boolean custom = prof == 3;
        screen.uiText(T.t(DESC[prof]), PX + 20f, py - 52f, 12f, PW - 440f,
                custom ? GOLD : DIM, 1f);

        // Ceiling division, so a partial last column still gets rows. For example, 10 effects in 3
        // columns gives 4 rows.
        int rows = (list.length + COLS - 1) / COLS;
        float gy = Math.min(py - 84f, cy);   // min: never rise into the FPS/VSync rows above
        float colW = (PW - 40f - (COLS - 1) * COL_GAP) / COLS;
        // Row height is clamped to 24..ROW_H, sharing the height from gy down to PY plus a footer
        // reserve. Preset mode reserves more (76) to leave room for the custom hint. For example,
        // gy = 400 in custom with 4 rows gives (400 - 66) / 4 = 83.5, so rows use 34.
        float rowH = Math.max(24f, Math.min(ROW_H, (gy - ((custom ? 44f : 76f) + PY)) / rows));
        // Keeps at least 2 px above and below the control. At the minimum row height of 24,
        // controls are 20 tall.
        float ctlH = Math.min(26f, rowH - 4f);
        for (int i = 0; i < list.length; i++) {
            Juice.Fx fx = list[i];
            // Fills column by column. With 10 effects and 4 rows, the columns hold 4, 4 and 2.
            int col = i / rows, row = i % rows;
            float x = PX + 20f + col * (colW + COL_GAP);
            float y = gy - (row + 1) * rowH;
            // Row hover backing + divider, under the active-only states (which paint after these).
            if (custom) screen.uiRowHover(x, y, colW, rowH);
            if (row > 0) screen.uiFill(x + 4f, y + rowH, colW - 8f, 1f, 1f, 1f, 1f, 0.05f);
            int lvl = Juice.levelIn(prof, fx);
            boolean locked = fx.locked();
            String name = T.t(fx.id)
                    + (locked ? " " + T.t("fx.locked") : "");
            screen.uiText(name, x + 8f, y + rowH / 2f + 7f, 13f, colW - 180f,
                    locked ? DIM : (custom || lvl > 0) ? TXT : DIM, 1f);
            if (fx.variant()) {
                // Effect with several levels, labelled by name.
                float bwd = 160f, bh = ctlH;
                float bxx = x + colW - bwd - 6f, byy = y + (rowH - bh) / 2f;
                String shown = T.t(lvl == 0 ? "game2.off" : fx.id + "." + lvl);
                screen.uiTabButton(bxx, byy, bwd, bh, shown, custom && lvl == fx.max, 11f);
                // The whole row does the cycling, not just the button.
                if (custom && !locked) add(x, y, colW, rowH, B_FX, i);
            } else {
                screen.uiToggle(x + colW - 76f, y + (rowH - ctlH) / 2f, 70f, ctlH, lvl > 0);
                if (custom && !locked) add(x, y, colW, rowH, B_FX, i);
            }
            // Locked effects in custom mode get a heavier overlay and, as above, no hit area.
            if (custom && locked)
                screen.uiFill(x, y + 1f, colW, rowH - 2f, 0.05f, 0.06f, 0.08f, 0.55f);
            // Preset mode: the whole list is informational — dim every state, no hit areas.
            if (!custom) screen.uiFill(x, y + 1f, colW, rowH - 2f, 0.05f, 0.06f, 0.08f, 0.35f);
        }

        if (!custom) {
            screen.uiTextC(T.t("fx.custom_hint"), PX + PW / 2f, 84f, 12f,
                    PW - 60f, GOLD, 1f);
        }
        screen.uiTextC(T.t("fx.always_on"), PX + PW / 2f, 52f, 11f, PW - 40f,
                DIM, 1f);
    }

    boolean handleClick(Vector3 u) {
        // Walks newest registration first, so where rects overlap the one added last wins. Any hit
        // ends the search and consumes the tap.
        for (int i = count - 1; i >= 0; i--) {
            if (!screen.inRect(u, rx[i], ry[i], rw[i], rh[i])) continue;
            switch (rid[i]) {
                case B_PROFILE:
                    screen.setJuiceProfile(rarg[i]);
                    break;
                case B_FX: { // cycle the effect's level in the custom profile
                    Juice.Fx fx = list[rarg[i]];
                    // Reads the current level from the custom profile (3), which is the only
                    // profile that registers B_FX rects.
                    Juice.setCustom(fx, fx.next(Juice.levelIn(3, fx)));
                    screen.saveJuice();
                    break;
                }
                case B_NIGHT: { // ring of night levels, wrapped in both directions
                    int n = MainGameScreen.NIGHT_LEVELS.length;
                    // Adding n before the modulo keeps the result non-negative, because Java's %
                    // keeps the sign of the dividend. For example, with 4 levels, level 0 and step
                    // -1 gives (0 - 1 + 4) % 4 = 3.
                    screen.setNightLevel((screen.nightLevel() + rarg[i] + n) % n, true);
                    break;
                }
                case B_FPS:
                    FrameRate.next(screen.game().prefs);
                    break;
                case B_VSYNC:
                    FrameRate.nextVsync(screen.game().prefs);
                    break;
                case B_HUD_MM:
                    screen.toggleHudMinimap();
                    break;
                case B_RES:
                    // enabled() is checked again here, at click time.
                    if (WorldResolution.enabled()) WorldResolution.next(screen.game().prefs);
                    break;
            }
            return true;
        }
        // A tap on the panel background is still reported as handled, so it never reaches what
        // lies behind the plate.
        return screen.inRect(u, PX, PY, PW, PH);   // the plate swallows every tap inside it
    }

    /** A settings row: label + ◀ value ▶, both arrows firing the same cycle. */
    private void choiceRow(float x, float y, String label, String value, int id) {
        choiceRow(x, y, label, value, id, true);
    }

    /** {@code active=false} grays the row out and registers no hit areas. */
    private void choiceRow(float x, float y, String label, String value, int id, boolean active) {
        float bh = 28f, bw = 32f, lw = 190f;
        screen.uiText(label, x, y + bh / 2f + 8f, 13f, lw, active ? TXT : DIM, 1f);
        screen.uiTabButton(x + lw, y, bw, bh, "<", false, 14f);
        // Both arrows carry arg 0 and run the same forward cycle.
        if (active) add(x + lw, y, bw, bh, id, 0);
        screen.uiTextC(value, x + lw + bw + 60f, y + bh / 2f, 13f, 116f, active ? GOLD : DIM, 1f);
        screen.uiTabButton(x + lw + bw + 120f, y, bw, bh, ">", false, 14f);
        if (active) add(x + lw + bw + 120f, y, bw, bh, id, 0);
        if (!active) screen.uiFill(x + lw, y, bw + 120f + bw, bh, 0.05f, 0.06f, 0.08f, 0.55f);
    }

    private void add(float x, float y, float w, float h, int id, int arg) {
        // Registrations past MAX_RECTS are dropped silently; those controls still draw but can't
        // be clicked.
        if (count == rx.length) return;
        rx[count] = x; ry[count] = y; rw[count] = w; rh[count] = h;
        rid[count] = id; rarg[count] = arg; count++;
    }
}
