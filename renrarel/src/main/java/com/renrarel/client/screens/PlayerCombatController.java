/*
 * Runs the local player's attack and skill actions on the client. Each trigger method checks the
 * player's tile (and usually the target tile) against safe zones, then mana, arrows or line of
 * sight as needed. It then sets the shared cooldown, class and direction fields on the
 * MainGameScreen, queues visual projectiles, and sends one SkillRequestPacket over TCP. All combat
 * state lives on the wrapped screen, and this controller keeps no state of its own. The arrow
 * helpers scan the character inventory and prefer quiver slots when a quiver is equipped. Tile
 * coordinates become pixels at 24 per tile, with 12 added to reach the tile center.
 */
package com.renrarel.client.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.renrarel.client.effects.MagicEffects;
import com.renrarel.client.entities.MobManager;
import com.renrarel.client.i18n.T;
import com.renrarel.client.ui.Regions;
import com.renrarel.shared.GameConfig;
import com.renrarel.shared.NetworkHelper;
import com.renrarel.shared.models.MobInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Encapsula o controlador player combat do Renrarel Online.
 */
public final class PlayerCombatController {
    /**
     * The only reference held; every method reads and writes timers, direction, selection and
     * effects on this screen.
     */
    private final MainGameScreen screen;

    public PlayerCombatController(MainGameScreen screen) {
        this.screen = screen;
    }

