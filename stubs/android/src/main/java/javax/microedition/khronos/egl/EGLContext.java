/*
 * Stand-in for android-all's javax.microedition.khronos.egl.EGLContext, whose getEGL() needs the
 * device's EGL natives. It comes ahead of android-all on the android module's test class path; its EGL is a
 * plain display that reports EGL 1.4 with one GLES 2.0 config, so libGDX's Android backend comes up
 * under Robolectric. No surface is made, so nothing is drawn.
 */
package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {

    private static final EGL10 EGL_INSTANCE = new EGL10() {
        @Override
        public EGLDisplay eglGetDisplay(Object displayId) {
            return new EGLDisplay() {
            };
        }

        @Override
        public boolean eglInitialize(EGLDisplay display, int[] majorMinor) {
            if (majorMinor != null && majorMinor.length >= 2) {
                majorMinor[0] = 1;
                majorMinor[1] = 4;
            }
            return true;
        }

        @Override
        public boolean eglChooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] configs,
                int configSize, int[] numConfig) {
            if (configs != null && configSize > 0) configs[0] = new EGLConfig() {
            };
            numConfig[0] = 1;
            return true;
        }

        @Override
        public boolean eglTerminate(EGLDisplay display) {
            return true;
        }
    };

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();
}
