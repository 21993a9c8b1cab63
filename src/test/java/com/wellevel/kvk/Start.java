package com.wellevel.kvk;

import android.app.Application;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command, the host's part only: it starts the backend stand-in, points the
 * settings at it and at the Facebook account of -Dfacebook.token (Anna's by default), launches
 * the launcher activity, taps its login button and prints what the screens then show.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, Host.signIn(
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()),
                System.getProperty("facebook.token", "anna-token"))).setup().get();
        Host.idleUntil(() -> MainActivityTest.rows(main, R.id.matchList).size() > 0
                && MainActivityTest.rows(main, R.id.leaderboardList).size() > 0);

        StringBuilder screen = new StringBuilder();
        for (View row : MainActivityTest.rows(main, R.id.leaderboardList)) {
            if (((ColorDrawable) row.getBackground()).getColor() == main.getResources().getColor(R.color.kvkred)) {
                screen.append("Signed in: ").append(MainActivityTest.leaderboardRow(row)).append(" points\n");
            }
        }
        screen.append("\n").append(main.getActionBar().getTabAt(0).getText()).append(" (score, your prediction, points)\n");
        for (View row : MainActivityTest.rows(main, R.id.matchList)) {
            screen.append(MainActivityTest.text(row, R.id.dateTextView)).append(" ").append(MainActivityTest.text(row, R.id.hourTextView))
                    .append("  ").append(MainActivityTest.matchRow(row)).append("\n");
        }
        screen.append("\n").append(main.getActionBar().getTabAt(1).getText()).append("\n");
        for (View row : MainActivityTest.rows(main, R.id.leaderboardList)) {
            screen.append(MainActivityTest.leaderboardRow(row)).append("\n");
        }
        System.out.println("\n" + screen);
    }
}