    /**
     * Checks run in this order: safe zone, then 40 mana, then the spell and attack button
     * cooldowns, then line of sight, so a cast blocked by walls still costs both button cooldowns.
     * On success it sends skill id 1 for the clicked tile.
     */
    public void triggerMageSkill(int x, int y) {
        // Player pixel position to tile index, for example playerX 50 gives floor(50 / 24) = 2.
        int ptx = (int)Math.floor(screen.playerX / 24);
        int pty = (int)Math.floor(screen.playerY / 24);
        // A safe zone at either end aborts the cast, shows a status message and drops the selected
        // spell.
        if (screen.isSafeZoneTile(ptx, pty) || screen.isSafeZoneTile(x, y)) {
            screen.showStatus(T.t("combat.attack_pz"), Color.ORANGE);
            screen.isSpellSelected = false;
            return;
        }
        // Low mana only logs and clears the selection, with no on-screen message and no cooldown
        // spent.
        if (screen.charInfo.mp < 40) {
            Gdx.app.log("Mage", "Mana insuficiente para magia! Necessário: 40, Atual: " + screen.charInfo.mp);
            screen.isSpellSelected = false;
            return;
        }
        
        // O botão entra em cooldown mesmo que a linha de visão falhe
        screen.buttonCooldownSpell = 1.0f;
        screen.buttonCooldownAtk = 2.0f;
        
        // Line of sight is measured from the player's pixel position to the target tile center,
        // for example tile (3, 5) becomes pixel (84, 132).
        if (!screen.hasLineOfSight(screen.playerX, screen.playerY, x * 24 + 12, y * 24 + 12)) {
            Gdx.app.log("Mage", "Ataque bloqueado: Sem linha de visão! Botão em cooldown.");
            screen.isSpellSelected = false;
            return;
        }
        // Marks the mage as the attacking class and zeroes the knight, paladin and spin timers, so
        // only the mage attack timer runs.
        screen.attackingClass = "MAGE";
        screen.cooldownAtkMage = 0.4f;
        screen.cooldownAtkKina = screen.cooldownAtkPally = screen.cooldownSpinKina = 0.0f;
        screen.cooldownAtk = 0.4f;
        screen.playSfx(screen.sfxWandHit);
        Gdx.app.log("Mage", "Disparando Skill na posição: " + x + ", " + y);
        
        // Here the facing comes from the current pointer position unprojected into world
        // coordinates, not from the target tile as in the other trigger methods.
        Vector3 touchPos = screen.worldViewport.unproject(new Vector3(Gdx.input.getX(), Gdx.input.getY(), 0));
        float atkDX = touchPos.x - screen.playerX;
        float atkDY = touchPos.y - screen.playerY;
        // An axis wins when its offset is more than twice the other one, so dx 50 and dy 20 gives
        // right, while dx 30 and dy 20 gives up-right. A zero offset in both falls through to
        // down-left.
        if (Math.abs(atkDX) > Math.abs(atkDY) * 2) screen.atkDir = (atkDX > 0) ? "right" : "left";
        else if (Math.abs(atkDY) > Math.abs(atkDX) * 2) screen.atkDir = (atkDY > 0) ? "up" : "down";
        else if (atkDX > 0 && atkDY > 0) screen.atkDir = "up-right";
        else if (atkDX > 0 && atkDY < 0) screen.atkDir = "down-right";
        else if (atkDX < 0 && atkDY > 0) screen.atkDir = "up-left";
        else screen.atkDir = "down-left";
        
        // The walking facing changes only while standing still, and diagonals collapse with the
        // horizontal part winning, so up-right becomes right.
        if (!screen.isMoving) {
            if (screen.atkDir.contains("right")) screen.currentDir = "right";
            else if (screen.atkDir.contains("left")) screen.currentDir = "left";
            else if (screen.atkDir.contains("up")) screen.currentDir = "up";
            else screen.currentDir = "down";
        }
        
        float targetX = x * 24 + 12;
        float targetY = y * 24 + 12;
        // Sprite 277 is the default and covers right; each other direction maps to one of 278 to
        // 284.
        int skillSprite = 277;
        if ("up".equals(screen.atkDir)) skillSprite = 278;
        else if ("left".equals(screen.atkDir)) skillSprite = 279;
        else if ("down".equals(screen.atkDir)) skillSprite = 280;
        else if ("down-right".equals(screen.atkDir)) skillSprite = 281;
        else if ("down-left".equals(screen.atkDir)) skillSprite = 282;
        else if ("up-left".equals(screen.atkDir)) skillSprite = 283;
        else if ("up-right".equals(screen.atkDir)) skillSprite = 284;
        // The projectile carries a callback that runs on arrival and spreads the magic in a cross
        // pattern around the target tile.
        screen.activeProjectiles.add(new MainGameScreen.ActiveProjectile(screen.playerX, screen.playerY, targetX, targetY, skillSprite, () -> {
            screen.addMagicIfSafe(x, y);
            // Each cardinal arm reaches two tiles, but the second tile is tried only when
            // addMagicIfSafe accepted the first. The center tile's own result gates nothing.
            if (screen.addMagicIfSafe(x, y + 1)) screen.addMagicIfSafe(x, y + 2);
            if (screen.addMagicIfSafe(x, y - 1)) screen.addMagicIfSafe(x, y - 2);
            if (screen.addMagicIfSafe(x + 1, y)) screen.addMagicIfSafe(x + 2, y);
            if (screen.addMagicIfSafe(x - 1, y)) screen.addMagicIfSafe(x - 2, y);
            // Each diagonal tile is tried when at least one of its two neighbouring cardinal tiles
            // is not blocked, so a diagonal is skipped only when both sides are walls.
            if (!screen.isBlockedGrid(x + 1, y) || !screen.isBlockedGrid(x, y + 1)) screen.addMagicIfSafe(x + 1, y + 1);
            if (!screen.isBlockedGrid(x + 1, y) || !screen.isBlockedGrid(x, y - 1)) screen.addMagicIfSafe(x + 1, y - 1);
            if (!screen.isBlockedGrid(x - 1, y) || !screen.isBlockedGrid(x, y + 1)) screen.addMagicIfSafe(x - 1, y + 1);
            if (!screen.isBlockedGrid(x - 1, y) || !screen.isBlockedGrid(x, y - 1)) screen.addMagicIfSafe(x - 1, y - 1);
        }));
        screen.isSpellSelected = false;
        NetworkHelper.SkillRequestPacket pkt = new NetworkHelper.SkillRequestPacket();
        // Any nonzero pvpState asks the server for PvP-enabled resolution.
        pkt.pvpEnabled = (screen.pvpState != 0);
        pkt.skillId = 1; pkt.x = x; pkt.y = y;
        screen.game.client.sendTCP(pkt);
    }

