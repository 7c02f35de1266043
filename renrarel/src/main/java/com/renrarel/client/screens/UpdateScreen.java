/*
 * Fetches the game assets on a daemon thread while showing progress, then hands control to the
 * next step. The thread writes progress and a final Result into volatile fields, and render()
 * polls them each frame. On success the screen lingers for 0.3 s, then switches the store to
 * memory and runs next. On failure it draws Retry (and, when the local map file exists, an offline
 * button) through an overlay callback. That callback stores the button positions that the click
 * test later in the same frame reads.
 */
package com.renrarel.client.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Vector3;
import com.renrarel.client.CrashTrail;
import com.renrarel.client.OpeningCrashReport;
import com.renrarel.client.RavionGame;
import com.renrarel.client.assets.AssetStore;
import com.renrarel.client.assets.AssetUpdater;
import com.renrarel.client.i18n.T;
import com.renrarel.shared.GameConfig;

import java.util.Locale;

/**
 * Baixa os assets do CDN antes do jogo, em segundo plano, mostrando o progresso; em caso de falha
 * oferece tentar de novo ou, se houver arquivos locais, seguir sem o CDN.
 */
public class UpdateScreen implements Screen {

    private final RavionGame game;
    private final String cdn;
    private final Runnable next;

    // A tela reutiliza a barra e o texto do WorldLoading.
    private WorldLoading view;
    /**
     * 1x1 white texture tinted through batch.setColor to draw solid rectangles; created in show()
     * and freed in dispose().
     */
    private Texture white;
    /**
     * Negative means the success countdown has not started; render sets it to 0.3 once and counts
     * down by delta.
     */
    private float leaveIn = -1f;
    /**
     * Written by the overlay lambda while view.render draws, then read by the click test after it,
     * so hit-testing always uses this frame's layout.
     */
    private float retryX, offX, btnY;
    private boolean localAssets;
    private final Vector3 mouse = new Vector3();

    // Progresso do loader, atualizado NA THREAD de download e lido aqui - so campos volateis.
    private volatile int totalFiles, doneFiles;
    private volatile long totalBytes, doneBytes;
    private volatile AssetUpdater.Result result;
    private volatile boolean running;

    /** @param cdn origem dos assets; @param next executado quando os assets estiverem prontos. */
    public UpdateScreen(RavionGame game, String cdn, Runnable next) {
        this.game = game;
        this.cdn = cdn;
        this.next = next;
    }

    @Override
    public void show() {
        Pixmap pm = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pm.setColor(Color.WHITE); pm.fill();
        white = new Texture(pm); pm.dispose();

        view = new WorldLoading(T.t("upd.title"), "");
        view.resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        try {
            // Any failure to probe the map file counts as having no local assets, which hides the
            // offline button.
            localAssets = Gdx.files.internal("maps/" + GameConfig.mapFile()).exists();
        } catch (Exception e) {
            localAssets = false;
        }
        start();
        // Opening crash reporting starts only after the download thread has been launched.
        OpeningCrashReport.start(game);
    }

    /** Inicia (ou tenta de novo) o download em uma thread daemon. */
    private void start() {
        // Clearing result switches render back to the progress view and hides the failure buttons
        // right away.
        result = null;
        running = true;
        totalFiles = 0; doneFiles = 0; totalBytes = 0; doneBytes = 0;
        Thread t = new Thread(() -> {
            AssetUpdater.Result r;
            try {
                AssetStore.deleteOldDiskCache();
                // The callback parameters shadow the volatile fields, hence the explicit
                // UpdateScreen.this qualifiers.
                r = new AssetUpdater(cdn).run((doneFiles, totalFiles, doneBytes, totalBytes, file) -> {
                    UpdateScreen.this.doneFiles = doneFiles;
                    UpdateScreen.this.totalFiles = totalFiles;
                    UpdateScreen.this.doneBytes = doneBytes;
                    UpdateScreen.this.totalBytes = totalBytes;
                    CrashTrail.detail("arquivo " + doneFiles + " de " + totalFiles
                            + " (" + file + "), " + mb(doneBytes) + " de " + mb(totalBytes));
                });
            } catch (Throwable crash) {
                // Any throwable becomes a failed Result carrying a message, so the screen reaches
                // the retry state instead of waiting forever.
                r = new AssetUpdater.Result();
                r.error = T.f("upd.load_error", crash);
            }
            // result is published after the last progress write; render treats a non-null result
            // as the end of the download.
            result = r;
            running = false;
        }, "asset-updater");
        t.setDaemon(true);
        t.start();
    }

