package com.renrarel.shared.net;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryonet.KryoSerialization;
import com.renrarel.shared.NetworkHelper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Kryo dos catálogos e dos lotes: registrado exatamente como um endpoint (mensagens do KryoNet e
 * depois {@link NetworkHelper#register}), para que os bytes sejam os mesmos do fio.
 */
public final class CatalogHash {
    private CatalogHash() {
    }

    /** Uma Kryo nova a cada chamada (Kryo não é thread-safe). */
    public static Kryo newKryo() {
        Kryo kryo = new KryoSerialization().getKryo();
        NetworkHelper.register(kryo);
        return kryo;
    }

    /** Descompacta (zlib) e lê a lista do catálogo; lança em qualquer problema. */
    public static ArrayList<?> unpack(Kryo kryo, byte[] data) throws DataFormatException {
        Inflater inflater = new Inflater();
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 4);
        try {
            inflater.setInput(data);
            byte[] chunk = new byte[8192];
            while (!inflater.finished()) {
                int n = inflater.inflate(chunk);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new DataFormatException("catálogo truncado");
                }
                out.write(chunk, 0, n);
            }
        } finally {
            inflater.end();
        }
        Input in = new Input(out.toByteArray());
        Object list = kryo.readClassAndObject(in);
        if (!(list instanceof ArrayList) || in.position() != in.limit()) {
            throw new IllegalStateException("catálogo com formato inesperado");
        }
        return (ArrayList<?>) list;
    }
}
