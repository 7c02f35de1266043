/*
 * Drives the in-game controls panel: it fetches a controls config from the server, edits it
 * through clickable and keyed widgets, and sends changes back after a short quiet period. request
 * and flush handle the exchange with the server: flush re-requests every 3 s until a state arrives
 * and sends a save 600 ms after the last change, while onPacket merges incoming state and pads
 * arrays to this client's sizes. Each frame, render draws the active tab plus any modal and
 * rebuilds the hit-test region lists that handleClick resolves into click actions. Key capture and
 * preset-name typing are modal states held in capturing and input; while either is set,
 * justPressed, heldExact and walkDirection report no input.
 */
package com.renrarel.client.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector3;
import com.renrarel.client.i18n.T;
import com.renrarel.shared.NetworkHelper;
import com.renrarel.shared.models.ControlsConfig;

import java.util.Arrays;

/**
 * Controls panel: HUD-look settings, key bindings, auto potions, spell/item
 * slot assignments and presets, stored on the server per platform (mobile vs
 * desktop).
 *
 * <p>Exposes a small API: {@link #request()} on entry,
 * {@link #cfg()}, {@link #justPressed}, {@link #held},
 * {@link #walkDirection}, {@link #heldExact}, {@link #handleClick} and
 * {@link #keyDown}/{@link #keyTyped}/{@link #escape}.
 */
class ControlsPanel {

    /**
     * All drawing, server sends, system messages and game lookups go through this screen.
     */
    private final MainGameScreen screen;
    /**
     * Text ids for each action number, passed to T.t. An action's two bindings live at
     * keys[2*action] and keys[2*action+1]. The literal indices used elsewhere rely on this order:
     * 0–3 spells, 4 hp, 5 mana, 6 rune, 7–14 extra slots, 20–27 walk directions.
     */
    private static final String[] ACTION_IDS = {
            "controls.act.spell1", "controls.act.spell2", "controls.act.spell3", "controls.act.spell4",
            "controls.act.hp", "controls.act.mana", "controls.act.rune",
            "controls.act.extra1", "controls.act.extra2", "controls.act.extra3", "controls.act.extra4",
            "controls.act.extra5", "controls.act.extra6", "controls.act.extra7", "controls.act.extra8",
            "controls.act.turn_up", "controls.act.turn_down", "controls.act.turn_left", "controls.act.turn_right",
            "controls.act.lock",
            "controls.act.walk_up", "controls.act.walk_down", "controls.act.walk_left", "controls.act.walk_right",
            "controls.act.walk_up_left", "controls.act.walk_up_right", "controls.act.walk_down_left", "controls.act.walk_down_right",
            "controls.act.pick_up", "controls.act.next_target", "controls.act.clear_target",
            "controls.act.inventory", "controls.act.minimap", "controls.act.menu"};

    /**
     * setKey and render call this with binding index / 2 to name the action that owns a binding.
     * Indices outside ACTION_IDS fall back to ControlsConfig.ACTION_NAMES.
     */
    static String actionName(int i) {
        return i >= 0 && i < ACTION_IDS.length ? T.t(ACTION_IDS[i])
                : ControlsConfig.ACTION_NAMES[i];
    }
    /**
     * Order matches the tab field (0 HUD, 1 shortcuts, 2 slots) and the switch in render.
     */
    private static final String[] TABS = {"controls.tab_hud",
            "controls.tab_shortcuts", "controls.tab_slots"};
    /**
     * Panel rectangle and column positions in the 1280x720 UI space that modal also uses. LX/LW
     * form the left column and RX the right one.
     */
    private static final float PX = 40, PY = 22, PW = 1200, PH = 540, LX = 60, LW = 380, RX = 460, RW = 760;
    private static final Color TXT = Color.valueOf("e8e2d0ff"), DIM = Color.valueOf("8a857aff");
    private static final Color GOLD = MainGameScreen.UI_GOLD;

    /**
     * Starts as defaults so that input queries work before the server replies. onPacket and the
     * Reset button replace this object rather than mutating it, so a reference taken from cfg()
     * can go stale.
     */
    private ControlsConfig cfg = ControlsConfig.defaults();
    /**
     * False from request until the first state packet arrives. While false, flush sends no saves
     * and keeps re-requesting.
     */
    private boolean loaded;
    /**
     * Set by changed and cleared once a save or preset packet is sent. While loaded and dirty, an
     * incoming config is ignored so that unsent local edits survive.
     */
    private boolean dirty;
    /**
     * Debounce deadline for the next save, pushed 600 ms ahead by every change.
     */
    private long sendAt;
    /**
     * Time of the next re-request while not loaded.
     */
    private long retryAt;
    /**
     * Preset i (1–5) is at index i-1, and a null entry means the slot is empty.
     */
    private String[] presetNames = new String[5];

    /**
     * Rebuilt every render. regions holds panel controls, while modalRegions holds only the
     * buttons of the open modal so that handleClick can restrict clicks to them.
     */
    private final Regions regions = new Regions();
    private final Regions modalRegions = new Regions();
    /**
     * Cached label strings. Each is rebuilt only when stale(...) returns true for the value it
     * currently shows, which avoids formatting every frame.
     */
    private final UiText.Slot tScale = new UiText.Slot();
    private final UiText.Slot tOpacity = new UiText.Slot();
    private final UiText.Slot tExtra = new UiText.Slot();
    private final UiText.Slot tCapTitle = new UiText.Slot();
    private final UiText.Slot tInput = new UiText.Slot();
    /**
     * Parallel arrays: keyNameKey[i] records the combo that keyNameCache[i] was built from, so a
     * rebind refreshes the label.
     */
    private String[] keyNameCache;
    private int[] keyNameKey;

    /**
     * Binding index waiting for a key or mouse button, or −1 when no capture is open.
     */
    private int capturing = -1;
    /**
     * Non-null exactly while the preset-name modal is open; it holds the text typed so far.
     */
    private StringBuilder input;
    /**
     * Bumped on every edit so that tInput rebuilds its text.
     */
    private int inputVersion;
    /**
     * Preset number (1–5) that the typed name will be saved into.
     */
    private int inputPreset;
    /**
     * Preset number whose Delete was clicked once; a second click on the same preset deletes it.
     * The value is −1 when nothing is pending.
     */
    private int confirmDelete = -1;
    private int tab;                           // 0 HUD, 1 Shortcuts, 2 Spells/Items

