package com.renrarel.client.world;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.PixmapTextureData;
import com.badlogic.gdx.maps.MapGroupLayer;
import com.badlogic.gdx.maps.MapLayer;
import com.badlogic.gdx.maps.MapLayers;
import com.badlogic.gdx.maps.MapObject;
import com.badlogic.gdx.maps.MapObjects;
import com.badlogic.gdx.maps.MapProperties;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.maps.tiled.TiledMapTile;
import com.badlogic.gdx.maps.tiled.TiledMapTileLayer;
import com.badlogic.gdx.maps.tiled.tiles.AnimatedTiledMapTile;
import com.badlogic.gdx.utils.Array;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Cores, hunts e escadas de cada andar do mapa, lidos em segundo plano. */
public final class MapOverview
{
	/** Nomes de camada de spawn trazem a faixa de level, como "(lv.1-8)". */
	private static final Pattern LEVEL = Pattern.compile("\\(\\s*lv\\.?\\s*(\\d+)\\s*-\\s*(\\d+)\\s*\\)", Pattern.CASE_INSENSITIVE);

	/** Bases repetidas ficam separadas pelo identificador do ponto de spawn. */
	private static final Pattern SPAWN_ID = Pattern.compile("\\s+(?:s\\d+|c-?\\d+_\\d+)$");
	private final float tile;
	/**
	 * The worker fills this map while the caller reads it. Iterating a synchronizedMap needs a
	 * lock on the map itself, which is why floors, retain and dispose synchronize on it.
	 */
	private final Map<TiledMap, Floor> ready = Collections.synchronizedMap(new IdentityHashMap<>());
	private final Map<TiledMap, Boolean> started = new IdentityHashMap<>();
	/** The running worker's token for each map; guarded by the lock on ready. */
	private final Map<TiledMap, Object> pending = new IdentityHashMap<>();

	public MapOverview(float tilePixels)
	{
		this.tile = tilePixels;
	}

	/** Devolve o andar assim que o worker termina a leitura; até lá devolve null. */
	public Floor get(TiledMap map, int z)
	{
		if (map == null) return null;
		Floor floor = ready.get(map);
		if (floor != null) return floor;
		// Only the first call for a map starts a worker, because put returns null only then. The
		// started map is used only by the caller's thread; the worker writes only to ready and pending.
		if (started.put(map, Boolean.TRUE) == null)
		{
			Object token = new Object();
			synchronized (ready)
			{
				pending.put(map, token);
			}
			Thread worker = new Thread(() ->
			{
				Floor loaded = null;
				try
				{
					loaded = read(map, z);
				}
				catch (Throwable e)
				{
					// Overview é auxiliar: a falha só é registrada.
					if (Gdx.app != null) Gdx.app.error("MapOverview", "andar " + z + ": " + e);
				}
				// If the read fails, started keeps the map, so get returns null for it from then
				// on and never retries. Only forget, retain or dispose clear that mark.
				synchronized (ready)
				{
					if (pending.get(map) == token)
					{
						pending.remove(map);
						if (loaded != null) ready.put(map, loaded);
					}
					else if (loaded != null) loaded.dispose();
				}
			}, "map-overview-" + z);
			// As a daemon thread, the worker does not keep the JVM alive at exit.
			worker.setDaemon(true);
			worker.setPriority(Thread.MIN_PRIORITY);
			worker.start();
		}
		return null;
	}

	public List<Floor> floors()
	{
		synchronized (ready)
		{
			// This returns a copy, so the caller can iterate it without holding the lock.
			return new ArrayList<>(ready.values());
		}
	}

	/** Mantém somente os mapas dados e libera os andares dos demais. */
	public void retain(Array<TiledMap> active)
	{
		Set<TiledMap> keep = Collections.newSetFromMap(new IdentityHashMap<>());
		for (int i = 0; i < active.size; i++)
			keep.add(active.get(i));
		synchronized (ready)
		{
			pending.keySet().retainAll(keep);
			ready.entrySet().removeIf(entry ->
			{
				if (keep.contains(entry.getKey())) return false;
				// Floors that are dropped free their pixmap and texture here.
				entry.getValue().dispose();
				return true;
			});
		}
		// Dropping the mark lets a map that becomes active again be read anew.
		started.keySet().retainAll(keep);
	}

