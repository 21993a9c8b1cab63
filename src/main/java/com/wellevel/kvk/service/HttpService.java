/*
 * Sends authenticated HTTP requests to a configured API gateway and returns the response body as a
 * string. get and post both append an action path to the gateway and pass parameters through
 * prepareParams, so null means none. Each sets an Authorization header from the user's access
 * token, runs the request on a fresh DefaultHttpClient and reads the body with parseResponse. Only
 * status 200 yields content; any other status yields an empty string, which the JSON parsers then
 * fail to read.
 */
package com.wellevel.kvk.service;

import android.util.Log;

import com.wellevel.kvk.model.User;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpService {

    /**
     * Read once when the class loads, from the kvk.gateway system property with a built-in
     * default. Action paths are appended directly, so the base must end with a slash.
     */
    private static String gateway = System.getProperty("kvk.gateway", "https://www.backend.example/kvkpronostiek/api/v2.0/");
    private User _user;

    public HttpService(User _user) {
        this._user = _user;
    }

    public String get(String action) throws IOException {
        return this.get(action, null);
    }

    public String get(String action, List<NameValuePair> _params) throws IOException {
        HttpClient httpclient = new DefaultHttpClient();

        String url = gateway + action;

        List<NameValuePair> params = this.prepareParams(_params);

        // With no parameters the list is empty and the URL ends in a bare "?". For example, action
        // "match/getMatch" with match_id=42 gives the gateway plus "match/getMatch?match_id=42".
        String paramString = URLEncodedUtils.format(params, "utf-8");

        HttpGet httpGet = new HttpGet(url + "?" + paramString);

        // The value is the literal prefix "access_token " followed by the token, so a null token
        // is sent as the text "access_token null".
        String authorizationString = "access_token " + _user.accessToken;
        httpGet.setHeader("Authorization", authorizationString);

        HttpResponse response = httpclient.execute(httpGet);

        StringBuilder result = this.parseResponse(response);

        return result.toString();
    }

    public String post(String action, List<NameValuePair> _params) throws IOException {
        HttpClient httpclient = new DefaultHttpClient();

        String url = gateway + action;

        HttpPost httpPost = new HttpPost(url);

        List<NameValuePair> params = this.prepareParams(_params);

        try {
            httpPost.addHeader("content-type", "application/x-www-form-urlencoded");

            String authorizationString = "access_token " + _user.accessToken;

            httpPost.setHeader("Authorization", authorizationString);

            // Add your data
            httpPost.setEntity(new UrlEncodedFormEntity(params));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Execute HTTP Post Request
        HttpResponse response = httpclient.execute(httpPost);

        StringBuilder result = this.parseResponse(response);

        return result.toString();
    }

    /**
     * Lines are appended with no separator, so a body of "{" and "\"a\":1}" on two lines comes
     * back as "{\"a\":1}". Any line equal to string(4) "null" is dropped and logged instead.
     */
    private StringBuilder parseResponse(HttpResponse response) throws IOException {
        StringBuilder result = new StringBuilder();
        StatusLine statusLine = response.getStatusLine();
        String line;

        int statusCode = statusLine.getStatusCode();

        if (statusCode == HttpStatus.SC_OK) {
            HttpEntity entity = response.getEntity();
            InputStream content = entity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(content));
            while ((line = reader.readLine()) != null) {
                if (!line.equals("string(4) \"null\"")) {
                    result.append(line);
                } else {
                    Log.e("==>", "string 4");
                }
            }
        } else {
            Log.e("==>", "Failed to download file");
        }

        return result;
    }

    /**
     * Swaps null for an empty list so URLEncodedUtils.format and UrlEncodedFormEntity always get a
     * list; a list that is passed in is returned as it is.
     */
    private List<NameValuePair> prepareParams(List<NameValuePair> params){
        if (params == null) {
            params = new ArrayList<NameValuePair>(1);
        }

        return params;
    }

}
