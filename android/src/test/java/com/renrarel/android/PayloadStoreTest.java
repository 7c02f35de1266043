/*
 * Tests how PayloadStore.installBundled chooses between the bundled payload and the file at
 * current(). Each case writes a small zip over current() holding a ravion-build.properties entry
 * with a version and a libs line, runs installBundled, and compares currentBuild(). A dev bundle
 * (version 0) replaces even a release payload. The bundled build replaces an older copy but keeps
 * a newer one, unless the newer one's libs differ from the launcher's.
 */
package com.renrarel.android;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PayloadStoreTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The Robolectric application context, used directly by the stores in the last two tests.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void devBundleIsInstalledEveryTime() throws Exception {
        // Um APK cujo pacote é de dev (version=0), com as mesmas bibliotecas.
        File apk = tmp.newFile("dev.apk");
        // The libs line is taken from the real store, so the fake bundle differs from the launcher
        // only in its version.
        String libs = new PayloadStore(app).launcherLibs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // Entries go under assets/ because the AssetManager below reads the APK's assets
            // folder, so the store sees the payload and launcher.libs as ordinary assets.
            zip.putNextEntry(new ZipEntry("assets/" + PayloadStore.PAYLOAD));
            zip.write(payload("0", libs));
            zip.putNextEntry(new ZipEntry("assets/launcher.libs"));
            zip.write(libs.getBytes(StandardCharsets.UTF_8));
        }
        // A separate AssetManager pointed at the fake APK replaces the application's own assets
        // for this test only.
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        // Both overrides keep the fake assets in view whether PayloadStore reads from the given
        // context or from its application context.
        Context devApk = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };

        PayloadStore store = new PayloadStore(devApk);
        // A release payload at version 7 is already current. The dev bundle (version 0) must still
        // replace it, and currentBuild() then reports "dev".
        writeCurrent(store, "7", libs);
        store.installBundled();
        assertEquals("dev", store.currentBuild());
    }

    @Test
    public void newerBundleReplacesAnOlderPayloadAndKeepsANewerOne() throws Exception {
        PayloadStore store = new PayloadStore(app);
        // The first install puts the bundled payload in place, so currentBuild() yields its
        // version, which must parse as a long for the +1 below.
        store.installBundled();
        String bundled = store.currentBuild();
        String libs = store.launcherLibs();

        // Version 1 counts as older than the bundled build here, so installBundled overwrites it
        // with the bundle.
        writeCurrent(store, "1", libs);
        store.installBundled();
        assertEquals(bundled, store.currentBuild());

        // For example, a bundled "42" gives "43". A payload newer than the bundle with matching
        // libs is left in place.
        String newer = String.valueOf(Long.parseLong(bundled) + 1);
        writeCurrent(store, newer, libs);
        store.installBundled();
        assertEquals(newer, store.currentBuild());
    }

    @Test
    public void libsMismatchReinstalls() throws Exception {
        PayloadStore store = new PayloadStore(app);
        store.installBundled();
        String bundled = store.currentBuild();

        // The version is newer, but the libs line "gdx:0.0" does not match the launcher's, so the
        // bundled build is reinstalled anyway.
        writeCurrent(store, String.valueOf(Long.parseLong(bundled) + 1), "gdx:0.0");
        store.installBundled();
        assertEquals(bundled, store.currentBuild());
    }

    /**
     * Removes any existing payload first, then writes a fresh zip in its place.
     */
    private static void writeCurrent(PayloadStore store, String version, String libs) throws IOException {
        File current = store.current();
        current.delete();
        try (FileOutputStream out = new FileOutputStream(current)) {
            out.write(payload(version, libs));
        }
    }

    /**
     * Builds a zip with one entry whose text is, for example, "version=7\nlibs=<libs>\n".
     */
    private static byte[] payload(String version, String libs) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("ravion-build.properties"));
            zip.write(("version=" + version + "\nlibs=" + libs + "\n").getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }
}