    // ── hit-test region ids ────────────────────────────────
    private static final int B_TAB = 2, B_SCALE_MINUS = 3, B_SCALE_PLUS = 4, B_OPACITY_MINUS = 5,
            B_OPACITY_PLUS = 6, B_EXTRA_MINUS = 7, B_EXTRA_PLUS = 8, B_LOCK = 9, B_PRESET_SAVE = 10,
            B_PRESET_LOAD = 11, B_PRESET_DELETE = 12, B_RESET = 13, B_KEY = 14, B_CLEAR_SPELL = 15,
            B_CLEAR_HP = 16, B_CLEAR_MANA = 17, B_CLEAR_RUNE = 18, B_CLEAR_EXTRA = 19,
            B_CAP_CLEAR = 20, B_CAP_CANCEL = 21, B_NAME_SAVE = 22, B_NAME_CANCEL = 23,
            B_VIEW_MINUS = 24, B_VIEW_PLUS = 25, B_JOYSTICK = 26, B_EDIT_HUD = 27,
            B_CLEAR_FIXED = 28;

    ControlsPanel(MainGameScreen screen) {
        this.screen = screen;
    }

    /**
     * Returns the live object. Edits made through it are only sent if changed() is called
     * afterwards.
     */
    ControlsConfig cfg() {
        return cfg;
    }

    boolean isLoaded() {
        return loaded;
    }

    // ── request / state exchange ───────────────────────────
    /** Key bindings are stored per platform: 1 on Android, 0 otherwise. */
    private int platform() {
        return screen.onAndroid() ? 1 : 0;
    }

    /**
     * Each request carries the platform so the server answers with the matching binding set.
     */
    private NetworkHelper.ControlsRequestPacket requestPacket() {
        NetworkHelper.ControlsRequestPacket r = new NetworkHelper.ControlsRequestPacket();
        r.platform = platform();
        return r;
    }

    /**
     * Clearing loaded shows the loading text and lets flush retry every 3 s. When the reply
     * arrives it is accepted regardless of dirty, and dirty is then cleared, so edits made before
     * the reply are dropped.
     */
    void request() {
        loaded = false;
        retryAt = System.currentTimeMillis() + 3000;
        screen.sendToServer(requestPacket());
    }

    /**
     * Applies a controls state packet. Returns false for any other packet type
     * so the caller keeps dispatching.
     */
    boolean onPacket(Object o) {
        // Returning false lets the caller pass the packet on to other handlers.
        if (!(o instanceof NetworkHelper.ControlsStatePacket)) return false;
        NetworkHelper.ControlsStatePacket c = (NetworkHelper.ControlsStatePacket) o;
        // Accepts the config on the first load, or when no local edits are pending. Example:
        // loaded=true and dirty=true keeps the local cfg, but the preset names and message below
        // are still applied.
        if (c.config != null && (!loaded || !dirty)) {
            // Pad arrays of a differently sized saved config with this client's defaults.
            cfg = fitToClient(c.config);
            // In the other accepting case dirty is already false, so this only matters on first
            // load.
            if (!loaded) dirty = false;
        }
        // A null list keeps the current names, so a reply without names leaves the preset rows
        // unchanged.
        if (c.presetNames != null) presetNames = c.presetNames;
        if (c.message != null && !c.message.isEmpty()) screen.systemMessage(c.message);
        // onControlsLoaded fires once per request cycle, on the first state after request cleared
        // loaded.
        if (!loaded) { loaded = true; screen.onControlsLoaded(); }
        return true;
    }

    /**
     * Copies each saved array whose length differs from this client's into a
     * fresh default-filled one; missing arrays take the defaults.
     */
    static ControlsConfig fitToClient(ControlsConfig c) {
        // Mutates c in place and returns it. Only the arrays listed here are resized; every other
        // field is taken as sent.
        ControlsConfig d = ControlsConfig.defaults();
        c.keys = fit(c.keys, d.keys);
        c.slotType = fit(c.slotType, d.slotType);
        c.slotId = fit(c.slotId, d.slotId);
        c.elemX = fit(c.elemX, d.elemX);
        c.elemY = fit(c.elemY, d.elemY);
        c.elemScale = fit(c.elemScale, d.elemScale);
        c.elemAlpha = fit(c.elemAlpha, d.elemAlpha);
        return c;
    }

    /**
     * Example: a saved length of 6 against a default length of 8 copies the 6 saved values and
     * keeps the last 2 defaults. A saved length of 10 is cut to 8. When the lengths already match,
     * the same array is returned without a copy.
     */
    private static int[] fit(int[] a, int[] def) {
        if (a == null) return def;
        if (a.length == def.length) return a;
        int[] b = def.clone();
        System.arraycopy(a, 0, b, 0, Math.min(a.length, b.length));
        return b;
    }

    /**
     * Same padding and truncation as the int version, applied to float arrays.
     */
    private static float[] fit(float[] a, float[] def) {
        if (a == null) return def;
        if (a.length == def.length) return a;
        float[] b = def.clone();
        System.arraycopy(a, 0, b, 0, Math.min(a.length, b.length));
        return b;
    }

    /**
     * Each call restarts the 600 ms wait. Five clicks 100 ms apart produce one save, 600 ms after
     * the last click.
     */
    void changed() {
        dirty = true;
        sendAt = System.currentTimeMillis() + 600;
    }

    /**
     * Checks the clock itself, so it can be called at any rate. It either re-requests while
     * unloaded or sends one save once the debounce deadline has passed.
     */
    void flush() {
        // Keep asking for the config until it has arrived.
        if (!loaded && System.currentTimeMillis() >= retryAt) {
            retryAt = System.currentTimeMillis() + 3000;
            screen.sendToServer(requestPacket());
        }
        // Nothing is sent before the config has loaded, so an early default config cannot
        // overwrite the saved one.
        if (!dirty || !loaded || System.currentTimeMillis() < sendAt) return;
        NetworkHelper.ControlsSavePacket s = new NetworkHelper.ControlsSavePacket();
        s.platform = platform();
        // Action 0 is a plain save; presetAction sends 1 to save under a name, 2 to load and 3 to
        // delete, as click uses them.
        s.action = 0;
        s.config = cfg;
        screen.sendToServer(s);
        dirty = false;
    }

    /**
     * flush first sends any plain save already due. The preset packet also carries the current
     * cfg, so dirty is cleared afterwards. That lets onPacket accept the config the server
     * returns, for example after a load.
     */
    private void presetAction(int action, int preset, String name) {
        flush();
        NetworkHelper.ControlsSavePacket s = new NetworkHelper.ControlsSavePacket();
        s.platform = platform();
        s.action = action;
        s.preset = preset;
        s.name = name;
        s.config = cfg;
        screen.sendToServer(s);
        dirty = false;
    }

