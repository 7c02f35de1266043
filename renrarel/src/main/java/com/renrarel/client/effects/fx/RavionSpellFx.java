/*
 * Builds the client's spell animations as drawing routines keyed by integer ids, and registers one
 * thrown-blade missile. Small static helpers each draw one element at a given moment: sigil rings,
 * rising motes, rays, rings, crosses, orbits, cracks and debris. Factory methods such as
 * heavySlash, aura, healTier and strikeTier wrap those helpers in RavionFx.newEffect with a
 * duration and a lambda that receives the painter, the elapsed time t and a position. register is
 * what fills the two maps. Some entries draw other effects with the same t, and the missile's
 * impact looks up id 1004 in the effect map at draw time. Particle randomness comes from
 * painter.rng seeded by particle index, so the same particles come back on every frame.
 */
package com.renrarel.client.effects.fx;

import java.util.Map;

/**
 * Holder for the spell palettes, drawing helpers and effect factories; every member is static.
 */
final class RavionSpellFx {
	/**
	 * Private so that no instance can be created.
	 */
	private RavionSpellFx() {
	}

	/**
	 * The R_ palettes have five entries, and helpers read fixed indices from them: palette[4] in
	 * bubble, wind, shout, lotus and tileBloom's last variant, and palette.length-1 in pillar,
	 * rays and ringOut. Each D_ array is built from one R_ array through RavionFx.dropHighlight
	 * when the class initialises.
	 */
	static final int[] R_STEEL = { 0xffffff, 0xf0f0f8, 0xc8c8d4, 0x7a7a88, 0x1c1c24 };
	static final int[] D_STEEL = RavionFx.dropHighlight(R_STEEL);
	static final int[] R_BLOODY = { 0xffd0c8, 0xff5a4a, 0xd61f1f, 0x7a0b0b, 0x280202 };
	static final int[] D_BLOODY = RavionFx.dropHighlight(R_BLOODY);
	/**
	 * The F_ arrays have four entries. They are passed as the flames palette to aura and
	 * auraFlames, and F_NATURE[0] and F_NATURE[2] are also read directly as single colours.
	 */
	static final int[] F_BLOODFIRE = { 0xffd0c0, 0xff5a3a, 0xd3262c, 0x6a0a10 };
	static final int[] F_HOLYFIRE = { 0xffffff, 0xfff1b0, 0xffc93c, 0xb07d12 };
	static final int[] F_SPIRIT = { 0xffffff, 0xc8fff6, 0x5fe6d6, 0x1f8f88 };
	static final int[] F_STORM = { 0xffffff, 0xe2c6ff, 0xa678ff, 0x5b2fd0 };
	static final int[] F_NATURE = { 0xf0ffd0, 0xb8f03e, 0x5fb52a, 0x2c661b };
	static final int[] R_SKIN = { 0xffffff, 0xfff0d8, 0xe0b888, 0xa87448, 0x341c08 };
	static final int[] D_SKIN = RavionFx.dropHighlight(R_SKIN);
	static final int[] R_SHADOW = { 0xd8b8ff, 0x9a4fe0, 0x55208f, 0x2a0e48, 0x0a0214 };
	static final int[] D_SHADOW = RavionFx.dropHighlight(R_SHADOW);
	static final int[] D_GOLD = RavionFx.dropHighlight(RavionFx.R_GOLD);
	static final int[] D_PINK = RavionFx.dropHighlight(RavionFx.R_PINK);
	static final int[] D_PURPLE = RavionFx.dropHighlight(RavionFx.R_PURPLE);
	static final int[] D_WHITE = RavionFx.dropHighlight(RavionFx.R_WHITE);
	static final int[] D_MANA = RavionFx.dropHighlight(RavionFx.R_MANA);
	static final int[] D_RED = RavionFx.dropHighlight(RavionFx.R_RED);
	static final int[] D_WATER = RavionFx.dropHighlight(RavionFx.R_WATER);

	/**
	 * Draws a flattened magic circle. First a halo at 0.45·alpha, then an outer ring in palette[1]
	 * and a ring one unit smaller in palette[3], both at 0.9·alpha. Then four diamonds on an
	 * ellipse whose vertical radius is 0.42·radius, the same 0.42 passed to halo and circle. The
	 * painter is left at 0.9·alpha, so callers set alpha again before the next draw.
	 */
	static void sigil(Px painter, float x, float y, float radius, int[] palette, float time, float spin, float alpha) {
		painter.setAlpha(0.45f * alpha);
		painter.halo(x, y, radius, palette[2], 0.42f, 0);
		painter.setAlpha(0.9f * alpha);
		painter.circle(x, y, radius, palette[1], 0.42f);
		painter.circle(x, y, radius - 1, palette[3], 0.42f);
		// The diamonds sit a quarter turn apart and all advance by time·spin radians. For example,
		// spin 3 at time 0.5 turns them 1.5 rad, and a negative spin turns them the other way.
		for (int i = 0; i < 4; i++) {
			float angle = i / 4f * Px.TAU + time * spin;
			painter.shadedDiamond(x + RavionFx.cos(angle) * radius, y + RavionFx.sin(angle) * radius * 0.42f, 1, palette);
		}
	}

	/**
	 * Each mote i has a fixed base angle, evenly spread over count, and a life fraction frac from
	 * 0 to 1. Its orbit radius shrinks from rise to 0.5·rise and it climbs by drift toward smaller
	 * y, while alpha falls as 1 - frac². For example, at frac 0.5 the mote is at 0.75·rise, has
	 * climbed 0.5·drift and has alpha 0.75. A count of zero draws nothing.
	 */
	static void motes(Px painter, float t, float span, float cx, float cy, int count, float rise, float drift, int[] palette, int seed, float sway) {
		// Callers draw their sigil at y + 9, so the motes start two units above that ring's
		// centre.
		float top = cy + 9f;
		for (int i = 0; i < count; i++) {
			// Each mote consumes exactly one next() value from its own seed, i·53 + seed, so
			// changing seed gives a different stagger.
			Rng random = painter.rng(i * 53 + seed);
			float baseAngle = i / (float)count * Px.TAU;
			// A mote lives only while dist is within [0, 0.55·span]. Its start is staggered by up
			// to 0.45·span through next(). For span 1, each visible mote therefore lasts 0.55.
			float dist = t - random.next() * span * 0.45f;
			float range = 0.55f * span;
			if (dist < 0 || dist > range) {
				continue;
			}
			float frac = dist / range;
			// The mote turns by sway radians over its life, on top of its base angle.
			float angle = baseAngle + frac * sway;
			float size = 1f;
			float radius = (1f - 0.5f * frac) * rise;
			painter.setAlpha(1f - frac * frac);
			float px = cx + RavionFx.cos(angle) * radius;
			// The orbit is squashed vertically to 0.3 of its radius, so motes circle in a flat
			// band while they climb.
			float py = top - 2f - frac * drift + RavionFx.sin(angle) * radius * 0.3f;
			if (i % 4 == 0) {
				size = 2;
			}
			painter.shadedDiamond(px, py, size, palette);
		}
	}

	/**
	 * Draws five flame tongues standing on y + 10. Each height is the row's base height plus a ±3
	 * wobble, at frequency 11 with a per-flame phase of 1.7·i, all scaled by strength. A tongue
	 * only 1 unit tall or less is skipped. For example, at strength 0.1 the tallest row reaches at
	 * most (17+3)·0.1 = 2, while the outer rows stay under 1.3.
	 */
	static void auraFlames(Px painter, float t, float x, float y, float strength, int[] palette) {
		float base = y + 10f;
		// Each row is {x offset, base height, width}. The loop bound of 5 matches the five rows.
		float[][] flames = { { -8, 10, 3 }, { -4, 14, 3 }, { 0, 17, 4 }, { 4, 14, 3 }, { 8, 10, 3 } };
		for (int i = 0; i < 5; i++) {
			float reach = flames[i][1];
			float height = (reach + RavionFx.sin(11f * t + 1.7f * i) * 3f) * strength;
			if (height > 1f) {
				painter.setAlpha(0.85f);
				// i·1.9 gives each tongue its own phase, so neighbouring flames do not flicker in
				// step.
				painter.tongue(x + flames[i][0], base, height, flames[i][2], palette, t, i * 1.9f);
			}
		}
	}

	/**
	 * Draws a column 44 units tall, from y - 34 down to y + 10. The body is drawn in palette[2]
	 * for pass indices 0 to 4 with the last palette entry, then comes an inner strip in palette[1]
	 * and a one-unit core in palette[0]. The single setAlpha at the top applies to all of it.
	 */
	static void pillar(Px painter, float x, float y, float width, int[] palette, float alpha) {
		painter.setAlpha(alpha);
		for (int i = 0; i < 5; i++) {
			painter.pass(i, palette[palette.length - 1]);
			painter.rect(x - width / 2f, y - 34f, width, 44f, palette[2]);
		}
		float top = y - 34f;
		// The strip is inset by one unit on each side, with a floor of one unit, so widths of 3 or
		// less still show a strip.
		painter.rect(x - width / 2f + 1f, top, Math.max(1f, width - 2f), 44f, palette[1]);
		painter.rect(x - 0.5f, top, 1f, 44f, palette[0]);
	}

	/**
	 * Draws count spokes evenly spaced from rotation. Even-index spokes reach outer and odd ones
	 * reach 0.6·outer; for count 8 and outer 15 the spokes alternate 15 and 9. Each spoke is drawn
	 * with the five passes in palette[2], then gets a palette[0] core that stops at 0.75 of its
	 * tip.
	 */
	static void rays(Px painter, float x, float y, int count, float inner, float outer, float rotation, int[] palette) {
		for (int i = 0; i < count; i++) {
			float angle = i / (float)count * Px.TAU + rotation;
			// (i & 1) picks out odd indices, so an odd count ends with a long spoke right next to
			// the first long spoke.
			float tip = (i & 1) == 0 ? outer : 0.6f * outer;
			for (int pass = 0; pass < 5; pass++) {
				painter.pass(pass, palette[palette.length - 1]);
				painter.line(x + RavionFx.cos(angle) * inner, y + RavionFx.sin(angle) * inner, x + RavionFx.cos(angle) * tip, y + RavionFx.sin(angle) * tip, palette[2]);
			}
			// The core reuses the spoke's angle and inner start and scales only the tip, so it
			// stays centred inside the outlined spoke.
			painter.line(x + RavionFx.cos(angle) * inner, y + RavionFx.sin(angle) * inner, x + RavionFx.cos(angle) * tip * 0.75f, y + RavionFx.sin(angle) * tip * 0.75f, palette[0]);
		}
	}

	/**
	 * Draws a ring of width two in palette[2], at radius and radius + 1, with the five passes,
	 * then puts a palette[0] line on the inner edge. The alpha argument is forwarded as circle's
	 * fifth argument, the same slot sigil fills with 0.42. The opacity itself comes from the
	 * setAlpha call made by the caller.
	 */
	static void ringOut(Px painter, float x, float y, float radius, float alpha, int[] palette) {
		// The pass colour is the last palette entry, so palettes of any length work here.
		for (int i = 0; i < 5; i++) {
			painter.pass(i, palette[palette.length - 1]);
			painter.circle(x, y, radius, palette[2], alpha);
			painter.circle(x, y, radius + 1, palette[2], alpha);
		}
		painter.circle(x, y, radius, palette[0], alpha);
	}