    /**
     * Plays only the visuals and sound of one attack toward a tile, with no safe zone, mana or
     * arrow checks and no packet sent. "MAGIC" plays as mage, "DISTANCE" as paladin, and any other
     * value (including null) as knight.
     */
    public void playTrainingHit(String attackType, int targetX, int targetY) {
        final boolean isMage = "MAGIC".equals(attackType);
        final boolean isPally = "DISTANCE".equals(attackType);
        screen.attackingClass = isMage
            ? "MAGE"
            : isPally
                ? "PALLY"
                : "KINA";
        screen.cooldownAtkMage = isMage
            ? 0.4f
            : 0.0f;
        screen.cooldownAtkPally = isPally ? 0.3f : 0.0f;
        screen.cooldownAtkKina = isMage || isPally ? 0.0f : 0.3f;
        screen.cooldownSpinKina = 0.0f;
        // The shared attack timer is 0.4 s for mage and 0.3 s for the other two classes.
        screen.cooldownAtk = isMage ? 0.4f : 0.3f;
        // This timestamp feeds the 0.35 s combo window that triggerKinaSpin checks.
        screen.lastAutoHitTime = screen.stateTime;
        screen.playSfx(isMage ? screen.sfxWandHit : (isPally ? screen.sfxBowHit : screen.sfxSwordHit));

        float sx = targetX * 24 + 12;
        float sy = targetY * 24 + 12;
        float dx = sx - screen.playerX;
        float dy = sy - screen.playerY;
        if (Math.abs(dx) > Math.abs(dy) * 2) {
            screen.atkDir = dx > 0 ? "right" : "left";
        } else if (Math.abs(dy) > Math.abs(dx) * 2) {
            screen.atkDir = dy > 0 ? "up" : "down";
        } else {
            // The diagonal name is built from the signs, for example dx 10 and dy -8 gives
            // down-right. When both offsets are zero it gives down-left.
            screen.atkDir = (dy > 0 ? "up-" : "down-") + (dx > 0 ? "right" : "left");
        }
        if (!screen.isMoving) {
            if (screen.atkDir.contains("right")) {
                screen.currentDir = "right";
            } else if (screen.atkDir.contains("left")) {
                screen.currentDir = "left";
            } else {
                screen.currentDir = screen.atkDir.contains("up") ? "up" : "down";
            }
        }
        // The magic effects object is created lazily. Missile type 3 is used when available,
        // otherwise sprite 415 is queued as a plain projectile. The early return keeps the mage
        // sprite branch from running, and the knight adds no projectile at all.
        if (isPally) {
            if (screen.magicEffects == null) screen.magicEffects = new MagicEffects();
            if (screen.magicEffects.hasMissile(3)) {
                screen.magicEffects.spawnMissile(3, screen.playerX, screen.playerY, sx, sy, () -> {});
            } else {
                screen.activeProjectiles.add(new MainGameScreen.ActiveProjectile(screen.playerX, screen.playerY, sx, sy, 415));
            }
            return;
        }
        if (isMage) {
            // Sprite 415 is the default and covers right; the switch moves the other seven
            // directions to 416 through 422.
            int baseID = 415;
            switch (screen.atkDir) {
                case "up" -> baseID = 416;
                case "left" -> baseID = 417;
                case "down" -> baseID = 418;
                case "down-right" -> baseID = 419;
                case "down-left" -> baseID = 420;
                case "up-left" -> baseID = 421;
                case "up-right" -> baseID = 422;
            }
            screen.activeProjectiles.add(new MainGameScreen.ActiveProjectile(screen.playerX, screen.playerY, sx, sy, baseID));
        }
    }

    /**
     * This is the mage basic attack: it needs only 4 mana, skips the line of sight check, leaves
     * the spell button cooldown alone, and sends skill id 11.
     */
    public void triggerMageAttack(int x, int y) {
        int ptx = (int)Math.floor(screen.playerX / 24);
        int pty = (int)Math.floor(screen.playerY / 24);
        if (screen.isSafeZoneTile(ptx, pty) || screen.isSafeZoneTile(x, y)) {
            screen.showStatus(T.t("combat.attack_pz"), Color.ORANGE);
            // A blocked basic attack also drops the selected mob, so auto attacking stops instead
            // of retrying.
            screen.selectedMobId = -1;
            return;
        }
        // Below 4 mana it returns silently, before any cooldown or animation is set.
        if (screen.charInfo.mp < 4) return;
        
        // Para ataques básicos, usamos 2.0s cd
        screen.buttonCooldownAtk = 2.0f;

        screen.attackingClass = "MAGE";
        screen.cooldownAtkMage = 0.4f;
        screen.cooldownAtkKina = screen.cooldownAtkPally = screen.cooldownSpinKina = 0.0f;
        screen.cooldownAtk = 0.4f;
        screen.playSfx(screen.sfxWandHit);
        // Facing here comes from the target tile center rather than the pointer.
        float sx = x * 24 + 12, sy = y * 24 + 12;
        float dx = sx - screen.playerX;
        float dy = sy - screen.playerY;
        if (Math.abs(dx) > Math.abs(dy) * 2) screen.atkDir = (dx > 0) ? "right" : "left";
        else if (Math.abs(dy) > Math.abs(dx) * 2) screen.atkDir = (dy > 0) ? "up" : "down";
        else if (dx > 0 && dy > 0) screen.atkDir = "up-right";
        else if (dx > 0 && dy < 0) screen.atkDir = "down-right";
        else if (dx < 0 && dy > 0) screen.atkDir = "up-left";
        else screen.atkDir = "down-left";
        
        if (!screen.isMoving) {
            if (screen.atkDir.contains("right")) screen.currentDir = "right";
            else if (screen.atkDir.contains("left")) screen.currentDir = "left";
            else if (screen.atkDir.contains("up")) screen.currentDir = "up";
            else screen.currentDir = "down";
        }
        
        int baseID = 415;
        if ("up".equals(screen.atkDir)) baseID = 416;
        else if ("left".equals(screen.atkDir)) baseID = 417;
        else if ("down".equals(screen.atkDir)) baseID = 418;
        else if ("down-right".equals(screen.atkDir)) baseID = 419;
        else if ("down-left".equals(screen.atkDir)) baseID = 420;
        else if ("up-left".equals(screen.atkDir)) baseID = 421;
        else if ("up-right".equals(screen.atkDir)) baseID = 422;
        screen.activeProjectiles.add(new MainGameScreen.ActiveProjectile(screen.playerX, screen.playerY, sx, sy, baseID));
        
        // Unlike triggerMageSkill, the packet goes out with no line of sight check on the client.
        NetworkHelper.SkillRequestPacket pkt = new NetworkHelper.SkillRequestPacket();
        pkt.pvpEnabled = (screen.pvpState != 0);
        pkt.skillId = 11; pkt.x = x; pkt.y = y;
        screen.game.client.sendTCP(pkt);
        Gdx.app.log("Mage", "Hit básico disparado em: " + x + "," + y);
    }

