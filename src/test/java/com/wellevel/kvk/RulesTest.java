/*
 * Pins down rules kept by the match detail and the reply parser. Most details here are built from
 * a Match and a Prognose made in the test instead of being fetched. The breakdown cases give the
 * same totals that Backend.points computes. Other tests check that a prediction cannot drop below
 * zero and that a refused save restores the previous one, how unplayed scores are shown, and how
 * JSONParser treats the reply envelope.
 */
package com.wellevel.kvk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.wellevel.kvk.model.Match;
import com.wellevel.kvk.model.Prognose;
import com.wellevel.kvk.model.Team;
import com.wellevel.kvk.model.User;
import com.wellevel.kvk.task.JSONParser;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * 86,400,000 ms; the long factor makes the product a long.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /** The detail of a match with this result (null for none yet) and prediction. */
    private static MatchDetailActivity detail(User user, String matchId, long kickoffFromNow, Integer home, Integer visit,
                                              int predictedHome, int predictedVisit) {
        Match match = new Match();
        match.id = matchId;
        // Kickoff is set relative to now: -DAY puts it a day in the past, DAY a day ahead.
        match.date = new Date(System.currentTimeMillis() + kickoffFromNow);
        match.homeTeam = new Team("1", "Rode Leeuwen");
        match.visitTeam = new Team("2", "Blauw-Wit");
        // Boxed Integer, so that null can stand for a result not yet known.
        match.scoreHome = home;
        match.scoreVisit = visit;
        Prognose prognose = new Prognose();
        prognose.matchID = matchId;
        prognose.scoreHome = predictedHome;
        prognose.scoreVisit = predictedVisit;
        // The match and prediction go in as extras, so the detail starts from them instead of from
        // a match id.
        return Robolectric.buildActivity(MatchDetailActivity.class, new Intent().putExtra("user", user)
                .putExtra("match", match).putExtra("prognose", prognose)).setup().get();
    }

    @Test
    public void scoringBreakdownGivesTwoForEachExactScoreOneMoreForBothAndFiveForTheOutcome() throws Exception {
        User user = (User) Host.signIn(null, "anna-token").getSerializableExtra("user");

        // Result 2-1 against 2-1 predicted: +2 home, +2 visitors, +1 for both and +5 for the
        // outcome.
        assertEquals("+5 +2 +2 +1 = +10", MatchDetailActivityTest.breakdown(detail(user, "1", -DAY, 2, 1, 2, 1)));
        // 3-1 against 2-1: only the exact visitors score (+2) and a home win for a home win (+5)
        // count, making +7.
        assertEquals("+5 +0 +2 +0 = +7", MatchDetailActivityTest.breakdown(detail(user, "1", -DAY, 3, 1, 2, 1)));
        // 2-2 against 1-1: neither score is exact, but a draw for a draw still gives +5.
        assertEquals("+5 +0 +0 +0 = +5", MatchDetailActivityTest.breakdown(detail(user, "1", -DAY, 2, 2, 1, 1)));
        // 0-3 against 1-2: no exact score, but both are away wins, so +5.
        assertEquals("+5 +0 +0 +0 = +5", MatchDetailActivityTest.breakdown(detail(user, "1", -DAY, 0, 3, 1, 2)));
        // 1-2 against 1-0: the exact home score gives +2, but an away win against a predicted home
        // win earns no outcome points.
        assertEquals("+0 +2 +0 +0 = +2", MatchDetailActivityTest.breakdown(detail(user, "1", -DAY, 1, 2, 1, 0)));
        // 2-0 against 0-1: nothing matches.
        assertEquals("+0 +0 +0 +0 = +0", MatchDetailActivityTest.breakdown(detail(user, "1", -DAY, 2, 0, 0, 1)));
    }

    @Test
    public void predictionsNeverGoBelowZeroAndARefusedSaveRestoresTheLastOne() throws Exception {
        User user = (User) Host.signIn(null, "anna-token").getSerializableExtra("user");
        // Match 42 kicks off in a day, with 1-0 predicted.
        MatchDetailActivity detail = detail(user, "42", DAY, null, null, 1, 0);

        // One decrease takes home to 0. Further decreases of home and visitors must stay at 0 and
        // not go negative.
        detail.findViewById(R.id.prognosisHomeDecreaseButton).performClick();
        assertEquals("0", MatchDetailActivityTest.text(detail, R.id.prognosisHomeTextView));
        detail.findViewById(R.id.prognosisHomeDecreaseButton).performClick();
        detail.findViewById(R.id.prognosisVisitorsDecreaseButton).performClick();
        assertEquals("0 0", MatchDetailActivityTest.text(detail, R.id.prognosisHomeTextView) + " "
                + MatchDetailActivityTest.text(detail, R.id.prognosisAwayTextView));

        // The test then waits for the screen to come back to 1-0, so it relies on the backend
        // refusing the 0-0 save for this match.
        Host.idleUntil(() -> "1".equals(MatchDetailActivityTest.text(detail, R.id.prognosisHomeTextView)));
        assertEquals("0", MatchDetailActivityTest.text(detail, R.id.prognosisAwayTextView));
    }

    @Test
    public void scoresThatAreNullOrMinusOneShowAsNotPlayed() throws Exception {
        User user = (User) Host.signIn(null, "anna-token").getSerializableExtra("user");
        // Pairs of a match id and the score line expected: 5 and 6 must show ".." on both sides,
        // and 4 must show 2-2.
        String[][] expected = {{"5", ".. - .."}, {"6", ".. - .."}, {"4", "2 - 2"}};
        for (String[] match : expected) {
            MatchDetailActivity detail = MatchDetailActivityTest.openedById(match[0], user);
            assertEquals(match[1], MatchDetailActivityTest.text(detail, R.id.scoreHomeTextView) + " - "
                    + MatchDetailActivityTest.text(detail, R.id.scoreVisitTextView));
        }
    }

    @Test
    public void replyEnvelopeErrorsThrowForContentAndCarryTheirMessage() {
        JSONParser parser = new JSONParser();
        // A failure envelope in the shape that Backend.failure builds, including its spelling
        // succes.
        String refused = "{\"response\":{\"succes\":false,\"content\":null,\"error\":{\"message\":\"Unknown match\"}}}";

        // getContent on a refused reply must throw with the message SERVER_ERROR. The
        // AssertionError sits inside the try, but it is not an Exception, so it escapes the catch.
        try {
            parser.getContent(refused);
            throw new AssertionError("content of a refused reply");
        } catch (Exception e) {
            assertEquals("SERVER_ERROR", e.getMessage());
        }
        assertEquals("Unknown match", parser.getErrorMessage(refused));
        // Unparsable text gives null, not false.
        assertNull(parser.getSucces(""));
        // assertTrue unboxes the Boolean.
        assertTrue(parser.getSucces("{\"response\":{\"succes\":true,\"content\":[]}}"));
    }
}
