package com.renrarel.client.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.renrarel.client.i18n.T;
import com.renrarel.client.ui.RavionHudArt;
import com.renrarel.shared.models.ControlsConfig;

import java.util.Arrays;

/**
 * Player-customizable HUD layout: slot rects, drag/resize editor and the
 * draggable on-screen joystick.
 */
class HudLayout {
    // Element ids, used as indexes into the ControlsConfig.elem* arrays:
    // 0..3 spell slots . 4 HP . 5 Mana . 6 rune . 17 stat bars.
    static final int E_SPELL1 = 0, E_HP = 4, E_MANA = 5, E_RUNE = 6,
            E_EXTRA1 = 7;                       // user extra slots: 7..14
    static final int E_LOCK = 15, E_JOYSTICK = 16, E_BARS = 17;
    static final int E_MENU = 18, E_PICKUP = 19;
    static final int E_AMMO = 20;   // paladin ammo readout (only while isPallyHud()).
    static final int E_MINIMAP = 21;   // minimap panel (only while hudMinimapOn()).
    /** Slot size at default scale. */
    static final float SLOT = 96f;
    // Base (HUD space) geometry for the non-slot elements.
    static final float[] BARS = {0, 650, 427, 70},
            MENU = {696, 650, 574, 70},
            PICKUP = {1200, 578, 70, 70},
            JOYSTICK = {150, 30, 180, 180},
            MINIMAP = {8, 452, 168, 168};
    static final float[][] SPELL_SLOT_POS = {{0, 192}, {1184, 192}, {1184, 96},
            {1184, 0}};
    private static final float GRID = 8f, PW = 540f, PH = 252f;

    private static final float KEY_X = 120f, KEY_W = 150f, KEY_H = 26f, SL_X = 120f, SL_W = 330f;
    private static final float BTN_W = 116f;

    private final MainGameScreen gs;
    private final ControlsPanel controls;

    private final float[] baseBuf = new float[4];
    private final float[] rectBuf = new float[4];

    private final Matrix4 mat = new Matrix4();

    // Custom on-screen joystick (drag anywhere inside it to steer).
    private Texture joyBase, joyKnob;                        // lazily created on first draw
    private int joyPointer = -1;                             // touch that is driving it (-1 = idle)
    private final Vector3 mapped = new Vector3();
    private final boolean[] joyWasDown = new boolean[5];
    private final int[] joyDir = new int[2];
    private final Vector3 tmp = new Vector3();
    private float knobX, knobY;                              // displaced stick, -1..1 (for render)

    private boolean editing;
    private ControlsConfig backup;
    private int selected = -1;
    private boolean snap = true;
    private int dragElem = -1;
    private float dragOffX, dragOffY;
    private int dragSlider = -1;
    private boolean wasDown;

    /** Any key rebind happened while editing — config must be persisted on close even if
     *  positions were reverted. */
    private boolean keysTouched;
    /** Last frame's capture state, to detect capture → idle transitions for persistence. */
    private boolean capturePrev;

    HudLayout(MainGameScreen gs, ControlsPanel controls) {
        this.gs = gs;
        this.controls = controls;
    }

    // ── geometry (pure mappings — base ↔ editor-screen) ───────────────────────

    /** Config shortcut. */
    private ControlsConfig cfg() {
        return controls.cfg();
    }

