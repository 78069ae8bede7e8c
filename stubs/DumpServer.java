// Stand-in for the contest's web server that serves game dumps: a plain static server over a
// local folder, with pre-compressed files. Not the real server.
// Start: java stubs/DumpServer.java <port> <folder>

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class DumpServer {
    public static void main(String[] args) throws IOException {
        Path folder = Paths.get(args[1]);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> serve(exchange, folder));
        server.start();
    }

    private static void serve(HttpExchange exchange, Path folder) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        // The file itself, else its .gz, else its .zip; the encoding tells which.
        String[][] candidates = {{path, null}, {path + ".gz", "gzip"}, {path + ".zip", "zip"}};
        for (String[] candidate : candidates) {
            Path file = folder.resolve(candidate[0]);
            if (Files.isRegularFile(file)) {
                byte[] bytes = Files.readAllBytes(file);
                if (candidate[1] != null)
                    exchange.getResponseHeaders().set("Content-Encoding", candidate[1]);
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream outputStream = exchange.getResponseBody()) {
                    outputStream.write(bytes);
                }
                System.out.println(exchange.getRequestMethod() + " /" + path + " 200");
                return;
            }
        }
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
        System.out.println(exchange.getRequestMethod() + " /" + path + " 404");
    }
}
