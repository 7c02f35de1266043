package com.renrarel.shared.net;

import com.esotericsoftware.kryonet.FrameworkMessage;

/**
 * Sinais internos do canal seguro. Implementam {@link FrameworkMessage}, por isso não entram nos
 * lotes do {@link TickBatch}.
 */
public final class SecureSignal implements FrameworkMessage {

    /**
     * Private so that only the three constants exist. Listeners compare them with ==, so any other
     * instance would match nothing.
     */
    private SecureSignal(String name) {
        this.name = name;
    }

    private final String name;

    public static final SecureSignal DROPPED = new SecureSignal("DROPPED");

    /**
     * Login de cliente com protocolo antigo; o servidor responde com login recusado.
     */
    public static final SecureSignal LEGACY_LOGIN = new SecureSignal("LEGACY_LOGIN");

    /** Erro fatal: quem recebe fecha a conexão. */
    public static final SecureSignal FATAL = new SecureSignal("FATAL");

    @Override
    public String toString() {
        return "SecureSignal." + name;
    }
}