    /** Base (HUD-space) spec rect for an element — NOT user-adjusted. */
    float[] base(int id) {
        float x, y, w, h;
        if (id >= 0 && id < 4) {
            final float[] s = SPELL_SLOT_POS[id];
            x = s[0];
            y = s[1];
            w = SLOT;
            h = SLOT;
        } else if (id == E_HP) {
            x = 0;
            y = 0;
            w = SLOT;
            h = SLOT;
        } else if (id == E_MANA) {
            x = 0;
            y = 96;
            w = SLOT;
            h = SLOT;
        } else if (id == E_RUNE) {
            x = 1184;
            y = 288;
            w = SLOT;
            h = SLOT;
        } else if (id == E_LOCK) {
            x = 0;
            y = 288;
            w = SLOT;
            h = SLOT;
        } else if (id >= E_EXTRA1 && id < E_LOCK) {
            // 4 per row from x=800, rows growing up.
            final int n = id - E_EXTRA1;
            x = 800 + (n % 4) * SLOT;
            // Example: the 6th extra slot (n = 5) sits at x 896, y 96.
            y = (n / 4) * SLOT;
            w = SLOT;
            h = SLOT;
        } else if (id == E_AMMO) {
            x = 992;
            // Sits above the extra-slot rows: (extraSlots + 3) / 4 rounds up to whole rows.
            // Example: 5 extras give 2 rows, so y = 4 + 2*96*hudScale. hudScale is applied here
            // because rect() scales only slots.
            y = 4 + ((cfg().extraSlots + 3) / 4) * SLOT * cfg().hudScale;
            w = 184f;
            h = 56f;
        } else {
            final float[] r = id == E_BARS ? BARS
                    : id == E_MENU ? MENU
                    : id == E_PICKUP ? PICKUP
                    : id == E_MINIMAP ? MINIMAP
                    : JOYSTICK;
            x = r[0];
            y = r[1];
            w = r[2];
            h = r[3];
        }
        // Shared buffer: every base() call, including the one inside rect(), overwrites the
        // previous result.
        baseBuf[0] = x;
        baseBuf[1] = y;
        baseBuf[2] = w;
        baseBuf[3] = h;
        return baseBuf;
    }

    /**
     * Live rect of an element: base scaled by the HUD scale (slots only, around their
     * side anchor) and by the element scale, or the saved custom position if moved.
     * Unmoved elements keep their outer edge as the element scale grows. The result is
     * clamped to the 1280x720 layout and mapped to the screen.
     */
    float[] rect(int id) {
        final ControlsConfig c = cfg();
        final float[] b = base(id);
        float rx = b[0], ry = b[1], rw = b[2], rh = b[3];
        if (isSlot(id)) {
            final float s = c.hudScale;
            // Slots left of centre scale away from x=0 and the others away from x=1280. Example: x
            // 1184 at hudScale 1.25 gives (1184-1280)*1.25+1280 = 1160, so the right edge stays at
            // 1280.
            final float anchor = rx < 640 ? 0 : 1280;   // side anchor preserved
            rx = (rx - anchor) * s + anchor;
            ry *= s;
            rw *= s;
            rh *= s;
        }
        final float s = c.elemScale[id];
        final float sw = rw * s, sh = rh * s;
        float rx2, ry2;
        if (c.moved(id)) {
            rx2 = c.elemX[id];
            ry2 = c.elemY[id];
        } else {
            // An unmoved element grows toward the centre, keeping its outer edge. Example: w 96 at
            // scale 1.5 gives sw 144, so an element on the right half shifts left by 48.
            ry2 = ry + (ry + rh / 2f > 360 ? rh - sh : 0);
            rx2 = rx + (rx + rw / 2f > 640 ? rw - sw : 0);
        }
        // Clamping uses the scaled size, so even a saved custom position can never put the element
        // partly off the 1280x720 layout.
        rx2 = Math.max(0, Math.min(1280 - sw, rx2));
        ry2 = Math.max(0, Math.min(720 - sh, ry2));
        // Returns a shared buffer that the next rect() call overwrites; callers must read the
        // values before calling again.
        final float[] out = rectBuf;
        out[0] = toScreen(rx2, sw, 1280, gs.hudExtraX());
        out[1] = toScreen(ry2, sh, 720, gs.hudExtraY());
        out[2] = sw;
        out[3] = sh;
        return out;
    }

