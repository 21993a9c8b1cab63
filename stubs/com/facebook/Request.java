package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's Graph request: a GET of graphPath on the Graph address that the
 * system property facebook.graph names, with the session's access token.
 */
public class Request {
    private final Session session;
    private final String graphPath;
    private final Callback callback;

    public interface Callback {
        void onCompleted(Response response);
    }

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    /**
     * Blocks until the reply is read; the callback gets it before this returns.
     */
    public static Response executeAndWait(Request request) {
        GraphObject graphObject = null;
        try {
            String graph = System.getProperty("facebook.graph", "https://graph.facebook.com");
            URL url = new URL(graph + request.graphPath + "?access_token="
                    + URLEncoder.encode(request.session.getAccessToken(), "UTF-8"));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = connection.getInputStream();
                graphObject = new GraphObject(new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()));
                in.close();
            }
        } catch (IOException | JSONException e) {
            android.util.Log.e("Request", "Graph request failed: " + e.getMessage());
        }
        Response response = new Response(graphObject);
        if (request.callback != null) {
            request.callback.onCompleted(response);
        }
        return response;
    }
}
