package com.renrarel.shared.net;

import com.esotericsoftware.kryonet.Client;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Listener;
import com.esotericsoftware.kryonet.Server;
import com.esotericsoftware.kryonet.Serialization;
import com.renrarel.shared.NetworkHelper;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Locale;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Fábrica de endpoints KryoNet protegidos por {@link SecureSerialization}. A autenticidade do
 * servidor depende do pinning da chave em {@code server_config.json}.
 *
 * <p>O handshake roda no TCP, antes da conexão ser considerada pronta. O cliente aguarda a
 * resposta do servidor por até {@value #HANDSHAKE_TIMEOUT_MS} ms. O servidor pode conferir o
 * build do cliente no hello e recusar com mensagem de "atualize o jogo".</p>
 */
public final class SecureNet {
    private SecureNet() {
    }

    public static final int HANDSHAKE_TIMEOUT_MS = 5000;

    /** Mensagem exibida ao cliente desatualizado. */
    static final String OUTDATED_MESSAGE =
            "Your client is outdated. Please download the latest version of the game!";

    /** Build do cliente local. */
    public static volatile long clientBuild = 0;
    /** Idioma do cliente local. */
    public static volatile Supplier<Integer> clientLang;
    /** Texto exibido ao cliente desatualizado; sem ele, vale {@link #OUTDATED_MESSAGE}. */
    public static volatile Supplier<String> outdatedText;

    /**
     * Lado servidor: conferência do build no handshake. Devolve a mensagem de recusa, ou
     * {@code null} para liberar.
     */
    public static volatile BiFunction<Connection, HandshakeHello, String> buildCheck;

    /**
     * Lado servidor: chamado após aceitar o handshake e enviar a resposta.
     */
    public static volatile Consumer<Connection> onServerReady;

    /**
     * Servidor cifrado. As conexões agrupam mensagens por tick ({@link TickBatch.BatchingConnection})
     * e a thread de rede sobrevive a erros inesperados.
     */
    public static Server newServer(int writeBuffer, int objectBuffer, PrivateKey signingKey) {
        var ser = SecureSerialization.forServer(signingKey);
        var server = new Server(writeBuffer, objectBuffer, ser) {

            /** {@link #stop} sinaliza antes de parar, para {@link #run} distinguir o stop desejado de
             * uma queda acidental do loop. */
            private volatile boolean stopping;

            @Override
            protected Connection newConnection() {
                return new TickBatch.BatchingConnection();
            }

            /**
             * Bombeador robusto: um erro inesperado em {@code Server.run} é logado e o loop volta a
             * girar após 50 ms, em vez de matar a thread de rede.
             */
            @Override
            public void run() {
                // A normal return from super.run ends the thread; only a thrown error restarts the
                // loop.
                while (!stopping) {
                    try {
                        super.run();
                        return;
                    } catch (Throwable t) {
                        if (stopping) {
                            return; // erro ao desligar — nada a salvar
                        }
                        System.err.println("[NET] Erro na thread de rede do KryoNet (continua rodando): " + t);
                        t.printStackTrace();
                    }
                    try {
                        // The pause keeps an error that repeats on every pass from spinning the
                        // CPU and flooding the log.
                        Thread.sleep(50);
                    } catch (InterruptedException ignored) {
                        // An interrupt ends the loop instead of restarting it, and the interrupt
                        // flag is restored.
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }

            @Override
            public void stop() {
                // O sinal entra antes de super.stop(), para que um erro durante o desligamento não
                // faça o loop girar de novo.
                stopping = true;
                super.stop();
            }
        };
        server.addListener(new ServerListener(ser));
        return server;
    }

    /** Cliente cifrado. */
    public static Client newClient(int writeBuffer, int objectBuffer) {
        var ser = SecureSerialization.forClient();
        var client = new Client(writeBuffer, objectBuffer, ser);
        installClientListener(client, ser);
        return client;
    }

    /**
     * Instala o {@code Listener} do cliente — uma vez só por {@link SecureSerialization}
     * (protegido por {@link SecureSerialization#connectLock}). Ele desmonta os lotes do
     * {@link TickBatch} e fecha a conexão no sinal fatal.
     */
    private static void installClientListener(Client client, SecureSerialization ser) {
        // The flag is claimed under the lock, so of two racing callers only one adds the listener.
        // newClient, connect and ensureConnected all call this.
        synchronized (ser.connectLock) {
            if (ser.listenerInstalled) {
                return;
            }
            ser.listenerInstalled = true;
        }
        client.addListener(new Listener() {
            @Override
            public void received(Connection conn, Object object) {
                if (object instanceof NetworkHelper.BatchPacket lote) {
                    TickBatch.deliver(conn, lote);
                } else if (object == SecureSignal.FATAL) {
                    // Client.close() na thread de update trava com o close() do doConnect em outra
                    // thread (o KryoNet segura as chaves do selector aqui): fecha fora dela.
                    new Thread(conn::close, "secure-close").start();
                }
            }

            @Override
            public void disconnected(Connection conn) {
                ser.onDisconnected(conn);
            }
        });
    }

    private static SecureSerialization serializationOf(Client client) {
        var s = client.getSerialization();
        // Rejects any other serialization, including a server-side SecureSerialization.
        if (!(s instanceof SecureSerialization ss) || ss.isServer()) {
            throw new IllegalStateException("Client sem SecureSerialization: use SecureNet.newClient");
        }
        return ss;
    }

    /** Conexão segura já estabelecida? */
    public static boolean isReady(Client client) {
        // Checked first: a closed client is reported not ready, whatever the serialization says.
        if (!client.isConnected()) {
            return false;
        }
        Serialization s = client.getSerialization();
        return s instanceof SecureSerialization ss && ss.isReady(client);
    }

    /** Lado servidor: esta conexão tem sessão segura? */
    public static boolean isReady(Server server, Connection conn) {
        Serialization s = server.getSerialization();
        return s instanceof SecureSerialization ss && ss.isReady(conn);
    }

    public static boolean isLoopbackHost(String host) {
        if (host == null) {
            return false;
        }
        // Case and surrounding spaces are ignored, and the brackets of an IPv6 literal are
        // stripped, so " [::1]" counts as loopback.
        String normalized = host.trim().toLowerCase(Locale.ROOT);
        if (normalized.startsWith("[") && normalized.endsWith("]")) {
            normalized = normalized.substring(1, normalized.length() - 1);
        }
        // Only these exact names count; another 127.x address or a hostname that resolves to
        // loopback does not.
        return normalized.equals("localhost")
                || normalized.equals("127.0.0.1")
                || normalized.equals("::1")
                || normalized.equals("0:0:0:0:0:0:0:1");
    }

    // ---- Pinning --------------------------------------------------------------------------

    /** Resolve a chave de pinning do servidor ({@code null} só em localhost). Ver {@link NetCrypto}. */
    private static PublicKey resolvePinning(String host, String serverKeyB64) throws HandshakeException {
        // A configured key wins even for localhost; a blank value counts as absent.
        if (serverKeyB64 != null && !serverKeyB64.isBlank()) {
            try {
                return NetCrypto.parseSigningPublicKey(serverKeyB64);
            } catch (IllegalArgumentException badKey) {
                System.err.println("[CRYPTO] serverPublicKey inválida no server_config.json: "
                        + badKey.getMessage());
                throw new HandshakeException("Invalid server key in server_config.json. Please reinstall the game.",
                        "serverPublicKey inválida: " + badKey.getMessage());
            }
        }
        // Without a key, a loopback host connects unpinned. Any other host fails here, before a
        // socket is opened.
        if (isLoopbackHost(host)) {
            System.err.println("[CRYPTO][WARN] Conectando em " + host + " sem pinning, só dev.");
            return null;
        }
        System.err.println("[CRYPTO] Sem serverPublicKey no server_config.json para " + host
                + ": conexão recusada (o pinning só é dispensado em localhost).");
        throw new HandshakeException("Missing server key in server_config.json. Please reinstall the game.",
                "sem serverPublicKey para " + host);
    }

    // ---- Conexão -------------------------------------------------------------------------

    /** Conecta e faz o handshake, aguardando a resposta do servidor. */
    public static void connect(Client client, int timeoutMs, String host, int tcpPort, int udpPort,
            String serverKeyB64) throws IOException {
        var ser = serializationOf(client);
        // Resolved before taking the lock, so a bad or missing key fails without touching the
        // current connection.
        PublicKey pinned = resolvePinning(host, serverKeyB64);
        installClientListener(client, ser);
        synchronized (ser.connectLock) {
            doConnect(client, ser, timeoutMs, host, tcpPort, udpPort, pinned);
        }
    }

    public static void ensureConnected(Client client, int timeoutMs, String host, int tcpPort, int udpPort,
            String serverKeyB64) throws IOException {
        var ser = serializationOf(client);
        // Fast path without the lock when the client is already ready.
        if (isReady(client)) {
            return;
        }
        PublicKey pinned = resolvePinning(host, serverKeyB64);
        installClientListener(client, ser);
        synchronized (ser.connectLock) {
            // Checked again under the lock: of two concurrent callers only the first connects, and
            // the second finds the client ready.
            if (isReady(client)) {
                return;
            }
            doConnect(client, ser, timeoutMs, host, tcpPort, udpPort, pinned);
        }
    }

    private static void doConnect(Client client, SecureSerialization ser, int timeoutMs, String host,
            int tcpPort, int udpPort, PublicKey pinned) throws IOException {
        // Clears the previous session before the new socket can receive handshake traffic.
        ser.resetClient(client);
        // Roda sob o connectLock do chamador.
        client.connect(timeoutMs, host, tcpPort, udpPort);
        String refused;
        try {
            client.sendTCP(ser.beginClientHandshake(client, pinned));
            // Waits at most HANDSHAKE_TIMEOUT_MS for the reply; timeoutMs only goes to
            // client.connect.
            refused = ser.awaitClientReady(client, HANDSHAKE_TIMEOUT_MS);
        } catch (GeneralSecurityException unavailable) {
            refused = "X25519 indisponível nesta JRE: " + unavailable.getMessage();
        } catch (InterruptedException e) {
            // The interrupt flag is restored and the attempt ends as a refusal.
            Thread.currentThread().interrupt();
            refused = "interrompido";
        }
        if (refused != null) {
            // Every refusal closes the client, so a half-open connection is never left behind.
            client.close();
            System.err.println("[CRYPTO] Conexão segura com " + host + " falhou: " + refused);
            // This prefix must match the refusal text for an outdated client exactly, or the
            // player gets the generic message instead.
            if (refused.startsWith("recusado pelo servidor: cliente desatualizado")) {
                Supplier<String> text = outdatedText;
                String msg = text == null ? null : text.get();
                // A missing or blank custom text falls back to OUTDATED_MESSAGE.
                throw new HandshakeException(msg == null || msg.isBlank() ? OUTDATED_MESSAGE : msg, refused);
            }
            // Mensagem genérica ao jogador; o detalhe exato vai para o log e para getDetail().
            String userMessage = refused.contains("assinatura")
                    ? "Could not verify the server identity. Please reinstall the game."
                    : "Secure connection to the server failed. Please update the game.";
            // Refusals that mention "assinatura" get the identity message; all others get the
            // update message.
            throw new HandshakeException(userMessage, refused);
        }
        System.out.println("[CRYPTO] Conexão cifrada com " + host
                + (pinned != null ? " (servidor verificado)" : " (sem pinning, só dev)"));
    }

    // ---- Listener do servidor -------------------------------------------------------------

    static final class ServerListener extends Listener {
        private final SecureSerialization ser;

        ServerListener(SecureSerialization ser) {
            this.ser = ser;
        }

        @Override
        public void received(Connection conn, Object object) {
            if (object instanceof HandshakeHello hello) {
                // Confere o build antes de aceitar o handshake.
                BiFunction<Connection, HandshakeHello, String> versionCheck = buildCheck;
                // An exception in buildCheck is logged and leaves refusal null, so the handshake
                // goes on as if the build were accepted.
                String refusal = null;
                if (versionCheck != null) {
                    try {
                        refusal = versionCheck.apply(conn, hello);
                    } catch (RuntimeException e) {
                        System.err.println("[VERSÃO] Conferência do build da conexão " + conn.getID()
                                + " falhou: " + e);
                    }
                }
                if (refusal != null) {
                    System.err.println("[VERSÃO] Conexão " + conn.getID() + " recusada no handshake: cliente '"
                            + hello.buildText() + "' (handshake v" + (int) hello.version + ") -> " + refusal);
                    // Recusa sem mensagem: o motivo fica só no log do servidor.
                    conn.sendTCP(new HandshakeRefusal((byte) 1));
                    // The refusal goes out before the close, so the client can tell a refusal from
                    // a dropped connection.
                    conn.close();
                    return;
                }
                try {
                    HandshakeReply reply = ser.acceptHello(conn, hello);
                    // A null reply rejects the hello: the connection closes without an answer.
                    if (reply == null) {
                        conn.close();
                    } else {
                        // The reply goes out before onServerReady, so anything sent from that
                        // callback reaches the client after the handshake reply.
                        conn.sendTCP(reply);
                        Consumer<Connection> ready = onServerReady;
                        if (ready != null) {
                            // Caught here so that a failing callback doesn't fall into the outer
                            // catch and close an accepted connection.
                            try {
                                ready.accept(conn);
                            } catch (RuntimeException e) {
                                System.err.println("[NET] onServerReady da conexão " + conn.getID()
                                        + " falhou: " + e);
                            }
                        }
                    }
                } catch (GeneralSecurityException | RuntimeException e) {
                    System.err.println("[CRYPTO] Handshake da conexão " + conn.getID() + " falhou: " + e.getMessage());
                    conn.close();
                }
            } else if (object == SecureSignal.LEGACY_LOGIN) {
                // Cliente com protocolo antigo: login recusado com a mensagem de atualização.
                var deny = new NetworkHelper.LoginResponse();
                deny.success = false;
                deny.message = OUTDATED_MESSAGE;
                // The denial is sent before the close, so the old client can show the update
                // message.
                conn.sendTCP(deny);
                conn.close();
            } else if (object == SecureSignal.FATAL) {
                conn.close();
            }
        }

        @Override
        public void disconnected(Connection conn) {
            ser.onDisconnected(conn);
        }
    }

    /**
     * Falha no handshake com motivo legível. A mensagem vai ao usuário; o campo
     * {@link #getDetail()} é o detalhe técnico, só para log.
     */
    public static class HandshakeException extends IOException {
        private final String detail;

        public HandshakeException(String userMessage, String detail) {
            super(userMessage);
            this.detail = detail;
        }

        /** Detalhe técnico (log); a mensagem da exceção vai ao jogador. */
        public String getDetail() {
            return detail;
        }
    }
}
