/*
 * A menu panel that edits a helper configuration kept on the server. onOpen and flush request the
 * config, and onPacket replaces the local copy unless unsent local edits are pending. Each render
 * draws the controls of the current tab and records a hit rectangle for each one. handleClick
 * finds the topmost rectangle under the pointer, and click changes cfg and calls changed. flush,
 * run each frame, then sends the whole config once the edits have been quiet for 600 ms. keyDown
 * and keyTyped go to hotkey capture or the name modal first, and pollHotkeys acts on the bound
 * keys outside the menus.
 */
package com.renrarel.client.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector3;
import com.renrarel.client.i18n.T;
import com.renrarel.shared.NetworkHelper;
import com.renrarel.shared.models.HelperConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

/**
 * Ravion Helper (menu tab 12): edits the server-side {@link HelperConfig} — healing and potion
 * rows, friend heals, haste, mana training, exercise, the helper hotkeys and the caster presets.
 *
 * <p>Same shape as {@link ControlsPanel}: hit regions rebuilt on every render, key capture with
 * modifiers, edits saved 600 ms after the last change by {@link #flush()}. A left click steps a
 * value forward, a right click back; spell and item boxes cycle through the known choices and "none".
 * Sends HelperRequestPacket / HelperConfigPacket, shows HelperStatsPacket, and hands
 * HelperTargetPacket to {@link MainGameScreen#setHelperTarget(int)}.
 */
class RavionHelperPanel {

    /**
     * PX, PY, PW and PH are the panel rectangle given to uiPanel and inRect. LX and RX are the
     * left and right column x, RH is the row pitch and BH is the height of every box. y grows
     * upward, so each new row goes down by subtracting RH.
     */
    private static final float PX = 40, PY = 22, PW = 1200, PH = 540, LX = 60, RX = 660, RH = 30, BH = 26;
    private static final Color TXT = Color.valueOf("e8e2d0ff"), DIM = Color.valueOf("8a857aff");
    private static final Color GOLD = MainGameScreen.UI_GOLD;
    /**
     * Index i here matches key(i) and setKey(i): 0 target, 1 helper, 2 shooter, 3 preset, 4 target
     * plus shooter. capture uses the same index to pick the modal title.
     */
    private static final String[] KEY_IDS = {"helper.key_target", "helper.key_helper", "helper.key_shooter",
            "helper.key_preset", "helper.key_target_shooter"};

    // ── hit-test region ids ────────────────────────────────
    static final int B_TAB = 1, B_ENABLED = 2, B_HEAL_SPELL = 3, B_HEAL_PCT = 4, B_POTION = 5, B_POTION_PCT = 6,
            B_POTION_MANA = 7, B_MT_ON = 8, B_MT_SPELL = 9, B_MT_PCT = 10, B_EX_ON = 11, B_EX_ITEM = 12,
            B_FRIEND_ON = 13, B_FRIEND_NAME = 14, B_FRIEND_PCT = 15, B_HASTE_ON = 16, B_HASTE_PZ = 17,
            B_HASTE_SPELL = 18, B_KEY = 19, B_PRESET = 20, B_PRESET_NEW = 21, B_PRESET_RENAME = 22,
            B_PRESET_DELETE = 23, B_SPELL = 24, B_SPELL_MANA = 25, B_SPELL_CREATURES = 26, B_SPELL_PRIO = 27,
            B_COMBO = 28, B_RUNE = 29, B_RUNE_CREATURES = 30, B_RUNE_PRIO = 31, B_SHOOTER = 32,
            B_AUTO_TARGET = 33, B_HOTKEY_PRIO = 34, B_STANCE = 35, B_TARGET_MODE = 36;

    /**
     * The owning screen, used for drawing, sending packets, item and spell lookups, and status
     * messages.
     */
    private final MainGameScreen screen;
    private HelperConfig cfg = HelperConfig.defaults();
    /**
     * loaded turns true with the first HelperConfigPacket. dirty marks local edits that flush has
     * not yet sent.
     */
    private boolean loaded, dirty;
    /**
     * sendAt is the save deadline set by changed. retryAt paces config requests until the first
     * load. statsAt paces the counter refresh while the panel renders.
     */
    private long sendAt, retryAt, statsAt;
    private NetworkHelper.HelperStatsPacket stats;
    private boolean casterTab;

    /** Hotkey being captured (0..4), or -1. A non-null input is a name being typed into inputField. */
    private int capture = -1;
    private StringBuilder input;
    private int inputField;      // 0..3 friend rows (SIO, SIO, Gran SIO, Gran SIO), 10 the preset name
    /**
     * Set by the first Delete click and cleared by any other control, a click on empty space, a
     * tab switch or ESC.
     */
    private boolean confirmDelete;

    // Regiões de clique da última renderização: x, y, w, h, id, arg.
    private float[] regions = new float[6 * 128];
    /**
     * Reset to 0 at the start of each render, so only controls drawn in the latest frame can be
     * clicked.
     */
    private int regionCount;

    RavionHelperPanel(MainGameScreen screen) {
        this.screen = screen;
    }

