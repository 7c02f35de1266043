package com.renrarel.client.world;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.maps.MapLayer;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.maps.tiled.TiledMapTile;
import com.badlogic.gdx.maps.tiled.TiledMapTileLayer;
import com.badlogic.gdx.maps.tiled.TiledMapTileSet;
import com.badlogic.gdx.maps.tiled.renderers.OrthogonalTiledMapRenderer;
import com.badlogic.gdx.maps.tiled.tiles.AnimatedTiledMapTile;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.IntIntMap;
import com.renrarel.client.effects.Juice;

import java.util.Iterator;

/**
 * Renderizador do mapa que dá ao mundo a sensação de que <b>está vivo</b>:
 * a vegetação balança com o <i>vento</i>, uma onda que percorre o mapa
 * conforme a posição de cada tile.
 *
 * <p>Os tiles de vegetação são copiados uma só vez para um atlas próprio e,
 * a cada quadro, desenhados como um quad cujo <em>topo</em> é deslocado no
 * eixo X (a base fica presa ao chão). Também desenha manchas no chão,
 * sombras, água e tiles "above". Se qualquer etapa falhar, o recurso é
 * desligado e o mapa renderiza de forma estática.
 */
public final class VegetationRenderer extends OrthogonalTiledMapRenderer {

    /** Lado, em pixels, de cada célula do atlas. */
    private static final int CELL = 96;

    private static final int SCALE = 4;

    /** Força base do balanço. */
    private static final float FORCE = 1.5f;

    /** Amplitude por tipo: árvores 1.0, moitas e flores um pouco mais. */
    private static final float TREE_AMP = 1.0f;

    private static final float BUSH_AMP = 1.2f;

    /** Quanto o vento varia ao longo do mapa (X) e através dele (Y). */
    private static final float KX = 0.012f;

    private static final float KY = 0.030f;

    /** Velocidade com que a fase do vento avança. */
    private static final float SPEED = 1.21f;

    /** Amplitude atual do vento; segue aos poucos o alvo calculado em advance. */
    private static float windAmp = 1.0f;

    /** Fase do vento (cresce com o tempo; as ondas passeiam no mundo). */
    private static float phase;

    /** Onda do vento em (x,y), entre -1 e 1. */
    private static float wind(float x, float y) {
        // The envelope stays within 0.2..1.0 and the sine within -1..1, so the result stays within
        // -1..1. At phase 0 and (0,0) it is 0.
        return (0.6f + 0.4f * MathUtils.sin(phase * 0.23f - 0.004f * x))
                * MathUtils.sin(phase - x * KX - y * KY);
    }

    /** Vento em (x,y) já escalado pela amplitude; zero com o efeito desligado. */
    static float windAt(float x, float y) {
        return Juice.on(Juice.Fx.WIND) ? wind(x, y) * windAmp : 0f;
    }

    /** Limpa os toques de corpos registrados nas plantas. */
    public static void clearTouches() {
        PlantBend.clearTouches();
    }

    /** Registra um toque de corpo nas plantas. */
    public static void touch(int id, float x, float y, int radiusPx) {
        PlantBend.touch(id, x, y, radiusPx);
    }

    private boolean mapMode;

    /** Deslocamento recebido em react, repassado ao relevo. */
    private float offX;

    private float offY;

    /**
     * Avança a fase do vento e aproxima a amplitude do alvo (entre 0.6 e 2.2);
     * o passo de tempo é limitado a 0.05s.
     */
    public static void advance(float delta, float scrollPx) {
        // Target amplitude grows with scroll speed and is clamped to 0.6..2.2: 0 px gives 0.6, 30
        // px gives 1.6, and 48 px or more gives 2.2.
        float target = Math.max(0.6f, Math.min(2.2f, 0.6f + scrollPx / 30f));
        // Easing is capped at 0.025 of the gap per call, because delta is capped at 0.05 and
        // scaled by 0.5. A long frame therefore cannot make the amplitude jump.
        windAmp += (target - windAmp) * Math.min(1f, Math.min(delta, 0.05f) * 0.5f);
        // Phase speed multiplier runs from 0.8 with no scroll to 2.3 at 90 px or more. For
        // example, delta 0.016 with no scroll adds about 0.0155.
        phase += Math.min(delta, 0.05f) * SPEED * (0.8f + Math.min(scrollPx, 90f) / 60f);
        if (phase > 10000f) phase -= 10000f;
    }

    /** Tipo de cada tile, indexado pelo gid. */
    private final TileKind[] kinds;

