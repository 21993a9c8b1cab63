package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the app's backend (the gateway that HttpService calls), its share-image server
 * (image.php) and Facebook's Graph (/me), none of which can be had here. Its data come from
 * data.json beside it; kickoff times there are minutes from the server's start. Everything else
 * lives in memory: users made at their first login, predictions, and the messages that
 * sharePrognosis, trackEvent, log and updateDeviceNotificationToken record.
 *
 * Run it with a port: java backend.Backend 8080. Tests start it in-process with start(0), on a
 * free port, and take its gateway out of service with setDown.
 */
public class Backend {
    private final HttpServer server;
    private final long startTime = System.currentTimeMillis();
    private final JSONObject data;
    private final Map<String, JSONObject> teams = new LinkedHashMap<String, JSONObject>();
    private final Map<String, JSONObject> matches = new LinkedHashMap<String, JSONObject>();
    private final Map<String, JSONObject> accounts = new HashMap<String, JSONObject>();
    private final Map<String, Player> players = new LinkedHashMap<String, Player>();
    private final List<JSONObject> recorded = new ArrayList<JSONObject>();
    private volatile boolean down;

    /** A user of the app: made for a Facebook account, with its predictions by match id. */
    private static class Player {
        String id;
        String accessToken;
        JSONObject account;
        Map<String, int[]> prognoses = new LinkedHashMap<String, int[]>();
    }

    public static void main(String[] args) throws IOException {
        Backend backend = start(Integer.parseInt(args[0]));
        System.out.println("Backend at " + backend.url());
    }

    public static Backend start(int port) throws IOException {
        return new Backend(port);
    }

