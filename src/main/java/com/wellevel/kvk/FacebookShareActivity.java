package com.wellevel.kvk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import com.facebook.Session;
import com.facebook.SessionState;
import com.wellevel.kvk.fragment.FacebookShareFragment;
import com.wellevel.kvk.model.Match;
import com.wellevel.kvk.model.Prognose;
import com.wellevel.kvk.model.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FacebookShareActivity extends Activity {

    private FacebookShareFragment _facebookShareFragment;

    private User _user;
    private Match _match;
    private Prognose _prognose;


    /**
     * Returns null when the launching intent has no "user" extra. A different type under that key
     * throws ClassCastException. The same holds for the two getters below.
     */
    public User getUserFromIntent() {
        return (User) this.getIntent().getSerializableExtra("user");
    }

    public Match getMatchFromIntent() {
        return (Match) this.getIntent().getSerializableExtra("match");
    }

    public Prognose getPrognoseFromIntent() {
        return (Prognose) this.getIntent().getSerializableExtra("prognose");
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        _user = getUserFromIntent();
        _match = getMatchFromIntent();
        _prognose = getPrognoseFromIntent();

        // Restore before getActiveSession so that a session saved across recreation becomes
        // active. The check below then reuses it rather than opening a new one.
        if (savedInstanceState != null) {
            Session.restoreSession(this, null, null, savedInstanceState);
        }

        List<String> permisions = new ArrayList<String>();
        permisions.add("publish_actions");
        Session.NewPermissionsRequest request = new Session.NewPermissionsRequest(this, permisions);
        request.setCallback(this.callback);

        Session session = Session.getActiveSession();
        // With an existing session, publish_actions is requested only when it is not yet granted.
        // Otherwise a new session is opened with login UI allowed.
        if (session != null) {
            if (!session.isPermissionGranted("publish_actions")) {
                session.requestNewPublishPermissions(request);
            }
        }
        else {
            openActiveSession(this, true, this.callback, permisions);
        }

        setContentView(R.layout.fb_share_activity);

        initFragments();
    }

    /**
     * Returns null only when allowLoginUI is false and no cached token was loaded. With the true
     * passed from onCreate, a session is always opened.
     */
    private static Session openActiveSession(Activity activity, boolean allowLoginUI, Session.StatusCallback callback, List<String> permissions) {
        Session.OpenRequest openRequest = new Session.OpenRequest(activity).setPermissions(permissions).setCallback(callback);
        Session session = new Session.Builder(activity).build();
        if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState()) || allowLoginUI) {
            Session.setActiveSession(session);
            session.openForPublish(openRequest);

            return session;
        }
        else {
            return null;
        }

    }

    /**
     * Runs on every status change the callback reports. An opened state requests publish_actions
     * only while it is not yet granted. The exception argument is not read.
     */
    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        if (state.isOpened() && !session.isPermissionGranted("publish_actions"))
        {
            Session.NewPermissionsRequest newPermissionsRequest =
                    new Session.NewPermissionsRequest(this, Arrays.asList(new String[]{"publish_actions"}));
            session.requestNewPublishPermissions(newPermissionsRequest);

        }

    }


    /**
     * A field initializer runs during construction, so the callback exists before onCreate passes
     * it to the requests.
     */
    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);

            // Close and clear the session when finished
            if (state.isClosed()) {
                // With no active session, the next onCreate opens a fresh session instead of
                // reusing the closed one.
                Session.setActiveSession(null);
            }

        }
    };


    private void initFragments() {
        initFacebookShareFragment();
    }

    /**
     * The fragment is declared in the layout, so this lookup must come after setContentView.
     * Before that it returns null.
     */
    private void initFacebookShareFragment() {
        _facebookShareFragment = (FacebookShareFragment)getFragmentManager().findFragmentById(R.id.facebook_share_fragment);
        _facebookShareFragment.set_user(_user);
        _facebookShareFragment.set_prognose(_prognose);
        _facebookShareFragment.set_match(_match);
        _facebookShareFragment.setDefaultMessage();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * The login and permission dialogs that the session starts report back here, and the session
     * takes their result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }

    private void navigateBack() {
        // Return to the existing parent activity instead of stacking a new one
        Intent upIntent = NavUtils.getParentActivityIntent(this);
        // CLEAR_TOP removes the activities above the parent. SINGLE_TOP hands the intent to the
        // existing parent through onNewIntent rather than recreating it.
        upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        NavUtils.navigateUpTo(this, upIntent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch(item.getItemId()) {
            case android.R.id.home:
                navigateBack();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;

        }
        return result;
    }

    public void onDestroy() {
        super.onDestroy();
    }

}