    /** gid do tile → índice no atlas de vegetação. */
    private final IntIntMap slots = new IntIntMap();

    private Pixmap atlasPm;
    private Texture atlas;
    private int atlasSize;
    private int atlasCols;
    private GroundPatches patches;

    /** Sombras do sol. */
    private SunShadows shadows;

    /** Sombra de contato. */
    private ContactShadow contact;

    /** Profundidade da água. */
    private WaterDepth water;

    /** Tiles desenhados por cima dos personagens. */
    private AboveTiles above;

    /** Plantas que reagem a toques. */
    private PlantBend bend;

    /** Vegetação escondida do layer neste quadro: célula, tile e posição. */
    private final Array<TiledMapTileLayer.Cell> held = new Array<>();
    private final Array<TiledMapTile> heldTile = new Array<>();
    private final IntArray heldPos = new IntArray();

    /** 4 vértices intercalados (x,y,cor,u,v) de um quad. */
    private final float[] vertices = new float[20];
    private final IntArray objDraw = new IntArray(256);
    private Boolean hasNormals;

    public VegetationRenderer(TiledMap map, Batch batch) {
        this(map, batch, null);
    }

    public VegetationRenderer(TiledMap map, Batch batch, TilesetPixels shared) {
        super(map, 1f, batch);
        this.kinds = WorldTiles.byGid(map);
        // A caller-supplied TilesetPixels stays owned by the caller and is never disposed here.
        TilesetPixels px = shared != null ? shared : new TilesetPixels();
        try {
            build(map, px);
        } finally {
            // Runs even when build throws, so an owned TilesetPixels is not leaked.
            if (shared == null) {
                px.dispose(); // criado aqui, liberado aqui
            }
        }
    }

    /** Consulta as sombras do sol: a célula de 24px sob (x,y) é interior? */
    public boolean indoorAt(float wx, float wy) {
        SunShadows s = shadows;
        // floor, not a cast, so negative coordinates land in the right cell: wx = -1 gives cell
        // -1, not 0.
        return s != null && s.indoorAt((int) Math.floor(wx / 24f), (int) Math.floor(wy / 24f));
    }

    /**
     * Each feature is built in its own try, so one failure disables only that feature. Order
     * matters: contact and water take the shadows built before them, which may be null.
     */
    private void build(TiledMap map, TilesetPixels px) {
        try {
            patches = GroundPatches.create(map, kinds);
        } catch (Exception e) {
            System.err.println("[MUNDO] Manchas no chão desligadas neste mapa: " + e);
            patches = null;
        }
        try {
            bend = PlantBend.create(map, kinds, px);
        } catch (Exception e) {
            System.err.println("[MUNDO] Grama que reage desligada neste mapa: " + e);
            bend = null;
        }
        try {
            shadows = SunShadows.create(map, kinds);
        } catch (Exception e) {
            System.err.println("[MUNDO] Sombras do sol desligadas neste mapa: " + e);
            shadows = null;
        }
        try {
            contact = Juice.Fx.CONTACT.locked()
                    ? null
                    : ContactShadow.create(map, kinds, shadows);
            if (shadows != null) shadows.setContact(contact);
        } catch (Exception e) {
            System.err.println("[MUNDO] Sombra de contato desligada neste mapa: " + e);
            contact = null;
        }
        try {
            water = WaterDepth.create(map, kinds, shadows, px);
        } catch (Exception e) {
            System.err.println("[MUNDO] Profundidade da água desligada neste mapa: " + e);
            water = null;
        }
        try {
            above = AboveTiles.create(map);
        } catch (Exception e) {
            System.err.println("[MUNDO] Tiles 'above' desligados neste mapa: " + e);
            above = null;
        }
        try {
            buildAtlas(map, px);
        } catch (Exception e) {
            System.err.println("[MUNDO] Vento na vegetação desligado neste mapa: " + e);
            if (atlas != null) atlas.dispose();
            atlas = null;
            if (atlasPm != null) atlasPm.dispose();
            atlasPm = null;
            slots.clear(); // estático
        }
    }

    private static boolean isVegetation(TileKind kind) {
        return kind == TileKind.TREE || kind == TileKind.BUSH || kind == TileKind.FLOWER;
    }

