/*
 * Keeps the game jar under the app's files/game directory and refreshes it from the CDN.
 * installBundled copies the jar from assets when the active one is missing, dev-stamped, older or
 * built for other libraries. update reads the manifest, compares its version and library list with
 * the active jar's stamp, then downloads and checks size, SHA-256, Ed25519 signature and the inner
 * stamp before swapping. Both paths write through replace, which stages a .part file. Version and
 * libs come from ravion-build.properties inside each jar, and version 0 means dev. update reads
 * the active jar first, so a missing file ends in OFFLINE.
 */
package com.renrarel.android;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.json.JSONObject;

/**
 * Guarda o pacote do jogo ({@value #PAYLOAD}) e o atualiza a partir do CDN:
 *
 * - verificação: {@code manifest.json} traz versão, sha256 e assinatura
 *   Ed25519 ({@code sig}) do pacote; o pub está no APK ({@code payload-sign.pub});
 * - cache: grava em {@code .part}, trava como read-only e renomeia;
 * - fallback: sem chave pública nenhum pacote baixado é aceito; o pacote de
 *   {@code assets/RavionGame-android.jar} é instalado por {@link #installBundled()}.
 */
final class PayloadStore {

    static final String CDN = "https://cdn.game-dist.example";
    /**
     * Ends with a slash because MANIFEST and PAYLOAD are appended to it directly.
     */
    static final String DIR = "Releases/game/android/";
    static final String APK_URL = CDN + "/Releases/apkdist/RenraRel.apk";
    static final String PAYLOAD = "RavionGame-android.jar";
    static final String MANIFEST = "manifest.json";
    private static final String TAG = "RAVION";

    private final Context ctx;
    private final File dir;
    /**
     * Fixed path of the active jar; replace swaps the file under this name.
     */
    private final File current;

    PayloadStore(Context ctx) {
        // The application context is kept so the store holds no Activity reference.
        this.ctx = ctx.getApplicationContext();
        this.dir = new File(this.ctx.getFilesDir(), "game");
        this.dir.mkdirs();
        this.current = new File(dir, PAYLOAD);
    }

    /** Pacote ativo (baixado pelo update ou o do bundle). */
    File current() {
        return current;
    }

    /** Versão carimbada no pacote ativo; 0 = "dev". */
    String currentBuild() {
        try {
            // A missing or non-numeric version parses as 0 and shows as dev; an unreadable or
            // absent file gives "?".
            long v = version(stampOf(current));
            return v == 0 ? "dev" : String.valueOf(v);
        } catch (IOException | RuntimeException e) {
            return "?";
        }
    }

