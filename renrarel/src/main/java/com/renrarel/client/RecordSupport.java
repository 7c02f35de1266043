package com.renrarel.client;

import java.util.Objects;

/**
 * hashCode/toString no estilo de record: {@link #hash} combina os campos em base 31 e
 * {@link #describe} monta o toString.
 */
public final class RecordSupport {

    private RecordSupport() {}

    /** Hash dos campos em base 31, sem alocar. */
    public static int hash(int a, long b, Object c, Object d) {
        int h = a;
        // Same scheme as a record hash, h = 31*h + field. Example: a=1, b=0, c=null, d=null gives
        // ((1*31+0)*31+0)*31+0 = 29791.
        h = 31 * h + Long.hashCode(b);
        h = 31 * h + Objects.hashCode(c);
        h = 31 * h + Objects.hashCode(d);
        return h;
    }

    /** Variante do {@link #hash} para quatro {@code long}s e um objeto. */
    public static int hash(long a, long b, long c, long d, Object e) {
        // Argument order matters: swapping two fields changes the hash.
        int h = Long.hashCode(a);
        h = 31 * h + Long.hashCode(b);
        h = 31 * h + Long.hashCode(c);
        h = 31 * h + Long.hashCode(d);
        h = 31 * h + Objects.hashCode(e);
        return h;
    }

    /** Variante do {@link #hash} para um {@code boolean} e quatro objetos. */
    public static int hash(boolean a, Object b, Object c, Object d, Object e) {
        int h = Boolean.hashCode(a);
        h = 31 * h + Objects.hashCode(b);
        h = 31 * h + Objects.hashCode(c);
        h = 31 * h + Objects.hashCode(d);
        h = 31 * h + Objects.hashCode(e);
        return h;
    }

    /** {@code toString} de um record: {@code Tipo[nome=valor, ...]}; os nomes vêm separados por {@code ;}. */
    public static String describe(Object[] values, Class<?> type, String names) {
        // Empty names gives "Type[]". values needs at least as many entries as there are labels;
        // extra values are ignored.
        String[] labels = names.isEmpty() ? new String[0] : names.split(";");
        StringBuilder sb = new StringBuilder();
        sb.append(type.getSimpleName()).append("[");
        for (int i = 0; i < labels.length; i++) {
            sb.append(labels[i]).append("=").append(values[i]);
            if (i != labels.length - 1) sb.append(", ");
        }
        return sb.append("]").toString();
    }
}
