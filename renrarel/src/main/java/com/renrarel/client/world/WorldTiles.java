/*
 * Builds a lookup from each global tile id of a TiledMap to its TileKind, taking a tile's own kind
 * property when it parses and otherwise a built-in range table chosen by tileset name. byGid
 * drives the work: it sizes the table from the tile ids, finds each tileset's first global id, and
 * turns each tile's global id into a local one before asking fallback. fallback only reads the
 * static range tables, scanning them in order.
 */
package com.renrarel.client.world;

import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.maps.tiled.TiledMapTile;
import com.badlogic.gdx.maps.tiled.TiledMapTileSet;

import java.util.Iterator;
import java.util.Locale;

/**
 * Fallbacks for tiles whose {@code kind} property isn't set, plus the
 * resolved {@code gid -> kind} table over all tilesets of a map.
 * Each range entry is {kind ordinal, first local id, last local id}.
 */
public final class WorldTiles {
    private WorldTiles() { }

    /**
     * Ranges for the tileset named oryx, in local ids with both ends inclusive; the lookup stops
     * at the first matching entry, so entry order decides any id listed twice.
     */
    private static final int[][] ORYX = {
            range(TileKind.WATER, 2164), range(TileKind.WATER, 2246),
            { TileKind.WATER.ordinal(), 2908, 2910 }, { TileKind.WATER.ordinal(), 2988, 2993 },
            { TileKind.WATER.ordinal(), 3068, 3073 }, range(TileKind.WATER, 3124),
            { TileKind.WATER.ordinal(), 3228, 3230 }, { TileKind.WATER.ordinal(), 3308, 3313 },
            { TileKind.WATER.ordinal(), 3388, 3393 }, { TileKind.WATER.ordinal(), 3548, 3550 },
            { TileKind.WATER.ordinal(), 3628, 3633 }, { TileKind.WATER.ordinal(), 3708, 3713 },
            { TileKind.WATER.ordinal(), 3868, 3870 }, { TileKind.WATER.ordinal(), 3948, 3953 },
            { TileKind.WATER.ordinal(), 4028, 4033 }, { TileKind.WATER.ordinal(), 4188, 4190 },
            { TileKind.WATER.ordinal(), 4268, 4272 }, { TileKind.WATER.ordinal(), 4348, 4353 },
            { TileKind.ICE.ordinal(), 1148, 1149 }, { TileKind.ICE.ordinal(), 3902, 3912 },
            { TileKind.ICE.ordinal(), 3982, 3992 }, { TileKind.ICE.ordinal(), 4062, 4070 },
            range(TileKind.FIRE, 120),
            { TileKind.TREE.ordinal(), 1130, 1144 }, { TileKind.TREE.ordinal(), 1253, 1257 },
            { TileKind.TREE.ordinal(), 1262, 1264 }, { TileKind.TREE.ordinal(), 1333, 1339 },
            { TileKind.TREE.ordinal(), 1342, 1348 }, { TileKind.TREE.ordinal(), 1413, 1419 },
            { TileKind.TREE.ordinal(), 1422, 1428 }, { TileKind.TREE.ordinal(), 1653, 1658 },
            { TileKind.TREE.ordinal(), 1733, 1739 }, { TileKind.TREE.ordinal(), 1813, 1819 },
            { TileKind.TREE.ordinal(), 2453, 2456 }, { TileKind.TREE.ordinal(), 2533, 2539 },
            { TileKind.TREE.ordinal(), 2613, 2619 },
            { TileKind.BUSH.ordinal(), 44, 52 }, { TileKind.BUSH.ordinal(), 208, 212 },
            { TileKind.BUSH.ordinal(), 2462, 2464 }, { TileKind.BUSH.ordinal(), 2542, 2548 },
            { TileKind.BUSH.ordinal(), 2622, 2628 }, { TileKind.BUSH.ordinal(), 3347, 3349 },
            { TileKind.FLOWER.ordinal(), 3040, 3042 }, { TileKind.FLOWER.ordinal(), 3200, 3202 },
            { TileKind.GRASS.ordinal(), 1082, 1083 }, { TileKind.GRASS.ordinal(), 1086, 1098 },
            { TileKind.GRASS.ordinal(), 1228, 1229 }, { TileKind.GRASS.ordinal(), 1238, 1252 },
            { TileKind.GRASS.ordinal(), 2668, 2669 }, { TileKind.GRASS.ordinal(), 2678, 2689 },
            { TileKind.GRASS.ordinal(), 3127, 3128 }, { TileKind.GRASS.ordinal(), 3964, 3967 },
            { TileKind.GRASS.ordinal(), 4042, 4044 },
            { TileKind.SNOW.ordinal(), 783, 796 }, { TileKind.SNOW.ordinal(), 1451, 1459 },
            { TileKind.SNOW.ordinal(), 2188, 2209 },
            { TileKind.SAND.ordinal(), 2508, 2509 }, range(TileKind.SAND, 2526),
            { TileKind.SAND.ordinal(), 3411, 3425 }, { TileKind.SAND.ordinal(), 3493, 3504 },
            { TileKind.SAND.ordinal(), 1708, 1709 }, range(TileKind.SAND, 1718), range(TileKind.SAND, 1727),
            { TileKind.SAND.ordinal(), 3650, 3652 }, { TileKind.SAND.ordinal(), 3570, 3572 },
            { TileKind.SAND.ordinal(), 3095, 3101 }, { TileKind.SAND.ordinal(), 3330, 3338 },
            { TileKind.DIRT.ordinal(), 1548, 1549 }, { TileKind.DIRT.ordinal(), 3216, 3221 },
            { TileKind.DIRT.ordinal(), 3296, 3301 }, { TileKind.DIRT.ordinal(), 3376, 3381 },
            { TileKind.DIRT.ordinal(), 3456, 3460 }, { TileKind.DIRT.ordinal(), 3536, 3540 },
            { TileKind.DIRT.ordinal(), 3890, 3899 }, { TileKind.DIRT.ordinal(), 3970, 3979 },
            { TileKind.DIRT.ordinal(), 4050, 4057 },
            { TileKind.ROCK.ordinal(), 1662, 1665 }, { TileKind.ROCK.ordinal(), 1742, 1748 },
            { TileKind.ROCK.ordinal(), 1822, 1828 }, { TileKind.ROCK.ordinal(), 3090, 3092 },
            { TileKind.ROCK.ordinal(), 3170, 3175 }, { TileKind.ROCK.ordinal(), 3250, 3256 },
    };

