package com.renrarel.client.effects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.IntPredicate;

/**
 * Estados gráficos por criatura: clarão de dano, recuo do ataque, congelamento e a cauda da barra de vida.
 * Cada instância pertence a uma entidade, chaveada pelo id dela no {@link Registry}.
 */
public final class EntityFx {

    /** Contagem regressiva do clarão ao ser atingido. Zero = nada. */
    public float flash;
    /** Componentes da cor do clarão. */
    public float flashR = 1f, flashG = 1f, flashB = 1f;
    public float flashMax = 0.07f;

    /** Cauda visual da barra de vida. */
    public final com.renrarel.client.effects.BarTrail bar = new com.renrarel.client.effects.BarTrail();
    /** Contagem regressiva do recuo de atacar e a direção do deslocamento. */
    public float recoil, recoilX, recoilY;

    /** Contagem regressiva do congelamento. */
    public float freeze;
    public float frozenTime = -1f;

    /** Desconta {@code dt} de cada estado ativo, sem passar de zero. */
    public void update(float dt) {
        // Each countdown stops at zero and is never pushed negative. A value set to zero or below
        // is left untouched.
        if (flash > 0) flash = Math.max(0f, flash - dt);
        if (recoil > 0) recoil = Math.max(0f, recoil - dt);
        if (freeze > 0) freeze = Math.max(0f, freeze - dt);
    }

    /** Todos os estados zerados: candidata à coleta. */
    public boolean idle() {
        // Only the three countdowns decide this. The bar trail is not consulted.
        return flash <= 0 && recoil <= 0 && freeze <= 0;
    }

    /**
     * Mapa id -> {@link EntityFx}. A cada 120 atualizações descarta os estados de quem não está mais
     * vivo e já está parado.
     */
    public static final class Registry {
        private final HashMap<Integer, EntityFx> byId = new HashMap<>();
        private final ArrayList<Integer> drop = new ArrayList<>();
        private int frame;

        /**
         * Creates the entry on demand. Calling this for an id that has already gone recreates its
         * state, and the sweep in update drops it again.
         */
        public EntityFx get(int id) {
            EntityFx fx = byId.get(id);
            if (fx == null) {
                fx = new EntityFx();
                byId.put(id, fx);
            }
            return fx;
        }

        /** Os estados da entidade sem criar um novo; nulo se ela nunca teve. */
        public EntityFx peek(int id) {
            return byId.get(id);
        }

        public void remove(int id) {
            byId.remove(id);
        }

        public void clear() {
            byId.clear();
        }

        /** Atualiza tudo e, a cada 120 chamadas, descarta quem não passa em {@code live} e está idle. */
        public void update(float dt, java.util.function.IntPredicate live) {
            for (EntityFx fx : byId.values()) fx.update(dt);
            // Counts calls, not time. At 60 updates per second the sweep runs about every two
            // seconds.
            if (++frame < 120) return;
            frame = 0;
            // Ids are gathered first and removed afterwards. Removing from the map while iterating
            // its entrySet would throw ConcurrentModificationException.
            drop.clear();
            for (Map.Entry<Integer, EntityFx> e : byId.entrySet()) {
                // Both conditions are required, so an entity that is no longer live keeps its
                // state until its flash, recoil and freeze run out.
                if (!live.test(e.getKey()) && e.getValue().idle()) drop.add(e.getKey());
            }
            for (int id : drop) byId.remove(id);
        }

        public int size() {
            return byId.size();
        }
    }
}
