/*
 * UiModalManager keeps the last opened modal on top. Closing a lower modal through the manager, or
 * closing it on the modal itself and then calling update, leaves that top in place.
 */
package com.renrarel.client.screens;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import org.junit.Test;

import static org.junit.Assert.assertSame;

public class UiModalManagerTest {

    private static UiModal modal(String id) {
        return new UiModal() {
            // Each stub keeps its own open flag, which open and close set.
            boolean open;
            @Override public String getId() { return id; }
            @Override public boolean isOpen() { return open; }
            @Override public void open() { open = true; }
            @Override public void close() { open = false; }
            @Override public void render(SpriteBatch batch) {}
        };
    }

    @Test
    public void closingALowerModalKeepsTheTopOnTop() {
        UiModalManager m = new UiModalManager();
        UiModal a = modal("a"), b = modal("b"), c = modal("c");
        m.open(a); m.open(b); m.open(c);
        m.close(a);
        assertSame(c, m.getTopModal());
        // b is closed on the modal itself, bypassing the manager; after update, c must still be on
        // top.
        b.close();
        m.update(0f);
        assertSame(c, m.getTopModal());
    }
}
