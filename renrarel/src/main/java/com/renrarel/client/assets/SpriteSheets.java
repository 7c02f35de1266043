package com.renrarel.client.assets;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.TextureData;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.GdxRuntimeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Agrupa as sprites SOLTAS de uma pasta em poucas folhas (páginas na GPU) e
 * serve um TextureRegion por nome de arquivo. Packing = prateleiras ordenadas
 * por altura, numa largura única (potência de 2) para todas as páginas; a
 * altura de cada página é a potência de 2 logo acima da parte usada, até MAX.
 * TODA sprite sai com a borda de 1 px clonada em volta, dentro de um respiro
 * de PAD px.
 */
public final class SpriteSheets {

    /** Chave de ambiente: -Dravion.noAtlas desliga as folhas. */
    public static final boolean ENABLED = System.getProperty("ravion.noAtlas") == null;

    /** Folha máxima: estourou a altura → abre página nova. */
    static final int MAX = 2048;

    /** Respiro em volta de CADA sprite (a borda clonada ocupa 1 px dele). */
    static final int PAD = 2;

    /**
     * Sentinels are compared by identity only.
     */
    private static final Object PENDING = new Object();
    private static final Object NONE = new Object();

    // chave = pasta normalizada → Packed (pronto) | PENDING | Sheet | NONE
    private static final Map<String, Object> state = new ConcurrentHashMap<>();

