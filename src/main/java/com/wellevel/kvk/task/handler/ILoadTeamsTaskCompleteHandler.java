package com.wellevel.kvk.task.handler;

import com.wellevel.kvk.model.Team;

import java.util.List;

/**
 * Callback for loading teams; failures arrive as the Exception in onError.
 */
public interface ILoadTeamsTaskCompleteHandler
{
    /**
     * Called when a AsyncTask to load teams completes
     * @param teams The teams
     */
    public void onTeamsLoaded(List<Team> teams);

    /**
     * Called when a exception occurred
     */
    public void onError(Exception ex);
}
