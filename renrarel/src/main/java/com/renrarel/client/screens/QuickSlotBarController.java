/*
 * Runs the HUD quick-slot bar. It decides what each slot holds, draws it, turns touches into tap,
 * hold and drag actions, and stores slot assignments in the controls config. Spell slots 0-3 read
 * the spell book. The HP, mana and rune slots read template fields mirrored from the config. Fixed
 * overrides and extra slots read config arrays of {type, id} pairs, where type 1 is spell, 2 rune,
 * 3 item and 4 preset. Touches go through pollTouches and a lazily built SlotPress, whose TAP,
 * HOLD and DROP results lead to useHudSlot, openSlotMenu or dropSlotDrag. Placing content uses a
 * pick mode that pickTap consumes, and moves finish in finishSlotMove. Much of the state
 * (moveSource, slotMenuSlot, slotPickSpellId, the potion cooldowns) lives on the screen object and
 * is shared with it.
 */
package com.renrarel.client.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Buttons;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.renrarel.client.assets.AssetStore;
import com.renrarel.client.assets.IconAtlas;
import com.renrarel.client.i18n.T;
import com.renrarel.client.ui.RavionHudArt;
import com.renrarel.client.ui.Regions;
import com.renrarel.client.ui.UISkin;
import com.renrarel.shared.GameConfig;
import com.renrarel.shared.NetworkHelper;
import com.renrarel.shared.models.MobInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Quick slot barı: çizim, tıklama, slot menüsü, slot içerikleri ve kalıcı slot ayarları.
 * Durum alanlarının bir kısmı MainGameScreen'de; burada onlarla çalışan davranış var.
 */
public class QuickSlotBarController {
    /* sabit rune slotunun konumu */
    public static final float RUNE_SLOT_X = 1184f, RUNE_SLOT_Y = 288f;

    /* HUD slot indeksleri:
     * 0-3 = skill slotları, 4 = health potion, 5 = mana potion,
     * 6 = rune, 7-14 = 8 extra slot, 99 = kilit butonu. */
    public static final int HS_SPELL0 = 0;
    public static final int HS_HP = 4;
    /**
     * Indices below HS_EXTRA0 double as indexes into the config's fixedType/fixedId arrays. Extra
     * slot k is HS_EXTRA0 + k and maps to slotType[k]/slotId[k], so extra slots run from 7 to 14.
     */
    public static final int HS_MANA = 5, HS_RUNE = 6, HS_EXTRA0 = 7, HS_LOCK = 99;

    /**
     * Plain spell icons are 64 units at a 16 inset and octagon icons are 72 at a 12 inset. Both
     * span 16+64+16 = 12+72+12 = 96 units, matching the x + 48 centre used for slot text.
     */
    private static final float SPELL_ICON_INSET = 16f, SPELL_ICON_SIZE = 64f;
    private static final float SPELL_OCT_INSET = 12f, SPELL_OCT_SIZE = 72f;
    /**
     * Faint tint for the "+" drawn on an empty spell slot when no pick mode is active.
     */
    private static final Color EMPTY_PLUS = new Color(0.86f, 0.72f, 0.42f, 0.45f);

    /* HUD potion/rune slotlarının template id'leri (config'den yüklenir) */
    public int hudHpPotionTpl;
    public int hudManaPotionTpl;
    /**
     * Only values above 0 count as an assigned rune; 0 means empty.
     */
    public int hudRuneTpl;
    /* taşınan slot içeriği: {tip, id} */
    public int moveId;
    public int moveType;
    /* slot menüsünün konumu ve açıldığı kare */
    public int slotMenuFrame;
    public float slotMenuX;
    public float slotMenuY;

    /* rune slotundaki kullanılacak instance id; -1 = yok */
    public int hudRuneInstanceId = -1;
    /**
     * The shown best templates are the auto-mode fallback slotContent reports when the matching
     * potion slot value is not above 0.
     */
    public int shownBestHpTpl = -1, shownBestManaTpl = -1;
    public int bestHpTplShown = -1, bestMpTplShown = -1;
    /* slota dokunmanın alındığı kare */
    private long retouchFrame = -1;
    /* slot seçim modunda seçilen rune/eşya template'i */
    public int slotPickRuneTpl = 0;
    /* seçilen template rune değil eşya olarak kullanılır */
    public boolean slotPickIsItem = false;
    /* slot seçim modunda seçilen preset (0 = yok) */
    public int slotPickPreset = 0;
    /**
     * Set per slot by hudElem from the layout and reset to 1 by hudGroupReset; icon draws multiply
     * it into their alpha.
     */
    public float hudSlotAlpha = 1f;   /* çizilen slotun alfası */
    /**
     * Reused matrices: hudGroupMatrix is only ever reset to identity, and pressTmp is rebuilt for
     * each slot transform, so nothing is allocated per frame.
     */
    private final Matrix4 hudGroupMatrix = new Matrix4();
    private final Matrix4 pressTmp = new Matrix4();
    /**
     * hudSlotBase and hudSlotRect return these buffers directly, so the next call overwrites the
     * result; read or copy the values before calling again.
     */
    private final float[] slotBaseBuf = new float[3], slotRectBuf = new float[3];
    /**
     * One entry per tracked pointer (0-4); pollTouches keeps it current and lockHoldPointer uses
     * its length as the pointer range.
     */
    private final boolean[] touchWasDown = new boolean[5];   /* önceki karedeki dokunma durumları */
    private final Vector3 touchTmp = new Vector3();
    /* preset kullanımı için bekleme sınırı */
    public long presetUseAt = 0;
    /* extra slottan yemek kullanımı için bekleme sınırı */
    public long extraItemUseAt = 0;
    /**
     * The owning screen, which holds the shared pick, move, menu and cooldown state this
     * controller reads and writes.
     */
    private final MainGameScreen screen;

    /**
     * No state is loaded here; loadHudSlots or onControlsLoaded must run before the HUD template
     * fields mean anything.
     */
    public QuickSlotBarController(MainGameScreen screen) { this.screen = screen; }

    /* HUD slotlarını config'den yükler. */
    public void loadHudSlots() {
        // Overwrites the in-memory fields from config, so callers reload before any
        // read-modify-write to avoid saving stale values back.
        var c = screen.controlsPanel.cfg();
        hudHpPotionTpl = c.hpTpl; hudManaPotionTpl = c.manaTpl; hudRuneTpl = c.runeTpl;
    }
    /* HUD slotlarını config'e yazar. */
    public void saveHudSlots() {
        // Writes the three fields back and calls changed() so the controls panel registers the new
        // config.
        var c = screen.controlsPanel.cfg();
        c.hpTpl = hudHpPotionTpl; c.manaTpl = hudManaPotionTpl; c.runeTpl = hudRuneTpl;
        screen.controlsPanel.changed();
    }

    /* Kontroller yüklenince yeni varsayılan tuşları verir; config'de HUD slotları boşsa
     * karakter başına eski kayıttan taşır. */
    public void onControlsLoaded() {
        // Default keys are handed out before the HUD migration, and that step uses its own
        // one-time flag.
        giveNewDefaultKeys();
        var c = screen.controlsPanel.cfg();
        String n = screen.charInfo != null ? screen.charInfo.name : null;
        // Migration runs only when a character name is known and all three config slots are 0; a
        // config with any slot already set is never overwritten.
        if (n == null || c.hpTpl != 0 || c.manaTpl != 0 || c.runeTpl != 0) { return; }
        /* yalnız tamamen boşsa eski kayıttan geri al */
        var pf = Gdx.app.getPreferences("ravion-hud-slots");
        // Old values were stored per character under keys such as "<name>.hp", "<name>.mana" and
        // "<name>.rune", defaulting to 0 when missing.
        int hp = pf.getInteger(n + ".hp", 0), mp = pf.getInteger(n + ".mana", 0), rn = pf.getInteger(n + ".rune", 0);
        // Nothing stored for this character, so the empty config is left as it is.
        if (hp == 0 && mp == 0 && rn == 0) { return; }
        c.hpTpl = hp; c.manaTpl = mp; c.runeTpl = rn;
        screen.controlsPanel.changed();
        // After copying into the config, the old keys are removed and flushed so the migration
        // cannot run twice for the same character.
        pf.remove(n + ".hp"); pf.remove(n + ".mana"); pf.remove(n + ".rune"); pf.flush();
    }

