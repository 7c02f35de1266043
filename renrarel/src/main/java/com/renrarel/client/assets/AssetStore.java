/*
 * Keeps a static map from normalized asset paths to slices, which are byte ranges of a shared
 * buffer (possibly gzip-compressed) or files extracted to disk, along with every parent directory
 * of those paths; put and putDisk fill both. file() is the single lookup: a local folder chosen by
 * useLocalDir wins while memory mode is off, then a still-existing extracted file, then a
 * MemoryFileHandle for any known file or directory, then the internal package. After useMemory
 * switches memory mode on and resets AssetIndex, non-boot paths missing from the map get a
 * MemoryFileHandle instead of the internal package. On Android, audioFile and
 * prepareAudioInBackground copy in-memory sounds into the app folder, using per-path locks and a
 * SHA-256 sidecar file.
 */
package com.renrarel.client.assets;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.renrarel.client.AppDirs;
import com.renrarel.client.BuildInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

/**
 * Mapa dos arquivos de assets carregados de uma vez (em memória ou extraídos em
 * disco) e ponto de acesso a eles, com a pasta local como alternativa.
 */
public final class AssetStore {

    /**
     * One stored file: either the range off..off+len of buf, gunzipped on open when gz is set, or
     * the disk file when file is non-null; size is the uncompressed length that length() reports.
     */
    static final class Slice {
        final byte[] buf;
        final int off;
        final int len;
        final boolean gz;       /* buf traz gzip -> descompacta */
        final long size;        /* tamanho já descompactado */
        final File file;        /* conteúdo no disco: file() entrega o caminho real ao libGDX */

        /**
         * This form leaves file null, so open() and file() use the buffer.
         */
        Slice(byte[] buf, int off, int len, boolean gz, long size) {
            this(buf, off, len, gz, size, null);
        }

        Slice(byte[] buf, int off, int len, boolean gz, long size, File file) {
            this.buf = buf;
            this.off = off;
            this.len = len;
            this.gz = gz;
            this.size = size;
            this.file = file;
        }
    }

    /**
     * files is keyed by norm(path); dirs holds "" plus every slash-separated prefix of every key,
     * so directories with no entry of their own still resolve in isDir and file().
     */
    private static final Map<String, Slice> files = new ConcurrentHashMap<>();
    private static final Set<String> dirs = ConcurrentHashMap.newKeySet();
    private static volatile boolean memory;

    /* Pasta local de assets achada por useLocalDir(); null = nenhuma (ou o próprio
     * diretório de trabalho). Só vale enquanto o store não está em memória. */
    private static volatile com.badlogic.gdx.files.FileHandle localDir;

    private AssetStore() {
    }

    /**
     * Builds the key form used by the maps: backslashes become slashes, leading slashes, one
     * leading "assets/" and trailing slashes are removed, and only when ".." or "./" occurs are
     * segments resolved on a stack, with ".." dropping the last segment but never going above the
     * root. Example: "\assets\items\..\mobs\a.png" becomes "items/../mobs/a.png" and then
     * "mobs/a.png"; null gives "".
     */
    public static String norm(String name) {
        if (name == null) return "";
        String path = name.replace('\\', '/');
        while (path.startsWith("/")) path = path.substring(1);
        if (path.startsWith("assets/")) path = path.substring(7);
        while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        if (path.contains("..") || path.contains("./")) {
            java.util.ArrayDeque<String> stack = new java.util.ArrayDeque<>();
            for (String part : path.split("/")) {
                if (part.isEmpty() || part.equals(".")) continue;
                if (part.equals("..")) {
                    if (!stack.isEmpty()) stack.removeLast();
                } else {
                    stack.addLast(part);
                }
            }
            path = String.join("/", stack);
        }
        return path;
    }

    static void put(String path, Slice slice) {
        String k = norm(path);
        files.put(k, slice);
        dirs.add("");
        // Registers each prefix before a slash, so "items/x/a.png" adds "items" and "items/x".
        int i = k.indexOf('/');
        while (i >= 0) {
            dirs.add(k.substring(0, i));
            i = k.indexOf('/', i + 1);
        }
    }

