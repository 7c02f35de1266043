package com.renrarel.client;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;

import java.lang.reflect.Method;

/**
 * Frame-rate limits of the client: the Android frame cap chosen in the
 * configuration, the desktop vsync modes, and an idle cap for screens that
 * do not need full speed.
 *
 * <p>On Android the cap is also handed to the render surface
 * (Surface.setFrameRate, API 30+, reflective).
 */
public final class FrameRate
{
	/** Choices offered in the config cycle. 0 = no cap. */
	public static final int[] OPTIONS = {60, 30, 0};
	private static final String PREF = "configFpsCap";
	private static final String PREF_VSYNC = "configVsync";

	/** Desktop vsync modes. */
	public static final int VSYNC_ON = 0;
	public static final int VSYNC_OFF_60 = 1;
	public static final int VSYNC_OFF_MAX = 2;
	public static final int VSYNC_OFF_30 = 3;
	/** Cycle order of the vsync modes. */
	private static final int[] VSYNC_ORDER = {VSYNC_ON, VSYNC_OFF_60, VSYNC_OFF_30, VSYNC_OFF_MAX};

	/**
	 * Matches the default used by load().
	 */
	private static int cap = 60;
	private static int vsyncMode = VSYNC_ON;
	/** Mode to restore after a temporary change (-1 = none). */
	private static int vsyncSaved = -1;
	private static int idleCap;

	/** Desktop foreground frame limit when no lower vsync mode applies. */
	public static final int MAX_FPS = 250;

	/** Wake this much before the deadline (sleep wake jitter). */
	private static final long MARGIN_NS = 1_000_000;

	/** End of the previous frame (0 = no reference yet). */
	private static long lastFrameEndNs;

	private FrameRate()
	{
	}

	/** True when the cap is worth applying (only the Android build throttles). */
	public static boolean available()
	{
		return Gdx.app != null && Gdx.app.getType() == Application.ApplicationType.Android;
	}

	/** Currently selected cap (0 = no cap). */
	public static int cap()
	{
		return cap;
	}

	/** Restores the saved choice (or the 60 fps default) and applies it. */
	public static void load(Preferences pref)
	{
		int saved = pref != null ? pref.getInteger(PREF, 60) : 60;
		cap = valid(saved) ? saved : 60;
		applySurface();
	}

	/** True when the vsync modes apply (desktop only). */
	public static boolean vsyncAvailable()
	{
		return Gdx.app != null && Gdx.app.getType() == Application.ApplicationType.Desktop;
	}

	public static int vsyncMode()
	{
		return vsyncMode;
	}

	/**
	 * Restores the saved vsync mode and applies it; the system property
	 * {@code ravion.vsync=false} forces vsync off without a limit.
	 */
	public static void loadVsync(Preferences pref)
	{
		if (!vsyncAvailable())
			return;
		if ("false".equalsIgnoreCase(System.getProperty("ravion.vsync")))
		{
			vsyncMode = VSYNC_OFF_MAX;
		}
		else
		{
			int saved = pref != null ? pref.getInteger(PREF_VSYNC, VSYNC_ON) : VSYNC_ON;
			// Relies on VSYNC_ON..VSYNC_OFF_30 being the contiguous values 0..3.
			vsyncMode = saved >= VSYNC_ON && saved <= VSYNC_OFF_30 ? saved : VSYNC_ON;
		}
		applyVsync();
	}

	/**
	 * Switches the vsync mode without persisting it; a negative mode restores
	 * the mode that was active before the first temporary change.
	 */
	public static void setVsyncModeTemp(int mode)
	{
		if (!vsyncAvailable())
			return;
		if (mode < 0)
		{
			// A restore with no pending temporary change is ignored.
			if (vsyncSaved < 0)
				return;
			vsyncMode = vsyncSaved;
			vsyncSaved = -1;
		}
		else
		{
			// Only the first temporary change records the mode, so chained changes still restore
			// the original.
			if (vsyncSaved < 0)
				vsyncSaved = vsyncMode;
			vsyncMode = mode;
		}
		applyVsync();
	}

	/** Advances to the next vsync mode of VSYNC_ORDER, persists it and re-applies. */
	public static void nextVsync(Preferences pref)
	{
		int index = 0;
		// If the current mode is not in the list, index ends at 4 and (4+1)%4 selects
		// VSYNC_OFF_60.
		while (index < VSYNC_ORDER.length && VSYNC_ORDER[index] != vsyncMode)
			index++;
		vsyncMode = VSYNC_ORDER[(index + 1) % VSYNC_ORDER.length];
		if (pref != null)
		{
			pref.putInteger(PREF_VSYNC, vsyncMode);
			pref.flush();
		}
		applyVsync();
	}

