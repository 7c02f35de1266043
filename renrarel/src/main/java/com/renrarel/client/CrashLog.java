/*
 * Records client crashes and error output in the logs folder under the app data directory. install
 * sets a default uncaught-exception handler, which writes a crash report with build, system and
 * CrashTrail stage details, and then calls teeErrors. teeErrors redirects System.err so everything
 * printed there also lands in a per-day errors file. The handler flushes that shared errors buffer
 * so the stack trace reaches disk. Both kinds of file are pruned to the newest thirty when the tee
 * is first set up.
 */
package com.renrarel.client;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

public final class CrashLog {

    /**
     * How many files prune keeps for each prefix; the older ones, by modification time, are
     * deleted.
     */
    private static final int KEEP = 30;

    private CrashLog() {}

    /** The "logs" folder under {@link AppDirs#root()}, created if missing. */
    public static File dir() {
        File dir = new File(AppDirs.root(), "logs");
        dir.mkdirs();
        return dir;
    }

    public static void install() {
        // The report is written first, then the error goes to System.err, which after teeErrors
        // also feeds the errors file. The explicit flush below bypasses the Tee's once-per-second
        // limit.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            File report = write(error, "Exceção não tratada na thread \"" + thread.getName() + "\"");
            String location = report != null ? " (salvo em " + report.getAbsolutePath() + ")" : "";
            System.err.println("[CRASH] " + error + location);
            error.printStackTrace();
            BufferedOutputStream errors = errorsFile;
            if (errors != null) {
                try {
                    errors.flush();
                } catch (IOException ignored) {
                    // the console copy is still there
                }
            }
        });
        teeErrors();
    }

    /** Mirrors System.err into a dated errors-yyyyMMdd.txt file (append) while
     *  it keeps writing to the console. Runs only once. */
    public static synchronized void teeErrors() {
        // The flag is set before the try, so repeated calls never wrap System.err twice and a
        // failed open is not retried.
        if (teed) return;
        teed = true;
        try {
            String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
            FileOutputStream file = new FileOutputStream(new File(dir(), "errors-" + day + ".txt"), true);
            BufferedOutputStream buffered = new BufferedOutputStream(file, 16 * 1024);
            errorsFile = buffered;
            PrintStream original = System.err;
            // With autoflush on, every println calls Tee.flush, which flushes the console each
            // time but the file only when a second has passed.
            System.setErr(new PrintStream(new Tee(original, buffered), true, StandardCharsets.UTF_8));
            // The session mark keeps same-day runs apart.
            System.err.println("===== " + new Date() + " | " + header().replace('\n', ' ') + "=====");
            // Pruning happens only here, so it runs at most once per process.
            prune("errors-");
            prune("crash-");
        } catch (IOException | RuntimeException e) {
            // Falls back to the console when the file can't be opened.
            System.err.println("[CRASH] Não deu para abrir o arquivo de erros: " + e.getMessage());
        }
    }

    /** Writes to the console stream and the dated file at once. */
    private static final class Tee extends OutputStream {
        private final OutputStream console;
        private final OutputStream file;
        private long lastFlush;

        Tee(OutputStream console, OutputStream file) {
            this.console = console;
            this.file = file;
        }

        @Override
        public void write(int value) throws IOException {
            console.write(value);
            file.write(value);
        }

        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
            console.write(buffer, offset, length);
            file.write(buffer, offset, length);
        }

        @Override
        public void flush() throws IOException {
            console.flush();
            long now = System.currentTimeMillis();
            // For example, flushes at 0 and 400 ms after a file flush reach only the console; the
            // next one at 1000 ms or later also flushes the file. Meanwhile bytes wait in the 16
            // KB buffer.
            if (now - lastFlush >= 1000) { // file flushed at most once per second
                lastFlush = now;
                file.flush();
            }
        }
    }

    private static boolean teed;
    private static volatile BufferedOutputStream errorsFile;

    /**
     * Returns the written report, or null if building or writing it throws.
     */
    public static File write(Throwable error, String context) {
        try {
            String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
            File file = new File(dir(), "crash-" + stamp + ".txt");
            // Two crashes in the same second produce crash-stamp.txt and then crash-stamp-2.txt,
            // then -3, and so on.
            for (int attempt = 2; file.exists(); attempt++) file = new File(dir(), "crash-" + stamp + "-" + attempt + ".txt");
            StringWriter stack = new StringWriter();
            error.printStackTrace(new PrintWriter(stack));
            String stage = CrashTrail.stage();
            String stageDetail = CrashTrail.detail();
            // The streak plus one counts this run as another crashed opening; a null stage is
            // reported as "inicio".
            String report = "=== CRASH DO CLIENTE: " + new Date() + " ===\n" + header()
                    + "Contexto: " + context + "\n"
                    + "Etapa: " + (stage == null ? "inicio" : stage) + "\n"
                    + (stageDetail != null ? "Detalhe: " + stageDetail + "\n" : "")
                    + "Aberturas seguidas com crash: " + (CrashTrail.streak() + 1) + "\n\n" + stack;
            // Platform line separators on disk.
            Files.write(file.toPath(), report.replace("\n", System.lineSeparator()).getBytes(StandardCharsets.UTF_8));
            return file;
        } catch (IOException | RuntimeException ioFailure) {
            return null; // a failed report must never replace the original crash
        }
    }

    /**
     * Shared by crash reports and the session mark, where teeErrors flattens its newlines into
     * spaces.
     */
    private static String header() {
        return "Build: " + BuildInfo.build() + "\n"
                + "Sistema: " + System.getProperty("os.name") + " " + System.getProperty("os.version")
                + " (" + System.getProperty("os.arch") + ")\n"
                + "Java: " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")\n";
    }

    private static void prune(String prefix) {
        // listFiles gives null when the folder can't be read, which is treated as nothing to
        // prune.
        File[] all = dir().listFiles((parent, name) -> name.startsWith(prefix) && name.endsWith(".txt"));
        if (all == null || all.length <= KEEP) return;
        // Newest first, so every index from KEEP on is older; with 33 files, indices 30 to 32 are
        // deleted.
        Arrays.sort(all, Comparator.comparingLong(File::lastModified).reversed());
        for (int i = KEEP; i < all.length; i++) {
            all[i].delete();
        }
    }
}
