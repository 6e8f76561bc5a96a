/*
 * Stand-in for the game's score server, which is not rebuilt here: it keeps the scores in memory,
 * one table per category (highest first), and answers the stand-in ScoreClient over plain HTTP.
 * Start: java -cp target/valvomex.jar scoreserver.ScoreServer [port]   (see the README)
 * The last path segment is the category: POST .../{category} (form: team, score, levels, test)
 * records a score, GET .../{category}?offset=&limit= reads the table. Each answer is one score
 * per line, "score TAB levels TAB team".
 */
package scoreserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ScoreServer {
    record Entry(int score, int levels, String team) {
    }

    private final Map<String, List<Entry>> tables = new HashMap<>();
    private final HttpServer server;

    public ScoreServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = new HashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        if ("POST".equals(exchange.getRequestMethod())) {
            parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        }
        String category = path.substring(path.lastIndexOf('/') + 1) + ("true".equals(params.get("test")) ? "#test" : "");
        StringBuilder body = new StringBuilder();
        int status = 200;
        try {
            synchronized (tables) {
                List<Entry> table = tables.computeIfAbsent(category, c -> new ArrayList<>());
                if ("POST".equals(exchange.getRequestMethod())) {
                    table.add(new Entry(Integer.parseInt(params.get("score")), Integer.parseInt(params.get("levels")),
                            params.getOrDefault("team", "")));
                    table.sort(Comparator.comparingInt(Entry::score).reversed());
                }
                int offset = Integer.parseInt(params.getOrDefault("offset", "0"));
                int limit = Integer.parseInt(params.getOrDefault("limit", "100"));
                for (int i = Math.max(0, offset); i < table.size() && i < offset + limit; i++) {
                    Entry e = table.get(i);
                    body.append(e.score()).append('\t').append(e.levels()).append('\t').append(e.team()).append('\n');
                }
            }
        } catch (RuntimeException e) {
            status = 400;
            body.setLength(0);
            body.append(e).append('\n');
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void parse(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    public static void main(String[] args) throws IOException {
        ScoreServer server = new ScoreServer(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        server.start();
        System.out.println("Score server stand-in on http://localhost:" + server.port() + "/score/v3");
    }
}
