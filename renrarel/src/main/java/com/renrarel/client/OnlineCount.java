package com.renrarel.client;

import com.renrarel.shared.GameConfig;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A quantidade de jogadores online.
 *
 * <p>O cliente se conecta ao servidor, manda uma linha {@code STATUS} e lê uma de volta. Isso
 * roda numa thread daemon porque a conexão BLOQUEIA. Faz uma consulta a cada 30s enquanto
 * houver quem observe; falhas de rede só deixam a contagem anterior.
 */
public final class OnlineCount {

    /** Conexão+leitura limitada: nunca pendura a thread. */
    static final int TIMEOUT_MS = 3000;

    /** Uma consulta a cada 30s enquanto houver quem observe. */
    static final long INTERVAL_MS = 30_000;

    /**
     * Only the number after "online" in the reply line is read. Anything else in the payload is
     * ignored.
     */
    private static final Pattern ONLINE = Pattern.compile("\"online\"\\s*:\\s*(\\d+)");

    /** -1 enquanto nada veio. */
    private static volatile int count = -1;

    private static volatile String host;
    private static volatile int port;
    /**
     * loop reads this outside the lock, so it has to be volatile.
     */
    private static volatile int watchers;
    private static Thread thread;

    private OnlineCount() {
    }

    /** A última contagem recebida, ou -1 se o servidor ainda não respondeu. */
    public static int count() {
        return count;
    }

    /**
     * Liga o polling. Pode chamar de novo; não acumula threads: com a thread viva, só a acorda
     * para uma consulta imediata.
     */
    public static synchronized void watch(String host) {
        OnlineCount.host = host;
        // The port is fixed; only the host comes from the caller.
        port = GameConfig.PORT_QUERY; // porta consultada com STATUS
        watchers++;
        if (thread != null && thread.isAlive()) {
            // interrupt cuts the 30 s sleep short, so a new watcher gets a fresh count now instead
            // of at the next cycle.
            thread.interrupt();
            return;
        }
        thread = new Thread(OnlineCount::loop, "online-count");
        thread.setDaemon(true);
        thread.start();
    }

    /** Desliga um observador; sem nenhum, a thread termina no fim do ciclo. */
    public static synchronized void unwatch() {
        // The count never goes below zero, so extra unwatch calls leave it at zero.
        if (watchers > 0) {
            watchers--;
        }
    }

    public static void set(int newCount) {
        // Negative values are ignored, so nothing from outside can set -1 back.
        if (newCount >= 0) {
            count = newCount;
        }
    }

    private static void loop() {
        // This is checked once per cycle. After the last unwatch, the thread still sleeps out the
        // current interval before it exits.
        while (keepRunning()) {
            Integer result = query(host, port);
            if (result != null) {
                count = result;
            }
            try {
                Thread.sleep(INTERVAL_MS);
            } catch (InterruptedException ignored) {
                // watch() acorda o ciclo para uma consulta imediata
            }
        }
    }

    private static synchronized boolean keepRunning() {
        if (watchers > 0) {
            return true;
        }
        // The thread is cleared under the same class lock that watch uses.
        thread = null;
        return false;
    }

    /** Uma consulta. {@code null} = não deu: mantém-se a contagem anterior. */
    static Integer query(String host, int port) {
        if (host == null || host.isBlank() || port <= 0) {
            return null;
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
            // Connect and read are each bounded at 3 s, so one query blocks for at most about 6 s.
            socket.setSoTimeout(TIMEOUT_MS);
            PrintWriter out = new PrintWriter(
                    socket.getOutputStream(), true, StandardCharsets.UTF_8);
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    socket.getInputStream(), StandardCharsets.UTF_8));
            out.println("STATUS");
            String payload = in.readLine();
            if (payload == null) {
                return null;
            }
            Matcher m = ONLINE.matcher(payload);
            // Without a match the result is null and the old count stays. A digit run too long for
            // an int throws and is caught below.
            return m.find() ? Integer.parseInt(m.group(1)) : null;
        } catch (Exception ignored) {
            return null; // fora do ar, falha de rede ou resposta torta
        }
    }
}
