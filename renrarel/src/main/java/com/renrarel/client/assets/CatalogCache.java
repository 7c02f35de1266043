/*
 * Caches catalog lists on disk as Kryo files named <name>-<hash>.bin in AppDirs.root()/catalog,
 * with <name>.latest holding the last saved hash. save writes through a .part file, updates the
 * marker and prunes to the three most recently touched copies. load checks the hash format and
 * every element's type, touches the file so pruning keeps it, and deletes copies it cannot read.
 * Disk and Kryo work runs in synchronized static methods that share one lazily created Kryo, while
 * async runs tasks on one daemon thread.
 */
package com.renrarel.client.assets;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.renrarel.client.AppDirs;
import com.renrarel.shared.net.CatalogHash;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Cópias em disco dos catálogos, endereçadas pelo hash do conteúdo.
 */
public final class CatalogCache
{

    /**
     * A single thread runs queued tasks one at a time in submission order, and being a daemon it
     * does not hold the JVM open.
     */
    private static final java.util.concurrent.ExecutorService IO =
            java.util.concurrent.Executors.newSingleThreadExecutor(role -> {
                Thread t = new Thread(role, "catalog-cache");
                t.setDaemon(true);
                return t;
            });

    public static void async(Runnable task) {
        // Any Throwable from the task is caught and printed here.
        IO.execute(() -> {
            try {
                task.run();
            } catch (Throwable e) {
                System.out.println("[CATALOGO] " + e);
            }
        });
    }


    private static final int KEEP = 3;
    /**
     * Exactly 32 lowercase hex characters; any other hash is rejected before it becomes part of a
     * file name.
     */
    private static final java.util.regex.Pattern HASH =
            java.util.regex.Pattern.compile("[0-9a-f]{32}");

    private static Kryo kryo;

    private CatalogCache() {
    }

    /* Kryo criado sob demanda; só é usado dentro dos métodos sincronizados. */
    private static Kryo kryo() {
        if (kryo == null) {
            kryo = CatalogHash.newKryo();
        }
        return kryo;
    }

    private static File dir() {
        return new File(AppDirs.root(), "catalog");
    }

    /**
     * For example, name "items" with hash h maps to catalog/items-h.bin.
     */
    private static File file(String name, String hash) {
        return new File(dir(), name + "-" + hash + ".bin");
    }

    /**
     * Lê do disco a cópia do catálogo endereçada por este hash; null se não há ou
     * se está ilegível (aí é apagada).
     */
    public static synchronized <T> ArrayList<T> load(String name, String hash, Class<T> type) {
        if (hash == null || !HASH.matcher(hash).matches()) {
            return null;
        }
        File cache = file(name, hash);
        if (!cache.isFile()) {
            return null;
        }
        try (Input in = new Input(new FileInputStream(cache), 65536)) {
            Object obj = kryo().readClassAndObject(in);
            // The container and every element are checked before the unchecked cast, so a wrong
            // type fails here instead of where the list is used.
            if (!(obj instanceof ArrayList)) {
                throw new IllegalStateException("formato inesperado");
            }
            ArrayList<?> list = (ArrayList<?>) obj;
            for (Object o : list) {
                if (!type.isInstance(o)) {
                    throw new IllegalStateException("entrada inesperada");
                }
            }
            // Refreshing the modification time marks this copy as recently used, so prune keeps
            // it.
            cache.setLastModified(System.currentTimeMillis());
            return (ArrayList<T>) list;
        } catch (Throwable e) {
            /* Arquivo ilegível: apaga a cópia */
            System.out.println("[CATALOGO] Cópia de " + name + " ilegível, baixando de novo: " + e);
            // Any failure, Kryo errors included, deletes the copy, so later loads return null
            // until save writes it again.
            cache.delete();
            return null;
        }
    }

    /**
     * Descompacta o catálogo recebido em bytes; null se estiver ilegível.
     */
    public static synchronized <T> ArrayList<T> unpack(byte[] data, Class<T> type) {
        try {
            // Only the bytes in hand are decoded, with the same element check; nothing is written
            // to disk.
            ArrayList<?> list = CatalogHash.unpack(kryo(), data);
            for (Object o : list) {
                if (!type.isInstance(o)) {
                    throw new IllegalStateException("entrada inesperada");
                }
            }
            return (ArrayList<T>) list;
        } catch (Throwable e) {
            System.out.println("[CATALOGO] Catálogo recebido ilegível: " + e);
            return null;
        }
    }

    /**
     * Grava a cópia do catálogo no disco (via .part), marca o hash como o mais
     * recente e apara as cópias mais antigas.
     */
    public static synchronized void save(String name, String hash, List<?> list) {
        if (hash == null || !HASH.matcher(hash).matches()) {
            return;
        }
        File dir = dir();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return;
        }
        File cache = file(name, hash);
        File tmp = new File(dir, cache.getName() + ".part");
        try {
            try (Output out = new Output(new FileOutputStream(tmp), 65536)) {
                // Copying into a fresh ArrayList makes the stored class ArrayList, which load
                // requires.
                kryo().writeClassAndObject(out, new ArrayList<>(list));
            }
            // The old copy is deleted first because File.renameTo can fail when the target exists.
            if (cache.exists()) {
                cache.delete();
            }
            if (!tmp.renameTo(cache)) {
                throw new IllegalStateException("rename");
            }
            // The marker is written only after the rename succeeds, so it names a complete copy.
            Files.write(new File(dir, name + ".latest").toPath(), hash.getBytes(StandardCharsets.UTF_8));
        } catch (Throwable e) {
            System.out.println("[CATALOGO] Não deu para guardar " + name + ": " + e);
            // On failure only the .part file is removed; the marker and pruning are skipped.
            tmp.delete();
            return;
        }
        prune(dir, name);
    }

    /**
     * Último hash guardado no disco (.latest), só se a cópia correspondente existe.
     */
    public static synchronized String latest(String name) {
        // Returns the hash only if it has the right format and its .bin file exists; any read
        // error gives null.
        try {
            File mark = new File(dir(), name + ".latest");
            if (!mark.isFile()) {
                return null;
            }
            String hash = new String(
                    java.nio.file.Files.readAllBytes(mark.toPath()), StandardCharsets.UTF_8)
                    .trim();
            return (HASH.matcher(hash).matches() && file(name, hash).isFile()) ? hash : null;
        } catch (Throwable e) {
            /* Marcador ilegível: sem cópia local */
            return null;
        }
    }

    /** Mantém só as KEEP cópias usadas mais recentemente. */
    private static void prune(File dir, String name) {
        // Sorts matching copies by modification time, newest first, and deletes all after the
        // first KEEP; with five copies, the two oldest go.
        File[] found = dir.listFiles((d, n) -> n.startsWith(name + "-") && n.endsWith(".bin"));
        if (found == null || found.length <= KEEP) {
            return;
        }
        Arrays.sort(found, Comparator.comparingLong(File::lastModified).reversed());
        for (int i = KEEP; i < found.length; i++) {
            found[i].delete();
        }
    }
}