    /**
     * Melee basic attack: it has no mana or line of sight check, plays no sound here, and sends
     * skill id 0.
     */
    public void triggerKinaAttack(int x, int y) {
        int ptx = (int)Math.floor(screen.playerX / 24);
        int pty = (int)Math.floor(screen.playerY / 24);
        if (screen.isSafeZoneTile(ptx, pty) || screen.isSafeZoneTile(x, y)) {
            screen.showStatus(T.t("combat.attack_pz"), Color.ORANGE);
            screen.selectedMobId = -1;
            return;
        }
        
        // Para ataques básicos, usamos 2.0s cd
        screen.buttonCooldownAtk = 2.0f;

        screen.attackingClass = "KINA";
        screen.cooldownAtkKina = 0.3f;
        screen.cooldownAtkMage = screen.cooldownAtkPally = screen.cooldownSpinKina = 0.0f;
        screen.cooldownAtk = 0.3f;
        
        // The hit time is recorded so a spin cast within 0.35 s afterwards counts as a combo.
        screen.lastAutoHitTime = screen.stateTime;
        float dx = (x * 24 + 12) - screen.playerX;
        float dy = (y * 24 + 12) - screen.playerY;
        // Only four directions are possible here: horizontal wins only when strictly larger, so dx
        // 24 and dy 24 gives up.
        if (Math.abs(dx) > Math.abs(dy)) screen.atkDir = (dx > 0) ? "right" : "left";
        else screen.atkDir = (dy > 0) ? "up" : "down";
        // Since atkDir is always cardinal here, it can be copied straight into the facing.
        if (!screen.isMoving) screen.currentDir = screen.atkDir;
        screen.isSpellSelected = false;

        NetworkHelper.SkillRequestPacket pkt = new NetworkHelper.SkillRequestPacket();
        pkt.pvpEnabled = (screen.pvpState != 0);
        pkt.skillId = 0; pkt.x = x; pkt.y = y;
        screen.game.client.sendTCP(pkt);
        Gdx.app.log("Knight", "Ataque corporal desferido em: " + x + "," + y);
    }

    public boolean hasArrows() {
        return activeArrow() != null;
    }

    /**
     * Returns null when character data or the inventory is missing. With a quiver equipped
     * (equipQuiver above 0) it looks in quiver slots first and falls back to other slots. Without
     * a quiver, only non-quiver slots are searched.
     */
    public NetworkHelper.ItemInfo activeArrow() {
        if (screen.charInfo == null || screen.charInfo.inventory == null) return null;
        boolean wantQuiver = screen.charInfo.equipQuiver > 0;
        NetworkHelper.ItemInfo found = pickArrow(wantQuiver);
        if (found == null && wantQuiver) found = pickArrow(false);
        return found;
    }