    // ── request / state exchange ───────────────────────────
    private void request(boolean withStats) {
        NetworkHelper.HelperRequestPacket r = new NetworkHelper.HelperRequestPacket();
        r.stats = withStats;
        screen.sendToServer(r);
    }

    /** Asks for the counters (the config comes once and is kept in sync by the saves). */
    void onOpen() {
        // The counters are requested right away, so the periodic refresh in render is pushed 2 s
        // ahead to avoid a second request at once.
        statsAt = System.currentTimeMillis() + 2000;
        request(true);
    }

    /**
     * Returns true when the packet belongs to this panel, so the caller can stop dispatching it.
     */
    boolean onPacket(Object o) {
        if (o instanceof NetworkHelper.HelperConfigPacket) {
            NetworkHelper.HelperConfigPacket c = (NetworkHelper.HelperConfigPacket) o;
            // As in the controls panel: an echo that arrives during the save delay does not undo
            // the edits just made.
            if (c.config != null && (!loaded || !dirty)) {
                // Before the first load this branch runs even when dirty. Edits made before
                // loading are therefore replaced by the server copy and dirty is cleared.
                cfg = c.config.fixShape();
                dirty = false;
            }
            // loaded is set even when an echo is ignored, so a later echo cannot re-apply and
            // overwrite the edits.
            loaded = true;
            // A non-empty message is shown even when the config itself was ignored.
            if (c.message != null && !c.message.isEmpty()) screen.systemMessage(c.message);
            return true;
        }
        if (o instanceof NetworkHelper.HelperStatsPacket) {
            stats = (NetworkHelper.HelperStatsPacket) o;
            return true;
        }
        if (o instanceof NetworkHelper.HelperTargetPacket) {
            screen.setHelperTarget(((NetworkHelper.HelperTargetPacket) o).entityId);
            return true;
        }
        return false;
    }

    HelperConfig cfg() { return cfg; }

    void changed() {
        // Each call moves the deadline. Three clicks 200 ms apart therefore send one packet 600 ms
        // after the third click.
        dirty = true;
        sendAt = System.currentTimeMillis() + 600;
    }

    /** Every frame: asks for the config until it arrives, then sends edits 600 ms after the last one. */
    void flush() {
        long now = System.currentTimeMillis();
        // retryAt starts at 0, so the first flush asks at once. Further requests follow every 3 s
        // until a config arrives.
        if (!loaded && now >= retryAt) {
            retryAt = now + 3000;
            request(false);
        }
        // Edits before the first load are never sent, so defaults can't overwrite the saved config.
        if (!dirty || !loaded || now < sendAt) return;
        NetworkHelper.HelperConfigPacket p = new NetworkHelper.HelperConfigPacket();
        p.config = cfg;
        screen.sendToServer(p);
        // Clearing dirty lets the next HelperConfigPacket echo replace cfg again.
        dirty = false;
    }

    void setCasterTab(boolean caster) {
        casterTab = caster;
        // An armed delete does not carry over into the other tab.
        confirmDelete = false;
    }

    // ── hotkeys ────────────────────────────────────────────
    private static boolean justPressed(int combo) {
        // A combo holds the key code in the low 16 bits and the modifier mask in the high 16, as
        // keyDown builds it. The mask must match the held modifiers exactly, so a Ctrl+F5 binding
        // does not fire on a plain F5. 0 means unbound.
        if (combo == 0 || (combo & 0xFFFF0000) != ControlsPanel.heldMods()) return false;
        return Gdx.input.isKeyJustPressed(combo & 0xFFFF);
    }

    /** Outside the menus: the helper hotkeys toggle the helper, targeting, shooter and the preset. */
    void pollHotkeys() {
        // Skipped while a key is being captured or a name typed, so those keystrokes do not toggle
        // anything.
        if (!loaded || capturing()) return;
        HelperConfig.CasterPreset p = cfg.preset();
        String msg = null;
        // The else-if chain lets at most one hotkey act per frame. If two bindings are pressed
        // together, the helper key wins, then target, shooter, target plus shooter, and preset.
        if (justPressed(cfg.keyHelper)) {
            cfg.enabled = !cfg.enabled;
            msg = T.t(cfg.enabled ? "helper.on" : "helper.off");
        } else if (justPressed(cfg.keyTarget)) {
            p.autoTarget = !p.autoTarget;
            msg = T.t(p.autoTarget ? "helper.target_on" : "helper.target_off");
        } else if (justPressed(cfg.keyShooter)) {
            p.shooter = !p.shooter;
            msg = T.t(p.shooter ? "helper.shooter_on" : "helper.shooter_off");
        } else if (justPressed(cfg.keyTargetShooter)) {
            // Both flags end up equal. If both are on, both turn off. Any other mix, such as
            // target on and shooter off, turns both on.
            boolean on = !(p.autoTarget && p.shooter);
            p.autoTarget = on;
            p.shooter = on;
            msg = T.t(on ? "helper.target_shooter_on" : "helper.target_shooter_off");
        } else if (justPressed(cfg.keyPreset)) {
            // Wraps around: with 3 presets and index 2 active, the next is 0. The delete path
            // never removes the last preset, so the modulus is at least 1.
            cfg.activePreset = (cfg.activePreset + 1) % cfg.presets.size();
            msg = T.f("helper.preset_active", cfg.preset().name);
        }
        // No hotkey was pressed, so there is nothing to show or save.
        if (msg == null) return;
        screen.showStatus(msg, GOLD);
        changed();
    }

