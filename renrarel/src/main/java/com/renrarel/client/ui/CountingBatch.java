package com.renrarel.client.ui;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.TextureData;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.FileTextureData;
import com.renrarel.client.world.Relief;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Conta TROCAS DE TEXTURA do batch do stage, para ligar lentidão da HUD a quantidade de trocas.
 * Ligado só na auditoria ({@link #startCounting()}/{@link #stopCounting()}); fora disso o custo é
 * um único if por troca. Aponta a textura mais trocada no frame.
 */
public class CountingBatch extends SpriteBatch {

    /**
     * Only the flag is volatile. counts has no synchronization, so every method that touches it
     * must run on the same thread.
     */
    private static volatile boolean counting;
    /**
     * Keyed by instance identity. The int[1] is a mutable counter, so a switch costs no boxing.
     */
    private static final Map<Texture, int[]> counts = new IdentityHashMap<>();

    public static void startCounting() {
        counts.clear();
        counting = true;
    }

    public static void stopCounting() {
        counting = false;
    }

    /** Zera o histograma no início de cada frame medido. */
    public static void resetFrame() {
        counts.clear();
    }

    @Override
    protected void switchTexture(Texture texture) {
        // A null texture is never counted, but it is still passed on to the batch.
        if (counting && texture != null) {
            int[] c = counts.get(texture);
            if (c == null) {
                c = new int[1];
                counts.put(texture, c);
            }
            c[0]++;
        }
        // The relief is notified after super, so the new texture is already the active one.
        super.switchTexture(texture);
        // Avisa o relevo da troca, já com a nova textura ativa.
        Relief.onSwitch(texture);
    }

    /** Dá ao relevo a chance de desenhar antes de os vértices irem para a GPU. */
    @Override
    public void flush() {
        // Runs before super.flush, so whatever the relief adds goes out with this flush's
        // vertices.
        Relief.beforeFlush(this);
        super.flush();
    }

    /** Texto com o histograma ordenado — as {@code n} texturas mais trocadas do frame. */
    public static String top(int n) {
        List<Map.Entry<Texture, int[]>> list = new ArrayList<>(counts.entrySet());
        // Descending by switch count.
        list.sort((a, b) -> Integer.compare(b.getValue()[0], a.getValue()[0]));
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.size() && i < n; i++) {
            Texture t = list.get(i).getKey();
            String name;
            TextureData data = t.getTextureData();
            // Textures loaded from files are named by path. Others are named by their TextureData
            // class.
            if (data instanceof FileTextureData ftd && ftd.getFileHandle() != null) {
                name = ftd.getFileHandle().path();
            } else {
                name = t.getTextureData().getClass().getSimpleName();
            }
            out.append("    ")
                    .append(list.get(i).getValue()[0]).append("x  ")
                    .append(t.getWidth()).append('x').append(t.getHeight()).append("  ")
                    .append(name).append('\n');
        }
        // The total counts every distinct texture, not just the n printed.
        out.append("    (").append(counts.size()).append(" texturas diferentes no quadro)\n");
        return out.toString();
    }
}
