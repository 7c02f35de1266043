package com.renrarel.client.effects.fx;

import java.util.Arrays;

/**
 * Buffer de pixels em memória (0xRRGGBBAA por pixel) que serve de Canvas para o
 * {@link Px}; {@link #fill} compõe a cor por cima do que já existe, com alfa.
 */
public final class FxBuffer implements Px.Canvas {
    public final int w, h;
    /**
     * Row-major: pixel (x, y) is at y * w + x.
     */
    public final int[] px;

    public FxBuffer(int w, int h) {
        this.w = w;
        this.h = h;
        px = new int[w * h];
    }

    public void clear() {
        Arrays.fill(px, 0);
    }

    @Override
    public void fill(int sx, int sy, int tw, int th, int rgb, float alpha) {
        // Alpha below about 0.002 rounds to 0 and paints nothing.
        int a = Math.round(255f * alpha);
        if (a <= 0) return;
        // Clipped to the buffer. A rectangle fully outside leaves an empty loop.
        int x0 = Math.max(0, sx), y0 = Math.max(0, sy);
        int x1 = Math.min(w, sx + tw), y1 = Math.min(h, sy + th);
        int sr = rgb >>> 16 & 0xFF, sg = rgb >>> 8 & 0xFF, sb = rgb & 0xFF;
        for (int y = y0; y < y1; y++) {
            int row = y * w;
            for (int x = x0; x < x1; x++) {
                int idx = row + x;
                int dst = px[idx];
                int da = dst & 0xFF;
                // An opaque source or an empty destination is written directly, with no blending.
                if (a == 255 || da == 0) {
                    px[idx] = sr << 24 | sg << 16 | sb << 8 | a;
                } else { // composição "over"
                    // keep is the destination alpha left showing. Example: da = 255, a = 128 gives
                    // keep = 127 and oa = 255. oa is never 0 because a > 0.
                    int keep = da - da * a / 255;
                    int oa = keep + a;
                    px[idx] = oa
                            | ((dst >>> 8 & 0xFF) * keep + sb * a) / oa << 8
                            | ((dst >>> 16 & 0xFF) * keep + sg * a) / oa << 16
                            | ((dst >>> 24 & 0xFF) * keep + sr * a) / oa << 24;
                }
            }
        }
    }
}