    static void putDisk(String path, File file, long size) {
        String k = norm(path);
        // Disk entries carry no buffer: open() and file() go through file, and size keeps the full
        // long length.
        files.put(k, new Slice(null, 0, (int) size, false, size, file));
        dirs.add("");
        int i = k.indexOf('/');
        while (i >= 0) {
            dirs.add(k.substring(0, i));
            i = k.indexOf('/', i + 1);
        }
    }

    /**
     * Resetting AssetIndex makes its next query rebuild the directory index from paths() instead
     * of keeping an earlier choice of the local folder.
     */
    public static void useMemory() {
        memory = true;
        AssetIndex.reset();
    }

    /**
     * Returns the map's live key view, so callers see later put calls.
     */
    static java.util.Set<String> paths() {
        return files.keySet();
    }

    public static boolean inMemory() {
        return memory;
    }

    /**
     * has, isDir and length expect a key already passed through norm; an unknown path gives false
     * or length 0.
     */
    static boolean has(String path) {
        return files.containsKey(path);
    }

    static boolean isDir(String path) {
        return dirs.contains(path);
    }

    static long length(String path) {
        Slice slice = files.get(path);
        return slice == null ? 0 : slice.size;
    }

    /**
     * Disk entries open as a FileInputStream; in-memory ones wrap the buffer range, adding a gzip
     * decoder with a 64 KiB buffer when gz is set; unknown keys throw FileNotFoundException.
     */
    static InputStream open(String path) throws IOException {
        Slice slice = files.get(path);
        if (slice == null) throw new FileNotFoundException(path);
        if (slice.file != null) return new FileInputStream(slice.file);
        ByteArrayInputStream stream = new ByteArrayInputStream(slice.buf, slice.off, slice.len);
        if (slice.gz) return new GZIPInputStream(stream, 65536);
        return stream;
    }

    /**
     * Cuts each key under the prefix at its next slash to get immediate children: for dir "items",
     * the keys "items/a.png" and "items/x/b.png" give "items/a.png" and "items/x". The
     * LinkedHashSet removes duplicates and keeps the order in which they were found, and an empty
     * dir means the root.
     */
    static List<String> children(String dir) {
        String prefix = dir.isEmpty() ? "" : dir + "/";
        java.util.LinkedHashSet<String> out = new java.util.LinkedHashSet<>();
        for (String path : files.keySet()) {
            if (!path.startsWith(prefix)) continue;
            String rest = path.substring(prefix.length());
            int slash = rest.indexOf('/');
            out.add(prefix + (slash >= 0 ? rest.substring(0, slash) : rest));
        }
        return new ArrayList<>(out);
    }


    /* Arquivos do boot (login, config, ícones, fonte): fora do store, vêm do
     * pacote interno mesmo com o store em memória. */
    private static final String[] BOOT_DIRS = {};
    /**
     * isBoot matches exact normalized paths here, and with BOOT_DIRS empty only this set can
     * match.
     */
    private static final Set<String> BOOT_FILES = Set.of(
            "server_config.json", "fonts/Exo2-SemiBold.ttf",
            "fonts/Exo2-OFL.txt", "ui/icon.png", "ui/icon-16.png", "ui/icon-32.png",
            "ui/icon-64.png", "ui/image-login.png", "ui/login-logo.png",
            "ui/login/loading-fog.png", "ui/login/loading-sky.png",
            "ui/login/loading-motion.png");

    public static boolean isBoot(String path) {
        if (BOOT_FILES.contains(path)) return true;
        for (String bootDir : BOOT_DIRS) if (path.startsWith(bootDir)) return true;
        return false;
    }

    /* Só em build de desenvolvimento com -Dravion.localAssets: caminho fora do
     * store cai no pacote interno em vez de ficar ausente. */
    private static final boolean DEV = BuildInfo.isDev();
    /**
     * Boolean.getBoolean is true only when the property is set to "true", and it is also required
     * to be a dev build.
     */
    private static final boolean LOCAL_FALLBACK =
            DEV && Boolean.getBoolean("ravion.localAssets");
    /**
     * Each missing path is printed at most once, and printing stops after 500 distinct paths even
     * though the set keeps growing.
     */
    private static final Set<String> missingLogged = ConcurrentHashMap.newKeySet();

    /* Limite de caminhos ausentes registrados no log. */
    private static final int MISSING_LOG_LIMIT = 500;