    /**
     * Skips empty or null entries, negative slots, and slots whose quiver membership differs from
     * the request. It also skips templates that are unknown, not AMMUNITION (case-insensitive) or
     * above the character level. Template 12 always counts as a paladin arrow; other templates
     * need PALADIN in their vocations. Among the matches, the lowest slot wins, so arrows in slots
     * 7 and 3 resolve to slot 3.
     */
    private NetworkHelper.ItemInfo pickArrow(boolean quiver) {
        NetworkHelper.ItemInfo best = null;
        for (NetworkHelper.ItemInfo ii : screen.charInfo.inventory) {
            if (ii == null || ii.count <= 0 || ii.slot < 0) continue;
            if (quiver != GameConfig.inQuiver(ii.slot)) continue;
            NetworkHelper.ItemTemplate t = screen.game.itemTemplates.get(ii.templateId);
            if (t == null || !"AMMUNITION".equalsIgnoreCase(t.type)) continue;
            if (screen.charInfo.level < t.reqLevel) continue;
            boolean okVocation = (t.id == 12) || (t.vocations != null && t.vocations.toUpperCase().contains("PALADIN"));
            if (!okVocation) continue;
            if (best == null || ii.slot < best.slot) best = ii;
        }
        return best;
    }

    /**
     * This is the same ammunition and vocation test as pickArrow, but without the level
     * requirement.
     */
    public boolean isBowArrow(NetworkHelper.ItemTemplate t) {
        return t != null && "AMMUNITION".equalsIgnoreCase(t.type)
            && (t.id == 12 || (t.vocations != null && t.vocations.toUpperCase().contains("PALADIN")));
    }

    /**
     * It falls back to non-quiver slots only when the quiver total is exactly zero, so a quiver
     * holding any usable arrow hides the backpack stacks from the count.
     */
    public int usableArrowCount() {
        if (screen.charInfo == null || screen.charInfo.inventory == null) return 0;
        boolean wantQuiver = screen.charInfo.equipQuiver > 0;
        int total = countArrows(wantQuiver);
        if (total == 0 && wantQuiver) total = countArrows(false);
        return total;
    }

    /**
     * The counts of all matching stacks are summed, for example 30 and 20 give 50. isBowArrow has
     * already rejected a null template, so reqLevel is read safely.
     */
    private int countArrows(boolean quiver) {
        int sum = 0;
        for (NetworkHelper.ItemInfo ii : screen.charInfo.inventory) {
            if (ii == null || ii.count <= 0 || ii.slot < 0) continue;
            if (quiver != GameConfig.inQuiver(ii.slot)) continue;
            NetworkHelper.ItemTemplate t = screen.game.itemTemplates.get(ii.templateId);
            if (!isBowArrow(t)) continue;
            if (screen.charInfo.level >= t.reqLevel) sum += ii.count;
        }
        return sum;
    }

    /**
     * With no active arrow it looks up template 12. If the template, its icon or the texture is
     * missing, it falls back to the "arrow" entry in invIcons.
     */
    public TextureRegion activeArrowIcon() {
        NetworkHelper.ItemInfo ai = activeArrow();
        NetworkHelper.ItemTemplate t = screen.game.itemTemplates.get(ai != null ? ai.templateId : 12);
        TextureRegion officialIcon = (t != null && t.icon != null) ? screen.game.getItemTexture(t.icon) : null;
        return officialIcon != null ? officialIcon : Regions.of(screen.invIcons.get("arrow"));
    }

    /**
     * Returns 0 without an active arrow; otherwise the count for that arrow's template id comes
     * from the screen.
     */
    public int activeArrowCount() {
        NetworkHelper.ItemInfo ai = activeArrow();
        return ai != null ? screen.countInventoryItemByTemplateId(ai.templateId) : 0;
    }

