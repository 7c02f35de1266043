package com.renrarel.client.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.math.Vector3;

import java.util.function.IntConsumer;

/**
 * Scrollbars padronizadas: para cada lista rolável, um painel fixo com o
 * trilho e o slider proporcional. As barras são registradas ao desenhar
 * (por frame); o clique nelas salta uma página (trilho) ou inicia o arrasto.
 */
final class ScrollBars {

    /** Largura fixa do painel. */
    static final float W = 10f;
    private static final float MIN_THUMB = 28f;
    private static final int MAX = 8;

    // Barras registradas no frame corrente (coordenadas MENU).
    private int count;
    private final float[] bx = new float[MAX], by = new float[MAX], bh = new float[MAX];
    private final int[] first = new int[MAX], visible = new int[MAX],
            total = new int[MAX], space = new int[MAX];
    private final IntConsumer[] target = new IntConsumer[MAX];
    private long frame = -1;

    // Arrasto ativo.
    private boolean dragging;
    private IntConsumer dragTarget;
    private float dragX, dragBaseY, dragY, dragTh, dragThumbH;
    private int dragSpace, dragFirst, dragVisible, dragTotal, dragCur;

    private final Vector3 tmp = new Vector3();
    private final MainGameScreen screen;

    ScrollBars(MainGameScreen screen) {
        this.screen = screen;
    }

    /**
     * Registra uma barra para o frame corrente e desenha o painel de 10px
     * (trilho + thumb proporcional) quando {@code total > visible}.
     * {@code (x,y)} = canto do painel; {@code onStep} recebe o deslocamento
     * de rolagem.
     */
    void draw(float x, float y, float h, int first, int visible, int total,
              IntConsumer onStep) {
        if (total <= visible || visible <= 0 || h <= 0) return;

        // Registration is per frame: the first draw of a new frame discards the previous frame's
        // bars.
        long f = Gdx.graphics.getFrameId();
        if (f != frame) {
            frame = f;
            count = 0;
        }
        int maxF = total - visible;
        // Clamps the offset into [0, total − visible].
        int first0 = Math.max(0, Math.min(first, maxF));
        // Beyond MAX bars, a bar is still drawn but does not respond to clicks.
        if (count < MAX) {
            bx[count] = x;
            by[count] = y;
            bh[count] = h;
            this.first[count] = first0;
            this.visible[count] = visible;
            this.total[count] = total;
            space[count] = screen.uiKitRenderer.uiSpace();
            target[count] = onStep;
            count++;
        }

        // The drag is matched to this bar by position and coordinate space, not by identity.
        boolean drag = dragging && dragX == x && dragBaseY == y && dragSpace == screen.uiKitRenderer.uiSpace();
        float thH = thumbH(h, visible, total);
        float yTrack = thumbY(y, h, thH, first0, maxF);
        Vector3 m = screen.uiMouse();
        // The hover zone is 22 px wide from x − 6, wider than the 10 px panel.
        boolean hover = drag || screen.inRect(m, x - 6, yTrack, 22, thH);
        screen.uiFill(x, y, W, h, 0.23f, 0.20f, 0.13f, 1f);
        screen.uiFill(x + 1, y + 1, W - 2, h - 2, 0.04f, 0.06f, 0.09f, 0.95f);
        float a = hover ? 1f : 0.85f;
        screen.uiFill(x + 1, yTrack, W - 2, thH, 0.94f, 0.83f, 0.48f, a);
        if (hover) {
            screen.uiFill(x + 2, yTrack + 1, W - 4, thH - 2, 0.91f, 0.76f, 0.35f, 1f);
        } else {
            screen.uiFill(x + 2, yTrack + 1, W - 4, thH - 2, 0.79f, 0.64f, 0.28f, 1f);
        }
        if (thH >= 22f) {
            float cy = yTrack + thH / 2f;
            for (int i = -1; i <= 1; i++) {
                screen.uiFill(x + 3, cy + i * 4f - 0.5f, W - 6, 1f, 0.45f, 0.35f, 0.12f, 0.9f);
            }
        }
    }

