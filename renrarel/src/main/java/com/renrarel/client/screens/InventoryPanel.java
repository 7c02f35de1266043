package com.renrarel.client.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.TimeUtils;
import com.renrarel.client.effects.Juice;
import com.renrarel.client.i18n.T;
import com.renrarel.client.ui.Regions;
import com.renrarel.client.ui.UISkin;
import com.renrarel.client.ui.UiTokens;
import com.renrarel.shared.GameConfig;
import com.renrarel.shared.NetworkHelper;
import com.renrarel.shared.models.Vocation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/** The equipment/inventory tab: grid + pager, the equipment presets screen, preset-to-hotbar
 *  picking, quiver window, drag-to-equip, the quick-action popup, and the item popup.
 *  Cross-references go through the {@code screen} back-reference. */
public class InventoryPanel {

    final MainGameScreen screen;
    public InventoryPanel(MainGameScreen screen) { this.screen = screen; }

    // ===== Tab Inventario =====
    public static final float INV_BP_W = 715f, INV_BP_X = 417f;         // grilla 4x8
    public static final float INV_EQ_W = 265f, INV_EQ_X = 78f;
    public static final float INV_TOP = 530f, INV_GRID_BOTTOM = 175f;
    public float selX, selY;             // posición del slot seleccionado
    public long destroyConfirmAt;        // momento en que se armó la confirmación de destruir
    public int destroyConfirmId = -1;    // item con la confirmación de destruir armada (-1 = ninguno)
    public NetworkHelper.ItemInfo selectedItem = null;   // item del popup abierto
    public int dropSelectCount = 1;      // cantidad elegida para tirar/destruir
    public boolean isDraggingDropSlider = false;
    public final Vector3 dropHudPos = new Vector3();   // reusable: mouse → HUD touch coords
    // Drag-to-equip: soltar sin arrastre abre opciones; arrastrar mueve.
    public static final float INV_DRAG_SLOP = 16f;    // px HUD
    public NetworkHelper.ItemInfo invPressItem;     // item bajo el dedo/mouse (null = sin press)
    private float invPressX, invPressY;             // toque HUD para medir el slop
    private float invPressSlotX, invPressSlotY;     // slot origen (fantasma + quick menu)
    private float invDragX, invDragY;               // posición actual del toque (drop / fantasma)
    private boolean invPressDragging;
    /** Quick menu anclado al soltar. */
    public NetworkHelper.ItemInfo invQuickItem;
    private float invQuickX, invQuickY;             // esquina inferior-izq del panel (HUD coords)
    public float invQuickSlotX, invQuickSlotY;      // slot origen (borde de selección)
    public long invQuickAt;                         // millis apertura → pulso de apertura
    public static final float INV_SEL_POP_T = 0.2f; // duración del pop de selección (s)
    public boolean invQuickDropMode;                // sub-vista DROP N del menú
    public boolean invViewOnly;                     // popup = solo info + cerrar
    public static final float INV_PRESET_X = 78f, INV_PRESET_Y = 92f, INV_PRESET_W = 265f, INV_PRESET_H = 62f;
    public boolean isPresetsOpen = false;
    public static final float INV_PG_X = 1140f, INV_PG_W = 62f;    // columna del paginador
    public static final float INV_PG_BTN_H = 62f;                  // alto de los botones de página
    public static final float INV_PG_TEXT_H = 44f;                 // indicador "1/n"
    public static final float INV_PG_PREV_Y = 374.5f;
    public static final float INV_PG_NEXT_Y = 268.5f;
    public static final float INV_PG_MID = 352.5f;                 // centro del indicador entre ambos botones
    public static final float INV_PG_DOTS_Y = 536f;                // dots de página

    // Presets de equipamiento: 6 juegos guardables, 3 por página.
    public static final int PR_PER_PAGE = 3, PR_TOTAL = 6;
    public static final float PR_TOP = 530f, PR_STEP = 84f, PR_SLOT = 80f;     // grilla 4 columnas como el equip
    public static final float PR_X0 = 73f, PR_W = 332f, PR_GAP = 30f;
    public static final float PR_BTN_Y = 114f, PR_BTN_H = 62f, PR_BTN_GAP = 10f;
    private int presetPage = 0;
    public int[][][] equipPresets = new int[PR_TOTAL][][];          // [16 slots][instanceId, templateId]; null = vacío
    private String presetsLoadedFor = null;
    // Flecha ancha en el borde derecho.
    public static final float PR_PG_X = 1144f, PR_PG_W = 62f, PR_PG_H = 300f, PR_PG_Y = 215f;
    public static final float PR_PG_DOTS_Y = 525f;                 // dots por encima

    // ── Menú contextual de slot de la grilla. ──
    // ops: 0 = primaria (equipar/usar) · 1 = USE WITH / HOTKEY · 2 = DROP · 3 = VER INFO · 4 = CERRAR
    //      5 = selector N · 6 = confirmar N · 7 = volver.
    public static final float INV_QUICK_W = 220f, INV_QUICK_BTN = 54f;
    // Quiver: ventana modal centrada con la grilla de flechas ordenada por slot.
    public static final int QV_MAX = 24;                          // tope de celdas
    public static final float QV_W = 620f, QV_X = 330f, QV_Y = 94f, QV_H = 532f;
    public static final float QV_CELL = 64f, QV_GAP = 12f;
    public static final int QV_COLS = 6;                          // grilla de 6 columnas dentro del panel
    public static final float QV_CLOSE_X = 648f, QV_BTN_Y = 110f, QV_BTN_H = 36f, QV_UNEQ_X = 462f, QV_BTN_W = 170f;
    /** Cell position: grid centered over QV_COLS columns. */
    public float qvCellX(int i) { return QV_X + (QV_W - (QV_COLS * QV_CELL + (QV_COLS - 1) * QV_GAP)) / 2f + (i % QV_COLS) * (QV_CELL + QV_GAP); }
    /**
     * The first row starts at y 94 + 532 - 214 = 412, and each further row is 76 px lower.
     */
    public float qvCellY(int i) { return QV_Y + QV_H - 214f - (i / QV_COLS) * (QV_CELL + QV_GAP); }
    public boolean quiverOpen;
    private static final Color QV_EMPTY_BORDER = new Color(1, 1, 1, 0.12f);
    private final ArrayList<NetworkHelper.ItemInfo> quiverBuf = new ArrayList<>();
    /** QUIVER button = the equipment slot of the quiver in the grid. */
    public float quiverCellX() { return INV_EQ_X + 180f; }
    public float quiverCellY() { return invRowY(3); }
    /** Arrow stacks in the quiver ordered by slot. */
    public List<NetworkHelper.ItemInfo> quiverStacks() {
        quiverBuf.clear();
        if (screen.charInfo != null && screen.charInfo.inventory != null)
            for (NetworkHelper.ItemInfo it : screen.charInfo.inventory)
                if (it != null && GameConfig.inQuiver(it.slot)) quiverBuf.add(it);
        quiverBuf.sort(BY_SLOT);
        return quiverBuf;
    }
    private static final Comparator<NetworkHelper.ItemInfo> BY_SLOT = Comparator.comparingInt(it -> it.slot);
    /** Quiver capacity from the equipped quiver's template (template.slots), 6 by default. */
    public int quiverCapacity() {
        NetworkHelper.ItemInfo q = (screen.charInfo != null && screen.charInfo.equipQuiver > 0) ? invFindById(screen.charInfo.equipQuiver) : null;
        NetworkHelper.ItemTemplate tpl = q != null ? screen.game.itemTemplates.get(q.templateId) : null;
        // Falls back to 6 when no quiver is equipped, it is missing from the inventory, its
        // template is unknown or it declares no slots.
        return (tpl != null && tpl.slots > 0) ? tpl.slots : 6;
    }

    /** Item del inventario por id, o null. */
    public NetworkHelper.ItemInfo invFindById(int id) {
        // Ids of 0 or less mean an empty slot and never match.
        if (id <= 0 || screen.charInfo == null || screen.charInfo.inventory == null) return null;
        for (NetworkHelper.ItemInfo c : screen.charInfo.inventory) if (c.id == id) return c;
        return null;
    }
    /**
     * Absolute slot = page*32 + row*8 + col, so page 1, row 2, col 3 is slot 51.
     */
    public static final int INV_ROWS = 4, INV_COLS = 8, INV_PER_PAGE = INV_ROWS * INV_COLS;  // 4x8 = 32 por pág
    public static final float INV_SLOT = 85f, INV_STEP = 90f;                  // tamaño del slot y paso
    public static final int IQ_PRIMARY = 0, IQ_MID = 1, IQ_DROP = 2, IQ_VIEW = 3,
            IQ_CLOSE = 4, IQ_QTY = 5, IQ_DROP_N = 6, IQ_BACK = 7;   // acciones del menú contextual
    public int currentInvPage = 0;   // página actual
    public int invTotalPages() {
        // Rounds up and never returns less than 1: 40 slots give 2 pages, 32 give 1 and 0 give 1.
        return Math.max(1, (int) Math.ceil((float) screen.getMaxInventorySlots() / INV_PER_PAGE));
    }

    /** Matriz de slots equipados: clave del icono de borde, null = sin slot. */
    public String[][] invEquipKeys() {
        // Null keys (row 0 column 3 and all of row 3) are cells that are never drawn.
        return new String[][] {
            { "necklance", weaponSlotKey(), "ring", null },
            { "helmet", "armor", "lags", "boots" },
            { "bp", "shild", "belt", "quiver-no-equiped" },
            { null, null, null, null } };
    }

    /** Id de instancia por slot del panel (paralela a invEquipKeys). */
    public int[][] invEquipIds() {
        // Without a character all ids are 0, in the same 4x4 shape as the keys.
        if (screen.charInfo == null) return new int[4][4];
        return new int[][] {
            { screen.charInfo.equipNecklace, weaponSlotId(), screen.charInfo.equipRing, 0 },
            { screen.charInfo.equipHelmet, screen.charInfo.equipArmor, screen.charInfo.equipLegs, screen.charInfo.equipBoots },
            { screen.charInfo.equipBackpack, screen.charInfo.equipShield, screen.charInfo.equipBelt, screen.charInfo.equipQuiver },
            { 0, 0, 0, 0 } };
    }

