package com.renrarel.client.entities;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.renrarel.client.RavionGame;
import com.renrarel.client.assets.AssetIndex;
import com.renrarel.client.assets.AssetStore;
import com.renrarel.client.assets.SpriteDecoder;
import com.renrarel.client.assets.SpriteSheets;
import com.renrarel.shared.models.MobInfo;
import com.renrarel.shared.models.OutfitPartInfo;
import com.renrarel.shared.models.Vocation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PlayerRenderer {

    /**
     * Created eagerly. render and renderLayersOnly draw nothing until init supplies the game.
     */
    private static final PlayerRenderer instance = new PlayerRenderer();

    public static PlayerRenderer get() {
        return instance;
    }

    private RavionGame game;
    /**
     * Also holds nulls for files that failed to load, and flipped copies under "<path>#flipX".
     */
    private final Map<String, TextureRegion> textureCache = new HashMap<>();

    /**
     * Loose loads for folders whose sheet isn't available yet. They are kept out of
     * textureCache so the sheet region replaces them once the sheet can be used.
     */
    private final Map<String, TextureRegion> interim = new HashMap<>();

    public void init(RavionGame game) {
        this.game = game;
    }

    public void render(SpriteBatch batch, MobInfo mob, float tpf) {
        if (game == null) return;

        // Shifts by half of the 24px footprint.
        float x = MobManager.get().getRenderX(mob.entityId) - 12; 
        float y = MobManager.get().getRenderY(mob.entityId) - 12;

        float ac = MobManager.get().getAttackCooldown(mob.entityId);
        int dir = MobManager.get().getAttackDirection(mob.entityId);
        
        // While the attack cooldown runs, the player faces the attack direction, and moving is
        // forced false so stopped frames are used.
        String directionStr = getDirString(ac > 0 ? dir : mob.direction);

        boolean moving = mob.isMoving && ac <= 0;

        PlayerColorShader.get().begin(batch, mob.className,
                mob.outfitColor1, mob.outfitColor2, mob.outfitColor3, mob.outfitColor4);
        // The finally block ends the shader even if drawing throws, so the batch is not left with
        // it bound.
        try {
            drawLayered(batch, x, y, mob.className, mob, directionStr, moving, tpf, ac);
        } finally {
            PlayerColorShader.get().end(batch);
        }
    }

    /** Draws every base layer and equipped outfit part without starting the
     *  {@link PlayerColorShader}; the caller brackets this call with it. */
    public void renderLayersOnly(SpriteBatch batch, MobInfo mob, float tpf) {
        if (game == null) return;
        float x = MobManager.get().getRenderX(mob.entityId) - 12;
        float y = MobManager.get().getRenderY(mob.entityId) - 12;
        float ac = MobManager.get().getAttackCooldown(mob.entityId);
        int dir = MobManager.get().getAttackDirection(mob.entityId);
        String directionStr = getDirString(ac > 0 ? dir : mob.direction);
        boolean moving = mob.isMoving && ac <= 0;
        drawLayered(batch, x, y, mob.className, mob, directionStr, moving, tpf, ac);
    }

    /** Draws a standing, non-attacking player at (x, y) facing the given direction,
     *  using the same layer passes as in-game. */
    public void renderPreview(SpriteBatch batch, MobInfo mob, float x, float y, int direction,
                              float tpf) {
        PlayerColorShader.get().begin(batch, mob.className,
                mob.outfitColor1, mob.outfitColor2, mob.outfitColor3, mob.outfitColor4);
        try {
            drawLayered(batch, x, y, mob.className, mob, getDirString(direction),
                    false, tpf, 0);
        } finally {
            PlayerColorShader.get().end(batch);
        }
    }

    /** The class a player renders as: DRUID or MONK for those vocations, otherwise
     *  the given {@code className}. */
    public static String visualClass(String className, int vocationId) {
        // The vocation wins over className for these two classes.
        if (vocationId == Vocation.DRUID.id) return "DRUID";
        if (vocationId == Vocation.MONK.id) return "MONK";
        return className;
    }

    /** Collapses a (possibly mixed-case) class name to one of the three base
     *  classes — KINA / MAGE / PALLY — so a Druid renders as a Mage and anything
     *  unrecognised (including a Monk) as a Kina. */
    public static String baseClass(String className) {
        // A null name renders as KINA. The checks use contains, so a DRUID name is matched as MAGE
        // before the PALLY test is reached.
        String c = className != null ? className.toUpperCase() : "KINA";
        if (c.contains("DRUID") || c.contains("MAGE") || c.contains("SORCERER")) return "MAGE";
        if (c.contains("PALLY") || c.contains("PALADIN")) return "PALLY";
        return "KINA";
    }

    /** Draws a player's head / body / shield / weapon for the profile portrait, in
     *  the given direction. Folders: Druid, Monk, Mage, Pally (PALLY / PALADIN);
     *  anything else uses Kina. A missing part simply isn't drawn. */
    public void renderAvatar(SpriteBatch batch, float x, float y, float size,
                             String className, int direction) {
        String cn = className != null ? className.toUpperCase() : "KINA";
        String folder;
        // DRUID and MONK match anywhere in the name, while MAGE, PALLY and PALADIN must match
        // exactly; anything else, including SORCERER, uses Kina.
        if (cn.contains("DRUID")) folder = "Druid";
        else if (cn.contains("MONK")) folder = "Monk";
        else if ("MAGE".equals(cn)) folder = "Mage";
        else if ("PALLY".equals(cn) || "PALADIN".equals(cn)) folder = "Pally";
        else folder = "Kina";

        boolean isMonk = "Monk".equals(folder);
        boolean isPally = "Pally".equals(folder);
        boolean shield = "Kina".equals(folder) || "Monk".equals(folder);
        String base = "textures/player/" + folder + "/";
        String dir = getDirString(direction);

        TextureRegion body = getFrame(base + "body", dir, false, 0f, true);
        // Folders without their own body fall back to the Kina body for this direction.
        if (body == null && !"Kina".equals(folder))
            body = getFrame("textures/player/Kina/body", dir, false, 0f, true);
        if (body != null) batch.draw(body, x, y, size, size);

        TextureRegion head = getStaticFrame(base + "head", dir);
        if (head != null) batch.draw(head, x, y, size, size);

        // Only Kina and Monk draw a shield, and not facing up or right.
        if (shield && !isMonk && !"up".equals(dir) && !"right".equals(dir)) {
            TextureRegion shield2 = getFrame(base + "shield", dir, false, 0f, false);
            if (shield2 != null) batch.draw(shield2, x, y, size, size);
        }

        // Not facing left; the Monk shows no weapon.
        if (!"left".equals(dir) && !isMonk) {
            // Kina uses the sword, Pally the bow, and any other folder the wand.
            String wfile = shield ? "sword" : isPally ? "bow" : "wand";
            TextureRegion weapon = getFrame(base + wfile, dir, false, 0f, false);
            if (weapon != null) batch.draw(weapon, x, y, size, size);
        }
    }

    private void drawLayered(SpriteBatch batch, float x, float y, String className,
                             MobInfo mob, String d, boolean moving, float tpf, float atkCd) {
        // Maps PALADIN, SORCERER and KNIGHT to their short names. Any other unrecognised class
        // falls through to drawKina as a non-Monk.
        className = normalizeClass(className);
        boolean isAtk = atkCd > 0;
        // The attack lasts 0.3 s, so an atkCd of 0.3 gives elapsed 0 and 0.1 gives 0.2. A cooldown
        // above 0.3 clamps to 0.
        float elapsed = isAtk ? Math.max(0, 0.3f - atkCd) : 0f;
        // tpf is used as accumulated time. Frames alternate 1, 2 every 0.15 s: 0.20 s gives 1 % 2
        // + 1 = 2, and 0.40 s gives 2 % 2 + 1 = 1.
        int walkIdx = (int) (tpf / 0.15f) % 2 + 1;

        if ("DRUID".equals(className)) {
            drawMage(batch, x, y, mob, d, moving, isAtk, elapsed, tpf, walkIdx, "Druid");
            return;
        }
        if ("MAGE".equals(className)) {
            drawMage(batch, x, y, mob, d, moving, isAtk, elapsed, tpf, walkIdx, "Mage");
            return;
        }

        if ("PALLY".equals(className)) {
            drawPally(batch, x, y, mob, d, moving, isAtk, elapsed, tpf, walkIdx);
            return;
        }

        boolean isMonk = "MONK".equals(className);
        drawKina(batch, x, y, mob, d, moving, isAtk, elapsed, tpf, walkIdx, isMonk);
    }

    private void drawKina(SpriteBatch b, float x, float y, MobInfo mob,
                           String d, boolean moving, boolean isAtk,
                           float elapsed, float tpf, int walkIdx, boolean isMonk) {
        String base = isMonk ? "textures/player/Monk/" : "textures/player/Kina/";
        TextureRegion head = getCachedTexture(base + "head_" + d + ".png");
        TextureRegion body;
        TextureRegion weapon;
        TextureRegion shield;

        if (moving) {
            body = getCachedTexture(base + "body_walk_" + d + "_" + walkIdx + ".png");
            weapon = "left".equals(d)
                    ? getFlipped("textures/player/Kina/sword_walk_right_" + walkIdx + ".png")
                    : getCachedTexture("textures/player/Kina/sword_walk_" + d + "_" + walkIdx + ".png");
            shield = "right".equals(d)
                    ? getFlipped("textures/player/Kina/shield_walk_left_" + walkIdx + ".png")
                    : getCachedTexture("textures/player/Kina/shield_walk_" + d + "_" + walkIdx + ".png");
        } else {
            body = getCachedTexture(base + "body_stopped_" + d + ".png");
            weapon = "left".equals(d)
                    ? getFlipped("textures/player/Kina/sword_stopped_right.png")
                    : getCachedTexture("textures/player/Kina/sword_stopped_" + d + ".png");
            shield = "right".equals(d)
                    ? getFlipped("textures/player/Kina/shield_stopped_left.png")
                    : getCachedTexture("textures/player/Kina/shield_stopped_" + d + ".png");
        }

        // Manual fix for directional visibility
        if ("left".equals(d)) weapon = null;
        else if ("right".equals(d)) shield = null;
        if (isAtk || isMonk) weapon = null;

        // Monks do not have shields.
        TextureRegion fShield = isMonk ? null : shield;

        TextureRegion atk = null;
        if (isAtk) {
            // A Knight uses the worn sword's attack frame if it has one; otherwise
            // the class's base attack frame.
            atk = !isMonk ? outfitAttackFrame(mob != null ? mob.equippedOutfits : null, "KINA", d, elapsed) : null;
            if (atk == null) {
                String p = isMonk ? "MonkAtk/" : "KnightAtk/";
                String pfx = "atk_" + d + "_" + getAtkFrameIdx(elapsed, 3);
                // For example, "textures/player/Kina/KnightAtk/atk_down_2.png".
                atk = getCachedTexture(base + p + pfx + ".png");
            }
        }

        // Equipment is drawn behind the body when facing up and in front otherwise.
        boolean hasWeapon = hasEquipped(mob, "KINA", "SWORD", "BOW", "WAND");
        boolean hasShield = hasEquipped(mob, "KINA", "SHIELD", "QUIVER");
        // Facing up, base gear and worn shield and weapons go under the body. Otherwise they are
        // drawn after the body and helm.
        if ("up".equals(d)) {
            if (weapon != null && !hasWeapon) b.draw(weapon, x, y, 24, 24);
            if (fShield != null && !hasShield) b.draw(fShield, x, y, 24, 24);
            drawEquippedParts(b, mob, "KINA", d, moving, tpf, 0, x, y, 24, "SHIELD", "QUIVER");
            // While attacking, the resting weapon parts are not drawn.
            if (!isAtk) drawEquippedParts(b, mob, "KINA", d, moving, tpf, 0, x, y, 24, "WAND", "SWORD", "BOW");
        }
        if (atk != null && ("up".equals(d) || "left".equals(d)))
            b.draw(atk, x - 4, y - 4, 32, 32);

        if (body != null) b.draw(body, x, y, 24, 24);
        // Skip the base bare head when a worn helm covers it; the Monk always draws it.
        if (head != null && (isMonk
                || !wearsHelm(mob != null ? mob.equippedOutfits : null, "KINA", d))) {
            b.draw(head, x, y, 24, 24);
        }
        // Helm, then shield / quiver and the resting weapons over the body.
        drawEquippedParts(b, mob, "KINA", d, moving, tpf, 0, x, y, 24, "HEAD");
        if (!"up".equals(d)) {
            drawEquippedParts(b, mob, "KINA", d, moving, tpf, 0, x, y, 24, "SHIELD", "QUIVER");
            // While attacking, the resting weapon parts are not drawn.
            if (!isAtk) drawEquippedParts(b, mob, "KINA", d, moving, tpf, 0, x, y, 24, "WAND", "SWORD", "BOW");
        }

        if (!"up".equals(d)) {
            if (fShield != null && !hasShield) b.draw(fShield, x, y, 24, 24);
            if (weapon != null && !hasWeapon) b.draw(weapon, x, y, 24, 24);
        }
        if (atk != null && !"up".equals(d) && !"left".equals(d))
            b.draw(atk, x - 4, y - 4, 32, 32);
    }

    private void drawMage(SpriteBatch b, float x, float y, MobInfo mob,
                           String d, boolean moving, boolean isAtk,
                           float elapsed, float tpf, int walkIdx, String modelName) {

        String base = "textures/player/" + modelName + "/";
        // Mage-style head and stopped-body file names end in "_.png".
        TextureRegion head = getCachedTexture(base + "head_stopped_" + d + "_.png");
        TextureRegion body;
        TextureRegion arm;

        if (moving) {
            body = getCachedTexture(base + "body_walk_" + d + "_" + walkIdx + ".png");
            arm  = "left".equals(d)
                    ? getFlipped(base + "arm_walk_right_" + walkIdx + ".png")
                    : getCachedTexture(base + "arm_walk_" + d + "_" + walkIdx + ".png");
        } else {
            body = getCachedTexture(base + "body_stopped_" + d + "_.png");
            arm  = "left".equals(d)
                    ? getFlipped(base + "arm_stopped_right_.png")
                    : getCachedTexture(base + "arm_stopped_" + d + "_.png");
        }

        TextureRegion atk = null;
        if (isAtk) {
            // The worn wand's attack frame if it has one; otherwise the class's base
            // attack frame.
            String dCap = d.substring(0, 1).toUpperCase() + d.substring(1);
            atk = outfitAttackFrame(mob != null ? mob.equippedOutfits : null, "MAGE", d, elapsed);
            if (atk == null)
                atk = getCachedTexture(base + "atk/Atk_" + dCap + "_" + getAtkFrameIdx(elapsed, 2) + ".png");
        }

        // The attack frame goes behind the body facing left or up and in front facing right or
        // down. It is drawn at 24px, unlike Kina's 32px.
        if (atk != null && ("left".equals(d) || "up".equals(d))) b.draw(atk, x, y, 24, 24);

        // A worn BODY frame swaps the base robe.
        TextureRegion bodyDraw;
        // A worn BODY part with no matching frame leaves the base robe in place.
        if (hasEquipped(mob, "MAGE", "BODY")) {
            TextureRegion ow = outfitBodyFrame(
                    mob.equippedOutfits, "MAGE", d, moving, tpf);
            bodyDraw = ow != null ? ow : body;
        } else {
            bodyDraw = body;
        }

        // Up-facing: the staff renders BEHIND the robe (its back). Down/sides draw it
        // after the body below. The base arm is skipped while an equipped staff stands in.
        if ("up".equals(d)) drawMageStaff(b, mob, "MAGE", d, moving, isAtk, tpf, arm, x, y);

        if (bodyDraw != null) b.draw(bodyDraw, x, y, 24, 24);

        // The base hat is skipped only when a worn helm has a frame that covers it;
        // worn HEAD parts then draw on top.
        if (head != null && !wearsHelm(mob != null ? mob.equippedOutfits : null, "MAGE", d))
            b.draw(head, x, y, 24, 24);
        drawEquippedParts(b, mob, "MAGE", d, moving, tpf, 0, x, y, 24, "HEAD");

        // Down / left / right: the resting staff over the body.
        if (!"up".equals(d)) drawMageStaff(b, mob, "MAGE", d, moving, isAtk, tpf, arm, x, y);

        if (atk != null && ("right".equals(d) || "down".equals(d))) b.draw(atk, x, y, 24, 24);
    }

    /** The Mage staff slot: nothing while attacking; at rest the worn weapon parts,
     *  else the base arm unless facing left. */
    private void drawMageStaff(SpriteBatch b, MobInfo mob, String cls, String d,
                               boolean moving, boolean isAtk, float tpf,
                               TextureRegion arm, float x, float y) {
        if (isAtk) return;
        drawEquippedParts(b, mob, cls, d, moving, tpf, 0, x, y, 24, "WAND", "SWORD", "BOW");
        // The base arm is hidden facing left and whenever any worn weapon applies to the class.
        if (!"left".equals(d) && arm != null
                && !hasEquipped(mob, cls, "WAND", "SWORD", "BOW")) b.draw(arm, x, y, 24, 24);
    }

    private void drawPally(SpriteBatch b, float x, float y, MobInfo mob,
                           String d, boolean moving, boolean isAtk,
                           float elapsed, float tpf, int walkIdx) {
        String base = "textures/player/pally/";
        // The Pally's layers draw on a 32px footprint instead of the 24px used by
        // the Knight and Mage layers.
        float s = 32f;
        // The offset is half the difference: (32 - 24) / 2 = 4.
        float o = -4f; // centre the 32px footprint on the same tile
        TextureRegion body, bow, quiver;

        TextureRegion head = getCachedTexture(base + "head_stopped_" + d + ".png");

        // Stopped and attack body files name the up direction "back"; walk frames use "up".
        String bodyDir = "up".equals(d) ? "back" : d;
        if (isAtk) {
            // A 6-frame bow draw cycle; the quiver's down-facing frames are named "front".
            int frame = Math.min(5, (int) (elapsed / 0.06f)) + 1;
            String springDir = "down".equals(d) ? "front" : d;
            body  = getCachedTexture(base + "body_stopped_" + bodyDir + ".png");
            bow   = getCachedTexture(base + "bow_atk_" + d + "_" + frame + ".png");
            quiver = getCachedTexture(base + "quiver_atk_" + springDir + "_" + frame + ".png");
        } else if (moving) {
            body   = getCachedTexture(base + "body_walk_" + d + "_" + walkIdx + ".png");
            bow    = getCachedTexture(base + "bow_walk_" + d + "_" + walkIdx + ".png");
            quiver = getCachedTexture(base + "quiver_walk_" + d + "_" + walkIdx + ".png");
        } else {
            body   = getCachedTexture(base + "body_stopped_" + bodyDir + ".png");
            bow    = getCachedTexture(base + "bow_stopped_" + d + ".png");
            quiver = getCachedTexture(base + "quiver_stopped_" + d + ".png");
        }

        // Worn BODY / BOW / QUIVER parts replace the native layers.
        List<OutfitPartInfo> eq = mob != null ? mob.equippedOutfits : null;
        // Uses the same frame as the native bow cycle. A value of 0 tells pallyOutfitFrame to use
        // idle and walk frames instead of attack frames.
        int wf = isAtk ? Math.min(5, (int) (elapsed / 0.06f)) + 1 : 0;
        if (hasEquipped(mob, "PALLY", "BODY")) {
            // While attacking, the worn body uses its idle frame, matching the native stopped
            // body.
            TextureRegion o2 = pallyOutfitFrame(eq, "BODY", d, moving && !isAtk, tpf, 0);
            if (o2 != null) body = o2;
        }
        // A worn BOW replaces the native bow even when pallyOutfitFrame finds no frame, in which
        // case no bow is drawn.
        if (hasEquipped(mob, "PALLY", "BOW"))
            bow = pallyOutfitFrame(eq, "BOW", d, moving, tpf, wf);
        else if (hasEquipped(mob, "PALLY", "WAND", "SWORD"))
            bow = null; // melee gear doesn't wield the native bow
        if (hasEquipped(mob, "PALLY", "QUIVER"))
            quiver = pallyOutfitFrame(eq, "QUIVER", d, moving, tpf, wf);

        // Attacking to the left, the bow is drawn in front of the body.
        boolean atkLeft = isAtk && "left".equals(d);

        // The quiver sits behind the body except facing up; the bow sits behind it
        // facing up or left.
        if (!"up".equals(d) && quiver != null) b.draw(quiver, x + o, y + o, s, s);
        if (bow != null && ("up".equals(d) || "left".equals(d) && !atkLeft))
            b.draw(bow, x + o, y + o, s, s);

        if (body != null) b.draw(body, x + o, y + o, s, s);
        if (head != null) b.draw(head, x + o, y + o, s, s);

        // Worn gear over the base character.
        drawEquippedParts(b, mob, "PALLY", d, moving, tpf, 0, x + o, y + o, 32, "HEAD");
        drawEquippedParts(b, mob, "PALLY", d, moving, tpf, 0, x + o, y + o, 32, "SHIELD");
        // While attacking, the resting wand/sword is not drawn.
        if (!isAtk) drawEquippedParts(b, mob, "PALLY", d, moving, tpf, 0, x + o, y + o, 32, "WAND", "SWORD");

        if ("up".equals(d) && quiver != null) b.draw(quiver, x + o, y + o, s, s);
        // The bow goes in front facing down or right, and also when attacking to the left.
        if (bow != null && ("down".equals(d) || "right".equals(d) || atkLeft))
            b.draw(bow, x + o, y + o, s, s);
    }

    /**
     * A worn Pally outfit part's frame: with {@code atkFrame} > 0 the part's attack
     * frame (BOW / QUIVER), otherwise its idle / walk frame. Null when no such part
     * is worn or it has no matching frame.
     */
    public TextureRegion pallyOutfitFrame(
            java.util.List<com.renrarel.shared.models.OutfitPartInfo> eq,
            String part, String d, boolean moving, float tpf, int atkFrame) {
        return outfitPartFrame(eq, "PALLY", part, d, moving, tpf, atkFrame);
    }

    /** The worn BODY part's frame for the given class (see {@link #outfitPartFrame}). */
    public TextureRegion outfitBodyFrame(
            java.util.List<com.renrarel.shared.models.OutfitPartInfo> eq,
            String cls, String d, boolean moving, float tpf) {
        return outfitPartFrame(eq, normalizeClass(cls), "BODY", d, moving, tpf, 0);
    }

    private TextureRegion outfitPartFrame(
            java.util.List<com.renrarel.shared.models.OutfitPartInfo> eq,
            String cls, String part, String d, boolean moving, float tpf, int atkFrame) {
        if (eq == null) return null;
        for (com.renrarel.shared.models.OutfitPartInfo op : eq) {
            if (op == null || op.spriteBase == null || op.spriteBase.isEmpty()) continue;
            if (!part.equalsIgnoreCase(op.partType)) continue;
            if (!partAppliesTo(op, cls)) continue;
            String folder = op.spriteBase.endsWith("/") ? op.spriteBase : op.spriteBase + "/";
            // BODY never uses attack frames.
            if (atkFrame > 0 && !"BODY".equals(part)) {
                // The OUTFIT's own attack set stands in for the native weapon pose.
                String pose = "BOW".equals(part) ? "bow_atk_" + d
                        : "quiver_atk_" + ("down".equals(d) ? "front" : d);
                // With an attack frame requested, this returns directly, even when it is null; the
                // idle names are not tried. For example, QUIVER facing down at frame 3 gives
                // "quiver_atk_front_3.png".
                return getCachedTexture(folder + pose + "_" + atkFrame + ".png");
            }
            for (String name : nativeIdleNames(cls, part, d, moving, tpf)) {
                TextureRegion r = getCachedTexture(folder + name);
                if (r != null) return r;
            }
            // Only the first applicable part of this type is consulted; later parts of the same
            // type are never tried.
            return null;   // the outfit declared the part; don't fall through to bare
        }
        return null;
    }

    /** Loads an indexed file straight from the asset store. Null when the file isn't
     *  indexed or can't be read. */
    private TextureRegion loadLoose(String path) {
        try {
            // Unindexed files and load errors both give null rather than throwing.
            if (!AssetIndex.exists(path)) return null;
            Texture t = new Texture(AssetStore.file(path));
            // Nearest filtering keeps pixel-art edges sharp when scaled.
            t.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
            return new TextureRegion(t);
        } catch (Exception e) {
            return null;
        }
    }

    /** A horizontally mirrored copy of a frame, cached unless its source is a parked
     *  loose load. */
    private TextureRegion getFlipped(String path) {
        String key = path + "#flipX";
        if (!textureCache.containsKey(key)) {
            TextureRegion src = getCachedTexture(path);
            TextureRegion flipped = null;
            if (src != null) {
                flipped = new TextureRegion(src);
                flipped.flip(true, false);
            }
            // A flip over a loose interim source is not cached, so it is rebuilt once
            // the sheet region replaces the source.
            if (interim.containsKey(path) && interim.get(path) == src) {
                return flipped;
            }
            // A missing source caches null under the flipped key, so later calls return null
            // without looking for the source again.
            textureCache.put(key, flipped);
        }
        return textureCache.get(key);
    }

    /** Draws the worn outfit parts of the given types that apply to the class. */
    private void drawEquippedParts(SpriteBatch b, MobInfo mob, String cls, String d, boolean moving, float tpf,
                                   float atkCd, float x, float y, float size, String... parts) {
        // Every matching part is drawn in list order, so later parts overlay earlier ones.
        if (mob == null || mob.equippedOutfits == null || mob.equippedOutfits.isEmpty()) return;
        Set<String> wanted = new HashSet<>();
        for (String p : parts) wanted.add(p.toUpperCase());
        for (OutfitPartInfo op : mob.equippedOutfits) {
            if (op == null || op.spriteBase == null || op.spriteBase.isEmpty() || op.partType == null) continue;
            if (!wanted.contains(op.partType.toUpperCase()) || !partAppliesTo(op, cls)) continue;
            TextureRegion frame = getOutfitFrame(op, cls, d, moving, tpf, atkCd);
            if (frame != null) drawPartFrame(b, frame, x, y, size);
        }
    }

    /** Draws an outfit part frame {@code size} wide at (x, y); a non-square frame
     *  keeps its aspect ratio instead of being squashed to {@code size}x{@code size}. */
    public static void drawPartFrame(SpriteBatch b, TextureRegion r, float x, float y, float size) {
        int fw = r.getRegionWidth();
        int fh = r.getRegionHeight();
        // Height follows the frame's aspect ratio. For example, a 16x32 frame drawn 24 wide is 24
        // * 32 / 16 = 48 tall. A zero width falls back to a square.
        float dh = (fw > 0 && fh != fw) ? size * fh / fw : size;
        b.draw(r, x, y, size, dh);
    }

    /**
     * True when a worn HEAD part for this class has a frame on the base head's file
     * name for direction {@code d}, i.e. it replaces the base head. Only KINA and
     * MAGE are checked.
     */
    public boolean wearsHelm(java.util.List<com.renrarel.shared.models.OutfitPartInfo> eq,
                             String cls, String d) {
        if (eq == null || (!"KINA".equals(cls) && !"MAGE".equals(cls))) return false;
        // Kina's native head is head_<d>.png; the Mage's is head_stopped_<d>_.png —
        // matches drawKina/drawMage's base-head draw exactly.
        String head = "KINA".equals(cls) ? "head_" + d + ".png" : "head_stopped_" + d + "_.png";
        for (com.renrarel.shared.models.OutfitPartInfo op : eq) {
            if (op == null || op.spriteBase == null || op.spriteBase.isEmpty()) continue;
            if (!"HEAD".equalsIgnoreCase(op.partType)) continue;
            if (!partAppliesTo(op, cls)) continue;
            String folder = op.spriteBase.endsWith("/") ? op.spriteBase : op.spriteBase + "/";
            if (getCachedTexture(folder + head) != null) return true;
        }
        return false;
    }

    private boolean hasEquipped(
            MobInfo mob,
            String cls,
            String... wanted) {
        // Unlike drawEquippedParts, a part counts here even with a blank spriteBase, so it can
        // hide a base layer while nothing replaces it.
        if (mob == null || mob.equippedOutfits == null) return false;
        for (com.renrarel.shared.models.OutfitPartInfo op
                : mob.equippedOutfits) {
            if (op == null || op.partType == null) continue;
            for (String want : wanted) {
                if (op.partType.equalsIgnoreCase(want) &&
                        partAppliesTo(op, cls)) return true;
            }
        }
        return false;
    }

    private String normalizeClass(
            String cls) {
        String raw = cls != null
                ? cls.toUpperCase()
                : "KINA";
        if ("PALADIN".equals(raw)) return "PALLY";
        if ("SORCERER".equals(raw)) return "MAGE";
        if ("KNIGHT".equals(raw)) return "KINA";
        return raw;
    }

    private boolean partAppliesTo(com.renrarel.shared.models.OutfitPartInfo op, String cls) {
        // A null or empty appliesTo means ALL. Only PALADIN is aliased, so cls must already be an
        // upper-case normalised name.
        String a = op.appliesTo != null && !op.appliesTo.isEmpty()
                ? op.appliesTo.toUpperCase() : "ALL";
        if ("ALL".equals(a)) return true;
        if ("PALADIN".equals(a)) a = "PALLY";
        return a.equals(cls);
    }

    /** An outfit part's frame: its attack frame for a weapon while attacking, else
     *  the first idle name found, then its walk frame, then its stopped frame. */
    public TextureRegion getOutfitFrame(
            com.renrarel.shared.models.OutfitPartInfo op,
            String cls,
            String d,
            boolean moving,
            float tpf,
            float atkCd) {
        String base = op.spriteBase.endsWith("/") ? op.spriteBase : op.spriteBase + "/";
        String pt = op.partType != null ? op.partType.toUpperCase() : "";

        // Attack frames apply only to weapon types and only while the cooldown runs. A missing
        // attack frame falls through to the idle names.
        if (atkCd > 0 && isWeaponType(pt)) {
            float now = Math.max(0f, 0.3f - atkCd);
            TextureRegion atk = getOutfitAtkFrame(base, pt, d, now, op.atkFrames);
            if (atk != null) return atk;
        }

        // Lookup order: native-style idle names, then the generic walk frame if the part declares
        // one, then "stopped_<d>.png", which may be null.
        for (String name : nativeIdleNames(cls, pt, d, moving, tpf)) {
            TextureRegion r = getCachedTexture(base + name);
            if (r != null) return r;
        }
        if (moving && op.hasWalkAnim) {
            TextureRegion walk = getCachedTexture(base + "walk_" + d + "_" + ((int) (tpf / 0.15f) % 2 + 1) + ".png");
            if (walk != null) return walk;
        }
        return getCachedTexture(base + "stopped_" + d + ".png");
    }

    private boolean isWeaponType(String pt) {
        return "WAND".equals(pt) || "SWORD".equals(pt) || "BOW".equals(pt) || "QUIVER".equals(pt);
    }

    /** The file names to try, in order, for a part laid out like the native sheets. */
    private java.util.List<String> nativeIdleNames(String cls, String partType, String d, boolean moving, float tpf) {
        java.util.List<String> out = new java.util.ArrayList<>();
        int walkF = (int) (tpf / 0.15f) % 2 + 1;
        // partType must not be null. Unknown types give an empty list.
        switch (partType) {
            case "HEAD":
                // Mage heads are head_stopped_<d>_.png, Pally heads head_stopped_<d>.png,
                // everything else head_<d>.png.
                if ("MAGE".equals(cls)) {
                    out.add("head_stopped_" + d + "_" + idleFrame(tpf) + ".png");
                    out.add("head_stopped_" + d + "_.png");
                } else if ("PALLY".equals(cls)) {
                    out.add("head_stopped_" + d + ".png");
                } else {
                    out.add("head_" + d + ".png");
                }
                break;
            case "SHIELD":
                if (moving) {
                    out.add("shield_walk_" + d + "_" + walkF + "_" + idleFrame(tpf) + ".png");
                    out.add("shield_walk_" + d + "_" + walkF + ".png");
                } else {
                    out.add("shield_stopped_" + d + "_" + idleFrame(tpf) + ".png");
                }
                out.add("shield_stopped_" + d + ".png");
                break;
            case "QUIVER":
                if (moving) {
                    out.add("quiver_walk_" + d + "_" + walkF + "_" + idleFrame(tpf) + ".png");
                    out.add("quiver_walk_" + d + "_" + walkF + ".png");
                } else {
                    out.add("quiver_stopped_" + d + "_" + idleFrame(tpf) + ".png");
                }
                out.add("quiver_stopped_" + d + ".png");
                break;
            case "WAND":
                // Wands use the Mage's arm sheet names.
                if (moving) {
                    out.add("arm_walk_" + d + "_" + walkF + "_" + idleFrame(tpf) + ".png");
                    out.add("arm_walk_" + d + "_" + walkF + ".png");
                } else {
                    out.add("arm_stopped_" + d + "_" + idleFrame(tpf) + ".png");
                }
                // The trailing underscore matches the Mage sheet's stopped-arm names.
                out.add("arm_stopped_" + d + "_.png");
                break;
            case "SWORD":
                if (moving) {
                    out.add("sword_walk_" + d + "_" + walkF + "_" + idleFrame(tpf) + ".png");
                    out.add("sword_walk_" + d + "_" + walkF + ".png");
                } else {
                    // For example, a stopped SWORD facing down at idle frame 3 tries
                    // "sword_stopped_down_3.png", then "sword_stopped_down.png".
                    out.add("sword_stopped_" + d + "_" + idleFrame(tpf) + ".png");
                }
                out.add("sword_stopped_" + d + ".png");
                break;
            case "BOW":
                if (moving) {
                    out.add("bow_walk_" + d + "_" + walkF + "_" + idleFrame(tpf) + ".png");
                    out.add("bow_walk_" + d + "_" + walkF + ".png");
                } else {
                    out.add("bow_stopped_" + d + "_" + idleFrame(tpf) + ".png");
                }
                out.add("bow_stopped_" + d + ".png");
                break;
            case "BODY":
                if (moving) out.add("body_walk_" + d + "_" + walkF + ".png");
                out.add("body_stopped_" + d + ".png");
                break;
            default:
                break;
        }
        return out;
    }

    /** The idle-loop frame, 1..4, advancing every 120 ms on the system clock. */
    private static int idleFrame(float tpf) {
        // Uses the system clock rather than tpf, so every part on screen shares the same idle
        // phase. floorMod keeps the result in 1..4 even if nanoTime is negative.
        return (int) Math.floorMod(System.nanoTime() / 120_000_000L, 4L) + 1;
    }

    /**
     * The worn weapon's attack frame for the class and direction — a WAND for the
     * Mage, a SWORD otherwise — or null when no such part is worn, so the caller
     * falls back to the base attack cycle.
     */
    public TextureRegion outfitAttackFrame(
            java.util.List<com.renrarel.shared.models.OutfitPartInfo> eq,
            String cls,
            String d,
            float elapsed) {
        if (eq == null) return null;
        cls = normalizeClass(cls);
        for (com.renrarel.shared.models.OutfitPartInfo op : eq) {
            if (op == null || op.spriteBase == null || op.spriteBase.isEmpty()) continue;
            String partType = "MAGE".equals(cls) ? "WAND" : "SWORD";
            if (!partType.equalsIgnoreCase(op.partType)) continue;
            if (!partAppliesTo(op, cls)) continue;
            String base = op.spriteBase.endsWith("/") ? op.spriteBase : op.spriteBase + "/";
            // The first applicable part decides. If it lacks this attack frame, null is returned
            // and the caller uses the base attack cycle; later parts are not tried.
            return getOutfitAtkFrame(base, partType, d, elapsed, op.atkFrames);
        }
        return null;
    }

    private TextureRegion getOutfitAtkFrame(String base, String partType, String d, float elapsed, int atkFrames) {
        switch (partType) {
            case "SWORD":
                // A value of atkFrames at or below 0 means the defaults: sword 3, wand 2, bow and
                // quiver 6 frames.
                int maxKina = atkFrames <= 0 ? 3 : atkFrames;
                return getCachedTexture(base + "atk_" + d + "_" + getAtkFrameIdx(elapsed, maxKina) + ".png");
            case "WAND":
                int maxMage = atkFrames <= 0 ? 2 : atkFrames;
                String dCap = d.substring(0, 1).toUpperCase() + d.substring(1);
                return getCachedTexture(base + "Atk_" + dCap + "_" + getAtkFrameIdx(elapsed, maxMage) + ".png");
            case "BOW":
                int maxBow = atkFrames <= 0 ? 6 : atkFrames;
                return getCachedTexture(base + "bow_atk_" + d + "_" + getAtkFrameIdx(elapsed, maxBow) + ".png");
            case "QUIVER":
                int maxQuiver = atkFrames <= 0 ? 6 : atkFrames;
                String qd = "down".equals(d) ? "front" : d;
                return getCachedTexture(base + "quiver_atk_" + qd + "_" + getAtkFrameIdx(elapsed, maxQuiver) + ".png");
            default:
                return null;
        }
    }

    private TextureRegion getFrame(String basePath, String d, boolean moving, float tpf, boolean isKina) {
        // Example names: moving Kina gives "body_walk_down_1.png", moving non-Kina gives
        // "body_walk_down_.png" with no frame number, and stopped gives "body_stopped_down.png".
        String prefix = moving ? "_walk_" + d + "_" : "_stopped_" + d;
        if (moving && isKina) {
            int walkFrame = (int) (tpf / 0.15f) % 2 + 1;
            return getCachedTexture(basePath + prefix + walkFrame + ".png");
        }
        return getCachedTexture(basePath + prefix + ".png");
    }

    private TextureRegion getStaticFrame(String basePath, String d) {
        return getCachedTexture(basePath + "_" + d + ".png");
    }

    /**
     * Resolves a sprite path: from the cache, else from its folder's sprite sheet,
     * else (while the folder's sheet isn't available yet) as a parked loose load,
     * else as a cached loose texture.
     */
    private TextureRegion getCachedTexture(String path) {
        // A cached null also counts as a hit, so a path that once failed to resolve is never
        // loaded again from this map.
        if (textureCache.containsKey(path)) return textureCache.get(path);
        int slash = path == null ? -1 : path.lastIndexOf('/');
        if (slash > 0) {
            String folder = path.substring(0, slash);
            SpriteSheets.Sheet sheet = SpriteSheets.get(folder);
            if (sheet != null) {
                TextureRegion reg = sheet.region(path.substring(slash + 1));
                if (reg != null) {
                    interim.remove(path);     // resolved — retire any parked twin
                    textureCache.put(path, reg);
                    return reg;
                }
            } else if (!SpriteSheets.unavailable(folder)) {
                // The sheet isn't ready yet: load the file loose once and park it in
                // interim instead of textureCache, so the sheet region takes over later.
                if (interim.containsKey(path)) return interim.get(path);
                TextureRegion loose = loadLoose(path);
                interim.put(path, loose);
                return loose;
            }
        }
        // Reached when the path has no folder, the sheet lacks this file name, or the folder's
        // sheet is marked unavailable.
        return getCachedTextureLoose(path);
    }

    /** Loads and caches a loose texture (decoded in the background if available) and
     *  requests its sibling frames; a failed load caches null. */
    private TextureRegion getCachedTextureLoose(String path) {
        if (!textureCache.containsKey(path)) {
            try {
                // Takes an already decoded texture when one is ready; otherwise the file is loaded
                // synchronously on this thread.
                Texture t = SpriteDecoder.takeTexture(path);
                if (t == null) {
                    t = new Texture(AssetStore.file(path));
                    t.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
                }
                textureCache.put(path, new TextureRegion(t));
                prefetchSiblings(path);
            } catch (Exception e) {
                textureCache.put(path, null);
            }
        }
        return textureCache.get(path);
    }

    private static final String[] DIRS = { "up", "down", "left", "right" };
    private static final java.util.regex.Pattern DIR_TOKEN = java.util.regex.Pattern.compile(
            "(?i)(?<=_)(up|down|left|right|front)(?=[_.])");
    /**
     * Names ending in "_.png" with no digits, such as "arm_stopped_down_.png", don't match and are
     * requested as a single frame.
     */
    private static final java.util.regex.Pattern FRAME_NUM = java.util.regex.Pattern.compile("_(\\d+)\\.png$");

    /** Requests the same file for all 4 directions and, for numbered frames, frames 1..6. */
    private void prefetchSiblings(String path) {
        // For example, "Kina/sword_walk_left_2.png" becomes the four directions times frames 1..6,
        // which is 24 requests. Only the first direction token is replaced, and a "front" token is
        // swapped for the four directions.
        int cut = path.lastIndexOf('/') + 1;
        String dir = path.substring(0, cut);
        String file = path.substring(cut);
        java.util.regex.Matcher dm = DIR_TOKEN.matcher(file);
        java.util.List<String> variants = new java.util.ArrayList<>();
        if (dm.find()) {                                                  // directional naming
            for (String d : DIRS) {
                // A capitalised token such as "Down" in "Atk_Down_1.png" keeps the capital, giving
                // "Atk_Up_1.png" and so on.
                String dv = Character.isUpperCase(dm.group().charAt(0))
                        ? Character.toUpperCase(d.charAt(0)) + d.substring(1) : d;
                variants.add(file.substring(0, dm.start()) + dv
                        + file.substring(dm.end()));
            }
        } else {
            variants.add(file);                                           // no direction in the name
        }
        for (String v : variants) {
            java.util.regex.Matcher fm = FRAME_NUM.matcher(v);
            if (fm.find()) {                                              // numbered frames 1..6
                for (int i = 1; i <= 6; i++)
                    want(dir + v.substring(0, fm.start()) + "_" + i + ".png");
            } else {
                want(dir + v);                                            // single frame
            }
        }
    }

    private void want(String p) {
        // Only indexed paths not yet in textureCache are requested; interim entries are not
        // checked here.
        if (!textureCache.containsKey(p) && AssetIndex.exists(p)) SpriteDecoder.request(p);
    }

    private String getDirString(int dir) {
        // 1 is up, 2 left, 3 right; 0 and any other value render as down.
        switch (dir) {
            case 1: return "up";
            case 2: return "left";
            case 3: return "right";
            default: return "down";
        }
    }

    private int getAtkFrameIdx(float elapsed, int maxFrames) {
        // Maps the 0.3 s attack onto frames 1..maxFrames. For example, elapsed 0.2 with 3 frames
        // gives 0.2 / 0.3 * 3 = 2, so frame 3. At elapsed 0.3 the value 4 is clamped to 3.
        int f = (int) (elapsed / 0.3f * maxFrames) + 1;
        return f > maxFrames ? maxFrames : f;
    }
}