    // ── bindings ───────────────────────────────────────────
    /** Ctrl/Shift/Alt as captured into bindings (bit 16+). */
    static int heldMods() {
        // A binding combo is the key code in the low 16 bits plus these modifier bits. Example:
        // Ctrl+Shift+Q is Keys.Q | 0x30000.
        int m = 0;
        if (Gdx.input.isKeyPressed(Input.Keys.CONTROL_LEFT) || Gdx.input.isKeyPressed(Input.Keys.CONTROL_RIGHT)) m |= 1 << 16;
        if (Gdx.input.isKeyPressed(Input.Keys.SHIFT_LEFT) || Gdx.input.isKeyPressed(Input.Keys.SHIFT_RIGHT)) m |= 1 << 17;
        if (Gdx.input.isKeyPressed(Input.Keys.ALT_LEFT) || Gdx.input.isKeyPressed(Input.Keys.ALT_RIGHT)) m |= 1 << 18;
        return m;
    }

    /** True on the frame a binding of the action is pressed with exactly its modifiers held. */
    boolean justPressed(int action) {
        // Returns false while a capture or name modal is open, so the keys pressed there do not
        // trigger actions.
        if (capturing >= 0 || input != null) return false; // no game input while binding/typing
        int mods = heldMods();
        for (int s = 0; s < 2; s++) {
            int k = cfg.keys[2 * action + s];
            // Modifiers must match exactly: a Ctrl+1 binding does not fire while Ctrl+Shift is
            // held, and a plain 1 does not fire while Ctrl is held.
            if (k == 0 || (k & 0xFFFF0000) != mods) continue;
            int key = k & 0xFFFF;
            // Codes of 1000 and above are mouse buttons stored as button + 1000.
            if (key >= 1000 ? Gdx.input.isButtonJustPressed(key - 1000) : Gdx.input.isKeyJustPressed(key)) return true;
        }
        return false;
    }

    /** True while a binding of the action is held; extra modifiers are allowed. */
    boolean held(int action) {
        // Unlike justPressed, this does not check for an open capture or name modal.
        int mods = heldMods();
        for (int s = 0; s < 2; s++) {
            int k = cfg.keys[2 * action + s];
            if (k == 0) continue;
            int mod = k & 0xFFFF0000;
            // Example: a Shift+W binding holds while Ctrl+Shift is down, and a plain W holds under
            // any modifiers.
            if ((mods & mod) != mod) continue; // configured modifiers must be held
            int key = k & 0xFFFF;
            if (key >= 1000 ? Gdx.input.isButtonPressed(key - 1000) : Gdx.input.isKeyPressed(key)) return true;
        }
        return false;
    }

    boolean heldExact(int action) { return heldExact(action, false); }

    /**
     * True while a binding of the action is held with exactly its modifiers.
     * With {@code walking} set, only arrow-key bindings count.
     */
    private boolean heldExact(int action, boolean walking) {
        // Same modal guard and exact-modifier rule as justPressed, but checks whether the key is
        // held rather than just pressed.
        if (capturing >= 0 || input != null) return false;
        int mods = heldMods();
        for (int s = 0; s < 2; s++) {
            int k = cfg.keys[2 * action + s];
            if (k == 0 || (k & 0xFFFF0000) != mods) continue;
            int key = k & 0xFFFF;
            // Strict walking ignores non-arrow bindings, so a walk_up bound to W does not count
            // when walking is true.
            if (walking && key != Input.Keys.UP && key != Input.Keys.DOWN
                    && key != Input.Keys.LEFT && key != Input.Keys.RIGHT) continue;
            if (key >= 1000 ? Gdx.input.isButtonPressed(key - 1000) : Gdx.input.isKeyPressed(key)) return true;
        }
        return false;
    }

    /** 8-way walk directions (x, y); indices 4..7 are the diagonal walk actions. */
    private static final int[][] WALK_DIRS = {
            {0, 1}, {0, -1}, {-1, 0}, {1, 0},
            {-1, 1}, {1, 1}, {-1, -1}, {1, -1}
    };

    /**
     * Set from outside and returned as-is by walkDirection; null means the joystick gives no
     * input.
     */
    private int[] joystickDir;
    /**
     * Reused for straight-axis results, so a caller must not keep the returned array across calls.
     */
    private final int[] walkBuf = new int[2];

    void setJoystickDir(int[] joystickDir) {
        this.joystickDir = joystickDir;
    }

    /** Joystick first, then the diagonal walk actions, then the four straight ones. */
    int[] walkDirection(boolean strict) {
        int[] joystick = joystickDir;
        // The joystick wins only while no capture or name modal is open. Otherwise the heldExact
        // checks below also return false and the result is null.
        if (joystick != null && capturing < 0 && input == null) return joystick;

        // Tests actions 27 down to 24 (down-right, down-left, up-right, up-left). For example, i=7
        // checks action 27 and returns {1,-1}.
        for (int i = 7; i >= 4; i--) {
            if (heldExact(20 + i, strict)) return WALK_DIRS[i];
        }
        // Up beats down, and left beats right, when both keys of an axis are held.
        int y = heldExact(20, strict) ? 1 : heldExact(21, strict) ? -1 : 0;
        int x = heldExact(22, strict) ? -1 : heldExact(23, strict) ? 1 : 0;
        // One axis at a time: vertical wins.
        if (x != 0 && y != 0) x = 0;
        if (x == 0 && y == 0) return null;
        int[] walkBuf = this.walkBuf;
        walkBuf[0] = x; walkBuf[1] = y;
        return walkBuf;
    }

    /**
     * Builds labels such as "CTRL+SHIFT+F1". Mouse buttons are numbered from 1, so code 1000 shows
     * as "Mouse 1" and 1002 (the middle button) as "Mouse 3".
     */
    static String keyName(int combo) {
        if (combo == 0) return "-";
        StringBuilder sb = new StringBuilder();
        if ((combo & 0x10000) != 0) sb.append("CTRL+");
        if ((combo & 0x20000) != 0) sb.append("SHIFT+");
        if ((combo & 0x40000) != 0) sb.append("ALT+");
        int key = combo & 0xFFFF;
        if (key >= 1000) {
            String m = "Mouse " + (key - 999);
            if (key == 1002) m = "Mouse 3";
            else if (key == 1003) m = "Mouse 4";
            else if (key == 1004) m = "Mouse 5";
            sb.append(m);
        } else {
            // Unknown key codes show as "?".
            String n = Input.Keys.toString(key);
            sb.append(n == null ? "?" : n.toUpperCase());
        }
        return sb.toString();
    }

