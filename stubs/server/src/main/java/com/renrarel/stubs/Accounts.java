// Stand-in for the game server (not part of the game): the accounts of the stand-ins, in memory.
package com.renrarel.stubs;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Contas dos stand-ins (servidor do jogo e site), só em memória: nome único sem distinguir
 * maiúsculas, senha guardada como SHA-256 com sal, tokens de sessão aleatórios.
 */
public class Accounts {

    private static final SecureRandom RANDOM = new SecureRandom();

    private static final class Account {
        int id;
        String name;
        byte[] salt;
        byte[] hash;
    }

    private final List<Account> byId = new ArrayList<>();
    private final Map<String, Account> byName = new HashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();

    /** Nova conta; devolve o id, ou null quando o nome já existe. */
    public synchronized Integer register(String user, String password, String email) {
        if (user == null || user.isBlank() || password == null) return null;
        String key = user.trim().toLowerCase(Locale.ROOT);
        if (byName.containsKey(key)) return null;
        Account a = new Account();
        a.id = byId.size() + 1;
        a.name = user.trim();
        a.salt = new byte[16];
        RANDOM.nextBytes(a.salt);
        a.hash = hash(a.salt, password);
        byId.add(a);
        byName.put(key, a);
        return a.id;
    }

    /** Confere usuário e senha; devolve o id, ou null quando não confere. */
    public synchronized Integer check(String user, String password) {
        if (user == null || password == null) return null;
        Account a = byName.get(user.trim().toLowerCase(Locale.ROOT));
        if (a == null || !MessageDigest.isEqual(a.hash, hash(a.salt, password))) return null;
        return a.id;
    }

    /** Um token novo e aleatório para a conta. */
    public synchronized String issueToken(int accountId) {
        byte[] raw = new byte[24];
        RANDOM.nextBytes(raw);
        StringBuilder sb = new StringBuilder();
        for (byte b : raw) sb.append(String.format("%02x", b));
        String token = sb.toString();
        tokens.put(token, accountId);
        return token;
    }

    /** Conta do token, ou null. */
    public synchronized Integer accountForToken(String token) {
        return token == null ? null : tokens.get(token);
    }

    public synchronized String nameOf(int accountId) {
        return accountId >= 1 && accountId <= byId.size() ? byId.get(accountId - 1).name : null;
    }

    private static byte[] hash(byte[] salt, String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(salt);
            return md.digest(password.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
