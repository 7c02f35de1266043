package com.renrarel.client.entities;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.Array;
import com.renrarel.client.assets.AssetIndex;
import com.renrarel.client.assets.AssetStore;

import java.util.HashMap;
import java.util.Map;

public class MobRenderer {

    private static final MobRenderer INSTANCE = new MobRenderer();
    
    public static MobRenderer get() { 
        return INSTANCE; 
    }

    // ── Caches (Otimização) ───────────────────────────────────────────────────
    private final Map<String, Animation<TextureRegion>> animationCache = new HashMap<>();
    private final Map<String, TextureRegion> fallbackCache = new HashMap<>();
    // Altura (px a partir da base do frame) da primeira linha visível de cada skin de mob.
    private final Map<String, Integer> spriteTopCache = new HashMap<>();

    /** Altura visível do sprite: da base do frame até a linha opaca mais alta. */
    public int spriteTop(String baseFolderPath) {
        if (baseFolderPath == null) return 24;
        Integer cached = spriteTopCache.get(baseFolderPath);
        if (cached != null) return cached;
        int top = 24;

        String baseName = baseFolderPath.trim().replace("\\", "/").toLowerCase();
        if (baseName.startsWith("assets/")) baseName = baseName.substring(7);
        if (baseName.startsWith("/")) baseName = baseName.substring(1);
        if (!baseName.endsWith("/") && !baseName.isEmpty()) baseName += "/";
        String probe = baseName + "down_idle_1.png";
        // Skins without an idle animation are measured from their first walk frame.
        if (!AssetIndex.exists(probe)) probe = baseName + "down_walk_1.png";

        com.renrarel.client.assets.SpriteSheets.Sheet sheet =
                com.renrarel.client.assets.SpriteSheets.get(dirOf(baseName));
        if (sheet != null) {
            // The sheet takes a name relative to the folder. A negative result means the frame is
            // not in the atlas.
            int got = sheet.top(probe.substring(baseName.length()));
            if (got >= 0) {
                spriteTopCache.put(baseFolderPath, got);
                return got;
            }
            // sprite fora do atlas: mede pelo PNG solto abaixo
        }

        if (!AssetIndex.exists(probe)) {
            spriteTopCache.put(baseFolderPath, top);
            return top;
        }
        String job = "top:" + probe;
        if (!com.renrarel.client.assets.SpriteDecoder.done(job)) {
            com.renrarel.client.assets.SpriteDecoder.request(job, probe);
            if (com.renrarel.client.assets.SpriteDecoder.pending(job)) {
                // Returns the default without caching, so a later call measures again once the
                // decode finishes.
                return top; // ainda não decodificado — compõe depois, sem cachear
            }
        }
        com.badlogic.gdx.graphics.Pixmap pm = null;
        try {
            pm = com.renrarel.client.assets.SpriteDecoder.takePixmap(job);
            if (pm == null) pm = new com.badlogic.gdx.graphics.Pixmap(AssetStore.file(probe));
            int h = pm.getHeight();
            top = 0; // nenhum pixel visível
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < pm.getWidth(); x++) {
                    // Pixmap pixels are RGBA8888, so the low byte is alpha. The scan runs top-down
                    // and the first opaque row sets top = h - y; for example, h=32 and y=6 give
                    // 26. Setting y = h ends the outer loop as well.
                    if ((pm.getPixel(x, y) & 0xFF) > 0) { top = h - y; y = h; break; }
                }
            }
        } catch (Exception ignored) { top = 24; } finally {
            if (pm != null) pm.dispose();
        }
        spriteTopCache.put(baseFolderPath, top);
        return top;
    }

    // ── Memória sob demanda ───────────────────────────────────────────────────
    // Cada skin usada marca um "último uso"; a cada SWEEP_MS, qualquer uma parada há
    // mais de UNUSED_MS tem seus frames tirados do cache e o atlas liberado — a próxima
    // visita a recarrega.
    private static final long SWEEP_MS  = 20_000L;
    private static final long UNUSED_MS = 90_000L;
    private final Map<String, Long> lastUse = new HashMap<>();
    private long nextSweep;

    // Modos tentados enquanto a animação pedida ainda não carregou.
    private static final String[] OTHER_MODES = { "idle", "walk" };

    public TextureRegion getFrame(String baseFolderPath, int direction, boolean isMoving, float stateTime, boolean isAttacking) {
        // Normalizing here makes cache keys and lastUse entries share one form for the same skin.
        if (baseFolderPath != null) baseFolderPath = baseFolderPath.trim().replace("\\", "/");
        sweepUnused(baseFolderPath);
        String dir = getDirString(direction);
        String animMode = isAttacking ? "attack" : (isMoving ? "walk" : "idle");

        String animKey = baseFolderPath + "_" + dir + "_" + animMode;
        // containsKey tells "never tried" apart from a pinned null entry, which stands for an
        // animation with no frames.
        if (!animationCache.containsKey(animKey)) {
            loadAnimation(baseFolderPath, dir, animMode, animKey);
        }
        Animation<TextureRegion> anim = animationCache.get(animKey);

        if (anim != null) {
            // Attack does not loop, so it holds on its last frame once stateTime passes the
            // animation's length.
            return anim.getKeyFrame(stateTime, !isAttacking);
        }

        // Fallback: tenta frames alternativos só se a animação pedida não foi carregada
        // ainda (cache-miss ainda em decode).
        if (!animationCache.containsKey(animKey)) {
            for (String alt : OTHER_MODES) {
                Animation<TextureRegion> altAnim = animationCache.get(baseFolderPath + "_" + dir + "_" + alt);
                if (altAnim != null) return altAnim.getKeyFrame(stateTime, true);
            }
        }

        // Se estiver atacando mas não tiver a animação, tenta carregar walk/idle.
        if (isAttacking) {
            String fb = isMoving ? "walk" : "idle";
            String fbKey = baseFolderPath + "_" + dir + "_" + fb;
            if (!animationCache.containsKey(fbKey)) {
                loadAnimation(baseFolderPath, dir, fb, fbKey);
            }
            Animation<TextureRegion> animAttack = animationCache.get(fbKey);
            if (animAttack != null) {
                return animAttack.getKeyFrame(stateTime, true);
            }
        }

        // Último recurso: imagem parada
        return getFallback(baseFolderPath);
    }

    /**
     * Marca o uso e, no máximo a cada {@link #SWEEP_MS}, tira das caches as skins paradas
     * há mais de {@link #UNUSED_MS} e libera o atlas delas (SpriteSheets.release).
     */
    private void sweepUnused(String usedBaseFolderPath) {
        long now = System.currentTimeMillis();
        if (usedBaseFolderPath != null) lastUse.put(usedBaseFolderPath, now);
        // nextSweep starts at 0, so the first call sweeps.
        if (now < nextSweep) return;
        nextSweep = now + SWEEP_MS;

        java.util.Iterator<Map.Entry<String, Long>> it = lastUse.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Long> use = it.next();
            if (now - use.getValue() < UNUSED_MS) continue;

            String skin = use.getKey();
            it.remove();
            String norm = skin.toLowerCase();
            if (norm.startsWith("assets/")) norm = norm.substring(7);
            if (norm.startsWith("/")) norm = norm.substring(1);
            if (!norm.endsWith("/") && !norm.isEmpty()) norm += "/";

            String dir = dirOf(norm);
            com.renrarel.client.assets.SpriteSheets.Sheet sheet =
                    com.renrarel.client.assets.SpriteSheets.peek(dir);
            if (sheet == null) continue; // atlas não carregado: nada a liberar

            // An animation counts as belonging to this atlas when its first frame is owned by the
            // sheet. Animations built from loose PNGs are kept.
            animationCache.values().removeIf(a ->
                    a != null && sheet.owns(a.getKeyFrame(0)));
            fallbackCache.values().removeIf(sheet::owns);

            // Release comes after both caches drop the atlas's regions, so no cached region points
            // into a released atlas.
            com.renrarel.client.assets.SpriteSheets.release(dir);
        }
    }

    /** Remove a barra final: "assets/.../X/" → "assets/.../X". */
    private static String dirOf(String path) {
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    /** 1=Up, 2=Left, 3=Right, qualquer outro valor=Down */
    private String getDirString(int direction) {
        // 0 and any unknown value give "down".
        switch (direction) {
            case 1: return "up";
            case 2: return "left";
            case 3: return "right";
            case 0:
            default: return "down";
        }
    }

    private void loadAnimation(String baseFolderPath, String dir, String mode, String cacheKey) {
        // Mesma normalização do getFallback ("assets/.../X/" → ".../X/").
        String norm = baseFolderPath.toLowerCase();
        if (norm.startsWith("assets/")) norm = norm.substring(7);
        if (norm.startsWith("/")) norm = norm.substring(1);
        if (!norm.endsWith("/") && !norm.isEmpty()) norm += "/";

        // Número de frames da animação segundo o índice, limitado a 32.
        Array<TextureRegion> frames = new Array<>();
        // A count of 0 means no frames, and the load ends with a pinned null.
        int count = Math.min(32,
                AssetIndex.frames(norm + dir + "_" + mode + "_", 1));

        // Se a pasta do mob tem spritesheet, as regiões vêm prontas dele.
        String baseName = dirOf(norm);
        com.renrarel.client.assets.SpriteSheets.Sheet sheet = count > 0
                ? com.renrarel.client.assets.SpriteSheets.get(baseName) : null;
        if (sheet != null) {
            for (int i = 1; i <= count; i++) {
                TextureRegion f = sheet.region(dir + "_" + mode + "_" + i + ".png");
                if (f == null) break;
                frames.add(f);
            }
            // The sheet is used only if every one of the count regions exists. Otherwise the
            // frames come from loose PNGs.
            if (frames.size == count) {
                cacheAnimation(cacheKey, mode, frames);
                return;
            }
            frames.clear();
            // sheet incompleto: cai para os PNGs soltos
        } else if (count > 0 && !com.renrarel.client.assets.SpriteSheets.unavailable(baseName)) {
            // O atlas existe mas ainda não carregou: espera por ele em vez de ler frames soltos.
            return;
        }

        // Pede todos os frames ao decoder; só monta a animação quando nenhum estiver pendente.
        boolean ready = true;
        for (int i = 1; i <= count; i++) {
            String p = norm + dir + "_" + mode + "_" + i + ".png";
            if (!com.renrarel.client.assets.SpriteDecoder.done(p)) {
                com.renrarel.client.assets.SpriteDecoder.request(p);
                if (com.renrarel.client.assets.SpriteDecoder.pending(p)) ready = false;
            }
        }
        // Nothing is cached while frames are pending, so the next call rebuilds the animation.
        if (!ready) return; // ainda a decodificar — compõe depois, sem cachear

        // Tenta formar a animação com os frames existentes (máximo definido no index)
        for (int i = 1; i <= count; i++) {
            String filePath = norm + dir + "_" + mode + "_" + i + ".png";
            try {
                Texture t = com.renrarel.client.assets.SpriteDecoder.takeTexture(filePath);
                if (t == null) { // sem textura decodificada: carrega do arquivo
                    t = new Texture(AssetStore.file(filePath));
                    t.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
                }
                frames.add(new TextureRegion(t));
            } catch (Exception e) {
                // Frame falhou: para aqui e usa os frames já carregados.
                System.err.println("[RENDER ERR] Erro ao carregar frame '" + filePath + "': " + e.getMessage());
                // Keeps the animation with the frames read before the failure. If the first frame
                // fails, the key is pinned as null.
                break;
            }
        }

        cacheAnimation(cacheKey, mode, frames);
    }

    /** Monta a Animation a partir dos frames (sheet ou loose); vazio → nulo fixado no cache. */
    private void cacheAnimation(String cacheKey, String mode, Array<TextureRegion> frames) {
        if (frames.size > 0) {
            // Velocidades de frame ajustáveis
            float animSpeed = 0.4f;
            if (mode.equals("walk")) animSpeed = 0.15f;
            else if (mode.equals("attack")) animSpeed = 0.3f / frames.size; // Acelera o ataque

            animationCache.put(cacheKey, new Animation<>(animSpeed, frames));
            if (AssetIndex.DEBUG) {
                System.out.println("[RENDER-INFO] Carregado: " + cacheKey + " | Frames: " + frames.size);
            }
        } else {
            // The null is pinned so the load is not retried every frame, and getFrame falls
            // through to the still image.
            animationCache.put(cacheKey, null);
        }
    }

    /** Carrega e armazena o frame inicial parado (idle_1) como fallback de segurança. */
    private TextureRegion getFallback(String baseFolderPath) {
        if (!fallbackCache.containsKey(baseFolderPath)) {
            // Mesma normalização do loadAnimation ("assets/.../X/").
            String norm = baseFolderPath.toLowerCase();
            if (norm.startsWith("assets/")) norm = norm.substring(7);
            if (norm.startsWith("/")) norm = norm.substring(1);
            if (!norm.endsWith("/") && !norm.isEmpty()) norm += "/";
            String filePath = norm + "down_idle_1.png";
            com.renrarel.client.assets.SpriteSheets.Sheet sheet =
                    com.renrarel.client.assets.SpriteSheets.get(dirOf(norm));
            TextureRegion idleFrame = sheet != null ? sheet.region("down_idle_1.png") : null;
            if (idleFrame != null) {
                fallbackCache.put(baseFolderPath, idleFrame);
                return idleFrame;
            } else {
                try {
                    // Se o asset não existe, grava uma textura 1x1 transparente no cache para
                    // os próximos frames não tentarem a leitura de novo.
                    if (AssetIndex.exists(filePath)) {
                        Texture t = new Texture(AssetStore.file(filePath));
                        t.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
                        fallbackCache.put(baseFolderPath, new TextureRegion(t));
                    } else {
                        System.err.println("[RENDER WARN] Fallback file missing: " + filePath);
                        // A transparent 1x1 texture is cached so a missing file is not looked up
                        // on every frame.
                        com.badlogic.gdx.graphics.Pixmap pm = new com.badlogic.gdx.graphics.Pixmap(1, 1, com.badlogic.gdx.graphics.Pixmap.Format.RGBA8888);
                        pm.setColor(0, 0, 0, 0); // alpha 0 => transparente
                        pm.fill();
                        Texture dummy = new Texture(pm);
                        pm.dispose();
                        fallbackCache.put(baseFolderPath, new TextureRegion(dummy));
                    }
                } catch (Exception e) {
                    System.err.println("[RENDER CRITIC] Fallback falhou: " + filePath + " (Base Original: " + baseFolderPath + ")");
                    e.printStackTrace();
                    // Nothing is cached, so the next call tries again.
                    return null;
                }
            }
        }
        return fallbackCache.get(baseFolderPath);
    }
}
