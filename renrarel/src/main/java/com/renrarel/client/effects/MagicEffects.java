package com.renrarel.client.effects;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.Array;
import com.renrarel.client.effects.fx.FxBuffer;
import com.renrarel.client.effects.fx.Px;
import com.renrarel.client.effects.fx.RavionFx;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Toca as magias no mapa e voa os projeteis, os dois desenhados por RavionFx atraves de Px.
 *
 * Uma thread em segundo plano pre-rasteriza os efeitos (na ordem de RavionFx.BY_USE) e deixa
 * cada um pronto em RGBA8888 cru. Quando a magia chega, effect() so pega do mapa e cria a
 * textura (um atlas com todos os frames). Um efeito ainda fora do aquecimento (o jogador atirou
 * primeiro) rasteriza na hora.
 */
public class MagicEffects {
    /**
     * Effects play at 24 frames per second, so each frame lasts 1/24 s, about 0.042 s.
     */
    private static final float FPS = 24f;
    /** Tamanho fixo do canvas de cada frame. */
    private static final int FRAME_SIZE = 112;
    /** Largura maxima do atlas de frames. */
    private static final int ATLAS_MAX = 2048;
    /** Centro do canvas. */
    private static final int HALF_CELL = 56;

    /**
     * The 1x1 white texture is what BatchCanvas stretches and tints for every rectangle a missile
     * paints.
     */
    public MagicEffects() {
        Pixmap pm = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pm.setColor(1f, 1f, 1f, 1f);
        pm.fill();
        white = new Texture(pm);
        pm.dispose();
        whiteRegion = new TextureRegion(white);

        // Aquecimento: rasteriza os efeitos em segundo plano, com canvas proprio.
        Thread warm = new Thread(() -> {
            // The painter starts with no canvas; bakePixels points it at the thread's own buffer
            // before drawing.
            Px painter = new Px(null);
            FxBuffer canvas = new FxBuffer(FRAME_SIZE, FRAME_SIZE);
            // This thread owns its own painter and canvas, so it never shares pixel buffers with
            // the render thread.
            for (int id : RavionFx.BY_USE) {
                if (disposed) break;
                // Ids already baked and not yet taken are skipped.
                if (ready.containsKey(id)) continue;
                RavionFx.Effect e = RavionFx.effect(id);
                if (e == null) continue;
                try {
                    Baked baked = bakePixels(e, painter, canvas);
                    // putIfAbsent keeps any entry already in the map instead of replacing it.
                    if (baked != null) ready.putIfAbsent(id, baked);
                } catch (Throwable t) {
                    // Catching Throwable means one failing effect is logged and the loop moves on
                    // to the next id.
                    Gdx.app.error("MagicEffects", "efeito " + id + " falhou ao preparar", t);
                }
            }
        }, "ravion-fx-warm");
        // As a daemon, the thread does not keep the JVM alive on exit.
        warm.setDaemon(true);
        warm.setPriority(Thread.MIN_PRIORITY);
        warm.start();
    }

    public boolean hasEffect(int id) {
        return id > 0 && RavionFx.effect(id) != null;
    }

    public boolean hasMissile(int id) {
        return id > 0 && RavionFx.missile(id) != null;
    }

    /** Animacao do efeito, ou null se o id nao existe ou nao pinta nada. Fica em cache. */
    public Animation<TextureRegion> effect(int id) {
        // effectCache is a plain HashMap, so effect() must stay on the render thread, which
        // upload() needs anyway.
        Animation<TextureRegion> cached = effectCache.get(id);
        if (cached != null) return cached;
        RavionFx.Effect e = RavionFx.effect(id);
        if (e == null) return null;
        // Já preparado pelo aquecimento em segundo plano? Então só cria as texturas.
        // Senão (o jogador atirou antes da thread chegar nele) rasteriza agora.
        Baked baked = ready.remove(id);
        // A fresh painter and canvas are used so the warm-up thread's buffers are never touched
        // from here.
        if (baked == null) baked = bakePixels(e, new Px(null), new FxBuffer(FRAME_SIZE, FRAME_SIZE));
        if (baked == null) return null;
        Animation<TextureRegion> anim = upload(baked);
        effectCache.put(id, anim);
        return anim;
    }

