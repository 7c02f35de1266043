package com.renrarel.client.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.viewport.Viewport;

/**
 * Um palco de interface com um grupo "tela" que acompanha a área visível
 * da câmera.
 */
public final class UiStage implements Disposable {

    private final Stage stage;
    /** A tela: grupo ajustado à área visível em coordenadas de mundo. */
    private final WidgetGroup screen = new WidgetGroup();
    private final Rectangle area = new Rectangle();
    private final Color keep = new Color();

    /**
     * The batch is supplied by the caller. dispose() disposes only the stage.
     */
    public UiStage(Viewport viewport, com.badlogic.gdx.graphics.g2d.Batch batch) {
        this.stage = new Stage(viewport, batch);
        screen.setName("tela");
        // só os filhos recebem toque
        screen.setTouchable(Touchable.childrenOnly);
        LayoutAudit.layer(screen);
        stage.addActor(screen);
    }

    public Stage stage() {
        return stage;
    }

    /** A tela onde os HUDs moram. */
    public WidgetGroup screen() {
        return screen;
    }

    /** A área visível pela câmera, em coordenadas de mundo. */
    public Rectangle area() {
        return UiArea.visible(stage.getViewport(), area);
    }

    /** Vazio quando a tela não tem filhos e é o único ator da raiz. */
    public boolean isEmpty() {
        // The root's only child must be the screen. Any actor added straight to the stage root
        // makes the stage non-empty.
        return screen.getChildren().size == 0 && stage.getRoot().getChildren().size == 1;
    }

    /** Leva a tela à área visível, age, atualiza o retorno visual de toque e
     *  desenha, preservando o estado do batch. */
    public void actAndDraw(float delta) {
        if (isEmpty()) return;
        Batch batch = stage.getBatch();
        Rectangle a = area();
        // The screen follows the camera every frame, so HUDs stay fixed on screen while the camera
        // moves.
        if (screen.getX() != a.x || screen.getY() != a.y
                || screen.getWidth() != a.width || screen.getHeight() != a.height) {
            screen.setBounds(a.x, a.y, a.width, a.height);
        }
        stage.act(delta);
        PressFeedback.update(stage, delta);
        // Stage.draw begins and ends the batch itself, so an open batch is closed first and
        // reopened after. The batch colour is saved around the draw and put back.
        boolean drawing = batch.isDrawing();
        if (drawing) batch.end();
        keep.set(batch.getColor());
        // Switches the GL viewport to this stage's viewport before drawing.
        stage.getViewport().apply();
        stage.draw();
        batch.setColor(keep);
        if (drawing) batch.begin();
    }

    @Override
    public void dispose() {
        stage.dispose();
    }
}
