package com.wellevel.kvk.task.handler;

import com.wellevel.kvk.model.User;

/**
 * Callback for a task that auths a User; receives that User.
 */
public interface IAuthUserTaskCompleteHandler
{
    /**
     * Called when a AsyncTask to auth a User instance completes
     * @param user The User instance
     */
    public void onUserAuthed(User user);
}