    /** Compact label of the action's first bound key ({@code C+3}, {@code A+H}) for HUD pads. */
    String shortKey(int action) {
        // Uses the first binding if it is set, otherwise the second.
        int key = cfg.keys[action * 2];
        if (key == 0) key = cfg.keys[action * 2 + 1];
        if (key == 0) return "";
        // Resized when the keys array is longer than the cache covers, for example after a larger
        // config arrives.
        if (shortCache == null || shortCache.length * 2 < cfg.keys.length) {
            shortCache = new String[cfg.keys.length / 2 + 1];
            shortCacheKey = new int[shortCache.length];
        }
        String cached = shortCache[action];
        // The cached label is reused only while the combo it was built from is unchanged.
        if (cached != null && shortCacheKey[action] == key) return cached;
        String full = keyName(key);
        shortCacheKey[action] = key;
        // Example: "CTRL+SHIFT+3" becomes "C+S+3", and "Mouse 4" becomes "M4".
        return shortCache[action] = full.replace("CTRL+", "C+").replace("SHIFT+", "S+").replace("ALT+", "A+").replace("Mouse ", "M");
    }

    private String[] shortCache;
    private int[] shortCacheKey;

    /**
     * Caches labels per binding index for the shortcuts table. The cache is resized when the keys
     * array grows.
     */
    private String keyNameCached(int idx) {
        if (keyNameCache == null || keyNameCache.length < cfg.keys.length) {
            keyNameCache = new String[cfg.keys.length];
            keyNameKey = new int[cfg.keys.length];
        }
        int k = cfg.keys[idx];
        if (keyNameCache[idx] == null || keyNameKey[idx] != k) {
            keyNameKey[idx] = k;
            keyNameCache[idx] = keyName(k);
        }
        return keyNameCache[idx];
    }

    // ── controls panel ─────────────────────────────────────
    boolean capturing() { return capturing >= 0 || input != null; }
    boolean typingText() { return input != null; }

    /**
     * Out-of-range indices are ignored and leave the capture closed.
     */
    void startCapture(int idx) {
        if (idx < 0 || idx >= cfg.keys.length) return;
        capturing = idx;
    }

    /** The binding index being recaptured, or −1. */
    int capturingIndex() { return capturing; }
    String keyLabel(int idx) { return keyNameCached(idx); }

    /** Drops capture, preset-name and delete-confirm state. */
    void reset() { capturing = -1; input = null; confirmDelete = -1; }

    /**
     * Returns true when capture or the name modal consumed the key, so the caller should not treat
     * it as game input.
     */
    boolean keyDown(int code) {
        if (capturing >= 0) {
            // A lone modifier keeps the capture open. The modifiers are read with heldMods when
            // the main key arrives.
            if (modifier(code)) return true; // wait for the real key
            if (code == Input.Keys.ESCAPE) capturing = -1;
            else if (reserved(code)) screen.systemMessage(T.t("controls.key_reserved"));
            else {
                // DEL and FORWARD_DEL clear the binding (combo 0). Any other key is stored
                // together with the modifiers currently held.
                int combo = code == Input.Keys.FORWARD_DEL || code == Input.Keys.DEL ? 0 : (code | heldMods());
                setKey(capturing, combo);
                capturing = -1;
            }
            return true;
        }
        if (input != null) {
            // Enter saves under the trimmed name through preset action 1, even when the name is
            // empty.
            if (code == Input.Keys.ENTER) {
                String name = input.toString().trim();
                input = null;
                presetAction(1, inputPreset, name);
            } else if (code == Input.Keys.ESCAPE) input = null;
            else if (code == Input.Keys.BACKSPACE && input.length() > 0) { input.setLength(input.length() - 1); inputVersion++; }
            // While typing, every other key is swallowed. Characters arrive through keyTyped.
            return true;
        }
        return false;
    }

    /**
     * Accepts only ASCII letters, digits, space, '-' and '_', up to 20 characters. Rejected
     * characters are still consumed.
     */
    boolean keyTyped(char c) {
        if (input == null) return false;
        if ((Character.isLetterOrDigit(c) || c == ' ' || c == '-' || c == '_') && c < 127 && input.length() < 20) {
            input.append(c);
            inputVersion++;
        }
        return true;
    }

    /**
     * Left and right buttons are not in this list, so clicking the modal's own buttons never
     * becomes a binding.
     */
    private static final int[] CAPTURE_BUTTONS = {
            Input.Buttons.MIDDLE, Input.Buttons.BACK, Input.Buttons.FORWARD};
    /** Binds a just-pressed middle/back/forward mouse button while capturing. */
    void pollMouseCapture() {
        if (capturing < 0) return;
        for (int b : CAPTURE_BUTTONS) {
            if (Gdx.input.isButtonJustPressed(b)) {
                // Stored like keys: button + 1000 with the held modifier bits.
                setKey(capturing, (b + 1000) | heldMods());
                capturing = -1;
                return;
            }
        }
    }

    private static boolean modifier(int c) {
        return c == Input.Keys.CONTROL_LEFT || c == Input.Keys.CONTROL_RIGHT
                || c == Input.Keys.SHIFT_LEFT || c == Input.Keys.SHIFT_RIGHT
                || c == Input.Keys.ALT_LEFT || c == Input.Keys.ALT_RIGHT;
    }

    /**
     * Pressing one of these keys during capture only shows a message and leaves the capture open.
     * ESC is checked earlier in keyDown, so it cancels instead.
     */
    private static boolean reserved(int c) {
        return c == Input.Keys.ENTER || c == Input.Keys.NUMPAD_ENTER || c == Input.Keys.F3
                || c == Input.Keys.TAB || c == Input.Keys.ESCAPE;
    }

    /**
     * Keeps each combo on at most one binding. Example: if Ctrl+1 is on spell1 and is captured for
     * hp, spell1's binding is zeroed and a message names spell1. When the other slot of the same
     * action held the combo, it is cleared silently.
     */
    private void setKey(int idx, int combo) {
        if (combo != 0) { // at most one binding per key
            for (int k = 0; k < cfg.keys.length; k++) {
                if (k != idx && cfg.keys[k] == combo) {
                    cfg.keys[k] = 0;
                    int actionIndex = k / 2;
                    if (actionIndex != idx / 2) {
                        screen.systemMessage(T.f("controls.key_moved", keyName(combo), actionName(actionIndex)));
                    }
                }
            }
        }
        cfg.keys[idx] = combo;
        changed();
    }