    /** Borde del slot de arma según vocación: espada · arco · varita. */
    private static final String[] WEAPON_KEYS = { "sword", "bow", "wand" };
    /**
     * Prefers the vocation's weapon slot. If that one is empty, it shows the first equipped of
     * sword, bow, wand; with none equipped, the vocation's frame. weaponSlotId follows the same
     * order, so key and id stay paired.
     */
    public String weaponSlotKey() {
        if (screen.charInfo == null) return WEAPON_KEYS[0];
        int[] eq = { screen.charInfo.equipWeapon, screen.charInfo.equipBow, screen.charInfo.equipWand };
        int target = vocationWeaponIndex();
        if (eq[target] > 0) return WEAPON_KEYS[target];
        for (int i = 0; i < eq.length; i++) if (eq[i] > 0) return WEAPON_KEYS[i];   // fallback: lo equipado
        return WEAPON_KEYS[target];
    }
    public int weaponSlotId() {
        if (screen.charInfo == null) return 0;
        int[] eq = { screen.charInfo.equipWeapon, screen.charInfo.equipBow, screen.charInfo.equipWand };
        int target = vocationWeaponIndex();
        if (eq[target] > 0) return eq[target];
        for (int id : eq) if (id > 0) return id;                                    // fallback: lo equipado
        return 0;
    }
    public int vocationWeaponIndex() {
        if (screen.charInfo == null) return 0;
        Vocation v = Vocation.fromId(screen.charInfo.vocationId);
        // Bow is checked before wand, so a vocation reporting both maps to index 1.
        if (v.usesBow()) return 1;
        if (v.usesWand()) return 2;
        return 0;                       // espada
    }

    /** Cantidad abreviada: entero hasta 999, "k" desde 1000, "m" desde 1M. */
    public String invShortCount(int c) {
        // For example, 1500 gives "1.5k", 45000 gives "45k" and 2500000 gives "2.5m".
        if (c >= 1_000_000) return trimDec(c / 1_000_000f) + "m";
        if (c >= 1_000)     return trimDec(c / 1_000f)     + "k";
        return String.valueOf(c);
    }
    private String trimDec(float v) {                         // 45.0→"45", 389.1→"389.1"
        // Locale.US keeps the decimal separator a dot on every device.
        String s = String.format(Locale.US, "%.1f", v);
        return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
    }
    /** Dibuja la cantidad del item dentro del slot, pegada al borde inferior derecho. */
    public void drawInvCount(String txt, float slotX, float slotY, float slotHud) {
        float h = 20f;
        // Pill width is the text width capped at slot - 18, plus 8 px padding. In an 85 px slot
        // that is at most 75 px, ending 5 px in from the right edge.
        float w = Math.min(screen.uiTextW(txt, 13f), slotHud - 10f - 8f) + 8f;
        float pillX = slotX + slotHud - 5f - w;
        float pillY = slotY + 5f;                                            // base pegada abajo
        screen.uiFill(pillX, pillY, w, h, 0, 0, 0, 0.72f);
        screen.uiTextC(txt, pillX + w / 2f, pillY + h / 2f, 13f, w - 4f, Color.WHITE, 1f);
    }

    /** Número sobre el ícono del item, en blanco con contorno negro. */
    public void drawInvSlotNumber(String txt, float x, float y) {
        BitmapFont f = UISkin.getSkin().getFont("hp-font");
        f.getData().setScale(0.6f);
        float bx = x + 3f, by = y + 19f;
        f.setColor(Color.BLACK);
        // Drawing the text in black at the eight one-pixel offsets before the white pass gives the
        // outline.
        for (int ox = -1; ox <= 1; ox++)
            for (int oy = -1; oy <= 1; oy++)
                if (ox != 0 || oy != 0) f.draw(screen.game.batch, txt, bx + ox, by + oy);
        f.setColor(Color.WHITE);
        f.draw(screen.game.batch, txt, bx, by);
        // The font comes from the shared skin, so its scale is reset to 1 for other users.
        f.getData().setScale(1f);
    }

    /** Oro del personaje con su icono (pulsa con Juice) abajo a la derecha del inventario. */
    public void drawInventoryGold() {
        BitmapFont font = UISkin.getSkin().getFont("menu-font");
        // A non-negative goldShown wins. A negative one falls back to the character's gold, or 0
        // without a character.
        String txt = screen.formatThousands(Math.round(screen.goldShown >= 0.0 ? screen.goldShown
                : screen.charInfo != null ? screen.charInfo.gold : 0L));
        // Fitted to the widest expected string rather than the current one, so the text size does
        // not change with the amount.
        font.getData().setScale(screen.fitScale(font, "999.999.999.999", 340f, 38f));
        GlyphLayout layout = new GlyphLayout(font, txt);
        // Right-aligned at x 1118; the icon and background grow leftwards with the text width.
        float textX = 1118f - layout.width;
        float iconX = textX - 8f - 18f;
        float bgX = iconX - 18f - 14f;
        screen.uiFill(bgX, 97f, 1132f - bgX, 52f, 0, 0, 0, 0.28f);
        if (screen.texGoldIcon != null) {
            float size = (Juice.on(Juice.Fx.COUNTERS) ? Juice.pulse(1f - screen.goldPulseT / 0.2f) * 0.25f + 1f : 1f) * 36f;
            SpriteBatch batch = screen.game.batch;
            batch.draw(screen.texGoldIcon, iconX - size / 2f, 123f - size / 2f, size, size);
            // posición del icono en pantalla (destino de la animación de monedas)
            Vector3 hud = new Vector3(iconX, 123f, 0f).mul(screen.game.batch.getTransformMatrix());
            screen.goldIconHudX = hud.x;
            screen.goldIconHudY = hud.y;
            screen.goldIconFrame = Gdx.graphics.getFrameId();
        }
        screen.drawShadowText(font, txt, textX, 123f + layout.height / 2f, screen.goldTextColor(), 3f);
        font.setColor(Color.WHITE);
        font.getData().setScale(1f);
    }

    public void render() {
        if (isPresetsOpen) { renderPresetsScreen(); return; }
        renderInventoryTab();
    }