    /**
     * Element transparency: the stat bars use only their own alpha; all other
     * elements are additionally scaled by {@code hudOpacity}.
     */
    float alpha(int id) {
        final ControlsConfig c = cfg();
        if (id == E_BARS) {
            return c.elemAlpha[id];
        }
        return c.elemAlpha[id] * c.hudOpacity;
    }

    /** Sets up a draw in the element's base (HUD-space) layout. */
    void begin(int id) {
        final float[] b = base(id);
        // Copied into locals before rect(id), which calls base() again and overwrites baseBuf.
        final float bx = b[0], by = b[1], bw = b[2];
        final float[] r = rect(id);
        final float s = r[2] / bw;
        gs.game().batch
                .setTransformMatrix(mat.idt().translate(r[0], r[1], 0).scale(s, s, 1).translate(-bx, -by, 0));
    }

    void end() {
        gs.game().batch.setTransformMatrix(mat.idt());
    }

    /** Convert a HUD-space rect into its current position on screen. */
    float[] toScreen(int id, float ox, float oy, float ow, float oh) {
        final float[] b = base(id);
        final float[] r = rect(id);
        final float s = r[2] / b[2];
        // A fresh array, unlike rect()/base(), so the result survives later calls.
        return new float[]{r[0] + (ox - b[0]) * s, r[1] + (oy - b[1]) * s, ow * s, oh * s};
    }

    /** Inverse of {@link #begin}: touch/mouse position -> base layout coordinate. */
    Vector3 toBase(int id, Vector3 p) {
        final float[] b = base(id);
        // Locals taken before rect(id) reuses baseBuf.
        final float bx = b[0], by = b[1], bw = b[2];
        final float[] r = rect(id);
        final float s = r[2] / bw;
        return mapped.set((p.x - r[0]) / s + bx, (p.y - r[1]) / s + by, 0);
    }

    /** Hit test in the element's current on-screen bounds. */
    boolean contains(int id, float u, float v) {
        final float[] r = rect(id);
        return u >= r[0] && u <= r[0] + r[2] && v >= r[1] && v <= r[1] + r[3];
    }

    // ── custom on-screen joystick (layout-placed, drag to steer) ────────────────

    /** Joystick enabled in the controls config. */
    boolean joystickOn() {
        return cfg().joystick;
    }

    /**
     * Joystick input, run once per frame. Returns the 8-way direction to use for
     * movement this frame, or null.
     */
    int[] pollJoystick(boolean movementLocked) {
        // Steering works only when the passed flag is set, the joystick is enabled and the editor
        // is closed. Otherwise any held pointer is released below.
        final boolean on = movementLocked && joystickOn() && !editing;
        for (int p = 0; p < joyWasDown.length; p++) {
            final boolean down = Gdx.input.isTouched(p);
            // Only a new press (up last frame) inside the zone can take over, and only while no
            // pointer is driving. Sliding an existing touch onto the stick never grabs it.
            if (on && down && !joyWasDown[p] && joyPointer == -1) {
                final Vector3 w = gs.hudUnproject(tmp.set(Gdx.input.getX(p), Gdx.input.getY(p), 0));
                if (inJoystick(w.x, w.y)) {
                    joyPointer = p;
                }
            }
            // Updated for every pointer even while inactive, so a touch held since before
            // activation is not seen as a fresh press.
            joyWasDown[p] = down;
        }
        // Lifting the driving finger resets the knob to centre and stops movement.
        if (!on || joyPointer == -1 || !Gdx.input.isTouched(joyPointer)) {
            joyPointer = -1;
            knobX = knobY = 0;
            return null;
        }
        final float[] r = rect(E_JOYSTICK);
        // Steering radius is 0.36 of the width, matching the knob travel in drawJoystick. The
        // touch zone reaches 0.5, so touches past 0.36 clamp to full deflection.
        final float cx = r[0] + r[2] / 2f, cy = r[1] + r[3] / 2f, radius = r[2] * 0.36f;
        final Vector3 w = gs.hudUnproject(tmp.set(Gdx.input.getX(joyPointer), Gdx.input.getY(joyPointer), 0));
        float dx = (w.x - cx) / radius, dy = (w.y - cy) / radius;
        final float mag = (float) Math.sqrt(dx * dx + dy * dy);
        if (mag > 1) {
            dx /= mag;
            dy /= mag;
        }
        knobX = dx;
        knobY = dy;
        // Dead zone of 30% of the steering radius: the knob moves but no direction is sent.
        if (mag < 0.3f) {
            return null;
        }
        // Snap to 8 directions.
        final int octant = Math.floorMod(Math.round((float) Math.toDegrees(Math.atan2(dy, dx)) / 45f), 8);
        final int[][] dirs = {{1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}, {0, -1}, {1, -1}};
        joyDir[0] = dirs[octant][0];
        joyDir[1] = dirs[octant][1];
        // The same array is returned every frame and overwritten on the next poll.
        return joyDir;
    }

