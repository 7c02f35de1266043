package com.renrarel.client.ui;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.Widget;
import com.badlogic.gdx.scenes.scene2d.utils.Layout;

/**
 * Columna centrada en el borde superior del stage: capa transparente a pantalla completa en la
 * que cada fila presente deja 8px por debajo y las ausentes no reservan altura.
 */
public final class TopCenterStack extends Table {

    /** Una altura que se consulta en cada act. */
    public interface Height { float get(); }

    /** Hueco de ancho fijo cuya altura sigue a un Height; sin altura no ocupa sitio. */
    public static final class Slot extends Widget {
        private final Height height;
        private final float width;
        /**
         * -1 never equals a clamped height, so the first act always invalidates.
         */
        private float last = -1;
        private final Vector2 tmp = new Vector2();
        public Slot(String name, float width, Height height) {
            this.width = width;
            this.height = height;
            setName(name);
            setTouchable(Touchable.disabled); // la fila solo reserva sitio, no recibe clics
        }
        @Override public void act(float delta) {
            super.act(delta);
            // Negative heights count as 0.
            float h = Math.max(0, height.get());
            if (h != last) {
                last = h;
                // Parents must re-measure, otherwise the table keeps the old row size.
                invalidateHierarchy();
            }
        }
        /**
         * A row with no height also takes no width.
         */
        @Override public float getPrefWidth() { return last > 0 ? width : 0; }
        @Override public float getPrefHeight() { return Math.max(0, last); }

        /** Borde superior de la fila en coordenadas de stage; NaN sin stage o sin altura. */
        public float stageTop() {
            if (getStage() == null || last <= 0) return Float.NaN;
            // Local (0, height) is the top-left; stage y grows upward.
            return localToStageCoordinates(tmp.set(0, getHeight())).y;
        }
    }

    /** Contenedor que mide 0 mientras el o su contenido estan ocultos, para no reservar sitio. */
    public static class Collapse<T extends Actor> extends Container<T> {
        public Collapse(T actor) {
            super(actor);
        }
        private boolean shown() {
            // Collapses if the container is hidden, the actor is null, or the actor is hidden.
            return isVisible() && getActor() != null && getActor().isVisible();
        }
        @Override public float getPrefHeight() { return shown() ? super.getPrefHeight() : 0; }
        @Override public float getPrefWidth() { return shown() ? super.getPrefWidth() : 0; }
        @Override public float getMinHeight() { return shown() ? super.getMinHeight() : 0; }
        @Override public float getMinWidth() { return shown() ? super.getMinWidth() : 0; }
    }

    public TopCenterStack(float topPad) {
        setName("alto-centro");
        setFillParent(true);
        setTouchable(Touchable.childrenOnly); // las filas clicables; la transparencia no captura
        // Rows start at the top of the stage, topPad below it.
        top().padTop(topPad);
        defaults().center();
        LayoutAudit.layer(this);
    }

    /**
     * One actor per row, so added actors stack vertically.
     */
    public <T extends Actor> Cell<T> push(T actor) {
        Cell<T> cell = add(actor);
        row();
        return cell;
    }

    /** Antes de cada layout fija 8px bajo cada fila presente (visible y con altura) y 0 bajo las
     *  ausentes. */
    @Override public void layout() {
        boolean changed = false;
        for (Cell<?> cell : getCells()) {
            Actor a = cell.getActor();
            // Non-null, visible and with positive preferred height.
            boolean present = a != null && a.isVisible() && prefHeightOf(a) > 0;
            float want = present ? 8f : 0f;
            // Invalidates only when a pad changes, not on every layout.
            if (cell.getPadBottom() != want) {
                cell.padBottom(want);
                changed = true;
            }
        }
        // Marks sizes stale, so super.layout measures with the new pads.
        if (changed) invalidate();
        super.layout();
    }

    private static float prefHeightOf(Actor a) {
        // Actors without Layout count their current height.
        return a instanceof Layout l ? l.getPrefHeight() : a.getHeight();
    }
}
