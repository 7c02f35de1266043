package com.renrarel.client.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.IntMap;
import com.renrarel.client.effects.BarTrail;
import com.renrarel.client.entities.MobManager;
import com.renrarel.client.entities.MobRenderer;
import com.renrarel.client.i18n.T;
import com.renrarel.client.ui.UISkin;
import com.renrarel.shared.NetworkHelper;
import com.renrarel.shared.models.MobInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Draws everything over entities in HUD space: names, guild tags, titles, HP bars, side icons and
 * speech bubbles. Positions follow the moving entities through a projection of the world camera
 * into HUD space.
 *
 * <p>Labels are snapped to whole physical pixels and, once their size has settled, drawn with a
 * FreeType font baked at that exact pixel size.</p>
 */
public final class EntityOverheadRenderer implements Disposable {

    /**
     * One speech bubble: its text, colour and remaining life in seconds.
     */
    public static class OverheadChat {
        String text;
        /**
         * text stays null here. It is built from speaker and message on first draw.
         */
        public OverheadChat(String text, Color color) { this.message = text; this.color = color; }
        public OverheadChat(String text, Color color, String speaker) {
            this(text, color); this.speaker = speaker;
        }
        String message;
        float life = 10f;
        /** Who said it; shown as a first line when set. */
        String speaker;
        float wx = Float.NaN, wy = Float.NaN;
        Color color;
    }

    /**
     * A name label collected for this frame, with the index of its declutter box.
     */
    private static final class NameEntry {
        String text, role, title, tag;
        int tagColor;
        boolean vip;
        float x, y, offsetY, sortY;
        int box;
    }

    public static final Color MOB_SPEECH = Color.valueOf("f86a1dff");
    private static final Color OVER_BG = new Color(0f, 0f, 0f, 0.5f);
    private static final Color OVER_GREEN = new Color(0f, 0.8f, 0f, 0.8f);
    private static final Color OVER_YELLOW = new Color(0.9f, 0.9f, 0f, 0.8f);
    private static final Color OVER_RED = new Color(0.8f, 0f, 0f, 0.8f);
    private static final Color TRAIL_LOSS = new Color(1f, 1f, 1f, 0.75f);
    private static final Color TRAIL_GAIN = new Color(0.45f, 1f, 0.55f, 0.9f);
    private static final Color NAME_ADMIN = Color.valueOf("ffaa00ff");
    private static final Color NAME_GM = Color.valueOf("e8423aff");
    private static final Color NAME_VIP = Color.valueOf("ffd23aff");
    /** Guild tag colours, indexed by the guild's colour id. */
    static final Color[] TAG_COLORS = {Color.valueOf("e0484fff"), Color.valueOf("5a8cf0ff"), Color.valueOf("55c063ff"),
            Color.valueOf("a46ce0ff"), Color.valueOf("f0bc3cff"), Color.valueOf("8c8c9cff")};
    /** How far outside the HUD a label may stand and still count as on screen. */
    private static final float OFFSCREEN_MARGIN = 8f;
    /** Wrap width of speech bubbles, in HUD units. */
    private static final float SPEECH_WRAP = 230f;

    private final MainGameScreen screen;
    public final Map<String, List<OverheadChat>> overheadChats = new HashMap<>();
    public final Map<Integer, List<OverheadChat>> mobSpeech = new HashMap<>();

    private BitmapFont speechFont;
    private float speechGen = 1f;
    private final GlyphLayout speechLayout = new GlyphLayout();
    private final GlyphLayout nameLayout = new GlyphLayout();
    private final Vector3 speechProj = new Vector3();
    private final Vector3 nameProj = new Vector3();
    private final Color speechColor = new Color();
    /** The names to draw this frame, collected entity by entity, so they can be ordered. */
    private final List<MainGameScreen.RenderEntity> nameQueue = new ArrayList<>(64);
    private final List<MainGameScreen.RenderEntity> hpQueue = new ArrayList<>(64);
    /**
     * Scale of the guild tag relative to the name.
     */
    static final float TAG_SCALE = 0.68f;
    /**
     * Tag layout and the pooled name entries, reused every frame.
     */
    private final GlyphLayout tagLayout = new GlyphLayout();
    private float tagScaleBack = -1;
    private final List<NameEntry> namePool = new ArrayList<>(64);
    private int nameUsed;
    private final NameDeclutter declutter = new NameDeclutter();
    /**
     * Cursor position in HUD space.
     */
    private final Vector3 mouseHud = new Vector3();

    private final float[] boxBuf = new float[4];
    /**
     * Mobile has no cursor, so naming a mob means touching it: touch one and its name stays up for
     * a couple of seconds, so there's time to read it.
     */
    static final long TOUCH_NAME_MS = 2000;
    private int touchedMob = -1;
    private long touchedAt;
    /** Space left for the HP bar below a mob's name. */
    public static final float HP_BAR_PX = 4f;

    /**
     * Base pixel size of name text, before nameK scaling.
     */
    private static final int NAME_BASE_PX = UISkin.gameFontPx(15);
    /** Once a size has been asked for this long, a crisp font is generated for it. */
    private static final long CRISP_STABLE_MS = 250;

    /**
     * Crisp fonts per (physical pixel size, style); trimmed when too many sizes accumulate.
     */
    private final IntMap<BitmapFont> crispFonts = new IntMap<>();
    private final IntMap<Long> crispAsked = new IntMap<>();
    private static final int STYLE_NAME = 0, STYLE_SPEECH = 1;

    public EntityOverheadRenderer(MainGameScreen screen) {
        this.screen = screen;
    }