    /** Point inside the joystick's circular touch zone (its layout rect). */
    boolean inJoystick(float ux, float uy) {
        if (!joystickOn()) {
            return false;
        }
        final float[] r = rect(E_JOYSTICK);
        final float cx = r[0] + r[2] / 2f, cy = r[1] + r[3] / 2f, dx = ux - cx, dy = uy - cy, rad = r[2] / 2f;
        return dx * dx + dy * dy <= rad * rad;
    }

    /** Translucent ring + freely-displaced knob at the (custom) joystick position. */
    void drawJoystick() {
        if (!joystickOn()) {
            return;
        }
        if (joyBase == null) {
            joyBase = RavionHudArt.joystickBase(180);
            joyKnob = RavionHudArt.joystickKnob(64);
        }
        final float[] r = rect(E_JOYSTICK);
        final float x = r[0], y = r[1], s = r[2], a = alpha(E_JOYSTICK);
        gs.game().batch.setColor(1, 1, 1, a);
        if (joyBase != null) {
            gs.game().batch.draw(joyBase, x, y, s, s);
        }
        // Knob is half the ring's size. It is centred on the ring and offset by knobX/knobY times
        // the travel.
        final float kr = s * 0.5f, trav = s * 0.36f;
        if (joyKnob != null) {
            gs.game().batch.draw(joyKnob, x + s / 2f - kr / 2f + knobX * trav, y + s / 2f - kr / 2f + knobY * trav,
                    kr, kr);
        }
        gs.game().batch.setColor(Color.WHITE);
    }

    // ── the layout editor (drawn over the live scene, with a dim overlay) ─────

    boolean editing() {
        return editing;
    }

    void openEditor() {
        editing = true;
        backup = cfg().copy();
        selected = -1;
        dragSlider = -1;
        dragElem = -1;
        wasDown = Gdx.input.isTouched();   // a press that was already down must not grab anything
        keysTouched = false;
    }

    /** Exit the editor, persisting on save and reverting positions on escape. */
    private void close(boolean save) {
        if (controls.capturingIndex() >= 0) {
            controls.escape();            // never leave key-capture armed past the editor
        }
        if (save) {
            controls.changed();           // persist
        } else if (backup != null) {
            final ControlsConfig c = cfg();
            // Only geometry and alpha are reverted. Keybinds and other config fields keep their
            // edited values. The arrays are cloned so later edits do not write into the backup.
            c.elemX = backup.elemX.clone();
            c.elemY = backup.elemY.clone();
            c.elemScale = backup.elemScale.clone();
            c.elemAlpha = backup.elemAlpha.clone();
            if (keysTouched) {
                controls.changed();       // keybinds stick even when geometry is reverted
            }
        }
        editing = false;
        backup = null;
        selected = -1;
    }

    /** Escape pressed while editing; true if the editor reacted. */
    boolean escape() {
        if (!editing) {
            return false;
        }
        close(false);
        return true;
    }

