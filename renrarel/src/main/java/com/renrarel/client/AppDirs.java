package com.renrarel.client;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;

import java.io.File;

/**
 * Pasta de dados do cliente: .ravion no armazenamento local do app no Android,
 * ou na pasta do usuario nas demais plataformas.
 */
public final class AppDirs {

    private AppDirs() {}

    public static File root() {
        Application app = Gdx.app;
        // Until Gdx.app and Gdx.files are set, this falls through to user.home even on Android.
        if (app != null && app.getType() == Application.ApplicationType.Android && Gdx.files != null) {
            return new File(Gdx.files.getLocalStoragePath(), ".ravion");
        }
        return new File(System.getProperty("user.home"), ".ravion");
    }
}
