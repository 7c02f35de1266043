package com.renrarel.client;

import com.renrarel.client.i18n.T;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JOptionPane;

/**
 * Garante UMA única janela do Ravion Online. Uma 2ª abertura avisa a 1ª, que traz
 * a janela existente à frente — e a 2ª encerra.
 *
 * <p>Funciona por um {@link FileLock} exclusivo em {@code client.lock}. Quando a 1ª
 * fecha, o lock some e a próxima abertura volta a valer.</p>
 *
 * <p>Para trazer a janela à frente, a 1ª abre um servidor TCP no loopback e grava a
 * porta em {@code client.port}; a 2ª se conecta, manda {@value #HELLO} e a 1ª
 * restaura e foca a janela, respondendo '1'. Sem resposta, a 2ª mostra um aviso.</p>
 *
 * <p>{@code -Dravion.multiInstance=true} desliga o guarda (abre sem checar).</p>
 */
public final class SingleInstance {

	private static final String HELLO = "RAVION-FOCUS";

	private static FileChannel channel;
	private static FileLock lock;

	/** Foca a janela desta instância (null enquanto não definido). */
	private static volatile Runnable onFocus;

	private SingleInstance() {}

	/**
	 * @return false se já há outra instância (quem chama deve SAIR). true quando não
	 *         dá nem pra checar: a abertura segue assim mesmo.
	 */
	public static boolean acquire() {
		// Boolean.getBoolean is true only when the property equals "true", ignoring case.
		if (Boolean.getBoolean("ravion.multiInstance")) {
			System.out.println("[INSTÂNCIA] -Dravion.multiInstance=true: abrindo sem checar outra janela.");
			return true;
		}
		File dir = new File(System.getProperty("user.home"), ".ravion");
		File lockFile = new File(dir, "client.lock");
		File portFile = new File(dir, "client.port");
		try {
			dir.mkdirs();
			channel = new RandomAccessFile(lockFile, "rw").getChannel();
			// tryLock returns null when another process holds the lock. Any exception here lets
			// the launch go on unguarded.
			lock = channel.tryLock();
		} catch (Exception e) {
			System.err.println("[INSTÂNCIA] Não deu para checar outra janela (" + e
					+ "); abrindo assim mesmo.");
			return true;
		}
		if (lock == null) {
			// The channel is closed so this exiting process does not keep the lock file open.
			closeQuietly(); // sem trava aqui: só fecha o canal
			if (askToFocus(portFile))
				System.out.println("[INSTÂNCIA] O Ravion Online já está aberto: trouxe a janela existente para a frente.");
			else {
				System.out.println("[INSTÂNCIA] O Ravion Online já está aberto (a janela não respondeu).");
				showAlreadyOpen(); // a outra janela não focou: a mensagem ainda avisa
			}
			return false;
		}
		// Only the process holding the lock writes client.port. A port left in the file by an
		// earlier run makes the connect fail, and the warning is shown.
		listen(portFile);
		// Libera a trava ao sair.
		Runtime.getRuntime().addShutdownHook(new Thread(SingleInstance::closeQuietly, "ravion-instance-release"));
		return true; // única instância
	}

	public static void setOnFocus(Runnable action) { onFocus = action; }

	/** Abre o canal de foco (porta efêmera de loopback, anunciada em client.port). */
	private static void listen(File portFile) {
		try {
			// Port 0 picks a free port. The socket is bound to loopback only, with a backlog of 4.
			ServerSocket server = new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
			Files.writeString(portFile.toPath(), Integer.toString(server.getLocalPort()));
			Thread t = new Thread(() -> {
				while (!server.isClosed()) {
					try (Socket sock = server.accept()) {
						// A client that never sends the hello times out after 2 s, so the accept
						// loop moves on.
						sock.setSoTimeout(2000);
						byte[] b = new byte[HELLO.length()];
						if (sock.getInputStream().readNBytes(b, 0, b.length) == b.length
								&& HELLO.equals(new String(b, StandardCharsets.US_ASCII))) {
							// '1' is written whenever the hello matched, whether or not a callback
							// was set.
							Runnable r = onFocus;
							if (r != null) r.run();
							sock.getOutputStream().write('1'); // 1 = foquei a janela
						}
					} catch (Exception ignored) {}
				}
			}, "ravion-single-instance");
			// As a daemon, this thread does not keep the JVM alive after the game exits.
			t.setDaemon(true);
			t.start();
		} catch (Exception e) {
			System.err.println("[INSTÂNCIA] Aviso: sem o canal de foco (" + e + ").");
		}
	}

	/** Pede à 1ª instância que foque a janela. @return true se ela respondeu '1' */
	private static boolean askToFocus(File portFile) {
		try {
			int port = Integer.parseInt(Files.readString(portFile.toPath()).trim());
			try (Socket sock = new Socket()) {
				// The connect times out after 1.5 s and the reply after 2 s, so a hung first
				// instance delays exit by at most a few seconds.
				sock.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 1500);
				sock.setSoTimeout(2000);
				OutputStream out = sock.getOutputStream();
				out.write(HELLO.getBytes(StandardCharsets.US_ASCII));
				out.flush();
				// End of stream (-1) or any other byte counts as no answer.
				return sock.getInputStream().read() == '1'; // só o '1' conta como foco
			}
		} catch (Exception e) {
			return false; // sem porta ou sem resposta
		}
	}

	/** Mostra o aviso de que o jogo já está aberto. */
	private static void showAlreadyOpen() {
		try {
			T.init(null);
			// Throwable is caught so a headless or broken GUI still lets the process exit.
			JOptionPane.showMessageDialog(null, T.t("misc.already_open"), "Ravion Online",
					JOptionPane.INFORMATION_MESSAGE);
		} catch (Throwable ignored) {} // GUI indisponível: só sai em silêncio
	}

	private static void closeQuietly() {
		try { if (lock != null) lock.release(); } catch (Exception ignored) {}
		try { if (channel != null) channel.close(); } catch (Exception ignored) {}
	}
}