	private static void applyVsync()
	{
		if (!vsyncAvailable())
			return;
		// Real vsync only for VSYNC_ON. The other modes are limited through setForegroundFPS.
		Gdx.graphics.setVSync(vsyncMode == VSYNC_ON);
		try
		{
			// setForegroundFPS is looked up on the backend's Graphics reflectively
			Method setForegroundFps = Gdx.graphics.getClass().getMethod("setForegroundFPS", int.class);
			// VSYNC_ON also passes MAX_FPS, and vsync then does the limiting.
			setForegroundFps.invoke(Gdx.graphics,
				vsyncMode == VSYNC_OFF_60 ? 60 : vsyncMode == VSYNC_OFF_30 ? 30 : MAX_FPS);
		}
		catch (Throwable ignored)
		{
		}
	}

	/** Advances to the next option of OPTIONS, persists it and re-applies. */
	public static void next(Preferences pref)
	{
		int index = 0;
		// Cycle: 60 → 30 → 0 → 60. An unknown cap also moves to 60.
		while (index < OPTIONS.length && OPTIONS[index] != cap)
			index++;
		cap = OPTIONS[(index + 1) % OPTIONS.length];
		if (pref != null)
		{
			pref.putInteger(PREF, cap);
			pref.flush();
		}
		applySurface();
	}

	private static boolean valid(int value)
	{
		for (int option : OPTIONS)
			if (option == value)
				return true;
		return false;
	}

	/**
	 * Asks the system to match the surface frame rate to the cap (Android 11 /
	 * API 30). Reflective; an absent API only logs an error.
	 */
	public static void applySurface()
	{
		if (!available())
			return;
		try
		{
			if (Class.forName("android.os.Build$VERSION").getField("SDK_INT").getInt(null) < 30)
				return;
			Object view = Gdx.graphics.getClass().getMethod("getView").invoke(Gdx.graphics);
			if (view == null)
				return;
			Object holder = Class.forName("android.view.SurfaceView").getMethod("getHolder").invoke(view);
			Object surface = Class.forName("android.view.SurfaceHolder").getMethod("getSurface").invoke(holder);
			if (surface == null)
				return;
			Class<?> surfaceClass = Class.forName("android.view.Surface");
			// Only a valid surface is asked. A cap of 0 passes 0f, meaning no frame-rate
			// preference.
			if ((boolean) surfaceClass.getMethod("isValid").invoke(surface))
				surfaceClass.getMethod("setFrameRate", float.class, int.class).invoke(surface, (float) cap, 0);
		}
		catch (Throwable e)
		{
			Gdx.app.error("FrameRate", "Surface.setFrameRate indisponível: " + e);
		}
	}

	/** Sets the idle cap in fps (0 = off). */
	public static void setIdleCap(int fps)
	{
		idleCap = Math.max(0, fps);
	}

	/**
	 * True when frames are held at 60: desktop with vsync on, or Android with
	 * the 60 fps cap.
	 */
	public static boolean lockedAt60()
	{
		if (vsyncAvailable())
			return vsyncMode == VSYNC_ON;
		return available() && cap == 60;
	}

	/** Current idle cap (0 = off). */
	public static int idleCap()
	{
		return idleCap;
	}

	/**
	 * Sleeps until the next frame is due under the active limit (the Android
	 * cap or the idle cap, whichever is lower), waking MARGIN_NS early.
	 */
	public static void endFrame()
	{
		long now = System.nanoTime();
		// The Android cap counts only on Android. Elsewhere, only the idle cap throttles.
		int effective = cap > 0 && available() ? cap : 0;
		// The lower limit wins. Example: cap 60 and idle 30 give 30; cap 0 and idle 20 give 20.
		if (idleCap > 0 && (effective == 0 || idleCap < effective))
			effective = idleCap;
		if (effective > 0 && lastFrameEndNs != 0)
		{
			// Example: 60 fps gives a period of 16_666_666 ns, and the sleep ends 1 ms before that
			// deadline.
			long deadline = lastFrameEndNs + 1_000_000_000L / effective;
			long wait = deadline - now - MARGIN_NS;
			if (wait > 0)
			{
				try
				{
					// Split into ms and a nanosecond remainder, because sleep needs nanos in
					// 0..999_999.
					Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
				}
				catch (InterruptedException ignored)
				{
					// Restores the interrupt flag for code further up the thread.
					Thread.currentThread().interrupt();
				}
				// Re-read so the next frame is measured from the actual wake time.
				now = System.nanoTime();
			}
		}
		// Frames that did not sleep still record their end. The first frame after resetClock()
		// never sleeps.
		lastFrameEndNs = now;
	}

	/** Clears the clock reference so the next frame does not sleep. */
	public static void resetClock()
	{
		lastFrameEndNs = 0L;
	}
}
