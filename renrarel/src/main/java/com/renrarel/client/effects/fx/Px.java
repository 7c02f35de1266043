package com.renrarel.client.effects.fx;

/**
 * Primitivos de desenho em pixels sobre um {@link Canvas}: pontos, retângulos,
 * linhas, círculos, discos (cheios e pontilhados), losangos, brilhos, estrelas,
 * arcos, linhas em zigue-zague, línguas de fogo, luas crescentes, bolhas e halos.
 * Tudo é pintado com {@link #alpha}; com {@link #pass(int, int)} os primitivos
 * podem ser deslocados 1 px e pintados numa cor única para formar contornos.
 * Os sorteios usam um pool fixo de {@link Rng}, sem alocar por frame.
 */
public final class Px {
    public static final float TAU = (float)(Math.PI * 2.0);

    public interface Canvas {
        /** Preenche o retângulo (tx,ty,tw,th) com a cor 0xRRGGBB e opacidade alpha (0..1). */
        void fill(int tx, int ty, int tw, int th, int rgb, float alpha);
    }

    /**
     * Public, so the target can be swapped between draws.
     */
    public Canvas canvas;

    /** Opacidade de tudo que for pintado (0..1). */
    public float alpha = 1f;

    /** Deslocamento do passe atual, somado a cada pixel pintado. */
    private int offsetX, offsetY;

    /** Se >= 0, cor única que substitui a cor de cada primitivo (passes de contorno); -1 = desligado. */
    private int overrideColor = -1;

    /** Pool de Rng reusado em rodízio. */
    private final Rng[] pool = new Rng[32];
    private int poolIndex;

    public Px(Canvas canvas) {
        this.canvas = canvas;
        for (int i = 0; i < pool.length; i++) pool[i] = new Rng();
    }

    /** Próximo Rng do pool (rodízio de 32), semeado com {@code seed}; não aloca. */
    public Rng rng(int seed) {
        // The & 31 depends on the pool holding 32 entries and stays in range after poolIndex
        // overflows. The returned Rng is re-seeded 32 calls later, so do not keep it across more
        // than 31 rng calls.
        return pool[(poolIndex++) & 31].seed(seed);
    }

    /** Volta alpha, cor única e deslocamento ao padrão. */
    public void reset() {
        alpha = 1f;
        overrideColor = -1;
        offsetX = offsetY = 0;
    }

    /**
     * Passe de contorno: dir 0..3 desloca tudo 1 px (+x, -x, +y, -y) e, se
     * {@code color} >= 0, pinta nessa cor; dir >= 4 desliga.
     */
    public void pass(int dir, int color) {
        // dir must not be negative, or OFX will throw. color -1 with dir < 4 shifts the shape but
        // keeps each primitive's colour.
        if (dir < 4) { overrideColor = color; offsetX = OFX[dir]; offsetY = OFY[dir]; }
        else { overrideColor = -1; offsetX = offsetY = 0; }
    }
    /** Deslocamentos dos quatro passes. */
    private static final int[] OFX = {1, -1, 0, 0}, OFY = {0, 0, 1, -1};


    private void drawPixel(int tx, int ty, int tw, int th, int rgb) {
        // The test is >= 0, so black (0) is a valid override colour.
        canvas.fill(tx + offsetX, ty + offsetY, tw, th, overrideColor >= 0 ? overrideColor : rgb, alpha);
    }

    static int round(float v) {
        return Math.round(v);
    }

    static float sin(float a) { return (float) Math.sin(a); }
    static float cos(float a) { return (float) Math.cos(a); }

    public void setAlpha(float a) { alpha = a < 0 ? 0 : a > 1 ? 1 : a; }

    public void pixel(float x, float y, int rgb) {
        drawPixel(round(x), round(y), 1, 1, rgb);
    }

    public void rect(float x, float y, float w, float h, int rgb) {
        int x0 = round(x), y0 = round(y);
        // Width and height never drop below 1 px.
        int w0 = Math.max(1, round(w)), h0 = Math.max(1, round(h));
        drawPixel(x0, y0, w0, h0, rgb);
    }

    /** Linha de Bresenham em pixels inteiros (no máximo 300 pixels). */
    public void line(float ax, float ay, float bx, float by, int rgb) {
        int x0 = round(ax), y0 = round(ay), x1 = round(bx), y1 = round(by);
        int dx = Math.abs(x1 - x0), sx = x0 < x1 ? 1 : -1;
        int dy = -Math.abs(y1 - y0), sy = y0 < y1 ? 1 : -1;
        int err = dx + dy;
        // Stops after 300 pixels, so longer lines end short of (bx, by).
        for (int guard = 0; guard < 300; guard++) {
            drawPixel(x0, y0, 1, 1, rgb);
            if (x0 == x1 && y0 == y1) break;
            int e2 = err * 2;
            if (e2 >= dy) { err += dy; x0 += sx; }
            if (e2 <= dx) { err += dx; y0 += sy; }
        }
    }