    /** Masaüstü: yeni eylemlere, tuşları boşsa ve tuş başka yerde kullanılmıyorsa bir kez varsayılan tuş verir. */
    public void giveNewDefaultKeys() {
        // Mobile UI skips key defaults entirely.
        if (!screen.game.mobileUi) {
            var prefs = screen.game.prefs;
            // The "controlsKeysV2" flag makes this a one-time pass; missing preferences also stop
            // it.
            if (prefs == null || prefs.getBoolean("controlsKeysV2", false)) { return; }
            var c = screen.controlsPanel.cfg();
            // Each pair is an action index and a key code to give it.
            int[][] want = { {4, 35}, {5, 36}, {28, 34} };   /* {eylem, tuş kodu} */
            boolean changed = false;
            for (var w : want) {
                int slot = w[0], act = w[1];
                // Each action has two bindings, at keys[2*action] and keys[2*action+1]; for action
                // 4 those are keys[8] and keys[9]. The action is skipped if the array is too short
                // or either binding is already set.
                if (slot * 2 + 1 >= c.keys.length || c.keys[slot * 2] != 0 || c.keys[slot * 2 + 1] != 0) { continue; }   /* zaten atanmış */
                boolean inUse = false;
                // A key bound anywhere else, in either binding column, is not reused.
                for (int k : c.keys) { if (k == act) { inUse = true; break; } }
                // Only the primary binding is written.
                if (!inUse) { c.keys[slot * 2] = act; changed = true; }
            }
            if (changed) { screen.controlsPanel.changed(); }
            // The flag is stored even when nothing changed, so later unbinding by the player is
            // never undone.
            prefs.putBoolean("controlsKeysV2", true); prefs.flush();
        }
    }

    public void equipPotionToHud(NetworkHelper.ItemTemplate t) {
        // Potions use the same item pick flow as other items.
        startItemPick(t);
    }

    /* bir eşya template'ini slot seçim moduna sokar */
    public void startItemPick(NetworkHelper.ItemTemplate t) {
        // equipRuneToHud resets all pick state and stores the template; the item flag is then
        // turned on so pickTap writes type 3 rather than a rune.
        equipRuneToHud(t);
        slotPickIsItem = true;
        screen.showStatus(T.f("game2.pick_slot_for", t.name), MainGameScreen.UI_GOLD);
    }

    /* slotta içerik var mı */
    public boolean slotHasContent(int slot) {
        // Negative indices and the lock button never hold content.
        if (slot < 0 || slot == HS_LOCK) { return false; }          /* kilit butonu içerik taşımaz */
        // A fixed override on slots 0-6 takes precedence over the slot's normal source.
        if (fixedOverride(slot)) { return true; }
        var c = screen.controlsPanel.cfg();
        if (slot >= HS_EXTRA0 && slot < HS_EXTRA0 + 8) { return c.slotType[slot - HS_EXTRA0] != 0; }
        // HP and mana count as filled in auto mode (0) too; only -1 means empty.
        if (slot == HS_HP) { return hudHpPotionTpl >= 0; }
        if (slot == HS_MANA) { return hudManaPotionTpl >= 0; }
        if (slot == HS_RUNE) { return hudRuneTpl > 0; }
        // Spell slots are filled when the spell book reports a spell id above 0.
        if (slot >= 0 && slot < 4) { return screen.game.spellBook.slot(slot) > 0; }
        return false;
    }

    /* slotun içeriği: {tip (1=spell 2=rune 3=item 4=preset), id}; boşsa null */
    public int[] slotContent(int slot) {
        // Pairs use the same type codes as the config arrays; null means nothing to act on.
        if (!slotHasContent(slot)) { return null; }
        var c = screen.controlsPanel.cfg();
        if (fixedOverride(slot)) { return new int[] { c.fixedType[slot], c.fixedId[slot] }; }
        if (slot >= HS_EXTRA0) { return new int[] { c.slotType[slot - HS_EXTRA0], c.slotId[slot - HS_EXTRA0] }; }
        // Uses the chosen template, or else the shown best one. This can still return null while
        // slotHasContent is true, e.g. auto mode (0) with shownBestHpTpl at -1.
        if (slot == HS_HP) { int id = hudHpPotionTpl > 0 ? hudHpPotionTpl : shownBestHpTpl; return id > 0 ? new int[] {3, id} : null; }
        if (slot == HS_MANA) { int id = hudManaPotionTpl > 0 ? hudManaPotionTpl : shownBestManaTpl; return id > 0 ? new int[] {3, id} : null; }
        if (slot == HS_RUNE) { return new int[] {2, hudRuneTpl}; }
        // Only spell slots 0-3 reach this point, because every other index was handled above or
        // rejected by slotHasContent.
        return new int[] {1, screen.game.spellBook.slot(slot)};      /* spell slot */
    }

    /** slotu boşaltır */
    public void clearSlotContent(int slot) {
        // An empty slot returns without a confirmation message.
        if (!slotHasContent(slot)) { return; }
        var c = screen.controlsPanel.cfg();
        // Removing an override only clears the override, so the slot's underlying source becomes
        // visible again.
        if (fixedOverride(slot)) { setFixedContent(slot, 0, 0); }
        else if (slot >= HS_EXTRA0 && slot < HS_EXTRA0 + 8) { c.slotType[slot - HS_EXTRA0] = 0; c.slotId[slot - HS_EXTRA0] = 0; screen.controlsPanel.changed(); }
        else if (slot == HS_HP || slot == HS_MANA || slot == HS_RUNE) { loadHudSlots();
            // Clearing is two-step for potions: a chosen template drops to auto, and auto drops to
            // disabled. For example, 123 becomes 0, then 0 becomes -1. The rune slot goes straight
            // to 0.
            if (slot == HS_HP) { hudHpPotionTpl = hudHpPotionTpl > 0 ? 0 : -1; }
            else if (slot == HS_MANA) { hudManaPotionTpl = hudManaPotionTpl > 0 ? 0 : -1; }
            else { hudRuneTpl = 0; }
            saveHudSlots(); }
        else if (slot >= 0 && slot < 4) { clearSpellSlot(slot); }    /* spell slotunu server'da boşalt */
        // One confirmation covers every clearing path above.
        screen.slotConfirm(slot, T.t("game2.slot_cleared"));
    }

    /* içeriği seçim modu alanlarına yazar; tip bilinmiyorsa false */
    public boolean setPickContent(int[] c) {
        // All pick fields are reset first so that exactly one pick kind is active; pickTap checks
        // spell, then rune/item, then preset.
        screen.slotPickSpellId = 0; slotPickRuneTpl = 0; slotPickPreset = 0; slotPickIsItem = false;
        switch (c[0]) {
            case 1 -> screen.slotPickSpellId = c[1];
            case 2 -> { slotPickRuneTpl = c[1]; }
            // Items share slotPickRuneTpl with runes; the flag tells pickTap to write type 3.
            case 3 -> { slotPickRuneTpl = c[1]; slotPickIsItem = true; }
            case 4 -> { slotPickPreset = c[1]; }
            // An unknown type leaves every pick field cleared.
            default -> { return false; }
        }
        return true;
    }

    /* slotun içeriğini taşımak için seçim moduna alır; quiet = durum mesajı gösterme */
    public void startSlotMove(int src, boolean quiet) {
        int[] c = slotContent(src);
        // Nothing is recorded when the slot is empty or its type is unknown.
        if (c == null || !setPickContent(c)) { return; }
        // The source and a snapshot of its content are kept for finishSlotMove.
        screen.moveSource = src; moveType = c[0]; moveId = c[1];
        if (!quiet) { screen.showStatus(T.t("game2.move_pick"), MainGameScreen.UI_GOLD); }
    }

    /* taşıma hedefe yazıldıysa kaynak slotu boşaltır */
    public void finishSlotMove(int target, int owner, int ref) {
        // moveSource is consumed on every call, even when no clearing follows.
        int src = screen.moveSource; screen.moveSource = -1;
        // Dropping onto the lock button or onto the source itself never clears the source.
        if (src < 0 || target < 0 || target == HS_LOCK || target == src) { return; }
        // If the placed content differs from the snapshot, the pick was not this move and the
        // source stays.
        if (owner != moveType || ref != moveId) { return; }   /* taşınan içerik değil */
        int[] cur = slotContent(src);
        // The source is re-read and cleared only if it still holds the moved content.
        if (cur != null && cur[0] == owner && cur[1] == ref) { clearSlotContent(src); }
    }

    /**
     * Built on first use by press(); pollSlotPress and drawSlotDrag treat null as no press in
     * progress.
     */
    private SlotPress press;                 /** slot dokunma/basılı tutma/sürükleme takibi */

