package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Facebook's sign-in service (the SDK's Session), which no machine here reaches.
 * Opening a session signs in the account whose access token the system property facebook.token
 * holds and reports OPENED; with none set it reports CLOSED_LOGIN_FAILED. Permissions asked for
 * are granted.
 */
public class Session {
    private static Session activeSession;

    private SessionState state = SessionState.CREATED;
    private String accessToken;
    private final List<String> permissions = new ArrayList<String>();

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Session build() {
            return new Session();
        }
    }

    public static class OpenRequest {
        private final List<String> permissions = new ArrayList<String>();
        private StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setPermissions(List<String> permissions) {
            this.permissions.addAll(permissions);
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    public static class NewPermissionsRequest {
        private final List<String> permissions;
        private StatusCallback callback;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.permissions = permissions;
        }

        public NewPermissionsRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    /**
     * The project never saves a session into a bundle, so there is none to restore.
     */
    public static Session restoreSession(Context context, Object cachingStrategy, StatusCallback callback, Bundle bundle) {
        return null;
    }

    public SessionState getState() {
        return state;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public boolean isPermissionGranted(String permission) {
        return permissions.contains(permission);
    }

    public void openForRead(OpenRequest request) {
        open(request);
    }

    public void openForPublish(OpenRequest request) {
        open(request);
    }

    private void open(OpenRequest request) {
        accessToken = System.getProperty("facebook.token");
        Exception exception = null;
        if (accessToken == null) {
            state = SessionState.CLOSED_LOGIN_FAILED;
            exception = new Exception("No Facebook account is signed in");
        } else {
            permissions.addAll(request.permissions);
            state = SessionState.OPENED;
        }
        if (request.callback != null) {
            request.callback.call(this, state, exception);
        }
    }

    /**
     * Takes the result of a login or permission dialog. This stand-in opens sessions and grants
     * permissions at once and starts no dialog, so no result is pending and none is taken.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Grants the permissions and reports OPENED_TOKEN_UPDATED to the request's callback. A request
     * for permissions already granted changes nothing and reports nothing.
     */
    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        if (permissions.containsAll(request.permissions)) {
            return;
        }
        permissions.addAll(request.permissions);
        state = SessionState.OPENED_TOKEN_UPDATED;
        if (request.callback != null) {
            request.callback.call(this, state, null);
        }
    }
}
