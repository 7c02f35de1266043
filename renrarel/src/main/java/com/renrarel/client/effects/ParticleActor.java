/*
 * Puts a ParticleEngine25D into a Scene2D stage: act steps the engine each frame, draw renders its
 * ground layer before its air layer, and dispose frees the engine.
 */
package com.renrarel.client.effects;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.utils.Disposable;

/**
 * Scene2D wrapper around ParticleEngine25D.
 */
public final class ParticleActor extends Actor implements Disposable {
    private final ParticleEngine25D engine = new ParticleEngine25D();

    public ParticleActor() {
        // Disabled so Scene2D hit detection skips it and input reaches the actors below.
        setTouchable(Touchable.disabled);
    }

    public ParticleEngine25D engine() {
        return engine;
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        engine.update(delta, 0, 0);
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        // Skips drawing when there are no particles; afterwards the color is reset to white so
        // actors drawn later are not tinted.
        if (engine.count() == 0) return;
        engine.drawGround(batch);
        engine.drawAir(batch);
        batch.setColor(Color.WHITE);
    }

    @Override
    public void dispose() {
        engine.dispose();
    }
}
