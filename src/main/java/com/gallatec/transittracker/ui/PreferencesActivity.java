package com.gallatec.transittracker.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.gallatec.utatracker.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.history.CardStore;

/**
 * The settings screen. Moving the "sd_card" switch moves the cached schedule files and repoints
 * their cards; changing "theme" brings the main screen back in the new theme.
 */
public abstract class PreferencesActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    protected abstract CardStore createCardStore();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        if ("sd_card".equals(key)) {
            boolean external = preferences.getBoolean(key, false);
            moveScheduleFiles(external ? getFilesDir() : getExternalFilesDir(null),
                    external ? getExternalFilesDir(null) : getFilesDir());
        } else if ("theme".equals(key)) {
            Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    private void moveScheduleFiles(File from, File to) {
        // getExternalFilesDir gives null while the shared storage is not mounted.
        File[] files = from == null || to == null ? null : from.listFiles((dir, name) -> name.endsWith(".json"));
        if (files == null) {
            return;
        }
        CardStore store = createCardStore();
        for (File file : files) {
            File moved = new File(to, file.getName());
            // Copied, not renamed: the two folders may be on different file systems.
            try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(moved)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                e.printStackTrace();
                continue;
            }
            file.delete();
            store.updateJsonPath(this, file, moved);
        }
    }
}