    /** Montagem numa thread SÓ, de baixa prioridade. */
    private static final ExecutorService exec = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "sprite-sheet");
        // A daemon thread does not keep the JVM alive at exit.
        t.setDaemon(true);
        // Lower priority lets packing yield to the render thread.
        t.setPriority(Thread.NORM_PRIORITY - 1);
        return t;
    });

    private static int built, pagesUp;

    private SpriteSheets() {}

    /** Catálogo pronto ou null — pasta ainda não pedida dispara a montagem em fundo. */
    public static Sheet get(String dir) {
        if (!ENABLED || dir == null) return null;
        String key = AssetStore.norm(dir);
        Object st = state.get(key);
        if (st instanceof Sheet) return (Sheet) st;
        if (st == null) {
            request(key);
            return null;
        }
        // Packing ran on the background thread, but Textures are created here on the caller's
        // thread. The first get after packing finishes therefore performs the GPU upload.
        if (st instanceof Packed) return upload(key, (Packed) st);   // montagem em fundo terminou
        return null;                                                 // PENDING ou NONE
    }

    /**
     * Catálogo só se JÁ montado — não dispara montagem nem toca a GPU.
     */
    public static Sheet peek(String dir) {
        if (!ENABLED || dir == null) return null;
        Object st = state.get(AssetStore.norm(dir));
        return st instanceof Sheet ? (Sheet) st : null;
    }

    /**
     * true se a pasta NÃO monta folha (já tentou: menos de 2 PNGs, algum grande
     * demais ou erro) — ou se as folhas estão desligadas.
     */
    public static boolean unavailable(String dir) {
        if (!ENABLED || dir == null) return true;
        return state.get(AssetStore.norm(dir)) == NONE;
    }

    /** Enfileira a montagem da pasta em fundo (idempotente; sem folha → NONE). */
    private static void request(String key) {
        // putIfAbsent means only the first caller for a key enqueues a job; later callers see
        // PENDING.
        if (state.putIfAbsent(key, PENDING) != null) return;
        try {
            exec.execute(() -> {
                Object r;
                try {
                    r = pack(key, -1);
                    if (r == null) r = NONE;
                } catch (Throwable t) {
                    System.err.println("[ATLAS] Pasta " + key + " sem folha (" + t
                            + "): usa os PNGs soltos.");
                    r = NONE;
                }
                // Replace only while the entry is still PENDING. If release or clearPending
                // removed it during packing, this result is orphaned, so its Pixmaps are disposed
                // here.
                if (!state.replace(key, PENDING, r) && r instanceof Packed) {
                    ((Packed) r).dispose();
                }
            });
        } catch (RuntimeException ex) {
            // If the executor rejects the job, the key is marked NONE so it does not stay PENDING
            // forever.
            state.put(key, NONE);   // executor recusou: segue com PNGs soltos
        }
    }

    /** Sobe as páginas montadas à GPU e indexa as regiões. */
    private static Sheet upload(String key, Packed p) {
        int n = p.pages.size();
        Texture[] texs = new Texture[n];
        try {
            for (int i = 0; i < n; i++) {
                Texture t = texs[i] = new Texture(new PageData(key, i, p.pages.get(i)));
                t.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
                // The Texture consumes and disposes this Pixmap, because PageData.disposePixmap
                // returns true. Clearing the slot stops Packed.dispose in the fallback from
                // disposing it a second time.
                p.pages.set(i, null);                // o PageData entrega o Pixmap no consumePixmap()
            }
        } catch (RuntimeException e) {
            // Fallback: sem folha, volta aos PNGs soltos.
            for (Texture t : texs) if (t != null) t.dispose();
            p.dispose();
            state.put(key, NONE);
            System.err.println("[ATLAS] Falha ao subir a folha " + key + " (" + e
                    + "): usa os PNGs soltos.");
            return null;
        }
        Sheet sheet = new Sheet(texs, p.tops);
        for (Map.Entry<String, int[]> e : p.rects.entrySet()) {
            int[] r = e.getValue();
            sheet.regions.put(e.getKey(),
                    new TextureRegion(texs[r[0]], r[1], r[2], r[3], r[4]));
        }
        state.put(key, sheet);
        built++;
        pagesUp += n;
        // Logs the 1st, 26th, 51st… sheet unless debug output is on.
        if (AssetIndex.DEBUG || built % 25 == 1) {
            System.out.println("[ATLAS] Folha " + key + ": " + sheet.regions.size()
                    + " desenhos em " + n + " página(s) (" + built + " folhas, "
                    + pagesUp + " páginas no total).");
        }
        return sheet;
    }

    // ================= DESCARREGAR =================

    /** Libera a folha da pasta: as Textures (se chegou à GPU) ou as páginas ainda na CPU. */
    public static void release(String dir) {
        if (dir == null) return;
        String key = AssetStore.norm(dir);
        Object st = state.get(key);
        if (st instanceof Sheet) {
            state.remove(key, st);
            Sheet s = (Sheet) st;
            for (Texture t : s.pages) t.dispose();
            // These counters are what stats reports, so they are reversed here for the disposed
            // Textures.
            pagesUp -= s.pages.length;
            built--;
        } else if (st instanceof Packed && state.remove(key, st)) {
            ((Packed) st).dispose();
        }
    }

    /** Resumo pra logs/monitoramento. */
    public static String stats() {
        int d = 0;
        for (Object o : state.values()) if (o == NONE) d++;
        return built + " folhas, " + pagesUp + " páginas, " + d + " pastas sem folha (PNG avulso)";
    }

    // ================= MONTAGEM + REMONTAGEM =================

    /** Descarta as montagens que ainda não subiram à GPU. */
    public static void clearPending() {
        for (Map.Entry<String, Object> e : state.entrySet()) {
            // The conditional remove ensures only the caller that actually removed the entry
            // disposes it.
            if (e.getValue() instanceof Packed && state.remove(e.getKey(), e.getValue())) {
                ((Packed) e.getValue()).dispose();
            }
        }
    }

    /**
     * Layout (e os Pixmaps) da pasta: completo OU só a página {@code onlyPage}
     * (as demais ficam null). Só monta se a pasta tem ≥2 PNGs. Não toca a GPU.
     * null = sem folha.
     *
     * Prateleiras por altura, sem rotação. É DETERMINÍSTICO (mesmas entradas →
     * mesmo layout), então a página remontada sob demanda casa com a original.
     */
    static Packed pack(String key, int onlyPage) {
        Set<String> files = AssetIndex.list(key);
        if (files == null || files.isEmpty()) return null;
        List<String> names = new ArrayList<>();
        for (String fn : files) if (fn.toLowerCase().endsWith(".png")) names.add(fn);
        if (names.size() < 2) return null;
        // Fixed input order is part of what makes pack deterministic across calls.
        Collections.sort(names);   // ordem fixa: alfabética
        // An empty key means files sit at the root, with no separator.
        String base = key.isEmpty() ? "" : key + "/";

        List<Pixmap> pms = new ArrayList<>(names.size());
        Packed p = new Packed();
        try {
            // 1) abre; tudo que não cabe numa página MAX inteira = pasta "sem folha"
            for (String fn : names) {
                Pixmap pm = new Pixmap(AssetStore.file(base + fn));
                // Rejecting anything wider or taller than MAX minus both margins guarantees every
                // sprite fits on an empty page. Without it, the shelf loop could place a sprite
                // past the page edge.
                if (pm.getWidth() + 2 * PAD > MAX || pm.getHeight() + 2 * PAD > MAX) {
                    pm.dispose();   // as já abertas saem no finally
                    return null;
                }
                pms.add(pm);
                // Tops are recorded only for these two frame names. Sheet.top returns -1 for any
                // other name.
                if (fn.equals("down_idle_1.png") || fn.equals("down_walk_1.png")) {
                    p.tops.put(fn, topOf(pm));    // altura do desenho, da base ao 1º pixel opaco
                }
            }

            // 2) ordena por altura (maior primeiro); empate pelo nome
            final int n = pms.size();
            final Integer[] ord = new Integer[n];
            for (int i = 0; i < n; i++) ord[i] = i;
            // The tie-break by name keeps the order fully deterministic. A rebuilt page only
            // matches the original if equal heights sort the same way every time.
            Arrays.sort(ord, (a, b) -> {
                int c = Integer.compare(pms.get(b).getHeight(), pms.get(a).getHeight());
                if (c != 0) return c;
                return names.get(a).compareTo(names.get(b));
            });

            // 3) largura da página: potência de 2 (64..MAX) com lado² ≥ área total
            //    (com padding) E ≥ a maior largura (com a margem dos dois lados)
            long area = 0; int maxW = 0;
            // Area counts one PAD per side because neighbours share the gap between them. maxW
            // counts both margins, since a lone sprite still needs PAD on the left and right.
            // Example: ten 32x32 sprites give area 10*34*34 = 11560 and maxW 36, so PW = 128 (64²
            // = 4096 is too small, 128² = 16384 is enough).
            for (Pixmap pm : pms) { area += (long) (pm.getWidth() + PAD) * (pm.getHeight() + PAD); maxW = Math.max(maxW, pm.getWidth() + 2 * PAD); }
            int PW;
            // If the area exceeds MAX², PW stops at MAX and the rest spills onto extra pages in
            // step 4.
            for (PW = 64; PW < MAX; PW *= 2) {
                if ((long) PW * PW >= area && PW >= maxW) break;
            }

            // 4) prateleiras: linha cheia → próxima; altura estoura MAX → página nova
            int[][] slots = new int[n][];                   // {página, x, y} por sprite
            List<Integer> pageHeights = new ArrayList<>();  // altura usada de cada página
            int y = PAD, x = PAD, rowH = 0, pg = 0;
            for (int i : ord) {
                int w = pms.get(i).getWidth(), h = pms.get(i).getHeight();
                // The row is full, so start a new shelf below the tallest sprite of the current
                // one.
                if (x + w + PAD > PW) { y += rowH + PAD; rowH = 0; x = PAD; }
                // Here y already points past the last finished row plus PAD, so it is the used
                // height of the page being closed.
                if (y + h + PAD > MAX) { pageHeights.add(y); pg++; rowH = 0; y = PAD; x = PAD; }
                slots[i] = new int[]{pg, x, y};
                x += w + PAD;
                rowH = Math.max(rowH, h);
            }
            // The last page still has its open row, so that row's height and the bottom PAD are
            // added.
            pageHeights.add(y + rowH + PAD);

            // 5) páginas (só a pedida, se onlyPage ≥ 0): altura = potência de 2 ≥ a usada, até MAX
            for (int q = 0; q <= pg; q++) {
                // The layout is always computed for every page, so slots and rects match the full
                // build. Only the requested page gets a Pixmap; PageData.prepare relies on this to
                // rebuild a single page.
                if (onlyPage >= 0 && q != onlyPage) { p.pages.add(null); continue; }
                int hh = 64;
                while (hh < pageHeights.get(q)) hh *= 2;
                // Example: a used height of 300 gives a 512 px page.
                Pixmap page = new Pixmap(PW, Math.min(MAX, hh), Pixmap.Format.RGBA8888);
                // With Blending.None, drawPixmap overwrites pixels instead of compositing.
                // Transparent pixels and the cloned edges therefore land exactly as in the source.
                page.setBlending(Pixmap.Blending.None);   // copia os RGBA como veio (inclusive alpha 0)
                page.setColor(0, 0, 0, 0);
                page.fill();
                p.pages.add(page);
            }

            // 6) regiões + cópia nas páginas montadas
            for (int i = 0; i < n; i++) {
                int[] r = slots[i];
                Pixmap src = pms.get(i);
                p.rects.put(names.get(i), new int[]{r[0], r[1], r[2],
                        src.getWidth(), src.getHeight()});
                Pixmap page = p.pages.get(r[0]);
                if (page != null) blitWithEdges(page, src, r[1], r[2]);
            }
        } finally {
            // This also runs on the early return from step 1, so no opened source leaks.
            for (Pixmap q : pms) q.dispose();            // as fontes não sobem à GPU
        }
        return p;
    }

    /** Copia o sprite e clona a borda de 1 px em volta (linhas, colunas e quinas). */
    static void blitWithEdges(Pixmap pg, Pixmap pm, int dx, int dy) {
        int w = pm.getWidth(), h = pm.getHeight();
        pg.drawPixmap(pm, 0, 0, w, h, dx, dy, w, h);                  // corpo
        // Cloning the outer rows, columns and corners into the PAD gap makes sampling right at the
        // region's edge read the sprite's own edge colours. It never reads a neighbour's pixels or
        // the transparent background.
        pg.drawPixmap(pm, 0, 0, w, 1, dx, dy - 1, w, 1);              // topo = linha de cima
        pg.drawPixmap(pm, 0, h - 1, w, 1, dx, dy + h, w, 1);          // base = linha de baixo
        pg.drawPixmap(pm, 0, 0, 1, h, dx - 1, dy, 1, h);              // esquerda = 1ª coluna
        pg.drawPixmap(pm, w - 1, 0, 1, h, dx + w, dy, 1, h);          // direita = última coluna
        pg.drawPixel(dx - 1, dy - 1, pm.getPixel(0, 0));              // quinas
        pg.drawPixel(dx + w, dy - 1, pm.getPixel(w - 1, 0));
        pg.drawPixel(dx - 1, dy + h, pm.getPixel(0, h - 1));
        pg.drawPixel(dx + w, dy + h, pm.getPixel(w - 1, h - 1));
    }

    /** Altura do desenho: da base até a 1ª linha (de cima pra baixo) com pixel de alpha > 0. 24 se for todo transparente. */
    static int topOf(Pixmap pm) {
        int w = pm.getWidth(), h = pm.getHeight();
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                if ((pm.getPixel(x, y) & 0xff) > 0) return h - y;
        return 24;
    }

    /**
     * Catálogo de uma pasta: nome do arquivo → região numa das páginas
     * (Textures) da folha.
     */
    public static final class Sheet {
        final Texture[] pages;
        public TextureRegion region(String name) { return regions.get(name); }
        /** Altura do desenho de uma região (ver topOf) — ou -1 se não catalogada. */
        public int top(String name) { Integer v = tops.get(name); return v == null ? -1 : v; }
        /** true se a região pertence a uma das páginas desta folha. */
        public boolean owns(TextureRegion r) {
            if (r == null) return false;
            for (Texture t : pages) if (r.getTexture() == t) return true;
            return false;
        }
        /** Nº de PÁGINAS = nº de Textures GL que esta folha ocupa. */
        public int pageCount() { return pages.length; }

        final Map<String, TextureRegion> regions = new HashMap<>();
        final Map<String, Integer> tops;
        Sheet(Texture[] t, Map<String, Integer> tp) { pages = t; tops = tp; }
    }

    /** Layout de uma pasta antes de subir à GPU (pode ter só uma página montada — ver pack). */
    static final class Packed {
        final List<Pixmap> pages = new ArrayList<>();    // Pixmap na CPU (página não pedida fica null)
        final Map<String, int[]> rects = new HashMap<>(); // nome → [página, x, y, w, h]
        final Map<String, Integer> tops = new HashMap<>();// nome → altura do desenho (topOf)
        void dispose() { for (Pixmap p : pages) if (p != null) p.dispose(); pages.clear(); }
    }

    /**
     * TextureData de UMA página: se o Pixmap já foi consumido, o prepare()
     * remonta só a página {@code index}.
     */
    static final class PageData implements com.badlogic.gdx.graphics.TextureData {
        private final String dir;
        private final int index;
        private Pixmap pm;              // null depois do consumePixmap(), até o prepare()
        /**
         * Size is kept separately because pm is null between consumePixmap and prepare.
         */
        private final int w, h;

        PageData(String dir, int index, Pixmap preMontado) {
            this.dir = dir;
            this.index = index;
            this.pm = preMontado;
            this.w = preMontado.getWidth();
            this.h = preMontado.getHeight();
        }

        @Override public com.badlogic.gdx.graphics.TextureData.TextureDataType getType() {
            return com.badlogic.gdx.graphics.TextureData.TextureDataType.Pixmap;
        }
        @Override public boolean isPrepared() { return pm != null; }
        @Override public void prepare() {
            // The first upload reuses the Pixmap built in the background, so packing is not
            // repeated.
            if (pm != null) return;
            Packed p = pack(dir, index);
            // If the folder's files changed since the first build, the rebuild may yield fewer
            // pages or no sheet. That is reported as an error rather than uploading a mismatched
            // page.
            if (p == null || index >= p.pages.size() || p.pages.get(index) == null) {
                if (p != null) p.dispose();
                throw new com.badlogic.gdx.utils.GdxRuntimeException(
                        "[ATLAS] Não deu para remontar a página " + index + " de " + dir);
            }
            pm = p.pages.get(index);
            // Detaching the page hands ownership to this PageData and then to the Texture.
            p.pages.set(index, null);
        }
        @Override public Pixmap consumePixmap() { Pixmap x = pm; pm = null; return x; }
        @Override public boolean disposePixmap() { return true; }
        @Override public void consumeCustomData(int target) {
            throw new com.badlogic.gdx.utils.GdxRuntimeException("PageData não usa dados próprios");
        }
        @Override public int getWidth() { return w; }
        @Override public int getHeight() { return h; }
        @Override public Pixmap.Format getFormat() { return Pixmap.Format.RGBA8888; }
        /**
         * Because the data is managed, libGDX reloads it after a GL context loss. prepare then
         * rebuilds this page from disk, since its Pixmap was disposed after the first upload.
         */
        @Override public boolean isManaged() { return true; }              // re-upload após restore da GPU (re-monta a página)
        @Override public boolean useMipMaps() { return false; }
    }
}
