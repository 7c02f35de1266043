package com.renrarel.client.ui;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.viewport.Viewport;

/**
 * A área onde a interface pode ser colocada: o retângulo do mundo visível,
 * centrado na câmera do viewport.
 */
public final class UiArea {

    private UiArea() {}

    /** Preenche {@code out} com o retângulo visível pela câmera do viewport. */
    public static Rectangle visible(Viewport viewport, Rectangle out) {
        Camera camera = viewport.getCamera();
        float w = viewport.getWorldWidth(), h = viewport.getWorldHeight();
        // Camera at (400, 300) with an 800x600 world gives (0, 0, 800, 600). Camera zoom is not
        // applied.
        return out.set(camera.position.x - w / 2f, camera.position.y - h / 2f, w, h);
    }
}