    /**
     * Any index above 3 maps to the target plus shooter key, like the default branch in setKey.
     */
    private int key(int i) {
        switch (i) {
            case 0: return cfg.keyTarget;
            case 1: return cfg.keyHelper;
            case 2: return cfg.keyShooter;
            case 3: return cfg.keyPreset;
            default: return cfg.keyTargetShooter;
        }
    }

    private void setKey(int i, int combo) {
        switch (i) {
            case 0: cfg.keyTarget = combo; break;
            case 1: cfg.keyHelper = combo; break;
            case 2: cfg.keyShooter = combo; break;
            case 3: cfg.keyPreset = combo; break;
            default: cfg.keyTargetShooter = combo; break;
        }
        changed();
    }

    // ── keyboard ───────────────────────────────────────────
    boolean capturing() { return capture >= 0 || input != null; }
    boolean typingText() { return input != null; }

    /**
     * Returns true when the key was consumed by capture or by name entry.
     */
    boolean keyDown(int code) {
        if (capture >= 0) {
            // A bare modifier press is swallowed without ending capture, so the user can hold Ctrl
            // or Shift and then press the real key.
            if (code == Input.Keys.CONTROL_LEFT || code == Input.Keys.CONTROL_RIGHT || code == Input.Keys.SHIFT_LEFT
                    || code == Input.Keys.SHIFT_RIGHT || code == Input.Keys.ALT_LEFT || code == Input.Keys.ALT_RIGHT) return true;
            if (code != Input.Keys.ESCAPE) {
                // DEL clears the hotkey; any other key is kept with the modifiers held.
                setKey(capture, code == Input.Keys.DEL || code == Input.Keys.FORWARD_DEL ? 0 : code | ControlsPanel.heldMods());
            }
            // ESC also reaches this line, so it ends capture with the binding unchanged.
            capture = -1;
            return true;
        }
        if (input != null) {
            // Every key is consumed while typing, so keys cannot reach the game. Printable
            // characters arrive through keyTyped instead.
            if (code == Input.Keys.ENTER || code == Input.Keys.NUMPAD_ENTER) commitInput();
            else if (code == Input.Keys.ESCAPE) input = null;
            else if (code == Input.Keys.BACKSPACE && input.length() > 0) input.setLength(input.length() - 1);
            return true;
        }
        return false;
    }

    boolean keyTyped(char c) {
        if (input == null) return false;
        // Names: printable ASCII up to 20 characters; control characters are left to keyDown.
        if (c >= 32 && c < 127 && input.length() < 20) input.append(c);
        return true;
    }

    /**
     * Trims the text and closes the modal before writing the value back, then schedules a save.
     */
    private void commitInput() {
        String text = input.toString().trim();
        input = null;
        if (inputField == 10) {
            // An empty preset name is ignored, keeping the old name.
            if (!text.isEmpty()) cfg.preset().name = text;
        } else if (inputField < HelperConfig.FRIEND_ROWS) {
            // An empty friend name is stored as null, which render shows as the friend_empty
            // placeholder.
            cfg.sioName[inputField] = text.isEmpty() ? null : text;
        } else {
            cfg.granSioName[inputField - HelperConfig.FRIEND_ROWS] = text.isEmpty() ? null : text;
        }
        changed();
    }

    /** ESC: drops the key capture or the name being typed. */
    boolean escape() {
        // ESC first ends capture, then drops the typed name, then disarms delete. It returns false
        // only when none of these was active, so the caller can handle ESC itself.
        if (capture >= 0) { capture = -1; return true; }
        if (input != null) { input = null; return true; }
        if (confirmDelete) { confirmDelete = false; return true; }
        return false;
    }

    // ── choices ────────────────────────────────────────────
    private List<Integer> spells(Predicate<NetworkHelper.SpellInfo> filter) {
        // Only spells that are learned and pass the filter are kept.
        List<NetworkHelper.SpellInfo> list = new ArrayList<>();
        for (NetworkHelper.SpellInfo s : screen.game().spellBook.catalog()) {
            if (screen.game().spellBook.isLearned(s.id) && filter.test(s)) list.add(s);
        }
        // Sorted by level, then by id. Spells at levels 3, 1 and 1 with ids 9, 4 and 2 give the
        // order 2, 4, 9.
        list.sort((a, b) -> a.level != b.level ? Integer.compare(a.level, b.level) : a.id - b.id);
        List<Integer> ids = new ArrayList<>();
        for (NetworkHelper.SpellInfo s : list) ids.add(s.id);
        return ids;
    }

