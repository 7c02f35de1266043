package com.renrarel.client.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.SnapshotArray;

import java.util.WeakHashMap;

/**
 * {@code feedback-press}: encolher + escurecer os alvos do stage enquanto estão pressionados
 * (segundo o {@link ClickListener}). Percorre a árvore a cada frame; quando o alvo é solto,
 * anima de volta ao repouso e restaura a cor original guardada no snapshot.
 */
public final class PressFeedback {

    // Transição ANIMADA, não salto no press: num clique rápido o alvo pode ser pressionado e
    // solto quase de imediato e o salto passaria despercebido. Sobe em ~50 ms e desce em ~160 ms.
    private static final float IN_SPEED = 20f;   // progresso/segundo: 0 → 1 em 50 ms
    /**
     * 1 / 6.25 = 0.16 s from full press back to rest.
     */
    private static final float OUT_SPEED = 6.25f; // 1 → 0 em 160 ms, com ease-out (rápido → repouso)

    /**
     * Weak keys, so an actor removed from the scene is not held by the animation state.
     */
    private static final WeakHashMap<Actor, float[]> state = new WeakHashMap<>();

    private PressFeedback() {
    }

    /** Um passe por frame sobre a árvore do stage. Alvos MAIORES que 60% do stage são
     *  ignorados — são painéis inteiros, não botões. */
    public static void update(Stage stage, float delta) {
        if (stage == null) return;
        float maxW = stage.getWidth() * 0.6f;
        float maxH = stage.getHeight() * 0.6f;
        walk(stage.getRoot(), delta, maxW, maxH);
    }

    private static boolean walk(Actor a, float delta, float maxW, float maxH) {
        boolean childPressed = false;
        if (a instanceof Group g) {
            SnapshotArray<Actor> kids = g.getChildren();
            // begin/end walk a snapshot, so changes to the children during the pass do not disturb
            // this loop.
            Actor[] items = kids.begin();
            int size = kids.size;
            for (int i = 0; i < size; i++) {
                // Invisible children and their subtrees are skipped.
                if (items[i].isVisible() && walk(items[i], delta, maxW, maxH)) childPressed = true;
            }
            kids.end();
        }
        ClickListener l = clickListener(a);
        boolean pressed = l != null && l.isVisualPressed();
        // Só grupos e imagens recebem o efeito.
        if (l != null && (a instanceof Group || a instanceof Image)
                && a.getWidth() <= maxW && a.getHeight() <= maxH) {
            // A pressed descendant takes the effect, and every ancestor animates back to rest.
            apply(a, pressed && !childPressed, delta); // botão folha (mais fundo) manda no pai
        }
        return childPressed || pressed;
    }

    private static ClickListener clickListener(Actor a) {
        for (EventListener l : a.getListeners()) {
            if (l instanceof ClickListener cl) return cl;
        }
        return null;
    }

    /** Estado animado: {@code [progresso 0..1, transformOn, r, g, b]} — a cor VOLTA aos poucos
     *  (ease-out). */
    private static void apply(Actor a, boolean pressed, float delta) {
        float[] s = state.get(a);
        if (s == null) {
            if (!pressed) return; // repouso sem rastro: nunca tocar o ator
            // The transform flag and colour are captured on the first press. Release restores
            // exactly these values.
            s = new float[]{0f, a instanceof Group g && g.isTransform() ? 1f : 0f,
                    a.getColor().r, a.getColor().g, a.getColor().b};
            state.put(a, s);
        }
        s[0] = pressed ? Math.min(1f, s[0] + delta * IN_SPEED) : Math.max(0f, s[0] - delta * OUT_SPEED);
        // Release uses t = s0², so it drops fast and then softens near rest.
        float t = pressed ? s[0] : s[0] * s[0]; // soltar começa rápido e amacia (ease-out)

        // Shrinks by at most 10 px or 8%. Example: 100 px gives 0.1, capped to 0.08 (scale 0.92).
        // 250 px gives 0.04.
        float zoom = Math.min(0.08f, 10f / Math.max(1f, Math.max(a.getWidth(), a.getHeight()))) * t;
        // Full press dims RGB to 78%. Alpha is never touched.
        float dim = 1f - 0.22f * t;
        // Transform stays on while animating. At rest it goes back to the captured flag.
        if (a instanceof Group g) g.setTransform(t > 0f || s[1] == 1f); // liga agora, desliga no repouso
        a.setOrigin(Align.center);
        a.setScale(1f - zoom);
        a.getColor().r = s[2] * dim;
        a.getColor().g = s[3] * dim;
        a.getColor().b = s[4] * dim;
        // Colour changes made by others during the animation are overwritten with the captured
        // colour.
        if (t <= 0f) state.remove(a); // repouso alcançado: solta o ator
    }
}
