package com.renrarel.shared.net;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

/**
 * Mede o tráfego de rede por tipo de pacote.
 *
 * <p>Quem emite apenas entrega os ingredientes ({@link #count} por pacote, {@link #drain} ao fechar a
 * janela); a soma por tipo, a ordem e o texto do resumo ficam aqui.
 *
 * <p>A tabela de tipos não precisa de cadastro: é um {@code ConcurrentHashMap} populado sozinho, na
 * primeira vez que o tipo aparece.
 *
 * <p>Thread-safe: {@link #count} e {@link #drain} podem rodar em threads diferentes.
 */
public final class NetStats {

    /**
     * Interruptor global: desligado, {@link #count} nem chega a tocar no mapa.
     */
    public static volatile boolean enabled;

    private NetStats() {
    }

    /**
     * Entries are never removed: drain resets a type's adders and leaves the type in the map, so
     * later packets of that type reuse the same counter.
     */
    private static final Map<Class<?>, Counter> COUNTERS = new ConcurrentHashMap<>();

    /** Um tipo de pacote com suas vias da rede separadas: TCP e UDP. */
    private static final class Counter {
        /**
         * LongAdder keeps concurrent increments from many network threads cheap; the exact total
         * is read only in drain.
         */
        final LongAdder tcpCount = new LongAdder();
        final LongAdder tcpBytes = new LongAdder();
        final LongAdder udpCount = new LongAdder();
        final LongAdder udpBytes = new LongAdder();
    }

    /**
     * Uma linha da estatística, por tipo de pacote.
     *
     * @param type       nome simples da classe do pacote
     * @param tcpCount   pacotes, via TCP
     * @param tcpBytes   bytes, via TCP
     * @param udpCount   pacotes, via UDP
     * @param udpBytes   bytes, via UDP
     */
    public record Line(String type, long tcpCount, long tcpBytes, long udpCount, long udpBytes) {
        public long count() {
            return tcpCount + udpCount;
        }

        public long bytes() {
            return tcpBytes + udpBytes;
        }
    }

    /**
     * Conta um pacote com o seu tamanho em bytes, na via indicada. Não faz nada com a estatística
     * desligada ou com pacote {@code null}.
     */
    public static void count(Object packet, int bytes, boolean udp) {
        if (!enabled || packet == null) {
            return;
        }
        // computeIfAbsent cria o contador do tipo na primeira vez que ele aparece.
        Counter counter = COUNTERS.computeIfAbsent(packet.getClass(), type -> new Counter());
        if (udp) {
            counter.udpCount.increment();
            counter.udpBytes.add(bytes);
        } else {
            counter.tcpCount.increment();
            counter.tcpBytes.add(bytes);
        }
    }

    /**
     * Fecha a janela e devolve o acumulado, zerando os contadores.
     *
     * @return as linhas mais pesadas primeiro; tipos com tráfego zero ficam de fora
     */
    public static List<Line> drain() {
        List<Line> lines = new ArrayList<>();
        for (Map.Entry<Class<?>, Counter> entry : COUNTERS.entrySet()) {
            Counter counter = entry.getValue();
            // Each adder is reset on its own, not all four at once. A packet counted while this
            // runs can put its count in this window and its bytes in the next.
            Line line = new Line(entry.getKey().getSimpleName(), counter.tcpCount.sumThenReset(),
                    counter.tcpBytes.sumThenReset(), counter.udpCount.sumThenReset(), counter.udpBytes.sumThenReset());
            if (line.count() > 0) {
                lines.add(line);
            }
        }
        // Sorted by bytes, not by packet count, heaviest first, so drainSummary can cut the tail
        // with maxLines.
        lines.sort((a, b) -> Long.compare(b.bytes(), a.bytes()));
        return lines;
    }

    /**
     * Uma linha-resumo: {@code "2.165 pacotes / 181 KB em 3 s"} e, em seguida, até {@code maxLines}
     * das linhas mais pesadas, uma a uma — {@code "TeleportRequest 110 (14 KB)"}.
     *
     * <p>{@code String.format} usa {@code Locale.ROOT}, e o separador de milhar vira ponto.
     *
     * @param maxLines quantas das linhas mais pesadas entram no texto ({@link #drain} já as entrega ordenadas)
     * @param seedSec duração da janela, em segundos, escrita no resumo
     * @return o resumo, ou {@code null} quando a janela não registrou nada
     */
    public static String drainSummary(int maxLines, long seedSec) {
        List<Line> lines = drain();
        if (lines.isEmpty()) {
            return null;
        }
        // Totals cover every line, including those beyond maxLines.
        long packets = 0;
        long bytes = 0;
        for (Line line : lines) {
            packets += line.count();
            bytes += line.bytes();
        }
        // %,d with Locale.ROOT groups with commas, which are then swapped for dots: 2165 becomes
        // "2,165", then "2.165".
        StringBuilder summary = new StringBuilder()
                .append(String.format(Locale.ROOT, "%,d", packets).replace(',', '.'))
                .append(" pacotes / ").append(size(bytes))
                .append(" em ").append(seedSec).append(" s");
        // A maxLines of zero or less leaves only the totals.
        int detailed = Math.min(maxLines, lines.size());
        for (int i = 0; i < detailed; i++) {
            Line line = lines.get(i);
            summary.append(" | ").append(line.type())
                    .append(' ').append(String.format(Locale.ROOT, "%,d", line.count()).replace(',', '.'))
                    .append(" (").append(size(line.bytes()));
            // Mixed traffic shows the UDP share, as in "110 (14 KB, 40 UDP)". UDP-only traffic
            // shows ", UDP", and TCP-only traffic adds nothing.
            if (line.udpCount() > 0 && line.tcpCount() > 0) {
                summary.append(", ").append(line.udpCount()).append(" UDP");
            } else if (line.udpCount() > 0) {
                summary.append(", UDP");
            }
            summary.append(')');
        }
        return summary.toString();
    }

    /** Tamanho legível: bytes, KB sem casas decimais, ou MB com vírgula decimal ("5,4 MB"). */
    static String size(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        if (bytes < 1024 * 1024) {
            // Rounded to whole KB: 14,336 bytes is 14.0 KB, written "14 KB".
            return String.format(Locale.ROOT, "%.0f KB", bytes / 1024.0);
        }
        // Locale.ROOT writes a dot, which is swapped for a comma: 5,662,310 bytes is 5.4 MB,
        // written "5,4 MB".
        return String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024)).replace('.', ',');
    }
}
