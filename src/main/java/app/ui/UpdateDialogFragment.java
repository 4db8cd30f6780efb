/*
 * Offers to update the local route and stop database. Yes hands off to UpdateClickListener, which
 * downloads and installs the file. No, on an automatic check, pushes the next check back by the
 * reminder period chosen in a spinner. The progress dialog field is shared with the listener and
 * callback classes in this package, which set, update and dismiss it.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import com.gallatec.utatracker.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

import okhttp3.ResponseBody;

import android.app.ProgressDialog;

public class UpdateDialogFragment extends DialogFragment {
    ProgressDialog progressDialog;

    /**
     * manual marks a check the user asked for, which hides the reminder choice and makes No do
     * nothing. The version is passed to the download and stored after a successful install.
     */
    public static UpdateDialogFragment newInstance(boolean manual, int currentVersion) {
        UpdateDialogFragment frag = new UpdateDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("manual_check", manual);
        args.putInt("version", currentVersion);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Copies the body's stream to the file in 4 KB chunks and returns true once all of it is
     * written and flushed. An IOException while copying or closing gives false instead of
     * throwing, while any other exception is rethrown after the streams are closed.
     */
    final boolean writeBodyToFile(File file, ResponseBody responseBody) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            try {
                try {
                    byte[] buffer = new byte[4096];
                    inputStream = responseBody.byteStream();
                    outputStream = new FileOutputStream(file);
                    while (true) {
                        int read = inputStream.read(buffer);
                        // read returns -1 only at the end of the stream; a read of 0 bytes just
                        // loops again.
                        if (read == -1) {
                            break;
                        }
                        outputStream.write(buffer, 0, read);
                    }
                    outputStream.flush();
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    return true;
                } catch (Throwable failure) {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    throw failure;
                }
            } catch (IOException e) {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                    return false;
                }
                return false;
            }
        } catch (IOException closeFailure) {
            return false;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Resources r = getResources();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean lightTheme = prefs.getString("theme", "light").equals("light");
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.gtfs_database_updater_dialog, null);
        final Spinner timeoutSpinner = (Spinner) view.findViewById(R.id.reminder_spinner);
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(getActivity(), lightTheme ? R.layout.spinner_text_light : R.layout.spinner_text_dark, r.getStringArray(R.array.reminder_options));
        spinnerAdapter.setDropDownViewResource(!lightTheme ? R.layout.spinner_dropdown_item_dark : R.layout.spinner_dropdown_item_light);
        timeoutSpinner.setAdapter(spinnerAdapter);
        final String[] reminderValues = r.getStringArray(R.array.reminder_values);
        // A manual check hides the reminder choice, since No then changes nothing.
        boolean isManual = getArguments().getBoolean("manual_check");
        if (isManual) {
            view.findViewById(R.id.reminder_layout).setVisibility(View.GONE);
        }
        String appHome = getActivity().getApplicationInfo().dataDir;
        File dataDirectory = new File(appHome + "/databases/");
        // The file a download replaces: gtfs.sqlite in the databases directory under the app's
        // data dir.
        final File databaseFile = new File(dataDirectory, "gtfs.sqlite");
        return new AlertDialog.Builder(getActivity())
                .setTitle("Update available")
                .setView(view)
                .setPositiveButton(R.string.yes, new UpdateClickListener(this, databaseFile, prefs))
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // After a manual check, declining leaves the scheduled check time
                        // untouched.
                        if (getArguments().getBoolean("manual_check")) {
                            return;
                        }
                        // The spinner index picks the matching entry of reminder_values, so both
                        // arrays must line up. For example, a value of "7" moves the next check
                        // 168 hours ahead, while 0 or less pushes it 100 years out.
                        int selectedIndex = timeoutSpinner.getSelectedItemPosition();
                        String timeout = reminderValues[selectedIndex];
                        int days = Integer.parseInt(timeout);
                        Calendar cal = Calendar.getInstance();
                        if (days > 0) {
                            cal.add(Calendar.HOUR, days * 24);
                        } else {
                            cal.add(Calendar.YEAR, 100);
                        }
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putLong("gtfs_update_check", cal.getTime().getTime());
                        editor.commit();
                    }
                })
                .setCancelable(false)
                .setInverseBackgroundForced(true).create();
    }
}
