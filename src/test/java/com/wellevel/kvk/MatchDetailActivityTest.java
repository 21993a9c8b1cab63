/*
 * Drives MatchDetailActivity under Robolectric against the Backend that Host.backend() gives. The
 * detail is opened in one of two ways: by tapping a row of a signed-in MainActivity and building
 * the intent that main then started, or by a bare match id with a user. Helpers read the screen
 * back as text, count the visible prediction buttons, and ask the backend directly for the
 * caller's stored prediction, so tests can compare what the screen shows with what was saved. Some
 * tests hold the Backend's monitor, which its request handler also synchronizes on, so that
 * replies cannot arrive until the activity has been refreshed or destroyed.
 */
package com.wellevel.kvk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.wellevel.kvk.model.Prognose;
import com.wellevel.kvk.model.User;
import com.wellevel.kvk.service.HttpService;
import com.wellevel.kvk.task.JSONParser;

import java.util.Arrays;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class MatchDetailActivityTest {
    /**
     * The four buttons that step the home and visitors prediction up and down. shownButtons counts
     * how many are visible: the tests expect 4 on an upcoming match and 0 on a played one or while
     * offline.
     */
    static final int[] BUTTONS = {R.id.prognosisHomeDecreaseButton, R.id.prognosisHomeIncreaseButton,
            R.id.prognosisVisitorsDecreaseButton, R.id.prognosisVisitorsIncreaseButton};

    /** The detail that tapping the row at this position opens. */
    static MatchDetailActivity opened(MainActivity main, int position) {
        ListView list = main.findViewById(R.id.matchList);
        list.performItemClick(list.getChildAt(0), position, position);
        // Robolectric does not launch a started activity by itself, so the detail is built from
        // the intent that the tap made MainActivity start.
        MatchDetailActivity detail = Robolectric.buildActivity(MatchDetailActivity.class, Host.nextStarted()).setup().get();
        Host.idleUntil(() -> true);
        return detail;
    }

    /** The detail started with a match id alone, as a push message or sign-in starts it. */
    static MatchDetailActivity startedById(String matchId, User user) {
        return Robolectric.buildActivity(MatchDetailActivity.class,
                new Intent().putExtra("matchid", matchId).putExtra("user", user)).setup().get();
    }

    /** The detail started with a match id alone, once the fetched match is shown. */
    static MatchDetailActivity openedById(String matchId, User user) {
        MatchDetailActivity detail = startedById(matchId, user);
        // findViewById gives null until the view holding the score exists, so this waits for that
        // view instead of for a fixed delay.
        Host.idleUntil(() -> detail.findViewById(R.id.scoreHomeTextView) != null);
        return detail;
    }

    /** The points breakdown: outcome, home, visitors and both scores, then the total. */
    static String breakdown(MatchDetailActivity detail) {
        // On a played match with 2-1 predicted and 2-1 scored, this reads "+5 +2 +2 +1 = +10".
        return text(detail, R.id.prognosisResultCorrectTextView) + " " + text(detail, R.id.prognosisScoreHomeCorrectTextView)
                + " " + text(detail, R.id.prognosisScoreVisitorsCorrectTextView) + " "
                + text(detail, R.id.prognosisScoreCorrectTextView) + " = " + text(detail, R.id.prognosisAllCorrectTextView);
    }

    static String text(MatchDetailActivity detail, int id) {
        // Throws ClassCastException if the view with this id is not a TextView.
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    static int shownButtons(MatchDetailActivity detail) {
        int shown = 0;
        for (int id : BUTTONS) {
            shown += detail.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        return shown;
    }

    /** The caller's prediction for a match as the backend holds it, or null. */
    static JSONObject backendPrediction(User user, String matchId) throws Exception {
        // The backend fills prognosis only for the caller it finds by the request's Authorization
        // header, and gives JSON null when that caller has none; optJSONObject turns that JSON
        // null into null. A refused reply, such as one for an unknown match, makes getContent
        // throw.
        String json = new HttpService(user).get("match/getMatch",
                Arrays.<NameValuePair>asList(new BasicNameValuePair("match_id", matchId)));
        return ((JSONObject) new JSONParser().getContent(json)).optJSONObject("prognosis");
    }

    @Test
    public void upcomingMatchCountsDownAndSavesTheLastClickedPredictionWhichBackReturns() throws Exception {
        ActivityController<MainActivity> main = MainActivityTest.signedIn("dirk-token");
        User user = (User) main.get().getIntent().getSerializableExtra("user");
        // Row 6 is match 7, as the later backend lookups and updatedPrognose.matchID show.
        MatchDetailActivity detail = opened(main.get(), 6);

        // An upcoming match shows the kickoff countdown and all four buttons, and ".." stands for
        // no prediction yet.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.matchAftrapFragment).getVisibility());
        assertEquals("8", text(detail, R.id.aftrapDayTextView));
        assertEquals(4, shownButtons(detail));
        assertEquals("..", text(detail, R.id.prognosisHomeTextView));

        // Three clicks move the prediction on screen from none to 2-1.
        detail.findViewById(R.id.prognosisHomeIncreaseButton).performClick();
        detail.findViewById(R.id.prognosisHomeIncreaseButton).performClick();
        detail.findViewById(R.id.prognosisVisitorsIncreaseButton).performClick();
        assertEquals("2", text(detail, R.id.prognosisHomeTextView));
        assertEquals("1", text(detail, R.id.prognosisAwayTextView));
        // After 100 ms the backend must still hold no prediction, so the clicks cannot be saved
        // one by one as they happen.
        Thread.sleep(100);
        Host.idleUntil(() -> true);
        assertNull(backendPrediction(user, "7"));

        // Once the saved toast shows, the backend must hold 2-1, the last value clicked, and not
        // an earlier step such as 1-0.
        Host.idleUntil(() -> "Pronostiek opgeslagen".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject saved = backendPrediction(user, "7");
        assertEquals(2, saved.getInt("scorehome"));
        assertEquals(1, saved.getInt("scorevisit"));
        // Share starts another activity that carries the current prediction as a Prognose extra.
        detail.findViewById(R.id.shareButton).performClick();
        assertEquals(2, ((Prognose) Host.nextStarted().getSerializableExtra("prognose")).scoreHome);

        // Back starts MainActivity with the changed prediction. Handing that intent to the
        // existing main through newIntent must make row 6 show (2-1).
        detail.onBackPressed();
        Intent back = Host.nextStarted();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        Prognose updated = (Prognose) back.getSerializableExtra("updatedPrognose");
        assertEquals("7", updated.matchID);
        main.newIntent(back);
        Host.idleUntil(() -> true);
        assertTrue(MainActivityTest.matchRow(MainActivityTest.rows(main.get(), R.id.matchList).get(6)).contains("(2-1)"));
    }

    @Test
    public void playedMatchHidesTheButtonsAndBreaksDownThePointsTheBackendGave() throws Exception {
        MainActivity main = MainActivityTest.signedIn("anna-token").get();
        // The row text is read before the detail opens, so the check below compares the list's
        // points with the detail's total.
        String row = MainActivityTest.matchRow(MainActivityTest.rows(main, R.id.matchList).get(0));
        MatchDetailActivity detail = opened(main, 0);

        assertEquals(0, shownButtons(detail));
        assertEquals(View.GONE, detail.findViewById(R.id.matchAftrapFragment).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.detailPrognoseScore).getVisibility());
        // Row 0's stored prediction scores every part: 5 for the outcome, 2 for each exact score
        // and 1 for both, 10 in all.
        assertEquals("+5 +2 +2 +1 = +10", breakdown(detail));
        // The spaces around the total stop +10 from matching inside a longer number.
        assertTrue(row.contains(" " + text(detail, R.id.prognosisAllCorrectTextView) + " "));

        WebView ad = detail.findViewById(R.id.wvAds);
        // Waits until the ad WebView has been given HTML, which must include the word from the
        // backend's ad content.
        Host.idleUntil(() -> shadowOf(ad).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(ad).getLastLoadDataWithBaseURL().data.contains("Abonnement"));
    }

    @Test
    public void offlineShowsTheBannerAndHidesTheButtonsUntilRetryFindsTheConnection() throws Exception {
        MainActivity main = MainActivityTest.signedIn("anna-token").get();
        // Going offline before the tap makes the detail open without a connection.
        Host.setOnline(false);
        MatchDetailActivity detail = opened(main, 4);

        assertEquals(View.VISIBLE, detail.findViewById(R.id.view_no_connection).getVisibility());
        assertEquals(0, shownButtons(detail));

        // A retry while still offline must keep the banner up.
        detail.findViewById(R.id.button_no_connection).performClick();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.view_no_connection).getVisibility());

        Host.setOnline(true);
        // Once online, the same retry button must hide the banner.
        detail.findViewById(R.id.button_no_connection).performClick();
        assertEquals(View.GONE, detail.findViewById(R.id.view_no_connection).getVisibility());
    }

    @Test
    public void openedByMatchIdItFetchesTheMatchAndWithoutAUserSignsInFirst() throws Exception {
        // signIn with a null intent gives back an intent that carries the signed-in User.
        User user = (User) Host.signIn(null, "anna-token").getSerializableExtra("user");
        // Holding the Backend's monitor stalls every request inside its handler. The
        // SCORES_UPDATED broadcast therefore reaches the detail before its match fetch is
        // answered, and the test only needs that not to throw.
        synchronized (Host.backend()) {
            startedById("3", user).sendBroadcast(new Intent("SCORES_UPDATED"));
            Host.idleUntil(() -> true);
        }
        // Match 3 fetched by id must show its 1-3 score, the home team, and "0" in the home
        // prediction instead of the ".." of no prediction.
        MatchDetailActivity detail = openedById("3", user);
        assertEquals("1 - 3", text(detail, R.id.scoreHomeTextView) + " - " + text(detail, R.id.scoreVisitTextView));
        assertEquals("Rood-Wit", text(detail, R.id.homeTextView));
        assertEquals("0", text(detail, R.id.prognosisHomeTextView));

        // Without a user extra, the detail must finish at once and pass its own name and the match
        // id to LoginActivity.
        MatchDetailActivity withoutUser = Robolectric.buildActivity(MatchDetailActivity.class,
                new Intent().putExtra("matchid", "3")).setup().get();
        assertTrue(withoutUser.isFinishing());
        Intent signIn = Host.nextStarted();
        assertEquals(LoginActivity.class.getName(), signIn.getComponent().getClassName());
        assertEquals("MatchDetailActivity", signIn.getStringExtra("targetActivity"));
        assertEquals("3", signIn.getStringExtra("matchid"));
        // A refresh broadcast to the finished detail is sent and processed only to show that it
        // does not throw.
        withoutUser.sendBroadcast(new Intent("SCORES_UPDATED"));
        Host.idleUntil(() -> true);
    }

    @Test
    public void leavingBeforeTheAdAndAPendingSaveReturnKeepsTheSaveWithoutACrash() throws Exception {
        ActivityController<MainActivity> main = MainActivityTest.signedIn("chloe-token");
        User user = (User) main.get().getIntent().getSerializableExtra("user");
        ListView list = main.get().findViewById(R.id.matchList);
        // Row 5 is match 6. The started intent is taken out here so that the detail can be built
        // inside the lock.
        list.performItemClick(list.getChildAt(0), 5, 5);
        Intent open = Host.nextStarted();
        // With the backend stalled, one click raises home to 1, and the detail is torn down before
        // the save or the ad can be answered.
        synchronized (Host.backend()) {
            ActivityController<MatchDetailActivity> detail = Robolectric.buildActivity(MatchDetailActivity.class, open).setup();
            detail.get().findViewById(R.id.prognosisHomeIncreaseButton).performClick();
            detail.pause().stop().destroy();
        }
        // Releasing the lock lets the stalled requests through. The lambda wraps the checked
        // exception because the wait condition cannot throw one.
        Host.idleUntil(() -> {
            try {
                return backendPrediction(user, "6") != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The extra wait lets late replies reach the destroyed activity before the save is checked
        // for 1 home goal.
        Thread.sleep(300);
        Host.idleUntil(() -> true);
        assertEquals(1, backendPrediction(user, "6").getInt("scorehome"));
    }

    @Test
    public void aFailedFetchIsLoggedToTheBackendAndLeavesWithTheConnectionMessage() throws Exception {
        Backend backend = Host.backend();
        User user = (User) Host.signIn(null, "anna-token").getSerializableExtra("user");
        // The count taken first makes awaitRecorded look only at entries added after this point.
        int before = backend.recorded().size();

        // Match 99 is expected to be unknown, so the fetch fails.
        startedById("99", user);

        // The Backend sets user from the caller it found by access token, overwriting any user
        // parameter, so a match here shows that the log call was sent signed in. The message ends
        // at the colon with nothing after it.
        JSONObject log = Host.awaitRecorded("system/log", before);
        assertEquals("get match failed: ", log.getString("message"));
        assertEquals(user.id, log.getString("user"));
        // The failure is shown as the no-connection toast, and the detail sends the user back to
        // MainActivity.
        Host.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Er is geen internetverbinding"));
        assertEquals(MainActivity.class.getName(), Host.nextStarted().getComponent().getClassName());

        // While the gateway answers 503, the same toast and return must also happen for a known
        // match. finally brings the gateway back up, so a timeout here does not leave it down.
        backend.setDown(true);
        try {
            startedById("3", user);
            // A count of 2 includes the toast from the first failure.
            Host.idleUntil(() -> ShadowToast.shownToastCount() == 2);
        } finally {
            backend.setDown(false);
        }
        assertEquals(MainActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
    }
}