    /** Rasteriza o efeito no canvas dado e devolve os frames recortados num atlas RGBA cru, ou
     *  null se nenhum frame pinta nada. Roda na thread de aquecimento ou dentro de effect():
     *  nada de GPU fora de upload(). */
    private static Baked bakePixels(RavionFx.Effect e, Px painter, FxBuffer canvas) {
        painter.canvas = canvas;
        // At least one frame is made. For example, dur 0.5 gives ceil(12) = 12 frames, and dur 0
        // still gives 1.
        int frames = Math.max(1, (int) Math.ceil(e.dur * FPS));
        // Corte comum dos frames: anima sempre na mesma posicao.
        int[][] px = new int[frames][];
        int minX = FRAME_SIZE, maxX = -1, minY = FRAME_SIZE, maxY = -1;
        for (int i = 0; i < frames; i++) {
            canvas.clear();
            painter.reset();
            e.draw(painter, i / FPS, HALF_CELL, HALF_CELL);
            // The canvas is cleared and reused every frame, so each frame's pixels must be copied.
            int[] f = canvas.px.clone();
            px[i] = f;
            for (int y = 0; y < FRAME_SIZE; y++) {
                int row = y * FRAME_SIZE;
                for (int x = 0; x < FRAME_SIZE; x++) {
                    // The packed int is RGBA, with alpha in the low byte; fully transparent pixels
                    // do not widen the crop.
                    if ((f[row + x] & 0xFF) == 0) continue;
                    if (x < minX) minX = x;
                    if (x > maxX) maxX = x;
                    if (y < minY) minY = y;
                    if (y > maxY) maxY = y;
                }
            }
        }
        if (maxX < 0) return null; // nenhum frame pintou nada
        int cw = maxX - minX + 1, ch = maxY - minY + 1;
        // Columns are capped so the atlas stays within 2048 px wide. For example, cw 40 fits 51
        // columns, and 12 frames then gives 12 columns, 1 row and a width of 480.
        int cols = Math.max(1, Math.min(frames, ATLAS_MAX / cw));
        int rows = (frames + cols - 1) / cols;
        int aw = cols * cw, ah = rows * ch;
        byte[] rgba = new byte[aw * ah * 4];
        for (int i = 0; i < frames; i++) {
            int cx = (i % cols) * cw, cy = (i / cols) * ch;
            int[] f = px[i];
            for (int y = 0; y < ch; y++) {
                int src = (minY + y) * FRAME_SIZE + minX;
                int dst = ((cy + y) * aw + cx) * 4;
                for (int x = 0; x < cw; x++) {
                    int c = f[src + x];
                    rgba[dst] = (byte) (c >>> 24);      // RGBA8888: vermelho primeiro
                    rgba[dst + 1] = (byte) (c >>> 16);
                    rgba[dst + 2] = (byte) (c >>> 8);
                    rgba[dst + 3] = (byte) c;
                    dst += 4;
                }
            }
        }
        // offY counts rows below the crop because libGDX region offsets grow upward. For example,
        // maxY 100 gives 112 - 1 - 100 = 11.
        return new Baked(rgba, aw, ah, cw, ch, cols, frames, minX, FRAME_SIZE - 1 - maxY);
    }