    public void addOverheadChat(String targetName, String text, Color color, String speaker) {
        overheadChats.computeIfAbsent(targetName, k -> new ArrayList<>()).add(new OverheadChat(text, color, speaker));
    }

    public void addMobSpeech(int eid, String text, Color color) {
        mobSpeech.computeIfAbsent(eid, k -> new ArrayList<>()).add(new OverheadChat(text, color));
    }

    public void removeMobSpeech(int eid) {
        mobSpeech.remove(eid);
    }

    /**
     * Empties all speech bubbles.
     */
    public void clearSpeech() { overheadChats.clear(); mobSpeech.clear(); }


    // ---- layout toward the canvas (world units -> HUD space) ----

    /**
     * How much larger the HUD coordinate system is than the world's.
     */
    public float hudPerWorld() {
        // The world height is floored at 1, so a zero-sized viewport cannot divide by zero.
        return screen.hudViewport.getWorldHeight() / Math.max(1f, screen.worldViewport.getWorldHeight());
    }

    /**
     * Scale for overhead labels: hudPerWorld / 4, clamped to 0.4..1.5.
     */
    public float nameK() {
        // For example, a 720-unit HUD over a 240-unit world gives 3 / 4 = 0.75, and the result is
        // kept within 0.4..1.5.
        return Math.max(0.4f, Math.min(1.5f, hudPerWorld() / 4f));
    }

    /**
     * Cap height of the name font, in world units.
     */
    public float nameHeightWorld() {
        BitmapFont f = UISkin.getSkin().getFont("menu-font");
        float sx = UISkin.scaleX(f), sy = UISkin.scaleY(f);
        // The skin font is shared, so its scale is restored right after measuring.
        f.getData().setScale(nameK() * 1.5f);
        float capH = f.getCapHeight();
        f.getData().setScale(sx, sy);
        return capH / hudPerWorld();
    }

    /**
     * Converts a name-scaled HUD height into world units, plus a 2-unit gap.
     */
    public float overheadAboveName(float rung) { return rung * nameK() / hudPerWorld() + 2f; }

    /**
     * Offset marker: the name goes directly above the given point.
     */
    public static final float NAME_ABOVE = -9999f;

    /**
     * Where a mob's HP bar stands above its feet, following the top of its sprite.
     */
    public float mobBarOffset(com.renrarel.shared.models.MobInfo m) {
        return MobRenderer.get().spriteTop(m.textureBase) + -12f + HP_BAR_PX - 3f;
    }

    /**
     * The sprite behind a skull code (white/red/black/yellow/orange/green).
     */
    public TextureRegion skullTexture(int mark) {
        switch (mark) {
            case 1:
                return screen.skullWhite;
            case 2:
                return screen.skullRed;
            case 3:
                return screen.skullBlack;
            case 4:
                return screen.skullYellow;
            case 5:
                return screen.skullOrange;
            case 6:
                return screen.skullGreen;
            default:
                return null;
        }
    }

    public void renderSkull(float x, float y, int mark, float offsetY) {
        TextureRegion marker = skullTexture(mark);
        if (marker == null) return;
        screen.game.batch.draw(marker, x - 6, y + offsetY, 12, 12);
    }

    /**
     * Draws the small icons beside an entity: skull, guild emblem and, for the own character, the
     * active conditions.
     */
    public void renderSideIcons(float x, float y, int mark, boolean mine) {
        renderSideIcons(x, y, mark, mine, null);
    }

    public void renderSideIcons(float x, float y, int mark, boolean mine, MobInfo m) {
        // Whole numbers, so the 6x6 pixel sprites come out picture-perfect and not as blended mush.
        float ix = (int) x + 6, iy = (int) y + 12;
        int n = 0;
        TextureRegion sk = skullTexture(mark);
        if (sk != null) {
            screen.game.batch.draw(sk, ix, iy - 6, 6, 6);
            n = 1;
        }
        // The own emblem for the player, the mob's guild for others.
        int[] emblem = mine ? screen.guildPanel.myEmblem() : null;
        // For the own character, emblem[0] is the tag index and emblem[1..2] go to
        // drawWorldEmblem. Without an emblem the index is 0, and nothing is drawn.
        int tagIdx = mine ? (emblem != null ? emblem[0] : 0) : (m != null ? m.guildId : 0);
        if (tagIdx > 0) {
            // Icons fill columns of four at a 7-unit pitch. n / 4 picks the column and n % 4 the
            // row. For example, n = 5 is one column right and 14 units down.
            float ex = ix + (n / 4) * 7f;
            // An emblem with no skull before it takes the skull's slot, 6 units down.
            float ey = iy - (n != 0 ? (n % 4 + 1) * 7 : 6);
            if (mine) screen.guildPanel.drawWorldEmblem(screen.game.batch, tagIdx, emblem[1], emblem[2], ex, ey, 6);
            else screen.guildPanel.drawWorldEmblem(screen.game.batch, m, ex, ey, 6);
            n++;
        }
        if (mine) {
            for (String cond : screen.game.spellBook.activeConditionList()) {
                String icon = SIDE_ICON.get(cond);
                if (icon == null) continue;
                TextureRegion ic = screen.game.getItemTexture(icon);
                if (ic == null) continue;
                float ex = ix + (n / 4) * 7f, ey = iy - (n % 4 + 1) * 7;
                screen.game.batch.draw(ic, ex, ey, 6, 6);
                n++;
            }
        }
    }

