package com.renrarel.shared.net;

import java.util.Arrays;

/**
 * Janela anti-replay por bitmap, em memória fixa (~1 KB) sem alocação por pacote.
 *
 * <p>Aceita números de sequência maiores que o atual, e os anteriores até {@value #SIZE} atrás;
 * cada número marcado só é aceito uma vez. Números muito antigos (fora da janela) são
 * descartados — é o trade-off clássico do IPsec: pacotes que chegam com mais de {@value #SIZE}
 * números de atraso são descartados como replay.</p>
 */
public final class ReplayWindow {

    /** Tamanho da janela, em números de sequência. */
    public static final int SIZE = 8192;
    /** Máscara para o ciclo no bitmap (ring do tamanho da janela). */
    private static final int MASK = SIZE - 1;

    /**
     * 128 longs of 64 bits: one bit per sequence number, indexed by seq modulo SIZE.
     */
    private final long[] bits = new long[SIZE / 64];
    private long highest = 0;

    /** Seq é aceitável? (não foi visto e está dentro da janela, ou é o novo máximo) — sem marcar. */
    public boolean canAccept(long seq) {
        // Zero and negatives are never accepted, so valid sequences start at 1, and a highest of 0
        // means nothing has been seen.
        if (seq <= 0) {
            return false;
        }
        if (seq > highest) {
            return true; // avança a janela
        }
        // With highest at 10000, seq 1809 is still inside (distance 8191) and 1808 is out
        // (distance 8192).
        if (highest - seq >= SIZE) {
            return false; // muito antigo: fora da janela
        }
        int pos = (int) (seq & MASK);
        return (bits[pos >>> 6] & (1L << (pos & 63))) == 0L;
    }

    /** Marca o seq como visto. <b>Pressupõe {@link #canAccept}</b> já feito. */
    public void mark(long seq) {
        if (seq > highest) {
            if (seq - highest < SIZE) {
                // Avança zerando as posições do caminho.
                for (long s = highest + 1; s < seq; s++) {
                    int p = (int) (s & MASK);
                    bits[p >>> 6] &= ~(1L << (p & 63));
                }
            } else {
                Arrays.fill(bits, 0L); // salto maior que a janela
            }
            highest = seq;
        }
        int pos = (int) (seq & MASK);
        bits[pos >>> 6] |= (1L << (pos & 63));
    }

    public long highest() {
        return highest;
    }
}