    /** Monta o atlas da vegetação num Pixmap (a GPU vem em uploadAtlas). */
    private void buildAtlas(TiledMap map, TilesetPixels px) {
        Array<TiledMapTile> tiles = new Array<>();
        for (TiledMapTileSet ts : map.getTileSets()) {
            for (TiledMapTile tile : ts) {
                if (tile instanceof AnimatedTiledMapTile) continue; // não tem uma região só
                int id = tile.getId();
                if (id < 0 || id >= kinds.length) continue;
                if (!isVegetation(kinds[id])) continue;
                if (tile.getTextureRegion() == null) continue;
                tiles.add(tile);
            }
        }
        if (tiles.size == 0) return;

        // The atlas is square: 10 tiles give 4 columns and 384 px per side, with slots filled row
        // by row.
        atlasCols = (int) Math.ceil(Math.sqrt(tiles.size));
        atlasSize = atlasCols * CELL;

        Pixmap pm = new Pixmap(atlasSize, atlasSize, Pixmap.Format.RGBA8888);
        // No blending, so transparent source pixels are copied as they are instead of being mixed
        // with the blank atlas.
        pm.setBlending(Pixmap.Blending.None);
        pm.setFilter(Pixmap.Filter.NearestNeighbour);
        try {
            for (int i = 0; i < tiles.size; i++) {
                TiledMapTile tile = tiles.get(i);
                TextureRegion region = tile.getTextureRegion();
                Pixmap tpm = px.of(region.getTexture());
                int ax = i % atlasCols;
                int ay = i / atlasCols;
                // Each region is scaled to fill a whole CELL x CELL cell, whatever its original
                // size.
                pm.drawPixmap(tpm,
                        region.getRegionX(), region.getRegionY(),
                        region.getRegionWidth(), region.getRegionHeight(),
                        ax * CELL, ay * CELL, CELL, CELL);
                // Slots are keyed by the tile id; renderLayer uses the same id to index kinds. Ids
                // outside kinds were skipped above.
                slots.put(tile.getId(), i);
            }
            // The pixmap is kept only after every tile is copied. On any error it is disposed and
            // the exception is rethrown to build.
            atlasPm = pm;
        } catch (Throwable t) { // qualquer erro não pode vazar o pixmap
            pm.dispose();
            throw t;
        }
    }

    /** Sobe o atlas na GPU e libera o Pixmap (a GPU guarda a cópia). */
    private void uploadAtlas() {
        // Tira a posse ANTES do upload: se a GPU falhar, a vegetação
        // simplesmente não balança.
        Pixmap pm = atlasPm;
        // Ownership is cleared first, so a second call never reuses or double-disposes this
        // pixmap.
        atlasPm = null;
        try {
            atlas = new Texture(pm);
            atlas.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        } catch (Exception e) {
            System.err.println("[MUNDO] Vento na vegetação desligado neste mapa: " + e);
            atlas = null;
            slots.clear(); // renderLayer decide pelo atlas, não pelo pixmap
        } finally {
            pm.dispose();
        }
    }

    /** Modo mapa: tiles estáticos, só com as manchas no chão e os objetos. */
    public void setMapMode(boolean on) {
        mapMode = on;
    }

    @Override
    public void renderTileLayer(TiledMapTileLayer layer) {
        if (mapMode) {
            // Map mode skips wind, water, shadows and above tiles entirely.
            super.renderTileLayer(layer);
            if (patches != null && patches.isGround(layer)
                    && Juice.on(Juice.Fx.GROUND)) {
                patches.draw(batch, this.viewBounds);
            }
            return;
        }
        if (shadows != null && shadows.isHook(layer)) {
            // Água primeiro; depois as sombras do sol e, se elas não
            // desenharem, a sombra de contato.
            if (water != null && Juice.on(Juice.Fx.WATER)) {
                water.draw(batch, this.viewBounds);
            }
            if (!shadows.draw(batch, this.viewBounds)
                    && contact != null && Juice.on(Juice.Fx.CONTACT)) {
                contact.draw(batch, this.viewBounds);
            }
        }
        // Os tiles "above" saem desta passada e são desenhados depois em drawAbove.
        boolean hidden = above != null && above.has(layer);
        // The layer is changed only for this pass; restore runs in finally so the layer is never
        // left altered.
        if (hidden) above.hide(layer, this.viewBounds);
        try {
            renderLayer(layer);
        } finally {
            if (hidden) above.restore();
        }
        if (patches != null && patches.isGround(layer)
                && Juice.on(Juice.Fx.GROUND)) {
            patches.draw(batch, this.viewBounds);
        }
    }

    /** Prepara as sombras do sol para a área visível. */
    public void prepareShadows() {
        if (shadows != null) shadows.prepare(batch, this.viewBounds);
    }

