/*
 * Shows saved cards from a cursor, choosing each row's icon, title size and popup menu by the
 * card's type. The popup can delete a card, which also removes the data file of a schedule card,
 * or send the card's title to one of two schedule requesters. A completed map request and a
 * completed update request each replace the fragment container with a new fragment and add the
 * change to the back stack; a failed one shows a dialog with the failure message. Deletes run
 * through an AsyncQueryHandler whose completion calls notifyDataSetChanged.
 */
package app.adapters;

import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentTransaction;

import com.gallatec.transittracker.model.ScheduleStops;
import com.gallatec.transittracker.model.api.Schedule;
import com.gallatec.transittracker.schedule.ScheduleRequester;
import com.gallatec.transittracker.ui.TransitTrackerActivity;
import com.gallatec.utatracker.R;

import java.io.File;

import app.schedule.ScheduleFragment;
import app.schedule.ScheduleMapFragment;

public class TransitCardAdapter extends CursorAdapter {

    private TransitTrackerActivity activity;
    private final LayoutInflater inflater;
    private boolean lightTheme;
    private AsyncQueryHandler queryHandler;
    private ScheduleRequester mapRequester, updateRequester;
    /**
     * Read when an update request completes, for the "combine_services" setting, which defaults to
     * true.
     */
    protected SharedPreferences preferences;

