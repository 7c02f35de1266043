package com.renrarel.shared.net;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.Registration;
import com.esotericsoftware.kryo.io.ByteBufferInput;
import com.esotericsoftware.kryo.io.ByteBufferOutput;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.FrameworkMessage;
import com.renrarel.shared.NetworkHelper;
import com.renrarel.shared.SyncKryoSerialization;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serialização KryoNet com handshake e frames cifrados: toda conexão passa por aqui.
 *
 * Fases de cada conexão:
 *
 *   NEW ──► (servidor) recebeu HandshakeHello ──► HELLO_RECEIVED ──► acceptHello ──► READY
 *   NEW ──► (servidor) LoginPacket em texto puro ───► LEGACY
 *   NEW ──► (cliente)  envia o Hello ──► recebeu/validou o Reply ──► READY
 *
 *   READY: todo pacote vai dentro de um frame cifrado-e-autenticado AES-GCM.
 *
 * O primeiro byte distingue os frames: o pacote em texto puro começa com o registro
 * da classe (diferente de zero); o frame cifrado começa com a marca 0x00.
 *
 * Segurança:
 *  - acordo de chaves X25519 e AES-GCM (JCA);
 *  - autenticidade do servidor pela assinatura do transcript, conferida com a chave fixada;
 *  - a chave efêmera do cliente é descartada depois do handshake;
 *  - anti-replay por contador (janela deslizante) + nonce que embute o sentido;
 *  - versão do handshake anunciada no Hello.
 *
 * Buffer cheio lança KryoException: pacote cifrado não é serializável parcialmente.
 */
public class SecureSerialization extends SyncKryoSerialization {

    /** Frame cifrado: [marca 0x00][contador 8B][corpo cifrado][tag 16B]. */
    static final byte MARKER = 0x00;
    /**
     * Marker byte plus 8-byte counter. All of it is authenticated as AAD.
     */
    static final int HEADER = 1 + 8;
    static final int TAG = 16;
    /** Bytes que o frame cifrado acrescenta ao pacote serializado. */
    public static final int OVERHEAD = HEADER + TAG;

    /** Direção no nonce: impede reflexão entre os dois lados ("C2S1" e "S2C1" em ASCII). */
    static final int DIR_C2S = 0x4332_5331;
    /**
     * The distinct direction values keep the two sides' nonces apart for the same counter.
     */
    static final int DIR_S2C = 0x5332_4331;

    static final int NEW = 0;
    static final int HELLO_SENT = 1;    // cliente aguarda o Reply
    static final int HELLO_RECEIVED = 2; // servidor recebeu o Hello
    static final int READY = 3;
    static final int LEGACY = 4;
    static final int FATAL = 5;          // conexão recusada: responde só keep-alives mudos

    /** Prazo, desde a criação do canal, para o servidor ver o handshake concluído. */
    static final long HANDSHAKE_DEADLINE_MS = 10_000;

    /** Motivo que o cliente registra quando o servidor o considera desatualizado (ver HandshakeRefusal). */
    static final String REFUSED_OUTDATED = "recusado pelo servidor: cliente desatualizado";

    private final boolean server;
    private final PrivateKey signKey; // só o servidor

    volatile boolean listenerInstalled;
    final Object connectLock = new Object();

    private final ByteBufferInput in = new KryoLimits.BoundedInput();
    private final ByteBufferOutput out = new ByteBufferOutput();

    /**
     * Channels are keyed by connection identity and removed only in onDisconnected.
     */
    private final Map<Connection, Channel> channels = new IdentityHashMap<>();
    private ByteBuffer serverUdpBuffer; // buffer com que chegam os datagramas UDP no servidor

    /**
     * These buffers are shared between connections. They are only touched inside the synchronized
     * read and write.
     */
    private byte[] plain = new byte[0];
    private ByteBuffer plainBuf = ByteBuffer.wrap(plain);
    private byte[] scratch = new byte[0]; // saída em texto puro de um frame cifrado
    private ByteBuffer scratchBuf = ByteBuffer.wrap(scratch);
    private byte[] sealed = new byte[0];
    private final byte[] header = new byte[HEADER];

