package com.renrarel.client.debug;

import java.util.Arrays;

/**
 * Detecta "quedas de frames consecutivos" — incidentes em que vários
 * quadros seguidos tiveram tempo acima de um limiar. Ao encerrar um cluster,
 * registra um {@link Incident} com métricas agregadas e o subsistema dominante.
 *
 * <p>1 frame lento isolado nunca é registrado (proteção contra ruído).
 * Precisa de pelo menos {@link #CLUSTER_MIN_FRAMES} consecutivos.</p>
 *
 * <p>Recebe os dados de cada frame do {@link FrameProfiler}.</p>
 */
public final class FrameDropDetector {

	/**
	 * Single shared instance, fed once per frame by FrameProfiler.endFrame.
	 */
	private static final FrameDropDetector INSTANCE = new FrameDropDetector();

	/** frame time (ms) a partir do qual um quadro é considerado "lento" — 60 fps. */
	public static final float SLOW_THRESHOLD_MS = 16.7f;

	/** Quantos frames seguidos lentos para registrar um cluster. */
	public static final int CLUSTER_MIN_FRAMES = 5;

	/** Capacidade do histórico de incidentes (ring buffer). */
	private static final int MAX_INCIDENTS = 10;

	// ---- detecção de cluster em andamento ----
	private boolean inCluster;
	/**
	 * Running totals of the current cluster, meaningful only while inCluster is true.
	 */
	private int clusterFrames;
	private float clusterTotalMs;
	private float clusterPeakMs;
	private long clusterStartMs;

	// acúmulo de frames dentro do cluster para análise agregada
	private final float[] clusterSectionSums = new float[FrameProfiler.SECTION_COUNT];

	// ---- histórico de incidentes (ring buffer) ----
	private final Incident[] incidents = new Incident[MAX_INCIDENTS];
	private int incidentCount;
	/**
	 * -1 means nothing recorded since startup or the last clear().
	 */
	private int latestIncidentIdx = -1;

	// ---- contadores ----
	private int totalDetectedClusters;
	private int totalDetectedDrops;

	/** Registro de um evento de queda consecutiva encerrada. */
	public static final class Incident {
		public long timestampMs;
		public int frameCount;
		public float totalDurationMs;
		public float peakFrameMs;
		public float avgFrameMs;
		/** subsistema que mais consumiu tempo durante o cluster (índice, ou -1 após reset). */
		public int dominantSection;
		/** médias de cada seção durante o cluster (para comparar). */
		public final float[] sectionAvgMs = new float[FrameProfiler.SECTION_COUNT];
		public String screenName = "";

		public void reset() {
			timestampMs = 0;
			frameCount = 0;
			totalDurationMs = 0;
			peakFrameMs = 0;
			avgFrameMs = 0;
			dominantSection = -1;
			Arrays.fill(sectionAvgMs, 0f);
			screenName = "";
		}
	}

	/** Singleton. */
	public static FrameDropDetector get() {
		return INSTANCE;
	}

	private FrameDropDetector() {
		// All slots are created up front and reused, so recording allocates nothing. A held
		// Incident reference gets overwritten once the ring wraps back to its slot.
		for (int i = 0; i < MAX_INCIDENTS; i++) incidents[i] = new Incident();
	}

