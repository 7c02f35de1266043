package com.renrarel.client.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.viewport.Viewport;

import java.util.function.IntConsumer;

/**
 * Drag-scroll pra toque pra janelas com rolagem: um dedo arrastando rola a lista,
 * entregue em <b>passos por linha</b>.
 *
 * <p>Chame {@link #poll} uma vez por frame. Devolve {@code true} num <b>toque
 * curto</b> (sem arrasto). O arrasto NUNCA devolve true.
 *
 * <p>O arrasto não é processado no pressionamento, pra gesto só de CLIQUE (botão/aba) não
 * quicar a lista: só passa a rolar depois de mover além de uma margem pequena.
 */
final class DragScroll {
    /** Unidades de viewport de arrasto pra disparar um passo. */
    private static final float STEP = 44f;
    /** Margem (unidades de viewport) pra desambiguar clique de rolagem. */
    private static final float SLOP = 14f;

    private final Vector3 tmp = new Vector3();

    private boolean down, dragging;
    private float startX, startY, lastY, acc;

    /**
     * @param onStep recebe +1 pra rolar pra baixo, -1 pra cima.
     *               Passar {@code null} desliga o drag.
     * @return true num toque curto (sem arrasto); com {@code onStep} null, true quando o
     *         botão acabou de ser pressionado.
     */
    boolean poll(Viewport viewport, IntConsumer onStep) {
        boolean just = Gdx.input.isButtonJustPressed(Input.Buttons.LEFT);
        // Clears any press in progress, so re-enabling does not resume a stale drag.
        if (onStep == null) { down = false; dragging = false; return just; }
        viewport.unproject(tmp.set(Gdx.input.getX(), Gdx.input.getY(), 0f));

        if (just) {
            down = true; dragging = false;
            startX = tmp.x; startY = tmp.y; lastY = tmp.y; acc = 0f;
            // A press never counts as a tap. Only the release can.
            return false;
        }
        if (!down) return false;
        if (Gdx.input.isTouched()) {
            // The threshold uses the sum of the x and y distances, so it must exceed 14 units.
            if (!dragging && (Math.abs(tmp.x - startX) + Math.abs(tmp.y - startY)) > SLOP) {
                // Resetting lastY means movement inside the slop never counts toward a step.
                dragging = true; lastY = tmp.y;
            }
            if (dragging) {
                acc += tmp.y - lastY;
                // Puxar pra CIMA (dy>0) rola pra baixo — como conteúdo de celular.
                while (acc >= STEP)  { onStep.accept(+1); acc -= STEP; }
                while (acc <= -STEP) { onStep.accept(-1); acc += STEP; }
            }
            lastY = tmp.y;
            return false;
        }
        // Soltou: toque curto = sem arrasto → true; soltou após arrastar → false.
        down = false;
        // A release after a drag returns false, so a scroll gesture never clicks.
        boolean tap = !dragging;
        dragging = false;
        return tap;
    }
}
