/*
 * Abstract base that only forwards its Context to the MonitoringLoader constructor and adds no
 * behavior.
 */
package app.track.uta;

import android.content.Context;

import com.gallatec.transittracker.ui.track.MonitoringLoader;

public abstract class BaseTrackFragment extends MonitoringLoader {
    public BaseTrackFragment(Context context) {
        super(context);
    }
}