    private SlotPress press() {
        if (press == null) {
            // Gives SlotPress this controller's hit-testing, slot rectangles and content checks.
            // The mobile flag is captured once, when the object is built.
            press = new SlotPress(new SlotPress.Slots() {
                @Override
                public int at(float x, float y) { return hudSlotAt(x, y); }
                @Override
                public float[] rect(int s) { return hudSlotRect(s); }
                @Override
                public boolean hasContent(int s) { return slotHasContent(s); }
            }, screen.game.mobileUi);
        }
        return press;
    }

    public void beginSlotPress(int slot, int pointer, float ux, float uy) {
        // Later frames advance this press through pollSlotPress.
        press().begin(slot, pointer, ux, uy);
    }

    /** Bu karede bir slot dokunması alındıysa true. */
    public boolean slotTapTakenThisFrame() {
        // Lets other input handlers skip a click already taken as a slot tap in this frame.
        return retouchFrame == Gdx.graphics.getFrameId();
    }

    /* verilen dışında basılı bir parmak var mı */
    private boolean otherPointerDown(int p) {
        // Checks pointers 0-4, skipping p.
        for (int q = 0; q < 5; q++) { if (q != p && Gdx.input.isTouched(q)) { return true; } }
        return false;
    }

    /* slotu kullanır (skill, potion, rune, extra) */
    public void useHudSlot(int s) {
        // Overrides win over every other slot behaviour.
        if (fixedOverride(s)) { useFixedContent(s); return; }
        if (s == HS_HP || s == HS_MANA) { usePotionSlot(s == HS_HP); return; }
        // A tap on an empty spell slot outside pick mode opens config tab 8 instead of casting.
        if (s >= 0 && s < 4) {                                  /* boş skill slotu: ayar sekmesini aç */
            // In pick mode the tap goes to castSpellSlot even when the slot is empty.
            if (screen.game.spellBook.slot(s) > 0 || slotPicking()) { screen.castSpellSlot(s); }
            else { screen.isConfigOpen = true; screen.openConfigTab(8); }
            return;
        }
        if (s == HS_RUNE) { useRuneSlot(); return; }
        // Extra slots are passed on as a 0-based index.
        if (s >= HS_EXTRA0 && s < HS_EXTRA0 + 8) { useExtraSlot(s - HS_EXTRA0); }
    }

    /* süren slot basmasını günceller ve dokunma / basılı tutma / bırakma olaylarını işler */
    public void pollSlotPress(float dt) {
        // No active press means nothing to advance.
        if (press == null || !press.active()) { return; }
        // An open config or HUD layout editing cancels the press, so no tap or drop fires
        // underneath.
        if (screen.isConfigOpen || screen.hudLayout.editing()) { press.cancel(); return; }
        int p = press.pointer;
        // After the finger lifts, the last tracked position is kept so the release is judged where
        // the finger was.
        boolean down = Gdx.input.isTouched(p);
        float ux = press.curX, uy = press.curY;
        if (down) {
            // Converts screen pixels to HUD viewport units, the same space as the slot rectangles.
            var wv = screen.hudViewport.unproject(touchTmp.set(Gdx.input.getX(p), Gdx.input.getY(p), 0));
            ux = wv.x; uy = wv.y;
        }
        // A tap needs this pointer down, a left-button press this frame, no pointer newly reported
        // by pollTouches, and no other finger down.
        boolean justTap = down && Gdx.input.isButtonJustPressed(Buttons.LEFT)
                && screen.justTouchedPointer < 0 && !otherPointerDown(p);
        // Records the frame so slotTapTakenThisFrame reports it.
        if (justTap) { retouchFrame = Gdx.graphics.getFrameId(); }
        // poll returns the event kind; resultSlot, resultX and resultY hold its slot and release
        // point.
        switch (press.poll(down, ux, uy, dt, justTap)) {
            case TAP: useHudSlot(press.resultSlot); break;
            case HOLD:
                openSlotMenu(press.resultSlot);
                break;
            case DROP: dropSlotDrag(press.resultSlot, hudSlotAt(press.resultX, press.resultY), press.resultX, press.resultY); break;
            default: break;
        }
    }

    /* sürüklenen slotu bırakır: başka slota = taşı/yer değiştir, yeterince uzağa boşluğa = temizle */
    public void dropSlotDrag(int src, int target, float ux, float uy) {
        // Dropping onto the source or the lock button does nothing.
        if (target == src || target == HS_LOCK) { return; }
        // Dropping on empty space clears the source only when farFrom says the release is far
        // enough from it; nearer releases do nothing.
        if (target < 0) { if (press().farFrom(src, ux, uy)) { clearSlotContent(src); } return; }
        int[] c = slotContent(src);
        if (c == null) { return; }
        // The target's old content is captured before the move overwrites it.
        var prev = slotContent(target);                          /* hedefteki eski içerik */
        // A quiet move fills the pick fields and the move snapshot without a status message.
        startSlotMove(src, true);
        // Places the content on the target; through finishSlotMove this also clears the source.
        pickTap(target);
        // If the target held different content, it is put into the source. moveSource is already
        // -1, so this second pickTap clears nothing. Example: spell 12 dragged from slot 0 onto
        // extra slot 7 holding preset 2 leaves slot 7 with {1,12} and slot 0 with a preset-2
        // override.
        if (prev != null && (prev[0] != c[0] || prev[1] != c[1]) && setPickContent(prev)) {
            pickTap(src);                                        /* yer değiştir: eski içerik kaynağa gider */
        }
        // Clears any pick state left behind, whichever pickTap branch ran.
        screen.slotPickSpellId = 0; slotPickRuneTpl = 0; slotPickPreset = 0; screen.moveSource = -1;
    }

    /* sürüklenen slot içeriğini imlecin altında çizer */
    public void drawSlotDrag() {
        // Draws only while a press is active and has become a drag.
        if (press == null || !press.active() || !press.dragging) { return; }
        int[] c = slotContent(press.slot);
        if (c == null) { return; }
        float ux = press.curX, uy = press.curY;
        int over = hudSlotAt(ux, uy);
        // Highlights a valid target under the pointer.
        if (over >= 0 && over != press.slot && over != HS_LOCK) {
            float[] ov = hudSlotRect(over);
            screen.game.batch.draw(RavionHudArt.slot(96, true), ov[0], ov[1], ov[2], ov[2]);   /* hedef slot vurgusu */
        }
        TextureRegion ic = slotContentIcon(c[0], c[1]);
        /* bırakınca silinecekse kırmızımsı */
        boolean outside = over < 0 && press.farFrom(press.slot, ux, uy);
        // Lowering green and blue to 0.45 gives the red tint; alpha 0.85 keeps the slot under it
        // visible.
        screen.game.batch.setColor(1f, outside ? 0.45f : 1f, outside ? 0.45f : 1f, 0.85f);
        if (ic != null) {
            // A 64-unit icon is centred on the pointer, with an empty slot frame when no icon
            // exists.
            screen.game.batch.draw(ic, ux - 32f, uy - 32f, 64f, 64f);
        } else {
            screen.game.batch.draw(RavionHudArt.slot(96, false), ux - 32f, uy - 32f, 64f, 64f);
        }
        screen.game.batch.setColor(Color.WHITE);
        // The removal label sits just above the dragged icon.
        if (outside) { screen.uiTextC(T.t("game2.slot_remove"), ux, uy + 32f + 14f, 14f, 160f, GameUiKitRenderer.COUNT_OUT, 2f); }
    }

    /* slotun üstünde (sığmazsa altında) slot menüsünü açar */
    public void openSlotMenu(int s) {
        // r is the shared rect buffer and is read at once.
        float[] r = hudSlotRect(s);
        // The menu is centred horizontally over the slot.
        float mx = r[0] + r[2] / 2f - SLOT_MENU_W / 2f;
        // It opens 8 units above the slot.
        float my = r[1] + r[2] + 8f;
        // If the top would pass 720 + hudExtraY, the menu flips below the slot. Example: slot y
        // 600, size 96 gives my 704; 704 + 170 > 720, so my = 600 - 170 - 8 = 422.
        if (my + SLOT_MENU_H > 720 + screen.hudExtraY()) { my = r[1] - SLOT_MENU_H - 8f; }
        /* görünür alanda tut */
        mx = Math.max(8 - screen.hudExtraX(), Math.min(1280 + screen.hudExtraX() - SLOT_MENU_W - 8f, mx));
        // Only the bottom edge is clamped for y.
        my = Math.max(8 - screen.hudExtraY(), my);
        screen.slotMenuSlot = s; slotMenuX = mx; slotMenuY = my;
        // Stored so the opening tap is not read as a menu click.
        slotMenuFrame = (int) Gdx.graphics.getFrameId();
        screen.uiKitRenderer.triggerSlotPop(s);
        // Vibration only on mobile; any exception from it is swallowed.
        try { if (screen.game.mobileUi) { Gdx.input.vibrate(25); } } catch (Exception ignored) {}   /* titreşim desteklenmiyorsa yoksay */
    }

