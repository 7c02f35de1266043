package com.renrarel.client;

import com.esotericsoftware.kryonet.Client;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Listener;
import com.renrarel.shared.NetworkHelper;
import com.renrarel.shared.net.SecureNet;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Contagem de crashes, lado do cliente.
 *
 * <p>Roda numa thread daemon. O crash só é marcado como entregue quando o SERVIDOR responde com
 * um ACK; se o servidor ou a rede falharem, nada é marcado e o envio se repete na próxima
 * abertura.
 *
 * <p>O envio nunca atrapalha o jogo: daemon de prioridade mínima, atraso aleatório de 0,5–3s
 * antes do primeiro disparo, e qualquer falha aqui é só logada e engolida.
 *
 * <p>Sai só o log minimizado (ver {@link #minimal}) e anonimizado (ver {@link #anonymize}).
 */
public final class OpeningCrashReport {

    /**
     * The thread waits up to 15 s for a secure connection. Otherwise it gives up and the reports
     * stay pending for the next opening.
     */
    private static final long WAIT_CONNECTION_MS = 15_000;
    /**
     * This is the ACK wait per packet; with three groups the total is at most 24 s.
     */
    private static final long ACK_TIMEOUT_MS = 8_000;
    /**
     * The start delay falls in [500, 3000) ms, since nextLong excludes the upper bound.
     */
    private static final long JITTER_MIN_MS = 500;
    private static final long JITTER_MAX_MS = 3_000;

    /** Quantos grupos de crash distintos mandamos por abertura (ver {@link #pick}). */
    static final int MAX_GROUPS = 3;

    /** {@code anonid.<arquivo>} = id dado por este aparelho; {@code anon.<arquivo>} = entregue. */
    static final String ID_PREFIX = "anonid.";
    /**
     * Keys are built from the crash file name, e.g. "anon." plus the file name set to "1" once it
     * is delivered.
     */
    static final String SENT_PREFIX = "anon.";

    /** Linhas do header que entram no relatório, pelo prefixo. */
    private static final String[] KEEP = {
            "Build: ", "Sistema: ", "Java: ", "Etapa: ", "Detalhe: ",
            "Aberturas seguidas com crash: ", "Aparelho: ", "Memória", "Motivo registrado pelo Android: "
    };

    private static volatile Thread thread;

    private OpeningCrashReport() {
    }

    /**
     * Dispara a thread de envio. Sem efeito se a telemetria não estiver disponível ou se já
     * houver thread.
     */
    public static synchronized void start(final RavionGame game) {
        // thread is never reset to null, so at most one send runs per process.
        if (game == null || thread != null || !Telemetry.available()) {
            return;
        }
        Thread t = new Thread(() -> {
            try {
                Thread.sleep(ThreadLocalRandom.current().nextLong(JITTER_MIN_MS, JITTER_MAX_MS));
                Client client = waitConnection(game);
                if (client == null) {
                    System.out.println("[TELEMETRIA] Sem conexão com o servidor: a contagem de crashes vai na próxima abertura.");
                    return;
                }
                sendPending(packet -> deliver(client, packet));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (RuntimeException | Error e) {
                // uma falha aqui só é logada e nunca derruba o cliente
                System.out.println("[TELEMETRIA] Contagem de crashes não enviada: " + e);
            }
        }, "telemetry-opening");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        thread = t;
        t.start();
    }

    /** Espera a thread de envio terminar, até o teto. */
    static void awaitDone(long timeoutMs) throws InterruptedException {
        Thread t = thread;
        if (t != null) {
            t.join(timeoutMs);
        }
    }

    /**
     * Espera a conexão segura ficar pronta, até o teto; confirma de novo depois de 1s.
     */
    private static Client waitConnection(RavionGame game) throws InterruptedException {
        long deadline = System.currentTimeMillis() + WAIT_CONNECTION_MS;
        while (System.currentTimeMillis() < deadline) {
            Client c = game.client;
            if (c != null && SecureNet.isReady(c)) {
                // The connection is checked again after 1 s, so one that drops right after
                // becoming ready is not used.
                Thread.sleep(1_000);
                if (SecureNet.isReady(c)) {
                    return c;
                }
                // This returns at once instead of waiting again until the deadline.
                return null; // caiu no meio: não envia
            }
            Thread.sleep(250);
        }
        return null;
    }

    /**
     * Manda UM pacote e espera o ACK deste id, até o teto. Confere a conexão outra vez no
     * momento de enviar.
     */
    private static boolean deliver(Client client, final NetworkHelper.ClientErrorReportPacket packet) {
        // The flag is an array so the anonymous listener can set it. It is also the monitor for
        // wait/notify.
        final boolean[] acked = {false};
        Listener onAck = new Listener() {
            @Override
            public void received(Connection connection, Object object) {
                if (object instanceof NetworkHelper.ClientErrorReportAck
                        && ((NetworkHelper.ClientErrorReportAck) object).reportId == packet.reportId) {
                    synchronized (acked) {
                        acked[0] = true;
                        acked.notifyAll();
                    }
                }
            }
        };
        // The listener is added before sending so an ACK that arrives immediately is not missed.
        // It is always removed in finally.
        client.addListener(onAck);
        try {
            if (!SecureNet.isReady(client)) {
                return false;
            }
            client.sendTCP(packet);
            long deadline = System.currentTimeMillis() + ACK_TIMEOUT_MS;
            synchronized (acked) {
                // The loop guards against spurious wakeups and recomputes the remaining time on
                // each pass.
                while (!acked[0]) {
                    long remaining = deadline - System.currentTimeMillis();
                    if (remaining <= 0) {
                        break;
                    }
                    acked.wait(remaining);
                }
                return acked[0];
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } catch (RuntimeException e) {
            return false;
        } finally {
            client.removeListener(onAck);
        }
    }

    /**
     * Os grupos a enviar, do mais novo para o mais velho: pula o que já foi entregue ou tem mais
     * de 14 dias, agrupa por {@link #groupKey} e fica com os {@link #MAX_GROUPS} primeiros grupos
     * distintos. Não lê prefs: recebe a pasta dos logs, o estado e o relógio.
     */
    static List<Group> pick(File dir, Properties state, long now) {
        List<Group> groups = new ArrayList<Group>();
        // Only crash-*.txt files are read. listFiles gives null when the folder is missing or
        // unreadable.
        File[] logs = dir.listFiles((d, name) -> name.startsWith("crash-") && name.endsWith(".txt"));
        if (logs == null || logs.length == 0) {
            return groups;
        }
        // Newest first, so each group's first file is its newest, and the cap keeps the newest
        // distinct crashes.
        Arrays.sort(logs, Comparator.comparingLong(File::lastModified).reversed());

        Map<String, Group> byKey = new LinkedHashMap<String, Group>();
        for (File log : logs) {
            if (state.getProperty(SENT_PREFIX + log.getName()) != null) {
                continue; // já entregue: nunca mais sai
            }
            // 1_209_600_000 ms = 14 × 24 × 3600 × 1000.
            if (now - log.lastModified() > 1_209_600_000L) {
                continue; // mais de 14 dias
            }
            String text;
            try {
                text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).replace("\r\n", "\n");
            } catch (IOException | RuntimeException e) {
                continue;
            }
            String stage = stageOf(text);
            if (stage == null) {
                continue; // sem etapa no header
            }
            String minimal = minimal(text);
            String key = groupKey(minimal);
            Group group = byKey.get(key);
            if (group == null) {
                // Once three groups exist, a fourth distinct crash is skipped, but files that
                // match existing groups still join them.
                if (byKey.size() >= MAX_GROUPS) {
                    continue; // grupo distinto além do teto
                }
                group = new Group();
                group.text = minimal;
                group.summary = minimalSummary(text);
                group.stage = stage;
                group.build = Telemetry.headerValue(text, "Build: ");
                // relógio do grupo = o mais recente (lemos do novo para o velho)
                group.occurredAtMs = log.lastModified();
                byKey.put(key, group);
            }
            group.files.add(log);
        }
        groups.addAll(byKey.values());
        return groups;
    }

    /**
     * Um ciclo inteiro contra um envio injetado: escolhe, grava o {@code reportId} de cada grupo
     * ANTES do primeiro envio, manda até o primeiro grupo que falhar e marca SÓ o que foi aceito.
     * Devolve quantos foram aceitos.
     */
    static int sendPending(Predicate<NetworkHelper.ClientErrorReportPacket> sender) {
        File dir = CrashLog.dir();
        Properties state = Telemetry.loadState(dir);
        List<Group> groups = pick(dir, state, System.currentTimeMillis());
        if (groups.isEmpty()) {
            return 0;
        }
        boolean minted = false;
        for (Group group : groups) {
            // The id is keyed on the group's newest file. A newer crash of the same kind before
            // delivery therefore yields a new key and a new id.
            String idKey = ID_PREFIX + group.files.get(0).getName();
            group.reportId = Telemetry.parseLongOr(state.getProperty(idKey), 0L);
            if (group.reportId <= 0) {
                // The range [1, Long.MAX_VALUE) never gives 0, which the check above reads as "no
                // id".
                group.reportId = ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
                state.setProperty(idKey, Long.toString(group.reportId));
                minted = true;
            }
        }
        if (minted) {
            Telemetry.saveState(dir, state, false); // grava ANTES da rede: o id se mantém entre tentativas
        }
        int sent = 0;
        for (Group group : groups) {
            if (!sender.test(packet(group))) {
                break; // este grupo e os seguintes ficam pendentes
            }
            sent++;
            for (File fired : group.files) {
                // Every file of the group is marked, so files counted in packet.count are never
                // sent again.
                state.setProperty(SENT_PREFIX + fired.getName(), "1");
            }
        }
        if (sent > 0) {
            // State is saved only when something was delivered.
            Telemetry.saveState(dir, state, true);
        }
        System.out.println("[TELEMETRIA] Contagem de crashes: " + sent + " de " + groups.size()
                + " aceitos pelo servidor" + (sent < groups.size() ? " (o resto vai na próxima abertura)." : "."));
        return sent;
    }

    static NetworkHelper.ClientErrorReportPacket packet(Group g) {
        NetworkHelper.ClientErrorReportPacket packet = new NetworkHelper.ClientErrorReportPacket();
        packet.reportId = g.reportId;
        packet.kind = 2;
        // Example: 125_999 ms becomes 120_000.
        packet.occurredAtMs = g.occurredAtMs / 60_000L * 60_000L; // truncado ao minuto
        packet.count = g.files.size();
        packet.build = Telemetry.cut(g.build, 64);
        // Anonymizing before cutting means a user name that straddles the limit is still replaced.
        packet.summary = Telemetry.cut(anonymize(g.summary), 300);
        packet.text = Telemetry.cut(anonymize(g.text), 6000);
        return packet;
    }

    /** Etapa do crash: o primeiro token do header {@code Etapa: }. */
    static String stageOf(String text) {
        String code = Telemetry.headerValue(text, "Etapa: ");
        if (code == null) {
            return null;
        }
        int sp = code.indexOf(' ');
        // "Etapa: X rest" gives X. With a leading space (sp == 0), the whole value is kept.
        return sp > 0 ? code.substring(0, sp) : code;
    }

    /** Resumo de uma linha: o contexto AbnormalExit, ou só o tipo da primeira exceção. */
    static String minimalSummary(String text) {
        String ctx = Telemetry.headerValue(text, "Contexto: ");
        if (ctx != null && ctx.startsWith("AbnormalExit[")) {
            return ctx;
        }
        String ex = Telemetry.firstExceptionLine(text);
        // "?" when the log has no exception line.
        return ex != null ? exceptionType(ex) : "?";
    }

    /**
     * O log encolhido ao essencial: as linhas do header com prefixo em {@link #KEEP} e a de
     * AbnormalExit, o tipo da exceção (SEM mensagem) e até 3 linhas de stack ({@code at ...}).
     * Logs sem stack no padrão {@code at ...} saem só com o header.
     */
    static String minimal(String text) {
        StringBuilder s = new StringBuilder(512);
        String[] lines = text.replace("\r\n", "\n").split("\n");
        int i = 0;
        while (i < lines.length) {
            String line = lines[i];
            // The line right before the first "\tat " line is taken as the exception. Later lines
            // are not checked for header prefixes.
            if (i + 1 < lines.length && lines[i + 1].startsWith("\tat ")) {
                break; // chegou na stack: esta linha é a exceção
            }
            if (line.startsWith("Contexto: AbnormalExit[")) {
                s.append(line).append('\n');
            } else {
                for (String prefix : KEEP) {
                    if (line.startsWith(prefix)) {
                        s.append(line).append('\n');
                        break;
                    }
                }
            }
            i++;
        }
        if (i < lines.length) {
            // The blank line separates header from body; groupKey relies on it to find where the
            // body starts.
            s.append('\n').append(exceptionType(lines[i])).append('\n');
            int frames = 0;
            i++;
            // At most three frames are copied, and a "Caused by" line ends the copy.
            while (i < lines.length && frames < 3 && lines[i].startsWith("\tat ")) {
                s.append(lines[i]).append('\n');
                frames++;
                i++;
            }
        }
        return s.toString();
    }

    /**
     * Chave do grupo: o tipo de AbnormalExit (até o {@code ]}) e o corpo depois da linha em
     * branco, sem dígitos, para que ids e hashcodes não separem o mesmo crash.
     */
    static String groupKey(String text) {
        StringBuilder key = new StringBuilder();
        boolean body = false;
        for (String line : text.split("\n")) {
            if (line.startsWith("Contexto: AbnormalExit[")) {
                int close = line.indexOf(']');
                // Only the part up to the first ']' is used, so extra details after the type do
                // not split a group. Without ']' the whole line is used.
                key.append(close > 0 ? line.substring(0, close + 1) : line).append('|');
            }
            if (line.isEmpty()) {
                body = true;
            } else if (body) {
                key.append(line.trim()).append('|');
            }
        }
        // Example: "Foo.java:123" becomes "Foo.java:#".
        return key.toString().replaceAll("[0-9]+", "#");
    }

    /** Só o tipo da exceção, sem a mensagem. */
    static String exceptionType(String line) {
        String t = line.trim();
        int colon = t.indexOf(':');
        // Example: "java.io.IOException: disk full" becomes "java.io.IOException".
        return colon > 0 ? t.substring(0, colon) : t;
    }

    // nome do usuário em caminhos do Windows
    private static final Pattern WIN_USER =
            Pattern.compile("(?i)([a-z]:[\\\\/]+(?:users|documents and settings)[\\\\/]+)[^\\\\/\\s:;\"']+");
    // nome do usuário em caminhos Unix/macOS
    private static final Pattern NIX_USER =
            Pattern.compile("(/(?:home|Users)/)[^/\\s:;\"']+");

    /**
     * Tira do texto o HOME do usuário, o nome em caminhos de usuário e o nome do usuário solto,
     * ANTES de ir pro servidor.
     */
    static String anonymize(String report, String home, String user) {
        if (report == null) {
            return null;
        }
        String text = report;
        // A home of three characters or fewer is skipped, so a root such as "/" does not replace
        // every separator. Both the backslash and the forward-slash forms are replaced.
        if (home != null && home.length() > 3) {
            text = text
                    .replace(home, "<home>")
                    .replace(home.replace('\\', '/'), "<home>");
        }
        // The path prefix ($1) is kept; only the segment after the users folder is replaced.
        text = WIN_USER.matcher(text).replaceAll("$1<user>");
        text = NIX_USER.matcher(text).replaceAll("$1<user>");
        // Names shorter than three characters are skipped. The letter and digit boundaries leave a
        // name that appears inside another word alone.
        if (user != null && user.length() >= 3) {
            // o nome do usuário solto no texto, como palavra inteira
            Pattern rest = Pattern.compile("(?i)(?<![\\p{L}\\p{N}])" + Pattern.quote(user) + "(?![\\p{L}\\p{N}])");
            text = rest.matcher(text).replaceAll(Matcher.quoteReplacement("<user>"));
        }
        return text;
    }

    private static String anonymize(String report) {
        return anonymize(report,
                System.getProperty("user.home"),
                System.getProperty("user.name"));
    }

    /** Um grupo de crashes iguais, com os arquivos de crash que este envio quita. */
    static final class Group {
        String text;
        String summary;
        String stage;
        String build;
        long occurredAtMs;
        long reportId;
        /**
         * Files are ordered newest first; the first one keys the reportId.
         */
        final List<File> files = new ArrayList<File>();
    }
}
