// Stands in for the push messaging token service: one random token per install, kept in its own prefs.
package com.evnera.fcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushTokenService {

    public static String getToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("push_token_service", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).apply();
        }
        return token;
    }
}
