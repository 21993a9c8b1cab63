/*
 * Shows the list of matches with the user's guesses and opens a detail screen when one is tapped.
 * Loading is a chain of three tasks: teams first, then matches built with those teams, then the
 * user's guesses. After that, the adapter is created or refreshed and the list scrolls to the
 * first match still to come. The chain starts each time the view is made and on pull-to-refresh or
 * refresh(), and a failure at any step ends the wait and shows a message. The user is kept in the
 * saved state and passed on in the intent extras.
 */
package com.wellevel.kvk.fragment;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.wellevel.kvk.MatchDetailActivity;
import com.wellevel.kvk.R;
import com.wellevel.kvk.adapter.MatchesArrayAdapter;
import com.wellevel.kvk.model.Match;
import com.wellevel.kvk.model.Prognose;
import com.wellevel.kvk.model.Team;
import com.wellevel.kvk.model.User;
import com.wellevel.kvk.task.LoadMatchesTask;
import com.wellevel.kvk.task.LoadTeamsTask;
import com.wellevel.kvk.task.LoadUserPrognosesTask;
import com.wellevel.kvk.task.handler.ILoadMatchesTaskCompleteHandler;
import com.wellevel.kvk.task.handler.ILoadTeamsTaskCompleteHandler;
import com.wellevel.kvk.task.handler.ILoadUserPrognosesTaskCompleteHandler;

import java.util.Date;
import java.util.List;

public class MatchesFragment extends Fragment implements
        ILoadTeamsTaskCompleteHandler, ILoadMatchesTaskCompleteHandler,
        ILoadUserPrognosesTaskCompleteHandler,
        SwipeRefreshLayout.OnRefreshListener {
    private static int CONNECTION_PROBLEM_TITLE = R.string.connection_error_title;
    private static int CONNECTION_PROBLEM_MESSAGE = R.string.connection_error;

    private ListView _listView;
    private List<Team> _teams;
    private List<Match> _matches;
    private MatchesArrayAdapter _adapter;
    private User _user;
    private List<Prognose> _prognoses;
    private SwipeRefreshLayout _swipeLayout;
    private ProgressDialog _progressDialog;

    public void set_user(User _user) {
        this._user = _user;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A fragment that the framework restored gets its user back from its saved state.
        if (savedInstanceState != null) {
            _user = (User) savedInstanceState.getSerializable("user");
        }
        View rootView = inflater.inflate(R.layout.fragment_main, container,
                false);

        _listView = (ListView) rootView.findViewById(R.id.matchList);
        // A view made again after the first load gets the existing adapter and click listener.
        if (_adapter != null) {
            createMatchList();
        }

        _swipeLayout = (SwipeRefreshLayout) rootView
                .findViewById(R.id.swipe_container);
        _swipeLayout.setOnRefreshListener(this);

        // The blocking progress dialog opened here is closed by onUserPrognosesLoaded or onError.
        setUIToWait(true);
        new LoadTeamsTask(this, _user).execute();

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("user", _user);
    }

    private void initAdFragment() {
        AdFragment adFragment = (AdFragment) getFragmentManager()
                .findFragmentById(R.id.adView2);
        adFragment.set_settings(_user, "matches");
    }

    @Override
    public void onRefresh() {
        refresh();
    }

    @Override
    public void onTeamsLoaded(List<Team> teams) {
        _teams = teams;
        // Matches load only after teams arrive, because the task is given the team list.
        new LoadMatchesTask(this, _user, _teams).execute();
    }

    /**
     * A failed load ends the wait as the end of the chain would, keeps the list as it was and
     * tells the user.
     */
    @Override
    public void onError(Exception error) {
        _swipeLayout.setRefreshing(false);
        getActivity().setProgressBarIndeterminateVisibility(false);
        setUIToWait(false);
        Toast.makeText(getActivity(), CONNECTION_PROBLEM_MESSAGE, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onMatchesLoaded(List<Match> matches) {
        _matches = matches;
        new LoadUserPrognosesTask(this, _user).execute();
    }

    @Override
    public void onUserPrognosesLoaded(List<Prognose> prognoses) {
        if (_swipeLayout != null) {
            // pull-to-refresh spinner
            _swipeLayout.setRefreshing(false);
        }
        _prognoses = prognoses;
        // The first load builds the adapter; later loads hand the new lists to the same adapter.
        if (_adapter == null) {
            createMatchList();
        } else {
            _adapter.refresh(_matches, _prognoses);
            getActivity().setProgressBarIndeterminateVisibility(false);
        }
        // spinner in middle
        setUIToWait(false);

        // Scrolls to the first match dated after now: with past matches at positions 0 and 1,
        // position 2 is shown at the top.
        _listView.setSelection(getNextMatchId());
    }

    private int getNextMatchId() {
        for (int i = 0; i < _matches.size(); i++) {
            Match match = _matches.get(i);
            if (match.date.after(new Date())) {
                return i;
            }
        }
        // With no future match, or with an empty list, the list starts at the top.
        return 0;
    }

    /**
     * Builds the adapter on the first load; a view made again later gets the same adapter.
     */
    private void createMatchList() {
        if (_adapter == null) {
            _adapter = new MatchesArrayAdapter(getActivity(),
                    R.layout.match_list_item, _matches, _prognoses);
        }
        _listView.setAdapter(_adapter);

        // The listener is set again each time, because a newly made list view has none.
        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Match match = (Match) _listView.getItemAtPosition(position);
                // Null when the user has no guess for that match, and the detail screen then gets
                // a null extra.
                Prognose prognose = getPrognoseByMatchId(match.id);

                Intent myIntent = new Intent(getActivity(),
                        MatchDetailActivity.class);
                myIntent.putExtra("match", match);
                myIntent.putExtra("prognose", prognose);
                myIntent.putExtra("user", _user);
                startActivity(myIntent);
            }
        });
    }

    private Prognose getPrognoseByMatchId(String matchId) {
        for (Prognose prognose : _prognoses) {
            if (prognose.matchID.equals(matchId)) {
                return prognose;
            }
        }
        return null;
    }

    public void refresh() {
        // Unlike the first load, a refresh shows only the title bar progress indicator, not the
        // dialog.
        getActivity().setProgressBarIndeterminateVisibility(true);
        new LoadTeamsTask(this, _user).execute();
    }

    public void updatePrognose(Prognose prognose) {
        // Needs the adapter, so this works only after the first load has finished.
        _adapter.updatePrognose(prognose);
    }

    private void setUIToWait(boolean wait) {
        if (wait) {
            _progressDialog = ProgressDialog.show(getActivity(), null, null);
            _progressDialog.setContentView(new ProgressBar(getActivity()));
        } else {
            _progressDialog.dismiss();
        }
    }

    public void setShowNewMatches(Boolean value) {
        // True sends an empty string to the adapter's filter and false sends null; the adapter's
        // filter decides how each one narrows the list.
        if (value) {
            _adapter.getFilter().filter("");
        } else {
            _adapter.getFilter().filter(null);
        }
    }
}
