/*
 * Draws and drives the wardrobe page of the main game screen. The left side shows a character
 * preview. The right side shows either a 12×6 dye palette for four colour slots, or a grid of
 * owned outfit parts that fit the class being viewed. render() and handleClick() build the same
 * rectangles from the layout constants and the owClassRect/owSwatchRect/owFilters/owTiles helpers,
 * so hit tests line up with what was drawn. Palette clicks go through pickOutfitColor, which
 * updates the per-class arrays, the character info, local preferences and the server; equip clicks
 * go through toggleOutfitPart. initColors fills the colour arrays, which start as empty strings,
 * once character info exists; syncWithCharInfo later refreshes them. Part icons are loaded,
 * cropped to their opaque area and centred on their centroid, and each of these stages is cached
 * by key.
 */
package com.renrarel.client.screens;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector3;
import com.renrarel.client.assets.AssetIndex;
import com.renrarel.client.assets.AssetStore;
import com.renrarel.client.entities.MobManager;
import com.renrarel.client.entities.PlayerColorShader;
import com.renrarel.client.entities.PlayerRenderer;
import com.renrarel.client.i18n.T;
import com.renrarel.client.ui.UISkin;
import com.renrarel.shared.NetworkHelper;
import com.renrarel.shared.models.MobInfo;
import com.renrarel.shared.models.OutfitPartInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Paper-doll wardrobe page: the live character preview with the selected
 * class's colours, a four-colour dye palette with one colour per body part,
 * and the rarity-coloured grid of owned outfit parts.
 *
 * <p>Holds the wardrobe state (selected body part, current dye row and column,
 * cached part icons) and the per-class colour getters used by the rest of the
 * game. Colour and equip changes are written to {@code charInfo} and
 * {@code ownedOutfits} and sent over the {@code client}.
 */
public class OutfitPanel {
    /**
     * Layout in UI units with y growing upward, since rows are placed by subtracting from top
     * edges: the window spans x 160 to 1120 and y 75 to 565, and every other rectangle is derived
     * from these.
     */
    private static final float OW_X = 160, OW_Y = 75, OW_W = 960, OW_H = 490;
    /**
     * OW_TOP is the window's top edge (75 + 490 = 565); the content boxes are 358 tall (490 −
     * 132), running from OW_CY = 95 up to OW_CT = 453.
     */
    private static final float OW_TOP = OW_Y + OW_H, OW_CW = 598, OW_CH = OW_H - 132;
    private static final float OW_CY = OW_Y + 20, OW_CT = OW_CY + OW_CH;
    private static final float OW_LX = 182, OW_LY = OW_CY, OW_LW = 300, OW_LH = 408;
    /**
     * The right content box starts 20 units after the 300-wide left box (160 + 20 + 300 + 20 =
     * 500) and, at 598 wide, ends at x 1098.
     */
    private static final float OW_RX = OW_X + 20 + OW_LW + 20, OW_RW = OW_CW;
    private static final float OW_STAGE_X = OW_LX + 10, OW_STAGE_Y = OW_LY + 148, OW_STAGE_W = OW_LW - 20, OW_STAGE_H = 250;
    /**
     * Class buttons are 96 wide on a 104 pitch, so the third one starts at 794 + 208 = 1002 and
     * ends at 1098, flush with the right box.
     */
    private static final float OW_CLS_X = OW_RX + 294, OW_CLS_Y = OW_TOP - 41, OW_CLS_W = 96, OW_CLS_H = 30;
    /**
     * The equip button (x 928) and the unlock button (x 898, 180 wide) both end at x 1078, 20
     * units inside the right box.
     */
    private static final float OW_EQUIP_X = OW_RX + OW_RW - 170, OW_EQUIP_Y = OW_CY + 22, OW_EQUIP_W = 150, OW_EQUIP_H = 42;
    private static final float OW_UNLOCK_X = OW_EQUIP_X - 30, OW_UNLOCK_Y = OW_CY + 16, OW_UNLOCK_W = 180, OW_UNLOCK_H = 42;
    private static final float OW_TAB_Y = OW_TOP - 102, OW_TAB_W = 150, OW_TAB_H = 40;
    /**
     * Four slot buttons sit at y 379 on a 142 pitch (132 + 10); six swatch rows of 22.333334 with
     * five 6-unit gaps take 164 units of height.
     */
    private static final float OW_PART_Y = OW_TOP - 186, OW_PART_W = 132, OW_PART_H = 38, OW_SW_W = 41, OW_SW_H = 22.333334f, OW_SW_GAP = 6;
    /**
     * The palette hangs down from y 339, wardrobe tiles are laid out downward from OW_GRID_Y0 =
     * 395, and no tile is placed below y 187, where the details strip begins.
     */
    private static final float OW_GRID_TOP = OW_CT - 114, OW_GRID_BOTTOM = OW_CY + 92, OW_GRID_Y0 = OW_GRID_TOP + 56;
    /**
     * Each wardrobe card is a 78-unit square over a 20-unit name strip, with 9 units between
     * cards.
     */
    private static final float OW_TILE = 78, OW_TILE_GAP = 9, OW_TILE_LABEL = 20;
    private static final float OW_PAD = 20, OW_ARROW_Y = OW_Y + 275, OW_ARROW = 36;
    /**
     * OW_TYPES and OW_TYPE_NAMES are parallel arrays: index i of one pairs with index i of the
     * other, and their order is also the order of the filter chips.
     */
    private static final String[] OW_TYPES = {"HEAD", "BODY", "SWORD", "SHIELD", "WAND", "BOW", "QUIVER"};
    private static final String[] OW_TYPE_NAMES = {
            "game2.ow.head", "game2.ow.body", "game2.ow.sword", "game2.ow.shield",
            "game2.ow.wand", "game2.ow.bow", "game2.ow.quiver"};

    /** Resolve a part-type id to its translated display name (falls back to the raw type). */
    private static String g2OwType(String partType) {
        // A null type yields an empty label instead of failing the lookup.
        if (partType == null)
            return "";
        // The match is case-insensitive; a type missing from OW_TYPES is handed to
        // MainGameScreen.iiTitle rather than translated.
        for (int i = 0; i < OW_TYPES.length; i++) {
            if (OW_TYPES[i].equalsIgnoreCase(partType))
                return T.t(OW_TYPE_NAMES[i]);
        }
        return MainGameScreen.iiTitle(partType);
    }
    /**
     * 12 palette columns are 11 hues plus one grey column; the 6 rows must match the six-entry
     * saturation and value tables in getPaletteColor.
     */
    private static final int PAL_COLS = 12, PAL_ROWS = 6;
    /**
     * Faint white outline shared by unselected boxes, filter chips and cards.
     */
    private static final Color OW_LINE = new Color(1, 1, 1, 0.12f);

    /**
     * Owning screen: supplies every drawing and hit-test helper, charInfo, and game (batch, prefs,
     * client, ownedOutfits).
     */
    final MainGameScreen screen;

    public OutfitPanel(MainGameScreen screen) {
        this.screen = screen;
    }

    // Outfit menu state
    int outfitSubTab = 0; // 0=Colors, 1=Outfits
    /**
     * The class buttons set one of KINA, MAGE or PALLY, and initColors sets normClass of the
     * character's class. pickOutfitColor and getOwnedOutfitsForSelectedClass compare against this
     * field exactly, so a value in another spelling set through the setter matches none of their
     * class branches.
     */
    String outfitSelectedClass = "KINA"; // Tracks which class is being viewed in UI

    public String getOutfitSelectedClass() {
        return outfitSelectedClass;
    }

    /**
     * Stores the value as given, without passing it through normClass.
     */
    public void setOutfitSelectedClass(String v) {
        outfitSelectedClass = v;
    }

    /**
     * Index 0–3 into the four-entry colour and row/column arrays; it picks which slot a palette
     * click changes.
     */
    int selectedOutfitPart = 0; // 0=Color1, 1=Color2, 2=Color3, 3=Color4

    // Per-class selection state
    final String[] kinaColors = { "", "", "", "" }, mageColors = { "", "", "", "" }, pallyColors = { "", "", "", "" };
    /**
     * Palette row and column last picked for each of the four slots of a class. -1 means the
     * slot's colour did not come from a palette click, and the swatch highlight then falls back to
     * comparing hex strings.
     */
    final int[] kinaR = { -1, -1, -1, -1 }, kinaC = { -1, -1, -1, -1 };
    final int[] mageR = { -1, -1, -1, -1 }, mageC = { -1, -1, -1, -1 };
    final int[] pallyR = { -1, -1, -1, -1 }, pallyC = { -1, -1, -1, -1 };

    /**
     * Index 0–3 into the front/back/left/right labels built in render; the arrow buttons step it
     * around modulo 4.
     */
    int previewPlayerDir = 0;

    /**
     * Returns the live array, not a copy, so writes made by pickOutfitColor or initColors are seen
     * by every caller. Any class that normClass does not turn into MAGE or PALLY gets the Kina
     * set.
     */
    public String[] getColorsForClass(String cls) {
        String c = screen.normClass(cls);
        if ("MAGE".equals(c))
            return mageColors;
        if ("PALLY".equals(c))
            return pallyColors;
        return kinaColors;
    }

    /**
     * Same class dispatch as getColorsForClass, returning the live row array for the class.
     */
    public int[] getSelectedRForClass(String cls) {
        String c = screen.normClass(cls);
        if ("MAGE".equals(c))
            return mageR;
        if ("PALLY".equals(c))
            return pallyR;
        return kinaR;
    }

