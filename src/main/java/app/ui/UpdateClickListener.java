/*
 * Starts the database download when the update dialog's positive button is pressed. It shows a
 * horizontal progress dialog on the fragment, then hands progress to a DownloadProgressListener
 * and the finished reply to an UpdateCallback. Both reach back through this listener's fields.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.gallatec.transittracker.api.Api;

import java.io.File;

import android.app.ProgressDialog;
import okhttp3.ResponseBody;
import retrofit2.Call;

class UpdateClickListener implements DialogInterface.OnClickListener {
    final UpdateDialogFragment fragment;
    final File databaseFile;
    final SharedPreferences preferences;

    UpdateClickListener(UpdateDialogFragment fragment, File databaseFile, SharedPreferences preferences) {
        this.fragment = fragment;
        this.databaseFile = databaseFile;
        this.preferences = preferences;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Read from the arguments set by UpdateDialogFragment.newInstance, passed to the download
        // request, and recorded by the callback once the new file is in place.
        int version = fragment.getArguments().getInt("version");
        fragment.progressDialog = new ProgressDialog(fragment.getActivity());
        // The horizontal bar is what setProgress in DownloadProgressListener relies on.
        fragment.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        fragment.progressDialog.setMessage("downloading route and stop database...");
        fragment.progressDialog.show();
        Call<ResponseBody> call = Api.downloadDatabase(fragment.getActivity(), version, new
                DownloadProgressListener(this));
        call.enqueue(new UpdateCallback(this, version));
    }
}