    /**
     * Icons for conditions: afflictions (poison, fire, energy...) and effects (haste, paralyze, mana
     * shield, regeneration, fed, attributes).
     */
    public static final java.util.Map<String, String> SIDE_ICON = java.util.Map.ofEntries(
            java.util.Map.entry("POISON", "ui/elements/poison.png"),
            java.util.Map.entry("FIRE", "ui/elements/fire.png"),
            java.util.Map.entry("ENERGY", "ui/elements/energy.png"),
            java.util.Map.entry("FREEZING", "ui/elements/freezing.png"),
            java.util.Map.entry("CURSED", "ui/elements/cursed.png"),
            java.util.Map.entry("DAZZLED", "ui/elements/dazzled.png"),
            java.util.Map.entry("BLEEDING", "ui/elements/bleeding.png"),
            java.util.Map.entry("DROWN", "ui/elements/drown.png"),
            java.util.Map.entry("HASTE", "ui/status/haste.png"),
            java.util.Map.entry("PARALYZE", "ui/status/paralyze.png"),
            java.util.Map.entry("MANASHIELD", "ui/status/manashield.png"),
            java.util.Map.entry("REGENERATION", "ui/status/regeneration.png"),
            java.util.Map.entry("FED", "ui/status/fed.png"),
            java.util.Map.entry("ATTRIBUTES", "ui/status/attributes.png"));

    public void renderEntityHP(float x, float y, float hp, float maxHP, float yOffset, BarTrail trail) {
        if (screen.overSheet == null) return;
        // Whole-number position, centred on the entity.
        int bx = (int) x - 12, by = (int) y + (int) yOffset;
        // maxHP of 0 or less shows an empty bar. The fraction is clamped to 0..1.
        float pct = maxHP > 0 ? hp / maxHP : 0f;
        if (pct < 0) pct = 0; else if (pct > 1) pct = 1;
        Color fill = pct >= 0.6f ? OVER_GREEN : (pct >= 0.2f ? OVER_YELLOW : OVER_RED);
        screen.game.batch.setColor(OVER_BG);
        // The dark tint is drawn once over the background cell and once over the whole fill strip,
        // which makes the empty track.
        screen.game.batch.draw(screen.overSheet, bx, by, 24, 24, 0, 0, screen.overW, screen.overH, false, false);
        screen.game.batch.draw(screen.overSheet, bx, by, 24, 24, screen.overFillX, 0, screen.overW, screen.overH, false, false);
        // The trail shows recently lost or gained HP as a separate segment next to the solid fill.
        if (trail != null) {
            trail.update(pct, Gdx.graphics.getDeltaTime());
            float sw = trail.solid(pct), gs = -1, ge = -1;
            if (trail.losing(pct)) { gs = pct; ge = trail.shown; }
            else if (trail.gaining(pct)) { gs = trail.shown; ge = pct; }
            if (gs >= 0 && ge > gs) {
                int full = screen.overW;
                screen.game.batch.setColor(trail.losing(pct) ? TRAIL_LOSS : TRAIL_GAIN);
                screen.game.batch.draw(screen.overSheet, bx + gs * 24, by,
                        (ge - gs) * 24, 24,
                        screen.overFillX + (int) (gs * full), 0,
                        Math.max(1, (int) (full * (ge - gs))), screen.overH, false, false);
            }
            // The coloured fill keeps the colour chosen from the real HP and only takes its width
            // from the trail.
            pct = sw; // the solid fill is what's left beside the trail
        }
        screen.game.batch.setColor(fill);
        screen.game.batch.draw(screen.overSheet, bx, by, 24 * pct, 24,
                screen.overFillX, 0, (int) (screen.overW * pct), screen.overH, false, false);
        screen.game.batch.setColor(Color.WHITE);
        screen.game.batch.draw(screen.overSheet, bx, by, 24, 24, screen.overFrameX, 0, screen.overW, screen.overH, false, false);
        screen.game.batch.setColor(Color.WHITE);
    }

    /**
     * Draws the HP bars and side icons of the player and all mobs, sorted by depth.
     */
    public void renderHpQueue(float delta) {
        if (screen.charInfo == null) return;
        hpQueue.clear();
        hpQueue.add(new MainGameScreen.RenderEntity(screen.visualY, () -> {
            // The own bar and icons are only drawn on frames with a positive delta.
            if (delta <= 0) return;
            renderEntityHP(screen.visualX, screen.visualY, screen.charInfo.hp, screen.charInfo.maxHp,
                    12, screen.entityFx.get(Integer.MIN_VALUE).bar);
            renderSideIcons(screen.visualX, screen.visualY, screen.charInfo.skull, true); // the own guild badge stands beside you
        }));
        for (MobInfo m : MobManager.get().getMobs()) {
            // A mob entry carrying the own name, in any case, is skipped because the own character
            // is queued above.
            if (screen.charInfo != null && screen.charInfo.name != null
                    && screen.charInfo.name.equalsIgnoreCase(m.mobName)) continue;
            float rx = MobManager.get().getRenderX(m.entityId), ry = MobManager.get().getRenderY(m.entityId);
            final MobInfo fm = m;
            boolean creature = screen.isPlayerMob(fm);
            float off = creature ? 12f : mobBarOffset(fm), skullY = creature ? 34f : 22f + off;
            hpQueue.add(new MainGameScreen.RenderEntity(ry, () -> {
                renderEntityHP(rx, ry, fm.hp, fm.maxHp, off, screen.entityFx.get(fm.entityId).bar);
                if (creature) renderSideIcons(rx, ry, fm.skull, false, fm);
                else if (fm.skull > 0) renderSkull(rx, ry, fm.skull, skullY);
            }));
        }
        Collections.sort(hpQueue);
        for (int hq = 0; hq < hpQueue.size(); hq++) hpQueue.get(hq).render.run();
    }

