package com.renrarel.client.effects;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;

/**
 * Buffer off-screen onde o mundo é desenhado a cada frame; o resultado sai por
 * {@link #region()}.
 * O FBO só é realocado quando fica pequeno demais ou bem maior que o pedido
 * (tamanho arredondado para múltiplos de 64); a região usa UV podado no tamanho
 * real, então a parte não usada do buffer não aparece.
 * Se a criação do FBO falhar uma vez, {@link #begin} passa a devolver false e o
 * chamador desenha direto na tela.
 */
public final class WorldTarget {
    /**
     * Reallocated only when too small or more than about 50% too large. Otherwise the same buffer
     * is reused and only its UVs change.
     */
    private FrameBuffer fbo;
    /** Largura/altura REAIS do mundo neste frame (podem ser menores que o FBO). */
    private int w, h;
    private final TextureRegion region = new TextureRegion();
    /** Já falhou uma vez: não tenta de novo. */
    private boolean failed;
    /** Filtro aplicado no momento à textura do FBO (true = LINEAR). */
    private boolean linear;
    private static boolean drawing;

    public static boolean drawing() { return drawing; }
    public boolean failed() { return failed; }

    public int width() { return w; }
    public int height() { return h; }

    /**
     * Começa o frame. {@code linear} = true usa filtro LINEAR; false usa NEAREST.
     * Devolve false se não houver FBO (desenhar direto na tela).
     */
    public boolean begin(int tw, int th, boolean linear) {
        if (failed || tw <= 0 || th <= 0) return false;
        try {
            // Example: tw = 1000 keeps the current FBO while its width is between 1000 and 1564
            // (1000 * 3 / 2 + 64).
            if (fbo == null || fbo.getWidth() < tw || fbo.getHeight() < th
                    || fbo.getWidth() > tw * 3 / 2 + 64 || fbo.getHeight() > th * 3 / 2 + 64) {
                if (fbo != null) fbo.dispose();
                fbo = null; // se a criação falhar, fica null de verdade (não dispose 2x)
                // Arredonda para múltiplos de 64; só realoca se faltar espaço ou sobrar mais de 50%.
                int fw = ((tw + 63) / 64) * 64, fh = ((th + 63) / 64) * 64;
                // Example: 1000x700 becomes a 1024x704 buffer.
                fbo = new FrameBuffer(Pixmap.Format.RGBA8888, fw, fh, false);
                // Força aplicar o filtro na textura nova (abaixo).
                this.linear = !linear;
            }
        } catch (RuntimeException e) {
            // Permanent: after one exception every later begin returns false at once.
            failed = true;
            fbo = null;
            Gdx.app.error("WorldTarget", "Sem FBO do mundo (" + tw + "x" + th + "): desenhando direto na tela. " + e.getMessage());
            return false;
        }
        Texture tex = fbo.getColorBufferTexture();
        // setFilter is called only when the mode changes or the texture is new.
        if (linear != this.linear) {
            Texture.TextureFilter f = linear ? Texture.TextureFilter.Linear : Texture.TextureFilter.Nearest;
            tex.setFilter(f, f);
            this.linear = linear;
        }
        w = tw; h = th;
        fbo.begin();
        // The viewport is the real size, not the FBO size, so drawing covers only the used corner
        // that the region crops.
        Gdx.gl.glViewport(0, 0, tw, th);
        Gdx.gl.glClearColor(0, 0, 0, 1); // preto opaco
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        // Static, so one flag is shared by every WorldTarget.
        drawing = true;
        // UV podado: o FBO é maior que a área usada; só a região tw x th vai pro blit.
        float texW = fbo.getWidth(), texH = fbo.getHeight();
        region.setTexture(tex);
        if (linear) {
            // Margem de meio texel: o filtro linear não amostra fora da área usada.
            region.setRegion(0.5f / texW, 0.5f / texH, (tw - 0.5f) / texW, (th - 0.5f) / texH);
        } else {
            // The int overload takes pixel coordinates. Nearest filtering needs no half-texel
            // inset.
            region.setRegion(0, 0, tw, th);
        }
        // Must come after setRegion, which rewrites the UVs each frame. Flipping twice without
        // that reset would restore the original orientation.
        region.flip(false, true); // a textura do FBO vem de cabeça para baixo
        return true;
    }

    public void end() {
        if (drawing && fbo != null) { fbo.end(); drawing = false; }
    }

    public TextureRegion region() {
        return region;
    }

    /**
     * Can be called more than once; after the first call fbo is null.
     */
    public void dispose() {
        if (fbo != null) fbo.dispose();
        fbo = null;
        drawing = false;
    }
}
