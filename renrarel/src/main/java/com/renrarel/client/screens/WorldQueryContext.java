/*
 * Read-only accessors through which screen controls reach the shared sprite batch, HUD shader,
 * sound service, and player and world state, without depending on the class that implements them.
 * Implementations supply per-element colours through elementColor.
 */
package com.renrarel.client.screens;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

/** World and client state that screen controls can query. */
public interface WorldQueryContext {
    SpriteBatch getBatch();
    ShaderProgram getHudShader();
    SoundFeedbackService getSoundService();

    String getPlayerName();
    int getPlayerTileX();
    int getPlayerTileY();
    int getPlayerFloor();
    float getVisualX();
    float getVisualY();
    int getPlayerLevel();
    int getPlayerMaxHp();
    String getPlayerClass();
    int getPvpState();
    boolean isInSafeZone();
    int getSelectedMobId();
    int getSfxLevel();
    float getWorldScale();
    float getDigitWorldScale();

    Color elementColor(String element);
}
