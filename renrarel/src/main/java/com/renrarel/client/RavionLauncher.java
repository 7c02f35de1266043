/*
 * Starts the desktop client: it parses flags, installs crash logging and discards standard output
 * outside dev builds. It then takes the single-instance guard and exits if another copy holds it.
 * Otherwise it registers a focus callback for the guard, builds the LWJGL3 window configuration
 * and runs the game until the window closes.
 */
package com.renrarel.client;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Graphics;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Ponto de entrada do cliente desktop: trata os argumentos, garante instância única,
 * configura a janela LWJGL3 e roda o jogo.
 */
public class RavionLauncher {
    public static void main(String[] args) {
        // 1) Parseia flags PRIMEIRO (Vistoria).
        Vistoria.parseArgs(args);
        CrashLog.install();
        if (!BuildInfo.isDev()) System.setOut(new PrintStream(OutputStream.nullOutputStream()));

        // 2) Instância única: 2ª abertura traz a janela existente à frente.
        if (!SingleInstance.acquire()) {
            System.exit(0);
            return;
        }

        SingleInstance.setOnFocus(() -> {
            Application app = Gdx.app;
            if (app == null) return;
            // The guard runs this callback on its socket thread, so the window calls are posted to
            // the render thread.
            app.postRunnable(() -> {
                Graphics g = Gdx.graphics;
                if (g instanceof Lwjgl3Graphics lg) {
                    lg.getWindow().restoreWindow();
                    lg.getWindow().focusWindow();
                }
            });
        });

        Lwjgl3ApplicationConfiguration configuration = new Lwjgl3ApplicationConfiguration();
        configuration.setTitle("Ravion Online");

        List<String> icons = new ArrayList<>();
        for (String p : RavionGame.WINDOW_ICONS) {
            // An icon counts if it is found on the classpath or as a file under the working
            // directory. Missing icons are skipped.
            if (RavionLauncher.class.getResource("/" + p) != null || new File(p).exists()) icons.add(p);
        }
        if (!icons.isEmpty()) configuration.setWindowIcon(icons.toArray(new String[0]));

        int[] start = Vistoria.startSize();
        // With no size from Vistoria, the window opens at 1280x720.
        configuration.setWindowedMode(start != null ? start[0] : 1280, start != null ? start[1] : 720);
        configuration.setResizable(true);

        // Vsync stays on unless ravion.vsync equals "false", ignoring case.
        configuration.useVsync(!"false".equalsIgnoreCase(System.getProperty("ravion.vsync")));
        configuration.setForegroundFPS(250);
        configuration.setAutoIconify(false);

        // 3) Roda o jogo.
        new Lwjgl3Application(new RavionGame(), configuration);

        // Ends the JVM once the game loop returns, even if other threads are still running.
        System.exit(0);
    }
}