	/**
	 * Draws a plus sign: a vertical bar (2·size+1) wide and (6·size+1) tall, crossed by the same
	 * bar turned sideways. Both are drawn with five passes in palette[3], which needs a palette of
	 * at least four entries.
	 */
	static void miniCross(Px painter, float x, float y, int size, int[] palette) {
		for (int i = 0; i < 5; i++) {
			painter.pass(i, palette[3]);
			painter.rect(x - size, y - size * 3, size * 2 + 1, size * 6 + 1, palette[1]);
			painter.rect(x - size * 3, y - size, size * 6 + 1, size * 2 + 1, palette[1]);
		}
		// Highlight inside the vertical bar, inset by one on every side. For size 1 the bars are
		// 3×7 and 7×3, and the highlight is a 1×5 strip from (x, y - 2).
		painter.rect(x - size + 1, y - size * 3 + 1, Math.max(1, size * 2 - 1), Math.max(1, size * 6 - 1), palette[0]);
	}

	/**
	 * Places count diamonds on an ellipse with horizontal radius rx and vertical radius rx·ry, so
	 * ry is a ratio and not a length. The ellipse turns at speed radians per unit of t. Diamonds
	 * on the half where the sine is positive are drawn at full alpha and size, and the others at
	 * 0.55·alpha and size - 1, never below 1, which reads as depth.
	 */
	static void orbit(Px painter, float t, float cx, float cy, int count, float rx, float ry, float speed, int size, int[] palette, float alpha) {
		for (int i = 0; i < count; i++) {
			float angle = i / (float)count * Px.TAU + t * speed;
			float sin = RavionFx.sin(angle);
			// Alpha is set per diamond because the front and back halves differ.
			painter.setAlpha((sin > 0 ? 1f : 0.55f) * alpha);
			painter.shadedDiamond(cx + RavionFx.cos(angle) * rx, cy + sin * rx * ry, sin > 0 ? size : Math.max(1, size - 1), palette);
		}
	}

	/**
	 * Draws one chain link as twelve pixels on a 3.2 by 1.8 ellipse. Each pixel is rotated by
	 * angle using the standard 2D rotation (u·cos - v·sin, u·sin + v·cos), and every pixel is
	 * drawn in palette[1] with the five passes in palette[3].
	 */
	static void link(Px painter, float x, float y, float angle, int[] palette) {
		float cos = RavionFx.cos(angle);
		float sin = RavionFx.sin(angle);
		for (int i = 0; i < 5; i++) {
			painter.pass(i, palette[3]);
			for (int s = 0; s < 12; s++) {
				float a = s / 12f * Px.TAU;
				float u = RavionFx.cos(a) * 3.2f;
				float v = RavionFx.sin(a) * 1.8f;
				// The link's centre is (x, y), because u and v are offsets around the origin
				// before rotation.
				painter.pixel(x + u * cos - v * sin, y + u * sin + v * cos, palette[1]);
			}
		}
	}

	/**
	 * Draws six ground cracks spreading out from (x, y), each a three-segment polyline squashed
	 * vertically to 0.45. length is a growth fraction from 0 to 1 applied to every segment
	 * endpoint, and callers grow it with easeOutCubic. For example, at length 0.5 the points sit
	 * at 1/6, 1/3 and 1/2 of the crack's full length.
	 */
	static void cracks(Px painter, float x, float y, float reach, float length, int[] palette, int seed) {
		for (int i = 0; i < 6; i++) {
			Rng random = painter.rng(i * 47 + seed);
			// A crack's angle is its sixth of a turn plus up to 0.5 rad from its own seed, i·47 +
			// seed. Its full length is reach times 0.7 to 1.2.
			float angle = i / 6f * Px.TAU + random.next() * 0.5f;
			float segLen = reach * (random.next() * 0.5f + 0.7f);
			float px = x;
			float py = y;
			for (int s = 1; s <= 3; s++) {
				// Each ray uses five next() values in a fixed order: angle, length, then one
				// jitter per segment.
				float frac = s / 3f * length;
				float jitter = (random.next() - 0.5f) * 2.5f;
				float nx = x + RavionFx.cos(angle) * segLen * frac + RavionFx.cos(angle + 1.57f) * jitter;
				// Jitter of up to ±1.25 runs at right angles to the crack, which is the angle plus
				// 1.57, and is squashed by the same 0.45 as the crack's main direction.
				float ny = y + RavionFx.sin(angle) * segLen * frac * 0.45f + RavionFx.sin(angle + 1.57f) * jitter * 0.45f;
				for (int pass = 0; pass < 5; pass++) {
					painter.pass(pass, palette[3]);
					painter.line(px, py, nx, ny, palette[3]);
				}
				px = nx;
				py = ny;
			}
		}
	}

	/**
	 * Throws count fragments from (x, y). t is time since the impact, and callers pass their punch
	 * time. Each fragment moves as angle·dist·t with gravity 85·t², and disappears once it falls
	 * back past y. Alpha fades linearly, and the whole spray is gone after t = 0.45.
	 */
	static void debris(Px painter, float t, float x, float y, int count, int[] palette, int seed, float spread) {
		for (int i = 0; i < count; i++) {
			// Each particle reseeds from its index, and its next() values come out in call order.
			// Adding or reordering an next() call changes every particle's path.
			Rng random = painter.rng(i * 13 + seed);
			// The angle lies between -0.9π and -0.1π, so sin(angle) is negative and every launch
			// starts toward smaller y.
			float angle = (random.next() * 0.8f + 0.1f) * -RavionFx.PI;
			float dist = (random.next() * 0.6f + 0.6f) * spread;
			if (t > 0.45f) {
				continue;
			}
			// Worked example: at angle -π/2 with dist 45 and t = 0.2, py = y - 9 + 3.4 = y - 5.6.
			// At larger t the gravity term wins, py passes y and the fragment is skipped.
			float py = y + RavionFx.sin(angle) * dist * t + 85f * t * t;
			if (py > y) {
				continue;
			}
			painter.setAlpha(1f - t / 0.45f);
			// The third next() value, used only for fragments that are drawn, makes about 40% of
			// them size 2.
			painter.shadedDiamond(x + RavionFx.cos(angle) * dist * t, py, random.next() < 0.4f ? 2 : 1, palette);
		}
	}

	static int[] p4(int[] palette) {
		return RavionFx.dropHighlight(palette);
	}

	/**
	 * Builds a slash effect lasting 0.75 when heavy and 0.6 otherwise. Each slash is a crescent
	 * whose leading angle eases out over 0.12 and whose trailing angle follows after 0.1 over
	 * 0.26, so the arc sweeps and then closes. A heavy slash adds a mirrored second slash 0.09
	 * later. After the punch time an impact blob, a ground ring, cracks, debris and, optionally,
	 * sparks follow. palette colours the crescents and palette2 colours the debris.
	 */
	static RavionFx.Effect heavySlash(float startAngle, float endAngle, float reach, float scale, float width, int[] palette, int[] palette2, boolean heavy, boolean sparks) {
		float duration = heavy ? 0.75f : 0.6f;
		return RavionFx.newEffect(duration, (painter, t, x, y) -> {
			int slashes = heavy ? 2 : 1;
			for (int hit = 0; hit < slashes; hit++) {
				// The second slash runs on a clock 0.09 behind the first and is skipped until that
				// clock reaches zero.
				float local = t - hit * 0.09f;
				if (local < 0f) {
					continue;
				}
				// head reaches 1 at local 0.12 and tail reaches 1 at local 0.36, where that slash
				// stops. At local 0.06 the tail is still 0, so the arc runs from the start angle
				// to easeOutCubic(0.5) of the span.
				float head = RavionFx.easeOutCubic(RavionFx.clamp(local / 0.12f, 0f, 1f));
				float tail = RavionFx.clamp((local - 0.1f) / 0.26f, 0f, 1f);
				if (tail >= 1f) {
					continue;
				}
				// the second (heavy) slash mirrors the first one's angles
				float from = hit == 0 ? startAngle : RavionFx.PI - endAngle;
				float to = hit == 0 ? endAngle : RavionFx.PI - startAngle;
				float span = to - from;
				float a1 = from + span * tail;
				float a2 = from + span * head;
				// Fading with 1 - tail² keeps the slash bright for most of its retreat.
				painter.setAlpha(1f - tail * tail);
				RavionFx.cres(painter, x, y - 2f, reach, a1, a2, palette, scale, width);
			}
			// Impact time starts at 0.16 for heavy slashes and 0.1 otherwise. Everything below is
			// measured from this moment.
			float punch = t - (heavy ? 0.16f : 0.1f);
			if (punch > 0f && punch < 0.3f) {
				float k = punch / 0.3f;
				painter.setAlpha(1f - k);
				// For 0.3 after impact a blob shrinks from radius 9 (heavy) or 7 down to 1. Its
				// palette is chosen by heavy, not by the palette argument.
				RavionFx.radialBlob(painter, x, y, 1f + (heavy ? 8f : 6f) * (1f - k), heavy ? R_BLOODY : R_STEEL, 1f, 2f, t * 9f, 0.25f);
				painter.setAlpha(0.9f * (1f - k));
				// The ground ring grows from 4 to 18 (heavy) or 14, eased, over the same 0.3.
				ringOut(painter, x, y + 6f, 4f + (heavy ? 14f : 10f) * RavionFx.easeOut(k), 0.42f, RavionFx.R_STONE);
			}
			if (punch > 0f) {
				// Cracks and debris stay at alpha 1 until t = 0.55·duration, then fade linearly to
				// 0 exactly at duration. For a heavy slash that is from 0.4125 to 0.75.
				painter.setAlpha(RavionFx.clamp(1f - (t - 0.55f * duration) / (duration * 0.45f), 0f, 1f));
				// Cracks reach full length 0.15 after impact. Their length and seed depend on
				// heavy.
				cracks(painter, x, y + 7f, heavy ? 13f : 9f, RavionFx.easeOutCubic(RavionFx.clamp(punch / 0.15f, 0f, 1f)), RavionFx.D_STONE, heavy ? 9 : 4);
				debris(painter, punch, x, y + 7f, heavy ? 10 : 6, palette2, 3, 45f);
			}
			if (sparks && punch > 0f) {
				// Five sparks with fixed seeds, launched between -0.8π and -0.2π at 30 to 50
				// units, fading over 0.45 of impact time.
				for (int i = 0; i < 5; i++) {
					Rng random = painter.rng(i * 17 + 2);
					float angle = (random.next() * 0.6f + 0.2f) * -RavionFx.PI;
					float dist = 30f + random.next() * 20f;
					// Same ballistic path as debris, but a spark is kept until it falls 9 units
					// past y.
					float py = y + RavionFx.sin(angle) * dist * punch + 85f * punch * punch;
					if (py > y + 9f) {
						continue;
					}
					painter.setAlpha(1f - RavionFx.clamp(punch / 0.45f, 0f, 1f));
					painter.shadedDiamond(x + RavionFx.cos(angle) * dist * punch, py, 1, RavionFx.D_BLOOD);
				}
			}
		});
	}

	/**
	 * Builds a short sweeping crescent lasting 0.38, or 0.45 when wide, with a dust blob fading at
	 * the feet. The crescent's leading edge eases in over 0.14, and the trailing edge starts at
	 * 0.1 and reaches its end at 0.32. Both sweep 4.6 rad from the same start angle. wide makes
	 * the crescent thicker and adds seven blood diamonds thrown outward.
	 */
	static RavionFx.Effect whirl(int[] palette, float reach, boolean wide) {
		float duration = wide ? 0.45f : 0.38f;
		return RavionFx.newEffect(duration, (painter, t, x, y) -> {
			// head and tail are fractions of the 4.6 rad sweep. The crescent covers the angles
			// between them.
			float head = RavionFx.easeOutCubic(RavionFx.clamp(t / 0.14f, 0f, 1f));
			float tail = RavionFx.clamp((t - 0.1f) / 0.22f, 0f, 1f);
			if (tail < 1f) {
				painter.setAlpha(1f - tail * tail);
				RavionFx.cres(painter, x, y, reach, -2.8274333f + tail * 4.6f, -2.8274333f + head * 4.6f, palette, 0.7f, wide ? 5f : 4f);
			}
			if (wide) {
				for (int i = 0; i < 7; i++) {
					Rng random = painter.rng(i * 11 + 5);
					// Each diamond starts between 0.05 and 0.15 and lives 0.3. In that time it
					// moves 6 units beyond reach and 6 units toward smaller y.
					float local = t - 0.05f - random.next() * 0.1f;
					if (local < 0f || local > 0.3f) {
						continue;
					}
					float k = local / 0.3f;
					float angle = random.next() * Px.TAU;
					painter.setAlpha(1f - k);
					painter.shadedDiamond(x + RavionFx.cos(angle) * (reach + k * 6f), y + RavionFx.sin(angle) * (reach + k * 6f) * 0.7f - k * 6f, 1, RavionFx.D_BLOOD);
				}
			}
			// Dust opacity falls from 0.6 at t = 0 to 0 at duration.
			painter.setAlpha((1f - t / duration) * 0.6f);
			RavionFx.directionalBlob(painter, x, y + 7f, 2f + 8f * t, RavionFx.DUST, 0.5f, 0f, t * 2f, 0.13f, -1, -1);
		});
	}