    /** Serialização do servidor; a chave de assinatura é obrigatória. */
    public static SecureSerialization forServer(PrivateKey signKey) {
        if (signKey == null) throw new IllegalArgumentException("chave de assinatura obrigatória");
        return new SecureSerialization(true, signKey);
    }

    public static SecureSerialization forClient() {
        return new SecureSerialization(false, null);
    }

    private SecureSerialization(boolean server, PrivateKey signKey) {
        this.server = server;
        this.signKey = signKey;
    }

    public boolean isServer() {
        return server;
    }

    // ---------------------------------------------------------------------
    // Estado por conexão
    // ---------------------------------------------------------------------

    static final class Channel {
        int phase = NEW;
        final long createdAt = System.currentTimeMillis();

        // Handshake em curso.
        HandshakeHello hello;     // recebido (servidor)
        HandshakeHello helloSent; // enviado (cliente)
        HandshakeReply pendingReply;
        byte[] clientPub, clientRandom;

        // Cliente.
        KeyPair eph;
        PublicKey pinned;
        CountDownLatch done;
        String failure;
        boolean warnedPlain;

        // Já chegou algum frame cifrado nesta conexão.
        boolean sawSealed;

        // Tráfego cifrado liberado em cada sentido.
        boolean sendOn, recvOn;

        // Chaves de sessão.
        long sendCounter;
        ReplayWindow window;
        SecretKeySpec sendKey, recvKey;
        Cipher sendCipher, recvCipher;
        final byte[] sendNonce = new byte[12];
        final byte[] recvNonce = new byte[12];
        int sendDir, recvDir;

        /**
         * The derived key arrays are zeroed once wrapped. Each install starts a fresh
         * ReplayWindow, so counters restart per session.
         */
        void install(byte[] sendKeyBytes, int sendDir, byte[] recvKeyBytes, int recvDir)
                throws GeneralSecurityException {
            this.sendKey = new SecretKeySpec(sendKeyBytes, "AES");
            this.recvKey = new SecretKeySpec(recvKeyBytes, "AES");
            Arrays.fill(sendKeyBytes, (byte) 0);
            Arrays.fill(recvKeyBytes, (byte) 0);
            this.sendCipher = Cipher.getInstance("AES/GCM/NoPadding");
            this.recvCipher = Cipher.getInstance("AES/GCM/NoPadding");
            this.sendDir = sendDir;
            this.recvDir = recvDir;
            this.window = new ReplayWindow();
        }
    }

    private Channel channel(Connection connection) {
        if (server) {
            Channel channel = channels.get(connection);
            // A channel is only created for a live connection. After onDisconnected removes it,
            // late reads get null and are dropped instead of starting a new channel.
            if (channel == null && connection.isConnected()) {
                channel = new Channel();
                channels.put(connection, channel);
            }
            return channel;
        }
        // A client instance is bound to the first connection it sees; any other connection throws.
        if (clientConn == null) clientConn = connection;
        else if (clientConn != connection)
            throw new IllegalStateException("SecureSerialization de cliente usada por duas conexões");
        if (clientChannel == null) clientChannel = new Channel();
        return clientChannel;
    }

    // --- cliente -------------------------------------------------------

    private Connection clientConn;
    private Channel clientChannel;
    private Channel clientPending;
    private ByteBuffer clientTcpBuffer; // primeiro buffer lido: o do TCP

    /** Recomeça o canal do cliente a cada tentativa de conexão. */
    synchronized void resetClient(Connection connection) {
        if (clientConn == null) clientConn = connection;
        else if (clientConn != connection)
            throw new IllegalStateException("SecureSerialization de cliente usada por duas conexões");
        this.clientChannel = new Channel();
    }