    /* Perfil local: procura assets/maps/Map.tmx a partir do diretório de trabalho
     * e passa a servir os arquivos dessa pasta. */
    public static void useLocalDir() {
        // Bases are tried in this order, and the first one holding maps/Map.tmx wins.
        for (String base : new String[]{"", "assets/", "../assets/", "../../assets/"}) {
            if (Gdx.files.local(base + "maps/Map.tmx").exists()) {
                // The working directory itself leaves localDir null, so file() skips the local
                // branch; other bases lose their trailing slash to become a folder handle.
                localDir = base.isEmpty() ? null : Gdx.files.local(base.substring(0, base.length() - 1));
                System.out.println("[ASSETS] Pasta local: " + (localDir == null
                        ? Gdx.files.local("").file().getAbsolutePath()
                        : localDir.file().getAbsolutePath()));
                return;
            }
        }
        // When nothing is found, localDir keeps whatever value it had.
        System.err.println("[ASSETS] Perfil local: não achei assets/maps/Map.tmx a partir de "
                + Gdx.files.local("").file().getAbsolutePath());
    }

    /* Ponto único de acesso a arquivos de assets: pasta local, arquivo extraído em
     * disco, store em memória ou pacote interno. Com o store em memória, caminho
     * que não está nele (e não é de boot) vira um handle ausente. */
    public static com.badlogic.gdx.files.FileHandle file(String path) {
        // Reading the volatile once makes the check and the use see the same folder.
        com.badlogic.gdx.files.FileHandle dir = localDir;
        // The local folder applies only outside memory mode; once useMemory runs, it is ignored.
        if (dir != null && path != null && !memory)
            return dir.child(norm(path));
        if (path == null) {
            // A null path goes to the internal package without normalizing.
            return com.badlogic.gdx.Gdx.files.internal(path);
        }
        String norm = norm(path);
        Slice slice = files.get(norm);
        // An extracted file is served by absolute path only while it exists on disk; otherwise the
        // entry falls through to a MemoryFileHandle.
        if (slice != null && slice.file != null && slice.file.exists())
            return com.badlogic.gdx.Gdx.files.absolute(slice.file.getAbsolutePath());
        if (files.containsKey(norm) || dirs.contains(norm))
            return new MemoryFileHandle(norm);
        // In memory mode, without the dev fallback, a non-boot path absent from the map gets a
        // MemoryFileHandle instead of reaching the internal package.
        if (memory && !LOCAL_FALLBACK && !isBoot(norm)) {
            if (missingLogged.add(norm) && missingLogged.size() <= MISSING_LOG_LIMIT)
                System.err.println("[ASSETS] Fora do CDN (não está no manifest): " + norm);
            return new MemoryFileHandle(norm);
        }
        // Outside memory mode, with the dev fallback, or for boot files, the original
        // un-normalized path is used.
        return com.badlogic.gdx.Gdx.files.internal(path);
    }

    private static volatile boolean audioPrepStarted;

    private static final Map<String, Object> audioLocks = new ConcurrentHashMap<>();
    private static final Set<String> audioWritten = ConcurrentHashMap.newKeySet();

    /* No Android, som do store em memória é copiado para a pasta do app e tocado de lá. */
    public static com.badlogic.gdx.files.FileHandle audioFile(String name) {
        com.badlogic.gdx.files.FileHandle h = file(name);
        com.badlogic.gdx.Application app = com.badlogic.gdx.Gdx.app;
        final com.badlogic.gdx.Application.ApplicationType android =
                com.badlogic.gdx.Application.ApplicationType.Android;
        // Any other handle, including absolute handles to extracted files, is returned unchanged,
        // and so is everything on non-Android platforms.
        if (app == null || app.getType() != android
                || !(h instanceof MemoryFileHandle) || !h.exists())
            return h;
        final String path = norm(name);
        // The copy lives at AppDirs.root()/audio/<normalized path>.
        File target = new File(new File(AppDirs.root(), "audio"), path);
        final FileHandle copy = Gdx.files.absolute(target.getPath());
        // This lock-free path covers sounds already written in this process whose copy is still on
        // disk.
        if (audioWritten.contains(path) && copy.exists())
            return copy;
        // The per-path lock keeps the background thread and a caller from writing the same copy
        // together; the check repeats because another thread may have finished while this one
        // waited.
        synchronized (audioLock(path)) {
            if (audioWritten.contains(path) && copy.exists())
                return copy;
            return writeAudio(h, path, target, copy);
        }
    }