    /** Contorno de círculo (ou elipse, com yScale) em pontos. */
    public void circle(float cx, float cy, float r, int rgb) { circle(cx, cy, r, rgb, 1f); }
    public void circle(float cx, float cy, float r, int rgb, float yScale) {
        // Radii below 0.6 draw a single point.
        if (r < 0.6f) { pixel(cx, cy, rgb); return; }
        // About 7 samples per unit of radius, at least 8. Example: r = 3 gives 21. Only
        // consecutive duplicates are skipped.
        int segs = Math.max(8, (int) Math.ceil(r * 7f));
        int lastX = Integer.MIN_VALUE, lastY = Integer.MIN_VALUE;
        for (int i = 0; i < segs; i++) {
            float ang = (float) i / segs * TAU;
            int px = round(cos(ang) * r + cx), py = round(sin(ang) * r * yScale + cy);
            if (px != lastX || py != lastY) { lastX = px; lastY = py; drawPixel(px, py, 1, 1, rgb); }
        }
    }

    /** Disco cheio formado por linhas horizontais. */
    public void disc(float cx, float cy, float r, int rgb) { disc(cx, cy, r, rgb, 1f); }
    public void disc(float cx, float cy, float r, int rgb, float yScale) {
        // The minimum half-height of 0.5 means r = 0 still paints one 1x1 row.
        float halfH = Math.max(0.5f, r * yScale);
        int y0 = (int) Math.ceil(-halfH), y1 = (int) Math.floor(halfH);
        for (int y = y0; y <= y1; y++) {
            // Example: r = 4, yScale = 1, y = 2 gives halfW ≈ 3.46, so the row is 7 px wide.
            float halfW = (float) (r * Math.sqrt(Math.max(0f, 1f - (y * y) / (halfH * halfH))));
            int x0 = round(cx - halfW), w = Math.max(1, round(halfW * 2f));
            drawPixel(x0, round(cy + y), w, 1, rgb);
        }
    }

    /** Disco pontilhado: miolo cheio, faixa externa em xadrez (phaseX desloca o padrão). */
    public void ditheredDisc(float cx, float cy, float r, int rgb, float yScale, int phaseX) {
        float halfH = Math.max(0.5f, r * yScale);
        int rx = round(cx), ry = round(cy);
        for (int y = (int) Math.ceil(-halfH); y <= (int) Math.floor(halfH); y++) {
            float fy2 = (y * y) / (halfH * halfH);
            int hw = round((float) (r * Math.sqrt(Math.max(0f, 1f - fy2))));
            for (int x = -hw; x <= hw; x++) {
                // The 0.01 terms avoid dividing by zero when r or halfH is 0.
                float sphereDist = (x * x) / (r * r + 0.01f) + (y * y) / (0.01f + halfH * halfH);
                // Beyond 0.45 of the normalized radius, odd-parity pixels are skipped, which gives
                // the checkerboard. phaseX flips the parity.
                if (sphereDist > 0.45f && (((x + y + phaseX) & 1) != 0)) continue;
                drawPixel(rx + x, ry + y, 1, 1, rgb);
            }
        }
    }

    /** Losango cheio (distância Manhattan <= r). */
    public void diamond(float cx, float cy, float r, int rgb) {
        int rr = round(r), rx = round(cx), ry = round(cy);
        for (int dy = -rr; dy <= rr; dy++) {
            int rem = rr - Math.abs(dy);
            // Example: r = 2 gives rows 1, 3, 5, 3 and 1 px wide.
            drawPixel(rx - rem, ry + dy, rem * 2 + 1, 1, rgb);
        }
    }

    /** Borda do losango. */
    public void diamondOutline(float cx, float cy, float r, int rgb) {
        int rr = round(r), rx = round(cx), ry = round(cy);
        for (int step = 0; step <= rr; step++) {
            pixel(rx + step, ry - rr + step, rgb);
            pixel(rx - step, ry - rr + step, rgb);
            pixel(rx + step, ry + rr - step, rgb);
            pixel(rx - step, ry + rr - step, rgb);
        }
    }

