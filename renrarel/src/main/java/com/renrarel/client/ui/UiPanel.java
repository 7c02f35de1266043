package com.renrarel.client.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;

/**
 * O painel de widgets: cabeçalho (título ouro + fechar), corpo com rolagem
 * vertical opcional e rodapé opcional. Vazio tem um padrão canônico
 * ({@link #emptyState}).
 */
public class UiPanel extends Table {

    private final Table header = new Table();
    private final Table body = new Table();
    private final Table footer = new Table();
    private final UiLabel title;
    private UiButton close;
    private ScrollPane scroll;
    private final Cell<?> bodyCell;
    private final Cell<Table> footerCell;

    /** Lado do botão de fechar. */
    public static final float CLOSE = 32f;

    /**
     * A null onClose means no close button, and closeButton() then returns null. A null title
     * shows as empty text.
     */
    public UiPanel(String titleText, Runnable onClose) {
        setName("painel");
        setBackground(RavionKitArt.panelDrawable(7f / 14f));
        pad(16f).padTop(12f);
        defaults().growX();
        header.setName("painel-cabeçalho");

        // minWidth(0) with ellipsis lets a long title shrink rather than push the close button out
        // of the header.
        title = new UiLabel(titleText == null ? "" : titleText, 16f,
                UiTokens.GOLD).ellipsis();
        title.setName("painel-título");
        header.add(title).growX().minWidth(0).left();

        if (onClose != null) {
            close = new UiButton("X", 14f, false);
            close.setName("painel-fechar");
            close.addListener(new ClickListener() {
                @Override public void clicked(InputEvent e, float x, float y) { onClose.run(); }
            });
            // o quadrado canônico, mas nunca abaixo do toque mínimo
            float cs = Math.max(CLOSE, UiTokens.touchMinNow());
            // This gives 32 on PC and 44 on mobile.
            header.add(close).size(cs).padLeft(8f).right();
        }
        add(header).row();

        Image div = new Image(UiDrawables.white());
        div.setColor(1f, 1f, 1f, 0.12f);
        // decoração, não widget: fica fora da auditoria de layout
        LayoutAudit.ignore(div);
        add(div).height(2f).padTop(8f).padBottom(12f).row();

        body.setName("painel-corpo");
        body.top().left().defaults().space(8f).left();
        // The cell is kept so scrolling() can swap the body for its ScrollPane in the same place.
        bodyCell = add(body).grow();
        bodyCell.row();

        footer.setName("painel-rodapé");
        footer.right().defaults().space(8f);
        // The cell is kept so layout can drop the top padding while the footer is empty.
        footerCell = add(footer).padTop(12f);
        footerCell.row();
    }

    public UiLabel title() { return title; }

    public UiButton closeButton() { return close; }

    public Table header() { return header; }

    public Table body() { return body; }

    public Table footer() { return footer; }

    /** Põe o corpo numa rolagem vertical. Idempotente: chamar de novo não
     *  envolve a rolagem outra vez. */
    public UiPanel scrolling() {
        if (scroll != null) return this;
        scroll = new ScrollPane(body, UISkin.getSkin());
        scroll.setName("painel-rolagem");
        scroll.setFadeScrollBars(false);
        // Horizontal scrolling is off, so the body's width follows the panel and only vertical
        // scrolling remains.
        scroll.setScrollingDisabled(true, false);
        // sem elástico além da borda
        scroll.setOverscroll(false, false);
        bodyCell.setActor(scroll);
        return this;
    }

    /** A rolagem do corpo quando {@link #scrolling()} foi pedido; senão null. */
    public ScrollPane scroll() { return scroll; }

    /** Substitui o conteúdo do corpo pelo vazio canônico, centralizado. */
    public UiPanel emptyState(String text, String hint) {
        // The body keeps center alignment after this, including for content added later.
        body.clearChildren();
        body.center();
        Table slot = emptyStateTable(text, hint);
        body.add(slot).growX().center();
        return this;
    }

    /** A mensagem canônica de vazio (texto e dica opcional, centralizados). */
    public static Table emptyStateTable(String text, String hint) {
        Table slot = new Table();
        slot.setName("vazio");
        slot.defaults().growX().center();
        UiLabel m = new UiLabel(text, 14f, UiTokens.TEXT).wrapped().align(Align.center);
        m.setName("vazio-texto");
        slot.add(m).row();
        // An empty hint is treated the same as no hint.
        if (hint != null && !hint.isEmpty()) {
            UiLabel h = new UiLabel(hint, 12f, UiTokens.MUTED).wrapped().align(Align.center);
            h.setName("vazio-dica");
            slot.add(h).padTop(8f).row();
        }
        return slot;
    }

    @Override
    public void layout() {
        // rodapé vazio não ocupa espaçamento
        boolean hasFooter = footer.hasChildren();
        // This is recomputed on every layout, so adding footer children later restores the 12 once
        // the hierarchy is invalidated.
        footerCell.padTop(hasFooter ? 12f : 0f);
        super.layout();
    }
}
