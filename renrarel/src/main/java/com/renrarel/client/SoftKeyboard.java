package com.renrarel.client;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Diz se o teclado virtual está aberto, lendo-o do próprio Android.
 * Só no Android.
 */
public final class SoftKeyboard {

    private SoftKeyboard() { }

    // Não se consulta o Android a cada frame: dentro deste intervalo
    // devolve-se o último valor lido.
    private static final long POLL_MS = 120L;

    private static Object decor;
    private static Method getHeight;
    private static Method getVisibleFrame;
    private static Object rect;
    private static Field rectBottom;
    private static Method getRootWindowInsets;
    private static Method isVisible;
    private static int imeType;

    // Depois de uma falha deixa de se tentar.
    private static boolean broken;
    private static Boolean last;
    private static long lastPoll;

    /**
     * {@code true} = aberto, {@code false} = fechado, {@code null} =
     * não se sabe. Quem recebe {@code null}
     * segue pelo que a janela contar.
     */
    public static Boolean visible() {
        // Null means "unknown": not on Android, no application yet, or a failure happened earlier.
        // Nothing ever resets broken, so one failure lasts for the rest of the run.
        if (broken || Gdx.app == null
                || Gdx.app.getType() != Application.ApplicationType.Android) {
            return null;
        }
        long now = System.currentTimeMillis();
        // Within 120 ms of the last poll this returns the cached answer, which may itself be null.
        if (now - lastPoll < POLL_MS) return last;
        lastPoll = now;
        try {
            // A null decor means prepare has not run yet. If prepare throws, the catch below sets
            // broken, so it is never retried.
            if (decor == null) prepare();
            if (isVisible != null) {
                Object insets = getRootWindowInsets.invoke(decor);
                // Null insets, for example when the view is not attached yet, give "unknown"
                // rather than "closed".
                last = insets == null ? null : (Boolean) isVisible.invoke(insets, imeType);
            } else {
                getVisibleFrame.invoke(decor, rect);
                int height = (Integer) getHeight.invoke(decor);
                // The keyboard counts as open when more than 15% of the view is hidden below the
                // visible frame. Example: height 2000 and bottom 1600 give 400 > 300, so it is
                // open. A zero height gives null.
                last = height > 0 ? Boolean.valueOf(height - rectBottom.getInt(rect) > height * 0.15f) : null;
            }
        } catch (Throwable error) {
            broken = true;
            last = null;
            Gdx.app.error("SoftKeyboard", "Sem como saber se o teclado está aberto: " + error);
        }
        return last;
    }

    private static void prepare() throws Exception {
        // Tudo por reflexão, para não depender em compilação das classes do Android.
        Class<?> activity = Class.forName("android.app.Activity");
        Object window = activity.getMethod("getWindow").invoke(Gdx.app);
        Class<?> windowClass = Class.forName("android.view.Window");
        decor = windowClass.getMethod("getDecorView").invoke(window);
        Class<?> viewClass = Class.forName("android.view.View");
        int sdk = Class.forName("android.os.Build$VERSION").getField("SDK_INT").getInt(null);
        // API 30 and up ask WindowInsets directly. Older versions compare the visible frame with
        // the view height.
        if (sdk >= 30) {
            getRootWindowInsets = viewClass.getMethod("getRootWindowInsets");
            Class<?> insetsClass = Class.forName("android.view.WindowInsets");
            Class<?> typeClass = Class.forName("android.view.WindowInsets$Type");
            imeType = (Integer) typeClass.getMethod("ime").invoke(null);
            isVisible = insetsClass.getMethod("isVisible", int.class);
        } else {
            Class<?> rectClass = Class.forName("android.graphics.Rect");
            // One Rect is made here and refilled on every poll.
            rect = rectClass.getConstructor().newInstance();
            rectBottom = rectClass.getField("bottom");
            getVisibleFrame = viewClass.getMethod("getWindowVisibleDisplayFrame", rectClass);
            getHeight = viewClass.getMethod("getHeight");
        }
    }
}
