package com.wellevel.kvk.task.handler;

/**
 * Callback for a share task, with separate error and success outcomes.
 */
public interface IFacebookShareTaskHandler
{
    /**
     * Called when a AsyncTask to share fails
     */
    public void onError();

    /**
     * Called when a AsyncTask to share completes
     */
    public void onSuccess();
}
