/*
 * Draws and hit-tests the NPC trade windows of the game screen as a UiModal whose state lives on
 * MainGameScreen: isNpcWindowOpen, currentNpcData, npcSelectedItem, npcSelectedTab and
 * npcItemPage. render and handleNpcWindowClick both branch on the NPC type. SUPPLIES, VAULT and
 * GEAR get full-screen layouts built from fixed 1280x720 coordinates, and any other type falls
 * back to a panel at (180, 55), 920x610, with a details card and an 8x2 item grid. Each click
 * handler rebuilds the lists and recomputes the rectangles that its matching render method drew,
 * so a layout number changed on one side must be changed on the other. Buying and selling go
 * through the shared transfer popup held by vaultPanel, or are sent as NpcBuyPacket/NpcSellPacket
 * over the TCP client. While that popup is open, it takes over both drawing and clicks.
 */
package com.renrarel.client.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.renrarel.client.assets.AssetStore;
import com.renrarel.client.effects.Juice;
import com.renrarel.client.i18n.T;
import com.renrarel.client.ui.Regions;
import com.renrarel.client.ui.UISkin;
import com.renrarel.shared.NetworkHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** NPC modal cluster (tabs, buy/sell, shop grid, Rucoy layouts). */
public final class NpcWindowManager implements UiModal {
    /**
     * The game screen owns nearly all NPC window state; this class keeps only the supplies
     * highlight and the font scales derived each frame.
     */
    private final MainGameScreen screen;

    public NpcWindowManager(MainGameScreen screen) {
        this.screen = screen;
    }

    @Override
    public String getId() {
        return "NpcWindowManager";
    }

    @Override
    public boolean isOpen() {
        // Open only while the flag is set and NPC data is present, so clearing currentNpcData
        // alone hides the window even if the flag stays true.
        return screen.isNpcWindowOpen && screen.currentNpcData != null;
    }

    @Override
    public void open() {
        // Sets only the flag; currentNpcData must already be filled or isOpen stays false.
        screen.isNpcWindowOpen = true;
    }

    @Override
    public void close() {
        // Resets the whole session: flag, NPC data, the older-layout selection and the supplies
        // highlight. It also closes any transfer popup so the popup cannot outlive the window.
        screen.isNpcWindowOpen = false;
        screen.currentNpcData = null;
        screen.npcSelectedItem = null;
        supplySelected = null;
        screen.closeVaultPopup();
    }

    @Override
    public void render(SpriteBatch batch) {
        // The batch argument is not used; drawing goes through screen.game.batch.
        render();
    }

    @Override
    public boolean handleClick(Vector3 worldPoint) {
        return handleNpcWindowClick(worldPoint);
    }

    @Override
    public boolean handleBack() {
        // The first back press dismisses an open transfer popup, and only a later press closes the
        // window. Returns false when nothing was open, so the caller can handle back elsewhere.
        if (isOpen()) {
            if (screen.vaultPanel.isPopupOpen()) {
                screen.closeVaultPopup();
            } else {
                close();
            }
            return true;
        }
        return false;
    }

    public void render() {
        // Nothing is drawn until both the NPC data and its NpcInfo exist.
        if (screen.currentNpcData == null || screen.currentNpcData.npc == null) return;
        NetworkHelper.NpcInfo npc = screen.currentNpcData.npc;

        // A missing type counts as SUPPLIES, so such NPCs get the supplies window.
        String type = npc.type != null ? npc.type.toUpperCase() : "SUPPLIES";

        // The three full-screen types return early; only other types reach the older panel below.
        if ("SUPPLIES".equalsIgnoreCase(type)) {
            renderSuppliesRucoyWindow();
            return;
        }
        if ("VAULT".equalsIgnoreCase(type)) {
            renderVaultRucoyWindow();
            return;
        }
        if ("GEAR".equalsIgnoreCase(type)) {
            renderGearRucoyWindow();
            return;
        }

        // Dims the whole screen at 65% black behind the panel, then resets the batch colour to
        // white so later draws are not tinted.
        screen.game.batch.setColor(0, 0, 0, 0.65f);
        screen.drawScreenCover();
        screen.game.batch.setColor(Color.WHITE);

        // Voltar (canto superior direito)
        if (screen.texBackUI != null) {
            screen.game.batch.draw(screen.texBackUI, 1200, 650, 70, 70);
        }

        // Miniatura do NPC (cantinho superior esquerdo)
        TextureRegion icon = screen.getNpcTileRegion(npc.name, npc.x, npc.y);
        // Portrait lookup order: the NPC's tile region, then the spriteBase texture from the
        // shared npcTextures cache, loaded and cached on first use. A load error is swallowed,
        // nothing is cached, and the icon is skipped and retried on the next frame.
        if (icon != null) {
            screen.game.batch.draw(icon, 220, 581, 64, 64);
        } else if (npc.spriteBase != null && !npc.spriteBase.isEmpty()) {
            Texture iconTex = screen.npcTextures.get(npc.spriteBase);
            if (iconTex == null) {
                try { iconTex = new Texture(AssetStore.file(npc.spriteBase)); iconTex.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest); screen.npcTextures.put(npc.spriteBase, iconTex);} catch (Exception ignored) {}
            }
            if (iconTex != null) {
                screen.game.batch.draw(iconTex, 220, 581, 64, 64);
            }
        }

        BitmapFont font = UISkin.getSkin().getFont("menu-font");
        // The skin font is shared and mutable, so the 1.5 scale set here stays on it until the
        // reset at the end of this method.
        font.getData().setScale(1.5f);
        GlyphLayout layout = new GlyphLayout();

        // Nome centralizado
        String namePanelName = npc.name != null ? npc.name : "NPC";
        layout.setText(font, namePanelName);
        // Centres the name in the 920-wide panel that starts at x 180; a 200-wide name lands at
        // 180 + (920 - 200) / 2 = 540.
        float nameX = 180 + (920 - layout.width) / 2f;
        font.setColor(com.badlogic.gdx.graphics.Color.valueOf("ffd700ff"));
        font.draw(screen.game.batch, namePanelName, nameX, 573);
        font.setColor(Color.WHITE);

        // Linha horizontal abaixo do nome
        float lineY = 573 - layout.height - 14;
        // The divider sits 14 units below the measured name height, so a taller font moves it and
        // everything under it down. handleNpcWindowClick repeats the same formula to find this
        // line.
        screen.game.batch.setColor(1, 1, 1, 0.25f);
        screen.game.batch.draw(screen.whitePixel, 180 + 24, lineY, 872, 2);
        screen.game.batch.setColor(1, 1, 1, 1f);

        // Conteudo dos botoes/grid comeca abaixo da linha (dinamico)
        float npcOx = 180, npcOy = 55, npcPw = 920, npcPh = 610;
        // The fallback panel always gets the supplies content, whatever the NPC type is.
        renderSuppliesNpcWindow(npcOx, npcOy, npcPw, npcPh, lineY);

