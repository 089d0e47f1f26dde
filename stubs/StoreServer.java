/*
 * Stand-in for the company's store server, for running and testing the app on this machine only.
 * It answers login.php from the accounts file of a store folder and serves the files under that
 * folder's repo/ at their paths. Start it with: java stubs/StoreServer.java [port] [store folder]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class StoreServer {

    public static HttpServer start(int port, Path store) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> answer(exchange, store.toAbsolutePath().normalize()));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, Path store) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        byte[] body;
        if (path.equals("/login.php")) {
            body = login(exchange.getRequestURI().getRawQuery(), store).getBytes(StandardCharsets.UTF_8);
        } else {
            Path repo = store.resolve("repo");
            Path file = store.resolve(path.substring(1)).normalize();
            if (file.startsWith(repo) && Files.isRegularFile(file)) {
                body = Files.readAllBytes(file);
            } else {
                status = 404;
                body = new byte[0];
            }
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The word of the account whose ein, dob and email all match the request; failure for any other. */
    private static String login(String rawQuery, Path store) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        for (String line : Files.readAllLines(store.resolve("accounts.txt"))) {
            String[] account = line.trim().split("\\s+");
            if (account.length == 4 && account[0].equals(query.get("ein"))
                    && account[1].equals(query.get("dob")) && account[2].equals(query.get("email"))) {
                return account[3];
            }
        }
        return "failure";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        Path store = Paths.get(args.length > 1 ? args[1] : "stubs/store");
        start(port, store);
        System.out.println("store stand-in serving " + store + " on http://localhost:" + port + "/");
    }
}
