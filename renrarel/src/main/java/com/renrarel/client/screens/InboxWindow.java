package com.renrarel.client.screens;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.renrarel.client.ui.RavionKitArt;
import com.renrarel.client.ui.UISkin;
import com.renrarel.client.ui.UiButton;
import com.renrarel.client.ui.UiDrawables;
import com.renrarel.client.ui.UiLabel;
import com.renrarel.client.ui.UiTokens;

import java.util.List;

/**
 * Janela da caixa de entrada: título, subtítulo, uma lista rolável de cartões
 * (um por entrada mostrada; as perdidas saem apagadas), uma contagem opcional
 * de entradas a mais e o botão OK.
 */
final class InboxWindow extends Table {

    /** Segundos até o botão OK aceitar cliques. */
    static final float CLICK_DELAY = 0.4f;
    /** Lado do ícone de cada cartão. */
    static final float ICON = 72f;

    /** Largura da janela. */
    static final float WINDOW_WIDTH = 640f;

    final Table panel = new Table();
    /** Lista de cartões, dentro da área rolável. */
    private final Table cardList = new Table();

    /** Altura máxima atual da área dos cartões. */
    private float cardsMax = Float.NaN;
    private final ScrollPane scroll;
    /** Célula do painel que limita a altura da área rolável. */
    private final Cell<ScrollPane> cardsCell;

    /** O botão OK; só aceita cliques após {@link #CLICK_DELAY}. */
    final UiButton ok;

    InboxWindow(String title, String subtitle, List<Card> cards, String more,
                String okText, Runnable onOk) {
        setName("novidades");
        setFillParent(true);
        setTouchable(Touchable.enabled);
        // Fundo escuro semitransparente sobre o mundo.
        setBackground(UiDrawables.solid(0, 0, 0, 0.62f));
        // Consome todos os toques para que não cheguem ao mundo.
        addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent e, float x, float y, int p, int b) {
                return true;
            }
        });

        panel.setName("novidades-janela");
        panel.setBackground(RavionKitArt.panelDrawable(0.5f));
        panel.pad(24).defaults().space(12).growX();

        UiLabel titleLabel = new UiLabel(title, 22f, UiTokens.GOLD).wrapped();
        titleLabel.setAlignment(Align.center);
        panel.add(titleLabel).row();

        UiLabel subLabel = new UiLabel(subtitle, 12f, UiTokens.MUTED).wrapped();
        subLabel.setAlignment(Align.center);
        panel.add(subLabel).row();

        cardList.defaults().space(12).growX();
        for (int i = 0; i < cards.size(); i++) {
            cardList.add(card(cards.get(i), i)).row();
        }
        scroll = new ScrollPane(cardList, UISkin.getSkin());
        scroll.setName("novidades-cartões");
        scroll.setFadeScrollBars(false);
        scroll.setScrollingDisabled(true, false);
        scroll.setOverscroll(false, false);
        cardsCell = panel.add(scroll);
        cardsCell.row();

        if (more != null) {
            UiLabel moreLabel = new UiLabel(more, 11f, UiTokens.MUTED);
            moreLabel.setAlignment(Align.center);
            panel.add(moreLabel).row();
        }

        ok = new UiButton(okText, 16f, true);
        ok.setName("novidades-ok");
        // The button starts untouchable and is enabled after CLICK_DELAY. A click that lands just
        // as the window appears therefore cannot dismiss it.
        ok.setTouchable(Touchable.disabled);
        ok.addAction(Actions.sequence(Actions.delay(CLICK_DELAY), Actions.touchable(Touchable.enabled)));
        ok.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent e, float x, float y) {
                onOk.run();
            }
        });
        // fill(0, 0) cancels the fill from the panel's growX default. The button keeps its own
        // size and stays centred instead of being stretched.
        panel.add(ok).width(200).fill(0, 0).center().padTop(8);

        add(panel).width(WINDOW_WIDTH).maxWidth(WINDOW_WIDTH).pad(24);

        // The window starts fully transparent and fades in over 0.25 s.
        getColor().a = 0f;
        addAction(Actions.fadeIn(0.25f));
    }

    /** Limita a altura da área dos cartões ao espaço que sobra na janela, com um mínimo de 96. */
    @Override
    public void layout() {
        // reserved is the panel height minus what the card area currently takes. That is the card
        // list height, capped by the previous limit. Example: a 720 window, panel pref 900 and
        // card list pref 600 with no limit give reserved 300. Then wanted = 720 - 48 - 300 = 372.
        // The 48 matches the panel cell's pad(24) above and below.
        float reserved = panel.getPrefHeight() - Math.min(cardList.getPrefHeight(),
                Float.isNaN(cardsMax) ? Float.MAX_VALUE : cardsMax);
        float wanted = Math.max(96, getHeight() - 48 - reserved);
        // The panel is invalidated only when the limit actually changes. Invalidating on every
        // pass would trigger layout again each time.
        if (wanted != cardsMax) {
            cardsMax = wanted;
            cardsCell.maxHeight(wanted);
            panel.invalidate();
        }
        super.layout();
    }

    /** Cria o cartão de uma entrada: barra lateral, ícone e textos. */
    private Table card(Card card, int index) {
        Table t = new Table();
        t.setName("novidades-cartão-" + index);
        t.setBackground(UiDrawables.solid(UiTokens.SHADE));
        Image bar = new Image(UiDrawables.white());
        bar.setColor(card.lost() ? UiTokens.MUTED : UiTokens.GOLD);
        t.add(bar).width(3).growY();

        Stack icon = new Stack();
        // Without an icon, the stack stays empty but still takes ICON by ICON, so the texts line
        // up with other cards.
        if (card.icon() != null) {
            if (!card.lost()) {
                // Brilho dourado que pisca atrás do ícone.
                Image glow = new Image(UiDrawables.white());
                glow.setColor(1f, 0.82f, 0.3f, 0.18f);
                // The delay sits inside forever, so it repeats every cycle. Card 0 pulses every 2
                // s and card 3 every 2.9 s, which keeps the cards out of step.
                glow.addAction(Actions.forever(Actions.sequence(
                        Actions.delay(index * 0.3f),
                        Actions.alpha(0.30f, 1f), Actions.alpha(0.06f, 1f))));
                icon.add(glow);
            }
            Image image = new Image(card.icon());
            // Lost badges are greyed and partly transparent, matching the muted side bar.
            if (card.lost()) image.setColor(0.45f, 0.45f, 0.45f, 0.8f);
            icon.add(image);
        }
        t.add(icon).size(ICON).pad(12).padLeft(16);

        Table text = new Table();
        text.defaults().growX().left();
        // minWidth(0) deixa o título encolher e ser cortado com reticências.
        UiLabel name = new UiLabel(card.title(), 14f,
                card.lost() ? Color.WHITE : UiTokens.GOLD).ellipsis();
        text.add(name).minWidth(0).row();
        text.add(new UiLabel(card.text(), 11f, UiTokens.MUTED).wrapped()).padTop(4).row();
        UiLabel date = new UiLabel(card.date(), 9f, UiTokens.MUTED);
        date.setAlignment(Align.right);
        text.add(date).padTop(4);
        t.add(text).grow().pad(12).padLeft(0);
        return t;
    }

    /** Conteúdo de um cartão. */
    record Card(String title, String text, String date,
                com.badlogic.gdx.scenes.scene2d.utils.Drawable icon, boolean lost) {
    }
}