	/** Descarta o andar de um mapa. */
	public void forget(TiledMap map)
	{
		synchronized (ready)
		{
			pending.remove(map);
		}
		Floor floor = ready.remove(map);
		if (floor != null) floor.dispose();
		started.remove(map);
	}

	public void dispose()
	{
		synchronized (ready)
		{
			for (Floor floor : ready.values()) floor.dispose();
			ready.clear();
			pending.clear();
		}
		started.clear();
	}

	/* ---------------------------------------------------------------- */
	/* Leitura                                                          */
	/* ---------------------------------------------------------------- */

	/** Executado no worker. */
	private Floor read(TiledMap map, int z)
	{
		MapProperties properties = map.getProperties();
		// These are the map size in cells. If a property is missing, unboxing throws, and the
		// worker only logs it.
		int tw = properties.get("width", Integer.class);
		int th = properties.get("height", Integer.class);
		Floor floor = new Floor(z, tw, th);

		TilesetPixels pixels = new TilesetPixels();
		try
		{
			floor.colors = colorMap(map, tw, th, pixels);
		}
		finally
		{
			// The tileset pixels are released even when colorMap throws.
			pixels.dispose();
		}

		// base de spawn -> várias linhas do mesmo bando; a base conta como um HUNT só
		Map<String, Hunt> byBase = new LinkedHashMap<>();
		Map<Hunt, List<int[]>> hits = new IdentityHashMap<>();
		readObjects(map.getLayers(), floor, th, byBase, hits);
		for (Hunt h : byBase.values())
		{
			// This is the integer midpoint; for example, minX 10 and maxX 15 give cx 12.
			h.cx = (h.minX + h.maxX) / 2;
			h.cy = (h.minY + h.maxY) / 2;
			double best = Double.MAX_VALUE;
			// célula de spawn mais próxima do centro; a primeira vence o empate
			for (int[] s : hits.get(h))
			{
				// The go-to target is a real spawn cell, since the centre itself need not be one.
				// A hunt always has at least one hit, so goX and goY are always set.
				double d = Math.hypot(s[0] - h.cx, s[1] - h.cy);
				if (d < best)
				{
					best = d;
					h.goX = s[0];
					h.goY = s[1];
				}
			}
			floor.hunts.add(h);
		}
		readStairTiles(map, floor);
		return floor;
	}