    /** ESC: close the innermost capture/modal. Returns whether consumed. */
    boolean escape() {
        // Closes the key capture first, then the name input, then a pending delete confirmation.
        if (capturing >= 0) { capturing = -1; return true; }
        if (input != null) { input = null; return true; }
        if (confirmDelete >= 0) { confirmDelete = -1; return true; }
        return false;
    }

    /**
     * Region lists are reset each frame, so handleClick only sees controls drawn in the latest
     * render.
     */
    void render() {
        regions.count = 0;
        modalRegions.count = 0;
        screen.uiPanel(PX, PY, PW, PH);
        float y = screen.uiPanelTitle(PX, PY + PH, PW, T.t("title.controls"));

        for (int i = 0; i < TABS.length; i++) {
            // Tabs are 180 wide and spaced 190 apart; each region's arg is the tab index.
            float tx = LX + i * 190;
            screen.uiTabButton(tx, y - 40, 180, 32, T.t(TABS[i]), tab == i, 13);
            regions.add(tx, y - 40, 180, 32, B_TAB, i);
        }
        float by = y - 62;
        switch (tab) {
            case 0:
                renderHud(by);
                renderPresets(RX, by);
                break;
            case 1: renderKeys(by); break;
            default: renderSlots(by); break;
        }
        if (!loaded) screen.uiTextC(T.t("controls.loading"), 640, 38, 11, 400, DIM, 1f);

        if (capturing >= 0) {
            // The title is rebuilt only when the action being captured changes.
            if (tCapTitle.stale(capturing / 2)) tCapTitle.text = T.f("controls.shortcut_title", actionName(capturing / 2));
            modal(460, 150, tCapTitle.text);
            screen.uiTextC(T.t("controls.press_key"), 640, 366, 12, 420, Color.WHITE, 1f);
            screen.uiTextC(T.t("controls.press_mouse"), 640, 344, 11, 430, DIM, 1f);
            modalButton(510, 296, 120, T.t("controls.clear"), B_CAP_CLEAR);
            modalButton(650, 296, 120, T.t("controls.cancel"), B_CAP_CANCEL);
        } else if (input != null) {
            modal(420, 170, T.t("controls.preset_name"));
            box(470, 340, 340, 34);
            // The cursor blinks 500 ms on and 500 ms off. The text is rebuilt when either the
            // input version or the cursor phase changes.
            boolean cursor = System.currentTimeMillis() % 1000 < 500;
            if (tInput.stale(inputVersion, cursor ? 1L : 0L)) tInput.text = input + (cursor ? "|" : "");
            screen.uiText(tInput.text, 480, 364, 14, 320, Color.WHITE, 1f);
            screen.uiTextC(T.t("controls.enter_save"), 640, 314, 11, 380, DIM, 1f);
            modalButton(510, 270, 120, T.t("controls.save"), B_NAME_SAVE);
            modalButton(650, 270, 120, T.t("controls.cancel"), B_NAME_CANCEL);
        }
    }

    /**
     * Lays out rows downward from y, since y grows upward in this UI space.
     */
    private void renderHud(float y) {
        screen.uiText("HUD", LX, y, 15, LW, GOLD, 1f);
        y -= 46;
        // Shown as whole percents; for example, a hudScale of 1.1 shows as "110%".
        int scalePct = Math.round(cfg.hudScale * 100);
        int opacityPct = Math.round(cfg.hudOpacity * 100);
        if (tScale.stale(scalePct)) tScale.text = scalePct + "%";
        if (tOpacity.stale(opacityPct)) tOpacity.text = opacityPct + "%";
        if (tExtra.stale(cfg.extraSlots)) tExtra.text = String.valueOf(cfg.extraSlots);
        stepper(y, T.t("controls.button_size"), tScale.text, B_SCALE_MINUS, B_SCALE_PLUS);
        y -= 40;
        stepper(y, T.t("controls.opacity"), tOpacity.text, B_OPACITY_MINUS, B_OPACITY_PLUS);
        y -= 40;
        stepper(y, T.t("controls.view"), viewName(), B_VIEW_MINUS, B_VIEW_PLUS);
        y -= 40;
        stepper(y, T.t("controls.extra_slots"), tExtra.text, B_EXTRA_MINUS, B_EXTRA_PLUS);

        y -= 38;
        screen.uiToggle(LX, y, 18, 18, cfg.lockButton);
        screen.uiText(T.t("controls.show_lock"), LX + 26, y + 14, 11, LW - 30, TXT, 1f);
        regions.add(LX, y, LW, 20, B_LOCK, 0);

        // The value returned by the wrapped help text sets where the joystick toggle goes, so
        // longer help pushes it down.
        y = screen.uiTextWrapped(T.t("controls.lock_help"), LX, y - 24, 11, LW, DIM, 14, 6) - 20;
        screen.uiToggle(LX, y, 18, 18, cfg.joystick);
        screen.uiText(T.t("controls.joystick"), LX + 26, y + 14, 11, LW - 30, TXT, 1f);
        regions.add(LX, y, LW, 20, B_JOYSTICK, 0);
        float helpY = y - 20;
        helpY = screen.uiTextWrapped(T.t("controls.joystick_help"), LX, helpY, 11, LW, DIM, 14, 3);

        // The Edit HUD button sits at a fixed y of 42. Its help text starts no higher than 108, or
        // lower if the joystick help runs further down.
        button(LX, 42, 170, 34, T.t("controls.edit_hud"), B_EDIT_HUD, 0);
        screen.uiTextWrapped(T.t("controls.edit_hud_help"), LX, Math.min(helpY - 4, 108), 10, LW, DIM, 13, 2);
    }

    private String viewName() {
        // Clamps the effective tier into VIEW_NAMES so a bad value still shows a label.
        int eff = Math.max(0, Math.min(ControlsConfig.VIEW_NAMES.length - 1, screen.effectiveViewRange(cfg.viewRange)));
        String name = eff < VIEW_IDS.length ? T.t(VIEW_IDS[eff]) : ControlsConfig.VIEW_NAMES[eff];
        // Marks the label as the maximum when the next tier is not available.
        boolean more = eff + 1 < ControlsConfig.VIEW_ZOOM.length && screen.viewModeAvailable(eff + 1);
        // A max suffix is added when the next tier exists but is unavailable. Example: at tier 1
        // with tier 2 unavailable, the label is the tier-1 name plus the max text. The last tier
        // never gets the suffix.
        return more || eff == ControlsConfig.VIEW_ZOOM.length - 1
                ? name : name + " " + T.t("controls.view_max");
    }
    private static final String[] VIEW_IDS = {"controls.view_normal", "controls.view_far", "controls.view_farthest"};