        // Puts the shared font back to scale 1 so later users are not left at 1.5.
        font.getData().setScale(1.0f);
    }


    // =====================================================================
    //  SUPPLIES — Rucoy-style window (pixel-measured)
    // =====================================================================

    // Pixel-measured constants (1280x720 UI space; window y measured from TOP)
    static final float SUP_GRID_X = 193.5f;
    /**
     * With SUP_GRID_X the grid spans 193.5 to 1086.5, centred in the 1280 width because 1280 -
     * 1086.5 = 193.5. The outside-click test in handleSuppliesRucoyClick mirrors the left margin
     * on the right.
     */
    static final float SUP_GRID_W = 893f;
    /**
     * 10 columns by 4 rows give 40 slots per page, the page size used by supplyPageCount and by
     * the render and click loops.
     */
    static final int   SUP_COLS = 10;
    static final int   SUP_ROWS = 4;
    private static final float SUP_SPRITE = 72f;
    private final float supSpriteY = 720f - 106f;                 // 614
    private final float supTitleTop = supSpriteY - 7f;            // ~607 (text top)
    /**
     * Horizontal centres of the three counters as fractions of the grid width; the first resolves
     * to 193.5 + 0.242 x 893 ≈ 409.6.
     */
    private static final float[] SUP_COUNTER_FRAC = {0.242f, 0.533f, 0.806f};
    private static final float SUP_ICON = 34f;
    /**
     * Top edge of the counter text; each icon is centred half a text height below it.
     */
    private final float supCounterTop = 720f - 213f;              // 507

    /**
     * Top edge of the first grid row; later rows step downward from here.
     */
    private final float supGridTop = 720f - 260f;                 // 460
    static final float SUP_GAP = 7f;
    /**
     * The slot size is what is left of the width after nine 7-unit gaps: (893 - 63) / 10.
     */
    static final float SUP_SLOT = (SUP_GRID_W - (SUP_COLS - 1) * SUP_GAP) / SUP_COLS; // 83.0
    /**
     * Bottom edge of both pager buttons; the click handler tests the same band.
     */
    private final float supPagerY = 54f;
    private static final float SUP_PAGER_BTN = 40f;

    /**
     * Overwritten by updateSupplyLayout on every frame, so these starting values only matter
     * before its first call.
     */
    float supTitleScale = 2.2f, supCounterScale = 1.9f, supQtyScale = 1.4f;

    /**
     * One cell of the supplies grid: the shop row, its resolved template, and the quantity shown
     * as a badge.
     */
    public static class SupplyEntry {
        public final NetworkHelper.NpcShopItemInfo shopItem;
        public final NetworkHelper.ItemTemplate template;
        public final int qty;

        public SupplyEntry(NetworkHelper.NpcShopItemInfo shopItem, NetworkHelper.ItemTemplate template, int qty) {
            this.shopItem = shopItem;
            this.template = template;
            this.qty = qty;
        }

        /**
         * A positive shop price wins; otherwise the template price, or 0 without a template. For
         * example, shop price 0 with template price 50 gives 50.
         */
        public long unitPrice() {
            return shopItem.price > 0 ? shopItem.price : (template != null ? template.price : 0);
        }
    }

    /**
     * Highlighted supplies entry, matched against grid cells by shop-row identity and quantity;
     * close() clears it.
     */
    public SupplyEntry supplySelected = null;

    /** Shared Rucoy-style header: full-screen dim + big centered NPC name + large portrait (used by Gear/Vault/Supplies). */
    public void drawNpcRucoyHeader(com.renrarel.shared.NetworkHelper.NpcInfo npc, String fallbackName) {
        BitmapFont skinFont = UISkin.getSkin().getFont("menu-font");
        // Remeasure scales every render.
        updateSupplyLayout(null);

        // Dims the screen at 72% black. The back icon at (1200, 650) matches the close box tested
        // in handleNpcWindowClick.
        screen.game.batch.setColor(0f, 0f, 0f, 0.72f);
        screen.drawScreenCover();
        screen.game.batch.setColor(Color.WHITE);
        if (screen.texBackUI != null) screen.game.batch.draw(screen.texBackUI, 1200, 650, 70, 70);

        // Large 72x72 npc portrait, just above the name.
        float portraitS = 72f;
        // Centres the 72-unit portrait: x = (1280 - 72) / 2 = 604, with its bottom at y 614.
        float portraitX = (1280f - portraitS) / 2f;
        float portraitY = 720f - 106f;
        // Same lookup order as render(): tile region, then the cached or newly loaded spriteBase
        // texture, with load errors ignored.
        TextureRegion ntr = screen.getNpcTileRegion(npc.name, npc.x, npc.y);
        if (ntr != null) {
            screen.game.batch.draw(ntr, portraitX, portraitY, portraitS, portraitS);
        } else if (npc.spriteBase != null && !npc.spriteBase.isEmpty()) {
            Texture tex = screen.npcTextures.get(npc.spriteBase);
            if (tex == null) {
                try { tex = new Texture(AssetStore.file(npc.spriteBase)); tex.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest); screen.npcTextures.put(npc.spriteBase, tex);} catch (Exception ignored) {}
            }
            if (tex != null) screen.game.batch.draw(tex, portraitX, portraitY, portraitS, portraitS);
        }

        // Big centered NPC name below the portrait.
        String namePanelName = npc.name != null ? npc.name : fallbackName;
        // This scale comes from updateSupplyLayout just above and makes capitals about 34 units
        // tall. It is left on the font, so callers set their own scale afterwards.
        skinFont.getData().setScale(supTitleScale);
        GlyphLayout nl = new GlyphLayout(skinFont, namePanelName);
        // The text top is at 607, seven units below the portrait's bottom edge, and the text is
        // centred by its measured width.
        screen.drawShadowText(skinFont, namePanelName, (1280f - nl.width) / 2f, supTitleTop, Color.WHITE, 3f);
    }

    /** Recompute counter/pager font scales only; layout constants are pixel constants. */
    public void updateSupplyLayout(List<SupplyEntry> entries) {
        BitmapFont skinFont = UISkin.getSkin().getFont("menu-font");
        // Measures at scale 1 to get the natural cap height, then divides each target height by
        // it. A cap height of 17 gives a title scale of 2.0 and a counter scale of about 1.65.
        skinFont.getData().setScale(1f);
        // Floored at 1 so a font reporting no cap height cannot cause a division by zero.
        float capH = Math.max(1f, skinFont.getCapHeight());
        supTitleScale = 34f / capH;       // NPC name glyph cap height
        supCounterScale = 28f / capH;     // item-count glyph cap height
        supQtyScale = 21f / capH;         // quantity badge cap height
    }

    // =====================================================================
    //  SUPPLIES — NPC vendor window
    // =====================================================================

    public int buyStackMax(NetworkHelper.ItemTemplate t) {
        // The charge check comes first, so a charged item of a stackable type still caps at 1.
        if (t.charges > 0) return 1; // charged items can never stack
        // Template 12, the same id the supplies counters fall back to for arrows, shares the
        // ammunition cap of 500.
        if ("AMMUNITION".equalsIgnoreCase(t.type) || t.id == 12) return 500;
        if ("POTION".equalsIgnoreCase(t.type)) return 200;
        if ("RUNE".equalsIgnoreCase(t.type)) return 100;
        if ("GEM".equalsIgnoreCase(t.type) || "GEM_FRAGMENT".equalsIgnoreCase(t.type)) return 100;
        if ("IMBUEMENT_MATERIAL".equalsIgnoreCase(t.type)) return 100;
        if ("CREATURE_PRODUCT".equalsIgnoreCase(t.type)) return 100;
        // Any other type, including a null one, caps at 1.
        return 1;
    }

    /** Buy via shared transfer popup (respects stack cap). The amount starts at 1. */
    public void openBuyPopup(NetworkHelper.ItemTemplate t, long unitPrice) {
        // Mode 2 is used for buying here, while the gear sell tab uses 3. The -1 sits where the
        // sell path passes the inventory instance id, and the stack cap becomes the popup's
        // maximum.
        screen.openTransferPopup(2, -1, t.id, buyStackMax(t), unitPrice);
        // Set after opening so it overrides whatever starting amount openTransferPopup chose.
        screen.vaultPanel.vtPopupAmount = 1;
    }

    public List<SupplyEntry> buildSupplyEntries() {
        // Returns an empty list rather than null when there is no data, so callers can count pages
        // directly.
        List<SupplyEntry> entries = new ArrayList<>();
        if (screen.currentNpcData == null || screen.currentNpcData.items == null) return entries;

        for (NetworkHelper.NpcShopItemInfo it : screen.currentNpcData.items) {
            if (it == null) continue;
            // SELL rows are items the NPC takes from the player, so they stay out of the buy grid;
            // rows with a null or other action type are kept.
            if (it.actionType != null && "SELL".equalsIgnoreCase(it.actionType)) continue;

            NetworkHelper.ItemTemplate t = screen.game.itemTemplates.get(it.itemTemplateId);
            // Rows whose template the client does not know are dropped, which moves later items
            // into earlier cells.
            if (t == null) continue;
            // Every entry starts at quantity 1, so no quantity badge is drawn for these cells.
            entries.add(new SupplyEntry(it, t, 1));
        }
        return entries;
    }

    public int supplyPageCount(int total) {
        int cap = SUP_COLS * SUP_ROWS;
        // Always at least one page: 0 items give 1, 40 give 1, and 41 give ceil(41 / 40) = 2.
        return Math.max(1, (int) Math.ceil(total / (float) cap));
    }

    public void renderSuppliesRucoyWindow() {
        // Vault popup takes over the whole NPC modal area (Rucoy buy/sell popup).
        if (screen.vaultPanel.isPopupOpen()) {
            screen.renderVaultPopup();
            return;
        }
        NetworkHelper.NpcInfo npc = screen.currentNpcData.npc;
        BitmapFont skinFont = UISkin.getSkin().getFont("menu-font");
        GlyphLayout layout = new GlyphLayout();

        // Rebuilt on every frame from currentNpcData, so stock changes from the server appear on
        // the next render.
        List<SupplyEntry> entries = buildSupplyEntries();

        // 40 slots per page (10 cols x 4 rows); page buttons appear automatically.
        int cap = SUP_COLS * SUP_ROWS;
        int pages = supplyPageCount(entries.size());
        // Clamps the shared page index in case the list shrank. The upper clamp runs first, so an
        // empty list, which has one page, settles on page 0.
        if (screen.npcItemPage >= pages) screen.npcItemPage = pages - 1;
        if (screen.npcItemPage < 0) screen.npcItemPage = 0;

        updateSupplyLayout(entries);

        drawNpcRucoyHeader(npc, T.t("game2.supplies_merchant"));

        // === Counters: HP potion / MP potion / arrows icons + counts (Rucoy light UI) ===
        NetworkHelper.ItemInfo supAr = screen.activeArrow();
        // Falls back to template 12 when no arrow is active, so the arrow counter still has a
        // template for drawing its icon.
        NetworkHelper.ItemTemplate supArrowT = screen.game.itemTemplates.get(supAr != null ? supAr.templateId : 12);
        TextureRegion supArrowIcon = screen.activeArrowIcon();
        // Without an active arrow icon, the generic quiver icon is shown.
        if (supArrowIcon == null) supArrowIcon = Regions.of(screen.invIcons.get("quiver"));
        TextureRegion[] counterIcons = {
            Regions.of(screen.texHpNormal), Regions.of(screen.texManaNormal), supArrowIcon
        };
        // Potion counts come from an inventory search by name, and the arrow count from the active
        // arrow stack.
        int[] counterVals = {
            screen.countInventoryItemByName("health"),
            screen.countInventoryItemByName("mana"),
            screen.activeArrowCount()
        };
        skinFont.getData().setScale(supCounterScale);
        float cgap = 6f;
        for (int i = 0; i < 3; i++) {
            String cs = screen.formatThousands(counterVals[i]);
            layout.setText(skinFont, cs);
            // Each counter is text, a 6-unit gap and a 34-unit icon, centred on its fraction of
            // the grid. A 60-wide number at the first fraction starts at 409.6 - 100 / 2 = 359.6.
            float blockW = layout.width + cgap + SUP_ICON;
            float cx = SUP_GRID_X + SUP_COUNTER_FRAC[i] * SUP_GRID_W - blockW / 2f;
            // Vertical middle of the digits, used to centre the icon against them.
            float countY = supCounterTop - layout.height / 2f;
            screen.drawShadowText(skinFont, cs, cx, supCounterTop, Color.WHITE, 3f);
            if (counterIcons[i] != null) {
                // Only a real arrow icon is drawn through drawItemTexture with the arrow template;
                // the quiver fallback is drawn as a plain region.
                if (i == 2 && supArrowT != null && counterIcons[i] != Regions.of(screen.invIcons.get("quiver"))) {
                    screen.drawItemTexture(counterIcons[i], supArrowT, cx + layout.width + cgap, countY - SUP_ICON / 2f, SUP_ICON, SUP_ICON);
                } else {
                    screen.game.batch.draw(counterIcons[i], cx + layout.width + cgap, countY - SUP_ICON / 2f, SUP_ICON, SUP_ICON);
                }
            }
        }

        // The empty notice sits under the header and counters; the grid loop below then runs zero
        // times.
        if (entries.isEmpty()) {
            skinFont.getData().setScale(1.3f);
            String emptyS = T.t("game2.shop_empty");
            layout.setText(skinFont, emptyS);
            screen.drawShadowText(skinFont, emptyS, (1280f - layout.width) / 2f, supGridTop - 20f,
                    com.badlogic.gdx.graphics.Color.LIGHT_GRAY, 2f);
        }

        // === Merchant grid: slot frames by rarity, sprite centered in the frame + quantity badge ===
        int start = screen.npcItemPage * cap;
        // Slice for the current page; the last page may hold fewer than 40 entries.
        int end = Math.min(entries.size(), start + cap);
        skinFont.getData().setScale(supQtyScale);

        for (int i = start; i < end; i++) {
            int cell = i - start;
            // Cells are placed row by row. Cell 13 lands in row 1, column 3, at x = 193.5 + 3 x 90
            // = 463.5 and y = 460 - 90 - 83 = 287.
            int row = cell / SUP_COLS;
            int col = cell % SUP_COLS;
            float sx = SUP_GRID_X + col * (SUP_SLOT + SUP_GAP);
            // Rows step down from supGridTop, and the slot height is subtracted because the batch
            // draws from the bottom-left corner.
            float sy = supGridTop - row * (SUP_SLOT + SUP_GAP) - SUP_SLOT;
            SupplyEntry en = entries.get(i);
            // Entries are new objects on every frame, so the highlight is matched by the
            // underlying shop row and the quantity instead.
            boolean active = (supplySelected != null && supplySelected.shopItem == en.shopItem && supplySelected.qty == en.qty);

            // The frame texture depends on rarity; if none is returned the frame is skipped but
            // the icon is still drawn.
            Texture slot = screen.getSlotTextureForRarity(en.template.rarity);
            if (slot != null) screen.game.batch.draw(slot, sx, sy, SUP_SLOT, SUP_SLOT);
            // The active frame extends 3 units past the slot on every side so that it surrounds
            // the rarity frame.
            if (active && screen.slotActiveTex != null) {
                screen.slotActiveTex.draw(screen.game.batch, sx - 3, sy - 3, SUP_SLOT + 6, SUP_SLOT + 6);
            }

            // The icon comes from the game's item textures first, then from the inventory icon map
            // under the same key.
            TextureRegion rr = screen.game.getItemTexture(en.template.icon);
            if (rr == null && screen.invIcons.containsKey(en.template.icon)) rr = Regions.of(screen.invIcons.get(en.template.icon));
            if (rr != null) {
                // 6 units of padding on each side leave a 71-unit sprite inside the 83-unit frame.
                float ip = 6f;
                screen.drawItemTexture(rr, en.template, sx + ip, sy + ip, SUP_SLOT - ip * 2f, SUP_SLOT - ip * 2f);
            }
            // The badge is drawn only above 1. Its text top is one cap height above the padded
            // corner, so the digits rest 6 units in from the bottom-left.
            if (en.qty > 1) {
                screen.drawShadowText(skinFont, String.valueOf(en.qty), sx + 6f, sy + 6f + skinFont.getCapHeight(),
                        Color.WHITE, 2f);
            }
        }

        // === Pagination: large digits below the grid, only when multiple pages ===
        if (pages > 1) {
            skinFont.getData().setScale(1.4f);
            // The label is 1-based: page index 1 of 3 reads "2 / 3".
            String pg = (screen.npcItemPage + 1) + " / " + pages;
            layout.setText(skinFont, pg);
            // The pager is button, 20 gap, label, 20 gap, button, centred on 1280.
            // handleSuppliesRucoyClick rebuilds this sum at the same 1.4 scale to place its hit
            // boxes.
            float blockW = SUP_PAGER_BTN + 20f + layout.width + 20f + SUP_PAGER_BTN;
            float startX = (1280f - blockW) / 2f;
            // Both buttons are always drawn; at the first or last page the matching one just looks
            // disabled.
            drawSupplyPagerBtn(skinFont, startX, "<", screen.npcItemPage > 0);
            screen.drawShadowText(skinFont, pg, startX + SUP_PAGER_BTN + 20f,
                    supPagerY + (SUP_PAGER_BTN + layout.height) / 2f, Color.WHITE, 2f);
            drawSupplyPagerBtn(skinFont, startX + SUP_PAGER_BTN + 20f + layout.width + 20f, ">",
                    screen.npcItemPage < pages - 1);
        }

        // Resets colour and scale on the shared font for whatever draws next.
        skinFont.setColor(Color.WHITE);
        skinFont.getData().setScale(1f);
    }

    public void drawSupplyPagerBtn(BitmapFont sf, float bx, String label, boolean enabled) {
        // Disabled buttons are drawn at 45% alpha with a gray label.
        screen.game.batch.setColor(1, 1, 1, enabled ? 1.0f : 0.45f);
        if (screen.slotTex != null) screen.game.batch.draw(screen.slotTex, bx, supPagerY, SUP_PAGER_BTN, SUP_PAGER_BTN);
        screen.game.batch.setColor(Color.WHITE);
        GlyphLayout pl = new GlyphLayout(sf, label);
        // Centres the label in the 40-unit square; the y passed is the text top, hence adding the
        // glyph height.
        screen.drawShadowText(sf, label, bx + (SUP_PAGER_BTN - pl.width) / 2f,
                supPagerY + (SUP_PAGER_BTN + pl.height) / 2f, enabled ? Color.WHITE : com.badlogic.gdx.graphics.Color.GRAY, 2f);
    }

    public boolean handleSuppliesRucoyClick(Vector3 touchPos) {
        // While the transfer popup is open, every click goes to it.
        if (screen.vaultPanel.isPopupOpen()) return screen.handleVaultPopupClick(touchPos);
        // Rebuilds the same entry list as the render so that cell indexes map to the same items.
        // The page index is used as the last render left it clamped.
        List<SupplyEntry> entries = buildSupplyEntries();
        updateSupplyLayout(entries);
        int cap = SUP_COLS * SUP_ROWS;
        int pages = supplyPageCount(entries.size());
        int start = screen.npcItemPage * cap;
        int end = Math.min(entries.size(), start + cap);

        // Slot → purchase popup.
        for (int i = start; i < end; i++) {
            int cell = i - start;
            int row = cell / SUP_COLS, col = cell % SUP_COLS;
            float sx = SUP_GRID_X + col * (SUP_SLOT + SUP_GAP);
            float sy = supGridTop - row * (SUP_SLOT + SUP_GAP) - SUP_SLOT;
            // Edges count as inside, so a click exactly on a shared edge goes to the first cell
            // tested.
            if (touchPos.x >= sx && touchPos.x <= sx + SUP_SLOT && touchPos.y >= sy && touchPos.y <= sy + SUP_SLOT) {
                SupplyEntry en = entries.get(i);
                // A slot click opens the buy popup at once, with the entry's unit price.
                openBuyPopup(en.template, en.unitPrice());
                return true;
            }
        }
        // Pager buttons
        if (pages > 1 && touchPos.y >= supPagerY && touchPos.y <= supPagerY + SUP_PAGER_BTN) {
            // Reached only when the pager is showing and the click lies within the button band.
            // The label is measured at 1.4 as it was drawn, then the font is reset.
            BitmapFont sf = UISkin.getSkin().getFont("menu-font");
            sf.getData().setScale(1.4f);
            GlyphLayout pl = new GlyphLayout(sf, (screen.npcItemPage + 1) + " / " + pages);
            sf.getData().setScale(1f);
            float blockW = SUP_PAGER_BTN + 20f + pl.width + 20f + SUP_PAGER_BTN;
            float startX = (1280f - blockW) / 2f;
            // The left button steps back only when not on the first page. A click on a disabled
            // button falls through to the outside test below.
            if (touchPos.x >= startX && touchPos.x <= startX + SUP_PAGER_BTN && screen.npcItemPage > 0) { screen.npcItemPage--; return true; }
            if (touchPos.x >= startX + SUP_PAGER_BTN + 20f + pl.width + 20f && touchPos.x <= startX + SUP_PAGER_BTN + 20f + pl.width + 20f + SUP_PAGER_BTN
                    && screen.npcItemPage < pages - 1) {
                screen.npcItemPage++; return true;
            }
        }
        // Click outside the grid closes the merchant window (and its popup).
        if (touchPos.x < SUP_GRID_X - 20f || touchPos.x > 1280f - SUP_GRID_X + 20f || touchPos.y < supPagerY - 10f || touchPos.y > 720f) {
            // Reached for clicks more than 20 units left or right of the grid, or more than 10
            // below the pager. Other clicks that hit nothing leave the window open.
            close();
        }
        // Always true, so no click passes through to the game world while this window is up.
        return true;
    }

    public void renderSuppliesNpcWindow(float ox, float oy, float pw, float ph, float lineY) {
        BitmapFont font = UISkin.getSkin().getFont("menu-font");
        GlyphLayout layout = new GlyphLayout();

        // Conteudo abaixo da linha do nome (dinamico com o tamanho da fonte)
        float contentTop = lineY - 14;

        // Se item selecionado → mostrar detalhes com botao Buy
        if (screen.npcSelectedItem != null) {
            // The card gets 140 units of height; handleSuppliesWindowClick puts its Buy and Cancel
            // boxes around contentTop - 70 to match.
            renderSelectedItemDetails(screen.npcSelectedItem, ox, oy, pw, contentTop, 140, "BUY");
        } else {
            // 3 itens fixos: HP Potion, MP Potion, Flechas - cada um 64x64 com texto embaixo
            float boxW = 64;
            // Three fixed boxes for health potions, mana potions and the active arrows, each
            // showing the player's current count.
            float boxH = 64;
            float gap = 85;
            // Three 64-wide boxes and two 85-wide gaps make 362 units, centred in the panel width.
            float totalW = boxW * 3 + gap * 2;
            float startX = ox + (pw - totalW) / 2;
            // The boxes' bottom edge lands at contentTop - 90; the click handler uses the same
            // expression.
            float startY = contentTop - 70 - 32 + 12;

            // HP Potion (index 0)
            float x1 = startX;
            // The count is found by item name, as in the full-screen counters.
            String hpCountText = String.valueOf(screen.countInventoryItemByName("health"));
            screen.game.batch.draw(screen.slotTex, x1, startY, boxW, boxH);
            if (screen.texHpNormal != null) screen.game.batch.draw(screen.texHpNormal, x1 + 6, startY + 6, boxW - 12, boxH - 12);
            // Count no canto inferior direito
            font.getData().setScale(1.15f);
            layout.setText(font, hpCountText);
            font.setColor(Color.WHITE);
            // Count in the box's bottom-right corner, 4 units in; y is the text top, so adding the
            // height places the digits on the bottom edge.
            font.draw(screen.game.batch, hpCountText, x1 + boxW - layout.width - 4, startY + layout.height + 4);
            // Nome abaixo
            font.getData().setScale(1.05f);
            layout.setText(font, T.t("game2.hp_potion"));
            // Label centred under the box, with its top 12 units below it.
            font.draw(screen.game.batch, T.t("game2.hp_potion"), x1 + (boxW - layout.width) / 2, startY - 12);

            // MP Potion (index 1)
            float x2 = startX + boxW + gap;
            String mpCountText = String.valueOf(screen.countInventoryItemByName("mana"));
            screen.game.batch.draw(screen.slotTex, x2, startY, boxW, boxH);
            if (screen.texManaNormal != null) screen.game.batch.draw(screen.texManaNormal, x2 + 6, startY + 6, boxW - 12, boxH - 12);
            font.getData().setScale(1.15f);
            layout.setText(font, mpCountText);
            font.draw(screen.game.batch, mpCountText, x2 + boxW - layout.width - 4, startY + layout.height + 4);
            font.getData().setScale(1.05f);
            layout.setText(font, T.t("game2.mp_potion"));
            font.draw(screen.game.batch, T.t("game2.mp_potion"), x2 + (boxW - layout.width) / 2, startY - 12);

            // Arrows (index 2)
            float x3 = x2 + boxW + gap;
            // The arrow box gets the slot frame even when no arrow icon is available.
            screen.game.batch.draw(screen.slotTex, x3, startY, boxW, boxH);
            TextureRegion arrowIcon = screen.activeArrowIcon();
            if (arrowIcon != null) {
                screen.game.batch.draw(arrowIcon, x3 + 6, startY + 6, boxW - 12, boxH - 12);
            }
            // The arrow count comes from the active arrow stack, not from a name search.
            int arrowCount = screen.activeArrowCount();
            String arrowCountText = String.valueOf(arrowCount);
            font.getData().setScale(1.15f);
            layout.setText(font, arrowCountText);
            font.draw(screen.game.batch, arrowCountText, x3 + boxW - layout.width - 4, startY + layout.height + 4);
            font.getData().setScale(1.05f);
            layout.setText(font, T.t("game2.arrows"));
            font.draw(screen.game.batch, T.t("game2.arrows"), x3 + (boxW - layout.width) / 2, startY - 12);
        }

        // Linha separadora
        float shopLineY = contentTop - 140 - 14;
        // The separator sits 154 below contentTop whether the card or the fixed boxes are showing,
        // so the grid below never moves.
        screen.game.batch.setColor(1, 1, 1, 0.18f);
        screen.game.batch.draw(screen.whitePixel, ox + 60, shopLineY, pw - 120, 1.5f);
        screen.game.batch.setColor(1, 1, 1, 1f);

        // Grid de itens normal
        renderNpcShopGrid(ox, oy, pw, shopLineY - 18, screen.currentNpcData.items);
    }

    // =====================================================================
    //  GEAR — NPC vendor window (Rucoy: slot grid + buy/sell tabs)
    // =====================================================================

    private static final float[] GR_TAB_CX = {467.5f, 812.5f};
    /**
     * Label keys for the buy and sell tabs, indexed like GR_TAB_CX and npcSelectedTab.
     */
    private static final String[] GR_TAB_NAMES = {"game2.buy", "game2.sell"};

    /**
     * Buy-tab rows are the non-null rows with a known template whose actionType is not SELL, so
     * BOTH and untyped rows are offered to the player.
     */
    public List<NetworkHelper.NpcShopItemInfo> getGearBuyItems() {
        List<NetworkHelper.NpcShopItemInfo> out = new ArrayList<>();
        if (screen.currentNpcData == null || screen.currentNpcData.items == null) return out;
        for (NetworkHelper.NpcShopItemInfo it : screen.currentNpcData.items) {
            if (it == null) continue;
            NetworkHelper.ItemTemplate t = screen.game.itemTemplates.get(it.itemTemplateId);
            if (t == null) continue;
            if (it.actionType != null && "SELL".equalsIgnoreCase(it.actionType)) continue;
            out.add(it);
        }
        return out;
    }

    public long gearBuyPrice(NetworkHelper.NpcShopItemInfo it) {
        NetworkHelper.ItemTemplate t = screen.game.itemTemplates.get(it.itemTemplateId);
        // Same price rule as SupplyEntry.unitPrice: positive shop price, else template price, else
        // 0.
        return it.price > 0 ? it.price : (t != null ? t.price : 0);
    }

    /**
     * True when any row for this template is SELL or BOTH. The sell tab uses it to blank and skip
     * items the NPC will not take.
     */
    public boolean npcBuysTemplate(int templateId) {
        if (screen.currentNpcData == null || screen.currentNpcData.items == null) return false;
        for (NetworkHelper.NpcShopItemInfo it : screen.currentNpcData.items) {
            if (it == null || it.itemTemplateId != templateId) continue;
            if ("SELL".equalsIgnoreCase(it.actionType) || "BOTH".equalsIgnoreCase(it.actionType)) return true;
        }
        return false;
    }

    public long gearSellPrice(int templateId) {
        if (screen.currentNpcData != null && screen.currentNpcData.items != null) {
            for (NetworkHelper.NpcShopItemInfo it : screen.currentNpcData.items) {
                // The first SELL or BOTH row with a positive price for this template sets the
                // payout.
                if (it.itemTemplateId != templateId || it.price <= 0) continue;
                if ("SELL".equalsIgnoreCase(it.actionType) || "BOTH".equalsIgnoreCase(it.actionType)) return it.price;
            }
        }
        NetworkHelper.ItemTemplate t = screen.game.itemTemplates.get(templateId);
        // Otherwise half the template price, rounded down and floored at 1. A price of 25 pays 12,
        // and a missing or zero price pays 1.
        return Math.max(1, (t != null ? t.price : 0) / 2);
    }

    public int gearBuyPageCount() {
        // 40 slots per page, as in the vault grid, and always at least one page.
        return Math.max(1, (int) Math.ceil(getGearBuyItems().size() / (float) 40));
    }

    public int gearSellPageCount() {
        // Sell pages follow inventory capacity, not the number of sellable items: 60 slots give 2
        // pages even if only one item can be sold.
        return Math.max(1, (int) Math.ceil(screen.getMaxInventorySlots() / (float) 40));
    }

    public void renderGearRucoyWindow() {
        // The transfer popup replaces the whole gear window while it is open.
        if (screen.vaultPanel.isPopupOpen()) {
            screen.renderVaultPopup();
            return;
        }
        NetworkHelper.NpcInfo npc = screen.currentNpcData.npc;
        drawNpcRucoyHeader(npc, T.t("game2.gear_merchant"));
        // Re-measure after the shared header applied its own scales.
        screen.updateVaultFontScales();
        BitmapFont font = UISkin.getSkin().getFont("menu-font");

        // Buy/Sell tabs reuse the Vault's pill button (Rucoy look).
        font.getData().setScale(screen.vaultPanel.vtTabScale);
        for (int t = 0; t < 2; t++) {
            // Tabs are 257 wide and centred at 467.5 and 812.5, so they start at x 339 and 684,
            // spanning y 474 to 528. handleGearRucoyClick tests the same boxes.
            float tx = GR_TAB_CX[t] - 257f / 2f;
            screen.uiTabButton(tx, 474f, 257f, 54f,
                    T.t(GR_TAB_NAMES[t]), screen.npcSelectedTab == t, 20f);
        }

        if (screen.npcSelectedTab == 0) {
            List<NetworkHelper.NpcShopItemInfo> shop = getGearBuyItems();
            int pages = gearBuyPageCount();
            // Clamp to the buy list's pages; the upper clamp runs first, so an empty list settles
            // on 0.
            if (screen.npcItemPage >= pages) screen.npcItemPage = pages - 1;
            if (screen.npcItemPage < 0) screen.npcItemPage = 0;
            int cap = 40;
            int start = screen.npcItemPage * cap;
            int end = Math.min(shop.size(), start + cap);
            for (int i = start; i < end; i++) {
                // Cells are placed by the vault panel's slot helpers, and shop items are shown
                // with a count of 1.
                screen.drawRucoyItemSlot(screen.vtSlotX(i - start), screen.vtSlotY(i - start),
                        shop.get(i).itemTemplateId, 1, false);
            }
            if (shop.isEmpty()) {
                font.getData().setScale(screen.vaultPanel.vtCapScale);
                screen.drawCenteredShadow(font, T.t("game2.shop_empty"), 640f,
                        419f, com.badlogic.gdx.graphics.Color.LIGHT_GRAY, 2f);
            }
            drawGridPager(font, pages);
        } else {
            // The sell tab walks inventory slots in slot order, so an item keeps its cell across
            // redraws.
            int pages = gearSellPageCount();
            if (screen.npcItemPage >= pages) screen.npcItemPage = pages - 1;
            if (screen.npcItemPage < 0) screen.npcItemPage = 0;
            int vaultSlots = screen.getMaxInventorySlots();
            NetworkHelper.ItemInfo[] slots = screen.getInventoryBySlot(vaultSlots);
            int cap = 40;
            int start = screen.npcItemPage * cap;
            for (int s = 0; s < cap; s++) {
                NetworkHelper.ItemInfo it = (start + s) < slots.length ? slots[start + s] : null;
                // Items the NPC will not take are drawn as empty cells (template -1, count 0)
                // instead of being removed, so slot positions stay fixed.
                if (it != null && !npcBuysTemplate(it.templateId)) it = null;
                screen.drawRucoyItemSlot(screen.vtSlotX(s), screen.vtSlotY(s),
                        it != null ? it.templateId : -1, it != null ? it.count : 0, false);
            }
            drawGridPager(font, pages);
        }

        // Gold footer: total on the left, pouch icon on the right of the text.
        long sellGold = Math.round(screen.goldShown >= 0 ? screen.goldShown : (screen.charInfo != null ? screen.charInfo.gold : 0L));
        // The gold above is goldShown when that is not negative, else the character's gold, else
        // 0, grouped by formatThousands.
        String sellGoldStr = screen.formatThousands(sellGold);
        // The footer scale is fitted from the vault capacity text for 80 into 349x35, so the gold
        // digits are sized like the vault footer and not by their own width.
        float gScale = screen.fitScale(font, T.f("game2.vault_capacity", 80),
                349f, 35f);
        font.getData().setScale(gScale);
        GlyphLayout gl = new GlyphLayout(font, sellGoldStr);
        screen.drawShadowText(font, sellGoldStr, 212f,
                73.5f + gl.height / 2f, screen.goldTextColor(), 3f);
        if (screen.texGoldIcon != null) {
            // With counter effects on, the icon swells by up to 25% as goldPulseT falls from 0.20
            // toward 0; otherwise it stays at 36 units.
            float kfs = Juice.on(Juice.Fx.COUNTERS) ? (1f + 0.25f * Juice.pulse(1f - screen.goldPulseT / 0.20f)) : 1f;
            float icon = 36f * kfs;
            // The icon centre is 8 units after the text plus half of the 36-unit base size.
            float gx = 212f + gl.width + 8f + 18f;
            screen.game.batch.draw(screen.texGoldIcon, gx - icon / 2f, 73.5f - icon / 2f, icon, icon);
            // The icon centre is passed through the batch transform and stored in goldIconHudX/Y,
            // so other code gets its position with that transform applied.
            Vector3 gip = new Vector3(gx, 73.5f, 0f).mul(screen.game.batch.getTransformMatrix());
            screen.goldIconHudX = gip.x;
            screen.goldIconHudY = gip.y;
        }

        font.setColor(Color.WHITE);
        font.getData().setScale(1f);
    }

    /** Page selector like Rucoy: slim segmented bar right above the vertical paging arrow on the right edge. */
    public void drawGridPager(BitmapFont font, int pages) {
        // A single page shows no pager at all.
        if (pages <= 1) return;
        float barW = 77f;
        // Segments share the 77-unit bar with 4-unit gaps: 3 pages give (77 - 8) / 3 = 23 units
        // each, at x 1096.5, 1123.5 and 1150.5.
        float segW = (barW - 4f * (pages - 1)) / pages;
        for (int p = 0; p < pages; p++) {
            // Current page at full alpha, the others at 35%.
            screen.game.batch.setColor(1, 1, 1, p == screen.npcItemPage ? 1.0f : 0.35f);
            screen.game.batch.draw(screen.whitePixel,
                    1096.5f + p * (segW + 4f), 442f, segW, 6f);
        }
        screen.game.batch.setColor(0f, 0f, 0f, 0.55f);
        // The 77x307 dark box below the segments is the paging button; handleGearRucoyClick tests
        // exactly this box.
        screen.game.batch.draw(screen.whitePixel, 1096.5f, 125f, barW, 307f);
        screen.game.batch.setColor(Color.WHITE);
        screen.drawOutlineBox(1096.5f, 125f, barW, 307f, 4f, Color.WHITE);
        font.getData().setScale(screen.vaultPanel.vtDigitScale);
        // Shows ">" while a later page exists and "<" on the last page, matching the handler,
        // which advances or wraps to page 0.
        boolean next = screen.npcItemPage < pages - 1;
        screen.drawCenteredShadow(font, next ? ">" : "<", 1096.5f + barW / 2f,
                125f + 307f / 2f, Color.WHITE, 3f);
    }

    public boolean handleGearRucoyClick(Vector3 touchPos) {
        // The popup goes first, as in the supplies handler.
        if (screen.vaultPanel.isPopupOpen()) return screen.handleVaultPopupClick(touchPos);
        for (int t = 0; t < 2; t++) {
            float tx = GR_TAB_CX[t] - 257f / 2f;
            if (screen.inRect(touchPos, tx, 474f, 257f, 54f)) {
                // Switching tabs drops the selection and returns to page 0, because the two tabs
                // page through different lists.
                screen.npcSelectedTab = t;
                screen.npcSelectedItem = null;
                screen.npcItemPage = 0;
                return true;
            }
        }
        if (screen.npcSelectedTab == 0) {
            int pages = gearBuyPageCount();
            if (pages > 1 && screen.inRect(touchPos, 1096.5f, 125f, 77f, 307f)) {
                // The pager box advances one page and wraps to page 0 after the last.
                screen.npcItemPage = screen.npcItemPage < pages - 1 ? screen.npcItemPage + 1 : 0;
                return true;
            }
            List<NetworkHelper.NpcShopItemInfo> shop = getGearBuyItems();
            int cap = 40;
            int start = screen.npcItemPage * cap;
            int end = Math.min(shop.size(), start + cap);
            for (int i = start; i < end; i++) {
                // Cells are 83 units square at the vault slot positions, the same as drawn.
                if (screen.inRect(touchPos, screen.vtSlotX(i - start), screen.vtSlotY(i - start), 83f, 83f)) {
                    NetworkHelper.NpcShopItemInfo it = shop.get(i);
                    NetworkHelper.ItemTemplate it_t = screen.game.itemTemplates.get(it.itemTemplateId);
                    // With a known template, the buy popup gets that type's stack cap; without
                    // one, a buy popup with a maximum of 1 and the row price.
                    if (it_t != null) openBuyPopup(it_t, gearBuyPrice(it));
                    else screen.openTransferPopup(2, -1, it.itemTemplateId, 1, gearBuyPrice(it));
                    return true;
                }
            }
            // Clicks that hit nothing are still consumed; in this layout only the close box in
            // handleNpcWindowClick shuts the window.
            return true;
        }
        // Sell tab: open a count popup for the tapped item.
        int pages = gearSellPageCount();
        if (pages > 1 && screen.inRect(touchPos, 1096.5f, 125f, 77f, 307f)) {
            screen.npcItemPage = screen.npcItemPage < pages - 1 ? screen.npcItemPage + 1 : 0;
            return true;
        }
        int vaultSlots = screen.getMaxInventorySlots();
        NetworkHelper.ItemInfo[] slots = screen.getInventoryBySlot(vaultSlots);
        int cap = 40;
        int start = screen.npcItemPage * cap;
        for (int s = 0; s < cap; s++) {
            int idx = start + s;
            // Stops at the end of the inventory array, which can be shorter than a full page.
            if (idx >= slots.length) break;
            NetworkHelper.ItemInfo it = slots[idx];
            // Empty slots and items the NPC will not take ignore clicks, matching the blank cells
            // drawn.
            if (it == null || !npcBuysTemplate(it.templateId)) continue;
            if (screen.inRect(touchPos, screen.vtSlotX(s), screen.vtSlotY(s), 83f, 83f)) {
                // Selling uses popup mode 3 with the item's instance id, its whole stack as the
                // maximum, and the per-unit price from gearSellPrice.
                screen.openTransferPopup(3, it.id, it.templateId, it.count, gearSellPrice(it.templateId));
                return true;
            }
        }
        return true;
    }

    public void renderVaultRucoyWindow() {
        // Vault NPCs are drawn entirely by the vault panel.
        screen.vaultPanel.renderRucoy();
    }

    /**
     * Older gear content under the name line: Buy/Sell tabs, then the selected item's card or a
     * hint, a separator, and the shop grid or the player's unequipped items, depending on the tab.
     */
    public void renderGearNpcWindow(float ox, float oy, float pw, float ph, float lineY) {
        BitmapFont font = UISkin.getSkin().getFont("menu-font");
        GlyphLayout layout = new GlyphLayout();

        float btnW = 140;
        float btnH = 38;
        float gap = 20;
        float totalBtnW = btnW * 2 + gap;
        float startBtnX = ox + (pw - totalBtnW) / 2;
        // The tab row's bottom is 52 units below the name line (14 gap plus 38 height);
        // handleGearWindowClick uses the same formula.
        float btnY = lineY - 14 - btnH;

        // Botão Buy
        NinePatchDrawable buyBtn = (screen.npcSelectedTab == 0) ? screen.slotActiveTex : screen.texButtonStats;
        if (buyBtn != null) buyBtn.draw(screen.game.batch, startBtnX, btnY, btnW, btnH);
        font.getData().setScale(1.2f);
        layout.setText(font, T.t("game2.buy_upper"));
        font.setColor(screen.npcSelectedTab == 0 ? Color.WHITE : Color.LIGHT_GRAY);
        font.draw(screen.game.batch, T.t("game2.buy_upper"), startBtnX + (btnW - layout.width) / 2, btnY + btnH / 2 + layout.height / 2);

        // Botão Sell
        float sellBtnX = startBtnX + btnW + gap;
        NinePatchDrawable sellBtn = (screen.npcSelectedTab == 1) ? screen.slotActiveTex : screen.texButtonStats;
        if (sellBtn != null) sellBtn.draw(screen.game.batch, sellBtnX, btnY, btnW, btnH);
        layout.setText(font, T.t("game2.sell_upper"));
        font.setColor(screen.npcSelectedTab == 1 ? Color.WHITE : Color.LIGHT_GRAY);
        font.draw(screen.game.batch, T.t("game2.sell_upper"), sellBtnX + (btnW - layout.width) / 2, btnY + btnH / 2 + layout.height / 2);
        font.setColor(Color.WHITE);

        // Content starts 14 below the tabs. The card gets 135 units here, which is why the gear
        // click handler uses 67.5 as the card's midline.
        float contentTop = btnY - 14;

        // Se item selecionado → mostrar detalhes com botao Buy/Sell
        if (screen.npcSelectedItem != null) {
            String mode = screen.npcSelectedTab == 0 ? "BUY" : "SELL";
            renderSelectedItemDetails(screen.npcSelectedItem, ox, oy, pw, contentTop, 135, mode);
        } else {
            // Indicação visual para o usuário clicar em um item
            font.getData().setScale(1.1f);
            String tip = T.t(screen.npcSelectedTab == 0 ? "game2.tip_buy" : "game2.tip_sell");
            layout.setText(font, tip);
            font.setColor(com.badlogic.gdx.graphics.Color.LIGHT_GRAY);
            // The hint is vertically centred in the 135-unit card area.
            font.draw(screen.game.batch, tip, ox + (pw - layout.width) / 2, contentTop - 67.5f + layout.height / 2);
            font.setColor(Color.WHITE);
        }

        // Linha separadora
        float shopLineY = contentTop - 135 - 14;
        // Separator at contentTop - 149; the grid starts 18 below it, in both the renderer and the
        // click handler.
        screen.game.batch.setColor(1, 1, 1, 0.18f);
        screen.game.batch.draw(screen.whitePixel, ox + 60, shopLineY, pw - 120, 1.5f);
        screen.game.batch.setColor(1, 1, 1, 1f);

        if (screen.npcSelectedTab == 0) {
            renderNpcShopGrid(ox, oy, pw, shopLineY - 18, screen.currentNpcData.items);
        } else {
            renderPlayerInventoryGrid(ox, oy, pw, shopLineY - 18);
        }
    }

    /**
     * Draws the details card for a shop row, an inventory item or a vault item. y is the card's
     * top, h is its height, and mode picks the action label and whether a price is shown.
     */
    public void renderSelectedItemDetails(Object itemObj, float ox, float oy, float pw, float y, float h, String mode) {
        BitmapFont font = UISkin.getSkin().getFont("menu-font");
        GlyphLayout layout = new GlyphLayout();

        // Aceitar tanto NpcShopItemInfo quanto ItemInfo (inventário)
        NetworkHelper.ItemTemplate template = null;
        int qty = 0;
        int price = 0;
        int ownedCount = 0;

        // For shop rows, the price is the positive row price or else the template price, and the
        // owned count comes from the inventory by template.
        if (itemObj instanceof NetworkHelper.NpcShopItemInfo) {
            NetworkHelper.NpcShopItemInfo si = (NetworkHelper.NpcShopItemInfo) itemObj;
            template = screen.game.itemTemplates.get(si.itemTemplateId);
            price = (si.price > 0) ? si.price : (template != null ? template.price : 0);
            ownedCount = screen.countInventoryItemByTemplateId(si.itemTemplateId);
        } else if (itemObj instanceof NetworkHelper.ItemInfo) {
            NetworkHelper.ItemInfo ii = (NetworkHelper.ItemInfo) itemObj;
            template = screen.game.itemTemplates.get(ii.templateId);
            qty = ii.count;
            price = (template != null) ? template.price : 0;
            ownedCount = ii.count;
        } else if (itemObj instanceof NetworkHelper.NpcVaultItemInfo) {
            NetworkHelper.NpcVaultItemInfo vi = (NetworkHelper.NpcVaultItemInfo) itemObj;
            template = screen.game.itemTemplates.get(vi.templateId);
            qty = vi.count;
            price = 0; // no price for bank items
            // For vault items, the owned count is what the player carries, not the size of the
            // vault stack.
            ownedCount = screen.countInventoryItemByTemplateId(vi.templateId);
        }

        // An unknown template, or an object of another type, draws nothing, not even the buttons.
        if (template == null) return;

        // Slot do item à esquerda com frame por rarity
        float slotS = 72;
        float slotX = ox + 50;
        // The slot is centred vertically on the card's midline, y - h/2.
        float slotY = y - h / 2 - slotS / 2;
        Texture slotTex = screen.getSlotTextureForRarity(template.rarity);
        screen.game.batch.draw(slotTex, slotX, slotY, slotS, slotS);
        TextureRegion iconRegion = screen.game.getItemTexture(template.icon);
        if (iconRegion == null && screen.invIcons.containsKey(template.icon)) {
            iconRegion = Regions.of(screen.invIcons.get(template.icon));
        }
        if (iconRegion != null) {
            float iconPad = 8;
            float iconY = slotY + iconPad;
            float iconS = slotS - iconPad * 2;
            screen.drawItemTexture(iconRegion, template, slotX + iconPad, iconY, iconS, iconS);
        }

        // Nome e detalhes do item à direita
        float textX = slotX + slotS + 24;
        // The name's top is 4 units below the slot's top edge.
        float nameY = slotY + slotS - 4;

        font.getData().setScale(1.45f);
        String itName = template.name != null ? template.name : "Item #" + template.id;
        layout.setText(font, itName);
        screen.drawItemNameWithRarity(font, itName, template.rarity, textX, nameY, layout.height);

        // Tipo || Rarity em maiúsculo
        String category = template.slot != null && template.slot != NetworkHelper.SlotType.NONE
            ? template.slot.name() : (template.type != null ? template.type : "ITEM");
        // The category is the equipment slot name when set and not NONE, else the item type, else
        // ITEM; both parts are mapped by g2Kind and g2Rarity and upper-cased.
        String typeRarityS = MainGameScreen.g2Kind(category).toUpperCase() + "  |  " + MainGameScreen.g2Rarity(template.rarity).toUpperCase();
        float line2Y = nameY - 26;
        font.getData().setScale(1.1f);
        font.setColor(com.badlogic.gdx.graphics.Color.LIGHT_GRAY);
        font.draw(screen.game.batch, typeRarityS, textX, line2Y);

        // Own / Price line
        String priceS = T.f("game2.own", ownedCount);
        // Hide price in vault mode
        if (!"VAULT_WITHDRAW".equals(mode) && !"VAULT_DEPOSIT".equals(mode)) {
            // The price is grouped with Locale.US whatever the device locale, so 12500 shows as
            // 12,500.
            priceS += "   |   " + T.f("game2.price_gold", String.format(Locale.US, "%,d", price));
        }
        float line3Y = line2Y - 24;
        font.setColor(com.badlogic.gdx.graphics.Color.valueOf("ffd700ff"));
        font.draw(screen.game.batch, priceS, textX, line3Y);
        font.setColor(Color.WHITE);

        // Botão Buy/Sell à direita (dentro do card)
        float actionBtnW = 125;
        float actionBtnH = 42;
        float actionBtnX = ox + pw - actionBtnW - 50;   // padding igual à esquerda
        float buyBtnY = y - h / 2 + 6;                  // botão acima da linha central
        float cancelBtnY = y - h / 2 - actionBtnH - 6;  // botão de voltar abaixo da linha central
        // BUY is the default, so any mode other than SELL and the two vault modes shows the buy
        // label.
        String actionLabel = T.t("game2.buy_upper");
        if ("SELL".equals(mode)) actionLabel = T.t("game2.sell_upper");
        else if ("VAULT_WITHDRAW".equals(mode)) actionLabel = T.t("game2.withdraw");
        else if ("VAULT_DEPOSIT".equals(mode)) actionLabel = T.t("game2.deposit");

        // The action button starts 6 above the midline and the cancel button ends 6 below it; the
        // click handlers compute the same boxes from contentTop.
        if (screen.texGreenBtn != null) screen.texGreenBtn.draw(screen.game.batch, actionBtnX, buyBtnY, actionBtnW, actionBtnH);
        font.getData().setScale(1.2f);
        layout.setText(font, actionLabel);
        font.draw(screen.game.batch, actionLabel, actionBtnX + (actionBtnW - layout.width) / 2, buyBtnY + actionBtnH / 2 + layout.height / 2);

        // Botão Voltar abaixo do botão de compra/venda
        if (screen.texRedBtn != null) screen.texRedBtn.draw(screen.game.batch, actionBtnX, cancelBtnY, actionBtnW, actionBtnH);
        layout.setText(font, T.t("game2.cancel"));
        font.draw(screen.game.batch, T.t("game2.cancel"), actionBtnX + (actionBtnW - layout.width) / 2, cancelBtnY + actionBtnH / 2 + layout.height / 2);
    }

    /**
     * Older 8x2 grid of the given shop rows, drawn as passed in, with the selection shown by
     * object identity and a pager below.
     */
    public void renderNpcShopGrid(float ox, float oy, float pw, float gridTopY, List<NetworkHelper.NpcShopItemInfo> items) {
        BitmapFont font = UISkin.getSkin().getFont("menu-font");
        GlyphLayout layout = new GlyphLayout();

        // A null list is treated as empty and shows the empty notice.
        int count = items != null ? items.size() : 0;

        if (count == 0) {
            font.getData().setScale(1.2f);
            String emptyS = T.t("game2.shop_empty");
            layout.setText(font, emptyS);
            font.setColor(com.badlogic.gdx.graphics.Color.LIGHT_GRAY);
            font.draw(screen.game.batch, emptyS, ox + (pw - layout.width) / 2, gridTopY - 40);
            font.setColor(Color.WHITE);
            return;
        }

        int cols = 8;
        int rows = 2; // 16 items por página (2 linhas x 8 colunas)
        int perPage = cols * rows;
        // 16 items per page: 17 items give 2 pages.
        int totalPages = Math.max(1, (int) Math.ceil((float) count / perPage));
        // Clamps the shared page index to this list, upper bound first, as the other grids do.
        if (screen.npcItemPage >= totalPages) screen.npcItemPage = totalPages - 1;
        if (screen.npcItemPage < 0) screen.npcItemPage = 0;

        float slotSize = 64;
        float gap = 16;
        // The grid is 8 x 64 + 7 x 16 = 624 wide and centred, so it starts at ox + 148 in the 920
        // panel.
        float gridW = cols * slotSize + (cols - 1) * gap;
        float gridX = ox + (pw - gridW) / 2;
        float cellSpacing = slotSize + gap;

        int startIdx = screen.npcItemPage * perPage;
        int endIdx = Math.min(startIdx + perPage, count);

        for (int i = startIdx; i < endIdx; i++) {
            int localIdx = i - startIdx;
            int row = localIdx / cols;
            int col = localIdx % cols;
            float sx = gridX + col * cellSpacing;
            // Rows step down from gridTopY by 80 units each.
            float sy = gridTopY - row * cellSpacing - slotSize;

            NetworkHelper.NpcShopItemInfo si = items.get(i);

            // Resolver template para pegar raridade e ícone
            NetworkHelper.ItemTemplate template = null;
            if (si != null) {
                template = screen.game.itemTemplates.get(si.itemTemplateId);
            }

            // Slot de inventário com frame por raridade
            Texture slotTex = screen.getSlotTextureForRarity(template != null ? template.rarity : null);
            // A null row or an unknown template still gets a frame, chosen with a null rarity.
            screen.game.batch.draw(slotTex, sx, sy, slotSize, slotSize);

            // Overlay do item selecionado (somente quando há um item válido nesse slot)
            if (si != null && screen.npcSelectedItem == si) {
                // Selection compares object references, so it holds only while
                // currentNpcData.items keeps the same row objects.
                if (screen.slotActiveTex != null) {
                    screen.slotActiveTex.draw(screen.game.batch, sx - 3, sy - 3, slotSize + 6, slotSize + 6);
                } else {
                    // Without the active nine-patch, a 3-unit yellow border is drawn from four
                    // strips of the white pixel.
                    screen.game.batch.setColor(com.badlogic.gdx.graphics.Color.YELLOW);
                    screen.game.batch.draw(screen.whitePixel, sx, sy, slotSize, 3);
                    screen.game.batch.draw(screen.whitePixel, sx, sy + slotSize - 3, slotSize, 3);
                    screen.game.batch.draw(screen.whitePixel, sx, sy, 3, slotSize);
                    screen.game.batch.draw(screen.whitePixel, sx + slotSize - 3, sy, 3, slotSize);
                    screen.game.batch.setColor(Color.WHITE);
                }
            }

            // Ícone do item
            if (template != null) {
                TextureRegion iconRegion = screen.game.getItemTexture(template.icon);
                if (iconRegion == null && screen.invIcons.containsKey(template.icon)) {
                    iconRegion = Regions.of(screen.invIcons.get(template.icon));
                }
                if (iconRegion != null) {
                    float pad = 7;
                    screen.drawItemTexture(iconRegion, template, sx + pad, sy + pad, slotSize - pad * 2, slotSize - pad * 2);
                }
            }
        }

        // Paginação abaixo do grid
        float pageLineY = gridTopY - rows * cellSpacing - 24;
        // The pager's bottom is 24 below the second row: gridTopY - 160 - 24.
        renderNpcPagination(ox, oy, pw, pageLineY, screen.npcItemPage, totalPages);
    }

    /**
     * Older sell-tab grid: the player's unequipped items in inventory order, with stack counts
     * above 1 shown.
     */
    public void renderPlayerInventoryGrid(float ox, float oy, float pw, float gridTopY) {
        // Coletar apenas items não equipados
        java.util.List<NetworkHelper.ItemInfo> unequipped = new java.util.ArrayList<>();
        if (screen.charInfo != null && screen.charInfo.inventory != null) {
            for (NetworkHelper.ItemInfo item : screen.charInfo.inventory) {
                // Equipped items are left out so they cannot be chosen for sale here.
                if (!screen.isEquipped(item.id)) {
                    unequipped.add(item);
                }
            }
        }
        int count = unequipped.size();

        // With nothing to sell, only the notice is drawn and no pager appears.
        if (count == 0) {
            BitmapFont font = UISkin.getSkin().getFont("menu-font");
            GlyphLayout layout = new GlyphLayout();
            font.getData().setScale(1.2f);
            String emptyS = T.t("game2.no_sellable");
            layout.setText(font, emptyS);
            font.setColor(com.badlogic.gdx.graphics.Color.LIGHT_GRAY);
            font.draw(screen.game.batch, emptyS, ox + (pw - layout.width) / 2, gridTopY - 40);
            font.setColor(Color.WHITE);
            return;
        }

        int cols = 8;
        int rows = 2;
        int perPage = cols * rows;
        int totalPages = Math.max(1, (int) Math.ceil((float) count / perPage));
        if (screen.npcItemPage >= totalPages) screen.npcItemPage = totalPages - 1;
        if (screen.npcItemPage < 0) screen.npcItemPage = 0;

        float slotSize = 64;
        float gap = 16;
        float gridW = cols * slotSize + (cols - 1) * gap;
        float gridX = ox + (pw - gridW) / 2;
        float cellSpacing = slotSize + gap;

        int startIdx = screen.npcItemPage * perPage;
        int endIdx = Math.min(startIdx + perPage, count);

        BitmapFont font = UISkin.getSkin().getFont("menu-font");
        GlyphLayout layout = new GlyphLayout();

        for (int i = startIdx; i < endIdx; i++) {
            int localIdx = i - startIdx;
            int row = localIdx / cols;
            int col = localIdx % cols;
            float sx = gridX + col * cellSpacing;
            float sy = gridTopY - row * cellSpacing - slotSize;

            NetworkHelper.ItemInfo ii = unequipped.get(i);
            NetworkHelper.ItemTemplate template = ii != null ? screen.game.itemTemplates.get(ii.templateId) : null;

            Texture slotTex = screen.getSlotTextureForRarity(template != null ? template.rarity : null);
            screen.game.batch.draw(slotTex, sx, sy, slotSize, slotSize);

            // The selection is matched by identity with the inventory object, as in the shop grid.
            if (ii != null && screen.npcSelectedItem == ii) {
                if (screen.slotActiveTex != null) {
                    screen.slotActiveTex.draw(screen.game.batch, sx - 3, sy - 3, slotSize + 6, slotSize + 6);
                } else {
                    screen.game.batch.setColor(com.badlogic.gdx.graphics.Color.YELLOW);
                    screen.game.batch.draw(screen.whitePixel, sx, sy, slotSize, 3);
                    screen.game.batch.draw(screen.whitePixel, sx, sy + slotSize - 3, slotSize, 3);
                    screen.game.batch.draw(screen.whitePixel, sx, sy, 3, slotSize);
                    screen.game.batch.draw(screen.whitePixel, sx + slotSize - 3, sy, 3, slotSize);
                    screen.game.batch.setColor(Color.WHITE);
                }
            }

            if (template != null) {
                TextureRegion iconRegion = screen.game.getItemTexture(template.icon);
                if (iconRegion == null && screen.invIcons.containsKey(template.icon)) {
                    iconRegion = Regions.of(screen.invIcons.get(template.icon));
                }
                if (iconRegion != null) {
                    float pad = 7;
                    screen.drawItemTexture(iconRegion, template, sx + pad, sy + pad, slotSize - pad * 2, slotSize - pad * 2);
                }
                // Stacks of 1 show no count.
                if (ii.count > 1) {
                    font.getData().setScale(1.05f);
                    String cs = String.valueOf(ii.count);
                    layout.setText(font, cs);
                    font.draw(screen.game.batch, cs, sx + slotSize - layout.width - 4, sy + layout.height + 4);
                }
            }
        }

        // Paginação abaixo do grid
        float pageLineY = gridTopY - rows * cellSpacing - 24;
        // Same pager position as the shop grid, so both tabs share the pager geometry.
        renderNpcPagination(ox, oy, pw, pageLineY, screen.npcItemPage, totalPages);
    }

    /**
     * Draws "<  page / total  >" with its bottom at y. No state is kept here;
     * handleNpcPaginationClick rebuilds the same geometry.
     */
    public void renderNpcPagination(float ox, float oy, float pw, float y, int page, int totalPages) {
        if (totalPages <= 1) return;

        BitmapFont font = UISkin.getSkin().getFont("menu-font");
        GlyphLayout layout = new GlyphLayout();
        String pageText = (page + 1) + " / " + totalPages;
        font.getData().setScale(1.05f);
        layout.setText(font, pageText);

        float btnSize = 28;
        // Width is button, 18 gap, label, 18 gap, button: a 40-wide label gives 28 + 18 + 40 + 18
        // + 28 = 132.
        float totalW = btnSize + 18 + layout.width + 18 + btnSize;
        float startX = ox + (pw - totalW) / 2;

        if (screen.texButtonStats != null) screen.texButtonStats.draw(screen.game.batch, startX, y, btnSize, btnSize);
        // Arrow glyphs sit 8 units in and 20 up from each button's corner, with the label at the
        // same height.
        font.draw(screen.game.batch, "<", startX + 8, y + 20);

        float textX = startX + btnSize + 18;
        font.draw(screen.game.batch, pageText, textX, y + 20);

        float rightBtnX = textX + layout.width + 18;
        if (screen.texButtonStats != null) screen.texButtonStats.draw(screen.game.batch, rightBtnX, y, btnSize, btnSize);
        font.draw(screen.game.batch, ">", rightBtnX + 8, y + 20);
    }

    /**
     * Routes a click for the NPC window along the same type checks as render; returns false only
     * when no NPC data is loaded.
     */
    public boolean handleNpcWindowClick(Vector3 touchPos) {
        if (screen.currentNpcData == null || screen.currentNpcData.npc == null) return false;
        NetworkHelper.NpcInfo npc = screen.currentNpcData.npc;

        // A missing type is treated as SUPPLIES, as in render().
        String type = npc.type != null ? npc.type.toUpperCase() : "SUPPLIES";

        // Close button (top-right) - shared by all Rucoy-type NPC windows
        if (touchPos.x >= 1200 && touchPos.x <= 1270 && touchPos.y >= 650 && touchPos.y <= 720) {
            // The 70x70 area at the top right matches the back icon drawn by both layouts and
            // closes the window for every type.
            close();
            return true;
        }

        // The full-screen types hand off to their own handlers and return their result.
        if ("SUPPLIES".equalsIgnoreCase(type)) {
            return handleSuppliesRucoyClick(touchPos);
        }
        if ("VAULT".equalsIgnoreCase(type)) {
            return screen.vaultPanel.handleRucoyClick(touchPos);
        }
        if ("GEAR".equalsIgnoreCase(type)) {
            return handleGearRucoyClick(touchPos);
        }

        // Clique fora da janela sem botao fecha
        float ox = 180;
        float oy = 55;
        float pw = 920;
        float ph = 610;
        // For other types, a click outside the 920x610 panel closes the window.
        if (touchPos.x < ox || touchPos.x > ox + pw || touchPos.y < oy || touchPos.y > oy + ph) {
            close();
            return true;
        }

        // lineY dinâmico baseado no tamanho real da fonte do nome
        BitmapFont skinFont = UISkin.getSkin().getFont("menu-font");
        // Recomputes the name divider exactly as render() does, at scale 1.5, then restores scale
        // 1, so the content hit boxes line up with what was drawn.
        skinFont.getData().setScale(1.5f);
        GlyphLayout nl = new GlyphLayout();
        nl.setText(skinFont, npc.name != null ? npc.name : "NPC");
        float lineY = 573 - nl.height - 14;
        skinFont.getData().setScale(1.0f);

        // SUPPLIES
        if ("SUPPLIES".equalsIgnoreCase(type)) {
            return handleSuppliesWindowClick(touchPos, ox, oy, pw, ph, lineY);
        }

        // GEAR
        if ("GEAR".equalsIgnoreCase(type)) {
            return handleGearWindowClick(touchPos, ox, oy, pw, ph, lineY);
        }

        // VAULT
        if ("VAULT".equalsIgnoreCase(type)) {
            return screen.vaultPanel.handleWindowClick(touchPos, ox, oy, pw, ph, lineY);
        }

        return true;
    }

    /**
     * Older supplies clicks: with a selection, the card's Buy and Cancel buttons; without one, the
     * three fixed boxes; then the shop grid and its pager.
     */
    public boolean handleSuppliesWindowClick(Vector3 touchPos, float ox, float oy, float pw, float ph, float lineY) {
        float contentTop = lineY - 14;

        // Detalhes do item selecionado: botões Buy/Back
        if (screen.npcSelectedItem != null) {
            // These boxes mirror renderSelectedItemDetails with h = 140, whose midline is
            // contentTop - 70.
            float actionBtnW = 125;
            float actionBtnH = 42;
            float actionBtnX = ox + pw - actionBtnW - 50;   // padding igual à esquerda
            float buyBtnY = contentTop - 70 + 6;            // botão de compra acima da linha central
            float cancelBtnY = contentTop - 70 - actionBtnH - 6; // botão de voltar abaixo

            // Click Buy
            if (touchPos.x >= actionBtnX && touchPos.x <= actionBtnX + actionBtnW &&
                touchPos.y >= buyBtnY && touchPos.y <= buyBtnY + actionBtnH) {
                // Buy sends one unit straight to the server without the transfer popup, and keeps
                // the selection so that repeated taps buy again.
                if (screen.npcSelectedItem instanceof NetworkHelper.NpcShopItemInfo) {
                    NetworkHelper.NpcShopItemInfo it = (NetworkHelper.NpcShopItemInfo) screen.npcSelectedItem;
                    NetworkHelper.NpcBuyPacket pkt = new NetworkHelper.NpcBuyPacket();
                    pkt.npcId = screen.currentNpcData.npc.id;
                    pkt.templateId = it.itemTemplateId;
                    pkt.amount = 1;
                    screen.game.client.sendTCP(pkt);
                    Gdx.app.log("NPC", "Comprando template: " + it.itemTemplateId);
                }
                return true;
            }

            // Click Back
            if (touchPos.x >= actionBtnX && touchPos.x <= actionBtnX + actionBtnW &&
                touchPos.y >= cancelBtnY && touchPos.y <= cancelBtnY + actionBtnH) {
                // Cancel only clears the selection; the window stays open.
                screen.npcSelectedItem = null;
                return true;
            }
        } else {
            // Clique nos 3 itens fixos
            float boxW = 64;
            float gap = 85;
            float totalW = boxW * 3 + gap * 2;
            float startX = ox + (pw - totalW) / 2;
            // Same box geometry as the fixed boxes in renderSuppliesNpcWindow.
            float startY = contentTop - 70 - 32 + 12;

            // Verificar clique em cada slot
            for (int idx = 0; idx < 3; idx++) {
                float sx = startX + idx * (boxW + gap);
                if (touchPos.x >= sx && touchPos.x <= sx + boxW && touchPos.y >= startY && touchPos.y <= startY + boxW) {
                    // Achar o template correspondente no npcShopItems
                    if (screen.currentNpcData.items != null) {
                        // Picks the first row in list order whose lower-cased template name
                        // contains the box's keywords; the arrow box also accepts template 12.
                        for (NetworkHelper.NpcShopItemInfo it : screen.currentNpcData.items) {
                            NetworkHelper.ItemTemplate t = screen.game.itemTemplates.get(it.itemTemplateId);
                            if (t == null) continue;
                            String name = t.name != null ? t.name.toLowerCase() : "";
                            if (idx == 0 && (name.contains("health") || name.contains("hp") || name.contains("pocao de vida"))) {
                                screen.npcSelectedItem = it;
                                return true;
                            }
                            if (idx == 1 && (name.contains("mana") || name.contains("mp") || name.contains("pocao de mana"))) {
                                screen.npcSelectedItem = it;
                                return true;
                            }
                            if (idx == 2 && (t.id == 12 || name.contains("arrow") || name.contains("flecha"))) {
                                screen.npcSelectedItem = it;
                                return true;
                            }
                        }
                    }
                    // A box click is consumed even when no row matched.
                    return true;
                }
            }
        }

        // Clique no grid normal
        float shopGridY = contentTop - 140 - 14 - 18;
        // The grid top, contentTop - 172, matches the renderer's separator at contentTop - 154
        // less 18. Card clicks that miss both buttons fall through to this test.
        handleShopGridClick(touchPos, ox, pw, shopGridY, screen.currentNpcData.items);
        return true;
    }

    /**
     * Older gear clicks: the tab row, then the selected item's card, then the grid for the active
     * tab.
     */
    public boolean handleGearWindowClick(Vector3 touchPos, float ox, float oy, float pw, float ph, float lineY) {
        float btnW = 140;
        float btnH = 38;
        float gap = 20;
        float totalBtnW = btnW * 2 + gap;
        float startBtnX = ox + (pw - totalBtnW) / 2;
        float btnY = lineY - 14 - btnH;

        // Click Buy tab
        if (touchPos.y >= btnY && touchPos.y <= btnY + btnH) {
            if (touchPos.x >= startBtnX && touchPos.x <= startBtnX + btnW) {
                // A tab change resets the selection and the page, as in the full-screen handler.
                screen.npcSelectedTab = 0;
                screen.npcSelectedItem = null;
                screen.npcItemPage = 0;
                return true;
            }
            // Click Sell tab
            float sellBtnX = startBtnX + btnW + gap;
            if (touchPos.x >= sellBtnX && touchPos.x <= sellBtnX + btnW) {
                screen.npcSelectedTab = 1;
                screen.npcSelectedItem = null;
                screen.npcItemPage = 0;
                return true;
            }
        }

        float contentTop = btnY - 14;

        // Detalhes do item selecionado: botões Buy/Back ou Sell
        if (screen.npcSelectedItem != null) {
            // 67.5 is half of the 135-unit card height used by renderGearNpcWindow.
            float actionBtnW = 125;
            float actionBtnH = 42;
            float actionBtnX = ox + pw - actionBtnW - 50;   // padding igual à esquerda
            float buyBtnY = contentTop - 67.5f + 6;         // botão de ação acima da linha central
            float cancelBtnY = contentTop - 67.5f - actionBtnH - 6; // botão de voltar abaixo

            // Click Buy / Sell
            if (touchPos.x >= actionBtnX && touchPos.x <= actionBtnX + actionBtnW &&
                touchPos.y >= buyBtnY && touchPos.y <= buyBtnY + actionBtnH) {
                // The action depends on the tab and on the selected object's type. A mismatch,
                // such as a shop row on the sell tab, sends nothing but still consumes the click.
                if (screen.npcSelectedTab == 0 && screen.npcSelectedItem instanceof NetworkHelper.NpcShopItemInfo) {
                    NetworkHelper.NpcShopItemInfo it = (NetworkHelper.NpcShopItemInfo) screen.npcSelectedItem;
                    NetworkHelper.NpcBuyPacket pkt = new NetworkHelper.NpcBuyPacket();
                    pkt.npcId = screen.currentNpcData.npc.id;
                    pkt.templateId = it.itemTemplateId;
                    pkt.amount = 1;
                    screen.game.client.sendTCP(pkt);
                } else if (screen.npcSelectedTab == 1 && screen.npcSelectedItem instanceof NetworkHelper.ItemInfo) {
                    NetworkHelper.ItemInfo it = (NetworkHelper.ItemInfo) screen.npcSelectedItem;
                    NetworkHelper.NpcSellPacket pkt = new NetworkHelper.NpcSellPacket();
                    pkt.npcId = screen.currentNpcData.npc.id;
                    // A sale is identified by the player's item instance id, one unit per tap.
                    pkt.playerItemInstanceId = it.id;
                    pkt.amount = 1;
                    screen.game.client.sendTCP(pkt);
                    // The selection is cleared after a sale, but kept after a buy.
                    screen.npcSelectedItem = null;
                }
                return true;
            }

            // Click Back
            if (touchPos.x >= actionBtnX && touchPos.x <= actionBtnX + actionBtnW &&
                touchPos.y >= cancelBtnY && touchPos.y <= cancelBtnY + actionBtnH) {
                screen.npcSelectedItem = null;
                return true;
            }
        }

        // contentTop - 167 is the separator at contentTop - 149 less 18, as in the renderer.
        float shopGridY = contentTop - 135 - 14 - 18;
        // Clique no grid (escolher item / click item)
        if (screen.npcSelectedTab == 0) {
            handleShopGridClick(touchPos, ox, pw, shopGridY, screen.currentNpcData.items);
        } else {
            handleInventoryGridClick(touchPos, ox, pw, shopGridY);
        }
        return true;
    }

    /**
     * Hit-tests the older shop grid with the renderer's geometry; a cell click selects its row,
     * and any other click goes to the pager.
     */
    public void handleShopGridClick(Vector3 touchPos, float ox, float pw, float gridTopY, List<NetworkHelper.NpcShopItemInfo> items) {
        int count = items != null ? items.size() : 0;
        if (count == 0) return;

        int cols = 8;
        int rows = 2;
        int perPage = cols * rows;
        // The page count here only feeds the pager; the page index is not clamped and relies on
        // the last render.
        int totalPages = Math.max(1, (int) Math.ceil((float) count / perPage));

        float slotSize = 64;
        float gap = 16;
        float gridW = cols * slotSize + (cols - 1) * gap;
        float gridX = ox + (pw - gridW) / 2;
        float cellSpacing = slotSize + gap;

        int startIdx = screen.npcItemPage * perPage;
        int endIdx = Math.min(startIdx + perPage, count);

        for (int i = startIdx; i < endIdx; i++) {
            int localIdx = i - startIdx;
            int row = localIdx / cols;
            int col = localIdx % cols;
            float sx = gridX + col * cellSpacing;
            float sy = gridTopY - row * cellSpacing - slotSize;

            // The first cell containing the point wins and ends the method, so the pager is not
            // tested.
            if (touchPos.x >= sx && touchPos.x <= sx + slotSize && touchPos.y >= sy && touchPos.y <= sy + slotSize) {
                if (i < count) {
                    screen.npcSelectedItem = items.get(i);
                }
                return;
            }
        }

        // Clique nos botões de paginação
        float pageLineY = gridTopY - rows * cellSpacing - 24;
        handleNpcPaginationClick(touchPos, ox, pw, pageLineY, totalPages);
    }

    /**
     * Same as handleShopGridClick, but over the unequipped inventory list, rebuilt with the
     * renderer's filter so that indexes agree.
     */
    public void handleInventoryGridClick(Vector3 touchPos, float ox, float pw, float gridTopY) {
        java.util.List<NetworkHelper.ItemInfo> unequipped = new java.util.ArrayList<>();
        if (screen.charInfo != null && screen.charInfo.inventory != null) {
            for (NetworkHelper.ItemInfo item : screen.charInfo.inventory) {
                if (!screen.isEquipped(item.id)) unequipped.add(item);
            }
        }
        int count = unequipped.size();
        if (count == 0) return;

        int cols = 8;
        int rows = 2;
        int perPage = cols * rows;
        int totalPages = Math.max(1, (int) Math.ceil((float) count / perPage));

        float slotSize = 64;
        float gap = 16;
        float gridW = cols * slotSize + (cols - 1) * gap;
        float gridX = ox + (pw - gridW) / 2;
        float cellSpacing = slotSize + gap;

        int startIdx = screen.npcItemPage * perPage;
        int endIdx = Math.min(startIdx + perPage, count);

        for (int i = startIdx; i < endIdx; i++) {
            int localIdx = i - startIdx;
            int row = localIdx / cols;
            int col = localIdx % cols;
            float sx = gridX + col * cellSpacing;
            float sy = gridTopY - row * cellSpacing - slotSize;

            if (touchPos.x >= sx && touchPos.x <= sx + slotSize && touchPos.y >= sy && touchPos.y <= sy + slotSize) {
                if (i < count) screen.npcSelectedItem = unequipped.get(i);
                return;
            }
        }

        // Clique nos botões de paginação
        float pageLineY = gridTopY - rows * cellSpacing - 24;
        handleNpcPaginationClick(touchPos, ox, pw, pageLineY, totalPages);
    }

    /**
     * Steps npcItemPage within 0 to totalPages - 1; a click on a button at the end of that range
     * changes nothing.
     */
    public void handleNpcPaginationClick(Vector3 touchPos, float ox, float pw, float y, int totalPages) {
        if (totalPages <= 1) return;

        BitmapFont font = UISkin.getSkin().getFont("menu-font");
        GlyphLayout layout = new GlyphLayout();
        String pageText = (screen.npcItemPage + 1) + " / " + totalPages;
        // The pager is measured at scale 1.05, with 28-unit buttons and 18-unit gaps, as drawn by
        // renderNpcPagination(). The shared font is set back to scale 1 afterwards.
        font.getData().setScale(1.05f);
        layout.setText(font, pageText);
        font.getData().setScale(1.0f);

        float btnSize = 28;
        float totalW = btnSize + 18 + layout.width + 18 + btnSize;
        float startX = ox + (pw - totalW) / 2;

        // Botão esquerda
        if (touchPos.x >= startX && touchPos.x <= startX + btnSize && touchPos.y >= y && touchPos.y <= y + btnSize) {
            if (screen.npcItemPage > 0) screen.npcItemPage--;
            return;
        }

        // Botão direita
        float rightBtnX = startX + btnSize + 18 + layout.width + 18;
        if (touchPos.x >= rightBtnX && touchPos.x <= rightBtnX + btnSize && touchPos.y >= y && touchPos.y <= y + btnSize) {
            if (screen.npcItemPage < totalPages - 1) screen.npcItemPage++;
            return;
        }
    }

}
