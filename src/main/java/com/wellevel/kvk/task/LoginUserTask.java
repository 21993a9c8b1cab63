package com.wellevel.kvk.task;

import android.os.AsyncTask;

import com.wellevel.kvk.model.User;
import com.wellevel.kvk.service.HttpService;
import com.wellevel.kvk.task.handler.ILoginUserTaskCompleteHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exchanges the Facebook id and token for the app's user id and access token.
 */
public class LoginUserTask extends AsyncTask<User, Void, JSONObject> {
    private User _user;
    private ILoginUserTaskCompleteHandler _handler;

    public LoginUserTask(ILoginUserTaskCompleteHandler handler) {
        _handler = handler;
    }

    @Override
    protected JSONObject doInBackground(User... users) {
        // Only the first User is used. That same instance is filled in and passed to the handler.
        _user = users[0];
        List<NameValuePair> params = new ArrayList<NameValuePair>(3);
        params.add(new BasicNameValuePair("facebookId", _user.facebookID));
        params.add(new BasicNameValuePair("facebook_token", _user.facebookToken));
        HttpService http = new HttpService(_user);
        JSONParser jParser = new JSONParser();

        String json = "";
        // This starts as an empty object, so after a failed request or parse, reading "id" throws
        // and the handler's onError is called.
        JSONObject result = new JSONObject();

        try {
            json = http.get("user/login", params);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        try {
            result = (JSONObject) jParser.getContent(json);
        } catch (Exception ex) {
        }

        return result;
    }

    @Override
    protected void onPostExecute(JSONObject json) {
        try {
            String id = json.getString("id");
            // The id is set before access_token is read. If access_token is missing, the User
            // keeps the new id, and the handler gets onError.
            _user.id = id;
            _user.accessToken = json.getString("access_token");

            _handler.onUserLoggedIn(_user);

        } catch (JSONException e) {
            e.printStackTrace();
            _handler.onError(json);
        }
    }
}
