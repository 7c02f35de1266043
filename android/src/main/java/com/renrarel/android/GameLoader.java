package com.renrarel.android;

import android.content.Context;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Prepara o dex do jogo. Suas funções são:
 *
 * -Instalar o provedor BouncyCastle como "BC", na primeira posição
 *
 * -Criar um DexClassLoader no nosso payload
 *
 * -Conferir as classes do jogo
 *
 * Mantém um carregador por versão do payload carregada.
 */
final class GameLoader {

    //Carregador usado pelo jogo, reaproveitado enquanto o payload não muda
    private static ClassLoader loader;

    //Identidade (caminho, data, tamanho) do payload ativo
    private static String loadedKey;

    private GameLoader() {
    }

    /**
     * Prepara o dex do jogo.
     *
     * @throws ReflectiveOperationException se o payload baixado não tem RavionGame ou CrashLog
     */
    static synchronized ClassLoader prepare(Context context)
            throws ReflectiveOperationException {
        File payload = new PayloadStore(context).current();
        // For example, "game.dex|123|4096". Replacing the file normally changes the time or the
        // size, which forces a fresh loader.
        String key = payload.getPath() + "|" + payload.lastModified() + "|" + payload.length();
        if (loader != null && key.equals(loadedKey)) return loader;

        //Garante que o provedor "BC" seja o BouncyCastle do app, na primeira posição
        java.security.Provider provided = Security.getProvider("BC");
        // A missing "BC" provider, or another class registered under that name, is replaced.
        // Position 1 makes it the first choice for lookups that name no provider.
        if (!(provided instanceof BouncyCastleProvider)) {
            Security.removeProvider("BC");
            Security.insertProviderAt(
                    new BouncyCastleProvider(), 1);
        }

        //Usa o contexto da aplicação
        Context app = context.getApplicationContext();

        //O dex otimizado vai para o code cache do app
        ClassLoader gameLoader = new DexClassLoader(payload.getPath(),
                app.getCodeCacheDir().getPath(), null, app.getClassLoader());

        //Confere se as classes certas estão nesse payload, para o erro aparecer já na preparação
        gameLoader.loadClass("com.renrarel.client.RavionGame");
        gameLoader.loadClass("com.renrarel.client.CrashLog");

        // The cache is set only after both classes load, so a payload missing either one never
        // becomes the reused loader.
        GameLoader.loader = gameLoader;
        loadedKey = key;
        return gameLoader;
    }

}