	/** Pinta cada tile visível pela cor média da sua região no tileset. */
	private Pixmap colorMap(TiledMap map, int tw, int th, TilesetPixels pixels)
	{
		int count = tw * th;
		// Vários tiles transparentes podem cobrir a mesma célula: a cor é acumulada por célula.
		float[] accR = new float[count], accG = new float[count], accB = new float[count];
		Map<TiledMapTile, TileColor> cache = new IdentityHashMap<>();
		List<TiledMapTileLayer> layers = new ArrayList<>();
		tileLayers(map.getLayers(), layers);

		// Objetos também podem conter tiles; entram no mesmo agrupamento por tileset.
		FreeObjects objects = FreeObjects.of(map);
		// Agrupar por textura permite ler e liberar um tileset por vez.
		colorsByTileset(layers, objects, tw, th, pixels, cache);

		for (TiledMapTileLayer layer : layers)
		{
			// A layer may differ in size from the map. Clamping keeps the index inside the
			// accumulation arrays.
			int lw = Math.min(tw, layer.getWidth());
			int lh = Math.min(th, layer.getHeight());
			float opacity = layer.getOpacity();
			for (int y = 0; y < lh; y++)
				for (int x = 0; x < lw; x++)
				{
					TiledMapTileLayer.Cell cell = layer.getCell(x, y);
					if (cell == null || cell.getTile() == null) continue;
					TiledMapTile tile = cell.getTile();
					TileColor tc = cache.get(tile);
					if (tc == null)
					{
						tc = tileColor(tile, pixels);
						cache.put(tile, tc);
					}
					// Coverage is boosted and capped at 1, then scaled by layer opacity. For
					// example, cover 0.5 gives 0.8, and at opacity 0.5 that becomes 0.4.
					float alpha = Math.min(1f, tc.cover * 1.6f) * opacity;
					if (alpha <= 0.02f) continue;
					int index = y * tw + x;
					// This blends toward the tile colour by alpha, and later layers weigh more.
					// For example, acc 0.2, tile 1.0 and alpha 0.5 give 0.6. Without tiles a cell
					// stays black.
					accR[index] += (tc.r - accR[index]) * alpha;
					accG[index] += (tc.g - accG[index]) * alpha;
					accB[index] += (tc.b - accB[index]) * alpha;
				}
		}

		for (int i = 0; i < objects.n; i++)
		{
			TiledMapTile tile = objects.tile(i);
			if (tile == null) continue;
			TileColor color = cache.get(tile);
			if (color == null)
			{
				color = tileColor(tile, pixels);
				cache.put(tile, color);
			}
			float alpha = Math.min(1f, color.cover * 1.6f);
			if (alpha <= 0.02f) continue;
			// The cells covered run from x0 to x1 inclusive. The -1 stops an object that ends
			// exactly on a cell border from spilling into the next cell. For example, x 48 and w
			// 24 cover only cell 2.
			int x0 = Math.max(0, (int) (objects.x[i] / this.tile));
			int x1 = Math.min(tw - 1, (int) ((objects.x[i] + objects.w[i] - 1f) / this.tile));
			int y0 = Math.max(0, (int) (objects.y[i] / this.tile));
			int y1 = Math.min(th - 1, (int) ((objects.y[i] + objects.h[i] - 1f) / this.tile));
			for (int y = y0; y <= y1; y++)
				for (int x = x0; x <= x1; x++)
				{
					int index = y * tw + x;
					accR[index] += (color.r - accR[index]) * alpha;
					accG[index] += (color.g - accG[index]) * alpha;
					accB[index] += (color.b - accB[index]) * alpha;
				}
		}

		Pixmap out = new Pixmap(tw, th, Pixmap.Format.RGBA8888);
		// Without blending, drawPixel stores the value exactly and does not mix it with the
		// pixmap's initial contents.
		out.setBlending(Pixmap.Blending.None);
		for (int y = 0; y < th; y++)
			for (int x = 0; x < tw; x++)
			{
				int index = y * tw + x;
				// O mapa do Tiled cresce para cima; o pixmap usa Y para baixo.
				int r = (int) (accR[index] * 255f);
				int g = (int) (accG[index] * 255f);
				int b = (int) (accB[index] * 255f);
				// The pixel is packed as RGBA8888 and alpha is always opaque.
				out.drawPixel(x, th - 1 - y, (r << 24) | (g << 16) | (b << 8) | 0xff);
			}
		return out;
	}

	private static void colorsByTileset(List<TiledMapTileLayer> layers, FreeObjects objects,
		int tileWidth, int tileHeight, TilesetPixels pixels, Map<TiledMapTile, TileColor> cache)
	{
		Map<Texture, List<TiledMapTile>> byTexture = new IdentityHashMap<>();
		Map<TiledMapTile, Boolean> seen = new IdentityHashMap<>();

		for (TiledMapTileLayer layer : layers)
		{
			int lw = Math.min(tileWidth, layer.getWidth());
			int lh = Math.min(tileHeight, layer.getHeight());
			for (int y = 0; y < lh; y++)
				for (int x = 0; x < lw; x++)
				{
					TiledMapTileLayer.Cell cell = layer.getCell(x, y);
					if (cell != null && cell.getTile() != null) group(cell.getTile(), byTexture, seen);
				}
		}
		for (int i = 0; i < objects.n; i++)
		{
			TiledMapTile tile = objects.tile(i);
			if (tile != null) group(tile, byTexture, seen);
		}

		// Every tile colour is computed here before its texture's pixels are released. The
		// tileColor fallbacks later in colorMap only see tiles without a texture region, and those
		// return zero colour without loading any pixels.
		for (Map.Entry<Texture, List<TiledMapTile>> entry : byTexture.entrySet())
		{
			// Consome uma textura por vez e a libera em seguida.
			for (TiledMapTile tile : entry.getValue()) cache.put(tile, tileColor(tile, pixels));
			pixels.release(entry.getKey());
		}
	}