    /** A unica parte que precisa rodar na thread de renderizacao (GPU). */
    private Animation<TextureRegion> upload(Baked b) {
        Pixmap pm = new Pixmap(b.width, b.height, Pixmap.Format.RGBA8888);
        // position is called through Buffer so the call links against the Java 8 signature as
        // well.
        ByteBuffer pb = pm.getPixels();
        ((Buffer) pb).position(0);
        pb.put(b.rgba);
        ((Buffer) pb).position(0);
        Texture tex = new Texture(pm);
        pm.dispose();
        // Nearest filtering keeps the pixels from being blended when scaled.
        tex.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        // Kept so dispose() can release every atlas texture.
        textures.add(tex);

        Array<TextureRegion> frames = new Array<>(b.frameCount);
        for (int i = 0; i < b.frameCount; i++) {
            int cx = (i % b.cols) * b.cellWidth, cy = (i / b.cols) * b.cellHeight;
            TextureAtlas.AtlasRegion r = new TextureAtlas.AtlasRegion(tex, cx, cy, b.cellWidth, b.cellHeight);
            r.offsetX = b.offX;
            r.offsetY = b.offY;
            // The offsets plus the original 112x112 size let drawAnchored put the cropped cell
            // back where it was on the full canvas.
            r.originalWidth = FRAME_SIZE;
            r.originalHeight = FRAME_SIZE;
            frames.add(r);
        }
        // NORMAL plays the frames once and holds the last one.
        return new Animation<TextureRegion>(1f / FPS, frames, Animation.PlayMode.NORMAL);
    }

    // === projeteis ==========================================================

    /** Dispara o projetil: voa de (sx, sy) ate (tx, ty); onImpact roda quando o voo termina. */
    public void spawnMissile(int missileId, float sx, float sy, float tx, float ty, Runnable onImpact) {
        RavionFx.Missile m = RavionFx.missile(missileId);
        if (m == null) {
            // Sem projetil para esse id: entrega o impacto na hora.
            if (onImpact != null) onImpact.run();
            return;
        }
        Flying f = new Flying();
        f.m = m;
        f.sx = sx;
        f.sy = sy;
        f.tx = tx;
        f.ty = ty;
        // Duracao do voo e duracao total (com o residuo) dependem da distancia.
        float dist = (float) Math.hypot(tx - sx, ty - sy);
        f.flight = m.flight(dist);
        f.total = m.total(dist);
        f.onImpact = onImpact;
        flying.add(f);
    }

    /** Desenha um frame de efeito centrado no pixel (sx, sy), com a ancora do recorte aplicada. */
    public static void drawAnchored(SpriteBatch batch, TextureRegion frame, float sx, float sy) {
        if (frame instanceof TextureAtlas.AtlasRegion) {
            TextureAtlas.AtlasRegion ar = (TextureAtlas.AtlasRegion) frame;
            // Frame recortado: volta a posicao dentro do tamanho original, centrado em (sx, sy).
            float left = sx - ar.originalWidth / 2f;
            batch.draw(ar, left + ar.offsetX, (sy - ar.originalHeight / 2f) + ar.offsetY, ar.getRegionWidth(), ar.getRegionHeight());
        } else {
            float rw = frame.getRegionWidth(), rh = frame.getRegionHeight();
            // These are regions without crop data; the fixed 24 and 16 px offsets apply only to
            // them.
            if (rw <= 24 && rh <= 24) {
                // Regiao pequena: 24x24 centrada no ponto.
                batch.draw(frame, sx - 12, sy - 12, 24, 24);
            } else {
                // Regiao maior: borda direita em sx + 16, base em sy - 16.
                batch.draw(frame, sx + 16 - rw, sy - 16, rw, rh);
            }
        }
    }

    /** Desenha um icone na caixa quadrada de lado boxPx com canto em (cx, cy), sem distorcer:
     *  escala pelo maior lado e centraliza o outro dentro da caixa. */
    public static void drawIcon(SpriteBatch batch, TextureRegion frame, float cx, float cy, float boxPx) {
        int w = frame.getRegionWidth(), h = frame.getRegionHeight();
        // The longer side fills the box. For example, a 32x16 region in a 24 box gets scale 0.75
        // and is drawn 24x12, raised by 6.
        float scale = boxPx / Math.max(w, h);
        float dw = w * scale, dh = h * scale;
        batch.draw(frame, cx + (boxPx - dw) / 2, cy + (boxPx - dh) / 2, dw, dh);
    }

