package com.renrarel.client.trade;

import com.renrarel.shared.packets.TradePackets;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Estado replicado da troca, aplicado a partir dos pacotes do host. Toda decisão que a UI
 * precisa (o que está aberto, quanto falta para travar, o que mudou, o que falta para o
 * aceite ser válido) sai daqui — a HUD só desenha.
 */
public final class TradeModel {

    /** Por quanto tempo uma linha alterada fica piscando. */
    public static final long BLINK_MS = 3_000L;

    /** Convite que ainda não foi respondido. */
    public TradePackets.TradeRequest incoming;
    /**
     * Deadline on the client clock. update drops the invite once now passes it.
     */
    public long incomingUntil;

    /** Convite mandado e a quem, enquanto o outro não responde. */
    public String waitingFor;
    /**
     * update keeps waitingFor for one second past this deadline.
     */
    public long waitingUntil;

    /** Troca aberta neste cliente; null = nenhuma. */
    public TradePackets.TradeState state;
    /** Momento (do clique/relógio do cliente) em que o estado chegou, para contar o lock. */
    public long stateAt;

    /**
     * Item id mapped to the client time until which that line blinks. update prunes expired
     * entries, and a close clears the whole map.
     */
    public final Map<Integer, Long> blink = new HashMap<>();
    public long goldBlinkUntil;

    /** Mensagem transitória para a conversa. */
    public String toast;
    public long toastUntil;
    public boolean toastGood;

    private final Consumer<Object> sender;

    public TradeModel(Consumer<Object> sender) {
        this.sender = sender;
    }

    public boolean open() { return state != null; }

    // --- aplicação de pacotes -------------------------------------------------

    public boolean apply(Object packet, long now) {
        if (packet instanceof TradePackets.TradeRequest r) {
            incoming = r;
            // A negative expiry is clamped to 0, so that invite is dropped on the first update
            // after now.
            incomingUntil = now + Math.max(0, r.expiresInMs);
            return true;
        }
        if (packet instanceof TradePackets.TradeRequestStatus s) {
            // A status without a target leaves the waiting state as it was. Only its message is
            // shown. A status with waiting false clears waitingFor.
            if (s.to != null) {
                waitingFor = s.waiting ? s.to : null;
                waitingUntil = now + Math.max(0, s.expiresInMs);
            }
            if (s.message != null && !s.message.isEmpty()) toast(s.message, false, now);
            return true;
        }
        if (packet instanceof TradePackets.TradeState s) {
            // O convite vira troca: ao abrir, limpa tanto o convite recebido quanto o enviado.
            if (state == null) { incoming = null; waitingFor = null; }
            if (s.changed != null) {
                // Example: now = 10000 makes each changed id blink until 13000. Ids repeated in a
                // later state get a fresh window.
                for (int id : s.changed) blink.put(id, now + BLINK_MS);
            }
            if (s.goldChanged) goldBlinkUntil = now + BLINK_MS;
            state = s;
            stateAt = now;
            if (s.message != null && !s.message.isEmpty()) toast(s.message, false, now);
            return true;
        }
        if (packet instanceof TradePackets.TradeClosed c) {
            state = null;
            blink.clear();
            // Reason 0 is shown as a good toast. Every other reason is shown as a bad one.
            if (c.message != null && !c.message.isEmpty()) toast(c.message, c.reason == 0, now);
            return true;
        }
        return false;
    }

    private void toast(String message, boolean good, long now) {
        toast = message;
        toastGood = good;
        toastUntil = now + 4_000L;
    }

    // --- consultas para a UI --------------------------------------------------

    /** Milissegundos até a troca travar, ou 0 quando já travou/fechada. */
    public long lockLeft(long now) {
        if (state == null) return 0L;
        // Counts from when the last state arrived, so each new state restarts the count. Example:
        // lockMs 5000, stateAt 1000, now 3500 gives 2500 left.
        return Math.max(0L, state.lockMs - (now - stateAt));
    }

    public boolean blinking(int itemId, long now) {
        Long until = blink.get(itemId);
        return until != null && now < until;
    }

    /** Por que o "OK" está desabilitado. */
    public enum Problem { NONE_OPEN, NO_GOLD, NO_SPACE, EMPTY }

    /** Bloqueios de preparo, ou null quando pode aceitar. */
    public Problem problem() {
        // Checks run in this order and the first failure wins. With no problem the result is null,
        // not a Problem value.
        if (state == null) return Problem.NONE_OPEN;
        if (state.myGold > state.goldAvailable) return Problem.NO_GOLD;
        if (state.freeSlotsAfter < 0) return Problem.NO_SPACE;
        if (state.mine.isEmpty() && state.theirs.isEmpty()
                && state.myGold == 0 && state.theirGold == 0) return Problem.EMPTY;
        return null;
    }

    // --- ações do jogador -----------------------------------------------------

    private void send(byte action, String target, int slot, long amount, boolean yes) {
        TradePackets.TradeAction a = new TradePackets.TradeAction();
        a.action = action;
        a.target = target;
        a.itemId = slot;
        a.gold = amount;
        a.yes = yes;
        // Carries the version of the last applied state, or 0 when no trade is open.
        a.version = state != null ? state.version : 0;
        sender.accept(a);
    }

    public void request(String namesake) { send((byte) 0, namesake, 0, 0, false); }

    public void answer(boolean accept) {
        if (incoming == null) return;
        send((byte) 1, incoming.from, 0, 0, accept);
        // The invite is cleared after answering, so a repeated call sends nothing.
        incoming = null;
    }

    public void offer(int handSlot) { send((byte) 2, null, handSlot, 0, false); }
    public void remove(int offerIndex) { send((byte) 3, null, offerIndex, 0, false); }
    /**
     * Negative amounts go out as 0.
     */
    public void setGold(long amount) { send((byte) 4, null, 0, Math.max(0, amount), false); }
    public void accept() { send((byte) 5, null, 0, 0, false); }
    public void cancel() { send((byte) 6, null, 0, 0, false); }

    /** Expurga o que venceu — chamado do tick. */
    public void update(long now) {
        if (incoming != null && now > incomingUntil) incoming = null;
        // Gives the pending request one extra second past its deadline before it is forgotten.
        if (waitingFor != null && now > waitingUntil + 1000L) waitingFor = null;
        if (toast != null && now > toastUntil) toast = null;
        // Removing through the values view also removes the map entries.
        if (!blink.isEmpty()) blink.values().removeIf(until -> now > until);
    }
}
