package com.renrarel.client.world;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Disposable;
import com.renrarel.client.assets.AssetIndex;
import com.renrarel.client.assets.AssetStore;

import java.util.HashMap;

/**
 * Ambientes sonoros em camadas.
 *
 * Camadas paralelas em loop:
 * <ul>
 *   <li>fauna: {@code birds} e {@code crickets}, que se alternam pelo ciclo
 *       do dia, só ao ar livre em campo/floresta/cidade e sem chuva;
 *       atenuam abrigado;</li>
 *   <li>vento — {@code wind}: função da velocidade do vento e do bioma
 *       (deserto/neve ventam mais); atenua abrigado;</li>
 *   <li>água — {@code water} proporcional à proximidade da água;</li>
 *   <li>fogo — {@code fire} proporcional à proximidade do fogo;</li>
 *   <li>chuva — {@code rain_light}/{@code rain_heavy} por intensidade,
 *       abafada pelo abrigo e pela cobertura próxima.</li>
 * </ul>
 * Além disso, trovão one-shot agendado com atraso e fauna one-shot
 * ({@link #fauna}).
 *
 * Camadas abaixo do limiar de volume têm o loop parado; sem áudio, só a
 * contabilidade roda.
 */
public final class AmbientSound implements Disposable {
	/**
	 * These indices address NAMES, sounds, ids, vol and target, so their order must match NAMES.
	 */
	private static final int BIRDS = 0, CRICKETS = 1, WIND = 2, WATER = 3,
		FIRE = 4, RAIN_LIGHT = 5, RAIN_HEAVY = 6;
	private static final String[] NAMES = {
		"birds", "crickets", "wind", "water", "fire", "rain_light", "rain_heavy"};
	/** Teto do volume das camadas ambientes. */
	private static final float MAX = 0.60f;

	private final Sound[] sounds = new Sound[NAMES.length];
	/**
	 * -1 means no loop is playing for that layer.
	 */
	private final long[] ids = new long[NAMES.length];
	private final float[] vol = new float[NAMES.length];
	private final float[] target = new float[NAMES.length];
	private final HashMap<String, Sound> fauna = new HashMap<>();
	private Sound thunder;
	/** Volume master do último update() (gate da fauna one-shot). */
	private float lastMaster;
	/** Quanto o player está abrigado (0..1). */
	private float shelter;
	/** Proximidade da cobertura (0..1): abafa a chuva aos poucos. */
	private float coverNear = 1f;
	/** Rampa temporal da chuva (1 = plena). */
	private float rainRamp = 1f;

	/** Quanto do som da chuva alcança o player (dentro conta como abrigo total). */
	private float rainReach(boolean indoor) {
		// Example: indoors with coverNear 1 gives 0.70 and with coverNear 0 gives 0.08. Outdoors
		// with shelter 0 gives 1.
		return 1f - (indoor ? 1f : shelter) * (1f - (coverNear * 0.62f + 0.08f));
	}

	public void setShelter(float v) { shelter = clamp01(v); }

	public void setRainRamp(float v) { rainRamp = clamp01(v); }

	public void setCoverNear(float fraction) { coverNear = clamp01(fraction); }

	private static float clamp01(float v) { return v < 0f ? 0f : v > 1f ? 1f : v; }

	/** Instante (segundos acumulados) do próximo trovão; <0 = nenhum agendado. */
	private float thunderAt = -1f;
	/** Fator de abafamento do trovão agendado. */
	private float thunderMuffle = 1f;
	private float time;

	public AmbientSound() {
		// loops + trovão one-shot
		for (int i = 0; i < NAMES.length; i++) {
			sounds[i] = load("sonds/ambient/" + NAMES[i] + ".wav");
			// Every loop starts stopped. update() starts it once its volume passes the threshold.
			ids[i] = -1;
		}
		thunder = load("sonds/ambient/thunder.wav");
	}

	private static Sound load(String path) {
		try {
			// With no audio backend or a missing file the sound stays null, and every use checks
			// for null.
			if (Gdx.audio != null && AssetIndex.exists(path)) return Gdx.audio.newSound(AssetStore.audioFile(path));
		} catch (Exception e) {
			Gdx.app.error("AMBIENT", "Falha ao carregar " + path + ": " + e.getMessage());
		}
		return null;
	}

