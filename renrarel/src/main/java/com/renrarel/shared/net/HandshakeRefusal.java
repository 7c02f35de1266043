package com.renrarel.shared.net;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryonet.FrameworkMessage;

/**
 * Recusa do handshake pelo servidor (texto puro, antes de haver sessão). Motivo 1: cliente
 * desatualizado.
 */
public final class HandshakeRefusal implements FrameworkMessage {
    public final byte reason;

    public HandshakeRefusal(byte reason) {
        this.reason = reason;
    }

    public static final class Codec extends Serializer<HandshakeRefusal> {
        public Codec() {
        }

        @Override
        public void write(Kryo kryo, Output output, HandshakeRefusal refusal) {
            output.writeByte(refusal.reason);
        }

        @Override
        public HandshakeRefusal read(Kryo kryo, Input input, Class<HandshakeRefusal> type) {
            return new HandshakeRefusal(input.readByte());
        }
    }
}