    /**
     * Names float over the bodies, set in HUD space at a position projected through the world
     * camera - so the name doesn't inflate with the world squares, and yet keeps up with the moving
     * creature.
     */
    public void renderEntityName(String name, String role, float x, float y, float yOffset) {
        renderEntityName(name, role, false, x, y, yOffset);
    }

    public void renderEntityName(String name, String role, boolean vip, float x, float y, float yOffset) {
        renderEntityName(name, role, vip, x, y, yOffset, 0);
    }

    public void renderEntityName(String name, String role, boolean vip, float x, float y, float yOffset,
            float shiftX) {
        renderEntityName(name, role, vip, x, y, yOffset, shiftX, null, 0);
    }

    /**
     * Font for guild tags: a crisp one at tag size, or the given font temporarily scaled down
     * (undone by restoreTag).
     */
    private BitmapFont tagFont(BitmapFont font) {
        // The tag font is the name size times TAG_SCALE, for example 0.68 of a 1.5 × nameK name.
        BitmapFont c = crispFont(STYLE_NAME, NAME_BASE_PX * 1.5f * TAG_SCALE * nameK());
        if (c != null) return c;
        // This remembers the skin font's scale so restoreTag can undo the shrink. A crisp font is
        // returned unscaled, and restoreTag then does nothing.
        tagScaleBack = font.getData().scaleX;
        font.getData().setScale(tagScaleBack * TAG_SCALE);
        return font;
    }

    private void restoreTag(BitmapFont font) {
        // -1 marks "nothing to restore", so a second call has no effect.
        if (tagScaleBack > 0) { font.getData().setScale(tagScaleBack); tagScaleBack = -1; }
    }

    /**
     * Width of the "[tag] " prefix, or 0 without a tag.
     */
    private float tagWidth(BitmapFont font, String tag) {
        if (tag == null || tag.isEmpty()) return 0;
        BitmapFont f = tagFont(font);
        tagLayout.setText(f, "[" + tag + "] ");
        restoreTag(f);
        return tagLayout.width;
    }

    /**
     * Draws a name, with an optional guild tag before it, above a world position.
     */
    public void renderEntityName(String name, String role, boolean vip, float x, float y, float yOffset,
            float shiftX, String tag, int tagColor) {
        Vector3 s = nameProj.set(x, y, 0);
        screen.camera.project(s);
        // project() returns y counted up from the bottom, while the viewport's unproject() expects
        // y counted down from the top, so y is flipped in between.
        s.y = Gdx.graphics.getHeight() - s.y;
        screen.hudViewport.unproject(s);
        float hx = s.x, hy = s.y;
        // Until a crisp font exists for this size, the skin font is scaled and positions are whole
        // HUD units instead of snapped pixels.
        BitmapFont font = crispFont(STYLE_NAME, NAME_BASE_PX * 1.5f * nameK());
        boolean crisp = font != null;
        if (!crisp) {
            font = UISkin.getSkin().getFont("menu-font");
            font.getData().setScale(nameK() * 1.5f);
        }
        String display;
        if (role != null && role.equalsIgnoreCase("GM")) {
            display = "GM " + name;
        } else {
            display = name;
        }

        float tw = tagWidth(font, tag);
        nameLayout.setText(font, display);
        // Name plus guild tag are centered as one.
        float px = crisp ? snapX(hx - (nameLayout.width + tw) / 2f + shiftX)
                : (int) (hx + shiftX) - (int) ((nameLayout.width + tw) / 2f);
        // NAME_ABOVE places the text so its bottom sits on the point. Any other offset is in HUD
        // units scaled by nameK.
        float py = crisp ? snapY(hy + (yOffset == NAME_ABOVE ? nameLayout.height : nameK() * yOffset))
                : (yOffset == NAME_ABOVE ? (int) (hy + nameLayout.height) : (int) hy + (int) (nameK() * yOffset));
        if (tw > 0) {
            BitmapFont tf = tagFont(font);
            tagLayout.setText(tf, "[" + tag + "]");
            // Align the bottom of the smaller tag with the name's.
            float ty = py - (nameLayout.height - tagLayout.height) + tagLayout.height * 0.18f;
            // Colour ids outside the table fall to its first or last entry.
            tf.setColor(TAG_COLORS[Math.max(0, Math.min(TAG_COLORS.length - 1, tagColor))]);
            tf.draw(screen.game.batch, "[" + tag + "]", px, crisp ? snapY(ty) : (float) (int) ty);
            tf.setColor(Color.WHITE);
            restoreTag(tf);
            // tw includes the trailing space measured in tagWidth, so the name starts one space
            // after the tag.
            float hp = px + tw;
            px = crisp ? snapX(hp) : (float) (int) hp;
        }

        boolean isAdmin = role != null && role.equalsIgnoreCase("ADMIN");
        boolean isGm = role != null && role.equalsIgnoreCase("GM");
        // Staff and VIP names are drawn through a gradient texture; if that can't be started, a flat
        // colour is used instead.
        Texture grad = isAdmin ? screen.texNameGradient : isGm ? screen.texNameGm : vip ? screen.texNameVip : null;
        font.setColor(Color.WHITE);
        float top = py, bottom = py - nameLayout.height;
        // When the gradient shader cannot be started, a flat staff or VIP colour is used. The
        // shader is reset to the HUD one either way.
        if (grad != null && !screen.beginGradient(grad, top, bottom)) {
            font.setColor(isAdmin ? NAME_ADMIN : isGm ? NAME_GM : NAME_VIP);
        }
        font.draw(screen.game.batch, display, px, py);
        screen.game.batch.setShader(screen.hudShader());
        font.setColor(Color.WHITE);
    }

    public void renderEntityTitle(String title, float x, float y, float yOffset) {
        renderEntityTitle(title, x, y, yOffset, 0);
    }

