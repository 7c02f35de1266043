/*
 * Robolectric tests of LauncherActivity. Right after onCreate, the first view must show the
 * update-check text with a visible progress bar. After a full setup, the test polls until the
 * activity starts AndroidLauncher. It then checks that the game jar was written, that the launcher
 * log records an OFFLINE update result, and that RavionGame resolves only through GameLoader's
 * class loader.
 */
package com.renrarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Test
    public void showsTheCheckRightAfterOnCreate() {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).create().get();
        // The test depends on the layout's child order: the content frame's first child is the
        // root, with the status text at index 1 and the progress bar at index 2.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Checking for updates...", ((TextView) root.getChildAt(1)).getText().toString());
        assertEquals(View.VISIBLE, ((ProgressBar) root.getChildAt(2)).getVisibility());
    }

    @Test
    public void installsChecksPreparesAndOpensTheGame() throws Exception {
        // setup() drives the whole lifecycle up to a visible, resumed activity, which lets the
        // background install and check run.
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent next = null;
        // Waits at most 600 passes with 50 ms sleeps, roughly 30 s. Each pass idles the main
        // looper so that callbacks posted from background work run, then looks for a started
        // intent.
        for (int i = 0; i < 600 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(activity).getNextStartedActivity();
            if (next == null) Thread.sleep(50);
        }
        // Reaching this point with no intent means the loader never opened the game within the
        // polling limit.
        if (next == null) fail("o carregador não abriu o jogo");
        assertEquals(AndroidLauncher.class.getName(), next.getComponent().getClassName());

        // The jar under files/game is where the installed payload is expected to be.
        assertTrue(new File(activity.getFilesDir(), "game/RavionGame-android.jar").isFile());
        String log = new String(Files.readAllBytes(
                new File(activity.getFilesDir(), ".ravion/logs/launcher.log").toPath()), StandardCharsets.UTF_8);
        // The whole log is passed as the assertion message so that a failure prints it.
        assertTrue(log, log.contains("atualização: OFFLINE"));

        // RavionGame só existe no payload: vem do carregador dele, nunca do app.
        Class<?> game = GameLoader.prepare(activity).loadClass("com.renrarel.client.RavionGame");
        assertNotSame(activity.getClassLoader(), game.getClassLoader());
        // The app's own loader must throw ClassNotFoundException; falling through to fail means
        // the class leaked onto the app class path.
        try {
            activity.getClassLoader().loadClass("com.renrarel.client.RavionGame");
            fail("RavionGame no class path do app");
        } catch (ClassNotFoundException expected) {
        }
    }
}
