/*
 * Stand-in for the PC hub, the game's server that a player runs on a PC. It is not the real hub:
 * it only answers what the app asks of it, GET /api/health with 200 and GET / with a plain page, and
 * 404 for anything else. It listens on this machine's loopback only.
 *
 * Run: java stubs/Hub.java [port]   (port 7070 by default, as in the app's default address)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class Hub {
    private static final String PAGE = "<!doctype html><html><head><meta charset=\"utf-8\"><title>VELRERIX hub</title></head>"
            + "<body style=\"background:#03040b;color:#67f7ff;font-family:monospace;text-align:center;padding-top:30vh\">"
            + "<h1>VELRERIX PC HUB</h1><p>Stand-in for the PC hub: nothing to play here.</p></body></html>";

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7070;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", Hub::answer);
        server.start();
        System.out.println("PC hub stand-in serving http://127.0.0.1:" + port);
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        boolean get = method.equals("GET");
        int status = 404;
        byte[] body = new byte[0];
        if (get && path.equals("/api/health")) {
            status = 200;
            body = "ok".getBytes(StandardCharsets.UTF_8);
        } else if (get && path.equals("/")) {
            status = 200;
            body = PAGE.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        System.out.println(method + " " + exchange.getRequestURI() + " -> " + status);
    }
}
