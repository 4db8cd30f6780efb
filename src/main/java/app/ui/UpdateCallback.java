package app.ui;

import android.content.SharedPreferences;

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
     * Only acts when the progress dialog is still showing. The old database is deleted before the
     * new body is written, and the version is recorded regardless of the write result.
     */
    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        if (response != null && response.isSuccessful() &&
                clickListener.fragment.progressDialog != null &&
                clickListener.fragment.progressDialog.isShowing()) {
            try {
                clickListener.fragment.progressDialog.dismiss();
                clickListener.databaseFile.delete();
                UpdateDialogFragment updateDialogFragment = clickListener.fragment;
                updateDialogFragment.writeBodyToFile(clickListener.databaseFile, response.body());
                SharedPreferences.Editor editor = clickListener.preferences.edit();
                editor.putInt("gtfs_database_version", version);
                Calendar cal = Calendar.getInstance();
                // The next update check is scheduled three days ahead.
                cal.add(Calendar.HOUR, 24 * 3);
                editor.putLong("gtfs_update_check", cal.getTime().getTime());
                editor.commit();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
