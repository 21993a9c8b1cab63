package com.wellevel.kvk.task.handler;

import com.wellevel.kvk.model.Match;
import com.wellevel.kvk.model.Prognose;

/**
 * Callback for fetching a Match together with its Prognose; failures pass an untyped error object
 * to onError.
 */
public interface IGetMatchCompleteHandler
{
    /**
     * Called when a AsyncTask to retrieve a Match instance completes
     * @param match The Match instance
     * @param prognose The Prognose for the match
     */
    public void onGetMatch(Match match, Prognose prognose);

    /**
     * Called when an error occured.
     * @param object The error object
     */
    public void onError(Object object);

}
