/*
 * Stand-in for the app's feed server (its backend, not part of this repository). It serves
 * GET /feed/NAME from DIR/NAME on 127.0.0.1:PORT and answers 404 for a file that is not there.
 *
 *   java stubs/feed-server/feedserver/FeedServer.java DIR PORT
 *
 * Point the app at it with -Dreels.local.node=127.0.0.1:PORT.
 */
package feedserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FeedServer {

    public static HttpServer start(final Path dir, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/feed/", (HttpExchange exchange) -> {
            String name = exchange.getRequestURI().getPath().substring("/feed/".length());
            Path file = dir.resolve(name).normalize();
            boolean found = "GET".equals(exchange.getRequestMethod()) && !name.contains("/")
                    && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : ("no feed " + name).getBytes("UTF-8");
            System.out.println("feed-server: GET /feed/" + name + " -> " + (found ? 200 : 404));
            exchange.getResponseHeaders().set("Content-Type", found ? "application/json" : "text/plain");
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/feed-server/feedserver/FeedServer.java DIR PORT");
            System.exit(2);
        }
        start(Paths.get(args[0]), Integer.parseInt(args[1]));
        System.out.println("feed-server: serving " + args[0] + " on 127.0.0.1:" + args[1]);
    }
}
