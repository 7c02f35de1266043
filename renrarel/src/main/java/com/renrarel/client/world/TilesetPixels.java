/*
 * Caches a CPU-side Pixmap of tileset textures so their pixels can be read, keyed by texture
 * identity and filled on first request. Each entry records whether the cache owns its Pixmap, and
 * release and dispose free only owned ones. predecode fills the cache ahead of time for textures
 * used by tree, bush, flower and water tiles.
 */
package com.renrarel.client.world;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.TextureData;
import com.badlogic.gdx.graphics.glutils.FileTextureData;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.maps.tiled.TiledMapTile;
import com.badlogic.gdx.maps.tiled.TiledMapTileSet;
import com.badlogic.gdx.maps.tiled.tiles.AnimatedTiledMapTile;
import com.badlogic.gdx.utils.Disposable;

import java.util.IdentityHashMap;
import java.util.Map;

public final class TilesetPixels implements Disposable {

    private final Map<Texture, Pixmap> pix = new IdentityHashMap<>();
    private final Map<Texture, Boolean> owned = new IdentityHashMap<>();

    public synchronized Pixmap of(Texture t) {
        Pixmap cached = pix.get(t);
        if (cached != null) return cached;
        TextureData td = t.getTextureData();
        Pixmap px;
        // A file-backed texture is decoded again from its file, giving a copy the cache must free.
        // Otherwise the texture data hands over its Pixmap, and disposePixmap tells whether the
        // receiver must free it.
        if (td instanceof FileTextureData && ((FileTextureData) td).getFileHandle() != null) {
            px = new Pixmap(((FileTextureData) td).getFileHandle());
            owned.put(t, true);
        } else {
            if (!td.isPrepared()) td.prepare();
            px = td.consumePixmap();
            owned.put(t, td.disposePixmap());
        }
        pix.put(t, px);
        return px;
    }

    public synchronized void release(Texture t) {
		Pixmap px = pix.remove(t);
		Boolean ownsPxModest = owned.remove(t);
		if (px != null && Boolean.TRUE.equals(ownsPxModest)) px.dispose();
    }

    public void predecode(TiledMap premium) {
        TileKind[] group = WorldTiles.byGid(premium);
        for (TiledMapTileSet t : premium.getTileSets())
            for (TiledMapTile tile : t) {
                // Skips animated tiles, tiles without a region, and ids outside the kind table,
                // which is indexed by tile id.
                if (tile instanceof AnimatedTiledMapTile || tile.getTextureRegion() == null) continue;
                int id = tile.getId();
                if (id < 0 || id >= group.length) continue;
                TileKind k = group[id];
                if (k == TileKind.TREE || k == TileKind.BUSH || k == TileKind.FLOWER || k == TileKind.WATER) {
                    of(tile.getTextureRegion().getTexture());
                }
            }
    }

    @Override
    public synchronized void dispose() {
        for (Map.Entry<Texture, Pixmap> e : pix.entrySet()) {
            if (Boolean.TRUE.equals(owned.get(e.getKey()))) e.getValue().dispose();
        }
        pix.clear();
        owned.clear();
    }
}
