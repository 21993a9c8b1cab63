/*
 * Tests LoginActivity from the launcher to the screen after sign-in. The cases are the login
 * button surviving recreation, a full sign-in that ends on MainActivity with every user field and
 * one push-token call, a sign-in that fails while the backend is down, a sign-in aimed at a match,
 * and both buttons of the offline dialog. The Facebook token is passed through a system property.
 * Each wait pumps the main looper through Host.idleUntil because every sign-in step finishes
 * asynchronously.
 */
package com.wellevel.kvk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.wellevel.kvk.model.User;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Resolves the intent the launcher would send, so the first test checks which activity the
     * manifest makes the entry point.
     */
    private static Intent launcherIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    @Test
    public void launcherOpensLoginWithItsButtonWhichStaysWhenRecreated() {
        Intent launch = launcherIntent();
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());

        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, launch).setup();
        Host.idleUntil(() -> controller.get().findViewById(R.id.loginButton) != null);
        assertTrue(controller.get().findViewById(R.id.loginButton).isShown());

        controller.recreate();
        // A condition that is already true makes idleUntil pump the looper once, running work
        // posted during recreation.
        Host.idleUntil(() -> true);
        assertTrue(controller.get().findViewById(R.id.loginButton).isShown());
    }

    @Test
    public void signInEndsOnMainActivityWithTheWholeUserAndRegistersForPush() throws Exception {
        Backend backend = Host.backend();
        int before = backend.recorded().size();

        Intent next = Host.signIn(launcherIntent(), "anna-token");

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        User user = (User) next.getSerializableExtra("user");
        assertEquals("1", user.id);
        assertNotNull(user.accessToken);
        assertEquals("Anna", user.firstname);
        assertEquals("Peeters", user.lastname);
        assertEquals(2, user.position);
        assertEquals(20, user.totalScore);

        JSONObject registration = Host.awaitRecorded("user/updateDeviceNotificationToken", before);
        assertEquals("1", registration.getString("user"));
        // The pause and one more looper pass give a second registration time to arrive; the count
        // must be exactly one call since sign-in began.
        Thread.sleep(200);
        Host.idleUntil(() -> true);
        assertEquals(1, backend.recorded().size() - before);
    }

    @Test
    public void signInWhileTheBackendIsDownSaysSoAndStaysOnLogin() throws Exception {
        Backend backend = Host.backend();
        System.setProperty("facebook.token", "anna-token");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launcherIntent()).setup().get();
        Host.idleUntil(() -> activity.findViewById(R.id.loginButton) != null);
        // The backend goes down only after the button shows, so the screen itself loads; the
        // finally restores the backend, which Host keeps for every later test.
        backend.setDown(true);
        try {
            activity.findViewById(R.id.loginButton).performClick();
            Host.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        } finally {
            backend.setDown(false);
        }
        // This is the text of R.string.login_failed, shown by LoginFragment.onError; not finishing
        // means the login screen stays for another try.
        assertEquals("Aanmelden mislukt. Probeer opnieuw.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void signInForAMatchEndsOnThatMatch() throws Exception {
        // These extras ask sign-in to end on the detail of match 5 instead of the main screen.
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .putExtra("targetActivity", "MatchDetailActivity").putExtra("matchid", "5");

        Intent next = Host.signIn(launch, "anna-token");

        assertEquals(MatchDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("5", next.getStringExtra("matchid"));
        assertEquals("Anna", ((User) next.getSerializableExtra("user")).firstname);
    }

    @Test
    public void offlineTryAgainOpensLoginOnceTheConnectionIsBack() {
        Host.setOnline(false);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());

        // The negative button tries again; while still offline it brings a new dialog and no login
        // button.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(null, activity.findViewById(R.id.loginButton));

        Host.setOnline(true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idleUntil(() -> activity.findViewById(R.id.loginButton) != null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loginButton).getVisibility());
    }

    @Test
    public void offlineCloseLeavesForTheHomeScreen() {
        Host.setOnline(false);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // The positive button closes: the activity finishes and the home screen intent is started.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idleUntil(activity::isFinishing);

        assertTrue(Host.nextStarted().hasCategory(Intent.CATEGORY_HOME));
    }
}