	/**
	 * Alimenta o detector com os dados do frame encerrado. Chamado pela classe
	 * {@link FrameProfiler#endFrame()}.
	 */
	void onFrame(float frameMs, float[] sectionMs) {
		// The threshold is inclusive. Every slow frame counts toward totalDetectedDrops, even when
		// its cluster is too short to record.
		if (frameMs >= SLOW_THRESHOLD_MS) {
			totalDetectedDrops++;
			if (!inCluster) {
				// inicia cluster
				inCluster = true;
				// Starting a cluster overwrites the previous sums instead of adding to them.
				clusterFrames = 1;
				clusterTotalMs = frameMs;
				clusterPeakMs = frameMs;
				// Wall-clock start time. The overlay measures the incident's age from it.
				clusterStartMs = System.currentTimeMillis();
				for (int i = 0; i < FrameProfiler.SECTION_COUNT; i++) {
					clusterSectionSums[i] = sectionMs[i];
				}
			} else {
				// continua cluster
				clusterFrames++;
				clusterTotalMs += frameMs;
				clusterPeakMs = Math.max(clusterPeakMs, frameMs);
				for (int i = 0; i < FrameProfiler.SECTION_COUNT; i++) {
					clusterSectionSums[i] += sectionMs[i];
				}
			}
		} else if (inCluster) {
			// frame bom encerrando o cluster
			if (clusterFrames >= CLUSTER_MIN_FRAMES) {
				// A cluster is recorded only when a fast frame ends it, and only with 5 or more
				// frames. Four slow frames followed by a fast one record nothing.
				recordCluster();
			}
			inCluster = false;
			clusterFrames = 0;
		}
	}

	/** Registra o cluster atual no histórico. */
	private void recordCluster() {
		totalDetectedClusters++;
		// The index starts at -1, so the first incident lands in slot 0. The eleventh overwrites
		// slot 0 again.
		latestIncidentIdx = (latestIncidentIdx + 1) % MAX_INCIDENTS;
		if (incidentCount < MAX_INCIDENTS) incidentCount++;
		Incident inc = incidents[latestIncidentIdx];

		inc.timestampMs = clusterStartMs;
		inc.frameCount = clusterFrames;
		inc.totalDurationMs = clusterTotalMs;
		inc.peakFrameMs = clusterPeakMs;
		// clusterFrames is at least CLUSTER_MIN_FRAMES here, so the division is never by zero.
		inc.avgFrameMs = clusterTotalMs / clusterFrames;

		// subsistema dominante
		float maxSectionMs = 0f;
		// Strict comparison keeps the lowest index on ties. Index 0 wins when every sum is zero.
		int domIdx = 0;
		for (int i = 0; i < FrameProfiler.SECTION_COUNT; i++) {
			inc.sectionAvgMs[i] = clusterSectionSums[i] / clusterFrames;
			if (clusterSectionSums[i] > maxSectionMs) {
				maxSectionMs = clusterSectionSums[i];
				domIdx = i;
			}
		}
		inc.dominantSection = domIdx;

		// Each recorded cluster prints one line to standard error.
		System.err.printf("[FrameDrop] Cluster detectado: %d quadros lentos "
				+ "(méd %.1f ms · pico %.1f ms) em ~%.0f ms. Subsistema dominante: %s (%.1f ms)%n",
				inc.frameCount, inc.avgFrameMs, inc.peakFrameMs, inc.totalDurationMs,
				FrameProfiler.SECTION_NAMES[domIdx], inc.sectionAvgMs[domIdx]);
	}

	/** @return último incidente concluído, ou null. */
	public Incident getLatestIncident() {
		if (latestIncidentIdx < 0) return null;
		return incidents[latestIncidentIdx];
	}

	/** @return número de incidentes no histórico. */
	public int getIncidentCount() { return incidentCount; }

	/** @return total de clusters detectados desde o início. */
	public int getTotalDetectedClusters() { return totalDetectedClusters; }

	/** @return total de quadros lentos (qualquer tamanho) desde o início. */
	public int getTotalDetectedDrops() { return totalDetectedDrops; }

	/** @return indica se está no meio de um cluster agora. */
	public boolean isInCluster() { return inCluster; }

	/** @return quadros consecutivos lentos no cluster atual (0 se não em cluster). */
	public int getCurrentClusterFrames() { return clusterFrames; }

	/** Limpa histórico de incidentes. */
	public void clear() {
		// Slot contents are left in place. With the index back at -1, the next incident reuses
		// slot 0.
		incidentCount = 0;
		latestIncidentIdx = -1;
		inCluster = false;
		clusterFrames = 0;
		totalDetectedClusters = 0;
		totalDetectedDrops = 0;
	}
}