    /**
     * Draws a label, a "-" button, the centred value and a "+" button on one row, with the ids
     * given for the two buttons.
     */
    private void stepper(float y, String label, String value, int down, int up) {
        screen.uiText(label, LX, y + 22, 12, LW - 210, TXT, 1f);
        button(LX + 176, y, 44, 30, "-", down, 0);
        screen.uiTextC(value, LX + 277, y + 15, 13, 104, Color.WHITE, 1f);
        button(LX + 334, y, 44, 30, "+", up, 0);
    }

    /**
     * Takes a 1-based preset number. Returns null when the array is too short or the slot is
     * empty.
     */
    private String presetName(int i) {
        return presetNames != null && presetNames.length >= i ? presetNames[i - 1] : null;
    }

    private void renderPresets(float x, float y) {
        screen.uiText(T.t("controls.presets"), x, y, 15, LW, GOLD, 1f);
        screen.uiText(T.t("controls.presets_help"), x, y - 20, 10, 400, DIM, 1f);
        float ry = y - 64;
        // Save is always offered. Load and Delete appear only for named presets.
        for (int i = 1; i <= 5; i++) {
            String name = presetName(i);
            box(x, ry, 200, 30);
            screen.uiText(name != null ? name : T.t("controls.empty_preset"), x + 8, ry + 21, 11, 188, name != null ? Color.WHITE : DIM, 1f);
            button(x + 208, ry, 90, 30, T.t("controls.save"), B_PRESET_SAVE, i);
            if (name != null) {
                button(x + 306, ry, 90, 30, T.t("controls.load"), B_PRESET_LOAD, i);
                // After the first Delete click, the label changes to the confirm text until the
                // second click or a cancel.
                button(x + 404, ry, 90, 30, T.t(confirmDelete == i ? "controls.sure" : "controls.delete"), B_PRESET_DELETE, i);
            }
            ry -= 36;
        }
        button(x, ry - 14, 170, 26, T.t("controls.reset"), B_RESET, 0);
    }

    private void renderKeys(float y) {
        screen.uiText(T.t("controls.shortcuts"), LX, y, 15, PW - 40, GOLD, 1f);
        screen.uiText(T.t("controls.shortcuts_help"), LX + 160, y - 3, 10, PW - 560, DIM, 1f);
        y -= 34;
        // Extra-slot actions beyond the configured count (at least one) get no row.
        int rows = 0;
        // There are 34 actions, and the extra-slot actions 7–14 show only max(1, extraSlots) rows.
        // Example: extraSlots=3 skips actions 10–14, which leaves 29 rows.
        for (int a = 0; a < 34; a++) {
            if (a >= 7 && a < 15 && a - 7 >= Math.max(1, cfg.extraSlots)) continue;
            rows++;
        }
        // Shares the remaining height among the rows, capped at 21.5 px each.
        float rowH = Math.min(21.5f, (y - 34) / rows);
        for (int a = 0; a < 34; a++) {
            if (a >= 7 && a < 15 && a - 7 >= Math.max(1, cfg.extraSlots)) continue;
            // Even action numbers get a faint band so that rows alternate.
            if ((a & 1) == 0) screen.uiFill(LX, y - 3, PW - 40, rowH, 1, 1, 1, 0.03f);
            screen.uiText(actionName(a), LX + 6, y + 13, 11, 696, TXT, 1f);
            for (int s = 0; s < 2; s++) {
                // Column s shows binding s of action a, and its region's arg is that binding
                // index.
                int idx = a * 2 + s;
                boolean cap = capturing == idx;
                float bx = s == 0 ? 768 : 1000;
                box(bx, y - 1, 220, rowH - 3);
                screen.uiTextC(cap ? "..." : keyNameCached(idx), bx + 110, y + 8, 10, 212,
                        cap ? GOLD : (cfg.keys[idx] != 0 ? Color.WHITE : DIM), 1f);
                regions.add(bx, y - 1, 220, rowH - 3, B_KEY, idx);
            }
            y -= rowH;
        }
    }

    /** Slot-row layout, set by renderSlots and used by slotRow. */
    private float slotRowH;
    private float slotColW;
    private float slotX0;
    private float slotY0;
    private int slotPerCol;

    private void renderSlots(float y) {
        screen.uiText(T.t("controls.hud_slots"), LX, y, 15, PW - 40, GOLD, 1f);
        screen.uiText(T.t("controls.slots_help"), LX + 160, y - 3, 10, PW - 440, DIM, 1f);
        y -= 42;
        slotRowH = 40f;
        slotColW = 570;
        slotX0 = LX;
        slotY0 = y;
        // Number of rows that fit between y and 68, at least one. Example: y=400 gives
        // floor(332/40)+1 = 9 rows per column. Later rows wrap into a second column 590 px to the
        // right.
        slotPerCol = (int) Math.max(1, Math.floor((y - 68) / slotRowH) + 1);
        int i = 0;
        for (int k = 0; k < 4; k++) {
            // Content in a fixed slot takes precedence over the spell-book slot for spells 0–3.
            if (cfg.fixedType[k] != 0) fixedRow(i++, k, k);
            else {
                // A slot value above 0 means a spell is assigned, and only then does the row get
                // an icon, a name and a Clear button.
                int spellSlot = screen.game().spellBook.slot(k);
                NetworkHelper.SpellInfo sp = spellSlot > 0 ? screen.game().spellBook.get(spellSlot) : null;
                slotRow(i++, actionName(k), spellSlot > 0 ? com.renrarel.client.ui.Regions.of(screen.spellIcon(spellSlot)) : null,
                        sp != null ? sp.name : null, k, spellSlot > 0 ? B_CLEAR_SPELL : 0, k);
            }
        }
        // Slots 4–6 (hp, mana, rune) likewise show fixed content first, falling back to their
        // potion or rune template.
        if (cfg.fixedType[4] != 0) fixedRow(i++, 4, 4);
        else itemRow(i++, actionName(4), cfg.hpTpl, T.t("controls.auto_potion"), 4, B_CLEAR_HP, 0);
        if (cfg.fixedType[5] != 0) fixedRow(i++, 5, 5);
        else itemRow(i++, actionName(5), cfg.manaTpl, T.t("controls.auto_potion"), 5, B_CLEAR_MANA, 0);
        if (cfg.fixedType[6] != 0) fixedRow(i++, 6, 6);
        else itemRow(i++, actionName(6), cfg.runeTpl, null, 6, B_CLEAR_RUNE, 0);
        // Shows at most 8 extra slots, matching the stepper limit in click.
        for (int s = 0; s < cfg.extraSlots && s < 8; s++) {
            if (cfg.slotType[s] != 0) {
                slotRow(i++, actionName(7 + s), screen.slotContentIcon(cfg.slotType[s], cfg.slotId[s]),
                        screen.slotContentName(cfg.slotType[s], cfg.slotId[s]), 7 + s, B_CLEAR_EXTRA, s);
            } else {
                slotRow(i++, actionName(7 + s), null, null, 7 + s, 0, s);
            }
        }
        if (cfg.extraSlots == 0) {
            screen.uiText(T.t("controls.no_extra"), LX, 52, 10, 500, DIM, 1f);
        }
    }

