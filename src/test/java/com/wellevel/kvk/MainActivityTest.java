/*
 * Tests MainActivity as sign-in starts it. The cases cover the two tabs and the menu, the match
 * rows and where the list starts, the upcoming-matches and friends filters, every reload path,
 * recreation and re-made tab views, a backend outage, opening a match, the ads with click
 * tracking, and starting without a user. Rows are read through their adapters and flattened to
 * strings, so a whole list is checked in one equality. Predictions are changed on the backend
 * through HttpService between reloads, so each wait proves that a given reload fetched again.
 */
package com.wellevel.kvk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.wellevel.kvk.fragment.MatchesFragment;
import com.wellevel.kvk.model.Match;
import com.wellevel.kvk.model.Prognose;
import com.wellevel.kvk.model.User;
import com.wellevel.kvk.service.HttpService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** MainActivity as sign-in starts it, once both tabs have loaded. */
    static ActivityController<MainActivity> signedIn(String facebookToken) throws Exception {
        // Host.signIn with no launch intent returns the intent that sign-in ended on; MainActivity
        // is built from it as the system would start it.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                Host.signIn(null, facebookToken)).setup();
        MainActivity activity = controller.get();
        // Both tabs must have rows, not just adapters, before a test reads them.
        Host.idleUntil(() -> loaded(activity, R.id.matchList) && loaded(activity, R.id.leaderboardList));
        return controller;
    }

    private static boolean loaded(MainActivity activity, int listId) {
        ListView list = activity.findViewById(listId);
        // A list counts as loaded once its adapter has produced at least one child view.
        return list != null && list.getAdapter() != null && list.getChildCount() > 0;
    }

    /** The row views of a list, each made by its adapter. */
    static List<View> rows(MainActivity activity, int listId) {
        ListView list = activity.findViewById(listId);
        List<View> rows = new ArrayList<View>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convert view makes the adapter build every row, not only the ones on screen,
            // so off-screen rows are checked too.
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    static String text(View row, int id) {
        TextView view = row.findViewById(id);
        // Hidden fields read as "", so a row with no points shows two spaces between the
        // prediction and the visiting team.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /** A match row as home, score, prediction and points; "" for a hidden field. */
    static String matchRow(View row) {
        // A finished match with a prediction reads like "home 2-1 (2-1) +10 visit"; unplayed
        // scores show as "..-..", as the expected rows below show.
        return text(row, R.id.homeTextView) + " " + text(row, R.id.scoreHomeTextView) + "-" + text(row, R.id.scoreVisitTextView)
                + " (" + text(row, R.id.prognosisHomeTextView) + "-" + text(row, R.id.prognosisVisitTextView) + ") "
                + text(row, R.id.pointsTextView) + " " + text(row, R.id.visitTextView);
    }

    static String leaderboardRow(View row) {
        return text(row, R.id.positionTextView) + ". " + text(row, R.id.nameTextView) + " " + text(row, R.id.pointsTextView);
    }

    private static List<String> matchRows(MainActivity activity) {
        List<String> result = new ArrayList<String>();
        for (View row : rows(activity, R.id.matchList)) {
            result.add(matchRow(row));
        }
        return result;
    }

    private static void select(MainActivity activity, int menuItemId) {
        // Calls onOptionsItemSelected directly with the item from the inflated options menu, as a
        // tap on it would.
        Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onOptionsItemSelected(menu.findItem(menuItemId));
    }

    static void savePrediction(User user, String matchId, int home, int visit) throws Exception {
        List<NameValuePair> params = Arrays.<NameValuePair>asList(new BasicNameValuePair("matchId", matchId),
                new BasicNameValuePair("scoreHome", "" + home), new BasicNameValuePair("scoreVisit", "" + visit));
        // Saves the prediction on the backend with the user's own credentials, so only a reload
        // can bring it to the list.
        new HttpService(user).get("prognosis/save", params);
    }

    @Test
    public void showsItsTwoTabsAndItsMenu() throws Exception {
        MainActivity activity = signedIn("anna-token").get();

        ActionBar actionBar = activity.getActionBar();
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, actionBar.getNavigationMode());
        assertEquals(2, actionBar.getTabCount());
        assertEquals("WEDSTRIJDEN", actionBar.getTabAt(0).getText());
        assertEquals("KLASSEMENT", actionBar.getTabAt(1).getText());

        Menu menu = shadowOf(activity).getOptionsMenu();
        assertTrue(menu.findItem(R.id.action_settings_new_matches).isVisible());
        // The friends filter is hidden while the matches tab is selected; the leaderboard test
        // shows it after switching tabs.
        assertTrue(!menu.findItem(R.id.action_settings_leaderboard_facebook_friends).isVisible());
        assertTrue(menu.findItem(R.id.action_settings_refresh).isVisible());
    }

    @Test
    public void matchesTabShowsEachMatchAndStartsAtTheFirstUpcomingOne() throws Exception {
        MainActivity activity = signedIn("anna-token").get();

        assertEquals(Arrays.asList(
                "Rode Leeuwen 2-1 (2-1) +10 Blauw-Wit",
                "Groen-Geel 0-0 (1-1) +5 Zwart-Wit",
                "Rood-Wit 1-3 (0-2) +5 Rode Leeuwen",
                "Blauw-Wit 2-2 (..-..) +0 Groen-Geel",
                "Zwart-Wit ..-.. (2-0)  Rood-Wit",
                "Rode Leeuwen ..-.. (..-..)  Groen-Geel",
                "Blauw-Wit ..-.. (..-..)  Zwart-Wit"), matchRows(activity).subList(0, 7));
        View row = rows(activity, R.id.matchList).get(0);
        assertTrue(text(row, R.id.dateTextView).matches("\\w+ \\d\\d/\\d\\d/\\d{4}"));
        assertTrue(text(row, R.id.hourTextView).matches("\\d\\d:\\d\\d"));
        // Index 4 is the first row without a final score, so the list opens on the first upcoming
        // match.
        assertEquals(4, ((ListView) activity.findViewById(R.id.matchList)).getFirstVisiblePosition());
    }

    @Test
    public void newMatchesFilterKeepsUpcomingMatchesAndUncheckingBringsAllBack() throws Exception {
        MainActivity activity = signedIn("anna-token").get();
        ListView list = activity.findViewById(R.id.matchList);

        select(activity, R.id.action_settings_new_matches);
        // Turning the filter on keeps the three rows without a home score; selecting the same item
        // again restores all seven.
        Host.idleUntil(() -> list.getAdapter().getCount() == 3);
        for (int i = 0; i < 3; i++) {
            assertTrue(((Match) list.getAdapter().getItem(i)).scoreHome == null);
        }

        select(activity, R.id.action_settings_new_matches);
        Host.idleUntil(() -> list.getAdapter().getCount() == 7);
    }

    @Test
    public void pullToRefreshTheRefreshItemAndScoresUpdatedEachReload() throws Exception {
        ActivityController<MainActivity> controller = signedIn("chloe-token");
        MainActivity activity = controller.get();
        User user = (User) activity.getIntent().getSerializableExtra("user");
        MatchesFragment matches = null;
        // Looks up the matches tab's fragment to call its pull-to-refresh handler directly.
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof MatchesFragment) {
                matches = (MatchesFragment) fragment;
            }
        }

        // Each reload path gets its own prediction for match 7, shown at row index 6. Each wait
        // passes only if that particular reload fetched the list again: first pull-to-refresh,
        // then the refresh menu item, then the SCORES_UPDATED broadcast.
        savePrediction(user, "7", 1, 0);
        matches.onRefresh();
        Host.idleUntil(() -> matchRows(activity).get(6).contains("(1-0)"));

        savePrediction(user, "7", 2, 0);
        select(activity, R.id.action_settings_refresh);
        Host.idleUntil(() -> matchRows(activity).get(6).contains("(2-0)"));

        savePrediction(user, "7", 3, 0);
        activity.sendBroadcast(new Intent("SCORES_UPDATED"));
        Host.idleUntil(() -> matchRows(activity).get(6).contains("(3-0)"));
    }

    @Test
    public void afterRecreationTheTabsLoadAndTheRefreshItemReloadsThem() throws Exception {
        ActivityController<MainActivity> controller = signedIn("chloe-token");
        User user = (User) controller.get().getIntent().getSerializableExtra("user");
        // Recreation builds a new activity; the reload must work on its fresh tabs, checked on
        // match 5 at row index 4.
        controller.recreate();
        MainActivity activity = controller.get();
        Host.idleUntil(() -> loaded(activity, R.id.matchList) && loaded(activity, R.id.leaderboardList));

        savePrediction(user, "5", 4, 4);
        select(activity, R.id.action_settings_refresh);
        Host.idleUntil(() -> matchRows(activity).get(4).contains("(4-4)"));
    }

    @Test
    public void tabViewsMadeAgainShowTheirListsAndAMatchStillOpens() throws Exception {
        MainActivity activity = signedIn("anna-token").get();
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment.getId() == R.id.pager) {
                // Detaching and attaching the fragment in the pager destroys and re-creates its
                // view, so the lists must fill new views and an item click must still open a
                // match.
                activity.getFragmentManager().beginTransaction().detach(fragment).commitNow();
                activity.getFragmentManager().beginTransaction().attach(fragment).commitNow();
            }
        }
        Host.idleUntil(() -> loaded(activity, R.id.matchList) && loaded(activity, R.id.leaderboardList));

        ListView list = activity.findViewById(R.id.matchList);
        // Position 4 with id 4 is the row of match 5, as the started intent's match confirms.
        list.performItemClick(list.getChildAt(0), 4, 4);
        assertEquals("5", ((Match) Host.nextStarted().getSerializableExtra("match")).id);
    }

    @Test
    public void withTheBackendDownTheMatchesTabStopsWaitingAndSaysSo() throws Exception {
        Backend backend = Host.backend();
        Intent signedIn = Host.signIn(null, "anna-token");
        // The backend goes down only after sign-in, so only the tabs' own loads fail.
        backend.setDown(true);
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, signedIn).setup().get();
            Host.idleUntil(() -> ShadowToast.shownToastCount() > 0);
            // On failure the tab shows the no-connection toast, closes its progress dialog, stops
            // the refresh spinner and hides the ad view instead of waiting on.
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Er is geen internetverbinding"));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swipe_container)).isRefreshing());
            assertEquals(View.GONE, activity.findViewById(R.id.androidAdView).getVisibility());
        } finally {
            backend.setDown(false);
        }
    }

    @Test
    public void tappingAMatchOpensItsDetailWithPredictionAndUser() throws Exception {
        MainActivity activity = signedIn("anna-token").get();
        ListView list = activity.findViewById(R.id.matchList);

        list.performItemClick(list.getChildAt(0), 4, 4);

        Intent intent = Host.nextStarted();
        assertEquals(MatchDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("5", ((Match) intent.getSerializableExtra("match")).id);
        assertEquals(2, ((Prognose) intent.getSerializableExtra("prognose")).scoreHome);
        assertEquals("Anna", ((User) intent.getSerializableExtra("user")).firstname);
    }

    @Test
    public void leaderboardTabShowsRanksOwnRowAvatarsAndTheFriendsFilter() throws Exception {
        MainActivity activity = signedIn("chloe-token").get();
        activity.getActionBar().getTabAt(1).select();
        ListView list = activity.findViewById(R.id.leaderboardList);
        ImageView avatar = list.getChildAt(0).findViewById(R.id.userImageView);
        // The wait ends when the avatar's alpha reaches 255; only then is its bitmap width
        // checked.
        Host.idleUntil(() -> avatar.getImageAlpha() == 255);
        assertEquals(50, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());

        List<String> shown = new ArrayList<String>();
        for (View row : rows(activity, R.id.leaderboardList)) {
            shown.add(leaderboardRow(row));
        }
        assertEquals(Arrays.asList("1. Bram Janssens 22", "2. Anna Peeters 20", "3. Chloe Maes 15", "4. Dirk Claes 0"), shown);
        // The list opens on index 2, the signed-in user's own row, which also gets the kvkred
        // background.
        assertEquals(2, list.getFirstVisiblePosition());
        View own = rows(activity, R.id.leaderboardList).get(2);
        assertEquals(activity.getResources().getColor(R.color.kvkred), ((ColorDrawable) own.getBackground()).getColor());

        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.action_settings_leaderboard_facebook_friends).isVisible());
        select(activity, R.id.action_settings_leaderboard_facebook_friends);
        // With the friends filter two rows remain, keeping their overall ranks 1 and 3 rather than
        // being renumbered.
        Host.idleUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals("1. Bram Janssens 22", leaderboardRow(rows(activity, R.id.leaderboardList).get(0)));
        assertEquals("3. Chloe Maes 15", leaderboardRow(rows(activity, R.id.leaderboardList).get(1)));
    }

    @Test
    public void adsShowTheHtmlAdOnMatchesTheBannerOnTheLeaderboardAndTrackClicks() throws Exception {
        Backend backend = Host.backend();
        MainActivity activity = signedIn("anna-token").get();
        WebView webView = activity.findViewById(R.id.wvAds);
        Host.idleUntil(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
        // The matches tab loads the HTML ad into the web view with a base URL; its markup holds
        // the word checked here.
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Abonnement"));
        assertEquals(View.VISIBLE, webView.getVisibility());

        int before = backend.recorded().size();
        long now = SystemClock.uptimeMillis();
        // Down, move and up at one point and time make a tap on the web view, which must record
        // one ad click event.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            webView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
        }
        JSONObject click = Host.awaitRecorded("system/trackEvent", before);
        assertEquals("ad", click.getString("category"));
        assertEquals("click", click.getString("event"));
        // The data field holds a JSON object as a string, so it is parsed again to read adId.
        assertEquals("1", new JSONObject(click.getString("data")).getString("adId"));
        Thread.sleep(300);
        Host.idleUntil(() -> true);
        // After a pause and one looper pass, exactly one call must have been recorded, so the tap
        // is not tracked twice.
        assertEquals(1, backend.recorded().size() - before);

        activity.getActionBar().getTabAt(1).select();
        // On the leaderboard tab the web view becomes invisible and the banner ad view is shown
        // instead.
        Host.idleUntil(() -> webView.getVisibility() == View.INVISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.androidAdView).getVisibility());
    }

    @Test
    public void withoutAUserItGoesToSignInWithoutACrash() throws Exception {
        Host.backend();
        List<Throwable> crashes = new ArrayList<Throwable>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions from other threads are collected instead of ending the run, so a
        // crash in background work after the redirect is caught.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // Only onCreate runs; with no user extra the activity must already be finishing and
            // have started LoginActivity.
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
            assertTrue(controller.get().isFinishing());
            assertEquals(LoginActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
            // The pause lets any background work started during creation fail before the activity
            // is destroyed.
            Thread.sleep(500);
            Host.idleUntil(() -> true);
            controller.destroy();
        } finally {
            // The previous handler is put back even when an assertion fails, so later tests keep
            // normal crash handling.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        assertEquals(new ArrayList<Throwable>(), crashes);
    }
}
