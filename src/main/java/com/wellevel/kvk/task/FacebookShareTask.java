/*
 * Asks the backend to share the user's prognosis for a match, in the background. doInBackground
 * sends the message and the match id to social/sharePrognosis with HttpService.get. onPostExecute
 * then calls onSuccess or onError from the envelope's succes flag.
 */
package com.wellevel.kvk.task;

import android.os.AsyncTask;

import com.wellevel.kvk.model.Match;
import com.wellevel.kvk.model.User;
import com.wellevel.kvk.service.HttpService;
import com.wellevel.kvk.task.handler.IFacebookShareTaskHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FacebookShareTask extends AsyncTask< String, Void, Boolean> {
    private IFacebookShareTaskHandler _handler;
    private User _user;
    private Match _match;

    public FacebookShareTask(IFacebookShareTaskHandler handler, Match match, User user) {
        this._user =user;
        this._match = match;
        this._handler = handler;
    }

    @Override
    protected Boolean doInBackground( String... msg ) {
        // Only the first argument is used, as the share message.
        String message = msg[0];

        HttpService http = new HttpService(this._user);
        JSONParser jParser = new JSONParser();
        String json = "";

        List<NameValuePair> params = new ArrayList<NameValuePair>(2);
        params.add(new BasicNameValuePair("message", message));
        params.add(new BasicNameValuePair("matchid", this._match.id));

        try {
            json = http.get("social/sharePrognosis", params);
        } catch (IOException ex) {
            // The body stays "" after a network failure, so getSucces returns null and
            // onPostExecute reports an error.
            ex.printStackTrace();
        }

        return  jParser.getSucces(json);
    }


    @Override
    protected void onPostExecute(Boolean success){
        // success is null when the response could not be parsed
        if(success != null && success){
            this._handler.onSuccess();
        }else{
            this._handler.onError();
        }

    }
}
