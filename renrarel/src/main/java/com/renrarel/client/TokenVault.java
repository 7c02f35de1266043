package com.renrarel.client;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Cofre do login lembrado: cifra com AES-GCM usando uma chave guardada no
 * Android Keystore.
 *
 * Tudo resolvido por reflexão: fora do Android as classes android.* não
 * existem. Sem Keystore, available() responde false e protect() devolve a
 * entrada sem cifrar.
 */
public final class TokenVault {

    private static final String KEYSTORE = "AndroidKeyStore";
    /**
     * Renaming the alias orphans every stored blob, and reveal then returns null.
     */
    private static final String ALIAS = "ravion_session_token_v1";
    private static final String TRANSFORM = "AES/GCM/NoPadding";
    /** Prefixo da forma cifrada. */
    static final String PREFIX = "ak1:";

    private static Boolean available;

    private TokenVault() {}

    /** true quando o Android Keystore funciona; o resultado fica em cache. */
    public static synchronized boolean available() {
        if (available == null) {
            boolean ok;
            try {
                KeyStore ks = KeyStore.getInstance(KEYSTORE);
                ks.load(null);
                // The Keystore loading is not enough; key() also needs this builder to create the
                // key.
                Class.forName("android.security.keystore.KeyGenParameterSpec$Builder");
                ok = true;
            } catch (Exception | LinkageError e) {
                ok = false;
            }
            available = ok;
        }
        return available;
    }

    /** Cifra quando disponível; do contrário devolve o claro (sem Keystore). */
    public static String protect(String clear) {
        if (clear == null || clear.isEmpty() || !available()) return clear;
        try {
            // A null spec lets the Keystore choose a fresh IV, which is read back with getIV() and
            // stored beside the ciphertext.
            Cipher c = cipher(Cipher.ENCRYPT_MODE, key(true), null);
            byte[] enc = c.doFinal(clear.getBytes(StandardCharsets.UTF_8));
            Base64.Encoder b64 = Base64.getEncoder();
            return PREFIX + b64.encodeToString(c.getIV()) + ":" + b64.encodeToString(enc);
        } catch (Exception | LinkageError e) {
            // Se a cifra falhar, nada é devolvido para persistir em claro.
            System.err.println("[AUTH] Não deu para cifrar o login lembrado ("
                + e + "): a sessão fica só na memória.");
            // Returning null rather than the clear text keeps the caller from persisting the login
            // unencrypted.
            return null;
        }
    }

    /**
     * Abre o blob. Entrada sem o prefixo volta como está (claro). O que não
     * abre volta null.
     */
    public static String reveal(String blob) {
        if (blob == null || !blob.startsWith(PREFIX)) return blob;
        try {
            // Standard Base64 never contains ':', so the first colon separates the IV from the
            // ciphertext.
            String[] p = blob.substring(PREFIX.length()).split(":", 2);
            if (p.length != 2) return null;
            Base64.Decoder b64 = Base64.getDecoder();
            Key k = key(false);
            // Reading never creates a key; a blob whose key is gone cannot be opened, so the user
            // has to log in again.
            if (k == null) return null; // sem chave não há como abrir: relogar
            Cipher c = cipher(Cipher.DECRYPT_MODE, k,
                new GCMParameterSpec(128, b64.decode(p[0])));
            return new String(c.doFinal(b64.decode(p[1])), StandardCharsets.UTF_8);
        } catch (Exception | LinkageError e) {
            System.err.println("[AUTH] Login lembrado não abriu ("
                + e.getClass().getSimpleName() + "): pedindo o login de novo.");
            return null;
        }
    }

    /** true para entrada em claro que pode ser cifrada. */
    public static boolean needsUpgrade(String blob) {
        // Empty input is never upgraded, matching protect, which returns it unchanged.
        return blob != null && !blob.isEmpty() && !blob.startsWith(PREFIX) && available();
    }

    /**
     * Cria e inicializa a cifra; se o provedor padrão rejeitar a chave,
     * tenta o provedor AndroidKeyStoreBCWorkaround.
     */
    private static Cipher cipher(int mode, Key k, GCMParameterSpec spec) throws Exception {
        Cipher c = Cipher.getInstance(TRANSFORM);
        try {
            if (spec == null) c.init(mode, k);
            else c.init(mode, k, spec);
            return c;
        } catch (InvalidKeyException e) {
            // If the named provider also rejects the key, the exception propagates to the caller.
            c = Cipher.getInstance(TRANSFORM, "AndroidKeyStoreBCWorkaround");
            if (spec == null) c.init(mode, k);
            else c.init(mode, k, spec);
            return c;
        }
    }

    private static Key key(boolean create) throws Exception {
        KeyStore ks = KeyStore.getInstance(KEYSTORE);
        ks.load(null);
        Key existing = ks.getKey(ALIAS, null);
        if (existing != null || !create) return existing;
        Class<?> props = Class.forName("android.security.keystore.KeyProperties");
        Class<?> builder = Class.forName("android.security.keystore.KeyGenParameterSpec$Builder");
        int purposes = props.getField("PURPOSE_ENCRYPT").getInt(null)
            | props.getField("PURPOSE_DECRYPT").getInt(null);
        Object b = builder.getConstructor(String.class, int.class).newInstance(ALIAS, purposes);
        // The cast to Object passes the array as the single varargs argument instead of spreading
        // it into separate arguments.
        builder.getMethod("setBlockModes", String[].class).invoke(b, (Object) new String[] { "GCM" });
        builder.getMethod("setEncryptionPaddings", String[].class)
            .invoke(b, (Object) new String[] { "NoPadding" });
        builder.getMethod("setKeySize", int.class).invoke(b, 256);
        AlgorithmParameterSpec spec = (AlgorithmParameterSpec)
            builder.getMethod("build").invoke(b);
        KeyGenerator gen = KeyGenerator.getInstance("AES", KEYSTORE);
        gen.init(spec);
        return gen.generateKey();
    }
}
