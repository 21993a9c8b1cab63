/*
 * Shows the leaderboard in a pull-to-refresh list and reloads it through LoadLeaderboardTask,
 * whose result comes back in onLeaderboardLoaded. The first result creates the adapter and scrolls
 * to the user's row. Later results refresh that adapter and apply the Facebook-friends filter
 * again. The user is kept in the saved state so that a restored fragment can load again.
 */
package com.wellevel.kvk.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.wellevel.kvk.R;
import com.wellevel.kvk.adapter.LeaderboardArrayAdapter;
import com.wellevel.kvk.model.User;
import com.wellevel.kvk.task.LoadLeaderboardTask;
import com.wellevel.kvk.task.handler.ILoadLeaderboardTaskCompleteHandler;

import java.util.ArrayList;

import org.json.JSONObject;

public class LeaderboardFragment extends Fragment implements ILoadLeaderboardTaskCompleteHandler, SwipeRefreshLayout.OnRefreshListener {
	/**
	 * The latest rows received; it is passed to the adapter on each load.
	 */
	private ArrayList<JSONObject> _leaderboard;
	private LeaderboardArrayAdapter _adapter;
	private User _user;
	private SwipeRefreshLayout _swipeLayout;
	private ListView _listView;
	private boolean _onlyShowFacebookFriends = false;

	public void set_user(User _user) {
		this._user = _user;
	}
	
	public LeaderboardFragment() {
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A fragment that the framework restored gets its user back from its saved state.
		if (savedInstanceState != null) {
			_user = (User) savedInstanceState.getSerializable("user");
		}
		View rootView = inflater.inflate(R.layout.leaderboard, container, false);
		// Each new view starts a fresh load below, even when an adapter from an earlier load is
		// set again here.
		_listView = (ListView)rootView.findViewById(R.id.leaderboardList);        
		// A view made again after the first load shows the existing adapter.
		if (_adapter != null) {
			_listView.setAdapter(_adapter);
		}
	    _swipeLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.swipe_container);
	    _swipeLayout.setOnRefreshListener(this);   

	    new LoadLeaderboardTask(this, _user).execute();
		
		return rootView;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("user", _user);
	}

	private void initAdFragment(){
		AdFragment adFragment = (AdFragment) getFragmentManager().findFragmentById(R.id.adView2);
    	adFragment.set_settings(_user, "leaderboard");
    } 
    
    @Override
    public void onRefresh() {
        refresh();
    }

	/**
	 * Runs both for the first load and for refreshes, whether they come from a swipe or from
	 * refresh().
	 */
	@Override
	public void onLeaderboardLoaded(ArrayList<JSONObject> leaderboard) {
		if(_swipeLayout != null){
			_swipeLayout.setRefreshing(false);
		}
		_leaderboard = leaderboard;
		
		if(_adapter == null){
			createNewLeaderBoardAdapter();
		}
		else{
			_adapter.refresh(_leaderboard, _user);
			applyOnlyFacebookFriendsFilter();
			// Hides the indeterminate progress that refresh() showed on the activity.
			getActivity().setProgressBarIndeterminateVisibility(false);
		}
	}
	
	private void createNewLeaderBoardAdapter(){
		_adapter = new LeaderboardArrayAdapter(getActivity(), R.layout.leaderboard_list_item, _leaderboard, _user);
		_listView.setAdapter(_adapter);
		// The user's position counts from 1, so position 1 selects row 0.
		_listView.setSelection(_user.position - 1);
	}
	
	/**
	 * Needs the adapter to exist, so it may only be called after the first leaderboard load.
	 */
	public void setShowFacebookFriends(boolean value){
		_onlyShowFacebookFriends = value;
		
		applyOnlyFacebookFriendsFilter();
	}
	
	/**
	 * Passes an empty string when only friends should be shown and null otherwise. The adapter's
	 * filter decides what each constraint keeps.
	 */
	private void applyOnlyFacebookFriendsFilter(){
		if(_onlyShowFacebookFriends){
			_adapter.getFilter().filter("");
		}
		else{
			_adapter.getFilter().filter(null);
		}
	}
	
	/**
	 * Needs the fragment to be attached, because it turns on the progress indicator through
	 * getActivity().
	 */
	public void refresh(){
		getActivity().setProgressBarIndeterminateVisibility(true);
		
		new LoadLeaderboardTask(this, _user).execute();
	}	
}
