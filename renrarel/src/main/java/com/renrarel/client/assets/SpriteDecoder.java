package com.renrarel.client.assets;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.FileTextureData;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * {@link SpriteDecoder} — pixmaps de sprite decodificados fora da thread GL,
 * consumidos via {@code takePixmap} ou {@code takeTexture}.
 */
public final class SpriteDecoder {

    /** Marcador: decode em curso. */
    private static final Object PENDING = new Object();
    /** Marcador: decode falhou ou não pôde ser agendado. */
    private static final Object FAILED = new Object();

    /** chave → {@link Pixmap} pronto, {@link #PENDING} ou {@link #FAILED}. */
    private static final Map<String, Object> state = new ConcurrentHashMap<>();

    /**
     * A single thread decodes one image at a time, in request order. As a daemon it does not keep
     * the JVM running.
     */
    private static final ExecutorService exec = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "sprite-decode");
        t.setDaemon(true);
        t.setPriority(Thread.NORM_PRIORITY - 1);
        return t;
    });

    private SpriteDecoder() { }

    /** Agenda o decode em segundo plano; ignora chaves já pedidas. */
    public static void request(String path) {
        request(path, path);
    }

    /** Como {@link #request(String)}, mas guarda o pixmap sob uma chave distinta do caminho. */
    public static void request(String key, String path) {
        // putIfAbsent drops repeat requests, including ones that already failed, until the entry
        // is taken.
        if (key == null || path == null || state.putIfAbsent(key, PENDING) != null) {
            return;
        }
        try {
            exec.execute(() -> {
                Object decoded;
                try {
                    decoded = new Pixmap(AssetStore.file(path));
                } catch (Throwable t) {
                    decoded = FAILED; // ausente/corrompido: memoriza para não retentar
                }
                if (!state.replace(key, PENDING, decoded) && decoded instanceof Pixmap) {
                    ((Pixmap) decoded).dispose(); // entrada removida durante o decode
                }
            });
        } catch (RuntimeException e) { // executor recusou a tarefa
            // Marks the key FAILED so that done() turns true and callers stop waiting.
            state.put(key, FAILED);
        }
    }

    /** Decode concluído (com sucesso ou falha)? */
    public static boolean done(String key) {
        Object v = state.get(key);
        return v != null && v != PENDING;
    }

    /** Decode ainda em curso? */
    public static boolean pending(String key) {
        return state.get(key) == PENDING;
    }

    /** Consome um pixmap preparado de {@link #request}; a chamada é dona dele. */
    public static Pixmap takePixmap(String key) {
        Object v = state.get(key);
        if (v == null || v == PENDING) {
            return null;
        }
        // FAILED entries are removed too, so a later request can try again.
        state.remove(key, v);
        return v instanceof Pixmap ? (Pixmap) v : null;
    }

    /**
     * Consome um pixmap preparado e o sobe como {@link Texture} NEAREST. Se a
     * criação da textura falhar, o pixmap é descartado e retorna null.
     */
    public static Texture takeTexture(String key) {
        Pixmap px = takePixmap(key);
        if (px == null) {
            return null;
        }
        try {
            // Creating a Texture needs the GL thread. The key is also used as the file path here.
            Texture t = new Texture(new FileTextureData(AssetStore.file(key), px, null, false));
            t.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
            return t;
        } catch (RuntimeException e) {
            try { px.dispose(); } catch (RuntimeException ignored) { }
            return null;
        }
    }

    /** Descarta os pixmaps prontos e ainda não consumidos. */
    public static void clear() {
        for (Map.Entry<String, Object> e : state.entrySet()) {
            // The conditional remove keeps a pixmap taken in the meantime from being disposed
            // twice. PENDING and FAILED entries stay, so running decodes still store their result.
            if (e.getValue() instanceof Pixmap && state.remove(e.getKey(), e.getValue())) {
                ((Pixmap) e.getValue()).dispose();
            }
        }
    }
}