    private static float thumbH(float h, int visible, int total) {
        // The thumb is proportional, at least 28 and at most h. For example, h = 200, visible 10,
        // total 100 gives 20, raised to 28.
        return Math.min(h, Math.max(MIN_THUMB, visible * h / (float) total));
    }

    private static float thumbY(float y, float h, float th, int first, int maxFirst) {
        // y grows upward, so first = 0 puts the thumb at the top (y + h − th) and first = maxFirst
        // puts it at y.
        return y + (h - th) * (1f - (maxFirst <= 0 ? 0f : first / (float) maxFirst));
    }

    /** Mouse no espaço de coordenadas de uma barra (menu/hud). */
    private Vector3 mouseIn(int space) {
        tmp.set(Gdx.input.getX(), Gdx.input.getY(), 0);
        screen.hudViewport.unproject(tmp);
        // Space 1 and 2 are converted; any other value stays in menu coordinates.
        if (space == 1) screen.menuToNav(tmp);
        else if (space == 2) screen.menuToContent(tmp);
        return tmp;
    }

    /**
     * Processa arrasto/clique no painel das barras registradas.
     * Retorna true se consumiu o evento (o chamador deve abortar o clique).
     */
    boolean update() {
        if (dragging) {
            if (!Gdx.input.isTouched()) {
                dragging = false;
                dragTarget = null;
                return true; // soltou: consome o evento para nenhum clique vazar
            }
            Vector3 m = mouseIn(dragSpace);
            int maxF = dragTotal - dragVisible;
            float range = dragTh - dragThumbH;
            if (range > 0 && maxF > 0) {
                // Dragging down increases the offset. For example, range 172, maxF 90, dragging 86
                // px gives +45.
                int target = Math.round(dragFirst + (dragY - m.y) / range * maxF);
                target = Math.max(0, Math.min(maxF, target));
                if (target != dragCur) {
                    // The callback receives a delta, so dragCur tracks what has already been
                    // applied.
                    dragTarget.accept(target - dragCur);
                    dragCur = target;
                }
            }
            return true;
        }

        if (!Gdx.input.isButtonJustPressed(Input.Buttons.LEFT)) return false;
        // Só barras registradas nos últimos frames (contra estados obsoletos).
        if (count == 0 || frame < Gdx.graphics.getFrameId() - 2) return false;
        if (screen.modalManager.hasActiveModal()) return false;

        // Iterates backwards so the last drawn bar wins overlapping clicks.
        for (int i = count - 1; i >= 0; i--) {
            Vector3 m = mouseIn(space[i]);
            // The hit area extends 8 px past each side of the panel.
            if (!screen.inRect(m, bx[i] - 8, by[i], W + 16, bh[i])) continue;
            int maxF = total[i] - visible[i];
            float th = thumbH(bh[i], visible[i], total[i]);
            float yTrack = thumbY(by[i], bh[i], th, first[i], maxF);
            if (m.y < yTrack || m.y > yTrack + th) {
                // Clique no trilho: salta uma página em direção ao clique.
                int step = m.y > yTrack + th ? -visible[i] : visible[i];
                int target = Math.max(0, Math.min(maxF, first[i] + step));
                this.target[i].accept(target - first[i]);
                // A drag still starts after a track jump, from the new offset.
                first[i] = target;
            }
            // Inicia o arrasto.
            dragging = true;
            // The drag also begins after a track click, starting from the updated offset.
            dragTarget = target[i];
            dragX = bx[i];
            dragBaseY = by[i];
            dragSpace = space[i];
            dragY = m.y;
            dragTh = bh[i];
            dragThumbH = th;
            dragFirst = first[i];
            dragCur = first[i];
            dragVisible = visible[i];
            dragTotal = total[i];
            return true;
        }
        return false;
    }
}