    /** Lista das bibliotecas que este APK traz ({@code assets/launcher.libs}). */
    String launcherLibs() {
        try (InputStream in = ctx.getAssets().open("launcher.libs")) {
            // Trimmed so a trailing newline can't break the exact equals checks against the libs
            // stamp and the manifest.
            return new String(readAll(in, -1), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            // A missing asset gives "", which matches a stamp or manifest without libs, since both
            // also default to "".
            return "";
        }
    }

    /**
     * Instala o pacote do assets no cache se o ativo nem existe, se o do assets
     * é de dev ou mais novo, ou se as bibliotecas do ativo não batem com as do APK.
     */
    void installBundled() throws IOException {
        Properties bundled;
        try (InputStream in = ctx.getAssets().open(PAYLOAD)) {
            // stamp consumes and closes the stream, so the asset is opened again for the copy
            // below.
            bundled = stamp(in);
        }
        Properties cur = current.isFile() ? stampOf(current) : null;
        long bv = version(bundled);
        // Keeps the active jar only if it exists, the bundled one isn't dev, isn't newer and the
        // libs match. Bundled 12 over active 15 with equal libs: kept. Bundled 12 over active 10:
        // replaced. Bundled 0: always replaced.
        if (cur != null && bv != 0 && bv <= version(cur)
                && launcherLibs().equals(cur.getProperty("libs", ""))) {
            return;
        }
        try (InputStream in = ctx.getAssets().open(PAYLOAD)) {
            replace(in);
        }
        Log.i(TAG, "Pacote do jogo do APK: " + (bv == 0 ? "dev" : bv));
    }

    /**
     * UP_TO_DATE also covers a dev active jar and a missing public key; OFFLINE covers every
     * exception, bad signatures included.
     */
    enum Remote { UP_TO_DATE, UPDATED, NEW_APP_REQUIRED, OFFLINE }

    interface Progress {
        /** {@code total} é -1 quando o servidor não informa o tamanho. */
        void update(long done, long total);
    }

    /**
     * Confere o manifest e baixa o pacote se for mais novo.
     */
    Remote update(Progress progress) {
        try {
            Properties cur = stampOf(current);
            long curVersion = version(cur);
            // A missing stamp or version also counts as dev, so such a jar is never replaced by a
            // download.
            if (curVersion == 0) return Remote.UP_TO_DATE; // pacote de dev, não toca

            // The nc timestamp defeats caches for the manifest; the response is capped at 1 MiB.
            byte[] m = get(CDN + "/" + DIR + MANIFEST + "?nc=" + System.currentTimeMillis(),
                    1 << 20, null);
            JSONObject manifest = new JSONObject(new String(m, StandardCharsets.UTF_8));
            long version = manifest.getLong("version");
            if (version <= curVersion) return Remote.UP_TO_DATE;
            // Bibliotecas mudaram: este APK não consegue rodar o pacote novo.
            String reqLibs = manifest.optString("libs", "");
            // Exact string match; any difference in the library list needs a new APK instead of a
            // download.
            if (!launcherLibs().equals(reqLibs)) {
                Log.i(TAG, "Pacote " + version + " precisa de APK novo (bibliotecas "
                        + reqLibs + ")");
                return Remote.NEW_APP_REQUIRED;
            }

            byte[] pub = publicKey();
            if (pub == null) {
                Log.w(TAG, "Sem payload-sign.pub no APK: pacote baixado não é aceito");
                return Remote.UP_TO_DATE;
            }
            JSONObject entry = manifest.getJSONObject("files").getJSONObject(PAYLOAD);
            String wantSha = entry.getString("sha256");
            String wantSig = entry.optString("sig", "");
            long size = entry.getLong("size");

            // cap is size+1, clamped to keep the int cast in range. With size 1000, a 1001-byte
            // body passes get and fails the length check; larger bodies throw inside get.
            byte[] built = get(CDN + "/" + DIR + PAYLOAD + "?v=" + version,
                    (int) Math.min(Integer.MAX_VALUE - 8, size + 1), progress);
            // hex yields lower case, so equalsIgnoreCase also accepts an upper-case manifest
            // digest.
            if (built.length != size || !wantSha.equalsIgnoreCase(
                    hex(MessageDigest.getInstance("SHA-256").digest(built)))) {
                throw new IOException("pacote baixado não confere com o manifest (tamanho/sha256)");
            }
            // An empty sig is rejected; malformed Base64 throws and ends in OFFLINE.
            if (wantSig.isEmpty() || !verify(pub, built, Base64.decode(wantSig, Base64.DEFAULT))) {
                throw new IOException("assinatura do pacote inválida");
            }
            // O stamp interno tem que bater com o manifest.
            Properties stamp = stamp(new ByteArrayInputStream(built));
            // The jar's own stamp must match the manifest version exactly and the APK's libs, not
            // just the manifest.
            if (version(stamp) != version
                    || !launcherLibs().equals(stamp.getProperty("libs", ""))) {
                throw new IOException("versão/bibliotecas do pacote não batem com o manifest");
            }

            // Runs only after every check passes; failures before this leave the active jar as it
            // was.
            replace(new ByteArrayInputStream(built));
            Log.i(TAG, "Pacote do jogo atualizado: " + curVersion + " -> " + version);
            return Remote.UPDATED;
        } catch (Exception e) {
            Log.w(TAG, "Sem atualização do jogo agora: " + e);
            return Remote.OFFLINE;
        }
    }

    /**
     * Grava em {@code .part}, trava como read-only e renomeia por cima do pacote ativo.
     */
    private void replace(InputStream src) throws IOException {
        File part = new File(dir, PAYLOAD + ".part");
        // Clears a leftover .part from an earlier interrupted write.
        if (part.exists() && !part.delete())
            throw new IOException("não deu para limpar " + part);
        try (OutputStream out = new FileOutputStream(part)) {
            byte[] buf = new byte[64 * 1024];
            for (int n; (n = src.read(buf)) > 0; ) out.write(buf, 0, n);
        }
        // Locked read-only before the rename.
        if (!part.setReadOnly()) throw new IOException("não deu para travar " + part);
        // The old jar is deleted before the rename, so between these steps no active jar exists.
        if (current.exists() && !current.delete())
            throw new IOException("não deu para trocar " + current);
        if (!part.renameTo(current)) throw new IOException("não deu para salvar " + current);
    }

    private static Properties stampOf(File jar) throws IOException {
        try (InputStream in = new FileInputStream(jar)) {
            return stamp(in);
        }
    }

    /**
     * Scans entries until ravion-build.properties; load reads only that entry. A jar without it
     * yields empty Properties, hence version 0.
     */
    private static Properties stamp(InputStream jar) throws IOException {
        Properties props = new Properties();
        try (ZipInputStream zip = new ZipInputStream(jar)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if ("ravion-build.properties".equals(e.getName())) {
                    props.load(zip);
                    break;
                }
            }
        }
        return props;
    }