	/**
	 * Builds a standing aura. A sigil grows to radius 12 over 0.25 and an optional pillar fades
	 * over the first 0.35. Flame tongues are drawn only when flames is non-null, and motes use
	 * span = duration, so their stagger and lifetime scale with the effect. All parts share one
	 * strength taken from env on normalised time.
	 */
	static RavionFx.Effect aura(int[] palette, int[] flames, float duration, int particles, boolean pillarOn) {
		// The dust palette is derived once when the factory runs, and every frame of this effect
		// reuses it.
		int[] dust = RavionFx.dropHighlight(palette);
		return RavionFx.newEffect(duration, (painter, t, x, y) -> {
			// t / duration normalises the clock, so the same envelope fractions work for any
			// duration.
			float strength = RavionFx.env(t / duration, 0.12f, 0.65f);
			sigil(painter, x, y + 9f, 12f * RavionFx.easeOut(RavionFx.clamp(t / 0.25f, 0f, 1f)), palette, t, 3f, strength);
			if (pillarOn && t < 0.35f) {
				pillar(painter, x, y, 8f, palette, 0.35f * (1f - t / 0.35f));
			}
			if (flames != null) {
				auraFlames(painter, t, x, y, strength, flames);
			}
			// The motes use seed 7, rise 10 and drift 28, and particles sets how many appear.
			motes(painter, t, duration, x, y, particles, 10f, 28f, dust, 7, 5f);
		});
	}

	/**
	 * Builds a heal effect scaled by tier. Duration is 0.7 + 0.12·tier, which gives 0.82, 0.94 and
	 * 1.06 for tiers 1 to 3. The sigil radius is 7 + 2.5·tier, giving 9.5, 12 and 14.5. The mote
	 * count is 6 + 4·tier and their rise is tier + 8.
	 */
	static RavionFx.Effect healTier(int[] palette, int tier) {
		float duration = 0.7f + tier * 0.12f;
		int[] dust = RavionFx.dropHighlight(palette);
		return RavionFx.newEffect(duration, (painter, t, x, y) -> {
			float k = t / duration;
			float strength = RavionFx.env(k, 0.1f, 0.6f);
			sigil(painter, x, y + 9f, (7f + tier * 2.5f) * RavionFx.easeOut(RavionFx.clamp(t / 0.2f, 0f, 1f)), palette, t, 2.5f, strength);
			// Only tier 3 and above add the spinning rays, during the first 0.4.
			if (tier >= 3 && t < 0.4f) {
				painter.setAlpha(0.7f * (1f - t / 0.4f));
				rays(painter, x, y - 4f, 8, 6f, 15f, t * 2f, palette);
			}
			float blink = RavionFx.clamp(t / 0.18f, 0f, 1f);
			// The rising cross is drawn until 70% of the effect. It is size 1 below tier 2 and
			// size 2 from tier 2 on.
			if (k < 0.7f) {
				painter.setAlpha(strength);
				miniCross(painter, x, y - 5f - k * 6f, tier < 2 ? 1 : 2, dust);
			}
			// The mote seed is tier + 3, so tiers scatter their motes differently.
			motes(painter, t, duration, x, y, 6 + tier * 4, tier + 8, 24f, dust, tier + 3, 4f);
			// The opening flash is drawn last, on top of the motes, and fades out over the first
			// 0.18.
			if (blink < 1f) {
				painter.setAlpha(1f - blink);
				RavionFx.radialBlob(painter, x, y - 3f, 3f + tier * 1.5f, palette, 1f, 0f, t * 6f, 0.2f);
			}
		});
	}

	/**
	 * Builds a 0.7 effect that rises from a tile. A ground ring grows from 4 to 10, and an icon
	 * climbs from y + 2 to y - 8. Variants 0, 1 and 2 pick a cross, a diamond or a star, and three
	 * sparkle pixels rise from below. variant also enters the sparkle seed, so variants scatter
	 * their sparkles differently.
	 */
	static RavionFx.Effect tileBloom(int[] palette, int variant) {
		int[] dust = RavionFx.dropHighlight(palette);
		return RavionFx.newEffect(0.7f, (painter, t, x, y) -> {
			float k = t / 0.7f;
			float strength = RavionFx.env(k, 0.15f, 0.55f);
			painter.setAlpha(0.6f * strength);
			// The ring is centred 7 units below the effect point.
			painter.circle(x, y + 7f, 4f + RavionFx.easeOut(k) * 6f, palette[2], 0.4f);
			painter.setAlpha(strength);
			float cy = y + 2f - k * 10f;
			if (variant == 0) {
				miniCross(painter, x, cy, 1, dust);
			} else if (variant == 1) {
				painter.shadedDiamond(x, cy, 3, dust);
			} else if (variant == 2) {
				painter.star(x, cy, 3, palette[1], palette[0]);
				painter.shadedDiamond(x, cy, 1, dust);
			} else {
				// Every variant other than 0, 1 or 2 lands here, for example 3. This branch reads
				// palette[4], so it needs a five-entry palette.
				for (int pass = 0; pass < 5; pass++) {
					painter.pass(pass, palette[4]);
					painter.line(x - 3, cy + 3, x + 3, cy - 3, palette[2]);
				}
				painter.shadedDiamond(x + 3, cy - 3, 1, dust);
			}
			// Each sparkle starts within 0.2, lives 0.5, climbs 16 units and has its own random x
			// within ±7.
			for (int i = 0; i < 3; i++) {
				Rng random = painter.rng(i * 7 + variant);
				float local = t - random.next() * 0.2f;
				if (local < 0 || local > 0.5f) {
					continue;
				}
				float kk = local / 0.5f;
				painter.setAlpha(1f - kk);
				painter.pixel(x + (random.next() - 0.5f) * 14f, y + 6f - kk * 16f, palette[1]);
			}
		});
	}

	/**
	 * Builds a 0.8 effect where eight particles burst out from 3 to 15 units. Each is drawn as a
	 * palette diamond for the first 60% of its life and as a palette2 star after that. Between
	 * 0.35 and 0.7 a palette2 ring expands from 4 to 16 with a small cross at its centre.
	 */
	static RavionFx.Effect cleanse(int[] palette, int[] palette2) {
		int[] dust = RavionFx.dropHighlight(palette2);
		return RavionFx.newEffect(0.8f, (painter, t, x, y) -> {
			for (int i = 0; i < 8; i++) {
				Rng random = painter.rng(i * 19 + 3);
				float angle = random.next() * Px.TAU;
				float local = t - random.next() * 0.2f;
				// Each particle starts within the first 0.2 and lasts 0.55, so all of them are
				// gone by 0.75.
				if (local < 0 || local > 0.55f) {
					continue;
				}
				float k = local / 0.55f;
				float dist = 3f + RavionFx.easeOut(k) * 12f;
				float px = x + RavionFx.cos(angle) * dist;
				float py = y - 2f + RavionFx.sin(angle) * dist * 0.8f - 4f * k;
				painter.setAlpha(1f - k);
				// The switch at k = 0.6 is what swaps the particle to the second palette.
				if (k < 0.6f) {
					painter.shadedDiamond(px, py, 1, palette);
				} else {
					painter.star(px, py, 1, palette2[1], palette2[0]);
				}
			}
			// outward only lies strictly between 0 and 1 while t is between 0.35 and 0.7, so the
			// ring shows only in that window.
			float outward = RavionFx.clamp((t - 0.35f) / 0.35f, 0f, 1f);
			if (t > 0.35f && outward < 1f) {
				painter.setAlpha(1f - outward);
				ringOut(painter, x, y, 4f + outward * 12f, 0.8f, palette2);
				miniCross(painter, x, y - 4f, 1, dust);
			}
		});
	}

	/**
	 * Builds a 1.1 effect. A ground ring at y + 8 grows to radius 12 over 0.3, and six diamonds
	 * circle it. Five smoke puffs rise 20 units, and a blob flashes between 0.45 and 0.7.
	 */
	static RavionFx.Effect summon(int[] palette) {
		int[] dust = RavionFx.dropHighlight(palette);
		return RavionFx.newEffect(1.1f, (painter, t, x, y) -> {
			float strength = RavionFx.env(t / 1.1f, 0.15f, 0.65f);
			float cy = y + 8f;
			// The same radius drives the halo, the ring and the diamond orbit, so all three grow
			// together.
			float radius = 12f * RavionFx.easeOut(RavionFx.clamp(t / 0.3f, 0f, 1f));
			painter.setAlpha(0.5f * strength);
			painter.halo(x, cy, radius, palette[2], 0.42f, 0);
			painter.setAlpha(strength);
			ringOut(painter, x, cy, radius, 0.42f, palette);
			for (int i = 0; i < 6; i++) {
				float angle = i / 6f * Px.TAU + 1.5f * t;
				painter.shadedDiamond(x + RavionFx.cos(angle) * radius * 0.7f, cy + RavionFx.sin(angle) * radius * 0.3f, 1, dust);
			}
			// Each puff starts between 0.2 and 0.5, lives 0.7, and grows from 2 to 5 while rising.
			for (int i = 0; i < 5; i++) {
				Rng random = painter.rng(i * 9 + 4);
				float local = t - 0.2f - random.next() * 0.3f;
				if (local < 0 || local > 0.7f) {
					continue;
				}
				float k = local / 0.7f;
				painter.setAlpha(0.8f * (1f - k));
				RavionFx.directionalBlob(painter, x + (random.next() - 0.5f) * 14f, cy - 3f - k * 20f, 2f + k * 3f, RavionFx.B_SMOKE, i, t * 2f);
			}
			// The flash blob shrinks from radius 7 to 1 over its 0.25 window.
			float bloodRise = t - 0.45f;
			if (bloodRise > 0 && bloodRise < 0.25f) {
				float fade = 1f - bloodRise / 0.25f;
				painter.setAlpha(fade);
				RavionFx.radialBlob(painter, x, y - 2f, 1f + fade * 6f, palette, 1f, 0f, t * 8f, 0.2f);
			}
		});
	}