    private static final float SLOT_MENU_W = 200f, SLOT_MENU_BTN = 46f;
    /**
     * Three 46-unit buttons plus four 8-unit gaps give 170.
     */
    private static final float SLOT_MENU_H = 3 * SLOT_MENU_BTN + 4 * 8f;

    public float[] slotMenuBtn(int i) {
        // Buttons stack from the top, i = 0 highest. i = 0 sits at slotMenuY + 116 and i = 2 at
        // slotMenuY + 8.
        float y = slotMenuY + SLOT_MENU_H - 8f - (i + 1) * SLOT_MENU_BTN - i * 8f;
        return new float[] {slotMenuX + 8f, y, SLOT_MENU_W - 16f, SLOT_MENU_BTN};
    }

    /** Açık slot menüsünü çizer. */
    public void drawSlotMenu() {
        // A negative slotMenuSlot means no menu is open.
        if (screen.slotMenuSlot < 0) { return; }
        screen.uiPanel(slotMenuX, slotMenuY, SLOT_MENU_W, SLOT_MENU_H);
        // Remove needs content; Move needs a resolvable pair, so auto potion slots with nothing to
        // show get a disabled Move.
        boolean hasContent = slotHasContent(screen.slotMenuSlot);
        boolean hasItem = slotContent(screen.slotMenuSlot) != null;
        String[] lab = { T.t("game2.slot_remove"), T.t("game2.slot_move"), T.t("game2.slot_close") };
        for (int i = 0; i < lab.length; i++) {
            float[] b = slotMenuBtn(i);
            // Close is always enabled. Disabled buttons are only darkened, but clearSlotContent
            // and startSlotMove both return early on empty slots.
            boolean en = i == 2 || (i == 0 ? hasContent : hasItem);
            screen.uiTabButton(b[0], b[1], b[2], b[3], lab[i], false, 15f);
            if (!en) { screen.uiFill(b[0], b[1], b[2], b[3], 0, 0, 0, 0.55f); }   /* pasif buton karartması */
        }
        // The empty-slot hint is drawn just above the panel.
        if (!hasContent) { screen.uiTextC(T.t("game2.slot_empty_hint"), slotMenuX + SLOT_MENU_W / 2f, slotMenuY + SLOT_MENU_H + 12f, 13f, SLOT_MENU_W, MainGameScreen.UI_MUTED, 2f); }
    }

    /* seçili içeriği bu slota koymayı dener; seçim modu varsa true */
    public boolean pickTap(int s) {
        // A spell pick is handled first and ignored while config is open.
        if (screen.slotPickSpellId > 0 && !screen.isConfigOpen) {
            if (s >= 0 && s < 4) {
                NetworkHelper.SpellSlotAssignPacket p = new NetworkHelper.SpellSlotAssignPacket();
                // Spell slots are assigned through the server, and any override is removed so the
                // spell shows.
                p.slotIndex = s; p.spellId = screen.slotPickSpellId; screen.game.client.sendTCP(p);
                if (fixedOverride(s)) { setFixedContent(s, 0, 0); }
            } else if (s == HS_HP || s == HS_MANA || s == HS_RUNE) {
                // Potion and rune slots take a spell as a type 1 override.
                setFixedContent(s, 1, screen.slotPickSpellId);
            } else if (s >= HS_EXTRA0 && s < HS_EXTRA0 + 8) {
                // Extra slots store the spell directly in their config pair.
                var cc = screen.controlsPanel.cfg(); cc.slotType[s - HS_EXTRA0] = 1; cc.slotId[s - HS_EXTRA0] = screen.slotPickSpellId; screen.controlsPanel.changed();
            }
            // s >= 0 lets a move finish; a negative s (no slot under the tap) just cancels the
            // move.
            if (s >= 0) { finishSlotMove(s, 1, screen.slotPickSpellId); } else { screen.moveSource = -1; }
            // Returns true once a spell pick is consumed, even when s matched no branch, such as
            // the lock button.
            screen.slotPickSpellId = 0; return true;
        }
        if (slotPickRuneTpl > 0 && !screen.isConfigOpen) {
            // t can be null; only the confirmation branches check it before use.
            NetworkHelper.ItemTemplate t = screen.game.itemTemplates.get(slotPickRuneTpl);
            // A rune picked as a rune sets the rune slot template and turns off the override type.
            // The change is saved, then confirmed when the template is known.
            if (s == HS_RUNE && !slotPickIsItem) { hudRuneTpl = slotPickRuneTpl; if (fixedOverride(HS_RUNE)) { screen.controlsPanel.cfg().fixedType[HS_RUNE] = 0; } saveHudSlots();
                if (t != null) { screen.slotConfirm(HS_RUNE, T.f("game2.equipped_rune_slot", t.name)); } }
            else if (slotPickIsItem && MainGameScreen.isPotion(t) && (s == HS_HP && MainGameScreen.potionMax(screen.game.englishDescription(t.id), "hp") > 0 || s == HS_MANA && MainGameScreen.potionMax(screen.game.englishDescription(t.id), "mana") > 0)) {
                // Reloads so the save keeps the other potion slot's current value.
                loadHudSlots();
                if (s == HS_HP) { hudHpPotionTpl = slotPickRuneTpl; } else { hudManaPotionTpl = slotPickRuneTpl; }
                // Both override fields are cleared so the potion template shows.
                screen.controlsPanel.cfg().fixedType[s] = 0; screen.controlsPanel.cfg().fixedId[s] = 0;
                saveHudSlots(); screen.slotConfirm(s, T.f(s == HS_HP ? "game1.equipped_health_slot" : "game1.equipped_mana_slot", t.name));
            }
            else if (s >= 0 && s < HS_EXTRA0) { setFixedContent(s, slotPickIsItem ? 3 : 2, slotPickRuneTpl);
                if (t != null) { screen.slotConfirm(s, T.f("game2.equipped_in_slot", t.name)); } }
            else if (s >= HS_EXTRA0 && s < HS_EXTRA0 + 8) { var cc = screen.controlsPanel.cfg(); cc.slotType[s - HS_EXTRA0] = slotPickIsItem ? 3 : 2; cc.slotId[s - HS_EXTRA0] = slotPickRuneTpl; screen.controlsPanel.changed();
                if (t != null) { screen.slotConfirm(s, T.f("game2.equipped_extra_slot", t.name, s - HS_EXTRA0 + 1)); } }   /* extra slot numarası 1'den başlar */
            // The type passed on matches what was written, so finishSlotMove's comparison with the
            // snapshot succeeds.
            if (s >= 0) { finishSlotMove(s, slotPickIsItem ? 3 : 2, slotPickRuneTpl); } else { screen.moveSource = -1; }
            // Only the template is reset; slotPickIsItem keeps its value until the next
            // setPickContent or equipRuneToHud.
            slotPickRuneTpl = 0; return true;
        }
        if (slotPickPreset > 0 && !screen.isConfigOpen) {
            // Presets have no special cases: fixed slots get a type 4 override and extra slots a
            // type 4 pair.
            if (s >= 0 && s < HS_EXTRA0) { setFixedContent(s, 4, slotPickPreset);
                screen.slotConfirm(s, T.f("game2.preset_in_slot", slotPickPreset)); }
            else if (s >= HS_EXTRA0 && s < HS_EXTRA0 + 8) { var cc = screen.controlsPanel.cfg(); cc.slotType[s - HS_EXTRA0] = 4; cc.slotId[s - HS_EXTRA0] = slotPickPreset; screen.controlsPanel.changed();
                screen.slotConfirm(s, T.f("game2.preset_in_slot", slotPickPreset)); }
            if (s >= 0) { finishSlotMove(s, 4, slotPickPreset); } else { screen.moveSource = -1; }
            slotPickPreset = 0; return true;
        }
        // false means no pick mode was active, so the caller handles the tap itself.
        return false;
    }

