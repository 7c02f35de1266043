package com.renrarel.client.screens;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.renrarel.client.ui.RavionKitArt;
import com.renrarel.client.ui.UiTokens;

/**
 * Rodapé do layout auth/char-select:
 *   • esquerda: fileira de ícones
 *   • direita : fileira de ícones
 *   • centro  : fileira de ações — preenchida via {@link #setCenter}
 */
final class AuthFooter extends Table {

    /** Margem lateral das fileiras de ícones. */
    static final float SIDE = 96f;
    /** Tamanho de cada ícone. */
    static final float ICON = 22f;

    private final Table left = new Table(), right = new Table();
    private final HorizontalGroup center = new HorizontalGroup();

    /** Rodapé com o drawable padrão de RavionKitArt. */
    AuthFooter() { this(RavionKitArt.footerDrawable()); }

    AuthFooter(Drawable bg) {
        setName("rodapé");
        setBackground(bg);
        // Hits pass to the icons and actions, while empty footer area takes none.
        setTouchable(Touchable.childrenOnly);
        left.setName("rodapé-esquerda");
        right.setName("rodapé-direita");
        center.align(Align.center);
        center.setName("rodapé-centro");
        // uniformX gives both side tables the same width, which keeps the center row centered on
        // the footer.
        add(left).expandX().uniformX().left().padLeft(SIDE);
        add(center).center();
        add(right).expandX().uniformX().right().padRight(SIDE);
    }

    /** Adiciona ícone na fileira da esquerda e devolve o container. */
    Container<Image> addLeft(final Image icon) { return addIcon(left, icon); }
    /** Adiciona ícone na fileira da direita e devolve o container. */
    Container<Image> addRight(final Image icon) { return addIcon(right, icon); }

    private Container<Image> addIcon(Table row, final Image icon) {
        final Container<Image> cell = new Container<Image>(icon).size(ICON);
        cell.setTouchable(Touchable.enabled); // área do ícone recebe eventos
        // The icon's color is copied before any hover so exit can restore it.
        final Color base = new Color(icon.getColor());
        cell.addListener(new InputListener() {
            // p == -1: só hover do mouse
            @Override public void enter(InputEvent e, float x, float y, int p, Actor from) {
                // Pointer -1 is a mouse move without a pressed button, so touches do not tint the
                // icon.
                if (p == -1) icon.setColor(UiTokens.KIT_GOLD);
            }
            @Override public void exit(InputEvent e, float x, float y, int p, Actor to) {
                // Moving onto the icon inside the cell still counts as inside, so the gold stays.
                if (p == -1 && (to == null || !to.isDescendantOf(cell))) icon.setColor(base);
            }
        });
        // The row cell is 44px and the icon is 22px, so the hover area is larger than the icon.
        row.add(cell).size(44f).space(8f);
        return cell;
    }

    /** Preenche a fileira central com ações, sem espaço entre elas. */
    void setCenter(Actor... actors) { setCenter(0f, actors); }

    /** Igual a {@link #setCenter(Actor...)} com espaçamento explícito entre as ações. */
    void setCenter(float gap, Actor... actors) {
        center.space(gap);
        // Earlier actions are removed, so each call replaces the row.
        center.clearChildren();
        for (Actor a : actors) center.addActor(a);
        // The center width changed, so parents must redo layout.
        invalidateHierarchy();
    }

    /** Posiciona o rodapé manualmente com altura fixa de 44px. */
    void place(Rectangle b) { setBounds(b.x, b.y, b.width, 44f); invalidateHierarchy(); }
}
