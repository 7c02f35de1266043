/*
 * Classifies one pointer press on a grid of slots as a tap, a hold, a drag-and-drop or nothing.
 * The caller starts a press with begin and then calls poll once per frame with the pointer state
 * and the frame time. poll updates position and age and returns a Result; a finished press leaves
 * its slot and last point in resultSlot, resultX and resultY. Slots supplies hit-testing, slot
 * rectangles and the content check that decides whether a drag may start.
 */
package com.renrarel.client.screens;

final class SlotPress {

    /**
     * Manhattan distance, in the units of sx and sy, that the pointer must travel before a press
     * counts as moved.
     */
    static final float SLOP_DESKTOP = 24f;
    static final float SLOP_MOBILE = 40f;

    /**
     * Times in seconds, compared with the age accumulated from poll's dt.
     */
    static final float TAP_MAX = 0.30f;
    static final float DRAG_DELAY_DESKTOP = 0.18f;
    static final float DRAG_DELAY_MOBILE = 0.30f;

    static final float HOLD_T = 0.55f;

    /**
     * Multiplier on the slot side that gives farFrom its radius.
     */
    static final float FAR_K = 1.25f;

    interface Slots {
        int at(float sx, float sy);

        float[] rect(int slot);

        boolean hasContent(int slot);
    }

    enum Result {NONE, TAP, HOLD, DROP}

    private final Slots slots;
    private final float slop;
    private final float dragDelay;

    /**
     * -1 means no press is in progress. cancel resets only this field, so the other fields keep
     * stale values until the next begin.
     */
    int slot = -1;
    int pointer = -1;
    float age;
    float startX, startY, curX, curY;
    boolean moved, dragging;

    int resultSlot = -1;
    float resultX, resultY;

    SlotPress(Slots slots, boolean mobile) {
        this.slots = slots;
        this.slop = mobile ? SLOP_MOBILE : SLOP_DESKTOP;
        this.dragDelay = mobile ? DRAG_DELAY_MOBILE : DRAG_DELAY_DESKTOP;
    }

    boolean active() {
        return slot >= 0;
    }

    void cancel() {
        slot = -1;
    }

    void begin(int slotIndex, int ptr, float sx, float sy) {
        slot = slotIndex;
        pointer = ptr;
        age = 0;
        startX = curX = sx;
        startY = curY = sy;
        moved = false;
        dragging = false;
    }

    /**
     * A new touch while a press is active ends the old press as if it were released and starts a
     * new one on the slot under the new point. A DROP from the old press is reported as NONE in
     * that case. If the new point hits no slot, no new press starts.
     */
    Result poll(boolean pressed, float sx, float sy, float dt, boolean newTouch) {
        if (slot < 0) return Result.NONE;

        if (pressed && newTouch) {
            Result prev = release();
            int s = slots.at(sx, sy);
            if (s >= 0) begin(s, pointer, sx, sy);
            return prev == Result.DROP ? Result.NONE : prev;
        }

        if (pressed) {
            curX = sx;
            curY = sy;
            age += dt;
            // Example on desktop: moving 15 right and 12 down gives 27, which is over 24 and
            // counts as moved; on mobile 27 is under 40 and does not.
            if (!moved && Math.abs(sx - startX) + Math.abs(sy - startY) > slop) {
                moved = true;

                // moved is set only once. A press that moves before dragDelay, or from an empty
                // slot, can never become a drag later and can end only as TAP or NONE.
                dragging = age >= dragDelay && slots.hasContent(slot);
            }
            // HOLD ends the press itself by clearing slot, so the later release hits poll's first
            // check and returns NONE.
            if (!moved && age >= HOLD_T) {
                resultSlot = slot;
                resultX = curX;
                resultY = curY;
                slot = -1;
                return Result.HOLD;
            }
            return Result.NONE;
        }

        return release();
    }

    private Result release() {
        int s = slot;
        slot = -1;
        resultSlot = s;
        resultX = curX;
        resultY = curY;
        if (dragging) return Result.DROP;

        // Example: released after 0.2 s, having moved but ending over the same slot, gives TAP;
        // released after 0.4 s gives NONE.
        if (age <= TAP_MAX && (!moved || slots.at(resultX, resultY) == s)) return Result.TAP;
        return Result.NONE;
    }

    /**
     * Treats r[2] as the side of a square slot. Example: a slot at (100,100) with side 40 has
     * centre (120,120) and radius 50, so (170,120) is not far but (171,120) is.
     */
    boolean farFrom(int s, float sx, float sy) {
        float[] r = slots.rect(s);
        float cx = r[0] + r[2] / 2f;
        float cy = r[1] + r[2] / 2f;
        float dx = sx - cx;
        float dy = sy - cy;
        float far = r[2] * FAR_K;
        return dx * dx + dy * dy > far * far;
    }
}