    /* slot menüsündeki tıklamayı işler; menü her durumda kapanır */
    public void handleSlotMenuTap(Vector3 _mouse) {
        // The menu closes before anything else, so any tap outside the buttons, or on Close, just
        // dismisses it.
        int s = screen.slotMenuSlot;
        screen.slotMenuSlot = -1;
        // A tap in the opening frame reopens the menu and is ignored.
        if ((int) Gdx.graphics.getFrameId() == slotMenuFrame) { screen.slotMenuSlot = s; return; }   /* açıldığı karedeki tıklama sayılmaz */
        for (int i = 0; i < 3; i++) {
            float[] b = slotMenuBtn(i);
            if (screen.inRect(_mouse, b[0], b[1], b[2], b[3])) {
                // Button 0 removes and button 1 starts a move; button 2 needs nothing more.
                if (i == 0) { clearSlotContent(s); }
                else if (i == 1) { startSlotMove(s, false); }
                break;
            }
        }
    }

    /* template'i slot seçim moduna alır */
    public void equipRuneToHud(NetworkHelper.ItemTemplate t) {
        // Cancels any pending move before starting the new pick.
        screen.moveSource = -1;
        slotPickRuneTpl = t.id; slotPickIsItem = false;
        // Config is closed because pickTap ignores every pick while it is open.
        screen.slotPickSpellId = 0; slotPickPreset = 0; screen.isConfigOpen = false;
        screen.inventoryPanel.clearSelectedItem();
    }

    public void outlineAllSlots() {
        // Only as many extra slots as the config enables are outlined.
        for (int s = 0; s < 4; s++) { outlineHudSlot(s); }
        outlineHudSlot(HS_HP); outlineHudSlot(HS_MANA); outlineHudSlot(HS_RUNE);
        for (int e = 0; e < screen.controlsPanel.cfg().extraSlots; e++) { outlineHudSlot(HS_EXTRA0 + e); }
    }

    /* slot indeksi -> HUD yerleşim elemanı (kilit butonu = 15) */
    public static int slotElem(int s) { return s == HS_LOCK ? 15 : s; }

    /* slotun temel konumu; [2] = yaslandığı ekran kenarı */
    public float[] hudSlotBase(int s) {
        // [2] is 0 for elements on the left half (x < 640) and 1280 otherwise.
        float[] b = screen.hudLayout.base(slotElem(s));
        slotBaseBuf[0] = b[0]; slotBaseBuf[1] = b[1]; slotBaseBuf[2] = b[0] < 640 ? 0 : 1280; return slotBaseBuf;
    }

    /* slotun ekrandaki karesi: x, y, kenar */
    public float[] hudSlotRect(int s) {
        // Copies into the shared buffer; the next call overwrites it.
        float[] r = screen.hudLayout.rect(slotElem(s));
        slotRectBuf[0] = r[0]; slotRectBuf[1] = r[1]; slotRectBuf[2] = r[2]; return slotRectBuf;
    }

    /* slot çizimini başlatır; basma, nabız ve sarsıntı efektleri için dönüşüm matrisini ayarlar */
    public void hudElem(int s) {
        int e = slotElem(s);
        // Starts the layout element before the alpha and rect reads below.
        screen.hudLayout.begin(e);
        hudSlotAlpha = screen.hudLayout.alpha(e);
        float[] r = screen.hudLayout.rect(e);
        // Press depth over the slot rect, or 0 with no press effect.
        float press = screen.pressFx != null ? screen.pressFx.amount(r[0], r[1], r[2], r[2], null) : 0;
        float pulse = screen.slotPulseScale(s) * screen.slotPopScale(s);
        float shk = screen.slotShakeOffset(s);
        boolean press2 = press > 0.001f;
        // With no press, pulse or shake, the batch matrix is left as it is.
        if (!press2 && Math.abs(pulse - 1f) <= 1e-4f && shk == 0f) { return; }
        // Full press shrinks the slot by 8%. Example: pulse 1.0 and press 1.0 give 0.92.
        float k = pulse * (1f - press * 0.08f);
        float cx = r[0] + r[2] / 2f, cy = r[1] + r[2] / 2f;
        // Scales about the slot centre, and the shake shifts it horizontally.
        pressTmp.idt().translate(cx + shk, cy, 0).scale(k, k, 1).translate(-cx, -cy, 0);
        // Multiplies onto the current batch matrix, so effects compound unless hudGroupReset runs
        // between slots.
        pressTmp.mul(screen.game.batch.getTransformMatrix());
        screen.game.batch.setTransformMatrix(pressTmp);
    }

    /* noktanın üstündeki slot (yoksa -1) */
    public int hudSlotAt(float ux, float uy) {
        // Fixed test order: spells, potions, rune, enabled extras, then the lock button. The first
        // rect containing the point wins.
        List<Integer> slots = new ArrayList<>(List.of(0,1,2,3,HS_HP,HS_MANA,HS_RUNE));
        for (int e = 0; e < screen.controlsPanel.cfg().extraSlots; e++) { slots.add(HS_EXTRA0 + e); }
        if (screen.controlsPanel.cfg().lockButton) { slots.add(HS_LOCK); }
        for (int s : slots) {
            float[] r = hudSlotRect(s);
            if (ux >= r[0] && ux <= r[0] + r[2] && uy >= r[1] && uy <= r[1] + r[2]) { return s; }
        }
        return -1;
    }

    /**
     * Restores the identity transform and full alpha after a slot drawn through hudElem.
     */
    public void hudGroupReset() { screen.game.batch.setTransformMatrix(hudGroupMatrix.idt()); hudSlotAlpha = 1f; }

    public void useExtraSlot(int idx) {
        // The slot is marked even when idx is outside the enabled range.
        screen.markSlot(idx + HS_EXTRA0);
        var c = screen.controlsPanel.cfg();
        // Only extras below the configured count can be used.
        if (idx >= 0 && idx < c.extraSlots) { useSlotContent(c.slotType[idx], c.slotId[idx]); }
    }

    /** Sabit slotlara (0-6) elle içerik atanmış mı. */
    public boolean fixedOverride(int s) {
        // Only slots 0-6 have override entries.
        return s >= 0 && s < HS_EXTRA0 && screen.controlsPanel.cfg().fixedType[s] != 0;
    }
    public void setFixedContent(int s, int t, int id) {
        if (s < 0 || s >= HS_EXTRA0) { return; }
        // Type 0 forces id 0, so a cleared override leaves no stale id.
        var cc = screen.controlsPanel.cfg(); cc.fixedType[s] = t; cc.fixedId[s] = t == 0 ? 0 : id; screen.controlsPanel.changed();
    }
    /**
     * Passes the slot's override pair to useSlotContent.
     */
    public void useFixedContent(int s) { var c = screen.controlsPanel.cfg(); useSlotContent(c.fixedType[s], c.fixedId[s]); }
    public void useSlotContent(int t, int id) {
        switch (t) {
            case 1 -> screen.castSpell(id);
            case 2 -> {
                // Uses the first usable stack of the rune template.
                NetworkHelper.ItemInfo rune = firstOfTemplate(id);
                // With no usable instance, the most recent slot is denied and a status is shown.
                if (rune == null) { screen.slotDeny(screen.recentSlot(100)); screen.showStatus(T.t("game1.no_rune_anymore"), MainGameScreen.UI_GOLD); return; }
                useRuneOnTargetOrPick(rune);
            }
            case 3 -> {
                NetworkHelper.ItemInfo inst = firstOfTemplate(id);
                NetworkHelper.ItemTemplate tpl = screen.game.itemTemplates.get(id);
                if (inst == null) { screen.slotDeny(screen.recentSlot(100)); screen.showStatus(T.t("game1.no_item_anymore"), MainGameScreen.UI_GOLD); return; }
                // Food has its own 500 ms local throttle and skips the potion cooldowns.
                if (InventoryPanel.isFood(tpl)) {          /* yemek: kısa bekleme sınırı */
                    long now = System.currentTimeMillis();
                    if (now < extraItemUseAt) { return; }
                    extraItemUseAt = now + 500;
                }
                else if (screen.cooldownHp > 0f || screen.cooldownMana > 0f) { screen.slotDeny(screen.recentSlot(100)); return; }
                else { screen.cooldownHp = 1.2f; screen.cooldownMana = 1.2f; }
                // Only the instance id is sent.
                NetworkHelper.ItemUsePacket u = new NetworkHelper.ItemUsePacket(); u.instanceId = inst.id; screen.game.client.sendTCP(u);
            }
            // Presets are stored 1-based.
            case 4 -> usePresetSlot(id - 1);   /* preset numarası 1'den başlar */
            default -> {}
        }
    }

