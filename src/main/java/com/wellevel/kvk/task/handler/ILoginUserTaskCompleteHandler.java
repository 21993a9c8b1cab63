package com.wellevel.kvk.task.handler;

import com.wellevel.kvk.model.User;

/**
 * Callback for logging in a user; receives the logged-in User instance.
 */
public interface ILoginUserTaskCompleteHandler
{
    /**
     * Called when a AsyncTask using a User instance to log in the user
     * completes
     * @param user The User instance
     */
    public void onUserLoggedIn(User user);
}
