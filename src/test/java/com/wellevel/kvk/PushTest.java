/*
 * Checks the push path without the push service. deliver fakes its RECEIVE broadcast, lets the
 * app's receiver start the intent service, then runs that service by hand and checks that the wake
 * lock is held before the run and released after it. The tests then read the outcome from
 * Robolectric's shadows: the notifications posted, the intent each notification's tap would start,
 * and whether a SCORES_UPDATED broadcast went out. They expect these to depend on the extras:
 * action show_match_detail with match_id aims the tap at the match detail, show_notification false
 * posts no notification, and refresh_data true sends the refresh.
 */
package com.wellevel.kvk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.wellevel.kvk.model.User;
import com.wellevel.kvk.service.GcmIntentService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Broadcasts a push message with these extras (key, value, ...) as the push service does, and
     * runs the service that the app's receiver starts for it.
     */
    private static void deliver(String... extras) {
        Application app = RuntimeEnvironment.getApplication();
        // Built with the action and the package category of a GCM receive broadcast for this app.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
        // Extras come as key and value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // on the last key.
        for (int i = 0; i < extras.length; i += 2) {
            message.putExtra(extras[i], extras[i + 1]);
        }
        app.sendBroadcast(message);
        Host.idleUntil(() -> true);
        // The receiver must have started GcmIntentService while holding a wake lock. Running
        // handleIntent directly must then release that lock.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        Robolectric.buildIntentService(GcmIntentService.class, service).create().handleIntent();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    private static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    private static boolean scoresUpdatedSent() {
        // Looks through every broadcast the application has sent, not only the latest one.
        for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("SCORES_UPDATED".equals(broadcast.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aMatchMessageNotifiesAndItsTapOpensTheMatchThroughSignIn() {
        deliver("title", "Doelpunt!", "message", "Rode Leeuwen scoort", "action", "show_match_detail", "match_id", "6");

        Notification notification = notifications().get(0);
        assertEquals("Doelpunt!", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Rode Leeuwen scoort", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MatchDetailActivity.class.getName(), tap.getComponent().getClassName());
        // The push's match_id must reach the tap intent under the key matchid, which the detail
        // tests also start with.
        assertEquals("6", tap.getStringExtra("matchid"));

        // Started with no user, the detail goes through LoginActivity with the match id. Because
        // this push had no refresh_data, no SCORES_UPDATED may go out.
        Robolectric.buildActivity(MatchDetailActivity.class, tap).setup();
        Intent signIn = Host.nextStarted();
        assertEquals(LoginActivity.class.getName(), signIn.getComponent().getClassName());
        assertEquals("6", signIn.getStringExtra("matchid"));
        assertFalse(scoresUpdatedSent());
    }

    @Test
    public void otherMessagesOpenMainActivityAndTheFlagsDecideNotificationAndRefresh() {
        deliver("title", "Nieuws", "message", "Nieuwe wedstrijden");
        Intent tap = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        // Without an action, the tap opens MainActivity.
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertFalse(scoresUpdatedSent());

        deliver("title", "Stand", "message", "Nieuwe scores", "show_notification", "false", "refresh_data", "true");
        // show_notification false must leave the count at the one notification from the first
        // message, while refresh_data true sends SCORES_UPDATED.
        assertEquals(1, notifications().size());
        assertTrue(scoresUpdatedSent());
    }

    @Test
    public void aRefreshMessageReloadsAnOpenMatchDetail() throws Exception {
        User user = (User) Host.signIn(null, "bram-token").getSerializableExtra("user");
        MatchDetailActivity detail = MatchDetailActivityTest.openedById("6", user);
        // bram has no prediction for match 6 yet, which shows as "..".
        assertEquals("..", MatchDetailActivityTest.text(detail, R.id.prognosisHomeTextView));

        // Once 4-2 is saved on the backend outside the screen, a refresh-only push must make the
        // already open detail show it.
        MainActivityTest.savePrediction(user, "6", 4, 2);
        deliver("refresh_data", "true", "show_notification", "false");

        Host.idleUntil(() -> "4".equals(MatchDetailActivityTest.text(detail, R.id.prognosisHomeTextView)));
        assertEquals("2", MatchDetailActivityTest.text(detail, R.id.prognosisAwayTextView));
    }
}
