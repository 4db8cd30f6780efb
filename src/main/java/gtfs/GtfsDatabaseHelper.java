/*
 * Reads a prebuilt SQLite transit database of routes and stops and turns its rows into map shapes,
 * ordered stop lists and route listings. The constructor opens the file read-only, and every query
 * afterwards goes through that handle. Route rows carry one flag column per weekday,
 * pipe-delimited lists of stop ids and trips, and an encoded polyline; parseStopList and
 * decodePolyline expand these. The vehicle and service lookups fall back from narrow filters to
 * broader ones and store non-empty results in static maps shared by all instances, which the
 * static getCached methods read back using the same keys.
 */
package gtfs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.gallatec.transittracker.model.api.Schedule;
import com.gallatec.transittracker.model.api.Service;
import com.gallatec.transittracker.model.api.Stop;
import com.gallatec.transittracker.model.api.Vehicle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import app.ui.RouteInfo;
import app.ui.StopInfo;
import trackmap.RouteDetail;

@SuppressLint("DefaultLocale")
public abstract class GtfsDatabaseHelper extends SQLiteOpenHelper {
    private String databaseDirectory;
    private String databaseFileName;
    /**
     * Full path of the file actually queried: the app's databases directory plus the fixed name,
     * which is separate from the name handed to the superclass.
     */
    private String databasePath;
    /**
     * Static, so the caches outlive any one helper instance; keys are the strings built in
     * getServicePolylines and getCachedServiceShapes, which must stay in the same format.
     */
    protected static HashMap<String, List<List<LatLng>>> scheduleShapes = new HashMap<>();
    /**
     * Keyed by vehicleKey, which includes today's weekday name, so a cached entry is only found
     * again on the same weekday.
     */
    protected static HashMap<String, List<LatLng>> vehiclePolylines = new HashMap<>();
    protected static HashMap<String, List<Stop>> vehicleStops = new HashMap<>();
    protected static HashMap<String, String> routeNames = new HashMap<>();
    /**
     * Keyed by route; lookupRouteId also stores null values here.
     */
    protected static HashMap<String, String> routeIds = new HashMap<>();

    /**
     * Opened directly by openDatabase rather than through getReadableDatabase.
     */
    protected SQLiteDatabase database;
    protected Context context;

    /**
     * Subclasses build the route entries that getRoutes returns, from the route column and the
     * name column.
     */
    protected abstract RouteInfo createRoute(String id, String name);

    /**
     * The superclass gets a name built from projectId and versionCode (for example "abc" and 3
     * give "abc3.sqlite"), but the queries read gtfs.sqlite, which is opened before the
     * constructor returns.
     */
    public GtfsDatabaseHelper(Context context, String projectId, int versionCode) throws IOException {
        super(context, String.format("%s%d.sqlite", projectId, versionCode), null, versionCode);

        this.context = context;

        databaseDirectory = context.getApplicationInfo().dataDir + "/databases/";
        databaseFileName = "gtfs.sqlite";
        databasePath = String.format("%s%s", databaseDirectory, databaseFileName);

        openDatabase();
    }

    /**
     * No schema is created here; the query methods read the file opened in openDatabase.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * The key must be built exactly as in getServicePolylines; for number "830", name
     * "North/South" and inbound 1 it is "830" + the days' toString + "North/South" + "1".
     */
    public static List<List<LatLng>> getCachedServiceShapes(Schedule schedule, Service service) {
        String key = String.format("%s%s%s%s",
                schedule.getNumber(),
                service.getDays().toString(),
                service.getName(),
                service.getInboundOutbound());

        return scheduleShapes.containsKey(key) ? scheduleShapes.get(key) : null;
    }

    public static List<LatLng> getCachedVehiclePolyline(Vehicle vehicle) {
        String key = vehicleKey(vehicle);
        return vehiclePolylines.containsKey(key) ? vehiclePolylines.get(key) : null;
    }

