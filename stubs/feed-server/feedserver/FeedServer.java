/*
 * Stand-in for the app's feed server (its backend, not part of this repository) and for the
 * thumbnail host (i1.ytimg.com). It serves GET /feed/NAME from DIR/NAME on 127.0.0.1:PORT and
 * answers 404 for a file that is not there. For GET /vi/ID/NAME.jpg it makes a 480x360 picture in
 * a colour computed from ID and NAME; any other path is 404.
 *
 *   java stubs/feed-server/feedserver/FeedServer.java DIR PORT
 *
 * Point the app at it with -Dreels.local.node=127.0.0.1:PORT, and the thumbnail requests with
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT (a proxy leaves requests to 127.0.0.1 alone).
 */
package feedserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class FeedServer {

    private static final Pattern THUMBNAIL = Pattern.compile("/vi/([^/]+)/([^/]+)\\.jpg");

    public static HttpServer start(final Path dir, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/feed/", (HttpExchange exchange) -> {
            String name = exchange.getRequestURI().getPath().substring("/feed/".length());
            Path file = dir.resolve(name).normalize();
            boolean found = "GET".equals(exchange.getRequestMethod()) && !name.contains("/")
                    && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : ("no feed " + name).getBytes("UTF-8");
            send(exchange, found, "application/json", body);
        });
        server.createContext("/vi/", (HttpExchange exchange) -> {
            Matcher matcher = THUMBNAIL.matcher(exchange.getRequestURI().getPath());
            boolean found = "GET".equals(exchange.getRequestMethod()) && matcher.matches();
            send(exchange, found, "image/jpeg", found ? thumbnail(matcher.group(1) + "/" + matcher.group(2))
                    : "no thumbnail".getBytes("UTF-8"));
        });
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, boolean found, String type, byte[] body) throws IOException {
        System.out.println("feed-server: GET " + exchange.getRequestURI() + " -> " + (found ? 200 : 404));
        exchange.getResponseHeaders().set("Content-Type", found ? type : "text/plain");
        exchange.sendResponseHeaders(found ? 200 : 404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A JPEG of one colour, the same each time for the same name. */
    private static byte[] thumbnail(String name) throws IOException {
        BufferedImage image = new BufferedImage(480, 360, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.getHSBColor((name.hashCode() & 0xffff) / 65536f, 0.6f, 0.8f));
        graphics.fillRect(0, 0, 480, 360);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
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