    private List<Integer> items(String type) {
        List<Integer> ids = new ArrayList<>();
        // Types are compared ignoring case, and the result is in ascending id order so the cycle
        // order stays stable.
        for (NetworkHelper.ItemTemplate t : screen.allItemTemplates()) if (type.equalsIgnoreCase(t.type)) ids.add(t.id);
        ids.sort(Integer::compare);
        return ids;
    }

    private static boolean isHaste(NetworkHelper.SpellInfo s) {
        // Matches the spell name against HASTE_SPELLS, ignoring case.
        for (String h : HelperConfig.HASTE_SPELLS) if (h.equalsIgnoreCase(s.name)) return true;
        return false;
    }

    /** Next (dir 1) or previous (dir -1) choice, with 0 ("none") first in the cycle. */
    static int cycle(int current, List<Integer> choices, int dir) {
        // None takes slot 0 and the choices follow. With choices [7, 9] and current 9, dir 1 gives
        // i = 2 and (2+1)%3 = 0, which is none. From 0 with dir -1, indexOf gives -1, so i = 0 and
        // ((-1)%3+3)%3 = 2, which is 9. A current id that is not among the choices counts as none.
        // An empty list always gives 0.
        int n = choices.size() + 1;
        int i = choices.indexOf(current) + 1;
        i = ((i + dir) % n + n) % n;
        return i == 0 ? 0 : choices.get(i - 1);
    }

    /** lo..hi in steps, wrapping at both ends. */
    static int step(int v, int lo, int hi, int by, int dir) {
        // Wraps to the other end instead of clamping. Heal percent 100 plus 5 gives 105, which
        // becomes 5. 5 minus 5 gives 0, which becomes 100. A value off the step grid, such as 97,
        // plus 5 goes past hi and wraps to lo.
        v += by * dir;
        return v > hi ? lo : v < lo ? hi : v;
    }

    private String spellName(int id) {
        NetworkHelper.SpellInfo s = id > 0 ? screen.game().spellBook.get(id) : null;
        // An id of 0 or less shows none. An id missing from the spell book shows "#" followed by
        // the id.
        return id <= 0 ? T.t("helper.none") : s != null ? s.name : "#" + id;
    }

    private String itemName(int id) {
        NetworkHelper.ItemTemplate t = id > 0 ? screen.game().itemTemplates.get(id) : null;
        // Same rules as spellName, using the item templates.
        return id <= 0 ? T.t("helper.none") : t != null ? t.name : "#" + id;
    }

    private int potionKind(int id) {
        NetworkHelper.ItemTemplate t = screen.game().itemTemplates.get(id);
        String en = screen.game().englishName(id);
        // The potion is classified by its English name when one exists, and by the template name
        // otherwise.
        return HelperConfig.potionKind(en != null ? en : t != null ? t.name : null, 0, 0);
    }

    // ── render ─────────────────────────────────────────────
    void render() {
        // Controls drawn later are checked first by handleClick, so draw order sets click
        // priority.
        regionCount = 0;
        long now = System.currentTimeMillis();
        // Counters refresh every 2 s while the tab is shown.
        if (now >= statsAt) { statsAt = now + 2000; request(true); }
        screen.uiPanel(PX, PY, PW, PH);
        // Every control below is placed relative to the y returned under the title.
        float y = screen.uiPanelTitle(PX, PY + PH, PW, T.t("title.helper"));
        button(LX, y - 40, 180, 32, T.t("helper.tab_healing"), !casterTab, B_TAB, 0);
        button(LX + 190, y - 40, 180, 32, T.t("helper.tab_caster"), casterTab, B_TAB, 1);
        toggle(LX + 420, y - 34, cfg.enabled, T.t("helper.enabled"), B_ENABLED, 0);
        if (!loaded) screen.uiText(T.t("helper.loading"), LX + 700, y - 20, 11, 400, DIM, 1f);
        float top = y - 62;
        // Only one tab is drawn, so only its regions exist this frame.
        if (casterTab) renderCaster(top); else renderHealing(top);
        // The modal is drawn last so its overlay covers the panel. Clicks on the covered regions
        // are caught earlier in handleClick.
        if (input != null) {
            // The cursor blinks, on for the first 500 ms of each second.
            boolean cursor = now % 1000 < 500;
            modal(T.t(inputField == 10 ? "helper.preset_name" : "helper.friend_name"));
            screen.uiFill(470, 340, 340, 34, 0, 0, 0, 0.35f);
            screen.uiText(input + (cursor ? "|" : ""), 480, 364, 14, 320, Color.WHITE, 1f);
            screen.uiTextC(T.t("helper.enter_save"), 640, 314, 11, 380, DIM, 1f);
        } else if (capture >= 0) {
            modal(T.t(KEY_IDS[capture]));
            screen.uiTextC(T.t("helper.press_key"), 640, 356, 12, 420, Color.WHITE, 1f);
            screen.uiTextC(T.t("helper.key_clear_hint"), 640, 330, 11, 430, DIM, 1f);
        }
    }

