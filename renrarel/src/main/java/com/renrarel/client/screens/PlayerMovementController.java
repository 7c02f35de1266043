package com.renrarel.client.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.maps.MapLayer;
import com.badlogic.gdx.maps.MapObject;
import com.badlogic.gdx.maps.MapProperties;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.maps.tiled.TiledMapTileLayer;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.LongMap;
import com.badlogic.gdx.utils.TimeUtils;
import com.renrarel.client.entities.MobManager;
import com.renrarel.client.i18n.T;
import com.renrarel.client.pathfinding.GridPathfinder;
import com.renrarel.shared.NetworkHelper;
import com.renrarel.shared.models.MobInfo;
import com.renrarel.shared.packets.MobPackets;
import com.renrarel.shared.packets.MoveRequestPacket;
import com.renrarel.shared.packets.PositionCorrectionPacket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Movimento do jogador no MainGameScreen: pathfinding em grade de 24px, click-to-walk,
 * teclado/joystick, previsão local dos passos e reconciliação com as correções do servidor.
 */
public class PlayerMovementController {
    /** Após um caminho sem solução, o mesmo início/destino não é recalculado por este tempo. */
    private static final long FAILED_PATH_RETRY_MS = 500L;
    /** Pausa de input após um snap/teleporte vindo do servidor. */
    static final float FLOOR_JUMP_INPUT_PAUSE = 0.3f;
    /** Sobra máxima de tempo levada de um passo para o seguinte. */
    private static final float MAX_STEP_CARRY_SEC = 0.05f;
    /** Tempo máximo esperando o pouso antes de aplicar o pulo pendente. */
    static final float PENDING_JUMP_MAX = 4.5f;
    /** Espera ao pisar num tile de teleporte, até o servidor mover o jogador. */
    static final float TELEPORT_STEP_WAIT_MAX = 1.5f;
    /**
     * These are autoboxed Byte constants that markOccupied and occupiedAt compare with == and !=.
     * That works because Byte.valueOf returns one cached instance per byte value, so every mark
     * must come from these two constants or from boxing 1 and 2.
     */
    private static final Byte OCC_MOB = 1, OCC_PLAYER = 2;

    private final MainGameScreen s;

    private long failedPathAtMs;
    private int failedPathFromTx, failedPathFromTy;
    /**
     * Integer.MIN_VALUE means no failed search is recorded, so the throttle never matches a real
     * goal tile.
     */
    private int failedPathGoalTx = Integer.MIN_VALUE, failedPathGoalTy;

    /**
     * Leftover seconds from the last finished step, at most MAX_STEP_CARRY_SEC; 0 while standing.
     */
    float stepCarrySec;
    /**
     * Seconds left before a new step may be chosen; set by snaps and by teleport tiles.
     */
    float teleportStepWait = 0f;

    /** Ocupação (mobs/players) capturada no início de cada busca de caminho. */
    private final LongMap<Byte> pathOccupied = new LongMap<>();
    /**
     * Keys come from tpKey (floor plus world tile). loadTeleportTiles rebuilds the whole set.
     */
    final Set<Long> teleportTiles = new HashSet<>();

    public PlayerMovementController(MainGameScreen s) { this.s = s; }


    /**
     * @param mob alvo vindo do snapshot de mobs
     * @return {@code true} se o alvo está imediatamente adjacente ao jogador e no mesmo andar
     */
    private boolean adjacentToMe(MobInfo mob) {
        // The player position is in pixels and the mob position in tiles, so only the player's is
        // divided by 24.
        int myTx = (int) Math.floor(s.predictedX / 24f);
        int myTy = (int) Math.floor(s.predictedY / 24f);
        int tx = (int) Math.floor(mob.x), ty = (int) Math.floor(mob.y);
        // Exactly one tile in Chebyshev distance: diagonal neighbours count, the same tile does
        // not.
        return mob.z == s.playerFloor()
            && Math.max(Math.abs(myTx - tx), Math.abs(myTy - ty)) == 1;
    }

    /** Alcance melee: até 1 tile a partir do passo em andamento (ou da posição prevista). */
    boolean meleeAdjacent(MobInfo m) {
        // Measured from the tile where the step in progress ends, so an attack can start as soon
        // as that step will put the player next to the target. −1 means no step is in progress.
        float px = s.nextStepX != -1 ? s.nextStepX : s.predictedX;
        float py = s.nextStepY != -1 ? s.nextStepY : s.predictedY;
        return tileDistance(px, py, m) <= 1;
    }

    /** Distância em tiles (Chebyshev) entre um ponto em pixels e o tile do mob. */
    static int tileDistance(float x, float y, MobInfo m) {
        // Uses floor rather than truncation, so negative pixel coordinates map to tile −1 and
        // below.
        int tx = (int) Math.floor(x / 24f), ty = (int) Math.floor(y / 24f);
        int mx = (int) Math.floor(m.x), my = (int) Math.floor(m.y);
        return Math.max(Math.abs(tx - mx), Math.abs(ty - my));
    }

    /**
     * −1 means no push drag is active.
     */
    private int pushEntityId = -1;
    private int pushPointer;
    private float pushStartX, pushStartY, pushNowX, pushNowY;

    /** Inicia o arrasto de empurrão num jogador adjacente. */
    private void beginPushDrag(MobInfo mob, float wx, float wy) {
        pushEntityId = mob.entityId;
        // A click without a touch pointer (justTouchedPointer < 0) falls back to pointer 0.
        pushPointer = s.justTouchedPointer >= 0 ? s.justTouchedPointer : 0;
        pushStartX = pushNowX = wx;
        pushStartY = pushNowY = wy;
    }

    /** Atualiza o arrasto do push: no soltar localiza o jogador pelo entityId; arrasto > 10px para
     *  outro tile adjacente a ele envia o empurrão, senão alterna o target como um tap. */
    private void updatePushDrag() {
        // While the pointer is held, only the drop position is tracked; push or tap is decided on
        // release.
        if (Gdx.input.isTouched(pushPointer)) {
            Vector3 w = s.camera.unproject(new Vector3(Gdx.input.getX(pushPointer), Gdx.input.getY(pushPointer), 0));
            pushNowX = w.x; pushNowY = w.y;
            return;
        }
        int eid = pushEntityId;
        // Cleared before the lookup, so the drag ends even when the target has left the mob list.
        pushEntityId = -1;
        MobInfo target = null;
        for (MobInfo m : MobManager.get().getMobs()) {
            if (m.entityId == eid) {
                target = m;
                break;
            }
        }
        if (target == null) return; // jogador saiu da lista → nada
        int tx = (int) Math.floor(target.x), ty = (int) Math.floor(target.y);
        int dstTx = (int) Math.floor(pushNowX / 24f), dstTy = (int) Math.floor(pushNowY / 24f);
        // More than 10px on either axis counts as a drag. Anything shorter is a tap, even if it
        // crossed into another tile.
        boolean dragged = Math.abs(pushNowX - pushStartX) > 10f || Math.abs(pushNowY - pushStartY) > 10f;
        if (dragged && !(dstTx == tx && dstTy == ty)) {
            // Arrasto válido (solto em outro tile, a 1 tile do alvo): envia a tentativa de empurrão.
            int pdx = dstTx - tx, pdy = dstTy - ty;
            // The drop tile must be one of the eight neighbours of the target. Farther drops send
            // nothing and leave the target as it was.
            if (Math.max(Math.abs(pdx), Math.abs(pdy)) == 1) {
                NetworkHelper.PushPlayerPacket pkt = new NetworkHelper.PushPlayerPacket();
                pkt.targetEntityId = target.entityId;
                pkt.toX = dstTx; pkt.toY = dstTy;
                s.sendToServer(pkt);
                // Marks the centre of the drop tile, shown as valid only when the map does not
                // block it.
                s.clickFx(dstTx * 24f + 12f, dstTy * 24f + 12f, !s.isBlocked(dstTx * 24f + 12f, dstTy * 24f + 12f));
            }
        } else {
            // Soltou no mesmo tile (ou arrasto curto): alterna o target como um tap.
            if (s.selectedMobId == target.entityId) {
                s.selectedMobId = -1;
                s.tutorialHint.event(s, "soltar_alvo");
            } else {
                s.selectedMobId = target.entityId;
                s.lockOnFx(target.entityId);
            }
        }
    }

    /** Desenha a moldura no tile sob o cursor enquanto arrasta o push (clara se adjacente ao
     *  alvo, vermelha se não). */
    public void drawPushHover() {
        // Draws only while a push drag is active.
        if (pushEntityId < 0) return;
        MobInfo target = null;
        for (MobInfo m : MobManager.get().getMobs()) {
            if (m.entityId == pushEntityId) {
                target = m;
                break;
            }
        }
        if (target == null) return;
        int tx = (int) Math.floor(target.x), ty = (int) Math.floor(target.y);
        int dstTx = (int) Math.floor(pushNowX / 24f), dstTy = (int) Math.floor(pushNowY / 24f);
        if (dstTx == tx && dstTy == ty) return; // em cima do alvo: nada a desenhar
        boolean adjacent = Math.max(Math.abs(dstTx - tx), Math.abs(dstTy - ty)) == 1;
        float px = dstTx * 24f, py = dstTy * 24f;
        // getColor returns the batch's own Color, which the setColor below overwrites, so a copy
        // is needed to restore the previous tint.
        Color old = s.game.batch.getColor().cpy();
        s.game.batch.setColor(adjacent ? 1f : 0.9f, adjacent ? 0.85f : 0.2f, adjacent ? 0.3f : 0.15f, 0.9f);
        // Four 1px strips along the edges of the 24px tile form the outline.
        float t = 1f;
        s.game.batch.draw(s.whitePixel, px, py, 24f, t);
        s.game.batch.draw(s.whitePixel, px, py + 24f - t, 24f, t);
        s.game.batch.draw(s.whitePixel, px, py, t, 24f);
        s.game.batch.draw(s.whitePixel, px + 24f - t, py, t, 24f);
        s.game.batch.setColor(old);
    }

    /** Aplica o pulo pendente quando o passo atual termina ou, no máximo, após
     *  {@link #PENDING_JUMP_MAX} segundos. */
    void updatePendingJump(float delta) {
        if (s.pendingJump != null) {
            s.pendingJumpTime += delta;
            // Landing needs both no step in progress and the visual position caught up, so the
            // jump is not applied mid-animation. PENDING_JUMP_MAX bounds the wait if that never
            // happens.
            boolean landed = s.nextStepX == -1 && s.nextStepY == -1
                && s.visualX == s.predictedX && s.visualY == s.predictedY;
            if (landed || s.pendingJumpTime >= PENDING_JUMP_MAX) {
                PositionCorrectionPacket jump = s.pendingJump;
                // Cleared before applying, so applyPositionCorrection runs with no pending jump
                // left.
                s.pendingJump = null;
                applyPositionCorrection(jump);
            }
        }
    }

