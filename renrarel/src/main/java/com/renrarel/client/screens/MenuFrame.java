/*
 * Lays out a menu in 1280x720 logical space widened by optional borders. It moves the nav bar
 * clear of a given rectangle, then scales and centers the content into the space left below.
 * compute must run before navRect and contentRect, which read navDx, navDy, scale and cy.
 */
package com.renrarel.client.screens;

final class MenuFrame {

    static final float NAV_LEFT = 114f;
    static final float NAV_BOTTOM = 590f;
    static final float NAV_TOP = 700f;
    static final float CONTENT_TOP = 588f;
    static final float CONTENT_BOTTOM = 8f;
    static final float MARGIN = 6f;
    static final float CLOSE_RIGHT = 1270f;

    float scale = 1f;
    float cy = 298f;
    float navDx;
    float navDy;

    /**
     * Desloca a barra de navegação para não cobrir o retângulo {@code sh}
     * e ajusta a escala e o centro vertical do conteúdo à área livre.
     */
    MenuFrame compute(float borderX, float borderY, float[] sh) {
        float safeRight = 1280f + borderX;
        float safeLeft = -borderX;
        float safeTop = 720f + borderY;
        float safeBottom = -borderY;

        float shX = sh[0], shY = sh[1], shW = sh[2], shH = sh[3];
        float barCeiling = safeTop - MARGIN;
        float dx = 0f;
        // The rectangle counts as blocking when it reaches into the top band of bar height and
        // overlaps the bar horizontally.
        if (shY + shH > safeTop - (NAV_TOP - NAV_BOTTOM) - MARGIN
                && shX < CLOSE_RIGHT && shX + shW > NAV_LEFT) {
            float shiftedRight = shX + shW + MARGIN;
            // If it lies in the left half and there is room on its right, the bar slides past it;
            // otherwise the bar drops below it.
            if (shX < 640f && safeRight - MARGIN - shiftedRight >= CLOSE_RIGHT - NAV_LEFT) {
                dx = shiftedRight - NAV_LEFT;
            } else {
                barCeiling = shY - MARGIN;
            }
        }
        navDx = dx;
        // The bar top also sits 3 units under the safe top; with no borders and no overlap, navDy
        // = min(14, -3) = -3.
        navDy = Math.min(barCeiling - NAV_TOP, safeTop - 3f - 720f);
        float contentTop = CONTENT_TOP + navDy;

        float contentH = contentTop - (safeBottom + MARGIN);
        // Never scales up; continuing that example, contentH = 585 - 6 = 579, so scale = 579/580
        // and cy = 295.5.
        scale = Math.min(1f, Math.min((safeRight - safeLeft) / 1280f,
                contentH / (CONTENT_TOP - CONTENT_BOTTOM)));
        cy = (contentTop + safeBottom + MARGIN) / 2f;
        return this;
    }

    float[] navRect(float[] out) {
        out[0] = NAV_LEFT + navDx;
        out[1] = NAV_BOTTOM + navDy;
        out[2] = CLOSE_RIGHT - NAV_LEFT;
        out[3] = NAV_TOP - NAV_BOTTOM;
        return out;
    }

    float[] contentRect(float[] out) {
        float w = 1280f * scale;
        float h = (CONTENT_TOP - CONTENT_BOTTOM) * scale;
        out[0] = 640f - w / 2f;
        out[1] = cy - h / 2f;
        out[2] = w;
        out[3] = h;
        return out;
    }
}
