package com.wellevel.kvk.task.handler;

import com.wellevel.kvk.model.Match;

import java.util.List;

/**
 * Callback for loading matches; this interface declares no error callback.
 */
public interface ILoadMatchesTaskCompleteHandler
{
    /**
     * Called when a AsyncTask to load matches completes
     * @param matches The matches
     */
    public void onMatchesLoaded(List<Match> matches);
}
