package com.renrarel.client.debug;

import com.badlogic.gdx.Gdx;

import java.util.Arrays;

/**
 * Monitor de performance por seção, pouco invasivo. Mede tempo de frame, subsistemas
 * (update/mundo/entidades/luzes/efeitos/HUD/overhead), p1/p0.1 low e alimenta o
 * detector de quedas consecutivas.
 */
public final class FrameProfiler {

	private static final FrameProfiler INSTANCE = new FrameProfiler();

	// ---- configuração ----
	public static final int HISTORY_SIZE = 180;          // ~3 segundos a 60 fps
	/**
	 * Indices must stay 0 to 6 in this order. SECTION_NAMES, SECTION_COUNT and the overhead step
	 * in endFrame depend on it, with OVERHEAD last.
	 */
	public static final int SECTION_UPDATE    = 0;
	public static final int SECTION_WORLD     = 1;
	public static final int SECTION_ENTITIES  = 2;
	public static final int SECTION_LIGHTS    = 3;
	public static final int SECTION_EFFECTS   = 4;
	public static final int SECTION_HUD       = 5;
	public static final int SECTION_OVERHEAD  = 6;

	public static final String[] SECTION_NAMES = {
		"Update", "Mundo", "Entidades", "Luzes", "Efeitos", "HUD", "Overhead"
	};

	/**
	 * Must equal SECTION_NAMES.length, since names are looked up by section index.
	 */
	public static final int SECTION_COUNT = 7;

	// ---- frame timing ----
	private long frameStartNs;
	private long lastFrameEndNs;
	private float currentFrameMs;
	private final float[] frameTimes = new float[HISTORY_SIZE];
	private int historyIndex;
	private int totalFrames;

	// ---- seção atual ----
	private final long[] sectionStartNs = new long[SECTION_COUNT];
	private final float[] currentSectionMs = new float[SECTION_COUNT];
	private final float[] avgSectionMs = new float[SECTION_COUNT];
	private final float[] peakSectionMs = new float[SECTION_COUNT];
	private int currentSection = -1;

	// ---- estatísticas cumulativas ----
	private float minFrameMs = Float.MAX_VALUE;
	private float maxFrameMs;
	private float avgFrameMs;
	private float p1LowFps;   // fps do 1% de frames mais lentos
	private float p01LowFps;  // fps do 0.1% de frames mais lentos
	private float currentFps;

	// ---- histórico por seção ----
	private final float[][] sectionHistory = new float[SECTION_COUNT][HISTORY_SIZE];

	// ---- janela de acúmulo do último segundo ----
	private long secStartNs;
	private int secFrames;
	private float secSumMs;
	private final float[] secSectionSumMs = new float[SECTION_COUNT];

	// sorted buffer para percentis
	private final float[] sortedBuffer = new float[HISTORY_SIZE];

	/** Singleton. */
	public static FrameProfiler get() {
		return INSTANCE;
	}

	private FrameProfiler() {
		long now = System.nanoTime();
		// Seeding lastFrameEndNs here makes the first beginFrame measure from construction.
		secStartNs = lastFrameEndNs = now;
	}

	/**
	 * Marca início do frame. Chamar o mais cedo possível na render().
	 */
	public void beginFrame() {
		frameStartNs = System.nanoTime();
		// Frame time is the span from the previous endFrame to the next one and is set in endFrame,
		// which falls back to begin-to-end time only when that span is zero or less.
		// Section times are per frame and add up within it, so they are cleared here.
		Arrays.fill(currentSectionMs, 0f);
		currentSection = -1;
	}

	/**
	 * Inicia seção.
	 * @param section índice da seção (SECTION_*)
	 */
	public void beginSection(int section) {
		long now = System.nanoTime();
		// fecha seção anterior automaticamente se houver
		if (currentSection >= 0 && currentSection < SECTION_COUNT) {
			endSection(currentSection);
		}
		// Only one section is open at a time: starting one closes the previous. An out-of-range
		// index just closes it and leaves none open.
		if (section >= 0 && section < SECTION_COUNT) {
			currentSection = section;
			sectionStartNs[section] = now;
		}
	}

	/**
	 * Encerra seção.
	 * @param section índice da seção
	 */
	public void endSection(int section) {
		// A start time of 0 marks a closed section, so ending a section that is not open does
		// nothing.
		if (section < 0 || section >= SECTION_COUNT || sectionStartNs[section] <= 0) return;
		long now = System.nanoTime();
		long ns = now - sectionStartNs[section];
		// += lets a section opened several times in one frame add up.
		currentSectionMs[section] += ns / 1_000_000f;
		sectionStartNs[section] = 0;
		if (currentSection == section) {
			currentSection = -1;
		}
	}