    /**
     * Aplica uma correção de posição autoritativa do servidor, sincronizando o estado local.
     * <p>Descarta os estados confirmados; desync grande ou correção sem sequência faz snap
     * (teleporte com sequenceId -1 ganha efeito na origem e no destino); correção de colisão
     * zera o passo e recalcula ou cancela o caminho; desvio leve só ajusta o previsto.</p>
     *
     * @param pkt correção com X/Y de tile do servidor
     */
    void applyPositionCorrection(PositionCorrectionPacket pkt) {
        // Descarta estados confirmados (ID menor ou igual ao da correção)
        s.pendingStates.entrySet().removeIf(entry -> entry.getKey() <= pkt.sequenceId);

        // Tile do servidor → centro do tile em pixels
        float newX = pkt.x * 24f + 12, newY = pkt.y * 24f + 12;
        // Runs before z is overwritten, because the comparison needs the old floor. Targets,
        // pending NPC and dummy interactions, and predicted states are all tied to the floor they
        // were made on.
        if (s.charInfo.z != pkt.z) {
            // Trocou de andar: alvo, interações pendentes e previsões não atravessam andares.
            s.selectedMobId = -1;
            s.pendingNpcInteractId = -1;
            s.pendingDummyId = -1;
            s.pendingStates.clear();
            s.minimapPanel.setFloor(pkt.z);
        }
        s.charInfo.z = pkt.z;
        MobManager.get().setCurrentFloor(pkt.z);
        s.serverX = newX;
        s.serverY = newY;

        // Pixel distance between the local prediction and the server's tile centre. Above 48px
        // (two tiles) it snaps; a collision fix forces a full resync; above 8px only the
        // prediction is adjusted; 8px or less changes nothing locally.
        float dx = Vector2.dst(s.predictedX, s.predictedY, newX, newY);
        // sequenceId −1 marks a server-initiated move such as a teleport. Any negative id snaps,
        // but only −1 draws the teleport effects.
        boolean teleported = pkt.sequenceId == -1;

        // Desync grande ou correção sem sequência (teleporte) -> Snap!
        if (dx > 48f || pkt.sequenceId < 0) {
            // Teleporte: efeito na origem (visual atual) e no destino.
            if (teleported) s.activeTeleports.add(new MainGameScreen.TeleportEffect(s.visualX, s.visualY));
            s.predictedX = newX; s.predictedY = newY;
            s.visualX = newX; s.visualY = newY;
            s.currentPath.clear();
            s.nextStepX = -1; s.nextStepY = -1; s.isMoving = false;
            // No new step is chosen for 0.3s after a snap, so a held key does not immediately walk
            // off the new tile.
            teleportStepWait = FLOOR_JUMP_INPUT_PAUSE;
            // Added after the snap, so this effect sits at the destination; the first one sat at
            // the old visual position.
            if (teleported) s.activeTeleports.add(new MainGameScreen.TeleportEffect(s.visualX, s.visualY));
        } else if (pkt.isCollisionFix) {
            float nx = newX, ny = newY;
            // Colisão confirmada pelo servidor: sincroniza visual e previsão na hora para destravar o movimento.
            s.predictedX = newX; s.predictedY = newY;
            s.visualX = newX; s.visualY = newY;

            s.nextStepX = -1; s.nextStepY = -1; s.isMoving = false;
            // The carry is dropped, so the next step does not start with time earned on the
            // rejected one.
            stepCarrySec = 0f;
            float dstToTarget = (s.targetX - nx) * (s.targetX - nx) + (s.targetY - ny) * (s.targetY - ny);

            // 24f * 24f compares the squared distance with one tile. A target more than 24px away
            // gets a new path around the blocker.
            if (s.currentPath != null && !s.currentPath.isEmpty() && dstToTarget > 24f * 24f) {
                // Destino ainda a mais de um tile: recalcula o caminho contornando o bloqueio.
                s.currentPath = findPath(s.predictedX, s.predictedY, s.targetX, s.targetY);
            } else {
                // Senão, o destino passa a ser a posição aprovada.
                s.targetX = nx; s.targetY = ny;
                if (s.currentPath != null) s.currentPath.clear();
            }
        } else if (dx > 8f) {
            // Desvio leve: ajusta só o previsto; acima de um tile recalcula o caminho.
            s.predictedX = newX; s.predictedY = newY;
            // Beyond a tile of drift, the old waypoints no longer start next to the player, so the
            // path is rebuilt from the corrected position.
            if (dx > 24f) s.currentPath = findPath(s.predictedX, s.predictedY, s.targetX, s.targetY);
        }
    }

