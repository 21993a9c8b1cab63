/*
 * Tests the share screen opened from a match detail after sign-in. One test follows the Facebook
 * path, from the granted publish permission and the pre-filled message through the posted share to
 * up navigation. The other checks that the two switches enable the share button and send a share
 * to a tweet address. Sign-in, the backend's record of calls and the looper waits come from Host.
 */
package com.wellevel.kvk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;

import com.facebook.Session;
import com.wellevel.kvk.model.Match;
import com.wellevel.kvk.model.Prognose;
import com.wellevel.kvk.model.User;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import backend.Backend;

/**
 * The shadow makes navigateUpTo start the parent's intent and finish, so the Facebook test can see
 * where up leads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.UpNavigation.class)
public class FacebookShareActivityTest {

    /** The share screen that the share button of the detail of the row at this position opens. */
    private static FacebookShareActivity shareFromDetail(int position) throws Exception {
        // Row 4 is match 5, which carries a 2-0 prediction; the assertions below check that the
        // detail passes both on.
        MatchDetailActivity detail = MatchDetailActivityTest.opened(MainActivityTest.signedIn("anna-token").get(), position);
        detail.findViewById(R.id.shareButton).performClick();
        Intent intent = Host.nextStarted();
        assertEquals(FacebookShareActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Anna", ((User) intent.getSerializableExtra("user")).firstname);
        assertEquals("5", ((Match) intent.getSerializableExtra("match")).id);
        assertEquals(2, ((Prognose) intent.getSerializableExtra("prognose")).scoreHome);
        return Robolectric.buildActivity(FacebookShareActivity.class, intent).setup().get();
    }

    @Test
    public void sharingToFacebookSendsTheEditedMessageAndGoesUp() throws Exception {
        Backend backend = Host.backend();
        FacebookShareActivity activity = shareFromDetail(4);

        assertTrue(Session.getActiveSession().isPermissionGranted("publish_actions"));
        EditText message = activity.findViewById(R.id.messageEditText);
        assertEquals("Mijn pronostiek: 2 - 0 voor Zwart-Wit - Rood-Wit", message.getText().toString());
        ImageView preview = activity.findViewById(R.id.exampleImageView);
        Host.idleUntil(() -> preview.getDrawable() != null);
        assertEquals(400, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());

        // Counting first lets awaitRecorded skip calls made during sign-in and loading.
        int before = backend.recorded().size();
        message.setText("Wij winnen 2-0!");
        activity.findViewById(R.id.shareButton).performClick();

        JSONObject shared = Host.awaitRecorded("social/sharePrognosis", before);
        assertEquals("Wij winnen 2-0!", shared.getString("message"));
        assertEquals("5", shared.getString("matchid"));
        // Finishing is the sign that up navigation ran; the parent intent is then the next started
        // one.
        Host.idleUntil(activity::isFinishing);
        Intent up = Host.nextStarted();
        assertEquals(MatchDetailActivity.class.getName(), up.getComponent().getClassName());
    }

    @Test
    public void shareIsEnabledOnlyWhileASwitchIsOnAndTwitterOpensTheTweetAddress() throws Exception {
        FacebookShareActivity activity = shareFromDetail(4);
        Switch facebook = activity.findViewById(R.id.switchFacebookShare);
        Switch twitter = activity.findViewById(R.id.switchTwitterShare);

        assertTrue(activity.findViewById(R.id.shareButton).isEnabled());
        // With only the Facebook switch on, turning it off leaves no target and disables the
        // button.
        facebook.setChecked(false);
        assertFalse(activity.findViewById(R.id.shareButton).isEnabled());
        twitter.setChecked(true);
        assertTrue(activity.findViewById(R.id.shareButton).isEnabled());

        // Facebook is now off, so the click takes only the Twitter path; its text is the
        // pre-filled message with " #pronostiek" appended.
        activity.findViewById(R.id.shareButton).performClick();
        Intent tweet = Host.nextStarted();
        assertEquals(Intent.ACTION_VIEW, tweet.getAction());
        assertEquals("Mijn pronostiek: 2 - 0 voor Zwart-Wit - Rood-Wit #pronostiek",
                Uri.parse(tweet.getDataString()).getQueryParameter("text"));
        assertTrue(tweet.getDataString().startsWith("https://twitter.com/intent/tweet?"));
    }
}
