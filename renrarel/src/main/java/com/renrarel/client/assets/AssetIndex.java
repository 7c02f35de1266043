package com.renrarel.client.assets;

import java.io.File;

/**
 * Índice de pastas e de quadros de animação dos assets: montado a partir do store
 * em memória ou, sem ele, da pasta local com items/ e mobs/.
 */
public final class AssetIndex {

    /**
     * Reading the property once makes the flag fixed for the whole run, and any value, even an
     * empty one, turns it on.
     */
    public static final boolean DEBUG = System.getProperty("ravion.debugAssets") != null;

    /** "item_3.png" -> grupo "item_" + quadro 3. */
    private static final java.util.regex.Pattern FRAME =
            java.util.regex.Pattern.compile("^(.*_)(\\d+)\\.png$");

    private static final java.util.Map<String, java.util.Set<String>> dirs =
            new java.util.concurrent.ConcurrentHashMap<>();
    private static final java.util.Map<String, Integer> frames =
            new java.util.concurrent.ConcurrentHashMap<>();
    private static final java.util.Set<String> counted = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * The double-checked read in mode() relies on this being volatile. reset() puts it back to -1
     * so the next call decides again.
     */
    private static volatile int mode = -1;    /* -1 = ainda não decidido, 0 = sem índice, 1 = store em memória, 2 = pasta local */
    private static volatile java.io.File localRoot;

    private AssetIndex() {
    }

    public static synchronized void reset() {
        dirs.clear();
        frames.clear();
        counted.clear();
        mode = -1;
    }

    /**
     * The index is decided once, under the class lock. In mode 1 it is a snapshot of
     * AssetStore.paths() taken on the first call after reset(), so files put after that are not
     * listed.
     */
    private static int mode() {
        if (mode >= 0) return mode;
        synchronized (AssetIndex.class) {
            if (mode >= 0) return mode;
            if (AssetStore.inMemory()) {
                /* O store em memória já tem a lista inteira: o índice nasce dela. */
                java.util.Map<String, java.util.Set<String>> built = new java.util.HashMap<>();
                for (String path : AssetStore.paths()) {
                    int slash = path.lastIndexOf('/');
                    String dir = slash < 0 ? "" : path.substring(0, slash);
                    built.computeIfAbsent(dir, k -> new java.util.HashSet<>())
                            .add(path.substring(slash + 1));
                }
                // The index is filled before mode is set to 1, so a reader that sees mode 1 also
                // sees the full index.
                dirs.putAll(built);
                System.out.println("[ASSETS] Índice com " + AssetStore.paths().size()
                        + " arquivos (sem procurar um por um).");
                mode = 1;
            } else {
                localRoot = localRoot();
                mode = localRoot != null ? 2 : 0;
            }
            return mode;
        }
    }

    /** Pasta local com items/ e mobs/, no diretório atual ou em assets/; null se não houver. */
    static File localRoot() {
        File cwd = new File(".");
        // The working directory is checked first, so it wins over assets/ when both have items/
        // and mobs/.
        if (new File(cwd, "items").isDirectory() && new File(cwd, "mobs").isDirectory()) return cwd;
        File assets = new File("assets");
        if (new File(assets, "items").isDirectory() && new File(assets, "mobs").isDirectory()) {
            return assets;
        }
        return null;
    }

    /** Nomes dentro da pasta; conjunto vazio se não há. */
    private static java.util.Set<String> dir(String d) {
        java.util.Set<String> names = dirs.get(d);
        // In mode 2 each folder is listed on first use and cached, even when empty or missing. In
        // mode 1 a folder not in the snapshot is simply empty.
        if (names == null && mode == 2) {
            String[] list = new java.io.File(localRoot, d).list();
            names = list == null ? java.util.Collections.emptySet() : new java.util.HashSet<>(java.util.Arrays.asList(list));
            dirs.put(d, names);
            return names;
        }
        return names == null ? java.util.Collections.emptySet() : names;
    }

    /** Conteúdo da pasta pelo índice; null quando não há índice (aí pergunta ao store). */
    public static java.util.Set<String> list(String dirPath) {
        if (mode() == 0) return null;
        return dir(AssetStore.norm(dirPath));
    }

    /** Este caminho existe? Consulta o índice de pastas. */
    public static boolean exists(String path) {
        if (mode() == 0) return AssetStore.file(path).exists();
        String p = AssetStore.norm(path);
        int slash = p.lastIndexOf('/');
        return dir(slash < 0 ? "" : p.substring(0, slash)).contains(p.substring(slash + 1));
    }

    /** Quantos quadros de animação seguidos há a partir de {@code from}: "item/x_0.png ... x_3.png" -> 4. */
    public static int frames(String base, int from) {
        String p = AssetStore.norm(base);
        if (mode() == 0) {
            int n = 0;
            while (n < 64 && AssetStore.file(p + (from + n) + ".png").exists()) n++;
            return n;
        }
        int slash = p.lastIndexOf('/');
        String d = slash < 0 ? "" : p.substring(0, slash);
        // Each folder is counted once until reset(). Only from 0 and 1 are precomputed, so any
        // other from returns 0 here.
        if (counted.add(d)) countFrames(d);
        // The base must end in the group prefix, underscore included. For example
        // frames("items/sword_", 0) looks up "items/sword_@0".
        Integer n = frames.get(p + "@" + from);
        return n == null ? 0 : n;
    }

    private static void countFrames(String d) {
        java.util.Map<String, java.util.BitSet> groups = new java.util.HashMap<>();
        String prefix = d.isEmpty() ? "" : d + "/";
        for (String name : dir(d)) {
            java.util.regex.Matcher m = FRAME.matcher(name);
            if (!m.matches()) continue;
            final int idx;
            // Digit runs too long for an int are skipped, and so are indexes above 4096, which
            // keeps the BitSet small.
            try { idx = Integer.parseInt(m.group(2)); } catch (NumberFormatException e) { continue; }
            if (idx > 4096) continue;
            groups.computeIfAbsent(prefix + m.group(1), k -> new java.util.BitSet()).set(idx);
        }
        for (java.util.Map.Entry<String, java.util.BitSet> e : groups.entrySet()) {
            for (int from = 0; from <= 1; from++) {
                int run = 0;
                while (e.getValue().get(from + run)) run++;
                if (run > 0) frames.put(e.getKey() + "@" + from, run);
            }
        }
    }
}
