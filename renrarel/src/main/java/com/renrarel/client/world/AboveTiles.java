package com.renrarel.client.world;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.maps.MapLayer;
import com.badlogic.gdx.maps.MapProperties;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.maps.tiled.TiledMapTile;
import com.badlogic.gdx.maps.tiled.TiledMapTileLayer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.ObjectMap;

/**
 * Tiles marcados com a propriedade {@code above} (na camada inteira ou no
 * tile avulso). Eles podem ser tirados do render normal da camada
 * ({@link #hide}) e desenhados à parte ({@link #draw}), ficando
 * semitransparentes perto do player, e depois devolvidos ({@link #restore}).
 */
final class AboveTiles {
	/**
	 * Culling and tile positions use this fixed size; only the drawn quad uses the region size.
	 */
	private static final int TILE = 24;
	/** Até esta distância o tile fica com a opacidade mínima. */
	private static final float NEAR = 24f;
	/** Distância a partir da qual o tile volta a se desenhar normal (longe). */
	private static final float FAR = 48f;
	/** Opacidade mínima do tile bem perto. */
	private static final float NEAR_ALPHA = 0.45f;

	/** Layer → cells marcados ({@code x << 16 | y}). */
	private final ObjectMap<TiledMapTileLayer, IntArray> cells = new ObjectMap<>();
	/** Ordem de desenho (= ordem do mapa). */
	private final Array<TiledMapTileLayer> order = new Array<>();
	/** Cells escondidos entre hide e restore. */
	private final Array<TiledMapTileLayer.Cell> held = new Array<>();
	/**
	 * Parallel to held: index i holds the tile removed from held[i].
	 */
	private final Array<TiledMapTile> heldTile = new Array<>();
	/** 4 vértices * 5 floats, reaproveitado a cada draw. */
	private final float[] vertices = new float[20];
	/** Vista do último hide — define o recorte de tiles no draw. */
	private final Rectangle lastView = new Rectangle();

	static boolean marked(MapProperties p) {
		Object v = p.get("above");
		return v != null && "true".equalsIgnoreCase(String.valueOf(v));
	}

	/** null quando o mapa não tem nenhum tile marcado — nada a fazer. */
	static AboveTiles create(TiledMap map) {
		AboveTiles ab = new AboveTiles();
		for (MapLayer layer : map.getLayers()) {
			// Invisible layers and object layers are never collected.
			if (!(layer instanceof TiledMapTileLayer) || !layer.isVisible()) continue;
			TiledMapTileLayer tl = (TiledMapTileLayer) layer;
			boolean layerMark = marked(tl.getProperties());
			IntArray cleared = null;
			for (int y = 0; y < tl.getHeight(); y++) {
				for (int x = 0; x < tl.getWidth(); x++) {
					TiledMapTileLayer.Cell cell = tl.getCell(x, y);
					TiledMapTile t = cell != null ? cell.getTile() : null;
					if (t == null) continue;
					// camada marcada inteira, ou tile marcado individualmente
					if (layerMark || marked(t.getProperties())) {
						if (cleared == null) cleared = new IntArray();
						// Packed with y in the low 16 bits, which holds while both coordinates
						// stay below 65536. Example: x=3, y=5 gives 196613.
						cleared.add(x << 16 | y);
					}
				}
			}
			if (cleared != null) {
				ab.cells.put(tl, cleared);
				ab.order.add(tl);
			}
		}
		// A null result lets callers skip all above-tile work on maps with no marked tiles.
		return ab.order.size > 0 ? ab : null;
	}

	boolean has(TiledMapTileLayer layer) {
		return cells.containsKey(layer);
	}

	/** Esconde os tiles marcados da layer e grava a vista usada no
	 *  recorte do draw. */
	void hide(TiledMapTileLayer layer, Rectangle view) {
		// draw culls with this view, so hide must run for the current frame before draw.
		lastView.set(view);
		held.clear();
		heldTile.clear();
		// Precondition: has(layer) is true; otherwise idxs is null.
		IntArray idxs = cells.get(layer);
		for (int i = 0; i < idxs.size; i++) {
			int c = idxs.get(i);
			TiledMapTileLayer.Cell cell = layer.getCell(c >>> 16, c & 0xFFFF);
			if (cell == null || cell.getTile() == null) continue;
			held.add(cell);
			heldTile.add(cell.getTile());
			// Clearing the tile is what removes the cell from the layer's normal render.
			cell.setTile(null);
		}
	}

