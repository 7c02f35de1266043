package com.renrarel.client.screens;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.renrarel.client.i18n.T;
import com.renrarel.shared.NetworkHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Caixa de entrada modal com as novidades de badges recebidas do servidor.
 * Espera o mundo inicial acabar de carregar e um curto intervalo antes de
 * abrir. No máximo quatro entradas aparecem como cartões; o resto fica numa
 * contagem de "X mais". Ao fechar, o servidor é avisado de que as entradas
 * até à mais recente foram vistas.
 */
public final class InboxModal implements UiModal {

    private static final int MAX_CARDS = 4;
    private static final float OPEN_DELAY = 1.2f;

    private final MainGameScreen screen;
    private final List<NetworkHelper.InboxEntry> entries = new ArrayList<>();
    private final List<String> dates = new ArrayList<>();
    private InboxWindow window;
    private boolean away;
    private boolean open;
    private float time;
    private float wait = OPEN_DELAY;

    public InboxModal(MainGameScreen screen) {
        this.screen = screen;
    }

    /** Guarda as entradas de um pacote de caixa de entrada; devolve true se o pacote era desse tipo. */
    boolean onPacket(Object o) {
        if (!(o instanceof NetworkHelper.InboxPacket)) return false;
        NetworkHelper.InboxPacket p = (NetworkHelper.InboxPacket) o;
        if (p.entries != null && !p.entries.isEmpty()) {
            // The first packet into a closed, empty inbox sets the flag. Later packets can only
            // clear it, so a single non-away packet turns the whole batch into the "now" variant.
            if (!open && entries.isEmpty()) away = p.away;
            else away &= p.away;
            // A new formatter is made for each packet. It formats in the JVM's default time zone.
            java.text.SimpleDateFormat sdf =
                    new java.text.SimpleDateFormat("dd/MM/yyyy HH:mm", java.util.Locale.US);
            for (NetworkHelper.InboxEntry e : p.entries) {
                entries.add(e);
                // The dates list stays index-aligned with entries; buildWindow reads dates.get(i)
                // for entries.get(i).
                dates.add(sdf.format(new java.util.Date(e.createdAt)));
            }
            // Entradas que não são de ausência abrem mais depressa.
            if (!p.away) wait = Math.min(wait, 0.3f);
            if (open) {
                if (window != null) window.remove();
                window = null;
                buildWindow();
            }
        }
        return true;
    }

    /** Chamado a cada frame: com entradas pendentes, espera o mundo carregado, nenhum
     * outro modal nem chat aberto e o fim da espera, e depois abre. */
    void maybeOpen(float dt) {
        if (open || entries.isEmpty() || !screen.isInitialWorldLoaded
                || screen.charInfo == null || !screen.charInfo.vocationChosen) return;
        long readyAt = screen.loadingController.entryDoneAt();
        // A readyAt of 0 counts as not loaded yet, so opening waits until the entry time is known
        // and has passed.
        if (readyAt == 0L || System.currentTimeMillis() < readyAt
                || screen.modalManager.hasActiveModal() || screen.isChatOpen) return;
        // The countdown only runs on frames where every condition above holds; otherwise it pauses
        // and keeps its value.
        wait -= dt;
        if (wait > 0) return;
        screen.modalManager.open(this);
    }

    @Override
    public String getId() {
        return "InboxModal";
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public void open() {
        open = true;
        time = 0;
        buildWindow();
    }

    @Override
    public void close() {
        // Closing twice would send a second seen packet, so a repeated close does nothing.
        if (!open) return;
        open = false;
        if (window != null) {
            window.remove();
            window = null;
        }
        long seenUpTo = 0;
        // This takes the largest createdAt rather than the last entry's, so arrival order does not
        // matter. It stays 0 when there are no entries.
        for (NetworkHelper.InboxEntry e : entries) seenUpTo = Math.max(seenUpTo, e.createdAt);
        // Informa o servidor de que as entradas até à mais recente foram vistas.
        NetworkHelper.BadgeRequestPacket seen = new NetworkHelper.BadgeRequestPacket();
        seen.action = 1;
        seen.seenUpTo = seenUpTo;
        screen.sendToServer(seen);
        entries.clear();
        dates.clear();
        // Resetting the delay gives the next batch the full wait again, unless a non-away packet
        // shortens it.
        wait = OPEN_DELAY;
    }

    @Override
    public void update(float delta) {
        time += delta;
    }

    private int shown() {
        return Math.min(MAX_CARDS, entries.size());
    }

    private void buildWindow() {
        if (screen.uiStage == null) return;
        List<InboxWindow.Card> cards = new ArrayList<>();
        // For example, 7 entries give 4 cards, and the "more" line reports the other 3.
        for (int i = 0; i < shown(); i++) {
            NetworkHelper.InboxEntry e = entries.get(i);
            boolean lost = "BADGE_LOST".equals(e.kind);
            // An entry with badgeId 0 or less gets no icon; its card keeps an empty icon slot.
            TextureRegion icon = e.badgeId > 0
                    ? screen.game().getItemTexture("ui/badges/" + e.badgeId + ".png") : null;
            cards.add(new InboxWindow.Card(e.title, e.text, dates.get(i),
                    icon != null ? new TextureRegionDrawable(icon) : null, lost));
        }
        String more = entries.size() > MAX_CARDS
                ? T.f("inbox.more", entries.size() - MAX_CARDS) : null;
        window = new InboxWindow(T.t(away ? "inbox.away_title" : "inbox.now_title"),
                subtitle(away), cards, more, T.t("inbox.ok"),
                () -> screen.modalManager.close(this));
        screen.uiStage.screen().addActor(window);
    }

    static String subtitle(boolean away) {
        if (away) return T.t("inbox.away_sub");
        return T.f("inbox.now_sub", T.t("nav.stats")
                + " > " + T.t("title.achievements")
                + " > " + T.t("badge.tab"));
    }

    @Override
    public boolean handleClick(com.badlogic.gdx.math.Vector3 mouse) {
        // Enquanto aberta, o mundo não recebe cliques.
        return open;
    }

    @Override
    public boolean keyDown(int keycode) {
        if (!open) return false;
        if (keycode == com.badlogic.gdx.Input.Keys.ESCAPE
                || keycode == com.badlogic.gdx.Input.Keys.ENTER) screen.modalManager.close(this);
        return true;    // enquanto aberta, consome todas as teclas
    }

    @Override
    public boolean handleBack() {
        if (!open) return false;
        screen.modalManager.close(this);
        return true;
    }

    @Override
    public void render(com.badlogic.gdx.graphics.g2d.SpriteBatch batch) {
        // A janela é desenhada pelo Stage do scene2d.
    }
}
