/*
 * Reuses StopSearchAdapter unchanged except for formatDirection, which returns the direction text
 * as given, so suggestions show it with no added formatting.
 */
package request;

import android.content.Context;

import java.util.List;

import app.adapters.StopSearchAdapter;
import app.ui.StopInfo;

/**
 * Stop suggestions for the track screen's number field.
 */
public class MonitoringAdapter extends StopSearchAdapter {
    public MonitoringAdapter(Context context, List<StopInfo> stops, int layoutResId, int limit) {
        super(context, stops, layoutResId, limit);
    }

    @Override
    protected String formatDirection(String direction) {
        return direction;
    }
}