    synchronized HandshakeHello beginClientHandshake(Connection connection, PublicKey serverPin)
            throws GeneralSecurityException {
        Channel channel = channel(connection);
        // A second attempt needs resetClient first; a channel past NEW throws here.
        if (channel.phase != NEW) throw new IllegalStateException("handshake já iniciado nesta conexão");

        channel.eph = NetCrypto.newX25519();
        channel.clientPub = NetCrypto.rawX25519(channel.eph.getPublic());
        channel.clientRandom = NetCrypto.random(16);
        channel.pinned = serverPin;
        channel.done = new CountDownLatch(1);
        channel.phase = HELLO_SENT;

        HandshakeHello hello = new HandshakeHello();
        hello.build = SecureNet.clientBuild;
        // Idioma do cliente; -1 quando ausente ou fora da faixa de um byte positivo.
        Supplier<Integer> clientLang = SecureNet.clientLang;
        Integer lang = clientLang != null ? clientLang.get() : null;
        // Only 0 to 126 pass through. Null, negative or 127 and above become -1; for example 5
        // stays 5 and 200 becomes -1.
        hello.lang = lang != null && lang.intValue() >= 0 && lang.intValue() < 127 ? lang.byteValue() : (byte) -1;
        hello.clientPub = channel.clientPub;
        hello.clientRandom = channel.clientRandom;
        channel.helloSent = hello;
        // awaitClientReady follows this channel even if onDisconnected later replaces
        // clientChannel.
        this.clientPending = channel;
        return hello;
    }

    /**
     * Espera o handshake do cliente terminar. Null se o Reply foi aceito, ou o porquê
     * da falha (pin divergente, assinatura inválida, conexão caída, tempo esgotado etc.).
     */
    String awaitClientReady(Connection connection, long timeoutMs) throws InterruptedException {
        Channel channel;
        CountDownLatch done;
        // The channel and latch are taken under the lock, but await runs outside it. Otherwise
        // read() could not enter the monitor to count the latch down.
        synchronized (this) {
            channel = clientPending;
            done = channel == null ? null : channel.done;
        }
        if (done == null) return "handshake não iniciado";
        boolean timedOut = !done.await(timeoutMs, TimeUnit.MILLISECONDS);

        synchronized (this) {
            // READY is checked first, so a Reply accepted just after the timeout still counts as
            // success.
            if (channel.phase == READY) return null;
            if (timedOut && channel.failure == null) {
                channel.failure = "tempo esgotado esperando o HandshakeReply";
                channel.phase = FATAL;
            }
            return channel.failure != null ? channel.failure : "handshake falhou";
        }
    }

    private Object finishClientHandshake(Channel channel, HandshakeReply reply) {
        try {
            byte[] transcript = NetCrypto.transcript(channel.clientPub, channel.clientRandom,
                    reply.serverPub, reply.serverRandom);
            if (channel.pinned != null && !NetCrypto.verify(channel.pinned, transcript, reply.signature)) {
                return failClient(channel, "a assinatura do servidor não confere com a serverPublicKey"
                        + " do server_config.json (servidor errado ou man-in-the-middle)");
            }

            // The shared secret is zeroed right after key derivation.
            byte[] shared = NetCrypto.agree(channel.eph.getPrivate(), reply.serverPub);
            byte[][] keys = NetCrypto.deriveKeys(shared, channel.clientRandom, reply.serverRandom, transcript);
            Arrays.fill(shared, (byte) 0);

            // keys[0]: cliente → servidor; keys[1]: servidor → cliente.
            channel.install(keys[0], DIR_C2S, keys[1], DIR_S2C);
            // The ephemeral key pair is dropped once the session keys are installed.
            channel.eph = null;
            channel.sendOn = true;
            channel.recvOn = true;
            channel.phase = READY;
            channel.done.countDown();
            return reply;
        } catch (GeneralSecurityException | RuntimeException e) {
            return failClient(channel, "HandshakeReply inválido: " + e.getMessage());
        }
    }

    private Object failClient(Channel channel, String reason) {
        // The first failure reason wins; later ones only set FATAL again.
        if (channel.failure == null) channel.failure = reason;
        channel.phase = FATAL;
        if (channel.done != null) channel.done.countDown();
        System.err.println("[CRYPTO] Handshake recusado: " + reason);
        return SecureSignal.FATAL;
    }

    // --- servidor ------------------------------------------------------

