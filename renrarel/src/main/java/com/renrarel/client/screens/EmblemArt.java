package com.renrarel.client.screens;

import com.badlogic.gdx.graphics.Pixmap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Generates the emblem pixmaps procedurally. Each emblem starts as a 12×12 tapering
 *  silhouette in a given fill color with a 6×6 mark on top. It is upscaled twice with
 *  scale2x, then reshaded: stray dark pixels are cleaned up, lit regions get beveled
 *  edges, and large regions get an outline. */
final class EmblemArt {
    static final int SIZE = 50;

    /** The silhouette: one inclusive column span per row of the 12×12 grid. */
    private static final int[][] ROWS = {
        {1, 10}, {1, 10}, {1, 10}, {1, 10}, {1, 10}, {1, 10},
        {1, 10},
        {2, 9}, {3, 8}, {4, 7}, {5, 6},
    };

    /** RGB of the dark outline drawn along the top and left of large filled regions. */
    private static final int[] OUTLINE = {42, 26, 12};

    private EmblemArt() {}

    static Pixmap pixmap(String fillHex, String[] marks) {
        int[] cell = base(fillHex, marks);
        int w = 14; // 12px silhouette plus a 1px border on each side
        // Two passes take w from 14 to 28 to 56, so the offset below is (56 − 50) / 2 = 3.
        for (int pass = 0; pass < 2; pass++) {
            cell = scale2x(cell, w, w);
            w *= 2;
        }
        cell = reshade(cell, w, w);
        Pixmap pixmap = new Pixmap(SIZE, SIZE, Pixmap.Format.RGBA8888);
        // Without blending, drawPixel stores each value including its alpha instead of mixing it
        // with the pixmap's existing contents.
        pixmap.setBlending(Pixmap.Blending.None);
        int offset = (w - SIZE) / 2; // centers the 56px upscaled cell inside the 50px emblem
        for (int py = 0; py < SIZE; py++) {
            for (int px = 0; px < SIZE; px++) {
                int rgba = cell[(py + offset) * w + (px + offset)];
                // Rotates ARGB into RGBA. Example: 0xFF112233 becomes 0x112233FF.
                pixmap.drawPixel(px, py, ((rgba >>> 24) | (rgba << 8))); // RGBA8888 wants RGBA
            }
        }
        return pixmap;
    }

    /** The 14×14 source cell: the silhouette in the fill color (given as RRGGBB hex) with a
     *  darker rim and a lighter top-left edge, then the 6×6 mark, where '#' sets a pixel. */
    private static int[] base(String fillHex, String[] marks) {
        int[] cell = new int[14 * 14]; // transparent border around the 12×12 tile
        boolean[][] footprint = new boolean[12][12];
        // ROWS has 11 entries, so footprint row 11 always stays empty. This bound must not exceed
        // ROWS.length.
        for (int row = 0; row < 11; row++) {
            for (int col = ROWS[row][0]; col <= ROWS[row][1]; col++) {
                footprint[row][col] = true;
            }
        }
        // fillHex must begin with six hex digits and no leading '#'. A shorter string or a non-hex
        // character throws.
        int fillR = Integer.parseInt(fillHex.substring(0, 2), 16);
        int fillG = Integer.parseInt(fillHex.substring(2, 4), 16);
        int fillB = Integer.parseInt(fillHex.substring(4, 6), 16);
        int fill = argb(fillR, fillG, fillB);
        // Rim tone: the fill darkened to 72%.
        int stoneDark = argb(Math.round(fillR * 0.72f), Math.round(fillG * 0.72f), Math.round(fillB * 0.72f));
        // Highlight tone: the fill lifted 30% toward white, used along the top and left.
        int stoneLit = argb(
            Math.round(fillR + (255 - fillR) * 0.3f),
            Math.round(fillG + (255 - fillG) * 0.3f),
            Math.round(fillB + (255 - fillB) * 0.3f));

        // Pass 1: a pixel missing any orthogonal neighbor is rim; interior pixels take the
        // fill, or the highlight near the top-left.
        for (int y = 0; y < 12; y++) {
            for (int x = 0; x < 12; x++) {
                if (!footprint[y][x]) {
                    continue;
                }
                boolean rim = !isCell(footprint, y - 1, x) || !isCell(footprint, y, x - 1)
                    || !isCell(footprint, y, x + 1) || !isCell(footprint, y + 1, x);
                int outx = x + 1;
                int outy = y + 1; // 1px border offset
                // isCell treats off-grid positions as empty, so pixels on the grid edge are always
                // rim. Interior pixels in columns 0–2 or rows 0–1 get the highlight.
                cell[outy * 14 + outx] = rim ? stoneDark : (x > 2 && y > 1 ? fill : stoneLit);
            }
        }

        // Pass 2: the mark.
        int detailPx = argb(250, 246, 236); // bleached mark highlight
        for (int my = 0; my < 6; my++) {
            for (int mx = 0; mx < 6; mx++) {
                // marks needs at least six strings of at least six characters each. The mark
                // covers cell rows 3–8 and columns 4–9 and overwrites the silhouette colors there.
                if (marks[my].charAt(mx) == '#') {
                    cell[(my + 3) * 14 + (mx + 3 + 1)] = detailPx;
                }
            }
        }
        return cell;
    }

