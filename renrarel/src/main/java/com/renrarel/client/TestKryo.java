/*
 * Prints the kryo class registrations that NetworkHelper.register sets up on a kryonet server and
 * on a client, so the two id-to-class lists can be compared. Both endpoints are only created,
 * never started or connected.
 */
package com.renrarel.client;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Registration;
import com.esotericsoftware.kryonet.Client;
import com.esotericsoftware.kryonet.Server;
import com.renrarel.shared.NetworkHelper;

import java.util.ArrayList;
import java.util.List;

public class TestKryo {

    public static void main(String[] args) {
        Server server = new Server();
        NetworkHelper.register(server);
        Kryo kryoServer = server.getKryo();

        Client client = new Client();
        NetworkHelper.register(client);
        Kryo kryoClient = client.getKryo();

        System.out.println("--- SERVER KRYO REGISTRATIONS ---");
        List<Registration> serverRegistrations = new ArrayList<>();
        // Only ids 0 to 199 are probed; ids with no registration are skipped, and any at 200 or
        // above are not listed.
        for (int i = 0; i < 200; i++) {
            Registration reg = kryoServer.getRegistration(i);
            if (reg != null) {
                serverRegistrations.add(reg);
            }
        }
        for (Registration reg : serverRegistrations) {
            System.out.println(reg.getId() + ": " + reg.getType().getName());
        }

        System.out.println("\n--- CLIENT KRYO REGISTRATIONS ---");
        List<Registration> clientRegistrations = new ArrayList<>();
        // The same probe on the client's kryo, so the output can be compared line by line with the
        // server's list above.
        for (int i = 0; i < 200; i++) {
            Registration reg = kryoClient.getRegistration(i);
            if (reg != null) {
                clientRegistrations.add(reg);
            }
        }
        for (Registration reg : clientRegistrations) {
            System.out.println(reg.getId() + ": " + reg.getType().getName());
        }
    }
}
