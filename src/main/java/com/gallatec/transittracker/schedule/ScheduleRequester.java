/*
 * Fetches a route's schedule, preferring a JSON copy in local storage and going to the server only
 * when that copy is missing, disallowed or due for a check. request decides between the cached
 * file and the network. It checks for an update by sending the stored hash, then downloads and
 * rewrites the file when needed. Subclasses supply the card store that schedules are saved to and
 * may change how a route name becomes the query key. Results go to whichever listener is set when
 * they arrive; with none set, nothing is reported.
 */
package com.gallatec.transittracker.schedule;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.gson.Gson;
import com.gallatec.transittracker.api.Api;
import com.gallatec.transittracker.model.api.Schedule;
import com.gallatec.transittracker.model.api.ScheduleResponse;
import com.gallatec.transittracker.model.api.UpdateAvailableResponse;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Response;


import app.net.ApiCallback;

import app.history.ConnectivityChecker;
import app.history.CardStore;

abstract public class ScheduleRequester {
    public interface ScheduleRequestListener {
        void requestCompleted(Schedule schedule);
        void requestCancelled();
        void requestFailed(String errorMessage);
    }

    private Context mContext;
    /**
     * Holds whichever dialog is currently up, first the query spinner and then the download bar,
     * so cancel() dismisses the current one.
     */
    private ProgressDialog mProgressDialog;
    private ScheduleRequestListener mScheduleRequestListener;

    /**
     * Computed in int arithmetic, which the product 86,400,000 fits.
     */
    private static final long MILLISECONDS_IN_A_DAY = 1000 * 60 * 60 * 24;

    abstract protected String getClassName();

    abstract protected CardStore getCardStore();

    /**
     * The default query key is the upper-cased route, e.g. "abc" becomes "ABC"; it names both the
     * cache file and the per-route preference keys.
     */
    protected String getQueryRoute(String route) { return route.toUpperCase(); }

    public ScheduleRequester(Context context) {
        mContext = context;
    }