    /** Há mapa-normal em algum tileset? (decide se o relevo entra). */
    private boolean hasNormals() {
        // Computed once and cached, and only the first tile of each tileset is checked; tilesets
        // added later are not seen.
        if (hasNormals == null) {
            boolean any = false;
            for (TiledMapTileSet ts : map.getTileSets()) {
                // basta o primeiro tile de cada tileset
                Iterator<TiledMapTile> tiles = ts.iterator();
                if (!tiles.hasNext()) continue;
                TextureRegion r = tiles.next().getTextureRegion();
                if (r != null && Relief.normalFor(r.getTexture()) != null) {
                    any = true;
                    break;
                }
            }
            hasNormals = any;
        }
        return hasNormals;
    }

    @Override
    public void renderObjects(MapLayer layer) {
        // Outside map mode, or for any other layer name, objects are not drawn here.
        if (mapMode && "objetos".equals(layer.getName())) {
            FreeObjects live = FreeObjects.of(map);
            live.query(this.viewBounds, objDraw);
            int[] order = objDraw.items;
            // Insertion sort por base decrescente, sem alocação: base maior primeiro.
            for (int i = 1; i < objDraw.size; i++) {
                int obj = order[i];
                float base = live.base(obj);
                int j = i - 1;
                while (j >= 0 && live.base(order[j]) < base) {
                    order[j + 1] = order[j];
                    j--;
                }
                order[j + 1] = obj;
            }
            for (int i = 0; i < objDraw.size; i++) {
                live.drawStill(batch, order[i]);
            }
        }
    }

    @Override
    public void render() {
        // Fora do modo mapa, com mapas-normais, o relevo envolve a passada toda.
        boolean relief = !mapMode && hasNormals()
                && Relief.beginMap(batch, shadows == null || shadows.sky(),
                        offX, offY);
        try {
            super.render();
        } finally {
            // endMap runs only when beginMap actually started the relief pass.
            if (relief) Relief.endMap(batch);
        }
    }

    /** Parâmetros do quadro: deslocamento repassado às plantas e às sombras. */
    public void react(float delta, float offX, float offY) {
        this.offX = offX;
        this.offY = offY;
        if (bend != null) bend.react(delta, offX, offY);
        if (shadows != null) shadows.setOffset(offX, offY);
    }

    /** Desenha os tiles "above" por cima dos personagens. */
    public void drawAbove(Batch batch, float cx, float footY, float zoom, float headY) {
        if (above != null) above.draw(batch, cx, footY, zoom, headY);
    }

    /** Desenha as pétalas das plantas. */
    public void drawPetals(Batch batch, float zoom, float rot) {
        if (bend != null) bend.drawPetals(batch, zoom, rot);
    }

