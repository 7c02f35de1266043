package com.renrarel.client.screens;

import java.lang.reflect.Field;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acesso por reflexão a campos opcionais dos pacotes do servidor; os campos
 * encontrados (ou ausentes) ficam em cache por classe e nome.
 */
final class ServerExtras {
    private ServerExtras() {}

    private static final Object MISSING = new Object();
    private static final ConcurrentHashMap<String, Object> FIELDS = new ConcurrentHashMap<>();

    private static Field field(Class<?> cls, String name) {
        // Misses are cached as MISSING because computeIfAbsent stores nothing for null. Each
        // class/name pair is looked up only once.
        Object v = FIELDS.computeIfAbsent(cls.getName() + "#" + name, k -> {
            try {
                // getField only finds public fields, including inherited ones.
                return cls.getField(name);
            } catch (ReflectiveOperationException | RuntimeException e) {
                return MISSING;
            }
        });
        return v instanceof Field ? (Field) v : null;
    }

    /** Valor do campo {@code result}, ou 0 se o pacote não tiver o campo. */
    static int hitResult(Object packet) {
        if (packet == null) return 0;
        Field f = field(packet.getClass(), "result");
        if (f == null) return 0;
        try {
            // A null or non-Number value throws, and the catch turns that into 0.
            return ((Number) f.get(packet)).intValue();
        } catch (ReflectiveOperationException | RuntimeException e) {
            return 0;
        }
    }

    /** Identifica o pacote pelo nome simples da classe. */
    static boolean isRewardReveal(Object packet) {
        // Any class with that simple name matches, whatever its package.
        return packet != null
                && "RewardRevealPacket".equals(packet.getClass().getSimpleName());
    }

    /** Campo int[] pelo nome, ou vazio se o pacote não o tiver. */
    static int[] ints(Object packet, String name) {
        if (packet == null) return new int[0];
        Field f = field(packet.getClass(), name);
        if (f == null) return new int[0];
        try {
            Object v = f.get(packet);
            // A null or non-int[] value yields an empty array, so the result is never null.
            return v instanceof int[] ? (int[]) v : new int[0];
        } catch (ReflectiveOperationException | RuntimeException e) {
            return new int[0];
        }
    }
}
