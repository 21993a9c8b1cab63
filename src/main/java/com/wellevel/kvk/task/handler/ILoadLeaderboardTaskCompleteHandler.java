package com.wellevel.kvk.task.handler;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Callback for loading the leaderboard as raw JSONObject entries; declares no error callback.
 */
public interface ILoadLeaderboardTaskCompleteHandler
{
    /**
     * Called when a AsyncTask to load the leaderboard completes
     * @param leaderboard The ArrayList containing the leaderboard
     */
    public void onLeaderboardLoaded(ArrayList<JSONObject> leaderboard);
}
