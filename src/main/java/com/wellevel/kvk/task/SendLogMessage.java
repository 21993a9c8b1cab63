/*
 * Posts one message to the system/log action on a background thread, through an HttpService built
 * for the user given to the constructor.
 */
package com.wellevel.kvk.task;

import android.os.AsyncTask;
import android.util.Log;

import com.wellevel.kvk.model.User;
import com.wellevel.kvk.service.HttpService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Sends one log message to system/log without waiting for a reply. Nobody is notified of the
 * outcome.
 */
public class SendLogMessage extends AsyncTask<String, Void, Void> {
    private User _user;

    public SendLogMessage(User user) {
        _user = user;
    }

    @Override
    protected Void doInBackground(String... messages) {
        List<NameValuePair> params = new ArrayList<NameValuePair>(1);
        // Only the first argument is sent; later ones are ignored, and execute with no argument
        // would fail here.
        params.add(new BasicNameValuePair("message", messages[0]));

        try {
            new HttpService(_user).post("system/log", params);
        } catch (IOException e) {
            Log.e("SendLogMessage", "Log message failed: " + e.getMessage());
        }
        return null;
    }
}
