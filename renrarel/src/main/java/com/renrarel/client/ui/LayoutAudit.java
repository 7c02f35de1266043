package com.renrarel.client.ui;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.utils.Layout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Auditoria do layout.
 *
 * <p>Cada {@linkplain #layer camada de âncora} é declarada como parede e {@link #check} recebe
 * a árvore e a área de trabalho. A varredura recursa a árvore (respeitando {@code isVisible})
 * e acusa:
 *
 * <ol>
 *   <li><b>Fora da área</b> — ator que sai da área dada (exceto camadas e o que está dentro
 *       de {@link ScrollPane});</li>
 *   <li><b>Letra pequena</b> — {@link UiLabel} abaixo do piso, e label sem quebra nem
 *       {@code ellipsis} que não cabe no próprio slot;</li>
 *   <li><b>Sobreposição</b> — irmãos visíveis que disputam a mesma faixa (exceto dentro de
 *       {@link Stack}, onde empilhar é a intenção — ainda assim cada FILHO é conferido).</li>
 * </ol>
 */
public final class LayoutAudit {

    /**
     * Half-pixel tolerance on every bounds comparison, so float rounding is not reported.
     */
    private static final float EPS = 0.5f;
    // WeakHashSet: auditar não pode vazar HUD (cena descartada não fica pendurada aqui).
    private static final Set<Actor> LAYERS = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Weak for the same reason as LAYERS.
     */
    private static final Set<Actor> IGNORED = Collections.newSetFromMap(new WeakHashMap<>());

    private LayoutAudit() {
    }

    /** Declara uma camada-parede (ignorada na varredura; filhos dela são conferidos). */
    public static <T extends Actor> T layer(T actor) {
        LAYERS.add(actor);
        return actor;
    }

    /** Exceção: ator que propositalmente foge das regras — fora da varredura inteira. */
    public static <T extends Actor> T ignore(T actor) {
        IGNORED.add(actor);
        return actor;
    }

    /** Relayout completo: força {@code validate()} em cada {@link Layout}, antes e depois dos
     *  filhos (uma passada pode devolver tamanho que só os pais resolvem). */
    public static void layoutAll(Actor a) {
        // Layouts are validated before and after their children. A child's result can change what
        // the parent resolves.
        boolean up = a instanceof Layout;
        if (up) ((Layout) a).validate();
        if (a instanceof Group g) {
            for (Actor c : g.getChildren()) layoutAll(c);
            if (up) ((Layout) a).validate();
        }
    }

    /** Roda a auditoria numa árvore, relayoutando-a antes. */
    public static List<String> check(Actor root, Rectangle work) {
        // Relayout first, so the bounds read below match the current tree.
        layoutAll(root);
        List<String> out = new ArrayList<>();
        walk(root, work, out, false);
        return out;
    }

    private static void walk(Actor a, Rectangle work, List<String> out, boolean insideScroll) {
        // An invisible or ignored actor skips its whole subtree.
        if (!a.isVisible() || IGNORED.contains(a)) return;
        Rectangle b = bounds(a);
        // Empty actors skip only the area check. Their text and children are still checked.
        boolean nonEmpty = b.width > EPS && b.height > EPS;

        // 1) área de trabalho — atores maiores que EPS (camadas excluídas)
        if (nonEmpty && !LAYERS.contains(a)
                && !insideScroll) {                    // listas roláveis excedem a área de
                                                       // propósito (viewport que poda = teto)
            if (b.x < work.x - EPS || b.y < work.y - EPS
                    || b.x + b.width > work.x + work.width + EPS
                    || b.y + b.height > work.y + work.height + EPS) {
                out.add("fora da área: " + name(a) + " " + fmt(b) + " (área " + fmt(work) + ")");
            }
        }

        // 2) letra pequena ou texto que não cabe
        if (a instanceof UiLabel u && u.effectivePx() + 0.01f < UiTokens.minTextNow()) {
            out.add("letra pequena: " + name(a) + " " + u.effectivePx()
                    + " px < " + UiTokens.minTextNow());
        }
        if (a instanceof Label lbl && !lbl.getWrap() && !hasEllipsis(lbl)
                && lbl.getPrefWidth() > lbl.getWidth() + EPS && lbl.getWidth() > 0) {
            out.add("texto não cabe: " + name(a) + " precisa de " + lbl.getPrefWidth()
                    + " e tem " + lbl.getWidth());
        }

        if (a instanceof Group g) {
            var kids = g.getChildren();
            // 3) sobreposição entre irmãos — dentro de Stack, empilhar é a intenção (cada
            //    filho ainda é conferido na recursão).
            if (!(a instanceof Stack)) {
                // Each pair of siblings is compared once, since k starts after i.
                for (int i = 0; i < kids.size; i++) {
                    Actor ca = kids.get(i);
                    if (!shown(ca)) continue;
                    Rectangle ra = bounds(ca);
                    for (int k = i + 1; k < kids.size; k++) {
                        Actor cb = kids.get(k);
                        if (!shown(cb)) continue;
                        Rectangle rb = bounds(cb);
                        // Edges that only touch give an overlap of 0 and are not reported.
                        // Example: x spans 0..100 and 90..200 give ox = 10.
                        float ox = Math.min(ra.x + ra.width, rb.x + rb.width) - Math.max(ra.x, rb.x);
                        float oy = Math.min(ra.y + ra.height, rb.y + rb.height) - Math.max(ra.y, rb.y);
                        if (ox > EPS && oy > EPS) {
                            out.add("sobreposição: " + name(ca) + " " + fmt(ra)
                                    + " x " + name(cb) + " " + fmt(rb));
                        }
                    }
                }
            }
            // Once inside a ScrollPane, every descendant is exempt from the area check.
            boolean scrolled = insideScroll || a instanceof ScrollPane;
            for (Actor c : kids) walk(c, work, out, scrolled);
        }
    }

    private static boolean shown(Actor a) {
        // Layers are left out, so the full-size anchor groups never overlap each other.
        return a.isVisible() && !IGNORED.contains(a) && !LAYERS.contains(a)
                && a.getWidth() > EPS && a.getHeight() > EPS;
    }

    private static boolean hasEllipsis(Label lbl) {
        try {
            // Reads a private field of Label. If the lookup fails, the label counts as having no
            // ellipsis and can be reported.
            Field f = Label.class.getDeclaredField("ellipsis");
            f.setAccessible(true);
            return f.get(lbl) != null;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    /** Bbox no espaço do STAGE (origem local convertida, tamanho do próprio ator). */
    public static Rectangle bounds(Actor a) {
        // The origin goes through the parent transforms, but width and height are unscaled.
        Vector2 o = a.localToStageCoordinates(new Vector2(0, 0));
        return new Rectangle(o.x, o.y, a.getWidth(), a.getHeight());
    }

    private static String name(Actor a) {
        String n = a.getName();
        return n != null ? n : (a instanceof Label l ? "Label\"" + l.getText() + "\"" : a.getClass().getSimpleName());
    }

    private static String fmt(Rectangle r) {
        return String.format(Locale.ROOT, "[%.0f,%.0f %.0fx%.0f]", r.x, r.y, r.width, r.height);
    }
}
