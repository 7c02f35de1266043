package com.renrarel.client;

/**
 * Gate dos logs de depuração do cliente: tudo passa por {@link #ON}, que vem
 * de {@link BuildInfo#isDev()}.
 */
public final class DevLog
{
	/** true quando {@link BuildInfo#isDev()} é verdadeiro. */
	public static final boolean ON = BuildInfo.isDev();

	private DevLog()
	{
	}

	/** Loga só quando {@link #ON}. */
	public static void log(String text)
	{
		// ON is fixed when the class loads, so isDev() is read only once.
		if (ON)
			System.out.println("[DEBUG] " + text);
	}
}
