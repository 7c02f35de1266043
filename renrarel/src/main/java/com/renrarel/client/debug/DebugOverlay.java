package com.renrarel.client.debug;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.renrarel.client.ui.UISkin;

import java.util.Locale;

/**
 * Painel de debug visual (F3) — mostra métricas de performance em tempo real:
 * FPS, tempo por frame, 1% Low, tempo por seção, heap, e histórico gráfico.
 * Consome dados do {@link FrameProfiler}.
 */
public final class DebugOverlay {

	/**
	 * Single shared instance, so visibility and the text buffer persist across frames.
	 */
	private static final DebugOverlay INSTANCE = new DebugOverlay();

	// ---- cores ----
	private static final Color COLOR_BG            = new Color(0.08f, 0.09f, 0.11f, 0.85f);
	private static final Color COLOR_BG_GRAPH      = new Color(0.12f, 0.14f, 0.18f, 0.9f);
	private static final Color COLOR_BORDER        = new Color(0.30f, 0.35f, 0.45f, 0.8f);
	private static final Color COLOR_TEXT_DIM      = new Color(0.55f, 0.60f, 0.70f, 1f);
	private static final Color COLOR_TEXT_HIGHLIGHT= new Color(0.42f, 0.71f, 1.00f, 1f);
	private static final Color COLOR_GUIDE_LINE    = new Color(1f, 1f, 1f, 0.25f);
	private static final Color COLOR_OK            = new Color(0.35f, 0.85f, 0.45f, 1f);
	private static final Color COLOR_WARN          = new Color(0.95f, 0.75f, 0.25f, 1f);
	private static final Color COLOR_BAD           = new Color(0.95f, 0.35f, 0.35f, 1f);

	private boolean visible;
	/**
	 * Reused for every text line of every frame; each line starts with setLength(0).
	 */
	private final StringBuilder sb = new StringBuilder(512);

	private DebugOverlay() {}

	public static DebugOverlay get() { return INSTANCE; }

	public boolean isVisible() { return visible; }
	public void setVisible(boolean v) { visible = v; }
	public void toggle() { visible = !visible; }

	/** Atualiza estado de input (F3) — chamar uma vez por frame. */
	public void updateInput() {
		// isKeyJustPressed is true only on the frame the key goes down, so holding F3 toggles
		// once.
		if (Gdx.input.isKeyJustPressed(Input.Keys.F3)) {
			toggle();
		}
	}

