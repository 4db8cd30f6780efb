/*
 * Supplies the free UTA edition's pieces to the shared CardStore. It gives the content URIs and
 * column-name maps for the cards, messages and history tables, plus factories for monitoring
 * requests, track loaders, schedule requesters, keyboards and alerts. Several anonymous subclasses
 * (track loader, schedule requester, default-card inserter) return this same instance from
 * getCardStore, so they all read their settings from it. History rows reuse the message row
 * format, and the agency string serves as source tag, message channel and title.
 */
package utalite;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.model.LatLng;
import com.gallatec.transittracker.alerts.AlertDao;
import com.gallatec.transittracker.alerts.AlertDefinition;
import com.gallatec.transittracker.model.api.Schedule;
import com.gallatec.transittracker.schedule.ScheduleRequester;
import com.gallatec.transittracker.ui.input.TransitKeyboardView;
import com.gallatec.transittracker.ui.track.MonitoringLoader;
import com.gallatec.utatrackerfree.MainActivity;
import com.gallatec.utatrackerfree.UtaLiteAlertDefinition;
import com.gallatec.utatrackerfree.UtaLiteGetMessagesService;
import com.gallatec.utatrackerfree.provider.UtaLiteProvider;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

import app.history.CardStore;
import app.history.DefaultCardsInserter;
import app.request.CloseStopsRequest;
import app.track.MonitoringRequestFactory;
import app.track.uta.BaseTrackFragment;
import app.ui.RouteInfo;
import app.ui.StopStore;
import gtfs.GtfsDatabaseHelper;
import keyboard.KeyboardController;
import keyboard.KeyboardPresenter;
import region.RouteData;
import request.RouteRequest;
import utagtfs.UtaDatabaseHelper;
import utatrack.UtaMonitoringRequestFactory;

/**
 * The card store of the free UTA edition: its tables live in UtaLiteProvider, its route and stop
 * data in the downloaded UTA database.
 */
public class UtaLiteCardStore extends CardStore {
    /** The agency, which is also the API's path segment. */
    private static final String AGENCY = "uta";

    /**
     * The time is stored as epoch milliseconds under the name mapped to DATE_TIME in
     * createBasicColumns; _id is not set here.
     */
    @Override
    public ContentValues createBasicValues(Date dateTime, String text) {
        ContentValues values = new ContentValues();
        values.put("date_time", dateTime.getTime());
        values.put("text", text);
        return values;
    }

    @Override
    public MonitoringRequestFactory createMonitoringRequestFactory() {
        return new UtaMonitoringRequestFactory();
    }

    @Override
    public MonitoringLoader createMonitoringLoader(FragmentActivity activity) {
        // Each call returns a new BaseTrackFragment bound to this store.
        return new BaseTrackFragment(activity) {
            @Override
            protected CardStore getCardStore() {
                return UtaLiteCardStore.this;
            }
        };
    }

    @Override
    public String getScheduleName(Schedule schedule) {
        // A schedule's id serves as its name.
        return schedule.getId();
    }

    @Override
    public ScheduleRequester createScheduleRequester(Context context) {
        return new ScheduleRequester(context) {
            @Override
            protected String getClassName() {
                // Here getClass() is the anonymous requester subclass, so the name is that
                // anonymous class's, not ScheduleRequester's.
                return getClass().getName();
            }

            @Override
            protected CardStore getCardStore() {
                return UtaLiteCardStore.this;
            }
        };
    }

    @Override
    public Uri getBasicUri() {
        return UtaLiteProvider.MESSAGES_URI;
    }

    @Override
    protected HashMap<BasicColumn, String> createBasicColumns() {
        // These names must match the columns of the table behind getBasicUri.
        HashMap<BasicColumn, String> columns = new HashMap<>();
        columns.put(BasicColumn.ID, "_id");
        columns.put(BasicColumn.DATE_TIME, "date_time");
        columns.put(BasicColumn.TEXT, "text");
        return columns;
    }

    @Override
    public boolean isHistoryEnabled() {
        return true;
    }

    @Override
    public HashMap<CardColumn, String> createCardColumns() {
        // The keys are the card fields CardStore reads; the values are column names in the table
        // behind getCardsUri.
        HashMap<CardColumn, String> columns = new HashMap<>();
        columns.put(CardColumn.ID, "_id");
        columns.put(CardColumn.TYPE, "type");
        columns.put(CardColumn.SUBTYPE, "subtype");
        columns.put(CardColumn.TITLE, "title");
        columns.put(CardColumn.SUBTITLE, "subtitle");
        columns.put(CardColumn.JSON, "json");
        columns.put(CardColumn.DATE_TIME, "date_time");
        columns.put(CardColumn.LAST_USED, "last_used");
        return columns;
    }