	private static void group(TiledMapTile tile,
		Map<Texture, List<TiledMapTile>> byTexture, Map<TiledMapTile, Boolean> seen)
	{
		// Each tile is grouped only once, however many cells use it.
		if (seen.put(tile, Boolean.TRUE) != null) return;
		TextureRegion region = colorRegion(tile);
		if (region != null && region.getTexture() != null)
			byTexture.computeIfAbsent(region.getTexture(), ignored -> new ArrayList<>()).add(tile);
	}

	private static TextureRegion colorRegion(TiledMapTile tile)
	{
		// Animated tiles are coloured by their first frame.
		if (tile instanceof AnimatedTiledMapTile animated && animated.getFrameTiles().length > 0)
			return animated.getFrameTiles()[0].getTextureRegion();
		return tile.getTextureRegion();
	}

	private static void tileLayers(MapLayers layers, List<TiledMapTileLayer> out)
	{
		for (int i = 0; i < layers.getCount(); i++)
		{
			MapLayer layer = layers.get(i);
			// An invisible group hides every layer inside it, for both the colours and the stair
			// tiles.
			if (!layer.isVisible()) continue;
			if (layer instanceof MapGroupLayer group) tileLayers(group.getLayers(), out);
			else if (layer instanceof TiledMapTileLayer tiledLayer) out.add(tiledLayer);
		}
	}

	/** Cor e cobertura reais da textura; tiles de água/rocha não ficam com cor fixa. */
	private static TileColor tileColor(TiledMapTile tile, TilesetPixels pixels)
	{
		TextureRegion region = colorRegion(tile);
		if (region == null || region.getTexture() == null) return new TileColor(0, 0, 0, 0);
		Pixmap image;
		try
		{
			// A texture whose pixels cannot be read gets zero cover, so the alpha check skips its
			// tiles.
			image = pixels.of(region.getTexture());
		}
		catch (Throwable ignored)
		{
			return new TileColor(0, 0, 0, 0);
		}

		int x0 = region.getRegionX(), y0 = region.getRegionY();
		// Regions flipped in a tileset can report a negative width or height.
		int rw = Math.abs(region.getRegionWidth()), rh = Math.abs(region.getRegionHeight());
		// This takes about 12 samples per side. A 32x32 region uses step 2, which gives 256
		// samples, and regions under 24 px use every pixel.
		int step = Math.max(1, Math.min(rw, rh) / 12);
		double r = 0, g = 0, b = 0, weight = 0;
		int samples = 0;
		for (int y = y0; y < y0 + rh; y += step)
			for (int x = x0; x < x0 + rw; x += step)
			{
				int color = image.getPixel(x, y);
				float alpha = (color & 0xff) / 255f;
				samples++;
				// Transparent samples still count toward samples, so cover is the opaque share. If
				// half the samples are fully opaque, cover is 0.5.
				if (alpha < 0.1f) continue;
				// média ponderada pelo alfa: transparência não suja a cor
				r += (color >>> 24 & 0xff) / 255f * alpha;
				g += (color >>> 16 & 0xff) / 255f * alpha;
				b += (color >>> 8 & 0xff) / 255f * alpha;
				weight += alpha;
			}
		if (weight <= 0 || samples == 0) return new TileColor(0, 0, 0, 0);
		return new TileColor((float) (r / weight), (float) (g / weight), (float) (b / weight), (float) (weight / samples));
	}

	private static final class TileColor
	{
		final float r, g, b, cover;

		TileColor(float r, float g, float b, float cover)
		{
			this.r = r;
			this.g = g;
			this.b = b;
			this.cover = cover;
		}
	}

