/*
 * Draws the video settings panel with three rows (mode, aspect, resolution), each showing a value
 * between "<" and ">" buttons. Each render rebuilds a small table of click targets in parallel
 * arrays. handleClick then checks that table, passing the row id and a direction of -1 or +1 to
 * ScreenMode together with the game prefs. Clicks are therefore matched against the layout drawn
 * in the most recent frame.
 */
package com.renrarel.client.screens;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector3;
import com.renrarel.client.ScreenMode;
import com.renrarel.client.i18n.T;

/**
 * Painel de configuracao de video: modo de tela, proporcao e resolucao,
 * cada um com setas "< valor >".
 */
class DisplayPanel {

    // Ids dos botoes.
    private static final int B_ASPECT = 3;
    private static final int B_MODE = 2;
    private static final int B_RES = 4;

    // Moldura do painel
    private static final float PW = 640, PH = 330, PX = 320, PY = 160;

    private static final float ROW_H = 50f, ROW_W = 608f, ROW_X = 336f;

    private static final Color TXT = Color.valueOf("e8e2d0ff"),
        GOLD = MainGameScreen.UI_GOLD, DIM = Color.valueOf("8a857aff");

    // Alvos de clique
    private final float[] rx = new float[16], ry = new float[16];
    private final float[] rw = new float[16], rh = new float[16];
    private final int[] rid = new int[16], rarg = new int[16];
    /**
     * Counts the targets stored by the last render; before the first render it is zero, so only
     * the frame catches clicks.
     */
    private int n;
    private final MainGameScreen s;

    DisplayPanel(MainGameScreen s) {
        this.s = s;
    }

    void render() {
        // Resetting every frame stops targets from a previous layout from piling up.
        n = 0;
        s.uiPanel(PX, PY, PW, PH);
        float ty = s.uiPanelTitle(PX, PY + PH, PW, T.t("cfg.display"));
        // y is the bottom edge of the first row; each later row sits 58 lower, leaving 8 between
        // 50-high rows.
        float y = ty - 44f - ROW_H;

        row(y, T.t("cfg.display.mode"),
            T.t(ScreenMode.isFullscreen()
                ? "cfg.display.fullscreen" : "cfg.display.window"), B_MODE);
        y -= 58f;

        row(y, T.t("cfg.display.aspect"),
            ScreenMode.aspectLabel(), B_ASPECT);
        y -= 58f;

        row(y, T.t("cfg.display.resolution"),
            ScreenMode.resolutionLabel(), B_RES);

        s.uiTextC(T.t("cfg.display.hint"), PX + PW / 2f, PY + 30f,
            12f, PW - 40f, DIM, 1f);
    }

    /** Devolve true se o clique caiu no painel (consome). */
    boolean handleClick(Vector3 m) {
        // Scanning backwards lets the target added last win if two rectangles overlap.
        for (int i = n - 1; i >= 0; i--) {
            if (!s.inRect(m, rx[i], ry[i], rw[i], rh[i])) continue;
            switch (rid[i]) {
                case B_MODE -> ScreenMode.toggleFullscreen(s.game().prefs);
                case B_ASPECT -> ScreenMode.nextAspect(s.game().prefs, rarg[i]);
                case B_RES -> ScreenMode.nextResolution(s.game().prefs, rarg[i]);
            }
            return true;
        }
        // A click inside the frame but off the buttons still counts as handled.
        return s.inRect(m, PX, PY, PW, PH); // absorve cliques na moldura
    }

    // ---- linha: "TITULO   < VALOR >" -------------------------------------

    private void row(float y, String label, String value, int id) {
        s.uiRowHover(ROW_X, y, ROW_W, ROW_H);
        s.uiText(label, ROW_X + 8f, y + ROW_H / 2f + 9f, 17f, 230f, TXT, 2f);

        float bw = 40f, bh = 40f, by = y + (ROW_H - bh) / 2f;
        // With these constants lx = 656 and rBx = 896, so the value is centred at 796 and limited
        // to 896 − 696 − 24 = 176 wide.
        float lx = PX + PW / 2f + 16f, rBx = PX + PW - 24f - bw;
        s.uiTabButton(lx, by, bw, bh, "<", false, 20f);
        add(lx, by, bw, bh, id, -1);
        s.uiTextC(value, (lx + bw + rBx) / 2f, by + bh / 2f, 16f, rBx - (lx + bw) - 24f, GOLD, 1f);
        s.uiTabButton(rBx, by, bw, bh, ">", false, 20f);
        add(rBx, by, bw, bh, id, 1);
    }

    private void add(float x, float y, float w, float h, int id, int arg) {
        // Beyond 16 targets new buttons are drawn but silently not clickable; three rows use 6.
        if (n == rx.length) return;
        rx[n] = x;
        ry[n] = y;
        rw[n] = w;
        rh[n] = h;
        rid[n] = id;
        rarg[n] = arg;
        n++;
    }

}
