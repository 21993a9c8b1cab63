/*
 * Fetches every match from "match/all". On the UI thread it builds Match objects whose teams are
 * looked up by id in the Team list given to the constructor. That list must already be loaded,
 * because ids not in it leave homeTeam or visitTeam null. Failures are never reported: a failed
 * request or parse yields an empty array, bad entries are skipped, and onMatchesLoaded is called
 * with whatever was built.
 */
package com.wellevel.kvk.task;

import android.os.AsyncTask;
import android.util.Log;

import com.wellevel.kvk.model.Match;
import com.wellevel.kvk.model.Team;
import com.wellevel.kvk.model.User;
import com.wellevel.kvk.service.HttpService;
import com.wellevel.kvk.task.handler.ILoadMatchesTaskCompleteHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadMatchesTask extends AsyncTask<String, Void, JSONArray> {
    private static final String TAG = "LoadMatchesTask";
    private ILoadMatchesTaskCompleteHandler _handler;
    private User _user;
    private List<Team> _teams;

    public LoadMatchesTask(ILoadMatchesTaskCompleteHandler handler, User user, List<Team> teams) {
        _handler = handler;
        _user = user;
        _teams = teams;
    }

    @Override
    protected JSONArray doInBackground(String... strings) {
        HttpService http = new HttpService(_user);
        JSONParser jParser = new JSONParser();

        String json = "";
        JSONArray result = new JSONArray();

        try {
            // An IOException is only printed, so json stays empty and still goes to the parser.
            json = http.get("match/all", null);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        try {
            // A parse failure or a non-array result is swallowed, which keeps the empty array.
            result = (JSONArray) jParser.getContent(json);
        } catch (Exception ex) {
        }

        return result;
    }

    @Override
    protected void onPostExecute(JSONArray json) {
        ArrayList<Match> result = new ArrayList<Match>();

        for (int i = 0; i < json.length(); i++) {
            try {
                JSONObject item = json.getJSONObject(i);
                Match match = new Match();
                match.id = item.getString("id");

                // java.util.Date takes milliseconds since the epoch, so the server's timestamp is
                // used as milliseconds.
                long timestamp = item.getLong("timestamp");
                match.date = new Date(timestamp);

                match.homeTeam = getTeam(item.getString("id_teamhome"));
                match.visitTeam = getTeam(item.getString("id_teamvisit"));

                // A score of -1 means no score is known yet
                if (!item.isNull("scorehome")) {
                    // The score is read as a string and parsed, e.g. "3" gives 3 and "-1" gives
                    // null. A non-numeric string throws NumberFormatException, and the generic
                    // catch below then drops the whole match. A JSON null leaves the field unset.
                    match.scoreHome = Integer.parseInt(item.getString("scorehome"));
                    if (match.scoreHome == -1) {
                        match.scoreHome = null;
                    }
                }
                if (!item.isNull("scorevisit")) {
                    match.scoreVisit = Integer.parseInt(item.getString("scorevisit"));
                    if (match.scoreVisit == -1) {
                        match.scoreVisit = null;
                    }
                }

                result.add(match);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                // Logs the failure and skips this match, so the remaining matches are still
                // delivered.
                Log.d(TAG, "Could not get values", e);
            }

        }
        _handler.onMatchesLoaded(result);
    }

    /**
     * Does a linear search of _teams and returns the first team whose id equals teamID, or null
     * when none matches.
     */
    private Team getTeam(String teamID) {
        for (Team team : _teams) {
            if (team.id.equals(teamID)) {
                return team;
            }
        }
        return null;
    }
}
