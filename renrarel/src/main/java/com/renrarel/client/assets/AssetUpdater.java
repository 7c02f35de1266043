/*
 * Fetches a JSON manifest from the base URL and turns each listed pack and loose file into a task
 * on a fixed thread pool. Each task checks its payload against the manifest's SHA-256 before
 * registering it with AssetStore. Bytes come first from an on-disk cache keyed by hash; only a
 * miss or a failed digest triggers an HTTP download, and verified downloads are written back to
 * that cache. Audio packs instead stream their entries into an audio folder and leave .ok/.idx
 * markers, so a later run can register those files without rereading the pack. A MiB-sized
 * semaphore caps concurrent memory, the static LOADED set skips work already done in this process,
 * and stale cache entries are pruned only after a fully successful run.
 */
package com.renrarel.client.assets;

import com.badlogic.gdx.Gdx;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renrarel.client.AppDirs;
import com.renrarel.client.i18n.T;
import com.renrarel.client.net.Http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;

/**
 * Baixa do CDN o manifesto e os packs/arquivos listados nele, confere o
 * SHA-256, registra tudo na AssetStore e mantém um cache em disco.
 * Idempotente: o mesmo path@sha256 já carregado nesta sessão não é baixado
 * de novo, e vários downloads correm em paralelo.
 */
public final class AssetUpdater {
    /**
     * CDN root with trailing slashes removed, so the "/game/..." suffixes appended later never
     * produce a double slash.
     */
    private final String base;
    /** Cache em disco dos .rpak.gz e arquivos baixados (null = desativado). Sobrevive entre aberturas. */
    private final java.io.File cacheDir;

    /**
     * Goes through defaultCacheDir, so the ravion.cache system property can redirect the cache.
     */
    public AssetUpdater(String base) {
        this(base, defaultCacheDir());
    }

    public AssetUpdater(String base, java.io.File cacheDir) {
        this.base = base.replaceAll("/+$", "");
        // If the directory neither exists nor can be created, caching is turned off for this
        // instance by storing null. Every cache helper then returns early, so the run still works
        // but downloads everything.
        if (cacheDir != null && !cacheDir.isDirectory() && !cacheDir.mkdirs()) {
            System.err.println("[ASSETS] Sem cache em disco (não criei " + cacheDir + "): baixa tudo nesta abertura.");
            cacheDir = null;
        }
        this.cacheDir = cacheDir;
    }

    /**
     * A non-blank ravion.cache property wins; otherwise the cache is the "cache" subfolder of
     * AppDirs.root().
     */
    static java.io.File defaultCacheDir() {
        String override = System.getProperty("ravion.cache");
        if (override != null && !override.isBlank()) return new java.io.File(override);
        return new java.io.File(AppDirs.root(), "cache");
    }

    /** Otimista: o hit de cache é validado pelo sha256 logo na sequência. */
    private java.io.File cacheFile(String sha) {
        // Only names of exactly 64 lowercase hex characters map to a file. A manifest hash can
        // therefore never become a path with separators or "..", and a malformed hash just
        // disables caching for that entry.
        if (cacheDir == null || !SHA.matcher(sha).matches()) return null;
        return new java.io.File(cacheDir, sha);
    }

    /**
     * Any read error returns null, which callers treat exactly like a cache miss.
     */
    private byte[] readCache(String sha) {
        java.io.File f = cacheFile(sha);
        if (f == null || !f.isFile()) return null;
        try { return java.nio.file.Files.readAllBytes(f.toPath()); }
        catch (Exception e) { return null; }
    }

