/*
 * Routes each object received from the server to the game screen, using a chain of type tests in
 * handlePacket where the first matching branch handles the object and usually returns. Most
 * branches wrap their work in Gdx.app.postRunnable, so screen fields, panels and MobManager are
 * changed later on the libGDX render thread, in arrival order. A few branches act at once on the
 * calling thread instead: the mob attack event, mob stat updates, the dev test listener and the
 * NPC action log. Tile coordinates become pixels as tile * 24 + 12, which is the centre of a
 * 24-pixel tile. The order of branches matters, because the SPELLS teacher check must come before
 * the general NPC shop branch.
 */
package com.renrarel.client.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.esotericsoftware.kryonet.Connection;
import com.renrarel.client.LocalTimes;
import com.renrarel.client.entities.MobManager;
import com.renrarel.client.i18n.Names;
import com.renrarel.client.i18n.T;
import com.renrarel.shared.GameConfig;
import com.renrarel.shared.NetworkHelper;
import com.renrarel.shared.models.MobInfo;
import com.renrarel.shared.packets.MobPackets;
import com.renrarel.shared.packets.PlayerDamagePacket;
import com.renrarel.shared.packets.PlayerDeathPacket;
import com.renrarel.shared.packets.PositionCorrectionPacket;
import com.renrarel.shared.packets.TradePackets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Distribui os pacotes recebidos do servidor para a tela de jogo.
 */
public class GamePacketHandler {
    /**
     * The one screen whose fields, panels and effect lists every branch reads and changes; the
     * handler keeps no state of its own, so all state between packets lives on this screen.
     */
    private final MainGameScreen screen;

    public GamePacketHandler(MainGameScreen screen) {
        this.screen = screen;
    }