    /**
     * Ranged basic attack: it needs arrows but no mana, queues no projectile here, and sends skill
     * id 0, the same id as the knight melee attack.
     */
    public void triggerPallyAttack(int x, int y) {
        int ptx = (int)Math.floor(screen.playerX / 24);
        int pty = (int)Math.floor(screen.playerY / 24);
        if (screen.isSafeZoneTile(ptx, pty) || screen.isSafeZoneTile(x, y)) {
            screen.showStatus(T.t("combat.attack_pz"), Color.ORANGE);
            screen.selectedMobId = -1;
            return;
        }
        // Without arrows it shows a status message and drops the selected mob, before any cooldown
        // is spent.
        if (!hasArrows()) {
            Gdx.app.log("Pally", "Sem flechas para atacar!");
            screen.showStatus(T.t("combat.no_ammo"), Color.ORANGE);
            screen.selectedMobId = -1;
            return;
        }
        
        // Para ataques básicos, usamos 2.0s cd
        screen.buttonCooldownAtk = 2.0f;

        screen.attackingClass = "PALLY";
        screen.cooldownAtkPally = 0.3f;
        screen.cooldownAtkKina = screen.cooldownAtkMage = screen.cooldownSpinKina = 0.0f;
        screen.cooldownAtk = 0.3f;
        screen.playSfx(screen.sfxBowHit);
        
        screen.lastAutoHitTime = screen.stateTime;
        float dx = (x * 24 + 12) - screen.playerX;
        float dy = (y * 24 + 12) - screen.playerY;
        if (Math.abs(dx) > Math.abs(dy) * 2) screen.atkDir = (dx > 0) ? "right" : "left";
        else if (Math.abs(dy) > Math.abs(dx) * 2) screen.atkDir = (dy > 0) ? "up" : "down";
        else if (dx > 0 && dy > 0) screen.atkDir = "up-right";
        else if (dx > 0 && dy < 0) screen.atkDir = "down-right";
        else if (dx < 0 && dy > 0) screen.atkDir = "up-left";
        else screen.atkDir = "down-left";
        
        if (!screen.isMoving) {
            if (screen.atkDir.contains("right")) screen.currentDir = "right";
            else if (screen.atkDir.contains("left")) screen.currentDir = "left";
            else if (screen.atkDir.contains("up")) screen.currentDir = "up";
            else screen.currentDir = "down";
        }
        screen.isSpellSelected = false;

        NetworkHelper.SkillRequestPacket pkt = new NetworkHelper.SkillRequestPacket();
        pkt.pvpEnabled = (screen.pvpState != 0);
        pkt.skillId = 0; pkt.x = x; pkt.y = y; // Alvo único autoatacando
        screen.game.client.sendTCP(pkt);
        Gdx.app.log("Pally", "Ataque à distância desferido em: " + x + "," + y);
    }

    /**
     * Paladin targeted skill: the checks run in this order: safe zone, arrows, 50 mana, button
     * cooldowns, line of sight. On success it shows a single arrow sprite and sends skill id 3.
     */
    public void triggerPallySkill(int x, int y) {
        int ptx = (int)Math.floor(screen.playerX / 24);
        int pty = (int)Math.floor(screen.playerY / 24);
        if (screen.isSafeZoneTile(ptx, pty) || screen.isSafeZoneTile(x, y)) {
            screen.showStatus(T.t("combat.attack_pz"), Color.ORANGE);
            screen.isSpellSelected = false;
            return;
        }
        if (!hasArrows()) {
            Gdx.app.log("Pally", "Sem flechas para habilidade!");
            screen.isSpellSelected = false;
            return;
        }
        if (screen.charInfo.mp < 50) {
            Gdx.app.log("Pally", "Mana insuficiente para habilidade! (Necessário: 50, Atual: " + screen.charInfo.mp + ")");
            screen.isSpellSelected = false;
            return;
        }
        
        // O botão entra em cooldown mesmo que a linha de visão falhe
        screen.buttonCooldownSpell = 1.0f;
        screen.buttonCooldownAtk = 2.0f;
        
        // Check Line of Sight
        if (!screen.hasLineOfSight(screen.playerX, screen.playerY, x * 24 + 12, y * 24 + 12)) {
            Gdx.app.log("Pally", "Ataque bloqueado: Sem linha de visão! Botão em cooldown.");
            screen.isSpellSelected = false;
            return;
        }

        screen.attackingClass = "PALLY";
        screen.cooldownAtkPally = 0.4f;
        screen.cooldownAtkKina = screen.cooldownAtkMage = screen.cooldownSpinKina = 0.0f;
        screen.cooldownAtk = 0.4f;
        screen.playSfx(screen.sfxBowHit);
        float sx = x * 24 + 12;
        float sy = y * 24 + 12;
        float dx = sx - screen.playerX;
        float dy = sy - screen.playerY;
        if (Math.abs(dx) > Math.abs(dy) * 2) screen.atkDir = (dx > 0) ? "right" : "left";
        else if (Math.abs(dy) > Math.abs(dx) * 2) screen.atkDir = (dy > 0) ? "up" : "down";
        else if (dx > 0 && dy > 0) screen.atkDir = "up-right";
        else if (dx > 0 && dy < 0) screen.atkDir = "down-right";
        else if (dx < 0 && dy > 0) screen.atkDir = "up-left";
        else screen.atkDir = "down-left";
        
        if (!screen.isMoving) {
            if (screen.atkDir.contains("right")) screen.currentDir = "right";
            else if (screen.atkDir.contains("left")) screen.currentDir = "left";
            else if (screen.atkDir.contains("up")) screen.currentDir = "up";
            else screen.currentDir = "down";
        }
        
        // Sprite 484 is the default and covers right; the other directions use 485 through 491, in
        // the same order as the mage sprites.
        int baseID = 484;
        if ("up".equals(screen.atkDir)) baseID = 485;
        else if ("left".equals(screen.atkDir)) baseID = 486;
        else if ("down".equals(screen.atkDir)) baseID = 487;
        else if ("down-right".equals(screen.atkDir)) baseID = 488;
        else if ("down-left".equals(screen.atkDir)) baseID = 489;
        else if ("up-left".equals(screen.atkDir)) baseID = 490;
        else if ("up-right".equals(screen.atkDir)) baseID = 491;
        
        // Cria visualmente 1 flecha apontada para o alvo [x, y]
        screen.activeProjectiles.add(new MainGameScreen.ActiveProjectile(screen.playerX, screen.playerY, sx, sy, baseID));
        screen.isSpellSelected = false;
        
        NetworkHelper.SkillRequestPacket pkt = new NetworkHelper.SkillRequestPacket();
        pkt.pvpEnabled = (screen.pvpState != 0);
        pkt.skillId = 3; // ID Especial da Skill do Paladino
        pkt.x = x;
        pkt.y = y;
        screen.game.client.sendTCP(pkt);
        Gdx.app.log("Pally", "Skill chuva de flechas ativada em alvo: " + x + "," + y);
    }
    
