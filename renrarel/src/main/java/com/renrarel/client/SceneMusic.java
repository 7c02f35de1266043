package com.renrarel.client;

import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Música da cena por posição: lê {@code scene_music.json} (um bloco por andar).
 * Cada célula {@code (x,y)} toca a trilha da área em que cai. Se o andar tem
 * {@code all}, toca essa para tudo.
 */
public final class SceneMusic {

	private static final String RESOURCE = "/com/renrarel/client/scene_music.json";
	/**
	 * Built on the first get(). A missing or unreadable resource still produces an instance, and
	 * it returns no music.
	 */
	private static SceneMusic instance;

	private static final class Floor {
		int height;
		String all; // trilha única do andar (ou null)
		final Map<Integer, List<int[]>> rows = new HashMap<>(); // y ORIGEM SUPERIOR -> {xMin, xMax, trackIdx}
	}

	private final Map<Integer, Floor> floors = new HashMap<>(); // andar -> Floor
	private final List<String> tracks = new ArrayList<>();

	private SceneMusic() {
		try (InputStream in = SceneMusic.class.getResourceAsStream(RESOURCE)) {
			// Without the resource there are no floors, so trackAt returns null everywhere.
			if (in == null) return;
			String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			JsonValue root = new JsonReader().parse(json);

			// Trilhas: nome -> índice (para as células referenciarem).
			Map<String, Integer> idx = new HashMap<>();
			JsonValue tr = root.get("tracks");
			for (JsonValue t = tr != null ? tr.child : null; t != null; t = t.next) {
				// A track's index is its position in the file. With a duplicate name the later
				// index wins in the map, and the earlier entry stays in the list unused.
				idx.put(t.name, tracks.size());
				tracks.add(t.asString());
			}

			JsonValue fl = root.get("floors");
			for (JsonValue f = fl != null ? fl.child : null; f != null; f = f.next) {
				Floor floor = new Floor();
				floor.height = f.getInt("h", 0);
				String all = f.getString("all", null);
				// An "all" that names no known track is ignored, and the floor falls back to its
				// areas.
				floor.all = (all != null && idx.containsKey(all)) ? tracks.get(idx.get(all)) : null;
				JsonValue areas = f.get("areas");
				for (JsonValue a = areas != null ? areas.child : null; a != null; a = a.next) {
					Integer ti = idx.get(a.getString("track", ""));
					// Areas whose track is missing or unknown are skipped.
					if (ti == null) continue;
					for (JsonValue span = a.get("spans").child; span != null; span = span.next) {
						int[] s = span.asIntArray(); // [y, xMin, xMax]
						floor.rows.computeIfAbsent(s[0], k -> new ArrayList<>()).add(new int[]{s[1], s[2], ti});
					}
				}
				// Floor keys must be integers. A bad key throws, and the catch below keeps only
				// the floors stored before it.
				floors.put(Integer.parseInt(f.name), floor);
			}
		} catch (Exception e) {
			System.err.println("[MUSIC] scene_music.json: " + e.getMessage());
		}
	}

	public static SceneMusic get() {
		if (instance == null) instance = new SceneMusic();
		return instance;
	}

	/** Trilha do tile (x,y) no andar {@code z} (y com origem INFERIOR; o JSON usa origem superior). null = sem música. */
	public String trackAt(int x, int y, int z) {
		Floor f = floors.get(z);
		if (f == null) return null;
		if (f.all != null) return f.all; // trilha única do andar
		// Flips y to top origin. With h=100, y=0 (bottom) reads row 99. A floor without "h" looks
		// up row -1-y.
		List<int[]> spans = f.rows.get(f.height - 1 - y);
		if (spans == null) return null;
		// Spans are inclusive on both ends. When spans overlap, the first one in file order wins.
		for (int[] s : spans)
			if (x >= s[0] && x <= s[1]) return tracks.get(s[2]);
		return null;
	}
}
