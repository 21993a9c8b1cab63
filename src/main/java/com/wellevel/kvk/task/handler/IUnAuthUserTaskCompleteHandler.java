package com.wellevel.kvk.task.handler;

import com.wellevel.kvk.model.User;

/**
 * Callback for a task that un auths a User; receives that User.
 */
public interface IUnAuthUserTaskCompleteHandler
{
    /**
     * Called when a AsyncTask using a User to un auth a User instance
     * completes
     * @param user The User instance
     */
    public void onUserUnAuthed(User user);
}