    public TransitCardAdapter(TransitTrackerActivity activity, Cursor cursor, boolean lightTheme) {
        super(activity, cursor, false);
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        this.activity = activity;
        this.lightTheme = lightTheme;
        this.inflater = LayoutInflater.from(activity);
        // Passed to every card delete, so the refresh below runs only after the delete has
        // finished, on the thread that built this adapter.
        this.queryHandler = new AsyncQueryHandler(activity.getContentResolver())
        {
            @Override
            protected void onDeleteComplete(int token, Object cookie, int result)
            {
                notifyDataSetChanged();
            }
        };
        // Two requesters each keep their own listener, so a completed request knows whether to
        // open the map or the schedule.
        this.mapRequester = this.activity.getCardStore().createScheduleRequester(activity);
        mapRequester.setScheduleRequestListener(new ScheduleRequester.ScheduleRequestListener() {
            @Override
            public void requestCompleted(Schedule schedule) {
                // The map fragment also gets the card store's stop tracking support and source
                // tag.
                ScheduleMapFragment m = ScheduleMapFragment.newInstance(schedule, activity.getCardStore().isStopTrackingSupported(), activity.getCardStore().getSourceTag());
                FragmentTransaction transaction = TransitCardAdapter.this.activity.getSupportFragmentManager().beginTransaction();
                // The last two animations play when the user goes back from the new fragment.
                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                transaction.replace(R.id.fragment_container, m, "fragment");
                // Adding to the back stack lets back return to the card list.
                transaction.addToBackStack(null);
                transaction.commit();
            }
            @Override
            public void requestCancelled() {
                /* ignore */
            }
            @Override
            public void requestFailed(String message) {
                new AlertDialog.Builder(TransitCardAdapter.this.activity)
                        .setMessage(TransitCardAdapter.this.activity.getString(R.string.route_download_failed, message))
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        });
        this.updateRequester = this.activity.getCardStore().createScheduleRequester(activity);
        updateRequester.setScheduleRequestListener(new ScheduleRequester.ScheduleRequestListener() {
            @Override
            public void requestCompleted(Schedule schedule) {
                // A null schedule opens nothing and shows no dialog.
                if (schedule != null) {
                    // Built from the schedule's id, number and name plus the combine setting, with
                    // the last four arguments left null.
                    ScheduleStops scheduleStops = new ScheduleStops(schedule.getId(), schedule.getNumber(), schedule.getName(), preferences.getBoolean("combine_services", true), null, null, null, null);
                    ScheduleFragment m = ScheduleFragment.newInstance(scheduleStops);
                    FragmentTransaction transaction = TransitCardAdapter.this.activity.getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                    transaction.replace(R.id.fragment_container, m, "fragment");
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            }
            @Override
            public void requestCancelled() {
                /* ignore */
            }
            @Override
            public void requestFailed(String message) {
                new AlertDialog.Builder(TransitCardAdapter.this.activity)
                        .setMessage(TransitCardAdapter.this.activity.getString(R.string.route_download_failed, message))
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        });
    }

    /**
     * Holds the views looked up once in newView so bindView needn't search the row again.
     */
    static public class CardHolder {
        ImageView imageView;
        TextView titleView;
        TextView subtitleView;
        ImageButton menuButton;
    }

    @Override
    public void bindView(View row, Context context, Cursor cursor) {
        CardHolder holder = (CardHolder) row.getTag();
        final String cardType = TransitCardAdapter.this.activity.getCardStore().readType(cursor);
        // Card types other than the four handled below leave both ids at -1 and leave the title's
        // text size as it was.
        int imageResId = -1;
        int menuId = -1;
        if (cardType.equals("monitoring_request")) {
            imageResId = lightTheme ? R.drawable.track_light : R.drawable.track_dark;
            // Title sizes in sp are 32 for tracking and schedule cards, 16 for schedule stop cards
            // and 18 for close stop cards.
            holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
            menuId = R.menu.transit_card_track;
        }
        else if (cardType.equals("schedule")) {
            imageResId = lightTheme ? R.drawable.schedule_light : R.drawable.schedule_dark;
            holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
            menuId = R.menu.transit_card_schedule;
        }
        else if (cardType.equals("schedule_stops")) {
            imageResId = lightTheme ? R.drawable.schedule_light : R.drawable.schedule_dark;
            holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            menuId = R.menu.transit_card_schedule_stops;
        }
        else if (cardType.equals("close_stops_request")) {
            imageResId = lightTheme ? R.drawable.stops_light : R.drawable.stops_dark;
            holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            menuId = R.menu.transit_card_stops;
        }
        // Values are read now and kept in finals because the cursor moves on to other rows before
        // the menu is used.
        final long id = TransitCardAdapter.this.activity.getCardStore().readId(cursor);
        final String title = TransitCardAdapter.this.activity.getCardStore().readTitle(cursor);
        final String subTitle = TransitCardAdapter.this.activity.getCardStore().readSubtitle(cursor);
        final String json = activity.getCardStore().readJson(cursor);
        holder.imageView.setImageResource(imageResId);
        // An empty or null title or subtitle hides its view instead of showing blank text.
        if (title != null && title.length() > 0) {
            holder.titleView.setVisibility(View.VISIBLE);
            holder.titleView.setText(title);
        } else {
            holder.titleView.setVisibility(View.GONE);
        }
        if (subTitle != null && subTitle.length() > 0) {
            holder.subtitleView.setVisibility(View.VISIBLE);
            holder.subtitleView.setText(subTitle);
        } else {
            holder.subtitleView.setVisibility(View.GONE);
        }
        // A final copy is needed because menuId is reassigned above and the click listener must
        // capture it.
        final int menuId_ = menuId;
        // The listener is set on every bind, so a reused row acts on the card it currently shows.
        holder.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(activity, v);
                popup.getMenuInflater().inflate(menuId_, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == R.id.delete) {
                            /*
                             * Delete the card
                             */
                            activity.getCardStore().deleteCard(queryHandler, null, id);
                            /*
                             * If it was a schedule card, delete the data file as well.
                             */
                            if (cardType.equals("schedule")) {
                                // The card's json column holds the data file's absolute path.
                                File file = new File(json);
                                // The file is deleted only when it exists; other card types keep
                                // no file here.
                                if (file.exists()) {
                                    file.delete();
                                }
                            }
                        }
                        else if (item.getItemId() == R.id.view_map) {
                            // Both menu actions request a schedule by the card's title; the
                            // completed request opens the map.
                            mapRequester.request(title, true, true);
                        }
                        else if (item.getItemId() == R.id.update) {
                            // Same title-based request, whose completion opens the schedule
                            // fragment.
                            updateRequester.request(title, false, true);
                        }
                        return false;
                    }
                });
                popup.show();
            }
        });
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup container) {
        // Inflated against the container without attaching, so the row gets the parent's layout
        // params while the adapter returns it.
        View row = inflater.inflate(lightTheme ? R.layout.transit_card_light : R.layout.transit_card_dark,
                container, false);

        CardHolder holder = new CardHolder();
        holder.imageView = (ImageView) row.findViewById(R.id.card_image);
        holder.titleView = (TextView) row.findViewById(R.id.card_title);
        holder.subtitleView = (TextView) row.findViewById(R.id.card_subtitle);
        holder.menuButton = (ImageButton) row.findViewById(R.id.menu);

        row.setTag(holder);

        return row;
    }

}
