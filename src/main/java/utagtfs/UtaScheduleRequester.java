package utagtfs;

import android.content.Context;

import com.gallatec.transittracker.schedule.ScheduleRequester;

import app.history.CardStore;

/**
 * The schedule requester of the UTA card store, which saves the schedule cards.
 */
public class UtaScheduleRequester extends ScheduleRequester {
    private final CardStore cardStore;

    public UtaScheduleRequester(Context context, CardStore cardStore) {
        super(context);
        this.cardStore = cardStore;
    }

    @Override
    protected String getClassName() {
        return UtaScheduleRequester.class.getName();
    }

    @Override
    protected CardStore getTransitTrackerHelper() {
        return cardStore;
    }
}