    /** Elements offered in the editor, in draw order; hit tests run from the last one back. */
    private int[] visible() {
        final ControlsConfig c = cfg();
        // 22 covers every element id 0..21.
        final int[] a = new int[22];
        int n = 0;
        a[n++] = E_BARS;
        a[n++] = E_MENU;
        a[n++] = E_PICKUP;
        for (int i = 0; i < 4; i++) {
            a[n++] = i;
        }
        a[n++] = E_HP;
        a[n++] = E_MANA;
        a[n++] = E_RUNE;
        for (int i = 0; i < c.extraSlots; i++) {
            a[n++] = E_EXTRA1 + i;           // user-added slots
        }
        if (c.lockButton) {
            a[n++] = E_LOCK;
        }
        if (c.joystick) {
            a[n++] = E_JOYSTICK;
        }
        if (gs.isPallyHud()) {
            a[n++] = E_AMMO;
        }
        if (gs.hudMinimapOn()) {
            a[n++] = E_MINIMAP;
        }
        return Arrays.copyOf(a, n);
    }

    /** Settings panel y — moved down when it would cover the selected element. */
    private float panelY() {
        if (selected >= 0) {
            final float[] r = rect(selected);
            // Drops the panel to y 150 when the selected element overlaps its default band at y
            // 376 and its horizontal span.
            if (r[1] + r[3] > 376 && r[1] < 376 + PH && r[0] + r[2] > panelX() && r[0] < panelX() + PW) {
                return 150;
            }
        }
        return 376;
    }

    void renderEditor() {
        if (!editing) {
            return;
        }
        gs.uiFill(0, 0, 1280, 720, 0, 0, 0, 0.35f);   // dim backdrop
        // Alignment grid.
        for (float gx = 0; gx <= 1280; gx += GRID * 5) {
            gs.uiFill(gx, 0, 1, 720, 1, 1, 1, 0.06f);
        }
        for (float gy = 0; gy <= 720; gy += GRID * 5) {
            gs.uiFill(0, gy, 1280, 1, 1, 1, 1, 0.06f);
        }
        // each element: faint outline → (selected) gold fill + corner handles, plus a name tag
        for (final int id : visible()) {
            final float[] r = rect(id);
            final float x = r[0], y = r[1], w = r[2], h = r[3];
            final boolean sel = id == selected;
            gs.uiFill(x, y, w, h, 1, sel ? 0.84f : 1, sel ? 0.35f : 1, sel ? 0.18f : 0.06f);
            gs.drawOutlineBox(x, y, w, h, sel ? 3f : 1.5f, sel ? MainGameScreen.UI_GOLD : new Color(1, 1, 1, 0.75f));
            if (sel) {
                // corner handles
                for (final float[] c : new float[][]{
                        {x, y}, {x + w, y}, {x, y + h}, {x + w, y + h}}) {
                    gs.uiFill(c[0] - 5, c[1] - 5, 10, 10, 1, 0.84f, 0.35f, 1);
                }
            }
            final String tag = elemName(id);
            gs.uiFill(x, y + h - 16, Math.min(w, gs.uiTextW(tag, 8) + 10), 16, 0, 0, 0, 0.65f);
            gs.uiText(tag, x + 4, y + h - 3, 8, w - 8, sel ? MainGameScreen.UI_GOLD : Color.WHITE, 1);
        }
        // settings panel
        final float px = panelX(), py = panelY();
        gs.uiPanel(px, py, PW, PH);
        gs.uiText(T.t("hud.edit"), px + 22, py + PH - 14, 14, 200, MainGameScreen.UI_GOLD, 2);
        if (selected >= 0) {
            gs.uiTextR(elemName(selected), px + PW - 22, py + PH - 16, 10, 260, MainGameScreen.UI_GOLD, 1);
        }
        gs.uiFill(px + 18, py + PH - 44, PW - 36, 2, 1, 1, 1, 0.12f);

        if (selected >= 0) {
            final ControlsConfig c = cfg();
            slider(px, sliderY(py, 0), T.t("hud.size"),
                    scaleT(c.elemScale[selected]), Math.round(c.elemScale[selected] * 100) + "%");
            slider(px, sliderY(py, 1), T.t("hud.opacity"),
                    alphaT(c.elemAlpha[selected]), Math.round(c.elemAlpha[selected] * 100) + "%");
            renderShortcut(px, py);
        } else {
            gs.uiTextC(T.t("hud.select_hint"), px + PW / 2f, py + 150, 11, PW - 48, MainGameScreen.UI_MUTED, 1);
        }

        // footer: snap toggle, cancel hint and action buttons
        gs.uiToggle(px + 24, py + 54, 18, 18, snap);
        gs.uiText(T.t("hud.snap"), px + 50, py + 68, 10, 160, Color.WHITE, 1);
        gs.uiText(T.t("hud.esc_cancel"), px + PW - 160, py + 68, 9, 140, MainGameScreen.UI_MUTED, 1);
        final String[] labels = {
                T.t("hud.reset"),
                T.t("hud.reset_all"),
                T.t("misc.save"),
                T.t("common.cancel")};
        for (int i = 0; i < 4; i++) {
            gs.uiTabButton(btnX(px, i), py + 14, BTN_W, 34, labels[i], i == 2, 12);
        }
    }

