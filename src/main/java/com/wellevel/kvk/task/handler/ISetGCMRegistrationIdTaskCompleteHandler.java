package com.wellevel.kvk.task.handler;

/**
 * Callback signalling that the GCM registration id was set; carries no result.
 */
public interface ISetGCMRegistrationIdTaskCompleteHandler
{
    /**
     * Called when a AsyncTask completes
     */
    public void onGCMRegistrationIdSet();
}
