/*
 * Hashes passwords with salted PBKDF2-HMAC-SHA256 and checks them against that format or an
 * unsalted SHA-256 hex digest. hashPasswordSecure writes pbkdf2$iterations$salt$hash, with the
 * salt and hash in Base64. verifyPassword picks the scheme by prefix and re-derives the key with
 * the stored iteration count. isSecureHash lets callers find stored values still in the hex form.
 */
package com.renrarel.shared.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class SecurityUtils {

    private static final String PREFIX = "pbkdf2";
    private static final int SALT_BYTES = 16;
    private static final int KEY_BITS = 256;
    /**
     * Each hash records its own iteration count. Changing this value affects only new hashes, and
     * older ones still verify with their stored count.
     */
    private static final int ITERATIONS = 120_000;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Senhas novas vão para PBKDF2 com salt por usuário. O SHA-256 antigo continua aceito
     * na verificação.
     */
    public static String hashPasswordSecure(String password) {
        byte[] salt = new byte[SALT_BYTES];
        RANDOM.nextBytes(salt);
        byte[] hash = pbkdf2(password, salt, ITERATIONS);
        Base64.Encoder encoder = Base64.getEncoder();
        // Standard Base64 never contains '$', so splitting on it recovers exactly four fields.
        return PREFIX + "$" + ITERATIONS + "$" + encoder.encodeToString(salt) + "$" + encoder.encodeToString(hash);
    }

    public static boolean isSecureHash(String storedHash) {
        return storedHash != null && storedHash.startsWith(PREFIX + "$");
    }

    public static boolean verifyPassword(String password, String storedHash) {
        // A null password or stored value fails before any hashing.
        if (password == null || storedHash == null) return false;
        if (isSecureHash(storedHash)) {
            // split takes a regex, so '$' is escaped. Missing or extra fields fail the length
            // check below.
            String[] parts = storedHash.split("\\$");
            if (parts.length != 4) return false;
            try {
                int iterations = Integer.parseInt(parts[1]);
                byte[] salt = Base64.getDecoder().decode(parts[2]);
                byte[] expected = Base64.getDecoder().decode(parts[3]);
                byte[] actual = pbkdf2(password, salt, iterations);
                // MessageDigest.isEqual does not stop at the first differing byte, and it returns
                // false when the lengths differ.
                return MessageDigest.isEqual(expected, actual);
            } catch (IllegalArgumentException ignored) {
                return false;
            }
        }
        // Any value without the prefix is compared as the lowercase hex SHA-256 of the UTF-8
        // password.
        String legacy = hashPassword(password);
        return MessageDigest.isEqual(
                legacy.getBytes(StandardCharsets.UTF_8),
                storedHash.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * KEY_BITS of 256 yields a 32-byte key. A null password throws NullPointerException, which
     * verifyPassword avoids by checking for null first.
     */
    private static byte[] pbkdf2(String password, byte[] salt, int iterations) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, KEY_BITS);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            return factory.generateSecret(spec).getEncoded();
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            throw new RuntimeException("Erro crítico: PBKDF2 indisponível!", e);
        }
    }

    // SHA-256 legada, aceita como fallback na verificação.
    public static String hashPassword(String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] encodedHash = digest.digest(password.getBytes(StandardCharsets.UTF_8));
            return bytesToHex(encodedHash);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Erro crítico: Algoritmo SHA-256 não encontrado!", e);
        }
    }

    private static String bytesToHex(byte[] hash) {
        StringBuilder hexString = new StringBuilder(2 * hash.length);
        for (byte b : hash) {
            // 0xff & b maps the signed byte to 0–255.
            String hex = Integer.toHexString(0xff & b);
            // Pads single-digit values, so each byte is two lowercase hex characters. For example,
            // 0x0a becomes "0a".
            if (hex.length() == 1) hexString.append('0');
            hexString.append(hex);
        }
        return hexString.toString();
    }
}