    /** Row for a fixed slot; its Clear button removes the fixed content. */
    private void fixedRow(int i, int action, int slot) {
        // Icon and name come from the fixed type/id pair of that slot.
        int t = cfg.fixedType[slot], id = cfg.fixedId[slot];
        slotRow(i, actionName(action), screen.slotContentIcon(t, id), screen.slotContentName(t, id),
                action, B_CLEAR_FIXED, slot);
    }

    private void slotRow(int i, String label, TextureRegion icon, String name, int action, int clearId, int clearArg) {
        float step = slotRowH;
        float colW = slotColW;
        // Row i goes to column i / slotPerCol and line i % slotPerCol within it.
        float colX = slotX0 + (i / slotPerCol) * (colW + 20);
        float sy = slotY0 - (i % slotPerCol) * step;
        box(colX, sy, colW, step - 6);
        if (icon != null) screen.uiDraw(icon, colX + 4, sy + 2, step - 10, step - 10);
        float tx = colX + step;
        screen.uiText(label, tx, sy + 24, 11, 120, TXT, 1f);
        screen.uiText(name != null ? name : T.t("controls.empty"), tx + 125, sy + 24, 11, colW - step - 125 - 170,
                name != null ? Color.WHITE : DIM, 1f);
        // Shows the action's short key label, or "-" when the action is unbound.
        String sk = shortKey(action);
        screen.uiTextC(sk.isEmpty() ? "-" : sk, colX + colW - 130, sy + 17, 10, 70, GOLD, 1f);
        // A clearId of 0 means there is nothing to clear, so no button is drawn.
        if (clearId != 0) button(colX + colW - 88, sy + 4, 80, step - 14, T.t("controls.clear"), clearId, clearArg);
    }

    /**
     * tpl > 0 shows the template's name, or a numbered fallback when the template is unknown. tpl
     * < 0 shows the empty-slot hint, and 0 shows emptyHint, which becomes the generic empty text
     * when null. Clear is offered only for a nonzero tpl.
     */
    private void itemRow(int i, String label, int tpl, String emptyHint, int clearAction, int clearId, int clearArg) {
        NetworkHelper.ItemTemplate t = tpl > 0 ? screen.game().itemTemplates.get(tpl) : null;
        slotRow(i, label, t != null && t.icon != null ? screen.game().getItemTexture(t.icon) : null,
                t != null ? t.name : tpl > 0 ? T.f("controls.item_n", tpl) : tpl < 0 ? T.t("game2.slot_empty_hint") : emptyHint,
                clearAction, tpl != 0 ? clearId : 0, clearArg);
    }

    /**
     * Nothing is drawn or registered for a zero width or for id 0.
     */
    private void button(float x, float y, float w, float h, String label, int id, int arg) {
        if (w <= 0 || id == 0) return;
        screen.uiTabButton(x, y, w, h, label, false, 12);
        regions.add(x, y, w, h, id, arg);
    }

    private void box(float x, float y, float w, float h) {
        screen.uiFill(x, y, w, h, 0, 0, 0, 0.35f);
        screen.uiFill(x, y + h - 1, w, 1, 1, 1, 1, 0.06f);
    }

    /**
     * Dims the whole 1280x720 screen and centres a w×h panel with its title near the top.
     */
    private void modal(float w, float h, String title) {
        screen.uiFill(0, 0, 1280, 720, 0, 0, 0, 0.55f);
        float y = (720 - h) / 2;
        screen.uiPanel((1280 - w) / 2, y, w, h);
        screen.uiTextC(title, 640, y + h - 26, 15, w - 40, GOLD, 1f);
    }

    /**
     * Registers the button in modalRegions only, so it is the only thing clickable while the modal
     * is open.
     */
    private void modalButton(float cx, float y, float w, String label, int id) {
        screen.uiTabButton(cx, y, w, 30, label, false, 12);
        modalRegions.add(cx, y, w, 30, id, 0);
    }

    // ── click dispatch ─────────────────────────────────────
    boolean handleClick(Vector3 p, boolean longPress) {
        // Covers both capture and name input. Long presses are ignored here, and clicks outside
        // the modal buttons are swallowed.
        if (capturing()) {
            // a modal swallows every click; only its own buttons react
            if (!longPress) for (int i = 0; i < modalRegions.count; i++)
                if (screen.inRect(p, modalRegions.x[i], modalRegions.y[i], modalRegions.w[i], modalRegions.h[i])) {
                    click(modalRegions.id[i], modalRegions.arg[i], false);
                    break;
                }
            return true;
        }
        // A direct hit wins over the touch halo.
        for (int i = regions.count - 1; i >= 0; i--) {
            // Scans in reverse, so where regions overlap, the one drawn later wins.
            if (screen.inRect(p, regions.x[i], regions.y[i], regions.w[i], regions.h[i])) {
                click(regions.id[i], regions.arg[i], longPress);
                return true;
            }
        }
        // Touch halo: nearest control within reach, by box distance.
        if (screen.touchPad() > 0) {
            // Reach is touchPad(). With <=, a tie goes to the later region. A point inside a
            // region has distance 0, but direct hits were already handled above.
            float best = screen.touchPad();
            int hit = -1;
            for (int i = 0; i < regions.count; i++) {
                float d = MainGameScreen.rectDist(p, regions.x[i], regions.y[i], regions.w[i], regions.h[i]);
                if (d <= best) { best = d; hit = i; }
            }
            if (hit >= 0) { click(regions.id[hit], regions.arg[hit], longPress); return true; }
        }
        // A short click that hits nothing cancels a pending delete confirmation.
        if (!longPress) confirmDelete = -1;
        // Clicks inside the panel are swallowed even when they miss every control.
        return screen.inRect(p, PX, PY, PW, PH); // panel area swallowed
    }