    /** Dibuja los slots equipados y la grilla (4x8) con sus iconos. */
    public void renderInventoryTab() {
        final String[][] keys = invEquipKeys();
        final int[][] ids = invEquipIds();
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                if (keys[row][col] == null) continue;                       // slots que no existen
                // The equipment arrays are drawn transposed. The first index picks the screen
                // column (x = 78 + row*90) and the second the screen row. So invEquipKeys()[2][3]
                // lands at x 258, y 175, the quiver cell.
                float sx = 78f + row * INV_STEP, sy = invRowY(col);         // row = columna en pantalla
                String key = keys[row][col];
                int eqId = ids[row][col];
                drawInvSlot(sx, sy, key, eqId, INV_SLOT);
                NetworkHelper.ItemInfo equipIt = invFindById(eqId);
                NetworkHelper.ItemTemplate itD = equipIt != null ? screen.game.itemTemplates.get(equipIt.templateId) : null;
                if (equipIt != null) {
                    if (equipIt.count > 1) drawInvCount(invShortCount(equipIt.count), sx, sy, INV_SLOT);
                    screen.drawInvSlotWear(equipIt.id, sx, sy, INV_SLOT);
                }
                screen.hudTip(equipTip(keys[row][col], itD), sx, sy, INV_SLOT, INV_SLOT);   // nombre + nivel requerido + slot
            }
        }
        int maxSlots = screen.getMaxInventorySlots();
        final int pages = invTotalPages();
        // Clamped here because capacity can shrink between frames; a page past the end falls back
        // to the last one.
        if (currentInvPage >= pages) currentInvPage = pages - 1;
        if (currentInvPage < 0) currentInvPage = 0;
        for (int row = 0; row < INV_ROWS; row++) {
        for (int col = 0; col < INV_COLS; col++) {
            float ix = 417f + col * INV_STEP, iy = invRowY(row);
            int absSlot = currentInvPage * INV_PER_PAGE + row * INV_COLS + col;   // paginado
            if (absSlot >= maxSlots) {
                screen.uiFill(ix, iy, INV_SLOT, INV_SLOT, 0, 0, 0, 0.35f);   // slot inaccesible (tenue)
                continue;
            }
            NetworkHelper.ItemInfo it = screen.getItemAtSlot(absSlot);
            boolean pressed = it != null && screen.pressBegin(ix, iy, INV_SLOT, INV_SLOT);
            // pressBegin runs only for populated slots. The continue statements inside try still
            // reach finally, so pressEnd always follows it and the batch colour ends up white.
            try {
                float sh = pressed ? screen.uiKitRenderer.pressDark() : 1f;
                screen.game.batch.setColor(sh, sh, sh, it != null ? 0.9f : 0.55f);
                screen.game.batch.draw(screen.getSlotTextureForItem(it), ix, iy, INV_SLOT, INV_SLOT);
                screen.game.batch.setColor(sh, sh, sh, 1f);
                if (it == null) continue;
                NetworkHelper.ItemTemplate itInv = screen.game.itemTemplates.get(it.templateId);
                if (itInv == null) continue;
                TextureRegion tex = screen.game.getItemTexture(itInv.icon);
                if (tex == null && screen.invIcons.containsKey(itInv.icon))
                    tex = Regions.of(screen.invIcons.get(itInv.icon));
                if (tex != null)
                    screen.drawItemTexture(tex, itInv, ix + 5, iy + 5, INV_SLOT - 10, INV_SLOT - 10);
                if (it.count > 1) drawInvCount(invShortCount(it.count), ix, iy, INV_SLOT);
                screen.drawInvSlotWear(it.id, ix, iy, INV_SLOT);
                screen.hudTip(itemTip(itInv, it.count), ix, iy, INV_SLOT, INV_SLOT);   // nombre + nivel requerido
                if (screen.invNew.contains(it.id)) screen.drawNewItemGlow(ix, iy, INV_SLOT);
                if (screen.tutorialHint.wants(screen, it))
                    screen.tutorialHint.drawItemHint(screen, ix, iy, INV_SLOT);
            } finally {
                if (pressed) screen.pressEnd();                 // también si el dibujo tira
                screen.game.batch.setColor(Color.WHITE);        // y el setColor sale siempre
            }
        }
        }
        // Dots de página: activa clara, inactivas tenues.
        int dotGap = 4;
        // Dots share the 62 px column with 4 px gaps, so 2 pages give two 29 px dots.
        float dotW = (INV_PG_W - dotGap * (pages - 1)) / pages;
        for (int d = 0; d < pages; d++)
            screen.uiFill(INV_PG_X + d * (dotW + dotGap), INV_PG_DOTS_Y, dotW, 4f, 1, 1, 1, d == currentInvPage ? 1f : 0.35f);
        drawInvPagerButton(INV_PG_PREV_Y, "<", currentInvPage > 0);
        // Indicador "1/n" centrado entre los dos botones.
        screen.uiTextC((currentInvPage + 1) + "/" + pages, INV_PG_X + INV_PG_W / 2f, INV_PG_MID, 14f, INV_PG_W, MainGameScreen.UI_MUTED, 1f);
        drawInvPagerButton(INV_PG_NEXT_Y, ">", currentInvPage < pages - 1);
        // Botón de presets debajo de los slots equipados.
        screen.uiTabButton(INV_EQ_X, INV_PRESET_Y, INV_PRESET_W, INV_PRESET_H, T.t("game2.presets"), false, 18f);
        drawInventoryCapacity(maxSlots);
        drawInventoryGold();
        if (quiverOpen) renderQuiverWindow();    // ventana modal por encima del inventario
        drawInvQuickMenu();      // menú contextual del último slot soltado
        pollInvPress();          // arrastre = mover · soltar sin arrastre = menú contextual
    }

    /** Slot de equipo: fondo por rareza e icono del item equipado, o el icono de borde tenue si está vacío. */
    public void drawInvSlot(float x, float y, String key, int itemId, float size) {
        // pressBegin/pressEnd bracket the whole slot, and finally keeps them paired if drawing
        // throws.
        boolean pressed = screen.pressBegin(x, y, size, size);
        try {
            TextureRegion tex = Regions.of(screen.invIcons.get(key));
            NetworkHelper.ItemTemplate tpl = null;
            NetworkHelper.ItemInfo it = invFindById(itemId);
            if (it != null) {
                tpl = screen.game.itemTemplates.get(it.templateId);
                if (tpl != null) {
                    TextureRegion itemTex = screen.game.getItemTexture(tpl.icon);
                    if (itemTex != null) tex = itemTex;
                }
            }
            screen.game.batch.draw(screen.getSlotTextureForRarity(tpl != null ? tpl.rarity : null), x, y, size, size);
            if (tex != null) {
                float inner = size - 10f;
                // An empty slot (id of 0 or less) shows the frame icon at 20% alpha. A filled one
                // shows the item icon, or the frame icon if the template or its texture is
                // missing.
                if (itemId <= 0) {
                    screen.game.batch.setColor(1f, 1f, 1f, 0.2f);
                    screen.game.batch.draw(tex, x + 5f, y + 5f, inner, inner);
                    screen.game.batch.setColor(1f, 1f, 1f, 1f);
                } else {
                    if (tpl != null) screen.drawItemTexture(tex, tpl, x + 5f, y + 5f, inner, inner);
                    else screen.game.batch.draw(tex, x + 5f, y + 5f, inner, inner);
                    screen.game.batch.setColor(0f, 1f, 0f, 0.5f);
                    screen.game.batch.setColor(1f, 1f, 1f, 1f);
                }
            }
        } finally {
            if (pressed) screen.pressEnd();
        }
    }

    /** Slot de equipo de tamaño libre para una plantilla (o el placeholder tenue de la clave). */
    public void drawEquipSlotFor(float x, float y, float size, String key, NetworkHelper.ItemTemplate tpl) {
        screen.game.batch.draw(screen.getSlotTextureForRarity(tpl != null ? tpl.rarity : null), x, y, size, size);
        // Keeps the 5 px inset of an 85 px slot proportional: a 58 px slot gets about 3.4 px.
        float pad = size * 5f / 85f;
        float inner = size - 2f * pad;
        TextureRegion tex = tpl != null ? screen.game.getItemTexture(tpl.icon) : null;
        if (tex != null) {
            screen.drawItemTexture(tex, tpl, x + pad, y + pad, inner, inner);
            return;
        }
        Texture placeholder = key != null ? screen.invIcons.get(key) : null;
        if (placeholder != null) {
            screen.game.batch.setColor(1f, 1f, 1f, 0.2f);
            screen.game.batch.draw(placeholder, x + pad, y + pad, inner, inner);
            screen.game.batch.setColor(1f, 1f, 1f, 1f);
        }
    }

    /** Botón de página; oscurecido si no hay página en esa dirección. */
    public void drawInvPagerButton(float y, String label, boolean enabled) {
        screen.uiTabButton(INV_PG_X, y, INV_PG_W, INV_PG_BTN_H, label, false, 24f);
        // The 56 px dark overlay is inset 3 px on each side of the 62 px button.
        if (!enabled) screen.uiFill(INV_PG_X + 3f, y + 3f, 56f, 56f, 0, 0, 0, 0.55f);
    }

    /** "slots usados / total"; en rojo si está lleno. */
    private void drawInventoryCapacity(int maxSlots) {
        int used = 0;
        for (int i = 0; i < maxSlots; i++) if (screen.getItemAtSlot(i) != null) used++;
        // Turns red once every accessible slot is occupied.
        Color c = used >= maxSlots ? UiTokens.RED : MainGameScreen.UI_MUTED;
        screen.uiText(T.f("inv.slots_used", used, maxSlots), 417f, 131f, 15f, 260f, c, 1f);
    }

    private String equipTip(String key, NetworkHelper.ItemTemplate t) {
        String slotName = T.t("inv.slot." + slotKeyId(key));
        if (t == null) return slotName;
        String head = t.reqLevel > 0 ? T.f("inv.tip_item_lv", t.name, t.reqLevel) : t.name;
        return head + "\n" + slotName;
    }

    private String itemTip(NetworkHelper.ItemTemplate t, int count) {
        if (t == null) return null;
        String name = count > 1 ? t.name + " x" + count : t.name;
        if (t.reqLevel > 0) return T.f("inv.tip_item_lv", name, t.reqLevel);
        return name;
    }

    /** Clave de traducción del slot a partir de la clave de su icono de borde. */
    private static String slotKeyId(String key) {
        // A null key maps to "weapon", and unlisted keys are used unchanged as the translation
        // suffix.
        if (key == null) return "weapon";
        switch (key) {
            case "quiver-no-equiped": return "quiver";
            case "necklance": return "amulet";
            case "bp": return "backpack";
            case "bow":
            case "wand":
            case "sword": return "weapon";
            case "lags": return "legs";
            case "shild": return "shield";
            default: return key;
        }
    }

    // ===== Menú contextual del slot =====

    /** Alto del menú contextual: botones de 54, 8px entre botones y de margen. */
    private float invQuickH(int n) { return INV_QUICK_BTN * n + 8f * (n + 1); }

    /** Label del botón primario: quitar / usar / equipar según el item seleccionado. */
    public String inventoryGreenLabel(NetworkHelper.ItemTemplate t) {
        if (selectedItem != null && screen.isEquipped(selectedItem.id)) return T.t("game2.unequip");
        if (t != null && ("FOOD".equalsIgnoreCase(t.type) || "EXERCISE".equalsIgnoreCase(t.type)
                || "AMMUNITION".equalsIgnoreCase(t.type) || "QUEST".equalsIgnoreCase(t.type)
                || "TOOL".equalsIgnoreCase(t.type))) return T.t("game2.use");
        return T.t("game2.equip");
    }

    private float[] invQuickBtn(int i, int n) {
        // Button 0 is the top one. The array is {x, y, w, h}, with y counted down from the panel's
        // top edge.
        return new float[] { invQuickX + 8f, invQuickY + invQuickH(n) - 8f - (i + 1) * INV_QUICK_BTN - i * 8f, INV_QUICK_W - 16f, INV_QUICK_BTN };
    }

    /** Label del primario para un item del menú contextual. */
    private String invQuickLabel(NetworkHelper.ItemInfo it) {
        // inventoryGreenLabel reads selectedItem, so the item is swapped in for the call and
        // restored in finally.
        NetworkHelper.ItemInfo prev = selectedItem; selectedItem = it;   // inventoryGreenLabel lee el item seleccionado
        try {
            NetworkHelper.ItemTemplate t = screen.game.itemTemplates.get(it.templateId);
            return t != null ? inventoryGreenLabel(t) : T.t("game2.equip");
        } finally { selectedItem = prev; }
    }

    /** Confirmación de destruir armada para este item (ventana de 5s). */
    private boolean invDestroyArmed(NetworkHelper.ItemInfo it) {
        // Arming is tied to one item id and lasts 5000 ms. After that the next press arms again
        // instead of destroying.
        return destroyConfirmId == it.id && System.currentTimeMillis() - destroyConfirmAt < 5000L;
    }
    private int invDropCount(NetworkHelper.ItemInfo it) {
        // Stacks are clamped into 1..count, and single items always drop 1.
        return it.count > 1 ? Math.max(1, Math.min(it.count, dropSelectCount)) : 1;
    }
    private String invDropLabel(NetworkHelper.ItemInfo it, boolean stackCapable) {
        int n = invDropCount(it);
        if (it.bound) return invDestroyArmed(it)
                ? T.f("game2.destroy_confirm", n) : T.t("game2.destroy");
        if (stackCapable && it.count > 1) return T.f("game2.drop_n", n);
        return T.t("game2.drop");
    }

    /** Tira N del item; si es bound pide confirmación primero. Devuelve true si se envió el DROP. */
    private boolean invDrop(NetworkHelper.ItemInfo it, int count) {
        // A bound item needs two presses within 5 s. The first only arms and shows the warning;
        // the second sends the drop with destroy set.
        if (it.bound && !invDestroyArmed(it)) {
            destroyConfirmId = it.id; destroyConfirmAt = System.currentTimeMillis();
            screen.showStatus(T.t("game2.destroy_warning"), MainGameScreen.UI_GOLD);
            return false;
        }
        NetworkHelper.ItemDropPacket p = new NetworkHelper.ItemDropPacket();
        p.instanceId = it.id;
        p.count = count;
        p.destroy = it.bound;            // bound → tirar lo destruye
        destroyConfirmId = -1;
        screen.game.client.sendTCP(p);
        return true;
    }

    /** Borde dorado pulsante sobre el slot del menú abierto, con un pop al abrir (Juice ON). */
    private void drawInvSelection() {
        // k rises from 0 to 1 over 0.2 s with ease-out. The outline starts at 91*1.15 ≈ 104.7 px
        // and settles at 91 px, 3 px outside each side of the 85 px slot. Without Juice, k and
        // pulse stay 1.
        float t = (TimeUtils.millis() - invQuickAt) / 1000f;
        boolean fx = Juice.on(Juice.Fx.SLOT_FEEDBACK);
        float k = fx ? Juice.outCubic(Math.min(1f, t / INV_SEL_POP_T)) : 1f;   // pop out-cubic al abrir
        float size = 91f * (1f + 0.15f * (1f - k));     // arranca más grande y asienta
        float flash = 1f - k;                           // tinte inicial sobre el slot
        // Outline alpha pulses between 0.65 and 1 with a period of about 1.26 s (2π/5).
        float pulse = fx ? MathUtils.sin(t * 5f) * 0.5f + 0.5f : 1f;
        float cx = invQuickSlotX + INV_SLOT / 2f, cy = invQuickSlotY + INV_SLOT / 2f;
        if (fx && k < 1f) screen.uiFill(invQuickSlotX, invQuickSlotY, INV_SLOT, INV_SLOT, 1f, 0.9f, 0.6f, 0.35f * flash);
        Color gold = MainGameScreen.UI_GOLD;
        screen.drawOutlineBox(cx - size / 2f, cy - size / 2f, size, size, 3f, new Color(gold.r, gold.g, gold.b, 0.65f + 0.35f * pulse));
    }

    public void drawInvQuickMenu() {
        if (invQuickItem == null) return;
        // If the item has left the inventory, the menu closes itself on this frame.
        if (invFindById(invQuickItem.id) == null) { closeInvQuick(); return; }   // consumido
        final NetworkHelper.ItemInfo it = invQuickItem, sel = it;
        // Drawn before the panel, so the panel covers the outline where they overlap.
        drawInvSelection();     // selección bajo el panel
        int[] ops = invQuickActions();
        int n = ops.length;
        screen.uiPanel(invQuickX, invQuickY, INV_QUICK_W, invQuickH(n));
        for (int i = 0; i < n; i++) {
            final float[] b = invQuickBtn(i, n);
            switch (ops[i]) {
                case IQ_PRIMARY -> {
                    screen.uiTabButton(b[0], b[1], b[2], b[3], invQuickLabel(sel), true, 18f);
                    if (screen.tutorialHint.wants(screen, it))
                        screen.tutorialHint.drawButtonHint(screen, b);
                }
                case IQ_MID -> {
                    // comida y pociones van a la hotbar; el resto se usa sobre un objetivo
                    NetworkHelper.ItemTemplate t = screen.game.itemTemplates.get(sel.templateId);
                    screen.uiTabButton(b[0], b[1], b[2], b[3], T.t(
                            (isFood(t) || MainGameScreen.isPotion(t)) ? "game2.hotkey" : "game2.use_with"), false, 18f);
                }
                case IQ_DROP -> {
                    screen.uiTabButton(b[0], b[1], b[2], b[3], invDropLabel(sel, false), false, 18f);
                    screen.uiFill(b[0] + 6f, b[1] + 4f, b[2] - 12f, 2f, 0.9f, 0.32f, 0.23f, 0.9f);
                }
                case IQ_VIEW  -> screen.uiTabButton(b[0], b[1], b[2], b[3], T.t("game2.inv_view"), false, 18f);
                case IQ_CLOSE -> screen.uiTabButton(b[0], b[1], b[2], b[3], T.t("game2.slot_close"), false, 18f);
                case IQ_QTY   -> {    // selector N: [-] [cantidad] [+]
                    float side = b[3];                          // botones -/+ cuadrados del alto del botón
                    screen.uiTabButton(b[0], b[1], side, side, "-", false, 22f);
                    screen.uiTabButton(b[0] + b[2] - side, b[1], side, side, "+", false, 22f);
                    screen.uiTextC(invDropCount(sel) + "/" + sel.count, b[0] + b[2] / 2f, b[1] + b[3] / 2f, 18f,
                            b[2] - 2 * side - 8f, Color.WHITE, 2f);
                }
                case IQ_DROP_N -> {   // ejecuta el DROP con la cantidad elegida (confirma si es bound)
                    screen.uiTabButton(b[0], b[1], b[2], b[3], invDropLabel(sel, true), false, 18f);
                    screen.uiFill(b[0] + 6f, b[1] + 4f, b[2] - 12f, 2f, 0.9f, 0.32f, 0.23f, 0.9f);
                }
                case IQ_BACK  -> screen.uiTabButton(b[0], b[1], b[2], b[3], T.t("controls.back"), false, 18f);
            }
        }
    }

    /** Tap con el menú abierto: ejecuta el botón tocado; fuera del menú lo cierra. */
    public void handleInvQuickTap(Vector3 pos) {
        if (invQuickItem == null) return;
        final NetworkHelper.ItemInfo it = invQuickItem, sel = it;
        int[] ops = invQuickActions();
        int n = ops.length;
        for (int i = 0; i < n; i++) {
            final float[] b = invQuickBtn(i, n);
            // Only the first button hit runs, then the tap is consumed. Taps in the gaps between
            // buttons or outside the panel reach the close at the end.
            if (!screen.inRect(pos, b[0], b[1], b[2], b[3])) continue;
            switch (ops[i]) {
                case IQ_PRIMARY -> { closeInvQuick(); invPrimary(it); }
                case IQ_MID -> {
                    closeInvQuick();
                    // Comida y pociones eligen botón de hotbar; el resto espera un objetivo.
                    NetworkHelper.ItemTemplate t = screen.game.itemTemplates.get(sel.templateId);
                    if (isFood(t) || MainGameScreen.isPotion(t)) { screen.startItemPick(t); break; }
                    screen.runeTargetInstanceId = it.id;
                    screen.isConfigOpen = false;
                    screen.showStatus(t != null && t.name != null
                            ? T.f("game3.use_where", t.name.toLowerCase())
                            : T.t("game3.use_where_tool"), MainGameScreen.UI_GOLD);
                }
                case IQ_DROP -> {
                    // Stacks open the quantity view preselected to the whole stack. Single items
                    // drop at once, and the menu closes only if the packet was sent rather than
                    // just armed.
                    if (it.count > 1) {   // apilable: abre el selector de cantidad
                        invQuickDropMode = true;
                        dropSelectCount = it.count;
                    } else if (invDrop(it, 1)) closeInvQuick();
                }
                case IQ_VIEW -> { closeInvQuick(); invView(it); }
                case IQ_QTY  -> {         // "-"/"+" ajustan la cantidad a tirar
                    float side = b[3];
                    // Only the square end zones react: the left one decrements, the right one
                    // increments, both staying within 1..count. The middle label ignores taps.
                    if (pos.x <= b[0] + side) dropSelectCount = Math.max(1, invDropCount(it) - 1);
                    else if (pos.x >= b[0] + b[2] - side) dropSelectCount = Math.min(it.count, invDropCount(it) + 1);
                }
                case IQ_DROP_N -> {       // suelta N y cierra el menú
                    // Closes only once the packet went out, so an arming press keeps the menu open
                    // for the confirming tap.
                    if (invDrop(it, invDropCount(it))) closeInvQuick();
                }
                case IQ_CLOSE -> closeInvQuick();
                case IQ_BACK -> invQuickDropMode = false;   // vuelve a la vista normal del menú
            }
            return;
        }
        closeInvQuick();                                 // tap fuera = cerrar
    }

    public void closeInvQuick() { invQuickItem = null; invQuickDropMode = false; }

    /** Item bajo el toque (HUD), o null si no cae en ningún slot poblado. */
    public NetworkHelper.ItemInfo invItemAt(Vector3 pos) {
        // Equipment cells return the equipped item, or null when empty. Bag slots return null when
        // locked, empty or holding an equipped item.
        int[][] ids = invEquipIds();
        for (int row = 0; row < 4; row++)
            for (int col = 0; col < 4; col++)
                if (screen.inRect(pos, 78f + row * INV_STEP, invRowY(col), INV_SLOT, INV_SLOT))
                    return invFindById(ids[row][col]);
        int maxSlots = screen.getMaxInventorySlots();
        for (int row = 0; row < INV_ROWS; row++)
            for (int col = 0; col < INV_COLS; col++)
                if (screen.inRect(pos, 417f + col * INV_STEP, invRowY(row), INV_SLOT, INV_SLOT)) {
                    int absSlot = currentInvPage * INV_PER_PAGE + row * INV_COLS + col;
                    if (absSlot >= maxSlots) return null;               // slot bloqueado
                    NetworkHelper.ItemInfo it = screen.getItemAtSlot(absSlot);
                    return it == null || screen.isEquipped(it.id) ? null : it;
                }
        return null;
    }

    /** Tap dentro del tab Inventario (equipo, paginador, presets, grilla). */
    public boolean handleInventoryTabClick(Vector3 pos) {
        // The quiver goes first. With its window open it swallows every tap, and with a quiver
        // equipped its equipment cell opens the window instead of starting a drag.
        if (handleQuiverClick(pos)) return true;          // ventana del carcaj: intercepta primero
        // Grilla de equipo: press sobre el slot = agarrar.
        int[][] ids = invEquipIds();
        for (int row = 0; row < 4; row++)
            for (int col = 0; col < 4; col++)
                if (screen.inRect(pos, 78f + row * INV_STEP, invRowY(col), INV_SLOT, INV_SLOT)) {
                    NetworkHelper.ItemInfo it = invFindById(ids[row][col]);
                    if (it != null) beginInvPress(it, 78f + row * INV_STEP, invRowY(col), pos);
                    // Any tap on an equipment cell is consumed, including empty ones and the
                    // undrawn fourth column.
                    return true;        // slot vacío también consume
                }
        int pages = invTotalPages();
        if (screen.inRect(pos, INV_PG_X, INV_PG_PREV_Y, INV_PG_W, INV_PG_BTN_H)) {
            if (currentInvPage > 0) currentInvPage--;
            return true;
        }
        if (screen.inRect(pos, INV_PG_X, INV_PG_NEXT_Y, INV_PG_W, INV_PG_BTN_H)) {
            if (currentInvPage < pages - 1) currentInvPage++;
            return true;
        }
        if (screen.inRect(pos, INV_EQ_X, INV_PRESET_Y, INV_PRESET_W, INV_PRESET_H)) {
            // Opening always starts on the first preset page.
            isPresetsOpen = true; presetPage = 0; return true;       // botón de presets
        }
        // Press sobre un slot de la grilla = agarrar.
        int maxSlots = screen.getMaxInventorySlots();
        for (int row = 0; row < INV_ROWS; row++)
            for (int col = 0; col < INV_COLS; col++) {
                float sx = 417f + col * INV_STEP, sy = invRowY(row);
                if (!screen.inRect(pos, sx, sy, INV_SLOT, INV_SLOT)) continue;
                int absSlot = currentInvPage * INV_PER_PAGE + row * INV_COLS + col;
                // Slots past capacity consume the tap without acting.
                if (absSlot >= maxSlots) return true;   // slot bloqueado
                NetworkHelper.ItemInfo it = screen.getItemAtSlot(absSlot);
                if (it != null && !screen.isEquipped(it.id)) beginInvPress(it, sx, sy, pos);
                return true;
            }
        return false;
    }

    /** Confirmación de destruir armada para el item seleccionado (ventana de 5s). */
    public boolean destroyArmed() {
        return selectedItem != null && destroyConfirmId == selectedItem.id
                && System.currentTimeMillis() - destroyConfirmAt < 5000L;
    }

    private String presetsPrefsKey() {
        // Keys are per character name as "preset_<name>_". Without a character or name, everything
        // shares the "default" prefix.
        return "preset_" + (screen.charInfo != null && screen.charInfo.name != null ? screen.charInfo.name : "default") + "_";
    }

    /** HUD X del preset i de la página (0-2). */
    private float prX(int i) { return PR_X0 + i * (PR_W + PR_GAP); }
    /**
     * Same shape as invRowY with the preset sizes: 530 - 80 - r*84.
     */
    private float prRowY(int r) { return PR_TOP - PR_SLOT - r * PR_STEP; }
    /**
     * Ceiling division: 6 presets at 3 per page gives 2 pages.
     */
    private int prPages() { return (PR_TOTAL + PR_PER_PAGE - 1) / PR_PER_PAGE; }
    /**
     * Row 0 is the top: 530 - 85 - r*90 gives 445, 355, 265, 175, so row 3 sits on
     * INV_GRID_BOTTOM.
     */
    public float invRowY(int r) { return INV_TOP - INV_SLOT - r * INV_STEP; }

    /** Carga los presets del personaje desde Preferences. */
    public void loadPresets() {
        String key = presetsPrefsKey();
        // Loads once per character key. Later calls do nothing until the key changes, so in-memory
        // presets are not reread over.
        if (key.equals(presetsLoadedFor)) return;
        presetsLoadedFor = key;
        Preferences p = Gdx.app.getPreferences("ravion-presets");
        for (int s = 0; s < PR_TOTAL; s++) {
            equipPresets[s] = null;
            // Each preset is 16 "instanceId:templateId" pairs joined by commas. Any other count
            // leaves the preset empty.
            String raw = p.getString(key + s, "");
            if (raw.isEmpty()) continue;
            String[] parts = raw.split(",");
            if (parts.length != 4 * INV_ROWS) continue;          // formato inválido → vacío
            int[][] slots = new int[4 * INV_ROWS][2];
            try {
                for (int i = 0; i < 4 * INV_ROWS; i++) {
                    String[] kv = parts[i].split(":");
                    slots[i][0] = Integer.parseInt(kv[0]);
                    slots[i][1] = Integer.parseInt(kv[1]);
                }
                // Assigned only after all 16 pairs parse. A bad number or a pair without ':'
                // leaves the whole preset null.
                equipPresets[s] = slots;
            } catch (Exception ignored) { /* preset corrupto → vacío */ }
        }
        // Migración única al layout 2: reubica los slots 3, 10 y 11.
        int layout = p.getInteger(key + "layout", 1);
        if (layout < 2) {
            for (int[][] s : equipPresets) if (s != null) {
                // Old entry 3 moves to index 10 and old 10 moves to 11. Old 11 is dropped and
                // entry 3 becomes 0:0.
                int[] swap = s[3]; s[11] = s[10]; s[10] = swap;
                s[3] = new int[2];
            }
            p.putInteger(key + "layout", 2);
            savePresets();
        }
    }
    public void savePresets() {
        String key = presetsPrefsKey();
        Preferences p = Gdx.app.getPreferences("ravion-presets");
        for (int s = 0; s < PR_TOTAL; s++) {
            // Null presets are removed from the preferences rather than written empty. The flush
            // writes all six at once.
            if (equipPresets[s] == null) { p.remove(key + s); continue; }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 4 * INV_ROWS; i++) {
                if (i > 0) sb.append(',');
                sb.append(equipPresets[s][i][0]).append(':').append(equipPresets[s][i][1]);
            }
            p.putString(key + s, sb.toString());
        }
        p.flush();
    }
    /** Snapshot del equipamiento actual (los 16 slots de la grilla) al preset elegido. */
    public void saveCurrentToPreset(int slot) {
        // Index y*4+x follows the invEquipIds layout, so saved entries line up with invEquipKeys
        // on reload. Empty slots stay 0:0.
        int[][] ids = invEquipIds();
        int[][] snap = new int[4 * INV_ROWS][2];
        for (int y = 0; y < 4; y++)
            for (int x = 0; x < 4; x++) {
                NetworkHelper.ItemInfo it = invFindById(ids[y][x]);
                if (it != null) { int i = y * 4 + x; snap[i][0] = it.id; snap[i][1] = it.templateId; }
            }
        equipPresets[slot] = snap;
        savePresets();
    }
    /** Equipa cada pieza guardada del preset que siga en el inventario y no esté ya puesta. */
    public void equipPreset(int slot) {
        int[][] snap = equipPresets[slot];
        if (snap == null) return;
        for (int i = 0; i < 4 * INV_ROWS; i++) {
            // Pieces no longer in the inventory or already worn are skipped. Each remaining piece
            // plays the sound and sends its own equip packet.
            NetworkHelper.ItemInfo it = invFindById(snap[i][0]);
            if (it == null || screen.isEquipped(it.id)) continue;
            NetworkHelper.ItemEquipPacket p = new NetworkHelper.ItemEquipPacket();
            screen.playUiSfx("equipar");
            p.instanceId = it.id;
            screen.game.client.sendTCP(p);
        }
    }
    public void deletePreset(int slot) { equipPresets[slot] = null; savePresets(); }

    /** Icono del preset: el del slot 5 si tiene item, si no el del primer slot con item. */
    public TextureRegion presetIcon(int slot) {
        // Loads first, so it also works before the presets screen has been opened.
        loadPresets();
        if (slot < 0 || slot >= PR_TOTAL || equipPresets[slot] == null) return null;
        int[][] s = equipPresets[slot];
        // Index 5 is row 1, column 1 of the equipment layout (armor) and is preferred for the
        // icon. Otherwise the first entry with a template id is used.
        int tid = s.length > 5 && s[5][1] > 0 ? s[5][1] : 0;
        if (tid <= 0)                                                // vacío → primero disponible
            for (int[] entry : s) if (entry[1] > 0) { tid = entry[1]; break; }
        NetworkHelper.ItemTemplate fuentet = tid > 0 ? screen.game.itemTemplates.get(tid) : null;
        return (fuentet != null && fuentet.icon != null) ? screen.game.getItemTexture(fuentet.icon) : null;
    }

    /** Slot del preset: fondo por rareza; sin ítem, el icono del borde tenue. Los items que ya no
     *  están en el inventario se dibujan tenues. */
    private void drawPresetSlot(float x, float y, String key, int itemId, int tplId) {
        NetworkHelper.ItemTemplate fuentet = tplId > 0 ? screen.game.itemTemplates.get(tplId) : null;
        screen.game.batch.draw(screen.getSlotTextureForRarity(fuentet != null ? fuentet.rarity : null), x, y, PR_SLOT, PR_SLOT);
        if (fuentet == null) {   // vacío → placeholder del borde
            Texture borde = screen.invIcons.get(key);
            if (borde != null) {
                screen.game.batch.setColor(1f, 1f, 1f, 0.2f);
                screen.game.batch.draw(borde, x + 5, y + 5, PR_SLOT - 10, PR_SLOT - 10);
                screen.game.batch.setColor(Color.WHITE);
            }
            return;
        }
        // Drawn at 35% alpha when the saved instance is no longer in the inventory. The level
        // badge stays at full alpha.
        boolean eq = invFindById(itemId) != null;
        TextureRegion tex = screen.game.getItemTexture(fuentet.icon);
        if (tex == null && screen.invIcons.containsKey(fuentet.icon))
            tex = Regions.of(screen.invIcons.get(fuentet.icon));
        if (!eq) screen.game.batch.setColor(1f, 1f, 1f, 0.35f);     // ya no está en el inventario
        if (tex != null) screen.drawItemTexture(tex, fuentet, x + 5, y + 5, PR_SLOT - 10, PR_SLOT - 10);
        screen.game.batch.setColor(Color.WHITE);
        if (fuentet.reqLevel > 0) drawInvSlotNumber(String.valueOf(fuentet.reqLevel), x, y);  // nivel requerido
    }

    /** Botón plano de color con una franja oscura abajo; se aclara con el mouse encima. */
    private void drawPresetButton(float x, float y, float w, float h, String text, float r, float g, float b) {
        Vector3 m = screen.uiMouse();
        // Hover brightens each channel by 12%, capped at 1.
        float warm = screen.inRect(m, x, y, w, h) ? 1.12f : 1f;            // hover
        screen.uiFill(x, y, w, h, Math.min(1, r * warm), Math.min(1, g * warm), Math.min(1, b * warm), 1f);         // cuerpo
        screen.uiFill(x, y, w, 4, 0, 0, 0, 0.25f);                         // franja oscura abajo
        screen.uiTextC(text, x + w / 2f, y + h / 2f + 2f, 30f, w - 16, Color.WHITE, 2f);
    }

    /** Pantalla de presets (sustituye al inventario mientras está abierta). */
    public void renderPresetsScreen() {
        loadPresets();
        int pages = prPages();
        presetPage = Math.min(presetPage, pages - 1); presetPage = Math.max(0, presetPage);
        screen.uiTextC(T.t("game2.equipment_presets"), 640, 640, 46, 900, Color.WHITE, 3f);
        String[][] eqd = invEquipKeys();
        for (int row = 0; row < PR_PER_PAGE; row++) {
            int slot = presetPage * PR_PER_PAGE + row;
            if (slot >= PR_TOTAL) break;
            float sx = prX(row);
            int[][] snap = equipPresets[slot];
            for (int y = 0; y < 4; y++)                          // misma grilla 4 columnas que el equip
                for (int col = 0; col < 4; col++) {
                    if (eqd[y][col] == null) continue;
                    // En un preset guardado los slots vacíos no se dibujan.
                    int ii = snap != null ? snap[y * 4 + col][0] : 0;
                    int ti = snap != null ? snap[y * 4 + col][1] : 0;
                    if (snap != null && ti <= 0) continue;
                    drawPresetSlot(sx + y * PR_STEP, prRowY(col), eqd[y][col], ii, ti);
                }
            if (snap != null) {
                // Three 104 px buttons with 10 px gaps fill PR_W exactly: 3*104 + 2*10 = 332.
                drawPresetButton(sx, PR_BTN_Y, 104, PR_BTN_H, T.t("game2.equip"), 0.10f, 0.70f, 0.25f);
                drawPresetButton(sx + 104 + PR_BTN_GAP, PR_BTN_Y, 104, PR_BTN_H, T.t("game2.preset_hud"), 0.85f, 0.62f, 0.12f);
                drawPresetButton(sx + (104 + PR_BTN_GAP) * 2, PR_BTN_Y, 104, PR_BTN_H, T.t("game2.delete"), 0.90f, 0.30f, 0.20f);
            } else drawPresetButton(sx, PR_BTN_Y, PR_W, PR_BTN_H, T.t("game2.save_current"), 0.20f, 0.50f, 0.85f);
        }
        // Dots + flechas de página.
        float dotW = (PR_PG_W - 4 * (pages - 1)) / pages;
        for (int d = 0; d < pages; d++)
            screen.uiFill(PR_PG_X + d * (dotW + 4), PR_PG_DOTS_Y, dotW, 4, 1, 1, 1, d == presetPage ? 1f : 0.35f);
        boolean up = presetPage > 0, dn = presetPage < pages - 1;
        // With both directions, the strip splits into "<" on top (367..515) and ">" below
        // (215..363). Otherwise one arrow fills all 300 px.
        if (up && dn) {
            drawPagerBox(PR_PG_X, 367f, PR_PG_W, 148f, "<");
            drawPagerBox(PR_PG_X, PR_PG_Y, PR_PG_W, 148f, ">");
        } else if (up || dn)
            drawPagerBox(PR_PG_X, PR_PG_Y, PR_PG_W, PR_PG_H, dn ? ">" : "<");
    }

    /** Caja-botón de página (borde blanco, más clara con el mouse encima). */
    private void drawPagerBox(float x, float y, float w, float h, String flecha) {
        Vector3 m = screen.uiMouse();
        boolean hit = screen.inRect(m, x, y, w, h);
        screen.uiFill(x, y, w, h, 0, 0, 0, hit ? 0.6f : 0.75f);
        screen.drawOutlineBox(x, y, w, h, 3f, Color.WHITE);
        screen.uiTextC(flecha, x + w / 2f, y + h / 2f, 40f, w - 10, Color.WHITE, 2f);
    }

    /** Tap en la pantalla de presets. */
    public void handlePresetsClick(Vector3 pos) {
        loadPresets();
        int pages = prPages();
        boolean up = presetPage > 0, dn = presetPage < pages - 1;
        if (screen.inRect(pos, PR_PG_X, PR_PG_Y, PR_PG_W, PR_PG_H)) {      // flecha ancha: avanza/retrocede página
            // Matches the drawn halves: taps at or above y 365 go back, taps below go forward.
            if (up && dn) presetPage += (pos.y >= PR_PG_Y + PR_PG_H / 2f) ? -1 : 1;
            else if (dn) presetPage++;
            else if (up) presetPage--;
            return;
        }
        for (int row = 0; row < PR_PER_PAGE; row++) {
            int slot = presetPage * PR_PER_PAGE + row;
            if (slot >= PR_TOTAL) return;
            float sx = prX(row);
            if (equipPresets[slot] == null) {
                if (screen.inRect(pos, sx, PR_BTN_Y, PR_W, PR_BTN_H)) { saveCurrentToPreset(slot); return; }
            } else {
                if (screen.inRect(pos, sx, PR_BTN_Y, 104, PR_BTN_H)) { equipPreset(slot); return; }
                if (screen.inRect(pos, sx + 104 + PR_BTN_GAP, PR_BTN_Y, 104, PR_BTN_H)) {  // → elegir botón de hotbar para el preset
                    // The preset is stored 1-based, so preset 0 is stored as 1. The spell and rune
                    // pick ids are zeroed, and the presets screen, config and selection all close.
                    screen.slotPickPreset = slot + 1; screen.slotPickSpellId = 0; screen.slotPickRuneTpl = 0;
                    isPresetsOpen = false; screen.isConfigOpen = false; selectedItem = null;   // al mapa
                    return;
                }
                if (screen.inRect(pos, sx + (104 + PR_BTN_GAP) * 2, PR_BTN_Y, 104, PR_BTN_H)) { deletePreset(slot); return; }
            }
        }
    }

    /** Acción primaria del item seleccionado según su tipo; siempre cierra la selección. */
    public void doItemPrimaryAction() {
        if (selectedItem == null) return;
        NetworkHelper.ItemTemplate t = screen.game.itemTemplates.get(selectedItem.templateId);
        if (t != null) {
            // Checked first, so an equipped item is unequipped whatever its type.
            if (screen.isEquipped(selectedItem.id)) {
                NetworkHelper.ItemUnequipPacket p = new NetworkHelper.ItemUnequipPacket();
                screen.playUiSfx("desequipar");
                p.instanceId = selectedItem.id;
                screen.game.client.sendTCP(p);
            } else if ("POTION".equalsIgnoreCase(t.type)) {
                screen.equipPotionToHud(t);
            } else if ("FOOD".equalsIgnoreCase(t.type)) {
                NetworkHelper.ItemUsePacket p = new NetworkHelper.ItemUsePacket();
                p.instanceId = selectedItem.id;
                screen.game.client.sendTCP(p);
            } else if ("EXERCISE".equalsIgnoreCase(t.type)) {
                NetworkHelper.ItemUsePacket p = new NetworkHelper.ItemUsePacket();
                p.instanceId = selectedItem.id;
                // muñeco de entrenamiento elegido hace menos de 2 minutos
                if (screen.exerciseDummyId >= 0 && System.currentTimeMillis() - screen.exerciseDummyAt < 120000L)
                    p.dummyId = screen.exerciseDummyId;
                screen.exerciseDummyId = -1;
                screen.game.client.sendTCP(p);
                selectedItem = null;
                screen.isConfigOpen = false;
            } else if ("RUNE".equalsIgnoreCase(t.type)) {
                if (t.runeSpellId > 0) screen.equipRuneToHud(t);
            } else if ("AMMUNITION".equalsIgnoreCase(t.type)) {
                NetworkHelper.ItemUsePacket p = new NetworkHelper.ItemUsePacket();
                p.instanceId = selectedItem.id;
                screen.game.client.sendTCP(p);
            } else if ("QUEST".equalsIgnoreCase(t.type)) {
                NetworkHelper.ItemUsePacket p = new NetworkHelper.ItemUsePacket();
                p.instanceId = selectedItem.id;
                screen.game.client.sendTCP(p);
            } else if ("TOOL".equalsIgnoreCase(t.type)) {
                screen.runeTargetInstanceId = selectedItem.id;
                screen.isConfigOpen = false;
                screen.showStatus(T.f("game3.use_where", t.name.toLowerCase()), MainGameScreen.UI_GOLD);
            } else if (!"FIELD".equalsIgnoreCase(t.type)) {
                NetworkHelper.ItemEquipPacket p = new NetworkHelper.ItemEquipPacket();
                screen.playUiSfx("equipar");
                p.instanceId = selectedItem.id;
                screen.game.client.sendTCP(p);
            }
        }
        // Reached on every path, including an unknown template, so the selection always closes.
        selectedItem = null;
    }

    /** Equipable: todo tipo que no sea consumible, munición, quest, herramienta o campo. */
    public static boolean isWearable(NetworkHelper.ItemTemplate t) {
        if (t == null || t.type == null) return false;
        // Locale.ROOT keeps the upper-casing independent of the device language.
        String type = t.type.toUpperCase(Locale.ROOT);
        return !(type.equals("POTION") || type.equals("FOOD") || type.equals("EXERCISE")
                || type.equals("RUNE") || type.equals("AMMUNITION") || type.equals("QUEST")
                || type.equals("TOOL") || type.equals("FIELD"));
    }
    /** ¿El punto cae sobre el panel de equipo? Destino válido del drag-to-equip. */
    public boolean overEquipGrid(float x, float y) {
        // The equipment drop zone with a 6 px margin: x 72..349, y 169..536.
        return x >= INV_EQ_X - 6 && x <= INV_EQ_X + INV_EQ_W + 6
                && y >= invRowY(3) - 6 && y <= invRowY(0) + INV_SLOT + 6;
    }
    /** Acción primaria de un item (equip/use) sin abrir el popup. */
    public void invPrimary(NetworkHelper.ItemInfo it) {
        // Goes through the selected-item path and clears it afterwards. The previous selection is
        // not restored.
        selectedItem = it; dropSelectCount = it.count;
        doItemPrimaryAction(); selectedItem = null;
    }

    /** Popup de solo información del item. */
    public void invView(NetworkHelper.ItemInfo it) {
        invViewOnly = true; selectedItem = it; dropSelectCount = it.count; isDraggingDropSlider = false;
        selX = invPressSlotX; selY = invPressSlotY;
    }

    /** Empieza un press sobre un item; al soltar se decide entre menú y drag-to-equip. */
    public void beginInvPress(NetworkHelper.ItemInfo it, float sx, float sy, Vector3 pos) {
        invPressItem = it; invPressSlotX = sx; invPressSlotY = sy;
        // Start and current points are both reset, so the slop is measured from this press.
        invPressX = invDragX = pos.x; invPressY = invDragY = pos.y; invPressDragging = false;
        // A new press closes any menu that was open.
        invQuickItem = null;               // cierra el menú contextual anterior
    }

    /** Poll por frame: detecta el arrastre más allá del slop y dibuja el fantasma; al soltar
     *  equipa/desequipa según dónde cayó, o abre el menú contextual si no hubo arrastre. */
    public void pollInvPress() {
        if (invPressItem == null) return;
        Vector3 m = screen.uiMouse();
        if (!Gdx.input.isTouched()) {                       // suelto
            NetworkHelper.ItemInfo it = invPressItem; invPressItem = null;
            if (!invPressDragging) {                        // sin arrastre = menú contextual
                invQuickItem = it; invQuickSlotX = invPressSlotX; invQuickSlotY = invPressSlotY; invQuickAt = TimeUtils.millis();
                // Released without passing the drag slop: open the quick menu on this slot instead
                // of moving anything.
                screen.playUiSfx("clique");
                // The menu opens 8 px right of the slot. If its right edge would pass x 1150, it
                // flips to the slot's left side.
                invQuickX = invPressSlotX + INV_SLOT + 8f;       // a la derecha del slot
                if (invQuickX + INV_QUICK_W > 1150f)             // sin lugar a la derecha → izquierda
                    invQuickX = invPressSlotX - INV_QUICK_W - 8f;
                invQuickDropMode = false;
                // Borde superior del panel alineado con el del slot, dentro de la pantalla.
                float panelH = invQuickH(5);                    // peor caso (5 botones)
                invQuickY = invPressSlotY + INV_SLOT - panelH;
                invQuickY = Math.max(90f, Math.min(invQuickY, 600f - panelH));
                return;
            }
            boolean fromEquip = screen.isEquipped(it.id);
            NetworkHelper.ItemTemplate idt = screen.game.itemTemplates.get(it.templateId);
            // Equipped item dropped outside the equipment area is unequipped through invPrimary. A
            // bag item dropped on it equips only if wearable. Any other release does nothing.
            if (fromEquip && !overEquipGrid(invDragX, invDragY)) { invPrimary(it); return; }   // desequipar
            if (!fromEquip && overEquipGrid(invDragX, invDragY) && isWearable(idt)) { invPrimary(it); return; }   // equipar arrastrando
            return;                                     // soltar inválido = cancelar
        }
        invDragX = m.x; invDragY = m.y;
        // Dragging starts once the Manhattan distance from the press point exceeds 16 HUD px, and
        // it stays on until release.
        if (!invPressDragging && Math.abs(m.x - invPressX) + Math.abs(m.y - invPressY) > INV_DRAG_SLOP)
            invPressDragging = true;
        if (!invPressDragging) {
            // Sin arrastre: borde dorado sobre el slot presionado.
            screen.drawOutlineBox(invPressSlotX + 2, invPressSlotY + 2, INV_SLOT - 4, INV_SLOT - 4, 2f, MainGameScreen.UI_GOLD);
        } else {
            // Arrastrando: el slot de origen se oscurece.
            screen.uiFill(invPressSlotX, invPressSlotY, INV_SLOT, INV_SLOT, 0, 0, 0, 0.5f);
        }
        if (invPressDragging) {
            // Borde dorado sobre el panel destino cuando soltar ahí es válido.
            NetworkHelper.ItemInfo dit = invPressItem;
            NetworkHelper.ItemTemplate dt = screen.game.itemTemplates.get(dit.templateId);
            TextureRegion dragTex = dt != null && dt.icon != null ? screen.game.getItemTexture(dt.icon) : null;
            boolean fromEquip = screen.isEquipped(dit.id);
            boolean overEq = overEquipGrid(m.x, m.y);
            boolean wearable = isWearable(dt);
            // The gold outline marks the target only where a release would act. That is the bag
            // when dragging out of equipment, or the equipment when dragging a wearable in.
            if (fromEquip ? !overEq : (overEq && wearable))
                screen.drawOutlineBox(fromEquip ? INV_BP_X - 6 : INV_EQ_X - 6, invRowY(3) - 6,
                        (fromEquip ? INV_BP_W : INV_EQ_W) + 12, invRowY(0) + INV_SLOT - invRowY(3) + 12,
                        3f, MainGameScreen.UI_GOLD);
            if (dragTex != null) {                       // fantasma del ítem siguiendo el dedo
                screen.game.batch.setColor(1f, 1f, 1f, 0.85f);
                // A 72 px ghost centred on the pointer, drawn at 85% alpha.
                screen.game.batch.draw(dragTex, m.x - 36, m.y - 36, 72, 72);
                screen.game.batch.setColor(Color.WHITE);
            }
        }
    }

    /** Acciones del quick menu para el ítem: el selector de cantidad en modo DROP; si no,
     *  primaria · (mid) · drop · ver · cerrar, con mid solo si el popup del item lo tiene. */
    private int[] invQuickActions() {
        final NetworkHelper.ItemInfo it = invQuickItem;
        if (it == null) return new int[0];
        // Drop mode replaces the normal actions with the -/N/+ selector, drop N and back.
        if (invQuickDropMode) return new int[] { IQ_QTY, IQ_DROP_N, IQ_BACK };
        NetworkHelper.ItemTemplate t = screen.game.itemTemplates.get(it.templateId);
        // The mid button appears only for unequipped, non-potion items whose popup has one (midW >
        // 0). That covers food and tool weapons.
        return (!screen.isEquipped(it.id) && !MainGameScreen.isPotion(t) && invPopupButtons(t)[3] > 0)
                ? new int[] { IQ_PRIMARY, IQ_MID, IQ_DROP, IQ_VIEW, IQ_CLOSE }
                : new int[] { IQ_PRIMARY, IQ_DROP, IQ_VIEW, IQ_CLOSE };
    }

    /** Machete, guadaña y hoz (por nombre) cuentan como herramientas aunque su tipo no sea TOOL. */
    public static boolean isToolWeapon(NetworkHelper.ItemTemplate t) {
        if (t == null || t.name == null || "TOOL".equalsIgnoreCase(t.type)) return false;
        // Trimmed, lower-cased exact name match. Items typed TOOL are already excluded above.
        String n = t.name.trim().toLowerCase();
        return n.equals("machete") || n.equals("scythe") || n.equals("sickle");
    }
    public static boolean isFood(NetworkHelper.ItemTemplate t) { return t != null && "FOOD".equalsIgnoreCase(t.type); }

    /** Botones del popup del item: {primarioX, primarioW, midX, midW, dropX, dropW}; midW = 0 sin botón medio. */
    public float[] invPopupButtons(NetworkHelper.ItemTemplate t) {
        // Two-button layout spans 339..595 and 683..943. The three-button layout uses 220 px
        // buttons with 24 px gaps, starting at 286, 530 and 774.
        if (!isToolWeapon(t) && !isFood(t) && !MainGameScreen.isPotion(t))
            return new float[] { 339f, 256f, 0f, 0f, 683f, 260f };
        return new float[] { 286f, 220f, 530f, 220f, 774f, 220f };
    }

    /** Popup del item seleccionado: info, selector de cantidad y botones de acción. */
    public void renderItemPopup() {
        if (selectedItem == null) return;
        NetworkHelper.ItemTemplate t = screen.game.itemTemplates.get(selectedItem.templateId);
        if (t == null) return;
        BitmapFont font = UISkin.getSkin().getFont("menu-font");
        font.getData().setScale(1f);
        float capH = Math.max(1f, font.getCapHeight());
        screen.updateSupplyLayout(null);
        screen.popupCover(0.72f, true);
        if (invViewOnly) {
            screen.renderItemInfo(t, selectedItem, 147f);
            font.setColor(Color.WHITE);
            font.getData().setScale(1f);
            return;
        }
        screen.renderItemInfo(t, selectedItem, selectedItem.count > 1 ? 428f : 247f);
        if (selectedItem.count > 1) {
            // Re-clamped every frame, so a stack that shrank keeps the count within 1..count.
            dropSelectCount = Math.max(1, Math.min(selectedItem.count, dropSelectCount));
            screen.drawOutlineBox(303f, 362f, 52f, 52f, 4f, Color.WHITE);
            font.getData().setScale(40f / capH);
            screen.drawCenteredShadow(font, "-", 329f, 388f, Color.WHITE, 2f);
            screen.drawOutlineBox(931f, 362f, 52f, 52f, 4f, Color.WHITE);
            screen.drawCenteredShadow(font, "+", 957f, 388f, Color.WHITE, 2f);
            // barra del slider y su perilla
            screen.game.batch.setColor(Color.valueOf("ecececff"));
            screen.game.batch.draw(screen.whitePixel, 382f, 370f, 534f, 36f);
            // count > 1 here. The knob travels 490 px (534 track minus the 44 px knob): count 5
            // with 3 selected gives x = 382 + 0.5*490 = 627.
            float knobX = (float) (dropSelectCount - 1) / (selectedItem.count - 1) * 490f + 382f;
            screen.game.batch.setColor(Color.valueOf("e6e6e6ff"));
            screen.game.batch.draw(screen.whitePixel, knobX - 2f, 359f, 48f, 58f);
            screen.game.batch.setColor(Color.valueOf("3a3a3aff"));
            screen.game.batch.draw(screen.whitePixel, knobX, 361f, 44f, 54f);
            screen.game.batch.setColor(Color.valueOf("d8d8d8ff"));
            for (int k = -1; k <= 1; k++) {
                float gripH = k == 0 ? 22f : 16f;
                screen.game.batch.draw(screen.whitePixel, 22f + knobX + k * 8f - 2f, 361f + (54f - gripH) / 2f, 4f, gripH);
            }
            screen.game.batch.setColor(Color.WHITE);
            font.getData().setScale(30f / capH);
            screen.drawShadowText(font, T.t("game2.amount_label"), 428f, 349f, Color.WHITE, 3f);
            screen.drawShadowText(font, dropSelectCount + "/" + selectedItem.count, 702f, 349f, Color.WHITE, 3f);
        }
        float labelScale = 36f / capH;
        float[] b = invPopupButtons(t);
        screen.drawFlatButton(b[0], 147f, b[1], 82f, Color.valueOf("1fc23aff"), Color.valueOf("16a02eff"),
                inventoryGreenLabel(t), labelScale);
        if (b[3] > 0f) {
            String mid = T.t(!isFood(t) && !MainGameScreen.isPotion(t) ? "game2.use_with" : "game2.hotkey");
            screen.drawFlatButton(b[2], 147f, b[3], 82f, Color.valueOf("2f8fe0ff"), Color.valueOf("2370b5ff"),
                    mid, screen.fitScale(font, mid, b[3] - 24f, 58f));
        }
        String dropLabel;
        if (!selectedItem.bound) dropLabel = T.t("game2.drop");
        else if (destroyArmed()) dropLabel = T.f("game2.destroy_confirm",
                selectedItem.count > 1 ? Math.max(1, Math.min(selectedItem.count, dropSelectCount)) : 1);
        else dropLabel = T.t("game2.destroy");
        screen.drawFlatButton(b[4], 147f, b[5], 82f, Color.valueOf("e8503aff"), Color.valueOf("c43e2bff"),
                dropLabel, Math.min(labelScale, screen.fitScale(font, dropLabel, b[5] - 24f, 58f)));
        font.setColor(Color.WHITE);
        font.getData().setScale(1f);
    }

    /** Tap con el popup del item abierto. */
    public boolean handlePopupClick(Vector3 pos) {
        if (selectedItem == null) return false;
        // The info-only popup closes on any tap.
        if (invViewOnly) { selectedItem = null; invViewOnly = false; return true; }
        if (selectedItem.count > 1) {
            if (screen.inRect(pos, 303f, 362f, 52f, 52f)) { dropSelectCount = Math.max(1, dropSelectCount - 1); return true; }
            if (screen.inRect(pos, 931f, 362f, 52f, 52f)) { dropSelectCount = Math.min(selectedItem.count, dropSelectCount + 1); return true; }
            // The hit box is 10 px wider on each side than the 534 px track. x maps linearly onto
            // 1..count and is clamped at both ends.
            if (screen.inRect(pos, 372f, 356f, 554f, 64f)) {
                isDraggingDropSlider = true;
                // With count 11, a tap at x 649 gives 267/534 = 0.5, so round(0.5*10)+1 = 6.
                dropSelectCount = Math.round(Math.max(0f, Math.min(1f, (pos.x - 382f) / 534f))
                        * (selectedItem.count - 1)) + 1;
                return true;
            }
        }
        float[] b = invPopupButtons(screen.game.itemTemplates.get(selectedItem.templateId));
        // Non-food, non-potion items wait for a target and close the popup. Food and potions start
        // the hotbar pick without clearing selectedItem here.
        if (b[3] > 0f && screen.inRect(pos, b[2], 147f, b[3], 82f)) {
            NetworkHelper.ItemTemplate t = screen.game.itemTemplates.get(selectedItem.templateId);
            if (!isFood(t) && !MainGameScreen.isPotion(t)) {
                screen.runeTargetInstanceId = selectedItem.id;
                screen.isConfigOpen = false;
                screen.showStatus(t != null && t.name != null
                        ? T.f("game3.use_where", t.name.toLowerCase()) : T.t("game3.use_where_tool"),
                        MainGameScreen.UI_GOLD);
                selectedItem = null;
                return true;
            }
            screen.startItemPick(t);
            return true;
        }
        if (screen.inRect(pos, b[0], 147f, b[1], 82f)) { doItemPrimaryAction(); return true; }
        if (screen.inRect(pos, b[4], 147f, b[5], 82f)) {
            int n = selectedItem.count > 1 ? Math.max(1, Math.min(selectedItem.count, dropSelectCount)) : 1;
            // Same two-press rule as the quick menu: arm within 5 s, then drop with destroy set.
            if (selectedItem.bound && !destroyArmed()) {
                destroyConfirmId = selectedItem.id;
                destroyConfirmAt = System.currentTimeMillis();
                screen.showStatus(T.t("game2.destroy_warning"), MainGameScreen.UI_GOLD);
                return true;
            }
            NetworkHelper.ItemDropPacket p = new NetworkHelper.ItemDropPacket();
            p.instanceId = selectedItem.id;
            p.count = n;
            p.destroy = selectedItem.bound;
            destroyConfirmId = -1;
            screen.game.client.sendTCP(p);
            Gdx.app.log("Inventory", "Sendo DROP item: " + selectedItem.id + " count: " + n);
            selectedItem = null;
            isDraggingDropSlider = false;
            return true;
        }
        // Taps inside the popup bounds (273..1013 x 117..637) that hit no control are swallowed.
        // Anything outside closes it.
        if (!(pos.x < 273f) && !(pos.x > 1013f) && !(pos.y < 117f) && !(pos.y > 637f)) return true;   // dentro del popup
        selectedItem = null;               // fuera del popup = cerrar
        isDraggingDropSlider = false;
        return true;
    }

    /** Arrastre del slider de cantidad mientras el botón sigue apretado. */
    public void updateDropSlider() {
        if (selectedItem == null || selectedItem.count <= 1) { isDraggingDropSlider = false; return; }
        // Mouse button 0 must still be held; releasing it ends the drag.
        if (!Gdx.input.isButtonPressed(0)) { isDraggingDropSlider = false; return; }
        if (isDraggingDropSlider) {
            // Screen coordinates pass through the HUD viewport and then menuToContent. The shared
            // vector saves an allocation per frame.
            dropHudPos.set(Gdx.input.getX(), Gdx.input.getY(), 0f);
            screen.menuToContent(screen.hudViewport.unproject(dropHudPos));
            dropSelectCount = Math.round(Math.max(0f, Math.min(1f, (dropHudPos.x - 382f) / 534f))
                    * (selectedItem.count - 1)) + 1;
        }
    }

    public boolean handleClick(Vector3 pos) {
        // Taps go to the item popup first, then the quick menu, then the tab itself. An open menu
        // consumes every tap.
        if (selectedItem != null) return handlePopupClick(pos);
        if (invQuickItem != null) { handleInvQuickTap(pos); return true; }
        return handleInventoryTabClick(pos);
    }

    /** Click derecho: acción primaria directa sobre el item. */
    public void handleRightClick(Vector3 pos) {
        // Right click closes the quick menu first and never opens one.
        closeInvQuick();
        NetworkHelper.ItemInfo it = invItemAt(pos);
        if (it != null) invPrimary(it);
    }

    public boolean handleEscape() {
        // Escape closes one layer per press: quiver, popup, presets, and then the drop view before
        // the menu itself.
        if (quiverOpen) { quiverOpen = false; return true; }
        if (selectedItem != null) { selectedItem = null; return true; }
        if (isPresetsOpen) { isPresetsOpen = false; return true; }
        if (invQuickItem != null) {
            if (invQuickDropMode) invQuickDropMode = false;
            else invQuickItem = null;
            return true;
        }
        return false;
    }

    /**
     * Back leaves the quiver window and the quick menu untouched.
     */
    public boolean handleBackUI() {
        if (selectedItem != null) { selectedItem = null; return true; }
        if (isPresetsOpen) { isPresetsOpen = false; return true; }
        return false;
    }

    public void resetSelection() {
        selectedItem = null;
        isPresetsOpen = false;
        quiverOpen = false;
        closeInvQuick();
    }

    public void resetSubviews() { isPresetsOpen = false; }

    public boolean hasSelectedItem() { return selectedItem != null; }

    public boolean isPresetsOpen() { return isPresetsOpen; }

    public void setPresetsOpen(boolean isPresetsOpen) { this.isPresetsOpen = isPresetsOpen; }

    public boolean isQuiverOpen() { return quiverOpen; }

    public void setQuiverOpen(boolean quiverOpen) { this.quiverOpen = quiverOpen; }

    public NetworkHelper.ItemInfo getSelectedItem() { return selectedItem; }

    public void setSelectedItem(NetworkHelper.ItemInfo selectedItem) { this.selectedItem = selectedItem; }

    public void clearSelectedItem() { selectedItem = null; }

    /** Ventana modal del carcaj: cabecera con el carcaj y la flecha en uso, y la grilla de pilas. */
    public void renderQuiverWindow() {
        screen.uiFill(0f, 0f, 1280f, 720f, 0, 0, 0, 0.65f);
        screen.uiPanel(QV_X, QV_Y, QV_W, QV_H);
        float titleY = screen.uiPanelTitle(QV_X, QV_Y + QV_H, QV_W, T.t("title.quiver"));
        // At most 24 cells whatever the template says. Cells beyond the stacks render as free.
        int cap = Math.min(QV_MAX, quiverCapacity());
        List<NetworkHelper.ItemInfo> stacks = quiverStacks();
        NetworkHelper.ItemInfo active = screen.activeArrow();
        String tip = null;
        NetworkHelper.ItemInfo quiver = screen.charInfo != null ? invFindById(screen.charInfo.equipQuiver) : null;
        NetworkHelper.ItemTemplate quiverTpl = quiver != null ? screen.game.itemTemplates.get(quiver.templateId) : null;
        float headerY = titleY - 58f - 2f;
        if (quiver != null) screen.drawRucoyItemSlotSized(354f, headerY, 58f, quiver.templateId, 1, false);
        screen.uiText(quiverTpl != null && quiverTpl.name != null ? quiverTpl.name : T.t("game3.quiver"), 428f,
                titleY - 4f, 14f, 498f, Color.WHITE, 1f);
        screen.uiText(T.f("game3.quiver_stats", stacks.size(), cap, screen.usableArrowCount()), 428f,
                titleY - 24f, 11f, 498f, MainGameScreen.UI_MUTED, 1f);
        NetworkHelper.ItemTemplate activeTpl = active != null ? screen.game.itemTemplates.get(active.templateId) : null;
        screen.uiText(activeTpl != null
                ? activeTpl.attack > 0
                        ? T.f("game3.quiver_in_use_atk", activeTpl.name, activeTpl.attack)
                        : T.f("game3.quiver_in_use", activeTpl.name)
                : T.t("game3.quiver_no_arrows"), 428f, titleY - 42f, 11f, 498f,
                activeTpl != null ? MainGameScreen.UI_GREEN : MainGameScreen.UI_RED, 1f);
        screen.uiFill(350f, headerY - 10f, 580f, 1f, 1, 1, 1, 0.12f);
        Vector3 m = screen.uiMouse();
        for (int i = 0; i < cap; i++) {
            float cx = qvCellX(i), cy = qvCellY(i);
            if (i >= stacks.size()) {           // celda libre
                screen.uiFill(cx, cy, QV_CELL, QV_CELL, 0, 0, 0, 0.35f);
                screen.drawOutlineBox(cx, cy, QV_CELL, QV_CELL, 1f, QV_EMPTY_BORDER);
                continue;
            }
            NetworkHelper.ItemInfo st = stacks.get(i);
            screen.drawRucoyItemSlotSized(cx, cy, QV_CELL, st.templateId, st.count, false);
            // The stack matching activeArrow gets a gold outline and the in-use tag.
            if (active != null && active.id == st.id) {     // pila en uso
                screen.drawOutlineBox(cx - 2f, cy - 2f, 68f, 68f, 2f, MainGameScreen.UI_GOLD);
                float top = cy + QV_CELL;
                screen.uiFill(cx + 6f, top - 14f, 52f, 12f, 0, 0, 0, 0.7f);
                screen.uiTextC(T.t("game3.quiver_in_use_tag"), cx + 32f, top - 8f, 7f, 50f, MainGameScreen.UI_GOLD, 1f);
            }
            if (screen.inRect(m, cx, cy, QV_CELL, QV_CELL)) {
                NetworkHelper.ItemTemplate stTpl = screen.game.itemTemplates.get(st.templateId);
                String name = stTpl != null ? stTpl.name : T.t("game3.arrows");
                tip = stTpl != null && stTpl.attack > 0
                        ? T.f("game3.quiver_tip_atk", name, st.count, stTpl.attack)
                        : T.f("game3.quiver_tip", name, st.count);
            }
        }
        if (cap == 0)
            screen.uiTextC(T.t("game3.quiver_no_space"), 640f, qvCellY(0) + 32f, 12f, 560f, MainGameScreen.UI_MUTED, 1f);
        screen.uiTextC(tip != null ? tip : T.t("game3.quiver_help"), 640f, 168f, 10f, 570f,
                tip != null ? Color.WHITE : MainGameScreen.UI_MUTED, 1f);
        screen.uiTabButton(QV_UNEQ_X, QV_BTN_Y, QV_BTN_W, QV_BTN_H, T.t("game3.unequip"), false, 13f);
        screen.uiTabButton(QV_CLOSE_X, QV_BTN_Y, QV_BTN_W, QV_BTN_H, T.t("game3.close_caps"), false, 13f);
    }

    /** Clicks de la ventana del carcaj; con la ventana cerrada, el slot del carcaj la abre. */
    public boolean handleQuiverClick(Vector3 pos) {
        if (quiverOpen) {
            // Close is checked before the other buttons, and any tap outside the window also
            // closes it.
            if (screen.inRect(pos, QV_CLOSE_X, QV_BTN_Y, QV_BTN_W, QV_BTN_H) || !screen.inRect(pos, QV_X, QV_Y, QV_W, QV_H)) {
                quiverOpen = false;
                return true;
            }
            // Unequipping the quiver itself also closes the window.
            if (screen.inRect(pos, QV_UNEQ_X, QV_BTN_Y, QV_BTN_W, QV_BTN_H) && screen.charInfo != null && screen.charInfo.equipQuiver > 0) {
                NetworkHelper.ItemUnequipPacket p = new NetworkHelper.ItemUnequipPacket();
                screen.playUiSfx("desequipar");
                p.instanceId = screen.charInfo.equipQuiver;
                screen.game.client.sendTCP(p);
                quiverOpen = false;
                return true;
            }
            List<NetworkHelper.ItemInfo> stacks = quiverStacks();
            // Only cells holding a stack react. A tap sends an unequip for that stack and leaves
            // the window open.
            for (int i = 0; i < stacks.size() && i < QV_MAX; i++) {
                if (screen.inRect(pos, qvCellX(i), qvCellY(i), QV_CELL, QV_CELL)) {   // saca la pila del carcaj
                    NetworkHelper.ItemUnequipPacket p = new NetworkHelper.ItemUnequipPacket();
                    screen.playUiSfx("desequipar");
                    p.instanceId = stacks.get(i).id;
                    screen.game.client.sendTCP(p);
                    return true;
                }
            }
            // Every other tap inside the window is swallowed.
            return true;
        }
        // With the window closed, only the quiver's equipment cell opens it, and only while a
        // quiver is equipped.
        if (screen.charInfo != null && screen.charInfo.equipQuiver > 0
                && screen.inRect(pos, quiverCellX(), quiverCellY(), INV_SLOT, INV_SLOT)) {
            quiverOpen = true;
            return true;
        }
        return false;
    }

}
