package com.renrarel.client.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.NinePatch;

import java.util.HashMap;
import java.util.Map;

/**
 * Procedurally drawn HUD art: the HP/MP/XP bars with their frame and level
 * diamond, the panel nine-patch, icon glyphs, slot cells, count badges, the
 * pickup and close buttons and the joystick discs. Every texture is cached by
 * key until the GL context is lost.
 */
public final class RavionHudArt {

	// Canonical buffer grids. Every bar asset sizes itself from these.
	public static final int BARS_W = 427;
	public static final int BARS_H = 70;

	private static final int CLEAR = 0x00000000;

	/** HP backing, in the 427px bars texture's coordinates. */
	public static final float HP_X = 44f, HP_W = 370f, HP_Y = 9f, HP_H = 28f;
	/** MP backing. */
	public static final float MP_X = 44f, MP_W = 280f, MP_Y = 44f, MP_H = 15f;
	/** XP rail — a single flat cavity. */
	public static final float XP_X = 54f, XP_W = 256f, XP_Y = 65f, XP_H = 3f;
	/** Level diamond centre + inset radius. */
	public static final float LV_X = 29f, LV_Y = 38f, LV_R = 22f;

	/** Fraction (0..1) of a span to its texture u. */
	public static float hpTex(float frac) { return (HP_X + clamp(frac) * HP_W) / BARS_W; }

	/**
	 * For example, mpTex(1) = (44 + 280) / 427 ≈ 0.759, the u of the MP cavity's right tip.
	 */
	public static float mpTex(float frac) { return (MP_X + clamp(frac) * MP_W) / BARS_W; }

	/**
	 * For example, xpTex(0) = 54 / 427 ≈ 0.126.
	 */
	public static float xpTex(float frac) { return (XP_X + clamp(frac) * XP_W) / BARS_W; }

	/**
	 * Out-of-range fractions are pinned, so a gauge never samples past its own span. NaN passes
	 * through unpinned.
	 */
	private static float clamp(float f) { return Math.max(0f, Math.min(1f, f)); }

	// Outline colour shared by all shapes.
	private static final int EDGE = rgba(0x06080dff);

	// Navy scale.
	private static final int NAVY = rgba(0x141c2cff);
	private static final int NAVY2 = rgba(0x1d2940ff);
	private static final int NAVY3 = rgba(0x27365aff);
	private static final int STEEL = rgba(0x3a4560ff);
	private static final int BAR_BG = rgba(0x1a2030ff);

	// Gold shades.
	private static final int GOLD = rgba(0xf2b53aff);
	private static final int GOLD_L = rgba(0xffe3a3ff);
	private static final int GOLD_D = rgba(0x9a6a14ff);

	/**
	 * Creating a Texture needs the GL context, so the getters run on the render thread. The map
	 * has no locking.
	 */
	private static final Map<String, Texture> CACHE = new HashMap<>();

	private static NinePatch panel;

	private RavionHudArt() {}

	/** Drop cached textures built against a context that has since died. */
	public static void forgetForNewContext() {
		// Entries are dropped, not disposed, and each getter redraws on its next call. panel must
		// be cleared too, because panel() checks that field rather than the map.
		CACHE.clear();
		panel = null;
	}

	private static Texture tex(Pixmap p) {
		Texture t = new Texture(p);
		t.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
		// The pixmap is released once uploaded, so after a context loss a texture can only return
		// by being drawn again.
		p.dispose();
		return t;
	}

	private static Pixmap pix(int w, int h) {
		Pixmap p = new Pixmap(w, h, Pixmap.Format.RGBA8888);
		// Blending is off so drawPixel replaces the texel, alpha included. This is what lets CLEAR
		// cut the level diamond out of the HP and MP fills instead of blending over them.
		p.setBlending(Pixmap.Blending.None);
		p.setColor(0, 0, 0, 0);
		p.fill();
		return p;
	}