    /**
     * Brilho: tamanho 0 é um ponto, 1 é uma cruz de 5 pixels, maior é um losango.
     * O centro usa centerRgb (< 0 = armRgb).
     */
    public void sparkle(float cx, float cy, int size, int armRgb, int centerRgb) {
        if (centerRgb < 0) centerRgb = armRgb;
        if (size <= 0) { pixel(cx, cy, armRgb); return; }
        if (size == 1) {
            pixel(cx - 1, cy, armRgb); pixel(cx + 1, cy, armRgb);
            pixel(cx, cy - 1, armRgb); pixel(cx, cy + 1, armRgb);
            pixel(cx, cy, centerRgb);
            return;
        }
        diamond(cx, cy, size, armRgb);
        pixel(cx, cy, centerRgb);
    }

    /** Estrela de quatro pontas (linha vertical e horizontal); centro em tipRgb (< 0 = rgb). */
    public void star(float cx, float cy, float outerR, int rgb, int tipRgb) {
        // The vertical arm extends 1 px further than the horizontal arm.
        line(cx, cy - outerR - 1, cx, cy + outerR + 1, rgb);
        line(cx - outerR, cy, cx + outerR, cy, rgb);
        pixel(cx, cy, tipRgb < 0 ? rgb : tipRgb);
    }

    /** Arco em pontos de startA a endA (radianos); yScale achata na vertical. */
    public void arc(float cx, float cy, float r, float startA, float endA, int rgb, float yScale) {
        float sweep = endA - startA;
        // About 1.3 points per pixel of arc length, at least 3. i <= segs includes endA.
        int segs = Math.max(3, (int) Math.ceil(r * Math.abs(sweep) * 1.3f));
        for (int i = 0; i <= segs; i++) {
            float ang = startA + sweep * i / segs;
            pixel(cx + r * cos(ang), sin(ang) * r * yScale + cy, rgb);
        }
    }

    /**
     * Linha em zigue-zague de (x1,y1) a (x2,y2): {@code segments} trechos com
     * desvio sorteado de até ±jag na normal, estável para a mesma seed.
     * dotRgb >= 0 marca o ponto inicial.
     */
    public void zig(float x1, float y1, float x2, float y2, int seed, int rgb,
                    int segments, float jag, int dotRgb) {
        Rng r = rng(seed);
        float cx = x1, cy = y1;
        float dx = x2 - x1, dy = y2 - y1;
        float len = (float) Math.hypot(dx, dy);
        // Zero length leaves the normal at (0, 0), so no jag is applied and no NaN appears.
        if (len == 0f) len = 1f;
        float nx = -dy / len, ny = dx / len; // normal unitária
        for (int i = 1; i <= segments; i++) {
            float t = (float) i / segments;
            // The last point gets no offset, so the line ends exactly at (x2, y2). One r.next() per
            // inner point keeps the shape fixed for a given seed.
            float off = (i < segments) ? (r.next() - 0.5f) * 2f * jag : 0f;
            float nxv = x1 + dx * t + nx * off, nyv = y1 + dy * t + ny * off;
            line(cx, cy, nxv, nyv, rgb);
            // Drawn after the first segment, so the dot sits on top of it.
            if (dotRgb >= 0 && i == 1) pixel(cx, cy, dotRgb);
            cx = nxv; cy = nyv;
        }
    }

    /**
     * Língua de fogo: sobe da base (x, y) por h linhas, estreitando a partir de
     * maxW e ondulando (fx, fy animam a onda). colors[1..3] vão da base à ponta;
     * colors[0] pinta o miolo da parte de baixo.
     */
    public void tongue(float x, float y, float h, float maxW, int[] colors,
                       float fx, float fy) {
        // Heights below 0.5 round to 0 steps and draw nothing.
        int steps = round(h);
        for (int i = 0; i < steps; i++) {
            float t = (float) i / steps;
            float py = y - i;
            // Example: maxW = 10 at t = 0.5 gives about 5.7.
            float w = (float) (maxW * Math.pow(1f - t, 0.8));
            // The sway is 0 at the base and grows toward the tip.
            float off = sin(fx * 18f + fy + i * 0.55f) * t * 1.7f;
            // colors needs at least 4 entries.
            int col = t < 0.3f ? colors[1] : t < 0.65f ? colors[2] : colors[3];
            rect(x + off - w / 2f, py, w, 1, col);
            if (t < 0.45f && w > 2.2f) rect(x + off - w / 4f, py, w / 2f, 1, colors[0]);
        }
    }

    public void crescent(float cx, float cy, int r, int rgb) {
        // Disco de raio r menos um disco deslocado (+0.55r, -0.35r): sobra a lua crescente.
        float maxR2 = r * r;
        for (int wy = -r; wy <= r; wy++) {
            for (int wx = -r; wx <= r; wx++) {
                if (wx * wx + wy * wy > maxR2) continue;
                float ax = wx - 0.55f * r, ay = r * 0.35f + wy;
                float dc = ax * ax + ay * ay;
                // Skips pixels inside the cut disc (radius ≈ 0.84r), leaving the crescent.
                if (dc <= maxR2 * 0.7f) continue;
                pixel(wx + cx, wy + cy, rgb);
            }
        }
    }

