/*
 * Stand-in for Firebase Instance ID (com.google.firebase.iid.FirebaseInstanceId), which needs
 * Google Play services and the Firebase Gradle plugin: the id and the token are made once per
 * install, kept in the app's SharedPreferences, and delivered through a completed Task.
 * Like the real one, getInstance needs the default FirebaseApp to exist.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {
    /** SharedPreferences file and keys in which the install's id and token are kept. */
    static final String PREFERENCES_NAME = "firebase_instance_id";
    static final String KEY_ID = "id";
    static final String KEY_TOKEN = "token";

    private static FirebaseInstanceId instance;

    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseInstanceId getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.context != app.getApplicationContext()) {
            instance = new FirebaseInstanceId(app.getApplicationContext());
        }
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return new Task<InstanceIdResult>(readOrMake());
    }

    private InstanceIdResult readOrMake() {
        synchronized (FirebaseInstanceId.class) {
            SharedPreferences preferences =
                    context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            String id = preferences.getString(KEY_ID, null);
            String token = preferences.getString(KEY_TOKEN, null);
            if (id == null || token == null) {
                id = UUID.randomUUID().toString();
                token = id + ":" + UUID.randomUUID().toString();
                preferences.edit().putString(KEY_ID, id).putString(KEY_TOKEN, token).commit();
            }
            return new InstanceIdResult(id, token);
        }
    }
}
