/*
 * Uploads to the game server the crash files and logged caught exceptions found in the crash log
 * directory, but only if the player has opted in. It sends them over the existing kryonet client.
 * Logging in or entering the world starts one low-priority daemon thread. The thread waits,
 * collects pending reports, sends them one at a time with pacing, and waits for an acknowledgement
 * that carries the same report id. A properties file in the same directory records which crash
 * files were acknowledged and how far each errors file has been read; it is loaded at the start of
 * each run and rewritten at the end, so unacknowledged reports are retried later.
 */
package com.renrarel.client;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.esotericsoftware.kryonet.Client;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Listener;
import com.renrarel.shared.NetworkHelper;
import com.renrarel.shared.net.SecureNet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Envia ao servidor os relatórios de erro que o jogo já grava localmente.
 *
 * <p>É uma decisão que o jogador toma ({@link #enabled}, {@link #asked}).
 * O envio corre devagar, numa thread à parte, pela ligação do jogo.</p>
 */
public final class Telemetry {

    private static final String PREF_ENABLED = "telemetryEnabled";
    private static final String PREF_ASKED = "telemetryAsked";

    private static final String STATE_FILE = "telemetry-sent.properties";
    private static final long START_DELAY_MS = 20_000;
    private static final long LOGIN_DELAY_MS = 2_000;
    private static final int MAX_CRASHES = 10;
    private static final int MAX_HANDLED = 25;
    /**
     * Back-pressure limit in bytes: sending waits while kryonet's TCP write buffer holds more than
     * 16 KiB.
     */
    private static final int MAX_PENDING_WRITE = 16 * 1024;
    private static final long ACK_TIMEOUT_MS = 8_000;
    private static final long PACE_MS = 400;
    private static final int MAX_ERRORS_READ = 512 * 1024;

    /** Idade máxima de um ficheiro para ainda ser enviado. */
    static final long MAX_AGE_MS = 14L * 24 * 60 * 60 * 1000;

    private static String cachedDevice;
    private static final AtomicBoolean running = new AtomicBoolean();

    private Telemetry() {
    }

    /**
     * Reporting is never offered in dev builds, so every other check goes through this.
     */
    public static boolean available() {
        return !BuildInfo.isDev();
    }

    public static boolean enabled(Preferences prefs) {
        return available() && prefs != null && prefs.getBoolean(PREF_ENABLED, false);
    }

    /** Já foi perguntado ao jogador? Sem telemetria disponível não há a questão. */
    public static boolean asked(Preferences prefs) {
        // Returns true when reporting is unavailable or there are no preferences, so callers treat
        // the question as already answered and never show it.
        return !available() || prefs == null || prefs.getBoolean(PREF_ASKED, false);
    }

    public static void setEnabled(Preferences prefs, boolean value) {
        if (prefs == null) return;
        prefs.putBoolean(PREF_ENABLED, value);
        // Any explicit choice, yes or no, also marks the question as asked.
        prefs.putBoolean(PREF_ASKED, true);
        prefs.flush();
    }

    public static boolean onAndroid() {
        return Gdx.app != null && Gdx.app.getType() == Application.ApplicationType.Android;
    }

    /** Plataforma, aparelho e versão deste cliente. */
    public static NetworkHelper.ClientInfoPacket clientInfo() {
        NetworkHelper.ClientInfoPacket info = new NetworkHelper.ClientInfoPacket();
        info.platform = onAndroid() ? 1 : 0;
        // The device string is cut to 120 characters before it goes into the packet.
        info.device = cut(device(), 120);
        info.clientVersion = BuildInfo.clientVersion();
        return info;
    }

    /** «fabricante modelo, Android 14 (API 34)» — o que identifica um telemóvel. */
    static String device() {
        // Computed once per process and then kept in a static field.
        String cached = cachedDevice;
        if (cached != null) return cached;
        String device = null;
        if (onAndroid()) {
            try {
                Class<?> build = Class.forName("android.os.Build");
                Class<?> version = Class.forName("android.os.Build$VERSION");
                device = build.getField("MANUFACTURER").get(null) + " "
                        + build.getField("MODEL").get(null) + ", Android "
                        + version.getField("RELEASE").get(null) + " (API "
                        + version.getField("SDK_INT").get(null) + ")";
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        // Reflection failed or this is not Android: fall back to the JVM properties, for example
        // "Linux 6.1 amd64".
        if (device == null) {
            device = System.getProperty("os.name") + " " + System.getProperty("os.version")
                    + " " + System.getProperty("os.arch");
        }
        cachedDevice = device;
        return device;
    }

    /**
     * Arranca o envio depois de uma pausa; só corre um envio de cada vez.
     */
    public static void onLoggedIn(RavionGame game) {
        start(game, LOGIN_DELAY_MS);
    }

    public static void onWorldEntered(RavionGame game) {
        start(game, START_DELAY_MS);
    }

    /** Há crash por enviar? */
    public static boolean hasPendingCrash() {
        // Builds the list of crash reports that collectCrashes would send, including reading their
        // text, only to check whether it is empty.
        File dir = CrashLog.dir();
        return !collectCrashes(dir, loadState(dir)).isEmpty();
    }

    private static void start(RavionGame game, long delayMs) {
        // Needs an opted-in player and an existing client; otherwise nothing starts and the
        // running flag stays untouched.
        if (game == null || !enabled(game.prefs) || game.client == null) return;
        // Only one sending thread at a time: a second call while one runs is dropped, and the
        // finally block clears the flag again.
        if (!running.compareAndSet(false, true)) return;
        Client client = game.client;
        Thread thread = new Thread(() -> {
            try {
                Thread.sleep(delayMs);
                // Espera primeiro pelo relatório de crash de arranque.
                OpeningCrashReport.awaitDone(20_000L);
                // Opt-in is checked again after the waits, in case the player turned reporting off
                // in the meantime.
                if (enabled(game.prefs)) sendPending(client, game.prefs);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            } catch (RuntimeException | Error broken) {
                System.out.println("[TELEMETRIA] Envio interrompido: " + broken);
            } finally {
                running.set(false);
            }
        }, "telemetry");
        // Daemon, so an unfinished upload never keeps the process alive at exit.
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    private static void sendPending(Client client, Preferences prefs) throws InterruptedException {
        File dir = CrashLog.dir();
        Properties state = loadState(dir);
        List<Pending> pending = collectCrashes(dir, state);
        Map<String, long[]> offsets = new LinkedHashMap<String, long[]>();
        List<Pending> handled = collectHandled(dir, state, offsets);
        if (pending.isEmpty() && handled.isEmpty()) {
            // Even with nothing to send, the state is saved with pruning, so keys for files
            // deleted since the last run are removed.
            saveState(dir, state, true);
            return;
        }
        // A concurrent set, because the listener adds ids from kryonet's receive thread while this
        // thread polls them.
        Set<Long> acked = ConcurrentHashMap.newKeySet();
        Listener listener = new Listener() {
            @Override
            public void received(Connection connection, Object object) {
                if (object instanceof NetworkHelper.ClientErrorReportAck) {
                    acked.add(((NetworkHelper.ClientErrorReportAck) object).reportId);
                }
            }
        };
        // O estado grava-se sempre no fim, mesmo que o envio falhe a meio.
        client.addListener(listener);
        try {
            List<Pending> all = new ArrayList<Pending>(pending);
            all.addAll(handled);
            int sent = 0;
            int accepted = 0;
            for (Pending item : all) {
                // Stops the whole batch, not just this item, once the player opts out or the
                // secure connection is no longer ready; the remaining items stay unrecorded and
                // are tried again later.
                if (!enabled(prefs) || !SecureNet.isReady(client)) break;
                // Waits in 400 ms steps until the TCP write buffer drains below MAX_PENDING_WRITE.
                while (client.getTcpWriteBufferSize() > MAX_PENDING_WRITE) {
                    Thread.sleep(PACE_MS);
                }
                client.sendTCP(item.packet);
                sent++;
                // Waits up to 8 s for this report's ack, checking every 100 ms, and stops early if
                // the connection drops.
                long until = System.currentTimeMillis() + ACK_TIMEOUT_MS;
                while (!acked.contains(item.packet.reportId)
                        && System.currentTimeMillis() < until && SecureNet.isReady(client)) {
                    Thread.sleep(100);
                }
                // A late ack that arrives during a later item's wait still counts in the offsets
                // loop below, but not here.
                if (acked.contains(item.packet.reportId)) {
                    accepted++;
                    // Só se nota o que o servidor disse «recebido»: o resto fica
                    // para a próxima vez.
                    if (item.stateKey != null && item.stateValue != null) {
                        state.setProperty(item.stateKey, item.stateValue);
                    }
                }
                Thread.sleep(PACE_MS);
            }
            // A posição de um ficheiro de erros só avança se todos os
            // relatórios tirados dele foram aceites.
            for (Map.Entry<String, long[]> offset : offsets.entrySet()) {
                boolean ackedAll = true;
                for (Pending item : handled) {
                    if (offset.getKey().equals(item.stateKey) && !acked.contains(item.packet.reportId)) {
                        ackedAll = false;
                    }
                }
                if (ackedAll) {
                    state.setProperty(offset.getKey(), Long.toString(offset.getValue()[0]));
                }
            }
            System.out.println("[TELEMETRIA] " + accepted + " de " + sent
                    + " relatórios de erro aceitos pelo servidor.");
        } finally {
            client.removeListener(listener);
            // Saved in finally, so acknowledgements gathered before an interrupt or exception are
            // kept.
            saveState(dir, state, true);
        }
    }

    /**
     * Os crashes por enviar, os mais recentes primeiro e só {@value #MAX_CRASHES}.
     * Só entram os ainda não enviados e não mais velhos do que {@link #MAX_AGE_MS}.
     */
    private static List<Pending> collectCrashes(File dir, Properties state) {
        List<Pending> result = new ArrayList<Pending>();
        // A null listing, for a missing or unreadable directory, yields an empty list.
        File[] files = dir.listFiles((d, name) ->
                name.startsWith("crash-") && name.endsWith(".txt"));
        if (files == null) return result;
        // Newest first, so the cap of MAX_CRASHES keeps the most recent crashes; already-sent
        // files do not count against the cap.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
        long now = System.currentTimeMillis();
        for (File file : files) {
            if (result.size() >= MAX_CRASHES) break;
            String key = "crash." + file.getName();
            if (state.getProperty(key) != null) continue;
            // Files older than 14 days are skipped but keep no state key, so they are checked
            // again on each run.
            if (now - file.lastModified() > MAX_AGE_MS) continue;
            String text;
            try {
                text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                        .replace("\r\n", "\n");
            } catch (IOException | RuntimeException ignored) {
                continue;
            }
            NetworkHelper.ClientErrorReportPacket packet = new NetworkHelper.ClientErrorReportPacket();
            packet.kind = 0;
            packet.occurredAtMs = file.lastModified();
            packet.count = 1;
            packet.build = headerValue(text, "Build: ");
            // The summary falls back to the "Contexto:" header value and is replaced by the first
            // exception message when one exists; it is null if neither is found.
            String summary = headerValue(text, "Contexto: ");
            String firstLine = firstExceptionLine(text);
            if (firstLine != null) summary = firstLine;
            packet.summary = cut(summary, 300);
            packet.text = cut(text, 6000);
            // O id nasce do nome do ficheiro: é o mesmo em cada tentativa.
            packet.reportId = reportId(file.getName(), 0);
            // "1" is written under the crash key only after the ack, which marks the file as sent.
            result.add(new Pending(packet, key, "1"));
        }
        return result;
    }

    /**
     * Os erros apanhados, desde a posição onde a leitura parou, agrupados
     * pelo tipo da exceção e pelas primeiras linhas da pilha.
     */
    private static List<Pending> collectHandled(File dir, Properties state,
                                                 Map<String, long[]> offsets) {
        List<Pending> result = new ArrayList<Pending>();
        File[] files = dir.listFiles((d, name) ->
                name.startsWith("errors-") && name.endsWith(".txt"));
        if (files == null) return result;
        // O mais antigo primeiro.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        long now = System.currentTimeMillis();
        for (File file : files) {
            if (result.size() >= MAX_HANDLED) break;
            if (now - file.lastModified() > MAX_AGE_MS) continue;
            String key = "errors." + file.getName();
            // The stored value is a byte offset into the file; a missing or unparsable value means
            // start at 0.
            long start = parseLong(state.getProperty(key), 0);
            long length = file.length();
            // Um ficheiro mais curto do que a posição guardada lê-se desde o princípio.
            if (length < start) start = 0;
            if (length == start) continue;
            // Only the last 512 KiB of new data is read. Example: length 600000 with start 0 gives
            // start 75712, and earlier bytes are never sent.
            if (length - start > MAX_ERRORS_READ) start = length - MAX_ERRORS_READ;
            String chunk;
            try (RandomAccessFile reader = new RandomAccessFile(file, "r")) {
                byte[] bytes = new byte[(int) (length - start)];
                reader.seek(start);
                reader.readFully(bytes);
                chunk = new String(bytes, StandardCharsets.UTF_8);
            } catch (IOException | RuntimeException ignored) {
                continue;
            }
            // Só se avança até ao último fim-de-linha: a última linha pode
            // ainda estar incompleta.
            int cut = chunk.lastIndexOf('\n');
            // With no complete line yet, the file is skipped and its offset stays unchanged.
            if (cut < 0) continue;
            String safe = chunk.substring(0, cut + 1);
            // The offset is kept in bytes, so the kept text is encoded back to UTF-8 to measure
            // how far it reaches.
            long advanced = start + safe.getBytes(StandardCharsets.UTF_8).length;
            Map<String, Group> groups = parseExceptions(safe.replace("\r\n", "\n"), file.lastModified());
            int room = MAX_HANDLED - result.size();
            // Example: room 3 and 5 groups. The 4th group's firstLine, say 40, cuts safe after its
            // 40th newline. That drops the 4th and later groups, plus any later repeats of the
            // first three, and the shorter text is parsed again.
            if (groups.size() > room) {
                // Only up to the first group that does not fit; the rest is read next time.
                int line = new ArrayList<Group>(groups.values()).get(room).firstLine;
                int pos = 0;
                for (int n = 0; n < line; n++) pos = safe.indexOf('\n', pos) + 1;
                safe = safe.substring(0, pos);
                advanced = start + safe.getBytes(StandardCharsets.UTF_8).length;
                groups = parseExceptions(safe.replace("\r\n", "\n"), file.lastModified());
            }
            // This offset is applied only by sendPending, after every group from this file has
            // been acked.
            offsets.put(key, new long[]{advanced});
            String build = BuildInfo.build();
            int serial = 0;
            for (Map.Entry<String, Group> entry : groups.entrySet()) {
                if (result.size() >= MAX_HANDLED) break;
                Group group = entry.getValue();
                NetworkHelper.ClientErrorReportPacket packet = new NetworkHelper.ClientErrorReportPacket();
                packet.kind = 1;
                packet.occurredAtMs = group.firstAtMs;
                packet.count = group.count;
                packet.build = build;
                packet.summary = cut(group.summary, 300);
                packet.text = cut(group.text, 6000);
                // The id comes from the file name, the chunk's start offset and the group's
                // position, so rereading the same chunk yields the same ids.
                packet.reportId = reportId(file.getName() + "@" + start, serial++);
                // A posição deste ficheiro grava-se pelo mapa de offsets.
                result.add(new Pending(packet, key, null));
            }
            // Sem exceções naquele pedaço, a posição avança já.
            if (groups.isEmpty()) {
                // A chunk with no exceptions produces no report, so its offset is stored at once
                // without waiting for any ack.
                state.setProperty(key, Long.toString(advanced));
            }
        }
        return result;
    }

    /** Agrupa as exceções pelo tipo e pelas três primeiras linhas «at» da pilha. */
    static Map<String, Group> parseExceptions(String text, long firstAtMs) {
        Map<String, Group> groups = new LinkedHashMap<String, Group>();
        // A block is one head line plus the continuation lines after it. Every group gets the
        // file's modification time, not the time of the individual error.
        String[] lines = text.split("\n");
        int i = 0;
        while (i < lines.length) {
            String head = lines[i];
            int start = i;
            i++;
            while (i < lines.length && isContinuation(lines[i])) i++;
            // A mesma exceção vinda de sítios diferentes dá grupos diferentes.
            StringBuilder key = new StringBuilder(exceptionType(head));
            int frames = 0;
            for (int j = start + 1; j < i; j++) {
                if (lines[j].startsWith("\tat ")) {
                    // The key is the normalised type plus at most the first three "at" frames;
                    // deeper frames are counted but do not split groups.
                    if (frames < 3) key.append('|').append(lines[j].trim());
                    frames++;
                }
            }
            // Skips blocks without any "at" frame and separator lines starting with "=====". i has
            // already moved on, so the loop always advances.
            if (frames == 0 || head.startsWith("=====")) continue;
            Group group = groups.get(key.toString());
            if (group == null) {
                group = new Group();
                group.summary = head.trim();
                StringBuilder body = new StringBuilder();
                // The text comes from the first occurrence only and stops adding lines once it
                // passes 6000 characters; later occurrences only raise count.
                for (int j = start; j < i && body.length() < 6000; j++) {
                    body.append(lines[j]).append('\n');
                }
                group.text = body.toString();
                group.firstAtMs = firstAtMs;
                group.firstLine = start;
                groups.put(key.toString(), group);
            }
            group.count++;
        }
        return groups;
    }

    private static boolean isContinuation(String line) {
        // Tab-indented "at" lines, "..." elisions and nested "Caused by:" or "Suppressed:"
        // sections all belong to the block above them.
        return line.startsWith("\tat ") || line.startsWith("\t... ")
                || line.startsWith("Caused by:") || line.startsWith("\tCaused by:")
                || line.startsWith("\tSuppressed:") || line.startsWith("\t\tat ")
                || line.startsWith("\t\t... ");
    }

    /** O texto antes dos dois pontos, com os números trocados por «#». */
    private static String exceptionType(String head) {
        String line = head.trim();
        int colon = line.indexOf(':');
        // Example: "java.lang.IllegalStateException: slot 42" gives
        // "java.lang.IllegalStateException". A colon at index 0 keeps the whole line. Digits
        // become "#", so "Foo$12" and "Foo$3" group together.
        String type = colon > 0 ? line.substring(0, colon) : line;
        return type.replaceAll("[0-9]+", "#");
    }

    /** A primeira linha seguida de uma linha «at» — é a mensagem do erro. */
    static String firstExceptionLine(String text) {
        String[] lines = text.split("\n");
        for (int i = 0; i + 1 < lines.length; i++) {
            // Returns the line just before the first "\tat " line, trimmed, or null if no such
            // line follows another line.
            if (lines[i + 1].startsWith("\tat ")) return lines[i].trim();
        }
        return null;
    }

    /**
     * Returns the trimmed rest of the first line that starts with the prefix, or null when no line
     * does.
     */
    static String headerValue(String text, String prefix) {
        for (String line : text.split("\n")) {
            if (line.startsWith(prefix)) return line.substring(prefix.length()).trim();
        }
        return null;
    }

    static Properties loadState(File dir) {
        Properties state = new Properties();
        File file = new File(dir, STATE_FILE);
        // A missing or unreadable state file gives empty state, so every file counts as unsent.
        if (!file.isFile()) return state;
        try (InputStream in = new FileInputStream(file)) {
            state.load(in);
        } catch (IOException | RuntimeException ignored) {
        }
        return state;
    }

    /** {@code prune} tira as chaves de ficheiros que já não existem. */
    static void saveState(File dir, Properties state, boolean prune) {
        if (prune) {
            for (String key : new ArrayList<String>(state.stringPropertyNames())) {
                // Everything after the first dot is taken as the file name, for example
                // "crash.crash-1.txt" gives "crash-1.txt"; keys without a dot are kept.
                int dot = key.indexOf('.');
                if (dot > 0 && !new File(dir, key.substring(dot + 1)).exists()) {
                    state.remove(key);
                }
            }
        }
        // Writes to a temporary file first, so a failed write leaves the previous state file in
        // place.
        File tmp = new File(dir, STATE_FILE + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            state.store(out, "Ravion: relatórios de erro já enviados");
        } catch (IOException | RuntimeException ignored) {
            return;
        }
        File file = new File(dir, STATE_FILE);
        // If the rename fails, for example because the target exists on some platforms, the old
        // file is deleted and the rename is tried once more.
        if (!tmp.renameTo(file)) {
            file.delete();
            tmp.renameTo(file);
        }
    }

    /** Id estável: o mesmo relatório dá sempre o mesmo id. */
    static long reportId(String source, int serial) {
        // A 64-bit polynomial hash with multiplier 31. Overflow wraps silently, and equal source
        // and serial always give the same value.
        long hash = 1125899906842597L;
        for (int i = 0; i < source.length(); i++) {
            hash = hash * 31L + source.charAt(i);
        }
        return hash * 31L + serial;
    }

    static long parseLongOr(String text, long fallback) {
        return parseLong(text, fallback);
    }

    private static long parseLong(String text, long fallback) {
        if (text == null) return fallback;
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Truncates to max chars; null stays null.
     */
    static String cut(String text, int max) {
        if (text == null) return null;
        return text.length() <= max ? text : text.substring(0, max);
    }

    /**
     * One outgoing report plus the state change to record once it is acked.
     */
    private static final class Pending {
        final NetworkHelper.ClientErrorReportPacket packet;
        /** Chave do ficheiro de origem no estado. */
        final String stateKey;
        /** Valor a gravar depois do ack; {@code null} = a posição grava-se pelo mapa de offsets. */
        final String stateValue;

        Pending(NetworkHelper.ClientErrorReportPacket packet, String stateKey, String stateValue) {
            this.packet = packet;
            this.stateKey = stateKey;
            this.stateValue = stateValue;
        }
    }

    /**
     * Reports merged under one key. firstLine is the index of the first occurrence's head line
     * within the parsed text, which collectHandled uses to cut the text.
     */
    private static final class Group {
        int count;
        int firstLine;
        long firstAtMs;
        String summary;
        String text;
    }
}
