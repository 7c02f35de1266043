package com.renrarel.client.screens;

import java.util.ArrayList;
import java.util.List;

// the tab groups for each sidebar section. first entry is the default open tab.
// the display tab only shows when display is set.
final class MenuSections {

  /**
   * Section indices (CHARACTER to SETTINGS, 0 to 4) and tab ids share values, e.g. HUNT and
   * CREDITS are both 1; use section constants only with LABELS, ICONS, last and tabs().
   */
  static final int CFG = 0, CHARACTER = 0, HUNT = 1, CREDITS = 1, QUESTS = 2,
      STORE = 3, ACCOUNT = 2, STATS = 4, INVENTORY = 5, SETTINGS = 4,
      OUTFIT = 6, STORE_TAB = 7, COUNT = 5;
  static final String[] LABELS = {"nav.sec.character", "nav.sec.hunt", "nav.sec.quests",
      "nav.sec.store", "nav.sec.settings"};
  static final String[] ICONS = {"helmet", "swords", "scroll", "coin", "gear"};
  /**
   * Five sections plus four gaps fill ROW_W: 5 * 200.8 + 4 * 12 = 1052, and sectionX starts at
   * (1280 - 1052) / 2 = 114 so the row is centred.
   */
  static final float SECTION_W = 200.8f, GAP = 12, TAB_W = 140;
  static final float ROW_W = 1052;
  // tab ids as named in tabLabel()
  private static final int[][] TABS_PC = {
      {STATS, INVENTORY, 8, OUTFIT},
      {13, 9, 10, 16, 12},
      {14},
      {STORE_TAB, 11},
      {0, 15, 17, 18, 2}
  };
  /**
   * Rows 0 to 3 are the same arrays as in TABS_PC, so a change to one shows in both; only settings
   * differs, without tab 18.
   */
  private static final int[][] TABS_NO_DISPLAY = {
      TABS_PC[0], TABS_PC[1], TABS_PC[2], TABS_PC[3],
      {0, 15, 17, 2}
  };

  private final boolean display;
  // the tab each section last had open
  private final int[] last = new int[COUNT];

  MenuSections(boolean display) {
    this.display = display;
    // The default open tab depends on display, since the settings row differs.
    for (int s = 0; s < COUNT; s++) last[s] = tabs(s)[0];
  }

  int[] tabs(int sec) {
    return display ? TABS_PC[sec] : TABS_NO_DISPLAY[sec];
  }

  int sectionOf(int tab) {
    // credits belongs to settings although no tab row lists it
    if (tab == CREDITS) return SETTINGS;
    for (int i = 0; i < COUNT; i++) for (int t : tabs(i)) if (t == tab) return i;
    return -1;
  }

  void remember(int tab) {
    int s = sectionOf(tab);
    // Credits is never remembered, so reopening settings returns to its last listed tab; tabs in
    // no current row give -1 and are ignored.
    if (s >= 0 && tab != CREDITS) last[s] = tab;
  }

  int tabFor(int sec) {
    return last[sec];
  }

  List<Integer> allTabs() {
    List<Integer> out = new ArrayList<>();
    for (int i = 0; i < COUNT; i++) for (int t : tabs(i)) out.add(t);
    return out;
  }

  // the tab whose label key equals label, or -1
  int tabByLabel(String label) {
    for (int t : allTabs()) if (tabLabel(t).equals(label)) return t;
    return -1;
  }

  /**
   * Unlisted ids fall back to the same label as tab 0.
   */
  static String tabLabel(int tab) {
    switch (tab) {
      case 0: return "nav.config";
      case 1: return "nav.credits";
      case 4: return "nav.stats";
      case 5: return "nav.inventory";
      case 8: return "nav.spells";
      case OUTFIT: return "nav.outfit";
      case 13: return "nav.hunts";
      case 10: return "nav.bestiary";
      case 9: return "nav.prey";
      case 16: return "nav.analyzer";
      case 12: return "nav.helper";
      case 14: return "nav.quests";
      case STORE_TAB: return "nav.store";
      case 11: return "nav.rewards";
      case 15: return "nav.controls";
      case 18: return "nav.display";
      case 17: return "nav.effects";
      case 2: return "nav.account";
      default: return "nav.config";
    }
  }

  // the tab id a point lands on, or -1. row1 holds the sections, row2 a
  // section's tabs.
  int tabAt(float mx, float my, float row1Y, float rowH, float gap, int currentTab) {
    if (my >= row1Y && my <= row1Y + rowH) {
      for (int i = 0; i < COUNT; i++) {
        float x = sectionX(i);
        if (mx >= x && mx <= x + SECTION_W) return tabFor(i);
      }
      return -1;
    }
    // y grows upward, so the tab row sits gap + rowH below the section row.
    float row2Y = row1Y - (gap + rowH);
    if (my >= row2Y && my <= row2Y + rowH) {
      int sec = sectionOf(currentTab);
      // A current tab found in no row falls back to the settings tabs.
      int[] subs = tabs(sec < 0 ? SETTINGS : sec);
      for (int i = 0; i < subs.length; i++) {
        float x = tabX(i, subs.length);
        if (mx >= x && mx <= x + TAB_W) return subs[i];
      }
    }
    return -1;
  }

  static float sectionX(int i) {
    return 114 + (SECTION_W + GAP) * i;
  }

  static float tabX(int i, int n) {
    // Centres n tabs on 1280: n = 5 gives 5 * 140 + 4 * 12 = 748, start 266, tab 1 at 418.
    float start = (1280 - (TAB_W * n + GAP * (n - 1))) / 2f;
    return start + (TAB_W + GAP) * i;
  }
}