	/**
	 * Renderiza o painel de debug.
	 *
	 * @param batch       SpriteBatch com projeção de tela
	 * @param pixel       textura usada para desenhar retângulos
	 * @param px          posição X em pixels do jogador (dentro do mundo)
	 * @param py          posição Y em pixels do jogador (dentro do mundo)
	 * @param z           andar atual
	 * @param mobVisible  quantidade de mob na tela
	 * @param mobTotal    total de mob no mundo
	 */
	public void render(SpriteBatch batch, Texture pixel, float px, float py, int z, int mobVisible, int mobTotal) {
		// When hidden or missing a batch or texture, nothing is drawn and the profiler is not
		// read.
		if (!visible || batch == null || pixel == null) return;
		BitmapFont font = UISkin.getSkin().getFont("menu-font");
		if (font == null) return;

		FrameProfiler fp = FrameProfiler.get();
		FrameDropDetector dropDetector = FrameDropDetector.get();

		// ---- dimensões do painel ----
		float panelX = 16f;
		float panelW = 460f;
		float panelH = 260f;
		// Fixed screen coordinates with the origin at bottom-left. The panel spans x 16 to 476 and
		// y 444 to 704.
		float panelY = 444f;

		// ---- fundo do painel ----
		batch.setColor(COLOR_BG);
		batch.draw(pixel, panelX, panelY, panelW, panelH);
		batch.setColor(COLOR_BORDER);
		drawRectBorder(batch, pixel, panelX, panelY, panelW, panelH, 1.5f);

		// ---- painel interno para o histórico (gráfico) ----
		float graphH = 75f;
		float graphW = panelW - 24f;
		float graphX = panelX + 12f;
		// The graph sits 20 px below the panel top: 444 + 260 - 75 - 20 = 609, so it spans y 609
		// to 684.
		float graphY = panelY + panelH - graphH - 20f;

		// Fundo do gráfico
		batch.setColor(COLOR_BG_GRAPH);
		batch.draw(pixel, graphX, graphY, graphW, graphH);
		batch.setColor(COLOR_BORDER);
		drawRectBorder(batch, pixel, graphX, graphY, graphW, graphH, 1f);

		// Desenha o gráfico dos últimos 180 frames
		float[] history = fp.getFrameTimesHistory();
		int histLen = history.length;
		// The history index is the next slot to be written, which is the oldest sample. Reading
		// from there puts the oldest frame on the left and the newest on the right.
		int startIdx = fp.getHistoryIndex();

		// Escala: no mínimo 40ms (25 FPS), ou o maior frame do histórico com margem
		float maxVisibleMs = 40.0f; 
		// The scale never drops below 40 ms and only grows, so every sample ends at or under it. A
		// single 60 ms frame gives a 66 ms scale.
		for (int i = 0; i < histLen; i++) {
			if (history[i] > maxVisibleMs) {
				maxVisibleMs = history[i] * 1.1f; // margem
			}
		}

		// Linha de 16.7ms (60 fps)
		float targetY60 = graphY + ((16.7f / maxVisibleMs) * graphH);
		// Linha de 33.3ms (30 fps)
		float targetY30 = graphY + ((33.3f / maxVisibleMs) * graphH);

		// Desenha linhas guia no gráfico
		batch.setColor(COLOR_GUIDE_LINE);
		// A guide line is drawn only when it falls inside the graph. At the 40 ms scale the 60 fps
		// line sits 16.7 / 40 * 75 ≈ 31 px above the graph bottom.
		if (targetY60 < graphY + graphH) {
			batch.draw(pixel, graphX, targetY60, graphW, 1f);
		}
		if (targetY30 < graphY + graphH) {
			batch.draw(pixel, graphX, targetY30, graphW, 1f);
		}

		// Desenha barras do histórico
		float barW = graphW / histLen;
		// Each of the 180 slots gets 436 / 180 ≈ 2.4 px of width.
		for (int i = 0; i < histLen; i++) {
			int readIdx = (startIdx + i) % histLen;
			float ms = history[readIdx];
			// Zero marks a slot not filled since startup. Those columns stay empty on the left
			// until the buffer wraps once.
			if (ms <= 0) continue; // ainda não medido

			// A bar is at least 1 px tall and never taller than the graph.
			float barH = Math.min(graphH, Math.max(1f, (ms / maxVisibleMs) * graphH));
			float barX = graphX + (i * barW);

			// Cor da barra baseada na latência
			if (ms > 33.3f) {
				// Thresholds match the guide lines: over 33.3 ms is red, over 16.7 ms is yellow.
				batch.setColor(COLOR_BAD); // queda de frame abaixo de 30fps
			} else if (ms > 16.7f) {
				batch.setColor(COLOR_WARN); // abaixo de 60fps
			} else {
				batch.setColor(COLOR_OK);
			}
			batch.draw(pixel, barX, graphY, Math.max(1f, barW), barH);
		}

		// Rótulos do gráfico
		font.getData().setScale(0.7f);
		// The skin font is shared, so its scale is changed here and put back to 1 at the end of
		// render.
		font.setColor(COLOR_TEXT_DIM);
		// A label sits 10 px above its line and is skipped within 8 px of the graph top.
		if (targetY60 < graphY + graphH - 8) {
			font.draw(batch, "60 fps (16.7ms)", graphX + graphW - 85f, targetY60 + 10f);
		}
		if (targetY30 < graphY + graphH - 8) {
			font.draw(batch, "30 fps (33.3ms)", graphX + graphW - 85f, targetY30 + 10f);
		}

		// ---- textos das métricas ----
		font.getData().setScale(0.8f);

		// 444 + 260 - 105 = 599, which is 10 px below the graph bottom. Each following line is 17
		// px lower.
		float lineY = panelY + panelH - 105f; // Início do texto abaixo do gráfico
		float lineH = 17f;

		// 1. FPS principal
		sb.setLength(0);
		// FPS and 1% Low are truncated to whole numbers.
		sb.append("FPS: ").append((int) fp.getCurrentFps());
		// Locale.US keeps a dot as the decimal separator whatever the system locale.
		sb.append(" | Frame: ").append(String.format(Locale.US, "%.1f", fp.getCurrentFrameMs())).append(" ms");
		sb.append(" (med ").append(String.format(Locale.US, "%.1f", fp.getAvgFrameMs())).append(" ms");
		sb.append(" - min ").append(String.format(Locale.US, "%.1f", fp.getMinFrameMs()));
		sb.append(" - max ").append(String.format(Locale.US, "%.1f", fp.getMaxFrameMs())).append(")");
		sb.append(" | 1% Low: ").append((int) fp.getP1LowFps());
		// Below 30 fps is red, below 55 is yellow, otherwise highlight.
		font.setColor(fp.getCurrentFps() < 30 ? COLOR_BAD :
					  fp.getCurrentFps() < 55 ? COLOR_WARN : COLOR_TEXT_HIGHLIGHT);
		font.draw(batch, sb.toString(), panelX + 12f, lineY);
		lineY -= lineH;

		// 2. Tempo por seção do frame atual
		sb.setLength(0);
		// These are the current frame's section times, not one-second averages. Effects and
		// Overhead are not listed.
		sb.append("CPU: Upd ").append(String.format(Locale.US, "%.1f", fp.getSectionMs(FrameProfiler.SECTION_UPDATE)));
		sb.append(" | World ").append(String.format(Locale.US, "%.1f", fp.getSectionMs(FrameProfiler.SECTION_WORLD)));
		sb.append(" | Entities ").append(String.format(Locale.US, "%.1f", fp.getSectionMs(FrameProfiler.SECTION_ENTITIES)));
		sb.append(" | Light ").append(String.format(Locale.US, "%.1f", fp.getSectionMs(FrameProfiler.SECTION_LIGHTS)));
		sb.append(" | UI ").append(String.format(Locale.US, "%.1f", fp.getSectionMs(FrameProfiler.SECTION_HUD)));
		font.setColor(COLOR_TEXT_DIM);
		font.draw(batch, sb.toString(), panelX + 12f, lineY);
		lineY -= lineH;

		// 3. Memória e Threads
		Runtime rt = Runtime.getRuntime();
		// Used heap is allocated minus free. Shifting by 20 turns bytes into MiB, truncating.
		long heapUsed = (rt.totalMemory() - rt.freeMemory()) >> 20; // MB
		long heapMax = rt.maxMemory() >> 20; // MB
		sb.setLength(0);
		sb.append("Heap: ").append(heapUsed).append("/").append(heapMax).append(" MB");
		sb.append(" | Threads: ").append(Thread.activeCount());
		sb.append(" | Delta: ").append(String.format(Locale.US, "%.2f", Gdx.graphics.getDeltaTime() * 1000.0f)).append(" ms");
		font.setColor(COLOR_TEXT_DIM);
		font.draw(batch, sb.toString(), panelX + 12f, lineY);
		lineY -= lineH;

		// 4. Coordenadas e posição
		sb.setLength(0);
		// One tile is 24 px, and the int cast truncates toward zero: px 100 gives tile 4, and px
		// -10 gives tile 0.
		int sqmX = (int) (px / 24f);
		int sqmY = (int) (py / 24f);
		sb.append("Pos: SQM [").append(sqmX).append(", ").append(sqmY).append(", Z").append(z).append("]");
		sb.append(" (PX: ").append((int) px).append(", ").append((int) py).append(")");
		sb.append(" | Mobs: ").append(mobVisible).append(" visiveis (").append(mobTotal).append(" total)");
		font.setColor(Color.WHITE);
		font.draw(batch, sb.toString(), panelX + 12f, lineY);
		lineY -= lineH;

		// 5. Status de Queda Recente (quadros lentos consecutivos)
		FrameDropDetector.Incident latest = dropDetector.getLatestIncident();
		// A cluster still in progress takes priority over the last recorded incident.
		if (dropDetector.isInCluster()) {
			sb.setLength(0);
			sb.append("!! QUEDA ATIVA: ").append(dropDetector.getCurrentClusterFrames()).append(" quadros lentos consecutivos em andamento !!");
			font.setColor(COLOR_BAD);
			font.draw(batch, sb.toString(), panelX + 12f, lineY);
		} else if (latest != null) {
			// Age counts from the incident's first slow frame, not from its end.
			long ageSec = (System.currentTimeMillis() - latest.timestampMs) / 1000L;
			sb.setLength(0);
			sb.append("Ultimo Drop: ").append(latest.frameCount).append(" qdrs");
			sb.append(" (pico ").append(String.format(Locale.US, "%.1f", latest.peakFrameMs)).append(" ms)");
			sb.append(" ha ").append(ageSec).append("s");
			// A dominantSection of -1 prints "-".
			sb.append(" | Causa: ").append(latest.dominantSection >= 0 ? FrameProfiler.SECTION_NAMES[latest.dominantSection] : "-");
			
			// Cor de alerta se for recente (< 10s)
			font.setColor(ageSec < 10 ? COLOR_WARN : COLOR_TEXT_DIM);
			font.draw(batch, sb.toString(), panelX + 12f, lineY);
		} else {
			sb.setLength(0);
			sb.append("Estabilidade: Nenhuma queda anomala detectada (60+ FPS estavel).");
			font.setColor(COLOR_OK);
			font.draw(batch, sb.toString(), panelX + 12f, lineY);
		}

		// Restores the shared font scale and the batch tint so later drawing is unaffected.
		font.getData().setScale(1f);
		batch.setColor(Color.WHITE);
	}

	/**
	 * Four strips drawn inside the rectangle. The corners overlap, so thickness never enlarges the
	 * box.
	 */
	private void drawRectBorder(SpriteBatch batch, Texture pixel, float x, float y, float w, float h, float thickness) {
		batch.draw(pixel, x, y, w, thickness);
		batch.draw(pixel, x, y + h - thickness, w, thickness);
		batch.draw(pixel, x, y, thickness, h);
		batch.draw(pixel, x + w - thickness, y, thickness, h);
	}
}
