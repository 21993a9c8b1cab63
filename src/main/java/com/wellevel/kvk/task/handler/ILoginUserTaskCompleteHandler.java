package com.wellevel.kvk.task.handler;

import com.wellevel.kvk.model.User;

/**
 * Callback for logging in a user; receives the logged-in User instance, or the reply of a failed
 * login.
 */
public interface ILoginUserTaskCompleteHandler
{
    /**
     * Called when a AsyncTask using a User instance to log in the user
     * completes
     * @param user The User instance
     */
    public void onUserLoggedIn(User user);

    /**
     * Called when the login failed
     * @param object The reply that could not be read
     */
    public void onError(Object object);
}
