package com.renrarel.client.screens;

import java.util.Arrays;

// Places name labels so that no two shown labels overlap. Labels are
// collected with add(), then resolve() clamps them horizontally into the
// given range and decides visibility: fixed labels always show, the others
// show in ascending order only if they don't overlap an already shown one.
// Buffers grow as needed and are reused between frames.
final class NameDeclutter {

  // min px gap between two labels
  static final float GAP = 2f;

  /**
   * Parallel arrays indexed by the value add() returns; grow() keeps them all the same length.
   */
  private float[] left = new float[64], bottom = new float[64];
  private float[] width = new float[64], height = new float[64];
  private float[] order = new float[64];
  private float[] shift = new float[64];
  private boolean[] fixed = new boolean[64], visible = new boolean[64];
  private int count;
  private int[] idx = new int[64];

  void clear() {
    count = 0;
  }

  int size() {
    return count;
  }

  // lower order is placed first; fixed labels are never hidden, only shifted
  int add(float left, float bottom, float width, float height, boolean fixed, float order) {
    if (count == this.left.length) grow();
    this.left[count] = left;
    this.bottom[count] = bottom;
    this.width[count] = width;
    this.height[count] = height;
    this.fixed[count] = fixed;
    this.order[count] = order;
    shift[count] = 0;
    // Hidden until resolve() runs; visible() and shiftX() are only meaningful after it.
    visible[count] = false;
    return count++;
  }

  // clamps each label into [minX, maxX], then decides which labels show
  void resolve(float minX, float maxX) {
    for (int i = 0; i < count; i++) {
      float l = left[i], r = l + width[i];
      // A label at least as wide as the range is pinned to minX and overflows right: range 0 to
      // 100, left 30, width 120 gives shift -30.
      if (width[i] >= maxX - minX) shift[i] = minX - l;
      else if (l < minX) shift[i] = minX - l;
      else if (r > maxX) shift[i] = maxX - r;
      else shift[i] = 0f;
    }
    
    // keep the fixed labels first, sort only the others by order, then a single
    // placement pass over the result
    int head = 0;
    for (int i = 0; i < count; i++) if (fixed[i]) idx[head++] = i;
    int scratchHead = head;
    for (int i = 0; i < count; i++) if (!fixed[i]) idx[scratchHead++] = i;
    // Insertion sort is stable, so equal orders keep add() order; fixed labels stay ahead in add()
    // order, unsorted.
    for (int i = head + 1; i < scratchHead; i++) {
      int key = idx[i], j = i - 1;
      while (j >= head && order[idx[j]] > order[key]) {
        idx[j + 1] = idx[j];
        j--;
      }
      idx[j + 1] = key;
    }
    for (int i = 0; i < scratchHead; i++) {
      int k = idx[i];
      // Fixed labels show even when they overlap each other.
      if (fixed[k]) {
        visible[k] = true;
        continue;
      }
      boolean show = true;
      // Only earlier entries are checked, and all of them were decided in this pass, so results of
      // a previous resolve() never count.
      for (int j = 0; j < i && show; j++) {
        int p = idx[j];
        if (visible[p] && overlaps(k, p)) show = false;
      }
      visible[k] = show;
    }
  }

  boolean visible(int i) {
    return visible[i];
  }

  float shiftX(int i) {
    return shift[i];
  }

  private boolean overlaps(int a, int b) {
    float al = left[a] + shift[a], bl = left[b] + shift[b];
    // Edges closer than GAP count as overlap, exactly GAP apart does not: left 0 width 10 against
    // left 12 gives 12 < 12, false.
    return al < bl + width[b] + GAP && bl < al + width[a] + GAP
        && bottom[a] < bottom[b] + height[b] + GAP && bottom[b] < bottom[a] + height[a] + GAP;
  }

  private void grow() {
    int n = left.length * 2;
    left = Arrays.copyOf(left, n);
    bottom = Arrays.copyOf(bottom, n);
    width = Arrays.copyOf(width, n);
    height = Arrays.copyOf(height, n);
    order = Arrays.copyOf(order, n);
    shift = Arrays.copyOf(shift, n);
    fixed = Arrays.copyOf(fixed, n);
    visible = Arrays.copyOf(visible, n);
    idx = Arrays.copyOf(idx, n);
  }

  // whether the point lies inside the rect grown by margin on every side
  static boolean onScreen(float x, float y, float left, float right,
      float bottom, float top, float margin) {
    return x >= left - margin && x <= right + margin && y >= bottom - margin && y <= top + margin;
  }
}
