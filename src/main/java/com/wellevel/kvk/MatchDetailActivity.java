/*
 * Shows one match: its score, kickoff time, the user's prognose, a share button and an ad, all
 * held by fragments in the match_detail layout. Without a user in the intent it hands off to
 * LoginActivity with the match id and finishes. With a match in the intent the layout is built at
 * once; otherwise the match is fetched by id through GetMatchTask, and the layout is built when
 * the first onGetMatch arrives. SCORES_UPDATED broadcasts reload the match, MATCH_START broadcasts
 * push the current data again, and back or up returns to MainActivity with any changed prognose.
 */
package com.wellevel.kvk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.wellevel.kvk.fragment.AdFragment;
import com.wellevel.kvk.fragment.MatchDetailAftrapFragment;
import com.wellevel.kvk.fragment.MatchDetailPrognoseFragment;
import com.wellevel.kvk.fragment.MatchDetailScoreFragment;
import com.wellevel.kvk.model.Match;
import com.wellevel.kvk.model.Prognose;
import com.wellevel.kvk.model.User;
import com.wellevel.kvk.task.GetMatchTask;
import com.wellevel.kvk.task.handler.IGetMatchCompleteHandler;
import com.wellevel.kvk.utilities.CheckConnection;

import java.io.Serializable;
import java.util.Date;

public class MatchDetailActivity extends Activity implements IGetMatchCompleteHandler {

    private MatchDetailScoreFragment _matchDetailFragment;
    private MatchDetailPrognoseFragment _matchPrognoseFragment;
    private MatchDetailAftrapFragment _matchAftrapFragment;
    private Button _noConnectionButton;
    private ImageView _fbShareButton;

    private User _user;
    private Match _match;
    private Prognose _prognose;
    private BroadcastReceiver _scoresUpdatedReceiver;
    private BroadcastReceiver _matchStartReceiver;
    private Boolean _isInternetAvailable;
    private View _viewNoConnection;
    private BroadcastReceiver _broadcastReceiver;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        // Window features must be requested before any content is set, and the content is set
        // later in initActivity.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        super.onCreate(savedInstanceState);

        _user = (User) getIntent().getSerializableExtra("user");
        final MatchDetailActivity activity = this;

        // Without a user the match id is handed to LoginActivity along with this activity's name
        // as target; getParamFromIntent yields "" when no id was passed.
        if (_user == null) {
            String matchid = (String) getParamFromIntent(getIntent(), "matchid");

            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("matchid", matchid);
            intent.putExtra("targetActivity", "MatchDetailActivity");
            this.startActivity(intent);
            // onCreate keeps running after finish, so the receiver below is registered on this
            // path too; onDestroy unregisters it.
            finish();
        } else {
            _match = (Match) getIntent().getSerializableExtra("match");
            _prognose = (Prognose) getIntent().getSerializableExtra("prognose");

            // A match passed in is shown at once; otherwise the activity's own intent goes through
            // onNewIntent to fetch the match by id, and the layout waits for onGetMatch.
            if (_match != null) {

                initActivity();
            } else {
                onNewIntent(getIntent());
            }


        }