	/**
	 * Fecha frame. Alimenta o detector de quedas consecutivas. Recalcula percentis
	 * quando janela de 1s vira.
	 */
	public void endFrame() {
		// fecha qualquer seção aberta esquecida
		if (currentSection >= 0) endSection(currentSection);

		long now = System.nanoTime();
		if (lastFrameEndNs > 0) {
			currentFrameMs = (now - lastFrameEndNs) / 1_000_000f;
		}
		lastFrameEndNs = now;

		// tempo total do frame, caso não tenha sido medido acima
		if (currentFrameMs <= 0) {
			currentFrameMs = (now - frameStartNs) / 1_000_000f;
		}

		// "Overhead" não é uma seção medida diretamente: é o tempo do frame
		// que sobra após subtrair as seções conhecidas.
		float summedSections = 0;
		// The literal 6 covers indices 0 to 5 and relies on OVERHEAD being the last index.
		for (int i = 0; i < 6; i++) { // todas exceto overhead
			summedSections += currentSectionMs[i];
		}
		// Clamped to zero when the measured sections add up to more than the frame time.
		currentSectionMs[SECTION_OVERHEAD] = Math.max(0, currentFrameMs - summedSections);

		// armazena no histórico circular
		int idx = historyIndex;
		// Written before historyIndex advances, so historyIndex always points at the oldest
		// sample, the next one to be overwritten.
		frameTimes[idx] = currentFrameMs;
		for (int i = 0; i < SECTION_COUNT; i++) {
			sectionHistory[i][idx] = currentSectionMs[i];
			if (currentSectionMs[i] > peakSectionMs[i]) {
				peakSectionMs[i] = currentSectionMs[i];
			}
		}
		historyIndex = (historyIndex + 1) % HISTORY_SIZE;
		totalFrames++;
		secFrames++;
		secSumMs += currentFrameMs;
		for (int i = 0; i < SECTION_COUNT; i++) secSectionSumMs[i] += currentSectionMs[i];

		// aciona detector de quedas consecutivas
		FrameDropDetector.get().onFrame(currentFrameMs, currentSectionMs);

		// a cada ~1 segundo fecha janela estatística
		long elapsed = now - secStartNs;
		// The window closes on the first frame ending at least 1 s after it opened. For example,
		// 58 frames over 1.02 s give 56.9 fps.
		if (elapsed >= 1_000_000_000L) {
			currentFps = (secFrames > 0) ? (secFrames * 1_000_000_000f / elapsed) : 0;
			avgFrameMs = (secFrames > 0) ? (secSumMs / secFrames) : 0;
			for (int i = 0; i < SECTION_COUNT; i++) {
				avgSectionMs[i] = (secFrames > 0) ? (secSectionSumMs[i] / secFrames) : 0;
				secSectionSumMs[i] = 0;
			}
			secFrames = 0;
			secSumMs = 0;
			secStartNs = now;

			// percentis 1% e 0.1% low
			computePercentiles();
		}

		// min / max
		if (currentFrameMs < minFrameMs) minFrameMs = currentFrameMs;
		if (currentFrameMs > maxFrameMs) maxFrameMs = currentFrameMs;
	}

	private void computePercentiles() {
		// Percentiles use the whole 180-frame history, not just the last second. Before the first
		// wrap the filled slots are exactly 0 to n-1, so copying from 0 covers them.
		int n = Math.min(totalFrames, HISTORY_SIZE);
		if (n == 0) return;
		System.arraycopy(frameTimes, 0, sortedBuffer, 0, n);
		Arrays.sort(sortedBuffer, 0, n);
		// 1% low = tempo de frame no percentil 99 (0.1% low: percentil 99.9)
		int idx1 = Math.min(n - 1, Math.max(0, (int)(n * 0.99f)));
		int idx01 = Math.min(n - 1, Math.max(0, (int)(n * 0.999f)));
		float ms1 = sortedBuffer[idx1];
		float ms01 = sortedBuffer[idx01];
		p1LowFps = ms1 > 0 ? (1000f / ms1) : 0;
		p01LowFps = ms01 > 0 ? (1000f / ms01) : 0;
	}

	/** Reseta min/max/peak acumulados. */
	public void resetPeaks() {
		// Float.MAX_VALUE is the empty marker that getMinFrameMs reports as 0.
		minFrameMs = Float.MAX_VALUE;
		maxFrameMs = 0;
		Arrays.fill(peakSectionMs, 0f);
	}

	// ---- getters ----
	public float getCurrentFps() { return currentFps > 0 ? currentFps : Gdx.graphics.getFramesPerSecond(); }
	public float getCurrentFrameMs() { return currentFrameMs; }
	public float getAvgFrameMs() { return avgFrameMs; }
	public float getMinFrameMs() { return minFrameMs == Float.MAX_VALUE ? 0 : minFrameMs; }
	public float getMaxFrameMs() { return maxFrameMs; }
	public float getP1LowFps() { return p1LowFps; }
	public float getP01LowFps() { return p01LowFps; }
	public float getSectionMs(int section) { return section >= 0 && section < SECTION_COUNT ? currentSectionMs[section] : 0f; }
	public float getAvgSectionMs(int section) { return section >= 0 && section < SECTION_COUNT ? avgSectionMs[section] : 0f; }
	public float getPeakSectionMs(int section) { return section >= 0 && section < SECTION_COUNT ? peakSectionMs[section] : 0f; }
	public int getHistoryIndex() { return historyIndex; }
	/**
	 * This is the live ring array, not a copy, and it changes on every endFrame.
	 */
	public float[] getFrameTimesHistory() { return frameTimes; }
	public int getTotalFrames() { return totalFrames; }

	/** @return índice da seção que mais consumiu tempo no frame atual (estimativa de gargalo). */
	public int getDominantSection() {
		// Returns 0 when every section is zero. Strict comparison keeps the lower index on ties.
		int best = 0;
		float bestMs = 0;
		for (int i = 0; i < SECTION_COUNT; i++) {
			if (currentSectionMs[i] > bestMs) {
				bestMs = currentSectionMs[i];
				best = i;
			}
		}
		return best;
	}
}
