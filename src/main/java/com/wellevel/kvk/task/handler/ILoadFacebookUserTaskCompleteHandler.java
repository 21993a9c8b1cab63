package com.wellevel.kvk.task.handler;

import com.wellevel.kvk.model.User;

/**
 * Interface for handling facebook user loaded actions
 */
public interface ILoadFacebookUserTaskCompleteHandler
{
    /**
     * Called when a AsyncTask to retrieve a facebook user completes
     * @param user The User instance
     */
    public void onFacebookUserLoaded(User user);
}