    private static boolean isCell(boolean[][] footprint, int y, int x) {
        return y >= 0 && y < 12 && x >= 0 && x < 12 && footprint[y][x];
    }

    /** Scale2x upscaling; neighbors are compared by RGB, transparent pixels never match. */
    static int[] scale2x(int[] src, int w, int h) {
        int dstWidth = 2 * w;
        int[] dst = new int[(2 * w) * (2 * h)]; // 2x dest dimensions
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int center = src[y * w + x];
                // Neighbors are clamped at the edges, so an edge pixel stands in for its own
                // missing neighbor.
                int up = src[Math.max(0, y - 1) * w + x];
                int right = src[y * w + Math.min(w - 1, x + 1)];
                int left = src[y * w + Math.max(0, x - 1)];
                int down = src[Math.min(h - 1, y + 1) * w + x];
                int keyUp = colorKey(up);
                int keyRight = colorKey(right);
                int keyLeft = colorKey(left);
                int keyDown = colorKey(down);
                int dstUpLeft = center;
                int dstUpRight = center;
                int dstDownLeft = center;
                int dstDownRight = center;

                // A corner copies a neighbor only when the two neighbors touching that corner
                // match and the opposite pair do not.
                if (keyLeft == keyUp && keyLeft != keyDown && keyUp != keyRight) {
                    dstUpLeft = up;
                }
                if (keyUp == keyRight && keyUp != keyLeft && keyRight != keyDown) {
                    dstUpRight = right;
                }
                if (keyDown == keyLeft && keyDown != keyRight && keyLeft != keyUp) {
                    dstDownLeft = left;
                }
                if (keyRight == keyDown && keyRight != keyUp && keyDown != keyLeft) {
                    dstDownRight = down;
                }

                // Source (x, y) fills the 2×2 block whose top-left is (2x, 2y). Example: with w =
                // 14, x = 3 and y = 1 give 1·28·2 + 6 = 62, which is row 2, column 6.
                int dstOffset = y * (2 * w) * 2 + x * 2;
                dst[dstOffset] = dstUpLeft;
                dst[dstOffset + 1] = dstUpRight;
                dst[dstOffset + dstWidth] = dstDownLeft;
                dst[dstOffset + dstWidth + 1] = dstDownRight;
            }
        }
        return dst;
    }

    // Opaque pixels key on their RGB; transparent ones get -1.
    private static int colorKey(int c) {
        // Addition binds tighter than &, so the mask is 255 + 255·256 + 255·65536 = 0xFFFFFF and
        // the key is the pixel's RGB without alpha. Opaque keys are never negative and every
        // transparent pixel keys to -1, so transparent neighbors match each other but never an
        // opaque pixel.
        return isOpaque(c) ? (c & 255 + 255 * 256 + 255 * 256 * 256) : -1;
    }

    private static float brightness(int c) {
        return 0.3f * red(c) + 0.59f * green(c) + 0.11f * blue(c);
    }

    /** Reshades the upscaled cell in three steps:
     *  1. dark pixels that touch transparency and a dark neighbor next to a lit pixel are cleared
     *  2. lit pixels get a hue-shifted bevel on their top-left and bottom-right edges
     *  3. transparent pixels next to large regions get the outline (top and left) or a darkened
     *     shade of the region (right and bottom). */
    static int[] reshade(int[] cell, int w, int h) {
        int[] picture = new int[w * h];
        for (int i = 0; i < picture.length; i++) {
            picture[i] = cell[i];
            // Brightness is a 0–255 luma, and 70 is the line between dark and lit in every step of
            // reshade. This step reads only from cell and writes to picture, so a cleared pixel
            // never changes the result for pixels scanned after it.
            if (isOpaque(cell[i]) && brightness(cell[i]) < 70.0f) {
                int bx = i % w;
                int by = i / w;
                int[][] band = {{bx - 1, by}, {bx + 1, by}, {bx, by - 1}, {bx, by + 1}};
                boolean open = false;
                boolean nearLit = false;
                for (int[] p : band) {
                    if (p[0] >= 0 && p[1] >= 0 && p[0] < w && p[1] < h) {
                        int j = p[1] * w + p[0];
                        if (isOpaque(cell[j])) {
                            if (brightness(cell[j]) >= 70.0f) {
                                continue;
                            }
                            // A dark neighbor: does it touch a lit pixel?
                            int[][] pulse = {{p[0] - 1, p[1]}, {p[0] + 1, p[1]}, {p[0], p[1] - 1}, {p[0], p[1] + 1}};
                            // Pixel i is itself dark, so it can never be the lit pixel found here.
                            for (int[] end : pulse) {
                                if (end[0] >= 0 && end[1] >= 0 && end[0] < w && end[1] < h
                                    && isOpaque(cell[end[1] * w + end[0]])
                                    && brightness(cell[end[1] * w + end[0]]) >= 70.0f) {
                                    nearLit = true;
                                }
                            }
                            continue;
                        }
                    }
                    // Off the canvas or transparent.
                    open = true;
                }
                // A dark pixel is cleared only when both hold: it borders transparency or the
                // canvas edge, and some dark orthogonal neighbor touches a lit pixel.
                if (open && nearLit) {
                    picture[i] = 0;
                }
            }
        }
        // Bevels go into a copy while the tests read picture, so a pixel that has been beveled
        // never changes how its neighbors are tested.
        int[] shaded = picture.clone();
        for (int i = 0; i < picture.length; i++) {
            int s = picture[i];
            if (!isOpaque(s) || brightness(s) < 70.0f) {
                continue;
            }
            int ax = i % w;
            int ay = i / w;
            // The north-west test runs first, so a pixel that qualifies for both bands gets only
            // the north-west shift.
            if (differs(picture, w, h, ax, ay - 1, s) && differs(picture, w, h, ax - 1, ay, s)) {
                shaded[i] = shiftHsl(s, 0.14f, 0.10f, 0.07f); // north-west band
            } else if (differs(picture, w, h, ax, ay + 1, s) && differs(picture, w, h, ax + 1, ay, s)) {
                shaded[i] = shiftHsl(s, 0.68f, 0.12f, -0.07f); // south-east band
            }
        }
        // Size every 8-connected region of opaque pixels, then edge the large ones.
        {
            int[] region = new int[w * h];
            Arrays.fill(region, -1);
            List<Integer> size = new ArrayList<>();
            // A pixel is labeled when it is pushed, so it enters the stack at most once and w·h
            // slots always suffice.
            int[] stack = new int[w * h];
            for (int i = 0; i < region.length; i++) {
                // Regions are labeled from picture, after step 1. Pixels cleared there belong to
                // no region and can themselves receive an edge.
                if (!isOpaque(picture[i]) || region[i] >= 0) {
                    continue;
                }
                int id = size.size();
                int n = 0;
                int top = 0;
                stack[top++] = i;
                region[i] = id;
                while (top > 0) {
                    int j = stack[--top];
                    n++;
                    int jx = j % w;
                    int jy = j / w;
                    for (int dy = -1; dy <= 1; dy++) {
                        for (int dx = -1; dx <= 1; dx++) {
                            int nx = jx + dx;
                            int ny = jy + dy;
                            if (nx < 0 || ny < 0 || nx >= w || ny >= h) {
                                continue;
                            }
                            int ni = ny * w + nx;
                            if (isOpaque(picture[ni]) && region[ni] < 0) {
                                region[ni] = id;
                                stack[top++] = ni;
                            }
                        }
                    }
                }
                size.add(n);
            }
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int i = y * w + x;
                    if (isOpaque(picture[i])) {
                        continue;
                    }
                    int right = x + 1 < w && near(picture, region, size, i + 1) ? i + 1 : -1;
                    int down = y + 1 < h && near(picture, region, size, i + w) ? i + w : -1;
                    int left = x > 0 && near(picture, region, size, i - 1) ? i - 1 : -1;
                    int up = y > 0 && near(picture, region, size, i - w) ? i - w : -1;
                    // A transparent pixel with a large region to its left or above gets OUTLINE.
                    // Otherwise it takes the right neighbor, or else the lower one, darkened by
                    // 0.3 lightness. Reads come from picture, so edge pixels added here never
                    // start further edges.
                    if (left < 0 && up < 0) {
                        if (right >= 0 || down >= 0) {
                            int source = right >= 0 ? right : down;
                            shaded[i] = shiftHsl(picture[source], 0.68f, 0.1f, -0.3f);
                        }
                    } else {
                        shaded[i] = argb(OUTLINE[0], OUTLINE[1], OUTLINE[2]);
                    }
                }
            }
        }
        return shaded;
    }

    /** True when the pixel belongs to a region of more than four pixels. */
    private static boolean near(int[] pixels, int[] region, List<Integer> size, int i) {
        // Regions of one to four pixels get no edge.
        return isOpaque(pixels[i]) && size.get(region[i]) > 4;
    }

    /** True when the neighbor is off the canvas, not a lit pixel, or differs from `color` by
     *  more than 60 in summed per-channel distance. */
    private static boolean differs(int[] pixels, int w, int h, int x, int y, int color) {
        if (x >= 0 && y >= 0 && x < w && y < h) {
            int other = pixels[y * w + x];
            if (isOpaque(other) && brightness(other) >= 70.0f) {
                // Example: (200,180,160) against (230,200,170) gives 30 + 20 + 10 = 60. That is
                // not above 60, so the two count as the same color.
                return Math.abs(red(other) - red(color)) + Math.abs(green(other) - green(color)) + Math.abs(blue(other) - blue(color)) > 60;
            }
        }
        return true;
    }

    /** Moves the hue toward `targetHue` by `amount` (only for saturated colors) and adds
     *  `lift` to the lightness, in HSL space. */
    private static int shiftHsl(int color, float targetHue, float amount, float lift) {
        float r = red(color) / 255.0f;
        float g = green(color) / 255.0f;
        float b = blue(color) / 255.0f;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float sum = max + min;
        float lightness = sum / 2.0f;
        float saturation;
        float hue;
        if (max != min) {
            float d = max - min;
            saturation = d / (lightness > 0.5f ? 2.0f - max - min : sum);
            float sector;
            if (max == r) {
                sector = (g - b) / d + (g < b ? 6 : 0);
            } else if (max == g) {
                sector = (b - r) / d + 2.0f;
            } else {
                sector = (r - g) / d + 4.0f;
            }
            hue = sector / 6.0f;
        } else {
            hue = 0.0f;
            saturation = 0.0f;
        }
        // Shortest way around the hue circle.
        float delta = targetHue - hue;
        if (delta > 0.5f) {
            delta -= 1.0f;
        }
        // The hue moves by amount times the shortest signed distance, then wraps into 0..1.
        // Example: hue 0.9 toward 0.14 gives delta -0.76 → +0.24, and with amount 0.1 the result
        // is 0.924. Colors with saturation below 0.1 keep their hue.
        float newHue = (hue + (delta < -0.5f ? delta + 1.0f : delta) * (saturation < 0.1f ? 0.0f : amount) + 1.0f) % 1.0f;
        float newLightness = Math.max(0.0f, Math.min(1.0f, lightness + lift));
        // With zero saturation the hue has no effect, so the result is a gray of the new
        // lightness.
        if (saturation == 0.0f) {
            int gray = Math.round(newLightness * 255.0f);
            return argb(gray, gray, gray);
        }
        float q;
        if (newLightness < 0.5f) {
            q = (saturation + 1.0f) * newLightness;
        } else {
            q = newLightness + saturation - saturation * newLightness;
        }
        float p = newLightness * 2.0f - q;
        return argb(hue(p, q, newHue + 0.33333334f), hue(p, q, newHue), hue(p, q, newHue - 0.33333334f));
    }

    /** One HSL-to-RGB channel, as an 8-bit value. */
    private static int hue(float p, float q, float t) {
        float tt = (t + 1.0f) % 1.0f;
        float v = p;
        if (tt < 0.16666667f) {
            v += (q - p) * 6.0f * tt;
        } else if (tt < 0.5f) {
            v = q;
        } else if (tt < 0.6666667f) {
            v += (q - p) * (0.6666667f - tt) * 6.0f;
        }
        return Math.round(Math.max(0.0f, Math.min(1.0f, v)) * 255.0f);
    }

    private static int red(int argb) {
        return (argb >> 16) & 255;
    }

    private static int green(int argb) {
        return (argb >> 8) & 255;
    }

    private static int blue(int argb) {
        return argb & 255;
    }

    private static boolean isOpaque(int argb) {
        // Pixels from argb have alpha 255 and untouched array slots have 0, so only those two
        // values occur here.
        return (argb >>> 24) > 128;
    }

    /** Packs 8-bit channels into an opaque 0xAARRGGBB pixel. */
    private static int argb(int r, int g, int b) {
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }
}