    // ── clickable keybind row (selected element's shortcut) ───────────────────

    /** Keybind action index for a HUD element, or -1 if it has none. */
    static int actionOf(int id) {
        if (id == E_PICKUP) {
            // The pickup button maps to action 28, outside the element-id range. Extras 7..14 use
            // their own id as the action.
            return 28;
        }
        return id >= 0 && id < 4 ? id
                : id == E_HP ? 4
                : id == E_MANA ? 5
                : id == E_RUNE ? 6
                : id >= E_EXTRA1 && id < E_LOCK ? id
                : id == E_LOCK ? 19 : -1;
    }

    private static float keyY(float py) {
        return py + 92;
    }

    /** The row showing the selected element's two keybindings; clicking one starts a rebind. */
    private void renderShortcut(float px, float py) {
        final int action = selected >= 0 ? actionOf(selected) : -1;
        final float ky = keyY(py);
        if (action < 0) {
            gs.uiText(T.t("hud.no_shortcut"), px + 24, ky + 18, 10, PW - 48,
                    MainGameScreen.UI_MUTED, 1);
            return;
        }
        gs.uiText(T.t("hud.shortcut"), px + 24, ky + 18, 11, 90, Color.WHITE, 1);
        final int cap = controls.capturingIndex();
        for (int k = 0; k < 2; k++) {
            // Each action has two bindings, stored at action*2 and action*2+1.
            final int idx = action * 2 + k;
            final boolean on = cap == idx;
            final float kx = px + KEY_X + k * (KEY_W + 10);
            gs.uiTabButton(kx, ky, KEY_W, KEY_H,
                    on ? T.t("hud.press_key") : controls.keyLabel(idx), on, 11);
        }
        if (cap >= 0) {
            gs.uiText(T.t("hud.capture_hint"), px + KEY_X, ky - 6, 8.5f, PW - 230,
                    MainGameScreen.UI_MUTED, 1);
        }
    }

    private static float btnX(float px, int i) {
        // Four 116-wide buttons with 8 gaps end at x 512, inside the 540-wide panel.
        return px + 24 + i * (BTN_W + 8);
    }

    // ── slider value mappings: size 0.5..2.0 · alpha 0.25..1.0 ──────────────────

    private static float scaleT(float s) {
        return (s - 0.5f) / 1.5f;
    }

    private static float alphaT(float a) {
        return (a - 0.25f) / 0.75f;
    }

    // ── drawing ────────────────────────────────────────────────────────────────

    private float panelX() {
        return 1280 / 2f - PW / 2f;
    }