	/** Agrupa as camadas "HUNT <lugar> - <bando>" e lê as camadas de teleports. */
	private void readObjects(MapLayers layers, Floor floor, int th, Map<String, Hunt> byBase, Map<Hunt, List<int[]>> hits)
	{
		for (int i = 0; i < layers.getCount(); i++)
		{
			MapLayer layer = layers.get(i);
			// Group layers are entered whether visible or not, so hunts and teleports are read
			// from hidden layers too.
			if (layer instanceof MapGroupLayer group)
			{
				readObjects(group.getLayers(), floor, th, byBase, hits);
				continue;
			}
			String name = layer.getName() == null ? "" : layer.getName().trim();
			if (name.toUpperCase(Locale.ROOT).startsWith("HUNT "))
			{
				readHunt(layer, name, floor, byBase, hits);
				continue;
			}
			if (name.equalsIgnoreCase("teleports")) readTeleports(layer, floor);
		}
	}

	private void readHunt(MapLayer layer, String name, Floor floor,
		Map<String, Hunt> byBase, Map<Hunt, List<int[]>> hits)
	{
		// mob_id marca as camadas de spawn; passagens ficam de fora
		Object mobId = layer.getProperties().get("mob_id");
		if (mobId == null || mobId.toString().isBlank()) return;
		String lower = name.toLowerCase(Locale.ROOT);
		if (lower.contains("(passage)") || lower.contains("(passagem)")) return;

		String base = keyOf(name);
		Hunt hunt = byBase.get(base);
		if (hunt == null)
		{
			hunt = new Hunt();
			// o lugar só: sem o bando, sem o identificador do spawn e sem a faixa de level
			hunt.name = placeOf(name);
			hunt.z = floor.z;
			hunt.minX = Integer.MAX_VALUE;
			hunt.minY = Integer.MAX_VALUE;
			hunt.maxX = Integer.MIN_VALUE;
			hunt.maxY = Integer.MIN_VALUE;
			// The level range comes only from the first layer of a base. Without "(lv.a-b)" both
			// levels stay 0.
			Matcher m = LEVEL.matcher(name);
			if (m.find())
			{
				hunt.minLevel = Integer.parseInt(m.group(1));
				hunt.maxLevel = Integer.parseInt(m.group(2));
			}
			byBase.put(base, hunt);
			hits.put(hunt, new ArrayList<>());
		}
		int separator = name.lastIndexOf(" - ");
		String mob = separator > 0 ? name.substring(separator + 3).trim() : null;
		if (mob != null && !mob.isEmpty() && !hunt.mobs.contains(mob)) hunt.mobs.add(mob);

		MapObjects spawns = layer.getObjects();
		for (int found = 0; found < spawns.getCount(); found++)
		{
			MapObject spot = spawns.get(found);
			String spotName = spot.getName() == null ? "" : spot.getName().toLowerCase(Locale.ROOT);
			// despawn e área sem "spawn" não contam no centro
			if (spotName.contains("despawn") || spotName.contains("area") && !spotName.contains("spawn")) continue;
			Float px = spot.getProperties().get("x", Float.class);
			Float py = spot.getProperties().get("y", Float.class);
			if (px == null || py == null) continue;
			// o ponto (px, py+h) do objeto → célula
			Float height = spot.getProperties().get("height", Float.class);
			// The cell is taken from the object's top edge, py plus height, and rounded to the
			// nearest cell. For example, with tile 24, px 50 gives cell 2.
			int cx = Math.round(px / tile);
			int cy = Math.round((py + (height != null ? height : 0)) / tile);
			int[] p = {cx, cy};
			hunt.minX = Math.min(hunt.minX, cx);
			hunt.minY = Math.min(hunt.minY, cy);
			hunt.maxX = Math.max(hunt.maxX, cx);
			hunt.maxY = Math.max(hunt.maxY, cy);
			hits.get(hunt).add(p);
		}
		// A base whose layers so far gave no usable spot does not become a hunt.
		if (hits.get(hunt).isEmpty())
		{
			byBase.remove(base);
			hits.remove(hunt);
		}
	}

