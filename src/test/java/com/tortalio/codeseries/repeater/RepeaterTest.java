/*
 * Tests the repeater end to end by running it in its own JVM, the way a user would. Each test
 * writes dump files into a temporary folder, which a local HTTP server child process serves. It
 * then starts the repeater with a generated repeater.properties, waits for the download message in
 * its log, and reads the dump back over a socket on the repeater port. startDumpServer must run
 * first, since it picks the ports and the folder that later helpers read. Every child process is
 * killed after each test.
 */
package com.tortalio.codeseries.repeater;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Runs Repeater.main in a child JVM against the stand-in dump server in stubs/, as a user does.
 */
public class RepeaterTest {
    /**
     * Uses the same Java runtime as the test itself, so both child processes run on that runtime.
     */
    private static final String JAVA = System.getProperty("java.home") + "/bin/java";
    /**
     * Is 40 characters long; badArgumentsEndWithError drops the first one to get a 39-character
     * token that must be rejected.
     */
    private static final String TOKEN = "0123456789abcdef0123456789abcdef01234567";
    private static final byte[] DUMP = "TICK 1\nTICK 2\nGAME OVER\n".getBytes(StandardCharsets.UTF_8);

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    /**
     * Holds every child process started by start, so stopChildren can kill them all.
     */
    private final List<Process> children = new ArrayList<>();
    private File dumps;
    /**
     * Is replaced on each startRepeater call, so readOutput always reads the most recent
     * repeater's combined stdout and stderr.
     */
    private File output;
    private int serverPort;
    private int repeaterPort;

    @Before
    public void startDumpServer() throws Exception {
        dumps = temporaryFolder.newFolder();
        serverPort = freePort();
        repeaterPort = freePort();
        // The relative path resolves against the working directory, so the tests must run from the
        // project root.
        start(temporaryFolder.newFile(), Arrays.asList(
                JAVA, "stubs/DumpServer.java", String.valueOf(serverPort), dumps.getPath()));
        // Retries 300 times at 100 ms, about 30 s, until a connection succeeds, which means the
        // server is listening; then the last failure is rethrown.
        for (int attempt = 0; ; attempt++) {
            try (Socket ignored = new Socket(InetAddress.getLoopbackAddress(), serverPort)) {
                return;
            } catch (IOException e) {
                if (attempt == 300)
                    throw e;
                Thread.sleep(100);
            }
        }
    }

    @After
    public void stopChildren() {
        // Forcibly kills the server and every repeater, so nothing from this test keeps running
        // into the next one.
        for (Process child : children)
            child.destroyForcibly();
    }