    /**
     * One lock object per normalized path, created on first request and kept in the map.
     */
    private static Object audioLock(String base) {
        return audioLocks.computeIfAbsent(base, k -> new Object());
    }

    /**
     * Once the flag is set, later calls return at once; the method selects .ogg, .mp3 and .wav
     * keys (case-insensitive) that are not already extracted to disk and copies them on a
     * low-priority daemon thread through audioFile, which takes the same per-path locks.
     */
    public static void prepareAudioInBackground() {
        com.badlogic.gdx.Application app = com.badlogic.gdx.Gdx.app;
        if (audioPrepStarted || app == null
                || app.getType() != com.badlogic.gdx.Application.ApplicationType.Android)
            return;
        audioPrepStarted = true;
        List<String> paths = new ArrayList<>();
        for (String path : files.keySet()) {
            Slice slice = files.get(path);
            if (slice != null && slice.file != null && slice.file.exists())
                continue;
            String ext = path.toLowerCase(java.util.Locale.ROOT);
            if (ext.endsWith(".ogg") || ext.endsWith(".mp3") || ext.endsWith(".wav"))
                paths.add(path);
        }
        if (paths.isEmpty())
            return;
        Thread t = new Thread(() -> {
            long start = System.currentTimeMillis();
            for (String p : paths) {
                // A failure on one sound is logged, and the loop moves on to the next.
                try {
                    audioFile(p);
                } catch (Throwable e) {
                    System.err.println("[ASSETS] Som " + p + " não preparado em segundo plano: " + e);
                }
            }
            System.out.println("[ASSETS] " + paths.size() + " sons prontos na pasta do app em "
                    + (System.currentTimeMillis() - start) + " ms");
        }, "audio-prepare");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /* Grava a cópia (via .part) só se falta ou se o SHA-256 guardado não confere. */
    private static FileHandle writeAudio(FileHandle source, String path, File target, FileHandle copy) {
        try {
            byte[] data = source.readBytes();
            String hash = sha256(data);
            FileHandle hashFile = Gdx.files.absolute(target.getPath() + ".sha256");
            if (!copy.exists() || !hashFile.exists()
                    || !hash.equals(hashFile.readString("UTF-8").trim())) {
                FileHandle part = Gdx.files.absolute(target.getPath() + ".part");
                part.writeBytes(data, false);
                part.moveTo(copy);
                hashFile.writeString(hash, false, "UTF-8");
            }
            audioWritten.add(path);
            return copy;
        } catch (RuntimeException e) {
            System.err.println("[ASSETS] Não deu para gravar o som " + path
                    + " na pasta do app: " + e.getMessage());
            return source;
        }
    }

    /**
     * Produces 64 lowercase hex characters, high nibble first; byte 0xA3 becomes "a3" because the
     * mask strips the sign bits from the shift.
     */
    private static String sha256(byte[] data) {
        try {
            java.security.MessageDigest sha = java.security.MessageDigest.getInstance("SHA-256");
            byte[] out = sha.digest(data);
            StringBuilder s = new StringBuilder(64);
            for (byte b : out) {
                s.append(Character.forDigit((b >> 4) & 15, 16));
                s.append(Character.forDigit(b & 15, 16));
            }
            return s.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Deletes AppDirs.root()/assets recursively; sorting the walk in reverse puts children before
     * their folders, so each folder is empty when deleted, and any error leaves the rest in place.
     */
    public static void deleteOldDiskCache() {
        java.io.File old = new java.io.File(AppDirs.root(), "assets");
        if (!old.exists())
            return;
        try (java.util.stream.Stream<java.nio.file.Path> stream = java.nio.file.Files.walk(old.toPath())) {
            stream.sorted(java.util.Comparator.reverseOrder())
                    .forEach(p -> p.toFile().delete());    /* filhos antes das pastas */
        } catch (Exception e) {
            /* melhor esforço: o que não apagar fica */
        }
    }
}