    public static List<Stop> getCachedVehicleStops(Vehicle vehicle) {
        String key = vehicleKey(vehicle);
        return vehicleStops.containsKey(key) ? vehicleStops.get(key) : null;
    }

    /**
     * Concatenates route, today's weekday, direction and trip; route "2", direction "1", trip 15
     * on a Monday give "2monday115".
     */
    public static String vehicleKey(Vehicle vehicle) {
        String route = vehicle.getRoute();
        String direction = vehicle.getDirection();

        return String.format("%s%s%s%s", route, getDayOfWeekName(), direction, vehicle.getTrip());
    }

    /**
     * Returns null both when the route was never looked up and when lookupRouteId found no id,
     * because null values are stored too.
     */
    public static String getCachedRouteId(Vehicle vehicle) {
        return routeIds.containsKey(vehicle.getRoute()) ? routeIds.get(vehicle.getRoute()) : null;
    }

    /**
     * Older files may lack an id column in routes, so the table layout is read first and the id
     * query only runs when that column exists; otherwise the result is null.
     */
    public String lookupRouteId(Vehicle vehicle) {
        boolean schemaUpdated = false;
        String routeId = null;

        // Check whether the routes table has an id column
        Cursor tableInfo = database.rawQuery("PRAGMA table_info('routes')", null);
        if(tableInfo != null && tableInfo.moveToFirst()) {
            while(true) {
                String column = tableInfo.getString(tableInfo.getColumnIndex("name"));
                if(column.equals("id")) {
                    schemaUpdated = true;
                    break;
                } else if(!tableInfo.moveToNext()) {
                    break;
                }
            }

            tableInfo.close();
        }

        if(schemaUpdated) {
            Cursor cursor = database.query(true, "routes",
                    new String[] { "id" },
                    "route=?",
                    new String[] { vehicle.getRoute() },
                    null, null, null, null);

            if(cursor.moveToFirst()) {
                routeId = cursor.getString(cursor.getColumnIndex("id"));
            }

            cursor.close();
        }

        // Stores the result even when it is null, so later getCachedRouteId calls return null
        // without a new query.
        routeIds.put(vehicle.getRoute(), routeId);

        return routeId;
    }

    /**
     * Closes the directly opened handle as well as whatever the superclass holds.
     */
    @Override
    public synchronized void close() {
        if (database != null) {
            database.close();
        }

        super.close();
    }

