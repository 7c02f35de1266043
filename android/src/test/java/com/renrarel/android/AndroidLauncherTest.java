/*
 * Robolectric tests of the Android launch activity. With the bundled payload installed first,
 * creating AndroidLauncher must make it the libGDX application, and its listener must be
 * RavionGame loaded by a class loader other than the activity's. With no payload, the activity
 * must instead start LauncherActivity and finish itself.
 */
package com.renrarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.badlogic.gdx.Gdx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidLauncherTest {

    @Test
    public void buildsTheGameFromThePayloadAndStartsTheBackend() throws Exception {
        // The payload has to be installed before the activity is created, since the second test
        // shows that creating it without one hands off to the loader screen.
        new PayloadStore(RuntimeEnvironment.getApplication()).installBundled();
        AndroidLauncher activity = Robolectric.buildActivity(AndroidLauncher.class).create().get();
        assertSame(activity, Gdx.app);
        Class<?> game = Gdx.app.getApplicationListener().getClass();
        assertEquals("com.renrarel.client.RavionGame", game.getName());
        // A different defining loader shows the game class came from the payload, not from the
        // app's own class path.
        assertNotSame(activity.getClassLoader(), game.getClassLoader());
    }

    @Test
    public void withoutThePayloadOpensTheLoaderScreen() {
        // Nothing is installed here, so onCreate finds no payload and must redirect rather than
        // build the game.
        AndroidLauncher activity = Robolectric.buildActivity(AndroidLauncher.class).create().get();
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
