/*
 * Stand-in for the maker's score client (not fetched), written from its callers in ScoreService.
 * It talks plain HTTP to baseUrl: POST {baseUrl}/{category} records a score, GET {baseUrl}/{category}
 * reads a table; the answer is one score per line, "score TAB levels TAB team", highest first.
 * The README names the stand-in server (stubs/scoreserver) that answers it.
 */
package link.sigma5.dreamscore.client;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class ScoreClient {
    private final String applicationId;
    private final String computerId;
    private final String baseUrl;
    private final String apiKey;
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3)).build();

    public ScoreClient(String applicationId, String computerId, String baseUrl, String apiKey) {
        this.applicationId = applicationId;
        this.computerId = computerId;
        this.baseUrl = baseUrl;
        this.apiKey = apiKey;
    }

    /** Records a score and returns the category's table after it. */
    public List<Score> pushScore(String category, boolean test, String team, int score, int levels)
            throws IOException, InterruptedException {
        String form = "team=" + encode(team) + "&score=" + score + "&levels=" + levels + "&test=" + test;
        return send(request(category, "").POST(HttpRequest.BodyPublishers.ofString(form)));
    }

    /** Reads {@code limit} rows of the category's table from {@code offset}. */
    public List<Score> pullScore(String category, boolean test, int offset, int limit)
            throws IOException, InterruptedException {
        return send(request(category, "?offset=" + offset + "&limit=" + limit + "&test=" + test).GET());
    }

    private HttpRequest.Builder request(String category, String query) throws IOException {
        try {
            return HttpRequest.newBuilder(URI.create(baseUrl + "/" + encode(category) + query))
                    .timeout(Duration.ofSeconds(5))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .header("X-Application", applicationId)
                    .header("X-Computer", computerId)
                    .header("X-Api-Key", apiKey);
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad score URL: " + baseUrl, e);
        }
    }

    private List<Score> send(HttpRequest.Builder request) throws IOException, InterruptedException {
        HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) {
            throw new IOException("Score server answered " + response.statusCode());
        }
        List<Score> scores = new ArrayList<>();
        for (String line : response.body().split("\n")) {
            String[] cells = line.split("\t", 3);
            if (cells.length == 3) {
                try {
                    scores.add(new Score(Integer.parseInt(cells[0]), cells[2], Integer.parseInt(cells[1])));
                } catch (NumberFormatException e) {
                    throw new IOException("Bad score line: " + line, e);
                }
            }
        }
        return scores;
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