    private Backend(int port) throws IOException {
        try (InputStream in = Backend.class.getResourceAsStream("data.json")) {
            data = new JSONObject(new String(in.readAllBytes(), UTF_8));
            for (JSONObject team : objects(data.getJSONArray("teams"))) {
                teams.put(team.getString("id"), team);
            }
            for (JSONObject match : objects(data.getJSONArray("matches"))) {
                match.put("timestamp", startTime + match.getLong("kickoffMinutes") * 60000);
                matches.put(match.getString("id"), match);
            }
            for (JSONObject account : objects(data.getJSONArray("accounts"))) {
                accounts.put(account.getString("token"), account);
            }
            for (JSONObject prognosis : objects(data.getJSONArray("prognoses"))) {
                player(accountById(prognosis.getString("facebookId"))).prognoses.put(prognosis.getString("match"),
                        new int[]{prognosis.getInt("scorehome"), prognosis.getInt("scorevisit")});
            }
        } catch (JSONException e) {
            throw new IOException("Bad data.json", e);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Takes the app's backend out of service, or brings it back: while down, every gateway call is
     * answered 503 with no body. The share images and Facebook's Graph stay up.
     */
    public void setDown(boolean down) {
        this.down = down;
    }

    /** What the recording calls got, oldest first: their parameters, action and user id. */
    public synchronized List<JSONObject> recorded() {
        return new ArrayList<JSONObject>(recorded);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (down && path.startsWith("/api/")) {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
            return;
        }
        Map<String, String> params = params(exchange);
        String type = "application/json";
        int status = 200;
        byte[] body;
        try {
            synchronized (this) {
                if (path.startsWith("/api/")) {
                    body = api(path.substring(5), params, caller(exchange)).toString().getBytes(UTF_8);
                } else if (path.equals("/me")) {
                    JSONObject account = accounts.get(params.get("access_token"));
                    if (account == null) {
                        status = 400;
                        // Facebook's Graph also answers a bad token with 400, but its error holds
                        // a type and a code besides the message, and this stub leaves both out.
                        body = error("Invalid OAuth access token").toString().getBytes(UTF_8);
                    } else {
                        body = new JSONObject().put("id", account.getString("facebookId"))
                                .put("first_name", account.getString("firstname"))
                                .put("last_name", account.getString("lastname")).toString().getBytes(UTF_8);
                    }
                } else if (path.equals("/image.php")) {
                    type = "image/png";
                    body = png(400, 200, teamColor(params.get("team_home")), teamColor(params.get("team_away")),
                            Integer.parseInt(params.get("score_home")), Integer.parseInt(params.get("score_away")));
                } else if (path.startsWith("/picture/")) {
                    type = "image/png";
                    int size = "large".equals(params.get("type")) ? 200 : 50;
                    Color color = teamColor(path.substring(9));
                    body = png(size, size, color, color, 0, 0);
                } else {
                    status = 404;
                    body = error("Not found: " + path).toString().getBytes(UTF_8);
                }
            }
        } catch (JSONException | RuntimeException e) {
            status = 400;
            body = String.valueOf(e).getBytes(UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject api(String action, Map<String, String> params, Player caller) throws JSONException {
        try {
            switch (action) {
                case "user/login": {
                    Player player = player(signedInAccount(params));
                    if (player.accessToken == null) {
                        player.accessToken = UUID.randomUUID().toString();
                    }
                    return success(new JSONObject().put("id", player.id).put("access_token", player.accessToken));
                }
                case "user/authenticate": {
                    Player player = players.get(signedInAccount(params).getString("facebookId"));
                    if (player == null || player.accessToken == null) {
                        return failure("Log in first");
                    }
                    return success(profile(player, player).put("access_token", player.accessToken).put("type", 0)
                            .put("position", ranking().indexOf(player) + 1));
                }
                case "system/log":
                    return record(action, params, caller);
                default:
                    break;
            }
            if (caller == null) {
                return failure("Not signed in");
            }
            switch (action) {
                case "team/all":
                    return success(new JSONArray(teams.values()));
                case "match/all": {
                    JSONArray result = new JSONArray();
                    for (JSONObject match : matches.values()) {
                        result.put(new JSONObject().put("id", match.getString("id")).put("timestamp", match.getLong("timestamp"))
                                .put("id_teamhome", match.getString("home")).put("id_teamvisit", match.getString("visit"))
                                .put("scorehome", match.get("scorehome")).put("scorevisit", match.get("scorevisit")));
                    }
                    return success(result);
                }
                case "match/getMatch": {
                    JSONObject match = matches.get(params.get("match_id"));
                    if (match == null) {
                        return failure("Unknown match");
                    }
                    String id = match.getString("id");
                    return success(new JSONObject().put("id", id).put("timestamp", match.getLong("timestamp"))
                            .put("teamhome", teams.get(match.getString("home"))).put("teamvisit", teams.get(match.getString("visit")))
                            .put("scorehome", match.get("scorehome")).put("scorevisit", match.get("scorevisit"))
                            .put("prognosis", caller.prognoses.containsKey(id) ? prognosis(caller, id) : JSONObject.NULL));
                }
                case "prognosis/mine": {
                    JSONArray result = new JSONArray();
                    for (String matchId : caller.prognoses.keySet()) {
                        result.put(prognosis(caller, matchId));
                    }
                    return success(result);
                }
                case "prognosis/save": {
                    JSONObject match = matches.get(params.get("matchId"));
                    if (match == null) {
                        return failure("Unknown match");
                    }
                    if (match.getLong("timestamp") <= System.currentTimeMillis()) {
                        return failure("The match has started");
                    }
                    int home = Integer.parseInt(params.get("scoreHome"));
                    int visit = Integer.parseInt(params.get("scoreVisit"));
                    caller.prognoses.put(match.getString("id"), new int[]{home, visit});
                    return success(prognosis(caller, match.getString("id")));
                }
                case "user/leaderboard": {
                    JSONArray result = new JSONArray();
                    for (Player player : ranking()) {
                        result.put(profile(player, caller));
                    }
                    return success(result);
                }
                case "media/getAds":
                    return success(data.getJSONArray("ads"));
                case "user/updateDeviceNotificationToken":
                case "social/sharePrognosis":
                case "system/trackEvent":
                    return record(action, params, caller);
                default:
                    return failure("Unknown action " + action);
            }
        } catch (RuntimeException e) {
            return failure(String.valueOf(e));
        }
    }

    private JSONObject record(String action, Map<String, String> params, Player caller) throws JSONException {
        JSONObject entry = new JSONObject(params).put("action", action).put("user", caller == null ? JSONObject.NULL : caller.id);
        recorded.add(entry);
        System.out.println("Backend recorded " + entry);
        return success(true);
    }

    /** The account whose Facebook token and id the parameters give; an unknown one fails. */
    private JSONObject signedInAccount(Map<String, String> params) throws JSONException {
        JSONObject account = accounts.get(params.get("facebook_token"));
        if (account == null || !account.getString("facebookId").equals(params.get("facebookId"))) {
            throw new IllegalArgumentException("Unknown Facebook account");
        }
        return account;
    }

    private JSONObject accountById(String facebookId) throws JSONException {
        for (JSONObject account : accounts.values()) {
            if (account.getString("facebookId").equals(facebookId)) {
                return account;
            }
        }
        throw new IllegalArgumentException("Unknown Facebook id " + facebookId);
    }

    /** The account's user, made when it has none yet. */
    private Player player(JSONObject account) throws JSONException {
        String facebookId = account.getString("facebookId");
        Player player = players.get(facebookId);
        if (player == null) {
            player = new Player();
            player.id = Integer.toString(players.size() + 1);
            player.account = account;
            players.put(facebookId, player);
        }
        return player;
    }

    private Player caller(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        for (Player player : players.values()) {
            if (player.accessToken != null && ("access_token " + player.accessToken).equals(authorization)) {
                return player;
            }
        }
        return null;
    }

    private JSONObject profile(Player player, Player caller) throws JSONException {
        String facebookId = player.account.getString("facebookId");
        boolean friend = false;
        JSONArray friends = caller.account.getJSONArray("friends");
        for (int i = 0; i < friends.length(); i++) {
            friend |= friends.getString(i).equals(facebookId);
        }
        return new JSONObject().put("id", player.id).put("firstname", player.account.getString("firstname"))
                .put("lastname", player.account.getString("lastname")).put("id_facebook", facebookId)
                .put("friend", friend).put("totalscore", totalScore(player))
                .put("picture", url() + "/picture/" + facebookId)
                .put("picture_large", url() + "/picture/" + facebookId + "?type=large");
    }

    /** Users by total points, most first; equal totals keep the order in which users were made. */
    private List<Player> ranking() throws JSONException {
        List<Player> ranking = new ArrayList<Player>(players.values());
        final Map<Player, Integer> totals = new HashMap<Player, Integer>();
        for (Player player : ranking) {
            totals.put(player, totalScore(player));
        }
        ranking.sort((a, b) -> totals.get(b) - totals.get(a));
        return ranking;
    }

    private int totalScore(Player player) throws JSONException {
        int total = 0;
        for (String matchId : player.prognoses.keySet()) {
            Object points = prognosis(player, matchId).get("points");
            total += points instanceof Integer ? (Integer) points : 0;
        }
        return total;
    }

    private JSONObject prognosis(Player player, String matchId) throws JSONException {
        int[] prognosis = player.prognoses.get(matchId);
        JSONObject match = matches.get(matchId);
        Object points = JSONObject.NULL;
        if (match.getLong("timestamp") <= System.currentTimeMillis() && !match.isNull("scorehome")
                && match.getInt("scorehome") >= 0) {
            points = points(prognosis[0], prognosis[1], match.getInt("scorehome"), match.getInt("scorevisit"));
        }
        return new JSONObject().put("id_match", Integer.parseInt(matchId)).put("scorehome", prognosis[0])
                .put("scorevisit", prognosis[1]).put("points", points);
    }

    /**
     * The app's scoring rule: exact home score +2, exact visitors score +2, both exact +1 more,
     * right outcome (home win, away win or draw) +5.
     */
    static int points(int home, int visit, int scoreHome, int scoreVisit) {
        int points = (home == scoreHome ? 2 : 0) + (visit == scoreVisit ? 2 : 0);
        if (home == scoreHome && visit == scoreVisit) {
            points += 1;
        }
        if (Integer.signum(home - visit) == Integer.signum(scoreHome - scoreVisit)) {
            points += 5;
        }
        return points;
    }

    private static JSONObject success(Object content) throws JSONException {
        return new JSONObject().put("response", new JSONObject().put("succes", true).put("content", content)
                .put("error", JSONObject.NULL));
    }

    private static JSONObject failure(String message) throws JSONException {
        return new JSONObject().put("response", new JSONObject().put("succes", false).put("content", JSONObject.NULL)
                .put("error", new JSONObject().put("message", message)));
    }

    private static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("message", message));
    }

    private static List<JSONObject> objects(JSONArray array) throws JSONException {
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (int i = 0; i < array.length(); i++) {
            result.add(array.getJSONObject(i));
        }
        return result;
    }

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String form = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : ((query == null ? "" : query) + "&" + form).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                params.put(URLDecoder.decode(pair.substring(0, equals), UTF_8), URLDecoder.decode(pair.substring(equals + 1), UTF_8));
            }
        }
        return params;
    }

    private static Color teamColor(String id) {
        return Color.getHSBColor(Math.floorMod(id.hashCode(), 12) / 12f, 0.7f, 0.8f);
    }

    /** An image in two halves of the given colours, with one white mark a goal on each half. */
    private static byte[] png(int width, int height, Color left, Color right, int leftMarks, int rightMarks) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(left);
        graphics.fillRect(0, 0, width / 2, height);
        graphics.setColor(right);
        graphics.fillRect(width / 2, 0, width - width / 2, height);
        graphics.setColor(Color.WHITE);
        for (int i = 0; i < leftMarks; i++) {
            graphics.fillRect(width / 2 - 20 - i * 16, height / 2 - 6, 12, 12);
        }
        for (int i = 0; i < rightMarks; i++) {
            graphics.fillRect(width / 2 + 8 + i * 16, height / 2 - 6, 12, 12);
        }
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
