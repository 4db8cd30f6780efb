// Stand-in for the transit agency's data behind the app's web API (https://api.example), which
// can't be had: loads the invented network of stubs/data/transit.sql into SQLite, answers the
// API's questions from it and builds the gtfs.sqlite the app downloads from the same data.
package standin.api;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

class TransitNetwork {
    private static final String[] DAYS = {"sunday", "monday", "tuesday", "wednesday", "thursday",
            "friday", "saturday"};
    private static final double EARTH_RADIUS = 6371000.0;

    private final Connection db;
    final int databaseVersion;
    final byte[] gtfsDatabase;

    TransitNetwork(Path script) throws IOException, SQLException {
        db = DriverManager.getConnection("jdbc:sqlite::memory:");
        try (Statement statement = db.createStatement()) {
            statement.executeUpdate(new String(Files.readAllBytes(script), StandardCharsets.UTF_8));
        }
        databaseVersion = ((Number) column("SELECT database_version FROM info").get(0)).intValue();
        gtfsDatabase = buildGtfsDatabase();
    }

    List<Map<String, Object>> rows(String sql, Object... args) throws SQLException {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (PreparedStatement statement = db.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                statement.setObject(i + 1, args[i]);
            }
            ResultSet result = statement.executeQuery();
            while (result.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= result.getMetaData().getColumnCount(); i++) {
                    row.put(result.getMetaData().getColumnLabel(i), result.getObject(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    private List<Object> column(String sql, Object... args) throws SQLException {
        List<Object> values = new ArrayList<>();
        for (Map<String, Object> row : rows(sql, args)) {
            values.add(row.values().iterator().next());
        }
        return values;
    }

    /** The route with this number, or null. */
    Map<String, Object> route(String number) throws SQLException {
        List<Map<String, Object>> routes = rows("SELECT * FROM route WHERE number = UPPER(?)", number);
        return routes.isEmpty() ? null : routes.get(0);
    }

    /** The numbers of the routes serving the stop with this number, or null for no such stop. */
    List<Object> stopRoutes(String stopNumber) throws SQLException {
        if (column("SELECT id FROM stop WHERE number = ?", stopNumber).isEmpty()) {
            return null;
        }
        return column("SELECT DISTINCT r.route FROM route_stop r JOIN stop s ON s.id = r.stop_id"
                + " WHERE s.number = ? ORDER BY CAST(r.route AS INTEGER)", stopNumber);
    }

    /** The route of the vehicle with this number, or null. */
    String vehicleRoute(String vehicleNumber) throws SQLException {
        List<Object> routes = column("SELECT route FROM vehicle WHERE number = ?", vehicleNumber);
        return routes.isEmpty() ? null : (String) routes.get(0);
    }

    List<Map<String, Object>> closestStops(double latitude, double longitude, int count)
            throws SQLException {
        double scale = Math.pow(Math.cos(Math.toRadians(latitude)), 2);
        List<Map<String, Object>> stops = rows("SELECT id, number, name, latitude, longitude FROM stop"
                + " ORDER BY (latitude - ?) * (latitude - ?) + (longitude - ?) * (longitude - ?) * ?"
                + " LIMIT ?", latitude, latitude, longitude, longitude, scale, count);
        for (Map<String, Object> stop : stops) {
            List<String> routes = new ArrayList<>();
            for (Object route : stopRoutes((String) stop.get("number"))) {
                routes.add((String) route);
            }
            stop.put("routes", String.join(", ", routes));
        }
        return stops;
    }

    List<Map<String, Object>> messages() throws SQLException {
        return rows("SELECT CAST(strftime('%s', date_time) AS INTEGER) * 1000 AS dateTime, text"
                + " FROM message ORDER BY date_time DESC");
    }

    /** The route's stops in the direction's order, with minutes from its first stop. */
    private List<Map<String, Object>> routeStops(String route, int direction) throws SQLException {
        List<Map<String, Object>> stops = rows("SELECT s.id, s.number, s.name, s.latitude, s.longitude,"
                + " r.minutes FROM route_stop r JOIN stop s ON s.id = r.stop_id WHERE r.route = ?"
                + " ORDER BY r.seq", route);
        if (direction == 1) {
            Collections.reverse(stops);
            int total = (Integer) stops.get(0).get("minutes");
            for (Map<String, Object> stop : stops) {
                stop.put("minutes", total - (Integer) stop.get("minutes"));
            }
        }
        return stops;
    }

    private List<double[]> shape(String route, int direction) throws SQLException {
        List<double[]> points = new ArrayList<>();
        for (Map<String, Object> row : rows("SELECT latitude, longitude FROM shape_point"
                + " WHERE route = ? ORDER BY seq", route)) {
            points.add(new double[] {(Double) row.get("latitude"), (Double) row.get("longitude")});
        }
        if (direction == 1) {
            Collections.reverse(points);
        }
        return points;
    }

    private static String directionName(Map<String, Object> route, int direction) {
        return (String) route.get(direction == 0 ? "outbound" : "inbound");
    }

    private List<Object> departures(Object service, int direction) throws SQLException {
        return column("SELECT departure FROM trip WHERE service = ? AND direction = ?"
                + " ORDER BY departure", service, direction);
    }

    /** The schedule JSON of a route: a service per day set and direction, times per stop. */
    Map<String, Object> schedule(Map<String, Object> route) throws SQLException {
        String number = (String) route.get("number");
        List<Object> services = new ArrayList<>();
        for (Map<String, Object> row : rows("SELECT * FROM service WHERE route = ? ORDER BY id", number)) {
            Map<String, Object> days = new LinkedHashMap<>();
            for (String day : DAYS) {
                days.put(day, ((Integer) row.get(day)) == 1);
            }
            for (int direction = 0; direction < 2; direction++) {
                List<Map<String, Object>> stops = routeStops(number, direction);
                List<Object> departures = departures(row.get("id"), direction);
                for (Map<String, Object> stop : stops) {
                    int minutes = (Integer) stop.remove("minutes");
                    List<String> times = new ArrayList<>();
                    for (Object departure : departures) {
                        int time = (Integer) departure + minutes;
                        times.add(String.format("%02d:%02d", time / 60, time % 60));
                    }
                    stop.put("times", times);
                }
                Map<String, Object> service = new LinkedHashMap<>();
                service.put("name", directionName(route, direction));
                service.put("inbound_outbound", direction);
                service.put("days", days);
                service.put("inclusions", new ArrayList<String>());
                service.put("exclusions", new ArrayList<String>());
                service.put("stops", stops);
                services.add(service);
            }
        }
        Map<String, Object> schedule = new LinkedHashMap<>();
        schedule.put("id", number);
        schedule.put("number", number);
        schedule.put("name", route.get("name"));
        schedule.put("services", services);
        return schedule;
    }

    /**
     * The vehicles of a route, none if it has no service today. They shuttle along the route's
     * shape, spread evenly over one round trip, each on its own trip of today's service, the one
     * whose departure lies nearest to the start of its current run.
     */
    List<Map<String, Object>> vehicles(Map<String, Object> route) throws SQLException {
        String number = (String) route.get("number");
        Calendar now = Calendar.getInstance();
        List<Object> service = column("SELECT id FROM service WHERE route = ? AND "
                + DAYS[now.get(Calendar.DAY_OF_WEEK) - 1] + " = 1", number);
        List<Map<String, Object>> vehicles = new ArrayList<>();
        if (service.isEmpty()) {
            return vehicles;
        }
        List<Object> numbers = column("SELECT number FROM vehicle WHERE route = ? ORDER BY number", number);
        int runMinutes = (Integer) column("SELECT MAX(minutes) FROM route_stop WHERE route = ?", number)
                .get(0);
        double minuteOfDay = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
                + now.get(Calendar.SECOND) / 60.0;
        double cycles = now.getTimeInMillis() / 60000.0 / (2 * runMinutes);
        List<Object> trips = new ArrayList<>();
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (int i = 0; i < numbers.size(); i++) {
            double cycle = (cycles + (double) i / numbers.size()) % 1.0;
            int direction = cycle < 0.5 ? 0 : 1;
            double progress = (cycle - 0.5 * direction) * 2;
            List<double[]> shape = shape(number, direction);
            double[] position = along(shape, progress);
            List<Map<String, Object>> stops = routeStops(number, direction);
            Object trip = null;
            for (Object id : column("SELECT id FROM trip WHERE service = ? AND direction = ?"
                    + " ORDER BY ABS(departure - ?)", service.get(0), direction,
                    minuteOfDay - progress * runMinutes)) {
                if (!trips.contains(id)) {
                    trip = id;
                    break;
                }
            }
            trips.add(trip);
            Map<String, Object> vehicle = new LinkedHashMap<>();
            vehicle.put("route", number);
            vehicle.put("name", route.get("name"));
            vehicle.put("number", numbers.get(i));
            vehicle.put("latitude", position[0]);
            vehicle.put("longitude", position[1]);
            vehicle.put("lastGpsFix", iso.format(now.getTime()));
            vehicle.put("bearing", position[2]);
            vehicle.put("direction", directionName(route, direction));
            vehicle.put("destination", stops.get(stops.size() - 1).get("name"));
            vehicle.put("trip", trip);
            vehicle.put("speed", position[3] / 1609.344 / (runMinutes / 60.0));
            vehicles.add(vehicle);
        }
        return vehicles;
    }

    /** {latitude, longitude, bearing} at this fraction of the shape's length, then the length. */
    private static double[] along(List<double[]> shape, double fraction) {
        double[] lengths = new double[shape.size() - 1];
        double total = 0;
        for (int i = 0; i < lengths.length; i++) {
            lengths[i] = distance(shape.get(i), shape.get(i + 1));
            total += lengths[i];
        }
        double remaining = fraction * total;
        int i = 0;
        while (i < lengths.length - 1 && remaining > lengths[i]) {
            remaining -= lengths[i++];
        }
        double[] from = shape.get(i);
        double[] to = shape.get(i + 1);
        double f = Math.min(remaining / lengths[i], 1.0);
        double north = to[0] - from[0];
        double east = (to[1] - from[1]) * Math.cos(Math.toRadians(from[0]));
        double bearing = (Math.toDegrees(Math.atan2(east, north)) + 360) % 360;
        return new double[] {from[0] + f * (to[0] - from[0]), from[1] + f * (to[1] - from[1]),
                bearing, total};
    }

    private static double distance(double[] a, double[] b) {
        double north = Math.toRadians(b[0] - a[0]);
        double east = Math.toRadians(b[1] - a[1]) * Math.cos(Math.toRadians(a[0]));
        return EARTH_RADIUS * Math.sqrt(north * north + east * east);
    }

    /** A Google encoded polyline at 1e5 precision, as GtfsDatabaseHelper.decodePolyline reads. */
    private static String encodePolyline(List<double[]> points) {
        StringBuilder encoded = new StringBuilder();
        long[] previous = new long[2];
        for (double[] point : points) {
            for (int k = 0; k < 2; k++) {
                long value = Math.round(point[k] * 1e5);
                long delta = value - previous[k];
                previous[k] = value;
                delta = delta < 0 ? ~(delta << 1) : delta << 1;
                while (delta >= 0x20) {
                    encoded.append((char) ((0x20 | (delta & 0x1f)) + 63));
                    delta >>= 5;
                }
                encoded.append((char) (delta + 63));
            }
        }
        return encoded.toString();
    }

    /** gtfs.sqlite: the tables GtfsDatabaseHelper reads, one routes row per service and direction. */
    private byte[] buildGtfsDatabase() throws IOException, SQLException {
        File file = File.createTempFile("gtfs", ".sqlite");
        try (PreparedStatement attach = db.prepareStatement("ATTACH DATABASE ? AS gtfs")) {
            attach.setString(1, file.getPath());
            attach.execute();
        }
        try (Statement statement = db.createStatement()) {
            statement.executeUpdate("CREATE TABLE gtfs.android_metadata(locale TEXT);"
                    + " INSERT INTO gtfs.android_metadata VALUES ('en_US');"
                    + " CREATE TABLE gtfs.stops(id TEXT PRIMARY KEY, number TEXT, name TEXT,"
                    + " latitude REAL, longitude REAL);"
                    + " INSERT INTO gtfs.stops SELECT id, number, name, latitude, longitude FROM stop;"
                    + " CREATE TABLE gtfs.routes(id TEXT, route TEXT, name TEXT, direction TEXT,"
                    + " inbound_outbound INTEGER, sunday INTEGER, monday INTEGER, tuesday INTEGER,"
                    + " wednesday INTEGER, thursday INTEGER, friday INTEGER, saturday INTEGER,"
                    + " realtime INTEGER, trips TEXT, stops TEXT, polyline TEXT)");
        }
        try (PreparedStatement insert = db.prepareStatement("INSERT INTO gtfs.routes VALUES"
                + " (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 1, ?, ?, ?)")) {
            for (Map<String, Object> service : rows("SELECT s.*, r.id AS route_id, r.name, r.outbound,"
                    + " r.inbound FROM service s JOIN route r ON r.number = s.route ORDER BY s.id")) {
                for (int direction = 0; direction < 2; direction++) {
                    String route = (String) service.get("route");
                    List<String> stopIds = new ArrayList<>();
                    for (Map<String, Object> stop : routeStops(route, direction)) {
                        stopIds.add((String) stop.get("id"));
                    }
                    List<String> trips = new ArrayList<>();
                    for (Map<String, Object> trip : rows("SELECT id FROM trip WHERE service = ?"
                            + " AND direction = ? ORDER BY departure", service.get("id"), direction)) {
                        trips.add(trip.get("id").toString());
                    }
                    insert.setObject(1, service.get("route_id"));
                    insert.setObject(2, route);
                    insert.setObject(3, service.get("name"));
                    insert.setObject(4, directionName(service, direction));
                    insert.setObject(5, direction);
                    for (int day = 0; day < DAYS.length; day++) {
                        insert.setObject(6 + day, service.get(DAYS[day]));
                    }
                    insert.setObject(13, "|" + String.join("|", trips) + "|");
                    insert.setObject(14, String.join("|", stopIds));
                    insert.setObject(15, encodePolyline(shape(route, direction)));
                    insert.executeUpdate();
                }
            }
        }
        try (Statement statement = db.createStatement()) {
            statement.executeUpdate("DETACH DATABASE gtfs");
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        file.delete();
        return bytes;
    }
}
