package com.renrarel.shared;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.KryoSerialization;

import java.nio.ByteBuffer;

/**
 * KryoSerialization with synchronized write/read, so one instance can be
 * shared by several connections and threads.
 */
public class SyncKryoSerialization extends KryoSerialization {
    public SyncKryoSerialization() { super(); }
    public SyncKryoSerialization(Kryo kryo) { super(kryo); }

    /**
     * A Kryo instance is not thread-safe, so reads and writes lock on this object. Connections
     * sharing it encode and decode one at a time.
     */
    @Override public synchronized void write(Connection c, ByteBuffer b, Object o) {
        super.write(c, b, o);
    }
    @Override public synchronized Object read(Connection c, ByteBuffer b) {
        return super.read(c, b);
    }
}
