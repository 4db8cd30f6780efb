/*
 * Asks the server, at most once a day unless the user requests it, whether a newer route and stop
 * database than the stored version exists. Both the stored version and the time of the next
 * allowed automatic check come from the default shared preferences. The request is asynchronous;
 * its callback shows an update dialog, or records the next check time and, for on-demand checks,
 * confirms that the data is current.
 */
package gtfs;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.gallatec.transittracker.api.Api;
import com.gallatec.transittracker.model.api.UpdateAvailableResponse;
import com.gallatec.utatracker.R;

import app.history.ConnectivityChecker;
import app.ui.UpdateDialogFragment;
import app.net.ApiCallback;

import java.util.Calendar;

import retrofit2.Call;
import retrofit2.Response;

public abstract class UpdateChecker {
    private FragmentActivity activity;

    public UpdateChecker(FragmentActivity activity) {
        this.activity = activity;
    }

    public void checkForUpdates(final boolean checkOnDemand) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);

        // Both keys default to 0, so the first call checks, against version 0.
        int databaseVersion = preferences.getInt("gtfs_database_version", 0);
        long updateTimeout = preferences.getLong("gtfs_update_check", 0);

        if(checkOnDemand || System.currentTimeMillis() >= updateTimeout) {
            if(ConnectivityChecker.isConnected(activity)) {
                Api.checkDatabaseUpdate(activity, databaseVersion).enqueue(new ApiCallback<UpdateAvailableResponse>() {

                    @Override
                    public void onResponse(Call<UpdateAvailableResponse> call, Response<UpdateAvailableResponse> response) {
                        UpdateAvailableResponse checkResponse = null;

                        if(response != null) {
                            checkResponse = response.body();
                        }

                        // A failed request or an unsuccessful response changes nothing, so the
                        // next call checks again.
                        if(checkResponse != null && checkResponse.getSuccess()) {
                            if(checkResponse.getUpdateAvailable()) {
                                // The check time is not moved forward here, so a declined update
                                // is offered again on the next call; any exception from showing
                                // the dialog is ignored.
                                try {
                                    UpdateDialogFragment.newInstance(checkOnDemand, checkResponse.getVersion()).show(activity.getSupportFragmentManager(), "dialog");
                                } catch(Exception e) {}
                            } else {
                                SharedPreferences.Editor editor = preferences.edit();

                                // Schedules the next automatic check 24 hours from now; commit
                                // writes it before the callback continues.
                                Calendar newTimeout = Calendar.getInstance();
                                newTimeout.add(Calendar.HOUR, 24);

                                editor.putLong("gtfs_update_check", newTimeout.getTime().getTime());
                                editor.commit();

                                if(checkOnDemand) {
                                    new AlertDialog.Builder(activity)
                                            .setMessage("Your route/stops database is up to date.")
                                            .setPositiveButton(R.string.ok, null)
                                            .show();
                                }
                            }
                        }
                    }
                });
            }
        }
    }
}
