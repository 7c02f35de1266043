package com.renrarel.client;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Graphics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Modo de tela com troca rápida: tela cheia usa os modos do monitor; janela usa
 * tamanhos padrão que cabem na tela. Proporção e resolução trocam em ciclo.
 *
 * <p>Preferências: {@code screenFullscreen}, {@code screenW}, {@code screenH}.</p>
 */
public final class ScreenMode {

	private static final String PREF_FULL = "screenFullscreen";
	private static final String PREF_W = "screenW";
	private static final String PREF_H = "screenH";

	/** Altura mínima de um modo de tela cheia na lista. */
	private static final int MIN_FULL_H = 600;
	/** Margem vertical pra a barra de título e a janela não estourarem a tela. */
	private static final int WINDOW_MARGIN_H = 60;

	public static final String[] ASPECT_LABELS = {"16:9", "16:10", "4:3", "21:9"};
	/**
	 * Index i must mean the same aspect in ASPECT_LABELS, ASPECT and WINDOW_SIZES.
	 */
	private static final float[] ASPECT = {16f / 9f, 16f / 10f, 4f / 3f, 21f / 9f};

	/** Tamanhos padrão da janela por proporção. Só aparecem os que cabem na tela (com {@link #WINDOW_MARGIN_H}). */
	private static final int[][][] WINDOW_SIZES = {
			{{1024, 576}, {1152, 648}, {1280, 720}, {1366, 768}, {1600, 900},
					{1920, 1080}, {2560, 1440}, {3200, 1800}, {3840, 2160}},          // 16:9
			{{1152, 720}, {1280, 800}, {1440, 900}, {1680, 1050}, {1920, 1200}, {2560, 1600}}, // 16:10
			{{800, 600}, {1024, 768}, {1152, 864}, {1280, 960}, {1400, 1050}, {1600, 1200}, {2048, 1536}}, // 4:3
			{{1720, 720}, {2560, 1080}, {3440, 1440}, {5120, 2160}},       // 21:9
	};

	/** Tela cheia pedida (é o que vai para a preferência). */
	private static boolean fullscreen;
	/** Resolução pedida para o modo atual. */
	private static int width;
	private static int height;

	private ScreenMode() {}

	/** false fora do desktop. */
	public static boolean available() {
		return Gdx.app != null && Gdx.app.getType() == Application.ApplicationType.Desktop;
	}

	/** Reaplica o modo salvo. */
	public static void load(Preferences p) {
		if (!available() || p == null) return;
		fullscreen = p.getBoolean(PREF_FULL, false);
		width = p.getInteger(PREF_W, 0);
		height = p.getInteger(PREF_H, 0);
		// With no saved size and no fullscreen, the window keeps the size the launcher gave it.
		if (width > 0 && height > 0) apply();
		else if (fullscreen) apply(); // tela cheia sem resolução salva: usa a nativa
	}

	public static boolean isFullscreen() {
		return available() && Gdx.graphics.isFullscreen();
	}

	/** Alterna a tela cheia: na ida abre o MAIOR modo da proporção atual (ou 16:9);
	 *  na volta abre a janela padrão mais perto de 720 de altura. */
	public static void toggleFullscreen(Preferences prefs) {
		if (!available()) return;
		// fullscreen holds the target state, so the sizes below are for the mode being entered.
		fullscreen = !Gdx.graphics.isFullscreen();
		// An unknown aspect uses 16:9 (index 0). A target aspect with no sizes also falls back to
		// 16:9.
		List<int[]> list = sizes(Math.max(0, aspectOf(curW(), curH())), fullscreen);
		if (list.isEmpty()) list = sizes(0, fullscreen);
		if (!list.isEmpty()) {
			int[] s = fullscreen ? list.get(list.size() - 1) : closest(list, 720);
			set(prefs, s[0], s[1]);
		} else if (fullscreen) {
			// The monitor reports no fullscreen mode of 16:9 at 600 px or taller.
			Graphics.DisplayMode n = nativeMode();
			set(prefs, n.width, n.height);
		} else {
			set(prefs, 1280, 720);
		}
	}

	/** Próxima PROPORÇÃO (+1/-1) mantendo a altura aproximada. */
	public static void nextAspect(Preferences prefs, int dir) {
		if (!available()) return;
		fullscreen = Gdx.graphics.isFullscreen();
		int cur = aspectOf(curW(), curH());
		// Starting from an end makes the first step land on 16:9 going forward, or 21:9 going
		// back.
		if (cur < 0) cur = dir > 0 ? ASPECT.length - 1 : 0;
		// This goes at most one full lap. If no aspect has sizes, nothing changes.
		for (int step = 1; step <= ASPECT.length; step++) { // pula proporções sem nenhum tamanho
			// floorMod keeps the index in 0..3 for negatives: 0 going back gives 3.
			int a = Math.floorMod(cur + (dir >= 0 ? step : -step), ASPECT.length);
			List<int[]> list = sizes(a, fullscreen);
			if (!list.isEmpty()) {
				int[] s = closest(list, curH());
				set(prefs, s[0], s[1]);
				return;
			}
		}
	}

	/** Próxima RESOLUÇÃO (+1/-1) dentro da proporção atual. */
	public static void nextResolution(Preferences prefs, int dir) {
		if (!available()) return;
		fullscreen = Gdx.graphics.isFullscreen();
		int a = Math.max(0, aspectOf(curW(), curH()));
		List<int[]> list = sizes(a, fullscreen);
		if (list.isEmpty()) return;
		int idx = -1;
		for (int i = 0; i < list.size(); i++)
			if (list.get(i)[0] == curW() && list.get(i)[1] == curH()) idx = i;
		// Tamanho atual fora da lista: vai para o mais perto em altura.
		if (idx < 0) idx = list.indexOf(closest(list, curH()));
		else idx = Math.floorMod(idx + (dir >= 0 ? 1 : -1), list.size());
		int[] s = list.get(idx);
		set(prefs, s[0], s[1]);
	}

