package com.renrarel.shared.net;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.FrameworkMessage;
import com.renrarel.shared.NetworkHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Agregação de mensagens do servidor em lote, enviado ao fim de cada tick.
 *
 * <p>{@code sendTCP} chamado na thread dona (a do tick) acumula em memória num
 * {@link NetworkHelper.BatchPacket} por conexão; fora dela, ou para {@link FrameworkMessage},
 * envia normalmente. {@link #flushAll()} manda os lotes abertos.</p>
 *
 * <p>Cada lote fica em torno de {@value #LIMIT} bytes; uma mensagem acima de {@value #MAX_SINGLE}
 * bytes vai sozinha, fora do lote. No cliente, {@link #deliver} desmonta o lote e entrega cada
 * mensagem ao listener como se tivesse chegado sozinha.</p>
 */
public final class TickBatch {

    private TickBatch() {
    }

    /**
     * Tamanho a partir do qual o lote atual é fechado e um novo é começado.
     */
    public static final int LIMIT = 24 * 1024;

    /**
     * Uma mensagem acima deste tamanho não entra no lote e é enviada sozinha.
     */
    public static final int MAX_SINGLE = 6 * 1024;

    /** Thread do servidor (o tick). Só ela acumula em lote. */
    private static volatile Thread owner;

    /** Conexões com lote aberto desde o último flush. Só a dona mexe. */
    private static final List<BatchingConnection> dirty = new ArrayList<>();

    /**
     * Kryo do servidor, usada só para serializar o interior do lote (inicializada em {@link #start()}).
     */
    private static Kryo serverKryo;

    /**
     * Kryo do cliente para desmontar o lote; uma por thread.
     */
    private static final ThreadLocal<Kryo> CLIENT_KRYO = ThreadLocal.withInitial(CatalogHash::newKryo);

    /** Reflexão de notifyReceived, cacheada. */
    private static volatile Method notifyReceived;

    /** Liga o agrupamento, tornando a thread atual a dona. */
    public static void start() {
        // Created once and kept across restarts; only the owner thread writes with it.
        if (serverKryo == null) {
            serverKryo = CatalogHash.newKryo();
        }
        // Whichever thread calls start becomes the only one that batches.
        owner = Thread.currentThread();
    }

    /** Desliga o agrupamento, esvaziando o que restou se chamado pela dona. */
    public static void stop() {
        // Only the owner may flush, because only it touches dirty. When called from another
        // thread, pending batches are not sent here.
        if (Thread.currentThread() == owner) {
            flushAll();
        }
        owner = null;
    }

    /** O agrupamento está ligado? */
    public static boolean isActive() {
        return owner != null;
    }

    // --- servidor ----------------------------------------------------------

    /**
     * Envia os lotes abertos de todas as conexões. Só tem efeito na thread dona.
     */
    public static void flushAll() {
        // Other threads return at once: dirty is not synchronized and belongs to the owner.
        if (Thread.currentThread() != owner || dirty.isEmpty()) {
            return;
        }
        for (int i = 0; i < dirty.size(); i++) {
            dirty.get(i).flushBatch();
        }
        // Each flushBatch has already reset its listed flag, so the next tick can list the
        // connection again.
        dirty.clear();
    }

    /**
     * {@link Connection} que acumula as mensagens do tick num lote.
     */
    public static class BatchingConnection extends Connection {

        /** Protege o lote ({@link #out}, {@link #count}, {@link #listed}). */
        private final Object batchLock = new Object();

        /** Buffer do lote. Reutilizado com {@code setPosition(0)}. */
        private Output out;

        /** Mensagens no lote atual. */
        private int count;

        /** Esta conexão está na fila {@code dirty}? Evita registro duplo. */
        private boolean listed;

        @Override
        public int sendTCP(Object object) {
            if (object == null) {
                throw new NullPointerException("object to send cannot be null.");
            }
            // Other threads and any FrameworkMessage, SecureSignal included, bypass the batch and
            // go out at once.
            if (Thread.currentThread() != TickBatch.owner || object instanceof FrameworkMessage) {
                return super.sendTCP(object);
            }
            synchronized (batchLock) {
                // Conexão fechada: nada a acumular.
                if (!isConnected()) {
                    // Returns 0, since nothing was queued.
                    return 0;
                }
                if (out == null) {
                    out = new Output(4096, -1); // cresce sem limite
                }
                int posAntes = out.position();
                try {
                    TickBatch.serverKryo.writeClassAndObject(out, object);
                } catch (RuntimeException e) {
                    // The partial write is rolled back so the batch stays readable.
                    out.setPosition(posAntes);
                    flushLocked(); // manda o lote antes, para manter a ordem
                    return super.sendTCP(object);
                }
                int tamanho = out.position() - posAntes;
                if (tamanho > MAX_SINGLE) {
                    // Mensagem grande vai sozinha, depois do lote já acumulado.
                    out.setPosition(posAntes);
                    flushLocked();
                    return super.sendTCP(object);
                }
                // Example: 23 KB queued plus a 2 KB message passes 24 KB. The 23 KB go out as one
                // batch, and the 2 KB start the next.
                if (out.position() > TickBatch.LIMIT && count > 0) {
                    // Lote cheio: fecha o lote anterior e começa um novo com esta mensagem.
                    byte[] espinhos = Arrays.copyOfRange(out.getBuffer(), posAntes, posAntes + tamanho);
                    out.setPosition(posAntes);
                    flushLocked();
                    out.writeBytes(espinhos);
                }
                count++;
                // Counted as TCP, with the message's serialized size inside the batch and without
                // the batch framing.
                NetStats.count(object, tamanho, false);
                // listed keeps the connection from being added to dirty twice in one tick. Only
                // the owner thread reaches this point, so dirty needs no lock.
                if (!listed) {
                    listed = true;
                    dirty.add(this);
                }
                return tamanho;
            }
        }

        /**
         * Envia o lote aberto e tira a conexão da fila.
         */
        void flushBatch() {
            synchronized (batchLock) {
                listed = false;
                flushLocked();
                // O Output nunca encolhe: um buffer que cresceu demais é descartado.
                if (out != null && out.getBuffer().length > 96 * 1024) {
                    out = null;
                }
            }
        }

        private void flushLocked() {
            if (count == 0 || out == null) {
                return;
            }
            NetworkHelper.BatchPacket lote = new NetworkHelper.BatchPacket();
            // Copied because out is reused for the next batch. The count travels with it so the
            // client knows how many objects to read.
            lote.data = Arrays.copyOf(out.getBuffer(), out.position());
            lote.count = count;
            out.setPosition(0);
            count = 0;
            super.sendTCP(lote);
        }

        /**
         * Manda o lote pendente, se ainda conectado, e descarta o resto antes de fechar.
         */
        @Override
        public void close() {
            synchronized (batchLock) {
                if (count > 0 && isConnected()) {
                    flushLocked();
                }
                count = 0;
                if (out != null) {
                    out.setPosition(0);
                }
            }
            super.close();
        }
    }

    // --- cliente -----------------------------------------------------------

    /**
     * Desmonta o lote e leva cada mensagem ao listener da conexão.
     */
    public static void deliver(Connection conn, NetworkHelper.BatchPacket lote) {
        // A missing payload or a count of zero or less delivers nothing.
        if (lote == null || lote.data == null || lote.count <= 0) {
            return;
        }
        // One Kryo per thread, because a Kryo instance must not be shared between threads.
        Kryo kryo = CLIENT_KRYO.get();
        Input in = new Input(lote.data);
        // Exactly lote.count objects are read. The server writes them with a Kryo from the same
        // CatalogHash.newKryo.
        for (int i = 0; i < lote.count; i++) {
            Object object;
            try {
                object = kryo.readClassAndObject(in);
            } catch (RuntimeException e) {
                // Depois de uma mensagem ilegível o resto do lote não pode ser lido.
                System.err.println("[REDE] Lote ilegível (" + (i + 1) + "/" + lote.count + "): " + e);
                return;
            }
            try {
                notify(conn, object);
            } catch (Throwable t) {
                // Erro de um listener não derruba o resto do lote.
                Throwable causa = (t instanceof InvocationTargetException ite && ite.getCause() != null)
                        ? ite.getCause() : t;
                // Method.invoke wraps listener exceptions in InvocationTargetException, so the
                // logged cause is the one unwrapped above.
                System.err.println("[REDE] Erro ao tratar " + object.getClass().getSimpleName() + " do lote: " + causa);
                causa.printStackTrace();
            }
        }
    }

    /**
     * Chama o {@code notifyReceived} privado de {@link Connection} por reflexão.
     */
    private static void notify(Connection conn, Object object) throws Exception {
        Method m = notifyReceived;
        // Looked up lazily and cached; two threads racing here just resolve the same Method twice.
        if (m == null) {
            m = Connection.class.getDeclaredMethod("notifyReceived", Object.class);
            // notifyReceived is private in Connection, so access must be opened first.
            m.setAccessible(true);
            notifyReceived = m;
        }
        // Runs the connection's listeners just as for a message that arrived on its own.
        m.invoke(conn, object);
    }
}