	/**
	 * With ring set, builds a 0.7 burst of 14 diamonds thrown outward that also drift toward
	 * larger y by 40·t², with a circle flash before 0.12. Otherwise builds a 1.0 bubble: a halo
	 * and an outlined circle that grow to radius 13 over 0.3, six orbiting diamonds and a moving
	 * shine arc.
	 */
	static RavionFx.Effect bubble(int[] palette, boolean ring) {
		int[] dust = RavionFx.dropHighlight(palette);
		// In the bubble branch env receives raw t, which matches normalised time here because that
		// branch's duration is 1.
		return RavionFx.newEffect(ring ? 0.7f : 1f, (painter, t, x, y) -> {
			if (ring) {
				for (int i = 0; i < 14; i++) {
					Rng random = painter.rng(i * 7 + 1);
					float angle = i / 14f * Px.TAU + random.next() * 0.3f;
					float dist = 12f + (30f + random.next() * 20f) * t;
					painter.setAlpha(1f - t / 0.7f);
					// Each burst diamond starts 12 units out and travels 30 to 50 units per unit
					// t. Its y distance is stretched by 1.1, and every third diamond is size 2.
					painter.shadedDiamond(x + RavionFx.cos(angle) * dist, y - 2f + RavionFx.sin(angle) * dist * 1.1f + t * t * 40f, i % 3 == 0 ? 2 : 1, dust);
				}
				if (t < 0.12f) {
					painter.setAlpha(1f);
					painter.circle(x, y - 2f, 13f, palette[0], 1.1f);
				}
			} else {
				float expand = RavionFx.easeOutCubic(RavionFx.clamp(t / 0.3f, 0f, 1f));
				float strength = RavionFx.env(t, 0.1f, 0.7f);
				painter.setAlpha(0.25f * strength);
				float cy = y - 2f;
				float radius = 13f * expand;
				// The halo's last argument, floor(12·t), steps 12 times per unit of t.
				painter.halo(x, cy, radius, palette[2], 1.1f, RavionFx.floor(12f * t));
				painter.setAlpha(strength);
				for (int i = 0; i < 5; i++) {
					painter.pass(i, palette[4]);
					painter.circle(x, cy, radius, palette[2], 1.1f);
				}
				painter.circle(x, cy, radius - 1f, palette[1], 1.1f);
				for (int i = 0; i < 6; i++) {
					float angle = i / 6f * Px.TAU + 1.2f * t;
					painter.shadedDiamond(x + RavionFx.cos(angle) * 13f * expand, cy + RavionFx.sin(angle) * 13f * expand * 1.1f, 1, dust);
				}
				// shine is 1.6·t wrapped into [0, 1). At t = 0.5 it is 0.8, so the arc spans -1.6
				// to -0.8 rad. It wraps back after t = 0.625.
				float shine = 1.6f * t % 1f;
				painter.setAlpha(strength * 0.6f);
				painter.arc(x, cy, 11f * expand, shine - 2.4f, shine - 1.6f, palette[0], 1.1f);
			}
		});
	}

	/**
	 * Builds a 0.7 gust. Streaks start 0.06 apart and each slides 22 units in +x over 0.45, with a
	 * curl at its front. Four dust puffs drift in -x. With swirl set, two chevrons slide by 6
	 * between 0.1 and 0.55.
	 */
	static RavionFx.Effect wind(int[] palette, int streaks, boolean swirl) {
		return RavionFx.newEffect(0.7f, (painter, t, x, y) -> {
			for (int i = 0; i < streaks; i++) {
				float local = t - 0.06f * i;
				if (local < 0 || local > 0.45f) {
					continue;
				}
				float k = local / 0.45f;
				// The streaks split 18 units of height evenly. With 3 streaks they sit at y - 10,
				// y - 4 and y + 2.
				float sy = y - 10f + i * 18f / streaks;
				float sx = x - 14f + 22f * k;
				painter.setAlpha(1f - k);
				for (int pass = 0; pass < 5; pass++) {
					painter.pass(pass, palette[4]);
					painter.line(sx - 8f, sy, sx + 4f, sy, palette[2]);
					painter.arc(sx + 4f, sy - 2f, 2f, -1.6f, 1.6f, palette[2], 1f);
				}
				painter.line(sx - 6f, sy, sx + 3f, sy, palette[0]);
			}
			// Puff i uses seed i·5 + 2 and starts within 0.2 of the beginning.
			for (int i = 0; i < 4; i++) {
				Rng random = painter.rng(i * 5 + 2);
				float local = t - random.next() * 0.2f;
				if (local < 0 || local > 0.5f) {
					continue;
				}
				float k = local / 0.5f;
				painter.setAlpha(0.7f * (1f - k));
				RavionFx.directionalBlob(painter, x - 4f - k * 10f + (random.next() - 0.5f) * 6f, y + 8f - k * 3f, 1.5f + k * 2f, RavionFx.DUST, i, t * 2f);
			}
			// The two chevrons start 6 units apart and fade as they move.
			if (swirl && t > 0.1f && t < 0.55f) {
				float k = (t - 0.1f) / 0.45f;
				painter.setAlpha(1f - k);
				for (int prong = 0; prong < 2; prong++) {
					float px = x - 2f + prong * 6 + k * 6f;
					for (int pass = 0; pass < 5; pass++) {
						painter.pass(pass, palette[4]);
						painter.line(px - 3f, y - 8f, px + 2f, y - 4f, palette[1]);
						painter.line(px + 2f, y - 4f, px - 3f, y, palette[1]);
					}
				}
			}
		});
	}

	/**
	 * Builds a rising golden glow whose size grows with level. Duration is 0.8 + 0.1·level, the
	 * halo radius is 8 + 3·level and the rays run from 5 + level to 9 + 3·level. For level 2 that
	 * is duration 1.0, halo 14, rays from 7 to 15 and a blob of radius 5. The centre climbs 8
	 * units over the life.
	 */
	static RavionFx.Effect light(int level) {
		return RavionFx.newEffect(0.8f + level * 0.1f, (painter, t, x, y) -> {
			// This divisor must match the duration passed to newEffect on the line above. Otherwise
			// strength and the rise would not finish together with the effect. Level 3 gives 1.1.
			float k = t / (0.8f + level * 0.1f);
			float strength = RavionFx.env(k, 0.15f, 0.6f);
			float cy = y - 6f - k * 8f;
			painter.setAlpha(0.35f * strength);
			painter.halo(x, cy, 8f + level * 3, 0xfff1b0, 1f, RavionFx.floor(14f * t));
			painter.setAlpha(strength);
			rays(painter, x, cy, 8, 5f + level, 9f + level * 3f, t * 1.5f, RavionFx.R_GOLD);
			RavionFx.radialBlob(painter, x, cy, 3f + level, RavionFx.R_GOLD, 1f, 0f, t * 6f, 0.15f);
		});
	}

	/**
	 * Builds count punches spaced 0.1 apart, each lasting 0.3, with a total duration of 0.5 +
	 * 0.08·count. Each punch shows a skin blob for its first half, an expanding white ring and
	 * four speed lines. ring adds two upward streaks over 0.25. heavy enlarges the blob and ring
	 * and adds three circling gold diamonds after 0.2.
	 */
	static RavionFx.Effect punches(int count, boolean ring, boolean heavy) {
		return RavionFx.newEffect(0.5f + count * 0.08f, (painter, t, x, y) -> {
			for (int i = 0; i < count; i++) {
				float local = t - 0.1f * i;
				if (local < 0 || local > 0.3f) {
					continue;
				}
				float k = local / 0.3f;
				// Multiple punches are spread 7 units apart around x and alternate 3 units either
				// side of y. For count 2 that gives (-3.5, -3) and (3.5, 3).
				float ox = count == 1 ? 0f : (i - (count - 1) / 2f) * 7f;
				float oy = count == 1 ? 0f : (i % 2 == 0 ? -3f : 3f);
				painter.setAlpha(1f);
				// The blob radius shrinks as 1 - 1.6·k. At k = 0.5 a heavy blob is 1 + 7·0.2 =
				// 2.4, and it is dropped after that.
				if (k < 0.5f) {
					RavionFx.radialBlob(painter, x + ox, y + oy, 1f + (heavy ? 7f : 4.5f) * (1f - k * 1.6f), R_SKIN, 1f, i, t * 12f, 0.25f);
				}
				painter.setAlpha(1f - k);
				ringOut(painter, x + ox, y + oy, 2f + k * (heavy ? 12 : 7), 0.8f, RavionFx.R_WHITE);
				for (int a = 0; a < 4; a++) {
					// The speed lines sit at diagonal quarter turns, rotated by i radians, so
					// consecutive punches point differently.
					float angle = a / 4f * Px.TAU + 0.78f + i;
					painter.line(x + ox + RavionFx.cos(angle) * (3f + k * 4f), y + oy + RavionFx.sin(angle) * (3f + k * 4f), x + ox + RavionFx.cos(angle) * (6f + k * 7f), y + oy + RavionFx.sin(angle) * (6f + k * 7f), 0xffffff);
				}
			}
			// The streaks reach their full length of 26 and 22 at t = 0.25, which is also when
			// they have faded out.
			if (ring) {
				float jab = RavionFx.clamp(t / 0.25f, 0f, 1f);
				painter.setAlpha(1f - jab);
				for (int pass = 0; pass < 5; pass++) {
					painter.pass(pass, RavionFx.OUT);
					painter.line(x - 1f, y + 8f, x + 1f, y + 8f - 26f * jab, 0xffffff);
					painter.line(x + 2f, y + 8f, x + 4f, y + 8f - 22f * jab, 0xfff0d8);
				}
			}
			// The diamonds are 2.094 rad apart and spin at 8 rad per unit of t, fading as 1 - k²
			// from 0.2 to 0.6.
			if (heavy && t > 0.2f) {
				float k = RavionFx.clamp((t - 0.2f) / 0.4f, 0f, 1f);
				for (int i = 0; i < 3; i++) {
					float angle = t * 8f + i * 2.094f;
					painter.setAlpha(1f - k * k);
					painter.shadedDiamond(x + RavionFx.cos(angle) * 9f, y - 14f + RavionFx.sin(angle) * 3f, 2, D_GOLD);
				}
			}
		});
	}

	/**
	 * Builds an elemental strike around a burst effect that is created once per factory call.
	 * Duration is 0.5 + 0.25·scale. storm adds a bolt (kind 1) or a pillar (any other kind) for
	 * the first 0.25 and delays the burst by 0.08. kind 2 adds rising spikes and kind 3 adds
	 * falling rocks.
	 */
	static RavionFx.Effect strikeTier(int[] palette, float scale, boolean storm, int kind) {
		// The particle count is truncated: scale 0.85 gives (int)11.1 = 11 and scale 1.15 gives
		// (int)12.9 = 12. The boolean flag is true only for scales above 1.05.
		RavionFx.Effect burst = RavionFx.mBurst(palette, 0.5f + 0.2f * scale, scale, (int)(6f + scale * 6f), scale > 1.05f, null);
		return RavionFx.newEffect(0.5f + 0.25f * scale, (painter, t, x, y) -> {
			if (storm && t < 0.25f) {
				painter.setAlpha(1f - t / 0.25f);
				if (kind == 1) {
					RavionFx.thickZig(painter, x + 3f, y - 34f, x, y, RavionFx.floor(t / 0.04f), RavionFx.R_ENERGY, 6, 4f);
				} else {
					pillar(painter, x, y, 6f + 3f * scale, palette, 0.8f);
				}
			}
			// Clamping to 0 means the burst receives 0 during the storm delay instead of a
			// negative time.
			burst.draw(painter, Math.max(0f, t - (storm ? 0.08f : 0f)), x, y);
			if (kind == 2 && t > 0.05f) {
				painter.setAlpha(1f);
				// Each row is {x offset, height scaled by scale, third value}, so larger tiers
				// raise taller spikes.
				float[][] spikes = { { -6, 12 * scale, 5 }, { 0, 18 * scale, 6 }, { 6, 11 * scale, 5 } };
				float rise = RavionFx.clamp((t - 0.05f) / 0.15f, 0f, 1f);
				// rise runs from 0 to 1 over 0.05 to 0.2 and fall runs from 1 to 0 over 0.4 to
				// 0.6. Their product holds the spikes up in between.
				float fall = RavionFx.clamp(1f - (t - 0.4f) / 0.2f, 0f, 1f);
				RavionFx.mSpikes(painter, y + 10f, x, spikes, RavionFx.dropHighlight(palette), rise * fall);
			} else if (kind == 3 && t > 0.05f) {
				// The rock clock starts 0.22 ahead at t = 0.05. Each rock row carries an x offset,
				// a small per-rock delay and a size scaled by scale.
				RavionFx.rockFall(painter, 0.22f + (t - 0.05f), x, y - 4f, new float[][] { { -6, 0, 2.5f * scale }, { 5, 0.04f, 2f * scale }, { 0, 0.08f, 3f * scale } }, RavionFx.R_STONE);
			}
		});
	}

