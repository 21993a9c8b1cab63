/*
 * Lets the user change a home and visitors score guess for one match with four plus and minus
 * buttons, and saves it once the clicks pause. setPrognoseForUser supplies the guess, user and
 * match and keeps a copy of the guess as the last known one. Each click changes the guess, redraws
 * it and restarts a 400 ms timer that runs SetUserPrognosesTask. The task's callback either takes
 * the saved guess as the new copy or, on error, puts the copy back. matchIsStarted and matchIsOver
 * switch between editing and showing the points earned; without internet the buttons are hidden
 * and get no listeners.
 */
package com.wellevel.kvk.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.wellevel.kvk.R;
import com.wellevel.kvk.model.Match;
import com.wellevel.kvk.model.Prognose;
import com.wellevel.kvk.model.User;
import com.wellevel.kvk.task.SetUserPrognosesTask;
import com.wellevel.kvk.task.handler.ISetUserPrognosesTaskCompleteHandler;
import com.wellevel.kvk.utilities.CheckConnection;

import java.util.Timer;
import java.util.TimerTask;

public class MatchDetailPrognoseFragment extends Fragment implements
        ISetUserPrognosesTaskCompleteHandler {
    /**
     * Turns true after a save comes back and is never reset here; other code can read it to learn
     * that a guess was stored.
     */
    public Boolean prognoseChanged = false;
    private View _view;
    private User _user;
    private Match _match;

    private Button _prognosisHomeDecreaseButton;
    private Button _prognosisHomeIncreaseButton;
    private Button _prognosisVisitorsDecreaseButton;
    private Button _prognosisVisitorsIncreaseButton;
    private View _detailPrognoseScore;
    private Prognose _prognose;
    /**
     * Copy of the guess last passed to setPrognoseForUser with a non-null value; onError shows it
     * again.
     */
    private Prognose _defPrognose;
    private Timer _timer;
    private TimerTask _timerTask;
    private boolean _internetAvailable;
    private ISetUserPrognosesTaskCompleteHandler handler;
    private Toast _toast;

    public Prognose getPrognose() {
        return _prognose;
    }

    /**
     * Calls addListeners, so this needs the view from onCreateView; true wires the buttons and
     * false hides them, but true does not make hidden buttons visible again.
     */
    public void set_internetAvailable(boolean _internetAvailable) {
        this._internetAvailable = _internetAvailable;
        addListeners();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        // The toast is built once and shown after each successful save; onPause and onDestroy
        // cancel it.
        _toast = Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.saved_message), Toast.LENGTH_SHORT);

        _view = inflater.inflate(R.layout.match_detail_prognose_fragment,
                container, false);

        _detailPrognoseScore = _view.findViewById(R.id.detailPrognoseScore);
        _internetAvailable = CheckConnection.isInternetAvailable(getActivity());
        addListeners();

        return _view;
    }

    private void addListeners() {
        _prognosisHomeDecreaseButton = (Button) _view
                .findViewById(R.id.prognosisHomeDecreaseButton);
        _prognosisHomeIncreaseButton = (Button) _view
                .findViewById(R.id.prognosisHomeIncreaseButton);
        _prognosisVisitorsDecreaseButton = (Button) _view
                .findViewById(R.id.prognosisVisitorsDecreaseButton);
        _prognosisVisitorsIncreaseButton = (Button) _view
                .findViewById(R.id.prognosisVisitorsIncreaseButton);
        // Listeners are only set when online, so offline a click can neither create nor change a
        // guess.
        if (_internetAvailable) {
            _prognosisHomeDecreaseButton
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            // The first click on a match without a guess creates one, then changes
                            // it like any other.
                            if (_prognose == null) {
                                createNewPrognoseForMatch();
                            }
                            // Lowering stops at zero: 2 becomes 1, 1 becomes 0 and 0 stays 0.
                            _prognose.scoreHome = _prognose.scoreHome > 1 ? _prognose.scoreHome - 1
                                    : 0;
                            prognosisChangeHandler();
                        }
                    });
            _prognosisHomeIncreaseButton
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            if (_prognose == null) {
                                createNewPrognoseForMatch();
                            }
                            _prognose.scoreHome += 1;
                            prognosisChangeHandler();
                        }
                    });
            _prognosisVisitorsDecreaseButton
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            if (_prognose == null) {
                                createNewPrognoseForMatch();
                            }
                            _prognose.scoreVisit = _prognose.scoreVisit > 1 ? _prognose.scoreVisit - 1
                                    : 0;
                            prognosisChangeHandler();
                        }
                    });
            _prognosisVisitorsIncreaseButton
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            if (_prognose == null) {
                                createNewPrognoseForMatch();
                            }
                            _prognose.scoreVisit += 1;
                            prognosisChangeHandler();
                        }
                    });
        } else {
            hideChangePrognoseButtons();
        }
    }

    private void createNewPrognoseForMatch() {
        _prognose = new Prognose();
        // Needs _match from setPrognoseForUser, because the new guess is saved under that match's
        // id.
        _prognose.matchID = _match.id;
    }

    private void prognosisChangeHandler() {
        updatePrognoseInView(_prognose);
        // Each click cancels the pending save and schedules a new one, so five quick clicks within
        // 400 ms lead to one save with the final scores.
        if (_timer != null) {
            _timer.cancel();
        }
        _timer = new Timer();
        handler = this;
        _timerTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread and sends the guess as it is at that moment, not
                // as it was at the click.
                new SetUserPrognosesTask(handler, _user)
                        .execute(_prognose);
            }
        };
        _timer.schedule(_timerTask, 400);
    }

    @Override
    public void onInflate(final Activity activity, final AttributeSet attrs,
                          final Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);
    }

    public void matchIsOver(final Boolean isOver) {
        if (isOver) {
            _detailPrognoseScore.setVisibility(View.VISIBLE);
            // Without a guess, only the area is made visible and its point texts are not set.
            if (_prognose != null) {
                setPrognosePoints();
            }
        } else {
            _detailPrognoseScore.setVisibility(View.GONE);
        }
    }

    /**
     * Offline the buttons stay hidden, as addListeners leaves them.
     */
    public void matchIsStarted(final Boolean isStarted) {
        if (isStarted || !_internetAvailable) {
            hideChangePrognoseButtons();
        } else {
            showChangePrognoseButtons();
        }
    }

    private void hideChangePrognoseButtons() {
        _prognosisVisitorsIncreaseButton.setVisibility(View.GONE);
        _prognosisVisitorsDecreaseButton.setVisibility(View.GONE);
        _prognosisHomeIncreaseButton.setVisibility(View.GONE);
        _prognosisHomeDecreaseButton.setVisibility(View.GONE);
    }

    private void showChangePrognoseButtons() {
        _prognosisVisitorsIncreaseButton.setVisibility(View.VISIBLE);
        _prognosisVisitorsDecreaseButton.setVisibility(View.VISIBLE);
        _prognosisHomeIncreaseButton.setVisibility(View.VISIBLE);
        _prognosisHomeDecreaseButton.setVisibility(View.VISIBLE);
    }

    public void setPrognoseForUser(Prognose prognose, User user, Match match) {
        _prognose = prognose;
        _user = user;
        _match = match;
        // The copy is made field by field, so later clicks changing the guess do not reach it; a
        // null guess keeps the earlier copy and shows "..".
        if (_prognose != null) {
            _defPrognose = new Prognose();
            _defPrognose.matchID = _prognose.matchID;
            _defPrognose.points = _prognose.points;
            _defPrognose.scoreHome = _prognose.scoreHome;
            _defPrognose.scoreVisit = _prognose.scoreVisit;
        }
        updatePrognoseInView(_prognose);
    }

    private void updatePrognoseInView(Prognose prognose) {
        // ".." marks that there is no guess yet, in both text views.
        String prognoseHomeText = "..";
        if (prognose != null) {
            prognoseHomeText = Integer.toString(prognose.scoreHome);
        }
        TextView prognosisHomeTextView = (TextView) _view
                .findViewById(R.id.prognosisHomeTextView);
        prognosisHomeTextView.setText(prognoseHomeText);

        String prognoseVisitText = "..";
        if (prognose != null) {
            prognoseVisitText = Integer.toString(prognose.scoreVisit);
        }
        TextView prognosisAwayTextView = (TextView) getView().findViewById(
                R.id.prognosisAwayTextView);
        prognosisAwayTextView.setText(prognoseVisitText);
    }

    /**
     * Scores the guess against the result: 5 for the right outcome (home win, visitors win or
     * draw), 2 for each team's goals and 1 more for the exact score, so at most 10. A guess of 2-1
     * against a result of 3-1 gives +5, +0, +2, +0 and +7 in total.
     */
    private void setPrognosePoints() {
        int prognoseHomeCorrect = 0;
        int prognoseVisitorsCorrect = 0;
        int prognoseScoreCorrect = 0;
        int prognoseResultCorrect = 0;

        if (_prognose.scoreHome == _match.scoreHome) {
            prognoseHomeCorrect = 2;
        }
        if (_prognose.scoreVisit == _match.scoreVisit) {
            prognoseVisitorsCorrect = 2;
        }
        // An exact score also earns both 2-point items, so it is worth 2+2+1 on top of the
        // outcome.
        if (_prognose.scoreVisit == _match.scoreVisit
                && _prognose.scoreHome == _match.scoreHome) {
            prognoseScoreCorrect = 1;
        }
        if ((_prognose.scoreHome > _prognose.scoreVisit && _match.scoreHome > _match.scoreVisit)
                || (_prognose.scoreHome < _prognose.scoreVisit && _match.scoreHome < _match.scoreVisit)
                || (_prognose.scoreHome == _prognose.scoreVisit && _match.scoreHome == _match.scoreVisit)) {
            prognoseResultCorrect = 5;
        }

        TextView _prognosisResultCorrectTextView = (TextView) _view
                .findViewById(R.id.prognosisResultCorrectTextView);
        _prognosisResultCorrectTextView.setText("+" + prognoseResultCorrect);

        TextView _prognosisScoreHomeCorrectTextView = (TextView) _view
                .findViewById(R.id.prognosisScoreHomeCorrectTextView);
        _prognosisScoreHomeCorrectTextView.setText("+" + prognoseHomeCorrect);

        TextView _prognosisScoreVisitorsCorrectTextView = (TextView) _view
                .findViewById(R.id.prognosisScoreVisitorsCorrectTextView);
        _prognosisScoreVisitorsCorrectTextView.setText("+"
                + prognoseVisitorsCorrect);

        TextView _prognosisScoreCorrectTextView = (TextView) _view
                .findViewById(R.id.prognosisScoreCorrectTextView);
        _prognosisScoreCorrectTextView.setText("+" + prognoseScoreCorrect);

        TextView _prognosisAllCorrectTextView = (TextView) _view
                .findViewById(R.id.prognosisAllCorrectTextView);
        _prognosisAllCorrectTextView.setText("+"
                + (prognoseResultCorrect + prognoseHomeCorrect
                + prognoseVisitorsCorrect + prognoseScoreCorrect));
    }

    @Override
    public void onUserPrognosesSet(Prognose prognose) {
        // A save still pending when the screen was left runs, so the last click is kept, and its
        // result is not shown once the fragment has left its activity.
        if (getActivity() == null) {
            return;
        }
        try {
            // Passing the saved guess back through setPrognoseForUser also makes it the new copy
            // that onError restores.
            setPrognoseForUser(prognose, _user, _match);
            prognoseChanged = true;

            _toast.show();
        } catch (Exception e) {
            Log.e(getResources().getString(R.string.app_name),
                    "Callback execution failed");
        }
    }

    @Override
    public void onError(Object error) {
        if (getActivity() == null) {
            return;
        }
        // Makes the last known guess current again and shows it; setPrognoseForUser then copies it
        // again, so later clicks do not alter the restore point. With no copy yet, the guess
        // becomes null and ".." is shown.
        setPrognoseForUser(_defPrognose, _user, _match);
    }

    @Override
    public void onDestroy() {
        cancelToast();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Cancelling on pause keeps the saved message from lingering after the user leaves the
        // screen.
        cancelToast();
        super.onPause();
    }

    public void cancelToast() {
        if (_toast != null) {
            _toast.cancel();
        }
    }
}
