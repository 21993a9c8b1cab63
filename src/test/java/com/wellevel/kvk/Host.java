package com.wellevel.kvk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.Button;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.Backend;

/**
 * The host's part for tests and the start command: the backend stand-in, started once, with the
 * settings pointed at it, and a wait that runs the main looper until a result has arrived.
 */
public final class Host {
    private static Backend backend;

    public static synchronized Backend backend() throws IOException {
        if (backend == null) {
            backend = Backend.start(0);
            System.setProperty("kvk.gateway", backend.url() + "/api/");
            System.setProperty("kvk.images", backend.url() + "/image.php");
            System.setProperty("facebook.graph", backend.url());
        }
        return backend;
    }

    /** The connection as the app's connection checks see it. */
    public static void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** The next activity that the app asked to start, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Starts the launcher activity as the system does, signs in with the Facebook account of the
     * given token by tapping the login button, and answers the intent that sign-in ends with.
     */
    public static Intent signIn(Intent launch, String facebookToken) throws IOException {
        backend();
        System.setProperty("facebook.token", facebookToken);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        idleUntil(() -> login.findViewById(R.id.loginButton) != null);
        ((Button) login.findViewById(R.id.loginButton)).performClick();
        idleUntil(login::isFinishing);
        return nextStarted();
    }

    /** The first call that the backend recorded for this action since the given count. */
    public static JSONObject awaitRecorded(String action, int since) throws IOException {
        JSONObject[] found = new JSONObject[1];
        idleUntil(() -> {
            List<JSONObject> recorded = backend.recorded();
            for (JSONObject entry : recorded.subList(since, recorded.size())) {
                if (action.equals(entry.optString("action"))) {
                    found[0] = entry;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * Up navigation as the system does it, which Robolectric leaves out: the activity finishes
     * and the parent's intent is delivered (recorded as the next started activity).
     */
    @Implements(Activity.class)
    public static class UpNavigation extends ShadowActivity {
        @RealObject
        private Activity activity;

        @Implementation
        protected boolean navigateUpTo(Intent upIntent) {
            activity.startActivity(upIntent);
            activity.finish();
            return true;
        }
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