	/**
	 * Builds a 0.8 binding effect. Three chains, 120° apart and turned by 0.5 rad, close in on the
	 * centre over 0.3 and fade out from 0.55 to 0.8. Once they have closed, a palette2 ring
	 * expands until 0.55.
	 */
	static RavionFx.Effect chains(int[] palette, int[] palette2) {
		return RavionFx.newEffect(0.8f, (painter, t, x, y) -> {
			float reach = RavionFx.easeOutCubic(RavionFx.clamp(t / 0.3f, 0f, 1f));
			float alpha = t > 0.55f ? 1f - (t - 0.55f) / 0.25f : 1f;
			for (int link = 0; link < 3; link++) {
				float angle = link / 3f * Px.TAU + 0.5f;
				// The first link starts at 21 units and ends at 5, eased. The later links follow
				// at 4-unit steps.
				float len = (1f - reach) * 16f + 5f;
				painter.setAlpha(alpha);
				for (int s = 0; s < 4; s++) {
					// Alternate links are turned a further 1.57 rad so neighbours cross. The y
					// distance is squashed to 0.8.
					RavionSpellFx.link(painter, x + RavionFx.cos(angle) * (len + s * 4f), y - 2f + RavionFx.sin(angle) * (len + s * 4f) * 0.8f, angle + (s & 1) * 1.57f, palette);
				}
			}
			// reach saturates at t = 0.3, so cast runs from 0 to 1 between 0.3 and 0.55.
			if (reach >= 1f && t < 0.55f) {
				float cast = (t - 0.3f) / 0.25f;
				painter.setAlpha(1f - cast);
				ringOut(painter, x, y - 2f, 5f + cast * 6f, 0.8f, palette2);
			}
		});
	}

