package com.renrarel.client.ui;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.IntMap;

/**
 * Camadas de ÂNCORA da HUD: cada painel mora no grupo da sua ponta/borda, e o deslocamento
 * desse grupo é RECALCULADO a partir do rect dado. Painel ancorado não tem posição guardada —
 * tem ponta e traço.
 *
 * <p>Não herda Group: {@link #group} devolve o grupo da âncora pedida para o chamador
 * aninhar os painéis; {@link #place} recoloca todos os grupos relativos ao rect dado.
 */
public final class AnchorLayer {

    /**
     * Every anchor group has this reference size. place moves that box against the given rect.
     */
    private final float refW, refH;
    private final IntMap<Group> groups = new IntMap<>();

    public AnchorLayer(float refW, float refH) {
        this.refW = refW;
        this.refH = refH;
    }

    /** Grupo da âncora (criado sob demanda e adicionado a {@code addTo}). */
    public Group group(int anchor, Group addTo) {
        Group g = groups.get(anchor);
        if (g == null) {
            g = new Group();
            // The name is what the audit prints for this group.
            g.setName("âncora-" + Align.toString(anchor));
            g.setSize(refW, refH);
            // The full-size group does not take touches itself, so it never blocks what lies
            // beneath. Its children still receive them.
            g.setTouchable(Touchable.childrenOnly);
            // Registered as a layer, so the audit checks the panels inside it but not the group.
            LayoutAudit.layer(g);
            groups.put(anchor, g);
            // addTo is used only on creation. Later calls return the existing group wherever it
            // lives.
            addTo.addActor(g);
        }
        return g;
    }

    /** Adiciona o ator no grupo da âncora. */
    public <T extends Actor> T anchor(T actor, int anchor, Group addTo) {
        group(anchor, addTo).addActor(actor);
        return actor;
    }

    /** Recoloca cada grupo relativo ao rect dado. */
    public void place(Rectangle w) {
        for (IntMap.Entry<Group> e : groups) {
            e.value.setPosition(offsetX(e.key, w), offsetY(e.key, w));
        }
    }

    public float offsetX(int a, Rectangle w) {
        if ((a & Align.left) != 0) return w.x;
        // Right edges line up. Example: rect x 0, width 1920, refW 1280 gives x = 640.
        if ((a & Align.right) != 0) return w.x + w.width - refW;
        // Neither left nor right means centred. A rect narrower than refW gives a negative margin.
        return w.x + (w.width - refW) / 2f;
    }

    public float offsetY(int a, Rectangle w) {
        if ((a & Align.bottom) != 0) return w.y;
        if ((a & Align.top) != 0) return w.y + w.height - refH;
        return w.y + (w.height - refH) / 2f;
    }
}