    /**
     * The left column holds heal, potion, mana training and exercise rows. The right column
     * restarts at top for friends, haste and hotkeys.
     */
    private void renderHealing(float top) {
        float y = top;
        header(T.t("helper.healing"), LX, y);
        for (int i = 0; i < HelperConfig.HEAL_ROWS; i++) {
            y -= RH;
            label(T.f("helper.heal_n", i + 1), LX, y);
            box(LX + 110, y, 230, spellName(cfg.healSpell[i]), B_HEAL_SPELL, i);
            box(LX + 350, y, 90, T.f("helper.hp_below", cfg.healPct[i]), B_HEAL_PCT, i);
        }
        y -= RH + 8;
        header(T.t("helper.potions"), LX, y);
        for (int i = 0; i < HelperConfig.POTION_ROWS; i++) {
            y -= RH;
            label(T.f("helper.potion_n", i + 1), LX, y);
            box(LX + 110, y, 230, itemName(cfg.potion[i]), B_POTION, i);
            box(LX + 350, y, 90, cfg.potionPct[i] + "%", B_POTION_PCT, i);
            // Only a potion that fills both bars needs the choice of which bar to watch.
            int kind = cfg.potion[i] > 0 ? potionKind(cfg.potion[i]) : HelperConfig.POTION_HP;
            boolean mana = HelperConfig.potionUsesMana(kind, cfg.potionMana[i]);
            String bar = T.t(mana ? "helper.bar_mana" : "helper.bar_hp");
            if (kind == HelperConfig.POTION_BOTH) box(LX + 450, y, 90, bar, B_POTION_MANA, i);
            else screen.uiText(bar, LX + 456, y + 18, 11, 90, DIM, 1f);
        }
        y -= RH + 8;
        header(T.t("helper.mana_training"), LX, y);
        y -= RH;
        toggle(LX, y + 4, cfg.manaTrainEnabled, "", B_MT_ON, 0);
        box(LX + 110, y, 230, spellName(cfg.manaTrainSpell), B_MT_SPELL, 0);
        box(LX + 350, y, 90, T.f("helper.mana_above", cfg.manaTrainPct), B_MT_PCT, 0);
        y -= RH + 8;
        header(T.t("helper.exercise"), LX, y);
        y -= RH;
        toggle(LX, y + 4, cfg.exerciseEnabled, "", B_EX_ON, 0);
        box(LX + 110, y, 230, itemName(cfg.exerciseItem), B_EX_ITEM, 0);

        y = top;
        header(T.t("helper.friend_heal"), RX, y);
        // The combined index i runs over SIO rows first and then Gran SIO rows. r = i %
        // FRIEND_ROWS picks the slot, and click and commitInput split arg the same way.
        for (int i = 0; i < 2 * HelperConfig.FRIEND_ROWS; i++) {
            y -= RH;
            boolean gran = i >= HelperConfig.FRIEND_ROWS;
            int r = i % HelperConfig.FRIEND_ROWS;
            toggle(RX, y + 4, gran ? cfg.granSioEnabled[r] : cfg.sioEnabled[r], "", B_FRIEND_ON, i);
            label(gran ? HelperConfig.GRAN_SIO : HelperConfig.SIO, RX + 30, y);
            String name = gran ? cfg.granSioName[r] : cfg.sioName[r];
            box(RX + 190, y, 200, name != null ? name : T.t("helper.friend_empty"), B_FRIEND_NAME, i);
            box(RX + 400, y, 90, T.f("helper.hp_below", gran ? cfg.granSioPct[r] : cfg.sioPct[r]), B_FRIEND_PCT, i);
        }
        y -= RH + 8;
        header(T.t("helper.haste"), RX, y);
        y -= RH;
        toggle(RX, y + 4, cfg.hasteEnabled, T.t("helper.on_short"), B_HASTE_ON, 0);
        toggle(RX + 90, y + 4, cfg.hastePz, T.t("helper.haste_pz"), B_HASTE_PZ, 0);
        box(RX + 260, y, 230, spellName(cfg.hasteSpell), B_HASTE_SPELL, 0);
        y -= RH + 8;
        header(T.t("helper.hotkeys"), RX, y);
        for (int i = 0; i < KEY_IDS.length; i++) {
            y -= RH;
            label(T.t(KEY_IDS[i]), RX, y);
            // While this key is being captured, its box shows "..." instead of the bound combo.
            box(RX + 260, y, 230, capture == i ? "..." : ControlsPanel.keyName(key(i)), B_KEY, i);
        }
        if (stats != null) {
            // Whole minutes since sinceMs, which is subtracted from the current time and floored
            // at 0. 150000 ms ago shows 2. A sinceMs of 0 or less shows 0.
            long min = stats.sinceMs > 0 ? Math.max(0, System.currentTimeMillis() - stats.sinceMs) / 60_000 : 0;
            screen.uiText(T.f("helper.stats", stats.attacks, stats.attackSpells, stats.healSpells, stats.friendHeals,
                    stats.potions, stats.runes, stats.hastes, stats.stances, stats.exercise, stats.manaTraining, min),
                    LX, PY + 26, 10, PW - 40, DIM, 1f);
        }
    }