    /**
     * Responde ao Hello: monta o Reply assinado e instala as chaves de sessão.
     * Null se a conexão já não está esperando este Hello.
     */
    HandshakeReply acceptHello(Connection connection, HandshakeHello hello)
            throws GeneralSecurityException {
        KeyPair eph = NetCrypto.newX25519();
        byte[] serverPub = NetCrypto.rawX25519(eph.getPublic());
        byte[] serverRandom = NetCrypto.random(16);

        byte[] shared = NetCrypto.agree(eph.getPrivate(), hello.clientPub);
        byte[] transcript = NetCrypto.transcript(hello.clientPub, hello.clientRandom, serverPub, serverRandom);
        byte[][] keys = NetCrypto.deriveKeys(shared, hello.clientRandom, serverRandom, transcript);
        Arrays.fill(shared, (byte) 0);

        HandshakeReply reply = new HandshakeReply();
        reply.serverPub = serverPub;
        reply.serverRandom = serverRandom;
        reply.signature = NetCrypto.sign(signKey, transcript);

        synchronized (this) {
            Channel channel = channels.get(connection);
            // The crypto above runs outside the lock. The result is kept only if the channel still
            // waits for this same Hello object; after a disconnect or a later Hello it returns
            // null and the derived keys are dropped.
            if (channel == null || channel.phase != HELLO_RECEIVED || channel.hello != hello) return null;
            // This mirrors the client: the server sends with keys[1] under DIR_S2C and receives
            // with keys[0] under DIR_C2S.
            channel.install(keys[1], DIR_S2C, keys[0], DIR_C2S);
            // Only receiving opens here. The Reply itself must still leave in plain text, and
            // write() sets sendOn when it writes this exact pendingReply. isReady stays false
            // until then.
            channel.recvOn = true; // o Reply sai em claro; o envio cifrado só abre depois de escrevê-lo
            channel.phase = READY;
            channel.hello = null;
            channel.pendingReply = reply;
        }
        return reply;
    }

    public synchronized boolean isReady(Connection connection) {
        // On the client, any connection other than the bound one reads as not ready.
        Channel channel = server ? channels.get(connection) : (clientConn == connection ? clientChannel : null);
        return channel != null && channel.phase == READY && channel.sendOn && channel.recvOn;
    }

    /** Pacotes UDP rejeitados desde a criação. */
    private long droppedUdp;

    public synchronized long droppedUdp() {
        return droppedUdp;
    }

    synchronized void onDisconnected(Connection connection) {
        if (server) {
            channels.remove(connection);
            return;
        }
        if (clientConn != connection) return;
        Channel channel = clientChannel;
        if (channel != null && channel.phase == HELLO_SENT) {
            channel.failure = "o servidor fechou a conexão durante o handshake (servidor sem criptografia?)";
            channel.phase = FATAL;
            // This wakes awaitClientReady with the failure set above.
            channel.done.countDown();
        }
        // A conexão nova começa do zero — objeto NOVO, sem herdar estado nenhum.
        clientChannel = new Channel();
    }

    // ---------------------------------------------------------------------
    // Leitura
    // ---------------------------------------------------------------------

    @Override
    public synchronized Object read(Connection connection, ByteBuffer buffer) {
        // Servidor: connection null é UDP de endereço ainda sem conexão, e o buffer
        // que chega assim é o do UDP. Cliente: o primeiro buffer lido é o do TCP;
        // qualquer outro é UDP.
        boolean udp = true;
        if (server) {
            if (connection == null) {
                serverUdpBuffer = buffer;
                return readUnregisteredUdp(buffer);
            }
            // Transport is told apart by buffer identity. On the server, the buffer last seen with
            // a null connection is the UDP one. Any other buffer with a known connection is TCP.
            if (buffer != serverUdpBuffer) udp = false;
        } else {
            // On the client, the first buffer ever read is taken as the TCP buffer for the life of
            // this instance.
            if (clientTcpBuffer == null) clientTcpBuffer = buffer;
            if (buffer == clientTcpBuffer) udp = false;
        }

        Channel channel = channel(connection);
        if (channel == null) {
            skip(buffer); // conexão já morta
            return SecureSignal.DROPPED;
        }
        try {
            if (channel.phase == LEGACY) {
                skip(buffer);
                return SecureSignal.DROPPED;
            }
            if (channel.phase == FATAL)
                return reject(channel, connection, buffer, udp, "conexão já recusada");
            if (!buffer.hasRemaining())
                return reject(channel, connection, buffer, udp, "frame vazio");

            // This is an absolute get, so the position does not move before the reader that
            // follows.
            return buffer.get(buffer.position()) == MARKER
                    ? readSealed(connection, channel, buffer, udp)
                    : readPlain(connection, channel, buffer, udp);
        } catch (Rejected rejected) {
            throw rejected;
        } catch (RuntimeException | StackOverflowError | OutOfMemoryError e) {
            // Frame que a desserialização não aguenta: recusa como malformado.
            return reject(channel, connection, buffer, udp,
                    "frame malformado (" + e.getClass().getSimpleName() + ")");
        }
    }

