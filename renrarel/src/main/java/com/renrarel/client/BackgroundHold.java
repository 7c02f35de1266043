package com.renrarel.client;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.PixmapTextureData;

/** Background hold marker kept in {@link Preferences} (character, deadline, account and protected token),
 * plus detection of a lost OpenGL context and an Android app restart. */
public final class BackgroundHold {

    public record Marker(String character, long until, int accountId, String token) {

        /** True when a character is set and the deadline minus the client margin is still after {@code now}. */
        public boolean valid(long now) {
            return character != null && !character.isEmpty() && until - CLIENT_MARGIN_MS > now;
        }
    }

    /** Safety margin subtracted from the hold deadline when checking validity. */
    public static final long CLIENT_MARGIN_MS = 5000L;
    private static final String P_CHAR = "bgHoldChar";
    private static final String P_UNTIL = "bgHoldUntil";
    private static final String P_ACCOUNT = "bgHoldAccount";
    private static final String P_TOKEN = "bgHoldToken";

    private static int seenUploads;
    private static volatile int uploads;

    private static Texture watch;

    private BackgroundHold() {
    }

    public static void save(Preferences prefs, String character, int accountId, String accessToken) {
        if (prefs == null) return;
        prefs.putString(P_CHAR, character);
        // The deadline is 120000 ms after saving; with the 5000 ms margin, valid() holds for about
        // 115 s.
        prefs.putLong(P_UNTIL, System.currentTimeMillis() + 120000L);
        prefs.putInteger(P_ACCOUNT, accountId);
        // A null or empty token, or a null from protect(), removes any stored token so an old one
        // isn't left behind.
        String vault = accessToken != null && !accessToken.isEmpty() ? TokenVault.protect(accessToken) : null;
        if (vault != null) {
            prefs.putString(P_TOKEN, vault);
        } else {
            prefs.remove(P_TOKEN);
        }
        prefs.flush();
    }

    public static Marker load(Preferences prefs) {
        // The character key marks a stored hold. Missing deadline or account read as 0 and -1, and
        // a deadline of 0 makes valid() false.
        if (prefs == null || !prefs.contains(P_CHAR)) return null;
        String vault = prefs.getString(P_TOKEN, "");
        String token = vault.isEmpty() ? null : TokenVault.reveal(vault);
        return new Marker(prefs.getString(P_CHAR, ""),
                prefs.getLong(P_UNTIL, 0L), prefs.getInteger(P_ACCOUNT, -1), token);
    }

    public static void clear(Preferences prefs) {
        if (prefs == null || !prefs.contains(P_CHAR)) return;
        prefs.remove(P_CHAR);
        prefs.remove(P_UNTIL);
        prefs.remove(P_ACCOUNT);
        prefs.remove(P_TOKEN);
        prefs.flush();
    }

    /** Discards per-context watch state so a new OpenGL context starts fresh. */
    static void forgetForNewContext() {
        // Dropping the reference lets the next watchContext() build a new canary.
        watch = null;
        uploads = 0;
        seenUploads = 0;
    }

    /** Creates a 1x1 canary texture once; every upload of its pixmap bumps a counter,
     * so a re-upload signals that the context was recreated. */
    public static void watchContext() {
        if (watch != null) return;
        Pixmap seed = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        // -1 sets every bit: one opaque white RGBA8888 pixel.
        seed.drawPixel(0, 0, -1);
        // The last argument marks the texture managed, so libGDX re-uploads it after a context
        // loss and calls consumePixmap again. disposePixmap=false keeps the pixmap for that
        // re-upload.
        watch = new Texture(new PixmapTextureData(seed, seed.getFormat(), false, false, true) {
            @Override
            public Pixmap consumePixmap() {
                uploads++;
                return super.consumePixmap();
            }
        });
        // Building the texture already counted one upload; syncing here keeps that first upload
        // from reading as a loss.
        seenUploads = uploads;
    }

    /** True when the canary texture was uploaded again since the last poll. */
    public static boolean contextLost() {
        // Polling resets the baseline, so each recreation is reported once.
        int current = uploads;
        boolean changed = current != seenUploads;
        seenUploads = current;
        return changed;
    }

    /** Android only: starts the app's launch intent in a fresh, cleared task and exits the current process. */
    public static boolean restartApp() {
        Application app = Gdx.app;
        if (app == null || app.getType() != Application.ApplicationType.Android) return false;
        try {
            Class<?> context = Class.forName("android.content.Context");
            Class<?> manager = Class.forName("android.content.pm.PackageManager");
            Class<?> intentClass = Class.forName("android.content.Intent");
            Object packages = context.getMethod("getPackageManager").invoke(app);
            String name = (String) context.getMethod("getPackageName").invoke(app);
            Object intent = manager.getMethod("getLaunchIntentForPackage", String.class).invoke(packages, name);
            if (intent == null) return false;
            // NEW_TASK lets the intent start from the application object; CLEAR_TASK drops the old
            // activity stack so the game opens fresh.
            int mode = intentClass.getField("FLAG_ACTIVITY_NEW_TASK").getInt(null)
                    | intentClass.getField("FLAG_ACTIVITY_CLEAR_TASK").getInt(null);
            intentClass.getMethod("addFlags", int.class).invoke(intent, mode);
            context.getMethod("startActivity", intentClass).invoke(app, intent);
            app.log("RavionGame", "Contexto gráfico perdido em segundo plano: reabrindo o app.");
            System.exit(0);
            return true;
        } catch (Throwable error) {
            app.error("RavionGame", "Não deu para reabrir o app: " + error);
            return false;
        }
    }
}