    /**
     * Presets are listed on the left. The active preset is edited in columns starting at x = 460.
     */
    private void renderCaster(float y) {
        float top = y;
        header(T.t("helper.presets"), LX, y);
        for (int i = 0; i < cfg.presets.size(); i++) {
            y -= RH;
            boolean active = i == cfg.activePreset;
            button(LX, y, 340, BH, (i + 1) + ". " + cfg.presets.get(i).name, active, B_PRESET, i);
        }
        // The action row sits below room for MAX_PRESETS rows plus the header, so it stays in
        // place as presets are added or removed.
        y = top - (HelperConfig.MAX_PRESETS + 1) * RH - 8;
        // New is hidden at the limit and Delete when only one preset is left, matching the guards
        // in click.
        if (cfg.presets.size() < HelperConfig.MAX_PRESETS) button(LX, y, 108, BH, T.t("helper.preset_new"), false, B_PRESET_NEW, 0);
        button(LX + 116, y, 108, BH, T.t("helper.preset_rename"), false, B_PRESET_RENAME, 0);
        if (cfg.presets.size() > 1) button(LX + 232, y, 108, BH, T.t(confirmDelete ? "helper.sure" : "helper.preset_delete"), false, B_PRESET_DELETE, 0);

        HelperConfig.CasterPreset p = cfg.preset();
        float x = 460;
        y = top;
        header(T.f("helper.preset_title", p.name), x, y);
        y -= RH;
        label(T.t("helper.col_spell"), x, y);
        label(T.t("helper.col_mana"), x + 300, y);
        label(T.t("helper.col_creatures"), x + 400, y);
        label(T.t("helper.col_priority"), x + 500, y);
        for (int i = 0; i < HelperConfig.SPELL_ROWS; i++) {
            y -= RH;
            // Only the first row has no extra mana threshold rules here. Each row edits spell,
            // minimum mana, minimum creature count and priority at the same index of the preset
            // arrays.
            box(x, y, 290, spellName(p.spell[i]), B_SPELL, i);
            box(x + 300, y, 90, p.spellMana[i] + "%", B_SPELL_MANA, i);
            // Shown as a minimum creature count, which click steps from 1 to MAX_CREATURES.
            box(x + 400, y, 90, "\u2265 " + p.spellCreatures[i], B_SPELL_CREATURES, i);
            box(x + 500, y, 90, String.valueOf(p.spellPriority[i]), B_SPELL_PRIO, i);
        }
        y -= RH;
        toggle(x, y + 4, p.comboInOrder, T.t("helper.combo_in_order"), B_COMBO, 0);
        y -= RH + 4;
        header(T.t("helper.runes"), x, y);
        for (int i = 0; i < HelperConfig.RUNE_ROWS; i++) {
            y -= RH;
            box(x, y, 290, itemName(p.rune[i]), B_RUNE, i);
            // Rune rows leave the mana column empty, so creature count and priority line up with
            // the spell rows.
            box(x + 400, y, 90, "\u2265 " + p.runeCreatures[i], B_RUNE_CREATURES, i);
            box(x + 500, y, 90, String.valueOf(p.runePriority[i]), B_RUNE_PRIO, i);
        }
        y -= RH + 4;
        toggle(x, y + 4, p.shooter, T.t("helper.shooter"), B_SHOOTER, 0);
        toggle(x + 200, y + 4, p.autoTarget, T.t("helper.auto_target"), B_AUTO_TARGET, 0);
        toggle(x + 400, y + 4, p.hotkeyPriority, T.t("helper.hotkey_priority"), B_HOTKEY_PRIO, 0);
        y -= RH;
        label(T.t("helper.stance"), x, y);
        box(x + 150, y, 290, spellName(p.stanceSpell), B_STANCE, 0);
        y -= RH;
        label(T.t("helper.target_mode"), x, y);
        // targetMode indexes TARGET_MODES and TARGET_MODE_TEXT. click keeps it within 0 to
        // TARGET_MODES.length - 1 by wrapping.
        box(x + 150, y, 50, HelperConfig.TARGET_MODES[p.targetMode], B_TARGET_MODE, 0);
        screen.uiText(T.or("helper.target_mode." + p.targetMode, HelperConfig.TARGET_MODE_TEXT[p.targetMode]),
                x + 210, y + 18, 11, 520, DIM, 1f);
        // Drawn where the healing tab draws its counters. Only one tab renders per frame, so they
        // never overlap.
        screen.uiText(T.t("helper.click_hint"), LX, PY + 26, 10, PW - 40, DIM, 1f);
    }

    private void header(String text, float x, float y) {
        screen.uiText(text, x, y + 20, 14, 500, GOLD, 1f);
    }

    private void label(String text, float x, float y) {
        screen.uiText(text, x, y + 18, 11, 150, TXT, 1f);
    }

    private void box(float x, float y, float w, String text, int id, int arg) {
        // The dark fill, the thin top highlight and the hover shade are all drawn before the text,
        // so the text stays on top.
        screen.uiFill(x, y, w, BH, 0, 0, 0, 0.35f);
        screen.uiFill(x, y + BH - 1, w, 1, 1, 1, 1, 0.06f);
        screen.uiRowHover(x, y, w, BH);
        screen.uiTextC(text, x + w / 2, y + BH / 2, 11, w - 8, Color.WHITE, 1f);
        region(x, y, w, BH, id, arg);
    }