    private static long version(Properties stamp) {
        try {
            // Missing or non-numeric values become 0, which callers treat as dev.
            return Long.parseLong(stamp.getProperty("version", "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Chave pública Ed25519 (32 bytes crus) do assets/payload-sign.pub. */
    private byte[] publicKey() {
        try (InputStream in = ctx.getAssets().open("payload-sign.pub")) {
            // The whole trimmed text is Base64-decoded; invalid text throws
            // IllegalArgumentException and returns null.
            byte[] pem = Base64.decode(new String(readAll(in, -1), StandardCharsets.UTF_8).trim(),
                    Base64.DEFAULT);
            // Os últimos 32 bytes são a chave crua.
            if (pem.length < 32) return null;
            byte[] raw = new byte[32];
            // Copies the last 32 bytes: a 44-byte decode copies from offset 12.
            System.arraycopy(pem, pem.length - 32, raw, 0, 32);
            return raw;
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    private static boolean verify(byte[] pub, byte[] data, byte[] sig) {
        Ed25519Signer signer = new Ed25519Signer();
        // false puts the signer in verify mode.
        signer.init(false, new Ed25519PublicKeyParameters(pub, 0));
        signer.update(data, 0, data.length);
        return signer.verifySignature(sig);
    }

    private static byte[] get(String url, int cap, Progress progress) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            con.setConnectTimeout(10000);
            con.setReadTimeout(30000);
            con.setUseCaches(false);
            // Identity encoding keeps Content-Length and the cap counting the bytes actually
            // returned.
            con.setRequestProperty("Accept-Encoding", "identity");
            int code = con.getResponseCode();
            if (code / 100 != 2) throw new IOException("HTTP " + code + " em " + url);
            // -1 when the server sends no length; passed through to progress.
            long total = con.getContentLength();
            try (InputStream in = con.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream(
                        total > 0 ? (int) Math.min(total, cap) : 8192);
                byte[] buf = new byte[64 * 1024];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    // Checked after each write, so up to one 64 KiB chunk past cap is read before
                    // throwing.
                    if (out.size() > cap) throw new IOException("resposta grande demais: " + url);
                    // Called once per chunk on the calling thread.
                    if (progress != null) progress.update(out.size(), total);
                }
                return out.toByteArray();
            }
        } finally {
            // Runs on success and on every throw.
            con.disconnect();
        }
    }

    private static byte[] readAll(InputStream in, int cap) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Stops when read returns 0 or -1.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Two lower-case digits per byte: 0x0a becomes "0a", 0xff "ff".
            sb.append(Character.forDigit((b >> 4) & 0xF, 16))
               .append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }
}