    /**
     * Bolha de raio r com borda ondulada (jig, phase, harm), achatada em y por
     * squash. A borda usa a última cor; se {@code radial}, o interior tem faixas
     * concêntricas colors[0..3]; senão, luz direcional em colors[0..2], com
     * brightRim e shadow (quando >= 0) como realce e sombra opcionais.
     */
    public void blob(float cx, float cy, float r, int[] colors, float squash,
                     float phase, float harm, boolean radial, float jig,
                     int brightRim, int shadow) {
        if (r < 0.6f) return;
        // Pixels beyond 1.3r + 1 are never tested, so a border bulging past that is cut off.
        int maxR = (int) Math.ceil(r * 1.3f) + 1;
        int bx = round(cx), by = round(cy);
        // up = wy / squash undoes this scaling, so the shape test works in unsquashed units.
        int maxY = (int) Math.ceil(maxR * squash);
        int rim = colors[colors.length - 1];
        for (int wy = -maxY; wy <= maxY; wy++) {
            for (int wx = -maxR; wx <= maxR; wx++) {
                float up = wy / squash;
                float d = (float) Math.hypot(wx, up);
                float theta = (float) Math.atan2(up, wx);
                float edge = (sin(theta * 3f + phase + harm) * jig + 1f
                        + jig * 0.6f * sin(theta * 5f - phase * 1.7f + harm * 1.3f)) * r;
                if (d > edge) continue;
                // Pixel parity nudges the band and light thresholds to dither the transitions.
                boolean even = ((wx + wy) & 1) == 0;
                int c;
                // Roughly the outer 1 px becomes the rim.
                if (d > edge - 1.05f) {
                    c = rim;
                } else if (radial) {
                    float band = d / edge + (even ? 0.04f : -0.04f);
                    // Radial mode reads colors[0..3], so the array needs 5 entries including the
                    // rim.
                    c = band < 0.3f ? colors[0] : band < 0.55f ? colors[1]
                            : band < 0.8f ? colors[2] : colors[3];
                } else {
                    // light grows with wx and with wy / squash. Directional mode needs at least 4
                    // entries.
                    float light = -(wx / edge * -0.55f + up / edge * -0.8f) + (even ? 0.07f : -0.07f);
                    c = light < -0.35f ? colors[0] : light < 0.25f ? colors[1] : colors[2];
                    if (brightRim >= 0 && light > 0.55f && d > edge - 2.6f) c = brightRim;
                    if (shadow >= 0 && light < -0.62f && d < 0.62f * edge && d > edge * 0.25f) c = shadow;
                }
                drawPixel(bx + wx, by + wy, 1, 1, c);
            }
        }
    }

    /** Losango sombreado: borda em colors[3], interior em colors[0..2] conforme x + y. */
    public void shadedDiamond(float cx, float cy, float r, int[] colors) {
        int rx = round(cx), ry = round(cy), rr = round(r);
        for (int dy = -rr; dy <= rr; dy++) {
            int rem = rr - Math.abs(dy);
            for (int dx = -rem; dx <= rem; dx++) {
                int c;
                // The border is exactly the pixels at Manhattan distance rr.
                if (Math.abs(dx) + Math.abs(dy) == rr) c = colors[3];
                else {
                    float l = dy + dx;
                    // Split by dx + dy: below -0.3rr uses colors[0], above 0.3rr uses colors[2].
                    c = l < -rr * 0.3f ? colors[0] : l > rr * 0.3f ? colors[2] : colors[1];
                }
                drawPixel(rx + dx, ry + dy, 1, 1, c);
            }
        }
    }

    /**
     * Elipse pontilhada em xadrez (dither desloca o padrão), de largura maxR e
     * altura maxR * perspective.
     */
    public void halo(float x, float y, float maxR, int rgb, float perspective, int dither) {
        int rx = round(x), ry = round(y);
        float extent = maxR * perspective;
        for (int dy = (int) Math.ceil(-extent); dy <= extent; dy++) {
            float sphereDist = (dy * dy) / (extent * extent);
            int hw = round((float) (maxR * Math.sqrt(Math.max(0f, 1f - sphereDist))));
            for (int dx = -hw; dx <= hw; dx++) {
                // Only even-parity pixels (after adding dither) are drawn.
                if (((dx + dy + dither) & 1) != 0) continue; // pontilhado leve
                drawPixel(rx + dx, ry + dy, 1, 1, rgb);
            }
        }
    }

}