    private void toggle(float x, float y, boolean on, String text, int id, int arg) {
        screen.uiToggle(x, y, 18, 18, on);
        if (!text.isEmpty()) screen.uiText(text, x + 26, y + 14, 11, 160, TXT, 1f);
        // The hit width covers the drawn label, measured at size 11. A toggle without a label gets
        // a 22 px target.
        region(x, y, text.isEmpty() ? 22 : 26 + screen.uiTextW(text, 11), 20, id, arg);
    }

    private void button(float x, float y, float w, float h, String text, boolean active, int id, int arg) {
        screen.uiTabButton(x, y, w, h, text, active, 12);
        region(x, y, w, h, id, arg);
    }

    private void modal(String title) {
        // Dims the whole 1280x720 UI, then centres a 420x150 panel on x = 640.
        screen.uiFill(0, 0, 1280, 720, 0, 0, 0, 0.55f);
        screen.uiPanel(430, 285, 420, 150);
        screen.uiTextC(title, 640, 409, 15, 380, GOLD, 1f);
    }

    private void region(float x, float y, float w, float h, int id, int arg) {
        // The array is full exactly when regionCount * 6 equals its length, and then it doubles.
        if (regionCount * 6 == regions.length) regions = Arrays.copyOf(regions, regions.length * 2);
        int o = regionCount++ * 6;
        regions[o] = x; regions[o + 1] = y; regions[o + 2] = w; regions[o + 3] = h; regions[o + 4] = id; regions[o + 5] = arg;
    }

    // ── click dispatch ─────────────────────────────────────
    boolean handleClick(Vector3 p, boolean secondary) {
        // Um clique fora do campo encerra a captura; um nome digitado é confirmado.
        if (capture >= 0) { capture = -1; return true; }
        // A left click saves the typed name. A right click is swallowed and typing goes on.
        if (input != null) { if (!secondary) commitInput(); return true; }
        // Goes from last to first so the control drawn on top wins when rectangles overlap.
        for (int i = regionCount - 1; i >= 0; i--) {
            int o = i * 6;
            if (screen.inRect(p, regions[o], regions[o + 1], regions[o + 2], regions[o + 3])) {
                click((int) regions[o + 4], (int) regions[o + 5], secondary ? -1 : 1);
                return true;
            }
        }
        // A left click on empty space disarms a pending delete.
        if (!secondary) confirmDelete = false;
        // Returns true inside the panel so the click does not fall through to the game world
        // behind it.
        return screen.inRect(p, PX, PY, PW, PH);
    }