    public void usePresetSlot(int idx) {
        // Reloads presets so a preset edited since the last use is seen.
        screen.inventoryPanel.loadPresets();
        // Valid indexes are 0-5, and an empty preset is reported with its 1-based number.
        if (idx < 0 || idx >= 6 || screen.inventoryPanel.equipPresets[idx] == null) {
            screen.slotDeny(screen.recentSlot(100)); screen.showStatus(T.f("game2.preset_empty", idx + 1), MainGameScreen.UI_GOLD); return;
        }
        long now = System.currentTimeMillis();
        // A second use within 800 ms is ignored silently. Example: taps at t and t + 300 equip
        // only once.
        if (now < presetUseAt) { return; }
        presetUseAt = now + 800;
        screen.inventoryPanel.equipPreset(idx);
        screen.slotConfirm(screen.recentSlot(1000), T.f("game2.preset_equipped", idx + 1));
    }

    public TextureRegion presetIcon(int i) {
        return screen.inventoryPanel.presetIcon(i);
    }

    /* slot içeriğinin ikonu: owner 1=spell 2=rune 3=item 4=preset */
    public TextureRegion slotContentIcon(int owner, int ref) {
        // Spell content uses the plain spell icon.
        if (owner == 1) { return Regions.of(spellIcon(ref)); }
        // Presets are 1-based in slot content, and presetIcon takes a 0-based index.
        if (owner == 4) { return presetIcon(ref - 1); }
        // Runes and items both resolve their icon through the item template.
        NetworkHelper.ItemTemplate t = ref > 0 ? screen.game.itemTemplates.get(ref) : null;
        return t != null && t.icon != null ? screen.game.getItemTexture(t.icon) : null;
    }

    /* slot içeriğinin adı */
    public String slotContentName(int owner, int ref) {
        // Falls back to a generic label when the spell is unknown.
        if (owner == 1) { NetworkHelper.SpellInfo sp = screen.game.spellBook.get(ref); return sp != null ? sp.name : T.t("controls.spell"); }
        if (owner == 4) { return T.f("game2.preset_n", ref); }
        NetworkHelper.ItemTemplate t = ref > 0 ? screen.game.itemTemplates.get(ref) : null;
        return t != null ? t.name : T.f("controls.item_n", ref);
    }

    /* potion slotu: en iyi potion varsa onu kullanır, yoksa server'a potion skill isteği yollar */
    public void usePotionSlot(boolean hp) {
        // The slot is marked before any checks.
        screen.markSlot(hp ? HS_HP : HS_MANA);
        if (fixedOverride(hp ? HS_HP : HS_MANA)) { useFixedContent(hp ? HS_HP : HS_MANA); return; }
        loadHudSlots();
        int tpl = hp ? hudHpPotionTpl : hudManaPotionTpl;
        // -1 means the slot is switched off.
        if (tpl < 0) { screen.slotDeny(hp ? HS_HP : HS_MANA); return; }    /* slot kapalı */
        // HP and mana share a cooldown: either one running denies both slots.
        if (screen.cooldownHp > 0f || screen.cooldownMana > 0f) { screen.slotDeny(hp ? HS_HP : HS_MANA); return; }
        // Both cooldowns start together.
        screen.cooldownHp = 1.2f; screen.cooldownMana = 1.2f;
        // The screen tracks the best instance; -1 means none.
        int bestId = hp ? screen.currentBestHpId : screen.currentBestManaId;
        if (bestId != -1) {
            NetworkHelper.ItemUsePacket u = new NetworkHelper.ItemUsePacket(); u.instanceId = bestId; screen.game.client.sendTCP(u);
        } else {
            // With no potion instance, a skill request (50 for HP, 51 for mana) is sent, carrying
            // whether PvP is on.
            NetworkHelper.SkillRequestPacket sr = new NetworkHelper.SkillRequestPacket();
            sr.pvpEnabled = screen.pvpState != 0; sr.skillId = hp ? 50 : 51; screen.game.client.sendTCP(sr);
        }
    }

    /** Bu karede yeni basılan ilk parmağı bulur. */
    public void pollTouches() {
        // Must run once per frame before the tap handlers, because it both sets justTouchedPointer
        // and updates touchWasDown. The lowest newly pressed pointer wins.
        screen.justTouchedPointer = -1;
        for (int i = 0; i < touchWasDown.length; i++) {
            boolean down = Gdx.input.isTouched(i);
            if (down && !touchWasDown[i] && screen.justTouchedPointer == -1) { screen.justTouchedPointer = i; }
            touchWasDown[i] = down;
        }
    }
    /* kilit butonunu basılı tutan başka bir parmak (yoksa -1) */
    public int lockHoldPointer(int exclude) {
        // With the lock button turned off, no pointer can hold it.
        if (!screen.controlsPanel.cfg().lockButton) { return -1; }
        float[] r = hudSlotRect(HS_LOCK);
        // Scans every tracked pointer except exclude and tests its HUD position against the lock
        // rect.
        for (int i = 0; i < touchWasDown.length; i++) {
            if (i != exclude && Gdx.input.isTouched(i)) {
                var _mouse = screen.hudViewport.unproject(touchTmp.set(Gdx.input.getX(i), Gdx.input.getY(i), 0));
                if (_mouse.x >= r[0] && _mouse.x <= r[0] + r[2] && _mouse.y >= r[1] && _mouse.y <= r[1] + r[2]) { return i; }
            }
        }
        return -1;
    }
    /* kilit tuşu ya da kilit butonu basılı mı */
    public boolean lockActive() {
        // The held key counts alone. A touch counts only when a pointer was newly pressed this
        // frame while a different pointer sits on the lock button.
        return screen.controlsPanel.held(19)
                || screen.justTouchedPointer >= 0 && lockHoldPointer(screen.justTouchedPointer) >= 0;
    }
    public void clearSpellSlot(int slot) {
        NetworkHelper.SpellSlotAssignPacket p = new NetworkHelper.SpellSlotAssignPacket();
        // Spell id 0 empties the slot on the server.
        p.slotIndex = slot; p.spellId = 0; screen.game.client.sendTCP(p);
    }
    public static boolean hudUsable(NetworkHelper.ItemInfo i, int tplId) {
        /* sadağa takılı eşyalar sayılmaz */
        return i != null && i.templateId == tplId && i.count > 0 && !GameConfig.inQuiver(i.slot);
    }

    public NetworkHelper.ItemInfo firstOfTemplate(int tplId) {
        // No template id, character or inventory means no match.
        if (tplId <= 0 || screen.charInfo == null || screen.charInfo.inventory == null) { return null; }
        // Returns the first match in inventory order.
        for (var it : screen.charInfo.inventory) { if (hudUsable(it, tplId)) { return it; } }
        return null;
    }
    public int countOfTemplate(int tplId) {
        if (tplId <= 0 || screen.charInfo == null || screen.charInfo.inventory == null) { return 0; }
        int n = 0;
        // Sums every usable stack. Example: stacks of 5 and 3 give 8.
        for (var it : screen.charInfo.inventory) { if (hudUsable(it, tplId)) { n += it.count; } }
        return n;
    }

    public void drawRuneSlot() {
        // Reloads so changes made elsewhere to the config show at once.
        loadHudSlots();
        // With an override the instance id is reset, so useRuneSlot goes to the override path.
        if (fixedOverride(HS_RUNE)) { hudRuneInstanceId = -1; drawFixedContent(HS_RUNE, RUNE_SLOT_X, RUNE_SLOT_Y); return; }
        NetworkHelper.ItemTemplate t = hudRuneTpl > 0 ? screen.game.itemTemplates.get(hudRuneTpl) : null;
        TextureRegion ic = t != null && t.icon != null ? screen.game.getItemTexture(t.icon) : null;
        NetworkHelper.ItemInfo inst = firstOfTemplate(hudRuneTpl);
        // Records the instance that useRuneSlot will use.
        hudRuneInstanceId = inst != null ? inst.id : -1;
        /* envanterde yoksa soluk çiz */
        screen.drawSlot(RUNE_SLOT_X, RUNE_SLOT_Y, ic, inst != null ? 1f : 0.35f, screen.runeTargetInstanceId != -1 || slotPicking());
        // Whether a cooldown is showing drives the ready pulse.
        screen.readyPulse(HS_RUNE, drawRuneCooldown(RUNE_SLOT_X, RUNE_SLOT_Y, t), RUNE_SLOT_X, RUNE_SLOT_Y);
        if (t != null) {
            int count = countOfTemplate(hudRuneTpl);
            // Shows the summed count, which can be 0.
            screen.drawSlotText(RUNE_SLOT_X, RUNE_SLOT_Y, String.valueOf(count));
        } else {
            // With no template, a muted slot label takes the place of a count.
            screen.uiTextC(T.t("game1.slot_rune"), RUNE_SLOT_X + 48, RUNE_SLOT_Y + 48, 12f, 80, MainGameScreen.UI_MUTED, 1f);
        }
    }

