package com.renrarel.shared.net;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryonet.FrameworkMessage;

/**
 * Resposta do servidor ao {@link HandshakeHello} (texto puro): chave X25519 efêmera, aleatório do
 * servidor e a assinatura Ed25519 do transcript.
 */
public final class HandshakeReply implements FrameworkMessage {
    /** Chave pública X25519 crua (32 bytes). */
    public byte[] serverPub;
    /** Aleatório do servidor (16 bytes). */
    public byte[] serverRandom;
    /** Assinatura Ed25519 do transcript (64 bytes). */
    public byte[] signature;

    public static final class Codec extends Serializer<HandshakeReply> {
        public Codec() {
        }

        @Override
        public void write(Kryo kryo, Output output, HandshakeReply reply) {
            HandshakeHello.writeFixed(output, reply.serverPub, 32, "serverPub");
            HandshakeHello.writeFixed(output, reply.serverRandom, 16, "serverRandom");
            HandshakeHello.writeFixed(output, reply.signature, 64, "signature");
        }

        @Override
        public HandshakeReply read(Kryo kryo, Input input, Class<HandshakeReply> type) {
            HandshakeReply reply = new HandshakeReply();
            reply.serverPub = HandshakeHello.readFixed(input, 32, "serverPub");
            reply.serverRandom = HandshakeHello.readFixed(input, 16, "serverRandom");
            reply.signature = HandshakeHello.readFixed(input, 64, "signature");
            return reply;
        }
    }
}