    private static float sliderY(float py, int i) {
        // The two slider rows sit at py+176 and py+140.
        return py + 176 - i * 36;
    }

    private void slider(float px, float y, String label, float t, String value) {
        gs.uiText(label, px + 24, y + 12, 11, 90, Color.WHITE, 1);
        final float x = px + SL_X;
        gs.uiFill(x, y - 3, SL_W, 6, 0, 0, 0, 0.7f);
        gs.uiFill(x, y - 3, t * SL_W, 6, 1, 0.84f, 0.35f, 1);
        gs.uiFill(x + t * SL_W - 7, y - 9, 14, 18, 1, 0.84f, 0.35f, 1);
        gs.drawOutlineBox(x + t * SL_W - 7, y - 9, 14, 18, 2, new Color(0.27f, 0.17f, 0.05f, 1));
        gs.uiTextR(value, px + PW - 24, y + 9, 11, 70, Color.WHITE, 1);
    }

    // ── input ──────────────────────────────────────────────────────────────────

    void handleEditorInput() {
        if (!editing) {
            return;
        }
        final boolean capturing = controls.capturingIndex() >= 0;
        if (capturing) {
            controls.pollMouseCapture();   // poll mouse buttons for binding
            if (controls.capturingIndex() < 0) {
                keysTouched = true;           // a rebind completed while the editor is open
            }
        }
        if (capturePrev && !capturing) {
            keysTouched = true;               // capture ended since the last frame
        }
        // Escape is ignored both during capture and on the frame capture ends, so the key that
        // finishes a rebind does not also close the editor.
        final boolean hotkeys = !capturing && !capturePrev;
        capturePrev = capturing;
        if (hotkeys && Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE)) {
            close(false);
            return;
        }
        final boolean down = Gdx.input.isTouched();
        final Vector3 w = gs.hudUnproject(tmp.set(Gdx.input.getX(), Gdx.input.getY(), 0));
        final float px = panelX(), py = panelY();

