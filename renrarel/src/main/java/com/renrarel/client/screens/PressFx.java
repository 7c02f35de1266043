package com.renrarel.client.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.TimeUtils;
import com.badlogic.gdx.utils.viewport.Viewport;

/**
 * Press feedback for UI controls, tracked per pointer.
 *
 * update() runs once per frame and records press and release edges of every
 * pointer in HUD space. During drawing, amount() and block() test rects against
 * those presses and record, per pointer, the topmost rect that claims it (the
 * last one drawn wins). A press whose topmost claim was a button is reported
 * once through consumeClick().
 */
final class PressFx {

    /** Number of touch points tracked. */
    static final int POINTERS = 5;
    /**
     * A press ramps to full depth over PRESS_IN_MS after touch-down, and springs back out over
     * RELEASE_MS after release.
     */
    private static final float PRESS_IN_MS = 50f;
    private static final float RELEASE_MS = 160f;

    private final Viewport hud;
    private final boolean[] down = new boolean[POINTERS];
    private final float[] x = new float[POINTERS];
    private final float[] y = new float[POINTERS];
    private final long[] downAt = new long[POINTERS];
    private final long[] upAt = new long[POINTERS];
    private final float[] upX = new float[POINTERS];
    private final float[] upY = new float[POINTERS];
    private final float[] upPress = new float[POINTERS];
    private final Vector3 tmp = new Vector3();

    // Reused corner vectors for the hit test, so it allocates nothing per call.
    private final Vector3 minCorner = new Vector3(), maxCorner = new Vector3();

    // Topmost-wins press arbitration, per pointer. Each pointer's topmost rect is
    // captured in draw order (later draws overwrite earlier ones), and
    // prevButton/prevRect remember that pointer's claim from the last frame.
    private final int[] topSeq = new int[POINTERS];
    private final boolean[] topButton = new boolean[POINTERS];
    private final boolean[] prevButton = new boolean[POINTERS];
    private final float[][] topRect = new float[POINTERS][4];
    private final float[][] prevRect = new float[POINTERS][4];
    private int seq;

    /** Clicks armed by a new press, resolved on the next update(). */
    private final boolean[] pendingClick = new boolean[POINTERS];
    private boolean clicked;
    private float clickX, clickY;

    PressFx(Viewport hud) {
        this.hud = hud;
    }

    /** Stamp edges and track per-pointer pressed/spring-out state. Once per frame. */
    void update() {
        long now = TimeUtils.millis();
        for (int i = 0; i < POINTERS; i++) {
            // Resolve an armed click: it fires only if the pointer's topmost
            // claim during the last draw pass was a button.
            if (pendingClick[i]) {
                // Any claim stores a topSeq of at least 1, because hit() bumps seq before storing
                // it, so 0 means nothing claimed this pointer. This check must run before the
                // reset below, which clears last pass's claim.
                if (topSeq[i] > 0 && topButton[i]) {
                    clicked = true;
                    // A pointer that has already lifted reports the position where it was
                    // released.
                    clickX = down[i] ? x[i] : upX[i];
                    clickY = down[i] ? y[i] : upY[i];
                }
                pendingClick[i] = false;
            }
            prevButton[i] = topSeq[i] > 0 && topButton[i];
            System.arraycopy(topRect[i], 0, prevRect[i], 0, 4);
            topSeq[i] = 0;
            topButton[i] = false;
            if (Gdx.input.isTouched(i)) {
                hud.unproject(tmp.set(Gdx.input.getX(i), Gdx.input.getY(i), 0));
                if (!down[i]) {
                    downAt[i] = now;
                    // Arm a click for the new press.
                    pendingClick[i] = true;
                }
                down[i] = true;
                x[i] = tmp.x;
                y[i] = tmp.y;
            } else if (down[i]) {
                down[i] = false;
                upAt[i] = now;
                upX[i] = x[i];
                upY[i] = y[i];
                // This is the press depth reached before release: a 25 ms hold gives 0.5, and any
                // hold of 50 ms or more gives 1.
                upPress[i] = Math.min(1f, (now - downAt[i]) / PRESS_IN_MS);
            } else if (i == 0) {
                // A tap that went down and up between two polls: treat it as a
                // full press that was just released, and arm its click.
                if (Gdx.input.justTouched()) {
                    // justTouched() and the unindexed getX()/getY() read pointer 0, so only slot 0
                    // takes this path.
                    hud.unproject(tmp.set(Gdx.input.getX(), Gdx.input.getY(), 0));
                    upAt[i] = now;
                    upX[i] = tmp.x; upY[i] = tmp.y;
                    upPress[i] = 1f;
                    pendingClick[i] = true;
                }
            }
        }
        // Restart the draw-order numbering for the coming draw pass.
        seq = 0;
    }

