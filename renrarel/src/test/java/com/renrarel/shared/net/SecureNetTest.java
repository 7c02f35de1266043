/*
 * Starts a SecureNet server with a fresh Ed25519 key and a client, both on free local ports and
 * both registered through NetworkHelper. The server answers each ClientErrorReportPacket with an
 * ack carrying the same id, and the client listener queues those acks. The tests cover a sealed
 * round trip, refusal when the client pins another key, refusal through buildCheck, the client
 * Kryo round trip, and BoundedInput rejecting a declared length larger than the frame. buildCheck
 * is static and is cleared in stop so it cannot reach other tests.
 */
package com.renrarel.shared.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryonet.Client;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Listener;
import com.esotericsoftware.kryonet.Server;
import com.renrarel.client.RoundTripTest;
import com.renrarel.shared.NetworkHelper;

import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SecureNetTest {
    private Server server;
    private Client client;
    private int tcp, udp;
    /**
     * Holds at most 8 acks; add throws IllegalStateException beyond that.
     */
    private final BlockingQueue<Object> clientGot = new ArrayBlockingQueue<>(8);

    @Before
    public void startServer() throws Exception {
        // A new key pair per test; connecting with a null pin succeeds against it.
        KeyPair key = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        server = SecureNet.newServer(16384, 8192, key.getPrivate());
        NetworkHelper.register(server);
        server.addListener(new Listener() {
            @Override
            public void received(Connection c, Object o) {
                if (o instanceof NetworkHelper.ClientErrorReportPacket report) {
                    NetworkHelper.ClientErrorReportAck ack = new NetworkHelper.ClientErrorReportAck();
                    ack.reportId = report.reportId;
                    c.sendTCP(ack);
                }
            }
        });
        tcp = freePort();
        udp = freePort();
        server.bind(tcp, udp);
        server.start();

        client = SecureNet.newClient(16384, 8192);
        NetworkHelper.register(client);
        client.addListener(new Listener() {
            @Override
            public void received(Connection c, Object o) {
                // Only acks are queued, so poll in the test sees nothing else.
                if (o instanceof NetworkHelper.ClientErrorReportAck) clientGot.add(o);
            }
        });
        client.start();
    }

    @After
    public void stop() {
        // Cleared before stopping, so a failing test cannot leave it set.
        SecureNet.buildCheck = null;
        client.stop();
        server.stop();
    }

    @Test
    public void packetGoesBothWaysSealed() throws Exception {
        // Waits up to 5000 ms, with no pinned key.
        SecureNet.connect(client, 5000, "127.0.0.1", tcp, udp, null);
        assertTrue(SecureNet.isReady(client));
        NetworkHelper.ClientErrorReportPacket report = new NetworkHelper.ClientErrorReportPacket();
        report.reportId = 42;
        client.sendTCP(report);
        // Waits up to 5 seconds for the server's answer.
        Object ack = clientGot.poll(5, TimeUnit.SECONDS);
        assertEquals(42, ((NetworkHelper.ClientErrorReportAck) ack).reportId);
        // The server's side of the only connection must also report ready.
        assertTrue(SecureNet.isReady(server, server.getConnections()[0]));
    }

    @Test
    public void clientPinnedToAnotherKeyIsRefused() throws Exception {
        KeyPair other = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        // The pin is the Base64 of the other key's X.509-encoded public key, so it cannot match
        // the server's key.
        String pin = Base64.getEncoder().encodeToString(other.getPublic().getEncoded());
        try {
            SecureNet.connect(client, 5000, "127.0.0.1", tcp, udp, pin);
            fail("connected to a server with another key");
        } catch (SecureNet.HandshakeException e) {
            assertEquals("Could not verify the server identity. Please reinstall the game.", e.getMessage());
        }
    }

    @Test
    public void outdatedClientGetsTheUpdateMessage() throws Exception {
        // Any non-null text rejects the hello; the client gets OUTDATED_MESSAGE, not this text.
        SecureNet.buildCheck = (c, hello) -> "build " + hello.buildText() + " antigo";
        try {
            SecureNet.connect(client, 5000, "127.0.0.1", tcp, udp, null);
            fail("an outdated client connected");
        } catch (SecureNet.HandshakeException e) {
            assertEquals(SecureNet.OUTDATED_MESSAGE, e.getMessage());
        }
    }

    @Test
    public void roundTripOfTheClientKryo() {
        // Runs RoundTripTest's main inside this suite.
        RoundTripTest.main(new String[0]);
    }

    @Test
    public void boundedInputRefusesALengthLargerThanTheFrame() {
        Kryo kryo = CatalogHash.newKryo();
        Output out = new Output(64);
        // Writes the class id, then the length as a varint of length + 1, then the 3 bytes; the
        // final 4 bytes are the length byte 4 followed by 1, 2, 3.
        kryo.writeClassAndObject(out, new byte[]{1, 2, 3});
        byte[] frame = out.toBytes();
        // Replacing that byte with 100 declares 100 - 1 = 99 elements while only 3 follow.
        frame[frame.length - 4] = 100; // o array declara 99 bytes e traz 3
        KryoLimits.BoundedInput in = new KryoLimits.BoundedInput();
        in.setBuffer(ByteBuffer.wrap(frame));
        try {
            kryo.readClassAndObject(in);
            fail("read a frame that declares more bytes than it holds");
        } catch (KryoException e) {
            // The message must name the declared size 99.
            assertTrue(e.getMessage(), e.getMessage().contains("tamanho declarado 99"));
        }
    }

    private static int freePort() throws Exception {
        // Port 0 asks the OS for a free port, and the socket is closed before the number is
        // returned.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
