/*
 * Authenticates the user in the background and copies the reply onto the User passed in.
 * doInBackground sends a derived device id, a device description, the Facebook id and the token to
 * user/authenticate, then unwraps the envelope with JSONParser.getContent. A failed request or a
 * refused reply leaves an empty JSONObject. onPostExecute runs on the UI thread, copies fields
 * into the same User and always hands it to the handler, filled or not.
 */
package com.wellevel.kvk.task;

import android.os.AsyncTask;
import android.os.Build;

import com.wellevel.kvk.model.User;
import com.wellevel.kvk.service.HttpService;
import com.wellevel.kvk.task.handler.IAuthUserTaskCompleteHandler;
import com.wellevel.kvk.utilities.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthUserTask extends AsyncTask< User, Void, JSONObject> {
    private IAuthUserTaskCompleteHandler _handler;
    private User _user;

    public AuthUserTask(IAuthUserTaskCompleteHandler handler) {


        this._handler = handler;
    }

    @Override
    protected JSONObject doInBackground( User... user ) {
        // Only the first User is used; it is kept in a field because onPostExecute fills the same
        // instance.
        this._user  = user[0];

        int STRING_MAX_LENGTH = 10;
        // Each term is a length taken modulo 10, a single digit, and string concatenation appends
        // the thirteen digits after "35", giving 15 characters. For example, a BOARD of length 12
        // gives 2 and a BRAND of length 7 gives 7, so the id starts "3527". It depends only on
        // build property lengths, so devices with matching lengths get the same id.
        String deviceId = 		"35" +
                Build.BOARD.length() 		  % STRING_MAX_LENGTH +
                Build.BRAND.length()    		  % STRING_MAX_LENGTH +
                Build.CPU_ABI.length()  		  % STRING_MAX_LENGTH +
                Build.DEVICE.length()    		  % STRING_MAX_LENGTH +
                Build.DISPLAY.length()    		  % STRING_MAX_LENGTH +
                Build.HOST.length()    		  % STRING_MAX_LENGTH +
                Build.ID.length()    		  	  % STRING_MAX_LENGTH +
                Build.MANUFACTURER.length()    	  % STRING_MAX_LENGTH +
                Build.MODEL.length() 		  % STRING_MAX_LENGTH +
                Build.PRODUCT.length() 		  % STRING_MAX_LENGTH +
                Build.TAGS.length()    		  % STRING_MAX_LENGTH +
                Build.TYPE.length()    		  % STRING_MAX_LENGTH +
                Build.USER.length()    		  % STRING_MAX_LENGTH;

        String clientVersion = "2.0.6.19";

        String language = (Locale.getDefault().toString() != "" ? Locale.getDefault().toString() : "-");
        String timezone = (TimeZone.getDefault().getID() != "" ? TimeZone.getDefault().getID() : "-");
        String deviceType = ( ( Build.BRAND + " " + Build.MODEL ) != "" ? Build.BRAND + " " + Build.MODEL : "-");
        String osVersion = (Build.VERSION.RELEASE != "" ? Build.VERSION.RELEASE : "-");

        // Sent as a query string by HttpService.get; screen_resolution is always "-" and
        // device_token is the literal text "null".
        List<NameValuePair> params = new ArrayList<NameValuePair>(11);
        params.add(new BasicNameValuePair("facebookId", this._user.facebookID));
        params.add(new BasicNameValuePair("facebook_token", this._user.facebookToken));
        params.add(new BasicNameValuePair("device_id", deviceId));
        params.add(new BasicNameValuePair("device_type", deviceType));
        params.add(new BasicNameValuePair("os_type", "Android"));
        params.add(new BasicNameValuePair("os_version", osVersion));
        params.add(new BasicNameValuePair("screen_resolution", "-"));
        params.add(new BasicNameValuePair("language", language));
        params.add(new BasicNameValuePair("time_zone", timezone));
        params.add(new BasicNameValuePair("device_token", "null"));
        params.add(new BasicNameValuePair("client_version", clientVersion));

        HttpService http = new HttpService(this._user);
        JSONParser jParser = new JSONParser();
        String json = "";
        JSONObject result = new JSONObject();

        try {
            json = http.get("user/authenticate", params);
        } catch (IOException ex) {
            // On a network failure json stays "", so getContent below cannot read it and throws,
            // and result stays the empty object.
            Log.s("Auth Failed", this._user);
        }

        try {
            // A reply whose content is not a JSON object fails the cast and is caught the same
            // way.
            result = (JSONObject)jParser.getContent( json );
        }catch (Exception ex) {
            Log.s("Auth Failed", this._user);
        }

        return result;
    }


    @Override
    protected void onPostExecute(JSONObject json){
        try{
            // Fields are copied in this order, so a missing key stops the copy there and leaves
            // the earlier fields updated. For example, a reply without "friend" still sets id,
            // access token and both names.
            String id = json.getString("id");
            this._user.id = id;
            this._user.accessToken = json.getString("access_token");
            this._user.firstname = json.getString("firstname");
            this._user.lastname = json.getString("lastname");
            this._user.isFacebookFriend = json.getBoolean("friend");
            this._user.facebookID = json.getString("id_facebook");
            this._user.type = json.getInt("type");
            this._user.picture = json.getString("picture");
            this._user.pictureLarge = json.getString("picture_large");
            this._user.position = json.getInt("position");
            this._user.totalScore = json.getInt("totalscore");
        }catch (JSONException e){
            Log.s("Auth Failed", this._user);
            return;
        }
        finally {
            // Runs both on success and after the return in the catch, so the handler is called in
            // every case and has to judge from the User itself whether authentication worked.
            this._handler.onUserAuthed(this._user);
        }
    }
}
