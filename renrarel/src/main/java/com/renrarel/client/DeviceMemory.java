package com.renrarel.client;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;

import java.lang.reflect.Proxy;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Knows how much RAM the device has and whether it is memory-constrained
 * ({@link #low()}), and frees registered caches ({@link #onPressure(Runnable)})
 * when Android reports memory pressure through the callback registered by
 * {@link #watch()}.
 *
 * <p>Every Android type is reached through reflection.
 */
public final class DeviceMemory
{
	/** At or below this much RAM (MB) the device is treated as memory-constrained. */
	static final long LOW_RAM_MB = 4500;

	private static final int TRIM_RUNNING_LOW = 10; // ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW
	private static final int TRIM_UI_HIDDEN = 20; // TRIM_MEMORY_UI_HIDDEN

	private static volatile Boolean low;
	/**
	 * -1 means not queried yet. 0 means queried but unknown, and totalMb() reports both as -1.
	 */
	private static volatile long totalMb = -1;
	private static volatile long lastTrimAt;
	private static final CopyOnWriteArrayList<Runnable> releasers = new CopyOnWriteArrayList<>();
	private static Object callbacks;

	private DeviceMemory()
	{
	}

	private static boolean android()
	{
		return Gdx.app != null && Gdx.app.getType() == Application.ApplicationType.Android;
	}

	/** ActivityManager of the running Application context. Reflective end to end. */
	private static Object activityManager() throws ReflectiveOperationException
	{
		Object context = Gdx.app.getClass().getMethod("getApplicationContext").invoke(Gdx.app);
		return context.getClass().getMethod("getSystemService", String.class)
			.invoke(context, "activity");
	}

	/** @return {totalMB, availMB, lowMemoryFlag} or null off Android / on failure. */
	private static long[] memoryInfo()
	{
		if (!android())
			return null;
		try
		{
			Object activityManager = activityManager();
			if (activityManager == null)
				return null;
			Class<?> memoryInfoClass = Class.forName("android.app.ActivityManager$MemoryInfo");
			Object memoryInfo = memoryInfoClass.getConstructor().newInstance();
			Class.forName("android.app.ActivityManager")
				.getMethod("getMemoryInfo", memoryInfoClass).invoke(activityManager, memoryInfo);
			// Bytes >> 20 gives MB. Example: 3_221_225_472 → 3072.
			return new long[]{
				memoryInfoClass.getField("totalMem").getLong(memoryInfo) >> 20,
				memoryInfoClass.getField("availMem").getLong(memoryInfo) >> 20,
				memoryInfoClass.getField("lowMemory").getBoolean(memoryInfo) ? 1 : 0
			};
		}
		catch (Throwable ignored)
		{
			return null;
		}
	}

	/** Total physical RAM in MB (-1 if unknown). */
	public static long totalMb()
	{
		if (totalMb < 0)
		{
			long[] info = memoryInfo();
			// A failed query caches 0, so memoryInfo() is not retried on every call.
			totalMb = info != null ? info[0] : 0;
		}
		return totalMb > 0 ? totalMb : -1;
	}

	/**
	 * Memory-constrained device? true when physical RAM ≤ LOW_RAM_MB or Android
	 * reports the device as low-RAM. Resolved once and cached.
	 */
	public static boolean low()
	{
		Boolean cached = low;
		if (cached != null)
			return cached;

		// -Dravion.lowRam=true forces low mode on any platform. Off Android, this override is the
		// only input.
		boolean result = Boolean.getBoolean("ravion.lowRam"); // manual override

		if (!result && android())
		{
			long ram = totalMb();
			// Example: 4096 MB is low. 6144 MB is not low by size, so isLowRamDevice decides.
			result = ram > 0 && ram <= LOW_RAM_MB;
			if (!result)
			{
				try
				{
					Object activityManager = activityManager();
					result = activityManager != null && ((boolean) Class.forName("android.app.ActivityManager")
						.getMethod("isLowRamDevice").invoke(activityManager));
				}
				catch (Throwable ignored)
				{
				}
			}
		}
		low = result;
		return result;
	}

	/** One line: RAM + Java heap in MB. */
	public static String summary()
	{
		Runtime runtime = Runtime.getRuntime();
		String heap = "Java " + ((runtime.totalMemory() - runtime.freeMemory()) >> 20)
			+ "/" + (runtime.maxMemory() >> 20) + " MB";
		long[] info = memoryInfo();
		if (info == null)
			return heap;
		return "RAM " + info[0] + " MB, livre " + info[1] + " MB"
			+ (info[2] == 1 ? " (Android: memória baixa)" : "") + "; " + heap;
	}

	/** Registers a cache to release under pressure. Idempotent. */
	public static Runnable onPressure(Runnable releaser)
	{
		// addIfAbsent compares with equals, so the same Runnable instance is registered once. It
		// is returned so the caller can keep it for removePressure.
		if (releaser != null)
			releasers.addIfAbsent(releaser);
		return releaser;
	}

	public static void removePressure(Runnable releaser)
	{
		if (releaser != null)
			releasers.remove(releaser);
	}

	/**
	 * Registers an Android ComponentCallbacks2 watcher through reflection
	 * (a proxy keeps the call independent of compile-time android.* types).
	 * Idempotent; a no-op anywhere but Android.
	 */
	public static synchronized void watch()
	{
		// With synchronized, this check ensures the callback is registered at most once.
		if (callbacks != null || !android())
			return;
		try
		{
			Object context = Gdx.app.getClass().getMethod("getApplicationContext").invoke(Gdx.app);
			Class<?> componentCallbacks = Class.forName("android.content.ComponentCallbacks");
			Class<?> componentCallbacks2 = Class.forName("android.content.ComponentCallbacks2");
			// ComponentCallbacks2 extends ComponentCallbacks, so this proxy fits the
			// registerComponentCallbacks parameter looked up below.
			Object proxy = Proxy.newProxyInstance(DeviceMemory.class.getClassLoader(),
				new Class<?>[]{componentCallbacks2},
				(prox, method, args) ->
				{
					switch (method.getName())
					{
						case "onTrimMemory":
							trim(args != null && args.length > 0 ? (int) args[0] : 0);
							break;
						case "onLowMemory":
							// 15 lies in the 10–19 band, so onLowMemory always passes trim's level
							// filter.
							trim(15);
							break;
						// Object methods are answered here because the framework may store and
						// compare the proxy. Returning null for hashCode or equals would fail when
						// unboxed.
						case "toString":
							return "RavionMemoryWatch";
						case "hashCode":
							return System.identityHashCode(prox);
						case "equals":
							return args != null && args.length > 0 && prox == args[0];
						default:
							break;
					}
					// The callback methods return void, so null is the right result for them.
					return null;
				});
			Class.forName("android.content.Context")
				.getMethod("registerComponentCallbacks", componentCallbacks)
				.invoke(context, proxy);
			// Set only after registration succeeds, so a failed attempt can be tried again.
			callbacks = proxy;
			Gdx.app.log("Memoria", "Aparelho com " + totalMb() + " MB de RAM"
				+ (low() ? " (pouca: modo econômico)" : "") + ".");
		}
		catch (Throwable e)
		{
			// without the callback the game keeps running, only the caches stay
			if (Gdx.app != null)
				Gdx.app.error("Memoria", "Aviso de memória indisponível: " + e);
		}
	}

	/**
	 * Android callback off the GL thread: throttled to one release per 5 s and
	 * posted to the render thread before touching caches.
	 */
	static void trim(int level)
	{
		// Accepts every level from 10 up. Lower levels are ignored.
		boolean interesting = (level >= TRIM_RUNNING_LOW && level < TRIM_UI_HIDDEN)
			|| level >= TRIM_UI_HIDDEN;
		if (!interesting)
			return;
		long now = System.currentTimeMillis();
		// A call rejected by the throttle does not move lastTrimAt.
		if (now - lastTrimAt < 5000)
			return;
		lastTrimAt = now;
		if (Gdx.app != null)
			Gdx.app.postRunnable(() -> releaseNow("aviso do Android, nível " + level));
	}

	/** Runs every registered releaser now. */
	public static void releaseNow(String reason)
	{
		int freed = 0;
		for (Runnable releaser : releasers)
		{
			try
			{
				// One failing releaser does not stop the others. freed counts only the ones that
				// finished.
				releaser.run();
				freed++;
			}
			catch (RuntimeException e)
			{
				System.err.println("[MEMORIA] Falha ao soltar memória: " + e);
			}
		}
		System.out.println("[MEMORIA] " + reason + ": " + freed + " cache(s) soltos. " + summary());
	}
}