	public static String aspectLabel() {
		int a = aspectOf(curW(), curH());
		if (a >= 0) return ASPECT_LABELS[a];
		// For example, 1280x1024 gives "1.25:1". The max(1, ...) guards against a zero height.
		return String.format(Locale.ROOT, "%.2f:1", (float) curW() / Math.max(1, curH()));
	}

	public static String resolutionLabel() {
		return curW() + " x " + curH();
	}

	/**
	 * The caller must set fullscreen first. apply() may replace width/height with the real mode,
	 * and those values are what get saved.
	 */
	private static void set(Preferences prefs, int w, int h) {
		width = w;
		height = h;
		apply();
		if (prefs != null) {
			prefs.putBoolean(PREF_FULL, fullscreen);
			prefs.putInteger(PREF_W, width);
			prefs.putInteger(PREF_H, height);
			prefs.flush();
		}
	}

	private static void apply() {
		if (fullscreen) {
			// Tela cheia: usa a resolução salva se o monitor ainda a tem, senão a nativa.
			Graphics.DisplayMode dm = width > 0 ? findMode(width, height) : null;
			if (dm == null) dm = nativeMode();
			width = dm.width;
			height = dm.height;
			Gdx.graphics.setFullscreenMode(dm);
		} else {
			int w = width > 0 ? width : 1280;
			int h = height > 0 ? height : 720;
			Gdx.graphics.setWindowedMode(w, h);
			center(w, h);
		}
	}

	/** Centraliza a janela no monitor atual (topo a no mínimo 30 px). */
	private static void center(int w, int h) {
		if (!(Gdx.graphics instanceof Lwjgl3Graphics lg)) return;
		Graphics.Monitor m = Gdx.graphics.getMonitor();
		Graphics.DisplayMode dm = Gdx.graphics.getDisplayMode(m);
		// For example, a 1920x1080 monitor and a 1280x720 window give offsets of 320 and 180. A
		// window larger than the monitor is pinned at the left edge.
		int x = m.virtualX + Math.max(0, (dm.width - w) / 2);
		int y = m.virtualY + Math.max(30, (dm.height - h) / 2);
		lg.getWindow().setPosition(x, y);
	}

	/**
	 * In fullscreen this reads the display mode instead of the back-buffer size.
	 */
	private static int curW() { return Gdx.graphics.isFullscreen() ? Gdx.graphics.getDisplayMode().width : Gdx.graphics.getWidth(); }
	private static int curH() { return Gdx.graphics.isFullscreen() ? Gdx.graphics.getDisplayMode().height : Gdx.graphics.getHeight(); }

	/** Índice da proporção conhecida mais perto (3% de tolerância) ou -1. */
	static int aspectOf(int w, int h) {
		if (w <= 0 || h <= 0) return -1;
		float ar = (float) w / h;
		int best = -1;
		float min = 0.03f;
		for (int i = 0; i < ASPECT.length; i++) {
			float d = Math.abs(ar / ASPECT[i] - 1f);
			if (d <= min) { min = d; best = i; }
		}
		return best;
	}

	/** Tamanhos do aspecto, do menor pro maior. Cheia: da lista de modos do hardware
	 *  (altura mínima); janela: padrão que cabe na tela (com margem pra barra). */
	private static List<int[]> sizes(int aspect, boolean fullscreen) {
		List<int[]> out = new ArrayList<>();
		Graphics.DisplayMode native0 = nativeMode();
		if (fullscreen) {
			for (Graphics.DisplayMode dm : Gdx.graphics.getDisplayModes()) {
				// Modes with the same size but different refresh rates collapse into one entry.
				if (dm.height < MIN_FULL_H || aspectOf(dm.width, dm.height) != aspect) continue;
				boolean seen = false;
				for (int[] s : out) if (s[0] == dm.width && s[1] == dm.height) seen = true;
				if (!seen) out.add(new int[]{dm.width, dm.height});
			}
			out.sort((a, b) -> a[0] != b[0] ? Integer.compare(a[0], b[0]) : Integer.compare(a[1], b[1]));
		} else {
			for (int[] s : WINDOW_SIZES[aspect])
				if (s[0] <= native0.width && s[1] <= native0.height - WINDOW_MARGIN_H) out.add(s);
		}
		return out;
	}

	private static int[] closest(List<int[]> list, int h) {
		int[] best = list.get(0);
		// On a tie the earlier, smaller entry is kept.
		for (int[] s : list) if (Math.abs(s[1] - h) < Math.abs(best[1] - h)) best = s;
		return best;
	}

	private static Graphics.DisplayMode findMode(int w, int h) {
		Graphics.DisplayMode best = null;
		for (Graphics.DisplayMode dm : Gdx.graphics.getDisplayModes())
			if (dm.width == w && dm.height == h && (best == null || dm.refreshRate > best.refreshRate)) best = dm;
		return best;
	}

	private static Graphics.DisplayMode nativeMode() {
		Graphics.DisplayMode best = Gdx.graphics.getDisplayMode();
		for (Graphics.DisplayMode dm : Gdx.graphics.getDisplayModes())
			if ((long) dm.width * dm.height > (long) best.width * best.height
					|| (dm.width == best.width && dm.height == best.height && dm.refreshRate > best.refreshRate))
				best = dm;
		return best;
	}
}
