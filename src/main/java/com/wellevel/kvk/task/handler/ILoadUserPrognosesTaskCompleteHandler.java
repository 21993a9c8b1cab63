package com.wellevel.kvk.task.handler;

import com.wellevel.kvk.model.Prognose;

import java.util.List;

/**
 * Callback for loading the user's prognoses; declares no error callback.
 */
public interface ILoadUserPrognosesTaskCompleteHandler
{
    /**
     * Called when a AsyncTask to retrieve and set the user prognoses
     * completes
     * @param prognoses The prognoses
     */
    public void onUserPrognosesLoaded(List<Prognose> prognoses);
}
