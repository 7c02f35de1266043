package com.renrarel.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

/**
 * Tela de carregamento: instala a cópia do payload que vem no APK, busca atualizações,
 * prepara o jogo e então abre o AndroidLauncher.
 */
public class LauncherActivity extends Activity {

	private static final String TAG = "RAVION";

	//Tamanho a partir do qual o launcher.log é rotacionado
	private static final long LOG_MAX_BYTES = 64 * 1024;

	//Se nada avançar por esse tempo, mostra o RESTART
	private static final long HELP_AFTER_MS = 30_000;

	//Se nada avançar por esse tempo, grava o relatório de parada
	private static final long REPORT_AFTER_MS = 60_000;

	/**
	 * The tick runs on the main thread, and the worker passes every screen change through
	 * runOnUiThread.
	 */
	private final Handler ui = new Handler(Looper.getMainLooper());

	private TextView status;
	private ProgressBar bar;
	private Button action;

	/** Passo atual, usado nos logs e nos relatórios. */
	private String step = "";

	/** Texto do passo atual mostrado ao jogador. */
	private String stepText = "";

	/** A hora elapsedRealtime em que o passo atual começou. */
	private long stepSince;

	/** A hora elapsedRealtime em que um passo se moveu pela última vez. */
	private long lastMove;

	/** A hora elapsedRealtime do início, usada para calcular o tempo total. */
	private long startedAt;

	/** Se a preparação está em andamento. */
	private boolean busy;

	/** Se o botão RESTART de ajuda já foi mostrado. */
	private boolean helpShown;

	/** Se o relatório desta tentativa já foi gravado. */
	private boolean reported;

	/** A activity foi destruída: nada mais deve mexer na tela. */
	private boolean closed;

	/** Se a activity está em primeiro plano (entre onResume e onPause). */
	private boolean resumed;

	/**
	 * O jogo ficou pronto com o app em segundo plano; ele é aberto no próximo onResume.
	 */
	private boolean pendingOpen;

	private Thread worker;

	/**
	 * Watchdog que roda a cada 1 s: mostra o RESTART e grava o relatório quando um passo fica
	 * parado, e atualiza o contador de segundos do status.
	 */
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (closed) return;
			if (busy && !pendingOpen) {
				// lastMove is reset by every setStep and every progress update, so a slow download
				// that keeps moving never counts as idle.
				long idle = SystemClock.elapsedRealtime() - lastMove;
				if (idle >= HELP_AFTER_MS && !helpShown) showHelp();
				// A single reported flag, shared with fail and resetFiles, limits each attempt to
				// one report.
				if (idle >= REPORT_AFTER_MS && !reported) {
					reported = true;
					log("parado no passo " + step + " há " + idle / 1000 + " s");
					writeHangReport();
				}
				render();
			}
			// The tick keeps rescheduling even when not busy; only onDestroy's
			// removeCallbacksAndMessages stops it.
			ui.postDelayed(this, 1000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setGravity(Gravity.CENTER);
		root.setBackgroundColor(Color.rgb(13, 15, 20));
		int pad = dp(32);
		root.setPadding(pad, pad, pad, pad);

		TextView title = new TextView(this);
		title.setText("Ravion Online");
		title.setTextColor(Color.rgb(242, 201, 76));
		title.setTextSize(28);
		title.setGravity(Gravity.CENTER);
		root.addView(title);

		status = new TextView(this);
		status.setTextColor(Color.rgb(200, 204, 214));
		status.setTextSize(15);
		status.setGravity(Gravity.CENTER);
		status.setPadding(0, dp(18), 0, dp(12));
		root.addView(status);

		bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		bar.setIndeterminate(true);
		root.addView(bar, new LinearLayout.LayoutParams(dp(360), LinearLayout.LayoutParams.WRAP_CONTENT));

		action = new Button(this);
		action.setVisibility(View.GONE);
		LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		actionParams.topMargin = dp(18);
		root.addView(action, actionParams);

		setContentView(root);

		ui.post(tick);

		start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		if (pendingOpen) {
			pendingOpen = false;
			log("app de volta: abrindo o jogo");
			openGame();
		}
	}