    /**
     * Tries a read-only open first; only a failure whose message mentions a read-only database
     * gets one read-write open and close before the read-only open is retried, and any other
     * failure is rethrown.
     */
    private void openDatabase() throws SQLException {
        try {
            database = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException e) {
            String message = e.getMessage().toLowerCase();

            if (message != null) {
                if (message.contains("readonly database")) {
                    database = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
                    database.close();
                    database = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READONLY);
                } else {
                    throw e;
                }
            } else {
                throw e;
            }
        }
    }

    /**
     * Returns the lowercase weekday name, which doubles as the name of the matching flag column in
     * routes; the queries splice it straight into the selection as a column name.
     */
    private static String getDayOfWeekName() {
        Calendar c = Calendar.getInstance();
        int d = c.get(Calendar.DAY_OF_WEEK);

        String day = null;

        switch (d) {
            case Calendar.MONDAY:
                day = "monday";
                break;
            case Calendar.TUESDAY:
                day = "tuesday";
                break;
            case Calendar.WEDNESDAY:
                day = "wednesday";
                break;
            case Calendar.THURSDAY:
                day = "thursday";
                break;
            case Calendar.FRIDAY:
                day = "friday";
                break;
            case Calendar.SATURDAY:
                day = "saturday";
                break;
            case Calendar.SUNDAY:
                day = "sunday";
                break;
        }

        return day;
    }

    /**
     * Tries three filters in turn and uses the first that returns a row: today's rows whose trips
     * list contains the vehicle's trip, then today's rows matching its direction, then any of
     * today's rows for the route. Returns null when none match.
     */
    public List<LatLng> getVehiclePolyline(Vehicle vehicle) {
        Cursor cursor = null;

        String route = vehicle.getRoute();
        String inboundOutbound = vehicle.getDirection();
        String trip = Integer.toString(vehicle.getTrip());

        String dayOfWeek = getDayOfWeekName();
        String key = vehicleKey(vehicle);

        // Integer.toString always gives a non-empty string, so the trip query always runs.
        if(trip != null && trip.length() > 0) {
            // The pattern '%|15|%' matches trip 15 only where it sits between two pipes, so a list
            // holding |150| does not match.
            cursor = database.query("routes", new String[] { "polyline" },
                    "UPPER(route)=UPPER(?) AND " + dayOfWeek + "=? AND trips LIKE '%|" + trip + "|%'",
                    new String[]{route, Integer.toString(1)},
                    null, null, null);
        }

        // Reached when the trip query found nothing; an empty or null direction skips this step
        // and leaves the old cursor for the final fallback.
        if(cursor == null || !cursor.moveToFirst()) {
            if (inboundOutbound != null && inboundOutbound.length() > 0) {
                if(cursor != null) {
                    cursor.close();
                }
                // A direction of "0" or "1" is compared with the inbound_outbound column; any
                // other text is matched case-insensitively as a substring of the direction column,
                // so "north" matches "Northbound".
                if (inboundOutbound.equals("0") || inboundOutbound.equals("1")) {
                    cursor = database.query("routes", new String[]{"polyline"},
                            "UPPER(route)=UPPER(?) AND " + dayOfWeek + "=? AND inbound_outbound=?",
                            new String[]{route, Integer.toString(1), inboundOutbound},
                            null, null, null);
                } else {
                    cursor = database.query("routes", new String[]{"polyline"},
                            "UPPER(route)=UPPER(?) AND " + dayOfWeek + "=? AND UPPER(direction) LIKE ?",
                            new String[]{route, Integer.toString(1), "%" + inboundOutbound.toUpperCase() + "%"},
                            null, null, null);
                }
            }
        }

        // Last resort: any row for the route flagged for today, whatever its trip or direction.
        if(cursor == null || !cursor.moveToFirst()) {
            if(cursor != null) {
                cursor.close();
            }
            cursor = database.query("routes", new String[]{"polyline"},
                    "UPPER(route)=UPPER(?) AND " + dayOfWeek + "=?",
                    new String[]{route, Integer.toString(1)},
                    null, null, null);
        }

        List<LatLng> polyline = null;

        // Only the first row's polyline is used; an empty decoded list is returned but not cached.
        if(cursor.moveToFirst()) {
            polyline = decodePolyline(cursor.getString(0));

            if(polyline.size() > 0) {
                vehiclePolylines.put(key, polyline);
            }
        }

        cursor.close();

        return polyline;
    }

    /**
     * Returns every polyline for the route that runs on exactly the service's set of days, in its
     * inbound/outbound value and with one of its named directions, or null when nothing matches.
     */
    public List<List<LatLng>> getServicePolylines(Schedule schedule, Service service) {
        Cursor cursor;
        List<List<LatLng>> polylines = new ArrayList<>();

        String key = String.format("%s%s%s%s",
                schedule.getNumber(),
                service.getDays().toString(),
                service.getName(),
                service.getInboundOutbound());

        // A name such as "North/South" becomes two directions and two placeholders, giving
        // "direction in (?, ?)".
        String directions[] = service.getName().split("/");

        String[] directionPlaceholders = new String[directions.length];
        Arrays.fill(directionPlaceholders, "?");

        // Argument order must follow the selection: route, the seven day flags from Sunday to
        // Saturday, inbound_outbound, then the directions appended after them.
        List<String> selectionArgs = new ArrayList<>(Arrays.asList(
                schedule.getNumber(),
                service.getDays().isSunday() ? "1" : "0",
                service.getDays().isMonday() ? "1" : "0",
                service.getDays().isTuesday() ? "1" : "0",
                service.getDays().isWednesday() ? "1" : "0",
                service.getDays().isThursday() ? "1" : "0",
                service.getDays().isFriday() ? "1" : "0",
                service.getDays().isSaturday() ? "1" : "0",
                Integer.toString(service.getInboundOutbound())));
        selectionArgs.addAll(Arrays.asList(directions));

        cursor = database.query("routes", new String[] { "polyline" },
                "UPPER(route)=UPPER(?) AND sunday=? AND monday=? AND tuesday=? AND wednesday=? AND thursday=? AND friday=? AND saturday=? AND inbound_outbound=? AND direction in (" + TextUtils.join(", ", directionPlaceholders) + ")",
                selectionArgs.toArray(new String[0]),
                null, null, null);

        // With no exact match, the direction and inbound_outbound filters are dropped and only
        // route and day flags are kept.
        if(cursor == null || !cursor.moveToFirst()) {
            if(cursor != null) {
                cursor.close();
            }
            cursor = database.query("routes", new String[] { "polyline" },
                    "UPPER(route)=UPPER(?) AND sunday=? AND monday=? AND tuesday=? AND wednesday=? AND thursday=? AND friday=? AND saturday=?",
                    new String[]{
                            schedule.getNumber(),
                            service.getDays().isSunday() ? "1" : "0",
                            service.getDays().isMonday() ? "1" : "0",
                            service.getDays().isTuesday() ? "1" : "0",
                            service.getDays().isWednesday() ? "1" : "0",
                            service.getDays().isThursday() ? "1" : "0",
                            service.getDays().isFriday() ? "1" : "0",
                            service.getDays().isSaturday() ? "1" : "0",
                    },
                    null, null, null);
        }

        // Every matching row adds one decoded shape, so a service can have several lines.
        if(cursor.moveToFirst()) {
            do {
                polylines.add(decodePolyline(cursor.getString(0)));
            } while(cursor.moveToNext());

            if(polylines.size() > 0) {
                scheduleShapes.put(key, polylines);
            }
        }

        cursor.close();

        // Callers get null rather than an empty list when nothing was found.
        if(polylines.size() <= 0) {
            polylines = null;
        }

        return polylines;
    }

    /**
     * Same three-step fallback as getVehiclePolyline, but reads the stops column and expands it
     * into Stop objects cached under vehicleKey.
     */
    public List<Stop> getVehicleStops(Vehicle vehicle) {
        Cursor cursor = null;

        String route = vehicle.getRoute();
        String inboundOutbound = vehicle.getDirection();
        String trip = Integer.toString(vehicle.getTrip());

        String dayOfWeek = getDayOfWeekName();
        String key = vehicleKey(vehicle);

        if(trip != null && trip.length() > 0) {
            cursor = database.query("routes", new String[]{"stops"},
                    "UPPER(route)=UPPER(?) AND " + dayOfWeek + "=? AND trips LIKE '%|" + trip + "|%'",
                    new String[]{route, Integer.toString(1)},
                    null, null, null);
        }

        if(cursor == null || !cursor.moveToFirst()) {
            if (inboundOutbound != null && inboundOutbound.length() > 0) {
                if(cursor != null) {
                    cursor.close();
                }
                if (inboundOutbound.equals("0") || inboundOutbound.equals("1")) {
                    cursor = database.query("routes", new String[]{"stops"},
                            "UPPER(route)=UPPER(?) AND " + dayOfWeek + "=? AND inbound_outbound=?",
                            new String[]{route, Integer.toString(1), inboundOutbound},
                            null, null, null);
                } else {
                    cursor = database.query("routes", new String[]{"stops"},
                            "UPPER(route)=UPPER(?) AND " + dayOfWeek + "=? AND UPPER(direction) LIKE ?",
                            new String[]{route, Integer.toString(1), "%" + inboundOutbound.toUpperCase() + "%"},
                            null, null, null);
                }
            }
        }

        if(cursor == null || !cursor.moveToFirst()) {
            if(cursor != null) {
                cursor.close();
            }
            cursor = database.query("routes", new String[]{"stops"},
                    "UPPER(route)=UPPER(?) AND " + dayOfWeek + "=?",
                    new String[]{route, Integer.toString(1)},
                    null, null, null);
        }

        List<Stop> stops = null;

        // Only the first row is used; an empty list is returned but not cached.
        if(cursor.moveToFirst()) {
            stops = parseStopList(cursor.getString(0));

            if(stops.size() > 0) {
                vehicleStops.put(key, stops);
            }
        }

        cursor.close();

        return stops;
    }

    /**
     * With no stop number it lists every distinct route and name; with one, it lists only routes
     * whose stops list contains that stop's id. When realtime is true, only rows with realtime=1
     * are read.
     */
    public List<RouteInfo> getRoutes(String stopNumber, boolean realtime) {
        List<RouteInfo> routes = new ArrayList<>();

        if (stopNumber == null || stopNumber.length() <= 0) {
            // The argument array is null when no placeholder is added, keeping the count of
            // arguments equal to the count of placeholders.
            Cursor cursor = database.rawQuery("select distinct route, name from routes" + ((!realtime) ? "" : " where realtime=?"), (realtime) ? new String[]{"1"} : null);

            if(cursor.moveToFirst()) {
                do {
                    routes.add(createRoute(cursor.getString(0), cursor.getString(1)));
                } while(cursor.moveToNext());
            }

            cursor.close();
        } else {
            String stopId = null;

            // Scans every stop and keeps the id of the first whose number equals stopNumber
            // exactly.
            Cursor cursor = database.rawQuery("select id, number from stops",
                    null);

            if(cursor.moveToFirst()) {
                do {
                    if(cursor.getString(1).equals(stopNumber)) {
                        stopId = cursor.getString(0);
                        break;
                    }
                } while(cursor.moveToNext());
            }

            cursor.close();

            // Reads each route row separately, since one route can have several rows with
            // different stop lists.
            cursor = database.rawQuery("select route, name, stops from routes" + ((!realtime) ? "" : " where realtime=?"), (realtime) ? new String[]{"1"} : null);

            if(cursor.moveToFirst()) {
                do {
                    // The id is matched whole within the pipe-delimited list; a stop number that
                    // is not found matches no route.
                    if(stopId != null && ("|" + cursor.getString(2) + "|").contains("|" + stopId + "|")) {
                        RouteInfo info = createRoute(cursor.getString(0), cursor.getString(1));

                        // Several rows of one route can match, so an entry equal to one already
                        // added is skipped.
                        if(!routes.contains(info)) {
                            routes.add(info);
                        }
                    }
                } while(cursor.moveToNext());
            }

            cursor.close();
        }

        return routes;
    }

    /**
     * Without a route, every stop is returned with an empty direction; with one, each row for the
     * route is expanded in stop order and tagged with that row's direction.
     */
    public List<StopInfo> getRouteStopInfos(String route) {
        List<StopInfo> stops = new ArrayList<>();

        if(route == null || route.length() <= 0) {
            Cursor cursor = database.rawQuery("select distinct id, number, name, latitude, longitude from stops", null);

            if(cursor.moveToFirst()) {
                do {
                    stops.add(new StopInfo(
                            cursor.getString(0),
                            cursor.getString(1),
                            cursor.getString(2),
                            "",
                            cursor.getDouble(3),
                            cursor.getDouble(4)));
                } while(cursor.moveToNext());
            }

            cursor.close();
        } else {
            Cursor cursor = database.query("routes", new String[] { "stops", "direction" }, "UPPER(route)=UPPER(?)",
                    new String[] { route },
                    null, null, null);

            if(cursor.moveToFirst()) {
                do {
                    List<Stop> routeStops = parseStopList(cursor.getString(0));
                    String routeDirection = cursor.getString(1);

                    for(Stop stop : routeStops) {
                        StopInfo stopInfo = new StopInfo(stop.getId(), stop.getNumber(), stop.getName(), routeDirection, stop.getLatitude(), stop.getLongitude());

                        // Skips entries equal to one already collected, keeping first-seen order.
                        if(!stops.contains(stopInfo)) {
                            stops.add(stopInfo);
                        }
                    }
                } while(cursor.moveToNext());
            }

            cursor.close();
        }

        return stops;
    }

    /**
     * Returns the first stop whose number matches, or null.
     */
    public Stop getStopByNumber(String stopNumber) {
        Cursor cursor = database.query("stops", new String[] { "id", "number", "name", "latitude", "longitude" }, "number=?",
                new String[] { stopNumber },
                null, null, null);

        Stop stop = null;

        if(cursor.moveToFirst()) {
            stop = new Stop(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getDouble(3), cursor.getDouble(4));
        }

        cursor.close();

        return stop;
    }

    /**
     * Expands a pipe-delimited list of stop ids into Stop objects in list order. "12|7|12" becomes
     * the selection id IN ("12","7","12") and the result [stop 12, stop 7, stop 12]; the map
     * restores list order and repeats, since database rows come back once each in their own order.
     */
    protected List<Stop> parseStopList(String stopList) {
        Cursor cursor;
        List<String> stopIds = Arrays.asList(stopList.split("\\|"));
        HashMap<String, Stop> stopHash = new HashMap<>();

        List<Stop> stops = new ArrayList<>();

        cursor = database.query("stops", new String[] { "id", "number", "name", "latitude", "longitude" }, String.format("id IN (\"%s\")", stopList.replace("|", "\",\"")),
                null, null, null, null);

        if(cursor.moveToFirst()) {
            do {
                Stop stop = new Stop(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getDouble(3), cursor.getDouble(4));
                stopHash.put(cursor.getString(0), stop);
            } while(cursor.moveToNext());

            // An id with no row in stops adds a null entry; if no id is found at all, the list
            // stays empty.
            for(String stopId : stopIds) {
                stops.add(stopHash.get(stopId));
            }
        }

        cursor.close();

        return stops;
    }

    /**
     * Finds the stop's id by number, then the routes flagged for today whose stops list contains
     * it, each built with its decoded shape and stop list. An unknown stop number gives an empty
     * list.
     */
    public List<RouteDetail> getRoutesForStop(String stopNumber) {
        Cursor cursor;

        String dayOfWeek = getDayOfWeekName();
        List<RouteDetail> routes = new ArrayList<>();

        cursor = database.query("stops", new String[] { "id" }, "number=?",
                new String[] { stopNumber },
                null, null, null);

        if(cursor.moveToFirst()) {
            boolean schemaUpdated = false;
            String stopId = cursor.getString(0);

            // Check whether the routes table has an id column
            Cursor tableInfo = database.rawQuery("PRAGMA table_info('routes')", null);
            if(tableInfo != null && tableInfo.moveToFirst()) {
                while(true) {
                    String column = tableInfo.getString(tableInfo.getColumnIndex("name"));
                    if(column.equals("id")) {
                        schemaUpdated = true;
                        break;
                    } else if(!tableInfo.moveToNext()) {
                        break;
                    }
                }

                tableInfo.close();
            }

            // The id column is only requested when it exists, and RouteDetail then gets null for
            // it; grouping by route yields one row per route value.
            Cursor routeCursor = database.query(
                    true,
                    "routes",
                    (schemaUpdated) ? (new String[] { "id", "route", "name", "direction", "polyline", "stops" }) : (new String[]{"route", "name", "direction", "polyline", "stops"}),
                    dayOfWeek + "=? AND '|' || stops || '|' LIKE ?",
                    new String[]{ Integer.toString(1), "%|" + stopId + "|%" },
                    "route",
                    null,
                    null,
                    null);

            if(routeCursor.moveToFirst()) {
                do {
                    RouteDetail route = new RouteDetail(
                            (schemaUpdated) ? (routeCursor.getString(routeCursor.getColumnIndex("id"))) : null,
                            routeCursor.getString(routeCursor.getColumnIndex("route")),
                            routeCursor.getString(routeCursor.getColumnIndex("name")),
                            routeCursor.getString(routeCursor.getColumnIndex("direction")),
                            dayOfWeek,
                            decodePolyline(routeCursor.getString(routeCursor.getColumnIndex("polyline"))),
                            parseStopList(routeCursor.getString(routeCursor.getColumnIndex("stops"))));

                    routes.add(route);
                } while(routeCursor.moveToNext());
            }

            routeCursor.close();
        }

        cursor.close();

        // Orders by route, then name, then id.
        Collections.sort(routes, new Comparator<RouteDetail>() {
            @Override
            public int compare(RouteDetail route1, RouteDetail route2) {
                int result = route1.getRoute().compareTo(route2.getRoute());

                if(result == 0) {
                    result = route1.getName().compareTo(route2.getName());
                }

                if(result == 0) {
                    result = route1.getId().compareTo(route2.getId());
                }

                return result;
            }
        });

        return routes;
    }

    /**
     * Pairs a decoded number with the index just past its characters, so decoding can resume
     * there.
     */
    public class DecodedValue {
        private int value;
        private int nextIndex;

        public DecodedValue(int value, int nextIndex) {
            this.value = value;
            this.nextIndex = nextIndex;
        }

        public int getValue() {
            return value;
        }

        public int getNextIndex() {
            return nextIndex;
        }
    }

    // Decodes one signed value of an encoded polyline starting at the given index
    private DecodedValue decodeChunk(String encodedString, int index) {
        int character;
        int value = 0;
        int bits;
        int bitOffset = 0;

        do {
            // Each character carries 5 data bits after subtracting 63; a result of 0x20 or more
            // means another character follows, and each later group is shifted 5 bits higher.
            character = encodedString.charAt(index++) - 63;

            bits = character & 0x1F;
            value |= bits << bitOffset;

            bitOffset += 5;
        } while (character >= 0x20);

        // The lowest bit holds the sign: 'A' gives 2, which is even and becomes 1, while '@' gives
        // 1, which is odd and becomes ~0 = -1.
        if ((value & 1) > 0) {
            value = ~(value >> 1);
        } else {
            value >>= 1;
        }

        return new DecodedValue(value, index);
    }

    /**
     * Values come in latitude/longitude pairs, each a change from the previous point, so running
     * sums rebuild the absolute coordinates.
     */
    protected List<LatLng> decodePolyline(String encodedString) {
        DecodedValue decodedValue;
        List<LatLng> positions = new ArrayList<>();

        int index = 0;
        int nextIndex;

        // Equals 10.0; multiplying by it and dividing by 1E6 scales by 1e-5, so "A@" decodes to
        // the single point (0.00001, -0.00001).
        double divisor = 1000000.0 / 100000.0;

        double latitude = 0.0;
        double longitude = 0.0;

        while (index < encodedString.length()) {
            decodedValue = decodeChunk(encodedString, index);
            nextIndex = decodedValue.getNextIndex();

            latitude += decodedValue.getValue();

            decodedValue = decodeChunk(encodedString, nextIndex);
            nextIndex = decodedValue.getNextIndex();

            longitude += decodedValue.getValue();

            index = nextIndex;

            positions.add(new LatLng(latitude * divisor / 1E6, longitude * divisor / 1E6));
        }

        return positions;
    }
}