    public void request(final String route, boolean allowCached, final boolean saveToCard) {
        final String qualifiedRoute = getQueryRoute(route);
        final String filename = String.format("%s.json", qualifiedRoute);

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        // The "sd_card" preference picks app-specific external storage over internal storage;
        // after switching it, files in the other location are not seen, so the next request
        // downloads again.
        File dir = preferences.getBoolean("sd_card", false) ?
                mContext.getExternalFilesDir(null) :
                mContext.getFilesDir();

        final File file = new File(dir, filename);
        // Stays null unless caching is allowed and the file exists; below it serves only as that
        // flag.
        Date lastModified = null;

        if (allowCached && file.exists()) {
            lastModified = new Date(file.lastModified());
        }

        // The preference stores whole days as a string; the default "2" gives 2 × 86,400,000 =
        // 172,800,000 ms between update checks.
        long minimumTime = MILLISECONDS_IN_A_DAY *
                Integer.parseInt(preferences.getString("schedule_updates", "2"));

        long lastUpdateCheck = preferences.getLong("last_schedule_update_check_" + qualifiedRoute, 0);

        // True while the last check is still recent enough, within minimumTime of now.
        boolean checkedRecently = lastUpdateCheck + minimumTime > System.currentTimeMillis();

        // The literal "hash" is sent until a completed download stores the server's hash for this
        // route.
        String hash = preferences.getString("schedule_hash_" + qualifiedRoute, "hash");

        // The cached file is used with no network call when the last check is recent or the device
        // is offline; e.g. checked 1 day ago under the default 2 days, the file is read directly.
        if (lastModified != null && (checkedRecently || !ConnectivityChecker.isConnected
                (mContext))) {
            parseAndPublishSchedule(file, saveToCard);
            return;
        }

        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setMessage("querying route " + qualifiedRoute + "...");
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

        // The server is given the stored hash and answers only whether an update is available; the
        // schedule itself comes from a second call.
        Api.checkScheduleUpdate(mContext, qualifiedRoute, hash)
                .enqueue(new ApiCallback<UpdateAvailableResponse>() {
                    @Override
                    public void onResponse(Call<UpdateAvailableResponse> call,
                                           Response<UpdateAvailableResponse> response) {
                        mProgressDialog.dismiss();

                        final UpdateAvailableResponse updateAvailableResponse = (response != null) ?
                                response.body() :
                                null;

                        // A failed check tells the listener, so callers can report it.
                        if (updateAvailableResponse == null ||
                                !updateAvailableResponse.getSuccess()) {
                            if (mScheduleRequestListener != null) {
                                mScheduleRequestListener.requestFailed(qualifiedRoute);
                            }
                            return;
                        }

                        SharedPreferences.Editor editor = preferences.edit();
                        // The check time is recorded only after a successful answer, so a failed
                        // check is tried again on the next request.
                        editor.putLong("last_schedule_update_check_" + qualifiedRoute, System.currentTimeMillis());
                        editor.commit();

                        // The file is tested again here instead of relying on lastModified, so a
                        // file that was present but not allowed as cache is still reused when the
                        // server reports no change.
                        if (file.exists() && !updateAvailableResponse.getUpdateAvailable()) {
                            parseAndPublishSchedule(file, saveToCard);
                            return;
                        }

                        // A new horizontal dialog replaces the dismissed spinner so the
                        // ProgressListener can show a percentage.
                        mProgressDialog = new ProgressDialog(mContext);
                        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        mProgressDialog.setMessage("downloading route " + qualifiedRoute + "...");
                        mProgressDialog.setCancelable(false);
                        mProgressDialog.show();

                        Api.getSchedule(mContext, qualifiedRoute, new Api.ProgressListener() {
                            @Override
                            public void update(long bytesRead, long contentLength, boolean done) {
                                // An unknown length (zero or less) leaves the bar as it is.
                                if (contentLength > 0) {
                                    // Example: 512 of 2,048 bytes gives 0.25 × 100 = 25.
                                    mProgressDialog.setProgress((int) ((double) bytesRead / contentLength * 100.0));
                                }
                            }
                        }).enqueue(new ApiCallback<ScheduleResponse>() {
                            @Override
                            public void onResponse(Call<ScheduleResponse> call,
                                                   Response<ScheduleResponse> response) {
                                mProgressDialog.dismiss();

                                final ScheduleResponse scheduleResponse = (response != null) ?
                                        response.body() :
                                        null;

                                if (scheduleResponse == null || !scheduleResponse.isSuccess()) {
                                    if (mScheduleRequestListener != null) {
                                        mScheduleRequestListener.requestFailed(qualifiedRoute);
                                    }
                                    return;
                                }

                                SharedPreferences.Editor editor = preferences.edit();
                                // The new hash is saved before the file is written; if writing
                                // then fails, the file is deleted, so the next request finds no
                                // file and downloads again even though the hash matches.
                                editor.putString("schedule_hash_" + qualifiedRoute, scheduleResponse.getHash());
                                editor.commit();

                                try {
                                    file.delete();
                                    file.setReadOnly();

                                    BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(file));
                                    Gson gson = new Gson();
                                    try {
                                        // The schedule is serialized back to JSON with Gson, the
                                        // same form parseAndPublishSchedule reads.
                                        os.write(gson.toJson(scheduleResponse.getSchedule()).getBytes());
                                        os.flush();
                                    } finally {
                                        os.close();
                                    }

                                    // Saving to the card and notifying the listener happen only
                                    // after the file is fully written and closed.
                                    if (saveToCard) {
                                        ScheduleRequester.this.getCardStore()
                                                .saveSchedule(mContext,
                                                        scheduleResponse.getSchedule(),
                                                        file);
                                    }

                                    if (mScheduleRequestListener != null) {
                                        mScheduleRequestListener.requestCompleted(scheduleResponse.getSchedule());
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();

                                    // Any failure while writing or saving removes the partial file
                                    // so it is never read as a cache.
                                    file.delete();

                                    if (mScheduleRequestListener != null) {
                                        mScheduleRequestListener.requestFailed(qualifiedRoute);
                                    }
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Does nothing without a listener; a file that cannot be parsed is deleted so the next request
     * downloads it again. The card is saved as after a download, so its last use is now.
     */
    private void parseAndPublishSchedule(File file, boolean saveToCard) {
        if (mScheduleRequestListener != null) {
            Gson gson = new Gson();

            // Any exception in this block, including one thrown by saveSchedule or by the
            // listener, lands in the catch and deletes the file.
            try (FileInputStream is = new FileInputStream(file)) {
                InputStreamReader reader = new InputStreamReader(is);
                Schedule schedule = gson.fromJson(reader, Schedule.class);
                if (saveToCard) {
                    getCardStore().saveSchedule(mContext, schedule, file);
                }
                mScheduleRequestListener.requestCompleted(schedule);
            } catch (Exception e) {
                e.printStackTrace();

                Toast.makeText(mContext, "Failed to load schedule.  Please try again.",
                        Toast.LENGTH_SHORT).show();
                file.delete();
            }
        }
    }

    public void setScheduleRequestListener(ScheduleRequestListener scheduleRequestListener) {
        // The field is read when each callback fires, not when request is called.
        mScheduleRequestListener = scheduleRequestListener;
    }

    public void cancel() {
        // Only hides the current dialog; a call already queued still runs and still reports to the
        // listener.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }
}
