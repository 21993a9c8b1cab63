/*
 * Fetches the user's own predictions from "prognosis/mine", sending the user's id as "userId". On
 * the UI thread it turns each entry into a Prognose. Failures are silent: a failed request or
 * parse leaves an empty array, bad entries are skipped, and onUserPrognosesLoaded is always called
 * with the list.
 */
package com.wellevel.kvk.task;

import android.os.AsyncTask;

import com.wellevel.kvk.model.Prognose;
import com.wellevel.kvk.model.User;
import com.wellevel.kvk.service.HttpService;
import com.wellevel.kvk.task.handler.ILoadUserPrognosesTaskCompleteHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadUserPrognosesTask extends AsyncTask<String, Void, JSONArray> {
    private ILoadUserPrognosesTaskCompleteHandler _handler;
    private String _userID;
    private User _user;

    public LoadUserPrognosesTask(ILoadUserPrognosesTaskCompleteHandler handler, User user) {
        _handler = handler;
        _user = user;
    }

    @Override
    protected JSONArray doInBackground(String... strings) {
        // The id is read when the task runs rather than when it is built, so it must be set on the
        // User by then.
        _userID = _user.id;
        List<NameValuePair> params = new ArrayList<NameValuePair>(1);
        params.add(new BasicNameValuePair("userId", _userID));
        HttpService http = new HttpService(_user);
        JSONParser jParser = new JSONParser();

        String json = "";
        JSONArray result = new JSONArray();

        try {
            // An IOException is only printed, so json stays empty. The swallowed parse failure
            // below then keeps the empty array.
            json = http.get("prognosis/mine", params);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        try {
            result = (JSONArray) jParser.getContent(json);
        } catch (Exception ex) {
        }

        return result;
    }

    @Override
    protected void onPostExecute(JSONArray json) {
        List<Prognose> result = new ArrayList<Prognose>();
        for (int i = 0; i < json.length(); i++) {
            try {
                JSONObject c = json.getJSONObject(i);

                Prognose prognose = new Prognose();
                // The match id is read as an int and stored as text, e.g. 12 gives "12". A value
                // that is not numeric throws, and the entry is skipped.
                prognose.matchID = Integer.toString(c.getInt("id_match"));
                // isNull is true for a missing key as well as for JSON null, so either case leaves
                // points at its default.
                if (!c.isNull("points")) {
                    prognose.points = c.getInt("points");
                }
                // Both scores are required; if either is missing, the catch below drops the whole
                // entry.
                prognose.scoreHome = c.getInt("scorehome");
                prognose.scoreVisit = c.getInt("scorevisit");

                result.add(prognose);

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                //Could not parse
                e.printStackTrace();
            }
        }

        _handler.onUserPrognosesLoaded(result);
    }
}
