/*
 * Shows a list of matches, each row with its date, time, scores, the user's prognose for that
 * match and the points it earned. Two match lists are kept: _matches is the full set that an empty
 * filter falls back to, and _shownMatches is what getItem, getCount and getView read. The filter
 * swaps _shownMatches between the full list and only the upcoming matches. refresh copies new
 * scores into the shown matches, and updatePrognose edits the prognose list in place. Both then
 * redraw the list.
 */
package com.wellevel.kvk.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.wellevel.kvk.R;
import com.wellevel.kvk.model.Match;
import com.wellevel.kvk.model.Prognose;
import com.wellevel.kvk.model.Team;
import com.wellevel.kvk.utilities.ImageThreadLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MatchesArrayAdapter extends ArrayAdapter<Match> {

	private ImageThreadLoader imageLoader = new ImageThreadLoader();
	/**
	 * Starts as a copy of the constructor's list, so later changes to the caller's list do not
	 * reach it. refresh replaces it with the list it is given.
	 */
	private List<Match> _matches;
	/**
	 * Starts as the same list that was passed to the superclass. The filter replaces it with the
	 * list it produced.
	 */
	private List<Match> _shownMatches;
	private List<Prognose> _prognoses;
	private Context _context;
	
	private static final String TAG = "MatchesArrayAdapter";
	private Filter _filter = createFilter();
	/**
	 * The context must be an Activity, because getView casts it to get a LayoutInflater.
	 */
	public MatchesArrayAdapter(Context context, int textViewResourceId, List<Match> matches, List<Prognose> prognoses) {
		super(context, textViewResourceId, matches);
		this._context = context;
		_matches = new ArrayList<Match>();
		_matches.addAll(matches);
		_prognoses = prognoses;  
		_shownMatches = matches;
	}
	
	@Override
    public Filter getFilter(){
      return _filter;
    }
	
	@Override
	public Match getItem(int position)
	{
		return _shownMatches.get(position);
	}
	
	@Override
	public int getCount() {
		return _shownMatches.size();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflator = ((Activity) _context).getLayoutInflater (); 
		
		if(convertView == null){
			convertView = inflator.inflate(R.layout.match_list_item, null);
		}

		// If the shown list shrank, a position past its end gets the recycled row back with its
		// old content.
		if(position < _shownMatches.size()){
			Match match = getItem(position);
			Prognose prognose = getPrognose(match.id);
			
			SimpleDateFormat sdf = new SimpleDateFormat("EE dd/MM/yyyy");
			String dateText = sdf.format(match.date);
			
			TextView dateTextView = (TextView)convertView.findViewById(R.id.dateTextView);
			dateTextView.setText(dateText);
			
			String hourText = new SimpleDateFormat("HH:mm").format(match.date);
			TextView hourTextView = (TextView)convertView.findViewById(R.id.hourTextView);
			hourTextView.setText(hourText);
			
			// A match without a score yet shows ".." in place of each number. The prognose fields
			// below work the same way.
			String scoreHomeText = "..";
			if(match.scoreHome != null){
				scoreHomeText = match.scoreHome.toString();
			}
			TextView scoreHomeTextView = (TextView)convertView.findViewById(R.id.scoreHomeTextView);
			scoreHomeTextView.setText(scoreHomeText);
			
			String scoreVisitText = "..";
			if(match.scoreVisit != null){
				scoreVisitText = match.scoreVisit.toString();
			}
			TextView scoreVisitTextView = (TextView)convertView.findViewById(R.id.scoreVisitTextView);
			scoreVisitTextView.setText(scoreVisitText);
			
			String prognoseHomeText = "..";
			if(prognose != null){
				prognoseHomeText = Integer.toString(prognose.scoreHome);
			}
			TextView prognosisHomeTextView = (TextView)convertView.findViewById(R.id.prognosisHomeTextView);
			prognosisHomeTextView.setText(prognoseHomeText);
			
			String prognoseVisitText = "..";
			if(prognose != null){
				prognoseVisitText = Integer.toString(prognose.scoreVisit);
			}
			TextView prognosisVisitTextView = (TextView)convertView.findViewById(R.id.prognosisVisitTextView);
			prognosisVisitTextView.setText(prognoseVisitText);
			
			TextView pointsTextView = (TextView)convertView.findViewById(R.id.pointsTextView);
			// A prognose that has points shows them with a plus sign, so 3 points becomes "+3". A
			// match that has a home score but no points for this user shows "+0". A match not yet
			// played hides the field but keeps its space.
			if(prognose != null && prognose.points != null){
				pointsTextView.setVisibility(View.VISIBLE);
				pointsTextView.setText("+" + prognose.points);
			}
			else if(match.scoreHome != null){
				pointsTextView.setVisibility(View.VISIBLE);
				pointsTextView.setText("+0");
			}
			else{
				pointsTextView.setVisibility(View.INVISIBLE);
			}
			
			drawTeamLogo(convertView, R.id.homeTextView, match.homeTeam);
			drawTeamLogo(convertView, R.id.visitTextView, match.visitTeam);
		}
		
		return convertView;
	}
	
	private void drawTeamLogo(View v, int viewID, Team team){
		TextView textView = (TextView)v.findViewById(viewID);
		// For team id "12" the name looked up is "@drawable/team_12". If no such drawable exists,
		// getIdentifier returns 0, and 0 puts no image above the name.
		String uri = "@drawable/team_" + team.id;
		int imageResource = getContext().getResources().getIdentifier(uri, "drawable", getContext().getPackageName());
		
		textView.setText(team.name);
		textView.setCompoundDrawablesWithIntrinsicBounds( 0, imageResource, 0, 0);
		
		if(team.id.equals("5")){
			textView.setTextColor(0xFF972016);
		}
		else{
			textView.setTextColor(Color.BLACK);
		}
	}
	
	/**
	 * Returns the first prognose whose match id is equal, or null if there is none. getView shows
	 * ".." when it gets null.
	 */
	private Prognose getPrognose(String matchID){
		Prognose prognose = null;
		for (Prognose p : _prognoses) {
			if(p.matchID.equals(matchID)){
				prognose = p;
				break;
			}
		}
		
		return prognose; 
	}
	
	/**
	 * Copies only the two scores into every stored prognose for the same match; points are left as
	 * they were. If no prognose matches, the given object is appended.
	 */
	public void updatePrognose(Prognose prognose){
		Boolean found = false;
		for (Prognose p : _prognoses) {
			if(p.matchID.equals(prognose.matchID)){
				found = true;
				p.scoreVisit = prognose.scoreVisit;
		    	p.scoreHome = prognose.scoreHome;
			}
		}
		
		if(!found){
			_prognoses.add(prognose);
		}	
		
		this.notifyDataSetChanged();
	}	
	
	public void refresh(List<Match> matches, List<Prognose> prognoses){
		updateShownMatches(matches);
		_prognoses = prognoses;
		this.notifyDataSetChanged();
	}
	
	/**
	 * Each shown match gets the home and visit score of the match with the same id in the new
	 * list. The shown match objects stay the same, so the filtered view keeps its selection.
	 */
	private void updateShownMatches(List<Match> matches){
		_matches = matches;
		for (Match match : _shownMatches) {
			Match temp = getMatchById(match.id);
			match.scoreHome = temp.scoreHome;
			match.scoreVisit = temp.scoreVisit;
		}	
	}
	
	private Match getMatchById(String matchID){
		Match output = null;
		for (Match match : _matches) {
			if(match.id.equals(matchID)){
				output = match;
				break;
			}
		}
		
		return output;
	}
	
	private Filter createFilter(){
		return new Filter() { 
			 @Override 
			 protected void publishResults(CharSequence constraint, FilterResults results) { 
				 // The values are always an ArrayList: either the new list from the
				 // upcoming-matches branch or _matches.
				 _shownMatches = (ArrayList<Match>)results.values;
				 
				 // take care of refreshing the list 
				 if(results.count > 0){
					 notifyDataSetChanged(); 
				 }
				 else{ 
					 // An empty result invalidates the data rather than just reporting a change.
					 notifyDataSetInvalidated(); 
				 }
			 } 
			 @Override 
			 protected FilterResults performFiltering(CharSequence constraint) { 
				 // any non-null constraint keeps only the matches that are still to be played
				 FilterResults filterResults = new FilterResults(); 
				 ArrayList<Match> tempList=new ArrayList<Match>(); 
				 Date today = new Date();
				 
				 // The search starts from the current _shownMatches and not from the full list.
				 if(constraint != null && _shownMatches != null){ 
					 int length = _shownMatches.size(); 
					 int i=0; 
					 
					 while(i < length){ 
						 Match item = _shownMatches.get(i);
						 
						 // Only matches strictly later than now are kept; a match dated exactly
						 // now is dropped.
						 if(today.before(item.date)){
							 tempList.add(item); 
						 }
						 
						 i++; 
					 }
					 
					filterResults.values = tempList; 
					filterResults.count = tempList.size(); 
				 }
				 else{
					filterResults.values = _matches;
					filterResults.count = _matches.size();
				 }
				 
				 return filterResults; 
			 } 
		}; 		
	}
}
