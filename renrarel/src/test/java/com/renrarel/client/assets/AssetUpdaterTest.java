/*
 * Runs AssetUpdater against a JDK HttpServer on a free loopback port, which answers each request
 * path from the served map and sends 404 for any path it lacks. Each test puts a manifest and
 * gzipped payloads into that map. The manifest has a packs object and a files object, and each
 * entry holds a SHA-256 hex and a size. The test then runs the updater into a fresh cache folder
 * with a no-op progress callback and reads the results back through the static AssetStore. The
 * server must be started in serve before base() is called, since the port is read from it.
 */
package com.renrarel.client.assets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** O AssetUpdater lendo de um CDN local (HttpServer do JDK) um manifest, um .rpak.gz e um arquivo solto .gz. */
public class AssetUpdaterTest {

    /**
     * Gives each test its own cache folder and, in the audio test, its own user.home; JUnit
     * deletes it after the test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Maps a request path to its response body; tests fill it before calling run, and the handler
     * reads it on the server's thread.
     */
    private final Map<String, byte[]> served = new HashMap<>();
    private HttpServer server;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the OS pick a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Only the URI path is looked up, so a query string would not change which body is
            // sent.
            byte[] body = served.get(ex.getRequestURI().getPath());
            // A response length of -1 sends the 404 with no body.
            if (body == null) ex.sendResponseHeaders(404, -1);
            else { ex.sendResponseHeaders(200, body.length); ex.getResponseBody().write(body); }
            // Closing the exchange ends the response so the updater's read can finish.
            ex.close();
        });
        server.start();
    }

    @After
    public void stop() {
        // A delay of 0 stops the server at once instead of waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void loadsPackAndGzippedLooseFileFromManifest() throws Exception {
        byte[] icon = bytes("icon"), text = bytes("loose text");
        // The manifest hashes this uncompressed pack, while the server sends only its gzipped
        // form.
        byte[] raw = rpak("t9/a.png", icon);
        served.put("/game/packs/t9.rpak.gz", gzip(raw));
        served.put("/game/files/t9.json.gz", gzip(text));
        JsonObject packs = new JsonObject(), files = new JsonObject();
        packs.add("t9", entry(raw));
        JsonObject inPack = entry(icon);
        // The "pack" property makes t9/a.png come out of pack t9, while the loose entry below
        // carries "gz": true and is fetched from /game/files/t9.json.gz.
        inPack.addProperty("pack", "t9");
        files.add("t9/a.png", inPack);
        JsonObject loose = entry(text);
        loose.addProperty("gz", true);
        files.add("t9.json", loose);
        manifest(packs, files);

        AssetUpdater.Result r = new AssetUpdater(base(), tmp.newFolder("cache")).run((a, b, c, d, e) -> {});

        assertTrue(r.error, r.ok);
        // The count is 2: the pack and the loose file. The file read from inside the pack adds no
        // download of its own.
        assertEquals(2, r.downloaded);
        assertArrayEquals(icon, read("t9/a.png"));
        assertArrayEquals(text, read("t9.json"));
    }

    @Test
    public void fileWhoseHashDoesNotMatchIsNotRegistered() throws Exception {
        // Served uncompressed at the plain path with the body "served", while the manifest hashes
        // "expected", so the downloaded hash cannot match.
        served.put("/game/files/t9-bad.txt", bytes("served"));
        JsonObject files = new JsonObject();
        files.add("t9-bad.txt", entry(bytes("expected")));
        manifest(new JsonObject(), files);

        AssetUpdater.Result r = new AssetUpdater(base(), tmp.newFolder("cache")).run((a, b, c, d, e) -> {});

        assertFalse(r.ok);
        assertEquals(1, r.failed);
        // AssetStore is static and shared by all tests, so each test uses a path no other test
        // touches.
        assertFalse(AssetStore.has("t9-bad.txt"));
    }

    @Test
    public void audioPackUpdateKeepsTheFilesItStillLists() throws Exception {
        // user.home points at the temp root for this test and is put back in finally, so other
        // tests still see the real value.
        String home = System.getProperty("user.home");
        System.setProperty("user.home", tmp.getRoot().getPath());
        try {
            File cache = tmp.newFolder("cache");
            // Two runs on the same cache with the same pack name, first with content "old" and
            // then "new"; each pass replaces the served pack and the manifest.
            for (String sound : new String[]{"old", "new"}) {
                byte[] raw = rpak("sonds/a.wav", bytes(sound));
                served.put("/game/packs/sonds.rpak.gz", gzip(raw));
                JsonObject packs = new JsonObject();
                packs.add("sonds", entry(raw));
                manifest(packs, new JsonObject());
                assertTrue(new AssetUpdater(base(), cache).run((a, b, c, d, e) -> {}).ok);
            }
            // After the second run, the path the pack still lists gives the new bytes.
            assertArrayEquals(bytes("new"), read("sonds/a.wav"));
        } finally {
            System.setProperty("user.home", home);
        }
    }

    private String base() {
        // The served keys start with /game/, so the updater requests its paths under game/
        // relative to this base.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * Each call overwrites the same /game/manifest.json key, so only the latest manifest is
     * served.
     */
    private void manifest(JsonObject packs, JsonObject files) {
        JsonObject m = new JsonObject();
        m.add("packs", packs);
        m.add("files", files);
        served.put("/game/manifest.json", bytes(m.toString()));
    }

    private static JsonObject entry(byte[] content) throws Exception {
        JsonObject e = new JsonObject();
        // Uses AssetUpdater's own hex, so the text format matches what the updater compares.
        e.addProperty("sha256", AssetUpdater.hex(MessageDigest.getInstance("SHA-256").digest(content)));
        e.addProperty("size", content.length);
        return e;
    }

    /** An RPAK1 pack holding one entry. */
    private static byte[] rpak(String path, byte[] content) throws Exception {
        // The index maps each path to {offset, length}; with one entry the offset is 0.
        Map<String, int[]> index = new LinkedHashMap<>();
        index.put(path, new int[]{0, content.length});
        // For the 4-byte "icon" this writes {"t9/a.png":[0,4]}.
        byte[] idx = new Gson().toJson(index).getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(raw);
        // Layout: the ASCII header RPAK1 plus newline, a 4-byte big-endian index length, the JSON
        // index, then the content. Offset 0 with the content placed right after the index means
        // offsets count from the start of the content.
        out.write("RPAK1\n".getBytes(StandardCharsets.US_ASCII));
        out.writeInt(idx.length);
        out.write(idx);
        out.write(content);
        return raw.toByteArray();
    }

    private static byte[] read(String path) throws Exception {
        // try-with-resources closes the store's stream even when reading fails.
        try (InputStream in = AssetStore.open(path)) {
            return in.readAllBytes();
        }
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] gzip(byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the GZIPOutputStream writes the gzip trailer, so toByteArray must come after
        // this block or the output would be cut short.
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(data);
        }
        return out.toByteArray();
    }
}