	// Fills the spell effect table by id and registers the thrown-blade missile.
	static void register(Map<Integer, RavionFx.Effect> effects, Map<Integer, RavionFx.Missile> missiles) {
		effects.put(1001, heavySlash(-2.3f, 0.9f, 14f, 1.15f, 6f, D_STEEL, RavionFx.D_STONE, false, false));
		// Ids 1001 to 1004 differ only in their arguments: 1002 alone is heavy with sparks, which
		// adds the mirrored second slash, the bloody blob and the larger ring.
		effects.put(1002, heavySlash(-2.4f, 0.7f, 15f, 1.1f, 6f, D_BLOODY, RavionFx.D_STONE, true, true));
		effects.put(1003, mSlashOne(D_STEEL, 10f, -2f, 0.2f, 0.9f, 4f));
		effects.put(1004, heavySlash(-2.1f, 0.6f, 12f, 1f, 5f, D_BLOODY, RavionFx.D_BLOOD, false, true));
		effects.put(1005, whirl(D_STEEL, 11f, false));
		effects.put(1006, whirl(D_BLOODY, 12f, true));
		effects.put(1007, mSlashOne(D_STEEL, 12f, -2.8f, -0.3f, 0.55f, 5f));
		// Three small crescents at x - 5, x and x + 5, each 0.08 behind the last, followed by five
		// blood drops starting from 0.12, staggered 0.07 apart.
		effects.put(1008, RavionFx.newEffect(0.75f, (painter, t, x, y) -> {
			for (int i = 0; i < 3; i++) {
				float local = t - i * 0.08f;
				if (local < 0) {
					continue;
				}
				float head = RavionFx.easeOutCubic(RavionFx.clamp(local / 0.08f, 0f, 1f));
				float tail = RavionFx.clamp((local - 0.06f) / 0.2f, 0f, 1f);
				if (tail >= 1f) {
					continue;
				}
				painter.setAlpha(1f - tail);
				RavionFx.cres(painter, x + (i - 1) * 5, y - 4f, 7f, -2.2f + tail * 1.6f, -2.2f + head * 1.6f, D_BLOODY, 1.3f, 3f);
			}
			for (int i = 0; i < 5; i++) {
				float local = t - 0.12f - 0.07f * i;
				if (local < 0 || local > 0.45f) {
					continue;
				}
				painter.setAlpha(1f - local / 0.45f);
				// The drops fall 110·local². For example, local 0.3 gives 9.9 units.
				painter.shadedDiamond(x - 5f + i * 2.5f, y - 2f + local * local * 110f, 1, RavionFx.D_BLOOD);
			}
		}));
		effects.put(1009, shout(RavionFx.R_RED));
		effects.put(1010, shout(RavionFx.R_GOLD));
		effects.put(1011, aura(R_BLOODY, F_BLOODFIRE, 1f, 10, false));
		// A steel sigil with six orbiting diamonds. Between 0.35 and 0.65 fling eases in,
		// shrinking the orbit to 0.75 of its radius and fading in an outlined circle.
		effects.put(1012, RavionFx.newEffect(1f, (painter, t, x, y) -> {
			float strength = RavionFx.env(t, 0.1f, 0.7f);
			float fling = RavionFx.easeOutCubic(RavionFx.clamp((t - 0.35f) / 0.3f, 0f, 1f));
			sigil(painter, x, y + 9f, 12f, R_STEEL, t, 2f, strength);
			// An ry of 0.45 makes the orbit's vertical radius 0.45 of its horizontal radius.
			orbit(painter, t, x, y - 2f, 6, 13f * (1f - 0.25f * fling), 0.45f, 4f, 3, D_STEEL, strength);
			if (fling > 0) {
				painter.setAlpha(strength * fling);
				for (int pass = 0; pass < 5; pass++) {
					painter.pass(pass, RavionFx.OUT);
					painter.circle(x, y - 2f, 11f, 0xc8c8d4, 1.1f);
				}
				painter.circle(x, y - 2f, 10f, 0xffffff, 1.1f);
			}
		}));
		effects.put(1013, wind(RavionFx.R_GOLD, 3, true));
		// Lasts 1.2. Over a steel sigil a pillar fades during the first 0.4, eight diamonds orbit
		// and motes rise over the full 1.2, while a gold blob at y - 22 shows from 0.3 to 0.8.
		effects.put(1014, RavionFx.newEffect(1.2f, (painter, t, x, y) -> {
			float strength = RavionFx.env(t / 1.2f, 0.1f, 0.7f);
			sigil(painter, x, y + 9f, 13f, R_STEEL, t, 2f, strength);
			if (t < 0.4f) {
				pillar(painter, x, y, 12f, R_STEEL, 0.5f * (1f - t / 0.4f));
			}
			orbit(painter, t, x, y - 4f, 8, 14f, 0.4f, 3f, 3, D_STEEL, strength);
			motes(painter, t, 1.2f, x, y, 10, 11f, 30f, D_STEEL, 9, 4f);
			float burst = t - 0.3f;
			if (burst > 0 && burst < 0.5f) {
				painter.setAlpha(1f - burst / 0.5f);
				RavionFx.directionalBlob(painter, x, y - 22f, 3f, D_GOLD, 1f, 0f, 0f, 0.1f, -1, 0xffffff);
			}
		}));
		// The palette literal is created once here, and 1016 gets its own identical copy.
		effects.put(1015, healTier(new int[] { 0xffffff, 0xf0ffd8, 0x9ae05f, 0x4a8c1e, 0x14300a }, 1));
		effects.put(1016, healTier(new int[] { 0xffffff, 0xf0ffd8, 0x9ae05f, 0x4a8c1e, 0x14300a }, 2));
		effects.put(1017, healTier(R_BLOODY, 1));
		effects.put(1018, healTier(R_BLOODY, 2));
		effects.put(1019, healTier(R_BLOODY, 3));
		effects.put(1020, RavionFx.mBurst(RavionFx.R_CYAN, 0.45f, 0.6f, 8, false, null));
		effects.put(1021, RavionFx.mBurst(RavionFx.R_CYAN, 0.55f, 0.85f, 12, true, null));
		effects.put(1022, RavionFx.newEffect(0.75f, (painter, t, x, y) -> {
			// The holy burst is created anew on each frame and drawn with the same t. Six diamonds
			// then drift toward larger y and sway by sin(local·9 + i).
			RavionFx.mBurst(RavionFx.R_HOLY, 0.6f, 1f, 10, true, null).draw(painter, t, x, y);
			for (int i = 0; i < 6; i++) {
				Rng random = painter.rng(i * 7 + 3);
				float local = t - 0.15f - random.next() * 0.15f;
				if (local < 0 || local > 0.5f) {
					continue;
				}
				float k = local / 0.5f;
				painter.setAlpha(1f - k);
				painter.shadedDiamond(x + (random.next() - 0.5f) * 22f + RavionFx.sin(local * 9f + i) * 2f, y - 10f + k * 18f, 1, D_WHITE);
			}
		}));
		// k saturates at t = 0.4, so the final 0.15 of the 0.55 effect draws everything at alpha
		// 0.
		effects.put(1023, RavionFx.newEffect(0.55f, (painter, t, x, y) -> {
			float k = RavionFx.clamp(t / 0.4f, 0f, 1f);
			painter.setAlpha(1f - k);
			rays(painter, x, y - 2f, 8, 3f, 8f + k * 8f, t * 3f, RavionFx.R_HOLY);
			painter.setAlpha(1f - k);
			RavionFx.radialBlob(painter, x, y - 2f, (1f - k) * 4f + 1f, RavionFx.R_HOLY, 1f, 0f, t * 8f, 0.2f);
			ringOut(painter, x, y - 2f, 3f + k * 10f, 0.8f, RavionFx.R_HOLY);
		}));
		// A holy pillar during the first 0.35, the tier-2 green heal, and five sparkles that each
		// start within 0.3 and drift 22 units toward larger y.
		effects.put(1024, RavionFx.newEffect(1f, (painter, t, x, y) -> {
			if (t < 0.35f) {
				pillar(painter, x, y, 7f, RavionFx.R_HOLY, 0.7f * (1f - t / 0.35f));
			}
			// healTier(R_GREEN, 2) has its own duration of 0.94, but here it runs on this 1.0
			// effect's clock.
			healTier(RavionFx.R_GREEN, 2).draw(painter, t, x, y);
			for (int i = 0; i < 5; i++) {
				Rng random = painter.rng(i * 5 + 8);
				float local = t - random.next() * 0.3f;
				if (local < 0 || local > 0.7f) {
					continue;
				}
				float k = local / 0.7f;
				painter.setAlpha(1f - k);
				painter.shadedDiamond(x + (random.next() - 0.5f) * 20f + RavionFx.sin(local * 6f + i) * 3f, y - 18f + k * 22f, 1, D_WHITE);
			}
		}));
		effects.put(1025, RavionFx.newEffect(1.1f, (painter, t, x, y) -> {
			if (t < 0.45f) {
				pillar(painter, x, y, 11f, RavionFx.R_HOLY, 0.8f * (1f - t / 0.45f));
			}
			if (t < 0.5f) {
				painter.setAlpha(0.8f * (1f - t / 0.5f));
				rays(painter, x, y - 6f, 10, 6f, 17f, t * 2f, RavionFx.R_HOLY);
			}
			healTier(RavionFx.R_GREEN, 3).draw(painter, t, x, y);
		}));
		// A red ring shrinks from radius 16 to 8 over 0.4, eased, with four ticks outside it. Once
		// it has fully shrunk, a diamond appears at its centre.
		effects.put(1026, RavionFx.newEffect(0.9f, (painter, t, x, y) -> {
			float drain = RavionFx.easeOutCubic(RavionFx.clamp(t / 0.4f, 0f, 1f));
			float strength = RavionFx.env(t / 0.9f, 0.05f, 0.7f);
			painter.setAlpha(strength);
			float cy = y - 4f;
			float radius = 16f - 8f * drain;
			ringOut(painter, x, cy, radius, 1f, RavionFx.R_RED);
			for (int pair = 0; pair < 4; pair++) {
				float angle = pair / 4f * Px.TAU;
				for (int pass = 0; pass < 5; pass++) {
					painter.pass(pass, RavionFx.OUT);
					// Ticks sit at quarter turns from angle 0, running from 2 to 6 units outside
					// the current radius, so they close in together with the ring.
					painter.line(x + RavionFx.cos(angle) * (radius + 2f), cy + RavionFx.sin(angle) * (radius + 2f), x + RavionFx.cos(angle) * (radius + 6f), cy + RavionFx.sin(angle) * (radius + 6f), 0xff4a3d);
				}
			}
			if (drain >= 1f) {
				painter.setAlpha(strength);
				painter.shadedDiamond(x, cy, 2, D_RED);
			}
		}));
		effects.put(1027, wind(RavionFx.R_CYAN, 3, false));
		// The holy aura with flames and a pillar, created on each frame, plus a ring of ten rays
		// spinning at 1.2 rad per unit of t.
		effects.put(1028, RavionFx.newEffect(1.2f, (painter, t, x, y) -> {
			float strength = RavionFx.env(t / 1.2f, 0.1f, 0.7f);
			aura(RavionFx.R_HOLY, F_HOLYFIRE, 1.2f, 12, true).draw(painter, t, x, y);
			painter.setAlpha(strength * 0.7f);
			rays(painter, x, y - 8f, 10, 12f, 18f, t * 1.2f, RavionFx.R_HOLY);
		}));
		// A white flash that expands over 0.5: the halo grows from 6 to 18 and the rays from 10 to
		// 20, while a blob shrinks from 6 to 1.
		effects.put(1029, RavionFx.newEffect(0.6f, (painter, t, x, y) -> {
			float k = RavionFx.clamp(t / 0.5f, 0f, 1f);
			painter.setAlpha(1f - k);
			painter.halo(x, y - 4f, 6f + k * 12f, 0xffffff, 1f, 0);
			rays(painter, x, y - 4f, 12, 4f, 10f + k * 10f, 0f, RavionFx.R_WHITE);
			RavionFx.radialBlob(painter, x, y - 4f, (1f - k) * 5f + 1f, RavionFx.R_HOLY, 1f, 0f, t * 8f, 0.2f);
		}));
		// An outlined diamond on the ground, with a holy pillar during the first 0.5 and twelve
		// motes over the 1.1 life.
		effects.put(1030, RavionFx.newEffect(1.1f, (painter, t, x, y) -> {
			painter.setAlpha(RavionFx.env(t / 1.1f, 0.1f, 0.7f));
			for (int pass = 0; pass < 5; pass++) {
				painter.pass(pass, RavionFx.R_HOLY[4]);
				painter.diamondOutline(x, y + 6f, 10f, RavionFx.R_HOLY[2]);
			}
			painter.diamondOutline(x, y + 6f, 9f, RavionFx.R_HOLY[1]);
			if (t < 0.5f) {
				pillar(painter, x, y, 9f, RavionFx.R_HOLY, 0.6f * (1f - t / 0.5f));
			}
			motes(painter, t, 1.1f, x, y, 12, 9f, 30f, RavionFx.D_HOLY, 4, 3f);
		}));
		// The eight strike ids come in pairs per kind from 0 to 3: a 0.85 scale without the storm
		// prelude, then a 1.15 scale with it.
		effects.put(1031, strikeTier(RavionFx.B_FIRE, 0.85f, false, 0));
		effects.put(1032, strikeTier(RavionFx.B_FIRE, 1.15f, true, 0));
		effects.put(1033, strikeTier(RavionFx.R_ENERGY, 0.85f, false, 1));
		effects.put(1034, strikeTier(RavionFx.R_ENERGY, 1.15f, true, 1));
		effects.put(1035, strikeTier(RavionFx.R_ICE, 0.85f, false, 2));
		effects.put(1036, strikeTier(RavionFx.R_ICE, 1.15f, true, 2));
		effects.put(1037, strikeTier(RavionFx.R_EARTH, 0.85f, false, 3));
		effects.put(1038, strikeTier(RavionFx.R_EARTH, 1.15f, true, 3));
		// A lightning bolt from 34 units above for the first 0.3, followed by an mZap that starts
		// 0.05 later.
		effects.put(1039, RavionFx.newEffect(0.55f, (painter, t, x, y) -> {
			if (t < 0.3f) {
				painter.setAlpha(1f - t / 0.3f);
				// floor(t / 0.04) steps every 0.04, reaching 7 by the time the bolt ends at 0.3.
				RavionFx.thickZig(painter, x + 4f, y - 34f, x, y, RavionFx.floor(t / 0.04f), RavionFx.R_ENERGY, 7, 5f);
			}
			RavionFx.mZap(RavionFx.R_ENERGY, 0.5f, 3, 12f, 0.8f, 6).draw(painter, Math.max(0f, t - 0.05f), x, y);
		}));
		// A dark halo that flickers with floor(16·t), a death blob whose radius follows strength,
		// and six red pixels spiralling inward.
		effects.put(1040, RavionFx.newEffect(0.7f, (painter, t, x, y) -> {
			float strength = RavionFx.env(t / 0.7f, 0.1f, 0.6f);
			painter.setAlpha(0.6f * strength);
			painter.halo(x, y, 11f, 0x2a0e30, 1f, RavionFx.floor(16f * t));
			painter.setAlpha(strength);
			RavionFx.directionalBlob(painter, x, y, 1f + strength * 7f, RavionFx.B_DEATH, 1f, 0f, t * 8f, 0.2f, 0xd3262c, 0x7a5a80);
			for (int i = 0; i < 6; i++) {
				float angle = t * 7f + 1.05f * i;
				// The radius runs from 10 down toward 2 and then wraps, with each pixel offset by
				// i. At t = 0.5 pixel 0 has 12·0.5 = 6, so its radius is 4.
				float spin = 10f - (12f * t + i) % 8f;
				painter.pixel(x + RavionFx.cos(angle) * spin, y + RavionFx.sin(angle) * spin * 0.8f, 0xff5a4a);
			}
		}));
		// A shadow sigil spinning backwards with spin -2, cracks that grow over 0.2, and above it
		// an outlined diamond crossed by a dark jagged line.
		effects.put(1041, RavionFx.newEffect(0.85f, (painter, t, x, y) -> {
			float strength = RavionFx.env(t / 0.85f, 0.1f, 0.65f);
			float cy = y + 8f;
			sigil(painter, x, cy, 11f, R_SHADOW, t, -2f, strength);
			painter.setAlpha(strength);
			cracks(painter, x, cy, 11f, RavionFx.easeOutCubic(RavionFx.clamp(t / 0.2f, 0f, 1f)), D_SHADOW, 6);
			painter.setAlpha(strength);
			for (int pass = 0; pass < 5; pass++) {
				painter.pass(pass, RavionFx.OUT);
				painter.diamondOutline(x, y - 6f, 5f, 0x9a4fe0);
			}
			painter.line(x - 2f, y - 10f, x + 1f, y - 6f, 0x140e0c);
			painter.line(x + 1f, y - 6f, x - 1f, y - 2f, 0x140e0c);
		}));
		// Twelve particles close in from 10 units to the centre while moving 16 units toward
		// larger y. Even indices use D_SHADOW and odd ones D_GREEN. A shadow ring then expands at
		// the feet from 0.4 to 0.8.
		effects.put(1042, RavionFx.newEffect(0.9f, (painter, t, x, y) -> {
			for (int i = 0; i < 12; i++) {
				Rng random = painter.rng(i * 9 + 1);
				float local = t - random.next() * 0.3f;
				if (local < 0 || local > 0.5f) {
					continue;
				}
				float k = local / 0.5f;
				float angle = random.next() * Px.TAU;
				float dist = 10f * (1f - k);
				painter.setAlpha(1f - 0.5f * k);
				painter.shadedDiamond(x + RavionFx.cos(angle) * dist, y - 8f + k * 16f + RavionFx.sin(angle) * dist * 0.3f, 1, (i & 1) == 0 ? D_SHADOW : RavionFx.D_GREEN);
			}
			// out reaches 1 at 0.8, where the ring's alpha hits 0. The ring grows from 3 to 13.
			float out = RavionFx.clamp((t - 0.4f) / 0.4f, 0f, 1f);
			if (t > 0.4f) {
				painter.setAlpha(1f - out);
				ringOut(painter, x, y + 8f, 3f + out * 10f, 0.4f, R_SHADOW);
			}
		}));
		effects.put(1043, healTier(RavionFx.R_GREEN, 1));
		effects.put(1044, healTier(RavionFx.R_GREEN, 2));
		effects.put(1045, healTier(RavionFx.R_GREEN, 3));
		effects.put(1046, tileBloom(RavionFx.R_GREEN, 0));
		// A thin green bolt during the first 0.25, while the tier-2 heal starts 0.1 late.
		effects.put(1047, RavionFx.newEffect(0.9f, (painter, t, x, y) -> {
			if (t < 0.25f) {
				painter.setAlpha(1f - t / 0.25f);
				RavionFx.thickZig(painter, x - 2f, y - 30f, x, y - 4f, 1, RavionFx.R_GREEN, 3, 1.5f);
			}
			// Clamping at 0 keeps the heal at its first frame while the bolt plays, instead of
			// passing a negative time.
			healTier(RavionFx.R_GREEN, 2).draw(painter, Math.max(0f, t - 0.1f), x, y);
		}));
		// The tier-2 heal plus six leaves spiralling at 4 rad per unit of t. Their radius shrinks
		// from 13 to 7 while they move 8 units toward smaller y.
		effects.put(1048, RavionFx.newEffect(1f, (painter, t, x, y) -> {
			healTier(RavionFx.R_GREEN, 2).draw(painter, t, x, y);
			for (int i = 0; i < 6; i++) {
				float angle = 4f * t + i * 1.05f;
				float spin = 13f - 6f * t;
				painter.setAlpha(RavionFx.env(t, 0.1f, 0.7f));
				painter.diamond(x + RavionFx.cos(angle) * spin, y - 2f + RavionFx.sin(angle) * spin * 0.5f - 8f * t, 2, F_NATURE[2]);
				painter.pixel(x + RavionFx.cos(angle) * spin, y - 2f + RavionFx.sin(angle) * spin * 0.5f - 8f * t, F_NATURE[0]);
			}
		}));
		effects.put(1049, cleanse(RavionFx.D_POISON, RavionFx.R_GREEN));
		effects.put(1050, cleanse(RavionFx.D_FIRE, RavionFx.R_WATER));
		effects.put(1051, cleanse(RavionFx.D_ENERGY, RavionFx.R_GREEN));
		effects.put(1052, cleanse(D_SHADOW, RavionFx.R_HOLY));
		effects.put(1053, cleanse(RavionFx.D_BLOOD, RavionFx.R_GREEN));
		effects.put(1054, bubble(RavionFx.R_MANA, false));
		effects.put(1055, bubble(RavionFx.R_MANA, true));
		// Six columns of dashed pixels, 3.5 units apart, that sway by ±1.5, with motes rising
		// through them.
		effects.put(1056, RavionFx.newEffect(1f, (painter, t, x, y) -> {
			float strength = RavionFx.env(t, 0.1f, 0.6f);
			for (int i = 0; i < 6; i++) {
				float px = x - 9f + 3.5f * i + RavionFx.sin(t * 8f + i) * 1.5f;
				painter.setAlpha(0.35f * strength);
				for (int s = -14; s < 10; s += 2) {
					// s steps by 2 from -14 to 8, so s / 2 runs exactly from -7 to 4. Adding
					// floor(20·t) flips which pixels show every 0.05, so the dashes crawl.
					if (((s / 2 + i + RavionFx.floor(t * 20f)) & 1) == 0) {
						painter.pixel(px, s + y, 0xdcdcee);
					}
				}
			}
			motes(painter, t, 1f, x, y, 10, 10f, 26f, D_WHITE, 2, 3f);
		}));
		effects.put(1057, tileBloom(RavionFx.R_WHITE, 2));
		effects.put(1058, light(1));
		effects.put(1059, light(2));
		effects.put(1060, light(3));
		effects.put(1061, wind(RavionFx.R_GREEN, 2, true));
		effects.put(1062, wind(RavionFx.R_GREEN, 4, true));
		// Forty diamonds along a helix of three turns with radius 5 that turns at 6 rad per unit
		// of t. The column stretches to 34 units over the first 0.4. A fresh palette array is made
		// for each diamond.
		effects.put(1063, RavionFx.newEffect(1f, (painter, t, x, y) -> {
			float strength = RavionFx.env(t, 0.1f, 0.7f);
			for (int i = 0; i < 40; i++) {
				float k = i / 40f;
				float py = y + 8f - k * 34f * RavionFx.easeOut(RavionFx.clamp(t / 0.4f, 0f, 1f));
				painter.setAlpha(strength);
				float rad = 5f;
				painter.shadedDiamond(x + RavionFx.cos(Px.TAU * k * 3f + 6f * t) * rad, py, 1, new int[] { 0xffe0a0, 0xc48a5a, 0x8a5530, 0x24120a });
			}
		}));
		// Four rings, each a quarter of a 0.88 cycle apart, rise 26 units, shrink from radius 9 to
		// 6 and fade.
		effects.put(1064, RavionFx.newEffect(1f, (painter, t, x, y) -> {
			for (int i = 0; i < 4; i++) {
				// For example, t = 0.5 and i = 2 give (0.94 mod 0.88) / 0.88, so a phase of about
				// 0.068 and a ring just restarting at the bottom.
				float phase = (t + i * 0.22f) % 0.88f / 0.88f;
				painter.setAlpha(RavionFx.env(t, 0.1f, 0.7f) * (1f - phase));
				ringOut(painter, x, y + 8f - 26f * phase, 9f - phase * 3f, 0.35f, RavionFx.R_WHITE);
			}
		}));
		// A heart that moves 10 units toward smaller y and fades as 1 - k² over 0.7, with six
		// particles thrown in a fan.
		effects.put(1065, RavionFx.newEffect(0.8f, (painter, t, x, y) -> {
			float k = RavionFx.clamp(t / 0.7f, 0f, 1f);
			painter.setAlpha(1f - k * k);
			int[] hp = new int[] { 0xffd0c8, 0xff4a3d, 0x9a1220, 0x2e0408 };
			RavionFx.heart2(painter, x, y - 8f - k * 10f, hp);
			for (int i = 0; i < 6; i++) {
				// i·0.14 + 0.15 spreads the six launch angles evenly from -0.15π to -0.85π. The
				// particles travel 30·t and drift 80·t² toward larger y.
				float angle = (i * 0.7f / 5f + 0.15f) * -RavionFx.PI;
				painter.setAlpha(1f - k);
				painter.shadedDiamond(x + RavionFx.cos(angle) * 30f * t, y - 4f + RavionFx.sin(angle) * 30f * t + 80f * t * t, 1, new int[] { 0xffe0a0, 0xc48a5a, 0x8a5530, 0x24120a });
			}
		}));
		effects.put(1066, summon(RavionFx.R_PURPLE));
		// A pink smoke effect, created on each frame, plus eight twinkling stars, each starting
		// within 0.3 and lasting 0.45.
		effects.put(1067, RavionFx.newEffect(0.8f, (painter, t, x, y) -> {
			RavionFx.Effect smoke = RavionFx.mSmoke(RavionFx.dropHighlight(RavionFx.R_PINK), 0.8f, 6, 3, true, 12f, 0f, 10f, 3f, 3f);
			smoke.draw(painter, t, x, y - 4f);
			for (int i = 0; i < 8; i++) {
				Rng random = painter.rng(i * 5 + 1);
				float local = t - random.next() * 0.3f;
				if (local < 0 || local > 0.45f) {
					continue;
				}
				// Adding i to floor(20·t) shifts each star's blink phase. Alpha switches between 1
				// and 0.4 every 0.05.
				painter.setAlpha(((RavionFx.floor(t * 20f + i) & 1) != 0 ? 1f : 0.4f) * (1f - local / 0.45f));
				painter.star(x + (random.next() - 0.5f) * 22f, y - 6f + (random.next() - 0.5f) * 18f, 1, 0xffd1ee, 0xffffff);
			}
		}));
		// Three gold rings 0.2 apart, each expanding from 4 to 20 over 0.6, and a line sweeping
		// round an ellipse of 14 by 6.
		effects.put(1068, RavionFx.newEffect(1f, (painter, t, x, y) -> {
			for (int i = 0; i < 3; i++) {
				float local = t - i * 0.2f;
				if (local < 0 || local > 0.6f) {
					continue;
				}
				float k = local / 0.6f;
				painter.setAlpha(1f - k);
				ringOut(painter, x, y + 6f, 4f + k * 16f, 0.45f, RavionFx.R_GOLD);
			}
			float spin = t * 6f;
			painter.setAlpha(RavionFx.env(t, 0.1f, 0.7f));
			for (int pass = 0; pass < 5; pass++) {
				painter.pass(pass, RavionFx.OUT);
				painter.line(x, y + 6f, x + RavionFx.cos(spin) * 14f, y + 6f + RavionFx.sin(spin) * 6f, 0xffc93c);
			}
		}));
		// The energy aura with storm flames, created on each frame, plus lightning bolts that
		// flash in short windows.
		effects.put(1069, RavionFx.newEffect(1.2f, (painter, t, x, y) -> {
			aura(RavionFx.R_ENERGY, F_STORM, 1.2f, 10, false).draw(painter, t, x, y);
			// Bolts show when flash is a multiple of 4 and t is below 1, that is during [0, 0.08),
			// [0.32, 0.4), [0.64, 0.72) and [0.96, 1).
			int flash = RavionFx.floor(t / 0.08f);
			if (flash % 4 == 0 && t < 1f) {
				painter.setAlpha(1f);
				// (flash % 3) - 1 gives -1, 0, 1 and -1 for flash values 0, 4, 8 and 12, so
				// successive bolts shift sideways.
				int offset = (flash % 3) - 1;
				RavionFx.thickZig(painter, x + offset * 6f, y - 30f, x + offset * 3f, y + 6f, flash, RavionFx.R_ENERGY, 5, 3f);
			}
		}));
		effects.put(1070, RavionFx.newEffect(1.2f, (painter, t, x, y) -> {
			aura(RavionFx.R_GREEN, F_NATURE, 1.2f, 6, false).draw(painter, t, x, y);
			sparseVines(painter, t, x, y);
		}));
		effects.put(1071, RavionFx.newEffect(1.2f, (painter, t, x, y) -> {
			float strength = RavionFx.env(t / 1.2f, 0.1f, 0.7f);
			sigil(painter, x, y + 9f, 13f, RavionFx.R_WHITE, t, 2f, strength);
			orbit(painter, t, x, y - 4f, 4, 12f, 0.45f, 3f, 3, D_WHITE, strength);
			orbit(painter, t + 0.6f, x, y - 4f, 4, 12f, 0.45f, 3f, 3, D_SHADOW, strength);
			motes(painter, t, 1.2f, x, y, 10, 9f, 28f, D_WHITE, 5, 4f);
		}));
		effects.put(1072, tileBloom(RavionFx.R_GOLD, 3));
		effects.put(1073, tileBloom(R_STEEL, 1));
		effects.put(1074, tileBloom(RavionFx.R_PURPLE, 1));
		effects.put(1075, tileBloom(RavionFx.R_HOLY, 2));
		effects.put(1076, summon(R_STEEL));
		effects.put(1077, summon(RavionFx.R_HOLY));
		effects.put(1078, summon(RavionFx.B_FIRE));
		effects.put(1079, summon(RavionFx.R_ICE));
		effects.put(1080, summon(R_SKIN));
		effects.put(1081, punches(1, false, false));
		effects.put(1082, punches(2, false, false));
		effects.put(1083, punches(1, true, false));
		effects.put(1084, punches(1, false, true));
		// Four identical arcs, except that their fourth argument steps by 7 and their sixth
		// argument by 0.035.
		effects.put(1085, RavionFx.mSlash(RavionFx.D_FIRE, 0.45f, new RavionFx.Arc[] {
			new RavionFx.Arc(13, -1.95f, -0.95f, -8, 26, 0f, 2.2f, 4f),
			new RavionFx.Arc(13, -1.95f, -0.95f, -1, 26, 0.035f, 2.2f, 4f),
			new RavionFx.Arc(13, -1.95f, -0.95f, 6, 26, 0.07f, 2.2f, 4f),
			new RavionFx.Arc(13, -1.95f, -0.95f, 13, 26, 0.105f, 2.2f, 4f) }, 0, null));
		effects.put(1086, chains(D_STEEL, RavionFx.R_GOLD));
		effects.put(1087, RavionFx.newEffect(0.75f, (painter, t, x, y) -> {
			float strength = RavionFx.env(t / 0.75f, 0.1f, 0.5f);
			RavionFx.mBurst(RavionFx.R_CYAN, 0.7f, 1.1f, 12, true, null).draw(painter, t, x, y);
			auraFlames(painter, t, x, y, strength, F_SPIRIT);
		}));
		effects.put(1088, RavionFx.newEffect(1f, (painter, t, x, y) -> {
			float strength = RavionFx.env(t, 0.1f, 0.7f);
			sigil(painter, x, y + 9f, 12f, RavionFx.R_WHITE, t, 1.5f, strength);
			orbit(painter, t, x, y - 3f, 2, 10f, 0.5f, 4f, 3, D_WHITE, strength);
			orbit(painter, t + 0.785f, x, y - 3f, 2, 10f, 0.5f, 4f, 3, D_SHADOW, strength);
		}));
		effects.put(1089, RavionFx.newEffect(1f, (painter, t, x, y) -> {
			float strength = RavionFx.env(t, 0.1f, 0.7f);
			if (t < 0.4f) {
				pillar(painter, x, y, 6f, RavionFx.R_GOLD, 0.7f * (1f - t / 0.4f));
			}
			sigil(painter, x, y + 9f, 12f, RavionFx.R_GOLD, t, 1.5f, strength);
			painter.setAlpha(strength);
			for (int pass = 0; pass < 5; pass++) {
				painter.pass(pass, RavionFx.OUT);
				painter.line(x - 9f, y - 12f, x + 9f, y - 12f, 0xffc93c);
				painter.line(x, y - 16f, x, y + 4f, 0xffc93c);
			}
			painter.shadedDiamond(x - 9f, y - 9f, 2, D_GOLD);
			painter.shadedDiamond(x + 9f, y - 9f, 2, D_GOLD);
		}));
		effects.put(1090, RavionFx.newEffect(1f, (painter, t, x, y) -> {
			healTier(RavionFx.R_GREEN, 1).draw(painter, t, x, y);
			lotus(painter, t, x, y + 6f, RavionFx.R_GREEN);
		}));
		effects.put(1091, RavionFx.newEffect(1f, (painter, t, x, y) -> {
			lotus(painter, t, x, y + 6f, RavionFx.R_WHITE);
			motes(painter, t, 1f, x, y, 8, 9f, 24f, D_WHITE, 3, 3f);
		}));
		effects.put(1092, RavionFx.newEffect(1f, (painter, t, x, y) -> {
			lotus(painter, t, x, y + 6f, RavionFx.R_WATER);
			motes(painter, t, 1f, x, y, 8, 9f, 24f, D_WATER, 6, 3f);
		}));
		effects.put(1093, RavionFx.newEffect(1f, (painter, t, x, y) -> {
			float strength = RavionFx.env(t, 0.1f, 0.7f);
			sigil(painter, x, y + 9f, 11f, RavionFx.R_GOLD, t, 2f, strength);
			motes(painter, t, 1f, x, y, 12, 9f, 28f, D_GOLD, 8, 5f);
			painter.setAlpha(strength);
			painter.star(x, y - 18f - 4f * t, 3, 0xfff1b0, 0xffffff);
		}));
		effects.put(1094, RavionFx.newEffect(1f, (painter, t, x, y) -> {
			healTier(RavionFx.R_CYAN, 2).draw(painter, t, x, y);
			lotus(painter, t, x, y + 6f, RavionFx.R_CYAN);
		}));
		effects.put(1095, tileBloom(RavionFx.R_CYAN, 0));
		effects.put(1096, RavionFx.newEffect(1f, (painter, t, x, y) -> {
			healTier(RavionFx.R_WHITE, 2).draw(painter, t, x, y);
			orbit(painter, t, x, y - 3f, 2, 10f, 0.5f, 5f, 2, D_SHADOW, RavionFx.env(t, 0.1f, 0.7f));
		}));
		// A single punch, with white and shadow pairs orbiting at speed 7. Their alpha falls from
		// 1 to 0 over the 0.6 duration.
		effects.put(1097, RavionFx.newEffect(0.6f, (painter, t, x, y) -> {
			punches(1, false, false).draw(painter, t, x, y);
			orbit(painter, t, x, y, 2, 9f, 0.7f, 7f, 2, D_WHITE, 1f - t / 0.6f);
			orbit(painter, t + 0.45f, x, y, 2, 9f, 0.7f, 7f, 2, D_SHADOW, 1f - t / 0.6f);
		}));
		// The shadow summon, plus six bone-coloured diamonds in columns 3.2 apart, each rising 16
		// units from 0.3 onward.
		effects.put(1098, RavionFx.newEffect(1f, (painter, t, x, y) -> {
			summon(R_SHADOW).draw(painter, t, x, y);
			for (int col = 0; col < 6; col++) {
				float local = t - 0.3f - 0.05f * col;
				if (local < 0 || local > 0.5f) {
					continue;
				}
				float k = local / 0.5f;
				painter.setAlpha(1f - k);
				painter.shadedDiamond(x - 8f + col * 3.2f, y + 6f - k * 16f, 1, new int[] { 0xffffff, 0xe8e0d0, 0xa89a80, 0x2a2418 });
			}
		}));
		effects.put(1099, RavionFx.newEffect(0.8f, (painter, t, x, y) -> {
			RavionFx.Effect pollen = RavionFx.mSmoke(RavionFx.D_GREEN, 0.8f, 5, 5, true, 12f, 0f, 8f, 3f, 3f);
			pollen.draw(painter, t, x, y - 2f);
			for (int i = 0; i < 5; i++) {
				float angle = 5f * t + i * 1.25f;
				float dist = 6f + 10f * t;
				painter.setAlpha(1f - t / 0.8f);
				painter.diamond(x + RavionFx.cos(angle) * dist, y - 4f + RavionFx.sin(angle) * dist * 0.6f, 2, F_NATURE[2]);
			}
		}));
		effects.put(1100, RavionFx.newEffect(0.9f, (painter, t, x, y) -> {
			float k = RavionFx.clamp(t / 0.8f, 0f, 1f);
			painter.setAlpha(1f - k * k);
			int[] pink = new int[] { 0xffd1ee, 0xff6fc8, 0xb22b86, 0x4a0e36 };
			RavionFx.heart2(painter, x, y - 10f - k * 6f, pink);
			painter.setAlpha(1f - k);
			ringOut(painter, x, y + 6f, 4f + k * 10f, 0.45f, RavionFx.R_PINK);
		}));
		// Sixteen stone and dust fragments scattered within a 16 by 12 box around the point, all
		// fading over 0.7, with a white blob flash during the first 0.12.
		effects.put(1101, RavionFx.newEffect(0.7f, (painter, t, x, y) -> {
			for (int i = 0; i < 16; i++) {
				Rng random = painter.rng(i * 3 + 7);
				float px = x + (random.next() - 0.5f) * 16f;
				float py = y + (random.next() - 0.5f) * 12f;
				// The angle stays within 0.8 rad of a fixed base angle, and the speed runs from 10
				// to 30. Fragments move in straight lines with no gravity term.
				float angle = -1.5707964f + (random.next() - 0.5f) * 1.6f;
				float speed = 10f + random.next() * 20f;
				painter.setAlpha(1f - t / 0.7f);
				painter.shadedDiamond(px + RavionFx.cos(angle) * speed * t, py + RavionFx.sin(angle) * speed * t, 1, (i & 1) == 0 ? RavionFx.D_STONE : RavionFx.DUST);
			}
			if (t < 0.12f) {
				painter.setAlpha(1f);
				RavionFx.radialBlob(painter, x, y, 6f, RavionFx.R_WHITE);
			}
		}));
		effects.put(1102, RavionFx.newEffect(0.55f, (painter, t, x, y) -> {
			RavionFx.Effect blink = RavionFx.mBurst(RavionFx.R_WHITE, 0.5f, 0.7f, 8, true, RavionFx.B_SMOKE);
			blink.draw(painter, t, x, y);
		}));
		// The thrown blade: speed 520, with ghost copies, a trail of blood diamonds and a spinning
		// head, and its impact reuses effect 1004.
		RavionFx.Missile blade = new RavionFx.Missile();
		blade.speed = 520f;
		blade.ghosts = true;
		// Trail dots fade as (1 - age)·0.6 and are jittered up to ±2 on each axis by the random
		// value they are handed.
		blade.trail = new RavionFx.Trail(0.01f, 0.25f, (painter, x, y, age, random) -> {
			painter.setAlpha((1f - age) * 0.6f);
			painter.shadedDiamond(x + (random.next() - 0.5f) * 4f, y + (random.next() - 0.5f) * 4f, 1, RavionFx.D_BLOOD);
		});
		// The blade spins at 26 rad per unit of t. (-sin, cos) is the perpendicular to the blade's
		// line, and it offsets the second handle line, the diamond and the red edge.
		blade.head = (painter, x, y, dx, dy, t, ghost) -> {
			for (int pass = 0; pass < 5; pass++) {
				painter.pass(pass, RavionFx.OUT);
				float rot = t * 26f;
				float cos = RavionFx.cos(rot);
				float sin = RavionFx.sin(rot);
				painter.line(x - cos * 7f, y - sin * 7f, x + cos * 6f, y + sin * 6f, 0x7a5530);
				// This second line runs one unit beside the first along the perpendicular, which
				// thickens the handle.
				painter.line(x - cos * 7f + (-sin), y - sin * 7f + cos, x + cos * 6f + (-sin), y + sin * 6f + cos, 0x5a3d22);
				painter.diamond(x + cos * 5f + (-sin) * 3f, y + sin * 5f + cos * 3f, 3f, 0xa6a6ad);
				painter.line(x + cos * 2f + (-sin) * 6f, y + sin * 2f + cos * 6f, x + cos * 8f + (-sin) * 6f, y + sin * 8f + cos * 6f, 0xff5a4a);
			}
		};
		// The impact draws effect 1004 during its first 0.22, looking it up in the map on each
		// call.
		blade.impact = (painter, t, x, y, groundY) -> {
			if (t < 0.22f) {
				effects.get(1004).draw(painter, t, x, y);
			}
		};
		missiles.put(1201, blade);
	}