    private static String mb(long bytes) {
        // Binary megabytes with a US decimal point, e.g. 1572864 bytes gives "1.5 MB".
        return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    /** Tudo pronto: passa o AssetStore para a memoria e avanca. */
    private void finish() {
        // Only the online path switches AssetStore to memory; finishOffline skips this step.
        AssetStore.useMemory();
        game.onAssetsReady();
        next.run();
    }

    /** Sem o CDN: segue com os arquivos locais. */
    private void finishOffline() {
        System.out.println("[ASSETS] Sem o CDN: usando os arquivos locais.");
        game.onAssetsReady();
        next.run();
    }

    // Botoes: largura FIXA (nao depende do numero de caracteres/idioma).
    private static final float BTN_W = 220, BTN_H = 46, BTN_GAP = 20;
    private static final Color C_FILL = new Color(0.08f, 0.085f, 0.10f, 0.92f);
    private static final Color C_EDGE = Color.valueOf("2b2b2b");
    private static final Color C_SECOND = Color.valueOf("c2c2c2");

    /**
     * Draws a 2 px dark border, the fill, and a 3 px accent strip along the top in the label
     * colour. If the label is wider than BTN_W - 20 = 200, the shared font is scaled down to fit,
     * e.g. a 250-wide label is drawn at 0.8. The original scale is restored afterwards so other
     * text drawn with the font is unaffected.
     */
    private void button(SpriteBatch batch, float x, float y,
                        String text, Color fg) {
        batch.setColor(C_EDGE); batch.draw(white, x - 2, y - 2, BTN_W + 4, BTN_H + 4);
        batch.setColor(C_FILL); batch.draw(white, x, y, BTN_W, BTN_H);
        batch.setColor(fg);  batch.draw(white, x, y + BTN_H - 3, BTN_W, 3);
        batch.setColor(Color.WHITE);
        BitmapFont f = view.stageFont();
        float psx = f.getData().scaleX, psy = f.getData().scaleY;
        view.layout().setText(f, text);
        if (view.layout().width > BTN_W - 20) {
            f.getData().setScale(psx * (BTN_W - 20) / view.layout().width, psy * (BTN_W - 20) / view.layout().width);
            view.layout().setText(f, text);
        }
        view.text(batch, f, text, x + BTN_W / 2, y + BTN_H / 2 + view.layout().height / 2, fg, true);
        f.getData().setScale(psx, psy);
    }

    @Override
    public void render(float delta) {
        AssetUpdater.Result result = this.result;
        // Checked only while leaveIn is negative, so the 0.3 s countdown is armed once.
        if (result != null && leaveIn < 0f && result.ok) { // sucesso: mostra "Pronto" um instante e segue
            leaveIn = 0.3f;
        }
        if (leaveIn >= 0f) {
            leaveIn -= delta;
            // Returns immediately after finish so this frame does not draw with a screen that has
            // already handed control on.
            if (leaveIn <= 0f) { finish(); return; }
        }

        // Bytes take priority over file counts, e.g. 3 MB of 12 MB gives 0.25. With neither known,
        // it is 1 on success and 0 otherwise.
        float progress = totalBytes > 0 ? (float) doneBytes / totalBytes
                : totalFiles > 0 ? (float) doneFiles / totalFiles : (result != null && result.ok ? 1 : 0);
        String message; Color msgColor = null; boolean showBar = true;
        WorldLoading.Overlay overlay = null;
        if (result == null) {
            message = totalFiles == 0 ? T.t("upd.connecting")
                    : T.t("upd.stage_files");
            view.setInfo(totalBytes > 0 ? T.f("upd.size", mb(doneBytes), mb(totalBytes)) : "");
        } else if (result.ok) {
            message = T.t("upd.ready");
            showBar = false;
        } else {
            message = result.error != null ? result.error : T.t("upd.failed");
            msgColor = C_ERROR; showBar = false;
        }

        Gdx.gl.glClearColor(0.02f, 0.025f, 0.035f, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        boolean failed = result != null && !result.ok;
        if (failed) {
            // Buttons are centred on cx, 110 units below by. With both buttons the total width is
            // 460, so retryX = cx - 230 and offX = cx + 10.
            overlay = (batch, cx, by) -> {
            btnY = by - 110;
            float totalW = localAssets ? BTN_W * 2 + BTN_GAP : BTN_W;
            retryX = cx - totalW / 2;
            offX = retryX + BTN_W + BTN_GAP;
            button(batch, retryX, btnY, T.t("upd.retry"), WorldLoading.gold());
            if (localAssets) button(batch, offX, btnY, T.t("upd.offline"), C_SECOND);
            };
        }
        view.render(game.batch, delta, progress, message, msgColor, showBar, 0, overlay);

        // Input is read only in the failed state; start() is therefore reachable only after the
        // thread has stored its result.
        if (!failed) return;

        boolean useOffline = false;
        if (Gdx.input.justTouched()) {
            // Converts window pixels into the view's viewport coordinates, the same space the
            // buttons were drawn in.
            Vector3 v = view.viewport().unproject(mouse.set(Gdx.input.getX(), Gdx.input.getY(), 0));
            boolean row = v.y >= btnY && v.y <= btnY + BTN_H;
            if (row && v.x >= retryX && v.x <= retryX + BTN_W) start();
            else if (localAssets && row && v.x >= offX && v.x <= offX + BTN_W) useOffline = true;
        }
        // Enter retries too, even with no local assets.
        if (Gdx.input.isKeyJustPressed(Input.Keys.ENTER)) start();
        if (useOffline) finishOffline();
    }

    private static final Color C_ERROR = new Color(1.0f, 0.45f, 0.4f, 1.0f);

    @Override public void resize(int w, int h) { if (view != null) view.resize(w, h); }
    @Override public void pause() {}
    @Override public void resume() {}
    /**
     * Hiding frees the resources; dispose nulls the fields, so a later call skips them.
     */
    @Override public void hide() { dispose(); }
    @Override public void dispose() {
        if (white != null) white.dispose();
        if (view != null) view.dispose();
        white = null; view = null;
    }
}
