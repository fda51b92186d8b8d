import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * Stand-in for the app's backend server, which is not part of this project: a small server on the
 * JDK's HTTP server. GET answers the file DIR/path (app JSON at /apps/<appId>, promotion images at
 * their own path) or 404; POST appends the request body as one line to DIR/path and answers 200.
 * Each request is printed. Start: java stubs/Backend.java PORT DIR
 */
public class Backend {
    public static void main(String[] args) throws Exception {
        Path dir = Paths.get(args[1]).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            Path file = dir.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            byte[] body = exchange.getRequestBody().readAllBytes();
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " authorization="
                    + exchange.getRequestHeaders().getFirst("authorization") + " " + new String(body, StandardCharsets.UTF_8));
            byte[] answer = new byte[0];
            int status = 200;
            if (!file.startsWith(dir)) {
                status = 404;
            } else if (exchange.getRequestMethod().equals("POST")) {
                Files.createDirectories(file.getParent());
                Files.write(file, (new String(body, StandardCharsets.UTF_8) + "\n").getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } else if (Files.isRegularFile(file)) {
                answer = Files.readAllBytes(file);
            } else {
                status = 404;
            }
            exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("Backend stand-in on port " + args[0] + ", serving " + dir);
    }
}