	/**
	 * Ajusta as camadas ao contexto do player. Chamar todo frame; o delta é
	 * limitado a 0,1 s.
	 *
	 * @param weatherState 3 chuva leve, 4 e 5 chuva forte, 7 ventania
	 * @param thunderDelay {@code >= 0} agenda um trovão após esse atraso (s)
	 */
	public void update(float delta, float master, Biome biome, boolean indoor,
			float night, int weatherState, float windSpeed,
			float waterDistance, float fireDistance, float thunderDelay) {
		// The cap keeps a long frame from jumping the fades; each step closes at most 15% of the
		// gap.
		float dt = Math.min(delta, 0.1f);
		time += dt;
		lastMaster = master;
		boolean outdoor = !indoor && (biome == Biome.FIELD
			|| biome == Biome.FOREST || biome == Biome.CITY);
		// Birds and crickets swap at night 0.5 and both stay silent in rain.
		boolean rainy = weatherState == 3 || weatherState == 4 || weatherState == 5;

		// fauna: passarinho na primeira metade do ciclo, grilo na segunda
		float alpha = biome == Biome.CITY ? 0.35f : 0.55f;
		target[BIRDS] = outdoor && night < 0.5f && !rainy ? alpha : 0f;
		target[CRICKETS] = outdoor && night >= 0.5f && !rainy ? 0.45f : 0f;
		// vento: normalizado a 60, bônus na ventania e em deserto/neve
		float windNorm = Math.min(1f, windSpeed / 60f);
		// Indoors gives a flat 0.05. Example: windSpeed 30 in desert gives (0.45+0.12)*1.4=0.798;
		// a gale adds 0.5, which is then capped at 1.
		float windRaw = indoor ? 0.05f : (weatherState == 7 ? 0.50f : 0f)
			+ (windNorm * 0.9f + 0.12f) * (biome == Biome.DESERT || biome == Biome.SNOW ? 1.4f : 1f);
		target[WIND] = Math.min(1f, windRaw) * (1f - shelter * 0.6f);
		// passarinho e grilo atenuam quando abrigado
		target[BIRDS] *= 1f - shelter * 0.5f;
		target[CRICKETS] *= 1f - shelter * 0.5f;
		// Example: water at distance 0 gives 0.35, at 120 gives 0.175, and from 240 on gives 0.
		target[WATER] = clamp01(1f - waterDistance / 240f) * 0.35f;
		target[FIRE] = clamp01(1f - fireDistance / 150f) * 0.5f;
		// chuva: dentro segue o estado global do clima
		int state = WeatherState.state;
		float rainLevel = rainReach(indoor) * (rainRamp * 0.75f + 0.25f);
		// Indoors follows the global WeatherState.state rather than the weatherState argument.
		boolean rainOn = indoor ? state == 3 : weatherState == 3;
		target[RAIN_LIGHT] = rainOn ? 0.7f * rainLevel : 0f;
		boolean storm = indoor ? (state == 4 || state == 5)
			: (weatherState == 4 || weatherState == 5);
		target[RAIN_HEAVY] = storm ? 0.85f * rainLevel : 0f;

		for (int i = 0; i < NAMES.length; i++) {
			vol[i] += (target[i] - vol[i]) * Math.min(1f, 1.5f * dt);
			Sound s = sounds[i];
			if (s == null) continue;
			float v = vol[i] * master * MAX;
			// Above the threshold the loop starts or has its volume adjusted; at or below it the
			// loop is stopped, so silent layers cost no voice.
			if (v > 0.003f) {
				if (ids[i] == -1) ids[i] = s.loop(v);
				else s.setVolume(ids[i], v);
			} else if (ids[i] != -1) {
				s.stop(ids[i]);
				ids[i] = -1;
			}
		}

		// trovão: agendado com atraso e abafado pelo abrigo/cobertura
		if (thunderDelay >= 0f) {
			thunderAt = time + thunderDelay;
			// The muffle is fixed when the thunder is scheduled. A new schedule replaces a pending
			// one.
			thunderMuffle = 1f - (indoor ? 1f : shelter) * (1f - (coverNear * 0.55f + 0.20f));
		}
		if (thunderAt >= 0f && time >= thunderAt) {
			// Cleared before playing so each schedule fires only once.
			thunderAt = -1f;
			Sound thunderSnd = thunder;
			if (thunderSnd != null && master > 0f) {
				thunderSnd.play(master * 0.9f * MAX * thunderMuffle / MAX);
			}
		}
	}

	/** Silencia as camadas SEM dispor (loops e trovão ficam carregados para
	 *  o resume). */
	public void pause() {
		for (int i = 0; i < NAMES.length; i++) {
			if (sounds[i] != null && ids[i] != -1) {
				try {
					sounds[i].stop(ids[i]);
				} catch (Exception ignored) {
				}
				// ids reset to -1 so the next update() restarts the loops.
				ids[i] = -1;
			}
		}
		// one-shots de fauna
		for (Sound s : fauna.values()) {
			if (s != null) {
				try {
					s.stop();
				} catch (Exception ignored) {
				}
			}
		}
		if (thunder != null) {
			try {
				thunder.stop();
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Toca uma fauna one-shot.
	 *
	 * @param raw nome sem extensão (resolvido sob sonds/ambient/&lt;raw&gt;.wav)
	 * @param volume fração do volume ambiente em 0..1
	 * @param pan posição estéreo em -1..1 (esq..dir)
	 */
	public void fauna(String raw, float volume, float pan) {
		// lastMaster comes from the last update(), so fauna stays silent until update() has run
		// with a master above 0.
		if (lastMaster <= 0f || volume <= 0.01f) return;
		Sound s = fauna.get(raw);
		if (s == null && !fauna.containsKey(raw)) {
			s = load("sonds/ambient/" + raw + ".wav");
			// containsKey separates a cached null from a name never tried, so a missing file is
			// loaded only once.
			fauna.put(raw, s);  // ausente = cacheado, sem tentar de novo
		}
		if (s == null) return;
		s.play(Math.min(1f, lastMaster * MAX * volume), MathUtils.random(0.92f, 1.08f), pan);
	}

	public void dispose() {
		for (Sound s : fauna.values()) {
			if (s != null) s.dispose();
		}
		fauna.clear();
		for (int i = 0; i < NAMES.length; i++) {
			if (sounds[i] != null) {
				if (ids[i] != -1) sounds[i].stop(ids[i]);
				sounds[i].dispose();
			}
			// Nulled so later update() or pause() calls skip the disposed sounds.
			sounds[i] = null;
		}
		if (thunder != null) thunder.dispose();
		thunder = null;
	}
}