    /**
     * Same dispatch again for the column array; the three getters must stay in step so that row,
     * column and hex refer to the same class.
     */
    public int[] getSelectedCForClass(String cls) {
        String c = screen.normClass(cls);
        if ("MAGE".equals(c))
            return mageC;
        if ("PALLY".equals(c))
            return pallyC;
        return kinaC;
    }

    // ===== Outfit menu — game2 paper-doll wardrobe =====
    // Character showcase on the left, colours / owned parts on the right.

    /** Class-select button rect for CLASSES[i]. */
    private float[] owClassRect(int i) {
        // For i = 2: x = 794 + 208 = 1002, y = 524, size 96 × 30.
        return new float[] { OW_CLS_X + i * 104, OW_CLS_Y, OW_CLS_W, OW_CLS_H };
    }

    /** Dye palette swatch rect (row 0 = brightest, col 11 = greys). */
    private float[] owSwatchRect(int row, int col) {
        // Columns sit on a 47-unit pitch (41 + 6) from x 520, so column 11 starts at 1037 and ends
        // at 1078.
        float sx = OW_RX + OW_PAD + col * (OW_SW_W + OW_SW_GAP);
        // Row tops step down from 339: row 0 covers y 316.67 to 339, and row 5 covers y 175 to
        // 197.33.
        return new float[] { sx, OW_GRID_TOP - (row + 1) * OW_SW_H - row * OW_SW_GAP, OW_SW_W, OW_SW_H };
    }

    /** Per-type filter chips for the class's owned parts, each with its count. */
    private List<Object[]> owFilters(List<OutfitPartInfo> owned) {
        // Each entry is {type id or null, label, x, width}; the null entry is the All chip, and
        // render and handleClick both take chip positions from this list.
        List<Object[]> f = new ArrayList<>();
        String allLab = T.f("game2.ow.all", owned.size());
        // Chip width is the label's text width at size 12 plus 30 units of padding.
        float allW = screen.uiTextW(allLab, 12) + 30;
        f.add(new Object[] { null, allLab, OW_RX + OW_PAD, allW });
        float x = OW_RX + OW_PAD + allW + 8;
        for (int i = 0; i < OW_TYPES.length; i++) {
            int n = 0;
            // Counting is case-insensitive, matching how parts are filtered in owTiles.
            for (OutfitPartInfo p : owned)
                if (OW_TYPES[i].equalsIgnoreCase(p.partType))
                    n++;
            // Types with no owned part get no chip, and x advances only for chips that are added,
            // so the row has no gaps.
            if (n == 0)
                continue;
            String lab = T.t(OW_TYPE_NAMES[i]) + "  " + n;
            float w = screen.uiTextW(lab, 12) + 30;
            f.add(new Object[] { OW_TYPES[i], lab, x, w });
            x += w + 8;
        }
        return f;
    }

    /** Grid tiles of [part, x, y] for the current type filter. */
    private List<Object[]> owTiles(List<OutfitPartInfo> owned) {
        List<Object[]> t = new ArrayList<>();
        // Column count from the usable width: (598 − 40 + 9) / (78 + 9) = 6.52, truncated to 6.
        // Math.max keeps it at least 1.
        int cols = Math.max(1, (int) ((OW_RW - OW_PAD * 2 + OW_TILE_GAP) / (OW_TILE + OW_TILE_GAP)));
        int idx = 0;
        for (OutfitPartInfo p : owned) {
            // A null filter means All; otherwise the part type must match the filter, ignoring
            // case.
            if (outfitFilter != null && !outfitFilter.equalsIgnoreCase(p.partType))
                continue;
            float tx = OW_RX + OW_PAD + (idx % cols) * (OW_TILE + OW_TILE_GAP);
            int row = idx / cols;
            // ty depends only on the row: row 0 gives 395 − 98 = 297, row 1 gives 395 − 196 − 9 =
            // 190, and row 2 would give 83.
            float ty = OW_GRID_Y0 - (row + 1) * (OW_TILE + OW_TILE_LABEL) - row * OW_TILE_GAP;
            // 83 is below 187, so the loop stops at the first tile of the third row: at most 12
            // parts are placed, and later ones are not drawn or clickable.
            if (ty < OW_GRID_BOTTOM)
                break;
            t.add(new Object[] { p, tx, ty });
            idx++;
        }
        return t;
    }

    /** The picked part, falling back to the equipped one, then the first. */
    private OutfitPartInfo owPicked(List<OutfitPartInfo> owned) {
        // First choice is the part clicked last; outfitPickedId is -1 after a class switch, so
        // this loop usually misses then.
        for (OutfitPartInfo p : owned)
            if (p.id == outfitPickedId)
                return p;
        // Next comes the first equipped part in list order, then the first owned part; an empty
        // list gives null, which render and handleClick both check.
        for (OutfitPartInfo p : owned)
            if (p.equipped)
                return p;
        return owned.isEmpty() ? null : owned.get(0);
    }

    /** Rarity → tint. */
    private static Color rarityColor(String rarity) {
        // A null or unrecognised rarity gets the muted tint, the same as common.
        if (rarity == null)
            return MainGameScreen.UI_MUTED;
        switch (rarity.toUpperCase()) {
            case "UNCOMMON":
                return new Color(0.36f, 0.85f, 0.42f, 1);
            case "RARE":
                return new Color(0.36f, 0.62f, 1, 1);
            case "EPIC":
                return new Color(0.78f, 0.49f, 1, 1);
            case "LEGENDARY":
                return new Color(1, 0.62f, 0.2f, 1);
            case "MYTHIC":
                return new Color(1, 0.32f, 0.32f, 1);
            default:
                return MainGameScreen.UI_MUTED; // common
        }
    }

    /**
     * Built lazily by outfitPedestal(), freed and cleared by dispose().
     */
    private Texture outfitPedestal;