    @Test
    public void tokenArgumentServesWholeDumpToEachConnection() throws Exception {
        ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gzipOutputStream = new GZIPOutputStream(gzipped)) {
            gzipOutputStream.write(DUMP);
        }
        // The server answers a request for dump/TOKEN with this .gz file and Content-Encoding
        // gzip, yet the test expects the uncompressed bytes back.
        writeDump("dump/" + TOKEN + ".gz", gzipped.toByteArray());
        startRepeater(url("dump"), TOKEN);
        assertArrayEquals(DUMP, receiveDump());
        // A second connection must again get the whole dump, not an empty or partial stream.
        assertArrayEquals(DUMP, receiveDump());
    }

    @Test
    public void noArgumentAsksAgainUntilTheTokenIsGood() throws Exception {
        writeDump("dump/" + TOKEN, DUMP);
        Process repeater = startRepeater(url("dump"));
        // Closing the stream sends end-of-input after both lines: first a bad token, then the good
        // one.
        try (OutputStream input = repeater.getOutputStream()) {
            input.write(("not-a-token\n" + TOKEN + "\n").getBytes(StandardCharsets.UTF_8));
        }
        assertArrayEquals(DUMP, receiveDump());
        assertTrue(readOutput().contains("Try again"));
    }

    @Test
    public void verificationTokenReadsVerificationPatternWithoutPrefix() throws Exception {
        // The file sits under the verification folder named by TOKEN without the v_ prefix; the
        // dump folder has no file for it.
        writeDump("verification-dump/" + TOKEN, DUMP);
        startRepeater(url("dump"), "v_" + TOKEN);
        assertArrayEquals(DUMP, receiveDump());
    }

    @Test
    public void nextPatternIsTriedAfterNotFound() throws Exception {
        writeDump("dump/" + TOKEN, DUMP);
        // Patterns are separated by ";"; the first one gets a 404, so the dump must come from the
        // second.
        startRepeater(url("missing") + ";" + url("dump"), TOKEN);
        assertArrayEquals(DUMP, receiveDump());
    }

    @Test
    public void zipEncodedDumpArrivesWhole() throws Exception {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (ZipOutputStream zipOutputStream = new ZipOutputStream(zipped)) {
            zipOutputStream.putNextEntry(new ZipEntry("dump"));
            zipOutputStream.write(DUMP);
        }
        writeDump("dump/" + TOKEN + ".zip", zipped.toByteArray());
        startRepeater(url("dump"), TOKEN);
        assertArrayEquals(DUMP, receiveDump());
    }

    @Test
    public void missingDumpUnderEveryPatternEndsWithError() throws Exception {
        assertTrue(runToFailure(url("missing") + ";" + url("dump"), TOKEN)
                .contains("ERROR: Can't find dump by '" + TOKEN + "'."));
    }

    @Test
    public void badArgumentsEndWithError() throws Exception {
        assertTrue(runToFailure(url("dump"), TOKEN, TOKEN)
                .contains("ERROR: Expected no more than one parameter <participant-token>"));
        assertTrue(runToFailure(url("dump"), TOKEN.substring(1))
                .contains("ERROR: Given token doesn't look like <participant-id>"));
    }

    private String url(String folder) {
        return "http://localhost:" + serverPort + "/" + folder + "/{0}";
    }

    private void writeDump(String path, byte[] bytes) throws IOException {
        File file = new File(dumps, path);
        // mkdirs returns false if the folder already exists, so each test writes at most one file
        // per folder.
        assertTrue(file.getParentFile().mkdirs());
        Files.write(file.toPath(), bytes);
    }

    private Process startRepeater(String dumpUrlPattern, String... args) throws IOException {
        // Uses a fresh folder per launch and puts it ahead of target/classes, so this properties
        // file is found first.
        File classpath = temporaryFolder.newFolder();
        Properties properties = new Properties();
        properties.setProperty("repeater.port", String.valueOf(repeaterPort));
        properties.setProperty("repeater.dump-url-pattern", dumpUrlPattern);
        properties.setProperty("repeater.verification-url-pattern", url("verification-dump"));
        try (OutputStream outputStream =
                     new FileOutputStream(new File(classpath, "repeater.properties"))) {
            properties.store(outputStream, null);
        }
        List<String> command = new ArrayList<>(Arrays.asList(JAVA, "-cp",
                classpath + File.pathSeparator + "target/classes", Repeater.class.getName()));
        command.addAll(Arrays.asList(args));
        output = temporaryFolder.newFile();
        return start(output, command);
    }

    private String runToFailure(String dumpUrlPattern, String... args) throws Exception {
        Process repeater = startRepeater(dumpUrlPattern, args);
        assertTrue(repeater.waitFor(60, TimeUnit.SECONDS));
        // Shows the repeater log as the failure message if the exit code isn't 1.
        assertEquals(readOutput(), 1, repeater.exitValue());
        return readOutput();
    }

    private byte[] receiveDump() throws Exception {
        // Polls the log every 100 ms, up to about 30 s, because the repeater only serves once the
        // dump has been downloaded.
        for (int attempt = 0; !readOutput().contains("Dump has been downloaded"); attempt++) {
            if (attempt == 300)
                fail("No dump was downloaded:\n" + readOutput());
            Thread.sleep(100);
        }
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), repeaterPort)) {
            socket.setSoTimeout(30000);
            // Half-closes the socket to send nothing, then reads until the repeater closes its
            // side; the timeout stops a stalled read after 30 s.
            socket.shutdownOutput();
            InputStream inputStream = socket.getInputStream();
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            byte[] chunk = new byte[65536];
            for (int count; (count = inputStream.read(chunk)) != -1; )
                received.write(chunk, 0, count);
            return received.toByteArray();
        }
    }

    private String readOutput() throws IOException {
        return new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
    }

    private Process start(File log, List<String> command) throws IOException {
        // Merges stderr into the log, so ERROR messages show up in readOutput.
        Process child = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        children.add(child);
        return child;
    }

    private static int freePort() throws IOException {
        // Port 0 lets the OS pick a free port; the socket is closed before returning, so a child
        // process can bind that port.
        try (ServerSocket serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return serverSocket.getLocalPort();
        }
    }
}
