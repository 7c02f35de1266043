package com.renrarel.shared.net;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.Registration;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.ByteBufferInput;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.util.Collection;
import java.util.Map;

/**
 * Limites de leitura: um frame hostil que declara mais elementos ou bytes do que carrega falha
 * com {@link KryoException} antes de alocar. Todo elemento ocupa pelo menos um byte no fio, então
 * nenhum tamanho declarado pode passar dos bytes que restam no frame.
 */
public final class KryoLimits {
    private KryoLimits() {
    }

    /**
     * Fim de todo {@code NetworkHelper.register}: arrays, coleções e mapas já registrados passam a
     * conferir o tamanho declarado. Os IDs não mudam.
     */
    public static void apply(Kryo kryo) {
        for (int id = 0; id < kryo.getNextRegistrationId(); id++) {
            Registration registration = kryo.getRegistration(id);
            if (registration == null) continue;
            Class<?> type = registration.getType();
            if (type.isArray() || Collection.class.isAssignableFrom(type) || Map.class.isAssignableFrom(type)) {
                registration.setSerializer(new Counted<>(registration.getSerializer()));
            }
        }
    }

    /** Entrada do frame: recusa tamanho declarado maior que os bytes restantes. */
    public static class BoundedInput extends ByteBufferInput {
        /** Confere um tamanho declarado contra o que sobra no frame. */
        void check(int declared) {
            int left = limit - position;
            if (declared < 0 || declared > left) {
                throw new KryoException("tamanho declarado " + declared + " maior que os " + left + " bytes restantes");
            }
        }

        @Override
        public byte[] readBytes(int length) {
            check(length);
            return super.readBytes(length);
        }

        /** Strings UTF-8 declaram o número de caracteres antes: confere antes de alocar. */
        @Override
        public String readString() {
            int start = position;
            int b = readByte();
            if ((b & 0x80) != 0) {
                int count = b & 0x3F;
                // Mesmo formato de comprimento do Output.writeString: 6 bits e depois grupos de 7.
                for (int shift = 6; (b & (shift == 6 ? 0x40 : 0x80)) != 0 && shift <= 27; shift += 7) {
                    b = readByte();
                    count |= (b & 0x7F) << shift;
                }
                if (count > 1) check(count - 1);
            }
            setPosition(start);
            return super.readString();
        }
    }

    /** Envolve o serializer original e confere o tamanho (varint inicial) antes de ler. */
    static final class Counted<T> extends Serializer<T> {
        private final Serializer<T> inner;

        Counted(Serializer<T> inner) {
            this.inner = inner;
            setAcceptsNull(inner.getAcceptsNull());
        }

        @Override
        public void write(Kryo kryo, Output output, T object) {
            inner.write(kryo, output, object);
        }

        @Override
        public T read(Kryo kryo, Input input, Class<T> type) {
            if (input instanceof BoundedInput bounded) {
                int start = input.position();
                int declared = input.readVarInt(true);
                input.setPosition(start);
                // Arrays gravam tamanho+1 (0 é null); coleções e mapas, o tamanho.
                bounded.check(type.isArray() ? Math.max(declared - 1, 0) : declared);
            }
            return inner.read(kryo, input, type);
        }

        @Override
        public void setGenerics(Kryo kryo, Class[] generics) {
            inner.setGenerics(kryo, generics);
        }

        @Override
        public T copy(Kryo kryo, T original) {
            return inner.copy(kryo, original);
        }
    }
}
