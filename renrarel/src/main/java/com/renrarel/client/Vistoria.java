package com.renrarel.client;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.utils.BufferUtils;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.ScreenUtils;
import com.renrarel.client.assets.SpriteSheets;
import com.renrarel.client.ui.CountingBatch;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Vistoria automatizada da UI: para cada tamanho de janela da lista, percorre as
 * telas do jogo (via {@link Target}) e salva um PNG por tela — clicando com um
 * input falso quando a tela pede um ponto de clique. No fim escreve um index.txt,
 * volta ao tamanho original e, com {@code --quit}, fecha o jogo.
 *
 * <p>Liga com {@code --vistoria} na linha de comando; senão lê
 * {@code ~/.ravion/vistoria.json} (só no desktop):
 * <pre>
 * { "mobileUi": true, "only": "hud,menus", "wait": 1.5,
 *   "sizes": ["1280x720", "1920x1080"] }
 * </pre>
 *
 * <p>Argumentos aceitos: {@code --vistoria} {@code --quit} {@code --mobile}
 * {@code --out <dir>} {@code --wait <s>} {@code --size <WxH>} (tamanho inicial)
 * {@code --sizes <WxH,...>} (substitui a lista) {@code --auto <s>} (começa a
 * vistoria sozinha após N s em jogo) {@code --only a,b} (captura só essas telas)
 * {@code --noatlas} (roda SEM o atlas de sprites) {@code --profile}/{@code --debug}
 * (mostra o DebugOverlay).
 *
 * <p>F9 em jogo começa a vistoria; durante ela, F9 cancela. Para clicar, o
 * {@code Gdx.input} é trocado por um proxy que devolve um clique na posição
 * pedida até o próximo frame. Screenshot via read-pixels com alfa forçado a 255.
 */
public final class Vistoria {

    /** Qualquer tela que queira ser vistoriada: controla a própria UI e o clique. */
    public interface Target {
        /** Nomes das telas a capturar, na ordem. */
        List<String> vistoriaSteps();
        /** Faz a UI entrar na tela {@code name} do passo ("hud", ...). */
        void vistoriaApply(String name);
        /** Ponto a clicar antes da captura, ou null se for só captura. */
        default float[] vistoriaClickPoint(String name) { return null; }
        /** Texto a anotar no index.txt; null = nada. */
        default String vistoriaInfo(String name) { return null; }
        /**
         * Verificação funcional do clique: um resultado que começa com "OK" conta
         * como acerto, qualquer outro como falha. null = esta tela não checa.
         * Roda no frame da captura.
         */
        default String vistoriaCheck(String name) { return null; }
        /** Segundos extras a esperar após aplicar a tela. */
        default float vistoriaExtraWait(String name) { return 0f; }
    }

    private Vistoria() {}

    /** Tamanhos de janela a percorrer. */
    private static final java.util.List<int[]> sizes = new java.util.ArrayList<>();
    private static boolean quitWhenDone, mobileUi;
    private static float wait = 1.5f;
    private static File outBase;
    private static String[] only;       // se != null, captura só as telas cujo nome bate
    private static boolean fromArgs;    // ligada pela linha de comando, não por arquivo

    private static boolean loaded, enabled, running;
    private static int[] startSize; // tamanho de partida (--size WxH)
    /** Tamanho em que a janela deve abrir (ou null). */
    public static int[] startSize() { return startSize; }
    private static int sizeIdx, stepIdx;
    private static float timer;
    private static boolean resizing, captureNow, clicked;
    private static File outRoot;
    private static final StringBuilder index = new StringBuilder();
    private static Input realInput;     // input original enquanto o fake está ativo
    private static int origW, origH;    // tamanho restaurado no fim
    /** Telas a capturar em cada tamanho (já filtradas por --only). */
    private static List<String> steps;
    private static int okCount, failCount;
    private static float autoDelay = -1f;   // >0: começa a vistoria sozinha após N s em jogo
    private static float inWorldTime;
    private static boolean inResize;        // janela está sendo redimensionada (ignora o frame)
    private static com.badlogic.gdx.graphics.profiling.GLProfiler profiler;