	@Override
	protected void onPause() {
		resumed = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Work posted by runOnUiThread is not queued on ui, so it can still run after this;
		// openGame and fail check closed for that reason.
		closed = true;
		//Para o tick e tudo o que ainda estava na fila
		ui.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	//Atualização

	/**
	 * Começa (ou recomeça, pelo RETRY) a preparação numa thread de fundo.
	 */
	private void start() {
		busy = true;
		helpShown = false;
		reported = false;
		startedAt = SystemClock.elapsedRealtime();
		bar.setVisibility(View.VISIBLE);
		bar.setIndeterminate(true);
		action.setVisibility(View.GONE);
		setStep("install", "Checking for updates...");
		log("início: " + device());

		PayloadStore store = new PayloadStore(this);
		// The steps run in order: install, update check, prepare. Each failure ends the thread
		// after handing the error to the UI thread.
		Thread worker = new Thread(() -> {
			try {
				store.installBundled();
			} catch (Exception e) {
				runOnUiThread(() -> fail("Could not prepare the game: " + e.getMessage(), e));
				return;
			}

			runOnUiThread(() -> setStep("check", "Checking for updates..."));

			// One-element array so the lambda can keep the last send time. Progress is forwarded
			// at most every 100 ms, except the call where done equals total.
			final long[] lastSent = {0};
			PayloadStore.Remote result = store.update((done, total) -> {
				boolean end = done == total;
				long now = System.currentTimeMillis();
				if (now - lastSent[0] < 100 && !end) return;
				lastSent[0] = now;
				runOnUiThread(() -> {
					// For example, 5242880 of 10485760 bytes shows "5.0 of 10.0 MB" and sets the
					// bar to 500 of 1000. A total of 0 or less keeps the bar indeterminate.
					downloadProgress(total > 0
							? String.format(Locale.US,
							"Downloading the update  %.1f of %.1f MB",
							done / 1048576.0, total / 1048576.0)
							: "Downloading the update...");
					if (total > 0) {
						bar.setIndeterminate(false);
						bar.setMax(1000);
						bar.setProgress((int) (done * 1000 / total));
					}
				});
			});
			log("atualização: " + result);
			if (result == PayloadStore.Remote.NEW_APP_REQUIRED) {
				runOnUiThread(this::newAppRequired);
				return;
			}

			runOnUiThread(() -> {
				setStep("prepare", "Preparing the game...");
				bar.setIndeterminate(true);
			});

			try {
				// Runs on the worker so dex loading happens off the UI thread. AndroidLauncher's
				// own call later reuses this loader.
				GameLoader.prepare(this);
			} catch (Throwable e) {
				runOnUiThread(() -> fail("Could not load the game: " + e, e));
				return;
			}

			runOnUiThread(this::openGame);
		}, "payload-update");
		worker.setDaemon(true);
		this.worker = worker;
		worker.start();
	}

	/**
	 * Abre o jogo; se o app estiver em segundo plano, espera o próximo onResume.
	 */
	private void openGame() {
		// busy is false once a failure, RESTART or an earlier open has ended this attempt. Late
		// results are dropped.
		if (closed || !busy) return;
		if (!resumed) {
			// App ainda em segundo plano: abre quando o jogador voltar
			pendingOpen = true;
			setStep("background", "Starting...");
			log("preparo pronto com o app em segundo plano: espera o jogador voltar");
			return;
		}
		setStep("open", "Starting...");
		log("abrindo o jogo (" + (SystemClock.elapsedRealtime() - startedAt) + " ms desde o início)");
		// Cleared before leaving so that tick and render stop updating the screen.
		busy = false;
		startActivity(new Intent(this, AndroidLauncher.class));
		// Sem transição entre o carregador e o jogo
		overridePendingTransition(0, 0);
		finish();
	}

	/** O pacote novo exige um APK novo: oferece o download. */
	private void newAppRequired() {
		busy = false;
		log("pacote novo precisa de APK novo");
		bar.setVisibility(View.GONE);
		status.setText("A new version of the app is required.\nDownload it and install over this one.");
		action.setText("DOWNLOAD");
		action.setVisibility(View.VISIBLE);
		action.setOnClickListener(v -> startActivity(
				new Intent(Intent.ACTION_VIEW, Uri.parse("https://cdn.downloads.example/Releases/apkdist/Client.apk"))));
	}

	private void fail(String message, Throwable e) {
		if (closed || !busy) return;
		busy = false;
		log("erro no passo " + step + ": " + e);
		if (!reported) {
			reported = true;
			writeReport("Carregador do Android: erro no passo " + step, e);
		}
		bar.setVisibility(View.GONE);
		status.setText(message);
		action.setText("RETRY");
		action.setVisibility(View.VISIBLE);
		action.setOnClickListener(v -> start());
	}

	//Mostram ao jogador o que está acontecendo e registram no log em qual passo está

	private void setStep(String id, String text) {
		long now = SystemClock.elapsedRealtime();
		// The empty string is only the initial step, so the first setStep logs no duration.
		if (!id.equals(step) && !step.isEmpty()) {
			log("passo " + step + " levou " + (now - stepSince) + " ms");
		}
		if (!id.equals(step)) {
			step = id;
			stepSince = now;
		}
		stepText = text;
		lastMove = now;
		render();
	}

	// Progresso do download, chamado na thread da UI
	private void downloadProgress(String text) {
		if (!busy) return;
		// stepSince resets only on the first progress call of a download, not on every update.
		if (!"download".equals(step)) setStep("download", text);
		stepText = text;
		lastMove = SystemClock.elapsedRealtime();
		render();
	}

	/** Atualiza o status; fora do download mostra há quantos segundos o passo está rodando. */
	private void render() {
		if (!busy) return;
		long seconds = (SystemClock.elapsedRealtime() - stepSince) / 1000;
		String text = stepText;
		// For example, after 12 s in "check" the screen shows "Checking for updates...  (12s)".
		// The download text carries MB figures instead.
		if (seconds >= 5 && !"download".equals(step)) text += "  (" + seconds + "s)";
		if (helpShown) text += "\n\nTaking too long? RESTART resets the game files.";
		status.setText(text);
	}

	/**
	 * Mostra o RESTART quando um passo fica parado.
	 */
	private void showHelp() {
		helpShown = true;
		log("parado há " + HELP_AFTER_MS / 1000 + " s no passo " + step + ": mostra o RESTART");
		action.setText("RESTART");
		action.setVisibility(View.VISIBLE);
		action.setOnClickListener(v -> resetFiles());
	}

	/**
	 * Apaga os arquivos do jogo e o code cache e pede para o jogador reabrir o app.
	 */
	private void resetFiles() {
		log("RESTART no passo " + step + " (" + (SystemClock.elapsedRealtime() - stepSince) / 1000 + " s)");
		if (!reported) {
			reported = true;
			writeHangReport();
		}
		// With busy false, any worker result still arriving is ignored by openGame, fail and
		// downloadProgress.
		busy = false;
		pendingOpen = false;

		// Only the contents are removed; the directories themselves remain.
		deleteContents(new File(getFilesDir(), "game"));
		deleteContents(getCodeCacheDir());

		bar.setVisibility(View.GONE);
		status.setText("The game files were reset.\nClose and open the game again.");
		action.setText("CLOSE");
		action.setVisibility(View.VISIBLE);
		action.setOnClickListener(v -> {
			log("fechado pelo jogador depois do RESTART");
			finishAndRemoveTask();
			// Killing the process also drops GameLoader's static cached loader, so the next launch
			// starts from the emptied files.
			android.os.Process.killProcess(android.os.Process.myPid());
		});
	}

	/**
	 * Recurses first so a directory is empty before its own delete. listFiles returns null for a
	 * missing or unreadable directory.
	 */
	private static void deleteContents(File dir) {
		File[] children = dir.listFiles();
		if (children == null) return;
		for (File child : children) {
			if (child.isDirectory()) deleteContents(child);
			if (!child.delete()) Log.w(TAG, "Não deu para apagar " + child);
		}
	}

	//Diagnóstico

	private File logsDir() {
		File dir = new File(new File(getFilesDir(), ".ravion"), "logs");
		//Pode já existir; o resultado não importa
		dir.mkdirs();
		return dir;
	}

	/**
	 * Escreve uma linha no logcat e no launcher.log, com data e hora.
	 */
	private void log(String line) {
		Log.i(TAG, "[carregador] " + line);

		String entry = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
				.format(new Date()) + "  " + line + "\n";
		// Locks on the class because the worker and the UI thread both log, and every instance
		// shares the same file.
		synchronized (LauncherActivity.class) {
			try {
				File file = new File(logsDir(), "launcher.log");
				// Passou do limite: o log atual vira launcher.old.log, no lugar do antigo
				if (file.length() > LOG_MAX_BYTES) {
					File old = new File(file.getParentFile(), "launcher.old.log");
					if (old.exists()) old.delete();
					file.renameTo(old);
				}
				try (FileOutputStream out = new FileOutputStream(file, true)) {
					out.write(entry.getBytes(StandardCharsets.UTF_8));
				}
			} catch (IOException | RuntimeException e) {
				Log.w(TAG, "Não deu para gravar o launcher.log: " + e);
			}
		}
	}

	/**
	 * Grava um relatório de parada, com a pilha da thread de preparação quando houver.
	 */
	private void writeHangReport() {
		// Never thrown. It only carries the worker's current stack so the report shows where the
		// worker is stuck.
		TimeoutException ghost = new TimeoutException("carregador do Android parado no passo " + step);
		Thread thread = worker;
		if (thread != null) ghost.setStackTrace(thread.getStackTrace());
		writeReport("Carregador do Android: parado no passo " + step, ghost);
	}

	/**
	 * Grava um crash-*.txt na pasta de logs, no formato dos relatórios do cliente.
	 */
	private void writeReport(String context, Throwable failure) {
		try {
			String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
			File dir = logsDir();
			File file = new File(dir, "crash-" + stamp + ".txt");
			// Reports from the same second get -2, -3 suffixes instead of overwriting each other.
			for (int i = 2; file.exists(); i++) file = new File(dir, "crash-" + stamp + "-" + i + ".txt");
			StringWriter text = new StringWriter();
			failure.printStackTrace(new PrintWriter(text));
			long stuck = (SystemClock.elapsedRealtime() - stepSince) / 1000;
			// The fixed "Etapa" and crash-count lines keep the layout of the client's own reports.
			String report = "=== CRASH DO CLIENTE: " + new Date() + " ===\n"
					+ "Build: " + new PayloadStore(this).currentBuild() + "\n"
					+ "Sistema: " + System.getProperty("os.name") + " " + System.getProperty("os.version")
					+ " (" + System.getProperty("os.arch") + ")\n"
					+ "Java: " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")\n"
					+ "Contexto: " + context + "\n"
					+ "Etapa: inicio\n"
					+ "Detalhe: carregador, passo " + step + " há " + stuck + " s, " + device() + "\n"
					+ "Aberturas seguidas com crash: 1\n\n"
					+ text;
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write(report.getBytes(StandardCharsets.UTF_8));
			}
			log("relatório gravado: " + file.getName());
		} catch (IOException | RuntimeException e) {
			Log.w(TAG, "Não deu para gravar o relatório do carregador: " + e);
		}
	}

	private static String device() {
		// Guards against an empty ABI list.
		String abi = Build.SUPPORTED_ABIS.length > 0
				? Build.SUPPORTED_ABIS[0] : "?";
		return Build.MANUFACTURER + " " + Build.MODEL
				+ ", Android " + Build.VERSION.RELEASE
				+ " (API " + Build.VERSION.SDK_INT + ", " + abi + ")";
	}

	private int dp(int value) {
		// For example, at density 2.0, dp(32) gives 64 px.
		return Math.round(value * getResources().getDisplayMetrics().density);
	}
}
