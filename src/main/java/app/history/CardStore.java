/*
 * Saves and reads user "cards" (close-stop requests, monitoring requests, schedules and
 * stop-to-stop schedules) through a content provider whose URIs and column names each subclass
 * supplies, and also loads and reads the history and basic text tables. The column maps are built
 * once at construction, and every query, insert, update and read helper looks up real column names
 * through them, so the enums work as keys apart from the schema's naming. Each save method builds
 * ContentValues, queries for an existing card of the same type by a matching key (JSON, title, or
 * title plus subtitle), then updates that card or inserts a new one. Loaders return rows sorted by
 * date or another chosen order, and the read helpers pull typed values from the current cursor
 * row. The remaining abstract methods let each transit system plug in its own factories, data
 * sources, settings and capabilities.
 */
package app.history;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.gallatec.transittracker.alerts.AlertDao;
import com.gallatec.transittracker.alerts.AlertDefinition;
import com.gallatec.transittracker.model.ScheduleStops;
import com.gallatec.transittracker.model.api.Days;
import com.gallatec.transittracker.model.api.Schedule;
import com.gallatec.transittracker.model.api.Stop;
import com.gallatec.transittracker.schedule.ScheduleRequester;
import com.gallatec.transittracker.track.MonitoringRequest;
import com.gallatec.transittracker.track.RouteMonitoringRequest;
import com.gallatec.transittracker.track.StopMonitoringRequest;
import com.gallatec.transittracker.ui.TransitTrackerActivity;
import com.gallatec.transittracker.ui.input.TransitKeyboardView;
import com.gallatec.transittracker.ui.track.MonitoringLoader;
import com.gallatec.transittrackerfree.ui.AdTransitTrackerActivity;
import com.gallatec.utatracker.R;

import gtfs.GtfsDatabaseHelper;
import home.HomeFragment;
import keyboard.KeyboardController;
import app.track.MonitoringRequestFactory;
import app.request.CloseStopsRequest;
import region.RouteData;
import app.ui.RouteInfo;
import app.ui.StopStore;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Describes a database of "cards" for the given bus system. A card is a close stops request,
 * a monitoring request, a schedule, or a schedule between two stops.
 *
 * Also reads the history and basic text tables of the bus system.
 */
public abstract class CardStore {

    /**
     * These maps are filled by abstract methods called during base-class construction, before any
     * subclass field initializers run, so an implementation must build its map without relying on
     * its own instance fields. A key the subclass leaves out maps to null, which string
     * concatenation turns into the text "null" inside selection and sort strings.
     */
    private final HashMap<CardColumn, String> cardColumns = createCardColumns();
    private final HashMap<HistoryColumn, String> historyColumns = createHistoryColumns();
    private final HashMap<BasicColumn, String> basicColumns = createBasicColumns();

    protected CardStore() {}

    public abstract ContentValues createBasicValues(Date dateTime, String text);

    /**
     * Null projection and selection return every column of every row; the sort clause on the
     * mapped date-time column puts the newest rows first.
     */
    public Loader<Cursor> createBasicLoader(Context context) {
        return new CursorLoader(context,
                getBasicUri(),
                null,
                null,
                null,
                basicColumns.get(BasicColumn.DATE_TIME) + " DESC");
    }

    public abstract MonitoringRequestFactory createMonitoringRequestFactory();

    public abstract MonitoringLoader createMonitoringLoader(FragmentActivity activity);

    public abstract String getScheduleName(Schedule schedule);

    public abstract ScheduleRequester createScheduleRequester(Context context);

    public int getLightThemeRes() {
        return R.style.TransitTrackerThemeLight;
    }

    public int getDarkThemeRes() {
        return R.style.TransitTrackerThemeDark;
    }

    public abstract Uri getBasicUri();

    protected abstract HashMap<BasicColumn, String> createBasicColumns();

    public abstract boolean isHistoryEnabled();

    public abstract HashMap<CardColumn, String> createCardColumns();

    public abstract Uri getCardsUri();

    public abstract KeyboardController createKeyboardController(Activity activity, TransitKeyboardView keyboard);

    public abstract KeyboardController createKeyboardControllerFor(Activity activity, TransitKeyboardView keyboard, boolean previewEnabled);