	private void readTeleports(MapLayer layer, Floor floor)
	{
		MapObjects objects = layer.getObjects();
		for (int found = 0; found < objects.getCount(); found++)
		{
			MapObject object = objects.get(found);
			MapProperties properties = object.getProperties();
			Float px = properties.get("x", Float.class);
			Float py = properties.get("y", Float.class);
			if (px == null || py == null) continue;
			int dir = parseStair(str(properties.get("escada")));
			// "destination" wins over "destino" when both are present.
			String dest = str(properties.get(properties.containsKey("destination") ? "destination" : "destino"));
			// A teleport is an arrival point only when it has neither a direction nor a
			// destination.
			boolean arrival = dir == 0 && (dest == null || dest.isBlank());
			// centro do objeto (x + w/2, y + h/2) → célula
			Float ow = properties.get("width", Float.class);
			Float oh = properties.get("height", Float.class);
			Stair stair = new Stair();
			stair.arrival = arrival;
			// The object's centre is floored to a cell. For example, px 40 and width 24 with tile
			// 24 give cell 2.
			stair.x = (int) Math.floor((px + (ow != null ? ow / 2f : 0f)) / tile);
			stair.y = (int) Math.floor((py + (oh != null ? oh / 2f : 0f)) / tile);
			stair.z = floor.z;
			stair.dir = dir;
			stair.name = object.getName() == null ? null : object.getName().trim();
			stair.dest = dest == null ? null : dest.trim();
			(arrival ? floor.arrivals : floor.stairs).add(stair);
		}
	}

	private void readStairTiles(TiledMap map, Floor floor)
	{
		Map<TiledMapTile, Integer> propertyCache = new IdentityHashMap<>();
		List<TiledMapTileLayer> layers = new ArrayList<>();
		tileLayers(map.getLayers(), layers);
		Set<Long> used = new LinkedHashSet<>();
		for (TiledMapTileLayer layer : layers)
			for (int y = 0; y < layer.getHeight(); y++)
				for (int x = 0; x < layer.getWidth(); x++)
				{
					TiledMapTileLayer.Cell cell = layer.getCell(x, y);
					if (cell == null || cell.getTile() == null) continue;
					Integer cached = propertyCache.get(cell.getTile());
					if (cached == null)
					{
						cached = parseStair(str(cell.getTile().getProperties().get("escada")));
						// a propriedade é lida uma vez por tile
						propertyCache.put(cell.getTile(), cached);
					}
					// The cell is marked used only once it holds a stair tile. The same cell on
					// another layer is then skipped. The y value is masked so a negative y cannot
					// overwrite the x half of the key.
					if (cached == 0 || !used.add((long) x << 32 | (y & 0xffffffffL))) continue;
					// uma escada de mesma direção a até 3 células já cobre este tile
					boolean duplicate = false;
					// Teleport stairs are already in floor.stairs, because readObjects runs before
					// this. So a stair tile within 3 cells of a teleport stair with the same
					// direction is dropped. So is a tile near one added earlier in this loop, and
					// a run of stair tiles ends up as one stair.
					for (Stair existing : floor.stairs)
					{
						if (existing.dir == cached && Math.abs(existing.x - x) <= 3 && Math.abs(existing.y - y) <= 3)
						{
							duplicate = true;
							break;
						}
					}
					if (duplicate) continue;
					Stair stair = new Stair();
					stair.x = x;
					stair.y = y;
					stair.z = floor.z;
					stair.dir = cached;
					floor.stairs.add(stair);
				}
	}

	private static String str(Object value)
	{
		return value == null ? null : value.toString();
	}

	static int parseStair(String value)
	{
		if (value == null) return 0;
		String word = value.trim().toLowerCase(Locale.ROOT);
		// "1" means up, but only "-1" means down. Any other value gives 0, meaning not a stair.
		if (word.equals("up") || word.equals("subir") || word.equals("sobe") || word.equals("+1") || word.equals("1")) return 1;
		if (word.equals("down") || word.equals("descer") || word.equals("desce") || word.equals("-1")) return -1;
		return 0;
	}

