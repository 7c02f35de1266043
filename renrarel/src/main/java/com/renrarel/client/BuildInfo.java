/*
 * Reads the build version once, during class initialization, from a properties resource on the
 * classpath. A missing resource, a blank or absent version, or any read failure all yield "dev",
 * which is what isDev checks for.
 */
package com.renrarel.client;

import java.io.InputStream;
import java.util.Properties;

public final class BuildInfo {
    private static final String BUILD = load();

    private BuildInfo() {
    }

    private static String load() {
        try (InputStream in = BuildInfo.class.getResourceAsStream("/ravion-build.properties")) {
            if (in == null) return "dev";
            Properties properties = new Properties();
            properties.load(in);
            String version = properties.getProperty("version", "").trim();
            return version.isEmpty() ? "dev" : version;
        } catch (Exception ignored) {
            return "dev";
        }
    }

    public static boolean isDev() {
        return "dev".equals(BUILD);
    }

    public static String build() {
        return BUILD;
    }

    public static String clientVersion() {
        return BUILD;
    }
}