    private void click(int id, int arg, boolean longPress) {
        if (longPress) {
            // A long press on a key cell clears that binding. Long presses on other controls do
            // nothing.
            if (id == B_KEY) setKey(arg, 0); // long press clears a binding
            return;
        }
        switch (id) {
            // Switching tabs also drops any pending delete confirmation.
            case B_TAB: tab = arg; confirmDelete = -1; break;
            // Steps of 0.1 are clamped to a range and rounded. Example: 0.7 - 0.1 is 0.59999…,
            // which clamp rounds to 0.6; 1.4 + 0.1 stays 1.4.
            case B_SCALE_MINUS: cfg.hudScale = clamp(cfg.hudScale - 0.1f, 0.6f, 1.4f); changed(); break;
            case B_SCALE_PLUS: cfg.hudScale = clamp(cfg.hudScale + 0.1f, 0.6f, 1.4f); changed(); break;
            case B_OPACITY_MINUS: cfg.hudOpacity = clamp(cfg.hudOpacity - 0.1f, 0.25f, 1f); changed(); break;
            case B_OPACITY_PLUS: cfg.hudOpacity = clamp(cfg.hudOpacity + 0.1f, 0.25f, 1f); changed(); break;
            case B_VIEW_MINUS: {
                // Step down from the effective tier, not the saved value.
                cfg.viewRange = Math.max(0, screen.effectiveViewRange(cfg.viewRange) - 1);
                changed();
                break;
            }
            case B_VIEW_PLUS: {
                int eff = screen.effectiveViewRange(cfg.viewRange);
                // Steps up only when the next tier exists and the screen reports it available;
                // otherwise the click changes nothing.
                if (eff + 1 < ControlsConfig.VIEW_ZOOM.length && screen.viewModeAvailable(eff + 1)) {
                    cfg.viewRange = eff + 1;
                    changed();
                }
                break;
            }
            case B_JOYSTICK: cfg.joystick = !cfg.joystick; changed(); break;
            case B_EDIT_HUD: screen.openHudEditor(); break;
            case B_EXTRA_MINUS: cfg.extraSlots = Math.max(0, cfg.extraSlots - 1); changed(); break;
            case B_EXTRA_PLUS: cfg.extraSlots = Math.min(8, cfg.extraSlots + 1); changed(); break;
            case B_LOCK: cfg.lockButton = !cfg.lockButton; changed(); break;
            case B_RESET: {
                // Keys, HUD settings and extra-slot assignments return to defaults. The potion and
                // rune templates and the fixed slots are copied back into the new config.
                int npc = cfg.hpTpl, mp = cfg.manaTpl, rune = cfg.runeTpl;
                int[] fixedType = cfg.fixedType.clone(), fixedId = cfg.fixedId.clone(); // potion templates and fixed slots survive a reset
                cfg = ControlsConfig.defaults();
                cfg.hpTpl = npc;
                cfg.manaTpl = mp;
                cfg.runeTpl = rune;
                cfg.fixedType = fixedType;
                cfg.fixedId = fixedId;
                changed();
                break;
            }
            // Opens the capture modal for this binding index.
            case B_KEY: capturing = arg; break;
            // The spell slot is cleared through the screen, not in cfg, so changed() is not
            // called.
            case B_CLEAR_SPELL: screen.clearSpellSlot(arg); break;
            case B_CLEAR_FIXED: cfg.fixedType[arg] = 0; cfg.fixedId[arg] = 0; changed(); break;
            case B_CLEAR_HP: cfg.hpTpl = 0; changed(); break;
            case B_CLEAR_MANA: cfg.manaTpl = 0; changed(); break;
            case B_CLEAR_RUNE: cfg.runeTpl = 0; changed(); break;
            case B_CLEAR_EXTRA: cfg.slotType[arg] = 0; cfg.slotId[arg] = 0; changed(); break;
            // Opens the name modal prefilled with the current name, if any. The number is
            // remembered so that Enter or Save saves into this preset.
            case B_PRESET_SAVE:
                String existing = presetName(arg);
                input = new StringBuilder(existing != null ? existing : "");
                inputVersion++;
                inputPreset = arg;
                // Shows the on-screen keyboard for platforms that need it.
                Gdx.input.setOnscreenKeyboardVisible(true);
                break;
            // presetAction clears dirty, so the config the server sends back for the loaded preset
            // is accepted by onPacket.
            case B_PRESET_LOAD: presetAction(2, arg, null); break;
            case B_PRESET_DELETE:
                // The first click only arms the confirmation; a second click on the same preset
                // sends delete action 3.
                if (confirmDelete == arg) { confirmDelete = -1; presetAction(3, arg, null); }
                else confirmDelete = arg;
                break;
            // Clear zeroes the captured binding through setKey, so the change is scheduled for
            // saving.
            case B_CAP_CLEAR: if (capturing >= 0) setKey(capturing, 0); capturing = -1; break;
            case B_CAP_CANCEL: capturing = -1; break;
            case B_NAME_SAVE:
                if (input != null) {
                    String name = input.toString().trim();
                    input = null;
                    presetAction(1, inputPreset, name);
                }
                break;
            case B_NAME_CANCEL: input = null; break;
            default:
                break;
        }
    }

    /**
     * Rounding to two decimals keeps repeated 0.1 steps from drifting. The rounded values also
     * give stable percent labels.
     */
    private static float clamp(float v, float lo, float hi) {
        return Math.round(Math.max(lo, Math.min(hi, v)) * 100f) / 100f;
    }

    /** Flat region list for hit-testing. */
    private static final class Regions {
        int count;
        /**
         * Starts with room for 96 regions and doubles when full. count is reset each frame, so the
         * arrays only grow to the largest frame seen.
         */
        float[] x = new float[96], y = new float[96], w = new float[96], h = new float[96];
        int[] id = new int[96], arg = new int[96];

        void add(float x1, float y1, float w1, float h1, int rid, int rarg) {
            if (count == id.length) {
                int n = count * 2;
                x = Arrays.copyOf(x, n);
                y = Arrays.copyOf(y, n);
                w = Arrays.copyOf(w, n);
                h = Arrays.copyOf(h, n);
                id = Arrays.copyOf(id, n);
                arg = Arrays.copyOf(arg, n);
            }
            x[count] = x1;
            y[count] = y1;
            w[count] = w1;
            h[count] = h1;
            id[count] = rid;
            arg[count] = rarg;
            count++;
        }
    }
}