	/* ---------------- Bars ----------------
	 * Builds the frame and the HP, MP and XP fill layers on one BARS_W x BARS_H
	 * grid. Each fill layer holds only its own cavity; the frame carries the
	 * rims and the level diamond.
	 */
	public static Texture[] bars() {
		// The four bar textures are always stored together, so a cached frame means the other
		// three are cached too.
		Texture frame = CACHE.get("bars.frame");
		if (frame != null) return new Texture[] {frame, CACHE.get("bars.hp"),
				CACHE.get("bars.mp"), CACHE.get("bars.xp")};

		Pixmap F = pix(BARS_W, BARS_H);
		Pixmap H = pix(BARS_W, BARS_H);
		Pixmap Mp = pix(BARS_W, BARS_H);
		Pixmap X = pix(BARS_W, BARS_H);

		for (int y = 0; y < BARS_H; y++) {
			for (int x = 0; x < BARS_W; x++) {
				float fx = x + .5f, fy = y + .5f;

				// Cavities and rims — written first, so the diamond draws on top.
				if (blade(fx, fy, HP_X, HP_Y, HP_W, HP_H)) {
					H.drawPixel(x, y, shade(fx, fy, HP_X, HP_Y, HP_W, HP_H));
					F.drawPixel(x, y, CLEAR);
				} else if (blade(fx, fy, HP_X - 3, HP_Y - 3, HP_W + 6, HP_H + 6))
					F.drawPixel(x, y, EDGE);

				if (blade(fx, fy, MP_X, MP_Y, MP_W, MP_H))
					Mp.drawPixel(x, y, shade(fx, fy, MP_X, MP_Y, MP_W, MP_H));
				else if (blade(fx, fy, MP_X - 3, MP_Y - 3, MP_W + 6, MP_H + 6))
					F.drawPixel(x, y, EDGE);

				// The cavity covers pixel rows 65 to 67, and the rim adds rows 64 and 68, which
				// still fits inside BARS_H of 70.
				if (fx >= XP_X && fx <= XP_X + XP_W && fy >= XP_Y && fy <= XP_Y + XP_H)
					X.drawPixel(x, y, rgba(0xffffffff));
				else if (fx >= XP_X - 2 && fx <= XP_X + XP_W + 2 && fy >= XP_Y - 1 && fy <= XP_Y + XP_H + 1)
					F.drawPixel(x, y, EDGE);

				// Level diamond, drawn over the frame and cut out of the HP and MP fills.
				if (diamond(fx, fy, LV_X, LV_Y, 24)) {
					int c;
					if (!diamond(fx, fy, LV_X, LV_Y, 22)) c = EDGE;
					else if (!diamond(fx, fy, LV_X, LV_Y, 19)) c = fy < LV_Y ? GOLD_L : GOLD;
					else if (!diamond(fx, fy, LV_X, LV_Y, 18)) c = GOLD_D;
					else c = fy < LV_Y - 2 ? NAVY3 : NAVY2;
					F.drawPixel(x, y, c);
					H.drawPixel(x, y, CLEAR);
					Mp.drawPixel(x, y, CLEAR);
				}
			}
		}

		Texture tf = tex(F);
		CACHE.put("bars.frame", tf);
		CACHE.put("bars.hp", tex(H));
		CACHE.put("bars.mp", tex(Mp));
		CACHE.put("bars.xp", tex(X));
		return new Texture[] {tf, CACHE.get("bars.hp"), CACHE.get("bars.mp"), CACHE.get("bars.xp")};
	}

	/** Two-band greyscale gauge fill with darkened segment ticks at each tenth. */
	private static int shade(float x, float y, float bx, float by, float bw, float bh) {
		// The upper two thirds of the cavity are 255 and the rest 165. A tick darkens these to 204
		// and 132.
		int g = (y - by) / bh < .66f ? 255 : 165;
		float t = (x - bx) / bw * 10f;
		// Ticks fall within 0.6 px of a tenth mark. The .5 to 9.5 window drops both ends, leaving
		// nine ticks. For HP the tenths are 37 px apart, so ticks sit near x 81, 118 and so on.
		if (t > .5f && t < 9.5f && Math.abs(t - Math.round(t)) * bw / 10f < .6f) g = Math.round(g * .80f);
		return (g << 24) | (g << 16) | (g << 8) | 0xff;
	}

	/* ---------------- Ornamental HUD bases ---------------- */

