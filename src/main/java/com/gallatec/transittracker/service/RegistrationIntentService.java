/*
 * Runs on the IntentService worker thread. It fetches a messaging token for the configured sender
 * id and posts it, with the agency, platform and app type, through a blocking Retrofit call.
 */
package com.gallatec.transittracker.service;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.gallatec.transittracker.api.Api;
import com.gallatec.transittracker.model.api.SimpleResponse;
import com.gallatec.transittracker.model.api.Token;
import com.gallatec.utatracker.R;

import retrofit2.Response;

import util.AppPreferences;

/**
 * Registers this device's messaging token with the server. Once the server accepts it, a flag
 * is stored with {@link AppPreferences#setBoolean} so the token is only sent once.
 */
public class RegistrationIntentService extends IntentService {
    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Skips everything once a token has been accepted; InstanceIdListenerService clears this
        // flag when the token changes.
        boolean sent = AppPreferences.getBoolean(R.string.preferences_gcm_token_sent, false, this);

        if (sent) {
            return;
        }

        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(getString(R.string.gcm_sender_id),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

            // execute() blocks, which is allowed here because onHandleIntent runs off the main
            // thread.
            Response<SimpleResponse> response = Api.getClient(this)
                    .registerDeviceToken(
                            new Token(getString(R.string.agency), "android",
                                    getString(R.string.app_type), token))
                    .execute();

            // An unsuccessful or empty response leaves the flag false, so the next start tries
            // again; exceptions caught below do the same.
            if (response == null || response.body() == null || !response.body().isSuccess()) {
                return;
            }

            AppPreferences.setBoolean(R.string.preferences_gcm_token_sent, true, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