	/**
	 * Wraps mSlash with one arc whose two offset arguments and delay argument are all zero, with a
	 * fixed duration of 0.4.
	 */
	static RavionFx.Effect mSlashOne(int[] palette, float reach, float startAngle, float endAngle, float scale, float width) {
		return RavionFx.mSlash(palette, 0.4f, new RavionFx.Arc[] { new RavionFx.Arc(reach, startAngle, endAngle, 0, 0, 0, scale, width) }, 4, palette);
	}

	/**
	 * Builds a 0.7 shout. Three rings start 0.1 apart, each growing from 4 to 18 over 0.45, and an
	 * exclamation mark floats 4 units toward smaller y while fading as 1 - bob² over 0.6. It reads
	 * palette[4], so the palette needs five entries.
	 */
	static RavionFx.Effect shout(int[] palette) {
		int[] dust = RavionFx.dropHighlight(palette);
		return RavionFx.newEffect(0.7f, (painter, t, x, y) -> {
			for (int i = 0; i < 3; i++) {
				float local = t - i * 0.1f;
				if (local < 0 || local > 0.45f) {
					continue;
				}
				float k = local / 0.45f;
				painter.setAlpha(1f - k);
				ringOut(painter, x, y - 2f, 4f + k * 14f, 0.8f, palette);
			}
			// bob saturates at 0.6, so the mark is at alpha 0 for the last 0.1.
			float bob = RavionFx.clamp(t / 0.6f, 0f, 1f);
			painter.setAlpha(1f - bob * bob);
			float cy = y - 16f - bob * 4f;
			for (int pass = 0; pass < 5; pass++) {
				painter.pass(pass, palette[4]);
				// A 3×6 bar from cy - 6, then a 3×2 dot from cy + 2, which leaves a two-unit gap
				// between them.
				painter.rect(x - 1f, cy - 6f, 3f, 6f, palette[1]);
				painter.rect(x - 1f, cy + 2f, 3f, 2f, palette[1]);
			}
			painter.rect(x, cy - 5f, 1f, 4f, palette[0]);
			painter.shadedDiamond(x - 8f, cy + 2f, 1, dust);
			painter.shadedDiamond(x + 8f, cy + 2f, 1, dust);
		});
	}

