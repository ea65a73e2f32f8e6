/*
 * Runs on the IntentService worker thread. It reads the token from PushTokenService and starts
 * UpdatePushIdTask with it.
 */
package com.evnera.fcm;

import android.app.IntentService;
import android.content.Intent;

import com.evnera.a.task.UpdatePushIdTask;

/**
 * Gets this install's push token and sends it to the server as the user's push id. The token is
 * kept once the server has accepted it.
 */
public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Final so the listener stores the same token that was sent.
        final String token = PushTokenService.getToken(this);
        new UpdatePushIdTask(getApplicationContext(), token, new UpdatePushIdTask.UpdatePushIdListener() {
            @Override
            public void onResult(UpdatePushIdTask.UpdatePushIdResult result) {
                // On failure the stored token stays as it was, and the next run of the service
                // sends again.
                if (result.success) {
                    PushSettings.setRegToken(getApplicationContext(), token);
                }
            }
        }).execute(new Long[0]);
    }
}
