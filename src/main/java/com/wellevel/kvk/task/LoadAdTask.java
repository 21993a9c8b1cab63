/*
 * Fetches the ad list from "media/getAds" on a background thread and turns each JSON entry into an
 * HtmlAdModel or a MobAdModel. doInBackground does the request and the parse, and keeps any parse
 * failure in _error. onPostExecute runs on the UI thread and uses that field to choose between the
 * handler's onError and onAdsLoaded.
 */
package com.wellevel.kvk.task;

import android.os.AsyncTask;

import com.wellevel.kvk.model.Ad;
import com.wellevel.kvk.model.HtmlAdModel;
import com.wellevel.kvk.model.MobAdModel;
import com.wellevel.kvk.model.User;
import com.wellevel.kvk.service.HttpService;
import com.wellevel.kvk.task.handler.ILoadAdTaskCompletedHandler;
import com.wellevel.kvk.utilities.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadAdTask extends AsyncTask<String, Void, List<Ad>> {
    private ILoadAdTaskCompletedHandler _completeHandler;
    private User _user;
    private String _currentView;
    private Exception _error;

    public LoadAdTask(ILoadAdTaskCompletedHandler completedHandler, User user, String currentView) {
        _completeHandler = completedHandler;
        _user = user;
        _currentView = currentView;
    }

    @Override
    protected List<Ad> doInBackground(String... objects) {
        HttpService http = new HttpService(_user);
        JSONParser jParser = new JSONParser();

        String json = "";
        // This starts as an empty array, so if the request or the parse fails, no ads are built.
        // The handler then gets the error instead of a list.
        JSONArray result = new JSONArray();

        try {
            // An IOException is only printed here, so json stays empty and is still passed to the
            // parser below.
            json = http.get("media/getAds", null);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        try {
            // The cast expects a JSON array; any other parsed type throws ClassCastException,
            // which the catch below handles the same way as a parse failure.
            result = (JSONArray) jParser.getContent(json);
        } catch (Exception ex) {
            // This runs on the background thread, so the error is kept for onPostExecute, which
            // passes it on the UI thread in place of the ads.
            _error = ex;
            Log.s("Ophalen ads mislukt: " + ex.getMessage(), _user);
        }

        return createAdsFromJSONObjects(result);
    }

    @Override
    protected void onPostExecute(List<Ad> ads) {
        if (_error != null) {
            _completeHandler.onError(_error);
        } else {
            _completeHandler.onAdsLoaded(ads);
        }
    }

    private List<Ad> createAdsFromJSONObjects(JSONArray jsonObjects) {
        List<Ad> result = new ArrayList<Ad>();
        for (int i = 0; i < jsonObjects.length(); i++) {
            try {
                JSONObject c = jsonObjects.getJSONObject(i);

                Integer id = c.getInt("id");
                // Splits on commas and trims the whitespace around them, e.g. "home , match,list"
                // gives ["home", "match", "list"]. Arrays.asList returns a fixed-size list.
                List<String> regions = Arrays.asList(c.getString("regions").split("\\s*,\\s*"));

                // Every type other than "AD_TYPE_HTML" is built as a MobAdModel, which reads
                // data.unit_id instead of data.html.
                if(c.getString("type").equals("AD_TYPE_HTML")) {
                    String htmlValue = c.getJSONObject("data").getString("html");
                    HtmlAdModel htmlAdModel = new HtmlAdModel(id, regions, htmlValue);
                    result.add(htmlAdModel);
                }
                else {
                   String unit_id = c.getJSONObject("data").getString("unit_id");
                    MobAdModel mobAdModel = new MobAdModel(id, regions, unit_id);
                    result.add(mobAdModel);
                }

            } catch (JSONException e) {

                // An entry with a missing or mistyped field is skipped, and the other ads are
                // still returned.
                e.printStackTrace();
            }
        }
        return result;
    }
}