        // Reload the match whenever the scores are updated. While a match fetched by id has not
        // arrived yet, that fetch brings the new scores.
        _broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (_match != null) {
                    GetMatchTask task = new GetMatchTask(activity, _user);
                    task.execute(_match.id);
                }
            }
        };
        registerReceiver(_broadcastReceiver, new IntentFilter("SCORES_UPDATED"));
    }

    /**
     * The content view must be set before the fragments can be found, and the fragments must exist
     * before checkInternetAvailable, which uses the no-connection view and the prognose fragment.
     */
    private void initActivity() {
        setContentView(R.layout.match_detail);
        initFragments();
        registerReceivers();
        checkInternetAvailable();
    }

    /**
     * Returns the extra, or "" when it is absent, so callers can compare with "" instead of
     * checking null. Callers cast the result to String, so an extra of another type throws
     * ClassCastException there.
     */
    private Serializable getParamFromIntent(Intent intent, final String key) {
        Serializable result = "";
        if (intent.getSerializableExtra(key) != null) {
            result = intent.getSerializableExtra(key);
        }
        return result;
    }

    /**
     * The aftrap, score and prognose fragments all read _match, so it must be set before this
     * runs.
     */
    private void initFragments() {
        initNoConnectionFragment();
        initMatchAftrapFragment();
        initMatchDetailFragment();
        initMatchPrognoseFragment();
        initFbShareFragment();
        initAdFragment();

    }

    private void initAdFragment() {
        final AdFragment adFragment = (AdFragment) getFragmentManager()
                .findFragmentById(R.id.adView3);
        adFragment.set_settings(_user, "match");
    }

    /**
     * Each receiver registered here is matched by an unregisterReceiver call in
     * unregisterReceivers, run from onDestroy.
     */
    private void registerReceivers() {
        _scoresUpdatedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onScoreUpdated();
            }
        };


        _matchStartReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onMatchStart();
            }
        };
        registerReceiver(_scoresUpdatedReceiver, new IntentFilter("SCORES_UPDATED"));
        registerReceiver(_matchStartReceiver, new IntentFilter("MATCH_START"));
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered,
     * and the catch swallows it.
     */
    private void unregisterReceivers() {
        try {
            if (_broadcastReceiver != null) unregisterReceiver(_broadcastReceiver);
            if (_scoresUpdatedReceiver != null) unregisterReceiver(_scoresUpdatedReceiver);
            if (_matchStartReceiver != null) unregisterReceiver(_matchStartReceiver);
        } catch (Exception e) {
            //not registered anymore
        }
    }

    private void onScoreUpdated() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);


        // The id is read from the intent passed in, not from getIntent(). The fetched match comes
        // back in onGetMatch. An intent without an id, such as up from the share screen, fetches
        // nothing.
        String matchid = (String) getParamFromIntent(intent, "matchid");

        // "" means the intent carried no id.
        if (!matchid.equals("")) {
            GetMatchTask task = new GetMatchTask(this, _user);
            task.execute(matchid);
        }
    }

    /**
     * Pushing the data again makes the prognose fragment recompute isStarted against the current
     * time once the match has begun.
     */
    private void onMatchStart() {
        setFragmentData();
    }

    private void initNoConnectionFragment() {
        _viewNoConnection = findViewById(R.id.view_no_connection);
        _noConnectionButton = (Button) findViewById(R.id.button_no_connection);

        // Retry hides the message and checks again; if the device is still offline,
        // checkInternetAvailable shows the message again.
        _noConnectionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                _viewNoConnection.setVisibility(View.GONE);
                _noConnectionButton.setActivated(false);
                checkInternetAvailable();
            }
        });
    }

    private void initFbShareFragment() {
        _fbShareButton = (ImageView) findViewById(R.id.shareButton);

        _fbShareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // User, prognose and match are read at tap time, so the prognose as last edited
                // and a match reloaded since creation are the ones passed on.
                Intent intent = new Intent(getApplicationContext(), FacebookShareActivity.class);
                intent.putExtra("user", _user);
                intent.putExtra("prognose", _matchPrognoseFragment.getPrognose());
                intent.putExtra("match", _match);
                startActivity(intent);
            }
        });
    }

    private void initTwitterShareFragment() {
    }

    private void initMatchDetailFragment() {
        _matchDetailFragment = (MatchDetailScoreFragment) getFragmentManager()
                .findFragmentById(R.id.matchDetailFragment);

        // The score fragment hides its prognose, because the prognose fragment shows it.
        _matchDetailFragment.setShowPrognose(false);

        _matchDetailFragment.setMatch(_match);
    }

    private void initMatchPrognoseFragment() {

        _matchPrognoseFragment = (MatchDetailPrognoseFragment) getFragmentManager()
                .findFragmentById(R.id.matchPrognoseFragment);

        _matchPrognoseFragment.setPrognoseForUser(_prognose, _user, _match);
        Date today = new Date();
        // Started once the current time is past the match date: a match set for 20:00 and viewed
        // at 20:01 counts as started.
        Boolean isStarted = today.after(_match.date);

        // A match counts as over as soon as it has a home score.
        _matchPrognoseFragment.matchIsOver(_match.scoreHome != null ? true : false);
        _matchPrognoseFragment.matchIsStarted(isStarted);
    }

    private void initMatchAftrapFragment() {

        _matchAftrapFragment = (MatchDetailAftrapFragment) getFragmentManager()
                .findFragmentById(R.id.matchAftrapFragment);

        _matchAftrapFragment.setMatchDate(_match.date);
    }

    private void checkInternetAvailable() {
        // The same result is passed to the prognose fragment.
        _isInternetAvailable = CheckConnection.isInternetAvailable(this);
        if (_isInternetAvailable) {
            _viewNoConnection.setVisibility(View.GONE);
        } else {
            _viewNoConnection.setVisibility(View.VISIBLE);
        }
        _matchPrognoseFragment.set_internetAvailable(_isInternetAvailable);
    }

    private void navigateBack() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("user", _user);

        // The prognose is passed back only when the fragment reports it changed.
        if (_matchPrognoseFragment != null && _matchPrognoseFragment.prognoseChanged) {
            intent.putExtra("updatedPrognose", _matchPrognoseFragment.getPrognose());
        }
        // CLEAR_TOP with SINGLE_TOP removes the activities above an existing MainActivity, and
        // that instance receives this intent in onNewIntent instead of a new instance being
        // created.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // Up behaves like back: it cancels the prognose fragment's toast and returns to
            // MainActivity.
            case android.R.id.home: {
                if (_matchPrognoseFragment != null) _matchPrognoseFragment.cancelToast();
                navigateBack();
            }
            // Falling out of the switch returns true, marking the item as handled.
            break;

            default:

                return super.onOptionsItemSelected(item);

        }
        return true;
    }

    @Override
    public void onDestroy() {
        // The prognose fragment is null when the layout was never built, as on the login redirect.
        if (_matchPrognoseFragment != null) _matchPrognoseFragment.cancelToast();
        unregisterReceivers();
        super.onDestroy();
    }


    @Override
    public void onBackPressed() {
        if (_matchPrognoseFragment != null) _matchPrognoseFragment.cancelToast();
        navigateBack();
    }

    @Override
    public void onGetMatch(Match match, Prognose prognose) {
        _match = match;
        _prognose = prognose;

        setFragmentData();
    }

    private void setFragmentData() {
        // A null score fragment means the layout is not built yet, because the match was fetched
        // by id, so initActivity builds it from the stored match and prognose. Otherwise the
        // existing fragments are updated in place.
        if (_matchDetailFragment != null) {

            _matchDetailFragment.setShowPrognose(false);
            _matchDetailFragment.setMatch(_match);
            _matchPrognoseFragment.setPrognoseForUser(_prognose, _user, _match);
            Date today = new Date();
            Boolean isStarted = today.after(_match.date);

            _matchPrognoseFragment.matchIsOver(_match.scoreHome != null ? true : false);
            _matchPrognoseFragment.matchIsStarted(isStarted);
            _matchAftrapFragment.setMatchDate(_match.date);

        } else {
            initActivity();
        }
    }

    /**
     * When the match to show could not be fetched, the layout was never built: the connection
     * message is shown and the user goes back, as with the back button. A failed reload keeps the
     * match on screen.
     */
    @Override
    public void onError(Object error) {
        if (_matchDetailFragment == null) {
            Toast.makeText(this, R.string.connection_error, Toast.LENGTH_LONG).show();
            navigateBack();
        }
    }
}
