package com.renrarel.client.entities;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.renrarel.client.assets.AssetIndex;
import com.renrarel.client.assets.AssetStore;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Toca os sons de idle/morte dos mobs.
 *
 * Arquivos: {@code sonds/mobs/<kind>_death.wav} e {@code sonds/mobs/<kind>_idle_N.wav}.
 * O volume cai com a distância ao ouvinte e o número de sons por janela de tempo é limitado.
 */
public final class MobSounds {

    private static final float BASE_VOLUME = 0.6f;
    private static final float MAX_DIST = 12f;     // além disso: silêncio
    private static final int MAX_PER_WINDOW = 4;   // sons por janela
    private static final long WINDOW_MS = 250;
    /** Quantas variantes de idle cada mob tem ({@code _idle_1}, {@code _idle_2}, …). */
    public static final int IDLE_VARIANTS = 2;
    /** Filtro do alias que vai parar no nome do asset — curto, minúsculas/sublinhado. */
    private static final Pattern KIND = Pattern.compile("[a-z_]{1,24}");

    private final Map<String, Sound> cache = new HashMap<>();
    private final Set<String> missing = new HashSet<>();
    private final Random random = new Random();
    private long windowStart;
    private int playedInWindow;
    private boolean disposed;

    /**
     * @param state    1 = morte; outro valor = idle.
     * @param strength intensidade do som; {@code <= 0} não toca.
     */
    public void play(String kind, int state, float mobX, float mobY,
                     float listenerX, float listenerY, int strength) {
        if (disposed || kind == null || strength <= 0) return;
        // The pattern has no dots or slashes, so kind cannot change the folder of the asset path.
        if (!KIND.matcher(kind).matches()) return; // alias comum passa; lixo não vira path

        float dx = mobX - listenerX;
        float dy = mobY - listenerY;
        float dist = (float) Math.sqrt(dx * dx + dy * dy);
        if (dist > MAX_DIST) return;

        long now = System.currentTimeMillis();
        // The window restarts after more than 250 ms, and at most 4 sounds play inside it. Extra
        // sounds are dropped, not queued.
        if (now - windowStart > WINDOW_MS) {
            windowStart = now;
            playedInWindow = 0;
        }
        if (playedInWindow >= MAX_PER_WINDOW) return;

        // Morte tem um som só; idle sorteia uma variante a cada evento.
        String path = state == 1
                ? "sonds/mobs/" + kind + "_death.wav"
                : "sonds/mobs/" + kind + "_idle_" + (random.nextInt(IDLE_VARIANTS) + 1) + ".wav";
        Sound s = load(path);
        if (s == null) return;

        // Intensidade = strength/4, com atenuação linear até pouco além do MAX_DIST.
        float volume = BASE_VOLUME * (strength / 4f) * (1f - dist / (MAX_DIST + 1f));
        float pitch = 0.92f + random.nextFloat() * 0.16f; // ±8%
        // Pan is linear over ±8 units and clamped beyond that; for example, dx 4 gives 0.5.
        float pan = Math.max(-1f, Math.min(1f, dx / 8f));
        s.play(volume, pitch, pan);
        playedInWindow++;
    }

    private Sound load(String path) {
        Sound s = cache.get(path);
        // Paths that failed to load are not tried again until dispose clears the missing set.
        if (s != null || missing.contains(path)) return s;
        try {
            // Só decodifica o que o índice de assets declara.
            if (Gdx.audio != null && AssetIndex.exists(path)) {
                s = Gdx.audio.newSound(AssetStore.audioFile(path));
                cache.put(path, s);
                return s;
            }
        } catch (Exception e) {
            Gdx.app.error("SFX", "Falha ao carregar " + path + ": " + e.getMessage());
        }
        missing.add(path);
        return null;
    }

    public void dispose() {
        disposed = true;
        for (Sound s : cache.values()) s.dispose();
        cache.clear();
        missing.clear();
    }
}
