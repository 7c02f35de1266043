package com.renrarel.client;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Music;
import com.renrarel.client.assets.AssetIndex;
import com.renrarel.client.assets.AssetStore;

import java.util.HashSet;
import java.util.Set;

/**
 * Trilha contínua do jogo, independente da cena aberta. Uma faixa por vez; a troca entre faixas
 * é uma transição em fade: a nova sobe enquanto a anterior desce.
 */
public final class GameMusic {

    /**
     * The default track is the main song. trackScale compares against this exact string, so only
     * this path plays at full level.
     */
    private static final String DEFAULT = "sonds/background-music2.mp3";

    // A faixa padrão é a canção principal; as demais entram mais baixas. A troca é uma TRANSIÇÃO,
    // não um corte — a nova sobe em fade-in enquanto a anterior desce em fade-out.
    private static final float SCENE_VOLUME = 0.55f; // demais faixas em relação à canção principal
    /**
     * update advances both fades by dt / FADE. At 60 fps each frame moves about 0.0067, so a full
     * crossfade takes 2.5 seconds.
     */
    private static final float FADE = 2.5f;           // segundos de fade nas trocas entre canções

    private final Preferences prefs;
    // faixa atual e a anterior (em fade-out durante uma troca)
    private Music music, fadingOut;
    private String path;
    // progresso dos fades (0..1) e o nível em que a faixa anterior tocava
    private float fadeIn = 1f, fadeOut, fadeOutScale = 1f;
    // faixas que falharam ao carregar no modo em memória: não se tenta carregá-las de novo
    private final Set<String> failed = new HashSet<>();

    public GameMusic(Preferences prefs) {
        this.prefs = prefs;
    }

    public void play() {
        playTrack(DEFAULT);
    }

    /** Retoma a faixa atual se ela estiver parada. */
    public void resume() {
        if (music != null) {
            if (!music.isPlaying()) {
                try {
                    apply();
                    music.play();
                } catch (Exception ignored) { /* falha de áudio: segue sem música */ }
            }
        } else if (path != null) {
            playTrack(path);
        }
    }

    /** Toca a trilha de uma cena; {@code null} é ignorado. */
    public void playScene(String path) {
        if (path != null) {
            playTrack(path);
        }
    }

    /**
     * Troca para a faixa pedida. A faixa anterior desce em fade-out enquanto a nova sobe, ambas
     * avançadas por {@link #update(float)}.
     */
    private void playTrack(String path) {
        // Asking for the track that is already current never restarts it or crossfades. It is only
        // resumed if it is stopped.
        if (path.equals(this.path)) {
            if (music != null && !music.isPlaying()) {
                apply();
                music.play();
            }
            return;
        }
        // A path in failed is skipped silently. Entries are only added in in-memory mode, so
        // otherwise a missing track is tried again on every request.
        if (failed.contains(path)) {
            return;
        }
        Music next = load(path);
        if (next == null) {
            // no modo em memória a falha é lembrada para não tentar de novo
            if (AssetStore.inMemory()) {
                failed.add(path);
            }
            return;
        }
        // Only one fading voice is kept. A previous track that is still fading is cut and disposed
        // before the current one takes its place.
        if (fadingOut != null) {
            fadingOut.stop();
            fadingOut.dispose();
        }
        fadingOut = music;                       // a atual vai se dissolver
        // This must read this.path before it is overwritten below, so the outgoing track keeps its
        // own level while it fades.
        fadeOutScale = trackScale(this.path);    // e em que nível ela estava
        fadeOut = fadingOut != null ? 1f : 0f;   // nada a dissolver: sem fade-out
        music = next;
        this.path = path;
        fadeIn = fadingOut != null ? 0f : 1f;    // com troca, sobe do silêncio; sem troca, entra cheia
        apply();
        music.play();
    }

    /**
     * Avança a transição entre as trilhas: a nova sobe e a anterior desce. A anterior só é parada
     * e descartada quando chega em 0.
     */
    public void update(float dt) {
        // Once the new track is at full level and no old track remains, there is nothing to
        // advance and the volume is not reapplied every frame.
        if (fadeIn >= 1f && fadingOut == null) {
            return;
        }
        float step = dt / FADE;
        fadeIn = Math.min(1f, fadeIn + step);
        // fadeOut can drop below zero on the last step, which is why apply clamps it with
        // Math.max.
        if (fadingOut != null && (fadeOut -= step) <= 0f) {
            fadingOut.stop();
            fadingOut.dispose();
            fadingOut = null;
        }
        apply();
    }

    /** Coloca o volume de cada voz segundo seu nível e o avanço do fade. */
    public void apply() {
        if (music != null) {
            // Example: level 3, a scene track, halfway through the fade gives 0.3375 * 0.55 * 0.5
            // ≈ 0.093.
            music.setVolume(volume() * trackScale(path) * fadeIn);
        }
        if (fadingOut != null) {
            fadingOut.setVolume(volume() * fadeOutScale * Math.max(0f, fadeOut));
        }
    }

    /** Volume final segundo o nível configurado em {@code configMusicVol} e {@code muted}. */
    public float volume() {
        if (prefs.getBoolean("muted", false)) {
            return 0f;
        }
        // nível configurado, limitado de 0 (mudo) a 4
        int levelIdx = Math.max(0, Math.min(4, prefs.getInteger("configMusicVol", 3)));
        // The level maps linearly to at most 0.45. Level 3 (the default when unset) gives 0.3375,
        // and level 0 gives silence.
        return 0.45f * levelIdx / 4f;
    }

    /** Quanto cada faixa entra: a padrão toca em cheio; as demais, abaixo. */
    private static float trackScale(String path) {
        return DEFAULT.equals(path) ? 1f : SCENE_VOLUME;
    }

    private static Music load(String path) {
        try {
            // Without an audio backend, or when the asset index lacks the path, this returns null
            // and the caller may record the failure.
            if (Gdx.audio == null || !AssetIndex.exists(path)) {
                if (Gdx.app != null) {
                    Gdx.app.error("MUSIC", "Música não encontrada: " + path);
                }
                return null;
            }
            Music m = Gdx.audio.newMusic(AssetStore.audioFile(path));
            // Tracks loop, so a track keeps playing until another one replaces it.
            m.setLooping(true);
            return m;
        } catch (Exception e) {
            Gdx.app.error("MUSIC", "Falha ao carregar " + path + ": " + e.getMessage());
            return null;
        }
    }

    /** Pausa as duas vozes. */
    public void pause() {
        if (music != null && music.isPlaying()) {
            try {
                music.pause();
            } catch (Exception ignored) { }
        }
        if (fadingOut != null && fadingOut.isPlaying()) {
            try {
                fadingOut.pause();
            } catch (Exception ignored) { }
        }
    }

    /**
     * path is cleared as well, so a later resume() has nothing to reload.
     */
    public void dispose() {
        if (fadingOut != null) {
            fadingOut.stop();
            fadingOut.dispose();
            fadingOut = null;
        }
        if (music != null) {
            music.stop();
            music.dispose();
            music = null;
        }
        path = null;
    }
}
