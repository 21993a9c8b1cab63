/*
 * Loads one match and the user's prognosis for it. doInBackground requests match/getMatch for the
 * given id and unwraps the reply with JSONParser, falling back to the envelope's error object or
 * to an empty object. onPostExecute turns that object into a Match and an optional Prognose for
 * onGetMatch, or calls onError with the raw object when a required key is missing.
 */
package com.wellevel.kvk.task;

import android.os.AsyncTask;

import com.wellevel.kvk.model.Match;
import com.wellevel.kvk.model.Prognose;
import com.wellevel.kvk.model.Team;
import com.wellevel.kvk.model.User;
import com.wellevel.kvk.service.HttpService;
import com.wellevel.kvk.task.handler.IGetMatchCompleteHandler;
import com.wellevel.kvk.utilities.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMatchTask extends AsyncTask< String, Void, JSONObject> {
    private IGetMatchCompleteHandler _handler;
    private User _user;

    public GetMatchTask(IGetMatchCompleteHandler handler, User user){
        this._handler =handler;
        this._user = user;
    }

    @Override
    protected JSONObject doInBackground( String... matchids ) {
        // Only the first id is used.
        String matchid = matchids[0];
        HttpService http = new HttpService(this._user);
        JSONParser jParser = new JSONParser();
        String json = "";
        JSONObject result;

        List<NameValuePair> params = new ArrayList<NameValuePair>(1);
        params.add(new BasicNameValuePair("match_id", matchid));

        try {
            json = http.get("match/getMatch", params);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // When the reply is not a success, the envelope's error object is returned instead of the
        // content. Since it lacks the match keys, it ends up in onError. A failed request or a
        // reply that is no envelope gives no object at all, and an empty one ends there too.
        try{
            result = (JSONObject)jParser.getContent( json );
        }catch (Exception ex){
            result = (JSONObject)jParser.getError( json );
        }
        if (result == null) {
            result = new JSONObject();
        }

        return  result;
    }


    @Override
    protected void onPostExecute(JSONObject json){
        Match match = new Match();
        Prognose prognose = null;
        try{
            match.id = json.getString("id");
            // The number is passed straight to Date, which takes milliseconds since the epoch.
            long timestamp = json.getLong("timestamp");
            match.date = new Date(timestamp);
            // A missing teamhome or teamvisit object throws here and ends in onError.
            match.homeTeam = getTeam(json.getJSONObject("teamhome"));
            match.visitTeam = getTeam(json.getJSONObject("teamvisit"));

            // The score is parsed from its string form and -1 is mapped to null, so scorehome "-1"
            // leaves scoreHome null, just as a JSON null does.
            if(!json.isNull("scorehome")){
                match.scoreHome = Integer.parseInt(json.getString("scorehome"));

                if(match.scoreHome == -1){
                    match.scoreHome =  null;
                }
            }

            if(!json.isNull("scorevisit")){
                match.scoreVisit = Integer.parseInt(json.getString("scorevisit"));

                if(match.scoreVisit == -1){
                    match.scoreVisit =  null;
                }
            }

            if(!json.isNull("prognosis")){
                prognose = new Prognose();
                prognose.matchID = match.id;
                JSONObject prognosis = json.getJSONObject("prognosis");
                // A missing or null prognosis score keeps the int default of 0.
                if(!prognosis.isNull("scorehome")){
                    prognose.scoreHome = prognosis.getInt("scorehome");
                }

                if(!prognosis.isNull("scorevisit")){
                    prognose.scoreVisit = prognosis.getInt("scorevisit");
                }

                // Points come from the reply when present. Otherwise a match dated before now gets
                // 0 and a later one keeps null, so an unscored prognosis for yesterday's match
                // shows 0 points.
                if(!prognosis.isNull("points")){
                    prognose.points = prognosis.getInt("points");
                } else if(match.date.before(new Date())) {
                    prognose.points = 0;
                }
            }

            this._handler.onGetMatch(match, prognose);
        }catch (JSONException e){
            Log.s("get match failed: ", this._user);
            this._handler.onError(json);
        }
    }

    /**
     * Returns null instead of throwing when the team object lacks id or name, so Match may hold a
     * null team while onGetMatch is still called.
     */
    protected Team getTeam(JSONObject json ){
        Team team = null;

        try {
            team =  new Team(json.getString("id"), json.getString("name"));
        }catch (JSONException e){
            // Do nothing
        }

        return team;
    }
}