    /**
     * Takes one received object and tests its type branch by branch; the first test that matches
     * handles it. The connection argument is not read. Work is posted to the render thread, so it
     * runs after this method returns and sees whatever later packets have already queued before
     * it.
     */
    public void handlePacket(Connection kryoConnection, Object object) {
        // ========================================================================
        // MÓDULOS COM HANDLER PRÓPRIO
        // ========================================================================
        if (object instanceof NetworkHelper.ChatMessagePacket) {
            NetworkHelper.ChatMessagePacket message = (NetworkHelper.ChatMessagePacket) object;
            // The text is rewritten here on the receiving thread, before posting, so the chat
            // modal only ever sees the rendered form of the message.
            message.message = LocalTimes.render(message.message); // shared /time stamp
            Gdx.app.postRunnable(() -> screen.chatModal.onChatMessage(message));
            return;
        }
        
        // The four trade packet types go to the trade window unchanged; telling them apart is left
        // to its onPacket.
        if (object instanceof TradePackets.TradeRequest
                || object instanceof TradePackets.TradeRequestStatus
                || object instanceof TradePackets.TradeState
                || object instanceof TradePackets.TradeClosed) {
            Gdx.app.postRunnable(() -> screen.tradeWindow.onPacket(object));
            return;
        }

        if (object instanceof NetworkHelper.GuildStatePacket) {
            Gdx.app.postRunnable(() -> screen.guildPanel.onPacket(object));
            return;
        }

        if (object instanceof NetworkHelper.GmDashboardPacket) {
            Gdx.app.postRunnable(() -> screen.dashboard.onPacket(object));
            return;
        }

        if (object instanceof NetworkHelper.ShopBuyVipResponsePacket) {
            NetworkHelper.ShopBuyVipResponsePacket response = (NetworkHelper.ShopBuyVipResponsePacket) object;
            Gdx.app.postRunnable(() -> {
                // The diamond balance changes only on success and only once character info exists,
                // but the server's message is shown in every case, failure text included.
                if (response.success && screen.charInfo != null) screen.charInfo.diamonds = response.newDiamondsBalance;
                // A chat packet is built locally so the server's reply appears in chat as a System
                // line on channel 0, through the same path as other system lines.
                NetworkHelper.ChatMessagePacket msg = new NetworkHelper.ChatMessagePacket();
                msg.sender = "System"; msg.message = response.message; msg.channel = 0;
                screen.addSystemLine(msg);
            });
            return;
        }
        
        // Handled the same way as the VIP purchase reply: diamonds update only on success, and the
        // message always goes to chat.
        if (object instanceof NetworkHelper.ShopChangeNameResponsePacket) {
            NetworkHelper.ShopChangeNameResponsePacket response = (NetworkHelper.ShopChangeNameResponsePacket) object;
            Gdx.app.postRunnable(() -> {
                if (response.success && screen.charInfo != null) screen.charInfo.diamonds = response.newDiamondsBalance;
                NetworkHelper.ChatMessagePacket msg = new NetworkHelper.ChatMessagePacket();
                msg.sender = "System"; msg.message = response.message; msg.channel = 0;
                screen.addSystemLine(msg);
            });
            return;
        }

        // ========================================================================
        // 1. MOBS & EFEITOS VISUAIS
        // ========================================================================
        if (object instanceof MobPackets.MobSpawn) {
            MobPackets.MobSpawn spawn = (MobPackets.MobSpawn) object;
            // With a null mobs array nothing is posted and this branch does not return, so later
            // type tests still run for the object.
            if (spawn.mobs != null) {
                Gdx.app.postRunnable(() -> {
                    for (MobInfo mob : spawn.mobs) {
                        // hasMob is checked before addMob further down, so "new" means not known
                        // before this packet; a mob that is sent again gets no appear note and no
                        // teleport effect.
                        if (!MobManager.get().hasMob(mob.entityId)) screen.noteAppear(mob.entityId);
                        if (spawn.playSpawnEffect && screen.isInitialWorldLoaded) {
                            if (!MobManager.get().hasMob(mob.entityId)) { // só para mobs novos
                                // The effect is placed at the tile centre in pixels (tile 5
                                // becomes 132f). It plays only for mobs that are new, after the
                                // initial world load, and when the packet asks for it.
                                screen.activeTeleports.add(new MainGameScreen.TeleportEffect(mob.x * 24f + 12f, mob.y * 24f + 12f));
                            }
                        }
                        // The server's name is stored before the next line overwrites mob.mobName
                        // with the client-language name, so the original text stays available by
                        // entity id; a null name is stored as an empty string.
                        screen.mobEnglish.put(mob.entityId, mob.mobName == null ? "" : mob.mobName); // nome original
                        mob.mobName = Names.mob(mob.mobId, mob.mobName); // nome no idioma do client
                        MobManager.get().addMob(mob);
                    }
                    // Only flag world ready if this actually delivered data.
                    screen.markWorldLoaded();
                });
                return;
            }
        }
        
        if (object instanceof MobPackets.MobDespawn) {
            MobPackets.MobDespawn despawn = (MobPackets.MobDespawn) object;
            Gdx.app.postRunnable(() -> {
                // The single entityId is despawned first, then each id in the optional array, with
                // the same reason used for all of them.
                screen.despawnEntity(despawn.entityId, despawn.reason);
                if (despawn.entityIds != null) {
                    for (int id : despawn.entityIds) screen.despawnEntity(id, despawn.reason);
                }
            });
            return;
        }
        
        if (object instanceof MobPackets.MobAttackPacket) {
            MobPackets.MobAttackPacket atkPkt = (MobPackets.MobAttackPacket) object;
            // The attack event is recorded right away on the receiving thread, while the
            // projectile visuals below wait for the render thread.
            MobManager.get().setAttackEvent(atkPkt.entityId, atkPkt.direction);
            Gdx.app.postRunnable(() -> {
                // The shot starts at the mob's current render position and ends at the centre of
                // the target tile, both in pixels.
                float sx = MobManager.get().getRenderX(atkPkt.entityId);
                float sy = MobManager.get().getRenderY(atkPkt.entityId);
                float ex = atkPkt.targetX * 24f + 12f; 
                float ey = atkPkt.targetY * 24f + 12f;
                
                float dx = ex - sx;
                float dy = ey - sy;
                // A clearly horizontal or vertical offset picks a straight direction; otherwise
                // the signs pick a diagonal. Example: dx 30, dy 10 gives 30 > 20, so "right"; dx
                // 10, dy 10 gives "up-right", because positive dy counts as up here.
                String d = "down";
                // Direção do disparo, com diagonais
                if (Math.abs(dx) > Math.abs(dy) * 2) d = dx > 0 ? "right" : "left";
                else if (Math.abs(dy) > Math.abs(dx) * 2) d = dy > 0 ? "up" : "down";
                else {
                    // This diagonal step is reached only when neither axis is more than twice the
                    // other; with dx or dy exactly 0 it ends in "down-left".
                    if (dx > 0 && dy > 0) d = "up-right";
                    else if (dx > 0 && dy < 0) d = "down-right";
                    else if (dx < 0 && dy > 0) d = "up-left";
                    else d = "down-left";
                }
                
                // Sprite do projétil por tipo de ataque e direção
                if (atkPkt.attackType == 1) {
                    // Type 1 picks sprite 484 through 491 from the direction. "right" has no case
                    // of its own and keeps the default 484, and so does any value not listed.
                    int lSpr = 484; 
                    if ("up".equals(d)) lSpr = 485; else if ("left".equals(d)) lSpr = 486; else if ("down".equals(d)) lSpr = 487; else if ("down-right".equals(d)) lSpr = 488; else if ("down-left".equals(d)) lSpr = 489; else if ("up-left".equals(d)) lSpr = 490; else if ("up-right".equals(d)) lSpr = 491;
                    
                    screen.activeProjectiles.add(new MainGameScreen.ActiveProjectile(sx, sy, ex, ey, lSpr));
                } else if (atkPkt.attackType == 2 || atkPkt.attackType == 3) {
                    // Types 2 and 3 use the 415 to 422 range in the same direction order; "right"
                    // keeps the default 415.
                    int pSpr = 415;
                    if ("up".equals(d)) pSpr = 416; else if ("left".equals(d)) pSpr = 417; else if ("down".equals(d)) pSpr = 418; else if ("down-right".equals(d)) pSpr = 419; else if ("down-left".equals(d)) pSpr = 420; else if ("up-left".equals(d)) pSpr = 421; else if ("up-right".equals(d)) pSpr = 422;
                    
                    // The callback runs when the projectile arrives. Only type 3 adds impacts
                    // there, so a type 2 shot ends with no extra effect.
                    screen.activeProjectiles.add(new MainGameScreen.ActiveProjectile(sx, sy, ex, ey, pSpr, () -> {
                        if (atkPkt.attackType == 3) { // 5 impactos em cruz no alvo
                            // One tile in pixels, so the four outer impacts land on the centres of
                            // the tiles next to the target, making a plus shape.
                            float s = 24f; 
                            screen.activeMagics.add(new MainGameScreen.ActiveMagic(ex, ey, screen.mageSkillAnim));
                            screen.activeMagics.add(new MainGameScreen.ActiveMagic(ex + s, ey, screen.mageSkillAnim));
                            screen.activeMagics.add(new MainGameScreen.ActiveMagic(ex - s, ey, screen.mageSkillAnim));
                            screen.activeMagics.add(new MainGameScreen.ActiveMagic(ex, ey + s, screen.mageSkillAnim));
                            screen.activeMagics.add(new MainGameScreen.ActiveMagic(ex, ey - s, screen.mageSkillAnim));
                        }
                    }));
                }
            });
            return;
        }
        
        if (object instanceof MobPackets.MobSpeechPacket) {
            MobPackets.MobSpeechPacket speechPkt = (MobPackets.MobSpeechPacket) object;
            Gdx.app.postRunnable(() -> {
                if (speechPkt.text != null && !speechPkt.text.isEmpty()) {
                    // Só desenha acima do mob se ele for realmente um mob lógico/vivo na tela
                    if (MobManager.get().hasMob(speechPkt.entityId)) {
                        // Speech is cut to at most 80 characters. A 100-character line keeps its
                        // first 80, and speech for an id that MobManager does not know is dropped.
                        String finalMsg = speechPkt.text.length() > 80 ? speechPkt.text.substring(0, 80) : speechPkt.text;
                        screen.overheadRenderer.addMobSpeech(speechPkt.entityId, finalMsg, EntityOverheadRenderer.MOB_SPEECH);
                    }
                }
            });
            return;
        }
        
        if (object instanceof MobPackets.MobSoundPacket) {
            MobPackets.MobSoundPacket soundPkt = (MobPackets.MobSoundPacket) object;
            Gdx.app.postRunnable(() -> {
                // The sound source is the centre of the packet's tile in tile units, and the
                // listener is the player's visual position divided by 24, so both points are in
                // the same units; the effects level is read when the sound plays.
                screen.mobSounds.play(soundPkt.kind, soundPkt.event,
                    soundPkt.x + 0.5f, soundPkt.y + 0.5f,
                    screen.visualX / 24f, screen.visualY / 24f, screen.sfxLevel());
            });
            return;
        }
        
        if (object instanceof MobPackets.MobMove) {
            MobPackets.MobMove movePkt = (MobPackets.MobMove) object;
            Gdx.app.postRunnable(() -> screen.handleMobMove(movePkt));
            return;
        }
        
        if (object instanceof MobPackets.MobMoveBatch) {
            MobPackets.MobMoveBatch batchPkt = (MobPackets.MobMoveBatch) object;
            if (batchPkt.moves != null) {
                Gdx.app.postRunnable(() -> {
                    for (MobPackets.MobMove m : batchPkt.moves) screen.handleMobMove(m);
                });
                return;
            }
        }
        
        if (object instanceof MobPackets.MobStatUpdate) {
            MobPackets.MobStatUpdate update = (MobPackets.MobStatUpdate) object;
            // HP and max HP are applied at once on the receiving thread, with nothing posted.
            MobManager.get().updateStat(update.entityId, update.hp, update.maxHp);
            return;
        }
        
        if (object instanceof MobPackets.MobDamagePacket) {
            MobPackets.MobDamagePacket dmgPacket = (MobPackets.MobDamagePacket) object;
            Gdx.app.postRunnable(() -> {
                float sx = MobManager.get().getRenderX(dmgPacket.entityId);
                float sy = MobManager.get().getRenderY(dmgPacket.entityId);
                if (sx == 0 && sy == 0) return; // Mob não mapeado localmente

                // Combat feedback gets the mob's current screen position; the element effect and
                // HP sync below run only after the check above has passed.
                screen.combatFx.onMobDamage(dmgPacket, sx, sy);

                // Efeito do elemento do golpe; sem ele, a animação de dano padrão.
                if (!screen.spawnElementEffect(sx, sy, dmgPacket.element))
                    screen.activeMagics.add(new MainGameScreen.ActiveMagic(sx, sy, screen.animDamage));
                
                // Sincroniza a vida do mob
                MobManager.get().updateStat(dmgPacket.entityId, dmgPacket.hp, dmgPacket.maxHp);

                // Alvo selecionado morreu: desmarca a seleção.
                if (dmgPacket.hp <= 0 && screen.selectedMobId == dmgPacket.entityId) {
                    // The selection is cleared only when the damaged mob is the selected one and
                    // its reported HP is zero or less; damage to other mobs leaves the selection
                    // alone.
                    screen.selectedMobId = -1;
                }
            });
            return;
        }

        // Revelação de recompensas: ids de template e quantidades.
        if (ServerExtras.isRewardReveal(object)) {
            // Both arrays are read from the packet on the receiving thread and captured as finals;
            // the runnable then passes them on unchanged.
            final int[] ids = ServerExtras.ints(object, "templateIds");
            final int[] counts = ServerExtras.ints(object, "counts");
            Gdx.app.postRunnable(() -> screen.revealRewards(ids, counts));
            return;
        }

        if (object instanceof PlayerDamagePacket) {
            PlayerDamagePacket dmgPkt = (PlayerDamagePacket) object;
            Gdx.app.postRunnable(() -> {
                // Combat feedback runs for every player damage packet, whoever was hit; the effect
                // on the player below is added only when the target is the player's own character.
                screen.combatFx.onPlayerDamage(dmgPkt);

                // Efeito sobre si mesmo, apenas em dano recebido (tipos 2, 3 e 4 não geram efeito).
                if (dmgPkt.targetName != null && dmgPkt.targetName.equals(screen.charInfo.name)
                        && dmgPkt.type != 2
                        && dmgPkt.type != 3
                        && dmgPkt.type != 4)
                    // Efeito pelo elemento do golpe; sem ele, a animação de dano padrão.
                    if (!screen.spawnElementEffect(screen.visualX, screen.visualY, dmgPkt.element))
                        screen.activeMagics.add(
                            new MainGameScreen.ActiveMagic(screen.visualX, screen.visualY, screen.animDamage));
            });
            return;
        }
        
        if (object instanceof PlayerDeathPacket) {
            PlayerDeathPacket deathPkt = (PlayerDeathPacket) object;
            Gdx.app.postRunnable(() -> {
                // The death animation is placed at the player's visual position before the death
                // state is set.
                screen.activeMagics.add(new MainGameScreen.ActiveMagic(screen.visualX, screen.visualY, screen.animDeath));
                screen.playUiSfx("morte");
                screen.isDead = true; 
                // The death countdown starts at 5 seconds, and the packet is kept so the death
                // modal can read values such as the lost XP.
                screen.deathTimer = 5.0f; 
                screen.lastDeathPacket = deathPkt;
                
                screen.modalManager.open(screen.deathModal); 
                // The config menu and the inventory presets are closed so that no other panel
                // stays open on top of the death modal.
                screen.isConfigOpen = false; 
                screen.inventoryPanel.setPresetsOpen(false);
                
                // Limpa alvo, caminho e próximos passos
                screen.selectedMobId = -1; 
                // The walk target is set to the predicted position, and the path and next step are
                // cleared with -1, so the player does not keep walking after death.
                screen.targetX = screen.predictedX; 
                screen.targetY = screen.predictedY; 
                screen.currentPath.clear(); 
                screen.nextStepX = -1; 
                screen.nextStepY = -1;
                Gdx.app.log("Death", "You died! XP loss: " + deathPkt.lostXp);
            });
            return;
        }

        // ========================================================================
        // 2. ESTADO DO PERSONAGEM
        // ========================================================================
        if (object instanceof NetworkHelper.CharacterInfo) {
            NetworkHelper.CharacterInfo info = (NetworkHelper.CharacterInfo) object;
            Gdx.app.postRunnable(() -> {
                // The PvP state is taken from every CharacterInfo, including the first one that
                // only sets the baselines.
                screen.pvpState = MainGameScreen.pvpStateOf(info.pvpLevel);
                // lastLevel starts at -1 before any CharacterInfo. The first packet only stores
                // level, skills and info as baselines and returns, so logging in shows no level or
                // skill notices.
                if (screen.lastLevel == -1) { 
                    screen.lastLevel = info.level; screen.lastMelee = info.skillMelee; screen.lastDist = info.skillDistance; screen.lastMagic = info.skillMagic; screen.lastDef = info.skillDefense; screen.charInfo = info; screen.syncOutfitColorsWithCharInfo(); return; 
                }
                
                // Avisos de subida de nível e de skills
                if (info.level > screen.lastLevel) screen.progressNotice(T.f("game1.level_up", info.level), T.f("common.level", info.level), MainGameScreen.LEVEL_GOLD, false);
                // Each notice appears when a value is higher than the stored baseline. A jump from
                // 20 to 22 in one packet gives a single notice showing 22, and a drop gives none.
                // Level uses gold, defense uses green, and the other skills use blue.
                if (info.skillMelee > screen.lastMelee) screen.progressNotice(T.f("game1.melee_up", info.skillMelee), T.t("status.skill.melee") + " " + info.skillMelee, MainGameScreen.SKILL_BLUE, true);
                if (info.skillDistance > screen.lastDist) screen.progressNotice(T.f("game1.distance_up", info.skillDistance), T.t("status.skill.distance") + " " + info.skillDistance, MainGameScreen.SKILL_BLUE, true);
                if (info.skillMagic > screen.lastMagic) screen.progressNotice(T.f("game1.magic_up", info.skillMagic), T.t("status.skill.magic") + " " + info.skillMagic, MainGameScreen.SKILL_BLUE, true);
                if (info.skillDefense > screen.lastDef) screen.progressNotice(T.f("game1.defense_up", info.skillDefense), T.t("status.skill.defense") + " " + info.skillDefense, MainGameScreen.SKILL_GREEN, true);
                
                // Troca de classe: a animação de ataque em curso seria da classe errada.
                if (screen.charInfo != null && info.className != null && !info.className.equalsIgnoreCase(screen.charInfo.className)) {
                    // The class is compared with the old charInfo before it is replaced below;
                    // replacing it first would make both sides match and skip the cancel.
                    screen.cancelAttackAnimation();
                }
                
                // Baselines are updated only after all comparisons, so the next packet is measured
                // against this one.
                screen.lastLevel = info.level; screen.lastMelee = info.skillMelee; screen.lastDist = info.skillDistance; screen.lastMagic = info.skillMagic; screen.lastDef = info.skillDefense;
                screen.charInfo = info;
                screen.syncOutfitColorsWithCharInfo();
            });
            return;
        }
        
        if (object instanceof PositionCorrectionPacket) {
            PositionCorrectionPacket corrPkt = (PositionCorrectionPacket) object;
            Gdx.app.postRunnable(() -> {
                // sequenceId -2: salto pendente, aplicado depois.
                if (corrPkt.sequenceId == -2) {
                    // sequenceId -2 does not move the player now. The correction is stored with
                    // its timer reset to 0, and the path, the pending NPC interaction and the
                    // pending dummy are cleared so none of them runs after the jump.
                    screen.pendingJump = corrPkt;
                    screen.pendingJumpTime = 0f;
                    screen.currentPath.clear();
                    screen.pendingNpcInteractId = -1;
                    screen.pendingDummyId = -1;
                    return;
                }
                // Any other sequence id is applied through the screen's normal correction path.
                screen.applyPositionCorrection(corrPkt);
            });
            return;
        }
        
        if (object instanceof NetworkHelper.InventoryUpdatePacket) {
            NetworkHelper.InventoryUpdatePacket invPkt = (NetworkHelper.InventoryUpdatePacket) object;
            Gdx.app.postRunnable(() -> {
                // Mesma verificação de troca de classe do CharacterInfo.
                if (screen.charInfo != null && invPkt.character != null && invPkt.character.className != null
                        && !invPkt.character.className.equalsIgnoreCase(screen.charInfo.className)) {
                    // The class check runs before the null return below, and its own null checks
                    // keep it from touching a missing character.
                    screen.cancelAttackAnimation();
                }
                if (invPkt.character == null) return;
                // The whole character is replaced by the inventory packet's copy, so any field it
                // carries overwrites the older CharacterInfo.
                screen.charInfo = invPkt.character;
                screen.syncOutfitColorsWithCharInfo();
                // Leaves charInfo.inventory as a list that is never null, so later code such as
                // the progress update loop can iterate over it.
                if (screen.charInfo.inventory == null) screen.charInfo.inventory = new ArrayList<>();
            });
            return;
        }

        if (object instanceof NetworkHelper.ProgressUpdatePacket) {
            NetworkHelper.ProgressUpdatePacket pkt = (NetworkHelper.ProgressUpdatePacket) object;
            Gdx.app.postRunnable(() -> {
                // Progress packets that arrive before the first CharacterInfo are dropped, because
                // there is nothing to update yet.
                if (screen.charInfo == null) return;
                screen.charInfo.hp = pkt.hp; screen.charInfo.maxHp = pkt.maxHp;
                screen.charInfo.mp = pkt.mp; screen.charInfo.maxMp = pkt.maxMp;
                screen.charInfo.level = pkt.level;
                screen.charInfo.experience = pkt.experience;
                screen.charInfo.experienceBase = pkt.experienceBase;
                screen.charInfo.experienceNext = pkt.experienceNext;
                screen.charInfo.skillMelee = pkt.skillMelee; screen.charInfo.skillMeleeExp = pkt.skillMeleeExp;
                screen.charInfo.skillDistance = pkt.skillDistance; screen.charInfo.skillDistanceExp = pkt.skillDistanceExp;
                screen.charInfo.skillMagic = pkt.skillMagic; screen.charInfo.skillMagicExp = pkt.skillMagicExp;
                screen.charInfo.skillDefense = pkt.skillDefense; screen.charInfo.skillDefenseExp = pkt.skillDefenseExp;
                screen.charInfo.gold = pkt.gold;
                screen.charInfo.soul = pkt.soul;
                screen.charInfo.harmony = pkt.harmony;
                // An itemId of 0 means the packet carries no item change, so only the numbers
                // above are applied.
                if (pkt.itemId != 0 && screen.charInfo.inventory != null) {
                    for (int i = 0; i < screen.charInfo.inventory.size(); i++) {
                        NetworkHelper.ItemInfo item = screen.charInfo.inventory.get(i);
                        if (item.id == pkt.itemId) {
                            // Only the first matching entry is changed: a count of 3 sets
                            // item.count to 3, while 0 or less removes the entry. The break right
                            // after stops the loop, so the index shift from remove is never
                            // reached.
                            if (pkt.itemCount <= 0) screen.charInfo.inventory.remove(i); else item.count = pkt.itemCount;
                            break;
                        }
                    }
                }
            });
            return;
        }

        if (object instanceof NetworkHelper.StatsUpdatePacket) {
            NetworkHelper.StatsUpdatePacket statsPkt = (NetworkHelper.StatsUpdatePacket) object;
            Gdx.app.postRunnable(() -> {
                if (screen.charInfo != null) {
                    // Only HP, MP, their maximums and stamina are replaced here; level, skills and
                    // gold still come from the progress and CharacterInfo packets.
                    screen.charInfo.hp = statsPkt.hp; screen.charInfo.maxHp = statsPkt.maxHp;
                    screen.charInfo.mp = statsPkt.mp; screen.charInfo.maxMp = statsPkt.maxMp;
                    screen.charInfo.staminaSeconds = statsPkt.staminaSeconds; 
                }
            });
            return;
        }

        if (object instanceof NetworkHelper.SkullUpdatePacket) {
            NetworkHelper.SkullUpdatePacket skullPkt = (NetworkHelper.SkullUpdatePacket) object;
            Gdx.app.postRunnable(() -> {
                // The player's own character is matched by name, ignoring case; any other name
                // updates the skull of every mob in MobManager with that entity id.
                if (screen.charInfo != null && screen.charInfo.name != null && screen.charInfo.name.equalsIgnoreCase(skullPkt.name)) screen.charInfo.skull = skullPkt.skull;
                else {
                    for (MobInfo m : MobManager.get().getMobs()) if (m.entityId == skullPkt.entityId) m.skull = skullPkt.skull;
                }
            });
            return;
        }

        if (object instanceof NetworkHelper.LogoutBlockPacket) {
            NetworkHelper.LogoutBlockPacket pkt = (NetworkHelper.LogoutBlockPacket) object;
            // The packet fields are copied to locals on the receiving thread, and the runnable
            // works only from these copies.
            int logMs = pkt.remainingMs;
            int skullMs = pkt.skullMs;
            boolean skullPaused = pkt.skullPaused;
            Gdx.app.postRunnable(() -> {
                long now = System.currentTimeMillis();
                // A positive remainder becomes an absolute end time, so 30000 ms received gives
                // now plus 30000; zero or less stores 0 for no block. now is read when the
                // runnable runs, not when the packet arrived.
                screen.logoutBlockEndMs = logMs > 0 ? now + logMs : 0L;
                // Caveira pausada guarda o tempo restante; ativa guarda o instante do fim.
                screen.skullPausedMs = (skullMs > 0 && skullPaused) ? skullMs : 0L;
                // At most one skull field is non-zero. A paused skull with 60000 ms stores 60000
                // in skullPausedMs and 0 in skullEndMs; an active one stores now plus 60000 as its
                // end and 0 as paused.
                screen.skullEndMs = (skullMs > 0 && !skullPaused) ? now + skullMs : 0L;
            });
            return;
        }

        // Passo do tutorial enviado pelo servidor.
        if (object instanceof NetworkHelper.TutorialStepPacket) {
            NetworkHelper.TutorialStepPacket tPkt = (NetworkHelper.TutorialStepPacket) object;
            // The tutorial hint gets both the screen and the step packet, and the render thread
            // applies them.
            Gdx.app.postRunnable(() -> screen.tutorialHint.set(screen, tPkt));
            return;
        }

        // Resultado de teste, repassado ao listener do jogo (se houver).
        if (object instanceof NetworkHelper.DevTestPacket) {
            NetworkHelper.DevTestPacket d = (NetworkHelper.DevTestPacket) object;
            // The listener is called at once on the receiving thread with nothing posted; with no
            // listener set, the packet is dropped.
            if (screen.game.devTestListener != null) screen.game.devTestListener.accept(d);
            return;
        }

        if (object instanceof NetworkHelper.ServerMessagePacket) {
            NetworkHelper.ServerMessagePacket msgPkt = (NetworkHelper.ServerMessagePacket) object;
            Gdx.app.postRunnable(() -> {
                // Type 1 shows an alert with the packet's key; type 2 shows green status text; any
                // other type shows white status text. In every case the message passes through
                // LocalTimes.render first.
                if (msgPkt.type == 1) screen.showAlert(msgPkt.key, LocalTimes.render(msgPkt.message));
                else screen.showStatus(LocalTimes.render(msgPkt.message), msgPkt.type == 2 ? MainGameScreen.UI_GREEN : Color.WHITE);
                // Only type 1 messages also call slotDeny with recentSlot(400L).
                if (msgPkt.type == 1) screen.slotDeny(screen.recentSlot(400L));
            });
            return;
        }

        // Sucesso: limpa o spellbook e volta à seleção de personagem; senão mostra o motivo.
        if (object instanceof NetworkHelper.LogoutResponsePacket) {
            NetworkHelper.LogoutResponsePacket logoutPkt = (NetworkHelper.LogoutResponsePacket) object;
            Gdx.app.postRunnable(() -> {
                // The pending flag is cleared on both outcomes, so the player can send a new
                // logout request after a denial.
                screen.logoutPending = false;
                if (logoutPkt.success) {
                    // The spellbook is cleared before the exit starts, and the character select
                    // screen is set only when startExit runs its callback.
                    screen.game.spellBook.clear();
                    screen.startExit(() -> screen.game.setScreen(new CharacterSelectScreen(screen.game)));
                } else {
                    // Chave traduzível com a espera; sem chave conhecida, o texto do servidor.
                    String denyText = (logoutPkt.key != null && T.has(logoutPkt.key))
                        ? T.f(logoutPkt.key, logoutPkt.wait) : logoutPkt.message;
                    screen.logoutDenyText = denyText;
                    // Stores a retry time 2100 ms after the denial, along with the denial text.
                    screen.logoutRetryAt = System.currentTimeMillis() + 2100;
                    screen.showStatus(denyText, MainGameScreen.UI_RED);
                }
            });
            return;
        }

        if (object instanceof NetworkHelper.SpellEffectPacket) {
            NetworkHelper.SpellEffectPacket spellPkt = (NetworkHelper.SpellEffectPacket) object;
            Gdx.app.postRunnable(() -> screen.playSpellEffect(spellPkt));
            return;
        }

        // Efeito sonoro no centro do tile, só no andar do personagem.
        if (object instanceof NetworkHelper.SoundEffectPacket) {
            NetworkHelper.SoundEffectPacket sfxPkt = (NetworkHelper.SoundEffectPacket) object;
            Gdx.app.postRunnable(() -> {
                // Sounds are played only on the character's own floor z, and they are dropped
                // until character info exists.
                if (screen.charInfo == null || sfxPkt.z != screen.charInfo.z) return;
                screen.playSfxAt(sfxPkt.sound, sfxPkt.x + 0.5f, sfxPkt.y + 0.5f);
            });
            return;
        }

        // Atualização do próprio personagem; com troca de classe, mantém HP/MP atuais (limitados ao novo máximo).
        if (object instanceof NetworkHelper.CharacterInfo) {
            NetworkHelper.CharacterInfo info = (NetworkHelper.CharacterInfo) object;
            Gdx.app.postRunnable(() -> {
                if (screen.charInfo != null && screen.charInfo.name.equals(info.name)) {
                    boolean classChanged = info.className != null
                        && !info.className.equalsIgnoreCase(screen.charInfo.className);
                    int keepHp = screen.charInfo.hp, keepMp = screen.charInfo.mp;
                    if (classChanged) screen.cancelAttackAnimation();
                    screen.charInfo = info;
                    if (classChanged) {
                        if (keepHp > 0) screen.charInfo.hp = Math.min(screen.charInfo.maxHp, keepHp);
                        if (keepMp >= 0) screen.charInfo.mp = Math.min(screen.charInfo.maxMp, keepMp);
                    }
                    screen.syncOutfitColorsWithCharInfo();
                }
            });
            return;
        }

        // ========================================================================
        // 3. ITENS NO CHÃO
        // ========================================================================
        if (object instanceof NetworkHelper.DroppedItemSpawnPacket) {
            NetworkHelper.DroppedItemSpawnPacket dropPkt = (NetworkHelper.DroppedItemSpawnPacket) object;
            Gdx.app.postRunnable(() -> {
                // The items array wins over the single item. A packet with neither gives an empty
                // array and returns with no change.
                NetworkHelper.DroppedItemInfo[] spawned = dropPkt.items != null
                    ? dropPkt.items
                    : (dropPkt.item != null ? new NetworkHelper.DroppedItemInfo[] { dropPkt.item }
                        : new NetworkHelper.DroppedItemInfo[0]);
                if (spawned.length == 0) return;

                Set<Integer> spawnedIds = new HashSet<>();
                for (NetworkHelper.DroppedItemInfo item : spawned) spawnedIds.add(item.entityId);
                // Entries already on the ground with the same entity ids are removed before the
                // new ones are added, so a re-sent item replaces its old entry instead of
                // appearing twice.
                screen.groundItems.removeIf(item -> spawnedIds.contains(item.entityId));
                screen.groundItems.addAll(Arrays.asList(spawned));

                long now = System.currentTimeMillis();
                // Em lote, só os itens perto de uma morte recente ganham a animação de queda.
                boolean batch = dropPkt.items != null;
                for (NetworkHelper.DroppedItemInfo item : spawned) {
                    // Single-item packets always get the drop animation; items in a batch get it
                    // only when nearRecentDeath accepts their tile centre.
                    if (batch && !screen.nearRecentDeath(item.x * 24f + 12f, item.y * 24f + 12f, now)) continue;
                    screen.lootDropped(item, now);
                }
            });
            return;
        }

        if (object instanceof NetworkHelper.DroppedItemDespawnPacket) {
            NetworkHelper.DroppedItemDespawnPacket despawnPkt = (NetworkHelper.DroppedItemDespawnPacket) object;
            Gdx.app.postRunnable(() -> {
                // The batch path removes the ground items and pending auto-pickups for every id,
                // then returns. The loot marker and pickedUp steps below run only for single-id
                // packets.
                if (despawnPkt.entityIds != null) {
                    Set<Integer> ids = new HashSet<>();
                    for (int id : despawnPkt.entityIds) ids.add(id);
                    screen.groundItems.removeIf(item -> ids.contains(item.entityId));
                    for (int id : despawnPkt.entityIds) screen.pendingAutoPickups.remove(id);
                    return;
                }
                screen.groundItems.removeIf(item -> item.entityId == despawnPkt.entityId);
                screen.pendingAutoPickups.remove(despawnPkt.entityId);
                // Boxing the id makes this call remove by value.
                screen.combatFx.lootBorn.remove(Integer.valueOf(despawnPkt.entityId));
                // Called after the item has left every list above.
                screen.pickedUp(despawnPkt.entityId);
            });
            return;
        }

        // ========================================================================
        // 4. NPCs, PAINÉIS E MODAIS
        // ========================================================================
        if (object instanceof NetworkHelper.DebugToggleResponsePacket) {
            NetworkHelper.DebugToggleResponsePacket dbgPkt = (NetworkHelper.DebugToggleResponsePacket) object;
            Gdx.app.postRunnable(() -> {
                // The global debug flag flips only when the server accepts the request.
                if (dbgPkt.success) GameConfig.DEBUG_MODE = !GameConfig.DEBUG_MODE;
                NetworkHelper.ChatMessagePacket msg = new NetworkHelper.ChatMessagePacket();
                msg.sender = "System";
                // The text is chosen after the flip, so an accepted toggle reports the new state;
                // a denial shows the server's message and the player's role, or "?" before
                // character info exists.
                msg.message = dbgPkt.success
                    ? T.t(GameConfig.DEBUG_MODE ? "game1.debug_on" : "game1.debug_off")
                    : T.f("game1.debug_denied", dbgPkt.message, screen.charInfo != null ? screen.charInfo.role : "?");
                msg.channel = 0;
                screen.addSystemLine(msg);
            });
            return;
        }

        if (object instanceof NetworkHelper.NpcListPacket) {
            NetworkHelper.NpcListPacket npcListPkt = (NetworkHelper.NpcListPacket) object;
            Gdx.app.postRunnable(() -> {
                // The NPC list is cleared and then refilled, so each packet replaces the whole set
                // of world NPCs.
                screen.worldNpcs.clear();
                screen.worldNpcs.addAll(npcListPkt.npcs);
                System.out.println("[CLIENT] Recebidos " + npcListPkt.npcs.size() + " NPCs do servidor.");
            });
            return;
        }

        if (object instanceof NetworkHelper.RoutePacket) {
            NetworkHelper.RoutePacket rp = (NetworkHelper.RoutePacket) object;
            Gdx.app.postRunnable(() -> screen.routeNavigator.onRoutePacket(rp));
            return;
        }

        if (object instanceof NetworkHelper.TempleDataPacket) {
            NetworkHelper.TempleDataPacket templePkt = (NetworkHelper.TempleDataPacket) object;
            Gdx.app.postRunnable(() -> {
                // The generic NPC window and the travel panel are closed before the temple panel
                // opens.
                screen.isNpcWindowOpen = false; screen.currentNpcData = null; screen.travelPanel.close();
                screen.templePanel.show(templePkt);
            });
            return;
        }

        if (object instanceof NetworkHelper.ImbuementWindowPacket) {
            NetworkHelper.ImbuementWindowPacket imbuePkt = (NetworkHelper.ImbuementWindowPacket) object;
            Gdx.app.postRunnable(() -> {
                // Opening imbuement closes the NPC window and the temple, travel and forge panels
                // first.
                screen.isNpcWindowOpen = false; screen.currentNpcData = null; screen.templePanel.close(); screen.travelPanel.close(); screen.forgePanel.close();
                screen.imbuementPanel.show(imbuePkt);
            });
            return;
        }

        if (object instanceof NetworkHelper.MarketWindowPacket) {
            NetworkHelper.MarketWindowPacket marketPkt = (NetworkHelper.MarketWindowPacket) object;
            Gdx.app.postRunnable(() -> {
                // The market closes the NPC window and the temple, travel, imbuement and forge
                // panels before it shows.
                screen.isNpcWindowOpen = false; screen.currentNpcData = null; screen.templePanel.close(); screen.travelPanel.close();
                screen.imbuementPanel.close(); screen.forgePanel.close();
                screen.marketPanel.show(marketPkt);
            });
            return;
        }

        if (object instanceof NetworkHelper.MarketDataPacket) {
            NetworkHelper.MarketDataPacket marketData = (NetworkHelper.MarketDataPacket) object;
            // Market data only refreshes the market panel; it opens and closes nothing.
            Gdx.app.postRunnable(() -> screen.marketPanel.onData(marketData));
            return;
        }

        if (object instanceof NetworkHelper.ForgeWindowPacket) {
            NetworkHelper.ForgeWindowPacket forgePkt = (NetworkHelper.ForgeWindowPacket) object;
            Gdx.app.postRunnable(() -> {
                // The forge closes the NPC window and the temple, travel and imbuement panels; the
                // market panel is left as it is.
                screen.isNpcWindowOpen = false; screen.currentNpcData = null; screen.templePanel.close(); screen.travelPanel.close();
                screen.imbuementPanel.close();
                screen.forgePanel.show(forgePkt);
            });
            return;
        }

        if (object instanceof NetworkHelper.MapPatchPacket) {
            NetworkHelper.MapPatchPacket patch = (NetworkHelper.MapPatchPacket) object;
            // Only the tile list from the patch is passed on, to be applied on the render thread.
            Gdx.app.postRunnable(() -> screen.applyMapPatch(patch.tiles));
            return;
        }

        if (object instanceof NetworkHelper.ItemWearPacket) {
            NetworkHelper.ItemWearPacket wear = (NetworkHelper.ItemWearPacket) object;
            // The wear entries are applied to items by the screen; nothing else in the packet is
            // used.
            Gdx.app.postRunnable(() -> screen.applyItemWear(wear.entries));
            return;
        }

        if (object instanceof NetworkHelper.InboxPacket) {
            // The inbox modal gets the raw packet and reads it itself.
            Gdx.app.postRunnable(() -> screen.inboxModal.onPacket(object));
            return;
        }

        // Diálogo do NPC: o pacote pode abrir e/ou fechar a janela do NPC.
        if (object instanceof NetworkHelper.NpcTalkPacket) {
            NetworkHelper.NpcTalkPacket ntPkt = (NetworkHelper.NpcTalkPacket) object;
            Gdx.app.postRunnable(() -> {
                // An open request shuts the generic NPC window and the temple and travel panels
                // before the chat handles the talk.
                if (ntPkt.open) { screen.isNpcWindowOpen = false; screen.currentNpcData = null; screen.templePanel.close(); screen.travelPanel.close(); }
                // A close shuts the window only when it belongs to the same NPC id, so a late
                // close for another NPC leaves the current window open.
                if (ntPkt.close && screen.currentNpcData != null && screen.currentNpcData.npc != null && screen.currentNpcData.npc.id == ntPkt.npcId) {
                    screen.isNpcWindowOpen = false;
                    screen.currentNpcData = null;
                    screen.npcSelectedItem = null;
                }
                // The chat receives every talk packet, after any open or close above.
                screen.npcChat.onTalk(ntPkt);
            });
            return;
        }

        if (object instanceof NetworkHelper.TravelDataPacket) {
            NetworkHelper.TravelDataPacket tPkt = (NetworkHelper.TravelDataPacket) object;
            Gdx.app.postRunnable(() -> {
                // Travel closes the NPC window and the temple panel before it shows the travel
                // data.
                screen.isNpcWindowOpen = false; screen.currentNpcData = null; screen.templePanel.close();
                screen.travelPanel.show(tPkt);
            });
            return;
        }

        if (object instanceof NetworkHelper.ShopBlessingResponsePacket) {
            NetworkHelper.ShopBlessingResponsePacket pkt = (NetworkHelper.ShopBlessingResponsePacket) object;
            Gdx.app.postRunnable(() -> {
                if(screen.charInfo != null) {
                    // The diamond balance is set with no success check; blessings are replaced
                    // only when the packet carries a non-empty set.
                    screen.charInfo.diamonds = pkt.newDiamondsBalance;
                    if(pkt.blessings != null && !pkt.blessings.isEmpty()) screen.charInfo.blessings = pkt.blessings;
                }
            });
            return;
        }

        // Professor de magias: NPC do tipo SPELLS abre o painel de magias em vez da loja.
        if (object instanceof NetworkHelper.NpcShopDataPacket) {
            NetworkHelper.NpcShopDataPacket shopPkt = (NetworkHelper.NpcShopDataPacket) object;
            // This test runs before the general shop branch below. A SPELLS NPC opens the spells
            // panel as a teacher, and any other NPC, or a null npc, falls through to the shop
            // branch.
            if (shopPkt.npc != null && "SPELLS".equalsIgnoreCase(shopPkt.npc.type)) {
                Gdx.app.postRunnable(() -> {
                    screen.isNpcWindowOpen = false;
                    screen.isConfigOpen = true;
                    // Opens the config menu as type 8, with the spells panel in teacher mode for
                    // this NPC id, and closes the shop window flag.
                    screen.configMenuType = 8;
                    screen.spellsPanel.openAsTeacher(shopPkt.npc.id);
                });
                return;
            }
        }

        // Loja do NPC: reabrir para o mesmo NPC preserva página e aba.
        if (object instanceof NetworkHelper.NpcShopDataPacket) {
            NetworkHelper.NpcShopDataPacket nsPkt = (NetworkHelper.NpcShopDataPacket) object;
            Gdx.app.postRunnable(() -> { 
                // sameNpc is worked out before currentNpcData is overwritten below; in the other
                // order it would always compare the new packet with itself.
                boolean sameNpc = screen.isNpcWindowOpen
                    && screen.currentNpcData != null
                    && screen.currentNpcData.npc != null
                    && nsPkt.npc != null
                    && screen.currentNpcData.npc.id == nsPkt.npc.id;
                screen.currentNpcData = nsPkt; 
                screen.isNpcWindowOpen = true; 
                // The shop window opens and the item selection and supply selection are cleared
                // each time, even when the NPC is the same.
                screen.modalManager.open(screen.npcWindowManager); 
                screen.npcSelectedItem = null;
                screen.npcWindowManager.supplySelected = null;
                if (!sameNpc) {
                    // The page, the tab and the vault popup are reset only for a different NPC, so
                    // a refresh from the same shop keeps where the player was.
                    screen.npcItemPage = 0; screen.npcSelectedTab = 0; screen.closeVaultPopup();
                }
                // For a VAULT NPC the bank digits are reset on every shop packet.
                if (nsPkt.npc != null && "VAULT".equalsIgnoreCase(nsPkt.npc.type)) screen.vaultPanel.resetBankDigits();
            });
            return;
        }

        // Repassa aos painéis até um deles aceitar o pacote.
        if (object instanceof NetworkHelper.PartyStatePacket || object instanceof NetworkHelper.FriendListPacket
                || object instanceof NetworkHelper.FriendMessagePacket
                || object instanceof NetworkHelper.FriendHistoryPacket
                || object instanceof NetworkHelper.FollowStatePacket
                || object instanceof NetworkHelper.PreyDataPacket
                || object instanceof NetworkHelper.BestiaryDataPacket
                || object instanceof NetworkHelper.BosstiaryDataPacket
                || object instanceof NetworkHelper.DailyRewardDataPacket
                || object instanceof NetworkHelper.DummyListPacket
                || object instanceof NetworkHelper.ExerciseStatePacket
                || object instanceof NetworkHelper.ExerciseHitPacket
                || object instanceof NetworkHelper.CharmDataPacket
                || object instanceof NetworkHelper.GemDataPacket
                || object instanceof NetworkHelper.StoreTokenPacket
                || object instanceof NetworkHelper.StoreDataPacket
                || object instanceof NetworkHelper.StoreBuyResultPacket
                || object instanceof NetworkHelper.StoreHistoryPacket
                || object instanceof NetworkHelper.HelperConfigPacket
                || object instanceof NetworkHelper.ControlsStatePacket
                || object instanceof NetworkHelper.HelperStatsPacket
                || object instanceof NetworkHelper.HelperTargetPacket
                || object instanceof NetworkHelper.PlayerStatsPacket
                || object instanceof NetworkHelper.HuntListPacket || object instanceof NetworkHelper.HuntDetailPacket
                || object instanceof NetworkHelper.QuestLogPacket || object instanceof NetworkHelper.QuestLinePacket
                || object instanceof NetworkHelper.QuestTrackerPacket
                || object instanceof NetworkHelper.AchievementListPacket
                || object instanceof NetworkHelper.TitleListPacket
                || object instanceof NetworkHelper.BadgeListPacket
                || object instanceof NetworkHelper.AnalyzerPacket) {
            // Each panel is asked in turn, and the first one whose onPacket returns true stops the
            // chain. Earlier panels take priority if two accept the same type.
            Gdx.app.postRunnable(() -> {
                if (screen.socialUi.onPacket(object)) return;
                if (screen.preyPanel.onPacket(object)) return;
                if (screen.rewardsPanel.onPacket(object)) return;
                if (screen.trainingUi.onPacket(object)) return;
                if (screen.wheelPanel.onPacket(object)) return;
                if (screen.storePanel.onPacket(object)) return;
                if (screen.gameStorePanel.onPacket(object)) return;
                if (screen.helperPanel.onPacket(object)) return;
                if (screen.controlsPanel.onPacket(object)) return;
                if (screen.statusPanel.onPacket(object)) return;
                if (screen.huntPanel.onPacket(object)) return;
                if (screen.questPanel.onPacket(object)) return;
                if (screen.analyzerPanel.onPacket(object)) return;
                // The bestiary panel gets whatever no earlier panel accepted, and its result is
                // not checked.
                screen.bestiaryPanel.onPacket(object);
            });
            return;
        }

        // Resposta de ação do NPC: só vai para o log.
        if (object instanceof NetworkHelper.NpcActionResponsePacket) {
            NetworkHelper.NpcActionResponsePacket resp = (NetworkHelper.NpcActionResponsePacket) object;
            // Only logged, on the receiving thread; a null message is logged as an empty string.
            Gdx.app.log("NPC", resp.message != null ? resp.message : "");
        }
    }
}
