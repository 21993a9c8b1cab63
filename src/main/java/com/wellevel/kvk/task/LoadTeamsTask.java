/*
 * Fetches "team/all" in the background and converts each entry's id and name into a Team. A parse
 * failure is kept in _error. onPostExecute then chooses on the UI thread between the handler's
 * onError and onTeamsLoaded, so the handler gets exactly one of the two calls.
 */
package com.wellevel.kvk.task;

import android.os.AsyncTask;

import com.wellevel.kvk.model.Team;
import com.wellevel.kvk.model.User;
import com.wellevel.kvk.service.HttpService;
import com.wellevel.kvk.task.handler.ILoadTeamsTaskCompleteHandler;
import com.wellevel.kvk.utilities.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadTeamsTask extends AsyncTask<String, Void, List<Team>> {
    ILoadTeamsTaskCompleteHandler _completeHandler;
    private User _user;
    private Exception _error;


    public LoadTeamsTask(ILoadTeamsTaskCompleteHandler completeHandler, User user) {
        _completeHandler = completeHandler;
        _user = user;
    }

    @Override
    protected List<Team> doInBackground(String... strings) {
        HttpService http = new HttpService(_user);
        JSONParser jParser = new JSONParser();

        // This starts as an empty array. On failure onPostExecute reports the error instead.
        JSONArray jsonArray = new JSONArray();
        String json = "";

        try {
            // An IOException is only printed, so json stays empty and goes to the parser. Any
            // failure reaches the handler only through the parse step below.
            json = http.get("team/all", null);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        try {
            // The cast expects a JSON array; any other parsed type throws ClassCastException,
            // which is handled the same way as a parse failure.
            jsonArray = (JSONArray) jParser.getContent(json);
        } catch (Exception ex) {
            // This runs on the background thread, so the error is kept for onPostExecute, which
            // passes it on the UI thread in place of the teams.
            _error = ex;
            Log.s("Ophalen Teams mislukt: " + ex.getMessage(), _user);
        }

        // After a failure the array is still empty, so this returns an empty list that
        // onPostExecute discards in favour of onError.
        return createTeamsFromJSONObjects(jsonArray);
    }

    @Override
    protected void onPostExecute(List<Team> teams) {
        if (_error != null) {
            _completeHandler.onError(_error);
        } else {
            _completeHandler.onTeamsLoaded(teams);
        }
    }

    private List<Team> createTeamsFromJSONObjects(JSONArray jsonObjects) {
        List<Team> result = new ArrayList<Team>();
        for (int i = 0; i < jsonObjects.length(); i++) {
            try {
                JSONObject c = jsonObjects.getJSONObject(i);

                // Both id and name are required. If either is missing, the catch below skips the
                // entry and the other teams are kept.
                String teamID = c.getString("id");
                String teamName = c.getString("name");
                result.add(new Team(teamID, teamName));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