    @Override
    public Uri getCardsUri() {
        return UtaLiteProvider.CARDS_URI;
    }

    @Override
    public KeyboardController createKeyboardController(Activity activity, TransitKeyboardView keyboard) {
        // Uses the same presenter as createKeyboardControllerFor, with preview turned off.
        return new KeyboardPresenter(activity, keyboard, false);
    }

    @Override
    public KeyboardController createKeyboardControllerFor(Activity activity, TransitKeyboardView keyboard, boolean previewEnabled) {
        return new KeyboardPresenter(activity, keyboard, previewEnabled);
    }

    /** Seeds a close stops card at the central transfer point and a tracking card for route 4. */
    @Override
    public DefaultCardsInserter createDefaultCardsInserter(Context context) {
        return new DefaultCardsInserter(context) {
            @Override
            protected CardStore getCardStore() {
                return UtaLiteCardStore.this;
            }

            @Override
            protected void insertDefaultCards() {
                LatLng center = getDefaultLocation();
                // The seeded card's centre is getDefaultLocation, so changing that location moves
                // this card too.
                saveCloseStopsRequest(context, new CloseStopsRequest("Central Transfer", center.latitude, center.longitude, 5, null));
                // Id -1, route "4" and no name; the request comes from the same factory the store
                // hands out elsewhere.
                saveMonitoringRequest(context, createMonitoringRequestFactory().createRouteRequest(-1, "4", null));
            }
        };
    }

    @Override
    protected HashMap<HistoryColumn, String> createHistoryColumns() {
        // These are the same column names as createBasicColumns, which is why createHistoryValues
        // can reuse createBasicValues.
        HashMap<HistoryColumn, String> columns = new HashMap<>();
        columns.put(HistoryColumn.ID, "_id");
        columns.put(HistoryColumn.DATE_TIME, "date_time");
        columns.put(HistoryColumn.TEXT, "text");
        return columns;
    }

    @Override
    public Uri getHistoryUri() {
        return UtaLiteProvider.HISTORY_URI;
    }

    @Override
    public ContentValues createHistoryValues(Date dateTime, String text) {
        return createBasicValues(dateTime, text);
    }

    @Override
    public Class<?> getActivityClass() {
        return MainActivity.class;
    }

    @Override
    public Class<?> getSourceActivityClass() {
        return MainActivity.class;
    }

    @Override
    public String[] getRequiredColumns() {
        // An empty array, so no extra columns are demanded.
        return new String[0];
    }

    @Override
    public String[] getOptionalColumns() {
        return new String[0];
    }

    @Override
    public String getSourceTag() {
        return AGENCY;
    }

    @Override
    public GtfsDatabaseHelper loadCachedData(Context context) throws IOException {
        // Each call opens a new helper, and an IOException from opening the database reaches the
        // caller.
        return new UtaDatabaseHelper(context);
    }

    /** The Salt Lake valley. */
    @Override
    public RouteData createRouteData() {
        return new RouteData(40.40, -112.20, 41.10, -111.60);
    }

    @Override
    public StopStore createStopStore() {
        return new StopStore();
    }

    @Override
    public AlertDao createAlertStore(Context context) {
        return new UtaLiteAlertDao(context);
    }

    @Override
    public AlertDefinition createAlertDefinition() {
        return new UtaLiteAlertDefinition();
    }

    @Override
    public String[] getSearchFields() {
        return new String[0];
    }

    /** Central Transfer, in the middle of the valley. */
    @Override
    public LatLng getDefaultLocation() {
        return new LatLng(40.7050, -111.8900);
    }

    @Override
    public Class<?> getMessagesServiceClass() {
        return UtaLiteGetMessagesService.class;
    }

    @Override
    public String[] getMessageChannels() {
        // The one channel is the agency string.
        return new String[] {AGENCY};
    }

    @Override
    public boolean isStopTrackingSupported() {
        return true;
    }

    @Override
    public RouteInfo createRouteRequest(String number, String name) {
        // The RouteInfo handed back is a RouteRequest carrying the given number and name.
        return new RouteRequest(number, name);
    }

    @Override
    public String getTitle() {
        // The title is the agency string "uta" as it stands.
        return AGENCY;
    }
}
