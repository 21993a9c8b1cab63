package com.wellevel.kvk.task.handler;

import android.graphics.Bitmap;

/**
 * Callback for fetching the share image: the Bitmap goes to onImageLoaded, failures to onError.
 */
public interface IGetFacebookShareImageTaskHandler
{
    /**
     * Called when a AsyncTask to fetch the shared image fails
     */
    public void onError();

    /**
     * Called when a AsyncTask to fetch the shared image completes
     * @param image The fetched image
     */
    public void onImageLoaded(Bitmap image);
}
