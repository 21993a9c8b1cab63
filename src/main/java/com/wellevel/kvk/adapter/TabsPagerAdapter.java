/*
 * Serves the fragments of the main tab pager and passes the user to the matches and leaderboard
 * fragments. It also holds the state of two toggles and forwards each one to its fragment.
 * setShowFacebookFriends, setShowNewMatches, refreshTabs and updatePrognose all call a stored
 * fragment directly. So the pager must have created or restored that fragment before any of them
 * is called.
 */
package com.wellevel.kvk.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.support.v13.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.wellevel.kvk.R;
import com.wellevel.kvk.fragment.LeaderboardFragment;
import com.wellevel.kvk.fragment.MatchesFragment;
import com.wellevel.kvk.fragment.ProfileFragment;
import com.wellevel.kvk.model.Prognose;
import com.wellevel.kvk.model.User;

import java.util.Locale;

/**
 * Pager for the main tabs. It keeps the fragment of each tab, created or restored, so toggles and
 * refreshes can reach it.
 */
public class TabsPagerAdapter extends FragmentPagerAdapter {
	
	private LeaderboardFragment _leaderboardFragment;
	private MatchesFragment _matchesFragment;
	private ProfileFragment _profileFragment;
	private FragmentManager _fragmentManager;
	private Context _context;
	private User _user;
	/**
	 * These flags only record the last value set, so callers can read the toggle state back even
	 * when the fragment is recreated.
	 */
	private Boolean _showFacebookFriends = false;
	private Boolean _showNewMatches = false;

    public TabsPagerAdapter(FragmentManager fm, Context context, User user) {
        super(fm);
        this._fragmentManager = fm;
        _context = context;
        this._user = user;
    }
    
    public Boolean newMatchesFilterIsEnabled(){
    	return _showNewMatches;
    }
    
    public Boolean showFbFriendsFilterIsEnabled(){
    	return _showFacebookFriends;
    }

 
    /**
     * A new fragment is made on each call and replaces the stored reference. Index 2 makes a
     * ProfileFragment, which gets no user. Any other index returns null.
     */
    @Override
	public Fragment getItem(int index) {
		Fragment f = null;
		if(index == 0){
			_matchesFragment = new MatchesFragment();
			_matchesFragment.set_user(_user);
			f = _matchesFragment;
		}
		else if(index == 1){
			_leaderboardFragment = new LeaderboardFragment();
			_leaderboardFragment.set_user(_user);
			f = _leaderboardFragment;
		}
		else if(index == 2){
			_profileFragment = new ProfileFragment();
			f = _profileFragment;
		}
		
		return f;
	}

	/**
	 * A fragment that the framework restored, for example after rotation, is not made through
	 * getItem, so the stored reference is taken here.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment f = (Fragment) super.instantiateItem(container, position);
		if(position == 0){
			_matchesFragment = (MatchesFragment) f;
		}
		else if(position == 1){
			_leaderboardFragment = (LeaderboardFragment) f;
		}
		return f;
	}

	@Override
    public int getCount() {
        // The pager reports two pages, so only indexes 0 and 1 are asked for.
        return 2;
    }
	
	@Override
	public CharSequence getPageTitle(int position) {
		Locale l = Locale.getDefault();
		String s = null;
		switch (position) {
		case 0:
			s = _context.getString(R.string.title_section1).toUpperCase(l);
			break;
		case 1:
			s = _context.getString(R.string.title_section2).toUpperCase(l);
			break;
		case 2:
			s = _context.getString(R.string.title_section3).toUpperCase(l);
			break;
		}
		return s;
	}
	
	public void setShowFacebookFriends(boolean value){
		_showFacebookFriends = value;
		// Calls the leaderboard fragment directly, so it needs that fragment to exist and to have
		// its adapter.
		_leaderboardFragment.setShowFacebookFriends(value);
	}
	
	public void setShowNewMatches(boolean value){
		_showNewMatches = value;
		_matchesFragment.setShowNewMatches(value);
	}

	public void refreshTabs(){
		_leaderboardFragment.refresh();
		_matchesFragment.refresh();
	}
	
	public void updatePrognose(Prognose prognose){
		_matchesFragment.updatePrognose(prognose);
	}	
}
