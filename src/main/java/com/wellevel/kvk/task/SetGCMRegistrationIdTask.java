/*
 * Sends the device's push registration id to "user/updateDeviceNotificationToken" as
 * "notification_token". The parser decides from the response whether it succeeded. onPostExecute
 * tells the handler only on success, so callers learn nothing when the update fails.
 */
package com.wellevel.kvk.task;

import android.os.AsyncTask;

import com.wellevel.kvk.model.User;
import com.wellevel.kvk.service.HttpService;
import com.wellevel.kvk.task.handler.ISetGCMRegistrationIdTaskCompleteHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SetGCMRegistrationIdTask extends AsyncTask<String, Void, Boolean> {
    private static final String TAG = "SetGCMRegistrationIdTask";
    private ISetGCMRegistrationIdTaskCompleteHandler _handler;
    private User _user;

    public SetGCMRegistrationIdTask(ISetGCMRegistrationIdTaskCompleteHandler handler, User user) {
        _handler = handler;
        _user = user;
    }

    @Override
    protected Boolean doInBackground(String... registrationId) {
        HttpService http = new HttpService(_user);
        JSONParser jParser = new JSONParser();

        String json = "";

        List<NameValuePair> params = new ArrayList<NameValuePair>(8);
        // Only the first execute argument is used, so the task must be started with the
        // registration id.
        params.add(new BasicNameValuePair("notification_token", registrationId[0]));

        try {
            json = http.get("user/updateDeviceNotificationToken", params);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // After an IOException json is still empty, and the outcome is whatever getSucces returns
        // for that empty text.
        return jParser.getSucces(json);
    }

    @Override
    protected void onPostExecute(Boolean succes) {
        // There is no failure callback, so a rejected or failed update is silent. succes is null
        // when the response could not be parsed.
        if (succes != null && succes) {
            _handler.onGCMRegistrationIdSet();
        }
    }
}