    /**
     * Lê os argumentos da linha de comando. Com {@code --vistoria}, LIGA a vistoria
     * sem precisar de arquivo; sem ele, só guarda as opções — a vistoria continua
     * controlada por ~/.ravion/vistoria.json (F9 em jogo).
     */
    public static void parseArgs(String[] args) {
        if (args == null) return;
        List<int[]> cli = new ArrayList<>();
        boolean pedida = false; // --vistoria presente
        try {
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            String v = i + 1 < args.length ? args[i + 1] : null;
            switch (a) {
                case "--vistoria": pedida = true; break;
                case "--quit":     quitWhenDone = true; break;
                case "--mobile":   mobileUi = true; break;
                case "--out":      outBase = new File(v); i++; break;
                // wait is floored at 0.3 s.
                case "--wait":     wait = Math.max(0.3f, Float.parseFloat(v)); i++; break;
                // "--debug" e "--profile" mostram o DebugOverlay
                case "--debug":
                case "--profile":
                    com.renrarel.client.debug.DebugOverlay.get().setVisible(true);
                    break;
                // The delay is floored at 1 s; -1 means off.
                case "--auto":     autoDelay = Math.max(1f, Float.parseFloat(v)); i++; break;
                case "--noatlas":  System.setProperty("ravion.noAtlas", "1"); break;
                case "--only":     only = v.split(","); i++; break;
                case "--size":     startSize = size(v); i++; break;
                case "--sizes":    for (String s : v.split(",")) cli.add(size(s)); i++; break;
            }
        }
        } catch (RuntimeException bad) { // argumento malformado não derruba o jogo
            System.err.println("[Vistoria] argumentos inválidos: " + bad);
            return;
        }
        // Without --vistoria, the options above are kept and vistoria.json can still turn the run
        // on.
        if (!pedida) return; // não pediu vistoria pela linha de comando
        sizes.clear();
        sizes.addAll(cli);
        if (sizes.isEmpty()) sizes.add(new int[]{1280, 720});
        fromArgs = true;
        // Marking loaded stops load() from reading vistoria.json on top of the command-line
        // options.
        loaded = true;
        enabled = true;
        System.err.println("[Vistoria] ligada (linha de comando): " + sizes.size()
                + " tamanhos, mobileUi=" + mobileUi + (autoDelay > 0 ? ", começa sozinha" : ", F9 no jogo"));
    }
    private static int[] size(String s) {
        // For example "1920X1080 " gives {1920, 1080}. A value without 'x' throws, which parseArgs
        // catches.
        String[] p = s.toLowerCase().trim().split("x");
        return new int[]{Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim())};
    }

    private static void load() {
        if (loaded) return;
        // Set before the read, so a missing or invalid file is tried only once, not every frame.
        loaded = true;
        try {
            // Off outside the desktop. A null Gdx.app, before the app starts, still reads the
            // file.
            if (Gdx.app != null && Gdx.app.getType() != Application.ApplicationType.Desktop) return;
            File f = new File(new File(System.getProperty("user.home"), ".ravion"), "vistoria.json");
            if (!f.isFile()) return;
            JsonValue root = new JsonReader().parse(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
            mobileUi = root.getBoolean("mobileUi", false);
            String onlyStr = root.getString("only", null);
            if (onlyStr != null) only = onlyStr.split(",");
            wait = Math.max(0.3f, root.getFloat("wait", 1.5f));
            JsonValue sizesV = root.get("sizes");
            if (sizesV != null) {
                for (JsonValue s = sizesV.child; s != null; s = s.next) {
                    String[] p = s.asString().toLowerCase().split("x");
                    sizes.add(new int[]{Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim())});
                }
            }
            // With no sizes given, the run uses 1280x720.
            if (sizes.isEmpty()) sizes.add(new int[]{1280, 720});
            enabled = true;
            System.err.println("[Vistoria] ligada: " + sizes.size() + " tamanhos, mobileUi=" + mobileUi + " (F9 no jogo)");
        } catch (Exception bad) {
            System.err.println("[Vistoria] vistoria.json inválido: " + bad);
        }
    }

    public static boolean enabled() { load(); return enabled; }

    /** HUD compacta (como no celular) quando a vistoria está ligada com mobileUi. */
    public static boolean mobileUi() { load(); return enabled && mobileUi; }

    /**
     * Tick da vistoria, chamado a cada frame com a tela atual. Fora da vistoria,
     * F9 (ou {@code --auto} após N s em jogo) a começa; durante ela, F9 ou sair do
     * jogo cancela, e senão avança passo a passo: aplica a tela, espera, clica se
     * pedido e marca a captura.
     */
    public static void tick(Object uiObj, float dt) {
        // Frames that arrive during setWindowedMode are ignored.
        if (!enabled() || inResize) return;
        boolean f9 = Gdx.input.isKeyJustPressed(Input.Keys.F9);

        if (!running) {
            boolean inGame = uiObj instanceof Target;
            // inWorldTime counts only consecutive frames on a Target screen; any other screen
            // resets it.
            if (inGame) inWorldTime += dt; else inWorldTime = 0f;
            boolean autoFire = autoDelay > 0 && inGame && inWorldTime >= autoDelay;
            if (f9 || autoFire) {
                // F9 pressed outside a Target screen does nothing.
                if (inGame) {
                    // --auto fires at most once, so a finished run never restarts by itself.
                    autoDelay = -1f;
                    start((Target) uiObj);
                }
            }
            return;
        }
        // Leaving the Target screen cancels the run with ui null, so the HUD is not reapplied.
        if (f9 || !(uiObj instanceof Target)) { // durante a vistoria, F9 CANCELA
            finish(uiObj instanceof Target ? (Target) uiObj : null, "cancelada");
            return;
        }
        Target ui = (Target) uiObj;
        // Resetting every tick means the draw-call and texture counts written at capture cover
        // only the captured frame.
        if (profiler != null) profiler.reset();              // mede SÓ este frame
        // The first frame after stepOpened carries the time spent in vistoriaApply, so it is left
        // out of the worst-frame figure.
        if (skipDelta > 0) skipDelta--;                      // este frame carrega o delta do abrir
        else if (!resizing) {                                // pior delta do passo
            stepWorstMs = Math.max(stepWorstMs, dt * 1000f);
        }
        com.renrarel.client.ui.CountingBatch.resetFrame(); // conta desenhos só deste frame
        timer -= dt;
        if (timer > 0) return;

        // fim da espera: abre o 1º passo depois do resize, clica ou captura
        if (resizing) {
            resizing = false;
            stepIdx = 0;
            clicked = false;
            long t0 = System.nanoTime();
            ui.vistoriaApply(steps.get(0));
            stepOpened();
            applyMs = (System.nanoTime() - t0) / 1_000_000f;
            // A step waits at least 0.15 s. With wait 1.5 and extra 0.5 it waits 2.0 s; with wait
            // 0.3 and extra -1 it waits 0.15 s.
            timer = Math.max(0.15f, wait + ui.vistoriaExtraWait(steps.get(0)));
            return;
        }
        if (!clicked) {
            String name = steps.get(stepIdx);
            float[] pt = ui.vistoriaClickPoint(name);
            if (pt != null) {
                // clicked is set first, so when the timer next expires the step captures instead
                // of clicking again.
                clicked = true;
                fakeClick(pt[0], pt[1]);
                timer = 0.8f; // espera o clique fazer efeito
                return;
            }
        }
        // Capture waits for afterRender, so the pixels are read from this frame after it has
        // finished drawing.
        captureNow = true; // desenha e captura em afterRender, no fim do frame
    }

    private static float applyMs;

    /** Volta o input real e captura o frame recém-desenhado (chamado após render). */
    public static void afterRender(Object uiObj) {
        // Restoring comes before the capture check, so the fake click ends after one frame even
        // when nothing is captured. Frames inside setWindowedMode are skipped so they don't
        // consume it.
        if (realInput != null && !inResize) { Gdx.input = realInput; realInput = null; }
        if (!running || !captureNow || inResize) return;
        captureNow = false;
        Target ui = uiObj instanceof Target ? (Target) uiObj : null;
        if (ui == null) return;

        // The back buffer can be larger than the logical window, for example on HiDPI. The folder
        // uses the requested size, and the index also records this real size.
        int pw = Gdx.graphics.getBackBufferWidth(), ph = Gdx.graphics.getBackBufferHeight();
        int[] sz = sizes.get(sizeIdx);
        File dir = new File(outRoot, sz[0] + "x" + sz[1]);
        dir.mkdirs();
        // Step 3 "hud" becomes "03-hud.png". Zero padding keeps files in step order up to 100
        // steps.
        String name = String.format("%02d-%s.png", stepIdx, steps.get(stepIdx));
        String prof = "";
        if (profiler != null) {
            prof = "  lotes=" + profiler.getDrawCalls()
                    + " trocasTextura=" + profiler.getTextureBindings();
        }
        // os 8 maiores contadores de desenho do frame
        String heavy = com.renrarel.client.ui.CountingBatch.top(8);
        String info = ui.vistoriaInfo(steps.get(stepIdx));
        String perf = String.format(java.util.Locale.US,
                "  fps=%d cpu=%.1f/%.1fms piorQuadro=%.0fms abrir=%.0fms",
                Gdx.graphics.getFramesPerSecond(), RavionGame.workAvgMs, RavionGame.workMaxMs,
                stepWorstMs, applyMs);
        // queda de quadros (5+ seguidos) desde que o passo abriu
        com.renrarel.client.debug.FrameDropDetector.Incident infPico =
                com.renrarel.client.debug.FrameDropDetector.get().getLatestIncident();
        // Only drops of 5 or more frames are noted.
        if (infPico != null && infPico.frameCount >= 5) {
            String foco = infPico.dominantSection >= 0
                    ? com.renrarel.client.debug.FrameProfiler.SECTION_NAMES[infPico.dominantSection]
                    : "desconhecido";
            perf += String.format(java.util.Locale.US, "  DROP=%d_frames(pico=%.0fms foco=%s)",
                    infPico.frameCount, infPico.peakFrameMs, foco);
        }
        String diag = diagText();
        if (diag != null) { // snapshot do DiagnosticsWindow ao lado do print
            // "03-hud.png" gets "03-hud-diag.txt" beside it. A write error only loses this file.
            try (FileWriter w = new FileWriter(new File(dir, name.replace(".png", "-diag.txt")))) {
                w.write(diag);
            } catch (IOException ignored) {}
        }
        if (info != null) heavy = "    " + info + "\n" + heavy;
        save(new File(dir, name), pw, ph);
        // verificação funcional: o clique desta tela produziu a mudança ESPERADA?
        String check = ui.vistoriaCheck(steps.get(stepIdx));
        if (check != null) {
            // Each capture counts at most once, as OK or as a failure.
            if (check.startsWith("OK")) okCount++; else failCount++;
        }
        index.append(dir.getName()).append('/').append(name).append("  (janela real ")
                .append(pw).append('x').append(ph).append(")").append(prof).append(perf)
                .append(check != null ? "  clique: " + check : "").append('\n')
                .append(heavy);
        stepIdx++;
        clicked = false;
        if (stepIdx < steps.size()) {
            long t0 = System.nanoTime();
            ui.vistoriaApply(steps.get(stepIdx));
            stepOpened(); // zera os medidores do passo novo
            applyMs = (System.nanoTime() - t0) / 1_000_000f;
            timer = Math.max(0.15f, wait + ui.vistoriaExtraWait(steps.get(stepIdx)));
        } else if (++sizeIdx < sizes.size()) {
            resize();
        } else {
            finish(ui, "pronta");
        }
    }

    private static void start(Target ui) {
        List<String> all = ui.vistoriaSteps();
        steps = filterSteps(all);
        // If the filter matches nothing, the run does not start. With --quit the game still exits,
        // so unattended runs end.
        if (steps.isEmpty()) {
            System.err.println("[Vistoria] --only não bateu com nenhuma tela: "
                    + String.join(",", only) + " | telas: " + String.join(", ", all));
            if (quitWhenDone) com.badlogic.gdx.Gdx.app.exit();
            return;
        }
        running = true;
        sizeIdx = 0;
        // The original size is read before the first resize so finish() can restore it.
        origW = Gdx.graphics.getWidth();
        origH = Gdx.graphics.getHeight();
        File base = outBase != null ? outBase : new File(new File(System.getProperty("user.home"), ".ravion"), "vistoria");
        // Each run writes to a new timestamped folder under base.
        outRoot = new File(base, new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()));
        outRoot.mkdirs();
        index.setLength(0);
        failCount = 0;
        okCount = 0;
        clicked = false;
        // GLProfiler needs a GL context. Without one, profiler stays null and the index gets no
        // batch counts.
        try {
            profiler = new com.badlogic.gdx.graphics.profiling.GLProfiler(Gdx.graphics);
            profiler.enable();
            // conta desenhos de cada batch por frame
            CountingBatch.startCounting();
        } catch (RuntimeException noGl) { profiler = null; /* sem GL, sem profiling */ }
        index.append("Vistoria ").append(outRoot.getName())
             .append(" | mobileUi=").append(mobileUi)
             .append(only != null ? " | só: " + String.join(",", only) : "")
             .append(" | atlas=").append(SpriteSheets.ENABLED ? "ligado" : "DESLIGADO (--noatlas)")
             .append(" | build ").append(BuildInfo.clientVersion()).append('\n');
        // The first step opens from tick after the 1.2 s resize wait, not here.
        resize();
    }

    /** Filtra/expande os nomes pedidos em {@code --only} (vazio/null = todos). */
    private static List<String> filterSteps(List<String> all) {
        // An empty or null filter returns the same list unchanged.
        if (only == null || only.length == 0) return all;
        List<String> out = new ArrayList<>();
        for (String s : all) {
            for (String pedido : only) {
                String p = pedido.trim().toLowerCase();
                if (p.isEmpty()) continue;
                boolean bate;
                // Group names map to name prefixes; any other word matches exactly or as a prefix.
                if (p.equals("menus") || p.equals("menu")) bate = s.startsWith("menu-");
                else if (p.equals("mapa") || p.equals("map")) bate = s.equals("minimap") || s.startsWith("mapa-");
                else if (p.equals("cliques") || p.equals("clicks") || p.equals("click")) bate = s.startsWith("click-");
                else if (p.equals("hunts") || p.equals("hunt")) bate = s.startsWith("hunt-");
                else if (p.equals("perf") || p.equals("profile") || p.equals("fps") || p.equals("ritmo")) bate = s.startsWith("ritmo-") || s.equals("hud") || s.startsWith("hunt-");
                else if (p.equals("hud")) bate = s.equals("hud") || s.equals("chat") || s.equals("hud-editor") || s.equals("hud-minimapa");
                else bate = s.equals(p) || s.startsWith(p);
                // break keeps each screen to one entry, in the Target's order rather than the
                // order given in --only.
                if (bate) { out.add(s); break; }
            }
        }
        return out;
    }

    private static void resize() {
        int[] sz = sizes.get(sizeIdx);
        resizing = true;
        timer = 1.2f; // deixa a janela nova estabilizar antes do apply + captura
        // If the window is already windowed at this size, no resize happens, but the 1.2 s wait
        // still applies.
        if (Gdx.graphics.isFullscreen() || Gdx.graphics.getWidth() != sz[0] || Gdx.graphics.getHeight() != sz[1]) {
            inResize = true; // tick/afterRender ignoram o frame durante a troca
            // finally clears inResize even if setWindowedMode throws.
            try { Gdx.graphics.setWindowedMode(sz[0], sz[1]); } finally { inResize = false; }
        }
    }

    /**
     * Início da janela de observação do passo recém-aberto: zera o pior quadro,
     * descarta o delta do próximo frame e zera os picos do FrameDropDetector, do
     * FrameProfiler e, se existir, do DiagnosticsWindow.
     */
    private static float stepWorstMs;
    private static int skipDelta;           // frames a ignorar no pior quadro
    private static void stepOpened() {
        stepWorstMs = 0f;
        skipDelta = 1; // o delta do próximo frame carrega o abrir
        com.renrarel.client.debug.FrameDropDetector.get().clear();
        com.renrarel.client.debug.FrameProfiler.get().resetPeaks();
        // Any failure here, including a missing class, is ignored.
        try { // por reflexão: a classe pode não existir
            Class.forName("com.renrarel.client.dev.DiagnosticsWindow")
                    .getMethod("resetPeaksNow").invoke(null);
        } catch (Throwable ignored) {}
    }

    /** Snapshot do DiagnosticsWindow, ou null se indisponível. */
    private static String diagText() {
        try {
            Object t = Class.forName("com.renrarel.client.dev.DiagnosticsWindow")
                    .getMethod("snapshotText").invoke(null);
            // A result that is not a String counts as unavailable.
            return t instanceof String ? (String) t : null;
        } catch (Throwable none) {
            return null;
        }
    }

    private static void finish(Target ui, String reason) {
        running = false;
        if (profiler != null) { profiler.disable(); profiler = null; }
        com.renrarel.client.ui.CountingBatch.stopCounting();
        // estatísticas do atlas de sprites e dos ícones no fim
        index.append("Atlas: ").append(SpriteSheets.stats())
                .append(" | ícones: ").append(com.renrarel.client.assets.IconAtlas.ITEMS.stats())
                .append('\n');
        resizing = false;
        captureNow = false;
        // The HUD is reapplied before the window size is restored.
        if (ui != null) ui.vistoriaApply("hud"); // volta pra tela do HUD
        if (origW > 0 && origH > 0) {
            inResize = true;
            try { Gdx.graphics.setWindowedMode(origW, origH); } finally { inResize = false; }
        }
        if (okCount + failCount > 0)
            index.append("Cliques: ").append(okCount).append(" OK, ").append(failCount).append(" FALHOU\n");
        try (FileWriter w = new FileWriter(new File(outRoot, "index.txt"))) {
            // The reason ("pronta" or "cancelada") is always the last line.
            w.write(index.append("Vistoria ").append(reason).append('\n').toString());
        } catch (IOException ignored) {}
        System.err.println("[Vistoria] " + reason + ": " + outRoot);
        if (quitWhenDone) com.badlogic.gdx.Gdx.app.exit();
    }

    /** Input fake: clique na posição pedida até o próximo afterRender. */
    private static void fakeClick(float x, float y) {
        // A second call while the proxy is active is ignored, so realInput always holds the
        // original input and never a proxy.
        if (realInput != null) return; // já injetado
        final Input real = Gdx.input;
        final int cx = Math.round(x), cy = Math.round(y);
        realInput = real;
        Gdx.input = (Input) Proxy.newProxyInstance(Input.class.getClassLoader(),
                new Class<?>[]{Input.class}, (proxy, method, args) -> {
                    String n = method.getName();
                    // ptr0 is true for no-arg calls and for pointer 0, so getX() and getX(0)
                    // report the fake point while other pointers fall through to the real input.
                    boolean ptr0 = args == null || args.length == 0 || args[0] instanceof Integer && (Integer) args[0] == 0;
                    switch (n) {
                        // While the proxy is installed, every poll sees a fresh touch. afterRender
                        // removes it, so the click lasts one rendered frame.
                        case "justTouched": return true;
                        case "isTouched": return ptr0;
                        case "isButtonPressed":
                        case "isButtonJustPressed":
                            // Only the left button reads as pressed, and it reads as both held and
                            // just pressed for the whole frame.
                            return args != null && args[0] instanceof Integer && (Integer) args[0] == Input.Buttons.LEFT;
                        case "getX": if (ptr0) return cx; break;
                        case "getY": if (ptr0) return cy; break;
                        case "getDeltaX":
                        case "getDeltaY": if (ptr0) return 0; break;
                        default: break;
                    }
                    // Everything not faked above, including keyboard and F9, is answered by the
                    // saved real Input.
                    return method.invoke(real, args);
                });
    }

    /** Força alfa opaco e salva o backbuffer lido como PNG. */
    private static void save(File out, int w, int h) {
        try {
            // flipY=true reorders GL's bottom-up rows so the PNG's first row is the top of the
            // screen.
            byte[] px = ScreenUtils.getFrameBufferPixels(0, 0, w, h, true);
            // Byte 3 of each RGBA quad is alpha. At 1280x720 that is 921,600 of 3,686,400 bytes
            // set to 0xFF, so translucent backbuffer areas are not transparent in the PNG.
            for (int i = 3; i < px.length; i += 4) px[i] = (byte) 0xFF; // alfa do backbuffer ≠ visível
            Pixmap p = new Pixmap(w, h, Pixmap.Format.RGBA8888);
            try {
                BufferUtils.copy(px, 0, p.getPixels(), px.length);
                PixmapIO.writePNG(Gdx.files.absolute(out.getAbsolutePath()), p, -1, false);
            } finally {
                p.dispose();
            }
        } catch (Exception bad) {
            System.err.println("[Vistoria] print falhou " + out + ": " + bad);
        }
    }
}
