/*
 * Keeps named Sound effects and plays them under three policies. Plain playback adds random pitch
 * and volume variation. UI sounds play at most once per 80 ms per name. Positional sounds are
 * dropped beyond SFX_MAX_DIST, limited across all names per 250 ms window, and attenuated and
 * panned by their offset from a listener point. Every path scales volume by count divided by
 * SFX_MAX_PER_WINDOW.
 */
package com.renrarel.client.screens;

import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.math.MathUtils;

import java.util.HashMap;
import java.util.Map;

public final class SoundFeedbackService {

    /**
     * Distance limit in the units of the lpx/capX coordinates; sounds farther away are not played.
     */
    public static final float SFX_MAX_DIST = 14f;
    private static final int SFX_MAX_PER_WINDOW = 4;

    public static final float SFX_VOLUME = 0.85f;

    /**
     * Each call draws a fresh factor in [0.9, 1.1], so repeated plays of the same sound differ
     * slightly.
     */
    public static float sfxPitch() {
        return MathUtils.random(0.9f, 1.1f);
    }

    public static float sfxVolVar() {
        return MathUtils.random(0.9f, 1.1f);
    }

    private final Map<String, Sound> sfxByName = new HashMap<>();
    /**
     * Last play time in milliseconds for each UI sound name, used by playUiSfx.
     */
    private final Map<String, Long> uiSfxLast = new HashMap<>();
    private long sfxWindowStart = 0;
    private int sfxInWindow = 0;

    public void register(String name, Sound sound) {
        if (name != null && sound != null) sfxByName.put(name, sound);
    }

    public void registerAll(Map<String, Sound> sounds) {
        if (sounds != null) sfxByName.putAll(sounds);
    }

    public Sound get(String name) {
        return name == null ? null : sfxByName.get(name);
    }

    public void playSfx(Sound sound, int count) {
        if (sound == null || count <= 0) return;
        // Example: count 2 gives 0.85 * 2 / 4 = 0.425 before the random factor.
        sound.play((SFX_VOLUME * count / SFX_MAX_PER_WINDOW) * sfxVolVar(), sfxPitch(), 0f);
    }

    public void playSfx(String name, int count) {
        Sound s = get(name);
        if (s != null) playSfx(s, count);
    }

    public void playUiSfx(String name, int count) {
        Sound s = get(name);
        if (s == null || count <= 0) return;
        long now = System.currentTimeMillis();
        Long last = uiSfxLast.get(name);
        // The time is recorded only when the sound actually plays, so a steady stream of calls
        // still plays once per 80 ms.
        if (last == null || now - last >= 80) {
            uiSfxLast.put(name, now);
            s.play(SFX_VOLUME * count / SFX_MAX_PER_WINDOW);
        }
    }

    public void playSfxAt(String name, float lpx, float lpy,
                          float capX, float capY, int count) {
        Sound s = get(name);
        if (s == null || count <= 0) return;
        float dx = lpx - capX, dy = lpy - capY;
        float dist = (float) Math.sqrt(dx * dx + dy * dy);
        if (dist > SFX_MAX_DIST) return;
        long now = System.currentTimeMillis();
        // At most SFX_MAX_PER_WINDOW positional sounds per 250 ms.
        if (now - sfxWindowStart > 250) {
            sfxWindowStart = now;
            sfxInWindow = 0;
        }
        // The fifth and later calls in a window return here. The counter keeps rising until the
        // next window resets it.
        if (sfxInWindow++ >= SFX_MAX_PER_WINDOW) return;
        // Example: count 4 at distance 7 gives 0.85 * (1 - 7/15), about 0.45, times the random
        // factor. A dx of 4 pans to 0.5, and a dx of 8 or more pans fully to one side.
        float vol = (SFX_VOLUME * count / SFX_MAX_PER_WINDOW) * (1f - dist / (SFX_MAX_DIST + 1f)) * sfxVolVar();
        float pan = Math.max(-1f, Math.min(1f, dx / 8f));
        s.play(Math.min(1f, vol), sfxPitch(), pan);
    }

    public void dispose() {
        // Every registered sound is disposed and the maps are emptied, so get returns null until
        // sounds are registered again.
        for (Sound s : sfxByName.values()) if (s != null) s.dispose();
        sfxByName.clear();
        uiSfxLast.clear();
    }
}