    /**
     * The title sits above the name, smaller and in a parchment colour.
     */
    public void renderEntityTitle(String title, float x, float y, float yOffset, float shiftX) {
        if (title == null || title.isEmpty()) return;

        Vector3 s = nameProj.set(x, y, 0);
        screen.camera.project(s);
        s.y = Gdx.graphics.getHeight() - s.y;
        screen.hudViewport.unproject(s);
        s.x += shiftX;

        float size = NAME_BASE_PX * 1.10f * nameK();
        BitmapFont font = crispFont(STYLE_NAME, size);
        boolean crisp = font != null;
        if (!crisp) {
            font = UISkin.getSkin().getFont("menu-font");
            font.getData().setScale(nameK() * 1.10f);
        }
        nameLayout.setText(font, title);
        float px = crisp ? snapX(s.x - nameLayout.width / 2f)
                : (int) (s.x - nameLayout.width / 2f);
        float py = crisp ? snapY(s.y + yOffset * nameK() + nameLayout.height + nameK() * 3f)
                : (float) (int) ((int) s.y + (int) (yOffset * nameK()) + nameLayout.height + nameK() * 3f);

        font.setColor(0.78f, 0.74f, 0.62f, 1f);
        font.draw(screen.game.batch, title, px, py);
        font.setColor(Color.WHITE);
        // The skin font is left at the name scale, not at whatever scale it had before.
        if (!crisp) font.getData().setScale(nameK() * 1.5f);
    }


    /**
     * Takes the next entry from the pool, growing the pool when needed.
     */
    private NameEntry nextName(String name, String role, boolean vip, String title,
            float x, float y, float yOffset, float sortY) {
        // The pool only grows, and nameUsed is reset at the start of each frame.
        if (nameUsed == namePool.size()) namePool.add(new NameEntry());
        NameEntry e = namePool.get(nameUsed++);
        // The tag is cleared on reuse so a tag from an earlier frame cannot stick to another
        // entity.
        e.text = name; e.role = role; e.vip = vip; e.title = title; e.tag = null; e.tagColor = 0;
        e.x = x; e.y = y; e.offsetY = yOffset; e.sortY = sortY;
        return e;
    }

    /**
     * The patch of HUD space this label would claim (x, y, width, height in a shared buffer), or
     * null when it isn't even on screen.
     */
    private float[] nameBox(NameEntry e) {
        Vector3 s = nameProj.set(e.x, e.y, 0);
        screen.camera.project(s);
        s.y = Gdx.graphics.getHeight() - s.y;
        screen.hudViewport.unproject(s);
        float ox = screen.hudExtraX(), oy = screen.hudExtraY();
        if (!NameDeclutter.onScreen(s.x, s.y,
                -ox, ox + 1280, -oy, oy + 720, OFFSCREEN_MARGIN)) return null;
        BitmapFont font = crispFont(STYLE_NAME, NAME_BASE_PX * 1.5f * nameK());
        if (font == null) {
            font = UISkin.getSkin().getFont("menu-font");
            font.getData().setScale(nameK() * 1.5f);
        }
        String display = e.role != null && e.role.equalsIgnoreCase("GM") ? "GM " + e.text : e.text;
        float tw = tagWidth(font, e.tag);
        nameLayout.setText(font, display);
        float top = s.y + (e.offsetY == NAME_ABOVE ? nameLayout.height : e.offsetY * nameK());
        float nameH = nameLayout.height + nameK() * 3f;
        boolean titled = e.title != null && !e.title.isEmpty();
        // A title sits one rung above the name: the footprint reaches up to it, so two entities
        // carrying one cannot settle across each other in the same slot.
        if (titled) {
            // 0.73333335 is the ratio of the title size to the name size, 1.10 / 1.5. With the
            // 3-unit gap, it is one title rung.
            top += nameLayout.height * 0.73333335f + nameK() * 3f;
        }
        boxBuf[0] = s.x - (nameLayout.width + tw) / 2f;
        // Top was raised by the title rung, so the bottom stays at the bottom of the name. When
        // titled, the box spans from the name's bottom to the title's top.
        boxBuf[1] = top - nameH - (titled ? nameLayout.height * 0.73333335f + nameK() * 3f : 0f);
        boxBuf[2] = tw + nameLayout.width;
        boxBuf[3] = top - boxBuf[1];
        // The same array is returned on every call. The caller must copy out the four values
        // before nameBox runs again.
        return boxBuf;
    }

    /**
     * Which mob is under the cursor right now. On a touchscreen it's the last touched one, kept for
     * TOUCH_NAME_MS so the name stays up long enough to read.
     */
    private int hoveredMob() {
        if (!screen.game.mobileUi) return mobAt(Gdx.input.getX(), Gdx.input.getY());
        long now = System.currentTimeMillis();
        // Only the first two touch pointers are checked.
        for (int p = 0; p < 2; p++) {
            if (!Gdx.input.isTouched(p)) continue;
            int eid = mobAt(Gdx.input.getX(p), Gdx.input.getY(p));
            if (eid != -1) { touchedMob = eid; touchedAt = now; }
        }
        // The touched mob is reported until TOUCH_NAME_MS after the last touch that hit it.
        return touchedMob != -1 && now - touchedAt <= TOUCH_NAME_MS ? touchedMob : -1;
    }