    /** Move e desenha os projeteis em voo (chamar com a camera do mapa). */
    public void renderMissiles(SpriteBatch batch, float dt) {
        if (flying.isEmpty()) return;
        // BatchCanvas overwrites the batch color, so the caller's color is saved and restored at
        // the end.
        float over = batch.getPackedColor();
        bcanvas.batch = batch;
        // Iterating backwards lets remove(i) run without skipping the next missile.
        for (int i = flying.size() - 1; i >= 0; i--) {
            Flying f = flying.get(i);
            f.age += dt;
            // The arrived flag makes onImpact fire exactly once. This check runs before the
            // removal check, so a large dt still delivers the impact.
            if (!f.arrived && f.age >= f.flight) { // impacto quando TERMINA o voo
                f.arrived = true;
                if (f.onImpact != null) f.onImpact.run();
            }
            // Some quando o voo e o residuo acabaram.
            if (f.age > f.total) {
                flying.remove(i);
                continue;
            }
            live.reset();
            // f.sy/f.ty estao em tela (y para baixo); o projetil desenha com y para cima.
            f.m.draw(live, f.age, f.sx, -f.sy, f.tx, -f.ty);
        }
        batch.setPackedColor(over);
    }

    public void dispose() {
        // The flag only stops the warm-up thread between effects; a bake already in progress
        // finishes.
        disposed = true;
        for (Texture t : textures) t.dispose();
        textures.clear();
        effectCache.clear();
        ready.clear();
        flying.clear();
        white.dispose();
    }

    private static final class Baked {
        final byte[] rgba;
        final int width, height, cellWidth, cellHeight, cols, frameCount, offX, offY;

        Baked(byte[] rgba, int w, int h, int cw, int ch, int cols, int frames, int offX, int offY) {
            this.rgba = rgba;
            width = w;
            height = h;
            cellWidth = cw;
            cellHeight = ch;
            this.cols = cols;
            frameCount = frames;
            this.offX = offX;
            this.offY = offY;
        }
    }

    private static final class Flying {
        RavionFx.Missile m;
        float sx, sy, tx, ty, age, flight, total;
        boolean arrived;
        Runnable onImpact;
    }

    /** Textura branca 1x1 que o BatchCanvas estica para pintar retangulos. */
    private final Texture white;
    private final TextureRegion whiteRegion;
    private final BatchCanvas bcanvas = new BatchCanvas();
    private final Px live = new Px(bcanvas);
    private final Map<Integer, Animation<TextureRegion>> effectCache = new HashMap<>();
    /** Baked ja rasterizado, ainda sem ida a textura: o aquecimento (bg) enche e effect() esvazia.
     *  ConcurrentHashMap porque as duas threads conversam por aqui. */
    private final Map<Integer, Baked> ready = new ConcurrentHashMap<>();
    private final List<Texture> textures = new ArrayList<>();
    private final List<Flying> flying = new ArrayList<>();
    /** dispose() desliga o aquecimento: a thread para no proximo efeito. */
    private volatile boolean disposed;

    private final class BatchCanvas implements Px.Canvas {
        SpriteBatch batch;

        @Override
        public void fill(int x, int y, int w, int h, int rgb, float alpha) {
            // rgb is 0xRRGGBB; alpha comes separately.
            batch.setColor(((rgb >>> 16) & 255) / 255f, ((rgb >>> 8) & 255) / 255f, (rgb & 255) / 255f, alpha);
            // y do canvas cresce para baixo: inverte para o mundo.
            batch.draw(whiteRegion, x, -(y + h), w, h);
        }
    }
}
