/*
 * Downloads one binary dump over HTTP and then serves the same bytes to every TCP client that
 * connects. main builds a Repeater, which takes the token from the arguments or the console and
 * reads the port and URL patterns from the repeater.properties resource. It then calls
 * downloadDump, which fills dumpBytes, and finally run, which accepts connections and hands each
 * one to its own SocketRunnable thread. downloadDump must finish before run, because every
 * connection thread writes the shared dumpBytes field and nothing assigns it afterwards.
 */
package com.tortalio.codeseries.repeater;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Scanner;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

public class Repeater {
    /**
     * Matches an optional "v_" prefix, then exactly 40 lowercase hex characters, then an optional
     * "_" with one or two digits. For example "v_" followed by 40 hex characters and "_7" matches,
     * while uppercase hex does not.
     */
    private static final Pattern TOKEN_PATTERN = Pattern.compile("(v_)?[0-9a-f]{40}(_\\d{1,2})?");

    private static final Properties properties = new Properties();

    /**
     * One hour in milliseconds. It is used both as the accept timeout and as each client's read
     * timeout, so an hour with no new connection makes accept throw and ends the program.
     */
    private static final int SO_TIMEOUT = 3600 * 1000;
    /**
     * 16 MiB requested for the socket buffers; the operating system may grant a different size.
     */
    private static final int BUFFER_SIZE = 16 * 1024 * 1024;

    private final Scanner inputScanner = new Scanner(System.in);
    private final ServerSocket serverSocket;
    private final String token;
    private final String urlPatterns;

    /**
     * Set once by downloadDump and only read by the connection threads afterwards.
     */
    private byte[] dumpBytes;

    static {
        try {
            // An IOException here fails class initialisation, so no Repeater can be created
            // without this resource.
            properties.load(Repeater.class.getResourceAsStream("/repeater.properties"));
        } catch (IOException e) {
            throw new RuntimeException("Can't load /repeater.properties", e);
        }
    }

    public Repeater(String[] args) throws IOException {
        if (args.length > 1) {
            throw new IllegalArgumentException(
                    "Expected no more than one parameter <participant-token>");
        }

        String fullToken;
        if (args.length == 0) {
            fullToken = readToken();
        } else {
            fullToken = args[0];
            if (fullToken == null || !TOKEN_PATTERN.matcher(fullToken).matches()) {
                throw new IllegalArgumentException(
                        "Given token doesn't look like <participant-id>");
            }
        }

        // The "v_" prefix only chooses the verification pattern list below and is removed before
        // substitution. A "_NN" suffix stays part of the token.
        this.token = fullToken.startsWith("v_") ? fullToken.substring("v_".length()) : fullToken;

        // Integer.parseInt throws NumberFormatException when the property is absent or not
        // numeric.
        int port = Integer.parseInt(properties.getProperty("repeater.port"));
        if (port < 5 || port > 65536)
            throw new IllegalArgumentException("Choose the valid port");

        urlPatterns = properties.getProperty(
                fullToken.startsWith("v_") ?
                        "repeater.verification-url-pattern" : "repeater.dump-url-pattern");
        // The "{0}" check applies to the whole ';'-separated list, not to each pattern.
        if (urlPatterns == null || !urlPatterns.contains("{0}"))
            throw new IllegalArgumentException("Choose the valid URL pattern");

        try {
            serverSocket = new ServerSocket(port);
            serverSocket.setReceiveBufferSize(BUFFER_SIZE);
            serverSocket.setSoTimeout(SO_TIMEOUT);
        } catch (IOException e) {
            throw new IOException("Can't start the server [port=" + port + ']', e);
        }

        info("Repeater has been started [token=" + token + ']');
    }

    private void downloadDump() throws IOException {
        // Patterns are tried in order and the first successful download returns. A
        // FileNotFoundException, which HttpURLConnection raises for a missing resource, moves on
        // to the next pattern. Any other IOException aborts at once. For example, if the first
        // pattern gives 404 and the second gives 200, the dump comes from the second.
        String[] urlPatternItems = this.urlPatterns.split(";");
        int fileNotFoundExceptionCount = 0;

        for (String urlPattern : urlPatternItems) {
            // MessageFormat replaces {0} with the token and treats apostrophes in the pattern as
            // quote characters.
            String urlAsString = MessageFormat.format(urlPattern, token);
            URL url;
            try {
                url = new URL(urlAsString);
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException("Invalid URL '" + urlAsString + '\'', e);
            }

            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            // HttpURLConnection does not decompress responses itself, so the Content-Encoding
            // header is checked and decoded by hand below.
            urlConnection.addRequestProperty("Accept-Encoding", "gzip");

            try {
                InputStream inputStream = urlConnection.getInputStream();
                byte[] rawDumpBytes = readStream(inputStream);

                String contentEncoding = urlConnection.getHeaderField("Content-Encoding");
                if (contentEncoding == null || contentEncoding.trim().isEmpty()) {
                    dumpBytes = rawDumpBytes;
                } else if ("gzip".equalsIgnoreCase(contentEncoding.trim())) {
                    GZIPInputStream gzipInputStream =
                            new GZIPInputStream(new ByteArrayInputStream(rawDumpBytes));
                    this.dumpBytes = readStream(gzipInputStream);
                    gzipInputStream.close();
                } else if ("zip".equalsIgnoreCase(contentEncoding.trim())) {
                    ZipInputStream zipInputStream =
                            new ZipInputStream(new ByteArrayInputStream(rawDumpBytes));
                    // Only the first entry of a zip body is read; readStream stops at the end of
                    // that entry.
                    zipInputStream.getNextEntry();
                    this.dumpBytes = readStream(zipInputStream);
                    zipInputStream.close();
                } else {
                    throw new IOException("Unsupported Content-Encoding '" + contentEncoding + '\'');
                }

                info("Dump has been downloaded [bytes=" + dumpBytes.length + ']');
                return;
            } catch (FileNotFoundException e) {
                fileNotFoundExceptionCount++;
            }
        }
        
        // The loop ends without returning only when every pattern threw FileNotFoundException, so
        // this rethrows with the token for the message.
        if (fileNotFoundExceptionCount == urlPatternItems.length)
            throw new FileNotFoundException("Can't find dump by '" + token + "'.");
    }

