package com.renrarel.client.effects.fx;

/**
 * Gerador pseudo-aleatório pequeno e sem alocação (variante do mulberry32),
 * reiniciado com {@link #seed(int)} para dar sequências reproduzíveis.
 */
public final class Rng {
    private int state;

    /** Reinicia a sequência a partir de {@code s}, espalhado pelo hash multiplicativo 2654435761. */
    public Rng seed(int s) {
        // The long product is masked to 32 bits. The same s always restarts the same sequence.
        state = (int)((s * 2654435761L) & 0xFFFFFFFFL);
        return this;
    }

    /** Próximo float em [0, 1); avança o estado. */
    public float next() {
        int z = (state += 0x6D2B79F5); // mulberry32
        z = (z ^ (z >>> 15)) * (z | 1);
        z = ((z ^ (z >>> 7)) * (z | 61) + z) ^ z;
        z = z ^ (z >>> 14);
        // z is read as unsigned 32 bits and divided by 2^32, then held below 1 after rounding to float.
        return Math.min((float)((z & 0xFFFFFFFFL) / 4294967296.0), 0x1.fffffep-1f);
    }
}
