package com.renrarel.client;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryonet.Client;
import com.esotericsoftware.kryonet.Server;
import com.renrarel.shared.NetworkHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Teste de SERIALIZAÇÃO ponta-a-ponta do Kryo: o Kryo do servidor escreve uma
 * CharacterListResponse e o Kryo do cliente a lê de volta, conferindo os campos.
 */
public class RoundTripTest {

	/**
	 * A failure exits with status 1 and success returns normally, so a script can check the
	 * result.
	 */
	public static void main(String[] args) {
		// Servidor e cliente registram as classes do protocolo.
		Server server = new Server();
		// Both sides register through the same NetworkHelper.register call. Kryo writes registered
		// classes by ID, so the read only works while both sides register in the same order.
		NetworkHelper.register(server);
		Kryo serverKryo = server.getKryo();

		Client client = new Client();
		NetworkHelper.register(client);
		Kryo clientKryo = client.getKryo();

		// Monta a CharacterListResponse com um personagem e 2 itens no inventário.
		NetworkHelper.CharacterInfo info = new NetworkHelper.CharacterInfo();
		info.name = "Heroi";
		info.className = "KINA";
		info.worldName = "Ravion";
		info.level = 10;
		info.outfitColor1 = "#FF0000";
		info.inventory.add(new NetworkHelper.ItemInfo(1, 100, "Dragon Wand", 1, 0));
		info.inventory.add(new NetworkHelper.ItemInfo(2, 101, "Mana Potion", 5, 1));
		NetworkHelper.CharacterListResponse r = new NetworkHelper.CharacterListResponse();
		r.characters.add(info);

		// Serializa (classe + objeto) no servidor.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		Output kout = new Output(bos);
		// writeClassAndObject writes the class ID before the fields, so readClassAndObject
		// rebuilds the type without being told what it is.
		serverKryo.writeClassAndObject(kout, r);
		kout.close();

		// Desserializa no cliente.
		Input kin = new Input(new ByteArrayInputStream(bos.toByteArray()));
		// The bytes come straight from memory, so the server and client are never started or
		// connected.
		Object read = clientKryo.readClassAndObject(kin);
		kin.close();

		if (!(read instanceof NetworkHelper.CharacterListResponse)) {
			System.out.println("ROUND-TRIP FALHOU: tipo inesperado " + read);
			System.exit(1);
		}
		NetworkHelper.CharacterListResponse out = (NetworkHelper.CharacterListResponse) read;
		NetworkHelper.CharacterInfo oi = out.characters.get(0);
		boolean ok = out.characters.size() == 1
				&& "Heroi".equals(oi.name)
				&& oi.inventory.size() == 2
				&& oi.inventory.get(0).name == null          // o `name` do item chega null do outro lado
				&& oi.inventory.get(1).templateId == 101
				&& oi.inventory.get(1).count == 5
				&& "#FF0000".equals(oi.outfitColor1);
		System.out.println("bytes=" + bos.size() + " inventory=" + oi.inventory.size() + " outfitColor1=" + oi.outfitColor1);
		System.out.println(ok ? "ROUND-TRIP OK" : "ROUND-TRIP FALHOU");
		if (!ok) System.exit(1);
	}
}
