/*
 * Keeps a stack of modals in which the last element is the top one, and routes update, render and
 * input through it. Drawing goes bottom to top, so the top modal is painted last. Clicks are tried
 * from the top down until one modal consumes them. Keys, typed characters, scroll and back reach
 * only the top modal. A modal can close itself through its own isOpen(); update() then drops it
 * from the stack on the next frame.
 */
package com.renrarel.client.screens;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;

public final class UiModalManager {

    /**
     * Ordered Array with an initial capacity of 8, so removals keep stacking order and index
     * size-1 is always the top.
     */
    private final Array<UiModal> activeModals = new Array<>(true, 8);

    /**
     * Adding is checked by identity, so reopening a modal already in the stack leaves it at its
     * old position instead of moving it to the top.
     */
    public void open(UiModal modal) {
        if (modal == null) return;
        if (!activeModals.contains(modal, true)) {
            activeModals.add(modal);
        }
        if (!modal.isOpen()) {
            modal.open();
        }
    }

    public void close(UiModal modal) {
        if (modal == null) return;
        // The modal is closed before it is removed, so close() runs even if it was never in the
        // stack.
        modal.close();
        activeModals.removeValue(modal, true);
    }

    public void closeTop() {
        if (activeModals.size > 0) {
            // Pops without checking isOpen(), so a modal that already closed itself is closed
            // again here.
            UiModal modal = activeModals.pop();
            modal.close();
        }
    }

    public void closeAll() {
        while (activeModals.size > 0) {
            UiModal modal = activeModals.pop();
            modal.close();
        }
    }

    public boolean hasActiveModal() {
        return activeModals.size > 0;
    }

    /**
     * Returns null on an empty stack.
     */
    public UiModal getTopModal() {
        return activeModals.size > 0 ? activeModals.peek() : null;
    }

    public int getModalCount() {
        return activeModals.size;
    }

    public void update(float delta) {
        for (int i = 0; i < activeModals.size; i++) {
            UiModal modal = activeModals.get(i);
            if (!modal.isOpen()) {
                // The Array is ordered, so removeIndex shifts the later elements down into slot i.
                // The i-- makes sure that element is checked too.
                activeModals.removeIndex(i);
                i--;
                continue;
            }
            modal.update(delta);
        }
    }

    public void render(SpriteBatch batch) {
        // Front to back: modals later in the stack are drawn over earlier ones.
        for (int i = 0; i < activeModals.size; i++) {
            UiModal modal = activeModals.get(i);
            if (modal.isOpen()) {
                modal.render(batch);
            }
        }
    }

    public boolean handleClick(Vector3 mouse) {
        // Walks from the top down and stops at the first modal that consumes the click, so lower
        // modals only see clicks the upper ones ignore.
        for (int i = activeModals.size - 1; i >= 0; i--) {
            UiModal modal = activeModals.get(i);
            if (!modal.isOpen()) continue;
            if (modal.handleClick(mouse)) {
                return true;
            }
        }
        return false;
    }

    public boolean keyDown(int keycode) {
        if (activeModals.size > 0) {
            UiModal modal = activeModals.peek();
            // If the top modal has closed itself but update() has not pruned it yet, the key falls
            // through as unhandled rather than going to the modal beneath.
            if (modal.isOpen() && modal.keyDown(keycode)) {
                return true;
            }
        }
        return false;
    }

    public boolean keyTyped(char character) {
        if (activeModals.size > 0) {
            UiModal modal = activeModals.peek();
            if (modal.isOpen() && modal.keyTyped(character)) {
                return true;
            }
        }
        return false;
    }

    public boolean scrolled(float amountY, Vector3 mouse) {
        if (activeModals.size > 0) {
            UiModal modal = activeModals.peek();
            if (modal.isOpen() && modal.scrolled(amountY, mouse)) {
                return true;
            }
        }
        return false;
    }

    public boolean handleBack() {
        if (activeModals.size > 0) {
            UiModal modal = activeModals.peek();
            if (modal.isOpen() && modal.handleBack()) {
                // When the top modal consumes back, it is taken off the stack here without close()
                // being called on it.
                activeModals.removeValue(modal, true);
                return true;
            }
        }
        return false;
    }
}