    /**
     * Untargeted volley: it checks only the player's tile for a safe zone, plus arrows, the spell
     * button cooldown and 50 mana. It then fires at up to four mobs it can see, chosen by
     * nearness.
     */
    public void triggerPallyMultiShot() {
        int ptx = (int)Math.floor(screen.playerX / 24);
        int pty = (int)Math.floor(screen.playerY / 24);
        if (screen.isSafeZoneTile(ptx, pty)) {
            screen.showStatus(T.t("combat.attack_pz"), Color.ORANGE);
            return;
        }
        if (!hasArrows()) {
            Gdx.app.log("Pally", "Sem flechas para multi-shot!");
            return;
        }
        // Unlike the targeted skills, this method refuses to run while the spell button is still
        // cooling down.
        if (screen.buttonCooldownSpell > 0) return;
        if (screen.charInfo.mp < 50) {
            Gdx.app.log("Pally", "Mana insuficiente para Multi-Shot! (Necessário: 50, Atual: " + screen.charInfo.mp + ")");
            return;
        }
        
        // The button cooldowns start before the target search, so a volley that finds no target
        // still costs them.
        screen.buttonCooldownSpell = 1.0f;
        screen.buttonCooldownAtk = 2.0f;
        screen.isSpellSelected = false;
        
        NetworkHelper.SkillRequestPacket pkt = new NetworkHelper.SkillRequestPacket();
        pkt.pvpEnabled = (screen.pvpState != 0);
        pkt.skillId = 3;
        // The packet targets the player's own tile, found by truncating the pixel position, and
        // uses skill id 3 like triggerPallySkill.
        pkt.x = (int)(screen.playerX / 24);
        pkt.y = (int)(screen.playerY / 24);
        
        // --- Lógica de Flechas Múltiplas com Alcance e Linha de Visão ---
        List<MobInfo> potentialTargets = new ArrayList<>();
        for (MobInfo m : MobManager.get().getMobs()) {
            float mx = m.x * 24 + 12;
            float my = m.y * 24 + 12;
            float dist = Vector2.dst(screen.playerX, screen.playerY, mx, my);
            
            // A mob qualifies when its tile center is within 120 px of the player (five tiles of
            // 24 px) and in line of sight.
            if (dist <= 120f) { // 5 tiles de range (120 pixels)
                if (screen.hasLineOfSight(screen.playerX, screen.playerY, mx, my)) {
                    potentialTargets.add(m);
                }
            }
        }
        
        // With no target the method returns before any packet or animation, but the cooldowns set
        // above still apply.
        if (potentialTargets.isEmpty()) {
            Gdx.app.log("Pally", "Multi-shot falhou: Nenhum mob na linha de visão!");
            return;
        }

        screen.attackingClass = "PALLY";
        screen.cooldownAtkPally = 0.3f;
        screen.cooldownAtkKina = screen.cooldownAtkMage = screen.cooldownSpinKina = 0.0f;
        screen.cooldownAtk = 0.3f;
        screen.playSfx(screen.sfxBowHit);
        screen.lastAutoHitTime = screen.stateTime;
        // The attack animation keeps the current facing, since each arrow below gets its own
        // direction.
        screen.atkDir = screen.currentDir;
        
        // One packet covers the whole volley; the server receives no list of targets.
        screen.game.client.sendTCP(pkt);
        
        // Ordena por proximidade
        potentialTargets.sort((m1, m2) -> {
            float d1 = Vector2.dst(screen.playerX, screen.playerY, m1.x * 24 + 12, m1.y * 24 + 12);
            float d2 = Vector2.dst(screen.playerX, screen.playerY, m2.x * 24 + 12, m2.y * 24 + 12);
            return Float.compare(d1, d2);
        });
        
        // Pega os 4 mais perto
        int shots = 0;
        for (MobInfo m : potentialTargets) {
            // Only the four nearest candidates get an arrow, so six candidates produce four
            // projectiles.
            if (shots >= 4) break;
            
            float sx = m.x * 24 + 12;
            float sy = m.y * 24 + 12;
            
            float dx = sx - screen.playerX;
            float dy = sy - screen.playerY;
            
            String tempDir;
            // Each arrow picks its sprite from its own direction, using the same twice-as-large
            // axis rule as the other attacks.
            if (Math.abs(dx) > Math.abs(dy) * 2) tempDir = dx > 0 ? "right" : "left";
            else if (Math.abs(dy) > Math.abs(dx) * 2) tempDir = dy > 0 ? "up" : "down";
            else if (dx > 0 && dy > 0) tempDir = "up-right";
            else if (dx > 0 && dy < 0) tempDir = "down-right";
            else if (dx < 0 && dy > 0) tempDir = "up-left";
            else tempDir = "down-left";
            
            int baseID = 484;
            if ("up".equals(tempDir)) baseID = 485;
            else if ("left".equals(tempDir)) baseID = 486;
            else if ("down".equals(tempDir)) baseID = 487;
            else if ("down-right".equals(tempDir)) baseID = 488;
            else if ("down-left".equals(tempDir)) baseID = 489;
            else if ("up-left".equals(tempDir)) baseID = 490;
            else if ("up-right".equals(tempDir)) baseID = 491;
            
            screen.activeProjectiles.add(new MainGameScreen.ActiveProjectile(screen.playerX, screen.playerY, sx, sy, baseID));
            shots++;
        }
        Gdx.app.log("Pally", "Multi-shot atirado em " + shots + " mobs!");
    }