	/**
	 * O lugar limpo do nome de spawn: sem o prefixo HUNT, sem o bando após " - ", sem a
	 * faixa (lv.x-y), sem o identificador do ponto (s14, c-1_9) e sem "(passagem)" — o que
	 * sobra é o nome do lugar: "HUNT Thumoris Sewers (lv.1-8) - Angry Rats s14" vira "Thumoris Sewers".
	 * Se só sobrar a faixa de level, ela fica.
	 */
	static String placeOf(String itemName)
	{
		String text = itemName.trim();
		if (text.toUpperCase(Locale.ROOT).startsWith("HUNT ")) text = text.substring(5);
		int dash = text.indexOf(" - ");
		if (dash > 0) text = text.substring(0, dash);
		text = text.replace("(passage)", "").replace("(passagem)", "").trim();
		text = SPAWN_ID.matcher(text).replaceAll("").trim();
		String place = LEVEL.matcher(text).replaceAll("").replaceAll("\\s{2,}", " ").trim();
		// If only the level range was left, the text keeps it.
		return place.isEmpty() ? text : place;
	}

	/** Tudo antes do último " - " identifica o lugar que junta os bandos da base. */
	static String keyOf(String itemName)
	{
		int dash = itemName.lastIndexOf(" - ");
		// "HUNT X (lv.1-8) - Angry Rats s14" gives "HUNT X (lv.1-8)". Names without " - " use the
		// whole name.
		return dash > 0 ? itemName.substring(0, dash).trim() : itemName.trim();
	}

	/** Área spawnável de um grupo (várias camadas HUNT compartilham o mesmo nome base). */
	public static final class Hunt
	{
		/** O lugar do nome de spawn ("Thumoris Sewers"). */
		public String name;
		public final List<String> mobs = new ArrayList<>();
		public int minLevel, maxLevel, z, minX, maxX, minY, maxY;

		/** Centro dos spawns (coordenadas de célula). */
		public int cx, cy;

		/** A célula de spawn mais próxima do centro. */
		public int goX, goY;
	}

	/** Escada: objeto de teleport ou tile com a propriedade "escada". */
	public static final class Stair
	{
		public String name;
		public String dest;
		public int x, y, z, dir;
		public boolean arrival;
	}

	/** Tudo que um andar tem de interessante. */
	public static final class Floor
	{
		public final int z, width, height;
		public final List<Hunt> hunts = new ArrayList<>();
		public final List<Stair> stairs = new ArrayList<>();
		/** Teleports sem direção nem destino: pontos de chegada. */
		public final List<Stair> arrivals = new ArrayList<>();

		private Pixmap colors;
		private Texture texture;
		private TextureRegion region;

		Floor(int z, int width, int height)
		{
			this.z = z;
			this.width = width;
			this.height = height;
		}

		/** Escadas e pontos de chegada juntos. */
		public List<Stair> allStairs()
		{
			List<Stair> all = new ArrayList<>(stairs);
			all.addAll(arrivals);
			return all;
		}

		/** Textura do mapa de cores, criada sob demanda com filtro nearest. */
		public TextureRegion colors()
		{
			if (region == null && colors != null)
			{
				// The pixmap is not disposed with the texture, because colorAt keeps reading it.
				// Managed data lets the texture be rebuilt from it after a context loss. This runs
				// on the calling thread, never on the worker.
				texture = new Texture(new PixmapTextureData(colors, null, false, false, true));
				texture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
				region = new TextureRegion(texture);
			}
			return region;
		}

		/** Cor do mapa em coordenadas de célula; 0 fora do mapa ou sem cores. */
		public int colorAt(int x, int y)
		{
			if (colors == null || x < 0 || y < 0 || x >= width || y >= height) return 0;
			// The pixmap rows run top-down, so y is flipped back to the map's upward cell
			// coordinates.
			return colors.getPixel(x, height - 1 - y);
		}

		/**
		 * Fields are nulled, so a second call does nothing.
		 */
		void dispose()
		{
			if (texture != null) texture.dispose();
			texture = null;
			region = null;
			if (colors != null) colors.dispose();
			colors = null;
		}
	}
}