        // Only the first frame of a press selects or hits a control. Later frames drag, and
        // release ends any drag.
        if (down && !wasDown) {
            press(w.x, w.y, px, py);
        } else if (down) {
            drag(w.x, w.y, px);
        } else {
            dragElem = -1;
            dragSlider = -1;
        }
        wasDown = down;
    }

    private void press(float ux, float uy, float px, float py) {
        final int action = selected >= 0 ? actionOf(selected) : -1;
        // The panel takes priority over elements beneath it. Hit rects here must match the layout
        // drawn in renderEditor and renderShortcut.
        if (ux >= px && ux <= px + PW && uy >= py && uy <= py + PH) {
            for (int i = 0; i < 4; i++) {
                if (ux >= btnX(px, i) && ux <= btnX(px, i) + BTN_W && uy >= py + 14 && uy <= py + 48) {
                    button(i);
                    return;
                }
            }
            if (ux >= px + 20 && ux <= px + 200 && uy >= py + 48 && uy <= py + 76) {
                snap = !snap;
                return;
            }
            if (action >= 0) {
                for (int k = 0; k < 2; k++) {
                    final float kx = px + KEY_X + k * (KEY_W + 10), ky = keyY(py);
                    if (ux >= kx && ux <= kx + KEY_W && uy >= ky && uy <= ky + KEY_H) {
                        controls.startCapture(action * 2 + k);
                        return;
                    }
                }
            }
            if (selected >= 0) {
                // grab a slider: its row band plus a small margin past both ends of the track
                for (int i = 0; i < 2; i++) {
                    final float sy = sliderY(py, i);
                    if (uy >= sy - 14 && uy <= sy + 14) {
                        final float sl = px + SL_X;
                        if (ux >= sl - 10 && ux <= sl + SL_W + 10) {
                            dragSlider = i;
                            drag(ux, uy, px);
                            return;
                        }
                    }
                }
            }
            // A press on empty panel area is swallowed and keeps the current selection.
            return;
        }
        int hit = -1;
        final int[] vis = visible();
        // Searched from last to first, so the element drawn on top wins where elements overlap.
        for (int i = vis.length - 1; i >= 0; i--) {
            if (contains(vis[i], ux, uy)) {
                hit = vis[i];
                break;
            }
        }
        // Pressing empty space deselects.
        selected = hit;
        if (hit >= 0) {
            final float[] r = rect(hit);
            dragElem = hit;
            dragOffX = ux - r[0];
            dragOffY = uy - r[1];
        }
    }

    private void drag(float ux, float uy, float px) {
        final ControlsConfig c = cfg();
        if (dragSlider >= 0 && selected >= 0) {
            final float t = Math.max(0, Math.min(1, (ux - px - SL_X) / SL_W));
            if (dragSlider == 0) {
                // Maps t 0..1 to 0.5..2.0 in 0.05 steps. Example: t 0.5 gives 1.25. scaleT is the
                // inverse used to draw the handle.
                c.elemScale[selected] = Math.round((0.5f + t * 1.5f) * 20) / 20f;
            } else {
                // Maps t 0..1 to 0.25..1.0 in 0.05 steps.
                c.elemAlpha[selected] = Math.round((0.25f + t * 0.75f) * 20) / 20f;
            }
            return;
        }
        if (dragElem < 0) {
            return;
        }
        final float[] r = rect(dragElem);
        float nx = ux - dragOffX, ny = uy - dragOffY;   // screen space = on-screen rect origin
        if (snap) {
            // Snapping is done in screen space before converting, so the element lines up with the
            // visible grid.
            nx = Math.round(nx / GRID) * GRID;
            ny = Math.round(ny / GRID) * GRID;
        }
        // Convert the visual rect origin into the element's base layout coordinate.
        nx = fromScreen(nx, r[2], 1280, gs.hudExtraX());
        ny = fromScreen(ny, r[3], 720, gs.hudExtraY());
        // Stored in base coordinates and clamped with the current scaled size, the same bound
        // rect() applies.
        c.elemX[dragElem] = Math.max(0, Math.min(1280 - r[2], nx));
        c.elemY[dragElem] = Math.max(0, Math.min(720 - r[3], ny));
    }

    private void button(int i) {
        final ControlsConfig c = cfg();
        switch (i) {
            case 0 -> {
                if (selected >= 0) {
                    c.resetElem(selected);
                }
            }
            case 1 -> {
                // Resets all 22 element ids, including hidden ones.
                for (int e = 0; e < 22; e++) {
                    c.resetElem(e);
                }
            }
            case 2 -> close(true);
            default -> close(false);
        }
    }

    private static boolean isSlot(int id) {
        // Ids 0..15 (spell, HP, mana, rune, extras, lock) follow hudScale and side anchoring; the
        // others do not.
        return id <= E_LOCK;
    }

    private static String elemName(int id) {
        return T.or(
                "sh.hud.elem." + id,
                ControlsConfig.ELEM_NAMES[id]);
    }

    static float toScreen(float base, float size, float screen, float extra) {
        final float max = screen - size;
        // With no extra margin, or an element filling the whole axis (max <= 0, which would divide
        // by zero), the position passes through unchanged.
        if (extra <= 0 || max <= 0) {
            return base;
        }
        // Stretches the position range 0..max onto -extra..max+extra so edge-anchored elements
        // reach into the extra margin. Example: screen 1280, size 96, extra 40 gives max 1184, so
        // base 0 maps to -40 and base 1184 maps to 1224.
        return -extra + base * (max + extra * 2) / max;
    }

    static float fromScreen(float visual, float size, float screen, float extra) {
        final float max = screen - size;
        if (extra <= 0 || max <= 0) {
            return visual;
        }
        // Exact inverse of toScreen. With the same numbers, visual -40 maps back to 0 and 1224
        // back to 1184.
        return (visual + extra) * max / (max + extra * 2);
    }

}