    /**
     * The mob standing under the given screen position, or -1.
     */
    private int mobAt(int px, int py) {
        // Where the cursor falls, in HUD units, so it can be compared with the projected bodies.
        mouseHud.set(px, py, 0);
        screen.hudViewport.unproject(mouseHud);
        float wpu = hudPerWorld();
        int best = -1;
        float bestX = Float.MAX_VALUE;
        for (MobInfo m : com.renrarel.client.entities.MobManager.get().getMobs()) {
            if (screen.isPlayerMob(m) || m.dead) continue; // hover is for mobs to attack
            Vector3 s = nameProj.set(MobManager.get().getRenderX(m.entityId), MobManager.get().getRenderY(m.entityId), 0);
            screen.camera.project(s); // it's compared with the cursor, so into HUD space
            s.y = Gdx.graphics.getHeight() - s.y;
            screen.hudViewport.unproject(s);
            float dx = Math.abs(mouseHud.x - s.x), dy = mouseHud.y - s.y; // dy>0: above it
            // Hit area: one square wide, from half a square below the feet up to just above the HP bar.
            if (dx <= 12 * wpu && dy >= -12 * wpu && dy <= (mobBarOffset(m) + 12) * wpu && dx < bestX) {
                bestX = dx; best = m.entityId;
            }
        }
        return best;
    }

    // ---- squares and names ----

    /**
     * The names of all characters, mobs and NPCs in one decluttered, depth-sorted queue, followed
     * by the speech bubbles.
     */
    public void renderOverheadQueue() {
        if (screen.charInfo == null) return;
        trimCrispFonts();
        // Names are hidden while the config window is open.
        nameQueue.clear();
        // The queue is already emptied, so nothing from an earlier frame is drawn while the config
        // window is open.
        if (screen.isConfigOpen) return;
        nameUsed = 0;
        declutter.clear();

        // The own name, with the level for plain players.
        String ownName = screen.charInfo.name;
        // Plain players, with a PLAYER role or none, show their level. Staff show the bare name.
        NameEntry self = nextName(screen.charInfo.role == null || screen.charInfo.role.equalsIgnoreCase("PLAYER")
                        ? T.f("game1.name_lv", ownName, screen.charInfo.level) : ownName,
                screen.charInfo.role, screen.charInfo.vip, screen.charInfo.title, (int) screen.visualX,
                (int) screen.visualY, 82, screen.visualY);
        int[] emblem = screen.guildPanel.myEmblem();
        if (emblem != null) { self.tag = screen.guildPanel.myTag(); self.tagColor = emblem[1]; }
        float[] mine = nameBox(self);
        // The own name is always shown.
        self.box = mine == null ? -1 : declutter.add(mine[0], mine[1], mine[2], mine[3], true, 0);
        // The target and the cursor's mob always show their name, no matter how many there are.
        int selectedEid = screen.selectedMobId, hoveredEid = hoveredMob();
        for (MobInfo m : MobManager.get().getMobs()) {
            if (screen.charInfo != null && screen.charInfo.name != null
                    && screen.charInfo.name.equalsIgnoreCase(m.mobName))
                continue;
            int rx = (int) MobManager.get().getRenderX(m.entityId), ry = (int) MobManager.get().getRenderY(m.entityId);
            // Players get their name at the same rung as the own one; mobs get it above their HP bar.
            NameEntry me;
            boolean always;
            if (screen.isPlayerMob(m)) {
                // Other players with any role show no level.
                String mn = m.role != null ? m.mobName : T.f("game1.name_lv", m.mobName, m.level);
                me = nextName(mn, m.role, m.vip, m.title, rx, ry, 82, ry);
                // Guild members carry their guild tag before the name.
                if (m.guildId > 0) { me.tag = m.guildTag; me.tagColor = m.guildColor; }
                always = true;
            } else {
                boolean focused = m.entityId == selectedEid || m.entityId == hoveredEid;
                // Mode 2 shows only focused mobs' names; mode 0 shows all of them regardless of room.
                int mode = screen.configMobNames;
                if (mode == 2 && !focused) continue;
                // A mob name stands 1 unit above its HP bar.
                float ny = mobBarOffset(m) + ry + HP_BAR_PX + 1;
                me = nextName(T.f("game1.name_lv", m.mobName, m.level),
                        null, false, null, rx, ny, NAME_ABOVE, ry);
                always = focused || mode == 0;
            }
            float dx = rx - screen.visualX, dy = ry - screen.visualY;
            float[] box = nameBox(me);
            me.box = box == null ? -1
                    : declutter.add(box[0], box[1], box[2], box[3], always, dx * dx + dy * dy);
        }
        // NPC names on the player's floor.
        for (NetworkHelper.NpcInfo npc : screen.worldNpcs) {
            if (npc.z != screen.playerFloor()) continue;
            // NPCs stand on square coordinates; ×24 + 12 gives the centre of their 24-unit square.
            int npcX = (int) (npc.x * 24 + 12), npcY = (int) (npc.y * 24 + 12);
            NameEntry ne = nextName(npc.name, null, false, null, npcX, npcY, 58, npcY);
            float[] nbox = nameBox(ne);
            ne.box = nbox == null ? -1 : declutter.add(nbox[0], nbox[1], nbox[2], nbox[3], true, 0);
        }

        float oxAll = screen.hudExtraX();
        // Labels are kept 4 units inside the widened HUD edges.
        declutter.resolve(-oxAll + 4, oxAll + 1280 - 4);

        for (int i = 0; i < nameUsed; i++) {
            NameEntry e = namePool.get(i);
            // A patch that gave up is simply not drawn - rather gone than overlapping.
            if (e.box < 0 || !declutter.visible(e.box)) continue;
            final NameEntry draw = e;
            // How far the label was pushed from its spot; its title moves with it.
            final float shift = declutter.shiftX(e.box);
            // The lambda keeps a pooled entry. The queue is run below in this same call, before
            // the next frame's nextName() calls reuse the entries.
            nameQueue.add(new MainGameScreen.RenderEntity(e.sortY, () -> {
                renderEntityName(draw.text, draw.role, draw.vip, draw.x, draw.y, draw.offsetY, shift,
                        draw.tag, draw.tagColor);
                if (draw.title != null)
                    renderEntityTitle(draw.title, draw.x, draw.y, draw.offsetY, shift);
            }));
        }
        Collections.sort(nameQueue);
        for (int nq = 0; nq < nameQueue.size(); nq++) nameQueue.get(nq).render.run();
        // Speech bubbles go over all names.
        renderOverheadChat(screen.game.batch, Gdx.graphics.getDeltaTime());
    }