	/** Devolve os tiles escondidos. */
	void restore() {
		// Puts back only what the latest hide removed, in the same order.
		for (int i = 0; i < held.size; i++) {
			held.get(i).setTile(heldTile.get(i));
		}
		held.clear();
		heldTile.clear();
	}

	/** Desenha os tiles marcados dentro da vista, com o alpha pela distância
	 *  ao player (até NEAR = opacidade mínima, a partir de FAR = normal). */
	void draw(Batch batch, float ox, float oy, float playerX, float playerY) {
		Color bc = batch.getColor();
		// The batch color tints every tile, and its alpha scales the distance fade.
		float r = bc.r, g = bc.g, b = bc.b, ba = bc.a;
		// player em coords da layer
		float px = playerX - ox, py = playerY - oy;
		// recorte da vista em unidades de tile, com margem de um tile
		int startX = (int) (lastView.x / TILE) - 1;
		int endX = (int) ((lastView.x + lastView.width) / TILE) + 1;
		int startY = (int) (lastView.y / TILE) - 1;
		int endY = (int) ((lastView.y + lastView.height) / TILE) + 1;
		for (int i = 0; i < order.size; i++) {
			TiledMapTileLayer layer = order.get(i);
			IntArray idxs = cells.get(layer);
			for (int k = 0; k < idxs.size; k++) {
				int c = idxs.get(k);
				int x = c >>> 16, y = c & 0xFFFF;
				if (x < startX || x > endX || y < startY || y > endY) continue;
				TiledMapTileLayer.Cell cell = layer.getCell(x, y);
				// Tiles are read from the cells, so cells still emptied by hide are skipped here.
				TiledMapTile t = cell != null ? cell.getTile() : null;
				TextureRegion tr = t != null ? t.getTextureRegion() : null;
				if (tr == null) continue;
				float fx = x * TILE + t.getOffsetX();
				float fy = y * TILE + t.getOffsetY();
				// distância do player até o CENTRO do tile: perto fica com a
				// opacidade mínima, de NEAR até FAR vai subindo até o normal
				float cxp = fx + TILE / 2f, cyp = fy + TILE / 2f;
				float d = (float) Math.hypot(cxp - px, cyp - py);
				// Example: d=36 gives fade 0.5, so the opacity factor is 0.45+0.55*0.5=0.725.
				float fade = d <= NEAR ? 0f : d >= FAR ? 1f : (d - NEAR) / (FAR - NEAR);
				float a = ba * layer.getOpacity() * (NEAR_ALPHA + (1f - NEAR_ALPHA) * fade);
				float col = Color.toFloatBits(r, g, b, a);

				float u = tr.getU(), u2 = tr.getU2();
				float v = tr.getV(), v2 = tr.getV2();
				if (cell.getFlipHorizontally()) { float tmp = u; u = u2; u2 = tmp; }
				// V cresce para baixo na textura: sem flip, troca para a base
				if (!cell.getFlipVertically()) { float tmp = v; v = v2; v2 = tmp; }

				// ox/oy were removed for the distance test and are added back for the on-screen
				// position.
				float wx = fx + ox, wy = fy + oy;
				float w = tr.getRegionWidth(), hgt = tr.getRegionHeight();
				// mesma ordem de vértices do MapRenderer
				float[] vtx = vertices;
				vtx[0] = wx;      vtx[1] = wy;       vtx[2] = col; vtx[3] = u;  vtx[4] = v;
				vtx[5] = wx;      vtx[6] = wy + hgt; vtx[7] = col; vtx[8] = u;  vtx[9] = v2;
				vtx[10] = wx + w; vtx[11] = wy + hgt;vtx[12] = col;vtx[13] = u2;vtx[14] = v2;
				vtx[15] = wx + w; vtx[16] = wy;      vtx[17] = col;vtx[18] = u2;vtx[19] = v;
				batch.draw(tr.getTexture(), vtx, 0, 20);
			}
		}
	}
}