    /**
     * Atualiza a movimentação baseada em grade (grid-based).
     * <p>Fluxo: painéis/modais que capturam o input; ataques automáticos por vocação; chat;
     * Esc e hotkeys; cliques na HUD, nos menus e no mundo (NPCs, dummies, ações, mobs,
     * click-to-walk); e ao fim o passo de movimento.</p>
     */
    void updateGridMovement(float delta) {
        // Reset every frame; the menu branch below switches it to 2 for content clicks.
        s.uiKitRenderer.setUiSpace(0); // padrão pros painéis: espaço da HUD
        if (s.scrollBars.update()) {
            s.tapNow = false; // clique na barra é só agarrar/soltar
            return;
        }
        // Drag-scroll (touch): o tap só conta se não virou arrasto.
        final boolean canDragScroll = s.game.mobileUi && !s.wheelPanel.isOpen() && !s.hudLayout.editing();
        // tapNow is false when the touch turned into a drag-scroll. Scrolling is offered only on
        // the mobile UI, with no wheel panel or HUD editor in front.
        s.tapNow = s.dragScroll.poll(s.hudViewport, canDragScroll ? s.listScroller() : null);
        if (s.wheelPanel.isOpen()) { s.wheelPanel.update(); return; }
        if (s.hudLayout.editing()) { s.hudLayout.handleEditorInput(); return; }
        if (s.dashboard.isOpen() || s.dashboard.viewing()) {
            if (s.tapNow) {
                Vector3 dbc = s.hudViewport.unproject(new Vector3(Gdx.input.getX(), Gdx.input.getY(), 0));
                if (s.dashboard.handleClick(dbc)) return;
            }
            // Checked again because handleClick may have closed the dashboard. While it stays
            // open, nothing below runs.
            if (s.dashboard.isOpen() || s.dashboard.viewing()) return;
        }
        // Painel de guilda aberto: o tap vai pra ele e o resto fica parado.
        if (s.guildPanel.isOpen()) {
            if (s.tapNow) {
                Vector3 wc = s.hudViewport.unproject(new Vector3(Gdx.input.getX(), Gdx.input.getY(), 0));
                s.guildPanel.handleClick(wc);
            }
            return;
        }
        // Modal ativo: bloqueia a movimentação e o resto do input
        if (s.modalManager.hasActiveModal()) {
            if (Gdx.input.isButtonJustPressed(Input.Buttons.LEFT)) {
                Vector3 wc = s.hudViewport.unproject(new Vector3(Gdx.input.getX(), Gdx.input.getY(), 0));
                s.modalManager.handleClick(wc);
            }
            return;
        }
        // Player morto: bloqueia o resto, libera só o modal de morte
        if (s.isDead) {
            if (Gdx.input.isButtonJustPressed(Input.Buttons.LEFT)) {
                Vector3 wc = s.hudViewport.unproject(new Vector3(Gdx.input.getX(), Gdx.input.getY(), 0));
                s.deathModal.handleClick(wc);
            }
            return;
        }

        // Zona segura cancela a seleção de alvo.
        int myTx = (int) Math.floor(s.predictedX / 24f), myTy = (int) Math.floor(s.predictedY / 24f);
        boolean safeZoneTile = s.isSafeZoneTile(myTx, myTy);
        // The selection is dropped rather than only suppressed, so leaving the safe zone does not
        // resume the old target.
        if (safeZoneTile && s.selectedMobId != -1) s.selectedMobId = -1;

        // Ataque automático do Kina: bate no alvo selecionado quando adjacente.
        if (!safeZoneTile && "KINA".equalsIgnoreCase(s.charInfo.className) && s.buttonCooldownAtk <= 0
            && s.selectedMobId != -1 && !s.isSpellSelected && (s.charInfo.equipWeapon > 0 || s.charInfo.vocationId == 5)) {
            for (MobInfo m : MobManager.get().getMobs()) {
                if (m.entityId != s.selectedMobId) continue;
                // A dead target, or one standing in a safe zone, ends the selection instead of
                // being attacked. The same rule repeats for Mage and Pally.
                if (m.hp <= 0 || s.isSafeZoneTile((int) m.x, (int) m.y)) { s.selectedMobId = -1; break; }
                if (meleeAdjacent(m)) s.triggerKinaAttack((int) m.x, (int) m.y);
                break;
            }
        }

        // Ataque automático do Mage: alvo selecionado a até 120px e com linha de visão.
        if (!safeZoneTile && "MAGE".equalsIgnoreCase(s.charInfo.className) && s.buttonCooldownAtk <= 0
            && s.selectedMobId != -1 && !s.isSpellSelected && s.charInfo.equipWand > 0 && s.charInfo.mp >= 4) {
            // Mage needs a wand and at least 4 MP. Range is 120px (five tiles) between pixel
            // centres, measured from playerX/playerY.
            for (MobInfo m : MobManager.get().getMobs()) {
                if (m.entityId != s.selectedMobId) continue;
                if (m.hp <= 0 || s.isSafeZoneTile((int) m.x, (int) m.y)) { s.selectedMobId = -1; break; }
                float mwx = m.x * 24f + 12f, mwy = m.y * 24f + 12f;
                float dxA = s.playerX - mwx, dyA = s.playerY - mwy;
                if ((float) Math.sqrt(dxA * dxA + dyA * dyA) <= 120f && s.hasLineOfSight(s.playerX, s.playerY, mwx, mwy))
                    s.triggerMageAttack((int) m.x, (int) m.y);
                break;
            }
        }

        // Disparo automático do Pally: mesmo alcance e linha de visão do Mage.
        if (!safeZoneTile && "PALLY".equalsIgnoreCase(s.charInfo.className) && s.buttonCooldownAtk <= 0
            && s.selectedMobId != -1 && !s.isSpellSelected && s.charInfo.equipBow > 0) {
            for (MobInfo m : MobManager.get().getMobs()) {
                if (m.entityId != s.selectedMobId) continue;
                if (m.hp <= 0 || s.isSafeZoneTile((int) m.x, (int) m.y)) { s.selectedMobId = -1; break; }
                float mwx = m.x * 24f + 12f, mwy = m.y * 24f + 12f;
                float dxA = s.playerX - mwx, dyA = s.playerY - mwy;
                if ((float) Math.sqrt(dxA * dxA + dyA * dyA) <= 120f && s.hasLineOfSight(s.playerX, s.playerY, mwx, mwy))
                    s.triggerPallyAttack((int) m.x, (int) m.y);
                break;
            }
        }

        // Prioridade máxima ao Chat
        if (s.isChatOpen) {
            if (Gdx.input.isButtonJustPressed(Input.Buttons.LEFT)) {
                Vector3 wc = s.hudViewport.unproject(new Vector3(Gdx.input.getX(), Gdx.input.getY(), 0));
                // A click inside the console keeps the chat open and still advances the walk step.
                if (s.chatModal.handleChatConsoleClick(wc)) { updateWalkStep(delta); return; }
                s.isChatOpen = false; // clique fora: fecha e deixa o clique agir
            } else {
                // Without a click, the open chat holds all other input, but the step in progress
                // still finishes.
                updateWalkStep(delta);
                return;
            }
        }

        // Clique no mini-chat: o canto direito abre o modal, o resto abre o chat
        if (!s.isConfigOpen && s.chatModal.miniChatH > 0 && Gdx.input.isButtonJustPressed(Input.Buttons.LEFT)) {
            Vector3 wc = s.hudViewport.unproject(new Vector3(Gdx.input.getX(), Gdx.input.getY(), 0));
            float miniX = s.chatModal.miniChatLeft(), miniY = 14;
            // The joystick area overrides the mini-chat strip. The last 24px on its right open the
            // full chat modal.
            if (s.inRect(wc, miniX, miniY, s.chatModal.miniChatW, 26) && !s.hudLayout.inJoystick(wc.x, wc.y)) {
                if (wc.x >= miniX + s.chatModal.miniChatW - 24) s.chatModal.openModal(); else s.chatModal.open();
                return;
            }
        }

        // Chat inline (mini-painel): clique fora para de digitar
        if (s.chatModal.isMiniTyping() && Gdx.input.isButtonJustPressed(Input.Buttons.LEFT)) {
            Vector3 wc = s.hudViewport.unproject(new Vector3(Gdx.input.getX(), Gdx.input.getY(), 0));
            if (!s.inRect(wc, s.chatModal.miniChatLeft(), 14, s.chatModal.miniChatW, 26)) s.chatModal.stopMiniTyping();
        }

        // Esc cancela primeiro a escolha de slot / alvo de runa em andamento.
        if (Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE) && (s.slotPickSpellId > 0 || s.slotPickRuneTpl > 0 || s.slotPickPreset > 0 || s.runeTargetInstanceId != -1)) {
            s.slotPickSpellId = 0; s.slotPickRuneTpl = 0; s.slotPickPreset = 0; s.runeTargetInstanceId = -1; s.moveSource = -1;
        // Esc com o menu de um slot aberto → fecha o menu.
        } else if (Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE) && s.slotMenuSlot >= 0) {
            s.slotMenuSlot = -1;
        // ESC fecha a janela/modal aberta (se não houver, alterna o menu do jogo)
        } else if (Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE)) {
            // Each branch consumes the Esc, so the order sets priority: steps inside panels first,
            // then windows, then the minimap. Only with nothing open does Esc toggle the game
            // menu.
            if (s.modalManager.hasActiveModal() && s.modalManager.handleBack()) return;
            // One-shot flag: the helper already used this Esc, so it is cleared and nothing else
            // reacts.
            if (s.helperEscConsumed) {
                s.helperEscConsumed = false;
            } else if (s.isConfigOpen && s.configMenuType == 12 && s.helperPanel.escape()) {
                // o painel de ajudas consumiu o Esc
            } else if (s.isConfigOpen && s.configMenuType == 15 && s.controlsPanel.escape()) {
                // o painel de controles consumiu o Esc
            } else if (s.isConfigOpen && s.inspectTemplateId > 0) {
                s.inspectTemplateId = 0;
            } else if (s.isConfigOpen && s.configMenuType == 13 && s.huntPanel.escape()) {
                // o painel de hunt consumiu o Esc
            } else if (s.isConfigOpen && s.configMenuType == 5
                && s.inventoryPanel.handleEscape()) {
                // o inventário consumiu o Esc
            } else if (s.isConfigOpen && s.configMenuType == 7 && s.storePanel.isOpen()) {
                s.storePanel.close(); // Esc fecha o popup da loja primeiro
            } else if (s.isConfigOpen && s.configMenuType == 7 && s.gameStorePanel.back()) {
                // a loja voltou um nível
            } else if (!s.isConfigOpen && s.tradeWindow.handleEscape()) {
                // a janela de troca consumiu o Esc
            } else if (!s.isConfigOpen && s.socialUi.handleEscape()) {
                // o popup social consumiu o Esc
            } else if (s.templePanel.isOpen()) { s.templePanel.close(); }
            else if (s.travelPanel.isOpen()) { s.travelPanel.close(); }
            else if (s.imbuementPanel.isOpen()) { s.imbuementPanel.close(); }
            else if (s.forgePanel.isOpen()) { s.forgePanel.close(); }
            else if (s.marketPanel.isOpen()) { s.marketPanel.close(); }
            else if (!s.isConfigOpen && s.npcChat.isOpen()) { s.npcChat.close(); }
            else if (s.isNpcWindowOpen && s.vaultPanel.isPopupOpen()) { s.closeVaultPopup(); }
            else if (s.isNpcWindowOpen) { s.isNpcWindowOpen = false; s.currentNpcData = null; s.npcSelectedItem = null; }
            else if (s.isMinimapOpen) { if (Gdx.graphics.getFrameId() > s.markerEscFrame + 1) s.isMinimapOpen = false; }
            else s.isConfigOpen = !s.isConfigOpen;
        }

        s.helperPanel.flush();
        // The controls panel keeps its capture state only while its own tab is shown.
        if (!(s.isConfigOpen && s.configMenuType == 15)) s.controlsPanel.reset();
        s.controlsPanel.flush();
        s.controlsPanel.pollMouseCapture();

        // Com um campo de texto capturando teclas, as hotkeys não disparam.
        boolean textCapturing = s.isChatOpen || s.chatModal.isMiniTyping() || s.npcChat.capturing()
            || (s.isMinimapOpen && s.mapMarkers.capturing()) || s.marketPanel.capturing();
        // Helper hotkeys stay off while any menu is open or a text field takes keys.
        if (!(s.isConfigOpen || textCapturing)) {
            s.helperPanel.pollHotkeys();
        }

        // The quiver view exists only inside the inventory tab and is closed whenever that tab is
        // not shown.
        if (s.inventoryPanel.quiverOpen && !(s.isConfigOpen && s.configMenuType == 5)) s.inventoryPanel.quiverOpen = false;

        // Hotkeys de combate: 0-3 magias, 4/5 poções de HP/MP, 6 runa, 7+ slots extras.
        if (!s.isConfigOpen && !textCapturing && !s.isChatOpen && !s.chatModal.isMiniTyping()
            && !s.controlsPanel.capturing() && !s.helperPanel.capturing()) {
            // Action indices: 0–3 spells, 4/5 HP/MP potions, 6 rune, 7 onward extra slots, 15–18
            // turning, 28 pickup, 29 cycle target, 30 drop target and path, 32 minimap. 31 and 33
            // are the menu shortcuts handled below.
            for (int sp = 0; sp < 4; sp++) {
                if (s.controlsPanel.justPressed(sp)) s.castSpellSlot(sp);
            }
            if (s.controlsPanel.justPressed(6)) s.useRuneSlot();
            if (s.controlsPanel.justPressed(4)) s.usePotionSlot(true);
            if (s.controlsPanel.justPressed(5)) s.usePotionSlot(false);
            for (int es = 0; es < s.controlsPanel.cfg().extraSlots; es++) {
                if (s.controlsPanel.justPressed(es + 7)) s.useExtraSlot(es);
            }
            if (s.controlsPanel.justPressed(28)) s.requestPickup();
            if (s.controlsPanel.justPressed(15)) s.turnTo(1);
            if (s.controlsPanel.justPressed(16)) s.turnTo(0);
            if (s.controlsPanel.justPressed(17)) s.turnTo(2);
            if (s.controlsPanel.justPressed(18)) s.turnTo(3);
            if (s.controlsPanel.justPressed(29)) s.cycleTarget();
            if (s.controlsPanel.justPressed(30)) {
                if (s.selectedMobId != -1) s.tutorialHint.event(s, "soltar_alvo");
                s.selectedMobId = -1;
                s.currentPath.clear();
            }
            if (s.controlsPanel.justPressed(32)) {
                if (s.isMinimapOpen) s.isMinimapOpen = false; else s.openMinimap();
            }
        }

        // Atalhos de menu: inventário e menu do jogo
        if (!textCapturing && !s.controlsPanel.capturing() && !s.helperPanel.capturing() && !s.gameStorePanel.capturing()) {
            if (s.controlsPanel.justPressed(31)) {
                if (s.isConfigOpen && s.configMenuType == 5) s.isConfigOpen = false;
                else {
                    // o minimapa é tela cheia: fecha ele antes de abrir o inventário
                    s.isMinimapOpen = false;
                    s.isConfigOpen = true; s.inventoryPanel.clearSelectedItem(); s.openConfigTab(5);
                }
            } else if (s.controlsPanel.justPressed(33)) { s.isMinimapOpen = false; s.isConfigOpen = !s.isConfigOpen; }
        }

        s.inventoryPanel.updateDropSlider();
        // Botão direito no menu de controles
        if (s.isConfigOpen && s.configMenuType == 15 && Gdx.input.isButtonJustPressed(Input.Buttons.RIGHT)) {
            Vector3 nc = s.menuToContent(s.hudViewport.unproject(new Vector3(Gdx.input.getX(), Gdx.input.getY(), 0)));
            s.controlsPanel.handleClick(nc, true);
        }
        // Botão direito num slot da HUD limpa o conteúdo dele (fora dos menus e painéis).
        if (!s.isConfigOpen && !s.isMinimapOpen && !s.marketPanel.isOpen() && !s.imbuementPanel.isOpen() && !s.forgePanel.isOpen()
            && !s.templePanel.isOpen() && !s.travelPanel.isOpen() && !s.isNpcWindowOpen && Gdx.input.isButtonJustPressed(Input.Buttons.RIGHT)) {
            Vector3 hc = s.hudViewport.unproject(new Vector3(Gdx.input.getX(), Gdx.input.getY(), 0));
            int rs = s.hudSlotAt(hc.x, hc.y);
            // 99 is the attack button and is never cleared; slots are also left intact while
            // picking.
            if (rs >= 0 && rs != 99 && !s.slotPicking()) {
                s.clearSlotContent(rs);
            }
        }
        // Botão direito no inventário
        if (s.isConfigOpen && s.configMenuType == 5 && !s.inventoryPanel.hasSelectedItem() && !s.inventoryPanel.isPresetsOpen() && !s.isMinimapOpen && Gdx.input.isButtonJustPressed(Input.Buttons.RIGHT)) {
            Vector3 wc = s.menuToContent(s.hudViewport.unproject(new Vector3(Gdx.input.getX(), Gdx.input.getY(), 0)));
            s.inventoryPanel.handleRightClick(wc);
        }
        // Botão direito no painel de ajudas
        if (s.isConfigOpen && s.configMenuType == 12 && Gdx.input.isButtonJustPressed(Input.Buttons.RIGHT)) {
            Vector3 h = s.menuToContent(s.hudViewport.unproject(new Vector3(Gdx.input.getX(), Gdx.input.getY(), 0)));
            s.helperPanel.handleClick(h, true);
        }
        s.pollTouches();
        // During a push drag, release detection replaces all tap handling, but the walk step still
        // advances.
        if (pushEntityId != -1) { updatePushDrag(); updateWalkStep(delta); return; }
        // Delta is capped at 0.1s, so one long frame advances a slot hold by no more than that.
        s.pollSlotPress(Math.min(Gdx.graphics.getDeltaTime(), 0.1f));
        if (s.tapNow) {
            Vector3 hudClick = s.hudViewport.unproject(new Vector3(Gdx.input.getX(), Gdx.input.getY(), 0));
            if (s.tutorialHint.handleClick(s, hudClick)) return;
            // Dedo solto com o lock segurado: gira pra ele em vez de agir no mundo.
            if (!s.isConfigOpen && s.isInitialWorldLoaded && s.justTouchedPointer >= 0
                && s.lockHoldPointer(s.justTouchedPointer) >= 0) {
                // Uses the released pointer's coordinates, not pointer 0.
                Vector3 wc = s.camera.unproject(new Vector3(Gdx.input.getX(s.justTouchedPointer), Gdx.input.getY(s.justTouchedPointer), 0));
                s.turnToward(wc.x, wc.y);
                return;
            }
            // A escolha de vocação é obrigatória: o clique vai só para ela.
            if (s.needsVocationChoice()) { s.handleVocationChooserClick(hudClick); return; }
            if (s.slotMenuSlot >= 0) { s.handleSlotMenuTap(hudClick); return; }
            if (!s.isConfigOpen && s.slotPicking() && s.pickTap(s.hudSlotAt(hudClick.x, hudClick.y))) return;
            // Runa com alvo: o tap define o destino (tile clicado ou o mob sob ele, exceto o próprio boneco).
            if (s.runeTargetInstanceId != -1 && !s.isConfigOpen) {
                Vector3 wc = s.camera.unproject(new Vector3(Gdx.input.getX(), Gdx.input.getY(), 0));
                NetworkHelper.RuneUsePacket rt = new NetworkHelper.RuneUsePacket();
                rt.instanceId = s.runeTargetInstanceId;
                // Truncation gives the tile for non-negative world coordinates. A mob under the
                // tap replaces both the tile and the target id.
                rt.targetX = (int) (wc.x / 24f); rt.targetY = (int) (wc.y / 24f);
                for (MobInfo m : mobsUnderClick(wc.x, wc.y)) {
                    // Dead mobs and the player's own character, matched by name ignoring case, are
                    // never rune targets.
                    if (!m.dead && !( s.isPlayerMob(m) && s.charInfo != null && s.charInfo.name != null && s.charInfo.name.equalsIgnoreCase(m.mobName)))
                    { rt.targetEntityId = m.entityId; rt.targetX = (int) m.x; rt.targetY = (int) m.y; break; }
                }
                s.game.client.sendTCP(rt);
                // Rune targeting ends after one tap, whether or not a mob was hit.
                s.runeTargetInstanceId = -1;
                return;
            }
            // Painéis e overlays consomem o clique antes do mundo.
            if (!s.isConfigOpen && s.routeNavigator.handleClick(hudClick)) return;
            if (s.templePanel.isOpen() && s.templePanel.handleClick(hudClick)) return;
            if (s.travelPanel.isOpen() && s.travelPanel.handleClick(hudClick)) return;
            if (s.imbuementPanel.isOpen() && s.imbuementPanel.handleClick(hudClick)) return;
            if (s.forgePanel.isOpen() && s.forgePanel.handleClick(hudClick)) return;
            if (s.marketPanel.isOpen() && s.marketPanel.handleClick(hudClick)) return;
            if (!s.isConfigOpen && s.npcChat.isOpen() && s.npcChat.handleClick(hudClick)) return;
            if (s.isNpcWindowOpen && s.currentNpcData != null && s.handleNpcWindowClick(hudClick)) return;
            if (!s.isConfigOpen && !s.socialUi.popupOpen() && s.tradeWindow.handleClick(hudClick)) return;
            if (!s.isConfigOpen && s.socialUi.handleClick(hudClick)) return;
            if (!s.isConfigOpen && s.hudLayout.inJoystick(hudClick.x, hudClick.y)) return;
            // Slots da HUD (99 é o botão de ataque e só consome o tap)
            if (!s.isConfigOpen) {
                int slot = s.hudSlotAt(hudClick.x, hudClick.y);
                // 99 is the attack button; the tap is swallowed here.
                if (slot == 99) return;
                if (slot >= 0) {
                    // A touch starts a press, so hold and drag can be told apart. A mouse click
                    // uses the slot at once, unless a slot was already taken this frame.
                    if (s.justTouchedPointer >= 0) {
                        s.beginSlotPress(slot, s.justTouchedPointer, hudClick.x, hudClick.y);
                        return;
                    }
                    if (!s.slotTapTakenThisFrame()) s.useHudSlot(slot);
                    return;
                }
            }
            // Magia selecionada: o tap é o alvo da magia da vocação.
            Vector3 spellClick = s.camera.unproject(new Vector3(Gdx.input.getX(), Gdx.input.getY(), 0));
            if (!s.isConfigOpen && s.isSpellSelected) {
                if ("MAGE".equalsIgnoreCase(s.charInfo.className)) {
                    // Mage and Pally aim at the tapped tile; Kina's spin needs no target.
                    s.triggerMageSkill((int) (spellClick.x / 24f), (int) (spellClick.y / 24f));
                } else if ("KINA".equalsIgnoreCase(s.charInfo.className)) {
                    s.triggerKinaSpin();
                } else if ("PALLY".equalsIgnoreCase(s.charInfo.className)) {
                    s.triggerPallySkill((int) (spellClick.x / 24f), (int) (spellClick.y / 24f));
                }
                return;
            }
            if (!s.isConfigOpen && s.hudMinimapOn()
                && !s.hudLayout.editing() && s.hudLayout.contains(HudLayout.E_MINIMAP, hudClick.x, hudClick.y)) {
                s.openMinimap();
                return;
            }
            // Barra de navegação em coordenadas base (1280×720)
            Vector3 nav = s.isConfigOpen ? s.menuToNav(new Vector3(hudClick)) : new Vector3(s.hudLayout.toBase(HudLayout.E_MENU, hudClick));
            if (!s.isConfigOpen) {
                // Navbar buttons are 70px wide on a 72px pitch in the 650–720 row: guild 696,
                // inventory 768, wheel 840, PvP 912, minimap 984, chat 1056, friends 1128, close
                // 1200.
                if (nav.x >= 1128 && nav.x <= 1198 && nav.y >= 650 && nav.y <= 720) {
                    s.socialUi.toggleFriends();
                    return;
                }
                if (nav.x >= 1056 && nav.x <= 1126 && nav.y >= 650 && nav.y <= 720) {
                    if (s.isChatOpen) s.chatModal.close(); else s.chatModal.openModal();
                    return;
                }
                if (nav.x >= 984 && nav.x <= 1054 && nav.y >= 650 && nav.y <= 720) {
                    if (s.isMinimapOpen) s.isMinimapOpen = false; else s.openMinimap();
                    return;
                }
                if (nav.x >= 840 && nav.x <= 910 && nav.y >= 650 && nav.y <= 720) {
                    s.wheelPanel.open();
                    return;
                }
                if (nav.x >= 768 && nav.x <= 838 && nav.y >= 650 && nav.y <= 720) {
                    s.isMinimapOpen = false; s.isConfigOpen = true; s.inventoryPanel.clearSelectedItem(); s.openConfigTab(5);
                    return;
                }
                if (nav.x >= 696 && nav.x <= 766 && nav.y >= 650 && nav.y <= 720) {
                    s.guildPanel.toggle();
                    return;
                }
                if (nav.x >= 912 && nav.x <= 982 && nav.y >= 650 && nav.y <= 720) {
                    // Mundo non-PVP: o botão só mostra o aviso.
                    if (MainGameScreen.nonPvpWorld()) {
                        s.pvpState = 0;
                        s.showStatus(T.t("game1.pvp_non_pvp_world"), MainGameScreen.UI_GOLD);
                        return;
                    }
                    // Ciclo de estados 0 → 2 → 1 → 0; o modo enviado ao servidor troca 1 e 2.
                    s.pvpState = s.pvpState == 0 ? 2 : (s.pvpState == 2 ? 1 : 0);
                    NetworkHelper.PvpModePacket pmp = new NetworkHelper.PvpModePacket();
                    pmp.enabled = s.pvpState != 0;
                    pmp.mode = s.pvpState == 1 ? 2 : (s.pvpState == 2 ? 1 : 0);
                    s.game.client.sendTCP(pmp);
                    // PvP desligado: solta o alvo se for um player
                    if (s.pvpState == 0) {
                        MobInfo cur = s.getSelectedMob();
                        // Only player targets are dropped; mob targets stay selected.
                        if (cur != null && s.isPlayerMob(cur)) s.selectedMobId = -1;
                    }
                    return;
                }
            }
            // Botão de pegar item do chão
            if (!s.isConfigOpen && s.nearestGroundItemId != -1 && s.texPickupBtn != null) {
                Vector3 pr = s.hudLayout.toBase(HudLayout.E_PICKUP, hudClick);
                // The pickup button sits just above the close button, in the base space of HUD
                // element E_PICKUP.
                if (pr.x >= 1200 && pr.x <= 1270 && pr.y >= 578 && pr.y <= 648) { s.requestPickup(); return; }
            }
            // Sits outside the !isConfigOpen block, so the close button works both in the world
            // and inside the menu, where nav comes from menuToNav.
            if (nav.x >= 1200 && nav.x <= 1270 && nav.y >= 650 && nav.y <= 720) {
                // No inventário, o X primeiro volta um nível antes de fechar o menu.
                if (s.isConfigOpen && s.configMenuType == 5 && s.inventoryPanel.handleBackUI()) return;
                s.isConfigOpen = !s.isConfigOpen;
                return;
            }

            if (s.uiTapFxWanted()) { s.uiTapFx(hudClick.x, hudClick.y); }

            // No menu: navegação em coordenadas de navbar, conteúdo em coordenadas do kit.
            Vector3 contentClick;
            if (s.isConfigOpen && !s.isMinimapOpen) {
                Vector3 navClick = s.menuToNav(new Vector3(hudClick));
                contentClick = s.menuToContent(new Vector3(hudClick));
                s.uiKitRenderer.setUiSpace(2);
                // hudClick is replaced by navbar coordinates so navButtonAt reads the menu bar,
                // while panels receive contentClick.
                hudClick = navClick;
            } else {
                contentClick = hudClick;
            }

            // With the minimap open, the tap ends here and never reaches menus or the world.
            if (s.isMinimapOpen) return;

            if (s.isConfigOpen && s.configMenuType == 5 && s.inventoryPanel.isPresetsOpen()) {
                s.inventoryPanel.handlePresetsClick(contentClick); return;
            }
            if (s.isConfigOpen) {
                // An open item inspection takes the first tap to close it.
                if (s.inspectTemplateId > 0) { s.inspectTemplateId = 0; return; }
                int navIx = s.navButtonAt(hudClick, 650f, 50f, 10f);
                if (navIx >= 0) { s.openConfigTab(navIx); Gdx.app.log("Menu", "Navigation clicked: " + s.configMenuType); return; }
                if (s.configMenuType == 8) { s.spellsPanel.handleClick(contentClick); return; }
                if (s.configMenuType == 9) { s.preyPanel.handleClick(contentClick); return; }
                if (s.configMenuType == 10) { s.bestiaryPanel.handleClick(contentClick); return; }
                if (s.configMenuType == 13) { s.huntPanel.handleClick(contentClick, false); return; }
                if (s.configMenuType == 14) { s.questPanel.handleClick(contentClick); return; }
                if (s.configMenuType == 16) { s.analyzerPanel.handleClick(contentClick); return; }
                if (s.configMenuType == 4 && s.statusPanel.handleClick(contentClick)) return;
                if (s.configMenuType == 11) { s.rewardsPanel.handleClick(contentClick); return; }
                if (s.configMenuType == 12) { s.helperPanel.handleClick(contentClick, false); return; }
                if (s.configMenuType == 15) { s.controlsPanel.handleClick(contentClick, false); return; }
                if (s.configMenuType == 17) { s.effectsPanel.handleClick(contentClick); return; }
                if (s.configMenuType == 18) { s.displayPanel.handleClick(contentClick); return; }
                if ((s.configMenuType == 0 || s.configMenuType == 2)
                    && s.settingsPanel.handleClick(s.configMenuType, contentClick)) return;
                if (s.configMenuType == 7 && s.storePanel.isOpen()) { s.storePanel.handleClick(contentClick); return; }
                if (s.configMenuType == 7 && s.gameStorePanel.handleClick(contentClick)) return;
                if ((s.configMenuType == 6
                    || (s.configMenuType == 7 && s.gameStorePanel.isWardrobe())) && s.handleOutfitClick(contentClick)) return;
                // The store tab swallows any tap its panels did not use.
                if (s.configMenuType == 7) return;
                if (s.configMenuType == 5 && s.inventoryPanel.handleClick(contentClick)) return;
            }

            // Clique no mundo
            if (!s.isConfigOpen && s.isInitialWorldLoaded) {
                Vector3 worldClick = new Vector3(Gdx.input.getX(), Gdx.input.getY(), 0);
                s.camera.unproject(worldClick);
                // With lock active, a world tap only turns the character.
                if (s.lockActive()) {
                    s.turnToward(worldClick.x, worldClick.y);
                    return;
                }
                // GM: clique de teleporte leva o char para o tile
                if (s.isGmTeleportClick()) {
                    s.gmTeleportTo((int) (worldClick.x / 24f), (int) (worldClick.y / 24f), s.playerFloor());
                    return;
                }

                // Click on NPC
                boolean clickedNpc = false;
                for (NetworkHelper.NpcInfo n : s.worldNpcs) {
                    if (n.z != s.playerFloor()) continue;
                    // The NPC tile is converted to its pixel centre. A tap within 24px of that
                    // centre on both axes (a 48px square) hits the NPC.
                    float nPxX = n.x * 24 + 12, nPxY = n.y * 24 + 12;
                    if (Math.abs(worldClick.x - nPxX) <= 24 && Math.abs(worldClick.y - nPxY) <= 24) {
                        clickedNpc = true;
                        s.clickFx(nPxX, nPxY, true);
                        // Alcance de conversa medido em tiles
                        float tpx = s.predictedX / 24f, tpy = s.predictedY / 24f;
                        float tdiffx = Math.abs(tpx - n.x), tdiffy = Math.abs(tpy - n.y);

                        // The range is 1.5 tiles per axis from the predicted position, so all
                        // eight neighbours qualify.
                        if (tdiffx <= npcTalkRange() && tdiffy <= npcTalkRange()) {
                            s.currentPath.clear();
                            s.pendingNpcInteractId = -1;

                            // Envia a requisição de interação ao servidor via TCP
                            NetworkHelper.NpcInteractRequestPacket req = new NetworkHelper.NpcInteractRequestPacket();
                            req.npcId = n.id;
                            s.game.client.sendTCP(req);
                            Gdx.app.log("NPC", "Interagindo com NPC: " + n.name + " (ID: " + n.id + ")");
                        } else {
                            // Muito longe: caminha até o NPC; ao chegar dispara a interação automaticamente
                            Vector2 target = findClosestValidAdjacent(s.predictedX, s.predictedY, nPxX, nPxY);
                            // The path starts where the step in progress ends, because that step
                            // always completes first. Starting from the predicted position would
                            // place a waypoint behind the player.
                            float startX = s.nextStepX != -1 ? s.nextStepX : s.predictedX;
                            float startY = s.nextStepY != -1 ? s.nextStepY : s.predictedY;
                            s.currentPath = findPath(startX, startY, target.x, target.y);
                            // The interaction is queued only when a path exists; updateWalkStep
                            // sends it at the last waypoint.
                            if (!s.currentPath.isEmpty()) {
                                s.pendingNpcInteractId = n.id;
                                s.targetX = target.x; s.targetY = target.y;
                                s.minimapPanel.minimapFollowPlayer = true;
                            } else {
                                s.pendingNpcInteractId = -1;
                            }
                        }
                        break;
                    }
                }
                if (clickedNpc) return;

                // Click on dummy de treino: abre o picker de exercício (alcance de 1.5 tile).
                NetworkHelper.DummyInfo clickedDummy = s.trainingUi.dummyAt(worldClick.x, worldClick.y, s.playerFloor());
                if (clickedDummy != null) {
                    float tpx = s.predictedX / 24f, tpy = s.predictedY / 24f;
                    float dmx = Math.abs(tpx - clickedDummy.x), dmy = Math.abs(tpy - clickedDummy.y);
                    // 1.5 tiles per axis, the same reach as NPC talk.
                    if (dmx <= 1.5f && dmy <= 1.5f) {
                        s.currentPath.clear();
                        s.pendingDummyId = -1;
                        s.openExercisePicker(clickedDummy.id);
                    } else {
                        Vector2 target = findClosestValidAdjacent(s.predictedX, s.predictedY,
                            clickedDummy.x * 24f + 12f, clickedDummy.y * 24f + 12f);
                        float startX = s.nextStepX != -1 ? s.nextStepX : s.predictedX;
                        float startY = s.nextStepY != -1 ? s.nextStepY : s.predictedY;
                        s.currentPath = findPath(startX, startY, target.x, target.y);
                        s.pendingDummyId = s.currentPath.isEmpty() ? -1 : clickedDummy.id;
                        if (!s.currentPath.isEmpty()) { s.targetX = target.x; s.targetY = target.y; s.minimapPanel.minimapFollowPlayer = true; }
                    }
                    return;
                }

                // Tile com ação usável
                int clickedTileX = (int) Math.floor(worldClick.x / 24f);
                int clickedTileY = (int) Math.floor(worldClick.y / 24f);
                if (s.isUsableActionAt(clickedTileX, clickedTileY)) {
                    float tdx1 = Math.abs(s.predictedX / 24f - clickedTileX);
                    float tdy1 = Math.abs(s.predictedY / 24f - clickedTileY);
                    s.pendingActionX = -1;
                    // Mercado: a ação é usada a partir da vaga definida para o balcão.
                    int[] stall = s.marketSpotFor(clickedTileX, clickedTileY);
                    // A market counter is used only from its assigned spot, never from any other
                    // neighbour.
                    if (stall != null) {
                        int ax = (int) Math.floor(s.predictedX / 24f), ay = (int) Math.floor(s.predictedY / 24f);
                        if (ax == stall[0] && ay == stall[1]) {
                            // Já está na vaga: usa direto.
                            s.currentPath.clear();
                            s.sendActionUse(clickedTileX, clickedTileY);
                            return;
                        }
                        // If someone occupies the spot, a busy message is shown instead of
                        // walking.
                        if (isMobAt(stall[0] * 24f + 12, stall[1] * 24f + 12)) {
                            s.showStatus(T.t("game3.locker_busy"), Color.ORANGE);
                            return;
                        }
                        float curStartX = s.nextStepX != -1 ? s.nextStepX : s.predictedX, curStartY = s.nextStepY != -1 ? s.nextStepY : s.predictedY;
                        s.currentPath = findPath(curStartX, curStartY, stall[0] * 24f + 12, stall[1] * 24f + 12);
                        if (!s.currentPath.isEmpty()) {
                            s.pendingActionX = clickedTileX; s.pendingActionY = clickedTileY;
                            s.targetX = stall[0] * 24f + 12; s.targetY = stall[1] * 24f + 12;
                            s.minimapPanel.minimapFollowPlayer = true;
                        }
                        return;
                    }
                    if (tdx1 <= 1.5f && tdy1 <= 1.5f) {
                        // Já está junto do tile: usa sem caminhar.
                        s.currentPath.clear();
                        s.sendActionUse(clickedTileX, clickedTileY);
                    } else {
                        Vector2 target = findClosestValidAdjacent(s.predictedX, s.predictedY,
                            clickedTileX * 24f + 12, clickedTileY * 24f + 12);
                        float startX = s.nextStepX != -1 ? s.nextStepX : s.predictedX, startY = s.nextStepY != -1 ? s.nextStepY : s.predictedY;
                        s.currentPath = findPath(startX, startY, target.x, target.y);
                        if (!s.currentPath.isEmpty()) {
                            s.pendingActionX = clickedTileX; s.pendingActionY = clickedTileY;
                            s.targetX = target.x; s.targetY = target.y;
                            s.minimapPanel.minimapFollowPlayer = true;
                        }
                    }
                    return;
                }

                // Clique em mob/player: seleciona ou solta o alvo.
                boolean clickedMob = false;
                for (MobInfo m : mobsUnderClick(worldClick.x, worldClick.y)) {
                    float mx0 = MobManager.get().getRenderX(m.entityId), my0 = MobManager.get().getRenderY(m.entityId);
                    if (!(Math.abs(worldClick.x - mx0) <= 24 && Math.abs(worldClick.y - my0) <= 24)) continue;
                    if (s.isPlayerMob(m)) {
                        // PvP desligado: o tap abre o perfil do player
                        if (s.pvpState == 0) {
                            // nunca abre o perfil do próprio boneco
                            if (s.charInfo != null && s.charInfo.name != null && s.charInfo.name.equalsIgnoreCase(m.mobName)) continue;
                            s.socialUi.openPlayerPopup(m);
                            return;
                        }
                        // PvP ligado: tocar num player adjacente inicia o arrasto de empurrão
                        if (adjacentToMe(m)) {
                            beginPushDrag(m, worldClick.x, worldClick.y);
                            return;
                        }
                    }
                    // Zona segura (do jogador ou do alvo): não mira ninguém.
                    int selTx = (int) Math.floor(s.predictedX / 24f), selTy = (int) Math.floor(s.predictedY / 24f);
                    // If either side stands in a safe zone, the target is refused and any current
                    // one is dropped.
                    if (s.isSafeZoneTile(selTx, selTy) || s.isSafeZoneTile((int) m.x, (int) m.y)) {
                        s.showStatus(T.t("combat.attack_pz"), Color.ORANGE);
                        s.playUiSfx("erro");
                        s.selectedMobId = -1; return;
                    }
                    s.pendingNpcInteractId = -1;
                    s.pendingDummyId = -1;
                    // Tapping the current target again releases it and stops walking.
                    if (s.selectedMobId == m.entityId) {
                        s.selectedMobId = -1;
                        s.currentPath.clear();
                        Gdx.app.log("Selection", "Target removed: " + m.mobName);
                        s.tutorialHint.event(s, "soltar_alvo");
                    } else {
                        s.selectedMobId = m.entityId;
                        s.lockOnFx(m.entityId);
                        Gdx.app.log("Selection", "Mob selected: " + m.mobName);

                        // caminha até o tile clicado se estiver livre
                        int mobTileX = (int) (worldClick.x / 24f);
                        int mobTileY = (int) (worldClick.y / 24f);
                        float px = mobTileX * 24f + 12;
                        float py = mobTileY * 24f + 12;
                        // The walk starts only if the tapped tile is free. Otherwise the target is
                        // selected without moving.
                        if (!s.isBlocked(px, py) && !isMobAt(px, py)) {
                            s.targetX = px;
                            s.targetY = py;
                            float startX = s.nextStepX != -1 ? s.nextStepX : s.predictedX;
                            float startY = s.nextStepY != -1 ? s.nextStepY : s.predictedY;
                            s.currentPath = findPath(startX, startY, s.targetX, s.targetY);
                            s.minimapPanel.minimapFollowPlayer = true;
                        }
                    }
                    clickedMob = true;
                    break;
                }

                // Sem alvo: o clique vira movimento.
                if (!clickedMob) {
                    if (s.followEntityId != -1) s.socialUi.follow(null);
                    // Mage and Pally keep their target while walking; other classes drop it.
                    if (!"MAGE".equalsIgnoreCase(s.charInfo.className) && !"PALLY".equalsIgnoreCase(s.charInfo.className)) s.selectedMobId = -1;
                    s.currentPath.clear();
                    s.pendingNpcInteractId = -1;
                    s.pendingDummyId = -1;
                    int walkTileX = (int) (worldClick.x / 24f);
                    int walkTileY = (int) (worldClick.y / 24f);
                    float px = walkTileX * 24f + 12;
                    float py = walkTileY * 24f + 12;
                    // The click effect shows as valid only when the tile is free of both map
                    // collision and mobs.
                    s.clickFx(px, py, !s.isBlocked(px, py) && !isMobAt(px, py));
                    if (!s.isBlocked(px, py) && !isMobAt(px, py)) {
                        s.targetX = px; s.targetY = py;
                        float startX = s.nextStepX != -1 ? s.nextStepX : s.predictedX;
                        float startY = s.nextStepY != -1 ? s.nextStepY : s.predictedY;

                        // Clique num vizinho diagonal com ao menos um lado ortogonal livre: passo direto.
                        int dxClick = Math.round((px - startX) / 24f), dyClick = Math.round((py - startY) / 24f);
                        // The direct diagonal is allowed when either corner tile along x or along
                        // y is free; otherwise findPath decides the route.
                        boolean diagFree = (!s.isBlocked(px, startY) && !isMobAt(px, startY))
                            || (!s.isBlocked(startX, py) && !isMobAt(startX, py));
                        if (Math.abs(dxClick) == 1 && Math.abs(dyClick) == 1 && diagFree) {
                            s.currentPath = new ArrayList<>();
                            s.currentPath.add(new Vector2(px, py));
                        } else {
                            s.currentPath = findPath(startX, startY, s.targetX, s.targetY);
                        }
                    }
                }
            }
        }
        updateWalkStep(delta);
    }

    /**
     * Processa os passos do movimento em grid.
     * <p>Sem passo em andamento escolhe o próximo (teclado/joystick, caminho, follow ou
     * perseguição melee do Kina) e o envia ao servidor guardando o previsto em
     * {@code pendingStates}; depois avança {@code predicted*} no MOVE_SPEED (metade na
     * diagonal) e, ao concluir o passo, trata teleporte, ação, dummy e NPC pendentes.</p>
     */
    void updateWalkStep(float delta) {
        // Joystick virtual: só vale com o mundo em foco (sem menu, mapa ou chat).
        s.controlsPanel.setJoystickDir(s.hudLayout.pollJoystick(!s.isConfigOpen && s.isInitialWorldLoaded
            && !s.isMinimapOpen && !s.isChatOpen && !s.chatModal.isMiniTyping()));
        // Counts down the input pause set by a snap or by stepping onto a teleport tile.
        if (teleportStepWait > 0) teleportStepWait -= delta;
        // A new step is chosen only when no jump is pending, the post-snap or teleport pause has
        // expired and no step is in progress. Otherwise the frame only advances the current step.
        if (s.pendingJump == null && teleportStepWait <= 0 && s.nextStepX == -1 && s.nextStepY == -1) { // Tile livre para computar novo rumo
            float targetX = s.predictedX;
            float targetY = s.predictedY;

            // 1. Verifica entradas manuais de movimento (teclado / joystick)
            boolean manualMove = false;
            int[] keyDir = null;
            // Campos capturando input bloqueiam o movimento manual.
            if (!s.isConfigOpen && s.isInitialWorldLoaded && !s.npcChat.capturing()
                && !(s.isMinimapOpen && s.mapMarkers.capturing()) && !s.marketPanel.capturing()
                && !s.controlsPanel.capturing() && !s.hudLayout.editing()) {
                keyDir = s.controlsPanel.walkDirection(s.isChatOpen || s.chatModal.isMiniTyping());
                if (keyDir != null) {
                    // keyDir is scaled by one tile, so a held direction aims at the neighbouring
                    // tile centre.
                    targetX = s.predictedX + keyDir[0] * 24f;
                    targetY = s.predictedY + keyDir[1] * 24f;
                    manualMove = true;
                }
            }

            if (manualMove) {
                // Movimento manual aborta o caminho, o follow e as interações pendentes
                if (s.followEntityId != -1) s.socialUi.follow(null);
                s.currentPath.clear(); s.pendingNpcInteractId = -1; s.pendingDummyId = -1;
                if (!s.isBlocked(targetX, targetY) && !isMobAt(targetX, targetY)) {
                    s.nextStepX = targetX; s.nextStepY = targetY;
                    s.targetX = s.nextStepX; s.targetY = s.nextStepY; // Sincroniza o alvo para evitar teleporte fantasma ao soltar teclas
                    s.minimapPanel.minimapFollowPlayer = true;
                } else {
                    // Colisão imediata: o destino passa a ser a posição atual.
                    s.targetX = s.predictedX; s.targetY = s.predictedY;
                }
            } else if (!s.currentPath.isEmpty()) {
                Vector2 nextTile = s.currentPath.get(0);
                // Próximo tile do caminho ficou bloqueado: para.
                if (s.isBlocked(nextTile.x, nextTile.y) || isMobAt(nextTile.x, nextTile.y)) {
                    s.currentPath.clear();
                    s.targetX = s.predictedX;
                    s.targetY = s.predictedY;
                } else {
                    s.currentPath.remove(0);
                    s.nextStepX = nextTile.x;
                    s.nextStepY = nextTile.y;
                }
            } else {
                if (s.followEntityId != -1 && !s.isSpellSelected) { // follow: anda até ficar a menos de 30px do seguido
                    MobInfo target = null;
                    for (MobInfo m : MobManager.get().getMobs()) if (m.entityId == s.followEntityId) { target = m; break; }
                    if (target != null) {
                        float tx = target.x * 24f + 12, ty = target.y * 24f + 12;
                        // At 30px, an orthogonal neighbour (24px away) ends the follow, while a
                        // diagonal one (about 33.9px away) keeps walking toward a side tile.
                        if (Vector2.dst(s.predictedX, s.predictedY, tx, ty) > 30f) {
                            Vector2 t = findClosestValidAdjacent(s.predictedX, s.predictedY, tx, ty);
                            // Throttled because this runs on every free step while following; an
                            // unreachable target would otherwise trigger a full search each time.
                            s.currentPath = findPathThrottled(s.predictedX, s.predictedY, t.x, t.y);
                            if (!s.currentPath.isEmpty()) { Vector2 n = s.currentPath.remove(0); s.nextStepX = n.x; s.nextStepY = n.y; }
                        }
                    }
                } else if ("KINA".equalsIgnoreCase(s.charInfo.className) && s.selectedMobId != -1 && !s.isSpellSelected) {
                    // Melee: persegue o alvo até ficar adjacente.
                    MobInfo target = null;
                    for (MobInfo m : MobManager.get().getMobs()) if (m.entityId == s.selectedMobId) { target = m; break; }
                    if (target != null) {
                        float tx = target.x * 24f + 12, ty = target.y * 24f + 12;
                        // tileDistance is Chebyshev, so a diagonal neighbour already counts as
                        // adjacent and stops the chase.
                        if (tileDistance(s.predictedX, s.predictedY, target) > 1) {
                            Vector2 t = findClosestValidAdjacent(s.predictedX, s.predictedY, tx, ty);
                            s.currentPath = findPathThrottled(s.predictedX, s.predictedY, t.x, t.y);
                            if (!s.currentPath.isEmpty()) { Vector2 n = s.currentPath.remove(0); s.nextStepX = n.x; s.nextStepY = n.y; }
                        }
                    }
                }
                // fim do caminho: o destino é a posição atual
                else { s.targetX = s.predictedX; s.targetY = s.predictedY; }
            }

            // Decidiu andar: registra o estado previsto e envia o passo ao servidor
            if (s.nextStepX != -1 && s.nextStepY != -1) {
                // The counter is incremented before storing, so the predicted state and the
                // MoveRequestPacket carry the same id. A correction with that id or a later one
                // removes it from pendingStates.
                s.sequenceCounter++;
                s.pendingStates.put(s.sequenceCounter, new MainGameScreen.PredictedState(s.nextStepX, s.nextStepY));

                MoveRequestPacket mReq = new MoveRequestPacket();
                mReq.targetX = s.nextStepX; mReq.targetY = s.nextStepY;
                mReq.sequenceId = s.sequenceCounter;
                s.game.client.sendTCP(mReq);
            }
        }

        // Avança a posição prevista em direção ao passo atual
        if (s.nextStepX != -1 && s.nextStepY != -1) {
            s.isMoving = true;

            // Direção do sprite
            float dx = s.nextStepX - s.predictedX;
            float dy = s.nextStepY - s.predictedY;

            // On a diagonal the horizontal direction sets the sprite. The 0.1px margin ignores
            // float residue.
            if (Math.abs(dx) > 0.1f) s.currentDir = dx > 0 ? "right" : "left";
            else if (Math.abs(dy) > 0.1f) s.currentDir = dy > 0 ? "up" : "down";

            // A diagonal step moves 24px on both axes, and approach spends the full budget on each
            // axis. Halving the speed makes a diagonal take twice as long as a cardinal step.
            float moveSpeed = (Math.abs(dx) > 0.1f && Math.abs(dy) > 0.1f) ? s.MOVE_SPEED / 2f : s.MOVE_SPEED;
            // Progresso contínuo: o budget deste frame mais a sobra do último passo.
            float budget = (delta + stepCarrySec) * moveSpeed;
            stepCarrySec = 0;
            // Distância (Chebyshev) até o destino antes de andar: o excedente vira sobra.
            float remaining = Math.max(Math.abs(s.nextStepX - s.predictedX), Math.abs(s.nextStepY - s.predictedY));

            s.predictedX = approach(s.predictedX, s.nextStepX, budget);
            s.predictedY = approach(s.predictedY, s.nextStepY, budget);
            // The visual position snaps per axis once that axis of the prediction reaches the
            // step. This is what lets the landed check in updatePendingJump (visual == predicted)
            // succeed.
            if (s.predictedX == s.nextStepX) s.visualX = s.nextStepX;
            if (s.predictedY == s.nextStepY) s.visualY = s.nextStepY;

            // Chegou ao destino do passo
            if (s.predictedX == s.nextStepX && s.predictedY == s.nextStepY) {
                // o resto do budget vira sobra para o próximo passo (limitada)
                if (moveSpeed > 0) stepCarrySec = Math.min(MAX_STEP_CARRY_SEC, (budget - remaining) / moveSpeed);
                s.nextStepX = -1; s.nextStepY = -1; s.isMoving = false;

                // Pisou num teleporte: espera o servidor decidir o destino.
                if (isTeleportTile(s.predictedX, s.predictedY)) {
                    teleportStepWait = TELEPORT_STEP_WAIT_MAX;
                    s.currentPath.clear();
                }

                // Fim do caminho até uma ação: usa se estiver no alcance.
                if (s.pendingActionX != -1 && s.currentPath.isEmpty()) {
                    int ax = s.pendingActionX, ay = s.pendingActionY;
                    s.pendingActionX = -1;
                    if (Math.abs(s.predictedX / 24f - ax) <= 1.5f && Math.abs(s.predictedY / 24f - ay) <= 1.5f)
                        s.sendActionUse(ax, ay);
                }

                // Fim do caminho até um dummy: abre o picker de exercício.
                if (s.pendingDummyId != -1 && s.currentPath.isEmpty()) {
                    int did = s.pendingDummyId;
                    s.pendingDummyId = -1;
                    s.openExercisePicker(did);
                }

                // Chegou ao NPC pendente? Manda a interação.
                if (s.pendingNpcInteractId != -1 && s.currentPath.isEmpty()) {
                    int reqId = s.pendingNpcInteractId;
                    s.pendingNpcInteractId = -1;
                    for (NetworkHelper.NpcInfo n : s.worldNpcs) {
                        if (n.id == reqId) {
                            // n.x and n.y are tiles. Range is checked again on arrival, and if the
                            // route ended out of reach no request is sent.
                            float tpx = s.predictedX / 24f, tpy = s.predictedY / 24f;
                            float tdiffx = Math.abs(tpx - n.x), tdiffy = Math.abs(tpy - n.y);
                            if (tdiffx <= npcTalkRange() && tdiffy <= npcTalkRange()) {
                                NetworkHelper.NpcInteractRequestPacket req = new NetworkHelper.NpcInteractRequestPacket();
                                req.npcId = n.id; s.game.client.sendTCP(req);
                                Gdx.app.log("NPC", "Chegou ao NPC e interagindo automaticamente: " + n.name + " (ID: " + n.id + ")");
                            }
                            break;
                        }
                    }
                }
            }
        } else stepCarrySec = 0; // parado: sem sobra de passo

        // Propaga a posição prevista para o player
        s.playerX = s.predictedX;
        s.playerY = s.predictedY;
    }

    /** Avança {@code current} em direção a {@code target} no máximo {@code maxStep} (sem passar). */
    private static float approach(float current, float target, float maxStep) {
        if (current < target) return Math.min(target, current + maxStep);
        if (current > target) return Math.max(target, current - maxStep);
        return current;
    }

    /** findPath que, após falhar, devolve o caminho atual por {@link #FAILED_PATH_RETRY_MS}
     *  enquanto o início e o destino forem os mesmos tiles. */
    List<Vector2> findPathThrottled(float ax, float ay, float gx, float gy) {
        // Converts pixel positions back to tile indices by rounding to the nearest tile centre. A
        // centre at 60px gives round(48/24) = tile 2; a position at 73px mid-step gives
        // round(61/24 = 2.54) = tile 3.
        int sx = Math.round((ax - 12f) / 24f), sy = Math.round((ay - 12f) / 24f);
        int tx = Math.round((gx - 12f) / 24f), ty = Math.round((gy - 12f) / 24f);
        long now = TimeUtils.millis();
        // When the start and goal tiles match a search that failed less than 500 ms ago, the
        // current path is returned unchanged instead of searching again. Follow and chase call
        // this on every free step.
        if (tx == failedPathGoalTx && ty == failedPathGoalTy && sx == failedPathFromTx && sy == failedPathFromTy
                && now - failedPathAtMs < FAILED_PATH_RETRY_MS) return s.currentPath;
        List<Vector2> res = findPath(ax, ay, gx, gy);
        if (res.isEmpty()) { failedPathGoalTx = tx; failedPathGoalTy = ty; failedPathFromTx = sx; failedPathFromTy = sy; failedPathAtMs = now; }
        else failedPathGoalTx = Integer.MIN_VALUE;
        return res;
    }

    /** Captura os tiles ocupados por mobs e players (e, para players, os tiles vizinhos
     *  para onde estão indo) no andar do jogador. */
    private void snapshotOccupied() {
        pathOccupied.clear();
        // One timestamp for the whole snapshot, so every isHeadingInto check uses the same moment.
        long now = System.currentTimeMillis();
        int floor = s.playerFloor();
        for (MobInfo m : MobManager.get().getMobs()) {
            if (m.dead) continue;
            int mx = (int) m.x, my = (int) m.y;
            boolean isPlayer = "PLAYER".equals(m.mobType);
            Byte kind = isPlayer ? OCC_PLAYER : OCC_MOB;
            markOccupied(floor, mx, my, kind);
            if (!isPlayer) continue;
            // For players, the 12 tiles within Manhattan distance 2 are checked for movement into
            // them, so routes avoid where a player is about to stand.
            for (int dx = -2; dx <= 2; dx++) {
                for (int dy = -2; dy <= 2; dy++) {
                    if ((dx != 0 || dy != 0) && Math.abs(dx) + Math.abs(dy) <= 2) {
                        int tx = mx + dx, ty = my + dy;
                        if (MobManager.get().isHeadingInto(m.entityId, tx, ty, now)) {
                            markOccupied(floor, tx, ty, kind);
                        }
                    }
                }
            }
        }
    }

    /** Marca um tile; uma marca de player só é sobrescrita por uma de mob. */
    private void markOccupied(int z, int x, int y, Byte kind) {
        long key = tpKey(z, x, y);
        Byte prev = pathOccupied.get(key);
        // The first mark stays unless a mob mark replaces a player mark. A mob tile therefore
        // always stays a hard block, even when a player is also heading into it. The identity
        // comparison relies on the cached Byte instances.
        if (prev != null && (prev != OCC_PLAYER || kind != OCC_MOB)) return;
        pathOccupied.put(key, kind);
    }

    /** Mobs sempre bloqueiam; players não bloqueiam na zona segura, exceto em tiles "spot". */
    private boolean occupiedAt(float x, float y) {
        // Truncated tile, on the player's floor, matching the keys written by markOccupied.
        int tx = (int) (x / 24f), ty = (int) (y / 24f);
        Byte kind = pathOccupied.get(tpKey(s.playerFloor(), tx, ty));
        if (kind == null) return false;
        // Mob marks always block. Player marks block outside the safe zone, and inside it only on
        // "spot" tiles.
        return kind == OCC_MOB || !s.isSafeZoneTile(tx, ty) || "spot".equalsIgnoreCase(s.actionTypeAt(tx, ty));
    }

    /**
     * Busca de caminho em grade de 24px via {@link GridPathfinder#findPath}. Bloqueiam
     * colisões do mapa e tiles ocupados; tiles de teleporte só valem como destino.
     *
     * @return lista de waypoints em centro-de-tile (px), ou vazia se não achar caminho
     */
    List<Vector2> findPath(float ax, float ay, float gx, float gy) {
        // The goal tile is computed once, for the teleport exception in the walkable test.
        int goalTx = (int) (gx / 24f), goalTy = (int) (gy / 24f);
        // The occupancy snapshot is rebuilt for every search, so the walkable test sees one
        // consistent set of positions.
        snapshotOccupied();
        // A teleport tile is walkable only as the goal, so a route never crosses one and gets
        // relocated halfway.
        return GridPathfinder.findPath(ax, ay, gx, gy, 24f,
            (x, y) -> !s.isBlocked(x, y) && !occupiedAt(x, y)
                && (!isTeleportTile(x, y) || (int) (x / 24f) == goalTx && (int) (y / 24f) == goalTy));
    }

    boolean isTeleportTile(float x, float y) {
        return teleportTiles.contains(tpKey(s.playerFloor(), (int) (x / 24f), (int) (y / 24f)));
    }

    void loadTeleportTiles() {
        teleportTiles.clear();
        for (int i = 0; i < s.maps.size; i++) {
            addTeleportTilesOf(i);
        }
        Gdx.app.log("Map", teleportTiles.size() + " sqm(s) de teleporte carregados");
    }

    /** Registra os tiles de teleporte de um mapa: tiles com a propriedade "escada" e as
     *  áreas dos objetos da última camada "teleports". */
    void addTeleportTilesOf(int mapIndex) {
        // The map offset is converted from pixels to whole tiles and added to each cell, so keys
        // use world tile coordinates.
        int offTx = Math.round(s.mapOffsetX.get(mapIndex) / 24f);
        int offTy = Math.round(s.mapOffsetY.get(mapIndex) / 24f);
        int floor = s.mapFloor(mapIndex);
        TiledMap map = s.maps.get(mapIndex);
        for (MapLayer layer : map.getLayers()) {
            if (!(layer instanceof TiledMapTileLayer)) continue;
            TiledMapTileLayer tiles = (TiledMapTileLayer) layer;
            for (int y = 0; y < tiles.getHeight(); y++) {
                for (int x = 0; x < tiles.getWidth(); x++) {
                    TiledMapTileLayer.Cell cell = tiles.getCell(x, y);
                    if (cell != null && cell.getTile() != null
                            && cell.getTile().getProperties().containsKey("escada")) {
                        // Tiles with the "escada" property, keyed by the map's floor and world
                        // tile.
                        teleportTiles.add(tpKey(floor, offTx + x, offTy + y));
                    }
                }
            }
        }
        // The last layer named "teleports" (trimmed, case-insensitive) wins.
        MapLayer teleports = null;
        for (MapLayer layer : map.getLayers()) {
            if ("teleports".equalsIgnoreCase(layer.getName().trim())) teleports = layer;
        }
        if (teleports != null) {
            int objFloor = s.mapFloor(mapIndex);
            for (MapObject obj : teleports.getObjects()) {
                MapProperties p = obj.getProperties();
                // Only objects carrying one of these keys are registered.
                if (!p.containsKey("destination") && !p.containsKey("destino")
                        && !p.containsKey("target_x") && !p.containsKey("escada")) continue;
                float ox = p.get("x", 0f, Float.class);
                float oy = p.get("y", 0f, Float.class);
                float ow = p.get("width", 0f, Float.class);
                float oh = p.get("height", 0f, Float.class);
                int x0 = (int) Math.floor(ox / 24f);
                int y0 = (int) Math.floor(oy / 24f);
                // Covers from the object's start tile to the last tile it reaches into. Example:
                // ox 30, ow 48 gives x0 1 and x1 ceil(78/24) − 1 = 3, so tiles 1 to 3. Zero width
                // or height covers only the start tile.
                int x1 = ow > 0 ? (int) Math.ceil((ox + ow) / 24f) - 1 : x0;
                int y1 = oh > 0 ? (int) Math.ceil((oy + oh) / 24f) - 1 : y0;
                for (int x = x0; x <= x1; x++) {
                    for (int y = y0; y <= y1; y++) {
                        teleportTiles.add(tpKey(objFloor, offTx + x, offTy + y));
                    }
                }
            }
        }
    }

    /** Kina: o alvo mudou de tile → recalcula o caminho até o vizinho livre mais próximo dele. */
    void kinaChaseMovedMob(MobPackets.MobMove move) {
        int mx = (int) move.x, my = (int) move.y;
        // Only a change of tile triggers a new search; movement within the same tile is ignored.
        if (mx == s.lastMobTileX && my == s.lastMobTileY) return;
        s.lastMobTileX = mx;
        s.lastMobTileY = my;
        float px = move.x * 24f + 12f, py = move.y * 24f + 12f;
        Vector2 t = findClosestValidAdjacent(s.playerX, s.playerY, px, py);
        // If the chosen tile is the mob's own tile, the path is dropped instead of walking onto
        // it.
        if ((int) (t.x / 24f) == mx && (int) (t.y / 24f) == my) {
            s.currentPath.clear();
            return;
        }
        // The path starts where the step in progress ends, because that step finishes first.
        float startX = s.nextStepX != -1 ? s.nextStepX : s.playerX;
        float startY = s.nextStepY != -1 ? s.nextStepY : s.playerY;
        s.currentPath = findPath(startX, startY, t.x, t.y);
        s.targetX = t.x;
        s.targetY = t.y;
    }

    /** Vizinho livre do alvo mais próximo de (fromX, fromY); diagonais só se nenhum cardinal
     *  estiver livre. Sem nenhum livre, devolve o próprio ponto de origem. */
    Vector2 findClosestValidAdjacent(float fromX, float fromY, float targetX, float targetY) {
        int[] offX = {0, 0, -24, 24, 24, 24, -24, -24};
        int[] offY = {24, -24, 0, 0, 24, -24, 24, -24};
        // Starts at the origin, so a fully surrounded target gives the caller its own position
        // back.
        float bestX = fromX, bestY = fromY;
        float bestDist = Float.MAX_VALUE;
        // Offsets 0–3 are the four cardinal neighbours and 4–7 the diagonals. Once any cardinal
        // neighbour is accepted, the loop stops on reaching index 4, so a diagonal is picked only
        // when all four sides are blocked or occupied.
        for (int i = 0; i < 8 && (i != 4 || !(bestDist < Float.MAX_VALUE)); i++) {
            float cx = targetX + offX[i];
            float cy = targetY + offY[i];
            if (!s.isBlocked(cx, cy) && !isMobAt(cx, cy)) {
                float d = (float) Math.sqrt(Math.pow(fromX - cx, 2.0) + Math.pow(fromY - cy, 2.0));
                if (d < bestDist) {
                    bestDist = d;
                    bestX = cx;
                    bestY = cy;
                }
            }
        }
        return new Vector2(bestX, bestY);
    }

    /** Mobs renderizados a até 24px do clique: vivos primeiro, depois os do tile clicado,
     *  depois os mais próximos. */
    List<MobInfo> mobsUnderClick(float wx, float wy) {
        int tx = (int) Math.floor(wx / 24f), ty = (int) Math.floor(wy / 24f);
        MobManager mm = MobManager.get();
        List<MobInfo> hits = new ArrayList<>();
        for (MobInfo m : mm.getMobs()) {
            float rx = mm.getRenderX(m.entityId), ry = mm.getRenderY(m.entityId);
            if (Math.abs(wx - rx) <= 24f && Math.abs(wy - ry) <= 24f) hits.add(m);
        }
        // Sorting is needed only when more than one mob is hit.
        if (hits.size() > 1) {
            hits.sort(Comparator.comparingInt((MobInfo m) -> m.dead ? 1 : 0)
                .thenComparingInt(m -> (int) Math.floor(mm.getRenderX(m.entityId) / 24f) == tx
                    && (int) Math.floor(mm.getRenderY(m.entityId) / 24f) == ty ? 0 : 1)
                .thenComparingDouble(m -> {
                    float dx = wx - mm.getRenderX(m.entityId);
                    float dy = wy - mm.getRenderY(m.entityId);
                    return dx * dx + dy * dy;
                }));
        }
        return hits;
    }

    /** Há mob vivo ocupando o tile? Players não contam na zona segura, exceto em tiles "spot". */
    boolean isMobAt(float x, float y) {
        int tx = (int) (x / 24f), ty = (int) (y / 24f);
        long now = System.currentTimeMillis();
        for (MobInfo m : MobManager.get().getMobs()) {
            if (m.dead) continue;
            // Players do not block safe-zone tiles, except "spot" tiles, so players can walk
            // through each other there.
            if ("PLAYER".equals(m.mobType) && s.isSafeZoneTile(tx, ty)
                    && !"spot".equalsIgnoreCase(s.actionTypeAt(tx, ty))) continue;
            if (MobManager.get().occupiesTile(m, tx, ty, now)) return true;
        }
        return false;
    }

    /** Alcance de conversa com NPC, em tiles. */
    static float npcTalkRange() {
        return 1.5f;
    }

    /** Chave de tile: andar nos bits altos, x e y com 21 bits cada. */
    static long tpKey(int z, int x, int y) {
        // Packs floor, x and y into one long: z from bit 42 up, x in bits 21–41, y in bits 0–20. x
        // and y are masked to 21 bits, so negative values wrap inside their field, and two
        // coordinates stay distinct only while they differ by less than 2^21 (2,097,152 tiles).
        // Example: tpKey(1, 3, 5) = 2^42 + 3·2^21 + 5 = 4398052802565.
        return ((long) z << 42) | ((long) (x & 0x1FFFFF) << 21) | (y & 0x1FFFFF);
    }
}