    /**
     * UDP de endereço ainda sem conexão: só aceita RegisterUDP e DiscoverHost.
     */
    private Object readUnregisteredUdp(ByteBuffer buffer) {
        try {
            // Frames starting with the marker are never accepted from an address without a
            // connection.
            if (buffer.hasRemaining() && buffer.get(buffer.position()) != MARKER) {
                in.setBuffer(buffer);
                Kryo kryo = getKryo();
                kryo.getContext().put("connection", null);
                Registration registration = kryo.readClass(in);
                Class<?> type = registration == null ? null : registration.getType();
                if (type == FrameworkMessage.RegisterUDP.class
                        || type == FrameworkMessage.DiscoverHost.class) {
                    Object message = kryo.readObject(in, type);
                    // The message is kept only if it used the whole datagram; trailing bytes drop
                    // it.
                    if (!buffer.hasRemaining()) return message;
                }
            }
        } catch (RuntimeException ignored) {
        }
        skip(buffer);
        droppedUdp++;
        return SecureSignal.DROPPED;
    }

    /** Frame em texto puro (primeiro byte diferente da marca). */
    private Object readPlain(Connection connection, Channel channel, ByteBuffer buffer, boolean udp) {
        Kryo kryo = getKryo();
        in.setBuffer(buffer);
        kryo.getContext().put("connection", connection);
        Registration registration = kryo.readClass(in);
        Class<?> type = registration == null ? null : registration.getType();
        if (type == null) return reject(channel, connection, buffer, udp, "frame sem classe");

        // Once receiving is on, plain text is refused except for server-side TCP KeepAlive/Ping.
        // Even those are refused after the first sealed frame arrives.
        if (channel.recvOn) {
            // Depois do handshake o servidor só tolera KeepAlive/Ping em texto puro pelo
            // TCP, e apenas enquanto não chegou nenhum frame cifrado.
            if (server && !udp && !channel.sawSealed
                    && (type == FrameworkMessage.KeepAlive.class
                    || type == FrameworkMessage.Ping.class)) {
                return endPlain(channel, connection, buffer, udp, kryo.readObject(in, type));
            }
            return reject(channel, connection, buffer, udp,
                    "pacote em texto puro depois do handshake: " + type.getSimpleName());
        }

        // Recusa de handshake pelo servidor: vem em texto puro, pois ainda não há sessão.
        if (!udp && !server && type == HandshakeRefusal.class && channel.phase == HELLO_SENT) {
            HandshakeRefusal refusal = kryo.readObject(in, HandshakeRefusal.class);
            if (buffer.hasRemaining())
                return reject(channel, connection, buffer, udp, "HandshakeRefusal com bytes sobrando");
            skip(buffer);
            // Reason code 1 maps to the outdated-client text; any other code is shown as a number.
            return failClient(channel, refusal.reason == 1
                    ? REFUSED_OUTDATED : ("recusado pelo servidor: motivo " + refusal.reason));
        }

        // Demais mensagens de framework passam em texto puro antes do handshake; no
        // servidor, só dentro do prazo contado desde a criação do canal.
        if (FrameworkMessage.class.isAssignableFrom(type)
                && type != HandshakeHello.class && type != HandshakeReply.class
                && type != HandshakeRefusal.class) {
            // createdAt is set when the channel is first created on a read or write. For example,
            // a channel made at t accepts plain framework messages until t+10000 ms, and rejects
            // them after that.
            if (server && System.currentTimeMillis() - channel.createdAt > HANDSHAKE_DEADLINE_MS)
                return reject(channel, connection, buffer, udp, "handshake não concluído em 10 s");
            return endPlain(channel, connection, buffer, udp, kryo.readObject(in, type));
        }

        if (!udp && server && type == HandshakeHello.class && channel.phase == NEW) {
            HandshakeHello hello = kryo.readObject(in, HandshakeHello.class);
            if (buffer.hasRemaining())
                return reject(channel, connection, buffer, udp, "HandshakeHello com bytes sobrando");
            // Only handshake versions 1 and 2 are accepted.
            if (hello.version < 1 || hello.version > 2)
                return reject(channel, connection, buffer, udp, "versão do handshake " + hello.version);
            channel.hello = hello;
            channel.phase = HELLO_RECEIVED;
            return hello;
        }

        // From here on read() drops every frame on this connection. write() lets only
        // LoginResponse out in plain text.
        if (!udp && server && type == NetworkHelper.LoginPacket.class && channel.phase == NEW) {
            skip(buffer);
            channel.phase = LEGACY;
            return SecureSignal.LEGACY_LOGIN;
        }

        if (!udp && !server && type == HandshakeReply.class && channel.phase == HELLO_SENT) {
            HandshakeReply reply = kryo.readObject(in, HandshakeReply.class);
            if (buffer.hasRemaining())
                return reject(channel, connection, buffer, udp, "HandshakeReply com bytes sobrando");
            return finishClientHandshake(channel, reply);
        }

        return reject(channel, connection, buffer, udp,
                "pacote em texto puro antes do handshake: " + type.getSimpleName());
    }