    /**
     * Fallback speech font, generated once at the layout font scale.
     */
    private BitmapFont speechFont() {
        if (speechFont == null) {
            speechGen = UISkin.layoutFontScale();
            FreeTypeFontGenerator g = new FreeTypeFontGenerator(UISkin.gameFontFile());
            FreeTypeFontGenerator.FreeTypeFontParameter p = new FreeTypeFontGenerator.FreeTypeFontParameter();
            p.size = UISkin.gameFontPx(speechGen * 12);
            p.color = Color.WHITE;
            p.borderWidth = speechGen * 1.2f;
            p.borderColor = Color.BLACK;
            UISkin.crispFilters(p);
            speechFont = g.generateFont(p);
            // Positions are snapped by the callers, so fractional positions must stay intact.
            speechFont.setUseIntegerPositions(false);
            g.dispose();
        }
        return speechFont;
    }

    /**
     * Physical pixels (backbuffer) per HUD unit right now.
     */
    float pxPerHud() {
        float back = Gdx.graphics.getWidth() > 0
                ? (float) Gdx.graphics.getBackBufferWidth() / Gdx.graphics.getWidth() : 1f;
        // Physical pixels = on-screen width × backbuffer ratio ÷ HUD width. For example, 1920 wide
        // at ratio 2 over 1280 HUD units gives 3. The result never drops below 0.25.
        return Math.max(0.25f, screen.hudViewport.getScreenWidth() * back
                / Math.max(1f, screen.hudViewport.getWorldWidth()));
    }

    /**
     * x, snapped to a whole physical pixel: labels at sub-pixel positions come out blurred. The
     * left edge is taken straight from the camera (position minus half the viewport) rather than
     * through unproject/project, which would add a small rounding error.
     */
    float snapX(float hx) {
        Camera cam = screen.hudViewport.getCamera();
        float left = cam.position.x - cam.viewportWidth / 2f;
        float p = pxPerHud();
        // Snapping counts pixels from the camera's left edge. For example, with left = 0, p = 1.5
        // and hx = 10.2: 15.3 px rounds to 15, which gives 10.0 HUD units.
        return left + Math.round((hx - left) * p) / p;
    }

    float snapY(float hy) {
        Camera cam = screen.hudViewport.getCamera();
        float bottom = cam.position.y - cam.viewportHeight / 2f;
        float p = pxPerHud();
        return bottom + Math.round((hy - bottom) * p) / p;
    }

    /**
     * Outline width of the crisp fonts at their base size.
     */
    private static final float CRISP_BORDER = 1.2f;

    /**
     * A font baked at the physical target size, or null until that size has been asked for
     * CRISP_STABLE_MS, so sizes that change every frame don't each bake a font.
     */
    BitmapFont crispFont(int style, float worldPx) {
        float p = pxPerHud();
        int px = Math.max(6, Math.round(worldPx * p));
        // Style is only 0 or 1, so px * 2 + style gives each (size, style) pair its own key. For
        // example, an 18 px name font is key 36 and an 18 px speech font is key 37.
        int key = px * 2 + style;
        BitmapFont f = crispFonts.get(key);
        if (f == null) {
            long now = System.currentTimeMillis();
            Long since = crispAsked.get(key);
            // The first request for a size only records when it was asked and returns null. The
            // font is baked on a later request at least CRISP_STABLE_MS after that one, so a size
            // that drifts every frame keeps falling back to the skin font.
            if (since == null) { crispAsked.put(key, now); return null; }
            if (now - since < CRISP_STABLE_MS) return null;
            f = generateCrisp(style, px);
            crispFonts.put(key, f);
        }
        // Crisp fonts are shared between callers, so the scale is set again on every request. At p
        // = 2, a 45 px font drawn at scale 0.5 covers 22.5 HUD units, the size that was asked for.
        f.getData().setScale(1f / p);
        return f;
    }

    /**
     * Rasterises a crisp font at its physical pixel size.
     */
    private static BitmapFont generateCrisp(int style, int size) {
        FreeTypeFontGenerator g = new FreeTypeFontGenerator(UISkin.gameFontFile());
        // The generator is disposed even when baking throws.
        try {
        FreeTypeFontGenerator.FreeTypeFontParameter p = new FreeTypeFontGenerator.FreeTypeFontParameter();
        p.size = size;
        p.color = Color.WHITE;
        if (style == STYLE_NAME) {
            // The outline of the base name font, scaled to this size.
            p.borderWidth = size * CRISP_BORDER / (float) NAME_BASE_PX;
            p.borderColor = Color.valueOf("262626");
        } else {
            // The outline of the 12 px speech font, scaled to this size.
            p.borderWidth = size * CRISP_BORDER / (float) UISkin.gameFontPx(12);
            p.borderColor = Color.BLACK;
        }
        UISkin.crispFilters(p);
        BitmapFont f = g.generateFont(p);
        f.setUseIntegerPositions(false); // positions are snapped by the caller
        return f;
        } finally { g.dispose(); }
    }

