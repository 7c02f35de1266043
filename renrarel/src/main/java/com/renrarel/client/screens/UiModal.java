package com.renrarel.client.screens;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Vector3;

/**
 * Contrato de um painel sobreposto.
 *
 * <p>Tudo ganha defaults seguros (no-ops): um modal só implementa o que usa.</p>
 */
public interface UiModal {

    /** Identificador do modal. */
    String getId();

    /**
     * The default handleBack reads this to decide whether to close.
     */
    boolean isOpen();

    void open();

    /** Fecha o modal. */
    void close();

    /** Desenha o modal. */
    void render(SpriteBatch batch);

    /** Clique de mouse. Devolve true se o modal consumiu (acertou seus
     *  controles); false → o clique continua para os widgets de trás. */
    default boolean handleClick(Vector3 mouse) {
        // By default returns false, so the click reaches the widgets behind.
        return false;
    }

    /** Digitação específica do modal (campos de busca etc.). true = consumido. */
    default boolean keyTyped(char character) {
        return false;
    }

    /** Tecla especial. true = consumido. */
    default boolean keyDown(int keycode) {
        return false;
    }

    /** Scroll do mouse. true = consumido. */
    default boolean scrolled(float amount, Vector3 mouse) {
        return false;
    }

    /** Tecla de navegação genérica (Tab/Esc): por padrão fecha o modal se
     *  estiver aberto. true = consumido. */
    default boolean handleBack() {
        // A closed modal returns false so the back key reaches other handlers.
        if (isOpen()) {
            close();
            return true;
        }
        return false;
    }

    /** Tick por frame (animações/cronômetros). */
    default void update(float delta) {
    }
}
