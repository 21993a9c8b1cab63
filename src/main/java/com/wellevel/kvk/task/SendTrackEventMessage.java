/*
 * Sends one analytics event to "system/trackEvent" with a category, an event name, and a JSON
 * "data" string. That string holds only the first data pair's value, under "adId". The task is
 * fire-and-forget: it takes no handler, logs IOException or JSONException, and returns true
 * whatever happens.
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
import org.json.JSONException;
import org.json.JSONObject;

public class SendTrackEventMessage extends AsyncTask<String, Void, Boolean> {
    private User _user;
    private String _category;
    private String _event;
    private List<NameValuePair> _data;

    public SendTrackEventMessage(User user, String category, String event, List<NameValuePair> data) {
        _user = user;
        _category = category;
        _event = event;
        _data = data;
    }

    @Override
    protected Boolean doInBackground(String... msg) {
        HttpService http = new HttpService(_user);

        try {
            JSONObject jsonObject = new JSONObject();
            // _data needs at least one pair. Its first value becomes adId and any later pairs are
            // ignored, e.g. a value of "42" sends data={"adId":"42"}.
            jsonObject.put("adId", _data.get(0).getValue());

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("category", this._category));
            params.add(new BasicNameValuePair("event", this._event));
            params.add(new BasicNameValuePair("data", jsonObject.toString()));
            http.get("system/trackEvent", params);
        } catch (IOException | JSONException e) {
            Log.e("sendTrackEvent", "Trackevent failed" + e.getMessage());
        }
        // True is returned even after a logged failure, so this value does not show whether the
        // event was sent.
        return true;
    }
}
