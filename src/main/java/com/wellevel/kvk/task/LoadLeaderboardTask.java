/*
 * Fetches "user/leaderboard" in the background, parses it to a JSON array, and hands the handler a
 * list of its JSONObject entries on the UI thread. There is no error callback. A failed request or
 * parse leaves the empty array, so the handler receives an empty list.
 */
package com.wellevel.kvk.task;

import android.os.AsyncTask;

import com.wellevel.kvk.model.User;
import com.wellevel.kvk.service.HttpService;
import com.wellevel.kvk.task.handler.ILoadLeaderboardTaskCompleteHandler;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadLeaderboardTask extends AsyncTask<String, Void, JSONArray> {
    private ILoadLeaderboardTaskCompleteHandler _handler;
    private User _user;

    public LoadLeaderboardTask(ILoadLeaderboardTaskCompleteHandler handler, User user) {
        _handler = handler;
        _user = user;
    }

    @Override
    protected JSONArray doInBackground(String... strings) {
        HttpService http = new HttpService(_user);
        JSONParser jParser = new JSONParser();

        String json = "";
        JSONArray result = new JSONArray();

        try {
            // An IOException is only printed, so json stays empty and still goes to the parser.
            json = http.get("user/leaderboard", null);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        try {
            // A parse failure or a non-array result is swallowed, which keeps the empty array from
            // above.
            result = (JSONArray) jParser.getContent(json);
        } catch (Exception ex) {
        }

        return result;
    }

    @Override
    protected void onPostExecute(JSONArray leaderboard) {
            ArrayList<JSONObject> list = new ArrayList<JSONObject>();

            // Entries that are not JSON objects are printed and skipped, so the list can be
            // shorter than the array.
            for (int i = 0; i < leaderboard.length(); i++) {
                try {
                    JSONObject c = leaderboard.getJSONObject(i);

                    list.add(c);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            _handler.onLeaderboardLoaded(list);
    }
}