    public void useRuneSlot() {
        screen.markSlot(HS_RUNE);
        if (fixedOverride(HS_RUNE)) { useFixedContent(HS_RUNE); return; }
        // Uses the instance found by the last draw, looked up again in the current inventory.
        if (hudRuneInstanceId != -1) {
            NetworkHelper.ItemInfo inst = null;
            for (var i : screen.charInfo.inventory) { if (i.id == hudRuneInstanceId) { inst = i; break; } }
            // An instance gone since the last draw is ignored silently.
            if (inst == null) { return; }
            useRuneOnTargetOrPick(inst);
        } else if (hudRuneTpl > 0) {
            // A template with no instance left is denied with a status.
            screen.slotDeny(HS_RUNE); screen.showStatus(T.t("game1.no_rune_anymore"), MainGameScreen.UI_GOLD);   /* envanterde kalmamış */
        }
    }

    /* saldırgan rune ve seçili hedef varsa hedefe atar; yoksa rune hedef seçim modunu açar/kapatır */
    public void useRuneOnTargetOrPick(NetworkHelper.ItemInfo inst) {
        NetworkHelper.ItemTemplate t = screen.game.itemTemplates.get(inst.templateId);
        NetworkHelper.SpellInfo sp = t != null && t.runeSpellId > 0 ? screen.game.spellBook.get(t.runeSpellId) : null;
        // Only aggressive rune spells fire straight at the selected target.
        MobInfo tgt = sp != null && sp.aggressive ? screen.selectedTarget() : null;
        if (tgt != null) {
            NetworkHelper.RuneUsePacket u = new NetworkHelper.RuneUsePacket(); u.instanceId = inst.id;
            // Target coordinates are truncated to ints.
            u.targetEntityId = tgt.entityId; u.targetX = (int) tgt.x; u.targetY = (int) tgt.y;
            // A rune fired at a target ends rune target mode.
            screen.game.client.sendTCP(u); screen.runeTargetInstanceId = -1;
        } else {
            // Otherwise a second use of the same rune toggles target mode off, and a different
            // rune switches it to that rune.
            screen.runeTargetInstanceId = screen.runeTargetInstanceId == inst.id ? -1 : inst.id;
        }
    }

    /* rune'un spell bekleme süresini slot üstüne çizer; bekleme varsa true */
    public boolean drawRuneCooldown(float x, float y, NetworkHelper.ItemTemplate t) {
        // Non-rune templates never show a cooldown.
        if (t == null || t.runeSpellId <= 0) { return false; }
        float f = screen.game.spellBook.cooldownFraction(t.runeSpellId);
        if (f <= 0) { return false; }
        // The shade height is the cooldown fraction of 64, drawn from the bottom; f = 0.5 shades
        // 32 units.
        screen.uiFill(x + SPELL_ICON_INSET, y + SPELL_ICON_INSET, SPELL_ICON_SIZE, SPELL_ICON_SIZE * f, 0, 0, 0, 0.65f);
        // Rounds the remaining time up to whole seconds: 1500 ms shows 2, and 1 ms shows 1.
        long sayaç = (screen.game.spellBook.cooldownRemainingMs(t.runeSpellId) + 999) / 1000;
        BitmapFont fy = UISkin.getSkin().getFont("menu-font");
        screen.uiFit(fy, String.valueOf(sayaç), 18f, 60f);
        screen.drawCenteredShadow(fy, String.valueOf(sayaç), x + 48, y + 52, Color.YELLOW, 2);
        // Puts the shared font back to scale 1 after uiFit sized it.
        fy.getData().setScale(1f);
        return true;
    }

    public void outlineHudSlot(int s) {
        float[] r = hudSlotRect(s);
        // Inset by 2 on each side so the outline sits inside the slot edge.
        screen.drawOutlineBox(r[0] + 2f, r[1] + 2f, r[2] - 4f, r[2] - 4f, 4f, MainGameScreen.UI_ACTIVE);
    }

    public void drawExtraSlot(int i) {
        // Converts the 0-based extra index to its HUD slot number.
        int s = HS_EXTRA0 + i;                          /* gerçek slot indeksi */
        float[] b = hudSlotBase(s);
        var c = screen.controlsPanel.cfg();
        // The ready pulse uses the content's cooldown state.
        screen.readyPulse(s, drawSlotContent(b[0], b[1], c.slotType[i], c.slotId[i], slotPicking()), b[0], b[1]);
        screen.drawKeyLabel(b[0], b[1], s);
    }

    /**
     * True when any of the three pick kinds is active.
     */
    public boolean slotPicking() { return screen.slotPickSpellId > 0 || slotPickRuneTpl > 0 || slotPickPreset > 0; }

    public void drawFixedContent(int s, float x, float y) {
        var c = screen.controlsPanel.cfg();
        // Draws the override pair and drives its ready pulse.
        screen.readyPulse(s, drawSlotContent(x, y, c.fixedType[s], c.fixedId[s], slotPicking()), x, y);
    }

    /* slot içeriğini çizer; bekleme süresindeyse true */
    public boolean drawSlotContent(float x, float y, int t, int id, boolean pick) {
        // The shared font is rescaled per label and reset at the end.
        BitmapFont fy = UISkin.getSkin().getFont("menu-font");
        boolean cd = false;
        boolean potionCd = false;
        if (t == 1) {                                                 /* spell */
            screen.drawSlot(x, y, null, 1f, pick);
            float f = screen.game.spellBook.cooldownFraction(id);
            // Prefers the octagon icon, then the plain texture, then text.
            boolean oct = drawSpellIconOct(x, y, id, f);
            Texture ic = oct ? null : spellIcon(id);
            if (!oct && ic != null) {
                screen.game.batch.setColor(1, 1, 1, hudSlotAlpha);
                screen.game.batch.draw(ic, x + SPELL_ICON_INSET, y + SPELL_ICON_INSET, SPELL_ICON_SIZE, SPELL_ICON_SIZE);
                screen.game.batch.setColor(1, 1, 1, 1);
            } else if (!oct) {                                        /* ikon yoksa büyü sözleri ya da adı */
                NetworkHelper.SpellInfo si = screen.game.spellBook.get(id);
                // Uses the spell's words, else its name, else "?".
                String nm = si != null ? (si.words != null && !si.words.isBlank() ? si.words : si.name) : "?";
                screen.uiFit(fy, nm, 11f, 64f);
                screen.drawCenteredShadow(fy, nm, x + 48, y + 48, Color.WHITE, 1f);
            }
            // The cooldown flag is set even when the octagon icon drew its own shade.
            if (f > 0) { cd = true; }
            // The square shade is drawn only for plain icons or text.
            if (f > 0 && !oct) { screen.uiFill(x + SPELL_ICON_INSET, y + SPELL_ICON_INSET, SPELL_ICON_SIZE, SPELL_ICON_SIZE * f, 0, 0, 0, 0.65f); }
        } else if (t == 2 || t == 3) {                                /* rune / eşya */
            NetworkHelper.ItemTemplate it = screen.game.itemTemplates.get(id);
            TextureRegion ic = it != null && it.icon != null ? screen.game.getItemTexture(it.icon) : null;
            // While the shared potion cooldown runs, a potion item shows its cooldown texture.
            if (t == 3 && MainGameScreen.isPotion(it) && (screen.cooldownHp > 0f || screen.cooldownMana > 0f)) { ic = screen.potionCdTexture(it.icon); potionCd = true; }
            NetworkHelper.ItemInfo inst = firstOfTemplate(id);
            // Faded when no instance remains, and highlighted in pick mode or when this instance
            // is the rune target.
            screen.drawSlot(x, y, ic, inst != null ? 1f : 0.35f, pick || inst != null && screen.runeTargetInstanceId == inst.id);
            // Runes report their spell cooldown; items report the potion cooldown.
            cd = t == 2 ? drawRuneCooldown(x, y, it) : potionCd;
            screen.drawSlotText(x, y, String.valueOf(countOfTemplate(id)));
        } else if (t == 4) {                                          /* preset */
            TextureRegion pc = presetIcon(id - 1);
            screen.drawSlot(x, y, pc, pc != null ? 1f : 0.35f, pick);
            if (pc == null) { screen.uiFit(fy, T.t("game2.preset_short"), 13f, 70f); screen.drawCenteredShadow(fy, T.t("game2.preset_short"), x + 48, y + 52, MainGameScreen.UI_MUTED, 1f); }
            // Presets are labelled "P" plus their 1-based number.
            screen.drawSlotText(x, y, "P" + id);
        } else {
            // Unknown types and 0 draw as empty.
            screen.drawSlot(x, y, null, 1f, pick);                     /* boş slot */
            screen.uiFit(fy, "+", 22f, 40f);
            screen.drawCenteredShadow(fy, "+", x + 48, y + 48, MainGameScreen.UI_MUTED, 1f);
        }
        // Restores the font scale for later text.
        fy.getData().setScale(1f);
        // The caller feeds this to readyPulse.
        return cd;
    }

