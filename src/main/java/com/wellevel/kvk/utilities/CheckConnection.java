/*
 * Reports whether the activity's active network is connected, showing the title-bar progress
 * indicator during the check and hiding it before returning.
 */
package com.wellevel.kvk.utilities;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class CheckConnection
{
    public static boolean isInternetAvailable(Activity context)
    {
        return CheckConnection.isInternetAvailable(context, null);
    }

    /**
     * The handler runs whenever an active network exists, before isConnected is read, so it is
     * called even if that network is not yet connected.
     */
    public static boolean isInternetAvailable(Activity context, IConnectionFoundHandler connectionFoundHandler)
    {
        boolean connected = false;

        context.setProgressBarIndeterminateVisibility(true);

        ConnectivityManager conMgr =  (ConnectivityManager)context.getSystemService(context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();

        // No active network means the result stays false and the handler is not called.
        if(activeNetwork == null)
        {
            context.setProgressBarIndeterminateVisibility(false);
        }
        else
        {
            if(connectionFoundHandler != null)
            {
                connectionFoundHandler.onConnected();
            }

            context.setProgressBarIndeterminateVisibility(false);
            connected = activeNetwork.isConnected();
        }

        return connected;
    }

    public interface IConnectionFoundHandler
    {
        public void onConnected();
    }
}
