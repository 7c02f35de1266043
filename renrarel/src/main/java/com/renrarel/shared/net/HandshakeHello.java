package com.renrarel.shared.net;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryonet.FrameworkMessage;

/**
 * Primeira mensagem do cliente no handshake (texto puro): versão do handshake, build e idioma do
 * cliente, chave X25519 efêmera e o aleatório do cliente.
 */
public final class HandshakeHello implements FrameworkMessage {
    /** Versão do handshake que este cliente fala. */
    public byte version = 2;
    /** Build do cliente; 0 é o build de desenvolvimento. */
    public long build;
    /** Idioma do cliente; -1 quando ausente. */
    public byte lang = -1;
    /** Chave pública X25519 crua (32 bytes). */
    public byte[] clientPub;
    /** Aleatório do cliente (16 bytes). */
    public byte[] clientRandom;

    /** Build em texto, para o log do servidor. */
    public String buildText() {
        return build == 0 ? "dev" : Long.toString(build);
    }

    public static final class Codec extends Serializer<HandshakeHello> {
        public Codec() {
        }

        @Override
        public void write(Kryo kryo, Output output, HandshakeHello hello) {
            output.writeByte(hello.version);
            output.writeLong(hello.build);
            output.writeByte(hello.lang);
            writeFixed(output, hello.clientPub, 32, "clientPub");
            writeFixed(output, hello.clientRandom, 16, "clientRandom");
        }

        @Override
        public HandshakeHello read(Kryo kryo, Input input, Class<HandshakeHello> type) {
            HandshakeHello hello = new HandshakeHello();
            hello.version = input.readByte();
            hello.build = input.readLong();
            hello.lang = input.readByte();
            hello.clientPub = readFixed(input, 32, "clientPub");
            hello.clientRandom = readFixed(input, 16, "clientRandom");
            return hello;
        }
    }

    /** Array de tamanho fixo: o tamanho vai na frente e precisa bater. */
    static void writeFixed(Output output, byte[] data, int size, String what) {
        if (data == null || data.length != size) {
            throw new KryoException(what + " precisa de " + size + " bytes");
        }
        output.writeVarInt(size, true);
        output.writeBytes(data);
    }

    /** Lê um array de tamanho fixo, conferindo o tamanho declarado antes de alocar. */
    static byte[] readFixed(Input input, int size, String what) {
        int declared = input.readVarInt(true);
        if (declared != size) {
            throw new KryoException(what + " com " + declared + " bytes, esperado " + size);
        }
        return input.readBytes(size);
    }
}
