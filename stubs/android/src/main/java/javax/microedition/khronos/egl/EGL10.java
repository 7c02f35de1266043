/*
 * Stand-in for android-all's javax.microedition.khronos.egl.EGL10 (the device's EGL driver, whose
 * natives Robolectric lacks). It comes ahead of android-all on the android module's test class path and
 * holds only what AndroidApplication.initialize calls (AndroidGraphics' GL 2.0 check).
 */
package javax.microedition.khronos.egl;

public interface EGL10 extends EGL {
    Object EGL_DEFAULT_DISPLAY = null;

    EGLDisplay eglGetDisplay(Object displayId);

    boolean eglInitialize(EGLDisplay display, int[] majorMinor);

    boolean eglChooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] configs, int configSize,
            int[] numConfig);

    boolean eglTerminate(EGLDisplay display);
}