	/**
	 * Draws a five-petal fan opening from (cx, cy). Alpha comes from env applied to raw t, and the
	 * fan opens over 0.35 with easeOutCubic. Each petal is a double-width line of length 9,
	 * squashed to 0.8 vertically, with a diamond at its tip. The dust palette is derived on each
	 * call.
	 */
	static void lotus(Px painter, float t, float cx, float cy, int[] palette) {
		float strength = RavionFx.env(t, 0.1f, 0.7f);
		float bloom = RavionFx.easeOutCubic(RavionFx.clamp(t / 0.35f, 0f, 1f));
		int[] dust = RavionFx.dropHighlight(palette);
		painter.setAlpha(strength);
		for (int petal = -2; petal <= 2; petal++) {
			// At bloom 0 all five petals share one angle. At bloom 1 neighbours are 0.45 rad
			// apart, so the outer petals sit 0.9 rad from the centre one.
			float angle = -1.5707964f + petal * 0.45f * bloom;
			float tipX = cx + RavionFx.cos(angle) * 9f;
			float tipY = cy + RavionFx.sin(angle) * 9f * 0.8f;
			for (int pass = 0; pass < 5; pass++) {
				painter.pass(pass, palette[4]);
				painter.line(cx, cy, tipX, tipY, palette[2]);
				painter.line(cx + 1f, cy, tipX + 1f, tipY, palette[2]);
			}
			painter.line(cx, cy, tipX, tipY, palette[1]);
			painter.shadedDiamond(tipX, tipY, 1, dust);
		}
	}

	/**
	 * Forwards to RavionFx.mVines with false as its last argument.
	 */
	static void sparseVines(Px painter, float t, float x, float y) {
		RavionFx.mVines(painter, t, x, y, false);
	}
}