    /**
     * Press amount 0..1 for a button rect under any tracked pointer, in a given
     * 2D space (matrix null for HUD space), and records the hit as that pointer's
     * topmost claim for this frame's draw order.
     */
    float amount(float bx, float by, float bw, float bh, Matrix4 matrix) {
        return hit(bx, by, bw, bh, matrix, true);
    }

    /**
     * Returns true once for a click recorded by update(), copying its position
     * into {@code out}; the stamp is then cleared.
     */
    boolean consumeClick(Vector3 out) {
        if (!clicked) return false;
        clicked = false;
        out.set(clickX, clickY, 0);
        return true;
    }

    /**
     * Record a non-button rect covering this region, so controls drawn beneath it
     * lose the pointer's claim.
     */
    void block(float bx, float by, float bw, float bh, Matrix4 matrix) {
        hit(bx, by, bw, bh, matrix, false);
    }

    /**
     * Test a rect (in the given 2D space) against every tracked press and claim
     * it for this frame's topmost-wins draw order. Returns the press amount for a
     * button probe ({@code button}), 0 for a recording-only probe (block()).
     */
    private float hit(float bx, float by, float bw, float bh, Matrix4 matrix, boolean button) {
        minCorner.set(bx, by, 0);
        maxCorner.set(bx + bw, by + bh, 0);
        // Both corners go through the matrix into HUD space, where the pointer positions are
        // stored.
        if (matrix != null) { minCorner.mul(matrix); maxCorner.mul(matrix); }
        // A flipping matrix, or a negative width or height, swaps the corners; min/max restores an
        // ordered box.
        float x0 = Math.min(minCorner.x, maxCorner.x), x1 = Math.max(minCorner.x, maxCorner.x),
              y0 = Math.min(minCorner.y, maxCorner.y), y1 = Math.max(minCorner.y, maxCorner.y);
        long now = TimeUtils.millis();
        float amount = 0;
        // Each call gets a higher number, so a later draw overwrites an earlier claim.
        seq++;
        for (int i = 0; i < POINTERS; i++) {
            float px, py, t;
            if (down[i]) {
                px = x[i]; py = y[i];
                t = Math.min(1f, (now - downAt[i]) / PRESS_IN_MS);
            } else if (upAt[i] > 0 && now - upAt[i] < RELEASE_MS) {
                px = upX[i]; py = upY[i];
                float k = 1f - (now - upAt[i]) / RELEASE_MS;
                // This is a quadratic spring-out scaled by the depth reached. For example, 80 ms
                // after a full press, k = 0.5 and t = 0.25.
                t = k * (upPress[i] * k);
            } else continue;
            // Points on the edges count as inside.
            if (px < x0 || px > x1 || py < y0 || py > y1) continue;
            topSeq[i] = seq;
            topButton[i] = button;
            topRect[i][0] = x0; topRect[i][1] = y0; topRect[i][2] = x1; topRect[i][3] = y1;
            // Only a button that was also this pointer's topmost claim last frame,
            // at about the same rect, shows the press.
            if (button && prevButton[i] && same(prevRect[i], x0, y0, x1, y1)) {
                amount = Math.max(amount, t);
            }
        }
        return amount;
    }

    private static boolean same(float[] r, float x0, float y0, float x1, float y1) {
        // Rects match within a small tolerance rather than exactly.
        final float tol = 1.5f;
        // Each edge must lie strictly within 1.5 units, so a rect that drifts slightly between
        // frames keeps its press.
        return Math.abs(r[0] - x0) < tol && Math.abs(r[1] - y0) < tol
                && Math.abs(r[2] - x1) < tol && Math.abs(r[3] - y1) < tol;
    }

}
