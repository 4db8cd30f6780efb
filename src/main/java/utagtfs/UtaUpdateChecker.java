/*
 * Adds nothing to UpdateChecker and only passes the activity through.
 */
package utagtfs;

import androidx.fragment.app.FragmentActivity;

import gtfs.UpdateChecker;

public class UtaUpdateChecker extends UpdateChecker {
    public UtaUpdateChecker(FragmentActivity activity) {
        super(activity);
    }
}