    /**
     * Builds a 42×14 pixel-art pedestal once and caches it. Two ellipses are rasterised into a
     * colour grid, each filled pixel gets a dark outline on its empty four-neighbours, and then
     * the fills are drawn.
     */
    private Texture outfitPedestal() {
        if (outfitPedestal != null)
            return outfitPedestal;
        // cx = 19.5 centres the ellipses across 40 columns; the vertical radius is 4.5 rows.
        int W = 40, H = 12;
        int[][] pix = new int[H][W];
        double cx = (W - 1) / 2.0;
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++) {
                // top ≤ 1 means inside the lid ellipse centred on row 4.5. side is the same
                // ellipse shifted 3 rows down (Pixmap rows grow downward) and is used only below
                // row 4.5, leaving a side band under the lid.
                double top = ((x - cx) * (x - cx)) / (cx * cx) + ((y - 4.5) * (y - 4.5)) / (4.5 * 4.5);
                double side = ((x - cx) * (x - cx)) / (cx * cx) + ((y - 4.5 - 3) * (y - 4.5 - 3)) / (4.5 * 4.5);
                // Later checks override earlier ones: the rim band (0.78 < top ≤ 1) replaces lid
                // colour, and the hatch applies only deep inside the lid (top ≤ 0.45) on every
                // seventh diagonal.
                int c = 0;
                if (side <= 1 && y > 4.5)
                    c = 0x3A3F4AFF; // body
                if (top <= 1)
                    c = 0x6B7180FF; // lid
                if (top <= 1 && top > 0.78)
                    c = 0xD9A441FF; // rim
                if (top <= 0.45 && (x + y) % 7 == 0)
                    c = 0x7D8494FF; // lid hatch
                pix[y][x] = c;
            }
        // Two extra columns and rows give a 1-pixel margin, so outline pixels of edge cells
        // (neighbours at −1 or 40) land on 0 or 41 instead of outside the pixmap.
        Pixmap pm = new Pixmap(W + 2, H + 2, Pixmap.Format.RGBA8888);
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++) {
                if (pix[y][x] == 0)
                    continue;
                for (int[] dd : new int[][] { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } }) {
                    int nx = x + dd[0], ny = y + dd[1];
                    // A neighbour gets outline colour when it is out of the grid or empty; filled
                    // neighbours are left for the fill pass.
                    if (nx < 0 || ny < 0 || nx >= W || ny >= H || pix[ny][nx] == 0)
                        pm.drawPixel(nx + 1, ny + 1, 0x1E1B1BFF);
                }
            }
        // Fills are drawn after outlines, with the same +1 offset into the margin.
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++)
                if (pix[y][x] != 0)
                    pm.drawPixel(x + 1, y + 1, pix[y][x]);
        outfitPedestal = new Texture(pm);
        // Nearest filtering keeps the pixels square when render scales the texture five times.
        outfitPedestal.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        // The pixel data lives on in the texture, so the Pixmap can be freed straight away.
        pm.dispose();
        return outfitPedestal;
    }

    /**
     * Draws the whole page through screen.game.batch, so it must run while that batch is drawing.
     * Selection state is only read here, though icon caches and the pedestal texture may be filled
     * on first use.
     */
    public void render() {
        BitmapFont menuFont = UISkin.getSkin().getFont("menu-font");
        Vector3 mouse = screen.uiMouse();
        screen.uiPanel(OW_X, OW_Y, OW_W, OW_H);
        screen.uiPanelTitle(OW_X, OW_TOP, OW_W, T.t("title.outfit"));

        // ===== Top bar: class segmented switcher =====
        String[] CLASSES = { "KINA", "MAGE", "PALLY" }, CLASS_LABEL = { "Kina", "Mage", "Pally" };
        // The label is right-aligned so it ends 12 units left of the first class button.
        screen.uiTextR(T.t("game2.class"), OW_CLS_X - 12, OW_CLS_Y + 21, 12, 120,
                MainGameScreen.UI_MUTED, 1f);
        // Whichever button matches outfitSelectedClass, ignoring case, is drawn selected.
        for (int i = 0; i < CLASSES.length; i++) {
            float[] r = owClassRect(i);
            screen.uiTabButton(r[0], r[1], r[2], r[3], CLASS_LABEL[i], outfitSelectedClass.equalsIgnoreCase(CLASSES[i]),
                    14);
        }

        // ===== LEFT: character showcase =====
        screen.uiFill(OW_LX, OW_LY, OW_LW, OW_LH, 0.05f, 0.055f, 0.075f, 0.92f);
        screen.drawOutlineBox(OW_LX, OW_LY, OW_LW, OW_LH, 1.5f, OW_LINE);
        // Stage backdrop, with a lighter translucent band over its upper half drawn on top.
        screen.uiFill(OW_STAGE_X, OW_STAGE_Y, OW_STAGE_W, OW_STAGE_H, 0.10f, 0.115f, 0.15f, 1f);
        screen.uiFill(OW_STAGE_X, OW_STAGE_Y + OW_STAGE_H / 2, OW_STAGE_W, OW_STAGE_H / 2, 0.15f, 0.17f, 0.22f, 0.6f);
        // Drawn at 210 × 70, exactly 5× the 42×14 pedestal; x = 192 + 140 − 105 = 227 centres it
        // on the stage.
        screen.game.batch.draw(outfitPedestal(), OW_STAGE_X + OW_STAGE_W / 2f - 15 * 14 / 2f, OW_STAGE_Y + 16, 15 * 14,
                5 * 14);
        // A 144-wide avatar at x 260 has its centre at 332, the same as the stage and the
        // pedestal.
        screen.drawPreviewAvatar(screen.game.batch, OW_STAGE_X + 68, OW_STAGE_Y + 64, 144,
                outfitSelectedClass, previewPlayerDir);
        // Arrow buttons are never drawn selected; handleClick tests the same two rectangles.
        screen.uiTabButton(OW_STAGE_X + 8, OW_STAGE_Y + OW_STAGE_H / 2 - 18, OW_ARROW, OW_ARROW, "<", false, 16);
        screen.uiTabButton(OW_STAGE_X + OW_STAGE_W - OW_ARROW - 8, OW_STAGE_Y + OW_STAGE_H / 2 - 18, OW_ARROW, OW_ARROW,
                ">", false, 16);
        // Label order matches previewPlayerDir: 0 front, 1 back, 2 left, 3 right.
        String[] DIRN = { T.t("game2.dir.front"), T.t("game2.dir.back"), T.t("game2.dir.left"), T.t("game2.dir.right") };
        screen.uiTextC(DIRN[previewPlayerDir], OW_STAGE_X + OW_STAGE_W / 2f, OW_STAGE_Y - 14, 11, 140,
                MainGameScreen.UI_MUTED, 1f);
        String pn = screen.charInfo != null && screen.charInfo.name != null ? screen.charInfo.name : "Ravion";
        screen.uiTextC(pn, OW_LX + OW_LW / 2f, OW_LY + 104, 20, OW_LW - 30, MainGameScreen.UI_GOLD, 2);
        // Title-cases the class, e.g. "PALLY" becomes "Pally"; KINA is used when no class is
        // known.
        String cn = screen.charInfo != null && screen.charInfo.className != null ? screen.charInfo.className : "KINA";
        cn = cn.charAt(0) + cn.substring(1).toLowerCase();
        // Level 1 is shown when there is no character info.
        screen.uiTextC(cn + "  ·  " + T.f("game2.lv", screen.charInfo != null ? screen.charInfo.level : 1), OW_LX + OW_LW / 2f, OW_LY + 78, 12,
                OW_LW - 30, MainGameScreen.UI_MUTED, 1f);
        screen.uiFill(OW_LX + 24, OW_LY + 62, OW_LW - 48, 1.5f, 1, 1, 1, 0.10f);
        // Equipped parts of the viewed class are joined with "  +  ", and the text takes the
        // rarity colour of the last equipped part in list order.
        StringBuilder eqStr = new StringBuilder();
        Color eqColor = MainGameScreen.UI_MUTED;
        for (OutfitPartInfo op : getOwnedOutfitsForSelectedClass()) {
            if (op.equipped) {
                if (eqStr.length() > 0)
                    eqStr.append("  +  ");
                eqStr.append(op.name != null ? op.name : "#" + op.id);
                eqColor = rarityColor(op.rarity);
            }
        }
        // With nothing equipped, the translated default-outfit line is shown in muted colour.
        if (eqStr.length() == 0)
            screen.uiTextC(T.t("game2.default_outfit"), OW_LX + OW_LW / 2f, OW_LY + 42, 11, OW_LW - 30,
                    MainGameScreen.UI_MUTED, 1f);
        else
            screen.uiTextC(eqStr.toString(), OW_LX + OW_LW / 2f, OW_LY + 42, 11, OW_LW - 30, eqColor, 1f);

        // ===== RIGHT: colour board or owned-parts wardrobe =====
        screen.uiTabButton(OW_RX, OW_TAB_Y, OW_TAB_W, OW_TAB_H, T.t("game2.colors"), outfitSubTab == 0, 15);
        // The second tab sits 8 units right of the first; handleClick tests the same offsets.
        screen.uiTabButton(OW_RX + OW_TAB_W + 8, OW_TAB_Y, OW_TAB_W, OW_TAB_H, T.t("game2.outfits"),
                outfitSubTab == 1, 15);
        // Content box behind both sub-tabs.
        screen.uiFill(OW_RX, OW_CY, OW_RW, OW_CH, 0.05f, 0.055f, 0.075f, 0.92f);
        screen.drawOutlineBox(OW_RX, OW_CY, OW_RW, OW_CH, 1.5f, OW_LINE);

        // Colours sub-tab: slot buttons, palette and the unlock button.
        if (outfitSubTab == 0) {
            // All three arrays belong to the class being viewed, which can differ from the
            // character's own class.
            String[] realCols = getColorsForClass(outfitSelectedClass);
            int[] realR = getSelectedRForClass(outfitSelectedClass);
            int[] realC = getSelectedCForClass(outfitSelectedClass);

            screen.uiText(T.t("game2.parts"), OW_RX + OW_PAD, OW_TOP - 128, 14, 200, MainGameScreen.UI_GOLD, 2);
            // Four slot buttons, one per colour index, each showing its current colour as a small
            // square.
            for (int i = 0; i < 4; i++) {
                float px = OW_RX + OW_PAD + i * (OW_PART_W + 10);
                screen.uiTabButton(px, OW_PART_Y, OW_PART_W, OW_PART_H, "", selectedOutfitPart == i, 14);
                // The stored hex is tried first, then the class default from PlayerColorShader; if
                // both fail to parse, only the black frame is drawn.
                Color sc = PlayerColorShader.parseColor(realCols[i]);
                if (sc == null)
                    sc = PlayerColorShader.parseColor(
                            PlayerColorShader.getDefaultHex(screen.shaderClass(outfitSelectedClass), i));
                float ex = px + 12;
                screen.uiFill(ex - 2, OW_PART_Y + 8, 22, 22, 0, 0, 0, 0.9f);
                if (sc != null)
                    screen.uiFill(ex, OW_PART_Y + 10, 18, 18, sc.r, sc.g, sc.b, 1);
                // Label centre at px + 79 places it right of the 18-unit colour square.
                screen.uiTextC(T.f("game2.color_n", i + 1), px + 34 + 45, OW_PART_Y + 19, 13,
                        OW_PART_W - 48, Color.WHITE, 1f);
            }

            screen.uiText(T.t("game2.palette"), OW_RX + OW_PAD, OW_GRID_TOP + 26, 14, 200, MainGameScreen.UI_GOLD, 2);
            for (int r = 0; r < PAL_ROWS; r++)
                for (int c = 0; c < PAL_COLS; c++) {
                    float[] pr = owSwatchRect(r, c);
                    Color sw = getPaletteColor(r, c);
                    // A swatch is selected when its row and column were recorded for the current
                    // slot. When no row was recorded (−1), the stored hex string is compared
                    // instead: a stored "#ffffff" highlights row 0 of the grey column, whose
                    // colour converts to exactly that string.
                    boolean selS = (realR[selectedOutfitPart] == r && realC[selectedOutfitPart] == c)
                            || (realR[selectedOutfitPart] == -1
                                    && realCols[selectedOutfitPart] != null
                                    && realCols[selectedOutfitPart].equalsIgnoreCase(colorToHex(sw)));
                    boolean hov = screen.inRect(mouse, pr[0], pr[1], pr[2], pr[3]);
                    // Black frame, swatch fill, then a faint white strip near the top edge of the
                    // swatch.
                    screen.uiFill(pr[0] - 2, pr[1] - 2, pr[2] + 4, pr[3] + 4, 0, 0, 0, 0.9f);
                    screen.uiFill(pr[0], pr[1], pr[2], pr[3], sw.r, sw.g, sw.b, 1);
                    screen.uiFill(pr[0] + 3, pr[1] + pr[3] - 8, pr[2] - 6, 5, 1, 1, 1, 0.16f);
                    // Selection outranks hover, so a hovered selected swatch keeps its gold
                    // outline.
                    if (selS)
                        screen.drawOutlineBox(pr[0] - 5, pr[1] - 5, pr[2] + 10, pr[3] + 10, 3, MainGameScreen.UI_GOLD);
                    else if (hov)
                        screen.drawOutlineBox(pr[0] - 3, pr[1] - 3, pr[2] + 6, pr[3] + 6, 2, Color.WHITE);
                }

            // Divider and locked-colours note below the palette; the unlock button is handled in
            // handleClick.
            screen.uiFill(OW_RX + OW_PAD, OW_GRID_BOTTOM - 24, OW_RW - 40, 1.5f, 1, 1, 1, 0.10f);
            screen.uiText(T.t("game2.colors_locked"), OW_RX + OW_PAD, OW_GRID_BOTTOM - 46, 12, 330,
                    MainGameScreen.UI_MUTED, 1f);
            screen.drawFlatButton(OW_UNLOCK_X, OW_UNLOCK_Y, OW_UNLOCK_W, OW_UNLOCK_H, MainGameScreen.UI_GREEN,
                    MainGameScreen.UI_GREEN_D, T.t("game2.unlock_colors"), screen.uiS(15));
        } else {
            // ---- Wardrobe: owned parts as rarity cards ----
            List<OutfitPartInfo> owned = getOwnedOutfitsForSelectedClass();
            // The empty message is formatted with cn, the character's own class name from the left
            // panel, not the class being viewed.
            if (owned.isEmpty()) {
                screen.uiTextC(
                        T.f("game2.no_outfits", cn),
                        OW_RX + OW_RW / 2f, OW_CY + OW_CH / 2f, 14, OW_RW - 40, MainGameScreen.UI_MUTED, 1f);
            } else {
                // Chips are drawn at y OW_TAB_Y − 54 = 409, 30 units tall; handleClick tests the
                // same band.
                for (Object div[] : owFilters(owned)) {
                    float fx = (float) div[2], fw = (float) div[3];
                    // The All chip (null type) is on when no filter is set; the others are on when
                    // their type equals the filter, ignoring case.
                    boolean on = div[0] == null ? outfitFilter == null : ((String) div[0]).equalsIgnoreCase(outfitFilter);
                    screen.uiFill(fx, OW_TAB_Y - 54, fw, 30, on ? MainGameScreen.UI_GOLD.r : 1f,
                            on ? MainGameScreen.UI_GOLD.g : 1f, on ? MainGameScreen.UI_GOLD.b : 1f, on ? 0.18f : 0.05f);
                    screen.drawOutlineBox(fx, OW_TAB_Y - 54, fw, 30, 1.5f, on ? MainGameScreen.UI_GOLD : OW_LINE);
                    screen.uiTextC((String) div[1], fx + fw / 2f, OW_TAB_Y - 39, 12, fw - 10,
                            on ? MainGameScreen.UI_GOLD : Color.WHITE, 1f);
                }
                // picked may be outside the visible tiles, for example the equipped part while
                // another type is filtered; its details still show.
                OutfitPartInfo picked = owPicked(owned);
                List<Object[]> tiles = owTiles(owned);
                // The viewed class's four colours are passed to the shader so icons show that
                // class's dye.
                String[] realCols = getColorsForClass(outfitSelectedClass);
                // Pass 1 — rarity-tinted cards
                for (Object tl[] : tiles) {
                    OutfitPartInfo p = (OutfitPartInfo) tl[0];
                    float tx = (float) tl[1], ty = (float) tl[2];
                    // Identity comparison works because owPicked returns an element of the same
                    // owned list that the tiles came from.
                    boolean isPick = p == picked;
                    boolean hov = screen.inRect(mouse, tx, ty, OW_TILE, OW_TILE + OW_TILE_LABEL);
                    // Card background alpha: 0.10 for the picked card, 0.08 when hovered, 0.045
                    // otherwise.
                    screen.uiFill(tx, ty, OW_TILE, OW_TILE + OW_TILE_LABEL, 1, 1, 1, isPick ? 0.10f : hov ? 0.08f : 0.045f);
                    Color rc = rarityColor(p.rarity);
                    screen.uiFill(tx + 8, ty + OW_TILE_LABEL + 6, OW_TILE - 16, OW_TILE - 16, rc.r, rc.g, rc.b, 0.13f);
                    // Outline priority: gold thick for picked, then green for equipped, then the
                    // faint line.
                    screen.drawOutlineBox(tx, ty, OW_TILE, OW_TILE + OW_TILE_LABEL, isPick ? 3 : 1.5f,
                            isPick ? MainGameScreen.UI_GOLD : (p.equipped ? MainGameScreen.UI_GREEN : OW_LINE));
                }
                // Pass 2 — part artwork in the per-class shader
                PlayerColorShader.get().begin(screen.game.batch, screen.shaderClass(outfitSelectedClass),
                        realCols[0], realCols[1], realCols[2], realCols[3]);
                // Only icons are drawn between the shader's begin and end, so cards and text are
                // not recoloured; finally makes sure end runs even if an icon draw throws.
                try {
                    for (Object tl[] : tiles) {
                        OutfitPartInfo p = (OutfitPartInfo) tl[0];
                        float tx = (float) tl[1], ty = (float) tl[2];
                        // A part limited to one class uses that class's art; parts for ALL, or
                        // with no target, use the class being viewed.
                        String artTarget = p.appliesTo != null && !p.appliesTo.isEmpty()
                                && !"ALL".equalsIgnoreCase(p.appliesTo)
                                        ? screen.normClass(p.appliesTo)
                                        : outfitSelectedClass;
                        // Result is cached per class, id, icon and sprite base, including null
                        // results.
                        TextureRegion art = getOutfitIcon(p, artTarget);
                        if (art != null) {
                            // This key, class|id, indexes both the crop cache and the centroid
                            // cache, so the same key must be used when drawing.
                            String key = artTarget + "|" + p.id;
                            // Icon cell is 66 units (78 − 12), placed 6 units in and just above
                            // the name strip.
                            drawCenteredOutfitIcon(key, getCroppedOutfitIcon(key, p, artTarget, art), tx + 6,
                                    ty + OW_TILE_LABEL + 2, OW_TILE - 12);
                        }
                    }
                } finally {
                    PlayerColorShader.get().end(screen.game.batch);
                }
                // Pass 3 — labels + state badges on top
                for (Object tl[] : tiles) {
                    OutfitPartInfo p = (OutfitPartInfo) tl[0];
                    float tx = (float) tl[1], ty = (float) tl[2];
                    // Parts without a name are labelled with '#' and their id.
                    screen.uiTextC(p.name != null ? p.name : "#" + p.id, tx + OW_TILE / 2f, ty + OW_TILE_LABEL / 2f + 1,
                            10, OW_TILE - 8, Color.WHITE, 1f);
                    // Equipped cards get a green ON badge in their top-left corner, drawn after
                    // the icons so it stays on top.
                    if (p.equipped) {
                        screen.uiFill(tx + 5, ty + OW_TILE + OW_TILE_LABEL - 22, 30, 17, MainGameScreen.UI_GREEN_D.r,
                                MainGameScreen.UI_GREEN_D.g, MainGameScreen.UI_GREEN_D.b, 1);
                        screen.uiTextC("ON", tx + 20, ty + OW_TILE + OW_TILE_LABEL - 13.5f, 9, 26, Color.WHITE, 1f);
                    }
                }
                // Details
                screen.uiFill(OW_RX + OW_PAD, OW_GRID_BOTTOM - 8, OW_RW - 40, 1.5f, 1, 1, 1, 0.10f);
                // Details strip under the grid for the picked part.
                if (picked != null) {
                    screen.uiText(picked.name != null ? picked.name : "#" + picked.id, OW_RX + OW_PAD, OW_GRID_BOTTOM - 18,
                            16, OW_RW - 210, MainGameScreen.UI_GOLD, 2);
                    // Rarity label and translated type joined and upper-cased, e.g. rarity plus
                    // "SWORD".
                    String sub = (MainGameScreen.g2Rarity(picked.rarity) + " " + g2OwType(picked.partType))
                            .toUpperCase();
                    screen.uiText(sub, OW_RX + OW_PAD, OW_GRID_BOTTOM - 48, 10, 200, rarityColor(picked.rarity), 1f);
                    // Equipping is offered only while viewing the character's own class;
                    // handleClick applies the same check before toggling.
                    if (screen.charInfo != null
                            && screen.normClass(screen.charInfo.className).equals(outfitSelectedClass))
                        screen.drawFlatButton(OW_EQUIP_X, OW_EQUIP_Y, OW_EQUIP_W, OW_EQUIP_H, MainGameScreen.UI_GREEN,
                                MainGameScreen.UI_GREEN_D,
                                T.t(picked.equipped ? "game2.unequip_upper" : "game2.equip_upper"),
                                screen.uiS(15));
                    else
                        screen.uiTextR(T.t("game2.only_your_class"), OW_EQUIP_X + OW_EQUIP_W, OW_GRID_BOTTOM - 42,
                                11, 210, MainGameScreen.UI_MUTED, 1f);
                }
            }
        }
        // Leaves the skin's menu font at white and scale 1 for whatever draws next.
        menuFont.setColor(Color.WHITE);
        menuFont.getData().setScale(1f);
    }

    /**
     * @return true if the click landed on this page (consumed).
     */
    public boolean handleClick(Vector3 mouse) {
        // Class switcher
        String[] CLASSES = { "KINA", "MAGE", "PALLY" };
        // Tests regions in the same order they are drawn: class buttons, sub-tabs and arrows
        // first, then the controls of the active sub-tab. Returns after the first hit.
        for (int i = 0; i < CLASSES.length; i++) {
            float[] r = owClassRect(i);
            if (screen.inRect(mouse, r[0], r[1], r[2], r[3])) {
                // Filter and picked id refer to the previous class's parts, so they are reset when
                // the class changes.
                outfitSelectedClass = CLASSES[i];
                outfitFilter = null;
                outfitPickedId = -1;
                return true;
            }
        }
        // Colors / Outfits sub-tabs
        if (screen.inRect(mouse, OW_RX, OW_TAB_Y, OW_TAB_W, OW_TAB_H)) { outfitSubTab = 0; return true; }
        // Outfits sub-tab button, 8 units right of the Colours tab.
        if (screen.inRect(mouse, OW_RX + OW_TAB_W + 8, OW_TAB_Y, OW_TAB_W, OW_TAB_H)) { outfitSubTab = 1; return true; }
        // Left arrow steps back by adding 3 modulo 4: front (0) becomes right (3).
        if (screen.inRect(mouse, OW_STAGE_X + 8, OW_STAGE_Y + OW_STAGE_H / 2f - 18, OW_ARROW, OW_ARROW)) { previewPlayerDir = (previewPlayerDir + 3) % 4; return true; }
        // Right arrow steps forward: right (3) wraps to front (0).
        if (screen.inRect(mouse, OW_STAGE_X + OW_STAGE_W - OW_ARROW - 8, OW_STAGE_Y + OW_STAGE_H / 2f - 18, OW_ARROW, OW_ARROW)) { previewPlayerDir = (previewPlayerDir + 1) % 4; return true; }

        // Colours sub-tab: slot buttons, then swatches, then the unlock button.
        if (outfitSubTab == 0) {
            // Slot buttons use the same 142-unit pitch as in render.
            for (int i = 0; i < 4; i++)
                if (screen.inRect(mouse, OW_RX + OW_PAD + i * (OW_PART_W + 10), OW_PART_Y, OW_PART_W, OW_PART_H)) { selectedOutfitPart = i; return true; }
            // Each of the 72 swatches is tested with the rectangle owSwatchRect also used for
            // drawing.
            for (int r = 0; r < PAL_ROWS; r++)
                for (int c = 0; c < PAL_COLS; c++) {
                    float[] pr = owSwatchRect(r, c);
                    if (screen.inRect(mouse, pr[0], pr[1], pr[2], pr[3])) { pickOutfitColor(r, c); return true; }
                }
            // Sets the screen's config menu type to 7, closes the wardrobe and calls the store
            // panel's onOpen.
            if (screen.inRect(mouse, OW_UNLOCK_X, OW_UNLOCK_Y, OW_UNLOCK_W, OW_UNLOCK_H)) {
                screen.configMenuType = 7; screen.gameStorePanel.closeWardrobe();
                screen.gameStorePanel.onOpen(); return true;
            }
            // Any other click inside the window is consumed so it does not fall through to the
            // game behind.
            return screen.inRect(mouse, OW_X, OW_Y, OW_W, OW_H);
        }
        // The owned list, chips and tiles are rebuilt the same way as in render, so hit positions
        // match the last drawn frame while ownedOutfits is unchanged.
        List<OutfitPartInfo> owned = getOwnedOutfitsForSelectedClass();
        for (Object div[] : owFilters(owned))
            if (screen.inRect(mouse, (float) div[2], OW_TAB_Y - 54, (float) div[3], 30)) { outfitFilter = (String) div[0]; return true; }
        for (Object tl[] : owTiles(owned))
            if (screen.inRect(mouse, (float) tl[1], (float) tl[2], OW_TILE, OW_TILE + OW_TILE_LABEL)) { outfitPickedId = ((OutfitPartInfo) tl[0]).id; return true; }
        OutfitPartInfo picked = owPicked(owned);
        // The equip rectangle is tested only when a part is picked, matching render, which draws
        // the button only then.
        if (picked != null && screen.inRect(mouse, OW_EQUIP_X, OW_EQUIP_Y, OW_EQUIP_W, OW_EQUIP_H)) {
            if (screen.charInfo != null && screen.normClass(screen.charInfo.className).equals(outfitSelectedClass))
                toggleOutfitPart(picked);
            // Clicks on the equip area are consumed even when viewing another class and nothing is
            // toggled.
            return true;
        }
        return screen.inRect(mouse, OW_X, OW_Y, OW_W, OW_H);
    }

    /**
     * Applies palette cell (r, c) to the selected slot of the viewed class. Local arrays are
     * always updated; the character fields, the preference and the server packet follow only when
     * character info exists.
     */
    public void pickOutfitColor(int r, int c) {
        int[] realR = getSelectedRForClass(outfitSelectedClass);
        int[] realC = getSelectedCForClass(outfitSelectedClass);
        // Recording row and column lets render highlight this exact swatch without comparing hex
        // strings.
        realR[selectedOutfitPart] = r;
        realC[selectedOutfitPart] = c;

        // For example, cell (0, 0) is hue 0 at full saturation and value, giving "#ff0000".
        String hex = colorToHex(getPaletteColor(r, c));
        String[] realCols = getColorsForClass(outfitSelectedClass);
        realCols[selectedOutfitPart] = hex;

        // Without character info, the change stays in the per-class arrays only.
        if (screen.charInfo == null)
            return;

        // Update the per-class colours on charInfo
        if ("KINA".equals(outfitSelectedClass)) {
            if (selectedOutfitPart == 0)
                screen.charInfo.outfitKina1 = hex;
            else if (selectedOutfitPart == 1)
                screen.charInfo.outfitKina2 = hex;
            else if (selectedOutfitPart == 2)
                screen.charInfo.outfitKina3 = hex;
            else
                screen.charInfo.outfitKina4 = hex;
        } else if ("MAGE".equals(outfitSelectedClass)) {
            if (selectedOutfitPart == 0)
                screen.charInfo.outfitMage1 = hex;
            else if (selectedOutfitPart == 1)
                screen.charInfo.outfitMage2 = hex;
            else if (selectedOutfitPart == 2)
                screen.charInfo.outfitMage3 = hex;
            else
                screen.charInfo.outfitMage4 = hex;
        } else if ("PALLY".equals(outfitSelectedClass)) {
            if (selectedOutfitPart == 0)
                screen.charInfo.outfitPally1 = hex;
            else if (selectedOutfitPart == 1)
                screen.charInfo.outfitPally2 = hex;
            else if (selectedOutfitPart == 2)
                screen.charInfo.outfitPally3 = hex;
            else
                screen.charInfo.outfitPally4 = hex;
        }

        // If the selected class is the character's own, update charInfo.outfitColors
        if (screen.normClass(screen.charInfo.className).equals(outfitSelectedClass)) {
            // outfitColor1–4 are the active set for the character's own class, which initColors
            // and syncWithCharInfo also fill.
            if (selectedOutfitPart == 0)
                screen.charInfo.outfitColor1 = hex;
            else if (selectedOutfitPart == 1)
                screen.charInfo.outfitColor2 = hex;
            else if (selectedOutfitPart == 2)
                screen.charInfo.outfitColor3 = hex;
            else
                screen.charInfo.outfitColor4 = hex;
        }

        // Save the per-class colour to local prefs
        screen.game.prefs.putString("outfit_" + outfitSelectedClass + "_c" + (selectedOutfitPart + 1) + "_"
                + screen.charInfo.name, hex);
        // The key looks like "outfit_MAGE_c2_" followed by the character name; initColors reads
        // the same pattern back. flush writes it out now.
        screen.game.prefs.flush();

        // Send to server. We send the ENTIRE color set for the current class.
        NetworkHelper.ChangeOutfitColorsPacket p = new NetworkHelper.ChangeOutfitColorsPacket();
        // The packet carries the name, the viewed class and all four of its colours, not only the
        // slot that changed.
        p.name = screen.charInfo.name;
        p.className = outfitSelectedClass;
        p.color1 = realCols[0];
        p.color2 = realCols[1];
        p.color3 = realCols[2];
        p.color4 = realCols[3];
        // Sent over TCP; no reply is awaited here.
        screen.game.client.sendTCP(p);
    }

    /**
     * Needs screen.charInfo to be non-null; both callers in this file check it before calling. The
     * packet is sent first and local state is then updated without waiting for the server.
     */
    public void toggleOutfitPart(OutfitPartInfo part) {
        // Toggling: an equipped part is unequipped and vice versa.
        boolean newState = !part.equipped;

        NetworkHelper.ChangeOutfitPartPacket p = new NetworkHelper.ChangeOutfitPartPacket();
        p.name = screen.charInfo.name;
        p.outfitPartId = part.id;
        p.equip = newState;
        screen.game.client.sendTCP(p);

        // Also set on the passed object itself, in case it is not among ownedOutfits.
        part.equipped = newState;
        // At most one part per type stays equipped. Equipping HEAD id 7 while HEAD id 3 is on sets
        // 7 true and 3 false; unequipping touches only the part's own entry.
        if (screen.game.ownedOutfits != null) {
            for (OutfitPartInfo owned : screen.game.ownedOutfits) {
                if (owned.id == part.id) {
                    owned.equipped = newState;
                } else if (newState && owned.partType != null && owned.partType.equalsIgnoreCase(part.partType)) {
                    owned.equipped = false;
                }
            }
        }

        // When equipping, equippedOutfits loses any entry of the same type before the part is
        // added, keeping one entry per type.
        if (newState) {
            if (screen.charInfo.equippedOutfits == null)
                screen.charInfo.equippedOutfits = new ArrayList<>();
            screen.charInfo.equippedOutfits
                    .removeIf(e -> e.partType != null && e.partType.equalsIgnoreCase(part.partType));
            screen.charInfo.equippedOutfits.add(part);
        } else {
            // When unequipping, only the entry with this id is removed; a missing list is left as
            // null.
            if (screen.charInfo.equippedOutfits != null) {
                screen.charInfo.equippedOutfits.removeIf(e -> e.id == part.id);
            }
        }
    }

    /**
     * Replace a saved plain white ({@code #ffffff}) with the class's own default
     * colour when that default is not white.
     */
    private String fixLegacyDefault(String cls, int colorIndex, String colorHex) {
        // Maps the class id to the name PlayerColorShader's defaults use: KINA to WARRIOR, MAGE to
        // MAGE, anything else to PALADIN.
        String normalizedClass;
        if ("KINA".equals(cls)) {
            normalizedClass = "WARRIOR";
        } else if ("MAGE".equals(cls)) {
            normalizedClass = "MAGE";
        } else {
            normalizedClass = "PALADIN";
        }

        String correctDefault = PlayerColorShader.getDefaultHex(normalizedClass, colorIndex);

        // Only an exact white, ignoring case, is replaced, and only when the class default for
        // that slot is not white; any other colour is kept.
        if ("#ffffff".equalsIgnoreCase(colorHex) && !correctDefault.equalsIgnoreCase(colorHex)) {
             // It's exactly #ffffff but doesn't match the class default, fix it
             return PlayerColorShader.getDefaultHex(normalizedClass, colorIndex);
        }

        // Non-white values, including null, are returned as given.
        return colorHex;
    }

    /**
     * Resolves all twelve per-class colours at once. For each slot the precedence is the non-empty
     * charInfo field, then the saved preference, then the class default; the result then passes
     * through fixLegacyDefault.
     */
    public void initColors() {
        if (screen.charInfo == null)
            return;
        // Preference keys end in the character's name, or in "player" when it has none.
        String p = screen.charInfo.name != null ? screen.charInfo.name : "player";
        // Remove any mob that carries the local player's name
        for (MobInfo m : MobManager.get().getMobs()) {
            if (screen.charInfo.name != null && screen.charInfo.name.equalsIgnoreCase(m.mobName)) {
                MobManager.get().removeMob(m.entityId);
            }
        }
        // Use the charInfo value, else local prefs, else the class default
        for (int i = 0; i < 4; i++) {
            // Default for Kina slot i, used only when both charInfo and the preference have
            // nothing.
            String kd = PlayerColorShader.getDefaultHex(screen.shaderClass("KINA"), i);
            String srv = i == 0 ? screen.charInfo.outfitKina1
                    : (i == 1 ? screen.charInfo.outfitKina2 : (i == 2 ? screen.charInfo.outfitKina3 : screen.charInfo.outfitKina4));
            // An empty string counts as missing, so the preference or default is used instead.
            if (srv != null && !srv.isEmpty())
                kinaColors[i] = srv;
            else
                kinaColors[i] = screen.game.prefs.getString("outfit_KINA_c" + (i + 1) + "_" + p, kd);
            // Applied after every source, so a white coming from charInfo or prefs is replaced as
            // well.
            kinaColors[i] = fixLegacyDefault("KINA", i, kinaColors[i]);
        }
        for (int i = 0; i < 4; i++) {
            String md = PlayerColorShader.getDefaultHex(screen.shaderClass("MAGE"), i);
            String srv = i == 0 ? screen.charInfo.outfitMage1
                    : (i == 1 ? screen.charInfo.outfitMage2 : (i == 2 ? screen.charInfo.outfitMage3 : screen.charInfo.outfitMage4));
            if (srv != null && !srv.isEmpty())
                mageColors[i] = srv;
            else
                mageColors[i] = screen.game.prefs.getString("outfit_MAGE_c" + (i + 1) + "_" + p, md);
            mageColors[i] = fixLegacyDefault("MAGE", i, mageColors[i]);
        }
        for (int i = 0; i < 4; i++) {
            // The Pally default is looked up with the id "PALLY" as given, while the other two
            // classes go through shaderClass.
            String pd = PlayerColorShader.getDefaultHex("PALLY", i);
            String srv = i == 0 ? screen.charInfo.outfitPally1
                    : (i == 1 ? screen.charInfo.outfitPally2 : (i == 2 ? screen.charInfo.outfitPally3 : screen.charInfo.outfitPally4));
            if (srv != null && !srv.isEmpty())
                pallyColors[i] = srv;
            else
                pallyColors[i] = screen.game.prefs.getString("outfit_PALLY_c" + (i + 1) + "_" + p, pd);
            pallyColors[i] = fixLegacyDefault("PALLY", i, pallyColors[i]);
        }
        // Write the resolved colours back to charInfo
        screen.charInfo.outfitKina1 = kinaColors[0];
        screen.charInfo.outfitKina2 = kinaColors[1];
        screen.charInfo.outfitKina3 = kinaColors[2];
        screen.charInfo.outfitKina4 = kinaColors[3];
        screen.charInfo.outfitMage1 = mageColors[0];
        screen.charInfo.outfitMage2 = mageColors[1];
        screen.charInfo.outfitMage3 = mageColors[2];
        screen.charInfo.outfitMage4 = mageColors[3];
        screen.charInfo.outfitPally1 = pallyColors[0];
        screen.charInfo.outfitPally2 = pallyColors[1];
        screen.charInfo.outfitPally3 = pallyColors[2];
        screen.charInfo.outfitPally4 = pallyColors[3];
        // Initialize preferred class to current class
        outfitSelectedClass = screen.normClass(screen.charInfo.className);
        // Sync active colors
        String[] active = getColorsForClass(screen.charInfo.className);
        // Active colours come from the character's own class, whatever class the wardrobe was
        // showing.
        screen.charInfo.outfitColor1 = active[0];
        screen.charInfo.outfitColor2 = active[1];
        screen.charInfo.outfitColor3 = active[2];
        screen.charInfo.outfitColor4 = active[3];
    }

    /**
     * Refresh the per-class colour arrays from the non-empty outfit fields on
     * {@code CharacterInfo} and update the active colours.
     */
    public void syncWithCharInfo() {
        // Unlike initColors, this reads neither preferences nor defaults, and it leaves the
        // selected class alone.
        if (screen.charInfo == null)
            return;
        // Remove any mob that carries the local player's name
        for (MobInfo m : MobManager.get().getMobs()) {
            // Same name-matching mob removal as in initColors.
            if (screen.charInfo.name != null && screen.charInfo.name.equalsIgnoreCase(m.mobName)) {
                MobManager.get().removeMob(m.entityId);
            }
        }
        // Each slot is overwritten only by a non-empty field; a null or empty field keeps the
        // colour already in the array.
        if (screen.charInfo.outfitKina1 != null && !screen.charInfo.outfitKina1.isEmpty())
            kinaColors[0] = screen.charInfo.outfitKina1;
        if (screen.charInfo.outfitKina2 != null && !screen.charInfo.outfitKina2.isEmpty())
            kinaColors[1] = screen.charInfo.outfitKina2;
        if (screen.charInfo.outfitKina3 != null && !screen.charInfo.outfitKina3.isEmpty())
            kinaColors[2] = screen.charInfo.outfitKina3;
        if (screen.charInfo.outfitKina4 != null && !screen.charInfo.outfitKina4.isEmpty())
            kinaColors[3] = screen.charInfo.outfitKina4;

        if (screen.charInfo.outfitMage1 != null && !screen.charInfo.outfitMage1.isEmpty())
            mageColors[0] = screen.charInfo.outfitMage1;
        if (screen.charInfo.outfitMage2 != null && !screen.charInfo.outfitMage2.isEmpty())
            mageColors[1] = screen.charInfo.outfitMage2;
        if (screen.charInfo.outfitMage3 != null && !screen.charInfo.outfitMage3.isEmpty())
            mageColors[2] = screen.charInfo.outfitMage3;
        if (screen.charInfo.outfitMage4 != null && !screen.charInfo.outfitMage4.isEmpty())
            mageColors[3] = screen.charInfo.outfitMage4;

        if (screen.charInfo.outfitPally1 != null && !screen.charInfo.outfitPally1.isEmpty())
            pallyColors[0] = screen.charInfo.outfitPally1;
        if (screen.charInfo.outfitPally2 != null && !screen.charInfo.outfitPally2.isEmpty())
            pallyColors[1] = screen.charInfo.outfitPally2;
        if (screen.charInfo.outfitPally3 != null && !screen.charInfo.outfitPally3.isEmpty())
            pallyColors[2] = screen.charInfo.outfitPally3;
        if (screen.charInfo.outfitPally4 != null && !screen.charInfo.outfitPally4.isEmpty())
            pallyColors[3] = screen.charInfo.outfitPally4;

        // Refresh current visible active colors
        String[] active = getColorsForClass(screen.charInfo.className);
        // Active colours are refreshed from the character's own class set.
        screen.charInfo.outfitColor1 = active[0];
        screen.charInfo.outfitColor2 = active[1];
        screen.charInfo.outfitColor3 = active[2];
        screen.charInfo.outfitColor4 = active[3];
    }

    /**
     * Columns 0–10 are evenly spaced hues, and column 11 is grey. row must be 0–5 for hue columns,
     * because the saturation and value tables hold six entries.
     */
    public Color getPaletteColor(int row, int col) {
        Color c = new Color(1, 1, 1, 1);
        if (col == 11) { // Last column is Greys
            // Grey steps of 0.18 per row: row 0 gives 1.0 (white), row 5 gives 0.1.
            float g = 1.0f - (row * 0.18f);
            c.set(g, g, g, 1);
            return c;
        }

        // Hue spacing of 360/11, about 32.7 degrees: column 1 is at 32.7 and column 10 at 327.3,
        // so red at 0 is not repeated.
        float h = col * 360f / 11f; // 11 colors to leave last as grey
        // Rows: pure, pastel, soft pastel, very pale, deep / earthy, dark
        float[] sat = { 1.0f, 0.72f, 0.48f, 0.28f, 1.0f, 0.95f };
        float[] val = { 1.0f, 1.0f, 1.0f, 1.0f, 0.68f, 0.4f };
        // For example, row 4 column 0 is hue 0, saturation 1, value 0.68, which colorToHex turns
        // into "#ad0000".
        c.fromHsv(h, sat[row], val[row]);
        return c;
    }

    /**
     * Rounds each channel to the nearest of 0–255 and drops alpha; 0.5 gives 127.5 + 0.5 = 128,
     * written as "80". Output is lower-case, so comparisons elsewhere use equalsIgnoreCase.
     */
    public String colorToHex(Color c) {
        return String.format("#%02x%02x%02x", (int) (c.r * 255 + 0.5f), (int) (c.g * 255 + 0.5f),
                (int) (c.b * 255 + 0.5f));
    }

    /**
     * Lays out owned parts of the viewed class as labelled sections inside a panel, top to bottom
     * in OW_TYPES order. Each returned section's parts and rects are parallel lists, where
     * rects[i] = {x, y, size} for parts[i].
     */
    public List<OutfitMenuSection> buildOutfitMenuSections(float panelX, float panelY, float panelW, float panelH) {
        List<OutfitMenuSection> sections = new ArrayList<OutfitMenuSection>();
        // Grouping is by upper-cased type; types outside the fixed order list are grouped but
        // never placed.
        Map<String, OutfitMenuSection> byType = new LinkedHashMap<String, OutfitMenuSection>();
        List<OutfitPartInfo> ownedParts = getOwnedOutfitsForSelectedClass();
        for (OutfitPartInfo owned : ownedParts) {
            // Null parts and parts without a type are left out of every section.
            if (owned == null || owned.partType == null || owned.partType.isEmpty())
                continue;
            String partType = owned.partType.toUpperCase();
            OutfitMenuSection section = byType.get(partType);
            if (section == null) {
                section = new OutfitMenuSection();
                byType.put(partType, section);
            }
            section.parts.add(owned);
        }

        final String[] order = { "HEAD", "BODY", "SWORD", "SHIELD", "WAND", "BOW", "QUIVER" };
        final String[] labels = { "Hat:", "Body:", "Sword:", "Shield:", "Wand:", "Bow:", "Quiver:" };
        final float pad = 24f;
        final float cell = 66f;
        final float gap = 12f;
        // Columns that fit: for panelW 400, (400 − 48 + 12) / 78 = 4.67, truncated to 4; at least
        // 1.
        final float cols = Math.max(1, (int) ((panelW - pad * 2 + gap) / (cell + gap)));
        final float minTop = panelY + 58f;
        // Layout starts 44 units below the panel top and moves down; cells never go below panelY +
        // 58.
        final float maxBottom = panelY + panelH - 44f;
        float cursorTop = maxBottom;

        for (int i = 0; i < order.length; i++) {
            OutfitMenuSection section = byType.get(order[i]);
            if (section == null || section.parts.isEmpty()) {
                continue;
            }
            // The section's list is copied and cleared so that only parts that actually fit are
            // put back.
            List<OutfitPartInfo> parts = new ArrayList<OutfitPartInfo>(section.parts);
            section.parts.clear();
            final float labelGap = 32f;
            final float rowPitch = cell + gap;
            // 32 units are reserved for the label. With panelY 0 and panelH 400, cursorTop is 356,
            // topLimit 324, and row 0 sits at y 258 and row 1 at y 180.
            final float topLimit = cursorTop - labelGap;
            int placed = 0;
            boolean clipped = false;
            for (OutfitPartInfo part : parts) {
                int col = placed % (int) cols;
                int row = placed / (int) cols;
                // x advances by cell plus gap (78), the same pitch used for rows.
                final float x = panelX + pad + col * rowPitch;
                float y = topLimit - ((row + 1) * cell + row * gap);
                // The first cell below the limit stops this section and marks it clipped.
                if (y < minTop) {
                    clipped = true;
                    break;
                }
                section.parts.add(part);
                section.rects.add(new float[] { x, y, cell });
                placed++;
            }
            // If not even one cell fit, the section is dropped and layout ends.
            if (section.parts.isEmpty()) {
                break;
            }
            section.label = labels[i];
            sections.add(section);
            // A clipped section is kept with the parts that fit, but no later section is laid out.
            if (clipped) {
                break;
            }
            // Rows used = ceil(parts / cols); the next section starts 12 units below the last row.
            int rowsForSection = (section.parts.size() + (int) cols - 1) / (int) cols;
            cursorTop = topLimit - (rowsForSection * cell + (rowsForSection - 1) * gap + 12f);
        }
        return sections;
    }

    /**
     * Resolution order: the icon path as given, then under "textures/", then the standing "down"
     * frame from PlayerRenderer. Every result, including null, is cached under
     * class|id|icon|spriteBase, so a failed lookup is not retried.
     */
    public TextureRegion getOutfitIcon(OutfitPartInfo part, String cls) {
        String cacheKey = cls + "|" + part.id + "|" + (part.icon != null ? part.icon : "") + "|"
                + (part.spriteBase != null ? part.spriteBase : "");
        if (outfitIconCache.containsKey(cacheKey))
            return outfitIconCache.get(cacheKey);

        TextureRegion icon = null;
        // An empty icon path is treated like a missing one.
        if (part.icon != null && !part.icon.isEmpty()) {
            icon = loadIconTexture(part.icon);
            if (icon == null)
                icon = loadIconTexture("textures/" + part.icon);
        }

        if (icon == null && part.spriteBase != null && !part.spriteBase.isEmpty()) {
            // Exceptions from the sprite lookup are swallowed and leave the icon null.
            try {
                // No icon file: use the part's standing "down" frame from the sprite set
                icon = PlayerRenderer.get().getOutfitFrame(part, cls, "down", false, 0f, 0f);
            } catch (Exception ignored) {
            }
        }

        outfitIconCache.put(cacheKey, icon);
        return icon;
    }

    /**
     * Returns null when AssetIndex does not list the path or loading throws. Otherwise it wraps
     * the screen's cached texture in a region covering the whole texture.
     */
    public TextureRegion loadIconTexture(String path) {
        try {
            if (!AssetIndex.exists(path)) {
                return null;
            }
            Texture texture = screen.getCachedTexture(path);
            return new TextureRegion(texture);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * A null icon returns null without caching. Otherwise the cropped region is cached under the
     * class|id key; a failed crop caches the uncropped icon.
     */
    public TextureRegion getCroppedOutfitIcon(String cacheKey, OutfitPartInfo part, String cls, TextureRegion icon) {
        if (icon == null)
            return null;
        if (outfitIconCropCache.containsKey(cacheKey))
            return outfitIconCropCache.get(cacheKey);

        TextureRegion cropped = cropTransparentBorder(cacheKey, part, cls, icon);
        if (cropped == null) {
            cropped = icon;
        }
        outfitIconCropCache.put(cacheKey, cropped);
        return cropped;
    }

    /**
     * Reads an image file for the part into a Pixmap, since pixel data is needed on the CPU. It
     * finds the bounding box and centroid of pixels with alpha above 8, records the centroid for
     * drawing, and maps the padded box onto the icon's region. Any failure returns the icon
     * unchanged.
     */
    private TextureRegion cropTransparentBorder(String cacheKey, OutfitPartInfo part, String cls, TextureRegion icon) {
        Pixmap src = null;
        try {
            // Candidates are tried in order: icon paths first, then a type- and class-specific
            // sprite file, then the generic standing frame.
            ArrayList<String> candidates = new ArrayList<String>();
            if (part.icon != null && !part.icon.isEmpty()) {
                candidates.add(part.icon);
                candidates.add("textures/" + part.icon);
            }
            if (part.spriteBase != null && !part.spriteBase.isEmpty()) {
                // A trailing slash is added to the sprite base when missing, so file names can be
                // appended.
                String base = part.spriteBase.endsWith("/") ? part.spriteBase : part.spriteBase + "/";
                String partType = part.partType == null ? "" : part.partType.toUpperCase();
                if ("HEAD".equals(partType) && "MAGE".equals(cls)) {
                    candidates.add(base + "head_stopped_down_.png");
                } else if ("HEAD".equals(partType) && "PALLY".equals(cls)) {
                    candidates.add(base + "head_stopped_down.png");
                } else if ("HEAD".equals(partType)) {
                    candidates.add(base + "head_down.png");
                } else if ("WAND".equals(partType)) {
                    candidates.add(base + "arm_stopped_down_.png");
                } else if ("SWORD".equals(partType)) {
                    candidates.add(base + "sword_stopped_down_.png");
                } else if ("SHIELD".equals(partType)) {
                    candidates.add(base + "shield_stopped_down_.png");
                } else if ("BOW".equals(partType)) {
                    candidates.add(base + "bow_stopped_down.png");
                } else if ("QUIVER".equals(partType)) {
                    candidates.add(base + "quiver_stopped_down.png");
                }
                candidates.add(base + "stopped_down.png");
            }

            // The first candidate that exists and decodes wins; decode errors move on to the next
            // candidate.
            for (String candidate : candidates) {
                try {
                    if (!AssetIndex.exists(candidate)) {
                        continue;
                    }
                    src = new Pixmap(AssetStore.file(candidate));
                    break;
                } catch (Exception ignored) {
                }
            }
            if (src == null)
                return icon;

            final int width = src.getWidth();
            final int height = src.getHeight();
            int minX = width;
            int minY = height;
            int maxX = -1;
            int maxY = -1;
            int alphaThreshold = 8;
            long sumX = 0L;
            long sumY = 0L;
            long pixels = 0L;

            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int rgba = src.getPixel(x, y);
                    // Pixmap.getPixel returns RGBA8888, so the low byte is alpha; alpha 8 or below
                    // counts as empty.
                    int a = rgba & 0xFF;
                    if (a <= alphaThreshold) {
                        continue;
                    }
                    if (x < minX)
                        minX = x;
                    if (x > maxX)
                        maxX = x;
                    if (y < minY)
                        minY = y;
                    if (y > maxY)
                        maxY = y;
                    sumX += x;
                    sumY += y;
                    pixels++;
                }
            }

            // No pixel passed the threshold, so nothing is cropped.
            if (maxX < minX || maxY < minY) {
                return icon;
            }

            float centerX = (minX + maxX) / 2f;
            float centerY = (minY + maxY) / 2f;
            if (pixels > 0L) {
                // The centroid (mean position of opaque pixels) replaces the box centre. Drawing
                // centres on the visual mass of the icon, not its bounds.
                centerX = (float) sumX / pixels;
                centerY = (float) sumY / pixels;
            }

            int padding = 1;
            // One pixel of padding, clamped to the image. For a 16×16 image with opaque columns
            // 4–11 and rows 2–13, the crop covers columns 3–12 and rows 1–14, which is 10 × 14.
            int left = Math.max(0, minX - padding);
            int top = Math.max(0, minY - padding);
            int right = Math.min(width - 1, maxX + padding);
            int bottom = Math.min(height - 1, maxY + padding);
            int cropWidth = right - left + 1;
            int cropHeight = bottom - top + 1;
            if (pixels > 0L && cacheKey != null) {
                // Centroid as a fraction of the crop, y measured from the top. With centroid (7.5,
                // 7.5) in that example: (7.5 − 3 + 0.5) / 10 = 0.5 and (7.5 − 1 + 0.5) / 14 = 0.5.
                float normalizedX = (centerX - left + 0.5f) / Math.max(1, cropWidth);
                float normalizedYTopDown = (centerY - top + 0.5f) / Math.max(1, cropHeight);
                outfitIconCenterCache.put(cacheKey, new float[] { normalizedX, normalizedYTopDown });
            }

            Texture texture = icon.getTexture();
            int texWidth = texture.getWidth();
            int texHeight = texture.getHeight();

            float srcWidth = Math.max(1, icon.getRegionWidth());
            float srcHeight = Math.max(1, icon.getRegionHeight());
            // The file and the region may differ in size; a 32-wide region over a 16-wide file
            // gives scale 2, so a left edge of 3 becomes a region offset of 6.
            float scaleX = srcWidth / width;
            float scaleY = srcHeight / height;

            int u = icon.getRegionX() + Math.round(left * scaleX);
            int v = icon.getRegionY() + Math.round(top * scaleY);
            int regionWidth = Math.max(1, Math.round(cropWidth * scaleX));
            int regionHeight = Math.max(1, Math.round(cropHeight * scaleY));

            // Start and size are clamped to the texture so the new region never reaches past its
            // edges.
            int clampedU = Math.max(0, Math.min(u, texWidth - 1));
            int clampedV = Math.max(0, Math.min(v, texHeight - 1));
            int clampedWidth = Math.max(1, Math.min(regionWidth, texWidth - clampedU));
            int clampedHeight = Math.max(1, Math.min(regionHeight, texHeight - clampedV));

            // Keep the crop inside the bottom of the source region
            clampedHeight = Math.max(1, Math.min(clampedHeight, (int) srcHeight - (clampedV - icon.getRegionY())));

            // The new region shares the icon's texture; only its bounds change.
            return new TextureRegion(texture, clampedU, clampedV, clampedWidth, clampedHeight);
        } catch (Exception ignored) {
            return icon;
        } finally {
            // The Pixmap is freed on every path, including early returns and exceptions.
            if (src != null) {
                try {
                    src.dispose();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Draws at a fixed pixel scale, not fit-to-cell. When a centroid was recorded for the key,
     * that point lands on the cell centre; otherwise the region's box is centred.
     */
    public void drawCenteredOutfitIcon(String cacheKey, TextureRegion icon, float x, float y, float cell) {
        if (icon == null)
            return;
        final float padding = 6f;
        // With the 66-unit cell used by render, available is 66 − 12 = 54, so base = 54 / 14 ≈
        // 3.86 units per source pixel. A 20-pixel-wide icon then draws about 77 wide, wider than
        // the cell.
        final float available = Math.max(1f, cell - padding * 2f);
        float srcWidth = Math.max(1, icon.getRegionWidth());
        float srcHeight = Math.max(1, icon.getRegionHeight());
        // Uniform scale: 14 source pixels span the available width, so every
        // icon is drawn at the same pixel scale.
        float base = available / 14f;
        float drawW = srcWidth * base;
        float drawH = srcHeight * base;

        float[] center = cacheKey == null ? null : outfitIconCenterCache.get(cacheKey);
        float drawX;
        float drawY;
        if (center != null) {
            float pivotX = center[0] * drawW;
            // The stored centroid is measured from the top, while batch y grows upward, hence 1 −
            // center[1].
            float pivotYFromBottom = (1f - center[1]) * drawH;
            // With drawW 54 and centroid x 0.5: pivot 27, so drawX = x + 33 − 27 = x + 6.
            drawX = x + cell / 2f - pivotX;
            drawY = y + cell / 2f - pivotYFromBottom;
        } else {
            drawX = x + (cell - drawW) / 2f;
            drawY = y + (cell - drawH) / 2f;
        }
        screen.game.batch.draw(icon, drawX, drawY, drawW, drawH);
    }

    /**
     * Returns a new list, but it holds the same part objects as game.ownedOutfits, so changing
     * equipped on them changes the shared entries. Without character info or an owned list, the
     * result is empty.
     */
    public List<OutfitPartInfo> getOwnedOutfitsForSelectedClass() {
        List<OutfitPartInfo> filtered = new ArrayList<OutfitPartInfo>();
        List<OutfitPartInfo> allOwned = screen.game.ownedOutfits;
        if (screen.charInfo == null || allOwned == null)
            return filtered;

        for (OutfitPartInfo part : allOwned) {
            if (part == null)
                continue;
            // A null or empty target counts as ALL; otherwise the target is upper-cased and must
            // equal the viewed class exactly.
            String applies = part.appliesTo == null || part.appliesTo.isEmpty() ? "ALL" : part.appliesTo.toUpperCase();
            if ("ALL".equals(applies) || applies.equals(outfitSelectedClass)) {
                filtered.add(part);
            }
        }
        return filtered;
    }

    /**
     * Icon lookups keyed by class|id|icon|spriteBase; null values are stored too.
     */
    private final Map<String, TextureRegion> outfitIconCache = new HashMap<String, TextureRegion>();
    /**
     * Cropped regions keyed by class|id, as built in render.
     */
    private final Map<String, TextureRegion> outfitIconCropCache = new HashMap<String, TextureRegion>();
    /**
     * Normalised centroid {x, y from top} per class|id key, written by cropTransparentBorder and
     * read by drawCenteredOutfitIcon.
     */
    private final Map<String, float[]> outfitIconCenterCache = new HashMap<String, float[]>();

    /** Id of the part picked in the wardrobe grid, or -1. */
    private int outfitPickedId = -1;
    /** Active wardrobe type filter — part-type id or null for all. */
    private String outfitFilter;

    /**
     * Frees only the pedestal texture and clears the field, so a later render rebuilds it; icon
     * textures come from the screen's texture cache and are not freed here.
     */
    public void dispose() {
        if (outfitPedestal != null) { try { outfitPedestal.dispose(); } catch (Exception ignored) {} outfitPedestal = null; }
    }

    /**
     * One labelled group from buildOutfitMenuSections: parts and rects are filled together, so the
     * same index refers to a part and its cell.
     */
    public static class OutfitMenuSection {
        public String label;
        public final List<OutfitPartInfo> parts = new ArrayList<>();
        public final List<float[]> rects = new ArrayList<>();
    }

}