    /**
     * Drops all crisp fonts once too many sizes have accumulated.
     */
    private void trimCrispFonts() {
        // Past 6 baked fonts or 64 asked-for keys, everything is dropped, not only the old sizes.
        // Every size then waits CRISP_STABLE_MS again before it is baked anew.
        if (crispFonts.size <= 6 && crispAsked.size <= 64) return;
        for (BitmapFont f : crispFonts.values()) f.dispose();
        crispFonts.clear();
        crispAsked.clear();
    }

    /**
     * Draws and ages the speech bubbles over the player and all mobs.
     */
    public void renderOverheadChat(Batch batch, float delta) {
        if (screen.charInfo == null) return;
        // Speech text is 12 px scaled by nameK, but never below 0.75 of that.
        BitmapFont f = crispFont(STYLE_SPEECH, UISkin.gameFontPx(12) * Math.max(0.75f, nameK()));
        if (f == null) {
            f = speechFont();
            // The fallback font was baked at speechGen, so dividing by it yields the same
            // on-screen size as a crisp font would.
            f.getData().setScale(Math.max(0.75f, nameK()) / speechGen);
        }

        // The own bubbles stand above the own name, and above the title when there is one.
        float py = (((screen.charInfo.title != null && !screen.charInfo.title.isEmpty()) ? 24f : 8f)
                + 82) * nameK();
        drawOverheadList(batch, delta, f, overheadChats.get(screen.charInfo.name),
                screen.visualX, screen.visualY, py, Float.NaN);
        for (MobInfo m : MobManager.get().getMobs()) {
            if (screen.charInfo != null && screen.charInfo.name != null
                    && screen.charInfo.name.equalsIgnoreCase(m.mobName))
                continue;
            float mx = MobManager.get().getRenderX(m.entityId), my = MobManager.get().getRenderY(m.entityId);
            // Above the entity's own name: a player mob's at the fixed rung (plus its title), a
            // mob's over its HP bar and name.
            float off = screen.isPlayerMob(m)
                    ? ((m.title != null && !m.title.isEmpty()) ? 24f : 8f) + 82
                    : mobBarOffset(m) + HP_BAR_PX + 1 + nameHeightWorld() + 3;
            // Player offsets are in name-scaled units, so they are multiplied by nameK. Mob
            // offsets are in world units, so they are converted by hudPerWorld.
            float oy = off * (screen.isPlayerMob(m) ? nameK() : hudPerWorld());
            // Chat addressed to the mob by name stacks above its own speech.
            float y = drawOverheadList(batch, delta, f, mobSpeech.get(m.entityId), mx, my, oy, Float.NaN);
            // Chat keyed by the mob's name stacks on top of its speech. A mob without a name uses
            // the key "Mob".
            drawOverheadList(batch, delta, f,
                    overheadChats.get(m.mobName != null ? m.mobName : "Mob"), mx, my, oy, y);
        }
        f.setColor(Color.WHITE);
    }

    /**
     * Draws one stack of bubbles above a world position and ages them; returns the top of the
     * stack, so another stack can rise above it.
     */
    private float drawOverheadList(Batch batch, float delta, BitmapFont font,
            List<OverheadChat> list, float wx, float wy, float oy, float stackUnder) {
        // With nothing to draw, the incoming stack top is passed through unchanged. It is NaN when
        // there was none.
        if (list == null || list.isEmpty()) return stackUnder;
        // The list is walked backwards so removing an expired entry skips nothing. The newest
        // bubble is drawn lowest, and older ones rise above it.
        for (int ch = list.size() - 1; ch >= 0; ch--) {
            OverheadChat c = list.get(ch);
            c.life -= delta;
            if (c.life <= 0) { list.remove(ch); continue; }
            Vector3 s = speechProj.set(wx, wy, 0);
            screen.camera.project(s);
            s.y = Gdx.graphics.getHeight() - s.y;
            screen.hudViewport.unproject(s);
            float sy = s.y + oy;
            // With a known speaker, a line naming them comes before the message.
            if (c.text == null) {
                c.text = c.speaker != null ? T.f("game1.says", c.speaker) + "\n" + c.message
                        : c.message;
            }
            // Alpha is 1 until the last second of life, then it fades with the remaining seconds.
            float alpha = Math.min(1f, c.life);
            speechLayout.setText(font, c.text, speechColor.set(c.color.r, c.color.g, c.color.b, alpha), SPEECH_WRAP, Align.center, true);
            // A stack below this one stays; this one rises above it rather than overlap.
            if (!Float.isNaN(stackUnder)) sy = Math.max(sy, stackUnder);
            // Snap each line's x to whole pixels: centred lines end up on half-pixels otherwise.
            float p = pxPerHud();
            for (int r = 0; r < speechLayout.runs.size; r++) {
                GlyphLayout.GlyphRun run = speechLayout.runs.get(r);
                run.x = Math.round(run.x * p) / p;
            }
            // 115 is half of SPEECH_WRAP, so the 230-wide wrap box is centred on the entity.
            // font.draw takes the top edge, hence height + sy.
            font.draw(batch, speechLayout, snapX(s.x - 115f), snapY(speechLayout.height + sy));
            // The next bubble starts 4 units above this one's top.
            stackUnder = sy + speechLayout.height + 4f;
        }
        return stackUnder;
    }

    @Override
    public void dispose() {
        // After dispose, a later speech draw would bake a fresh fallback font.
        if (speechFont != null) { speechFont.dispose(); speechFont = null; }
        for (BitmapFont f : crispFonts.values()) f.dispose();
        crispFonts.clear();
        crispAsked.clear();
        overheadChats.clear();
        mobSpeech.clear();
        nameQueue.clear();
        hpQueue.clear();
    }
}