    private Object endPlain(Channel channel, Connection connection, ByteBuffer buffer, boolean udp,
                            Object value) {
        if (buffer.hasRemaining())
            return reject(channel, connection, buffer, udp, "bytes sobrando no frame");
        return value;
    }

    private Object readSealed(Connection connection, Channel channel, ByteBuffer buffer, boolean udp) {
        if (!channel.recvOn)
            return reject(channel, connection, buffer, udp, "frame cifrado antes do handshake");
        int length = buffer.remaining();
        // A sealed frame needs at least one plaintext byte. A 25-byte frame is rejected, and a
        // 26-byte one carries 1 byte of payload.
        if (length <= OVERHEAD)
            return reject(channel, connection, buffer, udp, "frame cifrado curto");

        byte[] data;
        int offset;
        // Heap buffers are decrypted straight from their backing array. Direct buffers are copied
        // through a duplicate, so the original position stays for skip().
        if (buffer.hasArray()) {
            data = buffer.array();
            offset = buffer.arrayOffset() + buffer.position();
        } else {
            ensureSealed(length);
            buffer.duplicate().get(sealed, 0, length);
            data = sealed;
            offset = 0;
        }

        long counter = getLong(data, offset + 1);
        // The window is only checked here, not updated: a frame with a forged tag must not advance
        // it. mark() runs after doFinal succeeds, so only authenticated counters ever enter the
        // window.
        if (!channel.window.canAccept(counter))
            return reject(channel, connection, buffer, udp, "contador repetido ou velho demais: " + counter);

        // bodyLength includes the 16-byte tag, so plain is sized slightly larger than the
        // plaintext that doFinal returns.
        int bodyLength = length - HEADER;
        ensurePlain(bodyLength);
        int plainLength;
        try {
            nonce(channel.recvNonce, channel.recvDir, counter);
            channel.recvCipher.init(Cipher.DECRYPT_MODE, channel.recvKey,
                    new GCMParameterSpec(TAG * 8, channel.recvNonce));
            // Marker and counter are the AAD, so changing the counter in transit makes the tag
            // check fail rather than shifting the nonce.
            channel.recvCipher.updateAAD(data, offset, HEADER);
            plainLength = channel.recvCipher.doFinal(data, offset + HEADER, bodyLength, plain, 0);
        } catch (GeneralSecurityException e) {
            return reject(channel, connection, buffer, udp, "frame cifrado adulterado (tag GCM)");
        }
        // O contador só entra na janela depois que a tag confere.
        channel.window.mark(counter);

        channel.sawSealed = true;
        // The frame is consumed before deserializing, so a later reject() has nothing left to
        // skip.
        buffer.position(buffer.limit());

        plainBuf.clear();
        plainBuf.limit(plainLength);
        in.setBuffer(plainBuf);
        getKryo().getContext().put("connection", connection);
        Object object = getKryo().readClassAndObject(in);
        // The plaintext must hold exactly one non-null object. Handshake messages are never valid
        // inside a sealed frame.
        if (plainBuf.hasRemaining() || object == null
                || object instanceof HandshakeHello || object instanceof HandshakeReply)
            return reject(channel, connection, buffer, udp, "conteúdo cifrado inesperado");
        return object;
    }

