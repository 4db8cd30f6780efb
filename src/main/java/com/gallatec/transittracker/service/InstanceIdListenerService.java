/*
 * When the messaging token changes, clears the "sent" flag and starts RegistrationIntentService,
 * which otherwise returns early once a token has been sent.
 */
package com.gallatec.transittracker.service;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.gallatec.utatracker.R;

import util.AppPreferences;

public class InstanceIdListenerService extends InstanceIDListenerService {
    @Override
    public void onTokenRefresh() {
        AppPreferences.setBoolean(R.string.preferences_gcm_token_sent, false, this);

        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