    private void renderLayer(TiledMapTileLayer layer) {
        if (atlasPm != null) uploadAtlas(); // primeiro quadro: sobe o atlas
        boolean windOn = Juice.on(Juice.Fx.WIND);
        boolean reacting = bend != null && !bend.idle();
        // Falls back to the normal pass when there is no atlas, the atlas has no slots, or neither
        // wind nor touch reaction is active.
        if (atlas == null || slots.size == 0
                || (!windOn && !reacting)) { // vento e reação cortados: passada normal
            super.renderTileLayer(layer);
            return;
        }

        float tw = layer.getTileWidth() * unitScale;
        float th = layer.getTileHeight() * unitScale;

        // The visible range is widened by one tile on each side, so swaying tops from just outside
        // the view still reach in.
        int x0 = Math.max(0, (int) (viewBounds.x / tw) - 1);
        int x1 = Math.min(layer.getWidth() - 1, (int) ((viewBounds.x + viewBounds.width) / tw) + 1);
        int y0 = Math.max(0, (int) (viewBounds.y / th) - 1);
        int y1 = Math.min(layer.getHeight() - 1, (int) ((viewBounds.y + viewBounds.height) / th) + 1);

        // Esconde a vegetação visível sem rotação para o super não desenhá-la;
        // ela é devolvida logo depois e desenhada à parte pelo atlas.
        held.clear();
        heldTile.clear();
        heldPos.clear();
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                TiledMapTileLayer.Cell cell = layer.getCell(x, y);
                TiledMapTile tile = cell != null ? cell.getTile() : null;
                if (tile == null || !slots.containsKey(tile.getId())) continue;
                // The sheared quad cannot express rotation, so rotated cells are left for the
                // normal pass.
                if (cell.getRotation() != 0) continue; // rotacionados seguem no caminho normal
                held.add(cell);
                heldTile.add(tile);
                // Packs x and y into 16 bits each, so layers wider or taller than 65535 tiles
                // would not round-trip.
                heldPos.add((x << 16) | y);
                // This mutates the shared map cell. The finally below puts every held tile back,
                // even if the normal pass throws.
                cell.setTile(null); // some do super.renderTileLayer
            }
        }

        int i = 0;
        try {
            super.renderTileLayer(layer);
        } finally {
            for (; i < held.size; i++) held.get(i).setTile(heldTile.get(i)); // restaura
        }
        if (held.size == 0) {
            return;
        }

        Color c = batch.getColor();
        // Layer opacity is folded into the batch alpha so wind quads fade like the rest of the
        // layer.
        float tint = Color.toFloatBits(c.r, c.g, c.b, c.a * layer.getOpacity());
        // With wind off, strength 0 cancels the wind term and only the touch offset moves the
        // plants.
        float strength = windOn ? Juice.strength(Juice.Fx.WIND) : 0f;
        float inv = 1f / atlasSize;

        for (i = 0; i < held.size; i++) {
            TiledMapTile tile = heldTile.get(i);
            TiledMapTileLayer.Cell cell = held.get(i);
            int pos = heldPos.get(i);
            int tx = pos >>> 16;
            int ty = pos & 0xFFFF;

            float ox = tx * tw + tile.getOffsetX() * unitScale;
            float oy = ty * th + tile.getOffsetY() * unitScale;
            float right = ox + tw;
            float top = oy + th;

            // Vento: desloca só o topo do tile; a base fica presa ao chão.
            float amp = (kinds[tile.getId()] == TileKind.TREE ? TREE_AMP : BUSH_AMP)
                    * FORCE * windAmp * strength
                    * wind(tw / 2f + ox, top);
            if (reacting) {
                int key = bend.key(tx, ty);
                amp += bend.off(key);
                // squash 0 keeps the full height; squash 0.5 puts the top at half the tile height.
                top = oy + (1f - bend.squash(key)) * th; // amassada: topo mais baixo
            }

            // The 0 default is never hit, because only ids found in slots were held.
            int slot = slots.get(tile.getId(), 0);
            int tu = (slot % atlasCols) * CELL;
            int tv = (slot / atlasCols) * CELL;
            float u0 = tu * inv;
            float u1 = (tu + CELL) * inv;
            float v0 = tv * inv;
            float v1 = (tv + CELL) * inv;
            if (cell.getFlipHorizontally()) {
                float sw = u0;
                u0 = u1;
                u1 = sw;
            }
            // Pixmap rows run top-down, so without a vertical flip the base takes the lower row of
            // the cell.
            if (!cell.getFlipVertically()) {
                float sv = v0;
                v0 = v1;
                v1 = sv;
            }

            // Vertex order is bottom-left, top-left, top-right, bottom-right. Only the two top
            // vertices get amp, which shears the quad sideways.
            vertices[0] = ox;
            vertices[1] = oy;   // base esquerda
            vertices[2] = tint;
            vertices[3] = u0;
            vertices[4] = v0;

            vertices[5] = ox + amp;
            vertices[6] = top;  // topo esquerdo
            vertices[7] = tint;
            vertices[8] = u0;
            vertices[9] = v1;

            vertices[10] = amp + right;
            vertices[11] = top; // topo direito
            vertices[12] = tint;
            vertices[13] = u1;
            vertices[14] = v1;

            vertices[15] = right;
            vertices[16] = oy;  // base direita
            vertices[17] = tint;
            vertices[18] = u1;
            vertices[19] = v0;
            batch.draw(atlas, vertices, 0, 20);
        }
    }

    @Override
    public void dispose() {
        // Runs before super.dispose so this map's objects are forgotten first.
        FreeObjects.forget(map); // esquece os objetos deste mapa
        super.dispose();
        if (bend != null) {
            bend.dispose();
            bend = null;
        }
        if (shadows != null) {
            shadows.dispose();
            shadows = null;
        }
        if (contact != null) {
            contact.dispose();
            contact = null;
        }
        if (water != null) {
            water.dispose();
            water = null;
        }
        if (patches != null) {
            patches.dispose();
            patches = null;
        }
        if (atlas != null) {
            atlas.dispose();
            atlas = null;
        }
        // Non-null only when the atlas was built but never uploaded, for example if no frame was
        // ever rendered.
        if (atlasPm != null) {
            atlasPm.dispose();
            atlasPm = null;
        }
    }
}
