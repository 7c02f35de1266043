package com.renrarel.android;

import android.content.Intent;
import android.os.Bundle;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;

import java.io.File;
import java.lang.reflect.Method;

public class AndroidLauncher extends AndroidApplication {

	private static Thread.UncaughtExceptionHandler installedHandler;
	private static Thread.UncaughtExceptionHandler originalHandler;

	/**
	 * Roda DETRÁS da tela de carregamento. Não toca em rede nem move o payload.
	 * Se o payload não existir, o jogador volta ao carregador, que instala a cópia
	 * do APK e mostra a tela de carregamento.
	 *
	 * Aqui só se carregam as classes do jogo, se liga o handler de exceção e se
	 * inicia o gráfico. Se houver exceção ao carregar, o pacote não serve.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Lê o caminho do dex do jogo: se não tiver, não tem jogo, então vai pro carregador
		File dex = new PayloadStore(this).current();
		// The loader screen is what installs the bundled payload, so with no dex file yet this
		// activity hands off to it instead of failing.
		if (!dex.isFile()) {
			startActivity(new Intent(this, LauncherActivity.class));
			finish();
			return;
		}

		ClassLoader gameLoader;
		final ApplicationListener listener;
		final Method writeCrashReport;
		try {
			// prepare returns the cached loader while the payload's path, modification time and
			// length are unchanged, so after the loader screen has run this normally builds
			// nothing new.
			gameLoader = GameLoader.prepare(this);

			//O loader do jogo vira o loader de contexto antes de criar o jogo
			Thread.currentThread().setContextClassLoader(gameLoader);

			Class<?> gameClass = gameLoader.loadClass("com.renrarel.client.RavionGame");
			listener = (ApplicationListener) gameClass.getDeclaredConstructor().newInstance();

			//O CrashLog vem do mesmo pacote que o jogo
			Class<?> crashLog = gameLoader.loadClass("com.renrarel.client.CrashLog");
			writeCrashReport = crashLog.getMethod("write", Throwable.class, String.class);
		} catch (ReflectiveOperationException e) {
			// Any reflective failure ends the activity here; there is no route back to the loader
			// screen from this point.
			throw new IllegalStateException("Não deu para carregar o jogo de " + dex, e);
		}

		//Handler de exceção não capturada: grava o relatório do jogo e repassa ao handler anterior
		final Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		final Thread.UncaughtExceptionHandler previous =
				current != null && current == installedHandler ? originalHandler : current;
		originalHandler = previous;
		// This handler is process-wide. CrashLog.write is invoked as a static method (null
		// receiver). A failure while writing is swallowed so the previous handler, if any, still
		// runs.
		Thread.setDefaultUncaughtExceptionHandler(installedHandler = (thread, exception) -> {
			try {
				writeCrashReport.invoke(null, exception,
						"Exceção não tratada na thread \"" + thread.getName() + "\"");
			} catch (ReflectiveOperationException | RuntimeException ignored) {
				//Falha ao gravar não impede o handler anterior
			}
			if (previous != null) previous.uncaughtException(thread, exception);
		});

		AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
		config.useImmersiveMode = true;
		config.useWakelock = true;
		config.useAccelerometer = false;
		config.useCompass = false;
		initialize(listener, config);
	}

}