    public abstract DefaultCardsInserter createDefaultCardsInserter(Context context);

    protected abstract HashMap<HistoryColumn, String> createHistoryColumns();

    public abstract Uri getHistoryUri();

    public abstract ContentValues createHistoryValues(Date dateTime, String text);

    /**
     * Same shape as the basic loader: all rows of the history table, newest first by its mapped
     * date-time column.
     */
    public Loader<Cursor> createHistoryLoader(Context context) {
        return new CursorLoader(context,
                getHistoryUri(),
                null,
                null,
                null,
                historyColumns.get(HistoryColumn.DATE_TIME) + " DESC");
    }

    /**
     * The stored long is read as milliseconds since the epoch, the unit java.util.Date expects;
     * the cursor must already be positioned on a row.
     */
    public Date readBasicDate(Cursor cursor) {
        return new Date(cursor.getLong(cursor.getColumnIndex(basicColumns.get(BasicColumn.DATE_TIME))));
    }

    public String readBasicText(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(basicColumns.get(BasicColumn.TEXT)));
    }

    public Date readHistoryDate(Cursor cursor) {
        return new Date(cursor.getLong(cursor.getColumnIndex(historyColumns.get(HistoryColumn.DATE_TIME))));
    }

    public String readHistoryText(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(historyColumns.get(HistoryColumn.TEXT)));
    }

    public abstract Class<?> getActivityClass();

    public abstract Class<?> getSourceActivityClass();

    public abstract String[] getRequiredColumns();

    public abstract String[] getOptionalColumns();

    public abstract String getSourceTag();

    public abstract GtfsDatabaseHelper loadCachedData(Context context) throws IOException;

    public abstract RouteData createRouteData();

    public abstract StopStore createStopStore();

    public abstract AlertDao createAlertStore(Context context);

    public abstract AlertDefinition createAlertDefinition();

    public abstract String[] getSearchFields();

    public abstract LatLng getDefaultLocation();

    public abstract Class<?> getMessagesServiceClass();

    public abstract String[] getMessageChannels();

    /** Whether the agency's stops can be tracked, which offers "Track stop" on schedule maps. */
    public abstract boolean isStopTrackingSupported();

    public void saveCloseStopsRequest(Context context, CloseStopsRequest request) {
        String json = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(request);

        ContentValues contentValues = new ContentValues();
        contentValues.put(cardColumns.get(CardColumn.TYPE), "close_stops_request");
        contentValues.put(cardColumns.get(CardColumn.TITLE), request.getTitle());
        // For example a request with 5 stops and route filter "830" gives "5 stops | route filter:
        // 830"; with no filter it is just "5 stops".
        contentValues.put(cardColumns.get(CardColumn.SUBTITLE), request.getStopCount() + " stops" + ((request.getRouteFilter() != null) ? " | route filter: " + request.getRouteFilter() : ""));
        // Both times are set to now, and since the same values feed the update branch, re-saving
        // an existing card moves its added time as well as its last-used time.
        contentValues.put(cardColumns.get(CardColumn.DATE_TIME), Calendar.getInstance().getTimeInMillis());
        contentValues.put(cardColumns.get(CardColumn.LAST_USED), Calendar.getInstance().getTimeInMillis());
        contentValues.put(cardColumns.get(CardColumn.JSON), json);

        boolean createCard;
        long cardId;
        Cursor cursor = null;
        // The cursor is closed in finally even if the query or move throws; a null cursor is
        // treated like no match, so a new card is inserted.
        try {
            cursor = context.getContentResolver().query(getCardsUri(),
                    null,
                    cardColumns.get(CardColumn.TYPE) + "=? AND " + cardColumns.get(CardColumn.JSON) + "=?",
                    new String[] {"close_stops_request", json},
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                createCard = false;
                // The null projection returns all columns, so the ID column that readId needs is
                // present.
                cardId = readId(cursor);
            } else {
                createCard = true;
                cardId = -1;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        final ContentResolver cr = context.getContentResolver();
        if (createCard) {
            cr.insert(getCardsUri(), contentValues);
        } else {
            // Updating by ID changes only the first matched row, even if several rows share the
            // same JSON.
            cr.update(getCardsUri(), contentValues, cardColumns.get(CardColumn.ID) + "=?", new String[] {Long.toString(cardId)});
        }
    }

    public void saveMonitoringRequest(Context context, MonitoringRequest monitoringRequest) {
        String json = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(monitoringRequest);

        ContentValues contentValues = new ContentValues();
        contentValues.put(cardColumns.get(CardColumn.TYPE), "monitoring_request");
        // SUBTYPE stores the enum ordinal, so the Type sort follows the enum's declaration order
        // and stored rows depend on that order staying fixed.
        contentValues.put(cardColumns.get(CardColumn.SUBTYPE), monitoringRequest.getType().ordinal());
        contentValues.put(cardColumns.get(CardColumn.TITLE), monitoringRequest.getTitle());
        String subtitle;
        // Routes and Stops cast to their concrete request classes to get a description, which
        // assumes the reported type matches the object's class; Vehicles gets fixed text and any
        // other type an empty subtitle.
        switch (monitoringRequest.getType()) {
            case Routes:
                subtitle = ((RouteMonitoringRequest) monitoringRequest).getDescription();
                break;
            case Stops:
                subtitle = ((StopMonitoringRequest) monitoringRequest).getDescription();
                break;
            case Vehicles:
                subtitle = "vehicle number";
                break;
            default:
                subtitle = "";
        }
        contentValues.put(cardColumns.get(CardColumn.SUBTITLE), subtitle);
        contentValues.put(cardColumns.get(CardColumn.DATE_TIME), Calendar.getInstance().getTimeInMillis());
        contentValues.put(cardColumns.get(CardColumn.LAST_USED), Calendar.getInstance().getTimeInMillis());
        contentValues.put(cardColumns.get(CardColumn.JSON), json);

        boolean createCard;
        long cardId;
        Cursor cursor = null;
        // Matches on type and exact JSON text; closing in finally keeps the cursor from leaking on
        // any exit path.
        try {
            cursor = context.getContentResolver().query(getCardsUri(),
                    null,
                    cardColumns.get(CardColumn.TYPE) + "=? AND " + cardColumns.get(CardColumn.JSON) + "=?",
                    new String[] {"monitoring_request", json},
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                createCard = false;
                cardId = readId(cursor);
            } else {
                createCard = true;
                cardId = -1;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Insert when nothing matched, otherwise update only the row whose ID was read above.
        if (createCard) {
            context.getContentResolver().insert(getCardsUri(), contentValues);
        } else {
            context.getContentResolver().update(getCardsUri(), contentValues, cardColumns.get(CardColumn.ID) + "=?", new String[] {Long.toString(cardId)});
        }
    }

    /**
     * Here the JSON column holds the absolute path of a file rather than JSON, or an empty string
     * when no file is given. Cards are matched on type and title only, so a schedule with an
     * existing title replaces that card's subtitle, path and times.
     */
    public void saveSchedule(Context context, Schedule schedule, File jsonFile) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put(cardColumns.get(CardColumn.TYPE), "schedule");
        contentValues.put(cardColumns.get(CardColumn.TITLE), schedule.getTitle());
        contentValues.put(cardColumns.get(CardColumn.SUBTITLE), schedule.getSubtitle());
        contentValues.put(cardColumns.get(CardColumn.DATE_TIME), Calendar.getInstance().getTimeInMillis());
        contentValues.put(cardColumns.get(CardColumn.LAST_USED), Calendar.getInstance().getTimeInMillis());
        contentValues.put(cardColumns.get(CardColumn.JSON), jsonFile != null ? jsonFile.getAbsolutePath() : "");

        // Only when the context is this activity type is the save recorded, under the source tag
        // and the subclass-chosen schedule name with no stop; other contexts skip the recording.
        if (context instanceof AdTransitTrackerActivity) {
            ((TransitTrackerActivity) context).recordSavedSchedule(getSourceTag(), getScheduleName(schedule), null);
        }

        boolean scheduleExists;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(getCardsUri(),
                    null,
                    cardColumns.get(CardColumn.TYPE) + "=? AND " + cardColumns.get(CardColumn.TITLE) + "=?",
                    new String[] {"schedule", schedule.getTitle()},
                    null
            );
            scheduleExists = (cursor != null && cursor.moveToFirst());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        final ContentResolver cr = context.getContentResolver();
        if (!scheduleExists) {
            cr.insert(getCardsUri(), contentValues);
        } else {
            // The update uses the same type-and-title condition as the lookup, so every schedule
            // card with that title is overwritten, not only the first.
            cr.update(getCardsUri(),
                    contentValues,
                    cardColumns.get(CardColumn.TYPE) + "=? AND " + cardColumns.get(CardColumn.TITLE) + "=?",
                    new String[] {"schedule", schedule.getTitle()}
            );
        }
    }

    public void saveScheduleStops(Context context, String scheduleId, String routeName, String directionName, boolean combine,
                                  String serviceName, Days days, Stop originStop, Stop destinationStop) {
        Gson gson = new GsonBuilder().create();
        // For example route name "4" and direction name "Canyon Line" give title "4 - Canyon Line".
        String title = String.format("%s - %s", routeName, directionName);
        // For example origin "Main St", destination "5th Ave" and a day label "Weekdays" give the
        // three-line subtitle "Main St", "to 5th Ave", "Weekdays".
        String subtitle = String.format("%s\nto %s\n%s", originStop.getName(), destinationStop.getName(), days.getLabel(context));

        // Stops are stored by ID and days by their toString form, while the subtitle keeps the
        // display names and label.
        String json = gson.toJson(new ScheduleStops(scheduleId, routeName, directionName, combine, serviceName, days.toString(), originStop.getId(), destinationStop.getId()));

        final ContentValues contentValues = new ContentValues();
        contentValues.put(cardColumns.get(CardColumn.TYPE), "schedule_stops");
        contentValues.put(cardColumns.get(CardColumn.TITLE), title);
        contentValues.put(cardColumns.get(CardColumn.SUBTITLE), subtitle);
        contentValues.put(cardColumns.get(CardColumn.DATE_TIME), Calendar.getInstance().getTimeInMillis());
        contentValues.put(cardColumns.get(CardColumn.LAST_USED), Calendar.getInstance().getTimeInMillis());
        contentValues.put(cardColumns.get(CardColumn.JSON), json);

        if (context instanceof AdTransitTrackerActivity) {
            TransitTrackerActivity adContext = (TransitTrackerActivity) context;
            // Records both the origin and the destination stop under the same schedule.
            adContext.recordSavedSchedule(getSourceTag(), scheduleId, originStop.getId());
            adContext.recordSavedSchedule(getSourceTag(), scheduleId, destinationStop.getId());
        }

        boolean createCard;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(getCardsUri(),
                    null,
                    cardColumns.get(CardColumn.TYPE) + "=? AND " + cardColumns.get(CardColumn.TITLE) + "=? AND " + cardColumns.get(CardColumn.SUBTITLE) + "=?",
                    new String[] {"schedule_stops", title, subtitle},
                    null
            );
            // A null cursor or an empty result both mean the card is new.
            createCard = (cursor == null || !cursor.moveToFirst());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        final ContentResolver cr = context.getContentResolver();
        if (createCard) {
            cr.insert(getCardsUri(), contentValues);
        } else {
            // The update condition repeats all three lookup keys, so every row matching them is
            // overwritten.
            cr.update(getCardsUri(),
                    contentValues,
                    cardColumns.get(CardColumn.TYPE) + "=? AND " + cardColumns.get(CardColumn.TITLE) + "=? AND " + cardColumns.get(CardColumn.SUBTITLE) + "=?",
                    new String[] {"schedule_stops", title, subtitle}
            );
        }
    }

    public abstract RouteInfo createRouteRequest(String number, String name);

    /**
     * The delete runs asynchronously on the handler with token 0; the cookie is handed back to the
     * handler's completion callback.
     */
    public void deleteCard(AsyncQueryHandler queryHandler, Object cookie, long cardId) {
        queryHandler.startDelete(0, cookie, getCardsUri(), cardColumns.get(CardColumn.ID) + "=?", new String[] {Long.toString(cardId)});
    }

    /**
     * Every card whose JSON column exactly equals the old file's absolute path is repointed to the
     * new path, matching the path form saveSchedule writes; other rows are untouched.
     */
    public void updateJsonPath(Context context, File oldFile, File newFile) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put(cardColumns.get(CardColumn.JSON), newFile.getAbsolutePath());

        context.getContentResolver().update(getCardsUri(), contentValues, cardColumns.get(CardColumn.JSON) + "=?", new String[] {oldFile.getAbsolutePath()});
    }

    public abstract String getTitle();

    /**
     * Returns an unsorted cursor over all cards that the caller must close, as
     * DefaultCardsInserter does.
     */
    public Cursor queryAll(Context context) {
        return context.getContentResolver().query(getCardsUri(), null, null, null, null);
    }

    /**
     * Returns at most the rows with this ID; the caller must close the cursor.
     */
    public Cursor queryById(Context context, long id) {
        return context.getContentResolver().query(getCardsUri(), null, cardColumns.get(CardColumn.ID) + "=?", new String[] {Long.toString(id)}, null);
    }

    /**
     * The extra projected column casts the title to an integer as NUM_TITLE, so numeric titles
     * sort by value: "2" comes before "10", where text order would put "10" first. Type sorts by
     * type descending, then subtype ordinal, then numeric title; any other Sort value leaves the
     * order null, the provider's default.
     */
    public Loader<Cursor> createSortedLoader(Context context, HomeFragment.Sort sortOrder) {
        String sortOrderString = null;
        switch (sortOrder) {
            case LastAdded:
                sortOrderString = cardColumns.get(CardColumn.DATE_TIME) + " DESC";
                break;
            case LastUsed:
                sortOrderString = cardColumns.get(CardColumn.LAST_USED) + " DESC";
                break;
            case Title:
                sortOrderString = "NUM_TITLE";
                break;
            case Type:
                sortOrderString = cardColumns.get(CardColumn.TYPE) + " DESC, " + cardColumns.get(CardColumn.SUBTYPE) + ", NUM_TITLE";
                break;
        }

        return new CursorLoader(context,
                getCardsUri(),
                new String[] {cardColumns.get(CardColumn.ID),
                        cardColumns.get(CardColumn.TYPE),
                        cardColumns.get(CardColumn.SUBTYPE),
                        cardColumns.get(CardColumn.TITLE),
                        cardColumns.get(CardColumn.SUBTITLE),
                        cardColumns.get(CardColumn.JSON),
                        cardColumns.get(CardColumn.DATE_TIME),
                        cardColumns.get(CardColumn.LAST_USED),
                        // Title as a number, used by the NUM_TITLE sort orders
                        "CAST(" + cardColumns.get(CardColumn.TITLE) + " AS INT) AS NUM_TITLE"},
                null,
                null,
                sortOrderString
        );
    }

    /**
     * These readers need a cursor positioned on a row that includes the mapped column; the
     * projection in createSortedLoader includes every card column.
     */
    public long readId(Cursor cursor) {
        return cursor.getLong(cursor.getColumnIndex(cardColumns.get(CardColumn.ID)));
    }

    public String readJson(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(cardColumns.get(CardColumn.JSON)));
    }

    public String readSubtitle(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(cardColumns.get(CardColumn.SUBTITLE)));
    }

    public String readSubtype(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(cardColumns.get(CardColumn.SUBTYPE)));
    }

    public String readTitle(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(cardColumns.get(CardColumn.TITLE)));
    }

    public String readType(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(cardColumns.get(CardColumn.TYPE)));
    }

    /**
     * Keys only; each subclass maps them to its own column names through createCardColumns.
     */
    public enum CardColumn {
        ID, TYPE, SUBTYPE, TITLE, SUBTITLE, JSON, DATE_TIME, LAST_USED
    }

    /**
     * Keys for the history table's columns, mapped by createHistoryColumns.
     */
    public enum HistoryColumn {
        ID, DATE_TIME, TEXT
    }

    /**
     * Keys for the basic text table's columns, mapped by createBasicColumns.
     */
    public enum BasicColumn {
        ID, DATE_TIME, TEXT
    }
}
