package com.renrarel.client.world;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.maps.tiled.renderers.OrthogonalTiledMapRenderer;
import com.badlogic.gdx.utils.LongMap;
import com.renrarel.client.DeviceMemory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Cache em GPU dos chunks do mapa.
 *
 * <p>O mapa é dividido em chunks de {@value #CHUNK_TILES}×{@value #CHUNK_TILES} tiles,
 * cada um pré-renderizado num FBO e mantido em cache. Pan e zoom apenas escolhem quais
 * chunks desenhar.
 *
 * <h3>Resolução por zoom</h3>
 * Há até 4 resoluções ({@link #LEVELS}). O nível é escolhido pela escala pedida. Para
 * cada chunk desenha-se o nível escolhido, caindo para outro nível já pronto se ele
 * ainda não existir.
 *
 * <h3>Atlas em páginas</h3>
 * Cada página é um FBO de {@value #PAGE}px com uma grade de chunks do mesmo nível.
 * Slots e páginas são reaproveitados por LRU, nunca expulsando o que foi usado no
 * frame corrente. {@link #dispose()} solta tudo, também na sinalização de pouca
 * memória ({@link DeviceMemory#onPressure}).
 *
 * <h3>Montagem gradual</h3>
 * Chunks faltando são construídos até um orçamento por frame, do mais perto do centro
 * da câmera para o mais longe. Regiões ainda sem chunk ficam sem desenho.
 *
 * <p>Desativável com {@code -Dravion.noMapCache}.
 */
public final class MapChunkCache {

    /** Ligado a menos que a propriedade {@code ravion.noMapCache} esteja definida. */
    public static final boolean ENABLED = System.getProperty("ravion.noMapCache") == null;

    /** Lado da página do atlas (px). */
    private static final int PAGE = 1024;
    /** Tiles por chunk. */
    private static final int CHUNK_TILES = 16;
    /** Resoluções geradas, em px por tile, da mais fina à mais grossa. */
    private static final int[] LEVELS = {24, 12, 6, 3};
    /**
     * Limite de páginas: 3 em aparelhos com pouca memória, 6 no resto. Atingido o
     * limite, o LRU reaproveita slots e páginas.
     */
    private static final int MAX_PAGES = DeviceMemory.low() ? 3 : 6;
    /** Orçamento de montagem por frame, em nanossegundos. */
    private static final float BUILD_BUDGET_NS = 4_000_000f;
    /** Segundos sem tocar o mapa até liberar as páginas de GPU. */
    private static final float IDLE_DISPOSE_S = 30f;

    private final SpriteBatch batch;
    private final float tile;
    private final float chunkWorld;

    private final List<Page> pages = new ArrayList<>();
    /** key(layer, nível, cx, cy) → slot. LongMap dispensa Long boxeado no laço por frame. */
    private final LongMap<Slot> slots = new LongMap<>();
    private final OrthographicCamera chunkCam = new OrthographicCamera();
    private final List<Slot> visible = new ArrayList<>();
    private long frame;
    /** Segundos seguidos sem tocar o mapa. Ao passar de {@link #IDLE_DISPOSE_S} libera a GPU. */
    private float idle;
    /** Chunks montados no último {@link #draw}. */
    private int lastBuilt;
    /** Libera o atlas quando o aparelho sinaliza pouca memória — {@link #draw} o reconstrói. */
    private final Runnable pressure = this::dispose;

    public MapChunkCache(SpriteBatch batch, float tileSize) {
        this.batch = batch;
        this.tile = tileSize;
        // With tileSize 32, one chunk spans 512 world units.
        this.chunkWorld = tileSize * CHUNK_TILES;
        DeviceMemory.onPressure(pressure);
    }

    /**
     * Menor nível que ainda cobre a escala pedida, com folga de 5%; sem nenhum,
     * o nível mais fino.
     */
    private static int levelFor(float scalePerTile) {
        // LEVELS runs from finest to coarsest and the loop keeps the last match, so the result is
        // the smallest level at or above 95% of the scale. Scale 10 gives a threshold of 9.5, and
        // 24 and 12 qualify, so 12. Scale 30 gives 28.5, nothing qualifies, so 24.
        int best = LEVELS[0];
        for (int l : LEVELS) {
            if (l >= scalePerTile * 0.95f) {
                best = l;
            }
        }
        return best;
    }

    /**
     * Desenha o mapa da camada {@code layer} com o orçamento de montagem padrão e sem recorte.
     * {@code scalePerTile} escolhe o nível de resolução.
     */
    public void draw(OrthographicCamera camera, OrthogonalTiledMapRenderer renderer,
                     int layer, float scalePerTile, float worldW, float worldH) {
        draw(camera, renderer, layer, scalePerTile, worldW, worldH, null, BUILD_BUDGET_NS);
    }

    /**
     * Igual a {@link #draw(OrthographicCamera, OrthogonalTiledMapRenderer, int, float, float, float)}, mas com dois ajustes.
     *
     * <p>{@code scissor} ({@code {x, y, larg, alt}} em pixels) restaura viewport e recorte da tela
     * depois de montar chunks neste frame. {@code null} não mexe neles.
     *
     * <p>{@code budget} limita, em nanossegundos, quanto tempo a montagem gradual pode usar neste frame.
     */
    public void draw(OrthographicCamera camera, OrthogonalTiledMapRenderer renderer,
                     int layer, float scalePerTile, float worldW, float worldH,
                     int[] scissor, float budget) {
        // frame starts at 0 and the first draw makes it 1, so a slot created in an earlier frame
        // always has lastUse below the current frame.
        frame++;
        idle = 0f;
        int level = levelFor(scalePerTile);
        float vw = camera.viewportWidth * camera.zoom;
        float vh = camera.viewportHeight * camera.zoom;
        // For example, with chunkWorld 512 and worldW 1000, ceil(1.95) is 2, so maxCx is 1. A
        // partial last chunk still counts.
        int maxCx = (int) Math.ceil(worldW / chunkWorld) - 1;
        int maxCy = (int) Math.ceil(worldH / chunkWorld) - 1;
        // Clamping to 0 and to the max index keeps cameras past the map edge from asking for
        // chunks that do not exist.
        int cx0 = Math.max(0, (int) Math.floor((camera.position.x - vw / 2) / chunkWorld));
        int cx1 = Math.min(maxCx, (int) Math.floor((camera.position.x + vw / 2) / chunkWorld));
        int cy0 = Math.max(0, (int) Math.floor((camera.position.y - vh / 2) / chunkWorld));
        int cy1 = Math.min(maxCy, (int) Math.floor((camera.position.y + vh / 2) / chunkWorld));

        // 0) Quem precisa montar agora, ordenado do mais perto do centro da câmera para fora
        // (distâncias em unidades de chunk).
        List<long[]> missing = new ArrayList<>();
        for (int cy = cy0; cy <= cy1; cy++) {
            for (int cx = cx0; cx <= cx1; cx++) {
                Slot s = slots.get(key(layer, level, cx, cy));
                if (s != null) {
                    s.lastUse = frame;
                    s.page.lastUse = frame;
                } else {
                    missing.add(new long[] {cx, cy});
                }
            }
        }

        // 1) Constrói os faltantes até o orçamento do frame — sempre pelo menos um.
        lastBuilt = 0;
        if (!missing.isEmpty()) {
            // The chunk index is its lower-left corner, so subtracting half a chunk makes the sort
            // compare chunk centres with the camera centre.
            float cxMin = camera.position.x / chunkWorld - 0.5f;
            float cyMin = camera.position.y / chunkWorld - 0.5f;
            missing.sort((a, b) -> Float.compare(
                    (a[0] - cxMin) * (a[0] - cxMin) + (a[1] - cyMin) * (a[1] - cyMin),
                    (b[0] - cxMin) * (b[0] - cxMin) + (b[1] - cyMin) * (b[1] - cyMin)));
            long t0 = System.nanoTime();
            for (long[] m : missing) {
                // Checking lastBuilt first guarantees at least one build per frame, so the map
                // keeps filling in even when a single build takes longer than the budget.
                if (lastBuilt > 0 && System.nanoTime() - t0 > budget) {
                    break;
                }
                if (build(renderer, layer, level, (int) m[0], (int) m[1]) == null) {
                    // Once allocate fails, every later chunk of the same level would fail in this
                    // frame too, so stopping is enough.
                    break; // sem slot disponível — o resto continua sem chunk
                }
                lastBuilt++;
            }
        }

        // 2) A montagem mexe em viewport e recorte; restaura os da tela.
        boolean scissored = scissor != null && lastBuilt > 0;
        if (scissored) {
            Gdx.gl.glViewport(scissor[0], scissor[1], scissor[2], scissor[3]);
            Gdx.gl.glEnable(GL20.GL_SCISSOR_TEST);
            Gdx.gl.glScissor(scissor[0], scissor[1], scissor[2], scissor[3]);
        }
        // Cada slot guarda a posição do chunk no mundo; a lista é ordenada por página
        // para agrupar os desenhos da mesma textura.
        visible.clear();
        for (int cy = cy0; cy <= cy1; cy++) {
            for (int cx = cx0; cx <= cx1; cx++) {
                // Sem o nível certo ainda, cai em qualquer outro nível já em cache.
                Slot s = slots.get(key(layer, level, cx, cy));
                if (s == null) {
                    // LEVELS is scanned finest first, so the finest other level already cached is
                    // used.
                    for (int fallback : LEVELS) {
                        if (fallback == level) {
                            continue;
                        }
                        s = slots.get(key(layer, fallback, cx, cy));
                        if (s != null) {
                            break;
                        }
                    }
                }
                if (s == null) {
                    continue; // chunk ainda não montado em nenhum nível
                }
                s.lastUse = frame;
                s.page.lastUse = frame;
                s.drawX = cx * chunkWorld;
                s.drawY = cy * chunkWorld;
                visible.add(s);
            }
        }
        // Grouping by page keeps draws that share a texture together, so the batch flushes once
        // per page rather than on each switch. indexOf is linear, but there are at most MAX_PAGES
        // pages.
        visible.sort((a, b) -> Integer.compare(pages.indexOf(a.page), pages.indexOf(b.page)));

        batch.setProjectionMatrix(camera.combined);
        // Chunks are cleared to opaque black before rendering, so blending is not needed. Blending
        // is switched back on afterwards whatever its earlier state was.
        batch.disableBlending();
        batch.begin();
        for (Slot s : visible) {
            batch.draw(s.region, s.drawX, s.drawY, chunkWorld, chunkWorld);
        }
        batch.end();
        batch.enableBlending();
    }

    /** Pula o frame: zera a contagem de montagem e o tempo ocioso. */
    public void skipFrame() {
        // frame is not advanced here, so eviction treats the next draw as coming right after the
        // last one.
        lastBuilt = 0;
        idle = 0f;
    }

    /** Chunks montados no último {@link #draw}. */
    public int lastBuilt() {
        return lastBuilt;
    }

    /** Monta o chunk no atlas. {@code null} se não há slot livre nem página a reaproveitar. */
    private Slot build(OrthogonalTiledMapRenderer renderer, int layer, int level, int cx, int cy) {
        Slot slot = allocate(layer, level, cx, cy);
        if (slot == null) {
            return null;
        }
        Page page = slot.page;
        // This must match the offset computed in the Slot constructor, or the chunk is rendered
        // somewhere other than where its region reads.
        int px = slot.index % page.perRow * page.chunkPx;
        int py = slot.index / page.perRow * page.chunkPx;

        // Câmera centrada no chunk, cobrindo exatamente a área dele.
        chunkCam.setToOrtho(false, chunkWorld, chunkWorld);
        chunkCam.position.set(cx * chunkWorld + chunkWorld / 2f,
            cy * chunkWorld + chunkWorld / 2f, 0f);
        chunkCam.update();

        page.fbo.begin();
        Gdx.gl.glViewport(px, py, page.chunkPx, page.chunkPx);
        Gdx.gl.glEnable(GL20.GL_SCISSOR_TEST);
        Gdx.gl.glScissor(px, py, page.chunkPx, page.chunkPx);
        Gdx.gl.glClearColor(0f, 0f, 0f, 1f);
        // The scissor limits the clear to this slot, leaving the other chunks on the page intact.
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        // The renderer keeps chunkCam as its view after this method returns.
        renderer.setView(chunkCam);
        VegetationRenderer veg = renderer instanceof VegetationRenderer v ? v : null;
        if (veg != null) {
            veg.setMapMode(true);
        }
        ShaderProgram prevShader = batch.getShader();
        float prevColor = batch.getPackedColor();
        // Shader and tint are reset so they are not baked into the cached texture. The finally
        // block restores them and map mode even if render throws.
        batch.setShader(null); // shader padrão do batch durante a montagem
        batch.setColor(Color.WHITE);
        try {
            renderer.render();
        } finally {
            if (veg != null) {
                veg.setMapMode(false);
            }
            batch.setShader(prevShader);
            batch.setPackedColor(prevColor);
        }
        Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
        page.fbo.end();
        return slot;
    }

    private Slot allocate(int layer, int level, int cx, int cy) {
        long key = key(layer, level, cx, cy);
        // Primeiro, um slot livre numa página do mesmo nível.
        for (Page p : pages) {
            if (p.level != level) {
                continue;
            }
            for (int i = 0; i < p.used.length; i++) {
                if (p.used[i] == null) {
                    return put(p, i, key);
                }
            }
        }
        // Ainda cabe página nova: cria em vez de expulsar.
        if (pages.size() < MAX_PAGES) {
            Page p = new Page(level);
            pages.add(p);
            // A new page starts at index 0 of its grid.
            return put(p, 0, key);
        }
        // Sem slot livre: reaproveita o slot do mesmo nível usado há mais tempo, fora do frame corrente.
        Slot victim = null;
        for (Page p : pages) {
            if (p.level != level) {
                continue;
            }
            for (Slot s : p.used) {
                // Requiring lastUse below frame means a chunk drawn or built in this frame is
                // never evicted. Otherwise a later build could overwrite a region already queued
                // in visible.
                if (s != null && s.lastUse < frame && (victim == null || s.lastUse < victim.lastUse)) {
                    victim = s;
                }
            }
        }
        if (victim != null) {
            slots.remove(victim.key);
            // A new Slot replaces the old one at the same index, so the old key no longer resolves
            // to anything.
            return put(victim.page, victim.index, key);
        }
        // Troca uma página de outro nível, a usada há mais tempo, fora do frame corrente.
        Page other = null;
        for (Page p : pages) {
            if (p.level != level && p.lastUse < frame
                && (other == null || p.lastUse < other.lastUse)) {
                other = p;
            }
        }
        if (other == null) {
            return null; // todas as páginas foram usadas no frame atual
        }
        // dropPage removes the page's keys from slots before disposing its FBO, so no lookup can
        // return a region of a freed texture.
        dropPage(other);
        Page p = new Page(level);
        pages.add(p);
        return put(p, 0, key);
    }

    private Slot put(Page page, int index, long key) {
        Slot s = new Slot(page, index, key);
        s.lastUse = frame;
        page.lastUse = frame;
        page.used[index] = s;
        slots.put(key, s);
        return s;
    }

    private void dropPage(Page page) {
        for (Slot s : page.used) {
            if (s != null) {
                slots.remove(s.key);
            }
        }
        pages.remove(page);
        page.fbo.dispose();
    }

    /** Descarta os chunks mantendo as páginas; o próximo {@link #draw} os remonta. */
    public void clear() {
        // Pages and their FBOs stay allocated, and every slot becomes free for allocate's first
        // pass.
        slots.clear();
        for (Page p : pages) {
            Arrays.fill(p.used, null);
        }
    }

    /**
     * Chamado quando nada do mapa foi desenhado neste frame. Depois de
     * {@value #IDLE_DISPOSE_S}s parado, libera as páginas do atlas. A próxima
     * {@link #draw} reconstrói o que for preciso.
     */
    public void idle(float delta) {
        // With no pages the counter does not grow. dispose leaves it as it is, and the next draw
        // resets it.
        if (pages.isEmpty()) {
            return;
        }
        idle += delta;
        if (idle >= IDLE_DISPOSE_S) {
            dispose();
        }
    }

    public void dispose() {
        slots.clear();
        for (Page p : pages) {
            p.fbo.dispose();
        }
        pages.clear();
    }

    public void close() {
        dispose();
        DeviceMemory.removePressure(pressure);
    }

    /** Resumo do cache em texto. */
    public String stats() {
        return slots.size + " peda\u00e7os em " + pages.size() + " p\u00e1gina(s) de " + PAGE + "px";
    }

    private static final class Page {
        final int level;
        final int chunkPx;
        final int perRow;
        final Slot[] used;
        final FrameBuffer fbo;
        long lastUse;

        Page(int level) {
            this.level = level;
            // Slot sizes per level: 24 gives 384px and 2 per row (4 slots); 12 gives 192px, 5 per
            // row (25); 6 gives 96px, 10 per row (100); 3 gives 48px, 21 per row (441). Any
            // remainder of the page stays unused.
            this.chunkPx = level * CHUNK_TILES;
            this.perRow = PAGE / chunkPx;
            used = new Slot[perRow * perRow];
            fbo = new FrameBuffer(Pixmap.Format.RGBA8888, PAGE, PAGE, false);
            fbo.getColorBufferTexture().setFilter(
                Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        }
    }

    private static final class Slot {
        final Page page;
        final int index;
        final long key;
        final TextureRegion region;
        /** Posição do chunk no mundo. Gravada por {@link #draw}, lida no draw do batch. */
        float drawX;
        float drawY;
        long lastUse;

        Slot(Page page, int index, long key) {
            this.page = page;
            this.index = index;
            this.key = key;
            int px = index % page.perRow * page.chunkPx;
            int py = index / page.perRow * page.chunkPx;
            // Y do FBO é invertido em relação ao que o SpriteBatch desenha.
            region = new TextureRegion(page.fbo.getColorBufferTexture(), px, py, page.chunkPx, page.chunkPx);
            region.flip(false, true);
        }
    }

    /** camada (8b) · nível (8b) · cx (24b) · cy (24b). */
    private static long key(int layer, int level, int cx, int cy) {
        // Layer goes in the top 8 bits, level in the next 8, then 24 bits each for cx and cy.
        // Values are masked, so cx or cy at or above 16,777,216 would collide with smaller ones.
        // The long mask on cy keeps the int from being sign-extended over the upper fields.
        return ((long) (level & 0xFF) << 48) | ((long) (layer & 0xFF) << 56)
            | ((long) (cx & 0xFFFFFF) << 24) | (cy & 0xFFFFFFL);
    }
}
