package com.wellevel.kvk.task.handler;

import com.wellevel.kvk.model.Prognose;

/**
 * Callback for saving a prognose: success returns it, failure an untyped error object.
 */
public interface ISetUserPrognosesTaskCompleteHandler
{
    /**
     * Called when a AsyncTask completes
     * @param prog The prognose that was set
     */
    public void onUserPrognosesSet(Prognose prog);

    /**
     * Called when an error occured
     * @param object The error object
     */
    public void onError(Object object);
}