    /**
     * Knight area skill centered on the player: it checks the safe zone at the player's tile, the
     * spell button cooldown and 50 mana, then sends skill id 2 with a combo flag.
     */
    public void triggerKinaSpin() {
        int ptx = (int)Math.floor(screen.playerX / 24);
        int pty = (int)Math.floor(screen.playerY / 24);
        if (screen.isSafeZoneTile(ptx, pty)) {
            screen.showStatus(T.t("combat.attack_pz"), Color.ORANGE);
            return;
        }
        if (screen.buttonCooldownSpell > 0) return;
        if (screen.charInfo.mp < 50) {
            Gdx.app.log("Knight", "Mana insuficiente para Spin! (Necessário: 50, Atual: " + screen.charInfo.mp + ")");
            return;
        }
        
        // --- Lógica de Combo ---
        // Verifica se o último ataque foi há menos de 350ms (0.35 segundos)
        boolean isComboActive = (screen.stateTime - screen.lastAutoHitTime < 0.35f);
        if (isComboActive) {
            Gdx.app.log("Knight", "!!! COMBO ATIVADO !!! ");
        }

        screen.buttonCooldownSpell = 1.0f;
        screen.buttonCooldownAtk = 2.0f;
        
        screen.attackingClass = "KINA";
        screen.cooldownSpinKina = 0.4f;
        screen.cooldownSpin = 0.4f;
        // The knight attack timers are restarted only for a combo; otherwise they are zeroed and
        // only the spin timers run.
        screen.cooldownAtkKina = isComboActive ? 0.4f : 0.0f;
        screen.cooldownAtk = isComboActive ? 0.4f : 0.0f;
        screen.cooldownAtkMage = screen.cooldownAtkPally = 0.0f;
        
        screen.playSfx(screen.sfxSwordHit);
        // The facing at cast time is saved as the starting direction of the spin.
        screen.spinStartDir = screen.currentDir;
        screen.isSpellSelected = false;

        NetworkHelper.SkillRequestPacket pkt = new NetworkHelper.SkillRequestPacket();
        pkt.pvpEnabled = (screen.pvpState != 0);
        pkt.skillId = 2;
        pkt.x = (int)(screen.playerX / 24);
        pkt.y = (int)(screen.playerY / 24);
        // The combo flag is computed here on the client and sent along with the spin request.
        pkt.isCombo = isComboActive; // Envia a informação do combo para o servidor
        
        screen.game.client.sendTCP(pkt);
        Gdx.app.log("Knight", "Spin Attack starting from: " + screen.spinStartDir + (isComboActive ? " (COMBO!)" : ""));
    }


}
