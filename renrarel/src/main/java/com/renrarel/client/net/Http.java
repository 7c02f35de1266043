/*
 * Performs blocking HTTP requests over HttpURLConnection and follows redirects itself, so each
 * hop's scheme and host can be checked. send reads the whole response through readAll, which
 * applies a byte cap and a wall-clock deadline. download streams a GET body into the caller's
 * stream under the same deadline. Both loop over the target URI and open one connection per hop,
 * always disconnected in finally.
 */
package com.renrarel.client.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cliente HTTP sobre {@link HttpURLConnection}: redirects seguidos à mão
 * (https→http nunca) e um deadline de relógio conferido durante a leitura
 * do corpo, já que o read timeout não limita o tempo total.
 */
public final class Http {
    private Http() {}

    /** Resposta completa. */
    public static final class Response {
        public final int status;
        /**
         * When send was given a cap, this holds at most maxBytes + 1 bytes, and a length above the
         * cap marks a truncated body.
         */
        public final byte[] body;

        Response(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }

        public String text() {
            // Always decodes as UTF-8, whatever charset the response declares.
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    private static final int MAX_REDIRECTS = 5;

    /**
     * @param callTimeout deadline de relógio, contado do início da chamada e
     *        conferido na leitura do corpo (0 = sem deadline); vencido, IOException.
     * @param maxBytes    teto do corpo lido (0 = sem teto); estourou, o corpo
     *        volta cortado em maxBytes + 1 bytes.
     */
    public static Response send(String method, String url, Map<String, String> headers,
                                byte[] body, int connectTimeout, int readTimeout,
                                long callTimeout, int maxBytes) throws IOException {
        // Long.MAX_VALUE means the deadline check never fires. The clock starts here, so
        // connecting and following redirects use up the same budget.
        long deadline = callTimeout > 0 ? System.currentTimeMillis() + callTimeout : Long.MAX_VALUE;
        URI target = URI.create(url);
        Map<String, String> reqHeaders = new LinkedHashMap<>();
        // Copied so that redirects can remove Content-Type and Authorization without changing the
        // caller's map.
        if (headers != null) reqHeaders.putAll(headers);
        byte[] reqBody = body;
        String reqMethod = method;
        int redirects = 0;
        for (;;) {
            String scheme = target.getScheme() == null ? "" : target.getScheme().toLowerCase();
            if (!scheme.equals("https") && !scheme.equals("http")) {
                throw new IOException("endereço não é http(s): " + target);
            }
            HttpURLConnection c = (HttpURLConnection) target.toURL().openConnection();
            try {
                c.setInstanceFollowRedirects(false);
                c.setUseCaches(false);
                c.setConnectTimeout(connectTimeout);
                c.setReadTimeout(readTimeout);
                c.setRequestMethod(reqMethod);
                // Sem compressão: o corpo é lido e limitado tal como chega.
                c.setRequestProperty("Accept-Encoding", "identity");
                for (Map.Entry<String, String> h : reqHeaders.entrySet()) {
                    c.setRequestProperty(h.getKey(), h.getValue());
                }
                if (reqBody != null) {
                    c.setDoOutput(true);
                    try (OutputStream out = c.getOutputStream()) {
                        out.write(reqBody);
                    }
                }
                int code = c.getResponseCode();
                // Redirects seguidos à mão: upgrade http→https segue livre;
                // o contrário nunca. 303, e 301/302 depois de POST, viram GET
                // sem corpo; os demais preservam método e corpo.
                String location = (code >= 300 && code < 400 && code != 304)
                        ? c.getHeaderField("Location") : null;
                // Once five hops have been followed, the next 3xx is returned as the response.
                if (location != null && redirects < MAX_REDIRECTS) {
                    URI next = target.resolve(location.trim());
                    if (scheme.equals("https") && !"https".equalsIgnoreCase(next.getScheme())) {
                        // Downgrade de https: não segue; devolve a própria resposta 3xx.
                    } else {
                        if (code == 303 || ((code == 301 || code == 302)
                                && "POST".equals(reqMethod))) {
                            reqMethod = "GET";
                            reqBody = null;
                            reqHeaders.remove("Content-Type");
                        }
                        // Nunca entregue credenciais a outro host.
                        if (next.getHost() == null
                                || !next.getHost().equalsIgnoreCase(target.getHost())) {
                            reqHeaders.remove("Authorization");
                        }
                        target = next;
                        redirects++;
                        // The finally block runs on continue too, so this hop's connection is
                        // disconnected before the next one opens.
                        continue;
                    }
                }
                InputStream in;
                // For codes below 400, getInputStream can still throw. The error stream, which may
                // be null, is read instead, and readAll turns null into an empty body.
                try {
                    in = code >= 400 ? c.getErrorStream() : c.getInputStream();
                } catch (IOException e) {
                    in = c.getErrorStream();
                }
                // getContentLength returns -1 when the length is unknown, and readAll then starts
                // with an 8192-byte buffer.
                return new Response(code, readAll(in, c.getContentLength(), deadline, maxBytes, target));
            } finally {
                c.disconnect();
            }
        }
    }

    /** POST JSON curto: sem deadline, corpo da resposta limitado a 1 MiB. */
    public static Response postJson(String url, String json,
                                    int connectTimeout, int readTimeout) throws IOException {
        Map<String, String> h = new LinkedHashMap<>();
        h.put("Content-Type", "application/json");
        // 1 << 20 is 1,048,576 bytes. With callTimeout 0, only the connect and read timeouts limit
        // the call.
        return send("POST", url, h, json.getBytes(StandardCharsets.UTF_8),
                connectTimeout, readTimeout, 0, 1 << 20);
    }

    /**
     * Baixa url para out em fluxo, sem guardar o corpo inteiro. O deadline
     * é contado do início da chamada e conferido a cada bloco gravado.
     * Redirects vêm à mão, como no send — HTTPS→HTTP nunca é seguido.
     *
     * @return status final da resposta
     */
    public static int download(String url, OutputStream out, int connectTimeout,
                               int readTimeout, long callTimeout) throws IOException {
        long deadline = callTimeout > 0 ? System.currentTimeMillis() + callTimeout : Long.MAX_VALUE;
        URI target = URI.create(url);
        int redirects = 0;
        for (;;) {
            String scheme = target.getScheme() == null ? "" : target.getScheme().toLowerCase();
            if (!scheme.equals("https") && !scheme.equals("http")) {
                throw new IOException("endereço não é http(s): " + target);
            }
            HttpURLConnection c = (HttpURLConnection) target.toURL().openConnection();
            try {
                c.setInstanceFollowRedirects(false);
                c.setUseCaches(false);
                c.setConnectTimeout(connectTimeout);
                c.setReadTimeout(readTimeout);
                c.setRequestMethod("GET");
                c.setRequestProperty("Accept-Encoding", "identity");
                int code = c.getResponseCode();
                String location = (code >= 300 && code < 400 && code != 304)
                        ? c.getHeaderField("Location") : null;
                if (location != null && redirects < MAX_REDIRECTS) {
                    URI next = target.resolve(location.trim());
                    // This follows the same rule as send: from http any hop is followed, and from
                    // https only a hop to another https URI.
                    if (!scheme.equals("https") || "https".equalsIgnoreCase(next.getScheme())) {
                        target = next;
                        redirects++;
                        continue;
                    }
                }
                // A refused downgrade or a sixth 3xx arrives here and becomes an IOException, as
                // do 4xx and 5xx.
                if (code / 100 != 2) {
                    throw new IOException("HTTP " + code + " em " + url);
                }
                try (InputStream in = c.getInputStream()) {
                    byte[] scratch = new byte[65536];
                    int n;
                    while ((n = in.read(scratch)) > 0) {
                        out.write(scratch, 0, n);
                        // The check comes after each write, so on a timeout, out already holds the
                        // bytes read so far. out is never closed here.
                        if (System.currentTimeMillis() > deadline) {
                            throw new IOException("timeout em " + target);
                        }
                    }
                }
                return code;
            } finally {
                c.disconnect();
            }
        }
    }

    private static byte[] readAll(InputStream in, int length, long deadline, int maxBytes,
                                  URI target) throws IOException {
        if (in == null) return new byte[0];
        try (InputStream src = in) {
            int hint = length > 0 ? length : 8192;
            // When a cap is set, the starting buffer is no larger than the cap plus one, so a
            // large Content-Length cannot force a large allocation.
            if (maxBytes > 0) hint = Math.min(hint, maxBytes + 1);
            ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.max(32, hint));
            byte[] chunk = new byte[65536];
            int n;
            // Each read asks only for what still fits under maxBytes + 1. With maxBytes 10 and 8
            // bytes held, it asks for at most 3, so the result stops at 11 bytes.
            while ((n = src.read(chunk, 0, maxBytes > 0
                    ? Math.min(chunk.length, maxBytes + 1 - buf.size()) : chunk.length)) > 0) {
                buf.write(chunk, 0, n);
                if (maxBytes > 0 && buf.size() > maxBytes) {
                    // Passou do teto: devolve o que já foi lido.
                    return buf.toByteArray();
                }
                // The deadline is checked between reads. A single blocked read is limited by
                // readTimeout, not by the deadline.
                if (System.currentTimeMillis() > deadline) {
                    throw new IOException("timeout em " + target);
                }
            }
            return buf.toByteArray();
        }
    }
}
