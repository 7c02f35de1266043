/*
 * Packs small icon images into 1024-pixel RGBA pages and hands out texture regions keyed by path
 * or caller key. add loads or receives a pixmap, and insert places it on the newest page with
 * shelf packing, opening a new page when that one is full. It copies the icon and its edge ring
 * into the page pixmap, then uploads only that cell to the page texture. Every result is cached in
 * regions, including null for skipped, oversized or failed icons, so add(path) handles each path
 * only once. Inserting calls GL, so it needs a current GL context.
 */
package com.renrarel.client.assets;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.TextureData;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.GdxRuntimeException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * {@link IconAtlas} — folha de ícones para itens e UI, em páginas de 1024px.
 */
public final class IconAtlas {

    /** Folha de ícones de itens — tamanho 1024px por página. */
    public static final IconAtlas ITEMS = new IconAtlas("itens");

    /** Folha de ícones de UI — tamanho 1024px por página. */
    public static final IconAtlas UI = new IconAtlas("ui");

    private static final int PAGE = 1024;
    /**
     * Gap between cells and around the page edge; with a 1px edge ring on each cell, two pixels
     * keep neighbouring rings from touching.
     */
    private static final int PAD  = 2;
    private static final int MAX_ICON = 256; // ícones maiores que isso não são empacotados

    private final String name;
    private final List<Page> pages = new ArrayList<>();
    /** caminho → região do ícone na página (null quando não empacotado). */
    private final Map<String, TextureRegion> regions = new HashMap<>();

    private IconAtlas(String name) {
        this.name = name;
    }

    /**
     * Looks up the cache without loading anything; null here means either never added or cached as
     * null.
     */
    public TextureRegion peek(String path) {
        return regions.get(path);
    }

    public TextureRegion add(String path) {
        if (path == null) {
            return null;
        }
        TextureRegion r = regions.get(path);
        // containsKey tells a cached null apart from an unseen path, so a missing, broken or
        // skipped icon is not retried.
        if (r != null || regions.containsKey(path)) {
            return r;
        }
        // Records null so later calls return it from the cache without touching the file again.
        if (!SpriteSheets.ENABLED || AssetStore.isBoot(AssetStore.norm(path))) {
            regions.put(path, null);
            return null;
        }
        Pixmap pm = null;
        try {
            // The file pixmap is only a source: insert copies its pixels into the page, so the
            // finally block can always dispose it.
            pm = new Pixmap(AssetStore.file(path));
            r  = insert(pm);
        } catch (Exception ignored) {
            // ícone ausente/corrompido: fica registrado como null.
        } finally {
            if (pm != null) {
                pm.dispose();
            }
        }
        regions.put(path, r);
        return r;
    }

    /**
     * Unlike add(path), a cached null is not returned early, so a key that got null is packed
     * again on the next call; the caller keeps ownership of pixmap.
     */
    public TextureRegion add(String key, Pixmap pixmap) {
        TextureRegion r = regions.get(key);
        if (r != null) {
            return r;
        }
        r = SpriteSheets.ENABLED ? insert(pixmap) : null;
        regions.put(key, r);
        return r;
    }