    /**
     * Same layout and first-match rule, for the tileset named library.
     */
    private static final int[][] LIBRARY = {
            { TileKind.WATER.ordinal(), 711, 723 },
            range(TileKind.FIRE, 119), range(TileKind.FIRE, 122),
            range(TileKind.LAMP, 781), range(TileKind.TREE, 768),
    };

    /**
     * Builds an entry covering a single id, with first and last both set to gid.
     */
    private static int[] range(TileKind kind, int gid) {
        return new int[] { kind.ordinal(), gid, gid };
    }

    /** The fallback kind for local tile id {@code gid} in the tileset named
     *  {@code name}, or null if the tileset or id is unknown. */
    static TileKind fallback(String name, int gid) {
        if (name == null) return null;
        // Lowercasing with Locale.ROOT keeps the name match case-insensitive and the same under
        // any default locale, so Oryx and ORYX both select the oryx table.
        String key = name.toLowerCase(Locale.ROOT);
        int[][] ranges = key.equals("oryx") ? ORYX : key.equals("library") ? LIBRARY : null;
        // Any other tileset name has no table, so its tiles get no fallback kind.
        if (ranges == null) return null;
        for (int[] range : ranges) {
            // Bounds are inclusive: for the entry {WATER, 2908, 2910}, ids 2908, 2909 and 2910
            // match and 2911 does not.
            if (gid >= range[1] && gid <= range[2]) return TileKind.of(range[0]);
        }
        return null;
    }

    /** Resolved {@code gid -> kind} table over all tilesets of {@code map}. */
    static TileKind[] byGid(TiledMap map) {
        // The first pass finds the largest tile id over all tilesets, so the table can be indexed
        // directly by id. With no tiles, max stays 0 and the table has a single null slot.
        int max = 0;
        for (TiledMapTileSet set : map.getTileSets()) {
            for (TiledMapTile tile : set) max = Math.max(max, tile.getId());
        }
        TileKind[] result = new TileKind[max + 1];
        for (TiledMapTileSet set : map.getTileSets()) {
            // The firstgid property gives the set's first global id. When it is missing or not a
            // Number, the set's smallest tile id is used instead, so that tile becomes local id 0.
            Object first = set.getProperties().get("firstgid");
            int firstGid = first instanceof Number n ? n.intValue() : Integer.MAX_VALUE;
            if (firstGid == Integer.MAX_VALUE) {
                // An empty set leaves firstGid at Integer.MAX_VALUE, but the loop below then runs
                // zero times, so that value is never used.
                for (TiledMapTile tile : set) firstGid = Math.min(firstGid, tile.getId());
            }
            for (TiledMapTile tile : set) {
                // An explicit kind property wins, and fallback is asked only when parse yields
                // null. The global id is made local first: firstgid 1001 and tile id 1050 give
                // local id 49.
                TileKind kind = TileKind.parse(tile.getProperties().get("kind"));
                if (kind == null) kind = fallback(set.getName(), tile.getId() - firstGid);
                // If two tilesets hold the same id, the later set overwrites the earlier one's
                // kind; ids that belong to no tile stay null.
                result[tile.getId()] = kind;
            }
        }
        // Callers index the result by global id, and any id above the largest tile id is out of
        // bounds.
        return result;
    }
}
