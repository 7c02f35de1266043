package com.renrarel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryonet.Client;
import com.renrarel.client.assets.CatalogCache;
import com.renrarel.shared.NetworkHelper;
import com.renrarel.shared.net.CatalogHash;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.DeflaterOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The item catalog as RavionGame's global listener receives it: chunks joined, unpacked, cached. */
public class RavionGameCatalogTest {
    @Rule public TemporaryFolder home = new TemporaryFolder();
    private String realHome;

    @Before
    public void useTempHome() {
        // CatalogCache writes under AppDirs.root(), which is user.home/.ravion without an app.
        realHome = System.getProperty("user.home");
        System.setProperty("user.home", home.getRoot().getAbsolutePath());
    }

    @After
    public void restoreHome() {
        System.setProperty("user.home", realHome);
    }

    @Test
    public void chunksAreJoinedIntoTemplatesAndACachedCatalogNeedsNoTransfer() throws Exception {
        byte[] packed = pack(template(7, "Sword", null), template(9, "Health Potion", "Heals 90-120 hp."));
        String hash = "0123456789abcdef0123456789abcdef";

        List<Object> sent = new ArrayList<>();
        RavionGame game = game(sent);
        game.onPacket(version(hash));
        drain();
        assertEquals(1, sent.size());
        assertEquals(NetworkHelper.CatalogVersionPacket.ITEMS,
                ((NetworkHelper.CatalogRequestPacket) sent.get(0)).kind);

        // Out of order, split into three.
        int a = packed.length / 3, b = 2 * packed.length / 3;
        game.onPacket(chunk(hash, 2, 3, Arrays.copyOfRange(packed, b, packed.length)));
        game.onPacket(chunk(hash, 0, 3, Arrays.copyOfRange(packed, 0, a)));
        assertTrue(game.itemTemplates.isEmpty());
        game.onPacket(chunk(hash, 1, 3, Arrays.copyOfRange(packed, a, b)));
        drain();
        assertEquals(2, game.itemTemplates.size());
        assertEquals("Health Potion", game.itemTemplates.get(9).name);
        assertEquals("Heals 90-120 hp.", game.englishDescription(9));
        assertEquals("Sword", game.englishName(7));
        assertEquals(hash, CatalogCache.latest("items"));

        // A second start with the same version reads the disk copy and asks for nothing.
        List<Object> sentAgain = new ArrayList<>();
        RavionGame again = game(sentAgain);
        again.onPacket(version(hash));
        drain();
        assertTrue(sentAgain.isEmpty());
        assertEquals("Sword", again.itemTemplates.get(7).name);
    }

    private static RavionGame game(List<Object> sent) {
        RavionGame game = new RavionGame();
        game.client = new Client() {
            @Override public int sendTCP(Object packet) { sent.add(packet); return 0; }
        };
        return game;
    }

    /** Waits until the catalog thread has run everything queued before. */
    private static void drain() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        CatalogCache.async(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    private static NetworkHelper.ItemTemplate template(int id, String name, String description) {
        NetworkHelper.ItemTemplate t = new NetworkHelper.ItemTemplate();
        t.id = id; t.name = name; t.description = description;
        return t;
    }

    /** The wire form the server sends: the list through the catalog Kryo, then zlib. */
    private static byte[] pack(NetworkHelper.ItemTemplate... templates) throws Exception {
        Kryo kryo = CatalogHash.newKryo();
        Output out = new Output(4096, -1);
        kryo.writeClassAndObject(out, new ArrayList<>(Arrays.asList(templates)));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(bytes)) {
            z.write(out.toBytes());
        }
        return bytes.toByteArray();
    }

    private static NetworkHelper.CatalogVersionPacket version(String hash) {
        NetworkHelper.CatalogVersionPacket p = new NetworkHelper.CatalogVersionPacket();
        p.kind = NetworkHelper.CatalogVersionPacket.ITEMS; p.hash = hash; p.count = 2;
        return p;
    }

    private static NetworkHelper.CatalogChunkPacket chunk(String hash, int index, int total, byte[] data) {
        NetworkHelper.CatalogChunkPacket p = new NetworkHelper.CatalogChunkPacket();
        p.kind = NetworkHelper.CatalogVersionPacket.ITEMS; p.hash = hash;
        p.index = index; p.total = total; p.data = data;
        return p;
    }
}