	/**
	 * The panel material of the HUD — a navy octagonal box with a gold rim,
	 * built as a 9-slice so it stretches to any panel.
	 */
	public static NinePatch panel() {
		if (panel != null) return panel;
		// The 12 px nine-patch borders match the outer corner cut, so the diagonals stay almost
		// wholly in the fixed corner patches.
		int S = 36;
		Pixmap p = pix(S, S);
		for (int y = 0; y < S; y++)
			for (int x = 0; x < S; x++) {
				float fx = x + .5f, fy = y + .5f;
				int c = CLEAR;
				if (oct(fx, fy, 0, 0, S, S, 12)) c = EDGE;
				if (oct(fx, fy, 2, 2, S - 4, S - 4, 11)) c = GOLD_D;
				if (oct(fx, fy, 3, 3, S - 6, S - 6, 10)) c = fy < S / 2f ? NAVY2 : NAVY;
				p.drawPixel(x, y, c);
			}
		Texture t = tex(p);
		CACHE.put("panel", t);
		return panel = new NinePatch(t, 12, 12, 12, 12);
	}

	/** Thin gilt rule for separating list rows and panel halves. */
	public static Texture divider() {
		Texture t = CACHE.get("divider");
		if (t != null) return t;
		int W = 8, H = 40;
		Pixmap p = pix(W, H);
		for (int y = 6; y < H - 6; y++) p.drawPixel(3, y, GOLD_D);
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++) {
				float fx = x + .5f, fy = y + .5f;
				if (diamond(fx, fy, 4, 20, 4)) p.drawPixel(x, y, diamond(fx, fy, 4, 20, 2.6f) ? GOLD : EDGE);
			}
		t = tex(p);
		CACHE.put("divider", t);
		return t;
	}

	/* ---------------- Icons ----------------
	 * 10x10 glyph masks; '#' cells are drawn. */
	private static final Map<String, String[]> ICONS = new HashMap<>();
	static {
		ICONS.put("gear", new String[] {
			"....##....", "..#.##.#..", ".########.", "..##..##..", "###....###", "###....###",
			"..##..##..", ".########.", "..#.##.#..", "....##...." });
		ICONS.put("people", new String[] {
			"...##.....", "..####....", "..####.##.", "...##.####", "..####.##.", ".######...",
			".######.##", "......####", "......####", ".........." });
		ICONS.put("chat", new String[] {
			"..........", ".########.", "##########", "##.#.#.###", "##########", "##########",
			".########.", ".##.......", ".#........", ".........." });
		ICONS.put("map", new String[] {
			"#..##..##.", "###.####.#", "#.####.###", "###.#.####", "#.####.#.#", "###..#####",
			"#.######.#", "####.#.###", ".##..##..#", ".........." });
		ICONS.put("swords", new String[] {
			"#.......#.", ".#.....#..", "..#...#...", "...#.#....", "....#.....", "...#.#....",
			"..#...#...", "####.####.", ".#.....#..", "#.......#." });
		ICONS.put("exit", new String[] {
			"##......##", "###....###", ".###..###.", "..######..", "...####...", "...####...",
			"..######..", ".###..###.", "###....###", "##......##" });
		// A hand taking, for the pickup button.
		ICONS.put("hand", new String[] {
			"...#.#....", "..##.##.#.", "..##.##.##", "..##.##.##", "#.#######.", "##.######.",
			".#######..", "..######..", "...####...", ".........." });
		// Tab glyphs.
		ICONS.put("bag", new String[] {
			"...####...", "..#....#..", ".########.", "##########", "##.####.##", "##.####.##",
			"##......##", "##########", "##########", ".########." });
		ICONS.put("helmet", new String[] {
			"...####...", ".########.", "##########", "##########", "#..####..#", "##########",
			"###.##.###", "###.##.###", ".##....##.", ".........." });
		ICONS.put("scroll", new String[] {
			"########..", "#########.", ".########.", ".#......#.", ".########.", ".#.....##.",
			".########.", ".########.", "..########", "..#######." });
		ICONS.put("coin", new String[] {
			"...####...", ".########.", ".##....##.", "##..##..##", "##.####.##", "##.####.##",
			"##..##..##", ".##....##.", ".########.", "...####..." });
		ICONS.put("wheel", new String[] {
			"...####...", ".##.##.##.", ".#..##..#.", "#...##...#", "##########", "##########",
			"#...##...#", ".#..##..#.", ".##.##.##.", "...####..." });
	}

	public static final int CREAM = rgba(0xf1e2c0ff);
	public static final int GOLD_ICON = GOLD;
	public static final int RED = rgba(0xff6b5eff);
	public static final int RED_D = rgba(0xa3302aff);
	public static final int BLUE = rgba(0x8fd0ffff);
	public static final int BLUE_D = rgba(0x2f6aa8ff);

	public static Texture icon(String name, int on, int off) {
		// The colours are part of the key, so one glyph in two tints makes two textures. An
		// unknown name still yields and caches a blank texture.
		String key = "icon." + name + "." + on + "." + off;
		Texture t = CACHE.get(key);
		if (t != null) return t;
		int S = 70;
		Pixmap p = pix(S, S);
		drawIcon(p, name, S / 2, S / 2, 3, on, off);
		t = tex(p);
		CACHE.put(key, t);
		return t;
	}

	/**
	 * Draws a named glyph centred at (cx, cy), each cell scale pixels wide,
	 * with an EDGE outline; the top 40% of rows use on, the rest off.
	 */
	private static void drawIcon(Pixmap p, String name, int cx, int cy, int scale, int on, int off) {
		String[] art = ICONS.get(name);
		if (art == null) return;
		// Centring uses only the row count. At scale 3 a 10-row mask is 30 px and starts at 20 in
		// a 70 px texture.
		int h = art.length, size = h * scale, ox = cx - size / 2, oy = cy - size / 2;
		for (int row = 0; row < h; row++)
			for (int col = 0; col < art[row].length(); col++) {
				if (art[row].charAt(col) != '#') continue;
				// Each cell grows by one pixel per side in EDGE. The fill pass then overwrites the
				// cells, leaving a one-pixel outline.
				for (int dy = -1; dy <= scale; dy++)
					for (int dx = -1; dx <= scale; dx++)
						p.drawPixel(col * scale + ox + dx, row * scale + oy + dy, EDGE);
			}
		for (int row = 0; row < h; row++)
			for (int col = 0; col < art[row].length(); col++) {
				if (art[row].charAt(col) != '#') continue;
				for (int dy = 0; dy < scale; dy++)
					for (int dx = 0; dx < scale; dx++)
						p.drawPixel(col * scale + ox + dx, row * scale + oy + dy,
								row < h * .4f ? on : off);
			}
	}

	/** Menu glyph, cream on top and gold below. */
	public static Texture menuIcon(String name) {
		return icon(name, CREAM, GOLD_ICON);
	}

	/**
	 * Copies a cell pixmap into a new one cut to an octagon, with a two-step
	 * rim in the cell's own border and fill colours.
	 */
	public static Pixmap octIcon(Pixmap slot) {
		int w = slot.getWidth(), h = slot.getHeight();
		// A 70 px cell gets a cut of 14. Cells up to 17 px wide get the minimum of 3.
		float radius = Math.max(3, Math.round(w * .20f));
		// Outline and fill straight from the cell's own texels.
		int probeY = h / 2;
		// Alpha is the low byte of an RGBA8888 texel. A mostly transparent probe falls back to
		// EDGE for the border and to the border for the fill.
		int border = slot.getPixel(0, probeY);
		if ((border & 0xff) < 0x80) border = EDGE;
		int fill = slot.getPixel(1, probeY);
		if ((fill & 0xff) < 0x80) fill = border;

		// No clear is needed because the loop writes every pixel. Neither pixmap is disposed here.
		Pixmap p = new Pixmap(w, h, Pixmap.Format.RGBA8888);
		p.setBlending(Pixmap.Blending.None);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				float fx = x + .5f, fy = y + .5f;
				int c;
				// All three tests share one box, so only the diagonal corners differ. Raising the
				// cut by 1.42 moves a diagonal in by about one pixel, so each rim step is one
				// pixel wide. Along the straight sides the slot's own texels are kept.
				if (!oct(fx, fy, 0, 0, w, h, radius)) c = CLEAR;
				else if (!oct(fx, fy, 0, 0, w, h, radius + 1.42f)) c = border;
				else if (!oct(fx, fy, 0, 0, w, h, radius + 2.84f)) c = fill;
				else c = slot.getPixel(x, y);
				p.drawPixel(x, y, c);
			}
		return p;
	}

	/* ---------------- Slot cell ----------------
	 * The icon cell: an octagon with a bevel ring (gold when selected, steel
	 * otherwise), a navy face with a lighter upper band, and four corner
	 * rivets. */
	public static Texture slot(int side, boolean on) {
		String key = "slot." + side + "." + on;
		Texture t = CACHE.get(key);
		if (t != null) return t;
		t = tex(slotPixmap(side, on));
		CACHE.put(key, t);
		return t;
	}

	private static Pixmap slotPixmap(int side, boolean on) {
		int S = side;
		Pixmap p = pix(S, S);
		float r = S * .22f;
		for (int y = 0; y < S; y++)
			for (int x = 0; x < S; x++) {
				float fx = x + .5f, fy = y + .5f;
				int c = CLEAR;
				if (oct(fx, fy, 0, 0, S, S, r)) c = EDGE;
				if (oct(fx, fy, 3, 3, S - 6, S - 6, r - 2)) c = on ? GOLD : STEEL;
				if (oct(fx, fy, 6, 6, S - 12, S - 12, r - 4)) c = NAVY;
				// At side 70 the band ends near y 26.9. Keeping x between r and S - r holds it off
				// the cut corners.
				if (c == NAVY && fy < 8 + (S - 16) * .35f && fx > r && fx < S - r) c = NAVY2;
				p.drawPixel(x, y, c);
			}
		// Corner rivets.
		float[][] rv = {{5, 5}, {S - 5, 5}, {5, S - 5}, {S - 5, S - 5}};
		for (float[] v : rv)
			for (int y = 0; y < S; y++)
				for (int x = 0; x < S; x++) {
					float fx = x + .5f, fy = y + .5f;
					if (diamond(fx, fy, v[0], v[1], 6)) p.drawPixel(x, y,
							diamond(fx, fy, v[0], v[1], 4.2f) ? (fy < v[1] ? GOLD_L : GOLD) : EDGE);
				}
		return p;
	}

	/**
	 * Backing plaque for a stack count. Its width follows the digit count
	 * (up to two, three, more); level 2 is red, level 1 orange-rimmed and
	 * anything else gold-rimmed.
	 */
	public static Texture countBadge(int value, int level) {
		int w;
		// Width goes by the value itself: 2 or less gives 30 px, exactly 3 gives 40, and anything
		// higher gives 50. The key holds the width, so all values above 3 share one texture.
		if (value <= 2) w = 30;
		else if (value == 3) w = 40;
		else w = 50;
		// The level is keyed as given, so levels other than 1 and 2 draw identical gold plaques
		// but each gets its own entry.
		String key = "badge." + w + "." + level;
		Texture t = CACHE.get(key);
		if (t != null) return t;

		int base, mid;
		if (level == 2)      { base = RED;     mid = RED_D; }
		else if (level == 1) { base = rgba(0xffb53aff); mid = NAVY; }
		else                 { base = GOLD_D;  mid = NAVY; }

		Pixmap p = pix(w, 22);
		int h = p.getHeight(), wf = p.getWidth();
		for (int y = 0; y < h; y++)
			for (int x = 0; x < wf; x++) {
				float fx = x + .5f, fy = y + .5f;
				int c = CLEAR;
				if (oct(fx, fy, 0, 0, wf, h, 6))       c = EDGE;
				if (oct(fx, fy, 1.5f, 1.5f, wf - 3, h - 3, 5)) c = base;
				if (oct(fx, fy, 3, 3, wf - 6, h - 6, 4))       c = mid;
				// glossy lip
				if (c == mid && fy < 3 + (h - 6) * .45f) c = level == 2 ? RED_D : NAVY2;
				p.drawPixel(x, y, c);
			}
		t = tex(p);
		CACHE.put(key, t);
		return t;
	}

	/* ---------------- Pickup button ---------------- */

	public static Texture pickup() {
		Texture t = CACHE.get("pickup");
		if (t != null) return t;
		// A plain slot cell carrying the hand glyph.
		Pixmap p = slotPixmap(70, false);
		drawIcon(p, "hand", 35, 35, 3, CREAM, GOLD);
		t = tex(p);
		CACHE.put("pickup", t);
		return t;
	}

	/* ---------------- Close (X) button ----------------
	 * A navy octagon with a gold rim carrying the exit glyph. */
	public static Texture close() {
		Texture t = CACHE.get("close");
		if (t != null) return t;
		int S = 70;
		Pixmap p = pix(S, S);
		for (int y = 0; y < S; y++)
			for (int x = 0; x < S; x++) {
				float fx = x + .5f, fy = y + .5f;
				int c = CLEAR;
				// Wider than tall.
				if (oct(fx, fy, 2, 6, S - 4, S - 12, 16)) c = EDGE;
				if (oct(fx, fy, 4, 8, S - 8, S - 16, 15)) c = GOLD_D;
				if (oct(fx, fy, 5, 9, S - 10, S - 18, 14)) c = fy < S / 2f ? NAVY2 : NAVY;
				p.drawPixel(x, y, c);
			}
		drawIcon(p, "exit", S / 2, S / 2, 3, CREAM, GOLD);
		t = tex(p);
		CACHE.put("close", t);
		return t;
	}

	/* ---------------- Joystick ----------------
	 * Two white discs with translucent alpha, linearly filtered: a base plate
	 * and a knob, each with a brighter rim. */
	public static Texture joystickBase(int d) {
		String key = "joy.base." + d;
		Texture t = CACHE.get(key);
		if (t != null) return t;
		Pixmap p = pix(d, d);
		// rad stops one pixel short, leaving a transparent border.
		float c = d / 2f, rad = c - 1;
		for (int y = 0; y < d; y++)
			for (int x = 0; x < d; x++) {
				float dist = (float) Math.sqrt((x + .5f - c) * (x + .5f - c) + (y + .5f - c) * (y + .5f - c));
				if (dist > rad) continue;
				// faint fill, brighter lip
				float a = dist >= rad - 2 ? .19f : .08f;
				// Color.rgba8888 scales alpha to 0..255, so .19 is about 48.
				p.drawPixel(x, y, Color.rgba8888(1, 1, 1, a));
			}
		t = new Texture(p);
		t.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		p.dispose();
		CACHE.put(key, t);
		return t;
	}

	public static Texture joystickKnob(int d) {
		String key = "joy.knob." + d;
		Texture t = CACHE.get(key);
		if (t != null) return t;
		Pixmap p = pix(d, d);
		float c = d / 2f, rad = c - 1;
		for (int y = 0; y < d; y++)
			for (int x = 0; x < d; x++) {
				float dist = (float) Math.sqrt((x + .5f - c) * (x + .5f - c) + (y + .5f - c) * (y + .5f - c));
				if (dist > rad) continue;
				// bright ring, softer core
				float a = dist >= rad - 3 ? .63f : .35f;
				p.drawPixel(x, y, Color.rgba8888(1, 1, 1, a));
			}
		t = new Texture(p);
		t.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		p.dispose();
		CACHE.put(key, t);
		return t;
	}

	/* --------------- Shapes --------------- */

	/** Box with both ends cut to a point at mid-height. */
	private static boolean blade(float x, float y, float bx, float by, float bw, float bh) {
		// Ends taper at 45 degrees. With HP's half-height of 14, each tip is 14 px long.
		if (x < bx || y < by || x > bx + bw || y > by + bh) return false;
		float dy = Math.abs(y - (by + bh / 2f));
		return x - bx >= dy && bx + bw - x >= dy;
	}

	private static boolean diamond(float x, float y, float cx, float cy, float r) {
		return Math.abs(x - cx) + Math.abs(y - cy) <= r;
	}

	/** Box with all four corners cut diagonally by cut. */
	private static boolean oct(float x, float y, float bx, float by, float bw, float bh, float cut) {
		if (x < bx || y < by || x > bx + bw || y > by + bh) return false;
		return (x - bx) + (y - by) >= cut && (bx + bw - x) + (y - by) >= cut
				&& (x - bx) + (by + bh - y) >= cut && (bx + bw - x) + (by + bh - y) >= cut;
	}

	/**
	 * Colours are written as 0xRRGGBBAA, the RGBA8888 layout drawPixel takes.
	 */
	private static int rgba(int v) {
		return v;
	}
}
