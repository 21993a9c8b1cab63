/*
 * Saves one match prediction through "prognosis/save" and rebuilds a Prognose from the server's
 * reply for the handler. doInBackground sends matchId, scoreHome and scoreVisit. When the reply
 * cannot be read as content, it falls back to what getError returns. onPostExecute calls
 * onUserPrognosesSet when the reply has id_match and onError when it does not. A null reply leads
 * to no callback.
 */
package com.wellevel.kvk.task;

import android.os.AsyncTask;

import com.wellevel.kvk.model.Prognose;
import com.wellevel.kvk.model.User;
import com.wellevel.kvk.service.HttpService;
import com.wellevel.kvk.task.handler.ISetUserPrognosesTaskCompleteHandler;
import com.wellevel.kvk.utilities.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SetUserPrognosesTask extends AsyncTask<Prognose, Void, JSONObject> {
    private static final String TAG = "SetUserPrognosesTask";
    private ISetUserPrognosesTaskCompleteHandler _handler;
    private User _user;
    private JSONParser _jParser;

    public SetUserPrognosesTask(ISetUserPrognosesTaskCompleteHandler handler, User user) {
        _handler = handler;
        _user = user;
    }

    @Override
    protected JSONObject doInBackground(Prognose... prognoses) {
        // Only the first Prognose is sent; any further execute arguments are ignored.
        Prognose prognose = prognoses[0];
        HttpService http = new HttpService(_user);
        _jParser = new JSONParser();

        String json = "";

        List<NameValuePair> params = new ArrayList<NameValuePair>(3);
        params.add(new BasicNameValuePair("matchId", prognose.matchID));
        // The scores are turned into text by string concatenation, e.g. 2 gives "2".
        params.add(new BasicNameValuePair("scoreHome", prognose.scoreHome + ""));
        params.add(new BasicNameValuePair("scoreVisit", prognose.scoreVisit + ""));

        try {
            json = http.get("prognosis/save", params);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        JSONObject result;

        try {
            result = (JSONObject) _jParser.getContent(json);
        } catch (Exception ex) {
            // When the reply cannot be read as normal content, the parser's error object is passed
            // on instead. onPostExecute then reaches onError if it has no id_match.
            result = (JSONObject) _jParser.getError(json);
        }

        return result;
    }

    @Override
    protected void onPostExecute(JSONObject json) {
        Prognose prognose = new Prognose();
        // A null reply is dropped without calling either onUserPrognosesSet or onError.
        if (json != null) {
            try {
                // id_match is the only required field. Without it the catch below logs the failure
                // and passes the raw reply to onError.
                prognose.matchID = json.getString("id_match");
                if (!json.isNull("points")) {
                    prognose.points = json.getInt("points");
                }
                // A missing or JSON-null score leaves that field at its default instead of failing
                // the save.
                if (!json.isNull("scorehome")) {
                    prognose.scoreHome = json.getInt("scorehome");
                }
                if (!json.isNull("scorevisit")) {
                    prognose.scoreVisit = json.getInt("scorevisit");
                }
                _handler.onUserPrognosesSet(prognose);
            } catch (JSONException e) {
                Log.s("save prognose failed: ", _user);
                _handler.onError(json);
            }
        }
    }
}