    /** Applies one click on a control; dir 1 for a left click, -1 for a right click. */
    void click(int id, int arg, int dir) {
        // p is the active preset, read before the switch. Cases that change the preset list do not
        // use it afterwards.
        HelperConfig.CasterPreset p = cfg.preset();
        // Any control other than Delete disarms it, so the two Delete clicks must come in a row.
        if (id != B_PRESET_DELETE) confirmDelete = false;
        switch (id) {
            // Only a left click switches tabs. A right click returns without saving.
            case B_TAB: if (dir > 0) setCasterTab(arg == 1); return;
            case B_KEY:
                // A left click starts capture for that key. A right click sets the binding to 0
                // (unbound), and setKey schedules the save.
                if (dir > 0) capture = arg; else setKey(arg, 0);
                return;
            case B_FRIEND_NAME: {
                // A right click clears the name.
                boolean gran = arg >= HelperConfig.FRIEND_ROWS;
                String[] names = gran ? cfg.granSioName : cfg.sioName;
                int r = arg % HelperConfig.FRIEND_ROWS;
                if (dir > 0) { startInput(arg, names[r]); return; }
                // The right-click clear falls through to changed so it gets saved.
                names[r] = null;
                break;
            }
            // Opens the name modal as field 10, filled with the current preset name.
            case B_PRESET_RENAME: if (dir > 0) startInput(10, p.name); return;
            case B_PRESET: if (dir > 0) cfg.activePreset = arg; break;
            case B_PRESET_NEW: {
                if (dir < 0 || cfg.presets.size() >= HelperConfig.MAX_PRESETS) return;
                HelperConfig.CasterPreset np = new HelperConfig.CasterPreset();
                // The new preset is numbered after the current count and becomes the active one.
                np.name = T.f("helper.preset_default_name", cfg.presets.size() + 1);
                cfg.presets.add(np);
                cfg.activePreset = cfg.presets.size() - 1;
                break;
            }
            case B_PRESET_DELETE:
                // Two clicks: the first arms, the second removes the active preset.
                if (dir < 0 || cfg.presets.size() <= 1) return;
                if (!confirmDelete) { confirmDelete = true; return; }
                confirmDelete = false;
                // Removes the active preset and selects the one before it. With 3 presets and
                // index 0 active, index 0 stays active and now holds the former second preset.
                // With index 2 active, index 1 becomes active.
                cfg.presets.remove(cfg.activePreset);
                cfg.activePreset = Math.max(0, cfg.activePreset - 1);
                break;
            case B_ENABLED: cfg.enabled = !cfg.enabled; break;
            // Heal, mana training and stance slots offer learned non-aggressive spells. Attack
            // rows offer aggressive ones.
            case B_HEAL_SPELL: cfg.healSpell[arg] = cycle(cfg.healSpell[arg], spells(s -> !s.aggressive), dir); break;
            // Health thresholds step by 5 from 5 to 100.
            case B_HEAL_PCT: cfg.healPct[arg] = step(cfg.healPct[arg], 5, 100, 5, dir); break;
            case B_POTION: cfg.potion[arg] = cycle(cfg.potion[arg], items("POTION"), dir); break;
            case B_POTION_PCT: cfg.potionPct[arg] = step(cfg.potionPct[arg], 5, 100, 5, dir); break;
            case B_POTION_MANA: cfg.potionMana[arg] = !cfg.potionMana[arg]; break;
            case B_MT_ON: cfg.manaTrainEnabled = !cfg.manaTrainEnabled; break;
            case B_MT_SPELL: cfg.manaTrainSpell = cycle(cfg.manaTrainSpell, spells(s -> !s.aggressive), dir); break;
            case B_MT_PCT: cfg.manaTrainPct = step(cfg.manaTrainPct, 5, 100, 5, dir); break;
            case B_EX_ON: cfg.exerciseEnabled = !cfg.exerciseEnabled; break;
            case B_EX_ITEM: cfg.exerciseItem = cycle(cfg.exerciseItem, items("EXERCISE"), dir); break;
            case B_FRIEND_ON:
                if (arg < HelperConfig.FRIEND_ROWS) cfg.sioEnabled[arg] = !cfg.sioEnabled[arg];
                else cfg.granSioEnabled[arg - HelperConfig.FRIEND_ROWS] = !cfg.granSioEnabled[arg - HelperConfig.FRIEND_ROWS];
                break;
            case B_FRIEND_PCT:
                if (arg < HelperConfig.FRIEND_ROWS) cfg.sioPct[arg] = step(cfg.sioPct[arg], 5, 100, 5, dir);
                else cfg.granSioPct[arg - HelperConfig.FRIEND_ROWS] = step(cfg.granSioPct[arg - HelperConfig.FRIEND_ROWS], 5, 100, 5, dir);
                break;
            case B_HASTE_ON: cfg.hasteEnabled = !cfg.hasteEnabled; break;
            case B_HASTE_PZ: cfg.hastePz = !cfg.hastePz; break;
            case B_HASTE_SPELL: cfg.hasteSpell = cycle(cfg.hasteSpell, spells(RavionHelperPanel::isHaste), dir); break;
            case B_SPELL: p.spell[arg] = cycle(p.spell[arg], spells(s -> s.aggressive), dir); break;
            // Minimum mana may be 0, unlike the health thresholds, which start at 5.
            case B_SPELL_MANA: p.spellMana[arg] = step(p.spellMana[arg], 0, 100, 5, dir); break;
            case B_SPELL_CREATURES: p.spellCreatures[arg] = step(p.spellCreatures[arg], 1, HelperConfig.MAX_CREATURES, 1, dir); break;
            // Spell and rune priorities both range from 1 to SPELL_ROWS.
            case B_SPELL_PRIO: p.spellPriority[arg] = step(p.spellPriority[arg], 1, HelperConfig.SPELL_ROWS, 1, dir); break;
            case B_COMBO: p.comboInOrder = !p.comboInOrder; break;
            case B_RUNE: p.rune[arg] = cycle(p.rune[arg], items("RUNE"), dir); break;
            case B_RUNE_CREATURES: p.runeCreatures[arg] = step(p.runeCreatures[arg], 1, HelperConfig.MAX_CREATURES, 1, dir); break;
            case B_RUNE_PRIO: p.runePriority[arg] = step(p.runePriority[arg], 1, HelperConfig.SPELL_ROWS, 1, dir); break;
            case B_SHOOTER: p.shooter = !p.shooter; break;
            case B_AUTO_TARGET: p.autoTarget = !p.autoTarget; break;
            case B_HOTKEY_PRIO: p.hotkeyPriority = !p.hotkeyPriority; break;
            case B_STANCE: p.stanceSpell = cycle(p.stanceSpell, spells(s -> !s.aggressive), dir); break;
            case B_TARGET_MODE: p.targetMode = step(p.targetMode, 0, HelperConfig.TARGET_MODES.length - 1, 1, dir); break;
            // An unknown id changes nothing and skips the save.
            default: return;
        }
        // Every applied edit restarts the 600 ms save delay.
        changed();
    }

    private void startInput(int field, String text) {
        // The modal starts with the current text, or empty when there is none. A non-null input
        // turns on name entry for keyDown, keyTyped and handleClick.
        input = new StringBuilder(text != null ? text : "");
        inputField = field;
        Gdx.input.setOnscreenKeyboardVisible(true);
    }
}