    /**
     * Reads until read returns -1 and returns every byte in order. The stream is closed in all
     * cases, and a failure to close is ignored.
     */
    private static byte[] readStream(InputStream inputStream) throws IOException {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] chunk = new byte[65536];
            int readCount;
            do {
                readCount = inputStream.read(chunk);
                if (readCount == -1)
                    break;
                if (readCount > 0)
                    byteArrayOutputStream.write(chunk, 0, readCount);
            } while (true);
            return byteArrayOutputStream.toByteArray();
        } finally {
            try {
                inputStream.close();
            } catch (IOException ignored) {
            }
        }
    }

    public void run() throws IOException {
        // The server socket is closed only by close(), which main calls after run, so this loop in
        // practice ends through an exception from accept, such as the one-hour timeout.
        while (!serverSocket.isClosed()) {
            Socket socket = serverSocket.accept();
            socket.setReceiveBufferSize(BUFFER_SIZE);
            socket.setSendBufferSize(BUFFER_SIZE);
            socket.setSoTimeout(SO_TIMEOUT);
            socket.setTcpNoDelay(true);

            info("Connection from '" + socket.getRemoteSocketAddress() + ']');

            // Each connection gets an unbounded new thread, and all of them share dumpBytes.
            new Thread(new SocketRunnable(socket)).start();
        }
    }

    private class SocketRunnable implements Runnable {
        private final Socket socket;

        private SocketRunnable(Socket socket) {
            this.socket = socket;
        }

        /**
         * Sends the whole dump once, then keeps the connection open until the client closes it,
         * the read times out or an error occurs, and then releases the socket.
         */
        public void run() {
            InputStream inputStream = null;
            OutputStream outputStream = null;

            try {
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();

                outputStream.write(dumpBytes);
                outputStream.flush();
            } catch (IOException e) {
                info("ERROR: Unable to write to the socket [" + socket.getRemoteSocketAddress() +
                        "]: " + e.getMessage());
                shutdown(socket, inputStream, outputStream);
                return;
            } finally {
                // Runs on both the success and the failure path, so this line is printed even when
                // the write failed.
                info("Competed to process the socket [" + socket.getRemoteSocketAddress() + ']');
            }

            byte[] chunk = new byte[65536];

            try {
                // Reads and discards whatever the client sends. The value -1 at end of stream ends
                // the loop; a timeout or reset ends it through the ignored exception.
                while (inputStream.read(chunk) >= 0) {
                }
            } catch (IOException ignored) {
            }

            shutdown(socket, inputStream, outputStream);
        }

        /**
         * Each close is guarded separately so one failure does not skip the rest. Streams that are
         * still null when getInputStream failed throw NullPointerException, which is caught here.
         */
        private void shutdown(Socket socket, InputStream inputStream, OutputStream outputStream) {
            try {
                inputStream.close();
            } catch (Exception ignored) {
            }
            try {
                outputStream.close();
            } catch (Exception ignored) {
            }
            try {
                socket.close();
            } catch (Exception ignored) {
            }

            info("Socket `" + socket.getRemoteSocketAddress() + "` has been closed.");
        }
    }

    private String readToken() {
        System.out.print("Please, enter the participant's token: ");
        // Asks again until a token matches. If input ends first, it fails.
        while (inputScanner.hasNext()) {
            String token = inputScanner.next();
            if (token != null && TOKEN_PATTERN.matcher(token).matches())
                return token;

            System.out.println("ERROR: Given token doesn't look like <participant-id>");
            System.out.println("Try again");
        }
        throw new IllegalArgumentException("Input has ended before a valid token was entered");
    }

    private void close() {
        // Closing the Scanner also closes System.in, its source.
        inputScanner.close();
        try {
            serverSocket.close();
        } catch (IOException e) {
            // ignore
        }
    }

    private static void info(String message) {
        // Date.toString prints the time in the JVM's default time zone.
        System.out.println("[" + new Date() + "]: " + message);
    }

    public static void main(String[] args) {
        System.out.println("Repeater Tool for Russian AI Cup");
        System.out.println("By Russian AI Cup Team");
        System.out.println();

        Repeater repeater = null;

        try {
            repeater = new Repeater(args);
            repeater.downloadDump();
            repeater.run();
        } catch (Exception e) {
            System.out.println("ERROR: " + e.getMessage());
            e.printStackTrace();
            System.exit(1);
        } finally {
            if (repeater != null)
                repeater.close();
            System.out.println();
            System.out.println("Bye");
        }
    }
}
