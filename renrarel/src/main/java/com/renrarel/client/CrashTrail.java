package com.renrarel.client;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * Records the current lifecycle stage of the client in a small status file so
 * that an exit which leaves no Java crash report (the process killed by the
 * system, a native crash) can still be detected on the next launch.
 *
 * <p>A normal exit writes {@link #CLOSED}; the {@code .properties} is only ever
 * replaced, never appended, so on the next boot it holds the previous launch:
 *
 * <ul>
 *   <li>stage other than {@code fechado} / {@code segundo-plano} → an abnormal
 *       exit. If a {@code crash-*.txt} exists that is newer than that stage's
 *       start, nothing is added; otherwise a {@code crash-*-saida.txt} is
 *       written.</li>
 *   <li>streak counts consecutive aborted launches.</li>
 * </ul>
 *
 * <p>Saves happen on every stage change, at most once per second for detail
 * changes, and every 60 s while a stage lasts.
 */
public final class CrashTrail
{
	public static final String CLOSED = "fechado";
	public static final String BACKGROUND = "segundo-plano";
	private static final String FILE = "trail.properties";
	private static final float REFRESH_S = 60f;

	private static volatile String stage;
	private static volatile String detail;
	private static volatile int streak;
	private static volatile String beforeBackground;
	private static long stageSince;
	private static volatile long detailSavedAt;
	private static float refresh;

	private CrashTrail()
	{
	}

	/**
	 * Reads the PREVIOUS launch (before overwriting it) and decides whether a
	 * synthetic .txt is needed.
	 */
	public static synchronized void begin()
	{
		// A bad or unreadable previous file must not block this launch: any failure here is only
		// logged, and mark("abertura") still runs.
		try
		{
			File dir = CrashLog.dir();
			// Null means there is no file or it could not be read. Either way there is no previous
			// launch to judge, and streak keeps its default of 0.
			Properties previous = load(new File(dir, FILE));
			if (previous != null)
			{
				// An empty or missing stage is not counted as aborted.
				String lastStage = previous.getProperty("stage", "");
				long lastSince = parseLong(previous.getProperty("since"));
				// a clean close or a minimize never counts as an aborted launch
				boolean aborted = !lastStage.isEmpty() && !CLOSED.equals(lastStage)
					&& !BACKGROUND.equals(lastStage);
				// Example: the previous file held streak=2 and an aborted stage, so this launch
				// gets 3. A missing or non-numeric streak parses as 0 and gives 1. The count is
				// capped at 999.
				streak = aborted ? (int) Math.min(999,
					parseLong(previous.getProperty("streak")) + 1) : 0;
				if (aborted && !javaCrashAfter(dir, lastSince))
					writeAbnormal(dir, previous, lastStage, lastSince);
			}
		}
		catch (RuntimeException e)
		{
			System.err.println("[RASTRO] Falha ao conferir a abertura anterior: " + e);
		}
		// This must come after the read above, because its save() replaces the file that holds the
		// previous launch.
		mark("abertura");
	}

	/** Enters a new stage and persists it immediately. */
	public static void mark(String newStage)
	{
		// Re-marking the current stage does nothing, so stageSince and detail keep their values. A
		// null stage is ignored.
		if (newStage == null || newStage.equals(stage))
			return;
		stage = newStage;
		// Cleared so that one stage's detail is never saved under the next stage.
		detail = null;
		stageSince = System.currentTimeMillis();
		refresh = 0f;
		save();
	}

	/** Throttled refresh; meant to be called every frame. */
	public static void tick(float delta)
	{
		// No periodic saves while closed or in the background. The file already holds that stage
		// from mark().
		if (stage == null || CLOSED.equals(stage) || BACKGROUND.equals(stage))
			return;
		refresh += delta;
		// At 60 fps (delta ≈ 0.0167 s) this is about 3600 frames per save.
		if (refresh >= REFRESH_S)
		{
			refresh = 0f;
			save();
		}
	}

	/**
	 * The player minimized/left the app: record the background stage on top of
	 * the current one, so a kill in the background does not read as a death
	 * during gameplay. Idempotent.
	 */
	public static void background()
	{
		if (BACKGROUND.equals(stage) || CLOSED.equals(stage))
			return;
		// Kept so foreground() can restore it. If no stage was set yet, foreground() falls back to
		// "abertura".
		beforeBackground = stage;
		mark(BACKGROUND);
	}

	/** The player is back: drop the segundo-plano marker. */
	public static void foreground()
	{
		if (!BACKGROUND.equals(stage))
			return;
		// The restored stage counts as new for mark(), so it gets a fresh stageSince.
		mark(beforeBackground != null ? beforeBackground : "abertura");
	}

	/** Marks a clean exit: the next boot must not count this run as a crash. */
	public static void closed()
	{
		mark(CLOSED);
	}

	/** The stage the current process is in. */
	public static String stage()
	{
		return stage;
	}

	/**
	 * Free-form context about what the current stage is doing. Persisted at
	 * most once per second.
	 */
	public static void detail(String what)
	{
		detail = what;
		long now = System.currentTimeMillis();
		// detailSavedAt starts at 0, so the first call always saves. Example: calls at t=0 and
		// t=400 ms save only at t=0; the t=400 value stays in memory until the next save.
		if (now - detailSavedAt >= 1000L)
		{
			detailSavedAt = now;
			save();
		}
	}

	/** Current stage detail. */
	public static String detail()
	{
		return detail;
	}

	/** Consecutive aborted launches (0 = this launch follows a clean run). */
	public static int streak()
	{
		return streak;
	}

	/**
	 * Synchronized so two threads never write the same .tmp file at once.
	 */
	private static synchronized void save()
	{
		// Volatile fields are read once into locals, so the null check and the written value
		// agree.
		String current = stage;
		if (current == null)
			return;
		Properties props = new Properties();
		props.setProperty("stage", current);
		props.setProperty("since", Long.toString(stageSince));
		props.setProperty("saved", Long.toString(System.currentTimeMillis()));
		props.setProperty("build", String.valueOf(BuildInfo.build()));
		props.setProperty("device", String.valueOf(Telemetry.device()));
		props.setProperty("memory", DeviceMemory.summary());
		props.setProperty("streak", Integer.toString(streak));
		String what = detail;
		if (what != null)
			props.setProperty("detail", what);
		File dir = CrashLog.dir();
		File tmp = new File(dir, FILE + ".tmp");
		try (FileOutputStream out = new FileOutputStream(tmp))
		{
			props.store(out, null);
		}
		catch (IOException | RuntimeException e)
		{
			// the trail must never be the thing that crashes the game
			return;
		}
		// replace, never append: a kill during store() can at worst lose the
		// newest save, not corrupt the file
		File target = new File(dir, FILE);
		// On some platforms renameTo fails when the target exists. The fallback deletes the target
		// and renames again.
		if (!tmp.renameTo(target))
		{
			target.delete();
			tmp.renameTo(target);
		}
	}

	private static Properties load(File file)
	{
		// A missing file and an unreadable one both give null.
		if (!file.isFile())
			return null;
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(file))
		{
			props.load(in);
			return props;
		}
		catch (IOException | RuntimeException e)
		{
			return null;
		}
	}

	/**
	 * True when a Java crash-*.txt is newer than the start of the aborted
	 * stage (with one second of tolerance): that report already explains it.
	 */
	private static boolean javaCrashAfter(File dir, long stageStart)
	{
		// listFiles returns null when the directory is missing or cannot be read. Earlier
		// synthetic "-saida.txt" reports are left out by this filter.
		File[] reports = dir.listFiles((d, name) -> name.startsWith("crash-") && name.endsWith(".txt")
			&& !name.endsWith("-saida.txt"));
		if (reports == null)
			return false;
		for (File report : reports)
		{
			// Example: the stage began at 10_000 ms. A report modified at 9_200 counts; one at
			// 8_900 does not.
			if (report.lastModified() >= stageStart - 1000L)
				return true;
		}
		return false;
	}

	/** Text of the synthetic report for an exit without a Java error. */
	static String abnormalText(Properties previous, String lastStage, long since, String exitReason)
	{
		// since is 0 when missing or unparsable, and then prints as "?".
		String sinceFormatted = since > 0L ? new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(since)) : "?";
		long saved = parseLong(previous.getProperty("saved"));
		String savedFormatted = saved > 0L ? new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(saved)) : "?";
		StringBuilder body = new StringBuilder();
		body.append("=== CRASH DO CLIENTE (saída anormal): ").append(new Date()).append(" ===\n");
		body.append("Build: ").append(previous.getProperty("build", "?")).append('\n');
		body.append("Sistema: ").append(System.getProperty("os.name")).append(' ')
			.append(System.getProperty("os.version")).append(" (").append(System.getProperty("os.arch")).append(")\n");
		body.append("Contexto: AbnormalExit[").append(lastStage)
			.append("]: o jogo fechou ")
			.append(exitReason != null ? "sem erro Java (Android: " + exitReason + ")"
				: "sem erro Java (o Android matou o app ou houve crash nativo / do driver de vídeo)")
			.append("\n\n");
		body.append("Etapa: ").append(lastStage).append(" (desde ").append(sinceFormatted).append(")\n");
		if (previous.getProperty("detail") != null)
			body.append("Detalhe: ").append(previous.getProperty("detail")).append('\n');
		// Counts the aborted launch being reported, from the same stored value that begin() used.
		body.append("Aberturas seguidas com crash: ").append(parseLong(previous.getProperty("streak")) + 1).append('\n');
		body.append("Aparelho: ").append(previous.getProperty("device", "?")).append('\n');
		body.append("Memória no último registro (").append(savedFormatted).append("): ")
			.append(previous.getProperty("memory", "?")).append('\n');
		if (exitReason != null)
			body.append("Motivo registrado pelo Android: ").append(exitReason).append('\n');
		return body.toString();
	}

	private static void writeAbnormal(File dir, Properties previous, String lastStage, long since)
	{
		// Null means the reason is unknown. The report is still written, with the generic text.
		Object[] exit = androidExit(since);
		// the player or the system ended the app on purpose: not a crash
		if (exit != null && userEnded((int) exit[0]))
			return;
		String exitReason = exit != null ? (String) exit[1] : null;
		String body = abnormalText(previous, lastStage, since, exitReason);
		try
		{
			String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
			File out = new File(dir, "crash-" + stamp + "-saida.txt");
			Files.write(out.toPath(),
				body.replace("\n", System.lineSeparator()).getBytes(StandardCharsets.UTF_8));
			System.err.println("[RASTRO] A última abertura fechou sozinha na etapa \""
				+ lastStage + "\"" + (exitReason != null ? " (" + exitReason + ")" : "")
				+ ": salvo em " + out.getName());
		}
		catch (IOException | RuntimeException e)
		{
			System.err.println("[RASTRO] Não deu para gravar a saída anormal: " + e);
		}
	}

	/**
	 * Asks Android why the previous process of this package died
	 * (ActivityManager.getHistoricalProcessExitReasons, API 30+) and returns
	 * {reason, "REASON_NAME (description), memória do jogo X MB"} for an exit
	 * not older than {@code since} — null off Android, on API &lt; 30, or when
	 * nothing relevant is recorded. Everything is reflective.
	 */
	private static Object[] androidExit(long since)
	{
		// Checked first because everything below reflects on Android classes.
		if (Gdx.app == null || Gdx.app.getType() != Application.ApplicationType.Android)
			return null;
		try
		{
			Class<?> version = Class.forName("android.os.Build$VERSION");
			if (version.getField("SDK_INT").getInt(null) < 30)
				return null;
			Object context = Gdx.app.getClass().getMethod("getApplicationContext").invoke(Gdx.app);
			String pkg = (String) context.getClass().getMethod("getPackageName").invoke(context);
			Object activityManager = context.getClass()
				.getMethod("getSystemService", String.class).invoke(context, "activity");
			Method history = Class.forName("android.app.ActivityManager")
				.getMethod("getHistoricalProcessExitReasons", String.class, int.class, int.class);
			// pid 0 asks for any process of the package, and maxNum 1 keeps only the most recent
			// exit.
			List<?> exits = (List<?>) history.invoke(activityManager, pkg, 0, 1);
			if (exits == null || exits.isEmpty())
				return null;
			Object info = exits.get(0);
			Class<?> exitInfo = Class.forName("android.app.ApplicationExitInfo");
			long timestamp = (long) exitInfo.getMethod("getTimestamp").invoke(info);
			// history[0] predates this stage → the last death is an older one,
			// not what we're explaining
			if (since > 0 && timestamp < since - 1000L)
				return null;
			int reason = (int) exitInfo.getMethod("getReason").invoke(info);
			Object description = exitInfo.getMethod("getDescription").invoke(info);
			long pss = (long) exitInfo.getMethod("getPss").invoke(info);
			StringBuilder text = new StringBuilder(reasonName(reason));
			if (description != null)
				text.append(" (").append(description).append(')');
			// getPss is in kB. Example: 153_600 kB >> 10 = 150 MB.
			long pssMb = pss >> 10;
			if (pssMb > 0L)
				text.append(", memória do jogo ").append(pssMb).append(" MB");
			return new Object[]{reason, text.toString()};
		}
		catch (Throwable ignored)
		{
			// any reflective failure: keep the generic message
			return null;
		}
	}

	/** Readable name of an ApplicationExitInfo reason code. */
	static String reasonName(int reason)
	{
		switch (reason)
		{
			case 1: return "EXIT_SELF";
			case 2: return "SIGNALED";
			case 3: return "LOW_MEMORY";
			case 4: return "CRASH";
			case 5: return "CRASH_NATIVE";
			case 6: return "ANR";
			case 7: return "INITIALIZATION_FAILURE";
			case 8: return "PERMISSION_CHANGE";
			case 9: return "EXCESSIVE_RESOURCE_USAGE";
			case 10: return "USER_REQUESTED";
			case 11: return "USER_STOPPED";
			case 13: return "OTHER";
			case 14: return "FREEZER";
			case 15: return "PACKAGE_STATE_CHANGE";
			case 16: return "PACKAGE_UPDATED";
			// Unlisted codes keep their number, e.g. 12 gives "REASON_12".
			default: return "REASON_" + reason;
		}
	}

	/**
	 * The app was ended on purpose (permission change, user request or stop,
	 * package change or update): no crash report is written for it.
	 */
	static boolean userEnded(int reason)
	{
		return reason == 8 || reason == 10 || reason == 11 // PERMISSION_CHANGE, USER_REQUESTED, USER_STOPPED
			|| reason == 15 || reason == 16; // PACKAGE_STATE_CHANGE, PACKAGE_UPDATED
	}

	/**
	 * Example: " 12 " trims to 12. Null or "abc" gives 0.
	 */
	private static long parseLong(String value)
	{
		if (value == null)
			return 0L;
		try
		{
			return Long.parseLong(value.trim());
		}
		catch (NumberFormatException e)
		{
			return 0L;
		}
	}
}
