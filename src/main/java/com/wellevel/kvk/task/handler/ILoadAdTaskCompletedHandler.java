package com.wellevel.kvk.task.handler;

import com.wellevel.kvk.model.Ad;

import java.util.List;

/**
 * Callback for loading ads; failures arrive as the Exception in onError.
 */
public interface ILoadAdTaskCompletedHandler
{
    /**
     * Called when a AsyncTask to load ads completes
     * @param ads The loaded Ad list
     */
    public void onAdsLoaded(List<Ad> ads);

    /**
     * Called when a AsyncTask to load ads encounters an error
     */
    public void onError(Exception ex);
}