    /**
     * Recusa um frame: UDP é só descartado; TCP torna a conexão FATAL.
     */
    private Object reject(Channel channel, Connection connection, ByteBuffer buffer, boolean udp, String reason) {
        skip(buffer);
        // UDP problems never change the connection phase. The server returns DROPPED and the
        // client returns null.
        if (udp) {
            droppedUdp++;
            if (server) return SecureSignal.DROPPED;
            return null;
        }

        // Só a primeira recusa da conexão é registrada.
        boolean first = channel.phase != FATAL;
        channel.phase = FATAL;
        String who = connection != null ? ("conexão " + connection.getID()) : "conexão";
        if (server) {
            if (first) System.err.println("[CRYPTO] " + who + " recusada: " + reason);
            // The server ends the connection by throwing. The client records the failure and
            // returns a signal instead.
            throw new Rejected(reason);
        }
        if (first) failClient(channel, reason);
        return SecureSignal.FATAL;
    }

    // ---------------------------------------------------------------------
    // Escrita
    // ---------------------------------------------------------------------

    @Override
    public synchronized void write(Connection connection, ByteBuffer buffer, Object object) {
        // A UDP write without a connection only sends plain framework messages. Anything else goes
        // out as a keep-alive.
        if (connection == null) { // UDP frame
            super.write(null, buffer, !isPlainFramework(object) ? FrameworkMessage.keepAlive : object);
            return;
        }

        Channel channel = channel(connection);
        // Refused or unknown connections get only keep-alives, whatever was asked to be sent.
        if (channel == null || channel.phase == FATAL) {
            super.write(connection, buffer, FrameworkMessage.keepAlive);
            return;
        }

        if (channel.sendOn) {
            writeSealed(connection, channel, buffer, object);
            return;
        }

        // Envio cifrado ainda fechado: só passa o que pode ir em texto puro. Escrever o
        // Reply pendente é o que abre o envio cifrado do servidor.
        if (object instanceof HandshakeReply) {
            // Only the server may send a Reply, and only the pending one for this channel. Writing
            // it is what opens sealed sending.
            if (!server || object != channel.pendingReply) bad(connection, channel, buffer, object);
            else {
                super.write(connection, buffer, object);
                channel.pendingReply = null;
                channel.sendOn = true;
            }
            return;
        }
        if (object instanceof HandshakeHello) {
            // Only the client may send a Hello, and only the one built for this channel while in
            // HELLO_SENT.
            if (server || object != channel.helloSent || channel.phase != HELLO_SENT)
                bad(connection, channel, buffer, object);
            else super.write(connection, buffer, object);
            return;
        }
        if (isPlainFramework(object)) {
            super.write(connection, buffer, object);
            return;
        }
        // Cliente antigo (LEGACY): só o LoginResponse sai em texto puro.
        if (server && channel.phase == LEGACY && object instanceof NetworkHelper.LoginResponse) {
            super.write(connection, buffer, object);
            return;
        }
        bad(connection, channel, buffer, object);
    }

    /** Descarte de uma mensagem fora do lugar: o cliente avisa uma vez, e sai um keep-alive no lugar. */
    private void bad(Connection connection, Channel channel, ByteBuffer buffer, Object object) {
        if (!server && !channel.warnedPlain) {
            channel.warnedPlain = true;
            System.err.println("[CRYPTO] " + object.getClass().getSimpleName()
                    + " antes do handshake: descartado");
        }
        super.write(connection, buffer, FrameworkMessage.keepAlive);
    }

    private static boolean isPlainFramework(Object object) {
        return object instanceof FrameworkMessage && !(object instanceof SecureSignal)
                && !(object instanceof HandshakeHello) && !(object instanceof HandshakeReply);
    }

