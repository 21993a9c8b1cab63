/*
 * Loads the signed-in user's "/me" profile from the Facebook Graph API on a background thread and
 * builds a User from its id, first and last name, and the session's access token. doInBackground
 * blocks in Request.executeAndWait until the request completes. The handler is called only when
 * the response has a graph object with an id, and nothing is reported otherwise.
 */
package com.wellevel.kvk.task;

import android.os.AsyncTask;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.wellevel.kvk.model.User;
import com.wellevel.kvk.task.handler.ILoadFacebookUserTaskCompleteHandler;

public class LoadFacebookUserTask extends AsyncTask<Session, Void, Void> {
    private ILoadFacebookUserTaskCompleteHandler _handler;

    public LoadFacebookUserTask(ILoadFacebookUserTaskCompleteHandler handler) {
        _handler = handler;
    }

    @Override
    protected Void doInBackground(Session... sessions) {
        // Only the first session is used. The token is read here so the callback can store it on
        // the User.
        final String accessToken = sessions[0].getAccessToken();
        Request request = new Request(sessions[0], "/me", null, HttpMethod.GET, new Request.Callback() {
            @Override
            public void onCompleted(Response response) {
                GraphObject graphObject = response.getGraphObject();
                if (graphObject != null && graphObject.getProperty("id") != null) {
                    User user = new User();
                    user.facebookToken = accessToken;
                    user.facebookID = (String) graphObject.getProperty("id");
                    user.firstname = (String) graphObject.getProperty("first_name");
                    user.lastname = (String) graphObject.getProperty("last_name");
                    _handler.onFacebookUserLoaded(user);
                }
            }
        });

        Request.executeAndWait(request);

        return null;
    }
}
