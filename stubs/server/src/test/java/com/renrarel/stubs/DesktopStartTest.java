package com.renrarel.stubs;

import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.renrarel.client.RavionGame;
import com.renrarel.client.screens.AuthScreen;
import com.renrarel.client.screens.CharacterSelectScreen;
import com.renrarel.client.screens.LoginScreen;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The desktop start (needs a display, e.g. Xvfb): the window opens on the login screen, and a login
 * through that screen's own fields reaches the character selection, with the item catalog loaded.
 */
public class DesktopStartTest {
    @Rule public TemporaryFolder home = new TemporaryFolder();
    private GameServerStandIn server;
    private Thread app;
    private final String realHome = System.getProperty("user.home");

    @After
    public void stop() throws Exception {
        if (Gdx.app != null) Gdx.app.exit();
        if (app != null) app.join(20_000);
        if (server != null) server.stop();
        System.setProperty("user.home", realHome);
    }

    @Test
    public void opensOnLoginAndALoginReachesCharacterSelection() throws Exception {
        // Preferences and the client's files go to a fresh home, so no remembered session applies.
        System.setProperty("user.home", home.getRoot().getAbsolutePath());
        server = new GameServerStandIn(new Accounts());
        server.start();

        RavionGame game = new RavionGame();
        app = new Thread(() -> {
            Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
            config.setWindowedMode(1280, 720);
            new Lwjgl3Application(game, config);
        }, "desktop-start");
        app.setDaemon(true);
        app.start();

        assertTrue(waitFor(() -> game.getScreen() instanceof LoginScreen));
        onRender(() -> {
            Stage stage = stageOf(game.getScreen());
            List<TextField> fields = new ArrayList<>();
            collect(stage.getRoot(), fields);
            fields.get(0).setText("test");
            fields.get(1).setText("test");
            stage.setKeyboardFocus(fields.get(1));
            return stage.keyDown(Input.Keys.ENTER);
        });
        assertTrue(waitFor(() -> game.getScreen() instanceof CharacterSelectScreen));
        assertTrue(waitFor(() -> !game.itemTemplates.isEmpty()));
    }

    /** Polls the condition on the render thread for up to a minute. */
    private static boolean waitFor(Supplier<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < end) {
            if (Gdx.app != null && onRender(condition)) return true;
            Thread.sleep(250);
        }
        return false;
    }

    /** Runs on the render thread and hands the answer back. */
    private static <T> T onRender(Supplier<T> work) throws InterruptedException {
        BlockingQueue<Object[]> answer = new ArrayBlockingQueue<>(1);
        Gdx.app.postRunnable(() -> answer.add(new Object[] {work.get()}));
        Object[] got = answer.poll(20, TimeUnit.SECONDS);
        if (got == null) throw new AssertionError("render thread did not answer");
        @SuppressWarnings("unchecked") T value = (T) got[0];
        return value;
    }

    private static Stage stageOf(Screen screen) {
        try {
            // The field is declared on AuthScreen, so the given screen must be one.
            Field f = AuthScreen.class.getDeclaredField("stage");
            f.setAccessible(true);
            return (Stage) f.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void collect(Group group, List<TextField> out) {
        for (Actor a : group.getChildren()) {
            if (a instanceof TextField) out.add((TextField) a);
            else if (a instanceof Group) collect((Group) a, out);
        }
    }
}
