/*
 * Handles the reply to the database download that UpdateClickListener starts, using that
 * listener's fragment, target file and preferences. On success it writes the body to a temporary
 * file, swaps that file in, and records the new version together with the time of the next update
 * check.
 */
package app.ui;

import android.content.SharedPreferences;

import java.io.File;
import java.util.Calendar;

import app.net.ApiCallback;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;

class UpdateCallback extends ApiCallback<ResponseBody> {
    final UpdateClickListener clickListener;
    final int version;

    UpdateCallback(UpdateClickListener listener, int version) {
        clickListener = listener;
        this.version = version;
    }

    /**
     * Only acts when the progress dialog is still showing, and closes it whatever the reply. The
     * new database is written beside the old one, which it replaces only once fully written; only
     * then is the version recorded.
     */
    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        if (clickListener.fragment.progressDialog != null &&
                clickListener.fragment.progressDialog.isShowing()) {
            try {
                clickListener.fragment.progressDialog.dismiss();
                if (response == null || !response.isSuccessful()) {
                    return;
                }
                // For example, gtfs.sqlite is written first as gtfs.sqlite.download in the same
                // directory.
                File download = new File(clickListener.databaseFile.getPath() + ".download");
                if (!clickListener.fragment.writeBodyToFile(download, response.body())) {
                    download.delete();
                    return;
                }
                clickListener.databaseFile.delete();
                if (!download.renameTo(clickListener.databaseFile)) {
                    return;
                }
                SharedPreferences.Editor editor = clickListener.preferences.edit();
                editor.putInt("gtfs_database_version", version);
                Calendar cal = Calendar.getInstance();
                // Puts the next update check 72 hours, three days, after this download.
                cal.add(Calendar.HOUR, 24 * 3);
                editor.putLong("gtfs_update_check", cal.getTime().getTime());
                editor.commit();
            } catch (Exception ex) {
                // Failures are only printed; the stored version stays as it was.
                ex.printStackTrace();
            }
        }
    }
}