    /* yüklenen spell ikonlarının önbellekleri (yoksa null saklanır) */
    private final Map<Integer, Texture> spellIcons = new HashMap<>();
    private final Map<Integer, TextureRegion> spellIconsOct = new HashMap<>();
    /**
     * Reused every frame for the shaded part of the octagon icon.
     */
    private final TextureRegion spellCdRegion = new TextureRegion();   /* bekleme karartması için ikonun alt parçası */

    /** Spell ikonu; dosya yoksa ya da yüklenemezse null. */
    public Texture spellIcon(int spellId) {
        // containsKey rather than get, so cached nulls also return early.
        if (spellIcons.containsKey(spellId)) { return spellIcons.get(spellId); }
        FileHandle f = AssetStore.file("textures/spells/" + spellId + ".png");
        Texture t = null;
        if (f.exists()) {
            // Nearest filtering keeps pixel art sharp; a load failure leaves null.
            try { t = new Texture(f); t.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest); }
            catch (Exception e) { t = null; }
        }
        // Stored even when null.
        spellIcons.put(spellId, t);
        return t;
    }

    /** Sekizgen maskeli spell ikonu (UI atlasına eklenir); yoksa null. */
    public TextureRegion spellIconOct(int spellId) {
        if (spellIconsOct.containsKey(spellId)) { return spellIconsOct.get(spellId); }
        FileHandle f = AssetStore.file("textures/spells/" + spellId + ".png");
        TextureRegion tr = null;
        if (f.exists()) {
            Pixmap src = null, oct = null;
            // The pixmaps are freed in finally, while the atlas keeps the added region.
            try { src = new Pixmap(f); oct = RavionHudArt.octIcon(src); tr = IconAtlas.UI.add("spell-oct/" + spellId, oct); }
            catch (Exception ignored) {}
            finally { if (src != null) { src.dispose(); } if (oct != null) { oct.dispose(); } }
        }
        // Null results are cached too.
        spellIconsOct.put(spellId, tr);
        return tr;
    }

    /** Sekizgen spell ikonunu, bekleme oranı kadar alttan karartarak çizer; ikon yoksa false. */
    public boolean drawSpellIconOct(float x, float y, int spellId, float cdFrac) {
        TextureRegion tr = spellIconOct(spellId);
        if (tr == null) { return false; }
        // The icon is drawn first, at the slot's alpha.
        screen.game.batch.setColor(1, 1, 1, hudSlotAlpha);
        screen.game.batch.draw(tr, x + SPELL_OCT_INSET, y + SPELL_OCT_INSET, SPELL_OCT_SIZE, SPELL_OCT_SIZE);
        if (cdFrac > 0) {
            int th = tr.getRegionHeight();
            // The shade covers ceil(th * cdFrac) rows, at least 1 and at most th.
            int ch = Math.max(1, Math.min(th, (int) Math.ceil(th * cdFrac)));
            // Takes the bottom rows of the region, because region y runs downward. Example: th 64
            // and fraction 0.3 give 20 rows, drawn 20 * 72 / 64 = 22.5 units tall from the slot
            // bottom.
            spellCdRegion.setRegion(tr, 0, th - ch, tr.getRegionWidth(), ch);
            screen.game.batch.setColor(0, 0, 0, hudSlotAlpha * 0.65f);
            screen.game.batch.draw(spellCdRegion, x + SPELL_OCT_INSET, y + SPELL_OCT_INSET, SPELL_OCT_SIZE, ch * SPELL_OCT_SIZE / th);
        }
        // Resets the batch colour for later draws.
        screen.game.batch.setColor(1, 1, 1, 1);
        return true;
    }

    public void drawSpellSlot(int slot) {
        // Spell slots use the screen's own position rather than the layout base.
        float[] p = screen.spellSlotPos(slot);
        float x = p[0], y = p[1];
        // An override draws like any fixed content, plus its key label.
        if (fixedOverride(slot)) { drawFixedContent(slot, x, y); screen.drawKeyLabel(x, y, slot); return; }
        boolean pick = slotPicking();
        screen.drawSlot(x, y, null, 1f, pick);
        // A spell id of 0 or less means an empty slot.
        int sid = screen.game.spellBook.slot(slot);
        NetworkHelper.SpellInfo sp = sid > 0 ? screen.game.spellBook.get(sid) : null;
        BitmapFont fy = UISkin.getSkin().getFont("menu-font");
        if (sp != null) {
            float f = screen.game.spellBook.cooldownFraction(sid);
            boolean oct = drawSpellIconOct(x, y, sid, f);
            Texture ic = oct ? null : spellIcon(sid);
            if (!oct && ic != null) {
                screen.game.batch.setColor(1, 1, 1, hudSlotAlpha);
                screen.game.batch.draw(ic, x + SPELL_ICON_INSET, y + SPELL_ICON_INSET, SPELL_ICON_SIZE, SPELL_ICON_SIZE);
                screen.game.batch.setColor(1, 1, 1, 1);
            } else if (!oct) {
                /* ikon yoksa element renginde kutu ve büyü sözleri */
                Color c = SpellsPanel.elementColor(sp.element, sp.aggressive);
                // With no icon, a box in the element colour at 55% brightness stands in for it.
                screen.uiFill(x + SPELL_ICON_INSET, y + SPELL_ICON_INSET, SPELL_ICON_SIZE, SPELL_ICON_SIZE, c.r * 0.55f, c.g * 0.55f, c.b * 0.55f, 0.95f);
                screen.drawOutlineBox(x + SPELL_ICON_INSET, y + SPELL_ICON_INSET, SPELL_ICON_SIZE, SPELL_ICON_SIZE, 2f, c);
                String nm = sp.words != null && !sp.words.isBlank() ? sp.words : sp.name;
                screen.uiFit(fy, nm, 11f, 64f);
                screen.drawCenteredShadow(fy, nm, x + 48, y + 48, Color.WHITE, 1f);
            }

            // On cooldown, the square shade is drawn only for plain icons, but the seconds counter
            // shows for both kinds.
            if (f > 0) {
                if (!oct) { screen.uiFill(x + SPELL_ICON_INSET, y + SPELL_ICON_INSET, SPELL_ICON_SIZE, SPELL_ICON_SIZE * f, 0, 0, 0, 0.65f); }
                // Seconds rounded up, drawn lower in the slot than the rune counter.
                long sayac = (screen.game.spellBook.cooldownRemainingMs(sid) + 999) / 1000;
                screen.uiFit(fy, String.valueOf(sayac), 18f, 60f);
                screen.drawCenteredShadow(fy, String.valueOf(sayac), x + 48, y + 30, Color.YELLOW, 2);
            }
        } else if (pick) {
            // In pick mode an empty slot says so as text; otherwise it shows the faint "+".
            screen.uiFit(fy, T.t("game2.empty_slot"), 12f, 64f);
            screen.drawCenteredShadow(fy, T.t("game2.empty_slot"), x + 48, y + 48, MainGameScreen.UI_MUTED, 1f);
        } else {
            screen.uiFit(fy, "+", 30f, 40f);
            screen.drawCenteredShadow(fy, "+", x + 48, y + 50, EMPTY_PLUS, 1f);
        }
        // Restores the font scale.
        fy.getData().setScale(1f);
        screen.drawKeyLabel(x, y, slot);
        // The pulse is driven by whether the spell is cooling down.
        screen.readyPulse(slot, sp != null && screen.game.spellBook.cooldownFraction(sid) > 0, x, y);
    }
}