    private TextureRegion insert(Pixmap pm) {
        final int w = pm.getWidth();
        final int h = pm.getHeight();
        if (w > MAX_ICON || h > MAX_ICON) {
            return null; // ícone maior que 256px fica fora da folha
        }
        // Only the last page is tried, so space left on earlier pages is never reused.
        Page page = pages.isEmpty() ? null : pages.get(pages.size() - 1);
        int[] pos = page != null ? page.place(w, h) : null;
        if (pos == null) {
            page = new Page();
            pages.add(page);
            pos = page.place(w, h);
            if (pos == null) {
                return null;
            }
            // Logs only when a second or later page opens; regions.size() includes null entries
            // and not the icon being added.
            if (pages.size() > 1) {
                System.out.println("[ATLAS] Folha de " + name + ": página " + pages.size()
                        + " (" + regions.size() + " ícones).");
            }
        }
        final int dx = pos[0];
        final int dy = pos[1];
        // Ícone + anel duplicado nas bordas da sua célula (ver SpriteSheets.blitWithEdges).
        SpriteSheets.blitWithEdges(page.pm, pm, dx, dy);

        // Sobe para a textura só a célula do ícone, incluindo a borda de 1px.
        Pixmap sliver = new Pixmap(w + 2, h + 2, Pixmap.Format.RGBA8888);
        try {
            sliver.setBlending(Pixmap.Blending.None);
            // The copy starts one pixel up and left of the cell to include the ring; the first
            // cell at (2,2) gives a sliver origin of (1,1), still inside the page.
            sliver.drawPixmap(page.pm, dx - 1, dy - 1, w + 2, h + 2, 0, 0, w + 2, h + 2);
            page.tex.bind();
            // Pixel rows are read with no padding; this GL state stays set for later uploads on
            // the context.
            Gdx.gl.glPixelStorei(GL20.GL_UNPACK_ALIGNMENT, 1);
            Gdx.gl.glTexSubImage2D(GL20.GL_TEXTURE_2D, 0, dx - 1, dy - 1,
                    sliver.getWidth(), sliver.getHeight(),
                    sliver.getGLFormat(), sliver.getGLType(), sliver.getPixels());
        } finally {
            sliver.dispose();
        }
        // The region excludes the ring, so filtering at its edges samples duplicated pixels, not a
        // neighbouring icon.
        return new TextureRegion(page.tex, dx, dy, w, h);
    }

    public String stats() {
        return iconCount() + " ícones em " + pages.size() + " página(s) de 1024px";
    }

    /**
     * Counts only non-null entries, so skipped and failed keys are left out.
     */
    public int iconCount() {
        int n = 0;
        for (TextureRegion v : regions.values()) {
            if (v != null) {
                n++;
            }
        }
        return n;
    }

    public boolean owns(TextureRegion r) {
        if (r == null) {
            return false;
        }
        for (Page p : pages) {
            // Compares texture identity: only regions cut from one of this atlas's page textures
            // match.
            if (r.getTexture() == p.tex) {
                return true;
            }
        }
        return false;
    }

    private static final class Page {
        final Pixmap pm;
        final Texture tex;
        /**
         * x and y are the next free top-left spot; shelfH is the tallest icon on the current row.
         */
        int x = PAD, y = PAD, shelfH;

        Page() {
            pm = new Pixmap(PAGE, PAGE, Pixmap.Format.RGBA8888);
            pm.setBlending(Pixmap.Blending.None);
            pm.setColor(0, 0, 0, 0);
            pm.fill();
            // KeptData keeps pm alive after upload so later icons can be blitted into it and
            // sliced for upload.
            tex = new Texture(new KeptData(pm));
            tex.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        }

        int[] place(int w, int h) {
            // Example: x=1000, w=30 gives 1000+30+2=1032, past 1024, so the cursor wraps to x=2 on
            // a new row shelfH+2 lower.
            if (x + w + PAD > PAGE) {
                x = PAD;
                y += shelfH + PAD;
                shelfH = 0;
            }
            // Returning null after wrapping leaves the cursor moved, but insert then switches to a
            // fresh page.
            if (y + h + PAD > PAGE) {
                return null;
            }
            int[] pos = new int[] { x, y };
            x += w + PAD;
            shelfH = Math.max(shelfH, h);
            return pos;
        }
    }

    /** TextureData que entrega o pixmap da página sem descartá-lo após o upload. */
    private static final class KeptData implements TextureData {
        private final Pixmap pm;

        KeptData(Pixmap pm) {
            this.pm = pm;
        }

        @Override public TextureDataType getType() { return TextureDataType.Pixmap; }
        @Override public boolean isPrepared() { return true; }
        @Override public void prepare() { }
        @Override public Pixmap consumePixmap() { return pm; }
        /**
         * The page keeps ownership of its pixmap; with isManaged true, libGDX can rebuild the
         * texture from it after a context loss.
         */
        @Override public boolean disposePixmap() { return false; }
        @Override public void consumeCustomData(int target) {
            throw new GdxRuntimeException("KeptData não usa dados próprios");
        }
        @Override public int getWidth() { return pm.getWidth(); }
        @Override public int getHeight() { return pm.getHeight(); }
        @Override public Pixmap.Format getFormat() { return Pixmap.Format.RGBA8888; }
        @Override public boolean useMipMaps() { return false; }
        @Override public boolean isManaged() { return true; }
    }
}