    private void writeCache(String sha, byte[] gz) {
        java.io.File f = cacheFile(sha);
        if (f == null) return;
        // Writes to a per-thread ".part" name and then atomically renames it over the final name.
        // A reader never sees a half-written entry, and two threads caching the same hash never
        // share a temp file. The name matches PART, so leftover partials get pruned.
        java.io.File tmp = new java.io.File(cacheDir, sha + "." + Thread.currentThread().getId() + ".part");
        try {
            java.nio.file.Files.write(tmp.toPath(), gz);
            java.nio.file.Files.move(tmp.toPath(), f.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            // On failure the temp file is removed and the error is only logged; callers go on with
            // the in-memory bytes. The substring is safe because a non-null f means sha passed the
            // 64-hex check.
            tmp.delete();
            System.err.println("[ASSETS] Não guardei no cache " + sha.substring(0, 8) + ": " + e.getMessage());
        }
    }

    /**
     * Called whenever a cached entry fails its digest or unpack, so the next attempt falls through
     * to a download.
     */
    private void dropCache(String sha) {
        java.io.File f = cacheFile(sha);
        if (f != null) f.delete();
    }

    /**
     * SHA matches final cache entries; PART matches the temp names built by writeCache, shaped
     * like 64 hex characters, a dot, a thread id and ".part".
     */
    private static final java.util.regex.Pattern SHA = java.util.regex.Pattern.compile("[0-9a-f]{64}");
    private static final java.util.regex.Pattern PART = java.util.regex.Pattern.compile("[0-9a-f]{64}\\.\\d+\\.part");

    /** Apaga do cache o que virou antigo (gerações velhas de packs/arquivos, parciais). */
    private int pruneCache(java.util.Set<String> keep) {
        // keep holds every hash referenced by this run's manifest. Returns how many cache files
        // were deleted; the audio-folder sweep below is not counted.
        if (cacheDir == null) return 0;
        java.io.File[] all = cacheDir.listFiles();
        if (all == null) return 0;

        // Quando o pack de áudio muda, os .ok/.idx da geração antiga
        // (nomes pack.<sha>…) viram lixo: apaga-os junto com os arquivos
        // listados no índice antigo.
        try {
            // Walks the audio folder for stale pack markers. Any failure here is swallowed so the
            // cache sweep that follows still runs.
            java.io.File audioDir = new java.io.File(AppDirs.root(), "audio");
            java.io.File[] lives = audioDir.listFiles();
            // Paths listed by a current index stay on disk even when an old index lists them too.
            java.util.Set<String> inUse = new HashSet<>();
            if (lives != null) for (String sha : keep) {
                java.io.File curIdx = new java.io.File(audioDir, "pack." + sha + ".idx");
                if (!curIdx.isFile()) continue;
                inUse.addAll(JsonParser.parseString(new String(
                        java.nio.file.Files.readAllBytes(curIdx.toPath()), StandardCharsets.UTF_8)).getAsJsonObject().keySet());
            }
            if (lives != null) for (java.io.File live : lives) {
                if (!live.getName().startsWith("pack.")
                        || !(live.getName().endsWith(".ok") || live.getName().endsWith(".idx"))) continue;
                // Substring test: a marker counts as current when any kept hash appears anywhere
                // in its name, as in "pack.<sha>.ok".
                boolean current = false;
                for (String sha : keep) if (live.getName().contains(sha)) { current = true; break; }
                if (current) continue;
                if (live.getName().endsWith(".idx")) {
                    try {
                        // The stale index is a JSON object whose keys are file paths relative to
                        // the audio folder; each listed file is deleted before the marker itself.
                        JsonObject idx = JsonParser.parseString(new String(
                                java.nio.file.Files.readAllBytes(live.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
                        for (String key : idx.keySet()) {
                            java.io.File f = new java.io.File(audioDir, key);
                            // isInside rejects keys such as "../x", so a stale index can never
                            // delete files outside the audio folder.
                            if (!inUse.contains(key) && isInside(audioDir, f) && f.isFile()) f.delete();
                        }
                    } catch (Exception ignored) {}
                }
                // Both stale .ok and .idx markers are deleted; for .idx this happens even if
                // parsing it failed.
                live.delete();
            }
        } catch (Exception ignored) {}

        int removed = 0;
        for (java.io.File f : all) {
            String name = f.getName();
            // Only hash-named entries and partials are candidates, so unrelated files in cacheDir
            // are left alone. A .part name can never equal a kept hash, so partials are always
            // removed.
            if (!SHA.matcher(name).matches() && !PART.matcher(name).matches()) continue;
            if (!f.isFile() || keep.contains(name)) continue;
            if (f.delete()) removed++;
        }
        return removed;
    }

    /** Um resultado para a UI: quantos baixados/do cache/falhos e um resumo legível do erro. */
    public static final class Result {
        /**
         * ok is true only when the pool finished in time, every task reported done and none
         * failed; error is filled only when ok is false.
         */
        public boolean ok;
        public int cached;
        public int downloaded;
        public int failed;
        public String error;
    }

    public interface Listener {
        /**
         * Called once from the calling thread with zeros, then once per finished task from pool
         * worker threads, possibly concurrently. current is the pack or file name of that task, or
         * empty at the start.
         */
        void progress(int filesDone, int filesTotal, long bytesDone, long bytesTotal, String current);
    }

    /** Path do manifesto → URL relativa na CDN (encoda cada segmento, preserva /). */
    static String encode(String relPath) {
        // Encodes each segment on its own so "/" survives. URLEncoder turns spaces into "+" and a
        // literal plus into "%2B", so the replace only touches spaces: "ui/My Font+.png" becomes
        // "ui/My%20Font%2B.png". A leading slash and trailing empty segments are dropped by split
        // and the length check.
        StringBuilder out = new StringBuilder();
        for (String segment : relPath.split("/")) {
            if (out.length() > 0) out.append('/');
            out.append(urlEncode(segment).replace("+", "%20"));
        }
        return out.toString();
    }

    private static String urlEncode(String s) {
        // UTF-8 is always available on the JVM, so the checked exception is rewrapped instead of
        // declared.
        try { return java.net.URLEncoder.encode(s, "UTF-8"); }
        catch (java.io.UnsupportedEncodingException e) { throw new IllegalStateException(e); }
    }

    private byte[] get(String urlPath) throws Exception {
        Http.Response resp = Http.send("GET", urlPath, null, null, 10_000, 120_000, DOWNLOAD_TIMEOUT_S * 1000L, 0);
        // Any non-2xx status becomes an exception carrying the status and URL, which the task's
        // catch records as a failure.
        if (resp.status / 100 != 2) throw new IllegalStateException("HTTP " + resp.status + " em " + urlPath);
        return resp.body;
    }

    /**
     * Converted to milliseconds for both Http.send and Http.download.
     */
    private static final long DOWNLOAD_TIMEOUT_S = 180;
    /**
     * Static, so it is shared by every AssetUpdater in the process; keys look like "name@sha256".
     * A changed manifest hash yields a new key, so updated content is still loaded.
     */
    private static final java.util.Set<String> LOADED = java.util.concurrent.ConcurrentHashMap.newKeySet();

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // Two lowercase digits per byte, e.g. {0x0a, 0xff} gives "0aff", the same form the SHA
        // pattern accepts.
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    static String sha256(byte[] data, int offset, int len) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(data, offset, len);
        return hex(md.digest());
    }

    /** Descomprime direto num array do tamanho esperado, sem as realocações do ByteArrayOutputStream. Se o tamanho não bater, cai no caminho genérico. */
    static byte[] gunzip(byte[] dense, long expectedLen) throws Exception {
        // The fast path needs a positive length that still fits in an array. If the stream ends
        // short or has bytes past that length, everything is decompressed again by the generic
        // path. Example: expectedLen 1000 with 1200 real bytes, so the extra in.read() returns a
        // byte and the array is discarded.
        if (expectedLen <= 0 || expectedLen > Integer.MAX_VALUE - 8) return gunzip(dense);
        byte[] out = new byte[(int) expectedLen];
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(dense), 65536)) {
            int pos = 0;
            while (pos < out.length) {
                int n = in.read(out, pos, out.length - pos);
                // The read length is always positive here, so anything but a positive count means
                // end of stream.
                if (n <= 0) break;
                pos += n;
            }
            if (pos != out.length || in.read() >= 0) return gunzip(dense);
        }
        return out;
    }

    static byte[] gunzip(byte[] dense) throws Exception {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(dense), 65536)) {
            // Initial capacity is four times the compressed size, capped at 64 MiB; the long
            // multiply avoids int overflow on large inputs, and the buffer still grows past the
            // cap.
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.min((long) dense.length * 4, 64 << 20));
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    /** Digere o conteúdo descompactado em streaming, sem alocar o blob inteiro. */
    static String sha256OfGzip(byte[] dense) throws Exception {
        // Needed because the manifest hash for gz files covers the decompressed content; corrupt
        // gzip data throws instead of returning a digest.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] buf = new byte[65536];
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(dense), 65536)) {
            for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
        }
        return hex(md.digest());
    }

    /**
     * Carrega um pacote .rpak já descomprimido na AssetStore. Devolve o total de entradas do índice.
     * skip: paths que NÃO devem ser sobrescritos (servidos como arquivos soltos).
     */
    static int loadPack(byte[] raw, java.util.Set<String> skip) {
        // Layout as read: the 6-byte ASCII header "RPAK1\n", a 4-byte big-endian index length, the
        // UTF-8 JSON index, then the blob. Each index value is [offset, length] relative to the
        // blob start. Example: length 40 puts the index at bytes 10..49 and the blob at 50, so
        // entry [100, 20] covers raw[150..170).
        if (!"RPAK1\n".equals(new String(raw, 0, 6, StandardCharsets.US_ASCII)))
            throw new IllegalStateException("pacote inválido");
        int len = ByteBuffer.wrap(raw, 6, 4).getInt();
        JsonObject idx = JsonParser.parseString(new String(raw, 10, len, StandardCharsets.UTF_8)).getAsJsonObject();
        int fileBlobStart = 10 + len;
        for (Map.Entry<String, JsonElement> e : idx.entrySet()) {
            // skip holds the manifest's loose-file paths, so a pack never replaces a loose file's
            // registration, whichever task finishes first. The returned count still includes
            // skipped entries.
            if (skip.contains(e.getKey())) continue;
            int off = e.getValue().getAsJsonArray().get(0).getAsInt();
            int flen = e.getValue().getAsJsonArray().get(1).getAsInt();
            AssetStore.put(e.getKey(), new AssetStore.Slice(raw, fileBlobStart + off, flen, false, flen));
        }
        return idx.size();
    }

    static boolean isAudioPack(String id) {
        if (id == null) return false;
        // Case-insensitive: exact "sonds" or "sons", or any id containing "audio", "sound" or
        // "music". "UI_Music" matches; "ui" does not. This picks the streaming path and the
        // single-permit budget.
        String v = id.toLowerCase(java.util.Locale.ROOT);
        return v.equals("sonds") || v.equals("sons") || v.contains("audio") || v.contains("sound") || v.contains("music");
    }

    /** Verdadeiro se f fica dentro de dir (sem ser o próprio dir), depois de resolver "." e "..". */
    private static boolean isInside(java.io.File dir, java.io.File f) {
        try {
            // normalize resolves "..", so "audio/../x" falls outside the folder. Excluding
            // equality rejects an entry such as "." that names the folder itself. Invalid paths
            // land in the catch and count as outside.
            java.nio.file.Path root = dir.toPath().toAbsolutePath().normalize();
            java.nio.file.Path p = f.toPath().toAbsolutePath().normalize();
            return p.startsWith(root) && !p.equals(root);
        } catch (Exception e) {
            return false;
        }
    }

    private static void readFully(InputStream in, byte[] b, int off, int len) throws java.io.IOException {
        int n = 0;
        // A single read may return fewer bytes than asked, so it loops; end of stream before len
        // bytes is an error.
        while (n < len) {
            int c = in.read(b, off + n, len - n);
            if (c < 0) throw new java.io.EOFException("EOF inesperado no pacote RPAK");
            n += c;
        }
    }

    private static void skipFully(InputStream in, long len) throws java.io.IOException {
        byte[] buf = new byte[8192];
        while (len > 0) {
            // Reads and discards instead of calling skip. FilterInputStream.skip would bypass the
            // DigestInputStream in unpackAudioPack, and skipped bytes must still count toward the
            // pack hash.
            int c = in.read(buf, 0, (int) Math.min(buf.length, len));
            if (c < 0) throw new java.io.EOFException("EOF inesperado ao avançar pacote RPAK");
            len -= c;
        }
    }

    /**
     * Se o pacote de áudio já foi desempacotado (marcadores .ok e .idx) e
     * todos os arquivos do índice existem no disco, registra-os na AssetStore
     * sem reler o pacote. Devolve o total registrado ou -1 se o estado em
     * disco não confere e o pacote precisa ser desempacotado de novo.
     */
    static int tryLoadCachedAudioPack(String sha, java.util.Set<String> skip, java.io.File audioDir) {
        java.io.File ok = new java.io.File(audioDir, "pack." + sha + ".ok");
        java.io.File idxFile = new java.io.File(audioDir, "pack." + sha + ".idx");
        // Both markers are named with the pack hash, and both are required before the disk copy is
        // trusted.
        if (!ok.isFile() || !idxFile.isFile()) return -1;
        try {
            JsonObject idx = JsonParser.parseString(new String(
                    java.nio.file.Files.readAllBytes(idxFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
            // The first pass checks that every non-skipped entry exists inside the folder before
            // anything is registered, so a missing file returns -1 with no partial registration.
            // Only presence is checked, not content or size.
            for (Map.Entry<String, JsonElement> e : idx.entrySet()) {
                if (skip.contains(e.getKey())) continue;
                java.io.File f = new java.io.File(audioDir, e.getKey());
                if (!isInside(audioDir, f) || !f.isFile()) {
                    return -1;
                }
            }
            int n = 0;
            for (Map.Entry<String, JsonElement> e : idx.entrySet()) {
                if (skip.contains(e.getKey())) continue;
                // Registers the entry's length from the index, the second array element.
                AssetStore.putDisk(e.getKey(), new java.io.File(audioDir, e.getKey()),
                        e.getValue().getAsJsonArray().get(1).getAsInt());
                n++;
            }
            return n;
        } catch (Exception e) {
            // An unreadable or malformed index also returns -1, making the caller fall back to a
            // full unpack.
            return -1;
        }
    }

    /**
     * Descomprime o pacote de áudio em streaming direto para o diretório
     * dado, sem guardar o RPAK inteiro num array Java. Com o marcador .ok
     * presente, arquivos que já existem são pulados; os demais são gravados.
     * Confere o sha256 do pacote inteiro no fim e grava o índice e o .ok.
     * Retorna quantos arquivos foram registrados na AssetStore.
     * skip: paths que NÃO devem ser sobrescritos (servidos como arquivos soltos).
     */
    static int unpackAudioPack(InputStream dense, String expectedSha, java.util.Set<String> skip, java.io.File dir) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        java.io.File okFile = new java.io.File(dir, "pack." + expectedSha + ".ok");
        java.io.File idxFile = new java.io.File(dir, "pack." + expectedSha + ".idx");
        // Existing files may be kept only when the .ok marker from a completed unpack is present;
        // without it every entry is rewritten, since an interrupted earlier unpack may have left a
        // truncated file.
        boolean allExisting = okFile.isFile();
        int n = 0;
        // The digest is taken over the decompressed stream, so expectedSha must be the hash of the
        // raw RPAK bytes.
        try (DigestInputStream din = new DigestInputStream(new GZIPInputStream(dense, 65536), md)) {
            byte[] hdr = new byte[6]; readFully(din, hdr, 0, 6);
            if (!"RPAK1\n".equals(new String(hdr, StandardCharsets.US_ASCII))) throw new IllegalStateException("pacote inválido");
            byte[] len4 = new byte[4]; readFully(din, len4, 0, 4);
            int len = ByteBuffer.wrap(len4).getInt();
            byte[] idxRaw = new byte[len]; readFully(din, idxRaw, 0, len);
            JsonObject idx = JsonParser.parseString(new String(idxRaw, StandardCharsets.UTF_8)).getAsJsonObject();
            List<Map.Entry<String, JsonElement>> entries = new ArrayList<>(idx.entrySet());
            // The gzip stream only moves forward, so entries are handled in blob order. Offsets
            // 500, 0, 200 are processed as 0, 200, 500; cur tracks the position relative to the
            // blob start, and gaps are consumed by skipFully.
            entries.sort(Comparator.comparingInt(e -> e.getValue().getAsJsonArray().get(0).getAsInt()));
            int cur = 0;
            byte[] buf = new byte[65536];
            for (Map.Entry<String, JsonElement> e : entries) {
                String path = e.getKey();
                int off = e.getValue().getAsJsonArray().get(0).getAsInt();
                int len2 = e.getValue().getAsJsonArray().get(1).getAsInt();
                if (off > cur) { skipFully(din, off - cur); cur = off; }

                java.io.File out = new java.io.File(dir, path);
                // A single entry path that escapes the target folder aborts the whole unpack.
                if (!isInside(dir, out)) throw new IllegalStateException("pacote inválido");
                // && binds tighter than ||: an entry is skipped when the marker exists and the
                // file is already there, or when the path is a loose file.
                boolean skipFile = allExisting && out.isFile() || skip.contains(path);

                if (skipFile) {
                    skipFully(din, len2);
                } else {
                    java.io.File parent = out.getParentFile();
                    if (parent != null && !parent.exists()) parent.mkdirs();
                    // FileOutputStream truncates any existing file, so a partial file from a
                    // failed run is fully replaced.
                    try (FileOutputStream fout = new FileOutputStream(out)) {
                        int left = len2;
                        while (left > 0) {
                            int r = din.read(buf, 0, Math.min(buf.length, left));
                            if (r < 0) throw new java.io.EOFException("EOF inesperado lendo som: " + path);
                            fout.write(buf, 0, r);
                            left -= r;
                        }
                    }
                }
                cur += len2;
                // Loose-file paths are never registered from the pack; every other entry that now
                // exists on disk is registered, including those kept from an earlier unpack.
                if (!skip.contains(path) && out.isFile()) {
                    AssetStore.putDisk(path, out, len2);
                    n++;
                }
            }
            while (din.read(buf) > 0) { /* drena o resto para o sha256 cobrir o pacote inteiro */ }
            // On a mismatch the markers for this hash are removed, so neither
            // tryLoadCachedAudioPack nor the allExisting shortcut can trust this tree later.
            if (!expectedSha.equals(hex(md.digest()))) {
                okFile.delete(); idxFile.delete();
                throw new IllegalStateException("sha256 não confere no pacote de áudio");
            }
            // Prova gravada para o próximo boot não reler o pacote inteiro.
            // Best-effort: um .ok que não gravou significa só que o próximo
            // boot desempacota tudo outra vez.
            dir.mkdirs();
            try {
                // The index is written before the .ok marker, and tryLoadCachedAudioPack needs
                // both; if either write fails, the next run simply unpacks again.
                java.nio.file.Files.write(idxFile.toPath(), idxRaw);
                okFile.createNewFile();
            } catch (Exception ignored) {}
        }
        // Counts registered entries only, never skipped loose files.
        return n;
    }

    /** Roda o update completo (bloqueante). Reporta progresso via Listener (pode vir de threads de worker). */
    public Result run(Listener listener) {
        // Qualquer exceção inesperada (JSON de manifesto mal-formado, NPE...) vira resultado
        // de erro legível.
        try {
            // Catching Throwable also turns Errors into a Result with ok false and zero counts.
            return runInner(listener);
        } catch (Throwable e) {
            Result r = new Result();
            r.error = T.f("upd.load_error", e);
            System.err.println("[ASSETS] " + r.error);
            return r;
        }
    }

    private Result runInner(Listener listener) {
        Result result = new Result();
        JsonObject manifest;
        try {
            // The nc parameter makes every manifest URL unique so no intermediate cache serves a
            // stale copy. Packs and files use ?v= with the first 8 hash characters, so their URLs
            // change only when the content does.
            manifest = JsonParser.parseString(new String(get(base + "/game/manifest.json?nc=" + System.currentTimeMillis()),
                    StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            result.error = T.f("upd2.unreachable", e.getMessage());
            return result;
        }
        // A missing "packs" object just means no packs, but a missing "files" object aborts the
        // run before any task is queued.
        JsonObject packs = manifest.has("packs") ? manifest.getAsJsonObject("packs") : new JsonObject();
        JsonObject files = manifest.has("files") ? manifest.getAsJsonObject("files") : null;
        if (files == null) {
            result.error = T.t("upd2.incomplete");
            return result;
        }

        // Lista de trabalho: packs fonts e ui primeiro, depois os demais packs e
        // os arquivos soltos que não pertencem a um pack listado no manifesto.
        List<String[]> tasks = new ArrayList<>();
        // Paths of files downloaded loose; both pack loaders receive this set so pack copies never
        // override them.
        java.util.Set<String> skipSkinPaths = new HashSet<>();
        long bytesTotal = 0;
        // fonts and ui are queued first. The fixed pool's FIFO queue starts them first, though it
        // does not guarantee they finish first.
        for (String pack : new String[] {"fonts", "ui"}) {
            if (packs.has(pack)) {
                tasks.add(new String[] {"pack", pack});
                // bytesTotal sums each task's manifest size. Tasks skipped through LOADED still
                // add their size, so bytesDone can reach bytesTotal.
                bytesTotal += packs.getAsJsonObject(pack).get("size").getAsLong();
            }
        }
        for (Map.Entry<String, JsonElement> p : packs.entrySet()) {
            if ("fonts".equals(p.getKey()) || "ui".equals(p.getKey())) continue;
            tasks.add(new String[] {"pack", p.getKey()});
            bytesTotal += p.getValue().getAsJsonObject().get("size").getAsLong();
        }
        for (Map.Entry<String, JsonElement> f : files.entrySet()) {
            JsonObject fi = f.getValue().getAsJsonObject();
            // Arquivos que já vêm dentro de um pack listado não são baixados soltos.
            if (fi.has("pack") && packs.has(fi.get("pack").getAsString())) continue;
            tasks.add(new String[] {"file", f.getKey()});
            skipSkinPaths.add(f.getKey());
            bytesTotal += fi.get("size").getAsLong();
        }

        // Shared by all worker tasks, hence atomics; done counts finished tasks whether they
        // succeeded or not.
        AtomicInteger done = new AtomicInteger(), cached = new AtomicInteger(), downloadedN = new AtomicInteger();
        AtomicLong bytesDone = new AtomicLong();
        // Filled by every pack and file task, including ones skipped through LOADED, so pruneCache
        // keeps their cache entries.
        java.util.Set<String> keepShas = java.util.concurrent.ConcurrentHashMap.newKeySet();
        Map<String, String> errors = new java.util.concurrent.ConcurrentHashMap<>();
        int totalCount = tasks.size();
        long bytesTotalFinal = bytesTotal;
        // The first progress report comes from the calling thread, before any task runs.
        listener.progress(0, totalCount, 0, bytesTotalFinal, "");

        // Concorrência controlada pelo tamanho descomprimido estimado (em MiB):
        // o semáforo limita quanto fica em memória ao mesmo tempo. Os permits
        // de uma task são limitados ao orçamento inteiro, senão ela esperaria
        // para sempre.
        final int isAndroid = (Gdx.app != null
            && Gdx.app.getType() == com.badlogic.gdx.Application.ApplicationType.Android) ? 1 : 0;
        // One permit stands for 1 MiB: 72 permits and 4 threads on Android, 512 and 8 elsewhere.
        // When Gdx.app is null the non-Android values apply.
        final int BUDGET_MiB = (isAndroid != 0) ? 72 : 512;
        final Semaphore MEM_BUDGET = new Semaphore(BUDGET_MiB);
        final int POOL_SIZE = (isAndroid != 0) ? 4 : 8;

        ExecutorService pool = Executors.newFixedThreadPool(POOL_SIZE);
        for (String[] task : tasks) {
            pool.submit(() -> {
                // Permits que DE FATO foram adquiridos por esta task; só é
                // preenchido depois do acquire, para não liberar o que não foi pego.
                int held = 0;
                try {
                    // Permits proporcionais ao uso de RAM descomprimida desta task.
                    long sizeBytes;
                    JsonObject ref = task[0].equals("pack") 
                        ? packs.getAsJsonObject(task[1]) 
                        : files.getAsJsonObject(task[1]);
                    // A missing size counts as 0, which ends up as a single permit.
                    sizeBytes = (ref != null && ref.has("size")) ? ref.get("size").getAsLong() : 0;
                    boolean isPackAudio = task[0].equals("pack") && isAudioPack(task[1]);
                    int permits;
                    if (isPackAudio) {
                        // Áudio vai em streaming para o disco: um permit basta.
                        permits = 1;
                    } else {
                        // Packs ficam descomprimidos em memória, bem maiores
                        // que o .rpak.gz baixado: contam dobrado.
                        sizeBytes = task[0].equals("pack") ? (sizeBytes * 2) : sizeBytes;
                        // Example: a 30 MiB pack doubles to 60 MiB, taking 60 permits. A 300 KiB
                        // file shifts to 0 and takes 1 permit. An 800 MiB doubled pack on Android
                        // is capped at 72, so it waits for the whole budget and runs alone instead
                        // of blocking forever.
                        permits = (int) Math.min(BUDGET_MiB, Math.max(1, sizeBytes >> 20));
                    }
                    // If acquire is interrupted, held is still 0, so the finally block releases
                    // nothing.
                    MEM_BUDGET.acquire(permits);
                    held = permits;

                    if (task[0].equals("pack")) {
                        JsonObject pinfo = packs.getAsJsonObject(task[1]);
                        String psha = pinfo.get("sha256").getAsString();
                        keepShas.add(psha);
                        // A return inside the try still runs the finally block, which releases the
                        // permits and reports progress; the hash was already added to keepShas.
                        if (LOADED.contains(task[1] + "@" + psha)) { bytesDone.addAndGet(pinfo.get("size").getAsLong()); return; }
                        // Áudio vai em streaming direto para o disco, sem manter o pacote descomprimido em memória.
                        if (isPackAudio) {
                            java.io.File dir = new java.io.File(AppDirs.root(), "audio");
                            int got = tryLoadCachedAudioPack(psha, skipSkinPaths, dir);
                            if (got >= 0) {
                                // Árvore já no disco: registra sem reler o pacote.
                                cached.incrementAndGet();
                                LOADED.add(task[1] + "@" + psha);
                                bytesDone.addAndGet(pinfo.get("size").getAsLong());
                                return;
                            }
                            // Non-null only when caching is on and the hash is well formed.
                            java.io.File cacheGz = cacheFile(psha);
                            boolean unpackedOk = false;
                            if (cacheGz != null && cacheGz.isFile()) {
                                try (InputStream in = new java.io.BufferedInputStream(new FileInputStream(cacheGz), 65536)) {
                                    unpackAudioPack(in, psha, skipSkinPaths, dir);
                                    cached.incrementAndGet();
                                    unpackedOk = true;
                                } catch (Exception ignored) { dropCache(psha); new java.io.File(dir, "pack." + psha + ".ok").delete(); new java.io.File(dir, "pack." + psha + ".idx").delete(); }
                            }
                            if (!unpackedOk) {
                                dir.mkdirs();
                                // The per-thread temp name keeps concurrent tasks apart. The pack
                                // is downloaded to disk and unpacked from there instead of being
                                // held in memory, and the finally block deletes the temp file on
                                // success or failure.
                                java.io.File dlTmp = new java.io.File(dir, "pack." + psha + "." + Thread.currentThread().getId() + ".download");
                                try {
                                    try (FileOutputStream fout = new FileOutputStream(dlTmp)) {
                                        Http.download(base + "/game/packs/" + encode(task[1]) + ".rpak.gz?v=" + psha.substring(0, 8),
                                            fout, 10_000, 120_000, DOWNLOAD_TIMEOUT_S * 1000L);
                                    }
                                    try (InputStream in = new java.io.BufferedInputStream(new FileInputStream(dlTmp), 65536)) {
                                        unpackAudioPack(in, psha, skipSkinPaths, dir);
                                    }
                                    downloadedN.incrementAndGet();
                                } finally { dlTmp.delete(); }
                            }
                            // Já desempacotado no disco: o .rpak.gz do cache não é mais necessário.
                            if (cacheGz != null && cacheGz.isFile()) dropCache(psha);
                            LOADED.add(task[1] + "@" + psha);
                            bytesDone.addAndGet(pinfo.get("size").getAsLong());
                        } else {
                            byte[] dense = readCache(psha);
                            byte[] raw = null;
                            if (dense != null) {
                                try {
                                    // A cached archive must decompress and match the manifest
                                    // hash. Otherwise it is dropped below and the pack is
                                    // downloaded again.
                                    raw = gunzip(dense, pinfo.get("size").getAsLong());
                                    if (!psha.equals(sha256(raw, 0, raw.length))) raw = null;
                                } catch (Exception ignored) { raw = null; }
                                if (raw == null) dropCache(psha); else cached.incrementAndGet();
                            }
                            if (raw == null) {
                                dense = get(base + "/game/packs/" + encode(task[1]) + ".rpak.gz?v=" + psha.substring(0, 8));
                                raw = gunzip(dense, pinfo.get("size").getAsLong());
                                if (!psha.equals(sha256(raw, 0, raw.length)))
                                    throw new IllegalStateException("sha256");
                                // Only bytes that passed the hash check reach the cache; on a
                                // mismatch the exception leaves nothing cached or loaded.
                                writeCache(psha, dense);
                                downloadedN.incrementAndGet();
                            }
                            loadPack(raw, skipSkinPaths);
                            LOADED.add(task[1] + "@" + psha);
                            bytesDone.addAndGet(pinfo.get("size").getAsLong());
                        }
                    } else {
                        JsonObject finfo = files.getAsJsonObject(task[1]);
                        String fsha = finfo.get("sha256").getAsString();
                        // With gz the file is fetched with a ".gz" suffix and kept compressed; its
                        // hash is still compared against the decompressed content.
                        boolean gz = finfo.has("gz") && finfo.get("gz").getAsBoolean();
                        keepShas.add(fsha);
                        if (LOADED.contains(task[1] + "@" + fsha)) { bytesDone.addAndGet(finfo.get("size").getAsLong()); return; }
                        byte[] body = readCache(fsha);
                        boolean valid = false;
                        if (body != null) {
                            // O sha256 do manifesto é do conteúdo descompactado: para .gz, digere em streaming.
                            String cachedSha;
                            try { cachedSha = gz ? sha256OfGzip(body) : sha256(body, 0, body.length); } catch (Exception e) { cachedSha = null; }
                            valid = fsha.equals(cachedSha);
                            if (!valid) dropCache(fsha); else cached.incrementAndGet();
                        }
                        if (!valid) {
                            body = get(base + "/game/files/" + encode(task[1]) + (gz ? ".gz" : "") + "?v=" + fsha.substring(0, 8));
                            String downloadedSha = gz ? sha256OfGzip(body) : sha256(body, 0, body.length);
                            if (!fsha.equals(downloadedSha))
                                throw new IllegalStateException("sha256");
                            writeCache(fsha, body);
                            downloadedN.incrementAndGet();
                        }
                        // The body is registered as received, compressed when gz is set, together
                        // with the manifest size.
                        AssetStore.put(task[1], new AssetStore.Slice(body, 0, body.length, gz, finfo.get("size").getAsLong()));
                        LOADED.add(task[1] + "@" + fsha);
                        bytesDone.addAndGet(finfo.get("size").getAsLong());
                    }
                } catch (Throwable e) {
                    // Qualquer Throwable (OutOfMemoryError etc.) vira falha da task, para o contador de progresso não ficar preso.
                    errors.put(task[1], String.valueOf(e));
                    System.err.println("[ASSETS] Falhou " + task[1] + ": " + e);
                } finally {
                    // Releases exactly the permits taken, so a failure before or during acquire
                    // cannot inflate the budget.
                    if (held > 0) MEM_BUDGET.release(held);
                    // Runs for every task, even one that failed or returned early, so done always
                    // reaches tasks.size() unless the pool is cut off.
                    listener.progress(done.incrementAndGet(), tasks.size(), bytesDone.get(), bytesTotalFinal, task[1]);
                }
            });
        }
        // shutdown still lets queued tasks run; awaitTermination bounds the wait at 30 minutes.
        pool.shutdown();
        boolean finished;
        try { finished = pool.awaitTermination(30, TimeUnit.MINUTES); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); finished = false; }
        // shutdownNow interrupts workers that are still running; their late results are not
        // counted.
        if (!finished) pool.shutdownNow(); // tasks presas (rede morta) não seguram o updater
        result.downloaded = downloadedN.get();
        result.cached = cached.get();
        // tasks canceladas por timeout contam como falha real, não como update perfeito
        result.failed = Math.max(errors.size(), tasks.size() - done.get());
        result.ok = finished && errors.isEmpty() && done.get() == tasks.size();
        if (!result.ok) {
            result.error = T.f("upd2.downloads_failed", errors.size());
            if (!errors.isEmpty()) {
                // Only the first error in the map's iteration order is shown.
                Map.Entry<String, String> f = errors.entrySet().iterator().next();
                String raw = f.getValue(); // "java.io.IOException: msg" ou "java.lang.OutOfMemoryError"
                int colon = raw.indexOf(':');
                // Example: "java.io.IOException: HTTP 404 em x" gives klass "IOException" and msg
                // "HTTP 404 em x". "java.lang.OutOfMemoryError" has no colon, so klass is
                // "OutOfMemoryError" and msg stays empty. Messages longer than 60 characters are
                // cut and end with "...".
                String klass = (colon > 0 ? raw.substring(0, colon) : raw);
                klass = klass.substring(klass.lastIndexOf('.') + 1);
                String msg = colon > 0 ? raw.substring(colon + 1).trim() : "";
                if (msg.length() > 60) msg = msg.substring(0, 60) + "...";
                result.error += " (" + f.getKey() + ": " + klass + (msg.isEmpty() ? "" : " " + msg) + ")";
            }
        }
        // Limpa o cache só depois de uma rodada completa e sem falhas.
        int pruned = result.ok ? pruneCache(keepShas) : 0;
        // The pruned count is mentioned only when something was removed.
        System.out.println("[ASSETS] " + result.cached + " do cache, " + result.downloaded
            + " baixado(s) do CDN" + (pruned > 0 ? ", " + pruned + " antigo(s) apagado(s) do cache" : "") + ".");
        return result;
    }
}
