// Stand-in for the app's web API server (https://api.example, the endpoints of
// Api.TransitTrackerClient), which can't be had: an HTTP server on 127.0.0.1 that answers every
// endpoint from the invented network in stubs/data/transit.sql (see TransitNetwork).
package standin.api;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TransitApiServer implements HttpHandler {
    /** The agency path segment the app sends: the lite card store's title. */
    static final String AGENCY = "uta";

    /** The endpoints, each with the agency as its first group; the index picks the answer. */
    private static final Pattern[] ENDPOINTS = {
            Pattern.compile("/track/([^/]+)/([^/]+)/([^/]+)"),
            Pattern.compile("/([^/]+)/stops/closest/(\\d+)"),
            Pattern.compile("/([^/]+)/database/update-available/(-?\\d+)"),
            Pattern.compile("/([^/]+)/database/download/(-?\\d+)"),
            Pattern.compile("/([^/]+)/route/([^/]+)/schedule"),
            Pattern.compile("/([^/]+)/route/([^/]+)/schedule/update-available/([^/]+)"),
            Pattern.compile("/([^/]+)/messages")};

    private final TransitNetwork network;
    private final Gson gson = new Gson();
    /** Registered device tokens by token, with what each registration sent. */
    private final Map<String, JsonObject> tokens = new HashMap<>();

    private TransitApiServer(TransitNetwork network) {
        this.network = network;
    }

    /**
     * Starts the server once per JVM on a free port and returns its base URL. The URL is kept in a
     * system property, so each Robolectric sandbox, which loads its own copy of this class, gets
     * the same server.
     */
    public static synchronized String start() {
        String url = System.getProperty("standin.api.url");
        if (url == null) {
            try {
                HttpServer server = create(0);
                // Started from a daemon thread, the server's own thread is a daemon too and
                // does not keep the JVM alive after the tests.
                Thread starter = new Thread(server::start);
                starter.setDaemon(true);
                starter.start();
                starter.join();
                url = "http://127.0.0.1:" + server.getAddress().getPort();
                System.setProperty("standin.api.url", url);
            } catch (Exception e) {
                throw new IllegalStateException("stand-in API server did not start", e);
            }
        }
        return url;
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = create(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.start();
        System.out.println("stand-in API at http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static HttpServer create(int port) throws IOException, SQLException {
        TransitNetwork network = new TransitNetwork(
                Paths.get(System.getProperty("standin.data", "stubs/data/transit.sql")));
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", new TransitApiServer(network));
        return server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Object reply;
        try {
            reply = answer(exchange);
        } catch (Exception e) {
            reply = failure(e.toString());
        }
        byte[] body = reply instanceof byte[] ? (byte[]) reply
                : gson.toJson(reply != null ? reply : failure("not found"))
                        .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply instanceof byte[]
                ? "application/octet-stream" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply != null ? 200 : 404, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** A JSON map, the raw bytes of the database, or null for "not found". */
    private Object answer(HttpExchange exchange) throws IOException, SQLException {
        String path = exchange.getRequestURI().getPath();
        if (exchange.getRequestMethod().equals("POST")) {
            return path.equals("/devices") ? register(exchange) : null;
        }
        for (int i = 0; i < ENDPOINTS.length; i++) {
            Matcher m = ENDPOINTS[i].matcher(path);
            if (!m.matches()) {
                continue;
            }
            if (!m.group(1).equals(AGENCY)) {
                return i == 3 ? null : failure("unknown agency: " + m.group(1));
            }
            switch (i) {
                case 0:
                    return track(m.group(2), m.group(3));
                case 1:
                    Map<String, String> query = query(exchange);
                    return success("stops", network.closestStops(Double.parseDouble(query.get("lat")),
                            Double.parseDouble(query.get("lon")), Integer.parseInt(m.group(2))));
                case 2:
                    Map<String, Object> update = success("updateAvailable",
                            Integer.parseInt(m.group(2)) < network.databaseVersion);
                    update.put("version", network.databaseVersion);
                    return update;
                case 3:
                    return Integer.parseInt(m.group(2)) == network.databaseVersion
                            ? network.gtfsDatabase : null;
                case 4:
                case 5:
                    Map<String, Object> route = network.route(m.group(2));
                    if (route == null) {
                        return failure("unknown route: " + m.group(2));
                    }
                    Map<String, Object> schedule = network.schedule(route);
                    String hash = hash(gson.toJson(schedule));
                    if (i == 5) {
                        return success("updateAvailable", !hash.equals(m.group(3)));
                    }
                    Map<String, Object> reply = success("schedule", schedule);
                    reply.put("hash", hash);
                    return reply;
                default:
                    return success("messages", network.messages());
            }
        }
        return null;
    }

    /** POST /devices: keeps the device's token for the agency. */
    private Map<String, Object> register(HttpExchange exchange) {
        JsonObject token = gson.fromJson(new InputStreamReader(exchange.getRequestBody(),
                StandardCharsets.UTF_8), JsonObject.class);
        String agency = token != null && token.has("agency") ? token.get("agency").getAsString() : null;
        if (!AGENCY.equals(agency)) {
            return failure("unknown agency: " + agency);
        }
        if (!token.has("token")) {
            return failure("no token");
        }
        tokens.put(token.get("token").getAsString(), token);
        return success(null, null);
    }

    /** The type word is route (the number a list of routes), vehicle or stop (its number). */
    private Map<String, Object> track(String type, String number) throws SQLException {
        List<Map<String, Object>> vehicles = new ArrayList<>();
        switch (type) {
            case "route":
                for (String routeNumber : number.split(",\\s*|\\s+")) {
                    Map<String, Object> route = network.route(routeNumber);
                    if (route == null) {
                        return failure("unknown route: " + routeNumber);
                    }
                    vehicles.addAll(network.vehicles(route));
                }
                break;
            case "vehicle":
                String routeNumber = network.vehicleRoute(number);
                if (routeNumber == null) {
                    return failure("unknown vehicle: " + number);
                }
                for (Map<String, Object> vehicle : network.vehicles(network.route(routeNumber))) {
                    if (vehicle.get("number").equals(number)) {
                        vehicles.add(vehicle);
                    }
                }
                break;
            case "stop":
                List<Object> routes = network.stopRoutes(number);
                if (routes == null) {
                    return failure("unknown stop: " + number);
                }
                for (Object route : routes) {
                    vehicles.addAll(network.vehicles(network.route((String) route)));
                }
                break;
            default:
                return failure("unknown type: " + type);
        }
        return success("vehicles", vehicles);
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], "UTF-8"),
                    parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        return query;
    }

    private static String hash(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, Object> success(String key, Object value) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("success", true);
        if (key != null) {
            reply.put(key, value);
        }
        return reply;
    }

    private static Map<String, Object> failure(String error) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("success", false);
        reply.put("error", error);
        return reply;
    }
}