    private void writeSealed(Connection connection, Channel channel, ByteBuffer buffer, Object object) {
        // Serializing into a scratch array the size of the whole destination lets Kryo's own
        // overflow fire first. The check below then covers the 25 extra bytes: with 16384 bytes
        // free, 16360 bytes of plaintext make a 16385-byte frame and throw.
        ensureScratch(buffer.capacity());
        scratchBuf.clear();
        out.setBuffer(scratchBuf);
        getKryo().getContext().put("connection", connection);
        getKryo().writeClassAndObject(out, object);
        out.flush();
        int plainLength = scratchBuf.position();
        if (buffer.remaining() < plainLength + OVERHEAD) {
            int frame = plainLength + OVERHEAD;
            throw new KryoException("Buffer overflow: frame cifrado de " + frame + " bytes, cabem "
                    + buffer.remaining() + " (" + object.getClass().getSimpleName() + ")");
        }
        // Estatística pelo tamanho do frame inteiro (cabeçalho + tag); no BatchPacket
        // desconta-se o tamanho dos dados do lote.
        if (object instanceof NetworkHelper.BatchPacket
                && ((NetworkHelper.BatchPacket) object).data != null) {
            // For BatchPacket the batch data length is subtracted from the counted size.
            NetStats.count(object, plainLength - ((NetworkHelper.BatchPacket) object).data.length + OVERHEAD, false);
        } else {
            NetStats.count(object, plainLength + OVERHEAD, !buffer.hasArray());
        }

        // The counter is raised before encrypting, so a nonce is never reused even if the cipher
        // throws below. The first frame of a session carries counter 1.
        long counter = channel.sendCounter + 1;
        channel.sendCounter = counter;

        header[0] = MARKER;
        putLong(header, 1, counter);
        nonce(channel.sendNonce, channel.sendDir, counter);
        try {
            channel.sendCipher.init(Cipher.ENCRYPT_MODE, channel.sendKey,
                    new GCMParameterSpec(TAG * 8, channel.sendNonce));
            channel.sendCipher.updateAAD(header, 0, HEADER);
            buffer.put(header);
            if (buffer.hasArray()) {
                int offset = buffer.position();
                // doFinal writes ciphertext plus tag into the backing array at
                // arrayOffset+position. The position then advances by the returned count, which is
                // plaintext + 16.
                buffer.position(offset + channel.sendCipher.doFinal(scratch, 0, plainLength,
                        buffer.array(), buffer.arrayOffset() + offset));
            } else {
                // Buffer direto: cifra num array auxiliar e copia.
                ensureSealed(plainLength + TAG);
                int written = channel.sendCipher.doFinal(scratch, 0, plainLength, sealed, 0);
                buffer.put(sealed, 0, written);
            }
        } catch (GeneralSecurityException e) {
            throw new KryoException("falha ao cifrar " + object.getClass().getSimpleName(), e);
        }
    }

    private static void skip(ByteBuffer buffer) {
        buffer.position(buffer.limit());
    }

    static final class Rejected extends KryoException {
        Rejected(String reason) {
            super(reason);
        }
    }

    private void ensurePlain(int size) {
        if (plain.length < size) {
            // Buffers only grow, never shrink. The 4096 floor avoids reallocating for every small
            // packet.
            plain = new byte[Math.max(size, 4096)];
            plainBuf = ByteBuffer.wrap(plain);
        }
    }

    private void ensureScratch(int size) {
        if (scratch.length < size) {
            scratch = new byte[size];
            scratchBuf = ByteBuffer.wrap(scratch);
        }
    }

    private void ensureSealed(int size) {
        if (sealed.length < size) sealed = new byte[Math.max(size, 4096)];
    }

    /**
     * The 12-byte GCM nonce is 4 bytes of direction plus the 8-byte counter, big-endian. For
     * DIR_C2S with counter 1 it is 43 32 53 31 00 00 00 00 00 00 00 01.
     */
    private static void nonce(byte[] out, int direction, long counter) {
        out[0] = (byte) (direction >>> 24);
        out[1] = (byte) (direction >>> 16);
        out[2] = (byte) (direction >>> 8);
        out[3] = (byte) direction;
        putLong(out, 4, counter);
    }

    /**
     * Big-endian: the lowest byte goes last, so 0x0102 ends in 01 02.
     */
    private static void putLong(byte[] out, int offset, long value) {
        for (int i = 7; i >= 0; i--) {
            out[offset + i] = (byte) value;
            value >>>= 8;
        }
    }

    private static long getLong(byte[] data, int offset) {
        long value = 0;
        // The mask stops sign extension of bytes at 0x80 and above.
        for (int i = 0; i < 8; i++) value = (value << 8) | (data[offset + i] & 0xFF);
        return value;
    }
}
